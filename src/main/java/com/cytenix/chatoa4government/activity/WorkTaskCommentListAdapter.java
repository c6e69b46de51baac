/*
 * Turns task comments into rows showing the author's nick or id, the formatted time, the text and
 * one file icon per attachment. It keeps its own appItems list: the constructor fills it through
 * setShowItem, while setApplicationItems swaps in the caller's list, and getItem and getCount read
 * only appItems rather than ArrayAdapter's storage.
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
import com.cytenix.chatoa4government.domain.TaskCommentListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkTaskCommentListAdapter extends ArrayAdapter<TaskCommentListItem> {
	private LayoutInflater layoutInflater;
    private List<TaskCommentListItem> appItems = new ArrayList<TaskCommentListItem>();
    private Context ctx;
    
	public  WorkTaskCommentListAdapter(Context context, List<TaskCommentListItem> objects) {
        super(context, 0, objects);
        this.ctx=context;
        this.setShowItem(objects);
        layoutInflater = LayoutInflater.from(context);
    }

	class ViewHolder {
		TextView tvUserName,tvCreateTime,tvDetail;
		LinearLayout ll_app_item_detail_attach;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so attachment icons
		// added below never pile up across rebinds.
		View view = layoutInflater.inflate(R.layout.worktask_comment_item, null);;
        ViewHolder holder = new ViewHolder();
        holder.tvUserName=(TextView)view.findViewById(R.id.tv_app_item_username);
        holder.tvCreateTime=(TextView)view.findViewById(R.id.tv_app_item_create_time);
        holder.tvDetail=(TextView)view.findViewById(R.id.tv_app_item_detail);
        holder.ll_app_item_detail_attach=(LinearLayout)view.findViewById(R.id.ll_app_item_detail_attach);
        view.setTag(holder);
        
        
        // Reads from appItems; a null entry returns the empty inflated row.
        final TaskCommentListItem item = getItem(position);
        if (item == null) {
            return view;
        }

        long createTime=item.getCreateTime();
        holder.tvCreateTime.setText(StringUtils.timeString(createTime));
        // Null or empty content shows as blank text.
        if (StringUtils.isEmpty(item.content)) {
        	holder.tvDetail.setText("");
		}else{
			holder.tvDetail.setText(item.content);
		}
       
        User user=ChatSDK.Instance().getUserByUserId(item.getUserId());
        holder.tvUserName.setText(user!=null?user.getNick():item.getUserId());
        
        List<String> attachs=item.getAttachments();
        // The attachment row is hidden only when the list is empty; getAttachments must not return
        // null here.
        if(attachs.size()<=0){
        	holder.ll_app_item_detail_attach.setVisibility(View.GONE);
        }
		for (int i = 0; i < attachs.size(); i++) {
			ImageView iv=getImageView(attachs.get(i));
			iv.setImageResource(R.drawable.chat_item_file);
			holder.ll_app_item_detail_attach.addView(iv);
		}
        
        return view;
	}
	private ImageView getImageView(final String data){
		final ImageView iv=new ImageView(ctx);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
					String[] vals=data.split("[|]");
					Intent intent=new Intent(ctx, DownloadFileActivity.class);
					intent.putExtra("remoteUrl",vals[0].contains("http://")?vals[0]:"http://"+ChatSDK.Instance().getServerIp()+":55555/"+vals[0]);
					intent.putExtra("name", vals[1]);
					intent.putExtra("size", vals[2]);
					ctx.startActivity(intent);
					
				} catch (Exception e) {
				}
			}
		});
		return iv;
	}
	
	@Override
	public TaskCommentListItem getItem(int i) {
		return this.appItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getCount() {
		int num = 0;
        if (this.appItems != null) {
            num += this.appItems.size();
        }

        return num;
	}

    /**
     * Stores the given reference itself; the caller must call notifyDataSetChanged afterwards, and
     * a null list makes getCount return 0.
     */
    public void setApplicationItems(List<TaskCommentListItem> list) {
        this.appItems = list;
    }

    /**
     * Clears appItems and adds the given entries to it; a null or empty list leaves it empty.
     */
    public void setShowItem(final List<TaskCommentListItem> list) {
        this.appItems.clear();
        if (!(list == null || list.isEmpty())) {
        	this.appItems.addAll(list);
        }
    }
}
