/*
 * Shows the network-disk menu as a grid together with an advert banner that advances by itself.
 * onCreate adds up to four grid entries, each only when the current user holds the matching
 * permission, and onItemClick opens the screen matching the tapped entry's name. initViewPager
 * builds one page per advert in COMMON_DATA.listAvert plus a row of indicator dots, then starts a
 * background thread that moves the pager every three seconds through viewHandler. atomicInteger,
 * the current page index, is shared by that thread and the page-change listener, and onDestroy
 * stops the thread and clears its pending messages.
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

public class NetDiskActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	/**
	 * Grid entries in display order; onItemClick maps a tapped position back to its entry through
	 * this list.
	 */
	List<AppEntity> mList;
	
	private GridView gridView;
	private NetDiskAdapter netDiskAdapter;
	RelativeLayout rl_adv;
	private LinearLayout pagerLayout;
	private ViewPager adViewPager;
	private AdPageAdapter adapter;
	private ImageView imageView;
	private ImageView[] imageViews;
	/**
	 * Index of the advert page to show next; written both by the rotator thread and by
	 * onPageSelected when the user swipes.
	 */
	private AtomicInteger atomicInteger = new AtomicInteger(0);
	/**
	 * The rotator only sends and advances pages while this is true.
	 */
	private boolean isContinue = true;
	/**
	 * volatile so that the rotator thread sees the value set in onDestroy.
	 */
	private volatile boolean rotatorStopped = false;
	private List<View> pageViews;
	
	/**
	 * Section numbers by heading, matching the first argument given to each AppEntity.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	public String strCookie;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netdisk);
		TextView message_title = (TextView) this.findViewById(R.id.message_title);
		message_title.setText("网盘");
		GridView gridView = (GridView) findViewById(R.id.fragment_application_grid);
		mList = new ArrayList<AppEntity>();
		Map<String, Permission> permission_Id2permissionMap = ChatSDK.Instance().getPermissionId2permissionMap();
		Map<String, String> permission2permission_Id_Map = ChatSDK.Instance().getPermission2permissionIdMap();
		
		// Each entry needs two lookups, the permission name to its id and then that id to a
		// Permission; a missing id or Permission leaves the entry out, so the grid holds from zero
		// to four items.
		String privateDiskId = permission2permission_Id_Map.get("个人网盘");
		if(!StringUtils.isEmpty(privateDiskId)){
			Permission permission =  permission_Id2permissionMap.get(privateDiskId);
			if(permission != null){
				// Section 0 groups the three personal-document entries; the knowledge base below
				// uses section 1.
				AppEntity entity = new AppEntity(0, "我的文档", "个人网盘", R.drawable.knowledge);
				mList.add(entity);
			}
		}
		
		String shareToMeId = permission2permission_Id_Map.get("共享我的");
		if(!StringUtils.isEmpty(shareToMeId)){
			Permission permission =  permission_Id2permissionMap.get(shareToMeId);
			if(permission != null){
				AppEntity entity = new AppEntity(0, "我的文档", "共享我的", R.drawable.knowledge);
				mList.add(entity);
			}
		}
		
		String myShareId = permission2permission_Id_Map.get("我的共享");
		if(!StringUtils.isEmpty(myShareId)){
			Permission permission =  permission_Id2permissionMap.get(myShareId);
			if(permission != null){
				AppEntity entity = new AppEntity(0, "我的文档", "我的共享", R.drawable.knowledge);
				mList.add(entity);
			}
		}
		
		sectionMap.put("我的文档", 0);

		String zhishiguanliId = permission2permission_Id_Map.get("知识管理");
		if(!StringUtils.isEmpty(zhishiguanliId)){
			Permission permission =  permission_Id2permissionMap.get(zhishiguanliId);
			if(permission != null){
				AppEntity entity = new AppEntity(1, "知识库", "知识库", R.drawable.knowledge);
				mList.add(entity);
			}
		}
		sectionMap.put("知识库", 1);
		
		netDiskAdapter = new NetDiskAdapter(this, mList, this.gridView);
		gridView.setAdapter(netDiskAdapter);
		gridView.setOnItemClickListener(this);
		
		initViewPager();
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there; the rotator thread sends page
	 * indices here because setCurrentItem has to run on the UI thread.
	 */
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adViewPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};
	
	private void initViewPager(){
		rl_adv = (RelativeLayout) findViewById(R.id.rl_adv);
		pagerLayout = (LinearLayout) findViewById(R.id.view_pager_content);
		adViewPager = new ViewPager(this);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Full screen width and two fifths of the screen height, so a 1920-pixel-high screen gives
		// a 768-pixel pager.
		adViewPager.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels*2/5));
		pagerLayout.addView(adViewPager);
		// initPageAdapter must run before initCirclePoint: it fills pageViews, whose size sets the
		// dot array, and it reads rl_adv, found just above.
		initPageAdapter();
		initCirclePoint();
		adViewPager.setAdapter(adapter);
		adViewPager.setOnPageChangeListener(new AdPageChangeListener());
		
		// Auto-advances the advert pager
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This loop ends once the activity is destroyed.
				while (!rotatorStopped) {
					if (isContinue) {
						// The current index is sent first and then advanced, so page 0 is shown
						// first and each later page follows three seconds after the previous one.
						viewHandler.sendEmptyMessage(atomicInteger.get());
						atomicOption();
					}
				}
			}
		}).start();
	}

	/**
	 * Advances the shared index, wraps it once it passes the last dot, then sleeps three seconds
	 * to pace the rotation. With three adverts the sent indices run 0, 1, 2, 0; with none, the
	 * length check compares against -1, so the index is reset to 0 every time.
	 */
	private void atomicOption() {
		atomicInteger.incrementAndGet();
		if (atomicInteger.get() > imageViews.length - 1) {
			atomicInteger.set(0);
		}
		try {
			// An interrupt only cuts the pause short; the loop carries on.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
	}

	private void initPageAdapter() {
		pageViews = new ArrayList<View>();
		// With no adverts the banner is hidden and the adapter is given an empty list.
		if(COMMON_DATA.listAvert == null || COMMON_DATA.listAvert.size() == 0){
			rl_adv.setVisibility(View.GONE);
		} else{
			rl_adv.setVisibility(View.VISIBLE);
			for (int i = 0; i < COMMON_DATA.listAvert.size(); i++) {
				final Advert advert = COMMON_DATA.listAvert.get(i);
				final ImageView img = new ImageView(this);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				img.setId(i);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NetDiskActivity.this,
								WebViewActivity.class);
						intent.putExtra("content", advert.getContent());
						intent.putExtra("title", advert.getTitle());
						startActivity(intent);
					}
				});
				// A failed download shows the default image in place of the advert picture.
				ImageLoader.getInstance().displayImage(advert.getPicUrl(), img,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {

					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						img.setImageResource(R.drawable.default_img);
					}
				});
				
				pageViews.add(img);
			}
		}
		adapter = new AdPageAdapter(pageViews);
	}

	private void initCirclePoint() {
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		imageViews = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(this);
			// Each dot is 10 by 10 pixels, and the first starts focused to match page 0.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			imageViews[i] = imageView;
			if (i == 0) {
				imageViews[i]
						.setBackgroundResource(R.drawable.point_focused);
			} else {
				imageViews[i]
						.setBackgroundResource(R.drawable.point_unfocused);
			}
			group.addView(imageViews[i]);
		}
	}
	
	private final class AdPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Storing the swiped position makes the rotator continue from the page the user chose
			// instead of from its own count.
			atomicInteger.getAndSet(position);
			for (int i = 0; i < imageViews.length; i++) {
				// The selected dot is set focused on every pass and every other dot unfocused, so
				// exactly one dot ends up focused.
				imageViews[position]
						.setBackgroundResource(R.drawable.point_focused);
				if (position != i) {
					imageViews[i]
							.setBackgroundResource(R.drawable.point_unfocused);
				}
			}
		}
	}
	
	private final class AdPageAdapter extends PagerAdapter {

		/**
		 * The pre-built advert views; pages are never recreated, only attached to and detached
		 * from the pager.
		 */
		private List<View> views = null;

		public AdPageAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every entry needs the network, so this check comes before any lookup.
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Dispatch is by name, not position, since each entry's position depends on which
		// permissions were granted; the two shared entries open the same screen with type me or
		// other.
		AppEntity item = mList.get(position);
		if(item.name.equals("个人网盘")){
			Intent intent = new Intent(this,NetFileActivity.class);
			intent.putExtra("title", "个人网盘");
			startActivity(intent);
		} else if(item.name.equals("共享我的")){
			Intent intent = new Intent(this,NetSharedActivity.class);
			intent.putExtra("title", "共享我的");
			intent.putExtra("type", "me");
			startActivity(intent);
		} else if(item.name.equals("我的共享")){
			Intent intent = new Intent(this,NetSharedActivity.class);
			intent.putExtra("title", "我的共享");
			intent.putExtra("type", "other");
			startActivity(intent);
		} else if(item.name.equals("知识库")){
			Intent intent = new Intent(this,KnowledgeSharedActivity.class);
			intent.putExtra("title", "知识库");
			startActivity(intent);
		} else{
			Toast.makeText(this, "暂不支持该应用", Toast.LENGTH_LONG).show();
		} 
	}
	

	@Override
	public void onDestroy() {
		rotatorStopped = true;
		// Dropping queued messages keeps a page switch already sent by the rotator from reaching
		// the pager after destroy.
		viewHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void	 onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
