/*
 * Holds one bookmark or history entry: url, title, description, favicon, visit count, timestamp
 * and layout fields. Ordering goes through compareItems, by title ignoring case and then by url,
 * while equals and hashCode use url, title, description, state, flags and pinned. The string
 * setters turn null into an empty string, matching the field defaults, so equality checks can call
 * methods on those strings directly.
 */
package com.pelnotix.browser.history.db;

import android.graphics.Bitmap;

import com.pelnotix.browser.util.Preconditions;

public class Bookmark implements Comparable {
    private String url = "";
    private String title = "";
    private String description = "";
    private Bitmap favicon = null;
    private int state = 0;
    private int flags = 0;
    private boolean pinned = false;
    private long visitTimes;

    private long time;
    private String folder = "";
    private int position = 0;
    private int imageId = 0;

    public Bookmark() {
    }

    public Bookmark(String url, String title,
                    Bitmap favicon, long visitTimes) {
        Preconditions.requireNonNull(url);
        Preconditions.requireNonNull(title);
        this.url = url;
        this.title = title;
        this.favicon = favicon;
        this.visitTimes = visitTimes;
    }

    /**
     * Titles compare case-insensitively, so "Docs" and "docs" tie and the case-sensitive url
     * comparison decides; the sign follows the compareTo convention.
     */
    public int compareItems(Bookmark other) {
        int i = title.compareToIgnoreCase(other.title);
        if (i == 0)
            i = url.compareTo(other.url);
        return i;
    }

    public long getTime() {
        return time;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }

    public void setDescription(String value) {
        String str = value;
        if (value == null)
            str = "";
        description = str;
    }

    public long getVisitTimes() {
        return visitTimes;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setVisitTimes(long visit_times) {
        this.visitTimes = visit_times;
    }

    public void setUrl(String value) {
        String str = value;
        if (value == null)
            str = "";
        url = str;
    }

    public int getFlags() {
        return flags;
    }

    public void setTitle(String value) {
        String str = value;
        if (value == null)
            str = "";
        title = str;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder == null ? "" : folder;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Drawable shown for the bookmark when it has no favicon.
     */
    public void setImageId(int imageId) {
        this.imageId = imageId;
    }


    /**
     * Casts the argument, so comparing against a non-Bookmark throws ClassCastException. Two
     * bookmarks can compare as zero yet be unequal when description, state, flags or pinned
     * differ.
     */
    public int compareTo(Object object) {
        return compareItems((Bookmark) object);
    }

    /**
     * Favicon, visit count, time, folder, position and image id take no part, so entries differing
     * only in those are equal.
     */
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if ((object == null) || (getClass() != object.getClass()))
            return false;
        Bookmark other = (Bookmark) object;
        return (state == other.state)
                && (flags == other.flags)
                && (pinned == other.pinned)
                && url.equals(other.url)
                && title.equals(other.title)
                && description.equals(other.description);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Combines the same six fields as equals in a multiply-by-31 chain, pinned counting as 1 or 0,
     * so equal bookmarks hash alike.
     */
    public int hashCode() {
        int n = 31 * (31 * (31 * (31 * url.hashCode() + title.hashCode())
                + description.hashCode())
                + state)
                + flags;
        int j = pinned ? 1 : 0;
        return n * 31 + j;
    }

    public String toString() {
        return title;
    }
}
