/*
 * Drives the browser through user tasks after a launcher start: search and address input, engine
 * choice, page loading, back and forward, the tab list, shortcuts, links to other apps and
 * permission answers. Each test reaches the app's controller through the application singleton
 * with ctl. It fakes what a WebView would report by calling its shadow's clients, mostly through
 * load. Results are read from views, toasts, dialogs, popup windows and the shadow's last loaded
 * URL. Only the first test starts the local API server; stopApi stops it if set, and endProcess
 * always runs, so static app state does not carry into the next test.
 */
package com.pelnotix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotix.browser.activity.main.MainHomeActivity;
import com.pelnotix.browser.activity.main.ui.BottomNavTabView;
import com.pelnotix.browser.activity.main.ui.TitleBar;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.progress.WebIndicator;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.config.SettingsHelper;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.history.db.Bookmark;
import com.pelnotix.browser.network.RetrofitClient;
import com.pelnotix.browser.stub.WebApiStandIn;
import com.pelnotix.browser.util.NetworkStateMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Search, page loading, tabs and navigation, used from the app's start as a user uses them. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {
    /**
     * The home asset: while a tab shows it, the channel grid is visible and the title bar hidden.
     */
    private static final String HOME = "file:///android_asset/index.html";
    /** Search words with a fragment mark, a space and a parameter mark, and how they are sent. */
    private static final String CSHARP = "C# 委托&事件";
    private static final String CSHARP_ENCODED = "C%23%20%E5%A7%94%E6%89%98%26%E4%BA%8B%E4%BB%B6";
    /**
     * Intent action the app treats as a home-screen shortcut, with the page to open in the
     * SHORT_CUT_KEY_NAME_URL extra.
     */
    private static final String SHORTCUT = "com.pelnotix.browser.activity.main.MainHomeActivity.action.Shortcut";
    /**
     * Set only by tests that need the API server, so stopApi stops it only when one was started.
     */
    private WebApiStandIn api;

    /**
     * Runs after every test: endProcess always, and the server teardown only if this test started
     * one.
     */
    @After
    public void stopApi() {
        AppTestSupport.endProcess();
        if (api != null) {
            api.stop();
            System.clearProperty(RetrofitClient.API_HOST_PROPERTY);
        }
    }

    @Test
    public void searchFromHomePageWithSuggestionLoadsEngineUrlAndShowsWebPage() throws Exception {
        // Started and published before launch, so any request the app makes from its first screen
        // goes to the local server.
        api = WebApiStandIn.start(0);
        System.setProperty(RetrofitClient.API_HOST_PROPERTY, api.getAddress());
        MainHomeActivity a = AppTestSupport.launch();
        a.findViewById(R.id.tv_search_button).performClick();
        AppTestSupport.idle();
        EditText box = a.findViewById(R.id.tv_search_key);
        assertTrue(ctl().isPanelShowing());
        // Opening the panel must focus the box and show the soft keyboard, so the user can type at
        // once.
        assertTrue(box.isShown() && box.hasFocus());
        assertTrue(shadowOf(a.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());

        box.setText("天气");
        // Non-address text turns the action button into 搜索; an empty box shows 取消 and an address
        // 前往, as the other tests check.
        assertEquals("搜索", this.<TextView>view(a, R.id.tv_cancel).getText().toString());
        final ListView list = a.findViewById(R.id.xListView);
        // The suggestion rows arrive asynchronously, so the test idles until the adapter holds
        // three rows instead of asserting at once.
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 3));
        assertEquals("天气 是什么", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        AppTestSupport.idle();

        // Clicking row 1 searches at once: the loaded URL is the engine prefix from settings
        // followed by a percent-encoded query.
        assertEquals(SettingsHelper.getSearchEngineValue() + "%E5%A4%A9%E6%B0%94%20%E6%98%AF%E4%BB%80%E4%B9%88", lastUrl());
        // After a search the panel closes and the page view replaces the home grid.
        assertFalse(ctl().isPanelShowing());
        assertTrue(find(a, TitleBar.class).isShown());
        assertFalse(a.findViewById(R.id.userGridView).isShown());

        // Reopens the panel directly, without the search button, to search in the same tab again.
        ctl().showSearch(true, null);
        box.setText(CSHARP);
        a.findViewById(R.id.tv_cancel).performClick();
        AppTestSupport.idle();
        assertEquals(SettingsHelper.getSearchEngineValue() + CSHARP_ENCODED, lastUrl());
        // Both searches load in the tab that was current, so the count stays at the one tab from
        // launch.
        assertEquals(1, ctl().getTabManager().getTabCount());
    }

    @Test
    public void addressGoesThereClearEmptiesAndEmptyBoxCancels() {
        MainHomeActivity a = AppTestSupport.launch();
        a.findViewById(R.id.tv_search_button).performClick();
        EditText box = a.findViewById(R.id.tv_search_key);
        TextView button = a.findViewById(R.id.tv_cancel);
        // An https address turns the button to 前往, and pressing it loads the text verbatim instead
        // of sending it to the engine.
        box.setText("https://example.com/x");
        assertEquals("前往", button.getText().toString());
        button.performClick();
        AppTestSupport.idle();
        assertEquals("https://example.com/x", lastUrl());
        assertFalse(ctl().isPanelShowing());

        // Tapping the title bar of a shown page reopens the panel filled with that page's URL.
        find(a, TitleBar.class).performClick();
        assertTrue(ctl().isPanelShowing());
        assertEquals("https://example.com/x", box.getText().toString());
        assertEquals("前往", button.getText().toString());
        box.setText("abc");
        // tv_delete empties the box, and the button falls back to 取消.
        a.findViewById(R.id.tv_delete).performClick();
        assertEquals("", box.getText().toString());
        assertEquals("取消", button.getText().toString());
        // With an empty box the button only closes the panel: the last loaded URL is still the
        // earlier page.
        button.performClick();
        AppTestSupport.idle();
        assertFalse(ctl().isPanelShowing());
        assertEquals("https://example.com/x", lastUrl());
    }

    @Test
    public void engineChoiceMarksCurrentSavesChangesIconAndNextSearchUsesIt() {
        MainHomeActivity a = AppTestSupport.launch();
        a.findViewById(R.id.tv_search_button).performClick();
        AppTestSupport.idle();
        String[] names = a.getResources().getStringArray(R.array.search_engines_names);
        String[] values = a.getResources().getStringArray(R.array.search_engines_values);
        TextView icon = a.findViewById(R.id.tv_engines_icon);
        // At launch the icon is built from the first engine's mipmap resource, and the dialog
        // marks row 0 as checked to match.
        assertEquals(R.mipmap.ic_search_engine_baidu, shadowOf(icon.getBackground()).getCreatedFromResId());
        icon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = AppTestSupport.find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(0, choices.getCheckedItemPosition());
        // Choosing row 1 must close the dialog, store names[1] as the engine name and swap the
        // icon resource.
        shadowOf(choices).performItemClick(1);
        AppTestSupport.idle();

        assertFalse(dialog.isShowing());
        assertEquals(names[1], SettingsHelper.getSearchEngineName());
        assertEquals(R.mipmap.ic_search_engine_google, shadowOf(icon.getBackground()).getCreatedFromResId());
        this.<EditText>view(a, R.id.tv_search_key).setText("cats");
        a.findViewById(R.id.tv_cancel).performClick();
        AppTestSupport.idle();
        // The next search uses the new prefix values[1]; plain ASCII such as "cats" is unchanged
        // by encoding, so it appears as typed.
        assertEquals(values[1] + "cats", lastUrl());
    }

    @Test
    public void pageLoadingShowsProgressTitleIconLoadingAndRecordsHistory() {
        MainHomeActivity a = AppTestSupport.launch();
        // With the second argument false the page goes into the current tab; the count of 2 after
        // one more openUrl with true confirms that no tab was added here.
        BrowserTab tab = ctl().openUrl("http://example.com/a", false, true);
        AppTestSupport.idle();
        WebView wv = tab.getWebView();
        TitleBar title = find(a, TitleBar.class);
        WebIndicator progress = find(a, WebIndicator.class);
        BottomNavTabView bar = find(a, BottomNavTabView.class);
        shadowOf(wv).pushEntryToHistory("http://example.com/a");
        // A start and a small progress value show the progress bar and the animated loading view.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://example.com/a", null);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 5);
        assertTrue(progress.isShown());
        // TitleBar children are read by position: 0 the page icon, 1 the title text, 2 the loading
        // view.
        View loading = title.getChildAt(2);
        assertTrue(loading.isShown() && loading.getAnimation() != null);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 50);

        Bitmap favicon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Example A");
        shadowOf(wv).getWebChromeClient().onReceivedIcon(wv, favicon);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://example.com/a");
        AppTestSupport.idle();

        // After progress 100 and onPageFinished, both the bar and the loading view are hidden
        // again.
        assertFalse(progress.isShown());
        assertFalse(loading.isShown());
        assertEquals("Example A", ((TextView) title.getChildAt(1)).getText().toString());
        // assertSame: the title bar shows the very Bitmap the WebView reported.
        assertSame(favicon, ((BitmapDrawable) ((ImageView) title.getChildAt(0)).getDrawable()).getBitmap());
        // The finished load is the newest history record, holding the URL and the title received.
        Bookmark visit = DataManager.getInstance().getHistory().getRecentHistory().get(0);
        assertEquals("http://example.com/a", visit.getUrl());
        assertEquals("Example A", visit.getTitle());
        // Bottom bar child 0 is back and child 1 forward: after one page, back is enabled while
        // forward stays disabled.
        assertTrue(((TextView) bar.getChildAt(0)).isEnabled());
        assertFalse(((TextView) bar.getChildAt(1)).isEnabled());

        BrowserTab second = ctl().openUrl("http://example.com/b", true, true);
        // No title is reported here, so the title bar falls back to the page URL.
        load(second, "http://example.com/b", null);
        assertEquals("http://example.com/b", ((TextView) title.getChildAt(1)).getText().toString());
        assertEquals("2", pageSize(bar).getText().toString());
    }

    @Test
    public void networkMonitorListensForConnectivityChanges() {
        MainHomeActivity a = AppTestSupport.launch();
        // Creating the monitor alone must register a receiver for connectivity broadcasts with the
        // application.
        new NetworkStateMonitor(a, ctl());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void webPageShowsForAnyOpenedPageAndHomePageWhenBackOnHomeAsset() {
        MainHomeActivity a = AppTestSupport.launch();
        AdapterView<?> grid = a.findViewById(R.id.userGridView);
        assertTrue(grid.isShown());
        BrowserTab tab = ctl().getTabManager().getCurrentTab();
        // Reports the home asset as loaded in the launch tab before the grid is used.
        load(tab, HOME, null);
        // Grid position 1 is a channel that opens an http page in the same tab, not in a new one.
        shadowOf(grid).performItemClick(1);
        AppTestSupport.idle();
        assertSame(tab, ctl().getTabManager().getCurrentTab());
        assertTrue(tab.getUrl().startsWith("http"));
        load(tab, tab.getUrl(), "Baidu");
        assertTrue(find(a, TitleBar.class).isShown());
        assertFalse(grid.isShown());

        // Back is played as the WebView returning to the home asset, which brings the grid back
        // and hides the title bar.
        tab.goBack();
        load(tab, HOME, null);
        assertTrue(grid.isShown());
        assertFalse(find(a, TitleBar.class).isShown());
    }

    @Test
    public void backAndForwardButtonsAndSystemBackKeyOrder() {
        MainHomeActivity a = AppTestSupport.launch();
        BrowserTab tab = ctl().getTabManager().getCurrentTab();
        BottomNavTabView bar = find(a, BottomNavTabView.class);
        // Builds a history of home, a, b in one tab; each loadUrl is followed by load, which
        // reports the page the WebView would show.
        load(tab, HOME, null);
        tab.loadUrl("http://example.com/a", null);
        load(tab, "http://example.com/a", "A");
        tab.loadUrl("http://example.com/b", null);
        load(tab, "http://example.com/b", "B");

        ((TextView) bar.getChildAt(0)).performClick();
        // The back click is answered by reporting page a again, after which forward must be
        // enabled.
        load(tab, "http://example.com/a", "A");
        assertTrue(((TextView) bar.getChildAt(1)).isEnabled());
        ((TextView) bar.getChildAt(1)).performClick();
        load(tab, "http://example.com/b", "B");
        // At the newest entry, forward is disabled again.
        assertFalse(((TextView) bar.getChildAt(1)).isEnabled());

        // With the search panel open, the system back key closes only the panel and leaves the
        // page at b.
        ctl().showSearch(true, null);
        a.onBackPressed();
        assertFalse(ctl().isPanelShowing());
        assertEquals("http://example.com/b", tab.getUrl());
        a.onBackPressed();
        load(tab, "http://example.com/a", "A");
        // Two goBack calls so far: one from the back button and one from the back key.
        assertEquals(2, shadowOf(tab.getWebView()).getGoBackInvocations());

        BrowserTab other = ctl().openUrl("http://example.com/c", true, true);
        load(other, "http://example.com/c", "C");
        assertEquals("2", pageSize(bar).getText().toString());
        // Tab c has only its own page, so back closes it and returns to the first tab, and the
        // count drops to 1.
        a.onBackPressed();
        AppTestSupport.idle();
        assertSame(tab, ctl().getTabManager().getCurrentTab());
        assertEquals("1", pageSize(bar).getText().toString());

        // Back from a leads to the home asset without finishing; only one more back on the home
        // asset finishes the activity.
        a.onBackPressed();
        load(tab, HOME, null);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tabListShowsTabsSwitchesRemovesAndAdds() {
        MainHomeActivity a = AppTestSupport.launch();
        BottomNavTabView bar = find(a, BottomNavTabView.class);
        BrowserTab home = ctl().getTabManager().getCurrentTab();
        load(home, HOME, null);
        // x opens as a second tab and becomes current; back is enabled on it.
        BrowserTab x = ctl().openUrl("http://example.com/x", true, true);
        load(x, "http://example.com/x", "X");
        assertTrue(((TextView) bar.getChildAt(0)).isEnabled());
        // x reports a second start with no finish, so it counts as still loading and the loading
        // view shows.
        shadowOf(x.getWebView()).getWebViewClient().onPageStarted(x.getWebView(), "http://example.com/x", null);
        View loading = find(a, TitleBar.class).getChildAt(2);
        assertEquals(View.VISIBLE, loading.getVisibility());

        // The tab count is itself the button that opens the tab list popup.
        pageSize(bar).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.mListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Rows are numbered from 1 and show the tab's title and URL.
        assertEquals("2. X", this.<TextView>view(row, R.id.pagename).getText().toString());
        assertEquals("http://example.com/x", this.<TextView>view(row, R.id.pageurl).getText().toString());
        // The current tab's row uses the pop_item_select_bg color, and the other row a different
        // one.
        assertEquals(a.getColor(R.color.pop_item_select_bg), colorOf(row));
        assertTrue(colorOf(list.getAdapter().getView(0, null, list)) != colorOf(row));

        // Picking row 0 switches to the home tab and closes the popup; the loading view hides
        // because the home tab is not loading, and back is disabled on the home asset.
        shadowOf(list).performItemClick(0);
        AppTestSupport.idle();
        assertSame(home, ctl().getTabManager().getCurrentTab());
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(popup.isShowing());
        assertFalse(((TextView) bar.getChildAt(0)).isEnabled());
        assertTrue(a.findViewById(R.id.userGridView).isShown());

        pageSize(bar).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        list = popup.getContentView().findViewById(R.id.mListView);
        // With two rows, the other tab sits at 1 - xRow; for xRow 1 that is row 0. Its remove
        // control closes the current home tab.
        int xRow = ctl().getTabManager().getTabIndex(x);
        list.getAdapter().getView(1 - xRow, null, list).findViewById(R.id.Remove_label_page).performClick();
        AppTestSupport.idle();
        // The open popup's adapter shrinks to one row, and x becomes current with its unfinished
        // load showing again.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1", pageSize(bar).getText().toString());
        assertSame(x, ctl().getTabManager().getCurrentTab());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("X", ((TextView) find(a, TitleBar.class).getChildAt(1)).getText().toString());

        // The add button opens a new tab that loads the home asset.
        popup.getContentView().findViewById(R.id.linAddButton).performClick();
        AppTestSupport.idle();
        assertEquals(2, ctl().getTabManager().getTabCount());
        assertEquals(HOME, lastUrl());
        assertEquals("2", pageSize(bar).getText().toString());
    }

    @Test
    public void shortcutOpensItsPageAtColdStartAndWhileRunning() {
        // A cold start with the shortcut action and URL extra opens that page.
        Intent shortcut = new Intent(SHORTCUT).putExtra("SHORT_CUT_KEY_NAME_URL", "http://example.com/s")
                .setClassName(RuntimeEnvironment.getApplication(), MainHomeActivity.class.getName());
        ActivityController<MainHomeActivity> ac = Robolectric.buildActivity(MainHomeActivity.class, shortcut).setup();
        AppTestSupport.idle();
        assertEquals("http://example.com/s", ctl().getTabManager().getCurrentTab().getUrl());
        assertEquals("http://example.com/s", lastUrl());
        // Two tabs: the start tab plus the one showing the shortcut's page, which is current.
        assertEquals(2, ctl().getTabManager().getTabCount());
        assertTrue(find(ac.get(), TitleBar.class).isShown());
        assertFalse(ac.get().findViewById(R.id.userGridView).isShown());

        // A shortcut delivered to the running activity through newIntent loads its URL as well.
        ac.newIntent(new Intent(shortcut).putExtra("SHORT_CUT_KEY_NAME_URL", "http://example.com/t"));
        AppTestSupport.idle();
        assertEquals("http://example.com/t", lastUrl());
        assertTrue(find(ac.get(), TitleBar.class).isShown());
    }

    @Test
    public void linkForAnotherAppAsksToOpenItOkStartsItCancelStays() {
        MainHomeActivity a = AppTestSupport.launch();
        // installApp makes the package manager resolve a browsable VIEW intent for this URL to
        // another app; drainStarted then clears the intents queued so far.
        installApp(a, "weixin://dl/x");
        drainStarted(a);
        WebView wv = ctl().getWebView();
        // true means the WebView does not load the link itself; the app asks first, in a dialog
        // showing the label from installApp.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "weixin://dl/x"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("WeChat", this.<TextView>view(dialog.getWindow().getDecorView(), R.id.dialog_open_app).getText().toString());
        // Cancel closes the dialog without starting anything or showing a toast.
        dialog.findViewById(R.id.dialog_cancel_button).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "weixin://dl/x");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        assertFalse(dialog.isShowing());
        // Activity.startActivityIfNeeded goes straight to the system service, which Robolectric
        // answers "started" without recording the intent; the app's toast tells it was started.
        assertEquals("正在跳转", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsRequestedAtStartAndDenialToastsAndOpensSettings() {
        MainHomeActivity a = AppTestSupport.launch();
        // Launch alone must ask for permissions with request code 1024, CAMERA among them.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1024, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so the first answer
        // grants everything and nothing is started.
        int[] results = new int[asked.requestedPermissions.length];
        drainStarted(a);
        a.onRequestPermissionsResult(1024, asked.requestedPermissions, results);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Denying the first permission shows a toast and opens the app's details page in system
        // settings, addressed by a package: URI.
        results[0] = PackageManager.PERMISSION_DENIED;
        a.onRequestPermissionsResult(1024, asked.requestedPermissions, results);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("应用缺少必要的权限"));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    public void inputIsAnAddressOnlyWithHttpOrHttpsElseSearched() {
        MainHomeActivity a = AppTestSupport.launch();
        ctl().showSearch(true, null);
        EditText box = a.findViewById(R.id.tv_search_key);
        TextView button = a.findViewById(R.id.tv_cancel);
        // Pairs of input and expected button text: whitespace counts as empty, a bare domain or
        // another scheme is searched, and the http check ignores letter case.
        String[][] cases = {{"   ", "取消"}, {"example.com", "搜索"}, {"ftp://example.com", "搜索"},
                {"HTTP://example.com", "前往"}, {"http://example.com", "前往"}};
        for (String[] c : cases) {
            box.setText(c[0]);
            // The input is the failure message, naming the case that broke.
            assertEquals(c[0], c[1], button.getText().toString());
        }
        box.setText("example.com");
        // A bare domain is sent to the engine as-is, because it has no characters that need
        // encoding.
        button.performClick();
        assertEquals(SettingsHelper.getSearchEngineValue() + "example.com", lastUrl());

        BrowserTab tab = ctl().getTabManager().getCurrentTab();
        // loadInput treats a file URL as an address and loads it unchanged, while CSHARP goes to
        // the engine encoded.
        tab.loadInput("file:///sdcard/f.html");
        assertEquals("file:///sdcard/f.html", lastUrl());
        tab.loadInput(CSHARP);
        assertEquals(SettingsHelper.getSearchEngineValue() + CSHARP_ENCODED, lastUrl());
    }

    @Test
    public void noMoreThan66TabsAndTabListAddStopsAtEleven() {
        MainHomeActivity a = AppTestSupport.launch();
        BrowserTab current = null;
        // Opens tabs from the launch count up to 66 in total; with one tab at launch, that is 65
        // calls.
        for (int i = ctl().getTabManager().getTabCount(); i < 66; i++) {
            current = ctl().openUrl("http://example.com/" + i, true, true);
        }
        // The 67th new-tab request returns null, shows a toast and leaves the count at 66.
        assertNull(ctl().openUrl("http://example.com/more", true, true));
        assertEquals("窗口数量已达上限", ShadowToast.getTextOfLatestToast());
        assertEquals(66, ctl().getTabManager().getTabCount());
        // The five-argument form with true in fourth place reuses the current tab even at the cap
        // and loads the URL there.
        assertSame(current, ctl().openUrl("http://example.com/here", true, true, true, null));
        assertEquals("http://example.com/here", current.getUrl());
        assertEquals("66", pageSize(find(a, BottomNavTabView.class)).getText().toString());

        pageSize(find(a, BottomNavTabView.class)).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The tab list's add button is refused at the cap with its own toast, and adds no tab.
        popup.getContentView().findViewById(R.id.linAddButton).performClick();
        assertEquals("标签已满", ShadowToast.getTextOfLatestToast());
        assertEquals(66, ctl().getTabManager().getTabCount());
    }

    @Test
    public void closingTabsKeepsOrderOfUseAndLastCloseLeavesAHomeTab() {
        MainHomeActivity a = AppTestSupport.launch();
        BrowserTab home = ctl().getTabManager().getCurrentTab();
        BrowserTab b = ctl().openUrl("http://example.com/b", true, true);
        BrowserTab c = ctl().openUrl("http://example.com/c", true, true);
        load(c, "http://example.com/c", null);
        // c was current after opening; switching to b makes b the most recent, so closing home,
        // which is not current, leaves b in place.
        ctl().switchToTab(b);
        ctl().closeTab(home);
        assertSame(b, ctl().getTabManager().getCurrentTab());
        // Closing the current tab b falls back to c, the tab used before it.
        ctl().closeTab(b);
        assertSame(c, ctl().getTabManager().getCurrentTab());
        // c's load reported no title, so the title bar shows its URL.
        assertEquals("http://example.com/c", ((TextView) find(a, TitleBar.class).getChildAt(1)).getText().toString());
        BottomNavTabView bar = find(a, BottomNavTabView.class);
        assertEquals("1", pageSize(bar).getText().toString());

        // Closing the last tab leaves a fresh one on the home asset with the grid shown, so the
        // count stays 1.
        ctl().closeTab(c);
        AppTestSupport.idle();
        BrowserTab left = ctl().getTabManager().getCurrentTab();
        assertNotNull(left);
        assertEquals(HOME, left.getUrl());
        assertEquals("1", pageSize(bar).getText().toString());
        assertTrue(a.findViewById(R.id.userGridView).isShown());
    }

    @Test
    public void backgroundTabLoadsOffScreenAndBackOnNewTabPageLeadsHome() {
        MainHomeActivity a = AppTestSupport.launch();
        BrowserTab home = ctl().getTabManager().getCurrentTab();
        load(home, HOME, null);
        // Third argument false opens the tab in the background: home stays current, the bg load
        // shows no progress bar, and the grid stays visible.
        BrowserTab bg = ctl().openUrl("http://example.com/bg", true, false);
        load(bg, "http://example.com/bg", "BG");
        assertSame(home, ctl().getTabManager().getCurrentTab());
        assertFalse(find(a, WebIndicator.class).isShown());
        assertTrue(a.findViewById(R.id.userGridView).isShown());
        BottomNavTabView bar = find(a, BottomNavTabView.class);
        assertEquals("2", pageSize(bar).getText().toString());
        // Back is disabled while home shows the home asset.
        assertFalse(((TextView) bar.getChildAt(0)).isEnabled());

        ctl().switchToTab(bg);
        AppTestSupport.idle();
        assertEquals("BG", ((TextView) find(a, TitleBar.class).getChildAt(1)).getText().toString());
        assertTrue(find(a, TitleBar.class).isShown());
        ((TextView) bar.getChildAt(0)).performClick();
        // On bg, whose history holds only its own page, back is answered with the home asset
        // loaded in that same tab.
        load(bg, HOME, null);
        assertEquals(HOME, lastUrl());
        assertTrue(a.findViewById(R.id.userGridView).isShown());

        // createTab(true) makes a foreground tab; only it, and not the background tab, has the
        // context menu enabled.
        BrowserTab front = ctl().getTabManager().createTab(true);
        assertSame(front, ctl().getTabManager().getCurrentTab());
        assertTrue(front.isContextMenuEnabled() && !bg.isContextMenuEnabled());
    }

    @Test
    public void mainScreenViewsRebuiltKeepOneBottomBarAndOneSearchBar() {
        MainHomeActivity a = AppTestSupport.launch();
        android.app.FragmentManager fm = a.getFragmentManager();
        // Detaching and reattaching each main fragment rebuilds its views; the checks after it
        // ensure a rebuild does not add a second bottom bar or search bar.
        for (int id : new int[]{R.id.main_pages_container, R.id.main_search_container}) {
            android.app.Fragment f = fm.findFragmentById(id);
            fm.beginTransaction().detach(f).commitNow();
            fm.beginTransaction().attach(f).commitNow();
        }
        assertEquals(2, this.<ViewGroup>view(a, R.id.nav_tab_view).getChildCount());
        assertEquals(1, this.<ViewGroup>view(a, R.id.sub_search).getChildCount());
        // The rebuilt bar must still follow tab changes: one more tab shows 2.
        ctl().openUrl("http://example.com/r", true, true);
        assertEquals("2", pageSize(find(a, BottomNavTabView.class)).getText().toString());
    }

    @Test
    public void shortcutWithoutUrlOrOtherActionOpensNothingAndUnhandledSchemeStaysQuiet() {
        // A shortcut without its URL extra opens nothing; a VIEW intent carrying the same extra is
        // also ignored, so only the launch tab on the home asset remains.
        Intent empty = new Intent(SHORTCUT).setClassName(RuntimeEnvironment.getApplication(), MainHomeActivity.class.getName());
        ActivityController<MainHomeActivity> ac = Robolectric.buildActivity(MainHomeActivity.class, empty).setup();
        AppTestSupport.idle();
        ac.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("SHORT_CUT_KEY_NAME_URL", "http://example.com/v"));
        AppTestSupport.idle();
        assertEquals(1, ctl().getTabManager().getTabCount());
        assertEquals(HOME, lastUrl());

        WebView wv = ctl().getWebView();
        // An https link is left to the WebView, while a scheme that no installed app resolves is
        // swallowed without the open-app dialog.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://example.com/"));
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "nosuchapp://x"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    private static BrowserController ctl() {
        // Fetched from the application singleton on every call rather than cached in a field.
        return StarApplication.getInstance().getBrowserEngine();
    }

    private static String lastUrl() {
        // The last URL loaded into the controller's current WebView, as the shadow recorded it.
        return shadowOf(ctl().getWebView()).getLastLoadedUrl();
    }

    /** Plays a page load as the WebView reports it: history entry, start, title, finish. */
    private static void load(BrowserTab tab, String url, String title) {
        WebView wv = tab.getWebView();
        android.webkit.WebHistoryItem at = wv.copyBackForwardList().getCurrentItem();
        // A history entry is pushed only when the current one differs, so reporting a page that
        // back or forward already reached does not add a duplicate.
        if (at == null || !url.equals(at.getUrl())) {
            shadowOf(wv).pushEntryToHistory(url);
        }
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        if (title != null) {
            shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, title);
        }
        // Progress 100 and onPageFinished end the load, and idle runs what the app posted in
        // response.
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        AppTestSupport.idle();
    }

    private static void installApp(MainHomeActivity a, String url) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.tencent.mm";
        ri.activityInfo.name = "com.tencent.mm.Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "com.tencent.mm";
        ri.nonLocalizedLabel = "WeChat";
        // The entry is registered for a browsable VIEW intent carrying this exact URL, so only
        // that URL resolves to this app entry.
        Intent match = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(match, ri);
    }

    private static void drainStarted(MainHomeActivity a) {
        // Each call removes one queued started intent; the loop ends when none are left.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the permission request and any earlier intents
        }
    }

    private static int colorOf(View row) {
        // Expects the background of addviewpage_bg to be a ColorDrawable and returns its color.
        return ((android.graphics.drawable.ColorDrawable) row.findViewById(R.id.addviewpage_bg).getBackground()).getColor();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Object root, int id) {
        // Works on an activity or a view root, so rows and dialog windows use the same lookup.
        return (T) (root instanceof MainHomeActivity ? ((MainHomeActivity) root).findViewById(id) : ((View) root).findViewById(id));
    }

    private static TextView pageSize(BottomNavTabView bar) {
        // The bar's third child is a group whose first child is the tab count text.
        return (TextView) ((ViewGroup) bar.getChildAt(2)).getChildAt(0);
    }

    private static <T extends View> T find(MainHomeActivity a, Class<T> cls) {
        // Searches the whole window decor, so views added outside the content layout are found
        // too.
        return AppTestSupport.find(a.getWindow().getDecorView(), cls);
    }

}
