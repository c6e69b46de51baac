/*
 * Lets the user write a comment on a task, attach files, and submit it. Each picked file's path
 * goes into paralmMap under a timestamp key, and a matching icon is added to the attachment row.
 * On OK, submitApp starts a background thread that uploads each file through uploadFile. It joins
 * the returned ids, names and sizes into one string, then posts the task id, comment text and that
 * string to the task-comment endpoint. The progressShow flag is cleared in onDestroy, and the
 * worker thread and its UI callbacks stop once they see it is false.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.TaskEntity;
import com.cytenix.chatoa4government.utils.StringUtils;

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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TaskCommentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code used to start FileSelectorActivity; onActivityResult ignores results that carry
     * any other code.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    /**
     * Read from the "itemDetail" extra in onCreate; its taskId is sent as TASKID when the comment
     * is submitted.
     */
    private TaskEntity taskItem;
    private TextView titleTextView;
    private TextView approvalsTitleTextView;
    private EditText descEditText;
    private LinearLayout llAppCreateAttach;

    private InputMethodManager inputMethodManager;

    private String title;
    private boolean isLoading = false;
    /**
     * Attachment paths keyed by the millisecond timestamp of each pick; the same key is the tag on
     * that file's icon, so tapping the icon can remove the entry. A repeated key replaces the
     * earlier path.
     */
    private Map<String, String> paralmMap = new HashMap<>();
    /**
     * Set true when a submit starts and false in onDestroy; the worker thread and its UI runnables
     * return early when it is false, so they do not touch a destroyed screen.
     */
    private boolean progressShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_comment);
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.taskItem = (TaskEntity) getIntent().getSerializableExtra("itemDetail");

        initViews();
        initListener();
    }

    private synchronized void initViews() {
        titleTextView = findViewById(R.id.tv_title);
        approvalsTitleTextView = findViewById(R.id.tv_approvals_title);
        descEditText = findViewById(R.id.edt_desc);
        llAppCreateAttach = findViewById(R.id.ll_attach);

        titleTextView.setText(title);
    }

    private void initListener() {
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.img_add_attach).setOnClickListener(this);
    }

    /**
     * Blocks on the network, so it is only called off the main thread, as submitApp does. The
     * result has retCode 0 and retInfo set to the server's "data" value only when the JSON errno
     * is 0. Any other errno, or any I/O or JSON failure, gives retCode -1 with an empty retInfo.
     */
    public UploadState uploadFile(String strFname) {
        UploadState uploadState = new UploadState();
        File file = new File(strFname);
        getContentResolver();
        file.length();
        try {
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            conn.setRequestProperty("Content-Type", "multpart/form-data;");
            // The extension header is the text after the last dot: "report.v2.pdf" splits to
            // ["report","v2","pdf"] and sends "pdf"; a name with no dot sends the whole name.
            String[] tmp = file.getName().split("\\.");
            conn.setRequestProperty("ext", tmp.length > 0 ? (tmp[tmp.length - 1]) : "");
            // A fresh id is generated for every request, so each upload attempt is sent with its
            // own id.
            conn.setRequestProperty("id", FileUtils.genFileId());

            OutputStream reqStream = conn.getOutputStream();
            FileInputStream fStream = new FileInputStream(strFname);


            // The request body is the raw file bytes, copied in 1024-byte chunks; the file's
            // metadata travels only in the headers.
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            while ((length = fStream.read(buffer)) != -1) {
                reqStream.write(buffer, 0, length);
            }
            // Opening the input stream completes the request and waits for the response; an error
            // status makes it throw, which lands in the catch below.
            InputStream is = conn.getInputStream();

            BufferedReader rdStream = new BufferedReader(new InputStreamReader(is));
            String strLine = "", strResponse = "";
            while ((strLine = rdStream.readLine()) != null) {
                strResponse += strLine;
            }
            conn.disconnect();

            // The response must be JSON with an int "errno"; "data" is read only on success.
            JSONObject jsonObject = new JSONObject(strResponse);
            int errno = jsonObject.getInt("errno");
            if (errno == 0) {
                uploadState.retCode = 0;
                uploadState.retInfo = jsonObject.getString("data");
            } else {
                uploadState.retCode = -1;
                uploadState.retInfo = "";
            }
            return uploadState;
        } catch (Throwable e) {
            uploadState.retCode = -1;
            uploadState.retInfo = "";
            return uploadState;
        }

    }

    /**
     * The comment text is read on the UI thread before the worker starts. The progress dialog
     * cannot be cancelled, so the user waits until a callback dismisses it.
     */
    private void submitApp() {
        final String strReason = descEditText.getText().toString();

        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);// 设置进度条是否可以按退回键取消
        pd.setMessage("正在处理中...");
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String strUploadFile = "";

                // Snapshot of the paths; the order follows HashMap iteration, not the order the
                // files were picked.
                List<String> fileList = new ArrayList<>(paralmMap.values());
                for (int i = 0; i < fileList.size(); i++) {
                    String strFileName = fileList.get(i);
                    String attachment = "";

                    // Runs once per file: a successful upload always sets attachment to a string
                    // containing "|", and a failed one returns.
                    while (StringUtils.isEmpty(attachment)) {
                        if (!progressShow) {
                            return;
                        }
                        UploadState uploadState = uploadFile(strFileName);
                        // The first failed upload ends the whole submit: the dialog is dismissed,
                        // a network toast is shown, and no comment is posted.
                        if (uploadState.retCode == -1) {
                            if (!progressShow) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Dismisses only while the activity is not finishing; the
                                        // empty catch swallows errors from a window that is
                                        // already gone.
                                        if (!isFinishing()) {
                                            pd.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {

                                    }
                                }
                            });
                            return;
                        }
                        File file = new File(strFileName);
                        String strShortFileName = file.getName();
                        String strFileSize = String.valueOf(file.length());

                        // Each entry has the form id|name|size in bytes; for example, id "f1" for
                        // a 2048-byte "a.pdf" gives "f1|a.pdf|2048".
                        attachment = uploadState.retInfo + "|" + strShortFileName + "|" + strFileSize;
                    }
                    // Entries are joined with commas, e.g. "f1|a.pdf|2048,f2|b.png|512"; with no
                    // attachments, ATTACH is sent as an empty string.
                    if (i == 0) {
                        strUploadFile = attachment;
                    } else {
                        strUploadFile = strUploadFile + "," + attachment;
                    }
                }

                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("TASKID", String.valueOf(taskItem.taskId)));

                params.add(new BasicNameValuePair("COMMENTS", strReason));

                params.add(new BasicNameValuePair("ATTACH", strUploadFile));


                // Blocking call on the worker thread; getState() true is treated as a saved
                // comment.
                if (HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/saveTaskComment", params, false).getState()) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the screen was destroyed meanwhile, skip the dialog, toast
                                // and finish.
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                Toast.makeText(TaskCommentActivity.this, "任务评价成功", Toast.LENGTH_SHORT).show();
                                // RESULT_OK tells the calling screen that a comment was saved.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });

                    } catch (Exception e) {
                        // Reached only if posting the success runnable throws; the user sees the
                        // failure toast instead.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                Toast.makeText(TaskCommentActivity.this, "任务评价失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // The server call did not report success, so the dialog is dismissed, a
                    // failure toast is shown and the screen stays open for a retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(TaskCommentActivity.this, "任务评价失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }).

                start();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three click targets registered in initListener.
        switch (v.getId()) {
            case R.id.img_add_attach:
                showFileSelect();
                break;
            case R.id.tv_cancel:
                this.finish();
                break;
            case R.id.tv_ok:
                submitApp();
                break;
            default:
                break;
        }
    }

    /**
     * Opens FileSelectorActivity at the external storage root, with its result handled in
     * onActivityResult. When the read-storage check returns false, the method returns without
     * opening the selector.
     */
    void showFileSelect() {
        // 先检查readstorage权限
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        final FileConfig fileConfig = new FileConfig();
        fileConfig.theme = 3;
        fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileConfig.rootPath = "/";
        intent.putExtra("fileConfig", fileConfig);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);

    }

    /**
     * Adds a file icon tagged with strKey to the attachment row. Tapping the icon removes both the
     * map entry and the icon, which keeps paralmMap and the row in step.
     */
    private void getAttachView(String strKey) {
        ImageView img = new ImageView(this);
        img.setPadding(5, 0, 5, 0);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setImageResource(R.drawable.chat_item_file);
        img.setTag(strKey);
        llAppCreateAttach.addView(img);
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String strTag = (String) v.getTag();
                paralmMap.remove(strTag);
                llAppCreateAttach.removeView(v);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results for other request codes are both ignored.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE_SELECT_FILE) {
            return;
        }

        // Only the first returned path is used, so each pick adds one attachment.
        List<String> list = data.getStringArrayListExtra("result");
        String strPath = list.get(0);

        // The pick time in milliseconds becomes the key shared by the map entry and the icon tag.
        String strKey = String.valueOf((new Date()).getTime());
        paralmMap.put(strKey, strPath);
        getAttachView(strKey);
    }


    @Override
    protected void onDestroy() {
        // Cleared before super so the worker stops before its next upload and pending UI runnables
        // skip the dialog.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
        // Hides the keyboard only when the window's soft-input mode is not already hidden and some
        // view has focus to supply a window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While isLoading is true, the back press is ignored.
        if (isLoading) { // 正在加载，点击返回不起作用
            return;
        }
        super.onBackPressed();
    }

    /**
     * Result of one upload: retCode 0 with retInfo holding the server's id, or -1 with an empty
     * retInfo.
     */
    class UploadState {
        public int retCode;
        public String retInfo;

    }

}
