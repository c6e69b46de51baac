/*
 * Keeps a list of addresses in a single-column table keyed by ip. makeServerTable opens it lazily
 * and caches the handle in DB. getServers reads the addresses back ordered by rowid, and
 * insertServer adds one unless it is already there. There is no clear(), so the handle lasts for
 * the whole process. Errors show only as an empty list or false.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramero.ChatSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录过的服务器地址：read before any user is logged in, so the file lies in the directory
 * shared by all users (ChatSDK.existOrCreateDBDir2All()).
 */
public class ServerDBWapper {
	final String TABLE_NAME = "server";
	/**
	 * With ip as the primary key, duplicates are rejected, and insertServer turns such a rejection
	 * into a no-op.
	 */
	final String SQL_CREATE_TABLE = "create table " + TABLE_NAME + " (ip varchar(64), primary key(ip) )";

	private static ServerDBWapper instance = null;

	private SQLiteDatabase DB;

	public static ServerDBWapper getInstance() {
		if (null == instance) {
			instance = new ServerDBWapper();
		}
		return instance;
	}

	/**
	 * Opens the file once; the create statement fails harmlessly when the table exists.
	 */
	private boolean makeServerTable() {
		try {
			if (DB != null) {
				return true;
			}
			String dbDir = ChatSDK.Instance().existOrCreateDBDir2All();
			if (dbDir.isEmpty()) {
				return false;
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbDir + "/" + TABLE_NAME, null);
			try {
				// Creating the table fails once it exists; any error here is ignored and the
				// handle is still cached.
				db.execSQL(SQL_CREATE_TABLE);
			} catch (Throwable ex) {
			}
			DB = db;
			return true;
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * 服务器地址，in the order they were first used; empty when none is kept.
	 */
	public List<String> getServers() {
		List<String> list = new ArrayList<String>();
		if (!makeServerTable()) {
			return list;
		}
		try {
			// Ordering by rowid gives insertion order, because an ignored duplicate never gets a
			// new rowid; inserting a, b, a reads back as [a, b].
			Cursor cursor = DB.query(TABLE_NAME, new String[]{"ip"}, null, null, null, null, "rowid");
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			cursor.close();
		} catch (Throwable e) {
		}
		return list;
	}

	/**
	 * An address already kept stays as it is.
	 */
	public boolean insertServer(String ip) {
		if (!makeServerTable()) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("ip", ip);
			DB.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			// Also returns true when the address was already kept and nothing was written.
			return true;
		} catch (Throwable e) {
		}
		return false;
	}
}
