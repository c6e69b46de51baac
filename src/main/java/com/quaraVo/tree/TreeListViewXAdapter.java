/*
 * Shows a tree of NodeX rows in a ListView, built by reflection from arbitrary beans through
 * TreeXHelper. The constructor flattens every node into mAllNodes in parent-before-child order,
 * derives the currently visible rows into mNodes, and keeps a separate copy of those first rows in
 * mCopyAllNodes for clearing a search. A tap toggles the node's expand flag and rebuilds mNodes
 * from mAllNodes before the click listener runs, while a search rewrites mNodes in place.
 * Subclasses build each row in getConvertView, and getView adds the background and indent.
 */
package com.quaraVo.tree;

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

public abstract class TreeListViewXAdapter<T> extends BaseAdapter implements Filterable
{
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Every node, including collapsed descendants; both visibility and search start from this
     * list.
     */
    protected List<NodeX> mAllNodes;
    protected List<NodeX> mCopyAllNodes;
    /**
     * The rows the ListView shows; getCount, getItem and getView all read it, so it must be
     * replaced or refilled before any notify call.
     */
    protected List<NodeX> mNodes;
    private OnTreeNodeClickListener onTreeNodeClickListener;

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener)
    {
        this.onTreeNodeClickListener = onTreeNodeClickListener;
    }

    /**
     * @param defaultExpandLeve 默认展开几级树
     */
    public TreeListViewXAdapter(ListView mTree, Context context, List<T> datas, int defaultExpandLeve)
            throws IllegalArgumentException, IllegalAccessException
    {
        mContext = context;
        // 把数据转换成供Adapter使用的List
        mAllNodes = TreeXHelper.getSortedNodes(datas, defaultExpandLeve);
        mNodes = TreeXHelper.filterVisibleNode(mAllNodes);
        // A distinct list, so publishResults can clear mNodes without emptying this snapshot; it
        // holds the rows visible at construction, not later expansion changes.
        mCopyAllNodes = new ArrayList<NodeX>();
        mCopyAllNodes.addAll(mNodes);
        mInflater = LayoutInflater.from(context);

        /**
         * 设置节点点击时，可以展开以及关闭
         */
        mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked node is read before the toggle replaces mNodes, so the
                // listener gets the row that was tapped.
                NodeX clicked = mNodes.get(i);
                expandOrCollapse(i);
                // The listener is optional; with none set, a tap still expands or collapses the
                // node.
                if (TreeListViewXAdapter.this.onTreeNodeClickListener != null) {
                    TreeListViewXAdapter.this.onTreeNodeClickListener.onClick(clicked, i);
                }
            }
        });

    }

    private MyFilter myFilter;

    @Override
    public Filter getFilter() {

        if (myFilter == null) {
            myFilter = new MyFilter(mCopyAllNodes);
        }
        return myFilter;
    }

    private class MyFilter extends Filter {

        List<NodeX> mOriginalList = null;

        public MyFilter(List<NodeX> myList) {
            this.mOriginalList = myList;
        }

        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalList == null) {
                mOriginalList = new ArrayList<NodeX>();
            }
            if (prefix == null || prefix.length() == 0) {
                // A null or empty query restores the construction-time rows.
                results.values = mCopyAllNodes;
                results.count = mCopyAllNodes.size();
            } else {
                String prefixString = prefix.toString();
                // Searching mAllNodes rather than mNodes lets names under collapsed parents match.
                int count = mAllNodes.size();
                final ArrayList<NodeX> nlist = new ArrayList<NodeX>();
                for (int i = 0; i < count; i++) {
                    NodeX node = mAllNodes.get(i);
                    // Case-sensitive substring test: a name of Sales matches the queries Sa and
                    // les but not sales.
                    if (node.getName().contains(prefixString)) {
                        nlist.add(node);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering; refilling the existing list keeps
            // getCount consistent with the notify that follows.
            mNodes.clear();
            mNodes.addAll((List<NodeX>) results.values);
            // An empty result invalidates the list instead of reporting a change.
            if (results.count > 0) {
                notiyfyByFilter = true;
                notifyDataSetChanged();
                notiyfyByFilter = false;
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    private boolean notiyfyByFilter;

    /**
     * 相应ListView的点击时间
     */
    public void expandOrCollapse(int position)
    {
        NodeX n = mNodes.get(position);

        if (n != null)// 排除传入参数错误异常
        {

            // Toggling and then rebuilding from mAllNodes replaces any search result, so tapping a
            // match brings back all visible tree rows rather than the match list.
            n.setExpand(!n.isExpand());
            mNodes = TreeXHelper.filterVisibleNode(mAllNodes);
            notifyDataSetChanged();// 刷新视图

        }


    }

    @Override
    public int getCount()
    {
        return mNodes.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are row positions, so a node's id changes whenever rows above it appear or vanish.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NodeX node = mNodes.get(position);
        convertView = getConvertView(node, position, convertView, parent);
        // Applied after the subclass builds the row so every row gets this background; the left
        // padding is getLevel() times 15 px, e.g. 45 px for a node at level 3.
        convertView.setBackgroundResource(R.drawable.mm_listitem);
        // 设置内边距
        convertView.setPadding(node.getLevel() * 15, 3, 3, 3);
        return convertView;

    }

    /**
     * 设置节点的布局
     */
    public abstract View getConvertView(NodeX node, int position, View convertView,
                                        ViewGroup parent);

    public interface OnTreeNodeClickListener
    {
        public void onClick(NodeX node, int position);
    }

}
