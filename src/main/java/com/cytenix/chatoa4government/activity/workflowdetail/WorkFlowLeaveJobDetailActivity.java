/*
 * Shows the detail screen for one leave-job workflow request. The request arrives as a
 * WorkFlowListItem in the "appItem" intent extra, and initViews fills the header from it: creator,
 * time, reason, approver, copy-to names and attachment icons. getAppDetail then loads the process
 * steps from the OA REST endpoint on a background thread and hands them to the list adapter on the
 * UI thread. If an unfinished step is assigned to the current user, it sets taskId, id,
 * isNeedReview and processingWorkFlowItem and reveals the action buttons. onClick sends that step
 * to the agree, reject or forward screen, and an OK result from any of them closes this activity.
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
import com.cytenix.chatoa4government.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowLeaveJobDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request passed in by the caller; initViews reads the header from it and getAppDetail sends
     * its id as "processinstanceid", so it must be non-null before either runs.
     */
    private WorkFlowListItem itemDetail; 
    private String title;
    private String id;
    /**
     * Review code copied from the current user's pending step; it decides which action buttons
     * show.
     */
    private String isNeedReview;
    private TextView tvAppDetailUsername;
    private TextView tvAppDetailCreateTime;
	private MyListView listView;
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<>();
    private WorkFlowDetailAdapter adapter;
    private boolean isComplete = false;

    private LinearLayout llAppDetailAttach;
    private ImageView ivAppDetailImageView;
    
    private InputMethodManager inputMethodManager;
    private LinearLayout app_item_detail_approval_layout;
    /**
     * Task id of the current user's pending step, set only when getAppDetail finds one.
     */
    private String taskId;
    
    private TextView tv_app_item_detail_reason,tv_app_item_detail_approval,tv_app_item_detail_copyto,tv_claim,tv_reject,tv_forward;
    /**
     * The first unfinished step assigned to the current user, sent to the action screens as the
     * "processingItem" extra; it stays null until the fetch finds such a step.
     */
    private WorkFlowDetailItem processingWorkFlowItem;
    /**
     * Set to true when a fetch starts and to false only in onDestroy, so UI callbacks that arrive
     * after destruction return without touching the dialog or views.
     */
    private boolean progressShow;
    
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_workflow_leavejob_detail);
        // Without the extra there is nothing to show, so the activity finishes and returns before
        // initViews dereferences itemDetail.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
        	finish();
        	return ;
        }
        // The title is built only here, so a later onNewIntent keeps the header text from the
        // first launch.
        title = getIntent().getStringExtra("title") + "详情";
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
        getAppDetail();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the getIntent call below return the new intent instead of the one that
		// started the activity.
		setIntent(intent);
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
        	finish();
        	return ;
        }
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        getAppDetail();
	}

	/**
	 * Request codes for the three action screens, matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;
	/**
	 * Binds the views and fills them from itemDetail. It runs again on every onNewIntent, which is
	 * why attachments are cleared first and a fresh adapter is created over the shared
	 * appDetailItems list.
	 */
	private void initViews() {

		TextView textView = findViewById(R.id.tv_app_item_detail_head);
        textView.setText(title);

        tv_claim = findViewById(R.id.tv_claim);
        tv_claim.setOnClickListener(this);
        tv_reject = findViewById(R.id.tv_reject);
        tv_reject.setOnClickListener(this);
        tv_forward = findViewById(R.id.tv_forward);
        tv_forward.setOnClickListener(this);
        

        app_item_detail_approval_layout = findViewById(R.id.app_item_detail_approval_layout);

        llAppDetailAttach = findViewById(R.id.ll_app_item_detail_attach);
        
        ivAppDetailImageView = findViewById(R.id.img_app_item_detial_icon);
        tvAppDetailUsername = findViewById(R.id.tv_app_item_detail_username);
        tvAppDetailCreateTime = findViewById(R.id.tv_app_item_detail_create_time);
        tv_app_item_detail_reason = findViewById(R.id.tv_app_item_detail_reason);
        tv_app_item_detail_approval = findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = findViewById(R.id.tv_app_item_detail_copyto);
        
        
        
        User user;
        
        // The creator is looked up in ChatSDK; the nick and avatar are used when found, otherwise
        // the raw user id is shown.
        user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
        if(user != null) {
        	if (!TextUtils.isEmpty(user.getAvatar())) {
        		// The avatar URL gets "x200.jpg" appended before loading.
        		ImageLoader.getInstance().displayImage(user.getAvatar() +"x200.jpg", ivAppDetailImageView);
        	}
        	tvAppDetailUsername.setText(user.getNick());
        	// Reset so the same variable can be reused for the approver lookup below.
        	user = null;
        } else {
        	tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        tv_app_item_detail_reason.setText("离职原因："+itemDetail.reason);
        
        
        user = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
        if (user != null) {
        	tv_app_item_detail_approval.setText("审批人:"+ user.getNick());
        } else {
        	tv_app_item_detail_approval.setText("审批人:"+itemDetail.getApprovalUserId());
        }
        
        
        
        // The notify field holds comma-separated user ids joined with "、". For example, "a,b"
        // where a has nick Li and b is unknown gives "Li、b". An empty field leaves the copy-to
        // view as the layout defines it.
        if(!StringUtils.isEmpty(itemDetail.getNotifyUserId())){
			String[] notify = itemDetail.getNotifyUserId().split(",");
			String notifyStr="";
			for (int i = 0; i < notify.length; i++) {
				String userId = notify[i];
				user = ChatSDK.Instance().getUserByUserId(userId);
				if(i==0){
					if(user!=null){
						notifyStr = user.getNick();
					}else{
						notifyStr = userId;
					}
				}else{
					if(user!=null){
						notifyStr += "、"+user.getNick();
					}else{
						notifyStr += "、"+userId;
					}
				}
			}
			tv_app_item_detail_copyto.setText("抄送:"+notifyStr);
		}
        
        
        
        // One icon is added per attachment entry. Every icon gets itemDetail.attach as its click
        // target and differs only by its index tag i.
        List<String> images = itemDetail.getAttachments();
        llAppDetailAttach.removeAllViews();
        llAppDetailAttach.setVisibility(View.VISIBLE);
        if ((images != null) && (images.size() > 0)) {
            for (int i = 0; i < images.size(); i++) {
                ImageView imageView = getImageView(itemDetail.attach);
                imageView.setTag(i);
                imageView.setImageResource(R.drawable.chat_item_file);
                
                llAppDetailAttach.addView(imageView);
            }
        } else {
        	// A null or empty attachment list hides the whole row.
        	llAppDetailAttach.setVisibility(View.GONE);
        }

        listView = findViewById(R.id.list_app_item_detail_reply);
        // The adapter shares the appDetailItems reference, which getAppDetail fills later, so the
        // list starts empty.
        adapter = new WorkFlowDetailAdapter(WorkFlowLeaveJobDetailActivity.this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
		
	}

    /**
     * Shows a non-cancellable dialog and does the network call and JSON parsing on a new thread,
     * then posts the result to the UI thread. A failed request or any parsing exception only
     * dismisses the dialog and leaves the list and buttons unchanged.
     */
    private void getAppDetail() {

    	progressShow = true;
        final ProgressDialog pd = new ProgressDialog(WorkFlowLeaveJobDetailActivity.this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
            	
            	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            	params.add(new BasicNameValuePair("processinstanceid",itemDetail.getId()));
            	
            	HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail", params, false);
            	if (result.getState()) {
            		
            		try {
            			// Every getString/getInt below throws on a missing key; the catch discards
            			// the whole batch, so partial results are never shown.
            			JSONArray array = result.jsonObject.getJSONArray("obj");
            			final List<WorkFlowDetailItem> myStartlist = new ArrayList<>();
            			for (int i = 0; i < array.length(); i++) {
                    		JSONObject object = (JSONObject) array.get(i);
                    		String processInstanceId = object.getString("processinstanceid");
                    		String taskId = object.getString("taskid");
                    		String name = object.getString("name");
                    		String presentationsubject = object.getString("presentationsubject");
                    		String description = object.getString("description");
                    		Integer status = object.getInt("status");
                    		String createTime = object.getString("createtime");
                    		String creator = object.getString("creator");
                    		String assignee = object.getString("assignee");
                    		String form = object.getString("attr1");
                    		String state = object.getString("attr2");
                    		String leaveDays = object.getString("attr3");
                    		String isNeedReview = object.getString("isNeedReview");

                    		List<String> attachments = new ArrayList<String>();
                        	// "attach" is optional: if it is absent, null or empty, the list stays
                        	// empty. "x.pdf,y.pdf" gives two entries.
                        	if (!object.isNull("attach")) {
                        		String attach = object.optString("attach");
                        		if (!org.apache.commons.lang3.StringUtils.isEmpty(attach)) {
                        			String[] split = attach.split(",");
                        			for (int j = 0; j < split.length; j++) {
                        				attachments.add(split[j]);
                        			}
                        		}
                        	}
                    		
                    		WorkFlowDetailItem item = new WorkFlowDetailItem();
                    		item.setId(processInstanceId);
                    		item.setTaskId(taskId);
                    		item.setTitle(name);
                    		item.setUserId(assignee);
                    		item.setAttachments(attachments);
                    		
                    		User user = ChatSDK.Instance().getUserByUserId(assignee);
                    		// The user name is set only when ChatSDK knows the assignee; otherwise
                    		// it stays unset.
                    		if(user!=null){
                    			item.setUserName(user.getNick());
                    		}
                    		item.setState(state);
                    		item.setDescription(description);
                    		// createtime must be an epoch-millisecond string; a non-numeric value
                    		// makes parseLong throw, which the catch below handles.
                    		item.setCreateTime((new Date(Long.parseLong(createTime))).getTime());
                    		// A status of 0 marks a finished step; any other value counts as
                    		// pending.
                    		item.setFinish((status==0));
                    		item.setIsNeedReview(isNeedReview);
                    		myStartlist.add(item);
                		}
                        
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // After onDestroy the flag is false, so a late result is dropped
                                // instead of touching a dismissed activity.
                                if (!progressShow) {
									return;
								}
                                pd.dismiss();
                                appDetailItems.clear();
                                appDetailItems.addAll(myStartlist);
                                adapter.setApplicationItems(appDetailItems);
                                
                                // Scans in server order and stops at the first unfinished step
                                // whose assignee equals the current user, so only one step can
                                // drive the buttons.
                                Boolean find = false;
                                for (WorkFlowDetailItem workFlowDetailItem : myStartlist) {
									if (workFlowDetailItem.isFinish()) {
										continue;
									} else {
										if(ChatSDK.getCurrentUser().equals(workFlowDetailItem.getUserId())){
											find = true;
											taskId = workFlowDetailItem.getTaskId();
											id = workFlowDetailItem.getId();
											isNeedReview = workFlowDetailItem.getIsNeedReview();
											processingWorkFlowItem = workFlowDetailItem;
											break;
										}
									}
								}
                                if(find){
                                	app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                	
                                	
                                	// Codes "0", "1" and "3" show agree and reject, and "2" also
                                	// shows forward. Any other code shows the panel but leaves the
                                	// buttons as they already were.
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
                                	app_item_detail_approval_layout.setVisibility(View.GONE);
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

    private ImageView getImageView(final String data) {
        ImageView imageView = new ImageView(WorkFlowLeaveJobDetailActivity.this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String file_attach = data.contains("http://")?data:("http://"+ChatSDK.Instance().getServerIp()+":55555/"+data);
            	Date date = new Date();
            	Map<String, String> paramsMap = new HashMap<String, String>();
            	paramsMap.put("pdfPath", file_attach);
            	paramsMap.put("i", v.getTag().toString());
            	paramsMap.put("id", itemDetail.businesskey);
            	// The current time in milliseconds is appended as the query string of the page
            	// URL.
            	SystemUtils.toActivity(	WorkFlowLeaveJobDetailActivity.this, "收文详情", ChatSDK.getHttpOABaseUrl()+"pdf/seal/signer?" + date.getTime(), paramsMap);
            }
        });

        return imageView;
    }

	@Override
	public void onClick(View v) {
		// Each button starts its action screen for a result and passes processingWorkFlowItem
		// along; the buttons are only made visible once getAppDetail has set it.
		switch (v.getId()) {
		case R.id.tv_claim://同意
			Intent itnt = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
			itnt.putExtra("title", "同意");
			itnt.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(itnt, REQUEST_CODE_AGREE);
			break;
		case R.id.tv_reject://拒绝
			Intent itnt1 = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
			itnt1.putExtra("title", "拒绝");
			itnt1.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(itnt1, REQUEST_CODE_REJECT);
			break;
		case R.id.tv_forward://转发
			Intent itnt2 = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
			itnt2.putExtra("title", "转发");
			itnt2.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(itnt2, REQUEST_CODE_FORWARD);
			break;

		default:
			break;
		}
	}
	
    @Override
    protected void onDestroy() {
        // Clearing the flag before destruction lets pending UI callbacks from getAppDetail return
        // early.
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
		// An OK result from any of the three action screens closes this screen; a cancelled result
		// leaves it open without reloading.
		if(resultCode==RESULT_OK){
			if (requestCode == REQUEST_CODE_REJECT) {//处理拒绝
				finish();
			}else if (requestCode == REQUEST_CODE_AGREE) {//处理同意
				finish();
			}else if (requestCode == REQUEST_CODE_FORWARD) {//处理转发
				finish();
			}
		}
	}

}
