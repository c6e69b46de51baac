/*
 * Shows a single-choice list in a PopupWindow half the screen wide, with the given row
 * highlighted. Row clicks go straight to the caller's listener, and the popup stays open until the
 * caller calls dismiss.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * 标题下方居中弹出的分类列表：点一行，把行号作为 position 交给 listener。
 */
public class TopMiddlePopup {
	private final PopupWindow popupWindow;
	private final int width;

	public TopMiddlePopup(Context context, int screenW, int screenH, AdapterView.OnItemClickListener listener,
			ArrayList<String> items, int selected) {
		ListView listView = new ListView(context);
		listView.setBackgroundColor(0xFFFFFFFF);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, items));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// selected is a row index into items; with CHOICE_MODE_SINGLE and the activated row
		// layout, that row is drawn as checked.
		listView.setItemChecked(selected, true);
		listView.setOnItemClickListener(listener);
		// For example, a 1080-px wide screen gives a 540-px popup.
		width = screenW / 2;
		// Focusable, so the popup takes input while shown; the background set next lets a touch
		// outside dismiss it.
		popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		popupWindow.setOutsideTouchable(true);
	}

	/** 在 anchor 下方居中显示 */
	public void show(View anchor) {
		// The x offset centres the popup on the anchor: a 300-px anchor and a 540-px popup give
		// (300 - 540) / 2 = -120, which shifts it 120 px to the left.
		popupWindow.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, 0);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
