/*
 * Keeps each mail account's mails in its own table, named from the account string, and fills Mail
 * objects from its rows. A mail's uid identifies it across folders, and its type column is the
 * folder. Types 6 and 7 each hold at most one boundary record. The list fields are stored as
 * newline-joined text and split back into lists on read. Each method catches its own exceptions,
 * so failure gives an empty list, 0, or no change.
 */
package com.cytenix.chatoa4government.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.utils.StringManager;
import com.dramero.ChatSDK;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 每个邮箱账户一张邮件表（DBHelper 的库里），一行一封邮件；type 见 Mail.type。
 * The database is left open: the fetching threads and the screen use it at the same time.
 */
public class DBMail {

	/**
	 * Replaced by getInstance whenever DBHelper returns a different helper, so writes go to the
	 * current helper's database.
	 */
	private static DBMail dbMail = null;
	private DBHelper dbHelper;

	private DBMail() {
		dbHelper = DBHelper.getInstance(ChatSDK.Instance().getContext());
	}

	public static DBMail getInstance() {
		// DBHelper hands out a new helper when the user changes; follow it.
		if (dbMail == null || dbMail.dbHelper != DBHelper.getInstance(ChatSDK.Instance().getContext())) {
			dbMail = new DBMail();
		}
		return dbMail;
	}

	/** The account's table name: "mail_" and the account with every other character than a letter or digit as '_'. */
	private static String table(String account) {
		return "mail_" + String.valueOf(account).replaceAll("[^A-Za-z0-9]", "_");
	}

	public void createTable(Addresser addresser) {
		// Must run before the other methods for an account; until then they hit a missing table
		// and return empty lists, 0, or log.
		exec("create table if not exists " + table(addresser.account) + "(id integer primary key autoincrement, uid varchar(64),"
				+ " fromContacts text, froms text, isSeen integer, textColor integer, sendDate varchar(20), subject text,"
				+ " contentHint text, contentWithImage text, contentNoImage text, images text, attachs text,"
				+ " tos text, ccs text, bccs text, type integer);", new Object[0]);
	}

	/** Stores the mail, in place of a stored mail with the same uid (a draft saved again). */
	public void insertMail(Addresser addresser, Mail m) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Delete then insert, so a saved-again mail gets a new id and keeps only its latest
			// contents.
			database.execSQL("delete from " + table(addresser.account) + " where uid = ?;", new Object[]{m.uid});
			// The images and attachments lists are joined with "\n"; lines splits them back, so an
			// entry that contains a newline would come back as two.
			database.execSQL("insert into " + table(addresser.account) + " (uid,fromContacts,froms,isSeen,textColor,sendDate,subject,"
					+ "contentHint,contentWithImage,contentNoImage,images,attachs,tos,ccs,bccs,type) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
					new Object[]{m.uid, m.fromContacts, m.froms, m.isSeen ? 1 : 0, m.textColor, m.sendDate, m.subject,
							m.contentHint, m.contentWithImage, m.contentNoImage, TextUtils.join("\n", m.imagesList),
							TextUtils.join("\n", m.attachsList), m.tos, m.ccs, m.bccs, m.type});
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("db", "添加邮件失败");
		}
	}

	/** Whether a mail with this uid is stored, in any folder. */
	public boolean hasMail(Addresser addresser, String uid) {
		// Counts rows of every type, so a mail that was moved to another folder still counts as
		// stored.
		return count("select count(*) from " + table(addresser.account) + " where uid = ?;", new String[]{uid}) > 0;
	}

	/** 收件箱，新的在前 */
	public ArrayList<Mail> selectInbox(Addresser addresser) {
		return select(addresser.account, "type = 0", null);
	}

	public void updateMailRead(Addresser addresser, Mail mail) {
		// Updates every row with this uid, whatever its type.
		exec("update " + table(addresser.account) + " set isSeen = ? where uid = ?;", new Object[]{mail.isSeen ? 1 : 0, mail.uid});
	}

	public void updateMailType(Addresser addresser, Mail mail) {
		exec("update " + table(addresser.account) + " set type = ? where uid = ?;", new Object[]{mail.type, mail.uid});
	}

	/** The boundary record of type 6 (earliest removed) or 7 (latest removed), or null. */
	public Mail getExtremeDeleteMail(Addresser addresser, int type) {
		// select sorts newest first, so get(0) is the newest row of that type if there is more
		// than one.
		ArrayList<Mail> list = select(addresser.account, "type = ?", new String[]{String.valueOf(type)});
		return list.isEmpty() ? null : list.get(0);
	}

	/** The mail becomes the boundary record of that type; the one before it is removed. */
	public void updataExtremeDeleteMail(Addresser addresser, Mail mail, int type) {
		// Other rows of the type are removed first, so at most one remains; if this mail already
		// has the type it is kept.
		exec("delete from " + table(addresser.account) + " where type = ? and uid != ?;", new Object[]{type, mail.uid});
		mail.type = type;
		updateMailType(addresser, mail);
	}

	public void deleteMail(Addresser addresser, Mail mail) {
		exec("delete from " + table(addresser.account) + " where uid = ?;", new Object[]{mail.uid});
	}

	public int getInboxCountUnread(String account) {
		return count("select count(*) from " + table(account) + " where type = 0 and isSeen = 0;", null);
	}

	public int getCount(String account, int type) {
		return count("select count(*) from " + table(account) + " where type = ?;", new String[]{String.valueOf(type)});
	}

	/** The mails of drawer folder 1..5 (draft, sent, outbox, deleted, spam: the folder's type). */
	public ArrayList<Mail> getFolderMail(String account, int folderPosition) {
		// The folder position is used directly as the type value.
		return select(account, "type = ?", new String[]{String.valueOf(folderPosition)});
	}

	public ArrayList<Mail> getUnread(String account) {
		return select(account, "type = 0 and isSeen = 0", null);
	}

	public ArrayList<Mail> selectAttach(String account) {
		// Inserted rows hold the joined list, which is "" when there are no attachments, so this
		// keeps only inbox mails with at least one.
		return select(account, "type = 0 and attachs != ''", null);
	}

	private ArrayList<Mail> select(String account, String where, String[] args) {
		ArrayList<Mail> mails = new ArrayList<Mail>();
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// where is added to the SQL as written; its ? marks are bound from args. sendDate is
			// stored as text, so it is cast to sort numerically. A null date sorts last in
			// descending order, and a later insert wins ties.
			Cursor c = database.rawQuery("select * from " + table(account) + " where " + where
					+ " order by cast(sendDate as integer) desc, id desc;", args);
			while (c.moveToNext()) {
				Mail m = new Mail();
				m.uid = c.getString(c.getColumnIndex("uid"));
				m.fromContacts = c.getString(c.getColumnIndex("fromContacts"));
				m.froms = c.getString(c.getColumnIndex("froms"));
				m.isSeen = c.getInt(c.getColumnIndex("isSeen")) == 1;
				m.textColor = c.getInt(c.getColumnIndex("textColor"));
				m.sendDate = c.getString(c.getColumnIndex("sendDate"));
				m.subject = c.getString(c.getColumnIndex("subject"));
				m.contentHint = c.getString(c.getColumnIndex("contentHint"));
				m.contentWithImage = c.getString(c.getColumnIndex("contentWithImage"));
				m.contentNoImage = c.getString(c.getColumnIndex("contentNoImage"));
				m.imagesList = lines(c.getString(c.getColumnIndex("images")));
				m.attachsList = lines(c.getString(c.getColumnIndex("attachs")));
				m.tos = c.getString(c.getColumnIndex("tos"));
				m.ccs = c.getString(c.getColumnIndex("ccs"));
				m.bccs = c.getString(c.getColumnIndex("bccs"));
				// The contact lists are built from the stored strings and never stored on their
				// own.
				m.tosList = StringManager.conversionToContactses(m.tos);
				m.ccsList = StringManager.conversionToContactses(m.ccs);
				m.bccsList = StringManager.conversionToContactses(m.bccs);
				m.type = c.getInt(c.getColumnIndex("type"));
				mails.add(m);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("db", "查询邮件失败");
		}
		return mails;
	}

	private static ArrayList<String> lines(String s) {
		// Null or "" gives an empty list that the caller may change. split drops trailing empty
		// entries, so "a\n" gives ["a"].
		return TextUtils.isEmpty(s) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split("\n")));
	}

	private int count(String sql, String[] args) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			Cursor c = database.rawQuery(sql, args);
			// A query that returns no row counts as 0.
			int n = c.moveToNext() ? c.getInt(0) : 0;
			c.close();
			return n;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Errors are logged and swallowed; the caller gets no signal that a statement failed.
	 */
	private void exec(String sql, Object[] args) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("db", "邮件表操作失败");
		}
	}
}
