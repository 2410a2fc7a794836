/*
 * Keeps raw response strings and their save times in the private SharedPreferences file net_data,
 * through one shared instance created on first use. save stores a value under its key,
 * saveTimestamp stores the current time under the key plus "_saved", and isExpired compares that
 * time with now. Callers call save and then saveTimestamp after a good fetch. Writes use apply, so
 * they show in memory at once and reach disk later.
 */
package com.lansarex.chongwu.d;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheStore {

    private SharedPreferences prefs;
    private static CacheStore instance;

    private CacheStore(Context context) {
        prefs = context.getSharedPreferences("net_data", Context.MODE_PRIVATE);
    }

    /**
     * Only the context from the first call opens the preferences; contexts passed in later calls
     * are ignored.
     */
    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new CacheStore(context);
        }
        return instance;
    }

    public long getLong(String key, long defaultValue){
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue){
        return prefs.getString(key,defaultValue);
    }

    public void saveTimestamp(String key) {
        key = key + "_saved";

        putLong(key, System.currentTimeMillis());
    }

    public void save(String key, String value) {
        putString(key, value);
    }

    /**
     * 是否过期
     *
     * @param key    数据key
     * @param maxMillis 最长缓存时间（毫秒）
     * @return true 过期 false 未过期
     */
    public boolean isExpired(String key, long maxMillis) {
        // Example: a save 1,800,000 ms ago with maxMillis 3,600,000 gives false. A missing key
        // reads as 0, so duration is roughly the current epoch time and the result is true.
        // Math.abs also lets a save time in the future count by its distance.
        key = key + "_saved";
        long savedTime = getLong(key, 0);
        long now = System.currentTimeMillis();
        long duration = Math.abs(now - savedTime);
        return duration > maxMillis;
    }


    public void putLong(String name, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    public void putString(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }
}
