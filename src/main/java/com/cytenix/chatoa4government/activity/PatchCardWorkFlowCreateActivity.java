/*
 * Collects a patch-card request (a day, a start and end time, a reason and one approver) and posts
 * it to the workflow endpoint. onCreate binds the views, seeds the day from the "signInTime"
 * extra, and fetches the allowed approvers on a worker thread, preselecting the first one
 * returned. The date and time dialogs write into one shared Calendar and copy its millis into
 * dayTime, startTime or endTime. submitApp checks those values and the form, then sends the
 * displayed label texts rather than the millis. Worker threads hand results back through
 * runOnUiThread, and the progressShow flag decides whether a callback may still touch its progress
 * dialog.
 */
package com.cytenix.chatoa4government.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
 * 补卡页面
 */
public class PatchCardWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleTextView;// 标题
    /**
     * Read from the "title" intent extra in onCreate and shown in titleTextView by initViews, so
     * it must be set before initViews runs.
     */
    private String title;
    private TextView tvStartTime;// 开始时间
    private TextView tvEndTime;// 结束时间
    private TextView tvDayTime;// 日期
    private EditText edtPatchCardReason;// 原因

    /**
     * Shared by both pickers: selectDateDay sets year, month and day, and selectDateTime sets hour
     * and minute, so a picked time carries the last picked date. Seconds and milliseconds keep
     * whatever they held when the activity was created.
     */
    private Calendar currentDate = Calendar.getInstance();
    /**
     * A value of 0 means not chosen yet; submitApp rejects each of the three fields while it is
     * still 0.
     */
    private long dayTime;
    private long startTime;
    private long endTime;

    private InputMethodManager inputMethodManager;

    /**
     * While true, onBackPressed swallows the back key.
     */
    private boolean isLoading = false;
    private Map<String, Object> paralmMap = new HashMap<>();

    GridView gvApproval;
    GridAdapter approvalAdapter;

    /**
     * Usernames picked as approvers, joined with commas into the "approver" parameter; notifies is
     * joined the same way into "copyto". GridAdapter shows one list or the other depending on its
     * isApproval flag.
     */
    private List<String> approvals = new ArrayList<String>();
    private List<String> notifies = new ArrayList<String>();

    /**
     * Replaced as a whole by the worker thread in getApproverList and read by showApprovalDialog
     * to fill the "审批人" picker.
     */
    private List<User> mApproverList = new ArrayList<User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_patchcard_create);
        title = getIntent().getStringExtra("title");
        String signInTime = getIntent().getStringExtra("signInTime");
        inputMethodManager = (InputMethodManager) PatchCardWorkFlowCreateActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // initViews must run before the signInTime block because that block writes into tvDayTime.
        // getApproverList comes last because its UI callback uses approvalAdapter, which initViews
        // creates.
        initViews();
        // The day comes from signInTime ("yyyy-MM-dd", SignInActivity's day): label and dayTime.
        if (!StringUtils.isEmpty(signInTime)) {
            tvDayTime.setText(signInTime);
            // java.sql.Date.valueOf accepts only the "yyyy-MM-dd" form and throws
            // IllegalArgumentException otherwise; the millis it yields are local midnight of that
            // day.
            dayTime = java.sql.Date.valueOf(signInTime).getTime();
        }
        initListener();
        getApproverList();
    }

    /**
     * Set true whenever a progress dialog is shown, and set false when the submit dialog is
     * cancelled or the activity is destroyed; UI callbacks return early when it is false.
     */
    private boolean progressShow;

    /**
     * Shows a non-cancelable dialog, then calls the approverList endpoint with no parameters on a
     * new thread. It maps each "id" in the "obj" array to a locally known User through ChatSDK,
     * stores the result in mApproverList and preselects the first user.
     */
    private void getApproverList() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(PatchCardWorkFlowCreateActivity.this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                List<BasicNameValuePair> param = new ArrayList<>();
                final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", param, false);
                if (requestionState.getState()) {
                    try {
                        JSONArray array = requestionState.jsonObject.getJSONArray("obj");
                        List<User> approverList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            String id = object.getString("id");
                            User user = ChatSDK.Instance().getUserByUserId(id);
                            // Ids with no local User are skipped, so the list can be shorter than
                            // the server's array.
                            if (user != null)
                                approverList.add(user);
                        }
                        mApproverList = approverList;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With an empty list nothing is preselected, and the user must add
                                // an approver with the add button before submitting.
                                User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if (user != null) {
                                    approvals.add(user.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }
                                // Skips the dismiss once progressShow is false, for example after
                                // onDestroy has run.
                                if (!progressShow)
                                    return;
                                pd.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        // A JSON or lookup failure leaves mApproverList and approvals unchanged
                        // and only closes the dialog, without a message.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!progressShow)
                                    return;
                                pd.dismiss();
                            }
                        });
                    }
                } else {
                    // A failed request is handled the same way: the dialog closes silently.
                    runOnUiThread(new Runnable() {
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

    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        tvStartTime = (TextView) findViewById(R.id.tv_patchcard_start);
        tvEndTime = (TextView) findViewById(R.id.tv_patchcard_end);
        tvDayTime = (TextView) findViewById(R.id.tv_patchcard_day);
        edtPatchCardReason = (EditText) findViewById(R.id.edt_patchcard_reason);

        gvApproval = (GridView) findViewById(R.id.gv_approval);
        // The transparent selector removes the grid's default press highlight.
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // true makes the adapter list approvals instead of notifies.
        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // Any tap on an approver cell asks for confirmation; the clicked position is
                // captured as a final value for the positive button.
                AlertDialog dialog = new AlertDialog.Builder(PatchCardWorkFlowCreateActivity.this)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Removes by the position captured at click time, then refreshes
                                // the grid so the cell disappears.
                                approvals.remove(position);
                                approvalAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                // Tapping outside the dialog dismisses it without removing anything.
                dialog.setCanceledOnTouchOutside(true);
            }
        });

        titleTextView.setText(title);
    }

    private void initListener() {
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        tvDayTime.setOnClickListener(this);
        findViewById(R.id.tv_patchcard_cancel).setOnClickListener(this);
        findViewById(R.id.tv_patchcard_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
    }

    /**
     * Opens a date dialog. On confirm it writes year, month and day into currentDate and, for the
     * day view, stores the millis and label. startTime and endTime are not recomputed here, so
     * they keep the date that was in currentDate when their time was picked.
     */
    public void selectDateDay(final int id) {
        final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);
        dialog.setContentView(R.layout.date_select);
        dialog.init(this);
        final com.cytenix.chatoa4government.widget.DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        Button btn = (Button) dialog.findViewById(R.id.get_time_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                currentDate.set(Calendar.YEAR, datePicker.getYear());
                currentDate.set(Calendar.MONTH, datePicker.getMonth());
                currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
                if (id == R.id.tv_patchcard_day) {
                    dayTime = currentDate.getTimeInMillis();
                    tvDayTime.setText(StringUtils.dateString(dayTime));
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens a time dialog. On confirm it writes hour and minute into currentDate, then stores the
     * millis and the label in whichever field matches the view id it was opened for.
     */
    public void selectDateTime(final int id) {
        final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);
        dialog.setContentView(R.layout.time_select);
        dialog.init(this);
        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
        Button btn = (Button) dialog.findViewById(R.id.get_time_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                currentDate.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
                currentDate.set(Calendar.MINUTE, timePicker.getMinute());
                if (id == R.id.tv_patchcard_start) {
                    // The stored millis combine the last picked date with this hour and minute,
                    // while the label shows only the time part.
                    startTime = currentDate.getTimeInMillis();
                    tvStartTime.setText(StringUtils.onlytimeString(startTime));
                } else if (id == R.id.tv_patchcard_end) {
                    endTime = currentDate.getTimeInMillis();
                    tvEndTime.setText(StringUtils.onlytimeString(endTime));
                } else if (id == R.id.tv_patchcard_day) {
                    dayTime = currentDate.getTimeInMillis();
                    tvDayTime.setText(StringUtils.dateString(dayTime));
                }
            }
        });
        dialog.show();
    }

    /**
     * Validates in a fixed order (day, start, end, reason, approver). The first failing check
     * shows its toast and returns, so the user sees one problem at a time.
     */
    private void submitApp() {
        if (dayTime == 0) {
            Toast.makeText(PatchCardWorkFlowCreateActivity.this, "请选择补卡日期", Toast.LENGTH_SHORT).show();
            return;
        }
        if (startTime == 0) {
            Toast.makeText(PatchCardWorkFlowCreateActivity.this, "请选择补卡开始时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if (endTime == 0) {
            Toast.makeText(PatchCardWorkFlowCreateActivity.this, "请选择补卡结束时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(edtPatchCardReason.getText().toString())) {
            Toast.makeText(PatchCardWorkFlowCreateActivity.this, "请填写补卡原因", Toast.LENGTH_SHORT).show();
            return;
        }
        if (approvals.size() == 0) {
            Toast.makeText(PatchCardWorkFlowCreateActivity.this, "请选择审批人", Toast.LENGTH_SHORT).show();
            return;
        }

        progressShow = true;

        final ProgressDialog pd = new ProgressDialog(
                PatchCardWorkFlowCreateActivity.this);
        // The dialog can still be cancelled with the back key. That clears progressShow, so the
        // success callback neither toasts nor finishes, although the request itself keeps running.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progressShow = false;
            }
        });
        pd.setMessage("正在发起补卡流程...");
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
                // The server receives the label texts (the raw signInTime string or the
                // StringUtils-formatted values), not the stored millis.
                param.add(new BasicNameValuePair("date", tvDayTime.getText().toString()));
                param.add(new BasicNameValuePair("morning", tvStartTime.getText().toString()));
                param.add(new BasicNameValuePair("night", tvEndTime.getText().toString()));
                param.add(new BasicNameValuePair("reason", edtPatchCardReason.getText().toString()));

                String approver = "";

                // Joins the names with commas and no trailing separator: ["a","b"] becomes "a,b"
                // and an empty list becomes "".
                for (int i = 0; i < approvals.size(); i++) {
                    String user = approvals.get(i);
                    if (i == 0) {
                        approver = user;
                    } else {
                        approver = approver + "," + user;
                    }
                }
                param.add(new BasicNameValuePair("approver", approver));

                String copyto = "";
                for (int i = 0; i < notifies.size(); i++) {
                    String user = notifies.get(i);
                    if (i == 0) {
                        copyto = user;
                    } else {
                        copyto = copyto + "," + user;
                    }
                }
                param.add(new BasicNameValuePair("copyto", copyto));

                // Blocking network call, which is why this runs on the worker thread rather than
                // the UI thread.
                final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startPatchCardWorkFlow", param, false);
                if (requestionState.getState()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow)
                                return;
                            pd.dismiss();
                            Toast.makeText(PatchCardWorkFlowCreateActivity.this, "发起补卡流程成功", Toast.LENGTH_SHORT)
                                    .show();
                            // The activity closes only after a successful request; on failure the
                            // form stays open so the user can resubmit.
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow)
                                return;
                            pd.dismiss();
                            // Shows the server or transport error text carried by the request
                            // state.
                            Toast.makeText(PatchCardWorkFlowCreateActivity.this, requestionState.getErrInfo(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Picks the source list by title: "审批人" uses the server-supplied mApproverList, and any other
     * title uses every user ChatSDK knows. Each row shows the user's nick, falling back to the
     * username.
     */
    private void showApprovalDialog(final String title) {
        final List<User> contactList = new ArrayList<>();
        if (title.equals("审批人"))
            contactList.addAll(mApproverList);
        else
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setAdapter(new BaseAdapter() {

                    @Override
                    public View getView(int position, View convertView,
                                        ViewGroup parent) {
                        if (convertView == null) {
                            convertView = View.inflate(PatchCardWorkFlowCreateActivity.this,
                                    R.layout.row_contact, null);
                        }
                        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                        TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
                        TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
                        TextView headerTextview = (TextView) convertView.findViewById(R.id.header);

                        User item = (User) getItem(position);
                        if (item == null) {
                            return convertView;
                        }
                        String username = item.getNick();
                        if (TextUtils.isEmpty(username))
                            username = item.getUsername();

                        String header = item.getHeader();
                        // A section header appears only when it differs from the previous row's
                        // header and is not empty. For example, headers A, A, B give visible,
                        // hidden, visible. A null header hides it except on the first row.
                        if (position != 0
                                && (header == null
                                || header.equals(((User) getItem(position - 1))
                                .getHeader()))) {
                            headerTextview.setVisibility(View.GONE);
                        } else if ("".equals(header)) {
                            headerTextview.setVisibility(View.GONE);
                        } else {
                            headerTextview.setVisibility(View.VISIBLE);
                            headerTextview.setText(header);
                        }
                        nameTextview.setText(username);

                        if (unreadMsgView != null) {
                            unreadMsgView.setVisibility(View.INVISIBLE);
                        }
                        if (!TextUtils.isEmpty(item.getAvatar())){
                            // A stored avatar URL gets the "x200.jpg" suffix and is loaded by
                            // ImageLoader; without one, UserUtils sets the avatar from the
                            // username.
                            ImageLoader.getInstance().displayImage(item.getAvatar() + "x200.jpg", avatar);
                        }else{
                            UserUtils.setUserAvatar(PatchCardWorkFlowCreateActivity.this, item.getUsername(), avatar);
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
                    public void onClick(DialogInterface dialogInterface, int i) {
                        User item = contactList.get(i);
                        item.getNick();
                        String username = item.getUsername();
                        // Rejects a duplicate first, then enforces a single approver. Replacing
                        // the approver therefore means deleting the current one from the grid
                        // first.
                        if (approvals.contains(username)) {
                            Toast.makeText(getApplicationContext(),
                                    "已添加过该人", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (approvals.size() == 1) {
                            Toast.makeText(getApplicationContext(),
                                    "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stores the username, and the grid is refreshed to show the new cell.
                        approvals.add(username);
                        approvalAdapter.notifyDataSetChanged();
                    }
                }).show();
    }

    /**
     * Only delegates; the activity starts no activity for result in this class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Routes the day view to selectDateDay, the start and end views to selectDateTime, and the
        // add image to the approver picker.
        int id = v.getId();
        switch (id) {
            case R.id.tv_patchcard_day:
                selectDateDay(id);
                break;
            case R.id.tv_patchcard_start:
                selectDateTime(id);
                break;
            case R.id.tv_patchcard_end:
                selectDateTime(id);
                break;
            case R.id.tv_patchcard_cancel:
                finish();
                break;
            case R.id.tv_patchcard_ok:
                submitApp();
                break;

            case R.id.img_cost_approval_add:
                showApprovalDialog("审批人");
                break;

            default:
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag before teardown makes pending worker callbacks return without touching
        // their dialogs.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
        // Hides the soft keyboard only when the window is not already set to keep it hidden and
        // some view currently holds focus.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void back(View view) {
        finish();
    }


    @Override
    public void onBackPressed() {
        // Ignores the back key while isLoading is true; otherwise the default handling closes the
        // activity.
        if (isLoading) return;
        super.onBackPressed();
    }


    /**
     * Feeds the approver grid from the activity's approvals or notifies list, chosen by
     * isApproval. getItem returns null and getItemId returns 0, so cells are built from the list
     * positions directly.
     */
    public class GridAdapter extends BaseAdapter {

        /**
         * selectedPosition and shape are only stored and returned through their accessors; getView
         * does not read them.
         */
        private int selectedPosition = -1;
        private LayoutInflater inflater;
        private boolean shape, isApproval;

        public GridAdapter(Context ctx, boolean isApproval) {
            inflater = LayoutInflater.from(ctx);
            this.isApproval = isApproval;
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public int getCount() {
            return isApproval ? approvals.size() : notifies.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                convertView = LayoutInflater.from(PatchCardWorkFlowCreateActivity.this).inflate(
                        R.layout.selectitem, null);

                // Gives each cell a fixed 30 by 48 dp size, converted to pixels with DisplayUtil.
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        DisplayUtil.dip2px(PatchCardWorkFlowCreateActivity.this, 30),
                        DisplayUtil.dip2px(PatchCardWorkFlowCreateActivity.this, 48)));

                holder = new ViewHolder();

                holder.image = (ImageView) convertView
                        .findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView
                        .findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {

                // The stored entry is looked up as a user id. When no user matches, or the nick or
                // avatar is empty, the cell keeps whatever a recycled view already showed.
                String uid = isApproval ? approvals.get(position) : notifies
                        .get(position);

                User user = ChatSDK.Instance().getUserByUserId(uid);

                if (user != null) {
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", holder.image);
                    }

                    if (!TextUtils.isEmpty(user.getNick())) {
                        holder.name.setText(user.getNick());
                    }
                }

            } catch (Throwable exception) {
                // Any Throwable, including an out-of-memory error while loading images, shows a
                // low-memory toast and closes the activity.
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
            return convertView;
        }

        /**
         * Stored in each cell's tag so the two child views are found only once per inflated view
         * and reused when the view is recycled.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }
    }

}
