/*
 * Opens the per-user SQLite database that holds contacts, friends, blocked users, departments,
 * groups, group members, friend invitations and sync timestamps, and creates all eight tables the
 * first time the file is made. The file name is fixed when the single shared helper is built, so
 * clear() or closeDB() must run before getInstance() will point at another user's database.
 */
package com.dramero.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Stays at 1, and onUpgrade does nothing, so a schema change here never reaches an existing
	 * database file.
	 */
	private static final int DATABASE_VERSION = 1;

	private static DbOpenHelper instance;

	private static final String USERNAME_TABLE_CREATE = "CREATE TABLE "
			+ "uers" + " ("
			+ "userName TEXT, headUrl TEXT, "
			+ "bgUrl TEXT, skin TEXT, sex TEXT, sign TEXT,"
			+ " countryId TEXT, provinceId TEXT, cityId TEXT, "
			+ "emailUrl TEXT, pubEmailUrl TEXT, tel TEXT, diskUrl TEXT,"
			+ " companyId TEXT, departId TEXT, orderNO int, unread int, userId TEXT PRIMARY KEY);";

	private static final String FRIEND_TABLE_CREATE = "CREATE TABLE "
			+ "friends" + " ("
			+ "userName TEXT, headUrl TEXT, "
			+ "bgUrl TEXT, skin TEXT, sex TEXT, sign TEXT,"
			+ " countryId TEXT, provinceId TEXT, cityId TEXT, "
			+ "emailUrl TEXT, pubEmailUrl TEXT, tel TEXT, diskUrl TEXT,"
			+ " companyId TEXT, departId TEXT, orderNO int, unread int, userId TEXT PRIMARY KEY);";

	private static final String BLACK_TABLE_CREATE = "CREATE TABLE "
			+ "blacks" + " ("
			+ "userName TEXT, headUrl TEXT, "
			+ "bgUrl TEXT, skin TEXT, sex TEXT, sign TEXT,"
			+ " countryId TEXT, provinceId TEXT, cityId TEXT, "
			+ "emailUrl TEXT, pubEmailUrl TEXT, tel TEXT, diskUrl TEXT,"
			+ " companyId TEXT, departId TEXT, orderNO int, unread int, userId TEXT PRIMARY KEY);";

	private static final String INIVTE_MESSAGE_TABLE_CREATE = "CREATE TABLE "
			+ "new_friends_msgs"
			+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, groupid TEXT, groupname TEXT, reason TEXT, status INTEGER, isInviteFromMe INTEGER, time TEXT); ";

	private static final String GROUP_TABLE_CREATE = "CREATE TABLE "
			+ "groups"
			+ " (groupId TEXT PRIMARY KEY, groupName TEXT, groupHeadUrl TEXT, groupDesc TEXT, groupType TEXT);";

	private static final String DEPART_TABLE_CREATE = "CREATE TABLE "
			+ "departments"
			+ " (departName TEXT, departDesc TEXT, parentDepartId TEXT, departOrder int, departId TEXT PRIMARY KEY);";

	private static final String GROUPMEMBERS_TABLE_CREATE = "CREATE TABLE "
			+ "groupmembers"
			+ " (groupId TEXT, userId TEXT, type TEXT,userName TEXT, headUrl TEXT, "
			+ "bgUrl TEXT, skin TEXT, sex TEXT, sign TEXT,"
			+ " countryId TEXT, provinceId TEXT, cityId TEXT, "
			+ "emailUrl TEXT, pubEmailUrl TEXT, tel TEXT, diskUrl TEXT,"
			+ " companyId TEXT, departId TEXT, createTime TEXT, PRIMARY KEY(groupId,userId));";

	private static final String AsyncTime_TABLE_CREATE = "CREATE TABLE "
			+ "AsyncTime"
			+ " (departLastTime TEXT, userLastTime TEXT, groupLastTime TEXT, userMessageLastTime TEXT, groupMessageLastTime TEXT, myDeviceMessageLastTime TEXT, friendLastTime TEXT, blackLastTime TEXT, userId TEXT PRIMARY KEY);";

	private DbOpenHelper(Context context) {
		super(context, getUserDatabaseName(), null, DATABASE_VERSION);
	}

	/**
	 * Keeps the application context rather than the caller's, so the shared helper does not hold
	 * on to a short-lived context.
	 */
	public static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	public static void clear() { instance = null; }

	/**
	 * Joins the current user and the company id with no separator; for example, user "u1" and
	 * company "c9" give "u1c9_dramero.db".
	 */
	private static String getUserDatabaseName() {
		return ChatSDK.getCurrentUser() + COMMON_DATA.myUserInfo.cId + "_dramero.db";
	}

	/**
	 * Called by SQLiteOpenHelper only when the database file is first created, so all eight tables
	 * are made together in one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AsyncTime_TABLE_CREATE);
		db.execSQL(DEPART_TABLE_CREATE);
		db.execSQL(USERNAME_TABLE_CREATE);
		db.execSQL(FRIEND_TABLE_CREATE);
		db.execSQL(BLACK_TABLE_CREATE);
		db.execSQL(GROUP_TABLE_CREATE);
		db.execSQL(GROUPMEMBERS_TABLE_CREATE);
		db.execSQL(INIVTE_MESSAGE_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Works on the shared static instance rather than on this object. Getting the writable
	 * database opens it, if needed, just so it can be closed; the instance is then dropped even if
	 * closing failed.
	 */
	public void closeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (SQLiteFullException e) {
				new Thread(new Runnable() {
					public void run() {
						ChatSDK.Instance().toDoDiskFull();
					}
				}).start();
				e.printStackTrace();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			instance = null;
		}
	}
}
