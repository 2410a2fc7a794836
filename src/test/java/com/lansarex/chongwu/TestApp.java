package com.lansarex.chongwu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lansarex.chongwu.animation.PetWindow;
import com.lansarex.chongwu.d.CacheStore;
import com.lansarex.chongwu.util.PetConfig;
import com.lansarex.chongwu.util.UsageStats;
import com.lansarex.stub.ApiStub;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests and Launch: the API stub on loopback behind the JVM proxy (the app's URLs
 * stay https://api.example/...), singletons cleared for each new Robolectric application, and the
 * main looper run while background work finishes.
 */
public final class TestApp {

    /** The stub's own data: its pets, tabs, release and help video. */
    public static final File DATA = new File("stubs/data");

    /**
     * Static helpers only.
     */
    private TestApp() {
    }

    /** Starts the stub on stubs/data (or another data dir) and points HTTP at it. */
    public static ApiStub startStub(File dataDir) throws Exception {
        return startStub(new ApiStub(dataDir, 0));
    }

    /** Starts a stub (or a test's own subclass of it) and points HTTP at it. */
    public static ApiStub startStub(ApiStub stub) throws Exception {
        stub.start();
        proxyTo(stub.port());
        return stub;
    }

    public static ApiStub startStub() throws Exception {
        return startStub(DATA);
    }

    /** HTTP and HTTPS go through the proxy at port; a port nothing listens on gives "server down". */
    public static void proxyTo(int port) throws Exception {
        for (String scheme : new String[]{"http", "https"}) {
            // Both schemes go to the stub on loopback, which serves the requests whatever host
            // they name.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        // The stub's certificate for api.example is the one trusted.
        System.setProperty("javax.net.ssl.trustStore", ApiStub.keystore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", ApiStub.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The app's singletons outlive a Robolectric test; a real process starts without them. */
    public static void reset() throws Exception {
        // The window is hidden before its instance is dropped so no overlay is left showing.
        if (PetWindow.getInstance().isShowing()) {
            PetWindow.getInstance().hide();
        }
        // Fields whose type is the class itself are its singletons. set(null, ...) works only for
        // static fields, so each such field in these classes must be static.
        for (Class<?> c : new Class<?>[]{CacheStore.class, PetConfig.class, UsageStats.class, PetWindow.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Wall-clock time, because background threads run in real time and not on Robolectric's
        // clock.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // Read again so a condition met on the last pass, after the deadline, still
                // counts.
                return condition.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }

    public static void idle(long millis) throws InterruptedException {
        // The condition never holds, so the main looper runs for the full time.
        idleUntil(() -> false, millis);
    }
}
