/*
 * Shows one recruitment workflow item passed in the serialized "appItem" extra: creator, times,
 * job name and requirements, approver, copy-to list and attachment icons. It then loads the item's
 * task history on a worker thread from "restapi/workflow/getTaskDetail" and lists it through the
 * adapter. If the history holds an unfinished task assigned to the current user, it stores that
 * task and reveals agree, reject and, for some review modes, forward buttons. Each button opens a
 * sub-activity with the pending task, and a RESULT_OK from any of them closes this screen.
 * itemDetail must be set before initViews and getAppDetail run, since both read it.
 */
package com.cytenix.chatoa4government.activity.workflowdetail;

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
import com.cytenix.chatoa4government.activity.MyListView;
import com.cytenix.chatoa4government.activity.work.AgreeWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.ForwardWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.RejectWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.WorkFlowDetailAdapter;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRecruitDetailActivity extends BaseActivity implements OnClickListener{
	/**
	 * Backing list shared with the adapter; each successful fetch clears it and refills it on the
	 * UI thread.
	 */
	private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();
	private WorkFlowListItem itemDetail;
	private ImageView ivAppDetailImageView;
	private TextView tvAppDetailUsername, tv_reject, tv_claim, tv_forward;
	private TextView tvAppDetailCreateTime, tvAppDetail_starttime, tvAppDetail_endtime, 
							tvAppDetail_job, tvAppDetail_jobrequire;
	private LinearLayout llAppDetailAttach;
	private TextView tv_app_item_detail_approval;
	private TextView tv_app_item_detail_copyto;
	private MyListView listView;
	private InputMethodManager inputMethodManager;
	private LinearLayout app_item_detail_approval_layout;
	private WorkFlowDetailAdapter adapter;
	
	private boolean isComplete = false;
	/**
	 * taskId, id, isNeedReview and processingWorkFlowItem are set only when a fetch finds a
	 * pending task for the current user, and stay null until then.
	 */
	private String taskId;
	private String title;
	private String id;
	private String isNeedReview;
	private WorkFlowDetailItem processingWorkFlowItem;
	
	/**
	 * Set true when a fetch starts and false in onDestroy; the worker's UI callbacks check it so
	 * they do not dismiss the dialog after the activity is destroyed.
	 */
	private boolean progressShow;
	/**
	 * Request codes for the three action screens, matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_recruit_detail);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		// Without an item there is nothing to show, so the activity closes before initViews can
		// dereference itemDetail.
		if(itemDetail == null){
			finish();
			return;
		}
		// A missing "title" extra makes the concatenation yield the text "null" followed by the
		// suffix.
		title = getIntent().getStringExtra("title") + "详情";
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the following getIntent calls read the new intent rather than the one
		// that first started the activity.
		setIntent(intent);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail == null){
			finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();
	}
	
	/**
	 * Safe to call more than once: it rebinds the listeners, clears the attachment row and builds
	 * a new adapter over the same appDetailItems list.
	 */
	private void initViews() {
		((TextView)findViewById(R.id.tv_app_item_detail_head)).setText(title);
		tv_claim = (TextView) findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject = (TextView)findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		tv_forward = (TextView)findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);
		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
		llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
		ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
		tvAppDetail_starttime = (TextView) findViewById(R.id.tv_app_item_detail_start_time);
		tvAppDetail_endtime = (TextView) findViewById(R.id.tv_app_item_detail_end_time);
		
		tvAppDetail_job = (TextView) findViewById(R.id.tv_app_item_detail_job);
		tvAppDetail_jobrequire = (TextView) findViewById(R.id.tv_app_item_detail_jobrequire);
		
		
		tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);
		// The avatar URL gets the "x200.jpg" suffix appended. When the SDK has no such user, the
		// raw creator id is shown instead of a nick.
		User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
		if (user != null) {
			if (!TextUtils.isEmpty(user.getAvatar()))
				ImageLoader.getInstance().displayImage(user.getAvatar()
								+ "x200.jpg", ivAppDetailImageView);
			tvAppDetailUsername.setText(user.getNick());
		} else {
			tvAppDetailUsername.setText(itemDetail.getCreateUserId());
		}
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail .getCreateTime()));
		tvAppDetail_starttime.setText("开始时间:" + StringUtils.timeString(itemDetail .getStartTime()));
		tvAppDetail_endtime.setText("结束时间:" + StringUtils.timeString(itemDetail .getEndTime()));
		tvAppDetail_job.setText("岗位名称:" + itemDetail.job);
		tvAppDetail_jobrequire.setText("岗位要求:" + itemDetail.jobRequirement);
		
		User approvalUser = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
		if(approvalUser != null){
			tv_app_item_detail_approval.setText("审批人:" + approvalUser.getNick());
		}else{
			tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
		}
		
		// Copy-to ids are comma-separated and each is shown as its nick or its raw id, joined with
		// "、". For example, "a,b" with only a known as Ann gives "抄送:Ann、b". An empty value leaves
		// the view's text unchanged.
		if(!StringUtils.isEmpty(itemDetail.getNotifyUserId())){
			String copyto = "";
			String []notifys = itemDetail.getNotifyUserId().split(",");
			for(int i = 0; i < notifys.length; i++){
				String userid = notifys[i];
				User copyToUser = ChatSDK.Instance().getUserByUserId(userid);
				if(i == 0){
					if(copyToUser != null){
						copyto = copyToUser.getNick();
					}else{
						copyto = userid;
					}
				}else{
					if(copyToUser != null){
						copyto += "、" + copyToUser.getNick();
					}else{
						copyto += "、"+ userid;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送:" + copyto);
		}
		
		// One file icon is added per attachment entry, but every icon opens itemDetail.attach. The
		// index tag is what tells them apart when clicked. The row is hidden when the list is null
		// or empty.
		List<String> attachments = itemDetail.getAttachments();
		llAppDetailAttach.removeAllViews();
		llAppDetailAttach.setVisibility(View.VISIBLE);
		if (attachments != null&&attachments.size()>0) {
			for (int i = 0; i < attachments.size(); i++) {
				ImageView imageView = getImageView(itemDetail.attach);
				imageView.setTag(i);
				imageView.setImageResource(R.drawable.chat_item_file);
				llAppDetailAttach.addView(imageView);
			}
		}else
			this.llAppDetailAttach.setVisibility(View.GONE);
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		adapter = new WorkFlowDetailAdapter(this, appDetailItems);
		this.listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The dialog cannot be cancelled, so it stays up until one of the three UI callbacks below
	 * dismisses it. The HTTP call blocks, so it runs on a new thread.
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
			
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail",params, false);
				if (state.getState()) {
					JSONArray jsonArray;
					try {
						// getString and getInt throw if a key is missing, so one malformed entry
						// sends the whole parse to the catch block and leaves the shown list
						// unchanged.
						jsonArray = state.jsonObject.getJSONArray("obj");
						final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
						
						for (int i = 0; i < jsonArray.length(); i++) {
							
							JSONObject object = (JSONObject)jsonArray.get(i);
							String processinstanceid = object.getString("processinstanceid");
							String taskid = object.getString("taskid");
							String name = object.getString("name");
							String presentationsubject = object.getString("presentationsubject");
							String description = object.getString("description");
							Integer status = object.getInt("status");
							String createtime = object.getString("createtime");
							String creator = object.getString("creator");
							String assignee = object.getString("assignee");
							String attr1 = object.getString("attr1");
							String attr2 = object.getString("attr2");
							String attr3 = object.getString("attr3");
							// This local shadows the isNeedReview field; the field is only set
							// later, from the pending task.
							String isNeedReview = object.getString("isNeedReview");
							
							List<String> attachments = new ArrayList<String>();
							// "attach" is optional: when it is null or empty, the item gets an
							// empty list; otherwise it is split on commas.
							if (!object.isNull("attach")) {
								String attach = object.optString("attach");
								if(!org.apache.commons.lang3.StringUtils.isEmpty(attach)){
									String[] split = attach.split(",");
									for (int j = 0; j < split.length; j++) {
										attachments.add(split[j]);
									}
								}
							}
							
							WorkFlowDetailItem  item = new WorkFlowDetailItem();
							item.setId(processinstanceid);
							item.setTaskId(taskid);
							item.setTitle(name);
							item.setUserId(assignee);
							item.setAttachments(attachments);
							User user = ChatSDK.Instance().getUserByUserId(assignee);
							if(user != null)
								item.setUserName(user.getNick());
							item.setState(attr2);
							item.setDescription(description);
							// createtime is parsed as epoch milliseconds, and a non-numeric value
							// throws into the catch block. The Date round trip returns the same
							// number.
							item.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
							// A status of 0 marks the task finished, which excludes it from the
							// pending search below.
							item.setFinish(status == 0 ? true : false);
							item.setIsNeedReview(isNeedReview);
							myStartlist.add(item);
						}
						// The list and views may only be touched on the main thread, so the parsed
						// items are handed over here.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!progressShow)
									return;
								pd.dismiss();
								appDetailItems.clear();
								appDetailItems.addAll(myStartlist);
								adapter.setApplicationItems(appDetailItems);
								Boolean isPending = false;
								// The first unfinished task whose assignee equals the current user
								// becomes the pending one; later matches are ignored.
								for (WorkFlowDetailItem workFlowDetailItem : myStartlist) {
									if(workFlowDetailItem.isFinish()){
										continue;
									}else{
										if(ChatSDK.getCurrentUser().equals(workFlowDetailItem.getUserId())){
											isPending = true;
											taskId = workFlowDetailItem.getTaskId();
											id = workFlowDetailItem.getId();
											isNeedReview = workFlowDetailItem.getIsNeedReview();
											processingWorkFlowItem = workFlowDetailItem;
											break;
										}
									}
								}
								if(isPending){
									app_item_detail_approval_layout.setVisibility(View.VISIBLE);
									// Review modes "0", "1" and "3" show agree and reject only,
									// while "2" also shows forward. Any other value leaves the
									// buttons as the layout defines them.
									if(isNeedReview.equals("0")){
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.GONE);
									}else if(isNeedReview.equals("1")||isNeedReview.equals("3")){
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.GONE);
									}else if(isNeedReview.equals("2")){
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.VISIBLE);
									}
								}else{
									// With no pending task for this user, the approval buttons are
									// hidden entirely.
									app_item_detail_approval_layout.setVisibility(View.GONE);
								}
								
								adapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						// A parse failure only dismisses the dialog; the earlier list and button
						// state stay.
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
					// A failed request is handled the same way as a parse failure.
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
	 * Builds a clickable attachment icon; the click reads the view's index tag, so the caller must
	 * set it.
	 */
	private ImageView getImageView(final String url) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = url.contains("http://") ? url : "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + url;
				
				// The current time in milliseconds is appended as the query string, giving for
				// example "pdf/seal/signer?1700000000000", with the PDF path, icon index and
				// business key passed as params.
				Date date = new Date();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("pdfPath", s);
				params.put("i", v.getTag().toString());
				params.put("id", itemDetail.businesskey);
				SystemUtils.toActivity(WorkFlowRecruitDetailActivity.this, "收文详情", ChatSDK.getHttpOABaseUrl()
						+ "pdf/seal/signer"
						+ "?"
						+ date.getTime(),params);
			}
		});
		return imageView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_claim:
			Intent intent2 = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
			intent2.putExtra("title", "同意");
			intent2.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent2, REQUEST_CODE_AGREE);
			break;
		case R.id.tv_reject:
			Intent intent = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
			intent.putExtra("title", "拒绝");
			intent.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent, REQUEST_CODE_REJECT);
			break;
		case R.id.tv_forward:
			Intent intent3 = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
			intent3.putExtra("title", "转发");
			intent3.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent3, REQUEST_CODE_FORWARD);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cleared before super so any worker callback arriving later skips the dismiss.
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
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any of the three actions finishing with RESULT_OK closes this screen. A cancelled action
		// leaves it open with its current state.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_CODE_REJECT){
				finish();
			}else if(requestCode == REQUEST_CODE_AGREE){
				finish();
			}else if(requestCode == REQUEST_CODE_FORWARD){
				finish();
			}
		}
	}
}
