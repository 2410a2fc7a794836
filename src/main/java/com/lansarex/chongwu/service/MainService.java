/*
 * Ties the floating pet window to a started service. onStartCommand shows the window through the
 * PetWindow singleton and onDestroy hides it. The static helpers start or stop the service with an
 * explicit intent, and closePet is the same as stop. Binding is not offered.
 */
package com.lansarex.chongwu.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lansarex.chongwu.animation.PetWindow;

/**
 * Shows the floating pet while started; stopping it removes the pet.
 */
public class MainService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, MainService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MainService.class));
    }

    public static void closePet(Context context) {
        stop(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command calls start on the same singleton again, including when the service
        // is already running.
        PetWindow.getInstance().start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        PetWindow.getInstance().hide();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
