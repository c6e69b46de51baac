/*
 * Builds a MIME message from a Mail and an image list, sends it through the account's SMTP server,
 * and records the outcome in the database. send uses the known SMTP server or probes for one, then
 * has build assemble the message. The message is a mixed multipart: a related multipart of the
 * HTML body and its inline images comes first, followed by the attachments. It is sent over a
 * transport opened through LoginUtils, and the mail is always stored afterwards.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.text.TextUtils;
import android.util.Log;

import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.domain.mail.Protocol;
import com.cytenix.chatoa4government.utils.StringManager;
import com.dramero.ChatSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends a mail by SMTP from the account: its HTML (contentNoImage) with the inline images it refers
 * to as cid:&lt;file name&gt;, and its attachments. Blocking: run it on a worker thread.
 */
public class SendUtils {
	/**
	 * Result codes of send; MailDetailsActivity compares arg1 with SUCCEED.
	 */
	public static final int FAILED = 0;
	public static final int SUCCEED = 1;

	private final Addresser addresser;
	private final Mail mail;
	private final ArrayList<String> imagesList;

	public SendUtils(Addresser addresser, Mail mail, ArrayList<String> imagesList) {
		this.addresser = addresser;
		this.mail = mail;
		// A null list is treated as no inline images.
		this.imagesList = imagesList == null ? new ArrayList<String>() : imagesList;
	}

	/**
	 * Sends the mail; it is then kept under sent (type 2), or under outbox (type 3) when it could not
	 * be sent. Returns SUCCEED or FAILED.
	 */
	public int send() {
		int result = FAILED;
		try {
			Protocol smtp = addresser.sendProtocol;
			if (smtp == null) {
				// Probing also sets addresser.sendProtocol, so later sends with the same addresser
				// skip the search.
				smtp = LoginUtils.getSMTPHostAndPort(ChatSDK.Instance().getContext(), addresser.account, addresser.password, addresser);
			}
			// When no server is found, the result stays FAILED without any exception.
			if (smtp != null) {
				Session session = LoginUtils.session();
				MimeMessage message = build(session);
				Transport transport = LoginUtils.connectSmtp(session, smtp, addresser.account, addresser.password);
				try {
					transport.sendMessage(message, message.getAllRecipients());
				} finally {
					// Closed whether or not the send throws.
					transport.close();
				}
				result = SUCCEED;
			}
		} catch (Exception e) {
			Log.e("SendUtils", "send", e);
		}
		// The contact strings are derived from the lists only when tos has not been set yet.
		if (mail.tos == null) {
			mail.tos = StringManager.conversionToContactsString(mail.tosList);
			mail.ccs = StringManager.conversionToContactsString(mail.ccsList);
			mail.bccs = StringManager.conversionToContactsString(mail.bccsList);
		}
		// Type 2 files the mail under sent, and type 3 under the outbox.
		mail.type = result == SUCCEED ? 2 : 3;
		// Stored whatever the result, so a mail that failed to send is kept in the outbox.
		DBMail.getInstance().insertMail(addresser, mail);
		return result;
	}

	private MimeMessage build(Session session) throws Exception {
		MimeMessage message = new MimeMessage(session);
		// The account is the sender address; the display name is added, UTF-8 encoded, only when
		// it is set.
		message.setFrom(new InternetAddress(addresser.account, TextUtils.isEmpty(addresser.name) ? null : addresser.name, "UTF-8"));
		// Each list is joined with commas and parsed back into addresses.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(TextUtils.join(",", mail.tosList)));
		message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(TextUtils.join(",", mail.ccsList)));
		message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(TextUtils.join(",", mail.bccsList)));
		message.setSubject(mail.subject, "UTF-8");
		// Uses the mail's own millisecond date when present, else the current time.
		message.setSentDate(mail.sendDate == null ? new Date() : new Date(Long.parseLong(mail.sendDate)));

		// The related part ties the HTML to its images, which follow it.
		MimeMultipart related = new MimeMultipart("related");
		MimeBodyPart html = new MimeBodyPart();
		html.setText(mail.contentNoImage == null ? "" : mail.contentNoImage, "UTF-8", "html");
		related.addBodyPart(html);
		for (String path : imagesList) {
			MimeBodyPart image = new MimeBodyPart();
			image.attachFile(path);
			// The Content-ID is the file name in angle brackets, so "cid:photo.jpg" in the HTML
			// refers to the file photo.jpg.
			image.setContentID("<" + new File(path).getName() + ">");
			image.setDisposition(Part.INLINE);
			related.addBodyPart(image);
		}
		// The outer mixed part holds the related content first, then one part per attachment.
		MimeMultipart mixed = new MimeMultipart("mixed");
		MimeBodyPart content = new MimeBodyPart();
		content.setContent(related);
		mixed.addBodyPart(content);
		for (String path : mail.attachsList) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(path);
			// File names are RFC 2047 encoded in UTF-8, so non-ASCII names survive.
			attachment.setFileName(MimeUtility.encodeText(new File(path).getName(), "UTF-8", null));
			mixed.addBodyPart(attachment);
		}
		message.setContent(mixed);
		// Updates headers such as Content-Type to match the parts before sending.
		message.saveChanges();
		return message;
	}
}
