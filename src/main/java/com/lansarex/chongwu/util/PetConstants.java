/*
 * Holds storage subdirectory names, default slider values, and the formulas that turn 0–100
 * progress into the pet's pixel size and alpha. getPetSize and getPetAlpha read the saved progress
 * through PetConfig.
 */
package com.lansarex.chongwu.util;

import android.content.Context;

public class PetConstants {

    // getExternalFilesDir sub dirs
    public static final String PET_DIR = "pet";
    public static final String CACHE_DIR = "cache";
    public static final String DOWNLOAD_DIR = "download";

    // seek bar progress, max 100
    public static final int DEFAULT_SIZE_PROGRESS = 25;
    public static final int DEFAULT_ALPHA_PROGRESS = 100;

    /** 30dp + progress, so the default progress gives 55dp. */
    public static int sizeFromProgress(Context context, int progress) {
        return DensityUtils.dip2px(context, 30 + progress);
    }

    public static float alphaFromProgress(Context context, int progress) {
        // Maps 0..100 linearly onto 0.2..1.0, so even 0 keeps the pet at 0.2: progress 50 gives
        // 0.2 + 0.4 = 0.6, and the default 100 gives 1.0.
        return 0.2f + 0.8f * progress / 100;
    }

    public static int getPetSize(Context context) {
        return sizeFromProgress(context, PetConfig.getInstance(context).getSize());
    }

    public static float getPetAlpha(Context context) {
        return alphaFromProgress(context, PetConfig.getInstance(context).getAlpha());
    }

    public static boolean isLockTipsEnabled() {
        return true;
    }
}
