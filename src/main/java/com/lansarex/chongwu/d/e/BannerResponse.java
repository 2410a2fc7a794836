/*
 * Parses the banner reply into a list of BannerItem objects, returning null instead of throwing on
 * any failure. A result is built only for code 200 with a non-empty data array, so every parsed
 * result passes isValid.
 */
package com.lansarex.chongwu.d.e;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerResponse {

    public int code;
    public List<BannerItem> items = new ArrayList<>();

    public static BannerResponse parse(String json) {
        try {
            JSONObject result = new JSONObject(json);

            int code = result.optInt("code");

            if (code != 200) {
                return null;
            }

            JSONArray data = result.optJSONArray("data");
            if (data == null || data.length() <= 0) {
                return null;
            }

            BannerResponse response = new BannerResponse();
            response.code = code;

            for (int i = 0; i < data.length(); i++) {
                // getJSONObject throws if an element is not an object; the catch then drops the
                // whole list and parse returns null.
                JSONObject item = data.getJSONObject(i);
                BannerItem bannerItem = BannerItem.fromJson(item);
                response.addItem(bannerItem);
            }
            return response;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    public void addItem(BannerItem item) {
        items.add(item);
    }

    public boolean isValid() {
        return code == 200 && items != null && !items.isEmpty();
    }

}
