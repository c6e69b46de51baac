/*
 * Lets a user fill in a leave request (type, start and end time, day count, reason, one approver
 * and any number of people to notify) and posts it to the OA workflow service. On creation it
 * loads the allowed approvers on a background thread and preselects the first. The approvals and
 * notifies lists hold account strings and are read directly by the two GridAdapter instances, so
 * every change to a list must be followed by notifyDataSetChanged on the matching adapter. Taps
 * are routed through onClick, which opens a picker or calls submitApp; submitApp validates the
 * form, sends it, and closes the screen on success. The progressShow flag is shared by both
 * network calls and onDestroy, and decides whether a finished request may still touch its dialog.
 */
package com.cytenix.chatoa4government.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.dialog.CommonDialog;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.cytenix.chatoa4government.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveWorkFlowCreateActivity extends BaseActivity  implements View.OnClickListener{

    private EditText dayEditText;
    private EditText reasonEditText;
    private TextView titleTextView;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView leaveTypeEditText;
    GridView gvApproval;
    GridView gvRelate;
    GridAdapter approvalAdapter;
    GridAdapter relateAdapter;
    /**
     * One Calendar is reused for every pick. Each pick overwrites year, month, day, hour and
     * minute, but seconds and milliseconds keep whatever getInstance gave at construction.
     */
    private Calendar currentDate = Calendar.getInstance();
    /**
     * A value of 0 means "not picked yet"; submitApp tests for 0. Only the displayed text of the
     * time field is sent to the server, not this number.
     */
    private long startTime = 0;
    private long endTime = 0;

    private String title;
    private InputMethodManager inputMethodManager;
    private boolean isLoading = false;

    /**
     * Maps each display label to the code sent as the "type" parameter. The keys must match the
     * labels offered in selectLeaveType exactly, because submitApp looks up the TextView's text.
     * Any text that is not a key gives null and fails the type check.
     */
    private Map<String,String> leaveTypeMap = new HashMap<String, String>(){{
        put("年假","nj");
        put("调休","tx");
        put("病假","bj");
        put("事假","shij");
        put("生育假","syj");
        put("婚假","hj");
        put("工伤假","gsj");
        put("丧假","sangj");
    }};

    /**
     * Account strings in display order. Both the approver grid and the comma-joined "approver"
     * parameter read this list directly.
     */
    private List<String> approvals = new ArrayList<String>();// 审批人
    private List<String> notifies = new ArrayList<String>();//抄送
    /**
     * Replaced as a whole by the loader thread once parsing finishes. Until then it is empty, so
     * the approver picker in showApprovalDialog shows no rows.
     */
    private List<User> mApproverList = new ArrayList<User>();//审批人

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views. initViews must also create
        // approvalAdapter before getApproverList starts, because the loader's UI callback calls
        // approvalAdapter.notifyDataSetChanged.
        setContentView(R.layout.activity_workflow_leave_create);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        initViews();
        initListener();
        getApproverList();
    }

    private boolean progressShow;
    /**
     * Loads the allowed approvers from the server in the background. Only ids the local ChatSDK
     * can resolve to a User are kept, so unknown ids drop out silently. The dialog here cannot be
     * cancelled, so progressShow stays true until onDestroy and every path below dismisses it.
     */
    private void getApproverList(){
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(LeaveWorkFlowCreateActivity.this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

                // No parameters are sent; the response state decides which of the three dismissal
                // paths runs.
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", params, false);

                if(state.getState()) {
                    try {
                        // Expects a JSON array under "obj" whose elements are objects with an "id"
                        // key. A missing key or a non-object element throws, which falls to the
                        // catch and leaves mApproverList as it was.
                        JSONArray array = state.jsonObject.getJSONArray("obj");

                        List<User> approvers = new ArrayList<>();
                        for(int i = 0; i < array.length(); i++){
                            JSONObject object = (JSONObject) array.get(i);
                            String userId = object.getString("id");
                            User user = ChatSDK.Instance().getUserByUserId(userId);
                            if(user != null){
                                approvers.add(user);
                            }
                        }
                        // Assigned only after the whole loop has finished, so a response that
                        // fails halfway through never exposes a partial list.
                        mApproverList = approvers;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // preselect the first approver, if any
                                User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if(user != null){
                                    approvals.add(user.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }

                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                            }
                        });

                    }catch (Exception e){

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
                }else {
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

    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        tvStartTime = (TextView) findViewById(R.id.tv_leave_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_leave_end_time);
        dayEditText = (EditText) findViewById(R.id.edt_leave_day);
        reasonEditText = (EditText) findViewById(R.id.edt_leave_reason);
        leaveTypeEditText = (TextView) findViewById(R.id.tv_leavetype);
        gvApproval = (GridView) findViewById(R.id.gv_approval);
        // A transparent selector removes the default highlight when a grid cell is pressed.
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
        approvalAdapter = new GridAdapter(this,true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Tapping an approver cell asks for confirmation before deleting it. The final
                // position captured here is the index removed from approvals.
                AlertDialog dialog = new AlertDialog.Builder(LeaveWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        approvals.remove(position);
                        // The adapter reads approvals itself, so this call is all that is needed
                        // to redraw the grid after the removal.
                        approvalAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                dialog.setCanceledOnTouchOutside(true);
            }
        });
        relateAdapter = new GridAdapter(this,false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Same confirm-and-delete flow as the approver grid, applied to notifies and
                // relateAdapter.
                AlertDialog dialog = new AlertDialog.Builder(LeaveWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifies.remove(position);
                        relateAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                dialog.setCanceledOnTouchOutside(true);
            }
        });
        titleTextView.setText(title);
    }

    private void initListener(){
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        leaveTypeEditText.setOnClickListener(this);
        findViewById(R.id.tv_leave_cancel).setOnClickListener(this);
        findViewById(R.id.tv_leave_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
    }

    /**
     * Shows a date and time dialog. The view id decides which field receives the result: start
     * time or end time. Any other id updates currentDate but stores nothing.
     */
    public void selectDate(final int id) {
        final CommonDialog dialog = new CommonDialog(this,
                R.style.AiTheme_Light);
        dialog.setContentView(R.layout.date_time_select);
        dialog.init(this);

        final DatePicker datePicker = (DatePicker) dialog
                .findViewById(R.id.datePicker);
        final com.cytenix.chatoa4government.widget.TimePicker timePicker = (com.cytenix.chatoa4government.widget.TimePicker) dialog
                .findViewById(R.id.timePicker);
        Button btnGetTime = (Button) dialog.findViewById(R.id.get_time_btn);
        btnGetTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling first is harmless, because the picker references are still valid when
                // their values are read below.
                dialog.cancel();
                currentDate.set(Calendar.YEAR, datePicker.getYear());
                currentDate.set(Calendar.MONTH, datePicker.getMonth());
                currentDate.set(Calendar.DATE, datePicker.getDay());
                currentDate.set(Calendar.HOUR_OF_DAY,
                        timePicker.getHourOfDay());
                currentDate.set(Calendar.MINUTE, timePicker.getMinute());
                if(id == R.id.tv_leave_start_time){
                    startTime = currentDate.getTimeInMillis();
                    // The formatted text set here is the value submitApp later sends as beginTime.
                    // startTime itself only records that a choice was made.
                    tvStartTime.setText(StringUtils.timeString(startTime));
                }else if(id == R.id.tv_leave_end_time){
                    endTime = currentDate.getTimeInMillis();
                    tvEndTime.setText(StringUtils.timeString(endTime));
                }
            }
        });

        dialog.show();
    }

    /**
     * Item 0 is only highlighted at first. The TextView changes only when an item is actually
     * tapped, so pressing cancel leaves the previous text in place.
     */
    public void selectLeaveType(int id) {
        final String[] leaveTypes = {"年假","调休","病假","事假","生育假","婚假","工伤假","丧假"};
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("请选择请假类型")
                .setSingleChoiceItems(leaveTypes, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                leaveTypeEditText.setText(leaveTypes[which]);

                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", null).show();
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Checks run in a fixed order: day count, type, start, end, reason, approver. The first
     * failure shows a toast and returns before any dialog or thread is created.
     */
    private void submitApp(){
        if(!StringUtils.isNumeric(dayEditText.getText().toString())){
            Toast.makeText(LeaveWorkFlowCreateActivity.this, "请假天数请输入数字", Toast.LENGTH_SHORT).show();
            return;
        }
        // The text is resolved through leaveTypeMap, so a label that was never chosen from the
        // list produces a null code and stops here.
        if(StringUtils.isEmpty(leaveTypeMap.get(leaveTypeEditText.getText().toString()))){
            Toast.makeText(LeaveWorkFlowCreateActivity.this, "请选择请假类型", Toast.LENGTH_SHORT).show();
            return;
        }
        if(startTime == 0){
            Toast.makeText(LeaveWorkFlowCreateActivity.this, "请选择请假开始时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if(endTime == 0){
            Toast.makeText(LeaveWorkFlowCreateActivity.this, "请选择请假结束时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if(StringUtils.isEmpty(reasonEditText.getText().toString())){
            Toast.makeText(LeaveWorkFlowCreateActivity.this, "请填写请假原因", Toast.LENGTH_SHORT).show();
            return;
        }
        if(approvals.size() == 0){
            Toast.makeText(LeaveWorkFlowCreateActivity.this, "请选择审批人", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the dialog is shown, so a cancel that arrives later can switch it back to
        // false.
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(LeaveWorkFlowCreateActivity.this);
        // Touching outside does not close this dialog, but the back key can cancel it. That and
        // onDestroy are the only ways progressShow becomes false.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progressShow = false;
            }
        });
        pd.setMessage("正在发起请假流程...");
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
               List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

                // Every value is read from the displayed text at the moment the thread runs.
                params.add(new BasicNameValuePair("type",leaveTypeMap.get(leaveTypeEditText.getText().toString())));
                params.add(new BasicNameValuePair("beginTime",tvStartTime.getText().toString()));
                params.add(new BasicNameValuePair("endTime",tvEndTime.getText().toString()));
                params.add(new BasicNameValuePair("reason",reasonEditText.getText().toString()));
                params.add(new BasicNameValuePair("leaveDay",dayEditText.getText().toString()));

                // Joins the accounts with commas and no trailing separator. For example, ["a","b"]
                // gives "a,b", and a single approver gives just that account.
                String approver = "";
                for(int i = 0; i < approvals.size(); i++){
                    String account = approvals.get(i);
                    if(i == 0){
                        approver = account;
                    }else {
                        approver = approver + "," + account;
                    }
                }

                params.add(new BasicNameValuePair("approver",approver));

                // Built the same way as the approver string. When notifies is empty, copyto is
                // sent as an empty string.
                String copyto = "";
                for(int i = 0; i < notifies.size(); i++){
                    String account = notifies.get(i);
                    if(i == 0){
                        copyto = account;
                    }else {
                        copyto = copyto + "," + account;
                    }
                }

                params.add(new BasicNameValuePair("copyto",copyto));

                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startLeaveWorkFlow", params, false);

                if(state.getState()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // If the user cancelled the dialog with back, or the activity was
                            // destroyed, the result is dropped: there is no toast and no finish,
                            // and the form stays open.
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();

                            Toast.makeText(LeaveWorkFlowCreateActivity.this, "发起请假流程成功", Toast.LENGTH_SHORT).show();

                            // Closing the screen only on success lets the user correct the form
                            // and resubmit after a failure.
                            finish();
                        }
                    });
                }else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();

                            // Shows the error text carried by the request state, while the form
                            // stays filled in for another attempt.
                            Toast.makeText(LeaveWorkFlowCreateActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The title string picks both the source list and the list that receives the selection. The
     * approver literal is compared here and again in the click handler, so onClick must pass the
     * same text. Approvers come from mApproverList; everyone else comes from all users known to
     * ChatSDK, in the map's iteration order.
     */
    private void showApprovalDialog(final String title) {
        final List<User> contactList = new ArrayList<>();
        if(title.equals("审批人")){
            contactList.addAll(mApproverList);
        }else {
            Map<String, User> allUsers = ChatSDK.Instance().getAllUsers();
            contactList.addAll(allUsers.values());
        }

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                if (convertView == null) {
                    // Rows are inflated only when no recycled view is offered; the lookups below
                    // run on every bind.
                    convertView = View.inflate(LeaveWorkFlowCreateActivity.this,
                            R.layout.row_contact, null);
                }

                ImageView avatar = (ImageView) convertView
                        .findViewById(R.id.avatar);
                TextView unreadMsgView = (TextView) convertView
                        .findViewById(R.id.unread_msg_number);
                TextView nameTextView = (TextView) convertView
                        .findViewById(R.id.name);
                TextView header = (TextView) convertView
                        .findViewById(R.id.header);

                User user = (User) getItem(position);
                if ((user == null)){
                    return convertView;
                }

                String userName = user.getNick();
                // Falls back to the username when the nickname is empty.
                if (TextUtils.isEmpty(userName)){
                    userName = user.getUsername();
                }


                String headerText = user.getHeader();
                // A section header is shown at row 0, or when the header differs from the previous
                // row's header. A null header hides it on later rows. For example, headers A, A, B
                // display as shown, hidden, shown.
                if (position != 0
                        && (headerText == null || headerText
                        .equals(((User) getItem(position - 1)).getHeader()))) {
                    header.setVisibility(View.GONE);
                } else {
                    // An empty header string hides the view even when it starts a new group.
                    if ("".equals(headerText)) {
                        header.setVisibility(View.GONE);
                    } else {
                        header.setVisibility(View.VISIBLE);
                        header.setText(headerText);
                    }
                }
                nameTextView.setText(userName);
                if (unreadMsgView != null) {
                    unreadMsgView.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(user.getAvatar())) {
                    // The avatar value is used as a URL prefix with "x200.jpg" appended. Users
                    // without an avatar get UserUtils' local rendering instead.
                    ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", avatar);
                } else {
                    UserUtils.setUserAvatar(LeaveWorkFlowCreateActivity.this, user.getUsername(), avatar);
                }

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return contactList.get(position);
            }

            @Override
            public int getCount() {
                return contactList.size();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                User user = contactList.get(which);
                user.getNick();
                // The username is the account stored in approvals or notifies and later sent to
                // the server.
                String account = user.getUsername();

                if("审批人".equals(title)){
                    // The duplicate check runs before the cap, so picking the one existing
                    // approver again shows the duplicate message, not the limit message.
                    if(approvals.contains(account)){
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                    }else{
                        // Only one approver is allowed, so any different pick is refused while one
                        // is listed. Notified people have no cap.
                        if(approvals.size() == 1){
                            Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        approvals.add(account);
                        approvalAdapter.notifyDataSetChanged();
                    }
                }else {
                    if(notifies.contains(account)){
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                    }else {
                        notifies.add(account);
                        relateAdapter.notifyDataSetChanged();
                    }
                }
            }
        }).show();

    }

    @Override
    public void onClick(View v) {
        // Both time fields call selectDate with their own id, which selectDate uses to decide
        // which field to fill.
        int id = v.getId();
        switch (id){
            case R.id.img_cost_approval_add:
                showApprovalDialog("审批人");
                break;
            case R.id.img_cost_relate_add:
                showApprovalDialog("知会相关人");
                break;
            case R.id.tv_leave_cancel:
                finish();
                break;
            case R.id.tv_leave_end_time:
                selectDate(id);
                break;
            case R.id.tv_leave_ok:
                submitApp();
                break;
            case R.id.tv_leave_start_time:
                selectDate(id);
                break;
            case R.id.tv_leavetype:
                selectLeaveType(id);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so any network callback that arrives afterwards returns
        // early and does not touch a dialog owned by the dead activity.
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
        // While isLoading is true, the back key is swallowed and the screen stays open.
        if (isLoading){
            return;
        }
        super.onBackPressed();
    }

    /**
     * Backs both grids. isApproval chooses whether cells come from approvals or notifies, and the
     * count is read live from that list. getItem and getItemId return fixed values, so the click
     * handlers work purely by position.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater; // 视图容器
        private boolean shape;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        private int selectedPosition = -1;// 选中的位置
        private boolean isApproval;

        public GridAdapter(Context context, boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        public int getCount() {
            if(isApproval){
                return approvals.size();
            }
            return notifies.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Uses the ViewHolder pattern. New cells are sized to 30 by 48 dp, converted to pixels
         * through DisplayUtil.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(LeaveWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(
                        LeaveWorkFlowCreateActivity.this, 30), DisplayUtil.dip2px(
                        LeaveWorkFlowCreateActivity.this, 48)));
                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                String account = "";
                if(isApproval){
                    account = approvals.get(position);
                }else {
                    account = notifies.get(position);
                }
                // The stored account is resolved through getUserByUserId. The avatar and nickname
                // are applied only when the user exists and each value is non-empty.
                User user = ChatSDK.Instance().getUserByUserId(account);
                if(user != null){
                    if(!TextUtils.isEmpty(user.getAvatar())){
                        ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", holder.image);
                    }
                    if(!TextUtils.isEmpty(user.getNick())){
                        holder.name.setText(user.getNick());
                    }
                }

            } catch (Throwable e) {
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
            }
            return convertView;
        }

        /**
         * Caches the cell's image and name views in the view tag, so recycled cells skip
         * findViewById.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }

    }
}
