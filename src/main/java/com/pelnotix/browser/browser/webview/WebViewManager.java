package com.pelnotix.browser.browser.webview;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.config.SettingsHelper;

/**
 * Makes the tabs' WebViews and applies the user's settings (text size, user agent) to them.
 */
public class WebViewManager {
    private static WebViewManager instance;

    public static synchronized WebViewManager getInstance() {
        // Made on first use. The synchronized getter gives one instance per process.
        if (instance == null) {
            instance = new WebViewManager();
        }
        return instance;
    }

    private WebViewManager() {
    }

    /**
     * Turns on JavaScript and DOM storage and applies the chosen text size and user agent; an
     * empty user agent means the WebView's own default.
     */
    public void applyWebSettings(WebSettings settings) {
        if (settings == null) {
            return;
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextSize(SettingsHelper.getWebTextSize());
        String userAgent = SettingsHelper.getUserAgentValue();
        // null asks the WebView for its default user agent.
        settings.setUserAgentString(TextUtils.isEmpty(userAgent) ? null : userAgent);
    }

    /**
     * Builds a new tab WebView on the browser's activity, so its dialogs and popups have a
     * window, with the settings applied.
     */
    public WebView createWebView() {
        Context context = null;
        BrowserController controller = StarApplication.getInstance().getBrowserEngine();
        // Falls back to the application context when there is no controller or it has no activity
        // yet.
        if (controller != null) {
            context = controller.getActivity();
        }
        if (context == null) {
            context = StarApplication.getInstance();
        }
        CustomWebView webView = new CustomWebView(context);
        applyWebSettings(webView.getSettings());
        return webView;
    }

    /**
     * Re-applies the settings before a reload, so the reloaded page uses the current ones; a null
     * WebView is ignored.
     */
    public void prepareForReload(WebView webView) {
        // Same settings as a new WebView gets, so a reload behaves like a fresh tab.
        if (webView != null) {
            applyWebSettings(webView.getSettings());
        }
    }
}
