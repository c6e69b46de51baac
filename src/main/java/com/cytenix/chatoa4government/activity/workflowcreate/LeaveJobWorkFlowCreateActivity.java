/*
 * Collects and submits a leave-job workflow request: a reason, one approver, optional notified
 * users and file attachments. On start a worker thread fetches the server's approver ids, keeps
 * those ChatSDK knows, and preselects the first one. Picker dialogs add usernames to the approvals
 * and notifies lists, which both GridAdapters read directly. Picked files are kept in paralmMap,
 * keyed by a timestamp that also tags their icon. Submitting uploads each file on a worker thread,
 * joins the results into comma-separated parameters and posts them. The progressShow flag and a
 * per-submission cancel flag decide whether worker callbacks may still touch the dialog.
 */
package com.cytenix.chatoa4government.activity.workflowcreate;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the five controls wired in initListener, and dispatches them in
 * onClick by view id.
 */
public class LeaveJobWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to startActivityForResult in showFileSelect and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    private Calendar currentDate = Calendar.getInstance();
    /**
     * The approval grid renders approvals and the relate grid renders notifies. Both adapters read
     * those lists live, so every change to a list must be followed by notifyDataSetChanged on the
     * matching adapter.
     */
    GridView gvApproval;
    GridView gvRelate;
    GridAdapter approvalAdapter;
    GridAdapter relateAdapter;
    /**
     * When true, onBackPressed swallows the back key.
     */
    private boolean isLoading = false;
    /**
     * Usernames of the chosen approvers, in the order added. submitApp joins them with commas into
     * the "approver" parameter.
     */
    private List<String> approvals = new ArrayList<>();
    /**
     * Usernames to notify, in the order added. submitApp joins them into the "copyto" parameter,
     * which is sent as an empty string when no one is picked.
     */
    private List<String> notifies = new ArrayList<>();
    /**
     * Replaced as a whole by the loader thread and read by the approver picker. It stays empty
     * until the load succeeds, so the approver picker shows no rows before then.
     */
    private List<User> mApproverList = new ArrayList<>();
    private InputMethodManager inputMethodManager;
    /**
     * Read from the launching intent's "title" extra and shown in the header text view.
     */
    private String title;
    private TextView titleTextView;
    private EditText reasonEditText;
    private List<Role> mRoleList = new ArrayList<>();
    /**
     * Maps an attachment key to a file path. The key is the millisecond timestamp string made in
     * onActivityResult, and the same key is set as the tag of the attachment's icon.
     */
    private Map<String, String> paralmMap = new HashMap<>();
    /**
     * Holds one file icon per entry in paralmMap.
     */
    private LinearLayout llAppCreateAttach;

    /**
     * The layout must be set before initViews looks up views. initViews must build approvalAdapter
     * before getApproverList starts, because the loader's UI callback calls
     * approvalAdapter.notifyDataSetChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_leavejob_create);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        initViews();
        initListener();
        getApproverList();
    }

    /**
     * Requests the approver list with no parameters on a background thread, since HTTPUtil blocks.
     * Every outcome ends in a UI-thread runnable that dismisses the dialog unless progressShow has
     * been cleared.
     */
    private void getApproverList() {
        // Set before the worker starts so the dismiss callbacks below are allowed to run.
        progressShow = true;
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // This dialog cannot be cancelled, so progressShow stays true here until onDestroy.
        // Dismissal happens on every path: success, JSON error and request failure.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("正在加载中...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", params, false);
                if (state.getState()) {
                    try {
                        // Expects an "obj" array of objects that each carry an "id". A missing key
                        // or a non-object element throws, which leaves mApproverList as it was.
                        JSONArray jsonArray = state.jsonObject.getJSONArray("obj");
                        List<User> list = new ArrayList<>();
                        // Ids with no matching ChatSDK user are dropped. For example, ids [a, b,
                        // c] with b unknown give [userA, userC].
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String id = ((JSONObject) jsonArray.get(i)).getString("id");
                            User user = ChatSDK.Instance().getUserByUserId(id);
                            if (user != null) {
                                list.add(user);
                            }
                        }
                        // Assigns a freshly built list rather than mutating the old one. The UI
                        // runnable posted next reads this field.
                        mApproverList = list;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first approver is preselected. An empty result adds
                                // nothing, so the user must pick one before submitting.
                                User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if (user != null) {
                                    approvals.add(user.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }
                                if(!progressShow){
                                    return;
                                }
                                progressDialog.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        // A parse failure shows no message; it only removes the dialog.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!progressShow){
                                    return;
                                }
                                progressDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // A failed request likewise just dismisses the dialog, and the picker list
                    // stays empty.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!progressShow){
                                return;
                            }
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Both grids get a transparent selector so tapping a tile shows no highlight.
     */
    private void initViews(){
        titleTextView = (TextView) findViewById(R.id.tv_title);
        reasonEditText = (EditText) findViewById(R.id.edt_reason);
        gvApproval = (GridView) findViewById(R.id.gv_approval);
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The flag true binds this adapter to approvals; the relate grid below passes false to
        // bind notifies.
        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        // Tapping an approver tile asks for confirmation, then removes the entry at the tapped
        // position.
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(LeaveJobWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton( "确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        approvals.remove(position);
                        approvalAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show().setCanceledOnTouchOutside(true);
            }
        });
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Same confirm-then-remove flow for notified users, acting on notifies.
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(LeaveJobWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton( "确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifies.remove(position);
                        relateAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show().setCanceledOnTouchOutside(true);
            }
        });
        titleTextView.setText(title);
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);
    }

    /**
     * All five registered views route to onClick below.
     */
    private void initListener(){
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_add_attach).setOnClickListener(this);
    }

    /**
     * Result of one upload. retCode 0 means success, with retInfo holding the server's "data"
     * value. retCode -1 means failure, with an empty retInfo.
     */
    class  UploadState
    {
        public int retCode;
        public String retInfo;
    };

    /**
     * Does blocking network I/O, so it runs only on submitApp's worker thread. It sends the raw
     * file bytes as the POST body, with the session cookie, the file extension and a generated id
     * in request headers, and reads back a JSON reply.
     */
    public UploadState uploadFile(String filename)
    {
        UploadState rState = new UploadState();

        File tfile = new File(filename);

        ContentResolver tResolver = getContentResolver();
        long file_size = tfile.length();

        try {

            // The upload endpoint is resolved against ChatSDK's base HTTP URL.
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            //允许输出
            con.setDoOutput(true);
            //允许输入
            con.setDoInput(true);
            //设置是POST方式
            con.setRequestMethod("POST");
            //Post方式不能缓存,需手动设置为false
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);

            //我们请求的数据
            con.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            con.setRequestProperty("Content-Type", "multpart/form-data;");

            // The extension is the last dot-separated token: "report.final.pdf" gives "pdf". A
            // name with no dot, such as "README", gives the whole name.
            String[] tokens = tfile.getName().split("\\.");
            String ex_name = "";
            if (tokens.length > 0) {
                ex_name = tokens[tokens.length - 1];
            }
            con.setRequestProperty("ext", ex_name);
            con.setRequestProperty("id", FileUtils.genFileId());

            // Copies the file in 1 KB chunks until read returns -1.
            OutputStream os = con.getOutputStream();
            InputStream is = new FileInputStream(filename);
            byte[] buf = new byte[1024];
            int len = -1;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

            //文件以及写到服务器了,这里检测服务器返回数据
            InputStream in = con.getInputStream();
            //读取返回的数据
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Lines are joined without separators, which is enough for parsing a single JSON body.
            String line = null;
            String ret = "";
            while ((line = reader.readLine()) != null) {
                ret = ret + line;
            }
            //关闭当前链接
            con.disconnect();

            //处理返回码
            JSONObject json_resp = new JSONObject(ret);
            if(json_resp.getInt("errno") == 0)
            {
                rState.retCode = 0;
                rState.retInfo = json_resp.getString("data");
            }
            else
            {
                rState.retCode = -1;
                rState.retInfo = "";
            }

        } catch (Throwable e) {
            rState.retCode = -1;
            rState.retInfo = "";
        }
        return rState;
    }

    /**
     * Shared by getApproverList, submitApp and onDestroy. Worker threads and their UI callbacks
     * check it before touching a dialog, and clearing it makes them give up.
     */
    private boolean progressShow;
    /**
     * Validates the form on the UI thread, then uploads the attachments one at a time on a worker
     * thread. Only after all uploads succeed does it post detail, attach, approver and copyto to
     * startLeaveJobWorkflow.
     */
    private void submitApp() {
        // The reason is required, and is checked with StringUtils.isEmpty on the current text.
        if (StringUtils.isEmpty(reasonEditText.getText().toString())) {
            Toast.makeText(this, "请输入离职原因", Toast.LENGTH_SHORT).show();
            return;
        }
        // At least one approver is required. The notify list may be empty.
        if (approvals.size() == 0) {
            Toast.makeText(this, "请选择办理人", Toast.LENGTH_SHORT).show();
            return;
        }
        progressShow = true;
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // A local flag, so each submission has its own cancel state, separate from the shared
        // progressShow.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Touching outside does not cancel. A cancel through the dialog's other routes runs the
        // listener below.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling only clears the flags. The worker thread keeps running until its next
                // check, and every UI callback returns early once the flag is false.
                cancelled.set(true);
                progressShow = false;
            }
        });
        progressDialog.setMessage("正在发起离职申请...");
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                //先上传文件
                List<String> paths = new ArrayList<String>(paralmMap.values());
                String attach = "";
                for (int i = 0; i < paths.size(); i++) {
                    String uploadedfilepathstring = "";
                    // The success branch always builds a non-empty string containing "|", so each
                    // file's loop ends after one upload attempt, either by continuing or by
                    // returning on failure.
                    while (StringUtils.isEmpty(uploadedfilepathstring)) {
                        // Checked before each upload, so a cancel stops the work between files.
                        if(!progressShow){
                            return;
                        }
                        String uploadFilePath = paths.get(i);
                        UploadState us = uploadFile(uploadFilePath);
                        // One failed upload aborts the whole submission before any workflow
                        // request is made, and shows a network error toast.
                        if (us.retCode == -1) {
                            if(!progressShow){
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The dialog is dismissed only while the activity is not
                                        // finishing. Any exception while showing the toast is
                                        // swallowed.
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }

                                }
                            });
                            return;
                        } else {
                            String attach_id = us.retInfo;
                            File tfile = new File(uploadFilePath);
                            String attach_name = tfile.getName();
                            String attach_size = String.valueOf(tfile.length());
                            // Each entry is id|name|size. For example, server id f1 for
                            // /sdcard/a.pdf of 2048 bytes gives "f1|a.pdf|2048".
                            uploadedfilepathstring = attach_id + "|" + attach_name + "|" + attach_size;
                        }
                    }
                    // Entries are joined with commas, for example "f1|a.pdf|2048,f2|b.jpg|512".
                    // With no attachments, attach stays "".
                    if (i == 0) {
                        attach = uploadedfilepathstring;
                    } else {
                        attach += "," + uploadedfilepathstring;
                    }
                }
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("detail", reasonEditText.getText().toString()));
                params.add(new BasicNameValuePair("attach", attach));

                // Joins the approvals with commas: ["u1"] gives "u1", ["a", "b"] gives "a,b", and
                // an empty list gives "".
                String usernames = "";
                for (int i = 0; i < approvals.size(); i++) {
                    String username = approvals.get(i);
                    if (i == 0) {
                        usernames = username;
                    } else {
                        usernames += "," + username;
                    }
                }
                params.add(new BasicNameValuePair("approver", usernames));

                String copyUsernames = "";
                for (int i = 0; i < notifies.size(); i++) {
                    String username = notifies.get(i);
                    if (i == 0) {
                        copyUsernames = username;
                    } else {
                        copyUsernames += "," + username;
                    }
                }
                params.add(new BasicNameValuePair("copyto", copyUsernames));

                // This request runs only after every attachment has uploaded, so the workflow is
                // never started with a partial attach list. A cancel of this submission stops it
                // even when a later submission has set progressShow again.
                if(cancelled.get()){
                    return;
                }
                // A blocking call; the result is handed back to the UI thread below.
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startLeaveJobWorkflow", params, false);
                // On success the form closes after the toast.
                if (state.getState()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(!progressShow){
                                return;
                            }
                            progressDialog.dismiss();
                            Toast.makeText(LeaveJobWorkFlowCreateActivity.this, "发起离职流程成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // On failure the form stays open and shows the server's error text. A retry
                    // calls submitApp again, which uploads every attachment again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(!progressShow){
                                return;
                            }
                            progressDialog.dismiss();
                            Toast.makeText(LeaveJobWorkFlowCreateActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The title does two jobs: it is the dialog title and it is the key that picks both the data
     * source and the click branch. onClick passes the same literals that are compared here.
     */
    private void showApprovalDialog(final String title) {
        // Copies the source into a local list so the rows and the click handler index the same
        // fixed list.
        final List<User> contactList = new ArrayList<>();
        if(title.equals("审批人")){
            contactList.addAll(mApproverList);
        }else{
            // Any notified user may come from every user ChatSDK holds, not only from the approver
            // list.
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }

        new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a contact row only when there is no view to recycle.
                if (convertView == null) {
                    convertView = View.inflate(LeaveJobWorkFlowCreateActivity.this, R.layout.row_contact, null);
                }
                ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
                TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
                TextView headerTextview = (TextView) convertView.findViewById(R.id.header);

                User user = (User) getItem(position);
                if(user == null){
                    return convertView;
                }
                // Shows the nickname, or the username when the nickname is empty.
                String username = user.getNick();
                if(TextUtils.isEmpty(username)){
                    username = user.getUsername();
                }
                String header = user.getHeader();
                // A section header appears on the first row, or when the row's header differs from
                // the row above. For example, headers A, A, B show headers on rows 0 and 2 only.
                // An empty header is hidden.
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
                if (unreadMsgView != null) {
                    unreadMsgView.setVisibility(View.INVISIBLE);
                }
                // A server avatar is loaded with "x200.jpg" appended to its URL. Otherwise
                // UserUtils sets the avatar from the username.
                if(!TextUtils.isEmpty(user.getAvatar())){
                    ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
                }else{
                    UserUtils.setUserAvatar(LeaveJobWorkFlowCreateActivity.this, user.getUsername(), avatar);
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
            public void onClick(DialogInterface dialog, int position) {
                // The position indexes the same contactList that the adapter rows came from.
                User user = contactList.get(position);
                String name = user.getNick();
                String username = user.getUsername();
                // The approver branch rejects duplicates, and rejects any pick once one approver
                // is present. The picker therefore never grows the list past one entry.
                if("审批人".equals(title)){
                    if (approvals.contains(username)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (approvals.size() == 1) {
                        Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    approvals.add(username);
                    approvalAdapter.notifyDataSetChanged();
                }else{
                    // The notify branch rejects only duplicates; there is no limit on the number
                    // of notified users.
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
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_ok:
                submitApp();
                break;
            case R.id.img_cost_approval_add:
                showApprovalDialog("审批人");
                break;
            case R.id.img_cost_relate_add:
                showApprovalDialog("知会相关人");
                break;
            case R.id.img_add_attach:
                showFileSelect();
                break;
        }
    }

    /**
     * Returns without opening the selector when PermissionTool.checkPermissionX reports that
     * read-storage access is missing; 1001 is the request code it is given.
     */
    void showFileSelect() {
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        // The selector starts at external storage, with "/" as its root path.
        FileConfig tconfig = new FileConfig();
        tconfig.theme = 3;
        tconfig.startPath = Environment.getExternalStorageDirectory().getPath();
        tconfig.rootPath = "/";
        intent.putExtra("fileConfig", tconfig);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Adds a file icon tagged with the paralmMap key. Tapping the icon removes both the map entry
     * and the icon, so the two stay in step.
     */
    private void getAttachView(String name) {
        ImageView promptView = new ImageView(this);
        promptView.setPadding(5, 0, 5, 0);

        promptView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        promptView.setImageResource(R.drawable.chat_item_file);
        promptView.setTag(name);
        llAppCreateAttach.addView(promptView);

        promptView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView) {
                String aid = (String)clickedView.getTag();
                paralmMap.remove(aid);
                llAppCreateAttach.removeView(clickedView);
            }
        });
    }

    /**
     * Acts only on RESULT_OK replies to the file-select request. Other results leave the
     * attachments unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_FILE:
                    ArrayList<String> list = data.getStringArrayListExtra("result");
                    // Only the first path in the returned "result" list is used.
                    String path = list.get(0);
                    // The key is the current time in milliseconds, as a string.
                    String aid = String.valueOf(new Date().getTime());
                    paralmMap.put(aid, path);
                    getAttachView(aid);
                    break;
            }
        }
    }


    /**
     * Clearing progressShow before teardown makes pending UI callbacks return early instead of
     * dismissing dialogs of a destroyed activity. It also stops submitApp's upload loop at its
     * next check.
     */
    @Override
    protected void onDestroy() {
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Closes the form without submitting; none of the entered data is kept.
     */
    @Override
    public void back(View view) {
        finish();
    }

    /**
     * While isLoading is true the back key does nothing; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * One adapter class serves both grids. isApproval chooses whether it reads approvals or
     * notifies.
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

        /**
         * The tile count tracks the bound list, so the grid shows one tile per username.
         */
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

        /**
         * Tiles are addressed by position only. The delete handlers in initViews use the position
         * and never read items.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses the view-holder pattern. Each new tile is given a fixed size of 30 by 48 dp,
         * converted to pixels with DisplayUtil.dip2px.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(LeaveJobWorkFlowCreateActivity.this).inflate(
                        R.layout.selectitem, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        DisplayUtil.dip2px(LeaveJobWorkFlowCreateActivity.this, 30), DisplayUtil.dip2px(LeaveJobWorkFlowCreateActivity.this, 48)));
                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Looks up the username through getUserByUserId. A user with no avatar or no nickname
            // leaves that part of the tile unchanged.
            try {
                String id;
                if(isApproval){
                    id = approvals.get(position);
                }else{
                    id = notifies.get(position);
                }
                User user = ChatSDK.Instance().getUserByUserId(id);
                if(user != null){
                    if(!TextUtils.isEmpty(user.getAvatar())){
                        ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
                    }
                    if(!TextUtils.isEmpty(user.getNick())){
                        holder.name.setText(user.getNick());
                    }
                }
            } catch (Throwable t) {
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                LeaveJobWorkFlowCreateActivity.this.finish();
            }
            return convertView;
        }

        /**
         * Caches a tile's image and name views in the view's tag, so recycled tiles skip
         * findViewById.
         */
        public class ViewHolder {
            public ImageView image;
            public TextView name;
        }
    }
}
