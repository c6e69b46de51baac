/*
 * Lists the task rows of an approval item, inflating one row per task with stage, assignee, time,
 * status and attachment icons. It keeps its own appItems list and overrides getCount and getItem
 * to read from it rather than from the list given to the ArrayAdapter parent. The constructor
 * copies the given rows, while setApplicationItems keeps the caller's list itself, so after that
 * call the caller changes rows in its own list and calls notifyDataSetChanged.
 */
package com.cytenix.chatoa4government.activity.work;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.DownloadFileActivity;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkFlowDetailAdapter extends ArrayAdapter<WorkFlowDetailItem> {

    private Context ctx;
    private LayoutInflater layoutInflater;
    /**
     * Source for getCount and getItem; replaced, not copied, by setApplicationItems.
     */
    private List<WorkFlowDetailItem> appItems = new ArrayList<>();


    public WorkFlowDetailAdapter(Context ctx, List<WorkFlowDetailItem> showMessages) {
        // The parent receives the original list, but counts and items here come from appItems.
        super(ctx, 0, showMessages);
        this.ctx = ctx;
        setShowItem(showMessages);
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused, so no row carries
        // attachment icons added for an earlier position.
        View rowView = layoutInflater.inflate(R.layout.workflow_detail_item, null);
        ViewHolder holder = new ViewHolder();
        holder.tvStage = (TextView) rowView.findViewById(R.id.tv_app_item_stage);
        holder.tvUserName = (TextView) rowView.findViewById(R.id.tv_app_item_username);
        holder.tvCreateTime = (TextView) rowView.findViewById(R.id.tv_app_item_create_time);
        holder.tvDetail = (TextView) rowView.findViewById(R.id.tv_app_item_detail);
        holder.tvStatus = (TextView) rowView.findViewById(R.id.tv_app_item_status);
        holder.ll_app_item_detail_attach = (LinearLayout) rowView.findViewById(R.id.ll_app_item_detail_attach);
        rowView.setTag(holder);

        WorkFlowDetailItem item = getItem(position);
        if (item == null) {
            return rowView;
        }
        long createTime = item.getCreateTime();
        holder.tvCreateTime.setText(StringUtils.timeString(createTime));
        holder.tvStage.setText(item.getTitle());
        if (StringUtils.isEmpty(item.getDescription())) {
            holder.tvDetail.setText("");
        } else {
            holder.tvDetail.setText(item.getDescription());
        }
        holder.tvUserName.setText(item.getUserName());
        // Finished rows show the state text from the server; open rows show a fixed in-progress
        // label.
        holder.tvStatus.setText(item.isFinish() ? item.getState() : "处理中");
        final List<String> attach = item.getAttachments();
        // attachments must be non-null; an empty list hides the container and adds no icons.
        if (attach.size() > 0) {
        } else {
            holder.ll_app_item_detail_attach.setVisibility(View.GONE);
        }
        for (int j = 0; j < attach.size(); j++) {
            ImageView imageView = getImageView(attach.get(j));
            imageView.setImageResource(R.drawable.chat_item_file);
            holder.ll_app_item_detail_attach.addView(imageView);
        }
        return rowView;
    }

    class ViewHolder {
        TextView tvStage;
        TextView tvUserName;
        TextView tvCreateTime;
        TextView tvStatus;
        TextView tvDetail;
        LinearLayout ll_app_item_detail_attach;
    }

    /**
     * Same url|name|size format as the activity, split on a literal pipe. Here any exception, such
     * as a string with fewer than three parts, is caught and the tap does nothing.
     */
    private ImageView getImageView(final String name) {
        ImageView imageView = new ImageView(ctx);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String[] fileUrl = name.split("[|]");
                    Intent intent = new Intent(ctx, DownloadFileActivity.class);
                    intent.putExtra("remoteUrl", fileUrl[0]);
                    intent.putExtra("name", fileUrl[1]);
                    intent.putExtra("size", fileUrl[2]);
                    ctx.startActivity(intent);
                } catch (Exception e) {

                }

            }
        });
        return imageView;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        int count = 0;
        if (appItems != null) {
            count += appItems.size();
        }
        return count;
    }

    public void setApplicationItems(List<WorkFlowDetailItem> appItems) {
        this.appItems = appItems;
    }

    @Override
    public WorkFlowDetailItem getItem(int position) {
        return appItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so a row's ID changes when the list is reloaded in a different order.
        return position;
    }

    /**
     * Copies the given rows into a new list, so later changes to the caller's list are not seen;
     * null or empty input leaves appItems empty.
     */
    public void setShowItem(List<WorkFlowDetailItem> applicationItems) {
        appItems = new ArrayList<>();
        if (applicationItems == null || applicationItems.isEmpty()) {
            return;
        }
        appItems.addAll(applicationItems);
    }

}
