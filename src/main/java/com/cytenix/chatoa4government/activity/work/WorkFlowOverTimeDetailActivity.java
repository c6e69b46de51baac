/*
 * Shows the detail screen for an overtime request and lets the current user act on it when they
 * are the pending approver. The passed list item fills the header: applicant, times, day count,
 * reason, approver and copied users. getAppDetail then fetches the process's task history on a
 * worker thread, parses it into detail items, and hands them to the list adapter on the UI thread.
 * That same UI step looks for an unfinished task assigned to the current user, keeps it in
 * processingWorkFlowItem, and shows the approval buttons. The agree, reject and forward buttons
 * each start an activity with that task, and an OK result from any of them closes this screen.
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

public class WorkFlowOverTimeDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * Each code is matched in onActivityResult, and all three lead to the same finish() when the
     * result is RESULT_OK.
     */
    public static final int REQUEST_CODE_REJECT = 100;//拒绝
    public static final int REQUEST_CODE_AGREE = 101;//同意
    public static final int REQUEST_CODE_FORWARD = 102;//转发
    private MyListView listView;

    private LinearLayout app_item_detail_approval_layout;
    private WorkFlowListItem itemDetail;
    private WorkFlowDetailAdapter adapter;
    /**
     * One list instance is shared with every adapter created in initViews. Only the UI-thread
     * callback in getAppDetail refills it, using clear then addAll, so the adapter's reference
     * stays valid.
     */
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<>();
    private ImageView ivAppDetailImageView;
    private TextView tvAppDetailUsername;
    private TextView tvAppDetailCreateTime;
    private TextView tvAppDetailStartTime;
    private TextView tvAppDetailEndTime;
    private TextView tvAppDetailDays;
    private TextView tvAppDetailDesc;
    private TextView tv_app_item_detail_approval;
    private TextView tv_app_item_detail_copyto;
    private TextView tv_claim;
    private TextView tv_reject;
    private TextView tv_forward;
    /**
     * Set only when the loaded tasks include an unfinished one assigned to the current user.
     * Otherwise it stays null, or keeps its earlier value, and it is passed as the
     * "processingItem" extra by every action button.
     */
    private WorkFlowDetailItem processingWorkFlowItem;
    private InputMethodManager inputMethodManager;
    private boolean isComplete = false;
    private String taskId ;
    private String title ;
    private String id ;
    /**
     * Set to true before each load. The UI callbacks dismiss the dialog and apply results only
     * while it is true.
     */
    private boolean progressShow = false;
    /**
     * Server code copied from the chosen task. It decides which action buttons are shown.
     */
    private String isNeedReview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_overtime_detail);
        // The "appItem" extra is required. Without it the activity finishes at once, so initViews
        // never dereferences a null item.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if(itemDetail == null){
            this.finish();
            return;
        }
        title = getIntent().getStringExtra("title");
        // If the "title" extra is absent, Java string concatenation turns the null into the text
        // "null" before the suffix.
        title = title + "详情";

        inputMethodManager  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        getAppDetail();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if(itemDetail == null){
            this.finish();
            return;
        }
        inputMethodManager  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        getAppDetail();
    }
    /**
     * init views
     */
    private void initViews(){
        TextView title = (TextView) findViewById(R.id.tv_app_item_detail_head);
        title.setText(this.title);
        tv_claim = (TextView) findViewById(R.id.tv_claim);
        tv_claim.setOnClickListener(this);
        tv_reject = (TextView) findViewById(R.id.tv_reject);
        tv_reject.setOnClickListener(this);
        tv_forward = (TextView) findViewById(R.id.tv_forward);
        tv_forward.setOnClickListener(this);

        app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
        ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
        tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
        tvAppDetailCreateTime= (TextView) findViewById(R.id.tv_app_item_detail_create_time);
        tvAppDetailStartTime= (TextView) findViewById(R.id.tv_app_item_detail_start_time);
        tvAppDetailEndTime= (TextView) findViewById(R.id.tv_app_item_detail_end_time);
        tvAppDetailDays= (TextView) findViewById(R.id.tv_app_item_detail_day);
        tvAppDetailDesc = (TextView) findViewById(R.id.tv_app_item_detail_desc);
        tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

        // The creator id is resolved through the SDK's user lookup. When no user is found, the raw
        // id is shown in place of the nickname.
        User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
        if(user != null){
            if(!TextUtils.isEmpty(user.getAvatar())){
                // A fixed suffix is appended to the avatar URL before loading, and nothing is
                // loaded when the avatar is empty.
                ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg",ivAppDetailImageView);
            }
            tvAppDetailUsername.setText(user.getNick());
        }else{
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        tvAppDetailStartTime.setText("开始时间:" + StringUtils.timeString(itemDetail.getStartTime()));
        tvAppDetailEndTime.setText("结束时间:" + StringUtils.timeString(itemDetail.getEndTime()));
        tvAppDetailDays.setText("加班天数:" + itemDetail.getCost());
        tvAppDetailDesc.setText("加班原因:" + itemDetail.reason);
        // Same fallback as the creator: nickname if the lookup succeeds, otherwise the raw
        // approver id.
        User approvalUser = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
        if(approvalUser != null){
            tv_app_item_detail_approval.setText("审批人:" + approvalUser.getNick());
        }else{
            tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
        }
        // Notify ids are comma separated and joined with "、", using the nickname where known and
        // the id otherwise. For example, "a,b" with only a known gives "NickA、b". When the field
        // is empty, the copy-to text is left unchanged.
        if(!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
            String n = itemDetail.getNotifyUserId();
            String[] nid = n.split(",");
            String ns = "";
            for(int i = 0; i<nid.length; i++ ){
                String nids = nid[i];
                User notifyuser = ChatSDK.Instance().getUserByUserId(nids);
                if(i == 0){
                    if(notifyuser != null){
                        ns = notifyuser.getNick();
                    }else{
                        ns = nids;
                    }
                }else{
                    if(notifyuser != null){
                        ns = ns + "、" + notifyuser.getNick();
                    }else{
                        ns = ns + "、" + nids;
                    }
                }
            }
            tv_app_item_detail_copyto.setText("抄送:" + ns);
        }


        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
        // A fresh adapter is built on every call. It shows the shared list, which stays empty
        // until the first load finishes.
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a modal, non-cancelable dialog, then runs the request off the UI thread. Every outcome
     * (success, parse exception, failed request) posts back to the UI thread to dismiss it.
     */
    private void getAppDetail(){
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(WorkFlowOverTimeDetailActivity.this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable(){
            @Override
            public void run() {
                List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
                // The process instance id sent to the server is the id of the list item passed in.
                paramList.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail", paramList, false);
                if(state.getState()){
                    try {
                        JSONArray jsonArray = state.jsonObject.getJSONArray("obj");
                        final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
                        for(int i = 0; i < jsonArray.length(); i++) {
                            // getString and getInt throw when a key is missing, including the
                            // values that are read and discarded. A single malformed entry
                            // therefore aborts the whole parse, and the catch below only dismisses
                            // the dialog, leaving the list unchanged.
                            JSONObject o = (JSONObject) jsonArray.get(i);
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
                            String needReview = o.getString("isNeedReview");
                            //附件
                            List<String> data = new ArrayList<>();
                            // A null or empty "attach" gives an empty attachment list. Otherwise
                            // the string is split on commas, so "x,y" becomes [x, y].
                            if(!o.isNull("attach"))
                            {
                                String attach = o.optString("attach");
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(attach)) {
                                    String[] attaches = attach.split(",");
                                    for (int j = 0; j < attaches.length; j++) {
                                        data.add(attaches[j]);
                                    }
                                }
                            }
                            WorkFlowDetailItem items = new WorkFlowDetailItem();
                            items.setId(processinstanceid);
                            items.setTaskId(taskid);
                            items.setTitle(name);

                            items.setUserId(assignee);
                            items.setAttachments(data);
                            // Without a matching user the item's user name is not set. Only the
                            // assignee id is stored.
                            User user = ChatSDK.Instance().getUserByUserId(assignee);
                            if(user != null) {
                                items.setUserName(user.getNick());
                            }

                            items.setState(attr2);
                            items.setDescription(description);
                            // createtime must be a decimal string of epoch milliseconds. A
                            // non-numeric value throws NumberFormatException, which the outer
                            // catch handles.
                            items.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
                            // A status of 0 is stored as finished. Any other status is stored as
                            // not finished, which is what makes a task eligible to be the current
                            // user's task.
                            items.setFinish(status == 0);
                            items.setIsNeedReview(needReview);

                            myStartlist.add(items);
                        }
                        // Adapter and view changes have to happen on the UI thread. myStartlist is
                        // final so this runnable can read it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!progressShow){
                                    return;
                                }
                                pd.dismiss();

                                appDetailItems.clear();
                                appDetailItems.addAll(myStartlist);
                                adapter.setApplicationItems(appDetailItems);
                                Boolean isApprovaler = false;
                                for(WorkFlowDetailItem workFlowTaskItem : myStartlist) {
                                    //判断当前该用户是否审批人
                                    if(!workFlowTaskItem.isFinish() && ChatSDK.getCurrentUser().equals(workFlowTaskItem.getUserId())) {
                                        isApprovaler = true;
                                        taskId = workFlowTaskItem.getTaskId();
                                        id = workFlowTaskItem.getId();
                                        isNeedReview = workFlowTaskItem.getIsNeedReview();
                                        processingWorkFlowItem = workFlowTaskItem;
                                        break;
                                    }
                                }
                                //是审批人
                                if(isApprovaler) {
                                    app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                    // Codes "0", "1" and "3" show reject and agree and hide
                                    // forward. Code "2" shows all three. Any other code leaves the
                                    // buttons as they already are, while the layout itself is
                                    // still made visible.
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
                                }
                                //不是审批人
                                else {
                                    // When the current user has no pending task in this process,
                                    // the whole action bar is hidden.
                                    app_item_detail_approval_layout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }catch (Exception e) {
                        // A parse failure only dismisses the dialog, so the list and buttons keep
                        // their previous state.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!progressShow){
                                    return;
                                }
                                pd.dismiss();
                            }
                        });

                    }
                }else{
                    runOnUiThread(new Runnable() {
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

    /**
     * Builds an image view scaled with CENTER_INSIDE and a click listener that does nothing.
     */
    private ImageView getImageView(){
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return imageView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //同意
            case R.id.tv_claim:
                Intent i_agree = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
                i_agree.putExtra("title","同意");
                i_agree.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(i_agree,REQUEST_CODE_AGREE);
                break;
            //拒绝
            case  R.id.tv_reject:
                Intent i_reject = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
                i_reject.putExtra("title","拒绝");
                i_reject.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(i_reject,REQUEST_CODE_REJECT);
                break;
            //转发
            case  R.id.tv_forward:
                Intent i = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
                i.putExtra("title","转发");
                i.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(i,REQUEST_CODE_FORWARD);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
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
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_CODE_REJECT) {
                WorkFlowOverTimeDetailActivity.this.finish();
            }
            else if(requestCode == REQUEST_CODE_AGREE) {
                WorkFlowOverTimeDetailActivity.this.finish();
                }
            else if(requestCode == REQUEST_CODE_FORWARD) {
                WorkFlowOverTimeDetailActivity.this.finish();
                }
            }
    }
}
