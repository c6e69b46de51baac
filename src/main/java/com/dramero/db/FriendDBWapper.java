/*
 * Every public method first calls makeSettingTable, which opens the file on the first call and
 * keeps the handle in DB; later calls query it directly. Failures are swallowed and show only
 * through the return value (null, "" or false). A full disk also starts ChatSDK's disk-full
 * handling on a new thread.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.ChatSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友的消息免打扰设置：one row per muted contact, in its own SQLite file under the current user's
 * database directory. The handle opens on first use and is kept until clear() drops the singleton.
 */
public class FriendDBWapper {
	final String TABLE_NAME = "friendsetting";
	/**
	 * userId is the primary key, so each contact has at most one row and replace overwrites it.
	 */
	final String SQL_CREATE_TABLE = "create table " + TABLE_NAME + " (userId varchar(50), value varchar(8), primary key(userId) )";

	private static FriendDBWapper instance = null;

	private SQLiteDatabase DB;

	public static FriendDBWapper getInstance() {
		if (null == instance) {
			instance = new FriendDBWapper();
		}
		return instance;
	}

	/**
	 * The next getInstance builds a new wrapper, which opens the file again from whatever
	 * directory ChatSDK reports at that time.
	 */
	public static void clear() {
		instance = null;
	}

	/**
	 * Opens the file once; the create statement fails harmlessly when the table exists.
	 */
	private boolean makeSettingTable() {
		try {
			if (DB != null) {
				return true;
			}
			String dbDir = ChatSDK.Instance().existOrCreateDBDir();
			// An empty path means there is nowhere to keep the file. Nothing is cached, so the
			// next call tries again.
			if (dbDir.isEmpty()) {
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
		} catch (SQLiteFullException e) {
			toDoDiskFull();
		} catch (Throwable ignored) {
		}
		return false;
	}

	private void toDoDiskFull() {
		// The disk-full handler runs on its own thread, so the database call returns without
		// waiting for it.
		new Thread(new Runnable() {
			public void run() {
				ChatSDK.Instance().toDoDiskFull();
			}
		}).start();
	}

	/**
	 * 免打扰的联系人 id；null when the database can't be opened.
	 */
	public List<String> getSetting() {
		if (!makeSettingTable()) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		try {
			// Reads the id of every row. Returning null on a query error lets callers tell a
			// failure apart from an empty list.
			Cursor cursor = DB.query(TABLE_NAME, new String[]{"userId"}, null, null, null, null, null);
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			cursor.close();
		} catch (Throwable e) {
			return null;
		}
		return list;
	}

	/**
	 * 该联系人的设置值（"1" 免打扰）；"" when none is kept.
	 */
	public String getSettingByUserId(String userId) {
		String value = "";
		if (!makeSettingTable()) {
			return value;
		}
		try {
			Cursor cursor = DB.query(TABLE_NAME, new String[]{"value"}, "userId = ?", new String[]{userId}, null, null, null);
			// Only the first row is read; the primary key allows no more than one.
			if (cursor.moveToNext()) {
				value = cursor.getString(0);
			}
			cursor.close();
		} catch (Throwable e) {
		}
		return value;
	}

	public boolean insertSettingByUserId(String userId, String value) {
		if (!makeSettingTable()) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("value", value);
			// replace inserts the contact's row or overwrites it, and a result of -1 means the
			// write failed.
			return DB.replace(TABLE_NAME, null, values) != -1;
		} catch (SQLiteFullException e) {
			toDoDiskFull();
		} catch (Throwable e) {
		}
		return false;
	}

	public boolean deleteSettingByUserId(String userId) {
		if (!makeSettingTable()) {
			return false;
		}
		try {
			// Returns true even when no row matched the id.
			DB.delete(TABLE_NAME, "userId = ?", new String[]{userId});
			return true;
		} catch (Throwable e) {
		}
		return false;
	}
}
