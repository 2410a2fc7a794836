/*
 * Keeps the pet settings in one private SharedPreferences file: the chosen pet code, the size and
 * alpha slider progress with defaults from PetConstants, and a one-time flag for the lock-screen
 * tip. A single lazily made instance holds the application context.
 */
package com.lansarex.chongwu.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PetConfig {

    private SharedPreferences prefs;
    private static PetConfig instance;

    private PetConfig(Context context) {
        prefs = context.getSharedPreferences("pet_config", Context.MODE_PRIVATE);
    }

    public static synchronized PetConfig getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton never holds an activity.
            instance = new PetConfig(context.getApplicationContext());
        }
        return instance;
    }

    public void setCurrentPet(String code) {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putString("current_pet", code).apply();
    }

    public String getPetName() {
        // Reads the key that setCurrentPet writes; until a pet is set, it returns an empty string.
        return prefs.getString("current_pet", "");
    }

    public int getSize() {
        return prefs.getInt("size", PetConstants.DEFAULT_SIZE_PROGRESS);
    }

    public void setSize(int progress) {
        prefs.edit().putInt("size", progress).apply();
    }

    public int getAlpha() {
        return prefs.getInt("alpha", PetConstants.DEFAULT_ALPHA_PROGRESS);
    }

    public void setAlpha(int progress) {
        prefs.edit().putInt("alpha", progress).apply();
    }

    public boolean needLockTips() {
        // Stays true until setLockTipsShown has run once; nothing here clears the flag again.
        return !prefs.getBoolean("lock_tips_shown", false);
    }

    public void setLockTipsShown() {
        prefs.edit().putBoolean("lock_tips_shown", true).apply();
    }
}
