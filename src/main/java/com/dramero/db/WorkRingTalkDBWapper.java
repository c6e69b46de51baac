package com.dramero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.bean.Msg;
import com.dramero.bean.MsgSet;
import com.dramero.bean.Praise;
import com.dramero.bean.UserImgs;
import com.dramero.bean.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName:WorkRingTalkDBWapper
 * @PackageName:com.dramero.db
 * @Description: 工作圈数据库处理类
 */
public class WorkRingTalkDBWapper

{
    /**
     * Plain "create table" with no "if not exists": on a database that already has the table,
     * SQLite throws, and makeSettingTable catches and ignores that error.
     */
    final String SQL_CREATE_TABLE = "create table workring_talk (id varchar(50) primary key, userId varchar(64),userName varchar(64),content varchar(1024),pics varchar(1024),updateTime varchar(32),time varchar(32))";
    final String TABLE_NAME = "workring_talk";

    /**
     * Null until the first successful makeSettingTable; all later queries and writes reuse this
     * one handle.
     */
    private SQLiteDatabase friend2DB;
    private static WorkRingTalkDBWapper instance;

    public WorkRingTalkDBWapper() {
    }

    /**
     * Lazily builds one shared instance; after clear() the next call builds a new one whose
     * database handle starts out null.
     */
    static public WorkRingTalkDBWapper getInstance()
    {
        if (instance == null)
        {
            instance = new WorkRingTalkDBWapper();
        }
        return instance;
    }

    //判断数据库文件是否存在
    private boolean isExistSetting(){
        // The path is built from the external files directory, the current user and
        // COMMON_DATA.myUserInfo.cId, so both must be set before any read, delete or count method
        // runs.
        String dbPath = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath();
        String fileName = dbPath+"/TCXLIFE/OA/"+ ChatSDK.getCurrentUser()+"/"+ COMMON_DATA.myUserInfo.cId+"/"+TABLE_NAME;
        File file = new File(fileName);
        if(!file.exists()){
            return false;
        }
        return true;
    }
    //清空单例
    public static void clear(){
        instance = null;
    }

    //打开数据库，必要时创建表
    private boolean makeSettingTable()
    {
        try
        {
            SQLiteDatabase newDB;
            // Already open, so this returns at once and the create statement runs only once per
            // instance.
            if( friend2DB != null) return true;
            String dbfile = ChatSDK.Instance().existOrCreateDBDir();
            // An empty directory string means no database location is available, so the caller
            // gets false and stops.
            if( dbfile.isEmpty()) return false;
            String file = dbfile + "/"+TABLE_NAME;
            newDB = SQLiteDatabase.openOrCreateDatabase(file,null);
            if( newDB == null) return false;
            // The table-creation error is handled apart from the open, so a table that already
            // exists does not stop the handle from being stored below.
            try {
                newDB.execSQL(SQL_CREATE_TABLE);
            }
            catch (SQLiteFullException e) {
                // The disk-full handler runs on a new thread rather than the calling one.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ChatSDK.Instance().toDoDiskFull();
                    }
                }).start();
                e.printStackTrace();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            friend2DB = newDB;
            return true;
        }
        catch (SQLiteFullException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
            return false;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Returns null only when the file is missing or cannot be opened; if no row has this id, it
     * returns a new UserInfo with no fields set.
     */
    public UserInfo getTalkByTalkId(String talkId){
        if(!isExistSetting()) return null;
        if(!makeSettingTable()) return null;
        UserInfo userInfo = new UserInfo();
        Cursor cursor = friend2DB.query(TABLE_NAME,
                new String[]{
                        "id,userId,userName,content,pics,time,updateTime"
                },
                "id = ?", new String[]{talkId},
                null, null, null, null);
        // id is the primary key, so this loop fills userInfo from at most one row.
        while (cursor.moveToNext()){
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
            // The stored text "null" counts the same as an empty value: no picture entries are
            // added.
            if(!TextUtils.isEmpty(pics)&&!pics.equals("null")){
                // Comma-separated URLs become one UserImgs each; for example "a.jpg,b.jpg" adds
                // two entries in that order.
                String[] picsStr = pics.split(",");
                for(int i=0;i<picsStr.length;i++){
                    UserImgs ui = new UserImgs();
                    ui.setUrls(picsStr[i]);
                    userInfo.getUi().add(ui);
                }
            }
            userInfo.setTime(time);
            userInfo.setUpdateTime(updateTime);
            // All comments go into a single MsgSet, so getMsgSets() always holds one element here.
            List<Msg> comments = WorkRingCommentDBWapper.getInstance().getComments(userInfo.getTalkId());
            MsgSet msgSet = new MsgSet();
            msgSet.setMsgs(comments);
            List<MsgSet> msgSets = new ArrayList<>();
            msgSets.add(msgSet);
            userInfo.setMsgSets(msgSets);
            List<Praise> praises = WorkRingPraiseDBWapper.getInstance().getPraises(userInfo.getTalkId());
            userInfo.praises = praises;
        }
        cursor.close();
        return userInfo;
    }

    /**
     * 获取所有用户的说说
     * @param lastOrNext  上拉、下拉
     * @param time 最后一条时间
     * @param limits 一页条数
     * @return 返回说说集合
     */
    public List<UserInfo> getTalk(String lastOrNext,String time,int limits){
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        if(!isExistSetting()) return userInfos;
        if(!makeSettingTable()) return userInfos;
        SQLiteDatabase sql = friend2DB;
        Cursor cursor;
        // SQLite "offset,count" form; with limits = 10 this is "0,10", the first ten rows of the
        // ordered result.
        String limit = "0"+","+String.valueOf(limits);
        // lastOrNext must not be null. "0" returns the newest page, "1" returns every row newer
        // than time with no limit, "-1" returns one page older than time, and any other value acts
        // like "0".
        if(lastOrNext.equals("0")){
            cursor = sql.query(TABLE_NAME,
                    new String[]{
                            "id,userId,userName,content,pics,time,updateTime"
                    },
                    null, null, null, null, "time desc", limit);
        }else if(lastOrNext.equals("1")){
            cursor = sql.query(TABLE_NAME,
                    new String[]{
                            "id,userId,userName,content,pics,time,updateTime"
                    },
                    "time > ?", new String[]{time},null, null, "time desc", null);
        }else if(lastOrNext.equals("-1")){
            cursor = sql.query(TABLE_NAME,
                    new String[]{
                            "id,userId,userName,content,pics,time,updateTime"
                    },
                    "time < ?", new String[]{time},null, null, "time desc", limit);
        }else{
            cursor = sql.query(TABLE_NAME,
                    new String[]{
                            "id,userId,userName,content,pics,time,updateTime"
                    },
                    null, null, null, null, "time desc", limit);
        }
        while (cursor.moveToNext()){
            UserInfo userInfo = new UserInfo();
            String id = cursor.getString(0);
            String uId = cursor.getString(1);
            String userName = cursor.getString(2);
            String content = cursor.getString(3);
            String pics = cursor.getString(4);
            String times = cursor.getString(5);
            String updateTime = cursor.getString(6);
            // The author is looked up in ChatSDK; a row whose user is not found is skipped, so a
            // page can hold fewer than limits entries.
            User temp = ChatSDK.Instance().getUserByUserId(uId);
            if (temp==null) continue;
            userInfo.setTalkId(id);
            userInfo.setId(uId);
            // The display name comes from the user's nick, not the stored userName column, unlike
            // getTalkByTalkId and getTalkByUserId.
            userInfo.setName(temp.getNick());
            userInfo.setTalk(content);
            if(!TextUtils.isEmpty(pics)&&!pics.equals("null")){
                String[] picsStr = pics.split(",");
                for(int i=0;i<picsStr.length;i++){
                    UserImgs ui = new UserImgs();
                    ui.setUrls(picsStr[i]);
                    userInfo.getUi().add(ui);
                }
            }
            userInfo.setTime(times);
            userInfo.setUpdateTime(updateTime);
            List<Msg> comments = WorkRingCommentDBWapper.getInstance().getComments(userInfo.getTalkId());
            MsgSet msgSet = new MsgSet();
            msgSet.setMsgs(comments);
            List<MsgSet> msgSets = new ArrayList<>();
            msgSets.add(msgSet);
            userInfo.setMsgSets(msgSets);
            List<Praise> praises = WorkRingPraiseDBWapper.getInstance().getPraises(userInfo.getTalkId());
            userInfo.praises = praises;
            userInfos.add(userInfo);
        }
        cursor.close();
        return userInfos;
    }

    /**
     *
     * @param userId 用户Id
     * @param lastOrNext   上拉、下拉
     * @param time 上次请求最后一条时间
     * @param limits 显示条数
     * @return 本地数据库消息列表
     */
    public List<UserInfo> getTalkByUserId(String userId,String lastOrNext,String time,int limits){
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        if(!isExistSetting()) return userInfos;
        if(!makeSettingTable()) return userInfos;
        SQLiteDatabase sql = friend2DB;
        Cursor cursor;
        String limit = "0"+","+String.valueOf(limits);
        if(lastOrNext.equals("0")){
            cursor = sql.query(TABLE_NAME,
                    new String[]{
                            "id,userId,userName,content,pics,time,updateTime"
                    },
                    "userId =?", new String[]{userId},null, null, "time desc", limit);
        }else if(lastOrNext.equals("1")){
            cursor = sql.query(TABLE_NAME,
                    new String[]{
                            "id,userId,userName,content,pics,time,updateTime"
                    },
                    "time > ? and userId =?", new String[]{time,userId},null, null, "time desc", null);
        }else if(lastOrNext.equals("-1")){
            cursor = sql.query(TABLE_NAME,
                    new String[]{
                            "id,userId,userName,content,pics,time,updateTime"
                    },
                    "time < ? and userId =?", new String[]{time,userId},null, null, "time desc", limit);
        }else{
            cursor = sql.query(TABLE_NAME,
                    new String[]{
                            "id,userId,userName,content,pics,time,updateTime"
                    },
                    "userId =?", new String[]{userId},null, null, "time desc", limit);
        }
        while (cursor.moveToNext()){
            UserInfo userInfo = new UserInfo();
            String id = cursor.getString(0);
            String uId = cursor.getString(1);
            String userName = cursor.getString(2);
            String content = cursor.getString(3);
            String pics = cursor.getString(4);
            String times = cursor.getString(5);
            String updateTime = cursor.getString(6);
            userInfo.setTalkId(id);
            userInfo.setId(uId);
            // The stored userName is used as is, so the name is whatever was written at insert or
            // update time.
            userInfo.setName(userName);
            userInfo.setTalk(content);
            if(!TextUtils.isEmpty(pics)&&!pics.equals("null")){
                String[] picsStr = pics.split(",");
                for(int i=0;i<picsStr.length;i++){
                    UserImgs ui = new UserImgs();
                    ui.setUrls(picsStr[i]);
                    userInfo.getUi().add(ui);
                }
            }
            userInfo.setTime(times);
            userInfo.setUpdateTime(updateTime);
            List<Msg> comments = WorkRingCommentDBWapper.getInstance().getComments(userInfo.getTalkId());
            MsgSet msgSet = new MsgSet();
            msgSet.setMsgs(comments);
            List<MsgSet> msgSets = new ArrayList<>();
            msgSets.add(msgSet);
            userInfo.setMsgSets(msgSets);
            List<Praise> praises = WorkRingPraiseDBWapper.getInstance().getPraises(userInfo.getTalkId());
            userInfo.praises = praises;
            userInfos.add(userInfo);
        }
        cursor.close();
        return userInfos;
    }


    /**
     * Skips the file check, so it may create the database if it is missing; it returns true even
     * when no row has this talk id, since the update's row count is not read.
     */
    public boolean updateTalk(UserInfo userInfo){
        if(!makeSettingTable()) return false;
        SQLiteDatabase sql = friend2DB;
        // The talk id is both a value in the row and the key in the where clause, so this call
        // never changes a row's id.
        String[] cns = new String[1];
        cns[0] = userInfo.getTalkId();
        try
        {
            sql.beginTransaction();
            ContentValues initialValues = new ContentValues();
            initialValues.put("id", userInfo.getTalkId());
            initialValues.put("userId", userInfo.getId());
            initialValues.put("userName",userInfo.getName());
            initialValues.put("content", userInfo.getTalk());
            // Pictures are stored as the string from getUiString(); the readers split that column
            // on commas, so the two must agree on that format.
            initialValues.put("pics", userInfo.getUiString());
            initialValues.put("time", userInfo.getTime());
            initialValues.put("updateTime", userInfo.getUpdateTime());
            sql.update(TABLE_NAME, initialValues,"id=?",cns);
            sql.setTransactionSuccessful();
            sql.endTransaction();
            return true;
        }
        catch (SQLiteFullException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
            e.printStackTrace();
            // Ends the transaction without marking it successful, so SQLite rolls back the update.
            sql.endTransaction();
        }
        catch (Throwable e) {
            e.printStackTrace();
            sql.endTransaction();
        }
        return false;
    }

    /**
     * Like updateTalk, it runs without the file check. SQLiteDatabase.insert reports a failed
     * insert, such as a duplicate primary key, by returning -1 rather than throwing; that value is
     * not read, so a duplicate id keeps the old row and still returns true.
     */
    public boolean insertTalk(UserInfo userInfo){

        if(!makeSettingTable()) return false;

        SQLiteDatabase sql = friend2DB;
        try
        {
            sql.beginTransaction();
            ContentValues initialValues = new ContentValues();
            initialValues.put("id", userInfo.getTalkId());
            initialValues.put("userId", userInfo.getId());
            initialValues.put("userName",userInfo.getName());
            initialValues.put("content", userInfo.getTalk());
            initialValues.put("pics", userInfo.getUiString());
            initialValues.put("time", userInfo.getTime());
            initialValues.put("updateTime", userInfo.getUpdateTime());
            sql.insert(TABLE_NAME, null, initialValues);
            sql.setTransactionSuccessful();
            sql.endTransaction();
            return true;
        }
        catch (SQLiteFullException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
            e.printStackTrace();
            sql.endTransaction();
        }
        catch (Throwable e) {
            e.printStackTrace();
            sql.endTransaction();
        }
        return false;
    }

    public boolean deleteTalkByTalkId(String id){

        // With no database file there is nothing to delete, so this counts as success.
        if(!isExistSetting()) return true;
        if(!makeSettingTable()) return false;
        SQLiteDatabase sql = friend2DB;
        try
        {
            sql.beginTransaction();
            sql.delete(TABLE_NAME, "id=?", new String[]{id});
            sql.setTransactionSuccessful();
            // The talk row is committed before its comments and praises are removed, so a later
            // failure leaves those rows without their talk.
            sql.endTransaction();
            // Because of the short circuit, praises are deleted only if deleting comments returned
            // true; the result is true only when both succeed.
            return WorkRingCommentDBWapper.getInstance().deleteCommentByTalkId(id)
                    && WorkRingPraiseDBWapper.getInstance().deletePraiseByTalkId(id);
        }
        catch (SQLiteFullException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSDK.Instance().toDoDiskFull();
                }
            }).start();
            e.printStackTrace();
            sql.endTransaction();
        }
        catch (Throwable e) {
            e.printStackTrace();
            sql.endTransaction();
        }
        return false;
    }

    /**
     * Every failure, including a missing file or a failed open, comes back as 0, so a caller
     * cannot tell an empty table from an error.
     */
    public long getCount(){
        try
        {
            if(!isExistSetting()) return 0;
            if(!makeSettingTable()) return 0;
            SQLiteDatabase sql = friend2DB;
            Cursor cursor = sql.rawQuery("select count(*) from workring_talk",null);
            cursor.moveToFirst();
            long count = cursor.getLong(0);
            cursor.close();
            return count;
        }
        catch (Throwable e)
        {
            return 0;
        }
    }

    /**
     * condition is added as is after "where 1=1 and", so it must be a complete SQL boolean
     * expression on this table's columns, such as "userId = 'x'". Any SQL error returns 0.
     */
    public long getCountAndCondition(String condition){
        try
        {
            if(!isExistSetting()) return 0;
            if(!makeSettingTable()) return 0;
            SQLiteDatabase sql = friend2DB;
            Cursor cursor = sql.rawQuery("select count(*) from workring_talk where 1=1 and "+ condition,null);
            cursor.moveToFirst();
            long count = cursor.getLong(0);
            cursor.close();
            return count;
        }
        catch (Throwable e)
        {
            return 0;
        }
    }
}
