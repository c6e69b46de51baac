/*
 * Dialog-styled confirmation screen configured entirely by intent extras, whose layout buttons
 * call ok or cancel.
 */
package com.cytenix.chatoa4government.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;

/**
 * 对话框样式的提示界面。extras: msg 提示内容；cancel 显示取消按钮；titleIsCancel 不显示标题。
 * 点确定返回 RESULT_OK。
 */
public class AlertDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		((TextView) findViewById(R.id.alert_message)).setText(getIntent().getStringExtra("msg"));
		// Both flags default to false when the extra is absent, so a plain launch shows the title
		// and hides the cancel button.
		if (getIntent().getBooleanExtra("titleIsCancel", false)) {
			findViewById(R.id.alert_title).setVisibility(View.GONE);
		}
		if (getIntent().getBooleanExtra("cancel", false)) {
			findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
		}
	}

	public void ok(View view) {
		setResult(RESULT_OK);
		finish();
	}

	public void cancel(View view) {
		// The result stays at the default RESULT_CANCELED, which is how callers tell cancel or
		// back apart from confirm.
		finish();
	}
}
