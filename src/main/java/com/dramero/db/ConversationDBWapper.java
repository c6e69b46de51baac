package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 会话管理
 *         
 */
public class ConversationDBWapper {
	
	/**
	 * The composite key (id, type) lets the same id appear once per chat type. Columns that the
	 * insert and update paths never write, such as unread on insert, bodyType and encryptKey, stay
	 * null until set elsewhere.
	 */
	final String SQL_CREATE_TABLE = "create table conversation (id varchar(50), type varchar(2), name varchar(64), time varchar(50), unread int, bodyType varchar(3), encryptType varchar(3), encryptKey varchar(16), body varchar(5000),primary key(id,type) )";
	final String TABLE_NAME ="conversation";
	/**
	 * Holds one row as read back by getConversation. Only id, name, chat type and unread count are
	 * filled; time and body are not loaded.
	 */
	public  class ConversationType{
		public String id;
		public String name;
		public ChatType chatType;
		public int  unread;
	}
	
	private static ConversationDBWapper instance = null;
	
	/**
	 * Builds the path from the current user and the company id in COMMON_DATA, so the result
	 * depends on who is logged in when it is called.
	 */
	private boolean isExistConversation()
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
	
	private SQLiteDatabase DB;
    /**
     * Opens the database once and caches it in DB. Later calls return true at once, even after the
     * user changes, until clear() drops the instance.
     */
    private boolean makeConversationTable()
    {
    	try {
			if(DB != null)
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
					ex1.printStackTrace();
				}
				catch(Throwable ex2)
				{
					ex2.printStackTrace();
				}
				DB =  db;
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
		catch(Throwable ex)
		{
			return false;
		}
		return false;
    }
	
	/**
	 * Creates the shared instance lazily; after clear() the next call builds a fresh one with DB
	 * unset, which forces the database to be reopened.
	 */
	public static ConversationDBWapper getInstance() {
		if (null == instance) {
			instance = new ConversationDBWapper();
		}
		return instance;
	}

	public static void clear() {
		instance = null;
	}	
    
	/**
	 * Returns true only when the file exists, the database opens and a row matches both id and
	 * type. Any query error is printed and yields false.
	 */
	public boolean isExist(String id,ChatType chatType)
	{
		//判断是否存在数据库文件
		if(!isExistConversation())
		{
			return false;
		}	
		if(!this.makeConversationTable())
		{
			return false;
		}
		else
		{
			try {
			String sql="select count(*) from conversation where id =? and type=?";
				// The type is matched as the ordinal text, so ChatType with ordinal 2 is looked up
				// as "2", the same form the insert writes.
				Cursor cursor=DB.rawQuery(sql, new String[]{id, String.valueOf(chatType.ordinal())});
				cursor.moveToFirst();
				long count = cursor.getLong(0);  
		        cursor.close();  
		          
		        return (count > 0)?true:false;  
			} catch (SQLiteFullException e) {
				new Thread(new Runnable() {
					public void run() {
						ChatSDK.Instance().toDoDiskFull();
					}
				}).start();
				e.printStackTrace();
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		return false;
	}
	
	
	/**
	 * Returns every stored conversation in the table's natural order. When the file is missing or
	 * the database cannot be opened, it returns an empty list.
	 */
	public List<ConversationDBWapper.ConversationType> getConversation()
	{
		List<ConversationType> conversationTypes = new ArrayList<ConversationType>();
		//判断是否存在数据库文件
		if(!isExistConversation())
		{
			return conversationTypes;
		}	
		if(!this.makeConversationTable())
		{
			return conversationTypes;
		}
		else
		{
			Cursor cursor=DB.query(TABLE_NAME, new String[]{"id,type,name,unread"},null,null,null,null,null,null);
			
			while(cursor.moveToNext())
			{
				 String id=cursor.getString(0);
				 String chatType = cursor.getString(1);
				 String name =  cursor.getString(2);
				 int unread =  cursor.getInt(3);
				 ConversationType c = new ConversationType();
				 c.id = id;
				 c.name = name;
				 // Turns the stored ordinal text back into the enum, so "1" becomes
				 // ChatType.values()[1]. A row whose type is not a number or is out of range
				 // throws here, because this method catches nothing.
				 c.chatType= ChatType.values()[Integer.valueOf(chatType)];
				 c.unread = unread;
				 conversationTypes.add(c);
			}
			cursor.close();
		}
		return conversationTypes;
	}
	
	
	/**
	 * Acts as an upsert keyed by id and the message's chat type: it inserts when no row matches,
	 * otherwise it overwrites. When the file does not exist yet, isExist is false, so the insert
	 * path creates the database.
	 */
	public boolean updateConversation(String id, String name, Message message)
    { 
		ChatType chatType = message.getChatType();
		if(!this.isExist(id, chatType))
		{
			return this.insertConversation(id,chatType,name,message);
		}
		else
		{
		   return this.updateConversation(id,chatType,name, message);
		}
    }
	
	/**
	 * Changes only the unread column; a call for a conversation with no row updates nothing but
	 * still returns true.
	 */
	public boolean updateUnRead(String id, ChatType chatType, int unRead)
	{
		return this.updateConversationUnRead(id, chatType, unRead);
	}
	private boolean insertConversation(String id, ChatType type, String name, Message message)
    {
		if(!this.makeConversationTable())
		{
			return false;
		}
		else
		{
			SQLiteDatabase db=this.DB;
			try {
				db.beginTransaction();
				ContentValues values=new ContentValues();
				values.put("id", id);
				values.put("type", String.valueOf(type.ordinal()));
				// A null name is stored as an empty string, unlike the update path, which writes
				// the null through.
				if(name==null)
					values.put("name", "");
				else
					values.put("name", name);
				values.put("time", String.valueOf(message.getMsgTime()));
				values.put("encryptType", String.valueOf(message.encryptType.ordinal()));
				values.put("body", message.getBody4Record());
				db.insert(TABLE_NAME, null, values);
				// Marking success before endTransaction commits the insert; the catch blocks end
				// the transaction without marking it, which rolls the insert back.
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
	 * Overwrites name, time, encryption type and body for the matching row. The unread count is
	 * left as it was, so new messages do not reset it here.
	 */
	private boolean updateConversation(String id, ChatType type, String name,Message message)
    {
		if(!this.makeConversationTable())
		{
			return false;
		}
		else
		{
			SQLiteDatabase db=this.DB;
			String[] args={id, String.valueOf(type.ordinal())};
			try {
				db.beginTransaction();
				ContentValues values=new ContentValues();
				values.put("type", String.valueOf(type.ordinal()));
				values.put("name", name);
				values.put("time", String.valueOf(message.getMsgTime()));
				values.put("encryptType", String.valueOf(message.encryptType.ordinal()));
				values.put("body", message.getBody4Record());

				db.update(TABLE_NAME, values, "id=? and type=?", args);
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
	 * Writes only the unread count for the row matching id and type, in its own transaction.
	 */
	private boolean updateConversationUnRead(String id, ChatType type, int unRead)
	{
		if(!this.makeConversationTable())
		{
			return false;
		}
		else
		{
			SQLiteDatabase db=this.DB;
			String[] args={id, String.valueOf(type.ordinal())};
			try {
				db.beginTransaction();
				ContentValues values=new ContentValues();
				values.put("unread", unRead);
				db.update(TABLE_NAME, values, "id=? and type=?", args);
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
	
	//删除对话
	public boolean deleteConversationById(String id, ChatType chatType)
	{
		//判断是否存在数据库文件
		if(!isExistConversation())
		{
			return true;
		}	
		
		if(!this.makeConversationTable())
		{
			return false;
		}
		else
		{
			SQLiteDatabase db=this.DB;
			try{
				db.beginTransaction();
				db.delete(TABLE_NAME, "id=? and type=?", new String[]{id,String.valueOf(chatType.ordinal())});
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
	
}
