/*
 * Shows the details of one payment approval, passed in the launching Intent as the "appItem"
 * extra. It fills the header fields from that object, then loads the process's task history on a
 * worker thread and shows it in a list. After loading, the first unfinished task assigned to the
 * current user becomes the processing item, and its isNeedReview value decides which of the agree,
 * reject and forward buttons appear. Each button opens its own action screen for a result, passing
 * that item, and a RESULT_OK from any of them closes this screen. initViews must run before
 * getAppDetail because the load callback uses the adapter and button fields it assigns.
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 付款审批详情页
 */
public class WorkFlowPaymentDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * These request codes tell onActivityResult which action screen returned; all three lead to
     * the same outcome there.
     */
    public static final int REQUEST_CODE_REJECT = 100;//拒绝
    public static final int REQUEST_CODE_AGREE = 101;//同意
    public static final int REQUEST_CODE_FORWARD = 102;//转发
    private String title;
    private WorkFlowListItem itemDetail;
    /**
     * Backing list handed to the adapter; its contents are replaced only on the UI thread, so the
     * adapter keeps seeing the same list instance.
     */
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<>();
    private WorkFlowDetailAdapter adapter;
    private InputMethodManager inputMethodManager;

    private ImageView ivAppDetailImageView;//  消息图标：用以显示生成者的头像
    private TextView tvAppDetailUsername;//  申请人名称：用以表示该流程申请人的名称
    private TextView tvAppDetailCreateTime;//  流程创建时间
    private TextView tvAppDetail_starttime;
    private TextView tvAppDetail_endtime;
    private TextView tvAppDetail_payTotal;
    private TextView tvAppDetail_payMethod;
    private TextView tv_app_item_detail_payobject;
    private TextView tv_app_item_detail_paybank;
    private TextView tv_app_item_detail_paybankaccount;
    private TextView tv_app_item_detail_reason;
    private LinearLayout llAppDetailAttach;//   附件布局：显示申请中包含的所有附件

    private LinearLayout app_item_detail_approval_layout;
    private TextView tv_app_item_detail_approval;//  审批人

    private TextView tv_claim;
    private TextView tv_reject;
    private TextView tv_forward;

    private TextView tv_app_item_detail_copyto;//  抄送：显示需要抄送的人

    private MyListView listView;

    /**
     * Assigned only when the loaded tasks include an unfinished one for the current user. Until
     * then it stays null, but the action layout is hidden in that case, so its buttons cannot send
     * it.
     */
    private WorkFlowDetailItem processingWorkFlowItem;

    /**
     * taskId, id and isNeedReview are copied from processingWorkFlowItem in the same step that
     * selects it.
     */
    private String taskId;
    private String id;

    private String isNeedReview;

    private boolean isComplete = false;//完成

    @Override
    protected void onCreate(Bundle savedInsetanceState) {
        super.onCreate(savedInsetanceState);
        setContentView(R.layout.activity_workflow_payment_detail);
        // With no "appItem" extra, the activity finishes and returns at once, so initViews never
        // reads a null item.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        title = getIntent().getStringExtra("title") + "详情";
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        getAppDetail();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new Intent. The views and the detail
        // load are then rebuilt from its "appItem", while title keeps the value set in onCreate.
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

    //初始化
    private void initViews() {
        ((TextView) findViewById(R.id.tv_app_item_detail_head)).setText(title);
        tv_claim = (TextView) findViewById(R.id.tv_claim);
        tv_claim.setOnClickListener(this);
        tv_reject = (TextView) findViewById(R.id.tv_reject);
        tv_reject.setOnClickListener(this);
        tv_forward = (TextView) findViewById(R.id.tv_forward);
        tv_forward.setOnClickListener(this);
        //审批操作布局
        app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
        //附件布局
        llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
        //图片iamgeview
        ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
        //申请用户名
        tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
        //申请时间
        tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
        tvAppDetail_starttime = (TextView) findViewById(R.id.tv_app_item_detail_start_time);
        tvAppDetail_endtime = (TextView) findViewById(R.id.tv_app_item_detail_end_time);
        tvAppDetail_payTotal = (TextView) findViewById(R.id.tv_app_item_detail_paytotal);
        tvAppDetail_payMethod = (TextView) findViewById(R.id.tv_app_item_detail_paymethod);
        tv_app_item_detail_payobject = (TextView) findViewById(R.id.tv_app_item_detail_payobject);
        tv_app_item_detail_paybank = (TextView) findViewById(R.id.tv_app_item_detail_bank);
        tv_app_item_detail_paybankaccount = (TextView) findViewById(R.id.tv_app_item_detail_bankaccount);
        tv_app_item_detail_reason = (TextView) findViewById(R.id.tv_app_item_detail_reason);
        //审批人
        tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
        //抄送
        tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);
        //用户用户ID获得用户对象
        User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
        if (user != null) {
            if (!TextUtils.isEmpty(user.getAvatar())) {
                ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", ivAppDetailImageView);
            }
            tvAppDetailUsername.setText(user.getNick());
        } else {
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }
        // All three timestamps are formatted by StringUtils.timeString; the pay fields are
        // concatenated directly after their labels.
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        tvAppDetail_starttime.setText("开始时间:" + StringUtils.timeString(itemDetail.getStartTime()));
        tvAppDetail_endtime.setText("结束时间:" + StringUtils.timeString(itemDetail.getEndTime()));
        tvAppDetail_payTotal.setText("付款总额:" + itemDetail.payTotal);
        tvAppDetail_payMethod.setText("付款方式:" + itemDetail.payMethod);
        tv_app_item_detail_payobject.setText("付款对象：" + itemDetail.payObject);
        tv_app_item_detail_paybank.setText("付款银行：" + itemDetail.bank);
        tv_app_item_detail_paybankaccount.setText("付款银行：" + itemDetail.bankAccount);
        tv_app_item_detail_reason.setText("备注：" + itemDetail.reason);

        // The approver uses the same lookup: nickname when the user is known, otherwise the raw
        // id.
        User approvalUser = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
        if (approvalUser != null) {
            tv_app_item_detail_approval.setText("审批人:" + approvalUser.getNick());
        } else {
            tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
        }
        //抄送，添加信息
        if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
            String[] UserIds = itemDetail.getNotifyUserId().split(",");
            String text = "";
            for (int i = 0; i < UserIds.length; i++) {
                String userId = UserIds[i];
                User _user = ChatSDK.Instance().getUserByUserId(userId);
                if (i == 0) {
                    if (_user != null) {
                        text = _user.getNick();
                    } else {
                        text = userId;
                    }
                } else {
                    if (_user != null) {
                        text = text + "、" + _user.getNick();
                    } else {
                        text = text + "、" + userId;
                    }
                }
            }
            tv_app_item_detail_copyto.setText("抄送:" + text);
        }

        //动态加载添加附件
        List<String> attachments = itemDetail.getAttachments();
        // Clearing first keeps a second call from onNewIntent from stacking icons on top of the
        // previous ones. The container is shown here and hidden again only when there are no
        // attachments.
        llAppDetailAttach.removeAllViews();
        llAppDetailAttach.setVisibility(View.VISIBLE);
        if (attachments != null && attachments.size() > 0) {
            for (int i = 0; i < attachments.size(); i++) {
                ImageView iv = getImageView(attachments.get(i));
                // Each icon is tagged with its index, but the click handler does not read the tag;
                // it uses the attachment string captured in getImageView.
                iv.setTag(Integer.valueOf(i));
                iv.setImageResource(R.drawable.chat_item_file);
                llAppDetailAttach.addView(iv);
            }
        } else {
            llAppDetailAttach.setVisibility(View.GONE);
        }
        //回复列表
        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Cleared in onDestroy. Each UI callback of the load checks this flag, so none of them
     * dismisses the dialog or touches views after the activity is gone.
     */
    private boolean progressShow;

    //获取详情
    private void getAppDetail() {
        // The dialog cannot be cancelled by the user; it goes away only through one of the three
        // posted callbacks.
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        // The HTTP call and JSON parsing run on a plain thread; every view change is posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // The detail request is keyed by the list item's id, sent as processinstanceid.
                params.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA(
                        "restapi/workflow/getTaskDetail", params, false);
                if (state.getState()) {//请求成功
                    try {
                        // getString and getInt throw JSONException when a key is missing, so one
                        // malformed entry sends the whole parse to the catch block. That block
                        // only dismisses the dialog, leaving the previous list unchanged.
                        JSONArray objArray = state.jsonObject.getJSONArray("obj");
                        final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
                        for (int i = 0; i < objArray.length(); i++) {
                            JSONObject o = (JSONObject) objArray.get(i);
                            String flow_id = o.getString("processinstanceid");
                            String taskid = o.getString("taskid");
                            String title = o.getString("name");
                            String presentationSubject = o.getString("presentationsubject");
                            String description = o.getString("description");
                            Integer status = o.getInt("status");//0 流程结束
                            String createtime = o.getString("createtime");
                            String creator = o.getString("creator");
                            String assignee = o.getString("assignee");
                            String attr1 = o.getString("attr1");
                            String itemState = o.getString("attr2");
                            String attr3 = o.getString("attr3");
                            String isneedreview = o.getString("isNeedReview");
                            //附件
                            List<String> attachments = new ArrayList<String>();
                            // A null or empty "attach" gives an empty list. Otherwise it is split
                            // on commas, so "u1|a.pdf|10,u2|b.doc|20" gives two entries, each
                            // later split on "|" in getImageView.
                            if (!o.isNull("attach")) {
                                String filename = o.optString("attach");
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(filename)) {
                                    String[] files = filename.split(",");
                                    for (int j = 0; j < files.length; j++) {
                                        attachments.add(files[j]);
                                    }
                                }
                            }
                            WorkFlowDetailItem item = new WorkFlowDetailItem();
                            item.setId(flow_id);
                            item.setTaskId(taskid);
                            item.setTitle(title);
                            item.setUserId(assignee);
                            item.setAttachments(attachments);
                            // The username is set only when the assignee is known to ChatSDK;
                            // otherwise the item keeps its default.
                            User user = ChatSDK.Instance().getUserByUserId(assignee);
                            if (user != null) {
                                item.setUserName(user.getNick());
                            }
                            item.setState(itemState);
                            item.setDescription(description);
                            // createtime must be a decimal millisecond count. A non-numeric value
                            // makes Long.parseLong throw NumberFormatException, which is also
                            // caught by the catch block below.
                            item.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
                            // Status 0 marks the task finished; any other value counts as still in
                            // progress.
                            item.setFinish((status.intValue() == 0) ? true : false);//0为完成，其他为处理中
                            item.setIsNeedReview(isneedreview);
                            myStartlist.add(item);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the activity was destroyed during the request, the callback
                                // returns before touching the dialog, the list or any views.
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                // Clearing and refilling keeps the same list instance the adapter
                                // was given, then setApplicationItems passes that list again.
                                appDetailItems.clear();
                                appDetailItems.addAll(myStartlist);
                                adapter.setApplicationItems(appDetailItems);

                                Boolean isHasApproval = false;//是否有审批
                                // Finished tasks and tasks assigned to someone else are skipped,
                                // and the loop breaks at the first match, so only one task can
                                // become the processing item.
                                for (WorkFlowDetailItem item : myStartlist) {
                                    if (item.isFinish()) {
                                        continue;
                                    }
                                    // ChatSDK.getCurrentUser() is compared with equals against the
                                    // task's assignee id string.
                                    if (!ChatSDK.getCurrentUser().equals(item.getUserId())) {
                                        continue;
                                    }
                                    isHasApproval = true;
                                    taskId = item.getTaskId();
                                    id = item.getId();
                                    isNeedReview = item.getIsNeedReview();
                                    processingWorkFlowItem = item;
                                    break;
                                }
                                if (isHasApproval) {
                                    app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                    // Values "0", "1" and "3" show agree and reject but hide
                                    // forward, and "2" shows all three. Any other value leaves the
                                    // button visibilities as the layout or an earlier load set
                                    // them, while the action layout itself is still shown.
                                    if ((isNeedReview.equals("0"))) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("1") || isNeedReview.equals("3")) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("2")) {//可转发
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
                        // Parsing failed: the dialog is dismissed if the activity is still alive,
                        // and the list keeps its previous contents.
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

                } else {//失败
                    // The request reported failure: again the dialog is only dismissed, and the
                    // action layout keeps its prior visibility.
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

    //动态生成文件布局
    private ImageView getImageView(String data) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ScaleType.CENTER_INSIDE);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] split = data.split("[|]");
                final String filePath = split[0];//网络地址
                String fileName = split[1];//文件名
                String size = split[2];//文件大小
                Intent intent = new Intent(WorkFlowPaymentDetailActivity.this, DownloadFileActivity.class);
                intent.putExtra("remoteUrl", filePath);
                intent.putExtra("name", fileName);
                intent.putExtra("size", size);
                startActivity(intent);
            }
        });
        return iv;
    }

    @Override
    public void onClick(View view) {
        // Each button opens its action screen for a result, passing processingWorkFlowItem as
        // "processingItem" and a Chinese title. The request code chosen here is what
        // onActivityResult checks.
        switch (view.getId()) {
            case R.id.tv_claim:
                Intent intentAgree = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
                intentAgree.putExtra("title", "同意");
                intentAgree.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intentAgree, REQUEST_CODE_AGREE);
                break;
            case R.id.tv_reject:
                Intent intentReject = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
                intentReject.putExtra("title", "拒绝");
                intentReject.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intentReject, REQUEST_CODE_REJECT);
                break;
            case R.id.tv_forward:
                Intent intentForward = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
                intentForward.putExtra("title", "转发");
                intentForward.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intentForward, REQUEST_CODE_FORWARD);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared before super.onDestroy, so a load finishing later skips its UI work.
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
        // Only RESULT_OK from one of the three action screens closes this screen; a cancelled
        // result or an unknown request code keeps it open with the current data.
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
