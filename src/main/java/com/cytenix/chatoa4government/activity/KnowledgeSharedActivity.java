/*
 * Browses a server-side folder tree of shared knowledge entries and uploads a chosen local file
 * into the folder being shown. onCreate lists the root "/" through updateList, which runs
 * updateListX on a worker thread. updateListX turns the server reply into the files list that the
 * adapter displays, and it stores currentFolderID, which later uploads use as their parent folder.
 * A pick from FileSelectorActivity returns to onActivityResult, which hashes the file, finds or
 * creates an UploadBigFile record, sends the file either block by block or in a single request,
 * registers it with addKnowledge and refreshes the listing. The dialog's cancel listener and the
 * upload thread share progressShow.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class KnowledgeSharedActivity extends BaseActivity {

    /**
     * Sent with the picker request and checked again in onActivityResult, so results from other
     * requests are ignored.
     */
    public static final int REQUEST_CODE_SELECT_FILE = 100;
    /**
     * Static and shared by every instance; updateListX takes the folder, parent-folder and
     * file-type icons from it.
     */
    public static FileTheme.BaseTheme theme     = new FileTheme.White();
    private ListView                  fileListView;
    /**
     * Wraps the same files list object that updateListX clears and refills, so
     * notifyDataSetChanged is enough to show a new listing.
     */
    private NetSharedListAdapter fileListAdapter;

    // 数据列表
    private ArrayList<HashMap<String, Object>> files = new ArrayList<>();
    /**
     * Set from the server's CURRENTFILEID after each successful listing and sent as PARENTFILEID
     * when an upload is registered. It stays null until the first listing has been parsed.
     */
    private String currentFolderID;
    /**
     * Opens the file picker at external storage. When the permission check returns false, nothing
     * is launched, so the picker only opens on a later call.
     */
    void showFileSelect() {

        if (!PermissionTool.checkPermissionX(this,1001, "android.permission.READ_EXTERNAL_STORAGE"))
            return;

        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);

        FileConfig fileConfig = new FileConfig();
        fileConfig.theme      = 3;
        fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath(); //启动目录
                fileConfig.rootPath = "/";//根目录

        // The picker's configuration goes in as an extra, and its result comes back through
        // onActivityResult with REQUEST_CODE_SELECT_FILE.
        intent.putExtra("fileConfig", fileConfig);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);

    }
    /**
     * True while the upload dialog is meant to be showing and set to false by the dialog's cancel
     * listener. Every exit path of the upload thread checks it before calling dismiss.
     */
    private boolean progressShow;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == FileSelectorActivity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_SELECT_FILE) {
                // The picker returns a list of paths, and only the first one is uploaded.
                ArrayList<String> selectFiles = data.getStringArrayListExtra("result");

                String filePath = selectFiles.get(0);

                File file = new File(filePath);

                 // A missing file is rejected here, before the dialog and the worker thread are
                 // created.
                 if(!file.exists()){
                    String tips = getResources().getString(R.string.File_does_not_exist);
                    Toast.makeText(getApplicationContext(), tips,Toast.LENGTH_SHORT).show();
                    return;
                }

                // Set before the dialog is shown so the thread starts out treating it as visible.
                progressShow = true;

                 ProgressDialog dialog = new ProgressDialog(this);
                 // Touches outside the dialog do not cancel it. Only an explicit cancel clears
                 // progressShow.
                 dialog.setCanceledOnTouchOutside(false);
                 dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                         progressShow = false;
                     }
                 });
                 dialog.setMessage("正在上传文件...");
                 dialog.show();
                // Hashing, database access and every network call run on this thread, away from
                // the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read once and then used both for the block count and for the SIZE value
                        // sent at registration.
                        long size = file.length();

                        try {

                            // The MD5 of the whole content keys the resume record, so the same
                            // content picked from another path finds the same record.
                            String hashcode = DigestUtils.md5Hex(new FileInputStream(file));

                            UploadBigFileDBWapper uploadBigFileDBWapper = UploadBigFileDBWapper.getInstance();

                            UploadBigFile ubf = uploadBigFileDBWapper.getUploadBigFileByHashCode(hashcode);

                            // No stored record for this content, so this is a fresh upload: build
                            // the record and get a GUID from the server.
                            if (ubf == null) {
                                ubf = new UploadBigFile();
                                ubf.hashcode = hashcode;
                                ubf.filepath = filePath;
                                ubf.filename = file.getName();
                                // Block count is a ceiling division of the file size by
                                // COMMON_DATA.BlockSize: with a block size of 1000, a 2500-byte
                                // file gives 2 + 1 = 3 blocks and a 2000-byte file gives exactly
                                // 2. An empty file gives 0 and is stopped by the check below. The
                                // (int) cast applies to the quotient after the division.
                                ubf.blockcount = (int) (size / COMMON_DATA.BlockSize) + ((size % COMMON_DATA.BlockSize) > 0 ? 1 : 0);
                                // A new record starts at block 0. The block loop below begins from
                                // this stored position.
                                ubf.blockpos = 0;

                                // Asks the server for the GUID that names the upload. On failure
                                // the method returns before any record is inserted, so the next
                                // attempt asks again.
                                HttpRequestionState res = HTTPUtil.HTTPRequstionWrapper4OA("restapi/uploadfile/getFileGUID", new ArrayList<>(), false);

                                if (!res.state) {
                                    ToastUtils.show("从服务器获取文件ID失败");
                                    if(progressShow){
                                        dialog.dismiss();
                                        return;
                                    }else{
                                        return;
                                    }
                                }

                                // The GUID is read from the reply's "obj" field and is later used
                                // in the file's server name and path.
                                ubf.guid = res.jsonObject.getString("obj");
                                // The record is stored before any block is sent. A later attempt
                                // with the same content then finds it and skips the GUID request.
                                uploadBigFileDBWapper.insertUploadBigFile(ubf);
                            }

                            // Only an empty file gives zero blocks, and that includes a stored
                            // record built from an empty file.
                            if (ubf.blockcount <= 0) {
                                ToastUtils.show("文件内容不存在");
                                if(progressShow){
                                    dialog.dismiss();
                                    return;
                                }else{
                                    return;
                                }
                            }
                            // A file of exactly one block goes to the else branch, which sends it
                            // whole to a different endpoint. Everything larger is sent in blocks.
                            if (ubf.blockcount != 1) {
                                // 分块上传，从上次记录的块位置继续
                                for (int i = ubf.blockpos; i < ubf.blockcount; i++) {

                                    // Each block gets its own connection. Any exception here ends
                                    // the upload at block i, and blocks that the server already
                                    // confirmed stay recorded.
                                    try {
                                        URL url = new URL(ChatSDK.getHttpOABaseUrl() + "restapi/uploadfile/uploadFileBlock");
                                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                        urlConnection.setDoOutput(true);
                                        urlConnection.setDoInput(true);
                                        urlConnection.setRequestMethod("POST");
                                        urlConnection.setUseCaches(false);
                                        urlConnection.setInstanceFollowRedirects(true);
                                        // The session cookie ties each block request to the
                                        // logged-in session.
                                        urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
                                        urlConnection.setRequestProperty("Content-Type", "multpart/form-data;");

                                        String name = file.getName();

                                        // The block metadata travels in request headers: upload
                                        // GUID, content MD5, total block count, this block's index
                                        // and the file name. The body holds only the block bytes.
                                        urlConnection.setRequestProperty("guid", ubf.guid);
                                        urlConnection.setRequestProperty("md5value", ubf.hashcode);
                                        urlConnection.setRequestProperty("chunks", String.valueOf(ubf.blockcount));
                                        urlConnection.setRequestProperty("chunk", String.valueOf(i));
                                        urlConnection.setRequestProperty("name", name);

                                        OutputStream os = urlConnection.getOutputStream();
                                        // This reads block i at byte offset i * BlockSize, at most
                                        // BlockSize bytes long. The last block can be shorter than
                                        // BlockSize. The offset is a long product, so files past
                                        // 2 GiB are read at the right place.
                                        byte[] buffer = COMMON_DATA.readStreamAsByteArray(new FileInputStream(file), (long) i * COMMON_DATA.BlockSize, COMMON_DATA.BlockSize);
                                        os.write(buffer, 0, buffer.length);
                                        // Reading the response is what completes the exchange, and
                                        // the whole reply is joined into one string before it is
                                        // parsed as JSON.
                                        InputStream is = urlConnection.getInputStream();
                                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                                        String line;
                                        String response = "";
                                        while ((line = br.readLine()) != null) {
                                            response += line;
                                        }
                                        urlConnection.disconnect();

                                        JSONObject jsonObject = new JSONObject(response);

                                        // The block endpoint reports success as res == 1. Any
                                        // other value ends the upload without advancing the stored
                                        // position.
                                        if (jsonObject.getInt("res") != 1) {
                                            ToastUtils.show("文件上传失败");
                                            if(progressShow){
                                                dialog.dismiss();
                                                return;
                                            }else{
                                                return;
                                            }
                                        }

                                        // Runs only after the server confirms block i and passes i
                                        // + 1, the index of the next block. Once blocks 0 to 2 of
                                        // 5 are confirmed, the value passed is 3.
                                        uploadBigFileDBWapper.updateUploadBigFileByHashCode(hashcode, i + 1);

                                    } catch (Throwable e) {
                                        ToastUtils.show("文件上传失败");
                                        if(progressShow){
                                            dialog.dismiss();
                                            return;
                                        }else{
                                            return;
                                        }
                                    }
                                }

                                // The extension is taken from the last dot onward and lowercased,
                                // so "a.PDF" gives ".pdf". A name without a dot gives an empty
                                // extension.
                                String ext = file.getName().lastIndexOf(".") < 0 ? "" : file.getName().substring(file.getName().lastIndexOf("."), file.getName().length()).toLowerCase();
                                // Builds the server path from the GUID and the lowercased
                                // extension. For a GUID g and the file "a.PDF" it gives
                                // "/file/bigfile/g.pdf".
                                String url = "/file/bigfile/" + ubf.guid + ext;

                                List<BasicNameValuePair> params = new ArrayList<>();

                                // The file is filed under the folder most recently listed, as held
                                // in currentFolderID.
                                params.add(new BasicNameValuePair("PARENTFILEID", currentFolderID));
                                params.add(new BasicNameValuePair("URL", url));
                                params.add(new BasicNameValuePair("SIZE", String.valueOf(size)));
                                // The registered name is the GUID plus extension and not the local
                                // file name.
                                params.add(new BasicNameValuePair("NAME", ubf.guid + ext));
                                // Registration runs even when the block loop sent nothing. That
                                // happens when a stored record's position already equals its block
                                // count.
                                HttpRequestionState res = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/addKnowledge", params, false);


                                if (res.getState()) {
                                    // Called directly on this worker thread, which is allowed
                                    // because updateListX blocks on the network. It posts the new
                                    // list to the UI thread itself.
                                    updateListX(currentFolderID, "0");
                                }
                                else {
                                    ToastUtils.show("文件上传失败");
                                    if(progressShow){
                                        dialog.dismiss();
                                        return;
                                    }else{
                                        return;
                                    }
                                }
                                // On success the dialog is dismissed only if the user has not
                                // already cancelled it.
                                if(progressShow){
                                    dialog.dismiss();
                                }else{
                                    return;
                                }
                            } else {

                                try {

                                    // The single-request upload uses the general base URL and its
                                    // own endpoint, not the OA one used for blocks.
                                    URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
                                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                    urlConnection.setDoOutput(true);
                                    urlConnection.setDoInput(true);
                                    urlConnection.setRequestMethod("POST");
                                    urlConnection.setUseCaches(false);
                                    urlConnection.setInstanceFollowRedirects(true);
                                    urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
                                    urlConnection.setRequestProperty("Content-Type", "multpart/form-data;");

                                    // Splits on literal dots and sends the last segment as ext,
                                    // without the dot and in its original case. "a.tar.gz" gives
                                    // "gz", and "README" gives an empty string.
                                    String[] strs = file.getName().split("\\.");

                                    urlConnection.setRequestProperty("ext", strs.length > 1 ? strs[strs.length - 1] : "");
                                    // Each single-request upload gets a new id from
                                    // FileUtils.genFileId. The stored GUID is not used as this id.
                                    urlConnection.setRequestProperty("id", FileUtils.genFileId());

                                    OutputStream os = urlConnection.getOutputStream();

                                    InputStream fis = new FileInputStream(file);
                                    // Copies the whole file into the request body in chunks of up
                                    // to 1024 bytes, writing only the l bytes each read returns.
                                    byte[] buf = new byte[1024];
                                    int l;
                                    while ((l = fis.read(buf)) != -1) {
                                        os.write(buf, 0, l);
                                    }

                                    InputStream is = urlConnection.getInputStream();
                                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                                    String line;
                                    String response = "";

                                    while ((line = br.readLine()) != null) {
                                        response += line;
                                    }

                                    urlConnection.disconnect();

                                    JSONObject jsonObject = new JSONObject(response);

                                    // This endpoint signals success with errno == 0, a different
                                    // convention from the block endpoint's res == 1.
                                    if (jsonObject.getInt("errno") != 0) {
                                        ToastUtils.show("文件上传失败");
                                        if(progressShow){
                                            dialog.dismiss();
                                            return;
                                        }else{
                                            return;
                                        }
                                    }

                                    // The server's "data" field holds the stored path, which is
                                    // made absolute with a leading slash.
                                    String strurl = "/" + jsonObject.getString("data");
                                    String ext = file.getName().lastIndexOf(".") < 0 ? "" : file.getName().substring(file.getName().lastIndexOf("."), file.getName().length()).toLowerCase();

                                    List<BasicNameValuePair> params = new ArrayList<>();

                                    params.add(new BasicNameValuePair("PARENTFILEID", currentFolderID));
                                    params.add(new BasicNameValuePair("URL", strurl));
                                    params.add(new BasicNameValuePair("SIZE", String.valueOf(size)));
                                    // As in the block path, NAME is the stored record's GUID plus
                                    // the lowercased extension.
                                    params.add(new BasicNameValuePair("NAME", ubf.guid + ext));
                                    HttpRequestionState res = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/addKnowledge", params, false);


                                    if (res.getState()) {
                                        updateListX(currentFolderID, "0");
                                    }
                                    else {
                                        ToastUtils.show("文件上传失败");
                                        if(progressShow){
                                            dialog.dismiss();
                                            return;
                                        }else{
                                            return;
                                        }
                                    }
                                    if(progressShow){
                                        dialog.dismiss();
                                    }else{
                                        return;
                                    }
                                } catch (Throwable e) {
                                    ToastUtils.show("文件上传失败");
                                    if(progressShow){
                                        dialog.dismiss();
                                        return;
                                    }else{
                                        return;
                                    }
                                }
                            }

                        } catch (Throwable e) {
                            // Catches failures outside the per-request handlers, such as reading
                            // the file for the hash or parsing the GUID reply. It only shows a
                            // toast.
                            ToastUtils.show("文件上传失败");
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_file);

        // The new-file button is the only entry point to the upload flow.
        ImageView iv_new_file = findViewById(R.id.iv_new_file);
        iv_new_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileSelect();
            }
        });


        fileListView    = (ListView) findViewById(R.id.zhou_file_listView);


        fileListAdapter = new NetSharedListAdapter(this, files);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Entries without an id are ignored.
                String Id = (String) files.get(position).get("id");

                if (Id == null) return;

                // The type codes come from updateListX: 10 is a folder, 20 is a file, and 30 is
                // the "..." parent entry.
                Integer tp = (Integer) files.get(position).get("type");

                switch (tp) {
                    case 10: {
                        // Opening a folder requests its contents with isUp "0".
                        updateList(Id, "0");
                        break;
                    }
                    case 20: {

                        int size = (int)files.get(position).get("size");
                        String url = (String)files.get(position).get("url");
                        String fileName = (String)files.get(position).get("name");

                        Intent it = new Intent(KnowledgeSharedActivity.this, DownloadFileActivity.class);
                        // 再转化成URL的字符串
                        if(!url.startsWith("http://")){
                            if(url.startsWith("/dramero_restapi")){
                                url = "http://" + ChatSDK.Instance().getServerIp() + ":55555" + url;
                            }else{
                                if(url.startsWith("/file")){
                                    url = "http://" + ChatSDK.Instance().getServerIp() + ":55555" + url;
                                }else{
                                    url = "http://" + ChatSDK.Instance().getServerIp() + ":55555/file" + url;
                                }
                            }
                        }
                        it.putExtra("remoteUrl", url);


                        it.putExtra("name",fileName);

                        // The size is passed as a string extra.
                        it.putExtra("size",String.valueOf(size));
                        startActivity(it);
                        break;
                    }
                    case 30: {
                        // The parent entry carries id "0" and requests with isUp "1". The server's
                        // reply sets which folder becomes current.
                        updateList(Id, "1");
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        fileListView.setAdapter(fileListAdapter);

        // Loads the root listing at startup on a worker thread, and the list stays empty until the
        // reply is parsed.
        updateList("/", "0");

        // The heading shows the title passed by the launching intent.
        String title = getIntent().getStringExtra("title");
        TextView name = findViewById(R.id.name);
        name.setText(title);

    }

    /**
     * Runs updateListX on a new thread because it blocks on a network request.
     */
    private void updateList(final String Id, final String isUp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateListX(Id, isUp);
            }
        }).start();
    }

    /**
     * Fetches the listing for Id and replaces the displayed entries. It must be called off the UI
     * thread. When the request fails or the reply cannot be parsed, the current list and
     * currentFolderID are left as they were.
     */
    private void updateListX(String Id, String isUp) {
        List<BasicNameValuePair> params = new ArrayList<>();

        // FILEID is the folder to list and isUp selects the parent of that folder ("1") or the
        // folder itself ("0").
        params.add(new BasicNameValuePair("FILEID", String.valueOf(Id)));
        params.add(new BasicNameValuePair("isUp", String.valueOf(isUp)));

        HttpRequestionState res = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/knowledge", params, false);


        if (res.getState()) {
            try {
                JSONObject obj = res.jsonObject.getJSONObject("obj");
                JSONArray list = obj.getJSONArray("list");

                // The current folder is taken from the server reply and not from Id, because a
                // parent request sends the placeholder id "0".
                currentFolderID = obj.getString("CURRENTFILEID");

                final List<HashMap<String, Object>> mystartlist = new ArrayList<>();
                // The check compares the requested Id, so only a request for "/" leaves out the
                // "..." entry. A parent request with Id "0" gets it even when the server returns
                // the root.
                if (!Id.equals("/")) {
                    // The initial capacity of 3 is only a sizing hint. The maps hold four or six
                    // keys.
                    HashMap<String, Object> hash = new HashMap<>(3);
                    hash.put("id", "0");
                    hash.put("name", "...");
                    hash.put("icon", theme.upfolder);
                    hash.put("type", 30);

                    mystartlist.add(hash);
                }

                for(int i = 0;i < list.length();i ++){
                    JSONObject item = (JSONObject)list.get(i);

                    // Type "1" marks a folder, and any other value is treated as a file.
                    String Type = item.getString("Type");
                    String Id_ = item.getString("Id");
                    String Name = item.getString("Name");
                    String url = item.getString("URL");
                    // Size is read as an int for every entry, folders included, but only file
                    // entries keep it.
                    int size = item.getInt("Size");

                    HashMap<String, Object> hash = new HashMap<>(3);
                    if (Type.equals("1")) {
                        hash.put("id", Id_);// 文件夹ID
                        hash.put("name", Name);
                        hash.put("icon", theme.folder);
                        hash.put("type", 10);
                    } else {
                        hash.put("id", Id_);
                        hash.put("name", Name);

                        // Result codes 1 to 5 pick an icon. Any other code leaves the entry
                        // without an "icon" key.
                        int t = com.cytenix.chatoa4government.activity.fileutils.FileUtils.getFileType(Name);
                        if (t == 1) {
                            hash.put("icon", theme.audioIcon);
                        } else if (t == 2) {
                            hash.put("icon", theme.videoIcon);
                        } else if (t == 3) {
                            hash.put("icon", theme.imageIcon);
                        } else if (t == 4) {
                            hash.put("icon", theme.txtIcon);
                        } else if (t == 5) {
                            hash.put("icon", theme.otherIcon);
                        }
                        hash.put("url", url);
                        hash.put("size", size);
                        hash.put("type", 20);
                    }

                    mystartlist.add(hash);
                }
                // The swap runs on the UI thread because files is the adapter's backing list. The
                // new list is built in full first, so the adapter never sees it half filled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        files.clear();
                        files.addAll(mystartlist);
                        fileListAdapter.notifyDataSetChanged();
                    }
                });

            } catch (Exception e) {

            }
        }
    }

}
