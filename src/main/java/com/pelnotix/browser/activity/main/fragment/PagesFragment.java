/*
 * A fragment that hosts the browser's bottom navigation bar, a hidden channel-edit bar, and a
 * content area that switches between a home-page fragment and a web-page fragment. onCreateView
 * inflates the root view and calls initViews only once; later calls reuse that root after
 * detaching it from its old parent. attach() has to run before the view is first created, because
 * initViews hands the stored PageListener to both child fragments. As PageOpenListener it brings
 * the web fragment forward before a page opens, and refreshHomePage brings the home fragment back.
 */
package com.pelnotix.browser.activity.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.base.BaseFragment;
import com.pelnotix.browser.activity.main.fragment.page.PageOpenListener;
import com.pelnotix.browser.activity.main.fragment.page.home.HomePageFragment;
import com.pelnotix.browser.activity.main.fragment.page.web.WebPageFragment;
import com.pelnotix.browser.activity.main.ui.BottomChannelTabView;
import com.pelnotix.browser.activity.main.ui.BottomNavTabView;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.util.AnimationProvider;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.ui.FragmentUtil;

public class PagesFragment extends BaseFragment implements PageOpenListener, BottomChannelTabView.ShowNavChannelTabViewListener {
    // 底部按钮
    private RelativeLayout navTabContainer = null;

    /**
     * Bottom bar whose left and right buttons and tab count are kept up to date by
     * updateNavButtons() and updatePageSize().
     */
    private BottomNavTabView navTabView;

    /**
     * Channel-edit bar added next to the nav bar, hidden until showChannelEditBar(true).
     */
    private BottomChannelTabView channelTabView;

    /**
     * Container that both child fragments are shown in; its background follows night mode.
     */
    protected FrameLayout subPage;

    /**
     * Kept across onCreateView calls so the bars and child fragments are built only once.
     */
    private View rootView = null;

    /**
     * Set by attach(), or by onAttach() if attach() has not run yet; needed for the fragment
     * manager when swapping child fragments.
     */
    private Activity activity;

    private PageListener listener;

    /**
     * Both child fragments are created in initViews and replaced by whatever
     * FragmentUtil.showFragment returns.
     */
    private HomePageFragment homeFragment;
    private WebPageFragment webFragment;

    /**
     * When both the controller and the nav bar exist, the nav bar gets the tab count. A missing
     * controller is logged, while a missing nav bar is skipped without a log.
     */
    private void updatePageSize() {
        BrowserController controller = StarApplication.getInstance().getBrowserEngine();
        if (controller != null && navTabView != null) {
            navTabView.setPageSize(controller.getTabManager().getTabCount());
        }
        if (controller == null) {
            LogUtils.logError("PagesFragment", "controller is null");
        }
    }

    /**
     * Reads the global night-mode flag rather than any argument, so subPage always follows
     * NightModeHelper.
     */
    private void updateNightMode() {
        if (NightModeHelper.isNightMode()) {
            subPage.setBackgroundResource(R.color.night_mode_on_activity_bg);
        } else {
            subPage.setBackgroundResource(R.color.night_mode_off_bg);
        }
    }

    /**
     * Must be called before the view is created so that initViews can pass the listener to the
     * child fragments.
     */
    public void attach(Activity activity, PageListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Builds the bottom bars and both child fragments once, with the root view; a reused root view
     * keeps them.
     */
    public void initViews(View contentView) {
        navTabContainer = contentView.findViewById(R.id.nav_tab_view);
        subPage = contentView.findViewById(R.id.sub_page);

        // Both bars get the browser engine as it stands now; the engine is not fetched again
        // later.
        navTabView = new BottomNavTabView(getActivity(), StarApplication.getInstance().getBrowserEngine());
        channelTabView = new BottomChannelTabView(getActivity(), StarApplication.getInstance().getBrowserEngine());
        channelTabView.setShowNavChannelTabViewListener(this);
        // The channel bar starts hidden; showChannelEditBar toggles it with an animation.
        channelTabView.setVisibility(View.GONE);
        navTabContainer.addView(navTabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        navTabContainer.addView(channelTabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        homeFragment = new HomePageFragment();
        webFragment = new WebPageFragment();
        // The listener is null here if attach() was not called first, and the child fragments then
        // keep null.
        homeFragment.setMainCallback(listener);
        webFragment.setPageListener(listener);
        homeFragment.setPageOpenListener(this);
        homeFragment.setPagesFragment(this);

        webFragment.setPageOpenListener(this);
        LogUtils.logDebug("PagesFragment", "onViewCreated() mActivity=" + activity + " mHomePageFragment=" + homeFragment);

        // Falls back to the hosting activity when neither attach() nor onAttach() has set one.
        if (activity == null) {
            activity = getActivity();
        }
        // The web fragment is shown first and the home fragment second, so the home fragment is
        // the last one put into sub_page.
        webFragment = (WebPageFragment) FragmentUtil.showFragment(activity.getFragmentManager(), webFragment, R.id.sub_page);
        homeFragment = (HomePageFragment) FragmentUtil.showFragment(activity.getFragmentManager(), homeFragment, R.id.sub_page);

    }

    /**
     * The tab must not be null: its history enables the left (back) button and canGoForward()
     * enables the right button, then the tab count is refreshed.
     */
    public void updateNavButtons(BrowserTab tab) {
        LogUtils.logError("PagesFragment", "mBottomNavTabView Object is " + navTabView);

        if (navTabView != null) {
            navTabView.setLeftClickEnable(tab.hasHistory());
            navTabView.setRightClickEnable(tab.canGoForward());
        } else {
            LogUtils.logError("PagesFragment", "mBottomNavTabView is null");
        }
        updatePageSize();
    }

    /**
     * The show or hide animation starts before the visibility change, so the bar animates on both
     * entry and exit.
     */
    public void showChannelEditBar(boolean display) {
        if (channelTabView != null) {
            if (display) {
                channelTabView.startAnimation(AnimationProvider.getInstance().getShowAnimation());
                channelTabView.setVisibility(View.VISIBLE);
            } else {
                channelTabView.startAnimation(AnimationProvider.getInstance().getHideAnimation());
                channelTabView.setVisibility(View.GONE);
            }
        }
    }

    public BottomChannelTabView getChannelEditBar() {
        return channelTabView;
    }

    /**
     * Both bars take the given flag, but the subPage background is taken from NightModeHelper
     * through updateNightMode().
     */
    public void setNightMode(boolean on) {
        if (navTabView != null) {
            navTabView.setNightMode(on);
        }
        if (channelTabView != null) {
            channelTabView.setNightMode(on);
        }
        updateNightMode();
    }

    public WebPageFragment getWebFragment() {
        return webFragment;
    }

    /**
     * Does nothing until an activity is set and initViews has created the home fragment.
     */
    public void refreshHomePage() {
        LogUtils.logDebug("PagesFragment", "onHomePageFragmentShow()=");
        if (activity != null) {
            if (homeFragment != null) {
                homeFragment = (HomePageFragment) FragmentUtil.showFragment(activity.getFragmentManager(), homeFragment, R.id.sub_page);
            }
        }
    }

    /**
     * Relies on activity having been set by attach() or onAttach() before any page opens.
     */
    @Override
    public void onBeforePageOpen() {
        webFragment = (WebPageFragment) FragmentUtil.showFragment(activity.getFragmentManager(), webFragment, R.id.sub_page);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logDebug("PagesFragment", "onActivityResult（）");
        // Only request code 1 with RESULT_OK and a non-empty "scan_result" extra is acted on; the
        // text goes to the current tab's loadInput() and is dropped if there is no current tab.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // 显示扫描到的内容
                    String result = data.getExtras().getString("scan_result", null);

                    LogUtils.logDebug("PagesFragment", "scan_result=" + result);
                    if (!TextUtils.isEmpty(result)) {
                        BrowserController browserController = StarApplication.getInstance().getBrowserEngine();
                        BrowserTab tab = browserController.getTabManager().getCurrentTab();
                        if (tab != null) {
                            tab.loadInput(result);
                        }
                    }
                }
            }
        }
    }

    // Activity和Fragment开始绑定的回调。在这个之后可以通过getActivity()拿到Activity对象
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.logDebug("PagesFragment", "onAttach()");
        // A value already given by attach() is kept; the context is cast to Activity only as a
        // fallback.
        if (activity == null) {
            this.activity = (Activity) context;
        }
    }

    // 初始化Fragment。可在这里获取传入的参数
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    // 创建Fragment的布局
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logDebug("PagesFragment", "onCreateView()");
        // On re-creation the saved root is removed from its old parent first, because a view can
        // have only one parent and the framework will add it to the new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pages, container, false);
            initViews(rootView);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Reapplied on each creation so a reused root view picks up a night-mode change made while
        // it was detached.
        updateNightMode();
        return rootView;
    }

    // 保存Fragment的状态
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Fragment的布局加载完成的回调
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.logDebug("PagesFragment", "onViewCreated()");
    }
}
