/*
 * Shows one onboarding workflow item passed in the launching intent, fills a header with the
 * creator, the new hire's details, the approver and the copy list, then loads the item's approval
 * steps from the OA server on a worker thread into a list. When one of those steps is unfinished
 * and assigned to the current user, it reveals reject and agree buttons, plus a forward button for
 * one review mode, and each button opens a sub-activity with that step. A RESULT_OK from any
 * sub-activity closes this screen. itemDetail must be set before initViews, and initViews must run
 * before getAppDetail, because the load callback uses the adapter and button views it creates. The
 * progressShow flag is shared with the posted callbacks and is cleared in onDestroy so that late
 * results do not touch the dialog.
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
import com.dramero.Department;
import com.dramero.Role;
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowEntryJobDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for the three sub-activities; onActivityResult treats all three alike and
     * finishes on RESULT_OK.
     */
    public static final int REQUEST_CODE_REJECT = 100;
    public static final int REQUEST_CODE_AGREE = 101;
    public static final int REQUEST_CODE_FORWARD = 102;
    private ImageView ivAppDetailImageView;
    private LinearLayout llAppDetailAttach;
    private TextView tvAppDetailCreateTime;
    private TextView tvAppDetailUsername;
    private MyListView listView;
    private WorkFlowDetailAdapter adapter;
    /**
     * Review mode of the step picked in the load callback; it decides which action buttons are
     * shown.
     */
    private String isNeedReview;
    private String id;
    /**
     * The same list instance is handed to the adapter, so the load callback refills it in place
     * rather than replacing it.
     */
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();
    /**
     * Step owned by the current user, set by the load callback and sent as "processingItem" to
     * whichever action activity is opened; it stays null until such a step is found.
     */
    private WorkFlowDetailItem processingWorkFlowItem;
    private InputMethodManager inputMethodManager;
    /**
     * Set true when a load starts and false in onDestroy; posted UI callbacks return early when it
     * is false.
     */
    private boolean progressShow;
    private TextView tv_reject;
    private TextView tv_claim;
    private TextView tv_forward;
    private LinearLayout app_item_detail_approval_layout;
    private String title;
    private String taskId;
    /**
     * Serialized list item from the "appItem" extra; every header field and the server query read
     * from it.
     */
    private WorkFlowListItem itemDetail;
    private TextView tvAppDetail_name;
    private TextView tvAppDetail_mobile;
    private TextView tvAppDetail_time;
    private TextView tv_app_item_detail_role;
    private TextView tv_app_item_detail_department;
    private TextView tv_app_item_detail_type;
    private TextView tv_app_item_detail_approval;
    private TextView tv_app_item_detail_copyto;
    private boolean isComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_entryjob_detail);
        // A missing "appItem" extra closes the screen at once, before any view or network work
        // that would dereference it.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        // The header title is the caller's "title" extra with a fixed suffix; a missing extra
        // gives the text "null" plus the suffix.
        title = getIntent().getStringExtra("title") + "详情";

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        getAppDetail();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the getIntent call below return the new intent instead of the one the
        // activity was created with.
        setIntent(intent);
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Views and listeners are bound again and a new adapter is built for the new item; title
        // is not reread here, so the header keeps the earlier text.
        initViews();
        getAppDetail();
    }

    /**
     * 初始化ui
     */
    private void initViews() {
        TextView tv_appdetail_head = (TextView) findViewById(R.id.tv_app_item_detail_head);
        tv_appdetail_head.setText(title);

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
        tvAppDetail_time = (TextView) findViewById(R.id.tv_app_item_detail_time);
        tvAppDetail_name = (TextView) findViewById(R.id.tv_app_item_detail_name);
        tvAppDetail_mobile = (TextView) findViewById(R.id.tv_app_item_detail_mobile);
        tv_app_item_detail_role = (TextView) findViewById(R.id.tv_app_item_detail_role);
        tv_app_item_detail_department = (TextView) findViewById(R.id.tv_app_item_detail_department);
        tv_app_item_detail_type = (TextView) findViewById(R.id.tv_app_item_detail_type);
        tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

        // Creator lookup goes through the SDK's user cache; when the id is unknown, the raw id is
        // shown as the name.
        User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
        if (user != null) {
            if (!TextUtils.isEmpty(user.getAvatar())) {
                // The avatar address gets a fixed size suffix appended; with no avatar, the icon
                // keeps its layout image.
                ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", ivAppDetailImageView);
            }
            tvAppDetailUsername.setText(user.getNick());
        } else {
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));

        tvAppDetail_time.setText("入职时间:" + StringUtils.timeString(itemDetail.entrydate));
        tvAppDetail_name.setText("姓名:" + itemDetail.entryname);
        tvAppDetail_mobile.setText("手机号:" + itemDetail.entryuserid);

        // Role and department are looked up in SDK maps by the item's ids; a miss leaves that
        // label as the layout defines it.
        Role role = ChatSDK.Instance().getRoleMap().get(itemDetail.entryroleid);
        if (role != null)
            tv_app_item_detail_role.setText("职务:" + role.roleName);

        Department department = ChatSDK.Instance().getAllDepartments().get(itemDetail.entryorgid);
        if (department != null)
            tv_app_item_detail_department.setText("部门：" + department.getDepartName());

        // An entry state of "0" picks the first label and any other non-empty value picks the
        // second; an empty state leaves the field untouched.
        if (!StringUtils.isEmpty(itemDetail.entrystate))
            tv_app_item_detail_type.setText("入职类型：" + (itemDetail.entrystate.equals("0") ? "实习" : "试用"));

        // Approver shown by nickname when known, otherwise by raw id, the same fallback the
        // creator uses.
        User approvalUser = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
        if (approvalUser != null) {
            tv_app_item_detail_approval.setText("审批人:" + approvalUser.getNick());
        } else{
            tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
        }

        // Joins the comma-separated copy list into one line, putting "、" before each name but the
        // first. Example: "u1,u2" where only u1 resolves to nickname N1 gives "N1、u2".
        if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
            String notifyUserIds[] = itemDetail.getNotifyUserId().split(",");
            String notifyuserNick = "";
            for (int i = 0; i < notifyUserIds.length; i++) {
                String notifyUserId = notifyUserIds[i];
                User notifyUser = ChatSDK.Instance().getUserByUserId(notifyUserId);
                if (i == 0) {
                    if (notifyUser != null)
                        notifyuserNick = notifyUser.getNick();
                    else
                        notifyuserNick = notifyUserId;
                } else {
                    if (notifyUser != null)
                        notifyuserNick += "、" + notifyUser.getNick();
                    else
                        notifyuserNick += "、" + notifyUserId;
                }
            }
            tv_app_item_detail_copyto.setText("抄送:" + notifyuserNick);
        }

        List<String> attachments = itemDetail.getAttachments();
        // Old attachment icons are removed first, since onNewIntent runs this method again on the
        // same layout.
        llAppDetailAttach.removeAllViews();
        llAppDetailAttach.setVisibility(View.VISIBLE);
        if (attachments != null && attachments.size() > 0) {
            for (int i = 0; i < attachments.size(); i++) {
                // One file icon is added per attachment entry. Each icon is built with the item's
                // single attach path, and the loop index is stored as the view tag, which the
                // click handler forwards as "i".
                ImageView image = getImageView(itemDetail.attach);
                image.setTag(i);
                image.setImageResource(R.drawable.chat_item_file);
                llAppDetailAttach.addView(image);
            }
        } else
            llAppDetailAttach.setVisibility(View.GONE);

        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);

        // The adapter starts empty and is filled by the load callback through appDetailItems.
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 获取审批详情
     */
    private void getAppDetail() {
        // wait for load finish
        progressShow = true;
        // The dialog cannot be cancelled, so it stays up until one of the three posted callbacks
        // dismisses it.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        // The HTTP call and JSON parsing run off the main thread; the results reach the views only
        // through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // The list item's id is sent as the process instance id that the server keys the
                // step list on.
                params.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail", params, false);
                if (state.getState()) {
                    try {
                        // Each element of the "obj" array becomes one WorkFlowDetailItem.
                        // getString and getInt throw when a key is absent, so one missing field
                        // ends the whole parse in the catch below and no step is shown.
                        JSONArray result = state.jsonObject.getJSONArray("obj");
                        final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
                        for (int i = 0; i < result.length(); i++) {
                            final JSONObject appDetailJSONObect = (JSONObject) result.get(i);
                            String id = appDetailJSONObect.getString("processinstanceid");
                            String taskid = appDetailJSONObect.getString("taskid");
                            String title = appDetailJSONObect.getString("name");
                            // These reads store nothing, yet the keys must still be present, or
                            // getString throws and the parse stops.
                            appDetailJSONObect.getString("presentationsubject");
                            String description = appDetailJSONObect.getString("description");
                            Integer finishStatus = appDetailJSONObect.getInt("status");
                            String createTime = appDetailJSONObect.getString("createtime");
                            appDetailJSONObect.getString("creator");
                            String userId = appDetailJSONObect.getString("assignee");
                            appDetailJSONObect.getString("attr1");
                            String approvalState = appDetailJSONObect.getString("attr2");
                            appDetailJSONObect.getString("attr3");
                            String isNeedReview = appDetailJSONObect.getString("isNeedReview");

                            List<String> attachmentList = new ArrayList<String>();
                            // A null or absent "attach" gives an empty list. Otherwise the value
                            // is split on commas, so "a.pdf,b.pdf" gives two entries.
                            if (!appDetailJSONObect.isNull("attach")) {
                                String attachment = appDetailJSONObect.optString("attach");
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(attachment)) {
                                    String[] optAttachment = attachment.split(",");
                                    for (int j = 0; j < optAttachment.length; j++) {
                                        attachmentList.add(optAttachment[j]);
                                    }
                                }
                            }

                            WorkFlowDetailItem item = new WorkFlowDetailItem();
                            item.setId(id);
                            item.setTaskId(taskid);
                            item.setTitle(title);
                            item.setUserId(userId);
                            item.setAttachments(attachmentList);
                            // The step's display name comes from the SDK cache; an unknown
                            // assignee leaves the name unset.
                            User user = ChatSDK.Instance().getUserByUserId(userId);
                            if (user != null) {
                                item.setUserName(user.getNick());
                            }
                            item.setState(approvalState);
                            item.setDescription(description);
                            // createtime is parsed as epoch milliseconds, and wrapping it in a
                            // Date returns the same number. "1500000000000" is stored as
                            // 1500000000000. Text that is not a number throws and lands in the
                            // catch.
                            item.setCreateTime(new Date(Long.parseLong(createTime)).getTime());
                            // A status of 0 marks the step finished; any other value means it is
                            // still open.
                            item.setFinish(finishStatus == 0);
                            item.setIsNeedReview(isNeedReview);
                            myStartlist.add(item);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips all view work once onDestroy has cleared the flag, so a
                                // late result does not dismiss a dialog or update views of a
                                // destroyed screen.
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                // The list is refilled in place because the adapter holds a
                                // reference to it.
                                appDetailItems.clear();
                                appDetailItems.addAll(myStartlist);
                                adapter.setApplicationItems(appDetailItems);


                                Boolean process = false;
                                // Takes the first unfinished step whose assignee matches the
                                // current user, by equals, and keeps its task id, instance id,
                                // review mode and the item itself for the action buttons.
                                for (WorkFlowDetailItem item : myStartlist) {
                                    if (!item.isFinish() && ChatSDK.getCurrentUser().equals(item.getUserId())) {
                                        process = true;
                                        taskId = item.getTaskId();
                                        id = item.getId();
                                        isNeedReview = item.getIsNeedReview();
                                        processingWorkFlowItem = item;

                                        break;
                                    }
                                }

                                if (process) {
                                    app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                    // Modes "0", "1" and "3" show reject and agree with forward
                                    // hidden, and "2" shows all three. Any other value leaves the
                                    // buttons as the layout set them while still showing their
                                    // container.
                                    if (isNeedReview.equals("0")) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("1") || isNeedReview.equals("3")) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("2")) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // With no open step for the current user, the whole action
                                    // area is hidden, so none of the buttons can be pressed.
                                    app_item_detail_approval_layout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!progressShow)
                                    return;
                                pd.dismiss();
                            }
                        });
                    }
                } else {
                    // A failed request state is handled like a parse failure: the dialog closes
                    // and nothing else changes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!progressShow)
                                return;
                            pd.dismiss();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Builds a clickable icon for one attachment path; the click opens a seal-signing page through
     * SystemUtils.toActivity.
     */
    private ImageView getImageView(final String attachPath) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                String filePath;
                if (attachPath.contains("http://")) {
                    filePath = attachPath;
                } else {
                    filePath = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + attachPath;
                }

                Date d = new Date();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("pdfPath", filePath);
                // The tag set in initViews is the attachment index, sent with the file address and
                // the item's business key.
                map.put("i", paramView.getTag().toString());
                map.put("id", itemDetail.businesskey);
                // The current time in milliseconds is appended as the query string, so each open
                // requests a different address.
                SystemUtils.toActivity(WorkFlowEntryJobDetailActivity.this, "收文详情", ChatSDK.getHttpOABaseUrl() + "pdf/seal/signer?" + d.getTime(), map);
            }
        });
        return image;
    }

    @Override
    public void onClick(View v) {
        // Each button opens its own activity with a fixed title and the step chosen in the load
        // callback, and waits for a result under its own request code.
        switch (v.getId()) {
            case R.id.tv_reject:
                Intent rejectIntent = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
                rejectIntent.putExtra("title", "拒绝");
                rejectIntent.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(rejectIntent, REQUEST_CODE_REJECT);

                break;
            case R.id.tv_claim:
                Intent agreeIntent = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
                agreeIntent.putExtra("title", "同意");
                agreeIntent.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(agreeIntent, REQUEST_CODE_AGREE);
                break;

            case R.id.tv_forward:
                Intent forwardIntent = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
                forwardIntent.putExtra("title", "转发");
                forwardIntent.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(forwardIntent, REQUEST_CODE_FORWARD);

                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass call, so any result the worker thread posts afterwards
        // returns without touching the dialog.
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
        // Any of the three actions completing with RESULT_OK closes this screen. Cancelled results
        // or other codes leave it open with its current contents.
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
}
