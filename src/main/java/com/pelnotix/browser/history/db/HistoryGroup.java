/*
 * Pairs a timestamp with a list of bookmarks; the list is public and may be null, in which case
 * getItemCount reports zero.
 */
package com.pelnotix.browser.history.db;

import java.util.List;

public class HistoryGroup {

    private long timestamp;
    public List<Bookmark> items;

    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setItems(List<Bookmark> items) {
        this.items = items;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
