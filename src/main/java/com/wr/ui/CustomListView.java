/*
 * A ListView that drives its own pull-to-refresh header from touch events, and a load-more footer
 * from clicks or scroll position. The state field moves DONE → PULL → RELEASE → REFRESHING while
 * pulling, and returns to DONE only when the caller calls onRefreshComplete. The loading flag
 * likewise waits for onLoadMoreComplete. While refreshing, pulls and load-more requests are
 * ignored, and while loading a second load is refused. The header's top padding alone shows or
 * hides it.
 */
package com.wr.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带一个下拉刷新头（列表的第 0 行，数据从第 1 行起）的 ListView：拉到顶再往下拉、松开后 onRefresh；
 * 设了 OnLoadMoreListener 时末尾有一行“加载更多”，点它或（自动加载时）滚到末尾就 onLoadMore；
 * 横向快速滑动报给 OnFlingListener。
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public interface OnFlingListener {
		void onLeftFling();

		void onRightFling();
	}

	/**
	 * Header states; REFRESHING holds until onRefreshComplete.
	 */
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	/** 手指移动的距离除以它才是头露出的高度 */
	private static final int RATIO = 2;

	/** 认出横向快速滑动；列表里的行也可以把触摸交给它 */
	public GestureDetector mGestureDetector;

	private final TextView header;
	/** 头完全露出时的高度；收起时头的上边距是它的负数 */
	private final int headerHeight;
	/**
	 * 12 dp in pixels, used as the vertical padding of header and footer.
	 */
	private final int pad;
	private TextView footer;
	private int state = DONE;
	/**
	 * The y position where the pull began, or -1 when no pull is being tracked.
	 */
	private float startY = -1;
	private boolean loading;
	private boolean autoLoadMore = false;
	/** 上次自动加载时的行数：行数没变（没有更多数据）就不再自动加载 */
	private int loadedAtCount = -1;

	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private OnFlingListener flingListener;

	public CustomListView(Context context) {
		this(context, null);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, pad, 0, pad);
		header.setText("下拉刷新");
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Measured height minus the bottom pad leaves text plus top pad. With text 40 px and pad
		// 24 px, that gives 88 and 64, and a top padding of -64 makes the header 0 px tall.
		headerHeight = header.getMeasuredHeight() - pad;
		header.setPadding(0, -headerHeight, 0, pad);
		addHeaderView(header, null, false);
		// Registered through super so the view receives its own scroll callbacks for auto loading.
		super.setOnScrollListener(this);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Ignores mostly vertical flings, and horizontal travel shorter than headerHeight,
				// which serves as the minimum distance.
				if (flingListener == null || e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)
						|| Math.abs(e2.getX() - e1.getX()) < headerHeight) {
					return false;
				}
				// A negative x velocity means the finger moved left.
				if (velocityX < 0) {
					flingListener.onLeftFling();
				} else {
					flingListener.onRightFling();
				}
				return true;
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
		// The footer is created and added once; later calls only change the listener.
		if (footer == null) {
			footer = new TextView(getContext());
			footer.setGravity(Gravity.CENTER);
			footer.setPadding(0, pad, 0, pad);
			footer.setText("加载更多");
			footer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadMore();
				}
			});
			addFooterView(footer, null, false);
		}
	}

	public void setOnFlingListener(OnFlingListener listener) {
		flingListener = listener;
	}

	/** true：滚到末尾就加载更多；false（默认）：只有点“加载更多”才加载 */
	public void setAutoLoadMore(boolean autoLoadMore) {
		this.autoLoadMore = autoLoadMore;
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	public void onLoadMoreComplete() {
		loading = false;
		if (footer != null) {
			footer.setText("加载更多");
		}
	}

	private void loadMore() {
		// Also blocked during a refresh, so the two never run together.
		if (loadMoreListener == null || loading || state == REFRESHING) {
			return;
		}
		loading = true;
		footer.setText("正在加载...");
		loadMoreListener.onLoadMore();
	}

	private void setState(int newState) {
		state = newState;
		switch (newState) {
		case PULL:
			header.setText("下拉刷新");
			break;
		case RELEASE:
			header.setText("松开刷新");
			break;
		case REFRESHING:
			header.setText("正在刷新...");
			// A top padding of 0 shows the whole header while refreshing.
			header.setPadding(0, 0, 0, pad);
			break;
		default:
			header.setText("下拉刷新");
			header.setPadding(0, -headerHeight, 0, pad);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Fed first, with every event, so flings are seen even while a pull is tracked.
		mGestureDetector.onTouchEvent(ev);
		if (refreshListener != null && state != REFRESHING) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Row 0 is the header, so a pull is tracked only when the list starts at the top.
				startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Lets a scroll that reaches the top start a pull mid-gesture.
				if (startY < 0 && getFirstVisiblePosition() == 0) {
					startY = ev.getY();
				}
				if (startY >= 0) {
					// Halves the finger travel. Moving 150 px gives 75, which with headerHeight 64
					// is RELEASE; 100 px gives 50, which is PULL.
					int shown = (int) (ev.getY() - startY) / RATIO;
					if (shown > 0) {
						// The header's height then equals shown. Returning true keeps the list
						// from scrolling while the header is pulled out.
						header.setPadding(0, shown - headerHeight, 0, pad);
						setState(shown >= headerHeight ? RELEASE : PULL);
						return true;
					} else if (state != DONE) {
						// Pushing back above the start point collapses the header.
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				// Only a full pull starts a refresh, and the header stays open until
				// onRefreshComplete.
				if (state == RELEASE) {
					setState(REFRESHING);
					refreshListener.onRefresh();
					return true;
				} else if (state == PULL) {
					setState(DONE);
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Needs a footer, rows beyond header and footer, the last row visible, a count change
		// since the last auto load, and no load in progress.
		if (autoLoadMore && footer != null && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != loadedAtCount && !loading) {
			// With 22 rows (header, 20 items, footer) at the end, one load fires. If nothing new
			// arrives, the count stays 22 and no further load fires; 32 rows after a load allows
			// another.
			loadedAtCount = totalItemCount;
			loadMore();
		}
	}
}
