/*
 * Shows a list of report comments as rows, each with the comment time, the comment text and the
 * author's nick from ChatSDK, plus one file icon per attachment. The constructor copies the given
 * items into appItems through setShowItem, and getItem and getCount read only appItems. Each
 * icon's click handler splits its attachment string into path, name and size and opens
 * DownloadFileActivity with them.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramero.ChatSDK;
import com.dramero.User;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.ReportCommentListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportCommentListAdapter extends ArrayAdapter<ReportCommentListItem> {

	/**
	 * Backing data for getItem and getCount. setShowItem copies into this list, but
	 * setApplicationItems swaps in the caller's own list, so after that call the adapter and the
	 * caller share one list.
	 */
	private List<ReportCommentListItem> appItems = new ArrayList<ReportCommentListItem>();
	private LayoutInflater layoutInflater;
	private Context ctx;

	public ReportCommentListAdapter(Context context, List<ReportCommentListItem> objects) {
		super(context, 0, objects);
		this.ctx = context;
		// This must run before the list asks for rows, because getItem reads appItems and not the
		// list passed to super.
		setShowItem(objects);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		// A new row is inflated on every call and the passed-in view is never used. Each row
		// therefore starts with an empty attachment container, so icons from an earlier row never
		// carry over.
		view = layoutInflater.inflate(R.layout.report_comment_item, null);
		ViewHolder holder = new ViewHolder();
		holder.tvUserName = (TextView)view.findViewById(R.id.tv_app_item_username);
		holder.tvCreateTime = (TextView)view.findViewById(R.id.tv_app_item_create_time);
		holder.tvDetail = (TextView)view.findViewById(R.id.tv_app_item_detail);
		holder.ll_app_item_detail_attach = (LinearLayout) view.findViewById(R.id.ll_app_item_detail_attach);
		view.setTag(holder);

		ReportCommentListItem item = getItem(position);
		if (item == null)
		{
			return view;
		}
		
		long createTime = item.getCreateTime();
		holder.tvCreateTime.setText(StringUtils.timeString(createTime));
		// A null or empty comment shows as blank text.
		if(StringUtils.isEmpty(item.comment)){
			holder.tvDetail.setText("");
		} else{
			holder.tvDetail.setText(item.comment);
		}
		User user = ChatSDK.Instance().getUserByUserId(item.getUserId());
		holder.tvUserName.setText(user.getNick());
		List<String> attachs = item.getAttachments();
		// With no attachments the container is hidden; otherwise its visibility is whatever the
		// layout defines.
		if(attachs.size()<=0){
			holder.ll_app_item_detail_attach.setVisibility(View.GONE);
		}
		for(int i = 0;i<attachs.size();i++){
			ImageView imageView = getImageView(attachs.get(i));
			imageView.setImageResource(R.drawable.chat_item_file);
			holder.ll_app_item_detail_attach.addView(imageView);
		}
		return view;
	}

	private ImageView getImageView(final String data) {
		ImageView imageView = new ImageView(ctx);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// "[|]" is a regex character class that matches a literal pipe. For example,
					// "files/a.doc|a.doc|1024" gives path, name and size. A string with fewer than
					// three parts throws an exception inside the try, and the click then does
					// nothing.
					String [] fileInfo = data.split("[|]");
					Intent intent = new Intent(ctx,DownloadFileActivity.class);
					intent.putExtra("remoteUrl",fileInfo[0].contains("http://")?fileInfo[0]:"http://"+ChatSDK.Instance().getServerIp()+":55555/"+fileInfo[0]);
					intent.putExtra("name", fileInfo[1]);
					intent.putExtra("size", fileInfo[2]);
					ctx.startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		return imageView;
	}
	
	@Override
	public ReportCommentListItem getItem(int position) {
		return appItems.get(position);
	}

	@Override
	public int getCount() {
		int count = 0;
		// appItems is null only after setApplicationItems(null); the count is then 0.
		if (appItems != null) {
			count += appItems.size();
		}
		return count;
	}

	public void setApplicationItems(List<ReportCommentListItem> items) {
		appItems = items;
	}

	public void setShowItem(List<ReportCommentListItem> extraItems) {
		appItems.clear();
		if (extraItems == null || extraItems.isEmpty()) {
			return;
		}
		appItems.addAll(extraItems);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView tvUserName;
		TextView tvCreateTime;
		TextView tvDetail;
		LinearLayout ll_app_item_detail_attach;
	}
}
