/*
 * Shows task entries in a list. The adapter keeps the whole set in appItems plus two status lists,
 * and curStatus picks which list getItem and getCount read from. setShowItem loads a new set into
 * appItems, executingItems and the copyAppItems snapshot, and setCurStatus switches lists and
 * refreshes. The name filter searches the snapshot and publishes its matches back into appItems,
 * raising notiyfyByFilter around the refresh so the overridden notifyDataSetChanged keeps the
 * snapshot; any other refresh copies appItems over the snapshot. Each row shows creation date and
 * weekday, title, content, id, optional start and end dates, creator and progress.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramero.ChatSDK;
import com.dramero.User;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.TaskEntity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskListAdapter extends ArrayAdapter<TaskEntity> {


    private List<TaskEntity> appItems = new ArrayList<TaskEntity>();
    private List<TaskEntity> executedItems = new ArrayList<TaskEntity>();
    private List<TaskEntity> executingItems = new ArrayList<TaskEntity>();
    /**
     * Chooses the list that getItem and getCount use; it starts as ALL, so appItems drives the
     * rows until setCurStatus changes it.
     */
    private AppStatus curStatus = AppStatus.ALL;
    private MyFilter myFilter;
    /**
     * True only while publishResults refreshes the view, telling notifyDataSetChanged not to
     * overwrite copyAppItems with the filtered rows.
     */
    private boolean notiyfyByFilter;
    /**
     * Unfiltered snapshot that the filter searches and restores on an empty prefix; this class
     * only changes it in place with clear and addAll, so the filter built in getFilter, which
     * holds this same list, always sees its current contents.
     */
    List<TaskEntity> copyAppItems = new ArrayList<TaskEntity>();

    private Context ctx;
    private LayoutInflater layoutInflater;

    public enum AppStatus {
        ALL, EXECUTED, EXECUTING
    }

    /**
     * The items go to ArrayAdapter, but setShowItem also copies them into the adapter's own lists,
     * and the overridden getItem and getCount read only those lists.
     */
    public TaskListAdapter(Context ctx, List<TaskEntity> items) {
        super(ctx, 0, items);
        this.ctx = ctx;
        setShowItem(items);

        layoutInflater = LayoutInflater.from(ctx);

    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused, so a setting such as
        // the hidden time block never carries over from an earlier row.
        convertView = layoutInflater.inflate(R.layout.task_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_app_item_create_time);
        holder.tvCreateWeek = (TextView) convertView.findViewById(R.id.tv_app_item_create_week);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_app_item_title);
        holder.tvContent = (TextView) convertView.findViewById(R.id.tv_app_item_taskcontent);
        holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_app_item_start_time);
        holder.tvSpace = (TextView) convertView.findViewById(R.id.tv_app_item_space);
        holder.tvDestTime = (TextView) convertView.findViewById(R.id.tv_app_item_end_time);
        holder.tvTaskId = (TextView) convertView.findViewById(R.id.tv_app_item_taskid);
        holder.tvPrin = (TextView) convertView.findViewById(R.id.tv_app_item_approver);
        holder.tvPercent = (TextView) convertView.findViewById(R.id.tv_app_item_percent);
        holder.rl_app_item_time = (RelativeLayout) convertView.findViewById(R.id.rl_app_item_time);

        convertView.setTag(holder);


        TaskEntity taskEntity = getItem(position);
        // A null entry in the active list yields the bare inflated row.
        if (taskEntity == null)
            return convertView;

        long createTime = taskEntity.createTime;
        holder.tvCreateTime.setText(StringUtils.dateString(createTime));
        holder.tvCreateWeek.setText(getWeek(createTime));

        holder.tvContent.setText(taskEntity.content);
        holder.tvTitle.setText(taskEntity.title);
        holder.tvTaskId.setText(String.valueOf(taskEntity.taskId));
        // A startTime of zero or less hides the start/end block; endTime is shown only when
        // startTime is positive, whatever endTime's own value.
        if(taskEntity.startTime > 0) {
            holder.tvStartTime.setText(StringUtils.dateString(taskEntity.startTime));
            holder.tvDestTime.setText(StringUtils.dateString(taskEntity.endTime));
        }else
            holder.rl_app_item_time.setVisibility(View.GONE);

        // The creator label uses the SDK nickname when the user is known and falls back to the raw
        // userId otherwise.
        User user = ChatSDK.Instance().getUserByUserId(taskEntity.userId);
        if (user != null)
            holder.tvPrin.setText("创建人—" + user.getNick());
        else
            holder.tvPrin.setText("创建人—" + taskEntity.userId);
        // percent is boxed: 100 shows as done, null as 0 percent, anything else as given, e.g. 45
        // gives "进度45%"; the null test comes first so a missing value is never unboxed.
        if (taskEntity.percent != null && taskEntity.percent == 100)
            holder.tvPercent.setText("已完成");
        else if (taskEntity.percent == null)
            holder.tvPercent.setText("进度" + 0 + "%");
        else
            holder.tvPercent.setText("进度" + taskEntity.percent + "%");

        return convertView;
    }

    /**
     * Converts the millisecond timestamp with Calendar.getInstance(), so the device's default time
     * zone decides the day, then maps DAY_OF_WEEK to a short Chinese label; the default branch is
     * never reached because DAY_OF_WEEK always holds one of the seven constants.
     */
    private String getWeek(long createTime) {
        String week;
        Calendar cal = Calendar.getInstance();

        // 时间戳转换成时间
        cal.setTimeInMillis(createTime);
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                week = "周日";
                break;
            case Calendar.MONDAY:
                week = "周一";
                break;
            case Calendar.TUESDAY:
                week = "周二";
                break;
            case Calendar.WEDNESDAY:
                week = "周三";
                break;
            case Calendar.THURSDAY:
                week = "周四";
                break;
            case Calendar.FRIDAY:
                week = "周五";
                break;
            case Calendar.SATURDAY:
                week = "周六";
                break;
            default:
                week = "周一";
                break;
        }
        return week;
    }

    /**
     * Groups one row's views for a single bind; getView builds a new holder on every call and sets
     * it as the row's tag.
     */
    class ViewHolder {

        TextView tvCreateTime;
        TextView tvCreateWeek;
        TextView tvTitle;
        TextView tvContent;
        TextView tvStartTime;
        TextView tvSpace;
        TextView tvDestTime;
        TextView tvTaskId;
        TextView tvPrin;
        TextView tvPercent;
        RelativeLayout rl_app_item_time;
    }


    @Override
    public TaskEntity getItem(int position) {
        TaskEntity at = null;
        switch (curStatus) {
            case ALL:
                at = appItems.get(position);
                break;
            case EXECUTED:
                at = executedItems.get(position);
                break;
            case EXECUTING:
                at = executingItems.get(position);
                break;
        }
        return at;
    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public int getCount() {
        int count = 0;
        switch (curStatus) {
            case ALL:
                if (appItems == null)
                    break;
                count += appItems.size();
                break;
            case EXECUTED:
                if (executedItems == null)
                    break;
                count += executedItems.size();
                break;
            case EXECUTING:
                if (executingItems == null)
                    break;
                count += executingItems.size();
                break;
        }

        return count;
    }


    /**
     * Adopts the caller's list as is, without copying or refreshing; later setShowItem calls and
     * filter results then clear and refill that caller-owned list.
     */
    public void setApplicationItems(List<TaskEntity> appItems) {
        this.appItems = appItems;
    }

    /**
     * Returns the live list, whose contents setShowItem and each filter publish replace.
     */
    public List<TaskEntity> getApplicationItems() {
        return appItems;
    }

    /**
     * The refresh here also runs the override below, which copies appItems into the copyAppItems
     * snapshot.
     */
    public void setCurStatus(AppStatus status) {
        curStatus = status;
        notifyDataSetChanged();
    }

    /**
     * Clears the three lists, then copies a non-empty input into appItems and executingItems and
     * appends it to copyAppItems, which this method does not clear; a null or empty input leaves
     * the lists empty. No refresh is raised, so callers notify afterwards, and that notify also
     * resets the snapshot to appItems.
     */
    public void setShowItem(List<TaskEntity> appItems) {
        this.appItems.clear();
        executedItems.clear();
        executingItems.clear();
        if (appItems != null && !appItems.isEmpty()) {
            this.appItems.addAll(appItems);
            this.copyAppItems.addAll(appItems);
            for (TaskEntity ai : appItems) {
                executingItems.add(ai);
            }


        }
    }

    /**
     * Created once and bound to the copyAppItems snapshot, so every non-empty prefix searches
     * the unfiltered items rather than what the previous filter left.
     */
    @Override
    public Filter getFilter() {
        if (myFilter == null) {
            myFilter = new MyFilter(copyAppItems);
        }

        return myFilter;
    }

    private class MyFilter extends Filter {

        /**
         * Searched for non-empty prefixes; getFilter passes copyAppItems, so this is the snapshot
         * list itself.
         */
        List<TaskEntity> mWorkFlowItemList = null;

        public MyFilter(List<TaskEntity> list) {
            mWorkFlowItemList = list;
        }

        @Override
        synchronized protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // if list is null, initialize it and copy the orig. values of the adapter
            if (mWorkFlowItemList == null) {
                mWorkFlowItemList = new ArrayList<TaskEntity>();
            }

            // nothing for empty filter string
            if (prefix == null || prefix.length() == 0) {
                // The snapshot list itself is returned; publishResults copies its contents into
                // appItems, a separate list.
                results.values = copyAppItems;
                results.count = copyAppItems.size();

            } else {
                // filter the original values with our prefix
                String prefixString = prefix.toString();
                int valueCount = mWorkFlowItemList.size();
                List<TaskEntity> newValues = new ArrayList<TaskEntity>();


                for (int i = 0; i < valueCount; i++) {
                    TaskEntity wfi = mWorkFlowItemList.get(i);
                    String nick = "";
                    User user = ChatSDK.Instance().getUserByUserId(wfi.userId);
                    if (user != null)
                        nick = user.getNick();

                    if (nick.startsWith(prefixString)) {
                        newValues.add(wfi);
                    } else {
                        final String[] words = nick.split(" ");
                        final int worCount = words.length;

                        // start at index 0, in case valueText starts with
                        // space(s)
                        for (int k = 0; k < worCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(wfi);
                                break;
                            }
                        }

                    }
                }

                results.values = newValues;
                results.count = newValues.size();

            }

            return results;

        }

        @Override
        synchronized protected void publishResults(CharSequence constraint, FilterResults results) {

            // set filtered results as new values
            appItems.clear();
            appItems.addAll((List<TaskEntity>) results.values);
            // For a non-empty result the flag is raised just around the refresh so the override
            // keeps the snapshot; an empty result invalidates instead, which does not pass through
            // the override and also leaves the snapshot intact.
            if (results.count > 0) {
                notiyfyByFilter = true;
                notifyDataSetChanged();
                notiyfyByFilter = false;

            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (!notiyfyByFilter) {
            copyAppItems.clear();
            copyAppItems.addAll(appItems);
        }
    }
}
