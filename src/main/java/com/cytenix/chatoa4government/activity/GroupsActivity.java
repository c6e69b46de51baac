/*
 * Shows the groups the current user belongs to as a list sorted by name. The list is reloaded from
 * ChatSDK on every onResume. The adapter wraps this same groups list, so clearing and refilling it
 * and then calling notifyDataSetChanged updates the rows. Tapping a row opens ChatActivity in
 * group-chat mode, and toAdd opens NewGroupActivity.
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
import com.dramero.ChatType;
import com.dramero.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 群组：列出我所在的群（ChatSDK 同步下来的），点一个群进入群聊，“新建群组”建群。
 */
public class GroupsActivity extends BaseActivity {

	/**
	 * Backing list of the adapter; a click position indexes it directly.
	 */
	private final List<Group> groups = new ArrayList<Group>();
	private GroupAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new GroupAdapter(this, groups);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Group group = groups.get(position);
				Intent intent = new Intent(GroupsActivity.this, ChatActivity.class);
				// ChatActivity receives the chat type as the enum ordinal, plus the group's id and
				// name.
				intent.putExtra("chatType", ChatType.GroupChat.ordinal());
				intent.putExtra("groupId", group.getGroupId());
				intent.putExtra("groupName", group.getGroupName());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 新建的群、别人拉我进的群在同步后才有，回到这个界面时重新列出
		groups.clear();
		groups.addAll(ChatSDK.Instance().getAllGroups().values());
		Collections.sort(groups, new Comparator<Group>() {
			@Override
			public int compare(Group a, Group b) {
				// String.valueOf turns a null name into "null", so such a group sorts as if it had
				// that name instead of throwing.
				return String.valueOf(a.getGroupName()).compareTo(String.valueOf(b.getGroupName()));
			}
		});
		adapter.notifyDataSetChanged();
		// The empty hint shows only when the reload found no groups.
		findViewById(R.id.tv_empty).setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void toAdd(View view) {
		startActivity(new Intent(this, NewGroupActivity.class));
	}

	private static class GroupAdapter extends ArrayAdapter<Group> {

		GroupAdapter(Context context, List<Group> groups) {
			super(context, R.layout.row_group, groups);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused: a new row is inflated only when no recycled view is passed in.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_group, parent, false);
			}
			Group group = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(group.getGroupName());
			((TextView) convertView.findViewById(R.id.tv_count)).setText("(" + group.getMembersMap().size() + ")");
			return convertView;
		}
	}
}
