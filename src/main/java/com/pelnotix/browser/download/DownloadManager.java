package com.pelnotix.browser.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.pelnotix.browser.activity.childs.down.DownloadTask;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.download.db.DownloadDao;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs downloads: each task is fetched with an HTTP GET on its own worker thread into
 * filePath + "/" + FileUtil.addNumberSuffix(fileName, fileNameNo), its state is written back with
 * DownloadDao.updateDownload (downType 2 downloading, 3 paused, 4 error, 5 done), and the one
 * listener hears about it on the main thread. A paused task resumes where its file ends.
 */
public class DownloadManager {
    /**
     * Log tag for this class.
     */
    private static final String TAG = "DownloadManager";

    /** errorCause of a download stopped through stopDownload. */
    public static final int ERROR_CAUSE_PAUSED = 1028;
    /** errorCause of a download that failed on the network or the file. */
    public static final int ERROR_CAUSE_IO = 1027;

    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Progress goes out at most once per 300 ms of elapsed download time, plus once at the end. A
     * fast stream therefore posts a few runnables per second rather than one per 8192-byte buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 300;

    private static DownloadManager instance;

    /**
     * Every listener call from every worker is posted here, so callbacks run on the main thread in
     * the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Running downloads by URL; guarded by itself.
    private final Map<String, Worker> workers = new HashMap<>();
    /**
     * Set from any thread and read by each posted runnable when it runs. A listener set after a
     * post still receives that callback, and one cleared before it runs misses it.
     */
    private volatile DownloadListener2 listener;

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Only one listener is kept; null removes it.
     */
    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    /**
     * Starts the newest stored task that is queued or downloading (DownloadDao.getLatestDownload).
     */
    public void restartLastDownload() {
        DownloadDao dao = DataManager.getInstance().getDownloads();
        if (dao == null) {
            return;
        }
        DownloadTask task = dao.getLatestDownload();
        if (task != null) {
            startDownload(task);
        }
    }

    /**
     * Starts every stored task that is queued (1) or was downloading (2) and is not running.
     */
    public void startDownloads() {
        DownloadDao dao = DataManager.getInstance().getDownloads();
        if (dao == null) {
            return;
        }
        List<DownloadTask> tasks = dao.getAllDownloads();
        for (DownloadTask task : tasks) {
            if (task.getDownType() == 1 || task.getDownType() == 2) {
                startDownload(task);
            }
        }
    }

    /**
     * Starts the task on a worker thread unless its URL is already being fetched. The manager works
     * on its own copy, so the caller's object is not changed from another thread.
     */
    public void startDownload(DownloadTask task) {
        // Workers are keyed by URL, so a task without one cannot be tracked and is dropped.
        if (task == null || TextUtils.isEmpty(task.getUrl())) {
            return;
        }
        Worker worker;
        // The check and the put share one lock. Two callers starting the same URL at once
        // therefore get a single worker.
        synchronized (workers) {
            if (workers.containsKey(task.getUrl())) {
                LogUtils.logDebug(TAG, "already downloading url=" + task.getUrl());
                return;
            }
            worker = new Worker(copyOf(task));
            workers.put(task.getUrl(), worker);
        }
        // Started outside the lock; the thread takes the same lock when it removes itself at the
        // end.
        worker.start();
    }

    /**
     * Asks the download of this URL to stop; it then reports onDownResult with errorCause 1028 and
     * is stored as paused (3).
     */
    public void stopDownload(String url) {
        synchronized (workers) {
            Worker worker = workers.get(url);
            if (worker != null) {
                // The worker only looks at the flag after connecting and between buffer reads, so
                // it stops after its current read or connect. It stays in workers until then, and
                // starting the same URL is refused until it ends.
                worker.cancelled = true;
            }
        }
    }

    /**
     * Stops the task's download for good, as when the task is deleted: its worker is let go at
     * once, so the same URL can be downloaded anew straight away. Another task's download of the
     * same URL goes on.
     */
    public void cancelDownload(DownloadTask task) {
        synchronized (workers) {
            Worker worker = workers.get(task.getUrl());
            // The id must match too, so deleting one task leaves a different task's download of
            // the same URL running.
            if (worker != null && worker.task.getId() == task.getId()) {
                worker.cancelled = true;
                workers.remove(task.getUrl());
            }
        }
    }

    /**
     * Copies every field the worker reads; finishTime is left out because the worker sets it
     * itself.
     */
    private static DownloadTask copyOf(DownloadTask t) {
        DownloadTask c = new DownloadTask();
        c.setId(t.getId());
        c.setUrl(t.getUrl());
        c.setFileName(t.getFileName());
        c.setFileNameNo(t.getFileNameNo());
        c.setFilePath(t.getFilePath());
        c.setMimeType(t.getMimeType());
        c.setContentLength(t.getContentLength());
        c.setDownLength(t.getDownLength());
        c.setUserAgent(t.getUserAgent());
        c.setDownType(t.getDownType());
        return c;
    }

    /**
     * Without a DAO the state is simply not stored; the download still runs and reports.
     */
    private static void saveState(DownloadTask task) {
        DownloadDao dao = DataManager.getInstance().getDownloads();
        if (dao != null) {
            dao.updateDownload(task);
        }
    }

    private static String getCookies(String url) {
        try {
            return CookieManager.getInstance().getCookie(url);
        } catch (Throwable e) {
            // No WebView provider on this device: download without cookies.
            return null;
        }
    }

    /**
     * Fetches one task; every listener call is posted to the main thread in the order it is made.
     */
    private class Worker extends Thread {
        private final DownloadTask task;
        volatile boolean cancelled;

        Worker(DownloadTask task) {
            super("download-" + task.getId());
            this.task = task;
        }

        @Override
        public void run() {
            final int id = task.getId();
            final String url = task.getUrl();
            // An empty filePath falls back to FileUtil.getDownloadDir().
            String dir = TextUtils.isEmpty(task.getFilePath()) ? FileUtil.getDownloadDir() : task.getFilePath();
            File file = new File(dir, FileUtil.addNumberSuffix(task.getFileName(), task.getFileNameNo()));
            final String localPath = file.getAbsolutePath();
            final String cookies = getCookies(url);

            long downloaded = 0;
            long total = task.getContentLength();
            String mimeType = task.getMimeType();
            int errorCause = 0;
            String result = "success";
            HttpURLConnection conn = null;
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // A paused download resumes from what is already on disk.
                long offset = (task.getDownLength() > 0 && file.exists()) ? file.length() : 0;

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (!TextUtils.isEmpty(task.getUserAgent())) {
                    conn.setRequestProperty("User-Agent", task.getUserAgent());
                }
                if (!TextUtils.isEmpty(cookies)) {
                    conn.setRequestProperty("Cookie", cookies);
                }
                // With 40000 bytes already on disk this sends "Range: bytes=40000-".
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = conn.getResponseCode();
                // Only 200 and 206 are accepted. Any other status goes through the catch and is
                // stored as error (4).
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // A 200 answer to a Range request carries the whole body, so the file is rewritten
                // from byte 0 instead of appended to.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL && offset > 0;
                if (!append) {
                    offset = 0;
                }
                // This is -1 when the length is unknown, and then the stored contentLength is
                // kept. For a 206 it counts only the remaining bytes: offset 40000 plus 60000
                // gives a total of 100000.
                long length = conn.getContentLength();
                if (length >= 0) {
                    total = offset + length;
                }
                if (TextUtils.isEmpty(mimeType) && conn.getContentType() != null) {
                    // Keeps only the media type, so "text/html; charset=utf-8" becomes
                    // "text/html".
                    mimeType = conn.getContentType().split(";")[0].trim();
                }
                downloaded = offset;

                // Stored as downloading (2) before any body byte is read, so startDownloads picks
                // the task up again after a restart.
                task.setDownType(2);
                task.setContentLength(total);
                saveState(task);

                final long startTotal = total;
                final DownloadRequest.DownloadStartInfo startInfo = new DownloadRequest.DownloadStartInfo(code, offset);
                final DownloadInfo info = new DownloadInfo(url, mimeType, total, downloaded);
                // Both start callbacks go in one runnable, so no progress call can land between
                // them.
                post(new Runnable() {
                    @Override
                    public void run() {
                        DownloadListener2 l = listener;
                        if (l != null) {
                            l.onDownStart(id, url, localPath, cookies, startTotal, startInfo);
                            l.onInfoReceived(localPath, info);
                        }
                    }
                });

                // The used and lastUsed values passed to onProgress are milliseconds since this
                // point, not since the connection opened.
                long startTime = System.currentTimeMillis();
                long lastDownloaded = downloaded;
                long lastUsed = 0;
                if (cancelled) {
                    // Stopped while connecting: a deleted task's file may already be a new task's.
                    throw new IOException("cancelled");
                }
                InputStream in = conn.getInputStream();
                // Opened only after the cancel check, so a task cancelled while connecting never
                // creates or truncates the file.
                FileOutputStream out = new FileOutputStream(file, append);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int n;
                    // The flag is checked before each read. A read that is already blocked ends
                    // only on data, end of stream or the 30 s read timeout.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        long used = System.currentTimeMillis() - startTime;
                        if (used - lastUsed >= PROGRESS_INTERVAL_MS) {
                            postProgress(id, url, downloaded, lastDownloaded, total, used, lastUsed);
                            lastDownloaded = downloaded;
                            lastUsed = used;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    errorCause = ERROR_CAUSE_PAUSED;
                    result = "paused";
                } else {
                    if (total <= 0) {
                        // No Content-Length: the body ends where the stream ends.
                        total = downloaded;
                    }
                    // Kept at least lastUsed + 1 so the final interval is never zero. With
                    // lastUsed at 900 and the clock still at 900, used becomes 901.
                    long used = Math.max(System.currentTimeMillis() - startTime, lastUsed + 1);
                    postProgress(id, url, downloaded, lastDownloaded, total, used, lastUsed);
                }
            } catch (Exception e) {
                LogUtils.logError(TAG, "download failed url=" + url + " " + e);
                // An exception thrown after a cancel, including the one thrown on purpose above,
                // counts as a pause rather than an error.
                errorCause = cancelled ? ERROR_CAUSE_PAUSED : ERROR_CAUSE_IO;
                result = cancelled ? "paused" : String.valueOf(e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // The task is done only when some bytes arrived and they match total. A short body or
            // an empty one is stored as error (4) with result "incomplete".
            if (errorCause == 0 && downloaded > 0 && downloaded == total) {
                task.setDownType(5);
                task.setFinishTime(System.currentTimeMillis());
            } else if (errorCause == ERROR_CAUSE_PAUSED) {
                task.setDownType(3);
            } else {
                task.setDownType(4);
                if (errorCause == 0) {
                    errorCause = ERROR_CAUSE_IO;
                    result = "incomplete";
                }
            }
            // Written for every outcome, so a paused task's downLength lets the next start resume
            // from the file.
            task.setDownLength(downloaded);
            task.setContentLength(total);
            saveState(task);
            if (task.getDownType() == 5) {
                // Only finished files are handed to the media scan.
                FileUtil.scanMediaFile(localPath);
            }
            synchronized (workers) {
                // A cancelled worker may have been replaced by a new download of the same URL.
                if (workers.get(url) == this) {
                    workers.remove(url);
                }
            }

            final long endDownloaded = downloaded;
            final long endTotal = total;
            final String endMime = mimeType;
            final int endCause = errorCause;
            final String endResult = result;
            final DownloadInfo endInfo = new DownloadInfo(url, mimeType, total, downloaded);
            // Posted after the state is saved and the worker has left workers, so the listener may
            // start the same URL again from onDownResult.
            post(new Runnable() {
                @Override
                public void run() {
                    DownloadListener2 l = listener;
                    if (l != null) {
                        l.onInfoUpdated(localPath, endInfo);
                        l.onDownResult(id, endDownloaded, endTotal, localPath, url, endMime, endCause, endResult);
                    }
                }
            });
        }

        private void postProgress(final int id, final String url, final long downloaded, final long lastDownloaded,
                                  final long total, final long used, final long lastUsed) {
            post(new Runnable() {
                @Override
                public void run() {
                    DownloadListener2 l = listener;
                    if (l != null) {
                        l.onProgress(id, url, downloaded, lastDownloaded, total, used, lastUsed);
                    }
                }
            });
        }

        private void post(Runnable r) {
            mainHandler.post(r);
        }
    }
}
