/*
 * Downloads one remote file into the image directory under a given name and reports progress,
 * success or failure to a DownCallBack. startDownload stores the callback and runs an AsyncTask.
 * Its background step reuses an existing local file; otherwise it fetches the URL with an HTTP
 * GET, streams the body into a .tmp file while publishing percentages, and then renames that file
 * into place. On success, localUrl is set to the final path.
 */
package com.dramero.util;

import android.os.AsyncTask;

import com.dramero.DownCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownload {
    private String remoteUrl = "";
    private String localUrl = "";
    private String name = "";
    /**
     * Expected byte length used for progress. Zero or a negative value disables progress reports.
     */
    private Long size;
    private DownCallBack downCallback;

    public FileDownload(String url, String name, Long size) {
        this.size = size;
        remoteUrl = url;
        this.name = name;
    }

    /**
     * Resolves both paths canonically and walks the file's ancestors looking for the base
     * directory. A name whose ".." segments lead outside the directory therefore returns false. An
     * empty dir is treated as the current directory.
     */
    private static boolean isInsideDir(String dir, File file) throws IOException {
        File base = new File(dir.isEmpty() ? "." : dir).getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        while (parent != null) {
            if (parent.equals(base))
                return true;
            parent = parent.getParentFile();
        }
        return false;
    }

    public void startDownload(DownCallBack cb) {
        // Without a callback nothing is started, so every download has a listener.
        if (cb == null)
            return;

        downCallback = cb;
        new FileDownloadTask().execute(remoteUrl);
    }

    class FileDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Cancellation is reported with code 0, unlike the -1 used for every other failure.
            if (downCallback != null)
                downCallback.onError(0, "Cancelled");
        }

        /**
         * Runs on a worker thread, so onSuccess and onError are called off the UI thread, while
         * progress reaches the callback on the UI thread through onProgressUpdate. The return
         * value goes unused because onPostExecute is empty.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                // 本地已存在则直接使用
                String dir = FileUtils.getExistOrCreateImageDir();
                // The directory path ends with a slash, so name is appended directly. If the
                // directory could not be made, dir is "" and the path is just name, checked
                // against ".".
                String localPath = dir + name;
                final File file = new File(localPath);
                if (!isInsideDir(dir, file)) {
                    if (downCallback != null)
                        downCallback.onError(-1, "");
                    return null;
                }
                // An existing file counts as complete without contacting the server.
                if (file.exists()) {
                    localUrl = localPath;
                    if (downCallback != null)
                        downCallback.onSuccess();

                    return "";
                }

                // 下载网络文件
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(params[0]);
                HttpResponse response = client.execute(request);
                int status = response.getStatusLine().getStatusCode();
                // Any status outside 200-299 fails before any file is created.
                if (status < 200 || status >= 300) {
                    if (downCallback != null)
                        downCallback.onError(-1, "");
                    return null;
                }
                HttpEntity entity = response.getEntity();

                // 获取输入流
                InputStream is = entity.getContent();
                if (is != null) {
                    File tmp = new File(localPath + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmp);

                    // 写入文件
                    byte[] buffer = new byte[10 * 1024];
                    int count = 0;
                    int len = 0;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                        len += count;
                        if(size > 0) {
                            // Example: with size 20480, after a first read of 10240 bytes the
                            // value is 10240 / 20480 * 100 = 50.
                            Integer prg = (int) (len / (float) size * 100);
                            publishProgress(prg);
                        }

                        // Pauses 100 ms per read. When every read fills the 10 KB buffer, this
                        // caps throughput at about 100 KB per second.
                        Thread.sleep(100);
                    }
                    // Not reached if a read throws; a partial download stays in the temporary
                    // file and is never taken for the complete one.
                    fos.close();
                    // If the rename fails, the .tmp file is left where it is.
                    if (!tmp.renameTo(file)) {
                        if (downCallback != null)
                            downCallback.onError(-1, "");
                        return null;
                    }

                    localUrl = localPath;
                    if (downCallback != null)
                        downCallback.onSuccess();

                } else {
                    if (downCallback != null)
                        downCallback.onError(-1, "");
                }

                return null;
            } catch (Throwable t) {
                if (downCallback != null)
                    downCallback.onError(-1, "");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (downCallback != null)
                downCallback.onProgress(values[0], "");
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }
}
