/*
 * Shows one year report, passed in as a serialized ReportListItem under the "appItem" extra, and
 * lets the user agree with it or leave. onCreate and onNewIntent both read that extra, close the
 * screen when it is absent, and call initViews. initViews fills the author, time, four text
 * sections, approver, copy-to names and attachment icons from the item and the ChatSDK user
 * lookup. Each onResume calls getAppDetail, which fetches the report's comments on a worker thread
 * behind a modal progress dialog and hands them to the list adapter on the UI thread. The
 * progressShow flag, cleared in onDestroy, stops those UI callbacks once the screen is gone, and
 * an OK result for any of the three request codes closes this screen.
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

public class YearReportDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes matched in onActivityResult; only REQUEST_CODE_AGREE is passed to
	 * startActivityForResult here.
	 */
	public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;
	private InputMethodManager inputMethodManager;
	private ReportListItem itemDetail;
	private ReportCommentListAdapter adapter;
	/**
	 * Empty list given to the adapter in initViews; fetched comments reach the adapter through
	 * setApplicationItems, not through this list.
	 */
	private List<ReportCommentListItem> commentList = new ArrayList<ReportCommentListItem>();
	private MyListView  listView;
	private TextView tv_claim;
	private TextView tv_reject;
	private String title; 
	/**
	 * Set true when a comment load starts and false in onDestroy; every UI callback of
	 * getAppDetail returns early when it is false.
	 */
	private boolean progressShow;
	private LinearLayout app_item_detail_approval_layout;
	// 头像
	private ImageView ivAppDetailImageView;
	private LinearLayout llAppDetailAttach;
	private TextView tvAppDetailUsername, tvAppDetailCreateTime;
	private ExpandableTextView tvAppDetailFinishedTask, tvAppDetailSummaryTask, tvAppDetailPlanedTask, tvAppDetailHelpTask;
	private TextView tv_app_item_detail_approval,tv_app_item_detail_copyto;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yearreport_detail);
		// Without a ReportListItem under "appItem" nothing can be shown, so the screen closes
		// before any view is bound.
		itemDetail = (ReportListItem) getIntent().getSerializableExtra("appItem");
		if(null == itemDetail){
			finish();
			return;
		}
		title = "年报详情";
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, so the extra read below and any later
		// read see the newly delivered report instead of the first one.
		setIntent(intent);
		itemDetail = (ReportListItem) getIntent().getSerializableExtra("appItem");
		if(null == itemDetail){
			finish();
			return;
		}
		 inputMethodManager = ( InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to the screen, so the comments are fetched again
		// each time, including after ReportCommentActivity closes without an OK result.
		getAppDetail();
	};
	
	private void initViews(){
		((TextView) findViewById(R.id.tv_app_item_detail_head)).setText(title);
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
		 // Author lookup in the local ChatSDK users: the avatar is loaded only when a user with a
		 // non-empty avatar is found, with "x200.jpg" appended, and the name falls back to the raw
		 // user id when no user is found.
		 User user = ChatSDK.Instance().getUserByUserId(itemDetail.getUserId());
		boolean ifImgExist = user != null && !TextUtils.isEmpty(user.getAvatar());
		 if (ifImgExist) {
		  ImageLoader.getInstance().displayImage(user.getAvatar() +"x200.jpg",  ivAppDetailImageView);
		 }
		 if (null != user) {
			 tvAppDetailUsername.setText(user.getNick());
		} else {
			tvAppDetailUsername.setText(itemDetail.getUserId());
		}
		 
		 
		 tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
		 tvAppDetailFinishedTask.setText(itemDetail.finishedtask);
		 tvAppDetailSummaryTask.setText(itemDetail.summary);
		 tvAppDetailPlanedTask.setText(itemDetail.planedtask);
		 tvAppDetailHelpTask.setText(itemDetail.helptask);
		 
		 // Same fallback as the author: the approver's nick when known locally, else the stored
		 // approver id.
		 User user2 = ChatSDK.Instance().getUserByUserId(itemDetail.approver);
		 if (null != user2) {	//本地用户
			 tv_app_item_detail_approval.setText("审批人:" + user2.getNick());
		} else {
			tv_app_item_detail_approval.setText("审批人:" + itemDetail.approver);
		}
		 // Copy-to ids are comma separated; each becomes its nick or, if unknown, the id itself,
		 // joined with "、". For "a,b" where only a is known as Ann, the label reads 抄送:Ann、b. With
		 // no copytos the label keeps its layout text.
		 if (false == StringUtils.isEmpty(itemDetail.copytos)) {
			 String[] copytos = itemDetail.copytos.split(",");
			 String copytosString = "";
			 for (int i = 0; i < copytos.length; i++) {
				 String uid = copytos[i];
				 User user3 = ChatSDK.Instance().getUserByUserId(uid);
				 if (i == 0) {
					 if (null != user3) {
						 copytosString = user3.getNick();
					}else {
						copytosString = uid;
					}
				}else {
					if (null != user3) {
						copytosString = copytosString + "、" + user3.getNick();
					}else{
						copytosString = copytosString + "、" + uid;
					}
				}
			}
			 tv_app_item_detail_copyto.setText("抄送:" + copytosString);
		}
		 
		 //链接
		 List<String> attachments = itemDetail.getAttachments();
        	// Clearing first matters because initViews runs again from onNewIntent; without it the
        	// icons of the previous report would stay and the new ones would be appended.
        	llAppDetailAttach.removeAllViews();
        	llAppDetailAttach.setVisibility(View.VISIBLE);
        	if (null != attachments && attachments.size() > 0) {
        		for (int i = 0; i < attachments.size(); i++) {
        			// One generic file icon per attachment string; the string itself is only
        			// parsed when the icon is tapped.
        			ImageView img = getImageView(attachments.get(i));
        			img.setImageResource(R.drawable.chat_item_file);
        			llAppDetailAttach.addView(img);
				}
			} else {
				llAppDetailAttach.setVisibility(View.GONE);
			}
		 
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		// A fresh adapter is bound on each initViews call, so a report opened through onNewIntent
		// starts with an empty comment list until getAppDetail answers.
		adapter = new ReportCommentListAdapter(this, commentList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
	}
	
	private void getAppDetail(){
		// 调用服务接口加载评论列表
		progressShow = true;
		  // Not cancelable, so the dialog stays until one of the three UI callbacks below
		  // dismisses it.
		  final ProgressDialog pd = new ProgressDialog(this);
		  pd.setCancelable(false);
		  pd.setMessage("正在加载中...");
		  pd.show();
		  new Thread(new Runnable() {
		   public void run() {
			List<BasicNameValuePair> params =  new ArrayList<BasicNameValuePair>() ;
			params.add(new BasicNameValuePair("WORKREPORT_ID",itemDetail.id));
			// Blocking call, hence the worker thread; comments are looked up by this report's id,
			// and the response's "obj" must be a JSON array.
			HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/listByWorkReportId",params ,false);
			if(state.getState()){
				try {
					JSONArray jsonArray = state.jsonObject.getJSONArray("obj");
					final List<ReportCommentListItem> applicationItems = new ArrayList<ReportCommentListItem>();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject item = (JSONObject) jsonArray.get(i);
						String id = item.getString("ID");
						String workreportId = item.getString("WORKREPORT_ID");
						String userId = item.getString("USER_ID");
						String comment = item.getString("COMMENTS");
						String createTime = item.getString("CREATETIME");
						List<String> attachments = new ArrayList<String>();
						// ATTACH may be absent or JSON null; otherwise a non-empty value is split
						// on commas into separate attachment strings.
						if(!item.isNull("ATTACH")){
							String attachment = item.optString("ATTACH");
							if(!org.apache.commons.lang3.StringUtils.isEmpty(attachment)){
								String[] attArr = attachment.split(",");
								for(int j=0;j<attArr.length;j++){
									attachments.add(attArr[j]);
								}
							}
						}
						ReportCommentListItem applicationItem = new ReportCommentListItem();
						applicationItem.id=id;
						applicationItem.workreportId = workreportId;
						applicationItem.userId = userId;
						applicationItem.comment =comment;
						applicationItem.setAttachments(attachments);
						// CREATETIME holds epoch milliseconds as a string; wrapping it in a Date
						// and calling getTime gives back the same number, so "1000" yields 1000. A
						// non-numeric value throws and lands in the catch below.
						applicationItem.setCreateTime(new Date(Long.parseLong(createTime)).getTime());
						applicationItems.add(applicationItem);
					}
					runOnUiThread(new Runnable() {
						public void run() {
						    // The dialog and views belong to this activity, so once onDestroy has
						    // cleared progressShow the result is dropped rather than applied.
						    if (! progressShow) {
						     return;
						    }
						    pd.dismiss();
						    adapter.setApplicationItems(applicationItems);
						    // The approval area and both buttons are shown only here, after a
						    // successful parse; a failed request or parse leaves them as they
						    // were.
						    app_item_detail_approval_layout.setVisibility(View.VISIBLE);
						    tv_reject.setVisibility(View.VISIBLE);
						    tv_claim.setVisibility(View.VISIBLE);
						    adapter.notifyDataSetChanged();
						   }
						}
					);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
						    if (! progressShow) {
						     return;
						    }
						    pd.dismiss();
						}
					});
				}
			}else{
				runOnUiThread(new Runnable() {
					public void run() {
					    if (! progressShow) {
					     return;
					     }
					    pd.dismiss();
					}
				});
			}
		   }
		  }).start();


	}
	private  ImageView getImageView(final String data){
		ImageView imgView = new ImageView(this);
		imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		imgView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Attachment strings are pipe separated; "[|]" is a regex character class, since a
				// bare "|" would split between every character. Index 0 is the path, 1 the name, 2
				// the size.
				String[] filePathSize = data.split("[|]");
				Intent intent = new Intent(YearReportDetailActivity.this, DownloadFileActivity.class);
				intent.putExtra("remoteUrl", filePathSize[0].contains("http://") ? filePathSize[0] : "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + filePathSize[0]);
				intent.putExtra("name", filePathSize[1]);
				intent.putExtra("size", filePathSize[2]);
				startActivity(intent);
			}
		});
		
		return imgView;
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_claim:// 同意
			// Hands the whole report to ReportCommentActivity; an OK result under
			// REQUEST_CODE_AGREE closes this screen, anything else returns here and onResume
			// reloads the comments.
			Intent intent = new Intent(getApplicationContext(), ReportCommentActivity.class);
			intent.putExtra("title", "同意");
			intent.putExtra("processingItem", itemDetail);
			startActivityForResult(intent, REQUEST_CODE_AGREE);
			break;
			case R.id.tv_reject:// 驳回
				 // The reject button only closes this screen; nothing is sent.
				 finish();
				break;
			default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cleared before super so comment callbacks still queued on the UI thread find it false
		// and skip the dialog and views.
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
		// Results other than RESULT_OK, and unknown request codes, leave this screen open.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_REJECT) {// 驳回
				finish();
			} else if (requestCode == REQUEST_CODE_AGREE) {// 同意
				finish();
			} else if (requestCode == REQUEST_CODE_FORWARD) {// 转办
				finish();
			}
		}
	}


}
