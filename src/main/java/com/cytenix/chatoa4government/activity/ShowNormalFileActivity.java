/*
 * Shows a file attached to a chat message. The message body comes from the launching Intent, and
 * its remote URL is downloaded on an AsyncTask. On success the activity opens the saved file and
 * finishes; on error it deletes the file, shows a toast and finishes. The task first looks up or
 * registers a download record holding size and block count. It then fetches either the whole file
 * in one GET or numbered blocks written at fixed offsets, saving the next block index after each
 * block so a later run resumes there. The task and the UI share the fields file, body, callback,
 * name and size.
 */
package com.cytenix.chatoa4government.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wr.ui.FileUtils;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.DownCallBack;
import com.dramero.FileMessageBody;
import com.dramero.Message;
import com.dramero.bean.DownloadBigFile;
import com.dramero.db.DownloadBigFileDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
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

public class ShowNormalFileActivity extends BaseActivity {
	/**
	 * Chunk size for the first read loop of readStreamAsByteArray.
	 */
	public static final int READ_BUFFER_SIZE = 1024;
    private ProgressBar progressBar;
    private DownCallBack callback;
    private File file;
    private FileMessageBody body;
    String conversationId;
    ChatType conversationType;
    private String remoteUrl;
    String msgId;
    /**
     * Taken from the message body: name becomes the local file name and size is the divisor for
     * progress percentages.
     */
    String name;
    Long size;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_file);
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        FileMessageBody fileBody = getIntent().getParcelableExtra("msgbody");
        msgId = this.getIntent().getExtras().getString("msgId");
        conversationId = this.getIntent().getExtras().getString("conversationId");
        // The conversation type arrives as an enum ordinal; Chat is used when the extra is absent.
        conversationType = ChatType.values()[getIntent().getIntExtra("conversationType", ChatType.Chat.ordinal())];

        this.body = fileBody;
        name = fileBody.getFileName();
        size = fileBody.getFileSize();

        // The download starts at once, and onSuccess and onError are called from the background
        // thread, so each callback posts its UI work with runOnUiThread.
        this.setDownloadCallback(fileBody.getRemoteUrl(), new DownCallBack() {
        	@Override
    		public void onSuccess() {
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					FileUtils.openFile(file, ShowNormalFileActivity.this);
    					finish();
    				}
    			});
    		}

    		@Override
    		public void onProgress(final int progress, String status) {
        		runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					progressBar.setProgress(progress);
    				}
    			});
    		}
    		@Override
    		public void onError(int error, final String msg) {
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					// 删除当前文件
    					if(file!=null && file.exists() && file.isFile())
    					{
    						file.delete();
    					}
    					// The error text is appended to the localized failure prefix, for example
    					// the prefix followed by Cancelled when the task is cancelled.
    					String failuploaded = getResources().getString(R.string.Failed_to_download_file);			
    					Toast.makeText(ShowNormalFileActivity.this, failuploaded + msg, Toast.LENGTH_SHORT).show();
    					finish();
    				}
    			});
    		}
        });

	}
    
    public void setDownloadCallback(String remoteUrl, DownCallBack cb) {
		this.remoteUrl = remoteUrl;
		// A null URL starts no task and leaves callback unset, so nothing calls finish.
		if(remoteUrl!=null)
		{
			callback = cb;
			
			FileDownTask fileDownTask = new FileDownTask();
			fileDownTask.execute(remoteUrl);
		}
	}
    
    /**
     * Creates or resizes the file to exactly size bytes so blocks can later be written at any
     * offset. Returns false and prints the stack trace on any failure, and closes the handle in
     * every case.
     */
    public boolean createFile(File file, long size) {
		RandomAccessFile localFile = null;

		try {
			localFile = new RandomAccessFile(file, "rw");
			try {
				localFile.setLength(size);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (localFile != null) {
				try {
					localFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Reduces the name to its last path component, for example a/b/report.pdf becomes report.pdf.
     * A bare . or .. becomes _ or __, so the result cannot name the current or parent directory.
     */
    private String localFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		String base = new File(fileName).getName();
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}
    
    /**
     * Reads at most length bytes. Plain 1024-byte reads run until the total passes length minus
     * 1024, so it never exceeds length. From then on each read asks only for the exact remainder,
     * until length is reached or the stream ends. A null stream gives an empty array.
     */
    public byte[] readStreamAsByteArray(InputStream in, int length) throws IOException {
		if (in == null) {
			return new byte [0];
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[READ_BUFFER_SIZE];

		int len = 0;
		int n = length - READ_BUFFER_SIZE;
		while ((len = in.read(buffer)) != -1) {
			output.write(buffer, 0, len);
			if(output.size()>n)
			{
				if(output.size()!=length)
				{
					byte[] buffer2 = new byte[length - output.size()];
					while ((len = in.read(buffer2)) != -1) {
						output.write(buffer2, 0, len);
						if(output.size()==length)
						{
							break;
						}
						buffer2 = new byte[length - output.size()];
					}
				}
				break;
			}
		}
		return output.toByteArray();
	}
    
    /**
     * Runs the download off the UI thread and reports only through callback; onPostExecute ignores
     * the returned String.
     */
    class FileDownTask extends AsyncTask<String, Integer, String>{
		
		public FileDownTask(){};
		
		@Override
		protected void onPreExecute() {
		}

		//后台线程执行
		@Override
		protected String doInBackground(String ... params) {
			try {
				String downloadfileurl = params[0];
				// A stored record for this URL keeps the block count and the index of the next
				// block to fetch, which lets a multi-block download resume.
				DownloadBigFile downFile = DownloadBigFileDBWapper.getInstance().getDownloadBigFileByUrl(downloadfileurl);
				if(downFile == null)
				{
					downFile = new DownloadBigFile();
					downFile.url = downloadfileurl;
					// get download block count 
					String fileUrl = downloadfileurl.replace("http://"+ChatSDK.Instance().getServerIp()+":55555", "");
					
					// Asks the server for size and block count, passing the URL with the server
					// prefix removed.
					List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
					params2.add(new BasicNameValuePair("fileUrl", fileUrl));
					HttpRequestionState hrs = HTTPUtil.HTTPRequstionWrapper4OA("restapi/uploadfile/getDownloadFileInfo", params2, false);
					if(hrs.getState())
					{
						JSONObject reqData = hrs.jsonObject.getJSONObject("obj");
						Long fileSize = reqData.getLong("fileSize");
						int blockCount = reqData.getInt("fileBlockCount");
						
						downFile.fileSize = fileSize;
						downFile.blockcount = blockCount;
						// A new record starts at block 0 with empty path and name.
						downFile.blockpos = 0;
						downFile.filepath = "";
						downFile.filename = "";
						DownloadBigFileDBWapper.getInstance().insertDownloadBigFile(downFile);
					}
					else
					{
						if(callback!=null)
						{
							callback.onError(0, "请检查网络连接");
						}
						return null;
					}
				}
				
				// With a single block the original URL is fetched in one GET.
				if(downFile.blockcount==1)
				{
					//只有一块时直接整体下载
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(params[0]);
					HttpResponse response = client.execute(get);
					if(response.getStatusLine().getStatusCode()!=200)
					{
						if(callback!=null)
						{
							callback.onError(0, "请检查网络连接");
						}
						return null;
					}
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					if (is != null) {    
						String filename = localFileName(name);  
						String androidFileDir = com.dramero.util.FileUtils.getExistOrCreateFileDir();
						String filepath = androidFileDir+filename;
						
						file = new File(filepath);
						// A file with this name and the full size is reused without downloading;
						// success is reported only when the stored message can be found and
						// updated.
						if (file.exists() && file.length() == downFile.fileSize){   
							body.setLocalUrl(filepath);
							if(!StringUtils.isEmpty(msgId))
							{
								Message oldmessage = ChatSDK.Instance().getConversation(conversationId, conversationType).getMessage(msgId);
								if(oldmessage!=null && oldmessage.getType()==Message.Type.FILE)
								{
									FileMessageBody fileBody = (FileMessageBody) oldmessage.getBody();
									fileBody.setLocalUrl(filepath);
									
									if(callback!=null)
									{
										callback.onSuccess();
									}
									return "";
								}
							}
							
							// Reached when no message id is set, or the message is missing or is
							// not a file; the reused file then still ends in onError.
							if(callback!=null)
	    					{
	    						callback.onError(0, "请检查网络连接");
	    					}
	    					return "";
						}
						else
						{
							// Otherwise the local file is overwritten from the start.
							FileOutputStream fileOutputStream = new FileOutputStream(file);
							byte[] buf = new byte[10240];
							int ch = -1;
							int count = 0;
							while ((ch = is.read(buf)) != -1) {        
								fileOutputStream.write(buf, 0, ch);        
								count += ch;   
								// Progress is count over size, e.g. 5120 of 10240 bytes gives 50.
								// With size 0 nothing is published, which avoids dividing by zero.
								if(size>0)
								{
									publishProgress((int) ((count / (float) size) * 100));  
								}
								// Each read is followed by a 100 ms pause, so with 10240-byte
								// reads a 1 MB file takes at least about 10 seconds.
								Thread.sleep(100);
							}        
							fileOutputStream.close();      
						}
						body.setLocalUrl(filepath);
						if(!StringUtils.isEmpty(msgId))
						{
							Message oldmessage = ChatSDK.Instance().getConversation(conversationId, conversationType).getMessage(msgId);
							if(oldmessage!=null && oldmessage.getType()==Message.Type.FILE)
							{
								FileMessageBody fileBody = (FileMessageBody) oldmessage.getBody();
								fileBody.setLocalUrl(filepath);
								
								if(callback!=null)
								{
									callback.onSuccess();
								}
								return "";
							}
						}
						// Without a matching stored file message the download is kept but neither
						// callback fires.
						return null;
					}
					if(callback!=null)
					{
						callback.onError(0, "请检查网络连接");
					}
					return null;
				}
				else {
					// A block count of 0 or less skips this branch and reaches the onError after
					// the outer try.
					if(downFile.blockcount>1)
					{
						String filename = localFileName(name);  
						String androidFileDir = com.dramero.util.FileUtils.getExistOrCreateFileDir();
						String filepath = androidFileDir+filename;
						
						file = new File(filepath);
						// An existing file keeps the stored block position. A missing file
						// restarts at block 0 and is preallocated to full size; if that fails the
						// task ends with no callback.
						if (!file.exists()){
							downFile.blockpos = 0;
							DownloadBigFileDBWapper.getInstance().updateDownloadBigFileByUrl(downloadfileurl, 0);
							boolean r = createFile(file, downFile.fileSize);
							if(!r)
							{
								return null;
							}
						}

						RandomAccessFile localFile = null;    
						try {
							localFile = new RandomAccessFile(file, "rw");
							// 从上次记录的块位置继续分块下载
							for(int i=downFile.blockpos; i<downFile.blockcount; i++)
							{
								// Each block is requested by its zero-based index as chunk.
								String fileUrl = downloadfileurl.replace("http://"+ChatSDK.Instance().getServerIp()+":55555", "");
								
								String url = "http://" + ChatSDK.Instance().getServerIp() + ":55555"+
											"/dramero_admin/restapi/uploadfile/downloadFileBlock"
											+ "?fileUrl=" + fileUrl + "&chunk="+i;
				            	
				            	HttpClient client1 = new DefaultHttpClient();
								HttpGet get1 = new HttpGet(url);
								HttpResponse response1 = client1.execute(get1);
								if(response1.getStatusLine().getStatusCode()!=200)
								{
									if(callback!=null)
									{
										callback.onError(0, "请检查网络连接");
									}
									return null;
								}
								HttpEntity entity = response1.getEntity();
								InputStream is = entity.getContent();
								if (is != null) {  
									// Blocks are taken as 10 MiB: up to 10485760 bytes are read
									// and written at offset i times that, so block 2 starts at
									// byte 20971520.
									byte[] data = readStreamAsByteArray(is, 10*1024*1024);
									localFile.seek((long) i*10*1024*1024);
									localFile.write(data, 0, data.length);

									// The next index is saved only after the block is written, so
									// a restart repeats at most the block that was in progress.
									DownloadBigFileDBWapper.getInstance().updateDownloadBigFileByUrl(downloadfileurl, i+1);
									// Assumes full 10 MiB blocks, e.g. index 0 of a 25 MiB file
									// gives 10485760 / 26214400 * 100 = 40.
									int percent = (int) ((float) ((i+1)*(10*1024*1024)) / (float) size * 100);
									publishProgress(percent);  
								}
							}
							
							// Success is reported only when the stored message exists and is a
							// file. Otherwise control falls through to the onError at the end of
							// doInBackground.
							body.setLocalUrl(filepath);
							if(!StringUtils.isEmpty(msgId))
							{
								Message oldmessage = ChatSDK.Instance().getConversation(conversationId, conversationType).getMessage(msgId);
								if(oldmessage!=null && oldmessage.getType()==Message.Type.FILE)
								{
									FileMessageBody fileBody = (FileMessageBody) oldmessage.getBody();
									fileBody.setLocalUrl(filepath);
									
									if(callback!=null)
									{
										callback.onSuccess();
									}
									return "";
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							if(callback!=null)
							{
								callback.onError(0, "请检查网络连接");
							}
							return null;
						}
						finally {
							if (localFile != null) {
								try {
									localFile.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if(callback!=null)
			{
				callback.onError(0, "请检查网络连接");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer ... progress) {
			if(callback!=null)
			{
				// Runs on the UI thread with the values passed to publishProgress.
				callback.onProgress(progress[0], "");  
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(callback!=null)
			{
				// Cancellation is reported as an error, so the activity deletes file if present
				// and finishes.
				callback.onError(0, "Cancelled");
			}
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
}
