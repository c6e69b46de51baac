/*
 * Uses the same lazy-open pattern as the contact settings: getSetting calls makeSettingTable,
 * which opens the file once and keeps it in DB, then reads every groupId. Only reading is offered
 * here. Errors are swallowed, and a full disk while creating the table starts ChatSDK's disk-full
 * handling on a new thread.
 */
package com.dramero.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.ChatSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 群的消息免打扰设置：one row per muted group, in its own SQLite file under the current user's
 * database directory.
 */
public class GroupDBWapper {
	final String TABLE_NAME = "groupsetting";
	/**
	 * groupId is the primary key, so each group has at most one row.
	 */
	final String SQL_CREATE_TABLE = "create table " + TABLE_NAME + " (groupId varchar(50), value varchar(8), primary key(groupId) )";

	private static GroupDBWapper instance = null;

	private SQLiteDatabase DB;

	public static GroupDBWapper getInstance() {
		if (null == instance) {
			instance = new GroupDBWapper();
		}
		return instance;
	}

	/**
	 * The next getInstance opens the database again from the directory ChatSDK reports at that
	 * time.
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
			if (dbDir.isEmpty()) {
				// Nothing is cached when the path is empty, so a later call tries again.
				return false;
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbDir + "/" + TABLE_NAME, null);
			try {
				db.execSQL(SQL_CREATE_TABLE);
			} catch (SQLiteFullException ex1) {
				new Thread(new Runnable() {
					public void run() {
						ChatSDK.Instance().toDoDiskFull();
					}
				}).start();
			} catch (Throwable ex2) {
			}
			DB = db;
			return true;
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * 免打扰的群 id；null when the database can't be opened.
	 */
	public List<String> getSetting() {
		if (!makeSettingTable()) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		try {
			Cursor cursor = DB.query(TABLE_NAME, new String[]{"groupId"}, null, null, null, null, null);
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			cursor.close();
		} catch (Throwable e) {
			// Null means the query failed, while an empty list means no group is kept, so callers
			// can tell the two apart.
			return null;
		}
		return list;
	}
}
