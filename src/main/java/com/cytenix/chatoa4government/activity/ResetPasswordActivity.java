/*
 * Runs the password-reset screen: pick a server from a stored list, request an SMS verification
 * code, submit a new password, then optionally log straight in. The server drop-down is a
 * PopupWindow built once, on first window focus. Its adapter sends row taps to handleMessage
 * through a Handler. checkcode and resetpasswd make their HTTP calls on background threads and
 * come back to the UI thread through runOnUiThread. After a successful reset, the credentials are
 * stored in DrameRoApplication, and autoLogin reads them back, logs in, loads contact data and
 * opens MainActivity.
 */
package com.cytenix.chatoa4government.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.DrameRoCallBack;
import com.dramero.db.ServerDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.ResultState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoApplication;
import com.dramero.util.MD5Util;
import com.cytenix.chatoa4government.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 重置密码
 * 
 */
public class ResetPasswordActivity extends BaseActivity implements Handler.Callback{

	LinearLayout mainLL;
	private EditText serverEditText;
	private EditText telEditText;
	private EditText passwordEditText;
	private EditText confirmPwdEditText;
	private EditText checkNOEditText;
	private ProgressDialog pd;
	/**
	 * Cleared when the user cancels the login dialog. autoLogin's background steps check it and
	 * stop quietly once it is false.
	 */
	private boolean progressShow;
	private Button btn_send;
	/**
	 * Created on the first checkcode call and reused afterwards; start() restarts the sixty-second
	 * countdown.
	 */
	private MyCount mc;
	
	// 弹出服务器下拉列表的PopuWindow
	ListView serverList = null;
	ImageButton listIndicatorButton = null;
	private PopupWindow selectPopupWindow = null;
	private ServerAdapter serverAdapter = null;
	private Handler handler;
	private RelativeLayout parent;
	/**
	 * Set after initWedget has run. It guards the one-time popup setup, and until it is set the
	 * indicator button ignores clicks.
	 */
	private boolean flag = false;
	/**
	 * Width of the parent layout, read at first focus and used as the popup width.
	 */
	private int pwidth;
	//用户名、服务器地址列表
	private ArrayList<String> datas = new ArrayList<String>();
		
	/**
	 * Reloads the server list from ServerDBWapper. The list is cleared first so that repeated
	 * calls do not duplicate entries.
	 */
	private void initDatas(){
		datas.clear();
		List<String> list = ServerDBWapper.getInstance().getServers();
		// 用户名、服务器地址列表
		datas.addAll(list);
	}
		
	// 初始化popu窗口
	private void initPopuWindow() {
		// 重新加载用户名、服务器地址列表
		initDatas();
		// 用户名、服务器地址列表进行初始化
		View convertView = getLayoutInflater().inflate(R.layout.serverlist, null);
		serverList = (ListView)convertView.findViewById(R.id.list);
		// The adapter gets the same datas list object, so removals in handleMessage show up after
		// notifyDataSetChanged.
		serverAdapter = new ServerAdapter(this, handler, datas);
		serverList.setAdapter(serverAdapter);
		
		// The popup is focusable, so it takes touches while it is open.
		selectPopupWindow = new PopupWindow(convertView, pwidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		//点击popu窗口之外区域，消除窗口
		selectPopupWindow.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches to dismiss it.
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}
		
	//服务器和IP地址列表
	public void popupWindwShowing(){
		// Opens just below the parent layout, shifted up by 3 pixels.
		selectPopupWindow.showAsDropDown(parent, 0, -3);
	}
		
	public void dismiss(){
		selectPopupWindow.dismiss();
	}
	
	/**
	 * what 1 carries "selIndex": the chosen server is copied into the field and the popup closes.
	 * what 2 carries "delIndex": that entry is removed and the list is refreshed. The method
	 * returns false, so the Handler's own handleMessage still runs afterwards.
	 */
	public boolean handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 1://选中下拉列表的一项
			int iselIndex = bundle.getInt("selIndex");
			String sel = datas.get(iselIndex);
			serverEditText.setText(sel);
			dismiss();
		    break;
		case 2://删除
			int idelIndex = bundle.getInt("delIndex");
			datas.remove(idelIndex);
			serverAdapter.notifyDataSetChanged();
			break;
		default:
				break;
		}
		return false;
	}
		
	public class ServerAdapter extends BaseAdapter{
		
		/**
		 * Keeps a reference to the caller's list, not a copy.
		 */
		public ServerAdapter(Activity act, Handler m, ArrayList<String> list){
			activity = act;
			handler = m;
			datas = list;
		}
		
		/**
		 * Field initializers run before the constructor body, so this empty list is always
		 * replaced by the list passed to the constructor.
		 */
		private ArrayList<String> datas = new ArrayList<String>();
		
		private Activity activity = null;
		private Handler handler = null;
		
		class ViewHolder{
			TextView textView;
		}
		
		@Override
		public int getCount() {
			return datas.size();
		}
	
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			View v = convertView;
			// Rows are recycled through ViewHolder; a new row is inflated only when no convertView
			// is given.
			if(v == null){
				holder = new ViewHolder();
				v = LayoutInflater.from(activity).inflate(R.layout.serverlistitem, null);
				holder.textView = (TextView)v.findViewById(R.id.tv_server);
				v.setTag(holder);
			} else{
				holder = (ViewHolder) v.getTag();
			}
			holder.textView.setText(datas.get(position));
			//选中item中的服务器
			holder.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {				
					Message localMessage = new Message();
					Bundle localBundle = new Bundle();
					localBundle.putInt("selIndex", position);
					localMessage.setData(localBundle);
					localMessage.what = 1;
					// Delivered to the activity's Handler, which calls handleMessage on the main
					// thread.
					handler.sendMessage(localMessage);
				}
			});
			return v;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpasswd);
		serverEditText = (EditText) findViewById(R.id.server);
		telEditText = (EditText) findViewById(R.id.telphone);
		passwordEditText = (EditText) findViewById(R.id.password);
		confirmPwdEditText = (EditText) findViewById(R.id.confirm_password);
		checkNOEditText = (EditText) findViewById(R.id.confirm_no);
		btn_send = (Button) findViewById(R.id.getcheckno);
		mainLL = (LinearLayout) findViewById(R.id.ll_main);
		// A touch on the main layout hides the soft keyboard. The touch counts as consumed when
		// hiding succeeds.
		mainLL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});

		// 初始化服务器IP地址
		if (DrameRoApplication.getInstance().getServerIp() != null) {
			serverEditText.setText(DrameRoApplication.getInstance().getServerIp());
		}
	}

	/**
	 * The parent layout has no width before layout finishes, so popup setup waits for window
	 * focus. The loop body runs at most once because it sets flag.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		while(flag == false){
			initWedget();
			flag = true;
		}
	}
		
	private void initWedget(){
		// Created on the main thread with this activity as its callback.
		handler = new Handler(this);
		parent = (RelativeLayout) findViewById(R.id.parent);
		serverEditText = (EditText) findViewById(R.id.server);
		//下拉列表按钮
		listIndicatorButton = (ImageButton) findViewById(R.id.listIndicator);
		pwidth = parent.getWidth();
		//点击下拉列表按钮的时候
		listIndicatorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(flag){
					popupWindwShowing();
				}
			}
		});
		//初始化下拉列表
		initPopuWindow();
	}

	/**
	 * 验证码
	 */	
	public void checkcode(View view) {
		// 启动定时器
		if(mc==null){
			// Sixty seconds in total, ticking once a second.
			mc = new MyCount(1 * 60 * 1000, 1000);
		}
		mc.start();
		// The SDK server address is set from the field before the request thread starts.
		ChatSDK.Instance().setServerIp(serverEditText.getText().toString().trim());
		new Thread(new Runnable() {

			@Override
			public void run() {

				String phoneNum = telEditText.getText().toString();

				List<BasicNameValuePair> person = new ArrayList<BasicNameValuePair>();
				// The request sends an empty parameter list; the phone number reaches the SDK only
				// through this initUserInfo call just before it.
				ChatSDK.Instance().initUserInfo(phoneNum, "");
				final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/sendVerifyCode4Mod.action", person,
						false);
				if (state.getState()) {
					runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(ResetPasswordActivity.this, "手机校验码已经发送！", Toast.LENGTH_LONG).show();
						}
					});
				}
				else{
					runOnUiThread(new Runnable() {

						public void run() {
							// On failure the countdown is cancelled and onFinish is called
							// directly, so the button is enabled again at once.
							mc.cancel();
							mc.onFinish();
							Toast.makeText(ResetPasswordActivity.this, state.getErrInfo(), Toast.LENGTH_LONG).show();
						}
					});
				}

			}
		}).start();
	}
	
	/**
	 * 重置密码
	 * 
	 * @param view
	 */	
	public void resetpasswd(View view) {

		final String serverIp = serverEditText.getText().toString().trim();
		final String telphone = telEditText.getText().toString().trim();
		final String pwd = passwordEditText.getText().toString().trim();
		final String confirmPwd = confirmPwdEditText.getText().toString().trim();
		final String checkCode = checkNOEditText.getText().toString().trim();
		
		// The checks run in order; the first one that fails shows a toast and ends the method.
		if (TextUtils.isEmpty(serverIp)) {
			Toast.makeText(this, "服务器信息不能为空！", Toast.LENGTH_SHORT).show();
			telEditText.requestFocus();
			return;
		} else if (TextUtils.isEmpty(telphone)) {
			Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
			telEditText.requestFocus();
			return;
		} else if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
			passwordEditText.requestFocus();
			return;
		} else if (TextUtils.isEmpty(confirmPwd)) {
			Toast.makeText(this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
			confirmPwdEditText.requestFocus();
			return;
		} else if (!pwd.equals(confirmPwd)){
			Toast.makeText(this, "两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(checkCode)){
			Toast.makeText(this, "校验码不能为空！", Toast.LENGTH_SHORT).show();
			checkNOEditText.requestFocus();
			return;
		}else {

			ChatSDK.Instance().setServerIp(serverIp);
			
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage("正在重置中...");
			pd.show();
			// Only the MD5 hash is sent to the server. The plain pwd is kept so it can be stored
			// for autoLogin.
			final String password = MD5Util.getMD5(pwd);
			
			new Thread(new Runnable() {
				@Override
				public void run() {

					List<BasicNameValuePair> person = new ArrayList<BasicNameValuePair>();
					person.add(new BasicNameValuePair("mobile", telphone));
					person.add(new BasicNameValuePair("password", password));
					person.add(new BasicNameValuePair("vcode", checkCode));
					final HttpRequestionState state = HTTPUtil
							.HTTPRequstionWrapper("app/resetPW.action", person, false);
					if (state.getState()) {
						runOnUiThread(new Runnable() {

							public void run() {
								// The dialog is dismissed only if the activity is not finishing.
								if (!isFinishing())
									pd.dismiss();
								DrameRoApplication.getInstance().setServerIp(serverIp);
								DrameRoApplication.getInstance().setUserName(telphone);
								// The plain password is stored here; autoLogin hashes it again for
								// the SDK login.
								DrameRoApplication.getInstance().setPassword(pwd);
								new AlertDialog.Builder(ResetPasswordActivity.this).setTitle("重置密码成功是否直接登录")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												autoLogin();
											}
										}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												finish();
											}
										}).show().setCanceledOnTouchOutside(true);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								if (!isFinishing())
									pd.dismiss();
								Toast.makeText(getApplicationContext(), state.getErrInfo(), Toast.LENGTH_SHORT).show();
							}
						});
					}
					
				}
			}).start();
		}
	}

	private void autoLogin() {
		// The loop body runs exactly once because of the break at its end.
		while (true) {
			String currentServerIp = DrameRoApplication.getInstance().getServerIp();
			final String currentUsername = DrameRoApplication.getInstance().getUserName();
			final String currentPassword = DrameRoApplication.getInstance().getPassword();

			progressShow = true;
			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					progressShow = false;
				}
			});
			pd.setMessage(getString(R.string.Is_landing));
			pd.show();
			// loginServer receives the plain password, while ChatSDK.login later receives this MD5
			// hash.
			final String encryPassword = MD5Util.getMD5(currentPassword);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 连接服务器

					if (NetUtils.isNetworkAvailable(ResetPasswordActivity.this)) {
						// Runs on the background thread. A failed result is shown on the UI thread
						// unless the dialog was cancelled.
						ResultState errinfo = ChatSDK.Instance().loginServer(currentUsername, currentPassword);
						if (!errinfo.getState()) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (!progressShow) {
										return;
									}
									pd.dismiss();
									Toast.makeText(getApplicationContext(),
											getString(R.string.Login_failed) + errinfo.getErrInfo(), Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
						// progressShow is checked again after each blocking step, so cancelling
						// the dialog stops the sequence without further UI updates.
						if (!progressShow) {
							return;
						}
						// The server is remembered in ServerDBWapper only after server login
						// succeeds, so it appears in the drop-down next time.
						ServerDBWapper.getInstance().insertServer(currentServerIp);
						DrameRoApplication.getInstance().setServerIp(currentServerIp);
						DrameRoApplication.getInstance().setUserName(currentUsername);
						DrameRoApplication.getInstance().setPassword(currentPassword);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.setMessage("正在加载数据...");
							}
						});

						// These initialization calls run one after another on this thread, before
						// Async.
						ChatSDK.Instance().initializeDeparts2DB();
						ChatSDK.Instance().initializeContacts2DB();
						ChatSDK.Instance().initializeFriends2DB();
						ChatSDK.Instance().initializeBlacks2DB();
						ChatSDK.Instance().initializeGroups2DB();
						// A false result from Async(false) is reported as a network error.
						if (!ChatSDK.Instance().Async(false)) {
							if (!progressShow) {
								return;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pd.dismiss();
									Toast.makeText(getApplicationContext(),
											getString(R.string.Login_failed) + "网络错误", Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}

						if (!progressShow) {
							return;
						}
						ChatSDK.Instance().login(currentUsername, encryPassword, new DrameRoCallBack() {
							@Override
							public void onSuccess() {
								// joinGroups runs on its own thread so that the success callback
								// does not wait for it.
								new Thread(new Runnable() {

									@Override
									public void run() {
										ChatSDK.Instance().joinGroups();
									}
								}).start();
								DrameRoApplication.getInstance().setUserName(currentUsername);
								DrameRoApplication.getInstance().setPassword(currentPassword);
								// The dialog is dismissed only if it is still showing and the
								// activity is not finishing.
								if (!ResetPasswordActivity.this.isFinishing() && pd.isShowing()) {
									pd.dismiss();
								}
								// 进入主页面
								Intent intent = new Intent(ResetPasswordActivity.this, MainActivity.class);
								startActivity(intent);
								finish();
							}

							@Override
							public void onError(int code, final String errstr) {
								if (!progressShow) {
									return;
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pd.dismiss();
										Toast.makeText(getApplicationContext(),
												getString(R.string.Login_failed) + errstr, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
					} else if (progressShow) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (progressShow) {
									pd.dismiss();
								}
								Toast.makeText(getApplicationContext(),
										getString(R.string.Login_failed) + "请检查网络连接", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
			break;
		}

	}

	//倒计时实现功能  
	private class MyCount extends CountDownTimer {  
	    public MyCount(long millisInFuture, long countDownInterval) {  
	        super(millisInFuture, countDownInterval);  
	    }  
	  
	    //计时完毕时触发  
	    @Override  
	    public void onFinish() {  
	        // Also called directly from checkcode on failure, to restore the button early.
	        btn_send.setEnabled(true);
	        btn_send.setText("获取验证码");
	    }  
	  
	    //计时过程显示  
	    @Override  
	    public void onTick(long millisUntilFinished) {  
	    	btn_send.setEnabled(false);
	    	// Integer division truncates; for example, 59500 ms left shows "59秒".
	    	btn_send.setText((millisUntilFinished/1000)+"秒");  
	    }  
	}  
	
}
