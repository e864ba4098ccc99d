package com.pelnotix.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelnotix.browser.activity.main.MainHomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the app for tests the way a launcher does, and waits for work that the app hands to
 * other threads and posts back to the main looper.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Launches MainHomeActivity from the launcher intent and runs what it posted. */
    public static MainHomeActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainHomeActivity.class.getName());
        MainHomeActivity activity = Robolectric.buildActivity(MainHomeActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /** Runs everything posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // Wall time: the looper's clock stands still while idling.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
