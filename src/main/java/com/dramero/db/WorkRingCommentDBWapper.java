/*
 * Stores comments on work-ring posts in a separate SQLite file and returns them as Msg objects.
 * Like the post wrapper, it opens and caches one database handle per instance on first use, and it
 * checks for the file before reads and deletes. Comments are keyed by the pair of comment id and
 * talk id, so lookups by talk id collect a post's thread, and deleting by talk id is how the post
 * wrapper cascades removals. When comments are listed, each author is resolved through ChatSDK,
 * and rows whose author cannot be found are left out.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.bean.Msg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkRingCommentDBWapper {
	private SQLiteDatabase friend2DB;

	final String TABLE_NAME = "workring_comment";

	/**
	 * The composite key allows the same comment id under different talk ids but rejects a repeated
	 * (id, talkId) pair.
	 */
	final String SQL_CREATE_TABLE = "create table " + TABLE_NAME
			+ " (id varchar(50), " + "talkId varchar(50), userId varchar(64), "
			+ "userName varchar(64), replyUserId varchar(64), replyUserName varchar(64), "
			+ "content varchar(1024), time varchar(32), updateTime varchar(32), primary key(id,talkId) )";

	private static WorkRingCommentDBWapper instance = null;

	public WorkRingCommentDBWapper() {
	}

	/**
	 * The path is built from the current user and COMMON_DATA.myUserInfo.cId; when the file is
	 * absent, reads return empty results and deletes report success.
	 */
	private boolean isExistSetting() {
		String fileName = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath()+ "/TCXLIFE/" + "OA" + "/" + ChatSDK.getCurrentUser() + "/"
				+ COMMON_DATA.myUserInfo.cId +"/"  + TABLE_NAME;
		File dbf = new File(fileName);
		if (!dbf.exists()) {
			return false;
		}
		return true;
	}

	public static void clear() {
		instance = null;
	}

	/**
	 * The create statement fails once the table exists; that Throwable is swallowed and the handle
	 * is kept, so later opens still return true.
	 */
	private boolean makeSettingTable() {
		try {
			if (friend2DB != null)
				return true;
			String dbFile = ChatSDK.Instance().existOrCreateDBDir();
			if (dbFile.isEmpty())
				return false;
			String dbPath = dbFile + "/" + TABLE_NAME;
			SQLiteDatabase tempdb = SQLiteDatabase.openOrCreateDatabase(dbPath,
					null);
			if (tempdb != null) {
				try {
					tempdb.execSQL(SQL_CREATE_TABLE);
				} catch (SQLiteFullException e) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							ChatSDK.Instance().toDoDiskFull();
						}
					}).start();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				friend2DB = tempdb;
				return true;
			}

			return false;
		} catch (SQLiteFullException e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			return false;
		} catch (Throwable e) {
		}
		return false;
	}

	public static WorkRingCommentDBWapper getInstance() {
		if (instance == null) {
			instance = new WorkRingCommentDBWapper();
		}
		return (instance);
	}

	/**
	 * Filters on id alone, so if the same id appears under several talk ids, each row overwrites
	 * the Msg and the last one read is returned; with no match, an empty Msg is returned.
	 */
	public Msg getCommentByCommentId(String id) {
		if (!isExistSetting())
			return null;
		if (!makeSettingTable())
			return null;
		SQLiteDatabase mydb = friend2DB;
		Msg mag = new Msg();
		Cursor cursor = mydb
				.query(TABLE_NAME,
						new String[] { "id,talkId,userId,userName,replyUserId,replyUserName,content,time,updateTime" },
						"id = ?", new String[] { id }, null, null, null, null);

		while (cursor.moveToNext()) {
			String id1 = cursor.getString(0);
			String talkId = cursor.getString(1);
			String userId = cursor.getString(2);
			String userName = cursor.getString(3);
			String replyUserId = cursor.getString(4);
			String replyUserName = cursor.getString(5);
			String content = cursor.getString(6);
			String time = cursor.getString(7);
			String updateTime = cursor.getString(8);

			mag.setId(id1);
			mag.setTalkId(talkId);
			mag.setFromId(userId);
			mag.setFromName(userName);
			mag.setToId(replyUserId);
			mag.setToName(replyUserName);
			mag.setContext(content);
			mag.setTime(time);
			mag.setUpdateTime(updateTime);
		}
		cursor.close();
		return (mag);
	}

	public List<Msg> getComments(String talkId) {
		List<Msg> messages = new ArrayList<Msg>();
		if (!isExistSetting())
			return messages;
		if (!makeSettingTable())
			return messages;
		SQLiteDatabase mydb = friend2DB;
		Cursor cursor = mydb
				.query(TABLE_NAME,
						new String[] { "id,talkId,userId,userName,replyUserId,replyUserName,content,time,updateTime" },
						"talkId = ?", new String[] { talkId }, null, null,
						null, null);

		while (cursor.moveToNext()) {
			Msg mag = new Msg();
			String id1 = cursor.getString(0);
			String talkId1 = cursor.getString(1);
			String userId = cursor.getString(2);
			String userName = cursor.getString(3);
			String replyUserId = cursor.getString(4);
			String replyUserName = cursor.getString(5);
			String content = cursor.getString(6);
			String time = cursor.getString(7);
			String updateTime = cursor.getString(8);
			// Both lookups run for every row, before the skip check.
			User user = ChatSDK.Instance().getUserByUserId(userId);
			User replyUser = ChatSDK.Instance().getUserByUserId(replyUserId);
			// comments from unknown users are skipped
			if(user == null)
				continue;
			mag.setId(id1);
			mag.setTalkId(talkId1);
			mag.setFromId(userId);
			// The author name comes from the user's current nick, not from the stored userName
			// column.
			mag.setFromName(user.getNick());
			// If the reply target cannot be resolved, both reply fields stay unset, so the comment
			// appears as a plain comment rather than a reply.
			if(replyUser != null){
				mag.setToId(replyUserId);
				mag.setToName(replyUserName);
			}
			mag.setContext(content);
			mag.setTime(time);
			mag.setUpdateTime(updateTime);
			messages.add(mag);
		}
		cursor.close();
		return messages;
	}

	/**
	 * Creates the database on first insert; a duplicate (id, talkId) pair makes insert return -1
	 * without throwing, so this still returns true.
	 */
	public boolean insertComment(Msg msg) {
		if (!makeSettingTable())
			return false;
		SQLiteDatabase mydb = friend2DB;
		try {
			mydb.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("id", msg.getId());
			values.put("talkId", msg.getTalkId());
			values.put("userId", msg.getFromId());
			values.put("userName", msg.getFromName());
			values.put("replyUserId", msg.getToId());
			values.put("replyUserName", msg.getToName());
			values.put("content", msg.getContext());
			values.put("time", msg.getTime());
			values.put("updateTime", msg.getUpdateTime());

			mydb.insert(TABLE_NAME, null, values);
			mydb.setTransactionSuccessful();
			mydb.endTransaction();
			return true;
		} catch (SQLiteFullException e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			e.printStackTrace();
			mydb.endTransaction();
		} catch (Throwable e) {
			e.printStackTrace();
			mydb.endTransaction();
		}
		return false;
	}

	/**
	 * Removes every row with this id, across all talk ids.
	 */
	public boolean deleteCommentByCommentId(String id) {
		if (!isExistSetting())
			return true;
		if (!makeSettingTable())
			return false;
		SQLiteDatabase mydb = friend2DB;
		try {
			mydb.beginTransaction();
			mydb.delete(TABLE_NAME, "id=?", new String[] { id });
			mydb.setTransactionSuccessful();
			mydb.endTransaction();
			return true;
		} catch (SQLiteFullException e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			e.printStackTrace();
			mydb.endTransaction();
		} catch (Throwable e) {
			e.printStackTrace();
			mydb.endTransaction();
		}
		return false;
	}

	/**
	 * Removes a post's whole thread; the post wrapper calls this right after deleting the post
	 * row.
	 */
	public boolean deleteCommentByTalkId(String id) {
		if (!isExistSetting())
			return true;
		if (!makeSettingTable())
			return false;
		SQLiteDatabase mydb = friend2DB;
		try {
			mydb.beginTransaction();
			mydb.delete(TABLE_NAME, "talkId=?", new String[] { id });
			mydb.setTransactionSuccessful();
			mydb.endTransaction();
			return true;
		} catch (SQLiteFullException e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			e.printStackTrace();
			mydb.endTransaction();
		} catch (Throwable e) {
			e.printStackTrace();
			mydb.endTransaction();
		}
		return false;
	}
}
