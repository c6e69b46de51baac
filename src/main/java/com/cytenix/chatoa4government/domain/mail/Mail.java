/*
 * Plain holder of one mail's fields. Nothing here keeps the recipient lists and their string forms
 * in step, so whoever fills one form must fill the other.
 */
package com.cytenix.chatoa4government.domain.mail;

import java.util.ArrayList;

/**
 * One mail of a mail account, as the mail list, the detail screen and DBMail hold it.
 * type: 0 inbox, 1 draft, 2 sent, 3 outbox (not sent), 4 deleted, 5 spam, 6/7 the earliest/latest
 * removed mail (MailActivity.setExtremeDeleteMail).
 */
public class Mail {
	/** the server's id of the mail (IMAP UID, POP3 UIDL), or the time it was written */
	public String uid;
	/** the sender's name, or address when it has none */
	public String fromContacts;
	/** name&lt;address&gt; of the sender */
	public String froms;
	/**
	 * Both flags start false, so a new Mail is unseen and unselected.
	 */
	public boolean isSeen;
	public boolean isSelected;
	/** 0..4: the colour of the sender's circle */
	public int textColor;
	/** ms since 1970, as a decimal string */
	public String sendDate;
	public String subject;
	/** plain text of the content, shown in the list */
	public String contentHint;
	/** the HTML shown, its inline images as local file paths */
	public String contentWithImage;
	/** the HTML sent, its inline images as cid: references */
	public String contentNoImage;
	/** local paths of the inline images */
	public ArrayList<String> imagesList = new ArrayList<String>();
	/** local paths of the attachments */
	public ArrayList<String> attachsList = new ArrayList<String>();
	/**
	 * The recipient lists start empty and are never null unless replaced. tos, ccs and bccs hold
	 * the same recipients joined into one string each.
	 */
	public ArrayList<String> tosList = new ArrayList<String>();
	public ArrayList<String> ccsList = new ArrayList<String>();
	public ArrayList<String> bccsList = new ArrayList<String>();
	/** the recipients as StringManager.conversionToContactsString writes them */
	public String tos;
	public String ccs;
	public String bccs;
	/**
	 * A new Mail keeps 0 here, which the class comment lists as inbox.
	 */
	public int type;

	public Mail() {
	}
}
