/*
 * An adapter that turns each Praise into a square avatar image loaded by user id through
 * UserUtils. setData only swaps the list, so the caller must call notifyDataSetChanged to redraw.
 */
package com.wr.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.dramero.bean.Praise;

import java.util.ArrayList;
import java.util.List;

/**
 * 点赞人的头像，一人一格。
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private Context mContext;
	private List<Praise> mList = new ArrayList<Praise>();

	public HorizontalListViewAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<Praise> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Praise getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are bare ImageViews, so a recycled view is reused directly as the avatar.
		ImageView avatar = (ImageView) convertView;
		if (avatar == null) {
			// 32 dp converted to pixels for this screen, used for both width and height.
			int size = DisplayUtil.dip2px(mContext, 32);
			avatar = new ImageView(mContext);
			avatar.setLayoutParams(new AbsListView.LayoutParams(size, size));
			avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Called on every bind because a recycled view still shows the previous user's avatar.
		UserUtils.setUserAvatar(mContext, getItem(position).userId, avatar);
		return avatar;
	}
}
