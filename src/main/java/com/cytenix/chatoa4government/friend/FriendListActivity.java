/*
 * Lists the user's friends from ChatSDK and opens FriendChatActivity for the one tapped, passing
 * that friend's details as extras. The list is rebuilt on every onResume, so changes made on other
 * screens show when the user comes back.
 */
package com.cytenix.chatoa4government.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.FriendChatActivity;
import com.cytenix.chatoa4government.adapter.ContactAdapter;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.db.AreaInfoWapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的朋友：同步来的好友（ChatSDK.getAllFriends），点一位打开他的资料页。
 */
public class FriendListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * The very list the adapter shows. It is changed in place and never replaced, so
	 * notifyDataSetChanged is enough to redraw it.
	 */
	private final List<User> friends = new ArrayList<User>();
	private ContactAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new ContactAdapter(this, R.layout.row_contact, friends);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 同意或删除好友后回到这里时重新列出
		friends.clear();
		// The friends arrive in the order that values() of getAllFriends' result gives them.
		friends.addAll(ChatSDK.Instance().getAllFriends().values());
		adapter.notifyDataSetChanged();
		// The empty-list text shows only when no friend was found.
		findViewById(R.id.tv_empty).setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = adapter.getItem(position);
		// The area extra is built from the friend's country, province and city ids through
		// AreaInfoWapper.
		startActivity(new Intent(this, FriendChatActivity.class).putExtra("userId", user.getUsername())
				.putExtra("userName", user.getNick()).putExtra("headUrl", user.getAvatar()).putExtra("sex", user.sex)
				.putExtra("area", AreaInfoWapper.getInstance().getAddress(user.countryId, user.provinceId, user.cityId))
				.putExtra("signature", user.sign));
	}
}
