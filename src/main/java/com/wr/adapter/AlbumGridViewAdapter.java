/*
 * A grid adapter over dataList that marks an item as chosen when selectedList contains it,
 * compared through ImageItem.equals on the path. The adapter never edits selectedList itself. The
 * listener gets the toggle, its position, the new checked state and the chosen-mark button, and it
 * must update the list and the mark. Both lists are held by reference, so changes the caller makes
 * show on the next redraw.
 */
package com.wr.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.cytenix.chatoa4government.R;
import com.wr.ui.ImageItem;

import java.util.ArrayList;

/**
 * The album grid: a thumbnail, a toggle over it and the chosen mark; tapping the toggle reports to the listener.
 */
public class AlbumGridViewAdapter extends BaseAdapter {

	public interface OnItemClickListener {
		void onItemClick(ToggleButton view, int position, boolean isChecked, Button chooseBt);
	}

	private final Context context;
	private final ArrayList<ImageItem> dataList;
	private final ArrayList<ImageItem> selectedList;
	private OnItemClickListener listener;

	public AlbumGridViewAdapter(Context context, ArrayList<ImageItem> dataList, ArrayList<ImageItem> selectedList) {
		this.context = context;
		this.dataList = dataList;
		this.selectedList = selectedList;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.friend_camera_album_item, null);
		}
		ImageItem item = dataList.get(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height, one sixteenth of the pixels. The file is
		// decoded again on every bind.
		options.inSampleSize = 4;
		((ImageView) convertView.findViewById(R.id.image_view)).setImageBitmap(BitmapFactory.decodeFile(item.getImagePath(), options));
		final ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.toggle_button);
		final Button chosen = (Button) convertView.findViewById(R.id.choosedbt);
		boolean selected = selectedList.contains(item);
		// Reset on every bind because recycled rows keep the previous item's state.
		toggle.setChecked(selected);
		chosen.setVisibility(selected ? View.VISIBLE : View.GONE);
		// Replaced on each bind so a recycled toggle reports the current position; isChecked
		// already holds the state after the tap.
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(toggle, position, toggle.isChecked(), chosen);
				}
			}
		});
		return convertView;
	}
}
