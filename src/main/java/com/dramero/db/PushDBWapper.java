/*
 * Reads and writes one unread count per key in the lazily opened database. Both public methods
 * call makePushTable first, which opens the file once and keeps the handle. When the database
 * can't be opened, a read falls back to 0 and a write is dropped without notice. A full disk
 * during create or write hands over to ChatSDK's disk-full handling on its own thread.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.ChatSDK;

/**
 * 推送未读数：the unread counters of the fixed entries (item_newsituation_circle,
 * item_new_friends, item_my_friends), one row each, under the current user's database directory.
 */
public class PushDBWapper {
	final String TABLE_NAME = "push";
	/**
	 * The primary key allows one count per key, and replace overwrites it.
	 */
	final String SQL_CREATE_TABLE = "create table " + TABLE_NAME + " (userId varchar(50), unread int, primary key(userId) )";

	private static PushDBWapper instance = null;

	private SQLiteDatabase DB;

	public static PushDBWapper getInstance() {
		if (null == instance) {
			instance = new PushDBWapper();
		}
		return instance;
	}

	/**
	 * The next getInstance opens the file again from the directory ChatSDK reports at that time.
	 */
	public static void clear() {
		instance = null;
	}

	/**
	 * Opens the file once; the create statement fails harmlessly when the table exists.
	 */
	private boolean makePushTable() {
		try {
			if (DB != null) {
				return true;
			}
			String dbDir = ChatSDK.Instance().existOrCreateDBDir();
			if (dbDir.isEmpty()) {
				// Nothing is cached when the path is empty, so later calls try again.
				return false;
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbDir + "/" + TABLE_NAME, null);
			try {
				db.execSQL(SQL_CREATE_TABLE);
			} catch (SQLiteFullException ex1) {
				toDoDiskFull();
			} catch (Throwable ex2) {
			}
			DB = db;
			return true;
		} catch (Throwable ignored) {
		}
		return false;
	}

	private void toDoDiskFull() {
		new Thread(new Runnable() {
			public void run() {
				ChatSDK.Instance().toDoDiskFull();
			}
		}).start();
	}

	/**
	 * 0 when no count is kept.
	 */
	public int getUnreadCountByUserId(String userId) {
		int count = 0;
		if (!makePushTable()) {
			// A database that can't be opened and a missing row both give 0, so callers can't tell
			// them apart.
			return count;
		}
		try {
			Cursor cursor = DB.query(TABLE_NAME, new String[]{"unread"}, "userId = ?", new String[]{userId}, null, null, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		} catch (Throwable e) {
		}
		return count;
	}

	public void updateUnReadCountByUserId(String userId, int unread) {
		if (!makePushTable()) {
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("unread", unread);
			// Stores the value as given and replaces any earlier count; writing 0 after 5 leaves
			// 0, not 5.
			DB.replace(TABLE_NAME, null, values);
		} catch (SQLiteFullException e) {
			toDoDiskFull();
		} catch (Throwable e) {
		}
	}
}
