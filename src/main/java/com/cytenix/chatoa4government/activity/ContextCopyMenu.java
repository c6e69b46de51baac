/*
 * Shows a copy menu for the text passed in the "content" extra. Tapping the copy item puts that
 * text on the clipboard and closes the menu; any other touch closes it without copying.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;

import com.cytenix.chatoa4government.R;

public class ContextCopyMenu extends BaseTogetherStatusBarActivity {
	private String content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.context_menu_for_content);

		// This is null when the starter sent no "content" extra.
		content = getIntent().getStringExtra("content");
		
		
		}

	
	
	
	/**
	 * 监听touch 事件,如果点击的不是菜单项 直接退出当前activity
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	
	
	public void copyTel(View view) {
		ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content);
		finish();
	}
	

	
	
}
