/*
 * Runs a form screen that starts a document-handling workflow on the OA server. onCreate wires the
 * views and click handlers, then loads approver candidates in the background and preselects the
 * first one. The user fills in text fields and picks levels, times, one approver, optional
 * notified users and two groups of files. Each picked file goes into one of two tag-to-path maps
 * and shows up as a removable icon. submitApp validates the form, then on a worker thread uploads
 * the paralmMap1 files through FileUploader and the paralmMap files through uploadFile, joins the
 * results into strings and posts them with the other fields to startDoPaper.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.Activity;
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
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.dialog.CommonDialog;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.FileUploader;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.cytenix.chatoa4government.widget.DatePicker;
import com.cytenix.chatoa4government.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for every control registered in initListener through the single onClick switch.
 * The approvals and notifies lists are shared by the grid adapters, the pickers and the submit
 * thread.
 */
public class DoPaperWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Request codes passed to FileSelectorActivity. onActivityResult uses them to decide where a
     * returned path goes: 100 for paralmMap and ll_attach, 101 for paralmMap1 and ll_attach1.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    public static final int REQUEST_CODE_SELECT_FILE1 = 101;

    /**
     * secretTypeEditText and responseTypeEditText are TextViews whose displayed label doubles as
     * the chosen value. submitApp maps that label back to a code.
     */
    private TextView tvStartTime, tvEndTime,secretTypeEditText,responseTypeEditText;
    private EditText filenoEditText,filetitleEditText;
    private EditText reasonEditText;
    /**
     * Shared by both time pickers. Only year, month, day, hour and minute are overwritten, so
     * seconds and milliseconds keep whatever Calendar.getInstance() gave when the activity was
     * built.
     */
    private Calendar currentDate = Calendar.getInstance();
    /**
     * Epoch milliseconds of the chosen times. 0 means not chosen yet and blocks submitApp.
     */
    private long startTime = 0;
    private long endTime = 0;
    private TextView titleTextView;
    private String title;

    /**
     * Read only by onBackPressed, which ignores the back key while this is true.
     */
    private boolean isLoading=false;
    /**
     * Maps the label shown in tv_secret_level to the code sent as security, for example 内部 gives
     * "1". The keys match the labels offered by selectSecretType.
     */
    private Map<String,String> secretTypeMap=new HashMap<String,String>(){{
        put("一般","0");
        put("内部","1");
    }};

    /**
     * Maps the urgency label to the code sent as urgency. The three labels from selectResponseType
     * map to "0", "1" and "2" in the order they are listed.
     */
    private Map<String,String> responseTypeMap=new HashMap<String,String>(){{
        put("一般","0");
        put("较急","1");
        put("特急","2");
    }};
    /**
     * Usernames of the chosen approvers. The approval grid renders this list and submitApp joins
     * it with commas.
     */
    private List<String> approvals = new ArrayList<String>();
    /**
     * Usernames to notify. Only duplicates are refused when adding, and the list may be empty on
     * submit.
     */
    private List<String> notifies = new ArrayList<String>();
    GridAdapter approvalAdapter, relateAdapter;
    GridView gvApproval, gvRelate;
    private InputMethodManager inputMethodManager;

    /**
     * Candidates shown in the 审批人 picker. getApproverList replaces the whole list once the
     * response is parsed.
     */
    private List<User> approverList = new ArrayList<>();
    /**
     * Set true when a progress dialog is shown, and false by onDestroy or by cancelling the submit
     * dialog. Late UI callbacks in getApproverList skip dismiss when it is false.
     */
    private boolean progressShow;
    private LinearLayout llAppCreateAttach;
    private LinearLayout llAppCreateAttach1;
    /**
     * Key is a millisecond timestamp tag and value is a picked file path. paralmMap holds the
     * files checked by submitApp and uploaded via uploadFile, while paralmMap1 holds the ones
     * uploaded via FileUploader. The same tag is set on the icon view, so tapping the icon removes
     * the matching entry.
     */
    private Map<String,String> paralmMap = new HashMap<String,String>();
    private Map<String,String> paralmMap1 = new HashMap<String,String>();
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_workflow_dopaper_create);

        // The screen heading comes from the launching intent and is shown by initViews.
        title = getIntent().getStringExtra("title");

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // initViews must run before initListener, which uses the same views, and before
        // getApproverList, whose callback uses approvalAdapter.
        initViews();
        initListener();

        getApproverList();
    }

    /**
     * Loads the approver candidates and preselects the first one. Ids the local ChatSDK user store
     * does not know are dropped. The dialog cannot be cancelled, so progressShow stays true until
     * onDestroy and the dialog is dismissed on every path.
     */
    private void getApproverList() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        new Thread(new Runnable() {
            public void run() {
                String url = "restapi/workflow/approverList";

                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // Posts an empty parameter list. getState() reports success, and on success
                // jsonObject holds the parsed reply with the candidates in an "obj" array.
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA(url, params, false);
                if (state.getState()) {
                    try {
                        JSONArray array = state.jsonObject.getJSONArray("obj");
                        List<User> users = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject) array.get(i);
                            String username = obj.getString("id");
                            // Each entry's id is resolved against the local user store so the
                            // picker can show nick and avatar. An entry whose id is unknown is
                            // skipped, so approverList can be shorter than the array.
                            User exist =  ChatSDK.Instance().getUserByUserId(username);
                            if (exist != null) {
                                users.add(exist);
                            }
                        }
                        // Written on the worker thread and read by the UI runnable posted right
                        // after.
                        approverList = users;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Adds the first candidate as the default approver. Because
                                // showApprovalDialog allows only one approver, the user has to
                                // delete this one before picking another.
                                User user = approverList.isEmpty() ? null : approverList.get(0);
                                if (user != null) {
                                    approvals.add(user.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }
                                // Once onDestroy has cleared progressShow the dialog is left
                                // alone, but the default approver has already been added.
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
        }).start();
    }

    /**
     * Binds all form views, sets up both user grids with tap-to-delete, and keeps the two
     * containers that receive file icons.
     */
    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        filenoEditText = (EditText) findViewById(R.id.edt_file_no);
        filetitleEditText = (EditText) findViewById(R.id.edt_file_title);
        reasonEditText = (EditText) findViewById(R.id.edt_reason);
        secretTypeEditText = (TextView) findViewById(R.id.tv_secret_level);
        responseTypeEditText = (TextView) findViewById(R.id.tv_response);

        gvApproval = (GridView) findViewById(R.id.gv_approval);
        // A transparent selector, so a tapped grid cell shows no highlight.
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));

        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);

        // Tapping an approver cell asks for confirmation. Confirming removes the entry at that
        // position and refreshes the grid. The position is captured at tap time, so it refers to
        // the list as it was then.
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                new android.app.AlertDialog.Builder(DoPaperWorkFlowCreateActivity.this)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                approvals.remove(position);
                                approvalAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(true);
            }
        });

        // The same delete flow for the notified-users grid, backed by notifies.
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                new android.app.AlertDialog.Builder(DoPaperWorkFlowCreateActivity.this)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifies.remove(position);
                                relateAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(true);
            }
        });

        titleTextView.setText(title);
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);
        llAppCreateAttach1 = (LinearLayout) findViewById(R.id.ll_attach1);
    }

    /**
     * Routes taps on the time, level, cancel, ok, add-person and add-file controls to onClick.
     */
    private void initListener() {
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        secretTypeEditText.setOnClickListener(this);
        responseTypeEditText.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_add_attach).setOnClickListener(this);
        findViewById(R.id.img_add_attach1).setOnClickListener(this);
    }

    /**
     * Shows the date-and-time dialog. id is the tapped view id and selects whether startTime or
     * endTime is set. On confirm the picks are written into currentDate, and its millisecond value
     * is stored and shown through StringUtils.timeString. Any other id sets nothing.
     */
    public void selectDate(final int id) {
        final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);
        dialog.setContentView(R.layout.date_time_select);
        dialog.init(this);
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
        Button getTimeBtn = (Button) dialog.findViewById(R.id.get_time_btn);
        getTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                currentDate.set(Calendar.YEAR, datePicker.getYear());
                currentDate.set(Calendar.MONTH, datePicker.getMonth());
                currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
                currentDate.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
                currentDate.set(Calendar.MINUTE, timePicker.getMinute());
                switch (id) {
                    case R.id.tv_start_time:
                        startTime = currentDate.getTimeInMillis();
                        tvStartTime.setText(StringUtils.timeString(startTime));
                        break;
                    case R.id.tv_end_time:
                        endTime = currentDate.getTimeInMillis();
                        tvEndTime.setText(StringUtils.timeString(endTime));
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Offers the two secrecy labels. Choosing one writes it into the text view and closes the
     * dialog. Item 0 is shown as checked each time, whatever label is currently displayed.
     */
    public void selectSecretType(int id) {
        final String[] secretTypes = {"一般","内部"};
        new android.app.AlertDialog.Builder(this)
                .setTitle("请选择密级类型")
                .setSingleChoiceItems(secretTypes, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        secretTypeEditText.setText(secretTypes[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消",null)
                .show().setCanceledOnTouchOutside(true);
    }
    /**
     * Same pattern for urgency with three labels. The chosen label is what submitApp later looks
     * up in responseTypeMap.
     */
    public void selectResponseType(int id) {
        final String[] responseTypes = {"一般","较急","特急"};
        new android.app.AlertDialog.Builder(this)
                .setTitle("请选择缓急类型")
                .setSingleChoiceItems(responseTypes, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        responseTypeEditText.setText(responseTypes[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消",null)
                .show().setCanceledOnTouchOutside(true);
    }

    /**
     * Uploads one file from the "办理文件" list as a multipart part named "file" to the uploadPdf
     * endpoint. A thrown error, a non-200 status or a "res" other than 1 gives retCode -1, with
     * the file fields left null.
     */
    public UploadState uploadFile(String filePath) {
        UploadState us = new UploadState();
        try {
            // A new client is built for each call and set to HTTP/1.1. The URL is the OA base URL
            // plus the upload path.
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost request = new HttpPost(ChatSDK.getHttpOABaseUrl()+"restapi/uploadfile/uploadPdf");
            File loadFile = new File(filePath);
            MultipartEntity reqEntity = new MultipartEntity();
            FileBody fileBody = new FileBody(loadFile);
            reqEntity.addPart("file", fileBody);
            request.setEntity(reqEntity);

            HttpResponse response = httpClient.execute(request);
            HttpEntity resEntity = response.getEntity();
            // Only a 200 reply is parsed. Its body is read as UTF-8 JSON, and its "res" must be 1.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String imgJson = EntityUtils.toString(resEntity, "UTF-8");
                JSONObject jsonObject = new JSONObject(imgJson);
                int i = jsonObject.getInt("res");
                if (i == 1) {
                    us.retCode = 0;
                    // On success the server's fileUrl, fileSize and fileName are taken from "obj".
                    // submitApp joins these server values into the attach string.
                    JSONObject jsonObject2=jsonObject.getJSONObject("obj");
                    us.fileUrl=jsonObject2.getString("fileUrl");
                    us.fileSize=jsonObject2.getString("fileSize");
                    us.fileName=jsonObject2.getString("fileName");
                } else {
                    us.retCode = -1;
                    us.retInfo = "";
                }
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
     * Checks the form in display order and stops at the first missing field with a toast. Only
     * when every check passes does it show the progress dialog and start the worker thread.
     */
    private void submitApp() {
        if (StringUtils.isEmpty(filenoEditText.getText().toString())) {
            Toast.makeText(this, "请输入文件标号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(filetitleEditText.getText().toString())) {
            Toast.makeText(this, "请输入文件标题", Toast.LENGTH_SHORT).show();
            return;
        }
        // The text shown in the level view is looked up in the map, so a label that is not a key
        // yields null.
        if (StringUtils.isEmpty(secretTypeMap.get(secretTypeEditText.getText().toString()))) {
            Toast.makeText(this, "请选择密级类型", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(responseTypeMap.get(responseTypeEditText.getText().toString()))) {
            Toast.makeText(this, "请选择缓急类型", Toast.LENGTH_SHORT).show();
            return;
        }
        // Times are checked through their millisecond fields, but the request later sends the
        // displayed text of the time views.
        if (startTime == 0) {
            Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if(endTime==0){
            Toast.makeText(this,"请选择结束时间",Toast.LENGTH_SHORT).show();
            return;
        }
        // Only paralmMap must be non-empty. paralmMap1 and notifies may be empty, which gives
        // empty attach1 and copyto values.
        if(paralmMap.size()==0){
            Toast.makeText(this,"请选择办理文件",Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(reasonEditText.getText().toString())) {
            Toast.makeText(this, "请填写原因", Toast.LENGTH_SHORT).show();
            return;
        }
        if (approvals.size() == 0) {
            Toast.makeText(this, "请选择办理人", Toast.LENGTH_SHORT).show();
            return;
        }

        // progressShow is shared with getApproverList. Cancelling this dialog with back clears it
        // and this submit's own flag, which the worker thread reads to stop. Touching outside the
        // dialog does not cancel it.
        progressShow = true;
        // A new flag is made for each submit, so the thread of an earlier, cancelled submit cannot
        // act on a later one.
        final AtomicBoolean submitActive = new AtomicBoolean(true);
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressShow = false;
                submitActive.set(false);
            }
        });
        pd.setMessage("正在发起文件办理流程...");
        pd.show();


        // Runs both upload passes and then the start request off the UI thread. Each pass builds a
        // comma-joined list of "url|name|size" entries. With two files this gives
        // "u1|a.pdf|1024,u2|b.pdf|2048". Before every upload the loop checks submitActive, so
        // cancelling the dialog stops further work without posting anything.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String attach1Str = "";
                List<String> filePaths = new ArrayList<>();
                // The map values are copied into a list before uploading. HashMap iteration order,
                // not the order the files were picked, decides the order of entries in attach1.
                filePaths.addAll(paralmMap1.values());
                for (int k = 0; k < filePaths.size(); k++) {
                    String filePath = filePaths.get(k);
                    String fileInfo = "";
                    // The loop body runs once per file: a failed upload returns from run, and a
                    // success makes fileInfo non-empty because it contains "|".
                    while (StringUtils.isEmpty(fileInfo)) {
                        if (!submitActive.get()) {
                            return;
                        }
                        // This path uses FileUploader and its own UploadState type. The first
                        // field is the server's retInfo, while the name and size come from the
                        // local file.
                        com.cytenix.chatoa4government.utils.UploadState us = FileUploader.uploadFile(filePath);
                        if (us.retCode == -1) {
                            if (!submitActive.get()) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // On failure the dialog is dismissed unless the activity
                                        // is finishing, a network toast is shown, and run returns,
                                        // so no start request is sent.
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
                            File file = new File(filePath);
                            String fileName = file.getName();
                            String fileSize = String.valueOf(file.length());
                            fileInfo = us.retInfo + "|" + fileName + "|" + fileSize;
                        }
                    }
                    if (k == 0) {
                        attach1Str = fileInfo;
                    } else {
                        attach1Str = attach1Str + "," + fileInfo;
                    }
                }

                String attachStr = "";
                List<String> attchPaths = new ArrayList<>();
                // The second pass, over paralmMap, uses this class's uploadFile. A failure ends
                // the submit the same way as in the first pass.
                attchPaths.addAll(paralmMap.values());
                for (int k = 0; k < attchPaths.size(); k++) {
                    String attchPath = attchPaths.get(k);
                    String fileInfo = "";
                    while (StringUtils.isEmpty(fileInfo)) {
                        if (!submitActive.get()) {
                            return;
                        }
                        UploadState us = uploadFile(attchPath);
                        if (us.retCode == -1) {
                            if (!submitActive.get()) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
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
                            File file = new File(attchPath);
                            String fileName = file.getName();
                            String fileSize = String.valueOf(file.length());
                            fileInfo = us.fileUrl + "|" + us.fileName + "|" + us.fileSize;
                        }
                    }
                    if (k == 0) {
                        attachStr = fileInfo;
                    } else {
                        attachStr = attachStr + "," + fileInfo;
                    }
                }
                // Sent after both passes. Level codes come from the maps, times and texts come
                // from the views, and attach and attach1 carry the joined upload strings.
                String url = "restapi/workflow/startDoPaper";

                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

                params.add(new BasicNameValuePair("security", secretTypeMap.get(secretTypeEditText.getText().toString())));
                params.add(new BasicNameValuePair("urgency", responseTypeMap.get(responseTypeEditText.getText().toString())));
                params.add(new BasicNameValuePair("startTime", tvStartTime.getText().toString()));
                params.add(new BasicNameValuePair("endTime", tvEndTime.getText().toString()));
                params.add(new BasicNameValuePair("reason", reasonEditText.getText().toString()));
                params.add(new BasicNameValuePair("fileNumber", filenoEditText.getText().toString()));
                params.add(new BasicNameValuePair("title", filetitleEditText.getText().toString()));
                params.add(new BasicNameValuePair("attach", attachStr));
                params.add(new BasicNameValuePair("attach1", attach1Str));
                // Joins usernames with commas, so ["a","b"] gives "a,b" and an empty list gives
                // "".
                String approver = "";
                for (int i = 0; i < approvals.size(); i++) {
                    String username = approvals.get(i);
                    if (i == 0) {
                        approver = username;
                    } else {
                        approver += "," + username;
                    }
                }
                params.add(new BasicNameValuePair("approver", approver));
                String copyto = "";

                for (int i = 0; i < notifies.size(); i++) {
                    String username = notifies.get(i);
                    if (i == 0) {
                        copyto = username;
                    } else {
                        copyto += "," + username;
                    }
                }
                params.add(new BasicNameValuePair("copyto", copyto));

                // getState() picks the outcome. Success shows a toast and closes the screen.
                // Failure shows getErrInfo() and leaves the form open for another try.
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA(url, params, false);
                if (state.getState()) {
                    // Results are posted only while submitActive is still true. After the user
                    // cancels, neither success nor error is shown, and the activity does not
                    // finish.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!submitActive.get()) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(DoPaperWorkFlowCreateActivity.this, "发起办理流程成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!submitActive.get()) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(DoPaperWorkFlowCreateActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Lists users to pick from: for 审批人 only the loaded approverList, otherwise every user in the
     * local ChatSDK store. The same title also decides which list the pick is added to.
     */
    private void showApprovalDialog(final String title) {
        final List<User> contactList = new ArrayList<>();
        if (title.equals("审批人")) {
            contactList.addAll(approverList);
        } else {
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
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
                        // Rows reuse convertView and are filled with avatar, name and group header
                        // from the User at that position.
                        if (convertView == null)
                            convertView = View.inflate(DoPaperWorkFlowCreateActivity.this,
                                    R.layout.row_contact, null);
                        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                        TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
                        TextView nameView = (TextView) convertView.findViewById(R.id.name);
                        TextView tvHeader = (TextView) convertView.findViewById(R.id.header);

                        User user = (User) getItem(position);
                        if (user == null) return convertView;
                        String username = user.getNick();
                        if (TextUtils.isEmpty(username)) {
                            username = user.getUsername();
                        }
                        String header = user.getHeader();
                        // A header is shown at position 0 or when it differs from the previous
                        // row's header, so each group label appears once at the top of its run. An
                        // empty header is hidden.
                        if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader())) {
                            if (("".equals(header))) {
                                tvHeader.setVisibility(View.GONE);
                            } else {
                                tvHeader.setVisibility(View.VISIBLE);
                                tvHeader.setText(header);
                            }

                        } else {
                            tvHeader.setVisibility(View.GONE);
                        }
                        nameView.setText(username);
                        if (unreadMsgView != null) unreadMsgView.setVisibility(View.INVISIBLE);

                        if (!TextUtils.isEmpty(user.getAvatar())) {
                            // A non-empty avatar URL gets "x200.jpg" appended and is loaded by
                            // ImageLoader. Otherwise UserUtils sets the avatar from the username.
                            ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
                        } else {
                            UserUtils.setUserAvatar(DoPaperWorkFlowCreateActivity.this, user.getUsername(), avatar);
                        }

                        return convertView;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        User user = contactList.get(which);
                        String username = user.getNick();
                        // The username, not the nick, is stored, since GridAdapter looks users up
                        // by it and the request sends it.
                        username = user.getUsername();
                        if ("审批人".equals(title)) {
                            if (approvals.contains(username)) {
                                Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                                return;
                            } else if (approvals.size() == 1) {
                                Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            approvals.add(username);
                            approvalAdapter.notifyDataSetChanged();
                        } else {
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
        // Dispatches by view id. The two time views share one case, and selectDate tells them
        // apart by the id passed on.
        switch (v.getId()) {
            case R.id.tv_start_time:
            case R.id.tv_end_time:
                selectDate(v.getId());// 显示选择时间框
                break;
            case R.id.tv_secret_level:
                selectSecretType(v.getId());
                break;
            case R.id.tv_response:
                selectResponseType(v.getId());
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
            case R.id.img_add_attach1:
                showAttachSelect();
                break;

        }
    }

    /**
     * Returns without opening the picker when PermissionTool.checkPermissionX returns false for
     * read storage, with request code 1001. Otherwise it opens FileSelectorActivity at external
     * storage with root "/", and the result comes back in onActivityResult under
     * REQUEST_CODE_SELECT_FILE.
     */
    void showFileSelect() {
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        final Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig config = new FileConfig();
        config.theme = 3;
        config.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        config.rootPath="/";
        intent.putExtra("fileConfig", config);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Same as showFileSelect but uses REQUEST_CODE_SELECT_FILE1, so the picked file goes into
     * paralmMap1.
     */
    void showAttachSelect() {
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        final Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig config = new FileConfig();
        config.theme = 3;
        config.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        config.rootPath="/";
        intent.putExtra("fileConfig", config);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE1);
    }

    /**
     * Adds a paper icon for a paralmMap entry. The tag ties the view to its map key, and a tap
     * removes both the entry and the icon with no confirmation.
     */
    private void getFileView(String tag) {
        ImageView mImageView = new ImageView(this);
        mImageView.setPadding(5, 0, 5, 0);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageView.setImageResource(R.drawable.paper);
        mImageView.setTag(tag);
        llAppCreateAttach.addView(mImageView);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paralmMap.remove(v.getTag());
                llAppCreateAttach.removeView(v);
            }
        });
    }

    /**
     * Same as getFileView but for paralmMap1, with the file icon placed in ll_attach1.
     */
    private void getAttachView(String tag) {
        ImageView mImageView = new ImageView(this);
        mImageView.setPadding(5, 0, 5, 0);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageView.setImageResource(R.drawable.chat_item_file);
        mImageView.setTag(tag);
        llAppCreateAttach1.addView(mImageView);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paralmMap1.remove(v.getTag());
                llAppCreateAttach1.removeView(v);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns another result code and changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_FILE) {
                // Only the first path of the returned "result" list is kept, so each pick adds one
                // file.
                String path = data.getStringArrayListExtra("result").get(0);
                // The current time in milliseconds is the key. Two picks in the same millisecond
                // would share a key, and the later path would replace the earlier one.
                String tag = String.valueOf(new Date().getTime());
                paralmMap.put(tag, path);
                getFileView(tag);
            }else if (requestCode == REQUEST_CODE_SELECT_FILE1) {
                String path = data.getStringArrayListExtra("result").get(0);
                String tag = String.valueOf(new Date().getTime());
                paralmMap1.put(tag, path);
                getAttachView(tag);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super, so UI callbacks that arrive after destruction skip dismissing
        // their dialogs.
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
     * Result of uploadFile. retCode is -1 when an exception was thrown or the upload was refused.
     */
    class UploadState {
        /**
         * 0 on success and -1 on any failure. retInfo is set to an empty string on failure.
         */
        public int retCode;
        public String retInfo;
        public String fileUrl;
        public String fileSize;
        public String fileName;

    }
    
    /**
     * Adapter for both user grids. isApproval picks approvals or notifies as the backing list, and
     * cells are filled from the local user store.
     */
    public class GridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private boolean shape;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        private boolean isApproval;

        public GridAdapter(Context context, boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        /**
         * The count is read from the activity's list on every call, so calling
         * notifyDataSetChanged after changing that list is enough to redraw.
         */
        public int getCount() {
            if (isApproval) {
                return approvals.size();
            } else {
                return notifies.size();
            }
        }

        /**
         * getItem returns null and getItemId returns 0. getView reads the activity's lists by
         * position instead.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        private int selectedPosition = -1;

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DoPaperWorkFlowCreateActivity.this).inflate(R.layout.selectitem, null);
                // Each new cell is sized to 30 by 48 dp, converted to pixels by DisplayUtil.
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(DoPaperWorkFlowCreateActivity.this, 30), DisplayUtil.dip2px(DoPaperWorkFlowCreateActivity.this, 48)));
                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                String approvalname;
                if (isApproval) {
                    approvalname = approvals.get(position);
                } else {
                    approvalname = notifies.get(position);
                }
                // A username unknown to the store leaves the cell's image and name as they were
                // after inflating or recycling. A known user with an empty avatar or nick leaves
                // that part unchanged.
                User user = ChatSDK.Instance().getUserByUserId(approvalname);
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
         * Holds the cached child views, stored as the cell's tag, so recycled cells skip
         * findViewById.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }
    }
}
