/*
 * Declares persistence operations for download tasks: fetching the newest or a named entry,
 * partial update, insert, removal of one or all, and listing.
 */
package com.pelnotix.browser.download.db;

import com.pelnotix.browser.activity.childs.down.DownloadTask;

import java.util.List;

public interface DownloadDao {
	public DownloadTask getLatestDownload();
	public DownloadTask getDownloadByFileName(String name);
	public void updateDownload(DownloadTask task);
	public void clearDownloads();
	public boolean addDownload(DownloadTask item);
	public Boolean removeDownload(DownloadTask item);
	public List<DownloadTask> getAllDownloads();
}
