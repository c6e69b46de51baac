/*
 * Lets a signed-in user change their password, and also holds a separate re-login routine.
 * resetpasswd checks the three fields on the UI thread, MD5-hashes the old and new passwords, and
 * posts them from a worker thread. It then returns to the UI thread to dismiss the dialog and
 * report the outcome. autoLogin reads the stored server address, user name and plain password, and
 * on a worker thread checks the network, logs in to the server, saves the credentials, fills the
 * local database, syncs and finally logs in to the chat SDK before opening MainActivity. The
 * progressShow flag is cleared when the login dialog is cancelled and is checked between steps, so
 * a cancelled login stops quietly.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResetPasswordLoginedActivity  extends BaseActivity {
    private EditText oldPasswordEditText;
    private EditText passwordEditText;
    private EditText confirmPwdEditText;
    /**
     * Dialog for autoLogin only; resetpasswd creates its own local dialog with the same name,
     * which hides this field inside that method.
     */
    private ProgressDialog pd;
    /**
     * True while the auto-login dialog is meant to be visible; the dialog's cancel listener clears
     * it, and the background login steps return early once it is false.
     */
    private boolean progressShow;
    LinearLayout mainLL;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpasswdlogined);

        oldPasswordEditText = (EditText) findViewById(R.id.oldpassword);
        passwordEditText = (EditText) findViewById(R.id.password);
        confirmPwdEditText = (EditText) findViewById(R.id.confirm_password);
        mainLL=(LinearLayout)findViewById(R.id.ll_main);
        
        // Touching the background closes the soft keyboard. The listener reports the touch as
        // consumed only when a view had focus and the keyboard was actually hidden; otherwise the
        // event passes on.
        mainLL.setOnTouchListener(new View.OnTouchListener() {
		       @Override
		       public boolean onTouch(View v, MotionEvent event) {
		       		InputMethodManager manger =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        	View focus = getCurrentFocus();
		        	return focus != null && manger.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		       }
			});
    }

	/**
	 * Click handler bound from the layout, hence the View parameter. Fields are trimmed before
	 * checking, so a password made only of spaces counts as empty, and leading or trailing spaces
	 * are never part of the sent password.
	 */
	public void  resetpasswd(View view){
        String oldPwd=oldPasswordEditText.getText().toString().trim();
        final String pwd= passwordEditText.getText().toString().trim();
        final String confirmPwd = confirmPwdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            Toast.makeText(this, "旧密码不能为空！", Toast.LENGTH_SHORT).show();
            oldPasswordEditText.requestFocus();
            return;
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "新密码不能为空！", Toast.LENGTH_SHORT).show();
            passwordEditText.requestFocus();
            return;
        } else if (TextUtils.isEmpty(confirmPwd)) {
            Toast.makeText(this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
            confirmPwdEditText.requestFocus();
            return;
        } else if (!pwd.equals(confirmPwd)) {
            Toast.makeText(this, "两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Unlike the login flow, this request ignores progressShow, so the result handlers run
        // even if the user backed out of the dialog.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在重置中...");
        pd.show();

        // Both passwords are sent as MD5 digests, computed here on the UI thread so the worker
        // only has to build the request.
        final String oldpassword= MD5Util.getMD5(oldPwd); 
        final String password= MD5Util.getMD5(pwd);
		new Thread(new Runnable() {
			
        public void run() {

		        List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("oldPassword", oldpassword));
				params.add(new BasicNameValuePair("newPassword", password));
				// rePassword repeats the new digest because the confirmation was already checked
				// to match locally.
				params.add(new BasicNameValuePair("rePassword", password));
				// Runs on the worker thread; state carries the success flag and, on failure, the
				// error text shown to the user.
				final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/modifyPassword.action", params, false, true); 

				if(state.getState()){

					runOnUiThread(new Runnable() {
		                public void run() {
		                	// The finishing check guards only the dismiss; storing the new
		                	// password, refreshing the SDK user and the toast run regardless.
		                	if (!isFinishing())
		                    pd.dismiss();
		                    // The application keeps the plain new password, while the SDK is
		                    // reinitialised with its MD5 digest; autoLogin later hashes the stored
		                    // plain value the same way.
		                    DrameRoApplication.getInstance().setPassword(pwd);
		                    ChatSDK.Instance().initUserInfo(ChatSDK.Instance().getCurrentUser(),password);
		                    Toast.makeText(getApplicationContext(), "重置密码成功", 0).show();
		                }
		            });
				}else{
        	runOnUiThread(new Runnable() {
                public void run() {
                	if (!isFinishing())
                    pd.dismiss();
                    // show failure message
                    Toast.makeText(getApplicationContext(), state.getErrInfo(), 0).show();

                }
            });
        
			}
		}
	}).start();

    }

    private void autoLogin() { 
    	// again is cleared at the top of the loop and never set back, so the body runs once.
    	Boolean again = true;
        while(again){
        	again = false; 
    	// The stored values are read up front and held in final locals, so the worker thread and
    	// its callbacks all use one snapshot.
    	String currentServerIp = DrameRoApplication.getInstance().getServerIp();
        final String currentUsername = DrameRoApplication.getInstance().getUserName();
        final String currentPassword = DrameRoApplication.getInstance().getPassword();

        // show login progress bar	

        progressShow = true;
        pd = new ProgressDialog(ResetPasswordLoginedActivity.this);
        // Touching outside does not dismiss, but the back key can still cancel, which clears
        // progressShow and makes each later step stop.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progressShow = false;
            }
        });
        pd.setMessage(getString(R.string.Is_landing));
        pd.show();
        // The chat SDK login further down takes this MD5 digest, while loginServer takes the plain
        // password.
        final String encryPassword= MD5Util.getMD5(currentPassword);
        new Thread(new Runnable() {

            @Override
            public void run() {

            	// 检查网络是否可用，手机的网络连接
                if (!NetUtils.isNetworkAvailable(ResetPasswordLoginedActivity.this)) {
                    // If the user has already cancelled, no network failure message is shown.
                    if (!progressShow) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow) {
                                pd.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + "请检查网络连接",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {

                	// First login step against the server, using the plain password; a failed
                	// state ends the flow after its error text is shown.
                	ResultState errinfo = ChatSDK.Instance().loginServer(currentUsername, currentPassword);
                	if(!errinfo.getState()){
                        runOnUiThread(new Runnable() {
                            public void run() {

                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                // show login failure message
                                Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + errinfo.getErrInfo(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                	}else{
                		// A cancel during the server login ends the flow before anything is saved.
                		if (!progressShow) {
                            return;
                        }

                 		// 把当前的serverIp存储到本地数据库中
                    	ServerDBWapper.getInstance().insertServer(currentServerIp);
            			// 保存当前的serverIp,用户名和明文密码
                    	DrameRoApplication.getInstance().setServerIp(currentServerIp);
                		// Together with the server address saved just above, these values are
                		// written only after loginServer succeeds, so a failed attempt leaves the
                		// previous server address and credentials in place.
                		DrameRoApplication.getInstance().setUserName(currentUsername);
                		DrameRoApplication.getInstance().setPassword(currentPassword);

                	    // Only the dialog text change is posted to the UI thread; the database
                	    // initialisation below keeps running on the worker thread.
                	    runOnUiThread(new Runnable() {
							
								@Override
								public void run() {
									
					                pd.setMessage("正在加载数据...");
								}
						    });

                    	// 初始化本地数据库
                    	ChatSDK.Instance().initializeDeparts2DB();
                    	// The tables are filled one after another on this thread, and their
                    	// results are not checked, so a failure here does not stop the login.
                    	ChatSDK.Instance().initializeContacts2DB();
                    	ChatSDK.Instance().initializeFriends2DB();
                    	ChatSDK.Instance().initializeBlacks2DB();
                    	ChatSDK.Instance().initializeGroups2DB();

                	}

                	if(!ChatSDK.Instance().Async(false)){ // return false if failed

                		if (!progressShow) {
                            return;
                        }

                		pd.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.Login_failed)+"网络错误",
                                Toast.LENGTH_SHORT).show();
                		return;
                	}

                	// This is the last cancel check before the SDK login; onSuccess itself does
                	// not check progressShow, so a later cancel no longer stops it from opening
                	// MainActivity.
                	if (!progressShow) {
                        return;
                    }

					ChatSDK.Instance().login(currentUsername, encryPassword,
                        	new DrameRoCallBack() {

                            @Override
                            public void onSuccess() {
								             
                                // Groups are joined on their own thread, so the callback can move
                                // on to MainActivity without waiting for them.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatSDK.Instance().joinGroups();
                                    }

                                }).start();

                                // On success the user name and the plain password are stored
                                // again.
                                DrameRoApplication.getInstance().setUserName(currentUsername);
                        		DrameRoApplication.getInstance().setPassword(currentPassword);
								
								// The dialog is dismissed only while the activity is alive and the
								// dialog is still showing, since a cancel may already have closed
								// it.
								if (!isFinishing()) {
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                                

                                Intent intent = new Intent(ResetPasswordLoginedActivity.this,
                                        MainActivity.class);				
                                startActivity(intent);
                                // Finishing removes this screen, so pressing back from
                                // MainActivity does not return here.
                                finish();
                            }

                            @Override
                            public void onError(int code, final String errorMsg) {
                            	
                            	// A cancelled login reports no error.
                            	if (!progressShow) {
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                    	
                                        pd.dismiss();
                                        // show login failure message
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.Login_failed) + errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        });

                }
            }
        }).start();
        } 
    }

}
