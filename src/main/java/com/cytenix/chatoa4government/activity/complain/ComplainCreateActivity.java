/*
 * Builds a screen where the user writes a complaint reason, attaches one or more files picked
 * through FileSelectorActivity, and submits them for the chat identified by the launching intent.
 * Picked paths are kept in paralmMap under a timestamp key that also tags the attachment icon, so
 * tapping an icon removes both. On submit, a worker thread uploads each file with uploadFile,
 * joins the returned ids, names and sizes into one string, and posts it with the reason to the
 * complaint endpoint. A cancellable progress dialog and a shared AtomicBoolean stop further
 * uploads and UI updates once the user cancels.
 */
package com.cytenix.chatoa4government.activity.complain;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.FileConfig;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ComplainCreateActivity extends BaseActivity implements View.OnClickListener {
    private String title;
    private TextView titleTextView;
    private EditText costDescEditText;
    private PopupWindow pop = null;
    private LinearLayout ll_popup;
    private InputMethodManager inputMethodManager;
    private String CHATID;
    private String CHATTYPE;
    private boolean isLoading = false;

    /**
     * Maps a millisecond timestamp key to a selected file path; the same key is the tag of that
     * file's icon, which lets a tap remove the matching entry. Two picks landing in the same
     * millisecond share one key, so the later path replaces the earlier one while a second icon is
     * still added.
     */
    private Map<String,String> paralmMap = new HashMap<>();

    /**
     * Set to true when a submit starts and to false when the dialog is cancelled.
     */
    private boolean progressShow;
    private LinearLayout llAppCreateAttach;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to
     * recognise the picker's answer.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_create);
        // getStringExtra returns null for any extra the caller did not supply; CHATID and CHATTYPE
        // are later sent unchanged as form fields.
        title = getIntent().getStringExtra("title");
        CHATID = getIntent().getStringExtra("CHATID");
        CHATTYPE = getIntent().getStringExtra("CHATTYPE");

        //收起键盘
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
        initListener();

    }



    private void initViews() {
        titleTextView = (TextView)findViewById(R.id.tv_title);
        costDescEditText = (EditText)findViewById(R.id.edt_cost_desc);
        llAppCreateAttach = findViewById(R.id.ll_cost_attach);
        titleTextView.setText(title);
    }

    private void initListener() {
        findViewById(R.id.tv_cost_cancel).setOnClickListener(this);
        findViewById(R.id.tv_cost_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_add_attach).setOnClickListener(this);
    }

    /**
     * Upload result: retCode 0 with retInfo holding the server's "data" value on success, or -1
     * with an empty retInfo on any failure.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }

    /**
     * Streams the file's raw bytes as a POST body with the session cookie and extension and id
     * headers, then reads the whole reply as JSON and succeeds only when "errno" is 0. Any
     * exception, including a missing file or a network error, ends in the -1 result. It blocks on
     * the network, so submitApp calls it from its worker thread.
     */
    public UploadState uploadFile(String fileName) {
        UploadState upstate = new UploadState();
        File file = new File(fileName);
        ContentResolver resolver = getContentResolver();
        long size = file.length();
        try {
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);//自动重定向
            conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            conn.setRequestProperty("Content-Type", "multpart/form-data;");
            String[] extPath = file.getName().split("\\.");
            // The part after the last dot becomes the extension, e.g. "shot.final.png" splits into
            // three parts and gives "png", while a name without a dot gives the whole name. A name
            // such as "." splits into an empty array, which is why the length check falls back to
            // "".
            String extName = extPath.length > 0 ? extPath[extPath.length - 1] : "";
            conn.setRequestProperty("ext", extName);
            conn.setRequestProperty("id", FileUtils.genFileId());
            OutputStream outputStream = conn.getOutputStream();
            FileInputStream fileStream = new FileInputStream(fileName);
            int bytesRead;
            byte[] buffer = new byte[1024];
            // Copies the file in 1024-byte chunks until read returns -1 at end of file.
            while ((bytesRead = fileStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // Asking for the input stream completes the request and waits for the reply; an HTTP
            // error status makes it throw, which leads to the -1 result.
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String strContent = "";
            String strLine = "";
            while ((strLine = reader.readLine()) != null) {
                // Lines are joined without separators, which still leaves valid JSON for the
                // parser.
                strContent += strLine;
            }
            conn.disconnect();

            JSONObject json = new JSONObject(strContent);
            // A reply lacking "errno", or a successful one lacking "data", throws JSONException
            // and is reported as a failure by the catch block.
            int errno = json.getInt("errno");
            if (errno == 0) {
                upstate.retCode = 0;
                upstate.retInfo = json.getString("data");
                return upstate;
            }
        } catch (Throwable e) {
            upstate.retCode = -1;
            upstate.retInfo = "";
            return upstate;
        }
        // Reached when the server answers with a non-zero errno. The result reports code -1
        // with empty info, so callers treat it as a failed upload.
        upstate.retCode = -1;
        upstate.retInfo = "";
        return upstate;
    }

    /**
     * Checks the reason first and the attachment list second, so an empty reason is reported even
     * when no file is attached. It then shows the progress dialog and hands uploading and posting
     * to a background thread.
     */
    private void submitApp() {
        if (StringUtils.isEmpty(costDescEditText.getText().toString())){
            Toast.makeText(this,"请输入投诉原因",Toast.LENGTH_SHORT).show();
            return;
        }
        if (paralmMap.size()==0){
            Toast.makeText(this,"请选择截图投诉",Toast.LENGTH_SHORT).show();
            return;
        }

        // cancelled must be set before the thread starts, because the worker reads it to decide
        // whether to continue.
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled.set(true);
                progressShow = false;
            }
        });
        pd.setMessage("正在投诉...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Copies the values so the worker iterates a fixed list; the order follows the
                // HashMap, not the order in which files were picked.
                List<String> valueList = new ArrayList<String>(paralmMap.values());

                String attach = "";

                for (int i=0;i<valueList.size();i++){
                    String fileName = valueList.get(i);
                    String fileInfo = "";
                    // On success fileInfo always contains "|" and is therefore non-empty, so this
                    // loop body runs once per file; on failure it returns instead.
                    while (StringUtils.isEmpty(fileInfo)) {
                        // cancelled turns true when the user cancels the dialog. The upload
                        // loop and the UI callbacks check it so that nothing more is sent or shown
                        // after a cancel.
                        if (cancelled.get()) {
                            return;
                        }

                        UploadState upstate = uploadFile(fileName);
                        if (upstate.retCode == -1) {
                            if (cancelled.get()) {
                                return;
                            }

                            // One failed upload abandons the whole submit: the dialog closes and a
                            // network error toast appears.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!ComplainCreateActivity.this.isFinishing()) {
                                            pd.dismiss();
                                        }
                                        // The application context lets the toast show even while
                                        // the activity is finishing.
                                        Toast myToast = Toast.makeText(getApplicationContext(),
                                                "网络错误,请检查网络连接", Toast.LENGTH_SHORT);
                                        myToast.show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });
                            return;
                        }

                        File file = new File(fileName);

                        // Builds comma-separated "id|name|size" entries, e.g. uploads returning
                        // "a1" for x.png of 2048 bytes and "b2" for y.jpg of 100 bytes give
                        // "a1|x.png|2048,b2|y.jpg|100".
                        if (i == 0) {
                            attach = upstate.retInfo + "|" + file.getName() + "|" + String.valueOf(file.length());
                        } else {
                            attach += "," + upstate.retInfo + "|" + file.getName() + "|" + String.valueOf(file.length());
                        }

                        fileInfo = upstate.retInfo + "|" + file.getName() + "|" + String.valueOf(file.length());
                    }
                }

                List<BasicNameValuePair> par = new ArrayList<BasicNameValuePair>();
                par.add(new BasicNameValuePair("REASON", costDescEditText.getText().toString()));
                par.add(new BasicNameValuePair("ATTACHS", attach));
                par.add(new BasicNameValuePair("CHATID", CHATID));
                par.add(new BasicNameValuePair("CHATTYPE", CHATTYPE));

                // Sends the reason, the joined attachment string and the chat id and type as form
                // fields; the returned state tells success apart from failure and carries the
                // error text.
                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/complain/complain", par, false);

                if (state.getState()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled.get()) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(ComplainCreateActivity.this,"投诉成功",Toast.LENGTH_SHORT).show();
                            // Closes the screen only after a successful post; on failure it stays
                            // open so the user can submit again.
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
                            // Shows the error text taken from the returned state.
                            Toast.makeText(ComplainCreateActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        // Dispatches the three clickable views wired in initListener: cancel, submit and add
        // attachment.
        int id = v.getId();
        switch (id){
            case R.id.tv_cost_cancel:
                finish();
                break;
            case R.id.tv_cost_ok:
                submitApp();
                break;
            case R.id.img_cost_add_attach:
                showFileSelect();
                break;
        }
    }

    void showFileSelect(){
        // When the permission check fails, the picker is not opened, and nothing in this class
        // opens it later, so the user has to tap the add button again.
        if (!PermissionTool.checkPermissionX(this,1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig fileConfig = new FileConfig();
        fileConfig.theme= 3;
        // The picker starts in external storage while "/" is set as its root.
        fileConfig.startPath = Environment.getExternalStorageDirectory().getPath();
        fileConfig.rootPath = "/";

        intent.putExtra("fileConfig",fileConfig);
        startActivityForResult(intent,REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Adds a file icon tagged with the map key; tapping it removes that entry from paralmMap and
     * the icon from the layout, so it drops the attachment from the next submit.
     */
    private void getAttachView(final String timeKey){

        ImageView imageView = new ImageView(this);
        imageView.setPadding(5, 0, 5, 0);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.chat_item_file);
        imageView.setTag(timeKey);
        llAppCreateAttach.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paralmMap.remove(view.getTag());
                llAppCreateAttach.removeView(view);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled pick is ignored.
        if (resultCode == RESULT_OK && requestCode==REQUEST_CODE_SELECT_FILE) {
            ArrayList<String> attachs = data.getStringArrayListExtra("result");
            // Only the first returned path is kept, so each pick adds one attachment; an empty
            // list would throw here.
            String attach = attachs.get(0);
            // The current time in milliseconds serves as the key shared by the map entry and the
            // icon tag.
            String timeKey = String.valueOf(new Date().getTime());
            paralmMap.put(timeKey, attach);
            getAttachView(timeKey);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * 收起键盘
     * */
    private void hideKeyboard() {
        // Hides the soft keyboard only when the window's input mode is not already hidden and some
        // view has focus, since hiding needs that view's window token.
        if(ComplainCreateActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if(ComplainCreateActivity.this.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(ComplainCreateActivity.this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Closes the screen, the same as the cancel button.
     */
    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While isLoading is true the back key is ignored and the screen stays open.
        if (isLoading) return;
        super.onBackPressed();
    }
}
