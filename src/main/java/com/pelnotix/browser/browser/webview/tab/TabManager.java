/*
 * Owns the list of open tabs and tracks which one is current, with at most 66 tabs. Selecting a
 * tab moves it to the end of the list, disables the context menu of the previous tab, which pauses
 * its WebView, and enables the menu on the new one. WebViews come from the controller's factory,
 * both for new tabs and for tabs whose WebView was destroyed.
 */
package com.pelnotix.browser.browser.webview.tab;

import android.webkit.WebView;

import com.pelnotix.browser.browser.controller.BrowserController;

import java.util.ArrayList;

public class TabManager {
    private ArrayList<BrowserTab> tabs;
    /**
     * -1 means no current tab; getTab turns any out-of-range index into null.
     */
    private int currentIndex = -1;
    private final BrowserController browserController;

    public TabManager(BrowserController browserController) {
        this.browserController = browserController;
        this.tabs = new ArrayList<>(66);
    }

    /**
     * Selecting the tab that is already current does nothing and returns true unless
     * forceSelection is set. A null tab clears the selection and returns false. For example, with
     * [A, B, C], selecting A gives [B, C, A] and an index of 2.
     */
    private boolean selectTab(BrowserTab tabToSelect, boolean forceSelection) {
        boolean switched = true;
        BrowserTab currentActiveTab = getTab(this.currentIndex);
        if (currentActiveTab != tabToSelect || forceSelection) {
            int tabToSelectIndex;
            if (currentActiveTab != null) {
                currentActiveTab.disableContextMenu();
                this.currentIndex = -1;
            }
            if (tabToSelect != null) {
                tabToSelectIndex = this.tabs.indexOf(tabToSelect);
                if (tabToSelectIndex != -1) {
                    this.tabs.remove(tabToSelectIndex);
                }
                this.tabs.add(tabToSelect);
                this.currentIndex = this.tabs.indexOf(tabToSelect);
                // A tab whose WebView was destroyed gets a fresh one before its menu is enabled.
                boolean needsRebinding = tabToSelect.getWebView() == null;
                if (needsRebinding) {
                    tabToSelect.setWebView(obtainWebView());

                }
                tabToSelect.enableContextMenu();
            } else {
                switched = false;
            }
        }
        return switched;
    }

    private WebView obtainWebView() {
        return this.browserController.getWebViewFactory().createWebView();
    }

    public BrowserTab getTab(int position) {
        return (position < 0 || position >= this.tabs.size()) ? null : this.tabs.get(position);
    }

    /**
     * Returns null when the tab limit is reached. A background tab is added at the end without
     * becoming current.
     */
    public BrowserTab createTab(boolean tabIsInForeground) {
        BrowserTab newTab = null;

        if (canAddTab()) {
            newTab = new BrowserTab(this.browserController, obtainWebView());
            this.tabs.add(newTab);
            newTab.disableContextMenu();
            if (tabIsInForeground) {
                selectTab(newTab, false);
            }
        }
        return newTab;
    }

    public ArrayList<BrowserTab> getTabs() {
        return this.tabs;
    }

    /**
     * Selection is forced for the current tab because its menu flag is still set. The
     * disable-then-enable pair registers the long-press hook on the new WebView.
     */
    public void rebindTab(BrowserTab tab) {

        if (tab.getWebView() != null) {
            tab.destroyWebView();
        }
        tab.setWebView(obtainWebView());
        if (getCurrentTab() == tab) {
            selectTab(tab, true);
        }
    }

    public boolean activateTab(BrowserTab incomingTab) {
        return selectTab(incomingTab, false);
    }

    /**
     * When a tab other than the current one is closed, the current index is looked up again
     * because the removal can shift it. For example, with [A, B, C] and C current, closing A
     * leaves index 1. Closing the current tab leaves no tab selected.
     */
    public boolean closeTab(BrowserTab doomedTab) {
        if (doomedTab == null) {
            return false;
        }
        BrowserTab currentTab = getCurrentTab();
        this.tabs.remove(doomedTab);
        if (currentTab == doomedTab) {
            doomedTab.disableContextMenu();
            this.currentIndex = -1;
        } else {
            this.currentIndex = getTabIndex(currentTab);
        }
        doomedTab.destroyWebView();
        this.tabs.remove(doomedTab);
        return true;
    }

    public int getTabIndex(BrowserTab tab) {
        return tab == null ? -1 : this.tabs.indexOf(tab);
    }


    public void applySettingsToAll() {
        for (BrowserTab tab : this.tabs) {
            tab.applySettings();
        }
    }

    public BrowserTab getCurrentTab() {
        return getTab(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    // At most 66 tabs may be open
    public boolean canAddTab() {
        return 66 > this.tabs.size();
    }

    public int getTabCount() {
        return this.tabs != null ? this.tabs.size() : 0;
    }

    /**
     * Returns null when no tab is current or the current tab has no WebView.
     */
    public WebView getCurrentWebView() {
        BrowserTab tab = getTab(this.currentIndex);
        return tab == null ? null : tab.getWebView();
    }
}
