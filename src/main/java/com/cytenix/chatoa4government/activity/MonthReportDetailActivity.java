/*
 * Shows one monthly work report passed in through the intent and loads that report's comments from
 * the server. onCreate or onNewIntent reads the ReportListItem, then initViews fills the header,
 * task texts, approver, copy-to names and attachment icons from it. onResume then runs
 * getAppDetail, which fetches the comments on a background thread and hands them to the list
 * adapter on the UI thread. The progressShow flag and the progressDialog field are shared between
 * that thread's UI callbacks and onDestroy. The claim button opens a comment screen for a result,
 * and a RESULT_OK result closes this screen.
 */
package com.cytenix.chatoa4government.activity;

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
import com.cytenix.chatoa4government.activity.work.ExpandableTextView;
import com.cytenix.chatoa4government.domain.ReportCommentListItem;
import com.cytenix.chatoa4government.domain.ReportListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonthReportDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request codes for startActivityForResult; onActivityResult closes the screen for any of the
     * three when the result is RESULT_OK.
     */
    public static final int REQUEST_CODE_REJECT = 100;
    public static final int REQUEST_CODE_AGREE = 101;
    public static final int REQUEST_CODE_FORWARD = 102;
	private LinearLayout app_item_detail_approval_layout;
	private LinearLayout llAppDetailAttach;
	private ImageView ivAppDetailImageView;
	private TextView tvAppDetailUsername;
	private TextView tvAppDetailCreateTime;
	private ExpandableTextView tvAppDetailFinishedTask;
	private ExpandableTextView tvAppDetailSummaryTask;
	private ExpandableTextView tvAppDetailPlanedTask;
	private ExpandableTextView tvAppDetailHelpTask;
	private TextView tv_app_item_detail_approval;
	private TextView tv_app_item_detail_copyto;
	private TextView tv_claim;
	private TextView tv_reject;
	private ReportListItem itemDetail;
	
	private MyListView listView;
	private ReportCommentListAdapter adapter;
	/**
	 * Starts empty; the adapter is built on it in initViews, and fetched comments reach the
	 * adapter later through setApplicationItems.
	 */
	private List<ReportCommentListItem> commentList = new ArrayList<>();
	
	private String title;
	/**
	 * Set true when a load starts and false in onDestroy; every UI callback of the load thread
	 * checks it before touching views.
	 */
	private boolean progressShow;
	/**
	 * Holds only the dialog of the most recent load, so that onDestroy can dismiss it.
	 */
	private ProgressDialog progressDialog;
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yearreport_detail);
		itemDetail = (ReportListItem) getIntent().getSerializableExtra("appItem");
		// The return is needed because finish does not stop onCreate, and initViews would
		// otherwise read the null item.
		if(itemDetail == null){
			finish();
			return;
		}
		// Kept in a field because initViews reads it; onNewIntent does not set it again, so the
		// value from onCreate is reused there.
		title = "月报详情";
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is stored with setIntent, so its extra is what gets read.
		setIntent(intent);
		itemDetail = (ReportListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail == null){
			finish();
			return;
		}
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the comment screen, so the comments are
		// fetched again and a new progress dialog is shown each time.
		getAppDetail();
	}
	
	private void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_app_item_detail_head);
		tvTitle.setText(title);

		tv_claim = (TextView) findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject = (TextView) findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
		llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
		ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
		tvAppDetailFinishedTask = (ExpandableTextView) findViewById(R.id.tv_app_item_finishedtask);
		tvAppDetailSummaryTask = (ExpandableTextView) findViewById(R.id.tv_app_item_summarytask);
		tvAppDetailPlanedTask = (ExpandableTextView) findViewById(R.id.tv_app_item_planedtask);
		tvAppDetailHelpTask = (ExpandableTextView) findViewById(R.id.tv_app_item_helptask);
		tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);
		
		// The poster is looked up in the SDK's user cache; when the user is not found, the raw
		// user id is shown in place of a nickname and no avatar is loaded.
		User user = ChatSDK.Instance().getUserByUserId(itemDetail.getUserId());
		if(user != null){
			if (!TextUtils.isEmpty(user.getAvatar())) {
				// The fixed text x200.jpg is appended directly to the stored avatar value to form
				// the image URL.
				ImageLoader.getInstance().displayImage(user.getAvatar()+ "x200.jpg",ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(user.getNick());
		} else{
			tvAppDetailUsername.setText(itemDetail.getUserId());
		}
		
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
		
		tvAppDetailFinishedTask.setText(itemDetail.finishedtask);
		tvAppDetailSummaryTask.setText(itemDetail.summary);
		tvAppDetailPlanedTask.setText(itemDetail.planedtask);
		tvAppDetailHelpTask.setText(itemDetail.helptask);
		
		User approverUser = ChatSDK.Instance().getUserByUserId(itemDetail.approver);
		if(approverUser != null){
			tv_app_item_detail_approval.setText("审批人:"+ approverUser.getNick());
		} else{
			tv_app_item_detail_approval.setText("审批人:"+itemDetail.approver);
		}
		
		// copytos is a comma-separated list of user ids; each id is shown as its nickname when the
		// SDK knows the user and as the id otherwise, joined with 、. For example "a,b" where only
		// a is known gives 抄送: followed by a's nickname, 、 and b. When copytos is empty the
		// copy-to text is not set here.
		if(!StringUtils.isEmpty(itemDetail.copytos)){
			String[] copytoIds = itemDetail.copytos.split(",");
			String copytosString = "";
			for(int i = 0; i<copytoIds.length; i++){
				String copytoId = copytoIds[i];
				User user2 = ChatSDK.Instance().getUserByUserId(copytoId);
				if(i == 0){
					if(user2 != null){
						copytosString =  user2.getNick();
					} else{
						copytosString = copytoId;
					}
				} else{
					if(user2 != null){
						copytosString = copytosString + "、"+ user2.getNick();
					} else{
						copytosString = copytosString +"、"+copytoId;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送:"+ copytosString);
		}
		
		// Each attachment gets a generic file icon and a tap handler from getImageView; with no
		// attachments the whole attachment row is hidden.
		List<String> attachments = itemDetail.getAttachments();
		if(attachments != null && attachments.size()>0){
			for(int i=0; i<attachments.size(); i++){
				ImageView attachImageView = getImageView(attachments.get(i));
				attachImageView.setImageResource(R.drawable.chat_item_file);
				llAppDetailAttach.addView(attachImageView);
			}
		} else{
			llAppDetailAttach.setVisibility(View.GONE);
		}
		
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		// The adapter wraps commentList, which is still empty at this point.
		adapter = new ReportCommentListAdapter(this, commentList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	//获取详情
	private void getAppDetail() {
		// The dialog is not cancelable, so it stays up until one of the three UI callbacks below
		// or onDestroy dismisses it.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		progressDialog = pd;
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				final List<ReportCommentListItem> myStartlist = new ArrayList<ReportCommentListItem>();
				HttpRequestionState result;
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("WORKREPORT_ID", itemDetail.id));
				// Asks the server for the comments of this report by its id; the call blocks,
				// which is why it runs on this worker thread and not the UI thread.
				result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/listByWorkReportId", params,false);

				if (result.getState()) {
					try {
						// A successful reply carries the comments as an array under obj; each
						// entry needs ID, WORKREPORT_ID, USER_ID, COMMENTS and CREATETIME, and
						// getString throws when one is missing, which sends the whole parse to the
						// catch below.
						JSONArray array = result.jsonObject.getJSONArray("obj");
						for(int i=0; i<array.length(); i++){
							JSONObject object = (JSONObject) array.get(i);
							String id = object.getString("ID");
							String workreportId = object.getString("WORKREPORT_ID");
							String userId = object.getString("USER_ID");
							String comments = object.getString("COMMENTS");
							String createTime = object.getString("CREATETIME");
							List<String> attachments = new ArrayList<String>();
							// ATTACH is optional: a null or empty value gives an empty list,
							// otherwise it is split on commas, so "f1,f2" gives two entries.
							if(!object.isNull("ATTACH")){
								String atach = object.optString("ATTACH");
								if(!org.apache.commons.lang3.StringUtils.isEmpty(atach)){
									String[] attachs = atach.split(",");
									for(int j=0; j<attachs.length; j++){
										attachments.add(attachs[j]);
									}
								}
							}
							ReportCommentListItem item = new ReportCommentListItem();
							item.id = id;
							item.workreportId = workreportId;
							item.userId = userId;
							item.comment = comments;
							item.setAttachments(attachments);
							// CREATETIME must be a decimal millisecond count, as Long.parseLong
							// throws on anything else; wrapping it in a Date and calling getTime
							// returns the same number.
							item.setCreateTime(new Date(Long.parseLong(createTime)).getTime());
							
							myStartlist.add(item);
						}
						
						// Views may only be changed on the UI thread, so the parsed list is handed
						// over through runOnUiThread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// progressShow is cleared in onDestroy, so this check stops the
								// update once the screen is gone.
								if(progressShow == false)
									return ;
								pd.dismiss();
								adapter.setApplicationItems(myStartlist);
								// The approval area and both buttons are made visible only here,
								// after a successful load.
								app_item_detail_approval_layout.setVisibility(View.VISIBLE);
								tv_reject.setVisibility(View.VISIBLE);
								tv_claim.setVisibility(View.VISIBLE);
								adapter.notifyDataSetChanged();
							}
						});

					} catch (Exception e) {
						// A parse error drops the partly built list and only closes the dialog, so
						// the comment list keeps what it showed before.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(progressShow == false)
									return ;
								pd.dismiss();
							}});
					}
				} else {
					// A failed request is handled like a parse error: the dialog is closed and
					// nothing else changes.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(progressShow == false)
								return ;
							pd.dismiss();
						}});

				}
			}
		}).start();
	}
	
	/**
	 * Builds the tap target for one attachment string of the form path|name|size; tapping it opens
	 * DownloadFileActivity with those three parts.
	 */
	private ImageView getImageView(final String data) {
		ImageView img = new ImageView(this);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// split takes a regular expression, so the pipe is put in a character class to
				// match it literally; the string must yield at least three parts for the name and
				// size lookups below.
				final String[] download = data.split("[|]");
				Intent intent = new Intent(MonthReportDetailActivity.this, DownloadFileActivity.class);
				intent.putExtra("remoteUrl", download[0].contains("http://")?download[0]:"http://" + ChatSDK.Instance().getServerIp() + ":55555/" + download[0]);
				intent.putExtra("name", download[1]);
				intent.putExtra("size", download[2]);
				startActivity(intent);
			}
		});
		return img;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_reject:
			// The reject button only closes this screen; nothing is sent to the server.
			finish();
			break;
		case R.id.tv_claim:
			Intent intent = new Intent(getApplicationContext(),
					ReportCommentActivity.class);
			intent.putExtra("title", "同意");
			intent.putExtra("processingItem", itemDetail);
			// The outcome comes back in onActivityResult under REQUEST_CODE_AGREE.
			startActivityForResult(intent, REQUEST_CODE_AGREE);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		progressShow = false;
		// A dialog still showing here would otherwise stay tied to the window of a finished
		// activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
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
		// Any other result code, such as the user backing out of the comment screen, keeps this
		// screen open.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_CODE_REJECT){//驳回
				finish();
			}else if(requestCode == REQUEST_CODE_AGREE){//同意
				finish();
			} else if(requestCode == REQUEST_CODE_FORWARD){//转呈
				finish();	
			}
		}
	}
}
