/*
 * Collects and submits a payment-request workflow. On creation it loads the approver and role
 * lists on background threads and preselects the first known approver. The user then fills the
 * text fields, picks start and end dates in a dialog, adds one approver and any number of notify
 * recipients from contact dialogs, and attaches files through a file selector; attachments are
 * kept in paralmMap. Submitting validates the form, then on a worker thread uploads each
 * attachment, joins the upload results into one attach string and posts every field to the
 * startPaymentWorkflow endpoint, closing the screen on success. Both GridAdapter instances read
 * the activity's approvals and notifies lists directly, so each change to a list is followed by
 * notifyDataSetChanged on the matching adapter.
 */
package com.cytenix.chatoa4government.activity.workflowcreate;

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

/**
 * 付款申请流程界面
 *
 */
public class PaymentWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Passed to startActivityForResult in showFileSelect and matched again in onActivityResult to
	 * recognise the file selector's reply.
	 */
	public static final int REQUEST_CODE_SELECT_FILE = 100;

	/**
	 * Holds one file icon per attachment; each icon's tag is that attachment's paralmMap key,
	 * which is how a tap finds the entry to remove.
	 */
	private LinearLayout llAppCreateAttach;
	
	private TextView titleTextView;
	private EditText styleEditText;
	private EditText bankEditText;
	private EditText bankaccountEditText;
	private EditText moneyEditText;
	private EditText objectEditText;
	private EditText reasonEditText;
	/**
	 * Show the picked dates; their formatted text, not startTime and endTime, is what gets
	 * submitted as payStartTime and payEndTime.
	 */
	private TextView tvStartTime, tvEndTime;
	GridView gvApproval;
	GridView gvRelate;

	/**
	 * Cleared by onDestroy and by cancelling the submit dialog; the loading callbacks skip
	 * dismissing their dialogs while it is false.
	 */
	private boolean progressShow;
	
	/**
	 * One Calendar reused by every date pick; only year, month and day are overwritten, so the
	 * time of day stays the moment the activity was created, e.g. opened at 14:05, every picked
	 * date is stored as 14:05 on that day.
	 */
	private Calendar currentDate = Calendar.getInstance();
	/**
	 * Zero means no date has been picked yet; submitApp refuses to submit while either one is
	 * zero.
	 */
	private long startTime = 0, endTime = 0;
	private boolean isLoading = false;
	private InputMethodManager inputMethodManager;

	private String title;

	/**
	 * approvalAdapter backs gvApproval and reads approvals; relateAdapter backs gvRelate and reads
	 * notifies.
	 */
	GridAdapter approvalAdapter;
	GridAdapter relateAdapter;

	/**
	 * Usernames in the order they were added; that order is kept in the comma-joined approver and
	 * copyto parameters.
	 */
	private List<String> approvals = new ArrayList<String>();
	private List<String> notifies = new ArrayList<String>();

	/**
	 * Replaced as a whole by the approver-list thread; showApprovalDialog copies it when the
	 * approver picker opens, so before loading finishes the picker shows no one.
	 */
	private List<User> mApproverList = new ArrayList<User>();
	/**
	 * Replaced as a whole by the role-list thread with one Role per entry of the response.
	 */
	private List<Role> mRoleList = new ArrayList<Role>();
	/**
	 * Maps a millisecond-timestamp key to a selected file path; as a HashMap it gives no ordering
	 * guarantee, so attachments are uploaded in the map's iteration order, not necessarily the
	 * order they were picked.
	 */
	private Map<String, String> paralmMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_payment_create);

		title = getIntent().getStringExtra("title");

		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Views must exist before listeners are attached and before the loads start, because the
		// approver callback calls approvalAdapter.notifyDataSetChanged.
		initViews();
		initListener();
		getApproverList();
		getRoleList();
	}

	/**
	 * 获取审批人列表
	 */
	private void getApproverList() {

		// getApproverList and getRoleList each show their own dialog but share this flag. Neither
		// dialog is cancelable, so the flag stays true while they load, until onDestroy.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// Sent with an empty parameter list; hrs.getState() reports whether the request
				// succeeded and jsonObject holds the parsed reply.
				HttpRequestionState hrs = HTTPUtil
						.HTTPRequstionWrapper4OA("restapi/workflow/approverList",
								params, false);
				if (hrs.getState()) {
					try {

						// The reply must hold an "obj" array of objects with an "id"; a missing
						// key or wrong type throws and lands in the catch, which only closes the
						// dialog.
						JSONArray ja = hrs.jsonObject.getJSONArray("obj");
						List<User> userList = new ArrayList<User>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = (JSONObject) ja.get(i);
							String id = jb.getString("id");

							// Ids unknown to ChatSDK are skipped, so the list can be shorter than
							// the reply.
							User user = ChatSDK.Instance().getUserByUserId(id);
							if (user == null) {
								continue;
							}
							userList.add(user);
						}

						mApproverList = userList;

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Preselects the first approver, e.g. a reply with users A and B
								// (both known) leaves approvals as [A]; because the picker allows
								// one approver, the user must delete A before choosing B.
								User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
								if (user != null) {
									approvals.add(user.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}
								if(!progressShow)
									return;
								pd.dismiss();
							}
						});

					} catch (Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if(!progressShow)
									return;
								pd.dismiss();
							}
						});
					}
				} else {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!progressShow)
								return;
							pd.dismiss();
						}
					});

				}
			}
		}).start();

	}

	/**
	 * 获取全部角色列表
	 */
	private void getRoleList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				HttpRequestionState hrs = HTTPUtil
						.HTTPRequstionWrapper4OA("restapi/role/roleList",
								params, false);
				if (hrs.getState()) {
					try {

						// Each role needs both "id" and "name"; either one missing aborts the
						// whole list through the catch, leaving the previous list in place.
						JSONArray ja = hrs.jsonObject.getJSONArray("obj");
						List<Role> roleList = new ArrayList<Role>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = (JSONObject) ja.get(i);
							String id = jb.getString("id");
							String name = jb.getString("name");

							Role role = new Role();
							role.roleId = id;
							role.roleName = name;
							roleList.add(role);
						}

						mRoleList = roleList;

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								if(!progressShow)
									return;
								pd.dismiss();
							}
						});

					} catch (Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if(!progressShow)
									return;
								pd.dismiss();
							}
						});
					}
				} else {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!progressShow)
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
		tvStartTime = (TextView) findViewById(R.id.tv_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_end_time);
		styleEditText = (EditText)findViewById(R.id.edt_style);
		bankEditText = (EditText)findViewById(R.id.edt_bank);
		bankaccountEditText = (EditText)findViewById(R.id.edt_bankaccount);
		moneyEditText = (EditText)findViewById(R.id.edt_money);
		objectEditText = (EditText)findViewById(R.id.edt_object);
		reasonEditText = (EditText)findViewById(R.id.edt_reason);
		
		gvApproval = (GridView) findViewById(R.id.gv_approval);
		// A transparent selector keeps grid taps from showing the default highlight.
		gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvRelate = (GridView) findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
		approvalAdapter = new GridAdapter(PaymentWorkFlowCreateActivity.this,
				true);
		gvApproval.setAdapter(approvalAdapter);
		gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Tapping a chip asks for confirmation before removing it; position is captured at
				// the time of the tap.
				new AlertDialog.Builder(PaymentWorkFlowCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Removes by index, not by value, so it drops the entry at
										// the tapped position.
										approvals.remove(position);
										approvalAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show().setCanceledOnTouchOutside(true);
			}
		});
		relateAdapter = new GridAdapter(PaymentWorkFlowCreateActivity.this,
				false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Same confirm-and-remove flow as the approver grid, but against notifies and
				// relateAdapter.
				new AlertDialog.Builder(PaymentWorkFlowCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										notifies.remove(position);
										relateAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show().setCanceledOnTouchOutside(true);
			}
		});

		titleTextView.setText(title);
        // The attachment container must be found here, since getAttachView adds icons to it.
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);
	}

	private void initListener() {

		// All taps are routed to this activity's onClick, which dispatches by view id.
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_add_attach).setOnClickListener(this);
	}

	/**
	 * id is the view id that opened the picker and decides whether the start or the end date is
	 * set; any other id only closes the dialog.
	 */
	public void selectDate(final int id) {
		final CommonDialog dialog = new CommonDialog(this,
				R.style.AiTheme_Light);

		dialog.setContentView(R.layout.date_select);
		dialog.init(this);

		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.datePicker);

		Button btn = (Button) dialog.findViewById(R.id.get_time_btn);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog first, then copies the picker's year, month and day into
				// currentDate.
				dialog.cancel();
				currentDate.set(Calendar.YEAR, datePicker.getYear());
				currentDate.set(Calendar.MONTH, datePicker.getMonth());
				currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
				if (id == R.id.tv_start_time) {
					startTime = currentDate.getTimeInMillis();
					tvStartTime.setText(StringUtils.dateString(startTime));
				} else if (id == R.id.tv_end_time) {
					endTime = currentDate.getTimeInMillis();
					tvEndTime.setText(StringUtils.dateString(endTime));
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * 正常情况上传文件
	 */
	public UploadState uploadFile(String fileName){
		
		UploadState state = new UploadState();
		
		File file = new File(fileName);
		getContentResolver();
		file.length();
		URL url;
		HttpURLConnection conn;
		String fid = "";
		
		try{
			url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
			conn.setRequestProperty("Content-Type", "multpart/form-data;");
			// The extension is the text after the last dot, e.g. "report.final.pdf" gives "pdf"; a
			// name without a dot, such as "README", yields the whole name because split returns
			// one element.
			String[] stringArray = file.getName().split("\\.");
			String fsuffix = "";
			if(stringArray.length > 0){
				fsuffix = stringArray[stringArray.length-1];
			}
			conn.setRequestProperty("ext", fsuffix);
			// A fresh id from FileUtils.genFileId is sent with each attempt.
			fid = FileUtils.genFileId();
			conn.setRequestProperty("id", fid);
			OutputStream os = conn.getOutputStream();
			InputStream is = new FileInputStream(fileName);
			// Copies the file to the request body in chunks of up to 1024 bytes.
			byte [] buffer = new byte[1024];
			int len                                  = 0;
			while((len=is.read(buffer))!=-1)
			{
				os.write(buffer,0, len);
			}
			// Reading the response completes the request; all lines are concatenated without
			// separators before parsing.
			InputStream ips=conn.getInputStream();
			BufferedReader br=new BufferedReader(new InputStreamReader(ips));
			String line=null;
			String strResult="";
			while((line=br.readLine())!=null)
			{
				strResult+=line;
			}
			
			conn.disconnect();
			// The reply must be JSON with an integer "errno"; on errno 0 the "data" string becomes
			// retInfo, which the caller puts first in that file's attach entry.
			JSONObject jo = new JSONObject(strResult);
			int retCode = jo.getInt("errno");
			if(retCode == 0){
			state.retCode = 0;
			state.retInfo = jo.getString("data");
			}else {
			state.retCode = -1;
			state.retInfo = "";
			}
		} catch(Throwable e){
			state.retCode = -1;
			state.retInfo = "";
			return state;
		}
		
		return state;
	}

	/**
	 * Checks the fields in a fixed order and stops at the first problem with a toast; the amount
	 * must pass StringUtils.isNumeric rather than merely be non-empty, and at least one approver
	 * is required, while notify recipients and attachments are optional.
	 */
	private void submitApp() {

		if(StringUtils.isEmpty(styleEditText.getText().toString())){
			Toast.makeText(this, "请输入付款方式", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtils.isEmpty(reasonEditText.getText().toString())){
			Toast.makeText(this, "请输入付款原因", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!StringUtils.isNumeric(moneyEditText.getText().toString())){
			Toast.makeText(this, "请输入付款总额", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtils.isEmpty(objectEditText.getText().toString())){
			Toast.makeText(this, "请输入付款对象", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtils.isEmpty(bankEditText.getText().toString())){
			Toast.makeText(this, "请输入开户行", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtils.isEmpty(bankaccountEditText.getText().toString())){
			Toast.makeText(this, "请输入银行帐号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (startTime == 0) {
			Toast.makeText(this, "请选择付款开始时间", Toast.LENGTH_SHORT).show();
			return;
		}
		if (endTime == 0) {
			Toast.makeText(this, "请选择付款结束时间", Toast.LENGTH_SHORT).show();
			return;
		}
		if (approvals.size() == 0) {
			Toast.makeText(this, "请选择办理人", Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog cannot be dismissed by touching outside it, but back still cancels it, which
		// triggers the listener below.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		// Created per submission so that cancelling one attempt does not affect a later one.
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled.set(true);
				progressShow = false;
			}
		});

		pd.setMessage("正在发起付款申请...");
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Takes a snapshot of the attachment paths so the loop works on a fixed list.
				List<String> fileList = new ArrayList<String>(paralmMap.values());
				
				String fileInfo = "";
				
				for(int i = 0 ;i < fileList.size() ;i++){
					String fname = fileList.get(i);
					UploadState upstate = null;
					String info = "";
					// uploadFile returns either -1, which leaves the method, or 0 with an info
					// string that is never empty once the separators are added, so this loop body
					// runs at most once per file.
					while(StringUtils.isEmpty(info)){
						// Cancelling the dialog sets this submission's flag, so this check lets the user
						// stop the upload loop between attempts.
						if(cancelled.get()){
							return;
						}
						
						upstate = uploadFile(fname);
						
						// Only -1 aborts the whole submission: a network error or a server reply
						// with a nonzero errno.
						if(upstate.retCode == -1){
							if(cancelled.get()){
								return;
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										if (!PaymentWorkFlowCreateActivity.this.isFinishing()) {
											pd.dismiss();
										}
										Toast.makeText(
												getApplicationContext(),
												"网络错误,请检查网络连接", Toast.LENGTH_SHORT)
												.show();
									} catch (Throwable e) {
									}
								}
							});
							return;
						}
						
						// Name and size are read from the local file, e.g. data "x1", file "a.pdf"
						// of 2048 bytes gives "x1|a.pdf|2048".
						File file = new File(fname);
						String newName = file.getName();
						String size = String.valueOf(file.length());
						info = upstate.retInfo+"|" + newName +"|" + size;
					}

					// Entries are joined with commas, e.g. two files give
					// "x1|a.pdf|2048,x2|b.png|512"; with no attachments attach is sent as "".
					if(i== 0){
						fileInfo = info;
					}else{
						fileInfo += ","+info; 
					}
						
				}
				
				

				// The EditText contents are read here on the worker thread, after the uploads, so
				// they reflect the fields at that moment.
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("payMethod", styleEditText.getText()
						.toString()));
				params.add(new BasicNameValuePair("payTotal", moneyEditText.getText()
						.toString()));
				params.add(new BasicNameValuePair("payObject", objectEditText
						.getText().toString()));
				params.add(new BasicNameValuePair("bank", bankEditText.getText().toString()));
				params.add(new BasicNameValuePair("bankAccount", bankaccountEditText.getText().toString()));
				params.add(new BasicNameValuePair("payReason", reasonEditText.getText()
						.toString()));
				params.add(new BasicNameValuePair("payStartTime", tvStartTime
						.getText().toString()));
				params.add(new BasicNameValuePair("payEndTime", tvEndTime.getText()
						.toString()));
				params.add(new BasicNameValuePair("attach", fileInfo));
				String userIds = "";
				// Joins usernames with commas, e.g. ["u1","u2"] gives "u1,u2"; an empty notifies
				// list sends copyto as "".
				for (int i = 0; i < approvals.size(); i++) {
					String userName = approvals.get(i);
					userIds = i == 0 ? userName : userIds + "," + userName;
				}
				params.add(new BasicNameValuePair("approver", userIds));
				userIds = "";
				for (int i = 0; i < notifies.size(); i++) {
					String userName = notifies.get(i);
					userIds = i == 0 ? userName : userIds + "," + userName;
				}
				params.add(new BasicNameValuePair("copyto", userIds));

				final HttpRequestionState hrs = HTTPUtil
						.HTTPRequstionWrapper4OA(
								"restapi/workflow/startPaymentWorkflow", params,
								false);
				// If the user cancelled, both callbacks return without any message, although the
				// request has already been sent and its result is discarded.
				if (hrs.getState()) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(cancelled.get())
								return;
							pd.dismiss();
							Toast.makeText(PaymentWorkFlowCreateActivity.this,
									"发起付款流程成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					});

				} else {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(cancelled.get())
								return;
							pd.dismiss();
							Toast.makeText(PaymentWorkFlowCreateActivity.this,
									hrs.getErrInfo(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The title chooses both the source and the target: "审批人" lists the loaded approvers and adds
	 * to approvals, any other title lists every ChatSDK user and adds to notifies.
	 */
	private void showApprovalDialog(final String title) {
		final List<User> contactList = new ArrayList<User>();

		if (title.equals("审批人")) {
			contactList.addAll(mApproverList);
		} else {
			contactList.addAll(ChatSDK.Instance().getAllUsers().values());
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setAdapter(new BaseAdapter() {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {

						if (convertView == null) {
							convertView = View.inflate(
									PaymentWorkFlowCreateActivity.this,
									R.layout.row_contact, null);
						}
						ImageView avatar = (ImageView) convertView
								.findViewById(R.id.avatar);
						TextView unreadMsgView = (TextView) convertView
								.findViewById(R.id.unread_msg_number);
						TextView nameTextview = (TextView) convertView
								.findViewById(R.id.name);
						TextView headerTextview = (TextView) convertView
								.findViewById(R.id.header);

						User user = (User) getItem(position);
						if (user == null)
							return convertView;
						String username = user.getNick();
						if (TextUtils.isEmpty(username))
							username = user.getUsername();
						String header = user.getHeader();
						// A section header is shown only on the first row or when the header
						// differs from the previous row's; an empty header hides it.
						if (position == 0
								|| (header != null && !header
										.equals(((User) getItem(position - 1))
												.getHeader()))) {
							if ("".equals(header))
								headerTextview.setVisibility(View.GONE);
							else {
								headerTextview.setVisibility(View.VISIBLE);
								headerTextview.setText(header);
							}
						} else {
							headerTextview.setVisibility(View.GONE);
						}
						nameTextview.setText(username);
						if (unreadMsgView != null)
							unreadMsgView.setVisibility(View.INVISIBLE);

						if (!TextUtils.isEmpty(user.getAvatar())) {
							// A non-empty avatar string is loaded with "x200.jpg" appended;
							// otherwise UserUtils sets the avatar from the username.
							ImageLoader.getInstance().displayImage(
									user.getAvatar() + "x200.jpg", avatar);
						} else {
							UserUtils.setUserAvatar(
									PaymentWorkFlowCreateActivity.this,
									user.getUsername(), avatar);
						}

						return convertView;
					}

					@Override
					public Object getItem(int position) {
						return contactList.get(position);
					}

					@Override
					public int getCount() {
						return contactList.size();
					}

					@Override
					public long getItemId(int position) {
						return position;
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// which indexes contactList, the same list the adapter shows, so the
						// tapped row and the chosen user match.
						User user = contactList.get(which);
						user.getNick();
						String username = user.getUsername();
						if ("审批人".equals(title)) {
							if (approvals.contains(username)) {
								Toast.makeText(getApplicationContext(),
										"已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							} else {
								// Allows at most one approver; duplicates are refused in both
								// lists with a toast.
								if (approvals.size() == 1) {
									Toast.makeText(getApplicationContext(),
											"只能选择一个审批人", Toast.LENGTH_SHORT)
											.show();
									return;
								}
								approvals.add(username);
								approvalAdapter.notifyDataSetChanged();
							}
						} else {
							if (notifies.contains(username)) {
								Toast.makeText(getApplicationContext(),
										"已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							} else {
								notifies.add(username);
								relateAdapter.notifyDataSetChanged();
							}
						}
					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		// Start and end date share one case; selectDate uses the id to tell them apart.
		int currentid = v.getId();
		switch (currentid) {
		case R.id.tv_ok:
			submitApp();
			break;
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.tv_start_time:
		case R.id.tv_end_time:
			selectDate(currentid);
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
		default:
			break;
		}
	}

	/**
	 * Renders either approvals or notifies depending on isApproval, reading the activity's lists
	 * on every call. getItem returns null, so callers work with the lists directly.
	 * selectedPosition and shape are stored and returned by their accessors.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 视图容器
		private int selectedPosition = -1;// 选中的位置
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		private boolean isApproval;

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						PaymentWorkFlowCreateActivity.this).inflate(
						R.layout.selectitem, null);
				// Each new cell gets a fixed 30 by 48 dp size.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						DisplayUtil.dip2px(
								PaymentWorkFlowCreateActivity.this, 30),
						DisplayUtil.dip2px(
								PaymentWorkFlowCreateActivity.this, 48)));
				holder.image = (ImageView) convertView
						.findViewById(R.id.img_app_item);
				holder.name = (TextView) convertView
						.findViewById(R.id.txt_app_item);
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
				// The stored username is used as the lookup id; the avatar and nickname are set
				// only when a user is found and the value is non-empty.
				User user = ChatSDK.Instance().getUserByUserId(username);
				if (user != null) {
					if (!TextUtils.isEmpty(user.getAvatar())) {
						ImageLoader.getInstance().displayImage(
								user.getAvatar() + "x200.jpg", holder.image);
					}
					if (!TextUtils.isEmpty(user.getNick())) {
						holder.name.setText(user
								.getNick());
					}
				}
			} catch (Throwable e) {
				// Any Throwable while filling a cell shows a low-memory message and closes the
				// activity.
				Toast.makeText(PaymentWorkFlowCreateActivity.this.getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
				PaymentWorkFlowCreateActivity.this.finish();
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
		// Cleared before super.onDestroy so load callbacks that arrive later skip dismissing their
		// dialogs.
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
		// Back is ignored while isLoading is true.
		if (isLoading) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Result of uploadFile; retInfo holds the server's "data" on success and "" on failure.
	 */
	class UploadState {
		public int retCode; // 0 uploaded; -1 network error or refused
		public String retInfo;
	}

    void showFileSelect(){

		// Returns without opening the selector when PermissionTool reports the read-storage
		// permission as not granted; 1001 is the request code handed to it.
		if(!PermissionTool.checkPermissionX(this,
        1001,Manifest.permission.READ_EXTERNAL_STORAGE ))
      return;



        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);

        FileConfig fileConfig = new FileConfig();
        fileConfig.theme = 3;
        // The selector starts at the external storage directory with "/" as its root.
        fileConfig.startPath = Environment.getExternalStorageDirectory().getPath();
        fileConfig.rootPath = "/";

        intent.putExtra("fileConfig", fileConfig);

        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }
    
    /**
     * fname is the paralmMap key, not the path; tapping the icon removes both the map entry and
     * the icon, so that file is no longer uploaded.
     */
    private void getAttachView(String fname){
        ImageView img = new ImageView(this);
        img.setPadding(5, 0, 5, 0);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setImageResource(R.drawable.chat_item_file);
        img.setTag(fname);
        llAppCreateAttach.addView(img);
        img.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	paralmMap.remove(v.getTag());
            	llAppCreateAttach.removeView(v);
            }
        	
        });
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_FILE) {
            	//添加附件
                ArrayList<String> fileIds = data.getStringArrayListExtra("result");
                String fname = fileIds.get(0);
                // The key is the current time in milliseconds; a second pick within the same
                // millisecond would replace the first entry in the map.
                String fnameKey = String.valueOf(new Date().getTime());
                paralmMap.put(fnameKey, fname);
                getAttachView(fnameKey);
            }
        }
    }
}
