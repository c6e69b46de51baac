/*
 * Collects a monthly work report (work finished, summary, next month's plan and items needing
 * coordination), plus one approver, any number of notified users and file attachments, then sends
 * it to the OA server. onCreate builds the views and starts a background fetch of the approver
 * list, whose first locally known user is preselected. The approvals and notifies lists back the
 * two GridAdapter grids and are changed only on the UI thread. paralmMap holds picked file paths
 * under timestamp keys that are also the tags of the attachment icons. On submit, a worker thread
 * uploads each attachment with uploadFile, joins the returned descriptors and posts the report,
 * while progressShow and a per-submit cancel flag decide whether later UI callbacks still touch
 * the progress dialog.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.ProgressDialog;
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

/**
 * 月报
 */
public class MonthReportActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult by showFileSelect; onActivityResult handles
     * only results carrying this code together with RESULT_OK.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    private TextView titleTextView; //标题
    private EditText finishedtaskEditText; //本月完成工作
    private EditText summaryEditText;  //本月工作总结
    private EditText planedtaskEditText;  //下月工作计划
    private EditText helptaskEditText;  //需协调工作
    /**
     * Grid of chosen approvers, drawn by approvalAdapter from approvals; tapping a cell offers to
     * remove that entry.
     */
    GridView gvApproval;
    /**
     * Grid of users to notify, drawn by relateAdapter from notifies, with the same tap-to-remove
     * behaviour.
     */
    GridView gvRelate;

    private PopupWindow pop = null;
    private LinearLayout ll_popup;
    private String title;
    /**
     * Checked by onBackPressed; while true, the system back key is ignored.
     */
    private boolean isLoading = false;
    /**
     * Attachment paths keyed by the millisecond timestamp string taken when the file was picked;
     * the same key is set as the tag of the attachment icon, so tapping the icon can remove the
     * matching path.
     */
    private Map<String, String> paralmMap = new HashMap<>();
    GridAdapter approvalAdapter;
    GridAdapter relateAdapter;
    private LinearLayout llAppCreateAttach;     //附件
    /**
     * Usernames of chosen approvers; submitApp refuses to send while this is empty, and
     * showApprovalDialog rejects duplicates and a second entry.
     */
    private List<String> approvals = new ArrayList<>();
    /**
     * Usernames of users to notify; showApprovalDialog rejects duplicates but sets no limit on the
     * count.
     */
    private List<String> notifies = new ArrayList<>();
    /**
     * Users from the approver-list request that ChatSDK resolves locally; replaced as a whole on
     * the worker thread and then read by the runnable it posts to the UI thread.
     */
    private List<User> mApproverList = new ArrayList<>();

    private InputMethodManager inputMethodManager;
    /**
     * Set true when a progress dialog is shown and false when the submit dialog is cancelled or
     * the activity is destroyed; posted UI callbacks check it before dismissing.
     */
    private boolean progressShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthreport);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        initListener();
        getApproverList();
    }

    /**
     * Shows a non-cancelable progress dialog, requests the approver list on a new thread, and
     * posts back to the UI thread to preselect the first known approver. Each of the three
     * outcomes (parsed list, parse error, failed request) posts a runnable that dismisses the
     * dialog, guarded by progressShow.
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
                List<BasicNameValuePair> parmList = new ArrayList<>();
                HttpRequestionState httpRS = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", parmList, false);
                if (httpRS.getState()) {
                    try {
                        JSONArray arraysArray = httpRS.jsonObject.getJSONArray("obj");
                        List<User> userList = new ArrayList<>();

                        // Each element must be an object with an "id" key; a non-object or a
                        // missing key throws into the catch below, which only dismisses the
                        // dialog, so a partly built list is discarded and mApproverList keeps its
                        // old value.
                        for (int i = 0; i < arraysArray.length(); i++) {
                            JSONObject jsonObj = (JSONObject) arraysArray.get(i);
                            String userid = jsonObj.getString("id");
                            User user = ChatSDK.Instance().getUserByUserId(userid);
                            // Ids that ChatSDK cannot resolve to a local User are dropped, so the
                            // preselected approver is the first id in server order that is known
                            // locally.
                            if (user != null) {
                                userList.add(user);
                            }
                        }
                        mApproverList = userList;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first approver is preselected, in line with the
                                // single-approver limit in showApprovalDialog; an empty list
                                // leaves approvals untouched.
                                User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if (user != null) {
                                    approvals.add(user.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }
                                // getApproverList never clears progressShow itself and its dialog
                                // is not cancelable, so this guard only matters after onDestroy or
                                // if a submit dialog was cancelled meanwhile, which would leave
                                // this dialog showing.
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

    /**
     * Binds the form fields and both grids. A tap on a grid cell opens a confirm dialog whose OK
     * removes that index from the backing list and refreshes the grid.
     */
    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        finishedtaskEditText = (EditText) findViewById(R.id.edt_finishedtask);
        summaryEditText = (EditText) findViewById(R.id.edt_summary);
        planedtaskEditText = (EditText) findViewById(R.id.edt_planedtask);
        helptaskEditText = (EditText) findViewById(R.id.edt_helptask);

        gvApproval = (GridView) findViewById(R.id.gv_approval); //审批人
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate); //知会人
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
        approvalAdapter = new GridAdapter(MonthReportActivity.this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is captured final so OK removes the cell that was tapped; Cancel or a
                // touch outside the dialog leaves the list unchanged.
                new android.app.AlertDialog.Builder(MonthReportActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
        relateAdapter = new GridAdapter(MonthReportActivity.this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new android.app.AlertDialog.Builder(MonthReportActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
        // Container to which getAttachView appends one icon per picked file.
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_cost_attach);

        titleTextView.setText(title);
    }

    /**
     * All five buttons route to this activity's onClick, which dispatches on view id.
     */
    private void initListener() {
        findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
        findViewById(R.id.tv_cost_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
    }

    /**
     * Result of one upload: retCode 0 with the server's data string, or -1 with an empty retInfo.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }

    /**
     * Runs network I/O synchronously, so it must be called off the UI thread, as submitApp does.
     * Returns retCode -1 on any exception or a non-zero errno and 0 otherwise, with retInfo holding
     * the server "data" field only when errno is 0.
     */
    public UploadState uploadFile(String filepath) {
        UploadState upst = new UploadState();

        File f = new File(filepath);
        getContentResolver();
        f.length();

        try {
            // The endpoint is built from ChatSDK.getHttpBaseUrl, and the session goes along by
            // sending COMMON_DATA.strCookie as the JSESSIONID cookie.
            HttpURLConnection conn = (HttpURLConnection) (new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action")).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            conn.setRequestProperty("Content-Type", "multpart/form-data;");
            // The extension is the text after the last dot: "report.final.docx" splits into three
            // parts and gives "docx"; a name with no dot such as "notes" gives the whole name; a
            // name made only of dots splits into an empty array, which the length check turns into
            // "".
            String[] strArr = f.getName().split("\\.");
            String exe = "";
            if (strArr.length > 0) {
                exe = strArr[strArr.length - 1];
            }

            // The extension and a fresh id from FileUtils.genFileId travel as request headers, not
            // in the body.
            conn.setRequestProperty("ext", exe);
            conn.setRequestProperty("id", FileUtils.genFileId());
            OutputStream ds = conn.getOutputStream();
            InputStream is = new FileInputStream(filepath);

            // The body is the file's raw bytes copied in chunks of at most 1024; a 2500-byte file
            // goes out as writes of 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int count = 0;

            while ((count = is.read(buffer)) != -1) {
                ds.write(buffer, 0, count);
            }

            // Reading the response is what completes the exchange; for an HTTP status of 400 or
            // above, HttpURLConnection throws here, and the catch turns that into retCode -1.
            InputStream inputStream = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

            String s;
            String resp = "";
            // Lines are concatenated with their line breaks dropped, and the whole text is then
            // parsed as one JSON object that needs an int errno and, when errno is 0, a string
            // data.
            while ((s = br.readLine()) != null) {
                resp = resp + s;
            }

            conn.disconnect();
            JSONObject jsonObject = new JSONObject(resp);

            int errno = jsonObject.getInt("errno");

            if (errno == 0) {
                upst.retCode = 0;
                upst.retInfo = jsonObject.getString("data");
            } else {
                upst.retCode = -1;
                upst.retInfo = "";
            }
        } catch (Throwable e) {
            upst.retCode = -1;
            upst.retInfo = "";
        }

        return upst;
    }

    /**
     * Validates the four text fields in form order and then that an approver was chosen, showing a
     * toast for the first gap and returning. When all pass, it shows a progress dialog and starts
     * a worker thread that uploads attachments, builds the comma-joined fields and posts the
     * report. Each UI callback checks cancelled first, so a cancelled dialog is left alone.
     */
    private void submitApp() {

        if (StringUtils.isEmpty(finishedtaskEditText.getText().toString())) { //本月完成工作
            Toast.makeText(this, "请输入本月完成工作", Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(summaryEditText.getText().toString())) { //本月工作总结
            Toast.makeText(this, "请输入本月工作总结", Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(planedtaskEditText.getText().toString())) { //下月工作计划
            Toast.makeText(this, "请输入下月工作计划", Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(helptaskEditText.getText().toString())) { //需协调工作
            Toast.makeText(this, "请输入需协调工作", Toast.LENGTH_SHORT).show();
        } else if (approvals.size() == 0) {
            Toast.makeText(this, "请选择责任人", Toast.LENGTH_SHORT).show();
        } else {
            progressShow = true;
            final ProgressDialog pd = new ProgressDialog(this);
            // Set only by this dialog's cancel listener. The back key can still trigger it because
            // the dialog stays cancelable; only outside touches are disabled just below.
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled.set(true);
                    progressShow = false;
                }
            });
            pd.setMessage("正在发起月报...");
            pd.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Snapshot of paralmMap's values taken once, so icons removed after this point
                    // still upload; because paralmMap is a HashMap, the upload order, and so the
                    // order inside attach, follows hash order rather than pick order.
                    List<String> lstAttachFileNames = new ArrayList<>(paralmMap.values());
                    List<String> att_vups = new ArrayList<>();

                    for (int iFile = 0; iFile < lstAttachFileNames.size(); iFile++) {
                        String strFilePath = lstAttachFileNames.get(iFile);
                        // A successful upload always yields a non-empty descriptor because it
                        // contains "|", and a failure or cancel returns from run, so the while
                        // body runs at most once per file.
                        String att_vup = "";

                        // 上传附件直到得到 "文件id|文件名|文件长度"
                        while (StringUtils.isEmpty(att_vup)) {
                            // cancelled is set only when this progress dialog is cancelled;
                            // checking it before each attempt lets a cancel stop the upload loop
                            // and abandon the submit without posting the report.
                            if (cancelled.get()) {
                                return;
                            }

                            UploadState upst = uploadFile(strFilePath);

                            // A thrown error during upload or a non-zero errno from the server
                            // gives -1.
                            if (upst.retCode == -1) {
                                if (cancelled.get()) {
                                    return;
                                }
                                // A failed upload abandons the whole submit: the dialog is
                                // dismissed unless the activity is finishing, a network-error
                                // toast is shown, and the report is not posted; a later submit
                                // uploads every attachment again.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!isFinishing())
                                                pd.dismiss();
                                            Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                        } catch (Throwable eMsg3) {
                                        }
                                    }
                                });
                                return;
                            } else {
                                // The descriptor is the server id, the file name and the local
                                // byte length joined by "|", for example "ID|a.pdf|2048" for a
                                // 2048-byte a.pdf.
                                File f = new File(strFilePath);
                                String strTrueName = f.getName();
                                String vPathLen = String.valueOf(f.length());
                                att_vup = upst.retInfo + "|" + strTrueName + "|" + vPathLen;
                            }
                        }

                        att_vups.add(att_vup);
                    }
                    // Descriptors are joined with commas, so two files give
                    // "ID1|a.pdf|2048,ID2|b.doc|512"; with no attachments, attach is sent as an
                    // empty string.
                    String attachstr = "";
                    for (int i = 0; i < att_vups.size(); i++) {
                        String att_vu = att_vups.get(i);
                        if (i == 0) {
                            attachstr = att_vu;
                        } else {
                            attachstr = attachstr + "," + att_vu;
                        }
                    }


                    // The form fields are read from this worker thread once uploads finish, so
                    // they carry whatever text the views hold at that moment.
                    List<BasicNameValuePair> parmList = new ArrayList<>();
                    parmList.add(new BasicNameValuePair("finishedtask", finishedtaskEditText.getText().toString()));
                    parmList.add(new BasicNameValuePair("planedtask", planedtaskEditText.getText().toString()));
                    parmList.add(new BasicNameValuePair("summary", summaryEditText.getText().toString()));
                    parmList.add(new BasicNameValuePair("helptask", helptaskEditText.getText().toString()));
                    parmList.add(new BasicNameValuePair("attach", attachstr));
                    parmList.add(new BasicNameValuePair("type", "2"));

                    // Approver usernames are comma-joined: ["a","b"] gives "a,b", and a single
                    // entry gives just that name.
                    String approverstr = "";
                    for (int i = 0; i < approvals.size(); i++) {
                        String approverNum = approvals.get(i);
                        if (i == 0) {
                            approverstr = approverNum;
                        } else {
                            approverstr = approverstr + "," + approverNum;
                        }
                    }
                    parmList.add(new BasicNameValuePair("approver", approverstr));

                    // Notified usernames are joined the same way; with none chosen, copytos is
                    // sent as an empty string.
                    String copytostr = "";
                    for (int i = 0; i < notifies.size(); i++) {
                        String copytoNum = notifies.get(i);
                        if (i == 0) {
                            copytostr = copytoNum;
                        } else {
                            copytostr = copytostr + "," + copytoNum;
                        }
                    }
                    parmList.add(new BasicNameValuePair("copytos", copytostr));
                    // No cancel check sits between the uploads and this post, so a cancel that
                    // arrives now still lets the report be sent; only the UI callbacks below are
                    // skipped.
                    final HttpRequestionState httpRS = HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/report", parmList, false);
                    if (httpRS.getState()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cancelled.get()) {
                                    return;
                                }
                                // Success dismisses the dialog, confirms with a toast and closes
                                // the form.
                                pd.dismiss();
                                Toast.makeText(MonthReportActivity.this, "发起月报成功", Toast.LENGTH_SHORT).show();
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
                                // The failure toast shows the error text carried by httpRS; the
                                // form stays filled for another try, which uploads all attachments
                                // again.
                                Toast.makeText(MonthReportActivity.this, httpRS.getErrInfo(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Lists every user ChatSDK holds in a dialog and adds the tapped user's username to approvals
     * or notifies depending on title. Only the exact title "审批人" targets approvals, which rejects
     * duplicates and refuses a second entry; any other title targets notifies, which only rejects
     * duplicates.
     */
    private void showApprovalDialog(final String title) {
        final List<User> contactList = new ArrayList<>();
        Map<String, User> users = ChatSDK.Instance().getAllUsers();
        // The map's values are copied into a list so the adapter can index them by position; their
        // order is the map's iteration order.
        contactList.addAll(users.values());
        new android.app.AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(MonthReportActivity.this, R.layout.row_contact, null);
                }
                ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                TextView unreadMsgNumber = (TextView) convertView.findViewById(R.id.unread_msg_number);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView headerTextView = (TextView) convertView.findViewById(R.id.header);

                User user = (User) getItem(position);
                if (user == null) {
                    return convertView;
                }

                String username = user.getNick();
                if (TextUtils.isEmpty(username)) {
                    username = user.getUsername();
                }

                String header = user.getHeader();

                // A section header shows on the first row and wherever the header differs from the
                // previous row's, so rows sharing a header appear grouped only when they are
                // adjacent in contactList; an empty header is hidden.
                if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader())) {
                    if ("".equals(header)) {
                        headerTextView.setVisibility(View.GONE);
                    } else {
                        headerTextView.setVisibility(View.VISIBLE);
                        headerTextView.setText(header);
                    }
                } else {
                    headerTextView.setVisibility(View.GONE);
                }
                // 显示用户名
                name.setText(username);

                if (unreadMsgNumber != null) {
                    unreadMsgNumber.setVisibility(View.INVISIBLE);
                }
                String strAvatar = user.getAvatar();
                if (!TextUtils.isEmpty(strAvatar)) {
                    // Avatars with a URL are loaded with "x200.jpg" appended; users without one
                    // get UserUtils.setUserAvatar, looked up by username.
                    ImageLoader.getInstance().displayImage(strAvatar + "x200.jpg", avatar);
                } else {
                    UserUtils.setUserAvatar(MonthReportActivity.this, user.getUsername(), avatar);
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
            public long getItemId(int which) {
                return which;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The username, not the nick, is what gets stored and later sent in the approver
                // and copytos fields.
                User user = contactList.get(which);
                user.getNick();
                String strUid = user.getUsername();

                if ("审批人".equals(title)) {
                    if (approvals.contains(strUid)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                    } else if (approvals.size() == 1) {
                        Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                    } else {
                        approvals.add(strUid);
                        approvalAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (notifies.contains(strUid)) {
                        Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                    } else {
                        notifies.add(strUid);
                        relateAdapter.notifyDataSetChanged();
                    }
                }
            }
        }).show();
    }


    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Both add-person buttons share showApprovalDialog and differ only in the title, which
        // also chooses the target list.
        switch (v.getId()) {
            case R.id.tv_cost_cancel: //取消
                finish();
                break;
            case R.id.tv_cost_ok: //确定
                submitApp();
                break;
            case R.id.img_cost_approval_add: //审批人
                showApprovalDialog("审批人");
                break;
            case R.id.img_cost_relate_add://知会相关人
                showApprovalDialog("知会相关人");
                break;
            case R.id.img_cost_add_attach://添加附件
                showFileSelect();
                break;
            default:
                break;
        }
    }

    void showFileSelect() {
        // When the READ_EXTERNAL_STORAGE check returns false, the picker is not opened on this
        // tap.
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }

        // 跳转到文件浏览界面，从返回bundle中获取选择的文件路径
        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        // The picker starts in external storage and is rooted at the filesystem root;
        // onActivityResult reads the chosen paths from its "result" extra.
        FileConfig fileConfig = new FileConfig();
        fileConfig.theme = 3;
        fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileConfig.rootPath = File.separator;
        intent.putExtra("fileConfig", fileConfig);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Adds one file icon per attachment, tagged with its paralmMap key; tapping the icon removes
     * that key and the icon at once, with no confirm dialog, unlike the person grids.
     */
    private void getAttachView(String nowTime) {
        // 新建一个ImageView,显示附件图标
        ImageView imageView = new ImageView(this);
        imageView.setPadding(5, 0, 5, 0);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.chat_item_file);
        imageView.setTag(nowTime);
        llAppCreateAttach.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                String strTag = (String) clickedView.getTag();
                paralmMap.remove(strTag);
                llAppCreateAttach.removeView(clickedView);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first returned path is used. The current time in milliseconds becomes the key
        // shared by paralmMap and the icon tag.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_FILE) {
            ArrayList<String> list = data.getStringArrayListExtra("result");
            String strPath = list.get(0);
            Date nowTime = new Date();
            String strNowTime = String.valueOf(nowTime.getTime());
            paralmMap.put(strNowTime, strPath);
            getAttachView(strNowTime);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before destruction so that a still-running approver fetch skips its dismiss.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 关闭软键盘
     */
    private void hideKeyboard() {
        // Hides the keyboard only when the window's soft input mode is not already the hidden
        // state and a focused view exists to supply a window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 返回
     */
    @Override
    public void back(View view) {
        // Finishes directly, without the isLoading check that onBackPressed applies.
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Renders either approvals or notifies, chosen once by isApproval, as fixed-size cells with
     * avatar and nick. It reads the outer lists directly, so callers must call
     * notifyDataSetChanged after changing them; getItem returns null, so click handlers work from
     * the position alone.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater; // 视图容器
        /**
         * -1 stands for no selection.
         */
        private int selectedPosition = -1;// 选中的位置
        private boolean shape;
        private boolean isApproval;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context context, boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        @Override
        public int getCount() {
            if (isApproval) {
                return approvals.size();
            } else {
                return notifies.size();
            }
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(MonthReportActivity.this).inflate(R.layout.selectitem, null);
                // Each cell is fixed at 30 dp wide and 48 dp tall, converted to pixels for this
                // screen by DisplayUtil.dip2px.
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(MonthReportActivity.this, 30), DisplayUtil.dip2px(MonthReportActivity.this, 48)));
                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {

                String userId = null;
                if (isApproval) {
                    userId = approvals.get(position);
                } else {
                    userId = notifies.get(position);
                }
                // Each stored entry is resolved through ChatSDK.getUserByUserId; the image and
                // name are set only when the User resolves and its avatar or nick is non-empty.
                User user = ChatSDK.Instance().getUserByUserId(userId);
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
                finish();
            }

            return convertView;
        }

        /**
         * Caches the two child views in the cell's tag so recycled cells skip findViewById.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }
    }
}
