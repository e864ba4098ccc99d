/*
 * Robolectric tests exercise the home screen's jobs from a real app launch: the channel grid's
 * taps and drags, the channel picker with paging, pull-to-refresh and its error view, the weather
 * header, QR scanning and the update check. Before each test a WebApiStandIn server starts on a
 * free port and its address goes into the RetrofitClient.API_HOST_PROPERTY system property, so the
 * app's requests reach it. Screens started for a result are built by hand from the recorded
 * intent, and their result is handed back to the home activity. Drags and pulls are synthesized as
 * MotionEvent sequences, with the main looper's clock advanced between steps.
 */
package com.pelnotix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnotix.browser.action.zxing.CaptureActivity;
import com.pelnotix.browser.action.zxing.camera.CameraManager;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.childs.down.DownloadTask;
import com.pelnotix.browser.activity.childs.setting.AboutActivity;
import com.pelnotix.browser.activity.main.MainHomeActivity;
import com.pelnotix.browser.activity.main.fragment.page.home.ChannelGridAdapter;
import com.pelnotix.browser.activity.main.ui.BottomChannelTabView;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.data.channel.Channel;
import com.pelnotix.browser.launcher.ActivityLauncher;
import com.pelnotix.browser.network.RetrofitClient;
import com.pelnotix.browser.stub.WebApiStandIn;
import com.pelnotix.browser.util.PrefsHelper;
import com.pelnotix.browser.util.config.ConfigManager;
import com.pelnotix.browser.view.drag.DragGrid;
import com.pelnotix.browser.view.xlistview.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** The home page's jobs, from the app's start, against the loopback web-API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomePageJobsTest {
    /**
     * Replaced by restartApi, which starts a new server on a new port.
     */
    private WebApiStandIn api;

    @Before
    public void startApi() throws Exception {
        api = WebApiStandIn.start(0);
        // Set here, before any test launches the app.
        System.setProperty(RetrofitClient.API_HOST_PROPERTY, api.getAddress());
    }

    @After
    public void stopApi() {
        AppTestSupport.endProcess();
        api.stop();
        // Cleared so the address doesn't carry over into later tests in the same JVM.
        System.clearProperty(RetrofitClient.API_HOST_PROPERTY);
    }

    @Test
    public void tappingChannelOpensItsAddressInTheWebPage() {
        MainHomeActivity home = AppTestSupport.launch();
        DragGrid grid = home.findViewById(R.id.userGridView);
        // Clicks the first cell; the web view then loads that channel's URL and takes the grid's
        // place on screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppTestSupport.idle();
        BrowserController controller = StarApplication.getInstance().getBrowserEngine();
        assertEquals(adapter(grid).getChannel(0).getUrl(), shadowOf(controller.getWebView()).getLastLoadedUrl());
        assertTrue(controller.getWebView().isShown());
        assertFalse(grid.isShown());
    }

    @Test
    public void draggingChannelDeletesMovesAndMakesShortcuts() {
        MainHomeActivity home = AppTestSupport.launch();
        DragGrid grid = home.findViewById(R.id.userGridView);
        BottomChannelTabView bar = AppTestSupport.find(home.getWindow().getDecorView(), BottomChannelTabView.class);
        // Dropping on "add to desktop" sends the launcher shortcut for the channel.
        drag(home, grid, 0, () -> bar.getTextViewChannelAddDesk(), () -> assertTrue(bar.isShown()));
        assertFalse(bar.isShown());
        // The shortcut is the first broadcast sent; its nested intent carries the channel URL in
        // the SHORT_CUT_KEY_NAME_URL extra.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("网址导航", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(shortcut.<Bitmap>getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(adapter(grid).getChannel(0).getUrl(), open.getStringExtra("SHORT_CUT_KEY_NAME_URL"));
        // Moving onto the next cell reorders the grid and the stored order.
        List<String> order = gridTitles(grid);
        // Dropping cell 0 on cell 1 should swap the first two titles, both in the grid and in the
        // stored channels.
        Collections.swap(order, 0, 1);
        drag(home, grid, 0, () -> grid.getChildAt(1), null);
        assertEquals(order, gridTitles(grid));
        assertEquals(order, titles(DataManager.getInstance().getChannels().getAll().toArray(new Channel[0])));
        // The add tile neither moves nor takes a move.
        int last = order.size() - 1;
        // last is the add tile: dropping the next-to-last cell on it changes nothing, and
        // long-pressing it doesn't even show the bottom bar.
        drag(home, grid, last - 1, () -> grid.getChildAt(last), null);
        drag(home, grid, last, () -> grid.getChildAt(0), () -> assertFalse(bar.isShown()));
        assertEquals(order, gridTitles(grid));
        // Dropping on delete removes the channel from the grid and the database.
        drag(home, grid, 0, () -> bar.getTextViewChannelDelete(), null);
        // The first channel leaves both lists.
        order.remove(0);
        assertEquals(order, gridTitles(grid));
        assertEquals(order, titles(DataManager.getInstance().getChannels().getAll().toArray(new Channel[0])));
    }

    @Test
    public void addTileOpensChannelScreenThatPagesAddsAndReturnsToGrid() {
        MainHomeActivity home = AppTestSupport.launch();
        DragGrid grid = home.findViewById(R.id.userGridView);
        int before = adapter(grid).getCount();
        // The last cell is the add tile; clicking it starts the channel screen for a result with
        // request code 2.
        grid.performItemClick(grid.getChildAt(before - 1), before - 1, 0);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        // Robolectric records the start but doesn't run the screen, so it is built from the
        // recorded intent.
        Activity screen = Robolectric.buildActivity(StarBasBaseActivity.class, request.intent).setup().get();
        assertEquals("频道", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        XListView list = screen.findViewById(R.id.xListView);
        // The first page holds 20 channels; items leaves out the list's header and footer rows.
        assertTrue(AppTestSupport.idleUntil(() -> items(list) == 20));
        // Pull to refresh asks for the first page again.
        int asked = api.getRequests().size();
        TextView header = list.findViewById(R.id.xlistview_header_hint);
        // Drags from y 10 to 600: moves at 10, 60 … 560, then the lift at 600.
        pull(list, 0, 600);
        assertEquals("正在加载...", header.getText().toString());
        // Advances 1.1 s of main-looper time before waiting for the header to return to its pull
        // hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(AppTestSupport.idleUntil(() -> "下拉刷新".contentEquals(header.getText())));
        List<String> requests = api.getRequests();
        List<String> since = requests.subList(asked, requests.size());
        // Only requests made after the pull count, and one of them must ask for offset 0, limit 20
        // again.
        assertTrue(since.stream().anyMatch(line -> line.contains("offset=0&limit=20")));
        // Load more appends the last 5 and says there is no more.
        list.findViewById(R.id.xlistview_footer_content).performClick();
        // The second page adds 5 rows for 25 in all, and the footer then reports no more data.
        assertTrue(AppTestSupport.idleUntil(() -> items(list) == 25));
        assertEquals("没有更多数据了", ((TextView) list.findViewById(R.id.xlistview_footer_hint)).getText().toString());
        // "添加" on the first row, and a tap on the second row, store the channels.
        TextView add = list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.text_view_add);
        assertEquals("添加", add.getText().toString());
        add.performClick();
        assertEquals("已添加", add.getText().toString());
        list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 2);
        // Back finishes with RESULT_OK, and the result intent is passed to the home activity by
        // hand.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        AppTestSupport.idle();
        int n = adapter(grid).getCount();
        // Both picked channels go in before the add tile, which stays last.
        assertEquals(before + 2, n);
        assertEquals(Arrays.asList("新闻", "体育", "添加"),
                titles(adapter(grid).getChannel(n - 3), adapter(grid).getChannel(n - 2), adapter(grid).getChannel(n - 1)));
    }

    @Test
    public void channelScreenShowsErrorWhenApiIsDownAndRetryLoads() {
        // With the server stopped before launch, the first load fails.
        api.stop();
        MainHomeActivity home = AppTestSupport.launch();
        Intent intent = new Intent(home, StarBasBaseActivity.class)
                .putExtra(ActivityLauncher.EXTRA_CLASS_PATH, "com.pelnotix.browser.activity.main.fragment.page.home.channel.ChannelActivity");
        Activity screen = Robolectric.buildActivity(StarBasBaseActivity.class, intent).setup().get();
        XListView list = screen.findViewById(R.id.xListView);
        View retry = screen.findViewById(R.id.layout_xiaoma_error_id);
        TextView message = screen.findViewById(R.id.textView_xiaoma_error_about);
        // Waits until the message leaves its loading text, then expects the error view in place of
        // the list.
        assertTrue(AppTestSupport.idleUntil(() -> !message.getText().toString().startsWith("正在加载")));
        assertTrue(retry.isShown());
        assertFalse(list.isShown());
        // A new server on a new port, with the property updated, lets the retry load the first 20
        // rows.
        restartApi();
        retry.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> items(list) == 20));
        assertTrue(list.isShown());
        assertFalse(retry.isShown());
    }

    @Test
    public void weatherShowsForTheFixKeepsItAndOpensTheWeatherPage() {
        AppStart.placeDevice();
        MainHomeActivity home = AppTestSupport.launch();
        TextView temperature = home.findViewById(R.id.tv_title_du);
        // texts reads location, weather, air quality and its index in that order.
        assertTrue(AppTestSupport.idleUntil(() -> "17°".contentEquals(temperature.getText())));
        assertEquals(Arrays.asList("南明区", "多云", "优", "35"), texts(home));
        // Tapping the temperature opens the district's weather page in a new tab.
        temperature.performClick();
        AppTestSupport.idle();
        BrowserController controller = StarApplication.getInstance().getBrowserEngine();
        // The weather page opens in a second tab, loading a URL that ends with the station
        // parameter.
        assertEquals(2, controller.getTabManager().getTabCount());
        assertTrue(shadowOf(controller.getWebView()).getLastLoadedUrl().endsWith("station=101260103"));
        // Next start, stale values, no fix and no network: the kept values stay.
        home.finish();
        // The geocoder now finds no address and the server is down, so the relaunch has neither a
        // location nor network.
        shadowOf(ConfigManager.getInstance().getGeocoder()).setFromLocation(Collections.emptyList());
        api.stop();
        MainHomeActivity again = AppTestSupport.launch();
        // Advances 31 s of main-looper time so work the launch posted with a delay runs before the
        // values are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("17°", ((TextView) again.findViewById(R.id.tv_title_du)).getText().toString());
        assertEquals(Arrays.asList("南明区", "多云", "优", "35"), texts(again));
        // Restarts the server so stopApi has a running one to stop.
        restartApi();
    }

    @Test
    public void scanningQrCodeLoadsItsTextIntoTheCurrentTab() throws Exception {
        MainHomeActivity home = AppTestSupport.launch();
        // Granting the camera permission up front lets the tap below start the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        home.findViewById(R.id.tv_scan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        assertTrue(scanner.findViewById(R.id.viewfinder_view).isShown());
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's fake holder creates no surface by itself, so each registered callback is
        // told by hand; a copy guards against the list changing during the calls.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Point size = CameraManager.get().getPreviewSize();
        Rect frame = CameraManager.get().getFramingRectInPreview();
        // An NV21 frame holds a full luma plane plus half as many chroma bytes, e.g. 640×480 gives
        // 307200 + 153600 = 460800; 0xff paints it white.
        byte[] nv21 = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        // Drawing the code 20 pixels smaller than the framing rectangle's shorter side leaves a
        // 10-pixel white border inside it.
        int side = Math.min(frame.width(), frame.height()) - 20;
        BitMatrix code = new QRCodeWriter().encode("http://scan.example.com/page", BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Only the luma plane is written, row-major at row × width + column: 0 (black)
                // where the matrix bit is set, white otherwise.
                nv21[(frame.top + 10 + y) * size.x + frame.left + 10 + x] = (byte) (code.get(x, y) ? 0 : 0xff);
            }
        }
        // The camera is read from CameraManager's private field so its shadow can deliver the
        // frame through the preview callback.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        shadowOf(camera).invokePreviewCallback(nv21);
        // A decode ends the scanner with RESULT_OK; handing its result to home loads the decoded
        // text in the current tab.
        assertTrue(AppTestSupport.idleUntil(scanner::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        AppTestSupport.idle();
        assertEquals("http://scan.example.com/page",
                shadowOf(StarApplication.getInstance().getBrowserEngine().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void dailyUpdateCheckQueuesNewerApkAndManualCheckSaysLatest() throws Exception {
        // With 0 stored under lastTodayDays, the launch shows the update dialog.
        PrefsHelper.putLong("lastTodayDays", 0);
        MainHomeActivity home = AppTestSupport.launch();
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString().contains("修复已知问题"));
        // Confirming queues the offered APK as a download from the server's /downloads path.
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        List<DownloadTask> downloads = DataManager.getInstance().getDownloads().getAllDownloads();
        assertEquals(1, downloads.size());
        assertEquals(api.getAddress() + "/downloads/StarFish-1.3.apk", downloads.get(0).getUrl());
        assertEquals("StarFish-1.3.apk", downloads.get(0).getFileName());
        // With version 13 installed, a check from About says it is the latest.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionCode = 13;
        Intent intent = new Intent(home, StarBasBaseActivity.class).putExtra(ActivityLauncher.EXTRA_CLASS_PATH, AboutActivity.class.getName());
        Activity about = Robolectric.buildActivity(StarBasBaseActivity.class, intent).setup().get();
        about.findViewById(R.id.rl_app_update).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Each start takes a new free port, so the property is rewritten; the checked exception
     * becomes an AssertionError so callers need no throws clause.
     */
    private void restartApi() {
        try {
            api = WebApiStandIn.start(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.setProperty(RetrofitClient.API_HOST_PROPERTY, api.getAddress());
    }

    /** Long-presses the cell, lets the app react, moves to the target and lifts the finger there. */
    private static void drag(Activity activity, DragGrid grid, int position, Supplier<View> target, Runnable whileDragging) {
        // Child index is relative to the first visible cell.
        int[] from = centre(grid.getChildAt(position - grid.getFirstVisiblePosition()));
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // Holding 1 s passes the long-press timeout before any move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        if (whileDragging != null) {
            whileDragging.run();
        }
        // The target is looked up only after the long press, since the bottom bar is on screen
        // only while dragging.
        int[] to = centre(target.get());
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        AppTestSupport.idle();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
        // Lets work posted after the drop finish before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Moves every 50 px down column x from y 10 up to distance, then lifts at distance.
     */
    private static void pull(View view, int x, int distance) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 10; y <= distance; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, distance, 0));
    }

    /**
     * Returns the view's centre in screen coordinates, used directly as the touch point.
     */
    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static ChannelGridAdapter adapter(DragGrid grid) {
        return (ChannelGridAdapter) grid.getAdapter();
    }

    private static List<String> gridTitles(DragGrid grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(adapter(grid).getChannel(i).getTitle());
        }
        return titles;
    }

    private static int items(XListView list) {
        // Unwraps the header/footer adapter so only data rows are counted.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static List<String> titles(Channel... channels) {
        List<String> titles = new ArrayList<>();
        for (Channel channel : channels) {
            // A null channel stays null in the list, so a missing entry shows in the comparison.
            titles.add(channel == null ? null : channel.getTitle());
        }
        return titles;
    }

    /**
     * Reads the four weather header fields in a fixed order for list comparison.
     */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.tv_title_location, R.id.tv_title_wether, R.id.tv_title_air, R.id.tv_title_air_mark}) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }

}
