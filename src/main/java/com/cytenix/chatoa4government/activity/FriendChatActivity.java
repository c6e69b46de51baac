/*
 * Shows a user's profile from Intent extras, the logged-in user's own data, or the chat SDK's
 * contact lookup, and offers one action button. initData picks one of three cases. The viewer's
 * own profile hides the button. A known contact tags the button "1", which opens a one-to-one
 * chat. Any other user relabels the button and tags it "2", which sends a friend request on a
 * background thread. Long-pressing most text fields opens a copy menu with that field's text, and
 * tapping the avatar opens an image viewer.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.User;
import com.dramero.db.AreaInfoWapper;
import com.cytenix.chatoa4government.R;

public class FriendChatActivity extends BaseActivity implements OnClickListener {
	private String UserId;
	private String Name;
	private String sex, area;
	private Button btn_sendmsg;
	private TextView tv_name, tv_accout, tv_pubmail, tv_tel, tv_sign,
			tv_region, tv_dep, tv_mail;
	private ImageView iv_head;
	private ImageView iv_sex;
	private String thumbUrl, sign, headUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_friendchat);
		super.onCreate(savedInstanceState);
		// The order matters: views must be found before listeners are attached to them, and before
		// initData writes into them.
		initControl();
		setListener();
		initData();
	}

	protected void initView() {
	}

	protected void initControl() {
		btn_sendmsg = (Button) findViewById(R.id.btn_sendmsg);
		iv_head = (ImageView) findViewById(R.id.iv_avatar);
		tv_name = (TextView) findViewById(R.id.tv_name);
		// Each long-press handler returns true to consume the event, so no ordinary click follows
		// the long press.
		tv_name.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent(FriendChatActivity.this,
						ContextCopyMenu.class);
				intent.putExtra("content", tv_name.getText());
				startActivity(intent);
				return true;
			}
		});
		tv_accout = (TextView) findViewById(R.id.tv_accout);
		// A plain tap here passes the raw UserId under "tel", not the displayed "零距通:" prefixed
		// text.
		tv_accout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendChatActivity.this,
						ContextTelMenu.class);
				intent.putExtra("tel", UserId);
				startActivity(intent);
			}
		});
		tv_region = (TextView) findViewById(R.id.tv_region);
		tv_region.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent(FriendChatActivity.this,
						ContextCopyMenu.class);
				intent.putExtra("content", tv_region.getText());
				startActivity(intent);
				return true;
			}
		});
		tv_sign = (TextView) findViewById(R.id.tv_sign);
		tv_sign.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent(FriendChatActivity.this,
						ContextCopyMenu.class);
				intent.putExtra("content", tv_sign.getText());
				startActivity(intent);
				return true;
			}
		});
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_dep = (TextView) findViewById(R.id.tv_dep);
		tv_dep.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent(FriendChatActivity.this,
						ContextCopyMenu.class);
				intent.putExtra("content", tv_dep.getText());
				startActivity(intent);
				return true;
			}
		});
		tv_mail = (TextView) findViewById(R.id.tv_mail);
		tv_mail.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent(FriendChatActivity.this,
						ContextCopyMenu.class);
				intent.putExtra("content", tv_mail.getText());
				startActivity(intent);
				return true;
			}
		});
		tv_pubmail = (TextView) findViewById(R.id.tv_pubmail);
		tv_pubmail.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent(FriendChatActivity.this,
						ContextCopyMenu.class);
				intent.putExtra("content", tv_pubmail.getText());
				startActivity(intent);
				return true;
			}
		});
		tv_tel = (TextView) findViewById(R.id.tv_tel);
	}

	protected void setListener() {
		btn_sendmsg.setOnClickListener(this);
	}

	protected void initData() {
		// Any of these extras may be null; only UserId is checked, and the rest are shown or
		// forwarded as they are.
		UserId = getIntent().getStringExtra("userId");
		Name = getIntent().getStringExtra("userName");
		headUrl = getIntent().getStringExtra("headUrl");
		sex = getIntent().getStringExtra("sex");
		area = getIntent().getStringExtra("area");
		sign = getIntent().getStringExtra("signature");
		iv_head.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendChatActivity.this,ShowMeImage.class);
				// headUrl comes straight from the Intent, so the viewer receives null when no
				// "headUrl" extra was given, even for a known contact.
				intent.putExtra("headUrl", headUrl);
				startActivity(intent);

			}
		});

		// "1" shows the female icon and "0" the male icon; null, empty or any other value such as
		// "2" hides the icon.
		if (TextUtils.isEmpty(sex)) {
			iv_sex.setVisibility(View.INVISIBLE);
		} else if (sex.equals("1")) {
			iv_sex.setImageResource(R.drawable.ic_sex_female);
		} else if (sex.equals("0")) {
			iv_sex.setImageResource(R.drawable.ic_sex_male);
		} else {
			iv_sex.setVisibility(View.INVISIBLE);
		}
		if (TextUtils.isEmpty(UserId)) {
			// finish() does not return early, but the remaining branches are skipped, so no
			// profile data is filled in.
			finish();
		} else if (UserId.equals(COMMON_DATA.myUserInfo.username)) {
			tv_name.setText(COMMON_DATA.myUserInfo.nick);
			String account = "零距通:" + COMMON_DATA.myUserInfo.username;
			tv_accout.setText(account);
			btn_sendmsg.setVisibility(View.INVISIBLE);
			if (!TextUtils.isEmpty(COMMON_DATA.myUserInfo.avatar)) {
				ImageLoader.getInstance().displayImage(
						COMMON_DATA.myUserInfo.avatar, iv_head);
			}
			String address = AreaInfoWapper.getInstance().getAddress(
					COMMON_DATA.myUserInfo.countryId,
					COMMON_DATA.myUserInfo.provinceId,
					COMMON_DATA.myUserInfo.cityId);
			tv_region.setText(address);
			tv_sign.setText(COMMON_DATA.myUserInfo.sign);
		} else {
			// A non-null result means the user is in the SDK's contacts; their stored data is used
			// instead of the Intent extras.
			if (ChatSDK.Instance().getUserByUserId(UserId) != null) {
				User user = ChatSDK.Instance().getUserByUserId(UserId);
				tv_name.setText(user.getNick());
				String account = "零距通:" + UserId;
				tv_accout.setText(account);
				if (!TextUtils.isEmpty(user.getAvatar())) {
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							iv_head);
				}
				// A countryId that is empty or the literal string "null" leaves the region blank
				// rather than asking AreaInfoWapper for an address.
				String address = !TextUtils.isEmpty(user.countryId)
						&& !user.countryId.equals("null") ? AreaInfoWapper
						.getInstance().getAddress(user.countryId,
								user.provinceId, user.cityId) : "";
				tv_region.setText(address);
				// The literal string "null" is treated the same as a missing signature.
				if (TextUtils.isEmpty(user.sign)
						|| user.sign.equals("null")) {
					tv_sign.setText("");
				} else {
					tv_sign.setText(user.sign);
				}
				// onClick reads this tag to choose chat over friend request.
				btn_sendmsg.setTag("1");
			} else {
				// For users not in the contact list, the Intent extras are shown directly, and
				// area is displayed as given without any address lookup.
				tv_name.setText(Name);
				String account = "零距通:" + UserId;
				tv_accout.setText(account);
				btn_sendmsg.setText("添加好友");
				btn_sendmsg.setTag("2");
				if (!TextUtils.isEmpty(headUrl))
					ImageLoader.getInstance().displayImage(headUrl, iv_head);
				String address = area;
				tv_region.setText(address);
				tv_sign.setText(sign);

			}

		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_sendmsg) {
			// Tag "1" marks a known contact; any other tag, here only "2", sends a friend request
			// instead.
			if ("1".equals(v.getTag().toString())) {
				// The user is looked up again here. If they were removed from the contact list
				// since initData ran, the name shown on screen is passed instead.
				User user = ChatSDK.Instance().getUserByUserId(UserId);
				Intent intent = new Intent(FriendChatActivity.this,
						ChatActivity.class);
				// The chat type is passed as its enum ordinal, an int, rather than the enum
				// itself.
				intent.putExtra("chatType", ChatType.Chat.ordinal());
				intent.putExtra("userId", UserId);
				intent.putExtra("userName", user != null ? user.getNick()
						: tv_name.getText().toString());
				startActivity(intent);
			} else {
				// Touching outside does not dismiss the dialog; each outcome path below dismisses
				// it.
				final ProgressDialog pd = new ProgressDialog(this);
				String stri = getResources().getString(
						R.string.Is_sending_a_request);
				pd.setMessage(stri);
				pd.setCanceledOnTouchOutside(false);
				pd.show();
				// addFriend runs off the UI thread, and every result is posted back with
				// runOnUiThread because the dialog and toasts must be handled on the UI thread.
				new Thread(new Runnable() {
					public void run() {

						try {
							String s = getResources().getString(
									R.string.Add_a_friend);
							// A false return is reported as a failed request, and no exception
							// message is added.
							if (!ChatSDK.Instance().addFriend(UserId, "friends",
									"")) {
								runOnUiThread(new Runnable() {
									public void run() {
										pd.dismiss();
										String s2 = getResources().getString(
												R.string.Request_add_buddy_failure);
										Toast.makeText(
												getApplicationContext(), s2,
												Toast.LENGTH_LONG).show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										pd.dismiss();
										String s1 = getResources().getString(
												R.string.send_successful);
										Toast.makeText(FriendChatActivity.this,
												s1, Toast.LENGTH_LONG).show();
									}
								});
							}

						} catch (final Throwable e) {
							// Any Throwable, errors included, ends the same way, with the
							// exception message appended to the failure text.
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									String s2 = getResources().getString(
											R.string.Request_add_buddy_failure);
									Toast.makeText(FriendChatActivity.this,
											s2 + e.getMessage(),
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}).start();
			}

		}

	}

}
