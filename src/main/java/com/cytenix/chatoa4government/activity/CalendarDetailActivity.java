/*
 * Shows one calendar entry taken from the "appItem" extra, lists its comment records from the
 * server, and lets the user mark it important, stop its notifications, edit it or add a note.
 * onCreate and onNewIntent read the entity, fill the views through initViews, then start two
 * background requests. getCalendarImportant sets isImportant and the button's drawable, and
 * getAppDetail fills commentList behind a dialog that cannot be cancelled. Every request runs on a
 * plain Thread and posts view changes back with runOnUiThread. The callbacks that dismiss a dialog
 * first check progressShow, which onDestroy clears. Child screens started for a result close this
 * screen when they return RESULT_OK.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.domain.CalendarEntity;
import com.cytenix.chatoa4government.domain.CalendarRecordListItem;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @描述：日程详情处理页面
 *
 */

public class CalendarDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Request codes for child screens; onActivityResult finishes this screen when any of them
	 * comes back with RESULT_OK.
	 */
	public static final int REQUEST_CODE_NONOTIFY = 100;
	public static final int REQUEST_CODE_EDIT = 101;
	public static final int REQUEST_CODE_COMMENT =102;
	
	/**
	 * Set true when getAppDetail starts and false in onDestroy; UI callbacks that dismiss a dialog
	 * return early when it is false, so a late server reply leaves a destroyed screen alone.
	 */
	private boolean progressShow;
	private TextView tvAppDetailUsername; 
	private TextView tvAppDetailCreateTime; 
	private TextView tvAppDetailCalendarTitle;
	private TextView tvAppDetailCalendarContent;
	private TextView tvAppDetailCalendarStartTime;
	private TextView tvAppDetailCalendarEndTime;
	private TextView tvAppDetailCalendarNotifyTime;
	private TextView tv_app_item_detail_part;
	private LinearLayout llAppDetailAttach;
	private ImageView ivAppDetailImageView;
	private MyListView listView;
	private TextView tv_divider1,tv_divider2;
	private TextView tv_comment,tv_nonotify,tv_edit;
	private LinearLayout app_item_detail_approval_layout;
	private CalendarRecordListAdapter adapter;
	private CalendarEntity itemDetail;
	/**
	 * The same list object is later handed to the adapter by setApplicationItems, so after the
	 * first load the adapter reads this list directly.
	 */
	private List<CalendarRecordListItem> commentList = new ArrayList<CalendarRecordListItem>();
	private InputMethodManager inputMethodManager;
	private Button importantButton;
	/**
	 * Written on background threads after each importance request; important() reads it on the UI
	 * thread to pick delete or save.
	 */
	private Boolean isImportant =false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_calendar_detail);
		// With no entity there is nothing to show, so the screen closes before any view or request
		// uses itemDetail.
		itemDetail = (CalendarEntity) getIntent().getSerializableExtra("appItem");
		if (itemDetail == null) {
			finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		getCalendarImportant();
		getAppDetail();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent() return the new intent passed in here rather than the one
		// that started the activity.
		setIntent(intent);
		itemDetail = (CalendarEntity) getIntent().getSerializableExtra("appItem");
		if (itemDetail == null) {
			finish();
			return;
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Running initViews again rebuilds the attachment icons in the same container,
		// and a new adapter is built over the existing commentList.
		initViews();
		getCalendarImportant();
		getAppDetail();
	}
	
	/**
	 * Binds every view and fills them from itemDetail; the record list and importance state are
	 * filled later by the two requests.
	 */
	private synchronized void initViews() {
		((TextView) findViewById(R.id.tv_app_item_detail_head)).setText("日程详情");
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		tv_comment.setOnClickListener(this);
		tv_nonotify = (TextView) findViewById(R.id.tv_nonotify);
		tv_nonotify.setOnClickListener(this);
		tv_edit = (TextView) findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		app_item_detail_approval_layout = (LinearLayout) findViewById(R.id.app_item_detail_approval_layout);
		tv_divider1 = (TextView) findViewById(R.id.tv_divider1);
		tv_divider2 = (TextView) findViewById(R.id.tv_divider2);
		llAppDetailAttach = ((LinearLayout) findViewById(R.id.ll_app_item_detail_attach));
		importantButton=(Button) findViewById(R.id.btn_important);
		ivAppDetailImageView = (ImageView) findViewById(R.id.img_app_item_detial_icon);
		tvAppDetailUsername = (TextView) findViewById(R.id.tv_app_item_detail_username);
		tvAppDetailCreateTime = (TextView) findViewById(R.id.tv_app_item_detail_create_time);
		tvAppDetailCalendarTitle = (TextView) findViewById(R.id.tv_app_item_calendartitle);
		tvAppDetailCalendarContent = (TextView) findViewById(R.id.tv_app_item_calendarcontent);
		tvAppDetailCalendarStartTime = (TextView) findViewById(R.id.tv_app_item_start_time);
		tvAppDetailCalendarEndTime = (TextView) findViewById(R.id.tv_app_item_end_time);
		tvAppDetailCalendarNotifyTime = (TextView) findViewById(R.id.tv_app_item_notify_time);
		tv_app_item_detail_part = (TextView)  findViewById(R.id.tv_app_item_detail_part);
		// An unknown user falls back to showing the raw user id, and the avatar is then left
		// unloaded.
		User user = ChatSDK.Instance().getUserByUserId(itemDetail.userId);
		if(user != null){
			if (!TextUtils.isEmpty(user.getAvatar()))
				ImageLoader.getInstance().displayImage(
						user.getAvatar() + "x200.jpg", ivAppDetailImageView);
			tvAppDetailUsername.setText(user.getNick());
		}else{
			tvAppDetailUsername.setText(itemDetail.userId);
		}
		tvAppDetailCreateTime.setText(StringUtils.timeString(itemDetail.createTime));
		tvAppDetailCalendarTitle.setText("日程标题:"+itemDetail.title);
		tvAppDetailCalendarContent.setText("日程内容:"+itemDetail.content);
		tvAppDetailCalendarStartTime.setText("开始时间:"+ StringUtils.timeString(itemDetail.startTime));
		tvAppDetailCalendarEndTime.setText("结束时间:"+ StringUtils.timeString(itemDetail.endTime));
		tvAppDetailCalendarNotifyTime.setText("提醒时间:"+ StringUtils.timeString(itemDetail.notificationTime));
		
		// Participants are comma-separated user ids joined with "、", each shown as its nick when
		// known, else as the id; e.g. "a,b" with only a known gives "NickA、b". An empty value
		// leaves the participant text as it was.
		if (!StringUtils.isEmpty(itemDetail.participants)){
			String[] parts = itemDetail.participants.split(",");
			String partInput = "";
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				User partUser = ChatSDK.Instance().getUserByUserId(part);
				// The first name has no leading separator, so it starts the string and the loop
				// skips the join below.
				if (i == 0) {
					if (partUser != null){
						partInput = partUser.getNick() ;
					}else{
						partInput = part ;
					}
	                continue;
	            }
				if (partUser != null){
					partInput = partInput +"、"+ partUser.getNick() ;
				}else{
					partInput = partInput +"、"+ part ;
				}
			}
			tv_app_item_detail_part.setText("参与者:"+partInput);
		}
		
		final List<String> attachs = itemDetail.attachs;
		// Clearing first keeps a second run from onNewIntent from adding the icons twice; the
		// container is shown by default and hidden only when there are no attachments.
		llAppDetailAttach.removeAllViews();
		llAppDetailAttach.setVisibility(View.VISIBLE);
		if (attachs != null && attachs.size() > 0) {
			for (int i = 0; i < attachs.size(); i++) {
				ImageView imageView = getImageView(attachs.get(i));
				imageView.setImageResource(R.drawable.chat_item_file);
				llAppDetailAttach.addView(imageView);
			}
		} else {
			llAppDetailAttach.setVisibility(View.GONE);
		}
		listView = (MyListView) findViewById(R.id.list_app_item_detail_reply);
		// The adapter copies commentList at construction, so this adapter starts with whatever
		// records an earlier load left there.
		adapter = new CalendarRecordListAdapter(this, commentList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Only the entry's creator gets edit; the stop-notify action also needs a status other
		// than 2, the value tv_nonotify sends to the server.
		if(itemDetail.userId.equals(ChatSDK.getCurrentUser())){
			tv_divider2.setVisibility(View.VISIBLE);
			tv_edit.setVisibility(View.VISIBLE);
			if(itemDetail.status == 2){
				tv_divider1.setVisibility(View.GONE);
				tv_nonotify.setVisibility(View.GONE);
			}else{
				tv_divider1.setVisibility(View.VISIBLE);
				tv_nonotify.setVisibility(View.VISIBLE);
			}
		}else{
			tv_divider1.setVisibility(View.GONE);
			tv_divider2.setVisibility(View.GONE);
			tv_edit.setVisibility(View.GONE);
			tv_nonotify.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Posts CALENDARID and turns each element of the reply's "obj" array into a
	 * CalendarRecordListItem. A failed request or any parse error only dismisses the dialog and
	 * leaves the current list as it is.
	 */
	private void getAppDetail(){
		
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("CALENDARID", String.valueOf(itemDetail.calendarId)));
				HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/listByCalendarId", params, false);
				if (result.getState()) {
					try {
						JSONArray array = result.jsonObject.getJSONArray("obj");
						final List<CalendarRecordListItem> myStartlist = new ArrayList<CalendarRecordListItem>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = (JSONObject) array.get(i);
							String itemId = jsonObject.getString("ID");
							String calendarId = jsonObject.getString("CALENDARID");
							String userId = jsonObject.getString("USER_ID");
							String comments = jsonObject.getString("COMMENTS");
							String createTime = jsonObject.getString("CREATETIME");

							List<String> attachments = new ArrayList<String>();
							// "attach" holds comma-separated entries; a missing, null or empty
							// value yields an empty list, never null, which the adapter's getView
							// relies on when it calls size().
							if (!jsonObject.isNull("attach")) {
								String atts = jsonObject.optString("attach");
								if (!org.apache.commons.lang3.StringUtils.isEmpty(atts)) {
									String[] split = atts.split(",");
									for (int j = 0; j < split.length; j++) {
										attachments.add(split[j]);
									}
								}
							}
							CalendarRecordListItem applicationItem = new CalendarRecordListItem();
							applicationItem.id = itemId;
							applicationItem.calendarId = calendarId;
							applicationItem.userId = userId;
							applicationItem.content = comments;
							applicationItem.setAttachments(attachments);
							// CREATETIME must be epoch milliseconds as digits; anything else
							// throws, the catch below drops the whole batch, and the Date
							// round-trip returns the same long.
							applicationItem.setCreateTime(new Date(Long.parseLong(createTime)).getTime());
							myStartlist.add(applicationItem);
						}
						// The list is built off the UI thread and swapped in on it, so the adapter
						// never reads a half-filled list.
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								// Replaces the previous records, so calling this twice still lists
								// each record once.
								commentList.clear();
								commentList.addAll(myStartlist);
								// From here on the adapter reads commentList itself rather than
								// its own copy.
								adapter.setApplicationItems(commentList);
								
								adapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
							}
						});
					}
				} else {
					CalendarDetailActivity.this.runOnUiThread(new Runnable() {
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
	 * Queries importance with TYPE 2 and ISVALID 1; a non-empty "obj" array means important. A
	 * parse error counts as not important, and a failed request leaves the button and flag
	 * untouched.
	 */
	private void getCalendarImportant(){
		
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("THINGID", String.valueOf(itemDetail.calendarId)));
				params.add(new BasicNameValuePair("ISVALID", String.valueOf(1)));
				params.add(new BasicNameValuePair("TYPE", String.valueOf(2)));
				
				HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/find", params, false);
				if (result.getState()) {
					try {
						JSONArray array = result.jsonObject.getJSONArray("obj");
						if(array != null && array.length() > 0){
							isImportant = true;
							CalendarDetailActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									importantButton.setVisibility(View.VISIBLE);
									importantButton.setBackgroundResource(R.drawable.important_select);
								}
							});
						}else{
							isImportant = false;
							CalendarDetailActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									importantButton.setVisibility(View.VISIBLE);
									importantButton.setBackgroundResource(R.drawable.important);
								}
							});
						}
					} catch (Exception e) {
						isImportant = false;
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								importantButton.setVisibility(View.VISIBLE);
								importantButton.setBackgroundResource(R.drawable.important);
							}
						});
					}
				} 
			}
		}).start();
	}
	
	private ImageView getImageView(final String data) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		imageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// attachment entry is "url|name|size"
	            String[] split2 = data.split("[|]");
	            Intent intent = new Intent(CalendarDetailActivity.this, DownloadFileActivity.class);
				intent.putExtra("remoteUrl", split2[0].contains("http://")?split2[0]:"http://"+ChatSDK.Instance().getServerIp()+":55555/"+split2[0]);
				intent.putExtra("name",split2[1]);
				intent.putExtra("size",split2[2]);
				startActivity(intent);
			}
		});

		return imageView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_comment:
			Intent commentIntent = new Intent(getApplicationContext(), CalendarCommentActivity.class);
			commentIntent.putExtra("title", "日程备注");
			commentIntent.putExtra("itemDetail", itemDetail);
			startActivityForResult(commentIntent, REQUEST_CODE_COMMENT);
			break;
		case R.id.tv_nonotify:
			// Sends STATUS 2; on success the in-memory status is updated as well, so a later
			// initViews also keeps the action hidden, and on failure a toast is shown.
			new Thread(new Runnable() {
				public void run() {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("CALENDARID", String.valueOf(itemDetail.calendarId)));
					params.add(new BasicNameValuePair("STATUS", "2"));
					HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/updateNotifyStatus", params, false);
					if (result.getState()) {
						itemDetail.status = 2;
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								tv_nonotify.setVisibility(View.GONE);
								tv_divider1.setVisibility(View.GONE);
							}
						});
					} else {
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(CalendarDetailActivity.this, "设置不再提醒失败，请检查网络连接", 0).show();
							}
						});
					}
				}
			}).start();
			
			break;
		case R.id.tv_edit:
			Intent editIntent = new Intent(this, CalendarCreateActivity.class);
			editIntent.putExtra("calendarItem", itemDetail);
			startActivityForResult(editIntent, REQUEST_CODE_EDIT);
			// This screen closes as soon as the edit screen opens.
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so that pending callbacks see false and return early.
		progressShow = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void back(View view) {
		finish();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_NONOTIFY:
				finish();
				break;

			case REQUEST_CODE_EDIT:
				finish();
				break;
				
			case REQUEST_CODE_COMMENT:
				finish();
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * Toggles importance: when isImportant is true it deletes with ISVALID 0, otherwise it saves
	 * with ISVALID 1, flipping the flag and drawable only on success. Until getCalendarImportant
	 * answers, isImportant is still false, so a tap takes the save path.
	 */
	public void important(View v){
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("正在加载中...");
		pd.show();
		if(isImportant){
			new Thread(new Runnable() {
				public void run() {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("THINGID", String.valueOf(itemDetail.calendarId)));
					params.add(new BasicNameValuePair("ISVALID", String.valueOf(0)));
					params.add(new BasicNameValuePair("TYPE", String.valueOf(2)));
					
					HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/deleteImportantThing", params, false);
					if (result.getState()) {
						isImportant = false;
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								importantButton.setVisibility(View.VISIBLE);
								importantButton.setBackgroundResource(R.drawable.important);
							}
						});
					}else{
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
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
		}else{
			new Thread(new Runnable() {
				public void run() {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("THINGID", String.valueOf(itemDetail.calendarId)));
					params.add(new BasicNameValuePair("ISVALID", String.valueOf(1)));
					params.add(new BasicNameValuePair("TYPE", String.valueOf(2)));

					HttpRequestionState result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/saveImportantThing", params, false);
					if (result.getState()) {
						isImportant = true;
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (!progressShow) {
									return;
								}
								pd.dismiss();
								importantButton.setVisibility(View.VISIBLE);
								importantButton.setBackgroundResource(R.drawable.important_select);
							}
						});
					}else{
						CalendarDetailActivity.this.runOnUiThread(new Runnable() {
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
	}
}
