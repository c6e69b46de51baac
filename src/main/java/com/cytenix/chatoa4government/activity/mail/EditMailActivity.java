/*
 * Lets the user view and change the default external mail account stored on the OA server. On
 * creation a background thread fetches the current setting, decrypts its password with DesUtils
 * and fills the three text fields on the UI thread. Pressing the login button reads the fields,
 * shows a non-cancelable progress dialog and, on a second thread, validates them, asks LoginUtils
 * for the incoming and SMTP host and port, then posts everything with the loaded setId back to the
 * server. Each outcome is handed to the UI thread, where the progressShow flag, cleared in
 * onDestroy, gates dismissing the dialog and showing a toast.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Protocol;
import com.cytenix.chatoa4government.utils.DesUtils;
import com.cytenix.chatoa4government.utils.StringManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMailActivity extends BaseActivity implements View.OnClickListener {
    EditText etMailName;
    EditText etMailAccount;
    ImageView deleteMailAccount;
    EditText etMailPsd;
    ImageView deleteMailPsd;
    CheckBox switchMailPsd;
    Button btnLogin;

    /**
     * Id of the server-side setting record; filled by the load in onCreate and sent back unchanged
     * in the save request, so it only holds a value once that load has succeeded.
     */
    String setId;
    /**
     * These three are shared between threads: the load thread writes them from the server reply,
     * then onClick overwrites them from the text fields before the save thread reads them.
     */
    String mailUserName;
    String mailUserId;
    String mailPassword;

    /**
     * Filled from the server reply only; the save request sends the host and port resolved by
     * LoginUtils instead of these.
     */
    String stmpHost;
    String stmpPort;
    String imapHost;
    String imapPort;
    /**
     * True while a save runs and the activity is alive; every result runnable returns early when
     * it is false, so nothing touches the dialog or shows a toast after onDestroy.
     */
    private boolean progressShow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity_edit_mail);
        initView();
        initEvent();
        // The request blocks on the network, so it runs off the main thread and touches views only
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequestionState httpRequestionState=HTTPUtil.HTTPRequstionWrapper4OA("mail/outmail/getDefaultOutMailSetting",new ArrayList<>(),false);
                // On a failed request nothing is filled and the fields stay empty, so the user can
                // still type an account from scratch.
                if(httpRequestionState.getState()){
                    try {
                        // Every key is read with getString, so one missing key throws
                        // JSONException, which skips the remaining reads and the UI update.
                        JSONObject obj=httpRequestionState.jsonObject.getJSONObject("obj");
                        setId=obj.getString("setId");
                        mailUserName=obj.getString("accountName");
                        mailUserId=obj.getString("mailAddress");
                        // The password arrives DES-encrypted and is decrypted with a UTF-8 charset
                        // and the key passed as the third argument before it is shown.
                        String encryptPassword=obj.getString("mailPass");
                        Charset charset = Charset.forName("UTF8");
                        // Caught separately so a decryption error does not stop the host and port
                        // reads or the form from being filled.
                        try {
                             mailPassword=DesUtils.decrypt(encryptPassword,charset,"CHANGEME");
                        }catch (Exception e){

                        }
                        stmpHost=obj.getString("smtpHost");
                        stmpPort=obj.getString("smtpPort");
                        // The reply names these pop fields; they are kept in the imap fields.
                        imapHost=obj.getString("popHost");
                        imapPort=obj.getString("popPort");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                etMailName.setText(mailUserName);
                                etMailAccount.setText(mailUserId);
                                etMailPsd.setText(mailPassword);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

    }


    private void initEvent() {
        btnLogin.setOnClickListener(this);
    }


    /**
     * Binds the views and pairs each field with its helper from EditTextUtils: the account and
     * password fields with their icons, and the password field with the checkbox.
     */
    private void initView() {
        etMailName=(EditText)findViewById(R.id.et_mail_name);
        etMailAccount=(EditText) findViewById(R.id.et_mail_account);
        deleteMailAccount=(ImageView) findViewById(R.id.delete_mail_account);
        etMailPsd=(EditText) findViewById(R.id.et_mail_psd);
        deleteMailPsd=(ImageView) findViewById(R.id.delete_mail_psd);
        switchMailPsd=(CheckBox) findViewById(R.id.switch_mail_psd);
        btnLogin=(Button) findViewById(R.id.btn_mail_login);
        EditTextUtils.visibleDelete(etMailAccount, deleteMailAccount);
        EditTextUtils.visibleDelete(etMailPsd,deleteMailPsd);
        EditTextUtils.setPsdHide(etMailPsd, switchMailPsd);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mail_login:
                // Read on the UI thread before the worker starts, because the worker must not
                // touch views.
                mailUserName=StringManager.getStringByTv(etMailName);
                mailUserId=StringManager.getStringByTv(etMailAccount);
                mailPassword=StringManager.getStringByTv(etMailPsd);
                // Set before every save so the result runnables below are allowed to run.
                progressShow=true;
                final ProgressDialog pd =  new ProgressDialog(this);
                // Non-cancelable so another save cannot start while one runs; every exit path
                // below therefore dismisses it itself.
                pd.setCancelable(false);
                pd.setMessage("正在修改中...");
                pd.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks run in order: nickname, address format via
                        // StringManager.checkEmail, password; the first failure dismisses the
                        // dialog, shows its message and ends the thread without a request.
                        if(TextUtils.isEmpty(mailUserName)){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!progressShow){
                                        return;
                                    }
                                    pd.dismiss();
                                    Toast.makeText(EditMailActivity.this,"邮箱昵称不能为空",Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        if (!StringManager.checkEmail(mailUserId)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!progressShow){
                                        return;
                                    }
                                    pd.dismiss();
                                    Toast.makeText(EditMailActivity.this,R.string.email_format_incorrect,Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        if(TextUtils.isEmpty(mailPassword)){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!progressShow){
                                        return;
                                    }
                                    pd.dismiss();
                                    Toast.makeText(EditMailActivity.this,R.string.password_null,Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        Addresser addresser = new Addresser(mailUserId, mailPassword);
                        // Both lookups need the address and password; a null from either one is
                        // reported as a wrong address or password and nothing is sent.
                        Protocol pop_imapProtocol = LoginUtils.getPopOrImapHostAndPort(EditMailActivity.this, mailUserId, mailPassword, addresser);
                        Protocol stmpProtocol = LoginUtils.getSMTPHostAndPort(EditMailActivity.this, mailUserId, mailPassword, addresser);
                        if(pop_imapProtocol==null||stmpProtocol==null){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!progressShow){
                                        return;
                                    }
                                    pd.dismiss();
                                    Toast.makeText(EditMailActivity.this,"邮箱或密码不正确",Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        // Field names the server expects; the SMTP protocol fills stmpHost and
                        // stmpPort, the pop or imap protocol fills imapHost and imapPort.
                        List<BasicNameValuePair> mailList=new ArrayList<>();
                        mailList.add(new BasicNameValuePair("setId",setId));
                        mailList.add(new BasicNameValuePair("mailUserName",mailUserName));
                        mailList.add(new BasicNameValuePair("mailUserId",mailUserId));
                        mailList.add(new BasicNameValuePair("mailPassword",mailPassword));
                        mailList.add(new BasicNameValuePair("stmpHost",stmpProtocol.getHost()));
                        mailList.add(new BasicNameValuePair("stmpPort",stmpProtocol.getPort()));
                        mailList.add(new BasicNameValuePair("imapHost",pop_imapProtocol.getHost()));
                        mailList.add(new BasicNameValuePair("imapPort",pop_imapProtocol.getPort()));
                        HttpRequestionState httpRequestionState=HTTPUtil.HTTPRequstionWrapper4OA("mail/outmail/setDefaultOutMailSetting",mailList,false);
                        // Success closes the activity after the toast; failure leaves the form
                        // open so the user can try again.
                        if(httpRequestionState.getState()){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!progressShow){
                                        return;
                                    }
                                    pd.dismiss();
                                    Toast.makeText(EditMailActivity.this,"修改公网邮箱成功",Toast.LENGTH_LONG).show();
                                    EditMailActivity.this.finish();
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!progressShow){
                                        return;
                                    }
                                    pd.dismiss();
                                    Toast.makeText(EditMailActivity.this,"修改公网邮箱失败",Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                }).start();
                break;


        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so any result runnable still queued skips the dialog and toast.
        progressShow = false;
        super.onDestroy();
    }
}
