/*
 * Builds and submits a received-paper workflow: the user fills in file number, title, security and
 * urgency labels, start and end times and a reason, picks one approver and any copy-to users, and
 * attaches files in two groups. onCreate lays out the views and then loads the approver list from
 * the server, preselecting the first approver it finds. Submitting uploads each attached file on a
 * worker thread, joins the results into comma-separated strings, and posts everything to
 * "restapi/workflow/startReceivedPaper". The approvals and notifies lists are shared by the
 * chooser dialog, the two grids and the submit thread. The two path maps are kept in step with the
 * file icons in their linear layouts.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.Activity;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.dialog.CommonDialog;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.FileUploader;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.cytenix.chatoa4government.widget.DatePicker;
import com.cytenix.chatoa4government.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the single onClick below handles every tap registered in
 * initListener.
 */
public class ReceivedPaperWorkFlowCreateActivity extends BaseActivity implements OnClickListener{
	private TextView titleTextView;
	private String title;	
	private InputMethodManager inputMethodManager;
	private EditText filenoEditText;//文件标号
	private EditText filetitleEditText;//文件标题
	private EditText reasonEditText;
	private TextView tvStartTime,tvEndTime;
	/**
	 * One Calendar is shared by both time pickers; selectDate overwrites only year, month, day,
	 * hour and minute, so seconds and milliseconds keep the values from when the activity was
	 * created.
	 */
	private Calendar currentDate = Calendar.getInstance();

	/**
	 * Zero means "not picked yet"; submitApp refuses to proceed while either value is still zero.
	 */
	private long startTime = 0,endTime = 0;
	
	/**
	 * onActivityResult uses the request code to choose the target: code 100 fills paralmMap (sent
	 * as "attach") and 101 fills paralmMap1 (sent as "attach1").
	 */
	public static final int REQUEST_CODE_SELECT_FILE = 100;
	public static final int REQUEST_CODE_SELECT_FILE1 = 101;
	private TextView secretTypeEditText,responseTypeEditText;//秘密类型,响应类型
	
	private boolean isLoading = false;
	/**
	 * Maps the label shown in secretTypeEditText to the code sent as "security"; the keys must
	 * match the items offered in selectSecretType, or the lookup returns null.
	 */
	private Map<String,String> secretTypeMap = new HashMap<String,String>(){{put("一般","0");put("内部","1");}};
	/**
	 * Same lookup for urgency: the label in responseTypeEditText is turned into the code sent as
	 * "urgency", with keys matching the items in selectResponseType.
	 */
	private Map<String,String> responseTypeMap = new HashMap<String,String>(){{put("一般","0");put("较急","1");put("特急","2");}};
	/**
	 * Holds usernames. approvalAdapter and relateAdapter read these two lists directly, so every
	 * change must be followed by notifyDataSetChanged on the matching adapter.
	 */
	private List<String> approvals = new ArrayList<String>();
	private List<String> notifies = new ArrayList<String>();
	GridView gvApproval,gvRelate;//文档流转
	GridAdapter approvalAdapter,relateAdapter;
	/**
	 * Cleared by onDestroy and by cancelling the submit dialog; the getApproverList callbacks
	 * check it before dismissing their progress dialog.
	 */
	private boolean progressShow;
	/**
	 * The worker thread in getApproverList replaces this list as a whole. showApprovalDialog reads
	 * it when the approver chooser opens.
	 */
	private List<User> mApproverList = new ArrayList<User>();
	/**
	 * Key is the millisecond timestamp at selection, and the value is the file path. The same key
	 * is stored as the tag of the icon added by getFileView, so tapping the icon can remove the
	 * matching entry.
	 */
	private Map<String,String> paralmMap = new HashMap<String,String>();
	private Map<String,String> paralmMap1 = new HashMap<String,String>();
	
	private LinearLayout llAppCreateAttach,llAppCreateAttach1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_receivepaper_create);
		
		title=getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		initViews();
		initListener();
		// Must run after initViews, because its UI callback calls
		// approvalAdapter.notifyDataSetChanged.
		getApproverList();
	}
	
	/**
	 * Posts an empty parameter list to "restapi/workflow/approverList" on a background thread and
	 * expects a JSON "obj" array of objects that each carry an "id". Each id is resolved through
	 * ChatSDK, and the resolved users replace mApproverList. The progress dialog cannot be
	 * cancelled; each of the three outcomes (success, parse error, failed request) dismisses it on
	 * the UI thread unless progressShow has been cleared.
	 */
	private void getApproverList(){
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(ReceivedPaperWorkFlowCreateActivity.this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				HttpRequestionState hrs = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList",params, false);
				if(hrs.getState() == true){
					try {
						JSONArray array = hrs.jsonObject.getJSONArray("obj");
						
						List<User> users = new ArrayList<User>();
						for(int i= 0;i<array.length();i++){
							JSONObject obj = (JSONObject)array.get(i);
							String id = obj.getString("id");
							User user = ChatSDK.Instance().getUserByUserId(id);
							// Ids that have no local user are dropped, so the list can be shorter
							// than the server array; if none resolve, no approver is preselected.
							if(user !=null)users.add(user);
						}
						mApproverList = users;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Preselects the first resolved approver by username;
								// showApprovalDialog later refuses a second approver while this
								// one is in the list.
								User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
								if(user!=null){
									approvals.add(user.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}
								if(!progressShow)return;
								pd.dismiss();
							}
						});
					} catch (Exception e) {
						// A malformed reply or a missing "obj" or "id" only closes the dialog; the
						// user sees no message and approvals stays empty.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!progressShow)return;
								pd.dismiss();
							}
						});
					}
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!progressShow)return;
							pd.dismiss();
						}
					});
				}
			}
		}).start();
	}
	
	private void initViews() {
		titleTextView=(TextView)findViewById(R.id.tv_title);	
		tvStartTime=(TextView)findViewById(R.id.tv_start_time);
		tvEndTime=(TextView)findViewById(R.id.tv_end_time);
		filenoEditText=(EditText)findViewById(R.id.edt_file_no);
		filetitleEditText=(EditText)findViewById(R.id.edt_file_title);
		reasonEditText=(EditText)findViewById(R.id.edt_reason);
		secretTypeEditText=(TextView)findViewById(R.id.tv_secret_level);
		responseTypeEditText=(TextView)findViewById(R.id.tv_response);
		
		gvApproval=(GridView)findViewById(R.id.gv_approval);
		gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));//设置点击后的背景为透明色
		
		gvRelate=(GridView)findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));//设置点击后的背景为透明色
		
		approvalAdapter = new GridAdapter(this,true);
		gvApproval.setAdapter(approvalAdapter);
		// A confirmed tap removes the tapped index from approvals; position is captured when the
		// grid is tapped, not when the dialog is confirmed.
		gvApproval.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(ReceivedPaperWorkFlowCreateActivity.this)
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
				}).show().setCanceledOnTouchOutside(true);
			}
		});
		
		// The second grid shows and edits notifies (copy-to users) in the same way as the approval
		// grid.
		relateAdapter = new GridAdapter(this,false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(ReceivedPaperWorkFlowCreateActivity.this)
				.setTitle("确认删除吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifies.remove(position);
						relateAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show().setCanceledOnTouchOutside(true);
			}
		});
		
		titleTextView.setText(title);
		
		llAppCreateAttach = (LinearLayout)findViewById(R.id.ll_attach);
		
		llAppCreateAttach1 = (LinearLayout)findViewById(R.id.ll_attach1);
	}
	
	private void initListener(){
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		secretTypeEditText.setOnClickListener(this);
		responseTypeEditText.setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_add_attach).setOnClickListener(this);
		findViewById(R.id.img_add_attach1).setOnClickListener(this);
	}
	
	/**
	 * id says which field is being set (tv_start_time or tv_end_time). Picker values are written
	 * into the shared currentDate, its millis are stored in startTime or endTime, and
	 * StringUtils.timeString of those millis is shown. submitApp sends this displayed text, not
	 * the millis; the millis are only checked for zero.
	 */
	public void selectDate(final int id){
		final CommonDialog dialog = new CommonDialog(this,R.style.AiTheme_Light);
		dialog.setContentView(R.layout.date_time_select);
		dialog.init(this);
		
		final DatePicker  datePicker = (DatePicker)dialog.findViewById(R.id.datePicker);
		final TimePicker  timePicker = (TimePicker)dialog.findViewById(R.id.timePicker);
		
		Button btn = (Button)dialog.findViewById(R.id.get_time_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				currentDate.set(Calendar.YEAR, datePicker.getYear());
				currentDate.set(Calendar.MONTH, datePicker.getMonth());
				currentDate.set(Calendar.DATE, datePicker.getDay());
				currentDate.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
				currentDate.set(Calendar.MINUTE, timePicker.getMinute());
				
				if(id == R.id.tv_start_time){
					startTime = currentDate.getTimeInMillis();
					tvStartTime.setText(StringUtils.timeString(startTime));
				}else if(id == R.id.tv_end_time){
					endTime = currentDate.getTimeInMillis();
					tvEndTime.setText(StringUtils.timeString(endTime));
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Only the label text is stored; submitApp converts it to a code through secretTypeMap. Item 0
	 * is shown checked, but the TextView stays unchanged until an item is actually tapped.
	 */
	public void selectSecretType(int id){
        final String items[]={"一般","内部"};
        new AlertDialog.Builder(this).setTitle("请选择密级类型").setSingleChoiceItems(items,0,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            	secretTypeEditText.setText(items[which]);
            	dialog.dismiss();
            }
        }).setNegativeButton("取消",null).show().setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Mirrors selectSecretType for urgency, writing the tapped label into responseTypeEditText for
	 * later lookup in responseTypeMap.
	 */
	public void selectResponseType(int id){
        final String items[]={"一般","较急","特急"};
        new AlertDialog.Builder(this).setTitle("请选择缓急类型").setSingleChoiceItems(items,0,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            	responseTypeEditText.setText(items[which]);
            	dialog.dismiss();
            }
        }).setNegativeButton("取消",null).show().setCanceledOnTouchOutside(true);
	}
		
	/**
	 * Result of uploadFile: retCode 0 means success, -1 failure. On success the file fields hold
	 * the server's values.
	 */
	class UploadState{
		public int retCode;
		public String retInfo;
		public String fileName;
		public String fileSize;
		public String fileUrl;
	}
	
	/**
	 * Posts one file as the multipart part "file". retCode is 0 only when res == 1, and -1 for a
	 * non-200 status, res != 1 or a thrown exception. fileUrl, fileName and fileSize
	 * are set only when res == 1.
	 */
	public UploadState uploadFile(String filepath) {
		UploadState us = new UploadState();
		try {
			// A new DefaultHttpClient is created on every call; the target is ChatSDK's OA base
			// URL followed by "restapi/uploadfile/uploadPdf".
			HttpClient httpclient = new DefaultHttpClient();  
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
			String url = ChatSDK.getHttpOABaseUrl()+"restapi/uploadfile/uploadPdf";
			
	        HttpPost httppost = new HttpPost(url);
	        
	        File file = new File(filepath);
	        MultipartEntity mpEntity = new MultipartEntity();  
	        ContentBody cbFile = new FileBody(file);   
	        mpEntity.addPart("file", cbFile); 
	        httppost.setEntity(mpEntity);
	        
	        HttpResponse response = null;  
	        
	        response = httpclient.execute(httppost);
	        HttpEntity resEntity = response.getEntity();  

	        if(response.getStatusLine().getStatusCode() == 200){
	        	// The body is decoded as UTF-8 and must be a JSON object with an integer "res".
	        	String res = EntityUtils.toString(resEntity,HTTP.UTF_8);
	        	JSONObject jsonObject = new JSONObject(res);
	        	
	        	// retCode is set to 0 before the "obj" fields are read; if any of them is missing,
	        	// the exception lands in the catch, which resets it to -1.
	        	if(jsonObject.getInt("res") == 1){
	        		us.retCode=0;
	        		
	        		JSONObject obj = jsonObject.getJSONObject("obj");
	        		us.fileUrl = obj.getString("fileUrl");
	        		us.fileSize = obj.getString("fileSize");
	        		us.fileName = obj.getString("fileName");
	        		
	        	}else{
	        		us.retCode=-1;
	        		us.retInfo="";
	        	}
	        }else{
	        	us.retCode=-1;
	        	us.retInfo="";
	        }
		} catch (Throwable e1) {
			// Catches Throwable, so JSON errors, I/O errors and a missing file all end as retCode
			// -1 with an empty retInfo.
			us.retCode=-1;
			us.retInfo="";
		}
		return us;
	}
	
	/**
	 * Validation runs in order, and the first missing item shows a toast and returns. After that a
	 * worker thread uploads the paralmMap1 files with FileUploader, then the paralmMap files with
	 * uploadFile, and finally posts the form. Any failed upload shows a network toast and ends the
	 * thread without posting.
	 */
	private void submitApp(){
		if(StringUtils.isEmpty(filenoEditText.getText().toString())){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请输入文件标号", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtils.isEmpty(filetitleEditText.getText().toString())){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请输入文件标题", Toast.LENGTH_SHORT).show();
			return;
		}
		// The check runs on the mapped code, not the raw label, so the TextView must hold one of
		// secretTypeMap's keys for this step to pass.
		if(StringUtils.isEmpty(secretTypeMap.get(secretTypeEditText.getText().toString()))){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请选择密级类型", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtils.isEmpty(responseTypeMap.get(responseTypeEditText.getText().toString()))){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请选择缓急类型", Toast.LENGTH_SHORT).show();
			return;
		}
		if(startTime == 0){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请选择开始时间", Toast.LENGTH_SHORT).show();
			return;
		}
		if(endTime == 0){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请选择结束时间", Toast.LENGTH_SHORT).show();
			return;
		}
		// At least one file in paralmMap is required; the paralmMap1 group may be empty, which
		// sends an empty "attach1".
		if(paralmMap.size()==0){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请选择办理文件", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtils.isEmpty(reasonEditText.getText().toString())){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请填写原因", Toast.LENGTH_SHORT).show();
			return;
		}
		if(approvals.size() == 0){
			Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this, "请选择办理人", Toast.LENGTH_SHORT).show();
			return;
		}
		
		progressShow = true;//文件上传
		// This flag is local to one submit, so a later submit gets its own flag. The UI thread
		// writes it on cancel and the worker reads it, hence the atomic type. The dialog still
		// cancels with the back key, because only touches outside it are disabled.
		final AtomicBoolean submitActive = new AtomicBoolean(true);
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				progressShow = false;
				submitActive.set(false);
			}
		});
		pd.setMessage("正在发起文件办理流程...");
		pd.show();	
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String attachStr1 = "";
				// The list is copied from HashMap values, so files are uploaded and joined in hash
				// order, not in the order they were picked.
				final List<String> filePaths1 = new ArrayList<String>(paralmMap1.values());
				for(int i=0;i<filePaths1.size();i++){
					String oneString = filePaths1.get(i);
					String uploadString = "";
					// Each pass either returns on failure or builds a string that contains "|", so
					// the loop body runs once per file unless the submit is cancelled.
					while(StringUtils.isEmpty(uploadString)){
						// submitActive goes false when this progress dialog is cancelled. The
						// worker checks it before every upload and quits without posting anything
						// back to the screen.
						if (!submitActive.get())return;
						//1 上传文件
						com.cytenix.chatoa4government.utils.UploadState uploadState = FileUploader.uploadFile(oneString);
						// On failure the dialog is dismissed and a toast is shown unless the
						// submit was already cancelled; the form is never posted, even if earlier
						// files uploaded.
						if(uploadState.retCode==-1){
							if (!submitActive.get())return;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if(!isFinishing()){
											pd.dismiss();
										}
										// A duration of 0 equals Toast.LENGTH_SHORT.
										Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", 0).show();
									} catch (Throwable e) {
									}
								}
							});
							return;
						}
						File file = new File(oneString);
						String fileName = file.getName();
						String fileSize = String.valueOf(file.length());
						// The entry combines the uploader's retInfo with the local file name and
						// byte length, e.g. "<retInfo>|b.doc|2048".
						uploadString = uploadState.retInfo + "|" + fileName + "|" + fileSize;
					}
					
					// Entries are joined with commas: two files give "e1,e2"; with no files,
					// attachStr1 stays "".
					if(i == 0){
						attachStr1 = uploadString;
					}else{
						attachStr1+="," + uploadString;
					}
				}
				
				String attachStr = "";
				final List<String> filePaths = new ArrayList<String>(paralmMap.values());
				for(int i=0;i<filePaths.size();i++){
					String oneString = filePaths.get(i);
					String uploadString = "";
					while(StringUtils.isEmpty(uploadString)){
						if (!submitActive.get())return;
						//1 上传文件
						UploadState uploadState = uploadFile(oneString);
						// uploadFile sets -1 when it throws, on a non-200 status or when res != 1,
						// so only a successful upload counts as done.
						if(uploadState.retCode==-1){
							// The cancel flag is checked again because the upload may have taken a
							// long time; after a cancel nothing is posted to the screen.
							if (!submitActive.get())return;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if(!isFinishing()){
											pd.dismiss();
										}
										Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", 0).show();
									} catch (Throwable e) {
									}
								}
							});
							return;
						}
						File file = new File(oneString);
						String fileName = file.getName();
						String fileSize = String.valueOf(file.length());
						// Unlike the first group, these entries use the server-reported URL, name
						// and size, e.g. "<fileUrl>|<fileName>|<fileSize>".
						uploadString = uploadState.fileUrl + "|" + uploadState.fileName + "|" + uploadState.fileSize;
					}
					if(i == 0){
						attachStr = uploadString;
					}else{
						attachStr+="," + uploadString;
					}
				}
				
				// Security and urgency are sent as mapped codes. The times are sent as the text
				// shown in their TextViews.
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("security",secretTypeMap.get(secretTypeEditText.getText().toString())));
				params.add(new BasicNameValuePair("urgency",responseTypeMap.get(responseTypeEditText.getText().toString())));
				params.add(new BasicNameValuePair("startTime",tvStartTime.getText().toString()));
				params.add(new BasicNameValuePair("endTime",tvEndTime.getText().toString()));
				params.add(new BasicNameValuePair("reason",reasonEditText.getText().toString()));
				params.add(new BasicNameValuePair("fileNumber",filenoEditText.getText().toString()));
				params.add(new BasicNameValuePair("title",filetitleEditText.getText().toString()));
				params.add(new BasicNameValuePair("attach",attachStr));
				params.add(new BasicNameValuePair("attach1",attachStr1));
				
				// Joins usernames with commas; with the one-approver limit this is normally a
				// single name. copyto below becomes "" when nobody was added.
				String approver = "";
				for(int i=0;i<approvals.size();i++){
					String one = approvals.get(i);
					if(i == 0){
						approver = one;
					}else{
						approver+="," + one;
					}
				}
				String copyto = "";
				for(int i=0;i<notifies.size();i++){
					String one = notifies.get(i);
					if(i == 0){
						copyto = one;
					}else{
						copyto+="," + one;
					}
				}
				params.add(new BasicNameValuePair("approver",approver));
				params.add(new BasicNameValuePair("copyto",copyto));
				// The state flag decides success; on failure the error text from the returned
				// state is shown.
				final HttpRequestionState hrs = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startReceivedPaper",params, false);
				if(hrs.getState() == true){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If the dialog was cancelled, the result is ignored: the request has
							// already been sent, but the screen stays open and shows nothing.
							if(!submitActive.get())return;
							pd.dismiss();

							Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this,"发起办理流程成功",Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!submitActive.get())return;
							pd.dismiss();
							Toast.makeText(ReceivedPaperWorkFlowCreateActivity.this,hrs.getErrInfo(),Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();	
		
	}
	
	/**
	 * The title also selects the mode: "审批人" lists mApproverList and adds to approvals, while any
	 * other title lists every ChatSDK user and adds to notifies.
	 */
	private void showApprovalDialog(final String title){
		final List<User> contactList = new ArrayList<User>();
		if(title.equals("审批人")){
			contactList.addAll(mApproverList);
		}else{
			contactList.addAll(ChatSDK.Instance().getAllUsers().values());
		}

		new AlertDialog.Builder(ReceivedPaperWorkFlowCreateActivity.this)
        .setTitle(title)
        .setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    view = View.inflate(ReceivedPaperWorkFlowCreateActivity.this,
                            R.layout.row_contact, null);
                } else {
                    view = convertView;
                }
                ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                TextView unreadMsgView = (TextView) view.findViewById(R.id.unread_msg_number);
                TextView nameTextview = (TextView) view.findViewById(R.id.name);
                TextView headerTextview = (TextView) view.findViewById(R.id.header);
                final User user = (User)getItem(position);
                if(user== null)return view;
                
                String username = user.getNick();
                if (TextUtils.isEmpty(username)) {
                	username = user.getUsername();
                }
                
                //设置首字母头
                String header = user.getHeader();
                // A letter header is shown on the first row, or when the header differs from the
                // previous row's; an empty header hides it. Repeats, and nulls after row 0, are
                // hidden.
                if (position == 0 || header != null && !header.equals(((User)getItem(position-1)).getHeader())) {
                    if(("").equals(header)){
                        headerTextview.setVisibility(View.GONE);
                    }else{
                        headerTextview.setVisibility(View.VISIBLE);
                        headerTextview.setText(header);
                    }
                } else {
                    headerTextview.setVisibility(View.GONE);
                }
                
                nameTextview.setText(username);
                if(unreadMsgView!=null)unreadMsgView.setVisibility(View.INVISIBLE);

                if(!TextUtils.isEmpty(user.getAvatar())){
                	String avatarUrl = user.getAvatar();
        			// Avatar URLs get "x200.jpg" appended, which is the same suffix GridAdapter
        			// uses.
        			avatarUrl=avatarUrl+"x200"+".jpg";
        			ImageLoader.getInstance().displayImage(avatarUrl,avatar);
                }else{
                	UserUtils.setUserAvatar(ReceivedPaperWorkFlowCreateActivity.this, user.getUsername(), avatar);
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
			public void onClick(DialogInterface dialog, int which) {
				User user = contactList.get(which);
				// The username is what gets stored; GridAdapter later resolves it back with
				// getUserByUserId.
				String userId = user.getUsername();
    			if("审批人".equals(title)){
    				if(approvals.contains(userId)){
                		Toast.makeText(getApplicationContext(), "已添加过该人", 0).show();
                		return;
                	}
    				// Only one approver is allowed, and the duplicate check above runs first, so
    				// picking the current approver again shows the duplicate message.
    				if(approvals.size()==1){
                		Toast.makeText(getApplicationContext(), "只能选择一个审批人", 0).show();
                		return;
                	}
    				approvals.add(userId);
    				approvalAdapter.notifyDataSetChanged();
    			}else{
    				if(notifies.contains(userId)){
                		Toast.makeText(getApplicationContext(), "已添加过该人", 0).show();
                		return;
                	}
    				notifies.add(userId);
    				relateAdapter.notifyDataSetChanged();
    			}
			}
		}).show();
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
		case R.id.tv_start_time:
			selectDate(id);
			break;
		case R.id.tv_end_time:
			selectDate(id);
			break;
		case R.id.tv_secret_level:
			selectSecretType(id);
			break;
		case R.id.tv_response:
			selectResponseType(id);
			break;
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.tv_ok:
			submitApp();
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
		case R.id.img_add_attach1:
			showAttachSelect();
			break;
		}		
	}
	
	/**
	 * If checkPermissionX returns false for the read-storage permission (request code 1001), no
	 * picker opens. On success, the picker result returns with request code 100 and ends up in
	 * paralmMap.
	 */
	void showFileSelect(){
		// 首先申请读取存储权限
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)){
            return;
        }

		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		fileConfig.theme = 3;
		fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		fileConfig.rootPath = "/";
		
		intent.putExtra("fileConfig", fileConfig);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}
	
	/**
	 * Same as showFileSelect, but it uses request code 101, so the chosen file goes to paralmMap1.
	 */
	void showAttachSelect(){
        // 首先申请读取存储权限
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)){
            return;
        }

		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		fileConfig.theme = 3;
		fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		fileConfig.rootPath = "/";
		
		intent.putExtra("fileConfig", fileConfig);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE1);
	}
	
	/**
	 * Adds a paper icon tagged with the map key. Tapping the icon removes the entry and the icon
	 * at once, with no confirmation.
	 */
	private void getFileView(String tag){
		ImageView imageView = new ImageView(ReceivedPaperWorkFlowCreateActivity.this);
		imageView.setPadding(5,0,5,0);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);                                                                                      
		imageView.setImageResource(R.drawable.paper);
		imageView.setTag(tag);// 给View添加一个Tag
		llAppCreateAttach.addView(imageView);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = String.valueOf(v.getTag());
				paralmMap.remove(key);
				llAppCreateAttach.removeView(v);
			}
		});
	}
	
	/**
	 * Same as getFileView for the second group, but it uses the file icon, llAppCreateAttach1 and
	 * paralmMap1.
	 */
	private void getAttachView(String tag){
		ImageView imageView = new ImageView(ReceivedPaperWorkFlowCreateActivity.this);
		imageView.setPadding(5,0,5,0);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);                                                                                      
		imageView.setImageResource(R.drawable.chat_item_file);
		imageView.setTag(tag);// 给View添加一个Tag
		llAppCreateAttach1.addView(imageView);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = String.valueOf(v.getTag());
				paralmMap1.remove(key);
				llAppCreateAttach1.removeView(v);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQUEST_CODE_SELECT_FILE){
				ArrayList<String> list = data.getStringArrayListExtra("result");
				// Only the first path in "result" is taken. The key is the current millisecond
				// count, so two picks within the same millisecond would share a key and the second
				// would replace the first.
				String path = list.get(0);
				String key = String.valueOf(new Date().getTime());
				paralmMap.put(key, path);
				getFileView(key);
			}else if(requestCode == REQUEST_CODE_SELECT_FILE1){
				ArrayList<String> list = data.getStringArrayListExtra("result");
				String path = list.get(0);
				String key = String.valueOf(new Date().getTime());
				paralmMap1.put(key, path);
				getAttachView(key);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clearing progressShow makes any pending getApproverList callback skip its dismiss.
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
		// When isLoading is true, the back key is ignored.
		if(isLoading == true){
			return;
		}
		super.onBackPressed();
	}
	
	
    /**
     * Its count comes from approvals or notifies, depending on isApproval. getItem returns null,
     * so rows are always bound by position from those lists.
     */
    public class GridAdapter extends BaseAdapter {
        private int selectedPosition = -1;
        private LayoutInflater inflater;
        private boolean shape;
        private boolean isApproval;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context ctx,boolean isApproval) {
            inflater = LayoutInflater.from(ctx);
            this.isApproval = isApproval;
        }

        public int getCount() {
    		if(isApproval){
    			return approvals.size();
    		}else{
    			return notifies.size();
    		}
        }

        public Object getItem(int item) {
            return null;
        }

        public long getItemId(int id) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            String linkId = "";
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ReceivedPaperWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);
                // Each cell is fixed at 30 by 48 dp, converted to pixels through
                // DisplayUtil.dip2px.
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        DisplayUtil.dip2px(ReceivedPaperWorkFlowCreateActivity.this, 30),DisplayUtil.dip2px(ReceivedPaperWorkFlowCreateActivity.this, 48)
                ));

                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
            	if(isApproval){
            		linkId = approvals.get(position);
            	}else{
            		linkId = notifies.get(position);
            	}
            	
                // The stored username is resolved to a user; a missing user, avatar or nick leaves
                // the corresponding part of the cell unset.
                User user = ChatSDK.Instance().getUserByUserId(linkId);
            	if(user != null){
            		if(!TextUtils.isEmpty(user.getAvatar()))
                		ImageLoader.getInstance().displayImage(user.getAvatar()+"x200"+".jpg",holder.image);
                	if(!TextUtils.isEmpty(user.getNick())){
                        holder.name.setText(user.getNick());
                	}
            	}
            } catch (Throwable e) {
                // Any Throwable while binding a cell shows a low-memory toast and closes the whole
                // activity.
                Toast.makeText(getApplicationContext(),"内存空间不足,请稍后再试", 0).show();
                finish();
            }
            return convertView;
        }

        public class ViewHolder {
            ImageView image;
            TextView name;
        }
    }
	
}
