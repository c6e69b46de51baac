/*
 * Shows the detail of one document-handling workflow item, passed in the launching intent under
 * "appItem", and fills its header fields from that item alone. On each resume it fetches the task
 * detail from the OA server on a background thread. The fetch rebuilds the two attachment rows and
 * the list of processing steps, posting every UI change back through runOnUiThread. It also looks
 * for an unfinished step assigned to the current user, which decides whether the agree, reject and
 * forward buttons appear; those buttons hand that step to a child activity, and an OK result from
 * any of them closes this screen. The flag progressShow, cleared in onDestroy, is shared with the
 * posted callbacks so they stop touching the progress dialog once the activity is gone.
 */
package com.cytenix.chatoa4government.activity.work;

import android.app.Activity;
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
 * The activity is also the click listener for the three action buttons; onClick dispatches on the
 * clicked view's id.
 */
public class WorkFlowDoPaperDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * tv_claim opens the agree screen, tv_reject the reject screen and tv_forward the forward
     * screen; getAppDetail decides which of them are visible.
     */
    private TextView tv_claim,tv_reject,tv_forward;
    /**
     * Request codes given to startActivityForResult in onClick and matched again in
     * onActivityResult, so the three values must stay distinct.
     */
    public static final int REQUEST_CODE_REJECT = 100;
    public static final int REQUEST_CODE_AGREE = 101;
    public static final int REQUEST_CODE_FORWARD = 102;

    private TextView tvAppDetailUsername;
    private TextView tvAppDetailCreateTime,tvAppDetail_starttime,tvAppDetail_endtime,tvAppDetail_fileno,tvAppDetail_filetitle;
    private TextView tv_app_item_detail_secrettype,tv_app_item_detail_responsetype,tv_app_item_detail_reason,tv_app_item_detail_approval,tv_app_item_detail_copyto;
    private LinearLayout app_item_detail_approval_layout;


    private ImageView ivAppDetailImageView;
    private MyListView listView;

    private LinearLayout llAppDetailAttach;
    private LinearLayout llAppDetailAttach1;

    private InputMethodManager inputMethodManager;


    private String id;
    private String taskId;
    private String title;
    private WorkFlowListItem itemDetail;

    private String isNeedReview;
    /**
     * Set true when a load starts and false in onDestroy; the callbacks posted from the fetch
     * thread read it before dismissing the dialog or updating the list.
     */
    private boolean progressShow;

    private WorkFlowDetailAdapter adapter;
    /**
     * Backing list shared with the adapter; it is cleared and refilled only inside a runOnUiThread
     * callback, never from the worker thread.
     */
    private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();

    /**
     * The unfinished step assigned to the current user, as found by the last successful fetch; it
     * is what the action buttons send to their child screens as processingItem.
     */
    private WorkFlowDetailItem processingWorkFlowItem;

	private boolean isComplete = false;

    /**
     * Maps the item's secrettype code to its display label; a code not listed here makes get
     * return null, which prints as the text null after the label prefix.
     */
    private Map<String, String> secretTypeMap = new HashMap<String, String>() {
        {
            put("0", "一般");
            put("1", "内部");
        }
    };

    /**
     * Maps the item's responsetype code, 0 to 2, to its display label; any other code shows as
     * null in the same way.
     */
    private Map<String, String> responseTypeMap = new HashMap<String, String>() {
        {
            put("0", "一般");
            put("1", "较急");
            put("2", "特急");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_dopaper_detail);
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        // A missing title extra is concatenated as the text null in front of the fixed suffix.
        title = getIntent().getStringExtra("title") + "详情";
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        initViews();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // getIntent() now returns the intent parameter, stored by setIntent above.
        itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        initViews();
    }

    /**
     * Binds every view and fills it from itemDetail alone, without any network call; getAppDetail
     * later redraws both attachment rows and the step list from the server response.
     */
    private void initViews() {
        TextView head = (TextView) findViewById(R.id.tv_app_item_detail_head);
        head.setText(title);

        tv_claim = (TextView) findViewById(R.id.tv_claim);
        tv_claim.setOnClickListener(this);
        tv_reject = (TextView) findViewById(R.id.tv_reject);
        tv_reject.setOnClickListener(this);
        tv_forward = (TextView) findViewById(R.id.tv_forward);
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
        tv_app_item_detail_copyto= (TextView) findViewById(R.id.tv_app_item_detail_copyto);

        // The creator is looked up in the SDK's user map by id; when found, the nick and avatar
        // are shown, otherwise the raw id is shown and the icon keeps its layout image.
        User user = ChatSDK.Instance().getAllUsers().get(itemDetail.getCreateUserId());
        if (user != null) {
            if (!TextUtils.isEmpty(user.getAvatar()))
                ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", ivAppDetailImageView);
            tvAppDetailUsername.setText(user.getNick());
        } else {
            tvAppDetailUsername.setText(itemDetail.getCreateUserId());
        }

        // Create, start and end times are formatted by StringUtils.timeString; start and end get a
        // label prefix.
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        tvAppDetail_starttime.setText("开始时间:"+StringUtils.timeString(itemDetail.getStartTime()));
        tvAppDetail_endtime.setText("结束时间:"+StringUtils.timeString(itemDetail.getEndTime()));
        tvAppDetail_fileno.setText("文件编码:"+itemDetail.fileno);
        tvAppDetail_filetitle.setText("文件标题:"+itemDetail.filetitle);

        tv_app_item_detail_secrettype.setText("文件密级："+secretTypeMap.get(itemDetail.secrettype));
        tv_app_item_detail_responsetype.setText("文件缓急："+responseTypeMap.get(itemDetail.responsetype));
        tv_app_item_detail_reason.setText("备注："+itemDetail.reason);

        // The approver uses the same fallback as the creator: the nick when the id is known, the
        // raw id otherwise.
        User user1=ChatSDK.Instance().getAllUsers().get(itemDetail.getApprovalUserId());

        if(user1!=null){
            tv_app_item_detail_approval.setText("审批人:"+user1.getNick());
        }else{
            tv_app_item_detail_approval.setText("审批人:"+itemDetail.getApprovalUserId());
        }

        // Builds the copy-to line from the comma-separated notify ids, using each nick when known
        // and the raw id otherwise, joined with 、 and no leading separator. For ids u1,u2 where
        // only u1 is known as A, the line reads A、u2. When the field is empty, the text view is
        // left as the layout set it.
        if(!StringUtils.isEmpty(itemDetail.getNotifyUserId())){
            String [] notifyUserIds=itemDetail.getNotifyUserId().split(",");

            String nickNames="";
            for (int i = 0; i < notifyUserIds.length; i++) {
                String s = notifyUserIds[i];
                User user2=ChatSDK.Instance().getAllUsers().get(s);
                if(i==0){
                    if(user2!=null){
                        nickNames+=user2.getNick();
                    }else{
                        nickNames+=s;
                    }
                }else{
                    if(user2!=null){
                        nickNames+="、"+user2.getNick();
                    }else{
                        nickNames+="、"+s;
                    }
                }

            }

            tv_app_item_detail_copyto.setText("抄送:"+nickNames);

        }


        // First row: one paper icon per entry of attachments, or per entry of files when
        // attachments is null or empty; each icon is tagged with its index. With neither list, the
        // row is hidden.
        List<String> attachments = itemDetail.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            for (int i = 0; i < attachments.size(); i++) {
                // Every icon in this loop is built from the single itemDetail.attach string, so
                // the icons differ only in their tag, which getImageView sends as parameter i.
                ImageView iv = getImageView(itemDetail.attach);
                iv.setImageResource(R.drawable.paper);
                iv.setTag(i);
                llAppDetailAttach.addView(iv);
            }
        } else {
            List<String> files = itemDetail.getFiles();
            if (files != null && files.size() > 0) {
                for (int i = 0; i < files.size(); i++) {
                    ImageView iv = getImageView(itemDetail.file);
                    iv.setImageResource(R.drawable.paper);
                    iv.setTag(i);
                    llAppDetailAttach.addView(iv);
                }
            } else {
                llAppDetailAttach.setVisibility(View.GONE);
            }
        }


        // Second row: one file icon per attachments1 entry; each entry must have the url|name|size
        // form that getAttachView splits.
        List<String> attachments1 = itemDetail.getAttachments1();
        if (attachments1 != null) {
            for (int i = 0; i < attachments1.size(); i++) {
                String data=attachments1.get(i);
                ImageView iv = getAttachView(data);
                iv.setImageResource(R.drawable.chat_item_file);
                iv.setTag(i);
                llAppDetailAttach1.addView(iv);
            }
        }

        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);

        // The adapter shares appDetailItems, which stays empty here until a fetch fills it.
        adapter = new WorkFlowDetailAdapter(this, appDetailItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        getAppDetail();
    }

    /**
     * Shows a non-cancelable progress dialog, then performs the request and the JSON parsing on a
     * new thread. Every view change is posted through runOnUiThread because Android views may only
     * be touched on the main thread. A failed request or any exception while parsing only
     * dismisses the dialog, leaving the previous list and buttons in place.
     */
    private void getAppDetail() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        new Thread(new Runnable() {

            @Override
            public void run() {

                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // The item's id is sent to the task-detail endpoint as processinstanceid.
                params.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA(
                        "restapi/workflow/getTaskDetailX", params,
                        false);
                if (state.getState()) {
                    try {
                        JSONObject jsonObject = state.jsonObject;
                        JSONObject objObject = jsonObject.getJSONObject("obj");
                        JSONObject taskObject = objObject.getJSONObject("task");
                        List<String> attachments = new ArrayList<>();
                        // The task's attach value is a comma-separated string. A missing, null or
                        // empty value gives an empty list, and "a.pdf,b.pdf" gives two entries;
                        // either way the result replaces the attachments the item carried before.
                        if (!taskObject.isNull("attach")) {
                            String imageNames = taskObject.optString("attach");
                            if (!org.apache.commons.lang3.StringUtils.isEmpty(imageNames)) {
                                String[] images = imageNames.split(",");
                                for (int i = 0; i < images.length; i++) {
                                    attachments.add(images[i]);
                                }
                            }
                        }
                        itemDetail.setAttachments(attachments);

                        // getString throws when file is absent, and the empty catch then leaves
                        // the item's file and files unchanged; otherwise files becomes a
                        // one-element list holding that value.
                        try {
                            String file = taskObject.getString("file");
                            itemDetail.file  = file;
                            List<String> files = new ArrayList<>();
                            files.add(file);
                            itemDetail.setFiles(files);
                        } catch (Exception e2) {}

                        // Posted before the steps are parsed, so the first row is redrawn even if
                        // a later step fails to parse. It clears the row first so repeated loads
                        // do not stack icons, and it runs without checking progressShow.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                llAppDetailAttach.removeAllViews();
                                llAppDetailAttach.setVisibility(View.VISIBLE);
                                List<String> attachments = itemDetail.getAttachments();
                                if (attachments != null && attachments.size() > 0) {
                                    for (int i = 0; i < attachments.size(); i++) {
                                        ImageView iv = getImageView(itemDetail.attach);
                                        iv.setImageResource(R.drawable.paper);
                                        iv.setTag(i);
                                        llAppDetailAttach.addView(iv);
                                    }
                                } else {
                                    List<String> files = itemDetail.getFiles();
                                    if (files != null && files.size() > 0) {
                                        for (int i = 0; i < files.size(); i++) {
                                            ImageView iv = getImageView(itemDetail.file);
                                            iv.setImageResource(R.drawable.paper);
                                            iv.setTag(i);
                                            llAppDetailAttach.addView(iv);
                                        }
                                    } else {
                                        llAppDetailAttach.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });


                        // attach1 is parsed the same way as attach, and an absent or empty value
                        // gives an empty second row.
                        List<String> attachments1 = new ArrayList<>();
                        if (!taskObject.isNull("attach1")) {
                            String imageNames = taskObject.optString("attach1");
                            if (!org.apache.commons.lang3.StringUtils.isEmpty(imageNames)) {
                                String[] images = imageNames.split(",");
                                for (int i = 0; i < images.length; i++) {
                                    attachments1.add(images[i]);
                                }
                            }
                        }
                        itemDetail.setAttachments1(attachments1);


                        // Redraws the second row after clearing it; each icon captures its own
                        // entry for the download screen.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                llAppDetailAttach1.removeAllViews();
                                List<String> attachments1 = itemDetail.getAttachments1();
                                if (attachments1 != null) {
                                    for (int i = 0; i < attachments1.size(); i++) {

                                        final String data=attachments1.get(i);

                                        ImageView iv = getAttachView(data);
                                        iv.setImageResource(R.drawable.chat_item_file);
                                        iv.setTag(i);
                                        llAppDetailAttach1.addView(iv);
                                    }
                                }
                            }
                        });

                        // Each step must contain every key read below; a missing key makes
                        // getString or getInt throw, the catch only dismisses the dialog, and no
                        // step from this response is shown.
                        final List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();
                        JSONArray jsonArray = objObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = (JSONObject) jsonArray.get(i);
                            String processInstanceId = jsonObject1.getString("processinstanceid");
                            String taskid = jsonObject1.getString("taskid");
                            String processInstanceName = jsonObject1.getString("name");
                            String presentationsubject = jsonObject1.getString("presentationsubject");
                            String description = jsonObject1.getString("description");
                            Integer status = jsonObject1.getInt("status");
                            String createtime = jsonObject1.getString("createtime");
                            String creator = jsonObject1.getString("creator");
                            String userId = jsonObject1.getString("assignee");
                            String attr1 = jsonObject1.getString("attr1");
                            String attr2 = jsonObject1.getString("attr2");
                            String attr3 = jsonObject1.getString("attr3");
                            String isNeedReview = jsonObject1.getString("isNeedReview");

                            List<String> attachments10 = new ArrayList<>();
                            if (!jsonObject1.isNull("attach")) {
                                String imageNames = jsonObject1.optString("attach");
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(imageNames)) {
                                    String[] images = imageNames.split(",");
                                    for (int k = 0; k < images.length; k++) {
                                        attachments10.add(images[k]);
                                    }
                                }
                            }


                            WorkFlowDetailItem appDetailItem = new WorkFlowDetailItem();
                            appDetailItem.setId(processInstanceId);
                            appDetailItem.setTaskId(taskid);
                            appDetailItem.setTitle(processInstanceName);
                            appDetailItem.setUserId(userId);
                            appDetailItem.setAttachments(attachments10);
                            // The user name is set only when the assignee id is known to the SDK.
                            User user = ChatSDK.Instance().getAllUsers().get(userId);
                            if (user != null) {
                                appDetailItem.setUserName(user.getNick());
                            }
                            // The step's state is taken from attr2.
                            appDetailItem.setState(attr2);
                            appDetailItem.setDescription(description);
                            // createtime is a string of epoch milliseconds; wrapping it in a Date
                            // and calling getTime returns the same number, so "1000" stays 1000. A
                            // non-numeric value throws and drops the whole list, just like a
                            // missing key.
                            appDetailItem.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
                            // A step counts as finished only when its status is 0.
                            appDetailItem.setFinish(status == 0);
                            appDetailItem.setIsNeedReview(isNeedReview);

                            myStartlist.add(appDetailItem);
                        }

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // When onDestroy has already cleared progressShow, everything is
                                // skipped, including the list update.
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                appDetailItems.clear();
                                appDetailItems.addAll(myStartlist);
                                adapter.setApplicationItems(appDetailItems);
                                // Picks the first unfinished step whose assignee equals the
                                // current SDK user, and keeps its task id, id, review flag and the
                                // step itself for the action buttons.
                                Boolean isNeedShowApprove = false;
                                for (WorkFlowDetailItem workFlowDetailItem:myStartlist){
                                    if(!workFlowDetailItem.isFinish()){
                                        if(ChatSDK.getCurrentUser().equals(workFlowDetailItem.getUserId())){
                                            isNeedShowApprove = true;
                                            taskId=workFlowDetailItem.getTaskId();
                                            id=workFlowDetailItem.getId();
                                            isNeedReview=workFlowDetailItem.getIsNeedReview();
                                            processingWorkFlowItem = workFlowDetailItem;
                                            break;
                                        }
                                    }
                                }
                                // Without a matching step the whole approval layout is hidden, so
                                // none of the buttons can be tapped.
                                if(isNeedShowApprove){
                                    app_item_detail_approval_layout.setVisibility(View.VISIBLE);

                                    // Review flag 0, 1 or 3 shows agree and reject only, and 2
                                    // also shows forward; any other value makes the layout visible
                                    // but leaves the three buttons as they were.
                                    if (isNeedReview.equals("0")) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    }  else if (isNeedReview.equals("1") || isNeedReview.equals("3")) {
                                        tv_reject.setVisibility(View.VISIBLE);
                                        tv_claim.setVisibility(View.VISIBLE);
                                        tv_forward.setVisibility(View.GONE);
                                    } else if (isNeedReview.equals("2")) {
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
                        // Parsing failed: only the dialog is dismissed, and attachment redraws
                        // already posted above still run.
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

    /**
     * Builds a first-row icon whose click opens the OA server's pdf/seal/signer page through
     * SystemUtils.toActivity. It passes the document address as pdfPath, the icon's tag as i and
     * the item's businesskey as id.
     */
    private ImageView getImageView(final String data) {
        ImageView iv = new ImageView(WorkFlowDoPaperDetailActivity.this);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Date date = new Date();
                final String pdfPath = (data.contains("http://")) ? data : "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + data;
                Map<String,String> params = new HashMap<String, String>();
                params.put("pdfPath", pdfPath);
                params.put("i", v.getTag().toString());
                params.put("id", itemDetail.businesskey);
                // The current time in milliseconds is appended as the query string, so each click
                // produces a distinct page URL.
                SystemUtils.toActivity(WorkFlowDoPaperDetailActivity.this,"办理公文",ChatSDK.getHttpOABaseUrl() + "pdf/seal/signer?" + date.getTime(),params);
            }
        });
        return iv;
    }


    /**
     * Builds a second-row icon whose click opens DownloadFileActivity with the entry's URL, name
     * and size as extras.
     */
    private ImageView getAttachView(final String data) {
        ImageView iv = new ImageView(WorkFlowDoPaperDetailActivity.this);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // data has the form url|name|size
                String[] dataStr = data.split("[|]");
                String url = (dataStr[0].contains("http://")) ? dataStr[0] : "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + dataStr[0];
                Intent intent = new Intent(WorkFlowDoPaperDetailActivity.this, DownloadFileActivity.class);
                intent.putExtra("remoteUrl", url);
                intent.putExtra("name", dataStr[1]);
                intent.putExtra("size", dataStr[2]);
                startActivity(intent);
            }
        });
        return iv;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_claim:
                Intent intent1 = new Intent(getApplicationContext(),AgreeWorkFlowActivity.class);
                intent1.putExtra("title", "同意");
                intent1.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent1, REQUEST_CODE_AGREE);
                break;
            case R.id.tv_reject:
                Intent intent = new Intent(getApplicationContext(),RejectWorkFlowActivity.class);
                intent.putExtra("title", "拒绝");
                intent.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent, REQUEST_CODE_REJECT);

                break;
            case R.id.tv_forward:
                Intent intent3 = new Intent(getApplicationContext(),ForwardWorkFlowActivity.class);
                intent3.putExtra("title", "转发");
                intent3.putExtra("processingItem", processingWorkFlowItem);
                startActivityForResult(intent3, REQUEST_CODE_FORWARD);
                break;

        }
    }


    @Override
    protected void onDestroy() {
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
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_REJECT) {
                finish();
            } else if (requestCode == REQUEST_CODE_AGREE) {
                finish();
            }else if (requestCode == REQUEST_CODE_FORWARD) {
                finish();
            }
        }
    }


}
