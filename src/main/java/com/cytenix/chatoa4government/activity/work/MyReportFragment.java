/*
 * Shows the user's sent work reports as a paged list with pull-down refresh and pull-up load-more,
 * and opens a detail screen that matches each report's type. Every load runs initView on a new
 * background thread. initView is synchronized on the fragment, so loads run one at a time and
 * share pageNum, m_bIsFin and m_bClear. Each call requests page pageNum, parses the rows into
 * ReportListItem objects, posts them to the UI thread to append to or replace list, then advances
 * pageNum. A short page sets m_bIsFin, and from then on loads return at once until a refresh
 * clears it.
 */
package com.cytenix.chatoa4government.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.wr.ui.CustomListView;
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
 * 工作报告列表
 *
 */
public class MyReportFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Rows shown by the adapter; after a refresh the first loaded page replaces it and initView
     * otherwise appends each fetched page to it on the UI thread,
     * so it holds every loaded page in order.
     */
    private List<ReportListItem> list = new ArrayList<ReportListItem>();
    /**
     * Set by a pull-down refresh under the initView lock; the next page that loads replaces list
     * instead of appending to it.
     */
    private boolean m_bClear = false;
    /**
     * Adapter built over list; after each loaded page initView hands it list again through
     * setApplicationItems before notifying it.
     */
    private ReportListAdapter commonAdapter;		//报告列表
    private CustomListView listView;
    /**
     * Next page to request, starting at 1; it only advances after a page has been parsed, so a
     * failed load retries the same page.
     */
    private int pageNum = 1;
    /**
     * Rows per request; a page with fewer rows than this is treated as the last one.
     */
    private int pageSize = 10;
    /**
     * True once a short page has arrived; initView then does nothing, and only the pull-down
     * refresh path resets it.
     */
    Boolean m_bIsFin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the list view inside it is
        // looked up in onActivityCreated through getView().
        return inflater.inflate(R.layout.work_fragment_common_list, container, false);

    }

    /**
     * 下拉刷新/上拉加载更多重新获取数据
     * @param tag 标志
     */
    private void getData(String tag){

        //下拉刷新数据,上拉加载更多重新加载数据
        if(tag.equals("下拉刷新")){
            // Resetting the page under the initView lock, after any running load finishes, means
            // the refresh refetches from the first page and that page replaces the list.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            synchronized (MyReportFragment.this) {
                                m_bIsFin = false;
                                pageNum = 1;
                                m_bClear = true;
                                initView();
                            }
                        }
                    }
            ).start();
            // Called right after the thread starts, so the refresh indicator closes before the
            // refetch finishes; the new rows appear when initView posts them.
            listView.onRefreshComplete();
        }else{
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Load-more takes no extra lock, but initView is synchronized, so this
                            // waits for any running load and then requests the current pageNum.
                            initView();
                        }
                    }
            ).start();
            listView.onLoadMoreComplete();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (CustomListView)getView().findViewById(R.id.fragment_common_list);
        listView.setOnItemClickListener(this);

        // The adapter gets this same instance, and the UI-thread runnable in initView changes it
        // in place.
        list = new ArrayList<ReportListItem>();

        commonAdapter = new ReportListAdapter(this.getActivity(), list);
        listView.setAdapter(commonAdapter);
        commonAdapter.notifyDataSetChanged();
        listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
                     @Override
                     public void onLoadMore() {
                         //加载数据
                         getData("上拉加载更多");
                     }
            });
        listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
                     @Override
                     public void onRefresh() {
                         getData("下拉刷新");
                     }
            });
        // Loads the first page as soon as the view exists, off the UI thread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        initView();
                    }
                }
        ).start();
    }

    /**
     * Fetches one page and queues the UI update; it runs on the background threads that getData
     * and onActivityCreated start. When the request fails, nothing changes.
     */
    protected synchronized void initView(){
        if(m_bIsFin){
            return;
        }
        List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
        //分页加参数
        values.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
        values.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
        // Sends pageNum and pageSize to restapi/report/findSendedListByPage.
        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/report/findSendedListByPage", values, false);
        if(state.getState()) {
            try {
                // The rows are read from obj.list.results; a response missing any of these levels
                // throws and is caught below.
                JSONArray array = state.jsonObject.getJSONObject("obj").getJSONObject("list").getJSONArray("results");
                // With pageSize 10, a page of 7 rows ends paging. If the last page holds exactly
                // 10, the next request returns 0 rows, which sets the flag and appends nothing.
                if(array.length()<pageSize){
                    //最后一组数据
                    m_bIsFin = true;
                }
                final List<ReportListItem> items = new ArrayList<ReportListItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    ReportListItem item = new ReportListItem();

                    item.id = object.getString("id");
                    item.userId = object.getString("userId");
                    item.type = object.getString("type");
                    item.copytos = object.getString("copytos");
                    item.approver = object.getString("approver");
                    item.copytoNames = object.getString("copytoNames");
                    item.approverName = object.getString("approverName");
                    item.finishedtask = object.getString("finishedtask");
                    item.planedtask = object.getString("planedtask");
                    item.unfinishedtask = object.getString("unfinishedtask");
                    item.summary = object.getString("summary");
                    item.helptask = object.getString("helptask");
                    item.cid = object.getString("cid");
                    // getLong needs createtime; if a row lacks it, the exception drops the whole
                    // page.
                    Long createtime = object.getLong("createtime");
                    List<String> attachments = new ArrayList<String>();
                    // A null or empty attach gives an empty list; "a,b" gives [a, b].
                    if (!object.isNull("attach")) {
                        String attach = object.optString("attach");
                        if (!StringUtils.isEmpty(attach)) {
                            String[] attachArray = attach.split(",");
                            for (int j = 0; j < attachArray.length; j++) {
                                attachments.add(attachArray[j]);
                            }
                        }
                    }
                    item.setAttachments(attachments);
                    Date date = new Date(createtime.longValue());
                    item.setCreateTime(date.getTime());
                    items.add(item);
                }
                // Copied before posting, because the field is reset below before the UI runnable
                // may run.
                final boolean clear = m_bClear;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (clear) {
                            list.clear();
                        }
                        list.addAll(items);
                        commonAdapter.setApplicationItems(list);
                        commonAdapter.notifyDataSetChanged();
                    }
                });
                // A refresh sets pageNum to 1; after page 1 loads here, pageNum becomes 2, and
                // later loads append.
                m_bClear = false;
                //页面+1
                pageNum++;
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        //去除数据对应，起始位置不正确
        ReportListItem item = commonAdapter.getItem(pos - 1);
        if(item!=null) {
            // Types "0" to "3" open the day, week, month and year detail screens, each receiving
            // the row as the "appItem" extra; any other type does nothing.
            if (item.getType().equals("0")) {
                Intent intent = new Intent(getActivity(), DayReportDetailActivity.class);
                intent.putExtra("appItem", item);
                startActivity(intent);
            } else if (item.getType().equals("1")) {
                Intent intent = new Intent(getActivity(), WeekReportDetailActivity.class);
                intent.putExtra("appItem", item);
                startActivity(intent);
            }else if (item.getType().equals("2")) {
                Intent intent = new Intent(getActivity(), MonthReportDetailActivity.class);
                intent.putExtra("appItem", item);
                startActivity(intent);
            }else if (item.getType().equals("3")) {
                Intent intent = new Intent(getActivity(), YearReportDetailActivity.class);
                intent.putExtra("appItem", item);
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
