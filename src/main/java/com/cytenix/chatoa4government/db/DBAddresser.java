/*
 * Reads and writes mail accounts in addresser_table, one row per account, keyed by the account
 * string. Each receive and send Protocol is spread over four columns through field when written,
 * and rebuilt by protocol when read. Every method catches its own exceptions and logs them, so
 * failures show up as false, null or an unchanged table, never as a thrown error.
 */
package com.cytenix.chatoa4government.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Protocol;
import com.dramero.ChatSDK;

/**
 * 邮箱账户表 addresser_table（DBHelper）
 */
public class DBAddresser {

	/**
	 * Shared instance, replaced by getInstance whenever DBHelper returns a different helper.
	 */
	private static DBAddresser dbAddresser = null;
	private DBHelper dbHelper;

	private DBAddresser() {
		dbHelper = DBHelper.getInstance(ChatSDK.Instance().getContext());
	}

	public static DBAddresser getInstance() {
		// DBHelper hands out a new helper when the user changes; follow it.
		if (dbAddresser == null || dbAddresser.dbHelper != DBHelper.getInstance(ChatSDK.Instance().getContext())) {
			dbAddresser = new DBAddresser();
		}
		return dbAddresser;
	}

	/**
	 * Adds the account; an account already stored is left as it is (the mailbox calls this on every
	 * open). Returns false when nothing was added.
	 */
	public boolean addAddresser(Addresser a) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// The existence check and the insert are separate statements, so two concurrent calls
			// for one account can both pass the check.
			Cursor cursor = database.rawQuery("select id from addresser_table where account = ?;", new String[]{a.account});
			boolean exists = cursor.moveToNext();
			cursor.close();
			if (exists) {
				return false;
			}
			// autoDeleteEmailTiem is always stored as 0; a missing protocol stores null in all
			// four of its columns.
			database.execSQL("insert into addresser_table (account,password,name,isDeleteFromServer,autoDeleteEmailTiem,"
					+ "receiveProtocolName,receiveProtocolHost,receiveProtocolPort,receiveProtocolSsl,"
					+ "sendProtocolName,sendProtocolHost,sendProtocolPort,sendProtocolSsl) values (?,?,?,?,0,?,?,?,?,?,?,?,?);",
					new Object[]{a.account, a.password, a.name, a.isDeleteFromServer ? 1 : 0,
							field(a.receiveProtocol, 0), field(a.receiveProtocol, 1), field(a.receiveProtocol, 2), field(a.receiveProtocol, 3),
							field(a.sendProtocol, 0), field(a.sendProtocol, 1), field(a.sendProtocol, 2), field(a.sendProtocol, 3)});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("db", "添加账户失败");
			return false;
		}
	}

	public void updateAddresserName(Addresser a) {
		// Matched by account; if no row matches, nothing changes and no error is reported.
		update("update addresser_table set name = ? where account = ?;", new Object[]{a.name, a.account});
	}

	public void updateAddresserProtocol(Addresser a) {
		update("update addresser_table set receiveProtocolName = ?, receiveProtocolHost = ?, receiveProtocolPort = ?, receiveProtocolSsl = ?,"
						+ " sendProtocolName = ?, sendProtocolHost = ?, sendProtocolPort = ?, sendProtocolSsl = ? where account = ?;",
				new Object[]{field(a.receiveProtocol, 0), field(a.receiveProtocol, 1), field(a.receiveProtocol, 2), field(a.receiveProtocol, 3),
						field(a.sendProtocol, 0), field(a.sendProtocol, 1), field(a.sendProtocol, 2), field(a.sendProtocol, 3), a.account});
	}

	/** The stored account, or null. */
	public Addresser getAddresser(String account) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			Cursor c = database.rawQuery("select * from addresser_table where account = ?;", new String[]{account});
			Addresser a = null;
			if (c.moveToNext()) {
				// Only password, name, the delete flag and the two protocols are read back; other
				// columns are ignored.
				a = new Addresser(account, c.getString(c.getColumnIndex("password")));
				a.name = c.getString(c.getColumnIndex("name"));
				a.isDeleteFromServer = c.getInt(c.getColumnIndex("isDeleteFromServer")) == 1;
				// Each protocol is rebuilt from the four columns that share its prefix, for
				// example receiveProtocolHost.
				a.receiveProtocol = protocol(c, "receiveProtocol");
				a.sendProtocol = protocol(c, "sendProtocol");
			}
			c.close();
			return a;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Protocol protocol(Cursor c, String prefix) {
		String host = c.getString(c.getColumnIndex(prefix + "Host"));
		// A null host means the protocol was stored as null by field, so null is returned and the
		// round trip stays intact.
		if (host == null) {
			return null;
		}
		return new Protocol(c.getString(c.getColumnIndex(prefix + "Name")), host,
				c.getString(c.getColumnIndex(prefix + "Port")), c.getInt(c.getColumnIndex(prefix + "Ssl")) == 1);
	}

	/**
	 * Index 0..3 maps to name, host, port and ssl, in the same order as the column lists in the
	 * SQL; ssl becomes 1 or 0.
	 */
	private static Object field(Protocol p, int i) {
		if (p == null) {
			return null;
		}
		switch (i) {
			case 0:
				return p.name;
			case 1:
				return p.host;
			case 2:
				return p.port;
			default:
				return p.ssl ? 1 : 0;
		}
	}

	/**
	 * Errors are logged and swallowed, so the caller never learns that an update failed.
	 */
	private void update(String sql, Object[] args) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("db", "修改账户失败");
		}
	}
}
