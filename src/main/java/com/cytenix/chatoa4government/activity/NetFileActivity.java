/*
 * Browses a server-side folder tree and uploads one local file into the folder being shown.
 * updateList runs updateListX on a worker thread. updateListX fetches restapi/document/folder,
 * builds row maps with an up row of type 30, folders of type 10 and files of type 20, then swaps
 * them into the adapter's list on the UI thread. The new-file icon opens FileSelectorActivity.
 * onActivityResult then uploads the first chosen file on a background thread, either as one POST
 * or block by block, with progress kept in a local database keyed by the file's MD5, and registers
 * the result with restapi/document/addFile. currentFolderID is shared by navigation and upload,
 * and every successful listing overwrites it.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.UploadBigFile;
import com.dramero.db.UploadBigFileDBWapper;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.NetSharedListAdapter;
import com.cytenix.chatoa4government.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetFileActivity extends BaseActivity {
    private ListView fileListView;
    private NetSharedListAdapter fileListAdapter;
    /**
     * Backing list of the adapter; each row map holds id, name, icon and type, and file rows also
     * hold url and size. updateListX replaces its contents only inside a runOnUiThread block.
     */
    private ArrayList<HashMap<String, Object>> files = new ArrayList<>();
    /**
     * Starts empty, is set when a folder row is tapped, and is overwritten by the server's
     * CURRENTFILEID after each successful listing; uploads send it as PARENTFILEID.
     */
    private String currentFolderID = "";

    /**
     * Static, so every instance of this activity shares the same icon set.
     */
    public static FileTheme.BaseTheme theme = new FileTheme.White();


    void showFileSelect() {
        // Returns without opening the selector whenever PermissionTool.checkPermissionX reports
        // false for read storage under request code 1001.
        if(!PermissionTool.checkPermissionX(this,1001,"android.permission.READ_EXTERNAL_STORAGE")) return;


        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);

        FileConfig fileConfig = new FileConfig();
        fileConfig.theme = 3;
        fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileConfig.rootPath = "/";
        intent.putExtra("fileConfig",fileConfig);
        // The selector's answer returns through onActivityResult under this request code.
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);

    }
    public static final int REQUEST_CODE_SELECT_FILE = 100;//文件选择标记

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled selections and results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_SELECT_FILE && resultCode == RESULT_OK) {

                final List<String> list = data.getStringArrayListExtra("result");

                // Only the first selected path is uploaded; any further entries in the list are
                // ignored.
                final String filePath = list.get(0);
                final File file = new File(filePath);
                if (!file.exists()) {
                    Resources resource = getResources();
                    String Str = resource.getString(R.string.File_does_not_exist);
                    Toast.makeText(getApplicationContext(), Str, Toast.LENGTH_SHORT).show();
                    return;
                }

            // progressShow is set before the dialog appears, and the cancel listener clears it.
            // Each exit path of the worker checks it before calling dismiss. Cancelling only hides
            // the dialog; the upload thread keeps running.
            progressShow = true;

            final ProgressDialog pd = new ProgressDialog(this);
            // Taps outside the dialog do not cancel it, so cancelling is left to the back key.
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressShow = false;
                }
            });
            pd.setMessage("正在上传文件...");
            pd.show();

                // Hashing and HTTP calls run on this thread because Android rejects network I/O on
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        // Read once, and used both for the block count and for the SIZE sent to
                        // addFile.
                        final long  fileLen = file.length();

                        try {
                            // The MD5 of the whole file content is the database key, so the same
                            // content picked from another path finds the same record and reuses
                            // its GUID and block position.
                            String hashCODE = DigestUtils.md5Hex(new FileInputStream(file));
                            UploadBigFile fileInfo = UploadBigFileDBWapper.getInstance().getUploadBigFileByHashCode(hashCODE);
                            // An existing record is used unchanged, including its guid, blockcount
                            // and blockpos, which lets a block upload resume where it stopped.
                            if (fileInfo != null)
                            {

                            }
                            else
                            {
                                fileInfo = new UploadBigFile();
                                fileInfo.hashcode = hashCODE;
                                fileInfo.filepath = filePath;
                                fileInfo.filename = file.getName();

                                // Ceiling division: with a block size of 1000, a 2500-byte file
                                // gives 2 full blocks plus 1 for the 500-byte remainder, so 3; a
                                // 2000-byte file gives exactly 2; an empty file gives 0.
                                fileInfo.blockcount = (int)(fileLen / COMMON_DATA.BlockSize) +  ((fileLen % COMMON_DATA.BlockSize) > 0 ? 1:0) ;
                                fileInfo.blockpos = 0;


                                List<BasicNameValuePair> postData = new ArrayList();

                                // The server GUID is fetched before any bytes are sent. It becomes
                                // the stored NAME in both upload paths and part of the URL in the
                                // block path.
                                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/uploadfile/getFileGUID",postData,false);

                                if(state.state)
                                {
                                    String strGUID = state.jsonObject.getString("obj");

                                    fileInfo.guid = strGUID;

                                    // The record is saved only once a GUID exists, so a failed
                                    // GUID request leaves nothing behind to resume.
                                    UploadBigFileDBWapper.getInstance().insertUploadBigFile(fileInfo);

                                }
                                else {
                                    ToastUtils.show("从服务器获取文件ID失败");
                                    // The dialog is dismissed only if the user has not already
                                    // cancelled it.
                                    if(!progressShow)
                                    {
                                        return;
                                    }
                                    pd.dismiss();
                                    return;
                                }

                            }


                            // Zero blocks means there is no content (fileLen 0), so nothing is
                            // sent and the upload ends.
                            if (fileInfo.blockcount <= 0) {
                                ToastUtils.show("文件内容不存在");
                                if(!progressShow)
                                {
                                    return;
                                }
                                pd.dismiss();
                                return;
                            }

                            // A file that fits in one block goes in a single POST to
                            // app/uploadFile.action on the HTTP base URL, not to the OA block
                            // endpoint.
                            if (fileInfo.blockcount == 1) {
                                HttpURLConnection conn = (HttpURLConnection) new URL( ChatSDK.getHttpBaseUrl() +"app/uploadFile.action").openConnection();

                                conn.setDoOutput(true);
                                conn.setDoInput(true);
                                conn.setRequestMethod("POST");
                                conn.setUseCaches(false);
                                conn.setInstanceFollowRedirects(true);

                                // The session cookie held in COMMON_DATA.strCookie is what ties
                                // this request to the logged-in user.
                                conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
                                conn.setRequestProperty("Content-Type", "multpart/form-data;");


                                // Extension for the ext header, without the dot and in its
                                // original case: "report.final.PDF" splits into three parts and
                                // gives "PDF", while "README" gives a single part and so "".
                                String[] arr = file.getName().split("\\.");
                                String ext = "";
                                if (arr.length > 1) {
                                    ext = arr[arr.length - 1];
                                }

                                conn.setRequestProperty("ext", ext);
                                conn.setRequestProperty("id", FileUtils.genFileId());

                                // The body is the raw file bytes, copied in 1024-byte reads; the
                                // file name itself is not sent, only the ext and id headers.
                                OutputStream os = conn.getOutputStream();
                                FileInputStream fin = new FileInputStream(file);
                                int redCount = 0;

                                byte[] buff = new byte[1024];

                                while ((redCount = fin.read(buff)) != -1) {

                                    os.write(buff, 0, redCount);

                                }

                                // Reading the response sends the request and waits for the reply.
                                // The lines are joined without separators before JSON parsing.
                                InputStream is = conn.getInputStream();
                                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                                String line = null;
                                String msg = "";

                                while ((line = br.readLine()) != null) {
                                    msg += line;
                                }


                                conn.disconnect();

                                JSONObject jsonObject = new JSONObject(msg);

                                // errno 0 means the server accepted the file; data then holds a
                                // relative path, which gets a leading slash.
                                if (jsonObject.getInt("errno") == 0) {

                                    final String remoteUrl = "/" + jsonObject.getString("data"); //data字段中是相对路径
                                    // Unlike ext, this keeps the dot and is lower-cased:
                                    // "Photo.JPG" gives ".jpg", and a name without a dot gives "".
                                    String ext1 = file.getName().lastIndexOf(".") < 0 ? "" : file.getName()
                                            .substring(file.getName().lastIndexOf("."), file.getName().length())
                                            .toLowerCase();


                                    // Registers the upload in the current folder. NAME is the GUID
                                    // plus extension, not the original file name, and the parent
                                    // is whatever currentFolderID holds at this moment.
                                    List<BasicNameValuePair> postData = new ArrayList();
                                    postData.add(new BasicNameValuePair("PARENTFILEID",currentFolderID));
                                    postData.add(new BasicNameValuePair("URL",remoteUrl));
                                    postData.add(new BasicNameValuePair("SIZE",String.valueOf(fileLen)));
                                    postData.add(new BasicNameValuePair("NAME",fileInfo.guid + ext1));

                                    HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/addFile",postData,false);


                                    if(state.getState())
                                    {
                                        // Called directly rather than through updateList because
                                        // this code already runs off the main thread; the
                                        // refreshed rows are still posted to the UI thread.
                                        updateListX(currentFolderID,"0");
                                        if(!progressShow)
                                        {
                                            return;
                                        }
                                        pd.dismiss();
                                    }
                                    else
                                    {
                                        ToastUtils.show("文件上传失败");
                                        if(!progressShow)
                                        {
                                            return;
                                        }
                                        pd.dismiss();
                                    }

                                } else {
                                    ToastUtils.show("文件上传失败");
                                    if(!progressShow)
                                    {
                                        return;
                                    }
                                    pd.dismiss();

                                }

                            }
                            else
                            {
                                // Starts at the stored position, so a resumed upload skips
                                // confirmed blocks: with blockcount 5 and blockpos 2 it sends
                                // chunks 2, 3 and 4.
                                for(int i=fileInfo.blockpos;i<fileInfo.blockcount;i++)
                                {
                                    try {
                                        // Each block opens its own connection to uploadFileBlock
                                        // on the OA base URL.
                                        HttpURLConnection conn = (HttpURLConnection) new URL( ChatSDK.getHttpOABaseUrl() +"restapi/uploadfile/uploadFileBlock").openConnection();

                                        conn.setDoOutput(true);
                                        conn.setDoInput(true);
                                        conn.setRequestMethod("POST");
                                        conn.setUseCaches(false);
                                        conn.setInstanceFollowRedirects(true);

                                        conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
                                        conn.setRequestProperty("Content-Type", "multpart/form-data;");

                                        String fileName = file.getName();

                                        // These headers let the server place the block: the shared
                                        // guid, the content MD5, the total chunk count and this
                                        // zero-based chunk index.
                                        conn.setRequestProperty("guid",fileInfo.guid);
                                        conn.setRequestProperty("md5value",fileInfo.hashcode);
                                        conn.setRequestProperty("chunks",String.valueOf(fileInfo.blockcount));
                                        conn.setRequestProperty("chunk",String.valueOf(i));
                                        conn.setRequestProperty("name",fileName);

                                        OutputStream os = conn.getOutputStream();


                                        // Reads BlockSize bytes starting at offset i * BlockSize.
                                        // The cast to long comes before the multiplication, so the
                                        // offset is computed in long arithmetic and cannot wrap at
                                        // int range for large files.
                                        byte[] buff = COMMON_DATA.readStreamAsByteArray(new FileInputStream(file),(long) i * COMMON_DATA.BlockSize,COMMON_DATA.BlockSize);

                                        os.write(buff,0,buff.length);

                                        InputStream is = conn.getInputStream();
                                        BufferedReader br = new BufferedReader(new InputStreamReader(is));

                                        String line = null;
                                        String msg = "";

                                        while ((line = br.readLine()) != null) {
                                            msg += line;
                                        }


                                        conn.disconnect();

                                        JSONObject jsonObject = new JSONObject(msg);

                                        // res 1 confirms the block. The stored position becomes i
                                        // + 1, so a later attempt with the same content starts at
                                        // the next block.
                                        if (jsonObject.getInt("res") == 1) {
                                            UploadBigFileDBWapper.getInstance().updateUploadBigFileByHashCode(hashCODE,i+1);

                                        }
                                        else
                                        {
                                            // The first rejected block ends the upload, and the
                                            // stored position stays after the last confirmed
                                            // block.
                                            ToastUtils.show("文件上传失败");
                                            if(!progressShow)
                                            {
                                                return;
                                            }
                                            pd.dismiss();
                                            return;
                                        }


                                    }
                                    catch (Throwable e)
                                    {
                                        // Any error while sending a block, whether network or
                                        // JSON, ends the upload in the same way; earlier confirmed
                                        // blocks stay recorded.
                                        ToastUtils.show("文件上传失败");
                                        if(!progressShow)
                                        {
                                            return;
                                        }
                                        pd.dismiss();
                                        return;
                                    }
                                }

                                String ext1 = file.getName().lastIndexOf(".") < 0 ? "" : file.getName()
                                        .substring(file.getName().lastIndexOf("."), file.getName().length())
                                        .toLowerCase();


                                List<BasicNameValuePair> postData = new ArrayList();
                                postData.add(new BasicNameValuePair("PARENTFILEID",currentFolderID));
                                // The path is built here rather than returned by the server: guid
                                // "abc" with "Movie.MP4" gives "/file/bigfile/abc.mp4".
                                postData.add(new BasicNameValuePair("URL","/file/bigfile/"+fileInfo.guid+ext1));
                                postData.add(new BasicNameValuePair("SIZE",String.valueOf(fileLen)));
                                postData.add(new BasicNameValuePair("NAME",fileInfo.guid + ext1));

                                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/addFile",postData,false);


                                if(state.getState())
                                {
                                    updateListX(currentFolderID,"0");
                                    if(!progressShow)
                                    {
                                        return;
                                    }
                                    pd.dismiss();
                                }
                                else
                                {
                                    ToastUtils.show("文件上传失败");
                                    if(!progressShow)
                                    {
                                        return;
                                    }
                                    pd.dismiss();
                                }

                            }


                        } catch (Throwable e) {

                            // Reached by failures in hashing, the GUID request or the single-block
                            // path. Reporting is wrapped in its own try, so an error while showing
                            // the toast or dismissing the dialog does not escape the thread.
                            try {
                                ToastUtils.show("文件上传失败");
                                if(!progressShow)
                                {
                                    return;
                                }
                                pd.dismiss();
                            } catch (Throwable ex) {
                                ToastUtils.show("文件上传失败");
                            }


                        }

                    }
                }).start();


        }
    }

    /**
     * Written on the UI thread by onActivityResult and the cancel listener, and read by the upload
     * worker.
     */
    private boolean progressShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as NetSharedActivity, which hides the new-file icon that this activity uses.
        setContentView(R.layout.activity_net_file);

        ImageView iv_new_file = (ImageView) findViewById(R.id.iv_new_file);
        iv_new_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileSelect();

            }
        });


        fileListView = (ListView) findViewById(R.id.zhou_file_listView);
        fileListAdapter = new NetSharedListAdapter(this, files);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows without an id do nothing when tapped.
                String id = (String) files.get(i).get("id");
                if (id == null) {
                    return;
                }


                // The row type chosen in updateListX decides the action: 30 is the up row, 10 a
                // folder, 20 a file.
                int type = (Integer) files.get(i).get("type");
                switch (type) {
                    case 30:
                       // isUp "1" asks the server for the listing above this id; currentFolderID
                       // is then taken from the reply's CURRENTFILEID.
                       updateList(id,"1");
                        break;
                    case 10:
                        // Set before the request, so an upload started before the reply arrives
                        // already targets the tapped folder.
                        currentFolderID = id;
                        updateList(id,"0");
                        break;
                    case 20:
                        final int size = (Integer) files.get(i).get("size");
                        final String url = (String) files.get(i).get("url");
                        final String name = (String) files.get(i).get("name");

                        Intent in = new Intent(NetFileActivity.this, DownloadFileActivity.class);
                        String remoteUrl = url;
                        if (!remoteUrl.startsWith("http://")) {

                            if(remoteUrl.startsWith("/dramero_restapi")){
                                remoteUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555"+remoteUrl;
                            }
                            else if(remoteUrl.startsWith("/file")){
                                remoteUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555"+remoteUrl;
                            }
                            else
                            {
                                remoteUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/file" + remoteUrl;
                            }

                        }

                        in.putExtra("remoteUrl", remoteUrl);
                        in.putExtra("name", name);
                        in.putExtra("size", String.valueOf(size));
                        startActivity(in);
                        break;
                }

            }
        });
        fileListView.setAdapter(fileListAdapter);
        // The first listing is the root "/", so it has no up row.
        updateList("/","0");

        String title = getIntent().getStringExtra("title");
        TextView name = (TextView) this.findViewById(R.id.name);
        name.setText(title);
    }

    /**
     * Runs the listing on a new thread because updateListX does blocking network I/O; the upload
     * worker calls updateListX directly.
     */
    private void updateList(final String fileId,final String isUp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateListX(fileId,isUp);
            }
        }).start();


    }

    /**
     * Must run off the main thread. When the request fails, or the JSON lacks a field, the list
     * shown stays unchanged.
     */
    private void updateListX(String fileId, String isUp){
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("FILEID", fileId));
        params.add(new BasicNameValuePair("isUp", String.valueOf(isUp)));
        HttpRequestionState HTTPResponse = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/folder", params, false);
        if (HTTPResponse.getState()) {
            try {
                final List<HashMap<String, Object>> myStartlist = new ArrayList<>();//存放要从服务器得到的值
                JSONObject obj = HTTPResponse.jsonObject.getJSONObject("obj");
                JSONArray arand = obj.getJSONArray("list");
                // Updated on the worker thread from the reply, before the new rows reach the UI.
                currentFolderID = obj.getString("CURRENTFILEID");

                // Every listing other than "/" gets a leading "..." row whose id is the fileId
                // passed to this request.
                if (!fileId.equals("/")) {
                    HashMap<String, Object> map = new HashMap<String, Object>(3);

                    map.put("id", fileId);
                    map.put("name", "...");
                    map.put("icon", theme.upfolder);
                    map.put("type", 30);

                    myStartlist.add(map);
                }

                for (int i = 0; i < arand.length(); i++) {
                    JSONObject an = (JSONObject) arand.get(i);
                    String fileType = an.getString("Type");
                    String id = an.getString("Id");
                    String name = an.getString("Name");
                    String fileUrl = an.getString("URL");
                    int fileSize = an.getInt("Size");

                    HashMap<String, Object> map = new HashMap<String, Object>(3);
                    // Type "1" marks a folder; any other value is treated as a file with a url and
                    // a size.
                    if (fileType.equals("1")) {
                        map.put("id", id);
                        map.put("name", name);
                        map.put("icon", theme.folder);
                        map.put("type", 10);
                    } else {
                        map.put("id", id);
                        map.put("name", name);
                        // Result codes 1 to 5 each pick an icon; any other code leaves the row
                        // without an "icon" entry.
                        int type = com.cytenix.chatoa4government.activity.fileutils.FileUtils.getFileType(name);
                        if(type == 1){
                            map.put("icon", theme.audioIcon);
                        }else if(type == 2){
                            map.put("icon", theme.videoIcon);
                        }else if(type == 3){
                            map.put("icon", theme.imageIcon);
                        }else if(type == 4){
                            map.put("icon", theme.txtIcon);
                        }else if(type == 5){
                            map.put("icon", theme.otherIcon);
                        }
                        map.put("url", fileUrl);
                        map.put("size", fileSize);
                        map.put("type", 20);
                    }
                    myStartlist.add(map);

                }

                // Clearing, refilling and notifying all happen on the main thread, so the adapter
                // never sees its list change from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        files.clear();
                        files.addAll(myStartlist);
                        fileListAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {

            }


        }
    }
}
