/*
 * Shows a grid of report actions filtered by the user's permissions and opens the matching report
 * screen when an item is tapped. onCreate resolves each permission name to an id and then to a
 * Permission through two ChatSDK maps, adding an AppEntity for each one found. onItemClick then
 * dispatches on that entry's name, so both places must use the same labels. Private helpers also
 * build an advert pager from COMMON_DATA.listAvert with one dot indicator per page. In that pager,
 * a background thread advances a shared AtomicInteger and posts it to a main-thread Handler, while
 * manual swipes write the selected page back into the same counter; onDestroy clears isRunning,
 * which stops both the loop and page changes from queued messages.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.bean.Advert;
import com.dramero.bean.Permission;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.ReportAdapter;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.utils.CommonUtils;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Grid entries in display order; the same list instance is handed to ReportAdapter, so grid
     * position i shows entry i and onItemClick reads entry i for that tap.
     */
    List<AppEntity> mList;
    private GridView gridView;

    private ReportAdapter reportAdapter;

    /**
     * page view组件
     */
    private ViewPager adViewPager;
    /**
     * 页面list，即各个页面
     */
    private List<View> pageViews;
    private ImageView imageView;
    /**
     * 点的centerList
     */
    private ImageView[] imageViews;
    /**
     * 滑动的容器
     */
    private LinearLayout pagerLayout;
    /**
     * Index of the page the auto-scroll shows next; written by the worker thread in atomicOption
     * and by onPageSelected on the main thread, hence the atomic type.
     */
    private AtomicInteger atomicInteger = new AtomicInteger(0);
    /**
     * While true the auto-scroll thread keeps posting page changes; this class never sets it
     * false. The loop itself ends once onDestroy clears isRunning.
     */
    private boolean isContinue = true;
    /**
     * Volatile because the auto-scroll thread polls it from outside the main thread; once
     * onDestroy sets it false the handler also ignores any page message still arriving.
     */
    private volatile boolean isRunning = true;

    private AdPageAdapter adapter;
    /**
     * Maps each section label to its group number (0 for writing, 1 for viewing), matching the
     * first AppEntity argument; only filled in onCreate.
     */
    private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
    RelativeLayout rl_adv;

    /**
     * cookie 的值
     */
    public String strCookie;
    /**
     * Created on the main thread, so with the no-argument constructor it handles messages on the
     * main looper; that lets the worker thread change ViewPager pages, which must happen on the UI
     * thread, with msg.what carrying the page index.
     */
    private final Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isRunning) {
                adViewPager.setCurrentItem(msg.what);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        TextView t = (TextView) findViewById(R.id.message_title);
        t.setText("工作汇报");

        GridView dataView = (GridView) findViewById(R.id.fragment_application_grid);
        mList = new ArrayList<AppEntity>();

        // Lookup runs in two steps: the display name gives an id, and the id gives a Permission;
        // an entry is shown only when both succeed, so an empty id or an id with no Permission
        // hides that item.
        Map<String, Permission> permissionId2permissionMap = ChatSDK.Instance().getPermissionId2permissionMap();
        Map<String, String> permission2permissionIdMap = ChatSDK.Instance().getPermission2permissionIdMap();
        //写报告
        String permissionId = permission2permissionIdMap.get("日报");
        if (!StringUtils.isEmpty(permissionId)) {
            Permission permission = permissionId2permissionMap.get(permissionId);
            if (permission != null) {
                // All four write entries share section 0 and the same icon; only the name differs,
                // and that name is what onItemClick matches on.
                mList.add(new AppEntity(0, "写报告", "写日志", R.drawable.dayreport));
            }
        }

        permissionId = permission2permissionIdMap.get("周报");
        if (!StringUtils.isEmpty(permissionId)) {
            Permission permission = permissionId2permissionMap.get(permissionId);
            if (permission != null) {
                mList.add(new AppEntity(0, "写报告", "写周报", R.drawable.dayreport));
            }
        }

        permissionId = permission2permissionIdMap.get("月报");
        if (!StringUtils.isEmpty(permissionId)) {
            Permission permission = permissionId2permissionMap.get(permissionId);
            if (permission != null) {
                mList.add(new AppEntity(0, "写报告", "写月报", R.drawable.dayreport));
            }
        }

        permissionId = permission2permissionIdMap.get("年报");
        if (!StringUtils.isEmpty(permissionId)) {
            Permission permission = permissionId2permissionMap.get(permissionId);
            if (permission != null) {
                mList.add(new AppEntity(0, "写报告", "写年报", R.drawable.dayreport));
            }
        }
        sectionMap.put("写报告", 0);

        //查看报告
        boolean visibility = false;

        // Received and sent reports open the same screen, so at most one 看报告 entry is added, and
        // visibility records that this first check already added it. For example, with both
        // permissions there is one entry, and with only the sent permission the second block adds
        // the single entry.
        permissionId = permission2permissionIdMap.get("我收到的工作报告");
        if (!StringUtils.isEmpty(permissionId)) {
            Permission permission = permissionId2permissionMap.get(permissionId);
            if (permission != null) {
                mList.add(new AppEntity(1, "查看报告", "看报告", R.drawable.dayreport));
                visibility = true;
            }
        }

        permissionId = permission2permissionIdMap.get("我发送的工作报告");
        if (!StringUtils.isEmpty(permissionId)) {
            Permission permission = permissionId2permissionMap.get(permissionId);
            if (permission != null) {
                if (!visibility) {
                    mList.add(new AppEntity(1, "查看报告", "看报告", R.drawable.dayreport));
                }
            }
        }

        sectionMap.put("查看报告", 1);
        reportAdapter = new ReportAdapter(this,mList,gridView);
        dataView.setAdapter(reportAdapter);
        dataView.setOnItemClickListener(this);
    }

    /**
     * Builds the advert pager into view_pager_content and starts the auto-scroll thread; rl_adv
     * must be found before initPageAdapter uses it, and initPageAdapter must run before
     * initCirclePoint, whose dot count comes from pageViews.
     */
    private void initViewPager() {
        rl_adv = (RelativeLayout) findViewById(R.id.rl_adv);
        pagerLayout = (LinearLayout) findViewById(R.id.view_pager_content);
        adViewPager = new ViewPager(this);
        DisplayMetrics dm = new DisplayMetrics();
        // The pager is sized from the display: full width and two fifths of the height, e.g. a
        // 1080×1920 screen gives 1080×768 pixels.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //调整图片广告栏的大小
        adViewPager.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels,
                dm.heightPixels * 2 / 5));
        pagerLayout.addView(adViewPager);

        initPageAdapter();
        initCirclePoint();

        adViewPager.setAdapter(adapter);
        adViewPager.setOnPageChangeListener(new AdPageChangeListener());

        // Each cycle posts the current index to viewHandler, then atomicOption advances it and
        // sleeps three seconds; page changes therefore reach the ViewPager only through the
        // handler, never directly from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    if (isContinue) {
                        viewHandler.sendEmptyMessage(atomicInteger.get());
                        atomicOption();
                    }
                }
            }
        }).start();
    }

    /**
     * Advances the shared page index, reducing it once it passes the last dot index, and then
     * blocks the calling worker thread for three seconds; an interrupt only shortens the pause.
     */
    private void atomicOption() {
        atomicInteger.incrementAndGet();
        if (atomicInteger.get() > imageViews.length - 1) {
            atomicInteger.getAndAdd(-5);
        }
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {

        }
    }
    /**
     * Creates one full-size ImageView per advert and hides the rl_adv banner when the list is null
     * or empty, in which case the adapter gets an empty list and the pager has no pages.
     */
    private void initPageAdapter() {
        pageViews = new ArrayList<View>();
        if (COMMON_DATA.listAvert == null || COMMON_DATA.listAvert.size() == 0) {
            rl_adv.setVisibility(View.GONE);
        } else {
            rl_adv.setVisibility(View.VISIBLE);
            for (int i = 0; i < COMMON_DATA.listAvert.size(); i++) {
                // Each iteration captures its own final Advert, so every image's click opens the
                // content and title of the advert that image shows.
                final Advert a = COMMON_DATA.listAvert.get(i);

                final ImageView img1 = new ImageView(this);

                img1.setScaleType(ImageView.ScaleType.FIT_XY);
                img1.setId(i);
                img1.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        Intent in = new Intent(ReportActivity.this,
                                WebViewActivity.class);
                        in.putExtra("content", a.getContent());
                        in.putExtra("title", a.getTitle());
                        startActivity(in);
                    }
                });
                // Images load asynchronously; only the failure callback acts, swapping in
                // default_img so a bad URL still leaves a visible page.
                ImageLoader.getInstance().displayImage(a.getPicUrl(), img1, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        img1.setImageResource(R.drawable.default_img);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                });

                pageViews.add(img1);
            }
        }

        /**
         * 创建PagerViewAdapter适配器
         */
        adapter = new AdPageAdapter(pageViews);

    }

    /**
     * Adds one 10×10-pixel dot to viewGroup per page and focuses the first to match the pager's
     * starting page 0; imageViews length equals the page count, which onPageSelected relies on.
     */
    private void initCirclePoint() {
        ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
        imageViews = new ImageView[pageViews.size()];
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            imageViews[i] = imageView;

            if (i == 0) {
                //默认选中第一张图片
                imageViews[i]
                        .setBackgroundResource(R.drawable.point_focused);
            } else {
                imageViews[i]
                        .setBackgroundResource(R.drawable.point_unfocused);
            }
            group.addView(imageViews[i]);
        }
    }

    /**
     * <strong>0  为写报告</strong><br>
     * 比如
     * 写日志<br>
     * 写周报<br>
     * 写月报<br>
     * 写年报<br>
     * <hr/>
     * <strong>1  为看报告</strong><br>
     * 比如
     * 看我收到的<br>
     * 我发送的<br>
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The network is checked before the item is read, so with no connection no screen opens,
        // whichever entry was tapped.
        if (!CommonUtils.isNetWorkConnected(this)) {
            Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Dispatch goes by the entry's display name, so each string here must equal the one used
        // when building mList in onCreate.
        AppEntity m = mList.get(position);
        if (m.name.equals("写日志")) {
            Intent intent = new Intent(this, DayReportActivity.class);
            intent.putExtra("title", "写日志");
            startActivity(intent);
        } else if (m.name.equals("写周报")) {
            Intent intent = new Intent(this, WeekReportActivity.class);
            intent.putExtra("title", "写周报");
            startActivity(intent);
        } else if (m.name.equals("写月报")) {
            Intent intent = new Intent(this, MonthReportActivity.class);
            intent.putExtra("title", "写月报");
            startActivity(intent);
        } else if (m.name.equals("写年报")) {
            ChatSDK.Instance().setWaitTodoCount(0L);
            Intent intent = new Intent(this, YearReportActivity.class);
            intent.putExtra("title", "写年报");
            startActivity(intent);
        } else if (m.name.equals("看报告")) {
            Intent intent = new Intent(this, ReportLookActivity.class);
            intent.putExtra("title", "看报告");
            startActivity(intent);
        } else {
            // Reached only by a name that none of the branches above match.
            Toast.makeText(this, "暂时不支持该类型报告", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDestroy() {
        // isRunning is cleared before the queue is emptied, so the worker loop stops posting and
        // any message it sends in between is ignored by the handler.
        isRunning = false;
        viewHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps the auto-scroll and the dots in step with manual swipes: the selected page is written
     * into the shared index, so the next automatic step continues from it, and only that page's
     * dot is shown as focused.
     */
    private final class AdPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {

        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        public void onPageSelected(int pos) {
            atomicInteger.getAndSet(pos);
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[pos]
                        .setBackgroundResource(R.drawable.point_focused);
                if (pos != i) {
                    imageViews[i]
                            .setBackgroundResource(R.drawable.point_unfocused);
                }
            }
        }

    }

    /**
     * Serves the prebuilt advert views directly: each page object is the view itself, added at
     * index 0 on instantiate and removed on destroy, so isViewFromObject can compare by identity.
     */
    private final class AdPageAdapter extends PagerAdapter {
        /*
         * 定义一个变量，用于接收外面传进来的一个View的集合
         */
        private List<View> views = null;

        /*
         * 定义一个构造方法，该方法有一个View 的集合类型的参数
         */
        public AdPageAdapter(List<View> views) {
            this.views = views;
        }

        /*
         * 这个方法用来显示指定位置的页面视图
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }

        /*
         * 来判断显示的是否为同一张图片，这里我们将两个参数相比较返回即可
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        /*
         * PageAdapter中统计视图的方法
         */
        public int getCount() {
            // Page count equals the number of adverts, zero when none were loaded.
            return views.size();
        }

        /*
         * 实现该方法，用来销毁一个页卡，即将前一个图片视图从ViewPager中移除
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }
    }
}
