/*
 * App-wide access point for four stores, each opened lazily on the application object and held in
 * a static field. getInstance builds the single DataManager on its first call, and that
 * constructor opens the history, bookmark and download stores. The channel store opens only on the
 * first getChannels call. After that, every getter returns the same store object.
 */
package com.pelnotix.browser.data;

import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.download.db.DownloadDao;
import com.pelnotix.browser.download.db.SettingsDatabase;
import com.pelnotix.browser.history.db.HistoryDatabase;
import com.pelnotix.browser.history.db.HistoryStore;
import com.pelnotix.browser.data.bookmark.BookmarkDatabase;
import com.pelnotix.browser.data.channel.ChannelDao;
import com.pelnotix.browser.data.channel.ChannelDatabase;

/**
 * 数据管理统一入口
 * 数据库的创建、访问、管理，是APP级的。而非某个tab级别的。
 */
public class DataManager {
    /**
     * These fields are static, so the stores belong to the class rather than to the instance that
     * opened them.
     */
    private static DataManager instance;
    private static HistoryStore history;
    private static BookmarkDatabase bookmarks;
    private static DownloadDao downloads;
    private static ChannelDao channels;

    /**
     * Opens history, bookmarks and downloads eagerly. Channels are created on first use only.
     */
    private DataManager() {
        //在这里调用DB的初始化方法
        this.getHistory();
        this.getBookmarks();
        this.getDownloads();
    }

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public HistoryStore getHistory() {
        if (history == null) {
            // The stores are opened with the Application, so they are not tied to any single
            // activity.
            history = new HistoryDatabase(StarApplication.getInstance());
        }
        return history;
    }

    public BookmarkDatabase getBookmarks() {
        if (bookmarks == null) {
            bookmarks = new BookmarkDatabase(StarApplication.getInstance());
        }
        return bookmarks;
    }

    public DownloadDao getDownloads() {
        if (downloads == null) {
            // The download store is a SettingsDatabase, returned through its DownloadDao
            // interface.
            downloads = new SettingsDatabase(StarApplication.getInstance());
        }
        return downloads;
    }

    public ChannelDao getChannels() {
        if (channels == null) {
            channels = new ChannelDatabase(StarApplication.getInstance());
        }
        return channels;
    }
}
