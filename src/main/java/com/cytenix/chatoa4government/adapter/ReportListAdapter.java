/*
 * Shows report items with their creation date, weekday, type label, title and creator, and filters
 * them by the creator's nickname. Rows are read from appItems, a copy of the given list.
 * copyAppItems is the unfiltered snapshot that the filter searches. publishResults refills
 * appItems with the matches, while a flag stops the notifyDataSetChanged override from copying
 * that filtered list into the snapshot. Any other notifyDataSetChanged call refreshes the snapshot
 * from appItems, so callers that change the data must notify before filtering again.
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
import com.cytenix.chatoa4government.domain.ReportListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportListAdapter extends ArrayAdapter<ReportListItem> {
	private Context ctx;
	private LayoutInflater layoutInflater;
	/**
	 * getCount, getItem and getView read only this list, not the one handed to the superclass.
	 */
	private List<ReportListItem> appItems = new ArrayList<ReportListItem>();
	private MyFilter myFilter;
	private boolean notiyfyByFilter;
	/**
	 * Unfiltered snapshot that MyFilter searches and returns for an empty prefix.
	 * notifyDataSetChanged keeps it in step with appItems.
	 */
	List<ReportListItem> copyAppItems = new ArrayList<ReportListItem>();

	public ReportListAdapter(Context ctx, List<ReportListItem> list) {
		super(ctx, 0, list);
		this.ctx = ctx;
		setShowItem(list);
		copyAppItems.addAll(appItems);
		layoutInflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder = null;
		// A new row is inflated on every call, and convertView is never reused.
		view = layoutInflater.inflate(R.layout.report_list_item,
				null);
		holder = new ViewHolder();
		holder.tvCreateTime = (TextView) view
				.findViewById(R.id.tv_app_item_create_time);
		holder.tvCreateWeek = (TextView) view
				.findViewById(R.id.tv_app_item_create_week);
		holder.tvTitle = (TextView) view.findViewById(R.id.tv_app_item_title);
		holder.tvType = (TextView) view
				.findViewById(R.id.tv_app_item_typetitile);
		holder.tvTypeDesc = (TextView) view.findViewById(R.id.tv_app_item_type);
		holder.tvCreator = (TextView) view
				.findViewById(R.id.tv_app_item_approver);
		holder.rl_app_item_addr = (RelativeLayout) view
				.findViewById(R.id.rl_app_item_addr);
		view.setTag(holder);
		ReportListItem item = getItem(position);
		if (item == null) {
			return view;
		}
		long createTime = item.getCreateTime();
		holder.tvTitle.setText(item.finishedtask);
		holder.tvCreateTime.setText(StringUtils.dateString(createTime));
		holder.tvCreateWeek.setText(getWeek(createTime));
		// Type codes "0" to "3" choose the label. For any other code, both type views keep the
		// visibility set in the layout.
		if (item.getType().equals("0")) {
			holder.tvType.setVisibility(View.VISIBLE);
			holder.tvTypeDesc.setVisibility(View.VISIBLE);
			holder.tvTypeDesc.setText("日志");
		} else if (item.getType().equals("1")) {
			holder.tvType.setVisibility(View.VISIBLE);
			holder.tvTypeDesc.setVisibility(View.VISIBLE);
			holder.tvTypeDesc.setText("周报");
		} else if (item.getType().equals("2")) {
			holder.tvType.setVisibility(View.VISIBLE);
			holder.tvTypeDesc.setVisibility(View.VISIBLE);
			holder.tvTypeDesc.setText("月报");
		} else if (item.getType().equals("3")) {
			holder.tvType.setVisibility(View.VISIBLE);
			holder.tvTypeDesc.setVisibility(View.VISIBLE);
			holder.tvTypeDesc.setText("年报");
		}
		// Shows the creator's nickname when the SDK knows the user id, and the raw id otherwise.
		User creator = ChatSDK.Instance().getUserByUserId(item.getUserId());
		if (creator != null) {
			holder.tvCreator.setText("发起人—" + creator.getNick());
		} else {
			holder.tvCreator.setText("发起人—" + item.getUserId());
		}
		return view;
	}

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in the default time zone. For
	 * example, a timestamp of 0 in UTC falls on a Thursday, which is 5 and gives "周四".
	 */
	private String getWeek(long timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		int week = cal.get(Calendar.DAY_OF_WEEK);
		String ret = "周一";
		switch (week) {
		case 1:
			ret = "周日";
			break;
		case 2:
			ret = "周一";
			break;
		case 3:
			ret = "周二";
			break;
		case 4:
			ret = "周三";
			break;
		case 5:
			ret = "周四";
			break;
		case 6:
			ret = "周五";
			break;
		case 7:
			ret = "周六";
			break;
		}
		return ret;
	}

	@Override
	public ReportListItem getItem(int position) {
		return appItems.get(position);
	}

	public int getCount() {
		int count = 0;
		if (appItems != null) {
			count += appItems.size();
		}
		return count;
	}

	/**
	 * Replaces the list reference instead of copying into it. The snapshot follows only after
	 * notifyDataSetChanged.
	 */
	public void setApplicationItems(List<ReportListItem> list) {
		this.appItems = list;
	}

	/**
	 * Clears and refills appItems in place, and a null or empty list leaves it empty. It neither
	 * notifies nor refreshes the snapshot.
	 */
	public void setShowItem(List<ReportListItem> list) {
		this.appItems.clear();
		if (list != null && !list.isEmpty()) {
			this.appItems.addAll(list);
		}
	}

	private class MyFilter extends Filter {
		List<ReportListItem> mWorkFlowItemList = null;
		public MyFilter(List<ReportListItem> nList) {
			mWorkFlowItemList = nList;
		}

		protected synchronized FilterResults performFiltering(
				CharSequence prefix) {
			FilterResults result = new FilterResults();
			if (mWorkFlowItemList == null) {
				mWorkFlowItemList = new ArrayList<ReportListItem>();
			}
			// An empty prefix returns the snapshot list itself, which publishResults then copies
			// back into appItems.
			if (prefix == null || prefix.length() == 0) {
				List<ReportListItem> list = copyAppItems;
				result.values = list;
				result.count = list.size();
			} else {
				String prefixString = prefix.toString();
				int count = mWorkFlowItemList.size();
				ArrayList<ReportListItem> newValues = new ArrayList<ReportListItem>();
				for (int i = 0; i < count; i++) {
					ReportListItem value = mWorkFlowItemList.get(i);
					// A creator the SDK does not know leaves the text empty, and no non-empty
					// prefix matches it, so that item is dropped.
					String valueText = "";
					User creator = ChatSDK.Instance().getUserByUserId(
							value.getUserId());
					if (creator != null) {
						valueText = creator.getNick();
					}
					// First match against the whole, non-splitted value
					if (valueText.startsWith(prefixString)) {
						newValues.add(value);
					} else {
						// Example: the nick "Li Ming" with prefix "Mi" fails the whole-text test,
						// but the word "Ming" matches, so the item is kept once.
						String[] words = valueText.split(" ");
						int wordCount = words.length;

						// Start at index 0, in case valueText starts with
						// space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}
				result.values = newValues;
				result.count = newValues.size();
			}
			return result;
		}

		protected synchronized void publishResults(CharSequence constraint,
				FilterResults results) {
			// appItems is cleared and refilled in place. The filter reads from the unfiltered
			// snapshot, so it is not affected.
			appItems.clear();
			appItems.addAll((List<ReportListItem>) results.values);
			// The flag is set only around this call, so the override leaves the snapshot alone
			// while appItems holds the filtered list. With no matches the adapter is invalidated
			// instead, which does not touch the snapshot either.
			if (results.count > 0) {
				notiyfyByFilter = true;
				notifyDataSetChanged();
				notiyfyByFilter = false;
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	public Filter getFilter() {
		if (myFilter == null) {
			// Built once, and bound to the unfiltered snapshot list.
			myFilter = new MyFilter(copyAppItems);
		}
		return myFilter;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// A call from outside the filter treats appItems as the new full data set and copies it
		// into the snapshot.
		if (!notiyfyByFilter) {
			copyAppItems.clear();
			copyAppItems.addAll(appItems);
		}
	};

	class ViewHolder {
		TextView tvCreateTime;
		TextView tvCreateWeek;
		TextView tvTitle;
		TextView tvType;
		TextView tvTypeDesc;
		TextView tvCreator;
		RelativeLayout rl_app_item_addr;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
