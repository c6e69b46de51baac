/*
 * Stores the work-ring "new situation" records in a per-table SQLite file and maps each row to and
 * from a NewSituation bean. A lazily created singleton caches one database connection, which
 * makeSettingTable opens (creating the table) on first need. Readers and deletes first check
 * isExistSetting and skip the database when the file is absent, while insertNewSituation opens or
 * creates it regardless. Failures surface as false, null or empty results, and a full disk also
 * triggers ChatSDK's disk-full handler on a background thread. Deleting a record by id also asks
 * the comment and praise wrappers to delete by that same id.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.NewSituation;
import com.dramero.bean.UserImgs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkRingNewStuationWapper {

	/**
	 * The id column is the primary key, so each id has at most one row. Every column is text, so
	 * the updateTime comparisons and ordering below are text comparisons.
	 */
	final String SQL_CREATE_TABLE = "create table workring_newstuation (id varchar(50) primary key, talkId varchar(50), userId varchar(64),replyTo varchar(64),"
			+ "type varchar(1),comments varchar(1024),talkUserId varchar(64),talkUserName varchar(64),content varchar(1024),pics varchar(1024),time varchar(32),updateTime varchar(32))";
	
	final String TABLE_NAME = "workring_newstuation";

	private static WorkRingNewStuationWapper instance = null;

	/**
	 * Connection opened by makeSettingTable and reused by every query until the singleton is
	 * cleared.
	 */
	private SQLiteDatabase friend2DB = null;


	/**
	 * Returns true only if a file exists at this path under the app's external files directory,
	 * keyed by current user and cId. Readers return empty and deletes return true when it is
	 * missing, so neither creates a database.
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

	/**
	 * The next getInstance builds a new wrapper, which opens its own connection on first use.
	 */
	public static void clear() {
		WorkRingNewStuationWapper.instance = null;
	}

	// 数据库连接
	private boolean makeSettingTable() {
		try {
			// After the first successful open, every later call returns here without touching the
			// file system.
			if (null != this.friend2DB) return true;

			String basePath = ChatSDK.Instance().existOrCreateDBDir();
			// An empty base path means there is no database directory, so no connection is opened.
			if (basePath.isEmpty()) return false;
			String path = basePath + "/" + TABLE_NAME;				

			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
			if (null != db) {
				try {
					// This statement throws once the table exists. The exception is caught so that
					// an existing database is still cached and used below.
					db.execSQL(SQL_CREATE_TABLE);
				} catch( SQLiteFullException e) {
						// The disk-full handler runs on its own thread so the database call can
						// return at once.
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

	/**
	 * Creates the instance on the first call. There is no locking around this check.
	 */
	public static WorkRingNewStuationWapper getInstance() {
		if (null == WorkRingNewStuationWapper.instance) {
			WorkRingNewStuationWapper.instance = new WorkRingNewStuationWapper();
		}
		return WorkRingNewStuationWapper.instance;
	}

	public WorkRingNewStuationWapper() {
	}
	
	public NewSituation getNewStuationById(String newSituationId) {
		if (!this.isExistSetting())
			return null;

		if (!makeSettingTable()) {
			return null;
		}
		// When no row matches, this empty bean is returned rather than null. Null is returned only
		// when the file is missing or cannot be opened.
		NewSituation ns = new NewSituation();

		Cursor cursor =this.friend2DB.query(TABLE_NAME, 
					new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
					"id = ?",new String[]{newSituationId}, null, null, null, null);

		// Because id is the primary key, this loop runs at most once.
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			String talkId = cursor.getString(1);
			String userId = cursor.getString(2);
			String replyTo = cursor.getString(3);
			String type = cursor.getString(4);
			String comments = cursor.getString(5);
			String talkUserId = cursor.getString(6);
			String talkUserName = cursor.getString(7);
			String content = cursor.getString(8);
			String pics = cursor.getString(9);
			String time = cursor.getString(10);
			String updateTime = cursor.getString(11);
			ns.setNewSituationId(id);
			ns.setTalkId(talkId);
			ns.setId(userId);
			ns.setReplyTo(replyTo);
			ns.setType(type);
			ns.setComments(comments);
			ns.setTalkUserId(talkUserId);
			ns.setTalkUserName(talkUserName);
			ns.setTalk(content);
			ns.setTime(time);
			ns.setUpdateTime(updateTime);
			// Skips pics that are empty or hold the text "null". Otherwise it splits on commas, so
			// "a.jpg,b.jpg" adds two UserImgs.
			if(!TextUtils.isEmpty(pics)&&!pics.equals("null")){
				String[] picArr = pics.split(","); 
				for(int i = 0;i<picArr.length;i++){
					UserImgs img = new UserImgs();
					img.setUrls(picArr[i]);
					ns.getUi().add(img);
				}
			}
		}
		cursor.close();
		return ns;
	} 

	public List<NewSituation> getNewSituation(String pageToken,String pageValue,int pageSize) {
		List<NewSituation> ns = new ArrayList<NewSituation>();
		if (!isExistSetting())
			return ns;

		if (!makeSettingTable()) {
			return ns;
		}
		Cursor cursor = null;
		SQLiteDatabase db = this.friend2DB;
		// With pageSize 20 this is "0,20": skip no rows and return at most 20.
		String newsLimit = "0," + String.valueOf(pageSize);
		// pageToken must be non-null. "0" gives the newest page. "1" gives every row newer than
		// pageValue, with no limit. "-1" gives up to pageSize rows older than pageValue. Any other
		// token behaves like "0". All results are newest first.
		if(pageToken.equals("0"))
			cursor = db.query(TABLE_NAME, 
					new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
					null,null, null, null, "updateTime desc", newsLimit);
		else if(pageToken.equals("1"))
			 cursor = db.query(TABLE_NAME, 
						new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
						"updateTime > ?",new String[]{pageValue}, null, null, "updateTime desc",null);
		else if(pageToken.equals("-1"))
			 cursor = db.query(TABLE_NAME, 
						new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
						"updateTime < ?",new String[]{pageValue}, null, null, "updateTime desc",newsLimit);
		else
			 cursor = db.query(TABLE_NAME, 
						new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
						null,null, null, null, "updateTime desc",newsLimit);
		// Each row becomes a new bean. The stored userId goes into setId and the content column
		// into setTalk.
		while (cursor.moveToNext()) {
			NewSituation ns1 = new NewSituation();
			String id = cursor.getString(0);
			String talkId = cursor.getString(1);
			String userId = cursor.getString(2);
			String replyTo = cursor.getString(3);
			String type = cursor.getString(4);
			String comments = cursor.getString(5);
			String talkUserId = cursor.getString(6);
			String talkUserName = cursor.getString(7);
			String content = cursor.getString(8);
			String pics = cursor.getString(9);
			String time = cursor.getString(10);
			String updateTime = cursor.getString(11);
			
			ns1.setNewSituationId(id);
			ns1.setTalkId(talkId);
			ns1.setId(userId);
			ns1.setReplyTo(replyTo);
			ns1.setType(type);
			ns1.setComments(comments);
			ns1.setTime(time);
			ns1.setUpdateTime(updateTime);
			ns1.setTalkUserId(talkUserId);
			ns1.setTalkUserName(talkUserName);
			ns1.setTalk(content);
			if(!TextUtils.isEmpty(pics)&&!pics.equals("null")){
				String[] picArr = pics.split(","); 
				for(int i = 0;i<picArr.length;i++){
					UserImgs img = new UserImgs();
					img.setUrls(picArr[i]);
					ns1.getUi().add(img);
				}
			}
			ns.add(ns1);
		}
		cursor.close();
		return ns;
	}
	
	/**
	 * Uses the same four pageToken cases as getNewSituation, each also restricted to rows whose
	 * userId equals the given userId.
	 */
	public List<NewSituation> getNewSituationByUserId(String userId,String pageToken,String pageValue,int pageSize){
		List<NewSituation> ns = new ArrayList<NewSituation>();
		if (!isExistSetting())
			return ns;

		if (!makeSettingTable()) {
			return ns;
		}
		Cursor cursor = null;
		SQLiteDatabase db = this.friend2DB;
		String newsLimit = "0," + String.valueOf(pageSize);
		if(pageToken.equals("0"))
			cursor = db.query(TABLE_NAME, 
					new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
					"userId =?",new String[]{userId}, null, null, "updateTime desc", newsLimit);
		else if(pageToken.equals("1"))
			 cursor = db.query(TABLE_NAME, 
						new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
						"updateTime > ? and userId =?",new String[]{pageValue,userId}, null, null, "updateTime desc",null);
		else if(pageToken.equals("-1"))
			 cursor = db.query(TABLE_NAME, 
						new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
						"updateTime < ? and userId =?",new String[]{pageValue,userId}, null, null, "updateTime desc",newsLimit);
		else
			 cursor = db.query(TABLE_NAME, 
						new String[]{"id,talkId,userId,replyTo,type,comments,talkUserId,talkUserName,content,pics,time,updateTime"},
						"userId =?",new String[]{userId}, null, null, "updateTime desc",newsLimit);
		while (cursor.moveToNext()) {
			NewSituation ns1 = new NewSituation();
			String id = cursor.getString(0);
			String talkId = cursor.getString(1);
			String userId1 = cursor.getString(2);
			String replyTo = cursor.getString(3);
			String type = cursor.getString(4);
			String comments = cursor.getString(5);
			String talkUserId = cursor.getString(6);
			String talkUserName = cursor.getString(7);
			String content = cursor.getString(8);
			String pics = cursor.getString(9);
			String time = cursor.getString(10);
			String updateTime = cursor.getString(11);
				
			ns1.setNewSituationId(id);
			ns1.setTalkId(talkId);
			ns1.setId(userId1);
			ns1.setReplyTo(replyTo);
			ns1.setType(type);
			ns1.setComments(comments);
			ns1.setTalkUserId(talkUserId);
			ns1.setTalkUserName(talkUserName);
			ns1.setTalk(content);
			ns1.setTime(time);
			ns1.setUpdateTime(updateTime);
			
			if(!TextUtils.isEmpty(pics)&&!pics.equals("null")){
				String[] picArr = pics.split(","); 
				for(int i = 0;i<picArr.length;i++){
					UserImgs img = new UserImgs();
					img.setUrls(picArr[i]);
					ns1.getUi().add(img);
				}
			}
			ns.add(ns1);
		}
		cursor.close();
		return ns;
	}

	/**
	 * This skips isExistSetting, so the first insert can create the database file that the readers
	 * check for.
	 */
	public boolean insertNewSituation(NewSituation ns) {
		if (!this.makeSettingTable())
			return false;

		SQLiteDatabase db = this.friend2DB;
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("id", ns.getNewSituationId());
			values.put("talkId", ns.getTalkId());
			values.put("userId", ns.getId());
			values.put("replyTo", ns.getReplyTo());
			values.put("type", ns.getType());
			values.put("comments", ns.getComments());
			values.put("time", ns.getTime());
			values.put("updateTime", ns.getUpdateTime());
			values.put("talkUserId", ns.getTalkUserId());
			values.put("talkUserName", ns.getTalkUserName());
			values.put("content", ns.getTalk());
			values.put("pics", ns.getUiString());
			// insert reports a constraint failure, such as a duplicate id, by returning -1 rather
			// than throwing. That result is not checked here, so this method still returns true.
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
			// Ends the transaction without marking it successful, so the insert is rolled back.
			db.endTransaction();
		} catch( Throwable e) {
			e.printStackTrace();
			db.endTransaction();
		}
		return false;
	}

	/**
	 * Returns true without doing anything when the database file is absent, since there is nothing
	 * to delete.
	 */
	public boolean deleteNewSituationById(String newSituationId) {
		if (!this.isExistSetting())
			return true;

		if (!makeSettingTable())
			return false;

		SQLiteDatabase db = this.friend2DB;

		try {
			db.beginTransaction();
			db.delete(TABLE_NAME, "id=?",new String[]{newSituationId});
			db.setTransactionSuccessful();
			db.endTransaction();
			// The row delete is committed before these calls. The result is true only if both the
			// comment and praise deletes for the same id return true, and the praise call is
			// skipped when the comment call returns false.
			return WorkRingCommentDBWapper.getInstance().deleteCommentByCommentId(newSituationId)
					&& WorkRingPraiseDBWapper.getInstance().deletePraiseByPraiseId(newSituationId);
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
	
	/**
	 * Removes every record with the given talkId from this table only. Comments and praises are
	 * left untouched.
	 */
	public boolean deleteNewSituationByTalkId(String talkId) {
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
