/*
 * Lets the user change the public email address kept in COMMON_DATA.myUserInfo.public_emailUrl,
 * using the same edit-and-submit flow and layout as the nickname screen. modifyme checks the text
 * with emailFormat and sends it as public_email to app/modPubEmail.action on a worker thread. On
 * success it stores the address in the profile and the cached ChatSDK user and closes. On failure
 * it shows the returned error.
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
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyPubEmailActivity extends BaseActivity {
	private EditText userNameEditText;
	LinearLayout mainLL;
	TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyname);
		userNameEditText = (EditText) findViewById(R.id.username);

		userNameEditText.setText(COMMON_DATA.myUserInfo.public_emailUrl);
		// The layout is shared with the nickname screen, so the hint here and the title below are
		// set to fit the email field.
		userNameEditText.setHint("外网邮箱");

		CharSequence text = userNameEditText.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}

		mainLL = (LinearLayout) findViewById(R.id.ll_main);
		mainLL.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("修改外网邮箱");
	}

	/**
	 * 验证邮箱
	 */
	public static boolean emailFormat(String email) {
		boolean tag = true;
		final String pattern1 = "^[a-z0-9A-Z_+]+([-|\\.][a-z0-9A-Z_+]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		final Pattern pattern = Pattern.compile(pattern1);
		final Matcher mat = pattern.matcher(email);
		if (!mat.find()) {
			tag = false;
		}
		return tag;
	}

	public void modifyme(View view) {
		if (userNameEditText.getText().toString() == null) {
			Toast.makeText(this, "邮箱不能为空！", Toast.LENGTH_LONG).show();
			return;
		} else if (!emailFormat(userNameEditText.getText().toString())) {
			Toast.makeText(this, "邮箱格式不正确！", Toast.LENGTH_LONG).show();
			return;
		}

		// Kept as a final local so the worker thread sends exactly the value that passed
		// validation.
		final String email = userNameEditText.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {

                java.util.List<org.apache.http.message.BasicNameValuePair> pairs = new java.util.ArrayList<org.apache.http.message.BasicNameValuePair>();

                pairs.add(new org.apache.http.message.BasicNameValuePair("public_email", email));
                final HttpRequestionState httpRequestionState = com.dramero.util.HTTPUtil.HTTPRequstionWrapper("app/modPubEmail.action", pairs, false);
				if (httpRequestionState.getState()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            Toast.makeText(ModifyPubEmailActivity.this, "设置成功！", Toast.LENGTH_LONG).show();

                            // The profile and the cached user are both updated so other screens
                            // show the new address; a user missing from the ChatSDK cache is
                            // skipped.
                            COMMON_DATA.myUserInfo.public_emailUrl=email;
                            com.dramero.User user=  ChatSDK.Instance().getUserByUserId(COMMON_DATA.myUserInfo.getUsername());
                            if (user!=null){
                                user.public_emailUrl=email;
                            }
                            finish();

 						}
					});
				}else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The error text comes from the request state; the screen stays open
                            // for another attempt.
                            Toast.makeText(ModifyPubEmailActivity.this, httpRequestionState.getErrInfo(), Toast.LENGTH_LONG).show();                        }
                    });
                }
			}
		}).start();

	}

}
