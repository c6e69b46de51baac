/*
 * Lets the user pick a department from the SDK's department tree and returns its id to the caller.
 * initDatas flattens the departments into OrgBean nodes with small integer ids and parent links,
 * sorted so that siblings sit together. onCreate hands these nodes to an OrgTreeAdapter whose
 * leaf-click handler sets the result and finishes. initDatas has to run before the adapter is
 * built, because the adapter receives mDatas.
 */
package com.cytenix.chatoa4government.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.tree.Node;
import com.tree.TreeListViewAdapter;
import com.tree.bean.OrgBean;
import com.dramero.ChatSDK;
import com.dramero.DepartOrUser;
import com.dramero.Department;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.adapter.OrgTreeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PickUserGroupNoCheckboxActivity extends BaseActivity {

	private ListView mTree;
	private TreeListViewAdapter mAdapter;
	private List<OrgBean> mDatas = new ArrayList<>();

	/**
	 * 初始化数据结构并填充
	 */
	private void initDatas() {

		// Cleared first so that a repeated call does not duplicate nodes.
		mDatas.clear();

		//先取出部门map
		Map<String, Department> orgMap = ChatSDK.Instance().getAllDepartments();

		//带父亲编码排序后部门map
		TreeMap<String, DepartOrUser> orgTreeMap = new TreeMap<>();

		//获取所有部门的parentDepartId + order + id
		for (String key : orgMap.keySet()) {
			Department org = orgMap.get(key);
			DepartOrUser d = new DepartOrUser();
			d.setId(org.getDepartId());
			d.setIsDepart(true);
			// The sort key is parent id, then the order as hex left-padded to five digits, then
			// the department's own id, so the TreeMap groups siblings and sorts them by order; for
			// example order 26 gives hex 1a and the key part 0001a. An order whose hex already has
			// five or more digits adds nothing to the key.
			String order = Integer.toHexString(org.getDepartOrder());
			String sOrder = "";
			if (order.length() < 5) {
				for (int i = 0; i < 5-order.length(); i++) {
					sOrder += "0";
				}
				sOrder += order;
			}
			orgTreeMap.put(org.getParentDepartId() + sOrder + org.getDepartId(), d);
		}

		// Numbers the departments 1, 2, 3 and so on in key order, leaving 0 free to mark a root.
		Map<String, Integer> idMap = new HashMap<>();
		int i = 0;
		for (String key : orgTreeMap.keySet()) {
			idMap.put(orgTreeMap.get(key).getId(), ++i);
		}

		for (String key : orgTreeMap.keySet()) {
			Department org = orgMap.get(orgTreeMap.get(key).getId());
			Integer parentId = idMap.get(org.getParentDepartId());
			Integer id = idMap.get(org.getDepartId());
			// A department whose parent is not among the loaded departments, or whose parent maps
			// to its own number, becomes a root with parent 0.
			if (parentId != null && parentId != id) {
				mDatas.add(new OrgBean(id, parentId, org));
			} else {
				mDatas.add(new OrgBean(id, 0, org));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pick_usergroup);

		mTree = (ListView) findViewById(R.id.list);
		initDatas();
		try {
			mAdapter = new OrgTreeAdapter<>(mTree, this, mDatas, 1);
			mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
				@Override
				public void onClick(Node node, int position) {
					// Only leaf nodes that resolve to a department return a result; other clicks
					// set no result here.
					if (node.isLeaf()) {
						OrgBean orgBean = ((OrgTreeAdapter)mAdapter).getNodeId(node.getId());
						if (orgBean != null && orgBean.isDepartment()) {
							setResult(Activity.RESULT_OK, new Intent().putExtra("departmentId", orgBean.department.getDepartId()));
							finish();
						}
					}
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mTree.setAdapter(mAdapter);
	}
}
