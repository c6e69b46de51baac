/*
 * Builds JavaMail sessions and connections and uses them to find the receiving and sending servers
 * that accept an account. loginAccount is the core: it tries candidate servers in order, keeps the
 * first working store in DrameRoApplication.store, fills in the addresser's protocols and name,
 * and returns a reason string on failure. The public methods wrap it, or the single-server probes,
 * as blocking calls or as worker threads that report through Handler messages, with toasts posted
 * to the UI thread. The Addresser passed in is changed in place as servers are found.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.db.DBAddresser;
import com.cytenix.chatoa4government.db.DBProtocol;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

/**
 * Logs in to a mail account with JavaMail. The servers of an account are its stored protocols
 * (DBAddresser), else those DBProtocol holds for the address's domain (the seeded qq/163/126 and
 * the company's, which the mailbox's callers add); the one that answers becomes the account's.
 */
public class LoginUtils {
	private static final String TAG = "LoginUtils";
	/**
	 * Toast texts: WRONG_PASSWORD when a server rejects the credentials, NO_SERVER when no
	 * candidate could be reached.
	 */
	static final String WRONG_PASSWORD = "邮箱账号或密码错误";
	static final String NO_SERVER = "连接邮件服务器失败";

	/** The JavaMail store of a receive protocol: "pop3" when its name says POP3, else "imap"; "s" added for SSL. */
	static String storeProtocol(Protocol p) {
		String name = p.name == null ? "" : p.name.toLowerCase();
		// For example, name "POP3" with ssl gives "pop3s", "IMAP" without ssl gives "imap", and a
		// null name falls back to "imap".
		return (name.contains("pop") ? "pop3" : "imap") + (p.ssl ? "s" : "");
	}

	/**
	 * Creates a fresh Session on every call through Session.getInstance, with the same timeout and
	 * AUTH settings for every store and transport type.
	 */
	static Session session() {
		Properties props = new Properties();
		for (String p : new String[]{"imap", "imaps", "pop3", "pop3s", "smtp", "smtps"}) {
			// Values are in milliseconds: 15 s to connect and 30 s to wait on a read.
			props.put("mail." + p + ".connectiontimeout", "15000");
			props.put("mail." + p + ".timeout", "30000");
			props.put("mail." + p + ".auth", "true");
		}
		// reading a mail's content does not mark it read on the server
		props.put("mail.imap.peek", "true");
		props.put("mail.imaps.peek", "true");
		props.put("mail.mime.encodefilename", "true");
		props.put("mail.mime.decodefilename", "true");
		return Session.getInstance(props);
	}

	/** Connects to the receiving server; throws what JavaMail throws. */
	static Store connect(Protocol p, String account, String password) throws MessagingException {
		Store store = session().getStore(storeProtocol(p));
		// The port is stored as text; a non-numeric port throws NumberFormatException, which
		// callers that catch Exception treat like an unreachable server.
		store.connect(p.host, Integer.parseInt(p.port), account, password);
		return store;
	}

	/** Connects to the sending server with the account (SMTP AUTH); throws what JavaMail throws. */
	static Transport connectSmtp(Session session, Protocol p, String account, String password) throws MessagingException {
		Transport t = session.getTransport(p.ssl ? "smtps" : "smtp");
		t.connect(p.host, Integer.parseInt(p.port), account, password);
		return t;
	}

	/**
	 * Logs the account in over POP3 or IMAP and keeps the store in DrameRoApplication.store; the
	 * addresser gets the servers that answered. Blocking. On failure the reason is shown as a toast.
	 */
	public static Boolean loginPOP3orIMAP(Activity ctx, String account, String password, Addresser addresser) {
		String error = loginAccount(ctx, account, password, addresser);
		if (error != null) {
			toast(ctx, error);
		}
		return error == null;
	}

	/** As above on a worker thread; the handler gets AddMailAccountActivity.SUCCEED or FAILED. */
	public static void loginPOP3orIMAP(final Activity ctx, final String account, final String psd, final Handler handler, final Addresser addresser) {
		new Thread() {
			@Override
			public void run() {
				// The handler receives the result on its own thread, while this worker thread
				// blocks through the login and any failure toast.
				handler.sendEmptyMessage(loginPOP3orIMAP(ctx, account, psd, addresser) ? AddMailAccountActivity.SUCCEED : AddMailAccountActivity.FAILED);
			}
		}.start();
	}

	/** True, with AddMailAccountActivity.EXIST sent to the handler, when the account is stored already. */
	public static boolean isAccountExists(Activity ctx, String account, Handler handler) {
		// Only DBAddresser is consulted, and the handler gets a message only when the account is
		// found.
		if (DBAddresser.getInstance().getAddresser(account) == null) {
			return false;
		}
		handler.sendEmptyMessage(AddMailAccountActivity.EXIST);
		return true;
	}

	/** The POP3/IMAP server of the address's domain that accepts the account, or null. Blocking. */
	public static Protocol getPopOrImapHostAndPort(Context ctx, String account, String pwd, Addresser addresser) {
		// Candidates are tried in the order DBProtocol returns them. Each test connection is
		// closed at once, and any failure, a wrong password included, just moves on to the next
		// one.
		for (Protocol p : nonNull(DBProtocol.getInstance(ctx).selectPOP3orIMAP(account))) {
			try {
				connect(p, account, pwd).close();
				// The addresser is changed only when a server accepts the account.
				addresser.receiveProtocol = p;
				return p;
			} catch (Exception e) {
				Log.i(TAG, p.host + ":" + p.port + " " + e);
			}
		}
		return null;
	}

	/** The SMTP server of the address's domain that accepts the account, or null. Blocking. */
	public static Protocol getSMTPHostAndPort(Context ctx, String account, String pwd, Addresser addresser) {
		for (Protocol p : nonNull(DBProtocol.getInstance(ctx).selectSMTP(account))) {
			try {
				// Each probe uses its own fresh session.
				connectSmtp(session(), p, account, pwd).close();
				addresser.sendProtocol = p;
				return p;
			} catch (Exception e) {
				Log.i(TAG, p.host + ":" + p.port + " " + e);
			}
		}
		return null;
	}

	/**
	 * Checks the servers typed in ServerSettingsActivity with the account on a worker thread; the
	 * handler gets a Message whose obj is Boolean.TRUE when both answer.
	 */
	public static void login(final Activity ctx, final Addresser addresser, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					// The receiving server is checked first; if it fails, the sending server is
					// never tried.
					connect(addresser.receiveProtocol, addresser.account, addresser.password).close();
					connectSmtp(session(), addresser.sendProtocol, addresser.account, addresser.password).close();
					ok = true;
				} catch (AuthenticationFailedException e) {
					toast(ctx, WRONG_PASSWORD);
				} catch (Exception e) {
					Log.i(TAG, "login " + e);
					toast(ctx, NO_SERVER);
				}
				// Sent in every case, with what 0 and obj set to the Boolean result, so the caller
				// always hears back.
				handler.sendMessage(Message.obtain(handler, 0, ok));
			}
		}.start();
	}

	/** Null when logged in, else the reason. */
	private static String loginAccount(Context ctx, String account, String password, Addresser addresser) {
		Addresser stored = DBAddresser.getInstance().getAddresser(account);
		// Candidates in priority order: the server already set on the addresser, then the stored
		// account's server, then the domain's list. A server can appear more than once and is then
		// tried again.
		List<Protocol> servers = new ArrayList<Protocol>();
		if (addresser.receiveProtocol != null) {
			servers.add(addresser.receiveProtocol);
		}
		if (stored != null && stored.receiveProtocol != null) {
			servers.add(stored.receiveProtocol);
		}
		servers.addAll(nonNull(DBProtocol.getInstance(ctx).selectPOP3orIMAP(account)));
		for (Protocol p : servers) {
			try {
				// The first store that connects stays open, unlike the probe connections.
				Store store = connect(p, account, password);
				// A store from an earlier login is closed, with errors ignored, before it is
				// replaced, so only one store stays referenced.
				if (DrameRoApplication.store != null && DrameRoApplication.store != store) {
					try {
						DrameRoApplication.store.close();
					} catch (Exception ignored) {
					}
				}
				DrameRoApplication.store = store;
				addresser.receiveProtocol = p;
				if (stored != null) {
					// Values already set on the addresser win; the stored account only fills the
					// gaps.
					if (addresser.sendProtocol == null) {
						addresser.sendProtocol = stored.sendProtocol;
					}
					if (addresser.name == null) {
						addresser.name = stored.name;
					}
				}
				// If no SMTP server answers, sendProtocol stays null, but the login still counts
				// as a success.
				if (addresser.sendProtocol == null) {
					getSMTPHostAndPort(ctx, account, password, addresser);
				}
				return null;
			} catch (AuthenticationFailedException e) {
				// the server is right and the password is not: the other servers would say the same
				return WRONG_PASSWORD;
			} catch (Exception e) {
				// The error is logged and the next candidate is tried; after the last one the
				// result is NO_SERVER, which is also the result when the list is empty.
				Log.i(TAG, p.host + ":" + p.port + " " + e);
			}
		}
		return NO_SERVER;
	}

	private static List<Protocol> nonNull(List<Protocol> list) {
		// Lets the loops run over an empty list when the database returns null.
		return list == null ? new ArrayList<Protocol>() : list;
	}

	private static void toast(final Activity ctx, final String text) {
		// Posted to the UI thread, because the callers run on worker threads that have no Looper
		// to show a Toast.
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
