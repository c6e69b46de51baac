/*
 * Lets a user apply for a trial account by registering a company. A phone number is typed first,
 * and checkcode asks the server to send a verification code. A MyCount countdown keeps the send
 * button disabled until the minute runs out or the request fails. trial then validates every field
 * locally, hashes the password, and posts the registration on a background thread. Results come
 * back to the UI thread as toasts.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.MD5Util;
import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

public class TrialActivity extends BaseActivity{
	private EditText companyNameEditText;
	private EditText userNameEditText;
	private EditText userIdEditText;
	private EditText passwordEditText;
	private EditText confirmPwdEditText;
	private EditText checkNOEditText;

	private Button btn_send;
	LinearLayout mainLL;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trial);
		companyNameEditText=(EditText) findViewById(R.id.et_company_name);
		userNameEditText=(EditText) findViewById(R.id.et_username);
		userIdEditText=(EditText) findViewById(R.id.et_telphone);
		passwordEditText=(EditText) findViewById(R.id.password);
		confirmPwdEditText=(EditText) findViewById(R.id.confirm_password);
		checkNOEditText=(EditText) findViewById(R.id.confirm_no);
		btn_send=(Button) findViewById(R.id.getcheckno);
		mainLL = (LinearLayout) findViewById(R.id.ll_main);
		// Tapping the main layout hides the soft keyboard. With no focused view there is no window
		// token, so the touch is left unconsumed by returning false.
		mainLL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				View focus = TrialActivity.this.getCurrentFocus();
				if (focus == null) {
					return false;
				}
	            return im.hideSoftInputFromWindow(focus.getWindowToken(),  
	                    0); 
		   }});
	}
	/**
	 * 判断是否为邮箱
	 */
	public static boolean emailFormat(String str){
		Pattern pattern = Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");      
	    Matcher matcher = pattern.matcher(str);  
	    return matcher.find();
	}
	/**
	 * 判断是否是手机号
	 */
	public static boolean isMobileNO(String s) 
	{ 
		if(TextUtils.isEmpty(s)){
			return false;
		}
		// matches() must cover the whole string: a 1 followed by exactly ten digits. So
		// "13800000000" passes, and both the ten-digit "1380000000" and "+8613800000000" fail.
		return s.matches("[1]\\d{10}");
	}
	/**
	 * Checks run in a fixed order and stop at the first failure. Empty fields are checked top to
	 * bottom, then the two passwords are compared, then the phone format is checked. Duration 0 in
	 * these toasts is Toast.LENGTH_SHORT.
	 */
	public void trial(View view){		
		final String companyName = companyNameEditText.getText().toString().trim();
		final String userId = userIdEditText.getText().toString().trim();
		final String userName = userNameEditText.getText().toString().trim();
		final String password = passwordEditText.getText().toString().trim();
		String confirm_pwd= confirmPwdEditText.getText().toString().trim();
		final String checkCode=checkNOEditText.getText().toString().trim();
		
		if(TextUtils.isEmpty(companyName)){
			Toast.makeText(this, "公司名称不能为空！", 0).show();
			companyNameEditText.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(userId)) {
			Toast.makeText(this, "手机号不能为空！", 0).show();
			userIdEditText.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(userName)) {
			Toast.makeText(this, "联系人不能为空！", 0).show();
			userNameEditText.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "密码不能为空！", 0).show();
			passwordEditText.requestFocus();
			return;
		} 
		if(TextUtils.isEmpty(confirm_pwd)) {
			Toast.makeText(this, "确认密码不能为空！", 0).show();
			confirmPwdEditText.requestFocus();
			return;
		} 
		if(TextUtils.isEmpty(checkCode)){
			Toast.makeText(this, "校验码不能为空！", 0).show();
			checkNOEditText.requestFocus();
			return;
		}
		if(!password.equals(confirm_pwd)){
			Toast.makeText(this, "两次输入的密码不一致，请重新输入！", 0).show();
			return;
		}
		// Only the MD5 digest is sent. The confirmation has already been checked equal, so the
		// same digest also fills rePassword.
		final String encryPassword = MD5Util.getMD5(password);
		if(!isMobileNO(userId)){
			Toast.makeText(this, "手机号格式不对！", 0).show();
			userIdEditText.requestFocus();
			return;
		}
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在申请试用中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
				paramList.add(new BasicNameValuePair("companyName", companyName));
				paramList.add(new BasicNameValuePair("mobile", userId));
				paramList.add(new BasicNameValuePair("name", userName));
				paramList.add(new BasicNameValuePair("password", encryPassword));
				paramList.add(new BasicNameValuePair("rePassword", encryPassword));
				paramList.add(new BasicNameValuePair("vcode", checkCode));
				// This network call blocks, which is why it runs off the main thread. The
				// variables it captures are all final copies taken before the thread started.
				HttpRequestionState returnState = HTTPUtil.HTTPRequstionWrapper4OA2Trial("restapi/register/company/registerOA", paramList, false);
				boolean reBoolean = returnState.getState();
				if(reBoolean){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The dialog is dismissed only while the activity is alive. The toast
							// uses the application context, so it can still show while the
							// activity is finishing.
							if(!isFinishing())
							pd.dismiss();
							Toast.makeText(getApplicationContext(), "注册公司成功,请在登录界面登录！", Toast.LENGTH_LONG).show();
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!isFinishing())
							pd.dismiss();
							Toast.makeText(getApplicationContext(), "申请试用失败，请检查网络连接", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Only emptiness of the phone field is checked here, not its format. The countdown starts
	 * before the request, so the button is locked even while the request is still in flight.
	 */
	public void checkcode(View view){
		if(TextUtils.isEmpty(userIdEditText.getText().toString().trim())){
			Toast.makeText(this, "手机号不能为空！", 0).show();
			userIdEditText.requestFocus();
			return;
		}
		// The timer is created once and reused. Calling start again restarts the full 60-second
		// count.
		if (mc == null){
			mc = new MyCount(60000,1000);
		}
		mc.start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String userId = userIdEditText.getText().toString();
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// The params list stays empty. The typed number reaches this request only through
				// the SDK user info set on this line, with an empty second argument.
				ChatSDK.Instance().initUserInfo(userId, "");
				final HttpRequestionState returnState = HTTPUtil.HTTPRequstionWrapper4OA2Trial("restapi/user/sendVerifyCode4OA", params,false);
				boolean returnV = returnState.getState();
				if(returnV){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TrialActivity.this,  "手机校验码已经发送！", Toast.LENGTH_LONG).show();
						}
					});
				}else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// CountDownTimer.cancel does not call onFinish. It is called by hand
							// so the button is re-enabled and its label restored right after a
							// failed send.
							mc.cancel();
							mc.onFinish();
							Toast.makeText(TrialActivity.this,  returnState.getErrInfo(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}


	/**
	 * 倒计时
	 *
	 */
	private class MyCount extends CountDownTimer {
		/**
		 * checkcode builds this with 60000 ms total and a 1000 ms tick, giving about sixty ticks
		 * before onFinish.
		 */
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}


		@Override
		public void onFinish() {
			btn_send.setEnabled(true);
			btn_send.setText("获取验证码");
		}


		@Override
		public void onTick(long millisUntilFinished) {
			btn_send.setEnabled(false);
			// Integer division truncates the remaining time. For example, 59400 ms left shows
			// "59秒", and the last tick before finish shows 0 or 1.
			btn_send.setText(millisUntilFinished / 1000+"秒");
		}
	}

	/**
	 * Stays null until the first checkcode call, and is then shared by the send handler and its
	 * failure callback.
	 */
	private MyCount mc;
}
