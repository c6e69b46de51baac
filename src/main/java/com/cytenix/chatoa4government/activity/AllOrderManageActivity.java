/*
 * Builds an order-supervision screen: a grid of order-list tiles filtered by the user's
 * permissions, plus an advert carousel above it. onCreate reads two permission maps from the SDK
 * singleton and adds a tile for each order list the user may see, in four numbered sections.
 * initViewPager then fills the carousel from the shared advert list and starts a background loop
 * that posts the current page index to a main-thread Handler every three seconds. The page-change
 * listener writes swipes back into the same AtomicInteger, so auto-advance resumes from the page
 * shown. Tapping a tile opens the web view activity with an H5 list URL chosen by the tile's name;
 * onDestroy clears isRunning, which ends the loop and the Handler's paging.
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
import com.cytenix.chatoa4government.adapter.NetDiskAdapter;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.utils.CommonUtils;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AllOrderManageActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	/**
	 * Grid adapter built over mList once every permitted tile has been added.
	 */
	private NetDiskAdapter netDiskAdapter;
    private GridView gridView;
    /**
     * Tiles in grid order; onItemClick reads it by the clicked position, so its order must match
     * what the adapter shows.
     */
    List<AppEntity> mList;
    /**
     * 定时轮播图片的当前索引
     */
    private AtomicInteger atomicInteger = new AtomicInteger(0);
    /**
     * While true, each pass of the loop thread posts the index and then advances it and sleeps; it
     * is only read in this class.
     */
    private boolean isContinue = true;
    /**
     * Volatile so the loop thread sees the false written by onDestroy on the main thread; the
     * Handler also checks it before moving the pager.
     */
    private volatile boolean isRunning = true;

    private ViewPager adViewPager;
    private List<View> pageViews;
    private ImageView imageView;
    private ImageView[] imageViews;
    private LinearLayout pagerLayout;
	private AdPageAdapter adapter;
	public String strCookie;
    RelativeLayout rl_adv;
    /**
     * Maps each section label to the number passed as the first AppEntity argument; all four
     * labels are put even when none of that section's tiles were added.
     */
    private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netdisk);
		TextView messageTitle = (TextView)findViewById(R.id.message_title);
		messageTitle.setText("订单监管");
		GridView gridView = (GridView)findViewById(R.id.fragment_application_grid);
		
		mList = new ArrayList<>();

		// The first map goes from permission id to Permission, the second from permission name to
		// id; a tile needs both lookups to succeed.
		Map<String, Permission> permissionId2permissionMap = ChatSDK.Instance().getPermissionId2permissionMap();
		Map<String, String> permission2permissionIdMap = ChatSDK.Instance().getPermission2permissionIdMap();

		// A tile is added only when the name maps to a non-empty id and that id has a Permission
		// entry; a missing name or a dangling id skips it. The tile label can differ from the
		// permission key, for example the purchase-order-application permission adds the "所有采购申请"
		// tile.
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有采购计划")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有采购计划")) != null){
			mList.add(new AppEntity(0, "采购","所有采购计划", R.drawable.purchase));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有采购订单申请")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有采购订单申请")) != null){
			mList.add(new AppEntity(0, "采购","所有采购申请", R.drawable.purchase));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有采购入库单")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有采购入库单")) != null){
			mList.add(new AppEntity(0, "采购","所有采购入库", R.drawable.purchase));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有采购订单列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有采购订单列表")) != null){
			mList.add(new AppEntity(0, "采购","所有采购订单", R.drawable.purchase));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有采购退货列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有采购退货列表")) != null){
			mList.add(new AppEntity(0, "采购","所有采购退货", R.drawable.return_purchase));
		}
		// Sections are numbered 0 purchase, 1 stock, 2 sales, 3 production, the same numbers used
		// in the AppEntity calls above each put.
		sectionMap.put("采购",0);



		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有产品期初入库列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有产品期初入库列表")) != null){
			mList.add(new AppEntity(1, "库存","所有期初订单", R.drawable.init_into_order));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有产品报损单列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有产品报损单列表")) != null){
			mList.add(new AppEntity(1, "库存","所有报损订单", R.drawable.loss_order));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有产品报溢单列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有产品报溢单列表")) != null){
			mList.add(new AppEntity(1, "库存","所有报溢订单", R.drawable.overflow_order));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有产品调拨单列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有产品调拨单列表")) != null){
			mList.add(new AppEntity(1, "库存","所有调拨订单", R.drawable.dispatch));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有产品批号调整单列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有产品批号调整单列表")) != null){
			mList.add(new AppEntity(1, "库存","所有批号调整", R.drawable.batchchange));
		}
		sectionMap.put("库存",1);


		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有销售订单申请")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有销售订单申请")) != null){
			mList.add(new AppEntity(2, "销售","所有销售申请", R.drawable.sales));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有销售出库单")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有销售出库单")) != null){
			mList.add(new AppEntity(2, "销售","所有销售出库", R.drawable.sales));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有销售订单列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有销售订单列表")) != null){
			mList.add(new AppEntity(2, "销售","所有销售订单", R.drawable.sales));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有销售退货列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有销售退货列表")) != null){
			mList.add(new AppEntity(2, "销售","所有销售退货", R.drawable.return_sales));
		}
		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有销售退换列表")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有销售退换列表")) != null){
			mList.add(new AppEntity(2, "销售","所有销售退换", R.drawable.change_sales));
		}
		sectionMap.put("销售",2);

		if (!StringUtils.isEmpty(permission2permissionIdMap.get("所有生产计划")) && permissionId2permissionMap.get(permission2permissionIdMap.get("所有生产计划")) != null){
			mList.add(new AppEntity(3, "生产","所有生产计划", R.drawable.project_list));
		}
		sectionMap.put("生产",3);

		// Created after every permission check, so it sees the final list.
		netDiskAdapter = new NetDiskAdapter(this, mList, this.gridView);
		gridView.setAdapter(netDiskAdapter);//为GridView组件绑定适配器
		gridView.setOnItemClickListener(this);//为GridView组件绑定事件监听器

		// Runs after the grid is set up; the carousel does not depend on the tiles.
		initViewPager();
	}

	/**
	 * The pager is created in code and sized to the full screen width and two fifths of its
	 * height; a 1080x1920 screen gives 1080x768. initPageAdapter must run before initCirclePoint
	 * because it fills pageViews, whose size sets the number of dots.
	 */
	private void initViewPager(){
		rl_adv = (RelativeLayout)findViewById(R.id.rl_adv);
		pagerLayout = (LinearLayout)findViewById(R.id.view_pager_content);
		adViewPager = new ViewPager(this);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		adViewPager.setLayoutParams(new ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels * 2 / 5));
		pagerLayout.addView(adViewPager);
		initPageAdapter();
		initCirclePoint();
		adViewPager.setAdapter(adapter);
		adViewPager.setOnPageChangeListener(new AdPageChangeListener());
		// The first message carries index 0, so the first page is set at once; the index is then
		// advanced and the thread sleeps three seconds before the next post.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while(isRunning){
					if(isContinue){
						// The message's what field carries the page index for handleMessage.
						viewHandler.sendEmptyMessage(atomicInteger.get());
						atomicOption();
					}
				}
			}
		}).start();
	}

	/**
	 * Built during construction on the main thread, so its messages are handled there, where
	 * touching the pager is allowed.
	 */
	private final Handler viewHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Messages still queued after onDestroy leave the pager alone.
			if (isRunning) {
				adViewPager.setCurrentItem(msg.what);
			}

			super.handleMessage(msg);
		}
	};
	private final class AdPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int index) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			// Storing the swiped page makes the next automatic step continue from it instead of
			// jumping back to the thread's old index.
			atomicInteger.getAndSet(index);
			// Ends with the dot at index focused and every other dot unfocused.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[index].setBackgroundResource(R.drawable.point_focused);
				if (index != i) {
					imageViews[i].setBackgroundResource(R.drawable.point_unfocused);
				}
			}
		}
	}
	/**
	 * 推进轮播索引，越界后回到第一张，然后等待三秒
	 */
	private void atomicOption(){
		// Wraps past the last page: with three adverts, index 2 becomes 3, which is greater than
		// 2, so it resets to 0. With no adverts the length is 0 and the index resets to 0 on every
		// pass.
		atomicInteger.incrementAndGet();
		if(atomicInteger.get() > imageViews.length - 1){
			atomicInteger.set(0);
		}
		// The sleep runs on the loop thread, not the UI thread; an interrupt only cuts this wait
		// short.
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * With a null or empty advert list the advert area is hidden and pageViews stays empty, so the
	 * adapter reports zero pages and no dots are made.
	 */
	private void initPageAdapter() {
		pageViews = new ArrayList<View>();
		if(COMMON_DATA.listAvert == null || COMMON_DATA.listAvert.size() == 0){
			rl_adv.setVisibility(View.GONE);
		}else {
			rl_adv.setVisibility(View.VISIBLE);
			for (int i = 0; i < COMMON_DATA.listAvert.size(); i++) {
				final Advert advert = COMMON_DATA.listAvert.get(i);
				final ImageView img1 = new ImageView(this);
				img1.setScaleType(ImageView.ScaleType.FIT_XY);
				// The view id is the advert's position in the list.
				img1.setId(i);
				// A click opens the web view with the advert's content and title.
				img1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AllOrderManageActivity.this, WebViewActivity.class);
						intent.putExtra("content", advert.getContent());
						intent.putExtra("title", advert.getTitle());
						startActivity(intent);
					}
				});
				// Loads the picture asynchronously; on failure the placeholder image is shown
				// instead.
				ImageLoader.getInstance().displayImage(advert.getPicUrl(), img1,new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
												FailReason failReason) {
						img1.setImageResource(R.drawable.default_img);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
					}
				});
				pageViews.add(img1);
			}
		}

		// Created in both branches, so initViewPager can always set an adapter.
		adapter = new AdPageAdapter(pageViews);
	}

	/**
	 * Serves a fixed list of prebuilt views; each page's view is also the key returned by
	 * instantiateItem, so isViewFromObject compares by identity.
	 */
	private final class AdPageAdapter extends PagerAdapter {

		private List<View> views = null;

		public AdPageAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(views.get(arg1));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(views.get(arg1), 0);
			return views.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (arg1);
		}

	}

	/**
	 * Makes one 10x10 pixel dot per carousel page, with the first focused to match the pager's
	 * starting page.
	 */
	private void initCirclePoint() {
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		imageViews = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(10, 10);
			imageView.setLayoutParams(params);
			imageViews[i] = imageView;
			if (i == 0) {
				//默认选中第一张图片
				imageViews[i].setBackgroundResource(R.drawable.point_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.point_unfocused);
			}
			group.addView(imageViews[i]);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a network connection a toast is shown and no page is opened.
		if(!CommonUtils.isNetWorkConnected(this)){
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();			
			return;
		}

		// position indexes mList, which the grid adapter shows in the same order.
		AppEntity currentEntity = mList.get(position);

		// Dispatch is by tile label, so each label here must match the string given in onCreate
		// exactly; an unmatched label makes the tap do nothing. Each branch sends the label as the
		// title and the OA base URL plus an H5 list path as the url.
		if(currentEntity.name.equals("所有销售申请")) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有销售申请");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleRequestOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有销售出库")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有销售出库");

			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleOutOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有销售订单")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有销售订单");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有采购计划")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有采购计划");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchasePlanOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有采购申请")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有采购申请");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseApplyOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有采购入库")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有采购入库");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseIntoOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有采购订单")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有采购订单");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有调拨订单")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有调拨订单");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/dispatchOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有销售退换")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有销售退换");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/saleChangeOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有销售退货")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有销售退货");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/ssaleReturnOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有采购退货")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有采购退货");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/purchaseReturnOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有报损订单")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有报损订单");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/reportLossOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有报溢订单")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有报溢订单");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/overFlowOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有期初订单")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有期初订单");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/initIntoOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有批号调整")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有批号调整");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/batchChangeOrderList");
			startActivity(intent);
		}else if (currentEntity.name.equals("所有生产计划")){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "所有生产计划");
			intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "h5/erp/productPlanList");
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		// Clearing the flag first stops the loop from posting more messages and makes any that
		// slip through do nothing.
		isRunning = false;
		// The null token removes every pending message and callback on this Handler.
		viewHandler.removeCallbacksAndMessages(null);
		super.onDestroy();

	}

	@Override
	public void onSaveInstanceState(Bundle arg0) {		
		super.onSaveInstanceState(arg0);		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
