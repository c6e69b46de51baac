/*
 * Shows a tree of Node rows in a ListView, built by TreeHelper from the caller's beans. The
 * constructor keeps every node in mAllNodes, derives the visible rows into mNodes, and copies
 * those first rows into mCopyAllNodes for clearing a search. Tapping a row flips its expand flag
 * and recomputes mNodes before the click listener is told. A search instead refills mNodes with
 * leaf nodes whose name, or a word in it, starts with the query. Subclasses render rows through
 * getConvertView, and getView adds the background and indent.
 */
package com.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义TreeListView的适配器抽象类，需要使用ListView来构造
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter implements Filterable {
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Full node list in tree order; visibility and search are both computed from it.
     */
    protected List<Node> mAllNodes;
    protected List<Node> mCopyAllNodes;
    /**
     * Current rows; every adapter read goes through it, so it must be updated before notifying the
     * ListView.
     */
    protected List<Node> mNodes;
    private OnTreeNodeClickListener onTreeNodeClickListener;

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener) {
        this.onTreeNodeClickListener = onTreeNodeClickListener;
    }

    /**
     * @param defaultExpandLeve 默认展开几级树
     */
    public TreeListViewAdapter(ListView mTree, Context context, List<T> datas,
                               int defaultExpandLeve) throws IllegalArgumentException,
            IllegalAccessException {
        mContext = context;
        // 把数据转换成供Adapter使用的List
        mAllNodes = TreeHelper.getSortedNodes(datas, defaultExpandLeve);
        mNodes = TreeHelper.filterVisibleNode(mAllNodes);
        mCopyAllNodes = new ArrayList<Node>();
        // Kept as a separate list so clearing mNodes during a search leaves these rows intact for
        // an empty query.
        mCopyAllNodes.addAll(mNodes);
        mInflater = LayoutInflater.from(context);

        /**
         * 设置节点点击时，可以展开以及关闭
         */
        mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The tapped node is taken before the toggle replaces mNodes, so the listener
                // receives the node that was shown at this position.
                Node clicked = mNodes.get(position);
                expandOrCollapse(position);
                if (TreeListViewAdapter.this.onTreeNodeClickListener != null) {
                    TreeListViewAdapter.this.onTreeNodeClickListener.onClick(clicked, position);
                }
            }
        });
    }

    private MyFilter myFilter;

    @Override
    public Filter getFilter() {
        if (myFilter == null) {
            // The filter is built once; later calls return the same instance.
            myFilter = new MyFilter(mCopyAllNodes);
        }
        return myFilter;
    }

    private class MyFilter extends Filter {
        List<Node> mOriginalList = null;

        public MyFilter(List<Node> myList) {
            this.mOriginalList = myList;
        }

        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalList == null) {
                mOriginalList = new ArrayList<Node>();
            }
            if (prefix == null || prefix.length() == 0) {
                results.values = mCopyAllNodes;
                results.count = mCopyAllNodes.size();
            } else {
                String prefixString = prefix.toString();
                // All nodes are searched, including those hidden under collapsed parents.
                int count = mAllNodes.size();
                final ArrayList<Node> nlist = new ArrayList<Node>();
                for (int i = 0; i < count; i++) {
                    Node node = mAllNodes.get(i);
                    // Only leaves get a name; parent nodes keep the empty string, which fails
                    // startsWith for any non-empty query, so they never appear in results.
                    String name = "";
                    if (node.isLeaf())
                        name = node.getName();
                    // Prefix tests are case-sensitive: the name Li Ming matches Li and, through
                    // its second word, Mi, but not ing or li.
                    if (name.startsWith(prefixString)) {
                        nlist.add(node);
                    } else {
                        final String[] words = name.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                nlist.add(node);
                                break;
                            }
                        }
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            // Called on the UI thread with the result; the list object is refilled, not replaced.
            mNodes.clear();
            mNodes.addAll((List<Node>) results.values);
            if (results.count > 0) {
                notiyfyByFilter = true;
                notifyDataSetChanged();
                notiyfyByFilter = false;
            } else {
                // With no matches the list is invalidated rather than changed.
                notifyDataSetInvalidated();
            }
        }
    }

    private boolean notiyfyByFilter;

    /**
     * 相应ListView的点击时间
     */
    public void expandOrCollapse(int position) {
        Node n = mNodes.get(position);

        if (n != null)// 排除传入参数错误异常
        {

            n.setExpand(!n.isExpand());
            // A fresh visible list from mAllNodes replaces any search result, so a tap during a
            // search returns the tree view.
            mNodes = TreeHelper.filterVisibleNode(mAllNodes);
            notifyDataSetChanged();// 刷新视图

        }

    }

    @Override
    public int getCount() {
        return mNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when rows above are expanded or collapsed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = mNodes.get(position);
        convertView = getConvertView(node, position, convertView, parent);
        // Set after getConvertView so the row gets a uniform background; the indent is getLevel()
        // times 15 px, e.g. 30 px at level 2.
        convertView.setBackgroundResource(R.drawable.mm_listitem);
        // 设置内边距
        convertView.setPadding(node.getLevel() * 15, 3, 3, 3);
        return convertView;
    }

    /**
     * 设置节点的布局
     */
    public abstract View getConvertView(Node node, int position, View convertView,
                                        ViewGroup parent);

    public interface OnTreeNodeClickListener {
        public void onClick(Node node, int position);
    }

}
