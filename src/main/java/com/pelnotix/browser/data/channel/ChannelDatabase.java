/*
 * SQLite store for home channels in the channelManager database, seeded with two rows when the
 * table is created. getAll returns the stored rows by ascending order_id, followed by an unsaved
 * add entry. updateOrder writes back only order_id, keyed by id. add skips a URL already present
 * and places the new row after the current highest order. All operations run over one writable
 * connection, which getDatabase reopens when it is closed.
 */
package com.pelnotix.browser.data.channel;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import com.pelnotix.browser.R;
import com.pelnotix.browser.util.ImageUtils;
import com.pelnotix.browser.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelDatabase extends SQLiteOpenHelper implements ChannelDao {


    String tag = "ChannelDatabase";

    private SQLiteDatabase database;

    public ChannelDatabase(Application context) {
        super(context, "channelManager", null, 1);
    }

    private static Channel fromCursor(Cursor cursor) {
        Channel c = new Channel();
        // id is read back so that these objects can be matched again in deleteById and
        // updateOrder.
        c.setId(cursor.getInt(cursor.getColumnIndex("id")));
        c.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        c.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        c.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        c.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
        c.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
        c.setAddFrom(cursor.getInt(cursor.getColumnIndex("add_from")));
        c.setOrderId(cursor.getInt(cursor.getColumnIndex("order_id")));
        c.setBgColor(cursor.getInt(cursor.getColumnIndex("bg_color")));
        c.setFavicon(ImageUtils.bytesToBitmap(cursor.getBlob(cursor.getColumnIndex("favicon"))));
        return c;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "channel" + '('
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "url" + " TEXT,"
                + "title" + " TEXT,"
                + "description" + " TEXT,"
                + "author" + " TEXT,"
                + "thumb" + " TEXT,"
                + "order_id" + " INTEGER,"
                + "bg_color" + " INTEGER,"
                + "favicon" + " BLOB DEFAULT NULL,"
                + "add_from" + " INTEGER"
                + ')');
        // Seeding runs inside onCreate, so it happens on first creation and again after onUpgrade
        // drops the table.
        insertDefaultRows(db);
    }

    private void insertDefaultRows(SQLiteDatabase db) {

        ContentValues dh = new ContentValues();
        dh.put("url", "https://m.hao123.com/");
        dh.put("title", "网址导航");
        // The resource id is an int put into a TEXT column, so it is stored and read back as its
        // decimal string. That is the same form add and addAddButton use.
        dh.put("thumb", R.mipmap.home_desktop_default_navigation);
        dh.put("description", "网址导航");
        dh.put("add_from", 2);
        dh.put("bg_color", Color.WHITE);
        // Orders 1 and 2 put these two rows first, and a later add continues at 3.
        dh.put("order_id", 1);
        db.insert("channel", null, dh);

        ContentValues bd = new ContentValues();
        bd.put("url", "https://m.baidu.com/");
        bd.put("title", "百度一下");
        bd.put("thumb", R.mipmap.home_desktop_default_baidu);
        bd.put("description", "百度一下");
        bd.put("add_from", 2);
        bd.put("bg_color", Color.WHITE);
        bd.put("order_id", 2);
        db.insert("channel", null, bd);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards user-added channels, and only the two defaults are seeded
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + "channel");
        onCreate(db);
    }


    private synchronized SQLiteDatabase getDatabase() {
        if (this.database == null || !this.database.isOpen()) {
            this.database = this.getWritableDatabase();
        }
        return this.database;
    }

    /**
     * id is left out so that AUTOINCREMENT assigns it. The passed Channel keeps its own id, which
     * stays 0 for a new object.
     */
    private synchronized void insertChannel(Channel channel) {
        ContentValues cv = new ContentValues();
        cv.put("url", channel.getUrl());
        cv.put("title", channel.getTitle());
        cv.put("thumb", channel.getThumb());
        cv.put("description", channel.getDescription());
        cv.put("author", channel.getAuthor());
        cv.put("add_from", channel.getAddFrom());
        cv.put("bg_color", channel.getBgColor());
        cv.put("order_id", channel.getOrderId());
        cv.put("favicon", ImageUtils.bitmapToBytes(channel.getFavicon()));
        getDatabase().insert("channel", null, cv);
    }

    /**
     * This entry is built in memory on each call and never stored. Its id and order stay 0, so it
     * never matches a table row.
     */
    private void addAddButton(List<Channel> result){
        Channel channel = new Channel();
        channel.setAddFrom(2);
        channel.setUrl("https://m.hao123.com/");
        channel.setTitle("添加");
        channel.setThumb(String.valueOf(R.mipmap.home_desktop_add_channel));
        channel.setBgColor(Color.WHITE);
        if(result != null)
            result.add(channel);
    }
    /**
     * Returns the row with the highest order_id, or null when the table is empty.
     */
    private synchronized Channel getLastChannel() {

        Channel channel = null;
        Cursor c = getDatabase().query(
                "channel",
                null,
                null,
                null,
                null,
                null,
                "order_id DESC",
                "1");

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            channel = fromCursor(c);
        }
        c.close();

        return channel;
    }

    /// <summary>
    /// 获取所有的频道列表
    /// </summary>
    @Override
    public synchronized List<Channel> getAll() {
        List<Channel> result = new ArrayList<>();
        Cursor c = getDatabase().query(
                "channel",
                null,
                null,
                null,
                null,
                null,
                "order_id ASC");
        while (c.moveToNext()) {
            Channel channel = fromCursor(c);
            result.add(channel);
        }
        c.close();

        // The add entry goes after the stored rows, so the list has one more item than the table
        // and is never empty.
        addAddButton(result);
        return result;
    }

    @Override
    public void deleteById(String id) {
        // The text id is compared with the INTEGER column, whose affinity turns "3" into 3. An
        // unknown id deletes nothing, and the remaining rows keep their order_id values.
        getDatabase().delete(
                "channel",
                "id = ?",
                new String[]{id});
    }

    @Override
    public void updateOrder(List<Channel> list) {
        // Each channel is a separate update keyed by id. The add entry has id 0, which
        // AUTOINCREMENT does not assign, so it matches no row. A null or empty list writes
        // nothing.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                Channel channel = list.get(i);
                ContentValues cv = new ContentValues();
                cv.put("order_id", channel.getOrderId());
                getDatabase().update(
                        "channel",
                        cv,
                        "id = ?",
                        new String[]{channel.getId() + ""});
            }
        }
    }

    /// <summary>
    /// 添加一个频道
    /// </summary>
    /// <param name="channel">频道信息</param>
    @Override
    public boolean add(Channel channel) {
        boolean result = false;

        // The duplicate check uses the exact URL only, with no trailing-slash variant.
        Cursor c = getDatabase().query(
                false,
                "channel",
                new String[]{"url"},
                "url = ?",
                new String[]{channel.getUrl()},
                null,
                null,
                null,
                "1");

        if (c.getCount() <= 0) {
            Channel last = getLastChannel();
            if(last != null) {
                // If the highest order is 2, the new channel gets 3. An empty table gives 1.
                channel.setOrderId(last.orderId + 1);
            }else{
                channel.setOrderId(1);
            }

            // Any thumb the caller set is replaced by a random color value written as text.
            channel.setThumb(String.valueOf(ViewUtils.randomColor()));
            insertChannel(channel);
            // True means no duplicate was found and the insert was issued. insertChannel does not
            // report the insert's own outcome.
            result = true;
        }
        c.close();

        return result;
    }
}
