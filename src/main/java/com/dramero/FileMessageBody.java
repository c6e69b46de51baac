/*
 * Describes a file attached to a message by local path, remote URL, name and size. It writes the
 * file as JSON for sending and for stored records, optionally encrypted through ChatSDK, and
 * passes through Android Parcels. setUploadCallback starts a background task that uploads the
 * local file. A file of up to one block goes in a single POST that sets remoteUrl from the reply.
 * A larger file is sent block by block, with progress saved under the file's MD5 hash in
 * UploadBigFileDBWapper so that a later upload of the same content resumes where it stopped.
 * Outcomes reach the caller only through UploadCallBack.
 */
package com.dramero;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.dramero.bean.UploadBigFile;
import com.dramero.db.UploadBigFileDBWapper;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class FileMessageBody extends MessageBody implements Parcelable {

	private String localUrl = "";
	private String remoteUrl = "";
	private String filename = "";
	/**
	 * Boxed; all four constructors set it, and both JSON writers emit it as a decimal string.
	 */
	private Long filesize;

	/**
	 * Set only by setUploadCallback; the upload task reports errors, progress and success through
	 * it from its worker thread.
	 */
	private UploadCallBack uploadCallBack;

	public FileMessageBody(Parcel in) {
		// Reads the fields in the same order that writeToParcel writes them, so the two methods
		// must change together.
		localUrl = in.readString();
		remoteUrl = in.readString();
		filename = in.readString();
		filesize = in.readLong();
	}

	public FileMessageBody(File file) {
		// remoteUrl stays empty here, and that empty value is what makes the single-block upload
		// actually send the file.
		localUrl = file.getAbsolutePath();
		filename = file.getName();
		filesize = file.length();
	}

	/**
	 * intial file with remoteurl and filename (file can be downloaded)
	 * 
	 * @param remoteUrl
	 * @param filename
	 * @param filesize
	 */
	public FileMessageBody(String remoteUrl, String filename, long filesize) {
		this.remoteUrl = remoteUrl;
		this.filename = filename;
		this.filesize = filesize;
	}

	/**
	 * @param localUrl
	 * @param remoteUrl
	 * @param filename
	 * @param filesize
	 */
	public FileMessageBody(String localUrl, String remoteUrl, String filename,
			long filesize) {
		this.localUrl = localUrl;
		this.remoteUrl = remoteUrl;
		this.filename = filename;
		this.filesize = filesize;
	}

	@Override
	public Message.Type getMessageBodyType() {
		return Message.Type.FILE;
	}

	/**
	 * Puts type MsgBody on msgobject and a body holding type FILE, content (the remote URL), name
	 * and size. With SIMPLE the body is that object encrypted as a string; with any other type,
	 * NOENCRYPT included, it is the plain object. Any error is swallowed and may leave msgobject
	 * only partly filled.
	 */
	@Override
	public void getContent(Message.EncryptType encryType, JSONObject msgobject) {
		try {
			msgobject.put("type", "MsgBody");
			JSONObject object = new JSONObject();
			object.put("type", "FILE");
			object.put("content", remoteUrl);
			object.put("name", filename);
			object.put("size", filesize.toString());
			if (encryType == Message.EncryptType.NOENCRYPT)
				msgobject.put("body", object);

			if (encryType == Message.EncryptType.SIMPLE) {
				String body = object.toString();
				msgobject.put("body", ChatSDK.Instance().encryptMessage(body));
			} else {
				msgobject.put("body", object);
			}

		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Unlike getContent this also keeps localUrl, so a stored record can point back at the local
	 * copy; any error yields an empty string.
	 */
	@Override
	public String getBody4Record(Message.EncryptType encryType) {
		try {
			JSONObject object = new JSONObject();
			object.put("type", "FILE");
			object.put("content", remoteUrl);
			object.put("localUrl", localUrl);
			object.put("name", filename);
			object.put("size", filesize.toString());
			if (encryType == Message.EncryptType.NOENCRYPT)
				return object.toString();
			else if (encryType == Message.EncryptType.SIMPLE) {
				String body = object.toString();
				return ChatSDK.Instance().encryptMessage(body);
			}
			return object.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getFileName() {
		return filename;
	}

	public long getFileSize() {
		return filesize;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(localUrl);
		dest.writeString(remoteUrl);
		dest.writeString(filename);
		dest.writeLong(filesize);

	}

	public static final Creator<FileMessageBody> CREATOR = new Creator<FileMessageBody>() {

		@Override
		public FileMessageBody createFromParcel(Parcel in) {
			return new FileMessageBody(in);
		}

		@Override
		public FileMessageBody[] newArray(int size) {
			return new FileMessageBody[size];
		}
	};

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	/**
	 * The callback must be non-null, since it is linked to this body before the task starts. Each
	 * call starts a new upload task.
	 */
	public void setUploadCallback(UploadCallBack callback) {
		uploadCallBack = callback;
		uploadCallBack.setMessageBody(this);
		new FileUploadTask().execute();
	}

	/**
	 * An inner class, so the task reads localUrl and writes the outer remoteUrl directly.
	 */
	class FileUploadTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {

			File file = new File(localUrl);
			if (!file.exists()) {
				// 文件不存在
				uploadCallBack.onError(-1, "文件不存在");
				return "";
			}
			// This local value shadows the field and comes from the file on disk, not from the
			// value the message carries.
			long filesize = file.length();
			try {
				// Hashing the whole content means the same content at a different path maps to the
				// same stored upload record.
				String hashcode = DigestUtils
						.md5Hex(new FileInputStream(localUrl));

				UploadBigFile uploadBigFile = UploadBigFileDBWapper
						.getInstance().getUploadBigFileByHashCode(hashcode);
				// A new record is stored only after a GUID has been obtained, so a failed GUID
				// request leaves nothing behind and the next attempt starts afresh.
				if (uploadBigFile == null) {
					uploadBigFile = new UploadBigFile();
					uploadBigFile.hashcode = hashcode;
					uploadBigFile.filepath = localUrl;
					uploadBigFile.filename = file.getName();
					// The cast applies after the division, so a length past Integer.MAX_VALUE
					// does not wrap. Example: a 25 MiB file gives 2 full blocks
					// plus 1 for the remainder, so 3.
					uploadBigFile.blockcount = (int) (filesize / BlockSize
							+ (filesize % BlockSize > 0 ? 1 : 0));
					uploadBigFile.blockpos = 0;

					// 从 OA获取guid
					HttpRequestionState state = HTTPUtil
							.HTTPRequstionWrapper4OA(
									"restapi/uploadfile/getFileGUID", new ArrayList<>(),
									false);
					if (!state.state) {
						uploadCallBack.onError(-1, "分配文件ID失败");
						return "";
					}
					uploadBigFile.guid = state.jsonObject
							.getString("obj");
					UploadBigFileDBWapper.getInstance().insertUploadBigFile(
							uploadBigFile);
				}
				// An empty file gives 0 / BlockSize plus 0, which is 0 blocks, and is rejected
				// here.
				if (uploadBigFile.blockcount <= 0) {
					uploadCallBack.onError(-1, "文件内容不存在");
					return "";
				}
				// A file of 1 byte up to exactly 10485760 bytes is one block. It goes to
				// app/uploadFile.action on the main base URL, and only when remoteUrl is still
				// empty.
				if (uploadBigFile.blockcount == 1) {
					if (remoteUrl.equals("")) {
						try {
							// 创建URL对象
							URL u = new URL(ChatSDK.getHttpBaseUrl()
									+ "app/uploadFile.action");

							HttpURLConnection connection = (HttpURLConnection) u
									.openConnection();
							// 设置输入,输出
							connection.setDoOutput(true);
							connection.setDoInput(true);
							connection.setRequestMethod("POST");
							connection.setUseCaches(false);
							connection.setInstanceFollowRedirects(true);
							connection.setRequestProperty("Cookie",
									"JSESSIONID=" + COMMON_DATA.strCookie);
							connection.setRequestProperty("Content-Type",
									"multpart/form-data;");
							// The extension is the text after the last dot: "report.final.pdf"
							// gives "pdf" and "README" gives "".
							String[] names = file.getName().split("\\.");
							String ext = "";
							if (names.length > 1) {
								ext = names[names.length - 1];
							}
							connection.setRequestProperty("ext", ext);
							connection.setRequestProperty("id",
									FileUtils.genFileId());

							OutputStream outstream = connection
									.getOutputStream();
							InputStream input = new FileInputStream(file);
							byte[] buf = new byte[READ_BUFFER_SIZE];
							int len = -1;
							long pos = 0;
							while ((len = input.read(buf)) != -1) {
								outstream.write(buf, 0, len);
								pos += len;
								// The percentage is computed in long arithmetic: 524288 bytes sent
								// of 2097152 gives 25.
								int percent = (int) (pos * 100 / filesize);
								uploadCallBack.onProgress(percent, "");
							}

							// Reading the response completes the request. Its lines are joined
							// without newlines and parsed as JSON, where errno 0 means success and
							// data holds the remote URL.
							InputStream instream = connection.getInputStream();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(instream));
							String result = "";
							String tempLine = "";
							while ((tempLine = reader.readLine()) != null) {
								result = result + tempLine;
							}

							connection.disconnect();// 中断连接
							JSONObject jObject = new JSONObject(result);
							if (jObject.getInt("errno") == 0) {
								remoteUrl = jObject.getString("data");

							} else {
								uploadCallBack.onError(-1, "上传文件失败");
								return "";
							}

						} catch (Throwable throwable) {
							uploadCallBack.onError(-1, "上传文件失败");
							return "";
						}
					} else {
						file.length();
					}

					// Reached both after a fresh upload and when remoteUrl was already set, in
					// which case nothing is sent.
					uploadCallBack.onSuccess();
					return "";

				}

				// 以下是文件块上传
				int count = uploadBigFile.blockcount;
				int pos = uploadBigFile.blockpos;
				for (; pos < count; pos++) {

					try {
						URL u = new URL(ChatSDK.getHttpOABaseUrl()
								+ "restapi/uploadfile/uploadFileBlock");

						HttpURLConnection connection = (HttpURLConnection) u
								.openConnection();

						// 设置输入,输出
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.setRequestMethod("POST");
						connection.setUseCaches(false);
						connection.setInstanceFollowRedirects(true);
						connection.setRequestProperty("Cookie", "JSESSIONID="+COMMON_DATA.strCookie);
						connection.setRequestProperty("Content-Type",
								"multpart/form-data;");
						String filename = file.getName();

						connection.setRequestProperty("guid", uploadBigFile.guid);
						connection.setRequestProperty("md5value",
								uploadBigFile.hashcode);
						connection.setRequestProperty("chunks",
								String.valueOf(uploadBigFile.blockcount));
						// The block index sent is zero-based, next to the total in chunks.
						connection.setRequestProperty("chunk",
								String.valueOf(pos));
						connection.setRequestProperty("name", filename);

						OutputStream outstream = connection.getOutputStream();

						// Each block opens a fresh stream and skips to its offset. The long cast
						// keeps the offset exact: block 300 starts at 3145728000 bytes, beyond
						// Integer.MAX_VALUE.
						InputStream input = new FileInputStream(file);

						byte[] buf = readStreamAsByteArray(input, (long) pos
								* BlockSize, BlockSize);
						outstream.write(buf, 0, buf.length);

						InputStream instream = connection.getInputStream();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(instream));
						String result = "";
						String tempLine = "";
						while ((tempLine = reader.readLine()) != null) {
							result = result + tempLine;
						}

						connection.disconnect();// 中断连接

						JSONObject jObject = new JSONObject(result);
						// A block counts as accepted only when res equals 1; anything else stops
						// the upload.
						if (jObject.getInt("res") != 1) {
							uploadCallBack.onError(-1, "上传文件失败");
							return "";
						}

						// For a 25 MiB file, block 1 of 10 MiB gives (10 + 10) * 100 / 25 = 80,
						// and the last block of 5 MiB gives 100.
						int process = (int) ((pos * (long) BlockSize + buf.length)
								* 100 / filesize);
						uploadCallBack.onProgress(process, "");

						// The stored position becomes pos + 1 only after the server accepts a
						// block, so a retry resends the block that failed.
						UploadBigFileDBWapper.getInstance()
								.updateUploadBigFileByHashCode(hashcode, pos+1);
					} catch (Throwable throwable) {
						uploadCallBack.onError(-1, "上传文件失败");
						return "";
					}
				}
				// A name with no '.' gives an empty extension.
				String lowercaseExt = file.getName().lastIndexOf(".") < 0 ? "" : file.getName().substring(file.getName().lastIndexOf("."),file.getName().length()).toLowerCase();
				// The extension keeps its dot and is lowercased, so GUID abc with "Clip.MP4" gives
				// /file/bigfile/abc.mp4.
				remoteUrl = "/file/bigfile/"+uploadBigFile.guid+lowercaseExt;
				uploadCallBack.onSuccess();
				return "";
			} catch (Exception e) {
				uploadCallBack.onError(-1, "文件上传失败");
				return "";
			}

		}

		@Override
		protected void onPostExecute(String result) {

		}

		/**
		 * Runs on the main thread and reports code 0, unlike the -1 used for failures inside
		 * doInBackground.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (uploadCallBack != null)
				uploadCallBack.onError(0, "Cancelled");

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}
	}

	/**
	 * Also the threshold between the single-request upload and block upload.
	 */
	private static int BlockSize = 10 * 1024 * 1024;
	/**
	 * Chunk size for the single-request copy loop and the first read phase of
	 * readStreamAsByteArray.
	 */
	public static final int READ_BUFFER_SIZE = 1024;

	/**
	 * Returns up to filelen bytes starting at pos, or an empty array for a null stream. It reads
	 * in 1024-byte chunks until fewer than 1024 bytes remain, then reads buffers sized to the
	 * exact remainder. A stream that ends early returns fewer bytes, so the last 5 MiB block of a
	 * 25 MiB file comes back as 5242880 bytes.
	 */
	public byte[] readStreamAsByteArray(InputStream inStream, long pos,
			int filelen) throws IOException {
		byte[] buf = new byte[READ_BUFFER_SIZE];
		int nread;
		if (inStream == null) {
			return new byte[0];
		}
		inStream.skip(pos);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while ((nread = inStream.read(buf)) != -1) {
			byteArrayOutputStream.write(buf, 0, nread);
			// With full 1024-byte reads and filelen 10485760, this triggers when the size reaches
			// 10485760. That already equals filelen, so the inner loop is skipped.
			if (byteArrayOutputStream.size() > filelen - READ_BUFFER_SIZE) {
				if (byteArrayOutputStream.size() != filelen) {
					// Sizing the buffer to what is left keeps any read from going past filelen.
					buf = new byte[filelen - byteArrayOutputStream.size()];
					while ((nread = inStream.read(buf)) != -1) {
						byteArrayOutputStream.write(buf, 0, nread);
						if (byteArrayOutputStream.size() == filelen) {
							break;
						}
						buf = new byte[filelen - byteArrayOutputStream.size()];
					}
				}
				break;
			}
		}

		return byteArrayOutputStream.toByteArray();
	}

}
