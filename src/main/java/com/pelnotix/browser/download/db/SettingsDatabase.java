/*
 * Stores download tasks in the SQLite table downmark and implements DownloadDao over it. Every
 * public operation goes through openDatabase, which lazily opens and caches one writable handle.
 * Rows become DownloadTask objects through cursorToDownloadTask and tasks become rows through
 * toContentValues, so both must match the columns made in onCreate. Lookups for the latest entry
 * order by the autoincrement id, so they return the most recently inserted matching row.
 */
package com.pelnotix.browser.download.db;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnotix.browser.activity.childs.down.DownloadTask;
import com.pelnotix.browser.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsDatabase extends SQLiteOpenHelper implements DownloadDao {
	private final String placeholderText;
	private SQLiteDatabase database;

	public SettingsDatabase(Application application) {
		super(application, "DownloadManager", null, 1);
		placeholderText = "未定义";
	}

	/**
	 * Returns at most one row, the highest id whose fileName and fileNameNo both match;
	 * addDownload uses it to detect an existing entry, and the caller must close the cursor.
	 */
	private Cursor queryLatestByNameAndNo(String fileName, String fileNameNo) {
		SQLiteDatabase db = openDatabase();
		return db.query("downmark", null, "fileName=? AND fileNameNo=?", new String[]{fileName, fileNameNo}, null, null, "id DESC ", "1");
	}

	/**
	 * Matches on fileName alone, so among several rows sharing a name the one with the highest id
	 * wins.
	 */
	private Cursor queryLatestByName(String fileName) {
		SQLiteDatabase db = openDatabase();
		return db.query("downmark", null, "fileName=?", new String[]{fileName}, null, null, "id DESC ", "1");
	}

	/**
	 * Reads the cursor's current row by column name; the caller positions the cursor and keeps
	 * ownership of it.
	 */
	private static DownloadTask cursorToDownloadTask(Cursor cursor) {
		DownloadTask item = new DownloadTask();
		item.setId(cursor.getInt(cursor.getColumnIndex("id")));
		item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		item.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
		item.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
		item.setContentDisposition(cursor.getString(cursor.getColumnIndex("contentDisposition")));
		item.setMimeType(cursor.getString(cursor.getColumnIndex("mimetype")));
		item.setContentLength(cursor.getLong(cursor.getColumnIndex("contentLength")));
		item.setDownLength(cursor.getLong(cursor.getColumnIndex("downLength")));
		item.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
		item.setFinishTime(cursor.getLong(cursor.getColumnIndex("finishTime")));
		item.setDownType(cursor.getInt(cursor.getColumnIndex("downType")));
		item.setFileType(cursor.getInt(cursor.getColumnIndex("fileType")));
		item.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifiOnly")));
		item.setFileNameNo(cursor.getInt(cursor.getColumnIndex("fileNameNo")));
		return item;
	}

	/**
	 * Walks the cursor to its end and then closes it, so callers pass a fresh query result and
	 * must not reuse the cursor.
	 */
	private static List<DownloadTask> cursorToDownloadList(Cursor cursor) {
		List<DownloadTask> list = new ArrayList<>();
		while (cursor.moveToNext()) {
			DownloadTask di = cursorToDownloadTask(cursor);
			list.add(di);
		}
		cursor.close();
		return list;
	}

	private int deleteById(String id) {
		SQLiteDatabase db = openDatabase();
		return db.delete("downmark", "id=?", new String[]{id});
	}

	/**
	 * The id is left out so that insert lets SQLite assign the next autoincrement key.
	 */
	private static ContentValues toContentValues(DownloadTask t) {
		ContentValues values = new ContentValues();
		values.put("url", t.getUrl());
		values.put("fileName", t.getFileName());
		values.put("filePath", t.getFilePath());
		values.put("contentDisposition", t.getContentDisposition());
		values.put("mimetype", t.getMimeType());
		values.put("contentLength", t.getContentLength());
		values.put("downLength", t.getDownLength());

		values.put("createTime", t.getCreateTime());
		values.put("finishTime", t.getFinishTime());
		values.put("downType", t.getDownType());

		values.put("fileType", t.getFileType());
		values.put("wifiOnly", t.getWifiOnly());
		values.put("fileNameNo", t.getFileNameNo());


		return values;
	}
	/**
	 * Synchronized so concurrent callers share one handle; a handle found closed is replaced by a
	 * new one.
	 */
	private synchronized SQLiteDatabase openDatabase() {
		if (database == null || !database.isOpen())
			database = this.getWritableDatabase();
		return database;
	}
	/**
	 * Returns the most recently inserted task whose downType is 1 or 2, or null when no row
	 * matches.
	 */
	@Override
	public DownloadTask getLatestDownload() {
		SQLiteDatabase db = openDatabase();

		Cursor cursor = db.query("downmark", null, "downType=? OR downType=?" , new String[] {
				"2", "1" },
				null, null, "id DESC ", "1");

		DownloadTask result = null;
		if (cursor.moveToFirst()) {
			result = cursorToDownloadTask(cursor);
		}

		cursor.close();
		return result;
	}
	/**
	 * Returns the newest row with this file name whatever its fileNameNo, or null if none exists.
	 */
	@Override
	public DownloadTask getDownloadByFileName(String name) {
		Cursor cursor = queryLatestByName(name);
		DownloadTask result = null;
		if (cursor.moveToFirst()) {
			result = cursorToDownloadTask(cursor);
		}
		cursor.close();
		return result;
	}

	/**
	 * Writes downType, downLength and contentLength only when each is positive, so a zero or
	 * negative value leaves that column unchanged; a task with downLength 500 and contentLength 0
	 * updates downLength alone. At least one must be positive, because SQLiteDatabase.update
	 * rejects an empty value set.
	 */
	@Override
	public void updateDownload(DownloadTask task) {
		ContentValues values = new ContentValues();

		if (task.getDownType() > 0)
			values.put("downType", task.getDownType());
		if (task.getDownLength() > 0)
			values.put("downLength", task.getDownLength());
		if (task.getContentLength() > 0)
			values.put("contentLength", task.getContentLength());

		LogUtils.logDebug("DownloadDatabase", "updateDownInfo content length="+task.getContentLength()+"  downType="+task.getDownType());
		SQLiteDatabase db = openDatabase();
		db.update("downmark", values, "id=?", new String[]{task.getId() + ""});
	}
	/**
	 * Deletes every row but keeps the table, so new ids continue past the old ones.
	 */
	@Override
	public void clearDownloads() {
		SQLiteDatabase db = openDatabase();
		db.delete("downmark", null, null);
	}

	/**
	 * Returns false without inserting when a row with the same fileName and fileNameNo exists, and
	 * also when insert reports -1; true means a new row was written.
	 */
	@Override
	public boolean addDownload(DownloadTask t) {

		boolean result = false;
		Cursor cursor = queryLatestByNameAndNo(t.getFileName(), t.getFileNameNo()+"");

		if (cursor.moveToFirst()) {

			cursor.close();
			result = false;
		} else {
			cursor.close();

			ContentValues values = toContentValues(t);
			SQLiteDatabase db = openDatabase();

			long key = db.insert("downmark", null, values);
			if (key != -1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Deletes by id only; true when at least one row was removed.
	 */
	@Override
	public Boolean removeDownload(DownloadTask t) {

		return (deleteById(t.getId() + "") > 0);
	}

	@Override
	public List<DownloadTask> getAllDownloads() {
		SQLiteDatabase db = openDatabase();
		return cursorToDownloadList(db.query("downmark", null, null, null, null, null, "id DESC"));
	}


	@Override
	public void onCreate(SQLiteDatabase database) {

		StringBuilder sb = new StringBuilder();
		// Built with escaped names; each column's name must match the keys used in toContentValues
		// and cursorToDownloadTask.
		sb.append("CREATE TABLE IF NOT EXISTS");
		sb.append(DatabaseUtils.sqlEscapeString("downmark"));
		sb.append("(");

		// AUTOINCREMENT keeps ids from being reused after deletes, which lets the id DESC
		// orderings stand for insertion order.
		sb.append(DatabaseUtils.sqlEscapeString("id"))
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(DatabaseUtils.sqlEscapeString("url"))
				.append(" TEXT,");
		sb.append(DatabaseUtils.sqlEscapeString("fileName"))
				.append(" TEXT,");
		sb.append(DatabaseUtils.sqlEscapeString("filePath"))
				.append(" TEXT,");

		sb.append(DatabaseUtils.sqlEscapeString("mimetype"))
				.append(" TEXT,");
		sb.append(DatabaseUtils.sqlEscapeString("contentDisposition"))
				.append(" TEXT,");

		sb.append(DatabaseUtils.sqlEscapeString("contentLength"))
				.append(" LONG,");
		sb.append(DatabaseUtils.sqlEscapeString("downLength"))
				.append(" LONG,");
		sb.append(DatabaseUtils.sqlEscapeString("createTime"))
				.append(" LONG,");
		sb.append(DatabaseUtils.sqlEscapeString("finishTime"))
				.append(" LONG,");

		sb.append(DatabaseUtils.sqlEscapeString("fileNameNo"))
				.append(" LONG,");

		sb.append(DatabaseUtils.sqlEscapeString("downType"))
				.append(" INTEGER,");
		sb.append(DatabaseUtils.sqlEscapeString("fileType"))
				.append(" INTEGER,");
		sb.append(DatabaseUtils.sqlEscapeString("wifiOnly"))
				.append(" INTEGER");

		sb.append(")");

		database.execSQL(sb.toString());
	}

	/**
	 * Any version change drops the table and recreates it empty, losing every stored download.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		database.execSQL("DROP TABLE IF EXISTS "
				+ DatabaseUtils.sqlEscapeString("downmark"));

		onCreate(database);
	}
}
