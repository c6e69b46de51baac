/*
 * Builds and submits a seal-use workflow request made of a reason text, one approver, any number
 * of notified users and file attachments. On create it fetches the allowed approver ids on a
 * background thread, resolves them to local User objects and preselects the first one. Chosen
 * people are kept as usernames in the approvals and notifies lists, which both GridAdapter
 * instances read directly. Attachments are kept in paralmMap under a timestamp key that also tags
 * a removable icon. Submitting uploads each file with uploadFile, joins the returned ids into one
 * attach value and posts it with the comma-joined approver and copy-to names, while the
 * progressShow and cancelled flags link worker threads to the UI.
 */
package com.cytenix.chatoa4government.activity.workflowcreate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.Role;
import com.dramero.User;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.FileConfig;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description :用印申请
 */

public class UseSealWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to startActivityForResult in showFileSelect and matched in onActivityResult to
     * recognise the file picker's result.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;

    private InputMethodManager inputMethodManager;
    private TextView titleTextView;
    private EditText reasonEditText;
    GridView gvApproval, gvRelate;
    GridAdapter approvalAdapter, relateAdapter;
    private Calendar currentDate = Calendar.getInstance();
    private LinearLayout llAppCreateAttach;
    /**
     * When true, onBackPressed swallows the back key instead of closing the screen.
     */
    private boolean isLoading = false;
    private String title;
    /**
     * Holds usernames rather than display names; submitApp joins them with commas, GridAdapter
     * looks each one up, and showApprovalDialog keeps it at one entry.
     */
    private List<String> approvals = new ArrayList<String>();// 用于保存审批人
    private List<String> notifies = new ArrayList<String>();// 用于保存相关人
    /**
     * Replaced as a whole by the getApproverList worker; until that finishes it is empty, so the
     * approver picker in showApprovalDialog offers nobody.
     */
    private List<User> mApproverList = new ArrayList<>();
    private List<Role> mRoleList = new ArrayList<>();

    /**
     * Maps a millisecond timestamp key to the chosen file path; the same key is the tag on the
     * attachment icon, so tapping the icon removes exactly its own entry.
     */
    private Map<String, String> paralmMap = new HashMap<>();

    /**
     * The layout must be set before initViews looks up views, and the adapters created there must
     * exist before getApproverList's UI callback calls approvalAdapter.notifyDataSetChanged.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.cytenix.chatoa4government.R.layout.activity_workflow_useseal_create);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        initListener();
        getApproverList();
    }

    /**
     * Read on the UI thread before a progress dialog is dismissed; onDestroy and the submit
     * dialog's cancel listener clear it so late callbacks skip the dismiss.
     */
    private boolean progressShow;

    /**
     * Shows a blocking progress dialog, loads approver ids on a worker thread, and hops back to
     * the UI thread for every outcome so the dialog is closed on success, parse failure or request
     * failure.
     */
    private void getApproverList() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(UseSealWorkFlowCreateActivity.this);
        // The dialog cannot be cancelled, so progressShow stays true here until onDestroy and
        // every path below dismisses it.
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> parameters = new ArrayList<>();

                // No parameters are sent; on success the response's "obj" array is expected to
                // hold objects that each carry an "id" field.
                HttpRequestionState retState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", parameters, false);
                if (retState.getState()) {
                    try {
                        JSONArray approverIds = retState.jsonObject.getJSONArray("obj");
                        List<User> approverList = new ArrayList<>();
                        for (int i = 0; i < approverIds.length(); i++) {
                            JSONObject jsonObject = (JSONObject) approverIds.get(i);
                            String userId = jsonObject.getString("id");
                            // Ids with no locally known user are dropped without notice, so the
                            // resulting list can be shorter than the server array, or empty.
                            User user = ChatSDK.Instance().getUserByUserId(userId);
                            if (user != null) {
                                approverList.add(user);
                            }
                        }

                        // Assigned on the worker thread before the UI callback is posted, so that
                        // callback sees the new list.
                        mApproverList = approverList;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 默认选中第一个审批人
                                User approver = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                // When no approver resolved, nothing is preselected and submitApp
                                // will refuse with a toast until one is added.
                                if (approver != null) {
                                    approvals.add(approver.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }

                                // Skips the dismiss once onDestroy has cleared the flag, so a
                                // response that arrives after the screen closed does not touch its
                                // dialog.
                                if (!progressShow)
                                    return;
                                pd.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        // A JSON or cast error leaves mApproverList empty and only closes the
                        // dialog; no message is shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!progressShow)
                                    return;
                                pd.dismiss();
                            }
                        });
                    }
                } else {
                    // A failed request is handled the same way: the dialog closes silently and no
                    // approver is preselected.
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

    private void initViews() {
        titleTextView = (TextView) findViewById(com.cytenix.chatoa4government.R.id.tv_title);
        reasonEditText = (EditText) findViewById(com.cytenix.chatoa4government.R.id.edt_reason);

        gvApproval = (GridView) findViewById(com.cytenix.chatoa4government.R.id.gv_approval);
        // A transparent selector removes the default highlight drawn behind a tapped cell.
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(com.cytenix.chatoa4government.R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The true flag makes this adapter read and count the approvals list.
        approvalAdapter = new GridAdapter(UseSealWorkFlowCreateActivity.this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A tap asks for confirmation and then removes the entry at the position captured
                // when the cell was tapped; cancelling leaves the list unchanged.
                new AlertDialog.Builder(UseSealWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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


        // The false flag makes this adapter read the notifies list instead.
        relateAdapter = new GridAdapter(UseSealWorkFlowCreateActivity.this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(UseSealWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
        // Shows the "title" extra from the starting intent; without that extra the header text is
        // empty.
        titleTextView.setText(title);
        llAppCreateAttach = (LinearLayout) findViewById(com.cytenix.chatoa4government.R.id.ll_attach);
    }


    /**
     * All five clickable views share the activity as listener, so onClick dispatches on the view
     * id.
     */
    private void initListener() {
        findViewById(com.cytenix.chatoa4government.R.id.tv_cancel).setOnClickListener(this);
        findViewById(com.cytenix.chatoa4government.R.id.tv_ok).setOnClickListener(this);
        findViewById(com.cytenix.chatoa4government.R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(com.cytenix.chatoa4government.R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(com.cytenix.chatoa4government.R.id.img_add_attach).setOnClickListener(this);
    }

    /**
     * 提交用印申请
     */
    private void submitApp() {
        // Validates the form on the UI thread, then does uploads and the workflow request on a
        // worker thread and returns to the UI thread to report the result.
        String reason = reasonEditText.getText().toString();

        // Validation runs in order, reason first and then approver; each failure shows a toast and
        // returns before any dialog or thread is created.
        if (StringUtils.isEmpty(reason)) {
            Toast.makeText(UseSealWorkFlowCreateActivity.this, "请输入离职原因", Toast.LENGTH_SHORT).show();
            return;
        }

        if (approvals.size() == 0) {
            Toast.makeText(UseSealWorkFlowCreateActivity.this, "请选择办理人", Toast.LENGTH_SHORT).show();
            return;
        }

        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(UseSealWorkFlowCreateActivity.this);
        // Set on the UI thread by the cancel listener and read on the worker thread, hence an
        // AtomicBoolean rather than a plain field.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Touching outside does not cancel, but the back key still can, and that fires the cancel
        // listener below.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.set(true);
                progressShow = false;
            }
        });
        pd.setMessage("正在发起离职申请...");
        pd.show();

        new Thread(new Runnable() {
            public void run() {

                // Copies the paths before uploading; the order comes from HashMap iteration, not
                // from the order in which files were picked.
                List<String> paths = new ArrayList<>(paralmMap.values());
                String attachParam = "";
                String filePath = "";
                for (int i = 0; i < paths.size(); i++) {
                    filePath = paths.get(i);
                    String fileParam = "";
                    String fName = "";
                    String fSize = "";
                    // The loop repeats until a file parameter exists; a successful upload always
                    // yields at least "|name|size", so each file is uploaded once unless cancelled
                    // or failed.
                    while (StringUtils.isEmpty(fileParam)) {
                        // Cancelling the progress dialog sets cancelled to true, and the
                        // worker then stops before the next upload without reporting anything.
                        if (cancelled.get())
                            return;

                        // Blocking network call, which is why the whole loop runs on this worker
                        // thread.
                        UploadState uploadState = uploadFile(filePath);
                        // A thrown exception or a server-side error in uploadFile yields -1.
                        if (uploadState.retCode == -1) {
                            // A cancel that came in during the upload ends the worker quietly,
                            // with no error toast.
                            if (cancelled.get())
                                return;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The isFinishing check avoids dismissing a dialog whose
                                        // activity is going away, and the catch keeps any UI
                                        // failure from crashing the callback.
                                        if (!isFinishing())
                                            pd.dismiss();
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });
                            // One failed upload aborts the whole submission, so no workflow
                            // request is sent.
                            return;
                        } else {
                            File file = new File(filePath);
                            fName = file.getName();
                            fSize = String.valueOf(file.length());
                            // Example: server id abc for report.pdf of 2048 bytes gives
                            // "abc|report.pdf|2048".
                            fileParam = uploadState.retInfo + "|" + fName + "|" + fSize;
                        }
                    }
                    // Entries are joined with commas, so two files give "a|x.pdf|10,b|y.png|20";
                    // with no files attach is sent as an empty string.
                    if (i == 0) {
                        attachParam = fileParam;
                    } else {
                        attachParam = attachParam + "," + fileParam;
                    }
                }


                List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
                // The reason text is read again here, at send time, rather than reusing the value
                // validated earlier.
                parameters.add(new BasicNameValuePair("detail", reasonEditText.getText().toString()));
                parameters.add(new BasicNameValuePair("attach", attachParam));
                String approver = "";
                // Usernames are comma-joined, for example u1 alone stays "u1" and u1, u2 become
                // "u1,u2".
                for (int i = 0; i < approvals.size(); i++) {
                    String userName = approvals.get(i);
                    if (i == 0) {
                        approver = userName;
                    } else {
                        approver = approver + "," + userName;
                    }
                }
                parameters.add(new BasicNameValuePair("approver", approver));

                String copyTo = "";
                // With no notified users copyto is sent as an empty string.
                for (int i = 0; i < notifies.size(); i++) {
                    String userName = notifies.get(i);
                    if (i == 0) {
                        copyTo = userName;
                    } else {
                        copyTo = copyTo + "," + userName;
                    }
                }
                parameters.add(new BasicNameValuePair("copyto", copyTo));

                final HttpRequestionState retState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startUseSealWorkflow", parameters, false);
                if (retState.getState()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After a cancel the request has already been sent, but its result is
                            // dropped with no toast and the screen stays open.
                            if (cancelled.get())
                                return;
                            pd.dismiss();
                            Toast.makeText(UseSealWorkFlowCreateActivity.this, "发起用印流程成功", Toast.LENGTH_SHORT).show();
                            // Success closes the screen, so the filled form is not kept.
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled.get())
                                return;
                            pd.dismiss();
                            // The server's error text is shown and the form stays open, so the
                            // user can submit again.
                            Toast.makeText(UseSealWorkFlowCreateActivity.this, retState.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * The title argument doubles as a mode switch: the approver title selects from fetched
     * approvers and adds to approvals, and any other title selects from all users and adds to
     * notifies.
     */
    private void showApprovalDialog(final String title) {


        final List<User> contactList = new ArrayList<>();
        if ("审批人".equals(title)) {
            contactList.addAll(mApproverList);
        } else {
            // Offers every user known to the SDK, in the iteration order of the map's values.
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }


        // Each row uses the contact row layout; tapping a row calls the click listener with its
        // index in contactList.
        new AlertDialog.Builder(UseSealWorkFlowCreateActivity.this).setTitle(title).setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(UseSealWorkFlowCreateActivity.this, com.cytenix.chatoa4government.R.layout.row_contact, null);
                }
                ImageView avatar = (ImageView) convertView.findViewById(com.cytenix.chatoa4government.R.id.avatar);
                TextView unreadMsgView = (TextView) convertView.findViewById(com.cytenix.chatoa4government.R.id.unread_msg_number);
                TextView nameTextview = (TextView) convertView.findViewById(com.cytenix.chatoa4government.R.id.name);
                TextView headerView = (TextView) convertView.findViewById(com.cytenix.chatoa4government.R.id.header);
                User user = (User) getItem(position);
                if (user == null)
                    return convertView;

                String username = user.getNick();
                if (TextUtils.isEmpty(username)) {
                    username = user.getUsername();
                }
                String header = user.getHeader();
                // A letter header is shown only at the first row or when it differs from the
                // previous row's header; for headers A, A, B it appears on rows 0 and 2, and an
                // empty header is always hidden.
                if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader())) {
                    if (("".equals(header))) {
                        headerView.setVisibility(View.GONE);
                    } else {
                        headerView.setVisibility(View.VISIBLE);
                        headerView.setText(header);
                    }
                } else {
                    headerView.setVisibility(View.GONE);
                }
                nameTextview.setText(username);

                if (unreadMsgView != null) {
                    // The unread counter in the shared row layout is hidden because it has no
                    // meaning in this picker.
                    unreadMsgView.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(user.getAvatar())) {
                    // Remote avatars are loaded with the "x200.jpg" suffix appended to the stored
                    // URL; users without one get a fallback picture chosen by username.
                    ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
                } else {
                    UserUtils.setUserAvatar(UseSealWorkFlowCreateActivity.this, user.getUsername(), avatar);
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
            public void onClick(final DialogInterface dialog, int which) {
                User user = contactList.get(which);
                String userNick = user.getNick();
                String username = user.getUsername();
                if ("审批人".equals(title)) {
                    // The duplicate check runs before the size check, and only one approver is
                    // allowed; with the preselected approver in place, another pick shows the
                    // single-approver toast until the first is removed by tapping its cell.
                    if (approvals.contains(username)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (approvals.size() == 1) {
                        Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        approvals.add(username);
                        approvalAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Notified users have no limit; only duplicates are refused.
                    if (notifies.contains(username)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        notifies.add(username);
                        relateAdapter.notifyDataSetChanged();
                    }
                }
            }
        }).show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.cytenix.chatoa4government.R.id.tv_cancel:
                finish();
                break;
            case com.cytenix.chatoa4government.R.id.tv_ok:
                submitApp();
                break;

            case com.cytenix.chatoa4government.R.id.img_cost_approval_add:// 选择审批人
                showApprovalDialog("审批人");
                break;
            case com.cytenix.chatoa4government.R.id.img_cost_relate_add:// 增加相关人
                showApprovalDialog("知会相关人");
                break;

            case com.cytenix.chatoa4government.R.id.img_add_attach:// 添加文件
                showFileSelect();
                break;
        }
    }

    void showFileSelect() {
        // When the permission check returns false nothing is opened, and the user has to tap the
        // attach icon again.
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }

        Intent i = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig fConfig = new FileConfig();
        fConfig.theme = 3;
        // Browsing starts at the external storage directory, with "/" given as the root path.
        fConfig.startPath = Environment.getExternalStorageDirectory().getPath();
        fConfig.rootPath = "/";
        i.putExtra("fileConfig", fConfig);
        startActivityForResult(i, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * retCode is -1 on any exception, including network and parse errors, or when the server
     * reports an error, and 0 otherwise. retInfo is the server file id, or empty on failure.
     */
    class UploadState {
        public int retCode;// -1 请求失败 || 0 请求完成
        public String retInfo;
    }

    /**
     * Runs synchronously and must be called off the UI thread; it posts the raw file bytes, sends
     * the extension and a generated id as request headers, and reads the server id from the JSON
     * reply.
     */
    public UploadState uploadFile(String imgFilePath) {
        UploadState ret = new UploadState();
        File file = new File(imgFilePath);
        ContentResolver cr = getContentResolver();
        long fileSize = file.length();
        try {
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            // The session comes from the shared cookie in COMMON_DATA, so uploading relies on an
            // existing login.
            httpURLConnection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            httpURLConnection.setRequestProperty("Content-Type", "multpart/form-data;");
            // Takes the last dot-separated part: "a.tar.gz" gives "gz", "README" gives "README",
            // and "." splits to an empty array, which the length check turns into an empty
            // extension.
            String[] arrName = file.getName().split("\\.");
            String fileExt = "";
            if (arrName.length > 0)
                fileExt = arrName[arrName.length - 1];
            httpURLConnection.setRequestProperty("ext", fileExt);
            httpURLConnection.setRequestProperty("id", FileUtils.genFileId());

            // The file is copied in chunks of 1024 bytes straight into the body, with no multipart
            // boundaries.
            OutputStream requestStream = httpURLConnection.getOutputStream();
            InputStream fStream = new FileInputStream(imgFilePath);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fStream.read(buffer)) != -1) {
                requestStream.write(buffer, 0, length);
            }

            String responseString = "";

            // Reading the response waits for the server's reply; lines are joined without
            // newlines, which does not affect JSON parsing.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpURLConnection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                responseString += line;
            }
            httpURLConnection.disconnect();

            // A missing "errno" or "data" key, or a non-JSON body, throws and ends in the catch
            // below with -1.
            JSONObject jsonObject = new JSONObject(responseString);
            int errno = jsonObject.getInt("errno");
            if (errno == 0) {
                ret.retCode = 0;
                ret.retInfo = jsonObject.getString("data");
            } else {// 服务器出错
                ret.retCode = -1;
                ret.retInfo = "";
            }
        } catch (Throwable e) {
            // Catching Throwable covers network, file, parse and main-thread errors alike, so
            // callers only need to test retCode.
            ret.retCode = -1;
            ret.retInfo = "";
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag before destruction makes the pending getApproverList callbacks skip
        // dismissing their dialog.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Blocks the back key while loading; otherwise the default back behaviour closes the
        // screen.
        if (isLoading) return;
        super.onBackPressed();
    }

    /**
     * 增减人员适配器
     *
     */
    public class GridAdapter extends BaseAdapter {
        private boolean shape;

        private LayoutInflater inflater;
        private int selectedPosition = -1;
        private boolean isApproval;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }


        /**
         * The flag picks which shared list the adapter shows; the adapter keeps no copy of its
         * own.
         */
        public GridAdapter(Context context, boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        @Override
        public int getCount() {
            if (isApproval)
                return approvals.size();
            else
                return notifies.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; getView reads the lists by position instead.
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

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(UseSealWorkFlowCreateActivity.this).inflate(com.cytenix.chatoa4government.R.layout.selectitem, null);
                view.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(UseSealWorkFlowCreateActivity.this, 30),
                        DisplayUtil.dip2px(UseSealWorkFlowCreateActivity.this, 48)));
                holder.image = (ImageView) view.findViewById(com.cytenix.chatoa4government.R.id.img_app_item);
                holder.name = (TextView) view.findViewById(R.id.txt_app_item);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                String userId = "";
                if (isApproval) {
                    // The stored username is passed to getUserByUserId as the lookup key.
                    userId = approvals.get(position);
                } else {
                    userId = notifies.get(position);
                }

                User userInfo = ChatSDK.Instance().getUserByUserId(userId);
                // When the user is unknown or a field is empty, the cell's image or name is not
                // set.
                if (userInfo != null) {
                    if (!TextUtils.isEmpty(userInfo.getAvatar())) {
                        ImageLoader.getInstance().displayImage(userInfo.getAvatar() + "x200.jpg", holder.image);
                    }
                    if (!TextUtils.isEmpty(userInfo.getNick())) {
                        holder.name.setText(userInfo.getNick());
                    }
                }
            } catch (Throwable e) {
                // Any error while filling a cell shows a toast and closes the whole screen.
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
            }
            return view;
        }

        public class ViewHolder {
            ImageView image;
            TextView name;
        }

    }

    /**
     * Adds a file icon to the attachment row tagged with the paralmMap key; tapping it removes
     * both the map entry and the icon, with no confirmation.
     */
    private void getAttachView(String keyId) {
        ImageView imgAttach = new ImageView(this);
        imgAttach.setPadding(5, 0, 5, 0);
        imgAttach.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgAttach.setImageResource(com.cytenix.chatoa4government.R.drawable.chat_item_file);
        imgAttach.setTag(keyId);
        llAppCreateAttach.addView(imgAttach);
        imgAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paralmMap.remove(v.getTag());
                llAppCreateAttach.removeView((ImageView) v);
            }
        });
    }

    /**
     * Only a successful pick is handled, and only the first path in the "result" list is used; the
     * current time in milliseconds becomes the key for paralmMap and the icon tag.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_FILE:// 选择文件
                    ArrayList<String> selectedForlder = data.getStringArrayListExtra("result");
                    String filePath = selectedForlder.get(0);
                    Date dt = new Date();
                    long sTime = dt.getTime();
                    String keyId = String.valueOf(sTime);
                    paralmMap.put(keyId, filePath);
                    getAttachView(keyId);
                    break;
                default:
                    break;
            }
        }
    }
}
