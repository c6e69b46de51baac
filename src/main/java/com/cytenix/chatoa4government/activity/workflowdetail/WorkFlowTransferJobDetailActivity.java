/*
 * Shows the detail of one job-transfer workflow request and lets the current user act on it.
 * onCreate and onNewIntent read the list item from the "appItem" extra, then initViews fills the
 * header fields and builds the reply adapter, and getAppDetail loads the process steps on a worker
 * thread. The step list is posted back to the UI thread, which refills the shared item list and
 * looks for an unfinished step assigned to the current user. When one is found, its review flag
 * decides which of the agree, reject and forward buttons show. Each button opens an action screen
 * for a result, and a successful result closes this screen.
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.Role;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.DownloadFileActivity;
import com.cytenix.chatoa4government.activity.MyListView;
import com.cytenix.chatoa4government.activity.work.AgreeWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.ForwardWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.RejectWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.WorkFlowDetailAdapter;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three action buttons itself, so onClick tells them apart by
 * view id.
 */
public class WorkFlowTransferJobDetailActivity extends BaseActivity implements OnClickListener {
    private TextView tvAppDetailUsername;
    private TextView tvAppDetail_name;
    private TextView tvAppDetail_role;
    private TextView tv_app_item_detail_reason;
    private TextView tv_app_item_detail_approval;
    private TextView tv_app_item_detail_copyto;
    private TextView tvAppDetailCreateTime;
    private ImageView ivAppDetailImageView;
    private LinearLayout llAppDetailAttach;
    private MyListView listView;

    private WorkFlowListItem itemDetail;
    /**
     * The same list instance is handed to the adapter, so it is only cleared and refilled in
     * place, on the UI thread, never replaced.
     */
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();

    private InputMethodManager inputMethodManager;
    private WorkFlowDetailAdapter adapter;
    private String title;

    /**
     * Read by every callback posted from getAppDetail so none of them touches the dialog or views
     * once onDestroy has run.
     */
    private boolean progressShow;

    private String taskId;
    private String id;
    private boolean isComplete = false;
    private String isNeedReview;
    /**
     * Set to the first unfinished step owned by the current user and passed as "processingItem" to
     * whichever action screen is opened; the buttons stay in a hidden layout until such a step is
     * found.
     */
    private WorkFlowDetailItem processingWorkFlowItem;

    private TextView tv_claim;
    private TextView tv_reject;
    private TextView tv_forward;
    /**
     * These codes only let onActivityResult tell the three action screens apart; all of them lead
     * to the same outcome.
     */
    public static final int REQUEST_CODE_REJECT = 100;
    public static final int REQUEST_CODE_AGREE = 101;
    public static final int REQUEST_CODE_FORWARD = 102;

    private LinearLayout app_item_detail_approval_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_transferjob_detail);
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        // initViews and getAppDetail both dereference itemDetail, so without the extra the screen
        // closes before building anything.
        if (itemDetail == null) {
            finish();
            return;
        }

        // The title extra is joined with a fixed suffix; a missing extra is joined as the text
        // "null".
        title = getIntent().getStringExtra("title") + "详情";

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // initViews must run before getAppDetail, because the background callback uses the adapter
        // and buttons that initViews creates.
        initViews();
        getAppDetail();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this instance, so the views are rebound and the steps reloaded for
        // the new item; title keeps the value set in onCreate.
        itemDetail = (WorkFlowListItem) intent.getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
        getAppDetail();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_app_item_detail_head);
        tvTitle.setText(title);

        tv_claim = (TextView) findViewById(R.id.tv_claim);
        tv_claim.setOnClickListener(this);
        tv_reject = (TextView) findViewById(R.id.tv_reject);
        tv_reject.setOnClickListener(this);
        tv_forward = (TextView) findViewById(R.id.tv_forward);
        tv_forward.setOnClickListener(this);

        app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);

        llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
        ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
        tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
        tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
        tvAppDetail_name = (TextView) findViewById(R.id.tv_app_item_detail_name);
        tvAppDetail_role = (TextView) findViewById(R.id.tv_app_item_detail_role);
        tv_app_item_detail_reason = (TextView) findViewById(R.id.tv_app_item_detail_reason);
        tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

        // The creator is resolved through the chat SDK's user directory; if the ID is unknown, the
        // raw ID is shown in place of a nickname and no avatar is loaded.
        User createUser = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
        if (createUser != null) {
            // show avatar
            if (!TextUtils.isEmpty(createUser.getAvatar())) {
                // A fixed "x200.jpg" suffix is appended to the stored avatar URL before loading.
                ImageLoader.getInstance().displayImage(createUser.getAvatar() + "x200.jpg", ivAppDetailImageView);
            }
            tvAppDetailUsername.setText(createUser.getNick());
        } else {
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }

        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));

        // 被调岗人员姓名
        User users = ChatSDK.Instance().getUserByUserId(itemDetail.userId);
        // If the transferred user is not found, the name field keeps whatever text the layout
        // gives it.
        if (users != null) {
            tvAppDetail_name.setText("调岗人员姓名:" + users.getNick());
        }

        Map map = ChatSDK.Instance().getRoleMap();
        // 被调后职务
        Role role = (Role) map.get(itemDetail.roleId);
        if (role != null) {
            tvAppDetail_role.setText("调岗后职务:" + role.roleName);
        }

        // 调岗原因
        tv_app_item_detail_reason.setText("调岗原因：" + itemDetail.reason);

        // 审批人
        User approvalpeople = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
        // Falls back to the raw approver ID, as with the creator.
        if (approvalpeople != null) {
            tv_app_item_detail_approval.setText("审批人:" + approvalpeople.getNick());
        } else {
            tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
        }

        // Copy recipients are a comma-separated ID list; each ID becomes a nickname if known,
        // otherwise stays as the ID, joined by "、". For "a,b" where only a resolves to "Ann", the
        // text is "抄送:Ann、b".
        if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
            // 显示抄送人
            String string[] = itemDetail.getNotifyUserId().split(",");
            String NotifyUserIds = "";
            for (int i = 0; i < string.length; i++) {
                String UserId = string[i];
                User user = ChatSDK.Instance().getUserByUserId(UserId);
                if (i == 0) {
                    if (user != null) {
                        NotifyUserIds = user.getNick();
                    } else {
                        NotifyUserIds = UserId;
                    }
                } else {
                    if (user != null) {
                        NotifyUserIds = NotifyUserIds + "、" + user.getNick();
                    } else {
                        NotifyUserIds = NotifyUserIds + "、" + UserId;
                    }
                }
            }
            tv_app_item_detail_copyto.setText("抄送:" + NotifyUserIds);
        }

        List<String> fileName = itemDetail.getAttachments();
        // Old icons are removed first because initViews runs again on each new intent.
        llAppDetailAttach.removeAllViews();
        llAppDetailAttach.setVisibility(View.VISIBLE);
        if (fileName != null && fileName.size() > 0) {
            for (int i = 0; i < fileName.size(); i++) {
                ImageView iv = getImageView(fileName.get(i));
                // Each attachment icon is tagged with its index, and its click handler captures
                // the raw attachment string from getImageView.
                iv.setTag(i);
                iv.setImageResource(R.drawable.chat_item_file);
                llAppDetailAttach.addView(iv);
            }
        } else {
            // With no attachments the whole container is hidden.
            llAppDetailAttach.setVisibility(View.GONE);
        }

        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
        // A fresh adapter is bound on each call, wrapping the shared appDetailItems list.
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void getAppDetail() {
        progressShow = true;
        // The dialog cannot be cancelled by the user, so every outcome path of the request must
        // dismiss it.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        // The HTTP call runs on a plain background thread; all view and list changes are posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
                // 流程实例ID
                paramList.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail", paramList, false);

                if (state.getState()) {
                    try {
                        JSONArray app_item_arr = state.jsonObject.getJSONArray("obj");
                        final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();

                        // Each JSON element becomes one WorkFlowDetailItem; getString and getInt
                        // throw if a key is missing, which sends control to the catch below and
                        // leaves the shown list unchanged.
                        for (int i = 0; i < app_item_arr.length(); i++) {
                            JSONObject app_item_json = (JSONObject) app_item_arr.get(i);
                            // 获取流程实例ID
                            String id = app_item_json.getString("processinstanceid");
                            // 任务ID
                            String taskId = app_item_json.getString("taskid");
                            // 标题
                            String title = app_item_json.getString("name");
                            String presentationsubject = app_item_json.getString("presentationsubject");
                            // 流程描述
                            String description = app_item_json.getString("description");
                            // 任务状态 0=已完成
                            Integer status = app_item_json.getInt("status");
                            // 创建时间，字符串格式的时间戳
                            String createTime = app_item_json.getString("createtime");
                            // 创建人ID
                            String createUserId = app_item_json.getString("creator");
                            // 当前审批人ID
                            String assignee = app_item_json.getString("assignee");
                            String attr1 = app_item_json.getString("attr1");
                            // 步骤名称
                            String stepName = app_item_json.getString("attr2");
                            String attr3 = app_item_json.getString("attr3");
                            // 是否需要审核
                            String isNeedReview = app_item_json.getString("isNeedReview");

                            List<String> attachments = new ArrayList<String>();
                            // 处理附件
                            if (!app_item_json.isNull("attach")) {
                                String attach = app_item_json.optString("attach");
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(attach)) {
                                    String attachArr[] = attach.split(",");
                                    for (int j = 0; j < attachArr.length; j++) {
                                        attachments.add(attachArr[j]);
                                    }
                                }
                            }
                            WorkFlowDetailItem wfdi = new WorkFlowDetailItem();
                            wfdi.setId(id);
                            wfdi.setTaskId(taskId);
                            wfdi.setTitle(title);
                            wfdi.setUserId(assignee);
                            wfdi.setAttachments(attachments);
                            User user = ChatSDK.Instance().getUserByUserId(assignee);
                            // The assignee's nickname is filled in only when the SDK knows the ID.
                            if (user != null) {
                                wfdi.setUserName(user.getNick());
                            }

                            wfdi.setState(stepName);
                            wfdi.setDescription(description);
                            // createtime is a millisecond timestamp string, e.g. "1500000000000"
                            // parses to that long; wrapping it in a Date and calling getTime
                            // returns the same number.
                            wfdi.setCreateTime(new Date(Long.parseLong(createTime)).getTime());
                            // A status of 0 marks the step finished; any other value leaves it
                            // pending.
                            wfdi.setFinish(status == 0);
                            wfdi.setIsNeedReview(isNeedReview);
                            myStartlist.add(wfdi);
                        }


                        WorkFlowTransferJobDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // progressShow is set true before the request starts and cleared
                                // in onDestroy, so this callback runs on every load completed
                                // while the screen lives. Each outcome path
                                // (success, parse error, failed request) dismisses the
                                // non-cancelable dialog.
                                if (!progressShow) {
                                    return;
                                }

                                pd.dismiss();
                                // The parsed list is built off-thread and swapped into the shared
                                // list only here, so the adapter never sees a half-filled list.
                                appDetailItems.clear();
                                appDetailItems.addAll(myStartlist);
                                adapter.setApplicationItems(appDetailItems);
                                Boolean isFind = false;// 是否有当前用户待处理的任务
                                // Only the first unfinished step whose assignee equals the current
                                // user is taken; later matches are ignored.
                                for (WorkFlowDetailItem wfdi : myStartlist) {
                                    if (wfdi.isFinish()) {// 已经处理完成的
                                        continue;
                                    }

                                    if (!ChatSDK.getCurrentUser().equals(wfdi.getUserId())) {// 不是当前用户处理的
                                        continue;
                                    }

                                    isFind = true;
                                    taskId = wfdi.getTaskId();
                                    id = wfdi.getId();
                                    isNeedReview = wfdi.getIsNeedReview();
                                    processingWorkFlowItem = wfdi;
                                    break;
                                }

                                // If no pending step belongs to the current user, the whole action
                                // bar is hidden, so processingWorkFlowItem is never sent while
                                // null.
                                if (isFind) {
                                    app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                    // Review flags "0", "1" and "3" show agree and reject; "2"
                                    // also shows forward; any other value leaves the button
                                    // visibility as the layout set it.
                                    if (isNeedReview.equals("0")) {// 可点击同意,可点击拒绝
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("1") || isNeedReview.equals("3")) {// 可点击同意,可点击拒绝
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("2")) {// 可点击同意,拒绝,转发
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
                    } catch (final Exception e) {
                        WorkFlowTransferJobDetailActivity.this.runOnUiThread(new Runnable() {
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
                    WorkFlowTransferJobDetailActivity.this.runOnUiThread(new Runnable() {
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

    /**
     * Builds a clickable attachment icon whose data is a '|'-separated string; the first three
     * parts go to the download screen as URL, name and size, e.g. "u|a.pdf|12" gives "u", "a.pdf"
     * and "12".
     */
    private ImageView getImageView(final String data) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ScaleType.CENTER_INSIDE);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern "[|]" matches a literal bar, since a bare "|" is a regex
                // alternation.
                String[] dataArr = data.split("[|]");
                Intent intent = new Intent(WorkFlowTransferJobDetailActivity.this, DownloadFileActivity.class);
                intent.putExtra("remoteUrl", dataArr[0]);
                intent.putExtra("name", dataArr[1]);
                intent.putExtra("size", dataArr[2]);
                startActivity(intent);
            }
        });
        return iv;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_claim:

                // The application context starts the screens here; the result still returns to
                // this activity because startActivityForResult is called on it.
                Intent intent1 = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
                intent1.putExtra("title", "同意");
                intent1.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent1, REQUEST_CODE_AGREE);
                break;
            case R.id.tv_reject:
                Intent intent = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
                intent.putExtra("title", "拒绝");
                intent.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent, REQUEST_CODE_REJECT);
                break;
            case R.id.tv_forward:
                Intent intent2 = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
                intent2.putExtra("title", "转发");
                intent2.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent2, REQUEST_CODE_FORWARD);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so any callback still queued from getAppDetail returns
        // without using the dialog or views.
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
        // A successful result from any of the three action screens closes this screen, since the
        // step has been handled; other result codes keep it open.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_REJECT) {//拒绝的
                finish();
            } else if (requestCode == REQUEST_CODE_AGREE) {// 同意的
                finish();
            } else if (requestCode == REQUEST_CODE_FORWARD) {// 转发的
                finish();
            }
        }
    }
}
