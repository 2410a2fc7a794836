/*
 * Counts how often each pet is opened. Each pet code is its own int key in a separate preferences
 * file, behind a lazily made singleton.
 */
package com.lansarex.chongwu.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How many times each pet was opened, by pet code.
 */
public class UsageStats {

    private SharedPreferences prefs;
    private static UsageStats instance;

    private UsageStats(Context context) {
        prefs = context.getSharedPreferences("usage_stats", Context.MODE_PRIVATE);
    }

    public static synchronized UsageStats getInstance(Context context) {
        if (instance == null) {
            instance = new UsageStats(context.getApplicationContext());
        }
        return instance;
    }

    public int getCount(String code) {
        return prefs.getInt(code, 0);
    }

    public void increase(String code) {
        // An unseen code reads as 0, so its first increase stores 1.
        prefs.edit().putInt(code, getCount(code) + 1).apply();
    }
}
