/*
 * Keeps one SQLite helper per current user, naming the database file after that user. Its onCreate
 * builds and seeds a protocol table of mail server presets, then creates an empty sender-account
 * table and an empty contacts table. getInstance compares the current user string with the cached
 * one and builds a new helper when it differs, so callers should fetch the helper through
 * getInstance each time rather than holding one across a user change. The version is fixed at 1
 * and onUpgrade is empty, so the schema comes only from onCreate, which Android runs once for each
 * new database file.
 */
package com.cytenix.chatoa4government.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dramero.ChatSDK;

public class DBHelper extends SQLiteOpenHelper {

    private DBHelper(Context context) {
        // The file name is the user joined to "email.db" by string concatenation, so user u42
        // opens "u42email.db" and a null user gives "nullemail.db".
        super(context, ChatSDK.getCurrentUser() + "email.db", null, 1);
    }

    /**
     * Cached helper, reused until the current user's string form changes.
     */
    private static DBHelper dbHelper;
    /**
     * String form of the user the cached helper was built for, compared in getInstance.
     */
    private static String dbUser;

    /**
     * The Context passed in is kept while the current user stays the same; when the current user
     * changes, a new helper is created for that user's database file.
     */
    public static DBHelper getInstance(Context context) {
        // String.valueOf turns a null user into "null", matching the file-name prefix the
        // constructor builds in the same case.
        String user = String.valueOf(ChatSDK.getCurrentUser());
        // A user change from u42 to u43 fails the equals test, so a new helper for "u43email.db"
        // replaces the cached one.
        if (dbHelper == null || !user.equals(dbUser)) {
            dbHelper = new DBHelper(context);
            dbUser = user;
        }
        return dbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        //协议表
        String protocolTab = "create table if not exists protocol_table(id integer primary key autoincrement,name varchar(20) ,host varchar(20) ,port varchar(20),ssl integer ); ";
        // Presets: each row holds a protocol name, host, port as text, and an ssl flag of 0 or 1.
        sqLiteDatabase.execSQL(protocolTab);

        String protocolTab1 = "insert into protocol_table  values (null,?,?,?,?);";
        // Each provider gets four rows: smtp and imap, each plain (ports 25 and 143, ssl 0) and
        // with SSL (ports 465 and 993, ssl 1). The null id lets autoincrement assign it.
        sqLiteDatabase.execSQL(protocolTab1, new Object[]{"smtp", "smtp.qq.com", "25", "0"});

        String protocolTab2 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab2, new Object[]{"imap", "imap.qq.com", "143", "0"});

        String protocolTab3 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab3, new Object[]{"smtp", "smtp.qq.com", "465", "1"});

        String protocolTab4 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab4, new Object[]{"imap", "imap.qq.com", "993", "1"});


        ////////// 163

        String protocolTab10 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab10, new Object[]{"smtp", "smtp.163.com", "25", "0"});

        String protocolTab20 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab20, new Object[]{"imap", "imap.163.com", "143", "0"});

        String protocolTab30 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab30, new Object[]{"smtp", "smtp.163.com", "465", "1"});

        String protocolTab40 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab40, new Object[]{"imap", "imap.163.com", "993", "1"});


        ////////////126

        String protocolTab100 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab100, new Object[]{"smtp", "smtp.126.com", "25", "0"});
        String protocolTab200 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab200, new Object[]{"imap", "imap.126.com", "143", "0"});
        String protocolTab300 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab300, new Object[]{"smtp", "smtp.126.com", "465", "1"});
        String protocolTab400 = "insert into protocol_table  values (null,?,?,?,?);";
        sqLiteDatabase.execSQL(protocolTab400, new Object[]{"imap", "imap.126.com", "993", "1"});



        //创建人表
        String addresserTab = "create table if not exists addresser_table(" +
                "id integer primary key autoincrement," +
                "account varchar(20) unique," +    //邮箱账号
                "password varchar(20) ," +     //密码
                "name varchar(20) ," +    //发件人名称
                "isDeleteFromServer integer ," +    //是否从服务器上删除
                "autoDeleteEmailTiem integer ," +    //自动删除时间（默认不自动删除）
                "receiveProtocolName varchar(20) ," +    //收件服务器协议名称
                "receiveProtocolHost varchar(20) ," +    //收件服务器协议主机
                "receiveProtocolPort varchar(20) ," +    //收件服务器协议端口
                "receiveProtocolSsl integer ," +    //是否启用SSL协议
                "sendProtocolName varchar(20) ," +    //发件服务器协议名称
                "sendProtocolHost varchar(20) ," +    //发件服务器协议主机
                "sendProtocolPort varchar(20) ," +    //发件服务器协议端口
                "sendProtocolSsl integer " +    //是否启用SSL协议
                ");";
        // Account is unique, so a plain insert of an account that already exists fails with a
        // constraint error.
        sqLiteDatabase.execSQL(addresserTab);

        //通讯录表

        String contactSql = "create table if not exists contacts_table (" +
                "id integer primary key autoincrement," +
                "contactId integer unique ," +
                "textColor integer  ," +
                "name varchar(20) ," +
                "company varchar(20) ," +
                "department varchar(20) ," +
                "post varchar(20) ," +
                "mail varchar(20) ," +
                "phone varchar(20) ," +
                "address varchar(20) ," +
                "remark varchar(20) , " +
                "sortLetters varchar(20) " +
                "); ";


        // The contactId column is unique, so each contact id can appear in only one row.
        sqLiteDatabase.execSQL(contactSql);

    }

    /**
     * Nothing happens on upgrade, so a database created under an older schema keeps its tables as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
