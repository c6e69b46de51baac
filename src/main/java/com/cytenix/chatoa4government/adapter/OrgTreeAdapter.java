/*
 * Renders an organisation tree in which each node is either a department or a user, described by
 * an OrgBean found through a map from id to bean that the constructor builds. Department rows show
 * the tree Node's icon and name. User rows show the nickname, an online-status label and an
 * avatar. The signed-in user's own entry under "我的设备" gets a fixed drawable chosen by status. The
 * two row kinds use different layouts and holder classes, so a recycled view is checked before it
 * is reused.
 */
package com.cytenix.chatoa4government.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tree.Node;
import com.tree.TreeListViewAdapter;
import com.tree.bean.OrgBean;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 树状的适配器
 * 
 * @param <T>
 */
public class OrgTreeAdapter<T> extends TreeListViewAdapter<T>
{
	/**
	 * Keyed by each OrgBean's id, so a later bean with the same id replaces the earlier one.
	 * getConvertView expects every tree node id to be present here.
	 */
	private Map<Integer, T> m_mapDatas = new HashMap<Integer, T>(); // 这个数据包含所有的数据

	public OrgTreeAdapter(ListView mTree, Context context, List<T> datas,
			int defaultExpandLeval) throws IllegalArgumentException,
			IllegalAccessException
	{
		super(mTree, context, datas, defaultExpandLeval);
		// Every element must be an OrgBean, or the cast throws.
		for (T temp : datas)
		{
			// 把所有的数据放到一个hashmap里面
			OrgBean d = (OrgBean) temp;
			m_mapDatas.put(d.get_id(), temp);

		}
	}

	/**
	 * 通过id获取组织机构信息
	 * 
	 * @param nodeId
	 * @return
	 */
	public OrgBean getNodeId(Integer nodeId)
	{
		// Returns null for an id that was not in the constructor's list.
		return (OrgBean) m_mapDatas.get(nodeId);
	}

	@Override
	public View getConvertView(Node node, int position, View convertView,
			ViewGroup parent)
	{
		OrgBean data = (OrgBean) m_mapDatas.get(node.getId());

		// Departments and users use different layouts and holders, so a recycled row of the other
		// kind cannot be filled as it is.
		if (data.isDepartment())
		{
			// 组织机构 用ViewHolder
			ViewHolder viewHolder = null;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.org_tree_item, parent,
						false);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.id_treenode_icon);
				viewHolder.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				convertView.setTag(viewHolder);
			}
			else
			{
				// A recycled row is reused only when the name of its tag's class equals this plain
				// string. Otherwise a fresh department row is inflated and tagged, and the
				// recycled view is dropped.
				if (convertView.getTag().getClass().getName()
						.equals("ViewHolder"))
				{
					viewHolder = (ViewHolder) convertView.getTag();
				}
				else
				{
					convertView = mInflater.inflate(R.layout.org_tree_item,
							parent, false);
					viewHolder = new ViewHolder();
					viewHolder.icon = (ImageView) convertView
							.findViewById(R.id.id_treenode_icon);
					viewHolder.label = (TextView) convertView
							.findViewById(R.id.id_treenode_label);
					convertView.setTag(viewHolder);
				}
			}

			viewHolder.icon.setVisibility(View.VISIBLE);
			// The icon and label come from the tree Node, not from the OrgBean.
			viewHolder.icon.setImageResource(node.getIcon());
			viewHolder.label.setText(node.getName());
		}
		else
		{
			// 用户 用UserViewHolder
			UserViewHolder holder = null;
			if (convertView == null)
			{
				holder = new UserViewHolder();
				convertView = mInflater.inflate(R.layout.row_contactnoborder,
						parent, false);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				holder.unreadMsgView = (TextView) convertView
						.findViewById(R.id.unread_msg_number);
				holder.nameTextview = (TextView) convertView
						.findViewById(R.id.name);
				holder.tvHeader = (TextView) convertView
						.findViewById(R.id.header);
				holder.onlineStatusTextView=(TextView) convertView
						.findViewById(R.id.signature);
				holder.onlineStatusTextView.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}
			else
			{
				// Same reuse test as the department branch, made against the user holder's class
				// name.
				if (convertView.getTag().getClass().getName()
						.equals("UserViewHolder"))
				{
					holder = (UserViewHolder) convertView.getTag();
				}
				else
				{
					holder = new UserViewHolder();
					convertView = mInflater.inflate(
							R.layout.row_contactnoborder, parent, false);
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.avatar);
					holder.unreadMsgView = (TextView) convertView
							.findViewById(R.id.unread_msg_number);
					holder.nameTextview = (TextView) convertView
							.findViewById(R.id.name);
					holder.tvHeader = (TextView) convertView
							.findViewById(R.id.header);
					holder.onlineStatusTextView=(TextView) convertView
							.findViewById(R.id.signature);
					holder.onlineStatusTextView.setVisibility(View.VISIBLE);
					convertView.setTag(holder);
				}
			}
			User user = data.user;
			if (user == null)
			{
				// A bean with no user logs its position and returns the row unfilled, so a
				// recycled row keeps its earlier contents.
				Log.d("ContactAdapter", "" + position);
				return convertView;
			}
			String username = user.getUsername();
			String nick = user.getNick();
			
			// Only the signed-in user's own entry under the "我的设备" department takes this branch.
			// Its avatar depends on status, and BUSY shares the online drawable.
			if (user.getDepartId().equals("我的设备")
					&& TextUtils.equals(user.getUsername(), ChatSDK.getCurrentUser()))
			{
				// 对于PC端的处理
				holder.nameTextview.setText(nick);
				if (holder.unreadMsgView != null)
					holder.unreadMsgView.setVisibility(View.INVISIBLE);
				switch (user.onlineStatus)
				{
					case OFFLINE:
						holder.onlineStatusTextView.setText("[离线]");
						holder.avatar.setImageResource(R.drawable.pc_offline);
						break;
					case ONLINE:
						holder.onlineStatusTextView.setText("[在线]");
						holder.avatar.setImageResource(R.drawable.pc_online);
						break;
					case BUSY:
						holder.onlineStatusTextView.setText("[忙碌]");
						holder.avatar.setImageResource(R.drawable.pc_online);
						break;
				}
			}
			else
			{
				holder.nameTextview.setText(nick);
				// Other users get their avatar from UserUtils by username. The status label is set
				// as above, but the avatar does not change with status.
				UserUtils.setUserAvatar(mContext, username, holder.avatar);
				if (holder.unreadMsgView != null)
					holder.unreadMsgView.setVisibility(View.INVISIBLE);
				switch (user.onlineStatus)
				{
					case OFFLINE:
						holder.onlineStatusTextView.setText("[离线]");
						break;
					case ONLINE:
						holder.onlineStatusTextView.setText("[在线]");
						break;
					case BUSY:
						holder.onlineStatusTextView.setText("[忙碌]");
						break;
				}
			}
		}
		return convertView;
	}

	private final class ViewHolder
	{
		ImageView icon;
		TextView label;
	}

	private static class UserViewHolder
	{
		ImageView avatar;
		TextView nameTextview;
		TextView tvHeader;
		TextView unreadMsgView;
		TextView onlineStatusTextView;
	}
}
