/*
 * Publishes a group notice. save, bound from the layout, validates both fields on the UI thread
 * and shows a progress dialog that a tap outside cannot close. It then posts the trimmed title and
 * content, along with the groupId extra, from a background thread. The result returns to the UI
 * thread, which closes the dialog and either hands RESULT_OK back to the caller or shows the
 * server's error and stays open for another try.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cytenix.chatoa4government.R;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 发布群公告：标题和内容，app/saveOrUpdateGroupNotice.action（extra groupId 是哪个群）。
 */
public class AddGroupNoticeActivity extends BaseActivity {

	private EditText titleEditText;
	private EditText contentEditText;
	private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group_notice);
		groupId = getIntent().getStringExtra("groupId");
		titleEditText = (EditText) findViewById(R.id.et_title);
		contentEditText = (EditText) findViewById(R.id.et_content);
	}

	public void save(View view) {
		// Copied into finals here so the worker thread uses plain strings and never touches the
		// EditTexts.
		final String title = titleEditText.getText().toString().trim();
		final String content = contentEditText.getText().toString().trim();
		// Input made only of spaces is trimmed to empty, so it is rejected like an empty field.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
			Toast.makeText(this, "标题和内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在发布...");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("groupNotice.groupNoticeKey.groupId", groupId));
				params.add(new BasicNameValuePair("groupNotice.title", title));
				params.add(new BasicNameValuePair("groupNotice.content", content));
				// This request blocks until the server answers, which is why it runs on its own
				// thread rather than the UI thread.
				final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/saveOrUpdateGroupNotice.action", params, false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The user may have left the screen while the request ran; in that case
						// the dialog is not dismissed, but the toast and result still follow.
						if (!isFinishing()) {
							pd.dismiss();
						}
						if (state.getState()) {
							Toast.makeText(getApplicationContext(), "发布成功", Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(getApplicationContext(), state.getErrInfo(), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
