/*
 * Lets the user forward a workflow task: they pick one approver and any number of copy recipients
 * from the contact list, type a message, attach files, then submit. Two lists of user ids,
 * approvals and notifies, back both the pick dialog and the two grids. Attached files live in
 * paralmMap, keyed by the same string that tags each file's icon. On submit, a worker thread
 * uploads each file with a raw POST and joins the returned ids with names and sizes. It then posts
 * them with the task ids and comma-joined user ids to restapi/workflow/transfer, and the
 * progressShow flag gates every result the worker delivers.
 */
package com.cytenix.chatoa4government.activity.work;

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
import android.view.Gravity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.FileConfig;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.io.BufferedReader;
import java.io.Closeable;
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 转交
 */
public class ForwardWorkFlowActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "title" intent extra in onCreate and shown in the title bar by initViews.
     */
    private String title;
    /**
     * When true, onBackPressed ignores the back key.
     */
    private boolean isLoading = false;
    private InputMethodManager inputMethodManager;
    private EditText costDescEditText;
    /**
     * Passed to startActivityForResult in showFileSelect and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    /**
     * Key is the millisecond timestamp of the pick as a string, value is the file path; a second
     * pick in the same millisecond would get the same key and replace the earlier path.
     */
    private Map<String, String> paralmMap = new HashMap<>();
    private LinearLayout llAppCreateAttach;
    /**
     * Read from the "processingItem" extra; submitApp calls methods on it without a null check, so
     * the extra must be present before submitting.
     */
    private WorkFlowDetailItem processingWorkFlowItem;
    /**
     * Set true just before the submit worker starts and false in onDestroy; the worker and its
     * posted UI runnables check it before acting.
     */
    private boolean progressShow;
    GridView gvApproval;
    GridView gvRelate;
    GridAdapter approvalAdapter;
    GridAdapter relateAdapter;
    /**
     * Usernames chosen as approvers, shown by approvalAdapter; the pick dialog rejects duplicates
     * and caps the list at one entry.
     */
    private List<String> approvals = new ArrayList<>();
    /**
     * Usernames chosen as copy recipients, shown by relateAdapter; duplicates are rejected but the
     * size is not limited.
     */
    private List<String> notifies = new ArrayList<>();
    private TextView titleTextView;

    /**
     * Result of one upload: retCode -1 means the request failed or the server reported an error;
     * otherwise retInfo holds the file id.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }

    /**
     * Intent extras are read before initViews because initViews writes title into the title view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_forward);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        processingWorkFlowItem = (WorkFlowDetailItem) getIntent().getSerializableExtra("processingItem");
        initViews();
        initListener();
    }

    /**
     * Both grids use GridAdapter, and its boolean picks which list it reads; tapping a cell asks
     * for confirmation and then removes that entry. The transparent selector hides the default
     * press highlight.
     */
    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        costDescEditText = (EditText) findViewById(R.id.edt_cost_desc);
        gvApproval = (GridView) findViewById(R.id.gv_approval);
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));
        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                final AlertDialog dialog = new AlertDialog.Builder(ForwardWorkFlowActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position captured at tap time is removed when the user confirms, and
                        // notifyDataSetChanged redraws the grid from the shortened list.
                        approvals.remove(position);
                        approvalAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                // Called after show so that tapping outside closes the dialog without removing
                // anything.
                dialog.setCanceledOnTouchOutside(true);
            }
        });
        // Mirrors the approver grid but removes from notifies.
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                final AlertDialog dialog = new AlertDialog.Builder(ForwardWorkFlowActivity.this).setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
        // Container for one file icon per attachment, filled by getAttachView.
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_cost_attach);
        titleTextView.setText(title);
    }

    /**
     * All five buttons share the activity as listener, and onClick dispatches on the view id.
     */
    private void initListener() {
        findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
        findViewById(R.id.tv_cost_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
    }

    /**
     * Blocking call, run on the submit worker thread, that sends the whole file as the raw POST
     * body along with the session cookie and ext and id headers. It reads the reply into one
     * string and parses it as JSON. Errno 0 yields the data field as the file id.
     */
    public UploadState uploadFile(String uploadFile) {
        UploadState uploadState = new UploadState();
        File filea = new File(uploadFile);
        ContentResolver cr = getContentResolver();
        long filelength = filea.length();
        HttpURLConnection con = null;
        OutputStream outstream = null;
        InputStream is = null;
        java.io.BufferedReader br = null;
        try {
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            con.setRequestProperty("Content-Type", "multpart/form-data;");
            // The extension is the last dot-separated piece: "report.final.pdf" gives "pdf", while
            // "README" has no dot and gives "README" itself.
            String[] temps = filea.getName().split("\\.");
            String ext = "";
            if (temps.length > 0) {
                ext = temps[temps.length - 1];
            }
            con.setRequestProperty("ext", ext);
            // Each call asks FileUtils.genFileId for a new id, so uploading the same file twice
            // sends two different ids.
            con.setRequestProperty("id", FileUtils.genFileId());
            outstream = con.getOutputStream();
            is = new FileInputStream(uploadFile);
            // Copies in 1024-byte chunks: a 2500-byte file is written as 1024, 1024, then 452
            // bytes.
            byte[] tem = new byte[1024];
            int temp = 0;
            while ((temp = is.read(tem)) != -1) {
                outstream.write(tem, 0, temp);
            }
            // getInputStream sends the request and waits for the reply; HttpURLConnection throws
            // here for HTTP error statuses, which lands in the catch with retCode -1.
            java.io.InputStream in = con.getInputStream();
            br = new BufferedReader(new java.io.InputStreamReader(in));
            String line = "";
            String response = "";
            // Lines are joined with no separator, which still leaves valid JSON text.
            while ((line = br.readLine()) != null) {
                response = response + line;
            }
            con.disconnect();
            // A body that is not JSON or has no errno field throws JSONException, which also ends
            // in the catch.
            JSONObject json = new JSONObject(response);
            int ret = -1;
            ret = json.getInt("errno");
            // retCode is 0 only when errno is 0; a non-zero errno or the catch below sets -1,
            // and callers test for -1 alone.
            uploadState.retCode = 0;
            if (ret == 0) {
                String fileId = json.getString("data");
                uploadState.retInfo = fileId;
            } else {
                uploadState.retCode = -1;
                uploadState.retInfo = "";
            }
        } catch (Throwable e) {
            uploadState.retCode = -1;
            uploadState.retInfo = "";
        } finally {
            closeQuietly(is);
            closeQuietly(outstream);
            closeQuietly(br);
            if (con != null) {
                con.disconnect();
            }
        }
        return uploadState;
    }

    /**
     * Swallows close failures so one failing stream neither skips closing the others nor replaces
     * the upload result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks the input on the UI thread, shows a non-cancelable progress dialog, and then does all
     * network work on a new thread.
     */
    private void submitApp()
    {
        // A review flag of "1" with no approver stops the submit with a toast; getIsNeedReview
        // must not return null, because equals is called on it.
        if(processingWorkFlowItem.getIsNeedReview().equals("1")&&approvals.size()==0){
            Toast.makeText(ForwardWorkFlowActivity.this,"请填写审批人",Toast.LENGTH_SHORT).show();
            return;
        }
        // The message is read here on the UI thread, before the worker starts, and is captured as
        // a final local.
        final String strReason = costDescEditText.getText().toString();
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在处理中...");
        pd.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A snapshot of the paths; its order follows HashMap iteration, not the order in
                // which files were picked.
                List<String> listFiles = new ArrayList<String>(paralmMap.values());
                String sAttach = "";
                // Builds a comma-separated attach string, for example ids A1 and B2 give
                // "A1|a.pdf|2048,B2|b.jpg|512"; with no files it stays "".
                for (int i = 0; i < listFiles.size(); ++i) {
                    String filePath = listFiles.get(i);
                    String sAttachNode = "";
                    String strFileName = "";
                    String strFileSize = "";
                    // Each pass builds "fileId|name|size" for one file, so the node is never empty
                    // after a pass that does not return. A thrown error or a non-zero errno
                    // (retCode -1) stops the upload.
                    while (StringUtils.isEmpty(sAttachNode)) {
                        // progressShow is cleared in onDestroy, so these checks stop the worker
                        // and drop late results once the screen is gone.
                        if(!progressShow)return;
                        // Files are uploaded one at a time, and the first failure ends the whole
                        // submit.
                        UploadState uploadState = uploadFile(filePath);
                        if (uploadState.retCode == -1) {
                            if(!progressShow)return;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Skips dismissing when the activity is already finishing.
                                        if(!isFinishing()){
                                            pd.dismiss();
                                        }

                                        // Uses the application context so the toast does not
                                        // depend on this activity.
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接",
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Throwable thr) {

                                    }
                                }
                            });
                            // Returning here abandons the submit, so the transfer request is never
                            // sent.
                            return;
                        }
                        sAttachNode = uploadState.retInfo
                                + "|";
                        File fileCreate = new File(filePath);
                        strFileName = fileCreate.getName();
                        // Size in bytes from File.length, which gives 0 if the file no longer
                        // exists.
                        strFileSize = String.valueOf(fileCreate.length());
                        sAttachNode += strFileName
                                + "|";
                        sAttachNode += strFileSize;
                    }
                    // The first node gets no leading comma; later nodes are appended after one.
                    if(i==0)
                    {
                        sAttach = sAttachNode;
                    }
                    else {
                        sAttach +=","+sAttachNode;
                    }
                }
                // Form fields for the transfer call; attach, approver and copyto are each "" when
                // their list is empty.
                final List<BasicNameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("processInstanceId", processingWorkFlowItem.getId()));
                nvps.add(new BasicNameValuePair("taskId", processingWorkFlowItem.getTaskId()));
                nvps.add(new BasicNameValuePair("message", strReason));
                nvps.add(new BasicNameValuePair("attach", sAttach));
                // Joins approver usernames with commas: ["u1"] gives "u1", and an empty list gives
                // "".
                String buildings="";
                for(int i=0;i<approvals.size();++i)
                {
                    String one = approvals.get(i);
                    if(i==0)
                    {
                        buildings=one;
                    }
                    else{
                        buildings +=","+one;
                    }
                }
                nvps.add(new BasicNameValuePair("approver", buildings));
                String notify="";
                // Same join for copy recipients: ["u1","u2"] gives "u1,u2".
                for(int i=0;i<notifies.size();++i)
                {
                    String one = notifies.get(i);
                    if(i==0)
                    {
                        notify=one;
                    }
                    else{
                        notify +=","+one;
                    }
                }
                nvps.add(new BasicNameValuePair("copyto", notify));
                // The HTTP call runs on this worker thread; getState true counts as success, and
                // false shows the failure toast.
                if (HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/transfer", nvps, false).getState()) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips all UI work once onDestroy has cleared progressShow.
                                if(!progressShow)return;
                                pd.dismiss();
                                Toast.makeText(ForwardWorkFlowActivity.this, "处理成功", Toast.LENGTH_SHORT).show();
                                // RESULT_OK tells the starting activity that the transfer
                                // succeeded before this screen closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } catch (Exception e)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!progressShow)return;
                                pd.dismiss();
                                Toast.makeText(ForwardWorkFlowActivity.this, "处理失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!progressShow)return;
                            pd.dismiss();
                            Toast.makeText(ForwardWorkFlowActivity.this, "处理失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies all users from ChatSDK into a list that both the row adapter and the click handler
     * index by position. The title argument decides which list a picked user joins.
     */
    private void  showApprovalDialog(final String title)
    {
        final List<User> contactList = new ArrayList<>(ChatSDK.Instance().getAllUsers().values());
        new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView != null) {
                    view = convertView;

                } else {
                    view = View.inflate(ForwardWorkFlowActivity.this, R.layout.row_contact, null);
                }
                ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                TextView unreadMsgView = (TextView) view.findViewById(R.id.unread_msg_number);
                TextView nameTextview = (TextView) view.findViewById(R.id.name);
                TextView headerTextView = (TextView) view.findViewById(R.id.header);
                User user = (User) getItem(position);
                if(user==null){
                    return view;
                }
                String username = user.getNick();
                if (TextUtils.isEmpty(username)) {
                    username = user.getUsername();
                }

                String header = user.getHeader();
                // A header shows only on the first row of each header group: headers A, A, B show,
                // hide, show; a null header past row 0 is hidden by the short-circuit.
                if (position == 0 || header != null && !header.equals(((User)getItem(position - 1)).getHeader())) {
                    if ("".equals(header)) {
                        headerTextView.setVisibility(View.GONE);
                    } else {
                        headerTextView.setVisibility(View.VISIBLE);
                        headerTextView.setText(header);
                    }
                } else {
                    headerTextView.setVisibility(View.GONE);
                }
                // 显示用户昵称
                nameTextview.setText(username);
                if(unreadMsgView!=null){
                    unreadMsgView.setVisibility(View.INVISIBLE);
                }

                // 显示头像
                if (!TextUtils.isEmpty(user.getAvatar())) {
                    // The image URL is the avatar value with "x200.jpg" appended; users with no
                    // avatar go through UserUtils instead.
                    ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", avatar);
                } else {
                    UserUtils.setUserAvatar(ForwardWorkFlowActivity.this, user.getUsername(), avatar);
                }
                return view;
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
            public int getCount() {
                return contactList.size();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                User user = contactList.get(which);
                String name = user.getNick();
                String uid = user.getUsername();
                // Only the approver title adds to approvals; any other title, such as the one the
                // copy button passes, adds to notifies.
                if("审批人".equals(title)){
                    // Duplicates are checked by username, the same key stored in the lists.
                    if(approvals.contains(uid)){
                        Toast.makeText(getApplicationContext(), "已添加过该人",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With one approver already chosen, the user must tap the grid entry to delete
                    // it before choosing another.
                    if(approvals.size()==1){
                        Toast.makeText(getApplicationContext(), "只能选择一个转交人",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    approvals.add(uid);
                    approvalAdapter.notifyDataSetChanged();
                }else {
                    if(notifies.contains(uid)){
                        Toast.makeText(getApplicationContext(), "已添加过该人",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    notifies.add(uid);
                    relateAdapter.notifyDataSetChanged();
                }
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the buttons registered in initListener; any other id does nothing.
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
     * If checkPermissionX returns false for read-storage access, the method returns without
     * opening the picker.
     */
    void showFileSelect() {
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }

        Intent intent = new Intent(this.getApplicationContext(), FileSelectorActivity.class);
        FileConfig config = new FileConfig();
        config.theme = 3;
        // The picker opens at external storage but is given "/" as its root.
        config.startPath = Environment.getExternalStorageDirectory().getPath();
        config.rootPath = "/";
        intent.putExtra("fileConfig", config);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Each icon is tagged with its paralmMap key, so a tap removes both the path and the icon, and
     * that file is left out of the next submit.
     */
    private void getAttachView(final String key) {
        ImageView attach = new ImageView(this);
        int pading = 5;
        attach.setPadding(pading, 0, pading, 0);
        attach.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        attach.setImageResource(R.drawable.chat_item_file);
        attach.setTag(key);
        llAppCreateAttach.addView(attach);
        attach.setOnClickListener(new View.OnClickListener() {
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
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_SELECT_FILE:
                        // Only the first returned path is used; on RESULT_OK, data must be
                        // non-null with a non-empty "result" list or this throws.
                        List<String> paths = data.getStringArrayListExtra("result");
                        String value = paths.get(0);
                        // The current time in milliseconds becomes the key shared by paralmMap and
                        // the icon tag.
                        String key = String.valueOf(new Date().getTime());
                        paralmMap.put(key, value);
                        getAttachView(key);
                        break;
                }
                break;
            case RESULT_CANCELED:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so the running worker and any posted runnables see the
        // activity as gone.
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
        // Hides the keyboard only when the soft input mode is not already hidden and some view
        // holds focus to supply a window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Finishes without setting a result, so the caller gets the default RESULT_CANCELED.
     */
    @Override
    public void back(View view) {
        finish();
    }

    /**
     * While isLoading is true the back key is swallowed; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }
    /**
     * Builds a centered text label with the avatar shadow drawable above the text and 10 px
     * padding on all sides.
     */
    private TextView getApprovalAndRelat(String c){
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText(c);
        textView.setPadding(10,10,10,10);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mini_avatar_shadow, 0,
                0);
        return textView;
    }
    /**
     * One class serves both grids; isApproval decides whether counts and cells come from approvals
     * or notifies. getItem and getItemId return fixed values because getView indexes the list
     * directly.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater; //视图容器
        private boolean shape;
        private boolean isApproval;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        @Override
        public int getCount() {
            // The count is read live from the shared list, so notifyDataSetChanged after any add
            // or remove is enough to redraw.
            if(isApproval)return approvals.size();
            return notifies.size();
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
         * -1 means no position has been stored; only the setter changes it.
         */
        private int selectedPosition = -1;

        public GridAdapter(Context context, boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval=isApproval;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Each new cell is given a fixed 30 by 48 dp size, converted to pixels by
                // DisplayUtil.
                convertView = LayoutInflater.from(ForwardWorkFlowActivity.this).inflate(R.layout.selectitem, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(ForwardWorkFlowActivity.this, 30), DisplayUtil.dip2px(ForwardWorkFlowActivity.this, 48)));
                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name =(TextView)convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                String userId ;
                if( isApproval)
                {
                    userId = approvals.get(position);
                }
                else{
                    userId = notifies.get(position);
                }
                // If no user matches the id, the cell is returned without setting its image or
                // name.
                User user = ChatSDK.Instance().getUserByUserId(userId);
                if (user != null) {
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", holder.image);
                    }
                    if (!TextUtils.isEmpty(user.getNick())) {
                        holder.name.setText(user.getNick());
                    }
                }
            } catch (Throwable e) {
                // Any Throwable while filling the cell shows a toast and finishes the activity.
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试",
                        Toast.LENGTH_SHORT).show();
                finish();
            }

            return convertView;
        }

        /**
         * Held in the view's tag so a reused convertView skips the findViewById lookups.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }

    }
}
