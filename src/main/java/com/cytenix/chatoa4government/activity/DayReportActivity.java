/*
 * Builds and submits a daily work report screen: four required text fields, one approver, optional
 * copy-to people and optional file attachments. On start a worker thread loads the approver list
 * from the server and preselects its first known user as approver. Attachments are picked through
 * FileSelectorActivity and kept in paralmMap until submission. Submitting uploads each attached
 * file with uploadFile on a worker thread, builds a comma-joined attachment string, then posts the
 * report, while progressShow and a per-submission AtomicBoolean keep background callbacks from
 * touching a dialog the user has cancelled or a destroyed screen. Both people grids are rendered
 * by GridAdapter straight from the shared approvals and notifies lists.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

public class DayReportActivity extends BaseActivity implements View.OnClickListener {
	private InputMethodManager inputMethodManager;
	private TextView titleTextView;// 标题
	private EditText finishedtaskEditText, unfinishedtaskEditText, planedtaskEditText, helptaskEditText;
	GridView gvApproval;
	GridView gvRelate;
	GridAdapter approvalAdapter;
	GridAdapter relateAdapter;
	private LinearLayout ll_popup;
	private String title;
	private PopupWindow pop = null;
	private boolean isLoading = false;
	/**
	 * Keys are millisecond timestamp tags made in onActivityResult and values are local file
	 * paths; the same tag is set on the attachment icon, so tapping the icon can remove both the
	 * entry and the view.
	 */
	private Map<String, String> paralmMap = new HashMap<String, String>(); // 文件路径列表
	public static final int REQUEST_CODE_SELECT_FILE = 100;
	/**
	 * Holds usernames, not nicknames; GridAdapter resolves them to users for display and submitApp
	 * refuses to submit while this list is empty.
	 */
	private List<String> approvals=new ArrayList<String>();
	/**
	 * Copy-to usernames, optional, joined with commas into the copytos parameter on submit.
	 */
	private List<String> notifies=new ArrayList<String>();
	private LinearLayout llAppCreateAttach;
	/**
	 * Replaced as a whole by the worker thread in getApproverList before the UI callback is
	 * posted, and then read on the UI thread to pick the default approver.
	 */
	private List<User> mApproverList=new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dayreport);
		this.title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListener();

		// Runs after initViews because its UI callback calls approvalAdapter.notifyDataSetChanged,
		// which would fail on a null adapter.
		getApproverList();
	}

	/**
	 * Shared by the approver-list load and report submission; each sets it true when it starts,
	 * and a cancelled submission or onDestroy clears it.
	 */
	private boolean progressShow;
	private void getApproverList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				ArrayList<BasicNameValuePair> valuePair = new ArrayList<BasicNameValuePair>();

				// Blocking request with no parameters, so it runs only on this worker thread.
				HttpRequestionState reqValue = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList",
						valuePair, false);
				if (reqValue.getState()) {
					try {
						JSONArray tmpArray = reqValue.jsonObject.getJSONArray("obj");
						List<User> approverList=new ArrayList<User>();
						// Ids without a matching local user are skipped, so the list can be
						// shorter than the server array and can even be empty.
						for (int i = 0; i < tmpArray.length(); i++) {
							String userId = ((JSONObject) tmpArray.get(i)).getString("id");
	
							User user1 = ChatSDK.Instance().getUserByUserId(userId);
							if (user1!=null)approverList.add(user1);
							
						}
						mApproverList = approverList;
						DayReportActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 默认添加领导
								User approver = mApproverList.isEmpty() ? null : mApproverList.get(0);
								if (approver!=null){
									approvals.add(approver.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}
								
								// The dialog is not cancelable, so progressShow only turns false
								// here if a report submission was cancelled or the screen was
								// destroyed in the meantime.
								if (!progressShow) {
									return;
								}
								pd.dismiss();
							}
						});
					} catch (Exception e) {
						// A malformed response only dismisses the dialog; no approver is
						// preselected and no message is shown.
						DayReportActivity.this.runOnUiThread(new Runnable() {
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
					DayReportActivity.this.runOnUiThread(new Runnable() {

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

	private void initViews() {
		this.titleTextView = (TextView) findViewById(R.id.tv_title);
		this.finishedtaskEditText = ((EditText) findViewById(R.id.edt_finishedtask));
		this.unfinishedtaskEditText = ((EditText) findViewById(R.id.edt_unfinishedtask));
		this.planedtaskEditText = ((EditText) findViewById(R.id.edt_planedtask));
		this.helptaskEditText = ((EditText) findViewById(R.id.edt_helptask));

		
		this.gvApproval = ((GridView) findViewById(R.id.gv_approval));
		this.gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.gvRelate = ((GridView) findViewById(R.id.gv_relate));
		this.gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		this.approvalAdapter = new GridAdapter(this,true);
		this.gvApproval.setAdapter(approvalAdapter);
		this.gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				AlertDialog dialog = new AlertDialog.Builder(DayReportActivity.this).setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Removes by the position captured when the cell was clicked,
								// after the user confirms.
								approvals.remove(position);
								approvalAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

				dialog.setCanceledOnTouchOutside(true);

			}
		});
		
		// false makes this adapter read the notifies list instead of approvals.
		this.relateAdapter = new GridAdapter(this, false);
		this.gvRelate.setAdapter(relateAdapter);
		this.gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				AlertDialog dialog = new AlertDialog.Builder(DayReportActivity.this).setTitle("确认删除吗？")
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
						}).show();

				dialog.setCanceledOnTouchOutside(true);

			}
		});
		
		// Holds one icon per attached file, added by getAttachView.
		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_cost_attach);
		this.titleTextView.setText(this.title);

	}

	private void initListener() {

		findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
		findViewById(R.id.tv_cost_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
		
	}

	
	/**
	 * Uploads a file with a blocking call, so it must run off the UI thread. retCode is -1 when an
	 * exception is thrown or the server returns an errno other than zero, both with empty
	 * retInfo.
	 */
	public UploadState uploadFile(String filePath)
	{
		UploadState state = new UploadState();
		File file = new File(filePath);
		getContentResolver();
		file.length();
		try 
		{
			// The endpoint is relative to the ChatSDK base URL and the session cookie carries the
			// login.
			URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			// 允许Input、Output，不使用Cache
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setUseCaches(false);
			
			httpURLConnection.setInstanceFollowRedirects(true);
			httpURLConnection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
			httpURLConnection.setRequestProperty("Content-Type", "multpart/form-data;" );
			// The ext header is the last dot-separated part of the name: "report.v2.pdf" gives
			// "pdf", a name without a dot such as "notes" gives "notes", and a name made only of
			// dots splits to an empty array and sends "".
			String []strDst = file.getName().split("\\.");
			if(strDst.length > 0)
			{
				httpURLConnection.setRequestProperty("ext", strDst[strDst.length-1]);				
			}
			else
			{
				httpURLConnection.setRequestProperty("ext", "");				
			}
			// A new id is generated for every call, so a retried upload of the same file gets a
			// different id.
			httpURLConnection.setRequestProperty("id", FileUtils.genFileId());
					
			// 写入文件内容
			OutputStream os = httpURLConnection.getOutputStream();
			InputStream fis = new FileInputStream(filePath);
			
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = fis.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}

			// Reading the response completes the request; lines are concatenated without
			// separators and then parsed as one JSON object.
			InputStream is = httpURLConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			String str = "";
			while ((line = reader.readLine()) != null)
			{
				str += line;
			}
			
			httpURLConnection.disconnect();
			
			// A missing or non-numeric errno or a missing data key throws and ends in the catch
			// block with retCode -1; on success data becomes the remote id.
			JSONObject obj = new JSONObject(str);
			int errno = obj.getInt("errno");
			if (errno == 0) 
			{
				state.retCode = 0;
				state.retInfo = obj.getString("data");
			}
			else
			{
				// This is a server-side rejection. It sets retCode -1, so the caller stops the
				// submission instead of going on with an empty remote id.
				state.retCode = -1;
				state.retInfo = "";				
			}
		}
		catch(Throwable ex)
		{
			state.retCode = -1;
			state.retInfo = "";
		}
		return state;
	}

	private void submitApp() {
		// Checks run in field order and the first empty one shows its toast and returns before any
		// dialog or thread is created.
		if (StringUtils.isEmpty(finishedtaskEditText.getText().toString())) {
			Toast.makeText(this, "请输入今天完成工作", Toast.LENGTH_SHORT).show();
			return;
		} 
		if (StringUtils.isEmpty(unfinishedtaskEditText.getText().toString())) {
			Toast.makeText(this, "请输入今天未完成工作", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(planedtaskEditText.getText().toString())) {
			Toast.makeText(this, "请输入明天工作计划", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(helptaskEditText.getText().toString())) {
			Toast.makeText(this, "请输入需协调工作", Toast.LENGTH_SHORT).show();
			return;
		}
		// Approver is checked last, after all four text fields.
		if (approvals.size()==0) {
			Toast.makeText(this, "请选择责任人", Toast.LENGTH_SHORT).show();
			return;
		}
		
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		// A fresh flag per submission, shared between the UI-thread cancel listener and the
		// worker, so cancelling one submission does not affect a later one.
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		pd.setCanceledOnTouchOutside(false);
		// Cancelling the dialog (back key) only sets this submission's flag and clears progressShow.
		// The worker thread checks its flag before each upload and before touching the UI, but a
		// report request already sent is not stopped.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled.set(true);
				progressShow = false;
			}
		});
		pd.setMessage("正在发起日报...");
		pd.show();
		
		new Thread(new Runnable()
		{
			public void run()
			{
				// Snapshot of the attachment paths; as a HashMap it has no fixed order, so upload
				// order need not match the order files were picked.
				List<String> fileAry = new ArrayList<String>(paralmMap.values());
				String remoteFileString = "";
				for(int i = 0; i < fileAry.size(); i++)
				{
					String fileUrl = fileAry.get(i);
					String filename = "";
					// Each file is uploaded once and turned into an entry of the form
					// remoteId|name|size.
					do
					{
						if (cancelled.get()) {
							return;
						}
						UploadState state = uploadFile(fileUrl);
						// One failed upload aborts the whole submission: no report request is
						// sent, the dialog is dismissed unless the activity is finishing, and a
						// network error toast is shown.
						if(state.retCode == -1)
						{
							if (cancelled.get()) {
								return;
							}
							DayReportActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!isFinishing())
											pd.dismiss();
										Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT)
												.show();
									} catch (Throwable e) {
									}
								}
							});
							return;
						}
						File file = new File(fileUrl);
						// For example, remote id "f1" for "plan.pdf" of 2048 bytes gives
						// "f1|plan.pdf|2048".
						filename = file.getName() + "|" + file.length();
						filename = state.retInfo + "|" + filename;
					} while(StringUtils.isEmpty(filename));
					
					// Entries are joined with commas, for example "f1|plan.pdf|2048,f2|a.png|512";
					// with no attachments the string stays empty.
					if(i == 0)
					{
						remoteFileString = filename;
					}
					else
					{
						remoteFileString = remoteFileString + "," + filename;
					}
				}
				
					
				// Sent as a fixed value for every report from this screen.
				String type = "0";
				String finishedtask = finishedtaskEditText.getText().toString();
				String unfinishedtask = unfinishedtaskEditText.getText().toString();
				String planedtask = planedtaskEditText.getText().toString();
				String helptask = helptaskEditText.getText().toString();

				
				List<BasicNameValuePair> valuePair = new ArrayList<BasicNameValuePair>();
				
				valuePair.add(new BasicNameValuePair("finishedtask", finishedtask));
				valuePair.add(new BasicNameValuePair("unfinishedtask", unfinishedtask));
				valuePair.add(new BasicNameValuePair("planedtask", planedtask));
				valuePair.add(new BasicNameValuePair("helptask", helptask));
				valuePair.add(new BasicNameValuePair("attach", remoteFileString));
				valuePair.add(new BasicNameValuePair("type", type));
				String approverValue="";
				// Usernames are joined with commas, so ["u1","u2"] becomes "u1,u2".
				for(int i=0;i<approvals.size();i++){
					String approver = approvals.get(i);
					if (i==0){
						approverValue=approver;
					}
					else {
						approverValue+=","+approver;
					}
				}
				valuePair.add(new BasicNameValuePair("approver", approverValue));
				
				String copyto="";
				// Left empty when no copy-to person was chosen.
				for(int i=0;i<notifies.size();i++){
					String notify = notifies.get(i);
					if (i==0){
						copyto=notify;
					}
					else {
						copyto+=","+notify;
					}
				}
				valuePair.add(new BasicNameValuePair("copytos", copyto));
				
				// Blocking call on the worker thread; it is not stopped if the user cancels, only
				// its UI effects are skipped.
				final HttpRequestionState reqValue = HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/report", valuePair, false);
				
				if(reqValue.getState())
				{
					//成功
					DayReportActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// If the user cancelled, the result is silently dropped and the screen
							// stays open.
							if (cancelled.get()) {
								return;
							}
							pd.dismiss();
							Toast.makeText(DayReportActivity.this, "发起日报成功", Toast.LENGTH_SHORT).show();
							// Closing the screen on success keeps the same report from being
							// submitted twice from this form.
							finish();
						}
					});
				}
				else
				{
					DayReportActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (cancelled.get()) {
								return;
							}
							pd.dismiss();
							// On server failure the form keeps its contents so the user can
							// correct and resubmit.
							Toast.makeText(DayReportActivity.this, reqValue.getErrInfo(), Toast.LENGTH_SHORT).show();
						}
					});
					
				}
			}
		}).start();
	}


	/**
	 * title is both the dialog heading and the selector for which list a picked user goes into.
	 */
	private void showApprovalDialog(final String title){
		final List<User> contactList = new ArrayList<User>();
		// Snapshot of every known user; the dialog rows and the click handler both index into this
		// same list.
		contactList.addAll(ChatSDK.Instance().getAllUsers().values());
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(title);

		dialogBuilder.setAdapter(new BaseAdapter(){

			@Override
			public int getCount() {
				return contactList.size();
			}

			@Override
			public Object getItem(int position) {
				return contactList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(DayReportActivity.this, R.layout.row_contact, null);
				}

				ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
				TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
				TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
				TextView tvHeader = (TextView) convertView.findViewById(R.id.header);

				User user = (User) getItem(position);
				if (user == null)
					return convertView;
				
				String username = user.getNick();
				if (TextUtils.isEmpty(username)) username = user.getUsername();

				String header = user.getHeader();

				// A section header is shown on the first row or when the header differs from the
				// previous row, and hidden when it is empty; headers A, A, B show it on rows 0 and
				// 2 only.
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
				// 显示名字
				nameTextview.setText(username);

				if (unreadMsgView != null) {
					// 暂不显示未读消息数
					unreadMsgView.setVisibility(View.INVISIBLE);
				}

				if (!TextUtils.isEmpty(user.getAvatar())) {
					// Remote avatars get the "x200.jpg" suffix appended; users without an avatar
					// URL fall back to UserUtils by username.
					ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", avatar);
				} else {
					UserUtils.setUserAvatar(DayReportActivity.this, user.getUsername(), avatar);
				}
				return convertView;
			}
			
		} ,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Lists store the username, which GridAdapter later resolves back to the user.
				User user = contactList.get(which);
				user.getNick();
				String userId=user.getUsername();
				// Only the exact title "审批人" routes to approvals; any other title adds to
				// notifies.
				if (("审批人").equals(title)){
					if (approvals.contains(userId)){
						Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
						return;
					}
					// This dialog allows one approver; a duplicate is rejected first, then a
					// second distinct person is refused.
					if (approvals.size()==1){
						Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
						return;
					}
						
					approvals.add(userId);
					approvalAdapter.notifyDataSetChanged();
				}else {
					
					if (notifies.contains(userId)){
						Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
						return;
					}
					
					notifies.add(userId);
					relateAdapter.notifyDataSetChanged();
				}
				
			}
		});
		dialogBuilder.show();
	}

	@Override
	public void onClick(View v) {
		// Each button id maps to one action; unknown ids are ignored.
		switch (v.getId()) {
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
		default:
			break;
		}
	}
	
	void showFileSelect()
	{
		//先判断是否有读取权限
		if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)){
			return;
		}
		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		fileConfig.theme = 3;
		// The picker starts at external storage while allowing browsing up to the filesystem root.
		fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		fileConfig.rootPath = "/";
		intent.putExtra("fileConfig", fileConfig);
		// The chosen path comes back in onActivityResult under REQUEST_CODE_SELECT_FILE.
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	private void getAttachView(String strTag)
	{
		ImageView fileItem = new ImageView(this);
		fileItem.setPadding(5, 0, 5, 0);
		fileItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		fileItem.setImageResource(R.drawable.chat_item_file);
		// The tag is the paralmMap key, linking this icon to its file path.
		fileItem.setTag(strTag);
		llAppCreateAttach.addView(fileItem);
		fileItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 移除掉选中的文件
				paralmMap.remove(v.getTag());
				llAppCreateAttach.removeView(v);
			}
		});
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns early, so data is not read.
		if (resultCode != RESULT_OK) { return; }
		if (requestCode == REQUEST_CODE_SELECT_FILE)
		{ // 选中文件
			// Only the first returned path is attached; its key is the current time in
			// milliseconds.
			ArrayList pathList = data.getStringArrayListExtra("result");
			String path = (String) pathList.get(0);
			Date date = new Date();
			String strTag = String.valueOf(date.getTime());
			paralmMap.put(strTag, path);
			getAttachView(strTag);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the flag stops a pending approver-list callback from dismissing its dialog
		// after the screen is gone.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void hideKeyboard() {
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 标题栏返回操作
	 * 
	 * @param view
	 */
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
	 * retCode 0 means success with the server's data value as retInfo; -1 means failure with empty
	 * retInfo.
	 */
	class UploadState
	{
		public int retCode;
		public String retInfo;
	}
	
	/**
	 * Reads approvals or notifies directly from the outer activity, so every change to those lists
	 * must be followed by notifyDataSetChanged on the matching adapter.
	 */
	public class GridAdapter extends BaseAdapter {
		
		private LayoutInflater inflater; // 视图容器
		private int selectedPosition = -1;// 选中的位置
		private boolean shape;
		
		private boolean isApproval;
		
		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context,boolean isApproval) {
			inflater = LayoutInflater.from(context);
			this.isApproval=isApproval;
		}

		

		/**
		 * The count tracks the live list chosen by isApproval.
		 */
		public int getCount() {
			if (isApproval){
				return approvals.size();}
			return notifies.size();
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		/**
		 * getItem and getItemId return placeholder values; getView reads the lists directly by
		 * position.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public class ViewHolder {
			ImageView image;
			TextView name;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DayReportActivity.this).inflate(R.layout.selectitem, null);

				// Each cell gets a fixed size of 30 by 48 dp, converted to pixels for the current
				// screen density.
				convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(DayReportActivity.this, 30.0F), DisplayUtil.dip2px(DayReportActivity.this, 48.0F)));

				holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
				holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// The stored username is resolved to a user; avatar and nickname are filled in
				// only when present.
				String approver = isApproval ? approvals.get(position) : notifies.get(position);
				User approverUser = ChatSDK.Instance().getUserByUserId(approver);
				if (approverUser!=null){
					if (!TextUtils.isEmpty(approverUser.getAvatar())) {
						ImageLoader.getInstance().displayImage(approverUser.getAvatar()+"x200.jpg", holder.image);
					}
					if (!TextUtils.isEmpty(approverUser.getNick())) {
						holder.name.setText(approverUser.getNick());
					}
				}
				
			} catch (Throwable ex) {
				Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
				DayReportActivity.this.finish();
			}
			
			return convertView;
		}

		
	}
}
