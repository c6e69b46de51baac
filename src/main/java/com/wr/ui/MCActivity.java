/*
 * Lists the user's collection entries, first from the local cache and then from the server,
 * replacing the whole list each time. Loading runs on a plain worker thread. Results go to show(),
 * which swaps the contents of collections on the UI thread and tells the adapter. Opening the
 * screen shows the cache first, while pull-to-refresh goes to the server only. Server rows are
 * parsed with TalkActivity.parseTalk and written to the cache as they are read.
 */
package com.wr.ui;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.dramero.bean.UserInfo;
import com.dramero.db.WorkRingCollectionWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.wr.adapter.MyCollectionAdapter;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏：收藏的文字和图片，新的在前；删除在 MyCollectionAdapter 的行里。
 */
public class MCActivity extends BaseActivity {
	private static final int PAGE = 20;

	public CustomListView mListView;
	/**
	 * Handed to the adapter once. After that it is only cleared and refilled on the UI thread,
	 * never replaced.
	 */
	private final List<UserInfo> collections = new ArrayList<UserInfo>();
	private MyCollectionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wr_activity_list);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.wr_collection);
		mListView = (CustomListView) findViewById(R.id.lv_talks);
		adapter = new MyCollectionAdapter(this);
		adapter.setData(collections);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				load(false);
			}
		});
		load(true);
	}

	/** 先显示缓存（withCache 时），再从服务器取，存入缓存 */
	private void load(final boolean withCache) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (withCache) {
					show(WorkRingCollectionWapper.getInstance().getCollection("0", "", PAGE));
				}
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/collectionListV2.action",
						new ArrayList<BasicNameValuePair>(), false);
				String err = state.getErrInfo();
				if (state.getState()) {
					try {
						JSONArray rows = state.resultData().getJSONArray("data");
						List<UserInfo> list = new ArrayList<UserInfo>();
						for (int i = 0; i < rows.length(); i++) {
							UserInfo collection = TalkActivity.parseTalk(rows.getJSONObject(i));
							WorkRingCollectionWapper.getInstance().insertCollection(collection);
							list.add(collection);
						}
						// Replaces whatever the cache showed, even when the server list is empty.
						show(list);
						return;
					} catch (Exception e) {
						err = "网络错误";
					}
				}
				final String error = err;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
						Toast.makeText(MCActivity.this, error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	private void show(final List<UserInfo> list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				collections.clear();
				collections.addAll(list);
				adapter.refresh();
				mListView.onRefreshComplete();
			}
		});
	}
}
