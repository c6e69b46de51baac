/*
 * Shows the detail of one patch-card workflow request and lets the current user act on it.
 * onCreate and onNewIntent read the serialized list item from the intent, fill the header views
 * from it and from the chat SDK's user lookup, then call getAppDetail. getAppDetail fetches the
 * task steps on a worker thread and posts the result to the UI thread. There the list adapter is
 * refilled, the first unfinished step assigned to the current user is kept as the actionable task,
 * and the agree, reject and forward buttons are shown by that step's review code. Each button
 * opens a sub-activity carrying that task, and a RESULT_OK reply closes this screen; progressShow
 * is shared by the worker's callbacks and onDestroy.
 */
package com.cytenix.chatoa4government.activity.work;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.MyListView;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds view references plus the step picked for action, which is filled only after the detail
 * request returns.
 */
public class WorkFlowPatchCardDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private MyListView listView;
	private WorkFlowDetailAdapter adapter;
	private TextView tv_reject, tv_forward, tv_claim;
	private InputMethodManager inputMethodManager;

	private boolean progressShow;
	private ProgressDialog progressDialog;

	private LinearLayout app_item_detail_approval_layout;

	private ImageView ivAppDetailImageView;
	private TextView tvAppDetailUsername, tvAppDetailCreateTime,
			tvAppDetailStartTime, tvAppDetailEndTime, tvAppDetailDesc,
			tv_app_item_detail_approval, tv_app_item_detail_copyto;

	/**
	 * Backing list given to the adapter; the load callback clears and refills it in place, so the
	 * adapter keeps the same instance.
	 */
	private List<WorkFlowDetailItem> appDetailItems = new ArrayList<>();
	private String title;
	/**
	 * Read from the "appItem" extra; it is required, because initViews and getAppDetail
	 * dereference it without checks.
	 */
	private WorkFlowListItem itemDetail;
	/**
	 * id, taskId and isNeedReview are copied from the step picked in the load callback and stay
	 * null if no step matches.
	 */
	private String id;
	private String isNeedReview;
	private String taskId;
	/**
	 * Passed as the "processingItem" extra to every action sub-activity.
	 */
	private WorkFlowDetailItem processingWorkFlowItem;

	private boolean isComplete = false;

	/**
	 * Request codes are matched in onActivityResult; all three lead to the same finish on success.
	 */
	public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_workflow_patchcard_detail);

		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra(
				"appItem");
		// Finishing before initViews avoids dereferencing a null item.
		if (itemDetail == null) {
			finish();
			return;
		}
		title = getIntent().getStringExtra("title") + "详情";
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		itemDetail = (WorkFlowListItem) intent.getSerializableExtra(
				"appItem");
		if (itemDetail == null) {
			finish();
			return;
		}
		// Repeats the onCreate setup for the new item, while the title keeps the value built in
		// onCreate.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();
	}

	/**
	 * Binds the views and fills the header from itemDetail; where a user id is unknown to ChatSDK,
	 * the raw id is shown instead of a nickname.
	 */
	private void initViews() {

		((TextView) findViewById(R.id.tv_app_item_detail_head)).setText(title);
		tv_claim = (TextView) findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject = (TextView) findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);

		tv_forward = (TextView) findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);

		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);

		ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
		tvAppDetailStartTime = (TextView) findViewById(R.id.tv_app_item_detail_start_time);
		tvAppDetailEndTime = (TextView) findViewById(R.id.tv_app_item_detail_end_time);
		tvAppDetailDesc = (TextView) findViewById(R.id.tv_app_item_detail_desc);
		tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);
		User endExistingUser = ChatSDK.Instance().getUserByUserId(
				itemDetail.getCreateUserId());
		if (endExistingUser != null) {
			if (!TextUtils.isEmpty(endExistingUser.getAvatar())) {
				// The avatar URL gets "x200.jpg" appended; with no avatar the image view keeps its
				// layout default.
				ImageLoader.getInstance().displayImage(
						endExistingUser.getAvatar() + "x200.jpg",
						ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(endExistingUser.getNick());
		} else {
			tvAppDetailUsername.setText(itemDetail.getCreateUserId());
		}
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail
				.getCreateTime()));
		tvAppDetailStartTime.setText("开始时间:"
				+ StringUtils.timeString(itemDetail.getStartTime()));
		tvAppDetailEndTime.setText("结束时间:"
				+ StringUtils.timeString(itemDetail.getEndTime()));
		tvAppDetailDesc.setText("补卡原因:" + itemDetail.reason);
		// 审批人
		User endExistingUser1 = ChatSDK.Instance().getUserByUserId(
				itemDetail.getApprovalUserId());
		if (endExistingUser1 != null) {
			tv_app_item_detail_approval.setText("审批人:"
					+ endExistingUser1.getNick());
		} else {
			tv_app_item_detail_approval.setText("审批人:"
					+ itemDetail.getApprovalUserId());
		}
		// 抄送
		if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
			String[] ids = itemDetail.getNotifyUserId().split(",");
			String names = "";
			for (int i = 0; i < ids.length; i++) {
				String uid = ids[i];
				User endExistingUser2 = ChatSDK.Instance().getUserByUserId(uid);
				if (i == 0) {
					if (endExistingUser2 != null) {
						names = endExistingUser2.getNick();
					} else {
						names = uid;
					}

				} else {
					if (endExistingUser2 != null) {
						names += "、" + endExistingUser2.getNick();
					} else {
						names += "、" + uid;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送:" + names);
		}

		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		// The adapter starts on the empty list; rows appear only once the load callback refills
		// it.
		adapter = new WorkFlowDetailAdapter(WorkFlowPatchCardDetailActivity.this,
				appDetailItems);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows a blocking progress dialog, requests the step list for this process instance on a new
	 * thread, and hands the parsed steps to the UI thread.
	 */
	private void getAppDetail() {
		progressShow = true;
		// The dialog is kept both in a local that the callbacks capture and in a field, so
		// onDestroy can dismiss it.
		final ProgressDialog pd = new ProgressDialog(this);
		progressDialog = pd;
		// The dialog cannot be cancelled, so the screen stays blocked until a callback or
		// onDestroy dismisses it.
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// The item id is sent as processinstanceid.
				BasicNameValuePair pair = new BasicNameValuePair(
						"processinstanceid", itemDetail.getId());
				params.add(pair);
				HttpRequestionState httpRequestionState = null;

				httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA(
						"restapi/workflow/getTaskDetail", params, false);

				// A failed request only dismisses the dialog; the list and buttons keep their
				// earlier state.
				if (httpRequestionState.getState()) {

					try {
						// Every field is read with getString or getInt, so any missing key throws
						// and lands in the catch, which dismisses the dialog without touching the
						// list.
						JSONArray jsonArrayDetail = httpRequestionState.jsonObject
								.getJSONArray("obj");
						List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
						for (int i = 0; i < jsonArrayDetail.length(); i++) {
							JSONObject jo = (JSONObject) jsonArrayDetail.get(i);

							String mId = jo.getString("processinstanceid");
							String taskid = jo.getString("taskid");
							String name = jo.getString("name");
							String presentationsubject = jo
									.getString("presentationsubject");
							String str_desc = jo.getString("description");
							Integer status = jo.getInt("status");
							String createtime = jo
									.getString("createtime");
							String creator = jo.getString("creator");
							String assignee = jo.getString("assignee");
							String attr1 = jo
									.getString("attr1");
							String str_state = jo.getString("attr2");
							String str_approval = jo.getString("attr3");
							String str_isNeedReview = jo
									.getString("isNeedReview");

							List<String> attachments = new ArrayList<String>();
							// A null or empty attach value yields an empty attachment list;
							// otherwise it is split on commas, e.g. "x,y" gives two entries.
							if (!jo.isNull("attach")) {
								String attach = jo.optString("attach");
								if (!org.apache.commons.lang3.StringUtils
										.isEmpty(attach)) {
									String[] array = attach.split(",");
									for (int j = 0; j < array.length; j++) {
										String string = array[j];
										attachments.add(string);
									}
								}
							}
							final WorkFlowDetailItem workFlowDetailItem = new WorkFlowDetailItem();

							workFlowDetailItem.setId(mId);
							workFlowDetailItem.setTaskId(taskid);
							workFlowDetailItem.setTitle(name);
							// The assignee becomes the step's user id; the nickname is set only
							// when ChatSDK knows that user.
							workFlowDetailItem.setUserId(assignee);
							workFlowDetailItem.setAttachments(attachments);
							User userByUserId = ChatSDK.Instance()
									.getUserByUserId(assignee);
							if (userByUserId != null) {
								workFlowDetailItem.setUserName(userByUserId
										.getNick());
							}
							workFlowDetailItem.setState(str_state);
							workFlowDetailItem.setDescription(str_desc);
							// createtime must be an epoch-millisecond string; a non-numeric value
							// throws NumberFormatException, which the catch also handles.
							workFlowDetailItem.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
							// Status 0 marks the step finished; any other value leaves it open for
							// action.
							workFlowDetailItem.setFinish(status == 0);
							workFlowDetailItem
									.setIsNeedReview(str_isNeedReview);
							myStartlist.add(workFlowDetailItem);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// progressShow is set true before the thread starts and cleared in
								// onDestroy, so a callback arriving after the screen is destroyed
								// leaves the dialog alone.
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								// Clear then addAll replaces the contents, so reloading through
								// onNewIntent does not append duplicates.
								appDetailItems.clear();
								appDetailItems.addAll(myStartlist);
								adapter.setApplicationItems(appDetailItems);
								Boolean b = false;
								// Picks the first unfinished step whose user id equals
								// ChatSDK.getCurrentUser(); the break keeps later matches from
								// overwriting it.
								for (WorkFlowDetailItem item : myStartlist) {
									if (!item.isFinish()) {
										if (ChatSDK.getCurrentUser().equals(
												item.getUserId())) {
											b = true;
											taskId = item.getTaskId();
											id = item.getId();
											isNeedReview = item.getIsNeedReview();
											processingWorkFlowItem = item;
											break;
										}
									}
								}
								if (b) {
									app_item_detail_approval_layout
											.setVisibility(View.VISIBLE);
									// Codes "0", "1" and "3" show agree and reject; "2" also shows
									// forward; any other code leaves the button visibility
									// unchanged.
									if (isNeedReview.equals("0")) {
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.GONE);
									} else if (isNeedReview.equals("1")
											|| isNeedReview.equals("3")) {
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.GONE);
									} else if (isNeedReview.equals("2")) {
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.VISIBLE);
									}
								} else {
									// With no actionable step the whole action bar is hidden, so
									// processingWorkFlowItem is set whenever this callback shows
									// the bar.
									app_item_detail_approval_layout
											.setVisibility(View.GONE);
								}

								adapter.notifyDataSetChanged();
							}
						});

					} catch (Exception e) {
						runOnUiThread(new Runnable() {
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
					runOnUiThread(new Runnable() {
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

	/**
	 * Builds an ImageView scaled CENTER_INSIDE with a click listener that does nothing.
	 */
	private ImageView getImageView() {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return imageView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each action passes the picked step so the sub-activity knows which task it applies to.
		case R.id.tv_claim:// 同意
			Intent agreeIntent = new Intent(getApplicationContext(),
					AgreeWorkFlowActivity.class);
			agreeIntent.putExtra("title", "同意");
			agreeIntent.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(agreeIntent, REQUEST_CODE_AGREE);
			break;
		case R.id.tv_reject:// 拒绝
			Intent intent = new Intent(getApplicationContext(),
					RejectWorkFlowActivity.class);
			intent.putExtra("title", "拒绝");
			intent.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent, REQUEST_CODE_REJECT);
			break;
			
		case R.id.tv_forward:

			Intent intent2 = new Intent(getApplicationContext(),
					ForwardWorkFlowActivity.class);
			intent2.putExtra("title", "转发");
			intent2.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent2, REQUEST_CODE_FORWARD);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Cleared before dismissing, so callbacks still queued on the UI thread return early
		// instead of dismissing or updating a destroyed screen.
		progressShow = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 返回
	 * 
	 */
	@Override
	public void back(View view) {
		// Close handler for the header's back control.
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any of the three action codes with RESULT_OK closes this detail; a cancelled action
		// leaves it open for another try.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_REJECT) {// 拒绝
				finish();
			} else if (requestCode == REQUEST_CODE_AGREE) {// 同意
				finish();
			} else if (requestCode == REQUEST_CODE_FORWARD) {// 转发
				finish();
			}
		}
	}
}
