/*
 * Runs a trip-request form that collects origin, destination, cost, reason, start and end times,
 * approvers, notify recipients and file attachments, then posts them to the OA workflow endpoint.
 * On create it fetches the allowed approvers on a background thread and preselects the first one.
 * The pick dialogs, delete dialogs and the two GridAdapter instances share the approvals and
 * notifies username lists, so each change to a list is followed by notifyDataSetChanged on its
 * adapter. Submission validates on the UI thread, then uploads attachments and sends the request
 * off-thread, returning results through runOnUiThread guarded by progressShow.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripWorkFlowCreateActivity extends BaseActivity implements OnClickListener {

	private TextView titleTextView;

	/**
	 * One Calendar is shared by both time pickers; each pick overwrites its date, hour and minute
	 * before the millis are read.
	 */
	private Calendar currentDate = Calendar.getInstance();
	/**
	 * A value of 0 means the time has not been picked yet, and submitApp rejects the form in that
	 * case.
	 */
	private long startTime;
	private long endTime;
	private boolean isLoading = false;
	private EditText edtOrigin, edtDest, edtCost, edtDesc;

	private String title;
	/**
	 * Maps a millisecond-timestamp key to a selected File. The same key is the tag of the
	 * attachment icon, so tapping the icon removes both the entry and the view.
	 */
	private Map<String, Object> paralmMap = new HashMap<String, Object>();
	private LinearLayout llAppCreateAttach;
	private TextView tvStartTime, tvEndTime;
	private InputMethodManager inputMethodManager;
	GridView gvApproval;
	GridView gvRelate;
	GridAdapter approvalAdapter;
	GridAdapter relateAdapter;
	/**
	 * Set when a progress dialog opens and cleared by a dialog cancel or by onDestroy. Background
	 * callbacks read it before touching the dialog.
	 */
	private boolean progressShow;
	/**
	 * Holds the usernames of the chosen approvers. approvalAdapter renders it, and submitApp joins
	 * it into the request.
	 */
	private List<String> approvals = new ArrayList<String>();
	private List<String> notifies = new ArrayList<String>();
	public static final int REQUEST_CODE_SELECT_FILE = 100;
	/**
	 * This is the only source for the approver picker, so the picker is empty until
	 * getApproverList succeeds.
	 */
	private List<User> mApproverList = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_trip_create);
		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListener();
		// Must run after initViews, because its UI callback calls
		// approvalAdapter.notifyDataSetChanged.
		getApproverList();
	}

	/**
	 * Loads the approvers the server allows for this flow and preselects the first one. The dialog
	 * cannot be cancelled, so progressShow stays true until onDestroy and every branch below
	 * dismisses it.
	 */
	private void getApproverList() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", params,
						false);
				if (state.getState() == true) {
					try {
						JSONArray objs = state.jsonObject.getJSONArray("obj");
						List<User> apList = new ArrayList<User>();
						for (int i = 0; i < objs.length(); i++) {
							JSONObject obj = (JSONObject) objs.get(i);
							String id = obj.getString("id");
							// Ids that ChatSDK does not know are skipped, so the list can be
							// shorter than the server's obj array.
							User user = ChatSDK.Instance().getUserByUserId(id);
							if (user == null)
								continue;
							apList.add(user);
						}
						// Assigned on the worker thread and read afterwards inside the
						// runOnUiThread task.
						mApproverList = apList;
						runOnUiThread(new Runnable() {
							public void run() {
								// preselect the first approver returned by the server
								if (!mApproverList.isEmpty()) {
									User u = mApproverList.get(0);
									if (u != null) {
										approvals.add(u.getUsername());
										approvalAdapter.notifyDataSetChanged();
									}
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
						return;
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

	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_app_item_create_head);
		tvStartTime = (TextView) findViewById(R.id.tv_app_item_create_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_app_item_create_end_time);
		edtOrigin = (EditText) findViewById(R.id.edt_app_item_create_origin);
		edtDest = (EditText) findViewById(R.id.edt_app_item_create_destination);
		edtCost = (EditText) findViewById(R.id.edt_app_item_create_cost);
		edtDesc = (EditText) findViewById(R.id.edt_app_item_create_desc);

		gvApproval = (GridView) findViewById(R.id.gv_approval);
		// The transparent selector hides the default press highlight on the grid cells.
		gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvRelate = (GridView) findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
		approvalAdapter = new GridAdapter(this, true);
		gvApproval.setAdapter(approvalAdapter);
		gvApproval.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Builder builder = new Builder(TripWorkFlowCreateActivity.this);
				// position is captured as final, so confirming removes exactly the tapped entry.
				// Cancelling or tapping outside leaves the list unchanged.
				final AlertDialog dialog = builder.setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
		relateAdapter = new GridAdapter(this, false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Builder builder = new Builder(TripWorkFlowCreateActivity.this);
				final AlertDialog dialog = builder.setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface
						.OnClickListener() {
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
		// Attachment icons are added to this layout by getAttachView.
		this.llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_app_create_attach);
		titleTextView.setText(this.title);
	}

	private void initListener() {
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		findViewById(R.id.tv_app_item_create_cancel).setOnClickListener(this);
		findViewById(R.id.tv_app_item_create_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_app_item_create_add_attach).setOnClickListener(this);
	}

	public void selectDate(final int id) {
		// id is the clicked TextView's id. The switch below uses it to decide whether the pick
		// sets startTime or endTime.
		final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);
		dialog.setContentView(R.layout.date_time_select);
		dialog.init(this);
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
		Button getTime = (Button) dialog.findViewById(R.id.get_time_btn);
		getTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is cancelled first. The picker views stay readable afterwards, so the
				// values below are still taken from them.
				dialog.cancel();
				currentDate.set(Calendar.YEAR, datePicker.getYear());
				currentDate.set(Calendar.MONTH, datePicker.getMonth());
				currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());

				// Seconds and milliseconds are never set here, so they keep whatever currentDate
				// held, which at first is the activity's creation time.
				currentDate.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
				currentDate.set(Calendar.MINUTE, timePicker.getMinute());
				switch (id) {
				case R.id.tv_app_item_create_start_time:
					startTime = currentDate.getTimeInMillis();
					tvStartTime.setText(StringUtils.timeString(startTime));
					break;
				case R.id.tv_app_item_create_end_time:
					endTime = currentDate.getTimeInMillis();
					tvEndTime.setText(StringUtils.timeString(endTime));
					break;
				default:
					break;
				}
			}
		});
		dialog.show();
	}

	private void submitApp() {
		// The checks stop at the first failure and show its toast, so their order decides which
		// message the user sees.
		if (!StringUtils.isNumeric(edtCost.getText().toString())) {
			Toast.makeText(this, "开销请输入数字", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(edtOrigin.getText().toString())) {
			Toast.makeText(this, "请输入出发地", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(edtDest.getText().toString())) {
			Toast.makeText(this, "请输入目的地", Toast.LENGTH_SHORT).show();
			return;
		}
		if (startTime == 0) {
			Toast.makeText(this, "请选择出差开始时间", Toast.LENGTH_SHORT).show();
			return;
		}
		if (endTime == 0) {
			Toast.makeText(this, "请选择出差结束时间", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(edtDesc.getText().toString())) {
			Toast.makeText(this, "请填写出差原因", Toast.LENGTH_SHORT).show();
			return;
		}
		if (approvals.size() == 0) {
			Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show();
			return;
		}
		// progressShow is cleared by this dialog's cancel listener and onDestroy. Once false, the
		// result callbacks skip dismiss, toast and finish, but the request itself still completes.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progressShow = false;
			}
		});
		pd.setMessage("正在发起请假流程...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// Sends the text shown by the time views as formatted by StringUtils.timeString,
				// not the millisecond values.
				params.add(new BasicNameValuePair("beginTime", tvStartTime.getText().toString()));
				params.add(new BasicNameValuePair("endTime", tvEndTime.getText().toString()));
				params.add(new BasicNameValuePair("startAddr", edtOrigin.getText().toString()));
				params.add(new BasicNameValuePair("endAddr", edtDest.getText().toString()));
				params.add(new BasicNameValuePair("amount", edtCost.getText().toString()));
				params.add(new BasicNameValuePair("reason", edtDesc.getText().toString()));
				String copyTo = "";
				String approver = "";
				// Builds a comma-joined list; for example, ["zhang","li"] becomes "zhang,li". An
				// empty list leaves the empty string.
				for (int i = 0; i < approvals.size(); i++) {
					String uname = approvals.get(i);
					if (i == 0) {
						approver = uname;
					} else {
						approver += "," + uname;
					}
				}
				params.add(new BasicNameValuePair("approver", approver));
				// Notify recipients are joined the same way into copyto, which is empty when
				// nobody was added.
				for (int i = 0; i < notifies.size(); i++) {
					String uname = notifies.get(i);
					if (i == 0) {
						copyTo = uname;
					} else {
						copyTo += "," + uname;
					}
				}
				params.add(new BasicNameValuePair("copyto", copyTo));
				// Attachments held in paralmMap are uploaded first and sent as "ref|name|size" entries.
				String attach = com.cytenix.chatoa4government.utils.FileUploader.uploadAll(paralmMap.values());
				// A null result from uploadAll is reported as a network error and no workflow
				// request is sent.
				if (attach == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(TripWorkFlowCreateActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				params.add(new BasicNameValuePair("attach", attach));
				final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startTripWorkFlow",
						params, false);
				if (state.getState() == true) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
							Toast.makeText(TripWorkFlowCreateActivity.this, "发起出差流程成功", Toast.LENGTH_SHORT).show();
							// On success the activity closes. On failure it stays open with the
							// form intact so the user can retry.
							finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
							Toast.makeText(TripWorkFlowCreateActivity.this, state.getErrInfo(), Toast
									.LENGTH_SHORT).show();
						}
					});
					return;
				}
			}
		}).start();
	}

	/**
	 * The title also selects the mode: "审批人" lists only mApproverList and applies the one-approver
	 * rule, and any other title lists every ChatSDK user and adds to notifies.
	 */
	private void showApprovalDialog(final String title) {
		// The source is copied into a new list, so the adapter's indices and the click handler's
		// which refer to the same snapshot.
		final List<User> contactList = new ArrayList<>();
		if (title.equals("审批人")) {
			contactList.addAll(mApproverList);
		} else {
			contactList.addAll(ChatSDK.Instance().getAllUsers().values());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(TripWorkFlowCreateActivity.this);
		builder.setTitle(title)
				.setAdapter(new BaseAdapter() {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(TripWorkFlowCreateActivity.this, R.layout.row_contact, null);
						}
						ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
						TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
						TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
						TextView header = (TextView) convertView.findViewById(R.id.header);
						User user = (User) getItem(position);
						if (user == null) {
							return convertView;
						}

						// Shows the nick when present, otherwise the username.
						String username = user.getNick();
						if (TextUtils.isEmpty(username)) {
							username = user.getUsername();
						}
						String headerName = user.getHeader();
						// A section header is shown on the first row or when the header differs
						// from the previous row; for example, headers A, A, B show it on rows 0
						// and 2. An empty header hides it.
						if (position == 0 || headerName != null && !headerName.equals(((User) getItem(position -
								1)).getHeader())) {
							if ("".equals(headerName)) {
								header.setVisibility(View.GONE);
							} else {
								header.setVisibility(View.VISIBLE);
								header.setText(headerName);
							}
						} else {
							header.setVisibility(View.GONE);
						}
						nameTextview.setText(username);
						if (unreadMsgView != null) {
							unreadMsgView.setVisibility(View.INVISIBLE);
						}
						if (!TextUtils.isEmpty(user.getAvatar())) {
							// The avatar URL is loaded with "x200.jpg" appended. Without an
							// avatar, UserUtils chooses the image by username.
							ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
						} else {
							UserUtils.setUserAvatar(TripWorkFlowCreateActivity.this, user.getUsername(), avatar);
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
						final User user = contactList.get(which);
						user.getNick();
						final String uname = user.getUsername();
						if ("审批人".equals(title)) {
							// Duplicates are rejected in both modes. In approver mode a second
							// pick is refused while one is set, so the current approver must first
							// be removed by tapping it in the grid.
							if (approvals.contains(uname)) {
								Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							if (approvals.size() == 1) {
								Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT)
										.show();
								return;
							}
							approvals.add(uname);
							approvalAdapter.notifyDataSetChanged();
						} else {
							if (notifies.contains(uname)) {
								Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							notifies.add(uname);
							relateAdapter.notifyDataSetChanged();
						}
					}
				}).show();
	}

	void showFileSelect() {
		// Uses request code 1001 for the permission check and opens nothing when checkPermissionX
		// returns false.
		if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return;
		}
		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		// The selector starts at the external storage directory with "/" as its root path, and
		// results come back through onActivityResult under REQUEST_CODE_SELECT_FILE.
		FileConfig fileConfig = new FileConfig();
		fileConfig.theme = 3;
		fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		fileConfig.rootPath = "/";
		intent.putExtra("fileConfig", fileConfig);
		this.startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	private void getAttachView(String key) {
		ImageView imageView = new ImageView(this);
		imageView.setPadding(5, 0, 5, 0);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setImageResource(R.drawable.chat_item_file);
		imageView.setTag(key);
		this.llAppCreateAttach.addView(imageView);
		imageView.setOnClickListener(new OnClickListener() {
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
				// Only the first path in the "result" list is attached.
				ArrayList<String> files = data.getStringArrayListExtra("result");
				String file = files.get(0);
				// The key is the current time in milliseconds as a decimal string. It identifies
				// the entry for later removal.
				String key = String.valueOf(new Date().getTime());
				paralmMap.put(key, new File(file));
				getAttachView(key);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Routes every registered view. Both time views pass their own id so selectDate knows
		// which field to fill.
		switch (v.getId()) {
		case R.id.tv_app_item_create_ok:
			submitApp();
			break;
		case R.id.tv_app_item_create_cancel:
			finish();
			break;
		case R.id.tv_app_item_create_start_time:
			selectDate(v.getId());
			break;
		case R.id.tv_app_item_create_end_time:
			selectDate(v.getId());
			break;
		case R.id.img_app_item_create_add_attach:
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

	/**
	 * Hides the soft keyboard, then hides the view that was passed in.
	 */
	public void setModeVoice(View view) {
		hideKeyboard();
		view.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag before destruction makes pending background callbacks skip dismissing
		// dialogs and finishing this activity.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void hideKeyboard() {
		// Hides the keyboard only when the window's soft input state is not already hidden and a
		// view holds focus, since the window token comes from that focused view.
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
		// The back key does nothing while isLoading is true.
		if (isLoading) {
			return;

		}
		super.onBackPressed();
	}

	/**
	 * Renders one of the activity's username lists as avatar-and-nick cells, and isApproval
	 * chooses between approvals and notifies.
	 */
	public class GridAdapter extends BaseAdapter {
		private int selectedPosition = -1;
		private boolean shape;
		private LayoutInflater inflater;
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

		/**
		 * Reads the outer list live, so callers must call notifyDataSetChanged after each add or
		 * remove.
		 */
		public int getCount() {
			if (isApproval) {
				return approvals.size();
			} else {
				return notifies.size();
			}
		}

		/**
		 * Returns null, and both item-click handlers work from the position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(TripWorkFlowCreateActivity.this).inflate(R.layout.selectitem,
						null);
				// Every cell gets a fixed size of 30 by 48 dp, converted to pixels through
				// DisplayUtil.
				convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(TripWorkFlowCreateActivity
						.this, 30), DisplayUtil.dip2px(TripWorkFlowCreateActivity.this, 48)));
				holder.image = (ImageView) convertView
						.findViewById(R.id.img_app_item);
				holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				String uname = "";
				if (isApproval) {
					uname = approvals.get(position);
				} else {
					uname = notifies.get(position);
				}
				// The stored username is used as the lookup id. When the user is missing, or has
				// no avatar or nick, a recycled cell keeps its previous image or text.
				User user = ChatSDK.Instance().getUserByUserId(uname);
				if (user != null) {
					if (!TextUtils.isEmpty(user.getAvatar()))
						ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
					if (!TextUtils.isEmpty(user.getNick()))
						holder.name.setText(user.getNick());
				}
			} catch (Throwable e) {
				// Any Throwable, including an OutOfMemoryError from image loading, shows a toast
				// and closes the whole activity.
				Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
				finish();
			}
			return convertView;
		}

		/**
		 * Caches the cell's image and name views in the convertView tag so recycled cells skip
		 * findViewById.
		 */
		public class ViewHolder {
			ImageView image;
			TextView name;
		}
	}
}
