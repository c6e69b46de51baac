/*
 * Shared base for screens that show talks. Subclasses call initViews() after setContentView(),
 * hand talks to their adapter, implement refresh(), and then load data, usually through
 * loadTalks(). talks is only changed on the UI thread, while every network and cache call runs on
 * a new worker thread that posts its results back. Rows call setFriendNO() before showKeyboard()
 * so the comment box knows which talk and comment it answers.
 */
package com.wr.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.dramero.bean.Msg;
import com.dramero.bean.MsgSet;
import com.dramero.bean.Praise;
import com.dramero.bean.UserImgs;
import com.dramero.bean.UserInfo;
import com.dramero.db.WorkRingCommentDBWapper;
import com.dramero.db.WorkRingPraiseDBWapper;
import com.dramero.db.WorkRingTalkDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作圈里显示说说的界面（工作圈、个人中心、说说详情）共有的部分：说说列表 mListView，
 * 底部的评论框（setFriendNO 记下评论哪条说说、回复哪条评论，showKeyboard/hideKeyboard 打开、收起），
 * 以及从服务器取说说、存入本地缓存。
 */
public abstract class TalkActivity extends BaseActivity {
	static final int PAGE = 10;

	public CustomListView mListView;
	/** 列表显示的说说，适配器直接持有它 */
	protected final List<UserInfo> talks = new ArrayList<UserInfo>();
	private View commentBar;
	private EditText etComment;
	/** 评论的是 talks 中的哪一行，回复的是它的第几条评论（-1：直接评论说说） */
	private int talkRow = -1, commentIndex = -1;
	/** 点击的位置（屏幕坐标），打开评论框后列表滚到它的下面露出来 */
	private Rect clickedRect;

	/** 通知适配器数据变了 */
	protected abstract void refresh();

	/** 设好标题、列表和评论框 */
	protected void initViews(String title) {
		((TextView) findViewById(R.id.tv_title)).setText(title);
		mListView = (CustomListView) findViewById(R.id.lv_talks);
		commentBar = findViewById(R.id.ll_comment_bar);
		etComment = (EditText) findViewById(R.id.et_comment);
		findViewById(R.id.btn_send_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
	}

	/**
	 * rowPosition indexes talks, and a negative commentIdx means a comment on the talk itself. The
	 * rectangle may be null, which skips scrolling. Nothing is checked here; the ranges are
	 * checked where the values are used.
	 */
	public void setFriendNO(int rowPosition, int commentIdx, Rect clickedViewOnScreen) {
		talkRow = rowPosition;
		commentIndex = commentIdx;
		clickedRect = clickedViewOnScreen;
	}

	/** 被回复的评论；直接评论说说时为 null */
	private Msg replyTo() {
		// A negative comment index, or a row outside talks (for example after the list was
		// reloaded), means a plain comment on the talk.
		if (commentIndex < 0 || talkRow < 0 || talkRow >= talks.size()) {
			return null;
		}
		return talks.get(talkRow).getPos(commentIndex);
	}

	public void showKeyboard() {
		Msg to = replyTo();
		etComment.setHint(to == null ? getString(R.string.wr_comment_hint) : "回复" + to.getFromName() + ":");
		commentBar.setVisibility(View.VISIBLE);
		etComment.requestFocus();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
		final Rect r = clickedRect;
		if (r != null) {
			commentBar.post(new Runnable() {
				@Override
				public void run() {
					int[] bar = new int[2];
					commentBar.getLocationOnScreen(bar);
					// Scrolls only when the clicked view ends below the top of the bar, and by
					// exactly the overlap: a click ending at y=1500 with the bar at y=1100 scrolls
					// 400 pixels over 200 ms.
					if (r.bottom > bar[1]) {
						mListView.smoothScrollBy(r.bottom - bar[1], 200);
					}
				}
			});
		}
	}

	public void hideKeyboard() {
		if (commentBar.getVisibility() == View.VISIBLE) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etComment.getWindowToken(), 0);
			commentBar.setVisibility(View.GONE);
		}
	}

	private void sendComment() {
		final String content = etComment.getText().toString().trim();
		// The same toast covers empty text and a row index that is no longer inside talks.
		if (content.length() == 0 || talkRow < 0 || talkRow >= talks.size()) {
			Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// The talk and reply target are read on the UI thread before the thread starts, so later
		// changes to talks or to setFriendNO do not affect this request.
		final UserInfo talk = talks.get(talkRow);
		final Msg to = replyTo();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("talkId", talk.getTalkId()));
				params.add(new BasicNameValuePair("content", content));
				// Sends an empty replyTo for a plain comment, and otherwise the id of the author
				// being answered.
				params.add(new BasicNameValuePair("replyTo", to == null ? "" : to.getFromId()));
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/commentTalkV2.action", params, false);
				String err = state.getErrInfo();
				if (state.getState()) {
					try {
						final Msg msg = parseComment(state.resultData().getJSONObject("data"));
						WorkRingCommentDBWapper.getInstance().insertComment(msg);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The new comment goes into the last comment group, and one is
								// created for a talk that had no comments yet. The talk object is
								// changed in place.
								if (talk.getMsgSets().isEmpty()) {
									talk.getMsgSets().add(new MsgSet());
								}
								talk.getMsgSets().get(talk.getMsgSets().size() - 1).getMsgs().add(msg);
								etComment.setText("");
								hideKeyboard();
								refresh();
							}
						});
						return;
					} catch (JSONException e) {
						err = "评论失败";
					}
				}
				toast(err);
			}
		}).start();
	}

	protected void toast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TalkActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 先显示缓存的说说，再从服务器取最新一页（userId 为空：全公司的，否则只是这个人的）；
	 * 下拉刷新重取最新一页，滚到底取更早的一页。
	 */
	protected void loadTalks(final String userId) {
		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadPageInBackground(userId, "");
			}
		});
		mListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Load-more uses the id of the last shown talk as the cursor, or asks for the
				// newest page when nothing is shown.
				loadPageInBackground(userId, talks.isEmpty() ? "" : talks.get(talks.size() - 1).getTalkId());
			}
		});
		mListView.setAutoLoadMore(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<UserInfo> cached = userId.isEmpty() ? WorkRingTalkDBWapper.getInstance().getTalk("0", "", PAGE)
						: WorkRingTalkDBWapper.getInstance().getTalkByUserId(userId, "0", "", PAGE);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The cache only fills an empty list, so it never mixes into talks that a
						// refresh has already shown.
						if (talks.isEmpty()) {
							talks.addAll(cached);
							refresh();
						}
					}
				});
				// Runs after the cache post on the same thread, so the newest server page follows
				// the cached one and replaces it.
				loadPage(userId, "");
			}
		}).start();
	}

	private void loadPageInBackground(final String userId, final String lastTalkId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadPage(userId, lastTalkId);
			}
		}).start();
	}

	/**
	 * 取一页说说存入缓存（工作线程里）：lastTalkId 为空时取最新一页替换列表，否则取它之前的一页接在后面。
	 */
	private void loadPage(String userId, String lastTalkId) {
		final boolean first = lastTalkId.isEmpty();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("count", String.valueOf(PAGE)));
		params.add(new BasicNameValuePair("lastTalkId", lastTalkId));
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/talkListV2.action", params, false);
		final List<UserInfo> page = new ArrayList<UserInfo>();
		String err = state.getErrInfo();
		if (state.getState()) {
			try {
				JSONArray rows = state.resultData().getJSONArray("data");
				for (int i = 0; i < rows.length(); i++) {
					UserInfo talk = parseTalk(rows.getJSONObject(i));
					// Each talk is cached as it is parsed. A JSON error part-way through leaves
					// the earlier talks cached but shows none of this page.
					keep(talk);
					page.add(talk);
				}
				// null marks success for the UI step below; any error text leaves the list
				// unchanged.
				err = null;
			} catch (JSONException e) {
				err = "网络错误";
			}
		}
		final String error = err;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					if (first) {
						talks.clear();
					}
					talks.addAll(page);
					refresh();
				} else {
					Toast.makeText(TalkActivity.this, error, Toast.LENGTH_SHORT).show();
				}
				if (first) {
					mListView.onRefreshComplete();
				} else {
					mListView.onLoadMoreComplete();
				}
			}
		});
	}

	/** 服务器的一条说说：内容、图片地址、评论和赞 */
	static UserInfo parseTalk(JSONObject o) throws JSONException {
		UserInfo talk = new UserInfo();
		// talkId and userId are required, as are each comment's id and fromId and each praise's id
		// and userId; they throw JSONException when missing. Everything else defaults to an empty
		// string.
		talk.setTalkId(o.getString("talkId"));
		talk.setId(o.getString("userId"));
		talk.setName(o.optString("userName"));
		talk.setTalk(o.optString("talk"));
		talk.setTime(o.optString("time"));
		talk.setUpdateTime(o.optString("updateTime"));
		JSONArray pics = o.optJSONArray("pics");
		for (int i = 0; pics != null && i < pics.length(); i++) {
			UserImgs img = new UserImgs();
			img.setUrls(pics.getString(i));
			talk.getUi().add(img);
		}
		JSONArray comments = o.optJSONArray("comments");
		// All comments go into one MsgSet. A talk without a comments array gets no MsgSet at all,
		// which sendComment handles by creating one.
		if (comments != null) {
			MsgSet set = new MsgSet();
			for (int i = 0; i < comments.length(); i++) {
				set.getMsgs().add(parseComment(comments.getJSONObject(i)));
			}
			talk.getMsgSets().add(set);
		}
		JSONArray praises = o.optJSONArray("praises");
		for (int i = 0; praises != null && i < praises.length(); i++) {
			JSONObject p = praises.getJSONObject(i);
			Praise praise = new Praise();
			praise.id = p.getString("id");
			praise.talkId = p.optString("talkId");
			praise.userId = p.getString("userId");
			praise.name = p.optString("userName");
			praise.time = p.optString("time");
			praise.updateTime = p.optString("updateTime");
			talk.praises.add(praise);
		}
		return talk;
	}

	static Msg parseComment(JSONObject c) throws JSONException {
		Msg msg = new Msg();
		msg.setId(c.getString("id"));
		msg.setTalkId(c.optString("talkId"));
		msg.setFromId(c.getString("fromId"));
		msg.setFromName(c.optString("fromName"));
		msg.setToId(c.optString("toId"));
		msg.setToName(c.optString("toName"));
		msg.setContext(c.optString("content"));
		msg.setTime(c.optString("time"));
		msg.setUpdateTime(c.optString("time"));
		return msg;
	}

	/** 把说说连同评论和赞写进本地缓存（先删掉旧的） */
	static void keep(UserInfo talk) {
		// Deleting first keeps a single cached row per talk id; comments and praises are inserted
		// without a prior delete.
		WorkRingTalkDBWapper.getInstance().deleteTalkByTalkId(talk.getTalkId());
		WorkRingTalkDBWapper.getInstance().insertTalk(talk);
		for (MsgSet set : talk.getMsgSets()) {
			for (Msg msg : set.getMsgs()) {
				WorkRingCommentDBWapper.getInstance().insertComment(msg);
			}
		}
		for (Praise praise : talk.praises) {
			WorkRingPraiseDBWapper.getInstance().insertPraise(praise);
		}
	}
}
