/*
 * Shows paged task lists for seven categories picked from a popup in the activity's top bar, with
 * one list, page counter and finished flag per category, all indexed by currentPosition in the
 * order of the popup's names. Pull-to-refresh, load-more and a popup choice all go through
 * getData, which on a refresh empties the chosen category and bumps a refresh count, then starts a
 * thread that runs initView. initView fetches one page for the category over HTTP and parses it
 * into TaskEntity objects. It then hands the append to the UI thread and waits for it, so loads
 * run one page after another. A page whose load began before the latest refresh is dropped at that
 * point.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wr.ui.CustomListView;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.routine.RoutineFragment;
import com.cytenix.chatoa4government.adapter.TaskListAdapter;
import com.cytenix.chatoa4government.domain.TaskEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskListFragment extends Fragment implements OnItemClickListener, OnClickListener
{
	
	private CustomListView listView;
	private TaskListAdapter commonAdapter;
	/**
	 * Each category keeps its own list; currentPosition 0 to 6 picks listUnEnd, listEnd, listAll,
	 * listMyDo, listMyPart, listMyNotify and listMyCreate in that order, matching the names in
	 * getItemsName.
	 */
	private List<TaskEntity> listUnEnd=new ArrayList<TaskEntity>();
	private List<TaskEntity> listEnd=new ArrayList<TaskEntity>();
	private List<TaskEntity> listAll=new ArrayList<TaskEntity>();
	private List<TaskEntity> listMyDo=new ArrayList<TaskEntity>();
	private List<TaskEntity> listMyPart=new ArrayList<TaskEntity>();
	private List<TaskEntity> listMyNotify=new ArrayList<TaskEntity>();
	private List<TaskEntity> listMyCreate=new ArrayList<TaskEntity>();
	private int currentPosition=0;//当前选中的是哪一个，后面顺序已定义
	/**
	 * Page counters start at 1, are reset to 1 by a refresh, and go up by one only when a page is
	 * appended; pageSize is also the size below which a page is taken as the last one.
	 */
	private int pageNumUnEnd=1,pageNumEnd=1,pageNumAll=1,pageNumMyDo=1,pageNumMyPart=1,pageNumMyNotify=1,pageNumMyCreate=1,pageSize=10;
	
	private TopMiddlePopup middlePopup;
	/**
	 * Static, and filled by getScreenPixels in onActivityCreated before any popup is built from
	 * them.
	 */
	public static int screenW,screenH;    //屏幕宽高 
	
	private LinearLayout topll;
	private ImageView topIv;
	private TextView topTv;
	private TextView topLineTv;
	
	/**
	 * Receives left and right flings from the list; it must be set through setParentFragment
	 * before a fling, because the fling handlers call it without a null check.
	 */
	private RoutineFragment mParentFragment;	
	
	public void setParentFragment(RoutineFragment f) {
		mParentFragment=f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
  {

		// Only inflates the layout; the views are looked up in onActivityCreated, once both this
		// view and the activity's top bar exist.
		View root_view = inflater.inflate(R.layout.fragment_tasklist,
				container, false);

		return root_view ;
	}
	
	/**
	 * status picks the mode: the pull-to-refresh string resets the selected category and starts
	 * from page 1, and any other string loads the next page. Either way the fetch runs on a new
	 * thread, and the list's refresh or load-more indicator is ended at once rather than when the
	 * data arrives.
	 */
	private void getData(String status){   
		if("下拉刷新".equals(status)){
			//刷新后清空对应的数据,后面顺序已定义
			if(currentPosition==0){
				listUnEnd.clear();
				m_bIsFinUnEnd = false;
				pageNumUnEnd = 1;
			}else if(currentPosition==1){
				listEnd.clear();
				m_bIsFinEnd = false;
				pageNumEnd = 1;
			}else if(currentPosition==2){
				listAll.clear();
				m_bIsFinAll = false;
				pageNumAll = 1;
			}else if(currentPosition==3){
				listMyDo.clear();
				m_bIsFinMyDo = false;
				pageNumMyDo = 1;
			}else if(currentPosition==4){
				listMyPart.clear();
				m_bIsFinMyPart = false;
				pageNumMyPart = 1;
			}else if(currentPosition==5){
				listMyNotify.clear();
				m_bIsFinMyNotify = false;
				pageNumMyNotify = 1;
			}else if(currentPosition==6){
				listMyCreate.clear();
				m_bIsFinMyCreate = false;
				pageNumMyCreate = 1;
			}
			// Bumping the count marks any load already running as stale, so its page is not
			// appended to the just-emptied list; for example, with refreshes at 3, a load-more
			// begun with 3 is dropped once this makes it 4.
			final int refresh=++refreshes;
			// the list may be the one shown: tell the list it was emptied
			commonAdapter.notifyDataSetChanged();
			new Thread(new Runnable(){
				@Override
				public void run()
				{
					initView(refresh); 
				}
			}).start();
			listView.onRefreshComplete();
		} else{
			// A load-more carries the current count, so its page is kept unless a refresh happens
			// before it is appended.
			final int refresh=refreshes;
			new Thread(new Runnable(){
				@Override
				public void run()
				{
					initView(refresh);
				}
			}).start();
			listView.onLoadMoreComplete();
		}
	}

	public void getScreenPixels(){  
        DisplayMetrics dm=new DisplayMetrics();  
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
        screenW=dm.widthPixels;  
        screenH=dm.heightPixels;  
    } 

	
	/**
	 * Builds a new popup each time it is opened, with the names freshly listed by getItemsName;
	 * idx is passed through to TopMiddlePopup.
	 */
	private void setPopup(int idx){
		middlePopup=new TopMiddlePopup(getActivity(), screenW, screenH,onItemClickListener,getItemsName(),idx);
	}
	
	/**
	 * Picking a popup row switches category: the row index becomes currentPosition, so the row
	 * order must follow the list order, and the category is then reloaded from page 1 as a
	 * refresh.
	 */
	private  OnItemClickListener onItemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			middlePopup.dismiss();
			currentPosition = arg2;//选中的条目
			String info= taskItems.get(currentPosition);
			topTv.setText(info);
			getData("下拉刷新");
		}  
	};
	
	/**
	 * Also read by the popup click handler to set the title for the chosen index; getItemsName
	 * replaces it each time the popup is built.
	 */
	ArrayList<String> taskItems=new ArrayList<String>();
	private ArrayList<String> getItemsName(){
		taskItems=new ArrayList<String>();
		taskItems.add("我的未办任务");
		taskItems.add("我的已办任务");
		taskItems.add("我的任务");
		taskItems.add("我负责的任务");
		taskItems.add("我参加的任务");
		taskItems.add("抄送我的任务");
		taskItems.add("我创建的任务");
		return taskItems;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The screen size must be known before onClick builds the popup.
		getScreenPixels();
		// The top bar views come from the activity's layout, not this fragment's view, so a click
		// on the activity's title opens this fragment's category popup.
		topll = (LinearLayout) getActivity().findViewById(R.id.urm_top_ll);
		topIv = (ImageView) getActivity().findViewById(R.id.urm_top_iv);
		topTv = (TextView) getActivity().findViewById(R.id.urm_top_tv);
		topLineTv = (TextView) getActivity().findViewById(R.id.rule_line_tv);
		topll.setOnClickListener(this);

		listView = (CustomListView) getView().findViewById(R.id.fragment_common_list);

		listView.setOnItemClickListener(this);
	
		listView.setOnFlingListener(new CustomListView.OnFlingListener()
		{
			@Override
			public void onLeftFling()
			{
				mParentFragment.onLeftFling();
			}

			@Override
			public void onRightFling()
			{
				mParentFragment.onRightFling();
			}
		});
		// The adapter starts empty; each appended page later points it at the list of the category
		// that was loaded.
		List<TaskEntity> tlis=new ArrayList<TaskEntity>();
		commonAdapter = new TaskListAdapter(getActivity(), tlis);
		
		listView.setAdapter(commonAdapter);
		commonAdapter.notifyDataSetChanged();
		listView.setOnLoadListener(new CustomListView.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				 getData("上拉加载更多");
			}
		});
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				getData("下拉刷新");
			}
		});
		// Loads the first page of the default category, index 0.
		getData("下拉刷新");
	}
	
	/**
	 * Set when a page shorter than pageSize arrives; while it is set, initView returns at once for
	 * that category, until a refresh clears it.
	 */
	Boolean m_bIsFinUnEnd = false,m_bIsFinEnd = false,m_bIsFinAll = false,m_bIsFinMyDo = false,m_bIsFinMyPart = false,m_bIsFinMyNotify=false,m_bIsFinMyCreate=false;
	/** Counts the refreshes asked; a load's page lands only if none was asked after the load began. */
	private int refreshes;

	/**
	 * Runs on a background thread started by getData. synchronized keeps two loads from
	 * interleaving page counters and list appends, which each load waits for on the UI thread, so
	 * page N is always added before page N+1 is requested. refresh is the count of refreshes when
	 * the load began.
	 */
	protected synchronized void initView (final int refresh) {
		// A finished category makes no request, so a load-more after the last page does nothing.
		if(currentPosition==0){
			if(m_bIsFinUnEnd){
				
				return ;
			}
		}else if(currentPosition==1){
			if(m_bIsFinEnd){
				
				return ;
			}
		}else if(currentPosition==2){
			if(m_bIsFinAll){
				
				return ;
			}
		}else if(currentPosition==3){
			if(m_bIsFinMyDo){
				
				return ;
			}
		}else if(currentPosition==4){
			if(m_bIsFinMyPart){
				
				return ;
			}
		}else if(currentPosition==5){
			if(m_bIsFinMyNotify){
				
				return ;
			}
		}else if(currentPosition==6){
			if(m_bIsFinMyCreate){
				
				return ;
			}
		}
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		// 请求期间选中项可能改变，固定本次请求对应的列表
		final int position = currentPosition;
		
		if(position==0){
			nameValuePairs.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumUnEnd)));
		}else if(position==1){
			nameValuePairs.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumEnd)));
		}else if(position==2){
			nameValuePairs.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumAll)));
		}else if(position==3){
			nameValuePairs.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumMyDo)));
		}else if(position==4){
			nameValuePairs.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumMyPart)));
		}else if(position==5){
			nameValuePairs.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumMyNotify)));
		}else if(position==6){
			nameValuePairs.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumMyCreate)));
		}
		// For example, the third load of a category sends pageNum 3 and pageSize 10, provided the
		// first two pages were appended.
		nameValuePairs.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		// An index outside 0 to 6 falls to the last branch and uses the same endpoint as index 6.
		HttpRequestionState reqResult = null;
		if(position==0)
			reqResult = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/findMyUnfinishedByPage", nameValuePairs, false);
		else if(position==1)
			reqResult = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/findMyFinishedByPage", nameValuePairs, false);
		else if(position==2)
			reqResult = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/findMyAllByPage", nameValuePairs, false);
		else if(position==3)
			reqResult = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/findMyPrincipalByPage", nameValuePairs, false);		
		else if(position==4)
			reqResult = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/findMyPartByPage", nameValuePairs, false);
		else if(position==5)
			reqResult = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/findMyNotifyByPage", nameValuePairs, false);
		else if(position==6)
			reqResult = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/findMyCreateByPage", nameValuePairs, false);		
		else	
			reqResult = HTTPUtil.HTTPRequstionWrapper4OA("restapi/task/findMyCreateByPage", nameValuePairs, false);
				
		// When the request reports failure nothing changes, so the next load asks for the same
		// page again.
		if (reqResult.getState())
		{
			//处理返回结果
			try 
			{
				// Expects the page under obj.list. If the title, content, user, id, start time or
				// end time is missing, the read throws and the outer catch drops the whole page
				// without advancing the counter.
				JSONObject objTaskList=reqResult.jsonObject.getJSONObject("obj");
				JSONArray TaskList=objTaskList.getJSONArray("list");
				
				List<TaskEntity> lisTemp=new ArrayList<TaskEntity>();
				for (int i = 0; i < TaskList.length(); i++)
				{
					JSONObject item=(JSONObject) TaskList.get(i);
					TaskEntity info=new TaskEntity();
					info.title=item.getString("TASKNAME");
					info.content=item.getString("TASKCONTENT");
					info.userId=item.getString("USERID");
					info.taskId=item.getLong("TASKID");
					info.startTime=item.getLong("STARTTIME");					
					info.endTime=item.getLong("ENDTIME");
					// The remaining fields are optional: each is read in its own try, so a missing
					// or mistyped one leaves that field at its default and keeps the item.
					try 
					{
						info.status=item.getInt("STATUS");
					} 
					catch (Exception e) {}
					try 
					{
						info.principal=item.getString("PRINCIPAL");
					} 
					catch (Exception e) {}
					try 
					{
						info.participants=item.getString("PARTICIPANTS");
					} 
					catch (Exception e) {}
					try 
					{
						info.copytos=item.getString("COPYTOS");
					} 
					catch (Exception e) {}
					try 
					{
						info.createTime=item.getLong("CREATETIME");
					} 
					catch (Exception e) {}
					try
					{
						info.percent=item.getInt("PERCENT");
					}
					catch (Exception e) {} 
					try 
					{
						info.notificationTime=item.getLong("NOTIFICATIONTIME");
					} 
					catch (Exception e) {}
					// Items with a missing or empty ATTACH get no attachment list; otherwise the
					// value is split on commas into separate entries.
					if (!item.optString("ATTACH").isEmpty())
						info.attachs=Arrays.asList(item.getString("ATTACH").split(","));
					lisTemp.add(info);
				}
				//将新查询的数据加到列表中,后面顺序已定义
				// The lists the adapter shows, their page counters and finished flags, and the
				// adapter, change on the UI thread only; the worker waits for them.
				FutureTask<Void> append=new FutureTask<Void>(new Runnable()  
       	        {     
       	            public void run()  
       	            {  
       	            	// a refresh asked since this load began has cleared the list: drop the page
       	            	if(refresh!=refreshes){
       	            		return;
       	            	}
       	            	// A short page ends the category. With pageSize 10, a page of 7 sets the
       	            	// finished flag. A full page of 10 does not, so one more load is made, and
       	            	// it may come back empty.
       	            	if(TaskList.length()<pageSize){// 已经是最后一页了
       	            		if(currentPosition==0)
       	            			m_bIsFinUnEnd = true;					
       	            		else if (currentPosition==1)
       	            			 m_bIsFinEnd = true;
       	            		else if(currentPosition==2)
       	            			 m_bIsFinAll = true;
       	            		else if(currentPosition==3)
       	            			 m_bIsFinMyDo = true;
       	            		else if(currentPosition==4)
       	            			 m_bIsFinMyPart = true;
       	            		else if(currentPosition==5)
       	            			 m_bIsFinMyNotify = true;
       	            		else if(currentPosition==6)
       	            			 m_bIsFinMyCreate = true;					
       	            	}
       	            	//http数据缓存完成后data++
       	            	if(position==0){
       	            		pageNumUnEnd++;
       	            	}else if(position==1){
       	            		pageNumEnd++;
       	            	}else if(position==2){
       	            		pageNumAll++;
       	            	}else if(position==3){
       	            		pageNumMyDo++;
       	            	}else if(position==4){
       	            		pageNumMyPart++;
       	            	}else if(position==5){
       	            		pageNumMyNotify++;
       	            	}else if(position==6){
       	            		pageNumMyCreate++;
       	            	}
       	            	if(position==0){
       	            	listUnEnd.addAll(lisTemp);
       	            	}else if(position==1){
       	            	listEnd.addAll(lisTemp);
       	            	}else if(position==2){
       	            	listAll.addAll(lisTemp);
       	            	}else if(position==3){
       	            	listMyDo.addAll(lisTemp);
       	            	}else if(position==4){
       	            	listMyPart.addAll(lisTemp);
       	            	}else if(position==5){
       	            	listMyNotify.addAll(lisTemp);
       	            	}else if(position==6){
       	            	listMyCreate.addAll(lisTemp);
       	            	}
       	            	// Points the adapter at the loaded category's list, replacing whatever
       	            	// list it showed before.
       	            	if(position==0){
       	            		commonAdapter.setApplicationItems(listUnEnd);
       	            	}else if(position==1){
       	            		commonAdapter.setApplicationItems(listEnd);
       	            	}else if(position==2){
       	            		commonAdapter.setApplicationItems(listAll);
       	            	}else if(position==3){
       	            		commonAdapter.setApplicationItems(listMyDo);
       	            	}else if(position==4){
       	            		commonAdapter.setApplicationItems(listMyPart);
       	            	}else if(position==5){
       	            		commonAdapter.setApplicationItems(listMyNotify);
       	            	}else if(position==6){
       	            		commonAdapter.setApplicationItems(listMyCreate);
       	            	}
       	            	commonAdapter.notifyDataSetChanged(); 
	                } 
	            },null);
				// The worker blocks in get until the UI thread has run the append, and it still
				// holds the object lock, so the next queued load reads the advanced page counter;
				// any exception from the wait ends in the catch below.
				getActivity().runOnUiThread(append);
				append.get();
			} 
			catch (Exception e)
			{

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
      // Clicked positions run one ahead of the adapter's items, so one is subtracted; positions
      // past the last item are ignored.
      if (position - 1 >= commonAdapter.getApplicationItems().size())
      {
          return;
      }
      TaskEntity applicationItem = commonAdapter.getItem(position - 1);
      if (applicationItem != null)
      {
          Intent intent = new Intent(getActivity(), WorkTaskDetailActivity.class);

          // The whole TaskEntity goes to the detail screen as the appItem extra.
          intent.putExtra("appItem", applicationItem);
          startActivity(intent);
        }
    
	}

	@Override
	public void onClick(View view)
	{
		// Each click builds a new popup and shows it anchored to the top bar's line view; the
		// choice made in it arrives in onItemClickListener.
		if(view.getId()==R.id.urm_top_ll){
			setPopup(0);
			middlePopup.show(topLineTv);
		}
	}

}
