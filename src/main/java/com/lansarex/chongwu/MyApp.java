/*
 * Stores the Application instance in a static field once the process creates it, for code that has
 * no Context at hand.
 */
package com.lansarex.chongwu;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
