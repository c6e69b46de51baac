/*
 * Shows a paged list of a group's shared files and lets the user upload a new one. Pages are
 * fetched by getMoreData on a single-thread executor, which runs loads one after another in queue
 * order; each page's rows are appended to files on the UI thread and the adapter is notified.
 * Pull-to-refresh resets the page counter and clears the list before loading page 1, while
 * load-more queues another page only if no short page has been seen yet. An upload runs on its own
 * thread: the file body is posted first, the returned URL is then saved as a group file record,
 * and the list is refreshed.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wr.ui.CustomListView;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.fileutils.FileUtils;
import com.cytenix.chatoa4government.adapter.GroupFileListAdapter;
import com.cytenix.chatoa4government.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 备注说明：群文件
 */
public class GroupFileActivity extends BaseActivity {

    /**
     * Static, so every instance shares it; getMoreData reads its icon fields to pick each row's
     * icon.
     */
    public static FileTheme.BaseTheme theme = new FileTheme.White();
    /**
     * Request code that onActivityResult matches to recognise the file selector's result.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 24;

    private CustomListView fileListView;
    private GroupFileListAdapter fileListAdapter;
    /**
     * Set once a page comes back shorter than pageSize; volatile because it is written on the
     * executor thread and read on the UI thread in getData.
     */
    private volatile boolean m_bIsFin = false;
    /**
     * One worker thread, so refresh and load-more tasks run in the order they are queued; it is
     * shut down in onDestroy, after which getData ignores requests.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    /**
     * 1-based page index sent to the server; set to 1 in onCreate and on refresh, then incremented
     * after each fully parsed page.
     */
    private int pageNum = 0;
    private int pageSize = 25;
    /**
     * Backing list shared with the adapter; the worker never changes it directly and posts every
     * change through runOnUiThread.
     */
    private ArrayList<HashMap<String, Object>> files = new ArrayList<>();
    private Button toAddBtn ;
    /**
     * Cleared when the upload dialog is cancelled; the upload thread checks it between steps and
     * stops quietly.
     */
    private boolean progressShow;
    Thread toAddThread = null;
    /**
     * Group whose files are listed and to which uploads are attached, read from the launching
     * intent.
     */
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_file);
        toAddBtn = (Button) this.findViewById(R.id.btn_toAdd);
        fileListView = (CustomListView) findViewById(R.id.zhou_file_listView);

        // The adapter holds the same list object, so notifyDataSetChanged after changing files is
        // enough to redraw.
        fileListAdapter = new GroupFileListAdapter(this, files);
        //点击条目进入详情界面
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions are offset by one from files, so position 1 maps to files[0].
                HashMap<String, Object> fileMap = files.get(position-1);
                String fileUrl = (String) fileMap.get("fileUrl");
                String fileName = (String) fileMap.get("fileName");
                String fileSize = (String) fileMap.get("fileSize");

                if (!fileUrl.contains("http://")){
                    fileUrl="http://"+ ChatSDK.Instance().getServerIp()+":55555/"+fileUrl;
                }
                Intent intent = new Intent(GroupFileActivity.this,ShowGroupFileActivity.class);
                intent.putExtra("fileUrl",fileUrl);
                intent.putExtra("fileName",fileName);
                intent.putExtra("fileSize",fileSize);
                startActivity(intent);
            }
        });
        fileListView.setAdapter(fileListAdapter);
        fileListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData("下拉刷新");
            }
        });
        // State is reset before the first load is queued, so the first request asks for page 1.
        m_bIsFin = false;
        pageNum = 1;
        // groupId must be set before the initial load is queued, because the worker reads it when
        // building the request parameters.
        groupId = getIntent().getStringExtra("groupId");
        fileListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getData("上拉加载更多");
            }
        });
        // Initial page load runs off the UI thread because getMoreData performs a blocking HTTP
        // request.
        loadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getMoreData();
            }
        });
        String title = getIntent().getStringExtra("title");
        TextView tv_title = (TextView) findViewById(R.id.name);
        tv_title.setText(title);
    }

    /**
     * Dispatches by flag: "下拉刷新" (pull-down refresh) restarts from page 1, any other value loads
     * the next page. Both paths only queue work and at once mark the list view's refresh or
     * load-more as complete, without waiting for the data.
     */
    private void getData(String flag) {
        if (loadExecutor.isShutdown()) {
            return;
        }
        if ("下拉刷新".equals(flag)) {
            loadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The reset runs on the worker, so it cannot interleave with a page load
                    // queued ahead of it.
                    m_bIsFin = false;
                    pageNum = 1;
                    // The clear is posted to the UI thread before this worker posts the new page,
                    // so in the UI queue the new rows land after the clear.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            files.clear();
                            fileListAdapter.notifyDataSetChanged();
                        }
                    });
                    getMoreData();
                }
            });
            fileListView.onRefreshComplete();
        } else {
            // The last page has been loaded: there is nothing more to ask for.
            if (m_bIsFin) {
                fileListView.onLoadMoreComplete();
                return;
            }
            loadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker, because a page queued earlier may have reached
                    // the last page after this task was queued.
                    if (!m_bIsFin) {
                        getMoreData();
                    }
                }
            });
            fileListView.onLoadMoreComplete();
        }
    }

    /**
     * Fetches page pageNum synchronously, so it must run on a worker thread. On success each JSON
     * item becomes a row map with the keys the click handler reads, plus a theme icon chosen by
     * file type, and the rows are appended on the UI thread. A failed request changes nothing, and
     * an exception while parsing discards the whole page without advancing pageNum.
     */
    public void getMoreData(){
        List<BasicNameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("page", String.valueOf(pageNum)));
        params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
        params.add(new BasicNameValuePair("groupId",String.valueOf(groupId)));

        HttpRequestionState requestionSate = HTTPUtil.HTTPRequstionWrapper("app/groupFileList.action",params,false);

        if(requestionSate.getState()) {
            try {
                JSONArray jsonArray = requestionSate.jsonObject.getJSONArray("data");
                // A short page marks the end: with pageSize 25, a page of 25 rows allows another
                // request, while 24 or 0 rows stops load-more. A full final page therefore costs
                // one extra request that returns fewer rows.
                if (jsonArray.length()<pageSize) {
                    m_bIsFin = true;
                }
                final List<HashMap<String, Object>> myStartlist = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    JSONObject fileKeyJson = json.getJSONObject("groupFileKey");
                    String groupId = fileKeyJson.getString("groupId");
                    String fileId = fileKeyJson.getString("fileId");
                    String fileName = json.getString("title");
                    String fileUrl= json.getString("fileUrl");
                    String fileSize= json.getString("fileSize");
                    String userId = json.getString("userId");
                    String createTime = json.getString("createTime");

                    HashMap<String, Object> map = new HashMap<>(8);
                    map.put("groupId",groupId);
                    map.put("fileId",fileId);
                    map.put("fileName",fileName);
                    map.put("fileUrl",fileUrl);
                    map.put("fileSize",fileSize);
                    map.put("userId",userId);
                    map.put("createTime",createTime);

                    // Types 1 to 5 map to audio, video, image, text and other icons; any other
                    // value leaves the row without an "icon" entry.
                    int fileType = FileUtils.getFileType(fileName);

                    if(fileType == 1){
                        map.put("icon", GroupFileActivity.theme.audioIcon);
                    }else if(fileType == 2){
                        map.put("icon", GroupFileActivity.theme.videoIcon);
                    }else if(fileType == 3){
                        map.put("icon", GroupFileActivity.theme.imageIcon);
                    }else if(fileType == 4){
                        map.put("icon", GroupFileActivity.theme.txtIcon);
                    }else if(fileType == 5){
                        map.put("icon", GroupFileActivity.theme.otherIcon);
                    }
                    myStartlist.add(map);
                }

                // Advanced only after the whole page has parsed, so after a parsing exception the
                // next load asks for the same page again.
                pageNum += 1;
                // myStartlist is local to this call, so handing it to the UI thread keeps the
                // worker from touching files.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        files.addAll(myStartlist);
                        fileListAdapter.notifyDataSetChanged();
                    }
                });
            }catch (Exception e){

            }
        }

    }


    /**
     * Opens the file selector at the external storage root once the read-storage permission check
     * with request code 1001 passes; if the check fails nothing is opened. The chosen file comes
     * back in onActivityResult.
     */
    public synchronized void toAdd(View view){
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        boolean status = PermissionTool.checkPermissionX(this,1001,permission);
        if(!status) return;
        Intent intent;
        intent = new Intent(getApplicationContext(), FileSelectorActivity.class);

        FileConfig config = new FileConfig();
        config.theme = 3;
        config.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();//设置软件启动打开指定文件目录
        config.rootPath = "/";//限制只能在 config.rootPath 此目录范围内进行操作  单一的 “/” 表示没有限制
        intent.putExtra("fileConfig", config);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected path is used, even if the selector returns several.
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_FILE){
            final String strFile = data.getStringArrayListExtra("result").get(0);
            // Set before the thread starts; cancelling the dialog flips it to false.
            progressShow = true;
            final ProgressDialog pd =  new ProgressDialog(this);
            pd.setCancelable(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    progressShow = false;
                }
            });
            pd.setMessage("正在发表...");
            pd.show();
            // Two network steps in sequence: upload the bytes to get a server URL, then save a
            // group file record with that URL, the title and the size. An empty URL or any
            // throwable in the upload step shows a network message; a failed save shows the
            // server's error text unless the dialog was cancelled.
            toAddThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url;
                    List<BasicNameValuePair> params = new ArrayList<>();

                    try {
                        // A cancel before the upload starts ends the thread here; the cancel
                        // itself already dismissed the dialog.
                        if(!progressShow) return;
                        url = uploadFile(strFile);
                        if (StringUtils.isEmpty(url)){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The isFinishing guard skips dismissing when the activity is
                                    // already being torn down.
                                    if(!isFinishing()) pd.dismiss();
                                    Toast.makeText(getApplicationContext(), "上传文件失败,请检查网络连接", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        if(!progressShow) return;

                    }catch (final Throwable t){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if(!isFinishing()) pd.dismiss();
                                    Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                }catch (Throwable t){

                                }
                            }
                        });
                        return;
                    }
                    params.add(new BasicNameValuePair("groupFile.groupFileKey.groupId", groupId));
                    params.add(new BasicNameValuePair("groupFile.fileUrl",url));
                    params.add(new BasicNameValuePair("groupFile.title",FileUtils.getFileName(strFile)));
                    // getFileSize returns -1 if the file no longer exists, and that value is sent
                    // as it is.
                    params.add(new BasicNameValuePair("groupFile.fileSize", String.valueOf(getFileSize(strFile))));
                    final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper("app/saveOrUpdateGroupFile.action",params,false);

                    if(requestionState.getState()){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isFinishing()) pd.dismiss();
                                // Reloads from page 1 so the new file shows up in the list.
                                getData("下拉刷新");
                            }
                        });
                    }else if(!progressShow){
                        return;
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isFinishing()) pd.dismiss();
                                Toast.makeText(getApplicationContext(), requestionState.getErrInfo(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            toAddThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Already queued tasks still run, but getData refuses new ones once the executor is shut
        // down.
        loadExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Returns the length in bytes, or -1 when the path does not exist.
     */
    public long getFileSize(String filePath) {
        File f = new File(filePath);
        if (!f.exists()) {
            return -1;
        }
        return f.length();
    }

    /**
     * Streams the file's bytes as the raw POST body and returns the "data" field of the JSON reply
     * when "errno" is 0. Any other errno, a reply that is not JSON, or any thrown error gives "",
     * which the caller treats as failure.
     */
    public String uploadFile(String strFullName) {

        File file = new File(strFullName);
        // The content is read through the content resolver from a URI built for the file, not
        // directly from the path.
        Uri uri = FileUtil.FileToUri(file);

        ContentResolver cr = GroupFileActivity.this.getContentResolver();
        try {

            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);

            // The session cookie from the shared data lets the server tie the upload to the
            // logged-in session.
            conn.setRequestProperty("Cookie", "JSESSIONID="+COMMON_DATA.strCookie);
            conn.setRequestProperty("Content-Type", "multpart/form-data;");

            // The extension is the text after the last dot, e.g. "report.final.pdf" gives "pdf"; a
            // name with no dot, such as "report", sends the whole name.
            String strFN[] = file.getName().split("\\.");
            String strExt = "";
            if (strFN.length > 0) {
                strExt = strFN[strFN.length - 1];
            }
            conn.setRequestProperty("ext", strExt);
            // Each call asks genFileId for an id and sends it in a header beside the extension.
            conn.setRequestProperty("id", com.dramero.util.FileUtils.genFileId());

            OutputStream outputStream = conn.getOutputStream();

            InputStream inputStream = cr.openInputStream(uri);

            // Copied in 1 KB chunks until read returns -1.
            byte[] buf = new byte[1024];
            int count = 0;
            while((count=inputStream.read(buf))!=-1){
                outputStream.write(buf, 0, count);
            }

            // Opening the response stream sends the request and waits for the server's reply.
            InputStream is = conn.getInputStream();

            BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
            String strFile = "";
            String temp = "";
            // Line breaks are dropped while joining, and the result is parsed as one JSON object.
            while((temp=bReader.readLine()) != null){
                strFile += temp;
            }

            conn.disconnect();

            JSONObject jsonObject = new JSONObject(strFile);

            int errno = jsonObject.getInt("errno");

            if(errno==0){
                return jsonObject.getString("data");
            }

            return "";
        }catch (Throwable t) {

            return "";
        }
    }
}
