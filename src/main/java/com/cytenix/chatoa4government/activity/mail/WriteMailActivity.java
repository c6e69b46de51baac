/*
 * Composes a mail and either sends it or keeps it as a draft. onCreate fills the fields for a new
 * mail, a reply or a reopened mail, and splits any quoted original from the user's own text. The
 * attachment and image buttons open popups whose picks come back through onActivityResult into the
 * attachs and images lists. build() turns the fields and lists into a Mail, with send() using type
 * 2 and onBackPressed() using type 1. The draft field decides whether that Mail keeps an existing
 * uid.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.utils.StringManager;
import com.cytenix.chatoa4government.utils.TimeManager;
import com.wr.ui.Bimp;
import com.wr.ui.ImageItem;

import java.io.File;
import java.util.ArrayList;

/**
 * 写信。extra "type": 1 a new mail, 2 a reply to DrameRoApplication.inbox.get("position") to
 * "replyTos" / "replyCcs"; without a type, "position" is a draft or sent mail opened again.
 * Attachments come from the album, the camera or FileSelectorActivity (requestCode 5), inline
 * images from the album or the camera (6). Leaving a mail not sent keeps it as a draft.
 */
public class WriteMailActivity extends BaseActivity implements View.OnClickListener {
	EditText etTo, etCc, etSubject, etContent;
	LinearLayout llAttachs, llImages;
	/**
	 * Paths of files attached to the mail; they appear in the attachment list and go into
	 * attachsList.
	 */
	final ArrayList<String> attachs = new ArrayList<String>();
	/**
	 * Paths of the user's own inline images, appended after the typed text by build().
	 */
	final ArrayList<String> images = new ArrayList<String>();
	/** the quoted mail of a reply, its images as local paths */
	String quote = "";
	final ArrayList<String> quoteImages = new ArrayList<String>();
	/** the draft opened again, replaced when it is saved or sent */
	Mail draft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_activity_write_mail);
		etTo = (EditText) findViewById(R.id.et_write_to);
		etCc = (EditText) findViewById(R.id.et_write_cc);
		etSubject = (EditText) findViewById(R.id.et_write_subject);
		etContent = (EditText) findViewById(R.id.et_write_content);
		llAttachs = (LinearLayout) findViewById(R.id.ll_write_attachs);
		llImages = (LinearLayout) findViewById(R.id.ll_write_images);
		findViewById(R.id.tv_write_cancel).setOnClickListener(this);
		findViewById(R.id.tv_write_send).setOnClickListener(this);
		findViewById(R.id.iv_write_attach).setOnClickListener(this);
		findViewById(R.id.iv_write_image).setOnClickListener(this);

		Intent intent = getIntent();
		// With no "type" extra this is 0, which leads to the reopen branch when "position" is
		// present.
		int type = intent.getIntExtra("type", 0);
		if (type == 2) {
			Mail mail = DrameRoApplication.inbox.get(intent.getIntExtra("position", 0));
			etTo.setText(StringManager.conversionToContactsString(intent.getStringArrayListExtra("replyTos")));
			etCc.setText(StringManager.conversionToContactsString(intent.getStringArrayListExtra("replyCcs")));
			etSubject.setText("回复：" + mail.subject);
			// The opening of this div is searched for again when a mail is reopened, so both
			// strings must stay identical or a reopened draft loses the split between its own text
			// and the quote.
			quote = "<div style='background-color:#EEEEEE;padding:5px 0;margin:10px 0'>在" + TimeManager.getMailTime(Long.parseLong(mail.sendDate))
					+ "，<font color='#0066FF'>" + mail.fromContacts + "</font>写到:</div>" + mail.contentWithImage;
			quoteImages.addAll(mail.imagesList);
		} else if (type != 1 && intent.hasExtra("position")) {
			Mail mail = DrameRoApplication.inbox.get(intent.getIntExtra("position", 0));
			etTo.setText(mail.tos);
			etCc.setText(mail.ccs);
			etSubject.setText(mail.subject);
			etContent.setText(mail.contentHint);
			attachs.addAll(mail.attachsList);
			String html = mail.contentWithImage == null ? "" : mail.contentWithImage;
			int at = html.indexOf("<div style='background-color:#EEEEEE;padding:5px 0;margin:10px 0'>");
			// Example: "hi<br><img src='a.jpg'><div style='…'>…<img src='b.jpg'>" gives head
			// "hi<br><img src='a.jpg'>" and a quote starting at the div.
			String head = at >= 0 ? html.substring(0, at) : html;
			if (at >= 0) {
				quote = html.substring(at);
			}
			for (String image : mail.imagesList) {
				// An image only in the quote goes to quoteImages, so it is not listed as the
				// user's own and not appended twice by build(). One found in both parts, or in a
				// mail without a quote, counts as the user's.
				if (at >= 0 && quote.contains(image) && !head.contains(image)) {
					quoteImages.add(image);
				} else {
					images.add(image);
				}
			}
			// Only a draft (type 1) is kept, so saving it again reuses its uid, while a reopened
			// sent mail becomes a new mail with a new uid.
			if (mail.type == 1) {
				draft = mail;
			}
		}
		showFiles();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_write_cancel:
				onBackPressed();
				break;
			case R.id.tv_write_send:
				send();
				break;
			case R.id.iv_write_attach:
				PopupUtils.showPopupWindowAddAttach(this);
				break;
			case R.id.iv_write_image:
				PopupUtils.showPopupWindowInsertImg(this);
				break;
			default:
				break;
		}
	}

	/** The mail as typed, of the given type. */
	private Mail build(int type) {
		Mail mail = new Mail();
		long now = System.currentTimeMillis();
		// The uid is the current time in milliseconds unless a draft is being edited.
		mail.uid = draft != null ? draft.uid : Long.toString(now);
		mail.type = type;
		mail.fromContacts = DrameRoApplication.addresser.account;
		mail.froms = mail.fromContacts + "<" + mail.fromContacts + ">";
		mail.isSeen = true;
		// The colour index is random, from 0 to 4.
		mail.textColor = (int) (Math.random() * 5);
		mail.sendDate = Long.toString(now);
		mail.subject = StringManager.getStringByTv(etSubject);
		mail.contentHint = StringManager.getStringByTv(etContent);
		// The typed text is HTML-escaped before newlines become <br>, so characters such as < or &
		// show as text and don't become markup.
		StringBuilder html = new StringBuilder(TextUtils.htmlEncode(mail.contentHint).replace("\n", "<br>"));
		for (String image : images) {
			html.append("<br><img src='").append(image).append("'>");
		}
		// The quote always comes last, after the user's text and images, which is the layout the
		// reopen split in onCreate expects.
		html.append(quote);
		mail.contentWithImage = html.toString();
		// The images of both parts together are passed to withImage2NoImage, and mail.imagesList,
		// fresh and empty, is handed to it as well; that list is what send() gives to SendUtils.
		ArrayList<String> shown = new ArrayList<String>(images);
		shown.addAll(quoteImages);
		mail.imagesList = new ArrayList<String>();
		mail.contentNoImage = StringManager.withImage2NoImage(mail.contentWithImage, shown, mail.imagesList);
		// A copy, so later picks on this screen don't change a Mail already built.
		mail.attachsList = new ArrayList<String>(attachs);
		mail.tosList = StringManager.conversionToContactses(StringManager.getStringByTv(etTo));
		mail.ccsList = StringManager.conversionToContactses(StringManager.getStringByTv(etCc));
		// tos and ccs are rebuilt from the parsed lists rather than copied from the fields as
		// typed.
		mail.tos = StringManager.conversionToContactsString(mail.tosList);
		mail.ccs = StringManager.conversionToContactsString(mail.ccsList);
		mail.bccs = "";
		return mail;
	}

	private void send() {
		final Mail mail = build(2);
		ArrayList<String> all = new ArrayList<String>(mail.tosList);
		all.addAll(mail.ccsList);
		// Only To is required; an empty Cc is allowed.
		if (mail.tosList.isEmpty()) {
			Toast.makeText(this, "请填写收件人", Toast.LENGTH_SHORT).show();
			return;
		}
		// Every To and Cc address must pass checkEmail; the first one that fails is named in the
		// toast, and nothing is sent.
		for (String address : all) {
			if (!StringManager.checkEmail(address)) {
				Toast.makeText(this, getString(R.string.email_format_incorrect) + ": " + address, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		DialogManager.showProgressDialog(this, "正在发送...");
		// Sending runs on a separate thread, and the dialog, toast and finish() go back to the UI
		// thread through runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				final int result = new SendUtils(DrameRoApplication.addresser, mail, mail.imagesList).send();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogManager.closeProgressDialog();
						Toast.makeText(WriteMailActivity.this, result == SendUtils.SUCCEED ? "发送成功" : "发送失败，邮件已存入发件箱", Toast.LENGTH_LONG).show();
						// RESULT_OK is returned whether sending succeeded or not.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}.start();
	}

	/** Leaving with something written keeps it under drafts. */
	@Override
	public void onBackPressed() {
		// Cc and inline images are not checked here, so a mail with nothing else is dropped
		// without saving.
		if (!StringManager.isEmpty(etTo) || !StringManager.isEmpty(etSubject) || !StringManager.isEmpty(etContent) || !attachs.isEmpty()) {
			DBMail.getInstance().insertMail(DrameRoApplication.addresser, build(1));
			Toast.makeText(this, "已存入草稿箱", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ArrayList<String> paths = new ArrayList<String>();
		// resultCode 4 is the album's; its choice lives in Bimp.tempSelectBitmap, which is cleared
		// after reading so the next pick starts empty.
		if (resultCode == 4) {
			// the album's choice
			for (ImageItem item : Bimp.tempSelectBitmap) {
				paths.add(item.getImagePath());
			}
			Bimp.clear();
		} else if (resultCode == RESULT_OK && data != null && data.getStringArrayListExtra("result") != null) {
			paths.addAll(data.getStringArrayListExtra("result"));
		} else if (resultCode == RESULT_OK && WriteMailUtils.photoPath != null && new File(WriteMailUtils.photoPath).exists()) {
			paths.add(WriteMailUtils.photoPath);
		}
		(requestCode == 6 ? images : attachs).addAll(paths);
		showFiles();
	}

	/**
	 * Both lists are rebuilt from scratch on each call, showing only file names. Quoted images are
	 * never listed.
	 */
	private void showFiles() {
		llAttachs.removeAllViews();
		for (String path : attachs) {
			TextView row = (TextView) View.inflate(this, R.layout.mail_item_attach, null);
			row.setText(new File(path).getName());
			llAttachs.addView(row);
		}
		llImages.removeAllViews();
		for (String path : images) {
			TextView row = (TextView) View.inflate(this, R.layout.mail_item_attach, null);
			row.setText(new File(path).getName());
			llImages.addView(row);
		}
	}
}
