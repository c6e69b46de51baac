/*
 * Lets the user change their own nickname. onCreate fills the field from
 * COMMON_DATA.myUserInfo.nick. modifyme checks the text and sends it as "name" to
 * app/modNameHead.action on a worker thread. Back on the UI thread it then either saves the
 * nickname into myUserInfo and the ChatSDK user cache and closes, or shows the returned error.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;

public class ModifyNameActivity extends BaseActivity {
	private EditText userNameEditText;
	LinearLayout mainLL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyname);
		userNameEditText = (EditText) findViewById(R.id.username);

		userNameEditText.setText(COMMON_DATA.myUserInfo.nick);

		CharSequence text = userNameEditText.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			// Puts the cursor after the prefilled nickname; an EditText holds an Editable, which
			// is Spannable, so this branch normally runs.
			Selection.setSelection(spanText, text.length());
		}

		mainLL = (LinearLayout) findViewById(R.id.ll_main);
		mainLL.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Tapping the background hides the soft keyboard; the touch counts as consumed
				// only when a keyboard was actually hidden.
				return ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});
	}

	public void modifyme(View view) {
		if (userNameEditText.getText().toString().isEmpty()) {
			Toast.makeText(this, "昵称不能为空！", Toast.LENGTH_LONG).show();
			return;
		} else if (userNameEditText.getText().toString().length() > 26) {
			Toast.makeText(this, "昵称长度不能超过26！", Toast.LENGTH_LONG).show();
			return;
		}

		final String name = userNameEditText.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {

                java.util.List<org.apache.http.message.BasicNameValuePair> pairs = new java.util.ArrayList<org.apache.http.message.BasicNameValuePair>();

                pairs.add(new org.apache.http.message.BasicNameValuePair("name", name));
                final HttpRequestionState httpRequestionState = com.dramero.util.HTTPUtil.HTTPRequstionWrapper("app/modNameHead.action", pairs, false);
				// The request runs off the UI thread, so toasts and shared profile fields are
				// touched only inside runOnUiThread.
				if (httpRequestionState.getState()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            Toast.makeText(ModifyNameActivity.this, "设置成功！", Toast.LENGTH_LONG).show();


                            // Both the global profile and ChatSDK's cached User get the new
                            // nickname; if that user is not cached, only the profile changes.
                            COMMON_DATA.myUserInfo.nick=name;
                            com.dramero.User user=  ChatSDK.Instance().getUserByUserId(COMMON_DATA.myUserInfo.getUsername());
                            if (user!=null){
                                user.setNick(name);
                            }

                            finish();
                        }
					});
				}else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the screen stays open with the returned error text, so
                            // the user can edit and retry.
                            Toast.makeText(ModifyNameActivity.this, httpRequestionState.getErrInfo(), Toast.LENGTH_LONG).show();

                        }
                    });
                }

			}
		}).start();
	}

}
