/*
 * Builds and submits a work-task form. It creates a new task, or edits one when a TaskEntity
 * arrives under the "taskItem" extra. Three username lists (principals, participants, notifies)
 * each back one GridView through a GridAdapter: contacts are added from showApprovalDialog and
 * removed by tapping a grid cell. Picked files are kept in paralmMap and shown as icons in
 * llAppCreateAttach. On submit, a background thread joins each list with commas, uploads the
 * attachments and posts to the create or update endpoint, then reports on the UI thread only while
 * progressShow is still true.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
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
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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
import com.cytenix.chatoa4government.domain.TaskEntity;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.FileUploader;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.cytenix.chatoa4government.widget.DatePicker;
import com.cytenix.chatoa4government.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class WorkTaskCreateActivity extends BaseActivity implements
		OnClickListener, OnSeekBarChangeListener {
	private TextView titleTextView;
	/**
	 * Shared by all three time pickers. selectDate overwrites only the date, hour and minute
	 * fields, so the seconds and milliseconds stay at whatever they were when the activity was
	 * created.
	 */
	private Calendar currentDate = Calendar.getInstance();
	private InputMethodManager inputMethodManager;
	/**
	 * Read only by onBackPressed; while it is true, back presses are ignored.
	 */
	private boolean isLoading = false;
	private TextView tvStartTime, tvEndTime, tvNotifyTime;
	private EditText edtTitle, edtContent, edtProgress;
	private LinearLayout llAppCreateAttach;
	private SeekBar seekBar;
	/**
	 * The approval and part adapters are both built with isApproval true, so GridAdapter tells the
	 * part grid apart by comparing itself with partAdapter.
	 */
	GridView gvApproval, gvPart, gvRelate;
	GridAdapter approvalAdapter, partAdapter, relateAdapter;
	/**
	 * A non-null value switches the form into edit mode: onCreate pre-fills the views, and
	 * submitApp sends TASKID to the update endpoint instead of the create one.
	 */
	private TaskEntity itemDetail;
	/**
	 * Set true when a submit dialog opens, and cleared when that dialog is cancelled or the
	 * activity is destroyed. The UI-thread callbacks return early when it is false, so a cancelled
	 * submit neither dismisses the dialog nor finishes the activity.
	 */
	private boolean progressShow;
	/**
	 * Keys are millisecond timestamp strings made in onActivityResult, and values are the picked
	 * Files. getAttachView tags each icon with the same key, so removing an icon also removes its
	 * file from the upload.
	 */
	private Map<String, Object> paralmMap = new HashMap<String, Object>();
	public static final int REQUEST_CODE_SELECT_FILE = 100;
	/**
	 * These hold the picked times in milliseconds, but submitApp sends the displayed text of the
	 * time views rather than these values.
	 */
	private long startTime, endTime, notifyTime;
	/**
	 * Holds usernames, either from showApprovalDialog or split from the edited task's comma list.
	 * Its order is the order of the grid cells.
	 */
	private List<String> principals = new ArrayList<String>();
	private List<String> participants = new ArrayList<String>();
	private List<String> notifies = new ArrayList<String>();
	private String title;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_worktask_create);
		// Read before initViews, because initViews copies it into the header view.
		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListener();
		// Read after initViews and initListener, since the edit pre-fill below needs the views and
		// adapters to exist.
		itemDetail = (TaskEntity) getIntent().getSerializableExtra("taskItem");
		if (itemDetail != null) {
			((TextView) findViewById(R.id.tv_app_item_create_ok))
					.setText("修改任务");
			edtTitle.setText(itemDetail.title);
			edtContent.setText(itemDetail.content);
			// When the value changes, setProgress calls onProgressChanged, which mirrors it into
			// edtProgress.
			seekBar.setProgress(itemDetail.percent.intValue());
			// Only the text is filled here; startTime, endTime and notifyTime stay 0 unless a
			// picker is used.
			tvStartTime.setText(StringUtils.timeString(itemDetail.startTime));
			tvEndTime.setText(StringUtils.timeString(itemDetail.endTime));
			tvNotifyTime.setText(StringUtils
					.timeString(itemDetail.notificationTime));
			if (!StringUtils.isEmpty(itemDetail.principal)) {
				// For example, "u1,u2" gives two entries; the grid is refreshed only when at least
				// one was added.
				String[] s = itemDetail.principal.split(",");
				if(s!=null)
				{
					for(int i=0;i<s.length;i++)
					{
						principals.add(s[i]);
					}
					if(principals.size()>0){
						approvalAdapter.notifyDataSetChanged();
					}
				}
			}
			if (!StringUtils.isEmpty(itemDetail.participants)) {
				String[] s = itemDetail.participants.split(",");
				if(s!=null)
				{
					for(int i=0;i<s.length;i++)
					{
						participants.add(s[i]);
					}
					if(participants.size()>0){
						partAdapter.notifyDataSetChanged();
					}
				}
			}
			if (!StringUtils.isEmpty(itemDetail.copytos)) {
				String[] s = itemDetail.copytos.split(",");
				if(s!=null)
				{
					for(int i=0;i<s.length;i++)
					{
						notifies.add(s[i]);
					}
					if(notifies.size()>0){
						relateAdapter.notifyDataSetChanged();
					}
				}
			}

			// Each entry is shown as a file icon that opens a download on tap; when there are no
			// attachments, the strip is hidden.
			List<String> files = itemDetail.attachs;
			if (files != null && files.size() > 0) {
				for (int i = 0; i < files.size(); i++) {
					ImageView imageView = getImageView(files.get(i));
					imageView.setImageResource(R.drawable.chat_item_file);
					llAppCreateAttach.addView(imageView);
				}
			} else {
				llAppCreateAttach.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The path is split on a literal '|' (a character class in the regex). The tap handler reads
	 * the first three fields as remote path, name and size, so a path with fewer fields throws
	 * when tapped.
	 */
	private ImageView getImageView(final String  path) {
		ImageView img = new ImageView(this);
		img.setScaleType(ScaleType.CENTER_INSIDE);
		img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String value[] = path.split("[|]");
				Intent intent = new Intent(WorkTaskCreateActivity.this,
						DownloadFileActivity.class);
				intent.putExtra("remoteUrl",
						(value[0].contains("http://")) ?  value[0] : "http://"
								+ ChatSDK.Instance().getServerIp() + ":55555/" + value[0]);
				intent.putExtra("name", value[1]);
				intent.putExtra("size", value[2]);
				startActivity(intent);
			}
		});
		return img;
	}

	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_app_item_create_head);
		tvStartTime = (TextView) findViewById(R.id.tv_app_item_create_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_app_item_create_end_time);
		tvNotifyTime = (TextView) findViewById(R.id.tv_app_item_notify_time);
		edtTitle = (EditText) findViewById(R.id.edt_app_item_title);
		edtContent = (EditText) findViewById(R.id.edt_app_item_content);
		edtProgress = (EditText) findViewById(R.id.et_pressure);
		// The progress field is display-only; the seek bar is the input, and onProgressChanged
		// writes its value here.
		edtProgress.setCursorVisible(false);
		edtProgress.setFocusable(false);
		edtProgress.setFocusableInTouchMode(false);
		seekBar = (SeekBar) findViewById(R.id.sb_pressure);
		seekBar.setOnSeekBarChangeListener(this);

		gvApproval = (GridView) findViewById(R.id.gv_approval);
		// A fully transparent selector hides the press highlight on grid cells.
		gvApproval.setSelector(new ColorDrawable(0x00000000));
		gvPart = (GridView) findViewById(R.id.gv_part);
		gvPart.setSelector(new ColorDrawable(0x00000000));
		gvRelate = (GridView) findViewById(R.id.gv_relate);
		gvRelate.setSelector(new ColorDrawable(0x00000000));
		approvalAdapter = new GridAdapter(this, true);
		gvApproval.setAdapter(approvalAdapter);
		gvApproval.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// The position is captured as final, so the positive button removes that index
				// from principals and refreshes the grid; the negative button does nothing.
				new AlertDialog.Builder(WorkTaskCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										principals.remove(position);
										approvalAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).show().setCanceledOnTouchOutside(true);

			}

		});
		// This adapter is built with isApproval true like the approval one; GridAdapter tells them
		// apart by identity.
		partAdapter = new GridAdapter(this, true);
		gvPart.setAdapter(partAdapter);
		gvPart.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				new AlertDialog.Builder(WorkTaskCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										participants.remove(position);
										partAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).show().setCanceledOnTouchOutside(true);

			}

		});
		// Built with isApproval false, so it reads the notifies list.
		relateAdapter = new GridAdapter(this, false);
		gvRelate.setAdapter(relateAdapter);
		gvRelate.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {

				new AlertDialog.Builder(WorkTaskCreateActivity.this)
						.setTitle("确认删除吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										notifies.remove(position);
										relateAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show().setCanceledOnTouchOutside(true);

			}

		});

		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_app_create_attach);
		// A missing "title" extra leaves the header empty.
		titleTextView.setText(title);
	}

	private void initListener() {
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		tvNotifyTime.setOnClickListener(this);
		findViewById(R.id.tv_app_item_create_cancel).setOnClickListener(this);
		findViewById(R.id.tv_app_item_create_ok).setOnClickListener(this);
		findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
		findViewById(R.id.img_part_add).setOnClickListener(this);
		findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
		findViewById(R.id.img_app_item_create_add_attach).setOnClickListener(
				this);
	}

	/**
	 * The id of the tapped time view decides which field and label receive the picked value, as
	 * routed by onClick.
	 */
	public void selectDate(final int id) {
		final CommonDialog dialog = new CommonDialog(
				WorkTaskCreateActivity.this, R.style.AiTheme_Light);
		dialog.setContentView(R.layout.date_time_select);
		dialog.init(WorkTaskCreateActivity.this);

		final DatePicker datePicker = (DatePicker) dialog
				.findViewById(R.id.datePicker);

		final TimePicker timePicker = (TimePicker) dialog
				.findViewById(R.id.timePicker);
		Button btn = (Button) dialog.findViewById(R.id.get_time_btn);

		btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed first; the picker views can still be read after it closes.
				dialog.cancel();

				currentDate.set(Calendar.YEAR, datePicker.getYear());
				currentDate.set(Calendar.MONTH, datePicker.getMonth());
				currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());

				currentDate.set(Calendar.HOUR_OF_DAY,
						timePicker.getHourOfDay());
				currentDate.set(Calendar.MINUTE, timePicker.getMinute());
				// Any other id still updates currentDate but changes no field.
				if (id == R.id.tv_app_item_create_start_time) {
					startTime = currentDate.getTimeInMillis();
					tvStartTime
							.setText(StringUtils.timeString(currentDate
									.getTimeInMillis()));
				} else if (id == R.id.tv_app_item_create_end_time) {
					endTime = currentDate.getTimeInMillis();
					tvEndTime.setText(StringUtils.timeString(currentDate
							.getTimeInMillis()));
				} else if (id == R.id.tv_app_item_notify_time) {
					notifyTime = currentDate.getTimeInMillis();
					tvNotifyTime.setText(StringUtils.timeString(currentDate
							.getTimeInMillis()));
				}

			}
		});
		dialog.show();
	}

	private void submitApp() {
		// This local variable shadows the title field, which holds the intent's header text.
		String title = edtTitle.getText().toString();

		// The task name is the only required field; an empty name stops the submit before any
		// dialog or thread starts.
		if (StringUtils.isEmpty(title)) {
			Toast.makeText(this, "请输入任务名称", Toast.LENGTH_SHORT).show();
			return;
		}
		if (itemDetail != null) {
			progressShow = true;
			// Touching outside does not close the dialog, but the back key cancels it, which
			// clears progressShow.
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					progressShow = false;
				}
			});
			pd.setMessage("正在修改任务...");
			pd.show();
			// The network work runs off the UI thread; every UI change is posted back with
			// runOnUiThread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					// TASKID is sent only in edit mode, to identify the task being updated.
					nameValuePairs.add(new BasicNameValuePair("TASKID",
							String.valueOf(itemDetail.taskId)));
					// Each optional time is sent only when its label has text, using the displayed
					// string rather than the millisecond fields.
					if (!StringUtils.isEmpty(tvStartTime.getText().toString()))
						nameValuePairs.add(new BasicNameValuePair("STARTTIME",
								tvStartTime.getText().toString()));
					if (!StringUtils.isEmpty(tvEndTime.getText().toString()))
						nameValuePairs.add(new BasicNameValuePair("ENDTIME",
								tvEndTime.getText().toString()));
					if (!StringUtils.isEmpty(tvNotifyTime.getText().toString()))
						nameValuePairs.add(new BasicNameValuePair(
								"NOTIFICATIONTIME", tvNotifyTime.getText()
										.toString()));
					nameValuePairs.add(new BasicNameValuePair("TASKNAME",
							edtTitle.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("TASKCONTENT",
							edtContent.getText().toString()));
					if (!StringUtils.isEmpty(edtProgress.getText().toString()))
						nameValuePairs.add(new BasicNameValuePair("PERCENT",
								edtProgress.getText().toString()));
					String ID = "",NAME = "";

					// The list is joined with commas: for example, [a, b, c] gives "a,b,c". An
					// empty list still sends the key with an empty value.
					for (int i = 0; i < principals.size(); i++) {
						NAME = principals.get(i);
						if (i == 0)
							ID = NAME;
						else
							ID = ID + "," + NAME;
					}
					nameValuePairs
							.add(new BasicNameValuePair("PRINCIPAL", ID));

					ID = "";
					NAME = "";
					for (int i = 0; i < participants.size(); i++) {
						NAME = participants.get(i);
						if (i == 0)
							ID = NAME;
						else
							ID = ID + "," + NAME;
					}
					nameValuePairs.add(new BasicNameValuePair("PARTICIPANTS",
							ID));

					ID = "";
					NAME = "";
					for (int i = 0; i < notifies.size(); i++) {
						NAME = notifies.get(i);
						if (i == 0)
							ID = NAME;
						else
							ID = ID + "," + NAME;
					}
					nameValuePairs.add(new BasicNameValuePair("COPYTO", ID));
					// A null result means the upload failed; uploadAttachs has already dismissed
					// the dialog and shown a toast, so the thread just stops.
					String attach = uploadAttachs(pd);
					if (attach == null)
						return;
					nameValuePairs.add(new BasicNameValuePair("ATTACH", attach));
					final HttpRequestionState state = HTTPUtil
							.HTTPRequstionWrapper4OA(
									"restapi/task/update",
									nameValuePairs, false);
					// Success depends on the state returned by the wrapper call; on failure its
					// error text is shown as the toast.
					if (state.getState()) {
						
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// After a cancel, the result is dropped silently and the activity
								// stays open.
								if (!progressShow)
									return;
								pd.dismiss();
								Toast.makeText(WorkTaskCreateActivity.this,
										"修改任务成功", Toast.LENGTH_SHORT).show();
								// The activity closes only on success; on failure the form stays
								// filled so the user can retry.
								finish();
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!progressShow)
									return;
								pd.dismiss();
								Toast.makeText(WorkTaskCreateActivity.this, state.getErrInfo(),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		} else {
			// The create path mirrors the update path, but without TASKID, with a different
			// endpoint and with different messages.
			progressShow = true;
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					progressShow = false;
				}
			});
			pd.setMessage("正在创建任务...");
			pd.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					// Same optional-field rule as in the update path: times and percent are sent
					// only when their text is non-empty.
					if (!StringUtils.isEmpty(tvStartTime.getText().toString()))
						nameValuePairs.add(new BasicNameValuePair("STARTTIME",
								tvStartTime.getText().toString()));
					if (!StringUtils.isEmpty(tvEndTime.getText().toString()))
						nameValuePairs.add(new BasicNameValuePair("ENDTIME",
								tvEndTime.getText().toString()));
					if (!StringUtils.isEmpty(tvNotifyTime.getText().toString()))
						nameValuePairs.add(new BasicNameValuePair(
								"NOTIFICATIONTIME", tvNotifyTime.getText()
										.toString()));
					nameValuePairs.add(new BasicNameValuePair("TASKNAME",
							edtTitle.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("TASKCONTENT",
							edtContent.getText().toString()));
					if (!StringUtils.isEmpty(edtProgress.getText().toString()))
						nameValuePairs.add(new BasicNameValuePair("PERCENT",
								edtProgress.getText().toString()));
					String ID = "",NAME = "";

					// The same comma join as in the update path, repeated for each of the three
					// lists.
					for (int i = 0; i < principals.size(); i++) {
						NAME = principals.get(i);
						if (i == 0)
							ID  = NAME;
						else
							ID = ID + "," + NAME;
					}
					nameValuePairs
							.add(new BasicNameValuePair("PRINCIPAL", ID));

					ID = "";
					NAME = "";
					for (int i = 0; i < participants.size(); i++) {
						NAME = participants.get(i);
						if (i == 0)
							ID  = NAME;
						else
							ID = ID + "," + NAME;
					}
					nameValuePairs.add(new BasicNameValuePair("PARTICIPANTS",
							ID));

					ID = "";
					NAME = "";
					for (int i = 0; i < notifies.size(); i++) {
						NAME = notifies.get(i);
						if (i == 0)
							ID = NAME;
						else
							ID = ID + "," + NAME;
					}
					nameValuePairs.add(new BasicNameValuePair("COPYTO", ID));
					// The same failure handling as in the update path: a null result has already
					// been reported, so the thread returns.
					String attach = uploadAttachs(pd);
					if (attach == null)
						return;
					nameValuePairs.add(new BasicNameValuePair("ATTACH", attach));
					final HttpRequestionState state = HTTPUtil
							.HTTPRequstionWrapper4OA(
									"restapi/task/create",
									nameValuePairs, false);
					if(state.getState()){
						
						// The same progressShow guard as in the update path keeps a cancelled or
						// destroyed screen from being dismissed or finished.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!progressShow)
									return;
								pd.dismiss();
								Toast.makeText(WorkTaskCreateActivity.this,
										"分配任务成功", Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					}else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!progressShow)
									return;
								pd.dismiss();
								Toast.makeText(WorkTaskCreateActivity.this, state.getErrInfo(),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Each instance shows one of the three username lists. getCount and getView pick the list by
	 * the same rule: the part grid by identity, then isApproval for principals, otherwise
	 * notifies.
	 */
	public class GridAdapter extends BaseAdapter {
		private int selectedPosition = -1;
		private LayoutInflater inflater;// 动态布局映射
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

		private boolean shape;

		public int getCount() {
			// This identity check must come first, because partAdapter was also built with
			// isApproval true.
			if (this == partAdapter)
				return participants.size();
			if (isApproval)
				return principals.size();
			else
				return notifies.size();

		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Cells are recycled through a ViewHolder stored as the view tag, and each new cell is
		 * sized to 30 by 48 dp.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater
						.from(WorkTaskCreateActivity.this).inflate(R.layout.selectitem,
								null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.img_app_item);
				holder.name = (TextView) convertView
						.findViewById(R.id.txt_app_item);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						DisplayUtil
								.dip2px(WorkTaskCreateActivity.this, 30), DisplayUtil
								.dip2px(WorkTaskCreateActivity.this, 48));
				convertView.setLayoutParams(param);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				String userId = "";
				// The list is picked by the same rule as getCount, so the position is always
				// within that list's size.
				if (this == partAdapter)
					userId = participants.get(position);
				else if (isApproval)
					userId = principals.get(position);
				else
					userId = notifies.get(position);
				// When no user is found for the id, or the user has no avatar or nick, the cell's
				// image and name are not set for this position.
				User user = ChatSDK.Instance().getUserByUserId(userId);
				if (user != null) {

					if (!TextUtils.isEmpty(user.getAvatar())) {
						// A "x200.jpg" suffix is appended to the avatar value before it is passed
						// to the image loader.
						ImageLoader.getInstance().displayImage(
								user.getAvatar() + "x200.jpg", holder.image);
					}

					if (!(TextUtils.isEmpty(user.getNick())))
						holder.name.setText(user.getNick());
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

	};

	/**
	 * Shows every user known to ChatSDK in a picker dialog. The title string passed by onClick
	 * decides which list the chosen user joins.
	 */
	private void showApprovalDialog(final String title) {
		final List<User> contactList = new ArrayList<User>();
		Collection<User> user = ChatSDK.Instance().getAllUsers().values();

		// The list is a snapshot taken when the dialog opens; its order follows the values
		// collection of getAllUsers.
		contactList.addAll(user);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setAdapter(new BaseAdapter() {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(
									WorkTaskCreateActivity.this,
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
						final User item = (User) getItem(position);
						if (item == null)
							return convertView;
						// The nick is preferred as the shown name, with the username as the
						// fallback.
						String username = item.getNick();
						if (TextUtils.isEmpty(username))
							username = item.getUsername();
						String header = item.getHeader();
						// A header is shown on the first row and wherever it differs from the
						// previous row's header. For example, headers A, A, B are shown on rows 0
						// and 2. An empty header is hidden, and a null header is hidden on every
						// row but the first.
						if (position == 0
								|| header != null
								&& !header.equals(((User) getItem(position - 1))
										.getHeader())) {
							if ("".equals(header)) {
								headerTextview.setVisibility(View.GONE);
							} else {
								headerTextview.setVisibility(View.VISIBLE);
								headerTextview.setText(header);
							}
						} else {
							headerTextview.setVisibility(View.GONE);
						}

						nameTextview.setText(username);

						// Any unread-count badge in the reused contact row is hidden in this
						// picker.
						if (unreadMsgView != null)
							unreadMsgView.setVisibility(View.INVISIBLE);

						String avatarUrl = item.getAvatar();
						// Users without an avatar value get their image from UserUtils instead.
						if (!TextUtils.isEmpty(avatarUrl))
							ImageLoader.getInstance().displayImage(
									avatarUrl + "x200.jpg", avatar);
						else
							UserUtils.setUserAvatar(
									WorkTaskCreateActivity.this,
									item.getUsername(), avatar);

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
						// The username, not the nick, is stored, because GridAdapter later looks
						// users up by this id.
						User user = contactList.get(which);
						String nick = user.getNick();
						String username = user.getUsername();
						// The title is matched against the same strings that onClick passes; any
						// other title, including the third one, falls through to notifies.
						if ("任务责任人".equals(title)) {
							// A duplicate is rejected with a toast, so each list holds each
							// username at most once.
							if (principals.contains(username)) {
								Toast.makeText(getApplicationContext(),
										"已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							principals.add(username);
							approvalAdapter.notifyDataSetChanged();
						} else if ("任务参与者".equals(title)) {
							if (participants.contains(username)) {
								Toast.makeText(getApplicationContext(),
										"已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							participants.add(username);
							partAdapter.notifyDataSetChanged();
						} else {
							if (notifies.contains(username)) {
								Toast.makeText(getApplicationContext(),
										"已添加过该人", Toast.LENGTH_SHORT).show();
								return;
							}
							notifies.add(username);
							relateAdapter.notifyDataSetChanged();
						}
					}
				}).show();
	}

	void showFileSelect() {
		// When the storage permission check fails, the method returns without opening the file
		// selector.
		if (!PermissionTool.checkPermissionX(this, 1001,
				Manifest.permission.READ_EXTERNAL_STORAGE))
			return;
		Intent intent = new Intent(getApplicationContext(),
				FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		// 设置模式
		fileConfig.theme = 3;
		// The selector opens at the external storage directory, with "/" as its root.
		fileConfig.startPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		fileConfig.rootPath = "/";
		intent.putExtra("fileConfig", fileConfig);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	/**
	 * Uploads the picked files, as the calendar form does, as FileUploader.uploadAll joins them.
	 * After a failed upload it shows the network error and returns null.
	 */
	private String uploadAttachs(final ProgressDialog pd) {
		// Runs on the submit background thread, so the failure dialog and toast are posted with
		// runOnUiThread. The returned string is sent as the ATTACH value.
		String attach = FileUploader.uploadAll(paralmMap.values());
		if (attach == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					pd.dismiss();
					Toast.makeText(WorkTaskCreateActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
				}
			});
		}
		return attach;
	}

	/**
	 * Adds a removable icon for a newly picked file; the key stored as the tag links the icon to
	 * its paralmMap entry.
	 */
	private void getAttachView(final String key) {
		ImageView imageView = new ImageView(this);
		imageView.setPadding(5, 0, 5, 0);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setImageResource(R.drawable.chat_item_file);
		imageView.setTag(key);
		llAppCreateAttach.addView(imageView);
		// Shown again here because the edit pre-fill hides the strip when the task had no
		// attachments.
		llAppCreateAttach.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the map entry keeps the file out of the next upload; removing the view
				// drops its icon.
				paralmMap.remove(v.getTag());
				llAppCreateAttach.removeView(v);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_FILE) {
				// Only the first returned path is used. The key is the current time in
				// milliseconds, so two picks in the same millisecond would share a key and the
				// second would replace the first in the map.
				ArrayList<String> list = data.getStringArrayListExtra("result");
				String path = list.get(0);
				String k = String.valueOf((new Date()).getTime());
				paralmMap.put(k, new File(path));
				getAttachView(k);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Routes clicks by view id: the three time labels open the picker, and the three add
		// buttons open the contact dialog with the title that selects the target list.
		int i = v.getId();

		if (i == R.id.tv_app_item_create_start_time
				|| i == R.id.tv_app_item_create_end_time
				|| i == R.id.tv_app_item_notify_time) {
			selectDate(i);
		} else if (i == R.id.tv_app_item_create_cancel) {
			finish();
		} else if (i == R.id.tv_app_item_create_ok) {
			submitApp();
		} else if (i == R.id.img_cost_approval_add) {
			showApprovalDialog("任务责任人");
		} else if (i == R.id.img_part_add) {
			showApprovalDialog("任务参与者");
		} else if (i == R.id.img_cost_relate_add) {
			showApprovalDialog("任务知会者");
		} else if (i == R.id.img_app_item_create_add_attach) {
			showFileSelect();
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
		// Clearing the flag makes pending submit callbacks skip dismiss and finish once the
		// activity is being destroyed.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void hideKeyboard() {
		// The keyboard is hidden only when the window's soft input mode isn't the hidden state and
		// some view holds focus, since the window token comes from that view.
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
		if (isLoading) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// This runs for both user drags and programmatic setProgress, so edtProgress always shows
		// the current seek value.
		edtProgress.setText(String.valueOf(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
