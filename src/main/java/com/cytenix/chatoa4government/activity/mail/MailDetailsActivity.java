/*
 * Shows one received mail in full and prepares a quick reply. onCreate loads the mail from the
 * shared inbox list and persists its read flag. It then fills the header, renders the HTML body
 * with images loaded from local files, and adds a tappable row for each attachment. Finally it
 * computes the reply recipients. The two tappable views open PopupUtils popups that are handed
 * this activity, and handler reports the end of a reply send.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.adapter.mail.TextCircleView;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.utils.StringManager;
import com.cytenix.chatoa4government.utils.TimeManager;
import com.wr.ui.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 邮件详情：发件人、时间、收件人、正文（含图片）、附件；底部快捷回复（PopupUtils.showPopupForwardReply）。
 * The mail is DrameRoApplication.inbox.get(extra "position"); reading it marks it read, and the
 * result code MailActivity.RESULTCODE_MAILDETAILS tells the list to count its unread mails again.
 */
public class MailDetailsActivity extends BaseActivity implements View.OnClickListener {
	public TextView tvReplyContent;
	/**
	 * Reply recipients filled in onCreate: the sender's bare address, and the copy recipients
	 * other than this account and the sender.
	 */
	public ArrayList<String> replyTos = new ArrayList<String>();
	public ArrayList<String> replyCcs = new ArrayList<String>();
	public int position;
	/**
	 * Cleared when the send result arrives as what 3.
	 */
	public boolean isSendding = false;
	public Mail mail;

	/** what 3: the quick reply was sent (arg1 SendUtils.SUCCEED) or not */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 3) {
				// Reset before the dialog closes, so another reply can be sent.
				isSendding = false;
				DialogManager.closeProgressDialog();
				// Any arg1 other than SendUtils.SUCCEED is reported as a failure.
				Toast.makeText(MailDetailsActivity.this, msg.arg1 == SendUtils.SUCCEED ? "回复已发送" : "发送失败，邮件已存入发件箱", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_activity_mail_details);
		// The position defaults to 0 when the extra is missing.
		position = getIntent().getIntExtra("position", 0);
		mail = DrameRoApplication.inbox.get(position);
		// Only an unread mail is written back, so reopening a read mail does not touch the
		// database.
		if (!mail.isSeen) {
			mail.isSeen = true;
			DBMail.getInstance().updateMailRead(DrameRoApplication.addresser, mail);
		}
		// Set whether or not the mail was unread, so returning always makes the list recount.
		setResult(MailActivity.RESULTCODE_MAILDETAILS);

		((TextView) findViewById(R.id.tv_details_subject)).setText(mail.subject);
		((TextCircleView) findViewById(R.id.ctv_details)).setText(StringManager.getCtv(mail.fromContacts));
		((TextView) findViewById(R.id.tv_details_from)).setText(mail.froms);
		((TextView) findViewById(R.id.tv_details_date)).setText(TimeManager.getWeekTime(Long.parseLong(mail.sendDate)));
		((TextView) findViewById(R.id.tv_details_tos)).setText(getString(R.string.to) + TextUtils.join("、", mail.tosList));
		((TextView) findViewById(R.id.tv_details_content)).setText(Html.fromHtml(mail.contentWithImage == null ? "" : mail.contentWithImage, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Bitmap bitmap = BitmapFactory.decodeFile(source.replace("file://", ""));
				if (bitmap == null) {
					// A file that cannot be decoded yields no drawable.
					return null;
				}
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				// The bounds give the drawable its natural pixel size; without them it would have
				// no size to draw at.
				d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				return d;
			}
		}, null));
		LinearLayout attachs = (LinearLayout) findViewById(R.id.ll_details_attachs);
		// Each attachment path gets a row labelled with its file name, which opens the file on
		// tap.
		for (final String path : mail.attachsList) {
			TextView row = (TextView) View.inflate(this, R.layout.mail_item_attach, null);
			row.setText(new File(path).getName());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FileUtils.openFile(new File(path), MailDetailsActivity.this);
				}
			});
			attachs.addView(row);
		}

		// a reply goes to the sender, with the other recipients of the copy
		String from = mail.froms == null ? "" : mail.froms;
		replyTos.add(from.contains("<") ? from.substring(from.lastIndexOf('<') + 1, from.lastIndexOf('>')) : from);
		for (String cc : mail.ccsList) {
			// Compared with the own account case-insensitively, and with the sender exactly.
			if (!cc.equalsIgnoreCase(DrameRoApplication.addresser.account) && !replyTos.contains(cc)) {
				replyCcs.add(cc);
			}
		}
		tvReplyContent = (TextView) findViewById(R.id.tv_reply_content);
		tvReplyContent.setOnClickListener(this);
		findViewById(R.id.tv_details_more).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_reply_content:
				PopupUtils.showPopupForwardReply(this);
				break;
			case R.id.tv_details_more:
				PopupUtils.showPopupWindowDetails(this, mail);
				break;
			default:
				break;
		}
	}

	/** Back from the reply popup: the keyboard goes away. */
	public void setTitleBack() {
		InputUtills.hide(this);
	}
}
