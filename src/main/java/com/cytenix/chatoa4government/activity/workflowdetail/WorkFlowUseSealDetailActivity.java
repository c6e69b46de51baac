/*
 * Shows the detail screen for one seal-use workflow entry passed in as the serializable "appItem"
 * extra. The header views are filled straight from that entry plus user lookups, then getAppDetail
 * fetches the entry's task nodes on a worker thread and hands the parsed list to the adapter on
 * the UI thread. If an unfinished node is assigned to the current user, the approval buttons
 * appear. Each button opens a reject, agree or forward screen carrying that node, and an OK result
 * from any of them closes this screen. progressShow is shared between the worker callbacks and
 * onDestroy.
 */
package com.cytenix.chatoa4government.activity.workflowdetail;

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
import com.cytenix.chatoa4government.activity.work.AgreeWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.ForwardWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.RejectWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.WorkFlowDetailAdapter;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.webview.WebViewActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowUseSealDetailActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Required entry from the launching intent; when it is null the activity finishes before any
	 * view or network work happens.
	 */
	private WorkFlowListItem itemDetail;
	/**
	 * Backing list shared with the adapter; it is only cleared and refilled inside the UI-thread
	 * callback of getAppDetail.
	 */
	private List<WorkFlowDetailItem> appDetailItems=new ArrayList<WorkFlowDetailItem>();
	
	private TextView tv_app_item_detail_reason,tv_app_item_detail_approval,tv_app_item_detail_copyto;
	
	private LinearLayout llAppDetailAttach;
	private ImageView ivAppDetailImageView;
	private TextView tvAppDetailUsername;
	private TextView tvAppDetailCreateTime;
	
	private WorkFlowDetailAdapter adapter;
	private InputMethodManager inputMethodManager;
	private MyListView listView;
	
	/**
	 * Request codes tell onActivityResult which action screen returned.
	 */
	public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;
	private LinearLayout app_item_detail_approval_layout;
	private TextView tv_claim,tv_reject,tv_forward;
	/**
	 * True while a load is pending or the screen is alive; set false in onDestroy so late worker
	 * callbacks skip touching the dialog.
	 */
	private boolean progressShow;
	/**
	 * id, taskId, isNeedReview and processingWorkFlowItem are assigned together from the first
	 * unfinished node whose assignee is the current user.
	 */
	private String id;
	private String taskId;
	private boolean isComplete = false;
	private String title;
	private WorkFlowDetailItem processingWorkFlowItem;
	private String isNeedReview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_useseal_detail);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail==null){
			this.finish();
			return;
		}
		// The "详情" suffix is appended once here; onNewIntent does not rebuild the title, so a new
		// intent keeps this value.
		title = getIntent().getStringExtra("title")+"详情";
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		//获取流程节点
		getAppDetail();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes the getIntent call below read the new extras instead
		// of the ones from onCreate.
		setIntent(intent);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail==null){
			this.finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();
	}

	
	
	/**
	 * Binds the views, registers this activity as their click listener and fills the header from
	 * itemDetail; it runs again on every new intent, creating a new adapter over the same
	 * appDetailItems list.
	 */
	private void initViews() {
		
		((TextView)findViewById(R.id.tv_app_item_detail_head)).setText(title);
		tv_claim = (TextView)findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject = (TextView)findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		tv_forward = (TextView)findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);
		
		app_item_detail_approval_layout = (LinearLayout)findViewById(R.id.app_item_detail_approval_layout);
		llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
		ivAppDetailImageView = (ImageView)findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView)findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView)findViewById(R.id.tv_app_item_detail_create_time);
		
		tv_app_item_detail_reason = (TextView)findViewById(R.id.tv_app_item_detail_reason);
		tv_app_item_detail_approval = (TextView)findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto = (TextView)findViewById(R.id.tv_app_item_detail_copyto);
		
		// The creator's nickname is shown when the SDK knows the user, otherwise the raw user id
		// is shown.
		User users = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
		if(users!=null){
			if (!TextUtils.isEmpty(users.getAvatar())) {
				ImageLoader.getInstance()
						.displayImage(users.getAvatar() + "x200.jpg", ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(users.getNick());
		}else{
			tvAppDetailUsername.setText(itemDetail.getCreateUserId());
		}
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
		tv_app_item_detail_reason.setText("用印原因："+this.itemDetail.reason);
		User appro = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
		if(appro!=null){
			tv_app_item_detail_approval.setText("审批人:"+appro.getNick());
		}else{
			tv_app_item_detail_approval.setText("审批人:"+itemDetail.getApprovalUserId());
		}
		// Comma-separated ids are joined with "、" using nicknames where known, e.g. "u1,u2" with
		// only u1 known as Ann gives "抄送:Ann、u2"; an empty value leaves the copy-to text
		// untouched.
		if(!StringUtils.isEmpty(itemDetail.getNotifyUserId())){
			String[] ids = itemDetail.getNotifyUserId().split(",");
			String copyto="";
			for(int i=0;i<ids.length;i++){
				String id = ids[i];
				User user = ChatSDK.Instance().getUserByUserId(id);
				if(i==0){
					if(user!=null){
						copyto=user.getNick();
					}else{
						copyto=id;
					}
				}else{
					if(user!=null){
						copyto=copyto+"、"+user.getNick();
					}else{
						copyto=copyto+"、"+id;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送:"+copyto);
		}
		
		// One file icon is added per attachment entry; every icon's handler receives the same
		// itemDetail.attach string, and only the index tag (0, 1, 2 for three entries) tells them
		// apart.
		List<String> picList = itemDetail.getAttachments();
		// Clearing first keeps repeated initViews calls from stacking duplicate icons.
		llAppDetailAttach.removeAllViews();
		llAppDetailAttach.setVisibility(View.VISIBLE);
		if(picList!=null&&picList.size()>0){
			for(int i=0;i<picList.size();i++){
				ImageView imageView = getImageView(itemDetail.attach);
				imageView.setTag(i);
				imageView.setImageResource(R.drawable.chat_item_file);
				llAppDetailAttach.addView(imageView);
			}
		}else{
			llAppDetailAttach.setVisibility(View.GONE);
		}
		listView = (MyListView)findViewById(R.id.list_app_item_detail_reply);
		adapter = new WorkFlowDetailAdapter(this, appDetailItems);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows a non-cancelable dialog, runs the task-detail request on a new thread, and posts every
	 * outcome (success, parse error, failed request) back with runOnUiThread so each path
	 * dismisses the dialog.
	 */
	private void getAppDetail(){
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> nvs = new ArrayList<BasicNameValuePair>();
				// The request is keyed by the list entry's id, sent as processinstanceid.
				nvs.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
				final HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail", nvs, false);
				
				if (result.getState()) {
					try {
						// Any missing key or bad value in any element throws and jumps to the
						// catch below, which discards the whole list rather than showing a partial
						// one.
						JSONArray completedTaskArray = result.jsonObject.getJSONArray("obj");
						final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
						for (int i=0;i<completedTaskArray.length();i++) {
							JSONObject completedTaskObj = (JSONObject) completedTaskArray.get(i);
							String processinstanceid = completedTaskObj.getString("processinstanceid");
							String taskid = completedTaskObj.getString("taskid");
							String name = completedTaskObj.getString("name");
							// unused fields are still read so a missing key fails the parse
							completedTaskObj.getString("presentationsubject");
							String description = completedTaskObj.getString("description");
							Integer status = completedTaskObj.getInt("status");
							String createtime = completedTaskObj.getString("createtime");
							completedTaskObj.getString("creator");
							String assignee = completedTaskObj.getString("assignee");
							completedTaskObj.getString("attr1");
							String attr2 = completedTaskObj.getString("attr2");
							completedTaskObj.getString("attr3");
							String isNeedReview = completedTaskObj.getString("isNeedReview");
							List<String> attachments = new ArrayList<String>();
							// An absent or JSON-null attach gives an empty list; "a.pdf,b.pdf"
							// gives two entries.
							if(!completedTaskObj.isNull("attach")){
								String attach = completedTaskObj.optString("attach");
								if(!org.apache.commons.lang3.StringUtils.isEmpty(attach)){
									String[] arrs = attach.split(",");
									for(int j=0;j<arrs.length;j++){
										attachments.add(arrs[j]);
									}
								}
							}
							WorkFlowDetailItem item = new WorkFlowDetailItem();
							item.setId(processinstanceid);
							item.setTaskId(taskid);
							item.setTitle(name);
							item.setUserId(assignee);
							item.setAttachments(attachments);
							// The assignee nickname is set only when the SDK knows the user;
							// otherwise userName stays unset.
							User user = ChatSDK.Instance().getUserByUserId(assignee);
							if(user!=null){
								item.setUserName(user.getNick());
							}
							item.setState(attr2);
							item.setDescription(description);
							// createtime must be epoch milliseconds as text; a non-numeric value
							// makes Long.parseLong throw, which the catch below also handles.
							item.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
							// Only status 0 marks a node finished; every other value is treated as
							// still pending.
							item.setFinish(status == 0 ? true : false);
							item.setIsNeedReview(isNeedReview);
							myStartlist.add(item);
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The flag is set true before the request starts and cleared in
								// onDestroy, so each callback dismisses the dialog; the check returns
								// early once the screen is gone.
								if(!progressShow) return;
								pd.dismiss();
								
								appDetailItems.clear();
								appDetailItems.addAll(myStartlist);
								adapter.setApplicationItems(appDetailItems);
								Boolean flag = false;
								// The first pending node assigned to the current user wins;
								// finished nodes are skipped even when they match.
								for (WorkFlowDetailItem item : myStartlist) {
									if(item.isFinish()) continue;
									if(ChatSDK.getCurrentUser().equals(item.getUserId())){
										flag = true;
										taskId = item.getTaskId();
										id = item.getId();
										isNeedReview = item.getIsNeedReview();
										processingWorkFlowItem = item;
										break;
									}
								}
								// Review modes "0", "1" and "3" show only reject and agree, while
								// "2" also shows forward; any other value leaves the buttons'
								// visibility as it was.
								if (flag) {
									app_item_detail_approval_layout.setVisibility(View.VISIBLE);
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
								} else {
									app_item_detail_approval_layout.setVisibility(View.GONE);
								}
								adapter.notifyDataSetChanged();
							}
						});
						
					}catch (Exception e) {
						// On a parse failure the dialog is dismissed, and the list and buttons
						// keep whatever they showed before.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(!progressShow) return;
								pd.dismiss();
								
							}
						});
					}
				}else{
					// A failed request state is handled like a parse failure: only the dialog is
					// dismissed.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(!progressShow) return;
							pd.dismiss();
						}
					});
				}
			}
		}).start();
	}
	
	private ImageView getImageView(final String attachment) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String pdfPath = attachment;
				if(attachment.contains("http://")){
					pdfPath = attachment;
				}else{
					pdfPath = "http://" + ChatSDK.Instance().getServerIp()+":55555/"+attachment;
				}
				Date date = new Date();
				Intent intent = new Intent(WorkFlowUseSealDetailActivity.this,WebViewActivity.class);
				intent.putExtra("title", "收文详情");
				// The current time in milliseconds is appended as the query, so each open requests
				// a distinct URL.
				intent.putExtra("url", ChatSDK.getHttpOABaseUrl()+"pdf/seal/signer?"+date.getTime());
				Map<String,Object> parameters = new HashMap<String, Object>();
				parameters.put("pdfPath", pdfPath);
				// The index tag was set in initViews before the icon was added, so getTag is
				// non-null here.
				parameters.put("i", v.getTag().toString());
				parameters.put("id", itemDetail.businesskey);
				// The cast holds because HashMap implements Serializable, which lets the map
				// travel as an intent extra.
				intent.putExtra("params", (Serializable) parameters);
				startActivity(intent);
			}
		};
		imageView.setOnClickListener(listener);
		return imageView;
	}

	/**
	 * Each action button passes the node chosen in getAppDetail as "processingItem" and waits for
	 * a result under its own request code.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_reject:
			Intent rejectIntent = new Intent(getApplicationContext(),RejectWorkFlowActivity.class);
			rejectIntent.putExtra("title", "拒绝");
			rejectIntent.putExtra("processingItem", this.processingWorkFlowItem);
			startActivityForResult(rejectIntent,REQUEST_CODE_REJECT);
			break;
		case R.id.tv_claim:
			Intent agreeIntent = new Intent(getApplicationContext(),AgreeWorkFlowActivity.class);
			agreeIntent.putExtra("title", "同意");
			agreeIntent.putExtra("processingItem", this.processingWorkFlowItem);
			startActivityForResult(agreeIntent,REQUEST_CODE_AGREE);
			break;
		case R.id.tv_forward:
			Intent forwardIntent = new Intent(getApplicationContext(),ForwardWorkFlowActivity.class);
			forwardIntent.putExtra("title", "转发");
			forwardIntent.putExtra("processingItem", this.processingWorkFlowItem);
			startActivityForResult(forwardIntent,REQUEST_CODE_FORWARD);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag before super lets any still-running load return early instead of
		// dismissing a dialog on a destroyed screen.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void back(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from any of the three action screens ends this screen; other result codes
		// keep it open.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_CODE_REJECT){
				finish();
			}
			if(requestCode == REQUEST_CODE_AGREE){
				finish();
			}
			if(requestCode == REQUEST_CODE_FORWARD){
				finish();
			}
		}
	}
	
}
