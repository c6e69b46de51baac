/*
 * Downloads a file named by the intent extras into the app's download directory, shows progress,
 * then opens the file and closes the activity; on failure it deletes the partial file, shows a
 * toast and closes. onCreate reads the extras, and setDownloadCallback stores the callback and
 * starts FileDownTask. The task looks up a saved record for the URL, or asks the server for the
 * size and block count and stores a new record. A single block is fetched with one GET and
 * streamed to disk. For several blocks, the file is preallocated, each chunk is written at its
 * offset, and the next block index is saved so a later run resumes there.
 */
package com.cytenix.chatoa4government.activity;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShowGroupFileActivity extends BaseActivity {
	public static final int READ_BUFFER_SIZE = 1024;//定义一个长度,1024byte=1kb；

	/**
	 * Set by the background task before any success or error callback fires; onSuccess opens it
	 * and onError deletes it.
	 */
	private File file;

	private ProgressBar progressBar;
	private DownCallBack callback;

	String fileUrl;
	String fileName;
	/**
	 * Long.valueOf throws NumberFormatException if the extra is missing or not numeric. The value
	 * is the divisor for every progress percentage.
	 */
	Long fileSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_file);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		fileUrl = this.getIntent().getExtras().getString("fileUrl");
		fileName = this.getIntent().getExtras().getString("fileName");
		fileSize = Long.valueOf(this.getIntent().getExtras().getString("fileSize"));

		// Passing the callback is what starts the download, so this must come after fileUrl is
		// read.
		setDownloadCallback(new DownCallBack() {
			@Override
			public void onSuccess() {
				// onSuccess and onError are called from doInBackground on a worker thread, so UI
				// work and finish() are posted to the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FileUtils.openFile(file, ShowGroupFileActivity.this);
						finish();
					}
				});
			}

			@Override
			public void onProgress(final int progress, String fileName) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
			}

			@Override
			public void onError(int id, final String msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Removing the partial file matters for the next attempt: the single-block
						// path then cannot match on size, and the multi-block path restarts at
						// block 0.
						if (file != null && file.exists() && file.isFile()) {
							file.delete();
						}
						String temp = getResources().getString(R.string.Failed_to_download_file);
						Toast.makeText(ShowGroupFileActivity.this, temp + msg, Toast.LENGTH_SHORT).show();
						finish();
					}
				});

			}
		});
	}

	// 保存回调并开始下载
	public void setDownloadCallback(DownCallBack callback) {
		// With a null URL nothing is stored or started, and the screen stays on an empty progress
		// bar.
		if (fileUrl != null) {
			this.callback = callback;
			new FileDownTask().execute(fileUrl);
		}
	}
	/**
	 * 创建文件，此文件可能会很大，先预先分配空间
	 * 
	 * @param file
	 *            所需创建的文件
	 * @param fileSize
	 *            所需创建的文件大小,单位:byte
	 */
	public boolean createFile(File file, long fileSize) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			// setLength grows or truncates the file to fileSize but keeps existing bytes inside
			// that range, so blocks written before a resume survive.
			raf.setLength(fileSize);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	// 在下载目录中定位文件，文件名不能指向目录之外
	private File resolveDownloadFile(String name) throws IOException {
		String dir = com.dramero.util.FileUtils.getExistOrCreateFileDir();
		// The name is appended to the directory string, so a name such as "../x" would land
		// outside it.
		File target = new File(dir + name);
		String base = new File(dir).getCanonicalPath();
		// The trailing separator stops a sibling directory that shares the prefix, such as "/dl2"
		// against "/dl", from passing the check.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(base)) {
			// This exception is caught by the outer catch in doInBackground, which reports
			// onError.
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	// 读取流，最多读到 dataLength 个字节
	public byte[] readStreamAsByteArray(InputStream inStream, int dataLength) throws IOException {
		if (inStream == null) {
			return new byte[0];
		}

		byte[] buffer = new byte[READ_BUFFER_SIZE];
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int length = 0;
		// When the total passes this mark, at most one buffer is left. With 10485760 as used
		// below, the switch happens after 10484736 bytes.
		int remainSize = dataLength - READ_BUFFER_SIZE;
		while ((length = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, length);
			if (outStream.size() > remainSize) {
				if (outStream.size() != dataLength) {
					// The buffer is sized to exactly the missing bytes, so the result never
					// exceeds dataLength. If the stream ends sooner, the shorter data is returned.
					buffer = new byte[dataLength - outStream.size()];
					while ((length = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, length);
						if (outStream.size() == dataLength) {
							break;
						}
						buffer = new byte[dataLength - outStream.size()];
					}
				}
				break;
			}
		}

		return outStream.toByteArray();
	}

	class FileDownTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream in = null;
			HttpClient client = null;
			FileOutputStream out = null;
			try {
				String url = params[0];
				DownloadBigFileDBWapper bigFileDBWapper = DownloadBigFileDBWapper.getInstance();
				// A stored record is keyed by URL; its blockpos lets an interrupted multi-block
				// download resume.
				DownloadBigFile bigFile = bigFileDBWapper.getDownloadBigFileByUrl(url);
				RandomAccessFile randomFile = null;
				if (bigFile == null) {
					// 没存档的重新请求
					bigFile = new DownloadBigFile();
					bigFile.url = url;
					String fileUrl = url.replace("http://" + ChatSDK.Instance().getServerIp() + ":55555", "");
					List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
					nvps.add(new BasicNameValuePair("fileUrl", fileUrl));
					HttpRequestionState objets = HTTPUtil.HTTPRequstionWrapper4OA("restapi/uploadfile/getDownloadFileInfo", nvps, false);
					if (!objets.getState()) {
						if (callback != null) {
							callback.onError(0, "请检查网络连接");
						}
						return null;
					}
					JSONObject jsonObject = objets.jsonObject.getJSONObject("obj");
					Long fileSize = jsonObject.getLong("fileSize");
					int fileBlockCount = jsonObject.getInt("fileBlockCount");
					bigFile.fileSize = fileSize;
					bigFile.blockcount = fileBlockCount;
					// A new record starts at block 0 with empty path and name fields.
					bigFile.blockpos = 0;
					bigFile.filepath = "";
					bigFile.filename = "";
					// 存入数据库
					DownloadBigFileDBWapper.getInstance().insertDownloadBigFile(bigFile);
				}
				// A one-block file is fetched with a plain GET of the original URL instead of the
				// chunk endpoint.
				if (bigFile.blockcount == 1) {
					client = new DefaultHttpClient();
					HttpGet request = new HttpGet(params[0]);
					HttpResponse response = client.execute(request);
					if (response.getStatusLine().getStatusCode() != 200) {
						if (callback != null) {
							callback.onError(0, "请检查网络连接");
						}
						return null;
					}
					in = response.getEntity().getContent();
					if (in != null) {
						file = resolveDownloadFile(fileName);
						// An existing file is opened only when it has the expected size.
						if (file.exists() && file.length() == bigFile.fileSize) {
							// 已存在直接打开
							if (callback != null) {
								callback.onSuccess();
							}
							return "";
						}
						out = new FileOutputStream(file);
						byte[] buffer = new byte[10 * 1024];

						int count = 0;
						int length = -1;
						while ((length = in.read(buffer)) != -1) {
							out.write(buffer, 0, length);
							count += length;
							// fileSize here is the activity field from the intent, because the
							// local from the info request is out of scope. Example: 5120 of 10240
							// bytes publishes 50.
							if (fileSize > 0) {
								float per = (float) count / fileSize;
								per = per * 100;
								int value = (int) per;
								publishProgress(value);
							}
							// Pausing 100 ms after each read of up to 10 KB spaces out progress
							// updates and holds throughput to roughly 100 KB/s.
							Thread.sleep(100);
						}
						out.close();
						if (callback != null) {
							callback.onSuccess();
						}
						return "";
					} else {
						if (callback != null) {
							callback.onError(0, "请检查网络连接");
						}
						return null;
					}
				} else if (bigFile.blockcount > 1) {
					file = resolveDownloadFile(fileName);
					if (file.exists()) {
						// blockpos at or past blockcount means every block was written on an
						// earlier run.
						if (bigFile.blockpos >= bigFile.blockcount) {
							// 已存在直接打开
							if (callback != null) {
								callback.onSuccess();
							}
							return "";
						}
					} else {
						// 文件不存在时从头下载
						bigFile.blockpos = 0;
					}
					// Preallocation runs on resume as well; setLength keeps the blocks already
					// written.
					if (!createFile(file, bigFile.fileSize)) {
						return null;
					}
					try {
						randomFile = new RandomAccessFile(file, "rw");
						// Starts at the saved block, so only the missing chunks are requested.
						for (int i = bigFile.blockpos; i < bigFile.blockcount; i++) {
							client = new DefaultHttpClient();
							String fileUrl = url.replace("http://" + ChatSDK.Instance().getServerIp() + ":55555", "");
							String requestUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/dramero_admin/restapi/uploadfile/downloadFileBlock?fileUrl="
									+ fileUrl + "&chunk=" + i;
							HttpGet request = new HttpGet(requestUrl);
							HttpResponse response = client.execute(request);
							if (response.getStatusLine().getStatusCode() != 200) {
								if (callback != null) {
									callback.onError(0, "请检查网络连接");
								}
								return null;
							}
							in = response.getEntity().getContent();
							if (in != null) {
								// Each chunk is capped at 10 MB, the same size used for the seek
								// offset.
								byte[] data = readStreamAsByteArray(in, 10 * 1024 * 1024);
								// Each block is taken as 10 MB, so block i starts at i * 10485760
								// bytes. The multiplication is done in long so large offsets stay
								// correct.
								randomFile.seek((long) i * 10 * 1024 * 1024);
								randomFile.write(data, 0, data.length);
								// 保存当前位置
								bigFileDBWapper.updateDownloadBigFileByUrl(url, i + 1);

								// Example: for a 25 MB file, block 0 gives 10485760 / 26214400 *
								// 100 = 40.
								publishProgress((int) (((float) ((i + 1) * 10 * 1024 * 1024) / (float) fileSize) * 100));
							} else {
								if (callback != null) {
									callback.onError(0, "请检查网络连接");
								}
							}
						}
						if (callback != null) {
							callback.onSuccess();
						}
						return "";
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onError(0, "请检查网络连接");
						}
						return null;
					} finally {
						if (randomFile != null) {
							try {
								randomFile.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

			} catch (Throwable e) {
				// Catches failures such as a rejected file name or a malformed info response, then
				// falls through to the error report below.
				e.printStackTrace();
			}
			// Also reached when blockcount is below 1, since neither branch runs.
			if (callback != null) {
				callback.onError(0, "请检查网络连接");
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onCancelled() {
			// A cancelled task is reported as an error, so the partial file is deleted and the
			// activity closes.
			super.onCancelled();
			if (callback != null) {
				callback.onError(0, "Cancelled");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread with the value passed to publishProgress.
			if (callback != null) {
				callback.onProgress(values[0], "");
			}
		}
	}

}
