package com.pelnotix.browser.activity.main.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.main.fragment.PageListener;
import com.pelnotix.browser.activity.main.fragment.PagesFragment;
import com.pelnotix.browser.activity.main.fragment.SearchFragment;
import com.pelnotix.browser.activity.main.fragment.page.web.WebPageFragment;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.util.LogUtils;

/**
 * The main activity's UI: sets its layout, adds PagesFragment with the hidden SearchFragment on
 * top, forwards the controller's BrowserUi calls to the web page fragment and the bottom bar, and
 * shows and hides the search panel.
 */
public class MainActivityUi implements BrowserUi, PageListener {
    private Activity activity;
    private BrowserController controller;
    private PagesFragment pagesFragment;
    private SearchFragment searchFragment;

    /**
     * Must run after requestWindowFeature, since it sets the content view. The fragments' views
     * are built once the activity's onCreate has returned, after the controller is published.
     * A recreated activity (a rotation) gets the old screen's fragments back; they served the old
     * controller, so they are removed at once, before they build their views.
     */
    public MainActivityUi(Activity activity, BrowserController controller) {
        this.activity = activity;
        this.controller = controller;
        // The layout must be set before fragments are added to its containers.
        activity.setContentView(R.layout.activity_main_ui);

        pagesFragment = new PagesFragment();
        pagesFragment.attach(activity, this);
        searchFragment = new SearchFragment();
        searchFragment.setListener(this);

        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Restored fragments are removed in the same transaction that adds the new ones.
        for (Fragment restored : fm.getFragments()) {
            transaction.remove(restored);
        }
        transaction.add(R.id.main_pages_container, pagesFragment)
                .add(R.id.main_search_container, searchFragment)
                .hide(searchFragment)
                .commitAllowingStateLoss();
        // Runs the transaction now, so isSearchPanelShowing and the later show and hide calls find
        // the fragments added.
        fm.executePendingTransactions();
    }

    /**
     * May return null; each forwarding method then drops the call, and the getters report null or
     * false.
     */
    private WebPageFragment getWebFragment() {
        return pagesFragment.getWebFragment();
    }

    /**
     * Shows the search panel; the text (may be null) fills the box and brings up the keyboard.
     */
    public void showSearchPanel(String text) {
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().show(searchFragment).commitAllowingStateLoss();
        // The show runs before the text is set, so the box is already visible when the keyboard is
        // asked for.
        fm.executePendingTransactions();
        searchFragment.setSearchText(text);
    }

    public void hideSearchPanel() {
        // Nothing is committed when the panel is already hidden.
        if (!isSearchPanelShowing()) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().hide(searchFragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public boolean isSearchPanelShowing() {
        // False before the fragment is added.
        return searchFragment.isAdded() && !searchFragment.isHidden();
    }

    /**
     * Called by the search bar after a search or a cancel: only the panel is hidden, so a page
     * the search just loaded stays on screen.
     */
    @Override
    public void onHomePageShow() {
        LogUtils.logDebug("MainActivityUi", "onHomePageShow()");
        hideSearchPanel();
    }

    @Override
    public void onAppResolved(ResolveInfo resolveInfo, Intent intent) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onAppResolved(resolveInfo, intent);
        }
    }

    @Override
    public void onProgressChanged(WebView webview, int current) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onProgressChanged(webview, current);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }

    @Override
    public void refreshConsole(boolean isAnim) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.refreshConsole(isAnim);
        }
    }

    @Override
    public void onUrlRequested(boolean rebuild, String url) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onUrlRequested(rebuild, url);
        }
    }

    @Override
    public void onPageLoadStarted(BrowserTab tab) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onPageLoadStarted(tab);
        }
    }

    @Override
    public void onSetWebView(BrowserTab tab, WebView view) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onSetWebView(tab, view);
        }
    }

    @Override
    public void onPageLoadFinished(BrowserTab tab, WebView view, Bitmap favicon) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onPageLoadFinished(tab, view, favicon);
        }
    }

    @Override
    public BrowserTab getActiveTab() {
        WebPageFragment web = getWebFragment();
        return web != null ? web.getActiveTab() : null;
    }

    @Override
    public void onNightModeChanged(boolean isNightMode) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onNightModeChanged(isNightMode);
        }
        // The bottom bar follows night mode even when there is no web page fragment.
        pagesFragment.setNightMode(isNightMode);
    }

    @Override
    public boolean isShowingCustomView() {
        WebPageFragment web = getWebFragment();
        return web != null && web.isShowingCustomView();
    }

    @Override
    public void removeTab(BrowserTab tab) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.removeTab(tab);
        }
    }

    /**
     * The bottom bar follows the switch too: back, forward and the tab count are the new tab's.
     */
    @Override
    public void setActiveTab(BrowserTab tab) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.setActiveTab(tab);
        }
        // A null tab leaves the bottom bar as it was.
        if (tab != null) {
            pagesFragment.updateNavButtons(tab);
        }
    }

    @Override
    public void detachTab(BrowserTab tab) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.detachTab(tab);
        }
    }

    @Override
    public void attachTab(BrowserTab tab) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.attachTab(tab);
        }
    }

    /**
     * The bottom bar always follows the current tab (back, forward and the tab count), whichever
     * tab reported the change.
     */
    @Override
    public void onTabDataChanged(BrowserTab tab) {
        WebPageFragment web = getWebFragment();
        if (web != null) {
            web.onTabDataChanged(tab);
        }
        // Reads the current tab, not the one that reported, so a background tab's change cannot
        // put its state on the bar.
        BrowserTab current = controller.getTabManager().getCurrentTab();
        if (current != null) {
            pagesFragment.updateNavButtons(current);
        }
    }
}
