/*
 * Shows activity on the user's own talks as a flat list, loaded first from the local cache and
 * then from the server. A worker thread fetches the rows, and parse() turns each JSON object into
 * a NewSituation that is written to the cache. show() then replaces the list contents on the UI
 * thread. Pull-to-refresh skips the cache and goes straight to the server. Any failure only shows
 * a toast and stops the refresh indicator.
 */
package com.wr.ui;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.dramero.bean.NewSituation;
import com.dramero.bean.UserImgs;
import com.dramero.db.WorkRingNewStuationWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.wr.adapter.NewSituastionAdapter;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 新的动态：别人在我的说说上点的赞、发的评论和回复，新的在前；点一行打开那条说说（TDActivity）。
 */
public class NSActivity extends BaseActivity {
	private static final int PAGE = 20;

	public CustomListView mListView;
	private final List<NewSituation> situations = new ArrayList<NewSituation>();
	private NewSituastionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wr_activity_list);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		mListView = (CustomListView) findViewById(R.id.lv_talks);
		adapter = new NewSituastionAdapter(this);
		adapter.setData(situations);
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
					// Runs on the worker thread and only posts the cached page to the UI thread,
					// so the server request starts without waiting for it to show.
					show(WorkRingNewStuationWapper.getInstance().getNewSituation("0", "", PAGE));
				}
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/newSituationListV2.action",
						new ArrayList<BasicNameValuePair>(), false);
				String err = state.getErrInfo();
				if (state.getState()) {
					try {
						JSONArray rows = state.resultData().getJSONArray("data");
						List<NewSituation> list = new ArrayList<NewSituation>();
						for (int i = 0; i < rows.length(); i++) {
							NewSituation ns = parse(rows.getJSONObject(i));
							WorkRingNewStuationWapper.getInstance().insertNewSituation(ns);
							list.add(ns);
						}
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
						Toast.makeText(NSActivity.this, error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	private void show(final List<NewSituation> list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				situations.clear();
				situations.addAll(list);
				adapter.refresh();
				mListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Reads one server row. newSituationId, id and talkId are required and throw when missing, so
	 * one bad row fails the whole load; the other fields fall back to empty strings. Each entry of
	 * the optional pics array becomes one UserImgs holding that address.
	 */
	private static NewSituation parse(JSONObject o) throws Exception {
		NewSituation ns = new NewSituation();
		ns.setNewSituationId(o.getString("newSituationId"));
		ns.setId(o.getString("id"));
		ns.setType(o.optString("type"));
		ns.setComments(o.optString("comments"));
		ns.setReplyTo(o.optString("replyTo"));
		ns.setReplyName(o.optString("replyName"));
		ns.setTalkId(o.getString("talkId"));
		ns.setTalkUserId(o.optString("talkUserId"));
		ns.setTalkUserName(o.optString("talkUserName"));
		ns.setTalk(o.optString("talk"));
		ns.setTime(o.optString("time"));
		ns.setUpdateTime(o.optString("updateTime"));
		JSONArray pics = o.optJSONArray("pics");
		for (int i = 0; pics != null && i < pics.length(); i++) {
			UserImgs img = new UserImgs();
			img.setUrls(pics.getString(i));
			ns.getUi().add(img);
		}
		return ns;
	}
}
