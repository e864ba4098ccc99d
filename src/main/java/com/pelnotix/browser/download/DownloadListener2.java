package com.pelnotix.browser.download;

/**
 * Receives the state of the downloads run by DownloadManager. Every call arrives on the main
 * thread; the int argument is the task's stored id. A download gives onDownStart, then onProgress
 * (cumulative bytes and elapsed milliseconds), then onDownResult.
 */
public interface DownloadListener2 {

    /**
     * downloaded and usedTime are running totals since the start of the download; length is the
     * expected total size.
     */
    void onProgress(int id, String url, long downloaded, long lastDownLoaded, long length, long usedTime, long lastUsedTime);

    boolean onDownPrepare(int id, String remoteFilePath, String localFilePath, String httpCookies, long totalLength);

    boolean onDownStart(int id, String remoteFilePath, String localFilePath, String httpCookies, long totalSize, DownloadRequest.DownloadStartInfo info);

    /**
     * errorCause 0 means the body arrived in full, DownloadManager.ERROR_CAUSE_PAUSED (1028) a
     * stop asked through stopDownload; any other value is a failure.
     */
    boolean onDownResult(int id, long downloadedBytes, long totalBytes, String localFilePath, String remoteFilePath,
                         String mimeType, int errorCause, String result);

    void onInfoReceived(String path, DownloadInfo downloadInfo);

    void onInfoUpdated(String path, DownloadInfo downloadInfo);
}
