package com.lansarex.chongwu.e;

import android.os.Build;

/**
 * Phone maker checks.
 */
public class h {

    public static boolean a() {
        return is("huawei");
    }

    public static boolean b() {
        return is("xiaomi");
    }

    public static boolean c() {
        return is("vivo");
    }

    public static boolean d() {
        return is("oppo");
    }

    private static boolean is(String maker) {
        return maker.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
