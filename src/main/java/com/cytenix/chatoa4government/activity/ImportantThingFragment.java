/*
 * Shows a paged list of "important things" under three filters (unfinished, finished, all), picked
 * from a popup in the host activity's top bar. Pull-to-refresh, load-more and filter changes all
 * go through getData. getData resets the current tab on refresh and then runs initView on a new
 * thread. initView fetches one page for the captured tab and parses it into entities, then posts
 * an append task to the UI thread and waits for it to finish. Each tab keeps its own list, page
 * counter and finished flag, and refreshCount makes replies to superseded requests be discarded.
 */
package com.cytenix.chatoa4government.activity;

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

import androidx.fragment.app.Fragment;

import com.wr.ui.CustomListView;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.routine.RoutineFragment;
import com.cytenix.chatoa4government.domain.ImportantThingEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportantThingFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Created in onActivityCreated and shared by all three tabs; its items are switched to
     * whichever tab's list the last accepted append targeted.
     */
    private ImportantThingAdapter commonAdapter;

    private CustomListView listView;
    /**
     * Index 0 of the tab order; listEnd and listAll below are tabs 1 and 2. They are emptied on
     * refresh and extended only by the append task.
     */
    private List<ImportantThingEntity> listUnEnd = new ArrayList<>();
    private List<ImportantThingEntity> listEnd = new ArrayList<>();
    private List<ImportantThingEntity> listAll = new ArrayList<>();
    private RoutineFragment mParentFragment;

    private LinearLayout ll_top_important;

    private TextView tv_top_important;
    private ImageView iv_top_important;
    private TopMiddlePopup middlePopup;
    private TextView tv_line_important;
    /**
     * Tab index, matching the order of getItemsName: 0 unfinished, 1 finished, 2 all.
     */
    private int currentPosition = 0;
    /**
     * One-based page numbers, one per tab, reset to 1 on refresh and incremented after each
     * accepted reply.
     */
    private int pageNumUnEnd = 1;
    private int pageNumEnd = 1;
    private int pageNumAll = 1;
    /**
     * A reply with fewer entries than this marks the tab finished; for example 7 entries when 10
     * were asked for.
     */
    private int pageSize = 10;
    private int pageNum = 1;
    /**
     * Bumped on every pull-to-refresh; replies to requests started before it are dropped.
     */
    private volatile int refreshCount = 0;
    /**
     * While a tab's flag is true, initView returns at once, so load-more stops requesting for that
     * tab until a refresh clears it.
     */
    Boolean m_bIsFinUnEnd = false;
    Boolean m_bIsFinEnd = false;
    Boolean m_bIsFinAll = false;

    /**
     * 屏幕的宽度
     */
    public static int screenW;
    /**
     * 屏幕的高度
     */
    public static int screenH;

    /**
     * Must be set before any fling reaches the list, because both fling callbacks call through
     * mParentFragment.
     */
    public void setParentFragment(RoutineFragment fragment) {
        mParentFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the list inside it is looked up later in onActivityCreated
        // through getView.
        View view = inflater.inflate(R.layout.fragment_importantthing, container, false);

        return view;
    }

    /**
     * Only the exact pull-to-refresh string resets state; any other action is treated as
     * load-more.
     */
    private void getData(String action) {
        if ("下拉刷新".equals(action)) {
            // Incremented before clearing, so a reply already in flight carries an older
            // generation and its append is dropped.
            refreshCount++;
            if (currentPosition == 0) {
                listUnEnd.clear();
                m_bIsFinUnEnd = false;
                pageNumUnEnd = 1;
            } else if (currentPosition == 1) {
                listEnd.clear();
                m_bIsFinEnd = false;
                pageNumEnd = 1;
            } else if (currentPosition == 2) {
                listAll.clear();
                m_bIsFinAll = false;
                pageNumAll = 1;
            }
            // the list may be the one shown: tell the list it was emptied
            commonAdapter.notifyDataSetChanged();
            // The request runs off the UI thread; initView is synchronized, so overlapping loads
            // run one after another.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initView();
                }
            }).start();
            listView.onRefreshComplete();
        } else {
            // Load-more resets nothing; the page counter continues from where the last accepted
            // reply left it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initView();
                }
            }).start();
            listView.onLoadMoreComplete();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getScreenPixels();
        // These top-bar views are found in the host activity's layout, not in this fragment's
        // view, so the activity must contain them.
        ll_top_important = (LinearLayout) getActivity().findViewById(R.id.ll_top_important);
        iv_top_important = (ImageView) getActivity().findViewById(R.id.iv_top_important);
        tv_top_important = (TextView) getActivity().findViewById(R.id.tv_top_important);
        tv_line_important = (TextView) getActivity().findViewById(R.id.tv_line_important);
        ll_top_important.setOnClickListener(this);
        listView = (CustomListView) getView().findViewById(R.id.fragment_common_list);
        listView.setOnItemClickListener(this);
        listView.setOnFlingListener(new CustomListView.OnFlingListener() {
            @Override
            public void onLeftFling() {
                mParentFragment.onLeftFling();
            }

            @Override
            public void onRightFling() {
                mParentFragment.onRightFling();
            }
        });
        // The adapter starts empty; the first page arrives through the getData call at the end of
        // this method.
        ArrayList<ImportantThingEntity> applicationEntityList = new ArrayList<ImportantThingEntity>();
        commonAdapter = new ImportantThingAdapter(getActivity(), applicationEntityList);
        listView.setAdapter(commonAdapter);

        commonAdapter.notifyDataSetChanged();
        listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                getData("上拉加载更多");
            }
        });
        listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData("下拉刷新");
            }
        });
        // The first load is for tab 0, because currentPosition starts at 0.
        getData("下拉刷新");
    }

    /**
     * Writes static fields, so the measured size is shared by every instance and handed to each
     * new popup.
     */
    public void getScreenPixels(){
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);

        screenW = metric.widthPixels;     // 屏幕宽度（像素）
        screenH = metric.heightPixels;   // 屏幕高度（像素）

    }
    /**
     * Builds a new popup each time with a fresh copy of the item names.
     */
    private void setPopup(int item) {
        middlePopup = new TopMiddlePopup(getActivity(), screenW, screenH, onItemClickListener, getItemsName(), item);
    }

    private ArrayList<String> taskItems = new ArrayList<>();

    /**
     * Rebuilds taskItems on every call; the click listener reads the label from it by position, so
     * this order must match the tab indices used elsewhere.
     */
    private ArrayList<String> getItemsName() {
        taskItems = new ArrayList<>();
        taskItems.add("未办重要事项");
        taskItems.add("已办重要事项");
        taskItems.add("所有重要事项");
        return taskItems;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            middlePopup.dismiss();

            // The popup position becomes the tab index directly, so position 1 selects listEnd,
            // pageNumEnd and the finished endpoint.
            currentPosition = position;
            String msg = taskItems.get(currentPosition);
            tv_top_important.setText(msg);
            // Changing tab reloads the new tab from page 1, exactly like a pull-to-refresh.
            getData("下拉刷新");
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_top_important) {
            // onClick always passes 0 here.
            setPopup(0);
            middlePopup.show(tv_top_important);
        }
    }

    /**
     * Runs on a worker thread: it blocks on the network and then blocks again until the UI-thread
     * append has run.
     */
    protected synchronized void initView() {
        if (currentPosition == 0) {
            if (m_bIsFinUnEnd)return;
        } else if (currentPosition == 1) {
            if (m_bIsFinEnd)return;
        } else if (currentPosition == 2) {
            if (m_bIsFinAll)return;
        }
        List<BasicNameValuePair> data = new ArrayList<>();
        // The tab is captured once so the request, page counter and target list stay consistent
        // even if the user switches tabs while the request is in flight.
        final int generation = refreshCount;
        final int position = currentPosition;
        // For a tab index outside 0 to 2 no page number is added, and the request below falls back
        // to the unfinished endpoint.
        if (position == 0) {
            data.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumUnEnd)));
        } else if (position == 1) {
            data.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumEnd)));
        }else if (position == 2) {
            data.add(new BasicNameValuePair("pageNum", String.valueOf(pageNumAll)));
        }
        data.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
        HttpRequestionState response;
        if (position==0) {
            response = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/listUnEndByUserId", data, false);
        } else if (position==1){
            response = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/listEndByUserId", data, false);
        } else if (position==2){
            response = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/listPageByUserId", data, false);
        } else {
            response = HTTPUtil.HTTPRequstionWrapper4OA("restapi/importantThing/listUnEndByUserId", data, false);
        }
        // On a failed request nothing changes; the page counter is not advanced, so the next load
        // asks for the same page again.
        if (response.getState()) {
            try {
                // A reply without an "obj" array throws here and is caught by the outer handler,
                // so nothing is appended for that page.
                JSONArray array = response.jsonObject.getJSONArray("obj");
                List<ImportantThingEntity> newWorkTaskList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject appObject = (JSONObject) array.get(i);
                    String importantId = appObject.getString("ID");
                    String thingId = appObject.getString("THINGID");
                    String type = appObject.getString("TYPE");
                    String createTime = appObject.getString("CREATETIME");
                    String userId = appObject.getString("USERID");
                    JSONObject dataObject;
                    final ImportantThingEntity appEntity = new ImportantThingEntity();
                    // These conversions are outside the per-entry try, so a non-numeric ID,
                    // THINGID or CREATETIME aborts the whole page instead of skipping one entry.
                    appEntity.importantId = Long.valueOf(importantId);
                    appEntity.thingId = Long.valueOf(thingId);
                    appEntity.type = type;
                    appEntity.createTime = Long.valueOf(createTime);
                    appEntity.userId = userId;
                    // entries whose required detail fields are missing are skipped
                    try {
                        // A missing "data" object, or a missing required long read with getLong,
                        // throws and skips only this entry; optString fields default to an empty
                        // string instead.
                        dataObject = appObject.getJSONObject("data");
                        if(type.equals("1")){

                            appEntity.taskEntity.title = dataObject.optString("TASKNAME");
                            appEntity.taskEntity.content = dataObject.optString("TASKCONTENT");
                            appEntity.taskEntity.userId = dataObject.optString("USERID");
                            appEntity.taskEntity.taskId = dataObject.getLong("TASKID");
                            appEntity.taskEntity.startTime = dataObject.getLong("STARTTIME");
                            appEntity.taskEntity.endTime = dataObject.getLong("ENDTIME");
                            try {
                                appEntity.taskEntity.principal = dataObject.optString("PRINCIPAL");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.taskEntity.participants = dataObject.optString("PARTICIPANTS");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.taskEntity.copytos = dataObject.optString("COPYTOS");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.taskEntity.createTime = dataObject.getLong("CREATETIME");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.taskEntity.percent = dataObject.getInt("PERCENT");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.taskEntity.notificationTime = dataObject.getLong("NOTIFICATIONTIME");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.taskEntity.status = dataObject.getInt("STATUS");
                            } catch (Exception ignored) {
                            }
                            // ATTACH is a comma-separated string, so "a,b" gives the list [a, b];
                            // when it is empty or absent, attachs keeps its default.
                            if (!dataObject.optString("ATTACH").isEmpty()) {
                                appEntity.taskEntity.attachs = Arrays.asList(dataObject.getString("ATTACH").split(","));
                            }
                        } else if (type.equals("2")) {
                            appEntity.calendarEntity.title = dataObject.optString("TITLE");
                            appEntity.calendarEntity.content = dataObject.optString("CONTENT");
                            appEntity.calendarEntity.userId = dataObject.optString("USERID");
                            appEntity.calendarEntity.calendarId = dataObject.getLong("CALENDARID");
                            appEntity.calendarEntity.startTime = dataObject.getLong("STARTTIME");
                            appEntity.calendarEntity.endTime = dataObject.getLong("ENDTIME");
                            try {
                                appEntity.calendarEntity.participants = dataObject.optString("PARTICIPANTS");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.calendarEntity.createTime = dataObject.getLong("CREATETIME");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.calendarEntity.notificationTime = dataObject.getLong("NOTIFICATIONTIME");
                            } catch (Exception ignored) {
                            }
                            try {
                                appEntity.calendarEntity.status = dataObject.getInt("STATUS");
                            } catch (Exception ignored) {
                            }
                            if (!dataObject.optString("ATTACH").isEmpty()) {
                                appEntity.calendarEntity.attachs = Arrays.asList(dataObject.getString("ATTACH").split(","));
                            }
                        }

                        newWorkTaskList.add(appEntity);
                    }catch (Exception ex){}

                }
                // The lists the adapter shows, and the adapter, change on the UI thread only; the
                // next load waits for this one to land, so it reads the advanced counter and flag.
                FutureTask<Void> append = new FutureTask<Void>(new Runnable() {
                    @Override
                    public void run() {
                        // A refresh or tab switch after this request started changed refreshCount,
                        // so this stale page is dropped without touching any counter or flag.
                        if (generation != refreshCount) {
                            return;
                        }
                        // The count includes entries skipped during parsing, so 10 returned with 2
                        // skipped still counts as a full page and does not mark the tab finished.
                        if (array.length() < pageSize) {
                            if (position == 0) {
                                m_bIsFinUnEnd = true;
                            } else if (position == 1) {
                                m_bIsFinEnd = true;
                            }else if (position == 2) {
                                m_bIsFinAll = true;
                            }
                        }
                        // The page counter advances after any successful reply, even when every entry was
                        // skipped, so the next request asks for the following page.
                        if (position == 0) {
                            pageNumUnEnd++;
                        } else if (position == 1) {
                            pageNumEnd++;
                        }else if (position == 2) {
                            pageNumAll++;
                        }
                        if(position==0){
                        listUnEnd.addAll(newWorkTaskList);
                        }else if(position==1){
                        listEnd.addAll(newWorkTaskList);
                        }else if(position==2){
                        listAll.addAll(newWorkTaskList);
                        }
                        // The adapter is pointed at the list of the tab this request was for; a
                        // tab switch would already have caused the stale check above to return.
                        if(position==0){
                            commonAdapter.setApplicationItems(listUnEnd);
                        }else if(position==1){
                            commonAdapter.setApplicationItems(listEnd);
                        }else if(position==2){
                            commonAdapter.setApplicationItems(listAll);
                        }

                        commonAdapter.notifyDataSetChanged();
                    }
                }, null);
                // If the fragment is detached, getActivity returns null and the resulting
                // exception is caught below; an exception inside the append arrives from get()
                // wrapped in an ExecutionException.
                getActivity().runOnUiThread(append);
                append.get();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position is reduced by one to index the adapter, so position 1 fetches the
        // first item.
        ImportantThingEntity applicationEntity = commonAdapter.getItem(i - 1);
        if(applicationEntity!=null){
            // The type string picks the screen: "1" opens the task detail with taskEntity, "2"
            // opens the calendar detail with calendarEntity.
            if(applicationEntity.type.equals("1")){
                Intent intent = new Intent(getActivity(), WorkTaskDetailActivity.class);
                intent.putExtra("appItem", applicationEntity.taskEntity);
                startActivity(intent);
            }else if(applicationEntity.type.equals("2")){
                Intent intent = new Intent(getActivity(), CalendarDetailActivity.class);
                intent.putExtra("appItem", applicationEntity.calendarEntity);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * No list, tab or page state is saved, so a recreated fragment starts again from tab 0 and
     * page 1.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
