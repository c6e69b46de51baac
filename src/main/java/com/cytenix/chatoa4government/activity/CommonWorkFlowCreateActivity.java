/*
 * Lets the user compose a general approval request and posts it to the OA workflow server. The
 * request holds a description, an approver, people to notify and file attachments. onCreate builds
 * the views and starts a background fetch of the approver list, whose first entry is preselected
 * into approvals. The approvals and notifies username lists back the two GridAdapter instances;
 * the contact picker dialog adds to them and the delete confirmations remove from them. paralmMap
 * holds picked attachment paths keyed by pick time. On submit, a worker thread uploads each
 * attachment with uploadFile, joins the returned ids and calls startCommonWorkFlow, posting
 * results back to the UI thread.
 */
package com.cytenix.chatoa4government.activity;

import android.app.AlertDialog;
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

public class CommonWorkFlowCreateActivity extends BaseActivity implements
		 View.OnClickListener {

    private String title;

	private EditText costDescEditText;
	
	
	private PopupWindow pop = null;
	private LinearLayout ll_popup;

	private boolean isLoading =false;

	/**
	 * Attachment paths keyed by the pick time in milliseconds as a string. The key is also the tag
	 * of the attachment icon, so a tap on the icon can remove the matching entry.
	 */
	private Map<String,String> paralmMap =new HashMap<String,String>();
	
	private LinearLayout llAppCreateAttach;
	/**
	 * Usernames chosen as approvers. approvalAdapter reads this list, and submitApp joins it with
	 * commas into the approver parameter.
	 */
	private List<String> approvals =new ArrayList<String>();
	/**
	 * Usernames to notify. relateAdapter reads this list, and submitApp joins it with commas into
	 * the copyto parameter.
	 */
	private List<String> notifies =new ArrayList<String>();
	/**
	 * Replaced as a whole on the approver-fetch thread, then read by the UI-thread callback that
	 * it posts afterwards.
	 */
	private List<User> mApproverList =new ArrayList<User>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_common_create);
        title =getIntent().getStringExtra("title");
		
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListener();
		getApproverList();
	}
	
	/**
	 * The approver-list callbacks dismiss their dialog only while this is true. onDestroy sets it
	 * false, and so does cancelling the submit dialog.
	 */
	private boolean progressShow;
	
	/**
	 * Fetches approver ids from restapi/workflow/approverList on a worker thread. The dialog is
	 * not cancelable, so it stays up until one of three paths dismisses it: success, an exception
	 * while parsing the reply, or a failed request.
	 */
	private void getApproverList(){
		progressShow =true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", params, false);
				if(state.getState()){
					try {
						JSONArray array =state.jsonObject.getJSONArray("obj");
						List<User> tmp =new ArrayList<User>();
						for(int i=0;i<array.length();i++){
							JSONObject oi =(JSONObject)array.get(i);
							String id =oi.getString("id");
							// Ids with no local User are dropped, so the result can be shorter
							// than the server's array; for example, three ids with one unknown
							// give two users.
							User ui =ChatSDK.Instance().getUserByUserId(id);
							if(ui!=null){
								tmp.add(ui);
							}
						}
						mApproverList =tmp;
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// the first approver returned by the server is preselected
								User dwa =mApproverList.isEmpty() ? null : mApproverList.get(0);
								if(dwa !=null){
									// The username is stored, not the User. GridAdapter later
									// passes this string to getUserByUserId to look up the avatar
									// and nick.
									approvals.add(dwa.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}
								
								if(!progressShow)return;
								pd.dismiss();
							}
						});
					} catch (Exception e) {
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
	

	/**
	 * Both grids use the same adapter class; its boolean chooses whether it reads approvals or
	 * notifies.
	 */
	GridAdapter approvalAdapter;
	GridAdapter relateAdapter;
	GridView gvApproval;
	GridView gvRelate;
	private TextView titleTextView;
	
	private void initViews() {
		titleTextView =(TextView) this.findViewById(R.id.tv_title);
		costDescEditText =(EditText) this.findViewById(R.id.edt_cost_desc);
		gvApproval =(GridView) this.findViewById(R.id.gv_approval);
		gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvRelate =(GridView) this.findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		approvalAdapter =new GridAdapter(this,true);
		gvApproval.setAdapter(approvalAdapter);
		// Tapping an approver asks for confirmation, then removes that index from approvals.
		// position is final so that the button callback uses the index that was tapped.
		gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			  new AlertDialog.Builder(CommonWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  approvals.remove(position);
					  approvalAdapter.notifyDataSetChanged();
				  }
			  }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				  }
			  }).show().setCanceledOnTouchOutside(true);
			}
		});
		
		relateAdapter =new GridAdapter(this,false);
		gvRelate.setAdapter(relateAdapter);
		// Same confirm-then-remove flow as the approver grid, applied to notifies.
		gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(CommonWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						notifies.remove(position);
						relateAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show().setCanceledOnTouchOutside(true);
			}
		});
		
		// Container for the attachment icons added by getAttachView.
		llAppCreateAttach =(LinearLayout) this.findViewById(R.id.ll_cost_attach);
		titleTextView.setText(this.title);
	}
	
	/**
	 * All five buttons route to this activity's onClick, which switches on the view id.
	 */
	private void initListener() {
		this.findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
		this.findViewById(R.id.tv_cost_ok).setOnClickListener(this);
		this.findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		this.findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		this.findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
	}
	
	/**
	 * Result of uploadFile. retCode is 0 with the server's data field in retInfo, or -1 with an
	 * empty retInfo.
	 */
	class UploadState {
		public int retCode;
		public String retInfo;
	}
	
	/**
	 * Posts the raw file bytes as the request body to app/uploadFile.action and parses the JSON
	 * reply. The session cookie, the file extension and a generated id travel as headers. It
	 * blocks on network I/O, and submitApp calls it only from its worker thread.
	 */
	public UploadState uploadFile(String targetFileName) {
		UploadState us = new UploadState();
		File targetFile = new File(targetFileName);
		ContentResolver resolver = this.getContentResolver();
		long len = targetFile.length();
		try {
			URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);// 允许输出
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false); // Post 请求不能使用缓存
			conn.setInstanceFollowRedirects(true);// 设置本次连接是否自动重定向
			
			conn.setRequestProperty("Cookie", "JSESSIONID="+COMMON_DATA.strCookie);
			conn.setRequestProperty("Content-Type", "multpart/form-data;");
			
			// The extension is the text after the last dot: "report.final.pdf" gives "pdf". A name
			// with no dot splits into one piece, so "README" is sent whole as the extension.
			String[] splits = targetFile.getName().split("\\.");
			String file_ext = "";
			if (splits.length > 0) {
				file_ext = splits[splits.length - 1];
			}
			conn.setRequestProperty("ext", file_ext);
			conn.setRequestProperty("id", FileUtils.genFileId());
			
			OutputStream output = conn.getOutputStream();
			InputStream fileInput = new FileInputStream(targetFileName);
			// Copies the file into the request body in 1024-byte chunks.
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = fileInput.read(buffer)) != -1) {
				output.write(buffer, 0, byteCount);
			}
			// Reading the response completes the request. The reply lines are joined without
			// separators before JSON parsing.
			InputStream input = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));
			String line = "";
			String str = "";
			while ((line = reader.readLine()) != null) {
				str += line;
			}
            conn.disconnect();
			JSONObject object = new JSONObject(str);
			// errno 0 means success, and the data string becomes the attachment id that submitApp
			// puts in front of each "|name|size" entry.
			if (object.getInt("errno") == 0) {
				us.retCode = 0;
				us.retInfo = object.getString("data");
			} else {
				us.retCode = -1;
				us.retInfo = "";
			}
		} catch (Throwable e) {
			us.retCode = -1;
			us.retInfo = "";
		}
		return us;
	}
	

	/**
	 * Returns early with a toast if the description is empty or no approver is chosen. Otherwise
	 * it shows a cancelable progress dialog and runs the uploads and the workflow request on a
	 * worker thread. Each call creates its own cancelled flag, so cancelling one dialog only
	 * silences that submission's callbacks.
	 */
	private void submitApp() {
		if(StringUtils.isEmpty(costDescEditText.getText().toString())){
			Toast.makeText(this, "请输入审批内容", Toast.LENGTH_SHORT).show();
			return ;
		}
		if(approvals.size()==0){
			Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		progressShow =true;
        final ProgressDialog pd = new ProgressDialog(this);
		// Written by the cancel listener on the UI thread and read on the worker thread, which is
		// why it is an AtomicBoolean.
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling only sets the flags. The background thread keeps running until it
				// next checks this submission's flag.
				cancelled.set(true);
				CommonWorkFlowCreateActivity.this.progressShow =false;
			}
		});
		pd.setMessage("正在发起审批流程...");
		pd.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A snapshot of the attachment paths, taken on the worker thread. Upload order
				// follows HashMap iteration, not the order in which files were picked.
				List<String> files =new ArrayList<String>(paralmMap.values());
				String attachItemTmp ="";
				String attachStr ="";
				for(int i=0;i<files.size();i++){
					String file =files.get(i);
					
					// each attachment is sent as "fileId|name|size"
					while(StringUtils.isEmpty(attachItemTmp)){
						// cancelled turns true when the user cancels this progress dialog, so a
						// cancel stops the thread before the next upload starts.
						if(cancelled.get())return ;
						UploadState us =uploadFile(file);
						// uploadFile returns -1 when an exception was thrown or the server reported
						// an error, so any failure on one attachment aborts the entire submit and
						// nothing is sent to startCommonWorkFlow.
						if (us.retCode == -1) {
							if(cancelled.get())return ;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!isFinishing()) {
											pd.dismiss();
										}
										Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
									} catch (Throwable e) {
									}
								}
							});
							return;
						}
						File attFile =new File(file);
						String file_name =attFile.getName();
						String file_size =String.valueOf(attFile.length());
						attachItemTmp =us.retInfo+"|"+file_name+"|"+file_size;
					}
					// Builds a comma-separated list; two files give, for example,
					// "id1|a.pdf|1200,id2|b.png|530". With no attachments it stays "".
					if(i==0){
						attachStr =attachItemTmp;
					}else{
						attachStr +=","+attachItemTmp;
					}
					// Resetting makes the while condition true again for the next file. Without
					// it, the next file would skip its upload and reuse this entry.
					attachItemTmp ="";
				}
				
				List<BasicNameValuePair> params =new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("description",costDescEditText.getText().toString()));
				params.add(new BasicNameValuePair("attach",attachStr));
				
				// Approver usernames joined with commas: ["a","b"] gives "a,b".
				String _approval ="";
				for(int i=0;i< approvals.size();i++){
					String appro =approvals.get(i);
					if(i==0){
						_approval =appro;
					}else{
						_approval +=","+appro;
					}
				}
				params.add(new BasicNameValuePair("approver",_approval));

				// Same joining for the people to notify; the result is "" when no one was added.
				String _notify ="";
				for(int i=0;i< notifies.size();i++){
					String appro =notifies.get(i);
					if(i==0){
						_notify =appro;
					}else{
						_notify +=","+appro;
					}
				}
				params.add(new BasicNameValuePair("copyto",_notify));
				
				
				// Sent only after every upload succeeded. A cancel that arrives while this request
				// runs does not stop it; the callbacks below check the flag and then skip the
				// dialog and the toast.
				final HttpRequestionState state =HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startCommonWorkFlow", params,false);
				if(state.getState()){
					CommonWorkFlowCreateActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A cancelled submission leaves the activity open; a successful one
							// dismisses the dialog and finishes the activity.
							if(cancelled.get())return ;
							pd.dismiss();
							Toast.makeText(CommonWorkFlowCreateActivity.this, "发起报销流程成功", Toast.LENGTH_SHORT).show();
							CommonWorkFlowCreateActivity.this.finish();
						}
					});
				}else{
					CommonWorkFlowCreateActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(cancelled.get())return ;
							pd.dismiss();
							Toast.makeText(CommonWorkFlowCreateActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	private InputMethodManager inputMethodManager;
	

	
	/**
	 * Lists every user that ChatSDK holds in a dialog. The title string also decides which list a
	 * pick goes into: exactly "审批人" adds to approvals, and any other title adds to notifies.
	 */
	private void showApprovalDialog(final String title){
		final List<User> contactList =new ArrayList<User>();
		contactList.addAll(ChatSDK.Instance().getAllUsers().values());
		new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(CommonWorkFlowCreateActivity.this, R.layout.row_contact, null);
				}
				ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
				TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
				TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
				TextView headerTextview = (TextView) convertView.findViewById(R.id.header);
				
				User user =(User) this.getItem(position);
				if(user ==null)return convertView;
				String username = user.getNick();
				if(TextUtils.isEmpty(username)){
					username =user.getUsername();
				}
				String header = user.getHeader();
				// A section header shows on the first row and wherever the header differs from the
				// row above. An empty header string hides it.
				if (position == 0 || (header != null && !header.equals(((User) getItem(position - 1)).getHeader()))) {
					if("".equals(header)){
						headerTextview.setVisibility(View.GONE);
					}else{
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
					// The avatar URL gets "x200.jpg" appended. Users without an avatar get the
					// default image from UserUtils.
					ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
				} else {
					UserUtils.setUserAvatar(CommonWorkFlowCreateActivity.this, user.getUsername(), avatar);
				}
				
				return convertView;
			}
			
			@Override
			public long getItemId(int paramInt) {
				return paramInt;
			}
			
			@Override
			public Object getItem(int paramInt) {
				return contactList.get(paramInt);
			}
			
			@Override
			public int getCount() {
				return contactList.size();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				User user =contactList.get(which);
				String user_nick =user.getNick();
				String user_name =user.getUsername();
				if("审批人".equals(title)){
					// A duplicate pick is refused in both lists. For approvals, a pick is also
					// refused once the list holds one entry, so this dialog never adds a second
					// approver.
					if(approvals.contains(user_name)){
						Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
						return;
					}
					if(approvals.size()==1){
						Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
						return;
					}
					approvals.add(user_name);
					approvalAdapter.notifyDataSetChanged();
				}else{
					if(notifies.contains(user_name)){
						Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
						return;
					}
					notifies.add(user_name);
					relateAdapter.notifyDataSetChanged();
				}
				
			}
		}).show();

	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cost_cancel:
			this.finish();
			break;
		case R.id.tv_cost_ok:
			submitApp();
			break;
		case R.id.img_cost_add_attach:
			showFileSelect();
			break;
		case R.id.img_cost_approval_add:
			showApprovalDialog("审批人");
			break;
		case R.id.img_cost_relate_add:
			showApprovalDialog("知会相关人");
			break;
		
		default:
			break;
		}
	}
	
	public static final int REQUEST_CODE_SELECT_FILE =100;
	/**
	 * Returns without opening the picker when PermissionTool.checkPermissionX reports that storage
	 * read access is not held, using request code 1001. Otherwise the file selector starts at
	 * external storage with "/" as its root and answers through onActivityResult.
	 */
	void showFileSelect(){

		if (!PermissionTool.checkPermissionX(this,
				1001,
				android.Manifest.permission.READ_EXTERNAL_STORAGE)){
			return;
		}
		Intent intent =new Intent(this.getApplicationContext(),FileSelectorActivity.class);
		FileConfig fileConfig =new FileConfig();
		fileConfig.theme =3;
		fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileConfig.rootPath = "/";
		intent.putExtra("fileConfig",fileConfig);
		this.startActivityForResult(intent,REQUEST_CODE_SELECT_FILE);
	}
	
	
	
	/**
	 * Adds a file icon tagged with the paralmMap key. Tapping the icon removes both the map entry
	 * and the icon, which keeps the icon row and the upload list in step.
	 */
	private void getAttachView(String attachPath){
		ImageView imageView = new ImageView(this);
		imageView.setPadding(5, 0, 5, 0);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(R.drawable.chat_item_file);
		imageView.setTag(attachPath);
		llAppCreateAttach.addView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				paralmMap.remove(view.getTag());
				llAppCreateAttach.removeView(view);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode ==RESULT_OK){
			if (requestCode == REQUEST_CODE_SELECT_FILE) {
				// Only the first returned path is used. The key is the current time in
				// milliseconds as a string, which getAttachView stores as the icon's tag.
				ArrayList<String> files = data.getStringArrayListExtra("result");
				String filePath =files.get(0);
				String key =String.valueOf(new Date().getTime());
				paralmMap.put(key,filePath);
				getAttachView(key);
			}
		}
		
	}
	
	
	@Override
	protected void onDestroy() {
		// Stops pending approver-list callbacks from dismissing their dialog after the activity is
		// being destroyed.
		progressShow = false;
		super.onDestroy();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Hides the soft keyboard from the focused view, unless the window's input mode is already
	 * SOFT_INPUT_STATE_HIDDEN or no view has focus.
	 */
	private void hideKeyboard() {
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
		// While isLoading is true the back key is swallowed and the activity stays open.
		if (isLoading) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Shows approvers or notified users as avatar-and-nickname cells sized 30x48 dp. The data
	 * lives in the activity's lists, so callers must call notifyDataSetChanged after changing
	 * approvals or notifies.
	 */
	public class GridAdapter extends BaseAdapter {
		private int selectedPosition = -1;
		private LayoutInflater inflater;
		private boolean shape;

		private boolean isApproval;
		public GridAdapter(Context context,boolean isApproval) {
			inflater = LayoutInflater.from(context);
			this.isApproval =isApproval;
		}

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public int getCount() {
			if(isApproval){
				return approvals.size();
			}else{
				return notifies.size();
			}
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new cell is inflated and sized only when there is no recycled view; otherwise the
			// holder is taken from the recycled view's tag.
			if (convertView == null) {

				convertView = LayoutInflater.from(CommonWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);

				holder = new ViewHolder();
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(DisplayUtil.dip2px(CommonWorkFlowCreateActivity.this, 30), DisplayUtil.dip2px(CommonWorkFlowCreateActivity.this, 48));
				convertView.setLayoutParams(layoutParams);
				holder.image = (ImageView)convertView.findViewById(R.id.img_app_item);
				holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				String userId =null;
				if(isApproval){
					userId = approvals.get(position);
				}else{
					userId = notifies.get(position);
				}

				// The stored username is used as the lookup key; an unknown user leaves the cell
				// as inflated or recycled.
				User userInfo = ChatSDK.Instance().getUserByUserId(userId);
				if(userInfo !=null){
					if (!TextUtils.isEmpty(userInfo.getAvatar())) {
						ImageLoader.getInstance().displayImage(userInfo.getAvatar() + "x200.jpg", holder.image);
					}
					if (!TextUtils.isEmpty(userInfo.getNick())) {
						holder.name.setText(userInfo.getNick());
					}
					

				}
			} catch (Throwable e) {
				// Any failure while binding a cell shows a toast and closes the whole activity.
				Toast.makeText(CommonWorkFlowCreateActivity.this.getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
				CommonWorkFlowCreateActivity.this.finish();
			}

			return convertView;
		}

		/**
		 * Caches the two child views in the cell's tag so a recycled cell skips findViewById.
		 */
		public class ViewHolder {
			ImageView image;
			TextView name;
		}
	}
	
}
