/*
 * Signs the user in from the form and then prepares the app. login checks the fields on the UI
 * thread and starts a worker thread. The worker checks the network, authenticates with
 * loginServer, and saves the server and credentials. It then loads departments, contacts, friends,
 * the blacklist and groups, fetches permissions, starts the async data thread and finally calls
 * ChatSDK.login. progressShow is cleared when the dialog is cancelled and is checked between
 * stages, so a cancelled attempt stops and its errors stay silent.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.DrameRoCallBack;
import com.dramero.db.ServerDBWapper;
import com.dramero.util.MD5Util;
import com.dramero.util.ResultState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.utils.NetUtils;

/**
 * 登录：服务器地址（带历史）、用户名、密码；登录过程与 SplashActivity 的自动登录相同，成功后进入主界面。
 */
public class LoginActivity extends BaseActivity {

	private AutoCompleteTextView serverEditText;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private ProgressDialog pd;
	/**
	 * Set at the start of each attempt and cleared when the user cancels the progress dialog; the
	 * worker and loginFailed both read it.
	 */
	private boolean progressShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		serverEditText = (AutoCompleteTextView) findViewById(R.id.server);
		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (EditText) findViewById(R.id.password);

		// 登录过的服务器地址
		serverEditText.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				ServerDBWapper.getInstance().getServers()));
		findViewById(R.id.listIndicator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				serverEditText.showDropDown();
			}
		});

		// Prefills the fields from the values stored after the last successful login.
		if (!TextUtils.isEmpty(DrameRoApplication.getInstance().getServerIp())) {
			serverEditText.setText(DrameRoApplication.getInstance().getServerIp());
		}
		if (!TextUtils.isEmpty(DrameRoApplication.getInstance().getUserName())) {
			usernameEditText.setText(DrameRoApplication.getInstance().getUserName());
		}
	}

	/**
	 * 登录
	 */
	public void login(View view) {
		// All three fields are trimmed, so input made only of spaces counts as empty.
		final String serverIp = serverEditText.getText().toString().trim();
		final String currentUsername = usernameEditText.getText().toString().trim();
		final String currentPassword = passwordEditText.getText().toString().trim();

		if (TextUtils.isEmpty(serverIp)) {
			Toast.makeText(this, "服务器信息不能为空！", Toast.LENGTH_SHORT).show();
			serverEditText.requestFocus();
			return;
		} else if (TextUtils.isEmpty(currentUsername)) {
			Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
			usernameEditText.requestFocus();
			return;
		} else if (TextUtils.isEmpty(currentPassword)) {
			Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
			passwordEditText.requestFocus();
			return;
		}

		//设置服务器IP和端口号
		ChatSDK.Instance().setServerIp(serverIp);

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
		// The MD5 hash is used only for the final ChatSDK.login; loginServer receives the plain
		// password.
		final String encryPassword = MD5Util.getMD5(currentPassword);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// This code runs on the worker thread, so every failure is reported through
				// loginFailed, which posts to the UI thread.
				if (!NetUtils.isNetworkAvailable(LoginActivity.this)) {
					loginFailed("请检查网络连接");
					return;
				}

				ResultState errinfo = ChatSDK.Instance().loginServer(currentUsername, currentPassword);
				if (!errinfo.getState()) {
					loginFailed(errinfo.getErrInfo());
					return;
				}
				// The attempt was cancelled during authentication, so it stops before anything is
				// saved.
				if (!progressShow) {
					return;
				}

				// 记住服务器地址、用户名和明文密码，下次启动自动登录
				ServerDBWapper.getInstance().insertServer(serverIp);
				DrameRoApplication.getInstance().setServerIp(serverIp);
				DrameRoApplication.getInstance().setUserName(currentUsername);
				DrameRoApplication.getInstance().setPassword(currentPassword);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.setMessage("正在加载数据...");
					}
				});

				// These loads still run if the dialog is cancelled meanwhile; progressShow is
				// checked again only after Async.
				ChatSDK.Instance().initializeDeparts2DB();
				ChatSDK.Instance().initializeContacts2DB();
				ChatSDK.Instance().initializeFriends2DB();
				ChatSDK.Instance().initializeBlacks2DB();
				ChatSDK.Instance().initializeGroups2DB();

				//先获取权限列表信息
				ResultState permission = ChatSDK.Instance().getPermissionListFromServer();
				if (!permission.getState()) {
					loginFailed(permission.getErrInfo());
					return;
				}

				//启动异步数据线程
				if (!ChatSDK.Instance().Async(false)) {
					loginFailed("网络错误");
					return;
				}
				if (!progressShow) {
					return;
				}

				// onSuccess posts its UI work with runOnUiThread and onError goes through
				// loginFailed, so neither branch touches views directly.
				ChatSDK.Instance().login(currentUsername, encryPassword, new DrameRoCallBack() {
					@Override
					public void onSuccess() {
						//重新加载群组信息
						new Thread(new Runnable() {
							public void run() {
								// Joining groups runs on its own thread, so it does not delay
								// opening the main screen.
								ChatSDK.Instance().joinGroups();
							}
						}).start();

						runOnUiThread(new Runnable() {
							public void run() {
								// The dialog is dismissed only if it is still showing and the
								// activity is not finishing; finish then removes the login screen
								// from the back stack.
								if (!isFinishing() && pd.isShowing()) {
									pd.dismiss();
								}
								// 进入主页面
								startActivity(new Intent(LoginActivity.this, MainActivity.class));
								finish();
							}
						});
					}

					@Override
					public void onError(int code, String message) {
						loginFailed(message);
					}
				});
			}
		}).start();
	}

	private void loginFailed(final String reason) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A cancelled attempt ends without a toast; otherwise the toast shows the
				// Login_failed string followed by the reason.
				if (!progressShow) {
					return;
				}
				pd.dismiss();
				Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + reason, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 忘记密码
	 */
	public void forgetPassword(View view) {
		startActivity(new Intent(this, ResetPasswordActivity.class));
	}

	/**
	 * 申请试用：注册请求发往这里填写的服务器
	 */
	public void trial(View view) {
		// Only the server is required here, and it is set in ChatSDK before TrialActivity opens.
		String serverIp = serverEditText.getText().toString().trim();
		if (TextUtils.isEmpty(serverIp)) {
			Toast.makeText(this, "服务器信息不能为空！", Toast.LENGTH_SHORT).show();
			serverEditText.requestFocus();
			return;
		}
		ChatSDK.Instance().setServerIp(serverIp);
		startActivity(new Intent(this, TrialActivity.class));
	}
}
