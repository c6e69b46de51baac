/*
 * Builds a screen that creates a calendar entry, or edits one passed in the launching intent, and
 * sends it to the OA server. onCreate fills the form in edit mode, or seeds the participant list
 * with the current user in create mode. The date dialogs, the contact picker and the file picker
 * then update the time text views, the participants list and the paralmMap of picked files. On
 * submit, a worker thread uploads each picked file through uploadFile, joins the returned
 * references into one ATTACH string, and posts every field to a create or an update endpoint. A
 * progress dialog and a per-submit cancelled flag link the worker to the UI thread, which
 * dismisses the dialog, shows the outcome and closes the screen on success.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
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
import com.cytenix.chatoa4government.dialog.CommonDialog;
import com.cytenix.chatoa4government.domain.CalendarEntity;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.cytenix.chatoa4government.widget.DatePicker;
import com.cytenix.chatoa4government.widget.TimePicker;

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
import org.json.JSONObject;

/**
 * Handles clicks for the form controls itself; onClick dispatches on the clicked view's id.
 */
public class CalendarCreateActivity extends BaseActivity implements OnClickListener {
    private TextView tvStartTime, tvEndTime, tvNotifyTime;
    private EditText edtTitle,edtContent;
    private TextView titleTextView;
    /**
     * Shared by all three time pickers. It starts at the moment the screen opened and keeps the
     * last picked values, so a pick overwrites only year through minute while seconds and
     * milliseconds stay from creation.
     */
    private Calendar currentDate = Calendar.getInstance();
    private InputMethodManager inputMethodManager;
    /**
     * Blocks the back key while true; it is read only in onBackPressed.
     */
    private boolean isLoading = false;
    /* 选择文件 */
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    private LinearLayout llAppCreateAttach;
    /**
     * Files picked for upload, keyed by the pick time in milliseconds and mapped to their local
     * path. The same key is the tag of the matching icon in llAppCreateAttach, so a tap on the
     * icon can remove both.
     */
    private Map<String, String> paralmMap = new HashMap<String, String>();
    private String title;
    /**
     * Non-null only in edit mode. Its presence makes submit use the update endpoint and send
     * CALENDARID.
     */
    private CalendarEntity itemDetail;
    GridView gvPart;
    GridAdapter partAdapter;
    /**
     * Participant usernames that the grid displays through GridAdapter and that submit joins with
     * commas. GridAdapter reads this list directly, so each change must be followed by
     * notifyDataSetChanged for the grid to match.
     */
    private List<String> participants = new ArrayList<String>();//参与人
    private boolean progressShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_create);
        // Heading text for the screen, applied in initViews.
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // initViews must run before the edit-mode block, because that block uses partAdapter, the
        // text views and llAppCreateAttach, which are created there.
        initViews();
        initListener();
        itemDetail = (CalendarEntity) getIntent().getSerializableExtra("calendarItem");
        //修改模式
        if(itemDetail!=null){
            ((TextView)findViewById(R.id.tv_app_item_create_ok)).setText("修改日程");
            edtTitle.setText(itemDetail.title);
            edtContent.setText(itemDetail.content);
            tvStartTime.setText(StringUtils.timeString(itemDetail.startTime));
            tvEndTime.setText(StringUtils.timeString(itemDetail.endTime));
            tvNotifyTime.setText(StringUtils.timeString(itemDetail.notificationTime));
            // Stored participants arrive as one comma-separated string; for example "u1,u2"
            // becomes two entries in participants.
            if (!StringUtils.isEmpty(itemDetail.participants)) {
                String[] parts = itemDetail.participants.split(",");
                if(parts!=null){
                    for (int i = 0; i < parts.length; i++) {
                        participants.add(parts[i]);
                    }
                    if(participants.size()>0){
                        partAdapter.notifyDataSetChanged();
                    }
                }
            }
            // Existing attachments only get icons that open a download screen. They are not put
            // into paralmMap, so the ATTACH value sent on submit is built only from files picked
            // on this screen.
            List<String> attachs = itemDetail.attachs;
            if (attachs != null&&attachs.size()>0) {
                for (int i = 0; i < attachs.size(); ++i) {
                    ImageView imgAttach = getImageView(attachs.get(i));
                    imgAttach.setImageResource(R.drawable.chat_item_file);
                    llAppCreateAttach.addView(imgAttach);
                }
            }else{
                // The attachment strip is hidden only in edit mode when the calendar has no
                // attachments. It is shown again when a file is added later.
                llAppCreateAttach.setVisibility(View.GONE);
            }
        }else{
            //新建模式
            participants.add(ChatSDK.getCurrentUser()) ;
            partAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Returns an icon that opens DownloadFileActivity for one stored attachment. data is expected
     * as "path|name|size"; the regex "[|]" matches a literal bar, where a bare "|" would be read
     * as an empty alternation.
     */
    private ImageView getImageView( String data) {
        ImageView imgAttach = new ImageView(CalendarCreateActivity.this);
        imgAttach.setScaleType(ScaleType.CENTER_INSIDE);
        imgAttach.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] filedatas = data.split("[|]");
                Intent intent=new Intent(CalendarCreateActivity.this, DownloadFileActivity.class);
                String remoteUrl = filedatas[0].contains("http://") ? filedatas[0] : "http://" + ChatSDK.Instance().getServerIp() + ":" +	 55555 + "/" + filedatas[0];
                intent.putExtra("remoteUrl", remoteUrl);
                intent.putExtra("name", filedatas[1]);
                intent.putExtra("size", filedatas[2]);
                startActivity(intent);
            }
        });
        return imgAttach;
    }

    /**
     * Looks up the form views and wires the participant grid to partAdapter, which is backed by
     * participants.
     */
    private synchronized void initViews() {
        titleTextView = (TextView) this.findViewById(R.id.tv_app_item_create_head);
        tvStartTime = (TextView) findViewById(R.id.tv_app_item_create_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_app_item_create_end_time);
        tvNotifyTime = (TextView) findViewById(R.id.tv_app_item_notify_time);
        edtTitle = (EditText) findViewById(R.id.edt_app_item_title);
        edtContent = (EditText) findViewById(R.id.edt_app_item_content);
        gvPart = (GridView) findViewById(R.id.gv_part);
        gvPart.setSelector(new ColorDrawable(Color.TRANSPARENT));
        partAdapter = new GridAdapter(CalendarCreateActivity.this,true);
        gvPart.setAdapter(partAdapter);
        // Tapping a participant asks for confirmation, then removes that entry by position.
        // position is final, so the dialog callback removes the entry that was tapped.
        gvPart.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog dialog = new AlertDialog.Builder(CalendarCreateActivity.this).setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                participants.remove(position);
                                partAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        }).show();
                // A tap outside the dialog closes it without deleting anything, the same as the
                // cancel button.
                dialog.setCanceledOnTouchOutside(true);
            }
        });
        llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_app_create_attach);
        titleTextView.setText(title);
    }

    /**
     * Every control routes to this activity's onClick, which tells them apart by view id.
     */
    private void initListener() {
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        tvNotifyTime.setOnClickListener(this);
        findViewById(R.id.tv_app_item_create_cancel).setOnClickListener(this);
        findViewById(R.id.tv_app_item_create_ok).setOnClickListener(this);
        findViewById(R.id.img_part_add).setOnClickListener(this);
        findViewById(R.id.img_app_item_create_add_attach).setOnClickListener(this);
    }

    /**
     * Opens a combined date and time dialog and writes the chosen moment into the text view whose
     * id is passed in. Only the three time-field ids have an effect; any other id closes the
     * dialog without writing text.
     */
    public void selectDate(final int id) {
        final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);
        dialog.setContentView(R.layout.date_time_select);
        dialog.init(this);
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
        Button buttonCancel = (Button) dialog.findViewById(R.id.get_time_btn);
        // Despite the variable name, this button confirms. It closes the dialog, copies year,
        // month, day, hour and minute from the pickers into currentDate, and formats the resulting
        // milliseconds with StringUtils.timeString.
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                currentDate.set(Calendar.YEAR, datePicker.getYear());
                currentDate.set(Calendar.MONTH, datePicker.getMonth());
                currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
                currentDate.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
                currentDate.set(Calendar.MINUTE, timePicker.getMinute());
                if (id == R.id.tv_app_item_create_start_time) {
                    long timeInMillis = currentDate.getTimeInMillis();
                    tvStartTime.setText(StringUtils.timeString(timeInMillis));
                } else if (id == R.id.tv_app_item_create_end_time) {
                    long timeInMillis = currentDate.getTimeInMillis();
                    tvEndTime.setText(StringUtils.timeString(timeInMillis));
                } else if (id == R.id.tv_app_item_notify_time) {
                    long timeInMillis = currentDate.getTimeInMillis();
                    tvNotifyTime.setText(StringUtils.timeString(timeInMillis));
                }
            }
        });
        // The dialog stays open until the confirm button is tapped or the dialog is dismissed.
        dialog.show();
    }

    /**
     * Checks the form, then runs the upload and submit on a worker thread. Checks run in screen
     * order and stop at the first failure with a toast: title, content, start, end, notification
     * time, then at least one participant. The two branches differ only in the progress message,
     * the endpoint, the success toast and the CALENDARID sent for updates.
     */
    private void submitApp() {
        if(StringUtils.isEmpty(edtTitle.getText().toString())){
            Toast.makeText(CalendarCreateActivity.this,"请输入日程标题",Toast.LENGTH_SHORT).show();
            return;
        }
        if(StringUtils.isEmpty(edtContent.getText().toString())){
            Toast.makeText(CalendarCreateActivity.this,"请输入日程内容",Toast.LENGTH_SHORT).show();
            return;
        }
        if(StringUtils.isEmpty(tvStartTime.getText().toString())){
            Toast.makeText(CalendarCreateActivity.this,"请选择开始时间",Toast.LENGTH_SHORT).show();
            return;
        }
        if(StringUtils.isEmpty(tvEndTime.getText().toString())){
            Toast.makeText(CalendarCreateActivity.this,"请选择结束时间",Toast.LENGTH_SHORT).show();
            return;
        }
        if(StringUtils.isEmpty(tvNotifyTime.getText().toString())){
            Toast.makeText(CalendarCreateActivity.this,"请选择日程提醒时间",Toast.LENGTH_SHORT).show();
            return;
        }
        if(participants.size()==0){
            Toast.makeText(CalendarCreateActivity.this,"请选择日程参与人",Toast.LENGTH_SHORT).show();
            return;
        }
        if(itemDetail!=null){
            // Set on every submit and cleared on cancel.
            progressShow = true;
            final ProgressDialog pd = new ProgressDialog(CalendarCreateActivity.this);
            // A new flag for each submit, so an earlier cancelled attempt cannot stop this one.
            // The worker and the UI callbacks read it from different threads, hence the atomic
            // type.
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            // Outside touches are ignored, so only the back key can cancel the dialog and set the
            // flag.
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    cancelled.set(true);
                    progressShow = false;
                }
            });
            pd.setMessage("正在修改日程...");
            pd.show();

            new Thread(new Runnable() {
                public void run() {

                    // Copied from the map's values, so uploads follow HashMap iteration order, not
                    // the order in which files were picked.
                    List<String> lAttachInfo = new ArrayList<String>(paralmMap.values());
                    // 上传附件
                    String retAttchInfo = "";
                    for(int i=0;i<lAttachInfo.size();i++){
                        String path = lAttachInfo.get(i);
                        String attchInfo = "";
                        // The composed entry always contains two "|" separators, so the loop ends
                        // after one successful upload; every other path leaves through a return.
                        while(StringUtils.isEmpty(attchInfo)){
                            // cancelled goes true when this progress dialog is cancelled. The
                            // worker checks it before each upload and quits quietly without
                            // posting the calendar.
                            if(cancelled.get()){
                                return;
                            }
                            // A blocking network call on this worker thread.
                            UploadState uploadState = uploadFile(path);
                            // A retCode of -1 means uploadFile caught an exception (network, I/O
                            // or JSON) or the server refused the file. The whole submit is
                            // abandoned after hiding the dialog and showing a network error.
                            if (uploadState.retCode == -1) {
                                if (cancelled.get()) {
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // The activity may already be closing when this runs,
                                            // so dismiss is skipped then, and any throwable from
                                            // these UI calls is swallowed.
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
                            File attachFile = new File(path);
                            String filename = attachFile.getName();
                            String filesize = String.valueOf(attachFile.length());
                            // Builds an entry in the format getImageView reads. For example, a
                            // server reply "up/123" for a.pdf of 2048 bytes gives
                            // "up/123|a.pdf|2048".
                            attchInfo = uploadState.retInfo + "|" + filename + "|" + filesize;
                        }
                        // Entries are joined with commas; two files give "x|a.pdf|10,y|b.txt|20".
                        // With no picked files ATTACH is sent as an empty string.
                        if(i==0){
                            retAttchInfo = attchInfo;
                        }else{
                            retAttchInfo+=","+attchInfo;
                        }
                    }

                    // 上传日程
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    // Identifies which existing calendar the server updates; the create request
                    // omits it.
                    params.add(new BasicNameValuePair("CALENDARID", String.valueOf(itemDetail.calendarId)));
                    params.add(new BasicNameValuePair("STARTTIME", tvStartTime.getText().toString()));
                    params.add(new BasicNameValuePair("ENDTIME", tvEndTime.getText().toString()));
                    params.add(new BasicNameValuePair("NOTIFICATIONTIME", tvNotifyTime.getText().toString()));
                    params.add(new BasicNameValuePair("CONTENT",edtContent.getText().toString()));
                    params.add(new BasicNameValuePair("TITLE", edtTitle.getText().toString()));
                    params.add(new BasicNameValuePair("ATTACH", retAttchInfo));
                    String partStr = "";
                    // Same join as the attachments: participants u1 and u2 give "u1,u2".
                    for(int  i = 0;i<participants.size();i++){
                        String part = participants.get(i);
                        if(i==0){
                            partStr = part;
                        }else{
                            partStr+=","+part;
                        }
                    }
                    params.add(new BasicNameValuePair("PARTICIPANTS", partStr));

                    // Runs synchronously on the worker. The result is final so the UI runnables
                    // below can read it.
                    final HttpRequestionState response = HTTPUtil.HTTPRequstionWrapper4OA(
                                    "restapi/calendar/update", params, false);
                    // getState reports success; on failure getErrInfo supplies the text shown to
                    // the user.
                    if (response.getState()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A cancel during the request suppresses both the toast and
                                // finish, leaving the form open.
                                if (cancelled.get()) {
                                    return;
                                }
                                pd.dismiss();
                                Toast.makeText(CalendarCreateActivity.this, "修改日程成功", Toast.LENGTH_SHORT).show();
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

                                // On failure the form and its input stay, so the user can submit
                                // again; the dialog is dismissed first.
                                Toast.makeText(CalendarCreateActivity.this, response.getErrInfo(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();

        }else{
            // The create branch follows the same flow as the update branch, with its own dialog
            // and cancelled flag.
            progressShow = true;
            final ProgressDialog pd = new ProgressDialog(CalendarCreateActivity.this);
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    cancelled.set(true);
                    progressShow = false;
                }
            });
            pd.setMessage("正在创建日程...");
            pd.show();

            new Thread(new Runnable() {
                public void run() {

                    List<String> lAttach = new ArrayList<String>(paralmMap.values());
                    // 上传附件
                    String retAttchInfo = "";
                    for(int i=0;i<lAttach.size();i++){
                        String path = lAttach.get(i);
                        String attchInfo = "";
                        while(StringUtils.isEmpty(attchInfo)){
                            if(cancelled.get()){
                                return;
                            }
                            UploadState uploadState = uploadFile(path);
                            if (uploadState.retCode == -1) {
                                if (cancelled.get()) {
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
                            }
                            File attachFile = new File(path);
                            String filename = attachFile.getName();
                            String filesize = String.valueOf(attachFile.length());
                            attchInfo = uploadState.retInfo + "|" + filename + "|" + filesize;
                        }
                        if(i==0){
                            retAttchInfo = attchInfo;
                        }else{
                            retAttchInfo+=","+attchInfo;
                        }
                    }

                    // 上传日程
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("STARTTIME", tvStartTime.getText().toString()));
                    params.add(new BasicNameValuePair("ENDTIME", tvEndTime.getText().toString()));
                    params.add(new BasicNameValuePair("NOTIFICATIONTIME", tvNotifyTime.getText().toString()));
                    params.add(new BasicNameValuePair("CONTENT",edtContent.getText().toString()));
                    params.add(new BasicNameValuePair("TITLE", edtTitle.getText().toString()));
                    params.add(new BasicNameValuePair("ATTACH", retAttchInfo));
                    String partStr = "";
                    for(int  i = 0;i<participants.size();i++){
                        String part = participants.get(i);
                        if(i==0){
                            partStr = part;
                        }else{
                            partStr+=","+part;
                        }
                    }
                    params.add(new BasicNameValuePair("PARTICIPANTS", partStr));

                    // The create endpoint receives the same fields as update, minus CALENDARID.
                    final HttpRequestionState response = HTTPUtil
                            .HTTPRequstionWrapper4OA(
                                    "restapi/calendar/create", params, false);
                    if (response.getState()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (cancelled.get()) {
                                    return;
                                }
                                pd.dismiss();
                                Toast.makeText(CalendarCreateActivity.this, "创建日程成功", Toast.LENGTH_SHORT).show();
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

                                Toast.makeText(CalendarCreateActivity.this, response.getErrInfo(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }

    }

    /**
     * 上传文件
     */
    public UploadState uploadFile(String path) {
        // Sends the file as the body of one POST to the app upload action, blocking the calling
        // thread; in this class only the submit worker calls it. On success retCode is 0 and
        // retInfo holds the server's "data" string. Otherwise retCode is -1 and retInfo is empty.
        UploadState result = new UploadState();
        try {
            File f = new File(path);
            getContentResolver();
            long filesize = f.length();
            String query = "";
            // The URL is the SDK's HTTP base URL followed by the upload action.
            URL url = new URL(ChatSDK.getHttpBaseUrl()
                    + "app/uploadFile.action" + query);
            // Sends the stored session id as a JSESSIONID cookie with the upload.
            String Cookie = "JSESSIONID=" + COMMON_DATA.strCookie;

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Cookie", Cookie);

            connection.setRequestProperty("Content-Type","multpart/form-data;");
            // The extension is the text after the last dot; "report.v2.pdf" gives "pdf". A name
            // with no dot, such as "README", sends the whole name. A name made only of dots splits
            // into an empty array and sends "".
            String[] arrString = f.getName().split("\\.");
            String ext = arrString.length > 0 ? arrString[arrString.length - 1]: "";
            connection.setRequestProperty("ext", ext);
            // Each upload gets a new id from FileUtils.genFileId, sent as a header next to ext.
            connection.setRequestProperty("id", FileUtils.genFileId());
            OutputStream os = connection.getOutputStream();

            FileInputStream fis = new FileInputStream(path);

            // Copies in 1 KB chunks. The raw bytes form the whole body, and the file's name and
            // type travel only in headers.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            // Reading the input stream completes the request and waits for the reply. Lines are
            // joined without separators before JSON parsing.
            InputStream is = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            String response = "";
            while ((line = br.readLine()) != null) {
                response += line;
            }
            connection.disconnect();
            // Expects a JSON object with an int "errno" and, on success, a string "data" that
            // becomes the stored file reference.
            JSONObject object = new JSONObject(response);
            // Any non-zero errno returns retCode -1 with an empty retInfo, the same as a caught
            // exception.
            if (object.getInt("errno") == 0) {
                result.retCode = 0;
                result.retInfo = object.getString("data");
                return result;
            }
            result.retCode = -1;
            result.retInfo = "";
            return result;
        } catch (Throwable e) {
        }
        // Reached only after an exception; the failure is reported through retCode alone.
        result.retCode = -1;
        result.retInfo = "";
        return result;
    }

    /**
     * Shows every known user in a list dialog and adds the tapped user's username to participants.
     */
    private void showPartDialog( String title) {
        final List<User> contactList = new ArrayList<User>();
        // A snapshot of the SDK's user map values, so the row order is that map's iteration order,
        // and a later pick uses the same list.
        contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        new AlertDialog.Builder(this).setTitle(title).setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates row_contact only when there is no recycled row to reuse.
                if (convertView == null) {
                    convertView = View.inflate(CalendarCreateActivity.this, R.layout.row_contact, null);
                }
                ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
                TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
                TextView tvHeader = (TextView) convertView.findViewById(R.id.header);

                User user = (User) getItem(position);
                if (user == null) {
                    return convertView;
                }

                // Falls back to the username when the nickname is empty.
                String userNickName = user.getNick();
                if (TextUtils.isEmpty(userNickName)) {
                    userNickName = user.getUsername();
                }
                String header = user.getHeader();
                // The header shows on the first row and wherever it differs from the previous
                // row's header, so adjacent users with the same header form one group. An empty
                // header is hidden.
                if (position == 0 || header != null
                        && !header.equals(((User) getItem(position - 1)).getHeader())) {
                    if ("".equals(header)) {
                        tvHeader.setVisibility(View.GONE);
                    } else {
                        tvHeader.setVisibility(View.VISIBLE);
                        tvHeader.setText(header);
                    }
                } else {
                    tvHeader.setVisibility(View.GONE);
                }
                nameTextview.setText(userNickName);
                if (unreadMsgView != null)
                    unreadMsgView.setVisibility(View.INVISIBLE);

                if (!TextUtils.isEmpty(user.getAvatar())) {
                    // Remote avatars are loaded by appending "x200.jpg" to the stored avatar
                    // string. Users without one get an avatar from UserUtils by username.
                    ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
                } else {
                    UserUtils.setUserAvatar(CalendarCreateActivity.this, user.getUsername(), avatar);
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
                // which indexes the same snapshot the adapter displays, so the tapped row and the
                // added user match.
                User user = contactList.get(which);
                String userNickName = user.getNick();
                String userName = user.getUsername();
                // Duplicates are rejected by username with a toast, so this dialog adds each user
                // at most once.
                if (participants.contains(userName)) {
                    Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_LONG).show();
                    return;
                }
                participants.add(userName);
                partAdapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * Opens FileSelectorActivity starting at external storage. When checkPermissionX returns false
     * the picker is not opened, and the user must tap again.
     */
    void showFileSelect() {
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
        FileConfig fileConfig = new FileConfig();
        fileConfig.theme = 3;
        fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileConfig.rootPath = "/";
        intent.putExtra("fileConfig", fileConfig);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * Result of uploadFile: retCode 0 with the server's file reference in retInfo, or -1 with an
     * empty retInfo.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }

    /**
     * Adds a removable icon for one picked file. The icon is tagged with its paralmMap key, so a
     * tap deletes both the entry and the icon. Making the strip visible here undoes the GONE set
     * in edit mode.
     */
    private void getAttachView(final String key) {
        ImageView imgAttch = new ImageView(CalendarCreateActivity.this);
        imgAttch.setPadding(5, 0, 5, 0);
        imgAttch.setScaleType(ScaleType.CENTER_INSIDE);
        imgAttch.setImageResource(R.drawable.chat_item_file);
        imgAttch.setTag(key);
        llAppCreateAttach.setVisibility(View.VISIBLE);
        llAppCreateAttach.addView(imgAttch);
        imgAttch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the map entry drops the file from the next submit; the file itself is
                // untouched.
                paralmMap.remove(v.getTag());
                llAppCreateAttach.removeView(v);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the file-picker result is handled.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_FILE) {
                // The picker returns a list under "result", and only its first path is used.
                ArrayList<String> arr = data.getStringArrayListExtra("result");
                String path = arr.get(0);
                // The key is the pick time in milliseconds as a string; getAttachView stores the
                // same key as the icon's tag.
                String key = String.valueOf(new Date().getTime());
                paralmMap.put(key, path);
                getAttachView(key);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Time fields share one handler and pass their own id, so selectDate knows which text view
        // to fill.
        int id = v.getId();
        if(id == R.id.tv_app_item_create_start_time
                ||id == R.id.tv_app_item_create_end_time
                ||id == R.id.tv_app_item_notify_time){
            selectDate(id);
        }else if(id == R.id.tv_app_item_create_cancel){
            // Cancel closes the screen without saving; picked files are not uploaded.
            finish();
        }else if(id == R.id.tv_app_item_create_ok){
            submitApp();
        }else if(id == R.id.img_part_add){
            showPartDialog("选择参与人");
        }else if(id == R.id.img_app_item_create_add_attach){
            showFileSelect();
        }
    }

    /**
     * Hides the soft keyboard, then hides the given view.
     */
    public void setModeVoice(View view) {
        hideKeyboard();
        view.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
        // Skips hiding when the window's soft-input mode is already SOFT_INPUT_STATE_HIDDEN. When
        // no view has focus there is no window token to pass, so nothing is hidden.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key does nothing while isLoading is true.
        if (isLoading)
            return;
        super.onBackPressed();
    }
    /**
     * Shows participants as small avatar-and-name cells. It reads the outer participants list
     * directly, so its count follows that list. getItem returns null and getItemId 0, so callers
     * look items up in participants by position.
     */
    public class GridAdapter extends BaseAdapter {
        private int selectedPosition = -1;
        private LayoutInflater inflater;
        private boolean isApproval ;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        private boolean shape;

        public GridAdapter(Context context,boolean isApproval) {
            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        public int getCount() {
            return participants.size();
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(CalendarCreateActivity.this)
                        .inflate(R.layout.selectitem, null);
                // Each new cell is fixed at 30 by 48 dp, converted to pixels with
                // DisplayUtil.dip2px.
                convertView.setLayoutParams(new GridView.LayoutParams(DisplayUtil.dip2px(CalendarCreateActivity.this,30), DisplayUtil.dip2px(CalendarCreateActivity.this,48)));
                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // Looks up each participant in ChatSDK by id; the avatar and nickname are set only
                // when present.
                String userid = participants.get(position);
                User user = ChatSDK.Instance().getUserByUserId(userid);
                if(user!=null){
                    if(!TextUtils.isEmpty(user.getAvatar())){
                        ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
                    }
                    if(!TextUtils.isEmpty(user.getNick())){
                        holder.name.setText(user.getNick());
                    }
                }
            }catch (Throwable e){
                // Any throwable while binding a cell shows a low-memory toast and closes the
                // screen.
                Toast.makeText(getApplicationContext(),"内存空间不足,请稍后再试",Toast.LENGTH_SHORT).show();
                finish();
            }
            return convertView;
        }

        /**
         * Caches a cell's two child views, so recycled cells skip findViewById.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }
    }
}
