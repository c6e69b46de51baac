/*
 * Runs a job-transfer request form: on creation it loads approvers and roles on background
 * threads, each behind its own non-cancelable progress dialog, and the user then fills the form
 * through list dialogs, a date dialog and a file selector. The usernames in approvals and notifies
 * drive the two GridAdapters, and paralmMap holds the chosen attachment paths. Submitting checks
 * the fields, uploads each attachment with uploadFile to get a server id, joins the results into
 * one "attach" string and posts the request with comma-joined approver and copy-to usernames.
 * Results are posted back with runOnUiThread, and the shared progressShow flag decides whether a
 * pending callback still dismisses its dialog.
 */
package com.cytenix.chatoa4government.activity.workflowcreate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
 * 调岗申请
 */
public class TransferJobWorkFlowCreateActivity extends BaseActivity implements OnClickListener {
	private TextView titleTextView;
	private TextView roleTextView;
	private TextView nameTextView;
	private TextView reasonEditText;
	/**
	 * One Calendar reused by every date pick; only year, month and day are overwritten, so the
	 * time of day stays as it was when the activity was created.
	 */
	private Calendar currentDate = Calendar.getInstance();
    GridAdapter approvalAdapter;
	GridView gvApproval;
    GridAdapter relateAdapter;
	GridView gvRelate;
	private InputMethodManager inputMethodManager;
	/**
	 * Milliseconds of the last date picked for R.id.tv_time; stays 0 until such a pick happens.
	 */
	private long time = 0;
	private boolean isLoading = false;
	/**
	 * Result of uploadFile: retCode 0 with retInfo holding the server's "data" value, or retCode
	 * -1 with an empty retInfo for every kind of failure.
	 */
	class UploadState{
		public int retCode;
		public String retInfo;
	}
	private String title;
	/**
	 * Usernames shown by the approval grid and later joined with commas as "approver";
	 * getApproverList may seed it with the first loaded approver, and the picker dialog refuses to
	 * add once it holds one entry.
	 */
	private List<String> approvals = new ArrayList<String>();
	/**
	 * Usernames shown by the notify grid and joined with commas as "copyto"; the picker only
	 * rejects duplicates, so it has no size limit.
	 */
	private List<String> notifies = new ArrayList<String>();
	/**
	 * Replaced as a whole on the loader thread and read on the UI thread when the approver picker
	 * opens.
	 */
	private List<User> mApproverList = new ArrayList<User>();
	private List<Role> mRoleList = new ArrayList<Role>();
	/**
	 * Set only by the person picker, together with nameTextView's text; submitApp reads its
	 * username on the worker thread.
	 */
	private User currentUser;
	/**
	 * Set only by the role dialog, together with roleTextView's text; submitApp sends its roleId.
	 */
	private Role currentRole;
	public  static final int REQUEST_CODE_SELECT_FILE = 100;
	/**
	 * Attachment paths keyed by the millisecond timestamp from onActivityResult; the same key is
	 * the tag of the attachment icon, so tapping the icon removes both. Being a HashMap, upload
	 * order need not follow pick order.
	 */
	private Map<String, String> paralmMap = new HashMap<>();
	private LinearLayout llAppCreateAttach;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_transferjob_create);
		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListener();
		getApproverList();
		getRoleList();
	}
	/**
	 * Shared by all three progress flows: each start sets it true, and onDestroy or a cancelled
	 * submit sets it false so that pending UI callbacks return without dismissing.
	 */
	private boolean progressShow;
	/**
	 * Posts an empty parameter list, then maps each "id" in the "obj" array to a cached user,
	 * skipping ids the SDK doesn't know. For example, ids [a, b] where only b is cached give
	 * mApproverList = [b], and b's username is added to approvals. Every outcome ends on the UI
	 * thread with the dialog dismissed unless progressShow is false.
	 */
	private void getApproverList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> paralmList = new ArrayList<BasicNameValuePair>();
		    	HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", paralmList, false);
		    	if (result.getState()) {
			    	try {
			    		JSONArray obj = result.jsonObject.getJSONArray("obj");
			    		List<User> approverList = new ArrayList<User>();
			    		for (int i = 0; i < obj.length(); i++) {
			    			JSONObject item = (JSONObject) obj.get(i);
			    			String approverId = item.getString("id");
			    			User user = ChatSDK.Instance().getUserByUserId(approverId);
			    			if (user != null) {
			    				approverList.add(user);
							}
			    		}
			    		// Written on the worker thread; the UI runnable that follows is what reads
			    		// it.
			    		mApproverList = approverList;
	                	runOnUiThread(new Runnable() {
							public void run() {
								// Only the first loaded approver is put into the grid, which
								// matches the picker's limit of one approver.
								User approver = mApproverList.isEmpty() ? null : mApproverList.get(0);
								if (approver != null) {
									approvals.add(approver.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}
								if (!progressShow) {
						        	return;
						        }
								pd.dismiss();
							}
	                	});
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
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
	 * Builds a Role from each entry's "id" and "name" in the "obj" array; unlike the approver
	 * loader, it neither looks anything up nor touches the UI lists, and showRoleDialog later
	 * copies mRoleList.
	 */
	private void getRoleList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> paralmList = new ArrayList<BasicNameValuePair>();
		    	HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/role/roleList", paralmList, false);
		    	if (result.getState()) {
			    	try {
			    		JSONArray obj = result.jsonObject.getJSONArray("obj");
			    		List<Role> roleList = new ArrayList<Role>();
			    		for (int i = 0; i < obj.length(); i++) {
			    			JSONObject item = (JSONObject) obj.get(i);
			    			String roleId = item.getString("id");
			    			String roleName = item.getString("name");
			    			Role role = new Role();
			    			role.roleId = roleId;
			    			role.roleName = roleName;
			    			roleList.add(role);
			    		}
			    		// Replaced only on full success; a JSON error partway through keeps the
			    		// old list.
			    		mRoleList = roleList;
	                	runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
						        	return;
						        }
								pd.dismiss();
							}
	                	});
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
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
	 * Both grids get a transparent selector, so a tapped cell shows no highlight. A tap asks for
	 * confirmation and then removes the entry at that position from the list behind that grid.
	 */
	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_title);
		roleTextView = (TextView) findViewById(R.id.tv_role);
		nameTextView = (TextView) findViewById(R.id.tv_person);
		reasonEditText = (EditText) findViewById(R.id.edt_reason);
        gvApproval = (GridView) findViewById(R.id.gv_approval);
        gvApproval.setSelector(new ColorDrawable(0));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(0));
		approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog alertDialog = new AlertDialog.Builder(TransferJobWorkFlowCreateActivity.this).setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
		        				// The position was captured when the cell was tapped; the adapter
		        				// is then told to redraw from the shortened list.
		        				approvals.remove(position);
		        				approvalAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        }).show();
				// Lets a tap outside the dialog dismiss it without deleting anything.
				alertDialog.setCanceledOnTouchOutside(true);
			}
		});
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog alertDialog = new AlertDialog.Builder(TransferJobWorkFlowCreateActivity.this).setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
		        				notifies.remove(position);
		        				relateAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        }).show();
				alertDialog.setCanceledOnTouchOutside(true);
			}
		});
		titleTextView.setText(title);
		// The container to which getAttachView adds one icon per attachment.
		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);
	}
	/**
	 * Every clickable view is routed to onClick; R.id.tv_time is not registered here, so the date
	 * dialog opens only if that listener is set elsewhere.
	 */
	private void initListener() {
		nameTextView.setOnClickListener(this);
		roleTextView.setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_add_attach).setOnClickListener(this);
	}
	/**
	 * The dialog's button closes the dialog and copies the picked year, month and day into
	 * currentDate; the result is stored in time only when the caller passed R.id.tv_time.
	 */
	public void selectDate(final int id) {
		final CommonDialog dialog = new CommonDialog(this,R.style.AiTheme_Light);
		dialog.setContentView(R.layout.date_select);
		dialog.init(this); 
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
		Button btn = (Button) dialog.findViewById(R.id.get_time_btn);
		btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                currentDate.set(Calendar.YEAR, datePicker.getYear());
                // The picker's month goes straight into Calendar.MONTH, which counts January as 0.
                currentDate.set(Calendar.MONTH, datePicker.getMonth());
                currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
                if(id == R.id.tv_time){
                    time = currentDate.getTimeInMillis();
                }
            }
        });
		dialog.show();
	}
	
	/**
	 * Streams the file as the raw POST body with the session cookie plus "ext" and "id" headers,
	 * reads the whole reply as one string and parses it as JSON. Any exception, such as a missing
	 * file, a network error or a reply that isn't JSON, becomes retCode -1.
	 */
	public UploadState uploadFile(String strFilePath) {
		UploadState result = new UploadState();
		File sourceFile = new File(strFilePath);
		getContentResolver();
		sourceFile.length();
		HttpURLConnection conn = null;
        int bytesRead;
        byte[] buffer;
		try {
			URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			String strCookie = COMMON_DATA.strCookie;
			conn.setRequestProperty("Cookie", "JSESSIONID="+strCookie);
			conn.setRequestProperty("Content-Type","multpart/form-data;");  
			
			String strName = sourceFile.getName();
			// The extension is the text after the last dot: "report.final.pdf" splits into three
			// parts and gives "pdf", and a name without dots gives the whole name.
			String[] strList = strName.split("\\.");
			String strExt = "";
			if (strList.length > 0) {
				strExt = strList[strList.length-1];
			}
			// A new id is generated on every call, so each upload attempt sends a different id.
			String strId = FileUtils.genFileId();
			conn.setRequestProperty("ext", strExt);
			conn.setRequestProperty("id", strId);
			OutputStream output =  conn.getOutputStream();
			InputStream input = new FileInputStream(strFilePath);
			buffer = new byte[1024];
			while ((bytesRead = input.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			// Getting the input stream completes the request and waits for the server's reply.
			InputStream inStream = conn.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
	        String inline;
	        String strResult = "";
	        while ((inline = in.readLine()) != null)
	        	strResult += inline;
			
            conn.disconnect();
            JSONObject jsObj;
			jsObj = new JSONObject(strResult);
            // getInt throws when "errno" is missing, and the catch below turns that into retCode
            // -1.
            int iRetCode = jsObj.getInt("errno");
            // A rejected upload sets retCode to -1, as a failed request does.
            if (iRetCode == 0) {
				result.retCode = 0;
            	result.retInfo = jsObj.getString("data");	
            }else{
            	result.retCode = -1;
            	result.retInfo = "";	
            }
            
		} catch (Throwable e) {
			result.retCode = -1;
			result.retInfo = "";
		}
		return result;
	}
	
	/**
	 * Checks role, person, reason and approver list in that order and stops at the first empty one
	 * with a toast; attachments and notify entries are optional. Then, on a worker thread, it
	 * uploads the attachments and posts the request while a progress dialog is shown.
	 */
	private void submitApp() {
		if (StringUtils.isEmpty(roleTextView.getText().toString())) {
			Toast.makeText(this, "请选择调岗职位", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(nameTextView.getText().toString())) {
			Toast.makeText(this, "请选择调岗人员", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(reasonEditText.getText().toString())) {
			Toast.makeText(this, "请输入调岗原因", Toast.LENGTH_SHORT).show();
			return;
		}
		if (approvals.size() == 0) {
			Toast.makeText(this, "请选择办理人", Toast.LENGTH_SHORT).show();
			return;
		}
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		// Per-submit flag, set only when the user cancels the progress dialog; the worker checks
		// it before each upload and the UI callbacks check it so that a cancelled submit neither
		// toasts nor finishes.
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		// Back still cancels the dialog and triggers the cancel listener; only taps outside are
		// ignored.
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled.set(true);
				progressShow = false;
			}
		});
		pd.setMessage("正在发起调岗申请...");
		pd.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {        
				// Takes a snapshot of the map's values, so attachments removed after this point
				// are still uploaded.
				List<String> filePaths = new ArrayList<String>(paralmMap.values());
				String fileIds = "";
				for (int i = 0; i < filePaths.size(); i++) {
		    		String filePath = filePaths.get(i);
					String fileInfo = "";
					// The loop repeats until the upload yields non-empty info; a non-zero
					// "errno" returns retCode -1, so it only leaves by success, a -1
					// failure, or a cancel.
					while (StringUtils.isEmpty(fileInfo)) {
						// Cancelling the progress dialog sets cancelled to true, which stops
						// the upload loop before the next file or retry.
						if (cancelled.get()) {
				        	return;
				        }
						UploadState result = uploadFile(filePath);
						
						if (result.retCode == -1) {
							if (cancelled.get()) {
					        	return;
					        }
							// An upload failure ends the whole submission: no request is posted
							// and the user can tap submit again.
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (!TransferJobWorkFlowCreateActivity.this.isFinishing())
											pd.dismiss();
										Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接",Toast.LENGTH_SHORT).show();
									} catch (Throwable e) {
									}
								}
							});
							return;
						}
						File sourceFile = new File(filePath);
						String strName = sourceFile.getName();
						String fileSize = String.valueOf(sourceFile.length());
						// Each entry is "id|name|size", for example "x1|a.pdf|2048", and entries
						// are joined by commas, giving "x1|a.pdf|2048,x2|b.doc|512".
						fileInfo = result.retInfo + "|" + strName + "|" + fileSize;
					}
					if (i == 0) {
						fileIds = fileInfo;
					} else {
						fileIds = fileIds + "," + fileInfo;
					}
				}
		    	// From here the request goes out even if the dialog was cancelled after the
		    	// uploads; cancelling then only suppresses the result UI.
		    	List<BasicNameValuePair> paralmList = new ArrayList<BasicNameValuePair>();
		        paralmList.add(new BasicNameValuePair("userId", currentUser.getUsername()));
		        paralmList.add(new BasicNameValuePair("roleId", currentRole.roleId));
		        paralmList.add(new BasicNameValuePair("detail", reasonEditText.getText().toString()));
		        paralmList.add(new BasicNameValuePair("attach", fileIds));
		        String approver = "";
		        // Joins the usernames with commas: ["u1"] gives "u1" and ["u2","u3"] gives
		        // "u2,u3"; an empty list gives "", which is what copyto becomes when nobody is
		        // notified.
		        for (int i = 0; i < approvals.size(); i++) {
		        	String name = approvals.get(i);
		        	if (i == 0) {
		        		approver = name;
					} else {
						approver = approver + "," + name;
					}
				}
		        paralmList.add(new BasicNameValuePair("approver", approver));
		        String copyto = "";
		        for (int i = 0; i < notifies.size(); i++) {
		        	String name = notifies.get(i);
		        	if (i == 0) {
		        		copyto = name;
					} else {
						copyto = copyto + "," + name;
					}
				}
		        paralmList.add(new BasicNameValuePair("copyto", copyto));
		    	// A blocking call on this worker thread; only the UI updates are posted to the
		    	// main thread.
		    	final HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startTransferWorkflow", paralmList, false);
				if (result.getState()) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (cancelled.get()) {
					        	return;
					        }
							pd.dismiss();
							Toast.makeText(TransferJobWorkFlowCreateActivity.this, "发起调岗流程成功", Toast.LENGTH_SHORT)
									.show();

							// Closes the form after a successful start.
							finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							if (cancelled.get()) {
					        	return;
					        }
							pd.dismiss();
							// On failure the form stays open with its inputs, showing the error
							// text from the request result.
							Toast.makeText(TransferJobWorkFlowCreateActivity.this, result.getErrInfo(), Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 弹出人员选择框
	 * @param title
	 */
    private void showApprovalDialog(final String title) {
    	// The approver title lists only the loaded approvers; any other title lists every user
    	// cached by the SDK, copied at the moment the dialog opens.
    	final List<User> contactList = new ArrayList<User>();
		if ("审批人".equals(title)) {
			contactList.addAll(mApproverList);
		} else {
			contactList.addAll(ChatSDK.Instance().getAllUsers().values());
		}
        new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(TransferJobWorkFlowCreateActivity.this, R.layout.row_contact, null);
                }
                ImageView avatar = ((ImageView) convertView.findViewById(R.id.avatar));
                TextView unreadMsgView = ((TextView) convertView.findViewById(R.id.unread_msg_number));
                TextView nameTextview = ((TextView) convertView.findViewById(R.id.name));
                TextView headerTextview = (TextView) convertView.findViewById(R.id.header);
                User item = (User) getItem(position);
				// Guard in case the list has no user at this position.
				if (item == null) {
					return convertView;
				}
                String username = item.getNick();
                if (TextUtils.isEmpty(username)) {
					username = item.getUsername();
				}
                String header = item.getHeader();
                // 与上一项同一分组时不显示分组标题
                if (position == 0 || (header != null && !header.equals(((User) getItem(position - 1)).getHeader()))) {
                    if("".equals(header)){
                        headerTextview.setVisibility(View.GONE);
                    }else{
                        headerTextview.setVisibility(View.VISIBLE);
                        headerTextview.setText(header);
                    }
                }else{
                    headerTextview.setVisibility(View.GONE);
                }
                nameTextview.setText(username);
                // The shared contact row layout has an unread counter, which this picker always
                // hides.
                if (unreadMsgView != null) unreadMsgView.setVisibility(View.INVISIBLE);
                
                // Avatars with a URL load the 200-pixel variant by appending "x200.jpg"; the rest
                // fall back to UserUtils by username.
                if(!TextUtils.isEmpty(item.getAvatar())){
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getAvatar()+"x200.jpg", avatar);
                }else{
                    UserUtils.setUserAvatar(TransferJobWorkFlowCreateActivity.this, item.getUsername()
                            ,avatar);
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
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the same snapshot list the adapter shows, so the row clicked is
				// the user added.
				User item = contactList.get(which);
				item.getNick();
				String username = item.getUsername();
				if ("审批人".equals(title)) {
					if (approvals.contains(username)) {
						Toast.makeText(getApplicationContext(), "已添加过该人", 0).show();
						return;
					}
					// The approver list holds at most one entry when filled from this dialog; the
					// user must remove the current approver before choosing another.
					if (approvals.size() == 1) {
						Toast.makeText(getApplicationContext(), "只能选择一个审批人", 0).show();
						return;
					}
					approvals.add(username);
					approvalAdapter.notifyDataSetChanged();
				} else if ("知会相关人".equals(title)) {
					if (notifies.contains(username)) {
						Toast.makeText(getApplicationContext(), "已添加过该人", 0).show();
						return;
					}
					notifies.add(username);
					relateAdapter.notifyDataSetChanged();
				} else {
					// Any title other than the two list titles picks the person to transfer; that
					// branch shows the nickname, or the username when there is none, while the
					// username is what gets submitted.
					currentUser = item;
					nameTextView.setText(TextUtils.isEmpty(item.getNick()) ? username : item.getNick());
				}
			}
		}).show();
    }
	
    /**
     * Lists a copy of mRoleList as it stands when the dialog opens, under the activity's title;
     * picking a row sets currentRole and shows its name.
     */
    private void showRoleDialog() {
        final List<Role> roleList = new ArrayList<Role>();
        roleList.addAll(mRoleList);
        new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(TransferJobWorkFlowCreateActivity.this, R.layout.row_role, null);
                }
                TextView roleName = ((TextView) convertView.findViewById(R.id.name));
                Role item = (Role) getItem(position);
				if (item == null) {
					return convertView;
				}
				roleName.setText(item.roleName);
                
                return convertView;
            }

            public long getItemId(int position) {
                return position;
            }

            public Object getItem(int position) {
                return roleList.get(position);
            }

            public int getCount() {
                return roleList.size();
            }
        }, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentRole = roleList.get(which);
				roleTextView.setText(currentRole.roleName);
			}
		}).show();
    }
    
    @Override
    protected void onDestroy() {
    	// Clearing the flag first makes any loader callback that arrives later skip dismiss on the
    	// destroyed window.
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
		// While isLoading is true, the back key is ignored.
		if (isLoading) {
			return;
		}
		super.onBackPressed();
	}
	/**
	 * Each view id maps to one action; the three person pickers differ only in the title string,
	 * which showApprovalDialog uses to pick both the list and the effect of a click.
	 */
	public void onClick(final View v) {
		int vId = v.getId();
		switch (vId) {
			case R.id.tv_role:
				showRoleDialog();
				break;
			case R.id.tv_ok:
				submitApp();
				break;
			case R.id.tv_cancel:
				finish();
				break;
			case R.id.tv_person:
				showApprovalDialog("调岗人员");
				break;
			case R.id.tv_time:
				selectDate(vId);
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
		}
	}

	/**
	 * Opens the file selector only when checkPermissionX reports that read-storage access is
	 * granted, using request code 1001; otherwise it returns and the user has to tap again. The
	 * selector starts at the external storage directory with "/" as its root, and its result comes
	 * back in onActivityResult.
	 */
	void showFileSelect() {
		String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		if (!PermissionTool.checkPermissionX(this, 1001, permission)) {
			return;
		}
		Intent selectFileIntent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		fileConfig.theme = 3;
		fileConfig.startPath = Environment.getExternalStorageDirectory().getPath();
		fileConfig.rootPath = "/";
		selectFileIntent.putExtra("fileConfig", fileConfig);
		startActivityForResult(selectFileIntent, REQUEST_CODE_SELECT_FILE);
	}
	/**
	 * Adds a file icon tagged with the attachment's map key; tapping the icon removes that entry
	 * from paralmMap and the icon from the row, so the file is no longer uploaded.
	 */
	private void getAttachView(String key){
		ImageView iv = new ImageView(this);
		iv.setPadding(5, 0, 5, 0);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageResource(R.drawable.chat_item_file);
		iv.setTag(key);
		llAppCreateAttach.addView(iv);
		iv.setOnClickListener(new OnClickListener() {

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
		// A cancelled pick returns before data is read.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_CODE_SELECT_FILE) {
			ArrayList<String> paths = data.getStringArrayListExtra("result");
			// Only the first returned path is kept, so each selector trip adds one attachment.
			String source = paths.get(0);
			String key = String.valueOf(new Date().getTime());
			paralmMap.put(key, source);
			getAttachView(key);
		}
	}
    /**
     * Reads the activity's approvals or notifies list directly, chosen by isApproval, so calling
     * notifyDataSetChanged after changing that list is enough to redraw. getItem always returns
     * null, and selectedPosition and shape are stored but never read by getView.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedPosition = -1;
        private boolean shape;
        private boolean isApproval;
        public GridAdapter(Context context, boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }
        
        public boolean isShape() {
            return shape;
        }
        
        public void setShape(boolean shape) {
            this.shape = shape;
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
        
        /**
         * Each cell is fixed at 30 by 48 dp. The stored username is looked up in the SDK cache,
         * and the avatar and nickname are set only when they are non-empty. Any Throwable here
         * shows a low-memory toast and finishes the activity.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(TransferJobWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(TransferJobWorkFlowCreateActivity.this, 30), DisplayUtil.dip2px(TransferJobWorkFlowCreateActivity.this, 48)));
                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            
            try {
            	String approval = null;
            	if (isApproval) {
            		approval = approvals.get(position);
				} else {
					approval = notifies.get(position);
				}
            	User user = ChatSDK.Instance().getUserByUserId(approval);
            
                if (user != null) {
					if (!TextUtils.isEmpty(user.getAvatar())) {
						ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
					}
					if (!TextUtils.isEmpty(user.getNick())) {
						holder.name.setText(user.getNick());
					}
				}
            } catch (Throwable e) {
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试",Toast.LENGTH_SHORT).show();
                finish();
            }
            return convertView;
        }
        
        public class ViewHolder {
            /**
             * Views cached through the row's tag so that recycled cells skip findViewById.
             */
            ImageView image;
            TextView name;
        }
    }
}
