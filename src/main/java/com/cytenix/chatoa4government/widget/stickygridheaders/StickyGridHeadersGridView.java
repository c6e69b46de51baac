/*
 * Wrapping turns the inner adapter's positions into grid cells. Wrapper.build lays out a cell map,
 * and the grid, the click listener and the view factory all read positions through it. The map
 * depends on both the column count and the inner data, so setNumColumns and the inner adapter's
 * change notifications rebuild it and notify the grid. Header cells and filler cells get view
 * types of their own, numbered after the inner ones.
 */
package com.cytenix.chatoa4government.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that shows a StickyGridHeadersSimpleAdapter's sections: each section starts on a new
 * row with its header in the first cell (the rest of that row left empty). Item clicks reach the
 * listener with the adapter's own positions; header and empty cells are not clickable. Needs a
 * fixed android:numColumns.
 */
public class StickyGridHeadersGridView extends GridView {
	/**
	 * Set through setNumColumns, which GridView's own constructor calls with android:numColumns,
	 * so the XML value arrives here.
	 */
	private int columns;
	private Wrapper wrapper;

	public StickyGridHeadersGridView(Context context) {
		super(context);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		columns = numColumns;
		super.setNumColumns(numColumns);
		// Cell positions depend on the column count, so an existing layout must be rebuilt
		// whenever it changes.
		if (wrapper != null) {
			wrapper.rebuild();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			wrapper = new Wrapper((StickyGridHeadersSimpleAdapter) adapter);
			super.setAdapter(wrapper);
		} else {
			// A plain adapter is used as is, and clicks then keep their positions unchanged.
			wrapper = null;
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The wrapper is read at click time, so setAdapter and setOnItemClickListener can
				// be called in either order. Negative map entries are headers and fillers, and
				// they are dropped here.
				int p = wrapper == null ? position : wrapper.map.get(position);
				if (p >= 0) {
					listener.onItemClick(parent, view, p, id);
				}
			}
		});
	}

	private static final int HEADER = -1, FILLER = -2;

	private class Wrapper extends BaseAdapter {
		final StickyGridHeadersSimpleAdapter inner;
		/** For each cell: the inner position, HEADER - n for the header of the section starting at n, or FILLER. */
		List<Integer> map = new ArrayList<Integer>();
		/**
		 * For a header cell, this holds the inner position of its section's first item; every
		 * other cell holds -1.
		 */
		List<Integer> headerOf = new ArrayList<Integer>();
		/**
		 * The view most recently made for a header or an item; fillers copy its measured height.
		 */
		View last;

		Wrapper(StickyGridHeadersSimpleAdapter inner) {
			this.inner = inner;
			inner.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					rebuild();
				}

				@Override
				public void onInvalidated() {
					rebuild();
				}
			});
			// The first build needs no notify, because nothing observes the wrapper yet.
			build();
		}

		void rebuild() {
			build();
			notifyDataSetChanged();
		}

		private void build() {
			// A column count below 1, such as auto-fit, is laid out as a single column.
			int cols = Math.max(1, columns);
			List<Integer> m = new ArrayList<Integer>(), h = new ArrayList<Integer>();
			for (int i = 0; i < inner.getCount(); i++) {
				// Example with 3 columns and header ids A, A, B, B, B: map becomes HEADER, FILLER,
				// FILLER, 0, 1, FILLER, HEADER, FILLER, FILLER, 2, 3, 4, and headerOf holds 0 and
				// 2 at the two header cells.
				if (i == 0 || inner.getHeaderId(i) != inner.getHeaderId(i - 1)) {
					// Padding before the header makes each section start on a new row; padding
					// after it keeps items off the header's row.
					while (m.size() % cols != 0) {
						m.add(FILLER);
						h.add(-1);
					}
					m.add(HEADER);
					h.add(i);
					while (m.size() % cols != 0) {
						m.add(FILLER);
						h.add(-1);
					}
				}
				m.add(i);
				h.add(-1);
			}
			map = m;
			headerOf = h;
		}

		@Override
		public int getCount() {
			return map.size();
		}

		@Override
		public Object getItem(int position) {
			int p = map.get(position);
			return p >= 0 ? inner.getItem(p) : null;
		}

		@Override
		public long getItemId(int position) {
			int p = map.get(position);
			return p >= 0 ? inner.getItemId(p) : -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return map.get(position) >= 0;
		}

		@Override
		public int getViewTypeCount() {
			// The two extra types, numbered after the inner ones, keep recycled header and filler
			// views apart from item views.
			return inner.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			int p = map.get(position);
			if (p == HEADER) {
				return inner.getViewTypeCount();
			}
			if (p == FILLER) {
				return inner.getViewTypeCount() + 1;
			}
			return inner.getItemViewType(p);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int p = map.get(position);
			if (p == HEADER) {
				return last = inner.getHeaderView(headerOf.get(position), convertView, parent);
			}
			if (p == FILLER) {
				// as tall as the cell made before it in its row: GridView starts the next row below a row's last cell
				View filler = convertView != null ? convertView : new View(getContext());
				filler.setMinimumHeight(last.getMeasuredHeight());
				return filler;
			}
			return last = inner.getView(p, convertView, parent);
		}
	}
}
