/*
 * Keeps browsing history in the SQLite table history, one row per url with title, visit count,
 * last visit time and a favicon blob. recordVisit either bumps the count and time of an existing
 * row or inserts a new one with count 1, and getRecentHistory reads back the 100 most recent rows.
 * All access goes through openDatabase, which reopens the cached handle after clearHistory closes
 * it.
 */
package com.pelnotix.browser.history.db;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelnotix.browser.util.ImageUtils;
import com.pelnotix.browser.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryDatabase extends SQLiteOpenHelper implements HistoryStore {


    String logTag = "HistoryDatabase";
    private SQLiteDatabase database;
    public HistoryDatabase(Application application) {
        super(application,"historyManager",null,2);
    }

    /**
     * Favicon bytes pass through ImageUtils.bytesToBitmap; the caller positions and closes the
     * cursor.
     */
    private static Bookmark cursorToHistoryItem(Cursor cursor) {
        Bookmark item = new Bookmark();
        item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        item.setVisitTimes(cursor.getLong(cursor.getColumnIndex("visit_times")));
        item.setFavicon(ImageUtils.bytesToBitmap(cursor.getBlob(cursor.getColumnIndex("favicon"))));
        return item;
    }

    /**
     * Stamps the current time rather than the item's own time field, and stores the favicon as
     * bytes via ImageUtils.bitmapToBytes.
     */
    private synchronized void insertHistory(Bookmark item) {
        LogUtils.logDebug(this.logTag,"title="+item.getTitle()+" times="+item.getVisitTimes());
        ContentValues values = new ContentValues();
        values.put("url",item.getUrl());
        values.put("title",item.getTitle());
        values.put("visit_times",item.getVisitTimes());
        values.put("time",System.currentTimeMillis());
        values.put("favicon",ImageUtils.bitmapToBytes(item.getFavicon()));
        openDatabase().insert("history",null, values);
    }

    private synchronized SQLiteDatabase openDatabase() {

        if(database==null || !database.isOpen()) {
            database=this.getWritableDatabase();
        }
        return database;
    }

    /**
     * Closes the handle after deleting; the next openDatabase call sees it closed and opens a
     * fresh one.
     */
    @Override
    public void clearHistory() {

        openDatabase().delete("history",null,null);
        openDatabase().close();
    }

    /**
     * Removes every row whose url equals this one exactly.
     */
    @Override
    public void deleteHistory(String url) {

        SQLiteDatabase db = openDatabase();
        db.delete("history","url = ?",new String[] { url });

    }

    /**
     * Does nothing for an empty or null url or a null favicon; otherwise replaces the favicon on
     * every row with that url.
     */
    @Override
    public void updateFavicon(String url, Bitmap favicon) {
        if (TextUtils.isEmpty(url) || favicon == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("favicon",ImageUtils.bitmapToBytes(favicon));
        SQLiteDatabase db = openDatabase();
        db.update("history",values,"url = ?",new String[] { url });

    }


    /**
     * The lookup only checks that a row exists, so a repeat visit keeps the stored title and
     * favicon and changes only count and time; a null title becomes an empty string on first
     * insert.
     */
    @Override
    public void recordVisit(String url, String title, Bitmap favicon) {

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(false, "history", new String[] { "url" },
                "url = ?", new String[] { url }, null, null, null, "1");
        if (cursor.getCount() > 0) {     //已存在 增加访问次数
            db.execSQL("update history set visit_times=visit_times+1,time = ? where url = ?",
                    new Object[] { String.valueOf(System.currentTimeMillis()), url });
        }else{
            insertHistory(new Bookmark(url, title!= null ?title:"", favicon, 1));
        }

        cursor.close();
    }

    /**
     * Newest first by time, capped at 100 rows.
     */
    @Override
    public List<Bookmark> getRecentHistory() {
        List<Bookmark> list = new ArrayList<>(100);
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query("history", null, null, null, null, null,
                "time DESC","100");
        while (cursor.moveToNext()) {
            Bookmark item = cursorToHistoryItem(cursor);
            list.add(item);
        }
        cursor.close();

        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL("CREATE TABLE history(id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT,title TEXT,visit_times INTEGER,favicon BLOB DEFAULT NULL,time INTEGER)");
    }


    /**
     * Version 2 is set in the constructor; any change drops the table and recreates it empty,
     * losing every stored visit.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database,
                                 int oldVersion, int newVersion) {

        database.execSQL ("DROP TABLE IF EXISTS history" );
        onCreate(database);
    }
}
