/*
 * Shows one proof-issuing workflow request passed in the "appItem" extra, then loads its task
 * history from the OA server on a background thread into a reply list. onCreate and onNewIntent
 * both read the item, fill the header views through initViews and start getAppDetail. When the
 * loaded history has an unfinished task assigned to the current user, the approval bar appears,
 * and isNeedReview decides which buttons it shows. Each button opens the agree, reject or forward
 * screen with the chosen task, and a RESULT_OK from any of them closes this screen. The
 * progressShow flag, cleared in onDestroy, stops late UI callbacks from touching the screen.
 */
package com.cytenix.chatoa4government.activity.workflowdetail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.cytenix.chatoa4government.activity.MyListView;
import com.cytenix.chatoa4government.activity.work.AgreeWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.ForwardWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.RejectWorkFlowActivity;
import com.cytenix.chatoa4government.activity.work.WorkFlowDetailAdapter;
import com.cytenix.chatoa4government.domain.WorkFlowDetailItem;
import com.cytenix.chatoa4government.domain.WorkFlowListItem;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowMakeProofDetailActivity extends BaseActivity implements OnClickListener {

	/**
	 * Request codes matched in onActivityResult; for all three, RESULT_OK only leads to finish().
	 */
	public final static int REQUEST_CODE_REJECT = 100;
	public final static int REQUEST_CODE_AGREE = 101;
	public final static int REQUEST_CODE_FORWARD = 102;

	private TextView tv_claim;// 认领
	private TextView tv_reject, tv_forward;// 拒绝，转发

	private TextView tvAppDetailUsername;// 用户昵称
	private TextView tvAppDetailCreateTime;// 创建时间

	private TextView tv_app_item_detail_type;// 开证明类型
	private TextView tv_app_item_detail_reason;// 开证明的原因
	private LinearLayout llAppDetailAttach;// 附件
	private TextView tv_app_item_detail_approval;// 审批人,显示人
	private TextView tv_app_item_detail_copyto;// 抄送

	private LinearLayout app_item_detail_approval_layout;

	private ImageView ivAppDetailImageView;

	private InputMethodManager inputMethodManager;

	private MyListView listView;

	/**
	 * Backs the reply list adapter; it is only replaced on the UI thread after a successful load.
	 */
	private List<WorkFlowDetailItem> appDetailItems = new ArrayList<WorkFlowDetailItem>();
	private WorkFlowDetailAdapter adapter;

	private WorkFlowListItem itemDetail;// 工作流程信息

	/**
	 * id, taskId and isNeedReview are filled from the task the current user may process, and stay
	 * null until a load finds one.
	 */
	private String id;// 工作流程ID
	private String taskId;// 任务ID
	private String title;
	private String isNeedReview;

	/**
	 * Set true when a load starts and false in onDestroy; every UI callback of the load returns
	 * early while it is false.
	 */
	private boolean progressShow;
	private boolean isComplete = false;

	/* 选中的工作流程项 */
	private WorkFlowDetailItem processingWorkFlowItem;

	/**
	 * A missing "appItem" extra closes the screen at once, before any view or load is touched.
	 */
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_makeproof_detail);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if (itemDetail == null) {
			finish();
			return;
		}
		title = getIntent().getStringExtra("title") + "详情";

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		initViews();
		getAppDetail();
	}

	/**
	 * setIntent must come first so getIntent() and the rest of the refresh see the new extras; the
	 * title is not rebuilt here and keeps its earlier value.
	 */
	@SuppressWarnings("unchecked")
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		itemDetail = (WorkFlowListItem) getIntent().getSerializableExtra("appItem");
		if (itemDetail == null) {
			finish();
			return;
		}

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getAppDetail();

	}

	/**
	 * Runs again on every new intent, so it must cope with views already filled by an earlier
	 * item.
	 */
	private void initViews() {

		((TextView) findViewById(R.id.tv_app_item_detail_head)).setText(title);

		// 认领
		tv_claim = (TextView) findViewById(R.id.tv_claim);
		tv_claim.setOnClickListener(this);
		// 拒绝
		tv_reject = (TextView) findViewById(R.id.tv_reject);
		tv_reject.setOnClickListener(this);
		// 转发
		tv_forward = (TextView) findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);

		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);

		llAppDetailAttach = (LinearLayout) findViewById(R.id.ll_app_item_detail_attach);
		ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
		tv_app_item_detail_type = (TextView) findViewById(R.id.tv_app_item_detail_type);
		tv_app_item_detail_reason = (TextView) findViewById(R.id.tv_app_item_detail_reason);
		tv_app_item_detail_approval = (TextView) findViewById(R.id.tv_app_item_detail_approval);
		tv_app_item_detail_copyto = (TextView) findViewById(R.id.tv_app_item_detail_copyto);

		// An unknown creator falls back to showing the raw user id, and no avatar is loaded.
		User user = ChatSDK.Instance().getUserByUserId(itemDetail.getCreateUserId());
		if (user != null) {
			if (!TextUtils.isEmpty(user.getAvatar())) {
				// The avatar URL gets the "x200.jpg" suffix appended directly, with no separator.
				ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", ivAppDetailImageView);
			}
			tvAppDetailUsername.setText(user.getNick());
		} else {
			tvAppDetailUsername.setText(itemDetail.getCreateUserId());
		}
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.getCreateTime()));

		tv_app_item_detail_type.setText("开具证明类型：" + itemDetail.getSubTypeId());
		tv_app_item_detail_reason.setText("开具证明原因：" + itemDetail.reason);

		User userApproval = ChatSDK.Instance().getUserByUserId(itemDetail.getApprovalUserId());
		if (userApproval != null) {
			tv_app_item_detail_approval.setText("审批人:" + userApproval.getNick());
		} else {
			tv_app_item_detail_approval.setText("审批人:" + itemDetail.getApprovalUserId());
		}

		// Copy-to ids are comma separated; each becomes a nickname, or stays a raw id when
		// unknown, joined with "、". For "a,b" with only a known, the text is "NickA、b". When the
		// list is empty the text is left as it was.
		if (!StringUtils.isEmpty(itemDetail.getNotifyUserId())) {
			String[] copyToUsersList = itemDetail.getNotifyUserId().split(",");
			String copytoNames = "";
			for (int i = 0; i < copyToUsersList.length; i++) {
				String copyUserId = copyToUsersList[i];
				User u = ChatSDK.Instance().getUserByUserId(copyUserId);
				if (i == 0) {
					if (u != null)
						copytoNames += u.getNick();
					else
						copytoNames += copyUserId;
				} else {
					if (u != null)
						copytoNames += "、" + u.getNick();
					else
						copytoNames += "、" + copyUserId;
				}

			}

			tv_app_item_detail_copyto.setText("抄送:" + copytoNames);
		}

		// 初始化附件
		List<String> attachments = itemDetail.getAttachments();
		// Removes attachment icons from an earlier run, recognised by their Integer tag, going
		// backwards so removals don't shift indices still to visit; children without such a tag
		// stay.
		for (int i = llAppDetailAttach.getChildCount() - 1; i >= 0; i--) {
			if (llAppDetailAttach.getChildAt(i).getTag() instanceof Integer) llAppDetailAttach.removeViewAt(i);
		}
		if (attachments != null && attachments.size() > 0) {
			llAppDetailAttach.setVisibility(View.VISIBLE);
			for (int i = 0; i < attachments.size(); i++) {
				// Every icon opens the same itemDetail.attach path, and only the tag tells them
				// apart. With three attachments the tags are 0, 1 and 2.
				ImageView iv = getImageView(itemDetail.attach);
				iv.setTag(i);
				iv.setImageResource(R.drawable.chat_item_file);
				llAppDetailAttach.addView(iv);
			}
		} else {
			llAppDetailAttach.setVisibility(View.GONE);
		}

		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		// A new adapter is built on each run, but it always wraps the same appDetailItems list.
		adapter = new WorkFlowDetailAdapter(this, appDetailItems);
		listView.setAdapter(adapter);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows a modal dialog, queries getTaskDetail by the item's process instance id on a new
	 * thread, parses the "obj" array into items and hands them to the UI thread. Every path
	 * dismisses the dialog unless the screen is already destroyed.
	 */
	private void getAppDetail() {
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		// 加载流程信息
		new Thread(new Runnable() {

			public void run() {

				// 实例化参数
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("processinstanceid", itemDetail.getId()));
				HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getTaskDetail", params, false);
				if (result.getState()) {
					try {
						JSONArray httpResult = result.jsonObject.getJSONArray("obj");

						List<WorkFlowDetailItem> myStartlist = new ArrayList<WorkFlowDetailItem>();

						for (int i = 0; i < httpResult.length(); i++) {
							JSONObject object = (JSONObject) httpResult.get(i);

							String processinstanceid = object.getString("processinstanceid");
							String taskid = object.getString("taskid");
							String name = object.getString("name");
							// Results are discarded, but getString throws when a key is missing,
							// so these keys are still required. One missing key sends the whole
							// load to the catch block.
							object.getString("presentationsubject");
							String description = object.getString("description");
							Integer status = object.getInt("status");
							String createtime = object.getString("createtime");
							object.getString("creator");
							String assignee = object.getString("assignee");
							object.getString("attr1");
							String state = object.getString("attr2");
							object.getString("attr3");
							String isNeedReview = object.getString("isNeedReview");

							// 实例化附件
							List<String> attach = new ArrayList<String>();
							// "attach" is optional; an empty or null value gives an empty list,
							// and otherwise each comma-separated part becomes one entry.
							if (!object.isNull("attach")) {
								String attachment = object.optString("attach");
								String[] sourceStrArray = "".equals(attachment) || null == attachment ? null : attachment.split(",");
								if (!org.apache.commons.lang3.StringUtils.isEmpty(attachment)) {
									if (sourceStrArray != null && sourceStrArray.length > 0) {
										for (int j = 0; j < sourceStrArray.length; j++) {
											attach.add(sourceStrArray[j]);
										}
									}
								}

							}

							WorkFlowDetailItem next = new WorkFlowDetailItem();
							next.setId(processinstanceid);
							next.setTaskId(taskid);
							next.setTitle(name);
							next.setUserId(assignee);
							next.setAttachments(attach);
							User approvalUser = ChatSDK.Instance().getUserByUserId(assignee);
							if (approvalUser != null)
								next.setUserName(approvalUser.getNick());
							next.setState(state);
							next.setDescription(description);
							// createtime must be a numeric milliseconds string. The Date round
							// trip returns the same long, and a non-numeric value throws into the
							// catch block.
							next.setCreateTime(new Date(Long.parseLong(createtime)).getTime());
							// A status of 0 marks the task finished, and finished tasks can't be
							// processed here.
							next.setFinish(status == 0 ? true : false);
							next.setIsNeedReview(isNeedReview);
							myStartlist.add(next);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								// Returns early once onDestroy has run, so a destroyed screen is
								// left untouched.
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								appDetailItems.clear();
								appDetailItems.addAll(myStartlist);
								adapter.setApplicationItems(appDetailItems);
								// Picks the first unfinished task whose assignee id equals the
								// current user. Its ids, review flag and item become what the
								// buttons act on.
								Boolean canprocess = false;
								for (WorkFlowDetailItem item : myStartlist) {
									if (!item.isFinish()) {
										if (ChatSDK.getCurrentUser().equals(item.getUserId())) {
											canprocess = true;
											taskId = item.getTaskId();
											id = item.getId();
											isNeedReview = item.getIsNeedReview();
											processingWorkFlowItem = item;
											break;
										}
									}
								}
								// "0", "1" and "3" show reject and agree and hide forward, while
								// "2" shows all three. Any other value leaves the buttons as the
								// layout set them.
								if (canprocess) {
									app_item_detail_approval_layout.setVisibility(View.VISIBLE);
									if (isNeedReview.equals("0")) {
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.GONE);
									} else if (isNeedReview.equals("1") || isNeedReview.equals("3")) {
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.GONE);
									} else if (isNeedReview.equals("2")) {
										tv_reject.setVisibility(View.VISIBLE);
										tv_claim.setVisibility(View.VISIBLE);
										tv_forward.setVisibility(View.VISIBLE);
									}
								} else {
									app_item_detail_approval_layout.setVisibility(View.GONE);
								}

								adapter.notifyDataSetChanged();
							}
						});

					} catch (Exception ex) {
						// A parse failure only dismisses the dialog; the list and the approval bar
						// stay as they were.
						runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
							}
						});
					}

				} else {
					// A failed request is handled like a parse failure: the dialog closes and
					// nothing else changes.
					runOnUiThread(new Runnable() {
						public void run() {
							if (!progressShow) {
								return;
							}
							pd.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 获取附件ImageView
	 * 
	 * @param attachPath
	 *            附件路径
	 * @return 点击后打开附件签章页面的ImageView
	 */
	private ImageView getImageView(final String attachPath) {

		// The click handler builds the attachment URL lazily, so the server address is read at
		// click time.
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String url = null;

				if (attachPath.contains("http://")) {
					url = attachPath;
				} else {
					url = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + attachPath;
				}

				// 打开PDF签章页面
				Date date = new Date();
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("pdfPath", url);
				// The attachment index comes from the icon's tag, so the icon must be tagged
				// before it is clicked.
				parameters.put("i", v.getTag().toString());
				parameters.put("id", itemDetail.businesskey);
				// The current time in milliseconds is appended as the query string, giving each
				// opening a distinct URL.
				SystemUtils.toActivity(WorkFlowMakeProofDetailActivity.this, "收文详情", ChatSDK.getHttpOABaseUrl() + "pdf/seal/signer?" + date.getTime(),
						parameters);

			}
		});
		return imageView;
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		Intent intent;
		// All three buttons pass processingWorkFlowItem, which is only set once a load finds a
		// task for the current user; the buttons are only shown in that case.
		switch (v.getId()) {
		case R.id.tv_claim:
			// 同意
			// 跳转
			intent = new Intent(getApplicationContext(), AgreeWorkFlowActivity.class);
			intent.putExtra("title", "同意");
			intent.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent, WorkFlowMakeProofDetailActivity.REQUEST_CODE_AGREE);
			break;
		case R.id.tv_reject:
			// 拒绝
			// 跳转
			intent = new Intent(getApplicationContext(), RejectWorkFlowActivity.class);
			intent.putExtra("title", "拒绝");
			intent.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent, WorkFlowMakeProofDetailActivity.REQUEST_CODE_REJECT);
			break;
		case R.id.tv_forward:
			// 转发
			// 跳转
			intent = new Intent(getApplicationContext(), ForwardWorkFlowActivity.class);
			intent.putExtra("title", "转发");
			intent.putExtra("processingItem", processingWorkFlowItem);
			startActivityForResult(intent, WorkFlowMakeProofDetailActivity.REQUEST_CODE_FORWARD);
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy() so callbacks still queued from a running load skip
		// their work.
		progressShow = false;
		super.onDestroy();
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any of the three action screens returning RESULT_OK closes this detail screen; other
		// results leave it open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_REJECT:
				finish();
				break;
			case REQUEST_CODE_AGREE:
				finish();
				break;
			case REQUEST_CODE_FORWARD:
				finish();
				break;
			default:
				break;
			}
		}
	}
}
