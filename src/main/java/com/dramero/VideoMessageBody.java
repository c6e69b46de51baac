/*
 * Represents a video chat message and moves its files. getContent serializes the remote addresses,
 * name and size for sending, and getBody4Record also keeps the local paths for the stored record.
 * setDownloadCallback starts a task that fetches the remote thumbnail into the image directory.
 * setUploadCallback starts a task that uploads the video, either in one POST or in resumable 10
 * MiB blocks tracked by MD5 through UploadBigFileDBWapper, and then the thumbnail. Both tasks
 * write their results back into localThumbnailUrl, remoteUrl and thumbnailUrl, so getContent sends
 * server addresses only after the upload has set them.
 */
package com.dramero;

import android.os.AsyncTask;

import com.dramero.bean.UploadBigFile;
import com.dramero.db.UploadBigFileDBWapper;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VideoMessageBody extends MessageBody {

    /**
     * Chunk length for uploads, 10 MiB or 10 485 760 bytes. A video of at most this size goes up
     * in one POST; a longer one goes up in blocks of this size, with a shorter last block.
     */
    private static int BlockSize = 10 * 1024 * 1024;
    /**
     * Buffer size for streamed reads and writes. readStreamAsByteArray also uses it to decide when
     * to switch to exact-length reads.
     */
    public static final int READ_BUFFER_SIZE = 1024;

    /**
     * Remote thumbnail address. Empty means none is known: setDownloadCallback then does nothing,
     * and the upload task uploads the local thumbnail.
     */
    private String thumbnailUrl = "";
    private String localThumbnailUrl = "";

    private String localUrl = "";
    /**
     * Server address of the video. When it is empty, the single-block upload path sends the file;
     * when it is set, the address is kept and the upload is not repeated.
     */
    private String remoteUrl = "";

    /**
     * Byte length passed to every constructor. Both serializers send it as a decimal string.
     */
    private Long size;
    private String name = "";

    private DownCallBack callback;
    private UploadCallBack uploadCallBack;


    /**
     * Constructor for an outgoing video. Only the local paths are set, and the remote ones stay
     * empty until the upload task fills them.
     */
    public VideoMessageBody(File file, String localThumbUrl, String name, long len) {
        localUrl = file.getAbsolutePath();
        localThumbnailUrl = localThumbUrl;
        this.name = name;
        this.size = len;
    }


    /**
     * Constructor for a received video. Only the remote addresses are set, and localThumbnailUrl
     * is filled later by the thumbnail download.
     */
    public VideoMessageBody(String remoteUrl, String remoteThumbUrl, String name, long len) {
        thumbnailUrl = remoteThumbUrl;
        this.remoteUrl = remoteUrl;
        this.name = name;
        this.size = len;
    }

    public VideoMessageBody(String localUrl, String remoteUrl, String localThumbUrl, String remoteThumbUrl,
                            String name, long len) {
        this.localUrl = localUrl;
        this.localThumbnailUrl = localThumbUrl;

        this.thumbnailUrl = remoteThumbUrl;
        this.remoteUrl = remoteUrl;

        this.name = name;
        this.size = len;
    }

    @Override
    public Message.Type getMessageBodyType() {
        return Message.Type.VIDEO;
    }

    /**
     * Fills obj for sending and leaves out the local paths. Only SIMPLE encrypts the body; every
     * other type ends with the plain object as body.
     */
    @Override
    public void getContent(Message.EncryptType t, JSONObject obj) {
        try {
            obj.put("type", "MsgBody");

            JSONObject contentJson = new JSONObject();
            contentJson.put("type", "VIDEO");
            contentJson.put("content", remoteUrl);
            contentJson.put("thumbnailUrl", thumbnailUrl);
            contentJson.put("name", name);
            contentJson.put("size", size.toString());

            if (t == Message.EncryptType.NOENCRYPT)
                obj.put("body", contentJson);
            if (t == Message.EncryptType.SIMPLE) {
                String json = contentJson.toString();
                obj.put("body", ChatSDK.Instance().encryptMessage(json));
            } else
                obj.put("body", contentJson);

        } catch (Throwable ex) {
        }
    }

    /**
     * Unlike getContent, this also stores localUrl and localThumbnailUrl. It returns an empty
     * string if building or encrypting throws.
     */
    @Override
    public String getBody4Record(Message.EncryptType e) {
        try {
            JSONObject contentJson = new JSONObject();
            contentJson.put("type", "VIDEO");
            contentJson.put("content", remoteUrl);
            contentJson.put("localUrl", localUrl);
            contentJson.put("thumbnailUrl", thumbnailUrl);
            contentJson.put("localThumbnailUrl", localThumbnailUrl);
            contentJson.put("name", name);
            contentJson.put("size", size.toString());

            if (e == Message.EncryptType.NOENCRYPT)
                return contentJson.toString();
            if (e == Message.EncryptType.SIMPLE) {
                String json = contentJson.toString();
                return ChatSDK.Instance().encryptMessage(json);
            } else
                return contentJson.toString();
        } catch (Throwable ex) {
        }
        return "";
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    // 获取本地文件路径
    public String getLocalUrl() {
        return this.localUrl;
    }

    // 设置本地路径
    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    /**
     * 获取缩略图本地地址
     *
     * @return
     */
    public String getLocalThumbUrl() {
        return this.localThumbnailUrl;
    }

    /**
     * 获取附件服务器地址
     *
     * @return 服务器上的地址
     */
    public String getRemoteUrl() {
        return this.remoteUrl;
    }


    // 获取视频文件长度
    public int getLength() {
        return size.intValue();
    }

    /**
     * The download starts only when a remote thumbnail address is known. With an empty address,
     * the callback is not stored and is never called.
     */
    public void setDownloadCallback(DownCallBack callback) {
        if (!this.thumbnailUrl.equals("")) {
            this.callback = callback;
            new VideoThumDownTask().execute(this.thumbnailUrl);
        }
    }


    public String getName() {
        return this.name;
    }

    /**
     * Attaches this body to the callback and then starts the upload at once. A null callback
     * throws at setMessageBody before any task runs.
     */
    public void setUploadCallback(UploadCallBack callback) {
        this.uploadCallBack = callback;
        this.uploadCallBack.setMessageBody(this);
        new VideoFileUploadTask().execute();

    }

    /**
     * 视频缩略图下载
     */
    class VideoThumDownTask extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... voiceUrl) {
            try {
                // The file name is the message name plus .jpg, appended directly to the directory
                // path.
                String filePath = FileUtils.getExistOrCreateImageDir();
                File imageDir = new File(filePath);
                String fileName = name + ".jpg";
                filePath = filePath + fileName;

                File tempFile = new File(filePath);
                // The name is refused with onError(-1, "") when its canonical path lands outside
                // the image directory, for example a name containing ../.
                if (!isInsideDir(imageDir, tempFile)) {
                    if (callback != null)
                        callback.onError(-1, "");
                    return "";
                }
                // An existing file is treated as an earlier complete download and reused without
                // any request. onSuccess is called here, on the background thread.
                if (tempFile.exists() == true) {
                    localThumbnailUrl = filePath;
                    if (callback != null)
                        callback.onSuccess();
                    return "";
                }

                HttpClient mclient = new DefaultHttpClient();
                HttpGet mget = new HttpGet(voiceUrl[0]);
                HttpResponse response = mclient.execute(mget);
                if (response.getStatusLine().getStatusCode() != 200)
                    throw new IOException("Unexpected status " + response.getStatusLine().getStatusCode());

                InputStream stream = response.getEntity().getContent();
                if (stream != null) {
                    // The download is written to a .tmp file and renamed only after the stream
                    // ends. This keeps a partial file from ever sitting at the final path, where
                    // the exists check above would reuse it.
                    File partFile = new File(filePath + ".tmp");
                    FileOutputStream fos = new FileOutputStream(partFile);

                    byte[] b = new byte[1024 * 10];
                    int seek = 0;
                    int j;
                    while ((j = stream.read(b)) != -1) {
                        fos.write(b, 0, j);
                        seek += j;
                        // Progress is measured against size, the length passed to the constructor.
                        // For example, 5 120 bytes read with a size of 10 240 publishes 50, and a
                        // size of 0 publishes nothing.
                        if (size > 0)
                            publishProgress((int) (((float) seek / (float) size) * 100));
                        // Each chunk of up to 10 KiB is followed by a 100 ms pause.
                        Thread.sleep(100);
                    }
                    fos.close();
                    if (!partFile.renameTo(tempFile))
                        throw new IOException("Rename failed");

                    localThumbnailUrl = filePath;

                    if (callback != null)
                        callback.onSuccess();
                } else
                    if (callback != null)
                        callback.onError(-1, "");

            } catch (Throwable ex) {
                // Every failure ends here with onError(-1, ""), including a non-200 status, a
                // failed rename and a cancelled sleep.
                if (callback != null)
                    callback.onError(-1, "");
                return "";
            }

            // The return value is not used, since onPostExecute does nothing.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Cancellation reports code 0, while failures report -1.
            if (callback != null)
                callback.onError(0, "Cancelled");
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (callback != null) {
                callback.onProgress(progress[0], "");
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }

    }

    /**
     * Appending the separator makes /data/img match /data/img/a.jpg but not /data/img2/a.jpg.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns up to len bytes, starting skip bytes into the stream. It reads full buffers until it
     * is within one buffer of len, then reads arrays exactly as long as the remainder, so for len
     * of at least 1024 the result never exceeds len. It returns fewer bytes when the stream ends
     * first, as for the last block of a file. For example, with len 10 485 760, 10 240 full reads
     * reach len exactly and the loop stops.
     */
    public byte[] readStreamAsByteArray(InputStream in, long skip, int len) throws IOException {

        if (in == null) return new byte[0];

        in.skip(skip);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] temp = new byte[READ_BUFFER_SIZE];
        int size = 0;
        // Once bos grows past pos, one more full buffer could carry it beyond len.
        int pos = len - temp.length;

        while ((size = in.read(temp)) != -1) {
            bos.write(temp, 0, size);
            if (bos.size() > pos) {
                if (bos.size() != len) {
                    temp = new byte[len - bos.size()];
                    while ((size = in.read(temp)) != -1) {
                        bos.write(temp, 0, size);
                        if (bos.size() == len) break;
                        temp = new byte[len - bos.size()];
                    }
                }
                break;
            }
        }

        temp = null;
        return bos.toByteArray();
    }

    class VideoFileUploadTask extends AsyncTask<String, Integer, String> {

        public VideoFileUploadTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... voiceUrl) {
            File fileThumb = new File(localThumbnailUrl);
            File filePcm = new File(localUrl);

            // Both files must exist, so a missing thumbnail fails the upload even when the video
            // is present. lenAll, their combined length, is the denominator of every progress
            // report. For example, a 3 MB video with a 1 MB thumbnail reports 75 once the video is
            // done.
            if (fileThumb.exists() && filePcm.exists()) {
                long lenAll = 0;

                long fileLen1 = fileThumb.length();
                long fileLen2 = filePcm.length();

                lenAll = fileLen1 + fileLen2;

                long readLen = 0;

                try {
                    // The video's MD5 keys the saved upload record. A later run over the same
                    // content finds that record and reuses its GUID and blockpos.
                    String md5 = DigestUtils.md5Hex(new FileInputStream(localUrl));
                    UploadBigFile uf = UploadBigFileDBWapper.getInstance().getUploadBigFileByHashCode(md5);
                    if (uf == null) {

                        uf = new UploadBigFile();
                        uf.hashcode = md5;
                        uf.filepath = localUrl;
                        uf.filename = filePcm.getName();
                        // Ceiling of lenAll / BlockSize. For example, 20 MiB gives 2 blocks and 20
                        // MiB + 1 byte gives 3. The count is based on the video alone, since
                        // the blocks are read only from the video.
                        uf.blockcount = (int) (fileLen2 / BlockSize + (((fileLen2 % BlockSize) > 0) ? 1 : 0));
                        uf.blockpos = 0;

                        // A GUID is requested for every new record, even a single-block one,
                        // although only the block requests send it.
                        String requestUrl1 = "restapi/uploadfile/getFileGUID";

                        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA(requestUrl1, new ArrayList<>(), false);
                        if (!state.state) {
                            uploadCallBack.onError(-1, "分配文件ID失败");
                            return "";
                        }
                        uf.guid = state.jsonObject.getString("obj");

                        UploadBigFileDBWapper.getInstance().insertUploadBigFile(uf);
                    }

                    // Zero blocks means the video file is empty.
                    if (uf.blockcount <= 0) {
                        uploadCallBack.onError(-1, "文件内容不存在");
                        return "";
                    } else if (uf.blockcount == 1) {
                        // A non-empty remoteUrl means the video is already on the server, so only
                        // its length is counted toward progress.
                        if (remoteUrl.equals("")) {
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

                                String fileName = filePcm.getName();
                                // 构造扩展名
                                String[] str_ = fileName.split("\\.");
                                // For example, clip.mp4 gives mp4 and clip gives an empty string.
                                String ext = str_.length > 1 ? str_[str_.length - 1] : "";

                                conn.setRequestProperty("ext", ext);
                                conn.setRequestProperty("id", FileUtils.genFileId());

                                OutputStream dos = null;

                                dos = conn.getOutputStream();

                                InputStream is = new FileInputStream(filePcm);
                                byte[] bytes = new byte[READ_BUFFER_SIZE];
                                int len = 0;
                                long seek = 0;

                                while ((len = is.read(bytes)) != -1) {
                                    dos.write(bytes, 0, len);
                                    seek += len;

                                    uploadCallBack.onProgress((int) ((100 * seek) / lenAll), "");
                                }

                                InputStream is_return = conn.getInputStream();
                                BufferedReader br = new BufferedReader(new InputStreamReader(is_return));
                                String inputLine = null;
                                String output = "";
                                while (((inputLine = br.readLine()) != null)) {
                                    output += inputLine;
                                }
                                conn.disconnect();

                                // The reply must carry errno 0, with the file's server address in
                                // data.
                                JSONObject jsonObj = new JSONObject(output);
                                if (jsonObj.getInt("errno") != 0) {
                                    uploadCallBack.onError(-1, "上传文件失败");
                                    return "";
                                } else {
                                    remoteUrl = jsonObj.getString("data");
                                    readLen += fileLen2;
                                }

                            } catch (Throwable ex) {
                                uploadCallBack.onError(-1, "上传文件失败");
                                return "";
                            }
                        } else {
                            readLen += fileLen2;
                        }
                    } else {
                        // The loop starts at the stored blockpos, so blocks acknowledged in an
                        // earlier run are skipped. A record whose blockpos already equals
                        // blockcount sends no block and leaves readLen at 0.
                        for (int i = uf.blockpos; i < uf.blockcount; i++) {
                            try {
                                // Each block uses its own connection. The guid, md5value, total
                                // chunk count and zero-based chunk index go in request headers,
                                // and the raw block bytes form the body.
                                URL url = new URL(ChatSDK.getHttpOABaseUrl() + "restapi/uploadfile/uploadFileBlock");
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                                conn.setDoOutput(true);
                                conn.setDoInput(true);
                                conn.setRequestMethod("POST");
                                conn.setUseCaches(false);
                                conn.setInstanceFollowRedirects(true);
                                conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
                                conn.setRequestProperty("Content-Type", "multpart/form-data;");

                                String fileName = filePcm.getName();

                                conn.setRequestProperty("guid", uf.guid);
                                conn.setRequestProperty("md5value", uf.hashcode);

                                conn.setRequestProperty("chunks", String.valueOf(uf.blockcount));
                                conn.setRequestProperty("chunk", String.valueOf(i));

                                conn.setRequestProperty("name", fileName);

                                OutputStream dos = null;
                                dos = conn.getOutputStream();

                                // The file is reopened for every block and positioned by skipping.
                                FileInputStream is = new FileInputStream(filePcm);

                                // The long cast keeps offsets past 2 GiB from overflowing int; for
                                // example, i = 205 gives 2 149 580 800.
                                byte[] byte1 = readStreamAsByteArray(is, (long) i * BlockSize, BlockSize);

                                dos.write(byte1, 0, byte1.length);

                                InputStream is_return = conn.getInputStream();
                                BufferedReader br = new BufferedReader(new InputStreamReader(is_return));
                                String inputLine = null;
                                String output = "";
                                while (((inputLine = br.readLine()) != null)) {
                                    output += inputLine;
                                }
                                conn.disconnect();

                                JSONObject jsonObj = new JSONObject(output);
                                int res = jsonObj.getInt("res");
                                // This endpoint signals success with res equal to 1, whereas the
                                // single-file endpoints use errno 0.
                                if (res != 1) {
                                    uploadCallBack.onError(-1, "上传文件失败");
                                    return "";
                                } else {
                                    // For example, the last block of a 25 MiB video has i = 2 and
                                    // holds 5 MiB, so readLen becomes 25 MiB.
                                    readLen = (long) i * BlockSize + byte1.length;
                                    uploadCallBack.onProgress((int) ((100 * (readLen)) / lenAll), "");
                                    // Each acknowledged block saves i + 1 as the next position,
                                    // and this is what lets a later run resume after it.
                                    UploadBigFileDBWapper.getInstance().updateUploadBigFileByHashCode(md5, i + 1);
                                }
                            } catch (Throwable ex) {
                                uploadCallBack.onError(-1, "上传文件失败");
                                return "";
                            }
                        }

                        // The extension keeps its dot and is lowercased. A name without a dot
                        // gives an empty extension.
                        String ext = filePcm.getName().lastIndexOf(".") < 0 ? "" : filePcm.getName().substring(filePcm.getName().lastIndexOf("."), filePcm.getName().length()).toLowerCase();
                        // For example, Clip.MP4 gives /file/bigfile/<guid>.mp4. The address is
                        // built locally from the GUID and is not read from any reply.
                        remoteUrl = "/file/bigfile/" + uf.guid + ext;
                    }
                } catch (Exception ex) {
                    // Reached by failures outside the per-request handlers, such as reading the
                    // file for its MD5 or a GUID reply without obj.
                    uploadCallBack.onError(-1, "文件上传失败");
                    return "";
                }

                // 传输缩略图
                if (thumbnailUrl.equals("")) {
                    // Runs only when no thumbnail address is known yet. An address that is already
                    // set is kept, and the video alone then decides success.
                    try {
                        URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadImg.action");
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestMethod("POST");
                        conn.setUseCaches(false);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
                        conn.setRequestProperty("Content-Type", "multpart/form-data;");

                        // The thumbnail is always sent with the extension jpg, whatever its file
                        // name is.
                        String ext = "jpg";

                        conn.setRequestProperty("ext", ext);
                        conn.setRequestProperty("id", FileUtils.genFileId());

                        OutputStream dos = null;

                        dos = conn.getOutputStream();

                        InputStream is = new FileInputStream(fileThumb);
                        byte[] bytes = new byte[READ_BUFFER_SIZE];
                        int len = 0;
                        // 进度接着视频文件已上传的长度计算
                        long seek = readLen;

                        while ((len = is.read(bytes)) != -1) {
                            dos.write(bytes, 0, len);
                            seek += len;

                            uploadCallBack.onProgress((int) ((100 * seek) / lenAll), "");
                        }

                        InputStream is_return = conn.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is_return));
                        String inputLine = null;
                        String output = "";
                        while (((inputLine = br.readLine()) != null)) {
                            output += inputLine;
                        }
                        conn.disconnect();

                        JSONObject jsonObj = new JSONObject(output);
                        if (jsonObj.getInt("errno") != 0) {
                            uploadCallBack.onError(-1, "上传文件失败");
                            return "";
                        } else {
                            // The returned address replaces the empty thumbnailUrl, so getContent
                            // sends it from now on.
                            thumbnailUrl = jsonObj.getString("data");
                        }

                    } catch (Throwable ex) {
                        uploadCallBack.onError(-1, "上传文件失败");
                        return "";
                    }
                }

                // Reached only after the video, and the thumbnail when it was needed, have both
                // been accepted.
                uploadCallBack.onSuccess();

            } else {
                uploadCallBack.onError(-1, "文件不存在");
            }
            return "";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Also reports code 0 on cancellation, the same as the download task.
            if (uploadCallBack != null)
                uploadCallBack.onError(0, "Cancelled");
        }

        /**
         * Left empty because this task reports progress to uploadCallBack directly from the
         * background thread, not through publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {

        }

    }
}
