/*
 * Builds and submits a regular-job workflow request: the user fills three text fields, picks a
 * date, chooses one approver and any number of notified users, and attaches files. On start, a
 * worker thread fetches the server's approver list, resolves each id to a local User, and
 * preselects the first. Picked approvers and notified users live in two string lists shared by the
 * two GridAdapter instances and the selection dialogs. Attachments live in paralmMap, keyed by a
 * timestamp that also tags their icon. Submission validates on the UI thread, then a worker thread
 * uploads each attachment through uploadFile before posting the form, reporting back through
 * runOnUiThread.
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
import android.widget.Button;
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
import com.cytenix.chatoa4government.dialog.CommonDialog;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.cytenix.chatoa4government.widget.DatePicker;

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

public class RegularJobWorkFlowCreateActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Starts at the moment the activity is created; selectDate overwrites only year, month and
     * day, so the time of day stays at that creation moment.
     */
    private Calendar currentDate = Calendar.getInstance();
    /**
     * Milliseconds of the chosen date; 0 means no date has been chosen yet, which submitApp
     * rejects.
     */
    private long time = 0;
    /**
     * Read by onBackPressed, which blocks back navigation while this is true.
     */
    private boolean isLoading = false;

    private InputMethodManager inputMethodManager;
    private String title;
    private TextView tvTime;
    private EditText understandEditText, summaryEditText, suggestEditText;

    GridAdapter approvalAdapter;
    GridAdapter relateAdapter;
    /**
     * Usernames shown in the approver grid and sent, comma-joined, as the approver field; the
     * dialog path keeps it to at most one entry.
     */
    private List<String> approvals = new ArrayList<String>();
    /**
     * Usernames shown in the notify grid and sent, comma-joined, as the copyto field.
     */
    private List<String> notifies = new ArrayList<String>();
    GridView gvApproval;
    GridView gvRelate;
    /**
     * Request code that onActivityResult matches to the file selector's result.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;


    /**
     * Approvers returned by the server and found locally; assigned on the loader thread and read
     * on the UI thread, it is the only source for the approver dialog.
     */
    private List<User> mApproverList = new ArrayList<User>();
    private List<Role> mRoleList = new ArrayList<Role>();
    private TextView titleTextView;
    /**
     * Attachment file paths keyed by the pick time in milliseconds as text; the key is also the
     * tag of the attachment icon, so one tap can remove both.
     */
    private Map<String, String> paralmMap = new HashMap<String, String>();
    private LinearLayout llAppCreateAttach ;


    /**
     * Views and adapters must exist before getApproverList starts, because its UI callback
     * notifies approvalAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_transfernormal_create);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        initListener();
        getApproverList();
    }

    /**
     * True while a progress dialog may still be dismissed; onDestroy clears it so late callbacks
     * skip pd.dismiss, and the submit dialog's cancel listener clears it too.
     */
    private boolean progressShow;

    /**
     * Fetches approver ids from restapi/workflow/approverList on a worker thread, keeps only ids
     * that ChatSDK resolves to a local User, and on success adds the first one's username to
     * approvals. Every outcome, a JSON failure included, ends by dismissing the blocking dialog on
     * the UI thread.
     */
    private void getApproverList() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // This dialog cannot be cancelled, so progressShow stays true until onDestroy and each
        // branch below dismisses it.
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = "restapi/workflow/approverList";
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                HttpRequestionState state = HTTPUtil
                        .HTTPRequstionWrapper4OA(url, params, false);

                if (state.getState()) {
                    try {
                        JSONArray approvalArray = state.jsonObject
                                .getJSONArray("obj");
                        List<User> approverList = new ArrayList<User>();
                        for (int i = 0; i < approvalArray.length(); i++) {
                            JSONObject approvalObject = (JSONObject) approvalArray
                                    .get(i);
                            // Ids unknown to the local user store return null and are dropped, so
                            // mApproverList can be shorter than the server array.
                            User approval = ChatSDK.Instance().getUserByUserId(approvalObject.getString("id"));
                            if (approval != null) {
                                approverList.add(approval);
                            }

                        }
                        // Built in a local list first and assigned only once it is complete.
                        mApproverList = approverList;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // With an empty result nothing is preselected and approvals stays
                                // empty.
                                User appUser = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if(appUser!=null){
                                    approvals.add(appUser.getUsername());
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
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        tvTime = (TextView) this
                .findViewById(R.id.tv_time);

        understandEditText = (EditText) this.findViewById(R.id.edt_understand);

        summaryEditText = (EditText) this.findViewById(R.id.edt_summary);
        suggestEditText = (EditText) this.findViewById(R.id.edt_suggest);

        gvApproval = (GridView) findViewById(R.id.gv_approval);
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // true makes this adapter read approvals; relateAdapter, built with false, reads notifies.
        approvalAdapter = new GridAdapter(RegularJobWorkFlowCreateActivity.this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, long id) {
                // position is captured when the item is tapped; the entry is removed only when the
                // confirm button is pressed, and the cancel button does nothing.
                AlertDialog dialog = new AlertDialog.Builder(
                        RegularJobWorkFlowCreateActivity.this).setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                approvals.remove(position);
                                approvalAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
                // Tapping outside the dialog dismisses it without deleting anything.
                dialog.setCanceledOnTouchOutside(true);
            }
        });
        relateAdapter = new GridAdapter(RegularJobWorkFlowCreateActivity.this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, long id) {
                AlertDialog dialog = new AlertDialog.Builder(
                        RegularJobWorkFlowCreateActivity.this).setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                notifies.remove(position);
                                relateAdapter.notifyDataSetChanged();

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
                dialog.setCanceledOnTouchOutside(true);
            }
        });

        titleTextView.setText(title);
        // Container that getAttachView fills with one icon per picked attachment.
        llAppCreateAttach =(LinearLayout) findViewById(R.id.ll_attach);


    }

    /**
     * 初始化监听
     */
    private void initListener() {
        tvTime.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add)
                .setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_add_attach).setOnClickListener(this);
    }

    /**
     * 选择日期时间
     *
     * @param id
     */
    public void selectDate(final int id) {
        final CommonDialog dialog = new CommonDialog(this,
                R.style.AiTheme_Light);
        dialog.setContentView(R.layout.date_select);
        dialog.init(this);
        final DatePicker datePicker = (DatePicker) dialog
                .findViewById(R.id.datePicker);
        Button getTimeBtn = (Button) dialog.findViewById(R.id.get_time_btn);
        getTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                currentDate.set(Calendar.YEAR, datePicker.getYear());
                currentDate.set(Calendar.MONTH, datePicker.getMonth());
                currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
                if (id == R.id.tv_time) {
                    time = currentDate.getTimeInMillis();
                    tvTime.setText(StringUtils.dateString(time));
                }
            }
        });
        dialog.show();
    }


    /**
     * Result of one upload: retCode 0 with the server file id in retInfo, or -1 with an empty
     * retInfo.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }

    /**
     * 采用post方式向服务器上传文件
     *
     * @param fileName 要上传的文件名
     */
    public UploadState uploadFile(final String fileName) {
        String RequestURL = ChatSDK.getHttpBaseUrl()+"app/uploadFile.action";
        UploadState state = new UploadState();
        File file = new File(fileName);
        ContentResolver cr = getContentResolver();
        long dataLength = file.length();

        try {
            URL url = new URL(RequestURL);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url
                    .openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);

            httpURLConnection.setRequestProperty("Cookie", "JSESSIONID="
                    + COMMON_DATA.strCookie);

            httpURLConnection.setRequestProperty("Content-Type",
                    "multpart/form-data;");
            // The extension is the text after the last dot: report.v2.pdf gives pdf, while a name
            // with no dot, such as notes, gives the whole name, because split returns a
            // one-element array.
            String arr[] = file.getName().split("\\.");
            if(arr.length>0) {
                httpURLConnection.setRequestProperty("ext", arr[arr.length - 1]);
            }else{
                httpURLConnection.setRequestProperty("ext", "");
            }
            httpURLConnection.setRequestProperty("id", FileUtils.genFileId());
            OutputStream dos = httpURLConnection.getOutputStream();
            FileInputStream fis = new FileInputStream(fileName);

            byte[] buffer = new byte[1024];
            int count = 0;
            // Copies in 1 KB chunks; count is the number of bytes actually read, so the final
            // partial chunk is written exactly.
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }

            // Reading the response completes the request; an error status makes getInputStream
            // throw, and the catch turns that into -1.
            InputStream is = httpURLConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String result = "";
            String line = null;
            // Line breaks are dropped while joining, which JSON parsing tolerates.
            while ((line = br.readLine()) != null) {
                result += line;
            }
            httpURLConnection.disconnect();

            JSONObject json = new JSONObject(result);
            int errno = json.getInt("errno");
            if (errno == 0) {
                // data holds the server's id for the stored file, which submitApp later combines
                // with the file's name and size.
                String fileId = json.getString("data");

                state.retCode = 0;
                state.retInfo = fileId;
            }else{
                // A nonzero errno yields retCode -1 with an empty retInfo, so the caller
                // stops the submission as it does for any failed upload.
                state.retCode = -1;
                state.retInfo = "";
            }


        } catch (Throwable exception) {

            state.retCode = -1;
            state.retInfo = "";
        }

        return state;
    }


    /**
     * 提交转正流程
     */
    private void submitApp() {
        if (StringUtils.isEmpty(understandEditText.getText().toString())) {
            Toast.makeText(this, "请输入对工作职责的理解", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(summaryEditText.getText().toString())) {
            Toast.makeText(this, "请输入工作总结", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(suggestEditText.getText().toString())) {
            Toast.makeText(this, "请输入工作建议", Toast.LENGTH_SHORT).show();
            return;
        }

        // time stays 0 until selectDate stores a date, so this checks that a date was picked.
        if (time == 0) {
            Toast.makeText(this, "请选择转正时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if (approvals.size() == 0) {
            Toast.makeText(this, "请选择办理人", Toast.LENGTH_SHORT).show();
            return;
        }

        progressShow = true;

        final ProgressDialog pd = new ProgressDialog(this);
        // Shared between the dialog's cancel listener on the UI thread and the worker thread,
        // hence an atomic flag.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Outside touches are disabled while the dialog stays cancelable, so the back key is what
        // cancels it.
        pd.setCanceledOnTouchOutside(false);

        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.set(true);
                progressShow = false;
            }
        });
        pd.setMessage("正在发起转正申请...");
        pd.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Snapshot of the attachment paths taken on the worker thread; HashMap gives no
                // order, so files need not upload in the order they were picked.
                List<String> list = new ArrayList<>(paralmMap.values());
                String result = "";
                // Ends up as comma-separated id|name|size entries. For example, two files of 1024
                // and 2048 bytes whose uploads returned ids 7f and 9c give
                // 7f|a.pdf|1024,9c|b.doc|2048. It stays empty when nothing is attached.
                String fileIdlist="";

                for (int i = 0; i < list.size(); i++) {
                    UploadState uploadState ;
                    // Holds a local file path, the value that onActivityResult stored in
                    // paralmMap.
                    String _fileId = list.get(i);
                    do {
                        // cancelled becomes true when the progress dialog is cancelled, so a
                        // cancel stops the uploads before the next file.
                        if(cancelled.get()){
                            return;
                        }
                        uploadState=uploadFile(_fileId);
                        // A single failed upload aborts the whole submission, and the form is then
                        // not posted.
                        if (uploadState.retCode == -1 ){
                            // Checked again after the blocking upload, so a cancel made meanwhile
                            // suppresses the error toast.
                            if(cancelled.get()){
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The activity may be finishing by now; the whole callback
                                        // is wrapped so that a late dismiss or toast cannot throw
                                        // out of it.
                                        if(!isFinishing()) {
                                            pd.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(),
                                                "网络错误,请检查网络连接", Toast.LENGTH_SHORT)
                                                .show();
                                    }catch (Throwable e){

                                    }
                                }
                            });
                            return ;
                        }
                        File _f=new File(_fileId);
                        String _fname=_f.getName();
                        // The file size is read locally from the path after the upload, not taken
                        // from the server reply.
                        String _fsize=String.valueOf(_f.length());
                        result =   uploadState.retInfo +"|"+_fname+"|"+_fsize ;
                    } while (result.equals(""));
                    if (i == 0) {
                        fileIdlist = result;
                    } else {
                        fileIdlist = fileIdlist + "," + result;
                    }

                }


                // The text fields and date label are read from their views here, after all uploads
                // have finished.
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("understanding",
                        understandEditText.getText().toString()));
                params.add(new BasicNameValuePair("workSummary", summaryEditText
                        .getText().toString()));
                params.add(new BasicNameValuePair("companyRecommendation",
                        suggestEditText.getText().toString()));
                // Sends the displayed date text, not the millis held in time.
                params.add(new BasicNameValuePair("regularTime", tvTime.getText()
                        .toString()));
                params.add(new BasicNameValuePair("attach", fileIdlist));

                String approval = "";
                // Joined with commas: one approver alice is sent as alice, and two as alice,bob.
                for (int i = 0; i < approvals.size(); i++) {
                    String approraval = approvals.get(i);
                    if (i == 0) {
                        approval = approraval;
                    } else {
                        approval = approval + "," + approraval;
                    }
                }

                params.add(new BasicNameValuePair("approver", approval));
                String notifier = "";
                for (int i = 0; i < notifies.size(); i++) {
                    String notify = notifies.get(i);
                    if (i == 0) {
                        notifier = notify;
                    } else {
                        notifier = notifier + "," + notify;
                    }
                }
                // An empty notifies list sends copyto as an empty string.
                params.add(new BasicNameValuePair("copyto", notifier));
                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA(
                        "restapi/workflow/startRegularWorkflow", params, false);
                if (state.getState()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // After a cancel the dialog is already gone and the result is ignored,
                            // even though the server request has still been sent.
                            if (cancelled.get()) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(RegularJobWorkFlowCreateActivity.this,
                                    "发起转正流程成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (cancelled.get()) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(RegularJobWorkFlowCreateActivity.this,
                                    state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Opens a contact picker whose title string both labels the dialog and selects the mode. 审批人
     * lists only mApproverList and writes to approvals; any other title lists all local users and
     * writes to notifies. Picking a duplicate, or a second approver, shows a toast and changes
     * nothing.
     */
    private void showApprovalDialog(final String title) {
        final List<User> contactList = new ArrayList<User>();
        if (title.equals("审批人")) {
            contactList.addAll(mApproverList);
        } else {
            // getAllUsers is a map, so contacts appear in its values order, which the header
            // grouping below compares item by item.
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                this);
        dialog.setTitle(title).setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(
                            RegularJobWorkFlowCreateActivity.this,
                            R.layout.row_contact, null);
                }

                ImageView avatar = (ImageView) convertView
                        .findViewById(R.id.avatar);
                TextView unreadMsgView = (TextView) convertView
                        .findViewById(R.id.unread_msg_number);
                TextView nameTextview = (TextView) convertView
                        .findViewById(R.id.name);
                TextView headerView = (TextView) convertView
                        .findViewById(R.id.header);
                User user = (User) getItem(position);
                if (user == null) {
                    return convertView;
                }
                String username = user.getNick();
                if (TextUtils.isEmpty(username)) {
                    username = user.getUsername();
                }
                // 获取user的首字母
                String header = user.getHeader();
                // 首字母为空、与前一个item的首字母不为空且相同的话隐藏首字母
                if (position == 0 || header != null
                        && !header.equals(((User) getItem(position - 1)).getHeader())) {
                    if ("".equals(header)) {
                        headerView.setVisibility(View.GONE);
                    } else {
                        headerView.setVisibility(View.VISIBLE);
                        headerView.setText(header);
                    }
                } else {
                    headerView.setVisibility(View.GONE);
                }
                nameTextview.setText(username);
                if (unreadMsgView != null)
                    unreadMsgView.setVisibility(View.INVISIBLE);

                if (!TextUtils.isEmpty(user.getAvatar())) {
                    // The avatar url gets the x200.jpg suffix appended; users without an avatar
                    // get one set through UserUtils.
                    ImageLoader.getInstance().displayImage(user.getAvatar() +
                            "x200.jpg", avatar);
                } else {
                    UserUtils.setUserAvatar(RegularJobWorkFlowCreateActivity.this,
                            user.getUsername(), avatar);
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
                // which indexes contactList directly, matching getItem.
                User user = contactList.get(which);
                user.getNick();
                String username = user.getUsername();
                if ("审批人".equals(title)) {
                    // Duplicates are detected by username.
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
                    approvals.add(username);
                    approvalAdapter.notifyDataSetChanged();
                } else {
                    if (notifies.contains(username)) {
                        Toast.makeText(getApplicationContext(),
                                "已添加过该人", Toast.LENGTH_SHORT).show();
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

            case R.id.tv_time:
                selectDate(v.getId());
                break;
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
            default:
                break;
        }

    }

    /**
     * Returns without opening anything when PermissionTool reports the storage read permission
     * missing; otherwise it opens the file selector at external storage with a root of /.
     */
    void  showFileSelect(){

        if (!PermissionTool.checkPermissionX(this, 0x3E9, Manifest.permission.READ_EXTERNAL_STORAGE))
            return;

        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig config = new FileConfig();
        config.theme = 3;
        config.startPath = Environment.getExternalStorageDirectory().getPath();
        config.rootPath = "/";
        intent.putExtra("fileConfig",config);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);


    }

    /**
     * Adds a file icon tagged with the attachment's map key; tapping it removes both the map entry
     * and the icon without a confirmation, unlike the grid deletions.
     */
    private void getAttachView(String fileName) {

        ImageView imageView = new ImageView(this);
        imageView.setPadding(5,0,5,0);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.chat_item_file);
        imageView.setTag(fileName);
        llAppCreateAttach.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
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
            switch (requestCode) {

                case REQUEST_CODE_SELECT_FILE:
                    // Only the first returned path is kept, even if the selector returns more than
                    // one.
                    List<String> fileName = data.getStringArrayListExtra("result");
                    String c = fileName.get(0);
                    // Two picks in the same millisecond would share a key, and the later path
                    // would replace the earlier one.
                    String p= String.valueOf(new Date().getTime());
                    paralmMap.put(p, c);
                    getAttachView(p);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Cleared before teardown so pending loader callbacks skip dismissing a dialog of a
        // destroyed activity.
        progressShow = false;
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 返回
     *
     * @param view
     */
    @Override
    public void back(View view) {
        finish();
    }

    /**
     * Grid of selected people, backed directly by the outer approvals or notifies list as chosen
     * by isApproval; callers must call notifyDataSetChanged after each change to those lists.
     * getItem carries no data, so the click handlers work by position.
     */
    public class GridAdapter extends BaseAdapter {
        private boolean shape;

        /**
         * 显示选中
         */
        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        private int selectedPosition = -1;// 选中的位置
        private LayoutInflater inflater;
        private boolean isApproval;

        public GridAdapter(Context context, boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        @Override
        public int getCount() {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(
                        RegularJobWorkFlowCreateActivity.this).inflate(
                        R.layout.selectitem, null);
                // Each cell is fixed at 30 by 48 dp, converted to pixels for this screen.
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                        DisplayUtil.dip2px(RegularJobWorkFlowCreateActivity.this, 30),
                        DisplayUtil.dip2px(RegularJobWorkFlowCreateActivity.this, 48));
                convertView.setLayoutParams(param);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView
                        .findViewById(R.id.txt_app_item);
                // The holder is stored in the tag so that recycled cells skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                String username = isApproval ? approvals.get(position)
                        : notifies.get(position);
                // The stored username is resolved through getUserByUserId; when that returns null,
                // or the user has no nick or avatar, nothing is set for that part.
                User user = ChatSDK.Instance().getUserByUserId(username);
                if (user != null) {
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        ImageLoader.getInstance().displayImage(user.getAvatar() +
                                "x200.jpg", holder.image);
                    }
                    if (!TextUtils.isEmpty(user.getNick())) {
                        holder.name.setText(user.getNick());
                    }
                }
            } catch (Throwable e) {
                Toast.makeText(getApplicationContext(),
                        "内存空间不足,请稍后再试", Toast.LENGTH_SHORT)
                        .show();
                RegularJobWorkFlowCreateActivity.this.finish();

            }
            return convertView;

        }

        public class ViewHolder {
            ImageView image;
            TextView name;
        }

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while isLoading is true; otherwise the default handling runs.
        if (isLoading)
            return;
        super.onBackPressed();
    }
}
