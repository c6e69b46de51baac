/*
 * Screen for adding a mail account by address and password. A tap on login runs isOk, which checks
 * the address and a non-empty password and stores a new Addresser in the static loginAddresser. It
 * then asks LoginUtils whether the account already exists and, when online, shows a progress view
 * and starts a POP3/IMAP login with this handler. The handler receives the result code, restores
 * the button and title, and then saves, opens or cancels according to the code.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.db.DBAddresser;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.utils.StringManager;

public class AddMailAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result codes that handleMessage switches on in msg.what.
     */
    public static final int SUCCEED = 1;
    public static final int FAILED = 2;
    public static final int EXIST = 3;
    public static final int CANCLE = 4;
    TextView tvAddMailAccount;
    LinearLayout llProgressLogin;
    EditText etMailAccount;
    ImageView deleteMailAccount;
    EditText etMailPsd;
    ImageView deleteMailPsd;
    CheckBox switchMailPsd;
    Button btnLogin;
    /**
     * Static, so it outlives this screen; isOk sets it and every handler branch resets it to null,
     * so the value is gone once one result message has been handled.
     */
    public static Addresser loginAddresser;
    String account;
    String psd;

    /**
     * Runs on the thread that created the activity; each result first undoes the progress state
     * set in onClick.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvAddMailAccount.setVisibility(View.VISIBLE);
            llProgressLogin.setVisibility(View.INVISIBLE);
            btnLogin.setEnabled(true);
            btnLogin.setClickable(true);
            switch (msg.what) {
                case SUCCEED:
                    // SUCCEED saves the account and creates its mail table, then falls through to
                    // the EXIST steps, which make it the current account, remember it in
                    // preferences and open MailActivity.
                    DBAddresser.getInstance().addAddresser(loginAddresser);
                    // 创建新的账户邮件表
                    DBMail.getInstance().createTable(loginAddresser);
                case EXIST:
                    DrameRoApplication.addresser = loginAddresser;
                    PreferenceManager.setString(AddMailAccountActivity.this, "addresser", loginAddresser.account);
                    Intent intent = new Intent(AddMailAccountActivity.this, MailActivity.class);
                    intent.putExtra("userId", loginAddresser.account);
                    intent.putExtra("password", loginAddresser.password);
                    startActivity(intent);
                    loginAddresser = null;
                    break;
                // A failed login opens ServerSettingsActivity with the addresser, flagged as
                // coming from login, so server details can be entered.
                case FAILED:
                    Intent intent1 = new Intent(AddMailAccountActivity.this, ServerSettingsActivity.class);
                    intent1.putExtra("addresser", loginAddresser);
                    intent1.putExtra("isFromLogin", true);
                    startActivity(intent1);
                    loginAddresser = null;
                    break;
                case CANCLE:
                    DialogManager.closeDialog();
                    loginAddresser = null;
                    break;
                default:
                    loginAddresser = null;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity_add_mail_account);
        tvAddMailAccount = findViewById(R.id.tv_add_mail_account);
        llProgressLogin = findViewById(R.id.ll_progress_login);
        etMailAccount = findViewById(R.id.et_mail_account);
        deleteMailAccount = findViewById(R.id.delete_mail_account);
        etMailPsd = findViewById(R.id.et_mail_psd);
        deleteMailPsd = findViewById(R.id.delete_mail_psd);
        switchMailPsd = findViewById(R.id.switch_mail_psd);
        btnLogin = findViewById(R.id.btn_mail_login);
        btnLogin.setOnClickListener(this);
        TitleManager.showTitle(this, 6, "", R.string.space);
        EditTextUtils.visibleDelete(etMailAccount, deleteMailAccount);
        EditTextUtils.visibleDelete(etMailPsd, deleteMailPsd);
        EditTextUtils.setPsdHide(etMailPsd, switchMailPsd);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mail_login:
                // isOk must run first: it fills account, psd and loginAddresser used below.
                if (!isOk()) {
                    return;
                }
                // When this reports true, no login is started from here.
                if (LoginUtils.isAccountExists(this, StringManager.getStringByTv(etMailAccount), handler)) {
                    return;
                }
                // With no network the click ends silently and the UI stays unchanged.
                if (NetManager.isNetworkConnected(this)) {
                    tvAddMailAccount.setVisibility(View.INVISIBLE);
                    llProgressLogin.setVisibility(View.VISIBLE);
                    btnLogin.setEnabled(false);
                    LoginUtils.loginPOP3orIMAP(this, account, psd, handler, loginAddresser);
                } else {
                    return;
                }
                break;
            default:
                break;
        }
    }

    private boolean isOk() {
        account = StringManager.getStringByTv(etMailAccount);
        psd = StringManager.getStringByTv(etMailPsd);
        // On either failed check loginAddresser keeps its earlier value.
        if (!StringManager.checkEmail(account)) {
            return false;
        }
        if (TextUtils.isEmpty(psd)) {
            return false;
        }
        loginAddresser = new Addresser(account, psd);
        return true;
    }


}
