/*
 * Shows one workflow entry, passed in the launching intent under "appItem", and lets the current
 * user act on it. onCreate and onNewIntent both read that item, fill the header views through
 * initViews, then call getAppDetail. That method sends the item's id to the task-detail endpoint
 * on a background thread, parses each returned task into a WorkFlowDetailItem and hands the list
 * to the adapter on the UI thread. The first open task assigned to the current user becomes
 * processingWorkFlowItem, and its isNeedReview value decides which of the reject, agree and
 * forward buttons show. An OK result from any action screen closes this one.
 */
package com.cytenix.chatoa4government.activity.work;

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
import android.widget.ImageView.ScaleType;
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
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowCommonDetailActivity extends BaseActivity implements OnClickListener{
	private WorkFlowDetailAdapter adapter;
	/**
	 * Backing list for the reply list; getAppDetail replaces its contents only inside a
	 * runOnUiThread block, and the same list object is handed to each new adapter.
	 */
	private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();
	private MyListView listView;
	
	/**
	 * Set true when a load starts and false in onDestroy; every UI-thread callback of getAppDetail
	 * checks it first, so a reply that arrives after destruction touches neither the dialog nor
	 * the views.
	 */
	private boolean progressShow;
	/**
	 * The task the current user is to act on, chosen in getAppDetail; it stays null until a load
	 * finds one, and it is the item handed to the reject, agree and forward screens.
	 */
	private WorkFlowDetailItem processingWorkFlowItem;
	private LinearLayout llAppDetailAttach;
	private TextView tvAppDetailUsername, tvAppDetailCreateTime, tvAppDetailDesc;
	private TextView tv_app_item_detail_approval;
	private TextView tv_app_item_detail_copyto;

	private ImageView ivAppDetailImageView;
	
	private TextView tv_reject;// 拒绝
	private TextView tv_claim;// 同意
	private TextView tv_forward;// 转发
	private boolean isComplete = false;
	/**
	 * taskId, id and isNeedReview are copied from processingWorkFlowItem when a load finds the
	 * current user's task; isNeedReview then picks the visible buttons.
	 */
	private String taskId;
	private String id;
	private String isNeedReview;
	private InputMethodManager inputMethodManager;
	private WorkFlowListItem itemDetail;
	private String title;
	private LinearLayout app_item_detail_approval_layout;

	/**
	 * Request codes for the three action screens; onActivityResult compares the returned code
	 * against them.
	 */
	public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_common_detail);
		// Every view below is filled from this item, so without it the screen closes at once and
		// nothing is loaded.
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if (itemDetail == null)
		{
			finish();
			return;
		}
		// String concatenation turns a missing "title" extra into the text null followed by the
		// suffix.
		title = getIntent().getStringExtra("title") + "详情";
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();
	}
	
	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come before the extras are read, or getIntent would still return the
		// first intent; title is not recomputed here, so the header keeps the first launch's
		// title.
		setIntent(intent);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail == null)
		{
			finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();
	};
	/**
	 * 初始化各种视图
	 */
	private void initViews()
	{
		TextView header = (TextView) findViewById(R.id.tv_app_item_detail_head);
		header.setText(title);
		tv_claim = (TextView) findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject = (TextView) findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		tv_forward = (TextView) findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);
		
		
		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
		llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
		ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView)findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView)findViewById(R.id.tv_app_item_detail_create_time);
		tvAppDetailDesc = (TextView)findViewById(R.id.tv_app_item_detail_desc);
		tv_app_item_detail_approval = (TextView)findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto = (TextView)findViewById(R.id.tv_app_item_detail_copyto);

		// The creator's nick and avatar come from the chat SDK's user lookup; when the user is
		// unknown there, the raw creator id is shown and the avatar view is left untouched.
		User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
		if(user != null)
		{
			if (!TextUtils.isEmpty(user.getAvatar())) {
				// The avatar address gets the suffix x200.jpg appended before it is loaded.
				ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(user.getNick());
		}else{
			tvAppDetailUsername.setText(itemDetail.getCreateUserId());
		}
		
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
		tvAppDetailDesc.setText("审批内容:"+ itemDetail.reason);
		//审批人
		User user1 = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
		// As with the creator, an approver unknown to the SDK is shown by raw id.
		if(user1 != null)
		{
			tv_app_item_detail_approval.setText("审批人:" + user1.getNick());
		}else{
			tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
		}
		//抄送人
		if(!StringUtils.isEmpty(itemDetail.getNotifyUserId()))
		{
			// Notify ids are comma-separated; each becomes a nick when known, else its raw id,
			// joined with 、. For "a,b" where only b is known as Bob, the text is 抄送:a、Bob.
			String[] copyTos =  itemDetail.getNotifyUserId().split(",");
			String copys = "";
			for (int i = 0; i < copyTos.length; i++) {
				String copy = copyTos[i];
				User user2 = ChatSDK.Instance().getUserByUserId(copy);
				if(i == 0)
				{
					if(user2 != null)
					{
						copys = user2.getNick();
					}else{
						copys = copy;
					}
				}else{
					if (user2 != null) {
						copys = copys + "、" + user2.getNick();
					} else {
						copys = copys + "、" + copy;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送:" + copys);
		}
		//附件
		List<String> attachments = itemDetail.getAttachments();
		llAppDetailAttach.removeAllViews();
		llAppDetailAttach.setVisibility(View.VISIBLE);
		// A null or empty attachment list hides the whole row instead of leaving an empty strip.
		if(attachments != null && attachments.size() > 0)
		{
			// The row is cleared above, so running this again shows only this item's icons.
			for (int i = 0; i < attachments.size(); i++) {
				ImageView imgView = getImageView(attachments.get(i));
				imgView.setImageResource(R.drawable.chat_item_file);
				llAppDetailAttach.addView(imgView);
			}
		}else{
			llAppDetailAttach.setVisibility(View.GONE);
		}
		
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		// A fresh adapter wraps the shared appDetailItems list on every initViews call; the list
		// itself is refilled later by getAppDetail.
		adapter = new WorkFlowDetailAdapter(this, appDetailItems);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	/**
	 * 获取审核详情信息
	 */
	private void getAppDetail()
	{
		// The dialog cannot be cancelled, so the screen stays blocked until one of the three
		// callbacks below dismisses it.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		// Network and JSON work run off the main thread; only the runOnUiThread blocks touch views
		// or the fields the buttons use.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// The list item's id is sent as processinstanceid, and every returned task shares
				// that instance.
				params.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail",params,false);
				if(state.getState())
				{
					try {
						JSONArray obj = state.jsonObject.getJSONArray("obj");
						final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
						for (int i = 0; i < obj.length(); i++) {
							JSONObject json = (JSONObject) obj.get(i);
							
							String processinstanceid = json.getString("processinstanceid");
							String taskid = json.getString("taskid");
							String name = json.getString("name");
							// Values read and discarded here must still exist: getString throws
							// when a key is missing, and that throw lands in the catch below,
							// which only dismisses the dialog.
							json.getString("presentationsubject");
							
							String desc = json.getString("description");
							Integer status = json.getInt("status");
							String creattime = json.getString("createtime");
							json.getString("creator");
							String assignee = json.getString("assignee");
							
							json.getString("attr1");
							String state2 = json.getString("attr2");
							json.getString("attr3");
							String isNeedReview = json.getString("isNeedReview");
							List<String> attachs = new ArrayList<String>();
							// attach may be absent or JSON null; otherwise each comma-separated
							// entry becomes one attachment string.
							if(!json.isNull("attach")){
								String  urls =  json.optString("attach");
								if(!org.apache.commons.lang3.StringUtils.isEmpty(urls))
								{
									String[] attachs2 = urls.split(",");
									for (int j = 0; j < attachs2.length; j++) {
										attachs.add(attachs2[j]);
									}
								}
							}
							WorkFlowDetailItem item  = new WorkFlowDetailItem();
							item.setId(processinstanceid); 
							item.setTaskId(taskid);
							item.setTitle(name);
							item.setUserId(assignee);
							item.setAttachments(attachs);
							User user = ChatSDK.Instance().getUserByUserId(assignee);
							if(user != null)
							{
								item.setUserName(user.getNick());
							}
							item.setState(state2);
							item.setDescription(desc);
							// createtime is epoch milliseconds as text; going through Date and
							// back yields the same long, and non-numeric text throws into the
							// catch.
							item.setCreateTime(new Date(Long.parseLong(creattime)).getTime());
							// Status 0 marks a task as finished; every other value leaves it open.
							item.setFinish(status == 0 ? true : false);
							item.setIsNeedReview(isNeedReview);
							myStartlist.add(item);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								if(!progressShow){
									return;
								}
								pd.dismiss();
								// The list is replaced, not appended to, so reloading via
								// onNewIntent shows only the new tasks.
								appDetailItems.clear();
								appDetailItems.addAll(myStartlist);
								adapter.setApplicationItems(appDetailItems);
								Boolean  isCurrent = false;
								for (WorkFlowDetailItem item : myStartlist)
								{
									// Only the first open task whose assignee equals the current
									// user is taken; finished tasks and tasks of others never
									// enable the buttons.
									if(!item.isFinish() && ChatSDK.getCurrentUser().equals(item.getUserId()))
									{
										isCurrent = true;
										taskId = item.getTaskId();
										id = item.getId();
										isNeedReview = item.getIsNeedReview();
										processingWorkFlowItem = item;
										break;
									}
								}
								
								if(isCurrent)
								{
									app_item_detail_approval_layout.setVisibility(View.VISIBLE);
									// Values 0, 1 and 3 show reject and agree only; 2 adds
									// forward; any other value leaves the three buttons as they
									// were.
									if(isNeedReview.equals("0"))
									{
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.GONE);
									}else if(isNeedReview.equals("1") || isNeedReview.equals("3"))
									{
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.GONE);
									}else if(isNeedReview.equals("2"))
									{
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.VISIBLE);
									}
									
								}else
								{
									app_item_detail_approval_layout.setVisibility(View.GONE);
								}
								adapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							public void run() {
								if(!progressShow){
									return;
								}
								pd.dismiss();
							}
						});
					}
				}else{
					// A failed request is handled like a parse failure: the dialog closes and
					// nothing else changes.
					runOnUiThread(new Runnable() {
						public void run() {
							if(!progressShow){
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
	  * 获取附件图片view
	  */
	 private ImageView getImageView(final String url)
	    {
	    	ImageView imageView = new ImageView(this);
	    	imageView.setScaleType(ScaleType.CENTER_INSIDE);
	    	imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Each attachment string is split on | into address, file name and size, in
					// that order, which become the download screen's extras; "u|a.pdf|12" gives u,
					// a.pdf and 12.
					String[] _url = url.split("[|]");
					Intent intent = new Intent(WorkFlowCommonDetailActivity.this,DownloadFileActivity.class);
					intent.putExtra("remoteUrl", _url[0]);
					intent.putExtra("name", _url[1]);
					intent.putExtra("size", _url[2]);
					startActivity(intent);
				}
			});
	    	return imageView;
	    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_reject:
		{
			// Each action screen gets the chosen task as processingItem plus a title, and is
			// started for a result under its own request code.
			Intent rejectActivity = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
			rejectActivity.putExtra("title", "拒绝");
			rejectActivity.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(rejectActivity, REQUEST_CODE_REJECT);
		}
			break;
		case R.id.tv_claim:
		{
			Intent rejectActivity = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
			rejectActivity.putExtra("title", "同意");
			rejectActivity.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(rejectActivity,REQUEST_CODE_AGREE);
		}
			break;
		case R.id.tv_forward:
		{
			Intent rejectActivity = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
			rejectActivity.putExtra("title", "转发");
			rejectActivity.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(rejectActivity,REQUEST_CODE_FORWARD);
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the flag before super.onDestroy lets any load still in flight skip its UI work
		// when it returns.
		progressShow = false;
		super.onDestroy();
	};
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * 返回
	 */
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
		// An OK result from any of the three action screens closes this screen; other result
		// codes, such as a cancel, keep it open.
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == REQUEST_CODE_REJECT)
			{
				finish();
			}else if(requestCode == REQUEST_CODE_AGREE)
			{
				finish();
			}else if(requestCode == REQUEST_CODE_FORWARD)
			{
				finish();
			}
		}
	}
}
