/*
 * Creates a role from a name, description, department and parent role, and posts it to the OA
 * server. On creation getRoleList loads all roles from the server in the background into
 * mRoleList. The parent role field opens a dialog listing a snapshot of that list, and the
 * department field opens a picker activity for a result. submitApp checks four fields and sends
 * the request from a background thread. progressShow is shared by the loading and submit dialogs
 * and gates their UI-thread callbacks.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.Department;
import com.dramero.Role;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.friend.PickUserGroupNoCheckboxActivity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewRoleActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Matched in onActivityResult to route the picker's answer into departmentId.
	 */
	public static final int REQUEST_CODE_SELECT_DEPARTMENT = 100;

	// 输入法管理器
	private InputMethodManager inputMethodManager;
	/**
	 * Set true by both getRoleList and submitApp. Cancelling the submit dialog clears it, so late
	 * results are then ignored.
	 */
	private boolean progressShow;

	/**
	 * onBackPressed ignores the back key while this is true.
	 */
	private boolean isLoading = false;

	private TextView titleTextView;
	private String title;
	private EditText roleNameEditText;
	/**
	 * Clickable display of the picked department's name; the id itself lives in departmentId.
	 */
	private TextView departmentEditText;
	/**
	 * Clickable display of the chosen parent role's name; the id lives in parentRoleId.
	 */
	private TextView parentRoleEditText;
	private EditText roleDescEditText;
	/**
	 * Filled only from the picker's "departmentId" extra.
	 */
	private String departmentId;
	/**
	 * Filled only when a row in showRoleDialog is tapped.
	 */
	private String parentRoleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_role);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");

		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		initViews();
		initListener();
		// Roles are loaded once, when the activity is created; the list is not refreshed later.
		getRoleList();
	}

	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_title);
		parentRoleEditText = (TextView) findViewById(R.id.edt_pid);
		departmentEditText = (TextView) findViewById(R.id.edt_department_id);
		roleDescEditText = (EditText) findViewById(R.id.edt_desc);
		roleNameEditText = (EditText) findViewById(R.id.edt_name);

		titleTextView.setText(title);
	}

	private void initListener() {
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.edt_pid).setOnClickListener(this);
		findViewById(R.id.edt_department_id).setOnClickListener(this);
	}

	private void submitApp() {
		if (StringUtils.isEmpty(roleNameEditText.getText().toString())) {
			Toast.makeText(NewRoleActivity.this, "请输入职务名称", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the displayed texts are checked, in the order name, parent role, department,
		// description. The first empty field shows a toast and stops.
		if (StringUtils.isEmpty(parentRoleEditText.getText().toString())) {
			Toast.makeText(NewRoleActivity.this, "请选择上级职务", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(departmentEditText.getText().toString())) {
			Toast.makeText(NewRoleActivity.this, "请选择部门", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(roleDescEditText.getText().toString())) {
			Toast.makeText(NewRoleActivity.this, "请输入部门描述", Toast.LENGTH_SHORT).show();
			return;
		}
		// Raised before the dialog shows so that fast results are not dropped.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progressShow = false;
			}
		});
		pd.setMessage("正在发起新建职位...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {

				List<NameValuePair> nv = new ArrayList<NameValuePair>();
				nv.add(new BasicNameValuePair("roleName", roleNameEditText.getText().toString()));
				nv.add(new BasicNameValuePair("roleDesc", roleDescEditText.getText().toString()));
				// Both ids come from the selection steps, not from the displayed names.
				nv.add(new BasicNameValuePair("parentRoleId", parentRoleId));
				nv.add(new BasicNameValuePair("departmentId", departmentId));
				// Like the department form, success closes the activity and failure shows the
				// server's error text while keeping the form.
				final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/role/addRole", nv, false);
				if (state.getState()) {
					NewRoleActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
							Toast.makeText(NewRoleActivity.this, "添加职位成功", Toast.LENGTH_SHORT).show();
							NewRoleActivity.this.finish();
						}
					});
				} else {
					NewRoleActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
							Toast.makeText(NewRoleActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
						}
					});
				}

			}

		}).start();
	}

	/**
	 * Replaced as a whole by getRoleList's worker. It stays empty until a load succeeds, so a role
	 * dialog opened before then has no rows.
	 */
	private List<Role> mRoleList = new ArrayList<>();
	private void getRoleList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		// The loading dialog cannot be dismissed by the user; it closes only from one of the three
		// callbacks below.
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {

				List<NameValuePair> nv = new ArrayList<NameValuePair>();
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/role/roleList", nv, false);
				if (state.getState()) {
					try {
						// Expects an "obj" array whose items have "id" and "name". A parse error
						// skips the assignment below, so mRoleList stays as it was and the dialog
						// is simply dismissed.
						JSONArray departmentArray = state.jsonObject.getJSONArray("obj");
						List<Role> roleList = new ArrayList<Role>();
						for (int i = 0; i < departmentArray.length(); i++) {
                            JSONObject department = (JSONObject) departmentArray.get(i);
                            String roleId = department.getString("id");
                            String roleName = department.getString("name");

                            Role role = new Role();
                            role.roleId = roleId;
                            role.roleName = roleName;

                            roleList.add(role);
                        }
						// The list is built locally and then swapped in, so a partly parsed list
						// never reaches mRoleList.
						mRoleList = roleList;
						NewRoleActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
							}
						});
					} catch (Exception e) {
						NewRoleActivity.this.runOnUiThread(new Runnable() {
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
					// A failed request is silent: the dialog is dismissed and no toast is shown.
					NewRoleActivity.this.runOnUiThread(new Runnable() {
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

	private void showRoleDialog() {
		// Copies mRoleList so the adapter's rows stay fixed even if getRoleList replaces the field
		// while the dialog is open.
		final List<Role> roleList = new ArrayList<>();
		roleList.addAll(mRoleList);
		new android.app.AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row view and inflates row_role only when none is given.
				if (convertView == null) {
					convertView = View.inflate(NewRoleActivity.this, R.layout.row_role, null);
				}
				TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
				Role role = (Role) getItem(position);
				if (role == null) {
					return convertView;
				}
				nameTextView.setText(role.roleName);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				// The position doubles as the item id.
				return position;
			}

			@Override
			public Object getItem(int position) {
				return roleList.get(position);
			}

			@Override
			public int getCount() {
				return roleList.size();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the adapter position, so it indexes the same snapshot the rows were
				// drawn from.
				Role role = roleList.get(which);
				parentRoleId = role.roleId;
				parentRoleEditText.setText(role.roleName);
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		// Four views are registered in initListener: cancel, confirm, parent role and department.
		switch (v.getId()) {
			case R.id.edt_pid:
				showRoleDialog();
				break;
			case R.id.tv_cancel:
				finish();
				break;
			case R.id.tv_ok:
				submitApp();
				break;
			case R.id.edt_department_id:
				selectDepartmentItem();
				break;
		}

	}

	/**
	 * 选择部门
	 */
	public void selectDepartmentItem() {
		Intent intent = new Intent(this, PickUserGroupNoCheckboxActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SELECT_DEPARTMENT);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick keeps the earlier department, if any.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == REQUEST_CODE_SELECT_DEPARTMENT) {
			departmentId = intent.getStringExtra("departmentId");
			// The id is looked up in the SDK's cached department map to get the name shown in the
			// field.
			Department department = ChatSDK.Instance().getAllDepartments().get(departmentId);
			departmentEditText.setText(department.getDepartName());
		}
	}


	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		// Its signature matches the form Android requires for handlers named in a layout's onClick
		// attribute.
		finish();
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard() {
		// Acts only when the soft-input mode is not state-hidden and a view holds focus, since the
		// focused view supplies the window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onBackPressed() {
		// While isLoading is true the back key does nothing.
		if (isLoading) {
			return;
		}
		super.onBackPressed();
	}


}
