/*
 * Shows one weekly report passed in the "appItem" intent extra, then loads its comment list from
 * the server each time the screen resumes. onCreate and onNewIntent both read the report and call
 * initViews, which fills the header, the four text sections, the approver and copy-to names and
 * the attachment icons from the report object. onResume starts getAppDetail, which fetches
 * comments on a background thread and posts the result to the UI thread. The progressShow flag,
 * cleared in onPause, stops those posted callbacks from touching the dialog or list once the
 * screen has paused. The agree button opens ReportCommentActivity for a result, and a RESULT_OK
 * reply closes this screen.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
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

public class WeekReportDetailActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Backing list handed to the adapter in initViews; loaded comments reach the adapter through
	 * setApplicationItems, not through this list.
	 */
	private List<ReportCommentListItem> commentList=new ArrayList<ReportCommentListItem>();
	private String title;
	private ReportListItem itemDetail;
	private TextView tv_claim,tv_reject,tvAppDetailUsername,tvAppDetailCreateTime,tv_app_item_detail_approval,tv_app_item_detail_copyto;
	private ExpandableTextView tvAppDetailFinishedTask,tvAppDetailSummaryTask,tvAppDetailPlanedTask,tvAppDetailHelpTask;
	private InputMethodManager inputMethodManager;
	private MyListView listView;
	private LinearLayout llAppDetailAttach,app_item_detail_approval_layout;
	private ReportCommentListAdapter adapter;
	/**
	 * True while a getAppDetail dialog may still be dismissed by its callbacks; onPause sets it
	 * false so late server replies are dropped.
	 */
	private boolean progressShow;
	/**
	 * The most recent loading dialog, kept so onPause can dismiss it.
	 */
	private ProgressDialog progressDialog;
	private ImageView ivAppDetailImageView;
    /**
     * Request codes checked in onActivityResult; each one closes the screen when its result is
     * RESULT_OK.
     */
    public static final int REQUEST_CODE_REJECT=100,REQUEST_CODE_AGREE=101,REQUEST_CODE_FORWARD=102;
    
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_weekreport_detail);
		// A missing or null "appItem" extra ends the activity before any view is bound, since
		// initViews dereferences itemDetail throughout.
		itemDetail=(ReportListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail==null){
			finish();
			return;
		}
		title="周报详情";
		
		inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		initViews();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent stores the new intent first, so getIntent() returns the new "appItem" extra.
		setIntent(intent);
		itemDetail=(ReportListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail==null){
			finish();
			return;
		}
		
		inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// initViews runs again here; it clears llAppDetailAttach before adding the new report's
		// attachment icons.
		initViews();
	}
	
	private void initViews(){
		TextView tvHead=(TextView)findViewById(R.id.tv_app_item_detail_head);
		tvHead.setText(title);
		tv_claim=(TextView)findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject=(TextView)findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		app_item_detail_approval_layout=(LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
		llAppDetailAttach=(LinearLayout)findViewById(R.id.ll_app_item_detail_attach);
		ivAppDetailImageView=(ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername=(TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime=(TextView) findViewById(R.id.tv_app_item_detail_create_time);
		tvAppDetailFinishedTask=(ExpandableTextView) findViewById(R.id.tv_app_item_finishedtask);
		tvAppDetailSummaryTask=(ExpandableTextView) findViewById(R.id.tv_app_item_summarytask);
		tvAppDetailPlanedTask=(ExpandableTextView) findViewById(R.id.tv_app_item_planedtask);
		tvAppDetailHelpTask=(ExpandableTextView) findViewById(R.id.tv_app_item_helptask);
		tv_app_item_detail_approval=(TextView)findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto=(TextView)findViewById(R.id.tv_app_item_detail_copyto);
		
		
		// Sender name comes from the SDK's user lookup; an unknown user falls back to the raw user
		// id and no avatar is loaded.
		User user=ChatSDK.Instance().getUserByUserId(itemDetail.getUserId());
		if(user!=null){
			if(!TextUtils.isEmpty(user.getAvatar())){
				// The suffix "x200.jpg" is appended directly to the stored avatar string to form
				// the image URL.
				ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(user.getNick());
		}else{
			tvAppDetailUsername.setText(itemDetail.getUserId());
		}
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
		tvAppDetailFinishedTask.setText(itemDetail.finishedtask);
		tvAppDetailSummaryTask.setText(itemDetail.summary);
		tvAppDetailPlanedTask.setText(itemDetail.planedtask);
		tvAppDetailHelpTask.setText(itemDetail.helptask);
		
		// Approver line uses the same lookup, falling back to the raw approver id.
		User appr=ChatSDK.Instance().getUserByUserId(itemDetail.approver);
		if(appr!=null){
			tv_app_item_detail_approval.setText("审批人:"+appr.getNick());
		}else{
			tv_app_item_detail_approval.setText("审批人:"+itemDetail.approver);
		}
		
		// Copy-to ids are comma separated and joined with "、" in their original order; for "u1,u2"
		// where only u1 is known, the text becomes the prefix plus u1's nick, "、" and "u2". When
		// the field is empty this TextView is left unchanged.
		if(!StringUtils.isEmpty(itemDetail.copytos)){
			String copytos[]=itemDetail.copytos.split(",");
			String to="";
			for (int i=0;i<copytos.length;i++) {
				String userId=copytos[i];
				User crt=ChatSDK.Instance().getUserByUserId(userId);
				// The first entry starts the string, so no leading separator appears.
				if(i==0){
					to=(crt!=null)?crt.getNick():userId;
				}else{
					to+="、"+((crt!=null)?crt.getNick():userId);
				}
			}
			tv_app_item_detail_copyto.setText("抄送:"+to);
		}
		
		List<String> attachs=itemDetail.getAttachments();
		llAppDetailAttach.removeAllViews();
		llAppDetailAttach.setVisibility(View.VISIBLE);
		// Each attachment string becomes one generic file icon whose tap opens the download
		// screen; with none, the row is hidden.
		if(attachs!=null&&attachs.size()>0){
			for (int i = 0; i < attachs.size(); i++) {
				ImageView iv=getImageView(attachs.get(i));
				iv.setImageResource(R.drawable.chat_item_file);
				llAppDetailAttach.addView(iv);
			}
		}else{
			llAppDetailAttach.setVisibility(View.GONE);
		}
		
		listView=(MyListView)findViewById(R.id.list_app_item_detail_reply);
		// A new adapter is built on every initViews call and bound to commentList, which starts
		// empty, so rows appear only after getAppDetail supplies them.
		adapter=new ReportCommentListAdapter(this, commentList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Fetches the report's comments by its id on a new thread. The dialog is non-cancelable, so
	 * the user waits until a success, a failed request, a parse exception or onPause dismisses it.
	 */
	private void getAppDetail(){
		progressShow=true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		// Stored so onPause can reach it; the posted callbacks below dismiss the captured pd.
		progressDialog=pd;
		new Thread(new Runnable(){
			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	            params.add(new BasicNameValuePair("WORKREPORT_ID",itemDetail.id));
	
	            // Request with the report id as its only parameter; its state decides whether the
	            // body is parsed or the dialog is simply dismissed.
	            HttpRequestionState request =HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/listByWorkReportId", params, false);

	            if (request.getState()) {
	                try {
	                    JSONObject result=request.jsonObject;
	                    // Expects the comment array under "obj"; a missing key or a field
	                    // getString cannot read throws into the catch below, which only dismisses
	                    // the dialog and leaves the shown list as it was.
	                    JSONArray jsonArray = result.getJSONArray("obj");
	                    final List<ReportCommentListItem> myStartlist =new ArrayList<ReportCommentListItem>();
	                    for(int i=0;i<jsonArray.length();i++){
	                    	JSONObject sub=(JSONObject) jsonArray.get(i);
	                    	String cid=sub.getString("ID");
	                    	String workreportId=sub.getString("WORKREPORT_ID");
	                    	String userId=sub.getString("USER_ID");
	                    	String comments=sub.getString("COMMENTS");
	                    	String create_time=sub.getString("CREATETIME");

	                    	List<String> attachs=new ArrayList<String>();
	                        // ATTACH may be null or absent; a non-empty value is split on commas
	                        // into one entry per attachment, so "a|f.doc|12,b|g.png|30" gives two
	                        // entries.
	                        if(!sub.isNull("ATTACH")){
	                        	String attach=sub.optString("ATTACH");
	                        	if(!org.apache.commons.lang3.StringUtils.isEmpty(attach)){
	                        		String attacharr[]=attach.split(",");
	                        		for (int j = 0; j < attacharr.length; j++) {
										attachs.add(attacharr[j]);
									}
	                        	}
	                        }
	                    	ReportCommentListItem item=new ReportCommentListItem();

	                    	item.id=cid;
	                    	item.workreportId=workreportId;
	                    	item.userId=userId;
	                    	item.comment=comments;
	                    	item.setAttachments(attachs);
	                    	// CREATETIME must be a decimal millisecond count; the Date round trip
	                    	// returns the same number, and a non-numeric string throws
	                    	// NumberFormatException, which abandons the whole list.
	                    	item.setCreateTime((new Date(Long.parseLong(create_time))).getTime());
	                    	myStartlist.add(item);
	                    }
	                    runOnUiThread( new Runnable() {
							@Override
							public void run() {
								// Skips the update when onPause has run since the request started,
								// because the dialog was already dismissed there.
								if(!progressShow){
									return;
								}
								pd.dismiss();
								// The adapter's data is replaced, and the approval layout and both
								// buttons are revealed only after a successful load.
								adapter.setApplicationItems(myStartlist);
				            	app_item_detail_approval_layout.setVisibility(View.VISIBLE);
				            	tv_reject.setVisibility(View.VISIBLE);
				            	tv_claim.setVisibility(View.VISIBLE);
				        		adapter.notifyDataSetChanged();
							}
						});
	                } catch (Exception e) {
	                	runOnUiThread( new Runnable() {
							@Override
							public void run() {
								if(!progressShow){
									return;
								}
								pd.dismiss();
							}
						});
	                }
	            } else {
	            	runOnUiThread( new Runnable() {
						@Override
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
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from ReportCommentActivity without RESULT_OK,
		// so the comments are refetched and a new dialog appears each time.
		getAppDetail();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag makes any pending callback from the background thread return early
		// instead of updating a paused screen.
		progressShow=false;
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void back(View v) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	private ImageView getImageView(final String data){
		final ImageView iv=new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] vals=data.split("[|]");
				Intent intent=new Intent(WeekReportDetailActivity.this, DownloadFileActivity.class);
				intent.putExtra("remoteUrl",vals[0].contains("http://")?vals[0]:"http://"+ChatSDK.Instance().getServerIp()+":55555/"+vals[0]);
				intent.putExtra("name", vals[1]);
				intent.putExtra("size", vals[2]);
				startActivity(intent);
			}
		});
		return iv;
	}
	
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		// The reject button only closes the screen; nothing is sent.
		case R.id.tv_reject:
			finish();
			
			break;
		// Agree opens the comment screen with the report as "processingItem" and a fixed title;
		// onActivityResult closes this screen if that returns RESULT_OK.
		case R.id.tv_claim:
			Intent intent2=new Intent(getApplicationContext(), ReportCommentActivity.class);
			intent2.putExtra("title", "同意");
			intent2.putExtra("processingItem", itemDetail);
			startActivityForResult(intent2, REQUEST_CODE_AGREE);
			
			
			break;
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancel, leaves the screen open, and onResume then
		// reloads the comments.
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_REJECT:
				finish();
				break;
			case REQUEST_CODE_AGREE:
				finish();
				break;
			case REQUEST_CODE_FORWARD:
				finish();
				break;
			}
		}
	}
}
