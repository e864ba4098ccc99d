/*
 * Robolectric tests drive the app's download flow end to end against a JDK HttpServer on loopback.
 * Each test starts the app, then either feeds a download through the WebView's download listener
 * and its confirmation sheet, or writes DownloadTask records straight into the store and lets
 * DownloadManager fetch the fixed body. The server records every Range header in ranges and counts
 * streams the client abandoned in cut. With those, tests can check resume offsets and that
 * deleting or clearing stops a running transfer. Helpers read stored tasks back by file name and
 * number.
 */
package com.pelnotix.browser;

import static com.pelnotix.browser.SecondaryScreensJobsTest.confirmLatestDialog;
import static com.pelnotix.browser.SecondaryScreensJobsTest.longPress;
import static com.pelnotix.browser.SecondaryScreensJobsTest.openFromMenu;
import static com.pelnotix.browser.SecondaryScreensJobsTest.startApp;
import static com.pelnotix.browser.SecondaryScreensJobsTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.childs.down.DownloadTask;
import com.pelnotix.browser.activity.main.MainHomeActivity;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.download.DownloadManager;
import com.pelnotix.browser.download.db.DownloadDao;
import com.pelnotix.browser.util.file.FileUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Download dialog and downloads screen, fetching from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    /**
     * 256 KiB (262144 bytes) served to every path except /missing; the sheet shows this length as
     * 256.00K, and it is sent as 32 writes of 8192 bytes.
     */
    private final byte[] body = new byte[256 * 1024];
    /**
     * Each request appends its Range header, or the string "null" when absent; synchronized
     * because handler threads add while the test thread reads the last entry.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts responses whose writing threw, which happens when the client closes the connection
     * before the whole body is sent.
     */
    private final AtomicInteger cut = new AtomicInteger();
    private HttpServer server;
    /**
     * Loopback URL prefix with the port chosen at start; every task URL is built on it.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // Fills a position-dependent pattern, e.g. index 9 gives (byte) 279 = 23, so bytes written
        // at a wrong offset fail the array comparison.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        // Port 0 lets the OS pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // /missing answers 404 with length -1, which means no body at all.
            if (ex.getRequestURI().getPath().startsWith("/missing")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Drops every non-digit from the header, so "bytes=1000-" resumes at offset 1000; with
            // no header the body starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A slow stream has no length, so a client that stops reading closes the connection.
            boolean stream = ex.getRequestURI().getPath().startsWith("/stream");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // Length 0 makes the server send chunked with no Content-Length; otherwise the
            // remaining size is declared, e.g. 262144 − 1000 = 261144 for a resume from 1000.
            ex.sendResponseHeaders(range == null ? 200 : 206, stream ? 0 : body.length - from);
            OutputStream out = ex.getResponseBody();
            try {
                // Flushing each 8192-byte chunk lets the client see progress; /stream and /slow
                // sleep 40 ms per chunk, about 1.3 s for the full body, leaving time to pause or
                // delete mid-transfer.
                for (int i = from; i < body.length; i += 8192) {
                    out.write(body, i, Math.min(8192, body.length - i));
                    out.flush();
                    Thread.sleep(stream || ex.getRequestURI().getPath().startsWith("/slow") ? 40 : 0);
                }
                out.close();
            } catch (Exception stopped) {
                cut.incrementAndGet();
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        AppTestSupport.endProcess();
        // stop(0) closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Sets a connected active network of the given type on Robolectric's ConnectivityManager
     * shadow; the first test shows this type decides whether a download asks before starting.
     */
    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Name alone is not unique, since the same name is stored again under a higher number, so both
     * must match; returns null when nothing does.
     */
    static DownloadTask stored(String fileName, int no) {
        for (DownloadTask t : DataManager.getInstance().getDownloads().getAllDownloads()) {
            if (t.getFileName().equals(fileName) && t.getFileNameNo() == no) {
                return t;
            }
        }
        return null;
    }

    /**
     * Fires the WebView's download listener as a page would, with a Content-Disposition naming
     * cat.png and a length of body.length, checks the sheet's prefilled fields, renames the file
     * and confirms.
     */
    private void pageDownload(String name) {
        shadowOf(StarApplication.getInstance().getBrowserEngine().getWebView()).getDownloadListener().onDownloadStart(
                base + "/files/get?id=7", "TestUA", "attachment; filename=\"cat.png\"", "image/png", body.length);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        assertEquals("cat.png", text(root, R.id.edit_text_file_name));
        assertEquals("png", text(root, R.id.edit_text_file_name_type));
        assertEquals("256.00K", text(root, R.id.edit_text_file_size));
        assertEquals("图片文件", text(root, R.id.edit_text_file_type));
        ((TextView) root.findViewById(R.id.edit_text_file_name)).setText(name);
        root.findViewById(R.id.textview_ok).performClick();
        AppTestSupport.idle();
    }

    private void awaitDone(String name, int no) {
        // Polls until the task is stored and its down type reaches 5; stored is looked up afresh
        // on each poll.
        assertTrue(AppTestSupport.idleUntil(() -> stored(name, no) != null && stored(name, no).getDownType() == 5));
    }

    @Test
    public void downloadDialogStoresTaskAndStartsOnWifiOrAfterMobilePrompt() throws Exception {
        startApp();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the confirmed sheet needs no further step, and the whole body lands under the
        // chosen name.
        pageDownload("kitty.png");
        awaitDone("kitty.png", 0);
        assertArrayEquals(body, Files.readAllBytes(new File(FileUtil.getDownloadDir(), "kitty.png").toPath()));
        assertEquals(3, stored("kitty.png", 0).getFileType());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The same name again is stored as number 1 and written as kitty(1).png; on mobile a
        // prompt appears first, and until it is confirmed the task stays at down type 1 with no
        // file.
        pageDownload("kitty.png");
        assertEquals("您确定要移动网络下下载吗？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(1, stored("kitty.png", 1).getDownType());
        assertFalse(new File(FileUtil.getDownloadDir(), "kitty(1).png").exists());
        confirmLatestDialog();
        awaitDone("kitty.png", 1);
        assertEquals(body.length, new File(FileUtil.getDownloadDir(), "kitty(1).png").length());
    }

    /**
     * Writes a task directly to the store without the sheet; addDownload must return true, so
     * re-adding a name and number still present fails the test.
     */
    private DownloadTask addTask(String path, String name, int type, int fileType) {
        DownloadTask task = new DownloadTask();
        task.setUrl(base + path);
        task.setFileName(name);
        task.setFilePath(FileUtil.getDownloadDir());
        task.setDownType(type);
        task.setFileType(fileType);
        task.setCreateTime(System.currentTimeMillis());
        assertTrue(DataManager.getInstance().getDownloads().addDownload(task));
        return task;
    }

    @Test
    public void downloadsScreenShowsProgressPausesResumesOpensDeletesAndClears() throws Exception {
        MainHomeActivity main = startApp();
        // Emptying the directory keeps leftovers from other tests out of file lengths and out of
        // the final empty-directory check.
        FileUtil.deleteFiles(FileUtil.getDownloadDir());
        addTask("/stream/run.bin", "run.bin", 3, 0);
        File apk = new File(FileUtil.getDownloadDir(), "self.apk");
        // The build's resource package is copied in as an already-finished APK record (down type
        // 5, file type 2).
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        DownloadTask apkTask = addTask("/self.apk", "self.apk", 5, 2);
        addTask("/slow/big.bin", "big.bin", 3, 0);
        StarBasBaseActivity host = openFromMenu(main, R.id.textView_layout21);
        assertTrue(text(host.getWindow().getDecorView(), R.id.text_view_sdcard_num_to_total).matches("可用：.+/共.+"));
        ListView list = host.findViewById(R.id.xListView);
        // Rows list the newest task first: big.bin at 0, self.apk at 1, run.bin at 2.
        assertEquals(3, list.getCount());

        // First tap starts big.bin; its row then shows a speed such as 12.5KB/s and a progress
        // above 0.
        tap(list, 0);
        View row = list.getChildAt(0);
        assertTrue(AppTestSupport.idleUntil(() -> text(row, R.id.tv_file_downing_status).matches("[0-9.]+K?B?/s")
                && ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress() > 0));
        assertEquals(2, stored("big.bin", 0).getDownType());
        // Second tap pauses, keeping a partial file strictly between 0 and 262144 bytes.
        tap(list, 0);
        assertTrue(AppTestSupport.idleUntil(() -> text(row, R.id.tv_file_downing_status).equals("暂停")));
        File big = new File(FileUtil.getDownloadDir(), "big.bin");
        long partial = big.length();
        assertTrue(partial > 0 && partial < body.length);
        assertEquals(3, stored("big.bin", 0).getDownType());

        // Third tap resumes from the partial length, so the last request carries bytes=<partial>-
        // and the two requests together must rebuild the body exactly.
        tap(list, 0);
        assertTrue(AppTestSupport.idleUntil(() -> text(row, R.id.tv_file_downing_status).equals("完成")));
        assertEquals("bytes=" + partial + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(big.toPath()));

        // A finished file opens with ACTION_VIEW on a content URI; the APK row starts
        // MainHomeActivity.
        tap(list, 0);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        tap(list, 1);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainHomeActivity.class.getName(), launch.getComponent().getClassName());
        // An installed app without a launcher entry has nothing to start.
        shadowOf(host.getPackageManager()).removeActivity(new ComponentName(host, MainHomeActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(list, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Deleting a running download stops it, and its address downloads again at once.
        File run = new File(FileUtil.getDownloadDir(), "run.bin");
        tap(list, 2);
        assertTrue(AppTestSupport.idleUntil(() -> run.length() > 0));
        // Baseline so the wait below counts only the cut caused by this delete.
        int cuts = cut.get();
        longPress(list, 2);
        confirmLatestDialog();
        assertTrue(AppTestSupport.idleUntil(() -> cut.get() > cuts));
        addTask("/stream/run.bin", "run.bin", 1, 0); // as the download sheet adds and starts it
        // addTask above would have failed had the deleted run.bin record still been stored; the
        // restart brings the new one to down type 2 with bytes on disk.
        DownloadManager.getInstance().restartLastDownload();
        assertTrue(AppTestSupport.idleUntil(() -> run.length() > 0 && stored("run.bin", 0).getDownType() == 2));

        // Deleting big.bin removes its file as well; the list then shows 1 row while the store
        // holds 2 records.
        longPress(list, 0);
        confirmLatestDialog();
        assertFalse(big.exists());
        assertEquals(1, list.getCount());
        assertEquals(2, DataManager.getInstance().getDownloads().getAllDownloads().size());

        // Clearing all stops the streaming run.bin, seen as a new cut, and empties the list, the
        // store and the directory.
        int running = cut.get();
        host.findViewById(R.id.tv_clean_all).performClick();
        confirmLatestDialog();
        assertTrue(AppTestSupport.idleUntil(() -> cut.get() > running));
        assertEquals(0, list.getCount());
        assertEquals(0, DataManager.getInstance().getDownloads().getAllDownloads().size());
        assertEquals(0, new File(FileUtil.getDownloadDir()).listFiles().length);
        // After clearing, the same address can be stored again at number 0 and runs to completion.
        addTask("/stream/run.bin", "run.bin", 1, 0);
        DownloadManager.getInstance().restartLastDownload();
        awaitDone("run.bin", 0);
        assertArrayEquals(body, Files.readAllBytes(run.toPath()));
    }

    @Test
    public void failedDownloadIsStoredAsErrorAndSameNameGetsNextNumber() {
        startApp();
        DownloadDao dao = DataManager.getInstance().getDownloads();
        // /missing answers 404, so the task settles at down type 4 and leaves no non-empty file.
        DownloadTask task = addTask("/missing/x.zip", "x.zip", 1, 7);
        DownloadManager.getInstance().restartLastDownload();
        assertTrue(AppTestSupport.idleUntil(() -> stored("x.zip", 0).getDownType() == 4));
        assertFalse(new File(FileUtil.getDownloadDir(), "x.zip").exists() && new File(FileUtil.getDownloadDir(), "x.zip").length() > 0);
        // A second x.zip record at number 0 is refused; at number 1 it is accepted and becomes
        // both the record found by name and the latest.
        assertFalse(dao.addDownload(task));
        task.setFileNameNo(1);
        assertTrue(dao.addDownload(task));
        assertEquals(1, dao.getDownloadByFileName("x.zip").getFileNameNo());
        // addNumberSuffix puts (n) before the last dot, leaves a name without a dot unchanged and
        // adds nothing for 0.
        assertEquals("x(1).zip", FileUtil.addNumberSuffix("x.zip", 1));
        assertEquals("a.tar(2).gz", FileUtil.addNumberSuffix("a.tar.gz", 2));
        assertEquals("README", FileUtil.addNumberSuffix("README", 3));
        assertEquals("x.zip", FileUtil.addNumberSuffix("x.zip", 0));
        assertEquals(1, dao.getLatestDownload().getFileNameNo());
    }
}
