/*
 * Lets the user fill in a yearly report form with four required text fields, pick approver and
 * notified contacts, attach files, and submit it all to the OA server. On creation it loads
 * approver candidates on a background thread and preselects the first one it can resolve to a
 * user. The chosen contacts live in the username lists approvals and notifies. The two GridAdapter
 * instances read those lists directly, so every change to a list is followed by
 * notifyDataSetChanged. Picked files enter paralmMap through onActivityResult. submitApp then
 * uploads each file with uploadFile on a worker thread and posts the report with comma-joined ids.
 * The progressShow flag and a per-submission AtomicBoolean decide whether late callbacks may still
 * touch their dialogs.
 */
package com.cytenix.chatoa4government.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
 * The activity is its own click handler for the cancel, submit, add-contact and add-attachment
 * views that initListener registers.
 */
public class YearReportActivity extends BaseActivity implements OnClickListener {
    private TextView titleTextView;
    private EditText finishedtaskEditText;
    private EditText summaryEditText;
    private EditText planedtaskEditText;
    private EditText helptaskEditText;
    /**
     * gvApproval shows approvals and gvRelate shows notifies. A cell's position equals the list
     * index, which the delete dialogs rely on when they remove by position.
     */
    GridView gvApproval, gvRelate;
    GridAdapter approvalAdapter, relateAdapter;
    /**
     * Row holding one file icon per picked attachment. getAttachView adds icons, and tapping an
     * icon removes it.
     */
    private LinearLayout llAppCreateAttach;
    /**
     * Set true when a progress dialog is shown, and cleared by onDestroy or by cancelling the
     * submit dialog. UI callbacks that find it false leave their dialog alone.
     */
    private boolean progressShow;
    private PopupWindow pop = null;
    private LinearLayout ll_popup;
    private String title;

    private InputMethodManager inputMethodManager;
    /**
     * While true, onBackPressed ignores the back key.
     */
    private boolean isLoading = false;
    /**
     * Maps an attachment key (the pick time in milliseconds, as text) to the file path. The same
     * key is the tag of the attachment's icon, so tapping the icon can remove the entry.
     */
    private Map<String, String> paralmMap = new HashMap<String, String>();

    /**
     * Approver usernames in display and submission order. Manual picks in showApprovalDialog stop
     * at one entry.
     */
    private List<String> approvals = new ArrayList<String>();
    /**
     * Usernames to notify, joined into the "copytos" parameter on submit.
     */
    private List<String> notifies = new ArrayList<String>();

    /**
     * Filled on the loader thread and read on the UI thread. It is replaced as a whole, never
     * changed in place.
     */
    private List<User> mApproverList = new ArrayList<User>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: title must be read before initViews sets it on the title view. The
        // adapters must exist before getApproverList, whose UI callback calls approvalAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yearreport);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        initListener();
        getApproverList();
    }

    /**
     * Fetches approver candidates off the main thread behind a non-cancelable progress dialog. The
     * dialog stays up until one of the three result paths below dismisses it.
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
                // The approver list request carries no parameters.
                List<BasicNameValuePair> loginParams = new ArrayList<BasicNameValuePair>();
                HttpRequestionState rs = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", loginParams,
                        false);
                if (rs.getState()) {
                    try {
                        // Expects a JSON array under "obj". Each element's "id" is resolved
                        // through ChatSDK, and ids without a User are skipped: three ids with one
                        // unknown give a two-entry list.
                        JSONArray array = rs.jsonObject.getJSONArray("obj");
                        List<User> users = new ArrayList<User>();
                        for (int i = 0; i < array.length(); i++) {
                            final String username = ((JSONObject)array.get(i)).getString("id");

                            User user = ChatSDK.Instance().getUserByUserId(username);
                            if(user != null){
                                users.add(user);
                            }
                        }
                        // The list is assigned before runOnUiThread, so the posted runnable sees
                        // the new list.
                        mApproverList = users;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                //显示列表中第一个审批人为默认审批人
                                User defaultApprover = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if (defaultApprover != null) {
                                    approvals.add(defaultApprover.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }
                                // This check applies only if progressShow was cleared elsewhere.
                                // Because the dialog cannot be cancelled, that happens only
                                // through onDestroy or another flow sharing the flag.
                                if (!progressShow)
                                    return;
                                pd.dismiss();
                            }
                        });

                    } catch (Exception e) {
                        // A malformed reply, such as one without "obj", ends here: the dialog is
                        // dismissed and no default approver is set.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!progressShow)
                                    return;
                                pd.dismiss();
                            }
                        });

                    }
                } else {
                    // A failed request only dismisses the dialog and shows no message.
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

    /**
     * Binds the form widgets and both contact grids. The transparent selector hides the default
     * pressed highlight on grid cells.
     */
    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        finishedtaskEditText = (EditText) findViewById(R.id.edt_finishedtask);
        summaryEditText = (EditText) findViewById(R.id.edt_summary);
        planedtaskEditText = (EditText) findViewById(R.id.edt_planedtask);
        helptaskEditText = (EditText) findViewById(R.id.edt_helptask);
        gvApproval = (GridView) findViewById(R.id.gv_approval);
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));

        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog ad = new AlertDialog.Builder(YearReportActivity.this).setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is the tapped cell, which equals the index in approvals
                                // because getCount returns approvals.size().
                                approvals.remove(position);
                                approvalAdapter.notifyDataSetChanged();

                            }
                        }).setNegativeButton("取消", new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                // Tapping outside closes the confirmation and leaves the list unchanged.
                ad.setCanceledOnTouchOutside(true);
            }
        });
        // Passing false makes this adapter read notifies instead of approvals.
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog ad = new AlertDialog.Builder(YearReportActivity.this).setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Same position-to-index match as the approver grid, here against
                                // notifies.
                                notifies.remove(position);
                                relateAdapter.notifyDataSetChanged();

                            }
                        }).setNegativeButton("取消", new Dialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                ad.setCanceledOnTouchOutside(true);

            }

        });
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_cost_attach);
        titleTextView.setText(title);
    }

    private void initListener() {
        // All five views route to onClick below, which switches on the view id.
        findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
        findViewById(R.id.tv_cost_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);

        findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
    }

    /**
     * Result of uploadFile: retCode 0 with the server file id in retInfo on success, otherwise -1
     * with an empty retInfo.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }

    /**
     * Blocking network call, which submitApp invokes only from its worker thread. It sends the raw
     * file bytes as the POST body and passes file metadata in request headers.
     */
    public UploadState uploadFile(String filePath) {
        UploadState state = new UploadState();
        File file = new File(filePath);
        ContentResolver cr = getContentResolver();
        long fileLength = file.length();
        try {

            // The endpoint is built from ChatSDK's base URL.
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
            HttpURLConnection httpurlconnection = (HttpURLConnection) url.openConnection();
            httpurlconnection.setDoOutput(true);
            httpurlconnection.setDoInput(true);
            httpurlconnection.setRequestMethod("POST");
            httpurlconnection.setUseCaches(false);
            httpurlconnection.setInstanceFollowRedirects(true);
            // 设置头
            httpurlconnection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            StringBuilder sb1 = new StringBuilder();
            sb1.append("multpart/form-data;");
            httpurlconnection.setRequestProperty("Content-Type", sb1.toString());

            // The ext header gets the text after the last dot: "plan.final.pdf" splits into three
            // parts and sends "pdf". A name with no dot sends the whole name.
            String[] tempstr = file.getName().split("\\.");
            int fileNameAry = tempstr.length;
            httpurlconnection.setRequestProperty("ext", fileNameAry > 0 ? tempstr[fileNameAry - 1] : "");
            // Each call sends a fresh id from FileUtils.genFileId in the "id" header.
            httpurlconnection.setRequestProperty("id", FileUtils.genFileId());

            // Copies the file into the request body in chunks of up to 1024 bytes.
            OutputStream ops = httpurlconnection.getOutputStream();
            InputStream is1 = new FileInputStream(filePath);
            int len1;
            byte[] buffer = new byte[1024];
            while ((len1 = is1.read(buffer)) != -1) {
                ops.write(buffer, 0, len1);
            }

            // Reading the response completes the request. The reply lines are joined without
            // separators before the JSON is parsed.
            InputStream is2 = httpurlconnection.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(is2));
            String line;
            String total = "";
            while ((line = bReader.readLine()) != null) {
                total += line;
            }
            httpurlconnection.disconnect();
            // A reply that is not JSON, or that lacks "errno", throws and falls to the catch
            // below.
            JSONObject jsonobject = new JSONObject(total);
            // A server reply with errno 0 supplies the stored file id in "data". Any other errno
            // yields an empty retInfo with retCode -1.
            if (jsonobject.getInt("errno") == 0) {

                state.retCode = 0;
                state.retInfo = jsonobject.getString("data");
            } else {
                state.retCode = -1;
                state.retInfo = "";
            }

        } catch (Throwable e) {
            // Catching Throwable maps every failure, whether I/O, JSON or otherwise, to the same
            // -1 result.
            state.retCode = -1;
            state.retInfo = "";
        }

        return state;
    }

    private void submitApp() {
        // The fields are checked in on-screen order, and the first empty one stops submission with
        // its own toast.
        if (StringUtils.isEmpty(finishedtaskEditText.getText().toString())) {
            Toast.makeText(this, "请输入今年完成工作", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(summaryEditText.getText().toString())) {
            Toast.makeText(this, "请输入今年工作总结", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(planedtaskEditText.getText().toString())) {
            Toast.makeText(this, "请输入明年工作计划", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(helptaskEditText.getText().toString())) {
            Toast.makeText(this, "请输入需协调工作", Toast.LENGTH_SHORT).show();
            return;
        }
        // At least one approver is required, but notified contacts and attachments may be empty.
        if (approvals.size() == 0) {
            Toast.makeText(this, "请选择责任人", Toast.LENGTH_SHORT).show();
            return;
        }

        // progressShow is shared with the approver loader. Cancelling this dialog clears it and
        // sets this submission's flag, so the worker stops before the next upload and skips the
        // final UI updates.
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // cancelled is local to this submission, so callbacks from an abandoned submission cannot
        // act on a newer one.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Only outside touches are blocked; the dialog stays cancelable, so the back key still
        // triggers the listener below.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.set(true);
                progressShow = false;
            }
        });
        pd.setMessage("正在发起年报...");
        pd.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Takes a snapshot of the paths in HashMap iteration order, which need not match
                // the order the files were picked.
                List<String> attachs = new ArrayList<String>(paralmMap.values());
                String attachParam = "";
                for (int i = 0; i < attachs.size(); i++) {
                    String attach = attachs.get(i);
                    String strAttach = "";
                    UploadState uploadstate;
                    // Each pass either returns or sets strAttach to a value containing "|", so the
                    // body runs once per attachment.
                    while (StringUtils.isEmpty(strAttach)) {
                        // The progress dialog can be cancelled, which sets cancelled. The
                        // worker checks the flag so it quits without uploading further files or
                        // touching the dialog.
                        if (cancelled.get())
                            return;
                        uploadstate = uploadFile(attach);
                        // A retCode of -1 means the upload failed or uploadFile caught an
                        // exception. The whole submission stops here: the progress dialog is
                        // dismissed and the report is not sent.
                        if (uploadstate.retCode == -1) {
                            if (cancelled.get())
                                return;
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (!isFinishing()) {
                                            pd.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    } catch (Throwable th) {

                                    }
                                }
                            });
                            return;
                        }
                        File file = new File(attach);
                        String strAttachName = file.getName();
                        String strAttachSize = String.valueOf(file.length());
                        // Example: server id "f1" for file "a.pdf" of 2048 bytes gives
                        // "f1|a.pdf|2048".
                        strAttach = uploadstate.retInfo + "|" + strAttachName + "|" + strAttachSize;
                    }
                    // Entries are joined by commas: a second file gives
                    // "f1|a.pdf|2048,f2|b.txt|10". With no attachments, attach is sent as an empty
                    // string.
                    if (i == 0) {
                        attachParam = strAttach;
                    } else {
                        attachParam = attachParam + "," + strAttach;
                    }
                }
                // The form texts are read at send time, so edits made during the upload are
                // included.
                List<BasicNameValuePair> reportParams = new ArrayList<BasicNameValuePair>();
                reportParams.add(new BasicNameValuePair("finishedtask", finishedtaskEditText.getText().toString()));
                reportParams.add(new BasicNameValuePair("planedtask", planedtaskEditText.getText().toString()));
                reportParams.add(new BasicNameValuePair("summary", summaryEditText.getText().toString()));
                reportParams.add(new BasicNameValuePair("helptask", helptaskEditText.getText().toString()));
                reportParams.add(new BasicNameValuePair("attach", attachParam));

                reportParams.add(new BasicNameValuePair("type", "3")); // 3----年报

                String approverIds = "";
                String copyTointo = "";
                // Approver usernames are joined by commas: ["u1"] gives "u1".
                for (int i = 0; i < approvals.size(); i++) {
                    String username = approvals.get(i);
                    if (i == 0) {
                        approverIds = username;
                    } else {
                        approverIds = approverIds + "," + username;
                    }
                }
                reportParams.add(new BasicNameValuePair("approver", approverIds));

                // Notified usernames are joined the same way: ["u2","u3"] gives "u2,u3", and an
                // empty list sends "".
                for (int i = 0; i < notifies.size(); i++) {
                    String username = notifies.get(i);
                    if (i == 0) {
                        copyTointo = username;
                    } else {
                        copyTointo = copyTointo + "," + username;
                    }
                }
                reportParams.add(new BasicNameValuePair("copytos", copyTointo));

                // Blocking request made on the worker thread after all uploads have succeeded.
                final HttpRequestionState rs1 = HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/report", reportParams,
                        false);
                if (rs1.getState()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // If the user cancelled meanwhile, nothing on screen changes, even
                            // though the report may already have been accepted.
                            if (cancelled.get())
                                return;
                            pd.dismiss();
                            Toast.makeText(YearReportActivity.this, "发起年报成功", Toast.LENGTH_SHORT).show();
                            // Success closes the activity. On failure below, the form stays open
                            // for another try.
                            finish();

                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (cancelled.get())
                                return;
                            pd.dismiss();
                            // Shows the error text that HTTPUtil put in the request state.
                            Toast.makeText(YearReportActivity.this, rs1.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });

                }

            }
        }).start();
    }



    // 显示审批人列表
    private void showApprovalDialog(final String title) {

        // Copies every user from ChatSDK.getAllUsers, so the adapter and the click handler index
        // the same fixed list.
        final List<User> contactList = new ArrayList<User>();
        contactList.addAll(ChatSDK.Instance().getAllUsers().values());

        new AlertDialog.Builder(this).setTitle(title)

                .setAdapter(new BaseAdapter() {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            // Row views are recycled; a new one is inflated only when none is
                            // offered.
                            convertView = View.inflate(YearReportActivity.this, R.layout.row_contact, null);
                        }
                        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                        TextView unreadMsgNumber = (TextView) convertView.findViewById(R.id.unread_msg_number);
                        TextView name = (TextView) convertView.findViewById(R.id.name);
                        TextView headerView = (TextView) convertView.findViewById(R.id.header);
                        User user = (User) getItem(position);
                        if (user == null)
                            return convertView;
                        // Shows the nick, falling back to the username when the nick is empty.
                        String username = user.getNick();
                        if (TextUtils.isEmpty(username)) {
                            username = user.getUsername();
                        }
                        String header = user.getHeader();
                        // A section header appears on the first row, or wherever the header
                        // differs from the previous row's. Headers A, A, B show on rows 0 and 2;
                        // an empty header hides it.
                        if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader()))
                            if ("".equals(header)) {
                                headerView.setVisibility(View.GONE);
                            } else {
                                headerView.setVisibility(View.VISIBLE);
                                headerView.setText(header);
                            }
                        else
                            headerView.setVisibility(View.GONE);
                        name.setText(username);
                        if (unreadMsgNumber != null) {
                            unreadMsgNumber.setVisibility(View.INVISIBLE);
                        }

                        if (!TextUtils.isEmpty(user.getAvatar())) {
                            // A nonempty avatar gets "x200.jpg" appended before loading; otherwise
                            // UserUtils supplies the avatar from the username.
                            ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
                        } else {
                            UserUtils.setUserAvatar(YearReportActivity.this, user.getUsername(), avatar);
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
                        String nick = user.getNick();
                        String username = user.getUsername();
                        // The dialog title picks the target list. The approver branch rejects
                        // duplicates and any second approver, so manual picks keep approvals at
                        // one entry.
                        if ("审批人".equals(title)) {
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
                        }
                        else {
                            // Any number of notified users is allowed; only duplicates are
                            // rejected.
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
        // Dispatches by view id for the five views wired in initListener.
        switch (v.getId()) {
            case R.id.tv_cost_cancel:
                finish();
                break;

            case R.id.tv_cost_ok:
                submitApp();
                break;

            case R.id.img_cost_approval_add:
                this.showApprovalDialog("审批人");
                break;
            case R.id.img_cost_relate_add:
                this.showApprovalDialog("知会相关人");
                break;

            case R.id.img_cost_add_attach:

                showFileSelect();
                break;

            default:
                break;
        }

    }

    // 选择文件
    void showFileSelect() {
        // When the permission check (request code 1001) reports false, the picker does not open,
        // and the user must tap again.
        if (!PermissionTool.checkPermissionX(this, 1001, "android.permission.READ_EXTERNAL_STORAGE")) {
            return;
        }

        // FileSelectorActivity is configured through FileConfig, starting in the external storage
        // root with "/" as its root.
        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig fc = new FileConfig();
        fc.theme = 3;
        fc.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();     // 设置为外存根目录为初始目录
        fc.rootPath = "/";

        intent.putExtra("fileConfig", fc);

        // The chosen path comes back to onActivityResult under this request code.
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Adds a file icon tagged with the paralmMap key. Tapping it removes both the map entry and
     * the icon, so that file is no longer uploaded.
     */
    private void getAttachView(final String attach) {
        ImageView imageView = new ImageView(this);

        imageView.setPadding(5, 0, 5, 0);
        imageView.setScaleType(ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.chat_item_file);
        imageView.setTag(attach);
        llAppCreateAttach.addView(imageView);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paralmMap.remove(v.getTag());
                llAppCreateAttach.removeView(v);
            }
        });
    }

    public static final int REQUEST_CODE_SELECT_FILE = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picker closed without a choice returns before data is read.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == REQUEST_CODE_SELECT_FILE) {
            // Only the first path of the "result" list is used.
            ArrayList<String> list = data.getStringArrayListExtra("result");
            String strPath = list.get(0);

            // The current time in milliseconds becomes the key shared by paralmMap and the icon
            // tag.
            String curTime = String.valueOf(new Date().getTime());
            paralmMap.put(curTime, strPath);
            getAttachView(curTime);
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing progressShow makes queued loader callbacks skip pd.dismiss once the activity is
        // being destroyed.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
        // Hides the keyboard only when the window's soft input mode is not the hidden-state value
        // and some view has focus to supply a window token.
        if (YearReportActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (YearReportActivity.this.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(YearReportActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void back(View view) {
        // The layout's back control closes the screen without checking isLoading.
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isLoading)
            return;

        super.onBackPressed();
    }

    /**
     * Contact grid that reads the activity's approvals or notifies directly and keeps no copy, so
     * any change to the owning list must be followed by notifyDataSetChanged.
     */
    public class GridAdapter extends BaseAdapter {

        /**
         * selectedPosition and shape change only through their accessors; getView reads neither.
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

        public int getCount() {
            if (isApproval) {
                return approvals.size();
            } else {
                return notifies.size();
            }
        }

        /**
         * getItem returns null and getItemId returns 0, so the click handlers work from position
         * alone.
         */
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
         * Recycles cells through ViewHolder, and each new cell gets a fixed size of 30dp by 48dp,
         * converted to pixels by DisplayUtil.dip2px.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(YearReportActivity.this).inflate(R.layout.selectitem, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(YearReportActivity.this, 30),
                        DisplayUtil.dip2px(YearReportActivity.this, 48)));

                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                String username = null;
                if (isApproval) {
                    username = approvals.get(position);
                } else {
                    username = notifies.get(position);
                }
                // The avatar and nick are set only when the username resolves to a User and the
                // value is nonempty.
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
                // Any Throwable while binding a cell shows a toast and closes the activity.
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
            }
            return convertView;
        }

        /**
         * Caches a cell's image and name views so a recycled cell skips findViewById.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }

    }


}
