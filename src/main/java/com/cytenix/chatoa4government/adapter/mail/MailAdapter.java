/*
 * Binds each Mail of a list shared with MailActivity to a reused row view: a coloured initial
 * circle, the counterpart's name, subject, preview, time, unread and attachment marks, and a
 * selection checkbox. Every value is read again on each getView call, so a row shows the list and
 * MailActivity.isSelecting as they were when it was last bound. Callers change the mails or the
 * flag and then call notifyDataSetChanged to redraw.
 */
package com.cytenix.chatoa4government.adapter.mail;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.mail.MailActivity;
import com.cytenix.chatoa4government.adapter.mail.swipemenulistview.SwipeMenuListView;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.utils.StringManager;
import com.cytenix.chatoa4government.utils.TimeManager;

import java.util.ArrayList;

/**
 * 邮件列表的行：发件人圆圈、发件人、时间、主题、正文摘要、未读点、附件标记；选择模式下显示勾选框。
 */
public class MailAdapter extends BaseAdapter {
	/** the colours of Mail.textColor 0..4 */
	private static final int[] COLORS = {Color.parseColor("#4A90E2"), Color.parseColor("#50B848"), Color.parseColor("#F5A623"),
			Color.parseColor("#D0021B"), Color.parseColor("#9013FE")};
	private final MailActivity activity;
	/**
	 * Held by reference, not copied, so adds and removes made by the activity show up here once
	 * the adapter is notified.
	 */
	private final ArrayList<Mail> mails;
	private final SwipeMenuListView listView;

	public MailAdapter(MailActivity activity, ArrayList<Mail> mails, SwipeMenuListView listView) {
		this.activity = activity;
		this.mails = mails;
		this.listView = listView;
	}

	/** Whether "all read" has something to do: a mail of the list is unread. */
	public boolean isClickable() {
		// Returns false for an empty list as well as for one in which every mail is seen.
		for (Mail mail : mails) {
			if (!mail.isSeen) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return mails.size();
	}

	@Override
	public Object getItem(int position) {
		return mails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a fresh view is inflated; a recycled one keeps its old contents until every
			// field below overwrites them.
			convertView = View.inflate(activity, R.layout.mail_item_mail, null);
		}
		Mail mail = mails.get(position);
		TextCircleView circle = (TextCircleView) convertView.findViewById(R.id.ctv_item_mail);
		circle.setText(StringManager.getCtv(mail.fromContacts));
		// abs then modulo keeps the index within 0..4 for stored values outside that range; for
		// example a textColor of 7 picks COLORS[2], and -3 picks COLORS[3].
		circle.setCircleColor(COLORS[Math.abs(mail.textColor) % COLORS.length]);
		// drafts and sent mails show whom they went to
		String who = mail.type == 1 || mail.type == 2 || mail.type == 3 ? mail.tos : mail.fromContacts;
		((TextView) convertView.findViewById(R.id.tv_item_from)).setText(who);
		((TextView) convertView.findViewById(R.id.tv_item_subject)).setText(TextUtils.isEmpty(mail.subject) ? "(无主题)" : mail.subject);
		((TextView) convertView.findViewById(R.id.tv_item_hint)).setText(mail.contentHint);
		((TextView) convertView.findViewById(R.id.tv_item_time)).setText(
				mail.sendDate == null ? "" : TimeManager.getMailTime(Long.parseLong(mail.sendDate)));
		// INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
		convertView.findViewById(R.id.iv_item_unread).setVisibility(mail.isSeen ? View.INVISIBLE : View.VISIBLE);
		// attachsList must never be null here; DBMail.select always fills it with a list, empty
		// when the mail has no attachments.
		convertView.findViewById(R.id.iv_item_attach).setVisibility(mail.attachsList.isEmpty() ? View.GONE : View.VISIBLE);
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_item_mail);
		// Read from a static flag, so toggling selection mode only shows on rows bound after the
		// change.
		cb.setVisibility(MailActivity.isSelecting ? View.VISIBLE : View.GONE);
		cb.setChecked(mail.isSelected);
		return convertView;
	}
}
