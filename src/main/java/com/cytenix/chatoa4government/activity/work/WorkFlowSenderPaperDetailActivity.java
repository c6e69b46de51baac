/*
 * Shows one outgoing-document workflow item and lets the current user act on it. onCreate takes
 * the list item from the intent, and initViews fills the header fields and attachment rows from
 * it. Each onResume runs getAppDetail, which fetches the task detail on a worker thread, rewrites
 * the item's attachment lists and posts UI rebuilds through runOnUiThread. It then fills the
 * approval-history adapter and shows the reject/agree/forward bar only when an unfinished step is
 * assigned to the current user. The buttons start the matching action screens, and a RESULT_OK
 * from any of them closes this screen.
 */
package com.cytenix.chatoa4government.activity.work;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.DownloadFileActivity;
import com.cytenix.chatoa4government.activity.MyListView;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.ToastUtil;
import com.cytenix.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the three action buttons; attachment tiles get their
 * own anonymous listeners in getImageView and getAttachView.
 */
public class WorkFlowSenderPaperDetailActivity extends BaseActivity implements View.OnClickListener{
	private InputMethodManager inputMethodManager;


	
	private TextView tvAppDetailUsername;
	private TextView tvAppDetailCreateTime;
    private TextView tvAppDetail_fileno;
    private TextView tvAppDetail_filetitle;
	private ImageView ivAppDetailImageView;
	private LinearLayout llAppDetailAttach;
	private LinearLayout llAppDetailAttach1;
	private TextView tv_app_item_detail_approval;
	private TextView tv_app_item_detail_copyto;
	private TextView tv_app_item_detail_secrettype;
	private TextView tv_app_item_detail_responsetype;
	private TextView tv_app_item_detail_reason;
	/**
	 * Set to true when a fetch starts and to false in onDestroy; every posted dismiss/update
	 * callback checks it first.
	 */
	private boolean progressShow;
	
	private MyListView listView;
	/**
	 * The item passed in under "appItem"; getAppDetail mutates its attachment and file lists, and
	 * the tile click handlers read them later.
	 */
	private WorkFlowListItem itemDetail;
	private WorkFlowDetailAdapter adapter;
	/**
	 * The same list instance is handed to the adapter, so getAppDetail clears and refills it in
	 * place instead of replacing it.
	 */
	private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();
	/**
	 * taskId, id, isNeedReview and processingWorkFlowItem are copied from the first unfinished
	 * step that belongs to the current user, and keep their old values if a later fetch finds no
	 * such step.
	 */
	private String taskId;
	private TextView tv_claim;
	private TextView tv_reject;
	private TextView tv_forward;
	private String id;
	private String isNeedReview;
	private String title;
	/**
	 * Only assigned here; while it is false, the approval bar's visibility depends only on whether
	 * a pending step belongs to the current user.
	 */
	private boolean isComplete = false;
	private LinearLayout app_item_detail_approval_layout;
	private WorkFlowDetailItem processingWorkFlowItem;

    /**
     * Maps the item's secrettype code to its display label; an unmapped code yields null, which
     * string concatenation prints as "null".
     */
    private Map<String, String> secretTypeMap = new HashMap<String, String>(){
        {
            put("0", "一般");
            put("1", "内部");
        }
    };

    /**
     * Maps the responsetype code (0, 1, 2) to its urgency label, with the same "null" text for
     * unmapped codes.
     */
    private Map<String, String> responseTypeMap = new HashMap<String, String>(){
        {
            put("0", "一般");
            put("1", "较急");
            put("2", "特急");
        }
    };



	/**
	 * Request codes that onActivityResult uses to tell which action screen returned.
	 */
	public static final int REQUEST_CODE_REJECT = 100;
	public static final int REQUEST_CODE_AGREE = 101;
	public static final int REQUEST_CODE_FORWARD = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_senderpaper_detail);
		// Without the serialized list item there is nothing to render, so the screen closes before
		// any view is bound.
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail == null){
			finish();
			return;
		}
		
		// getStringExtra returns null when the extra is absent, and concatenation then turns the
		// header into "null详情".
		title = getIntent().getStringExtra("title")+"详情";

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Views must be bound here because onResume, which runs next, immediately starts the fetch
		// that uses them.
		initViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the getIntent call below return the new intent rather than the one the
		// activity was created with.
		setIntent(intent);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if(itemDetail == null){
			finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		initViews();
	}

	/**
	 * Binds every view and fills the header from itemDetail alone, so the screen shows something
	 * before the network detail arrives.
	 */
	private void initViews() {
		((TextView)findViewById(R.id.tv_app_item_detail_head)).setText(title);
		tv_claim = (TextView) findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		tv_reject = (TextView) findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		tv_forward = (TextView) findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);
		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
		llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
		llAppDetailAttach1 = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach1);
		ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = ((TextView)findViewById(R.id.tv_app_item_detail_username));
		tvAppDetailCreateTime = ((TextView)findViewById(R.id.tv_app_item_detail_create_time));
		tvAppDetail_fileno = ((TextView)findViewById(R.id.tv_app_item_detail_fileno));
		tvAppDetail_filetitle = ((TextView)findViewById(R.id.tv_app_item_detail_filetitle));

		tv_app_item_detail_secrettype = ((TextView)findViewById(R.id.tv_app_item_detail_secret_type));
		tv_app_item_detail_responsetype = ((TextView)findViewById(R.id.tv_app_item_detail_response_type));
		tv_app_item_detail_reason = ((TextView)findViewById(R.id.tv_app_item_detail_reason));
		tv_app_item_detail_approval = ((TextView)findViewById(R.id.tv_app_item_detail_approval));
		tv_app_item_detail_copyto = ((TextView)findViewById(R.id.tv_app_item_detail_copyto));

		// If ChatSDK has no user for the creator id, the raw id is shown instead of a nickname and
		// the avatar view is left alone.
		User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
		if(user != null){
			if (!TextUtils.isEmpty(user.getAvatar())){
				ImageLoader.getInstance().displayImage(user.getAvatar()+"x200.jpg", ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(user.getNick() );
		}else{
			tvAppDetailUsername.setText(itemDetail.getCreateUserId());
		}
		
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));

		tvAppDetail_fileno.setText("文件编码:"+itemDetail.fileno);
		tvAppDetail_filetitle.setText("文件标题:"+itemDetail.filetitle);

		tv_app_item_detail_secrettype.setText("文件密级："+secretTypeMap.get(itemDetail.secrettype));
		tv_app_item_detail_responsetype.setText("文件缓急："+responseTypeMap.get(itemDetail.responsetype));
		tv_app_item_detail_reason.setText("备注："+itemDetail.reason);
		User approvalUser = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
		if(approvalUser != null) {
		    tv_app_item_detail_approval.setText("审批人:"+approvalUser.getNick());
		}else {
            tv_app_item_detail_approval.setText("审批人:"+itemDetail.getApprovalUserId());
        }
		// Notify ids are comma-separated and joined with "、", resolving each one to a nick where
		// possible; for example "u1,u2" with only u1 known gives "Nick1、u2".
		if(!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
			String[] nids = itemDetail.getNotifyUserId().split(",");
			String txt = "";
			for(int i=0;i<nids.length;i++) {
				String nid = nids[i];
				User nUser = ChatSDK.Instance().getUserByUserId(nid);
				if(i == 0) {
					if(nUser != null) {
						txt += nUser.getNick();
					}else {
						txt += nid;
					}
				}else {
					if(nUser != null) {
						txt += "、"+nUser.getNick();
					}else {
						txt += "、"+nid;
					}
				}
				
			}
			tv_app_item_detail_copyto.setText("抄送:"+txt);
		}
		// Attachments take precedence over files: files are used only when attachments is null or
		// empty, and the row is hidden when both are empty. Each tile's tag is its index in the
		// list it came from.
		List<String> attachments = itemDetail.getAttachments();
		if(attachments != null && attachments.size() > 0){
			for(int i=0;i<attachments.size();i++){
				String url = attachments.get(i);
				ImageView imageView = getImageView(url);
				imageView.setImageResource(R.drawable.paper);
				imageView.setTag(i);

				llAppDetailAttach.addView(imageView);
				
			
			}
		}else {
			List<String> files = itemDetail.getFiles();
			if(files != null && files.size()>0) {
				for(int i=0;i<files.size();i++){
					String url = files.get(i);
					ImageView imageView = getImageView(url);
					imageView.setImageResource(R.drawable.paper);
					imageView.setTag(i);

					llAppDetailAttach.addView(imageView);
				}
			}else {
				llAppDetailAttach.setVisibility(View.GONE);
			}
		}
		// The second attachment row is never hidden; a null list simply adds no tiles.
		attachments = itemDetail.getAttachments1();
		if(attachments != null){
			for(int i=0;i<attachments.size();i++){
				String url = attachments.get(i);
				ImageView aView = getAttachView(url);
				aView.setImageResource(R.drawable.chat_item_file);
				aView.setTag(i);

				llAppDetailAttach1.addView(aView);
			}
		}
		

	
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		// The adapter starts with the empty shared list and shows the history only after
		// getAppDetail fills it.
		adapter = new WorkFlowDetailAdapter(this, appDetailItems);
		this.listView.setAdapter(this.adapter);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onResume() {
		super.onResume();
		getAppDetail();
	}

	

	/**
	 * 获取任务详情
	 */
	private void getAppDetail() {
		progressShow = true;
		final ProgressDialog progressDialog = new ProgressDialog(WorkFlowSenderPaperDetailActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在加载中...");
		progressDialog.show();
		
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> localArrayList = new ArrayList<BasicNameValuePair>();
				// The detail endpoint is keyed by the list item's id, sent as processinstanceid.
				localArrayList.add(new BasicNameValuePair("processinstanceid",itemDetail.getId()));
				HttpRequestionState hrs = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetailX", localArrayList, false);
				if (hrs.getState()) {
					try {
						JSONObject object = hrs.jsonObject.getJSONObject("obj");
						
						JSONObject tobj = object.getJSONObject("task");
						List<String> attachmentList = new ArrayList<String>();
						// isNull is true both for a missing key and for a JSON null; a non-empty
						// value such as "a.pdf,b.pdf" becomes two entries.
						if(!tobj.isNull("attach")){
							String attach = tobj.optString("attach");
							if(!org.apache.commons.lang3.StringUtils.isEmpty(attach)){
								String[] attachments = attach.split(",");
								for(int i=0; i< attachments.length;i++){
									attachmentList.add(attachments[i]);
								}
							}
						}
						// The list is replaced even when empty, which makes the UI rebuild below
						// fall back to itemDetail's files.
						itemDetail.setAttachments(attachmentList);
						

						// getString throws when "file" is missing, and the catch then leaves the
						// previous files list on itemDetail unchanged.
						try {
							//获取发文文件并且设置到相应的item中
							String externalUrl = tobj.getString("file");
							itemDetail.file = externalUrl;
							List<String> files = new ArrayList<String>();
							files.add(externalUrl);
							itemDetail.setFiles(files);
						} catch (Exception e) {
							//不做处理
						}
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Clearing first keeps repeated resumes from stacking duplicate
								// tiles, and making the row visible undoes a GONE from an earlier
								// empty result.
								llAppDetailAttach.removeAllViews();
								llAppDetailAttach.setVisibility(View.VISIBLE);
								List<String> attachments = itemDetail.getAttachments();
								if(attachments != null && attachments.size() > 0){
									for(int i=0;i<attachments.size();i++){
										String url = attachments.get(i);
										ImageView imageView = getImageView(url);
										imageView.setImageResource(R.drawable.paper);
										imageView.setTag(i);

										llAppDetailAttach.addView(imageView);
									}
								}else {
									List<String> externalUrls = itemDetail.getFiles();
									if(externalUrls != null && externalUrls.size()>0) {
										for(int i=0;i<externalUrls.size();i++){
											String url = externalUrls.get(i);
											ImageView imageView = getImageView(url);
											imageView.setImageResource(R.drawable.paper);
											imageView.setTag(i);

											llAppDetailAttach.addView(imageView);
										}
									}else {
										llAppDetailAttach.setVisibility(View.GONE);
									}
								}
							}
						});
						//attachment1获取并设置
						List<String> attachmentList1 = new ArrayList<String>();
						// "attach1" is parsed the same way and always replaces the second
						// attachment list.
						if(!tobj.isNull("attach1")){
							String attach = tobj.optString("attach1");
							if(!org.apache.commons.lang3.StringUtils.isEmpty(attach)){
								String[] attachments = attach.split(",");
								for(int i=0; i< attachments.length;i++){
									attachmentList1.add(attachments[i]);
								}
							}
						}
						itemDetail.setAttachments1(attachmentList1);
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Runs after the attachment posts above, so both attachment rows
								// may already be refreshed even if parsing "list" later fails.
								llAppDetailAttach1.removeAllViews();
								List<String> attachments = itemDetail.getAttachments1();
								if(attachments != null){
									for(int i=0;i<attachments.size();i++){
										String url = attachments.get(i);
										ImageView aView = getAttachView(url);
										aView.setImageResource(R.drawable.chat_item_file);
										aView.setTag(i);

										llAppDetailAttach1.addView(aView);
									}
								}
							}
						});
						
						

						
						// Every key read with getString/getInt must be present on each entry; a
						// missing one throws, and the outer catch then only dismisses the dialog,
						// leaving the history list unchanged.
						JSONArray object2Array = object.getJSONArray("list");
						final List<WorkFlowDetailItem> itemList = new ArrayList<WorkFlowDetailItem>();
						for (int i = 0; i < object2Array.length(); i++) {
							JSONObject json = (JSONObject)object2Array.get(i);
							String processinstanceid = json.getString("processinstanceid");
							String taskid = json.getString("taskid");
							String name = json.getString("name");
							String presentationsubject = json.getString("presentationsubject");
							String description = json.getString("description");
							Integer status = json.getInt("status");
							String createtime =  json.getString("createtime");
							String creator = json.getString("creator");
							String assignee = json.getString("assignee");
							String attr1 = json.getString("attr1");
							String attr2 = json.getString("attr2");
							String attr3 = json.getString("attr3");
							String isNeedReview = json.getString("isNeedReview");
							List<String> attachmentList2 = new ArrayList<String>();
							if(!json.isNull("attach")){
								String attach = json.optString("attach");
								if(!org.apache.commons.lang3.StringUtils.isEmpty(attach)){
									String[] attachments = attach.split(",");
									for(int j=0; j< attachments.length;j++){
										attachmentList2.add(attachments[j]);
									}
								}
							}
							
							
							WorkFlowDetailItem item = new WorkFlowDetailItem();
							item.setId(processinstanceid);
							item.setTaskId(taskid);
							item.setTitle(name);
							item.setUserId(assignee);
							item.setAttachments(attachmentList2);
							

							//设置userName
							User user = ChatSDK.Instance().getUserByUserId(assignee);
							if(user!=null){
								item.setUserName(user.getNick());
							}

							item.setState(attr2);
							item.setDescription(description);
							// createtime arrives as a decimal millisecond string; a non-numeric
							// value throws NumberFormatException and also ends in the outer catch.
							item.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
							// A status of 0 marks the step as finished; any other value counts as
							// pending.
							item.setFinish(status== 0?true:false);
							item.setIsNeedReview(isNeedReview);
							itemList.add(item);
							
						}
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// progressShow is set to true before the thread starts and cleared
								// in onDestroy, so this guard lets the dismiss and the list update
								// through only while the screen lives.
								if (!progressShow)
									return;
								progressDialog.dismiss();
								appDetailItems.clear();
								appDetailItems.addAll(itemList);
								adapter.setApplicationItems(appDetailItems);
								
								// Scans the steps in server order and stops at the first
								// unfinished one whose assignee equals the current user, so later
								// matching steps are ignored.
								Boolean isProcess = false;
	
								for (WorkFlowDetailItem detailItem : itemList) {
									if(!detailItem.isFinish()){
										if(ChatSDK.getCurrentUser().equals(detailItem.getUserId())){
											isProcess = true;
											taskId = detailItem.getTaskId();
											id = detailItem.getId();
											isNeedReview = detailItem.getIsNeedReview();
											processingWorkFlowItem = detailItem;
											break;
										}
										
									}
								}
								if(isProcess && !isComplete){
									app_item_detail_approval_layout.setVisibility(View.VISIBLE);
									// isNeedReview "0", "1" and "3" show reject and agree only,
									// while "2" also shows forward; any other value leaves the
									// buttons as they were, inside a visible bar.
									if(isNeedReview.equals("0")){
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);	
										tv_forward.setVisibility(View.GONE);
									}else if(isNeedReview.equals("1")||isNeedReview.equals("3")){
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);	
										tv_forward.setVisibility(View.GONE);
									}else if(isNeedReview.equals("2")){
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);	
										tv_forward.setVisibility(View.VISIBLE);
									}
										
									
								}else{
									app_item_detail_approval_layout.setVisibility(View.GONE);
								}
								adapter.notifyDataSetChanged();
								
								
								
							}
						});
						
					} catch (Exception e) {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (!progressShow)
									return;
								progressDialog.dismiss();
							}
						});
					}

				} else {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (!progressShow)
								return;
							progressDialog.dismiss();
						}
					});
				}
			};
			}).start();
	}



	/**
	 * The click reads itemDetail's lists at tap time and always opens the first entry, so every
	 * tile in the row opens the same document. With attachments it opens the PDF signer page;
	 * otherwise it opens the first file in the online Word viewer.
	 */
	private ImageView getImageView(String data){
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> attachments = itemDetail.getAttachments();
        		Date d1 = new Date();
				if(attachments != null && attachments.size() > 0){
					List<String> pathItem = itemDetail.getAttachments();
					if(pathItem != null && pathItem.size()>0) {
						String path = pathItem.get(0);
						if(!path.contains("http://")) {
							path = "http://" + ChatSDK.Instance().getServerIp()+ ":55555/"+path; 
						}                			
						Intent intent = new Intent(WorkFlowSenderPaperDetailActivity.this,WebViewActivity.class);
						intent.putExtra("title", "查看发文");
						// The current time in milliseconds is appended after "?", so each open
						// requests a distinct URL; the document itself travels in the "params"
						// map.
						intent.putExtra("url", ChatSDK.getHttpOABaseUrl()+"pdf/seal/signer?"+  d1.getTime());
						HashMap<String, String> params = new HashMap<>(); 
						params.put("pdfPath", path);
						params.put("i", "0");
						params.put("id", itemDetail.businesskey);
						intent.putExtra("params", params);
						startActivity(intent);
					}else {
						ToastUtil.show("您没有权限查看发文");
					}

				}else {

					List<String> files = itemDetail.getFiles();
					if(files != null && files.size()>0) {
						String filePath = files.get(0);
						// The regex "[|]" matches a literal pipe, so "x.docx|name|12" yields the
						// path "x.docx".
						String path = filePath.split("[|]")[0];
						Intent intent = new Intent(WorkFlowSenderPaperDetailActivity.this,WebViewActivity.class);
						intent.putExtra("title", "编辑发文");
						intent.putExtra("url", ChatSDK.getHttpOABaseUrl()+"onlineoffice/docx/wordView?" + d1.getTime());
						HashMap<String, String> params = new HashMap<>();
						params.put("fileUrl",path);
						params.put("id", itemDetail.businesskey);
						intent.putExtra("params", params);
						startActivity(intent);
					}else {
						ToastUtil.show("您没有权限编辑发文");
					}
				}
			}
		});
		return imageView;
	}
	
	
	/**
	 * Each tile captures its own "url|name|size" string; a value with fewer than three
	 * pipe-separated parts makes the click throw ArrayIndexOutOfBoundsException.
	 */
	private ImageView getAttachView(String data){
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] datas = data.split("[|]");
				Intent intent = new Intent(WorkFlowSenderPaperDetailActivity.this, DownloadFileActivity.class);
				intent.putExtra("remoteUrl", datas[0].contains("http://") ? datas[0] : ("http://" + ChatSDK.Instance().getServerIp() +":55555/"+ datas[0]));
				intent.putExtra("name", datas[1]);
				intent.putExtra("size", datas[2]);
				startActivity(intent);
			}
		});
		return imageView;
	}
	
	
	


	/**
	 * Each action screen receives the matched pending step as "processingItem" and is started for
	 * a result, so onActivityResult can close this screen when the action completes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_reject:
			Intent intent2 = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
			intent2.putExtra("title", "拒绝");
			intent2.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent2 , REQUEST_CODE_REJECT);
			break;
		case R.id.tv_claim:
			Intent intent3 = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
			intent3.putExtra("title", "同意");
			intent3.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent3 , REQUEST_CODE_AGREE);
			break;
		case R.id.tv_forward:
			Intent intent4 = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
			intent4.putExtra("title", "转发");
			intent4.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent4 , REQUEST_CODE_FORWARD);
			break;
		}
	}

	


	@Override
	protected void onDestroy() {
		// Cleared before super so that callbacks still queued from the worker thread skip the
		// dialog dismiss and the list update.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK from reject, agree or forward closes the detail screen. Other result codes
		// keep it open, and the following onResume fetches the detail again.
		if (resultCode == RESULT_OK) {
			if(requestCode == REQUEST_CODE_REJECT){
				finish();
			}else if(requestCode == REQUEST_CODE_AGREE){
				finish();
			}else if(requestCode == REQUEST_CODE_FORWARD){
				finish();
			}
		}
	}
}
