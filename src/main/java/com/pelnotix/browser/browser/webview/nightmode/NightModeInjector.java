package com.pelnotix.browser.browser.webview.nightmode;

import android.webkit.WebView;

import com.pelnotix.browser.util.LogUtils;

/**
 * Puts a dark style sheet into a web page, or takes it out again, by running a small script in
 * the WebView.
 */
public class NightModeInjector {
    private static final String TAG = "NightModeInjector";

    /**
     * Id of the style element added to the page, so it is added only once and can be removed.
     */
    private static final String STYLE_ID = "pelnotix_night_mode_style";

    /**
     * Placed inside a single-quoted script string, so it must contain no single quote or
     * backslash.
     */
    private static final String NIGHT_CSS = "html,body{background-color:#1c1c1c !important;}"
            + "*{background-color:transparent !important;color:#a0a0a0 !important;border-color:#3a3a3a !important;}"
            + "a,a *{color:#5a8fc8 !important;}"
            + "img,video,canvas{opacity:0.7 !important;}";

    private static final String NIGHT_ON_JS = "(function(){"
            + "if(document.getElementById('" + STYLE_ID + "')){return;}"
            + "var s=document.createElement('style');"
            + "s.id='" + STYLE_ID + "';"
            + "s.type='text/css';"
            + "s.appendChild(document.createTextNode('" + NIGHT_CSS + "'));"
            + "(document.head||document.documentElement).appendChild(s);"
            + "})();";

    private static final String NIGHT_OFF_JS = "(function(){"
            + "var s=document.getElementById('" + STYLE_ID + "');"
            + "if(s&&s.parentNode){s.parentNode.removeChild(s);}"
            + "})();";

    /**
     * Applies or removes the night style on the page shown in the WebView; a null WebView is
     * ignored.
     */
    public static void applyNightMode(boolean isNightMode, WebView webView) {
        if (webView == null) {
            return;
        }
        LogUtils.logDebug(TAG, "applyNightMode() isNightMode=" + isNightMode);
        // Runs on the document loaded at that moment; a later navigation needs the call again.
        webView.evaluateJavascript(isNightMode ? NIGHT_ON_JS : NIGHT_OFF_JS, null);
    }
}
