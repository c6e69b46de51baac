/*
 * Shows one task received through the intent extra "appItem". initViews fills the header, the
 * people lists, times, progress, attachment icons and the action-bar visibility from that
 * TaskEntity. getAppDetail and getTaskImportant fetch the task's comments and its important mark
 * on background threads and post the results back with runOnUiThread. onCreate and onNewIntent run
 * the same sequence, so a reused instance redraws for the new task. The buttons lead to editing,
 * commenting, downloading an attachment, turning off notifications and toggling the important
 * mark. The progressShow flag, cleared in onDestroy, makes the loading and toggle callbacks skip
 * their UI work once the screen is destroyed.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.TaskCommentListItem;
import com.cytenix.chatoa4government.domain.TaskEntity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkTaskDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout app_item_detail_approval_layout;
	private MyListView listView;
	private TextView tv_app_item_detail_approval;
	private TextView tv_app_item_detail_part;
	private TextView tv_app_item_detail_copyto;
	private ImageView ivAppDetailImageView;
	private TextView tvAppDetailUsername;
	private TextView tvAppDetailCreateTime;
	private TextView tvAppDetailTaskTitle;
	private TextView tvAppDetailTaskContent;
	private TextView tvAppDetailTaskStartTime;
	private TextView tvAppDetailTaskEndTime;
	private TextView tvAppDetailTaskPercent;
	private TextView tvAppDetailTaskNotifyTime;
	private LinearLayout llAppDetailAttach;
	
	/**
	 * Task being shown. It is replaced on each new intent, and the no-notify handler sets its
	 * status to 2 so the owner check in initViews hides that button on a later redraw.
	 */
	private TaskEntity itemDetail;
	private TextView tv_comment;
	private TextView tv_edit;
	private TextView tv_nonotify;
	private TextView tv_divider1;
	private TextView tv_divider2;
	private Button importantButton;
	private InputMethodManager inputMethodManager;
	/**
	 * Request codes for activities started from here; onActivityResult closes this screen when any
	 * of them returns RESULT_OK.
	 */
	public static final int REQUEST_CODE_NONOTIFY=100;
	public static final int REQUEST_CODE_EDIT=101;
	public static final int REQUEST_CODE_COMMENT=102;
	/**
	 * Set true when a comment load starts and false in onDestroy; UI callbacks that check it
	 * return early instead of dismissing a dialog whose window is gone.
	 */
	private boolean progressShow;
	/**
	 * Single list instance shared by reference with each adapter built in initViews, so clearing
	 * and refilling it in place changes what the list view shows.
	 */
	private List<TaskCommentListItem> commentList = new ArrayList<TaskCommentListItem>();
	
	/**任务评价适配器**/
	private WorkTaskCommentListAdapter adapter;
	/**
	 * Mirrors the server's important mark. It is written from background threads after a
	 * successful request and read by important() to choose between saving and deleting.
	 */
	private Boolean isImportant = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worktask_detail);
		// The activity cannot work without the task, so a missing extra closes it before any view
		// code dereferences itemDetail.
		this.itemDetail =(TaskEntity)getIntent().getSerializableExtra("appItem");
		if (itemDetail==null) {
			finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
		initViews();
		getTaskImportant();
		getAppDetail();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent() returns the launching intent unless it is replaced here, so without this
		// call the old task would be read again.
		setIntent(intent);
		this.itemDetail =(TaskEntity)getIntent().getSerializableExtra("appItem");
		if (itemDetail==null) {
			finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
		initViews();
		getTaskImportant();
		getAppDetail();
	}
	
	/**
	 * 遍历子view，设置适配器
	 */
	private void initViews() {
		TextView tv_head = (TextView)findViewById(R.id.tv_app_item_detail_head);
		tv_head.setText("任务详情");
		tv_comment = (TextView)findViewById(R.id.tv_comment);
		tv_comment.setOnClickListener(this);
		tv_nonotify = (TextView)findViewById(R.id.tv_nonotify);
		tv_nonotify.setOnClickListener(this);
		tv_edit = (TextView)findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
		tv_divider1 = (TextView)findViewById(R.id.tv_divider1);
		tv_divider2 = (TextView)findViewById(R.id.tv_divider2);
		llAppDetailAttach = (LinearLayout)findViewById(R.id.ll_app_item_detail_attach);
		importantButton = (Button)findViewById(R.id.btn_important);
		ivAppDetailImageView = (ImageView)findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
		tvAppDetailTaskTitle = (TextView) findViewById(R.id.tv_app_item_tasktitle);
		tvAppDetailTaskContent = (TextView)findViewById(R.id.tv_app_item_taskcontent);
		tvAppDetailTaskPercent = (TextView)findViewById(R.id.tv_app_item_taskprogress);
		tvAppDetailTaskStartTime = (TextView)findViewById(R.id.tv_app_item_start_time);
		tvAppDetailTaskEndTime = (TextView)findViewById(R.id.tv_app_item_end_time);
		tvAppDetailTaskNotifyTime = (TextView)findViewById(R.id.tv_app_item_notify_time);
		tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_part = (TextView) findViewById(R.id.tv_app_item_detail_part);
		// If the user is not known locally, the raw user id is shown as the name. The avatar URL
		// gets "x200.jpg" appended before loading.
		User user = ChatSDK.Instance().getUserByUserId(itemDetail.userId);
		if (user != null) {
			if (!TextUtils.isEmpty(user.getAvatar())) {
				ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg",ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(user.getNick());
		} else {
			tvAppDetailUsername.setText(itemDetail.userId);
		}
		tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);
		if (!StringUtils.isEmpty(itemDetail.principal)) {
			// Builds a "、"-joined name list, using the nick when the lookup succeeds and the bare
			// id otherwise. Example: "a,b" where only a is known as nick N gives "责任人:N、b". If the
			// field is empty, the label keeps its layout text. The two loops below follow the same
			// pattern.
			String[] principal = itemDetail.principal.split(",");
			String string= "";
			for (int i = 0; i < principal.length; i++) {
				String userId = principal[i];
				user = ChatSDK.Instance().getUserByUserId(userId);
				if (i==0) {
					if (user!=null) {
						string = user.getNick();
					}else {
						string = userId;
					}
				}else {
					if (user!=null) {
						string = string +"、"+user.getNick();
					}else {
						string = string + "、" +userId;
					}
				}
			}
			tv_app_item_detail_approval.setText("责任人:"+string);
		}
		if (!StringUtils.isEmpty(itemDetail.participants)) {
			String[] participants = itemDetail.participants.split(",");
			String string= "";
			for (int i = 0; i < participants.length; i++) {
				String userId = participants[i];
				user = ChatSDK.Instance().getUserByUserId(userId);
				if (i==0) {
					if (user!=null) {
						string = user.getNick();
					}else {
						string = userId;
					}
				}else {
					if (user!=null) {
						string = string +"、"+user.getNick();
					}else {
						string = string + "、" +userId;
					}
				}
			}
			tv_app_item_detail_part.setText("参与人:"+string);
		}
		if (!StringUtils.isEmpty(itemDetail.copytos)) {
			String[] copyTo = itemDetail.copytos.split(",");
			String string= "";
			for (int i = 0; i < copyTo.length; i++) {
				String userId = copyTo[i];
				user = ChatSDK.Instance().getUserByUserId(userId);
				if (i==0) {
					if (user!=null) {
						string = user.getNick();
					}else {
						string = userId;
					}
				}else {
					if (user!=null) {
						string = string +"、"+user.getNick();
					}else {
						string = string + "、" +userId;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送人:"+string);
		}
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.createTime));
		tvAppDetailTaskTitle.setText("任务标题:"+itemDetail.title);
		tvAppDetailTaskContent.setText("任务内容:"+itemDetail.content);
		// percent is a nullable Integer, so it is null-checked before unboxing. null shows 0%, 100
		// shows the completed text, and any other value is printed as "N%".
		if (itemDetail.percent!=null && itemDetail.percent == 100) {
			tvAppDetailTaskPercent.setText("任务进度:已完成");
		}else {
			if (itemDetail.percent==null) {
				tvAppDetailTaskPercent.setText("任务进度:0%");
			}else {
				tvAppDetailTaskPercent.setText("任务进度:"+itemDetail.percent+"%");
			}
		}
		// Any exception from formatting a time is swallowed, which leaves that label with its
		// previous text instead of crashing the screen.
		try {
			tvAppDetailTaskStartTime.setText("开始时间:"+StringUtils.timeString(itemDetail.startTime));
		}catch (Exception e) {
		}
		try {
			tvAppDetailTaskEndTime.setText("结束时间:"+StringUtils.timeString(itemDetail.endTime));
		}catch (Exception e) {
		}
		try {
			tvAppDetailTaskNotifyTime.setText("提醒时间:"+StringUtils.timeString(itemDetail.notificationTime));
		}catch (Exception e) {
		}
		List<String> attachs = itemDetail.attachs;
		// The container is cleared first because initViews runs again on each new intent. Without
		// this, icons from the earlier task would pile up.
		llAppDetailAttach.removeAllViews();
		llAppDetailAttach.setVisibility(View.VISIBLE);
		if (attachs!=null&&attachs.size()>0) {
			for (int i = 0; i < attachs.size(); i++) {
				// Each entry becomes a generic file icon whose click opens the download screen for
				// that entry.
				ImageView imageView = getImageView(attachs.get(i)); // 添加文件图片
				//设置文件图标
				imageView.setImageResource(R.drawable.chat_item_file);
				llAppDetailAttach.addView(imageView);
			}
		}else {
			llAppDetailAttach.setVisibility(View.GONE);
		}
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		// A new adapter wraps the same commentList, so comments already loaded stay visible until
		// getAppDetail replaces them.
		adapter = new WorkTaskCommentListAdapter(this, commentList);
		//设置适配器
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Only the task's creator sees the no-notify action, and only while status is not 2. Other
		// users lose edit, no-notify and both dividers. In the owner branch, tv_edit and
		// tv_divider2 are left as they are.
		if (itemDetail.userId.equals(ChatSDK.getCurrentUser())) {
			if (itemDetail.status==2) {
				tv_divider1.setVisibility(View.GONE);
				tv_nonotify.setVisibility(View.GONE);
			} else {
				tv_divider1.setVisibility(View.VISIBLE);
				tv_nonotify.setVisibility(View.VISIBLE);
			}
		} else {
			tv_divider1.setVisibility(View.GONE);
			tv_divider2.setVisibility(View.GONE);
			tv_edit.setVisibility(View.GONE);
			tv_nonotify.setVisibility(View.GONE);
		}
	}

	private void getAppDetail() {
		progressShow = true;
		// The dialog is not cancelable, so the user waits until one of the three callbacks below
		// dismisses it.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("TASKID", String.valueOf(itemDetail.taskId)));
				HttpRequestionState HTTPRequstionWrapper4OA= HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/listByTaskId", params , false);
				if (HTTPRequstionWrapper4OA.getState()) {
					try {
						// Each element of "obj" must carry ID, TASKID, USER_ID, COMMENTS and
						// CREATETIME. getString throws on a missing key and parseLong throws on a
						// non-numeric value, and either sends the whole batch to the catch, where
						// only the dialog is dismissed.
						JSONArray arry = HTTPRequstionWrapper4OA.jsonObject.getJSONArray("obj");
						final List<TaskCommentListItem> myStartlist = new ArrayList<TaskCommentListItem>();
						for (int i = 0; i < arry.length(); i++) {
							JSONObject obj = (JSONObject) arry.get(i);
							String id = obj.getString("ID");
							String taskId = obj.getString("TASKID");
							String userId = obj.getString("USER_ID");
							String comments = obj.getString("COMMENTS");
							String createTime = obj.getString("CREATETIME");
							List<String> attachs = new ArrayList<>();
							// ATTACH is optional. A null, missing or empty value leaves the
							// comment with an empty attachment list, and otherwise it is split on
							// commas.
							if (!obj.isNull("ATTACH")) {
								String attach = obj.optString("ATTACH");
								if(!org.apache.commons.lang3.StringUtils.isEmpty(attach )){
									String[] split = attach.split(",");
									for (int j = 0; j < split.length; j++) {
										attachs.add(split[j]);
									}
								}
							}
							final TaskCommentListItem item = new TaskCommentListItem();
							item.id = id;
							item.taskId = Long.parseLong(taskId);
							item.userId = userId;
							item.content = comments;
							item.setAttachments(attachs); // 添加文件列表
							// CREATETIME is epoch milliseconds. Wrapping it in a Date and calling
							// getTime returns the same number, so "1500000000000" is stored as
							// 1500000000000.
							item.setCreateTime(new Date(Long.parseLong(createTime)).getTime());
							myStartlist.add(item);
						}
						// Work that touches views or commentList is posted to the UI thread, since
						// the adapter reads that list there.
						runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								// commentList persists across loads and is shared with the
								// adapter, so it is cleared before the new comments go in.
								commentList.clear();
								commentList.addAll(myStartlist);
								adapter.setApplicationItems(commentList);
								adapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						// A parse failure only dismisses the dialog, so the comment list keeps its
						// earlier contents.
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
					// When the request reports failure, the dialog is dismissed and nothing else
					// changes.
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
	 * Creates an icon for one attachment descriptor. The descriptor is expected to hold at least
	 * three "|"-separated parts: location, file name and size.
	 */
	private ImageView getImageView(final String data) {
		ImageView imageView = new ImageView(this); // 添加文件图片
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// "|" is a regex alternation operator, so it is wrapped in a character class to
				// split on the literal bar.
				String[] split = data.split("[|]");
				//跳转到下载界面
				Intent intent = new Intent(WorkTaskDetailActivity.this, DownloadFileActivity.class);
				intent.putExtra("remoteUrl", split[0].contains("http://") ? split[0] : "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + split[0]);
				intent.putExtra("name", split[1]);
				intent.putExtra("size", split[2]);
				startActivity(intent);
			}
		});
		return imageView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_edit:
				// Hands the current task to the create screen under "taskItem" for editing, and
				// then closes this detail screen.
				Intent intent=new Intent(WorkTaskDetailActivity.this,WorkTaskCreateActivity.class);
				intent.putExtra("taskItem", itemDetail);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
				finish();
				break;
			case R.id.tv_nonotify:
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("TASKID", String.valueOf(itemDetail.taskId)));
						// STATUS 2 is the same value the owner check in initViews treats as
						// already silenced.
						params.add(new BasicNameValuePair("STATUS", "2"));
						HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/updateNotifyStatus", params, false);
						if (state.getState()) {
							//设置成功，隐藏不再提醒按钮
							itemDetail.status = 2;
							runOnUiThread(new Runnable() {
								public void run() {
									tv_nonotify.setVisibility(View.GONE);
									tv_divider1.setVisibility(View.GONE);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									// A failed request leaves the button visible so the user can
									// retry.
									Toast.makeText(WorkTaskDetailActivity.this,"设置不再提醒失败，请检查网络连接",Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
	
				break;
				
			case R.id.tv_comment:{
				// The comment screen receives the whole task under "itemDetail" along with a
				// title.
				Intent commentIntent = new Intent(getApplicationContext(), TaskCommentActivity.class);
				commentIntent.putExtra("title", "任务评价");
				commentIntent.putExtra("itemDetail", itemDetail);
				startActivityForResult(commentIntent, REQUEST_CODE_COMMENT);
			}
			break;
			default:
				break;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Cleared before super so callbacks still queued on the UI thread see the flag and skip
		// their dialog work.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void back(View view) {
		// Closes the screen when the header back control is used.
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//返回成功时关闭当前detail界面
		if (resultCode==RESULT_OK) {
			if (requestCode==REQUEST_CODE_NONOTIFY) {
				finish();
			}else if (requestCode==REQUEST_CODE_EDIT) {
				finish();
			}else if (requestCode==REQUEST_CODE_COMMENT) {
				finish();
			}
		}
	}
	
	//设置或取消重要任务
	public void important(View v) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		// The current mark decides the call. A marked task is sent to the delete endpoint with
		// ISVALID 0, and an unmarked one to the save endpoint with ISVALID 1. TYPE 1 is sent in
		// both cases.
		if (isImportant) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("THINGID", String.valueOf(itemDetail.taskId)));
					params.add(new BasicNameValuePair("ISVALID", "0"));
					params.add(new BasicNameValuePair("TYPE", "1"));
					HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/deleteImportantThing", params, false);
					if (state.getState()) {
						// The flag flips only after the server confirms, so a failed toggle leaves
						// both the flag and the button image unchanged.
						isImportant = false;
						runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								importantButton.setVisibility(View.VISIBLE);
								importantButton.setBackgroundResource(R.drawable.important);
							}
						});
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
		}else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("THINGID", String.valueOf(itemDetail.taskId)));
					params.add(new BasicNameValuePair("ISVALID", "1"));
					params.add(new BasicNameValuePair("TYPE", "1"));
					HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/saveImportantThing", params, false);
					if (state.getState()) {
						isImportant = true;
						runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								importantButton.setVisibility(View.VISIBLE);
								importantButton.setBackgroundResource(R.drawable.important_select);
							}
						});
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
	}
	
	/**
	 * Asks the server whether an important record exists for this task. A non-empty "obj" array
	 * marks it as important. An empty array or a parse error clears the mark. If the request
	 * itself fails, neither the flag nor the button is touched.
	 */
	private void getTaskImportant() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("THINGID", String.valueOf(itemDetail.taskId)));
				params.add(new BasicNameValuePair("ISVALID", "1"));
				params.add(new BasicNameValuePair("TYPE", "1"));
				// This local is never changed, so the empty and error branches always store false.
				Boolean important = false;
				HttpRequestionState HTTPRequstionWrapper4OA= HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/find", params , false);
				if (HTTPRequstionWrapper4OA.getState()) {
					try {
						JSONArray arry = HTTPRequstionWrapper4OA.jsonObject.getJSONArray("obj");
						if (arry != null && arry.length() > 0) {
							isImportant = true;
							runOnUiThread(new Runnable() {
								public void run() {
									importantButton.setVisibility(View.VISIBLE);
									importantButton.setBackgroundResource(R.drawable.important_select);
								}
							});
						}else {
							isImportant = important;
							runOnUiThread(new Runnable() {
								public void run() {
									importantButton.setVisibility(View.VISIBLE);
									importantButton.setBackgroundResource(R.drawable.important);
								}
							});
						}
					} catch (Exception e) {
						isImportant = important;
						runOnUiThread(new Runnable() {
							public void run() {
								importantButton.setVisibility(View.VISIBLE);
								importantButton.setBackgroundResource(R.drawable.important);
							}
						});
					}
				}
			}
		}).start();
		
	}
}
