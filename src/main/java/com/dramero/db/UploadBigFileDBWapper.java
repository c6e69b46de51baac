package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.UploadBigFile;

import java.io.File;

public class UploadBigFileDBWapper {
    /**
     * The same name is used as the database file name inside the directory returned by
     * existOrCreateDBDir.
     */
    final String TABLE_NAME = "uploadbigfile";

    /**
     * Counts and positions are stored as text and converted with String.valueOf and
     * Integer.parseInt. The primary key on hashcode allows one row per hash, so progress changes
     * go through updateUploadBigFileByHashCode rather than another insert.
     */
    final String SQL_CREATE_TABLE ="create table " + TABLE_NAME + " (" +
													"hashcode varchar(50), " +
													"filepath varchar(50), " + 
													"filename varchar(64), " + 
													"guid varchar(64), " +
													"blockcount varchar(64), " +
													"blockpos varchar(64), " +
													
													"primary key(hashcode) " +
                                                    ")";
	
    /**
     * Stays null until the first successful open, then is kept for the life of this instance and
     * shared by all methods.
     */
    private SQLiteDatabase uploadBigFile2DB;
    private static UploadBigFileDBWapper instance;
    
	/**
	 * True only if the per-user folder under the app's external files directory exists; the path
	 * combines the current SDK user and COMMON_DATA.myUserInfo.cId. Nothing is created here, so a
	 * lookup returns null until that folder exists.
	 */
	private boolean isExistSetting(){		
		String appDataPath = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath();
		String dir = appDataPath + "/TCXLIFE/OA/" + ChatSDK.Instance().getCurrentUser() + "/" + COMMON_DATA.myUserInfo.cId + "/uploadbigfile";
		
		File file = new File(dir);
		
		if(!file.exists()){//文件不存在
			return false;
		}		
		
		return true;
	}
	
    /**
     * Dropping the singleton makes the next getInstance build a fresh wrapper, which opens the
     * database again on its first use.
     */
    public static void clear() {
        instance = null;
    }
    
    private boolean makeUploadBigFileTable(){
    	try{
        	if (uploadBigFile2DB != null) {
        		return true;
        	} else {
        		String dirPath = ChatSDK.Instance().existOrCreateDBDir();
        		if (dirPath.isEmpty()) {
        			return false;
        		} else {
        			String dbPath = dirPath+"/"+TABLE_NAME;
        			
        			uploadBigFile2DB = SQLiteDatabase.openOrCreateDatabase(dbPath, null);  
        		}
        	}
        	
        	if (uploadBigFile2DB != null) {
                try {
                	// 表已存在时建表会失败，异常被忽略
                	uploadBigFile2DB.execSQL(SQL_CREATE_TABLE);
				} catch (SQLiteFullException e) {
					// The disk-full handler runs on its own thread; the method still returns true
					// because the database itself opened.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							ChatSDK.Instance().toDoDiskFull();
						}
					}).start();
				} catch (Throwable e) {
					e.printStackTrace();
				}
                return true;
            } else {
                return false;
            }
    	}catch (SQLiteFullException e) {
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			return false;
		}catch (Throwable e) {
			return false;
		}
    }
    
    /**
     * Creation is lazy and unsynchronized; building the wrapper opens nothing until a data method
     * runs.
     */
    public static UploadBigFileDBWapper getInstance(){
    	if(instance == null){
    		instance = new UploadBigFileDBWapper();
    	}
    	
    	return instance;
    }
    
    /**
     * Returns null when the upload folder is missing, the database cannot be opened or no row
     * matches; otherwise returns the row copied into a new UploadBigFile.
     */
    public UploadBigFile getUploadBigFileByHashCode(String hashcode){
    	if(!isExistSetting()){
			return null;
		}
    	
    	if(!makeUploadBigFileTable()){
			return null;
		}
    	
    	SQLiteDatabase db = uploadBigFile2DB;
    	UploadBigFile returnValue = null;
    	
    	String selectColumn = "hashcode,filepath,filename,guid,blockcount,blockpos";
    	String selection = "hashcode = ?";
    	String[] selectionArgs = {hashcode};
    	
    	Cursor cursor = db.query(TABLE_NAME, new String[]{selectColumn}, selection, selectionArgs, null, null, null, null);
    	
    	// The primary key allows at most one matching row, so returnValue is assigned at most
    	// once.
    	while(cursor.moveToNext()){
    		String valuehashcode = cursor.getString(0);
    		String valuefilepath = cursor.getString(1);
        	String valuefilename = cursor.getString(2);
        	String valueguid = cursor.getString(3);
        	String valueblockcount = cursor.getString(4);
        	String valueblockpos = cursor.getString(5);
        	
        	returnValue = new UploadBigFile();
        	
        	returnValue.hashcode = valuehashcode;
        	returnValue.filepath = valuefilepath;
        	returnValue.filename = valuefilename;
        	returnValue.guid = valueguid;
        	// A stored value that is not a decimal integer throws NumberFormatException here.
        	returnValue.blockcount = Integer.parseInt(valueblockcount);
        	returnValue.blockpos = Integer.parseInt(valueblockpos);
    	}

    	cursor.close();
    	
    	return returnValue;
    }
    
    public boolean insertUploadBigFile(UploadBigFile uploadBigFile){
    	if(!makeUploadBigFileTable()){
			return false;
		}
    	
    	SQLiteDatabase db = uploadBigFile2DB;
		
    	try{
			// The row is committed only after setTransactionSuccessful; the catch paths end the
			// transaction without it, which rolls the insert back.
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("hashcode", uploadBigFile.hashcode);
			values.put("filepath", uploadBigFile.filepath);
			values.put("filename", uploadBigFile.filename);
			values.put("guid", uploadBigFile.guid);
			values.put("blockcount", String.valueOf(uploadBigFile.blockcount));
			values.put("blockpos", String.valueOf(uploadBigFile.blockpos));
							
			db.insert(TABLE_NAME, null, values);
    	
	    	db.setTransactionSuccessful();
			db.endTransaction();
			
			return true;
    	}catch (SQLiteFullException e) {
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			e.printStackTrace();
			db.endTransaction();
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			db.endTransaction();
		}
		return false;
    }
    
    /**
     * Rewrites only blockpos for the given hash; a hash with no row changes zero rows and the
     * method still returns true.
     */
    public boolean updateUploadBigFileByHashCode(String hashcode, int blockpos){
    	if(!makeUploadBigFileTable()){
			return false;
		}
    	
    	SQLiteDatabase db = uploadBigFile2DB;
    	String whereClause = "hashcode=?";
		String[] whereArgs = {hashcode};
		
		try{
			ContentValues values = new ContentValues();
			values.put("blockpos", String.valueOf(blockpos));
			
			// Values are built before the transaction begins, so any failure here happens after a
			// possible beginTransaction. The catch paths below end any transaction still open.
			db.beginTransaction();
			db.update(TABLE_NAME, values, whereClause, whereArgs);

	    	db.setTransactionSuccessful();
			db.endTransaction();
			
			return true;
    	}catch (SQLiteFullException e) {
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					ChatSDK.Instance().toDoDiskFull();
				}
			}).start();
			// The inTransaction check guards endTransaction, which fails with no open transaction;
			// ending without setTransactionSuccessful discards the update.
			if (db.inTransaction()) {
				db.endTransaction();
			}
	    	return false;
		} 
		catch(Throwable e){
			if (db.inTransaction()) {
				db.endTransaction();
			}
			return false;
		}
    }

}
