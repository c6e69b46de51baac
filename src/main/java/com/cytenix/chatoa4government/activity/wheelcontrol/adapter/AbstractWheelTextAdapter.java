/*
 * Base of the wheel adapters whose items are an inflated layout holding one TextView. Subclasses
 * give the count and getItemText. getItem and getEmptyItem inflate or reuse a view, set its text
 * and size it by whether its index equals currentItem. Every TextView handled is remembered, so a
 * caller can restyle them through getTestViews.
 */
package com.cytenix.chatoa4government.activity.wheelcontrol.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Wheel adapter whose items are one layout each, with the item's text in one TextView of it. The
 * item at currentItem gets the text size maxsize, the others minsize.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	/** The TextView of the item layout; 0 when the layout is the TextView itself. */
	protected int itemTextResourceId;
	protected int currentItem;
	protected int maxsize;
	protected int minsize;
	/** The item TextViews made so far, for resizing the chosen one. */
	private final ArrayList<View> textViews = new ArrayList<View>();

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource, int currentItem,
			int maxsize, int minsize) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		// currentItem is only set here; the adapter never follows the wheel's later moves on its
		// own.
		this.currentItem = currentItem;
		this.maxsize = maxsize;
		this.minsize = minsize;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/** What item index shows; its toString() is the text. */
	protected abstract Object getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Indices outside 0..count-1 return null rather than a view.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		// A recycled convertView is reused, which means its text and size must be reset on every
		// call, as below.
		View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
		TextView text = textView(view);
		text.setText(String.valueOf(getItemText(index)));
		// Text sizes are in the TextView's default unit. Only the item at currentItem gets
		// maxsize.
		text.setTextSize(index == currentItem ? maxsize : minsize);
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// Blank rows fill the wheel's slots before the first and after the last item.
		View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
		textView(view).setText("");
		return view;
	}

	private TextView textView(View item) {
		TextView text = (TextView) (itemTextResourceId == 0 ? item : item.findViewById(itemTextResourceId));
		// Each TextView is recorded once, even when it is handed out again for another index.
		if (!textViews.contains(text)) {
			textViews.add(text);
		}
		return text;
	}

	/**
	 * Returns the live list itself, so it grows as more items are made.
	 */
	public ArrayList<View> getTestViews() {
		return textViews;
	}

	// The items are fixed when the adapter is made (other items get a new adapter), so there is
	// nothing to observe.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
