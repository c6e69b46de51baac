/*
 * Starts a user-defined approval workflow. On creation it reads the workflow item and title from
 * the intent, then loads the workflow's form variables and the selectable approvers on background
 * threads and shows them in a list and two grids. The user picks one approver and any number of
 * notified users from the contact list, removes them by tapping grid items, and adds or removes
 * file attachments held in paralmMap. Submitting uploads each attachment, joins the upload
 * results, chosen users and variable values into request parameters, and posts them to start the
 * workflow. progressShow is shared by the dialogs and onDestroy, so late callbacks can tell when
 * the screen is gone.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.VarAdapter;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.domain.VarEntity;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserDefineWorkFlowCreateActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Set true whenever a progress dialog opens; set false by onDestroy and by cancelling the
	 * submit dialog. The getApproverList callbacks check it before dismissing their dialog.
	 */
	private boolean progressShow;

	private TextView titleTextView;

	private PopupWindow pop = null;
	private LinearLayout ll_popup;
	private InputMethodManager inputMethodManager;

	private boolean isLoading = false;

	private String title;

	// 流程的相关信息
	AppEntity itemDetail;
	// 生成流程的变量相关
	private ListView listView;
	/**
	 * Form variables of the workflow. getVarList fills it on the UI thread, and submitApp sends
	 * each entry's VAR_NAME and VAR_VALUE as a request parameter.
	 */
	private List<VarEntity> varList;
	VarAdapter varAdapter;

	// 存放流程涉及文件
	private Map<String, String> paralmMap = new HashMap<String, String>();
	// 审批人
	private List<String> approvals = new ArrayList<String>();

	/**
	 * Shows approvals through approvalAdapter. Tapping a cell asks whether to remove that
	 * approver.
	 */
	GridView gvApproval;
	GridAdapter approvalAdapter;

	// 关联人
	private List<String> notifies = new ArrayList<String>();

	/**
	 * Shows notifies through relateAdapter, with the same tap-to-remove behaviour as the approver
	 * grid.
	 */
	GridView gvRelate;
	GridAdapter relateAdapter;

	// 可选审批人
	private List<User> mApproverList = new ArrayList<User>();

	/**
	 * Holds one file icon per attachment. Each icon's tag is that attachment's key in paralmMap.
	 */
	private LinearLayout llAppCreateAttach;
	/**
	 * Request code for FileSelectorActivity, matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_SELECT_FILE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_userdefine_create);
		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// itemDetail must be set before initViews runs, because initViews starts getVarList, whose
		// thread reads itemDetail.processDefId.
		itemDetail = (AppEntity) this.getIntent().getSerializableExtra(
				"appItem");
		// initViews creates approvalAdapter before getApproverList starts, since the approver
		// callback calls approvalAdapter.notifyDataSetChanged.
		initViews();
		initListener();
		getApproverList();
	}

	/**
	 * Loads the selectable approvers and preselects the first known one as the default approver.
	 * The dialog is not cancelable: progressShow stays true until onDestroy and the dismiss runs.
	 */
	private void getApproverList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		// The HTTP call runs off the UI thread. approvals and the dialog are touched only inside
		// runOnUiThread blocks.
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				HttpRequestionState state = HTTPUtil
						.HTTPRequstionWrapper4OA(
								 "restapi/workflow/approverList", params, false);

				if (state.getState()) {
					try {
						JSONArray jsonArray = state.jsonObject
								.getJSONArray("obj");
						List<User> approverlist = new ArrayList<User>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject itemObj = (JSONObject) jsonArray.get(i);
							String uId = itemObj.getString("id");

							// Ids that ChatSDK cannot resolve to a User are skipped, so the list
							// can be shorter than the reply array.
							User user = ChatSDK.Instance().getUserByUserId(uId);
							if (user != null) {
								approverlist.add(user);
							}
						}
						// The field is replaced by a new list rather than modified in place.
						mApproverList = approverlist;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 默认添加第一个
								User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
								if (user != null) {
									approvals.add(user.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}

								// After onDestroy has cleared progressShow, the dismiss is
								// skipped.
								if (!progressShow)
									return;
								pd.dismiss();
							}
						});
					} catch (Exception e) {
						// On a parse error no approver is preselected; only the dialog is closed.
						runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow)
									return;
								pd.dismiss();
							}
						});
					}
				} else {
					// When the request fails, the dialog is closed and nothing is added.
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

	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_title);

		gvApproval = (GridView) findViewById(R.id.gv_approval);
		// 屏蔽GridView点击item效果
		gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvRelate = (GridView) findViewById(R.id.gv_relate);
		// 屏蔽GridView点击item效果
		gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// true makes the adapter read approvals; the relate grid below passes false so it reads
		// notifies.
		approvalAdapter = new GridAdapter(this, true);
		gvApproval.setAdapter(approvalAdapter);
		gvApproval.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				// The tapped position is copied into a final local so the confirm callback can
				// remove the entry at that index.
				final int index = position;
				new AlertDialog.Builder(UserDefineWorkFlowCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										approvals.remove(index);
										approvalAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
									}
								}).show().setCanceledOnTouchOutside(true);
			}
		});

		relateAdapter = new GridAdapter(this, false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				final int index = position;
				new AlertDialog.Builder(UserDefineWorkFlowCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										notifies.remove(index);
										relateAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
									}
								}).show().setCanceledOnTouchOutside(true);
			}
		});
		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_cost_attach);

		titleTextView.setText(title);

		listView = (ListView) findViewById(R.id.var_list);
		varList = new ArrayList<VarEntity>();
		// The adapter is attached before getVarList starts, so the asynchronous result can call
		// notifyDataSetChanged on it.
		varAdapter = new VarAdapter(this, varList, listView);
		listView.setAdapter(varAdapter);
		getVarList();
	}

	private void getVarList() {
		// Posts processDefId and turns each element of the reply's obj array into a VarEntity.
		// getString throws if any of the seven keys is missing. The empty catch then leaves
		// varList unchanged, so one bad element discards the whole reply.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("processDefId",
						itemDetail.processDefId));

				HttpRequestionState state = HTTPUtil
						.HTTPRequstionWrapper4OA(
								"restapi/workflow/getWorkFlowVarList",
								params, false);

				if (state.getState()) {
					try {
						final List<VarEntity> entityList = new ArrayList<VarEntity>();

						JSONArray jsonArray = state.jsonObject
								.getJSONArray("obj");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject itemObj = (JSONObject) jsonArray.get(i);
							VarEntity entity = new VarEntity();
							entity.VAR_KEY = itemObj.getString("VAR_KEY");
							entity.VAR_NAME = itemObj.getString("VAR_NAME");
							entity.VAR_TYPE = itemObj.getString("VAR_TYPE");
							entity.VAR_DESCRIPTION = itemObj
									.getString("VAR_DESCRIPTION");
							entity.VAR_VALUE = itemObj.getString("VAR_VALUE");
							entity.VAR_ISDESCRIPTION = itemObj
									.getString("VAR_ISDESCRIPTION");
							entity.VAR_ISNOTEMPTY = itemObj
									.getString("VAR_ISNOTEMPTY");

							entityList.add(entity);
						}

						// All parsed entries are added at once on the UI thread, so the adapter
						// never sees a partly filled list.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								varList.addAll(entityList);
								varAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
					}
				}

			}
		}).start();
	}

	private void initListener() {
		// All five views route to onClick(View), which switches on the view id.
		findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
		findViewById(R.id.tv_cost_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
	}

	/**
	 * Result of uploadFile. retCode 0 means success, and retInfo then holds the reply's data
	 * string, which submitApp puts into the attach parameter.
	 */
	class UploadState {
		public int retCode;
		public String retInfo;
	}

	/**
	 * Uploads one file as a raw POST body and reports the result: retCode -1 when an exception
	 * is thrown (network, I/O or JSON parse) or when errno is nonzero, with retInfo "". A reply
	 * with errno 0 gives retCode 0, with retInfo set to "data".
	 */
	public UploadState uploadFile(final String sourceFileUri) {
		UploadState state = new UploadState();

		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null;

		// do/while(false) runs the body once. When the try block throws, control falls through to
		// the failure result at the end.
		do {
			File sourceFile = new File(sourceFileUri);
			getContentResolver();
			sourceFile.length();

			try {
				URL url_ = new URL(ChatSDK.getHttpBaseUrl()
						+ "app/uploadFile.action");
				conn = (HttpURLConnection) url_.openConnection();
				conn.setDoOutput(true); // 允许输出流
				conn.setDoInput(true); // 允许输入流
				conn.setRequestMethod("POST"); // 请求方式
				conn.setUseCaches(false); // 不允许使用缓存
				conn.setInstanceFollowRedirects(true);
				// The request reuses the app's session through the JSESSIONID cookie from
				// COMMON_DATA.strCookie.
				conn.setRequestProperty("Cookie", "JSESSIONID="
						+ COMMON_DATA.strCookie);
				conn.setRequestProperty("Content-Type",
						"multpart/form-data;");
				// The ext header is the last dot-separated part of the name: "report.final.pdf"
				// gives "pdf". A name without a dot gives the whole name, because split returns
				// one element. A name made only of dots, such as "..", gives an empty array and so
				// an empty ext.
				String exts[] = sourceFile.getName().split("\\.");

				conn.setRequestProperty("ext", exts.length > 0 ? exts[exts.length - 1] : "");
				// FileUtils.genFileId is called on every upload, so each call sends a newly
				// generated id header.
				conn.setRequestProperty("id", FileUtils.genFileId());

				os = conn.getOutputStream();
				is = new FileInputStream(sourceFileUri);

				// The file is copied into the request body in 1 KB chunks. Reading the response
				// afterwards completes the request.
				byte[] buffer = new byte[1024];
				for (int length = 0; (length = is.read(buffer)) != -1;) {
					os.write(buffer, 0, length);
				}

				is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						is));
				String line = "";

				String ret = "";
				// Reply lines are joined without separators and then parsed as one JSON object.
				while ((line = br.readLine()) != null) {
					ret += line;
				}
				conn.disconnect();

				JSONObject jsonObject = new JSONObject(ret);
				// A reply without errno makes getInt throw, which gives the retCode -1 result.
				int errno = jsonObject.getInt("errno");
				if (errno == 0) {
					state.retCode = 0;
					state.retInfo = jsonObject.getString("data");
					return state;
				} else {
					state.retCode = -1;
					state.retInfo = "";
					return state;
				}

			} catch (Throwable e) {
			}
		} while (false);

		state.retCode = -1;
		state.retInfo = "";
		return state;
	}

	// 发起审批流程
	private void submitApp() {
		// At least one approver is required before anything is uploaded.
		if (approvals.size() == 0) {
			Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show();
			return;
		}
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		// The submit dialog is cancelable by the back key but not by touching outside. A cancel
		// sets this flag and clears progressShow.
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled.set(true);
				progressShow = false;
			}
		});
		pd.setMessage("正在发起审批流程...");
		pd.show();

		new Thread(new Runnable() {
			public void run() {
				// Snapshot of the attachment paths. HashMap iteration order is unspecified, so
				// attach need not follow the order the files were picked.
				List<String> values = new ArrayList<String>(paralmMap.values());

				String attach = "";
				for (int i = 0; i < values.size(); i++) {
					final String f = values.get(i);

					String saveFileRet = "";
					// saveFileRet always contains the "|" separators after a successful upload, so
					// each file is uploaded once. Cancellation is checked before the upload
					// starts.
					while (StringUtils.isEmpty(saveFileRet)) {
						if (cancelled.get())
							return;

						// 上传附件
						final UploadState uploadState = uploadFile(f);
						// One failed upload ends the whole submission. The dialog is closed and a
						// network error toast is shown, unless the user has already cancelled.
						if (uploadState.retCode == -1) {
							if (cancelled.get())
								return;

							// 附件上传失败
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (!isFinishing())
											pd.dismiss();
										Toast.makeText(
												getApplicationContext(),
												"网络错误,请检查网络连接", Toast.LENGTH_SHORT)
												.show();
									} catch (Throwable e2) {
									}
								}
							});
							return;
						}
						File file = new File(f);
						// Entry format is upload data, file name and byte length. For example, two
						// files give "x|a.pdf|2048,y|b.png|512" after the comma join below.
						saveFileRet = uploadState.retInfo + "|" + file.getName()
								+ "|" + String.valueOf(file.length());
						if (i == 0) {
							attach = saveFileRet;
						} else {
							attach += (','+saveFileRet);
						}

					}
				}

				// 生成表单
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("processDefId",
						itemDetail.processDefId));
				params.add(new BasicNameValuePair("attach", attach));

				// 审批人
				String approver = "";
				// Approver usernames are comma-joined; one approver yields just that name.
				for (int i = 0; i < approvals.size(); i++) {
					String u = approvals.get(i);
					if (i == 0) {
						approver = u;
					} else {
						approver += (','+u);
					}
				}
				params.add(new BasicNameValuePair("approver", approver));
				// 抄送人

				String copyto = "";
				// Notified usernames are comma-joined. With none selected, copyto is sent as an
				// empty string.
				for (int i = 0; i < notifies.size(); i++) {
					String u = notifies.get(i);
					if (i == 0) {
						copyto = u;
					} else {
						copyto += (','+u);
					}
				}
				params.add(new BasicNameValuePair("copyto", copyto));

				// Each variable becomes its own parameter keyed by VAR_NAME, next to processDefId,
				// attach, approver and copyto.
				for (int i = 0; i < varList.size(); i++) {
					VarEntity varEntity = varList.get(i);
					params.add(new BasicNameValuePair(varEntity.VAR_NAME,
							varEntity.VAR_VALUE));

				}

				final HttpRequestionState state = HTTPUtil
						.HTTPRequstionWrapper4OA(
								 "restapi/workflow/startUserDefineWorkFlow",
								params, false);
				// cancelled is not checked between the uploads and this request, so a late cancel
				// still lets the workflow start. It only suppresses the feedback below.
				if (state.getState()) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (cancelled.get())
								return;
							pd.dismiss();
							Toast.makeText(UserDefineWorkFlowCreateActivity.this, "发起流程成功",
									Toast.LENGTH_SHORT).show();
							// On success the screen closes.
							finish();
						}
					});

				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							if (cancelled.get())
								return;
							pd.dismiss();
							Toast.makeText(UserDefineWorkFlowCreateActivity.this,
									state.getErrInfo(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private void showApprovalDialog(final String title) {
		final List<User> contactList = new ArrayList<User>();
		// Every user known to ChatSDK is offered, in the iteration order of the map's values. The
		// title decides which list a pick goes to.
		contactList.addAll(ChatSDK.Instance().getAllUsers().values());

		new AlertDialog.Builder(this).setTitle(title)
				.setAdapter(new BaseAdapter() {

					@Override
					public View getView(int position, View convertView,
										ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(
									UserDefineWorkFlowCreateActivity.this,
									R.layout.row_contact, null);
						}

						ImageView avatar = (ImageView) convertView
								.findViewById(R.id.avatar);
						TextView unreadMsgView = (TextView) convertView
								.findViewById(R.id.unread_msg_number);
						TextView nameTextview = (TextView) convertView
								.findViewById(R.id.name);
						TextView headerView = (TextView) convertView
								.findViewById(R.id.header);

						User user = (User) getItem(position);
						if (user == null) {
							return convertView;
						}

						String username = user.getNick();
						if (TextUtils.isEmpty(username)) {
							username = user.getUsername();
						}

						String headerName = user.getHeader();
						// A section header is shown on the first row, or when a row's header
						// differs from the previous row's. An empty header is hidden.
						if (position == 0
								|| (headerName != null && !headerName.equals(
								((User) getItem(position - 1)).getHeader()))) {
							if ("".equals(headerName)) {
								headerView.setVisibility(View.GONE);
							} else {
								headerView.setVisibility(View.VISIBLE);
								headerView.setText(headerName);
							}
						} else {
							headerView.setVisibility(View.GONE);
						}

						// 显示昵称，没有昵称时显示用户名
						nameTextview.setText(username);
						if (unreadMsgView != null)
							unreadMsgView.setVisibility(View.INVISIBLE);

						// A non-empty avatar URL is loaded with the "x200.jpg" suffix. Otherwise
						// UserUtils sets the avatar from the username.
						if (!TextUtils.isEmpty(user.getAvatar())) {
							ImageLoader.getInstance().displayImage(
									user.getAvatar() + "x200.jpg", avatar);
						} else {
							UserUtils.setUserAvatar(
									UserDefineWorkFlowCreateActivity.this,
									user.getUsername(), avatar);
						}

						return convertView;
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
					public void onClick(DialogInterface dialog, int which) {
						User user = contactList.get(which);
						String user_name = user.getNick();
						// Usernames, not nicknames, are stored in approvals and notifies and later
						// sent to the server.
						String user_id = user.getUsername();

						if ("审批人".equals(title)) {
							if (approvals.contains(user_id)) {
								Toast.makeText(getApplicationContext(),
										"已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}

							// At most one approver is allowed. With one already chosen, any other
							// pick is rejected.
							if (approvals.size() == 1) {
								Toast.makeText(getApplicationContext(),
										"只能选择一个审批人", Toast.LENGTH_SHORT).show();
								return;
							}

							approvals.add(user_id);
							approvalAdapter.notifyDataSetChanged();
						} else {
							// The notified list has no size limit; only duplicates are rejected.
							if (notifies.contains(user_id)) {
								Toast.makeText(getApplicationContext(),
										"已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							notifies.add(user_id);
							relateAdapter.notifyDataSetChanged();
						}
					}
				}).show();
	}

	/**
	 * Reads approvals or notifies of the outer activity directly rather than keeping its own copy.
	 * Any change to those lists must be followed by notifyDataSetChanged on the matching adapter.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int selectedPosition = -1;
		private boolean shape;
		private boolean isApproval;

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

		@Override
		public int getCount() {
			if (isApproval)
				return approvals.size();
			else
				return notifies.size();

		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public Object getItem(int position) {
			// Items are looked up by position inside getView, so getItem is not used to find them.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						UserDefineWorkFlowCreateActivity.this).inflate(
						R.layout.selectitem, null);
				// Each cell gets a fixed size of 30 by 48 dp.
				convertView.setLayoutParams(new GridView.LayoutParams(DisplayUtil
						.dip2px(UserDefineWorkFlowCreateActivity.this, 30),
						DisplayUtil.dip2px(UserDefineWorkFlowCreateActivity.this,
								48)));

				holder.image = (ImageView) convertView
						.findViewById(R.id.img_app_item);
				holder.name = (TextView) convertView
						.findViewById(R.id.txt_app_item);

				// The holder is kept in the view's tag so recycled views skip findViewById.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				String id = "";
				if (isApproval)
					id = approvals.get(position);
				else
					id = notifies.get(position);

				// The stored id is a username and is resolved to a User to get the nick and
				// avatar.
				User user = ChatSDK.Instance().getUserByUserId(id);
				if (user != null) {
					if (!TextUtils.isEmpty(user.getAvatar()))
						ImageLoader.getInstance().displayImage(
								user.getAvatar() + "x200.jpg", holder.image);
					if (!TextUtils.isEmpty(user.getNick())) {
						holder.name.setText(user.getNick());
					}

				}
			} catch (Throwable e) {
				Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试",
						Toast.LENGTH_SHORT).show();
				finish();
			}

			return convertView;
		}

		public class ViewHolder {
			ImageView image;
			TextView name;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_cost_cancel:
				finish();
				break;
			case R.id.tv_cost_ok:
				submitApp();
				break;
			case R.id.img_cost_approval_add:
				showApprovalDialog("审批人");
				break;
			case R.id.img_cost_relate_add:
				showApprovalDialog("知会相关人");
				break;
			case R.id.img_cost_add_attach:
				showFileSelect();
				break;
		}
	}
	void showFileSelect() {
		// When the read-storage permission is not yet granted, PermissionTool is called with
		// request code 1001 and the picker is not opened.
		if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE))
			return;
		Intent intent = new Intent(getApplicationContext(),FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		fileConfig.theme = 3;
		// Browsing starts at the external storage directory.
		fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		fileConfig.rootPath = "/";
		intent.putExtra("fileConfig", fileConfig);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}
	private void getAttachView(String key) {
		ImageView imageView = new ImageView(this);
		imageView.setPadding(5, 0, 5, 0);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(R.drawable.chat_item_file);

		// The key stored in the tag lets the click handler remove the same entry from paralmMap
		// that this icon stands for.
		imageView.setTag(key);
		llAppCreateAttach.addView(imageView);

		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String key = (String) v.getTag();
				// Removing both the map entry and the icon keeps the icons and the files uploaded
				// by submitApp in step.
				paralmMap.remove(key);
				llAppCreateAttach.removeView(v);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. A cancelled picker leaves the attachments unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_SELECT_FILE:
					List<String> list = data.getStringArrayListExtra("result");
					// The current time in milliseconds is the key, and only the first path of the
					// result list is used.
					String key = String.valueOf(new Date().getTime());
					String tempStr = list.get(0);
					paralmMap.put(key, tempStr);
					getAttachView(key);
					break;
			}
		}
	}
	@Override
	protected void onDestroy() {
		// progressShow is cleared before super.onDestroy, so approver callbacks that arrive later
		// skip dismissing their dialog.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 隐藏软键盘
	private void hideKeyboard() {
		// The keyboard is hidden only when the window's soft input mode is not already hidden and
		// some view has focus.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// While isLoading is true, the back key is ignored.
		if (isLoading)
			return;
		super.onBackPressed();
	}

}
