package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (an outside analytics service that is not
 * served here). It sends nothing anywhere: it logs each page session, paired resume and pause, so
 * the calls the app makes are still visible in the log.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    /**
     * Marks the start of a page session for the given screen.
     */
    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + name(context));
    }

    /**
     * Marks the end of a page session for the given screen.
     */
    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + name(context));
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getName();
    }
}
