package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramero.ChatSDK;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

/**
 * Grid adapter for app entries, grouped under sticky headers by each entry's section. A header's
 * text is the title of the entry at the position asked for, so entries in one section should share
 * a title.
 */
public class OAAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<AppEntity> imageList;
	private GridView gridView;

	public OAAdapter(Context mContext, List<AppEntity> imageList, GridView gridView) {
		this.mContext = mContext;
		this.imageList = imageList;
		this.gridView = gridView;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public AppEntity getItem(int position) {
		return imageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		ImageView image;
		TextView name;
		TextView unread;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View view = convertView;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.appitem, null);
			// Each cell is fixed at 100 dp square, converted to pixels for the screen density.
			view.setLayoutParams(new AbsListView.LayoutParams(
					DisplayUtil.dip2px(mContext, 100.0F), DisplayUtil.dip2px(mContext, 100.0F)));
			viewHolder.image = (ImageView) view.findViewById(R.id.img_app_item);
			viewHolder.name = (TextView) view.findViewById(R.id.txt_app_item);
			viewHolder.unread = (TextView) view.findViewById(R.id.unread_number);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		AppEntity appEntity = imageList.get(position);
		viewHolder.image.setImageResource(appEntity.resId);
		viewHolder.name.setText(appEntity.name);
		// Only the entry named "工作审批" gets a badge, showing the pending count from ChatSDK. A
		// count of zero or less hides the badge but keeps its space (INVISIBLE rather than GONE).
		if (appEntity.name.equals("工作审批")) {
			long unReadCount = ChatSDK.Instance().getWaitTodoCount();
			if (unReadCount > 0) {
				viewHolder.unread.setText(String.valueOf(unReadCount));
				viewHolder.unread.setVisibility(View.VISIBLE);
			}else{
				viewHolder.unread.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	public static class HeaderViewHolder {
		public TextView mTextView;
	}

	@Override
	public long getHeaderId(int position) {
		// Positions returning the same section value are grouped under one header.
		return imageList.get(position).section;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder headerViewHolder;
		View headerView;
		if (convertView == null) {
			headerViewHolder = new HeaderViewHolder();
			headerView = mInflater.inflate(R.layout.gridview_header, parent, false);
			headerViewHolder.mTextView = (TextView) headerView.findViewById(R.id.header);
			headerView.setTag(headerViewHolder);
		} else {
			headerView = convertView;
			headerViewHolder = (HeaderViewHolder) headerView.getTag();
		}
		headerViewHolder.mTextView.setText(imageList.get(position).title);
		return headerView;
	}


}
