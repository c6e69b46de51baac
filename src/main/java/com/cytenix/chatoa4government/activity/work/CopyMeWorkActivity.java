/*
 * Shows a paged list of workflow records served by the getCopyToMeByPage endpoint and opens a
 * detail screen or web page when a row is tapped. onCreate sets up the list, starts a first-page
 * fetch behind a blocking progress dialog, and registers a load-more callback that fetches later
 * pages. Both loaders run the request on a new thread, turn each JSON row into a WorkFlowListItem,
 * and append the finished batch to the shared row list on the UI thread. The page counter and
 * total count are shared by both loaders, and the page counter only advances after a whole page
 * parses. A separate set of methods slides the title bar away for a search popup and restores it
 * when the popup is dismissed.
 */
package com.cytenix.chatoa4government.activity.work;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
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
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that is its own click, item-click and popup-dismiss listener. The list's taps, touches
 * and load-more events go to anonymous listeners set up in onCreate instead.
 */
public class CopyMeWorkActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

    public static final String TAG = "MyApplyActivity";
    /**
     * Custom list that reserves position 0 for a header, so the tap handler subtracts one before
     * asking the adapter for an item. Its auto load-more setting drives the paging callback
     * registered in onCreate.
     */
    private CustomListView myApplyListView;
    /**
     * Adapter built over myApplylist. After each page, the loaders pass that same list back
     * through setApplicationItems and then call notifyDataSetChanged to redraw.
     */
    private WorkFlowListAdapter myApplyAdapter;

    /**
     * 一些搜索控件
     */
    private InputMethodManager inputMethodManager;
    /**
     * Content container that slides up by the title bar height when the search popup opens and
     * slides back down in resetUI.
     */
    private LinearLayout ll_myapply;
    /**
     * Popup that showSearchBar places just below the status bar. Its dismissal is expected to
     * reach onDismiss, which restores the title bar.
     */
    private PopupWindow popupWindow;
    private View searchView;
    private EditText searchEditText;
    private TextView cancelTextView;
    /**
     * Title bar whose measured height sets how far the content slides. While the popup is open it
     * is GONE and carries negative top padding.
     */
    private RelativeLayout rl_title;
    /**
     * Top edge of the window's visible frame in pixels, refreshed by getStatusBarHeight and used
     * as the popup's vertical offset.
     */
    private int statusBarHeight;
    /**
     * Title bar height captured when the search bar opens. resetUI animates back from minus this
     * value, so it must still hold that height when the popup closes.
     */
    private int moveHeight;
    ImageButton clearSearch;
    EditText query;
    List<WorkFlowListItem> mylist;
    /**
     * Rows the adapter displays, accumulated across pages and never cleared in this class. Every
     * append is posted through runOnUiThread, so the list only changes on the UI thread, where the
     * adapter reads it.
     */
    protected List<WorkFlowListItem> myApplylist = new ArrayList<WorkFlowListItem>();
    /**
     * Next page number to request, starting at 1. The worker thread increments it only after a
     * whole page parses, so a failed page is requested again on the next load. For example, the
     * first load sends 1 and leaves 2.
     */
    private int pageNum = 1;
    /**
     * Rows per page, sent as pageSize with every request.
     */
    private int pageSize = 10;
    /**
     * Total row count reported by the server. It starts at 0, is overwritten from each response,
     * and is echoed back as the totalRecord parameter on the next request.
     */
    private int totalRecord = 0;

    /**
     * Guards every posted pd.dismiss call. onDestroy clears it, so results that arrive after the
     * activity is gone no longer touch the dialog.
     */
    private boolean progressShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain list, ll_myapply and rl_title_bar, because the lookups below
        // cast those views without null checks.
        setContentView(R.layout.activity_copytome);
        // The input method manager is kept for the list's touch listener and hideSoftKeyboard,
        // which both close the keyboard.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        myApplyListView = (CustomListView) findViewById(R.id.list);
        myApplyListView.setVerticalScrollBarEnabled(false);
        // A null divider removes the separator lines between rows. Together with the hidden
        // scrollbar this leaves row spacing to the row layouts.
        myApplyListView.setDivider(null);
        // Lets the list call onLoadMore by itself when scrolled to the end. The callback
        // registered below then fetches the next page.
        myApplyListView.setAutoLoadMore(true);
        // The adapter and the loaders share one list instance, so the appends made on the UI
        // thread are what the adapter shows after a refresh.
        myApplyAdapter = new WorkFlowListAdapter(this, myApplylist);
        myApplyListView.setAdapter(myApplyAdapter);
        myApplyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts the header row, so position 1 is the first adapter item and
                // position - 1 maps a tap to the matching entry in myApplylist.
                WorkFlowListItem myApply = myApplyAdapter.getItem(position-1);//去除头部
                // Nothing happens when the adapter resolves the position to no item.
                if (myApply != null) {
                    // A row with a real form id always opens the generic form web page, ahead of
                    // every type check below. optString gives empty text for a missing key, and
                    // Android's org.json gives the text "null" for a JSON null, so both count as
                    // having no form.
                    if (StringUtils.isNotEmpty(myApply.formId)&&!myApply.formId.equals("null")){
                        // The URL is built as base + h5/erp/workflowFormSelf/ + permissionId + ";"
                        // + businesskey. For example, permissionId "7" and businesskey "k" give
                        // base + h5/erp/workflowFormSelf/7;k. The return keeps the type branches
                        // from also firing.
                        SystemUtils.toActivity(CopyMeWorkActivity.this, myApply.getTypeId(), ChatSDK.getHttpOABaseUrl() + "h5/erp/workflowFormSelf/" + myApply.permissionId + ";" + myApply.businesskey);
                        return;
                    }
                    // Without a form id, the workflow type text read from attr1 selects a native
                    // detail screen. Each screen receives the whole item as the "appItem" extra
                    // and the type text as "title". The checks are exact text matches, tested in
                    // this order.
                    if (myApply.getTypeId().equals("请假流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowLeaveDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("加班流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowOverTimeDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("报销流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowCostDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("出差流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowTripDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("补卡流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowPatchCardDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("发文流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowSenderPaperDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("文件审批流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowReceivedPaperDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("文件办理流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowDoPaperDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("招聘申请流程")) {
                        // The screens from recruitment through payment come from the imported
                        // workflowdetail package. The earlier ones resolve without an import, so
                        // they belong to this activity's own package.
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowRecruitDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("入职流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowEntryJobDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("转正申请流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowRegularJobDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("离职流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowLeaveJobDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("调岗流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowTransferJobDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("用印流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowUseSealDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("开具流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowMakeProofDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("付款流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowPaymentDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("通用流程")) {
                        Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowCommonDetailActivity.class);
                        intent.putExtra("appItem", myApply);
                        intent.putExtra("title", myApply.getTypeId());
                        startActivity(intent);
                    } else if (myApply.getTypeId().equals("通用模板流程")) {
                        if (myApply.getSubTypeId().equals("1")) {
                            Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowUserDefineDetailActivity.class);
                            intent.putExtra("appItem", myApply);
                            intent.putExtra("title", "职称评定流程");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(CopyMeWorkActivity.this, WorkFlowUserDefineDetailActivity.class);
                            intent.putExtra("appItem", myApply);
                            intent.putExtra("title", "通用模板流程");
                            startActivity(intent);
                        }
                    } else if (myApply.getTypeId().equals("款项审核流程")) {
                        // These two review types open web pages keyed by the process instance id
                        // from getId, not by the business key.
                        SystemUtils.toActivity(CopyMeWorkActivity.this, "款项审核流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/paymentDetailEdit/" + myApply.getId());
                    } else if (myApply.getTypeId().equals("发票审核流程")) {
                        SystemUtils.toActivity(CopyMeWorkActivity.this, "发票审核流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/InvoiceDetail/" + myApply.getId());
                    } else if (myApply.getTypeId().equals("订单审核流程")) {
                        if (StringUtils.isNotEmpty(myApply.orderType)) {
                            // Each case passes its own title and detail path, with the business
                            // key appended. For example, orderType "2" with businesskey "k" opens
                            // base + h5/erp/purchaseOrderDetail/k.
                            switch (myApply.orderType) {
                                case "1":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "期初订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/initInToOrderDetail/" + myApply.businesskey);
                                    break;
                                case "2":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "采购订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseOrderDetail/" + myApply.businesskey);
                                    break;
                                case "3":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "采购退货流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseReturnOrderDetail/" + myApply.businesskey);
                                    break;
                                case "4":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "销售订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleOrderDetail/" + myApply.businesskey);
                                    break;
                                case "5":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "销售退货流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleReturnOrderDetail/" + myApply.businesskey);
                                    break;
                                case "6":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "销售退换流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleChangeOrderDetail/" + myApply.businesskey);
                                    break;
                                case "7":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "报损订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/reportLossOrderDetail/" + myApply.businesskey);
                                    break;
                                case "8":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "报溢订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/overFlowOrderDetail/" + myApply.businesskey);
                                    break;
                                case "9":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "调拨订单流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/dispatchOrderDetail/" + myApply.businesskey);
                                    break;
                                case "10":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "批号变更流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/batchChangeOrderDetail/" + myApply.businesskey);
                                    break;
                                case "11":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "生产计划流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/productPlanDetail/" + myApply.businesskey);
                                    break;
                                case "12":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "采购申请流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseApplyOrderDetail/" + myApply.businesskey);
                                    break;
                                case "13":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "采购入库流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseIntoOrderDetail/" + myApply.businesskey);
                                    break;
                                case "14":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "销售申请流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleRequestOrderDetail/" + myApply.businesskey);
                                    break;
                                case "15":
                                    SystemUtils.toActivity(CopyMeWorkActivity.this, "销售出库流程", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleOutOrderDetail/" + myApply.businesskey);
                                    break;
                            }
                        }
                    } else {
                        // Any other type text, including types with no branch above, falls back to
                        // the same form page as the form-id branch, built from permissionId and
                        // businesskey.
                        SystemUtils.toActivity(CopyMeWorkActivity.this, myApply.getTypeId(), ChatSDK.getHttpOABaseUrl() + "h5/erp/workflowFormSelf/" + myApply.permissionId + ";" + myApply.businesskey);
                    }
                }
            }
        });

        // Touching the list closes the soft keyboard. Returning false leaves the touch unconsumed,
        // so the list still scrolls, clicks and triggers load-more as usual.
        myApplyListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard is only hidden when the window's soft input mode differs from
                // SOFT_INPUT_STATE_HIDDEN and some view holds focus, because
                // hideSoftInputFromWindow needs that view's window token.
                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });
        // Load-more callback. It fetches the next page on a new thread so the network call stays
        // off the UI thread. Whatever the outcome, it then posts onLoadMoreComplete to the UI
        // thread, so the list leaves its loading state and can ask again.
        myApplyListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
                                              @Override
                                              public void onLoadMore() {
                                                  new Thread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          // The request carries the current pageNum, pageSize
                                                          // and totalRecord as name-value pairs. These are
                                                          // instance fields, so the values sent reflect the
                                                          // last page that parsed fully.
                                                          List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                                          params.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
                                                          params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
                                                          params.add(new BasicNameValuePair("totalRecord", String.valueOf(totalRecord)));

                                                          // The call returns on this worker thread. getState
                                                          // picks between parsing the body held in jsonObject
                                                          // and simply ending the load.
                                                          HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getCopyToMeByPage", params, false);

                                                          if (requestionState.getState()) {

                                                              // The body is expected as obj.list, holding
                                                              // totalRecord and a results array. Any JSON error
                                                              // inside this try drops the whole page: nothing is
                                                              // appended, pageNum stays put, and only the
                                                              // load-complete call runs.
                                                              try {
                                                                  JSONObject obj = requestionState.jsonObject.getJSONObject("obj");
                                                                  JSONObject list = obj
                                                                          .getJSONObject("list");
                                                                  // totalRecord is written before the rows are parsed,
                                                                  // so it changes even when a later row makes the page
                                                                  // fail.
                                                                  totalRecord = list.getInt("totalRecord");
                                                                  JSONArray results = list
                                                                          .getJSONArray("results");
                                                                  // Rows collect in a local list and reach the UI
                                                                  // thread only after every row parsed, so a partly
                                                                  // parsed page never shows.
                                                                  List<WorkFlowListItem> myStartlist = new ArrayList<WorkFlowListItem>();

                                                                  for (int i = 0; i < results.length(); i++) {
                                                                      // Each getString below throws if its key is absent,
                                                                      // which abandons the page. Keys read only into
                                                                      // locals, such as assignee, attr2, attr3 and
                                                                      // isNeedReview, must still be present. Keys read
                                                                      // with optString, such as formId,
                                                                      // processDetailTypeName, orderType and businesskey,
                                                                      // fall back to empty text instead.
                                                                      JSONObject rowQC = (JSONObject) results.get(i);

                                                                      String processInstanceId = rowQC.getString("processinstanceid");
                                                                      String workflowType = rowQC.getString("workflow_type");
                                                                      String formId = rowQC.optString("formId");
                                                                      // attr1 carries the workflow type text that selects
                                                                      // both the per-type fields below and the detail
                                                                      // screen on tap.
                                                                      String typeId = rowQC.getString("attr1");
                                                                      String presentationsubject = rowQC
                                                                              .getString("presentationsubject");
                                                                      String name = rowQC
                                                                              .getString("name");
                                                                      String description = rowQC
                                                                              .getString("description");
                                                                      // reason is optional: if it is missing, the empty
                                                                      // text stays and the row still parses. The separate
                                                                      // try blocks that follow apply the same rule to
                                                                      // addresses, times, cost and day.
                                                                      String reason = "";
                                                                      try {
                                                                          reason = rowQC
                                                                                  .getString("reason");
                                                                      } catch (Exception e) {
                                                                      }
                                                                      String processDetailType = rowQC
                                                                              .getString("processDetailType");
                                                                      String processDetailTypeName = rowQC
                                                                              .optString("processDetailTypeName");
                                                                      // getInt accepts a JSON number or numeric text;
                                                                      // anything else throws and drops the page.
                                                                      Integer status = rowQC.getInt("status");
                                                                      String isAllFinished = rowQC
                                                                              .getString("isAllFinished");
                                                                      String createTimeStr = rowQC
                                                                              .getString("createtime");
                                                                      String creator = rowQC.getString("creator");
                                                                      String assignee = rowQC.getString("assignee");
                                                                      String approver = rowQC.getString("approver");
                                                                      String taskId = rowQC.getString("taskid");
                                                                      String attr2 = rowQC.getString("attr2");
                                                                      String attr3 = rowQC.getString("attr3");
                                                                      String isNeedReview = rowQC
                                                                              .getString("isNeedReview");
                                                                      String orderType = rowQC.optString("orderType");
                                                                      String businesskey = rowQC.optString("businesskey");
                                                                      String startAddress = "";
                                                                      String destAddress = "";
                                                                      String startTime = "";
                                                                      String endTime = "";
                                                                      String cost = "";
                                                                      String day = "";
                                                                      String copyTo = "";
                                                                      List<VarEntity> varList = new ArrayList<VarEntity>();

                                                                      // Both addresses share one try. If startAddress
                                                                      // exists but destAddress is missing, startAddress
                                                                      // keeps its value and destAddress stays empty. If
                                                                      // startAddress is missing, both stay empty even when
                                                                      // destAddress exists. The start and end times below
                                                                      // behave the same way.
                                                                      try {
                                                                          startAddress = rowQC
                                                                                  .getString("startAddress");
                                                                          destAddress = rowQC
                                                                                  .getString("destAddress");
                                                                      } catch (Exception e) {
                                                                      }

                                                                      try {
                                                                          startTime = rowQC
                                                                                  .getString("startTime");
                                                                          endTime = rowQC
                                                                                  .getString("endTime");
                                                                      } catch (Exception e) {
                                                                      }
                                                                      try {
                                                                          cost = rowQC.getString("cost");
                                                                      } catch (Exception e) {
                                                                      }

                                                                      try {
                                                                          day = rowQC
                                                                                  .getString("day");
                                                                      } catch (Exception e) {
                                                                      }

                                                                      // copyto is read without a fallback, unlike the
                                                                      // optional fields above, so a row without it fails
                                                                      // the page.
                                                                      copyTo = rowQC
                                                                              .getString("copyto");
                                                                      // varList is optional. A missing array, or an entry
                                                                      // lacking any of the seven VAR_ keys, stops filling
                                                                      // at that point, while entries added before it stay
                                                                      // in the list.
                                                                      try {
                                                                          JSONArray varListArr = rowQC
                                                                                  .getJSONArray("varList");

                                                                          for (int j = 0; j < varListArr.length(); j++) {
                                                                              JSONObject maar = (JSONObject) varListArr.get(j);
                                                                              VarEntity item = new VarEntity();
                                                                              item.VAR_KEY = maar
                                                                                      .getString("VAR_KEY");
                                                                              item.VAR_NAME = maar
                                                                                      .getString("VAR_NAME");
                                                                              item.VAR_TYPE = maar
                                                                                      .getString("VAR_TYPE");
                                                                              item.VAR_DESCRIPTION = maar
                                                                                      .getString("VAR_DESCRIPTION");
                                                                              item.VAR_VALUE = maar
                                                                                      .getString("VAR_VALUE");
                                                                              item.VAR_ISDESCRIPTION = maar
                                                                                      .getString("VAR_ISDESCRIPTION");
                                                                              item.VAR_ISNOTEMPTY = maar
                                                                                      .getString("VAR_ISNOTEMPTY");
                                                                              varList.add(item);
                                                                          }
                                                                      } catch (Exception ex) {

                                                                      }

                                                                      // attach holds comma-separated attachment names. A
                                                                      // missing or JSON-null key, or an empty value, gives
                                                                      // no attachments. For example, "a,b" gives two
                                                                      // entries, and because String.split drops trailing
                                                                      // empty parts, "a,b," also gives two.
                                                                      List<String> attachments = new ArrayList<String>();
                                                                      String attach="";
                                                                      if (!rowQC.isNull("attach")) {
                                                                          attach = rowQC.optString("attach");
                                                                          if (!StringUtils.isEmpty(attach)) {
                                                                              String attachs[] = attach
                                                                                      .split(",");
                                                                              for (int j = 0; j < attachs.length; j++) {
                                                                                  attachments.add(attachs[j]);
                                                                              }
                                                                          }

                                                                      }

                                                                      WorkFlowListItem myApply = new WorkFlowListItem();
                                                                      // The raw attach text is stored alongside the split
                                                                      // list.
                                                                      myApply.attach=attach;
                                                                      // permissionId takes the workflow_type value. The
                                                                      // tap handler places it before the ";" in the form
                                                                      // page URL.
                                                                      myApply.permissionId = workflowType;
                                                                      myApply.formId = formId;
                                                                      myApply.setTitle(presentationsubject);
                                                                      myApply.setId(processInstanceId);
                                                                      myApply.setTaskId(taskId);
                                                                      myApply.setTypeId(typeId);
                                                                      myApply.setApprovalUserId(approver);
                                                                      myApply.setDescription(description);
                                                                      // attach1 is split the same way into the second
                                                                      // attachment list.
                                                                      List<String> attachments1 = new ArrayList<String>();
                                                                      if (!rowQC.isNull("attach1")) {
                                                                          String attach1 = rowQC.optString("attach1");
                                                                          if (!StringUtils.isEmpty(attach1)) {
                                                                              String attachs1[] = attach1.split(",");
                                                                              for (int j = 0; j < attachs1.length; j++) {
                                                                                  attachments1.add(attachs1[j]);
                                                                              }
                                                                          }
                                                                      }
                                                                      myApply.setAttachments1(attachments1);
                                                                      myApply.setCreateUserId(creator);
                                                                      // The copyto value is stored as the notify user id.
                                                                      myApply.setNotifyUserId(copyTo);
                                                                      myApply.setAttachments(attachments);
                                                                      myApply.varList = varList;

                                                                      // Per-type fields: each branch copies the fields of
                                                                      // one workflow type, and the date branches convert
                                                                      // texts to epoch milliseconds through DateUtils.
                                                                      // Types without a branch keep only the common fields
                                                                      // set above.
                                                                      if (typeId.equals("报销流程")) {
                                                                          myApply.reason = reason;
                                                                          myApply.setCost(cost);
                                                                          myApply.setSubTypeId(processDetailType);
                                                                          myApply.setSubTypeName(processDetailTypeName);
                                                                      } else if (typeId.equals("加班流程")) {
                                                                          myApply.reason = reason;
                                                                          // Overtime and leave rows keep the day count in the
                                                                          // cost field.
                                                                          myApply.setCost(day);
                                                                          // The pattern yyyy-MM-dd HH:mm needs a date and a
                                                                          // time to the minute. The parsed Date is stored as
                                                                          // milliseconds through getTime.
                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setStartTime(d_StartTime.getTime());
                                                                          java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setEndTime(d_EndTime.getTime());
                                                                      } else if (typeId.equals("请假流程")) {
                                                                          myApply.setCost(day);
                                                                          myApply.setSubTypeId(processDetailType);
                                                                          myApply.reason = reason;
                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setStartTime(d_StartTime.getTime());
                                                                          java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setEndTime(d_EndTime.getTime());
                                                                      } else if (typeId.equals("补卡流程")) {
                                                                          myApply.reason = reason;
                                                                          // Card-patch rows carry the date in day and only
                                                                          // clock times in startTime and endTime. The two are
                                                                          // joined with a space to fit the yyyy-MM-dd HH:mm
                                                                          // pattern.
                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(day + " " + startTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setStartTime(d_StartTime.getTime());
                                                                          java.util.Date d_EndTime = DateUtils.StringToDate(day + " " + endTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setEndTime(d_EndTime.getTime());
                                                                      } else if (typeId.equals("出差流程")) {
                                                                          myApply.reason = reason;
                                                                          myApply.setCost(cost);
                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setStartTime(d_StartTime.getTime());
                                                                          java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setEndTime(d_EndTime.getTime());
                                                                          // Only travel rows copy the start and destination
                                                                          // addresses read earlier.
                                                                          myApply.setStartAddress(startAddress);
                                                                          myApply.setDestAddress(destAddress);
                                                                      } else if (typeId.equals("发文流程")) {
                                                                          // Issued-document rows require fileNumber, title,
                                                                          // security, urgency, remark and file. remark
                                                                          // replaces the reason read earlier, and the single
                                                                          // file name is wrapped in a one-entry files list.
                                                                          String fileno = rowQC.getString("fileNumber");
                                                                          String filetitle = rowQC.getString("title");
                                                                          String secrettype = rowQC.getString("security");
                                                                          String responsetype = rowQC.getString("urgency");
                                                                          reason = rowQC.getString("remark");
                                                                          String file = rowQC.getString("file");
                                                                          myApply.fileno = fileno;
                                                                          myApply.filetitle = filetitle;
                                                                          myApply.secrettype = secrettype;
                                                                          myApply.responsetype = responsetype;
                                                                          myApply.reason = reason;
                                                                          myApply.file = file;
                                                                          List<String> files = new ArrayList<String>();
                                                                          files.add(file);
                                                                          myApply.setFiles(files);
                                                                      } else if (typeId.equals("文件审批流程")) {
                                                                          // Approval-file and handling-file rows need the same
                                                                          // four document keys but keep the optional reason,
                                                                          // and also parse start and end times to the minute.
                                                                          String fileno = rowQC.getString("fileNumber");
                                                                          String filetitle = rowQC.getString("title");
                                                                          String secrettype = rowQC.getString("security");
                                                                          String responsetype = rowQC.getString("urgency");
                                                                          myApply.fileno = fileno;
                                                                          myApply.filetitle = filetitle;
                                                                          myApply.secrettype = secrettype;
                                                                          myApply.responsetype = responsetype;
                                                                          myApply.reason = reason;
                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setStartTime(d_StartTime.getTime());
                                                                          java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setEndTime(d_EndTime.getTime());
                                                                      } else if (typeId.equals("文件办理流程")) {
                                                                          String fileno = rowQC.getString("fileNumber");
                                                                          String filetitle = rowQC.getString("title");
                                                                          String secrettype = rowQC.getString("security");
                                                                          String responsetype = rowQC.getString("urgency");
                                                                          myApply.fileno = fileno;
                                                                          myApply.filetitle = filetitle;
                                                                          myApply.secrettype = secrettype;
                                                                          myApply.responsetype = responsetype;
                                                                          myApply.reason = reason;
                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setStartTime(d_StartTime.getTime());
                                                                          java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                                                          myApply.setEndTime(d_EndTime.getTime());
                                                                      } else if (typeId.equals("招聘申请流程")) {
                                                                          String job = rowQC.getString("job");
                                                                          String jobRequirement = rowQC.getString("jobRequirement");
                                                                          myApply.job = job;
                                                                          myApply.jobRequirement = jobRequirement;
                                                                          // Recruitment, onboarding, regularisation and
                                                                          // payment rows use the day-only yyyy-MM-dd pattern.
                                                                          java.util.Date startTimes = DateUtils.StringToDate(startTime, "yyyy-MM-dd");
                                                                          myApply.setStartTime(startTimes.getTime());
                                                                          java.util.Date endTimes = DateUtils.StringToDate(endTime, "yyyy-MM-dd");
                                                                          myApply.setEndTime(endTimes.getTime());
                                                                      } else if (typeId.equals("入职流程")) {
                                                                          String entrydate = rowQC.getString("entrydate");
                                                                          String entryname = rowQC.getString("entryname");
                                                                          String entryuserid = rowQC.getString("entryuserid");
                                                                          String entryroleid = rowQC.getString("entryroleid");
                                                                          String entryorgid = rowQC.getString("entryorgid");
                                                                          String entrystate = rowQC.getString("entrystate");
                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(entrydate, "yyyy-MM-dd");
                                                                          // The onboarding date is stored as epoch
                                                                          // milliseconds in entrydate. The other entry keys
                                                                          // are copied as text and are all required.
                                                                          myApply.entrydate = d_StartTime.getTime();
                                                                          myApply.entryname = entryname;
                                                                          myApply.entryuserid = entryuserid;
                                                                          myApply.entryroleid = entryroleid;
                                                                          myApply.entryorgid = entryorgid;
                                                                          myApply.entrystate = entrystate;
                                                                      } else if (typeId.equals("转正申请流程")) {
                                                                          String regularTime = rowQC.getString("regularTime");
                                                                          String understanding = rowQC.getString("understanding");
                                                                          String workSummary = rowQC.getString("workSummary");
                                                                          String companyRecommendation = rowQC.getString("companyRecommendation");
                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(regularTime, "yyyy-MM-dd");
                                                                          myApply.regularTime = d_StartTime.getTime();
                                                                          myApply.understanding = understanding;
                                                                          myApply.workSummary = workSummary;
                                                                          myApply.companyRecommendation = companyRecommendation;
                                                                      } else if (typeId.equals("离职流程")) {
                                                                          myApply.reason = reason;
                                                                      } else if (typeId.equals("调岗流程")) {
                                                                          // Transfer rows require userId and roleId.
                                                                          String userId = rowQC.getString("userId");
                                                                          String roleId = rowQC.getString("roleId");
                                                                          myApply.userId = userId;
                                                                          myApply.roleId = roleId;
                                                                          myApply.reason = reason;
                                                                      } else if (typeId.equals("用印流程")) {
                                                                          myApply.reason = reason;
                                                                      } else if (typeId.equals("开具流程")) {
                                                                          // Certificate rows carry their "type" key in the sub
                                                                          // type field.
                                                                          String cardType = rowQC.getString("type");
                                                                          myApply.setSubTypeId(cardType);
                                                                          myApply.reason = reason;
                                                                      } else if (typeId.equals("付款流程")) {
                                                                          String payReason = rowQC.getString("payReason");
                                                                          String payTotal = rowQC.getString("payTotal");
                                                                          String payMethod = rowQC.getString("payMethod");
                                                                          String payObject = rowQC.getString("payObject");
                                                                          String bank = rowQC.getString("bank");
                                                                          String bankAccount = rowQC.getString("bankAccount");
                                                                          myApply.payReason = payReason;
                                                                          // A payTotal that is not a number, such as empty
                                                                          // text, falls back to 0.0 instead of failing the
                                                                          // row. Numeric text like "1250.5" becomes 1250.5.
                                                                          try {
                                                                              myApply.payTotal = Double.parseDouble(payTotal);
                                                                          } catch (Exception e) {
                                                                              myApply.payTotal = 0.0;
                                                                          }
                                                                          myApply.payMethod = payMethod;
                                                                          myApply.payObject = payObject;
                                                                          myApply.bank = bank;
                                                                          myApply.bankAccount = bankAccount;
                                                                          myApply.reason = reason;

                                                                          java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd");
                                                                          myApply.setStartTime(d_StartTime.getTime());
                                                                          java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd");
                                                                          myApply.setEndTime(d_EndTime.getTime());
                                                                      } else if (typeId.equals("通用流程")) {
                                                                          myApply.reason = reason;
                                                                      } else if (typeId.equals("通用模板流程")) {
                                                                          // Template rows take their title from name instead
                                                                          // of presentationsubject. processDetailType becomes
                                                                          // the sub type that the tap handler tests for "1".
                                                                          myApply.setSubTypeId(processDetailType);
                                                                          myApply.setTitle(name);
                                                                          myApply.setDescription(description);
                                                                          myApply.reason = reason;

                                                                      }

                                                                      // The business key and order type feed the
                                                                      // order-review and form-page URLs on tap. Both are
                                                                      // empty text when absent.
                                                                      myApply.businesskey = businesskey;
                                                                      myApply.orderType = orderType;
                                                                      // createtime must be decimal text, or a number, of
                                                                      // epoch milliseconds. Wrapping it in a Date and
                                                                      // calling getTime returns the same value, so "1000"
                                                                      // stays 1000. Non-numeric text throws and drops the
                                                                      // page.
                                                                      myApply.setCreateTime(new java.util.Date(Long.parseLong(createTimeStr)).getTime());
                                                                      // Status 0 marks the item finished; every other
                                                                      // value counts as not finished.
                                                                      boolean isFinish = (status == 0) ? true : false;
                                                                      myApply.setFinish(isFinish);
                                                                      // Only the exact text "1" marks all steps as
                                                                      // finished.
                                                                      boolean allFinish = isAllFinished.equals("1") ? true : false;
                                                                      myApply.setAllFinish(allFinish);

                                                                      // Approvals start as an empty list; no approval
                                                                      // history is loaded on this screen.
                                                                      myApply.setApprovals(new ArrayList<>());

                                                                      myStartlist.add(myApply);
                                                                  }

                                                                  // The append and the adapter refresh are posted to
                                                                  // the UI thread, because the adapter's data may only
                                                                  // change there.
                                                                  CopyMeWorkActivity.this.runOnUiThread(new Runnable() {
                                                                      @Override
                                                                      public void run() {

                                                                          // setApplicationItems receives the same shared list,
                                                                          // and notifyDataSetChanged then redraws the rows.
                                                                          myApplylist.addAll(myStartlist);
                                                                          myApplyAdapter.setApplicationItems(myApplylist);
                                                                          myApplyAdapter.notifyDataSetChanged();
                                                                      }
                                                                  });

                                                                  // Runs on the worker thread after the append has
                                                                  // been posted, for example moving from 2 to 3. It is
                                                                  // reached only when the whole page parsed.
                                                                  pageNum++;
                                                              } catch (Exception ex) {
                                                              }
                                                              // Posted after both a successful parse and a parse
                                                              // failure, so the list always leaves its loading
                                                              // state.
                                                              CopyMeWorkActivity.this.runOnUiThread(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      myApplyListView.onLoadMoreComplete();
                                                                  }
                                                              });

                                                          } else {
                                                              // A failed request parses nothing and keeps pageNum,
                                                              // so the next load-more asks for the same page
                                                              // again.
                                                              CopyMeWorkActivity.this.runOnUiThread(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      myApplyListView.onLoadMoreComplete();
                                                                  }
                                                              });
                                                          }
                                                      }
                                                  }).start();
                                              }
                                          }
        );
        ll_myapply = (LinearLayout) findViewById(R.id.ll_myapply);
        // rl_title is the view showSearchBar hides and resetUI restores.
        rl_title = (RelativeLayout) findViewById(R.id.rl_title_bar);
        // Marks the dialog as still allowed to be dismissed; onDestroy clears this flag.
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(CopyMeWorkActivity.this);
        // The dialog cannot be cancelled by the user, so it blocks the screen until the first-page
        // thread dismisses it on the UI thread.
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        // First-page fetch. It sends the same request and parses rows the same way as onLoadMore,
        // but each posted UI step dismisses the progress dialog instead of completing a load-more.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
                params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
                params.add(new BasicNameValuePair("totalRecord", String.valueOf(totalRecord)));

                // pageNum is normally 1 on first entry, so a successful parse here leaves 2 for
                // the first load-more.
                HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getCopyToMeByPage", params, false);

                if (requestionState.getState()) {

                    try {
                        JSONObject obj = requestionState.jsonObject.getJSONObject("obj");
                        JSONObject list = obj
                                .getJSONObject("list");
                        // As in the load-more parser, totalRecord is written before the rows, and
                        // the whole block sits in one try, so any missing required key abandons
                        // the page.
                        totalRecord = list.getInt("totalRecord");
                        JSONArray results = list
                                .getJSONArray("results");
                        List<WorkFlowListItem> myStartlist = new ArrayList<WorkFlowListItem>();

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject rowQC = (JSONObject) results.get(i);

                            // The same required keys apply here: each getString throws if its key
                            // is absent. A failure leaves the row list as it was and pageNum
                            // unchanged.
                            String processInstanceId = rowQC.getString("processinstanceid");
                            String workflowType = rowQC.getString("workflow_type");
                            String formId = rowQC.optString("formId");
                            String presentationsubject = rowQC
                                    .getString("presentationsubject");
                            String name = rowQC
                                    .getString("name");
                            String description = rowQC
                                    .getString("description");
                            Integer status = rowQC.getInt("status");
                            String isAllFinished = rowQC
                                    .getString("isAllFinished");
                            String createTimeStr = rowQC
                                    .getString("createtime");
                            String creator = rowQC.getString("creator");

                            String assignee = rowQC.getString("assignee");
                            String taskId = rowQC.getString("taskid");
                            String typeId = rowQC.getString("attr1");
                            String attr2 = rowQC.getString("attr2");
                            String attr3 = rowQC.getString("attr3");
                            String isNeedReview = rowQC
                                    .getString("isNeedReview");
                            String orderType = "";
                            String businesskey = "";
                            // optString does not throw for a missing key, so orderType and
                            // businesskey come out as empty text when absent.
                            try {
                                orderType = rowQC
                                        .optString("orderType");
                                businesskey = rowQC
                                        .optString("businesskey");
                            } catch (Exception e) {
                            }
                            String startAddress = "";
                            String destAddress = "";
                            String startTime = "";
                            String endTime = "";
                            String cost = "";
                            String day = "";


                            try {
                                startAddress = rowQC
                                        .getString("startAddress");
                                destAddress = rowQC
                                        .getString("destAddress");
                            } catch (Exception e) {
                            }

                            try {
                                startTime = rowQC
                                        .getString("startTime");
                                endTime = rowQC
                                        .getString("endTime");
                            } catch (Exception e) {
                            }

                            try {
                                cost = rowQC
                                        .getString("cost");
                            } catch (Exception e) {
                            }

                            try {
                                day = rowQC
                                        .getString("day");
                            } catch (Exception e) {
                            }

                            // reason is optional, as in the load-more parser; a missing value
                            // keeps empty text.
                            String reason = "";
                            try {
                                reason = rowQC
                                        .getString("reason");
                            } catch (Exception e) {
                            }
                            // processDetailType is required for every row, even types that never
                            // use it.
                            String processDetailType = rowQC.getString("processDetailType");
                            String processDetailTypeName = rowQC
                                    .optString("processDetailTypeName");
                            String approver = rowQC.getString("approver");
                            // approver and copyto are required here too, and become the approval
                            // and notify user ids.
                            String copyTo = rowQC.getString("copyto");

                            // varList filling stops at the first missing array or bad entry, and
                            // earlier entries are kept.
                            List<VarEntity> varList = new ArrayList<VarEntity>();
                            try {

                                JSONArray varListArr = rowQC.getJSONArray("varList");
                                for (int j = 0; j < varListArr.length(); j++) {
                                    JSONObject maar = (JSONObject) varListArr.get(j);
                                    VarEntity item = new VarEntity();
                                    item.VAR_KEY = maar.getString("VAR_KEY");
                                    item.VAR_NAME = maar.getString("VAR_NAME");
                                    item.VAR_TYPE = maar.getString("VAR_TYPE");
                                    item.VAR_DESCRIPTION = maar.getString("VAR_DESCRIPTION");
                                    item.VAR_VALUE = maar.getString("VAR_VALUE");
                                    item.VAR_ISDESCRIPTION = maar.getString("VAR_ISDESCRIPTION");
                                    item.VAR_ISNOTEMPTY = maar.getString("VAR_ISNOTEMPTY");
                                    varList.add(item);
                                }
                            } catch (Exception ex) {

                            }

                            List<String> attachments = new ArrayList<String>();
                            String attach="";
                            // attach splitting matches the load-more parser: a missing, null or
                            // empty value gives no attachments.
                            if (!rowQC.isNull("attach")) {
                                attach = rowQC.optString("attach");
                                if (!StringUtils.isEmpty(attach)) {
                                    String attachs[] = attach
                                            .split(",");
                                    for (int j = 0; j < attachs.length; j++) {
                                        attachments.add(attachs[j]);
                                    }
                                }

                            }

                            WorkFlowListItem myApply = new WorkFlowListItem();
                            myApply.attach=attach;
                            myApply.permissionId = workflowType;
                            myApply.formId = formId;
                            myApply.setTitle(presentationsubject);
                            myApply.setId(processInstanceId);
                            myApply.setTaskId(taskId);
                            myApply.setTypeId(typeId);
                            myApply.setApprovalUserId(approver);
                            myApply.setDescription(description);
                            // The attachment lists are set in a different order than in
                            // onLoadMore, but the resulting item is the same.
                            myApply.setAttachments(attachments);
                            List<String> attachments1 = new ArrayList<String>();
                            if (!rowQC.isNull("attach1")) {
                                String attach1 = rowQC.optString("attach1");
                                if (!StringUtils.isEmpty(attach1)) {
                                    String attachs1[] = attach1.split(",");
                                    for (int j = 0; j < attachs1.length; j++) {
                                        attachments1.add(attachs1[j]);
                                    }
                                }
                            }
                            myApply.setAttachments1(attachments1);
                            myApply.setCreateUserId(creator);
                            myApply.setNotifyUserId(copyTo);
                            myApply.varList = varList;

                            // The per-type fields match the load-more branch one for one. Changing
                            // one parser without the other would make first-page and later-page
                            // items differ.
                            if (typeId.equals("报销流程")) {
                                myApply.reason = reason;
                                myApply.setCost(cost);
                                myApply.setSubTypeId(processDetailType);
                                myApply.setSubTypeName(processDetailTypeName);
                            } else if (typeId.equals("加班流程")) {
                                myApply.reason = reason;
                                myApply.setCost(day);
                                java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                myApply.setStartTime(d_StartTime.getTime());
                                java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                myApply.setEndTime(d_EndTime.getTime());
                            } else if (typeId.equals("请假流程")) {
                                myApply.setCost(day);
                                myApply.setSubTypeId(processDetailType);
                                myApply.reason = reason;
                                java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                myApply.setStartTime(d_StartTime.getTime());
                                java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                myApply.setEndTime(d_EndTime.getTime());
                            } else if (typeId.equals("补卡流程")) {
                                myApply.reason = reason;
                                // Card-patch dates are again joined with a space before parsing.
                                java.util.Date d_StartTime = DateUtils.StringToDate(day + " " + startTime, "yyyy-MM-dd HH:mm");
                                myApply.setStartTime(d_StartTime.getTime());
                                java.util.Date d_EndTime = DateUtils.StringToDate(day + " " + endTime, "yyyy-MM-dd HH:mm");
                                myApply.setEndTime(d_EndTime.getTime());
                            } else if (typeId.equals("出差流程")) {
                                myApply.reason = reason;
                                myApply.setCost(cost);
                                java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                myApply.setStartTime(d_StartTime.getTime());
                                java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                myApply.setEndTime(d_EndTime.getTime());
                                myApply.setStartAddress(startAddress);
                                myApply.setDestAddress(destAddress);
                            } else if (typeId.equals("发文流程")) {
                                String fileno = rowQC.getString("fileNumber");
                                String filetitle = rowQC.getString("title");
                                String secrettype = rowQC.getString("security");
                                String responsetype = rowQC.getString("urgency");
                                // The remark replaces reason for issued documents here as well.
                                reason = rowQC.getString("remark");
                                String file = rowQC.getString("file");
                                myApply.fileno = fileno;
                                myApply.filetitle = filetitle;
                                myApply.secrettype = secrettype;
                                myApply.responsetype = responsetype;
                                myApply.reason = reason;
                                myApply.file = file;
                                List<String> files = new ArrayList<String>();
                                files.add(file);
                                myApply.setFiles(files);
                            } else if (typeId.equals("文件审批流程")) {
                                String fileno = rowQC.getString("fileNumber");
                                String filetitle = rowQC.getString("title");
                                String secrettype = rowQC.getString("security");
                                String responsetype = rowQC.getString("urgency");
                                myApply.fileno = fileno;
                                myApply.filetitle = filetitle;
                                myApply.secrettype = secrettype;
                                myApply.responsetype = responsetype;
                                myApply.reason = reason;
                                java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                myApply.setStartTime(d_StartTime.getTime());
                                java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                myApply.setEndTime(d_EndTime.getTime());
                            } else if (typeId.equals("文件办理流程")) {
                                String fileno = rowQC.getString("fileNumber");
                                String filetitle = rowQC.getString("title");
                                String secrettype = rowQC.getString("security");
                                String responsetype = rowQC.getString("urgency");
                                myApply.fileno = fileno;
                                myApply.filetitle = filetitle;
                                myApply.secrettype = secrettype;
                                myApply.responsetype = responsetype;
                                myApply.reason = reason;
                                java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd HH:mm");
                                myApply.setStartTime(d_StartTime.getTime());
                                java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd HH:mm");
                                myApply.setEndTime(d_EndTime.getTime());
                            } else if (typeId.equals("招聘申请流程")) {
                                String job = rowQC.getString("job");
                                String jobRequirement = rowQC.getString("jobRequirement");
                                myApply.job = job;
                                myApply.jobRequirement = jobRequirement;
                                java.util.Date startTimes = DateUtils.StringToDate(startTime, "yyyy-MM-dd");
                                myApply.setStartTime(startTimes.getTime());
                                java.util.Date endTimes = DateUtils.StringToDate(endTime, "yyyy-MM-dd");
                                myApply.setEndTime(endTimes.getTime());
                            } else if (typeId.equals("入职流程")) {
                                String entrydate = rowQC.getString("entrydate");
                                String entryname = rowQC.getString("entryname");
                                String entryuserid = rowQC.getString("entryuserid");
                                String entryroleid = rowQC.getString("entryroleid");
                                String entryorgid = rowQC.getString("entryorgid");
                                String entrystate = rowQC.getString("entrystate");
                                java.util.Date d_StartTime = DateUtils.StringToDate(entrydate, "yyyy-MM-dd");
                                myApply.entrydate = d_StartTime.getTime();
                                myApply.entryname = entryname;
                                myApply.entryuserid = entryuserid;
                                myApply.entryroleid = entryroleid;
                                myApply.entryorgid = entryorgid;
                                myApply.entrystate = entrystate;
                            } else if (typeId.equals("转正申请流程")) {
                                String regularTime = rowQC.getString("regularTime");
                                String understanding = rowQC.getString("understanding");
                                String workSummary = rowQC.getString("workSummary");
                                String companyRecommendation = rowQC.getString("companyRecommendation");
                                java.util.Date d_StartTime = DateUtils.StringToDate(regularTime, "yyyy-MM-dd");
                                myApply.regularTime = d_StartTime.getTime();
                                myApply.understanding = understanding;
                                myApply.workSummary = workSummary;
                                myApply.companyRecommendation = companyRecommendation;
                            } else if (typeId.equals("离职流程")) {
                                myApply.reason = reason;
                            } else if (typeId.equals("调岗流程")) {
                                String userId = rowQC.getString("userId");
                                String roleId = rowQC.getString("roleId");
                                myApply.userId = userId;
                                myApply.roleId = roleId;
                                myApply.reason = reason;
                            } else if (typeId.equals("用印流程")) {
                                myApply.reason = reason;
                            } else if (typeId.equals("开具流程")) {
                                String cardType = rowQC.getString("type");
                                myApply.setSubTypeId(cardType);
                                myApply.reason = reason;
                            } else if (typeId.equals("付款流程")) {
                                String payReason = rowQC.getString("payReason");
                                String payTotal = rowQC.getString("payTotal");
                                String payMethod = rowQC.getString("payMethod");
                                String payObject = rowQC.getString("payObject");
                                String bank = rowQC.getString("bank");
                                String bankAccount = rowQC.getString("bankAccount");
                                myApply.payReason = payReason;
                                try {
                                    // The same 0.0 fallback applies for a payTotal that is not a
                                    // number.
                                    myApply.payTotal = Double.parseDouble(payTotal);
                                } catch (Exception e) {
                                    myApply.payTotal = 0.0;
                                }
                                myApply.payMethod = payMethod;
                                myApply.payObject = payObject;
                                myApply.bank = bank;
                                myApply.bankAccount = bankAccount;
                                myApply.reason = reason;

                                java.util.Date d_StartTime = DateUtils.StringToDate(startTime, "yyyy-MM-dd");
                                myApply.setStartTime(d_StartTime.getTime());
                                java.util.Date d_EndTime = DateUtils.StringToDate(endTime, "yyyy-MM-dd");
                                myApply.setEndTime(d_EndTime.getTime());
                            } else if (typeId.equals("通用流程")) {
                                myApply.reason = reason;
                            } else if (typeId.equals("通用模板流程")) {
                                myApply.setSubTypeId(processDetailType);
                                myApply.setTitle(name);
                                myApply.setDescription(description);
                                myApply.reason = reason;

                            }
                            myApply.businesskey = businesskey;
                            myApply.orderType = orderType;
                            // createtime must be numeric here too.
                            myApply.setCreateTime(new java.util.Date(Long.parseLong(createTimeStr)).getTime());
                            boolean isFinish = (status == 0) ? true : false;
                            myApply.setFinish(isFinish);
                            boolean allFinish = isAllFinished.equals("1") ? true : false;
                            myApply.setAllFinish(allFinish);

                            myApply.setApprovals(new ArrayList<>());

                            // The row is added to the local batch only after every field parsed.
                            myStartlist.add(myApply);
                        }

                        // On success, the rows are appended and the dialog is dismissed in one UI
                        // step. The progressShow check skips the dismissal once onDestroy has run.
                        CopyMeWorkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                myApplylist.addAll(myStartlist);
                                myApplyAdapter.setApplicationItems(myApplylist);
                                myApplyAdapter.notifyDataSetChanged();
                                if (!progressShow) return;
                                pd.dismiss();
                            }
                        });

                        // pageNum moves on only after a full parse.
                        pageNum++;
                    } catch (Exception ex) {
                    }
                    // Posted after both success and parse failure, so the dialog also closes when
                    // the page threw. On success it is already hidden, and dismissing a hidden
                    // dialog has no effect.
                    CopyMeWorkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!progressShow) return;
                            pd.dismiss();
                        }
                    });

                } else {
                    // A failed request only closes the dialog. The list stays as it was and
                    // pageNum is unchanged, so the first load-more retries page 1.
                    CopyMeWorkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!progressShow) return;
                            pd.dismiss();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Closes the soft keyboard under the same condition as the list's touch listener: the soft
     * input mode differs from SOFT_INPUT_STATE_HIDDEN, and a focused view exists whose window
     * token can be passed to the input method manager.
     */
    void hideSoftKeyboard() {
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 隐藏弹出窗体
     */
    private void dismissPopupWindow() {
        // The null and showing checks make this a no-op when no popup exists or it is already
        // hidden.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 获取手机系统的状态栏的高度
     */
    private void getStatusBarHeight() {
        Rect frame = new Rect();
        // The visible display frame leaves out the status bar, so its top edge equals the bar's
        // height in pixels. For example, a 72-pixel bar gives 72.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
    }

    /**
     * 上移隐藏标题栏并显示搜索弹窗
     */

    private void showSearchBar() {
        // The status bar height is refreshed on every opening, so the popup lands just under the
        // bar.
        getStatusBarHeight();

        // The title bar's height is read at opening time, so the bar must already be laid out for
        // the slide distance to be non-zero.
        moveHeight = rl_title.getHeight();
        // Slides the content up by the title height over 300 ms, from y 0 to -moveHeight. A
        // 120-pixel title bar gives a slide to -120.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -moveHeight);
        animation.setDuration(300);
        ll_myapply.startAnimation(animation);
        // The listener is attached right after startAnimation, before the next frame runs the
        // animation, so its end callback still fires.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end, a zero-offset animation replaces the finished slide and the title
                // bar becomes GONE. The layout then moves the content up by the same height,
                // matching where the slide stopped.
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                ll_myapply.setAnimation(translateAnimation);
                rl_title.setVisibility(View.GONE);
                // Negative top padding of moveHeight keeps the title collapsed; resetUI sets it
                // back to 0.
                rl_title.setPadding(0, -moveHeight, 0, 0);
                // The popup is placed at x 0 and statusBarHeight pixels from the top, where the
                // title bar used to start. It is anchored to ll_myapply's window.
                popupWindow.showAtLocation(ll_myapply, Gravity.CLIP_VERTICAL, 0, statusBarHeight);
            }
        });

    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id: the query view opens the search bar, the popup's cancel text
        // closes the popup, and the error row opens the system settings.
        switch (v.getId()) {
            case R.id.query:
                showSearchBar();
                break;
            case R.id.popup_window_tv_cancel:
                dismissPopupWindow();
                break;
            case R.id.rl_error_item:
                Intent intent;
                // API levels above 10 use the settings action. Older levels start the settings
                // activity by its explicit component with a VIEW action.
                if (Build.VERSION.SDK_INT > 10) {
                    intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.Settings");
                    intent.setComponent(component);
                    intent.setAction("android.intent.action.VIEW");
                }
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case 0:
                break;
            default:
                break;
        }
    }


    @Override
    public void onDismiss() {
        // As the popup's dismiss listener, brings the title bar and content back whenever the
        // popup closes.
        resetUI();
    }

    private void resetUI() {
        // Reverses showSearchBar: the title gets its padding back and becomes visible, then the
        // content slides from -moveHeight down to 0 over 300 ms. This relies on moveHeight still
        // holding the height captured at opening.
        rl_title.setPadding(0, 0, 0, 0);
        rl_title.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -moveHeight, Animation.ABSOLUTE, 0);
        animation.setDuration(300);
        ll_myapply.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end, a zero-offset animation replaces the finished slide, and the padding
                // is cleared once more, so the title stays in its normal place.
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                ll_myapply.setAnimation(translateAnimation);
                rl_title.setPadding(0, 0, 0, 0);
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so dismiss calls posted later by a still-running
        // first-page thread are skipped.
        progressShow = false;
        super.onDestroy();

    }
}
