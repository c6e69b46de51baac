/*
 * Searches one source chosen by the searchType extra and lists the matches. Every text change
 * calls search, which stores the text in query, then runs find on a new thread to fill a list of
 * Result. Back on the UI thread the adapter is replaced only if the text still equals query. find
 * fills each Result with display text plus the chat type, id and name that onItemClick uses to
 * build the intent for the chat or the work-ring post.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Group;
import com.dramero.Message;
import com.dramero.SearchItem;
import com.dramero.SearchType;
import com.dramero.TextMessageBody;
import com.dramero.User;
import com.dramero.bean.UserInfo;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.WorkRingTalkDBWapper;
import com.wr.ui.TDActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面。extra searchType（SearchType 的序号）：SEARCH_FRIEND_HISTORY 查 userId 这位联系人的聊天记录，
 * SEARCH_CONTACT 查联系人，SEARCH_AllHISTORY 查哪些会话的记录里有这段文字（其它种类没有结果）。点一条打开那个会话。
 * SEARCH_WORKRING 查本地缓存的工作圈说说里有这段文字的（extra userName 为要搜的文字），点一条打开那条说说。
 */
public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/** 一条搜索结果：标题、内容和点它时打开的会话 */
	static class Result {
		/**
		 * title and content are what a row shows.
		 */
		String title, content;
		/**
		 * Null for work-ring results; onItemClick handles that type before reading chatType.
		 */
		ChatType chatType;
		/**
		 * For chats these are the user or group id and name. For work-ring results they hold the
		 * talk id and the poster's id.
		 */
		String id, name;
	}

	private SearchType searchType;
	private String userId, userName;
	private ResultAdapter adapter;
	/** 最后一次输入的文字；较早的搜索结果回来晚了就丢掉 */
	private volatile String query = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// The extra is an ordinal into SearchType. When it is missing, SEARCH_CONTACT is used.
		searchType = SearchType.values()[getIntent().getIntExtra("searchType", SearchType.SEARCH_CONTACT.ordinal())];
		userId = getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("userName");

		TextView title = (TextView) findViewById(R.id.tv_title);
		if (searchType == SearchType.SEARCH_FRIEND_HISTORY) {
			title.setText(getString(R.string.search_history_of, userName));
		} else if (searchType == SearchType.SEARCH_AllHISTORY) {
			title.setText(R.string.search_all_history);
		} else if (searchType == SearchType.SEARCH_CONTACT) {
			title.setText(R.string.search_contact);
		} else {
			title.setText(R.string.search_hint);
		}
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new ResultAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		EditText etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each change runs a new search on the trimmed text.
				search(s.toString().trim());
			}
		});
		if (searchType == SearchType.SEARCH_WORKRING) {
			// setText fires afterTextChanged, so a work-ring search starts at once with the text
			// passed in.
			etSearch.setText(userName);
		}
	}

	private void search(final String text) {
		query = text;
		// Empty input clears the list at once. It also sets query to empty, so any search still
		// running is dropped when it returns.
		if (TextUtils.isEmpty(text)) {
			adapter.clear();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Result> results = new ArrayList<Result>();
				// A failure is logged, and whatever results were collected before it are still
				// shown.
				try {
					find(text, results);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Drops stale results. For example, typing "ab" then "abc" starts two
						// threads; if the "ab" one returns last, query is "abc" and its list is
						// discarded.
						if (!text.equals(query)) {
							return;
						}
						adapter.clear();
						adapter.addAll(results);
					}
				});
			}
		}).start();
	}

	private void find(String text, List<Result> results) throws Exception {
		switch (searchType) {
		case SEARCH_FRIEND_HISTORY:
			for (Message message : ChatRecordWapper.getInstance().getRecordsByAllContent(userId, text)) {
				// Only text messages become results. Each row's title is "me" or the contact's
				// name, followed by the message time.
				if (message.getType() != Message.Type.TXT) {
					continue;
				}
				Result r = result(ChatType.Chat, userId, userName);
				r.title = (message.direct == Message.Direct.SEND ? getString(R.string.me) : userName) + "  "
						+ DateFormat.format("yyyy-MM-dd HH:mm", message.getMsgTime());
				r.content = ((TextMessageBody) message.getBody()).getMessage();
				results.add(r);
			}
			break;
		case SEARCH_AllHISTORY:
			// One result per one-to-one conversation containing the text. When the user is
			// unknown, the id is used as the title.
			for (SearchItem item : ChatRecordWapper.getInstance().getRecordsByAllContent(text)) {
				User user = ChatSDK.Instance().getUserByUserId(item.getUserId());
				Result r = result(ChatType.Chat, item.getUserId(), user == null ? item.getUserId() : user.getNick());
				r.title = r.name;
				r.content = getString(R.string.search_records_with, text);
				results.add(r);
			}
			// Group conversations are found the same way, falling back to the group id when the
			// group is unknown.
			for (SearchItem item : ChatRecordWapper.getInstance().getGroupRecordsByAllContent(text)) {
				Group group = ChatSDK.Instance().getGroup(item.getUserId());
				Result r = result(ChatType.GroupChat, item.getUserId(), group == null ? item.getUserId() : group.getGroupName());
				r.title = r.name;
				r.content = getString(R.string.search_records_with, text);
				results.add(r);
			}
			break;
		case SEARCH_CONTACT:
			for (User user : ChatSDK.Instance().getAllUsers().values()) {
				String name = user.getUsername();
				// Special entries in the user map are skipped, the same way as in the contact
				// picker.
				if (name == null || name.startsWith("item_")) {
					continue;
				}
				// A user matches when the text is a substring of the username or the nickname.
				if (name.contains(text) || (user.getNick() != null && user.getNick().contains(text))) {
					Result r = result(ChatType.Chat, name, user.getNick());
					r.title = user.getNick();
					r.content = name;
					results.add(r);
				}
			}
			break;
		case SEARCH_WORKRING:
			// Loads every cached talk, using the stored count as the limit, then filters them by
			// substring.
			for (UserInfo talk : WorkRingTalkDBWapper.getInstance().getTalk("0", "", (int) WorkRingTalkDBWapper.getInstance().getCount())) {
				if (talk.getTalk().contains(text)) {
					Result r = result(null, talk.getTalkId(), talk.getId());
					r.title = talk.getName();
					r.content = talk.getTalk();
					results.add(r);
				}
			}
			break;
		default:
			break;
		}
	}

	private static Result result(ChatType chatType, String id, String name) {
		Result r = new Result();
		r.chatType = chatType;
		r.id = id;
		r.name = name;
		return r;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Result r = adapter.getItem(position);
		// Handled first because work-ring results carry no chat type.
		if (searchType == SearchType.SEARCH_WORKRING) {
			startActivity(new Intent(this, TDActivity.class).putExtra("mobile", r.name).putExtra("talkId", r.id).putExtra("isNetGet", "1"));
			return;
		}
		Intent intent = new Intent(this, ChatActivity.class);
		// The chat type is passed as its ordinal, and the id and name go under group or user keys
		// to match it.
		intent.putExtra("chatType", r.chatType.ordinal());
		if (r.chatType == ChatType.GroupChat) {
			intent.putExtra("groupId", r.id);
			intent.putExtra("groupName", r.name);
		} else {
			intent.putExtra("userId", r.id);
			intent.putExtra("userName", r.name);
		}
		startActivity(intent);
	}

	private static class ResultAdapter extends ArrayAdapter<Result> {
		ResultAdapter(Context context) {
			super(context, R.layout.row_search_result, new ArrayList<Result>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_search_result, parent, false);
			}
			Result r = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(r.title);
			((TextView) convertView.findViewById(R.id.tv_content)).setText(r.content);
			return convertView;
		}
	}
}
