/*
 * Stores mail server entries (protocol name, host, port, SSL flag) in the SQLite table
 * protocol_table and reads them back. Every method gets a database from the DBHelper held by the
 * shared instance, runs its statements, and closes the database in finally, so the methods need no
 * set call order. SSL is written as 1 or 0 and read back as true only for 1. Failures are caught,
 * printed and logged. Callers see a failure only as false from addProtocol or Contains, an empty
 * or partial list from the queries, or nothing at all from the delete methods.
 */
package com.cytenix.chatoa4government.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.cytenix.chatoa4government.domain.mail.Protocol;

import java.util.ArrayList;

/**
 * 邮件协议帮助类
 */

public class DBProtocol {

    /**
     * Lazily created and then shared while the user stays the same; the first Context passed is
     * the one kept, later ones are ignored. A new user gets a new instance on that user's database.
     */
    private static DBProtocol dbProtocol=null;
    /**
     * Every method asks this helper for its database; getInstance compares it with
     * DBHelper.getInstance(context) to decide whether to rebuild this object.
     */
    private DBHelper dbHelper;
    private DBProtocol(Context context){
        dbHelper=DBHelper.getInstance(context);
    }

    public static DBProtocol getInstance(Context context){
        // This is an identity comparison: a new object is built on the first call and whenever
        // DBHelper.getInstance returns a different helper from the one held.
        if(dbProtocol==null || dbProtocol.dbHelper!=DBHelper.getInstance(context)){
            dbProtocol=new DBProtocol(context);
        }
        return  dbProtocol;
    }
    /**
     * Returns true both when an equal row already exists, in which case nothing is inserted, and
     * when the insert succeeds; it returns false only when the insert throws.
     */
    public boolean addProtocol(Protocol protocol){
        // Contains opens and closes its own database before the insert below opens another. If
        // Contains itself fails it reports false, so the insert is still attempted.
        if(Contains(protocol)){
            return true;
        }
        SQLiteDatabase database=null;
        boolean is=true;
        try {
            database=dbHelper.getWritableDatabase();
            // Values are positional: null goes to the first column, then name, host, port and ssl
            // as 1 or 0, so this depends on the table's column order.
            database.execSQL("insert into protocol_table " +
                    " values (null,?,?,?,?);",new Object[]{protocol.name
            ,protocol.host,protocol.port,protocol.ssl?1:0});

        } catch (Exception e) {
            e.printStackTrace();
            is= false;
            Log.i("db","添加失败");
        } finally {
            if(database!=null&&database.isOpen()){
                database.close();
            }
        }

        return is;
    }

    /**
     * 删除一条记录
     */
    public void deleteProtocol(Protocol protocol){
        SQLiteDatabase database=null;

        try {
            database=dbHelper.getWritableDatabase();
            // Removes every row equal on all four fields, so duplicates go together. When nothing
            // matches, nothing is deleted, and errors are only logged, so the caller cannot tell
            // either case apart.
            database.execSQL("delete from protocol_table where name = ? and host = ? and port = ? and ssl = ?;",new Object[]{protocol.name
                    ,protocol.host,protocol.port,protocol.ssl?1:0});

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("db","删除失败");
        } finally {
            if(database!=null&&database.isOpen()){
                database.close();
            }
        }
    }

    /**
     * 清空表里的所有邮件协议
     */
    public void clearProtocol(){
        SQLiteDatabase database=null;

        try {
            database=dbHelper.getWritableDatabase();
            // There is no WHERE clause, so every row is removed while the table itself remains.
            database.execSQL("delete from protocol_table ;");

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("db","清空protocol失败");
        } finally {
            if(database!=null&&database.isOpen()){
                database.close();
            }
        }
    }

    /**
     * 获取全部邮件协议
     * @return 返一个ArrayList<Protocol>,无则返回一个空的ArrayList
     */
    public ArrayList<Protocol> selectAllProtocol(){
        // Created before the try, so an empty list rather than null comes back on failure; if
        // reading fails part-way, the rows read so far are kept.
        ArrayList<Protocol> protocols=new ArrayList<>();
        SQLiteDatabase database=null;

        try {
            database=dbHelper.getWritableDatabase();
            Cursor cursor= database.rawQuery("select * from protocol_table;",null);
            while(cursor.moveToNext()){
                Protocol protocol=new Protocol();
                protocol.name=cursor.getString(cursor.getColumnIndex("name"));
                protocol.host=cursor.getString(cursor.getColumnIndex("host"));
                protocol.port=cursor.getString(cursor.getColumnIndex("port"));
                // Any stored value other than 1 reads as false.
                protocol.ssl=cursor.getInt(cursor.getColumnIndex("ssl"))==1?true:false;
                protocols.add(protocol);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("db","查询失败");
        } finally {
            if(database!=null&&database.isOpen()){
                database.close();
            }
        }
        return protocols;
    }

    /**
     * 查询某条协议是否存在
     * @return true存在，false不存在
     */
    public boolean Contains(Protocol protocol){
        boolean isContains=false;
        SQLiteDatabase database=null;

        try {
            database=dbHelper.getWritableDatabase();
            // The SSL flag is written into the SQL text as 1 or 0, while the three strings are
            // bound as arguments.
            Cursor cursor= database.rawQuery("select * from protocol_table where name = ? and host = ? and port = ? and ssl = "
                    +(protocol.ssl ?  1 : 0)+";",new String[]{protocol.name,protocol.host,protocol.port});
            // One matching row is enough; further duplicates are not read.
            if(cursor.moveToNext()) {
                isContains = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("db","查询失败");
        } finally {
            if(database!=null&&database.isOpen()){
                database.close();
            }
        }
        return isContains;
    }


    public ArrayList<Protocol> selectSMTP(String emailAddress){
        String host= emailAddress.substring(emailAddress.lastIndexOf("@")+1);
        // Returns null, not an empty list, when the address is empty or ends with '@'; callers
        // must tell null apart from "no match".
        if(TextUtils.isEmpty(host)){
            return null;
        }
        ArrayList<Protocol> protocols=new ArrayList<>();
        SQLiteDatabase database=null;

        try {
            database=dbHelper.getWritableDatabase();
            // The host is wrapped in % so it can match anywhere: "qq.com" finds "smtp.qq.com".
            // SQLite LIKE ignores ASCII case, while name must equal 'smtp' exactly.
            Cursor cursor= database.rawQuery("select * from protocol_table where host like ? and name = 'smtp';",new String[]{"%"+host+"%"});
            while(cursor.moveToNext()){
                Protocol protocol=new Protocol();
                protocol.name=cursor.getString(cursor.getColumnIndex("name"));
                protocol.host=cursor.getString(cursor.getColumnIndex("host"));
                protocol.port=cursor.getString(cursor.getColumnIndex("port"));
                protocol.ssl=cursor.getInt(cursor.getColumnIndex("ssl"))==1;
                protocols.add(protocol);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("db","查询失败");
        } finally {
            if(database!=null&&database.isOpen()){
                database.close();
            }
        }
        return protocols;
    }

    public ArrayList<Protocol> selectPOP3orIMAP(String emailAddress){
        // Same host extraction and null result as selectSMTP; only the name filter differs.
        String host= emailAddress.substring(emailAddress.lastIndexOf("@")+1);

        if(TextUtils.isEmpty(host)){
            return null;
        }

        ArrayList<Protocol> protocols=new ArrayList<>();
        SQLiteDatabase database=null;

        try {
            database=dbHelper.getWritableDatabase();
            // Keeps every row whose name is anything other than 'smtp', so all non-SMTP entries
            // for that host come back.
            Cursor cursor= database.rawQuery("select * from protocol_table where host like ? and name != 'smtp';",new String[]{"%"+host+"%"});
            while(cursor.moveToNext()){
                Protocol protocol=new Protocol();
                protocol.name=cursor.getString(cursor.getColumnIndex("name"));
                protocol.host=cursor.getString(cursor.getColumnIndex("host"));
                protocol.port=cursor.getString(cursor.getColumnIndex("port"));
                protocol.ssl=cursor.getInt(cursor.getColumnIndex("ssl"))==1;
                protocols.add(protocol);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("db","查询失败");
        } finally {
            if(database!=null&&database.isOpen()){
                database.close();
            }
        }
        return protocols;
    }

}
