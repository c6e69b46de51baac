/*
 * Shows one trip request, passed in the intent as "appItem". It fills the header fields from that
 * item, using ChatSDK user lookups for display names. It then fetches the request's task history
 * on a worker thread and shows it in a list through the adapter on the UI thread. If an unfinished
 * task in that history is assigned to the current user, an approval bar appears whose buttons open
 * reject, agree or forward screens for that task. Any of those screens returning RESULT_OK closes
 * this one. initViews must run before getAppDetail because the load callback uses the adapter and
 * the button views it binds.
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

public class WorkFlowTripDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes sent with the three action screens and matched again in onActivityResult,
	 * where each one leads to the same finish on RESULT_OK.
	 */
	public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;
	private WorkFlowListItem itemDetail;
	private InputMethodManager inputMethodManager;
	private ImageView ivAppDetailImageView;

	private TextView tvAppDetailUsername;
	private LinearLayout app_item_detail_approval_layout;
	/**
	 * The same list instance is handed to the adapter in initViews and refilled in place by the
	 * load callback, so the adapter and this field stay in step.
	 */
	private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();
	private WorkFlowDetailAdapter adapter;
	/**
	 * Set true when a load starts and false in onDestroy; the three UI callbacks of getAppDetail
	 * read it to decide whether the dialog may still be dismissed.
	 */
	private boolean progressShow;
	private boolean isComplete = false;
	private TextView tv_app_item_detail_approval;
	private TextView tv_app_item_detail_copyto;
	private TextView tv_claim;
	private TextView tv_reject;
	private TextView tv_forward;


	/**
	 * These four fields stay null until a load finds an unfinished task assigned to the current
	 * user; they are then copied from that task, and processingWorkFlowItem becomes the extra
	 * handed to the action screens.
	 */
	private String isNeedReview;
	private String id;
	private String taskId;
	private WorkFlowDetailItem processingWorkFlowItem;
	private TextView tvAppDetailCreateTime;
	private TextView tvAppDetailStartTime;
	private TextView tvAppDetailEndTime;
	private TextView tvAppDetailStartAddr;
	private TextView tvAppDetailEndAddr;
	private TextView tvAppDetailCosts;
	private TextView tvAppDetailDesc;
	private String title;
	private MyListView listView;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_workflow_trip_detail);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra(
		        "appItem");
		// Without the item nothing can be shown, so the screen closes and returns before initViews
		// would dereference null.
		if (itemDetail == null) {
			finish();
			return;
		}

		// If the "title" extra is absent, string concatenation turns the null into the literal
		// text "null" before the suffix.
		title = getIntent().getStringExtra("title") + "详情";

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent passed in replaces the stored one, so getIntent() below reads its extras.
		setIntent(intent);
		// The title field is not re-read here, so the header keeps the title taken in onCreate
		// while the other fields follow the new item.
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra(
		        "appItem");
		if (itemDetail == null) {
			finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// initViews binds the views again and builds a new adapter over the same list, then
		// getAppDetail starts a fresh load with its own dialog.
		initViews();
		getAppDetail();
	}

	private void initViews() {
		((TextView) findViewById(R.id.tv_app_item_detail_head)).setText(title);
		tv_claim = (TextView) findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject = (TextView) findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		tv_forward = (TextView) findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);
		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);

		ivAppDetailImageView = ((ImageView) findViewById(R.id.img_app_item_detial_icon));
		tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
		tvAppDetailStartTime = (TextView) findViewById(R.id.tv_app_item_detail_start_time);
		tvAppDetailEndTime = (TextView) findViewById(R.id.tv_app_item_detail_end_time);
		tvAppDetailStartAddr = (TextView) findViewById(R.id.tv_app_item_detail_origin);
		tvAppDetailEndAddr = (TextView) findViewById(R.id.tv_app_item_detail_destination);
		tvAppDetailCosts = (TextView) findViewById(R.id.tv_app_item_detail_cost);
		tvAppDetailDesc = (TextView) findViewById(R.id.tv_app_item_detail_desc);
		tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

		// The creator's nickname and avatar come from the SDK's user lookup; when the lookup
		// returns null the raw creator id is shown instead and no avatar is loaded.
		User user = ChatSDK.Instance()
				.getUserByUserId(itemDetail.getCreateUserId());
		if (user != null) {
			if (!TextUtils.isEmpty(user.getAvatar())) {
				// The avatar string is used as a URL prefix with a fixed size suffix appended
				// before loading.
				ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(user.getNick());
		} else {
			tvAppDetailUsername.setText(itemDetail.getCreateUserId());
		}

		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail
				.getCreateTime()));
		tvAppDetailStartTime.setText("开始时间:"+StringUtils.timeString(itemDetail
				.getStartTime()));
		tvAppDetailEndTime.setText("结束时间:"+StringUtils.timeString(itemDetail
				.getEndTime()));
		tvAppDetailStartAddr.setText("出发地:"+itemDetail.getStartAddress());
		tvAppDetailEndAddr.setText("目的地:"+itemDetail.getDestAddress());
		tvAppDetailCosts.setText("出差费用:"+itemDetail.getCost());
		// An empty reason still shows the label alone, so the field never keeps the layout's
		// default text.
		if(!StringUtils.isEmpty(itemDetail.reason)){
			tvAppDetailDesc.setText("出差原因:"+itemDetail.reason);
		}else{
			tvAppDetailDesc.setText("出差原因:");
		}
		// Same fallback as for the creator: nickname when the user is known, otherwise the raw
		// approver id.
		User approvalUser = ChatSDK.Instance().getUserByUserId(
				itemDetail.getApprovalUserId());
		if (approvalUser != null) {
			tv_app_item_detail_approval.setText("审批人:" +  approvalUser.getNick());
		} else {
			tv_app_item_detail_approval.setText("审批人:" +  itemDetail.getApprovalUserId());
		}

		// The notify ids are a comma-separated string joined back with "、" using nicknames where
		// known. For example, "a,b" with a known as "Li" and b unknown gives "抄送:Li、b". When the
		// string is empty, the copy-to view keeps whatever text the layout gave it.
		if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
			String[] split = itemDetail.getNotifyUserId().split(",");
			String notifyUser = "";
			for (int i = 0; i < split.length; i++) {
				String userId = split[i];
				User notifyUserObj = ChatSDK.Instance().getUserByUserId(userId);
				
				if(i==0){
					if (notifyUserObj != null) {
						notifyUser = notifyUserObj.getNick();
					} else {
						notifyUser = userId;
					}
				}else{
					if (notifyUserObj != null) {
						notifyUser = notifyUser+ "、" + notifyUserObj.getNick();
					} else {
						notifyUser = notifyUser +  "、" +userId;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送:" + notifyUser);
		}
		
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);

		// The adapter starts on the list as it is now; it stays empty on the first open and only
		// fills when the load callback refills it.
		adapter = new WorkFlowDetailAdapter(this,appDetailItems);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void getAppDetail() {
		progressShow = true;
		// The dialog cannot be cancelled, so it stays up until one of the three callbacks below
		// dismisses it.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();

		new Thread(new Runnable() {

			@Override
			public void run() {

				List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				// The request key is the item's id, sent as processinstanceid; the response is
				// expected as a JSON array under "obj".
				pairs.add(new BasicNameValuePair("processinstanceid", itemDetail
						.getId()));

				final HttpRequestionState requestion = HTTPUtil
						.HTTPRequstionWrapper4OA(
								"restapi/workflow/getTaskDetail", pairs, false);

				// When the request state is false, nothing is parsed and only the dialog is
				// dismissed, so the list keeps its previous contents.
				if (requestion.getState()) {
					try {
						JSONArray jsonArray = requestion.jsonObject
								.getJSONArray("obj");

						final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject o = (JSONObject) jsonArray.get(i);

							// getString throws when a key is missing. The calls whose results are
							// discarded still make those keys required, and any such failure jumps
							// to the catch below, dropping the whole response.
							String processinstanceid = o.getString("processinstanceid");
							String taskid = o.getString("taskid");
							String name = o.getString("name");

							o.getString("presentationsubject");
							String description = o.getString("description");
							Integer status = o.getInt("status");
							String createtime = o.getString("createtime");
							o.getString("creator");
							String assignee = o.getString("assignee");
							o.getString("attr1");
							String attr2 = o.getString("attr2");
							o.getString("attr3");
							String isNeedReview = o
									.getString("isNeedReview");

							List<String> attachment = new ArrayList<String>();
							// A null or empty "attach" gives an empty list. Otherwise the value is
							// split on commas, so "x,y" becomes the two entries x and y.
							if (!o.isNull("attach")) {
								String optString = o.optString("attach");
								if (!org.apache.commons.lang3.StringUtils.isEmpty(optString)) {
									String[] split = optString.split(",");
									for (int j = 0; j < split.length; j++) {
										attachment.add(split[j]);
									}
								}
							}

							WorkFlowDetailItem appdetailitem = new WorkFlowDetailItem();
							appdetailitem.setId(processinstanceid);
							appdetailitem.setTaskId(taskid);
							appdetailitem.setTitle(name);
							appdetailitem.setUserId(assignee);
							appdetailitem.setAttachments(attachment);

							// The user name is set only when the assignee is known locally;
							// otherwise it is left unset on the item.
							User user = ChatSDK.Instance().getUserByUserId(
									assignee);
							if (user != null) {
								appdetailitem.setUserName(user.getNick());
							}

							appdetailitem.setState(attr2);
							appdetailitem.setDescription(description);
							// createtime must be a decimal count of milliseconds; a non-numeric
							// value throws and lands in the catch. Wrapping it in a Date and
							// calling getTime returns the same number.
							appdetailitem.setCreateTime(new Date(Long
									.parseLong(createtime)).getTime());

							// A status of 0 marks the task finished; any other value counts as
							// still open.
							boolean finished = false;
							if (status == 0) {
								finished = true;
							} else {
								finished = false;
							}
							appdetailitem.setFinish(finished);
							appdetailitem.setIsNeedReview(isNeedReview);
							myStartlist.add(appdetailitem);
						}

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// All three UI callbacks check progressShow before dismissing.
								// Only onDestroy sets it to false, so the check skips the dismiss
								// only once the screen is gone.
								if (!progressShow)
									return;
								pd.dismiss();
								// Clearing and refilling the shared list, rather than replacing
								// it, keeps the adapter's reference valid.
								appDetailItems.clear();
								appDetailItems.addAll(myStartlist);
								adapter.setApplicationItems(appDetailItems);

								Boolean isShowButtom = false;
								// Tasks are scanned in server order. The first unfinished one
								// whose assignee equals the current user wins and sets the fields
								// the buttons use, and the break stops later matches from
								// overwriting it.
								for (WorkFlowDetailItem item : myStartlist) {
									if (item.isFinish()) {
										continue;
									} else {
										if (ChatSDK.getCurrentUser().equals(
												item.getUserId())) {
											// 显示审批按钮
											isShowButtom = true;
											taskId = item.getTaskId();
											id = item.getId();
											isNeedReview = item.getIsNeedReview();
											processingWorkFlowItem = item;
											break;
										}
									}

								}
								// The codes "0", "1" and "3" show reject and agree and hide
								// forward, while "2" shows all three. Any other value leaves the
								// three buttons as they were, though the bar itself becomes
								// visible.
								if (isShowButtom) {
									app_item_detail_approval_layout
											.setVisibility(View.VISIBLE);
									if (isNeedReview.equals("0")) {
										tv_reject
												.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward
												.setVisibility(View.GONE);
									} else if (isNeedReview.equals("1") || isNeedReview.equals("3")) {
										tv_reject
												.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward
												.setVisibility(View.GONE);
									} else if (isNeedReview.equals("2")) {
										tv_reject
												.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward
												.setVisibility(View.VISIBLE);
									}

								} else {
									app_item_detail_approval_layout
											.setVisibility(View.GONE);
								}
								adapter.notifyDataSetChanged();
							}
						});

					} catch (Exception e) {
						// Any exception while parsing only dismisses the dialog; the list and
						// buttons keep their earlier state.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!progressShow)
									return;
								pd.dismiss();
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!progressShow)
								return;
							pd.dismiss();
						}
					});
				}
			}
		}).start();

	}

	/**
	 * 图片
	 */
	private ImageView getImageView() {
		// Creates an image view scaled with CENTER_INSIDE. Its click listener has an empty body,
		// so taps on it do nothing.
		final ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return iv;
	}

	@Override
	public void onClick(View v) {

		// Each button opens its own screen with a title and the task chosen by the load, waiting
		// for a result under the matching request code.
		switch (v.getId()) {
		case R.id.tv_reject:
			Intent intent2 = new Intent(getApplicationContext(),
					RejectWorkFlowActivity.class);
			intent2.putExtra("title", "拒绝");
			intent2.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent2, REQUEST_CODE_REJECT);
			break;
		case R.id.tv_claim:
			Intent intent3 = new Intent(getApplicationContext(),
					AgreeWorkFlowActivity.class);
			intent3.putExtra("title", "同意");
			intent3.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent3, REQUEST_CODE_AGREE);
			break;
		case R.id.tv_forward:
			Intent intent4 = new Intent(getApplicationContext(),
					ForwardWorkFlowActivity.class);
			intent4.putExtra("title", "转发");
			intent4.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent4, REQUEST_CODE_FORWARD);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {

		// Cleared before super.onDestroy so that any load callback still queued on the UI thread
		// returns without touching the dialog.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void back(View view) {
		// Closes the screen directly, without going through onBackPressed.
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK leave this screen open with its current data; no reload is
		// started.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_REJECT) {
				finish();
			} else if (requestCode == REQUEST_CODE_AGREE) {
				finish();
			} else if (requestCode == REQUEST_CODE_FORWARD) {
				finish();
			}
		}
	}
}
