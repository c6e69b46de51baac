/*
 * Voice message body that serializes its metadata to JSON for sending or storage and moves the
 * audio between local disk and server. Setting an upload callback starts a background task that
 * POSTs the local file unless remoteUrl is already set, then stores the URL the server returns.
 * Setting a download callback starts a task that fetches remoteUrl into the voice directory and
 * then sets localUrl. The inner tasks read and write the outer fields localUrl, remoteUrl, name
 * and length, and report through whichever callback started them.
 */
package com.dramero;

import android.os.AsyncTask;

import com.dramero.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VoiceMessageBody extends MessageBody {
	
	private String localUrl = "";
	private String remoteUrl = "";
	private String name = "";
	private int time = 0;
	private Long length;
	private DownCallBack downloadCallback;

	private DownCallBack callback;
	private UploadCallBack uploadCallBack;
	
	/**
	 * Built from a recorded file: remoteUrl stays empty, which makes the upload task send the
	 * file.
	 */
	public VoiceMessageBody(File localFile, long size, int time){
		this.localUrl = localFile.getAbsolutePath();
		this.name = localFile.getName();
		this.length = size;
		this.time = time;
	}
	/**
	 * Built from a received message: localUrl stays empty until a download fills it.
	 */
	public VoiceMessageBody(String remoteUrl, String name, long size, int time){
		this.remoteUrl = remoteUrl;
		this.name = name;
		this.length = size;
		this.time = time;
	}
	public VoiceMessageBody(String localUrl, String remoteUrl, String name, long size, int time){
		this.localUrl = localUrl;
		this.remoteUrl = remoteUrl;
		this.name = name;
		this.length = size;
		this.time = time;
	}

	public String getName(){
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public void getContent(Message.EncryptType type, JSONObject obj) {
		try {
			obj.put("type", "MsgBody");
			JSONObject jobj = new JSONObject();
			jobj.put("type", "VOICE");
			jobj.put("content", this.remoteUrl);
			jobj.put("name", this.name);
			// length is a Long, so this line and getLength need it non-null; every constructor
			// sets it.
			jobj.put("size", this.length.toString());
			jobj.put("time", this.time);
			if (type == Message.EncryptType.NOENCRYPT) {
				obj.put("body", jobj);
			}
			if (type == Message.EncryptType.SIMPLE) {
				String jstr = jobj.toString();
				jstr = ChatSDK.Instance().encryptMessage(jstr);
				obj.put("body", jstr);
			} else {
				obj.put("body", jobj);
			}
		} catch (Throwable e) {
		}
	}
	@Override
	public String getBody4Record(Message.EncryptType type) {
		try{
			JSONObject jobj = new JSONObject();
			jobj.put("type", "VOICE");
			jobj.put("content", this.remoteUrl);
			jobj.put("localUrl", this.localUrl);
			jobj.put("name", this.name);
			jobj.put("size", this.length.toString());
			jobj.put("time", this.time);
			if (type == Message.EncryptType.NOENCRYPT) {
				return jobj.toString();
			}
			if (type == Message.EncryptType.SIMPLE) {
				String jstr = jobj.toString();
				jstr = ChatSDK.Instance().encryptMessage(jstr);
				return jstr;
			} else {
				return jobj.toString();
			}
		}catch(Throwable e){}
		return "";
	}
	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.VOICE;
	}
	public String getLocalUrl(){
		return localUrl;
	}
	public String getRemoteUrl(){
		return remoteUrl;
	}
	public void setLocalUrl(String urlString) {
		this.localUrl = urlString;
	}
	
	public long getLength(){
		return this.length;
	}
	public int getTime(){
		return this.time;
	}
	/**
	 * Runs the upload off the main thread; the callback calls made in doInBackground, including
	 * onProgress, run on the worker thread rather than the UI thread.
	 */
	class VoiceFileUploadTask extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected String doInBackground(String... params) {
			File file = new File(localUrl);
			// A missing local file ends the task with an error and no upload attempt.
			if(!file.exists()) {
				uploadCallBack.onError(-1, "文件不存在");
				return "";
			}
		    long length = file.length();    //获取文件大小  
			    // A non-empty remoteUrl means the file was already uploaded, so the task skips
			    // straight to onSuccess.
			    if(remoteUrl.equals("")){	//没上传过
					String result = "";
					try{
						URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setDoOutput(true);  
				        conn.setDoInput(true);  
				        conn.setRequestMethod("POST");  
				        conn.setUseCaches(false);  
				        conn.setInstanceFollowRedirects(true);
				        conn.setRequestProperty("Cookie", "JSESSIONID="+COMMON_DATA.strCookie);
				        conn.setRequestProperty("Content-Type", "multpart/form-data;");
				        // The extension is the text after the last dot: "a.b.amr" gives "amr", and
				        // a name without a dot sends an empty ext header.
				        String[] fileNames = file.getName().split("\\.");
				        String ext = "";
				        if(fileNames.length > 1){
				        	ext = fileNames[fileNames.length - 1];
				        }
				        conn.setRequestProperty("ext", ext);
				        conn.setRequestProperty("id", FileUtils.genFileId());
				        OutputStream os  = conn.getOutputStream();  
				        FileInputStream fis = new FileInputStream(file);  
				          
				        byte[] data = new byte[1024];  
				        int len = 0;  
				        long total = 0;
				        while ((len=fis.read(data))!=-1){  
				            os.write(data, 0, len);
				            total += len;
				            // Percent is integer division over the file size: with 2048 bytes, the
				            // first 1024-byte chunk reports 50. An empty file never enters the
				            // loop, so no division by zero occurs.
				            uploadCallBack.onProgress((int) (total * 100 / length), "");
				        }
				        InputStream is = conn.getInputStream();  
				        BufferedReader bReader = new BufferedReader(new InputStreamReader(is));  
				        String line = null;  
				        while ((line=bReader.readLine())!=null)  
				        {     
				            result += line;  
				        }  
				        conn.disconnect();
				        
						// The response must be JSON with errno 0 and the file URL in data;
						// anything else, including a parse failure caught below, reports the same
						// upload error.
						JSONObject jObject = new JSONObject(result);
						int errno = jObject.getInt("errno");
						if(errno != 0 ){
							uploadCallBack.onError(-1, "上传文件失败");
							return "";
						}else{
							// Writing remoteUrl here makes later getContent calls send the server
							// URL and makes a repeat upload skip the transfer.
							remoteUrl = jObject.getString("data");
						}
					}catch(Throwable e){
						uploadCallBack.onError(-1, "上传文件失败");
						return "";
					}
				}else{
				    file.length();
				}
			  
			uploadCallBack.onSuccess();
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (uploadCallBack != null) {
				uploadCallBack.onError(0, "Cancelled");
			}
		}
		
	}
	class VoiceDownTask extends AsyncTask<String,Integer,String >{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			try{
				String storage = FileUtils.getExistOrCreateVoiceDir();
				String fullName = storage + "" + name;
				File file = new File(fullName);
				// The canonical-path check rejects a name such as "../x" that would resolve
				// outside the voice directory.
				if(!isInsideDir(new File(storage), file)){
					throw new IOException("Invalid voice file name");
				}
				// A file already present under that name is reused without downloading; a download
				// is written to a temporary file and renamed only once it is complete.
				if(file.exists()){
					localUrl = fullName;
					return "";
				}
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse httpResponse = client.execute(httpGet);
				if(httpResponse.getStatusLine().getStatusCode() != 200){
					throw new IOException("Unexpected status " + httpResponse.getStatusLine().getStatusCode());
				}
				InputStream is = httpResponse.getEntity().getContent();
				// With a null content stream nothing is written and localUrl is left unchanged,
				// yet the task still returns "" and reports success.
				if (is != null) {	
					File tmpFile = new File(fullName + ".tmp");
					FileOutputStream fos = new FileOutputStream(tmpFile);
					byte[] buffer = new byte[10 * 1024];	
					int count = 0;
					int readCount = 0;
					while (true) {
						readCount = is.read(buffer);
						if (readCount == -1) {
							break;
						}
						fos.write(buffer, 0, readCount);
						count += readCount;
						// Progress uses the declared size from the outer length field, not the
						// response; a zero size publishes nothing. Example: with length 20480, a
						// first full 10240-byte read gives 50.
						if(length > 0)
							publishProgress((int)((float)count / (float)length * 100));
						// Each chunk waits 100 ms, and reads return at most 10240 bytes, so a 100
						// KB file takes at least about a second.
						Thread.sleep(100);
					}
					fos.close();
					if(!tmpFile.renameTo(file)){
						throw new IOException("Rename failed");
					}
					
					localUrl = fullName;
				}
				return "";
				
			}catch(Throwable e){
				// After an error doInBackground returns null, so onPostExecute skips onSuccess.
				if(callback != null) 
					callback.onError(-1, "");
			}
			return null;
			
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread with the value given to publishProgress.
			if(callback != null) 
				callback.onProgress(values[0], "");
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			if(callback != null && result != null) 
				callback.onSuccess();
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (callback != null) {
				callback.onError(0, "Cancelled");
			}
		}
		
	}

	/**
	 * Appends a separator before comparing, so a directory "/a/voice" does not accept
	 * "/a/voice2/x" through a plain prefix match.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Each call starts a new download task for remoteUrl; the new callback replaces the earlier
	 * one, and any task still running also reads that field.
	 */
	public void setDownloadCallback(DownCallBack callback) {
		if(this.remoteUrl != null) {
			this.callback = callback;
			VoiceDownTask voiceDownTask = new VoiceDownTask();
			voiceDownTask.execute(this.remoteUrl);
		}
	}
	/**
	 * The callback must be non-null; it is given this body before the upload task starts, and each
	 * call starts another task.
	 */
	public void setUploadCallback(UploadCallBack uploadCallBack) {
		this.uploadCallBack = uploadCallBack;
		this.uploadCallBack.setMessageBody(this);
		VoiceFileUploadTask task = new VoiceFileUploadTask();
		task.execute();
	}
}
