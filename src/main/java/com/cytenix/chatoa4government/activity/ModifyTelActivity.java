/*
 * Lets the user change their landline number, held in COMMON_DATA.myUserInfo.tel, using the layout
 * shared with the nickname screen. modifyme checks the text with isTelNumber and sends it as "tel"
 * to app/modTel.action on a worker thread. On success it writes the number into the profile and
 * the cached ChatSDK user and closes. On failure it shows the returned error and stays open.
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

import java.util.regex.Pattern;

public class ModifyTelActivity extends BaseActivity {
	private EditText userNameEditText;
	LinearLayout mainLL;
	TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyname);
		userNameEditText = (EditText) findViewById(R.id.username);

		userNameEditText.setText(COMMON_DATA.myUserInfo.tel);
		// The shared layout is retitled and given a landline hint so it fits this field.
		userNameEditText.setHint("固定电话");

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
		tv_title.setText("修改固定电话");
	}

	/**
	 * 验证电话号码
	 */
	public static boolean isTelNumber(String str) {
		// Pattern.matches needs the whole string to match. One branch takes a "(86)" or "(+86)"
		// prefix, the other an optional "86" or "86-". Both then allow an area code of 0 plus 2-3
		// digits with an optional dash, a 7-8 digit number starting 2-9, and an optional dash with
		// a 1-4 digit extension. Example: "010-62345678-12" passes; "12345678" fails because it
		// starts with 1.
		String regex = "(?:(\\(\\+?86\\))(0[0-9]{2,3}\\-?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?)|(?:(86-?)?(0[0-9]{2,3}\\-?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?)";
		return Pattern.matches(regex, str);
	}

	public void modifyme(View view) {
		if (userNameEditText.getText().toString() == null) {
			Toast.makeText(this, "固定电话不能为空！", Toast.LENGTH_LONG).show();
			return;
		} else if (!isTelNumber(userNameEditText.getText().toString())) {
			Toast.makeText(this, "固定电话格式不正确！", Toast.LENGTH_LONG).show();
			return;
		}

		// Captured as a final local so the worker sends and later saves the same validated value.
		final String tel = userNameEditText.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {

                java.util.List<org.apache.http.message.BasicNameValuePair> pairs = new java.util.ArrayList<org.apache.http.message.BasicNameValuePair>();

                pairs.add(new org.apache.http.message.BasicNameValuePair("tel", tel));
                final HttpRequestionState httpRequestionState = com.dramero.util.HTTPUtil.HTTPRequstionWrapper("app/modTel.action", pairs, false);
				if (httpRequestionState.getState()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            Toast.makeText(ModifyTelActivity.this, "设置成功！", Toast.LENGTH_LONG).show();

                            // Profile and cached user both take the new number; a user missing
                            // from the ChatSDK cache is left alone.
                            COMMON_DATA.myUserInfo.tel=tel;
                            com.dramero.User user=  ChatSDK.Instance().getUserByUserId(COMMON_DATA.myUserInfo.getUsername());
                            if (user!=null){
                                user.tel=tel;
                            }
                            finish();
						}
					});
				}else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ModifyTelActivity.this, httpRequestionState.getErrInfo(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
			}
		}).start();

	}

}
