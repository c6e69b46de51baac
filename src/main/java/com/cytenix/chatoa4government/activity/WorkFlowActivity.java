/*
 * Shows a grid of workflow (approval flow) entries the user can start, grouped into numbered
 * sections, and opens the matching form or web page when an entry is tapped. onCreate builds a
 * first set of entries from the user's permissions and then calls getTaskList, which fetches the
 * server's workflow list on a background thread, merges it into the same section maps, and
 * replaces the grid contents on the UI thread. sectionMap (type name to section index) and mapList
 * (section index to entries) are the shared state. Both build steps write to them, and the
 * flattened result becomes mList, which onItemClick indexes by grid position. onItemClick asks the
 * server whether a web form exists before choosing where to go.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.Permission;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.work.CopyMeWorkActivity;
import com.cytenix.chatoa4government.activity.work.MyApplyActivity;
import com.cytenix.chatoa4government.activity.work.WaitProcessActivity;
import com.cytenix.chatoa4government.activity.workflowcreate.EntryJobWorkFlowCreateActivity;
import com.cytenix.chatoa4government.activity.workflowcreate.LeaveJobWorkFlowCreateActivity;
import com.cytenix.chatoa4government.activity.workflowcreate.MakeProofWorkFlowCreateActivity;
import com.cytenix.chatoa4government.activity.workflowcreate.PaymentWorkFlowCreateActivity;
import com.cytenix.chatoa4government.activity.workflowcreate.RecruitWorkFlowCreateActivity;
import com.cytenix.chatoa4government.activity.workflowcreate.RegularJobWorkFlowCreateActivity;
import com.cytenix.chatoa4government.activity.workflowcreate.TransferJobWorkFlowCreateActivity;
import com.cytenix.chatoa4government.activity.workflowcreate.UseSealWorkFlowCreateActivity;
import com.cytenix.chatoa4government.adapter.WorkFlowAdapter;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.utils.CommonUtils;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity behind the workflow grid; it handles grid taps itself through OnItemClickListener, and
 * onTabClicked opens the three list screens (pending, started, copied).
 */
public class WorkFlowActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private GridView gridView;
	/**
	 * Badge view for the pending-approval count; setTodoTotalCount returns early while it is null.
	 */
	TextView waitmework_unread_number;
	public String strCookie;
	/**
	 * Entries in grid order; onItemClick resolves a tapped position against this list, so it must
	 * always be the same list the adapter shows.
	 */
	List<AppEntity> mList;
	private WorkFlowAdapter workFlowAdapter;

	/**
	 * Maps a section title such as 通用流程 to its section index. getTaskList uses it to place server
	 * workflows and to flatten all sections.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	/**
	 * Section index to that section's entries. A key is created only when a first entry for it is
	 * added, so a section with no permitted entries has no list here.
	 */
	HashMap<Integer, List<AppEntity>> mapList = new HashMap<Integer, List<AppEntity>>();

	/**
	 * Highest fixed section index (销售流程 is 6). getTaskList pre-increments it, so the first server
	 * type not in sectionMap gets section 7, the next 8, and so on.
	 */
	int posInt = 6;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the saved state carries isConflict=true, the method stops right after
		// super.onCreate, before any layout, grid or network work.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict",
						false)) {
			return;
		}
		setContentView(R.layout.activity_workflow);
		TextView tvTitle = (TextView) findViewById(R.id.message_title);
		tvTitle.setText("电子流");
		waitmework_unread_number = (TextView) findViewById(R.id.waitmework_unread_number);
		// Local grid reference; the adapter and click listener are attached to this view, not to
		// the gridView field.
		GridView grid = (GridView) findViewById(R.id.fragment_application_grid);
		mList = new ArrayList<AppEntity>();

		/***************************** 初始化数据 ****************************/
		ChatSDK.Instance();
		// Permission id to Permission object; an entry is shown only if its id has a Permission
		// here.
		Map<String, Permission> permissionId2permissionMap = ChatSDK.getPermissionId2permissionMap();
		ChatSDK.Instance();
		// Permission display name to permission id; each block below looks up a fixed name here
		// first.
		Map<String, String> permission2permissionIdMap = ChatSDK.getPermission2permissionIdMap();

		// 请假申请
		String permission = permission2permissionIdMap.get("请假申请");
		// An entry is added only when the name maps to a non-empty id and that id exists in the
		// Permission map; for example, if 请假申请 maps to an id with no Permission object, no 请假 tile
		// appears. The same check-add-group pattern repeats for every fixed workflow below.
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			// onItemClick dispatches on app.name, so this label must stay equal to the string
			// compared there; the label can differ from the permission key.
			AppEntity appEntity = new AppEntity(0, "通用流程", "请假", R.drawable.checkonwork);
			// The permission id doubles as the process definition id sent as PERMISSION_ID when
			// the tile is tapped.
			appEntity.processDefId = permission;
			mList.add(appEntity);
			// Lazily creates the section's list on first use, then appends in declaration order,
			// so tile order within a section follows the order of these blocks.
			List<AppEntity> list1 = mapList.get(0);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(0, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 报销申请
		permission = permission2permissionIdMap.get("报销申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(0, "通用流程", "报销", R.drawable.cost);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(0);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(0, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 加班申请
		permission = permission2permissionIdMap.get("加班申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(0, "通用流程", "加班", R.drawable.overtime);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(0);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(0, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 补卡申请
		permission = permission2permissionIdMap.get("补卡申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(0, "通用流程", "补卡", R.drawable.patch);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(0);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(0, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 出差申请
		permission = permission2permissionIdMap.get("出差申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(0, "通用流程", "出差", R.drawable.trip);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(0);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(0, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		//会议申请
		permission = permission2permissionIdMap.get("会议申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(0, "通用流程", "会议申请", R.drawable.meeting_request);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(0);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(0, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 通用流程申请
		permission = permission2permissionIdMap.get("通用流程申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(0, "通用流程", "通用", R.drawable.common);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(0);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(0, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}
		// The section title is registered even when none of its workflows passed the permission
		// check; flattening then finds no list for index 0 and skips it.
		sectionMap.put("通用流程", 0);

		// 招聘需求申请
		permission = permission2permissionIdMap.get("招聘需求申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			// Permission key 招聘需求申请 is shown and dispatched under the shorter label 招聘申请.
			AppEntity appEntity = new AppEntity(1, "人事流程", "招聘申请", R.drawable.recuit_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(1);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(1, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 入职流程
		permission = permission2permissionIdMap.get("入职流程");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(1, "人事流程", "入职申请", R.drawable.entryoffer_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(1);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(1, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 转正申请
		permission = permission2permissionIdMap.get("转正申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(1, "人事流程", "转正申请", R.drawable.becomeregular_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(1);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(1, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 离职申请
		permission = permission2permissionIdMap.get("离职申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(1, "人事流程", "离职申请", R.drawable.leaveoffice_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(1);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(1, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 调岗申请
		permission = permission2permissionIdMap.get("调岗申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(1, "人事流程", "调岗申请", R.drawable.transferposition_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(1);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(1, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}
		// Registers the HR section as index 1; server workflows whose type name equals 人事流程 are
		// grouped here too.
		sectionMap.put("人事流程", 1);

		// 用印申请
		permission = permission2permissionIdMap.get("用印申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(2, "行政流程", "用印申请", R.drawable.useseal_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(2);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(2, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		//开具证明申请
		permission = permission2permissionIdMap.get("开具证明申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(2, "行政流程", "开具证明", R.drawable.issueproof_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(2);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(2, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		//资产使用
		permission = permission2permissionIdMap.get("资产使用");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(2, "行政流程", "资产使用", R.drawable.assert_useorno);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(2);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(2, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		//资产归还
		permission = permission2permissionIdMap.get("资产归还");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(2, "行政流程", "资产归还", R.drawable.returnassert_request);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(2);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(2, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// Registers the admin section as index 2, used for seals, certificates and asset use or
		// return.
		sectionMap.put("行政流程", 2);

		// 付款申请
		permission = permission2permissionIdMap.get("付款申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(3, "财务流程", "付款申请", R.drawable.payment_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(3);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(3, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		//费用支出
		permission = permission2permissionIdMap.get("费用支出申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(3, "财务流程", "费用支出", R.drawable.cost_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(3);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(3, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}
		// Registers the finance section as index 3.
		sectionMap.put("财务流程", 3);

		// 发文流程
		permission = permission2permissionIdMap.get("发文流程");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(4, "公文流程", "发文流程", R.drawable.senderpaper_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(4);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(4, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 收文流程
		permission = permission2permissionIdMap.get("收文流程");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(4, "公文流程", "收文流程", R.drawable.receivedpaper_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(4);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(4, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 文件审批
		permission = permission2permissionIdMap.get("文件审核申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			// 文件审批 reuses the received-document icon, and onItemClick sends it to the same screen
			// as 收文流程.
			AppEntity appEntity = new AppEntity(4, "公文流程", "文件审批", R.drawable.receivedpaper_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(4);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(4, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 文件办理申请
		permission = permission2permissionIdMap.get("文件办理申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(4, "公文流程", "文件办理", R.drawable.do_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(4);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(4, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}
		// Registers the official-document section as index 4.
		sectionMap.put("公文流程", 4);

		// 采购流程
		permission = permission2permissionIdMap.get("采购询价");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(5, "采购流程", "采购询价", R.drawable.purchase_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(5);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(5, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 采购物料申请
		permission = permission2permissionIdMap.get("采购物料申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(5, "采购流程", "采购物料申请", R.drawable.purchase_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(5);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(5, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 采购申请
		permission = permission2permissionIdMap.get("采购申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			// Permission key 采购申请 appears under the label 采购列表, which onItemClick opens as a web
			// list page.
			AppEntity appEntity = new AppEntity(5, "采购流程", "采购列表", R.drawable.purchase_flow);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(5);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(5, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}
		// Registers the purchasing section as index 5.
		sectionMap.put("采购流程", 5);

		// 报价
		permission = permission2permissionIdMap.get("报价");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			AppEntity appEntity = new AppEntity(6, "销售流程", "报价", R.drawable.sales_request);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(6);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(6, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}

		// 销售申请
		permission = permission2permissionIdMap.get("销售申请");
		if (!(StringUtils.isEmpty(permission)) && permissionId2permissionMap.get(permission) != null) {
			// Permission key 销售申请 appears under the label 销售列表, which onItemClick maps to the
			// sales order web page.
			AppEntity appEntity = new AppEntity(6, "销售流程", "销售列表", R.drawable.sales_request);
			appEntity.processDefId = permission;
			mList.add(appEntity);
			List<AppEntity> list1 = mapList.get(6);
			if (list1 == null) {
				list1 = new ArrayList<AppEntity>();
				mapList.put(6, list1);
				list1.add(appEntity);
			} else {
				list1.add(appEntity);
			}
		}
		// Registers the sales section as index 6, matching the starting value of posInt.
		sectionMap.put("销售流程", 6);

		// The adapter starts with the permission-based mList; getTaskList later swaps in the
		// merged list through setList.
		workFlowAdapter = new WorkFlowAdapter(this, mList, gridView);
		grid.setAdapter(workFlowAdapter);
		grid.setOnItemClickListener(this);
		// Runs last because its UI-thread callback calls workFlowAdapter.setList, which needs the
		// adapter already created.
		getTaskList();
	}

	/**
	 * Reads the shared pending count: a positive value is shown as text; zero or a negative value
	 * hides the badge with INVISIBLE, which keeps its layout space.
	 */
	private void setTodoTotalCount() {
		if (waitmework_unread_number == null) {
			return;
		}
		if (COMMON_DATA.todoTotalCount > 0) {
			waitmework_unread_number.setText(String.valueOf(COMMON_DATA.todoTotalCount));
			waitmework_unread_number.setVisibility(View.VISIBLE);
		} else {
			waitmework_unread_number.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Merges the server's workflow list into the section maps and refreshes the grid. Nothing
	 * happens when the request fails, and any exception during parsing is swallowed, so the grid
	 * keeps showing whatever it had.
	 */
	private void getTaskList() {
		// The HTTP call runs on a new thread so it never blocks the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// 当前用户电子流流程列表
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflowself/getAllWorkFlowList2Self", new ArrayList<BasicNameValuePair>(), false);
				if (state.getState()) {
					try {
						JSONObject jsonObject = state.jsonObject.getJSONObject("obj");

						JSONArray listTypeJSONArray = jsonObject.getJSONArray("listType");
						HashMap<String, String> typeId2NameHashMap = new HashMap<String, String>();
						HashMap<String, String> typeName2ID = new HashMap<String, String>();
						// Builds the id-to-name lookup first so that each workflow's parentId can
						// then be turned into a type name.
						for (int i = 0; i < listTypeJSONArray.length(); i++) {
							JSONObject o1 = (JSONObject) listTypeJSONArray.get(i);
							String id = o1.getString("id");
							String name = o1.getString("name");
							typeId2NameHashMap.put(id, name);
							typeName2ID.put(name, id);
						}
						JSONArray listWorkflowJSONArray = jsonObject.getJSONArray("listWorkflow");
						for (int i = 0; i < listWorkflowJSONArray.length(); i++) {
							JSONObject o2 = (JSONObject) listWorkflowJSONArray.get(i);
							String id = o2.getString("id");
							String picUrl = o2.getString("picUrl");
							String name = o2.getString("name");

							String parentId = o2.getString("parentId");
							// A parentId missing from listType yields a null type name, which is
							// then looked up and stored in sectionMap like any other key.
							String typeName = typeId2NameHashMap.get(parentId);

							Integer sectionNo = sectionMap.get(typeName);

							// Known type name: the server entry is appended to that section's
							// list, after any entries added in onCreate, with the generic icon and
							// the server picture URL.
							if (sectionNo != null) {
								AppEntity appEntity = new AppEntity(sectionNo, typeName, name, R.drawable.common);
								appEntity.processDefId = id;
								appEntity.url = picUrl;
								List<AppEntity> list = mapList.get(sectionNo);
								if (list == null) {
									list = new ArrayList<AppEntity>();
									mapList.put(sectionNo, list);
									list.add(appEntity);
								} else {
									list.add(appEntity);
								}
							} else {
								// Unknown type name: a new section index is allocated. With posInt
								// at 6 the first such type becomes section 7; registering it in
								// sectionMap below makes later workflows of the same type join
								// section 7 instead of opening 8.
								sectionNo = ++posInt;
								AppEntity appEntity = new AppEntity(sectionNo, typeName, name, R.drawable.common);
								appEntity.processDefId = id;
								appEntity.url = picUrl;
								List<AppEntity> list = mapList.get(sectionNo);
								if (list == null) {
									list = new ArrayList<AppEntity>();
									mapList.put(sectionNo, list);
									list.add(appEntity);
								} else {
									list.add(appEntity);
								}
								// Registered after the entry is added, so later workflows of this
								// type take the known-type branch.
								sectionMap.put(typeName, sectionNo);
							}
						}
						// Adapter updates must happen on the UI thread, so the flattening and
						// refresh are posted there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								List<AppEntity> allList = new ArrayList<AppEntity>();
								// Sections are concatenated in sectionMap's HashMap iteration
								// order of type names, not sorted by section index.
								for (Integer sectionNo : sectionMap.values()) {
									List<AppEntity> list = mapList.get(sectionNo);
									if (list != null) {
										allList.addAll(list);
									}
								}
								// Reassigned together with the adapter list so onItemClick's
								// position lookup matches what the grid now shows.
								mList = allList;
								workFlowAdapter.setList(allList);
								workFlowAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Runs only with network available. It asks getWorkflowForm whether the tapped workflow has a
	 * web form, then either opens that form, a native create screen, a fixed web list page, or the
	 * user-defined form screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Checked before creating the dialog, so a tap while offline only shows a toast.
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(WorkFlowActivity.this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		// position comes from the grid and indexes mList directly, relying on mList and the
		// adapter list being the same.
		final AppEntity app = mList.get(position);

		// Marks the dialog as live; onDestroy clears it so the callbacks below skip dismissing
		// after the activity is gone.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(WorkFlowActivity.this);
		// Non-cancelable, so the dialog stays until one of the three callbacks dismisses it.
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();

		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// The tapped entry's process id is the only request parameter.
				params.add(new BasicNameValuePair("PERMISSION_ID", app.processDefId));
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflowself/getWorkflowForm", params, false);
				if (state.getState()) {
					try {
						// obj is read without a type cast; only the value "1" is treated as a web
						// form being available.
						final Object obj = state.jsonObject.get("obj");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A web form takes priority over every name branch: the page is
								// the OA base URL plus h5/erp/workflowFormSelf/ plus the process
								// id, titled with the entry's name.
								if (obj != null && obj.equals("1")) {
									SystemUtils.toActivity(WorkFlowActivity.this, app.name, ChatSDK.getHttpOABaseUrl() + "h5/erp/workflowFormSelf/" + app.processDefId);
								} else if (app.name.equals("请假")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, LeaveWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "请假");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("报销")) {
									// 报销 and, further down, 费用支出 both open
									// CostWorkFlowCreateActivity, told apart only by the title
									// extra.
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, CostWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "报销");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("加班")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, OverTimeWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "加班");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("补卡")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, PatchCardWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "补卡");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("出差")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, TripWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "出差");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("通用")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, CommonWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "通用");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("文件办理")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, DoPaperWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "文件办理");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("发文流程")) {
									Intent senderPaperIntent = new Intent(WorkFlowActivity.this, SenderPaperWorkFlowCreateActivity.class);
									senderPaperIntent.putExtra("title", "发文流程");
									startActivity(senderPaperIntent);
								} else if (app.name.equals("收文流程") || app.name.equals("文件审批")) {
									// Both 收文流程 and 文件审批 open the received-document screen, and
									// both get the title 收文流程.
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, ReceivedPaperWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "收文流程");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("会议申请")) {
									// These names open fixed OA web list pages rather than native
									// screens; the process id is not part of the URL.
									SystemUtils.toActivity(WorkFlowActivity.this, "会议申请", ChatSDK.getHttpOABaseUrl() + "h5/oa/meetingRoomList");
								} else if (app.name.equals("报价")) {
									SystemUtils.toActivity(WorkFlowActivity.this, "报价", ChatSDK.getHttpOABaseUrl() + "h5/oa/quotationOrderList");
								} else if (app.name.equals("销售列表")) {
									SystemUtils.toActivity(WorkFlowActivity.this, "销售列表", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleOrderList");
								} else if (app.name.equals("采购列表")) {
									SystemUtils.toActivity(WorkFlowActivity.this, "采购列表", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseOrderList");
								} else if (app.name.equals("采购询价")) {
									SystemUtils.toActivity(WorkFlowActivity.this, "采购询价", ChatSDK.getHttpOABaseUrl() + "h5/oa/inquiryOrderList");
								} else if (app.name.equals("采购物料申请")) {
									SystemUtils.toActivity(WorkFlowActivity.this, "采购物料申请", ChatSDK.getHttpOABaseUrl() + "h5/oa/purchaseMaterialApplyOrderList");
								} else if (app.name.equals("招聘申请")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, RecruitWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "招聘申请");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("入职申请")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, EntryJobWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "入职申请");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("转正申请")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, RegularJobWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "转正申请");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("离职申请")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, LeaveJobWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "离职申请");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("调岗申请")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, TransferJobWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "调岗申请");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("用印申请")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, UseSealWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "用印申请");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("开具证明")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, MakeProofWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "开具证明");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("资产使用")) {
									SystemUtils.toActivity(WorkFlowActivity.this, "资产使用", ChatSDK.getHttpOABaseUrl() + "h5/oa/assetsList");
								} else if (app.name.equals("资产归还")) {
									SystemUtils.toActivity(WorkFlowActivity.this, "资产归还", ChatSDK.getHttpOABaseUrl() + "h5/oa/assetsOwner");
								} else if (app.name.equals("付款申请")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, PaymentWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "付款申请");
									startActivity(leaveWorkFlowIntent);
								} else if (app.name.equals("费用支出")) {
									Intent leaveWorkFlowIntent = new Intent(WorkFlowActivity.this, CostWorkFlowCreateActivity.class);
									leaveWorkFlowIntent.putExtra("title", "费用支出");
									startActivity(leaveWorkFlowIntent);
								} else {
									// Any other workflow has no web form here (obj is not "1"): the app's user-defined form.
									Intent userDefineIntent = new Intent(WorkFlowActivity.this, UserDefineWorkFlowCreateActivity.class);
									userDefineIntent.putExtra("title", app.name);
									// Unlike the named branches, this one also passes the whole
									// entry, so the form screen gets the process id and the other
									// fields, not just the title.
									userDefineIntent.putExtra("appItem", app);
									startActivity(userDefineIntent);
								}
								// Skipped once onDestroy has run, so a late network reply does not
								// touch the dialog of a destroyed activity.
								if (!progressShow) {
									return;
								}
								pd.dismiss();
							}
						});
					} catch (Exception e) {
						// On an exception the dialog is still dismissed, with no message to the
						// user.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
							}
						});
					}
				} else {
					// A failed request likewise only dismisses the dialog.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * True from a tap until onDestroy; read on the UI thread to decide whether the dialog may
	 * still be dismissed.
	 */
	private boolean progressShow;

	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy so any callback that runs afterwards sees false.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, so the badge reflects a count that changed while another
		// screen was open.
		setTodoTotalCount();
	}

	/**
	 * Opens one of the three lists by the clicked view's id, each with its own title extra; any
	 * other id does nothing.
	 */
	public void onTabClicked(View view) {
		switch (view.getId()) {
			case R.id.rlwaitmework:
				Intent waitwork = new Intent(this, WaitProcessActivity.class);
				waitwork.putExtra("title", "待我审批");
				startActivity(waitwork);
				break;
			case R.id.rlworked:
				Intent worked = new Intent(this, MyApplyActivity.class);
				worked.putExtra("title", "我发起的");
				startActivity(worked);
				break;
			case R.id.rlmywork:
				Intent copy = new Intent(this, CopyMeWorkActivity.class);
				copy.putExtra("title", "抄送我的");
				startActivity(copy);
				break;
		}
	}
}
