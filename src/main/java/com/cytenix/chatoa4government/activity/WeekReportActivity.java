/*
 * A screen for writing and sending a week report: four required text fields, a list of approvers,
 * a list of people to notify and any number of file attachments. On creation a worker thread
 * fetches the approver ids from the server and preselects the first one that resolves to a local
 * user. Contacts are picked from a dialog into the approvals or notifies lists, which both grid
 * adapters read directly. Attachments are chosen in a file selector and kept in paralm under
 * timestamp keys. Submitting checks the fields, then on a worker thread uploads each attachment
 * one at a time, joins the returned references into one attach string and posts the report, with
 * an AtomicBoolean letting the progress dialog cancel the work between steps.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own button clicks in onClick. Any change to approvals or notifies must be followed
 * by notifyDataSetChanged on the matching adapter, because the grids read those lists directly and
 * do not copy them.
 */
public class WeekReportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passed to startActivityForResult in showFileSelect; onActivityResult only handles results
     * that carry this code.
     */
    public final static int REQUEST_CODE_SELECT_FILE = 100;

    /**
     * Read from the launching intent's "title" extra and shown in the header by initViews.
     */
    private String title;

    private EditText finishedtaskEditText;
    private EditText summaryEditText;
    private EditText planedtaskEditText;
    private EditText helptaskEditText;
    private TextView titleTextView;

    private InputMethodManager inputMethodManager;

    GridAdapter approvalAdapter;
    GridAdapter relateAdapter;


    private LinearLayout ll_popup;
    private PopupWindow pop = null;

    /**
     * When true, onBackPressed ignores the back key; nothing in this class sets it.
     */
    private boolean isLoading = false;

    /**
     * Maps a millisecond timestamp key to the full path of a chosen attachment. The same key is
     * the tag on the attachment icon, so tapping the icon removes the entry. Paths are uploaded in
     * HashMap iteration order, which need not match the order they were picked.
     */
    private Map<String, String> paralm = new HashMap<String, String>();

    /**
     * Usernames of the chosen approvers, shown by approvalAdapter. The contact dialog refuses to
     * add a name once the list already holds one, and submitApp refuses to send while it is empty.
     */
    private List<String> approvals = new ArrayList<>();
    /**
     * Usernames to copy the report to, shown by relateAdapter. There is no size limit, but the
     * dialog rejects duplicates.
     */
    private List<String> notifies = new ArrayList<>();

    GridView gvApproval, gvRelate;
    private LinearLayout llAppCreateAttach;

    /**
     * Users resolved from the server's approver ids. The worker thread replaces the whole list,
     * and the UI thread reads only its first element.
     */
    private List<User> mApproverList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekreport);

        title = getIntent().getStringExtra("title");

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
        initListener();
        getApproverList();
    }

    /**
     * Set to true when a progress dialog is shown. onDestroy clears it, and so does cancelling the
     * submit dialog. The approver-list callbacks check it before dismissing, so a callback that
     * arrives after the activity is destroyed does not touch the dialog.
     */
    private boolean progressShow;

    /**
     * Loads the approver list and preselects only its first entry as the approver. The dialog is
     * not cancelable, so progressShow stays true until onDestroy and every path below dismisses it.
     */
    private void getApproverList() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        new Thread(new Runnable() {

            @Override
            public void run() {

                // The approver endpoint takes no parameters, so an empty list is sent.
                List<BasicNameValuePair> ps = new ArrayList<>();
                final HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", ps, false);
                if (result.getState()) {
                    try {
                        // Each element of the "obj" array must be an object with an "id". A
                        // malformed element throws into the catch below, which dismisses the
                        // dialog without preselecting anyone.
                        JSONArray array = result.jsonObject.getJSONArray("obj");
                        List<User> users = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            String userNameId = ((JSONObject) array.get(i)).getString("id");
                            // Ids with no matching local user are dropped silently, so the list
                            // can be shorter than the array, or empty.
                            User u = ChatSDK.Instance().getUserByUserId(userNameId);
                            if (u != null){
                                users.add(u);
                            }
                        }
                        // Assigned before runOnUiThread posts, so the UI callback reads the filled
                        // list.
                        mApproverList = users;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if (user != null) {
                                    approvals.add(user.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }
                                if (!progressShow) {
                                    return;
                                }

                                pd.dismiss();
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
                    // A failed request dismisses the dialog without any message; the user can
                    // still pick an approver by hand.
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
        finishedtaskEditText = (EditText) findViewById(R.id.edt_finishedtask);

        summaryEditText = (EditText) findViewById(R.id.edt_summary);
        planedtaskEditText = (EditText) findViewById(R.id.edt_planedtask);
        helptaskEditText = (EditText) findViewById(R.id.edt_helptask);


        gvApproval = (GridView) findViewById(R.id.gv_approval);
        // A transparent selector drawable hides the default highlight when a cell is pressed.
        gvApproval.setSelector(new ColorDrawable(0));

        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(0));

        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        // Tapping an approver cell asks for confirmation and then removes the name at that cell's
        // position.
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(WeekReportActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // position was captured when the cell was tapped, and the list can only
                        // shrink through these dialogs, so it still points at the tapped name.
                        approvals.remove(position);
                        approvalAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show().setCanceledOnTouchOutside(true);

            }
        });

        // Same confirm-then-remove flow as the approver grid, but on notifies.
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(WeekReportActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        notifies.remove(position);
                        relateAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show().setCanceledOnTouchOutside(true);
            }
        });

        // Container for attachment icons, which getAttachView adds one at a time.
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_cost_attach);

        titleTextView.setText(title);
    }


    private void initListener() {
        // All five controls share this activity's onClick, which dispatches on the view id.
        findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
        findViewById(R.id.tv_cost_ok).setOnClickListener(this);

        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
    }

    /**
     * Blocking upload, run on submitApp's worker thread. It sends the raw bytes of one file as the
     * POST body, with the extension and a fresh id in headers, and never throws: every failure
     * comes back as retCode -1.
     */
    public UploadState uploadFile(String filePath) {
        UploadState us = new UploadState();
        File file = new File(filePath);
        try {
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            // Uses the session id in COMMON_DATA.strCookie so the upload is tied to the logged-in
            // session.
            httpURLConnection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            httpURLConnection.setRequestProperty("Content-Type", "multpart/form-data;");
            String[] segs = file.getName().split("\\.");
            // The extension is the text after the last dot. "report.final.pdf" gives "pdf", and
            // "notes" with no dot gives "notes". A name made only of dots, such as "...", splits
            // into an empty array and gives "".
            httpURLConnection.setRequestProperty("ext", segs.length > 0 ? segs[segs.length - 1] : "");
            // A new id is generated on each call, so two uploads of the same path get different
            // ids.
            httpURLConnection.setRequestProperty("id", FileUtils.genFileId());
            OutputStream out = httpURLConnection.getOutputStream();
            InputStream inputStream = new FileInputStream(filePath);
            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // Copies the file in 1024-byte chunks until read returns -1 at end of file.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }

            // Reading the response is what sends the request and waits for the reply. A
            // non-success HTTP status throws here and ends in the catch.
            InputStream in = httpURLConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            String responseStr = "";
            // Lines are joined with no separator, which is enough for a single JSON object.
            while ((line = reader.readLine()) != null) {
                responseStr += line;
            }

            httpURLConnection.disconnect();

            JSONObject res = new JSONObject(responseStr);
            // A nonzero errno returns code -1 with an empty retInfo, as does an exception, such
            // as a network, I/O or JSON parse failure.
            if (res.getInt("errno") == 0) {
                us.retCode = 0;
                us.retInfo = res.getString("data");
            } else {
                us.retCode = -1;
                us.retInfo = "";
            }
        } catch (Throwable e) {
            us.retCode = -1;
            us.retInfo = "";
        }

        return us;
    }

    /**
     * Result of uploadFile. retCode is 0 on success and -1 on any failure. On success retInfo
     * holds the server's "data" value, which submitApp puts in the attach string.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }

    /**
     * Checks the fields in screen order and stops at the first empty one with its own toast. It
     * then requires at least one approver before showing a cancelable progress dialog and starting
     * the worker thread.
     */
    private void submitApp() {

        if (StringUtils.isEmpty(finishedtaskEditText.getText().toString())) {
            Toast.makeText(this, "请输入本周完成工作", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(summaryEditText.getText().toString())) {
            Toast.makeText(this, "请输入本周工作总结", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(planedtaskEditText.getText().toString())) {
            Toast.makeText(this, "请输入下周工作计划", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(helptaskEditText.getText().toString())) {
            Toast.makeText(this, "请输入需协调工作", Toast.LENGTH_SHORT).show();
            return;
        }
        if (approvals.size() == 0) {
            Toast.makeText(this, "请选择责任人", Toast.LENGTH_SHORT).show();
            return;
        }
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // One flag per submission, shared by the dialog's cancel listener and the worker's checks.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Only the back key can cancel, since touches outside the dialog are ignored.
        pd.setCanceledOnTouchOutside(false);

        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.set(true);
                progressShow = false;
            }
        });

        pd.setMessage("正在发起周报...");
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Works on a copy of the attachment paths, so removing an icon on the UI thread
                // during submission does not change the iteration.
                List<String> values = new ArrayList<String>(paralm.values());
                // Holds comma-separated entries of the form ref|name|length. Uploading a.doc (2048
                // bytes) that returns ref r1, then b.png (10 bytes) returning r2, gives
                // "r1|a.doc|2048,r2|b.png|10". With no attachments it stays empty.
                String attaches = "";
                for (int i = 0; i < values.size(); i++) {
                    String path = values.get(i);
                    String ret = "";
                    // The body runs at most once per file: on success ret always contains "|" and
                    // is not empty, and on failure the method returns.
                    while (StringUtils.isEmpty(ret)) {
                        // Cancelling the progress dialog sets cancelled to true. The worker
                        // checks it before every upload and stops without sending the report, so a
                        // cancel takes effect between files, not during one.
                        if (cancelled.get()) {
                            return;
                        }
                        UploadState us = uploadFile(path);
                        // A code of -1 means the upload threw or the server refused it. The whole
                        // submission is abandoned and the remaining files and the report request
                        // are skipped.
                        if (us.retCode == -1) {
                            // A failure after the user cancelled ends quietly, since the dialog is
                            // already gone.
                            if (cancelled.get()) {
                                return;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Skips dismissing if the activity is already finishing;
                                        // any exception while showing the toast is ignored.
                                        if (!isFinishing()) {
                                            pd.dismiss();
                                        }

                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });
                            return;
                        } else {
                            File file = new File(path);
                            // The size is read from disk now, so it reflects the file at submit
                            // time.
                            ret = us.retInfo + "|" + file.getName() + "|" + String.valueOf(file.length());
                        }
                    }

                    if (i == 0) {
                        attaches = ret;
                    } else {
                        attaches = attaches + "," + ret;
                    }

                }

                // The report fields are read from the EditTexts on this worker thread, after all
                // uploads have finished.
                List<BasicNameValuePair> ps = new ArrayList<>();

                ps.add(new BasicNameValuePair("finishedtask", finishedtaskEditText.getText().toString()));
                ps.add(new BasicNameValuePair("planedtask", planedtaskEditText.getText().toString()));
                ps.add(new BasicNameValuePair("summary", summaryEditText.getText().toString()));
                ps.add(new BasicNameValuePair("helptask", helptaskEditText.getText().toString()));
                ps.add(new BasicNameValuePair("attach", attaches));
                ps.add(new BasicNameValuePair("type", "1"));
                String approvalStr = "";
                // Joins the approver usernames with commas, for example "u1,u2"; one approver
                // gives just "u1".
                for (int i = 0; i < approvals.size(); i++) {
                    String appr = approvals.get(i);
                    if (i == 0) {
                        approvalStr = appr;
                    } else {
                        approvalStr = approvalStr + "," + appr;
                    }
                }
                ps.add(new BasicNameValuePair("approver", approvalStr));

                String notifystr = "";
                // An empty notify list sends copytos as an empty string.
                for (int i = 0; i < notifies.size(); i++) {
                    String nfstr = notifies.get(i);
                    if (i == 0) {
                        notifystr = nfstr;
                    } else {
                        notifystr = notifystr + "," + nfstr;
                    }
                }
                ps.add(new BasicNameValuePair("copytos", notifystr));
                final HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/report", ps, false);
                if (result.getState()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // If the user cancelled while this request was running, the result is
                            // dropped with no message, even though the report was already sent.
                            if (cancelled.get()) {
                                return;
                            }

                            pd.dismiss();

                            Toast.makeText(WeekReportActivity.this, "发起周报成功", Toast.LENGTH_SHORT).show();

                            // Closes the screen only after a successful send; on failure the form
                            // stays filled so the user can try again.
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (cancelled.get()) {
                                return;
                            }

                            pd.dismiss();

                            Toast.makeText(WeekReportActivity.this, result.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * title chooses the target list as well as the dialog heading: exactly "审批人" adds to
     * approvals, and any other text adds to notifies. Tapping a contact adds that user's username.
     */
    private void showApprovalDialog(final String title) {

        // Takes a snapshot of every known user. Rows and click indexes both refer to this list, so
        // they stay in line even if the user store changes later.
        final List<User> contactList = new ArrayList<User>();
        contactList.addAll(ChatSDK.Instance().getAllUsers().values());

        new AlertDialog.Builder(WeekReportActivity.this).setTitle(title).setAdapter(new BaseAdapter() {

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list supplies one, and only inflates a new row
                // otherwise.
                if (convertView == null) {
                    convertView = View.inflate(WeekReportActivity.this, R.layout.row_contact, null);
                }
                ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
                TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
                TextView headerTextview = (TextView) convertView.findViewById(R.id.header);

                User user = (User) getItem(position);
                if (user == null) {

                    return convertView;
                }
                // Shows the nickname, or the username when the nickname is empty.
                String username = user.getNick();
                if (TextUtils.isEmpty(username)) {
                    username = user.getUsername();
                }
                String header = user.getHeader();
                // A group header shows on the first row, or when this row's header differs from
                // the row above. Headers A, A, B show on rows 0 and 2 only. An empty header is
                // hidden, and a null header on a later row is hidden too.
                if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader())) {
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
                if (unreadMsgView != null)
                    unreadMsgView.setVisibility(View.INVISIBLE);


                if (!TextUtils.isEmpty(user.getAvatar())) {
                    // A non-empty avatar value is treated as a URL prefix with "x200.jpg" added;
                    // otherwise UserUtils sets the avatar from the username.
                    ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
                } else {
                    UserUtils.setUserAvatar(WeekReportActivity.this, user.getUsername(), avatar);
                }
                return convertView;
            }

            @Override
            public Object getItem(int position) {
                return contactList.get(position);
            }

            @Override
            public int getCount() {
                return contactList.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the same snapshot the adapter displayed.
                User user = contactList.get(which);

                String name = user.getUsername();

                if ("审批人".equals(title)) {
                    if (approvals.contains(name)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                    } else {
                        // Caps approvers at one; the toast explains why the tap did nothing.
                        if (approvals.size() == 1) {
                            Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        approvals.add(name);
                        approvalAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (notifies.contains(name)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                    } else {
                        notifies.add(name);
                        relateAdapter.notifyDataSetChanged();
                    }
                }
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the screen without saving. OK submits, the two add buttons open the
        // contact dialog for their list, and the attach button opens the file selector.
        switch (v.getId()) {
            case R.id.tv_cost_cancel:

                finish();

                break;
            case R.id.tv_cost_ok:

                submitApp();
                break;

            case R.id.img_cost_approval_add:

                showApprovalDialog("审批人");

                break;
            case R.id.img_cost_relate_add:
                showApprovalDialog("知会相关人");

                break;

            case R.id.img_cost_add_attach:
                showFileSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the file selector only if checkPermissionX returns true for read access to external
     * storage; otherwise it returns without opening anything.
     */
    void showFileSelect() {
        int permissionCode = 1001;

        if (!PermissionTool.checkPermissionX(this, permissionCode, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig fileConfig = new FileConfig();
        fileConfig.theme = 3;
        // Browsing starts at external storage, with "/" as the root path passed to the selector.
        fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileConfig.rootPath = "/";

        intent.putExtra("fileConfig", fileConfig);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * path is actually the paralm key, not the file path. The icon carries it as its tag, and a
     * tap removes both the map entry and the icon at once, with no confirmation.
     */
    private void getAttachView(String path) {
        ImageView attachView = new ImageView(this);
        attachView.setPadding(5, 0, 5, 0);
        attachView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        attachView.setImageResource(R.drawable.chat_item_file);

        attachView.setTag(path);
        llAppCreateAttach.addView(attachView);

        attachView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                paralm.remove(view.getTag());

                llAppCreateAttach.removeView(view);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes and results where the user backed out.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_FILE) {
            // 获取选择的文件的完整路径
            ArrayList<String> pathList = data.getStringArrayListExtra("result");
            // Only the first selected path is kept, even if the selector returns several.
            String path = pathList.get(0);
            // The current time in milliseconds serves as a key that is unique per selection; it
            // links the map entry to its icon.
            String key = String.valueOf(new Date().getTime());
            paralm.put(key, path);

            getAttachView(key);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so pending approver-list callbacks skip dismissing their dialog.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // Hides the keyboard only when the window's soft input mode is not already STATE_HIDDEN
        // and some view has focus, since the focused view supplies the window token.
        if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (this.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while isLoading is true; otherwise the default handling closes the
        // screen.
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }


    /**
     * Grid of chosen people backed by the activity's lists instead of its own data. isApproval
     * picks approvals or notifies, so the count and the cells always reflect the current list.
     */
    public class GridAdapter extends BaseAdapter {

        private int selectedPosition = -1;

        private boolean shape;
        private LayoutInflater inflater;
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


        public int getCount() {

            if (isApproval) {
                return approvals.size();
            } else {
                return notifies.size();
            }
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(WeekReportActivity.this).inflate(R.layout.selectitem, null);
                // Each cell gets a fixed size of 30 by 48 dp, converted to pixels for this screen.
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(WeekReportActivity.this, 30), DisplayUtil.dip2px(WeekReportActivity.this, 48)));

                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                String userName;
                if (isApproval) {
                    userName = approvals.get(position);
                } else {
                    userName = notifies.get(position);
                }
                // The stored value is a username but is looked up through getUserByUserId. A user
                // who is not found leaves the cell's image and text as they were.
                User user = ChatSDK.Instance().getUserByUserId(userName);
                if (user != null) {
                    // 使用imageloader图片加载
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
                    }

                    // The name label is set only when the nickname is not empty.
                    if (!TextUtils.isEmpty(user.getNick())) {
                        holder.name.setText(user.getNick());
                    }
                }
            } catch (Throwable e) {
                //画面上显示一个提示"Out of memory",使用Toast标识
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                //确定关闭当前Activity
                WeekReportActivity.this.finish();
            }

            return convertView;
        }

        public class ViewHolder {
            ImageView image;
            TextView name;
        }
    }
}
