/*
 * Shows the notices of one group, whose id comes from the "groupId" intent extra, as a paged list
 * of 10 per page. Three background loaders call "app/groupNoticeList.action" and turn the "data"
 * array into GroupNotice objects: the first load in onCreate, pull-to-refresh and auto load-more.
 * Each loader hands its parsed batch to the UI thread, where it goes into noticelist, the list the
 * adapter shows. The shared field pageNum holds the next page to ask for. Tapping a notice opens
 * GroupNoticeDetailActivity, and toAdd opens AddGroupNoticeActivity for the same group.
 */
package com.cytenix.chatoa4government.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wr.ui.CustomListView;
import com.dramero.bean.GroupNotice;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.GroupNoticeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupNoticeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

	public static final String TAG = "GroupNoticeActivity"; 
	
	LinearLayout ll_groups ;

	private SwipeRefreshLayout swipeRefreshLayout;
	
	/**
	 * Backing list given to the adapter in onCreate; the loaders change it only inside
	 * runOnUiThread, so it is only touched on the UI thread.
	 */
	protected List<GroupNotice> noticelist = new ArrayList<GroupNotice>();
	
	private GroupNoticeAdapter noticeAdapter;

	private CustomListView noticeListView;
	
	private RelativeLayout rl_title;
	 
	 private View progressBar;

	private String groupId;
	
	List<GroupNotice> nlist;
	
	 Handler handler = new Handler();

	private ListView filterListView;
	/**
	 * Filled by getStatusBarHeight from the top edge of the visible window frame.
	 */
	private int statusBarHeight;
	
	/**
	 * Start offset of the slide-in animation in resetUI; ll_groups moves from -moveHeight back to
	 * 0.
	 */
	private int moveHeight;
	
	private InputMethodManager inputMethodManager;
	
	/**
	 * Next page the load-more thread will request. The first load and refresh set it to 2 because
	 * they have just fetched page 1.
	 */
	private int pageNum = 1;
	
	/**
	 * Points at the live activity from onCreate until onDestroy clears it, so outside code can
	 * reach this screen only while it exists.
	 */
	public static GroupNoticeActivity instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_notice);
		
		instance = this;
		
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Sent as the "groupId" parameter with every list request and passed on by toAdd.
		groupId = getIntent().getStringExtra("groupId");
		
		noticeListView = (CustomListView) findViewById(R.id.list);
		noticeListView.setVerticalScrollBarEnabled(false);
		
		noticeListView.setDivider(null);
		// Lets the list call onLoadMore by itself when it needs more rows; that listener is set
		// further down.
		noticeListView.setAutoLoadMore(true);
		
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Network calls run on a plain thread so the UI thread is not blocked; list and
				// adapter updates are posted back with runOnUiThread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {

						final List<GroupNotice> nlist = new ArrayList<GroupNotice>();
						List<BasicNameValuePair> parmas = new ArrayList<BasicNameValuePair>();
						parmas.add(new BasicNameValuePair("page", "1"));
						parmas.add(new BasicNameValuePair("pageSize", "10"));
						parmas.add(new BasicNameValuePair("groupId", groupId));
						
						// Set before the request goes out, so a load-more that follows asks for
						// page 2 even if this refresh is still running.
						pageNum = 2;
						
						HttpRequestionState rs = HTTPUtil.HTTPRequstionWrapper("app/groupNoticeList.action", parmas, false);

						if (rs.getState()) {
							// A JSON error ends the loop, but the notices parsed before it are
							// still posted below.
							try {
								JSONObject jsonObj = rs.jsonObject;
								JSONArray dataArr = jsonObj.getJSONArray("data");
								for (int i = 0; i < dataArr.length(); i++) {
									GroupNotice notice = new GroupNotice();
									JSONObject tmpObj = dataArr.getJSONObject(i);
									// Each element nests groupId and noticeId in a
									// "groupNoticeKey" object, while title, content and createTime
									// sit on the element itself. The local groupId below hides the
									// field and holds the id from the response.
									JSONObject tmpObject = tmpObj.getJSONObject("groupNoticeKey");
									String groupId = tmpObject.getString("groupId");
									String noticeId = tmpObject.getString("noticeId");
									notice.setGroupId(groupId);
									notice.setNoticeId(noticeId);
									
									String title ="";
									String content ="";
									String createTime ="";
									title = tmpObj.getString("title");
									content = tmpObj.getString("content");
									createTime = tmpObj.getString("createTime");
									
									notice.setTitle(title);
									notice.setContent(content);
									notice.setCreateAt(createTime);
								
									nlist.add(notice);
								}
							} catch (Exception e) {
							}
						}
							
						// Posted whether the request worked or not. A failed request therefore
						// shows an empty list and still stops the refresh spinner.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Clears and refills the same list object instead of assigning a
								// new one, so the list the adapter was built with stays in step
								// with noticelist.
								noticelist.clear();
								noticelist.addAll(nlist);
								noticeAdapter.setNotices(noticelist);
								noticeAdapter.notifyDataSetChanged();
								swipeRefreshLayout.setRefreshing(false);
								
							}
						});
					}
				}).start();
			}
		});

		noticelist = new ArrayList<GroupNotice>();
		noticeAdapter = new GroupNoticeAdapter(GroupNoticeActivity.this, 1, noticelist);
		noticeListView.setAdapter(noticeAdapter);
		
		noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the adapter item one position before the list view's position; the null
				// check skips the tap when no notice comes back.
				GroupNotice groupNotice = noticeAdapter.getItem(position -1);
				if (groupNotice != null) {
					Intent intent = new Intent(GroupNoticeActivity.this, GroupNoticeDetailActivity.class);
					intent.putExtra("groupNotice", groupNotice);
					startActivityForResult(intent, 0);
				}
				
			}
		});
		
		noticeListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard when the list is touched. It returns false so the touch is
				// not consumed and the list still scrolls and handles clicks.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				
				return false;
			}
		});
		
		noticeListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
				
				@Override
				public void onLoadMore() {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							final List<GroupNotice> nlist = new ArrayList<GroupNotice>();
							List<BasicNameValuePair> parmas = new ArrayList<BasicNameValuePair>();
							// Reads the shared pageNum. After the first load it is 2, so the first
							// load-more asks for page 2 and the next one for page 3.
							parmas.add(new BasicNameValuePair("page", String.valueOf(pageNum)));
							parmas.add(new BasicNameValuePair("pageSize", "10"));
							parmas.add(new BasicNameValuePair("groupId", groupId));
							
							HttpRequestionState rs = HTTPUtil.HTTPRequstionWrapper("app/groupNoticeList.action", parmas, false);

							if (rs.getState()) {
								try {
									// Raised only when the server reports success, so a failed
									// request retries the same page next time. A parse error after
									// this line still counts the page as loaded.
									pageNum++;
									JSONObject jsonObj = rs.jsonObject;
									JSONArray dataArr = jsonObj.getJSONArray("data");
									for (int i = 0; i < dataArr.length(); i++) {
										GroupNotice notice = new GroupNotice();
										JSONObject tmpObj = dataArr.getJSONObject(i);
										JSONObject tmpObject = tmpObj.getJSONObject("groupNoticeKey");
										String groupId = tmpObject.getString("groupId");
										String noticeId = tmpObject.getString("noticeId");
										notice.setGroupId(groupId);
										notice.setNoticeId(noticeId);
										
										String title ="";
										String content ="";
										String createTime ="";
										title = tmpObj.getString("title");
										content = tmpObj.getString("content");
										createTime = tmpObj.getString("createTime");
										
										notice.setTitle(title);
										notice.setContent(content);
										notice.setCreateAt(createTime);
									
										nlist.add(notice);
									}
									// Appends rather than replaces, then tells the list the load
									// is done so it can trigger another one.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {

											noticelist.addAll(nlist);
											noticeAdapter.setNotices(noticelist);
											noticeAdapter.notifyDataSetChanged();
											noticeListView.onLoadMoreComplete();
											
										}
									});
									
								} catch (Exception e) {
									// Each of the three outcomes (parsed, parse error, failed
									// request) calls onLoadMoreComplete, so the list is never left
									// stuck in its loading state.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											noticeListView.onLoadMoreComplete();
										}
									});
								}
								
							} else {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										noticeListView.onLoadMoreComplete();
									}
								});
								
							}
							
							
						}
					}).start();
					
					
					
				}
			});
		
		progressBar = findViewById(R.id.progress_bar);
		// The progress view is hidden right away; the first load below runs without a visible
		// indicator.
		progressBar.setVisibility(View.GONE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final List<GroupNotice> nlist = new ArrayList<GroupNotice>();
				List<BasicNameValuePair> parmas = new ArrayList<BasicNameValuePair>();
				parmas.add(new BasicNameValuePair("page", "1"));
				parmas.add(new BasicNameValuePair("pageSize", "10"));
				parmas.add(new BasicNameValuePair("groupId", groupId));
				
				// Same reset as in refresh: page 1 is being fetched here, so load-more goes on
				// from page 2.
				pageNum = 2;
				
				HttpRequestionState rs = HTTPUtil.HTTPRequstionWrapper("app/groupNoticeList.action", parmas, false);

				if (rs.getState()) {
					try {
						JSONObject jsonObj = rs.jsonObject;
						JSONArray dataArr = jsonObj.getJSONArray("data");
						for (int i = 0; i < dataArr.length(); i++) {
							GroupNotice notice = new GroupNotice();
							JSONObject tmpObj = dataArr.getJSONObject(i);
							JSONObject tmpObject = tmpObj.getJSONObject("groupNoticeKey");
							String groupId = tmpObject.getString("groupId");
							String noticeId = tmpObject.getString("noticeId");
							notice.setGroupId(groupId);
							notice.setNoticeId(noticeId);
							
							String title ="";
							String content ="";
							String createTime ="";
							title = tmpObj.getString("title");
							content = tmpObj.getString("content");
							createTime = tmpObj.getString("createTime");
							
							notice.setTitle(title);
							notice.setContent(content);
							notice.setCreateAt(createTime);
							nlist.add(notice);
						}
						// Unlike refresh, this posts only after a successful request and full
						// parse, and it appends to the list already in place.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								noticelist.addAll(nlist);
								noticeAdapter.setNotices(noticelist);
								noticeAdapter.notifyDataSetChanged();
								
							}
						});
					} catch (Exception e) {
					}
					
				}
				
				
				
			}
		}).start();
	}
	
	void hideSoftKeyboard() {
		// Hides the keyboard only when the window's soft input mode is not STATE_HIDDEN and some
		// view has focus, because the window token comes from that focused view.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}
    
	/**
	 * Finds the status bar height as the top inset of the window's visible display frame and
	 * stores it in statusBarHeight.
	 */
	private void getStatusBarHeight() {  
	      Rect frame = new Rect();  
	      getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
	      statusBarHeight = frame.top;  
	  }  

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.rl_error_item:
			Intent intent = null;
			// On API levels above 10 this uses the standard settings action; on older ones it
			// opens the settings app's main activity by its explicit component with the VIEW
			// action.
			if (Build.VERSION.SDK_INT > 10) {
				intent = new Intent(Settings.ACTION_SETTINGS);
			} else {
				intent = new Intent();
				intent.setComponent(new ComponentName("com.android.settings",
						"com.android.settings.Settings"));
				intent.setAction("android.intent.action.VIEW");
			}
			this.startActivity(intent);
			break;
		

		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		default:
			break;
		}

	}

	
	@Override  
    public void onDismiss() {
        // Called when a PopupWindow using this listener closes, so the title bar and the group
        // list go back to their resting layout.
        resetUI();
    }  
	
	private void resetUI() {  
		rl_title.setPadding(0, 0, 0, 0);  
		rl_title.setVisibility(View.VISIBLE);  
		// Slides ll_groups down from -moveHeight to its own place over 300 ms; with moveHeight 0
		// there is no visible movement.
		TranslateAnimation animation = new TranslateAnimation(0, 0, - moveHeight, 0);  
		animation.setDuration(300);  
        ll_groups.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {  
			@Override  
			public void onAnimationStart(Animation animation) {  
			}  
			@Override  
			public void onAnimationRepeat(Animation animation) {  
			}  
			@Override  
			public void onAnimationEnd(Animation animation) {  
				// Once the slide ends, a zero-distance translation is set on ll_groups and the
				// title padding is cleared again, leaving the view at rest.
				TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, 0);  
				ll_groups.setAnimation(animation2);  
				rl_title.setPadding(0, 0, 0, 0);  
			}  
		});  
	}  
		

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
	} 
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static handle so it never points at a destroyed activity.
		instance = null;
	}

	/**
	 * Opens the add-notice screen for the same group.
	 */
	public synchronized void toAdd(View view) {
		Intent intent = new Intent(getApplicationContext(), AddGroupNoticeActivity.class);
		intent.putExtra("groupId", groupId);
		startActivity(intent);
	}
	
}
