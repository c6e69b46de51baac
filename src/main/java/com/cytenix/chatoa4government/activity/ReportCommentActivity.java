/*
 * Lets the user write a comment on a report, attach local files and submit both. Files chosen
 * through FileSelectorActivity come back in onActivityResult and are stored in paralmMap under a
 * timestamp key. That key also tags the attachment icon, so tapping the icon removes the file
 * again. On submit, a worker thread uploads each file with uploadFile, joins the results into one
 * ATTACH string and posts it with the report id and comment text to saveComment, switching back to
 * the UI thread for the dialog and toasts. The progressShow flag, cleared in onDestroy, makes the
 * worker and its UI callbacks stop once the screen is gone.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import com.cytenix.chatoa4government.domain.ReportListItem;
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

public class ReportCommentActivity extends BaseActivity implements View.OnClickListener {


    private String title;

    private TextView titleTextView;

    // 添加附件 返回的请求码
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    private LinearLayout llAppCreateAttach;
    private InputMethodManager inputMethodManager;
    private TextView approvalsTitleTextView;
    private EditText descEditText;
    /**
     * Read by onBackPressed, which ignores the back key while this is true.
     */
    private boolean isLoading = false;
    /**
     * Report taken from the processingItem extra; its id is sent as WORKREPORT_ID when the comment
     * is saved.
     */
    private ReportListItem processingWorkFlowItem;

    /**
     * Selected attachments: the key is the selection's millisecond timestamp as a string, the
     * value is the local file path, and the key doubles as the attachment icon's tag.
     */
    private Map<String, String> paralmMap = new HashMap<String, String>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_comment);

        // Intent extras are read before initViews, which puts this title into the header.
        title = getIntent().getStringExtra("title");

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        processingWorkFlowItem = (ReportListItem) getIntent().getSerializableExtra("processingItem");
        initViews();
        initListener();
    }

    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        approvalsTitleTextView = (TextView) findViewById(R.id.tv_approvals_title);
        descEditText = ((EditText) findViewById(R.id.edt_desc));
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);

        titleTextView.setText(title);
    }

    private void initListener() {
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.img_add_attach).setOnClickListener(this);
    }

    /**
     * Result of one upload: retCode 0 with the server's data string in retInfo, or -1 with an
     * empty retInfo.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }

    /**
     * Posts the raw file bytes to the upload action, sending the extension and a generated id as
     * headers; returns retCode -1 on any exception or non-zero errno and 0 otherwise.
     */
    public UploadState uploadFile(String strFile) {
        UploadState result = new UploadState();

        File file = new File(strFile);

        ContentResolver resolver = getContentResolver();
        long fileSize = file.length();
        HttpURLConnection con = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // Posts to app/uploadFile.action under the SDK base URL, sending the session as a
            // JSESSIONID cookie taken from COMMON_DATA.
            con = (HttpURLConnection) new URL(ChatSDK.getHttpBaseUrl()
                    + "app/uploadFile.action").openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Cookie", "JSESSIONID="
                    + COMMON_DATA.strCookie);
            con.setRequestProperty("Content-Type", "multpart/form-data;");
            String strExt = "";
            // The extension is the text after the last dot: report.final.pdf gives pdf, while a
            // name with no dot such as README is sent whole, because split then returns a single
            // element.
            String[] strExts = file.getName().split("\\.");
            if (strExts.length > 0) {
                strExt = strExts[strExts.length - 1];
            }
            con.setRequestProperty("ext", strExt);
            // Each call generates a new file id header, so two uploads of the same path carry
            // different ids.
            con.setRequestProperty("id", FileUtils.genFileId());
            os = con.getOutputStream();
            is = new FileInputStream(strFile);
            // The body is the raw file bytes copied in 1 KB chunks, with no multipart boundaries;
            // opening the input stream afterwards completes the request and waits for the reply.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            is = con.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(is));

            String strRecv = "";
            String strResponse = "";
            // Response lines are concatenated without separators and parsed as one JSON object; a
            // reply without errno or with malformed JSON throws and is caught below as a failure.
            while ((strRecv = bufferedReader.readLine()) != null) {
                strResponse += strRecv;
            }
            con.disconnect();
            JSONObject jsonResult = new JSONObject(strResponse);
            // When errno is non-zero, retCode is -1 and retInfo is empty, which makes the
            // loop in submitApp stop.
            int nRet = jsonResult.getInt("errno");
            if (nRet == 0) {

                result.retCode = 0;

                result.retInfo = jsonResult.getString("data");

            } else {
                // Reporting failure here stops the caller from saving a bad attachment.
                result.retCode = -1;
                result.retInfo = "";
            }

            return result;
        } catch (Throwable e) {
            result.retCode = -1;
            result.retInfo = "";
        }

        return result;
    }

    /**
     * True while a submission may still report back; set in submitApp and cleared in onDestroy.
     */
    private boolean progressShow;

    private void submitApp() {

        // The comment text is read on the UI thread before the worker starts, so the thread never
        // touches the EditText.
        final String strReason = descEditText.getText().toString();

        progressShow = true;
        // Not cancelable, so the user cannot dismiss it while uploads run; each ending path of the
        // worker dismisses it unless the screen is already gone.
        final ProgressDialog pd = new ProgressDialog(ReportCommentActivity.this);
        pd.setCancelable(false);
        pd.setMessage("正在处理中...");
        pd.show();

        new Thread(new Runnable() {
            public void run() {

                String fileAttach = "";
                // Files are uploaded in the HashMap's iteration order, not the order they were
                // picked, so ATTACH entries may come out in a different order.
                List<String> paramList = new ArrayList<String>(paralmMap.values());
                for(int index=0;index<paramList.size();index++){
                    String strFileName = paramList.get(index);
                    // 附件描述：服务器返回信息|文件名|文件大小
                    String strAttach = "";
                    // Runs each upload until the server returns data; this loop exits only on
                    // success or on a failure (-1).
                    while (StringUtils.isEmpty(strAttach)) {
                        // progressShow is cleared in onDestroy, so these early returns stop the
                        // worker and drop late results once the screen is gone.
                        if (!progressShow) {
                            return;
                        }
                        UploadState us = uploadFile(strFileName);

                        if (us.retCode == -1) {

                            if (!progressShow) {
                                return;
                            }
                            runOnUiThread(new Runnable() {

                                public void run() {

                                    try {
                                        if (!ReportCommentActivity.this
                                                .isFinishing()) {
                                            pd.dismiss();
                                        }
                                        Toast.makeText(
                                                getApplicationContext(),
                                                "网络错误,请检查网络连接",
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {

                                    }
                                }
                            });
                            return;
                        }
                        File file = new File(strFileName);
                        // Each attachment is described as server data|file name|size in bytes;
                        // e.g. data f1 for a.pdf of 2048 bytes gives f1|a.pdf|2048.
                        strAttach = us.retInfo + "|" + file.getName() + "|"
                                + String.valueOf(file.length());
                    }
                    // Entries are joined with commas, so two files give
                    // f1|a.pdf|2048,f2|b.png|512; with no attachments ATTACH is sent as an empty
                    // string.
                    if (index == 0) {
                        fileAttach = strAttach;
                    } else {
                        fileAttach += "," + strAttach;
                    }
                }

                List<BasicNameValuePair> params = new ArrayList<>();
                // The comment is saved only after every upload succeeded; any upload failure has
                // already returned, so saveComment never receives a partial ATTACH list.
                params.add(new BasicNameValuePair("WORKREPORT_ID",processingWorkFlowItem.id));
                params.add(new BasicNameValuePair("COMMENTS",strReason));
                params.add(new BasicNameValuePair("ATTACH",fileAttach));
                // Only a true getState() closes the screen; both failure paths keep it open with
                // the comment text and attachments intact so the user can submit again.
                if (HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/saveComment", params, false).getState()) {
                    try {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                Toast.makeText(
                                        ReportCommentActivity.this, "处理成功",
                                        Toast.LENGTH_SHORT).show();
                                // RESULT_OK tells the screen that started this one that a comment
                                // was saved.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } catch (Exception e1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                                Toast.makeText(
                                        ReportCommentActivity.this, "处理失败",
                                        Toast.LENGTH_SHORT).show();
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
                            Toast.makeText(
                                    ReportCommentActivity.this, "处理失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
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
            case R.id.img_add_attach:
                showFileSelect();
                break;
        }
    }

    /**
     * When read-storage permission is not yet granted, the check (request code 1001) returns false
     * and the picker is not opened on this tap.
     */
    void showFileSelect() {
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        Intent intent2 = new Intent(getApplicationContext(),
                FileSelectorActivity.class);
        // The picker starts at the external storage directory, while rootPath is set to the
        // filesystem root /.
        FileConfig fc = new FileConfig();
        fc.theme = 3;
        fc.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fc.rootPath = "/";
        intent2.putExtra("fileConfig", fc);
        startActivityForResult(intent2, REQUEST_CODE_SELECT_FILE);
    }

    // 动态添加附件
    private void getAttachView(String value) {
        final ImageView view = new ImageView(ReportCommentActivity.this);
        view.setPadding(5, 0, 5, 0);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImageResource(R.drawable.chat_item_file);
        view.setTag(value);
        llAppCreateAttach.addView(view);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon's tag is the map key, so removing by tag drops exactly that file from
                // the upload set along with its icon.
                paralmMap.remove(v.getTag());
                llAppCreateAttach.removeView(v);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String filePath = "";
        // Only a successful return from the file picker is handled; cancelling leaves paralmMap
        // unchanged.
        if (resultCode == RESULT_OK
                && requestCode == REQUEST_CODE_SELECT_FILE) {

            ArrayList<String> list = data.getStringArrayListExtra("result");
            // Only the first path in the result list is kept, giving one attachment per selection.
            filePath = list.get(0);
            // The current time in milliseconds becomes the key that links this path to its icon.
            String key = String.valueOf(new Date().getTime());
            paralmMap.put(key, filePath);
            getAttachView(key);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing this tells the upload worker and its queued UI callbacks to stop instead of
        // touching the finished screen.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Hides the keyboard for the focused view unless the window's soft input mode is the
     * always-hidden state.
     */
    private void hideKeyboard() {
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * The header back button finishes directly, without the isLoading check that onBackPressed
     * applies.
     */
    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isLoading)
            return;
        super.onBackPressed();
    }
}
