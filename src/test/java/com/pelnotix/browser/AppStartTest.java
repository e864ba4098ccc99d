/*
 * Launches the main activity as a launcher does and checks the home screen: three default
 * channels, the search button, a bottom bar counting one tab, and the home asset loaded. It then
 * opens a second page, turns the device to landscape and back, and checks that the controller, its
 * tabs and the back button still work. A full recreate must leave exactly one PagesFragment and a
 * working search button. After each test endProcess empties static app state, so the next launch
 * starts fresh.
 */
package com.pelnotix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotix.browser.activity.main.MainHomeActivity;
import com.pelnotix.browser.activity.main.fragment.PagesFragment;
import com.pelnotix.browser.activity.main.fragment.page.home.ChannelGridAdapter;
import com.pelnotix.browser.activity.main.ui.BottomNavTabView;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.view.drag.DragGrid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start: launched as a launcher does, it shows the home page on the home asset tab. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void endProcess() {
        AppTestSupport.endProcess();
    }

    @Test
    public void launchShowsHomePageWithDefaultChannelsAndOneHomeTab() {
        // The controller is kept so the configuration changes later go through the same lifecycle
        // driver.
        ActivityController<MainHomeActivity> launched = AppTestSupport.launchController();
        MainHomeActivity activity = launched.get();

        DragGrid grid = activity.findViewById(R.id.userGridView);
        assertTrue(grid.isShown());
        ChannelGridAdapter channels = (ChannelGridAdapter) grid.getAdapter();
        assertEquals(3, channels.getCount());
        assertEquals("网址导航", channels.getChannel(0).getTitle());
        assertEquals("百度一下", channels.getChannel(1).getTitle());
        assertEquals("添加", channels.getChannel(2).getTitle());
        assertTrue(activity.findViewById(R.id.tv_search_button).isShown());

        ViewGroup navHolder = activity.findViewById(R.id.nav_tab_view);
        BottomNavTabView bottomBar = null;
        // The holder may contain other children; the loop keeps the last BottomNavTabView among
        // them, and bottomBar stays null if there is none.
        for (int i = 0; i < navHolder.getChildCount(); i++) {
            if (navHolder.getChildAt(i) instanceof BottomNavTabView) {
                bottomBar = (BottomNavTabView) navHolder.getChildAt(i);
            }
        }
        assertTrue(bottomBar.isShown());
        BrowserController controller = StarApplication.getInstance().getBrowserEngine();
        assertEquals(1, controller.getTabManager().getTabCount());
        // The tab count is looked for anywhere under the bar, since hasText walks nested groups.
        assertTrue(hasText(bottomBar, "1"));
        assertEquals("file:///android_asset/index.html",
                shadowOf(controller.getWebView()).getLastLoadedUrl());

        // A rotation and back keeps the screen, its tabs, the page shown and its history.
        BrowserTab page = controller.openUrl("http://example.com/a", true, true);
        // Two history entries give the page something to go back to, so the back click at the end
        // reaches goBack.
        shadowOf(page.getWebView()).pushEntryToHistory("http://example.com/a");
        shadowOf(page.getWebView()).pushEntryToHistory("http://example.com/b");
        for (int orientation : new int[] {Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT}) {
            Configuration turned = new Configuration(activity.getResources().getConfiguration());
            turned.orientation = orientation;
            launched.configurationChange(turned);
            AppTestSupport.idle();
        }
        // Landscape then portrait: the same controller and activity must still be in place, so the
        // turns did not replace them.
        assertSame(controller, StarApplication.getInstance().getBrowserEngine());
        assertSame(activity, controller.getActivity());
        assertEquals(2, controller.getTabManager().getTabCount());
        assertSame(page, controller.getTabManager().getCurrentTab());
        assertTrue(page.getWebView().isShown());
        ((TextView) bottomBar.getChildAt(0)).performClick(); // 后退
        assertEquals(1, shadowOf(page.getWebView()).getGoBackInvocations());

        activity.recreate(); // other recreations: one main screen, working as before
        AppTestSupport.idle();
        // recreate replaces the activity, so the new one is taken from the controller instead of
        // the stale local.
        activity = (MainHomeActivity) StarApplication.getInstance().getBrowserEngine().getActivity();
        int pages = 0;
        // Counts PagesFragment instances; more than one would mean the recreation added a second
        // main screen on top of the restored one.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            pages += fragment instanceof PagesFragment ? 1 : 0;
        }
        assertEquals(1, pages);
        // The search button of the new activity must still open the controller's panel.
        activity.findViewById(R.id.tv_search_button).performClick();
        AppTestSupport.idle();
        assertTrue(StarApplication.getInstance().getBrowserEngine().isPanelShowing());
    }

    /**
     * Depth-first search of the tree for a TextView whose text equals the string; contentEquals
     * compares characters, so styled CharSequence text matches too.
     */
    private static boolean hasText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView
                    && text.contentEquals(((TextView) group.getChildAt(i)).getText())) {
                return true;
            }
            if (group.getChildAt(i) instanceof ViewGroup && hasText((ViewGroup) group.getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
