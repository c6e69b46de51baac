/*
 * Builds an expense-claim form and starts a cost workflow on the OA server from it. The user picks
 * a cost category, enters an amount and a description, chooses an approver and any number of
 * people to notify, and attaches local files. onCreate wires the views and starts two background
 * loads, approvers and cost categories, which later feed showApprovalDialog and selectCostItem.
 * Attachment paths sit in paralmMap under timestamp keys shared with the icons in the attachment
 * row, and chosen people sit as usernames in two lists read by both grid adapters and submitApp.
 * submitApp checks the form, then on a worker thread uploads each attachment with uploadFile
 * before posting every field in one request.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.cytenix.chatoa4government.domain.CostItem;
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

/**
 * Acts as its own click listener for the buttons registered in initListener, and hosts the
 * GridAdapter and UploadState inner classes that read its lists directly.
 */
public class CostWorkFlowCreateActivity extends BaseActivity implements OnClickListener {

    /**
     * Request code passed to startActivityForResult in showFileSelect and checked again in
     * onActivityResult to recognise the file picker's result.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;

	private TextView titleTextView;
	private InputMethodManager inputMethodManager;
	private EditText costDescEditText;
	private EditText costMoneyEditText;
	private TextView costTypeEditText;
	private LinearLayout llAppCreateAttach;
	private String title;
	GridView gvApproval, gvRelate;
	GridAdapter approvalAdapter, relateAdapter;
	private boolean isLoading = false;
	/**
	 * Guards the dismiss calls in getApproverList's callbacks; onDestroy and the cancel listener
	 * in submitApp set it to false.
	 */
	private boolean progressShow;
	/**
	 * Result of one uploadFile call: retCode 0 with the server's data string in retInfo on
	 * success, or retCode -1 with an empty retInfo on any failure.
	 */
	class UploadState {
		public int retCode;
		public String retInfo;
	}

	/**
	 * Attachments to upload, keyed by the millisecond timestamp taken in onActivityResult and
	 * holding the local file path; the same key is the tag of the attachment's icon, so tapping
	 * the icon removes the right entry.
	 */
	private Map<String, String> paralmMap = new HashMap<String, String>();

	/**
	 * Usernames of the chosen approvers, shown by approvalAdapter and joined with commas into the
	 * approver parameter; showApprovalDialog keeps it to at most one entry.
	 */
	private List<String> approvals = new ArrayList<String>();
	/**
	 * Usernames of people to notify, shown by relateAdapter and sent comma-joined as copyto;
	 * duplicates are rejected but there is no size cap.
	 */
	private List<String> notifies = new ArrayList<String>();
	/**
	 * Replaced as a whole by the worker in getApproverList; only users the SDK can resolve by id
	 * are kept, and showApprovalDialog offers exactly this list for approvers.
	 */
	private List<User> mApproverList = new ArrayList<User>();
	/**
	 * Filled from a background thread by getCostItemList; selectCostItem relies on its indexes
	 * matching the names it shows, so position i in the dialog maps to costId of item i.
	 */
	private List<CostItem> mCostItemList = new ArrayList<CostItem>();
	/**
	 * Null until a category is picked in selectCostItem; submitApp sends it as the type parameter.
	 */
	private String mCostId;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_workflow_cost_create);
		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListener();
		// Both loads run on their own threads, and only the approver load shows a blocking dialog;
		// the category list may still be empty if the user opens the category picker early.
		getApproverList();
		getCostItemList();
	}

	private void getApproverList(){
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		// This dialog cannot be cancelled, so progressShow stays true until onDestroy and every
		// branch below dismisses it.
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
				// An empty parameter list is sent; the server's "obj" array is expected to hold
				// objects with an "id" field.
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", paramsList, false);
				if (state.getState()){
					try {
						JSONArray array = state.jsonObject.getJSONArray("obj");
						List<User> list = new ArrayList<User>();
						for (int i = 0; i < array.length(); i++){
							JSONObject obj = (JSONObject)array.get(i);
							String id = obj.getString("id");
							// Ids the SDK cannot resolve return null and are skipped, so the final
							// list can be shorter than the server's array.
							User user = ChatSDK.Instance().getUserByUserId(id);
							if (user != null){
								list.add(user);
							}
						}

						mApproverList = list;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Preselects the first approver, so with a non-empty list the form
								// starts with one approver and showApprovalDialog refuses more
								// until that entry is removed from the grid.
								User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
								if (user != null){
									approvals.add(user.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}

								// After onDestroy the activity's window is gone, so the dismiss is
								// skipped instead of being called on a dialog whose window is
								// gone.
								if(!progressShow) return;
								pd.dismiss();
							}
						});
					} catch (Exception e) {
						// A JSON error still dismisses the dialog, but approvals then stays empty
						// and submitApp will ask the user to choose an approver.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!progressShow) return;
								pd.dismiss();
							}
						});
					}
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!progressShow) return;
							pd.dismiss();
						}
					});
				}
			}
		}).start();
	}

	private void getCostItemList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
				// Runs with no progress dialog, and failures are silent: a failed request or a
				// parse error leaves mCostItemList empty or partly filled.
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/costItem/list", paramsList, false);
				if (state.getState()){
					try {
						JSONArray array = state.jsonObject.getJSONArray("obj");
						List<User> list = new ArrayList<User>();
						for (int i = 0; i < array.length(); i++){
							JSONObject obj = (JSONObject)array.get(i);
							CostItem item = new CostItem();
							// optString yields an empty string for a missing key, so an entry
							// without ID or NAME is still added rather than skipped.
							item.costId = obj.optString("ID");
							item.costName = obj.optString("NAME");
							mCostItemList.add(item);
						}

					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * 选择支出科目类型
	 */
	public void selectCostItem(){
		// Snapshot of the names at the moment the dialog opens; items added later by the loader do
		// not appear until the dialog is opened again.
		final String[] costTypes = new String[mCostItemList.size()];
		for (int i = 0; i < mCostItemList.size(); i++) {
			costTypes[i] = mCostItemList.get(i).costName;
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("请选择报销类型")
				.setSingleChoiceItems(costTypes, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						costTypeEditText.setText(costTypes[which]);
						// The same index is used for the name and the id, e.g. tapping the second
						// name sets mCostId to mCostItemList.get(1).costId.
						mCostId = mCostItemList.get(which).costId;
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", null)
				.show();
		dialog.setCanceledOnTouchOutside(true);
	}

	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_title);
		costTypeEditText = (TextView) findViewById(R.id.edt_cost_type);
		costDescEditText = (EditText) findViewById(R.id.edt_cost_desc);
		costMoneyEditText = (EditText) findViewById(R.id.edt_cost_money);
		gvApproval = (GridView) findViewById(R.id.gv_approval);
		// A transparent selector hides the default press highlight on the grid cells.
		gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvRelate = (GridView) findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
		approvalAdapter = new GridAdapter(this, true);
		gvApproval.setAdapter(approvalAdapter);
		gvApproval.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The tapped position is captured when the dialog opens and removed only on
				// confirm; the list holds usernames, so this removes one approver.
				new Builder(CostWorkFlowCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								approvals.remove(position);
								approvalAdapter.notifyDataSetChanged();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show()
						.setCanceledOnTouchOutside(true);
			}
		});
		relateAdapter = new GridAdapter(this, false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new Builder(CostWorkFlowCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Same confirm-then-remove flow as the approver grid, applied to
								// the notify list.
								notifies.remove(position);
								relateAdapter.notifyDataSetChanged();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show()
						.setCanceledOnTouchOutside(true);
			}
		});
		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_cost_attach);
		titleTextView.setText(title);
	}

	private void initListener() {
		findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
		findViewById(R.id.tv_cost_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
		// The category field is a TextView that opens the picker on click, so the category can
		// only come from the server list.
		findViewById(R.id.edt_cost_type).setOnClickListener(this);
	}

	/**
	 * upload file
	 */
	public UploadState uploadFile(String filePath) {
		UploadState retState = new UploadState();
		File file = new File(filePath);
		ContentResolver resolver = getContentResolver();
		int size = (int) file.length();
		try {
			URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Cookie", "JSESSIONID="
					+ COMMON_DATA.strCookie);
			urlConnection.setRequestProperty("Content-Type",
					"multpart/form-data;");
			// The ext header is the last dot-separated part of the name, e.g. "scan.2024.pdf"
			// gives "pdf"; a name with no dot sends the whole name.
			String[] name = file.getName().split("\\.");
			urlConnection.setRequestProperty("ext",
					(name.length > 0) ? name[name.length - 1] : "");
			urlConnection.setRequestProperty("id", FileUtils.genFileId());
			OutputStream dos = urlConnection.getOutputStream();

			InputStream is = new FileInputStream(filePath);
			byte[] bytes = new byte[1024];
			int len = 0;
			while ((len = is.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
			}
			InputStream input = urlConnection.getInputStream();
			InputStreamReader in = new InputStreamReader(input);
			BufferedReader bufferedReader = new BufferedReader(in);
			String temp = "";
			String result = "";
			while ((temp = bufferedReader.readLine()) != null) {
				result += temp;
			}
			urlConnection.disconnect();

			// A reply that is not JSON or lacks errno throws and is caught below, giving the same
			// -1 result as a server-reported error.
			JSONObject jsonObject = new JSONObject(result);
			int errno = jsonObject.getInt("errno");
			if (errno == 0) {
				String data = jsonObject.getString("data");
				retState.retCode = 0;
				retState.retInfo = data;
				return retState;
			} else {
				retState.retCode = -1;
				retState.retInfo = "";
				return retState;
			}
		} catch (Throwable throwable) {
			retState.retCode = -1;
			retState.retInfo = "";
			return retState;
		}
	}

	/**
	 * submit app
	 */
	private void submitApp() {
		// Checks run in order and stop at the first failure, each showing a toast; nothing is sent
		// unless the amount, category, description and an approver are all present.
		if (!StringUtils.isNumeric(costMoneyEditText.getText().toString())){
			Toast.makeText(this,"报销金额请输入数字",Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(costTypeEditText.getText().toString())){
			Toast.makeText(this,"请选择报销类型",Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(costDescEditText.getText().toString())){
			Toast.makeText(this,"请输入报销金额",Toast.LENGTH_SHORT).show();
			return;
		}

		if (approvals.size() == 0){
			Toast.makeText(this,"请选择审批人",Toast.LENGTH_SHORT).show();
			return;
		}

		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		// Shared between the dialog's cancel listener on the UI thread and the worker thread,
		// hence the atomic flag.
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		// Touching outside does not cancel, but the back key still can, which triggers the
		// listener below.
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled.set(true);
				progressShow = false;
			}
		});
		pd.setMessage("正在发起报销流程...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Copies the paths so the worker iterates a fixed list; HashMap values have no
				// defined order, so attachments may be sent in any order.
				List<String> flist = new ArrayList<String>(paralmMap.values());
				String attachStr = "";

				for (int i = 0; i < flist.size(); i++) {
					String item = flist.get(i);
					UploadState uploadState = new UploadState();
					String info = "";
					String strFileName = "";
					String strFileSize = "";

					while (StringUtils.isEmpty(info)) {
						// cancelled is set only by this dialog's cancel listener. Stopping
						// here drops the whole submission without a toast, because a user cancel
						// is not treated as a failure.
						if (cancelled.get()) { // 取消属于用户主动行为 不算失败
							return;
						}

						uploadState = uploadFile(item);
						// A retCode of -1 means a network, parse or server-reported upload
						// failure. The whole submission stops and the cost
						// workflow is never started.
						if (uploadState.retCode == -1) {
							if (cancelled.get()) {
								return;
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!isFinishing()) {
											pd.dismiss();
										}
										Toast.makeText(getApplicationContext(),
												"网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
									} catch (Throwable e) {

									}
								}
							});
							return;
						}

						File f = new File(item);
						strFileName = f.getName();
						strFileSize = String.valueOf(f.length());
						// Builds one attachment record, e.g. retInfo "f1", file "a.pdf" of 2048
						// bytes gives "f1|a.pdf|2048"; since the record always contains "|", the
						// while loop ends after one successful upload.
						info = uploadState.retInfo + "|"
								+ strFileName + "|"
								+ strFileSize;
					}

					// Records are joined with commas, e.g. two files give
					// "f1|a.pdf|2048,f2|b.jpg|512"; with no attachments attach is sent as an empty
					// string.
					if (i == 0) {
						attachStr += info;
					} else {
						attachStr += "," + info;
					}
				}
				// The amount and description are read from the edit fields on this worker thread,
				// after the uploads finish, so edits made during the upload are what gets sent.
				List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
				paramsList.add(new BasicNameValuePair("amount", costMoneyEditText.getText().toString()));
				paramsList.add(new BasicNameValuePair("type", mCostId));
				paramsList.add(new BasicNameValuePair("detail", costDescEditText.getText().toString()));
				paramsList.add(new BasicNameValuePair("attach", attachStr));

				String approver = "";
				// Usernames are joined with commas, e.g. ["u1","u2"] becomes "u1,u2"; the same
				// scheme builds copyto below, which is empty when nobody is notified.
				for (int i = 0; i < approvals.size(); i++){
					String item = approvals.get(i);
					if (i == 0){
						approver += item;
					}else{
						approver += "," + item;
					}
				}
				paramsList.add(new BasicNameValuePair("approver", approver));

				String copyto = "";
				for (int i = 0; i < notifies.size(); i++){
					String item = notifies.get(i);
					if (i == 0){
						copyto += item;
					}else{
						copyto += "," + item;
					}
				}
				paramsList.add(new BasicNameValuePair("copyto", copyto));

				// This request is sent even if the user cancelled after the last upload; the
				// callbacks below then skip the dialog, toast and finish.
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startCostWorkFlow", paramsList, false);
				if (state.getState()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(cancelled.get()) return;
							pd.dismiss();
							Toast.makeText(CostWorkFlowCreateActivity.this, "发起报销流程成功", Toast.LENGTH_SHORT).show();
							// Closes the form only on success; on failure the form stays so the
							// user can retry.
							finish();
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(cancelled.get()) return;
							pd.dismiss();
							Toast.makeText(CostWorkFlowCreateActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

    /**
     * The title doubles as the mode switch: the approver title lists mApproverList, any other
     * title lists every user the SDK holds. The rows reuse the contact-row layout, and a tap adds
     * the user's username to approvals or notifies.
     */
    private void showApprovalDialog(final String title) {
        final List<User> contactList = new ArrayList<User>();
        if ("审批人".equals(title)){
            contactList.addAll(mApproverList);
        }else{
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)

				.setAdapter(new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view;
						ViewHolder holder;
						if (convertView == null) {
							view = View.inflate(CostWorkFlowCreateActivity.this, R.layout.row_contact, null);
							holder = new ViewHolder();
							holder.avatarImageView = (ImageView) view.findViewById(R.id.avatar);
							holder.unreadMsgNumber = (TextView) view.findViewById(R.id.unread_msg_number);
							holder.nameTextView = (TextView) view.findViewById(R.id.name);
							holder.headerTextView = (TextView) view.findViewById(R.id.header);
							view.setTag(holder);
						} else {
							view = convertView;
							holder = (ViewHolder) view.getTag();
						}

						User user = (User)getItem(position);
						if (user == null)
							return view;
						String userName = user.getNick();
						if(TextUtils.isEmpty(userName)){
						    userName = user.getUsername();
						}

						String header = user.getHeader();
						// A section header is shown on the first row and wherever the header
						// differs from the previous row's, so a run of users with the same header
						// shows it once.
						if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader())) {
							if ("".equals(header)) {
								holder.headerTextView.setVisibility(View.GONE);
							} else {
								holder.headerTextView.setVisibility(View.VISIBLE);
								holder.headerTextView.setText(header);
							}
						} else {
							holder.headerTextView.setVisibility(View.GONE);
						}

						holder.nameTextView.setText(userName);

						if(holder.unreadMsgNumber != null){
							holder.unreadMsgNumber.setVisibility(View.INVISIBLE);
						}

						if (!TextUtils.isEmpty(user.getAvatar())) {
							// The "x200.jpg" suffix is appended to the avatar URL before loading;
							// users without an avatar get the default from UserUtils.
							ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.avatarImageView);
						} else {
							UserUtils.setUserAvatar(CostWorkFlowCreateActivity.this, user.getUsername(), holder.avatarImageView);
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

					private class ViewHolder {
						ImageView avatarImageView;
						TextView unreadMsgNumber;
						TextView headerTextView;
						TextView nameTextView;
					}
				}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							User user = contactList.get(which);
							String userName = user.getNick();
							String userid = user.getUsername();
							if ("审批人".equals(title)){
								// The username is stored as the id, matching what getApproverList
								// adds and what GridAdapter passes to getUserByUserId.
								if (approvals.contains(userid)) {
									Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
									return;
								}
								// With one approver already present any further pick is rejected,
								// so approvals never exceeds one entry through this dialog.
								if(approvals.size() == 1){
									Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
									return;
								}
								approvals.add(userid);
								approvalAdapter.notifyDataSetChanged();
							}else{
							    if(notifies.contains(userid)){
							        Toast.makeText(getApplicationContext(), "已添加过该人",
							                Toast.LENGTH_SHORT).show();
							        return;
							    }
								notifies.add(userid);
								relateAdapter.notifyDataSetChanged();
							}
						}
					}).show();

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
			// Any title other than the approver one selects the notify list and all SDK users.
			showApprovalDialog("知会相关人");
			break;
		case R.id.img_cost_add_attach:
			showFileSelect();
			break;
		case R.id.edt_cost_type:
			selectCostItem();
			break;
		default:
			break;
		}

	}

	void showFileSelect() {
		// When checkPermissionX returns false nothing opens, and this method does not retry by
		// itself.
		if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig config = new FileConfig();
		// Only the start path and root are plain settings here; the picker opens at the root of
		// external storage.
		config.theme = 3;
		config.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		config.rootPath = "/";
		intent.putExtra("fileConfig", config);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	/**
	 * Adds one file icon to the attachment row and ties it to its paralmMap entry through the key
	 * tag; tapping the icon deletes both, so that file is not uploaded.
	 */
	private void getAttachView(String key) {
		ImageView img = new ImageView(this);
		img.setPadding(5, 0, 5, 0);
		img.setScaleType(ScaleType.CENTER_INSIDE);
		img.setImageResource(R.drawable.chat_item_file);
		img.setTag(key);
		llAppCreateAttach.addView(img);
		img.setOnClickListener(new OnClickListener() {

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
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECT_FILE) {
			// Only the first returned path is used, so each pick adds one attachment.
			ArrayList<String> paths = data.getStringArrayListExtra("result");
			String path = paths.get(0);

			// The key is the current time in milliseconds; a second pick within the same
			// millisecond would replace the earlier path in the map.
			String time = String.valueOf(new Date().getTime());
			paralmMap.put(time, path);
			getAttachView(time);
			return;
		}
	}

    /**
     * Shared by both grids, with isApproval choosing whether cells come from approvals or
     * notifies; each cell looks the username up in the SDK to show its avatar and nickname.
     */
    public class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private boolean isApproval;
        private int selectedPosition = -1;
        private boolean shape;



        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

		/**
		 * isApproval is fixed at construction, so one instance always reads the same list.
		 */
		public GridAdapter(Context context, boolean isApproval) {
			this.inflater = LayoutInflater.from(context);
			this.isApproval = isApproval;
		}

		@Override
		public int getCount() {
			if (isApproval) {
				return approvals.size();
			}else{
				return notifies.size();
			}
		}

		@Override
		public Object getItem(int arg0) {
			// Both grids read their data through getView directly, and their click handlers use
			// only the position, so the item and id are not needed.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder = null;
			if (convertView == null) {
			    holder = new ViewHolder();
			    convertView= LayoutInflater.from(CostWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);
			    // Cells get a fixed 30 by 48 dp size, converted to pixels for the current screen
			    // density.
			    convertView.setLayoutParams(new GridView.LayoutParams(
			            DisplayUtil.dip2px(CostWorkFlowCreateActivity.this, 30),
			            DisplayUtil.dip2px(CostWorkFlowCreateActivity.this, 48)));
				holder.image=(ImageView) convertView.findViewById(R.id.img_app_item);
				holder.name=(TextView) convertView.findViewById(R.id.txt_app_item);
				convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
            }
			try {
			    String userid = "";
				if (isApproval) {
					userid = approvals.get(position);
				}else{
					userid = notifies.get(position);
				}

				// An unknown username leaves the cell showing whatever the inflated or recycled
				// view already holds.
				User user = ChatSDK.Instance().getUserByUserId(userid);
                if (user != null){

					if (!TextUtils.isEmpty(user.getAvatar())){
						ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
					}

					if(!TextUtils.isEmpty(user.getNick())){
						holder.name.setText(user.getNick());
					}
                }
			} catch (Throwable e) {
				Toast.makeText(CostWorkFlowCreateActivity.this.getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
				CostWorkFlowCreateActivity.this.finish();
			}
			return convertView;
		}

        public class ViewHolder {
            ImageView image;
            TextView name;
        }

	}

	@Override
	protected void onDestroy() {
		// Set before the activity is torn down, so callbacks still queued from getApproverList
		// skip their dismiss.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void hideKeyboard() {
		// Hides the keyboard only when the window is not already in the hidden soft-input state
		// and a view holds focus, since the window token comes from that view.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void back(View v) {
		finish();
	}

	public void onBackPressed() {
		// While isLoading is true the back key is ignored.
		if (isLoading) {
			return;
		}
		super.onBackPressed();
	}

}
