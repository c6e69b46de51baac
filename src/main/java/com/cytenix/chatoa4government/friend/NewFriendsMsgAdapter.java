/*
 * Shows friend requests, group join requests and their outcomes as list rows, and carries out the
 * accept and add actions behind each row's status button. getView picks a row's label and button
 * from the message's status. A pending group request is agreed in acceptInvitation, while other
 * clicks go to the hosting NewFriendsMsgActivity through agreeView or addView, so the context must
 * be that activity. add and acceptInvitation make their SDK calls on a new thread and show a
 * progress dialog meanwhile. They post dialog dismissal, toasts and button changes back to the UI
 * thread, and an agreed request is written back through the shared InviteMessgeDao.
 */
package com.cytenix.chatoa4government.friend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.InviteMessage;
import com.dramero.InviteMessage.InviteMesageStatus;
import com.dramero.UpdateTime;
import com.dramero.db.InviteMessgeDao;
import com.dramero.db.UserDao;
import com.dramero.util.HTTPUtil;
import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NewFriendsMsgAdapter extends ArrayAdapter<InviteMessage> {

	private Context context;
	/**
	 * Created once per adapter from the same context and used to persist the status changes made
	 * in acceptInvitation.
	 */
	private InviteMessgeDao messgeDao;

	public NewFriendsMsgAdapter(Context context, int textViewResourceId,
			List<InviteMessage> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		messgeDao = new InviteMessgeDao(context);
	}

	/**
	 * Rows are recycled: the holder is built once per inflated row and kept as its tag, so every
	 * property a branch below touches (visibility, text, enabled state, background) has to be set
	 * again for each position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.row_invite_msg, null);
			holder.avator = (ImageView) convertView.findViewById(R.id.avatar);
			holder.reason = (TextView) convertView.findViewById(R.id.message);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.status = (Button) convertView.findViewById(R.id.user_state);
			holder.groupContainer = (LinearLayout) convertView
					.findViewById(R.id.ll_group);
			holder.groupname = (TextView) convertView.findViewById(R.id.tv_groupName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String strAgree = context.getResources().getString(R.string.agree);
		final String strFriend = context.getResources().getString(R.string.Request_to_add_you_as_a_friend);
		final String strGroup = context.getResources().getString(R.string.Apply_to_the_group_of);
		final String strAdd = context.getResources().getString(R.string.add_to);
		final String strAdded = context.getResources().getString(R.string.Has_agreed_to);

		final String strRefused = context.getResources().getString(
				R.string.Has_refused_to);
		final String strAgreesRequest = context.getResources().getString(R.string.Has_agreed_to_your_friend_request);
		final InviteMessage msg = getItem(position);
		
		if (msg != null) {
			// A non-null group id marks a group-related message; the group row is hidden otherwise
			// so a recycled row does not keep showing an earlier group name.
			if(msg.getGroupId() != null){ //显示邀请消息的群信息
				holder.groupContainer.setVisibility(View.VISIBLE);
				holder.groupname.setText(msg.getGroupName());
			}else{
				holder.groupContainer.setVisibility(View.GONE);
			}
			// The sender's own reason is shown first and may be replaced below depending on the
			// status.
			holder.reason.setText(msg.getReason());
			holder.name.setText(msg.getFrom());
			holder.status.setVisibility(View.VISIBLE);
			// 设置状态
			if(msg.getStatus() == InviteMesageStatus.BEAGREED){
				holder.status.setVisibility(View.INVISIBLE);
				holder.reason.setText(strAgreesRequest);
			}else if(msg.getStatus() == InviteMesageStatus.BEINVITEED || msg.getStatus() == InviteMesageStatus.BEAPPLYED){ //别人发来的好友请求或者入群申请
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setEnabled(true);
				holder.status.setBackgroundResource(android.R.drawable.btn_default);
				holder.status.setText(strAgree);
				
				if(msg.getStatus() == InviteMesageStatus.BEINVITEED){
					// Friend requests fall back to the stock text only when the reason is null,
					// whereas group requests below also fall back on an empty reason; for example
					// an empty reason with group name Dev shows strGroup followed directly by Dev.
					if(msg.getReason() == null){
						holder.reason.setText(strFriend);
					}
					
				}else{ //入群申请
					if(TextUtils.isEmpty(msg.getReason())){
						holder.reason.setText(strGroup+msg.getGroupName());
					}
				}
				
				
				
				// A group invitation is agreed here; for a friend request the click hands only the
				// sender to the activity, which decides what agreeing does.
				final Button status = holder.status;
				holder.status.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (msg.getGroupId() != null) {
							acceptInvitation(status, msg);
							return;
						}
						((NewFriendsMsgActivity) context).agreeView(msg.getFrom());
					}
				});
			}else if(msg.getStatus() == InviteMesageStatus.AGREED){ //自己接受了别人的请求
				holder.status.setText(strAdded);
				holder.status.setBackgroundDrawable(null);
				// Disabling stops clicks, which also keeps a listener left on a recycled row from
				// firing.
				holder.status.setEnabled(false);
			}else if(msg.getStatus() == InviteMesageStatus.REFUSED){
				holder.status.setText(strRefused);
				holder.status.setBackgroundDrawable(null);
				holder.status.setEnabled(false);
			}else if(msg.getStatus() == InviteMesageStatus.ADDENABLED){
				// Unlike AGREED and REFUSED, this state stays clickable although drawn without a
				// button background; the click passes the sender id to the activity's addView.
				holder.status.setText(strAdd);
				holder.status.setBackgroundDrawable(null);
				holder.status.setEnabled(true);
				holder.status.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						((NewFriendsMsgActivity) context).addView(msg.getFrom());
					}
				});
			}
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView avator;
		TextView name;
		TextView reason;
		Button status;
		LinearLayout groupContainer;
		TextView groupname;
	}

	/**
	 * Refuses to add the current user or a user the SDK already returns, telling the user through
	 * the AlertDialog activity with a msg extra; otherwise sends the request on a background
	 * thread.
	 */
	void add(String mobile) {
		
		if(ChatSDK.Instance().getCurrentUser().equals(mobile)){ // 不能自己加自己
			String strAddmySelf = context.getString(R.string.not_add_myself);
			context.startActivity(new Intent(context, com.cytenix.chatoa4government.activity.AlertDialog.class).putExtra("msg",
					strAddmySelf));
			return;
		}
		if(ChatSDK.Instance().getUserByUserId(mobile) != null){ // 要添加的好友已在列表中
			
			String strIsFriend = context.getString(R.string.This_user_is_already_your_friend);
			context.startActivity(new Intent(context, com.cytenix.chatoa4government.activity.AlertDialog.class).putExtra("msg",
					strIsFriend));
			return;
		}
		
		final ProgressDialog pd = new ProgressDialog(context);
		
		String strSendAdd = context.getResources().getString(R.string.Is_sending_a_request);
		pd.setMessage(strSendAdd);
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		// addFriend runs off the main thread; the dialog, which an outside touch cannot close,
		// stays up until one of the three UI-thread callbacks below dismisses it: failed result,
		// success, or exception.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
						String strRequestAdd = context.getResources().getString(R.string.Add_a_friend);
						if(!ChatSDK.Instance().addFriend(mobile, "friends", "")){
							
							((NewFriendsMsgActivity) context).runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									String strFailure = context.getResources().getString(R.string.Request_add_buddy_failure);
									Toast.makeText(context,strFailure,Toast.LENGTH_LONG).show();
								}
							});
						// Returning here skips the success toast, since the failure callback has
						// already been queued.
						return;
						}
					
					((NewFriendsMsgActivity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							String strSuccess = context.getResources().getString(R.string.send_successful);
							Toast.makeText(context,strSuccess,Toast.LENGTH_LONG).show();
						}
					});
				} catch (Exception e) {
					((NewFriendsMsgActivity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							String strFailure = context.getResources().getString(R.string.Request_add_buddy_failure);
							// The exception text is appended straight after the failure string,
							// with no separator.
							Toast.makeText(context,
									strFailure + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
		
		
	}

	
	/**
	 * Agrees to a request and, on success, marks the message AGREED in memory and in the database
	 * and turns the button into a disabled label; each outcome dismisses the dialog on the UI
	 * thread.
	 */
	private void acceptInvitation(final Button button, final InviteMessage msg) {
		final ProgressDialog pd = new ProgressDialog(context);
		final String str4 = context.getResources().getString(R.string.Are_agree_with);
		final String str5 = context.getResources().getString(R.string.Has_agreed_to);
		final String str6 = context.getResources().getString(R.string.Agree_with_failure);

		pd.setMessage(str4);
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		new Thread(new Runnable() {
			public void run() {
				try {
					// A null group id means a friend request: after agreeFriend succeeds, the
					// friend list is refreshed from the current user's stored friend update time,
					// and if either step fails str6 is shown and the SDK is asked to refresh its
					// UI.
					if(msg.getGroupId() == null){ //同意好友请求

						if(!ChatSDK.Instance().agreeFriend(msg.getFrom(),"Friends","")){
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									Toast.makeText(context,str6,Toast.LENGTH_LONG).show();
									ChatSDK.Instance().freshUI();
								}

							});
							return;
						}

						UserDao dao = new UserDao(context);
						UpdateTime ut = dao.getUpdateTime(ChatSDK.getCurrentUser());
						// If no update-time record comes back, ut.getFriendLastTime() throws and
						// the catch below reports the failure.
						if(!com.dramero.ChatSDK.Instance().friendList2C(ut.getFriendLastTime())){
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									Toast.makeText(context,str6,Toast.LENGTH_LONG).show();
									ChatSDK.Instance().freshUI();
								}

							});
							return;
						}

						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
								button.setText(str5);
								msg.setStatus(InviteMesageStatus.AGREED);
								// 更新db
								ContentValues values = new ContentValues();
								// Status is stored as the enum's ordinal, so reordering
								// InviteMesageStatus would change what saved rows mean.
								values.put("status", msg.getStatus().ordinal());
								messgeDao.updateMessage(msg.getId(), values);
								button.setBackgroundDrawable(null);
								button.setEnabled(false);

							}
						});
					}else{ //同意加群申请
						
						// The result is held in a final local so the UI-thread runnable can read
						// it, while the SDK call itself stays on this background thread.
						final boolean agreed = ChatSDK.Instance().agreeGroup(msg.getGroupId(), msg.getFrom());
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
								if (!agreed) {
									Toast.makeText(context,str6,Toast.LENGTH_LONG).show();
									return;
								}
								button.setText(str5);
								msg.setStatus(InviteMesageStatus.AGREED);
								ContentValues values = new ContentValues();
								values.put("status", msg.getStatus().ordinal());
								messgeDao.updateMessage(msg.getId(), values);
								button.setBackgroundDrawable(null);
								button.setEnabled(false);
							}
						});
					}
				} catch (Exception e) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(context,
									str6 + e.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			}
		}).start();
	}


	private boolean accept(InviteMessage invite) {
		List<BasicNameValuePair> params = new ArrayList<>();

		// Sends the sender's id as reqmobile to app/acceptReq.action and returns the state of the
		// response.
		BasicNameValuePair nameValuePair = new BasicNameValuePair("reqmobile",invite.getFrom());
		params.add(nameValuePair);

		if (HTTPUtil.HTTPRequstionWrapper("app/acceptReq.action", params, false).getState()){
			return true;
		}else {
			return false;
		}
	}
}
