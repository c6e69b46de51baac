/*
 * Shows routine pages in a swipeable tabbed pager, chosen once from the SDK's permission maps when
 * the adapter is built. A calendar or task page appears only when its permission name maps to an
 * id that maps to a Permission, and the important-things page is always last. The adapter fills
 * the outer fragment's page list and its own title array in the same order, so one position
 * indexes both. The fling handlers read the pager, so onActivityCreated must run before them. They
 * move one page forward or back, modulo 3.
 */
package com.cytenix.chatoa4government.activity.routine;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dramero.ChatSDK;
import com.dramero.bean.Permission;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.ImportantThingFragment;
import com.cytenix.chatoa4government.activity.TaskListFragment;
import com.cytenix.chatoa4government.activity.calendarmanage.CalendarManageFragment;
import com.cytenix.chatoa4government.activity.work.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常
 *
 */
public class RoutineFragment extends Fragment {

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private RoutinePagerAdapter adapter;
    /**
     * Filled only by the RoutinePagerAdapter constructor. Its order must match the adapter's
     * TITLES, because getItem and getPageTitle use the same position.
     */
    private List<Fragment> routineFragmentList = new ArrayList<>();

    public RoutineFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_routine, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the ViewPager and set an adapter
        tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        pager = (ViewPager) getView().findViewById(R.id.pager);
        // The adapter gets the activity's fragment manager. getVisibleFragment must query that
        // same manager, or the tag lookup finds nothing.
        adapter = new RoutinePagerAdapter(getActivity().getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the screen density, truncating the result. At density 2.0
        // this gives 8 px between pages.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        // Bind the tabs to the ViewPager
        tabs.setViewPager(pager);

    }

    /**
     * 左右滑动
     */
    public void onLeftFling() {
        Fragment visibleFragment = getVisibleFragment();
        // The next position wraps modulo 3. From position 2, (2 + 1) % 3 = 0 returns to the first
        // page. If the visible fragment is not in the list, indexOf gives -1 and (-1 + 1) % 3
        // selects position 0.
        int index = (routineFragmentList.indexOf(visibleFragment) + 1) % 3;
        pager.setCurrentItem(index);
    }

    public void onRightFling() {
        Fragment visibleFragment = getVisibleFragment();
        // Adding 3 before subtracting 1 keeps the left operand non-negative, so the result is
        // never negative. From position 0, (0 + 3 - 1) % 3 = 2 wraps to position 2.
        int index = (routineFragmentList.indexOf(visibleFragment) + 3 - 1) % 3;
        pager.setCurrentItem(index);
    }

    public Fragment getVisibleFragment() {
        // FragmentPagerAdapter tags each fragment it adds as "android:switcher:" plus the pager id
        // plus the item id, which is the position by default. The result is null if the current
        // page has not been added yet.
        return getActivity().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId()
                        + ":" + pager.getCurrentItem());
    }

    public class RoutinePagerAdapter extends FragmentPagerAdapter {

        /**
         * Set exactly once in the constructor, on every branch, so getCount and getPageTitle can
         * read it afterwards.
         */
        private String[] TITLES;

        public RoutinePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // Two lookups decide each page: the permission name maps to an id in the second map,
            // and that id maps to a Permission in the first. A page is shown only when both
            // lookups succeed.
            Map<String, Permission> permissionId2permissionMap = ChatSDK.Instance().getPermissionId2permissionMap();
            Map<String, String> permissionid2permissionMap = ChatSDK.Instance().getPermission2permissionIdMap();
            String calendarPermissionId = permissionid2permissionMap.get("日程管理");
            boolean hasCalendar = false;
            // isEmpty is true for both null and "", so a permission name that is absent from the
            // map leaves hasCalendar false.
            if (!StringUtils.isEmpty(calendarPermissionId)) {
                Permission permission = permissionId2permissionMap.get(calendarPermissionId);
                if (permission != null) {
                    hasCalendar = true;
                }
            }

            boolean hasTask = false;
            String permissionId = permissionid2permissionMap.get("任务管理");
            if (!StringUtils.isEmpty(permissionId)) {
                Permission permission = permissionId2permissionMap.get(permissionId);
                if (permission != null) {
                    hasTask = true;
                }
            }

            // TITLES and routineFragmentList are filled in the same order, because page positions
            // index both. The important-things page is always last. With neither permission,
            // only the important-things page is shown.
            if (hasTask && hasCalendar) {
                TITLES = new String[]{"日程", "任务", "重要事项"};
                CalendarManageFragment calendarManageFragment = new CalendarManageFragment();
                calendarManageFragment.setParentFragment(RoutineFragment.this);
                routineFragmentList.add(calendarManageFragment);
                TaskListFragment taskListFragment = new TaskListFragment();
                taskListFragment.setParentFragment(RoutineFragment.this);
                routineFragmentList.add(taskListFragment);
                ImportantThingFragment importantThingFragment = new ImportantThingFragment();
                importantThingFragment.setParentFragment(RoutineFragment.this);
                routineFragmentList.add(importantThingFragment);
            } else if (hasTask) {
                TITLES = new String[]{"任务", "重要事项"};
                TaskListFragment taskListFragment = new TaskListFragment();
                taskListFragment.setParentFragment(RoutineFragment.this);
                routineFragmentList.add(taskListFragment);
                ImportantThingFragment importantThingFragment = new ImportantThingFragment();
                importantThingFragment.setParentFragment(RoutineFragment.this);
                routineFragmentList.add(importantThingFragment);
            } else if (hasCalendar) {
                TITLES = new String[]{"日程", "重要事项"};
                CalendarManageFragment calendarManageFragment = new CalendarManageFragment();
                calendarManageFragment.setParentFragment(RoutineFragment.this);
                routineFragmentList.add(calendarManageFragment);
                ImportantThingFragment importantThingFragment = new ImportantThingFragment();
                importantThingFragment.setParentFragment(RoutineFragment.this);
                routineFragmentList.add(importantThingFragment);
            } else {
                TITLES = new String[]{"重要事项"};
                ImportantThingFragment importantThingFragment = new ImportantThingFragment();
                importantThingFragment.setParentFragment(RoutineFragment.this);
                routineFragmentList.add(importantThingFragment);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions run from 0 to getCount() - 1, which is TITLES.length - 1.
            return TITLES[position];
        }

        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in the constructor rather than creating new ones, so
            // each position always maps to the same fragment object.
            return routineFragmentList.get(position);
        }

    }
}
