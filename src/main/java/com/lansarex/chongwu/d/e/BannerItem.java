/*
 * Holds one banner or pet entry read from a JSON object; fromJson copies five strings with
 * optString, so a missing key becomes "", and a null object throws NullPointerException.
 */
package com.lansarex.chongwu.d.e;

import java.io.Serializable;

import org.json.JSONObject;

public class BannerItem implements Serializable {

    public String code;
    public String cover;
    public String detail;
    public String zip;
    public String name;

    public static BannerItem fromJson(JSONObject item) {
        BannerItem bannerItem = new BannerItem();
        bannerItem.code = item.optString("code");
        bannerItem.cover = item.optString("cover");
        bannerItem.detail = item.optString("detail");
        bannerItem.zip = item.optString("zip");
        bannerItem.name = item.optString("name");
        return bannerItem;
    }
}
