/*
 * Starts a certificate request workflow: the user enters a type and detail text, picks one
 * approver and any number of people to notify, attaches files, and submits. On create,
 * getApproverList fetches the allowed approvers on a background thread and preselects the first
 * one. On submit, submitApp checks the fields, then a worker thread uploads each attached file
 * through uploadFile, joins the returned ids into one attach parameter and posts the workflow
 * request. The approvals and notifies lists are shared by both GridAdapter instances, the picker
 * dialog and submitApp. paralmMap holds the attachments, and progressShow is shared by both
 * progress dialogs and onDestroy.
 */
package com.cytenix.chatoa4government.activity.workflowcreate;

import android.Manifest;
import android.app.Activity;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MakeProofWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code passed by showFileSelect and matched in onActivityResult to recognise the file
	 * picker's result.
	 */
	public static final int REQUEST_CODE_SELECT_FILE = 100 ;

	private String title;
	private InputMethodManager inputMethodManager;
	private TextView titleTextView;
	private EditText typeEditText;
	private EditText reasonEditText;
	GridView gvApproval;
	GridView gvRelate;
	private LinearLayout llAppCreateAttach;

	GridAdapter approvalAdapter;
	GridAdapter relateAdapter;

	private Calendar currentDate = Calendar.getInstance();
	private boolean isLoading = false;
	/**
	 * Approver account names shown by approvalAdapter; showApprovalDialog refuses to add a second
	 * entry while one is present.
	 */
	private List<String> approvals = new ArrayList<String>();
	/**
	 * Account names to copy on the request; relateAdapter displays them and there is no size cap.
	 */
	private List<String> notifies = new ArrayList<String>();
	/**
	 * Replaced as a whole on the loader thread, then read on the UI thread by the default-approver
	 * step and by showApprovalDialog.
	 */
	private List<User> mApproverList = new ArrayList<User>();
	private List<Role> mRoleList = new ArrayList<Role>();
	/**
	 * Maps a millisecond-timestamp key to a local file path. The same key is the tag of the
	 * attachment icon, so a click on the icon can remove the matching entry.
	 */
	private Map<String,String> paralmMap = new HashMap<String,String>() ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_workflow_makeproof_create);

		// Caller-supplied heading; initViews puts it in the title bar.
		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListener();

		// Called after initViews because the loader's UI callback uses approvalAdapter.
		getApproverList();
	}
	private boolean progressShow;
	private void getApproverList(){
		// progressShow is shared with submitApp; this dialog cannot be cancelled, so here it stays
		// true until onDestroy and every path below dismisses the dialog.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		String st1 = "正在加载中...";
		pd.setMessage(st1);
		pd.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
				// Name of the JSON array in the response that holds the approver entries.
				String b = "obj";
				HttpRequestionState r = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", paramList, false);
				if (r.getState()) {
					try {
						JSONArray ja = r.jsonObject.getJSONArray(b);
						List<User> userList = new ArrayList<User>();
						for(int i=0;i<ja.length();i++){
							JSONObject jo = (JSONObject) ja.get(i);
							// Each id is resolved through the SDK's local user cache, and ids with
							// no cached user are skipped, so mApproverList can be shorter than the
							// server array.
							String userId = jo.getString("id");

							User user = ChatSDK.Instance().getUserByUserId(userId);
							if(user!=null)
								userList.add(user);
						}
						// Assigned before the UI runnable is posted, so the runnable and later
						// dialogs see the filtered list.
						mApproverList = userList;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// When no approver resolved, nothing is preselected and the dialog
								// is only dismissed.
								User one = mApproverList.isEmpty() ? null : mApproverList.get(0);
								if(one!=null){
									//get first as the default
									approvals.add(one.getUsername());
									approvalAdapter.notifyDataSetChanged();
								}
                                if(!progressShow) {
                                    return;
                                }
								pd.dismiss();
							}
						});
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!progressShow) {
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
							if(!progressShow) {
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
	 * Binds the form views and builds two adapters from one class: true drives the approver grid,
	 * false the notify grid. Tapping a cell in either grid asks for confirmation, then removes the
	 * entry at that index from its list.
	 */
	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_title);

		typeEditText = (EditText) findViewById(R.id.edt_type);
		reasonEditText = (EditText) findViewById(R.id.edt_reason);

		gvApproval = (GridView) findViewById(R.id.gv_approval);
		gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvRelate= (GridView) findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));

		approvalAdapter = new GridAdapter(this, true);
		gvApproval.setAdapter(approvalAdapter);
		gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(MakeProofWorkFlowCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The position is the one captured when the cell was tapped;
								// removing it shifts later entries down one index.
								approvals.remove(position);
								approvalAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).show().setCanceledOnTouchOutside(true);
			}
		});

		relateAdapter = new GridAdapter(this, false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(MakeProofWorkFlowCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								notifies.remove(position);
								relateAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).show().setCanceledOnTouchOutside(true);
			}
		});

		titleTextView.setText(title);

		// Container that getAttachView fills with one icon per picked file.
		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);
	}

	/**
	 * Every clickable control routes to onClick, which switches on the view id.
	 */
	private void initListener() {
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_add_attach).setOnClickListener(this);
	}

	/**
	 * Result of uploadFile: retCode 0 with the server's data string on success, or -1 with empty
	 * retInfo on any failure.
	 */
	class UploadState {
		public int retCode;
		public String retInfo;
	}

	/**
	 * Blocking network call, so it runs only on submitApp's worker thread. It sends the raw file
	 * bytes as the POST body, and the session cookie, file extension and a generated id travel as
	 * request headers. The whole response is read into one string and its errno decides the
	 * result. Any throwable, such as an HTTP error raised by getInputStream or unparsable JSON, is
	 * mapped to retCode -1.
	 */
	public UploadState uploadFile(String localPath) {
		UploadState uploadState = new UploadState();
		File file = new File(localPath);
		ContentResolver resolver = getContentResolver();
		InputStream in = null;
		long fileLen = file.length();
		try {
			URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
			connection.setRequestProperty("Content-Type", "multpart/form-data;");
			// The extension is the text after the last dot: "scan.v2.pdf" splits into [scan, v2,
			// pdf] and gives "pdf". A name with no dot splits into one element, so the whole name
			// is sent.
			String[] np = file.getName().split("\\.");
			String ext = "";
			if (np.length > 0)
				ext = np[np.length - 1];
			connection.setRequestProperty("ext", ext);
			connection.setRequestProperty("id", FileUtils.genFileId());
			OutputStream dos = connection.getOutputStream();
			in = new FileInputStream(localPath);
			// Copies the file to the connection in 1 KB chunks until read returns -1.
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = in.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}

			InputStream inputStream = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String str = "";
			String line = "";
			// Lines are joined without separators, which leaves the JSON body parseable.
			while ((line = reader.readLine()) != null) {
				str += line;
			}
			connection.disconnect();
			JSONObject jsonObject = new JSONObject(str);
			if (jsonObject.getInt("errno") == 0) {
				uploadState.retCode = 0;
				uploadState.retInfo = jsonObject.getString("data");
				return uploadState;
			} else {
				// A non-zero errno returns retCode -1 with empty retInfo, so the caller
				// treats it as a failed upload.
				uploadState.retCode = -1;
				uploadState.retInfo = "";
			}
			return uploadState;
		} catch (Throwable t) {
			uploadState.retCode = -1;
			uploadState.retInfo = "";
		}
		return uploadState;
	}

	/**
	 * Checks the type, then the detail, then that an approver is chosen. The first failure shows a
	 * toast and returns before any dialog or thread is created.
	 */
	private void submitApp() {
		if (StringUtils.isEmpty(typeEditText.getText().toString())) {
			Toast.makeText(this, "请输入开具证明类型", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(reasonEditText.getText().toString())) {
			Toast.makeText(this, "请输入开具证明", Toast.LENGTH_SHORT).show();
			return;
		}
		if (approvals.size() == 0) {
			Toast.makeText(this, "请选择办理人", Toast.LENGTH_SHORT).show();
			return;
		}
        progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		// Written by the cancel listener on the UI thread and read by the worker thread;
		// AtomicBoolean makes the change visible across threads.
		final AtomicBoolean cancelled = new AtomicBoolean(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface auguments) {
                cancelled.set(true);
                progressShow = false;
            }
        });
		pd.setMessage("正在发起开具证明申请...");
		pd.show();
        new Thread(new Runnable() {
			public void run() {
				// The upload loop stops before each attempt once cancelled is true, which only
				// the submit dialog's cancel listener sets; a cancel during an upload still lets
				// that upload finish, but no later file or the workflow request is sent.
				List<String> fileList = new ArrayList<String>(paralmMap.values());
				String attach = "";
				// Builds attach as a comma-separated list of "id|name|size" triples. For example,
				// two files give "a1|x.pdf|2048,b7|y.jpg|512"; with no attachments it stays empty.
				for(int w = 0 ;w < fileList.size() ;w++) {
					String localPath = fileList.get(w);
					String attachId = "";
					// Every path through the body either returns or sets attachId to a string
					// containing "|", so the body runs once per file.
					while (attachId.isEmpty()){
                        if(cancelled.get()) {
                            return;
                        }
						UploadState uploadRet = uploadFile(localPath);
						// One failed upload aborts the whole submission. A later submit walks
						// paralmMap again and uploads every file from the start.
						if(uploadRet.retCode == -1) { //network error
                            if(cancelled.get()) {
                                return;
                            }
							runOnUiThread(new Runnable() {
								public void run() {
                                    try {
                                        if (!MakeProofWorkFlowCreateActivity.this.isFinishing()){
                                            pd.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    }catch (Throwable xx){
                                    }
								}
							});
							return;
						}
						File file = new File(localPath);
						String fileName = file.getName();
						// The size sent is the file's length on disk at submit time.
						String fileLength = String.valueOf(file.length());
						attachId = uploadRet.retInfo + "|" + fileName + "|" + fileLength;
					}
					if (w == 0) {
						attach  = attachId;
					} else
						attach += "," + attachId;
				}
				List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
				paramList.add(new BasicNameValuePair("type", typeEditText.getText().toString()));
				paramList.add(new BasicNameValuePair("detail", reasonEditText.getText().toString()));
				paramList.add(new BasicNameValuePair("attach", attach));
				String approver = "";
				// Approver accounts are joined with commas; the dialog's cap normally leaves a
				// single account.
				for (int i = 0; i < approvals.size(); i++) {
					String account = approvals.get(i);
					if (i == 0) {
						approver = account;
					} else
						approver += "," + account;
				}
				paramList.add(new BasicNameValuePair("approver", approver));
				String copyto = "";
				// Notify accounts are joined the same way, and the value is empty when nobody was
				// added.
				for (int i = 0; i < notifies.size(); i++) {
					String account = notifies.get(i);
					if (i == 0) {
						copyto = account;
					} else
						copyto += "," + account;
				}
				paramList.add(new BasicNameValuePair("copyto", copyto));

				// The request runs even when the dialog was cancelled during this step; the result
				// is then dropped without closing the screen.
				final HttpRequestionState r = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startMakeProofWorkflow", paramList, false);
				if (r.getState()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked on the UI thread so a dialog the user already cancelled gets
							// no toast and does not close the screen.
							if(cancelled.get()) {
								return;
							}
							pd.dismiss();
							Toast.makeText(MakeProofWorkFlowCreateActivity.this, "发起开具证明流程成功", Toast.LENGTH_SHORT).show();
							MakeProofWorkFlowCreateActivity.this.finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(cancelled.get()) {
								return;
							}
							pd.dismiss();
							Toast.makeText(MakeProofWorkFlowCreateActivity.this, r.getErrInfo(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	

	/**
	 * The title doubles as the mode switch. The approver title lists only mApproverList, which
	 * stays empty until getApproverList fills it; any other title lists every user cached by the
	 * SDK. A tap stores the user's username (account), not the nick shown in the row.
	 */
	private void showApprovalDialog(final String title) {
		final List<User> contactList = new ArrayList<User>();

		if("审批人".equals(title)) {
			contactList.addAll(mApproverList);
		}else {
			contactList.addAll(ChatSDK.Instance().getAllUsers().values());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MakeProofWorkFlowCreateActivity.this);
		builder.setTitle(title)
				.setAdapter(new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(MakeProofWorkFlowCreateActivity.this, R.layout.row_contact, null);
						}
						ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
						TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
						TextView nameView = (TextView) convertView.findViewById(R.id.name);
						TextView headerView = (TextView) convertView.findViewById(R.id.header);
						User u = (User) getItem(position);
						if(u==null) {
							return convertView;
						}
						String username = u.getNick();
						if(TextUtils.isEmpty(username))
							username = u.getUsername();
						String header = u.getHeader();
						// The section header is shown on the first row, or when it differs from
						// the previous row's header, so consecutive users with the same header
						// show it once. An empty header is hidden.
						if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader())) {
							if ("".equals(header)) {
								headerView.setVisibility(View.GONE);
							} else {
								headerView.setVisibility(View.VISIBLE);
								headerView.setText(header);
							}
						} else {
							headerView.setVisibility(View.GONE);
						}
						nameView.setText(username);
						if (unreadMsgView != null)
							unreadMsgView.setVisibility(View.INVISIBLE);
						if(!TextUtils.isEmpty(u.getAvatar())) {
							// The remote avatar URL gets a size suffix appended; users without one
							// get the helper's avatar instead.
							ImageLoader.getInstance().displayImage(u.getAvatar()+"x200.jpg", avatar);
						}else
							UserUtils.setUserAvatar(MakeProofWorkFlowCreateActivity.this, u.getUsername(), avatar);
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
					}}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						User u = contactList.get(which);
						String username = u.getNick();
						String account = u.getUsername();
						if("审批人".equals(title)) {
							// The duplicate check runs before the one-approver cap, so re-picking
							// the current approver reports a duplicate.
							if (approvals.contains(account)) {
								Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							if (approvals.size() == 1) {
								Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
								return;
							}
							approvals.add(account);
							approvalAdapter.notifyDataSetChanged();
						}else {
							if (notifies.contains(account)) {
								Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							notifies.add(account);
							relateAdapter.notifyDataSetChanged();
						}
					}
				})
				.show();
	}

	/**
	 * Dispatches the form's buttons: attach, cancel, submit, and the two pickers that reuse one
	 * dialog with different titles.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.img_add_attach:
                showFileSelect();
                break ;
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
			default:
				break;
		}
	}

    /**
     * If the storage-permission check fails, this returns without opening the picker and does not
     * retry. PICK_CONTACT is only the request code handed to the permission tool. The picker opens
     * at external storage, and its result returns through onActivityResult with
     * REQUEST_CODE_SELECT_FILE.
     */
    void showFileSelect() {
		int PICK_CONTACT = 1001;
		if (!PermissionTool.checkPermissionX(MakeProofWorkFlowCreateActivity.this,	PICK_CONTACT, Manifest.permission.READ_EXTERNAL_STORAGE))
			return;
        Intent intent = new Intent(getApplicationContext() ,FileSelectorActivity.class) ;
        FileConfig fileConfig = new FileConfig();
        fileConfig.theme= 3;
        fileConfig.startPath= Environment.getExternalStorageDirectory().getPath() ;
        fileConfig.rootPath= "/" ;
        intent.putExtra("fileConfig",fileConfig) ;
        startActivityForResult(intent,REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Adds one file icon tagged with the paralmMap key. Tapping the icon removes both the map
     * entry and the icon at once, with no confirmation.
     */
    private void getAttachView(String key) {
        ImageView imgView = new ImageView(this) ;
        imgView.setPadding(5,0,5,0);
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgView.setImageResource(R.drawable.chat_item_file);
        imgView.setTag(key) ;
        llAppCreateAttach.addView(imgView);

        imgView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	paralmMap.remove(v.getTag()) ;
                llAppCreateAttach.removeView(v);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file picker's successful result is handled, and only the first returned path is
        // kept.
        if(resultCode== Activity.RESULT_OK&&requestCode== REQUEST_CODE_SELECT_FILE) {
            ArrayList<String > list = data.getStringArrayListExtra("result");
            String parm = list.get(0) ;
			// Keys come from the current time, so picking the same file twice makes two separate
			// attachments.
			String key = String.valueOf((new Date()).getTime());
			paralmMap.put(key,parm);

            getAttachView(key);
        }
    }

    /**
     * Reads count and rows straight from approvals or notifies according to isApproval. Code that
     * changes those lists must call notifyDataSetChanged on the matching adapter.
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
			if(isApproval) {
				return approvals.size();
			}else {
				return notifies.size();
			}
		}

		@Override
		public Object getItem(int item) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
	}

		public int getSelectedPosition() {
			return selectedPosition;
		}

        public class ViewHolder {
            ImageView image ;
            TextView name ;
        }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new cell is inflated at a fixed 30x48 dp with its views cached in a ViewHolder
			// tag; recycled cells reuse that holder.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MakeProofWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(DisplayUtil.dip2px(MakeProofWorkFlowCreateActivity.this, 30),	DisplayUtil.dip2px(MakeProofWorkFlowCreateActivity.this, 48));
				convertView.setLayoutParams(layoutParams);
				holder.image = (ImageView) convertView.findViewById(R.id.img_app_item) ;
				holder.name = (TextView) convertView.findViewById(R.id.txt_app_item) ;
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {

				String account;
				if(isApproval) {
					account = approvals.get(position);
				}else {
					account = notifies.get(position);
				}

				// The stored account is looked up as a user id in the SDK cache to get the avatar
				// and nick.
				User u = ChatSDK.Instance().getUserByUserId(account);
				if(u!=null) {
					if (!TextUtils.isEmpty(u.getAvatar()))
						ImageLoader.getInstance().displayImage(u.getAvatar() + "x200.jpg", holder.image);
					if (!TextUtils.isEmpty(u.getNick()))
						holder.name.setText(u.getNick());
				}
			}catch (Throwable ex) {
				Toast.makeText(getApplicationContext(),"内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
				MakeProofWorkFlowCreateActivity.this.finish();
			}
		
			return convertView; 
		}  	
	}

	@Override
	protected void onDestroy() {
		// Cleared before teardown so pending callbacks from getApproverList skip dismissing their
		// dialog.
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
		// Back presses are ignored while isLoading is true.
		if (isLoading) {
			return;
		}
		super.onBackPressed();
	}

}
