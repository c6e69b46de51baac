/*
 * Plays a chat video, downloading it first when no local copy exists. onCreate reads the message
 * and file details from the Intent and opens the player at once if the local file is present;
 * otherwise downloadVideo runs VideoDownTask, which reports through the DownCallBack held in the
 * callback field. The task asks the server for the file size and block count, keeps a resumable
 * record per URL in the big-file table, and fetches the whole file or numbered 10 MiB blocks.
 * After a successful download the message's local URL is saved to the chat record and the player
 * is opened.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.DownCallBack;
import com.dramero.Message;
import com.dramero.VideoMessageBody;
import com.dramero.bean.DownloadBigFile;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.DownloadBigFileDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.shortvedio.activity.FullScreenActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 下载并显示本地视频
 */
public class ShowVideoActivity extends BaseActivity {
	private static final String TAG = "ShowVideoActivity";
	/**
	 * Chunk size used by readStreamAsByteArray for every read except the final partial reads of a
	 * block.
	 */
	public static final int READ_BUFFER_SIZE = 1024;
	private RelativeLayout loadingLayout;
	private ProgressBar progressBar;
	/**
	 * Set by setDownloadCallback and read by VideoDownTask's UI-thread callbacks; null means the
	 * task reports to no one.
	 */
	private DownCallBack callback;
	/**
	 * May be replaced by VideoDownTask on its background thread with the path it resolves from
	 * name; onSuccess and onError then use that value.
	 */
	private String localFilePath;
	private String remoteUrl;
	/**
	 * Expected size taken from the Intent, used only for progress percentages; the server's
	 * fileSize drives allocation and the completion check.
	 */
	private Long size;
	private String name;
	/**
	 * msgId, conversationId and conversationType locate the chat message whose local URL is
	 * updated once the file is on disk.
	 */
	String msgId;
	String conversationId;
	ChatType conversationType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before super.onCreate and setContentView, or
		// Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.showvideo_activity);
		loadingLayout = (RelativeLayout) this.findViewById(R.id.loading_layout);
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		msgId = getIntent().getExtras().getString("msgId");
		conversationId = getIntent().getExtras().getString("conversationId");
		// The type arrives as an enum ordinal and defaults to Chat, so the sender and this enum
		// must agree on ordering.
		conversationType = ChatType.values()[getIntent().getIntExtra("conversationType", ChatType.Chat.ordinal())];
		localFilePath = getIntent().getStringExtra("localpath");
		String url = getIntent().getStringExtra("remotepath");
		String secret = getIntent().getStringExtra("secret");
		name = getIntent().getStringExtra("name");
		// The size extra must be a decimal string; a missing or malformed value makes parseLong
		// throw and onCreate fails.
		size = Long.parseLong(getIntent().getStringExtra("size"));
		// A local copy that already exists is played without any size check or message update.
		if (!TextUtils.isEmpty(localFilePath)) {
			File file = new File(localFilePath);
			if (file.exists()) {
				Intent intent = new Intent(this, com.cytenix.chatoa4government.shortvedio.activity.FullScreenActivity.class);
				intent.putExtra("url", localFilePath);
				intent.putExtra("title", name);
				startActivity(intent);
				finish();
				return;
			}
		}
		// With no usable remote URL the screen stays open and nothing is started.
		if (TextUtils.isEmpty(url) || url.equals("null"))
			return;
		Map<String, String> headers = new HashMap<String, String>();
		if (!TextUtils.isEmpty(secret)) {
			headers.put("share-secret", secret);
		}
		downloadVideo(url, headers);
	}

	/**
	 * Creates TCXLIFE/OA/video/ under the app's external files directory one level at a time and
	 * returns the video path for name, or "" if a directory can't be made or the name escapes the
	 * folder. Both branches do the same work, so the result depends only on name.
	 */
	public String getLocalFilePath(String remoteUrl)
	{
		String tcxPath="";
		if(remoteUrl.contains("/"))
		{
			tcxPath=ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath() + "/TCXLIFE";
			File tcxFile=new File(tcxPath);
			if (!tcxFile.exists()) {
				if (!tcxFile.mkdir()) {
					return "";
				}
			}
			String oaPath=tcxPath+"/OA";
			File oaFile=new File(oaPath);
			if (!oaFile.exists()) {
				if (!oaFile.mkdir()) {
					return "";
				}
			}
			String audioPath=oaPath+"/video/";
			File audioFile = new File(audioPath);
			if (!audioFile.exists())
			{
				if(!audioFile.mkdir())
					return "";
			}
			String path = pathInFolder(audioPath, name);
			return path == null ? "" : path;

		}else
		{
			tcxPath=ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath() + "/TCXLIFE";
			File tcxFile=new File(tcxPath);
			if (!tcxFile.exists()) {
				if (!tcxFile.mkdir()) {
					return "";
				}
			}
			String oaPath=tcxPath+"/OA";
			File oaFile=new File(oaPath);
			if (!oaFile.exists()) {
				if (!oaFile.mkdir()) {
					return "";
				}
			}
			String audioPath=oaPath+"/video/";
			File audioFile = new File(audioPath);
			if (!audioFile.exists())
			{
				if(!audioFile.mkdir())
					return "";
			}
			String path = pathInFolder(audioPath, name);
			return path == null ? "" : path;
		}
	}

	/**
	 * Returns folder + fileName only when its canonical form lies strictly inside the canonical
	 * folder. For example a fileName of "../x" resolves outside and gives null, as does an
	 * IOException while resolving.
	 */
	private static String pathInFolder(String folder, String fileName) {
		String path = folder + fileName;
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (target.startsWith(base + File.separator))
				return path;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * finish() removes this screen so Back from the player does not return to the loading view.
	 */
	private void showLocalVideo(String localFile) {
		Intent intent = new Intent(this, com.cytenix.chatoa4government.shortvedio.activity.FullScreenActivity.class);
		intent.putExtra("url", localFile);
		intent.putExtra("title", name);
		startActivity(intent);
		finish();
	}

	/**
	 * Falls back to a path derived from name when the Intent gave none. An existing file here is
	 * accepted as complete by existence alone, unlike the length check in the task.
	 */
	private void downloadVideo(String url, Map<String, String> headers) {
		if (TextUtils.isEmpty(localFilePath))
			localFilePath = getLocalFilePath(url);
		File file = new File(localFilePath);
		if (file.exists()) {
			if (!StringUtils.isEmpty(msgId) )
			{
				Message message = ChatSDK.Instance().getConversation(conversationId, conversationType).getMessage(msgId);
				if(message != null && message.getType() == Message.Type.VIDEO)
				{
					((VideoMessageBody)(message.getBody())).setLocalUrl(localFilePath);
				    try {
				    	if(conversationType==ChatType.GroupChat)
				    		ChatRecordWapper.getInstance().insertGroupRecordByUserName(conversationId, message);
				    	else
				    		ChatRecordWapper.getInstance().insertRecordByUserName(conversationId, message);
					} catch (Exception e) {
					}
				}
			}
			showLocalVideo(localFilePath);
			return;
		}

		// The loading overlay stays visible until onSuccess or until onError finishes the
		// activity.
		loadingLayout.setVisibility(View.VISIBLE);
		DownCallBack onDownloadListener = new DownCallBack() {
			@Override
			public void onSuccess() {
				// AsyncTask already calls these on the UI thread, so runOnUiThread runs the
				// Runnable immediately.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						progressBar.setProgress(0);
						showLocalVideo(localFilePath);
					}
				});
			}

			@Override
			public void onProgress(final int progress, String status) {
				Log.d("ease", "video progress:" + progress);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
			}

			@Override
			public void onError(int code, String message) {
				Log.e("###", "offline file transfer error:" + message);
				// Deletes whatever is at localFilePath, including a partly written single-block
				// file or a preallocated multi-block file.
				File file = new File(localFilePath);
				if (file.exists()) {
					file.delete();
				}
				Toast.makeText(ShowVideoActivity.this, getResources().getString(R.string.Failed_to_download_file) + message, Toast.LENGTH_SHORT).show();
				finish();
			}
		};

		remoteUrl = url;
		setDownloadCallback(url, localFilePath, onDownloadListener);
	}
	
	/**
	 * Only url reaches the task; the target path is resolved again inside the task from name. Each
	 * call starts a new task.
	 */
	public void setDownloadCallback(String url,String savedFile,DownCallBack callback) {
		this.callback = callback;
		VideoDownTask down = new VideoDownTask();
		down.execute(url);
	}
	
	/**
	 * 分块下载文件
	 */
	class VideoDownTask extends AsyncTask<String, Integer, String> {
		public VideoDownTask() {
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				String remoteurl = urls[0];
				// A stored record for this URL carries blockpos, so a later run resumes instead of
				// starting over.
				DownloadBigFile downinfo = DownloadBigFileDBWapper.getInstance().getDownloadBigFileByUrl(remoteurl);
				if (downinfo == null ) {
					downinfo = new DownloadBigFile();
					downinfo.url = remoteurl;
					
					String fileurl=remoteurl.replace("http://"+ChatSDK.Instance().getServerIp()+":55555", "");
                
 					List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
					nvps.add(new BasicNameValuePair("fileUrl",fileurl));
					
					HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/uploadfile/getDownloadFileInfo", 
							nvps, false);
					
					// If the info request fails, null is returned, and onPostExecute reports an
					// error.
					if(!state.getState())
						return null;
					JSONObject result = state.jsonObject;
				
					
					JSONObject obj = result.getJSONObject("obj");
					// These values come from the info response and are stored with blockpos 0; a
					// missing key throws a JSONException that the outer catch turns into null.
					Long filesize = obj.getLong("fileSize");
					int blockcount = obj.getInt("fileBlockCount");
					downinfo.fileSize=filesize;
					downinfo.blockcount=blockcount;
					downinfo.blockpos=0;
					downinfo.filepath="";
					downinfo.filename="";
					DownloadBigFileDBWapper.getInstance().insertDownloadBigFile(downinfo);
				}

				// A blockcount of zero or less matches neither branch and ends in a null result.
				if(downinfo.blockcount==1)      //只有一块，整体下载
				{
					String tcxPath="";
					tcxPath=ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath() + "/TCXLIFE";
					File tcxFile=new File(tcxPath);
					if (!tcxFile.exists()) {
						if (!tcxFile.mkdir()) {
							return null;
						}
					}
					String oaPath=tcxPath+"/OA";
					File oaFile=new File(oaPath);
					if (!oaFile.exists()) {
						if (!oaFile.mkdir()) {
							return null;
						}
					}
					String videoPath=oaPath+"/video/";
					File videoFile = new File(videoPath);
					if (!videoFile.exists())
					{
						if(!videoFile.mkdir())
							return null;
					}
					String localFile = pathInFolder(videoPath, name);
					if (localFile == null)
						return null;
					localFilePath = localFile;
					File file = new File(localFile);
					// An existing file counts as already downloaded only when its length matches
					// the server's file size.
					if(file.exists() && file.length() == downinfo.fileSize)
					{
						if (!StringUtils.isEmpty(msgId))
						{
							Message message = ChatSDK.Instance().getConversation(conversationId, conversationType).getMessage(msgId);
							if(message != null && message.getType() == Message.Type.VIDEO)
							{
								((VideoMessageBody)(message.getBody())).setLocalUrl(localFilePath);
								try {
									if(conversationType==ChatType.GroupChat)
										ChatRecordWapper.getInstance().insertGroupRecordByUserName(conversationId, message);
									else
										ChatRecordWapper.getInstance().insertRecordByUserName(conversationId, message);
								} catch (Exception e) {
								}
							}
							return "";
						}else
						{
							return "";
						}
					}
					
					HttpGet get = new HttpGet(urls[0]);
					HttpClient client = new DefaultHttpClient();
					// The single-block case fetches the original URL directly, not the block
					// endpoint.
					HttpResponse response = client.execute(get);
					if(response.getStatusLine().getStatusCode()!=200)
						return null;
					InputStream is = response.getEntity().getContent();
					if(is!=null)
					{
						FileOutputStream fos = new FileOutputStream(file);
						byte[] buffer=new byte[10*1024];
						int count=0;
						int total=0;
						// Each read writes up to 10 KiB. Progress is total/size*100, so 5 MiB of a
						// 10 MiB size gives 50. The loop pauses 100 ms after every read.
						while((count=is.read(buffer))!=-1)
						{
							fos.write(buffer,0,count);
							total+=count;
							if(size>0)
								publishProgress((int)(((float)total/size)*100)); 
							Thread.sleep(100);
						}
						// A null content stream skips the return below, so the method falls
						// through to null.
						fos.close();
						if (!StringUtils.isEmpty(msgId))
						{
							Message message = ChatSDK.Instance().getConversation(conversationId, conversationType).getMessage(msgId);
							if(message != null && message.getType() == Message.Type.VIDEO)
							{
								((VideoMessageBody)(message.getBody())).setLocalUrl(localFilePath);
								try {
									if(conversationType==ChatType.GroupChat)
										ChatRecordWapper.getInstance().insertGroupRecordByUserName(conversationId, message);
									else
										ChatRecordWapper.getInstance().insertRecordByUserName(conversationId, message);
								} catch (Exception e) {
								}
							}
						}
						return "";
					}
				} else if (downinfo.blockcount > 1) {
					
					String tcxPath="";
					tcxPath=ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath() + "/TCXLIFE";
					File tcxFile=new File(tcxPath);
					if (!tcxFile.exists()) {
						if (!tcxFile.mkdir()) {
							return null;
						}
					}
					String oaPath=tcxPath+"/OA";
					File oaFile=new File(oaPath);
					if (!oaFile.exists()) {
						if (!oaFile.mkdir()) {
							return null;
						}
					}
					String videoPath=oaPath+"/video/";
					File videoFile = new File(videoPath);
					if (!videoFile.exists())
					{
						if(!videoFile.mkdir())
							return null;
					}
					
					String localFile = pathInFolder(videoPath, name);
					if (localFile == null)
						return null;
					localFilePath = localFile;
					File file = new File(localFile);
					// A missing file is preallocated to the server's fileSize and the resume point
					// is reset. An existing file keeps blockpos, so earlier blocks stay in place.
					if(!file.exists())
					{
						downinfo.blockpos=0;
						boolean b=createFile(file, downinfo.fileSize);
						if(!b)
							return null;
					}
					
					RandomAccessFile ramf=null;
				    try {
				    	 ramf=new RandomAccessFile(file,"rw");
				    	 // blockpos counts finished blocks: a value of 3 means blocks 0–2 are on
				    	 // disk and the loop starts at block 3.
				    	 for(int i=downinfo.blockpos;i<downinfo.blockcount;i++)
				    	 {
				    		 String fileurl=remoteurl.replace("http://"+ChatSDK.Instance().getServerIp()+":55555", "");
				    		 // Each block is requested by its zero-based chunk index from the
				    		 // block download endpoint.
				    		 String url = "http://"+ChatSDK.Instance().getServerIp()+":55555/dramero_admin/restapi/uploadfile/downloadFileBlock?fileUrl="+fileurl+"&chunk="+i;
				    		 HttpGet get = new HttpGet(url);
				    		 HttpClient client = new DefaultHttpClient();
				    		 HttpResponse resp = client.execute(get);
				    		 if(resp.getStatusLine().getStatusCode()!=200)
				    		 	return null;
				    		 InputStream is = resp.getEntity().getContent();
				    		 if(is!=null)
				    		 {
				    			 // Reads at most 10 MiB per block, matching the seek stride below.
				    			 byte[] bytes = readStreamAsByteArray(is,10*1024*1024);
				    			 // Block i starts at i*10485760, so block 3 is written at
				    			 // 31457280; the long cast keeps the offset from overflowing.
				    			 ramf.seek((long) i*10*1024*1024);
				    			 ramf.write(bytes,0,bytes.length);
				    			 // The record is advanced only after the block is written, so an
				    			 // interrupted run refetches at most the block in progress.
				    			 DownloadBigFileDBWapper.getInstance().updateDownloadBigFileByUrl(remoteurl, i+1);
				    			 // Progress is 10 MiB times the finished block count over size.
				    			 // With a 25 MiB size it reports 40 after block 0 and 80 after
				    			 // block 1.
				    			 publishProgress((int)(( ( (float)(10485760*(i+1))/size ) )*100)); 
				    		 }
				    	 }
				    	 
				    } catch (Exception e) {
				    	e.printStackTrace();
				    	return null;
				    }finally
				    {
				    	try {
				    		if(ramf!=null)
				    			ramf.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
				    if(!StringUtils.isEmpty(msgId))
					{
						Message message = ChatSDK.Instance().getConversation(conversationId, conversationType).getMessage(msgId);
						if(message != null && message.getType() == Message.Type.VIDEO)
						{
							((VideoMessageBody)(message.getBody())).setLocalUrl(localFilePath);
							try {
								if(conversationType==ChatType.GroupChat)
									ChatRecordWapper.getInstance().insertGroupRecordByUserName(conversationId, message);
								else
									ChatRecordWapper.getInstance().insertRecordByUserName(conversationId, message);
								} catch (Exception e) {
								}
						}
					}
					return "";
					
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (callback != null) {
				callback.onProgress(values[0], "");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (callback != null) {
				if (result == null)
					callback.onError(0, "请检查网络连接");
				else
					callback.onSuccess();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (callback != null)
				callback.onError(0, "Cancelled");
		}
	}
	
	/**
	 * setLength sizes the file to its full length so blocks can be written at any offset in any
	 * order; returns false if opening or sizing fails.
	 */
	public boolean createFile(File file,long sizes)
	{
		RandomAccessFile ra=null;
		try {
			  ra=new RandomAccessFile(file, "rw");
			  ra.setLength(sizes);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally
		{
			if(ra!=null)
				try {
					ra.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return true;
	}
	
	/**
	 * Returns at most len bytes, fewer if the stream ends first. It reads 1024-byte chunks while
	 * at most len-1024 bytes are held, then reads into buffers sized to exactly the remainder.
	 * With len 10485760 the total therefore stops at 10485760 and never passes it.
	 */
	public byte[] readStreamAsByteArray(InputStream is,int len) throws IOException{
        if(is==null)
            return new byte[0];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int n;
        int outlen=len-READ_BUFFER_SIZE;
        while((n=is.read(buffer))!=-1){
            byteArrayOutputStream.write(buffer,0,n);
            // Before this write the total was at most len-1024, so one 1024-byte chunk cannot push
            // it past len.
            if(byteArrayOutputStream.size()>outlen)
            {
               if(byteArrayOutputStream.size()!=len)
               {
            	   int newoutlen=len-byteArrayOutputStream.size();
                   buffer=new byte[newoutlen];
                   while((n=is.read(buffer))!=-1){
                	   byteArrayOutputStream.write(buffer,0,n);
                	   if(byteArrayOutputStream.size()==len)
                		   break;
                       else
                       {
                    	   newoutlen=len-byteArrayOutputStream.size();
                    	   buffer=new byte[newoutlen];
                       }
                   }
               }
               break;
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

	@Override
	public void onBackPressed() {
		finish();
	}

}
