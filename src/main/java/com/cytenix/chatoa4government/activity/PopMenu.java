/*
 * Builds the list, its adapter and a focusable popup once, in the constructor. addItems appends to
 * the adapter, so items accumulate across calls. The popup's list reports clicks to this object,
 * which dismisses the popup before passing the position to the optional listener.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * 标题栏右上角的下拉菜单：在锚点下方列出 addItems 给的各项，点一项关闭菜单并把它的序号交给 OnItemClickListener；点菜单外或返回键只关闭。
 */
public class PopMenu implements AdapterView.OnItemClickListener {

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	private final ArrayAdapter<String> adapter;
	private final PopupWindow popupWindow;
	private OnItemClickListener listener;

	public PopMenu(Context context) {
		ListView listView = new ListView(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// 160 dp converted to pixels. For example, a density of 2.0 gives 320 px.
		int width = (int) (160 * context.getResources().getDisplayMetrics().density);
		// The final true makes the popup focusable, so the back key reaches it and closes it.
		popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that touches outside the popup can dismiss it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.setOutsideTouchable(true);
	}

	public void addItems(String[] items) {
		// Appends and never clears, so calling addItems twice lists the items twice.
		adapter.addAll(items);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		popupWindow.dismiss();
		// The popup closes even when no listener has been set.
		if (listener != null) {
			listener.onItemClick(position);
		}
	}
}
