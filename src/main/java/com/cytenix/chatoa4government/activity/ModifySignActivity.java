/*
 * Lets the user edit their personal signature. onCreate prefills the field from
 * COMMON_DATA.myUserInfo.sign. modifyme sends the field text as "sign" to app/modSign.action on a
 * worker thread. On success the same text is stored in myUserInfo and the cached ChatSDK user and
 * the screen closes; on failure the returned error is shown and the screen stays open.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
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

public class ModifySignActivity extends BaseActivity {
	private EditText userNameEditText;
	LinearLayout mainLL;

	public static SettingsFragment settingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifysign);
		userNameEditText = (EditText) findViewById(R.id.sign);

		// A null or empty stored signature leaves the field blank instead of writing it in.
		if (!TextUtils.isEmpty(COMMON_DATA.myUserInfo.sign))
			userNameEditText.setText(COMMON_DATA.myUserInfo.sign);
		

		CharSequence text = userNameEditText.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}

		mainLL = (LinearLayout) findViewById(R.id.ll_main);
		mainLL.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Tapping the background hides the soft keyboard; the touch counts as consumed
				// only if a keyboard was hidden.
				return ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});

	}

	public void modifyme(View view) {
        // Only an upper bound is checked, so an empty signature is sent; 32 chars pass, 33 are
        // refused.
        if (userNameEditText.getText().toString().length() > 32) {
			Toast.makeText(this, "个性签名不能超过32！", Toast.LENGTH_LONG).show();
			return;
		}


		new Thread(new Runnable() {
			@Override
			public void run() {

                java.util.List<org.apache.http.message.BasicNameValuePair> pairs = new java.util.ArrayList<org.apache.http.message.BasicNameValuePair>();

                // The text is read from the field here at send time, and read again below when the
                // result is saved.
                pairs.add(new org.apache.http.message.BasicNameValuePair("sign", userNameEditText.getText().toString()));
                final HttpRequestionState httpRequestionState = com.dramero.util.HTTPUtil.HTTPRequstionWrapper("app/modSign.action", pairs, false);
				if (httpRequestionState.getState()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            Toast.makeText(ModifySignActivity.this, "设置成功！", Toast.LENGTH_LONG).show();

                            COMMON_DATA.myUserInfo.sign=userNameEditText.getText().toString();
                            com.dramero.User user=  ChatSDK.Instance().getUserByUserId(COMMON_DATA.myUserInfo.getUsername());
                            if (user!=null){
                                // The cached user gets the value just stored in the profile, so
                                // both copies match; an uncached user is skipped.
                                user.setSign(COMMON_DATA.myUserInfo.sign);
                            }
                            finish();

						}
					});
				}else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ModifySignActivity.this, httpRequestionState.getErrInfo(), Toast.LENGTH_LONG).show();                        }
                    });
                }


			}
		}).start();

	}
}
