/*
 * Downloads a remote file into the app's download directory, with a progress bar, and then either
 * shares it through a send chooser or opens it. onCreate reads a "type" extra. For the print types
 * it first asks the server for a generated PDF or XLS URL on a worker thread. All routes call
 * setDownloadCallback, which stores a DownCallBack and starts FileDownTask. The task reports
 * progress, success and errors only through that callback, and the callbacks post UI work back
 * with runOnUiThread. The fields name, size and file are shared between onCreate, the background
 * task and the UI callbacks.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wr.ui.FileUtils;
import com.dramero.ChatSDK;
import com.dramero.DownCallBack;
import com.dramero.bean.DownloadBigFile;
import com.dramero.db.DownloadBigFileDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Downloads either in one request or in resumable fixed-size blocks, depending on the block count
 * the server reports. A per-URL database record holds that count and the next block to fetch.
 */
public class DownloadFileActivity extends BaseActivity {

    /**
     * Holds the URL most recently passed to setDownloadCallback, including a null one.
     */
    private String remoteUrl;
    /**
     * File name joined onto the download directory by resolveDownloadFile, so it must be set
     * before the task starts.
     */
    String name;
    private ProgressBar progressBar;
    /**
     * Null until the background task resolves the target path. The success and error callbacks
     * read it on the UI thread afterwards.
     */
    private File file;
    /**
     * Every result of FileDownTask is reported through this callback. It is assigned before the
     * task is executed, so the task always sees it.
     */
    private DownCallBack callback;
    /**
     * Expected byte count, used only to turn bytes or blocks into a percentage. A value of 0 or
     * below skips progress reporting in the single-request path.
     */
    Long size;
    String type;
    /**
     * Asks for the file size with an HTTP HEAD request and returns the Content-Length value. A
     * null or empty URL returns 0, any exception is swallowed and also returns 0, and a missing
     * header gives -1.
     */
    public static long getFileLength(String remoteFileUrl){
        URL url;
        long file_size = 0;
        if(remoteFileUrl == null || "".equals(remoteFileUrl)){
            return 0;
        }
        try {
            url = new URL(remoteFileUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // HEAD asks only for headers, so no file body is transferred just to learn the size.
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows 7; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36 YNoteCef/5.8.0.1 (Windows)");
            // getContentLength triggers the connection itself. It returns an int, so the value is
            // widened to long here.
            file_size = conn.getContentLength();
        }catch (Exception e) {
        }
        return file_size;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_file);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Bundle extras = getIntent().getExtras();
        type = extras.getString("type");
        // isNoneEmpty is true only when type is neither null nor empty, so the else branch covers
        // both cases.
        if (StringUtils.isNoneEmpty(type)) {
            if (type.equals("sharePDF")) {
                try {
                    final String ORDER_ID = getIntent().getExtras().getString("ORDER_ID");
                    // The export request is a blocking network call, so it runs on its own thread
                    // instead of the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            List<BasicNameValuePair> postParams1 = new ArrayList<>();
                            postParams1.add(new BasicNameValuePair("ORDER_ID", ORDER_ID));
                            postParams1.add(new BasicNameValuePair("PRINT_TYPE", "pdf"));
                            // Asks the server to produce a PDF for the order. On success the
                            // response JSON's "obj" field holds the URL to download.
                            HttpRequestionState re1 = HTTPUtil.HTTPRequstionWrapper4OA("restapi/print/printOrderXlsOrPdf", postParams1, false);
                            if (re1.getState()) {
                                try {
                                    JSONObject object = re1.jsonObject;
                                    // getString throws if "obj" is missing. The outer catch then
                                    // closes the activity on the UI thread.
                                    String fileUrl = object.getString("obj");
                                    try {
                                        // The HEAD request runs here on the worker thread. It may
                                        // yield 0 or -1, and the single-request path then skips
                                        // percentage updates.
                                        size = getFileLength(fileUrl);
                                        String fileNamespit0[] = fileUrl.split(".");
                                        // The local name is the last path segment. For example,
                                        // ".../export/42.pdf" splits into segments ending in
                                        // "42.pdf". String.split drops trailing empty strings, so
                                        // a URL ending in "/" yields the segment before that
                                        // slash.
                                        String fileNamespit[] = fileUrl.split("/");
                                        String extension = (fileNamespit0.length > 0) ? fileNamespit0[fileNamespit0.length - 1] : "";
                                        String filename = (fileNamespit.length > 0) ? fileNamespit[fileNamespit.length - 1] : "";
                                        name = filename;
                                        // The download is started from this worker thread. The
                                        // callbacks are invoked from the task's background thread,
                                        // which is why each one posts its work with runOnUiThread.
                                        setDownloadCallback(fileUrl, new DownCallBack() {
                                            @Override
                                            public void onSuccess() {
                                                DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // file was assigned by the task before onSuccess was
                                                        // called, so it is non-null here.
                                                        String filePath = file.getAbsolutePath();
                                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                                        // Both flags are added, so the new-task flag keeps the
                                                        // read permission that the receiving app needs.
                                                        intent.putExtra(Intent.EXTRA_STREAM, FileUtil.FileToUri(new File(filePath)));
                                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        intent.setType("*/*");
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        // The chooser lets the user pick the receiving app.
                                                        // The activity closes right after handing off the
                                                        // intent.
                                                        startActivity(Intent.createChooser(intent, "发送文件"));
                                                        finish();
                                                    }
                                                });

                                            }

                                            @Override
                                            public void onProgress(final int progress, String state) {

                                                // Progress arrives as a 0–100 percentage from the
                                                // task. It is applied on the UI thread because views
                                                // may only be touched there.
                                                DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setProgress(progress);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(int errorCode, String errorMessage) {
                                                DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Removes whatever was written so far, so a partly
                                                        // filled file is not left under this name.
                                                        if (file != null && file.exists() && file.isFile()) {
                                                            file.delete();
                                                        }
                                                        String msg = getResources().getString(R.string.Failed_to_download_file);
                                                        Toast.makeText(DownloadFileActivity.this, msg + errorMessage, Toast.LENGTH_SHORT).show();
                                                        DownloadFileActivity.this.finish();
                                                    }
                                                });
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Any failure while preparing or starting the download
                                        // just closes the screen, with no message.
                                        DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });

                                    }
                                } catch (Exception e) {
                                    DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });

                                }

                            } else {
                                // A failed export request, as reported by getState(), also closes
                                // the screen without a message.
                                DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }


                        }
                    }).start();

                } catch (Exception ee) {
                    // Catches exceptions thrown while reading the extra or starting the thread.
                    // Failures inside the thread are handled there instead.
                    finish();
                }

            }else  if (type.equals("shareExcel")){
                final String ORDER_ID = getIntent().getExtras().getString("ORDER_ID");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<BasicNameValuePair> postParams = new ArrayList<>();
                        postParams.add(new BasicNameValuePair("ORDER_ID", ORDER_ID));
                        postParams.add(new BasicNameValuePair("PRINT_TYPE", "xls"));
                        // Same flow as the PDF branch, except that PRINT_TYPE is "xls", so the
                        // server produces a spreadsheet.
                        HttpRequestionState re = HTTPUtil.HTTPRequstionWrapper4OA("restapi/print/printOrderXlsOrPdf", postParams, false);
                        if(re.getState()){
                            try {
                                JSONObject object = re.jsonObject;
                                String fileUrl = object.getString("obj");
                                try {
                                    size = getFileLength(fileUrl);
                                    String fileNamespit0[] = fileUrl.split(".");
                                    String fileNamespit[] = fileUrl.split("/");
                                    String extension = (fileNamespit0.length > 0) ? fileNamespit0[fileNamespit0.length - 1] : "";
                                    String filename = (fileNamespit.length > 0) ? fileNamespit[fileNamespit.length - 1] : "";
                                    name = filename;
                                    setDownloadCallback(fileUrl, new DownCallBack() {
                                        @Override
                                        public void onSuccess() {
                                            DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String filePath = file.getAbsolutePath();
                                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                                    intent.putExtra(Intent.EXTRA_STREAM, FileUtil.FileToUri(new File(filePath)));
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    intent.setType("*/*");
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(Intent.createChooser(intent, "发送文件"));
                                                    finish();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onProgress(final int progress, String state) {

                                            DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setProgress(progress);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMessage) {
                                            DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (file != null && file.exists() && file.isFile()) {
                                                        file.delete();
                                                    }
                                                    String msg = getResources().getString(R.string.Failed_to_download_file);
                                                    Toast.makeText(DownloadFileActivity.this, msg + errorMessage, Toast.LENGTH_SHORT).show();
                                                    DownloadFileActivity.this.finish();
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });

                                }
                            } catch (Exception e) {
                                DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });

                            }

                        }else{
                            DownloadFileActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                }).start();

            }else if (type.equals("shareFile")) {
                // The caller supplies the URL, the file name and the size directly, so no export
                // request is made.
                String url = getIntent().getExtras().getString("remoteUrl");
                name = getIntent().getExtras().getString("name");
                // Long.parseLong throws if the "size" extra is missing or not a decimal number, so
                // callers must always pass it as a string.
                size = Long.parseLong(getIntent().getExtras().getString("size"));
                type = getIntent().getExtras().getString("type");
                // On success the downloaded file is always offered through the send chooser.
                setDownloadCallback(url, new DownCallBack() {
                    @Override
                    public void onSuccess() {
                        DownloadFileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String filePath = file.getAbsolutePath();
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, FileUtil.FileToUri(new File(filePath)));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType("*/*");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(intent, "发送文件"));
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onProgress(final int progress, String state) {

                        DownloadFileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        DownloadFileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (file != null && file.exists() && file.isFile()) {
                                    file.delete();
                                }
                                String msg = getResources().getString(R.string.Failed_to_download_file);
                                Toast.makeText(DownloadFileActivity.this, msg + errorMessage, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }else{
            // The default route takes the same three extras as "shareFile" and ends either by
            // sharing or by opening the file.
            String url = getIntent().getExtras().getString("remoteUrl");
            name = getIntent().getExtras().getString("name");
            size = Long.parseLong(getIntent().getExtras().getString("size"));
            type = getIntent().getExtras().getString("type");
            setDownloadCallback(url, new DownCallBack() {
                @Override
                public void onSuccess() {
                    DownloadFileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // type is re-read from the extras just above. The share branch runs
                            // only when that value is "shareFile".
                            if (StringUtils.isNotEmpty(type) && type.equals("shareFile")) {
                                String filePath = file.getAbsolutePath();
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, FileUtil.FileToUri(new File(filePath)));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType("*/*");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(intent, "发送文件"));
                                finish();
                            } else {
                                // Hands the local file to FileUtils.openFile, then closes this
                                // screen.
                                FileUtils.openFile(file, DownloadFileActivity.this);
                                finish();
                            }

                        }
                    });

                }

                @Override
                public void onProgress(final int progress, String state) {

                    DownloadFileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    DownloadFileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (file != null && file.exists() && file.isFile()) {
                                file.delete();
                            }
                            String msg = getResources().getString(R.string.Failed_to_download_file);
                            Toast.makeText(DownloadFileActivity.this, msg + errorMessage, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            });
        }

    }

    /**
     * Records the URL and, only when it is non-null, stores the callback and starts a new
     * FileDownTask. A null URL starts nothing and calls no callback, so the screen stays open.
     */
    public void setDownloadCallback(String fileUrl, DownCallBack callBack) {
        this.remoteUrl = fileUrl;
        if (fileUrl != null) {
            this.callback = callBack;
            // Each call creates a fresh AsyncTask, because a single AsyncTask instance can be
            // executed only once.
            new FileDownTask().execute(fileUrl);
        }
    }

    /**
     * Background download. doInBackground does the work, and the outcome is delivered through the
     * activity's callback rather than through onPostExecute. The returned String is "" on success
     * and null on failure, but nothing reads it.
     */
    class FileDownTask extends AsyncTask<String, Integer, String> {
        public FileDownTask() {
        }

        /**
         * No setup is done before the background work starts.
         */
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // publishProgress calls land here on the UI thread. Only the first value is used as
            // the percentage.
            if (DownloadFileActivity.this.callback != null)
                DownloadFileActivity.this.callback.onProgress(values[0], "");

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String fileUrl = params[0];
                // The record is looked up by the full URL. A record saved by an earlier run is
                // reused, so its stored block position lets a multi-block download resume.
                DownloadBigFile downfile = DownloadBigFileDBWapper.getInstance().getDownloadBigFileByUrl(fileUrl);
                if (downfile == null) {
                    downfile = new DownloadBigFile();
                    downfile.url = fileUrl;
                    String fileurlStr = fileUrl.replace("http://" + ChatSDK.Instance().getServerIp() + ":55555", "");

                    List<BasicNameValuePair> postParams = new ArrayList<>();
                    postParams.add(new BasicNameValuePair("fileUrl", fileurlStr));
                    // Fetches the total size and block count for the file. getJSONObject and
                    // getLong throw if the fields are missing, and that lands in the Throwable
                    // catch.
                    HttpRequestionState re = HTTPUtil.HTTPRequstionWrapper4OA("restapi/uploadfile/getDownloadFileInfo", postParams, false);
                    if (re.getState()) {
                        JSONObject object = re.jsonObject.getJSONObject("obj");
                        Long fileSize = object.getLong("fileSize");
                        int fileBlockCount = object.getInt("fileBlockCount");
                        downfile.fileSize = fileSize;
                        downfile.blockcount = fileBlockCount;
                        // A new record starts at block 0, so the first run fetches every block.
                        downfile.blockpos = 0;
                        downfile.filepath = "";
                        downfile.filename = "";
                        // 如果数据库中没有，则先查询总块数和大小
                        DownloadBigFileDBWapper.getInstance().insertDownloadBigFile(downfile);
                    } else {
                        // If the info request fails, the error callback is invoked and the task
                        // returns.
                        if (DownloadFileActivity.this.callback != null)
                            DownloadFileActivity.this.callback.onError(0, "请检查网络连接");
                        return null;
                    }
                }

                // With a single block the whole file is streamed from the original URL, and
                // progress is computed from bytes read against size.
                if (downfile.blockcount == 1) {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet request = new HttpGet(params[0]);
                    HttpResponse response = client.execute(request);
                    // Any status other than 200 is treated as a network failure and the file is
                    // not touched.
                    if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                        if (DownloadFileActivity.this.callback != null)
                            DownloadFileActivity.this.callback.onError(0, "请检查网络连接");
                        return null;
                    }
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    if (is != null) {
                        // resolveDownloadFile throws IOException for names that escape the
                        // download directory. That exception reaches the Throwable catch, which
                        // reports a generic error.
                        file = resolveDownloadFile(name);
                        // An existing file with this name and the full size counts as already
                        // downloaded. Success is reported without fetching; a shorter file left
                        // from an earlier run is fetched again.
                        if (file.exists() && file.length() == downfile.fileSize) {
                            if (DownloadFileActivity.this.callback != null)
                                DownloadFileActivity.this.callback.onSuccess();
                            return "";
                        }
                        // Opening a FileOutputStream truncates any existing partial file, so the
                        // file is rewritten from the start.
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        // Reads in 10,240-byte chunks and writes each chunk straight to the file.
                        byte[] buf = new byte[10240];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            // Example: with size 102,400 and 20,480 bytes read, progress is 0.2
                            // and 20 is published. The size > 0 check avoids dividing by zero or
                            // by the -1 an unknown length gives.
                            if (size > 0) {
                                float progress = count / (float) size;
                                int progress100 = (int) (progress * 100);
                                publishProgress(progress100);
                            }
                            // Sleeping 100 ms after each chunk of at most 10,240 bytes limits the
                            // stream to roughly 100 KiB per second.
                            Thread.sleep(100);
                        }
                        // The stream is closed before success is reported, so the data is written
                        // out before the UI shares or opens the file.
                        fileOutputStream.close();
                        if (DownloadFileActivity.this.callback != null)
                            DownloadFileActivity.this.callback.onSuccess();
                        return "";
                    } else {
                        if (DownloadFileActivity.this.callback != null)
                            DownloadFileActivity.this.callback.onError(0, "请检查网络连接");
                        return null;
                    }

                } else if (downfile.blockcount > 1) {
                    file = resolveDownloadFile(name);
                    // An existing file is complete once the stored position is past the last
                    // block; before that it is what a stopped run left, and the download resumes.
                    if (file.exists() && downfile.blockpos >= downfile.blockcount) {
                        if (DownloadFileActivity.this.callback != null)
                            DownloadFileActivity.this.callback.onSuccess();
                        return "";
                    }

                    // Setting the file to its full length first lets each block be written at its
                    // own offset in any position. If that fails the task returns null without
                    // calling back.
                    boolean fileIsCreated = createFile(file, downfile.fileSize);
                    if (!fileIsCreated) return null;

                    RandomAccessFile randomAccessFile = null;
                    try {
                        randomAccessFile = new RandomAccessFile(file, "rw");
                        // Starts from the saved position rather than 0, so blocks already written
                        // by an earlier run are not downloaded again.
                        int blockpos = downfile.blockpos;
                        while (blockpos < downfile.blockcount) {
                            String fileurlStr = fileUrl.replace("http://" + ChatSDK.Instance().getServerIp() + ":55555", "");
                            // Block requests go to the chunk endpoint with the relative path and a
                            // zero-based chunk index, for example chunk=0 for the first block.
                            String downloadUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/dramero_admin/restapi/uploadfile/downloadFileBlock?fileUrl=" + fileurlStr + "&chunk=" + blockpos;

                            HttpClient client = new DefaultHttpClient();
                            HttpGet request = new HttpGet(downloadUrl);
                            HttpResponse response = client.execute(request);
                            if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                                // A failed block resets the saved position to 0, so the next
                                // attempt restarts the whole file rather than resuming.
                                DownloadBigFileDBWapper.getInstance().updateDownloadBigFileByUrl(fileUrl, 0);
                                if (DownloadFileActivity.this.callback != null)
                                    DownloadFileActivity.this.callback.onError(0, "请检查网络连接");
                                return null;
                            }
                            HttpEntity entity = response.getEntity();
                            InputStream is = entity.getContent();
                            if (is != null) {
                                // Reads at most 10 MiB (10,485,760 bytes), which matches the block
                                // size used for the offset below.
                                byte[] block = readStreamAsByteArray(is, 10 * 1024 * 1024);
                                // Block n starts at n × 10,485,760. For example, block 2 is
                                // written at byte 20,971,520. The cast to long keeps the product
                                // from overflowing int.
                                randomAccessFile.seek((long) blockpos * 10 * 1024 * 1024);
                                randomAccessFile.write(block, 0, block.length);
                                // The position is saved only after the block is written, so an
                                // interruption before this line fetches the same block again on
                                // resume.
                                DownloadBigFileDBWapper.getInstance().updateDownloadBigFileByUrl(fileUrl, blockpos + 1);
                                // Progress counts whole blocks. For example, with size 26,214,400
                                // (25 MiB), block 0 gives 10,485,760 / 26,214,400 = 0.4, published
                                // as 40.
                                float progress = (float) ((blockpos + 1) * (10 * 1024 * 1024)) / (float) size;
                                int progress100 = (int) (progress * 100);
                                publishProgress(progress100);
                            } else {
                                if (DownloadFileActivity.this.callback != null)
                                    DownloadFileActivity.this.callback.onError(0, "请检查网络连接");
                            }
                            // Moves to the next block. The loop ends once every block up to
                            // blockcount − 1 has been requested.
                            blockpos++;
                        }
                        if (DownloadFileActivity.this.callback != null)
                            DownloadFileActivity.this.callback.onSuccess();
                        return "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception during the block loop also resets the saved position to 0,
                        // then reports a network error.
                        DownloadBigFileDBWapper.getInstance().updateDownloadBigFileByUrl(fileUrl, 0);
                        if (DownloadFileActivity.this.callback != null)
                            DownloadFileActivity.this.callback.onError(0, "请检查网络连接");
                        return null;
                    } finally {
                        //关闭记录文件输出流
                        if (randomAccessFile != null) {
                            try {
                                randomAccessFile.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            // Reached after a caught Throwable, or when the block count is neither 1 nor above 1
            // (for example 0).
            if (DownloadFileActivity.this.callback != null)
                DownloadFileActivity.this.callback.onError(0, "请检查网络连接");
            return null;

        }

        /**
         * Nothing is done here, because doInBackground has already delivered the result through
         * the callback.
         */
        @Override
        protected void onPostExecute(String re) {

        }

        /**
         * Cancelling the task is reported as an error with the message "Cancelled", so the UI
         * deletes the partial file and closes.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (DownloadFileActivity.this.callback != null)
                DownloadFileActivity.this.callback.onError(0, "Cancelled");
        }

    }

    /**
     * Builds the target path by joining the directory string and the name directly, with no
     * separator added. It then rejects any name whose canonical path is not strictly inside that
     * directory.
     */
    private File resolveDownloadFile(String fileName) throws IOException {
        String dir = String.valueOf(com.dramero.util.FileUtils.getExistOrCreateFileDir());
        File target = new File(dir + fileName);
        String basePath = new File(dir).getCanonicalPath();
        // Example: "../a.pdf" resolves outside the directory and throws. An empty name resolves to
        // the directory itself, which lacks the trailing separator, so it also throws.
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    /**
     * Opens or creates the file and sets its length to fileSize, which extends or truncates it.
     * Returns true on success, or false after printing any exception. The file is closed in every
     * case.
     */
    public boolean createFile(File file, long fileSize) {
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            randomAccessFile.setLength(fileSize);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads the stream into memory until it ends or exactly maxSize bytes are collected, whichever
     * comes first. The result never exceeds maxSize. A null stream gives an empty array.
     */
    public byte[] readStreamAsByteArray(InputStream in, int maxSize) throws IOException {
        if (in == null)
            return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[READ_BUFFER_SIZE];
        int rc = 0;
        // Threshold for switching to exact-size reads. With maxSize 10,485,760 and a 1,024-byte
        // buffer, it is 10,484,736.
        int preMaxSize = maxSize - buff.length;
        while ((rc = in.read(buff)) != -1) {
            out.write(buff, 0, rc);
            // Below the threshold a full 1,024-byte read cannot pass maxSize. Once past the
            // threshold, the remaining reads are sized to the exact gap.
            if (out.size() > preMaxSize) {
                //if reached max size, finish reading
                if (out.size() != maxSize) {
                    // Example: at 10,485,000 bytes the buffer becomes 760 bytes, so the next read
                    // cannot overshoot maxSize.
                    buff = new byte[maxSize - out.size()];
                    while ((rc = in.read(buff)) != -1) {
                        out.write(buff, 0, rc);
                        if (out.size() == maxSize) {
                            break;
                        }
                        buff = new byte[maxSize - out.size()];
                    }
                }
                // Stops reading once the limit is reached, or when the stream ends during the
                // exact-size reads. Any bytes after maxSize stay unread in the stream.
                break;
            }
        }
        return out.toByteArray();
    }

    /**
     * Chunk size for readStreamAsByteArray. It also sets that method's threshold, maxSize minus
     * this value.
     */
    public static final int READ_BUFFER_SIZE = 1024;
}
