/*
 * Plain holder for a download's stored columns plus a few extra values set around them. Besides
 * getters and setters its only logic is getIconKey. It has no equals or hashCode, so two instances
 * are equal only when they are the same object.
 */
package com.pelnotix.browser.activity.childs.down;

/**
 * One download, one row of the "downmark" table (see SettingsDatabase). downType holds the state:
 * 1 queued, 2 downloading, 3 paused, 4 error, 5 done. The file lives at
 * filePath + "/" + FileUtil.addNumberSuffix(fileName, fileNameNo).
 * userAgent, showState, packageName, versionName and description are not stored.
 */
public class DownloadTask {
    /**
     * Row id in the table; also the adapter's item id, its lookup key and the icon cache key.
     */
    private int id;
    private String url;
    private String fileName;
    /**
     * Passed with fileName to FileUtil.addNumberSuffix to build the on-disk name, so changing it
     * points the task at another file.
     */
    private int fileNameNo;
    private String filePath;
    private String contentDisposition;
    private String mimeType;
    /**
     * Total size in bytes; 0 or less is shown as unknown and gives a 0 percent.
     */
    private long contentLength;
    /**
     * Bytes received so far, divided by contentLength for the row's percent.
     */
    private long downLength;
    private long createTime;
    private long finishTime;
    private int downType;
    /**
     * 2, 3 and 4 get an APK, image or video icon once done; other values keep the FileUtil type
     * icon.
     */
    private int fileType;
    private int wifiOnly;

    private String userAgent;
    private int showState;
    private String packageName;
    private String versionName;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileNameNo() {
        return fileNameNo;
    }

    public void setFileNameNo(int fileNameNo) {
        this.fileNameNo = fileNameNo;
    }

    /**
     * The directory the file is saved in.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getDownLength() {
        return downLength;
    }

    public void setDownLength(long downLength) {
        this.downLength = downLength;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public int getDownType() {
        return downType;
    }

    public void setDownType(int downType) {
        this.downType = downType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(int wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setShowState(int showState) {
        this.showState = showState;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Key under which the row's file icon is cached: the stored id, so each row has its own.
     */
    public String getIconKey() {
        // Tasks with equal ids share one cached icon; two tasks whose id is still 0 would both use
        // "0".
        return String.valueOf(id);
    }
}
