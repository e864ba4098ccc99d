package com.pelnotix.browser.download;

/**
 * Holder for what a started request reports to DownloadListener2.onDownStart.
 */
public class DownloadRequest {

    /**
     * The server's answer to the GET: its status code and the byte offset the body starts at
     * (above 0 when a paused download is resumed with a Range request).
     */
    public static class DownloadStartInfo {
        /**
         * Either 200 or 206; no other code gets as far as onDownStart.
         */
        public final int responseCode;
        /**
         * 0 whenever no Range was sent or the server answered it with a full 200 body.
         */
        public final long startOffset;

        public DownloadStartInfo(int responseCode, long startOffset) {
            this.responseCode = responseCode;
            this.startOffset = startOffset;
        }
    }
}
