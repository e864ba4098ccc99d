package com.pelnotix.browser.browser.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnotix.browser.activity.main.ui.BrowserUi;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.browser.webview.nightmode.NightModeInjector;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.util.LogUtils;

import java.net.URISyntaxException;

/**
 * A tab's WebViewClient: keeps the tab's address and loading state, tells the screen as a page
 * starts and finishes, records visits in history, and hands links for other apps to the screen.
 */
public class TabWebViewClient extends WebViewClient {
    private static final String TAG = "TabWebViewClient";
    private final BrowserTab tab;

    public TabWebViewClient(BrowserTab tab) {
        this.tab = tab;
    }

    /**
     * The screen a tab's events go to, or null before it has one; the chrome client uses it too.
     */
    static BrowserUi getUi(BrowserTab tab) {
        BrowserController controller = tab.getController();
        return controller != null ? controller.getUi() : null;
    }

    /**
     * True only when a controller exists and this exact tab is its current one.
     */
    static boolean isCurrentTab(BrowserTab tab) {
        BrowserController controller = tab.getController();
        return controller != null && controller.getTabManager().getCurrentTab() == tab;
    }

    /**
     * A new address (a link followed in the page, back or forward) drops the old page's title and
     * icon.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LogUtils.logDebug(TAG, "onPageStarted() url=" + url);
        // A start on the same address, such as a reload, keeps the title and icon already known.
        if (url != null && !url.equals(tab.tabState.url)) {
            tab.tabState.url = url;
            tab.tabState.title = null;
            // The icon given at start may be null.
            tab.tabState.favicon = favicon;
        }
        // Set before the controller is told, so the screen reads the new loading state.
        tab.setLoading(true);
        BrowserController controller = tab.getController();
        if (controller != null) {
            controller.onLoadStarted(tab, view, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LogUtils.logDebug(TAG, "onPageFinished() url=" + url);
        // An empty address keeps the one stored earlier.
        if (!TextUtils.isEmpty(url)) {
            tab.tabState.url = url;
        }
        tab.setLoading(false);
        if (NightModeHelper.isNightMode()) {
            // A new document has no injected style, so night style is put back after every load.
            // In day mode a fresh page needs nothing removed.
            NightModeInjector.applyNightMode(true, view);
        }
        // Only web pages go into history; the home asset and other local pages are left out.
        if (URLUtil.isNetworkUrl(url)) {
            // Title and icon are whatever has arrived so far, and either may still be null.
            DataManager.getInstance().getHistory().recordVisit(url, tab.tabState.title, tab.tabState.favicon);
        }
        BrowserUi ui = getUi(tab);
        if (ui != null) {
            if (isCurrentTab(tab)) {
                ui.onPageLoadFinished(tab, view, tab.getFavicon());
            }
            ui.onTabDataChanged(tab);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request or address lets the WebView load it itself.
        return request != null && request.getUrl() != null && handleOtherScheme(request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleOtherScheme(url);
    }

    /**
     * http(s) and the WebView's own schemes load in the page. Any other scheme is turned into an
     * Intent; when an app handles it the screen asks whether to open it. Either way the WebView
     * does not try to load it.
     */
    private boolean handleOtherScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        // An address without a scheme loads in the page.
        if (scheme == null) {
            return false;
        }
        // Lower-cased so "HTTPS" and "https" are treated alike.
        scheme = scheme.toLowerCase();
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
                || scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript")
                || scheme.equals("blob")) {
            return false;
        }
        Intent intent;
        try {
            if (scheme.equals("intent")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (URISyntaxException e) {
            LogUtils.logError(TAG, "bad intent url " + url);
            // A malformed intent address is dropped; returning true keeps the WebView from trying
            // to load it.
            return true;
        }
        // A page may only ask for browsable activities, never a component of its choosing.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);

        Activity activity = tab.getActivity();
        if (activity == null) {
            // With no activity the address is dropped without asking.
            return true;
        }
        PackageManager pm = activity.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Addresses this browser itself would handle are not offered, so a link cannot reopen this
        // app through an Intent.
        if (info != null && info.activityInfo != null
                && !activity.getPackageName().equals(info.activityInfo.packageName)) {
            BrowserUi ui = getUi(tab);
            if (ui != null) {
                ui.onAppResolved(info, intent);
            }
        } else {
            LogUtils.logDebug(TAG, "no app for " + url);
        }
        return true;
    }
}
