/*
 * Shows a month calendar above a list of calendar entries for one selected day and one of four
 * list kinds, chosen from a popup at the top. Tapping a day or a popup entry updates currentTime
 * or currentPosition, rewrites the title, and calls getCalendarList. getCalendarList fetches on a
 * new thread and posts the parsed entries back to the UI thread into calendarList, which is the
 * same list CalendarManageAdapter reads. onResume also reloads, and the views it needs are looked
 * up in onActivityCreated, so that has to run before any load.
 */
package com.cytenix.chatoa4government.activity.calendarmanage;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wr.ui.CustomListView;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.CalendarDetailActivity;
import com.cytenix.chatoa4government.activity.TopMiddlePopup;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CaledarAdapter;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarBean;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarDateView;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarUtil;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarView;
import com.cytenix.chatoa4government.activity.calendarmanage.calendar.CalendarViewUtils;
import com.cytenix.chatoa4government.activity.routine.RoutineFragment;
import com.cytenix.chatoa4government.domain.CalendarEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarManageFragment extends Fragment implements View.OnClickListener {

	CalendarDateView mCalendarDateView;
	CustomListView mList;
	CalendarManageAdapter mAdapter; 
	
	TextView topTitle;
	
	private LinearLayout topll;
    private ImageView topIv;
    
    /**
     * Display size in pixels, filled by getScreenPixels and handed to every TopMiddlePopup.
     */
    public static int screenH;
	public static int screenW;
	private TopMiddlePopup middlePopup;
	
	/**
	 * Receives horizontal flings from the list; it must be set through setParentFragment before
	 * the first fling, because the fling callbacks call it directly.
	 */
	private RoutineFragment mParentFragment;
	
	public void setParentFragment(RoutineFragment parent){

		mParentFragment = parent;
	}
	
	/**
	 * Backing list shared with mAdapter; only the UI-thread callback in getCalendarList clears and
	 * refills it.
	 */
	private List<CalendarEntity> calendarList = new ArrayList<CalendarEntity>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewContent =  inflater.inflate(R.layout.calendar_fragment_calendarmanage, container, false);
		return viewContent;
	}
	
	 private View viewContent;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getScreenPixels();
		// ll_top and iv_top come from the host activity's layout, not from this fragment's view.
		topll = (LinearLayout)getActivity().findViewById(R.id.ll_top);
	    topIv = (ImageView)getActivity().findViewById(R.id.iv_top);
	    topTitle = (TextView) viewContent.findViewById(R.id.title);
	    
	    topll.setOnClickListener(this);
	    
		mCalendarDateView = (CalendarDateView) viewContent.findViewById(R.id.calendarDateView);
		mList = (CustomListView) viewContent.findViewById(R.id.list);

		mCalendarDateView.setAdapter(new CaledarAdapter(){

            @Override
            public View getView(View convertView, ViewGroup parentView, CalendarBean bean) {
               // Each new cell gets fixed layout params of CalendarViewUtils.px(48) in both
               // directions, because it was inflated without a parent.
               if(convertView == null){
            	   convertView = LayoutInflater.from(parentView .getContext()).inflate(R.layout.calendar_item_calendar, null);
                   ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(CalendarViewUtils.px(48), CalendarViewUtils.px(48));
                   convertView.setLayoutParams(params);
               }
                TextView textView = (TextView) convertView.findViewById(R.id.text);
                textView.setText(bean.day+"");
                // Cells whose mothFlag is non-zero get grey text, and all others get black.
                if(bean.mothFlag!=0){
                    textView.setTextColor(0xff9299a1);
                }else{
                    textView.setTextColor(0xff000000);
                }
                return convertView;
            }
        });
        mCalendarDateView.setOnItemClickListener(new CalendarView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, CalendarBean bean) {
            	// Builds year-month-day, with month and day padded to two digits by
            	// getDisPlayNumber.
            	currentTime = bean.year+"-"+getDisPlayNumber(bean.moth)+"-"+getDisPlayNumber(bean.day);
            	topTitle.setText(currentCalendarType +":"+ currentTime);
            	// 点击的时候开始请求数据
            	getCalendarList();
            }
        });
        
        // Starts on today's date and the first list kind; unlike a tapped day, the month and day
        // here are not padded.
        int[] ymd = CalendarUtil.getYMD(new Date());
        
        currentTime = ymd[0]+"-"+ymd[1]+"-"+ymd[2];
        currentCalendarType = "我的未办日程";
        topTitle.setText(currentCalendarType +":"+ currentTime);
        
        mAdapter = new CalendarManageAdapter(getActivity(), calendarList);
		mList.setAdapter(mAdapter);
		mList.setOnFlingListener(new CustomListView.OnFlingListener(){

			@Override
			public void onRightFling() {
				mParentFragment.onRightFling();
			}

			@Override
			public void onLeftFling() {

				mParentFragment.onLeftFling();
			}});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int ListPosition, long id) {
				// Row n shows calendarList[n-1], and a computed index at or past the list size is
				// ignored.
				int position = ListPosition-1;
				if(position>=calendarList.size()){return;}
				CalendarEntity calendarItem = mAdapter.getItem(position);
				if(calendarItem==null){return;}
			
				Intent intent = new Intent(getActivity(),CalendarDetailActivity.class);
				// The whole entity goes to CalendarDetailActivity under the key appItem, so
				// CalendarEntity must be a type putExtra accepts, such as Serializable or
				// Parcelable.
				intent.putExtra("appItem", calendarItem);
				startActivity(intent);
			}
		});
        
	}
	
	ArrayList<String> taskItems = new ArrayList<String>();
	/**
	 * Index into taskItems; getCalendarList maps 0 to 3 onto the four endpoints in getItemsName
	 * order, and sends any other value to the unfinished endpoint.
	 */
	private int currentPosition = 0 ;
	String currentTime ="";
	String currentCalendarType ="";
	/** Counts the list loads; only the one asked last may fill the list. */
	private int loads = 0;
	/**
	 * Rebuilds taskItems on every call. The popup shows this list and onItemClickListener indexes
	 * the same list, so the label order must match the endpoint order in getCalendarList.
	 */
	private ArrayList<String> getItemsName(){
		
		taskItems = new ArrayList<String>();
		taskItems.add("我的未办日程");
		taskItems.add("我的已办日程");
		taskItems.add("我的日程");
		taskItems.add("我创建的日程");
		return taskItems;
	}
	
	public void getScreenPixels() 
    {
        DisplayMetrics displayMetrics = new DisplayMetrics(); 
        Display display = getActivity().getWindowManager().getDefaultDisplay(); 
        display.getMetrics(displayMetrics); 
        screenW = displayMetrics.widthPixels;
        screenH = displayMetrics.heightPixels;
    }
	
	private void setPopup(int standard){
     	
    	middlePopup = new TopMiddlePopup(getActivity(), screenW, screenH, onItemClickListener,getItemsName(),standard);
    }
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_top:
			// Each tap builds a new popup and a new taskItems list before showing it under the
			// title.
			setPopup(0);
			middlePopup.show(topTitle);
			break;
		}
		
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	
        	middlePopup.dismiss();
        	
        	// Picking a popup entry keeps the date but changes the list kind, then reloads.
        	currentPosition = position;
        	currentCalendarType = taskItems.get(currentPosition);
        	topTitle.setText(currentCalendarType +":"+ currentTime);
        	
        	getCalendarList();
        }
    };
	
    private void getCalendarList(){

    	// The date is captured now, but currentPosition is read later on the worker thread. Each
    	// call takes the next load number: three quick calls take 1, 2 and 3, and only the answer
    	// carrying 3 may fill the list.
    	final String dayTime = currentTime;
    	final int load = ++loads;
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpRequestionState result ;
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				
				params.add(new BasicNameValuePair("DAYTIME",dayTime));
               
               // The endpoint is chosen by currentPosition, and every request sends only DAYTIME.
               if(currentPosition == 0){
            	   //我的首页  未办日程
            	   
            	  result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyUnFinishedByPage", params, false);
               }
               else if(currentPosition == 1){
            	   //我的首页  已办日程
            	   
            	   result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyFinishedByPage", params, false);
               }
               else if(currentPosition == 2){
            	   //我的首页  我参与的日程
            	   
            	   result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyPartByPage", params, false);
               }
               else if(currentPosition == 3){
            	   //我的首页  我创建的日程
            	   
            	   result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyCreateByPage", params, false);
               }
               else{
            	   //我的首页  未办日程
            	   
            	  result = HTTPUtil.HTTPRequstionWrapper4OA("restapi/calendar/findMyUnFinishedByPage", params, false);
               }
               
               // A failed request leaves the shown list as it was.
               if(result.getState() == false){
					return;
				}
               try{
            	   // Expects the entries under obj.list. Any error outside the per-item block
            	   // drops the whole answer without notice and leaves the list unchanged.
            	   JSONArray array = result.jsonObject.getJSONObject("obj").getJSONArray("list");
            	   final List<CalendarEntity>mylist = new ArrayList<CalendarEntity>();
            	   
            	   int number = array.length();
            	   for(int i = 0;i < number;i++)
            	   {
            		   JSONObject calendar = (JSONObject) array.get(i);
            		   CalendarEntity item = new CalendarEntity();
    					// Fields are read in order, and the first absent or mistyped one stops the
    					// rest, yet the item is still added with whatever was read. An absent
    					// PARTICIPANTS is caught separately, so STATUS is still read.
    					try {
    						item.title=(calendar.getString("TITLE"));
    						item.content=(calendar.getString("CONTENT"));
    						item.userId = calendar.getString("USERID");
    						item.calendarId = calendar.getLong("CALENDARID");
    						item.startTime = calendar.getLong("STARTTIME");
    						item.endTime=calendar.getLong("ENDTIME");
    						item.createTime = calendar.getLong("CREATETIME");
    						item.notificationTime = calendar.getLong("NOTIFICATIONTIME");
    						try{
    							item.participants = calendar.getString("PARTICIPANTS") ;
    						}catch(Exception e){}
    						
    						item.status=calendar.getInt("STATUS");	
    					} catch (Exception e) {
    						
    					}
    					// optString returns an empty string when ATTACH is absent, which leaves
    					// attachs unset. Otherwise the value is split on commas, so a value with
    					// two commas yields three entries.
    					if (!calendar.optString("ATTACH").isEmpty())
    						item.attachs=Arrays.asList(calendar.getString("ATTACH").split(","));
    					
    					mylist.add(item);
    					
            	   }
            	   
            	   // The list is changed only on the UI thread, where the adapter reads it.
            	   getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// A load asked earlier may answer after a newer one: it must not
							// replace the newer list.
							if (load != loads) {
								return;
							}
							calendarList.clear();
							calendarList.addAll(mylist);
							mAdapter.notifyDataSetChanged();
						}
					});
            	   
               }catch(Exception e){}
			}
		}).start();
    	
    }
    
    private String getDisPlayNumber(int number){
    	
    	String changeNumber = "";
    	// Pads to two digits: 7 becomes 07, and 12 stays 12.
    	changeNumber = number<10?"0"+number:number+"";
   	
    	return changeNumber;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the fragment returns to the front, using the last chosen date and
		// list kind.
		getCalendarList();
	}

}
