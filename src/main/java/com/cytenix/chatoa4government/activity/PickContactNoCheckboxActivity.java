/*
 * Shows a plain list of users and returns the tapped one. contacts() collects users once into a
 * LinkedHashMap keyed by username. In group mode it uses the group's member map minus the current
 * user. Otherwise it takes all organisation users and then friends, dropping entries whose
 * username is null or starts with "item_". Because the map is keyed by username, a friend who is
 * also an organisation user appears once, at the position where the organisation list first put
 * them.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.Group;
import com.dramero.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选一个联系人（没有勾选框）：组织里的人和好友，isAtGroupMember() 为 true 时是 extra "groupId" 那个群除自己外的成员。
 * 点一个人返回 RESULT_OK，extra "userId" 是他的账号；子类改写 onListItemClick 做别的事。
 */
public class PickContactNoCheckboxActivity extends BaseActivity {

	/**
	 * Protected so subclasses can read items by position in their own onListItemClick.
	 */
	protected ContactAdapter contactAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_contact_no_checkbox);
		ListView listView = (ListView) findViewById(R.id.list);
		contactAdapter = new ContactAdapter(this, contacts());
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(position);
			}
		});
	}

	private List<User> contacts() {
		Map<String, User> users = new LinkedHashMap<String, User>();
		if (isAtGroupMember()) {
			Group group = ChatSDK.Instance().getGroup(getIntent().getStringExtra("groupId"));
			// An unknown group id gives an empty list rather than an error.
			if (group != null) {
				users.putAll(group.getMembersMap());
			}
			users.remove(ChatSDK.getCurrentUser());
		} else {
			add(users, ChatSDK.Instance().getAllUsers().values());
			add(users, ChatSDK.Instance().getAllFriends().values());
		}
		// Copies the values in insertion order. The list is built once and not reloaded while the
		// screen is open.
		return new ArrayList<User>(users.values());
	}

	private static void add(Map<String, User> users, Collection<User> more) {
		for (User user : more) {
			// 通讯录里的特殊入口（新的朋友、群组……）不是人
			if (user.getUsername() != null && !user.getUsername().startsWith("item_")) {
				users.put(user.getUsername(), user);
			}
		}
	}

	/** 是否只列出群成员（供 @ 选择） */
	public boolean isAtGroupMember() {
		// The base class always lists everyone. A subclass returns true to switch contacts() to
		// group members.
		return false;
	}

	protected void onListItemClick(int position) {
		// The position maps straight to the adapter's list, which is the list built by contacts().
		User user = contactAdapter.getItem(position);
		setResult(RESULT_OK, new Intent().putExtra("userId", user.getUsername()));
		finish();
	}

	protected static class ContactAdapter extends ArrayAdapter<User> {

		ContactAdapter(Context context, List<User> users) {
			super(context, R.layout.row_pick_contact, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so only the two text views are reset for each position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_pick_contact, parent, false);
			}
			User user = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(user.getNick());
			((TextView) convertView.findViewById(R.id.tv_accout)).setText(user.getUsername());
			return convertView;
		}
	}
}
