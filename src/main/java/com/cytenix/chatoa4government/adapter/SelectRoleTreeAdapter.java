/*
 * Renders a role tree with no check boxes, keying each Role by roleId. Rows whose parentRoleId is
 * "0" or empty are drawn with the icon layout role_item, and all others use permission_item with
 * only a label. The constructor indexes the input by roleId and by parentRoleId, and this file has
 * no click handling or selection state.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaraVo.tree.NodeX;
import com.quaraVo.tree.TreeListViewXAdapter;
import com.dramero.Role;
import com.dramero.bean.Permission;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRoleTreeAdapter<T> extends TreeListViewXAdapter<T> {

	/**
	 * Maps a parent role id to its direct child role ids in input order; only the constructor
	 * fills it.
	 */
	Map<String, ArrayList<String>> mapParentAndOrder = new HashMap<String, ArrayList<String>>();
	private Map<String, T> m_mapDatas = new HashMap<String, T>();

	Context m_context;

	public SelectRoleTreeAdapter(ListView tree, Context context, List<T> datas,
			int defaultExpandLevel) throws IllegalArgumentException,
			IllegalAccessException {
		super(tree, context, datas, defaultExpandLevel);
		this.m_context = context;
		// Elements must be Role instances; for a duplicate roleId, m_mapDatas keeps the last role.
		for (T t : datas) {
			m_mapDatas.put(((Role) t).roleId, t);
			ArrayList<String> bean = mapParentAndOrder
					.get(((Role) t).parentRoleId);
			if (bean != null) {
				bean.add(((Role) t).roleId);
			} else {
				bean = new ArrayList<String>();
				bean.add(((Role) t).roleId);
				mapParentAndOrder.put(((Role) t).parentRoleId, bean);
			}
		}
	}

	public Permission getNodeId(String nodeid) {
		return (Permission) m_mapDatas.get(nodeid);
	}

	@Override
	public View getConvertView(NodeX node, int position, View convertView, ViewGroup parent) {
		
		// The row's role is looked up by node id, so node ids must be roleIds; an unknown id gives
		// null, and the parentRoleId check then throws.
		Role role = (Role) m_mapDatas.get(node.getId());

		// A role is top level when its parent id is the literal "0" or empty per
		// StringUtils.isEmpty; for example, parentRoleId "0" picks role_item and "12" picks
		// permission_item.
		if ("0".equals(role.parentRoleId) || StringUtils.isEmpty(role.parentRoleId)) {
			ViewHolder viewHolder = null;
			View view;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.role_item, parent, false);
				viewHolder.icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
				viewHolder.label = (TextView) view.findViewById(R.id.id_treenode_label);
				view.setTag(viewHolder);
			} else {
				if (convertView.getTag().getClass().getName()
						.equals("ViewHolder")) {
					view = convertView;
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					viewHolder = new ViewHolder();
					// A recycled view always reaches this branch because the nested-class name
					// never equals "ViewHolder". That means a top-level row is always rebuilt with
					// role_item.
					view = mInflater.inflate(R.layout.role_item, parent, false);
					viewHolder.icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
					viewHolder.label = (TextView) view.findViewById(R.id.id_treenode_label);
					view.setTag(viewHolder);

				}
			}

			// Only top-level rows get the node's icon, and the label shows roleName rather than
			// the node's name.
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.icon.setImageResource(node.getIcon());
			viewHolder.label.setText(role.roleName);
			return view;
		} else {
			ViewHolder viewHolder = null;
		 View view ;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.permission_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
				viewHolder.label = (TextView) view
						.findViewById(R.id.id_treenode_label);
				view.setTag(viewHolder);
			} else {
				// The same class-name test as in the top-level branch applies, so a recycled child
				// row is inflated again from permission_item.
				if (convertView.getTag().getClass().getName()
						.equals("ViewHolder")) {
					view = convertView;
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					view = mInflater.inflate(R.layout.permission_item, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
					viewHolder.label = (TextView) view.findViewById(R.id.id_treenode_label);
					view.setTag(viewHolder);
				}
			}

			// Child rows set only the label; the icon keeps whatever permission_item defines.
			viewHolder.label.setText(role.roleName);
			return view;
		}
	}

	/**
	 * 获取自分配置好的数据
	 */
	public Map<String, T> getMap() {
		// Returns the live roleId-to-role map, not a copy.
		return m_mapDatas;
	}

	private final class ViewHolder {
		ImageView icon;
		TextView label;
	}
}
