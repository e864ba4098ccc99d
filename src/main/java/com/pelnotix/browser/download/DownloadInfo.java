package com.pelnotix.browser.download;

/**
 * What is known of a downloaded file: its address, MIME type, total and received bytes.
 * Sent with DownloadListener2.onInfoReceived when the response headers arrive and with
 * onInfoUpdated when the transfer ends.
 */
public class DownloadInfo {
    /**
     * All fields are final, so each report carries its own snapshot of the download.
     */
    public final String url;
    public final String mimeType;
    public final long totalBytes;
    public final long downloadedBytes;

    public DownloadInfo(String url, String mimeType, long totalBytes, long downloadedBytes) {
        this.url = url;
        this.mimeType = mimeType;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
    }
}
