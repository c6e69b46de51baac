/*
 * Builds one styled line per Msg for a comment list. setData swaps in the caller's list without
 * redrawing, so refresh must follow it. Each getView rebuilds the text from fromName, toId and
 * toName, and the content.
 */
package com.wr.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.bean.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条说说下的评论列表：“张伟: 内容”，回复时“王芳 回复 张伟: 内容”，名字用绿色。
 */
public class CommentAdapter extends BaseAdapter {
	private Context mContext;
	private List<Msg> mList = new ArrayList<Msg>();

	public CommentAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<Msg> list) {
		// Keeps the caller's list itself, and the list must not be null because getCount calls
		// size on it.
		mList = list;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Msg getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_comment_item, parent, false);
		}
		Msg msg = getItem(position);
		int green = mContext.getResources().getColor(R.color.green);
		SpannableStringBuilder text = new SpannableStringBuilder();
		name(text, msg.getFromName(), green);
		// A non-empty toId marks a reply, and only then is the second name added.
		if (!TextUtils.isEmpty(msg.getToId())) {
			text.append(" 回复 ");
			name(text, msg.getToName(), green);
		}
		text.append(": ");
		// Null content shows as nothing after the colon.
		text.append(msg.getContext() == null ? "" : msg.getContext());
		((TextView) convertView.findViewById(R.id.tv_comment)).setText(text);
		return convertView;
	}

	private static void name(SpannableStringBuilder text, String name, int color) {
		int start = text.length();
		text.append(name == null ? "" : name);
		// Exclusive bounds keep text appended later, such as ": ", from taking the color. A null
		// name adds an empty span.
		text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
