/*
 * Screen for rejecting a workflow task with a written reason and optional file attachments. Picked
 * files are kept in paralmMap under a timestamp key, shown as icons in the attachment row, and
 * removed when their icon is tapped. Confirming shows a blocking progress dialog and starts a
 * thread. That thread uploads each file through uploadFile, then sends the reject request with the
 * reason and references to the uploaded files. The thread and its UI callbacks check progressShow,
 * which onDestroy clears, before going on.
 */
package com.cytenix.chatoa4government.activity.work;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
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
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.FileConfig;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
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
 * 审批配置---拒绝(带附件)
 */
public class RejectWorkFlowActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * While true, onBackPressed ignores the back button.
	 */
	private boolean isLoading = false;


	/**
	 * The task being rejected, taken from the "processingItem" extra; its id and taskId go into
	 * the reject request.
	 */
	private WorkFlowDetailItem processingWorkFlowItem;

	private String title;
	/**
	 * Maps a millisecond-timestamp key to the picked file's path; the same key is the tag of that
	 * file's icon, which lets a tap remove the entry.
	 */
	private Map<String, String> paralmMap = new HashMap<>();

	private InputMethodManager inputMethodManager = null;

	// 标题 type
	private TextView titleTextView;


	// 描述
	private EditText descEditText;

	// 添加附件
	private LinearLayout llAppCreateAttach;
	/**
	 * Request code for the file picker, matched in onActivityResult.
	 */
	public static final int REQUEST_CODE_SELECT_FILE = 100;
	/**
	 * Cleared in onDestroy; the upload thread and UI callbacks check it to stop work once the
	 * screen is gone.
	 */
	private boolean progressShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_reject);

		title = getIntent().getStringExtra("title");
		inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		processingWorkFlowItem = (WorkFlowDetailItem) getIntent().getSerializableExtra("processingItem");
		initViews();
		initListener();
	}

	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.tv_title);
		descEditText = (EditText) findViewById(R.id.edt_desc);
		llAppCreateAttach = (LinearLayout) findViewById(R.id.ll_attach);

		titleTextView.setText(title);

	}

	private void initListener() {
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.img_add_attach).setOnClickListener(this);
	}

	/**
	 * Result of one upload: retCode 0 with the server's file id in retInfo, or -1 with an empty
	 * string.
	 */
	class UploadState {
		public int retCode;
		public String retInfo;
	}

	/**
	 * Posts the raw file bytes to the upload endpoint with the session cookie and the extension
	 * and a new id as headers. retCode -1 means an exception occurred or errno was nonzero, and retInfo carries the
	 * server's "data" only when errno is 0.
	 */
	public UploadState uploadFile(String fullPath){
		UploadState uploadState = new UploadState();
		String filePathString = fullPath;
        File file = new File(filePathString);
		getContentResolver();
		file.length();
		try {
			// The body is the file's raw bytes, sent to app/uploadFile.action under the ChatSDK
			// base URL.
			URL url = new URL(ChatSDK.getHttpBaseUrl()+"app/uploadFile.action");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(true);
			// Sends the stored session id as a cookie, so the server ties the upload to the
			// logged-in user.
			urlConnection.setRequestProperty("Cookie", "JSESSIONID="+ COMMON_DATA.strCookie);
			urlConnection.setRequestProperty("Content-Type",
					"multpart/form-data;");//设置请求类型表明是个流数据
			// 文件扩展名
			String[] fileoption = file.getName().split("\\.");
			// Splitting "plan.v2.pdf" on dots gives "pdf"; a name with no dot sends the whole name
			// as ext.
			urlConnection.setRequestProperty("ext", (fileoption.length > 0 ? fileoption[fileoption.length-1] : ""));
			// Each call gets a fresh id from FileUtils.genFileId, including a repeat upload of the
			// same file.
			urlConnection.setRequestProperty("id", FileUtils.genFileId());
			OutputStream outputStream = urlConnection.getOutputStream();//向服务器写数据
			InputStream inputStream = new FileInputStream(filePathString);//指定读取的文件位置
			int buf = 0;

			byte[] bytes = new byte[1024];
			// Copies the file in 1024-byte chunks until read returns -1.
			while((buf = inputStream.read(bytes))!=-1){
				outputStream.write(bytes,0,buf);//写入服务器数据
			}
			//得到返回的数据
			InputStream inputStream1 = urlConnection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream1));
			String inputLine = "";
			String result = "";
			// Lines are joined without separators, which is enough for parsing the JSON reply.
			while((inputLine = in.readLine())!= null){
				result += inputLine;
			}
			urlConnection.disconnect();
			JSONObject fileUploadRet = new JSONObject(result);
			// The reply must carry an integer errno; if the key is missing, the exception is
			// caught below and the result becomes -1.
			if(fileUploadRet.getInt("errno")==0){
				uploadState.retCode = 0 ;
				uploadState.retInfo = fileUploadRet.getString("data");
			}else{
				// A nonzero errno returns code -1 with empty retInfo, so the caller stops the
				// submission.
				uploadState.retCode = -1 ;
				uploadState.retInfo = "";
			}
		} catch (Throwable e) {
			uploadState.retCode = -1 ;
			uploadState.retInfo = "";
		}
		return uploadState;
	}

	private void submitApp() {
		// The reason is read on the UI thread before the worker starts.
		final String strReason = descEditText.getText().toString();
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(RejectWorkFlowActivity.this);
		// Not cancelable, so the dialog stays until one of the callbacks dismisses it.
		pd.setCancelable(false);
		pd.setMessage("正在处理中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Snapshot of the picked paths; HashMap order need not match the order the files
				// were picked.
				List<String> pathList = new ArrayList<>(paralmMap.values());
				String fileIds = "";
				for(int i=0; i<pathList.size();i++){
					String fileId = "", fileName = "", fileSize = "";
					String tempFilePath = pathList.get(i);
					// After a successful upload fileId always contains "|", so each file takes one
					// pass; a failed upload returns instead of looping.
					while(StringUtils.isEmpty(fileId)) {
						if(!progressShow)
							return;
						UploadState uploadState = uploadFile(tempFilePath);
						// The first failed upload aborts the whole submission: the dialog is
						// dismissed, a network-error toast is shown, and no reject request is
						// sent.
						if (uploadState.retCode == -1) {
							// 网络问题
							if(!progressShow)
								return;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									try {
										if (!isFinishing()) {
											pd.dismiss();
										}
										Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
									} catch (Throwable e) {

									}
								}
							});
							return;
						}
						File file = new File(tempFilePath);
						fileName = file.getName();
						fileSize = String.valueOf(file.length());
						// 格式: 文件ID|文件名|文件大小
						fileId = uploadState.retInfo + "|" + fileName + "|" + fileSize;
					}
					;
					// Two files give, for example, "f1|a.pdf|2048,f2|b.jpg|512"; with no
					// attachments an empty string is sent.
					if(i == 0){
						fileIds = fileId;
					}else{
						fileIds += "," + fileId;
					}
				}
				List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
				values.add(new BasicNameValuePair("processInstanceId", processingWorkFlowItem.getId()));
				values.add(new BasicNameValuePair("taskId", processingWorkFlowItem.getTaskId()));
				values.add(new BasicNameValuePair("message", strReason));
				values.add(new BasicNameValuePair("attach", fileIds));
				// Sends the process instance id, task id, reason and attachment list to
				// restapi/workflow/reject.
				HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/reject", values, false);
				if(state.getState()){
					try {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								// Skips the dialog and the finish once the activity has been
								// destroyed.
								if(!progressShow)
									return;
								pd.dismiss();
								Toast.makeText(RejectWorkFlowActivity.this, "处理成功", Toast.LENGTH_SHORT).show();
								// RESULT_OK tells the screen that started this one that the
								// rejection went through.
								setResult(RESULT_OK);
								finish();
							}
						});

					}catch (Exception e){
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								if(!progressShow)
									return;
								pd.dismiss();
								Toast.makeText(RejectWorkFlowActivity.this, "处理失败", Toast.LENGTH_SHORT).show();
							}
						});

					}
				}else{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							if(!progressShow)
								return;
							pd.dismiss();
							Toast.makeText(RejectWorkFlowActivity.this, "处理失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
			case R.id.tv_cancel:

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
		// If checkPermissionX returns false for storage reading, the picker is not opened.
		if(!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)){
			return;
		}
		Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		// The picker opens at the external storage directory, with "/" as its root.
		fileConfig.theme = 3;
		fileConfig.startPath = Environment.getExternalStorageDirectory().getPath();
		fileConfig.rootPath = "/";
		intent.putExtra("fileConfig", fileConfig);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}



	/**
	 * onActivityResult passes the map key here, not the path; storing it as the icon's tag lets
	 * the click handler remove both the entry and the icon.
	 */
	private void getAttachView(String attachFilePath) {

		ImageView img = new ImageView(RejectWorkFlowActivity.this);
		img.setPadding(5, 0, 5, 0);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setImageResource(R.drawable.chat_item_file);
		img.setTag(attachFilePath);
		llAppCreateAttach.addView(img);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击
				paralmMap.remove(v.getTag());
				llAppCreateAttach.removeView(v);
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_SELECT_FILE:
					// Only the first returned path is used, even if the picker returned more.
					ArrayList<String> resultArray = data.getStringArrayListExtra("result");
					String filePath = resultArray.get(0);
					// Keys are millisecond timestamps, so two picks in the same millisecond share
					// one key and the second replaces the first.
					String timeKey = String.valueOf(new Date().getTime());
					paralmMap.put(timeKey,filePath);
					getAttachView(timeKey);
					break;
			}
		}	}

	@Override
	protected void onDestroy() {
		// Cleared before super so the upload thread stops at its next check, and queued callbacks
		// leave the dialog alone.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/* 隐藏键盘 */
	private void hideKeyboard() {
		// Hides the keyboard only when the soft input mode is not already hidden and a view has
		// focus, whose window token is needed for the call.
		if (getWindow().getAttributes().softInputMode != LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getCurrentFocus() != null) {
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
		if (isLoading)
			return;
		super.onBackPressed();
	}


	/**
	 * Builds a centered label with the avatar-shadow drawable above the text and 10-pixel padding.
	 */
	private TextView getApprovalAndRelat(String name) {
		TextView tv = new TextView(RejectWorkFlowActivity.this);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(name);
		tv.setPadding(10, 10, 10, 10);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mini_avatar_shadow, 0, 0);
		return tv;
	}

}
