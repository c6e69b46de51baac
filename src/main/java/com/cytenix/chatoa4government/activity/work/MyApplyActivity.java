/*
 * Shows the workflows the user has started as a paged list, loaded from the server path returned
 * by listPath(). onCreate shows a blocking progress dialog, fetches page one on a worker thread
 * and turns each JSON record into a WorkFlowListItem, filling in extra fields that depend on its
 * attr1 type name. Each later page is fetched when the CustomListView calls its load-more
 * listener. Both loaders read and advance the shared pageNum and totalRecord, and post the parsed
 * items to the UI thread, where they are appended to myApplylist. Tapping a row opens either an H5
 * page through SystemUtils.toActivity or a native detail activity chosen by the item's type name.
 * A search popup slides the content up over the title bar, and closing the popup slides it back.
 */
package com.cytenix.chatoa4government.activity.work;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wr.ui.CustomListView;
import com.dramero.ChatSDK;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.workflowdetail.WorkFlowEntryJobDetailActivity;
import com.cytenix.chatoa4government.activity.workflowdetail.WorkFlowLeaveJobDetailActivity;
import com.cytenix.chatoa4government.activity.workflowdetail.WorkFlowMakeProofDetailActivity;
import com.cytenix.chatoa4government.activity.workflowdetail.WorkFlowPaymentDetailActivity;
import com.cytenix.chatoa4government.activity.workflowdetail.WorkFlowRecruitDetailActivity;
import com.cytenix.chatoa4government.activity.workflowdetail.WorkFlowRegularJobDetailActivity;
import com.cytenix.chatoa4government.activity.workflowdetail.WorkFlowTransferJobDetailActivity;
import com.cytenix.chatoa4government.activity.workflowdetail.WorkFlowUseSealDetailActivity;
import com.cytenix.chatoa4government.adapter.WorkFlowListAdapter;
import com.cytenix.chatoa4government.domain.VarEntity;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.DateUtils;
import com.cytenix.chatoa4government.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我发起的流程
 */
public class MyApplyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener {
    public final static String TAG = "MyApplyActivity";
    // 数据列表
    List<WorkFlowListItem> mylist;
    /**
     * Shown by showSearchBar once the slide-up animation ends. Closing it runs onDismiss, which
     * calls resetUI to bring the title bar back.
     */
    private PopupWindow popupWindow;
    private LinearLayout ll_myapply;
    /**
     * Taken from the system in onCreate. The list's touch listener and hideSoftKeyboard use it to
     * close the keyboard for whichever view has focus.
     */
    private InputMethodManager inputMethodManager;
    /**
     * statusBarHeight is the top of the window's visible frame, used as the popup's y offset.
     * moveHeight is the title bar height, measured in showSearchBar and used again by resetUI. It
     * stays 0 until the search bar has been shown once, so a reset before then animates over no
     * distance.
     */
    private int statusBarHeight, moveHeight;
    // 列表
    private CustomListView myApplyListView;
    /**
     * Created over myApplylist in onCreate. After each page the UI-thread callbacks call
     * setApplicationItems and notifyDataSetChanged on it.
     */
    private WorkFlowListAdapter myApplyAdapter;
    /**
     * The backing list of every row shown. It is only appended to, and only from runOnUiThread
     * callbacks, so page results pile up in the order they arrive; nothing here clears it.
     */
    protected List<WorkFlowListItem> myApplylist = new ArrayList<>();
    // 搜索
    private View searchView;
    private RelativeLayout rl_title;
    private TextView cancelTextView;
    ImageButton clearSearch;
    EditText query;
    private EditText searchEditText;
    private boolean progressShow;

    /**
     * The 1-based page that the next request asks for. Each loader increments it only after a page
     * has been fully parsed, so a failed request or a parse error asks for the same page again
     * next time.
     */
    private int pageNum = 1;
    /**
     * Rows asked for per request, sent as the pageSize parameter. With 10, page 3 covers records
     * 21 to 30 if the server counts that way.
     */
    private int pageSize = 10;
    /**
     * Starts at 0 and is sent with each request. After each successful response it is overwritten
     * with the response's totalRecord, so the next request echoes back the count the server last
     * reported.
     */
    private int totalRecord = 0;

    /**
     * 初始化
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle arg0) {
        // 显示视图
        super.onCreate(arg0);
        // Must run before the findViewById calls below, which look up views inside this layout and
        // would otherwise find nothing.
        setContentView(R.layout.activity_myapply);
        // 键盘管理
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 根据id从布局文件中获取相应组件
        // 申请列表
        myApplyListView = (CustomListView) findViewById(R.id.list);
        myApplyListView.setVerticalScrollBarEnabled(false);
        myApplyListView.setDivider(null);
        // Lets CustomListView call the OnLoadMoreListener registered below by itself. Each call
        // must be answered with onLoadMoreComplete, which every path of that listener does.
        myApplyListView.setAutoLoadMore(true);
        // The adapter gets the same list object that the loaders later append to.
        myApplyAdapter = new WorkFlowListAdapter(this, myApplylist);
        myApplyListView.setAdapter(myApplyAdapter);
        // Routes a tapped row. Items with a real formId always open the generic H5 form page.
        // Otherwise the attr1 type name picks either a native detail activity or an H5 detail
        // page.
        myApplyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is the list position minus one, so tapping position 3 reads
                // item 2 of the adapter's data.
                WorkFlowListItem appItem = myApplyAdapter.getItem(position - 1);
                if (appItem != null) {
                    // optString gives "" for a missing key and the text "null" for a JSON null, so
                    // both checks are needed to tell a real form id from an absent one. For
                    // example, formId "null" falls through to the type chain below.
                    if (StringUtils.isNotEmpty(appItem.formId) && !appItem.formId.equals("null")) {
                        // Builds the form page URL from the base URL, permissionId (the record's
                        // workflow_type) and businesskey joined by ";". For example, permissionId
                        // 7 and businesskey 42 give ".../h5/erp/workflowFormSelf/7;42".
                        SystemUtils.toActivity(MyApplyActivity.this, appItem.getTypeId(), ChatSDK.getHttpOABaseUrl() + "h5/erp/workflowFormSelf/" + appItem.permissionId + ";" + appItem.businesskey);
                    } else {
                        // Compares the type name with exact String.equals, so one extra space or a
                        // different character means no branch matches. Such an item reaches the
                        // final else and gets the form page URL.
                        if (appItem.getTypeId().equals("请假流程")) {
                            // Each native branch passes the whole item as "appItem" and the type
                            // name as "title". putExtra only compiles here if WorkFlowListItem is
                            // Serializable or Parcelable.
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowLeaveDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("加班流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowOverTimeDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("报销流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowCostDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("出差流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowTripDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("补卡流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowPatchCardDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("发文流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowSenderPaperDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("文件审批流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowReceivedPaperDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("文件办理流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowDoPaperDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("招聘申请流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowRecruitDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("入职流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowEntryJobDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("转正申请流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowRegularJobDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("离职流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowLeaveJobDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("调岗流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowTransferJobDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("用印流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowUseSealDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("开具流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowMakeProofDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("付款流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowPaymentDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("通用流程")) {
                            Intent intent = new Intent(MyApplyActivity.this, WorkFlowCommonDetailActivity.class);
                            intent.putExtra("appItem", appItem);
                            intent.putExtra("title", appItem.getTypeId());
                            startActivity(intent);
                        } else if (appItem.getTypeId().equals("通用模板流程")) {
                            // Both subtype cases open the same user-defined detail activity. Only
                            // the title differs: "职称评定流程" when the subtype is "1", "通用模板流程" for
                            // any other subtype.
                            if (appItem.getSubTypeId().equals("1")) {
                                Intent intent = new Intent(MyApplyActivity.this, WorkFlowUserDefineDetailActivity.class);
                                intent.putExtra("appItem", appItem);
                                intent.putExtra("title", "职称评定流程");
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(MyApplyActivity.this, WorkFlowUserDefineDetailActivity.class);
                                intent.putExtra("appItem", appItem);
                                intent.putExtra("title", "通用模板流程");
                                startActivity(intent);
                            }
                        } else if (appItem.getTypeId().equals("款项审核流程")) {
                            // Unlike the order pages, this URL and the invoice URL below end in
                            // the process instance id from getId(), not in businesskey.
                            SystemUtils.toActivity(MyApplyActivity.this, "款项审核流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/paymentDetailEdit/" + appItem.getId());
                        } else if (appItem.getTypeId().equals("发票审核流程")) {
                            SystemUtils.toActivity(MyApplyActivity.this, "发票审核流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/InvoiceDetail/" + appItem.getId());
                        } else if (appItem.getTypeId().equals("订单审核流程")) {
                            // An empty orderType skips the switch, and so does any code outside
                            // "1" to "15", so tapping such an order row opens nothing.
                            if (StringUtils.isNotEmpty(appItem.orderType)) {
                                // Switches on the string value, so the code must be the exact
                                // decimal text. "01" or " 1" reach default.
                                switch (appItem.orderType) {
                                    case "1":
                                        SystemUtils.toActivity(MyApplyActivity.this, "期初订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/initInToOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "2":
                                        SystemUtils.toActivity(MyApplyActivity.this, "采购订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "3":
                                        SystemUtils.toActivity(MyApplyActivity.this, "采购退货流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseReturnOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "4":
                                        SystemUtils.toActivity(MyApplyActivity.this, "销售订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "5":
                                        SystemUtils.toActivity(MyApplyActivity.this, "销售退货流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleReturnOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "6":
                                        SystemUtils.toActivity(MyApplyActivity.this, "销售退换流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleChangeOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "7":
                                        SystemUtils.toActivity(MyApplyActivity.this, "报损订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/reportLossOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "8":
                                        SystemUtils.toActivity(MyApplyActivity.this, "报溢订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/overFlowOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "9":
                                        SystemUtils.toActivity(MyApplyActivity.this, "调拨订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/dispatchOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "10":
                                        SystemUtils.toActivity(MyApplyActivity.this, "批号变更流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/batchChangeOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "11":
                                        SystemUtils.toActivity(MyApplyActivity.this, "生产计划流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/productPlanDetail/" + appItem.businesskey);
                                        break;
                                    case "12":
                                        SystemUtils.toActivity(MyApplyActivity.this, "采购申请流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseApplyOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "13":
                                        SystemUtils.toActivity(MyApplyActivity.this, "采购入库流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseIntoOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "14":
                                        SystemUtils.toActivity(MyApplyActivity.this, "销售申请流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleRequestOrderDetail/" + appItem.businesskey);
                                        break;
                                    case "15":
                                        SystemUtils.toActivity(MyApplyActivity.this, "销售出库流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleOutOrderDetail/" + appItem.businesskey);
                                        break;
                                    // Unknown order codes do nothing on purpose: no page, no
                                    // message.
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // Any type name not matched above gets the same form page URL as the
                            // formId case at the top.
                            SystemUtils.toActivity(MyApplyActivity.this, appItem.getTypeId(), ChatSDK.getHttpOABaseUrl() + "h5/erp/workflowFormSelf/" + appItem.permissionId + ";" + appItem.businesskey);
                        }
                    }
                }
            }
        });
        // A touch on the list closes the soft keyboard first, using the same test as
        // hideSoftKeyboard.
        myApplyListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // softInputMode is compared as a whole value with SOFT_INPUT_STATE_HIDDEN. The
                // focus check is needed because hideSoftInputFromWindow takes the focused view's
                // window token, and without a focused view there is no token to pass.
                if (MyApplyActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (MyApplyActivity.this.getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(MyApplyActivity.this.getCurrentFocus()
                                        .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false leaves the event unconsumed, so the list still scrolls and its
                // item click listener still fires.
                return false;
            }
        });
        // Fetches and appends the next page each time CustomListView asks. It runs the same
        // request and parsing as the first load in onCreate, with the items additionally passed to
        // ChatSDK's user lookup.
        myApplyListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The HTTP request and JSON parsing run on a new plain thread. Only the adapter
                // and list updates are sent back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sends the current pageNum, pageSize and totalRecord. These fields are
                        // read here on the worker thread and also written by the first-load
                        // thread.
                        List<BasicNameValuePair> params7 = new ArrayList<BasicNameValuePair>();
                        params7.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
                        params7.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
                        params7.add(new BasicNameValuePair("totalRecord", String.valueOf(totalRecord)));
                        // Requests listPath(), so a subclass that overrides it changes which list
                        // both this loader and the first load fetch.
                        final HttpRequestionState result = HTTPUtil
                                .HTTPRequstionWrapper4OA(listPath(), params7, false);
                        // When getState() is false, nothing is parsed and the else branch only
                        // ends the load-more state.
                        if (result.getState()) {
                            try {
                                // The page sits at obj.list in the response. A missing level
                                // throws, which sends control to the catch below and drops the
                                // page.
                                JSONObject jsonResult
                                        = result.jsonObject.getJSONObject("obj")
                                        .getJSONObject("list");
                                // Stored before the records are parsed, so the new count is kept
                                // even if a later record fails and the page is dropped.
                                totalRecord = jsonResult.getInt("totalRecord");
                                JSONArray results = jsonResult
                                        .getJSONArray("results");
                                // Collected here off the UI thread and only handed to myApplylist
                                // inside runOnUiThread, so the adapter never sees a half-built
                                // page.
                                final List<WorkFlowListItem> startList = new ArrayList<WorkFlowListItem>();
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject job = (JSONObject) results.get(i);
                                    // Every key read with getString or getInt outside an inner try
                                    // is required. If one is missing from any record, the
                                    // exception leaves the loop, the whole page is thrown away and
                                    // pageNum does not advance.
                                    String processInstanceId = job
                                            .getString("processinstanceid");
                                    String workFlowType = job
                                            .getString("workflow_type");
                                    String formId = job
                                            .optString("formId");
                                    String subject = job
                                            .getString("presentationsubject");
                                    String processDefineName = job
                                            .getString("name");
                                    String processDefineDesc = job
                                            .getString("description");
                                    // Read with getInt, so a non-numeric status aborts the page.
                                    // Further down, 0 marks the item as finished.
                                    Integer state = job
                                            .getInt("status");
                                    // Compared with "1" further down to set the all-finished flag.
                                    String isAllFinished = job.getString("isAllFinished");
                                    String createTime = job
                                            .getString("createtime");
                                    String createUserId = job
                                            .getString("creator");
                                    String approvalUserId = job
                                            .getString("assignee");
                                    String taskId = job
                                            .getString("taskid");
                                    // The attr1 text is the type name that drives the branch chain
                                    // below and the click routing in the item listener.
                                    String typeId = job
                                            .getString("attr1");
                                    job.getString("attr2");
                                    job.getString("attr3");
                                    job.getString("isNeedReview");
                                    // Start as "" and stay "" if the keys are absent. optString
                                    // itself returns "" for a missing key.
                                    String orderType = "";
                                    String businessKey = "";
                                    try {
                                        orderType = job.optString("orderType");
                                    } catch (Exception e) {
                                    }
                                    try {
                                        businessKey = job.optString("businesskey");
                                    } catch (Exception e) {
                                    }
                                    // These defaults remain when a key is missing, because each
                                    // getString below sits in its own try and an empty catch.
                                    String desc = "";
                                    String startAddress = "", destAddress = "";
                                    String startTime = "", endTime = "", totalCost = "", totalDay = "";
                                    // The two addresses share one try, so if startAddress is
                                    // missing, destAddress is not read either and both stay "".
                                    // The same holds for startTime and endTime below.
                                    try {
                                        startAddress = job.getString("startAddress");
                                        destAddress = job.getString("destAddress");
                                    } catch (Exception e) {

                                    }
                                    try {
                                        startTime = job.getString("startTime");
                                        endTime = job.getString("endTime");
                                    } catch (Exception e) {

                                    }
                                    try {
                                        totalCost = job.getString("cost");
                                    } catch (Exception e) {

                                    }
                                    try {
                                        // "day" is used as the day count for overtime and leave.
                                        // For the card patch type it supplies the date part of the
                                        // start and end times.
                                        totalDay = job.getString("day");
                                    } catch (Exception e) {

                                    }
                                    try {
                                        desc = job.getString("reason");
                                    } catch (Exception e) {

                                    }
                                    // processDetailType is required for every record, even though
                                    // only some branches use it. processDetailTypeName is optional
                                    // through optString.
                                    String type = job
                                            .getString("processDetailType");
                                    String typeName = job
                                            .optString("processDetailTypeName");
                                    // The approver becomes the item's approval user id and copyto
                                    // its notify user id. Both keys are required.
                                    String toApplyId = job.getString("approver");
                                    String copyTo = job.getString("copyto");
                                    // Builds the form variables. The try around the loop keeps
                                    // every variable parsed before a failure: if the third entry
                                    // lacks VAR_VALUE, the first two stay in varList and the
                                    // record is still kept.
                                    List<VarEntity> varList = new ArrayList<>();
                                    try {
                                        JSONArray vars = job
                                                .getJSONArray("varList");
                                        for (int j = 0; j < vars.length(); j++) {
                                            JSONObject varObj = (JSONObject) vars
                                                    .get(j);
                                            VarEntity varEntity = new VarEntity();
                                            varEntity.VAR_KEY = varObj
                                                    .getString("VAR_KEY");
                                            varEntity.VAR_NAME = varObj
                                                    .getString("VAR_NAME");
                                            varEntity.VAR_TYPE = varObj
                                                    .getString("VAR_TYPE");
                                            varEntity.VAR_DESCRIPTION = varObj
                                                    .getString("VAR_DESCRIPTION");
                                            varEntity.VAR_VALUE = varObj
                                                    .getString("VAR_VALUE");
                                            varEntity.VAR_ISDESCRIPTION = varObj
                                                    .getString("VAR_ISDESCRIPTION");
                                            varEntity.VAR_ISNOTEMPTY = varObj
                                                    .getString("VAR_ISNOTEMPTY");
                                            varList.add(varEntity);
                                        }
                                    } catch (Exception e) {
                                    }
                                    // The attach text is kept whole in appItem.attach and also
                                    // split on commas into the attachment list.
                                    List<String> attachmentlist = new ArrayList<String>();
                                    String attachment = "";
                                    // isNull is true both for a missing key and for a JSON null,
                                    // so either way attachment stays "" and no "null" text ends up
                                    // in the list.
                                    if (!job.isNull("attach")) {
                                        attachment = job.optString("attach");
                                        if (!StringUtils.isEmpty(attachment)) {
                                            // String.split drops trailing empty pieces but keeps
                                            // leading ones, so "a,b" gives [a, b], "a," gives [a]
                                            // and ",a" gives ["", a].
                                            String[] attchmentArr = attachment
                                                    .split(",");
                                            for (int j = 0; j < attchmentArr.length; j++) {
                                                attachmentlist.add(attchmentArr[j]);
                                            }
                                        }
                                    }
                                    // Fields common to every type are set first. The chain below
                                    // then adds the fields that depend on the type.
                                    WorkFlowListItem appItem = new WorkFlowListItem();
                                    appItem.attach = attachment;
                                    // permissionId holds the record's workflow_type. The item
                                    // click listener puts it in the form page URL.
                                    appItem.permissionId = workFlowType;
                                    appItem.formId = formId;
                                    appItem.setTitle(subject);
                                    appItem.setId(processInstanceId);
                                    appItem.setTaskId(taskId);
                                    appItem.setTypeId(typeId);
                                    appItem.setApprovalUserId(toApplyId);
                                    appItem.setDescription(processDefineDesc);
                                    appItem.setAttachments(attachmentlist);
                                    // attach1 goes through the same null check and comma split as
                                    // attach, into a second list.
                                    List<String> attachment1List = new ArrayList<String>();
                                    if (!job.isNull("attach1")) {
                                        String attachment1 = job.optString("attach1");
                                        if (!StringUtils.isEmpty(attachment1)) {
                                            String[] attchment1Arr = attachment1
                                                    .split(",");
                                            for (int j = 0; j < attchment1Arr.length; j++) {
                                                attachment1List.add(attchment1Arr[j]);
                                            }
                                        }
                                    }

                                    appItem.setAttachments1(attachment1List);

                                    ChatSDK.Instance().getUserByUserId(approvalUserId);

                                    appItem.setCreateUserId(createUserId);
                                    appItem.setNotifyUserId(copyTo);
                                    appItem.varList = varList;
                                    // Only one branch runs, chosen by exact type name. A type not
                                    // listed here keeps just the common fields plus orderType,
                                    // businesskey, time and status.
                                    if (typeId.equals("报销流程")) {
                                        appItem.reason = desc;
                                        appItem.setCost(totalCost);
                                        appItem.setSubTypeId(type);
                                        appItem.setSubTypeName(typeName);
                                    } else if (typeId.equals("加班流程")) {
                                        appItem.reason = desc;
                                        appItem.setCost(totalDay);
                                        // Overtime times are parsed with minutes, while
                                        // recruitment and payment use date-only patterns below. An
                                        // exception thrown by DateUtils or by getTime ends the
                                        // loop and drops the page.
                                        appItem.setStartTime(DateUtils.StringToDate(
                                                startTime, "yyyy-MM-dd HH:mm")
                                                .getTime());
                                        appItem.setEndTime(DateUtils.StringToDate(
                                                endTime, "yyyy-MM-dd HH:mm").getTime());
                                    } else if (typeId.equals("请假流程")) {
                                        appItem.setCost(totalDay);
                                        appItem.setSubTypeId(type);
                                        appItem.reason = desc;
                                        appItem.setStartTime(DateUtils.StringToDate(
                                                startTime, "yyyy-MM-dd HH:mm")
                                                .getTime());
                                        appItem.setEndTime(DateUtils.StringToDate(
                                                endTime, "yyyy-MM-dd HH:mm").getTime());
                                    } else if (typeId.equals("补卡流程")) {
                                        appItem.reason = desc;
                                        // Card patch times are put together from "day" plus a
                                        // space plus the clock text, so the result fits the
                                        // "yyyy-MM-dd HH:mm" pattern.
                                        appItem.setStartTime(DateUtils.StringToDate(
                                                totalDay + " " + startTime,
                                                "yyyy-MM-dd HH:mm").getTime());
                                        appItem.setEndTime(DateUtils.StringToDate(
                                                totalDay + " " + endTime,
                                                "yyyy-MM-dd HH:mm").getTime());
                                    } else if (typeId.equals("出差流程")) {
                                        appItem.reason = desc;
                                        appItem.setCost(totalCost);
                                        appItem.setStartTime(DateUtils.StringToDate(
                                                startTime, "yyyy-MM-dd HH:mm")
                                                .getTime());
                                        appItem.setEndTime(DateUtils.StringToDate(
                                                endTime, "yyyy-MM-dd HH:mm").getTime());
                                        appItem.setStartAddress(startAddress);
                                        appItem.setDestAddress(destAddress);
                                    } else if (typeId.equals("发文流程")) {
                                        // All six document fields are required for this type, so a
                                        // document record without "file" drops the whole page.
                                        String fileNo = job.getString("fileNumber");
                                        String fileTitle = job.getString("title");
                                        String fileSecret = job.getString("security");
                                        String fileUrgency = job.getString("urgency");
                                        String fileDesc = job.getString("remark");
                                        String file = job.getString("file");

                                        appItem.fileno = fileNo;
                                        appItem.filetitle = fileTitle;
                                        appItem.secrettype = fileSecret;
                                        appItem.responsetype = fileUrgency;
                                        appItem.reason = fileDesc;
                                        appItem.file = file;
                                        // The single file text becomes a one-element list, so
                                        // setFiles always gets exactly one entry for this type,
                                        // even when that entry is empty.
                                        List<String> attachmentArray = new ArrayList();
                                        attachmentArray.add(file);
                                        appItem.setFiles(attachmentArray);
                                    } else if (typeId.equals("文件审批流程")) {
                                        String fileNo = job.getString("fileNumber");
                                        String fileTitle = job.getString("title");
                                        String fileSecret = job.getString("security");
                                        String fileUrgency = job.getString("urgency");

                                        appItem.fileno = fileNo;
                                        appItem.filetitle = fileTitle;
                                        appItem.secrettype = fileSecret;
                                        appItem.responsetype = fileUrgency;
                                        appItem.reason = desc;
                                        appItem.setStartTime(DateUtils.StringToDate(
                                                startTime, "yyyy-MM-dd HH:mm")
                                                .getTime());
                                        appItem.setEndTime(DateUtils.StringToDate(
                                                endTime, "yyyy-MM-dd HH:mm").getTime());
                                    } else if (typeId.equals("文件办理流程")) {
                                        String fileNo = job.getString("fileNumber");
                                        String fileTitle = job.getString("title");
                                        String fileSecret = job.getString("security");
                                        String fileUrgency = job.getString("urgency");

                                        appItem.fileno = fileNo;
                                        appItem.filetitle = fileTitle;
                                        appItem.secrettype = fileSecret;
                                        appItem.responsetype = fileUrgency;
                                        appItem.reason = desc;
                                        appItem.setStartTime(DateUtils.StringToDate(
                                                startTime, "yyyy-MM-dd HH:mm")
                                                .getTime());
                                        appItem.setEndTime(DateUtils.StringToDate(
                                                endTime, "yyyy-MM-dd HH:mm").getTime());
                                    } else if (typeId.equals("招聘申请流程")) {

                                        // Recruitment keeps the job and its requirements. Its
                                        // start and end use the date-only pattern.
                                        String job1 = job.getString("job");
                                        String jobRequirement = job.getString("jobRequirement");

                                        appItem.job = job1;
                                        appItem.jobRequirement = jobRequirement;
                                        appItem.setStartTime(DateUtils.StringToDate(
                                                startTime, "yyyy-MM-dd")
                                                .getTime());
                                        appItem.setEndTime(DateUtils.StringToDate(
                                                endTime, "yyyy-MM-dd").getTime());
                                    } else if (typeId.equals("入职流程")) {
                                        String entrydate = job.getString("entrydate");
                                        String entryname = job.getString("entryname");
                                        String entryuserid = job.getString("entryuserid");
                                        String entryroleid = job.getString("entryroleid");
                                        String entryorgid = job.getString("entryorgid");
                                        String entrystate = job.getString("entrystate");
                                        // The entry date is stored as milliseconds from a
                                        // date-only pattern, with the user, role and org ids
                                        // copied as text.
                                        appItem.entrydate = DateUtils.StringToDate(
                                                entrydate, "yyyy-MM-dd")
                                                .getTime();
                                        appItem.entryname = entryname;
                                        appItem.entryuserid = entryuserid;
                                        appItem.entryroleid = entryroleid;
                                        appItem.entryorgid = entryorgid;
                                        appItem.entrystate = entrystate;
                                    } else if (typeId.equals("转正申请流程")) {
                                        String regulartime = job.getString("regularTime");
                                        String understanding = job.getString("understanding");
                                        String workSummary = job.getString("workSummary");
                                        String companyRecommendation = job.getString("companyRecommendation");

                                        // The regularization date is stored in milliseconds. Its
                                        // three free-text fields are copied unchanged.
                                        appItem.regularTime = DateUtils.StringToDate(
                                                regulartime, "yyyy-MM-dd")
                                                .getTime();
                                        appItem.understanding = understanding;
                                        appItem.workSummary = workSummary;
                                        appItem.companyRecommendation = companyRecommendation;
                                    } else if (typeId.equals("离职流程")) {
                                        appItem.reason = desc;
                                    } else if (typeId.equals("调岗流程")) {
                                        String userId = job.getString("userId");
                                        String roleId = job.getString("roleId");
                                        appItem.userId = userId;
                                        appItem.roleId = roleId;
                                        appItem.reason = desc;
                                    } else if (typeId.equals("用印流程")) {
                                        appItem.reason = desc;
                                    } else if (typeId.equals("开具流程")) {
                                        // This type takes its subtype from the "type" key rather
                                        // than processDetailType, which other types use.
                                        appItem.setSubTypeId(job.getString("type"));
                                        appItem.reason = desc;
                                    } else if (typeId.equals("付款流程")) {
                                        String payReason = job.getString("payReason");
                                        String payTotal = job.getString("payTotal");
                                        String payMethod = job.getString("payMethod");
                                        String payObject = job.getString("payObject");
                                        String bank = job.getString("bank");
                                        String bankAccount = job.getString("bankAccount");

                                        appItem.payReason = payReason;
                                        // An unparsable total becomes 0 instead of dropping the
                                        // record. For example, "" or "1,200" throws
                                        // NumberFormatException and payTotal is set to 0.
                                        try {
                                            appItem.payTotal = Double.parseDouble(payTotal);
                                        } catch (Exception e) {
                                            appItem.payTotal = 0;
                                        }

                                        appItem.payMethod = payMethod;
                                        appItem.payObject = payObject;
                                        appItem.bank = bank;
                                        appItem.bankAccount = bankAccount;
                                        appItem.reason = desc;

                                        // Payment start and end are parsed date-only, unlike the
                                        // minute-precision patterns used for leave and overtime.
                                        appItem.setStartTime(DateUtils.StringToDate(
                                                startTime, "yyyy-MM-dd")
                                                .getTime());
                                        appItem.setEndTime(DateUtils.StringToDate(
                                                endTime, "yyyy-MM-dd").getTime());
                                    } else if (typeId.equals("通用流程")) {
                                        appItem.reason = desc;
                                    } else if (typeId.equals("通用模板流程")) {
                                        // For template workflows the subject set earlier is
                                        // replaced by the definition name, which is what this list
                                        // then shows as the title.
                                        appItem.setSubTypeId(type);
                                        appItem.setTitle(processDefineName);
                                        appItem.reason = desc;
                                        appItem.setDescription(processDefineDesc);
                                    }
                                    // Copied for every type after the branch. The click listener
                                    // relies on businesskey and orderType to build the order page
                                    // URLs.
                                    appItem.orderType = orderType;
                                    appItem.businesskey = businessKey;
                                    // createtime must be a decimal millisecond count. For example,
                                    // text with a date format throws NumberFormatException and
                                    // drops the page.
                                    appItem.setCreateTime(new Date(Long
                                            .parseLong(createTime)).getTime());
                                    // Unboxing the Integer and comparing it with 0 gives the
                                    // finished flag. Any other status, such as 1, leaves it false.
                                    appItem.setFinish(state == 0);
                                    appItem.setAllFinish(isAllFinished.equals("1"));
                                    // Each item starts with an empty approvals list.
                                    appItem.setApprovals(new ArrayList<>());
                                    startList.add(appItem);
                                }

                                // Advanced on the worker thread before the UI update is posted, so
                                // the next load-more request asks for the following page.
                                pageNum++;
                                // Adapter and list updates must run on the UI thread. This
                                // runnable appends the page, refreshes the rows and ends the
                                // loading state in one go.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        myApplylist.addAll(startList);
                                        // Hands the adapter the same accumulated list before
                                        // notifyDataSetChanged, so the new rows are drawn.
                                        myApplyAdapter.setApplicationItems(myApplylist);
                                        myApplyAdapter.notifyDataSetChanged();
                                        // Lets CustomListView leave its loading state so it can
                                        // ask for more later.
                                        myApplyListView.onLoadMoreComplete();
                                    }
                                });
                                // Returns so that the fallback completion below runs only when
                                // parsing threw.
                                return;
                            } catch (Exception e) {
                            }
                            // Reached only when parsing threw. The page is dropped and pageNum
                            // stays the same, but the list is still released from its loading
                            // state.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    myApplyListView.onLoadMoreComplete();
                                }
                            });
                        } else {
                            // An unsuccessful request likewise ends the loading state without
                            // changing pageNum.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    myApplyListView.onLoadMoreComplete();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        // These two views are the ones the search bar animation moves and hides.
        ll_myapply = (LinearLayout) findViewById(R.id.ll_myapply);
        rl_title = (RelativeLayout) findViewById(R.id.rl_title_bar);
        // progressShow is set to true here and cleared in onDestroy, so the checks before
        // pd.dismiss() pass while the screen lives.
        progressShow = true;
        // 显示加载
        final ProgressDialog pd = new ProgressDialog(this);
        // A non-cancelable dialog keeps the user on this screen until one of the runOnUiThread
        // callbacks below dismisses it.
        pd.setCancelable(false);// 设置进度条是否可以按退回键取消
        pd.setMessage("正在加载中...");
        // The dialog stays up until one of the three outcomes of the first load dismisses it.
        pd.show();
        // Loads the first page. It does the same request and parsing as onLoadMore, except that
        // the UI callback dismisses the progress dialog instead of ending load-more.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On a fresh screen this sends pageNum 1 and totalRecord 0.
                List<BasicNameValuePair> params7 = new ArrayList<BasicNameValuePair>();
                params7.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
                params7.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
                params7.add(new BasicNameValuePair("totalRecord", String.valueOf(totalRecord)));
                final HttpRequestionState result = HTTPUtil
                        .HTTPRequstionWrapper4OA(listPath(), params7, false);
                // A failed request skips parsing and only closes the dialog in the else branch.
                if (result.getState()) {
                    try {
                        JSONObject jsonResult
                                = result.jsonObject.getJSONObject("obj")
                                .getJSONObject("list");
                        totalRecord = jsonResult.getInt("totalRecord");
                        JSONArray results = jsonResult
                                .getJSONArray("results");
                        final List<WorkFlowListItem> startList = new ArrayList<WorkFlowListItem>();
                        // Each record is parsed the same way as in onLoadMore. Any required key
                        // that is missing, or a bad number or date, aborts every record of the
                        // page.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject job = (JSONObject) results.get(i);
                            String processInstanceId = job
                                    .getString("processinstanceid");
                            String workFlowType = job
                                    .getString("workflow_type");
                            String formId = job
                                    .optString("formId");
                            String subject = job
                                    .getString("presentationsubject");
                            String processDefineName = job
                                    .getString("name");
                            String processDefineDesc = job
                                    .getString("description");
                            Integer state = job
                                    .getInt("status");
                            String isAllFinished = job.getString("isAllFinished");
                            String createTime = job
                                    .getString("createtime");
                            String createUserId = job
                                    .getString("creator");
                            job.getString("assignee");
                            String taskId = job
                                    .getString("taskid");
                            // The attr1 text picks the branch below and later the detail screen.
                            String typeId = job
                                    .getString("attr1");
                            job.getString("attr2");
                            job.getString("attr3");
                            job.getString("isNeedReview");
                            String orderType = "";
                            String businessKey = "";
                            try {
                                orderType = job.optString("orderType");
                            } catch (Exception e) {
                            }
                            try {
                                businessKey = job.optString("businesskey");
                            } catch (Exception e) {
                            }
                            String desc = "";
                            String startAddress = "", destAddress = "";
                            String startTime = "", endTime = "", totalCost = "", totalDay = "";
                            // Both addresses sit in one try: a missing startAddress also leaves
                            // destAddress as "".
                            try {
                                startAddress = job.getString("startAddress");
                                destAddress = job.getString("destAddress");
                            } catch (Exception e) {

                            }
                            try {
                                startTime = job.getString("startTime");
                                endTime = job.getString("endTime");
                            } catch (Exception e) {

                            }
                            try {
                                totalCost = job.getString("cost");
                            } catch (Exception e) {

                            }
                            try {
                                totalDay = job.getString("day");
                            } catch (Exception e) {

                            }
                            try {
                                desc = job.getString("reason");
                            } catch (Exception e) {

                            }
                            String type = job
                                    .getString("processDetailType");
                            String typeName = job
                                    .optString("processDetailTypeName");
                            String toApplyId = job.getString("approver");
                            String copyTo = job.getString("copyto");
                            List<VarEntity> varList = new ArrayList<>();
                            // Variables parsed before a failing entry are kept, and the failure
                            // does not drop the record.
                            try {
                                JSONArray vars = job
                                        .getJSONArray("varList");
                                for (int j = 0; j < vars.length(); j++) {
                                    JSONObject varObj = (JSONObject) vars
                                            .get(j);
                                    VarEntity varEntity = new VarEntity();
                                    varEntity.VAR_KEY = varObj
                                            .getString("VAR_KEY");
                                    varEntity.VAR_NAME = varObj
                                            .getString("VAR_NAME");
                                    varEntity.VAR_TYPE = varObj
                                            .getString("VAR_TYPE");
                                    varEntity.VAR_DESCRIPTION = varObj
                                            .getString("VAR_DESCRIPTION");
                                    varEntity.VAR_VALUE = varObj
                                            .getString("VAR_VALUE");
                                    varEntity.VAR_ISDESCRIPTION = varObj
                                            .getString("VAR_ISDESCRIPTION");
                                    varEntity.VAR_ISNOTEMPTY = varObj
                                            .getString("VAR_ISNOTEMPTY");
                                    varList.add(varEntity);
                                }
                            } catch (Exception e) {
                            }
                            List<String> attachmentlist = new ArrayList<String>();
                            String attachment = "";
                            // A missing or null attach leaves attachment as "" and the attachment
                            // list empty.
                            if (!job.isNull("attach")) {
                                attachment = job.optString("attach");
                                if (!StringUtils.isEmpty(attachment)) {
                                    // The split keeps leading empty pieces and drops trailing
                                    // ones, as in the load-more parser.
                                    String[] attchmentArr = attachment
                                            .split(",");
                                    for (int j = 0; j < attchmentArr.length; j++) {
                                        attachmentlist.add(attchmentArr[j]);
                                    }
                                }
                            }
                            // The item is built in the same order as in onLoadMore: common fields
                            // first, then the fields for its type.
                            WorkFlowListItem appItem = new WorkFlowListItem();
                            appItem.attach = attachment;
                            appItem.permissionId = workFlowType;
                            appItem.formId = formId;
                            appItem.setTitle(subject);
                            appItem.setId(processInstanceId);
                            appItem.setTaskId(taskId);
                            appItem.setTypeId(typeId);
                            appItem.setApprovalUserId(toApplyId);
                            appItem.setDescription(processDefineDesc);
                            appItem.setAttachments(attachmentlist);
                            List<String> attachment1List = new ArrayList<String>();
                            if (!job.isNull("attach1")) {
                                String attachment1 = job.optString("attach1");
                                if (!StringUtils.isEmpty(attachment1)) {
                                    String[] attchment1Arr = attachment1
                                            .split(",");
                                    for (int j = 0; j < attchment1Arr.length; j++) {
                                        attachment1List.add(attchment1Arr[j]);
                                    }
                                }
                            }
                            appItem.setAttachments1(attachment1List);
                            appItem.setCreateUserId(createUserId);
                            appItem.setNotifyUserId(copyTo);
                            appItem.varList = varList;
                            // The type branches are the same as in onLoadMore, so a change to one
                            // type's fields must be made in both loaders.
                            if (typeId.equals("报销流程")) {
                                appItem.reason = desc;
                                appItem.setCost(totalCost);
                                appItem.setSubTypeId(type);
                                appItem.setSubTypeName(typeName);
                            } else if (typeId.equals("加班流程")) {
                                appItem.reason = desc;
                                appItem.setCost(totalDay);
                                appItem.setStartTime(DateUtils.StringToDate(
                                        startTime, "yyyy-MM-dd HH:mm")
                                        .getTime());
                                appItem.setEndTime(DateUtils.StringToDate(
                                        endTime, "yyyy-MM-dd HH:mm").getTime());
                            } else if (typeId.equals("请假流程")) {
                                appItem.setCost(totalDay);
                                appItem.setSubTypeId(type);
                                appItem.reason = desc;
                                appItem.setStartTime(DateUtils.StringToDate(
                                        startTime, "yyyy-MM-dd HH:mm")
                                        .getTime());
                                appItem.setEndTime(DateUtils.StringToDate(
                                        endTime, "yyyy-MM-dd HH:mm").getTime());
                            } else if (typeId.equals("补卡流程")) {
                                appItem.reason = desc;
                                // The clock texts are joined to the date held in "day", since only
                                // the combined text matches the minute pattern.
                                appItem.setStartTime(DateUtils.StringToDate(
                                        totalDay + " " + startTime,
                                        "yyyy-MM-dd HH:mm").getTime());
                                appItem.setEndTime(DateUtils.StringToDate(
                                        totalDay + " " + endTime,
                                        "yyyy-MM-dd HH:mm").getTime());
                            } else if (typeId.equals("出差流程")) {
                                appItem.reason = desc;
                                appItem.setCost(totalCost);
                                appItem.setStartTime(DateUtils.StringToDate(
                                        startTime, "yyyy-MM-dd HH:mm")
                                        .getTime());
                                appItem.setEndTime(DateUtils.StringToDate(
                                        endTime, "yyyy-MM-dd HH:mm").getTime());
                                appItem.setStartAddress(startAddress);
                                appItem.setDestAddress(destAddress);
                            } else if (typeId.equals("发文流程")) {
                                String fileNo = job.getString("fileNumber");
                                String fileTitle = job.getString("title");
                                String fileSecret = job.getString("security");
                                String fileUrgency = job.getString("urgency");
                                String fileDesc = job.getString("remark");
                                String file = job.getString("file");

                                appItem.fileno = fileNo;
                                appItem.filetitle = fileTitle;
                                appItem.secrettype = fileSecret;
                                appItem.responsetype = fileUrgency;
                                appItem.reason = fileDesc;
                                appItem.file = file;
                                // As in the load-more parser, the single file text becomes a
                                // one-element files list.
                                List<String> attachmentArray = new ArrayList();
                                attachmentArray.add(file);
                                appItem.setFiles(attachmentArray);
                            } else if (typeId.equals("文件审批流程")) {
                                String fileNo = job.getString("fileNumber");
                                String fileTitle = job.getString("title");
                                String fileSecret = job.getString("security");
                                String fileUrgency = job.getString("urgency");

                                appItem.fileno = fileNo;
                                appItem.filetitle = fileTitle;
                                appItem.secrettype = fileSecret;
                                appItem.responsetype = fileUrgency;
                                appItem.reason = desc;
                                appItem.setStartTime(DateUtils.StringToDate(
                                        startTime, "yyyy-MM-dd HH:mm")
                                        .getTime());
                                appItem.setEndTime(DateUtils.StringToDate(
                                        endTime, "yyyy-MM-dd HH:mm").getTime());
                            } else if (typeId.equals("文件办理流程")) {
                                String fileNo = job.getString("fileNumber");
                                String fileTitle = job.getString("title");
                                String fileSecret = job.getString("security");
                                String fileUrgency = job.getString("urgency");

                                appItem.fileno = fileNo;
                                appItem.filetitle = fileTitle;
                                appItem.secrettype = fileSecret;
                                appItem.responsetype = fileUrgency;
                                appItem.reason = desc;
                                appItem.setStartTime(DateUtils.StringToDate(
                                        startTime, "yyyy-MM-dd HH:mm")
                                        .getTime());
                                appItem.setEndTime(DateUtils.StringToDate(
                                        endTime, "yyyy-MM-dd HH:mm").getTime());
                            } else if (typeId.equals("招聘申请流程")) {

                                String job1 = job.getString("job");
                                String jobRequirement = job.getString("jobRequirement");

                                appItem.job = job1;
                                appItem.jobRequirement = jobRequirement;
                                appItem.setStartTime(DateUtils.StringToDate(
                                        startTime, "yyyy-MM-dd")
                                        .getTime());
                                appItem.setEndTime(DateUtils.StringToDate(
                                        endTime, "yyyy-MM-dd").getTime());
                            } else if (typeId.equals("入职流程")) {
                                String entrydate = job.getString("entrydate");
                                String entryname = job.getString("entryname");
                                String entryuserid = job.getString("entryuserid");
                                String entryroleid = job.getString("entryroleid");
                                String entryorgid = job.getString("entryorgid");
                                String entrystate = job.getString("entrystate");
                                // The entry date is parsed with the date-only pattern into
                                // milliseconds.
                                appItem.entrydate = DateUtils.StringToDate(
                                        entrydate, "yyyy-MM-dd")
                                        .getTime();
                                appItem.entryname = entryname;
                                appItem.entryuserid = entryuserid;
                                appItem.entryroleid = entryroleid;
                                appItem.entryorgid = entryorgid;
                                appItem.entrystate = entrystate;
                            } else if (typeId.equals("转正申请流程")) {
                                String regularTime = job.getString("regularTime");
                                String understanding = job.getString("understanding");
                                String workSummary = job.getString("workSummary");
                                String companyRecommendation = job.getString("companyRecommendation");

                                appItem.regularTime = DateUtils.StringToDate(
                                        regularTime, "yyyy-MM-dd")
                                        .getTime();
                                appItem.understanding = understanding;
                                appItem.workSummary = workSummary;
                                appItem.companyRecommendation = companyRecommendation;
                            } else if (typeId.equals("离职流程")) {
                                appItem.reason = desc;
                            } else if (typeId.equals("调岗流程")) {
                                String userId = job.getString("userId");
                                String roleId = job.getString("roleId");
                                appItem.userId = userId;
                                appItem.roleId = roleId;
                                appItem.reason = desc;
                            } else if (typeId.equals("用印流程")) {
                                appItem.reason = desc;
                            } else if (typeId.equals("开具流程")) {
                                appItem.setSubTypeId(job.getString("type"));
                                appItem.reason = desc;
                            } else if (typeId.equals("付款流程")) {
                                String payReason = job.getString("payReason");
                                String payTotal = job.getString("payTotal");
                                String payMethod = job.getString("payMethod");
                                String payObject = job.getString("payObject");
                                String bank = job.getString("bank");
                                String bankAccount = job.getString("bankAccount");

                                appItem.payReason = payReason;
                                try {
                                    // A total that cannot be parsed becomes 0.
                                    appItem.payTotal = Double.parseDouble(payTotal);
                                } catch (Exception e) {
                                    appItem.payTotal = 0;
                                }

                                appItem.payMethod = payMethod;
                                appItem.payObject = payObject;
                                appItem.bank = bank;
                                appItem.bankAccount = bankAccount;
                                appItem.reason = desc;

                                appItem.setStartTime(DateUtils.StringToDate(
                                        startTime, "yyyy-MM-dd")
                                        .getTime());
                                appItem.setEndTime(DateUtils.StringToDate(
                                        endTime, "yyyy-MM-dd").getTime());
                            } else if (typeId.equals("通用流程")) {
                                appItem.reason = desc;
                            } else if (typeId.equals("通用模板流程")) {
                                appItem.setSubTypeId(type);
                                appItem.setTitle(processDefineName);
                                appItem.setDescription(processDefineDesc);
                                appItem.reason = desc;
                            }
                            // Set for every item after the branch, so order and H5 routing work
                            // for any type.
                            appItem.orderType = orderType;
                            appItem.businesskey = businessKey;
                            // A non-numeric createtime throws here and drops the page.
                            appItem.setCreateTime(new Date(Long
                                    .parseLong(createTime)).getTime());
                            appItem.setFinish(state == 0);
                            appItem.setAllFinish(isAllFinished.equals("1"));
                            appItem.setApprovals(new ArrayList<>());
                            startList.add(appItem);
                        }

                        // The UI update is posted before pageNum is incremented below. Both
                        // changes happen on this worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myApplylist.addAll(startList);
                                myApplyAdapter.setApplicationItems(myApplylist);
                                myApplyAdapter.notifyDataSetChanged();
                                // The dialog is dismissed only while progressShow is true. The
                                // rows are added either way.
                                if (!progressShow)
                                    return;
                                pd.dismiss();
                            }
                        });

                        // After page 1 succeeds this becomes 2, so the first load-more request
                        // asks for page 2.
                        pageNum++;
                        return;
                    } catch (Exception e) {
                    }
                    // A parse failure closes the dialog and keeps pageNum at 1, so the next
                    // load-more asks for page 1 again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!progressShow)
                                return;
                            pd.dismiss();
                        }
                    });
                } else {
                    // A failed request closes the dialog without adding rows or changing the page.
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
     * Closes the keyboard under the same two conditions as the list's touch listener: the window's
     * soft input mode is not exactly SOFT_INPUT_STATE_HIDDEN, and some view has focus.
     */
    void hideSoftKeyboard() {
        if (MyApplyActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (MyApplyActivity.this.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(MyApplyActivity.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Dismisses only when the popup exists and is showing, so calling it when nothing is on screen
     * does nothing.
     */
    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 获取状态栏高度
     */
    private void getStatusBarHeight() {
        // The visible display frame starts below the status bar, so its top edge gives that bar's
        // height in pixels.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
    }

    /**
     * 显示搜索窗口
     */
    private void showSearchBar() {
        //隐藏标题
        getStatusBarHeight();
        // Measured each time, since the title bar's height is only known after layout. resetUI
        // reuses this value to slide the content back down.
        moveHeight = rl_title.getHeight();

        // Slides the content up by the title bar height over 300 ms. For example, a 48 px title
        // means a move from y 0 to y -48.
        TranslateAnimation localTranslateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -moveHeight);
        localTranslateAnimation.setDuration(300L);
        ll_myapply.startAnimation(localTranslateAnimation);
        localTranslateAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                // Replaces the finished animation with one that does not move, so the content is
                // not left drawn at the offset.
                TranslateAnimation localTranslateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
                ll_myapply.setAnimation(localTranslateAnimation);
                rl_title.setVisibility(View.GONE);
                // The title is hidden and given a negative top padding equal to its height.
                // resetUI sets both back.
                rl_title.setPadding(0, -moveHeight, 0, 0);
                // Placed at statusBarHeight so the popup starts just below the status bar, where
                // the title used to be.
                popupWindow.showAtLocation(ll_myapply, Gravity.CLIP_VERTICAL, 0, statusBarHeight);
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });

    }

    /**
     * Handles three view ids: the error row opens system settings, the query view opens the search
     * bar and the popup's cancel view closes it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_error_item:
                Intent intent;
                intent = new Intent();
                // Above SDK 10 the standard settings action is used. Older versions get an
                // explicit component for the settings app with ACTION_VIEW.
                if (Build.VERSION.SDK_INT > 10) {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                } else {
                    // Names the settings package and its activity class directly, and replaces the
                    // empty intent created above.
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
                    intent.setAction(Intent.ACTION_VIEW);
                }
                startActivity(intent);
                break;
            case R.id.query:
                // Starts the slide-up; the popup appears when the animation ends.
                showSearchBar();
                break;
            case R.id.popup_window_tv_cancel:
                // Closing the popup this way also triggers onDismiss and so resetUI.
                dismissPopupWindow();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        parent.getId();
    }

    /**
     * Runs on every popup dismissal, whether from the cancel view or another cause, so the title
     * bar always comes back.
     */
    @Override
    public void onDismiss() {
        resetUI();
    }

    /**
     * Reverses showSearchBar: the title is made visible with its padding restored, then the
     * content slides down from -moveHeight to 0 over 300 ms.
     */
    private void resetUI() {
        rl_title.setPadding(0, 0, 0, 0);
        rl_title.setVisibility(View.VISIBLE);
        // Starts at -moveHeight, where showSearchBar left the content, so the slide back covers
        // the same distance.
        TranslateAnimation localTranslateAnimation = new TranslateAnimation(0.0f, 0.0f, -moveHeight, 0.0f);
        localTranslateAnimation.setDuration(300L);
        ll_myapply.startAnimation(localTranslateAnimation);
        localTranslateAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                // A motionless animation replaces the finished one, and the padding is cleared
                // again in case it changed while the slide ran.
                TranslateAnimation localTranslateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
                ll_myapply.setAnimation(localTranslateAnimation);
                rl_title.setPadding(0, 0, 0, 0);
            }

            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            public void onAnimationStart(Animation paramAnonymousAnimation) {
            }
        });
    }

    /**
     * The server list this screen pages through; WaitProcessActivity shows the steps waiting for the user.
     */
    protected String listPath() {
        // A path relative to the OA base, sent through HTTPUtil.HTTPRequstionWrapper4OA by both
        // the first load and load-more.
        return "restapi/workflow/getMystartByPage";
    }

    /**
     * Only passes results to the base class; this screen does not act on them.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clears the flag before the base teardown, so a dialog callback that runs after this point
     * sees false and skips pd.dismiss().
     */
    @Override
    protected void onDestroy() {
        progressShow = false;
        super.onDestroy();
    }

}
