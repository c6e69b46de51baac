/*
 * Shows the details of a one-to-one chat partner, found from the "userId" intent extra, and lets
 * the user view the avatar, search or clear the chat history, file a complaint and toggle a
 * per-user block setting. onCreate resolves the User through the chat SDK and finishes at once if
 * there is none; otherwise it binds and fills the views. The block switch state is read from
 * FriendDBWapper, and clicks write it back on a background thread, with the results posted to the
 * UI thread. Clearing history takes a round trip: a click starts a confirmation activity for a
 * result, and onActivityResult deletes only on RESULT_OK.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.SearchType;
import com.dramero.User;
import com.dramero.db.FriendDBWapper;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.complain.ComplainCreateActivity;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.util.List;

public class ChatDetailsActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ChatDetailsActivity";
	/**
	 * Ties the clear-history confirmation started in onClick to its handling in onActivityResult.
	 */
	private static final int REQUEST_CODE_CLEAR_ALL_HISTORY = 1;
	/**
	 * Set in onCreate only after the user is found, so it is not assigned when onCreate finishes
	 * early; cleared again in onDestroy.
	 */
	public static ChatDetailsActivity instance;
	private RelativeLayout clearAllHistory;
	private RelativeLayout searchAllHistory;
	private RelativeLayout rlComplain;
	private ImageView iv_head, iv_sex;
	private TextView tv_name, tv_accout;
	private String userId, userName;
	/**
	 * URI the image loader reports for iv_head when loading starts; it stays null when the avatar
	 * is empty, and it is passed on to ShowMeImage when the avatar is tapped.
	 */
	private String thumbUrl;
	private User user;
	// 阻塞消息
	private RelativeLayout rl_switch_block_chatmsg;
	// 阻塞开关的两种状态图标
	private ImageView iv_switch_block_chatmsg, iv_switch_unblock_chatmsg;
	/**
	 * Created lazily on the first toggle and reused for later ones.
	 */
	ProgressDialog progressDialog;
	String st = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("userName");
		user = ChatSDK.Instance().getUserByUserId(userId);
		// Finishing before setContentView matters because every view below is filled from user.
		if (user == null) {
			this.finish();
			return;
		}
		setContentView(R.layout.activity_chat_details);

		instance = this;
		searchAllHistory = (RelativeLayout) findViewById(R.id.search_all_history);
		clearAllHistory = (RelativeLayout) findViewById(R.id.clear_all_history);
		rlComplain = (RelativeLayout) findViewById(R.id.rl_complain);
		iv_head = (ImageView) findViewById(R.id.iv_avatar);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_accout = (TextView) findViewById(R.id.tv_accout);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);

		rl_switch_block_chatmsg = (RelativeLayout) findViewById(R.id.rl_switch_block_chatmsg);
		iv_switch_block_chatmsg = (ImageView) findViewById(R.id.iv_switch_block_chatmsg);
		iv_switch_unblock_chatmsg = (ImageView) findViewById(R.id.iv_switch_unblock_chatmsg);
		rl_switch_block_chatmsg.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.chat_name);
		tvTitle.setText(user.getNick());

		searchAllHistory.setOnClickListener(this);
		clearAllHistory.setOnClickListener(this);
		rlComplain.setOnClickListener(this);

		// Sets the initial block/unblock icon state before any click can read it.
		updateFriendSetting();

		iv_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    Intent intent = new Intent(ChatDetailsActivity.this,ShowMeImage.class);
			    // Hands over both the avatar URL and the thumbnail URI recorded by the loading
			    // listener.
			    intent.putExtra("headUrl",user.getAvatar());
			    intent.putExtra("thumbUrl",thumbUrl);
			    startActivity(intent);
			}
		});

		if (!TextUtils.isEmpty(user.getAvatar())) {
			// The requested URI is the avatar URL with "x200.jpg" appended, so an avatar of
			// ".../a" loads ".../ax200.jpg".
			ImageLoader.getInstance().displayImage(
					user.getAvatar() + "x200.jpg", iv_head,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String uri, View view) {
							// Stores the URI the loader has bound to this ImageView so the tap
							// handler can pass it on.
							thumbUrl = ImageLoader.getInstance().getLoadingUriForView((ImageView) view);
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
						}
						
						@Override
						public void onLoadingFailed(String uri, View view,
						        FailReason failReason) {
						    
						}
					});
		}

		tv_name.setText(user.getNick());
		tv_accout.setText("零距政务:" + user.getUsername());
		// Sex codes map as "1" to the female icon and "0" to the male icon; an empty or any other
		// value hides the icon.
		if (TextUtils.isEmpty(user.getSex())) {
			iv_sex.setVisibility(View.INVISIBLE);
		} else if (user.getSex().equals("1")) {
			iv_sex.setImageResource(R.drawable.ic_sex_female);
		} else if (user.getSex().equals("0")) {
			iv_sex.setImageResource(R.drawable.ic_sex_male);
		} else {
			iv_sex.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Starts a thread that at once posts to the UI thread, so the settings lookup and the icon
	 * update both run inside the posted runnable. A non-empty stored setting means blocked: the
	 * block icon is shown and the unblock icon hidden.
	 */
	protected void updateFriendSetting() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(!TextUtils.isEmpty(FriendDBWapper
									.getInstance().getSettingByUserId(userId))){
								iv_switch_block_chatmsg.setVisibility(View.VISIBLE);
								iv_switch_unblock_chatmsg.setVisibility(View.INVISIBLE);
							}else{
								iv_switch_block_chatmsg.setVisibility(View.INVISIBLE);
								iv_switch_unblock_chatmsg.setVisibility(View.VISIBLE);
							}
						}
					});
				} catch (Throwable e) {
					
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		getResources().getString(R.string.being_added);
		getResources().getString(R.string.is_quit_the_group_chat);
		getResources().getString(R.string.chatting_is_dissolution);
		getResources().getString(R.string.are_empty_group_of_news);
		getResources().getString(R.string.is_modify_the_group_name);

		// Only a confirmed dialog (RESULT_OK) clears history; a cancelled one leaves the messages
		// in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_CLEAR_ALL_HISTORY:
				// 清空消息
				clearChatHistory();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 清空消息历史记录
	 */
	public void clearChatHistory() {
	    // Empties the conversation's messages first, then deletes the conversation itself for this
	    // user as a one-to-one chat.
	    ChatSDK.Instance().getConversation(userId, ChatType.Chat).removeAllMessage();
	    ChatSDK.Instance().deleteConversation(userId, ChatType.Chat, true);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_switch_block_chatmsg:
			// A visible block icon means the user is currently blocked, so this branch deletes the
			// setting; the else branch inserts it.
			if (iv_switch_block_chatmsg.getVisibility() == View.VISIBLE) {
				if(progressDialog==null){
					progressDialog = new ProgressDialog(ChatDetailsActivity.this);
					progressDialog.setCanceledOnTouchOutside(false);
				}
				progressDialog.setMessage("正在设置");
				// The dialog is shown before the thread starts and dismissed in each of the three
				// outcomes: success, a false return, or a thrown Throwable.
				progressDialog.show();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The icons flip only when the database reports success; a false
							// return or an exception keeps the old state and shows a toast
							// instead.
							if(FriendDBWapper.getInstance().deleteSettingByUserId(userId)){
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										iv_switch_block_chatmsg.setVisibility(View.INVISIBLE);
										iv_switch_unblock_chatmsg.setVisibility(View.VISIBLE);
										progressDialog.dismiss();
									}
								});
									
							}else{
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(getApplicationContext(), "设置失败", 1)
												.show();
									}
								});
							}
						} catch (Throwable e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(getApplicationContext(), "设置失败", 1)
											.show();
								}
							});	
						}
					}
				}).start();
				// 取消阻塞消息
				
			} else {
				if(progressDialog==null){
					progressDialog = new ProgressDialog(ChatDetailsActivity.this);
					progressDialog.setCanceledOnTouchOutside(false);
				}
				progressDialog.setMessage("正在设置");
				progressDialog.show();
				// 阻塞消息
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Stores "1", and any non-empty value is what updateFriendSetting
							// reads as blocked.
							if(FriendDBWapper.getInstance().insertSettingByUserId(userId,"1")){
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										iv_switch_block_chatmsg.setVisibility(View.VISIBLE);
										iv_switch_unblock_chatmsg.setVisibility(View.INVISIBLE);
										progressDialog.dismiss();
									}
								});								
							}else{
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(getApplicationContext(), "设置失败", 1)
												.show();
									}
								});
							}
						} catch (Throwable e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(getApplicationContext(), "设置失败", 1)
											.show();
								}
							});
						}
					}
				}).start();
			}
			break;
		case R.id.search_all_history:
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("userName", userName);
			// The search type travels as an enum ordinal, so the receiver must map it back using
			// the same SearchType order.
			intent.putExtra("searchType",
					SearchType.SEARCH_FRIEND_HISTORY.ordinal());
			startActivity(intent);
			break;
			
		case R.id.clear_all_history:
			//清空聊天消息
			String st9 = getResources().getString(R.string.sure_to_empty_this_friend);
			// AlertDialog has no import here, so it resolves to an activity class in this package;
			// it is started for a result so onActivityResult sees the choice.
			Intent intent1 = new Intent(this, AlertDialog.class);
			intent1.putExtra("cancel", true);
			intent1.putExtra("titleIsCancel", true);
			intent1.putExtra("msg", st9);
			startActivityForResult(intent1,REQUEST_CODE_CLEAR_ALL_HISTORY);
			break;
		case R.id.rl_complain:
			Intent it = new Intent(this, ComplainCreateActivity.class);
			it.putExtra("CHATID", userId);
			// The complaint screen gets the partner's id and CHATTYPE as the string "0" from this
			// one-to-one details screen.
			it.putExtra("CHATTYPE", "0");
			it.putExtra("title", "投诉");
			startActivity(it);
			break;
		default:
			break;
		}
	}

	
    /**
     * Caches the per-row view lookups on a recycled row's tag, so findViewById runs only when a
     * row is first inflated.
     */
    private static class ViewHolder {

        ImageView imageView;
        TextView textView;
        ImageView badgeDeleteView;
    }

    /**
     * adapter
     */
    private class ChatAdapter extends ArrayAdapter<User> {

        /**
         * Layout resource id, inflated for each new row.
         */
        private int res;
        public boolean isInDeleteMode;
        private List<User> objects;

        /**
         * Replaces the list that getItem and getCount read; the list the ArrayAdapter superclass
         * was built with is left as it was.
         */
        public void setMembers(List<User> _members) {
            objects = _members;
        }

        public ChatAdapter(Context context, int resource, List<User> objects) {
            super(context, resource, objects);
            this.objects = objects;
            res = resource;
            isInDeleteMode = false;
        }

        @Override
        public User getItem(int position) {
            // Reads from the adapter's own list, so the position must be below objects.size().
            return objects.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates only when there is no recycled view, and stores the holder in the tag so
            // later calls reuse it.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(res,
                        null);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.iv_avatar);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.badgeDeleteView = (ImageView) convertView
                        .findViewById(R.id.badge_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // This lookup runs on every call, because the holder does not cache button_avatar.
            LinearLayout buttonAvatar = (LinearLayout) convertView
                    .findViewById(R.id.button_avatar);

            final User user = getItem(position);
            // Visibility is reset on each bind, since a recycled row keeps whatever visibility it
            // had before.
            convertView.setVisibility(View.VISIBLE);
            buttonAvatar.setVisibility(View.VISIBLE);
            holder.textView.setText(user.getNick());
            // The avatar is set from the user's username through UserUtils, not from the avatar
            // URL.
            UserUtils.setUserAvatar(getContext(), user.getUsername(), holder.imageView);
            return convertView;
        }

        @Override
        public int getCount() {
            return objects.size();
        }
    }
	
	@Override
	public void back(View view) {
		// Both exit paths set RESULT_OK, so the caller gets OK whether the user leaves with the
		// back view or with the system back key.
		setResult(RESULT_OK);
		super.back(view);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference so it no longer points at the destroyed activity.
		instance = null;
	}
}
