/*
 * Downloads inbox messages over the shared store on worker threads and turns them into Mail
 * records. Both page methods open the inbox and walk message numbers from high to low through
 * take. take skips known or removed messages and stores new ones built by read. The page then goes
 * to deliver, which updates the shared inbox list on the handler's thread before messaging the
 * handler. read walks the MIME tree with readPart, saving inline images and attachments under the
 * app's files directory and linking the images into the HTML body.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.utils.StringManager;
import com.dramero.ChatSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

/**
 * Fetches the inbox of the logged-in store page by page, newest first. A mail already stored (in
 * any folder), or dated between the removed-mail boundaries (types 6 and 7), is not taken again.
 * New mails are stored (DBMail), added to DrameRoApplication.inbox on the handler's thread unless
 * isLeave, and the handler gets MailActivity.GETMAIL_BOTTOM or GETMAIL_TOP with the page.
 */
public class ReceiveUtils {
	private static final String TAG = "ReceiveUtils";
	/** one fetch at a time on the shared store */
	private static final Object LOCK = new Object();

	/** set by the screen when it no longer wants the mails added to its list */
	public boolean isLeave = false;

	/** The next pageSize mails older than anchor (the newest ones when anchor is null). */
	public void getPageMailBottom(final Addresser addresser, final int pageSize, final Mail anchor, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<Mail> page = new ArrayList<Mail>();
				synchronized (LOCK) {
					try {
						Folder folder = openInbox(addresser);
						// The scan starts just below the anchor. When the anchor is no longer on
						// the server, numberOf returns count + 1, so the scan starts again from
						// the newest message.
						int n = anchor == null ? folder.getMessageCount() : numberOf(folder, anchor) - 1;
						// For example, with 100 messages, the anchor at number 60 and pageSize 20,
						// numbers from 59 downward are read. Skipped messages are not counted, and
						// the scan ends once 20 are taken or number 1 has been passed.
						for (; n >= 1 && page.size() < pageSize; n--) {
							Mail mail = take(addresser, folder, folder.getMessage(n));
							if (mail != null) {
								page.add(mail);
							}
						}
						// Skipped when an exception is thrown; whatever was collected by then is
						// still delivered.
						folder.close(false);
					} catch (Exception e) {
						Log.e(TAG, "getPageMailBottom", e);
					}
				}
				deliver(handler, MailActivity.GETMAIL_BOTTOM, page, false);
			}
		}.start();
	}

	/** The mails newer than the newest one held: from the newest down to the first one known. */
	public void getPageMailTop(final Addresser addresser, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<Mail> page = new ArrayList<Mail>();
				synchronized (LOCK) {
					try {
						Folder folder = openInbox(addresser);
						// Stops at the first known or removed message, so only the unbroken run of
						// new mails at the top is taken; with nothing stored yet, the whole inbox
						// is read in one pass.
						for (int n = folder.getMessageCount(); n >= 1; n--) {
							Mail mail = take(addresser, folder, folder.getMessage(n));
							if (mail == null) {
								break;
							}
							page.add(mail);
						}
						folder.close(false);
					} catch (Exception e) {
						Log.e(TAG, "getPageMailTop", e);
					}
				}
				deliver(handler, MailActivity.GETMAIL_TOP, page, true);
			}
		}.start();
	}

	private void deliver(final Handler handler, final int what, final ArrayList<Mail> page, final boolean top) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The mails are already stored in the database even after the screen has left;
				// only the in-memory list is left unchanged.
				if (!isLeave) {
					if (top) {
						// Prepending the newest-first page keeps the whole list newest first.
						DrameRoApplication.inbox.addAll(0, page);
					} else {
						DrameRoApplication.inbox.addAll(page);
					}
				}
				// Sent after the list is updated, with the page as obj.
				handler.sendMessage(handler.obtainMessage(what, page));
			}
		});
	}

	/** The inbox of the store LoginUtils connected, connecting again when the connection was lost. */
	private static Folder openInbox(Addresser addresser) throws Exception {
		Store store = DrameRoApplication.store;
		// Reconnects with the addresser's receive protocol and replaces the shared store.
		if (store == null || !store.isConnected()) {
			store = LoginUtils.connect(addresser.receiveProtocol, addresser.account, addresser.password);
			DrameRoApplication.store = store;
		}
		Folder folder = store.getFolder("INBOX");
		// Opened read-only, so the folder itself is not changed by the fetch.
		folder.open(Folder.READ_ONLY);
		// Published to DrameRoApplication.folder and replaced on every fetch.
		DrameRoApplication.folder = folder;
		return folder;
	}

	static String uidOf(Folder folder, Message message) throws Exception {
		// An IMAP folder gives a numeric UID and POP3 gives its UIDL string; otherwise the
		// Message-ID header is used, and the message number as a last resort.
		if (folder instanceof UIDFolder) {
			return String.valueOf(((UIDFolder) folder).getUID(message));
		}
		if (folder instanceof com.sun.mail.pop3.POP3Folder) {
			return ((com.sun.mail.pop3.POP3Folder) folder).getUID(message);
		}
		String[] id = message.getHeader("Message-ID");
		return id == null ? String.valueOf(message.getMessageNumber()) : id[0];
	}

	/** The message number of the anchor on the server; past the newest when it is not there. */
	private static int numberOf(Folder folder, Mail anchor) throws Exception {
		// A linear scan from the newest message down, fetching one message per step.
		for (int n = folder.getMessageCount(); n >= 1; n--) {
			if (uidOf(folder, folder.getMessage(n)).equals(anchor.uid)) {
				return n;
			}
		}
		return folder.getMessageCount() + 1;
	}

	/** The message as a new inbox mail, stored; null when it is known or was removed. */
	private static Mail take(Addresser addresser, Folder folder, Message message) throws Exception {
		String uid = uidOf(folder, message);
		// Checked first, so a known message is never downloaded again.
		if (DBMail.getInstance().hasMail(addresser, uid)) {
			return null;
		}
		Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
		// The sent date is used, else the received date, else the current time, all in
		// milliseconds.
		long sendDate = date != null ? date.getTime() : System.currentTimeMillis();
		Mail earliest = DBMail.getInstance().getExtremeDeleteMail(addresser, 6);
		Mail latest = DBMail.getInstance().getExtremeDeleteMail(addresser, 7);
		// Both boundaries must exist, and the range includes them: with boundaries 1000 and 5000,
		// mails dated 3000 or 5000 are skipped, while one dated 5001 is taken.
		if (earliest != null && latest != null && sendDate >= Long.parseLong(earliest.sendDate) && sendDate <= Long.parseLong(latest.sendDate)) {
			return null;
		}
		Mail mail = read(addresser, uid, message);
		// Stored as a decimal string of milliseconds, which MailDetailsActivity parses back with
		// Long.parseLong.
		mail.sendDate = String.valueOf(sendDate);
		DBMail.getInstance().insertMail(addresser, mail);
		return mail;
	}

	/** The message's sender, recipients, flags and content; its images and attachments saved as files. */
	static Mail read(Addresser addresser, String uid, Message message) throws Exception {
		Mail mail = new Mail();
		mail.uid = uid;
		// Type 0 is the inbox; SendUtils uses 2 for sent mail and 3 for the outbox.
		mail.type = 0;
		mail.isSeen = message.isSet(Flags.Flag.SEEN);
		// A random value from 0 to 4.
		mail.textColor = (int) (Math.random() * 5);
		Address[] from = message.getFrom();
		if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
			InternetAddress a = (InternetAddress) from[0];
			mail.fromContacts = TextUtils.isEmpty(a.getPersonal()) ? a.getAddress() : a.getPersonal();
			// MailDetailsActivity splits this "name<address>" form to get the reply address;
			// without a personal name, the address appears twice.
			mail.froms = mail.fromContacts + "<" + a.getAddress() + ">";
		} else {
			mail.fromContacts = from != null && from.length > 0 ? from[0].toString() : "";
			mail.froms = mail.fromContacts;
		}
		mail.subject = message.getSubject() == null ? "" : message.getSubject();
		mail.tosList = addresses(message.getRecipients(Message.RecipientType.TO));
		mail.ccsList = addresses(message.getRecipients(Message.RecipientType.CC));
		mail.bccsList = addresses(message.getRecipients(Message.RecipientType.BCC));
		mail.tos = StringManager.conversionToContactsString(mail.tosList);
		mail.ccs = StringManager.conversionToContactsString(mail.ccsList);
		mail.bccs = StringManager.conversionToContactsString(mail.bccsList);

		File dir = new File(ChatSDK.Instance().getContext().getFilesDir(), "mail/" + addresser.account + "/" + uid.replaceAll("[^A-Za-z0-9.@_-]", "_"));
		StringBuilder plain = new StringBuilder();
		StringBuilder html = new StringBuilder();
		Map<String, String> images = new HashMap<String, String>();
		readPart(message, dir, plain, html, images, mail);

		// HTML wins when present; otherwise the plain text is HTML-escaped, with line breaks
		// turned into <br>, so both render through the same path.
		String body = html.length() > 0 ? html.toString() : TextUtils.htmlEncode(plain.toString()).replace("\n", "<br>");
		// Keeps the cid: references untouched; contentWithImage points them at the saved files
		// instead.
		mail.contentNoImage = body;
		for (Map.Entry<String, String> image : images.entrySet()) {
			// For example, "cid:img1" becomes the saved file's path.
			body = body.replace("cid:" + image.getKey(), image.getValue());
			mail.imagesList.add(image.getValue());
		}
		mail.contentWithImage = body;
		String hint = plain.length() > 0 ? plain.toString() : Html.fromHtml(html.toString()).toString();
		// Runs of whitespace become single spaces for a one-line preview.
		mail.contentHint = hint.replaceAll("\\s+", " ").trim();
		return mail;
	}

	private static ArrayList<String> addresses(Address[] list) {
		ArrayList<String> out = new ArrayList<String>();
		if (list != null) {
			for (Address a : list) {
				// Only the bare address is kept, without the personal name.
				out.add(a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString());
			}
		}
		return out;
	}

	private static void readPart(Part part, File dir, StringBuilder plain, StringBuilder html, Map<String, String> images, Mail mail) throws Exception {
		String disposition = part.getDisposition();
		// A part counts as an attachment when it is marked as one, or when it has a file name and
		// is not a MIME part with a Content-ID; a named image carrying a Content-ID therefore
		// stays an inline image.
		boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(disposition) || (part.getFileName() != null && !(part instanceof MimeBodyPart && ((MimeBodyPart) part).getContentID() != null));
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			// Children are read depth-first in order, so multipart/alternative fills both the
			// plain and the HTML buffer, and several text parts of one type are concatenated.
			for (int i = 0; i < multipart.getCount(); i++) {
				readPart(multipart.getBodyPart(i), dir, plain, html, images, mail);
			}
		} else if (part.isMimeType("text/plain") && !attachment) {
			plain.append(part.getContent());
		} else if (part.isMimeType("text/html") && !attachment) {
			html.append(part.getContent());
		} else if (part instanceof MimeBodyPart) {
			MimeBodyPart body = (MimeBodyPart) part;
			String cid = body.getContentID();
			// decodeText turns an RFC 2047 encoded file name back into readable text.
			String name = body.getFileName() != null ? MimeUtility.decodeText(body.getFileName()) : null;
			if (!attachment && cid != null) {
				// The angle brackets around the ID are removed, so "<img1>" matches "cid:img1" in
				// the HTML.
				cid = cid.replaceAll("^<|>$", "");
				// getName drops any directory part of the name, so the file stays inside dir.
				File file = new File(dir, name != null ? new File(name).getName() : cid.replaceAll("[^A-Za-z0-9._-]", "_"));
				save(body, file);
				images.put(cid, file.getPath());
			} else {
				// Unnamed attachments are numbered by their position, so the first one becomes
				// "attachment0".
				File file = new File(dir, name != null ? new File(name).getName() : "attachment" + mail.attachsList.size());
				save(body, file);
				mail.attachsList.add(file.getPath());
			}
		}
	}

	private static void save(MimeBodyPart body, File file) throws Exception {
		// Creates the message directory on first use.
		file.getParentFile().mkdirs();
		body.saveFile(file);
	}
}
