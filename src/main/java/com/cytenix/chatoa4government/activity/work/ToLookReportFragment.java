/*
 * Lists reports received by the user, a page at a time, and opens a detail screen chosen by report
 * type. initView makes the blocking request for pageNum at pageSize 10 and parses obj.list.results
 * into ReportListItem objects. It posts them to the UI thread to append to list, then moves
 * pageNum on. m_bIsFin stops further loads once a page shorter than pageSize arrives. The first
 * load, load-more and pull-to-refresh all run initView on new threads. A refresh first resets
 * pageNum, m_bIsFin and the list under the fragment's lock, which initView also takes.
 */
package com.cytenix.chatoa4government.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import androidx.fragment.app.Fragment;

import com.wr.ui.CustomListView;
import com.wr.ui.CustomListView.OnLoadMoreListener;
import com.wr.ui.CustomListView.OnRefreshListener;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.DayReportDetailActivity;
import com.cytenix.chatoa4government.activity.MonthReportDetailActivity;
import com.cytenix.chatoa4government.activity.WeekReportDetailActivity;
import com.cytenix.chatoa4government.activity.YearReportDetailActivity;
import com.cytenix.chatoa4government.adapter.ReportListAdapter;
import com.cytenix.chatoa4government.domain.ReportListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 要我处理的--报告类
 * 
 */
public class ToLookReportFragment extends Fragment implements OnItemClickListener {

	private CustomListView listView;
	private ReportListAdapter commonAdapter;
	private List<ReportListItem> list = new ArrayList<ReportListItem>();
	/**
	 * Next page to request: it starts at 1, moves on only after a page parses, and a refresh sets
	 * it back to 1.
	 */
	private int pageNum = 1;
	private int pageSize = 10;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View outerView = inflater.inflate(
				R.layout.work_fragment_common_list, container, false);
		return outerView;
	}

	/**
	 * str picks the action: the pull-down refresh label resets and reloads from page 1, while any
	 * other value loads the next page.
	 */
	private void getData(String str) {
		if ("下拉刷新".equals(str)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Same monitor as the synchronized initView, so the reset waits for a load in
					// progress and no other load runs between the reset and the reload.
					synchronized (ToLookReportFragment.this) {
						m_bIsFin = false;
						pageNum = 1;
						// The fragment may have been detached while this thread waited for the lock.
						android.app.Activity activity = getActivity();
						if (activity == null) {
							return;
						}
						// The clear is posted before initView posts its append, and UI runnables
						// run in order, so the old rows go before page 1 arrives.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								list.clear();
								commonAdapter.notifyDataSetChanged();
							}
						});
						initView();
					}
				}
			}).start();
			// Like onLoadMoreComplete below, this runs right after the thread starts, not after
			// the data arrives.
			listView.onRefreshComplete();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					initView();
				}
			}).start();
			listView.onLoadMoreComplete();
		}
	}

    @SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (CustomListView) getView().findViewById(R.id.fragment_common_list);
		listView.setOnItemClickListener(this);

		list = new ArrayList<ReportListItem>();
		// The new list is given to ReportListAdapter, and initView later hands it over again
		// through setApplicationItems.
		commonAdapter = new ReportListAdapter(getActivity(), list);
		listView.setAdapter(commonAdapter);
		commonAdapter.notifyDataSetChanged();
		
		listView.setOnLoadListener(new OnLoadMoreListener() {
			public void onLoadMore() {
				getData("上拉加载更多");
			}
		});

		listView.setOnRefreshListener(new OnRefreshListener() {
			@SuppressWarnings("deprecation")
			public void onRefresh() {
				getData("下拉刷新");
			}
		});

		new Thread(new Runnable() {
			public void run() {
				initView();
			}
		}).start();

	}


	/**
	 * Becomes true once a page returns fewer than pageSize results; it is read and written under
	 * the fragment's lock.
	 */
	Boolean m_bIsFin =  false;
    /**
	 * 设置要适配的数据
	 */
	@SuppressWarnings("deprecation")
	protected synchronized void initView() {
		if(m_bIsFin)
			return;
		
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
		pairs.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		
		HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/findReceivedListByPage", pairs, false);
		if (state.getState()) {
			try {
				JSONArray jsonArray = state.jsonObject.getJSONObject("obj").getJSONObject("list").getJSONArray("results");
				// With pageSize 10, a page of 7 marks the end. A full page of 10 lets the next
				// request run, and an empty page after it marks the end.
				if (jsonArray.length() < pageSize)
					m_bIsFin = true;
				final List<ReportListItem> lt =  new ArrayList<ReportListItem>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject application = (JSONObject) jsonArray.get(i);
					ReportListItem item = new ReportListItem();
					item.id = application.getString("id");
					item.userId = application.getString("userId");
					item.type = application.getString("type");
					item.copytos = application.getString("copytos");
					item.approver = application.getString("approver");
					item.copytoNames = application.getString("copytoNames");
					item.approverName = application.getString("approverName");
					item.finishedtask = application.getString("finishedtask");
					item.planedtask = application.getString("planedtask");
					item.unfinishedtask = application.getString("unfinishedtask");
					item.summary = application.getString("summary");
					item.helptask = application.getString("helptask");
					item.cid = application.getString("cid");
					Long time = application.getLong("createtime");
					List<String> attachmentList = new ArrayList<String>();
					// A missing or JSON-null attach gives an empty list; otherwise the value is
					// split on commas, so "a.doc,b.png" gives two entries.
					if (!application.isNull("attach")) {
						String attachment = application.optString("attach");
						if (!StringUtils.isEmpty(attachment)) {
							String[] attaches = attachment.split(",");
							for (int j = 0; j < attaches.length; j++) {
								attachmentList.add(attaches[j]);
							}
						}
					}
					item.setAttachments(attachmentList);
					// new Date(time).getTime() gives back the same millisecond value.
					item.setCreateTime(new Date(time).getTime());
					lt.add(item);
					
				}
				// Appended on the UI thread, where the adapter reads the same list.
                getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						list.addAll(lt);
						commonAdapter.setApplicationItems(list);
						commonAdapter.notifyDataSetChanged();						
					}
				});
				
				// Moved on only after the page has parsed and its append has been posted; a
				// failure skips this, so the same page is asked for next time.
				pageNum++;
			} catch (Exception e) {
				// A parse failure clears the end flag so later loads may try again.
				m_bIsFin = false;
				e.printStackTrace();
			}			
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row index is position minus one, so position 1 opens report 0.
		ReportListItem appItem = commonAdapter.getItem(position - 1);
		if (appItem != null) {			

			// Types "0" to "3" pick the day, week, month and year detail screens, and the item
			// goes along as the "appItem" extra; any other type opens nothing.
			if (appItem.getType().equals("0")) {
				Intent intent = new Intent(getActivity(), DayReportDetailActivity.class);
				intent.putExtra("appItem", appItem);
				startActivity(intent);
			} else if (appItem.getType().equals("1")) {
				Intent intent = new Intent(getActivity(), WeekReportDetailActivity.class);
				intent.putExtra("appItem", appItem);
				startActivity(intent);
			} else if (appItem.getType().equals("2")) {
				Intent intent = new Intent(getActivity(), MonthReportDetailActivity.class);
				intent.putExtra("appItem", appItem);
				startActivity(intent);
			} else if (appItem.getType().equals("3")) {
				Intent intent = new Intent(getActivity(), YearReportDetailActivity.class);
				intent.putExtra("appItem", appItem);
				startActivity(intent);
			}
		}

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
