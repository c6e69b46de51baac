/*
 * Shows one leave request, passed in as the "appItem" extra, and lets the current user act on it.
 * initViews fills the header from that item, resolving user ids to nicknames through ChatSDK and
 * leave codes through leaveTypeMap, and getAppDetail fetches the task history on a worker thread
 * behind a non-cancellable progress dialog. The UI-thread callback fills the reply list and, if
 * the current user holds an unfinished task, records it in the task fields and shows the approval
 * buttons. onClick passes that recorded task to the reject, agree or forward screen, and
 * onActivityResult closes this screen when any of them returns RESULT_OK.
 */
package com.cytenix.chatoa4government.activity.work;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowLeaveDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * Request codes let onActivityResult tell which of the three child screens returned; all three
     * currently lead to the same finish.
     */
    public static final int REQUEST_CODE_REJECT = 100;
    public static final int REQUEST_CODE_AGREE = 101;
    public static final int REQUEST_CODE_FORWARD = 102;

    private MyListView listView;
    private WorkFlowDetailAdapter adapter;
    private InputMethodManager inputMethodManager;
    /**
     * Backing list shared with the adapter; it is only cleared and refilled inside the UI-thread
     * callback, never from the worker thread.
     */
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();

    private TextView tv_claim, tv_reject, tv_forward;
    private LinearLayout app_item_detail_approval_layout;
    private TextView tvAppDetailCreateTime, tvAppDetailUsername, tvAppDetailStartTime,
            tvAppDetailEndTime, tvAppDetailDays,tvAppDetailType,tvAppDetailDesc;
    private TextView tv_app_item_detail_approval,tv_app_item_detail_copyto;
    private ImageView ivAppDetailImageView;

    /**
     * Set true at the start of each fetch and false in onDestroy; every posted callback checks it
     * first so nothing touches the dialog or views of a destroyed activity.
     */
    private boolean progressShow;
    private ProgressDialog progressDialog;
    private String id;
    private String taskId;
    private String isNeedReview;
    /**
     * Filled by the fetch callback with the current user's first unfinished task; onClick hands it
     * to the child screens, and it stays null when no such task exists.
     */
    private WorkFlowDetailItem processingWorkFlowItem;
    private WorkFlowListItem itemDetail;
    private boolean isComplete = false;
    private String title;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_workflow_leave_detail);
        // Without the list item nothing on the screen can be filled, so the activity closes at
        // once rather than dereferencing null in initViews.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        title = getIntent().getStringExtra("title")+"详情";
        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        getAppDetail();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because initViews and getAppDetail read from getIntent; without it
        // they would redisplay the previous item.
        setIntent(intent);
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        getAppDetail();
    }

    /**
     * Must run after itemDetail is set, since every header view is filled from it; it also creates
     * a new adapter around appDetailItems each time it is called.
     */
    private void initViews() {
        TextView title_TV = (TextView) findViewById(R.id.tv_app_item_detail_head);
        title_TV.setText(title);

        tv_claim = (TextView) findViewById(R.id.tv_claim);
        tv_claim.setOnClickListener(this);
        tv_reject = (TextView) findViewById(R.id.tv_reject);
        tv_reject.setOnClickListener(this);
        tv_forward = (TextView) findViewById(R.id.tv_forward);
        tv_forward.setOnClickListener(this);

        app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);

        ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
        tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
        tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
        tvAppDetailStartTime = (TextView) findViewById(R.id.tv_app_item_detail_start_time);
        tvAppDetailEndTime = (TextView) findViewById(R.id.tv_app_item_detail_end_time);
        tvAppDetailDays = (TextView) findViewById(R.id.tv_app_item_detail_day);
        tvAppDetailType = (TextView) findViewById(R.id.tv_app_item_detail_leavetype);
        tvAppDetailDesc = (TextView) findViewById(R.id.tv_app_item_detail_desc);

        tv_app_item_detail_approval = (TextView)findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = (TextView)findViewById(R.id.tv_app_item_detail_copyto);

        // When the creator is unknown to ChatSDK, the raw user id is shown as the name and the
        // avatar is left as laid out.
        User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
        if (user != null) {
            if (!TextUtils.isEmpty(user.getAvatar())) {
                // The avatar value is used as a URL prefix with the "x200.jpg" suffix appended
                // before loading.
                ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg",
                        ivAppDetailImageView);
            }
            tvAppDetailUsername.setText(user.getNick());
        } else {
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        tvAppDetailStartTime.setText("开始时间:"+StringUtils.timeString(itemDetail.getStartTime()));
        tvAppDetailEndTime.setText("结束时间:"+StringUtils.timeString(itemDetail.getEndTime()));
        tvAppDetailDays.setText("请假天数:"+itemDetail.getCost());

        // Unknown codes fall back to the raw subtype id, so "nj" shows as 年假 while an unmapped
        // "xx" shows as 请假类型:xx.
        String typeName = leaveTypeMap.get(itemDetail.getSubTypeId());
        tvAppDetailType.setText("请假类型:"+(StringUtils.isEmpty(typeName)?itemDetail.getSubTypeId():typeName));
        tvAppDetailDesc.setText("请假原因:"+itemDetail.reason);

        User approvalUser = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
        if (approvalUser != null) {
            tv_app_item_detail_approval.setText("审批人:"+approvalUser.getNick());
        } else {
            tv_app_item_detail_approval.setText("审批人:"+itemDetail.getApprovalUserId());
        }

        // The copy-to line is left untouched when there is no notify id string.
        if(!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {

            // Ids are joined with 、 in order, each replaced by its nickname when resolvable; for
            // "u1,u2" where only u1 resolves to nick N1, the text becomes 抄送:N1、u2.
            String[] ids = itemDetail.getNotifyUserId().split(",");
            String names = "";
            for (int i=0;i<ids.length;i++) {
                String id = ids[i];

                User notifyUser = ChatSDK.Instance().getUserByUserId(id);
                // The first id starts the string without a separator so the result never begins
                // with 、.
                if(i == 0) {
                    if (notifyUser != null) {
                        names = notifyUser.getNick();
                    } else {
                        names = id;
                    }
                } else {
                    if (notifyUser != null) {
                        names = names+"、"+notifyUser.getNick();
                    } else {
                        names = names+"、"+id;
                    }
                }
            }
            tv_app_item_detail_copyto.setText("抄送:"+names);
        }

        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the process instance id of the shown item and, on success, replaces the reply list and
     * decides the approval button state; every outcome ends on the UI thread.
     */
    private void getAppDetail() {
        progressShow = true;
        // The dialog cannot be cancelled by the user. Only the UI callbacks posted from the worker
        // thread dismiss it, on success, on parse failure and on request failure, or onDestroy.
        final ProgressDialog pd = new ProgressDialog(this);
        progressDialog = pd;
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        new Thread(new Runnable() {

            @SuppressWarnings("deprecation")
            public void run() {

                List<BasicNameValuePair> nvs = new ArrayList<BasicNameValuePair>();
                // The request parameter is the list item's id, which is treated as the process
                // instance id on the server side.
                nvs.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
                HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper4OA(
                        "restapi/workflow/getTaskDetail", nvs, false);
                // A false state skips parsing entirely and only dismisses the dialog, leaving the
                // list as it was.
                if (requestionState.getState()) {
                    try {
                        JSONArray jsonArray = requestionState.jsonObject.getJSONArray("obj");
                        List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();

                        // Any missing key, non-object entry or bad number throws and lands in the
                        // catch, so one bad element discards the whole response rather than
                        // showing a partial list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = (JSONObject) jsonArray.get(i);

                            // unused fields are still read so that a missing one fails the parse
                            String processinstanceid = jsonObj.getString("processinstanceid");
                            String taskid = jsonObj.getString("taskid");
                            String title = jsonObj.getString("name");
                            jsonObj.getString("presentationsubject");
                            String description = jsonObj.getString("description");
                            Integer status = jsonObj.getInt("status");

                            String createTime = jsonObj.getString("createtime");
                            jsonObj.getString("creator");
                            String claimer = jsonObj.getString("assignee");
                            jsonObj.getString("attr1");
                            String taskState = jsonObj.getString("attr2");
                            jsonObj.getString("attr3");
                            String isNeedReview = jsonObj.getString("isNeedReview");

                            List<String> attachments = new ArrayList<String>();
                            // Both a JSON null and a missing key skip attachments, and an empty
                            // string is skipped too; "a.jpg,b.jpg" becomes two entries.
                            if (!jsonObj.isNull("attach")) {
                                String attachment = jsonObj.optString("attach");
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(attachment)) {
                                    String[] temp = attachment.split(",");
                                    for (int m = 0; m < temp.length; m++) {
                                        attachments.add(temp[m]);
                                    }
                                }
                            }

                            WorkFlowDetailItem item = new WorkFlowDetailItem();
                            item.setId(processinstanceid);
                            item.setTaskId(taskid);
                            item.setTitle(title);
                            item.setUserId(claimer);
                            item.setAttachments(attachments);
                            // The user name is set only when ChatSDK knows the assignee, otherwise
                            // it stays at the item's default.
                            User user = ChatSDK.Instance().getUserByUserId(claimer);
                            if (user != null)
                                item.setUserName(user.getNick());
                            item.setState(taskState);
                            item.setDescription(description);

                            // createtime is a decimal string of epoch milliseconds; a non-numeric
                            // value throws NumberFormatException, which is handled by the catch
                            // below.
                            Date date = new Date(Long.parseLong(createTime));
                            item.setCreateTime(date.getTime());
                            // A status of 0 marks the task finished; any other value counts as
                            // still open.
                            item.setFinish(status == 0);
                            item.setIsNeedReview(isNeedReview);
                            myStartlist.add(item);
                        }

                        // The parsed list is built entirely off the UI thread and handed over in
                        // one step, so the adapter never sees a half-filled list.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // If onDestroy already ran, the callback returns here and the
                                // parsed result is dropped.
                                if (!progressShow) {
                                    return;
                                }
                                // 隐藏旋转图标
                                pd.dismiss();

                                appDetailItems.clear();
                                appDetailItems.addAll(myStartlist);
                                adapter.setApplicationItems(appDetailItems);
                                Boolean is = false;
                                // Only the first unfinished task whose assignee equals the current
                                // user is taken, so if a user has several open tasks, later ones
                                // are ignored.
                                for (WorkFlowDetailItem workFlowDetailItem: myStartlist) {
                                    if (!workFlowDetailItem.isFinish()
                                            && ChatSDK.getCurrentUser().equals(workFlowDetailItem.getUserId())) {
                                        is = true;
                                        taskId = workFlowDetailItem.getTaskId();
                                        id = workFlowDetailItem.getId();
                                        isNeedReview = workFlowDetailItem.getIsNeedReview();
                                        processingWorkFlowItem = workFlowDetailItem;
                                        break;
                                    }
                                }

                                // Without a matching task the whole approval bar is hidden, so the
                                // buttons cannot be pressed with a null processingWorkFlowItem.
                                if (is) {
                                    app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                    // Values "0", "1" and "3" show reject and agree without
                                    // forward; "2" also shows forward; any other value leaves the
                                    // three buttons as the layout defines them.
                                    if (isNeedReview.equals("0")) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("1")
                                            || isNeedReview.equals("3")) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("2")) {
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
                    } catch (Exception e) {
                        // The parse failure is not shown to the user; only the dialog is removed.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!progressShow) {
                                    return;
                                }
                                // 隐藏旋转图标
                                pd.dismiss();
                            }
                        });
                    }
                } else {
                    // Request failure is handled the same way as a parse failure, by closing the
                    // dialog and leaving the screen otherwise unchanged.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            // 隐藏旋转图标
                            pd.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds an image view scaled to fit inside its bounds with an empty click handler.
     */
    private ImageView getImageView() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

            }
        });
        return imageView;
    }

    /**
     * Each button opens its screen with a title and the recorded task, using a distinct request
     * code so the result can be matched later.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_reject:
                Intent intent_reject = new Intent(getApplicationContext(),
                        RejectWorkFlowActivity.class);
                intent_reject.putExtra("title", "拒绝");
                intent_reject.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent_reject, REQUEST_CODE_REJECT);
                break;
            case R.id.tv_claim:
                Intent intent_claim = new Intent(getApplicationContext(),
                        AgreeWorkFlowActivity.class);
                intent_claim.putExtra("title", "同意");
                intent_claim.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent_claim, REQUEST_CODE_AGREE);
                break;
            case R.id.tv_forward:
                Intent intent_forward = new Intent(getApplicationContext(),
                        ForwardWorkFlowActivity.class);
                intent_forward.putExtra("title", "转发");
                intent_forward.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent_forward, REQUEST_CODE_FORWARD);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag before dismissing ensures any callback still queued from the worker
        // thread returns without using the dialog or views.
        progressShow = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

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
        // A cancelled or failed child screen keeps this screen open so the user can choose again;
        // success on any of the three requests closes it.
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

    /**
     * Filled by an instance initializer of an anonymous HashMap subclass, so the mapping is in
     * place when the activity object is constructed, before onCreate reads it.
     */
    private Map<String, String> leaveTypeMap = new HashMap<String, String>(){{
        put("nj", "年假");
        put("tx", "调休");

        put("bj", "病假");
        put("shij", "事假");

        put("syj", "生育假");
        put("hj", "婚假");

        put("gsj", "工伤假");
        put("sangj", "丧假");
    }};
}
