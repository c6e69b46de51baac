/*
 * Represents an image chat message. It holds the paths and URLs of a full image and its thumbnail,
 * both on this device and on the server, plus the file name and byte size. Building from a File
 * writes a rotated, downsampled JPEG thumbnail into the image directory. setUploadCallback then
 * starts a background task that posts the thumbnail and a compressed copy of the original, and
 * stores the URLs the server returns. The two download setters start tasks that fetch the remote
 * thumbnail or image into the image directory and record the local paths, while getContent and
 * getBody4Record serialize the fields to JSON, optionally encrypted, for sending and for storage.
 */
package com.dramero;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dramero.util.FileUtils;
import com.dramero.util.ImageUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ImageMessageBody extends MessageBody 
{
	private String localUrl = "";
	private String remoteUrl = "";
	private String thumbnailUrl = "";
	private String localThumbnailUrl = "";
	/**
	 * Byte length of the original image; the download tasks divide by it to compute progress, and
	 * both JSON forms write it as a string.
	 */
	private Long size;
	private String name = "";
	/**
	 * Set by the download setters just before they start a task; each task reads this field when
	 * it reports, so a later setter call replaces the listener that a running task reports to.
	 */
	private DownCallBack callback;
	private DownCallBack thumbCallback;
	private UploadCallBack uploadCallBack;
	
	public ImageMessageBody(File image)
	{
		// Any failure here, including a decode or write error, is swallowed; localThumbnailUrl
		// then stays empty, and the upload task reports that the file does not exist.
		try
		{
			localUrl = image.getAbsolutePath();
			name = image.getName();
			size = image.length();
			
			String localdir = FileUtils.getExistOrCreateImageDir();
			// The timestamp gives each constructed body a new thumbnail file rather than
			// overwriting an earlier one, unless two are made in the same millisecond.
			File thumbFile = new File(localdir, "thimage" + System.currentTimeMillis() + ".jpg");
			
			BitmapFactory.Options opts = ImageUtils.getBitmapOptions(localUrl);
			// The options come back from a bounds-only read; clearing this flag makes the next
			// decode return pixels, scaled down by the sample size that
			// ImageUtils.calculateInSampleSize2Width derives from those bounds and 200.
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = ImageUtils.calculateInSampleSize2Width(opts, 200);
			Bitmap bmp = BitmapFactory.decodeFile(localUrl, opts);
			// Rotates the bitmap by the degree ImageUtils.readPictureDegree reads from the file,
			// before the thumbnail is written.
			bmp = ImageUtils.rotatingImageView(ImageUtils.readPictureDegree(localUrl), bmp);
			
			FileOutputStream fOut = new FileOutputStream(thumbFile);
			
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.close();
			
			// Recycling releases the bitmap's pixel memory at once instead of waiting for
			// collection.
			if(bmp != null) {
				bmp.recycle();
				System.gc();
			}
			
			localThumbnailUrl = thumbFile.getAbsolutePath();
		}
		catch(Throwable t)
		{
			
		}
	}
	
	/**
	 * Leaves localUrl and localThumbnailUrl empty; the download setters fill them once the files
	 * are fetched.
	 */
	public ImageMessageBody(String thumbUrl, String remoteUrl, String name, long size)
	{
		this.thumbnailUrl = thumbUrl;
		this.remoteUrl = remoteUrl;
		this.name = name;
		this.size = size;
	}
	
	/**
	 * Takes every field that getBody4Record writes, so a stored record can rebuild the full body.
	 */
	public ImageMessageBody(String localUrl, String remoteUrl, String localThUrl, String remoteThUrl, String name, long size)
	{
		this.localUrl = localUrl;
		this.remoteUrl = remoteUrl;
		this.localThumbnailUrl = localThUrl;
		this.thumbnailUrl = remoteThUrl;
		this.name = name;
		this.size = size;
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * Resolves both paths canonically and rejects any file that lies outside dir. The separator is
	 * appended so a sibling with the same prefix fails: with dir /img, /img/a.jpg passes, while
	 * /imgs/a.jpg and /img/../x.jpg (canonical /x.jpg) throw IOException.
	 */
	private static File fileInDir(String dir, String path) throws IOException
	{
		File file = new File(path);
		String base = new File(dir).getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		if(!file.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid file name");
		return file;
	}
	public Long getSize()
	{
		return size;
	}
	
	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.IMAGE;
	}

	/**
	 * Puts the body under "body" of the outgoing message. For SIMPLE the JSON text goes through
	 * ChatSDK encryptMessage; every other type, NOENCRYPT included, ends with the plain JSON
	 * object. Only the remote URLs are sent, never the local paths, and an exception leaves
	 * whatever was already put in message.
	 */
	@Override
	public void getContent(Message.EncryptType type, JSONObject message) 
	{
		try
		{
			message.put("type", "MsgBody");
			
			JSONObject json = new JSONObject();
			json.put("type", "IMAGE");
			json.put("content", remoteUrl);
			json.put("thumbnailUrl", thumbnailUrl);
			json.put("name", name);
			json.put("size", size.toString());
			if(type == Message.EncryptType.NOENCRYPT)
				message.put("body", json);
			
			if(type == Message.EncryptType.SIMPLE) {
				String msg = json.toString();
				message.put("body", ChatSDK.Instance().encryptMessage(msg));
			} else {
				message.put("body", json);
			}
		}
		catch(Throwable t)
		{
			
		}
	}

	/**
	 * The stored form adds the two local paths to the sent fields; SIMPLE returns the encrypted
	 * text, any other type the plain JSON text, and any exception yields an empty string.
	 */
	@Override
	public String getBody4Record(Message.EncryptType type) 
	{
		try
		{
			
			JSONObject json = new JSONObject();
			json.put("type", "IMAGE");
			json.put("content", remoteUrl);
			json.put("localUrl", localUrl);
			json.put("thumbnailUrl", thumbnailUrl);
			json.put("localThumbnailUrl", localThumbnailUrl);
			json.put("name", name);
			json.put("size", size.toString());
			if(type == Message.EncryptType.NOENCRYPT)
				return json.toString();
			
			if(type == Message.EncryptType.SIMPLE) {
				String msg = json.toString();
				return ChatSDK.Instance().encryptMessage(msg);
			} else {
				return json.toString();
			}			
		}
		catch(Throwable t)
		{
			
		}
		return "";
	}

	public String getLocalUrl()
	{
		return localUrl;
	}
	
	public void setLocalUrl(String url)
	{
		this.localUrl = url;
	}

	public String getRemoteUrl()
	{
		return remoteUrl;
	}
	
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
	
	public void setThumbnailUrl(String url)
	{
		this.thumbnailUrl = url;
	}
	
	public String getLocalThumbnailUrl()
	{
		return localThumbnailUrl;
	}
	
	public void setLocalThumbnailUrl(String url)
	{
		this.localThumbnailUrl = url;
	}
	
	/**
	 * Starts the thumbnail download only when a remote thumbnail URL is known; with an empty one
	 * the callback is not stored and is never called.
	 */
	public void setDownloadImageThumbCallback(DownCallBack cb)
	{
		if(!thumbnailUrl.equals("")) {
			thumbCallback = cb;
			new ThumImageFileTask().execute(new String[]{ thumbnailUrl });
		}
	}
	
	/**
	 * Unlike the thumbnail setter, this checks only for null, so an empty remoteUrl still starts a
	 * task.
	 */
	public void setDownloadImageCallback(DownCallBack cb)
	{
		if(remoteUrl != null)
		{
			callback = cb;
			new ImageFileTask().execute(new String[]{ remoteUrl });
		}
	}
	
	/**
	 * Fetches the remote thumbnail into the image directory as "thimage" plus the name, reusing an
	 * existing file without any request. It calls thumbCallback directly from the background
	 * thread, whereas ImageFileTask routes progress and success through the UI-thread hooks.
	 */
	class ThumImageFileTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... url) {
			try
			{
				String localdir = FileUtils.getExistOrCreateImageDir();
				// Plain concatenation: no separator is inserted between localdir and the file
				// name.
				String path = localdir + "thimage" + name;

				// Rejects a name that would resolve outside the image directory, such as one with
				// ../ segments.
				File file = fileInDir(localdir, path);
				if(file.exists())
				{
					localThumbnailUrl = path;
					if(thumbCallback != null) {
						thumbCallback.onSuccess();
					}
					
					return "";
				}
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(url[0]);
				HttpResponse httpResponse = httpClient.execute(getRequest);
				// A non-200 reply goes to the catch below and is reported as onError(-1).
				if(httpResponse.getStatusLine().getStatusCode() != 200)
					throw new IOException("Unexpected status " + httpResponse.getStatusLine().getStatusCode());
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				if(inputStream != null)
				{
			        FileOutputStream fOut = new FileOutputStream(file);
			        byte[] buffer = new byte[10 * 1024];
			        int iLen = 0;
			        int total = 0;
			        // On any read or write failure the partial file is closed and deleted before
			        // rethrowing, so the exists() check above never treats a truncated file as
			        // cached.
			        try {
			        while((iLen = inputStream.read(buffer)) != -1)
			        {
			            fOut.write(buffer,0,iLen);
			            total += iLen;
			            // The percentage is measured against the full image's size, not the
			            // thumbnail's: 5120 bytes read with size 10240 reports 50.
			            if(size > 0 && thumbCallback != null)
			            	thumbCallback.onProgress((int)(total * 100 / size), "");
			            
			            // Each chunk of up to 10 KB is followed by a 100 ms pause, so a 1 MB
			            // download takes at least about ten seconds.
			            Thread.sleep(100);
			        }
			        } catch(Throwable e) { fOut.close(); file.delete(); throw e; }
			        
			        fOut.close();
			        
			        // The path is set only after the file is closed, so it never points at a
			        // partially written thumbnail.
			        localThumbnailUrl = path;
			        if(thumbCallback != null) {
			        	thumbCallback.onSuccess();
			        }
				}
			}
			catch(Throwable t)
			{
				if(thumbCallback != null)
					thumbCallback.onError(-1, "");
			}
			
			// The return value is not used: onPostExecute does nothing, and the callbacks have
			// already fired.
			return null;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			if(thumbCallback != null)
				thumbCallback.onError(0, "Cancelled");
		}

		@Override
		protected void onPostExecute(String result) 
		{
			
		}

		@Override
		protected void onPreExecute() 
		{

		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{

		}
	}
	
	/**
	 * Uploads the thumbnail, then a compressed copy of the original, to uploadImg.action, and
	 * skips each step whose remote URL is already set. Every outcome goes to uploadCallBack, which
	 * is called without null checks.
	 */
	class ImageFileUploadTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... url) {
			try
			{			
				File fileThum = new File(localThumbnailUrl);
				File fileOrigin = new File(localUrl);
				if(!fileThum.exists() || !fileOrigin.exists()) {
					uploadCallBack.onError(-1, "文件不存在");
					return "";
				}
				
				// progress covers the thumbnail plus the original
				long fileTotal = fileThum.length() + fileOrigin.length();
				// Starting at the thumbnail's length when it is already uploaded keeps the
				// percentage on the same scale as a full run.
				long process = 0;
				if(!thumbnailUrl.equals("")) {
					process = fileThum.length();
				} else {		
					// upload the thumbnail first
					String str = ChatSDK.getHttpBaseUrl() + "app/uploadImg.action";
					URL uri = new URL(str);
					HttpURLConnection http = (HttpURLConnection)uri.openConnection();
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setRequestMethod("POST");
					http.setUseCaches(false);
					http.setInstanceFollowRedirects(true);
					// Sends the session id held in COMMON_DATA.strCookie as the JSESSIONID cookie.
					http.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
					http.setRequestProperty("Content-Type", "multpart/form-data;");
					String[] ext = fileOrigin.getName().split("\\.");
					// The extension header comes from the original's name even for the thumbnail:
					// photo.JPEG sends jpg, a.png sends png, and a name without a dot sends png.
					String strExt = ext.length > 1 ? ext[ext.length - 1] : "png";
					http.setRequestProperty("ext", (strExt.equalsIgnoreCase("JPEG") ? "jpg" : strExt));
					http.setRequestProperty("id", FileUtils.genFileId());

					OutputStream writer = http.getOutputStream();

		            InputStream fIn = new FileInputStream(fileThum);
		            byte[] buffer = new byte[1024];
		            int iLen = 0;
		            while((iLen = fIn.read(buffer)) != -1)
		            {
		            	writer.write(buffer, 0, iLen);
		            	process += iLen;
		    			// Example: a 20 KB thumbnail and a 980 KB original give fileTotal 1000 KB,
		    			// so the thumbnail alone reaches 2%.
		    			uploadCallBack.onProgress((int)(process * 100 / fileTotal), "");
		            }
		            
		            // Reading the response completes the request; the lines are joined without
		            // line breaks and parsed as JSON, where errno 0 means success and data holds
		            // the stored URL.
		            InputStream reader = http.getInputStream();
					BufferedReader bf = new BufferedReader(new InputStreamReader(reader));
					String receive = "";
					String temp = "";
					while ((temp = bf.readLine()) != null) {
						receive += temp;
					}
					http.disconnect();
					JSONObject reply = new JSONObject(receive);
					int iCode = reply.getInt("errno");
					if(iCode == 0)
					{
						thumbnailUrl = reply.getString("data");
					}
					else
					{
						uploadCallBack.onError(-1, "上传文件失败");
						return "";
					}
				}
				
				// An existing remoteUrl skips this step, and the original's bytes are then not
				// added to process.
				if(remoteUrl.equals("")) {
					// then the compressed original image
					String str = ChatSDK.getHttpBaseUrl() + "app/uploadImg.action";
					URL uri = new URL(str);
					HttpURLConnection http = (HttpURLConnection)uri.openConnection();
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setRequestMethod("POST");
					http.setUseCaches(false);
					http.setInstanceFollowRedirects(true);
					http.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
					http.setRequestProperty("Content-Type", "multpart/form-data;");
					String[] ext = fileOrigin.getName().split("\\.");
					String strExt = ext.length > 1 ? ext[ext.length - 1] : "png";
					http.setRequestProperty("ext", (strExt.equalsIgnoreCase("JPEG") ? "jpg" : strExt));
					http.setRequestProperty("id", FileUtils.genFileId());

					// The compressed bytes are sent, not the file, while fileTotal counts the
					// file's length: 300 KB of compressed data after the 20 KB thumbnail above
					// ends at 32%.
					ByteArrayOutputStream baos = ImageUtils.getImage2SizeCompress2Output(localUrl);
					if(baos == null)
					{
						uploadCallBack.onError(-1, "上传文件失败");
						return "";
					}
					OutputStream writer = http.getOutputStream();
					ByteArrayInputStream fIn = new ByteArrayInputStream(baos.toByteArray());
		            byte[] buffer = new byte[1024];
		            int iLen = 0;
		            while((iLen = fIn.read(buffer)) != -1)
		            {
		            	writer.write(buffer, 0, iLen);
		            	process += iLen;
		    			uploadCallBack.onProgress((int)(process * 100 / fileTotal), "");
		            }
		            
		            InputStream reader = http.getInputStream();
					BufferedReader bf = new BufferedReader(new InputStreamReader(reader));
					String receive = "";
					String temp = "";
					while ((temp = bf.readLine()) != null) {
						receive += temp;
					}
					http.disconnect();
					baos.reset();
					
					JSONObject reply = new JSONObject(receive);
					int iCode = reply.getInt("errno");
					if(iCode != 0)
					{
						uploadCallBack.onError(-1, "上传文件失败");
						return "";
					}
					else
					{
						remoteUrl = reply.getString("data");
					}
				} else {
					fileOrigin.length();
				}
				
				// Reached once both URLs are set, whether uploaded now or already present.
				uploadCallBack.onSuccess();
			}
			catch(Throwable t)
			{
				// Any exception, such as a network failure or a malformed reply, ends as this
				// single error.
				uploadCallBack.onError(-1, "上传文件失败");
			}
			
			return "";
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			if(uploadCallBack != null)
				uploadCallBack.onError(0, "Cancelled");
		}

		@Override
		protected void onPostExecute(String result) 
		{
			
		}

		@Override
		protected void onPreExecute() 
		{

		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{

		}
	}
	
	/**
	 * Stores the callback, hands it this body, and starts the upload at once; a null callback
	 * throws here before any task starts.
	 */
	public void setUploadCallback(UploadCallBack cb)
	{
		uploadCallBack = cb;
		uploadCallBack.setMessageBody(this);
		new ImageFileUploadTask().execute(new String[]{});
	}
	
	/**
	 * Downloads the full image into the image directory under its name and records localUrl. It
	 * returns "" on success or when the file already exists, and null on failure or a null stream;
	 * onPostExecute uses that to decide whether to report success.
	 */
	class ImageFileTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... url) {
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(url[0]);
				HttpResponse httpResponse = httpClient.execute(getRequest);
				if(httpResponse.getStatusLine().getStatusCode() != 200)
					throw new IOException("Unexpected status " + httpResponse.getStatusLine().getStatusCode());
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				if(inputStream != null)
				{
					// The cache check comes after the request is made, so a cached image still
					// costs one request.
					String localdir = FileUtils.getExistOrCreateImageDir();
					String path = localdir + name;

					File file = fileInDir(localdir, path);
					if(file.exists()) {
						localUrl = path;
						return "";
					}
					
			        FileOutputStream fOut = new FileOutputStream(file);
			        byte[] buffer = new byte[10 * 1024];
			        int iLen = 0;
			        int iTotal = 0;
			        try {
			        while((iLen = inputStream.read(buffer)) != -1)
			        {
			            fOut.write(buffer,0,iLen);
			            iTotal += iLen;
			            
			            if(size > 0)
			            	publishProgress((int)((iTotal / (float)size) * 100));
			            
			            Thread.sleep(100);
			        }
			        
			        fOut.close();
			        } catch(Throwable e) { fOut.close(); file.delete(); throw e; }
			        localUrl = path;
			        return "";
				}
			}
			catch(Throwable t)
			{
				if(callback != null)
					callback.onError(-1, "");
				// Returning null keeps onPostExecute from also reporting success after the error.
				return null;
			}
			
			return null;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			if(callback != null)
				callback.onError(0, "Cancelled");
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Runs after every successful doInBackground return, including the cache-hit path.
			if(callback != null && result != null)
				callback.onSuccess();
		}

		@Override
		protected void onPreExecute() 
		{

		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			if(callback != null)
				callback.onProgress(values[0], "");
		}
	}
}
