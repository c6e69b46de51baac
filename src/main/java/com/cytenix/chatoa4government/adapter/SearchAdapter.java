/*
 * Merges several adapters into one list with a header row before each section, added through
 * addSection. getCount, getItem, getView and isEnabled all map a flat position the same way: each
 * section takes its header plus its own rows.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组的搜索结果：每组一行标题（联系人、群、聊天记录……），下面是那一组的 Adapter 的各行。
 * getItem 对标题行返回 null，对结果行返回那一组的项。
 */
public class SearchAdapter extends BaseAdapter {
	private final Context context;
	private final List<String> titles = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SearchAdapter(Context context) {
		this.context = context;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			// Each section adds one header row plus its own rows, so an empty section still shows
			// a header.
			count += 1 + section.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Example: sections A with 2 rows and B with 3 give positions 0 = header A, 1 to 2 = A, 3
		// = header B and 4 to 6 = B. For position 4, A leaves 4 - 3 = 1, which is B.getItem(0).
		for (Adapter section : sections) {
			if (position == 0) {
				return null;
			}
			if (position <= section.getCount()) {
				return section.getItem(position - 1);
			}
			position -= 1 + section.getCount();
		}
		// A position past the last section also gives null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// sections come and go after the list has its adapter: no row is handed back for reuse
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers can't be clicked, and neither can a section row whose item is null.
		return getItem(position) != null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			if (position == 0) {
				// A new header view is inflated on every call, since no convertView is reused.
				TextView header = (TextView) LayoutInflater.from(context).inflate(R.layout.row_search_header, parent, false);
				header.setText(titles.get(i));
				return header;
			}
			if (position <= section.getCount()) {
				// Passing null makes the section build a new row each time instead of reusing one.
				return section.getView(position - 1, null, parent);
			}
			position -= 1 + section.getCount();
		}
		return null;
	}
}
