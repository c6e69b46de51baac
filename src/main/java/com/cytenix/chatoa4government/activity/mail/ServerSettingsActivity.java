/*
 * Collects the incoming and outgoing mail server settings for an Addresser passed in the intent,
 * checks them, and then passes the account to LoginUtils.login with a handler that receives the
 * result. onCreate reads the intent extras and fills the fields through initView. A confirm tap
 * runs checkData, and only if that passes does setProtocol write new Protocol objects into the
 * shared addresser before the login starts. The handler re-enables the confirm button; on success
 * it either stores a new account and opens MailActivity, or updates the stored protocols and
 * closes the screen.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.db.DBAddresser;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Protocol;
import com.cytenix.chatoa4government.utils.StringManager;

/**
 * 服务器设置
 *
 */
public class ServerSettingsActivity extends BaseActivity implements View.OnClickListener {
	TextView tvReceiveType, sendServerName, tvTitleRight;
	EditText etReceiveServer, etReceiveAccount, etReceivePassword, etReceivePort, etSendServer, etSendAccount, etSendPassword, etSendPort;
	LinearLayout llReceiveServer, llSendServer;
	CheckBox cbReceiveSsl, cbSendSsl;
	/**
	 * Read from the "isFromLogin" extra, false when absent; the handler uses it to choose between
	 * adding a new account and updating an existing one.
	 */
	boolean isFromLogin;
	/**
	 * Account being edited, taken from the "addresser" extra. initView reads it straight away, so
	 * the extra must be present. setProtocol replaces both of its protocols before login, so the
	 * handler saves the edited values.
	 */
	Addresser addresser;
	/**
	 * Receives the login outcome; msg.obj must be a Boolean because it is cast and unboxed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The button and the progress dialog are restored whatever the result, so after a
			// failed check the user can edit the fields and retry.
			tvTitleRight.setClickable(true);
			tvTitleRight.setTextColor(getResources().getColor(R.color.blue));
			DialogManager.closeProgressDialog();
			boolean result = (Boolean) msg.obj;
			if (result) {
				if (isFromLogin) {
					DBAddresser.getInstance().addAddresser(addresser);// 数据库中添加一个账户
					// 跳转到邮箱列表
					Intent intent = new Intent(ServerSettingsActivity.this, MailActivity.class);
					intent.putExtra("userId", addresser.account);
					intent.putExtra("password", addresser.password);
					startActivity(intent);
					
					// Remembers the account under the "addresser" preference key and creates its
					// mail table, after the account row was added and MailActivity was started.
					PreferenceManager.setString(ServerSettingsActivity.this, "addresser", addresser.account);
					DBMail.getInstance().createTable(addresser);
				} else {// 来自于账户设置的修改服务器
					DBAddresser.getInstance().updateAddresserProtocol(addresser);
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_activity_server_settings);
		tvReceiveType = (TextView) findViewById(R.id.tv_receive_type);
		etReceiveServer = (EditText) findViewById(R.id.et_receive_server);
		etReceiveAccount = (EditText) findViewById(R.id.et_receive_account);
		etReceivePassword = (EditText) findViewById(R.id.et_receive_password);
		etReceivePort = (EditText) findViewById(R.id.et_receive_port);
		cbReceiveSsl = (CheckBox) findViewById(R.id.cb_receive_ssl);
		llReceiveServer = (LinearLayout) findViewById(R.id.ll_receive_server);

		sendServerName = (TextView) findViewById(R.id.send_server_name);
		etSendServer = (EditText) findViewById(R.id.et_send_server);
		etSendAccount = (EditText) findViewById(R.id.et_send_account);
		etSendPassword = (EditText) findViewById(R.id.et_send_password);
		etSendPort = (EditText) findViewById(R.id.et_send_port);
		cbSendSsl = (CheckBox) findViewById(R.id.cb_send_ssl);
		llSendServer = (LinearLayout) findViewById(R.id.ll_send_server);
		tvTitleRight = (TextView) findViewById(R.id.tv_title_right);

		findViewById(R.id.tv_title_right).setOnClickListener(this);
		findViewById(R.id.tv_title_left).setOnClickListener(this);
		findViewById(R.id.tv_receive_type).setOnClickListener(this);

		Intent intent = getIntent();
		isFromLogin = intent.getBooleanExtra("isFromLogin", false);
		addresser = (Addresser) intent.getParcelableExtra("addresser");

		TitleManager.showTitle(this, 2, StringManager.getString(R.string.server_settings), R.string.cancle, R.string.confirm);
		visibleDelete();
		initView();
	}

	private void initView() {
		// Each protocol block is filled only when that protocol exists, while the account and
		// password always go into both the receive and send fields.
		if (addresser.receiveProtocol != null) {
			tvReceiveType.setText(addresser.receiveProtocol.getName());
			etReceiveServer.setText(addresser.receiveProtocol.getHost());
			etReceivePort.setText(addresser.receiveProtocol.getPort());
			cbReceiveSsl.setChecked(addresser.receiveProtocol.isSsl());
		}
		if (addresser.sendProtocol != null) {
			etSendServer.setText(addresser.sendProtocol.getHost());
			etSendPort.setText(addresser.sendProtocol.getPort());
			cbSendSsl.setChecked(addresser.sendProtocol.isSsl());
		}
		etReceiveAccount.setText(addresser.getAccount());
		etReceivePassword.setText(addresser.getPassword());
		etSendAccount.setText(addresser.getAccount());
		etSendPassword.setText(addresser.getPassword());
	}

	private void visibleDelete() {
		// Skips the first and last child rows. Each row in between must be a LinearLayout whose
		// child 1 is a RelativeLayout holding an EditText and then a delete ImageView. For
		// example, 6 children give i = 1 to 4. The send layout is indexed with the receive
		// layout's count, so both layouts need the same rows.
		for (int i = 1; i < llReceiveServer.getChildCount() - 1; i++) {
			LinearLayout ll = (LinearLayout) llReceiveServer.getChildAt(i);
			RelativeLayout rl = (RelativeLayout) ll.getChildAt(1);
			EditTextUtils.visibleDelete((EditText) rl.getChildAt(0), (ImageView) rl.getChildAt(1));

			ll = (LinearLayout) llSendServer.getChildAt(i);
			rl = (RelativeLayout) ll.getChildAt(1);
			EditTextUtils.visibleDelete((EditText) rl.getChildAt(0), (ImageView) rl.getChildAt(1));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_receive_type://接受类型
				PopupUtils.showPopupWindowServerType(this, tvReceiveType);
				break;
			case R.id.tv_title_right://完成
				// Validation runs before setProtocol, so the addresser is only changed once the
				// input passes. The button stays disabled until the handler answers, so another
				// tap cannot start a second login meanwhile.
				if (checkData()) {
					setProtocol();
					DialogManager.showProgressDialog(this, "\u6b63\u5728\u9a8c\u8bc1\u4e2d");
					tvTitleRight.setClickable(false);
					tvTitleRight.setTextColor(getResources().getColor(R.color.btn_unclickable));
					LoginUtils.login(this, addresser, handler);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 协议
	 */
	private void setProtocol() {
		// New objects are built on every confirm, so the earlier protocol values are replaced as a
		// whole.
		Protocol receive = new Protocol();
		Protocol send = new Protocol();
		//接受
		receive.name = StringManager.getStringByTv(tvReceiveType);
		receive.host = StringManager.getStringByTv(etReceiveServer);
		receive.port = StringManager.getStringByTv(etReceivePort);
		receive.ssl = cbReceiveSsl.isChecked();
		//发送
		send.name = StringManager.getString(R.string.smtp);
		send.host = StringManager.getStringByTv(etSendServer);
		send.port = StringManager.getStringByTv(etSendPort);
		send.ssl = cbSendSsl.isChecked();

		addresser.receiveProtocol = receive;
		addresser.sendProtocol = send;
	}

	/**
	 * Returns false at the first rule that fails. The rules are: any empty receive/send pair of
	 * server, account, password or port, then a receive account and then a send account that fail
	 * checkEmail.
	 */
	public boolean checkData() {
		if (isEmpty(etReceiveServer, etSendServer)) {
			return false;
		}

		if (isEmpty(etReceiveAccount, etSendAccount)) {
			return false;
		}

		if (isEmpty(etReceivePassword, etSendPassword)) {
			return false;
		}

		if (isEmpty(etReceivePort, etSendPort)) {
			return false;
		}

		if (!StringManager.checkEmail(etReceiveAccount)) {
			return false;
		}

		if (!StringManager.checkEmail(etSendAccount)) {
			return false;
		}

		return true;
	}

	/**
	 * True when either of the two fields is empty.
	 */
	public boolean isEmpty(TextView receive, TextView send) {
		return StringManager.isEmpty(receive) || StringManager.isEmpty(send);
	}
}
