/*
 * Stores saved work-ring posts in their own SQLite file and rebuilds them as UserInfo objects.
 * Each public method first ensures the table is open through makeSettingTable, which caches one
 * SQLiteDatabase handle per wrapper instance and reuses it afterwards. The read and delete methods
 * also check isExistSetting beforehand and give up early when that file is absent, while
 * insertCollection skips that check and opens or creates the database directly. List queries
 * attach each post's comments and praises by talk id through the comment and praise wrappers, and
 * deletion cascades to those same wrappers after the post row is removed.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.Msg;
import com.dramero.bean.MsgSet;
import com.dramero.bean.UserImgs;
import com.dramero.bean.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkRingCollectionWapper {
    /**
     * Stays null until makeSettingTable succeeds once; from then on every query and write on this
     * instance goes through this same handle.
     */
    private SQLiteDatabase friend2DB;

    final String TABLE_NAME ="workring_collection";
    /**
     * The id column is the post's talk id and the primary key, so at most one row exists per post;
     * pics holds image URLs joined by commas.
     */
    final String SQL_CREATE_TABLE = "create table "+ TABLE_NAME+" (id varchar(50) primary key, " +
            "userId varchar(64),userName varchar(64),content varchar(1024),pics varchar(1024),updateTime varchar(32), time varchar(32))";

    /**
     * Shared wrapper returned by getInstance; since the database handle lives on the instance,
     * replacing it means the database is opened again.
     */
    private static WorkRingCollectionWapper  instance=null;
    public WorkRingCollectionWapper(){
    }
    /**
     * Checks for a database file under the external files directory, keyed by the current user and
     * COMMON_DATA.myUserInfo.cId; reads return empty results and deletes report success when it is
     * missing.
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
    /**
     * After this, the next getInstance call builds a fresh wrapper with no open handle, so the
     * next access reopens the database at whatever path existOrCreateDBDir then returns.
     */
    public static void clear(){
        instance=null;
    }
    /**
     * Returns true when a usable handle is cached or was just opened; an empty directory string, a
     * null database or any exception returns false and leaves friend2DB null.
     */
    private  boolean makeSettingTable() {
        try {
            if (friend2DB!=null)return true;
            String dbFile=ChatSDK.Instance().existOrCreateDBDir();
            if(dbFile.isEmpty()) return false;
            String dbPath = dbFile + "/"+TABLE_NAME;
            SQLiteDatabase tempdb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            if (tempdb != null) {
                try{
                    // The statement has no "if not exists", so it throws on every open after the
                    // first; the Throwable catch absorbs that and the handle is still stored
                    // below.
                    tempdb.execSQL(SQL_CREATE_TABLE);
                }
                catch (SQLiteFullException e) {
                    // The disk-full handler runs on its own thread, so the calling thread goes on
                    // without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ChatSDK.Instance().toDoDiskFull();
                        }
                    }).start();
                    e.printStackTrace();
                }catch (Throwable e){
                    e.printStackTrace();
                }
                // Reached even when table creation failed, which is how an existing database file
                // gets reused.
                friend2DB=tempdb;
                return true;
            }

            return false;
        }catch (SQLiteFullException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
            return false;
        }catch (Throwable e){
        }
        return false;
    }

    /**
     * Creates the wrapper lazily on first use; clear resets it to null.
     */
    public static WorkRingCollectionWapper getInstance(){
        if (instance ==null){
            instance =new WorkRingCollectionWapper();
        }
        return (instance);
    }

    /**
     * Returns null only when the file is missing or cannot be opened; if no row matches, it
     * returns an empty UserInfo rather than null, and comments and praises are not loaded here.
     */
    public UserInfo getCollectionByTalkId(String talkId){
    	if (!isExistSetting()) return null;
        if (!makeSettingTable()) return null;
        SQLiteDatabase mydb = friend2DB;
        UserInfo userInfo = new UserInfo();
        // The projection is one comma-joined string, so cursor indexes follow its order: index 5
        // is time and index 6 is updateTime, even though the schema lists updateTime first.
        Cursor cursor = mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},"id = ?",new String[]{talkId},null,null,null,null);
        while(cursor.moveToNext()) {
            String id = cursor.getString(0);
            String userId = cursor.getString(1);
            String userName = cursor.getString(2);
            String content = cursor.getString(3);
            String pics = cursor.getString(4);
            String time = cursor.getString(5);
            String updateTime = cursor.getString(6);
            userInfo.setTalkId(id);
            userInfo.setId(userId);
            userInfo.setName(userName);
            userInfo.setTalk(content);
            // The literal text "null" is treated like an empty value, so no image entries are
            // added; otherwise "a.jpg,b.jpg" yields two UserImgs in that order.
            if (!TextUtils.isEmpty(pics) && !pics.equals("null")) {
                String[] imgUrl = pics.split(",");
                for (int i = 0; i < imgUrl.length; i++) {
                    UserImgs userImgs = new UserImgs();
                    userImgs.setUrls(imgUrl[i]);
                    userInfo.getUi().add(userImgs);
                }
            }
            userInfo.setTime(time);
            userInfo.setUpdateTime(updateTime);
        }
        cursor.close();
        return userInfo;
    }


    // flag "0": first page, "1": all newer than time, "-1": page older than time
    public List<UserInfo> getCollection(String flag,String time,int counts) {
        List<UserInfo> userInfoList = new ArrayList<>();
    	if (!isExistSetting()) return userInfoList;
        if (!makeSettingTable()) return userInfoList;
        SQLiteDatabase mydb = friend2DB;
        Cursor cursor = null;
        int start = 0;
        int end = counts;
        // The limit string is SQLite's "offset,count" form with offset always 0; counts 20 gives
        // "0,20", so flags "0" and "-1" return at most 20 rows and "-1" pages only through the
        // time filter.
        if(flag.equals("0")) {
        	cursor =  mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},null,null,null,null,"time desc",start+","+end);
        }else if(flag.equals("1")){
        	// No limit here, so every row newer than time is returned; time is a varchar column,
        	// so the comparison and the ordering are textual and match time order only when values
        	// share a fixed-width format.
        	cursor = mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},"time > ?",new String[]{time},null,null,"time desc",null);
        }else if(flag.equals("-1")){
        	cursor = mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},"time < ?",new String[]{time},null,null,"time desc",start+","+end);
        }else{
        	// Any flag other than "1" or "-1" behaves like "0".
        	cursor =  mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},null,null,null,null,"time desc",start+","+end);
        }
        while(cursor.moveToNext()) {
            UserInfo userInfo = new UserInfo();
            String id = cursor.getString(0);
            String userId = cursor.getString(1);
            String userName = cursor.getString(2);
            String content = cursor.getString(3);
            String pics = cursor.getString(4);
            String time1 = cursor.getString(5);
            String updateTime = cursor.getString(6);

            userInfo.setTalkId(id);
            userInfo.setId(userId);
            userInfo.setName(userName);
            userInfo.setTalk(content);
            if (!TextUtils.isEmpty(pics) && !pics.equals("null")) {
                String[] imgUrl = pics.split(",");
                for (int i = 0; i < imgUrl.length; i++) {
                    UserImgs userImgs = new UserImgs();
                    userImgs.setUrls(imgUrl[i]);
                    userInfo.getUi().add(userImgs);
                }
            }
            userInfo.setTime(time1);
            userInfo.setUpdateTime(updateTime);

            // Each post costs one extra comment query and one praise query, and the comments are
            // wrapped into a single MsgSet.
            List<Msg> mags = WorkRingCommentDBWapper.getInstance().getComments(userInfo.getTalkId());
            MsgSet ms = new MsgSet();
            ms.setMsgs(mags);
            List<MsgSet> msgSet = new ArrayList<MsgSet>();
            msgSet.add(ms);

            userInfo.setMsgSets(msgSet);
            userInfo.praises  = WorkRingPraiseDBWapper.getInstance().getPraises(userInfo.getTalkId());

            userInfoList.add(userInfo);
        }
        cursor.close();
        return userInfoList;
    }

    /**
     * Same flag and paging rules as getCollection, with every branch also filtered on userId equal
     * to id.
     */
    public List<UserInfo> getCollectionByUserId(String id,String flag,String time,int counts) {
        List<UserInfo> userInfoList = new ArrayList<>();
        if (!isExistSetting()) return userInfoList;
        if (!makeSettingTable()) return userInfoList;
        SQLiteDatabase mydb = friend2DB;
        Cursor cursor = null;
        int start = 0;
        int end = counts;
        if(flag.equals("0")) {
            cursor =  mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},"userId =?",new String[]{id},null,null,"time desc",start+","+end);
        }else if(flag.equals("1")){
            cursor = mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},"time > ? and userId =?",new String[]{time,id},null,null,"time desc",null);
        }else if(flag.equals("-1")){
            cursor = mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},"time < ? and userId =?",new String[]{time,id},null,null,"time desc",start+","+end);
        }else{
            cursor =  mydb.query(TABLE_NAME,new String[]{"id,userId,userName,content,pics,time,updateTime"},"userId =?",new String[]{id},null,null,"time desc",start+","+end);
        }
        while(cursor.moveToNext()) {
            UserInfo userInfo = new UserInfo();
            String talkId = cursor.getString(0);
            String userId = cursor.getString(1);
            String userName = cursor.getString(2);
            String content = cursor.getString(3);
            String pics = cursor.getString(4);
            String time1 = cursor.getString(5);
            String updateTime = cursor.getString(6);

            userInfo.setTalkId(talkId);
            userInfo.setId(userId);
            userInfo.setName(userName);
            userInfo.setTalk(content);
            if (!TextUtils.isEmpty(pics) && !pics.equals("null")) {
                String[] imgUrl = pics.split(",");
                for (int i = 0; i < imgUrl.length; i++) {
                    UserImgs userImgs = new UserImgs();
                    userImgs.setUrls(imgUrl[i]);
                    userInfo.getUi().add(userImgs);
                }
            }
            userInfo.setTime(time1);
            userInfo.setUpdateTime(updateTime);

            List<Msg> mags = WorkRingCommentDBWapper.getInstance().getComments(userInfo.getTalkId());
            MsgSet ms = new MsgSet();
            ms.setMsgs(mags);
            List<MsgSet> msgSet = new ArrayList<MsgSet>();
            msgSet.add(ms);

            userInfo.setMsgSets(msgSet);
            userInfo.praises  = WorkRingPraiseDBWapper.getInstance().getPraises(userInfo.getTalkId());

            userInfoList.add(userInfo);
        }
        cursor.close();
        return userInfoList;
    }

    /**
     * Does not check isExistSetting, so the first insert is what creates the database file and
     * table.
     */
    public boolean insertCollection(UserInfo userInfo){
        if (!makeSettingTable())  return false;
        SQLiteDatabase mydb = friend2DB;
        try{
            mydb.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("id",userInfo.getTalkId());
            values.put("userId",userInfo.getId());
            values.put("userName",userInfo.getName());
            values.put("content",userInfo.getTalk());
            values.put("pics",userInfo.getUiString());
            values.put("time",userInfo.getTime() );
            values.put("updateTime",userInfo.getUpdateTime() );

            // insert returns -1 instead of throwing when the id already exists, so a duplicate
            // post is left unchanged and the method still returns true.
            mydb.insert(TABLE_NAME,null,values);
            mydb.setTransactionSuccessful();
            mydb.endTransaction();
            return true;
        }catch (SQLiteFullException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
            e.printStackTrace();
            mydb.endTransaction();
        }catch (Throwable e){
            e.printStackTrace();
            mydb.endTransaction();
        }
        return false;
    }

    /**
     * A missing database file counts as success because there is nothing to delete.
     */
    public boolean deleteCollectionByCollectionId(String talkId){
    	if (!isExistSetting()) return true;
        if (!makeSettingTable()) return false;
        SQLiteDatabase mydb = friend2DB;
        try{
            mydb.beginTransaction();
            mydb.delete(TABLE_NAME,"id=?",new String[]{talkId});
            mydb.setTransactionSuccessful();
            mydb.endTransaction();
            // The post row is already committed as deleted here; if comment deletion returns
            // false, praise deletion is skipped by short-circuit and the method returns false
            // without restoring the post.
            if(!WorkRingCommentDBWapper.getInstance().deleteCommentByTalkId(talkId) ||
                    !WorkRingPraiseDBWapper.getInstance().deletePraiseByTalkId(talkId)) return false;
            return true;
        }catch (SQLiteFullException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
            e.printStackTrace();
            mydb.endTransaction();
        }catch (Throwable e){
            e.printStackTrace();
            mydb.endTransaction();
        }
        return false;
    }
}
