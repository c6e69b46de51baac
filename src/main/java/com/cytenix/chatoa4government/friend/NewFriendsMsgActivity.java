/*
 * Shows friend requests and contacts who can be added as friends, and lets the user accept a
 * request or send one. onCreate fills invitemsgs from InviteMessgeDao, binds it to
 * NewFriendsMsgAdapter, then starts one worker thread. That thread first fetches pending requests
 * as BEINVITEED entries and records their mobiles in mapInvitemsgs. It then reads the phone's
 * contacts, asks the server which numbers are registered and adds them as ADDENABLED entries,
 * skipping numbers already in mapInvitemsgs. agreeView, addView and onActivityResult share
 * currentUserId and run the ChatSDK calls off the UI thread, reporting the outcome through a
 * ProgressDialog and a Toast.
 */
package com.cytenix.chatoa4government.friend;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.InviteMessage;
import com.dramero.UpdateTime;
import com.dramero.User;
import com.dramero.db.InviteMessgeDao;
import com.dramero.db.UserDao;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.AlertDialog;
import com.cytenix.chatoa4government.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请与通知
 */
public class NewFriendsMsgActivity extends BaseActivity {
	/**
	 * Filled on the UI thread with what the background loader in onCreate fetches, and handed to
	 * the adapter, which shows this same list object.
	 */
	private ListView listView;
	/**
	 * Only changed inside runOnUiThread blocks, so the adapter never sees it change off the UI
	 * thread.
	 */
	private List<InviteMessage> invitemsgs = new ArrayList<InviteMessage>();
	/**
	 * Request codes that onActivityResult checks; an activity started for a group choice must use
	 * one of these and return a departmentId extra.
	 */
	public static final int RESULT_CODE_SELECT_USERGROUP_AGREE =1;
    public static final int RESULT_CODE_SELECT_USERGROUP_ADD =2;
    /**
     * Target user of the last agreeView or addView call; onActivityResult and the worker threads
     * read this field rather than a copy.
     */
    private String currentUserId;
    /**
     * Package-private, so the worker-thread callbacks can call notifyDataSetChanged after the list
     * grows.
     */
    NewFriendsMsgAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friends_msg2c);
        listView = (ListView) findViewById(R.id.list);
        // the group invitations kept by ChatSDK.callbackInvitedGroup
        invitemsgs.addAll(new InviteMessgeDao(this).getMessagesList());
        // 获取好友申请信息
       adapter = new NewFriendsMsgAdapter(this, 1, invitemsgs);
        listView.setAdapter(adapter);
		// Both loaders run in order on one thread; getFindNewFriendList relies on mapInvitemsgs
		// already holding the request senders added by refleshInviteMessageList.
		new Thread(new Runnable() {
			public void run() {
				refleshInviteMessageList(invitemsgs);
				getFindNewFriendList(invitemsgs);
			}
		}).start();
    }


    /**
     * Runs on the worker thread and blocks on the request. When state is false nothing changes.
     * Each data object becomes an InviteMessage whose strId, from and chatId are all the "mobile"
     * value, with "name" as the reason. Entries are added to the list in one batch on the UI
     * thread.
     */
    public void refleshInviteMessageList(final List<InviteMessage> list) {
        final List<InviteMessage> received = new ArrayList<InviteMessage>();
        List<BasicNameValuePair> params = new ArrayList();
		// Posts no parameters; the response's jsonObject must carry a "data" array, or
		// getJSONArray throws and the catch below drops the whole batch.
		HttpRequestionState state =HTTPUtil.HTTPRequstionWrapper("app/requestList.action", params, false, false);
        if (state.getState()) {
            try {
                JSONArray jsonList = state.jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject rs = jsonList.getJSONObject(i);
                    InviteMessage inviteMessage = new InviteMessage();
                    // getString throws JSONException if "mobile" or "name" is missing. Earlier
                    // entries are then already in mapInvitemsgs, but none reach the list, because
                    // the runOnUiThread call below is skipped.
                    String username=rs.getString("mobile");
                    inviteMessage.setStrId(username);
                    inviteMessage.setFrom(username);
                    inviteMessage.setReason(rs.getString("name"));
                    inviteMessage.setChatId(username);
                    inviteMessage.setStatus(InviteMessage.InviteMesageStatus.BEINVITEED);
                    received.add(inviteMessage);
                    // Keyed by mobile, so a duplicate mobile keeps only its last message here
                    // while both are added to the list.
                    mapInvitemsgs.put(username,inviteMessage);
                }
                // The list must be changed and the adapter notified on the UI thread.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        list.addAll(received);
                        adapter.notifyDataSetChanged();

                    }
                });
            } catch (JSONException e) {}
        }
    }

    /**
     * Ends this screen; the layout's back control is assumed to call this handler.
     */
    @Override
    public void back(View view) {
        finish();
    }


	/**
	 * Accepts a request into the fixed "friends" group. On success it re-syncs the friend list
	 * from the stored friend update time. Only if both calls succeed is str6 shown; otherwise str7
	 * is shown. The Toast and freshUI run on the UI thread.
	 */
	public void agreeView(String _currentUserId) {
		currentUserId=_currentUserId;
		final ProgressDialog pd = new ProgressDialog(this);
		final String str5 = getResources().getString(R.string.Are_agree_with);
		final String str6 = getResources().getString(R.string.Has_agreed_to);
		final String str7 = getResources().getString(R.string.Agree_with_failure);
		pd.setMessage(str5);
		// A touch outside cannot dismiss the dialog; every path in the worker dismisses it.
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Blocking SDK call; it is kept on this worker thread so the UI stays
					// responsive while it runs.
					boolean success = ChatSDK.Instance().agreeFriend(currentUserId, "friends","");
					if (!success) {
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
								Toast.makeText(NewFriendsMsgActivity.this, str7, Toast.LENGTH_LONG).show();
								ChatSDK.Instance().freshUI();
							}
						});
						return ;
					}
					else {
						// The friend list is pulled only after a successful agree, starting from
						// the last friend sync time saved for the current user.
						UpdateTime updateTime = new UserDao(NewFriendsMsgActivity.this).getUpdateTime(ChatSDK.getCurrentUser());
						boolean success1 = ChatSDK.Instance().friendList2C(updateTime.getFriendLastTime());
						if(!success1){

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                    Toast.makeText(NewFriendsMsgActivity.this, str7, Toast.LENGTH_LONG).show();
                                    ChatSDK.Instance().freshUI();
                                }
                            });
						    return;
                        }else{
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                    Toast.makeText(NewFriendsMsgActivity.this, str6, Toast.LENGTH_LONG).show();
                                    ChatSDK.Instance().freshUI();
                                }
                            });
						}
					}
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(NewFriendsMsgActivity.this, str7 + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

      /**
       * Request code passed to PermissionTool when READ_CONTACTS is checked in
       * getFindNewFriendList.
       */
      public static final int REQUEST_GRANTED = 1001;
    /**
     * Comma-joined, normalized contact numbers sent to findRegister, for example
     * "15550100,15550101".
     */
    private String phoneNums;
    /**
     * Normalized number to contact User; when two contacts share a number, the later one
     * overwrites the earlier.
     */
    private HashMap<String, User> telphoneMap;
    /**
     * Mobiles of users who already sent a request. The initializer runs at construction, so the
     * map exists before onCreate starts the worker thread.
     */
    private Map<String,InviteMessage> mapInvitemsgs =new HashMap<>();
    /**
     * Sends a request into the "friends" group. It runs on the UI thread up to the dialog, then
     * the SDK call runs on a worker thread.
     */
    public void addView( String _currentUserId) {

        currentUserId=_currentUserId;
        // Rejecting yourself or an existing friend opens AlertDialog with a message and returns
        // before any network call.
        if(ChatSDK.Instance().getCurrentUser().equals(currentUserId))
        {
            String st1 = getString(R.string.not_add_myself);
            startActivity(new Intent(NewFriendsMsgActivity.this, AlertDialog.class).putExtra("msg", st1));
            return;
        }
        if(ChatSDK.Instance().getUserByUserId(currentUserId)!=null)
        {
            String st1 = getString(R.string.This_user_is_already_your_friend);
            startActivity(new Intent(NewFriendsMsgActivity.this, AlertDialog.class).putExtra("msg", st1));
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        String stri = getResources().getString(R.string.Is_sending_a_request);
        progressDialog.setMessage(stri);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {

                try {
                    String str1 = getResources().getString(R.string.Add_a_friend);
                    // The third argument is always empty here; success and failure each end in a
                    // Toast, but freshUI is not called on these paths.
                    boolean success = ChatSDK.Instance().addFriend(currentUserId, "friends","");
                    if (!success) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                String st2 = getResources().getString(R.string.Request_add_buddy_failure);
                                Toast.makeText(NewFriendsMsgActivity.this, st2, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            String st4 = getResources().getString(R.string.send_successful);
                            Toast.makeText(NewFriendsMsgActivity.this, st4, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            String st2 = getResources().getString(R.string.Request_add_buddy_failure);
                            Toast.makeText(NewFriendsMsgActivity.this, st2 + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();

    }
    /**
     * Only RESULT_OK results are handled, and data is then expected to carry a "departmentId"
     * extra naming the group the user chose.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK ) {

            // Same flow as addView, but it targets the chosen group instead of "friends" and
            // reuses currentUserId from the earlier call.
            if(requestCode == RESULT_CODE_SELECT_USERGROUP_ADD){
                String userGroupId = data.getStringExtra("departmentId");

                // The self and existing-friend checks are repeated because currentUserId may have
                // changed since the group picker was opened.
                if(ChatSDK.Instance().getCurrentUser().equals(currentUserId))
                {
                    String st1 = getString(R.string.not_add_myself);
                    startActivity(new Intent(NewFriendsMsgActivity.this, AlertDialog.class).putExtra("msg", st1));
                    return;
                }
                if(ChatSDK.Instance().getUserByUserId(currentUserId)!=null)
                {
                    String st1 = getString(R.string.This_user_is_already_your_friend);
                    startActivity(new Intent(NewFriendsMsgActivity.this, AlertDialog.class).putExtra("msg", st1));
                    return;
                }


                final ProgressDialog progressDialog = new ProgressDialog(this);
                String stri = getResources().getString(R.string.Is_sending_a_request);
                progressDialog.setMessage(stri);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            String str1 = getResources().getString(R.string.Add_a_friend);
                            // userGroupId is captured by the anonymous Runnable, so it must stay
                            // effectively final.
                            boolean success = ChatSDK.Instance().addFriend(currentUserId, userGroupId,"");
                            if (!success) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        String st2 = getResources().getString(R.string.Request_add_buddy_failure);
                                        Toast.makeText(NewFriendsMsgActivity.this, st2, Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    String st4 = getResources().getString(R.string.send_successful);
                                    Toast.makeText(NewFriendsMsgActivity.this, st4, Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (final Exception e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    String st2 = getResources().getString(R.string.Request_add_buddy_failure);
                                    Toast.makeText(NewFriendsMsgActivity.this, st2 + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();

            }
            else if(requestCode == RESULT_CODE_SELECT_USERGROUP_AGREE){

			// Same flow as agreeView, but it agrees into the chosen group before re-syncing the
			// friend list.
			final String userGroupId = data.getStringExtra("departmentId");
			final ProgressDialog pd = new ProgressDialog(this);
			final String str5 = getResources().getString(R.string.Are_agree_with);
			final String str6 = getResources().getString(R.string.Has_agreed_to);
			final String str7 = getResources().getString(R.string.Agree_with_failure);
			pd.setMessage(str5);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			new Thread(new Runnable() {
                public void run() {
                    try {
                        boolean success = ChatSDK.Instance().agreeFriend(currentUserId, userGroupId,"");
                        if (!success) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                    Toast.makeText(NewFriendsMsgActivity.this, str7, Toast.LENGTH_LONG).show();
                                    ChatSDK.Instance().freshUI();
                                }
                            });
                            return;
                        }
                        UpdateTime updateTime = new UserDao(NewFriendsMsgActivity.this).getUpdateTime(ChatSDK.getCurrentUser());
                        // A failed sync is reported as an agree failure, although agreeFriend
                        // already succeeded.
                        boolean success1 = ChatSDK.Instance().friendList2C(updateTime.getFriendLastTime());
                        if (!success1) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                    Toast.makeText(NewFriendsMsgActivity.this, str7, Toast.LENGTH_LONG).show();
                                    ChatSDK.Instance().freshUI();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    Toast.makeText(NewFriendsMsgActivity.this, str6, Toast.LENGTH_LONG).show();
                                    ChatSDK.Instance().freshUI();
                                }
                            });
                        }
                    } catch (final Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                Toast.makeText(NewFriendsMsgActivity.this, str7 + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
            }
        }
    }

    /**
     * Runs on the worker thread after refleshInviteMessageList. If READ_CONTACTS is not granted,
     * PermissionTool returns false and nothing is loaded. Otherwise it sends every contact number
     * to findRegister and adds the registered users it gets back.
     */
    private void getFindNewFriendList(final List<InviteMessage> list) {

        if (!PermissionTool.checkPermissionX(this, REQUEST_GRANTED, Manifest.permission.READ_CONTACTS)) return;
        List<User> userList = new ArrayList<User>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };
        // Sorted by display name with localized collation. The projection holds only the name and
        // number columns, read below by their raw names ("data1" is the column behind
        // Phone.NUMBER).
        Cursor cursor = getContentResolver().query(uri, projection, null, null, "display_name COLLATE LOCALIZED ASC");
        while (cursor.moveToNext()) {
            String nick = cursor.getString(cursor.getColumnIndex("display_name"));
            String uname = cursor.getString(cursor.getColumnIndex("data1"));
            // 去掉空格
            uname = uname.trim();
            uname = uname.replace(" ", "");//删除所有字符串中的空格
            uname = uname.replace("+", "");

            User user = new User();
            user.setNick(nick);
            user.setUsername(String.valueOf(uname));
            userList.add(user);
        }
        cursor.close();

        phoneNums = new String();
        telphoneMap = new HashMap<String, User>();
        // Copies each contact into telphoneMap and joins the numbers; the first number has no
        // leading comma, so [A, B, C] gives "A,B,C".
        for (int i = 0; i < userList.size(); i++) {
            User user = new User();
            user.setNick(userList.get(i).getNick());
            user.setUsername(userList.get(i).getUsername());
            telphoneMap.put(user.getUsername(), user);
            if (i == 0) {
                phoneNums = userList.get(i).getUsername();
            } else {
                phoneNums = phoneNums + "," + userList.get(i).getUsername();
            }
        }

        List<BasicNameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("mobiles", phoneNums));
        // Blocks on the request; if state is false no entries are added.
        HttpRequestionState state =HTTPUtil.HTTPRequstionWrapper("app/findRegister.action", params, false, false);
        if (state.getState()) {
            try {
                final List<InviteMessage> found = new ArrayList<InviteMessage>();
                JSONArray jsonList = state.jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject rs = jsonList.getJSONObject(i);
                    String mobile=rs.getString("mobile");
                    // headUrl and name are required: getString throws if either is missing, and
                    // the catch then drops the whole batch.
                    String url=rs.getString("headUrl");
                    String name=rs.getString("name");

                    // skip myself and users who already sent a request
                    if(!mobile.equals(COMMON_DATA.myUserInfo.username) && !mapInvitemsgs.containsKey(mobile)) {
                        InviteMessage inviteMessage = new InviteMessage();

                        inviteMessage.setFrom(mobile);
                        // There is no server time for these entries, so each one is stamped with
                        // the time it was found.
                        inviteMessage.setTime(System.currentTimeMillis());
                        inviteMessage.setStatus(InviteMessage.InviteMesageStatus.ADDENABLED);
                        found.add(inviteMessage);
                    }
                }
                // The list must be changed and the adapter notified on the UI thread.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        list.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

}
