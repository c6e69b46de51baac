/*
 * Shows a pull-to-refresh list of rows and, for the course types, opens a tapped row's link in an
 * outside video player. Once the activity exists, the fragment finds the list view and hooks
 * refresh and load-more to getData. It also resets the paging state and binds a
 * StrongCommonAdapter over a list it creates. The adapter keeps that same list object, so clearing
 * it here empties what the adapter reads. m_type picks the click behaviour and defaults to Notify,
 * for which a click does nothing.
 */
package com.cytenix.chatoa4government.activity.work.Common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.wr.ui.CustomListView;
import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表
 */
public class CommonFragment extends Fragment implements AdapterView.OnItemClickListener {
    public enum Type {
        Notify, Work, Course, Course_Chinese, Course_Math, Course_English, Course_Other,
        Answer, Answer_Chinese, Answer_Math, Answer_English, Answer_Other, ParentHelp, ParentHelp_Policy, ParentHelp_Stragery, ParentHelp_Answer, HomeEdu
    }

    /**
     * Chooses the click handling in onItemClick; only the five Course values act on a click.
     */
    Type m_type = Type.Notify;

    private CustomListView listView;
    private StrongCommonAdapter commonAdapter;
    private List<AnyCellEntity> list;

    /**
     * Set to 1 at creation and on each refresh; m_bIsFin is set to false at the same points.
     */
    int m_iCount;
    String m_strType;
    Boolean m_bIsFin;

    public CommonFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.work_fragment_common_list, container, false);
    }

    /**
     * The pull-down label clears the rows and resets paging before initView, then ends the refresh
     * state. Any other label, as sent by load-more, keeps the rows and ends the load-more state.
     */
    private void getData(String type) {
        if ("下拉刷新".equals(type)) {
            list.clear();
            m_iCount = 1;
            m_bIsFin = false;
            initView();
            listView.onRefreshComplete();
        } else {
            initView();
            listView.onLoadMoreComplete();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (CustomListView) getView().findViewById(R.id.fragment_common_list);
        listView.setOnItemClickListener(this);

        listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                getData("下拉刷新");
            }
        });
        listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                getData("上拉加载更多");
            }
        });

        m_iCount = 1;
        m_bIsFin = false;
        list = new ArrayList<AnyCellEntity>();
        initView();
        commonAdapter = new StrongCommonAdapter(getActivity(), list, listView);
        listView.setAdapter(commonAdapter);

        commonAdapter.notifyDataSetChanged();
    }

    protected void initView() {
        switch (m_type) {
            case Notify:
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 maps to index 0, the first entry, matching the one-row offset in the
        // adapter's getItem.
        AnyCellEntity sli = commonAdapter.strongList.get(position - 1);

        switch (m_type) {
            case Course:
            case Course_Chinese:
            case Course_Math:
            case Course_English:
            case Course_Other: {
                // hand the course video to an external player
                try {
                    // Any failure, such as no installed app accepting the video intent, is caught
                    // and dropped, so the tap just does nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(sli.url);
                    intent.setDataAndType(uri, "video/* ");
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
            break;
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
