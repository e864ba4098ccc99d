package com.pelnotix.browser.browser.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;
import android.webkit.WebView;

import com.pelnotix.browser.activity.main.dialog.DownloadDialog;
import com.pelnotix.browser.activity.main.ui.BrowserUi;
import com.pelnotix.browser.activity.main.ui.MainActivityUi;
import com.pelnotix.browser.browser.webview.WebViewManager;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.browser.webview.nightmode.NightModeInjector;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.browser.webview.tab.TabManager;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.ToastUtil;

/**
 * The browser's hub: owns the tabs and the main screen's UI, opens, switches and closes tabs,
 * shows and hides the search panel, and handles night mode, full screen and downloads.
 */
public class BrowserController {
    private final Activity activity;
    private final TabManager tabManager;
    private BrowserUi ui;
    // A URL asked for before the UI showed its first tab (a shortcut at cold start); it is
    // opened once that tab is shown, so it ends up the page on screen.
    private String pendingUrl;
    /**
     * Set by the first switchToTab and never cleared. Until then openUrl only stores its url.
     */
    private boolean firstTabShown;

    public BrowserController(Activity activity) {
        this.activity = activity;
        this.tabManager = new TabManager(this);
    }

    public void setUi(BrowserUi ui) {
        this.ui = ui;
    }

    public BrowserUi getUi() {
        return ui;
    }

    public TabManager getTabManager() {
        return tabManager;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebViewManager getWebViewFactory() {
        return WebViewManager.getInstance();
    }

    /**
     * The current tab's WebView, or null when there is no tab.
     */
    public WebView getWebView() {
        return tabManager.getCurrentWebView();
    }

    public boolean isPanelShowing() {
        return ui instanceof MainActivityUi && ((MainActivityUi) ui).isSearchPanelShowing();
    }

    /**
     * Shows the search panel with the given text in its box (null for an empty box), or hides
     * it.
     */
    public void showSearch(boolean show, String text) {
        if (!(ui instanceof MainActivityUi)) {
            return;
        }
        if (show) {
            ((MainActivityUi) ui).showSearchPanel(text);
        } else {
            ((MainActivityUi) ui).hideSearchPanel();
        }
    }

    public BrowserTab openUrl(String url, boolean newTab, boolean setActive) {
        return openUrl(url, newTab, setActive, false, null);
    }

    /**
     * Loads the url in a new tab, or in the current one (made if there is none). With setActive
     * the tab is brought to the front. useCurrent lets a new-tab request fall back to the current
     * tab once no more tabs may be opened. A null or empty url does nothing.
     */
    public BrowserTab openUrl(String url, boolean newTab, boolean setActive, boolean useCurrent, BrowserTab parent) {
        if (url == null || url.length() == 0) {
            LogUtils.logError("BrowserController", "openUrl() url is empty");
            return null;
        }
        // Before the first tab is shown, each call overwrites pendingUrl, so only the latest url
        // is kept. Callers get null, not a tab.
        if (!firstTabShown) {
            pendingUrl = url;
            return null;
        }
        BrowserTab tab = null;
        if (newTab) {
            tab = tabManager.createTab(setActive);
            // With no fallback allowed, a full tab list leaves tab null and nothing loads.
            if (tab == null && useCurrent) {
                tab = tabManager.getCurrentTab();
            }
        } else {
            tab = tabManager.getCurrentTab();
            if (tab == null) {
                tab = tabManager.createTab(setActive);
            }
        }
        // No tab could be made or reused. The user is told, and the url is dropped.
        if (tab == null) {
            ToastUtil.showMessage("窗口数量已达上限");
            return null;
        }
        // Switches even without setActive when nothing is current, so a loading page always has a
        // current tab.
        if (setActive || tabManager.getCurrentTab() == null) {
            switchToTab(tab);
        }
        tab.loadUrl(url, null);
        return tab;
    }

    /**
     * Makes the tab current and shows it, its page in the current day or night style. The first
     * call also opens a URL held back from before the UI was ready.
     */
    public void switchToTab(BrowserTab tab) {
        if (tab == null) {
            return;
        }
        tabManager.activateTab(tab);
        // Styles the page already in the WebView; onPageFinished re-applies the style for pages
        // loaded later.
        NightModeInjector.applyNightMode(NightModeHelper.isNightMode(), tab.getWebView());
        if (ui != null) {
            ui.setActiveTab(tab);
        }
        if (!firstTabShown) {
            // Set before openUrl below. Otherwise that call would just store the url again instead
            // of opening it.
            firstTabShown = true;
            if (pendingUrl != null) {
                String url = pendingUrl;
                // Cleared before opening, and openUrl then calls switchToTab again; the flag is
                // already true, so this block does not run twice.
                pendingUrl = null;
                openUrl(url, true, true);
            }
        }
    }

    /**
     * Closes the tab; if it was current, the most recently used remaining tab becomes current.
     * Closing the last tab leaves a new tab on the home page, so the screen always has one.
     */
    public void closeTab(BrowserTab tab) {
        if (tab == null) {
            return;
        }
        // Read before closing, since closing may change which tab is current.
        boolean wasCurrent = tabManager.getCurrentTab() == tab;
        if (ui != null) {
            // The screen drops the tab before the tab manager closes it.
            ui.removeTab(tab);
        }
        tabManager.closeTab(tab);
        BrowserTab current = tabManager.getCurrentTab();
        if (wasCurrent) {
            // The tab at the last index becomes current. A null result means no tab is left, and a
            // new tab then opens the home page.
            current = tabManager.getTab(tabManager.getTabCount() - 1);
            if (current != null) {
                switchToTab(current);
            } else {
                openUrl("file:///android_asset/index.html", true, true);
            }
        } else if (current != null && ui != null) {
            // Closing a background tab only refreshes the current tab's entry.
            ui.onTabDataChanged(current);
        }
    }

    public void onWebViewChanged(BrowserTab tab, WebView webView) {
        if (ui != null) {
            ui.onSetWebView(tab, webView);
        }
    }

    public void onLoadStarted(BrowserTab tab, WebView webView, Bitmap favicon) {
        if (ui != null) {
            // Only the tab on screen starts the load indicator, but every tab's entry is
            // refreshed.
            if (tab == tabManager.getCurrentTab()) {
                ui.onPageLoadStarted(tab);
            }
            ui.onTabDataChanged(tab);
        }
    }

    /**
     * Resumes the current WebView and re-applies the settings (text size, user agent) to every
     * tab, so changes made on the settings screen take effect.
     */
    public void onResume() {
        BrowserTab tab = tabManager.getCurrentTab();
        if (tab != null) {
            tab.resumeWebView();
        }
        // Applied to every tab, not just the current one, so background tabs also pick up new
        // settings.
        tabManager.applySettingsToAll();
    }

    public void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // showDialog takes content disposition and MIME type before the user agent, an order
        // unlike this method's.
        DownloadDialog.getInstance().showDialog(activity, url, contentDisposition, mimetype, userAgent, contentLength);
    }

    public void applyNightMode(boolean isNightMode) {
        if (ui != null) {
            ui.onNightModeChanged(isNightMode);
        }
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
