package com.pelnotix.browser.activity.main.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.pelnotix.browser.browser.webview.tab.BrowserTab;

/**
 * What the BrowserController tells the main screen: tab attach/detach and switching, page load
 * events, WebView changes and night mode. WebPageFragment implements it, and MainActivityUi
 * forwards it there.
 */
public interface BrowserUi {

    void onAppResolved(ResolveInfo resolveInfo, Intent intent);

    void onProgressChanged(WebView webview, int current);

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

    void refreshConsole(boolean isAnim);

    /**
     * The rebuild flag is passed through unchanged by MainActivityUi.
     */
    void onUrlRequested(boolean rebuild, String url);

    void onPageLoadStarted(BrowserTab tab);

    void onSetWebView(BrowserTab tab, WebView view);

    void onPageLoadFinished(BrowserTab tab, WebView view, Bitmap favicon);

    /**
     * May be null: MainActivityUi returns null while there is no web page fragment.
     */
    BrowserTab getActiveTab();

    void onNightModeChanged(boolean isNightMode);

    boolean isShowingCustomView();

    void removeTab(BrowserTab tab);

    void setActiveTab(BrowserTab tab);

    void detachTab(BrowserTab tab);

    void attachTab(BrowserTab tab);

    /**
     * MainActivityUi also refreshes the bottom bar from the current tab on this call.
     */
    void onTabDataChanged(BrowserTab tab);
}
