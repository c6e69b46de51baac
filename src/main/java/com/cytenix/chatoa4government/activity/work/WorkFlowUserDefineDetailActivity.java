/*
 * Shows one custom approval request passed in the "appItem" extra and lets the current user act on
 * it. initViews fills the header, approver, copy-to, attachment and variable views straight from
 * that item, then getAppDetail fetches the request's task steps on a background thread and posts
 * them to the step list on the UI thread. If an unfinished step belongs to the current user, the
 * approval bar appears, and its buttons open agree, reject or forward screens carrying that step.
 * A RESULT_OK from any of them closes this screen. initViews must run before getAppDetail, because
 * the UI callback uses the adapter and buttons it creates.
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
import android.widget.ListView;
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
import com.cytenix.chatoa4government.adapter.VarViewAdapter;
import com.cytenix.chatoa4government.domain.VarEntity;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: 自定义审批
 */
public class WorkFlowUserDefineDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult in onClick and matched again in
     * onActivityResult; all three lead to finish on RESULT_OK.
     */
    public static final int REQUEST_CODE_REJECT = 100;

    public static final int REQUEST_CODE_AGREE = 101;

    public static final int REQUEST_CODE_FORWARD = 102;

    private ImageView ivAppDetailImageView;        //头像
    private TextView tvAppDetailUsername;        //申请发起人
    private TextView tvAppDetailCreateTime;    //申请时间
    private TextView tvAppDetailName;            //审批名称
    private TextView tvAppDetailDesc;            //审批内容
    private TextView tv_app_item_detail_approval;//审批人
    private TextView tv_app_item_detail_copyto;    //抄送
    private LinearLayout llAppDetailAttach;    //附件

    private MyListView listView;
    private WorkFlowDetailAdapter adapter;
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<>();

    private InputMethodManager inputMethodManager;
    /**
     * Copied from the current user's unfinished step in the load callback; its code ("0" to "3")
     * decides which action buttons are shown.
     */
    private String isNeedReview;//是否需要审批
    /**
     * Assigned together with processingWorkFlowItem when the load callback finds the current
     * user's open step.
     */
    private String taskId, id;
    /**
     * Set true when a load starts and false in onDestroy; each UI callback checks it before
     * touching the dialog or views of a destroyed screen.
     */
    private boolean progressShow;
    private boolean isComplete = false;
    private String title;
    private LinearLayout app_item_detail_approval_layout;
    private TextView tv_reject, tv_claim, tv_forward;

    /**
     * 自定义参数表
     */
    private List<VarEntity> varList;
    private ListView listVarView;
    VarViewAdapter varViewAdapter;

    /**
     * Source of every header field, the attachment list and the variable list; getId supplies the
     * process instance id for the step request.
     */
    private WorkFlowListItem itemDetail;

    //正在处理的事项
    private WorkFlowDetailItem processingWorkFlowItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_userdefine_detail);
        // A missing extra finishes at once, and the return stops initViews from reading fields of
        // a null item.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; title is not read again here, so the
        // header keeps the earlier text.
        setIntent(intent);
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        getAppDetail();
    }

    /**
     * Looks up every view, wires the three action buttons to onClick, and fills the static parts
     * from itemDetail; it runs again on each new intent.
     */
    private void initViews() {
        TextView tv_app_item_detail_head = (TextView) findViewById(R.id.tv_app_item_detail_head);
        tv_app_item_detail_head.setText(title);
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
        tvAppDetailName = (TextView) findViewById(R.id.tv_app_item_detail_name);
        tvAppDetailDesc = (TextView) findViewById(R.id.tv_app_item_detail_desc);
        tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

        // Falls back to showing the raw creator id when the chat SDK has no user for it; the
        // avatar is loaded only when a URL exists.
        User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
        if (user != null) {
            if (!TextUtils.isEmpty(user.getAvatar())) {
                // The fixed suffix is appended to the stored avatar address before loading.
                ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", ivAppDetailImageView);
            }
            tvAppDetailUsername.setText(user.getNick());
        } else {
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        // Sub type "1" uses the title-evaluation labels for name and description; every other sub
        // type uses the generic approval labels.
        if (itemDetail.getSubTypeId().equals("1")) {
            tvAppDetailName.setText("评定职称名称:" + itemDetail.getTitle());
            tvAppDetailDesc.setText("评定职称说明:" + itemDetail.reason);
        } else {
            tvAppDetailName.setText("审批名称:" + itemDetail.getTitle());
            tvAppDetailDesc.setText("审批内容:" + itemDetail.reason);
        }

        //设置审批人
        User approval_user = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
        // As with the creator, an unknown approver is shown by id instead of nickname.
        if (approval_user != null) {
            tv_app_item_detail_approval.setText("审批人:" + approval_user.getNick());
        } else {
            tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
        }

        //抄送
        if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
            // Ids are comma separated; each is shown by nickname when known, else as the raw id.
            String[] userIds = itemDetail.getNotifyUserId().split(",");
            String user_name = "";
            User cs_user = null;
            for (int bi = 0; bi < userIds.length; bi++) {
                String item = userIds[bi];
                cs_user = ChatSDK.Instance().getUserByUserId(item);
                // The first name gets no separator, so "a,b" with only a known as Ann becomes
                // "Ann、b".
                if (bi == 0) {
                    if (cs_user != null) {
                        user_name = cs_user.getNick();
                    } else {
                        user_name = item;
                    }
                } else {
                    if (cs_user != null) {
                        user_name += "、" + cs_user.getNick();
                    } else {
                        user_name += "、" + item;
                    }
                }
            }
            tv_app_item_detail_copyto.setText("抄送:" + user_name);
        }
        List<String> attachments = itemDetail.getAttachments();
        // Clearing first matters because onNewIntent calls initViews again; without it icons from
        // the previous item would remain.
        llAppDetailAttach.removeAllViews();
        llAppDetailAttach.setVisibility(View.VISIBLE);
        if (attachments != null && attachments.size() > 0) {
            for (int i = 0; i < attachments.size(); i++) {
                // One generic file icon per attachment; the click handler in getImageView carries
                // the attachment string.
                ImageView iv = getImageView(attachments.get(i));
                iv.setImageResource(R.drawable.chat_item_file);
                llAppDetailAttach.addView(iv);
            }
        } else {
            llAppDetailAttach.setVisibility(View.GONE);
        }

        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
        // A fresh adapter is bound to the shared appDetailItems list, which the load callback
        // later refills in place.
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listVarView = (ListView) findViewById(R.id.var_list);
        varList = new ArrayList<>();
        // Copies the item's variable entries into a new list owned by this screen before handing
        // it to the adapter.
        varList.addAll(itemDetail.varList);
        varViewAdapter = new VarViewAdapter(this, varList, listVarView);
        listVarView.setAdapter(varViewAdapter);
    }

    /**
     * Shows a blocking dialog, requests the task steps for itemDetail's id off the UI thread,
     * parses them into WorkFlowDetailItem objects and hands the result to the UI thread.
     */
    private void getAppDetail() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // Not cancelable, so the dialog closes only through one of the three UI callbacks below.
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("processinstanceid",itemDetail.getId()));
                HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail", params,false);
                if (httpRequestionState.getState()) {
                    try {
                        // Steps are read from the "obj" array of the response.
                        JSONArray jsonArray = httpRequestionState.jsonObject.getJSONArray("obj");
                        final List<WorkFlowDetailItem> myStartlist = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = (JSONObject) jsonArray.get(i);
                            String processinstanceid = item.getString("processinstanceid");
                            String taskid = item.getString("taskid");
                            String name = item.getString("name");
                            String presentationsubject = item.getString("presentationsubject");
                            String description = item.getString("description");
                            // getString and getInt throw JSONException when a key is missing; that
                            // lands in the catch below, which only closes the dialog and leaves
                            // the list unchanged.
                            Integer status = item.getInt("status");
                            String createtime = item.getString("createtime");
                            String creator = item.getString("creator");
                            String assignee = item.getString("assignee");
                            String attr1 = item.getString("attr1");
                            String attr2 = item.getString("attr2");
                            String attr3 = item.getString("attr3");
                            String isNeedReview = item.getString("isNeedReview");

                            List<String> attachs = new ArrayList<String>();
                            // "attach" is optional; a value like "x,y" yields two entries, while
                            // null or empty gives an empty list.
                            if (!item.isNull("attach")) {
                                String attach = item.optString("attach");
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(attach)) {
                                    String attachStr[] = attach.split(",");
                                    for (int j = 0; j < attachStr.length; j++) {
                                        attachs.add(attachStr[j]);
                                    }
                                }
                            }

                            WorkFlowDetailItem appItem = new WorkFlowDetailItem();
                            appItem.setId(processinstanceid);
                            appItem.setTaskId(taskid);
                            appItem.setTitle(name);
                            appItem.setUserId(assignee);
                            appItem.setAttachments(attachs);

                            // The assignee's nickname is set only when the SDK knows the user;
                            // otherwise userName stays unset.
                            User user = ChatSDK.Instance().getUserByUserId(assignee);
                            if (user != null) {
                                appItem.setUserName(user.getNick());
                            }
                            appItem.setState(attr2);
                            appItem.setDescription(description);
                            // createtime is parsed as epoch milliseconds; a non-numeric value
                            // throws NumberFormatException, also caught below.
                            appItem.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
                            // A step counts as finished only when its status is 0.
                            appItem.setFinish(status == 0);
                            appItem.setIsNeedReview(isNeedReview);
                            myStartlist.add(appItem);
                        }
                        // Views may only be changed on the UI thread, so the parsed list is
                        // applied there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                // The list is refilled in place so the adapter's reference stays
                                // valid.
                                appDetailItems.clear();
                                appDetailItems.addAll(myStartlist);
                                adapter.setApplicationItems(appDetailItems);
                                Boolean hasCurrUser = false;
                                // The first unfinished step assigned to the current user wins; the
                                // break ignores any later match.
                                for (WorkFlowDetailItem item : myStartlist) {
                                    if (!item.isFinish() && ChatSDK.getCurrentUser().equals(item.getUserId())) {
                                        hasCurrUser = true;
                                        taskId = item.getTaskId();
                                        id = item.getId();
                                        isNeedReview = item.getIsNeedReview();

                                        processingWorkFlowItem = item;
                                        break;
                                    }
                                }
                                if (hasCurrUser) {
                                    app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                    // Codes "0", "1" and "3" show reject and agree; "2" also shows
                                    // forward; any other code leaves the buttons as they were.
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
                                    // With no open step for the current user the whole action bar
                                    // is hidden.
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
                    // A failed request state is handled like a parse error: the dialog is closed
                    // and nothing else changes.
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

    /**
     * Builds a clickable icon for one attachment string of the form path|name|size.
     */
    private ImageView getImageView(final String data) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The regex "[|]" matches a literal pipe, so "files/a.pdf|a.pdf|1024" splits into
                // path, name and size.
                String[] ss = data.split("[|]");
                Intent intent = new Intent(WorkFlowUserDefineDetailActivity.this, DownloadFileActivity.class);
                intent.putExtra("remoteUrl", ss[0].contains("http://") ? ss[0] : "http://" + ChatSDK.Instance()
                        .getServerIp() + ":55555/" + ss[0]);
                intent.putExtra("name", ss[1]);
                intent.putExtra("size", ss[2]);
                startActivity(intent);
            }
        });
        return iv;
    }

    /**
     * Each action opens its own screen with the step found by the load callback and its own
     * request code, so onActivityResult can tell the results apart.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_claim:
                Intent intent = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
                intent.putExtra("title","同意");
                intent.putExtra("processingItem",processingWorkFlowItem);
                startActivityForResult(intent, REQUEST_CODE_AGREE);
                break;
            case R.id.tv_reject:
                Intent intent2 = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
                intent2.putExtra("title","拒绝");
                intent2.putExtra("processingItem",processingWorkFlowItem);
                startActivityForResult(intent2, REQUEST_CODE_REJECT);
                break;
            case R.id.tv_forward:
                Intent intent3 = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
                intent3.putExtra("title","转发");
                intent3.putExtra("processingItem",processingWorkFlowItem);
                startActivityForResult(intent3, REQUEST_CODE_FORWARD);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag before destruction makes later UI callbacks return without touching
        // the dialog.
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

    /**
     * Only RESULT_OK closes the screen; any other result code keeps the detail open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
