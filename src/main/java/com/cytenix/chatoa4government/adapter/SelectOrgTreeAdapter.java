/*
 * Renders a tree picker in which each OrgBean is drawn as either a department row or a user row,
 * and keeps the selection state on the beans themselves. The constructor builds two indexes from
 * the input list, id to bean and parent id to child ids, and nothing updates either one
 * afterwards. getConvertView builds the row for one node and sets its check box from isSelected
 * and forceSelected. A check-box click flips the bean's flag and, for a department, cascades
 * through SelectOrUnSelect. It then calls notifyDataSetChanged so every row is redrawn from the
 * beans.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tree.Node;
import com.tree.TreeListViewAdapter;
import com.tree.bean.OrgBean;
import com.dramero.User;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectOrgTreeAdapter<T> extends TreeListViewAdapter<T> {

	/**
	 * Maps a parent id to the ids of its direct children, in input-list order; only
	 * SelectOrUnSelect reads it, to walk a subtree.
	 */
	Map<Integer, ArrayList<Integer>> mapParentAndOrder = new HashMap<Integer, ArrayList<Integer>>();
	/**
	 * Maps an id to its bean; rows, click handlers and the cascade all read and write the
	 * selection flags through this map. With a duplicate id the last bean wins here, while its
	 * parent's child list gets the id twice.
	 */
	private Map<Integer, T> m_mapDatas = new HashMap<Integer, T>();
	Context m_context;

	public SelectOrgTreeAdapter(ListView tree, Context context, List<T> datas,
			int defaultExpandLevel) throws IllegalArgumentException,
			IllegalAccessException {
		super(tree, context, datas, defaultExpandLevel);
		this.m_context = context;
		// Each element is cast to OrgBean, so any other type fails construction with a
		// ClassCastException. For beans A(id 1, parent 0), B(id 2, parent 1) and C(id 3, parent 1)
		// the child map ends as {0:[1], 1:[2,3]}.
		for (T t : datas) {
			m_mapDatas.put(((OrgBean) t).get_id(), t);
			ArrayList<Integer> bean = mapParentAndOrder
					.get(((OrgBean) t).getParentId());
			if (bean != null) {
				bean.add(((OrgBean) t).get_id());
			} else {
				bean = new ArrayList<Integer>();
				bean.add(((OrgBean) t).get_id());
				mapParentAndOrder.put(((OrgBean) t).getParentId(), bean);
			}
		}
	}

	public OrgBean getNodeId(Integer nodeid) {
		return (OrgBean) m_mapDatas.get(nodeid);
	}

	@Override
	public View getConvertView(final Node node, int position, View convertView,
			ViewGroup parent) {
		
		// Node ids must equal OrgBean.get_id(); an unknown id yields null, and the isDepartment
		// call then throws.
		OrgBean orgBean = (OrgBean) m_mapDatas.get(node.getId());

		if (orgBean.isDepartment()) {
			ViewHolder viewHolder = null;
			 View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.org_tree_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);
				viewHolder.icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
				viewHolder.label = (TextView) view
						.findViewById(R.id.id_treenode_label);
				view.setTag(viewHolder);
			} else {
				// Class.getName() returns the binary name, which includes the outer class, so it
				// never equals the bare string and a recycled view takes the else branch, which
				// inflates a new row.
				if (convertView.getTag().getClass().getName()
						.equals("ViewHolder")) {
					view = convertView;
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					view = mInflater.inflate(R.layout.org_tree_item, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);
					viewHolder.icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
					viewHolder.label = (TextView) view
							.findViewById(R.id.id_treenode_label);
					view.setTag(viewHolder);
				}
			}
			viewHolder.selectBox.setVisibility(View.VISIBLE);
			// A force-selected department gets an INVISIBLE check box, which still reserves its
			// layout space, so it cannot be tapped to unselect.
			if(orgBean.getIsSelected()){
				viewHolder.selectBox.setChecked(true);
				if(orgBean.getForceSelected())
					viewHolder.selectBox.setVisibility(View.INVISIBLE);
			}
			
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.icon.setImageResource(node.getIcon());
			// The click handler reads the node id back from this tag to find the bean.
			viewHolder.selectBox.setTag(node.getId());
			viewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer nodeid = (Integer) v.getTag();
					OrgBean orgBean = (OrgBean) m_mapDatas.get(nodeid);
					if (orgBean.isDepartment()) {// group
						if (!orgBean.getIsSelected()) {
							orgBean.setIsSelected(true);
							SelectOrUnSelect(nodeid, true);
						} else {
							// A force-selected department stays selected, yet the cascade below
							// still runs and clears its non-forced descendants.
							if (!orgBean.getForceSelected())
								orgBean.setIsSelected(false);
							SelectOrUnSelect(nodeid, false);
						}
					}
					SelectOrgTreeAdapter.this.notifyDataSetChanged();
				}
			});

			viewHolder.label.setText(node.getName());
			return view;
		} else {
			// User rows use row_contactnoborder and their own holder; the getName() test below
			// does not match either, so a recycled view is inflated again.
			UserViewHolder userViewHolder = null;
			 View view ;
			if (convertView == null) {
				userViewHolder = new UserViewHolder();
				view = mInflater.inflate(R.layout.row_contactnoborder, parent, false);
				userViewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);
				userViewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
				userViewHolder.unreadMsgView = (TextView) view
						.findViewById(R.id.unread_msg_number);
				userViewHolder.nameTextview = (TextView) view.findViewById(R.id.name);
				userViewHolder.tvHeader = (TextView) view.findViewById(R.id.header);
				view.setTag(userViewHolder);
			} else {
				if (convertView.getTag().getClass().getName()
						.equals("UserViewHolder")) {
					view = convertView;
					userViewHolder = (UserViewHolder) convertView.getTag();
				} else {
					userViewHolder = new UserViewHolder();
					view = mInflater.inflate(R.layout.row_contactnoborder, parent, false);
					userViewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);
					userViewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
					userViewHolder.unreadMsgView = (TextView) view
							.findViewById(R.id.unread_msg_number);
					userViewHolder.nameTextview = (TextView) view.findViewById(R.id.name);
					userViewHolder.tvHeader = (TextView) view.findViewById(R.id.header);
					view.setTag(userViewHolder);
				}
			}
			userViewHolder.selectBox.setVisibility(View.VISIBLE);
			if(orgBean.getIsSelected())
			{
				userViewHolder.selectBox.setChecked(true);
				// A force-selected user's box is disabled, made unclickable and painted with
				// black_blank so it cannot be unticked; the click handler's forceSelected check
				// covers the same case.
				if(orgBean.getForceSelected()){
					userViewHolder.selectBox.setEnabled(false);
					userViewHolder.selectBox.setClickable(false);
					userViewHolder.selectBox.setBackgroundResource(R.color.black_blank);
				}
			}
			else
				userViewHolder.selectBox.setChecked(false);
			
			userViewHolder.selectBox.setTag(orgBean.get_id());
			userViewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer nodeid = (Integer) v.getTag();
					OrgBean orgBean = (OrgBean) m_mapDatas.get(nodeid);
					// A user click changes only that user: no cascade runs, and its department's
					// flag is left as it was.
					if (!orgBean.isDepartment()) {// user
						if (!orgBean.getIsSelected()) {
							orgBean.setIsSelected(true);
						} else {
							if (!orgBean.getForceSelected())
								orgBean.setIsSelected(false);
						}
					}
					SelectOrgTreeAdapter.this.notifyDataSetChanged();
				}
			});
			User user = orgBean.user;
			// When user is null this logs the position and returns the row without a name or avatar.
			if(user == null) {
			Log.d("ContactAdapter",position +"");
			return view;
			}
			String userName = user.getUsername();
			String nick = user.getNick();
			userViewHolder.nameTextview.setText(nick);
			UserUtils.setUserAvatar(mContext, userName, userViewHolder.avatar);
			if (userViewHolder.unreadMsgView != null)
				userViewHolder.unreadMsgView.setVisibility(View.INVISIBLE);
			return view;
		}
	}

	/**
	 * Recursively sets bSelect on every descendant of nodeid, except that a force-selected
	 * descendant is never unselected. A node with no children returns at
	 * once. A cycle in the parent ids would recurse without end.
	 */
	public void SelectOrUnSelect(Integer nodeid, boolean bSelect) {
		ArrayList<Integer> arrayList = mapParentAndOrder.get(nodeid);
		if (arrayList == null)
			return;
		for (Integer subnodeid : arrayList) {
			OrgBean orgBean = (OrgBean) m_mapDatas.get(subnodeid);
			if (bSelect || !orgBean.getForceSelected())
				orgBean.setIsSelected(bSelect);
			// Recursion enters only department children; with department 1 holding department 2,
			// which holds user 3, selecting 1 sets 2 and then 3.
			if (orgBean.isDepartment())
				SelectOrUnSelect(orgBean.get_id(), bSelect);
		}
	}

	/**
	 * 获取自分配置好的数据
	 */
	public Map<Integer, T> getMap() {
		// Returns the live map rather than a copy, so callers see the current selection flags.
		return m_mapDatas;
	}

	private final class ViewHolder {
		ImageView icon;
		TextView label;
		CheckBox selectBox;
	}

	private static class UserViewHolder {
		/** 头像 */
		ImageView avatar;
		/** 用户名 */
		TextView nameTextview;
		/** 用户头像旁边的头部 */
		TextView tvHeader;
		/** 未读消息数 */
		TextView unreadMsgView;
		/** 选择框 */
		CheckBox selectBox;
	}
}
