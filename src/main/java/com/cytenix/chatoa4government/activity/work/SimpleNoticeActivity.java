/*
 * Shows notices from the server in a paged, pull-to-refresh list and opens a tapped notice's title
 * and content in a web view screen. onCreate sets up three kinds of loader, each run on its own
 * worker thread: a page-1 load at start, a swipe refresh that replaces the list with page 1, and a
 * load-more that appends the page held in pageNum. Every loader parses the JSON "data" array into
 * a local list and posts it to the UI thread. There noticelist is changed and passed to the
 * adapter with setNotices. pageNum is the state the loaders share.
 */
package com.cytenix.chatoa4government.activity.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.wr.ui.CustomListView;
import com.dramero.ChatSDK;
import com.dramero.bean.Notice;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知公告
 * 
 */
public class SimpleNoticeActivity extends BaseActivity implements OnClickListener, OnItemClickListener, OnDismissListener {

    public static final String TAG = "SimpleNoticeActivity";
    /**
     * Changed only inside runOnUiThread runnables. The adapter keeps its own copies, so an edit
     * shows only after setNotices and notifyDataSetChanged. This first list is replaced in
     * onCreate before the adapter is built.
     */
    protected List<Notice> noticelist = new ArrayList<Notice>();
    
    private InputMethodManager inputMethodManager;
    private LinearLayout ll_groups;
    private CustomListView noticeListView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private SimpleNoticeAdapter noticeAdapter;
    private View progressBar;
    private RelativeLayout rl_title;

    /**
     * Points at the running activity from onCreate until onDestroy sets it back to null.
     */
    public static SimpleNoticeActivity instance;

    /**
     * Set by getStatusBarHeight from the top edge of the window's visible frame.
     */
    private int statusBarHeight;
    private ListView filterListView;
    /**
     * How far above its place resetUI starts ll_groups; the slide runs from -moveHeight to 0.
     */
    private int moveHeight;

    /**
     * Not used by the loader threads; each thread builds its own local list and hands only that
     * list to its UI runnable.
     */
    List<Notice> nlist;
    
    Handler handler = new Handler();
    
    /**
     * Next page to request by load-more; page 1 loads set it to 2, and each load-more bumps it
     * only after its page parsed, so a failed page is asked for again.
     */
    private int pageNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        ((TextView) findViewById(R.id.tv_title)).setText("公告");
        findViewById(R.id.btn_toAdd).setVisibility(View.GONE);
        instance = this;
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        noticeListView = (CustomListView) this.findViewById(R.id.list);
        noticeListView.setVerticalScrollBarEnabled(false);
        noticeListView.setDivider(null);
        noticeListView.setAutoLoadMore(true);
        
        swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(
	        android.R.color.holo_blue_bright,
	        android.R.color.holo_green_light,
	        android.R.color.holo_orange_light,
	        android.R.color.holo_red_light);
        
        // Pull-to-refresh runs its blocking request on a new thread, as Android does not allow
        // network calls on the UI thread.
        swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				new Thread(new Runnable() {
					public void run() {					
						// Local to this thread and shadowing the field; only the UI runnable below
						// reads it, after the worker has filled it.
						final List<Notice> nlist = new ArrayList<Notice>();

						List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
						pairs.add(new BasicNameValuePair("page", 1+""));
						pairs.add(new BasicNameValuePair("pageSize", "10"));

						HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/noticeList.action", pairs, false);
						if (state.getState()) {
							// Page 1 replaces the list, so the next load-more must ask for page 2; a
							// failed refresh keeps the list and its page counter.
							pageNum = 2;
							JSONObject jobject = state.jsonObject;
							// A missing key makes getString throw. The catch keeps the items
							// parsed before it, and since loaded comes from the request state,
							// those items still replace the list.
							try {
								JSONArray jArray = jobject.getJSONArray("data");

								for (int i = 0; i < jArray.length(); i++) {

									Notice notice = new Notice();
									notice.setId(jArray.getJSONObject(i).getString("id"));
									notice.setTitle(jArray.getJSONObject(i).getString("title"));
									String urlpic = jArray.getJSONObject(i).getString("picUrl").replace("//", "/");
									notice.setPicUrl("http://" + ChatSDK.Instance().getServerIp() + ":55555/dramero_admin" 
											+ urlpic);
									notice.setContent(jArray.getJSONObject(i).getString("content"));
									nlist.add(notice);
								}

							} catch (Exception e) {
								
							}
						}

						// Runs even when the request or parsing failed; a failed request keeps the
						// shown list, and the refresh spinner is always stopped.
						final boolean loaded = state.getState();
						SimpleNoticeActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loaded) {
									noticelist.clear();
									noticelist.addAll(nlist);
								}
								noticeAdapter.setNotices(noticelist);
								noticeAdapter.notifyDataSetChanged();
								
								swipeRefreshLayout.setRefreshing(false);
							}
						});
					}

				}).start();
			}
		});       
        
        noticelist = new ArrayList<Notice>();
        // The adapter takes its own copies of noticelist, so later edits here reach the screen
        // only through setNotices.
        noticeAdapter = new SimpleNoticeAdapter(this, 1, noticelist);
        
        noticeListView.setAdapter(noticeAdapter);
        
        noticeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row index is position minus one, so a tap on position 1 opens notice 0.
				Notice notice = noticeAdapter.getItem(position-1);
				if (notice != null) {
					Intent intent = new Intent(SimpleNoticeActivity.this,
							WebViewActivity.class);
					intent.putExtra("title", notice.getTitle());
					intent.putExtra("content", notice.getContent());
					// Only the title and content go to the web view screen; request code 0 comes
					// back to onActivityResult, which only defers to the superclass.
					startActivityForResult(intent, 0);
				}
			}
		});
        
        noticeListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides the soft keyboard when the soft input mode is not the
				// hidden state and some view has focus, whose window token the call needs.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (SimpleNoticeActivity.this.getCurrentFocus() != null)
						inputMethodManager.hideSoftInputFromWindow(
										SimpleNoticeActivity.this.getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Returning false leaves the touch to the list, so scrolling and item clicks still
				// work.
				return false;
			}
		});
        
        noticeListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				new Thread(new Runnable() {

					public void run() {
						
						final List<Notice> nlist = new ArrayList<Notice>();

						List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
						// pageNum is read here and bumped on this thread. For example, after the
						// page-1 load it is 2, so the first load-more asks for page 2 and leaves
						// it at 3.
						pairs.add(new BasicNameValuePair("page", pageNum+""));
						pairs.add(new BasicNameValuePair("pageSize", "10"));
						
						HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/noticeList.action", pairs, false);
						if (state.getState()) {
							JSONObject jobject = state.jsonObject;
							try {
								JSONArray jArray = jobject.getJSONArray("data");

								for (int i = 0; i < jArray.length(); i++) {

									Notice notice = new Notice();
									notice.setId(jArray.getJSONObject(i).getString("id"));
									notice.setTitle(jArray.getJSONObject(i).getString("title"));
									String urlpic = jArray.getJSONObject(i).getString("picUrl").replace("//", "/");
									notice.setPicUrl("http://" + ChatSDK.Instance().getServerIp() + ":55555/dramero_admin" 
											+ urlpic);
									notice.setContent(jArray.getJSONObject(i).getString("content"));
									nlist.add(notice);
								}

								// The page parsed whole, so the next load-more asks for the next page.
								pageNum++;

								SimpleNoticeActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// New items go after the ones shown, then the adapter gets
										// a fresh copy of the whole list.
										noticelist.addAll(nlist);
										noticeAdapter.setNotices(noticelist);
										noticeAdapter.notifyDataSetChanged();
										noticeListView.onLoadMoreComplete();
									}
								});

							} catch (Exception e) {
								// A parse failure appends nothing and leaves pageNum as it was,
								// but still ends the loading state.
								SimpleNoticeActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										noticeListView.onLoadMoreComplete();
									}
								});
							}
						} else {
							// A failed request also ends the loading state, so every path calls
							// onLoadMoreComplete.
							SimpleNoticeActivity.this.runOnUiThread(new Runnable() {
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
        
        progressBar = this.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);		
        
        // Initial load of page 1. pageNum is set to 2 before the request, whatever its result, so
        // a load-more that starts meanwhile asks for page 2.
        new Thread(new Runnable() {
			public void run() {					
				final List<Notice> nlist = new ArrayList<Notice>();

				List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("page", 1+""));
				pairs.add(new BasicNameValuePair("pageSize", "10"));
				pageNum = 2;

				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/noticeList.action", pairs, false);
				if (state.getState()) {
					JSONObject jobject = state.jsonObject;
					try {
						JSONArray jArray = jobject.getJSONArray("data");

						for (int i = 0; i < jArray.length(); i++) {

							Notice notice = new Notice();
							notice.setId(jArray.getJSONObject(i).getString("id"));
							notice.setTitle(jArray.getJSONObject(i).getString("title"));
							String urlpic = jArray.getJSONObject(i).getString("picUrl").replace("//", "/");
							notice.setPicUrl("http://" + ChatSDK.Instance().getServerIp() + ":55555/dramero_admin" 
									+ urlpic);
							notice.setContent(jArray.getJSONObject(i).getString("content"));
							nlist.add(notice);
						}
						
						// This runnable is posted only when both the request and the parse
						// succeed; on any failure the list stays as it was. The items are appended
						// to whatever noticelist holds when it runs.
						SimpleNoticeActivity.this.runOnUiThread(new Runnable() {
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
        if (SimpleNoticeActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (SimpleNoticeActivity.this.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(SimpleNoticeActivity.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Stores the top edge of the window's visible frame in statusBarHeight instead of returning
     * it.
     */
    private void getStatusBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
    }

    /**
     * Only the row with id rl_error_item does anything: it opens the system settings. Above API
     * level 10 this uses the ACTION_SETTINGS intent; older versions name the settings app's
     * component directly, with a VIEW action.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_error_item) {
            Intent intent;
            if (android.os.Build.VERSION.SDK_INT > 10) {
                intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            } else {
                intent = new Intent();
                ComponentName component = new ComponentName("com.android.settings", "com.android.settings.Settings");
                intent.setComponent(component);
                intent.setAction("android.intent.action.VIEW");
            }
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No list id is matched, so this handler does nothing; the notice list uses the listener
        // set in onCreate.
        switch (parent.getId()) {

        default:
            break;
        }
    }



    @SuppressWarnings("deprecation")
    @Override
    public void onDismiss() {
        resetUI();
    }

    /**
     * Shows rl_title with no padding and slides ll_groups down from -moveHeight to its place over
     * 300 ms. When the slide ends, a zero-distance translation takes its place and the padding is
     * cleared again.
     */
    private void resetUI() {
        rl_title.setPadding(0, 0, 0, 0);
        rl_title.setVisibility(View.VISIBLE);
        TranslateAnimation mShowAction = new TranslateAnimation(0.0F, 0.0F, -moveHeight, 0.0F);
        mShowAction.setDuration(300);
        ll_groups.startAnimation(mShowAction);
        mShowAction.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation mShowAction2 = new TranslateAnimation(0.0F, 0.0F, 0.0F, 0.0F);
                ll_groups.setAnimation(mShowAction2);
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
        instance = null;
    }

}
