/*
 * Renders a permission tree picker in which a Permission with type "1" is drawn as a group row and
 * any other type as a leaf row, with the checked state held in each bean's checked string. The
 * constructor indexes the input list by id and by parent id, and neither index changes afterwards.
 * Clicking a group's box flips its own flag and cascades the new value to all its descendants
 * through SelectOrUnSelect; clicking a leaf flips only that leaf. Either click ends with
 * notifyDataSetChanged so every row is redrawn from the beans.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaraVo.tree.NodeX;
import com.quaraVo.tree.TreeListViewXAdapter;
import com.dramero.bean.Permission;
import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPermissionTreeAdapter<T> extends TreeListViewXAdapter<T> {

	/**
	 * Maps a parent id to its direct child ids in input order; only SelectOrUnSelect reads it, to
	 * walk a subtree.
	 */
	Map<String, ArrayList<String>> mapParentAndOrder = new HashMap<String, ArrayList<String>>();
	private Map<String, T> m_mapDatas = new HashMap<String, T>();
	Context m_context;

	public SelectPermissionTreeAdapter(ListView tree, Context context,
			List<T> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		super(tree, context, datas, defaultExpandLevel);
		this.m_context = context;
		// Elements must be Permission instances. Ids are HashMap keys compared as strings, so "1"
		// and "01" are different nodes, and a null parentId is a valid key that gathers all such
		// beans.
		for (T t : datas) {
			m_mapDatas.put(((Permission) t).id, t);
			ArrayList<String> bean = mapParentAndOrder
					.get(((Permission) t).parentId);
			if (bean != null) {
				bean.add(((Permission) t).id);
			} else {
				bean = new ArrayList<String>();
				bean.add(((Permission) t).id);
				mapParentAndOrder.put(((Permission) t).parentId, bean);
			}
		}
	}

	public Permission getNodeId(String nodeid) {
		return (Permission) m_mapDatas.get(nodeid);
	}

	@Override
	public View getConvertView(NodeX node, int position, View convertView, ViewGroup parent) {
		
		// Node ids must be Permission.id strings; an unknown id gives null, and reading its type
		// then throws.
		Permission permission = (Permission) m_mapDatas.get(node.getId());

		if ("1".equals(permission.type)) {
			ViewHolder viewHolder = null;
			 View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.permission_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);
				viewHolder.icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
				viewHolder.label = (TextView) view
						.findViewById(R.id.id_treenode_label);
				view.setTag(viewHolder);
			} else {
				// getName() yields the nested class's binary name, so this test never matches and
				// a recycled view is always inflated again from permission_item.
				if (convertView.getTag().getClass().getName()
						.equals("ViewHolder")) {
					view = convertView;
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					view = mInflater.inflate(R.layout.permission_item, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);
					viewHolder.icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
					viewHolder.label = (TextView) view
							.findViewById(R.id.id_treenode_label);
					view.setTag(viewHolder);
				}
			}
			viewHolder.selectBox.setVisibility(View.VISIBLE);
			// Only the exact string "true" counts as checked; null, "false" or any other value
			// leaves the box as the freshly inflated layout set it.
			if("true".equals(permission.checked)){
				viewHolder.selectBox.setChecked(true);
			}
			
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.icon.setImageResource(node.getIcon());
			viewHolder.selectBox.setTag(node.getId());
			viewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String nodeid = (String) v.getTag();
					Permission permission = (Permission) m_mapDatas.get(nodeid);
					if ("1".equals(permission.type)) {// group
						// Anything other than "true", including null, counts as unchecked, so the
						// first click on such a group checks it and its whole subtree.
						if (!"true".equals(permission.checked)) {
							permission.checked = "true";
							SelectOrUnSelect(nodeid, true);
						} else {
							permission.checked = "false";
							SelectOrUnSelect(nodeid, false);
						}
					}
					SelectPermissionTreeAdapter.this.notifyDataSetChanged();
				}
			});

			viewHolder.label.setText(node.getName());
			return view;
		} else {
			UserViewHolder userViewHolder = null;
			 View view ;
			if (convertView == null) {
				userViewHolder = new UserViewHolder();
				view = mInflater.inflate(R.layout.row_permissionnoborder, parent, false);
				userViewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);
				userViewHolder.nameTextview = (TextView) view.findViewById(R.id.name);
				userViewHolder.tvHeader = (TextView) view.findViewById(R.id.header);
				view.setTag(userViewHolder);
			} else {
				// Leaf rows use row_permissionnoborder; as above, a recycled view fails the name
				// test and is inflated again.
				if (convertView.getTag().getClass().getName()
						.equals("UserViewHolder")) {
					view = convertView;
					userViewHolder = (UserViewHolder) convertView.getTag();
				} else {
					userViewHolder = new UserViewHolder();
					view = mInflater.inflate(R.layout.row_permissionnoborder, parent, false);
					userViewHolder.selectBox = (CheckBox) view.findViewById(R.id.checkbox);
					userViewHolder.nameTextview = (TextView) view.findViewById(R.id.name);
					userViewHolder.tvHeader = (TextView) view.findViewById(R.id.header);
					view.setTag(userViewHolder);
				}
			}
			userViewHolder.selectBox.setVisibility(View.VISIBLE);
			if("true".equals(permission.checked))
			{
				userViewHolder.selectBox.setChecked(true);
			}
			else
				userViewHolder.selectBox.setChecked(false);
			
			userViewHolder.selectBox.setTag(permission.id);
			userViewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String permissionId = (String) v.getTag();
					Permission permission = (Permission) m_mapDatas.get(permissionId);
					// A leaf click toggles only that permission; its group's checked value is not
					// recomputed.
					if (!"1".equals(permission.type)) {// user
						if (!"true".equals(permission.checked)) {
							permission.checked = "true";
						} else {
							permission.checked = "false";
						}
					}
					SelectPermissionTreeAdapter.this.notifyDataSetChanged();
				}
			});
			userViewHolder.nameTextview.setText(permission.name);
			return view;
		}
	}

	/**
	 * Writes "true" or "false" into every descendant of nodeid, depth first in child-list order,
	 * descending only into type "1" children. A node without children returns at once, and a cycle
	 * in the parent ids would recurse without end.
	 */
	public void SelectOrUnSelect(String nodeid, boolean bSelect) {
		ArrayList<String> arrayList = mapParentAndOrder.get(nodeid);
		if (arrayList == null)
			return;
		for (String subnodeid : arrayList) {
			Permission permission = (Permission) m_mapDatas.get(subnodeid);
			if(bSelect){
				permission.checked = "true";
			}else{
				permission.checked = "false";
			}
			if ("1".equals(permission.type)){
				SelectOrUnSelect(permission.id, bSelect);
			}
		}
	}

	/**
	 * 获取自分配置好的数据
	 */
	public Map<String, T> getMap() {
		// Returns the live map, so callers read the checked strings as the clicks last set them.
		return m_mapDatas;
	}

	private final class ViewHolder {
		ImageView icon;
		TextView label;
		CheckBox selectBox;
	}

	private static class UserViewHolder {
		/** 用户名 */
		TextView nameTextview;
		/** 用户头像旁边的头部 */
		TextView tvHeader;
		/** 选择框 */
		CheckBox selectBox;
	}
}
