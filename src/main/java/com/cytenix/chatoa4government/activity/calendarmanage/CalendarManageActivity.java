/*
 * Shows a month calendar above a list of calendar entries for the chosen day and entry type, with
 * the title reading type:date. Tapping a day or picking one of four types in the top popup updates
 * currentTime or currentPosition and calls getCalendarList. getCalendarList queries the endpoint
 * for that type on a worker thread and swaps the parsed entries into the list shared with the
 * adapter on the UI thread. The loads counter numbers each request so that only the newest result
 * is applied. onResume reloads the list, the add icon opens CalendarCreateActivity, and tapping an
 * entry opens CalendarDetailActivity with it under "appItem".
 */
package com.cytenix.chatoa4government.activity.calendarmanage;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wr.ui.CustomListView;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.CalendarCreateActivity;
import com.cytenix.chatoa4government.activity.CalendarDetailActivity;
import com.cytenix.chatoa4government.activity.TopMiddlePopup;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CaledarAdapter;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarBean;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarDateView;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarUtil;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarView;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarViewUtils;
import com.cytenix.chatoa4government.domain.CalendarEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarManageActivity extends BaseActivity implements View.OnClickListener {
	 private LinearLayout topll;
	 private ImageView topIv;
	/**
	 * Static screen size in pixels, filled by getScreenPixels in onCreate and passed to each
	 * TopMiddlePopup.
	 */
	public static int screenW = 0;
	public static int screenH = 0;
	
	CalendarDateView mCalendarDateView;
	TextView mTitle;
	ImageView calendarAddImageView;
	CustomListView mList;
	CalendarManageAdapter  mAdapter;
	List<CalendarEntity> calendarList= new ArrayList<CalendarEntity>(); 
	
	/**
	 * Type labels; getItemsName rebuilds them in the order that matches currentPosition 0 to 3 in
	 * getCalendarList.
	 */
	ArrayList<String> taskItems = new ArrayList<String>();
	/**每页顶部显示的，自定义弹出pop的父控件*/
	private TopMiddlePopup middlePopup;
	/**
	 * Selected popup row; read by the worker thread at run time to choose the endpoint, and any
	 * value other than 1 to 3 uses the same endpoint as 0.
	 */
	private int currentPosition = 0;
	String currentTime = "";
	String currentCalendarType = "";
	/** Counts the list loads; only the one asked last may fill the list. */
	private int loads = 0;
	
	/**
	 * Popup row tap: the row index picks both the label shown in the title and the endpoint, then
	 * the list reloads for the same day.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			middlePopup.dismiss();
			currentPosition = position;
			currentCalendarType = taskItems.get(currentPosition);
        	mTitle.setText(currentCalendarType + ":" + currentTime);
			getCalendarList();
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_activity_calendarmanage);
		getScreenPixels();

		mTitle = (TextView) findViewById(R.id.title);
		mCalendarDateView = (CalendarDateView) findViewById(R.id.calendarDateView);
		mList = (CustomListView) findViewById(R.id.list);
		calendarAddImageView = (ImageView) findViewById(R.id.iv_new_calendar);
		topIv = (ImageView) findViewById(R.id.iv_top);
		mTitle.setOnClickListener(this);
		topIv.setOnClickListener(this);

		mCalendarDateView.setAdapter(new CaledarAdapter() {

			@Override
			public View getView(View convertView, ViewGroup parentView, CalendarBean bean) {
				if (convertView == null) {
					convertView = LayoutInflater.from(parentView.getContext()).inflate(
							R.layout.calendar_item_calendar, null);
					// Size is set only when a cell is inflated and reused cells keep it, so every
					// cell is CalendarViewUtils.px(48.0F) in both directions.
					convertView.setLayoutParams(new ViewGroup.LayoutParams(CalendarViewUtils.px(48.0F), CalendarViewUtils.px(48.0F)));
				}
				TextView textView = (TextView) convertView.findViewById(R.id.text);
				
				textView.setText(bean.day + "");
				// Cells whose mothFlag is non-zero are drawn grey, the others black.
				if (bean.mothFlag !=  0) {
					textView.setTextColor(0xff9299a1);
				} else {
					textView.setTextColor(0xff000000);
				}

				return convertView;
				}
		});
		mCalendarDateView.setOnItemClickListener(new CalendarView.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position, CalendarBean bean) {
				// Month and day are zero-padded by getDisPlayNumber, so 7 gives "07" and 12 stays
				// "12".
				currentTime = bean.year + "-" + getDisPlayNumber(bean.moth) + "-" + getDisPlayNumber(bean.day);
				mTitle.setText(currentCalendarType + ":" + currentTime);
				getCalendarList();
			}
		});
		
		Date date = new Date();
		int[] yMD = CalendarUtil.getYMD(date);
		// First day shown, from the three values CalendarUtil.getYMD returns joined with '-'; the
		// first list load for it happens in onResume.
		currentTime = yMD[0] + "-" + yMD[1] + "-" + yMD[2];
		
		currentCalendarType = "我的未办日程";
    	mTitle.setText(currentCalendarType + ":" + currentTime);
		
		calendarAddImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CalendarManageActivity.this, CalendarCreateActivity.class));
				
			}
		});
		
		mAdapter = new CalendarManageAdapter(this, calendarList);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is shifted down by one before the adapter lookup; a null
				// item opens nothing.
				CalendarEntity applicationItem = mAdapter.getItem(position - 1);
				if(null != applicationItem){
					Intent intent = new Intent(CalendarManageActivity.this,CalendarDetailActivity.class);
					intent.putExtra("appItem", applicationItem);
					startActivity(intent);
				}
			}
		});
	}
	
	  private ArrayList<String> getItemsName() {

	        taskItems = new ArrayList<String>();
	        taskItems.add("我的未办日程");
	        taskItems.add("我的已办日程");
	        taskItems.add("我的日程");
	        taskItems.add("我创建的日程");
	        return taskItems;
	    }
	  
	  public void getScreenPixels(){
		  		DisplayMetrics metric = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metric);
		        screenW = metric.widthPixels;     // 屏幕宽度（像素）
		        screenH = metric.heightPixels;   // 屏幕高度（像素）
		}
	  
	/**
	 * A new popup is built on each open, with a freshly built label list; onClick always passes 0
	 * as select.
	 */
	private void setPopup(int select) {
		middlePopup = new TopMiddlePopup(this, screenW, screenH, onItemClickListener, getItemsName(), select);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_top || v.getId() == R.id.title) {
			setPopup(0);
			middlePopup.show(mTitle);
		}

	}
	
	 private void getCalendarList(){
		 // The day is captured now, but currentPosition is read later on the worker thread, so a
		 // type change before the thread runs picks the newer endpoint.
		 final String dayTime = currentTime;
		 // Numbering this request lets its UI callback tell whether a newer one has been asked
		 // since.
		 final int load = ++loads;
			new Thread(new Runnable() {
				public void run() {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("DAYTIME", dayTime));
					HttpRequestionState state = null;
					if (currentPosition == 0) {
						state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyUnFinishedByPage", params, false);
					} else if (currentPosition == 1) {
						state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyFinishedByPage", params, false);
					} else if (currentPosition == 2) {
						state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyPartByPage", params, false);
					} else if (currentPosition == 3) {
						state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyCreateByPage", params, false);
					} else {
						state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyUnFinishedByPage", params, false);
					}
					
					if (state.getState()) {
						try {
							// Entries are expected under obj.list; a failed request, a missing key
							// or a bad array drops the response silently and keeps the current
							// list.
							JSONArray jsonArray = state.jsonObject.getJSONObject("obj").getJSONArray("list");
							final List<CalendarEntity> calendarEntities = new ArrayList<CalendarEntity>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject item = (JSONObject) jsonArray.get(i);
								CalendarEntity calendarEntity = new CalendarEntity();
								// One missing or mistyped field stops filling this entry, but the
								// entry is still added with the fields after it left unset.
								try {
									calendarEntity.title = item.getString("TITLE");
									calendarEntity.content = item.getString("CONTENT");
									calendarEntity.userId = item.getString("USERID");
									calendarEntity.calendarId = item.getLong("CALENDARID");
									calendarEntity.startTime = item.getLong("STARTTIME");
									calendarEntity.endTime = item.getLong("ENDTIME");
									calendarEntity.createTime = item.getLong("CREATETIME");
									calendarEntity.notificationTime = item.getLong("NOTIFICATIONTIME");
									// PARTICIPANTS has its own try so a missing value does not
									// also skip STATUS.
									try {
										calendarEntity.participants = item.getString("PARTICIPANTS");
									} catch (Exception e) {
									}
									calendarEntity.status = item.getInt("STATUS");
								} catch (Exception e) {
								}
								// optString gives an empty string when ATTACH is absent, so only a
								// present, non-empty value is split on commas.
								if (!item.optString("ATTACH").isEmpty()) {
									calendarEntity.attachs = Arrays.asList(item.getString("ATTACH").split(","));
								}
								calendarEntities.add(calendarEntity);
							}

							// 刷新日程列表
							runOnUiThread(new Runnable() {
								public void run() {
									// A load asked earlier (the day shown on opening) may answer
									// after a tapped day's: it must not replace the newer list.
									if (load != loads) {
										return;
									}
									// calendarList is the list handed to the adapter in onCreate,
									// so it is refilled in place rather than replaced.
									calendarList.clear();
									calendarList.addAll(calendarEntities);
									mAdapter.notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
						}
					}
				}
			}).start();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also serves as the first load after onCreate, and reloads when returning from the create
		// or detail screens.
		getCalendarList();
	}
	
	/**
	 * 日期天数小于10前面添0
	 * @param number
	 * @return
	 */
	private String getDisPlayNumber(int number){
		return number<10?"0"+number:""+number;
	}

}
