/*
 * Checks whether the device maker matches one of four fixed names, comparing Build.MANUFACTURER
 * without regard to case.
 */
package com.lansarex.chongwu.e;

import android.os.Build;

/**
 * Phone maker checks.
 */
public class PhoneMaker {

    public static boolean isHuawei() {
        return is("huawei");
    }

    public static boolean isXiaomi() {
        return is("xiaomi");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isOppo() {
        return is("oppo");
    }

    private static boolean is(String maker) {
        // equalsIgnoreCase is called on the literal, so a null MANUFACTURER simply yields false.
        return maker.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
