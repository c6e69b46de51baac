/*
 * Shows the signed-in user's tasks in seven categories, which the user picks from a popup under
 * the header, and pages each category in from its own REST endpoint. Pull-to-refresh, load-more, a
 * category pick and every resume go through getData. Refresh paths first clear the category's
 * list, page counter and finished flag on the UI thread. getData then starts a worker thread that
 * runs initView, which fetches and parses one page and hands it back to the UI thread, waiting
 * until it is appended and shown. A counter of refreshes lets a refresh void pages from loads that
 * began before it. A separate search bar slides the content up over the title bar, and dismissing
 * the popup window slides it back.
 */
package com.cytenix.chatoa4government.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wr.ui.CustomListView;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.TaskListAdapter;
import com.cytenix.chatoa4government.domain.TaskEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	public static final String TAG = "TaskListActivity";
	/**
	 * Filled by getScreenPixels in onCreate and passed to each TopMiddlePopup built by setPopup;
	 * screenH below is filled the same way.
	 */
	public static int screenW;// 屏幕宽
	public static int screenH;// 屏幕高
	private InputMethodManager inputMethodManager;
	private CustomListView myTaskListView;
	private EditText searchEditText;
	private TaskListAdapter myTaskAdapter;
	/**
	 * Lists for categories 0, 1 and 2 (unfinished, finished, all). Like the four below, each one
	 * only grows by appended pages and is emptied only by a refresh of its category.
	 */
	private List<TaskEntity> listUnEnd = new ArrayList<TaskEntity>();
	private List<TaskEntity> listEnd = new ArrayList<TaskEntity>();
	private List<TaskEntity> listAll = new ArrayList<TaskEntity>();
	// 我负责的任务列表
	private List<TaskEntity> listMyDo = new ArrayList<TaskEntity>();
	// 我参加的任务列表
	private List<TaskEntity> listMyPart = new ArrayList<TaskEntity>();
	// 抄送我的任务列表
	private List<TaskEntity> listMyNotify = new ArrayList<TaskEntity>();
	// 我创建的任务列表
	private List<TaskEntity> listMyCreate = new ArrayList<TaskEntity>();
	private LinearLayout ll_myapply;
	private TextView cancelTextView;// 取消按钮
	private ImageView topIv;// 头部三角图标
	private TextView topLineTv,topTv;// 头部标签
	/**
	 * Index 0 to 6 of the category shown. It picks the list, page counter, finished flag and
	 * endpoint in getData and initView, and matches the label order in getItemsName.
	 */
	private int currentPosition = 0;
	/**
	 * Next page to request for category 0. It starts at 1, goes back to 1 on a refresh, and rises
	 * by one each time a page lands; the six counters below work the same way.
	 */
	private int pageNumUnEnd = 1;
	private int pageNumEnd = 1;
	private int pageNumAll = 1;
	private int pageNumMyDo = 1;
	private int pageNumMyPart = 1;
	private int pageNumMyNotify = 1;
	private int pageNumMyCreate = 1;

	/**
	 * Sent as pageSize and compared with the number of items returned; a shorter page marks the
	 * category finished.
	 */
	private int pageSize = 10;
	private LinearLayout topll;// 头部整个布局
	private TopMiddlePopup middlePopup;
	private RelativeLayout rl_title;
	private PopupWindow popupWindow;
	/**
	 * Set once a category returns fewer than pageSize items; from then on initView returns at once
	 * for that category until a refresh resets the flag.
	 */
	Boolean m_bIsFinUnEnd = false;
	Boolean m_bIsFinEnd = false;
	Boolean m_bIsFinAll = false;
	Boolean m_bIsFinMyDo = false;
	Boolean m_bIsFinMyPart = false;
	Boolean m_bIsFinMyNotify = false;
	Boolean m_bIsFinMyCreate = false;
	/** Counts the refreshes asked; a load's page lands only if none was asked after the load began. */
	private int refreshes;
	/**
	 * Top of the window's visible frame, used as the y offset when the search popup is shown.
	 */
	private int statusBarHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		getScreenPixels();
		topll = (LinearLayout) findViewById(R.id.urm_top_ll);
		topIv = (ImageView) findViewById(R.id.urm_top_iv);
		topTv = (TextView) findViewById(R.id.urm_top_tv);
		topLineTv = (TextView) findViewById(R.id.rule_line_tv);
		topll.setOnClickListener(this);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 初始化任务列表
		myTaskListView = (CustomListView) findViewById(R.id.list);
		myTaskListView.setVerticalScrollBarEnabled(false);
		myTaskListView.setDivider(null);
		myTaskListView.setAutoLoadMore(true);

		// The adapter starts on listAll, but each landed page calls setApplicationItems with the
		// list of the page's category, so the default category 0 replaces it after the first load.
		myTaskAdapter = new TaskListAdapter(this, listAll);
		myTaskListView.setAdapter(myTaskAdapter);
		myTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// One is subtracted from the list position to get the adapter index. A null item
				// opens nothing; otherwise the task is passed as the "appItem" extra.
				TaskEntity appItem = myTaskAdapter
						.getItem(position - 1);
				if (appItem != null) {
					Intent intent = new Intent(TaskListActivity.this,
							WorkTaskDetailActivity.class);
					intent.putExtra("appItem", appItem);
					startActivity(intent);
				}
			}
		});
		myTaskListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides the keyboard if one has focus. Returning false leaves
				// the touch to the list, so scrolling still works.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (TaskListActivity.this.getCurrentFocus() != null)
						inputMethodManager
								.hideSoftInputFromWindow(
										TaskListActivity.this.getCurrentFocus()
												.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		ll_myapply = (LinearLayout) findViewById(R.id.ll_myapply);
		rl_title = (RelativeLayout) findViewById(R.id.rl_title_bar);
		myTaskListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Any label other than the refresh label takes the load-more branch of getData.
				getData("上拉加载更多");
			}
		});

		myTaskListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getData("下拉刷新");
			}
		});
		// The first page of the default category, index 0, is loaded by onResume, which follows.
	}

	/**
	 * content is matched literally against "下拉刷新". Example of the stale-page guard: a load-more
	 * starts while refreshes is 3, then the user pulls to refresh, making it 4. When the
	 * load-more's append runs it sees 3 ≠ 4 and drops its page, so the cleared list begins with
	 * the refresh's page 1.
	 */
	private void getData(String content) {
		if ("下拉刷新".equals(content)) {
			if (currentPosition == 0) {
				listUnEnd.clear();
				m_bIsFinUnEnd = false;
				pageNumUnEnd = 1;
			} else if (currentPosition == 1) {
				listEnd.clear();
				m_bIsFinEnd = false;
				pageNumEnd = 1;
			} else if (currentPosition == 2) {
				listAll.clear();
				m_bIsFinAll = false;
				pageNumAll = 1;
			} else if (currentPosition == 3) {
				listMyDo.clear();
				m_bIsFinMyDo = false;
				pageNumMyDo = 1;
			} else if (currentPosition == 4) {
				listMyPart.clear();
				m_bIsFinMyPart = false;
				pageNumMyPart = 1;
			} else if (currentPosition == 5) {
				listMyNotify.clear();
				m_bIsFinMyNotify = false;
				pageNumMyNotify = 1;
			} else if (currentPosition == 6) {
				listMyCreate.clear();
				m_bIsFinMyCreate = false;
				pageNumMyCreate = 1;
			}
			// Bumped and captured on the UI thread before the worker starts, so every load that
			// began earlier now carries an older count.
			final int refresh = ++refreshes;
			// the list may be the one shown: tell the list it was emptied
			myTaskAdapter.notifyDataSetChanged();
			new Thread(new Runnable() {
				public void run() {
					initView(refresh);
				}
			}).start();
			// Called right after the worker starts, not when the page lands; the list shows its
			// new rows later, when the adapter is notified.
			myTaskListView.onRefreshComplete();
		} else {
			// Load-more captures the count without bumping it, so only a later refresh can void
			// this load.
			final int refresh = refreshes;
			new Thread(new Runnable() {
				public void run() {
					initView(refresh);
				}
			}).start();
			myTaskListView.onLoadMoreComplete();
		}
	}

	/**
	 * Synchronized so the refresh and load-more worker threads run one at a time, and one
	 * request's page-counter bump and list append, which it waits for on the UI thread, finish
	 * before the next request reads them. refresh is the count of refreshes when the load began.
	 */
	protected synchronized void initView(final int refresh) {
		// Reads the finished flag of the category shown now; a finished category sends no request
		// and changes nothing.
		if (currentPosition == 0) {
			if (m_bIsFinUnEnd == true) {
				return;
			}
		} else if (currentPosition == 1) {
			if (m_bIsFinEnd == true) {
				return;
			}
		} else if (currentPosition == 2) {
			if (m_bIsFinAll == true) {
				return;
			}
		} else if (currentPosition == 3) {
			if (m_bIsFinMyDo == true) {
				return;
			}
		} else if (currentPosition == 4) {
			if (m_bIsFinMyPart == true) {
				return;
			}
		} else if (currentPosition == 5) {
			if (m_bIsFinMyNotify == true) {
				return;
			}
		} else if (currentPosition == 6) {
			if (m_bIsFinMyCreate == true) {
				return;
			}
		}

		final List<BasicNameValuePair> requestList = new ArrayList<BasicNameValuePair>();
		// 请求期间所选分类可能改变，固定本次请求的分类
		final int position = currentPosition;
		// The page requested is the counter's value; the counter is bumped only on the UI thread
		// after the page lands.
		if (position == 0) {
			requestList.add(new BasicNameValuePair("pageNum", String
					.valueOf(pageNumUnEnd)));
		} else if (position == 1) {
			requestList.add(new BasicNameValuePair("pageNum", String
					.valueOf(pageNumEnd)));
		} else if (position == 2) {
			requestList.add(new BasicNameValuePair("pageNum", String
					.valueOf(pageNumAll)));
		} else if (position == 3) {
			requestList.add(new BasicNameValuePair("pageNum", String
					.valueOf(pageNumMyDo)));
		} else if (position == 4) {
			requestList.add(new BasicNameValuePair("pageNum", String
					.valueOf(pageNumMyPart)));
		} else if (position == 5) {
			requestList.add(new BasicNameValuePair("pageNum", String
					.valueOf(pageNumMyNotify)));
		} else if (position == 6) {
			requestList.add(new BasicNameValuePair("pageNum", String
					.valueOf(pageNumMyCreate)));
		}
		requestList.add(new BasicNameValuePair("pageSize", String
				.valueOf(pageSize)));
		HttpRequestionState hrsListInfo;
		// Each index maps to one endpoint; any index outside 0 to 6 falls back to the
		// created-by-me endpoint.
		if (position == 0) {
			hrsListInfo = HTTPUtil.HTTPRequstionWrapper4OA(
					"restapi/task/findMyUnfinishedByPage", requestList, false);
		} else if (position == 1) {
			hrsListInfo = HTTPUtil.HTTPRequstionWrapper4OA(
					"restapi/task/findMyFinishedByPage", requestList, false);
		} else if (position == 2) {
			hrsListInfo = HTTPUtil.HTTPRequstionWrapper4OA(
					"restapi/task/findMyAllByPage", requestList, false);
		} else if (position == 3) {
			hrsListInfo = HTTPUtil.HTTPRequstionWrapper4OA(
					"restapi/task/findMyPrincipalByPage", requestList, false);
		} else if (position == 4) {
			hrsListInfo = HTTPUtil.HTTPRequstionWrapper4OA(
					"restapi/task/findMyPartByPage", requestList, false);
		} else if (position == 5) {
			hrsListInfo = HTTPUtil.HTTPRequstionWrapper4OA(
					"restapi/task/findMyNotifyByPage", requestList, false);
		} else if (position == 6) {
			hrsListInfo = HTTPUtil.HTTPRequstionWrapper4OA(
					"restapi/task/findMyCreateByPage", requestList, false);
		} else {
			hrsListInfo = HTTPUtil.HTTPRequstionWrapper4OA(
					"restapi/task/findMyCreateByPage", requestList, false);
		}

		// A failed request changes no list, counter or flag, so the next load asks for the same
		// page again.
		if (hrsListInfo.getState()) {
			try {
				JSONObject objectGroups = hrsListInfo.jsonObject
						.getJSONObject("obj");

				JSONArray list = objectGroups.getJSONArray("list");
				List<TaskEntity> taskList = new ArrayList<TaskEntity>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject object = (JSONObject) list.get(i);
					TaskEntity taskItem = new TaskEntity();
					// These six fields are required: a missing one throws, the outer catch drops
					// the whole page, and the counter is not bumped.
					taskItem.title = object.getString("TASKNAME");
					taskItem.content = object.getString("TASKCONTENT");
					taskItem.userId = object.getString("USERID");
					taskItem.taskId = object.getLong("TASKID");
					taskItem.startTime = object.getLong("STARTTIME");
					taskItem.endTime = object.getLong("ENDTIME");
					// Each optional field sits in its own try, so a missing key keeps the
					// TaskEntity default and the item is still added.
					try {
						taskItem.status = object.getInt("STATUS");
					} catch (Exception e) {
					}
					try {
						taskItem.principal = object.getString("PRINCIPAL");
					} catch (Exception e) {
					}
					try {
						taskItem.participants = object
								.getString("PARTICIPANTS");
					} catch (Exception e) {
					}
					try {
						taskItem.copytos = object.getString("COPYTOS");
					} catch (Exception e) {
					}
					try {
						taskItem.createTime = object.getLong("CREATETIME");
					} catch (Exception e) {
					}
					try {
						taskItem.percent = object.getInt("PERCENT");
					} catch (Exception e) {
					}
					try {
						taskItem.notificationTime = object
								.getLong("NOTIFICATIONTIME");
					} catch (Exception e) {
					}
					// optString gives an empty string for a missing key, so attachs is set only
					// when ATTACH has text; "a,b" becomes the list [a, b].
					if (!object.optString("ATTACH").isEmpty()) {
						taskItem.attachs = Arrays.asList(object.getString("ATTACH").split(","));
					}
					taskList.add(taskItem);
				}
				// The lists the adapter shows, their page counters and finished flags, and the
				// adapter, change on the UI thread only. This callback is queued from the worker
				// thread, which waits for it.
				FutureTask<Void> append = new FutureTask<Void>(new Runnable() {

					@Override
					public void run() {
						// a refresh asked since this load began has cleared the list: drop the page
						if (refresh != refreshes) {
							return;
						}
						// Example with pageSize 10: a page of 7 items sets the finished flag of
						// the category selected when this runs, and later loads of it return
						// early; a page of exactly 10 leaves it open.
						if (list.length() < pageSize) {
							if (currentPosition == 0) {
								m_bIsFinUnEnd = true;
							} else if (currentPosition == 1) {
								m_bIsFinEnd = true;
							} else if (currentPosition == 2) {
								m_bIsFinAll = true;
							} else if (currentPosition == 3) {
								m_bIsFinMyDo = true;
							} else if (currentPosition == 4) {
								m_bIsFinMyPart = true;
							} else if (currentPosition == 5) {
								m_bIsFinMyNotify = true;
							} else if (currentPosition == 6) {
								m_bIsFinMyCreate = true;
							}
						}
						// Uses the position fixed when the request was built, so a page of
						// category 2 bumps pageNumAll even if the user has switched since. After
						// page 1 lands, the next load-more asks for page 2.
						if (position == 0) {
							pageNumUnEnd++;
						} else if (position == 1) {
							pageNumEnd++;
						} else if (position == 2) {
							pageNumAll++;
						} else if (position == 3) {
							pageNumMyDo++;
						} else if (position == 4) {
							pageNumMyPart++;
						} else if (position == 5) {
							pageNumMyNotify++;
						} else if (position == 6) {
							pageNumMyCreate++;
						}
						if (position == 0) {
							listUnEnd.addAll(taskList);
						} else if (position == 1) {
							listEnd.addAll(taskList);
						} else if (position == 2) {
							listAll.addAll(taskList);
						} else if (position == 3) {
							listMyDo.addAll(taskList);
						} else if (position == 4) {
							listMyPart.addAll(taskList);
						} else if (position == 5) {
							listMyNotify.addAll(taskList);
						} else if (position == 6) {
							listMyCreate.addAll(taskList);
						}
						// Points the adapter at the list that just grew, which also switches the
						// view when the category has changed.
						if (position == 0) {
							myTaskAdapter.setApplicationItems(listUnEnd);
						} else if (position == 1) {
							myTaskAdapter.setApplicationItems(listEnd);
						} else if (position == 2) {
							myTaskAdapter.setApplicationItems(listAll);
						} else if (position == 3) {
							myTaskAdapter.setApplicationItems(listMyDo);
						} else if (position == 4) {
							myTaskAdapter.setApplicationItems(listMyPart);
						} else if (position == 5) {
							myTaskAdapter.setApplicationItems(listMyNotify);
						} else if (position == 6) {
							myTaskAdapter.setApplicationItems(listMyCreate);
						}
						myTaskAdapter.notifyDataSetChanged();
					}
				}, null);
				// The worker blocks in get until the append has run on the UI thread. It still
				// holds initView's lock, so the next load cannot read a counter before this bump.
				// Anything the append throws comes out of get and is caught below.
				runOnUiThread(append);
				append.get();
			} catch (Exception e) {

			}
		}
	}
	/**
	 * Reads the default display's metrics into the static screenW and screenH.
	 */
	public void getScreenPixels() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
	}
	private void setPopup(int width) {

		// A new popup is built on each header tap, with the screen size, the category listener,
		// the seven labels and the given width.
		middlePopup = new TopMiddlePopup(this, screenW, screenH,
				onItemClickListener, getItemsName(),width);
		
	}
	private ArrayList<String> taskItems = new ArrayList<String>();
	/**
	 * 标签默认的种类
	 */
	private ArrayList<String> getItemsName() {
		// Rebuilt on each call; the category listener reads the chosen label from it by the same
		// index it stores in currentPosition.
		taskItems = new ArrayList<String>();
		taskItems.add("我的未办任务");
		taskItems.add("我的已办任务");
		taskItems.add("我的任务");
		taskItems.add("我负责的任务");
		taskItems.add("我参加的任务");
		taskItems.add("抄送我的任务");
		taskItems.add("我创建的任务");
		return taskItems;
	}
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		// Picking a category always goes through the refresh path, so that category's list is
		// cleared and loaded from page 1 even if it already held rows.
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			middlePopup.dismiss();
			currentPosition = position;
			String str = taskItems.get(currentPosition);
			topTv.setText(str);
			getData("下拉刷新");
		}
	};
	/**
	 * 隐藏键盘
	 */
	void hideSoftKeyboard() {
		// Hides the keyboard only when the window's soft-input mode isn't state-hidden and some
		// view has focus, as the list's touch listener does.
		if (TaskListActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (this.getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(
						this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void dismissPopupWindow() {
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}
	private int moveHeight;
	/**
	 * The visible frame's top edge is taken as the status bar height.
	 */
	private void getStatusBarHeight() {
		Rect rect = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		statusBarHeight = rect.top;
	}
	/**
	 * Slides ll_myapply up by the title bar's height over 300 ms, stored in moveHeight for
	 * resetUI. Example: with a 48 px title bar the content moves to -48, then the title is hidden
	 * and the popup is shown at statusBarHeight.
	 */
	private void showSearchBar() {
		getStatusBarHeight();
		moveHeight = rl_title.getHeight();
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0,
				-moveHeight);
		translateAnim.setDuration(300);
		ll_myapply.startAnimation(translateAnim);
		translateAnim.setAnimationListener(new TranslateAnimation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A zero-offset animation replaces the finished one so the content is not left
				// drawn at the slid position.
				TranslateAnimation translateAnim = new TranslateAnimation(0, 0,
						0, 0);
				ll_myapply.setAnimation(translateAnim);
				rl_title.setVisibility(View.GONE);
				rl_title.setPadding(0, -moveHeight, 0, 0);
				popupWindow.showAtLocation(ll_myapply, Gravity.CLIP_VERTICAL, 0, statusBarHeight);
			}
		});
	}

	public void onClick(View v) {
		// Header taps show a fresh category popup anchored to topLineTv; the cancel view dismisses
		// the search popup; the error row opens system settings.
		switch (v.getId()) {
		case R.id.query: {
			showSearchBar();
			break;
		}
		case R.id.urm_top_ll:
			setPopup(0);
			middlePopup.show(topLineTv);
			break;
		case R.id.popup_window_tv_cancel: {
			dismissPopupWindow();
			break;
		}
		case R.id.rl_error_item:
			Intent intent = null;
			// Above API level 10 the settings action is used; older versions name the settings
			// component directly.
			if (Build.VERSION.SDK_INT > 10) {

				intent = new Intent(
						android.provider.Settings.ACTION_SETTINGS);
			} else {
				intent = new Intent();
				ComponentName component = new ComponentName(
						"com.android.settings",
						"com.android.settings.Settings");
				intent.setComponent(component);
				intent.setAction("android.intent.action.VIEW");
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Required by the AdapterView listener interface; list taps are handled by the anonymous
	 * listener set in onCreate.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		parent.getId();
	}

	@Override
	public void onDismiss() {
		resetUI();
	}

	/**
	 * Undoes showSearchBar: the title bar comes back with no padding, and the content slides down
	 * from -moveHeight to 0 over 300 ms.
	 */
	private void resetUI() {
		rl_title.setPadding(0, 0, 0, 0);
		rl_title.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0,
				-moveHeight, 0);
		translateAnim.setDuration(300);
		ll_myapply.startAnimation(translateAnim);
		translateAnim.setAnimationListener(new TranslateAnimation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TranslateAnimation translateAnim = new TranslateAnimation(0, 0,
						0, 0);
				ll_myapply.setAnimation(translateAnim);
				rl_title.setPadding(0, 0, 0, 0);
			}
		});
	}

	/** 标题栏的“新建”：分配任务 */
	public void toAdd(View view) {
		// Opens task creation with the title extra "分配任务"; nothing is awaited, and the new task
		// shows after the refresh that onResume makes on return.
		startActivity(new Intent(this, WorkTaskCreateActivity.class).putExtra("title", "分配任务"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume refreshes the current category; on first launch this is the first load, so
		// the first page lands once.
		getData("下拉刷新");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
