/*
 * Lets the user pick people from the organization tree to make a new group or to add to an
 * existing one. initDatas merges every department and user into one tree of OrgBean nodes, marking
 * current members as selected and locked. The adapter built from those nodes handles checking, and
 * the search box filters it. save returns only the newly picked usernames. Tapping a user leaf
 * opens a chat with that person.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tree.Node;
import com.tree.TreeListViewAdapter;
import com.tree.bean.OrgBean;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.DepartOrUser;
import com.dramero.Department;
import com.dramero.Group;
import com.dramero.GroupManager;
import com.dramero.User;
import com.dramero.db.AreaInfoWapper;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.SelectOrgTreeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class GroupPickContactsActivity extends BaseActivity {
	private TreeListViewAdapter mAdapter;
	/**
	 * Flat list of tree nodes, each with its own id and parent id (0 for a root), built by
	 * initDatas and given to the adapter.
	 */
	private List<OrgBean> mDatas = new ArrayList<OrgBean>();
	/**
	 * True when no "groupId" extra was sent; getToWillAddMembers then adds the current user to the
	 * result.
	 */
	protected boolean isCreatingNewGroup;
	private ListView listView;

	/**
	 * Usernames already in the group. These are preselected in the tree and left out of the
	 * returned list.
	 */
	private List<String> exitingMembers;
	EditText query;
	ImageButton clearSearch;
	 private boolean isSignleChecked;
	 private ListView mTree;
	 private InputMethodManager inputMethodManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_pick_contacts);
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		String groupName = getIntent().getStringExtra("groupName");
		String groupId = getIntent().getStringExtra("groupId");
		// A new group starts with only the current user as an existing member, so that user shows
		// as already chosen.
		if (groupId == null) { // create a new group
			isCreatingNewGroup = true;
			exitingMembers = new ArrayList<String>();
			exitingMembers.add(ChatSDK.Instance().getCurrentUser());
		} else {
			Group group = GroupManager.getInstance().getGroup(groupId);
			// Existing members are the keys of the group's member map, taken from GroupManager.
			exitingMembers = new ArrayList<String>(group.getMembersMap().keySet());
		}

		mTree = (ListView) findViewById(R.id.list);
		mTree.setTextFilterEnabled(true);

		// Must run before the adapter is created, because the adapter is built from mDatas.
		initDatas();
		// 将适配器设置到控件中
		try {
			mAdapter = new SelectOrgTreeAdapter<OrgBean>(mTree, this, mDatas, 1);

			mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
				@Override
				public void onClick(Node node, int position) {

					// Only leaves can open a chat; departments and user nodes that are not leaves
					// do nothing here.
					if (node.isLeaf()) {
						OrgBean temp = ((SelectOrgTreeAdapter<OrgBean>) mAdapter).getNodeId(node.getId());
						if (temp != null && !temp.isDepartment()) {
							String userId;
							String userName;
							String headUrl;
							String sex;
							String area;
							String signature;
							// The signed-in user's profile comes from COMMON_DATA.myUserInfo;
							// anyone else is looked up through ChatSDK.
							if (temp.user.getUsername().equals(COMMON_DATA.myUserInfo.getUsername())) {
								userId = COMMON_DATA.myUserInfo.getUsername();
								userName = COMMON_DATA.myUserInfo.getNick();
								headUrl = COMMON_DATA.myUserInfo.getAvatar();
								sex = COMMON_DATA.myUserInfo.getSex();
								area = AreaInfoWapper.getInstance().getAddress(COMMON_DATA.myUserInfo.getCountryId(), COMMON_DATA.myUserInfo.getProvinceId(),
										COMMON_DATA.myUserInfo.getCityId());
								signature = COMMON_DATA.myUserInfo.getSign();

							} else {
								User user = ChatSDK.Instance().getUserByUserId(temp.user.getUsername());
								// A user that ChatSDK does not know opens nothing.
								if(user == null)
									return;
								userId = user.getUsername();
								userName = user.getNick();
								headUrl = user.getAvatar();
								sex = user.sex;
								area = AreaInfoWapper.getInstance().getAddress(user.countryId, user.provinceId, user.cityId);

								signature = user.sign;

							}
							// Passes the profile fields to FriendChatActivity as separate string
							// extras, with the area already turned into an address.
							startActivity(new Intent(GroupPickContactsActivity.this, FriendChatActivity.class).putExtra("userId", userId).
									putExtra("userName", userName).putExtra("headUrl", headUrl).putExtra("sex", sex).putExtra("area", area).
									putExtra("signature", signature));
						}
					}
				}
			});

		} catch (Throwable e) {
			e.printStackTrace();
		}
		mTree.setAdapter(mAdapter);

		query = (EditText) findViewById(R.id.query);
		// 设置搜索框默认显示的文字
		query.setHint(R.string.search);
		clearSearch = (ImageButton) findViewById(R.id.search_clear);
		// 增加textview的改变事件
		query.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text clears the list filter; any other text filters the tree list view.
				if (!TextUtils.isEmpty(s))

					mTree.setFilterText(s.toString());
				else
					mTree.clearTextFilter();

				// The clear button shows only while there is text to clear.
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// 默认让收起软键盘
		clearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, which drops the filter and hides this
				// button.
				query.getText().clear();
				hideSoftKeyboard();
			}
		});
		// Hides the keyboard when the screen opens, so the search box does not raise it at once.
		hideSoftKeyboard();
	}
	
	 void hideSoftKeyboard() {
			// Hides the keyboard only when the soft input mode is not STATE_HIDDEN and some view
			// has focus to give a window token.
			if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					&& getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	 }

	/**
	 * 后去所有的数据
	 */
	private void initDatas() {
		// Rebuilds from nothing, so calling it again does not add duplicate nodes.
		mDatas.clear();
		Map<String, Department> temp = ChatSDK.Instance().getAllDepartments();
		Map<String, User> userMapp = ChatSDK.Instance().getAllUsers();
		TreeMap<String, DepartOrUser> treeMap = new TreeMap<String, DepartOrUser>();
		// Departments and users share one TreeMap. Its keys are the parent id, then a five-digit
		// hex order, then the node's own id, so sorting them puts children together under their
		// parent's id and ranks them by order.
		for (String departKey : temp.keySet()) {
			Department depart = temp.get(departKey);
			DepartOrUser tem = new DepartOrUser();
			tem.setId(depart.getDepartId());
			tem.setIsDepart(true);
			String orderPrex = "";
			// Left-pads the hex order to five digits so text order matches number order: order 26
			// gives "1a" and then "0001a".
			String value = Integer.toHexString(depart.getDepartOrder());
			if (value.length() < 5) {
				for (int i = 0; i < 5 - value.length(); i++) {
					orderPrex += "0";
				}
				orderPrex += value;
			}
			treeMap.put(depart.getParentDepartId() + "" + orderPrex + "" + depart.getDepartId(), tem);

		}

		for (String userkey : userMapp.keySet()) {
			User user = userMapp.get(userkey);
			// A user with no department, or the text "null", is filed under their CId instead.
			if (StringUtils.isEmpty(user.getDepartId()) || user.getDepartId().equals("null")) {
				user.setDepartId(user.getCId());
			}
			DepartOrUser tem = new DepartOrUser();
			tem.setId(user.getUsername());
			tem.setIsDepart(false);
			String orderPrex = "";
			String value = Integer.toHexString(user.getOrderNO());
			if (value.length() < 5) {
				for (int i = 0; i < 5 - value.length(); i++) {
					orderPrex += "0";
				}
				orderPrex += value;
			}
			treeMap.put(user.getDepartId() + "" + orderPrex + "" + user.getUsername(), tem);

		}

		// 首先拿到对应得id
		Map<String, Integer> depatIds = new HashMap<String, Integer>();
		// Gives every department or user id a number from 1 upward in sorted key order; these
		// numbers become the tree node ids. A later entry with the same id replaces the earlier
		// number.
		int start = 0;
		for (String key : treeMap.keySet()) {
			String id = treeMap.get(key).getId();
			depatIds.put(id, ++start);
		}
		for (String key : treeMap.keySet()) {
			DepartOrUser tem = treeMap.get(key);

			if (tem.getIsDepart()) {
				Department depart = temp.get(tem.getId());
				Integer pid = depatIds.get(depart.getParentDepartId());
				Integer id = depatIds.get(depart.getDepartId());
				// A department whose parent id got no number becomes a root with parent 0.
				if (pid != null && pid != id) {
					OrgBean fbean = new OrgBean(id.intValue(), pid.intValue(), depart);
					mDatas.add(fbean);
				} else {
					OrgBean fbean = new OrgBean(id.intValue(), 0, depart);
					mDatas.add(fbean);
				}

			} else {
				User user = userMapp.get(tem.getId());
				Integer pid = depatIds.get(user.getDepartId());
				Integer id = depatIds.get(user.getUsername());
				if (pid != null) {
					OrgBean fbean = new OrgBean(id.intValue(), pid.intValue(), user);
					// Current members start selected and are forced selected, so they cannot be
					// unchecked.
					if (exitingMembers.contains(tem.getId())) {
						fbean.setIsSelected(true);
						fbean.setForceSelected(true);
						mDatas.add(fbean);
					} else {
						mDatas.add(fbean);
					}

				} else {
					OrgBean fbean = new OrgBean(id.intValue(), 0, user);
					if (exitingMembers.contains(tem.getId())) {
						fbean.setIsSelected(true);
						fbean.setForceSelected(true);
						mDatas.add(fbean);
					} else {
						mDatas.add(fbean);
					}
				}

			}

		}

	}

	public void save(View view) {
		// Returns the usernames to add under "newmembers" as a String array and closes the screen.
		setResult(RESULT_OK, new Intent().putExtra("newmembers", getToWillAddMembers().toArray(new String[0])));
		finish();
	}

	private List<String> getToWillAddMembers() {
		List<String> tobeAddMembers = new ArrayList<String>();
		Map<Integer, OrgBean> temaap = ((SelectOrgTreeAdapter) mAdapter).getMap();
		for (OrgBean temp : temaap.values()) {

			// Keeps selected user nodes that are not already members. Departments and existing
			// members, the current user among them, are skipped here.
			if (!temp.isDepartment() && temp.getIsSelected() && !exitingMembers.contains(temp.user.getUsername()))
				tobeAddMembers.add(temp.user.getUsername());
		}
		// For a new group the current user was skipped above as an existing member, so they are
		// added here exactly once.
		if (isCreatingNewGroup) {
			tobeAddMembers.add(ChatSDK.Instance().getCurrentUser());
		}
		return tobeAddMembers;
	}

}
