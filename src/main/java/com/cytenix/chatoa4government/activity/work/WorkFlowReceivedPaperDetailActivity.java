/*
 * Shows one received-document workflow item passed in through the Intent: its creator, times, file
 * number and title, secrecy and urgency labels, approver, copy-to list and attachment icons.
 * onCreate or onNewIntent reads the item and fills the views through initViews. onResume then runs
 * getAppDetail, which fetches the task detail on a background thread, rebuilds both attachment
 * rows and the reply list, and looks for an unfinished step assigned to the current user to decide
 * which action buttons to show. The reject, agree and forward buttons open child screens for a
 * result, and a RESULT_OK from any of them closes this screen. progressShow is shared between
 * onDestroy and the UI callbacks posted by the fetch thread.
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
import com.cytenix.chatoa4government.activity.DownloadFileActivity;
import com.cytenix.chatoa4government.activity.MyListView;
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

/**
 * 公务流程类型item详情
 */
public class WorkFlowReceivedPaperDetailActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Holds the action buttons; getAppDetail shows it only when it finds an unfinished step whose
     * assignee is the current user, and hides it otherwise.
     */
    private LinearLayout app_item_detail_approval_layout;
    private TextView tv_app_item_detail_approval, tv_app_item_detail_copyto,
            tv_app_item_detail_reason, tv_app_item_detail_responsetype,
            tv_app_item_detail_secrettype,tv_forward,tv_reject,tv_claim;
    /**
     * Row of document icons whose clicks open the PDF signer page through getImageView.
     */
    private LinearLayout llAppDetailAttach;
    /**
     * Row of file icons whose clicks open DownloadFileActivity through getAttachView.
     */
    private LinearLayout llAppDetailAttach1;
    private ImageView ivAppDetailImageView;
    private TextView tvAppDetailUsername;
    private TextView tvAppDetailCreateTime;
    private TextView tvAppDetail_starttime;
    private TextView tvAppDetail_endtime;
    private TextView tvAppDetail_fileno;
    private TextView tvAppDetail_filetitle;
    /**
     * Backing list handed to the adapter; each successful fetch clears it and refills it with the
     * parsed steps.
     */
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();
    private WorkFlowListItem itemDetail;
    private String title;
    /**
     * Copied from the current user's unfinished step during a fetch; isNeedReview selects which
     * buttons are visible.
     */
    private String taskId,id,isNeedReview;
    /**
     * The step handed to the reject, agree and forward screens; it is assigned only when a fetch
     * finds a matching unfinished step.
     */
    private WorkFlowDetailItem processingWorkFlowItem;
    private WorkFlowDetailAdapter adapter;
    private MyListView listView;
    /**
     * Set true when each fetch starts and false in onDestroy; the callbacks that end a fetch check
     * it so they skip dismissing the dialog and updating views once the activity is destroyed.
     */
    private boolean progressShow;
    private boolean isComplete=false;
    private InputMethodManager inputMethodManager;
    /**
     * Request codes for the three child screens, matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;
    
    
    /**
     * Maps the item's secrettype code string to the label shown after "文件密级".
     */
    private Map<String,String> secretTypeMap = new HashMap(){
		{
			put("0","一般");
			put("1","内部");
		}
	};
	/**
	 * Maps the item's responsetype code string ("0" to "2") to the label shown after "文件缓急".
	 */
	private Map<String,String> responseTypeMap = new HashMap(){
		{
			put("0","一般");
			put("1","较急");
			put("2","特急");
		}
	};

    /**
     * Reads the serialized WorkFlowListItem from the "appItem" extra and builds the views from it;
     * the network fetch is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_receivedpaper_detail);
        
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        // Without an item there is nothing to show, so the screen closes before any view is bound.
        if(itemDetail == null){
        	finish();
        	return;
        }
        // The heading is the caller's "title" extra followed by "详情"; onNewIntent does not
        // recompute it, so a reused screen keeps its earlier heading.
        title = getIntent().getStringExtra("title") + "详情";
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
    }
    /**
     * Handles a new item delivered to an existing instance; Android calls onResume afterwards,
     * which fetches the new item's detail.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Needed so that getIntent below returns the new Intent instead of the one the activity
    	// was first started with.
    	setIntent(intent);
    	itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
    	if(itemDetail == null){
    		finish();
    		return;
    	}
    	inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	initViews();
    }

    /**
     * Binds the views and fills them from the list-level data in itemDetail; getAppDetail later
     * overwrites the approver, the attachment rows and the reply list with server data.
     */
    private void initViews() {

        ((TextView)findViewById(R.id.tv_app_item_detail_head)).setText(title);
        tv_claim = (TextView) this.findViewById(R.id.tv_claim);
        tv_claim.setOnClickListener(this);
        tv_reject = (TextView) this.findViewById(R.id.tv_reject);
        tv_reject.setOnClickListener(this);
        tv_forward = (TextView) this.findViewById(R.id.tv_forward);
        tv_forward.setOnClickListener(this);
        app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
        llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
        llAppDetailAttach1 = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach1);
        ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
        tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
        tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
        tvAppDetail_starttime = (TextView) findViewById(R.id.tv_app_item_detail_start_time);
        tvAppDetail_endtime = (TextView) findViewById(R.id.tv_app_item_detail_end_time);
        tvAppDetail_fileno = (TextView) findViewById(R.id.tv_app_item_detail_fileno);
        tvAppDetail_filetitle = (TextView) findViewById(R.id.tv_app_item_detail_filetitle);
        tv_app_item_detail_secrettype = (TextView) findViewById(R.id.tv_app_item_detail_secret_type);
        tv_app_item_detail_responsetype = (TextView) findViewById(R.id.tv_app_item_detail_response_type);
        tv_app_item_detail_reason = (TextView) findViewById(R.id.tv_app_item_detail_reason);
        tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

        //显示申请人头像和名字
        User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
        // A known user gets an avatar, loaded from the avatar URL with "x200.jpg" appended, and a
        // nickname; otherwise the raw creator id is shown.
        if(user != null){
            if(!TextUtils.isEmpty(user.getAvatar()))
                ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", ivAppDetailImageView);
            tvAppDetailUsername.setText(user.getNick());
        }else{
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }
        // Created, start and end times are formatted by StringUtils.timeString from the item's
        // stored values.
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        tvAppDetail_starttime.setText("开始时间:" + StringUtils.timeString(itemDetail.getStartTime()));
        tvAppDetail_endtime.setText("结束时间:" + StringUtils.timeString(itemDetail.getEndTime()));
        tvAppDetail_fileno.setText("文件编码:" + itemDetail.fileno);
        tvAppDetail_filetitle.setText("文件标题:" + itemDetail.filetitle);
        tv_app_item_detail_secrettype.setText("文件密级：" + secretTypeMap.get(itemDetail.secrettype));
        tv_app_item_detail_responsetype.setText("文件缓急：" + responseTypeMap.get(itemDetail.responsetype));
        tv_app_item_detail_reason.setText("备注：" + itemDetail.reason);
        
        // Initial approver from the list item, shown as a nickname when the user is known;
        // getAppDetail replaces it with the approver from the task detail.
        User approvalUser = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
        if(approvalUser != null){
        	tv_app_item_detail_approval.setText("审批人:" + approvalUser.getNick());
        }else{
        	tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
        }
        
        //抄送人列表，以、分隔
        if(!StringUtils.isEmpty(itemDetail.getNotifyUserId())){
        	// The notify ids are comma-separated; each id is shown as its nickname, or as the id
        	// itself when the user is unknown.
        	String[] UserIds = itemDetail.getNotifyUserId().split(",");
        	String  notifyUserName="";
        	for (int i = 0; i < UserIds.length; i++) {
        		String tempUserId = UserIds[i];
        		User nuser = ChatSDK.Instance().getUserByUserId(tempUserId);
        		// The first name has no separator and later names are prefixed with "、", so ids
        		// "u1,u2" with only u1 known as A produce "A、u2".
        		if(i==0){
        			if(nuser != null){
                		notifyUserName=nuser.getNick();
                	}else{
                		notifyUserName=tempUserId;
                	}
        		}else{
        			if(nuser != null){
                		notifyUserName=notifyUserName+"、"+nuser.getNick();
                	}else{
                		notifyUserName=notifyUserName+"、"+tempUserId;
                	}
        		}
				
			}
        	tv_app_item_detail_copyto.setText("抄送:" + notifyUserName);
        }
        // Attachments take priority over files, and the row is hidden only when both lists are
        // null or empty.
        List<String> attachs = itemDetail.getAttachments();
        if(attachs != null && attachs.size() > 0) {
            for (int i = 0; i < attachs.size(); i++) {
                // Every icon receives the same itemDetail.attach string; only the index stored in
                // the tag differs, and it is sent as "i" when the icon is clicked.
                ImageView iv = getImageView(itemDetail.attach);
                iv.setImageResource(R.drawable.paper);
                iv.setTag(i);
                llAppDetailAttach.addView(iv);
            }
        }else{
            List<String> files = itemDetail.getFiles();
            if(files != null && files.size() > 0) {
                for (int i = 0; i < files.size(); i++) {
                    // Same as the attachment case, but every icon opens itemDetail.file.
                    ImageView iv = getImageView(itemDetail.file);
                    iv.setImageResource(R.drawable.paper);
                    iv.setTag(i);
                    llAppDetailAttach.addView(iv);
                }
            }else{
                llAppDetailAttach.setVisibility(View.GONE);
            }
        }
        // Each entry is a "url|name|size" string parsed by getAttachView on click; a null list
        // adds no icons and leaves the row visible.
        List<String> attachs1 = itemDetail.getAttachments1();
        if(attachs1 != null){
            for(int i = 0; i < attachs1.size(); i++){
                String filedata = attachs1.get(i);
                ImageView iv = getAttachView(filedata);
                iv.setImageResource(R.drawable.chat_item_file);
                iv.setTag(i);
                llAppDetailAttach1.addView(iv);
            }
        }

        // The adapter wraps appDetailItems, which stays empty until a fetch completes.
        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 获取任务执行数据
     */
    private void getAppDetail() {
        // Runs on every onResume. It shows a non-cancelable dialog and calls getTaskDetailX on a
        // new thread with processinstanceid set to the item id; the success path and each failure
        // path end with a UI callback that dismisses the dialog unless the activity has been
        // destroyed.
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));

                HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetailX",params, false);
                // When the request fails, the dialog is dismissed and the views keep whatever they
                // showed before.
                if (result.getState()) {
                    try {
                    	// The response must contain obj.task and obj.list. A missing key throws a
                    	// JSONException that reaches the outer catch, which only dismisses the
                    	// dialog; UI updates already posted from this block still run.
                    	JSONObject listobj = result.jsonObject.getJSONObject("obj");
                    	
                        JSONObject task = listobj.getJSONObject("task");
                        final String approver = task.getString("approver");
                        // The user lookup happens on the worker thread, and only the final values
                        // are captured for the UI runnable.
                        final User user = ChatSDK.Instance().getUserByUserId(approver);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(user != null){
                                	tv_app_item_detail_approval.setText("审批人:" + user.getNick());
                                }else{
                                	tv_app_item_detail_approval.setText("审批人:" + approver);
                                }
                            }
                        });
                        
                        // The attach value is split on commas, so "a.pdf,b.pdf" becomes two
                        // entries; a null or empty value yields an empty list, which makes the UI
                        // fall back to the files list.
                        List<String> attachs = new ArrayList<String>();
                        if (!task.isNull("attach")) {
                        	String a = task.optString("attach");
                        	if(!org.apache.commons.lang3.StringUtils.isEmpty(a)){
                        		String[] urlArr = a.split(",");
                        		for (int j = 0; j < urlArr.length; j++) {
                        			attachs.add(urlArr[j]);
								}
                        	}
                        }
                        itemDetail.setAttachments(attachs);
                        
                        // When "file" is absent, getString throws and the exception is swallowed,
                        // so itemDetail.file and the files list keep their earlier values.
                        try {
	                        String f = task.getString("file");
	                        itemDetail.file = f;
	                        List<String> fs = new ArrayList<String>();
	                        fs.add(f);
	                        itemDetail.setFiles(fs);
                        }
                        catch (Exception ee) {
                        	
                        }
                        
                        runOnUiThread(new Runnable() {
                            public void run() {
                                    // The row is cleared so repeated resumes do not stack
                                    // duplicate icons, and it is made visible again because an
                                    // earlier pass may have hidden it.
                                    llAppDetailAttach.removeAllViews();
                                    llAppDetailAttach.setVisibility(View.VISIBLE);
                                    List<String> attachs = itemDetail.getAttachments();
                                    if(attachs != null && attachs.size() > 0) {
                                        for (int i = 0; i < attachs.size(); i++) {
                                            ImageView iv = getImageView(itemDetail.attach);
                                            iv.setImageResource(R.drawable.paper);
                                            iv.setTag(i);
                                            llAppDetailAttach.addView(iv);
                                        }
                                    }else{
                                        List<String> files = itemDetail.getFiles();
                                        if(files != null && files.size() > 0) {
                                            for (int i = 0; i < files.size(); i++) {
                                                ImageView iv = getImageView(itemDetail.file);
                                                iv.setImageResource(R.drawable.paper);
                                                iv.setTag(i);
                                                llAppDetailAttach.addView(iv);
                                            }
                                        }else{
                                            llAppDetailAttach.setVisibility(View.GONE);
                                        }
                                    }
                            }
                        });
                        
                        // Same comma split for attach1; each entry is expected in the
                        // "url|name|size" form that getAttachView reads.
                        List<String> attachs1 = new ArrayList<String>();
                        if (!task.isNull("attach1")) {
                        	String a = task.optString("attach1");
                        	if(!org.apache.commons.lang3.StringUtils.isEmpty(a)){
                        		String[] urlArr = a.split(",");
                        		for (int j = 0; j < urlArr.length; j++) {
                        			attachs1.add(urlArr[j]);
								}
                        	}
                        }
                        itemDetail.setAttachments1(attachs1);

                        runOnUiThread(new Runnable() {
                            public void run() {
                            	// Cleared before rebuilding so icons from earlier fetches or from
                            	// initViews are not duplicated.
                            	llAppDetailAttach1.removeAllViews();
                                List<String> attachs1 = itemDetail.getAttachments1();
                                if(attachs1 != null){
                                    for(int i = 0; i < attachs1.size(); i++){
                                        String filedata = attachs1.get(i);
                                        ImageView iv = getAttachView(filedata);
                                        iv.setImageResource(R.drawable.chat_item_file);
                                        iv.setTag(i);
                                        llAppDetailAttach1.addView(iv);
                                    }
                                }
                            }
                        });
                        
                        // Each element of obj.list is one step of the process and becomes a
                        // WorkFlowDetailItem.
                        JSONArray workFlowDetailItemArray = listobj.getJSONArray("list");
                        final List<WorkFlowDetailItem> workFlowDetailItems = new ArrayList<WorkFlowDetailItem>();
                        for (int i = 0; i < workFlowDetailItemArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) workFlowDetailItemArray.get(i);

                            String id = jsonObject.getString("processinstanceid");
                            String taskId = jsonObject.getString("taskid");
                            String title = jsonObject.getString("name");
                            // These results are discarded, but getString still throws when a key
                            // is missing, so every step must carry these keys or the whole parse
                            // falls through to the catch.
                            jsonObject.getString("presentationsubject");
                            String description = jsonObject.getString("description");
                            Integer status = jsonObject.getInt("status");
                            String timestamp = jsonObject.getString("createtime");
                            jsonObject.getString("creator");
                            String processUserId = jsonObject.getString("assignee");
                            jsonObject.getString("attr1");
                            String state = jsonObject.getString("attr2");
                            jsonObject.getString("attr3");
                            // Read per step; it becomes the activity's isNeedReview only for the
                            // step later matched to the current user.
                            String isNeedReview = jsonObject.getString("isNeedReview");
                            
                            List<String> attachs2 = new ArrayList<String>();
                            // A step's own attachments use the same comma split as the task's
                            // attach value.
                            if (!jsonObject.isNull("attach")) {
                            	String a = jsonObject.optString("attach");
                            	if(!org.apache.commons.lang3.StringUtils.isEmpty(a)){
                            		String[] urlArr = a.split(",");
                            		for (int j = 0; j < urlArr.length; j++) {
                            			attachs2.add(urlArr[j]);
    								}
                            	}
                            }

                            WorkFlowDetailItem item = new WorkFlowDetailItem();
                            item.setId(id);
                            item.setTaskId(taskId);
                            item.setTitle(title);
                            item.setUserId(processUserId);
                            item.setAttachments(attachs2);
                            User assigneeUser = ChatSDK.Instance().getUserByUserId(processUserId);
                            // The nickname is set only for known users; otherwise the item keeps
                            // just the assignee id.
                            if(assigneeUser != null)
                                item.setUserName(assigneeUser.getNick());

                            item.setState(state);
                            item.setDescription(description);
                            // createtime is parsed as epoch milliseconds, so "1700000000000" is
                            // stored as 1700000000000; a non-numeric value throws
                            // NumberFormatException, which the outer catch handles.
                            item.setCreateTime(new Date(Long.parseLong(timestamp)).getTime());
                            // A status of 0 marks the step as finished, and finished steps are
                            // skipped when looking for the current user's task.
                            item.setFinish(status == 0);
                            item.setIsNeedReview(isNeedReview);

                            workFlowDetailItems.add(item);
                        }
                        runOnUiThread(new Runnable() {

                            public void run() {
                                // A destroyed activity must not dismiss the dialog or touch its
                                // views.
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                              
                                // Replaces the previous contents instead of appending, so each
                                // fetch shows exactly the server's list.
                                appDetailItems.clear();
                                appDetailItems.addAll(workFlowDetailItems);
                                adapter.setApplicationItems(appDetailItems);

                                Boolean isProcessing = false;
                                // Takes the first unfinished step whose assignee equals the
                                // current user and stops there, so later matching steps are
                                // ignored.
                                for (WorkFlowDetailItem item : workFlowDetailItems) {
                                    if (item.isFinish()) {
                                        continue;
                                    }

                                    if (ChatSDK.getCurrentUser().equals(item.getUserId())) {
                                        isProcessing = true;
                                        // These values feed the action screens through
                                        // processingWorkFlowItem, and isNeedReview selects the
                                        // buttons below.
                                        taskId = item.getTaskId();
                                        id = item.getId();
                                        isNeedReview = item.getIsNeedReview();
                                        processingWorkFlowItem = item;
                                        break;
                                    }
                                }

                                if (isProcessing) {
                                	
                                	app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                	// "0", "1" and "3" show agree and reject only; "2" also shows
                                	// forward; any other value leaves the buttons as they already
                                	// were.
                                	if(isNeedReview.equals("0")){
                                		//同意，拒绝
                                		tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                		tv_forward.setVisibility(View.GONE);
                                	}else if(isNeedReview.equals("1") || isNeedReview.equals("3")){
                                		//同意，拒绝
                                		tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                		tv_forward.setVisibility(View.GONE);
                                	}else if(isNeedReview.equals("2")){
                                		//同意，拒绝，转发
                                		tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                		tv_forward.setVisibility(View.VISIBLE);
                                	} 
                                } else {
                                	// With no unfinished step for the current user, no actions are
                                	// offered.
                                	app_item_detail_approval_layout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });

                    } catch (Exception e) {
                        // Any parse or lookup failure only dismisses the dialog; views updated
                        // earlier in this fetch keep their new content.
                        runOnUiThread(new Runnable() {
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
     * 公文图标，点击打开收文详情
     */
    private ImageView getImageView(final String data) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Date d = new Date();
            	String pdfPath = "";
            	if(data.contains("http://")){
            		pdfPath = data;
            	}else{
            		pdfPath = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" +data;
            	}
            	HashMap map = new HashMap();
            	map.put("pdfPath",pdfPath );
			    // The tag holds the icon's index, set by the caller before the icon is added to
			    // its row.
			    map.put("i", v.getTag().toString());
			    map.put("id", itemDetail.businesskey);
            	// Opens the OA signer page with pdfPath, the index and the item's businesskey; the
            	// current time in milliseconds is appended as the query string, so each open uses
            	// a different URL.
            	SystemUtils.toActivity(WorkFlowReceivedPaperDetailActivity.this, "收文详情",ChatSDK.getHttpOABaseUrl() + "pdf/seal/signer?" + d.getTime(),map);
            }
        });
        return iv;
    }
    private ImageView getAttachView(final String data) {
        // Builds a file icon whose click opens the download screen for one "url|name|size" entry.
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// "[|]" matches a literal bar, because a bare "|" is regex alternation; data needs
            	// at least three parts, or the indexing below throws.
            	String[] filedata = data.split("[|]");
 	    		Intent i = new Intent(WorkFlowReceivedPaperDetailActivity.this, DownloadFileActivity.class);
 	    		String url = "";
             	if(filedata[0].contains("http://")){
             		url = filedata[0];
             	}else{
             		url = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" +filedata[0];
             	}
 	    		i.putExtra("remoteUrl", url);
 	    		i.putExtra("name", filedata[1]);
 	    		i.putExtra("size", filedata[2]);
 	    		startActivity(i);
            }
        });
        return iv;
    }

    /**
     * Each action button opens its child screen with the matched step under "processingItem"; the
     * buttons are visible only after a fetch has set that step.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_reject:
            	Intent i = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
            	i.putExtra("title", "拒绝");
            	i.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(i, REQUEST_CODE_REJECT);
                break;
            case R.id.tv_claim:
                Intent i1 = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
                i1.putExtra("title", "同意");
                i1.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(i1, REQUEST_CODE_AGREE);
                break;
            case R.id.tv_forward:
                Intent i2 = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
                i2.putExtra("title", "转发");
                i2.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(i2, REQUEST_CODE_FORWARD);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass teardown so that fetch callbacks arriving later skip their
        // UI work.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Fetching on every resume refreshes the screen on first display, after onNewIntent, and after
     * returning from a child screen that did not finish this one.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAppDetail();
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
        if (resultCode == RESULT_OK) {
        	if(requestCode==REQUEST_CODE_REJECT){
        		finish();
            }else if (requestCode == REQUEST_CODE_AGREE) {
            	finish();
            }
        	else if (requestCode == REQUEST_CODE_FORWARD) {
            	finish();
            }
        }
    }
}
