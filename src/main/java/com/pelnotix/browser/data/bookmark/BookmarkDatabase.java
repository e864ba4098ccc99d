/*
 * SQLite store for bookmarks, kept in one table of the bookmarkManager database. fromCursor and
 * toValues map rows to Bookmark objects, and ImageUtils converts favicons to and from blobs. URL
 * lookups and deletes treat a URL with and without a trailing slash as the same bookmark, so add
 * rejects either form once one of them is stored. All operations share one writable connection,
 * which getDatabase reopens when it is closed.
 */
package com.pelnotix.browser.data.bookmark;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnotix.browser.R;
import com.pelnotix.browser.history.db.Bookmark;
import com.pelnotix.browser.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import static android.database.DatabaseUtils.sqlEscapeString;

public class BookmarkDatabase extends SQLiteOpenHelper implements BookmarkDao {

    private final String defaultTitle = "未定义";
    private SQLiteDatabase database;

    public BookmarkDatabase(Application context) {
        super(context, "bookmarkManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sqlEscapeString wraps each name in single quotes, which SQLite takes here as the plain
        // identifier. That is why the other queries can use bare names such as bookmark and url.
        db.execSQL("CREATE TABLE " + sqlEscapeString("bookmark") + '('
                + sqlEscapeString("id") + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + sqlEscapeString("url") + " TEXT,"
                + sqlEscapeString("title") + " TEXT,"
                + sqlEscapeString("favicon") + " BLOB DEFAULT NULL,"
                + sqlEscapeString("folder") + " TEXT,"
                + sqlEscapeString("position") + " INTEGER"
                + ')');
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table, so every stored bookmark is lost before onCreate
        // rebuilds it.
        db.execSQL("DROP TABLE IF EXISTS " + sqlEscapeString("bookmark"));
        onCreate(db);
    }



    private static Bookmark fromCursor(Cursor c) {
        Bookmark bookmark = new Bookmark();
        // Every loaded bookmark gets this same image id, and the id column is never read into the
        // object.
        bookmark.setImageId(R.drawable.title_bar_refresh_cloase_icon);
        bookmark.setUrl(c.getString(c.getColumnIndex("url")));
        bookmark.setTitle(c.getString(c.getColumnIndex("title")));
        bookmark.setFolder(c.getString(c.getColumnIndex("folder")));
        bookmark.setPosition(c.getInt(c.getColumnIndex("position")));
        bookmark.setFavicon(ImageUtils.bytesToBitmap(c.getBlob(c.getColumnIndex("favicon"))));
        return bookmark;
    }

    private static String toggleTrailingSlash(String url) {
        // Flips one trailing slash: "a/b/" becomes "a/b", "a/b" becomes "a/b/", and an empty
        // string becomes "/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url + '/';
    }

    private Cursor queryByUrl(String url) {
        Cursor cursor = getDatabase().query("bookmark",
                null,
                "url=?",
                new String[]{url},
                null,
                null,
                null,
                "1");
        // The other slash form is tried only when there is no exact match, so an exact row always
        // wins. The caller must close whichever cursor comes back.
        if (cursor.getCount() == 0) {
            cursor.close();
            url = toggleTrailingSlash(url);
            cursor = getDatabase().query("bookmark",
                    null,
                    "url=?",
                    new String[]{url},
                    null,
                    null,
                    null,
                    "1");
        }

        return cursor;
    }

    private static List<Bookmark> readAll(Cursor cursor) {
        List<Bookmark> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * All rows with the exact URL are removed first. The slash-flipped form is deleted only when
     * that finds nothing, so the returned count covers just one form.
     */
    private int deleteByUrl(String url) {
        int deletedCount = getDatabase().delete("bookmark", "url=?",
                new String[]{url});
        if (deletedCount == 0) {
            url = toggleTrailingSlash(url);
            deletedCount = getDatabase().delete("bookmark", "url=?",
                    new String[]{url});
        }
        return deletedCount;
    }

    private static ContentValues toValues(Bookmark bookmark) {
        ContentValues values = new ContentValues(4);
        values.put("title", bookmark.getTitle());
        values.put("url", bookmark.getUrl());
        values.put("folder", bookmark.getFolder());
        values.put("position", bookmark.getPosition());
        values.put("favicon", ImageUtils.bitmapToBytes(bookmark.getFavicon()));
        return values;
    }



    /**
     * Synchronized so that concurrent callers share one connection object. A closed connection is
     * replaced.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (this.database == null || !this.database.isOpen()) {
            this.database = this.getWritableDatabase();
        }
        return this.database;
    }

    public void clear() {
        // Empties the table but keeps it in place. AUTOINCREMENT ids are not reused after this.
        getDatabase().delete("bookmark", null, null);
    }

    @Override
    public boolean add(Bookmark bookmark) {
        // Returns false for a duplicate in either slash form. Otherwise it returns true unless the
        // insert reports failure with -1.
        Cursor cursor = queryByUrl(bookmark.getUrl());
        if (cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        cursor.close();
        return getDatabase().insert("bookmark", null, toValues(bookmark))
                != -1;
    }

    public Boolean removeBookmark(Bookmark bookmark) {
        // Returns true when at least one row matched either slash form. The result is boxed.
        return deleteByUrl(bookmark.getUrl()) > 0;
    }

    public List<Bookmark> getAll() {
        // Newest first, since ids only grow under AUTOINCREMENT. readAll closes the cursor.
        return readAll(getDatabase().query("bookmark",
                null,
                null,
                null,
                null,
                null,
                "id DESC"));
    }

}
