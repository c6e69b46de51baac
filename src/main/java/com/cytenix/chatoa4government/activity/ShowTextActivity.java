/*
 * Shows a title and text passed in the launching Intent. A long press copies the shown text to the
 * clipboard, trimmed and with the Web管理后台地址: label removed, and shows a toast.
 */
package com.cytenix.chatoa4government.activity;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.ToastUtil;

public class ShowTextActivity extends BaseActivity {
	private TextView textView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		
		textView = (TextView) this.findViewById(R.id.textview);
		String title = this.getIntent().getStringExtra("title");
		String data = this.getIntent().getStringExtra("data");
		if(title!=null)
		{
			((TextView) this.findViewById(R.id.tv_title)).setText(title);
		}
		if(data!=null)
		{
			textView.setText(data);
		}
		
		// 复制文字信息
		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				String data = textView.getText().toString().trim();
				data = data.replace("Web管理后台地址:", "");
				clip.setText(data);
			    
				ToastUtil.show("复制Web管理后台地址成功");
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}
}
