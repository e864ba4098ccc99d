package com.pelnotix.browser.util;

import android.util.Log;

/**
 * Centralized utility methods for logging.
 */
public class LogUtils {

    /**
     * Logs a message only if logging is enabled.
     *
     * @see Log#d(String, String)
     */
    public static void logDebug(String tag, String msg) {
        // The same gate covers every level, so debug output such as full server responses is
        // always written.
        if (isLoggingEnabled()) {
            Log.d(tag, msg);
        }
    }



    /**
     * @return Whether logging is enabled; always true.
     */
    public static boolean isLoggingEnabled() {
        // Because this is constant, all four log methods always reach Log in every build.
        return true;
    }


    /**
     * Logs a message only if logging is enabled.
     *
     * @see Log#v(String, String)
     */
    public static void logVerbose(String tag, String msg) {
        if (isLoggingEnabled()) {
            Log.v(tag, msg);
        }
    }

    /**
     * Logs a message only if logging is enabled.
     *
     * @see Log#e(String, String)
     */
    public static void logError(String tag, String msg) {
        if (isLoggingEnabled()) {
            Log.e(tag, msg);
        }
    }

    /**
     * Logs a message only if logging is enabled.
     *
     * @see Log#i(String, String)
     */
    public static void logInfo(String tag, String msg) {
        if (isLoggingEnabled()) {
            Log.i(tag, msg);
        }
    }

}
