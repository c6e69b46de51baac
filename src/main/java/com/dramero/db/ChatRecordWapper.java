package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.dramero.COMMON_DATA;
import com.dramero.CardMessageBody;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.FileMessageBody;
import com.dramero.Group;
import com.dramero.IChatRecordWapper;
import com.dramero.ImageMessageBody;
import com.dramero.LocationMessageBody;
import com.dramero.Message;
import com.dramero.MessageBody;
import com.dramero.SearchItem;
import com.dramero.SearchType;
import com.dramero.ShakeMessageBody;
import com.dramero.TextMessageBody;
import com.dramero.User;
import com.dramero.VideoCallMessageBody;
import com.dramero.VideoMessageBody;
import com.dramero.VoiceCallMessageBody;
import com.dramero.VoiceMessageBody;
import com.dramero.WorkFlowMessageBody;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Serves the IChatRecordWapper contract from one shared instance, so the two connection caches
 * below last as long as that instance does.
 */
public class ChatRecordWapper
  implements IChatRecordWapper
{
  /**
   * Set on the first getInstance call and reset to null by clear, after which the next getInstance
   * builds a fresh instance with empty connection caches.
   */
  private static ChatRecordWapper instance = null;
  /**
   * Schema of the message table: id is the primary key and every other column, including time and
   * the numeric codes, is declared as varchar, so comparisons and ordering on those columns are
   * textual rather than numeric.
   */
  final String SQL_CREATE_TABLE = "create table msg_record (id varchar(50) primary key, fromId varchar(50), toId varchar(50), time varchar(50), state varchar(2), delflag varchar(2), bodyType varchar(3), encryptType varchar(3), encryptKey varchar(16), directType varchar(3), content varchar(5000), body varchar(5000),atUsers varchar(5000),atState varchar(2),msgType varchar(50))";
  final String TABLE_NAME = "msg_record";
  /**
   * Open connections to private-chat databases, keyed by the name passed in by callers;
   * makeRecordTable adds an entry after its create step has run, and no method of this class
   * removes entries.
   */
  private Map<String, SQLiteDatabase> chat2DB = new HashMap();
  /**
   * Same cache for group databases, keyed by group name; kept apart from chat2DB because
   * makeRecordTable opens group files under the folder returned for isGroup true, so one name can
   * map to two different files.
   */
  private Map<String, SQLiteDatabase> group2DB = new HashMap();

  /**
   * Reports whether the database file for a chat or group is already on disk, without opening it;
   * readers and updaters return early when it is false, so a read or update never creates an empty
   * database.
   */
  private synchronized boolean isExistRecords(String chatUserName, boolean isGroup)
  {
    String basePath = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath();
    ChatSDK.Instance();
    String currentUser = ChatSDK.getCurrentUser();
    // The path is the app's external files folder, fixed subfolders, the current user, the cId of
    // myUserInfo, then a chat segment and the name; the group branch below swaps only the chat
    // segment for a group one.
    String dbPath = basePath + "/TCXLIFE/OA/" + currentUser + "/" + COMMON_DATA.myUserInfo.cId + "/chat/" + chatUserName;
    if (isGroup)
      dbPath = basePath + "/TCXLIFE/OA/" + currentUser + "/" + COMMON_DATA.myUserInfo.cId + "/group/" + chatUserName;
    // File.exists is also true for a directory at that path, so only presence is tested, not
    // whether it is a usable database.
    File dbFile = new File(dbPath);
    if (!dbFile.exists())
      return false;
    return true;
  }

  // Opens the record database of a user or group once and caches the connection
  private synchronized boolean makeRecordTable(String dbName, boolean isGroup)
  {
    // An exception escaping the open or cache steps lands in the outer catches and the method
    // returns false, leaving the caches unchanged.
    try
    {
      // A cached connection short-circuits the work, so after the first success for a name the
      // file is not opened again and the create statement does not run again for the life of this
      // instance.
      if (isGroup)
      {
        if (this.group2DB.get(dbName) != null)
          return true;
      }
      else if (this.chat2DB.get(dbName) != null)
        return true;
      // existOrCreateDBDir supplies the folder for chats or groups; an empty string is taken as no
      // folder and the method gives false.
      String path = ChatSDK.Instance().existOrCreateDBDir(isGroup);
      if (path.isEmpty())
        return false;
      path = path + "/" + dbName;
      // Opens the file and creates it when missing, which is how the insert methods, which skip
      // isExistRecords, bring a new database into being.
      SQLiteDatabase dbConnect = SQLiteDatabase.openOrCreateDatabase(path, null);
      if (dbConnect == null)
        return false;
      try
      {
        // fails when the table already exists, which is ignored
        String createSql = "create table msg_record (id varchar(50) primary key, fromId varchar(50), toId varchar(50), time varchar(50), state varchar(2), delflag varchar(2), bodyType varchar(3), encryptType varchar(3), encryptKey varchar(16), directType varchar(3), content varchar(5000), body varchar(5000),atUsers varchar(5000),atState varchar(2),msgType varchar(50))";
        dbConnect.execSQL(createSql);
      }
      catch (SQLiteFullException e)
      {
        // Out of space while creating the table: the disk-full handler runs on its own thread, and
        // the code still goes on to cache the connection below, so later calls do not repeat the
        // create statement.
        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            ChatSDK.Instance().toDoDiskFull();
          }
        }).start();
      }
      catch (Throwable ignored)
      {
      }
      // Reached after any create failure caught above, so the connection is cached whatever the
      // create statement did.
      if (isGroup)
        this.group2DB.put(dbName, dbConnect);
      else
        this.chat2DB.put(dbName, dbConnect);
      return true;
    }
    catch (SQLiteFullException e)
    {
      // Out of space while opening: the handler runs on a new thread and the method falls through
      // to return false.
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable ignored)
    {
    }
    return false;
  }

  /**
   * Lazy accessor: builds the instance on the first call and returns that same object until clear
   * is called.
   */
  public static ChatRecordWapper getInstance()
  {
    if (instance == null)
      instance = new ChatRecordWapper();
    return instance;
  }

  /**
   * Drops the shared instance so the next getInstance starts with empty chat2DB and group2DB maps;
   * this method does not close the connections held by the old instance.
   */
  public static void clear()
  {
    instance = null;
  }

  /**
   * Counts the rows of one chat or group whose delflag is not '1', so soft-deleted group rows are
   * left out; a missing file, a failed open or any query error all give 0.
   */
  public long getRecordsCount(String userOrGroupName, boolean isGroup)
  {
    // Existence is checked before opening, so counting a chat that never had messages does not
    // create its file.
    if (!isExistRecords(userOrGroupName, isGroup))
      return 0L;
    if (!makeRecordTable(userOrGroupName, isGroup))
      return 0L;
    long len = 0L;
    try
    {
      if (isGroup)
      {
        // count(*) always yields exactly one row, so moveToFirst followed by getLong(0) reads the
        // total directly; the else branch repeats this on the chat connection.
        Cursor cursor = this.group2DB.get(userOrGroupName).rawQuery("select count(*) from msg_record where delflag!='1'", null);
        cursor.moveToFirst();
        len = cursor.getLong(0);
        cursor.close();
      }
      else
      {
        Cursor cursor = this.chat2DB.get(userOrGroupName).rawQuery("select count(*) from msg_record where delflag!='1'", null);
        cursor.moveToFirst();
        len = cursor.getLong(0);
        cursor.close();
      }

    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      return 0L;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return 0L;
    }
    return len;
  }

  /**
   * Physically removes every row of a private chat; a database that does not exist counts as
   * already empty and returns true, while a failed open returns false.
   */
  @Override
  public boolean deleteRecordsByUserName(String userName)
  {
    if (!isExistRecords(userName, false))
      return true;
    if (!makeRecordTable(userName, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(userName);
    // '1=1' with an empty argument array matches all rows; the file and table stay in place for
    // later inserts.
    String where = "1=1";
    db.delete("msg_record", where, new String[0]);
    return true;
  }

  /**
   * Clears a group's history by setting delflag to '1' on every row instead of deleting it, so the
   * rows stay on disk but readers that filter delflag!='1' stop returning them.
   */
  @Override
  public boolean deleteRecordsByGroupName(String groupName)
  {
    if (!isExistRecords(groupName, true))
      return true;
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    ContentValues values = new ContentValues();
    values.put("delflag", "1");
    String where = "1=1";
    // The update runs in its own transaction; the setTransactionSuccessful call before
    // endTransaction is what commits it, since ending without that mark rolls back.
    db.beginTransaction();
    db.update("msg_record", values, where, new String[0]);
    db.setTransactionSuccessful();
    db.endTransaction();
    return true;
  }

  /**
   * Physically deletes private-chat rows whose id sorts before beforeTime; the comparison runs on
   * the id column as text, not on the time column.
   */
  @Override
  public boolean deleteRecordsByTime(String userName, String beforeTime)
  {
    if (!isExistRecords(userName, false))
      return true;
    if (!makeRecordTable(userName, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(userName);
    String where = "id<?";
    String[] whereArgs = { beforeTime };
    db.delete("msg_record", where, whereArgs);
    return true;
  }

  /**
   * Soft-deletes one group message by id by setting delflag to '1'; unlike
   * deleteRecordsByMessageId, a missing database returns false here rather than true.
   */
  public boolean deleteGroupRecordsByMessageId(String groupName, String messageid)
  {
    if (!isExistRecords(groupName, true))
      return false;
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    ContentValues values = new ContentValues();
    values.put("delflag", "1");
    String where = "id=?";
    String[] whereArgs = { messageid };
    db.beginTransaction();
    db.update("msg_record", values, where, whereArgs);
    db.setTransactionSuccessful();
    db.endTransaction();
    return true;
  }

  /**
   * Marks a group message as withdrawn by writing state '4', the code the readers turn into read
   * plus withdrawn on outgoing rows.
   */
  public boolean withdrawGroupRecordsByMessageId(String groupName, String messageid)
  {
    return updateGroupMessageStateById(groupName, messageid, "4");
  }

  /**
   * Soft-deletes group rows whose id sorts before beforeTime as text, by setting delflag to '1'; a
   * missing database counts as success.
   */
  @Override
  public boolean deleteGroupRecordsByTime(String groupName, String beforeTime)
  {
    if (!isExistRecords(groupName, true))
      return true;
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    try
    {
      ContentValues values = new ContentValues();
      values.put("delflag", "1");
      String where = "id<?";
      String[] whereArgs = { beforeTime };
      db.beginTransaction();
      db.update("msg_record", values, where, whereArgs);
      db.setTransactionSuccessful();
      db.endTransaction();
    }
    catch (SQLiteFullException e)
    {
      // The open transaction is ended without the success mark, which rolls the update back,
      // before the method reports false.
      if (db.inTransaction())
        db.endTransaction();
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      return false;
    }
    catch (Throwable e)
    {
      if (db.inTransaction())
        db.endTransaction();
      return false;
    }
    return true;
  }

  /**
   * Physically deletes one private-chat row by id; a database that does not exist counts as
   * success.
   */
  public boolean deleteRecordsByMessageId(String userName, String messageid)
  {
    if (!isExistRecords(userName, false))
      return true;
    if (!makeRecordTable(userName, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(userName);
    String where = "id=?";
    String[] whereArgs = { messageid };
    db.delete("msg_record", where, whereArgs);
    return true;
  }

  /**
   * Writes state '4' for one private-chat message through updateMessageStateById, so its result is
   * that method's result.
   */
  public boolean withdrawRecordsByMessageId(String userName, String messageid)
  {
    return updateMessageStateById(userName, messageid, "4");
  }

  /**
   * Forwards with start 0, so it returns up to count of the newest rows whose id sorts below time.
   */
  public List<Message> getRecordsByTime(String userName, String time, int count)
  {
    return getRecordsByTime(userName, time, 0, count);
  }

  /**
   * Returns every private-chat row whose id sorts at or after time, oldest first by the time
   * column, with no row limit and no delflag filter. A null time cannot be bound as a query
   * argument, so the query throws and the catch returns an empty list.
   */
  public List<Message> getRecordsByTime(String userName, String time)
  {
    List messages = new ArrayList();
    if (!isExistRecords(userName, false))
      return messages;
    if (!makeRecordTable(userName, false))
      return messages;
    SQLiteDatabase db = this.chat2DB.get(userName);
    try
    {
      String table = "msg_record";
      // A single string holding the comma-separated column list; query joins array elements with
      // commas, so this gives the same select list, and the getString indexes below follow this
      // order, 0 for id through 11 for msgType.
      String[] columns = { "id,toId,fromId,time,state,body,bodyType,encryptType,directType,atUsers,atState,msgType" };
      String selection = "id >= ?";
      String[] selectionArgs = { time };
      String groupBy = null;
      String having = null;
      // Ordering is on the text time column; for millisecond strings of equal length, such as 13
      // digits, textual order matches numeric order.
      String orderBy = "time";
      String limit = null;
      Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      while (cursor.moveToNext())
      {
        String id = cursor.getString(0);
        String toId = cursor.getString(1);
        String fromId = cursor.getString(2);
        String msgTime = cursor.getString(3);
        String state = cursor.getString(4);
        String body = cursor.getString(5);
        String bodyType = cursor.getString(6);
        String encryptType = cursor.getString(7);
        String directType = cursor.getString(8);
        String atUsers = cursor.getString(9);
        String atState = cursor.getString(10);
        String msgType = cursor.getString(11);
        // The message type used below comes from the decoded body through getMessageBodyType, not
        // from the bodyType column. A null body from an unrecognized type makes that call throw,
        // so the catch returns only the rows built before it.
        MessageBody messageBody = convertString2MessageBody(bodyType, encryptType, body);

        // directType holds the ordinal of Message.Direct written at insert time; a value equal to
        // SEND's ordinal is an outgoing row, and any other value is read as received.
        if (Integer.parseInt(directType) == Message.Direct.SEND.ordinal())
        {
          Message message = Message.createSendMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          // Outgoing state codes: -1 failed and rejected, 0 failed, 1 delivered, 2 read, 4 read
          // and withdrawn, 8 withdrawn with confirmation; any other code leaves the status that
          // createSendMessage set.
          if (state.equals("-1"))
          {
            message.status = Message.Status.FAIL;
            message.isReject = true;
          }
          else if (state.equals("0"))
          {
            message.status = Message.Status.FAIL;
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setDelivered(true);
          }
          else if (state.equals("2"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
          }
          else if (state.equals("4"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
          }
          else if (state.equals("8"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
            message.isWithdrawSuccess = true;
          }

          message.setMsgId(id);
          // encryptType and msgType hold stored ordinals and index straight into values(), so the
          // order of those enums decides how existing rows decode; a code past the end of the enum
          // throws and ends the read.
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.values()[new Integer(msgType).intValue()];
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
        else
        {
          // Received state codes: 0 unread, 1 read, 2 read and withdrawn; any other code leaves
          // the defaults of createReceiveMessage.
          Message message = Message.createReceiveMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          // An unread voice, image or video row is INPROGRESS when its local path is empty or the
          // file is missing and SUCCESS when the file exists; unread file rows and unread rows of
          // every other type are SUCCESS. Every branch marks the message unread and acked.
          if (state.equals("0"))
            if ((message.getType() == Message.Type.VOICE) || (message.getType() == Message.Type.IMAGE) || (message.getType() == Message.Type.VIDEO) || (message.getType() == Message.Type.FILE))
            {
              if (message.getType() == Message.Type.VOICE)
              {
                VoiceMessageBody voiceMessageBody = (VoiceMessageBody)messageBody;
                // Voice checks its full local file, while image and video check only their local
                // thumbnail.
                File voice = new File(voiceMessageBody.getLocalUrl());
                if ((StringUtils.isEmpty(voiceMessageBody.getLocalUrl())) || (!voice.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.IMAGE)
              {
                ImageMessageBody imageMessageBody = (ImageMessageBody)messageBody;
                File image = new File(imageMessageBody.getLocalThumbnailUrl());
                if ((StringUtils.isEmpty(imageMessageBody.getLocalThumbnailUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.VIDEO)
              {
                VideoMessageBody videoMessageBody = (VideoMessageBody)messageBody;
                File image = new File(videoMessageBody.getLocalThumbUrl());
                if ((StringUtils.isEmpty(videoMessageBody.getLocalThumbUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else
              {
                message.status = Message.Status.SUCCESS;
                message.setUnread(true);
                message.setAcked(true);
              }

            }
            else
            {
              message.status = Message.Status.SUCCESS;
              message.setUnread(true);
              message.setAcked(true);
            }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }
          else if (state.equals("2"))
          {
            // A withdrawn received row is reported as read, successful and acked, with
            // isWithdrawed set.
            message.isWithdrawed = true;
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }

          // Fields shared by both directions are set after the state mapping; chatType comes from
          // the stored msgType ordinal.
          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.values()[new Integer(msgType).intValue()];
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      // Out of space during the read: the disk-full handler runs on a new thread and the rows
      // collected so far are returned.
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * Main paging reader for private chats: rows whose id sorts below time, newest first by the time
   * column, skipping start times ten rows and returning up to count. Example: start 2 and count 20
   * give limit '20,20', the 21st to 40th rows of the newest-first order.
   */
  @Override
  public List<Message> getRecordsByTime(String userName, String time, int start, int count)
  {
    List messages = new ArrayList();
    if (!isExistRecords(userName, false))
      return messages;
    if (!makeRecordTable(userName, false))
      return messages;
    SQLiteDatabase db = this.chat2DB.get(userName);
    // SQLite reads 'offset,count' here; the offset grows by ten per page number whatever count is,
    // so start 1 with count 15 skips 10 rows and returns up to 15.
    String limit = String.valueOf(start * 10) + "," + String.valueOf(count);
    try
    {
      Cursor cursor = null;
      String table = "msg_record";
      String[] columns = { "id,toId,fromId,time,state,body,bodyType,encryptType,directType,atUsers,atState,msgType" };
      String selection = "id < ?";
      String[] selectionArgs = null;
      // A null or empty time means from now: the current epoch milliseconds become the upper
      // bound, which is what getLastRecord relies on.
      if ((time != null) && (!time.equals("")))
      {
        selectionArgs = new String[1];
        selectionArgs[0] = time;
      }
      else
      {
        time = String.valueOf(new Date().getTime());
        selectionArgs = new String[1];
        selectionArgs[0] = time;
      }
      String groupBy = null;
      String having = null;
      // Newest first, so element 0 of the returned list is the latest row that passed the filter.
      String orderBy = "time desc";
      cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      while (cursor.moveToNext())
      {
        String id = cursor.getString(0);
        String toId = cursor.getString(1);
        String fromId = cursor.getString(2);
        String msgTime = cursor.getString(3);
        String state = cursor.getString(4);
        String body = cursor.getString(5);
        String bodyType = cursor.getString(6);
        String encryptType = cursor.getString(7);
        String directType = cursor.getString(8);
        String atUsers = cursor.getString(9);
        String atState = cursor.getString(10);
        String msgType = cursor.getString(11);
        // Same decoding path as the unpaged reader, so an unknown body type stops the loop here as
        // well.
        MessageBody messageBody = convertString2MessageBody(bodyType, encryptType, body);

        // Outgoing rows use the same state table as the unpaged reader: -1, 0, 1, 2, 4 and 8.
        if (Integer.parseInt(directType) == Message.Direct.SEND.ordinal())
        {
          Message message = Message.createSendMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          if (state.equals("-1"))
          {
            message.status = Message.Status.FAIL;
            message.isReject = true;
          }
          else if (state.equals("0"))
          {
            message.status = Message.Status.FAIL;
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setDelivered(true);
          }
          else if (state.equals("2"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
          }
          else if (state.equals("4"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
          }
          else if (state.equals("8"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
            message.isWithdrawSuccess = true;
          }

          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.values()[new Integer(msgType).intValue()];
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
        else
        {
          // Received rows use codes 0, 1 and 2, with the local-file check for unread media rows.
          Message message = Message.createReceiveMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          // An unread voice, image or video row whose local file or thumbnail is absent comes back
          // INPROGRESS; everything else unread comes back SUCCESS.
          if (state.equals("0"))
            if ((message.getType() == Message.Type.VOICE) || (message.getType() == Message.Type.IMAGE) || (message.getType() == Message.Type.VIDEO) || (message.getType() == Message.Type.FILE))
            {
              if (message.getType() == Message.Type.VOICE)
              {
                VoiceMessageBody voiceMessageBody = (VoiceMessageBody)messageBody;
                File voice = new File(voiceMessageBody.getLocalUrl());
                if ((StringUtils.isEmpty(voiceMessageBody.getLocalUrl())) || (!voice.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.IMAGE)
              {
                ImageMessageBody imageMessageBody = (ImageMessageBody)messageBody;
                File image = new File(imageMessageBody.getLocalThumbnailUrl());
                if ((StringUtils.isEmpty(imageMessageBody.getLocalThumbnailUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.VIDEO)
              {
                VideoMessageBody videoMessageBody = (VideoMessageBody)messageBody;
                File image = new File(videoMessageBody.getLocalThumbUrl());
                if ((StringUtils.isEmpty(videoMessageBody.getLocalThumbUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else
              {
                message.status = Message.Status.SUCCESS;
                message.setUnread(true);
                message.setAcked(true);
              }

            }
            else
            {
              message.status = Message.Status.SUCCESS;
              message.setUnread(true);
              message.setAcked(true);
            }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }
          else if (state.equals("2"))
          {
            message.isWithdrawed = true;
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }

          // chatType is restored from the stored msgType ordinal for private chats, unlike the
          // group readers, which fix it.
          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.values()[new Integer(msgType).intValue()];
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      // Disk full during a paged read: the handler runs on a new thread and the partial list is
      // returned.
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * Forwards to getRecordsByContent for the first page (start 0).
   */
  public List<Message> getRecordsByContent(String userName, String content, int count)
  {
    return getRecordsByContent(userName, content, 0, count);
  }

  /**
   * Searches private-chat rows whose content contains the term, newest first, paged like
   * getRecordsByTime with an offset of start times ten and up to count rows.
   */
  public List<Message> getRecordsByContent(String userName, String content, int start, int count)
  {
    List messages = new ArrayList();
    if (!isExistRecords(userName, false))
      return messages;
    if (!makeRecordTable(userName, false))
      return messages;
    SQLiteDatabase db = this.chat2DB.get(userName);
    String limit = String.valueOf(start * 10) + "," + String.valueOf(count);
    try
    {
      // The term goes through encryptMessage first, the same transform inserts apply to the
      // content column of SIMPLE text messages; NOENCRYPT text rows keep plain text in content,
      // and rows of other types have no content, so they never match.
      String messagecontent = ChatSDK.Instance().encryptMessage(content);
      Cursor cursor = null;
      String table = "msg_record";
      String[] columns = { "id,toId,fromId,time,state,body,bodyType,encryptType,directType,atUsers,atState,msgType" };
      String selection = "content LIKE ?";
      String[] selectionArgs = null;
      selectionArgs = new String[1];
      // The pattern '%term%' matches the encoded term anywhere in content; percent or underscore
      // characters inside the term also act as LIKE wildcards.
      selectionArgs[0] = "%" + messagecontent + "%";
      String groupBy = null;
      String having = null;
      String orderBy = "time desc";
      cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      while (cursor.moveToNext())
      {
        String id = cursor.getString(0);
        String toId = cursor.getString(1);
        String fromId = cursor.getString(2);
        String msgTime = cursor.getString(3);
        String state = cursor.getString(4);
        String body = cursor.getString(5);
        String bodyType = cursor.getString(6);
        String encryptType = cursor.getString(7);
        String directType = cursor.getString(8);
        String atUsers = cursor.getString(9);
        String atState = cursor.getString(10);
        String msgType = cursor.getString(11);
        MessageBody messageBody = convertString2MessageBody(bodyType, encryptType, body);

        // Outgoing matches are mapped with the same state codes as the time readers.
        if (Integer.parseInt(directType) == Message.Direct.SEND.ordinal())
        {
          Message message = Message.createSendMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          if (state.equals("-1"))
          {
            message.status = Message.Status.FAIL;
            message.isReject = true;
          }
          else if (state.equals("0"))
          {
            message.status = Message.Status.FAIL;
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setDelivered(true);
          }
          else if (state.equals("2"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
          }
          else if (state.equals("4"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
          }
          else if (state.equals("8"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
            message.isWithdrawSuccess = true;
          }

          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.values()[new Integer(msgType).intValue()];
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
        else
        {
          // Received matches are mapped with the same codes, including the local-file check for
          // unread media.
          Message message = Message.createReceiveMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          // For unread voice, image and video, presence of the local file or thumbnail decides
          // between INPROGRESS and SUCCESS.
          if (state.equals("0"))
            if ((message.getType() == Message.Type.VOICE) || (message.getType() == Message.Type.IMAGE) || (message.getType() == Message.Type.VIDEO) || (message.getType() == Message.Type.FILE))
            {
              if (message.getType() == Message.Type.VOICE)
              {
                VoiceMessageBody voiceMessageBody = (VoiceMessageBody)messageBody;
                File voice = new File(voiceMessageBody.getLocalUrl());
                if ((StringUtils.isEmpty(voiceMessageBody.getLocalUrl())) || (!voice.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.IMAGE)
              {
                ImageMessageBody imageMessageBody = (ImageMessageBody)messageBody;
                File image = new File(imageMessageBody.getLocalThumbnailUrl());
                if ((StringUtils.isEmpty(imageMessageBody.getLocalThumbnailUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.VIDEO)
              {
                VideoMessageBody videoMessageBody = (VideoMessageBody)messageBody;
                File image = new File(videoMessageBody.getLocalThumbUrl());
                if ((StringUtils.isEmpty(videoMessageBody.getLocalThumbUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else
              {
                message.status = Message.Status.SUCCESS;
                message.setUnread(true);
                message.setAcked(true);
              }

            }
            else
            {
              message.status = Message.Status.SUCCESS;
              message.setUnread(true);
              message.setAcked(true);
            }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }
          else if (state.equals("2"))
          {
            message.isWithdrawed = true;
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }

          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.values()[new Integer(msgType).intValue()];
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * Builds one search hit per known user whose chat database has at least one content match,
   * carrying the match count; users with no database, a failed open or no match are skipped.
   */
  public List<SearchItem> getRecordsByAllContent(String content)
  {
    List searchRecords = new ArrayList();
    // Iterates the keys of getAllUsers, so only chats whose name is a key of that map are
    // searched.
    for (String userName : ChatSDK.Instance().getAllUsers().keySet())
    {
      if (!isExistRecords(userName, false))
        continue;
      if (!makeRecordTable(userName, false))
        continue;
      SQLiteDatabase db = this.chat2DB.get(userName);
      // Counts every matching row with no delflag filter, while the group version excludes
      // soft-deleted rows.
      Cursor cursor = db.rawQuery("select count(*) from msg_record where content like ?", new String[] { "%" + ChatSDK.Instance().encryptMessage(content) + "%" });
      cursor.moveToFirst();
      long len = cursor.getLong(0);
      cursor.close();
      if (len <= 0L)
        continue;
      SearchItem item = new SearchItem(SearchType.SEARCH_FRIEND_HISTORY);
      // The user is fetched again by the same key to fill the hit's id, nickname and avatar for
      // display.
      User user = ChatSDK.Instance().getUserByUserId(userName);
      item.setUserId(user.getUsername());
      item.setUserName(user.getNick());
      item.setHeadUrl(user.getAvatar());
      // The description is the match count followed by a fixed label, so five matches give '5'
      // plus that label; content keeps the plain search term.
      item.setDesc(String.valueOf(len) + "条相关聊天记录");
      item.content = content;
      searchRecords.add(item);
    }
    return searchRecords;
  }

  /**
   * Group counterpart: counts content matches excluding soft-deleted rows and fills the hit from
   * the Group stored in getAllGroups under the loop key.
   */
  public List<SearchItem> getGroupRecordsByAllContent(String content)
  {
    List searchRecords = new ArrayList();
    for (String groupName : ChatSDK.Instance().getAllGroups().keySet())
    {
      if (!isExistRecords(groupName, true))
        continue;
      if (!makeRecordTable(groupName, true))
        continue;
      SQLiteDatabase db = this.group2DB.get(groupName);
      // The term is encoded with encryptMessage exactly as in the private search before being
      // wrapped in wildcards.
      Cursor cursor = db.rawQuery("select count(*) from msg_record where content like ?  and delflag!='1'", new String[] { "%" + ChatSDK.Instance().encryptMessage(content) + "%" });
      cursor.moveToFirst();
      long len = cursor.getLong(0);
      cursor.close();
      if (len <= 0L)
        continue;
      SearchItem item = new SearchItem(SearchType.SEARCH_GROUP_HISTORY);
      // getAllGroups is called again for the lookup, by the same key the loop is on.
      Group group = ChatSDK.Instance().getAllGroups().get(groupName);
      item.setUserId(group.getGroupId());
      item.setUserName(group.getGroupName());
      item.setHeadUrl(group.getGroupPicUrl());
      item.setDesc(String.valueOf(len) + "条相关聊天记录");
      item.content = content;
      searchRecords.add(item);
    }
    return searchRecords;
  }

  /**
   * Returns every private-chat row whose content contains the encoded term, newest first and
   * without paging.
   */
  public List<Message> getRecordsByAllContent(String userName, String content)
  {
    List messages = new ArrayList();
    if (!isExistRecords(userName, false))
      return messages;
    if (!makeRecordTable(userName, false))
      return messages;
    SQLiteDatabase db = this.chat2DB.get(userName);
    try
    {
      String table = "msg_record";
      String[] columns = { "id,toId,fromId,time,state,body,bodyType,encryptType,directType,atUsers,atState,msgType" };
      String messagecontent = ChatSDK.Instance().encryptMessage(content);
      String selection = "content LIKE ?";
      String[] selectionArgs = { "%" + messagecontent + "%" };
      String groupBy = null;
      String having = null;
      String orderBy = "time desc";
      // A null limit means the query has no LIMIT clause, so all matches are read.
      String limit = null;
      Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      while (cursor.moveToNext())
      {
        String id = cursor.getString(0);
        String toId = cursor.getString(1);
        String fromId = cursor.getString(2);
        String msgTime = cursor.getString(3);
        String state = cursor.getString(4);
        String body = cursor.getString(5);
        String bodyType = cursor.getString(6);
        String encryptType = cursor.getString(7);
        String directType = cursor.getString(8);
        String atUsers = cursor.getString(9);
        String atState = cursor.getString(10);
        String msgType = cursor.getString(11);
        MessageBody messageBody = convertString2MessageBody(bodyType, encryptType, body);
        // Outgoing and received rows are mapped exactly as in the paged search.
        if (Integer.parseInt(directType) == Message.Direct.SEND.ordinal())
        {
          Message message = Message.createSendMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));

          if (state.equals("-1"))
          {
            message.status = Message.Status.FAIL;
            message.isReject = true;
          }
          else if (state.equals("0"))
          {
            message.status = Message.Status.FAIL;
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setDelivered(true);
          }
          else if (state.equals("2"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
          }
          else if (state.equals("4"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
          }
          else if (state.equals("8"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
            message.isWithdrawSuccess = true;
          }


          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.values()[new Integer(msgType).intValue()];
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
        else
        {
          Message message = Message.createReceiveMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          // The unread branch checks local media files in the same way as the other readers.
          if (state.equals("0"))
          {
            if ((message.getType() == Message.Type.VOICE) || (message.getType() == Message.Type.IMAGE) || (message.getType() == Message.Type.VIDEO) || (message.getType() == Message.Type.FILE))
            {
              if (message.getType() == Message.Type.VOICE)
              {
                VoiceMessageBody voiceMessageBody = (VoiceMessageBody)messageBody;
                File voice = new File(voiceMessageBody.getLocalUrl());
                if ((StringUtils.isEmpty(voiceMessageBody.getLocalUrl())) || (!voice.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.IMAGE)
              {
                ImageMessageBody imageMessageBody = (ImageMessageBody)messageBody;
                File image = new File(imageMessageBody.getLocalThumbnailUrl());
                if ((StringUtils.isEmpty(imageMessageBody.getLocalThumbnailUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.VIDEO)
              {
                VideoMessageBody videoMessageBody = (VideoMessageBody)messageBody;
                File image = new File(videoMessageBody.getLocalThumbUrl());
                if ((StringUtils.isEmpty(videoMessageBody.getLocalThumbUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else
              {
                message.status = Message.Status.SUCCESS;
                message.setUnread(true);
                message.setAcked(true);
              }

            }
            else
            {
              message.status = Message.Status.SUCCESS;
              message.setUnread(true);
              message.setAcked(true);
            }
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }
          else if (state.equals("2"))
          {
            message.isWithdrawed = true;
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }


          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.values()[new Integer(msgType).intValue()];
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * True when this chat already holds a row with the same sender and time; the sender name doubles
   * as the database name, so only that sender's own chat file is searched. A missing file or any
   * error gives false.
   */
  public boolean isExitReceiveMessage(String from, String msgTime)
  {
    if (!isExistRecords(from, false))
      return false;
    if (!makeRecordTable(from, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(from);
    long len = 0L;
    try
    {
      // Both values are bound as strings to match the text columns; String.valueOf turns a null
      // msgTime into the text 'null' instead of failing.
      Cursor cursor = db.rawQuery("select count(*) from msg_record where fromId=? and time=?", new String[] { String.valueOf(from), String.valueOf(msgTime) });
      cursor.moveToFirst();
      len = cursor.getLong(0);
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      e.printStackTrace();
      return false;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return false;
    }
    // Any count above zero counts as an existing message.
    return len > 0L;
  }

  /**
   * Group variant: the database is chosen by groupName while from and msgTime select the row;
   * soft-deleted rows still count as existing.
   */
  public boolean isExitReceiveGroupMessage(String groupName, String from, String msgTime)
  {
    if (!isExistRecords(groupName, true))
      return false;
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    long len = 0L;
    try
    {
      // Matching is exact on both columns, so the same sender at a different millisecond string is
      // a different message.
      Cursor cursor = db.rawQuery("select count(*) from msg_record where fromId=? and time=?", new String[] { String.valueOf(from), String.valueOf(msgTime) });
      cursor.moveToFirst();
      len = cursor.getLong(0);
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      e.printStackTrace();
      return false;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return false;
    }
    return len > 0L;
  }

  /**
   * Overwrites the state code of one private-chat row by id; it returns true even when no row has
   * that id, since the update count is not checked.
   */
  public boolean updateMessageStateById(String userName, String msgId, String state)
  {
    if (!isExistRecords(userName, false))
      return false;
    if (!makeRecordTable(userName, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(userName);
    ContentValues values = new ContentValues();
    values.put("state", state);
    String where = "id=?";
    String[] whereArgs = { msgId };
    try
    {
      // Commit needs setTransactionSuccessful before endTransaction; when an exception is thrown
      // between them, the catch ends the open transaction without the mark, which rolls it back.
      db.beginTransaction();
      db.update("msg_record", values, where, whereArgs);
      db.setTransactionSuccessful();
      db.endTransaction();
      return true;
    }
    catch (SQLiteFullException e)
    {
      if (db.inTransaction())
        db.endTransaction();
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      return false;
    }
    catch (Throwable e)
    {
      if (db.inTransaction())
        db.endTransaction();
    }
    // Reached only from the generic catch, so any error other than a full disk also reports false.
    return false;
  }

  /**
   * Sets the state of every private-chat row whose time text equals the argument exactly, so all
   * rows stored with the same millisecond string change together.
   */
  public boolean updateMessageStateByTime(String userName, String time, String state)
  {
    if (!isExistRecords(userName, false))
      return false;
    if (!makeRecordTable(userName, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(userName);
    ContentValues values = new ContentValues();
    values.put("state", state);
    String where = "time=?";
    String[] whereArgs = { time };
    try
    {
      db.beginTransaction();
      db.update("msg_record", values, where, whereArgs);
      db.setTransactionSuccessful();
      db.endTransaction();
      return true;
    }
    catch (SQLiteFullException e)
    {
      if (db.inTransaction())
        db.endTransaction();
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      return false;
    }
    catch (Throwable e)
    {
      if (db.inTransaction())
        db.endTransaction();
      return false;
    }
  }

  /**
   * Rewrites the body and state of one private-chat row from a Message, choosing the state code
   * from its direction and flags; result turns false if either update throws.
   */
  public boolean updateMessage(String userName, Message message)
  {
    boolean result = true;
    if (!isExistRecords(userName, false))
      return false;
    if (!makeRecordTable(userName, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(userName);
    ContentValues values = new ContentValues();
    if (message.direct == Message.Direct.SEND)
    {
      values.put("body", message.getBody4Record());

      // Precedence for sent messages: rejected failure -1, then withdrawn with confirmation 8,
      // withdrawn 4, read 2, delivered 1, else 0. Example: a withdrawn message also marked read
      // stores 4, and a rejected failure stores -1 even when delivered is set.
      if ((message.status == Message.Status.FAIL) && (message.isReject))
        values.put("state", "-1");
      else if ((message.isWithdraw) && (message.isWithdrawSuccess))
        values.put("state", "8");
      else if (message.isWithdraw)
        values.put("state", "4");
      else if (message.isReaded)
        values.put("state", "2");
      else if (message.isDelivered())
        values.put("state", "1");
      else if (!message.isDelivered())
        values.put("state", "0");
      else
        values.put("state", "0");
      String where = "id=?";
      String[] whereArgs = { message.getMsgId() };
      try
      {
        db.beginTransaction();
        db.update("msg_record", values, where, whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
      }
      catch (SQLiteFullException e)
      {
        if (db.inTransaction())
          db.endTransaction();
        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            ChatSDK.Instance().toDoDiskFull();
          }
        }).start();
        result = false;
      }
      catch (Throwable e)
      {
        if (db.inTransaction())
          db.endTransaction();
        result = false;
      }
    }
    else
    {
      values.put("body", message.getBody4Record());

      // Received messages store 2 when withdrawn, 1 when read and 0 when unread, the codes the
      // readers map back.
      if (message.isWithdrawed)
        values.put("state", "2");
      else if (!message.isUnread())
        values.put("state", "1");
      else
        values.put("state", "0");
      String where = "id=?";
      String[] whereArgs = { message.getMsgId() };
      try
      {
        db.beginTransaction();
        db.update("msg_record", values, where, whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
      }
      catch (SQLiteFullException e)
      {
        if (db.inTransaction())
          db.endTransaction();
        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            ChatSDK.Instance().toDoDiskFull();
          }
        }).start();
        result = false;
      }
      catch (Throwable e)
      {
        if (db.inTransaction())
          db.endTransaction();
        result = false;
      }
    }
    // True when the update did not throw, whether or not a row with that id existed.
    return result;
  }

  /**
   * Group version of updateMessage; for sent messages only delivery is recorded, so state becomes
   * 1 or 0 and read, withdraw and reject flags are not written.
   */
  public boolean updateGroupMessage(String groupName, Message message)
  {
    boolean result = true;
    if (!isExistRecords(groupName, true))
      return false;
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    ContentValues values = new ContentValues();
    if (message.direct == Message.Direct.SEND)
    {
      values.put("body", message.getBody4Record());

      // Delivered gives 1 and anything else gives 0; the final else can never be reached because
      // the two tests cover both cases.
      if (message.isDelivered())
        values.put("state", "1");
      else if (!message.isDelivered())
        values.put("state", "0");
      else
        values.put("state", "0");
      String where = "id=?";
      String[] whereArgs = { message.getMsgId() };
      try
      {
        db.beginTransaction();
        db.update("msg_record", values, where, whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
      }
      catch (SQLiteFullException e)
      {
        if (db.inTransaction())
          db.endTransaction();
        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            ChatSDK.Instance().toDoDiskFull();
          }
        }).start();
        result = false;
      }
      catch (Throwable e)
      {
        if (db.inTransaction())
          db.endTransaction();
        result = false;
      }
    }
    else
    {
      values.put("body", message.getBody4Record());

      // Received group rows use the same 2, 1, 0 codes as private chats.
      if (message.isWithdrawed)
        values.put("state", "2");
      else if (!message.isUnread())
        values.put("state", "1");
      else
        values.put("state", "0");
      String where = "id=?";
      String[] whereArgs = { message.getMsgId() };
      try
      {
        db.beginTransaction();
        db.update("msg_record", values, where, whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
      }
      catch (SQLiteFullException e)
      {
        if (db.inTransaction())
          db.endTransaction();
        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            ChatSDK.Instance().toDoDiskFull();
          }
        }).start();
        result = false;
      }
      catch (Throwable e)
      {
        if (db.inTransaction())
          db.endTransaction();
        result = false;
      }
    }
    return result;
  }

  /**
   * Sets the state of every group row whose time text equals the argument, regardless of sender.
   */
  public boolean updateGroupMessageState(String groupName, String time, String state)
  {
    if (!isExistRecords(groupName, true))
      return false;
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    ContentValues values = new ContentValues();
    values.put("state", state);
    // Matching on time rather than id means two messages stored with the same time string both
    // change.
    String where = "time=?";
    String[] whereArgs = { time };
    try
    {
      db.beginTransaction();
      db.update("msg_record", values, where, whereArgs);
      db.setTransactionSuccessful();
      db.endTransaction();
    }
    catch (SQLiteFullException e)
    {
      if (db.inTransaction())
        db.endTransaction();
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      return false;
    }
    catch (Throwable e)
    {
      if (db.inTransaction())
        db.endTransaction();
      return false;
    }
    return true;
  }

  /**
   * Sets the state of one group row by id; withdrawGroupRecordsByMessageId calls it with '4'.
   */
  public boolean updateGroupMessageStateById(String groupName, String msgId, String state)
  {
    if (!isExistRecords(groupName, true))
      return false;
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    ContentValues values = new ContentValues();
    values.put("state", state);
    String where = "id=?";
    String[] whereArgs = { msgId };
    try
    {
      db.beginTransaction();
      db.update("msg_record", values, where, whereArgs);
      db.setTransactionSuccessful();
      db.endTransaction();
    }
    catch (SQLiteFullException e)
    {
      if (db.inTransaction())
        db.endTransaction();
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      return false;
    }
    catch (Throwable e)
    {
      if (db.inTransaction())
        db.endTransaction();
      return false;
    }
    return true;
  }

  /**
   * Writes the atState column of one group row; readers hand the value back through setAtState
   * without interpreting it.
   */
  public boolean updateGroupAtState(String groupName, String msgId, String atState)
  {
    if (!isExistRecords(groupName, true))
      return false;
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    ContentValues values = new ContentValues();
    values.put("atState", atState);
    String where = "id=?";
    String[] whereArgs = { msgId };
    try
    {
      db.beginTransaction();
      db.update("msg_record", values, where, whereArgs);
      db.setTransactionSuccessful();
      db.endTransaction();
    }
    catch (SQLiteFullException e)
    {
      if (db.inTransaction())
        db.endTransaction();
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      return false;
    }
    catch (Throwable e)
    {
      if (db.inTransaction())
        db.endTransaction();
      return false;
    }
    return true;
  }

  /**
   * Rebuilds a typed body from the stored JSON, decrypting first unless encryptType is the
   * NOENCRYPT ordinal; the 'type' field picks the class and each branch reads that type's fields.
   * Any parse or decrypt error returns the raw column text as a TextMessageBody, and a type
   * matching no branch returns null.
   */
  MessageBody convertString2MessageBody(String bodyType, String encryptType, String body)
  {
    MessageBody messageBody = null;
    try
    {
      JSONObject json;
      // new Integer throws NumberFormatException on a non-numeric code, which the catch turns into
      // the raw-text fallback.
      if (new Integer(encryptType).intValue() == Message.EncryptType.NOENCRYPT.ordinal())
        json = new JSONObject(body);
      else
        json = new JSONObject(ChatSDK.Instance().decryptMessage(body));
      // json.getString throws when a key is absent, so a record missing any field its branch reads
      // also ends in the raw-text fallback.
      String type = json.getString("type");
      if (type.equals("TEXT"))
      {
        String content = json.getString("content");
        messageBody = new TextMessageBody(content);
        return messageBody;
      }
      if (type.equals("SHAKE"))
      {
        messageBody = new ShakeMessageBody();
        return messageBody;
      }
      if (type.equals("IMAGE"))
      {
        String content = json.getString("content");
        String localUrl = json.getString("localUrl");
        String thumbnailUrl = json.getString("thumbnailUrl");
        String localThumbnailUrl = json.getString("localThumbnailUrl");
        String name = json.getString("name");
        // Sizes are kept as strings inside the JSON and parsed back, so '2048' becomes 2048L; a
        // non-numeric size goes to the fallback.
        long size = Long.parseLong(json.getString("size"));
        messageBody = new ImageMessageBody(localUrl, content, localThumbnailUrl, thumbnailUrl, name, size);
        return messageBody;
      }
      if (type.equals("VIDEO"))
      {
        String content = json.getString("content");
        String localUrl = json.getString("localUrl");
        String thumbnailUrl = json.getString("thumbnailUrl");
        String localThumbnailUrl = json.getString("localThumbnailUrl");
        String name = json.getString("name");
        long size = Long.parseLong(json.getString("size"));
        messageBody = new VideoMessageBody(localUrl, content, localThumbnailUrl, thumbnailUrl, name, size);
        return messageBody;
      }
      if (type.equals("VOICE"))
      {
        String content = json.getString("content");
        String localUrl = json.getString("localUrl");
        String name = json.getString("name");
        long size = Long.parseLong(json.getString("size"));
        // Voice length is read from the 'time' key and parsed as an int.
        int time = Integer.parseInt(json.getString("time"));
        messageBody = new VoiceMessageBody(localUrl, content, name, size, time);
        return messageBody;
      }
      if (type.equals("FILE"))
      {
        String content = json.getString("content");
        String localUrl = json.getString("localUrl");
        String name = json.getString("name");
        long size = Long.parseLong(json.getString("size"));
        messageBody = new FileMessageBody(localUrl, content, name, size);
        return messageBody;
      }
      if (type.equals("LOCATION"))
      {
        String content = json.getString("content");
        // Coordinates are stored as strings and parsed to double; text that is not a number goes
        // to the fallback.
        Double latitude = Double.valueOf(Double.parseDouble(json.getString("latitude")));
        Double longitude = Double.valueOf(Double.parseDouble(json.getString("longitude")));
        messageBody = new LocationMessageBody(content, latitude.doubleValue(), longitude.doubleValue());
        return messageBody;
      }
      if (type.equals("VIDEOCALL"))
      {
        String content = json.getString("content");
        // Call bodies read their operation kind from 'opeCallType' and the call duration from
        // 'time'.
        String opeCallType = json.getString("opeCallType");
        String callTime = json.getString("time");
        messageBody = new VideoCallMessageBody(content, opeCallType, callTime);
        ((VideoCallMessageBody)messageBody).type = opeCallType;
        ((VideoCallMessageBody)messageBody).time = callTime;
        return messageBody;
      }
      if (type.equals("VOICECALL"))
      {
        String content = json.getString("content");
        String opeCallType = json.getString("opeCallType");
        String callTime = json.getString("time");
        messageBody = new VoiceCallMessageBody(content, opeCallType, callTime);
        return messageBody;
      }
      if (type.equals("CARD"))
      {
        String content = json.getString("content");
        String name = json.getString("name");
        String headUrl = json.getString("headUrl");
        String sex = json.getString("sex");
        String area = json.getString("area");
        String sign = json.getString("signature");
        messageBody = new CardMessageBody(content, name, headUrl, sex, area, sign);
        return messageBody;
      }
      if (type.equals("WORKFLOW"))
      {
        // Workflow bodies receive the whole JSON object and parse their own fields.
        messageBody = new WorkFlowMessageBody(json, false);
        return messageBody;
      }
    }
    catch (Throwable e)
    {
      // The fallback keeps the column text as stored, so for an encrypted row it is the text
      // before decryption.
      messageBody = new TextMessageBody(body);
      return messageBody;
    }
    return messageBody;
  }

  /**
   * Forwards with start 0 to the paged group reader.
   */
  public List<Message> getGroupRecordsByTime(String groupName, String time, int count)
  {
    return getGroupRecordsByTime(groupName, time, 0, count);
  }

  /**
   * Forwards to getGroupRecordsByContent for the first page (start 0).
   */
  public List<Message> getGroupRecordsByContent(String groupName, String content, int count)
  {
    return getGroupRecordsByContent(groupName, content, 0, count);
  }

  /**
   * Newest visible group row: a null time means now, and start 0 with count 1 gives limit '0,1';
   * the list is empty when the group has no visible rows.
   */
  public List<Message> getGroupLastRecord(String groupName)
  {
    return getGroupRecordsByTime(groupName, null, 0, 1);
  }

  /**
   * Private-chat counterpart; the result has at most one element.
   */
  public List<Message> getLastRecord(String userName)
  {
    return getRecordsByTime(userName, null, 0, 1);
  }

  /**
   * Paged group search on content, excluding soft-deleted rows, with an offset of start times ten
   * and up to count rows, newest first.
   */
  public List<Message> getGroupRecordsByContent(String groupName, String content, int start, int count)
  {
    List messages = new ArrayList();
    if (!isExistRecords(groupName, true))
      return messages;
    if (!makeRecordTable(groupName, true))
      return messages;
    SQLiteDatabase db = this.group2DB.get(groupName);
    String limit = String.valueOf(start * 10) + "," + String.valueOf(count);
    try
    {
      Cursor cursor = null;
      String table = "msg_record";
      String[] columns = { "id,toId,fromId,time,state,body,bodyType,encryptType,directType,atUsers,atState,msgType" };
      // The delflag test keeps group rows cleared by the delete methods out of search results.
      String selection = "content like ?  and delflag!='1'";
      String[] selectionArgs = { "%" + ChatSDK.Instance().encryptMessage(content) + "%" };
      String groupBy = null;
      String having = null;
      String orderBy = "time desc";
      cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      while (cursor.moveToNext())
      {
        String id = cursor.getString(0);
        String toId = cursor.getString(1);
        String fromId = cursor.getString(2);
        String msgTime = cursor.getString(3);
        String state = cursor.getString(4);
        String body = cursor.getString(5);
        String bodyType = cursor.getString(6);
        String encryptType = cursor.getString(7);
        String directType = cursor.getString(8);
        String atUsers = cursor.getString(9);
        String atState = cursor.getString(10);
        // msgType is not read for groups, so only eleven columns are taken from the cursor.
        MessageBody messageBody = convertString2MessageBody(bodyType, encryptType, body);
        // Outgoing group rows decode with the same state codes as private chats.
        if (Integer.parseInt(directType) == Message.Direct.SEND.ordinal())
        {
          Message message = Message.createSendMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));

          if (state.equals("-1"))
          {
            message.status = Message.Status.FAIL;
            message.isReject = true;
          }
          else if (state.equals("0"))
          {
            message.status = Message.Status.FAIL;
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setDelivered(true);
          }
          else if (state.equals("2"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
          }
          else if (state.equals("4"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
          }
          else if (state.equals("8"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
            message.isWithdrawSuccess = true;
          }


          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          // chatType is fixed to GroupChat instead of read from msgType, and name is set to the
          // group key.
          message.chatType = ChatType.GroupChat;
          message.name = groupName;
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
        else
        {
          Message message = Message.createReceiveMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));

          // Received group rows use the same unread media check against local files.
          if (state.equals("0"))
          {
            if ((message.getType() == Message.Type.VOICE) || (message.getType() == Message.Type.IMAGE) || (message.getType() == Message.Type.VIDEO) || (message.getType() == Message.Type.FILE))
            {
              if (message.getType() == Message.Type.VOICE)
              {
                VoiceMessageBody voiceMessageBody = (VoiceMessageBody)messageBody;
                File voice = new File(voiceMessageBody.getLocalUrl());
                if ((StringUtils.isEmpty(voiceMessageBody.getLocalUrl())) || (!voice.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.IMAGE)
              {
                ImageMessageBody imageMessageBody = (ImageMessageBody)messageBody;
                File image = new File(imageMessageBody.getLocalThumbnailUrl());
                if ((StringUtils.isEmpty(imageMessageBody.getLocalThumbnailUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.VIDEO)
              {
                VideoMessageBody videoMessageBody = (VideoMessageBody)messageBody;
                File image = new File(videoMessageBody.getLocalThumbUrl());
                if ((StringUtils.isEmpty(videoMessageBody.getLocalThumbUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else
              {
                message.status = Message.Status.SUCCESS;
                message.setUnread(true);
                message.setAcked(true);
              }

            }
            else
            {
              message.status = Message.Status.SUCCESS;
              message.setUnread(true);
              message.setAcked(true);
            }
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }
          else if (state.equals("2"))
          {
            message.isWithdrawed = true;
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }


          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.GroupChat;
          message.name = groupName;
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * Unpaged group search, newest first, excluding soft-deleted rows.
   */
  public List<Message> getGroupRecordsByAllContent(String groupName, String content)
  {
    List messages = new ArrayList();
    if (!isExistRecords(groupName, true))
      return messages;
    if (!makeRecordTable(groupName, true))
      return messages;
    SQLiteDatabase db = this.group2DB.get(groupName);
    try
    {
      String table = "msg_record";
      String[] columns = { "id,toId,fromId,time,state,body,bodyType,encryptType,directType,atUsers,atState,msgType" };
      String messagecontent = ChatSDK.Instance().encryptMessage(content);
      String selection = "content like ?  and delflag!='1'";
      String[] selectionArgs = { "%" + messagecontent + "%" };
      String groupBy = null;
      String having = null;
      String orderBy = "time desc";
      String limit = null;
      // All visible matches are read because limit is null.
      Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      while (cursor.moveToNext())
      {
        String id = cursor.getString(0);
        String toId = cursor.getString(1);
        String fromId = cursor.getString(2);
        String msgTime = cursor.getString(3);
        String state = cursor.getString(4);
        String body = cursor.getString(5);
        String bodyType = cursor.getString(6);
        String encryptType = cursor.getString(7);
        String directType = cursor.getString(8);
        String atUsers = cursor.getString(9);
        String atState = cursor.getString(10);
        MessageBody messageBody = convertString2MessageBody(bodyType, encryptType, body);
        // Outgoing rows use the shared state table and are then tagged with the group name.
        if (Integer.parseInt(directType) == Message.Direct.SEND.ordinal())
        {
          Message message = Message.createSendMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));

          if (state.equals("-1"))
          {
            message.status = Message.Status.FAIL;
            message.isReject = true;
          }
          else if (state.equals("0"))
          {
            message.status = Message.Status.FAIL;
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setDelivered(true);
          }
          else if (state.equals("2"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
          }
          else if (state.equals("4"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
          }
          else if (state.equals("8"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
            message.isWithdrawSuccess = true;
          }

          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.GroupChat;
          message.name = groupName;
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
        else
        {
          Message message = Message.createReceiveMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          // Unread received media rows are INPROGRESS or SUCCESS depending on the local file, as
          // elsewhere.
          if (state.equals("0"))
          {
            if ((message.getType() == Message.Type.VOICE) || (message.getType() == Message.Type.IMAGE) || (message.getType() == Message.Type.VIDEO) || (message.getType() == Message.Type.FILE))
            {
              if (message.getType() == Message.Type.VOICE)
              {
                VoiceMessageBody voiceMessageBody = (VoiceMessageBody)messageBody;
                File voice = new File(voiceMessageBody.getLocalUrl());
                if ((StringUtils.isEmpty(voiceMessageBody.getLocalUrl())) || (!voice.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.IMAGE)
              {
                ImageMessageBody imageMessageBody = (ImageMessageBody)messageBody;
                File image = new File(imageMessageBody.getLocalThumbnailUrl());
                if ((StringUtils.isEmpty(imageMessageBody.getLocalThumbnailUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.VIDEO)
              {
                VideoMessageBody videoMessageBody = (VideoMessageBody)messageBody;
                File image = new File(videoMessageBody.getLocalThumbUrl());
                if ((StringUtils.isEmpty(videoMessageBody.getLocalThumbUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else
              {
                message.status = Message.Status.SUCCESS;
                message.setUnread(true);
                message.setAcked(true);
              }

            }
            else
            {
              message.status = Message.Status.SUCCESS;
              message.setUnread(true);
              message.setAcked(true);
            }
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }
          else if (state.equals("2"))
          {
            message.isWithdrawed = true;
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }


          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.GroupChat;
          message.name = groupName;
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * Group rows whose id sorts at or after time, oldest first, excluding soft-deleted rows, with no
   * limit; a null time fails at binding and yields an empty list.
   */
  public List<Message> getGroupRecordsByTime(String groupName, String time)
  {
    List messages = new ArrayList();
    if (!isExistRecords(groupName, true))
      return messages;
    if (!makeRecordTable(groupName, true))
      return messages;
    SQLiteDatabase db = this.group2DB.get(groupName);
    try
    {
      String table = "msg_record";
      String[] columns = { "id,toId,fromId,time,state,body,bodyType,encryptType,directType,atUsers,atState,msgType" };
      // The delflag test is what separates this from the private-chat version, which returns every
      // row.
      String selection = "id >= ?  and delflag!='1'";
      String[] selectionArgs = { time };
      String groupBy = null;
      String having = null;
      String orderBy = "time";
      String limit = null;
      Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      while (cursor.moveToNext())
      {
        String id = cursor.getString(0);
        String toId = cursor.getString(1);
        String fromId = cursor.getString(2);
        String msgTime = cursor.getString(3);
        String state = cursor.getString(4);
        String body = cursor.getString(5);
        String bodyType = cursor.getString(6);
        String encryptType = cursor.getString(7);
        String directType = cursor.getString(8);
        String atUsers = cursor.getString(9);
        String atState = cursor.getString(10);
        MessageBody messageBody = convertString2MessageBody(bodyType, encryptType, body);
        // Outgoing rows map -1, 0, 1, 2, 4 and 8 as in the other readers.
        if (Integer.parseInt(directType) == Message.Direct.SEND.ordinal())
        {
          Message message = Message.createSendMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));

          if (state.equals("-1"))
          {
            message.status = Message.Status.FAIL;
            message.isReject = true;
          }
          else if (state.equals("0"))
          {
            message.status = Message.Status.FAIL;
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setDelivered(true);
          }
          else if (state.equals("2"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
          }
          else if (state.equals("4"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
          }
          else if (state.equals("8"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
            message.isWithdrawSuccess = true;
          }

          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.GroupChat;
          message.name = groupName;
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
        else
        {
          Message message = Message.createReceiveMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));

          // Unread received media rows depend on their local file being present.
          if (state.equals("0"))
          {
            if ((message.getType() == Message.Type.VOICE) || (message.getType() == Message.Type.IMAGE) || (message.getType() == Message.Type.VIDEO) || (message.getType() == Message.Type.FILE))
            {
              if (message.getType() == Message.Type.VOICE)
              {
                VoiceMessageBody voiceMessageBody = (VoiceMessageBody)messageBody;
                File voice = new File(voiceMessageBody.getLocalUrl());
                if ((StringUtils.isEmpty(voiceMessageBody.getLocalUrl())) || (!voice.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.IMAGE)
              {
                ImageMessageBody imageMessageBody = (ImageMessageBody)messageBody;
                File image = new File(imageMessageBody.getLocalThumbnailUrl());
                if ((StringUtils.isEmpty(imageMessageBody.getLocalThumbnailUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.VIDEO)
              {
                VideoMessageBody videoMessageBody = (VideoMessageBody)messageBody;
                File image = new File(videoMessageBody.getLocalThumbUrl());
                if ((StringUtils.isEmpty(videoMessageBody.getLocalThumbUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else
              {
                message.status = Message.Status.SUCCESS;
                message.setUnread(true);
                message.setAcked(true);
              }

            }
            else
            {
              message.status = Message.Status.SUCCESS;
              message.setUnread(true);
              message.setAcked(true);
            }
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }
          else if (state.equals("2"))
          {
            message.isWithdrawed = true;
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }


          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.GroupChat;
          message.name = groupName;
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * Main paging reader for groups: like the private version, but soft-deleted rows are left out
   * and every message is tagged as a group chat. Example: an empty time with start 0 and count 20
   * returns the 20 newest visible rows.
   */
  @Override
  public List<Message> getGroupRecordsByTime(String groupName, String time, int start, int count)
  {
    List messages = new ArrayList();
    if (!isExistRecords(groupName, true))
      return messages;
    if (!makeRecordTable(groupName, true))
      return messages;
    SQLiteDatabase db = this.group2DB.get(groupName);
    // Same offset rule as the private reader: start 3 with count 10 gives '30,10'.
    String limit = String.valueOf(start * 10) + "," + String.valueOf(count);
    try
    {
      Cursor cursor = null;
      String table = "msg_record";
      String[] columns = { "id,toId,fromId,time,state,body,bodyType,encryptType,directType,atUsers,atState,msgType" };
      String selection = "id < ? and delflag!='1'";
      String[] selectionArgs = null;
      // A null or empty time becomes the current epoch milliseconds, which getGroupLastRecord
      // relies on.
      if ((time != null) && (!time.equals("")))
      {
        selectionArgs = new String[1];
        selectionArgs[0] = time;
      }
      else
      {
        time = String.valueOf(new Date().getTime());
        selectionArgs = new String[1];
        selectionArgs[0] = time;
      }
      String groupBy = null;
      String having = null;
      String orderBy = "time desc";
      cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      while (cursor.moveToNext())
      {
        String id = cursor.getString(0);
        String toId = cursor.getString(1);
        String fromId = cursor.getString(2);
        String msgTime = cursor.getString(3);
        String state = cursor.getString(4);
        String body = cursor.getString(5);
        String bodyType = cursor.getString(6);
        String encryptType = cursor.getString(7);
        String directType = cursor.getString(8);
        String atUsers = cursor.getString(9);
        String atState = cursor.getString(10);
        MessageBody messageBody = convertString2MessageBody(bodyType, encryptType, body);
        // Outgoing group rows take their flags from the state code as in every reader.
        if (Integer.parseInt(directType) == Message.Direct.SEND.ordinal())
        {
          Message message = Message.createSendMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          if (state.equals("-1"))
          {
            message.status = Message.Status.FAIL;
            message.isReject = true;
          }
          else if (state.equals("0"))
          {
            message.status = Message.Status.FAIL;
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setDelivered(true);
          }
          else if (state.equals("2"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
          }
          else if (state.equals("4"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
          }
          else if (state.equals("8"))
          {
            message.status = Message.Status.SUCCESS;
            message.isReaded = true;
            message.isWithdraw = true;
            message.isWithdrawSuccess = true;
          }

          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.GroupChat;
          message.name = groupName;
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
        else
        {
          Message message = Message.createReceiveMessage(messageBody.getMessageBodyType());
          message.setTo(toId);
          message.setFrom(fromId);
          message.setMsgTime(Long.parseLong(msgTime));
          // The unread media check repeats the local-file test used by the other readers.
          if (state.equals("0"))
          {
            if ((message.getType() == Message.Type.VOICE) || (message.getType() == Message.Type.IMAGE) || (message.getType() == Message.Type.VIDEO) || (message.getType() == Message.Type.FILE))
            {
              if (message.getType() == Message.Type.VOICE)
              {
                VoiceMessageBody voiceMessageBody = (VoiceMessageBody)messageBody;
                File voice = new File(voiceMessageBody.getLocalUrl());
                if ((StringUtils.isEmpty(voiceMessageBody.getLocalUrl())) || (!voice.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.IMAGE)
              {
                ImageMessageBody imageMessageBody = (ImageMessageBody)messageBody;
                File image = new File(imageMessageBody.getLocalThumbnailUrl());
                if ((StringUtils.isEmpty(imageMessageBody.getLocalThumbnailUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else if (message.getType() == Message.Type.VIDEO)
              {
                VideoMessageBody videoMessageBody = (VideoMessageBody)messageBody;
                File image = new File(videoMessageBody.getLocalThumbUrl());
                if ((StringUtils.isEmpty(videoMessageBody.getLocalThumbUrl())) || (!image.exists()))
                {
                  message.status = Message.Status.INPROGRESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
                else
                {
                  message.status = Message.Status.SUCCESS;
                  message.setUnread(true);
                  message.setAcked(true);
                }
              }
              else
              {
                message.status = Message.Status.SUCCESS;
                message.setUnread(true);
                message.setAcked(true);
              }

            }
            else
            {
              message.status = Message.Status.SUCCESS;
              message.setUnread(true);
              message.setAcked(true);
            }
          }
          else if (state.equals("1"))
          {
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }
          else if (state.equals("2"))
          {
            message.isWithdrawed = true;
            message.status = Message.Status.SUCCESS;
            message.setUnread(false);
            message.setAcked(true);
          }


          message.setMsgId(id);
          message.encryptType = Message.EncryptType.values()[new Integer(encryptType).intValue()];
          message.addBody(messageBody);
          message.chatType = ChatType.GroupChat;
          message.name = groupName;
          message.setAtUsers(atUsers);
          message.setAtState(atState);
          messages.add(message);
        }
      }
      cursor.close();
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * Inserts one private-chat message in its own transaction, writing flags as the same codes the
   * readers parse. It does not call isExistRecords, so the first insert for a name creates the
   * database file and table.
   */
  @Override
  public boolean insertRecordByUserName(String userName, Message message)
  {
    if (!makeRecordTable(userName, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(userName);
    try
    {
      // The transaction begins before the values are built, so an exception while reading the
      // message also reaches the catches that end it.
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put("id", message.getMsgId());
      values.put("toId", message.getTo());
      values.put("fromId", message.getFrom());
      values.put("time", String.valueOf(message.getMsgTime()));
      values.put("delflag", "0");
      values.put("bodyType", String.valueOf(message.getType().ordinal()));
      values.put("encryptType", String.valueOf(message.encryptType.ordinal()));
      values.put("directType", String.valueOf(message.direct.ordinal()));
      values.put("atUsers", message.getAtUsers());
      values.put("atState", message.getAtState());
      values.put("msgType", String.valueOf(message.chatType.ordinal()));
      // Sent precedence here: withdrawn with confirmation 8, withdrawn 4, read 2, delivered 1,
      // rejected -1, else 0; unlike updateMessage, a rejected message that is also delivered
      // stores 1.
      if (message.direct == Message.Direct.SEND)
      {
        if ((message.isWithdraw) && (message.isWithdrawSuccess))
          values.put("state", "8");
        else if (message.isWithdraw)
          values.put("state", "4");
        else if (message.isReaded)
          values.put("state", "2");
        else if (message.isDelivered())
          values.put("state", "1");
        else if (message.isReject)
          values.put("state", "-1");
        else
          values.put("state", "0");
      }
      else if (message.isWithdrawed)
        values.put("state", "2");
      else if (!message.isUnread)
        values.put("state", "1");
      else
        values.put("state", "0");

      // Only text messages fill content, which is what the content searches match on; SIMPLE
      // encryption stores encryptMessage of the text, and every other encryption type stores it
      // plain.
      if (message.getType() == Message.Type.TXT)
      {
        TextMessageBody body = (TextMessageBody)message.getBody();
        if (message.encryptType == Message.EncryptType.SIMPLE)
          values.put("content", ChatSDK.Instance().encryptMessage(body.getMessage()));
        else if (message.encryptType == Message.EncryptType.NOENCRYPT)
          values.put("content", body.getMessage());
        else
          values.put("content", body.getMessage());
      }
      // The full body goes into body through getBody4Record; readers decrypt it unless encryptType
      // is the NOENCRYPT ordinal.
      values.put("body", message.getBody4Record());
      // SQLiteDatabase.insert reports a failed row, such as a duplicate id, by returning -1
      // instead of throwing, and that value is not checked, so the method still returns true.
      db.insert("msg_record", null, values);
      db.setTransactionSuccessful();
      db.endTransaction();
      return true;
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      e.printStackTrace();
      // Ending without the success mark rolls the insert back before false is returned.
      db.endTransaction();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      db.endTransaction();
    }
    return false;
  }

  /**
   * Group twin of insertRecordByUserName, writing into the group database with the same state
   * codes and content rules; delflag starts at '0' so the row is visible.
   */
  @Override
  public boolean insertGroupRecordByUserName(String groupName, Message message)
  {
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    try
    {
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put("id", message.getMsgId());
      values.put("toId", message.getTo());
      values.put("fromId", message.getFrom());
      values.put("delflag", "0");
      values.put("time", String.valueOf(message.getMsgTime()));
      values.put("bodyType", String.valueOf(message.getType().ordinal()));
      values.put("encryptType", String.valueOf(message.encryptType.ordinal()));
      values.put("directType", String.valueOf(message.direct.ordinal()));
      values.put("atUsers", message.getAtUsers());
      values.put("atState", message.getAtState());
      values.put("msgType", String.valueOf(message.chatType.ordinal()));
      if (message.direct == Message.Direct.SEND)
      {
        // Sent group messages use the same precedence as private inserts, checking delivered
        // before rejected.
        if ((message.isWithdraw) && (message.isWithdrawSuccess))
          values.put("state", "8");
        else if (message.isWithdraw)
          values.put("state", "4");
        else if (message.isReaded)
          values.put("state", "2");
        else if (message.isDelivered())
          values.put("state", "1");
        else if (message.isReject)
          values.put("state", "-1");
        else
          values.put("state", "0");
      }
      else if (message.isWithdrawed)
        values.put("state", "2");
      else if (!message.isUnread)
        values.put("state", "1");
      else
        values.put("state", "0");

      // As for private chats, only text rows get a searchable content value.
      if (message.getType() == Message.Type.TXT)
      {
        TextMessageBody body = (TextMessageBody)message.getBody();
        if (message.encryptType == Message.EncryptType.SIMPLE)
          values.put("content", ChatSDK.Instance().encryptMessage(body.getMessage()));
        else if (message.encryptType == Message.EncryptType.NOENCRYPT)
          values.put("content", body.getMessage());
        else
          values.put("content", body.getMessage());
      }
      values.put("body", message.getBody4Record());
      db.insert("msg_record", null, values);
      db.setTransactionSuccessful();
      db.endTransaction();
      return true;
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      e.printStackTrace();
      db.endTransaction();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      db.endTransaction();
    }
    return false;
  }

  /**
   * Inserts a list of private-chat messages in one transaction, so either every row commits or an
   * exception rolls back the whole batch; an empty list commits nothing and returns true.
   */
  @Override
  public boolean insertRecordsByUserName(String userName, List<Message> messages)
  {
    if (!makeRecordTable(userName, false))
      return false;
    SQLiteDatabase db = this.chat2DB.get(userName);
    try
    {
      db.beginTransaction();
      int len = messages.size();
      // Each element repeats the field mapping of insertRecordByUserName.
      for (int i = 0; i < len; i++)
      {
        Message message = messages.get(i);
        ContentValues values = new ContentValues();
        values.put("id", message.getMsgId());
        values.put("toId", message.getTo());
        values.put("fromId", message.getFrom());
        values.put("time", String.valueOf(message.getMsgTime()));
        values.put("delflag", "0");
        values.put("bodyType", String.valueOf(message.getType().ordinal()));
        values.put("encryptType", String.valueOf(message.encryptType.ordinal()));
        values.put("directType", String.valueOf(message.direct.ordinal()));
        values.put("atUsers", message.getAtUsers());
        values.put("atState", message.getAtState());
        values.put("msgType", String.valueOf(message.chatType.ordinal()));
        if (message.direct == Message.Direct.SEND)
        {
          // The state precedence matches the single insert, so a batch and single inserts store
          // identical codes.
          if ((message.isWithdraw) && (message.isWithdrawSuccess))
            values.put("state", "8");
          else if (message.isWithdraw)
            values.put("state", "4");
          else if (message.isReaded)
            values.put("state", "2");
          else if (message.isDelivered())
            values.put("state", "1");
          else if (message.isReject)
            values.put("state", "-1");
          else
            values.put("state", "0");
        }
        else if (message.isWithdrawed)
          values.put("state", "2");
        else if (!message.isUnread)
          values.put("state", "1");
        else
          values.put("state", "0");

        if (message.getType() == Message.Type.TXT)
        {
          TextMessageBody body = (TextMessageBody)message.getBody();
          if (message.encryptType == Message.EncryptType.SIMPLE)
            values.put("content", ChatSDK.Instance().encryptMessage(body.getMessage()));
          else if (message.encryptType == Message.EncryptType.NOENCRYPT)
            values.put("content", body.getMessage());
          else
            values.put("content", body.getMessage());
        }
        values.put("body", message.getBody4Record());
        db.insert("msg_record", null, values);
      }
      // Success is marked only after the loop, so a throw on any element also undoes the rows
      // inserted before it in the same batch.
      db.setTransactionSuccessful();
      db.endTransaction();
      return true;
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      e.printStackTrace();
      // Ends the transaction unmarked, rolling back every row of the batch.
      db.endTransaction();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      db.endTransaction();
    }
    return false;
  }

  /**
   * Group twin of the batch insert; all rows go into the group database in one transaction.
   */
  @Override
  public boolean insertGroupRecordsByUserName(String groupName, List<Message> messages)
  {
    if (!makeRecordTable(groupName, true))
      return false;
    SQLiteDatabase db = this.group2DB.get(groupName);
    try
    {
      // One transaction for the whole list means one commit rather than one per message.
      db.beginTransaction();
      int len = messages.size();
      for (int i = 0; i < len; i++)
      {
        Message message = messages.get(i);
        ContentValues values = new ContentValues();
        values.put("id", message.getMsgId());
        values.put("toId", message.getTo());
        values.put("fromId", message.getFrom());
        values.put("time", String.valueOf(message.getMsgTime()));
        values.put("delflag", "0");
        values.put("bodyType", String.valueOf(message.getType().ordinal()));
        values.put("encryptType", String.valueOf(message.encryptType.ordinal()));
        values.put("directType", String.valueOf(message.direct.ordinal()));
        values.put("atUsers", message.getAtUsers());
        values.put("atState", message.getAtState());
        values.put("msgType", String.valueOf(message.chatType.ordinal()));
        if (message.direct == Message.Direct.SEND)
        {
          if ((message.isWithdraw) && (message.isWithdrawSuccess))
            values.put("state", "8");
          else if (message.isWithdraw)
            values.put("state", "4");
          else if (message.isReaded)
            values.put("state", "2");
          else if (message.isDelivered())
            values.put("state", "1");
          else if (message.isReject)
            values.put("state", "-1");
          else
            values.put("state", "0");
        }
        else if (message.isWithdrawed)
          values.put("state", "2");
        else if (!message.isUnread)
          values.put("state", "1");
        else
          values.put("state", "0");

        if (message.getType() == Message.Type.TXT)
        {
          TextMessageBody body = (TextMessageBody)message.getBody();
          if (message.encryptType == Message.EncryptType.SIMPLE)
            values.put("content", ChatSDK.Instance().encryptMessage(body.getMessage()));
          else if (message.encryptType == Message.EncryptType.NOENCRYPT)
            values.put("content", body.getMessage());
          else
            values.put("content", body.getMessage());
        }
        values.put("body", message.getBody4Record());
        db.insert("msg_record", null, values);
      }
      // Reached only when every element was processed without a throw.
      db.setTransactionSuccessful();
      db.endTransaction();
      return true;
    }
    catch (SQLiteFullException e)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ChatSDK.Instance().toDoDiskFull();
        }
      }).start();
      e.printStackTrace();
      db.endTransaction();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      db.endTransaction();
    }
    return false;
  }
}
