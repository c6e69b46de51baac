/*
 * Shows one workflow item passed in the "appItem" extra and fills the header, text fields, copy-to
 * line and attachment icons from it, then fetches that item's task list from the OA server on a
 * background thread. The fetched tasks feed a list adapter. The first unfinished task assigned to
 * the current user becomes the processing item and decides which of the reject, agree and forward
 * buttons show. Each button opens another screen with that item for a result, and an OK result
 * closes this screen. progressShow is shared between onDestroy and the UI-thread callbacks, so the
 * dialog is only dismissed while the screen lives.
 */
package com.cytenix.chatoa4government.activity.workflowdetail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.cytenix.chatoa4government.activity.DownloadFileActivity;
import com.cytenix.chatoa4government.activity.MyListView;
import com.cytenix.chatoa4government.activity.work.AgreeWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.ForwardWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.RejectWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.WorkFlowDetailAdapter;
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
 * Implements OnClickListener itself so the three action buttons share one onClick that dispatches
 * by view id.
 */
public class WorkFlowRegularJobDetailActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * 拒绝
	 */
	public final static int REQUEST_CODE_REJECT = 100;

	/**
	 * 同意
	 */
	public final static int REQUEST_CODE_AGREE = 101;

	/**
	 * 转发
	 */
	public final static int REQUEST_CODE_FORWARD = 102;

	private LinearLayout app_item_detail_approval_layout, llAppDetailAttach;
	private TextView tv_claim, tv_reject, tv_forward, tvAppDetailUsername,
			tvAppDetail_suggest, tvAppDetail_understand, tvAppDetail_summary,
			tvAppDetailCreateTime, tvAppDetail_time, tv_app_item_detail_copyto,
			tv_app_item_detail_approval;
	private ImageView ivAppDetailImageView;
	/**
	 * Item from the launching intent; initViews and the request in getAppDetail both read it, so
	 * onCreate and onNewIntent check it for null before calling them.
	 */
	private WorkFlowListItem itemDetail;
	private InputMethodManager inputMethodManager;
	private String title;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled only inside the UI-thread
	 * success callback, so the adapter never sees a half-built list.
	 */
	private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();
	/**
	 * True from the start of a load until onDestroy; the background callbacks check it before
	 * touching the dialog or views.
	 */
	private boolean progressShow;
	/**
	 * taskId, isNeedReview and id are copied from the processing item when the current user has an
	 * open task; onNewIntent resets them to null before reloading.
	 */
	private String taskId;
	private String isNeedReview;
	private String id;

	private MyListView listView;
	private WorkFlowDetailAdapter adapter;
	private boolean isComplete = false;
	/**
	 * Task passed to the agree, reject and forward screens; it stays null when no unfinished task
	 * belongs to the current user, and in that case getAppDetail hides the button bar.
	 */
	private WorkFlowDetailItem processingWorkFlowItem;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_workflow_transfernormal_detail);
		// The extra must hold a WorkFlowListItem; when it is missing the screen finishes before
		// any view is touched.
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra(
				"appItem");
		if (itemDetail == null) {
			finish();
			return;
		}

		// The suffix is appended to the caller's title extra; onNewIntent does not recompute
		// title, so the header keeps the first one.
		title = getIntent().getStringExtra("title") + "详情";
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		initViews();
		getAppDetail();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Reuses this screen for another item: the new extra replaces itemDetail and the same view
		// setup and load run again.
		itemDetail = (WorkFlowListItem) intent.getSerializableExtra(
				"appItem");
		if (itemDetail == null) {
			finish();
			return;
		}

		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		initViews();
		// Hides the buttons and clears the old task before reloading, so no action can target the
		// previous item while the new request is pending.
		app_item_detail_approval_layout.setVisibility(View.GONE);
		processingWorkFlowItem = null;
		taskId = null;
		id = null;
		isNeedReview = null;
		getAppDetail();
	}

	private void initViews() {
		TextView tvHead = (TextView) findViewById(R.id.tv_app_item_detail_head);
		tvHead.setText(title);
		tv_claim = (TextView) findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject = (TextView) findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		tv_forward = (TextView) findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);

		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);

		llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
		ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);

		tvAppDetail_time = (TextView) findViewById(R.id.tv_app_item_detail_time);
		tvAppDetail_understand = (TextView) findViewById(R.id.tv_app_item_detail_understand);
		tvAppDetail_summary = (TextView) findViewById(R.id.tv_app_item_detail_summary);
		tvAppDetail_suggest = (TextView) findViewById(R.id.tv_app_item_detail_suggest);
		tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);
		// The creator's nickname and avatar come from the chat SDK user lookup; the avatar URL
		// gets a size suffix, and an unknown user falls back to the raw creator id.
		User user = ChatSDK.Instance().getUserByUserId(
				itemDetail.getCreateUserId());
		if (user != null) {
			if (!TextUtils.isEmpty(user.getAvatar())) {
				ImageLoader.getInstance().displayImage(
						user.getAvatar() + "x200.jpg", ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(user.getNick());
		} else {
			tvAppDetailUsername.setText(itemDetail.getCreateUserId());
		}
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail
				.getCreateTime()));

		tvAppDetail_time
				.setText("转正时间:" + StringUtils.timeString(itemDetail.regularTime));

		tvAppDetail_understand.setText("对工作职责的理解:"
				+ itemDetail.understanding);
		tvAppDetail_summary.setText("对工作的总结:" + itemDetail.workSummary);
		tvAppDetail_suggest.setText("对工作的总结:" + itemDetail.companyRecommendation);

		User user_approval = ChatSDK.Instance().getUserByUserId(
				itemDetail.getApprovalUserId());
		if (user_approval != null) {
			tv_app_item_detail_approval.setText("审批人:" + user_approval.getNick());

		} else {
			tv_app_item_detail_approval.setText("审批人:"
					+ itemDetail.getApprovalUserId());

		}
		// Joins the comma-separated notify ids into one line, each replaced by its nickname when
		// known; "a,b" with only b known gives a、NickB. An empty field leaves the copy-to text
		// unchanged.
		if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
			String[] values = itemDetail.getNotifyUserId().split(",");
			String s = "";
			for (int i = 0; i < values.length; i++) {
				// This local id shadows the field id, which stays untouched here.
				String id = values[i];
				User user_notify = ChatSDK.Instance().getUserByUserId(id);
				if (i == 0) {
					if (user_notify != null) {
						s = user_notify.getNick();
					} else {
						s = id;
					}

				} else {
					if (user_notify != null) {
						s += "、" + user_notify.getNick();
					} else {
						s += "、" + id;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送:" + s);
		}

		List<String> attachments = itemDetail.getAttachments();

		llAppDetailAttach.removeAllViews();
		if (attachments != null && attachments.size() > 0) {
			llAppDetailAttach.setVisibility(View.VISIBLE);
			for (int i = 0; i < attachments.size(); i++) {
				String strs = attachments.get(i);
				ImageView image = getImageView(strs);
				// The tag holds the attachment's index in the list; the click handler itself uses
				// the captured string instead.
				image.setTag(i);
				image.setImageResource(R.drawable.chat_item_file);
				// initViews runs again from onNewIntent, so old children are removed before this
				// loop and each new intent shows only its own attachment icons.
				llAppDetailAttach.addView(image);
			}
		} else {
			llAppDetailAttach.setVisibility(View.GONE);
		}

		// A new adapter wraps the same appDetailItems list each time initViews runs, so tasks from
		// an earlier load stay visible until getAppDetail replaces them.
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		adapter = new WorkFlowDetailAdapter(this, appDetailItems);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows a non-cancelable dialog, posts processinstanceid to the task-detail endpoint off the
	 * main thread, parses the obj array, then applies the result on the UI thread. Network
	 * failure, a parse error and success each dismiss the dialog through their own UI-thread
	 * callback.
	 */
	private void getAppDetail() {
		progressShow = true;

		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {

				List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
				paramsList.add(new BasicNameValuePair("processinstanceid",
						itemDetail.getId()));
				HttpRequestionState state = HTTPUtil
						.HTTPRequstionWrapper4OA(
								"restapi/workflow/getTaskDetail",
								paramsList, false);
				if (!state.getState()) { // 连网失败
					runOnUiThread(new Runnable() {
						public void run() {
							// progressShow is set to true before the thread starts and only
							// onDestroy clears it, so this check lets the dismiss go ahead while
							// the screen lives.
							if (!progressShow) {
								return;
							}
							pd.dismiss();
						}
					});
					return;
				}

				try {
					// Any missing field, wrong JSON type or unparsable createtime throws and lands
					// in the catch, which drops the whole response, so no partial list is shown.
					JSONArray jsonArray = state.jsonObject.getJSONArray("obj");

					final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj_item = (JSONObject) jsonArray.get(i);
						String processinstanceid = obj_item
								.getString("processinstanceid");
						String taskid = obj_item.getString("taskid");
						String name = obj_item.getString("name");
						// required fields, read only to validate the response
						obj_item.getString("presentationsubject");
						String description = obj_item.getString("description");
						Integer status = obj_item.getInt("status");
						String createtime = obj_item
								.getString("createtime");
						obj_item.getString("creator");
						String assignee = obj_item.getString("assignee");
						obj_item.getString("attr1");
						String attr2 = obj_item.getString("attr2");
						obj_item.getString("attr3");
						String isNeedReview = obj_item.getString("isNeedReview");
						List<String> attachments = new ArrayList<String>();
						// A null or empty attach value yields an empty list; otherwise it is split
						// on commas, so "x,y" gives two entries.
						if (!obj_item.isNull("attach")) {
							String attachsSate = obj_item.optString("attach");
							if (!org.apache.commons.lang3.StringUtils.isEmpty(attachsSate)) {
								String[] values = attachsSate.split(",");
								for (int j = 0; j < values.length; j++) {
									String value1 = values[j];
									attachments.add(value1);
								}
							}
						}

						WorkFlowDetailItem item = new WorkFlowDetailItem();
						item.setId(processinstanceid);
						item.setTaskId(taskid);
						item.setTitle(name);
						item.setUserId(assignee);
						item.setAttachments(attachments);
						User user = ChatSDK.Instance().getUserByUserId(assignee);
						if (user != null) {
							item.setUserName(user.getNick());
						}
						item.setState(attr2);
						item.setDescription(description);
						// createtime is a millisecond string; the Date round trip returns the same
						// number, so "1500" becomes 1500.
						item.setCreateTime(new Date(Long.parseLong(createtime))
								.getTime());
						// Status 0 marks the task finished; any other value counts as still open
						// and is a candidate for the current user's action.
						if (status == 0) {
							item.setFinish(true);
						} else {
							item.setFinish(false);
						}
						item.setIsNeedReview(isNeedReview);
						myStartlist.add(item);
					}

					// Views and the adapter's list may only change on the main thread, so the
					// parsed list is handed over here.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
							appDetailItems.clear();
							appDetailItems.addAll(myStartlist);
							adapter.setApplicationItems(appDetailItems);
							Boolean flag = false;
							// Only the first unfinished task whose assignee equals the current
							// user is taken; the break ignores later matches.
							for (WorkFlowDetailItem item : myStartlist) {
								if (!item.isFinish()) {
									if (ChatSDK.getCurrentUser().equals(
											item.getUserId())) {
										flag = true;
										taskId = item.getTaskId();
										id = item.getId();
										isNeedReview = item.getIsNeedReview();
										processingWorkFlowItem = item;
										break;
									}
								}
							}
							if (flag) {
								app_item_detail_approval_layout
										.setVisibility(View.VISIBLE);
								// Values 0, 1 and 3 show reject and agree only, and 2 also shows
								// forward. Any other value leaves the three buttons at the
								// visibility they already had.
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
								app_item_detail_approval_layout
										.setVisibility(View.GONE);
							}

							adapter.notifyDataSetChanged();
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
			}
		}).start();

	}

	/**
	 * Builds one clickable attachment icon. The click reads the string as url|name|size, splitting
	 * on a literal pipe (the [|] class keeps it from being regex alternation), and passes the
	 * three parts to the download screen.
	 */
	private ImageView getImageView(final String data) {

		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] values = data.split("[|]");
				Intent intent = new Intent(WorkFlowRegularJobDetailActivity.this,
						DownloadFileActivity.class);
				intent.putExtra("remoteUrl", values[0]);
				intent.putExtra("name", values[1]);
				intent.putExtra("size", values[2]);

				startActivity(intent);
			}
		});
		return imageView;
	}

	/**
	 * All three actions hand the same processingWorkFlowItem to their screen and wait for a result
	 * under their own request code.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_reject: // 拒绝

			Intent intent3 = new Intent(getApplicationContext(),
					RejectWorkFlowActivity.class);
			intent3.putExtra("title", "拒绝");
			intent3.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent3, REQUEST_CODE_REJECT);

			break;

		case R.id.tv_claim: // 同意
			Intent intent = new Intent(getApplicationContext(),
					AgreeWorkFlowActivity.class);
			intent.putExtra("title", "同意");
			intent.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent, REQUEST_CODE_AGREE);
			break;
		case R.id.tv_forward: // 转发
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

	/**
	 * Clearing progressShow before the superclass tears down makes pending load callbacks return
	 * without touching the dialog's window.
	 */
	@Override
	protected void onDestroy() {
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Handler for the layout's back button; it only finishes, and sets no result.
	 */
	@Override
	public void back(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only RESULT_OK closes this screen. A cancel leaves it open with the same task so another
	 * action can still be chosen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_AGREE:
				finish();
				break;
			case REQUEST_CODE_REJECT:
				finish();
				break;
			case REQUEST_CODE_FORWARD:
				finish();
				break;
			}
		}
	}
}
