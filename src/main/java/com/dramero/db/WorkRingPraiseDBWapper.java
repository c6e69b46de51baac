/*
 * Keeps praise records for work-ring talks in their own SQLite file, behind a lazily created
 * singleton that caches one connection. It uses the same open, existence-check and disk-full
 * handling as the situation wrapper. Readers query by praise id or by talkId. getPraises fills
 * each praise's name from ChatSDK's user lookup rather than the stored userName. Deletes run in a
 * transaction and return true when the database file does not exist yet.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.bean.Praise;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkRingPraiseDBWapper {

	/**
	 * The key is the pair (id, talkId), so one praise id may appear under several talks.
	 */
	final String SQL_CREATE_TABLE = "create table workring_praise (id varchar(50), talkId varchar(50), "
			+ "userId varchar(64), userName varchar(64), time varchar(32), " +
					"updateTime varchar(32), primary key(id,talkId) )";
	final String TABLE_NAME = "workring_praise";

	private static WorkRingPraiseDBWapper instance = null;

	/**
	 * Cached connection that makeSettingTable sets once and every method then reuses.
	 */
	private SQLiteDatabase friend2DB = null;

	/**
	 * Deletes return true and readers return null or an empty list when this file is missing, so
	 * they never create the database.
	 */
	private boolean isExistSetting() {
		String path = ChatSDK.Instance().getContext()
				.getExternalFilesDir("").getAbsolutePath()
				+ "/TCXLIFE/OA/"
				+ ChatSDK.Instance().getCurrentUser()
				+ "/"
				+ COMMON_DATA.myUserInfo.cId + "/" + TABLE_NAME;
		File file = new File(path);
		if (!file.exists())
			return false;
		return true;
	}

	public static void clear() {
		WorkRingPraiseDBWapper.instance = null;
	}

	// 数据库连接
	private boolean makeSettingTable() {
		try {
			// Returns early once a connection is cached.
			if (null != this.friend2DB) return true;

			String basePath = ChatSDK.Instance().existOrCreateDBDir();
			if (basePath.isEmpty()) return false;
			String path = basePath + "/" + TABLE_NAME;				

			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
			if (null != db) {
				try {
					// This fails after the first run because the table already exists. The error
					// is caught, so the connection is still stored and reported as usable.
					db.execSQL(SQL_CREATE_TABLE);
				} catch( SQLiteFullException e) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								ChatSDK.Instance().toDoDiskFull();
							}
						}).start();
					e.printStackTrace();
				} catch( Throwable e) {
					e.printStackTrace();
				}
				this.friend2DB = db;
				return true;
			} else return false;
		} catch( SQLiteFullException e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			return false;
		} catch( Throwable e) {
			return false;
		}

	}

	public static WorkRingPraiseDBWapper getInstance() {
		if (null == WorkRingPraiseDBWapper.instance) {
			WorkRingPraiseDBWapper.instance = new WorkRingPraiseDBWapper();
		}
		return WorkRingPraiseDBWapper.instance;
	}

	public WorkRingPraiseDBWapper() {
	}

	/**
	 * Returns an empty Praise when nothing matches. If several talks share this id, the fields
	 * come from the last row the cursor returns.
	 */
	public Praise getPraiseByPraiseId(String praiseId){
		if (!this.isExistSetting())
			return null;

		if (!makeSettingTable()) {
			return null;
		}
		SQLiteDatabase db = this.friend2DB;
		Praise p = new Praise();
		Cursor cursor = db.query(TABLE_NAME, new String[]{"id,talkId,userId,userName,time,updateTime"},
				"id = ?",new String[]{praiseId}, null, null, null, null);
		while(cursor.moveToNext()){
			String id = cursor.getString(0);
			String talkId = cursor.getString(1);
			String userId = cursor.getString(2);
			String userName = cursor.getString(3);
			String time = cursor.getString(4);
			String updateTime = cursor.getString(5);
			p.id = id;
			p.talkId = talkId;
			p.userId = userId;
			p.name = userName;
			p.time = time;
			p.updateTime = updateTime;
		}
		cursor.close();
		return p;
	}
	
	/**
	 * Rows come back in no fixed order.
	 */
	public List<Praise> getPraises(String talkId) {
		List<Praise> praises = new ArrayList<Praise>();
		if (!isExistSetting())
			return praises;

		if (!makeSettingTable()) {
			return praises;
		}
		SQLiteDatabase db = this.friend2DB;
		
		Cursor cursor = db.query(TABLE_NAME, new String[]{"id,talkId,userId,userName,time,updateTime"},
				"talkId = ?",new String[]{talkId}, null, null, null, null);

		while (cursor.moveToNext()) {
			Praise pr = new Praise();
			String id = cursor.getString(0);
			String talkId1 = cursor.getString(1);
			String userId = cursor.getString(2);
			cursor.getString(3);
			String time = cursor.getString(4);
			String updateTime = cursor.getString(5);
			
			// the stored name is ignored; the current nick comes from the user lookup
			User u = ChatSDK.Instance().getUserByUserId(userId);
			// A praise whose user cannot be found is left out, so the list can be shorter than the
			// number of stored rows.
			if(u == null) continue;
			pr.id = id;
			pr.talkId = talkId1;
			pr.userId = userId;
			pr.name = u.getNick();
			pr.time = time;
			pr.updateTime = updateTime;
			praises.add(pr);
		}
		cursor.close();
		return praises;
	}
	
	/**
	 * makeSettingTable is inside the try block here. If a failure happens after beginTransaction,
	 * the catch blocks call endTransaction, so the transaction does not stay open on this
	 * connection.
	 */
	public boolean insertPraise(Praise praise){
		try {
			if (!this.makeSettingTable())
				return false;
			SQLiteDatabase db = this.friend2DB;
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("id", praise.id);
			values.put("talkId", praise.talkId);
			values.put("userId", praise.userId);
			values.put("userName", praise.name);
			values.put("time", praise.time);
			values.put("updateTime", praise.updateTime);
			db.insert(TABLE_NAME, null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch( SQLiteFullException e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			e.printStackTrace();
			if (this.friend2DB != null && this.friend2DB.inTransaction())
				this.friend2DB.endTransaction();
		} catch( Throwable e) {
			e.printStackTrace();
			if (this.friend2DB != null && this.friend2DB.inTransaction())
				this.friend2DB.endTransaction();
		}
		return false;
	}

	/**
	 * Removes the praise id from every talk it appears under, because talkId is not part of the
	 * condition.
	 */
	public boolean deletePraiseByPraiseId(String praiseId) {
		if (!this.isExistSetting())
			return true;

		if (!makeSettingTable())
			return false;

		SQLiteDatabase db = this.friend2DB;

		try {
			db.beginTransaction();
			db.delete(TABLE_NAME, "id=?",new String[]{praiseId});
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch( SQLiteFullException e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			e.printStackTrace();
			// Ending the transaction without marking it successful rolls the delete back.
			db.endTransaction();
		} catch( Throwable e) {
			e.printStackTrace();
			db.endTransaction();
		}
		return false;
	}
	
	/**
	 * Removes all praises for one talk. Returns true if the delete runs without an exception, even
	 * when no row matched.
	 */
	public boolean deletePraiseByTalkId(String talkId) {
		if (!this.isExistSetting())
			return true;

		if (!makeSettingTable())
			return false;

		SQLiteDatabase db = this.friend2DB;

		try {
			db.beginTransaction();
			db.delete(TABLE_NAME, "talkId=?",new String[]{talkId});
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch( SQLiteFullException e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			e.printStackTrace();
			db.endTransaction();
		} catch( Throwable e) {
			e.printStackTrace();
			db.endTransaction();
		}
		return false;
	}
	
}
