package com.pelnotix.browser.browser.webview;

import android.app.Application;
import android.webkit.CookieManager;

import com.pelnotix.browser.util.LogUtils;

/**
 * App-wide WebView set-up done once when the application starts: pages may keep cookies.
 */
public class WebViewInitializer {
    private static final String TAG = "WebViewInitializer";

    public static void init(Application application) {
        try {
            // CookieManager is one instance shared by every WebView in the process, so this one
            // call covers all tabs.
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (RuntimeException e) {
            // A device without a usable WebView provider throws here; pages then run without
            // cookies rather than stopping the app.
            LogUtils.logError(TAG, "init() WebView not available: " + e);
        }
    }
}
