/*
 * Shows a single talk with its praises and comments as the only row of the shared talks list.
 * load() runs on a worker thread: it shows the cached copy when there is one, and asks the server
 * only if isNetGet was "1" or nothing is cached. A server copy replaces the cache through keep()
 * and the row through show(). Pull-to-refresh calls the same load(), so without isNetGet a cached
 * talk is only shown again.
 */
package com.wr.ui;

import android.os.Bundle;

import com.cytenix.chatoa4government.R;
import com.dramero.ChatSDK;
import com.dramero.bean.UserInfo;
import com.dramero.db.WorkRingTalkDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.wr.adapter.TalkDetailAdapter;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 说说详情：一条说说（extra talkId）和它的赞、评论。先显示缓存里的，isNetGet 为 "1" 时再从服务器取。
 */
public class TDActivity extends TalkActivity {
	private TalkDetailAdapter adapter;
	private String talkId;
	private boolean fromServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wr_activity_talks);
		initViews(getString(R.string.wr_talk_detail));
		talkId = getIntent().getStringExtra("talkId");
		fromServer = "1".equals(getIntent().getStringExtra("isNetGet"));
		adapter = new TalkDetailAdapter(this);
		adapter.currentUserId = ChatSDK.getCurrentUser();
		adapter.setData(talks);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				load();
			}
		});
		load();
	}

	@Override
	protected void refresh() {
		adapter.refresh();
	}

	/**
	 * Clears and refills talks on the UI thread, so the list always holds exactly one talk.
	 */
	private void show(final UserInfo talk) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				talks.clear();
				talks.add(talk);
				refresh();
				mListView.onRefreshComplete();
			}
		});
	}

	private void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserInfo cached = WorkRingTalkDBWapper.getInstance().getTalkByTalkId(talkId);
				// A cached object with a null talk id counts as not cached.
				if (cached != null && cached.getTalkId() != null) {
					show(cached);
				}
				if (!fromServer && cached != null && cached.getTalkId() != null) {
					return;
				}
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("talkId", talkId));
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/getTalkV2.action", params, false);
				try {
					if (state.getState()) {
						UserInfo talk = parseTalk(state.resultData().getJSONObject("data"));
						keep(talk);
						show(talk);
						return;
					}
				} catch (Exception e) {
				}
				toast(state.getErrInfo());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				});
			}
		}).start();
	}
}
