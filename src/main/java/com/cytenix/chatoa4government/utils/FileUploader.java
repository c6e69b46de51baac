/*
 * Sends a local file to the server in one POST and reports the result in an UploadState. uploadAll
 * calls it for each file in turn and joins the results into one attachment string.
 */
package com.cytenix.chatoa4government.utils;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Uploads one local file to app/uploadFile.action as the raw request body (extension and file id
 * in the headers, the session cookie of COMMON_DATA). retCode 0 with retInfo = the server's file
 * reference; retCode -1 when the upload fails or the server refuses it.
 */
public class FileUploader {

	public static UploadState uploadFile(String localPath) {
		UploadState us = new UploadState();
		File file = new File(localPath);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action").openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			String name = file.getName();
			// The header is the text after the last dot: "report.v2.pdf" gives "pdf", and a name
			// with no dot gives an empty header.
			conn.setRequestProperty("ext", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
			conn.setRequestProperty("id", FileUtils.genFileId());
			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			// getInputStream throws for an error status, and the catch below turns that into
			// retCode -1.
			InputStream answer = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int n; (n = answer.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			conn.disconnect();
			JSONObject object = new JSONObject(body.toString("UTF-8"));
			// A reply without errno, or one that is not JSON at all, throws and also lands in the
			// catch.
			if (object.getInt("errno") == 0) {
				us.retCode = 0;
				us.retInfo = object.getString("data");
			} else {
				us.retCode = -1;
				us.retInfo = object.optString("errmsg");
			}
		} catch (Throwable e) {
			us.retCode = -1;
			us.retInfo = "";
		}
		return us;
	}

	/**
	 * Uploads each picked file in turn and joins their "ref|name|size" entries with commas ("" for
	 * none); null once an upload fails.
	 */
	public static String uploadAll(Collection<Object> files) {
		String attach = "";
		for (Object f : files) {
			// Each element must be a File. Anything else throws ClassCastException, which is not
			// caught here.
			UploadState us = uploadFile(((File) f).getPath());
			if (us.retCode == -1) {
				// Nothing here undoes the uploads made before the failed one.
				return null;
			}
			// Example: a.jpg of 1024 bytes uploaded as r1, then b.pdf of 2048 bytes as r2, gives
			// "r1|a.jpg|1024,r2|b.pdf|2048".
			attach += (attach.isEmpty() ? "" : ",") + us.retInfo + "|" + ((File) f).getName() + "|" + ((File) f).length();
		}
		return attach;
	}
}
