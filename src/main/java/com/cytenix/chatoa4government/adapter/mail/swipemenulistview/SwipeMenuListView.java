/*
 * ListView that wraps every adapter row in a SwipeRow, which scrolls horizontally to reveal its
 * menu buttons. It also adds a fixed header and a footer. Touch handling decides on each gesture
 * whether it is a horizontal swipe of one row or a vertical pull at the top of the list, and only
 * one open row is tracked at a time. Refresh and load listeners are called once per request: the
 * refreshing and loading flags stay set until the owner calls onRefreshComplete or onLoadComplete.
 */
package com.cytenix.chatoa4government.adapter.mail.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;

/**
 * The mail list: a header row (buttons lv_left / lv_right, and the pull-to-refresh text), the rows,
 * each with a swipe menu (SwipeMenuCreator) opened by swiping it to the left, and a footer (loading /
 * all loaded). Pulling down at the top refreshes while updataEnable; scrolling to the end loads more
 * while loadEnable. The header's buttons show while updataEnable (checked whenever the data change).
 */
public class SwipeMenuListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	public interface OnTitleClickListener {
		void onTitleClick(View v);
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * Public switches the owner sets: updataEnable allows pull-to-refresh and shows the header
	 * buttons; loadEnable allows load-more at the end of the list.
	 */
	public boolean updataEnable = false;
	public boolean loadEnable = false;

	private final View header;
	private final View headerBar;
	private final TextView headerRefresh;
	private final TextView footer;
	private SwipeMenuCreator menuCreator;
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private OnTitleClickListener onTitleClickListener;
	private OnMenuItemClickListener onMenuItemClickListener;
	/**
	 * These block repeat requests; they are set when a listener is called and are cleared only
	 * through onRefreshComplete and onLoadComplete.
	 */
	private boolean refreshing, loading;
	/**
	 * 3 matches the footer starting hidden; 2 stops any further loads until showFooter sets
	 * another state.
	 */
	private int footerState = 3;

	private final int touchSlop;
	private float downX, downY;
	/**
	 * touchRow is the row under the current gesture; openRow is the one row left with its menu
	 * shown, or null.
	 */
	private SwipeRow touchRow, openRow;
	/**
	 * At most one of these is set per gesture, chosen by the first move that passes the touch
	 * slop.
	 */
	private boolean swiping, pulling;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = inflate(context, R.layout.mail_list_header, null);
		headerBar = header.findViewById(R.id.ll_list_header);
		headerRefresh = (TextView) header.findViewById(R.id.tv_list_refresh);
		View.OnClickListener titleClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTitleClickListener != null) {
					onTitleClickListener.onTitleClick(v);
				}
			}
		};
		header.findViewById(R.id.lv_left).setOnClickListener(titleClick);
		header.findViewById(R.id.lv_right).setOnClickListener(titleClick);
		// Added in the constructor, before any setAdapter call. Non-selectable, so taps on the
		// header itself do not reach an item click listener.
		addHeaderView(header, null, false);
		LinearLayout footerBox = new LinearLayout(context);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, 30, 0, 30);
		footer.setVisibility(GONE);
		footerBox.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addFooterView(footerBox, null, false);
		// The list listens to its own scrolling to decide when to load more.
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		onRefreshListener = l;
	}

	public void setOnLoadListener(OnLoadListener l) {
		onLoadListener = l;
	}

	public void setOnTitleClickListener(OnTitleClickListener l) {
		onTitleClickListener = l;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		onMenuItemClickListener = l;
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		menuCreator = creator;
	}

	/** 1 loading, 2 all loaded, 3 nothing shown */
	public void showFooter(int state) {
		// For example, showFooter(1) shows "正在加载..."; showFooter(3) hides the footer and clears
		// its text.
		footerState = state;
		footer.setVisibility(state == 3 ? GONE : VISIBLE);
		footer.setText(state == 1 ? "正在加载..." : state == 2 ? "已加载全部邮件" : "");
	}

	public void goneHeader() {
		headerBar.setVisibility(GONE);
		headerRefresh.setVisibility(GONE);
	}

	/**
	 * Must be called after each onLoad, or no further load is ever started.
	 */
	public void onLoadComplete() {
		loading = false;
	}

	/**
	 * Must be called after each onRefresh, or no further refresh is ever started.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		headerRefresh.setVisibility(GONE);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		// Every adapter is wrapped, so getView always returns SwipeRows; passing null clears the
		// list.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this fires once the footer is visible and
		// scrolling has stopped.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
			load();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void load() {
		// The count check demands at least one data row beyond the header and footer, so an empty
		// list never asks for more.
		if (loadEnable && !loading && footerState != 2 && onLoadListener != null && getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			loading = true;
			onLoadListener.onLoad();
		}
	}

	private void refresh() {
		// Also triggered from onTouchEvent; a pull while a refresh is running does nothing.
		if (updataEnable && !refreshing && onRefreshListener != null) {
			refreshing = true;
			headerRefresh.setText("正在刷新...");
			headerRefresh.setVisibility(VISIBLE);
			onRefreshListener.onRefresh();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Each new gesture resets both modes and remembers which row, if any, it started on.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			pulling = false;
			// pointToPosition gives a position in the whole list, so the first visible position is
			// subtracted to index the children. A touch outside any row gives -1, getChildAt
			// returns null, and touchRow becomes null.
			View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			touchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
			// Touching anywhere but the open row closes its menu at once.
			if (openRow != null && openRow != touchRow) {
				openRow.scrollTo(0, 0);
				openRow = null;
			}
		}
		// The ListView's own decision is kept, so vertical scrolling still works.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// dx is positive for a move to the left, which is the direction that opens a menu; dy is
		// positive for a move down.
		float dx = downX - ev.getX();
		float dy = ev.getY() - downY;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// A swipe needs a start on a row and more horizontal than vertical movement beyond
				// the slop.
				if (!swiping && !pulling && touchRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					swiping = true;
				}
				// A pull needs a downward move past the slop while the first item, the header, is
				// showing and refresh is enabled.
				if (!swiping && !pulling && dy > touchSlop && getFirstVisiblePosition() == 0 && updataEnable) {
					pulling = true;
				}
				if (swiping) {
					// An open row starts from its full menu width, so a rightward drag closes it;
					// a 160 px menu dragged 30 px right scrolls to 130.
					int start = touchRow == openRow ? touchRow.menuWidth() : 0;
					// Clamped to 0..menuWidth, so the row can never scroll past its buttons or to
					// the right of its start.
					touchRow.scrollTo((int) Math.max(0, Math.min(touchRow.menuWidth(), start + dx)), 0);
					// Consuming the move stops the list from scrolling vertically during a swipe.
					return true;
				}
				if (pulling) {
					// 150 px of pull is the threshold for a refresh, both for this hint and on
					// release.
					headerRefresh.setText(dy > 150 ? "松开刷新" : "下拉刷新");
					headerRefresh.setVisibility(VISIBLE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					// Snaps open past half the menu; with a 320 px menu, a release at 170 opens it
					// and a release at 150 closes it.
					boolean open = touchRow.getScrollX() > touchRow.menuWidth() / 2;
					touchRow.scrollTo(open ? touchRow.menuWidth() : 0, 0);
					openRow = open ? touchRow : null;
					swiping = false;
					return true;
				}
				if (pulling) {
					pulling = false;
					// Only a real release past the threshold refreshes; a cancelled gesture never
					// does.
					if (dy > 150 && ev.getAction() == MotionEvent.ACTION_UP) {
						refresh();
					} else if (!refreshing) {
						headerRefresh.setVisibility(GONE);
					}
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	/** A row: the adapter's view at the list's width, then the menu's buttons beyond its right edge. */
	class SwipeRow extends LinearLayout {
		final LinearLayout menuView;
		/**
		 * Set on every bind in MenuAdapter.getView, so a menu click reports the item the row shows
		 * now.
		 */
		int position;

		SwipeRow(Context context, View content) {
			super(context);
			setOrientation(HORIZONTAL);
			// The content takes the full list width, which leaves the menu beyond the right edge;
			// scrollTo on this row brings it into view.
			addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			menuView = new LinearLayout(getContext());
			SwipeMenu menu = new SwipeMenu(getContext());
			// Without a creator the menu is empty, its width is 0, and the swipe clamp keeps the
			// row closed.
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			int width = 0;
			for (int i = 0; i < menu.titles.size(); i++) {
				final int index = i;
				final SwipeMenu m = menu;
				TextView item = new TextView(getContext());
				item.setText(menu.titles.get(i));
				item.setTextColor(Color.WHITE);
				item.setGravity(Gravity.CENTER);
				item.setBackgroundColor(menu.colors.get(i));
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click closes the row before the listener runs, so the listener sees no
						// row open.
						scrollTo(0, 0);
						openRow = null;
						if (onMenuItemClickListener != null) {
							onMenuItemClickListener.onMenuItemClick(position, m, index);
						}
					}
				});
				menuView.addView(item, new LayoutParams(menu.widths.get(i), ViewGroup.LayoutParams.MATCH_PARENT));
				width += menu.widths.get(i);
			}
			addView(menuView, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		View content() {
			return getChildAt(0);
		}

		int menuWidth() {
			// The sum of the button widths, read back from the width given to menuView in the
			// constructor.
			return menuView.getLayoutParams().width;
		}
	}

	/** Wraps the rows of the given adapter in SwipeRows; a change of its data also shows or hides the header's buttons. */
	private class MenuAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			// Changes to the wrapped adapter are passed on to this wrapper, which the ListView
			// observes.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// Header buttons follow updataEnable every time the data change.
					headerBar.setVisibility(updataEnable ? VISIBLE : GONE);
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled SwipeRow offers its content view to the wrapped adapter. If that adapter
			// inflates a new view instead, the row cannot be reused and a new one is built around
			// it.
			SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
			View content = adapter.getView(position, row == null ? null : row.content(), parent);
			if (row == null || row.content() != content) {
				row = new SwipeRow(getContext(), content);
			}
			// The recycled row now shows another item, so it no longer counts as open.
			if (row == openRow) {
				openRow = null;
			}
			// Every bound row starts closed, whatever its previous item showed.
			row.scrollTo(0, 0);
			row.position = position;
			return row;
		}
	}
}
