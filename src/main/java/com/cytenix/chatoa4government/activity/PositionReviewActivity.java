/*
 * Screen for starting a title-review workflow: the user enters a title name and optional content,
 * picks one approver and any number of people to copy, attaches files, then submits. On creation
 * it fetches the eligible approvers from the server on a worker thread and preselects the first
 * one. The approvals and notifies lists hold usernames; the two GridAdapter instances read them
 * directly, so every change is followed by notifyDataSetChanged. Picked file paths are kept in
 * paralmMap under a timestamp key that also tags the attachment icon. Submitting uploads each file
 * in turn on a worker thread, then posts the joined names and attachment info as a second request,
 * finishing the screen on success.
 */
package com.cytenix.chatoa4government.activity;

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

public class PositionReviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * gvApproval displays the approvals list and gvRelate the notifies list; tapping a cell in
     * either asks for confirmation and removes that entry.
     */
    GridView gvApproval, gvRelate;
    GridAdapter relateAdapter, approvalAdapter;

    private InputMethodManager inputMethodManager;
    /**
     * Set to true whenever a progress dialog is shown and cleared by the dialog's cancel listener
     * or by onDestroy; background callbacks check it and skip dismissing when it is false.
     */
    private boolean progressShow;
    private String title;
    private TextView titleTextView;

    private EditText positionContentEditText;

    private EditText positionTypeEditText;

    private LinearLayout ll_popup;
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    private PopupWindow pop = null;
    private boolean isLoading = false;
    /**
     * Key is the millisecond timestamp string made in onActivityResult and value is the picked
     * file path. The same key is the attachment icon's tag, so one click on the icon removes both.
     */
    private Map<String, String> paralmMap = new HashMap<String, String>();
    private LinearLayout llAppCreateAttach;
    /**
     * Usernames chosen as approvers; the picker dialog refuses to add a second one, so it holds at
     * most one entry unless the server preselection and a manual pick coincide.
     */
    private List<String> approvals = new ArrayList<String>();
    /**
     * Usernames to copy on the workflow; any number, duplicates rejected by the picker dialog.
     */
    private List<String> notifies = new ArrayList<String>();
    /**
     * Users the server reported as eligible approvers, replaced as a whole by getApproverList; the
     * "审批人" picker lists only these.
     */
    private List<User> mApproverList = new ArrayList<User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_positionreview);
        title = getIntent().getStringExtra("title");
        inputMethodManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // initViews must run before getApproverList, because the fetch callback calls
        // approvalAdapter.notifyDataSetChanged and would fail on a null adapter.
        initViews();
        initListener();
        getApproverList();
    }

    /**
     * 获取审批人列表
     */
    private void getApproverList() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(PositionReviewActivity.this);

        // Not cancelable, so progressShow stays true until onDestroy and the dialog is dismissed by
        // one of the three result branches below.
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        // The network call runs off the main thread; every outcome posts back to the UI thread so
        // the dialog is dismissed there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> valuePairs = new ArrayList<>();
                // Sends no parameters. A successful reply is expected to carry an "obj" array of
                // objects, each with an "id".
                HttpRequestionState state =
                        HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList",
                                valuePairs, false);
                if (state.getState()) {
                    try {
                        JSONArray jsonArray = state.jsonObject.getJSONArray("obj");
                        List<User> list = new ArrayList<User>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = (JSONObject) jsonArray.get(i);
                            String id = object.getString("id");

                            // Ids unknown to the local ChatSDK user cache are dropped, so the list
                            // can be shorter than the server array.
                            User user = ChatSDK.Instance().getUserByUserId(id);
                            if (user != null) {
                                list.add(user);
                            }
                        }

                        mApproverList = list;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first eligible approver is preselected. For example, if the
                                // server returns users a and b, approvals becomes [a]; picking b
                                // later shows "只能选择一个审批人" until a is deleted from the grid.
                                User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if (user != null) {
                                    approvals.add(user.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }
                                // onDestroy clears progressShow, so a reply arriving after the
                                // activity is gone leaves the dialog alone.
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        // A malformed reply (no "obj" array, no "id", or a non-object element)
                        // only closes the dialog; no approver is preselected and mApproverList
                        // keeps its previous contents.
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

    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        positionTypeEditText = (EditText) findViewById(R.id.edt_position_type);
        positionContentEditText = (EditText) findViewById(R.id.edt_positionname_content);

        gvApproval = (GridView) findViewById(R.id.gv_approval);
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The boolean picks the list the adapter reads: true for approvals, false for notifies.
        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // The tapped index is captured when the cell is clicked and removed only after the
                // user confirms.
                new AlertDialog.Builder(PositionReviewActivity.this)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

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
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                new AlertDialog.Builder(PositionReviewActivity.this)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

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
        // Container that receives one file icon per attachment from getAttachView.
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_cost_attach);

        titleTextView.setText(title);
    }

    /**
     * Result of uploadFile. A retCode of -1 means the request threw or the server reported an
     * error; submitApp treats only -1 as a failure.
     */
    class UploadState {
        public int retCode; // 0 表示成功，-1表示出错
        public String retInfo; // 成功时为服务器返回的数据
    }

    /**
     * Blocking upload, so it must run off the main thread, as submitApp's worker does. The file
     * bytes are written as the raw POST body with the session cookie, the extension and a fresh
     * file id as headers. The JSON reply's "errno" decides success, and "data" becomes retInfo.
     */
    public UploadState uploadFile(String filePath) {
        UploadState uploadState = new UploadState();
        File srcFile = new File(filePath);
        ContentResolver resolver = getContentResolver();
        int contentLength = (int) srcFile.length();
        HttpURLConnection HttpConn = null;
        try {
            URL uploadURL = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");

            HttpConn = (HttpURLConnection) uploadURL.openConnection();
            HttpConn.setDoOutput(true); // 需要输出
            HttpConn.setDoInput(true); // 需要输入
            HttpConn.setRequestMethod("POST"); // 设置POST方式连接
            HttpConn.setUseCaches(false); // 不允许缓存
            HttpConn.setInstanceFollowRedirects(true);
            HttpConn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            HttpConn.setRequestProperty("Content-Type", "multpart/form-data;");

            // The text after the last dot is sent as the extension. For "report.v2.pdf" that is
            // "pdf"; for a name without a dot, split returns the whole name, so the whole name is
            // sent.
            String[] extArray = srcFile.getName().split("\\.");
            String ext = (extArray.length > 0) ? extArray[extArray.length - 1] : "";
            HttpConn.setRequestProperty("ext", ext);
            // Each call generates a new id, so uploading the same file twice produces two distinct
            // server files.
            HttpConn.setRequestProperty("id", FileUtils.genFileId());

            OutputStream out = HttpConn.getOutputStream();
            InputStream fs = new FileInputStream(filePath);
            byte[] buf = new byte[1024];
            int len;
            // The file is copied to the request body in 1024-byte chunks until read returns -1.
            while ((len = fs.read(buf)) != -1)
                out.write(buf, 0, len);
            // 上面的操作，目的是将要上传的源文件以二进制方式搬抄到POST提交的输出流中
            InputStream in = HttpConn.getInputStream();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in));
            String str = "";
            String line = "";
            // Response lines are joined without separators, which is harmless for a JSON body.
            while ((line = reader.readLine()) != null) {
                str = str + line;
            }
            HttpConn.disconnect();

            JSONObject jsonObject = new JSONObject(str);

            // A reply without an integer "errno" makes getInt throw, which the catch below turns
            // into -1.
            if (jsonObject.getInt("errno") == 0) {
                uploadState.retCode = 0;
                uploadState.retInfo = jsonObject.getString("data");
            } else {
                uploadState.retCode = -1;
                uploadState.retInfo = "";
            }

        } catch (Throwable e) {
            // Any failure, including a bad URL, I/O error, unreadable file or invalid JSON, is
            // reported as retCode -1 with empty retInfo.
            uploadState.retCode = -1;
            uploadState.retInfo = "";
        }
        return uploadState;
    }

    /**
     * 提交职称评定流程
     */
    private void submitApp() {
        // Only the title name and at least one approver are required; content, attachments and
        // copied people may be empty.
        if (StringUtils.isEmpty(positionTypeEditText.getText().toString())){
            Toast.makeText(this, "请输入职称名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (approvals.size() == 0) {
            Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show();
            return;
        }

        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(PositionReviewActivity.this);
        // Shared between the dialog's cancel listener on the UI thread and the worker thread,
        // hence the atomic flag.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        pd.setCanceledOnTouchOutside(false);
        // Cancelling the dialog only sets cancelled. The worker stops before its next upload,
        // and result callbacks return without touching the UI; a request already in flight still
        // completes.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.set(true);
                progressShow = false;
            }
        });

        pd.setMessage("正在发起审批流程...");
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Paths are copied once at the start; the upload order follows HashMap iteration,
                // not the order the files were picked.
                List<String> paths = new ArrayList<String>(paralmMap.values());
                String strAttchFiles = "";

                for (int i = 0; i < paths.size(); i++) {
                    String fpath = paths.get(i);
                    String attchInfo = "";
                    // On success attchInfo becomes "retInfo|name|length", which is never empty
                    // because of the separators, so each file is uploaded once. Any failure
                    // returns from the whole submission. Example: retInfo "f1" for a.pdf of 2048
                    // bytes gives "f1|a.pdf|2048".
                    while (StringUtils.isEmpty(attchInfo)) {
                        if (cancelled.get()) {
                            return;
                        }
                        UploadState uploadState = uploadFile(fpath);
                        if (uploadState.retCode == -1) {
                            if (cancelled.get()) {
                                return;
                            }
                            // An upload failure ends the submission without sending the workflow
                            // request; the toast call is wrapped because the activity may already
                            // be closing.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!isFinishing()) {
                                            pd.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接",
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {

                                    }
                                }
                            });
                            return;
                        }

                        File f = new File(fpath);
                        String fname = f.getName();
                        String flen = String.valueOf(f.length());
                        attchInfo = uploadState.retInfo + "|" + fname + "|" + flen;
                    }
                    // Entries are comma-joined, e.g. "f1|a.pdf|2048,f2|b.doc|10". The string stays
                    // empty when there are no attachments.
                    if (i == 0) {
                        strAttchFiles = attchInfo;
                    } else {
                        strAttchFiles = strAttchFiles + "," + attchInfo;
                    }
                }
                List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
                // "type" is sent as the fixed value "1", and name and content come straight from
                // the two text fields.
                valuePairs.add(new BasicNameValuePair("type", "1"));
                valuePairs.add(new BasicNameValuePair("name", positionTypeEditText.getText().toString()));
                valuePairs.add(new BasicNameValuePair("content", positionContentEditText.getText().toString()));
                valuePairs.add(new BasicNameValuePair("attach", strAttchFiles));

                String strApprovers = "";
                // Approver usernames are comma-joined; with the one-approver rule this is normally
                // a single name.
                for (int i = 0; i < approvals.size(); i++) {
                    String approvername = approvals.get(i);
                    if (i == 0) {
                        strApprovers = approvername;
                    } else {
                        strApprovers = strApprovers + "," + approvername;
                    }
                }

                valuePairs.add(new BasicNameValuePair("approver", strApprovers));
                String strNotifies = "";
                // Copied usernames are comma-joined the same way; an empty list sends an empty
                // "copyto".
                for (int i = 0; i < notifies.size(); i++) {
                    String notifyUser = notifies.get(i);
                    if (i == 0) {
                        strNotifies = notifyUser;
                    } else {
                        strNotifies = strNotifies + "," + notifyUser;
                    }
                }
                valuePairs.add(new BasicNameValuePair("copyto", strNotifies));

                // This request is made even if the dialog was cancelled after the last upload;
                // cancellation only stops the UI updates below.
                final HttpRequestionState state =
                        HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startCommonTempleteWorkFlow", valuePairs, false);
                if (state.getState()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After a cancel the server may still have created the workflow, but
                            // the screen shows nothing and stays open.
                            if (cancelled.get()) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(PositionReviewActivity.this, "发起职称评定流程成功", Toast.LENGTH_SHORT)
                                    .show();
                            // Success closes the form, so a second submission needs a new screen.
                            PositionReviewActivity.this.finish();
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
                            // On failure the form stays filled in, so the user can submit again,
                            // which repeats all the uploads.
                            Toast.makeText(PositionReviewActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The title doubles as the mode: exactly "审批人" lists mApproverList and adds to approvals,
     * while any other title lists all cached users and adds to notifies.
     */
    private void showApprovalDialog(final String title) {
        final List<User> contactList = new ArrayList<User>();
        if (title.equals("审批人")) {
            contactList.addAll(mApproverList);
        } else {
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }
        new AlertDialog.Builder(PositionReviewActivity.this).setTitle(title)
                .setAdapter(new BaseAdapter() {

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
                        // Rows are recycled; every field below is reset for the current item.
                        if (convertView == null) {
                            convertView =
                                    View.inflate(PositionReviewActivity.this, R.layout.row_contact,
                                            null);
                        }
                        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                        TextView unreadMsgView =
                                (TextView) convertView.findViewById(R.id.unread_msg_number);
                        TextView nameView = (TextView) convertView.findViewById(R.id.name);
                        TextView header = (TextView) convertView.findViewById(R.id.header);
                        User item = (User) getItem(position);
                        if (item == null) {
                            return convertView;
                        }
                        // The nickname is shown when present, and the username otherwise.
                        String username =
                                TextUtils.isEmpty(item.getNick()) ? item.getUsername() : item
                                        .getNick();
                        String headerString = item.getHeader();

                        // 根据position获取该item应该显示的字母theCharacter
                        if (position != 0
                                && (headerString == null || headerString.equals(((User) getItem(position - 1))
                                .getHeader()))) {
                            header.setVisibility(View.GONE);
                        } else if ("".equals(headerString)) {
                            header.setVisibility(View.GONE);
                        } else {
                            header.setVisibility(View.VISIBLE);
                            header.setText(headerString);
                        }
                        nameView.setText(username);
                        if (unreadMsgView != null) {
                            unreadMsgView.setVisibility(View.INVISIBLE);
                        }

                        if (!TextUtils.isEmpty(item.getAvatar())) {
                            // A non-empty avatar URL gets "x200.jpg" appended and is loaded with
                            // ImageLoader; otherwise UserUtils sets the avatar from the username.
                            ImageLoader.getInstance().displayImage(item.getAvatar() + "x200.jpg",
                                    avatar);
                        } else {
                            UserUtils.setUserAvatar(PositionReviewActivity.this, item.getUsername(),
                                    avatar);
                        }

                        return convertView;
                    }

                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value is the username, not the displayed nickname.
                        User user = contactList.get(which);
                        String username = user.getUsername();
                        if ("审批人".equals(title)) {
                            // The duplicate check comes before the size check, so re-picking the
                            // current approver reports "already added" rather than the
                            // one-approver limit.
                            if (approvals.contains(username)) {
                                Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            if (approvals.size() == 1) {
                                Toast.makeText(getApplicationContext(), "只能选择一个审批人",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            approvals.add(username);
                            approvalAdapter.notifyDataSetChanged();
                        } else {
                            if (notifies.contains(username)) {
                                Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            notifies.add(username);
                            relateAdapter.notifyDataSetChanged();
                        }
                    }

                })
                .show();
    }

    /**
     * All five buttons share the activity as listener and are told apart by id in onClick.
     */
    private void initListener() {
        findViewById(R.id.tv_cost_cancel).setOnClickListener(this);

        findViewById(R.id.tv_cost_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cost_cancel:
                finish();
                break;
            case R.id.tv_cost_ok:
                submitApp();
                break;
            case R.id.img_cost_approval_add:
                // These titles must match the literal compared in showApprovalDialog exactly, or
                // the approver mode is never selected.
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

    void showFileSelect() {
        // If the storage permission check fails, nothing opens.
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        // The file selector starts at the external storage root and may browse up to "/"; the
        // chosen paths come back in onActivityResult under REQUEST_CODE_SELECT_FILE.
        Intent intent = new Intent(this.getApplicationContext(), FileSelectorActivity.class);
        FileConfig cfg = new FileConfig();
        cfg.theme = 0x03;
        cfg.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        cfg.rootPath = "/";
        intent.putExtra("fileConfig", cfg);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }


    /**
     * Receives the paralmMap key, not the file path. The icon is tagged with it so a click removes
     * the map entry and the icon together, taking the file out of the next submission.
     */
    private void getAttachView(String fpath) {
        ImageView imgView = new ImageView(this);
        imgView.setPadding(5, 0, 5, 0);
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgView.setImageResource(R.drawable.chat_item_file);
        imgView.setTag(fpath);
        llAppCreateAttach.addView(imgView);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paralmMap.remove(v.getTag());
                llAppCreateAttach.removeView(v);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_FILE) {
                // Only the first returned path is used, so each pick adds one attachment keyed by
                // the current time in milliseconds.
                ArrayList<String> list = data.getStringArrayListExtra("result");
                String fpath = list.get(0);
                String key = String.valueOf(new Date().getTime());
                paralmMap.put(key, fpath);
                getAttachView(key);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag keeps the approver-fetch callbacks from dismissing a dialog after the
        // activity is gone.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when the window's soft input mode is not already "hidden"
        // and some view has focus to supply a window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void back(View v) {
        finish();
    }

    /**
     * 返回键监听
     */
    @Override
    public void onBackPressed() {
        // While isLoading is true the back key is ignored; otherwise the default behaviour closes
        // the screen.
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }

    // 适配器
    public class GridAdapter
            extends
            BaseAdapter {
        /**
         * The adapter reads the activity's approvals or notifies list directly instead of keeping
         * its own copy, so callers just mutate the list and call notifyDataSetChanged.
         * selectedPosition starts at -1, meaning no selection.
         */
        private int selectedPosition = -1;
        private LayoutInflater inflater;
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
         * The count tracks whichever list isApproval selects. getItem returns null, so the code
         * works from positions into the lists, not from items.
         */
        public int getCount() {

            if (isApproval) {
                return approvals.size();
            } else {
                return notifies.size();
            }
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;
            // New cells get a holder stored in the view's tag and a fixed size of 30 by 48 dp
            // converted to pixels; recycled cells reuse the holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView =
                        LayoutInflater.from(PositionReviewActivity.this).inflate(
                                R.layout.selectitem, null);
                AbsListView.LayoutParams params =
                        new AbsListView.LayoutParams(DisplayUtil.dip2px(
                                PositionReviewActivity.this, 30), DisplayUtil.dip2px(
                                PositionReviewActivity.this, 48));
                convertView.setLayoutParams(params);
                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                String personid;
                if (isApproval) {
                    personid = approvals.get(position);
                } else {
                    personid = notifies.get(position);
                }

                // The avatar and nickname are set only when the user is found in the cache and has
                // an avatar; otherwise the cell's image and text are left as they were.
                User info = ChatSDK.Instance().getUserByUserId(personid);
                if (info != null && !TextUtils.isEmpty(info.getAvatar())) {
                    ImageLoader.getInstance().displayImage(info.getAvatar() + "x200.jpg",
                            holder.image);
                    holder.name.setText(info.getNick());
                }
            } catch (Throwable ex) {
                // Any error while binding, such as running out of memory during image loading,
                // shows a toast and closes the whole screen.
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                PositionReviewActivity.this.finish();
            }

            return convertView;
        }

        /**
         * Holds the cell's image and name views so recycled cells skip findViewById.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }
    }

}
