/*
 * Parses the tab reply into named TabGroup objects, each holding its pets as BannerItem entries.
 * parse returns null for a non-200 code, a missing or empty data array, or any exception, so a
 * non-null result has code 200 and at least one group.
 */
package com.lansarex.chongwu.d.e;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabResponse {

    public int code;
    public List<TabGroup> groups = new ArrayList<>();

    public static TabResponse parse(String json) {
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

            TabResponse response = new TabResponse();
            response.code = code;

            for (int i = 0; i < data.length(); i++) {
                // A non-object element gives null here; the optString call on it then throws, and
                // the whole parse returns null.
                JSONObject item = data.optJSONObject(i);
                TabGroup group = new TabGroup();
                group.setName(item.optString("name"));
                JSONArray pets = item.optJSONArray("pets");
                // A group with no pets is still added, with an empty list.
                if (pets != null && pets.length() > 0) {
                    for (int j = 0; j < pets.length(); j++) {
                        // A null element makes fromJson throw, which also ends the parse with
                        // null.
                        JSONObject pObj = pets.optJSONObject(j);
                        BannerItem pet = BannerItem.fromJson(pObj);
                        group.addPet(pet);
                    }
                }
                response.addGroup(group);
            }
            return response;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    public void addGroup(TabGroup group) {
        groups.add(group);
    }

    public boolean isValid() {
        return code == 200 && groups != null && !groups.isEmpty();
    }

    public static class TabGroup {
        public String name;
        public List<BannerItem> pets = new ArrayList<>();

        /**
         * Returns the group so calls can be chained.
         */
        public TabGroup setName(String name) {
            this.name = name;
            return this;
        }

        public void addPet(BannerItem pet) {
            pets.add(pet);
        }
    }

}
