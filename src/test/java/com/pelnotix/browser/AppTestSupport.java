package com.pelnotix.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotix.browser.action.weather.WeatherCache;
import com.pelnotix.browser.action.weather.WeatherManager;
import com.pelnotix.browser.action.zxing.camera.CameraManager;
import com.pelnotix.browser.activity.main.MainHomeActivity;
import com.pelnotix.browser.activity.main.dialog.DownloadDialog;
import com.pelnotix.browser.activity.main.dialog.MainMenuDialog;
import com.pelnotix.browser.activity.main.dialog.OpenAppDialog;
import com.pelnotix.browser.activity.main.dialog.ShareDialog;
import com.pelnotix.browser.browser.webview.popup.HomePopWindow;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.download.DownloadManager;
import com.pelnotix.browser.network.RetrofitClient;
import com.pelnotix.browser.util.PrefsHelper;
import com.pelnotix.browser.util.SystemHelper;
import com.pelnotix.browser.util.file.FileUtil;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import java.util.function.BooleanSupplier;

/**
 * Starts the app for tests the way a launcher does, and waits for work that the app hands to
 * other threads and posts back to the main looper.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * App classes whose static state outlives one test's application: Robolectric keeps them
     * loaded from test to test, while a real process starts with them empty.
     */
    private static final Class<?>[] PROCESS_STATE = {PrefsHelper.class, DataManager.class, SystemHelper.class,
            FileUtil.class, DownloadManager.class, WeatherCache.class, WeatherManager.class, HomePopWindow.class,
            MainMenuDialog.class, OpenAppDialog.class, ShareDialog.class, DownloadDialog.class, RetrofitClient.class,
            CameraManager.class, Picasso.class};

    /**
     * Ends the test's process: empties that static state, so that the next test's application
     * starts as in a new process. Tests that start the app call it after each test.
     */
    public static void endProcess() {
        // getDeclaredFields includes private fields but not those declared in superclasses.
        for (Class<?> type : PROCESS_STATE) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Primitives can't hold null, and finals are left as their initializer set them.
                // So a static final singleton or a primitive counter keeps its value from test to
                // test.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    // A getter that builds its instance when the field is null will build a fresh
                    // one on next use.
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
    }

    /** Launches MainHomeActivity from the launcher intent and runs what it posted. */
    public static MainHomeActivity launch() {
        return launchController().get();
    }

    /** As {@link #launch()}, handing back the controller that plays the activity's lifecycle. */
    public static ActivityController<MainHomeActivity> launchController() {
        // An explicit class name plus MAIN and LAUNCHER matches what a home screen sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainHomeActivity.class.getName());
        ActivityController<MainHomeActivity> controller =
                Robolectric.buildActivity(MainHomeActivity.class, launcher).setup();
        // Posted work does not run by itself on Robolectric's paused main looper, so it is run
        // here before the activity is handed back.
        idle();
        return controller;
    }

    /** Runs everything posted to the main looper. */
    public static void idle() {
        // Only tasks due at the looper's current time run. Delayed posts wait until its clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // Wall time: the looper's clock stands still while idling.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling comes first, so a condition met by already-posted work returns without any
            // sleep.
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is checked after the condition, so a condition that turns true on the
            // last pass still counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The sleep gives other threads time to post their results back.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout does.
                return false;
            }
        }
    }

    /** The first view of the given type in the tree under root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, so a root of the type is returned.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
