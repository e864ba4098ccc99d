/*
 * Drives the launched main activity under Robolectric to check the bottom-bar menu, night mode,
 * the WebView long-press popup, the share sheet, the image viewer and the page's file chooser,
 * along with their edge cases. Each test calls start() first, which launches the activity and
 * fetches the browser controller. openPage then fakes a page load by calling the shadow WebView's
 * clients in order. Menu and sheet items are reached through the latest dialog and popup entries
 * through the latest popup window, while started activities are taken one by one with next().
 * Images come over real HTTP from a loopback server that serve starts lazily and stopServer stops
 * after each test.
 */
package com.pelnotix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.childs.down.DownloadActivity;
import com.pelnotix.browser.activity.childs.image.LookImageActivity;
import com.pelnotix.browser.activity.childs.setting.HistoryCollectionActivity;
import com.pelnotix.browser.activity.childs.setting.SettingActivity;
import com.pelnotix.browser.activity.main.MainHomeActivity;
import com.pelnotix.browser.activity.main.dialog.ShareDialog;
import com.pelnotix.browser.activity.main.ui.BottomNavTabView;
import com.pelnotix.browser.activity.main.ui.TitleBar;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.history.db.Bookmark;
import com.pelnotix.browser.history.db.HistoryDatabase;
import com.pelnotix.browser.launcher.ActivityLauncher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The main menu, the long-press popup, night mode, sharing, the image viewer, file upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuAndPopupJobsTest {
    /**
     * Address of every page opened with openPage. The bookmark, history and icon-size checks look
     * rows up by it.
     */
    private static final String PAGE = "http://example.com/page";
    /**
     * Set by start(). Each test must call start() before any helper that touches the activity or
     * the controller, or those helpers dereference null.
     */
    private MainHomeActivity activity;
    private BrowserController controller;
    /**
     * Created by the first serve call and shared by every path served in that test. It stays null
     * in tests that serve nothing, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // The process is ended even when no server was created. The server is then stopped with a
        // zero-second delay, so its listener closes at once.
        AppTestSupport.endProcess();
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- jobs ----

    @Test
    public void mainMenuItemsEachDoTheirJob() {
        start();
        // The menu opened through the options key closes on cancel. Every later item is reached
        // through the bottom bar by menu().
        menuFromKey();
        click(R.id.textview_cancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // History, downloads and settings are all started through one host activity, with the
        // target screen named in an extra; assertLaunched checks both.
        assertLaunched(R.id.textView_layout1, HistoryCollectionActivity.class);
        assertLaunched(R.id.textView_layout21, DownloadActivity.class);
        assertLaunched(R.id.textview_set, SettingActivity.class);

        menu(R.id.textView_layout2); // home asset: not bookmarked
        assertTrue(DataManager.getInstance().getBookmarks().getAll().isEmpty());
        // Until a page is open the bookmark item stores nothing. Once a real page is open it
        // stores its title, its URL and the icon openPage delivered.
        BrowserTab tab = openPage(PAGE, "Example");
        menu(R.id.textView_layout2);
        assertEquals("添加收藏成功", ShadowToast.getTextOfLatestToast());
        Bookmark saved = DataManager.getInstance().getBookmarks().getAll().get(0);
        assertEquals("Example", saved.getTitle());
        assertEquals(PAGE, saved.getUrl());
        // openPage hands an 8x8 bitmap to onReceivedIcon, so a favicon width of 8 shows the
        // bookmark kept the page's icon.
        assertEquals(8, saved.getFavicon().getWidth());

        menu(R.id.textView_layout4);
        // Fullscreen is read from the FLAG_FULLSCREEN bit of the window attributes, not from any
        // view's visibility.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The second tab is opened in front and given a title. The share check below names it, so
        // it is the current tab for the reload and share items.
        BrowserTab second = controller.openUrl("http://example.com/two", true, true);
        shadowOf(second.getWebView()).getWebChromeClient().onReceivedTitle(second.getWebView(), "two");
        AppTestSupport.idle();
        menu(R.id.textView_layout22);
        ListView sizes = AppTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Row 4 of the size list gives a text zoom of 200 in both tabs, so the chosen size reaches
        // every open tab and not only the current one.
        sizes.performItemClick(null, 4, 0);
        assertEquals(WebView_TEXT_LARGEST, tab.getWebView().getSettings().getTextZoom());
        assertEquals(WebView_TEXT_LARGEST, second.getWebView().getSettings().getTextZoom());

        menu(R.id.textView_layout23);
        // Refresh reloads the current tab, the second one, exactly once.
        assertEquals(1, shadowOf(second.getWebView()).getReloadInvocations());

        menu(R.id.textview_share);
        click(R.id.textView_layout22); // the sheet's copy-link target
        // The copied text puts the title in brackets, then the URL, then a line with the app name.
        // With no current tab left, both the title and the URL come out empty.
        assertEquals("推荐【two】http://example.com/two\n—来自@" + appName(), clip());
        controller.getTabManager().closeTab(second); // no current tab left
        menu(R.id.textview_share);
        click(R.id.textView_layout22);
        assertEquals("推荐【】\n—来自@" + appName(), clip());

        menu(R.id.textView_layout24);
        // The exit item finishes the main activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * Text zoom percentage expected after choosing row 4 of the size dialog.
     */
    private static final int WebView_TEXT_LARGEST = 200;

    @Test
    public void nightModeRestylesBarsMenuAndPageAndSurvivesRestart() {
        start();
        // Before night mode the area under the channel grid is drawn white.
        assertEquals(Color.WHITE, homePagePixel());
        // The share sheet is shown and cancelled while still in day mode. This sets up the later
        // check that the same sheet picks up the night colours.
        ShareDialog.getInstance().share(activity, "x");
        AppTestSupport.idle();
        click(R.id.textview_cancel);
        BrowserTab first = openPage(PAGE, "Example");
        // A second tab is opened so that, after going back, the first tab's page can also be
        // checked for the night style.
        controller.openUrl(PAGE + "/two", true, true);
        BottomNavTabView bar = AppTestSupport.find(activity.getWindow().getDecorView(), BottomNavTabView.class);
        // Child 3 of the bottom bar opens the main menu, and its night item turns the mode on.
        bar.getChildAt(3).performClick();
        AppTestSupport.idle();
        click(R.id.textView_layout3);
        assertTrue(NightModeHelper.isNightMode());
        int night = activity.getResources().getColor(R.color.night_mode_on_bg);
        assertEquals(night, bgColor(bar));
        assertEquals(night, bgColor(AppTestSupport.find(activity.getWindow().getDecorView(), TitleBar.class)));
        // Night mode on a page is detected through the last evaluated script, which creates a
        // style element. Turning it off is detected through a script that calls removeChild.
        assertTrue(shadowOf(controller.getWebView()).getLastEvaluatedJavascript().contains("createElement('style')"));
        Dialog menu = menuFromKey();
        assertEquals(night, bgColor(menu.findViewById(R.id.layout_all)));
        // The night item's icon resource and its blue text colour mark the mode as on inside the
        // menu itself.
        assertEquals(R.mipmap.main_menu_mode_day_night,
                shadowOf(menu.findViewById(R.id.textView_icon3).getBackground()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.night_mode_blue),
                ((TextView) menu.findViewById(R.id.textView_icon3_text)).getCurrentTextColor());
        click(R.id.textview_cancel);
        ShareDialog.getInstance().share(activity, "x"); // the sheet made by day, shown again
        AppTestSupport.idle();
        assertEquals(night, bgColor(ShadowDialog.getLatestDialog().findViewById(R.id.layout_all)));
        click(R.id.textview_cancel);
        activity.onBackPressed(); // closes the second tab; the first comes to the front
        assertSame(first, controller.getTabManager().getCurrentTab());
        // The first tab's last evaluated script also holds the style. So the tab that sat behind
        // while the mode changed carries the night style once it is in front.
        assertTrue(shadowOf(first.getWebView()).getLastEvaluatedJavascript().contains("createElement('style')"));

        activity.finish();
        // The mode is kept across activity instances. The new instance draws the night activity
        // background under the grid and starts the bar in the night colour.
        start(); // restart: still night
        assertEquals(activity.getColor(R.color.night_mode_on_activity_bg), homePagePixel());
        assertEquals(night, bgColor(AppTestSupport.find(activity.getWindow().getDecorView(), BottomNavTabView.class)));
        openPage(PAGE, "Example");
        // A page opened after the restart gets the style script without the menu being touched.
        assertTrue(shadowOf(controller.getWebView()).getLastEvaluatedJavascript().contains("createElement('style')"));
        // Switching off removes the injected style and sets the bar back to the day colour.
        menu(R.id.textView_layout3);
        assertFalse(NightModeHelper.isNightMode());
        assertTrue(shadowOf(controller.getWebView()).getLastEvaluatedJavascript().contains("removeChild"));
        assertEquals(activity.getResources().getColor(R.color.night_mode_off_bg),
                bgColor(AppTestSupport.find(activity.getWindow().getDecorView(), BottomNavTabView.class)));
    }

    @Test
    public void longPressOnLinkShowsLinkMenuAtTouchAndEachItemWorks() {
        start();
        BrowserTab tab = openPage(PAGE, "Example");
        PopupWindow popup = longPress(tab, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/link", 40, 100);
        // A link hit gives four entries in this order, and the pick() positions below follow it.
        assertEquals(list("新窗口打开", "后台窗口打开", "复制链接地址", "分享"), items(popup));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // Near the top-left corner nothing flips, so the popup sits 20 pixels left of the touch x
        // and at the touch y.
        assertEquals(40 - 20, lp.x);
        assertEquals(100, lp.y);

        pick(popup, 0);
        assertFalse(popup.isShowing());
        // Position 0 opens the link in a new tab and makes it current, so the count grows to 2.
        assertEquals(2, controller.getTabManager().getTabCount());
        assertEquals("http://example.com/link", controller.getTabManager().getCurrentTab().getUrl());
        // The new tab pushed tab to the back, and a background tab gets no long-press menu, so tab
        // is brought to the front again first.
        controller.switchToTab(tab);
        pick(longPress(tab, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/bg", 40, 100), 1);
        // Position 1 opens the link behind: three tabs, with the current one unchanged.
        assertEquals(3, controller.getTabManager().getTabCount());
        assertEquals(tab, controller.getTabManager().getCurrentTab());
        pick(longPress(tab, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/link", 40, 100), 2);
        assertEquals("http://example.com/link", clip());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // Position 3 opens the share sheet. Its copy-link target puts the bare URL and the
        // app-name line on the clipboard, with no bracketed title.
        pick(longPress(tab, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/s", 40, 100), 3);
        click(R.id.textView_layout22);
        assertEquals("http://example.com/s\n—来自@" + appName(), clip());
    }

    @Test
    public void longPressOnEmailOrPhoneOffersMailCallSmsContactAndCopy() {
        start();
        BrowserTab tab = openPage(PAGE, "Example");
        String mail = "a@b.cn";
        String phone = "13800000000";
        // Email hits have three entries and phone hits four. Every pick needs a fresh long-press
        // because picking dismisses the popup.
        assertEquals(list("发送邮件", "保存联系人", "复制邮件地址"), items(longPress(tab, WebView.HitTestResult.EMAIL_TYPE, mail, 10, 10)));
        pick(longPress(tab, WebView.HitTestResult.EMAIL_TYPE, mail, 10, 10), 0);
        assertEquals("mailto:" + mail, next().getDataString());
        pick(longPress(tab, WebView.HitTestResult.EMAIL_TYPE, mail, 10, 10), 1);
        // Saving a contact starts an insert-or-edit intent carrying the address as the email
        // extra. A phone hit puts the number in the phone extra instead.
        Intent contact = next();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals(mail, contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        pick(longPress(tab, WebView.HitTestResult.EMAIL_TYPE, mail, 10, 10), 2);
        assertEquals(mail, clip());

        assertEquals(list("呼叫号码", "复制号码", "发送短信", "保存联系人"), items(longPress(tab, WebView.HitTestResult.PHONE_TYPE, phone, 10, 10)));
        pick(longPress(tab, WebView.HitTestResult.PHONE_TYPE, phone, 10, 10), 0);
        Intent dial = next();
        // Calling starts ACTION_DIAL with a tel URI, and SMS starts ACTION_SENDTO with an smsto
        // URI.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + phone, dial.getDataString());
        pick(longPress(tab, WebView.HitTestResult.PHONE_TYPE, phone, 10, 10), 1);
        assertEquals(phone, clip());
        pick(longPress(tab, WebView.HitTestResult.PHONE_TYPE, phone, 10, 10), 2);
        Intent sms = next();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + phone, sms.getDataString());
        pick(longPress(tab, WebView.HitTestResult.PHONE_TYPE, phone, 10, 10), 3);
        assertEquals(phone, next().getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void longPressOnImageViewsSavesAndSharesIt() throws Exception {
        start();
        // The image is fetched over real HTTP from the loopback server, so later checks wait with
        // await instead of idling the looper once.
        String img = serve("/cat.png", png(Color.RED, null));
        BrowserTab tab = openPage(PAGE, "Example");
        PopupWindow popup = longPress(tab, WebView.HitTestResult.IMAGE_TYPE, img, 10, 10);
        assertEquals(list("查看图片", "保存图片", "分享图片"), items(popup));
        pick(popup, 0);
        Intent view = next();
        assertEquals(LookImageActivity.class.getName(), view.getComponent().getClassName());
        // The viewer gets the image URL under the PARM_KEY_NAME_URL extra and is launched as an
        // explicit component.
        assertEquals(img, view.getStringExtra("PARM_KEY_NAME_URL"));

        pick(longPress(tab, WebView.HitTestResult.IMAGE_TYPE, img, 10, 10), 1);
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        // Saving opens a download dialog whose suggested file name starts with the name taken from
        // the URL path.
        assertTrue(((TextView) download.findViewById(R.id.edit_text_file_name)).getText().toString().startsWith("cat"));
        download.dismiss();

        // The output stream is registered before sharing so that the media-store write has
        // somewhere to land. Once the sheet shows, the stored bytes are non-empty.
        ByteArrayOutputStream stored = mediaStore();
        sendTarget("image/*", "com.example.gallery", null);
        pick(longPress(tab, WebView.HitTestResult.IMAGE_TYPE, img, 10, 10), 2);
        assertTrue(await(() -> ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(stored.size() > 0);
        click(R.id.textView_layout23);
        // The started intent wraps the send intent under EXTRA_INTENT, and that send intent
        // carries the media-store row as EXTRA_STREAM.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://media/external/images/media/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void longPressOnQrImageSwitchesToQrMenuAndOpensItsTextInCurrentTab() throws Exception {
        start();
        // A 200x200 PNG holding the URL as a QR code. The popup only reaches four entries after
        // the image is fetched and decoded, hence the await.
        String img = serve("/qr.png", png(Color.WHITE, "http://example.com/from-qr"));
        BrowserTab tab = openPage(PAGE, "Example");
        PopupWindow popup = longPress(tab, WebView.HitTestResult.IMAGE_TYPE, img, 10, 10);
        assertTrue(await(() -> items(popup).size() == 4));
        assertEquals(list("查看图片", "保存图片", "分享", "识别二维码"), items(popup));
        pick(popup, 3);
        // The decoded text loads in the same tab: the tab's last loaded URL changes and no tab is
        // added.
        assertEquals("http://example.com/from-qr", shadowOf(tab.getWebView()).getLastLoadedUrl());
        assertEquals(1, controller.getTabManager().getTabCount());
        PopupWindow again = longPress(tab, WebView.HitTestResult.IMAGE_TYPE, img, 10, 10);
        assertTrue(await(() -> items(again).size() == 4));
        // Sharing stores the image first, so the media-store stream must be registered again
        // before picking.
        mediaStore();
        pick(again, 2); // 分享 shares the image, not copies its address
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // The image share sheet has the system-share target, which is the one clicked below.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textView_layout23));
        sendTarget("image/*", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        // Earlier starts are cleared so the null check sees only what this click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(R.id.textView_layout23); // the only taker is a left-out app: nothing to offer
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void shareSheetTargetsSendTheirIntentOrPromptInstall() {
        start();
        String text = "hello";
        // Targets, packages and activity classes line up by index. The last two targets share one
        // package but send to different activities.
        int[] targets = {R.id.textView_layout1, R.id.textView_layout3, R.id.textView_layout4, R.id.textView_layout21};
        String[] packages = {"com.tencent.mm", "com.sina.weibo", "com.tencent.mobileqq", "com.tencent.mobileqq"};
        String[] classes = {"com.tencent.mm.ui.tools.ShareImgUI", "com.sina.weibo.composerinde.ComposerDispatchActivity",
                "com.tencent.mobileqq.activity.JumpActivity", "com.tencent.mobileqq.activity.qfileJumpActivity"};
        // With no package installed, each app target shows a toast and starts an intent whose
        // wrapped data is a market details URI for its package.
        for (int i = 0; i < targets.length; i++) {
            shareText(text, targets[i]);
            assertEquals("请下载安装", ShadowToast.getTextOfLatestToast());
            Intent market = next().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("market://details?id=" + packages[i], market.getDataString());
        }
        // Each pass installs its package, and the target then sends ACTION_SEND straight to its
        // fixed activity with the text as EXTRA_TEXT.
        for (int i = 0; i < targets.length; i++) {
            installApp(packages[i]);
            shareText(text, targets[i]);
            Intent send = next();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(classes[i], send.getComponent().getClassName());
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The copy target puts the bare text on the clipboard, with no app-name line.
        shareText(text, R.id.textView_layout22);
        assertEquals(text, clip());
        sendTarget("text/plain", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shareText(text, R.id.textView_layout23); // the only taker is a left-out app: nothing to offer
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Once an app outside the sheet's own list takes text/plain, the system target starts a
        // chooser whose inner intent is pinned to that package.
        sendTarget("text/plain", "com.example.mail", "com.example.mail.Send");
        shareText(text, R.id.textView_layout23);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", inner.getPackage());
        assertEquals(text, inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageViewerLoadsZoomsAndCloses() throws Exception {
        start();
        String img = serve("/big.png", png(Color.BLUE, null));
        // start only builds and launches the intent. The viewer is then built from that intent so
        // its extras reach onCreate.
        LookImageActivity.start(activity, "猫", img);
        LookImageActivity viewer = Robolectric.buildActivity(LookImageActivity.class, next()).setup().get();
        ImageView image = viewer.findViewById(R.id.image);
        assertTrue(await(() -> image.getDrawable() != null));
        assertEquals("猫", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
        // The fitted scale is the base for the zoom checks below.
        float fitted = scale(image);

        // Two taps 100 ms apart make a double tap that doubles the scale. A second pair a full
        // second later is not joined to the first and returns the scale to the fitted value.
        long t = SystemClock.uptimeMillis();
        tap(image, t, 50, 50);
        tap(image, t + 100, 50, 50);
        AppTestSupport.idle();
        assertEquals(2 * fitted, scale(image), 0.01f);
        tap(image, t + 1000, 50, 50);
        tap(image, t + 1100, 50, 50);
        assertEquals(fitted, scale(image), 0.01f);

        // Spreading two fingers from 100 to 300 pixels apart has to zoom past one and a half times
        // the fitted scale.
        pinch(image, SystemClock.uptimeMillis(), 100, 300);
        assertTrue(scale(image) > 1.5f * fitted);

        viewer.findViewById(R.id.tv_back).performClick();
        assertTrue(viewer.isFinishing());

        // With neither a title nor a URL, the viewer shows a toast as it is built.
        LookImageActivity.start(activity, null, null);
        Robolectric.buildActivity(LookImageActivity.class, next()).setup();
        assertEquals("未获取图片链接地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputOpensPickerAndAnswersPickedOrCancelled() {
        start();
        BrowserTab tab = openPage(PAGE, "Example");
        WebChromeClient chrome = shadowOf(tab.getWebView()).getWebChromeClient();
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        // With null params a content picker is still started for a result, with request code 5.
        chrome.onShowFileChooser(tab.getWebView(), page, null);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(5, picker.requestCode);
        Uri file = Uri.parse("content://files/1");
        // An OK result with data answers the page with a one-element array holding that URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, answers.size());
        assertEquals(file, answers.get(0)[0]);

        chrome.onShowFileChooser(tab.getWebView(), page, null);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        // A cancel answers the page with an empty array, not null.
        assertEquals(0, answers.get(1).length);
        // a stray second result, with the callback already answered, is ignored
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
    }

    // ---- rules and error paths ----

    @Test
    public void popupFlipsAwayFromScreenEdgesPerQuadrant() {
        start();
        BrowserTab tab = openPage(PAGE, "Example");
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // One touch point near each corner. The expected styles follow the order top-left,
        // top-right, bottom-left, bottom-right.
        int[][] points = {{10, 10}, {w - 10, 10}, {10, h - 10}, {w - 10, h - 10}};
        int[] styles = {R.style.pop_style4, R.style.pop_style1, R.style.pop_style3, R.style.pop_style2};
        for (int i = 0; i < points.length; i++) {
            PopupWindow popup = longPress(tab, WebView.HitTestResult.PHONE_TYPE, "1", points[i][0], points[i][1]);
            View content = popup.getContentView();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
            // Past the middle of the width the popup's right edge sits at the touch, and it moves
            // above the touch when it would run off the bottom; x is always shifted 20 left.
            // Example: a touch at w-10 = 1070 with a popup 300 wide gives x = 1070 - 300 - 20 =
            // 750.
            int x = points[i][0] > w / 2 ? points[i][0] - content.getMeasuredWidth() : points[i][0];
            int y = points[i][1] + content.getMeasuredHeight() > h ? points[i][1] - content.getMeasuredHeight() : points[i][1];
            assertEquals("x of point " + i, x - 20, lp.x);
            assertEquals("y of point " + i, y, lp.y);
            assertEquals("style of point " + i, styles[i], popup.getAnimationStyle());
            popup.dismiss();
        }
    }

    @Test
    public void longPressOnTextOrPlainImageKeepsOrShowsNoQrMenu() throws Exception {
        start();
        BrowserTab tab = openPage(PAGE, "Example");
        PopupWindow before = longPress(tab, WebView.HitTestResult.PHONE_TYPE, "1", 10, 10);
        before.dismiss();
        // An edit-text hit opens no popup, so the dismissed earlier one is still the latest and
        // stays hidden.
        longPress(tab, WebView.HitTestResult.EDIT_TEXT_TYPE, null, 10, 10);
        assertFalse(before.isShowing());
        String img = serve("/plain.png", png(Color.GREEN, null));
        PopupWindow popup = longPress(tab, WebView.HitTestResult.IMAGE_TYPE, img, 10, 10);
        // A plain image holds no code, so even after the wait the list keeps the three image
        // entries and gains no QR entry.
        Thread.sleep(500);
        AppTestSupport.idle();
        assertEquals(3, items(popup).size());
        // a background tab gets no long-press menu
        controller.openUrl("http://example.com/other", true, true);
        AppTestSupport.idle();
        assertFalse(tab.isContextMenuEnabled());
    }

    @Test
    public void shareImageRefusesEmptyAddressAndUnstorableImage() throws Exception {
        start();
        BrowserTab tab = openPage(PAGE, "Example");
        // An empty image address fails straight away with a toast, with no fetch.
        pick(longPress(tab, WebView.HitTestResult.IMAGE_TYPE, "", 10, 10), 2);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        String stored = serve("/x.png", png(Color.RED, null)); // no media store to keep it in
        pick(longPress(tab, WebView.HitTestResult.IMAGE_TYPE, stored, 10, 10), 2);
        // The fetch is real, so the failure toast is awaited, and no share sheet is left showing.
        assertTrue(await(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void largePageIconIsStoredUnderOneMegabyte() {
        start();
        BrowserTab tab = openPage(PAGE, "Example");
        // A fixed seed makes the noise the same on every run. Raw ARGB for 700x700 is 700*700*4 =
        // 1,960,000 bytes, and random pixels leave lossless compression little to remove, so the
        // stored blob has to be reduced to fit.
        int[] noise = new int[700 * 700];
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            // OR with 0xff000000 sets the alpha byte to full, so every pixel is opaque.
            noise[i] = random.nextInt() | 0xff000000;
        }
        shadowOf(tab.getWebView()).getWebChromeClient().onReceivedIcon(tab.getWebView(),
                Bitmap.createBitmap(noise, 700, 700, Bitmap.Config.ARGB_8888));
        // The blob length is read with SQL because the history model hands back a decoded bitmap,
        // not bytes.
        Cursor c = ((HistoryDatabase) DataManager.getInstance().getHistory()).getReadableDatabase()
                .rawQuery("select length(favicon) from history where url = ?", new String[]{PAGE});
        assertTrue(c.moveToFirst());
        assertTrue(c.getLong(0) + " bytes", c.getLong(0) <= 1024 * 1024);
        c.close();
        // Reading it back still gives a 700-pixel-wide bitmap, so the size limit is met without
        // shrinking the image's dimensions.
        assertEquals(700, DataManager.getInstance().getHistory().getRecentHistory().get(0).getFavicon().getWidth());
    }

    // ---- helpers ----

    private void sendTarget(String type, String pkg, String name) {
        // Registers a made-up app that resolves ACTION_SEND for the MIME type. name may be null
        // when only the package matters.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = pkg;
        app.activityInfo.name = name;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), app);
    }

    /** Takes the image insertImage writes to the row Robolectric's resolver gives it. */
    private ByteArrayOutputStream mediaStore() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The URI is fixed at row 1, the same row the image-share test expects as EXTRA_STREAM.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), out);
        return out;
    }

    /** Runs the main looper, moving its clock on so that delayed work elsewhere (Picasso) runs too. */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each moving looper time on 20 ms and sleeping 10 ms for real so the
        // server thread and background fetches can progress. The final check is returned for the
        // caller to assert.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private void start() {
        // The controller comes from the application after launch, so it belongs to this activity's
        // start.
        activity = AppTestSupport.launch();
        controller = StarApplication.getInstance().getBrowserEngine();
    }

    private BrowserTab openPage(String url, String title) {
        BrowserTab tab = controller.openUrl(url, false, true);
        WebView wv = tab.getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Fakes a finished load by calling the clients in order: started, title, icon, finished.
        // The idle then runs whatever those callbacks posted.
        client.onPageStarted(wv, url, null);
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, title);
        shadowOf(wv).getWebChromeClient().onReceivedIcon(wv, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        client.onPageFinished(wv, url);
        AppTestSupport.idle();
        return tab;
    }

    private Dialog menuFromKey() {
        // Opens the menu through the activity's options-menu entry point and returns the dialog it
        // shows, failing if none is showing.
        activity.openOptionsMenu();
        AppTestSupport.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    private void menu(int id) {
        // Child 3 of the bottom bar opens the menu dialog, and click then looks the item up in it.
        AppTestSupport.find(activity.getWindow().getDecorView(), BottomNavTabView.class).getChildAt(3).performClick();
        AppTestSupport.idle();
        click(id);
    }

    private static void click(int id) {
        // Searches only the most recently created dialog, so the dialog holding id must be the
        // last one made.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private void assertLaunched(int id, Class<?> screen) {
        menu(id);
        Intent intent = next();
        // Every screen is started through one host activity, with the real target named by the
        // class-path extra.
        assertEquals(StarBasBaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(screen.getName(), intent.getStringExtra(ActivityLauncher.EXTRA_CLASS_PATH));
    }

    private PopupWindow longPress(BrowserTab tab, int type, String extra, int x, int y) {
        WebView wv = tab.getWebView();
        long t = SystemClock.uptimeMillis();
        // The down event gives the WebView the touch point that places the popup. The hit result
        // set after it decides which menu appears.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        wv.dispatchTouchEvent(down);
        WebView.HitTestResult hit = new WebView.HitTestResult();
        hit.setType(type);
        hit.setExtra(extra);
        shadowOf(wv).setHitTestResult(hit);
        wv.showContextMenu(); // what the WebView's long-click handling ends in
        AppTestSupport.idle();
        // Returns the most recent popup, which is an earlier one if this hit showed none.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<String> items(PopupWindow popup) {
        // Titles are read from the adapter's MenuItem objects, not from row views, so rows that
        // were never laid out still count.
        ListView lv = popup.getContentView().findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            titles.add(((com.pelnotix.browser.browser.webview.popup.MenuConfig.MenuItem) lv.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static void pick(PopupWindow popup, int position) {
        assertTrue(popup.isShowing());
        ListView lv = popup.getContentView().findViewById(R.id.listView);
        lv.performItemClick(null, position, 0);
        AppTestSupport.idle();
    }

    private void shareText(String text, int target) {
        // The sheet comes from a shared instance and is shown again for each text. The target is
        // clicked only after the sheet is confirmed showing.
        ShareDialog.getInstance().share(activity, text);
        AppTestSupport.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(target);
    }

    private void installApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Makes the package visible to the package manager, so the sheet treats the app as
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static Intent next() {
        // Takes one started intent off Robolectric's record and fails the test when none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip and throws if nothing was ever copied.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String appName() {
        return activity.getString(R.string.app_name);
    }

    /** The colour drawn at the bottom of the home page's channel grid, below its tiles. */
    private int homePagePixel() {
        View grid = activity.findViewById(R.id.userGridView);
        assertTrue(grid.isShown());
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        // Samples 2 pixels in from the grid's left and bottom edges of the rendered window.
        return shot.getPixel(at[0] + 2, at[1] + grid.getHeight() - 2);
    }

    private static int bgColor(View v) {
        // Works only for views whose background is a plain ColorDrawable; any other background
        // throws a ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X of the image matrix is the horizontal scale factor.
        return values[Matrix.MSCALE_X];
    }

    private static void tap(View v, long t, float x, float y) {
        // A down and an up 20 ms apart at the same point make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers moving apart from a gap of `from` to `to` pixels. */
    private static void pinch(View v, long t, float from, float to) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1, and the first keeps the default id 0.
        props[1].id = 1;
        float cx = v.getWidth() / 2f;
        float cy = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
        // ACTION_POINTER_DOWN for pointer index 1 is the base action with the index shifted into
        // the upper bits.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        v.dispatchTouchEvent(twoFingers(t, t + 10, pointerDown, props, cx, cy, from));
        // Five moves widen the gap in even steps. With from = 100 and to = 300 the gaps are 140,
        // 180, 220, 260 and 300.
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(twoFingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, props, cx, cy, from + (to - from) * i / 5));
        }
    }

    private static MotionEvent twoFingers(long downTime, long t, int action, MotionEvent.PointerProperties[] props, float cx, float cy, float gap) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        // Both pointers sit on the horizontal centre line, half the gap either side of the centre.
        a.x = cx - gap / 2;
        b.x = cx + gap / 2;
        a.y = b.y = cy;
        a.pressure = b.pressure = a.size = b.size = 1;
        // Two pointers with pressure and size 1, precision 1 on both axes, and no meta, button or
        // edge flags.
        return MotionEvent.obtain(downTime, t, action, 2, props, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A PNG of one colour, or of the QR code for the text on that colour. */
    private static byte[] png(int color, String qrText) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        if (qrText != null) {
            // The matrix is drawn black on white over all 200x200 pixels, so none of the base
            // colour shows through.
            BitMatrix m = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, and the quality argument is ignored for it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves the bytes at the path from a loopback server; other paths get 404. */
    private String serve(String path, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, and the real port is read back for the
            // returned URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each path gets its own context. Contexts match by prefix, so the exact-path check makes
        // longer paths under it answer 404.
        server.createContext(path, exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // A length of -1 tells the server there is no body to send, as for a 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (found) {
                    os.write(body);
                }
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static List<String> list(String... items) {
        // Compared with the ArrayList from items(); list equality compares the elements in order.
        return java.util.Arrays.asList(items);
    }
}
