/*
 * Lets the user write a comment on a calendar entry, attach local files and submit both to the
 * server. Tapping the attach icon opens FileSelectorActivity, and each picked path is stored in
 * paralmMap under a timestamp id that is also the tag of its icon. Tapping OK starts a worker
 * thread that uploads each file through uploadFile, joins the returned entries with commas and
 * posts them with the calendar id and comment text to saveCalendarReport. On success the activity
 * sets RESULT_OK and finishes. The progressShow flag, cleared in onDestroy, stops the worker and
 * its UI callbacks once the screen is gone.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.CalendarEntity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 日程备注编辑页面
 */
public class CalendarCommentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * When true, onBackPressed ignores the back key.
	 */
	private boolean isLoading = false;
	private String title;
	private TextView titleTextView;
	private TextView approvalsTitleTextView;
	private EditText descEditText;
	/**
	 * Maps an attachment id (a millisecond timestamp string) to a file path, and the same id is
	 * the tag on that attachment's icon. Uploads follow HashMap value order, so the order of files
	 * in ATTACH need not match the order they were picked.
	 */
	private Map<String, String> paralmMap = new HashMap<String, String>();

	private LinearLayout llAppCreateAttach;
	private InputMethodManager inputMethodManager;
	/**
	 * Read from the "itemDetail" extra, and its calendarId is sent as CALENDARID on submit.
	 */
	private CalendarEntity calendarItem;
	/**
	 * Set to true by submitApp and cleared in onDestroy; the worker and every posted callback
	 * check it.
	 */
	private boolean progressShow;
	public static final int REQUEST_CODE_SELECT_FILE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_comment);
		// Both extras are read before initViews because initViews writes title into the header.
		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		calendarItem = (CalendarEntity) getIntent().getSerializableExtra("itemDetail");
		initViews();
		initListener();
	}

	@SuppressWarnings("deprecation")
	private synchronized void initViews() {
		titleTextView = (TextView)findViewById(R.id.tv_title);
		approvalsTitleTextView = (TextView)findViewById(R.id.tv_approvals_title);
		descEditText = (EditText)findViewById(R.id.edt_desc);
		llAppCreateAttach = (LinearLayout)findViewById(R.id.ll_attach);
		titleTextView.setText(title);
	}

	private void initListener() {
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.img_add_attach).setOnClickListener(this);
	}

	/**
	 * Uploads one file synchronously and must not run on the main thread. retCode -1 means an
	 * exception was thrown (network, I/O or JSON parsing) or the server replied with a non-zero
	 * errno. retCode 0 means errno was 0, and retInfo then holds the data field.
	 */
	public UploadState uploadFile(String filepath) {

		UploadState uploadState = new UploadState();
		URL url = null;
		String ret = "";
		File mFile = new File(filepath);
		ContentResolver cr = getContentResolver();
		long file_size = mFile.length();
		try {
			// The upload endpoint is relative to the SDK base URL, and the session cookie on the
			// next lines ties the upload to the logged-in session.
			url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadFile.action");
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
			conn.setRequestProperty("Content-Type", "multpart/form-data;");
			// The extension is the last dot-separated part, so "report.final.pdf" gives "pdf", and
			// a name without a dot gives the whole name.
			String[] temp = mFile.getName().split("\\.");
			String ext = "";
			if( temp.length > 0 ) {
				ext = temp[temp.length-1];
			}
			conn.setRequestProperty("ext", ext);
			// A new id is generated on every call, so each attempt carries its own id header.
			conn.setRequestProperty("id", FileUtils.genFileId());
			OutputStream os = conn.getOutputStream();
			// The request body is the file's raw bytes, copied in 1024-byte chunks.
			byte[] buf = new byte[1024];
			int len = 0;
			FileInputStream fis = new FileInputStream(filepath);
			while ((len = fis.read(buf)) != -1) {
				os.write(buf, 0, len);
			}

			// Reading the response sends the request; the lines are joined with no separator
			// before JSON parsing.
			InputStream response = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					response));
			String s;
			while ((s = in.readLine()) != null)
				ret += s;

			conn.disconnect();
			// A reply without "errno", or with errno 0 but no "data", throws and ends in the catch
			// block with retCode -1.
			JSONObject o_r = new JSONObject(ret);
			if(o_r.getInt("errno") == 0 ) {
				uploadState.retCode = 0;
				uploadState.retInfo = o_r.getString("data");
			}else {
				uploadState.retCode = -1;
				uploadState.retInfo = "";
			}
		} catch (Throwable t) {
			uploadState.retCode = -1;
			uploadState.retInfo = "";
		}
		return uploadState;
	}

	/**
	 * 提交申请
	 */
	private void submitApp() {
		// The comment text is read on the UI thread before the worker starts, because the worker
		// must not touch views.
		final String strReason = descEditText.getText().toString();;
		progressShow = true;
		// The dialog cannot be cancelled, so it stays up until a callback below dismisses it.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在处理中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Takes a snapshot of the picked paths inside the worker, so attachments removed
				// afterwards may still be included.
				List<String> uploadPaths=new ArrayList<String>(paralmMap.values());
				String attachIds="";
				for(int i=0;i<uploadPaths.size();i++) {
					String uploadId="";
					String uploadPath=uploadPaths.get(i);
					String attachid="";
					// Retries the same file until an id is built. Only retCode -1 leaves the loop
					// early, and every other result sets uploadId, so in practice each
					// file is uploaded once.
					while(StringUtils.isEmpty(uploadId)) {
						// progressShow is cleared in onDestroy, so this check and the ones below
						// stop the worker and drop late results once the screen is gone.
						if (!progressShow) {
							return;
						}
						UploadState uploadState=uploadFile(uploadPath);
						attachid=uploadState.retInfo;
						if(uploadState.retCode==-1){
							if (!progressShow) {
								return;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try{
										if (!isFinishing()) {
											pd.dismiss();
										}
										Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
									}catch(Throwable t){}
								}
							});
							return;
						}
						File mFile = new File(uploadPath);
						String uplodNam= mFile.getName();
						String uploadSize=String.valueOf(mFile.length());
						// Each attachment entry has the form "retInfo|name|size", for example
						// "abc|report.pdf|2048". If retInfo is empty, the entry still starts
						// with "|".
						uploadId=attachid+"|"+uplodNam+"|"+uploadSize;
					}
					// Entries are joined with commas, for example "a|x.pdf|10,b|y.png|20". With no
					// attachments the loop does not run and ATTACH is sent as "".
					if(i==0){
						attachIds=uploadId;
					}else{
						attachIds=attachIds+","+uploadId;
					}
				}
				List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
				data.add(new BasicNameValuePair("CALENDARID", String.valueOf(calendarItem.calendarId)));
				data.add(new BasicNameValuePair("COMMENTS", strReason));
				data.add(new BasicNameValuePair("ATTACH", attachIds));
				// The save request runs on the worker thread, and getState() decides which toast
				// the user sees.
				if (HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/saveCalendarReport", data, false).getState()) {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The activity may have been destroyed between posting and
								// running, so the flag is checked before touching the dialog.
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								Toast.makeText(CalendarCommentActivity.this, "日程备注成功", Toast.LENGTH_SHORT).show();
								// The result is set before finish so the caller receives
								// RESULT_OK.
								setResult(Activity.RESULT_OK);
								finish();
							}
						});
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								Toast.makeText(CalendarCommentActivity.this, "日程备注失败", Toast.LENGTH_SHORT).show();
							}
						});
					}

				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
							Toast.makeText(CalendarCommentActivity.this, "日程备注失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		// Cancel closes the screen without saving, OK submits, and the attach icon opens the file
		// picker.
		switch (view.getId()) {
			case  R.id.tv_cancel :
				finish();
				break;
			case R.id.tv_ok:
				submitApp();
				break;
			case R.id.img_add_attach:
				showFileSelect();
				break;
			default:
				break;
		}
	}

	void showFileSelect() {
		// Whenever checkPermissionX reports false, the picker is not opened on this tap.
		if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return;
		}
		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		fileConfig.theme = 3;
		fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		fileConfig.rootPath = "/";
		intent.putExtra("fileConfig", fileConfig);
		// The picked path comes back through onActivityResult under REQUEST_CODE_SELECT_FILE.
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	/**
	 * 添加附件视图，点击该视图时移除对应附件
	 */
	@SuppressWarnings("deprecation")
	private void getAttachView(String id) {
		// One file icon is added per attachment. Its tag is the map key, which lets a tap remove
		// the matching path.
		ImageView img = new ImageView(this);
		img.setPadding(5, 0, 5, 0);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setImageResource(R.drawable.chat_item_file);
		img.setTag(id);
		llAppCreateAttach.addView(img);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The entry and the icon are removed together, so the map and the layout stay in
				// step and a removed file is not uploaded.
				paralmMap.remove(view.getTag());
				llAppCreateAttach.removeView(view);
			}
		});
	}

	/**
	 * 文件选择返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECT_FILE) {
			// Only the first path in "result" is used. Two picks in the same millisecond share a
			// key, so the later path replaces the earlier one in the map while both icons stay.
			ArrayList<String> list = data.getStringArrayListExtra("result");
			String id=String.valueOf(new Date().getTime());
			paralmMap.put(id, list.get(0));
			getAttachView(id);
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before super.onDestroy so that the worker and pending callbacks stop
		// using the dialog and views.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Holds the outcome of one uploadFile call: retCode 0 or -1, and retInfo with the server's
	 * data string or "".
	 */
	class UploadState {
		public int retCode;
		public String retInfo;
	}

	/**
	 * 隐藏输入法
	 */
	private void hideKeyboard() {
		// The keyboard is hidden only when the window's soft input mode is not STATE_HIDDEN and
		// some view holds focus, since the window token comes from that view.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// The back key does nothing while isLoading is true.
		if(isLoading){
			return;
		}
		super.onBackPressed();
	}
}
