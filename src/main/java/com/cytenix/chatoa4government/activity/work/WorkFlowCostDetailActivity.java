/*
 * Shows one expense approval item passed in the intent as "appItem" and lets the current user act
 * on it. onCreate and onNewIntent read the item, and initViews fills the header fields and
 * attachment icons from it. getAppDetail then fetches the item's task history on a worker thread
 * and hands the parsed rows to WorkFlowDetailAdapter on the UI thread. The first unfinished task
 * assigned to the current user becomes processingWorkFlowItem and decides which of the agree,
 * reject and forward buttons appear. Each button opens its screen for a result, and a RESULT_OK
 * from any of them closes this screen, while progressShow, cleared in onDestroy, stops late
 * network callbacks from touching the views.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowCostDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to know that a
     * confirmed agree, reject or forward came back.
     */
    public static final int REQUEST_CODE_REJECT = 100;
    public static final int REQUEST_CODE_AGREE = 101;
    public static final int REQUEST_CODE_FORWARD = 102;

    private TextView tvAppDetailUsername, tvAppDetailCreateTime, tvAppDetailCosts, tvAppDetailDesc;
    private TextView tv_app_item_detail_costtype, tv_app_item_detail_approval, tv_app_item_detail_copyto;
    private LinearLayout app_item_detail_approval_layout;
    private TextView tv_claim, tv_reject, tv_forward;
    private ImageView ivAppDetailImageView;
    private LinearLayout llAppDetailAttach;
    private InputMethodManager inputMethodManager;

    private MyListView listView;
    private WorkFlowListItem itemDetail;
    private WorkFlowDetailAdapter adapter;
    /**
     * Backing list of task rows. After the first successful load the adapter reads this same list
     * object, and in the shown code it is only cleared and refilled inside runOnUiThread.
     */
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<>();
    /**
     * These three stay null until a load finds an open task for the current user; isNeedReview
     * then holds that task's review code, which chooses the visible buttons.
     */
    private String taskId;
    private String isNeedReview;
    private String id;
    private String title;
    /**
     * True while a load may still update the UI; onDestroy sets it false so callbacks that arrive
     * afterwards return at once.
     */
    private boolean progressShow;

    private boolean isComplete = false;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_workflow_cost_detail);
        // Without the item there is nothing to show or to load by ID, so the screen closes before
        // any view is bound.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }

        // Header text is the caller's title extra with a fixed suffix appended; a missing extra
        // concatenates as the text "null" followed by the suffix.
        title = getIntent().getStringExtra("title")+"详情";
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
        getAppDetail();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new intent replaces the one held by the activity. The same null check and finish apply.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if(itemDetail==null){
            finish();
            return;
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runs the view setup and the server load a second time. initViews clears the attachment
        // icons before adding the new item's.
        initViews();
        getAppDetail();
    }

    /**
     * Binds the views, fills the header from itemDetail, which must already be non-null, and
     * builds a fresh adapter. Called from both onCreate and onNewIntent, so every step here must
     * give the same result when repeated for a new item.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tv_app_item_detail_head)).setText(title);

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
        tvAppDetailCosts = (TextView) findViewById(R.id.tv_app_item_detail_cost);
        tvAppDetailDesc = (TextView) findViewById(R.id.tv_app_item_detail_desc);
        tv_app_item_detail_costtype = (TextView) findViewById(R.id.tv_app_item_detail_costtype);
        tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

        // The creator is looked up by ID in the user map from ChatSDK. When no user is found the
        // raw ID is shown instead of a nickname, and the avatar loads only when the user has a
        // non-empty avatar URL, with a fixed suffix appended.
        User ePayUser = ChatSDK.Instance().getAllUsers().get(itemDetail.getCreateUserId());
        if ( ePayUser!= null) {
            if (!TextUtils.isEmpty(ePayUser.getAvatar())) {
                ImageLoader.getInstance().displayImage(ePayUser.getAvatar() + "x200.jpg", ivAppDetailImageView);
            }
            tvAppDetailUsername.setText(ePayUser.getNick());
        } else {
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        tvAppDetailCosts.setText("报销金额:" + itemDetail.getCost());
        tvAppDetailDesc.setText("报销原因:" + itemDetail.reason);
        tv_app_item_detail_costtype.setText("报销类型：" + itemDetail.getSubTypeName());
        // Same lookup with raw-ID fallback, this time for the approver.
        ePayUser = ChatSDK.Instance().getAllUsers().get(itemDetail.getApprovalUserId());
        if (ePayUser != null) {
            tv_app_item_detail_approval.setText("审批人:" + ePayUser.getNick());
        } else {
            tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
        }
        // Notify IDs arrive comma separated; each becomes a nickname or stays a raw ID, and they
        // are joined with the separator. For "u1,u2" where only u1 is known as Nick1, the label
        // reads Nick1、u2. When there are no IDs the copy-to text is not set at all.
        if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
            String notifyUser = "";
            String[] notifyUsers = itemDetail.getNotifyUserId().split(",");
            for (int i = 0; i < notifyUsers.length; i++) {
                String item = notifyUsers[i];
                ePayUser = ChatSDK.Instance().getAllUsers().get(item);
                if (i == 0) {
                    if (ePayUser != null) {
                        notifyUser = ePayUser.getNick();
                    } else {
                        notifyUser = item;
                    }
                } else {
                    if (ePayUser != null) {
                        notifyUser = notifyUser + "、" + ePayUser.getNick();
                    } else {
                        notifyUser = notifyUser + "、" + item;
                    }
                }
            }
            tv_app_item_detail_copyto.setText("抄送:" + notifyUser);
        }

        //附件
        List<String> itemAttachs = itemDetail.getAttachments();
        // Cleared first so a second call for a new item drops the previous item's icons; the
        // container is shown by default and hidden again below when there are no attachments.
        llAppDetailAttach.removeAllViews();
        llAppDetailAttach.setVisibility(View.VISIBLE);
        if (itemAttachs != null && itemAttachs.size() > 0) {
            for (int i = 0; i < itemAttachs.size(); i++) {
                ImageView imageView = getImageView(itemAttachs.get(i));
                // Every attachment gets the same generic file icon whatever its type; the tap
                // handler from getImageView opens the download screen.
                imageView.setImageResource(R.drawable.chat_item_file);
                llAppDetailAttach.addView(imageView);
            }
        } else {
            llAppDetailAttach.setVisibility(View.GONE);
        }

        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
        // The adapter copies the list in its constructor, so a new adapter shows the rows that
        // appDetailItems holds right now until getAppDetail hands it the list itself.
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void getAppDetail() {
                // Set before the worker starts so the result callbacks are allowed to dismiss the
                // dialog and update the views.
                progressShow = true;
                final ProgressDialog pd = new ProgressDialog(WorkFlowCostDetailActivity.this);
                // Not cancelable, so the dialog stays until one of the three result paths
                // dismisses it.
                pd.setCancelable(false);
                pd.setMessage("正在加载中...");
                pd.show();

                // The request runs off the main thread; every result path posts back with
                // runOnUiThread, the only place where the dialog, the views and appDetailItems are
                // touched.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<BasicNameValuePair> params = new ArrayList<>();

                        // Asks the server for all tasks of this process instance, keyed by the
                        // item's ID.
                        params.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
                        HttpRequestionState response = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail", params, false);

                        if (response.getState()) {
                            try {
                                JSONArray jsonArrayDone = response.jsonObject.getJSONArray("obj");
                                final List<WorkFlowDetailItem> myStartlist = new ArrayList<>();

                                // Each JSON entry becomes one row. getString and getInt throw when
                                // a key is missing, which sends the whole response to the catch
                                // block and leaves the shown list as it was.
                                for (int i = 0; i < jsonArrayDone.length(); i++) {
                                    JSONObject jsonObject = (JSONObject) jsonArrayDone.get(i);
                                    String processinstanceid = jsonObject.getString("processinstanceid");
                                    String taskid = jsonObject.getString("taskid");
                                    String name = jsonObject.getString("name");
                                    String presentationsubject = jsonObject.getString("presentationsubject");
                                    String description = jsonObject.getString("description");
                                    Integer status = jsonObject.getInt("status");
                                    String createtime = jsonObject.getString("createtime");
                                    final String creator = jsonObject.getString("creator");
                                    String assignee = jsonObject.getString("assignee");
                                    String attr1 = jsonObject.getString("attr1");
                                    String attr2 = jsonObject.getString("attr2");
                                    String attr3 = jsonObject.getString("attr3");
                                    // This local shadows the field of the same name; the field is
                                    // only set later, on the UI thread, from the chosen row.
                                    String isNeedReview = jsonObject.getString("isNeedReview");

                                    List<String> attachs = new ArrayList<>();
                                    // attach is a comma-separated string; a null or empty value
                                    // gives an empty list, so every row holds a non-null
                                    // attachment list, which the adapter relies on.
                                    if (!jsonObject.isNull("attach")) {
                                        String jsontmp = jsonObject.optString("attach");
                                        if (!org.apache.commons.lang3.StringUtils.isEmpty(jsontmp)) {
                                            String[] jsonArray = jsontmp.split(",");
                                            for (int j = 0; j < jsonArray.length; j++) {
                                                attachs.add(jsonArray[j]);
                                            }
                                        }
                                    }

                                    final WorkFlowDetailItem appDetailItem = new WorkFlowDetailItem();
                                    appDetailItem.setId(processinstanceid);
                                    appDetailItem.setTaskId(taskid);
                                    appDetailItem.setTitle(name);
                                    appDetailItem.setUserId(assignee);
                                    appDetailItem.setAttachments(attachs);
                                    // The username stays unset when the assignee is not in the
                                    // user map.
                                    User ePayUser = ChatSDK.Instance().getAllUsers().get(assignee);
                                    if (ePayUser != null) {
                                        appDetailItem.setUserName(ePayUser.getNick());
                                    }
                                    // attr2 is kept as the state text the adapter shows for
                                    // finished rows.
                                    appDetailItem.setState(attr2);
                                    appDetailItem.setDescription(description);
                                    // createtime is epoch milliseconds as a string; wrapping it in
                                    // a Date and calling getTime gives back the same number. A
                                    // non-numeric value throws and ends in the catch block.
                                    appDetailItem.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
                                    // Status 0 marks a finished task; any other value counts as
                                    // still open.
                                    appDetailItem.setFinish(status == 0);
                                    appDetailItem.setIsNeedReview(isNeedReview);
                                    myStartlist.add(appDetailItem);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Once onDestroy has run, all dialog and view work is
                                        // skipped.
                                        if(!progressShow){
                                            return;
                                        }
                                        pd.dismiss();

                                        appDetailItems.clear();
                                        appDetailItems.addAll(myStartlist);
                                        // From here the adapter reads appDetailItems itself rather
                                        // than its own copy, so later changes to that list show
                                        // after notifyDataSetChanged.
                                        adapter.setApplicationItems(appDetailItems);
                                        Boolean flag = false;
                                        // Only the first open row whose assignee matches
                                        // ChatSDK.getCurrentUser() is taken; its task ID, process
                                        // ID, review code and the row itself feed the action
                                        // buttons.
                                        for (WorkFlowDetailItem reply : myStartlist) {
                                            if (!reply.isFinish() && ChatSDK.getCurrentUser().equals(reply.getUserId())) {
                                                flag = true;
                                                taskId = reply.getTaskId();
                                                id = reply.getId();
                                                isNeedReview = reply.getIsNeedReview();
                                                processingWorkFlowItem = reply;
                                                break;
                                            }
                                        }
                                        // Codes 0, 1 and 3 show agree and reject only, and 2 also
                                        // shows forward. Any other code makes the panel visible
                                        // but leaves each button with the visibility it already
                                        // had.
                                        if (flag) {
                                            app_item_detail_approval_layout.setVisibility(View.VISIBLE);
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
                                            app_item_detail_approval_layout.setVisibility(View.GONE);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } catch (Exception e) {

                                // A parse failure only closes the dialog; the previous rows and
                                // buttons stay as they were.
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
                        } else {
                            // A failed request is handled the same way, with no message shown to
                            // the user.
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
     * Each attachment string holds url|name|size and must have at least three parts. It is split
     * on a literal pipe; the character class is needed because a bare | in a regex means
     * alternation. For "files/a.pdf|a.pdf|2048" the download screen gets remoteUrl files/a.pdf,
     * name a.pdf and size 2048.
     */
    private ImageView getImageView(final String url) {
        ImageView imageView = new ImageView(WorkFlowCostDetailActivity.this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] fileUrl = url.split("[|]");
                Intent intent = new Intent(WorkFlowCostDetailActivity.this, DownloadFileActivity.class);
                intent.putExtra("remoteUrl", fileUrl[0]);
                intent.putExtra("name", fileUrl[1]);
                intent.putExtra("size", fileUrl[2]);
                startActivity(intent);
            }
        });
        return imageView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_claim:

                Intent intent = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
                intent.putExtra("title", "同意");
                intent.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent, REQUEST_CODE_AGREE);
                break;
            case R.id.tv_reject:
                intent = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
                intent.putExtra("title", "拒绝");
                intent.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent, REQUEST_CODE_REJECT);
                break;
            case R.id.tv_forward:
                intent = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
                intent.putExtra("title", "转发");
                intent.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent, REQUEST_CODE_FORWARD);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so load callbacks still queued on the UI thread see it and return
        // without touching the dialog or views.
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
     * Open task of the current user chosen by getAppDetail; null until a load finds one.
     */
    private WorkFlowDetailItem processingWorkFlowItem;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the agree, reject or forward screen closes this screen; any
        // other result code returns to the detail unchanged.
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
