/*
 * Shows one daily work report passed in the launching intent: the author's avatar and name,
 * creation time, four task sections, approver, copy-to names and attachment icons. It then reloads
 * the report's comments from the OA server every time the screen resumes. initViews fills the
 * views from the intent item, and getAppDetail runs the request on a background thread and posts
 * results back through runOnUiThread. The progressShow flag is set at each fetch and cleared in
 * onDestroy, and every UI callback checks it before touching the dialog or the list. The agree
 * button opens a comment screen for a result, and any RESULT_OK reply closes this screen.
 */
package com.cytenix.chatoa4government.activity;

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
import com.cytenix.chatoa4government.activity.work.ExpandableTextView;
import com.cytenix.chatoa4government.domain.ReportCommentListItem;
import com.cytenix.chatoa4government.domain.ReportListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DayReportDetailActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivAppDetailImageView;
    private TextView tvAppDetailUsername, tvAppDetailCreateTime;
    private ExpandableTextView tvAppDetailFinishedTask, tvAppDetailUnfinishedTask, tvAppDetailPlanedTask,
            tvAppDetailHelpTask;
    private TextView tv_app_item_detail_approval,tv_app_item_detail_copyto;
    private LinearLayout llAppDetailAttach,app_item_detail_approval_layout;
    private TextView tv_reject,tv_claim;
    private MyListView listView;

    /**
     * Only REQUEST_CODE_AGREE is passed to startActivityForResult in this class, but
     * onActivityResult closes the screen on RESULT_OK for all three codes.
     */
    public static final int REQUEST_CODE_REJECT = 100, REQUEST_CODE_AGREE = 101, REQUEST_CODE_FORWARD = 102;

    private ReportListItem itemDetail;

    private InputMethodManager inputMethodManager;
    private ReportCommentListAdapter adapter;
    /**
     * The adapter is built on this list while it is still empty; fetched comments reach the
     * adapter through setApplicationItems, not by adding to this list.
     */
    private List<ReportCommentListItem> commentList = new ArrayList<ReportCommentListItem>();
    
    private String title;
    /**
     * True from the start of each fetch until onDestroy; the background callbacks return early
     * when it is false.
     */
    private boolean progressShow;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_dayreport_detail);
        // The extra under "appItem" must be a ReportListItem; without it the activity finishes
        // before initViews, so later code can rely on itemDetail being non-null.
        itemDetail = (ReportListItem) getIntent().getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        // The title is set only here; onNewIntent reuses the value already held.
        title="日报详情";
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the report and rebinds the same views; the onResume that follows
        // then fetches comments for the new report id.
        itemDetail = (ReportListItem) intent.getSerializableExtra("appItem");
        if (itemDetail == null) {
            finish();
            return;
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate means comments are reloaded after returning from
        // the comment screen or any other activity.
        getAppDetail();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.tv_app_item_detail_head)).setText(title);
        tv_claim = (TextView) findViewById(R.id.tv_claim);
        tv_claim.setOnClickListener(this);
        tv_reject = (TextView) findViewById(R.id.tv_reject);
        tv_reject.setOnClickListener(this);
        app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
        llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
        ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
        tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
        tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
        tvAppDetailFinishedTask = (ExpandableTextView) findViewById(R.id.tv_app_item_finishedtask);
        tvAppDetailUnfinishedTask = (ExpandableTextView) findViewById(R.id.tv_app_item_unfinishedtask);
        tvAppDetailPlanedTask = (ExpandableTextView) findViewById(R.id.tv_app_item_planedtask);
        tvAppDetailHelpTask = (ExpandableTextView) findViewById(R.id.tv_app_item_helptask);
        tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
        tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

        // When the SDK does not know the author, the raw user id is shown instead of a nickname
        // and no avatar is loaded.
        User user = ChatSDK.Instance().getUserByUserId(itemDetail.getUserId());
        if(user != null) {
            if (!TextUtils.isEmpty(user.getAvatar())) {
                // A fixed suffix is appended to the stored avatar value before it is handed to the
                // image loader.
                ImageLoader.getInstance().displayImage(
                        user.getAvatar()+"x200.jpg",
                        ivAppDetailImageView);
            }
            tvAppDetailUsername.setText(user.getNick());
        } else {
            tvAppDetailUsername.setText(itemDetail.getUserId());
        }
        tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));
        tvAppDetailFinishedTask.setText(itemDetail.finishedtask);
        tvAppDetailUnfinishedTask.setText(itemDetail.unfinishedtask);
        // Only planedtask is null-guarded here; the other three task fields are passed to setText
        // as they are.
        tvAppDetailPlanedTask.setText(itemDetail.planedtask!=null?itemDetail.planedtask:"");
        tvAppDetailHelpTask.setText(itemDetail.helptask);
        String content = "";
        User approverUser = ChatSDK.Instance().getUserByUserId(itemDetail.approver);
        if(approverUser != null) {
            tv_app_item_detail_approval.setText("审批人:"+approverUser.getNick());
        } else {
            tv_app_item_detail_approval.setText("审批人:"+itemDetail.approver);
        }
        // copytos holds comma-separated user ids, each shown as its nickname or, if unknown, its
        // id, joined with "、"; for "u1,u2" where only u1 has nick N1 the text is "抄送:N1、u2". When
        // copytos is empty the copy-to view keeps its layout text.
        if(!StringUtils.isEmpty(itemDetail.copytos)) {
            String[] tempStrs = itemDetail.copytos.split(",");
            for(int i=0;i<tempStrs.length;i++) {
                String userId = tempStrs[i];
                User us = ChatSDK.Instance().getUserByUserId(userId);
                // The first name gets no leading separator so the list does not start with "、".
                if(i==0) {
                    if(us != null) {
                        content += us.getNick();
                    } else {
                        content += userId;
                    }
                } else {
                    if(us != null) {
                        content += "、"+us.getNick();
                    } else {
                        content += "、"+userId;
                    }
                }
            }
            tv_app_item_detail_copyto.setText("抄送:"+content);
        }


        // Every attachment gets the same generic file icon whatever its type; a null or empty list
        // hides the attachment row entirely.
        List<String> attachments = itemDetail.getAttachments();
        if(attachments!=null && attachments.size()>0) {
            for(int i=0;i<attachments.size();i++) {
                String att = attachments.get(i);
                ImageView imageView = getImageView(att);
                imageView.setImageResource(R.drawable.chat_item_file);
                llAppDetailAttach.addView(imageView);
            }
        } else {
            llAppDetailAttach.setVisibility(View.GONE);
        }

        listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
        adapter = new ReportCommentListAdapter(DayReportDetailActivity.this, commentList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void getAppDetail() {
        progressShow = true;
        // The dialog cannot be cancelled, so it stays until one of the three UI callbacks below
        // dismisses it.
        final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
        new Thread(new Runnable() {
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("WORKREPORT_ID",itemDetail.id));
                HttpRequestionState state =
                        HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/listByWorkReportId", params, false);
                if (state.getState()) {
                    try {
                        // A missing "obj" array, a missing key or a non-numeric CREATETIME throws
                        // into the catch below, which only dismisses the dialog and discards every
                        // comment parsed so far.
                        JSONArray jsonArray = state.jsonObject.getJSONArray("obj");
                        List<ReportCommentListItem> comments = new ArrayList<ReportCommentListItem>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = (JSONObject) jsonArray.get(i);
                            String id = jo.getString("ID");
                            String reportId = jo.getString("WORKREPORT_ID");
                            String userId = jo.getString("USER_ID");
                            String comment = jo.getString("COMMENTS");
                            String commentTime = jo.getString("CREATETIME");

                            List<String> attachs = new ArrayList<String>();
                            // ATTACH is optional: a JSON null or empty value yields an empty
                            // attachment list, otherwise the value is split on commas.
                            if(!jo.isNull("ATTACH")) {
                                String attach = jo.optString("ATTACH");
                                if(!org.apache.commons.lang3.StringUtils.isEmpty(attach)) {
                                    String [] temps = attach.split(",");
                                    for(int ai=0;ai<temps.length;ai++) {
                                        attachs.add(temps[ai]);
                                    }
                                }
                            }
                            
                            ReportCommentListItem item = new ReportCommentListItem();
                            item.id = id;
                            item.workreportId = reportId;
                            item.userId = userId;
                            item.comment = comment;
                            item.setAttachments(attachs);
                            // CREATETIME is expected as epoch milliseconds in string form;
                            // wrapping it in a Date and calling getTime gives back the same
                            // number.
                            item.setCreateTime(new Date(Long.parseLong(commentTime)).getTime());
                            comments.add(item);
                        }
                        
                        // A final reference is needed so the anonymous Runnable can capture the
                        // list.
                        final List<ReportCommentListItem> commentItems = comments;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // If the activity was destroyed while the request ran, the
                                // callback returns without dismissing the dialog or updating the
                                // adapter.
                                if(!progressShow){
                                    return;
                                }
                                pd.dismiss();
                                adapter.setApplicationItems(commentItems);
                                // The approval layout and both buttons are made visible only after
                                // comments load successfully; a failed request leaves them as the
                                // layout defines them.
                                app_item_detail_approval_layout.setVisibility(View.VISIBLE);
                                tv_reject.setVisibility(View.VISIBLE);
                                tv_claim.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(!progressShow){
                                    return;
                                }
                                pd.dismiss();
                            }
                        });
                    }
                } else {
                    // A failed request state only dismisses the dialog, so the comment list keeps
                    // whatever it showed before.
                    runOnUiThread(new Runnable() {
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

    private ImageView getImageView(final String data) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] temp = data.split("[|]");
                Intent intent = new Intent(DayReportDetailActivity.this, DownloadFileActivity.class);
                intent.putExtra("remoteUrl", temp[0].contains("http://") ? temp[0] : "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + temp[0]);
                intent.putExtra("name", temp[1]);
                intent.putExtra("size", temp[2]);
                startActivity(intent);
            }
        });
        return imageView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Rejecting sends no request to the server; it only closes this screen.
            case R.id.tv_reject :
                finish();
                break;
            case R.id.tv_claim :
                // The comment screen receives the title "同意" and the whole report, and its result
                // is handled in onActivityResult under REQUEST_CODE_AGREE.
                Intent intent = new Intent(getApplicationContext(), ReportCommentActivity.class);
                intent.putExtra("title", "同意");
                intent.putExtra("processingItem", itemDetail);
                startActivityForResult(intent, REQUEST_CODE_AGREE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so any callback still queued from a running fetch returns
        // without touching the dialog or views.
        progressShow = false;
        super.onDestroy();
    }

    @Override  
    protected void onPause() {  
       super.onPause();
    }

    @Override
    public void back(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and unknown request codes keep the screen open, and the onResume that
        // follows reloads the comments.
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_CODE_REJECT) {
                finish();
            } else if(requestCode == REQUEST_CODE_AGREE) {
                finish();
            } else if(requestCode == REQUEST_CODE_FORWARD) {
                finish();
            }
        }

    }
}
