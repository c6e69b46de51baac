/*
 * Collects a recruitment request (a role, requirement text, start and end dates, one approver, any
 * number of notified users and optional attachments) and submits it as a workflow to the server.
 * On creation it loads the approver and role lists on background threads, each behind its own
 * non-cancelable progress dialog that is dismissed on the UI thread. Pickers store the chosen
 * usernames in the approvals and notifies lists, which two GridAdapter instances read directly.
 * Chosen files go into paralmMap, keyed by a tag that is also set on their icon view. On submit a
 * worker thread uploads each file through uploadFile, joins the returned ids into the "attach"
 * field and posts every field; cancelling the progress dialog sets a flag that stops further
 * uploads and suppresses the result.
 */
package com.cytenix.chatoa4government.activity.workflowcreate;

import android.Manifest;
import android.app.AlertDialog;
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

/**
 * The UI thread mutates the approvals and notifies lists and paralmMap. Worker threads replace
 * mApproverList and mRoleList whole and read the form views while building the submit request.
 */
public class RecruitWorkFlowCreateActivity extends BaseActivity  implements View.OnClickListener{

    /**
     * Matched in onActivityResult to recognise the file selector's result.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    private String title;
    private Role currentRole;
    private TextView tvStartTime,tvEndTime,titleTextView,roleTextView;
    private EditText requireEditText;
    /**
     * Created when the activity is created and reused for both date picks, and selectDate
     * overwrites only year, month and day. The hour, minute and second of creation therefore stay
     * in both startTime and endTime.
     */
    private Calendar currentDate = Calendar.getInstance();
    /**
     * Zero means the date has not been picked yet, and submitApp refuses to proceed while either
     * value is zero.
     */
    private long startTime = 0 ,endTime = 0;
    /**
     * While true, onBackPressed swallows the back key.
     */
    private boolean isLoading  = false;
    private LinearLayout llAppCreateAttach;
    private InputMethodManager inputMethodManager;
    GridView gvApproval,gvRelate;
    GridAdapter approvalAdapter,relateAdapter;
    /**
     * Usernames of the chosen approvers, in the order they were added. The approval grid shows
     * them, and submitApp joins them with commas for the "approver" field.
     */
    private List<String> approvals = new ArrayList<>();
    /**
     * Usernames of the users to notify. The relate grid shows them, and submitApp sends them
     * comma-joined as "copyto".
     */
    private List<String> notifies = new ArrayList<>();
    /**
     * Candidate approvers offered by the approver picker. getApproverList's worker thread replaces
     * the whole list once the server list has been resolved to local users.
     */
    private List<User> mApproverList = new ArrayList<>();

    /**
     * Roles offered by showRoleDialog, replaced whole by getRoleList's worker thread.
     */
    private List<Role> mRoleList = new ArrayList<>();

    /**
     * Set to true whenever a progress dialog is opened. It is set to false by a submit cancel or
     * onDestroy, and then the pending load callbacks return without dismissing their dialog.
     */
    private boolean progressShow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_recruit_create);
        // The intent's "title" extra becomes the header text and also the title of the role
        // picker.
        title = getIntent().getStringExtra("title");

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // initViews must run first, because initListener attaches listeners to the time and role
        // views that it assigns.
        initViews();
        initListener();

        // Both loads start after the adapters exist, because the approver callback notifies
        // approvalAdapter.
        getApproverList();
        getRoleList();

    }

    /**
     * Fetches the approver candidates on a background thread and preselects the first one. A
     * failed request and a parse error both simply dismiss the dialog and leave mApproverList
     * unchanged.
     */
    private void getApproverList(){
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // Non-cancelable, so only the posted callbacks can close it.
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA(
                        "restapi/workflow/approverList", params, false);
                if(state.getState()){
                    JSONObject json = state.jsonObject;
                    try {
                        JSONArray obj = json.getJSONArray("obj");
                        List<User> approverList = new ArrayList<>();
                        // Each entry's "id" is resolved against the users ChatSDK holds locally,
                        // and ids with no match are dropped. For example, three server entries
                        // with one unknown id give a list of two users.
                        for(int i=0;i<obj.length();i++){
                            JSONObject userInfoObj = (JSONObject) obj.get(i);
                            String userId = userInfoObj.getString("id");
                            User user = ChatSDK.Instance().getUserByUserId(userId);
                            if(user!=null)
                                approverList.add(user);
                        }
                        // Assigned on the worker thread before the UI callback is posted, so the
                        // callback reads the new list.
                        mApproverList = approverList;
                        RecruitWorkFlowCreateActivity.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // the first approver is preselected
                                        User approver = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                        if(approver!=null){
                                            // The approver's username is stored, not the User,
                                            // because the grid and the submit request both work on
                                            // usernames.
                                            approvals.add(approver.getUsername());
                                            approvalAdapter.notifyDataSetChanged();
                                        }
                                        if(!progressShow)
                                            return;
                                        pd.dismiss();
                                    }
                                });
                    } catch (Exception e) {

                        RecruitWorkFlowCreateActivity.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!progressShow)
                                            return;
                                        pd.dismiss();
                                    }
                                });
                    }
                }else{
                    RecruitWorkFlowCreateActivity.this.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(!progressShow)
                                        return;
                                    pd.dismiss();
                                }
                            });
                }
            }
        }).start();
    }

    /**
     * Fetches the role list on a background thread. Unlike the approver load, it builds each Role
     * directly from the entry's "id" and "name" without any local lookup.
     */
    private void getRoleList(){
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA(
                        "restapi/role/roleList", params, false);
                if(state.getState()){
                    JSONObject json = state.jsonObject;
                    try {
                        JSONArray obj = json.getJSONArray("obj");
                        List<Role> list = new ArrayList<>();
                        for(int i=0;i<obj.length();i++){
                            JSONObject userInfoObj = (JSONObject) obj.get(i);
                            String roleId = userInfoObj.getString("id");
                            String name = userInfoObj.getString("name");
                            Role role = new Role();
                            role.roleId = roleId;
                            role.roleName = name;
                            list.add(role);
                        }
                        // The list is replaced only after every entry has parsed. If any entry
                        // throws, the catch branch runs and the old list stays.
                        mRoleList = list;
                        RecruitWorkFlowCreateActivity.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!progressShow)
                                            return;
                                        pd.dismiss();
                                    }
                                });
                    } catch (Exception e) {

                        RecruitWorkFlowCreateActivity.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!progressShow)
                                            return;
                                        pd.dismiss();
                                    }
                                });
                    }
                }else{
                    RecruitWorkFlowCreateActivity.this.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(!progressShow)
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
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        roleTextView = (TextView) findViewById(R.id.tv_role);
        requireEditText = (EditText) findViewById(R.id.edt_require);
        gvApproval = (GridView) findViewById(R.id.gv_approval);
        // A transparent selector removes the press highlight from the grid cells.
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Passing true makes this adapter read the approvals list, and passing false (below) makes
        // it read notifies.
        approvalAdapter = new GridAdapter(this,true);
        gvApproval.setAdapter( approvalAdapter );
        // Tapping an approver cell asks for confirmation, then removes the username at the tapped
        // position and refreshes the grid.
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                new AlertDialog.Builder(RecruitWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        approvals.remove(position);
                        approvalAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // The negative button only closes the dialog, and a touch outside the dialog
                    // also dismisses it without removing anything.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show().setCanceledOnTouchOutside(true);
            }
        });

        relateAdapter = new GridAdapter(this,false);
        gvRelate.setAdapter( relateAdapter);
        // Works the same way as the approval grid, but removes from the notifies list.
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                new AlertDialog.Builder(RecruitWorkFlowCreateActivity.this).setTitle("确认删除吗？").setPositiveButton("确定",new DialogInterface.OnClickListener() {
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

        titleTextView.setText(title);
        // Holds one icon per pending attachment, added by getAttachView.
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);
    }

    /**
     * Every clickable control on the form is routed to this activity's onClick, which dispatches
     * on the view id.
     */
    private void initListener() {

        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        roleTextView.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_add_attach).setOnClickListener(this);
    }

    /**
     * Opens a date dialog whose confirm button writes the picked date into currentDate. The id
     * passed in decides whether the result becomes startTime or endTime. Any other id closes the
     * dialog and stores nothing.
     */
    public void selectDate(final int id) {
        final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);

        dialog.setContentView(R.layout.date_select);
        dialog.init(this);

        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);

        final Button get_time_btn = (Button) dialog.findViewById(R.id.get_time_btn);

        get_time_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();

                // The picker's year, month and day are passed to Calendar unchanged, so they must
                // already be in Calendar's conventions.
                currentDate.set(Calendar.YEAR, datePicker.getYear());

                currentDate.set(Calendar.MONTH, datePicker.getMonth());

                currentDate.set(Calendar.DATE, datePicker.getDay());

                if(id==R.id.tv_start_time){
                    startTime = currentDate.getTimeInMillis();
                    // The label shows the formatted date, and submitApp later sends this label
                    // text rather than the millisecond value.
                    tvStartTime.setText(StringUtils.dateString(startTime));
                }else if(id==R.id.tv_end_time){
                    endTime = currentDate.getTimeInMillis();
                    tvEndTime.setText(StringUtils.dateString(endTime));
                }
            }
        });

        dialog.show();
    }

    /**
     * The result of one upload. retCode 0 means success, with retInfo holding the server's "data"
     * string; retCode -1 means failure, with an empty retInfo.
     */
    class UploadState{
        public int retCode;
        public String retInfo;
    }

    /**
     * Uploads one local file with a blocking HTTP POST, so it runs on submitApp's worker thread.
     * It never throws, because every Throwable, including a failed connection or malformed JSON,
     * becomes retCode -1.
     */
    public UploadState uploadFile(String uploadFile){
        UploadState uploadState = new UploadState();
        this.getContentResolver();


        File f = new File(uploadFile);
        f.length();
        try {
            // The endpoint is appended to the SDK's HTTP base URL.
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");

            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            connection.setDoOutput(true);

            connection.setDoInput(true);

            connection.setRequestMethod("POST");


            connection.setUseCaches(false);

            connection.setInstanceFollowRedirects(true);

            // The session cookie ties the upload to the logged-in user.
            connection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);

            connection.setRequestProperty("Content-Type","multpart/form-data;");

            // The extension is the text after the last dot. For example, "cv.final.pdf" gives
            // "pdf" and "README" gives "README". A name of "." splits into an empty array, so the
            // length check leaves ext as "".
            String[] strList= f.getName().split("\\.");
            String last = "";
            if( strList.length>0 )
                last = strList[strList.length-1];

            // The extension and a freshly generated file id travel as request headers, and the
            // body carries only the file's bytes.
            connection.setRequestProperty("ext", last);
            connection.setRequestProperty("id", FileUtils.genFileId());

            OutputStream out = connection.getOutputStream();

            InputStream in = new FileInputStream(uploadFile);

            // Copies the file into the request body in chunks of at most 1024 bytes.
            byte[] bytes = new byte[1024];
            int bytesRead = -1;
            while((bytesRead = in.read(bytes)) != -1 ){
                out.write(bytes, 0, bytesRead);
            }

            // Reading the response sends the request and waits for the reply. An error status
            // makes HttpURLConnection throw, which ends in the catch block.
            InputStream inputStream = connection.getInputStream();
            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(inputStream));
            String data = "";

            String line = null;

            // The response lines are concatenated without separators before being parsed as one
            // JSON object.
            while( (line=bufferedReader.readLine() )!=null ){
                data+=line;
            }
            connection.disconnect();

            JSONObject jsonResult = new JSONObject( data );
            // An "errno" of 0 means success, and then "data" is kept as the upload's id. A missing
            // key throws and is reported as a failure.
            int retCode = jsonResult.getInt("errno");
            if( retCode==0 ){
                uploadState.retCode = 0;
                uploadState.retInfo = jsonResult.getString("data");
            }else{
                uploadState.retCode = -1;
                uploadState.retInfo = "";
            }

        }catch( Throwable e ){
            uploadState.retCode = -1;
            uploadState.retInfo = "";
        }

        return uploadState;
    }

    /**
     * Maps an attachment tag (a millisecond timestamp string) to a local file path. Because it is
     * a HashMap, the upload order and the order in "attach" do not follow the order in which files
     * were picked.
     */
    private Map<String,String> paralmMap = new HashMap<>();
    /**
     * Validates the form in a fixed order (role text, requirement, start, end, at least one
     * approver), and the first missing value shows a toast and stops. If validation passes, it
     * uploads the attachments and starts the workflow on a worker thread.
     */
    private void submitApp(){
        if(StringUtils.isEmpty(roleTextView.getText().toString())){
            Toast.makeText(this,"请选择招聘职位",Toast.LENGTH_SHORT).show();
            return;
        }
        if(StringUtils.isEmpty(requireEditText.getText().toString())){
            Toast.makeText(this,"请输入招聘要求",Toast.LENGTH_SHORT).show();
            return;
        }
        if(startTime==0){
            Toast.makeText(this,"请选择招聘开始时间",Toast.LENGTH_SHORT).show();
            return;
        }
        if(endTime==0){
            Toast.makeText(this,"请选择招聘结束时间",Toast.LENGTH_SHORT).show();
            return;
        }
        if(approvals.size()==0){
            Toast.makeText(this,"请选择办理人",Toast.LENGTH_SHORT).show();
            return;
        }

        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // Shared between the dialog's cancel listener and the worker thread, so it is atomic.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // The dialog can still be cancelled with the back key, which triggers the listener below.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.set(true);
                progressShow = false;
            }
        });

        pd.setMessage("正在发起招聘申请...");
        pd.show();

        new Thread(new Runnable(){
            @Override
            public void run() {
                // The file paths are snapshotted when the worker starts, so attachments removed
                // after this point are still uploaded.
                List<String> attachs = new ArrayList<String>(paralmMap.values());
                String joinedAttachsId = "";

                for( int i=0; i<attachs.size(); i++  ){
                    String uploadFile = attachs.get(i);
                    String fileInfo = "";
                    // Each pass either returns on failure or cancellation, or sets fileInfo to a
                    // non-empty "id|name|size" string that ends the loop.
                    while( StringUtils.isEmpty(fileInfo) ){
                        // cancelled turns true when this submit progress dialog is cancelled.
                        // The remaining uploads and the workflow request are then abandoned
                        // without any UI update.
                        if(cancelled.get())
                            return;
                        UploadState uploadState = uploadFile( uploadFile );
                        // One failed upload aborts the whole submit, so no workflow request is
                        // sent.
                        if( uploadState.retCode == -1 ){
                            if(cancelled.get())
                                return;
                            RecruitWorkFlowCreateActivity.this.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    try{
                                        // The dialog is dismissed only while the activity is not
                                        // finishing, and the try swallows any error from the UI
                                        // calls.
                                        if(!isFinishing())
                                            pd.dismiss();
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    }catch(Throwable e){}
                                }
                            });
                            return;
                        }
                        // attachment entry format: id|name|size
                        File uploadedFile = new File(uploadFile);
                        // For example, upload id "f1" for a 2048-byte file named cv.pdf gives
                        // "f1|cv.pdf|2048".
                        fileInfo = uploadState.retInfo+"|"+uploadedFile.getName()+"|"+String.valueOf(uploadedFile.length());
                    }

                    // Entries are comma-joined, for example "f1|cv.pdf|2048,f2|a.jpg|512". With no
                    // attachments, "attach" is sent as an empty string.
                    if( i==0 ){
                        joinedAttachsId = fileInfo;
                    }else{
                        joinedAttachsId += ","+fileInfo;
                    }
                }

                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

                // The field values are read from the views on this worker thread, including the
                // formatted date labels.
                params.add(new BasicNameValuePair(
                        "job", roleTextView.getText().toString()));
                params.add(new BasicNameValuePair(
                        "jobRequirement", requireEditText.getText().toString()));
                params.add(new BasicNameValuePair(
                        "startTime", tvStartTime.getText().toString()));
                params.add(new BasicNameValuePair(
                        "endTime", tvEndTime.getText().toString()));

                params.add(new BasicNameValuePair( "attach", joinedAttachsId ));

                String join = "";
                // For example, ["alice","bob"] becomes "alice,bob", and an empty list leaves "".
                for (int i=0;i<approvals.size();i++){
                    String username = approvals.get(i);
                    if(i==0)
                        join = username;
                    else
                        join+=","+username;
                }
                params.add(new BasicNameValuePair(
                        "approver", join));


                // join is reset and reused for the notify list, which is allowed to be empty.
                join = "";
                for (int i=0;i<notifies.size();i++){
                    String username = notifies.get(i);
                    if(i==0)
                        join = username;
                    else
                        join+=","+username;
                }
                params.add(new BasicNameValuePair(
                        "copyto", join));

                final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper4OA(
                        "restapi/workflow/startRecruitWorkflow", params, false);
                // On success the activity shows a toast and closes; on failure it stays open and
                // shows the server's error text.
                if( requestionState.getState() ){
                    RecruitWorkFlowCreateActivity.this.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // If the user cancelled the dialog while the request was
                                    // running, the outcome is ignored.
                                    if(cancelled.get())
                                        return;
                                    pd.dismiss();
                                    Toast.makeText(RecruitWorkFlowCreateActivity.this,"发起招聘流程成功",Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                }else{
                    RecruitWorkFlowCreateActivity.this.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(cancelled.get())
                                        return;
                                    pd.dismiss();
                                    Toast.makeText(RecruitWorkFlowCreateActivity.this,requestionState.getErrInfo(),Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        }).start();
    }

    /**
     * Shows a contact picker whose title also selects the mode. The approver title offers
     * mApproverList and allows at most one approver. Any other title offers every user known to
     * ChatSDK and adds the choice to notifies.
     */
    private void showApprovalDialog(final String title){

        final List<User> contactList = new ArrayList<User>();
        if(title.equals("审批人")){
            contactList.addAll(mApproverList);
        }else{
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = View.inflate(RecruitWorkFlowCreateActivity.this, R.layout.row_contact, null);
                        }
                        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                        TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
                        TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
                        TextView tvHeader = (TextView) convertView.findViewById(R.id.header);

                        Object _user = getItem(position);
                        User user = (User)_user;
                        if ( user == null )
                            return convertView;

                        String nickName = user.getNick();
                        if( TextUtils.isEmpty(nickName) )
                            nickName = user.getUsername();
                        String header = user.getHeader();
                        // A section header shows only on the first row or when the header differs
                        // from the previous row's. For example, headers A, A, B show at rows 0 and
                        // 2. An empty header is hidden, and a null header after row 0 is hidden
                        // too.
                        if (position == 0 || header != null && !header.equals(((User)getItem(position-1)).getHeader())) {
                            if(("".equals(header))){
                                tvHeader.setVisibility(View.GONE);
                            }else {
                                tvHeader.setVisibility(View.VISIBLE);
                                tvHeader.setText(header);
                            }
                        } else {
                            tvHeader.setVisibility(View.GONE);
                        }
                        nameTextview.setText(nickName);

                        if (unreadMsgView != null)
                            unreadMsgView.setVisibility(View.INVISIBLE);

                        if( !TextUtils.isEmpty(user.getAvatar()) ){
                            // The suffix is appended to the stored avatar URL. Users without an
                            // avatar URL fall back to UserUtils.
                            String avatarUrl = user.getAvatar()+"x200.jpg";
                            ImageLoader.getInstance().displayImage(avatarUrl, avatar);
                        }else{
                            UserUtils.setUserAvatar(RecruitWorkFlowCreateActivity.this, user.getUsername(), avatar);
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
                        User user = contactList.get(which);
                        user.getNick();
                        // Only the username is kept, matching what the grids and submitApp expect.
                        final String username = user.getUsername();


                        if("审批人".equals(title)){
                            // Duplicates are rejected, and a second approver is refused until the
                            // first is removed from the grid.
                            if(approvals.contains(username)){
                                Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if(approvals.size()==1){
                                Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            approvals.add(username);
                            approvalAdapter.notifyDataSetChanged();
                        }else{
                            // Notified users have no limit but cannot be added twice.
                            if(notifies.contains(username)){
                                Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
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
     * Lists a snapshot of mRoleList under the activity title. Picking a row sets currentRole and
     * the role label, and submitApp checks and sends that label text.
     */
    private void showRoleDialog(){
        final List<Role> roleList = new ArrayList<>();
        roleList.addAll(mRoleList);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = View.inflate(RecruitWorkFlowCreateActivity.this, R.layout.row_role, null);
                        }
                        TextView nameTextview = (TextView) convertView.findViewById(R.id.name);

                        Object _role = getItem(position);
                        Role role = (Role)_role;
                        if ( role == null )
                            return convertView;

                        nameTextview.setText(role.roleName);

                        return convertView;
                    }

                    @Override
                    public Object getItem(int position) {
                        return roleList.get(position);
                    }

                    @Override
                    public int getCount() {
                        return roleList.size();
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentRole = roleList.get(which);
                        roleTextView.setText(currentRole.roleName);

                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        // Start and end time share selectDate, which uses the id to pick the target. The two add
        // icons share showApprovalDialog, which uses the title string to pick the mode.
        int id = v.getId();
        switch(id){
            case R.id.tv_role:
                showRoleDialog();
                break;
            case R.id.tv_start_time:
                selectDate( id );
                break;
            case R.id.tv_end_time:
                selectDate(id);
                break;
            case R.id.img_cost_approval_add:
                showApprovalDialog("审批人");
                break;
            case R.id.img_cost_relate_add:
                showApprovalDialog("知会相关人");
                break;
            case R.id.tv_ok:
                submitApp();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.img_add_attach:
                showFileSelect();
                break;
        }
    }


    /**
     * Opens the file selector only when read-storage permission is already granted. Otherwise
     * PermissionTool handles the request with code 1001 and nothing opens.
     */
    void showFileSelect(){
        if(!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) return;
        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig fileConfig = new FileConfig();
        fileConfig.theme = 3;
        // The selector starts in external storage but may browse from the filesystem root.
        fileConfig.startPath = Environment.getExternalStorageDirectory().getPath();
        fileConfig.rootPath = "/";
        intent.putExtra("fileConfig", fileConfig);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Adds a file icon for one attachment, tagged with its paralmMap key. Tapping the icon removes
     * both the map entry and the icon, so nothing is uploaded for it.
     */
    private void getAttachView(String key){
        ImageView img = new ImageView(this);
        img.setPadding(5, 0 ,5, 0);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setImageResource(R.drawable.chat_item_file);
        img.setTag(key);
        llAppCreateAttach.addView(img);
        img.setOnClickListener(new View.OnClickListener() {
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
        if(resultCode== RESULT_OK){
            if(requestCode==REQUEST_CODE_SELECT_FILE){
                // Only the first path in the selector's "result" list is attached.
                ArrayList<String> f = data.getStringArrayListExtra("result");
                String uploadFile = f.get(0);

                // The current time in milliseconds becomes the key that links the map entry to its
                // icon.
                String tag = String.valueOf(new Date().getTime());
                paralmMap.put(tag,uploadFile);
                getAttachView(tag);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Makes any load callback that arrives after destruction skip its dismiss call.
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
        if(isLoading){
            return;
        }
        super.onBackPressed();
    }

    /**
     * Backs either grid. getCount reads approvals or notifies depending on isApproval. getItem
     * returns null and getItemId returns 0, so click handlers work from the position instead.
     * selectedPosition and shape are only stored and returned.
     */
    public class GridAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private int selectedPosition = -1;
        private boolean shape,isApproval;

        public boolean isShape()
        {
            return shape;
        }

        public void setShape(boolean shape)
        {
            this.shape = shape;
        }

        public GridAdapter(Context context,boolean isApproval)
        {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        @Override
        public int getCount()
        {
            if(isApproval)
                return approvals.size();
            return notifies.size();
        }


        public void setSelectedPosition(int position)
        {
            selectedPosition = position;
        }

        public int getSelectedPosition()
        {
            return selectedPosition;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null )
            {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(RecruitWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);
                // Each cell is fixed at 30 by 48 dp, converted to pixels for the current screen.
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(RecruitWorkFlowCreateActivity.this, 30),DisplayUtil.dip2px(RecruitWorkFlowCreateActivity.this, 48)));

                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                String username;
                if(isApproval)
                    username = approvals.get(position);
                else
                    username = notifies.get(position);

                // The stored username is passed to getUserByUserId. If no user matches, or the
                // nick is empty, the cell's name text is not set.
                User user = ChatSDK.Instance().getUserByUserId(username);
                if(user!=null) {
                    if( !TextUtils.isEmpty(user.getAvatar()) ){
                        String avatarUrl = user.getAvatar()+"x200.jpg";
                        ImageLoader.getInstance().displayImage(avatarUrl, holder.image);
                    }
                    if( !TextUtils.isEmpty(user.getNick()) ){
                        holder.name.setText(user.getNick());
                    }

                }
            } catch (Throwable e) {
                // Any error while filling a cell shows a low-memory toast and closes the activity.
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
            }
            return convertView;
        }

        public class ViewHolder
        {
            ImageView image;
            TextView name;
        }
    }
}
