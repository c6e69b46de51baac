/*
 * Feeds notices to a list, each row showing an image and a title, and filters them by title
 * prefix. Two private lists back it: notices, which getItem and getCount read, and copyNotices,
 * the full set the filter searches. setNotices replaces both with copies of the caller's list. The
 * overridden notifyDataSetChanged copies notices into copyNotices unless the filter caused the
 * change, which it marks with notiyfyByFilter. publishResults writes filter results into notices.
 */
package com.cytenix.chatoa4government.activity.work;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.bean.Notice;
import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleNoticeAdapter extends ArrayAdapter<Notice> {

    private List<Notice> notices;
    /**
     * True only while publishResults notifies, so a filtered subset never overwrites copyNotices.
     */
    private boolean notiyfyByFilter;
    private MyFilter myFilter;

    private List<Notice> copyNotices = new ArrayList<Notice>();

    private LayoutInflater inflater;

    public SimpleNoticeAdapter(Context context, int resource, List<Notice> notices) {
        // The superclass gets the caller's list, but getItem and getCount are overridden to read
        // the private copy instead.
        super(context, resource, notices);
        this.notices = new ArrayList<Notice>();
        this.notices.addAll(notices);
        this.copyNotices.addAll(notices);
        inflater = LayoutInflater.from(context);
    }
    
    public void setNotices(List<Notice> notices) {
		// Keeps a copy of the caller's list and takes it as the new full set for the filter.
		this.notices = new ArrayList<Notice>(notices);
		copyNotices.clear();
		copyNotices.addAll(notices);
	}

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Notice item = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_notice, null);
        }

        // A picture URL that is empty or the literal text "null" shows the default image; any
        // other URL goes to ImageLoader.
        if (TextUtils.isEmpty(item.getPicUrl()) || item.getPicUrl().equals("null")) {
            ImageView av = (ImageView) convertView.findViewById(R.id.avatar);
            av.setImageResource(R.drawable.default_img);
        }else{
        	ImageView av = (ImageView) convertView.findViewById(
            R.id.avatar);
        	ImageLoader.getInstance().displayImage(item.getPicUrl(), av);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(item.getTitle());

        return convertView;
    }

    @Override
    public Notice getItem(int position) {
        return notices.get(position);
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Filter getFilter() {
        if (myFilter == null) {
            // The filter is made once and searches copyNotices, the full set of notices.
            myFilter = new MyFilter(copyNotices);
        }
        return myFilter;
    }

    private class MyFilter extends Filter {
        List<Notice> mWorkFlowItemList = null;

        public MyFilter(List<Notice> mWorkFlowItemList) {
            // Holds the copyNotices object itself, which is only cleared and refilled, never
            // replaced, so the filter searches the current full set.
            this.mWorkFlowItemList = mWorkFlowItemList;
        }

        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (null == mWorkFlowItemList) {
                mWorkFlowItemList = new ArrayList<Notice>();
            }
            if (prefix == null || prefix.length() == 0) {

                results.values = copyNotices;
                results.count = copyNotices.size();
            } else {
                String prefixString = prefix.toString();
                int count = mWorkFlowItemList.size();
                List<Notice> newValues = new ArrayList<Notice>();
                for (int i = 0; i < count; i++) {
                    Notice value = mWorkFlowItemList.get(i);
                    String valueName;
                    if (value.getTitle() == null)
                        valueName = "";
                    else
                        valueName = value.getTitle();

                    // Case-sensitive match on the whole title or on any space-separated word.
                    // Prefix "clo" keeps "Office closure" through its second word, while "Clo"
                    // does not. A null title counts as empty and so never matches a non-empty
                    // prefix.
                    if (valueName.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = valueName.split(" ");
                        final int wordCount = words.length;
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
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
        protected synchronized void publishResults(CharSequence prefix, FilterResults results) {
            notices.clear();
            notices.addAll((List<Notice>) results.values);
            // A non-empty result notifies with the flag set, so copyNotices keeps the full set. An
            // empty one invalidates the list, which leaves copyNotices alone since only
            // notifyDataSetChanged is overridden.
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
        // Any change that did not come from the filter makes the shown list the new full set for
        // later filtering.
        if (notiyfyByFilter == false) {
            copyNotices.clear();
            copyNotices.addAll(notices);
        }
    }

}
