/*
 * Lets the user approve a workflow item passed in the launching intent by writing a message,
 * choosing a next approver and people to notify, and attaching files, then sends all of it to the
 * workflow complete endpoint. The item's isNeedReview value decides whether the approver section
 * is shown, whether approver candidates are fetched from the approverList endpoint, and whether
 * submitting requires an approver. The approvals and notifies lists are shared by the two grid
 * adapters, the picker dialog and the submit request. Attachments live in paralmMap until submit
 * uploads each one on a worker thread. Background callbacks check progressShow, which onDestroy
 * clears, before touching their dialogs.
 */
package com.cytenix.chatoa4government.activity.work;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.FileConfig;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AgreeWorkFlowActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleTextView, approvalsTitleTextView;
	private EditText descEditText;
	private LinearLayout llApprovals;
	GridView gvApproval;
	GridView gvRelate;
	/**
	 * Both adapters read the approvals and notifies lists directly, so each change to those lists
	 * must be followed by notifyDataSetChanged on the matching adapter.
	 */
	GridAdapter approvalAdapter;
	GridAdapter relateAdapter;

	public static final int REQUEST_CODE_SELECT_FILE = 100;
	private LinearLayout llAppCreateAttach;
	/**
	 * Read from the "processingItem" extra in onCreate and dereferenced right away, so the extra
	 * must be present. Its isNeedReview value is compared with "1" and "0" in several places, and
	 * a value that is neither shows the approver section, skips the fetch, offers all users in the
	 * picker and still makes submit require an approver.
	 */
	private WorkFlowDetailItem processingWorkFlowItem;
	private String title;
	
	private boolean isLoading = false;
	/**
	 * Maps a millisecond timestamp string, taken when the file was picked, to the picked file
	 * path. The same key is the tag of the attachment icon, so tapping the icon removes both the
	 * entry and the icon.
	 */
	private Map<String, String> paralmMap = new HashMap<String, String>();
	/**
	 * Set true whenever a progress dialog is shown and set false only in onDestroy. Worker
	 * callbacks return early when it is false, and the upload loop uses it to stop.
	 */
	private boolean progressShow;

	// owner
	private List<String> approvals = new ArrayList<String>();
	// relate
	private List<String> notifies = new ArrayList<String>();
	/**
	 * Replaced on the worker thread in getApproverList. Server ids that ChatSDK cannot resolve to
	 * a User are dropped. Used as the approver choices only when isNeedReview is "1".
	 */
	private List<User> mApproverList = new ArrayList<User>();

	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_workflow_agree);

		 title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		processingWorkFlowItem = (WorkFlowDetailItem) getIntent().getSerializableExtra("processingItem");

		// initViews must run before getApproverList, because the fetch callback calls
		// notifyDataSetChanged on approvalAdapter, which initViews creates.
		initViews();
		initListener();

		if (processingWorkFlowItem.getIsNeedReview().equals("1")) {
			getApproverList();
		}
	}

	/**
	 * Shows a non-cancelable dialog, then requests the approver list on a new thread. It reads the
	 * "obj" array, resolves each entry's "id" through ChatSDK, and on the UI thread preselects the
	 * first resolved user as approver. A failed request or a parse error only dismisses the dialog
	 * and leaves mApproverList empty.
	 */
	private void getApproverList() {

		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", params, false);
				if (result.getState()) {
					try {
						JSONArray jsonArray = result.jsonObject.getJSONArray("obj");

						List<User> users = new ArrayList<User>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonItem = (JSONObject) jsonArray.get(i);
							String empId = jsonItem.getString("id");
							User user = ChatSDK.Instance().getUserByUserId(empId);
							if (user != null) {
								users.add(user);
							}
						}

						// Assigned on the worker thread before the UI runnable is posted, so that
						// runnable sees the new list.
						mApproverList = users;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// Stores getUsername, the same value the picker dialog adds, and
								// GridAdapter resolves it with getUserByUserId. An empty result
								// preselects nobody.
								User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
								if (user != null) {
									approvals.add(user.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}

								// progressShow is set true before the dialog is shown and cleared
								// only in onDestroy, so a live screen's dialog is dismissed on
								// every path.
								if (!progressShow) {
									return;
								}
								pd.dismiss();
							}
						});

					} catch (Exception e) {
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
	 * Both grids share GridAdapter, with a flag that picks which list it shows. Tapping a cell
	 * asks for confirmation and then removes that entry by index.
	 */
	private void initViews() {

		titleTextView = (TextView) findViewById(R.id.tv_title);
		approvalsTitleTextView = (TextView) findViewById(R.id.tv_approvals_title);
		descEditText = (EditText) findViewById(R.id.edt_desc);
		llApprovals = (LinearLayout) findViewById(R.id.ll_approvals);

		gvApproval = (GridView) findViewById(R.id.gv_approval);
		gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvRelate = (GridView) findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));

		approvalAdapter = new GridAdapter(this, true);
		gvApproval.setAdapter(approvalAdapter);
		gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
				Dialog alertDialog = new AlertDialog.Builder(AgreeWorkFlowActivity.this).setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								// Removes by the index captured when the cell was tapped, then
								// refreshes the grid so cell positions match the list again.
								approvals.remove(position);
								approvalAdapter.notifyDataSetChanged();

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).show();
				alertDialog.setCanceledOnTouchOutside(true);
			}
		});

		relateAdapter = new GridAdapter(this, false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
				Dialog alertDialog = new AlertDialog.Builder(AgreeWorkFlowActivity.this).setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								notifies.remove(position);
								relateAdapter.notifyDataSetChanged();

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).show();
				alertDialog.setCanceledOnTouchOutside(true);
			}
		});

		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);

		titleTextView.setText(title);
		// With "0" the approver title and section are hidden, so no approver can be added, and
		// submitApp skips its approver check for exactly this value.
		if (processingWorkFlowItem.getIsNeedReview().equals("0")) {
			approvalsTitleTextView.setVisibility(View.GONE);
			llApprovals.setVisibility(View.GONE);
		}
	}

	private void initListener() {

		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_add_attach).setOnClickListener(this);
	}

	/**
	 * Result of uploadFile: retCode 0 with retInfo holding the server's "data" string, or retCode
	 * -1 with an empty retInfo.
	 */
	class UploadState {
		public int retCode;
		public String retInfo;
	}

	/**
	 * Blocking network I/O, so it must be called off the UI thread; submitApp calls it from its
	 * worker. The raw file bytes are the POST body, and the session cookie, extension and a
	 * generated id travel as request headers.
	 */
	public UploadState uploadFile(String fileName) {
		UploadState uploadState = new UploadState();
		File uploadFile = new File(fileName);
		ContentResolver cr = this.getContentResolver();
		long fileLen;

		fileLen = uploadFile.length();

		try {
			// 1:准备接口连接
			URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
			urlConnection.setRequestProperty("Content-Type", "multpart/form-data;");
			String fileFullName = uploadFile.getName();
			// Takes the text after the last dot as the extension. For example, "report.final.pdf"
			// splits into three parts and gives "pdf", while "README" has no dot and gives
			// "README" itself.
			String[] extNames = fileFullName.split("\\.");
			String extName = "";
			if (extNames.length > 0) {
				extName = extNames[extNames.length - 1];
			}
			urlConnection.setRequestProperty("ext", extName);
			// The generated id is sent only as a header. The caller uses the server's returned
			// "data" value as the attachment id instead.
			String fileId = FileUtils.genFileId();
			urlConnection.setRequestProperty("id", fileId);

			// 2:文件上传
			OutputStream out = urlConnection.getOutputStream();
			InputStream in = new FileInputStream(fileName);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			// getInputStream completes the request and opens the response. Lines are joined
			// without separators and the result is parsed as one JSON object that must contain
			// "errno".
			InputStream inStream = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			String recvStr = "";
			String str;

			while ((str = reader.readLine()) != null)
				recvStr += str;
			urlConnection.disconnect();

			JSONObject jsonUploadRet = new JSONObject(recvStr);
			int errno = jsonUploadRet.getInt("errno");
			// A nonzero errno, like a thrown exception, gives -1 with an empty retInfo.
			if (errno == 0) {
				uploadState.retCode = 0;
				uploadState.retInfo = jsonUploadRet.getString("data");
			} else {
				uploadState.retCode = -1;
				uploadState.retInfo = "";
			}

		} catch (Throwable ex) {
			uploadState.retCode = -1;
			uploadState.retInfo = "";
		}
		return uploadState;
	}

	/**
	 * Requires an approver unless isNeedReview is "0". It then uploads each attachment on a worker
	 * thread, joins attachments, approvers and notify users into comma-separated fields, and posts
	 * them. On success it returns RESULT_OK and finishes; a failed upload aborts without sending
	 * the completion request.
	 */
	private void submitApp() {

		if (!processingWorkFlowItem.getIsNeedReview().equals("0") && (approvals.size() == 0)) {
			Toast.makeText(this, "请填写审批人", Toast.LENGTH_SHORT).show();
			return;
		}

		// Read on the UI thread before the worker starts, because Android views must only be read
		// from the main thread.
		final String strReason = descEditText.getText().toString();

		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在处理中...");
		pd.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				String attachValue = "";

				// Copies the map values, so attachments are uploaded in HashMap iteration order,
				// not in the order they were picked.
				List<String> base64AttachList = new ArrayList<String>(paralmMap.values());
				for (int i = 0; i < base64AttachList.size(); i++) {

					String uri = base64AttachList.get(i);
					String fileSize = "";
					String fileName = "";

					String fileId = "";

					// Loops until a non-empty id is built. The suffix added below makes fileId
					// non-empty after one pass, so each file is uploaded once unless a failed
					// upload returns -1, which aborts the whole submit.
					while (StringUtils.isEmpty(fileId)) {

						// Returning here after onDestroy stops further uploads and sends no
						// request.
						if (!progressShow) {
							return;
						}
						UploadState uploadState = uploadFile(uri);
						if (uploadState.retCode == -1) {

							if (!progressShow) {
								return;
							}

							// A failed upload dismisses the dialog, shows a network error and ends
							// the whole submit, so earlier successful uploads are not referenced
							// by any request.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!AgreeWorkFlowActivity.this.isFinishing())
											pd.dismiss();
										Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT)
												.show();
									} catch (Throwable e) {
									}
								}
							});
							return;

						}

						fileId = uploadState.retInfo;
						File uploadFile = new File(uri);
						fileName = uploadFile.getName();
						fileSize = String.valueOf(uploadFile.length());

						// Builds "serverId|name|size". For example, a returned id "abc" for
						// /sdcard/a.pdf of 2048 bytes gives "abc|a.pdf|2048".
						fileId = fileId + "|" + fileName + "|" + fileSize;
					}

					// Entries are comma-joined, so two files give "id1|a.pdf|2048,id2|b.png|10".
					// With no attachments the "attach" field is sent as an empty string.
					if (i == 0) {
						attachValue = fileId;
					} else {
						attachValue = attachValue + "," + fileId;
					}

				}

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// processInstanceId comes from the item's getId and taskId from getTaskId, both
				// taken from the item passed in the intent.
				params.add(new BasicNameValuePair("processInstanceId", processingWorkFlowItem.getId()));
				params.add(new BasicNameValuePair("taskId", processingWorkFlowItem.getTaskId()));
				params.add(new BasicNameValuePair("message", strReason));
				params.add(new BasicNameValuePair("attach", attachValue));

				String approvalValue = "";
				// Comma-joins the approver usernames, so ["u1","u2"] gives "u1,u2" and an empty
				// list gives "". The notify list below is joined the same way into "copyto".
				for (int i = 0; i < approvals.size(); i++) {
					String approvalItem = approvals.get(i);
					if (i == 0) {
						approvalValue = approvalItem;
					} else {
						approvalValue = approvalValue + "," + approvalItem;
					}
				}
				params.add(new BasicNameValuePair("approver", approvalValue));

				String notifyValue = "";
				for (int i = 0; i < notifies.size(); i++) {
					String notifyItem = notifies.get(i);
					if (i == 0) {
						notifyValue = notifyItem;
					} else {
						notifyValue = notifyValue + "," + notifyItem;
					}
				}
				params.add(new BasicNameValuePair("copyto", notifyValue));

				HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/complete", params, false);
				if (result.getState()) {
					try {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (!progressShow) {
									return;
								}
								pd.dismiss();
								Toast.makeText(AgreeWorkFlowActivity.this, "处理成功", Toast.LENGTH_SHORT).show();
								// Sets the result before finish so the launching activity receives
								// RESULT_OK in its onActivityResult.
								setResult(RESULT_OK);
								finish();
							}
						});

					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								Toast.makeText(AgreeWorkFlowActivity.this, "处理失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
							Toast.makeText(AgreeWorkFlowActivity.this, "处理失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();

	}

	/**
	 * 选择联系人对话框
	 */
	private void showApprovalDialog(final String title) {

		// Approver candidates come from mApproverList only when the title is "审批人" and
		// isNeedReview is "1". In every other case, including the notify dialog, all users known
		// to ChatSDK are offered.
		final List<User> contactList = new ArrayList<User>();
		if (title.equals("审批人")) {
			if (processingWorkFlowItem.getIsNeedReview().equals("1")) {
				contactList.addAll(mApproverList);
			} else {
				contactList.addAll(ChatSDK.Instance().getAllUsers().values());
			}
		} else {
			contactList.addAll(ChatSDK.Instance().getAllUsers().values());
		}

		new AlertDialog.Builder(this).setTitle(title)
				.setAdapter(new BaseAdapter() {

					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(AgreeWorkFlowActivity.this, R.layout.row_contact, null);
						}

						ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
						TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
						TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
						TextView headerTextview = (TextView) convertView.findViewById(R.id.header);

						User user = (User) getItem(position);
						if (user == null)
							return convertView;

						String username = user.getNick();
						if (TextUtils.isEmpty(username)) {
							username = user.getUsername();
						}

						String header = user.getHeader();
						// A group header is hidden when it matches the previous row's header, when
						// it is null on any row but the first, or when it is empty. For example,
						// headers A, A, B show a header on rows 0 and 2 only.
						if (position != 0 && (header == null || header.equals(((User) getItem(position - 1)).getHeader()))) {
							headerTextview.setVisibility(View.GONE);
						} else if ("".equals(header)) {
							headerTextview.setVisibility(View.GONE);
						} else {
							headerTextview.setVisibility(View.VISIBLE);
							headerTextview.setText(header);
						}

						// 显示昵称，昵称为空时显示用户名
						nameTextview.setText(username);

						if (unreadMsgView != null)
							unreadMsgView.setVisibility(View.INVISIBLE);

						if (!TextUtils.isEmpty(user.getAvatar())) {
							// Loads the avatar URL with "x200.jpg" appended. Users without an
							// avatar get the UserUtils fallback, looked up by username.
							ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
						} else {
							UserUtils.setUserAvatar(AgreeWorkFlowActivity.this, user.getUsername(), avatar);
						}
						return convertView;
					}

					public long getItemId(int position) {
						return position;
					}

					public Object getItem(int position) {
						return contactList.get(position);
					}

					public int getCount() {
						return contactList.size();
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						User user = contactList.get(which);
						String name = user.getNick();
						String uid = user.getUsername();

						// Duplicates are rejected in both lists with a toast. Approvals are capped
						// at one entry, while notifies has no limit.
						if ("审批人".equals(title)) {
							if (approvals.contains(uid)) {
								Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							if (approvals.size() == 1) {
								Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
							} else {

								approvals.add(uid);
								approvalAdapter.notifyDataSetChanged();
							}
						} else {
							if (notifies.contains(uid)) {
								Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}

							notifies.add(uid);
							relateAdapter.notifyDataSetChanged();
						}

					}
				}).show();

	}

	@Override
	public void onClick(View v) {
		// Routes the five buttons registered in initListener: cancel finishes, ok submits, the two
		// add buttons open the picker with different titles, and the attach button opens the file
		// selector.
		switch (v.getId()) {
		case R.id.img_cost_approval_add: // 下一级审批人
			showApprovalDialog("审批人");
			break;
		case R.id.tv_cancel: // 取消
			finish();
			break;
		case R.id.tv_ok:
			submitApp();
			break;
		case R.id.img_cost_relate_add: // 知会相关人
			showApprovalDialog("知会相关人");
			break;
		case R.id.img_add_attach: // 添加附件
			showFileSelect();
			break;
		}
	}

	void showFileSelect() {

		// When checkPermissionX returns false, the method returns without opening the selector, so
		// the user has to tap the button again.
		if (!PermissionTool.checkPermissionX(AgreeWorkFlowActivity.this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig config = new FileConfig();
		config.theme = 0x3;
		config.startPath = Environment.getExternalStorageDirectory().getPath();
		config.rootPath = "/";
		intent.putExtra("fileConfig", config);
		// The chosen file comes back in onActivityResult under REQUEST_CODE_SELECT_FILE.
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	/**
	 * Despite its name, the parameter receives the paralmMap key from onActivityResult, not a
	 * path. Each attachment is shown as one file icon tagged with that key.
	 */
	private void getAttachView(final String fileUri) {
		ImageView iv = new ImageView(this);
		iv.setPadding(5, 0, 5, 0);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageResource(R.drawable.chat_item_file);

		iv.setTag(fileUri);
		llAppCreateAttach.addView(iv);
		
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paralmMap.remove(v.getTag());
				llAppCreateAttach.removeView(v);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SELECT_FILE:
				// Only the first path in the "result" list is kept as an attachment.
				ArrayList<String> list = data.getStringArrayListExtra("result");
				String fileUri = list.get(0);
				// The current time in milliseconds becomes the map key and the icon tag.
				String recDate = String.valueOf(new Date().getTime());
				paralmMap.put(recDate, fileUri);

				getAttachView(recDate);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so callbacks posted later skip dismissing a dialog whose
		// window is gone.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void hideKeyboard() {
		// Hides the soft keyboard only when the window's input mode is not already hidden and some
		// view holds focus.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	@Override
	public void back(View view) {
		finish();
	}
	@Override
	public void onBackPressed() {
		// Back presses are ignored while isLoading is true.
		if (isLoading)
			return;
		super.onBackPressed();
	}

	/**
	 * Sizes itself from approvals or notifies, depending on isApproval. getItem returns null and
	 * getItemId returns 0, so each cell resolves its user from the stored id in getView rather
	 * than through getItem.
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

			if (isApproval) {
				return approvals.size();
			} else {
				return notifies.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AgreeWorkFlowActivity.this).inflate(R.layout.selectitem, null);
				// Each new cell is fixed at 30 dp wide and 48 dp tall, converted to pixels by
				// DisplayUtil.dip2px.
				convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(
						AgreeWorkFlowActivity.this, 30), DisplayUtil.dip2px(AgreeWorkFlowActivity.this, 48)));
				holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
				holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {

				String userId;
				if (isApproval) {
					userId = approvals.get(position);
				} else {
					userId = notifies.get(position);
				}

				// When the id resolves to no User, or the user has no avatar or nick, the image
				// and name are left as the cell already had them.
				User user = ChatSDK.Instance().getUserByUserId(userId);
				if (user != null) {
					if (!TextUtils.isEmpty(user.getAvatar())) {
						ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
					}
					if (!TextUtils.isEmpty(user.getNick())) {
						holder.name.setText(user.getNick());
					}
				}
			} catch (Throwable e) { // catch OutOfMemory
				Toast.makeText(AgreeWorkFlowActivity.this.getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT)
						.show();
				AgreeWorkFlowActivity.this.finish();
			}

			return convertView;
		}

		/**
		 * Stored as the convertView tag, so a reused cell skips the findViewById lookups.
		 */
		public class ViewHolder {
			ImageView image;
			TextView name;
		}
	}
}
