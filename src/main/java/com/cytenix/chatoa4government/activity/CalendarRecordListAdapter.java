/*
 * Renders calendar comment records as list rows, each with time, text, author nick or id, and file
 * icons that open DownloadFileActivity. Rows come from its own list appItems, which getItem and
 * getCount read instead of ArrayAdapter's storage. The constructor copies the given data into
 * appItems via setShowItem, while setApplicationItems replaces it with the caller's list. Callers
 * then call notifyDataSetChanged.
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
import com.cytenix.chatoa4government.domain.CalendarRecordListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarRecordListAdapter extends ArrayAdapter<CalendarRecordListItem> {
    
    /**
     * Starts as a private copy; after setApplicationItems it is the caller's list, so later
     * changes to that list show up on the next notifyDataSetChanged.
     */
    private List<CalendarRecordListItem> appItems = new ArrayList<CalendarRecordListItem>();
    private Context ctx;
    private LayoutInflater layoutInflater;

    public CalendarRecordListAdapter(Context context, List<CalendarRecordListItem> data) {
        // The data also goes to the superclass, but the overridden getItem and getCount never read
        // that copy.
        super(context, 0,data);
        ctx = context;
        setShowItem(data);
        layoutInflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so the attachment
        // container always starts empty and icons never pile up across reuse.
        convertView = layoutInflater.inflate(R.layout.calendar_record_item, null);
        ViewHolder holder = new ViewHolder();
        holder.tvUserName=(TextView) convertView.findViewById(R.id.tv_app_item_username);
        holder.tvCreateTime=(TextView) convertView.findViewById(R.id.tv_app_item_create_time);
        holder.tvDetail=(TextView) convertView.findViewById(R.id.tv_app_item_detail);
        holder.ll_app_item_detail_attach=(LinearLayout) convertView.findViewById(R.id.ll_app_item_detail_attach);
        convertView.setTag(holder);
        CalendarRecordListItem applicationItem = getItem(position);
        if (applicationItem == null)
        	return convertView;
        long createTime = applicationItem.getCreateTime();
        holder.tvCreateTime.setText(StringUtils.timeString(createTime));
        if (StringUtils.isEmpty(applicationItem.content)) {
            holder.tvDetail.setText("");
        } else {
        	holder.tvDetail.setText(applicationItem.content);
        }
        
        User user = ChatSDK.Instance().getUserByUserId(applicationItem.getUserId());
        if (user != null) {
            holder.tvUserName.setText(user.getNick());
        } else {
            holder.tvUserName.setText(applicationItem.getUserId());
        }
        List<String> attachments = applicationItem.getAttachments();
		// An empty list hides the container; getAttachments must not return null, which
		// getAppDetail's parsing ensures.
		if(attachments.size()<=0){
			holder.ll_app_item_detail_attach.setVisibility(View.GONE);
		}
		for (int i = 0; i < attachments.size(); i++) {
			ImageView imageView = getImageView(attachments.get(i));
			imageView.setImageResource(R.drawable.chat_item_file);
			holder.ll_app_item_detail_attach.addView(imageView);
		}
        return convertView;
    }
    
    private ImageView getImageView(final String data) {
		ImageView imageView = new ImageView(ctx);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		imageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Any exception, e.g. an entry with fewer than three "|" parts, is swallowed, so
				// such a tap does nothing.
				try {
					// attachment entry is "url|name|size"
		            String[] split2 = data.split("[|]");
		            Intent intent = new Intent(ctx, DownloadFileActivity.class);
					intent.putExtra("remoteUrl", split2[0].contains("http://")?split2[0]:"http://"+ChatSDK.Instance().getServerIp()+":55555/"+split2[0]);
					intent.putExtra("name",split2[1]);
					intent.putExtra("size",split2[2]);
					ctx.startActivity(intent);
				} catch (Exception e) {
				}
			}
		});

		return imageView;
	}
    
    @Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public CalendarRecordListItem getItem(int position) {
        return appItems.get(position);
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list, possible via setApplicationItems(null), reports zero rows.
        if (appItems != null) {
            count += appItems.size();
        }
        return count;
    }

   
    public void setApplicationItems(List<CalendarRecordListItem> appItems) {
        this.appItems = appItems;
    }

    /**
     * Clears then copies; null or empty data leaves the list empty. If appItems is by then the
     * caller's list, clearing also empties that list.
     */
    public void setShowItem(List<CalendarRecordListItem> data) {
        appItems.clear();
        if (data == null || data.isEmpty()) {
            return;
        }
        appItems.addAll(data);
    }

    class ViewHolder {
        TextView tvUserName;
        TextView tvDetail;
        TextView tvCreateTime;
        LinearLayout ll_app_item_detail_attach;
    }

}
