/*
 * Robolectric tests that launch the main activity the way a launcher would and open each secondary
 * screen through the menu dialog or a settings row. The screens covered are history grouped by
 * day, the bookmarks tab, the settings choice dialogs, ad filter, data cleaning, about with its
 * update check, rate, recommend, feedback, the reading screen, swipe-to-close and the crash log.
 * Every secondary screen runs inside one host activity, which the helpers build from the intent
 * the app just started, so startedScreen must follow the click that started that screen. startApp
 * stores the main controller in a static field, and the settings test later uses it to pause and
 * resume. The geolocation shadow records clearAll in a static flag that the cleaning test reads.
 */
package com.pelnotix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.childs.read.ReadingActivity;
import com.pelnotix.browser.activity.main.MainHomeActivity;
import com.pelnotix.browser.config.SettingsHelper;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.history.db.Bookmark;
import com.pelnotix.browser.history.db.HistoryDatabase;
import com.pelnotix.browser.network.RetrofitClient;
import com.pelnotix.browser.stub.WebApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The secondary screens' jobs, each opened the way the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecondaryScreensJobsTest.ShadowGeolocationPermissions.class)
public class SecondaryScreensJobsTest {

    /**
     * JUnit runs this after every test, including failing ones, and it hands off to
     * AppTestSupport.endProcess.
     */
    @After
    public void endProcess() {
        AppTestSupport.endProcess();
    }

    /** Stands in for the WebView provider's location grants, which Robolectric lacks. */
    @Implements(GeolocationPermissions.class)
    public static class ShadowGeolocationPermissions {
        /**
         * Set to true only by the anonymous instance's clearAll, and read by the data-cleaning
         * test; nothing in this class resets it.
         */
        static boolean cleared;

        @Implementation
        protected static GeolocationPermissions getInstance() {
            // Each call returns a fresh instance, so the grant-clearing result has to live in the
            // static flag rather than in the instance.
            return new GeolocationPermissions() {
                @Override
                public void clearAll() {
                    cleared = true;
                }
            };
        }
    }

    /**
     * Set only by startApp, and kept so a test can drive the main activity's lifecycle after it
     * has opened other screens.
     */
    static ActivityController<MainHomeActivity> mainController;

    static MainHomeActivity startApp() {
        // ACTION_MAIN with CATEGORY_LAUNCHER and an explicit class makes the activity receive the
        // same intent a home-screen launch gives it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainHomeActivity.class.getName());
        // setup() takes the activity through create, start and resume and makes it visible before
        // the test touches it.
        mainController = Robolectric.buildActivity(MainHomeActivity.class, launcher).setup();
        AppTestSupport.idle();
        // The stores are emptied after start-up has idled, so rows written earlier cannot skew the
        // exact counts the tests assert.
        DataManager.getInstance().getHistory().clearHistory();
        DataManager.getInstance().getBookmarks().clear();
        DataManager.getInstance().getDownloads().clearDownloads();
        return mainController.get();
    }

    /** Taps the bottom bar's menu button, then the menu row with this id. */
    static StarBasBaseActivity openFromMenu(MainHomeActivity main, int rowId) {
        // findText matches only a shown TextView whose whole text equals the label; if none
        // matches it returns null and this click throws.
        findText(main.getWindow().getDecorView(), "菜单").performClick();
        AppTestSupport.idle();
        // Assumes the menu is the most recent dialog, and looks up the row id inside that dialog's
        // views.
        ShadowDialog.getLatestDialog().findViewById(rowId).performClick();
        return startedScreen();
    }

    /** Builds the host of the screen the app just started. */
    static StarBasBaseActivity startedScreen() {
        AppTestSupport.idle();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each started
        // screen can be read only once; if nothing was started it returns null and the next line
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StarBasBaseActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the host is built here from
        // the captured intent, which carries the screen to show.
        StarBasBaseActivity host = Robolectric.buildActivity(StarBasBaseActivity.class, intent).setup().get();
        AppTestSupport.idle();
        return host;
    }

    /**
     * Depth-first, parent before children, and it returns the first match; isShown also requires
     * every ancestor to be visible.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Walks the views in the same order as findText and skips empty texts, so the list reads like
     * the screen: group header, then each row's title and URL.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    static void longPress(ListView list, int position) {
        // ListView only has children for rows it has laid out, so the child index is the adapter
        // position minus the first visible position. For example, position 4 with nothing scrolled
        // is child 4. The listener is called directly instead of simulating a real long press.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        AppTestSupport.idle();
    }

    static void tap(ListView list, int position) {
        // performItemClick fires the list's OnItemClickListener with the child view at that
        // position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        AppTestSupport.idle();
    }

    private static String lastLoadedUrl(MainHomeActivity main) {
        // Reads the shared browser engine's WebView through the application singleton, and asks
        // its shadow for the last URL it loaded.
        WebView webView = StarApplication.getInstance().getBrowserEngine().getWebView();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * recordVisit stamps the current time; the SQL then overwrites that URL's time column so a
     * visit can be placed on a chosen day. The cast requires the history store to be a
     * HistoryDatabase.
     */
    private static void visit(String url, String title, long time) {
        DataManager.getInstance().getHistory().recordVisit(url, title, null);
        ((HistoryDatabase) DataManager.getInstance().getHistory()).getWritableDatabase()
                .execSQL("update history set time = ? where url = ?", new Object[]{time, url});
    }

    /**
     * The tall screen qualifier gives the list room to lay out every header and row as a child,
     * which texts and the position-based taps depend on.
     */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    public void historyScreenGroupsByDayOpensAndDeletesRows() {
        MainHomeActivity main = startApp();
        long now = System.currentTimeMillis();
        Calendar old = Calendar.getInstance();
        // Three days back keeps this visit out of the today and yesterday groups, so it gets a
        // dated header.
        old.add(Calendar.DAY_OF_YEAR, -3);
        visit("http://a.example/", "A页", now - 2000);
        visit("http://b.example/", "B页", now - 1000);
        // 86,400,000 ms is 24 hours, which puts this visit in the yesterday group.
        visit("http://c.example/", "C页", now - 86400000L);
        visit("http://d.example/", "D页", old.getTimeInMillis());
        StarBasBaseActivity host = openFromMenu(main, R.id.textView_layout1);
        ExpandableListView list = host.findViewById(R.id.explistview);
        List<String> shown = new ArrayList<>();
        texts(list, shown);
        // Builds the dated header the list is expected to show, zero-padded; for example, month 3
        // and day 2 give "03月02日".
        String date = String.format("%02d月%02d日", old.get(Calendar.MONTH) + 1, old.get(Calendar.DAY_OF_MONTH));
        // Groups run newest first, and so do rows within a group: B (now minus 1000 ms) comes
        // before A (now minus 2000 ms).
        assertEquals("[今天, B页, http://b.example/, A页, http://a.example/, 昨天, C页, http://c.example/, "
                + date + ", D页, http://d.example/]", shown.toString());
        // Child 0 is the today header, so child 1 is the first row, B, whose icon must carry a
        // drawable.
        assertNotNull(((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.iv_favite)).getDrawable());

        // Flat positions are 0 today header, 1 B, 2 A, 3 yesterday header, 4 C, so position 4
        // deletes C once the prompt is confirmed.
        longPress(list, 4); // C页
        confirmLatestDialog();
        // A, B and D remain in the store after C is removed.
        assertEquals(3, DataManager.getInstance().getHistory().getRecentHistory().size());
        assertEquals(5, list.getCount());
        assertFalse(list.isGroupExpanded(2));

        // Position 1 is B's row; tapping it closes the history screen and loads B's URL in the
        // main activity.
        tap(list, 1);
        assertTrue(host.isFinishing());
        assertEquals("http://b.example/", lastLoadedUrl(main));

        // Opening the history screen again needs a fresh host built from a newly started intent.
        host = openFromMenu(main, R.id.textView_layout1);
        findText(host.getWindow().getDecorView(), "删除全部历史").performClick();
        confirmLatestDialog();
        assertEquals(0, DataManager.getInstance().getHistory().getRecentHistory().size());
        assertEquals(0, ((ExpandableListView) host.findViewById(R.id.explistview)).getCount());
        assertEquals("删除全部历史成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * One history visit is recorded so the test can check that clearing bookmarks leaves history
     * alone.
     */
    @Test
    public void bookmarksTabListsOpensDeletesAndClears() {
        MainHomeActivity main = startApp();
        visit("http://h.example/", "历史", System.currentTimeMillis());
        for (String name : new String[]{"one", "two", "three"}) {
            DataManager.getInstance().getBookmarks().add(new Bookmark("http://" + name + ".example/", name, null, 0));
        }
        StarBasBaseActivity host = openFromMenu(main, R.id.textView_layout1);
        // Switches the history screen to its bookmarks tab; the idle lets the list fill.
        host.findViewById(R.id.radioButton_collection).performClick();
        AppTestSupport.idle();
        ListView list = host.findViewById(R.id.xListView);
        List<String> shown = new ArrayList<>();
        texts(list, shown);
        // Bookmarks are listed newest first, in the reverse of the order they were added.
        assertEquals("[three, http://three.example/, two, http://two.example/, one, http://one.example/]", shown.toString());

        // Position 1 is "two"; confirming the prompt removes it from both the list and the store.
        longPress(list, 1);
        confirmLatestDialog();
        assertEquals(2, list.getCount());
        assertEquals(2, DataManager.getInstance().getBookmarks().getAll().size());

        // Position 0 is "three", now the first row; tapping it closes the screen and loads its
        // URL.
        tap(list, 0);
        assertTrue(host.isFinishing());
        assertEquals("http://three.example/", lastLoadedUrl(main));

        host = openFromMenu(main, R.id.textView_layout1);
        host.findViewById(R.id.radioButton_collection).performClick();
        AppTestSupport.idle();
        findText(host.getWindow().getDecorView(), "删除全部收藏").performClick();
        confirmLatestDialog();
        assertEquals(0, DataManager.getInstance().getBookmarks().getAll().size());
        assertEquals(0, ((ListView) host.findViewById(R.id.xListView)).getCount());
        // Only the single visit recorded at the start remains, so clear-all affected bookmarks and
        // nothing else.
        assertEquals(1, DataManager.getInstance().getHistory().getRecentHistory().size());
    }

    @Test
    public void settingsRowsChooseSaveShowAndApplyToTabs() {
        MainHomeActivity main = startApp();
        StarBasBaseActivity host = openFromMenu(main, R.id.textview_set);
        // Each triple holds the clickable row id, the id of the summary text under it, and the
        // array of display names its dialog offers.
        int[][] rows = {
                {R.id.rl_search_engines, R.id.textview_search_engines, R.array.search_engines_names},
                {R.id.rl_text_size, R.id.textview_text_size, R.array.webview_text_size_names},
                {R.id.rl_webview_ua, R.id.textview_webview_ua, R.array.webview_user_agent_names}};
        for (int[] row : rows) {
            String[] names = host.getResources().getStringArray(row[2]);
            TextView summary = host.findViewById(row[1]);
            // The summary must show one of the array's names; indexOf gives -1 otherwise, which
            // the next assertion rejects.
            int current = java.util.Arrays.asList(names).indexOf(summary.getText().toString());
            assertTrue(current >= 0);
            host.findViewById(row[0]).performClick();
            AppTestSupport.idle();
            ListView choices = AppTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
            // The choice dialog opens with the current setting already checked.
            assertEquals(current, choices.getCheckedItemPosition());
            // Picks the next name and wraps at the end; for example, with 3 names and current 2,
            // pick is 0.
            int pick = (current + 1) % names.length;
            tap(choices, pick);
            // Tapping a choice dismisses the dialog and immediately rewrites the summary.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(names[pick], summary.getText().toString());
        }
        // Pausing and resuming the main activity is followed by checks that the saved user agent
        // and text size appear on the shared WebView.
        mainController.pause().resume();
        WebView webView = StarApplication.getInstance().getBrowserEngine().getWebView();
        assertTrue(SettingsHelper.getUserAgentValue().startsWith("Mozilla/5.0"));
        assertEquals(SettingsHelper.getUserAgentValue(), webView.getSettings().getUserAgentString());
        assertEquals(SettingsHelper.getWebTextSize(), webView.getSettings().getTextSize());
    }

    @Test
    public void adFilterCleanAboutRateRecommendAndFeedback() throws Exception {
        MainHomeActivity main = startApp();
        StarBasBaseActivity settings = openFromMenu(main, R.id.textview_set);

        settings.findViewById(R.id.rl_webview_ad).performClick();
        StarBasBaseActivity adBlock = startedScreen();
        // Defaults are filtering on and its toast off; one click on each flips both.
        CheckBox filter = adBlock.findViewById(R.id.checkBox_id_checked);
        CheckBox toast = adBlock.findViewById(R.id.checkBox_id_toast);
        assertTrue(filter.isChecked() && !toast.isChecked());
        filter.performClick();
        toast.performClick();
        assertTrue(!filter.isChecked() && toast.isChecked());

        // The settings screen is still alive, so its rows can start further screens.
        settings.findViewById(R.id.rl_webview_clean_data).performClick();
        StarBasBaseActivity clean = startedScreen();
        // The visit and cookie are added after the cleaning screen opens, so each row has
        // something to clear.
        visit("http://h.example/", "历史", System.currentTimeMillis());
        CookieManager.getInstance().setCookie("http://h.example/", "k=v");
        WebView webView = StarApplication.getInstance().getBrowserEngine().getWebView();
        int[] rowIds = {R.id.rl_input_history, R.id.rl_webview_history, R.id.rl_app_catch_file, R.id.rl_cookies,
                R.id.rl_input_password, R.id.rl_location};
        String[] toasts = {"清理输入历史成功", "清理浏览历史成功", "清理缓存成功", "清理Cookies成功", "清理表单密码成功", "位置授权"};
        // Rows and expected toasts are paired by index; each toast is checked right after its
        // click, because only the latest toast is readable.
        for (int i = 0; i < rowIds.length; i++) {
            clean.findViewById(rowIds[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, DataManager.getInstance().getHistory().getRecentHistory().size());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        // The flag is set by the shadow's clearAll, so the location row reached the grant store.
        assertTrue(ShadowGeolocationPermissions.cleared);

        WebApiStandIn standIn = WebApiStandIn.start(0);
        System.setProperty(RetrofitClient.API_HOST_PROPERTY, standIn.getAddress());
        try {
            settings.findViewById(R.id.rl_app_about).performClick();
            StarBasBaseActivity about = startedScreen();
            assertEquals("V1.2版", ((TextView) about.findViewById(R.id.textView_app_version_name)).getText().toString());
            // The update check replies asynchronously, so the test remembers the dialog shown
            // before and idles until a different one appears.
            Dialog before = ShadowDialog.getLatestDialog();
            about.findViewById(R.id.rl_app_update).performClick();
            assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before));
            List<String> shown = new ArrayList<>();
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
            // The texts are passed as the failure message so a mismatch shows what the dialog
            // held.
            assertTrue(shown.toString(), shown.toString().contains("修复已知问题"));
        } finally {
            System.clearProperty(RetrofitClient.API_HOST_PROPERTY);
            standIn.stop();
        }

        // The rate row starts a market URI for the app's own package.
        settings.findViewById(R.id.rl_app_add_stars).performClick();
        assertEquals("market://details?id=com.pelnotix.browser",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.rl_feed_back).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
                .startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        // Installing a package with this name lets the recommend dialog's first row send the share
        // intent to it.
        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(settings.getPackageManager()).installPackage(weChat);
        settings.findViewById(R.id.rl_app_recommend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_layout1).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("pkgname=com.pelnotix.browser"));
        // From here on Robolectric resolves started intents against installed activities; no
        // market handler exists, so the same rate click now yields the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.rl_app_add_stars).performClick();
        assertEquals("未安装应用市场", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingScreenShowsLayoutAndLoadingDialog() {
        // The reading screen is built directly with its URL extra, not through the menu and host.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingActivity.class)
                .putExtra("READ_URL", "http://read.example/article");
        ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, intent).setup().get();
        assertNotNull(reading.findViewById(R.id.tv_title));
        assertNotNull(reading.findViewById(R.id.tv_content));
        Dialog loading = ShadowDialog.getLatestDialog();
        // A ProgressDialog is already showing right after setup, before any content arrives.
        assertTrue(loading instanceof android.app.ProgressDialog && loading.isShowing());
    }

    @Test
    public void swipeRightClosesSecondaryScreen() {
        MainHomeActivity main = startApp();
        StarBasBaseActivity host = openFromMenu(main, R.id.textview_set);
        // A rightward drag from x=20 to x=300 over 50 ms, with only 10 px of vertical drift,
        // finishes the host.
        long t = SystemClock.uptimeMillis();
        host.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 400, 0));
        host.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 405, 0));
        host.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 260, 410, 0));
        host.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 410, 0));
        assertTrue(host.isFinishing());
    }

    @Test
    public void screenHostStartedWithoutScreenNameClosesAtOnce() {
        // The intent has no screen name, and create() alone is enough for the host to finish;
        // destroy then releases the controller.
        ActivityController<StarBasBaseActivity> host = Robolectric.buildActivity(StarBasBaseActivity.class, new Intent()).create();
        assertTrue(host.get().isFinishing());
        host.destroy();
    }

    @Test
    public void uncaughtExceptionWritesCrashLog() throws Exception {
        startApp();
        // Takes the default handler that is in place after startApp.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        // Permits every check but turns System.exit into a SecurityException, so an exit from the
        // handler lands in the catch instead of stopping the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
        } catch (SecurityException expected) {
            // The exception's message shows that the handler asked to exit with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restores the previous manager whether or not the handler exited.
            System.setSecurityManager(previous);
        }
        // Exactly one log file is expected under this external-storage folder after the crash.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Starfish/Starfish_Log").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("java.lang.IllegalStateException: boom in test"));
        // The log holds the full stack trace, including this test class's frames.
        assertTrue(log.contains("at com.pelnotix.browser.SecondaryScreensJobsTest"));
    }

    @Test
    public void historyDaysFollowLocalCalendarAndStoresKeepOneRowPerUrl() {
        // The default zone is switched to a fixed one so day boundaries are predictable, and it is
        // restored in finally.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            Calendar day = Calendar.getInstance();
            // 7:30 and 9:00 on the same day count as one day; 23:59 on the day before does not.
            day.set(2024, Calendar.MARCH, 5, 7, 30);
            long early = day.getTimeInMillis();
            day.set(Calendar.HOUR_OF_DAY, 9);
            assertTrue(com.pelnotix.browser.util.DateUtil.isSameDay(early, day.getTimeInMillis()));
            day.set(2024, Calendar.MARCH, 4, 23, 59);
            assertFalse(com.pelnotix.browser.util.DateUtil.isSameDay(early, day.getTimeInMillis()));
            // Only the hour and minute are zeroed, so adding or subtracting one minute lands just
            // after or before midnight.
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            android.content.Context app = RuntimeEnvironment.getApplication();
            // One minute after midnight is labelled today and one minute before is labelled
            // yesterday.
            assertEquals("今天", com.pelnotix.browser.util.DateUtil.formatDisplayDate(app, midnight.getTimeInMillis() + 60000));
            assertEquals("昨天", com.pelnotix.browser.util.DateUtil.formatDisplayDate(app, midnight.getTimeInMillis() - 60000));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        startApp();
        // Two visits to one URL give a single row whose visit count is 2.
        DataManager.getInstance().getHistory().recordVisit("http://x.example/", null, null);
        DataManager.getInstance().getHistory().recordVisit("http://x.example/", "X", null);
        List<Bookmark> rows = DataManager.getInstance().getHistory().getRecentHistory();
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getVisitTimes());
        DataManager.getInstance().getHistory().deleteHistory("http://x.example/");
        assertEquals(0, DataManager.getInstance().getHistory().getRecentHistory().size());

        assertTrue(DataManager.getInstance().getBookmarks().add(new Bookmark("http://y.example/", "Y", null, 0)));
        // The same address without its trailing slash counts as a duplicate, so add returns false,
        // and removeBookmark matches it in the same way.
        assertFalse(DataManager.getInstance().getBookmarks().add(new Bookmark("http://y.example", "Y2", null, 0)));
        assertTrue(DataManager.getInstance().getBookmarks().removeBookmark(new Bookmark("http://y.example", "Y", null, 0)));
        assertEquals(0, DataManager.getInstance().getBookmarks().getAll().size());
    }
}
