package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.DownloadBigFile;

import java.io.File;

public class DownloadBigFileDBWapper {
	
	/**
	 * The url column is the primary key, so a second insert for the same URL fails instead of
	 * adding a second row.
	 */
	final String SQL_CREATE_TABLE = "create table downloadbigfile (url varchar(50), filepath varchar(50), filename varchar(64), blockcount varchar(64), blockpos varchar(64), fileSize varchar(64), primary key(url) )";
	final String TABLE_NAME ="downloadbigfile";

	private static DownloadBigFileDBWapper instance = null;
	
	private SQLiteDatabase downloadBigFile2DB;


	/**
	 * Checks a path built from the current user and company id; only the lookup uses this check,
	 * while inserts and updates open or create the database directly.
	 */
	private boolean isExistSetting()
	{
		String path=ChatSDK.Instance().getContext()
				.getExternalFilesDir("").getAbsolutePath()+"/TCXLIFE/OA/"+ChatSDK.getCurrentUser()+
				"/"+COMMON_DATA.myUserInfo.cId+"/"+TABLE_NAME;
		File f = new File(path);
		if(f.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void clear() { instance = null; }

	/**
	 * Opens the database once and caches the handle. A failed create, as when the table already
	 * exists, is ignored and the handle is still kept; any other failure while opening returns
	 * false and no error is printed.
	 */
	private boolean makeDownloadBigFileTable()
    {

		try {
			if(downloadBigFile2DB != null)
			{
				return true;
			}

			String dbDir = ChatSDK.Instance().existOrCreateDBDir();
			if (dbDir.isEmpty()) {
				return false;
			}

			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbDir + "/" +
																			TABLE_NAME,
																		null);
			if(db != null)
			{
				try{
					db.execSQL(SQL_CREATE_TABLE);
				}
				catch(SQLiteFullException ex1)
				{
					new Thread(new Runnable() {
						public void run() {
							ChatSDK.Instance().toDoDiskFull();
						}
					}).start();
				}
				catch(Throwable ex2)
				{
					ex2.printStackTrace();
				}
				downloadBigFile2DB = db;
				return true;
			}
		} catch (SQLiteFullException e) {
			new Thread(new Runnable() {
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			return false;
		}
		catch(Throwable ignored)
		{
		}
		return false;
    }

	public static DownloadBigFileDBWapper getInstance() {
		if (null == instance) {
			instance = new DownloadBigFileDBWapper();
		}
		return instance;
	}
	/**
	 * Returns null when the file is missing, the database will not open, or no row matches the
	 * URL. Otherwise the numbers are parsed back from text; a stored value that is not a number
	 * throws, because nothing here catches it.
	 */
	public DownloadBigFile getDownloadBigFileByUrl(String url)
    {
		if(!isExistSetting())
		{
			return null;
		}
		else
		{
			if(!this.makeDownloadBigFileTable())
			{
				return null;
			}
			else
			{
				DownloadBigFile downloadBigFile=null;
				Cursor cursor=downloadBigFile2DB.query(TABLE_NAME,new String[]{"url,filepath,filename,blockcount,blockpos,fileSize"}, "url = ?",
						 new String[]{url}, null, null, null, null);
				while(cursor.moveToNext()){
					downloadBigFile = new DownloadBigFile();
					 String filterurl=cursor.getString(0);
					 String filepath=cursor.getString(1);
					 String filename=cursor.getString(2);
					 String blockcount=cursor.getString(3);
					 String blockpos=cursor.getString(4);
					 String fileSize = cursor.getString(5);

					 downloadBigFile.url=filterurl;
					 downloadBigFile.filepath=filepath;
					 downloadBigFile.filename=filename;
					 // Reverses the String.valueOf used on insert; for example, blockcount "8",
					 // blockpos "3" and fileSize "1048576" become 8, 3 and 1048576L.
					 downloadBigFile.blockcount=Integer.parseInt(blockcount);
					 downloadBigFile.blockpos=Integer.parseInt(blockpos);
					 downloadBigFile.fileSize=Long.parseLong(fileSize);
				}
				cursor.close();
				return downloadBigFile;
			}
			
		}

    }

	
	/**
	 * Writes all six fields in one transaction; the catch blocks end it without marking success,
	 * so a failed insert is rolled back and false is returned.
	 */
	public boolean insertDownloadBigFile(DownloadBigFile downloadBigFile)
    {
		if(!this.makeDownloadBigFileTable())
		{
			return false;
		}
		else
		{
			SQLiteDatabase db=this.downloadBigFile2DB;
			try {
				db.beginTransaction();
				ContentValues values=new ContentValues();

				values.put("url", downloadBigFile.url);
				values.put("filepath", downloadBigFile.filepath);
				values.put("filename", downloadBigFile.filename);
				values.put("blockcount", String.valueOf(downloadBigFile.blockcount));
				values.put("blockpos", String.valueOf(downloadBigFile.blockpos));
				values.put("fileSize", String.valueOf(downloadBigFile.fileSize));
				
				db.insert(TABLE_NAME, null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
				return true;
			} catch (SQLiteFullException e) {
				new Thread(new Runnable() {
					public void run() {
						ChatSDK.Instance().toDoDiskFull();
					}
				}).start();
				e.printStackTrace();
				db.endTransaction();
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
				db.endTransaction();
			}
		}
		return false;
    }
	
	
	/**
	 * Records how far a download has got by rewriting only blockpos for that URL, so the stored
	 * block count and size stay as first inserted.
	 */
	public boolean updateDownloadBigFileByUrl(String url, int blockpos)
    {

		if(!this.makeDownloadBigFileTable())
		{
			return false;
		}
		else
		{
			SQLiteDatabase db=this.downloadBigFile2DB;
			String[] args={url};
			try {
				// The values are built before beginTransaction, so a failure here can happen with
				// no transaction open; that is why the catch blocks check inTransaction before
				// ending one.
				ContentValues values=new ContentValues();
				values.put("blockpos", String.valueOf(blockpos));
				db.beginTransaction();
				db.update(TABLE_NAME, values, "url=?", args);
				db.setTransactionSuccessful();
				db.endTransaction();
				return true;
			} catch (SQLiteFullException e) {
				new Thread(new Runnable() {
					public void run() {
						ChatSDK.Instance().toDoDiskFull();
					}
				}).start();
				if (db.inTransaction())
					db.endTransaction();
			}
			catch(Throwable ex)
			{
				if (db.inTransaction())
					db.endTransaction();
			}
		}
		return false;

    }
}
