/*
 * Shows the browser's active tab. Each tab owns an inflated tab layout whose webview_wrapper holds
 * its WebView, and that layout goes into the main_content frame together with a thin progress bar,
 * while a title bar and a console view sit in a separate container. The browser controller drives
 * it through BrowserUi callbacks: setActiveTab swaps the attached tab view and activates the tab,
 * and onTabDataChanged refreshes the current tab's home state, title, favicon and console.
 * setPageListener must run before the view is created, since it supplies the controller and tab
 * manager these use. Once the view exists, a tab is created, switched to and loaded with the
 * bundled home page.
 */
package com.pelnotix.browser.activity.main.fragment.page.web;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.base.BaseFragment;
import com.pelnotix.browser.activity.main.dialog.OpenAppDialog;
import com.pelnotix.browser.activity.main.fragment.PageListener;
import com.pelnotix.browser.activity.main.fragment.PagesFragment;
import com.pelnotix.browser.activity.main.fragment.page.PageOpenListener;
import com.pelnotix.browser.activity.main.ui.BrowserUi;
import com.pelnotix.browser.activity.main.ui.ConsoleView;
import com.pelnotix.browser.activity.main.ui.TitleBar;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.browser.webview.tab.TabManager;
import com.pelnotix.browser.browser.webview.nightmode.NightModeInjector;
import com.pelnotix.browser.browser.webview.progress.WebIndicator;
import com.pelnotix.browser.util.DisplayUtil;
import com.pelnotix.browser.util.LogUtils;

public class WebPageFragment extends BaseFragment implements BrowserUi {
    /**
     * Shared by every attached tab layout so that each one fills the content frame.
     */
    protected static final FrameLayout.LayoutParams MATCH_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private View mainView = null;
    private RelativeLayout errorConsole = null;
    protected TitleBar toolbar;
    protected ConsoleView consoleView;
    protected BrowserTab activeTab;
    private WebIndicator progressIndicator;
    protected FrameLayout contentContainer;
    private PageOpenListener pageOpenListener;
    private PageListener pageListener;
    private BrowserController browserController;
    private TabManager tabManager;

    /**
     * Needs mainView already inflated and browserController already set. The console starts
     * hidden, and both bars go into the error_console container rather than the content frame.
     */
    private void initViews() {
        progressIndicator = new WebIndicator(getActivity());
        contentContainer = mainView.findViewById(R.id.main_content);
        errorConsole = mainView.findViewById(R.id.error_console);
        consoleView = new ConsoleView(getActivity(), this.browserController);
        consoleView.setVisibility(View.GONE);
        toolbar = new TitleBar(getActivity(), this.browserController);
        errorConsole.addView(toolbar);
        errorConsole.addView(consoleView);
    }

    /**
     * The bar is 2 dp tall and pinned to the top. It is taken out of any previous parent and
     * re-added after the tab layout, so the frame draws it above the page. It starts hidden until
     * onProgressChanged shows it.
     */
    private void addProgressIndicator() {
        if (contentContainer != null && progressIndicator != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPx(getActivity(), 2.0f));
            params.gravity = Gravity.TOP;
            ViewParent parent = progressIndicator.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(progressIndicator);
            }
            contentContainer.addView(progressIndicator, params);
            progressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes attachTabToContentView in reverse order: the WebView leaves its wrapper, then the tab
     * layout leaves the content frame. Nothing is removed when the tab has no WebView.
     */
    private void removeTabView(BrowserTab tab) {
        WebView webview = tab.getWebView();
        View main = tab.getCustomView();
        if (webview != null) {
        FrameLayout wrapper = main.findViewById(R.id.webview_wrapper);
        wrapper.removeView(webview);
        contentContainer.removeView(main);
        }
    }

    /**
     * Attaches on two levels: the WebView goes into the tab's wrapper, and the tab layout goes
     * into the content frame. Each view is first removed from any other parent, because a view
     * that already has a parent cannot be added elsewhere. Tabs without a WebView are ignored, and
     * the tab layout must already exist, as onSetWebView ensures.
     */
    private void attachTabToContentView(BrowserTab tab) {
        if(tab == null || tab.getWebView() == null) {
            return;
        }
        LogUtils.logDebug("WebPageFragment","attachTabToContentView()");
        View main = tab.getCustomView();
        WebView webView = tab.getWebView();
        FrameLayout wrapper = main.findViewById(R.id.webview_wrapper);
        ViewGroup inner = (ViewGroup) webView.getParent();
        if (inner != wrapper) {
            if (inner != null) {
                Log.w("BaseUi", "mMainView already has a parent in attachTabToContentView!");
                inner.removeView(webView);
            }
            wrapper.addView(webView);
        } else {
            Log.w("BaseUi", "mMainView is already attached to wrapper in attachTabToContentView!");
        }
        ViewGroup c = (ViewGroup) main.getParent();
        // The progress bar is re-added only when the tab layout was newly attached, which keeps it
        // drawn on top of the new page.
        if (c != contentContainer) {
            if (c != null) {
                Log.w("BaseUi", "mContainer already has a parent in attachTabToContentView!");
                c.removeView(main);
            }
            if (contentContainer != null) {
                contentContainer.addView(main, MATCH_PARAMS);
            }
            addProgressIndicator();
        } else {
            Log.w("BaseUi", "mContainer is already attached to content in attachTabToContentView!");
        }
        // Runs even when both views were already in place, so the tab manager always hears about
        // the activation.
        tabManager.activateTab(tab);

    }

    private void updateHomeState(BrowserTab tab) {

        if(tab != null && tab.tabState != null) {
            // Only the bundled index.html asset counts as home. A null tab or a tab without state
            // leaves the home state unchanged.
            boolean isHome = "file:///android_asset/index.html".equals(tab.tabState.url);
            setHomePage(isHome);
        }
    }

    @Override
    public void onAppResolved(ResolveInfo resolveInfo, Intent intent) {
        if (getActivity() != null) {
            OpenAppDialog.getInstance().showDialog(getActivity(), resolveInfo, intent);
        }
    }

    @Override
    public void onProgressChanged(WebView webview, int current) {
        if (current == 0) {
            progressIndicator.reset();
        } else if (current > 0 && current <= 10) {
            progressIndicator.show();
        } else if (current > 10 && current < 95) {
            progressIndicator.setProgress(current);
        } else {
            progressIndicator.setProgress(current);
            progressIndicator.hide();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

    }

    @Override
    public void refreshConsole(boolean isAnim) {
        if (consoleView != null) {
            consoleView.update(isAnim);
        }
    }

    @Override
    public void onUrlRequested(boolean rebuild, String url) {

    }

    public void setPageListener(PageListener pageListener) {
        // Also looks up the browser engine and its tab manager, so it must be called before the
        // view is created and before any tab callback arrives.
        this.pageListener = pageListener;
        this.browserController = StarApplication.getInstance().getBrowserEngine();
        this.tabManager = browserController.getTabManager();
    }

    public void setPageOpenListener(PageOpenListener pageOpenListener) {
        this.pageOpenListener = pageOpenListener;
    }

    @Override
    public void onPageLoadStarted(BrowserTab tab) {
        if (toolbar != null) {
            toolbar.setTitleShowloadIcon(true);

        }
    }

    @Override
    public void onSetWebView(BrowserTab tab, WebView view) {
        // The tab layout is inflated once per tab, with attachToRoot false, so it stays detached
        // until attachTabToContentView adds it.
        View tabView = tab.getCustomView();
        if (tabView == null) {
            tabView = LayoutInflater.from(StarApplication.getInstance())
                    .inflate(R.layout.tab, contentContainer,false);
            tab.setCustomView(tabView);
        }
        // When the tab is receiving a different WebView, its current one is taken out of the
        // wrapper. The new one is added later by attachTabToContentView.
        if (tab.getWebView() != view) {
            FrameLayout wrapper = tabView.findViewById(R.id.webview_wrapper);
            wrapper.removeView(tab.getWebView());
        }
    }

    @Override
    public void onPageLoadFinished(BrowserTab tab, WebView view, Bitmap favicon) {
        if (toolbar != null) {
            toolbar.setTitleShowloadIcon(false);
        }
    }

    @Override
    public BrowserTab getActiveTab() {

        return null;
    }

    public void updateTitle(BrowserTab tab) {

        // The URL is the fallback: a tab with an empty or null title shows its URL, and otherwise
        // its title is shown.
        String title = tab.getUrl();
        String maybeTitle = tab.getTitle();
        if (!TextUtils.isEmpty(maybeTitle)) {
            title = maybeTitle;
        }
        if (toolbar != null) toolbar.setUrlTitle(title);
    }

    public void setHomePage(boolean isHome) {
        // The home asset brings the home page back; any other page shows this fragment.
        if (isHome) {
            if (pageOpenListener instanceof PagesFragment) {
                ((PagesFragment) pageOpenListener).refreshHomePage();
            }
        } else if (pageOpenListener != null) {
            pageOpenListener.onBeforePageOpen();
        }
    }

    public void updateFavicon(BrowserTab tab) {
        // The favicon is updated only for tabs that have the context menu enabled.
        if (tab.isContextMenuEnabled() && toolbar != null) {
            Bitmap icon = tab.getFavicon();
            toolbar.setFavicon(icon);

        }

    }

    @Override
    public void onNightModeChanged(boolean isNightMode) {
        // The night style is injected into the current tab's WebView only, while the toolbar is
        // switched whether or not there is a current tab.
        BrowserTab tab = tabManager.getCurrentTab();
        if (tab != null)
            NightModeInjector.applyNightMode(isNightMode,tab.getWebView());

        toolbar.setNightMode(isNightMode);
    }

    @Override
    public boolean isShowingCustomView() {
        return false;
    }

    @Override
    public void removeTab(BrowserTab tab) {

        // Only the active tab's views are on screen, so removing any other tab changes nothing
        // here.
        if (activeTab == tab) {
            removeTabView(tab);
            activeTab = null;
        }
    }

    @Override
    public void setActiveTab(BrowserTab tab) {
        LogUtils.logDebug("WebPageFragment","setActiveTab()");

        // Switching to another tab first detaches the old tab's views and clears its touch
        // listener. Setting the same tab again skips this and only re-attaches it.
        if (tab != activeTab) {

            if (activeTab != null) {
                removeTabView(activeTab);
                WebView web = activeTab.getWebView();
                if (web != null) {
                    web.setOnTouchListener(null);
                }
            }
        }

        activeTab = tab;
        WebView mainView = activeTab.getWebView();
        attachTabToContentView(tab);
        // The loading icon is the new tab's, whatever the previous tab was doing.
        if (toolbar != null) {
            toolbar.setTitleShowloadIcon(tab.isLoading());
        }

        // The data refresh runs before the onActiveTabSet hook, and it only takes effect when the
        // tab manager reports this tab as current.
        onTabDataChanged(tab);
        onActiveTabSet(tab);
    }

    @Override
    public void detachTab(BrowserTab tab) {

    }

    @Override
    public void attachTab(BrowserTab tab) {
        attachTabToContentView(tab);
        LogUtils.logDebug("WebPageFragment","attachTab()");
    }

    /**
     * Empty hook that subclasses can override to refresh their own views after the title and
     * favicon are updated.
     */
    protected void updateExtraViews(BrowserTab tab) {
    }

    @Override
    public void onTabDataChanged(BrowserTab tab) {
        // Changes from tabs other than the current one are ignored. For the current tab, the
        // console is refreshed without animation.
        if (tabManager.getCurrentTab() == tab) {
            updateHomeState(tab);
            updateTitle(tab);
            updateFavicon(tab);

            updateExtraViews(tab);

            refreshConsole(false);
        }
    }

    /**
     * Empty hook called at the end of setActiveTab, after the tab's data has been refreshed.
     */
    public void onActiveTabSet(BrowserTab tab) {
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logDebug("WebPageFragment","onCreate()");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and kept. On re-creation it is detached from its previous
        // parent before being returned, because a view may have only one parent.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_web_page, container, false);
            initViews();
        } else {
            ViewGroup parent = (ViewGroup) mainView.getParent();
            if (parent != null) {
                parent.removeView(mainView);
            }
        }
        LogUtils.logDebug("WebPageFragment","onCreateView()");
        return mainView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.logDebug("WebPageFragment","onViewCreated()");

        // Each time the view is created, a tab is created through the engine's tab manager, made
        // current with switchToTab and loaded with the bundled index.html, which updateHomeState
        // treats as the home page.
        final BrowserTab mainTab = StarApplication.getInstance().getBrowserEngine().getTabManager().createTab(false);
        StarApplication.getInstance().getBrowserEngine().switchToTab(mainTab);
        mainTab.loadUrl("file:///android_asset/index.html",null);

    }
}
