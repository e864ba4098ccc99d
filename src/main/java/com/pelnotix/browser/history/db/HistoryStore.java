/*
 * Declares history operations: recording a visit, updating a favicon, deleting by url or entirely,
 * and reading recent entries.
 */
package com.pelnotix.browser.history.db;

import android.graphics.Bitmap;

import java.util.List;

public interface HistoryStore {
    public void clearHistory();
    public void deleteHistory(String url);

    public void updateFavicon(String url, Bitmap favicon);

    public void recordVisit(String url, String title, Bitmap favicon);
    public List<Bookmark> getRecentHistory();
}
