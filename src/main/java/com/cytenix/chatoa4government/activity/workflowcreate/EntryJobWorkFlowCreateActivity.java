/*
 * Collects the fields of an entry-job workflow request (role, department, entry type, name,
 * mobile, date, one approver, optional copy-to users and file attachments) and submits it to the
 * OA server. onCreate starts two background loaders that fill mApproverList and mRoleList, which
 * the approver and role pickers read later. Picked attachments live in paralmMap, keyed by an id
 * that is also the tag of their icon in llAppCreateAttach. submitApp checks the fields on the UI
 * thread, then a worker thread uploads each attachment through uploadFile, joins the results and
 * lists into form fields, and posts them. Two GridAdapter instances draw the approvals and
 * notifies lists straight from the activity's fields.
 */
package com.cytenix.chatoa4government.activity.workflowcreate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.Department;
import com.dramero.Role;
import com.dramero.User;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.FileConfig;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;
import com.cytenix.chatoa4government.dialog.CommonDialog;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.cytenix.chatoa4government.widget.DatePicker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EntryJobWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {

	private TextView roleTextView;
	private TextView titleTextView;
	private TextView tvTime;
	private TextView departmentTextView;
	private TextView typeTextView;

	private EditText nameEditText;
	private EditText mobileEditText;

	private InputMethodManager inputMethodManager;
	GridAdapter approvalAdapter;
	GridAdapter relateAdapter;
	GridView gvApproval;
	GridView gvRelate;
	/**
	 * One Calendar reused for every date pick. Only year, month and day are overwritten, so the
	 * time of day stays whatever it was when the activity was created.
	 */
	private Calendar currentDate = Calendar.getInstance();
	/**
	 * Epoch milliseconds of the chosen entry date. 0 means no date has been picked yet, and
	 * submitApp rejects it.
	 */
	private long time = 0;
	private String title;
	private LinearLayout llAppCreateAttach;
	private boolean isLoading = false;
	/**
	 * Usernames of the selected approvers, read directly by approvalAdapter and joined with commas
	 * on submit. The picker dialog refuses to add to it once it holds one entry.
	 */
	private List<String> approvals = new ArrayList<String>();
	/**
	 * Usernames of the copy-to users, read directly by relateAdapter. The picker dialog puts no
	 * limit on its size, only on duplicates.
	 */
	private List<String> notifies = new ArrayList<String>();
	/**
	 * Set only by the department picker, which also writes departmentTextView. submitApp checks
	 * that text before the worker reads getDepartId from this field.
	 */
	private Department currentDepartment;
	/**
	 * Set only by the role picker together with roleTextView. submitApp's role check is what
	 * stands before the worker reads roleId from it.
	 */
	private Role currentRole;

	/**
	 * Maps the two labels offered by showTypeDialog to the codes sent as entrystate. submitApp
	 * treats any text without a key here as "no type chosen", because the lookup then returns
	 * null.
	 */
	private Map<String, String> entryJobTypeMap = new HashMap<String, String>() {
		{
			put("实习期", "0");
			put("试用期", "1");
		}
	};

	/**
	 * Replaced as a whole by getApproverList's worker once parsing finishes. Until then it is
	 * empty, so the approver picker opened early shows no rows.
	 */
	private List<User> mApproverList = new ArrayList<User>();
	/**
	 * Replaced as a whole by getRoleList's worker. showRoleDialog copies it when opened, so roles
	 * that arrive later show up only on the next open.
	 */
	private List<Role> mRoleList = new ArrayList<Role>();
	/**
	 * Attachment id (a millisecond timestamp string) to local file path. submitApp uploads in the
	 * map's iteration order, not in the order the files were picked.
	 */
	private Map<String, String> paralmMap = new HashMap<String, String>();

	/**
	 * Shared by every progress dialog in this screen. Each loader sets it to true again, and
	 * submitApp's cancel listener clears it. While it is false, the loaders' UI callbacks skip
	 * dismissing.
	 */
	private boolean progressShow;

	/**
	 * The list opens with index 0 preselected, but typeTextView only changes when a row is tapped.
	 * The written label is later turned into a code through entryJobTypeMap.
	 */
	public void showTypeDialog() {
		final String[] entryJobType = { "实习期", "试用期" };
		new AlertDialog.Builder(this).setTitle("请选择入职类型")
				.setSingleChoiceItems(entryJobType, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						typeTextView.setText(entryJobType[which]);
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_workflow_entryoffice_create);
		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListener();
		getApproverList();
		getRoleList();
	}

	/**
	 * Posts with no parameters and reads the "obj" array of the reply. Each element's id is
	 * resolved to a locally known User through ChatSDK, and ids with no local user are dropped.
	 * Every outcome (failed request, parse error, success) ends by dismissing the dialog on the UI
	 * thread.
	 */
	private void getApproverList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				final List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				HttpRequestionState retState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", nvps,
						false);
				if (!retState.getState()) {
					runOnUiThread(new Runnable() {
						public void run() {
							// progressShow is false after onDestroy, so the callback does not
							// dismiss a dialog whose window may already be gone.
							if (!progressShow)
								return;
							pd.dismiss();
						}
					});
					return;
				}
				try {
					JSONArray jsonArray = retState.jsonObject.getJSONArray("obj");
					List<User> approverList = new ArrayList<User>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String userId = jsonObject.getString("id");
						User user = ChatSDK.Instance().getUserByUserId(userId);
						if (user != null)
							approverList.add(user);
					}
					// The list is built locally and assigned once, after every element has been
					// read.
					mApproverList = approverList;
					runOnUiThread(new Runnable() {
						public void run() {
							// Prefills the approver. For reply ids [a, b] with both known locally,
							// approvals gets a's username. This runs before the progressShow
							// check, so it happens even after that flag is cleared.
							User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
							if (user != null) {
								approvals.add(user.getUsername());
								approvalAdapter.notifyDataSetChanged();
							}
							if (!progressShow)
								return;
							pd.dismiss();
						}
					});
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!progressShow)
								return;
							pd.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Same request and dismissal pattern as getApproverList. Each element becomes a Role from its
	 * "id" and "name" without any local lookup. If one element lacks either key, the JSONException
	 * lands in the catch block, and mRoleList keeps its earlier value.
	 */
	private void getRoleList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				final List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				HttpRequestionState retState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/role/roleList", nvps, false);
				if (!retState.getState()) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!progressShow)
								return;
							pd.dismiss();
						}
					});
					return;
				}
				try {
					JSONArray jsonArray = retState.jsonObject.getJSONArray("obj");
					List<Role> roleList = new ArrayList<Role>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String roleId = jsonObject.getString("id");
						String roleName = jsonObject.getString("name");
						Role role = new Role();
						role.roleId = roleId;
						role.roleName = roleName;
						roleList.add(role);
					}
					mRoleList = roleList;
					runOnUiThread(new Runnable() {
						public void run() {
							if (!progressShow)
								return;
							pd.dismiss();
						}
					});
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!progressShow)
								return;
							pd.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Both grids share GridAdapter, and its flag picks which list is shown. The transparent
	 * ColorDrawable(0) selector hides the press highlight. Tapping a cell asks for confirmation
	 * before removing that index.
	 */
	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_title);
		tvTime = (TextView) findViewById(R.id.tv_time);
		departmentTextView = (TextView) findViewById(R.id.tv_department);
		roleTextView = (TextView) findViewById(R.id.tv_role);
		typeTextView = (TextView) findViewById(R.id.tv_type);

		nameEditText = (EditText) findViewById(R.id.edt_name);
		mobileEditText = (EditText) findViewById(R.id.edt_mobile);

		gvApproval = (GridView) findViewById(R.id.gv_approval);
		gvApproval.setSelector(new ColorDrawable(0));
		gvRelate = (GridView) findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(0));
		approvalAdapter = new GridAdapter(this, true);
		gvApproval.setAdapter(approvalAdapter);
		gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(EntryJobWorkFlowCreateActivity.this).setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// position is captured when the cell is tapped, and the entry at
								// that index is removed once the user confirms.
								approvals.remove(position);
								approvalAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show().setCanceledOnTouchOutside(true);
			}
		});
		relateAdapter = new GridAdapter(this, false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(EntryJobWorkFlowCreateActivity.this).setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								notifies.remove(position);
								relateAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show().setCanceledOnTouchOutside(true);
			}
		});
		titleTextView.setText(title);
		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);
	}

	/**
	 * Every clickable view is routed to onClick(View), which dispatches on the view id.
	 */
	private void initListener() {

		tvTime.setOnClickListener(this);
		roleTextView.setOnClickListener(this);
		departmentTextView.setOnClickListener(this);
		typeTextView.setOnClickListener(this);

		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);

		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_add_attach).setOnClickListener(this);
	}

	/**
	 * Only the tv_time id updates time and the label. Any other id would only change currentDate.
	 */
	public void selectDate(final int id) {
		final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);
		dialog.setContentView(R.layout.date_select);

		dialog.init(this);
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
		Button getTimeBtn = (Button) dialog.findViewById(R.id.get_time_btn);
		getTimeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				currentDate.set(Calendar.YEAR, datePicker.getYear());
				currentDate.set(Calendar.MONTH, datePicker.getMonth());
				currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());

				if (id == R.id.tv_time) {
					// Because currentDate keeps its creation-time clock, picking a day in an
					// activity opened at 14:30 gives the millis of that day at 14:30. The text
					// sent on submit is this value formatted by StringUtils.dateString.
					time = currentDate.getTimeInMillis();
					tvTime.setText(StringUtils.dateString(time));
				}
			}

		});
		dialog.show();
	}

	/**
	 * Performs blocking network I/O, so submitApp calls it from its worker thread. The raw file
	 * bytes are the POST body, sent with the session cookie and two headers: the file extension
	 * and a generated id. Any Throwable, including the JSON parse of the reply, ends in retCode -1
	 * with empty retInfo.
	 */
	public UploadState uploadFile(String filepath) {
		UploadState us = new UploadState();
		File file = new File(filepath);
		int nRealSize = 0;
		ContentResolver contentResolver = this.getContentResolver();
		nRealSize = (int) file.length();
		try {
			URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setRequestMethod("POST");
			urlConn.setUseCaches(false);
			urlConn.setInstanceFollowRedirects(true);
			String Cookie = "JSESSIONID=" + COMMON_DATA.strCookie;
			urlConn.setRequestProperty("Cookie", Cookie);
			urlConn.setRequestProperty("Content-Type", "multpart/form-data;");
			// The extension is the text after the last dot. "report.v2.pdf" gives "pdf". A name
			// with no dot gives the whole name ("README" stays "README"), and "a." gives "a",
			// because split drops trailing empty parts.
			String[] extend = file.getName().split("\\.");
			String ext = "";
			if (extend.length > 0) {
				ext = extend[extend.length - 1];
			}
			urlConn.setRequestProperty("ext", ext);
			String id = FileUtils.genFileId();
			urlConn.setRequestProperty("id", id);

			OutputStream out = urlConn.getOutputStream();
			InputStream in = new FileInputStream(filepath);

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int len = 0;
			// The body is copied in 1024-byte chunks until read returns -1.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Opening the input stream waits for the server's reply. Its lines are joined with no
			// separator before being parsed as JSON.
			InputStream inRet = urlConn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(inRet));
			String line = "";
			String strResponse = "";
			while ((line = br.readLine()) != null) {
				strResponse = strResponse + line;
			}
			urlConn.disconnect();
			JSONObject jsonObj = new JSONObject(strResponse);
			int errno = jsonObj.getInt("errno");
			// Only errno 0 gives retCode 0 and carries the server's "data" as retInfo; other
			// errno values give retCode -1 and leave retInfo empty.
			if (errno == 0) {
				us.retCode = 0;
				us.retInfo = jsonObj.getString("data");
				return us;
			} else {
				us.retCode = -1;
				us.retInfo = "";
				return us;
			}
		} catch (Throwable t) {
			us.retCode = -1;
			us.retInfo = "";
			return us;
		}
	}

	/**
	 * Result of one upload. retCode 0 pairs with the server's data string in retInfo, and retCode
	 * -1 pairs with an empty retInfo.
	 */
	class UploadState {
		public int retCode;
		public String retInfo;
	}

	/**
	 * Checks the fields in a fixed order (role, type, department, name, mobile, date, approver)
	 * and stops at the first gap with its own toast. Copy-to users and attachments are optional.
	 * The network work then runs on a new thread.
	 */
	private void submitApp() {
		String role = roleTextView.getText().toString();
		if (StringUtils.isEmpty(role)) {
			Toast.makeText(this, "请选择入职职位", Toast.LENGTH_SHORT).show();
			return;
		}
		String type = typeTextView.getText().toString();
		// The check goes through the map rather than the text, so a label that is not one of the
		// two types counts as empty.
		if (StringUtils.isEmpty(entryJobTypeMap.get(type))) {
			Toast.makeText(this, "请选择入职类型", Toast.LENGTH_SHORT).show();
			return;
		}
		String departmentName = departmentTextView.getText().toString();
		if (StringUtils.isEmpty(departmentName)) {
			Toast.makeText(this, "请选择入职部门", Toast.LENGTH_SHORT).show();
			return;
		}
		String name = nameEditText.getText().toString();
		if (StringUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入入职人员姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		String mobile = mobileEditText.getText().toString();
		if (StringUtils.isEmpty(mobile)) {
			Toast.makeText(this, "请输入入职人员手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (time == 0) {
			Toast.makeText(this, "请选择入职时间", Toast.LENGTH_SHORT).show();
			return;
		}
		if (approvals.size() == 0) {
			Toast.makeText(this, "请选择办理人", Toast.LENGTH_SHORT).show();
			return;
		}

		// Cancelling this dialog sets cancelled. The worker then stops before the next upload
		// and skips the result toast, but a request already in flight still completes.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled.set(true);
				progressShow = false;
			}
		});
		pd.setMessage("正在发起入职申请...");
		pd.show();

		new Thread(new Runnable() {
			public void run() {
				// Takes a snapshot of the attachment paths when the worker starts.
				List<String> values = new ArrayList<String>(paralmMap.values());
				// 附件
				String attach = "";
				// 上传附件，每项为 返回信息|文件名|文件大小
				for (int i = 0; i < values.size(); i++) {
					String v = values.get(i);
					String retInfo = "";
					// retInfo starts empty, so the first branch always runs and ends in either
					// break or return. In practice this is one upload attempt per attachment.
					while (true) {
						if (StringUtils.isEmpty(retInfo)) {
							if (cancelled.get())
								return;
							UploadState us = uploadFile(v);
							// The first failed upload ends the whole submission without posting
							// the workflow. The error toast is skipped if the user has already
							// cancelled.
							if (us.retCode == -1) {
								if (cancelled.get())
									return;
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											// Skips dismissing the dialog while the activity is
											// finishing. The catch block swallows anything thrown
											// from dismiss or the toast.
											if (!isFinishing())
												pd.dismiss();
											Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接",
													Toast.LENGTH_SHORT).show();
										} catch (Throwable t) {
										}
									}
								});
								return;
							}
							File file = new File(v);
							String attachName = file.getName();
							String attachSize = String.valueOf(file.length());
							retInfo = us.retInfo;
							// Each entry is server data, name and byte size joined by "|". Server
							// data "abc" for a 2048-byte a.pdf gives "abc|a.pdf|2048".
							retInfo += "|" + attachName + "|" + attachSize;
							break;
						} else {
							break;
						}
					}
					// Entries are joined with commas, for example "abc|a.pdf|2048,def|b.jpg|512".
					if (i == 0) {
						attach += retInfo;
					} else {
						attach += "," + retInfo;
					}
				}

				// The worker reads the widgets' text directly. The mobile number goes out as
				// entryuserid, the date as the text tvTime shows, and the type as the mapped code.
				final List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				// 入职人员姓名
				nvps.add(new BasicNameValuePair("entryname", nameEditText.getText().toString()));
				// 入职人员手机号
				nvps.add(new BasicNameValuePair("entryuserid", mobileEditText.getText().toString()));
				// 入职人员职位
				nvps.add(new BasicNameValuePair("entryroleid", currentRole.roleId));
				// 所属部门
				nvps.add(new BasicNameValuePair("entryorgid", currentDepartment.getDepartId()));
				// 时间
				nvps.add(new BasicNameValuePair("entrydate", tvTime.getText().toString()));
				// 入职类型
				nvps.add(new BasicNameValuePair("entrystate",
						entryJobTypeMap.get(typeTextView.getText().toString())));
				// 附件
				nvps.add(new BasicNameValuePair("attach", attach));

				// Approver usernames are joined with commas. With the picker's one-approver limit,
				// this is usually a single name.
				String approver = "";
				for (int i = 0; i < approvals.size(); i++) {
					String ap = approvals.get(i);
					if (i == 0) {
						approver = ap;
					} else {
						approver += "," + ap;
					}
				}
				// 审批人
				nvps.add(new BasicNameValuePair("approver", approver));

				// Copy-to usernames are joined the same way. An empty notifies list sends an empty
				// copyto field.
				String copyto = "";
				for (int i = 0; i < notifies.size(); i++) {
					String no = notifies.get(i);
					if (i == 0) {
						copyto = no;
					} else {
						copyto += "," + no;
					}
				}
				// 抄送人
				nvps.add(new BasicNameValuePair("copyto", copyto));

				final HttpRequestionState retState = HTTPUtil.HTTPRequstionWrapper4OA(
						"restapi/workflow/startInductionWorkflow", nvps, false);
				// On success the dialog closes, a toast shows and the screen finishes. On failure
				// the server's error text is shown and the form stays open for another try.
				if (retState.getState()) {
					runOnUiThread(new Runnable() {
						public void run() {
							// Once the user has cancelled the dialog, the result is ignored here,
							// so a successful submit does not close the screen.
							if (cancelled.get())
								return;
							pd.dismiss();
							Toast.makeText(EntryJobWorkFlowCreateActivity.this, "发起入职流程成功",
									Toast.LENGTH_SHORT).show();
							EntryJobWorkFlowCreateActivity.this.finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							if (cancelled.get())
								return;
							pd.dismiss();
							Toast.makeText(EntryJobWorkFlowCreateActivity.this, retState.getErrInfo(),
									Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
			}
		}).start();
	}

	/**
	 * The exact title string chooses both the source and the target. "审批人" lists the loaded
	 * approvers, fills approvals and allows one entry. Any other title lists every SDK user and
	 * fills notifies. Both targets reject a username that is already present.
	 */
	private void showApprovalDialog(final String title) {
		final List<User> contactList = new ArrayList<User>();
		if (title.equals("审批人")) {
			contactList.addAll(mApproverList);
		} else {
			Map<String, User> allUsers = ChatSDK.Instance().getAllUsers();
			contactList.addAll(allUsers.values());
		}
		new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					view = View.inflate(EntryJobWorkFlowCreateActivity.this, R.layout.row_contact, null);
				} else {
					view = convertView;
				}

				ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
				TextView unreadMsgView = (TextView) view.findViewById(R.id.unread_msg_number);
				TextView nameTextView = (TextView) view.findViewById(R.id.name);
				TextView tvHeader = (TextView) view.findViewById(R.id.header);

				User user = (User) getItem(position);
				if (user == null)
					return view;
				String username = user.getNick();
				if (TextUtils.isEmpty(username)) {
					username = user.getUsername();
				}
				String header = user.getHeader();
				// A section header is drawn on row 0, or when the header differs from the previous
				// row's. Headers A, A, B show on rows 0 and 2. A null header past row 0 is hidden,
				// and "" is always hidden.
				if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader())) {
					if ("".equals(header)) {
						tvHeader.setVisibility(View.GONE);
					} else {
						tvHeader.setVisibility(View.VISIBLE);
						tvHeader.setText(header);
					}
				} else {
					tvHeader.setVisibility(View.GONE);
				}
				nameTextView.setText(username);
				if (unreadMsgView != null)
					unreadMsgView.setVisibility(View.INVISIBLE);
				// 显示用户头像
				if (!TextUtils.isEmpty(user.getAvatar())) {
					// Known avatar URLs get "x200.jpg" appended. Otherwise UserUtils sets the
					// avatar from the username.
					ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
				} else {
					UserUtils.setUserAvatar(EntryJobWorkFlowCreateActivity.this, user.getUsername(), avatar);
				}

				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return contactList.get(position);
			}

			@Override
			public int getCount() {
				return contactList.size();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				User user = contactList.get(pos);
				String name = user.getNick();
				String username = user.getUsername();
				if ("审批人".equals(title)) {
					if (approvals.contains(username)) {
						Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
						return;
					}
					// With one approver already chosen, a second is rejected. It has to be removed
					// from the grid first.
					if (approvals.size() == 1) {
						Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
						return;
					}
					approvals.add(username);
					approvalAdapter.notifyDataSetChanged();
				} else {
					if (notifies.contains(username)) {
						Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
						return;
					}
					notifies.add(username);
					relateAdapter.notifyDataSetChanged();
				}
			}
		}).show();

	}

	/**
	 * Works on a copy of mRoleList taken at open time. Picking a row stores the Role and shows its
	 * name, which submitApp later needs for roleId.
	 */
	private void showRoleDialog() {
		final List<Role> roleList = new ArrayList<Role>();
		roleList.addAll(mRoleList);
		new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					view = View.inflate(EntryJobWorkFlowCreateActivity.this, R.layout.row_role, null);
				} else {
					view = convertView;
				}
				TextView nameTextView = (TextView) view.findViewById(R.id.name);
				Role role = (Role) getItem(position);
				if (role == null)
					return view;
				nameTextView.setText(role.roleName);
				return view;
			}

			@Override
			public long getItemId(int position) {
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
			public void onClick(DialogInterface dialog, int pos) {
				Role role = roleList.get(pos);
				currentRole = role;
				roleTextView.setText(currentRole.roleName);
			}
		}).show();
	}

	/**
	 * Lists every department ChatSDK holds, in the map's iteration order. Picking one stores it
	 * for getDepartId on submit.
	 */
	private void showDepartmentDialog() {
		final List<Department> departmentsList = new ArrayList<Department>();
		Map<String, Department> allDepartments = ChatSDK.Instance().getAllDepartments();
		departmentsList.addAll(allDepartments.values());
		new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					view = View.inflate(EntryJobWorkFlowCreateActivity.this, R.layout.row_role, null);
				} else {
					view = convertView;
				}
				TextView nameTextView = (TextView) view.findViewById(R.id.name);
				Department department = (Department) getItem(position);
				if (department == null)
					return view;
				nameTextView.setText(department.getDepartName());
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return departmentsList.get(position);
			}

			@Override
			public int getCount() {
				return departmentsList.size();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				Department department = departmentsList.get(pos);
				currentDepartment = department;
				departmentTextView.setText(currentDepartment.getDepartName());
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_role:
			showRoleDialog();
			break;

		case R.id.tv_department:
			showDepartmentDialog();
			break;

		case R.id.tv_type:
			showTypeDialog();
			break;

		case R.id.tv_time:
			selectDate(v.getId());
			break;

		case R.id.img_cost_approval_add:
			showApprovalDialog("审批人");
			break;

		case R.id.img_cost_relate_add:
			showApprovalDialog("知会相关人");
			break;

		case R.id.img_add_attach:
			showFileSelect();
			break;

		case R.id.tv_cancel:
			finish();
			break;

		case R.id.tv_ok:
			submitApp();
			break;

		default:
			break;
		}
	}

	/**
	 * Request code passed to FileSelectorActivity and checked again in onActivityResult.
	 */
	public static final int REQUEST_CODE_SELECT_FILE = 100;

	// 添加附件
	void showFileSelect() {
		// When checkPermissionX returns false, the picker is not opened on this tap.
		if (!PermissionTool.checkPermissionX(this, 1001,
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		fileConfig.theme = 3;
		fileConfig.startPath = Environment.getExternalStorageDirectory().getPath();
		fileConfig.rootPath = "/";
		intent.putExtra("fileConfig", fileConfig);

		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	/**
	 * Adds one file icon per attachment, tagged with the paralmMap id. A tap removes both the map
	 * entry and the icon, which keeps the two in step.
	 */
	private void getAttachView(String id) {
		ImageView ivAttach = new ImageView(EntryJobWorkFlowCreateActivity.this);
		ivAttach.setPadding(5, 0, 5, 0);
		ivAttach.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ivAttach.setImageResource(R.drawable.chat_item_file);
		ivAttach.setTag(id);
		llAppCreateAttach.addView(ivAttach);
		ivAttach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paralmMap.remove(v.getTag());
				llAppCreateAttach.removeView(v);
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_FILE) {
				List<String> list = data.getStringArrayListExtra("result");
				String path = list.get(0);
				String id = String.valueOf(new Date().getTime());
				paralmMap.put(id, path);
				getAttachView(id);
			}
		}

	}

	@Override
	protected void onDestroy() {
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		if (isLoading) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * 适配器
	 *
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 视图容器
		private int selectedPosition = -1;// 选中的位置
		private boolean shape;
		private boolean isApproval;// 选择的是否是审批人

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context, boolean isApproval) {
			inflater = LayoutInflater.from(context);
			this.isApproval = isApproval;
		}

		public int getCount() {
			if (isApproval) {
				return approvals.size();
			} else {
				return notifies.size();
			}
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Cells are fixed at 30×48 dp and reuse a ViewHolder stored in the tag. The stored
		 * username is passed to getUserByUserId. The avatar and nick are set only when non-empty,
		 * and any Throwable here shows a toast and finishes the activity.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(EntryJobWorkFlowCreateActivity.this)
						.inflate(R.layout.selectitem, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(
						EntryJobWorkFlowCreateActivity.this, 30), DisplayUtil.dip2px(
						EntryJobWorkFlowCreateActivity.this, 48)));
				holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
				holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				String username = "";
				if (isApproval) {
					username = approvals.get(position);
				} else {
					username = notifies.get(position);
				}

				User user = ChatSDK.Instance().getUserByUserId(username);
				if (user != null) {
					// 显示用户头像
					if (!TextUtils.isEmpty(user.getAvatar())) {
						ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
					}
					if (!TextUtils.isEmpty(user.getNick())) {
						holder.name.setText(user.getNick());
					}
				}

			} catch (Throwable t) {
				Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
				EntryJobWorkFlowCreateActivity.this.finish();
			}

			return convertView;
		}

		public class ViewHolder {
			ImageView image;
			TextView name;
		}
	}

}
