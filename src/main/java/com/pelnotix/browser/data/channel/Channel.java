/*
 * Serializable record for one channel row. Its public fields mirror the table columns, and the
 * accessors read and write those fields directly. The favicon is the exception: it lives only in a
 * private Bitmap field.
 */
package com.pelnotix.browser.data.channel;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Channel implements Serializable{
    //表字段
    public int id;
    public String url;
    public String title;
    /**
     * Holds a number as text. The seeded rows store a drawable resource id here, and
     * ChannelDatabase.add replaces it with a random color value.
     */
    public String thumb;
    public String description;
    public String author;
    /**
     * Sort key. getAll lists channels in ascending order, and add assigns one more than the
     * current highest.
     */
    public int orderId;
    public int bgColor;
    /**
     * Set to 2 on the seeded rows and on the add entry.
     */
    public int addFrom;

    private Bitmap favicon = null;

    public String getDescription() {
        return description;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumb() {
        return thumb;
    }

    public void setAddFrom(int addFrom) {
        this.addFrom = addFrom;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getAddFrom() {
        return addFrom;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    public String getTitle() {
        return title;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getId() {
        return id;
    }

    public int getOrderId() {
        return orderId;
    }
}
