/*
 * Collects and submits an overtime request to an OA service through a form screen. At start a
 * background thread fetches the approver candidates and preselects the first one. The user then
 * picks start and end times in a date/time dialog, types a duration and a reason, and chooses one
 * approver plus any number of people to notify from contact dialogs. Two grids show the
 * `approvals` and `notifies` lists through `GridAdapter`, and taps on them remove entries.
 * Submitting validates the form, then posts the fields with comma-joined names on a worker thread.
 * The shared `progressShow` flag decides whether result callbacks may still dismiss the progress
 * dialog.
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
import com.cytenix.chatoa4government.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加班申请流程
 */
public class OverTimeWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Adapter for the approver grid, backed by `approvals`; it is created in `initViews` before
     * `getApproverList` can post results that call `notifyDataSetChanged` on it.
     */
    GridAdapter approvalAdapter;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private EditText edtOverTimeReason;
    private EditText edtOverTimeDay;
    /**
     * Shared Calendar that each time pick overwrites; fields the pick does not set keep the values
     * they had when the activity was created.
     */
    private Calendar currentDate = Calendar.getInstance();
    private String title;
    private InputMethodManager inputMethodManager;
    GridView gvApproval;
    GridView gvRelate;
    GridAdapter relateAdapter;
    /**
     * Set true whenever a progress dialog is shown, and set false by cancelling the submit dialog
     * or by `onDestroy`; background callbacks return early when it is false instead of touching
     * the dialog.
     */
    private boolean progressShow;
    private boolean isLoading = false;
    /**
     * Epoch millis of the chosen start, or 0 while none has been picked; `submitApp` treats 0 as
     * missing.
     */
    private long startTime;
    private long endTime;

    private Map<String, Object> paralmMap = new HashMap<String, Object>();
    /**
     * Usernames of the selected approvers, in display and submit order; `showApprovalDialog` caps
     * it at one entry.
     */
    private List<String> approvals = new ArrayList<String>();
    /**
     * Usernames of the people to notify, joined into the `copyto` parameter on submit.
     */
    private List<String> notifies = new ArrayList<String>();
    private TextView titleTextView;
    /**
     * Candidate approvers from the server, replaced as a whole on the worker thread and then read
     * on the UI thread; it stays empty if the request or parsing fails.
     */
    private List<User> mApproverList = new ArrayList<User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_overtime_create);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Views and adapters must exist before `getApproverList` starts, because its UI callback
        // updates `approvalAdapter`.
        initViews();
        initListener();
        getApproverList();
    }

    /**
     * 获取审批人列表
     */
    private void getApproverList() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // Not cancelable, so only onDestroy clears progressShow here, and otherwise every branch
        // below ends by dismissing the dialog.
        pd.setCancelable(false);// 设置进度条不可以按回退键取消
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<BasicNameValuePair> paramPairs = new ArrayList<BasicNameValuePair>();
                // Runs on the worker thread with no parameters; `getState()` false means the
                // request failed, and only the dialog is dismissed.
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", paramPairs, false);
                if (state.getState()) {
                    try {
                        // Each element of `obj` must be an object with an `id`; a missing key
                        // throws, which lands in the catch branch and leaves `mApproverList`
                        // unchanged.
                        JSONArray arr = state.jsonObject.getJSONArray("obj");
                        List<User> approverList = new ArrayList<User>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = (JSONObject) (arr.get(i));
                            String userId = obj.getString("id");
                            // Ids the local ChatSDK does not know return null and are skipped, so
                            // the list can be shorter than the server array.
                            User user = ChatSDK.Instance().getUserByUserId(userId);
                            if (user != null) {
                                approverList.add(user);
                            }
                        }
                        // Assigned before posting to the UI thread, so the runnable below sees the
                        // complete list.
                        mApproverList = approverList;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first candidate becomes the default approver. With an empty
                                // list nothing is added, and the user must pick one before
                                // submitting.
                                User approver = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if (approver != null) {
                                    approvals.add(approver.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }
                                // The approver is added even when `progressShow` is false; only
                                // the dismiss is skipped.
                                if (progressShow == false) {
                                    return;
                                }
                                pd.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressShow == false) {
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
                            if (progressShow == false) {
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
     * 初始化组件
     */
    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        tvStartTime = (TextView) findViewById(R.id.tv_overtime_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_overtime_end_time);
        edtOverTimeDay = (EditText) findViewById(R.id.edt_overtime_day);
        edtOverTimeReason = (EditText) findViewById(R.id.edt_overtime_reason);
        gvApproval = (GridView) findViewById(R.id.gv_approval);
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // `position` is captured when the cell is tapped and used later as the index to
                // remove, once deletion is confirmed.
                AlertDialog dialog = new AlertDialog.Builder(OverTimeWorkFlowCreateActivity.this).setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removing by index shifts later entries left, and the adapter
                                // redraws from the list on notify.
                                approvals.remove(position);
                                approvalAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                dialog.setCanceledOnTouchOutside(true);
            }

        });
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog dialog = new AlertDialog.Builder(OverTimeWorkFlowCreateActivity.this).setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same confirm-then-remove-by-index flow as the approver grid,
                                // applied to `notifies`.
                                notifies.remove(position);
                                relateAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                dialog.setCanceledOnTouchOutside(true);
            }

        });
        titleTextView.setText(title);
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        // Every clickable control routes to this activity's `onClick`, which dispatches on the
        // view id.
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        findViewById(R.id.tv_overtime_cancel).setOnClickListener(this);
        findViewById(R.id.tv_overtime_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
    }

    /**
     * 弹出选择时间对话框
     *
     * @param id 被点击的时间控件 id
     */
    public void selectDate(final int id) {
        // One dialog instance per call, with the picked values written to `currentDate` and then
        // to the field chosen by `id`.
        final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);
        dialog.setContentView(R.layout.date_time_select);
        dialog.init(this);
        final DatePicker datePicker;
        datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        final TimePicker timePicker;
        timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
        // 确定按钮
        Button okBtn = (Button) dialog.findViewById(R.id.get_time_btn);
        // 监听器
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the dialog first does not affect the pickers, which are still read
                // below.
                dialog.cancel();
                // Year, month, day, hour and minute come from the pickers; seconds and
                // milliseconds are not set here.
                currentDate.set(Calendar.YEAR, datePicker.getYear());
                currentDate.set(Calendar.MONTH, datePicker.getMonth());
                currentDate.set(Calendar.DATE, datePicker.getDay());
                currentDate.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
                currentDate.set(Calendar.MINUTE, timePicker.getMinute());
                // The id passed by `onClick` decides which field gets the time; any other id only
                // updates `currentDate`.
                switch (id) {
                    case R.id.tv_overtime_start_time:
                        // Example: 18:30 picked for the start sets `startTime` to that instant's
                        // millis, and the label shows it as `StringUtils.timeString` formats it.
                        startTime = currentDate.getTimeInMillis();
                        tvStartTime.setText(StringUtils.timeString(startTime));
                        break;
                    case R.id.tv_overtime_end_time:
                        endTime = currentDate.getTimeInMillis();
                        tvEndTime.setText(StringUtils.timeString(endTime));
                        break;
                }

            }
        };
        okBtn.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * 提交加班申请
     */
    private void submitApp() {
        // Checks run in this order and stop at the first failure with a toast: numeric duration,
        // start chosen, end chosen, non-empty reason, at least one approver.
        if (!StringUtils.isNumeric(edtOverTimeDay.getText().toString())) {
            Toast.makeText(this, "加班天数请输入数字", Toast.LENGTH_SHORT).show();
        } else if (startTime == 0) {
            Toast.makeText(this, "请选择加班开始时间", Toast.LENGTH_SHORT).show();
        } else if (endTime == 0) {
            Toast.makeText(this, "请选择加班结束时间", Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(edtOverTimeReason.getText().toString())) {
            Toast.makeText(this, "请填写加班原因", Toast.LENGTH_SHORT).show();
        } else if (approvals.size() == 0) {
            Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show();
        } else {
            // From here on the request is in flight; the dialog can still be cancelled with back,
            // though not by touching outside.
            progressShow = true;
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only clears the flag; the request keeps running, and its callback
                    // then returns without a toast or `finish()`.
                    progressShow = false;
                }
            });
            pd.setMessage("正在发起加班流程...");
            pd.show();
            new Thread(new Runnable() {

                @Override
                public void run() {
                	final List<BasicNameValuePair> paramPairs = new ArrayList<BasicNameValuePair>();
                    // The start and end are sent as the label text shown to the user, not as the
                    // stored millis.
                    paramPairs.add(new BasicNameValuePair("starttime", tvStartTime.getText().toString()));
                    paramPairs.add(new BasicNameValuePair("endtime", tvEndTime.getText().toString()));
                    paramPairs.add(new BasicNameValuePair("duration", edtOverTimeDay.getText().toString()));
                    paramPairs.add(new BasicNameValuePair("reason", edtOverTimeReason.getText().toString()));
                    // Comma-joins the approvers, for example `["a","b"]` gives `"a,b"` and an
                    // empty list gives `""`.
                    String approveStr = "";
                    for (int i = 0; i < approvals.size(); i++) {
                        String username = approvals.get(i);
                        if (i == 0) {
                            approveStr = username;
                        } else {
                            approveStr += ("," + username);
                        }
                    }
                    paramPairs.add(new BasicNameValuePair("approver", approveStr));
                    // Same joining for people to notify; with none selected, `copyto` is sent as
                    // an empty string.
                    String copyToStr = "";
                    for (int i = 0; i < notifies.size(); i++) {
                        String username = notifies.get(i);
                        if (i == 0) {
                            copyToStr = username;
                        } else {
                            copyToStr += ("," + username);
                        }
                    }
                    paramPairs.add(new BasicNameValuePair("copyto", copyToStr));
                    // A blocking call on the worker thread; its result is handed to the UI thread
                    // below because toasts and `finish()` need it.
                    final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startOverTimeWorkFlow", paramPairs, false);
                    if (state.getState()) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (progressShow == false) {
                                    return;
                                }
                                pd.dismiss();
                                Toast.makeText(OverTimeWorkFlowCreateActivity.this, "发起加班流程成功",
                                        Toast.LENGTH_SHORT).show();
                                // Closes the form only on success, and only while the dialog was
                                // not cancelled.
                                finish();
                            }

                        });

                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (progressShow == false) {
                                    return;
                                }
                                pd.dismiss();
                                // Shows the service's error text and keeps the form open so the
                                // user can retry.
                                Toast.makeText(OverTimeWorkFlowCreateActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            }).start();

        }
    }

    /**
     * 弹出选择审批人或知会相关人的联系人对话框
     *
     * @param title 对话框标题
     */
    private void showApprovalDialog(final String title) {
        // A fresh copy of the source list, so the dialog's adapter keeps a stable list while it is
        // open.
        final List<User> contactList = new ArrayList<User>();
        // The title string doubles as the mode: `"审批人"` lists the server approver candidates, and
        // any other title lists every ChatSDK user.
        if (title.equals("审批人")) {
            contactList.addAll(mApproverList);
        } else {
            // 获取所有联系人
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }
        AlertDialog alertDialog = new AlertDialog.Builder(OverTimeWorkFlowCreateActivity.this).setTitle(title).setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return contactList.size();
            }

            @Override
            public Object getItem(int position) {
                return contactList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused through `convertView` and all subviews are looked up again on
                // every call.
                if (convertView == null) {
                    convertView = View.inflate(OverTimeWorkFlowCreateActivity.this, R.layout.row_contact, null);
                }
                ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
                TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
                TextView headerTextview = (TextView) convertView.findViewById(R.id.header);
                // 获取Position对应的Contact实体
                User user = (User) getItem(position);
                if (user == null) {
                    return convertView;
                }
                // The nickname is preferred, falling back to the username when the nickname is
                // empty.
                String username = user.getNick();
                if (TextUtils.isEmpty(username)) {
                    username = user.getUsername();
                }
                String header = user.getHeader();
                // A header shows on the first row, or when it differs from the previous row's
                // header. Example: headers A, A, B show A on row 0, none on row 1, and B on row 2.
                if (position == 0 || header != null && !header.equals(((User) (getItem(position - 1))).getHeader())) {
                    // An empty header hides the header view, even where a new group would start.
                    if ("".equals(header)) {
                        headerTextview.setVisibility(View.GONE);
                    } else {
                        headerTextview.setVisibility(View.VISIBLE);
                        headerTextview.setText(header);
                    }
                } else {
                    headerTextview.setVisibility(View.GONE);
                }
                nameTextview.setText(username);
                if (unreadMsgView != null) {
                    unreadMsgView.setVisibility(View.INVISIBLE);
                }
                //set default avatar
                if (!TextUtils.isEmpty(user.getAvatar())) {
                    // With an avatar URL, the image is loaded through ImageLoader with a fixed
                    // suffix appended; otherwise `UserUtils` sets the avatar from the username.
                    ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
                } else {
                    UserUtils.setUserAvatar(OverTimeWorkFlowCreateActivity.this, user.getUsername(), avatar);
                }
                return convertView;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                User user;
                String nick;
                String username;
                // `which` indexes the same `contactList` the adapter shows, so the row tapped is
                // the user chosen.
                user = contactList.get(which);
                nick = user.getNick();
                username = user.getUsername();
                if ("审批人".equals(title)) {
                    // Duplicates are rejected before the size check, so re-picking the current
                    // approver shows the duplicate toast.
                    if (approvals.contains(username)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only one approver is allowed; to change it, the user deletes the current one
                    // from the grid first.
                    if (approvals.size() == 1) {
                        Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    approvals.add(username);
                    approvalAdapter.notifyDataSetChanged();
                } else {
                    // Notify entries have no limit and only duplicates are refused.
                    if (notifies.contains(username)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    notifies.add(username);
                    relateAdapter.notifyDataSetChanged();
                }


            }
        }).show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_overtime_cancel:
                finish();
                break;
            case R.id.tv_overtime_ok:
                submitApp();
                break;
            // Both time labels pass their own id, which `selectDate` uses to pick the field to
            // fill.
            case R.id.tv_overtime_start_time:
                selectDate(v.getId());
                break;
            case R.id.tv_overtime_end_time:
                selectDate(v.getId());
                break;
            case R.id.img_cost_approval_add:
                showApprovalDialog("审批人");
                break;
            case R.id.img_cost_relate_add:
                showApprovalDialog("知会相关人");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so pending worker callbacks skip dismissing dialogs of a
        // destroyed activity.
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
        // The back key is swallowed only while `isLoading` is true; otherwise the default back
        // handling runs.
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Draws one of the two selection lists, chosen by `isApproval`, and reads the activity's lists
     * directly, so callers must call `notifyDataSetChanged` after changing them.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedPosition = -1;
        private boolean shape;
        private boolean isApproval;

        public GridAdapter(Context context, boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        @Override
        public int getCount() {
            // The count comes from the live list, so the grid's size follows additions and index
            // removals after each notify.
            return isApproval ? approvals.size() : notifies.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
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
         * Uses the view-holder pattern: each new cell is inflated once with a fixed 30×48 dp size,
         * and reused cells get their holder back from the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(OverTimeWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(OverTimeWorkFlowCreateActivity.this, 30),
                        DisplayUtil.dip2px(OverTimeWorkFlowCreateActivity.this, 48)));

                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                String username = isApproval ? approvals.get(position) : notifies.get(position);
                // The stored username is passed to `getUserByUserId`. When no user is found, or
                // the avatar or nick is empty, that part of the cell is not updated.
                User user = ChatSDK.Instance().getUserByUserId(username);
                if (user != null) {
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
                    }
                    if (!TextUtils.isEmpty(user.getNick())) {
                        holder.name.setText(user.getNick());
                    }
                }
            } catch (Throwable e) {
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                OverTimeWorkFlowCreateActivity.this.finish();
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
            public TextView name;
        }
    }
}
