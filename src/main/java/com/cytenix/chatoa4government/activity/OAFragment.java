/*
 * Builds the office tab: on activity creation it reads the user's permissions from ChatSDK and,
 * for each permission found, adds AppEntity entries to three grids and sets up an auto-scrolling
 * advert banner. The grids are a counter grid of pending items, a statistics grid of today's
 * sales, purchase and customer figures, and a sectioned application grid. Each entry's display
 * name also serves as its key: click handlers dispatch on the name to start an activity or open a
 * page under the OA base URL, and the refresh methods look entries up by name to copy totals from
 * COMMON_DATA. onResume runs both refresh methods, so the figures follow COMMON_DATA each time the
 * tab resumes. A background thread posts the next banner index to viewHandler every three seconds
 * until onDestroy clears isRunning.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import com.cytenix.chatoa4government.activity.calendarmanage.CalendarManageActivity;
import com.cytenix.chatoa4government.activity.mail.MailActivity;
import com.cytenix.chatoa4government.activity.work.CopyMeWorkActivity;
import com.cytenix.chatoa4government.activity.work.SimpleNoticeActivity;
import com.cytenix.chatoa4government.activity.work.WaitProcessActivity;
import com.cytenix.chatoa4government.adapter.CountAdapter;
import com.cytenix.chatoa4government.adapter.OAAdapter;
import com.cytenix.chatoa4government.adapter.StatAdapter;
import com.cytenix.chatoa4government.db.DBAddresser;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.db.DBProtocol;
import com.cytenix.chatoa4government.domain.AppEntity;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Protocol;
import com.cytenix.chatoa4government.shortvedio.activity.OnliveActivity;
import com.cytenix.chatoa4government.shortvedio.activity.PlayRemoteCacheVedioActivity;
import com.cytenix.chatoa4government.shortvedio.activity.ShortVedio3Activity;
import com.cytenix.chatoa4government.utils.CommonUtils;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.SystemUtils;
import com.cytenix.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles clicks for the application grid and the settings button itself. The counter and
 * statistics grids use anonymous listeners declared inside onActivityCreated instead.
 */
public class OAFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener {

	/**
	 * Adapter for the sectioned application grid, built over mList once every entry has been added
	 * in onActivityCreated.
	 */
	private OAAdapter oaAdapter;
	/**
	 * Nothing in this class assigns this field, so it stays null. The GridView locals in
	 * onActivityCreated shadow it, and it is passed to OAAdapter as it stands.
	 */
	private GridView gridView ;
	/**
	 * Application grid entries in display order. onItemClick reads mList.get(position), so this
	 * list must be the same object, in the same order, that the adapter shows.
	 */
	List<AppEntity> mList;
	/**
	 * Counter adapter that refreshTodoCount notifies after updating counts. It is set in
	 * onActivityCreated, which runs before onResume calls the refresh.
	 */
	CountAdapter countAdapter;
	/**
	 * Statistics adapter that refreshStatCount notifies after copying the day's figures.
	 */
	StatAdapter statAdapter;
	/**
	 * Counter entries in grid order. The anonymous click listener indexes this list by position.
	 */
	List<AppEntity> mCountList;
	/**
	 * Statistics entries in grid order. The statistics click listener indexes this list by
	 * position.
	 */
	List<AppEntity> mStatList;
	private ImageView settingView;
	/**
	 * Name-keyed view of the same AppEntity objects held in mStatList, so updating a value through
	 * this map changes what statAdapter draws.
	 */
	Map<String,AppEntity> mapStatList;
	/**
	 * Name-keyed view of the same objects held in mCountList. It stays null when setup is skipped,
	 * and refreshTodoCount checks for that.
	 */
	Map<String,AppEntity> mapCountList;
	/**
	 * Banner container. initPageAdapter hides it when there are no adverts.
	 */
	RelativeLayout rl_adv;
	private ViewPager adViewPager;
	/**
	 * One prebuilt ImageView per advert. Its size fixes both the page count and the number of
	 * indicator dots.
	 */
	private List<View> pageViews;
	private ImageView imageView;
	/**
	 * Indicator dots, one per banner page. atomicOption uses the array length to wrap the
	 * auto-scroll index.
	 */
	private ImageView[] imageViews;
	private AdPageAdapter adapter;
	private LinearLayout pagerLayout;

	/**
	 * Index of the banner page to post next. The ticker thread writes it through atomicOption and
	 * onPageSelected writes it on the UI thread, so it is shared between two threads.
	 */
	private AtomicInteger atomicInteger = new AtomicInteger(0);
	/**
	 * Gates whether each pass of the ticker loop posts a page change and advances the index.
	 */
	private boolean isContinue = true;
	/**
	 * Volatile so that the ticker thread sees onDestroy's write and leaves its loop.
	 */
	private volatile boolean isRunning = true;

	/**
	 * Maps a section header to its section index, filled as the application grid is built. The
	 * puts happen whether or not the section received any entries, and no section uses index 4.
	 */
	Map<String,Integer> sectionMap=new HashMap<String, Integer>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflates without attaching to the container; every view lookup happens later in
		// onActivityCreated through getView().
		return inflater.inflate(R.layout.fragment_application_list,container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // On recreation after a conflict flag was saved, all setup is skipped: lists, maps and
        // adapters stay null, which is why both refresh methods test their map for null first.
        if(savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
            return;
		
		TextView textTitle=(TextView) getView().findViewById(R.id.message_title);
		textTitle.setText("办公");
		
		// Each permission check below takes two steps: the name must map to a non-empty id, and
		// that id must map to a non-null Permission. Only when both succeed does the user hold
		// that permission.
		ChatSDK chatSDk=ChatSDK.Instance();
		Map<String, Permission>  permissionId2permissionMap=chatSDk.getPermissionId2permissionMap();
		Map<String, String>  permission2permissionIdMap=chatSDk.getPermission2permissionIdMap();
		String permission="";
		// Counts the administrative permissions the user holds. Its only use is deciding whether
		// the settings button stays visible.
		int  permissionCount=0;
		permission="增加组织";
		String permissionId2=permission2permissionIdMap.get(permission);
		Permission p=null;
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				permissionCount++;
			}
		}

		permission="增加职务";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				permissionCount++;
			}
		}

		permission="增加用户(默认密码123456)";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				permissionCount++;
			}
		}
		
		// Role authorisation counts only when both it and the role-management permission resolve
		// to Permissions. For example, a user holding only the first of the two gets no increment
		// from this block.
		permission="授权职务权限";
		permissionId2=permission2permissionIdMap.get(permission);
		String permissionId3=permission2permissionIdMap.get("职务管理");
		if(!StringUtils.isEmpty(permissionId2)&&!StringUtils.isEmpty(permissionId3)){
			p=permissionId2permissionMap.get(permissionId2);
			Permission p1=permissionId2permissionMap.get(permissionId3);
			if(p!=null&&p1!=null){
				permissionCount++;
			}
		}
		
		settingView=(ImageView) getView().findViewById(R.id.btn_setting);
		settingView.setOnClickListener(this);
		// A user holding none of the four checked permissions gets 0 and no settings button.
		// Holding just the add-role permission gives 1, and the button remains visible.
		if(permissionCount==0){
			settingView.setVisibility(View.GONE);
		}
		
		
		 // Counter entries carry display names that differ from their permission names; for
		 // example, the pending-process permission creates the entry named 待我审批. refreshTodoCount
		 // and the click listener both match on these display names, so renaming one means
		 // changing all three places.
		 mCountList=new ArrayList<AppEntity>();
		 mapCountList=new HashMap<String, AppEntity>();
		AppEntity appEntity=null;
		String permissionId=null;
		permission="待办流程";
		permissionId=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId)){
			if(permissionId2permissionMap.get(permissionId)!=null){
				// The count starts at 0 and is replaced by the COMMON_DATA total the next time
				// refreshTodoCount runs.
				appEntity=new AppEntity("待我审批", 0);
				mCountList.add(appEntity);
				mapCountList.put(appEntity.name, appEntity);
			}
		}
		permission="抄送我的";
		permissionId=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId)){
			if(permissionId2permissionMap.get(permissionId)!=null){
				appEntity=new AppEntity("抄送我的", 0);
				mCountList.add(appEntity);
				mapCountList.put(appEntity.name, appEntity);
			}
		}
		permission="收件箱";
		permissionId=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId)){
			if(permissionId2permissionMap.get(permissionId)!=null){
				appEntity=new AppEntity("未读邮件", 0);
				mCountList.add(appEntity);
				mapCountList.put(appEntity.name, appEntity);
			}
		}
		permission="任务管理";
		permissionId=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId)){
			if(permissionId2permissionMap.get(permissionId)!=null){
				appEntity=new AppEntity("未办任务", 0);
				mCountList.add(appEntity);
				mapCountList.put(appEntity.name, appEntity);
			}
		}
		permission="日程管理";
		permissionId=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId)){
			if(permissionId2permissionMap.get(permissionId)!=null){
				appEntity=new AppEntity("未办日程", 0);
				mCountList.add(appEntity);
				mapCountList.put(appEntity.name, appEntity);
			}
		}
		permission="我收到的工作报告";
		permissionId=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId)){
			if(permissionId2permissionMap.get(permissionId)!=null){
				appEntity=new AppEntity("工作报告", 0);
				mCountList.add(appEntity);
				mapCountList.put(appEntity.name, appEntity);
			}
		}
		
		GridView gridView= (GridView) getView().findViewById(R.id.gridView);
		// The adapter is stored in countAdapter here so that refreshTodoCount can notify it later.
		gridView.setAdapter(countAdapter=new CountAdapter(getActivity(),mCountList,gridView));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			 	// The position indexes mCountList directly, and the entry's display name picks the
			 	// target screen.
			 	AppEntity appEntity=mCountList.get(position);
			 	
			 	if("待我审批".equals(appEntity.name)){
			 		Intent intent = new Intent(getActivity(), WaitProcessActivity.class);
			 		intent.putExtra("title", "待我审批");
					startActivity(intent);
			 	}else if("抄送我的".equals(appEntity.name)){
			 		Intent intent = new Intent(getActivity(), CopyMeWorkActivity.class);
			 		intent.putExtra("title", "抄送我的");
					startActivity(intent);
			 	}else if("未读邮件".equals(appEntity.name)){

					// The mail address is the current user id with a fixed domain appended. IMAP
					// and SMTP use ports 143 and 25, given as strings; the boolean last argument
					// is passed as false to both.
					String userId = ChatSDK.getCurrentUser()+"@mx.corp.example";
					String password = ChatSDK.getCurrentPassword();
			 		
					Protocol  receiver=new Protocol("imap", "mx.corp.example", "143", false);
					Protocol  sender=new Protocol("smtp", "mx.corp.example", "25", false);
					
					Addresser addresser=new Addresser(userId, password,userId,true,receiver,sender);
					
					
					// The account, its mail table and both protocol records are written before
					// MailActivity is launched. The same steps run for the mail entry in
					// onItemClick.
					DBAddresser.getInstance().addAddresser(addresser);
					DBMail.getInstance().createTable(addresser);
					DBProtocol.getInstance(ChatSDK.Instance().getContext()).addProtocol(receiver);
					DBProtocol.getInstance(ChatSDK.Instance().getContext()).addProtocol(sender);
					
			 		Intent intent = new Intent(getActivity(), MailActivity.class);
			 		intent.putExtra("title", "邮箱");
			 		// The address and password are handed to MailActivity as intent extras.
			 		intent.putExtra("userId", userId);
			 		intent.putExtra("password", password);
					startActivity(intent);
			 	}else if("未办任务".equals(appEntity.name)){
			 		Intent intent = new Intent(getActivity(), TaskListActivity.class);
			 		intent.putExtra("title", "任务管理");
					startActivity(intent);
			 	}else if("未办日程".equals(appEntity.name)){
					Intent intent = new Intent(getActivity(), CalendarManageActivity.class);
					intent.putExtra("title", "日程管理");
					startActivity(intent);
			 	}else if("工作报告".equals(appEntity.name)){
					Intent intent = new Intent(getActivity(), ReportLookActivity.class);
					intent.putExtra("title", "工作报告");
					startActivity(intent);
			 	}
			}
		});
		
		
		// A user holding none of the six counter permissions sees no counter grid at all.
		if(mCountList.size()==0){
			gridView.setVisibility(View.GONE);
		}
		
		mStatList=new ArrayList<AppEntity>();
		mapStatList=new HashMap<String, AppEntity>();
		String permission1="所有销售订单申请";
		String permissionId1=permission2permissionIdMap.get(permission1);
		String permission2="销售申请(默认版)";
		permissionId2=permission2permissionIdMap.get(permission2);
		String permission3="销售申请(旗舰版)";
		permissionId3=permission2permissionIdMap.get(permission3);
		String permission4="销售申请(简洁版)";
		String permissionId4=permission2permissionIdMap.get(permission4);
		// Each category tests four permission names. The outer test needs any of the ids to be
		// non-empty, and the inner test needs any of the Permissions to be non-null. For example,
		// a user holding only the simple-edition sales permission passes both tests with p1 null,
		// and so gets the personal entry.
		if(!StringUtils.isEmpty(permissionId1)||!StringUtils.isEmpty(permissionId2)||!StringUtils.isEmpty(permissionId3)||!StringUtils.isEmpty(permissionId4)){
			Permission p1=permissionId2permissionMap.get(permissionId1);
			Permission p2=permissionId2permissionMap.get(permissionId2);
			Permission p3=permissionId2permissionMap.get(permissionId3);
			Permission p4=permissionId2permissionMap.get(permissionId4);
			if(p1!=null||p2!=null||p3!=null||p4!=null){
				// The all-orders permission p1 takes priority: with it, the company-wide entry is
				// added; otherwise the personal "(我)" variant is added. Exactly one entry per
				// category is added once the inner test passes.
				if(p1!=null){
					// Two labelled figures start at 0, together with a StatType. refreshStatCount
					// later finds this entry by its name and fills the values.
					appEntity=new AppEntity("今日销售情况", "今日销售额(元):", 0, "今日收款(元):", 0, AppEntity.StatType.Sales);
					mStatList.add(appEntity);
					mapStatList.put(appEntity.name, appEntity);
				}else{
					appEntity=new AppEntity("今日销售情况(我)", "今日销售额(元):", 0, "今日收款(元):", 0, AppEntity.StatType.MySales);
					mStatList.add(appEntity);
					mapStatList.put(appEntity.name, appEntity);
				}
			}
		}
		// Purchases follow the same pattern as sales: the all-purchase-orders permission chooses
		// the company-wide entry over the personal one.
		permission1="所有采购订单申请";
		permissionId1=permission2permissionIdMap.get(permission1);
		permission2="采购申请(默认版)";
		permissionId2=permission2permissionIdMap.get(permission2);
		permission3="采购申请(旗舰版)";
		permissionId3=permission2permissionIdMap.get(permission3);
		permission4="采购申请(简洁版)";
		permissionId4=permission2permissionIdMap.get(permission4);
		if(!StringUtils.isEmpty(permissionId1)||!StringUtils.isEmpty(permissionId2)||!StringUtils.isEmpty(permissionId3)||!StringUtils.isEmpty(permissionId4)){
			Permission p1=permissionId2permissionMap.get(permissionId1);
			Permission p2=permissionId2permissionMap.get(permissionId2);
			Permission p3=permissionId2permissionMap.get(permissionId3);
			Permission p4=permissionId2permissionMap.get(permissionId4);
			if(p1!=null||p2!=null||p3!=null||p4!=null){
				if(p1!=null){
					appEntity=new AppEntity("今日采购情况", "今日采购额(元):", 0, "今日打款(元):", 0, AppEntity.StatType.Purchases);
					mStatList.add(appEntity);
					mapStatList.put(appEntity.name, appEntity);
				}else{
					appEntity=new AppEntity("今日采购情况(我)", "今日采购额(元):", 0, "今日打款(元):", 0, AppEntity.StatType.MyPurchases);
					mStatList.add(appEntity);
					mapStatList.put(appEntity.name, appEntity);
				}
			}
		}
		
		 // The customer category tests only two names: all customers for the company-wide entry,
		 // and the customer list for the personal one.
		 permission1="所有客户";
		 permissionId1=permission2permissionIdMap.get(permission1);
		 permission2="客户列表";
		 permissionId2=permission2permissionIdMap.get(permission2);
		 
		 if(!StringUtils.isEmpty(permissionId1)||!StringUtils.isEmpty(permissionId2)){
			Permission p1=permissionId2permissionMap.get(permissionId1);
			Permission p2=permissionId2permissionMap.get(permissionId2);
			if(p1!=null||p2!=null){
				if(p1!=null){
					appEntity=new AppEntity("今日客户情况", "今日总成交客户(个):", 0, "今日新增成交客户(个):", 0, AppEntity.StatType.Customers);
					mStatList.add(appEntity);
					mapStatList.put(appEntity.name, appEntity);
				}else{
					appEntity=new AppEntity("今日客户情况(我)", "今日总成交客户(个):", 0, "今日新增成交客户(个):", 0, AppEntity.StatType.MyCustomers);
					mStatList.add(appEntity);
					mapStatList.put(appEntity.name, appEntity);
				}
			}
		 }
		 
			
		
		GridView statGridView= (GridView) getView().findViewById(R.id.statGridView);
		// The adapter is stored in statAdapter for refreshStatCount, and it also receives the grid
		// it is attached to.
		statGridView.setAdapter(statAdapter=new StatAdapter(getActivity(),mStatList,statGridView));
		statGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			 	AppEntity appEntity=mStatList.get(position);
			 	if(appEntity!=null){
			 		// Personal variants open through SystemUtils.toActivity with a URL scoped to
			 		// the current user, while company-wide sales and purchases start
			 		// WebViewActivity directly with title and url extras.
			 		if("今日销售情况(我)".equals(appEntity.name)){
					 	SystemUtils.toActivity(getActivity(), "销售申请单", ChatSDK.getHttpOABaseUrl()+"h5/erp/saleRequestOrderListByUserId/" + ChatSDK.getCurrentUser());
			 		}else if("今日销售情况".equals(appEntity.name)){
				 		Intent intent = new Intent(getActivity(), WebViewActivity.class);
				 		intent.putExtra("title", "所有销售申请");
				 		intent.putExtra("url", ChatSDK.getHttpOABaseUrl()+"h5/erp/saleRequestOrderList");
						startActivity(intent);
			 		}else if("今日采购情况(我)".equals(appEntity.name)){
					 	SystemUtils.toActivity(getActivity(), "采购申请单", ChatSDK.getHttpOABaseUrl()+"h5/erp/purchaseApplyOrderListByUserId/" + ChatSDK.getCurrentUser());
			 		}else if("今日采购情况".equals(appEntity.name)){
				 		Intent intent = new Intent(getActivity(), WebViewActivity.class);
				 		intent.putExtra("title", "所有采购申请");
				 		intent.putExtra("url", ChatSDK.getHttpOABaseUrl()+"h5/erp/purchaseApplyOrderList");
						startActivity(intent);
			 		}else if("今日客户情况".equals(appEntity.name)){
					 	SystemUtils.toActivity(getActivity(), "所有客户", ChatSDK.getHttpOABaseUrl()+"h5/crm/customerAllList");
			 		}else if("今日客户情况(我)".equals(appEntity.name)){
					 	SystemUtils.toActivity(getActivity(), "我的客户", ChatSDK.getHttpOABaseUrl()+"h5/crm/customerMyList");
			 		}
			 	}
			}
		});
		
		
		// A user with no sales, purchase or customer permission sees no statistics grid.
		if(mStatList.size()==0){
			statGridView.setVisibility(View.GONE);
		}
		
		
		
		// Application entries are appended in display order. The first constructor argument groups
		// entries under the header string that follows it: -1 and -2 head the personal and
		// management groups, and 0 to 12 head the later sections.
		GridView appGridView = (GridView) getView().findViewById(R.id.fragment_application_grid);
		mList=new ArrayList<AppEntity>();
		permission="我的考勤";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				// The same permission can yield entries in several sections; for example, 我的工资条 is
				// added here and again under 人事管理. Each copy is a separate grid item, and
				// onItemClick handles both the same way by name.
				mList.add(new AppEntity(-1,"个人门户", "我的考勤", R.drawable.checkonwork));
			}
		}
		permission="我的工资条";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-1,"个人门户", "我的工资条", R.drawable.mysalary));
			}
		}
		permission="今日跟进客户";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-1,"个人门户", "今日跟进客户", R.drawable.today_follow_customer));
			}
		}
		permission="客户遗失预警";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-1,"个人门户", "客户遗失预警", R.drawable.losscustomer_warning));
			}
		}
		permission="我的盘点";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-1,"个人门户", "我的盘点", R.drawable.myinventory));
			}
		}
		permission="订单管理";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-1,"个人门户", "我的订单", R.drawable.myorder));
			}
		}
		permission="订单监管";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-2,"管理中心", "订单监管", R.drawable.project_list));
			}
		}
		permission="工资条";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-2,"管理中心", "工资条", R.drawable.salarylist));
			}
		}
		permission="所有客户";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-2,"管理中心", "所有客户", R.drawable.customer));
			}
		}
		permission="库存盘点单";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(-2,"管理中心", "盘点订单", R.drawable.inventory));
			}
		}
		
		
		permission="内勤打卡";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				// One clock-in permission adds two entries, office clock-in and field sign-in, and
				// does so again in the personnel section.
				mList.add(new AppEntity(0,"常用应用", "内勤打卡", R.drawable.checkonwork));
				mList.add(new AppEntity(0,"常用应用", "外勤签到", R.drawable.checkout));
			}
		}
		
		permission="工作流程";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(0,"常用应用", "工作审批", R.drawable.workflow));
			}
		}
		
		permission="日程管理";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(0,"常用应用", "日程管理", R.drawable.calender));
			}
		}
		
		permission="公告列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(0,"常用应用", "公告", R.drawable.notify));
			}
		}
		

		permission="外网邮件";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(0,"常用应用", "邮箱", R.drawable.email));
			}
		}
		

		permission="网盘";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(0,"常用应用", "网盘", R.drawable.disk));
			}
		}
		
		// Section indices are recorded after each section's entries. The indices run 0, 1, 2, 3,
		// then jump to 5.
		sectionMap.put("常用应用", 0);
		permission="工作流程";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(1,"审批与汇报", "工作审批", R.drawable.workflow));
			}
		}
		
		permission="工作报告";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(1,"审批与汇报", "工作汇报", R.drawable.dayreport));
			}
		}
		permission="险情上报";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(1,"审批与汇报", "险情上报", R.drawable.dangerreport));
			}
		}
		permission="故障上报";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(1,"审批与汇报", "故障上报", R.drawable.bad_report));
			}
		}
		sectionMap.put("审批与汇报", 1);
		permission="任务管理";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(2,"协同办公", "任务管理", R.drawable.task));
			}
		}
		permission="知识管理";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(2,"协同办公", "知识管理", R.drawable.knowledge));
			}
		}
		sectionMap.put("协同办公", 2);
		permission="内勤打卡";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(3,"人事管理", "内勤打卡", R.drawable.checkonwork));
				mList.add(new AppEntity(3,"人事管理", "外勤签到", R.drawable.checkout));
			}
		}

		permission="考勤统计";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(3,"人事管理", "考勤统计", R.drawable.stat));
			}
		}
		
		permission="职称评定";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(3,"人事管理", "职称评定", R.drawable.position));
			}
		}
		
		permission="工资条";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(3,"人事管理", "工资条", R.drawable.salarylist));
			}
		}
		permission="我的工资条";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(3,"人事管理", "我的工资条", R.drawable.mysalary));
			}
		}
		
		
		sectionMap.put("人事管理", 3);
		permission="生产计划列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(5,"生产管理", "生产计划列表", R.drawable.project_list));
			}
		}
		
		
		sectionMap.put("生产管理", 5);
		permission="采购计划";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "采购计划", R.drawable.purchase));
			}
		}
		// The purchase-request entry appears when any of its three edition permissions resolves.
		// Unlike the statistics grid, there is no all-orders variant here.
		permission="采购申请(默认版)";
		permissionId1=permission2permissionIdMap.get(permission);
		permissionId2=permission2permissionIdMap.get("采购申请(旗舰版)");
		permissionId3=permission2permissionIdMap.get("采购申请(简洁版)");
		if(!StringUtils.isEmpty(permissionId1)||!StringUtils.isEmpty(permissionId2)||!StringUtils.isEmpty(permissionId3)){
			p=permissionId2permissionMap.get(permissionId1);
			Permission p1=permissionId2permissionMap.get(permissionId2);
			Permission p2=permissionId2permissionMap.get(permissionId3);
			if(p!=null||p1!=null||p2!=null){
			mList.add(new AppEntity(6,"仓库管理", "采购申请", R.drawable.purchase));
			}
		}
		permission="采购入库单";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "采购入库", R.drawable.purchase));
			}
		}
		permission="采购订单列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "采购订单", R.drawable.purchase));
			}
		}
		permission="采购退货列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "采购退货", R.drawable.return_purchase));
			}
		}
		// Sales requests use the same any-of-three-editions test as purchase requests above.
		permission="销售申请(默认版)";
		permissionId1=permission2permissionIdMap.get(permission);
		permissionId2=permission2permissionIdMap.get("销售申请(旗舰版)");
		permissionId3=permission2permissionIdMap.get("销售申请(简洁版)");
		if(!StringUtils.isEmpty(permissionId1)||!StringUtils.isEmpty(permissionId2)||!StringUtils.isEmpty(permissionId3)){
			p=permissionId2permissionMap.get(permissionId1);
			Permission p1=permissionId2permissionMap.get(permissionId2);
			Permission p2=permissionId2permissionMap.get(permissionId3);
			if(p!=null||p1!=null||p2!=null){
			mList.add(new AppEntity(6,"仓库管理", "销售申请", R.drawable.sales));
			}
		}
		permission="销售出库单";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "销售出库", R.drawable.sales));
			}
		}
		permission="销售订单列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "销售订单", R.drawable.sales));
			}
		}
		permission="销售退货列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "销售退货", R.drawable.return_sales));
			}
		}
		permission="销售退换列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "销售退换", R.drawable.change_sales));
			}
		}
		permission="产品调拨单列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "调拨订单", R.drawable.dispatch));
			}
		}
		permission="产品期初入库列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "期初订单", R.drawable.init_into_order));
			}
		}
		permission="产品批号调整单列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "批号调整订单", R.drawable.batchchange));
			}
		}
		permission="产品报损单列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "报损订单", R.drawable.loss_order));
			}
		}
		permission="产品报溢单列表";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "报溢订单", R.drawable.overflow_order));
			}
		}
		permission="我的盘点";
		permissionId2=permission2permissionIdMap.get(permission);
		if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(6,"仓库管理", "我的盘点", R.drawable.myinventory));
			}
		}
		sectionMap.put("仓库管理", 6);
		 permission="销售线索";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(7,"客户管理", "销售线索", R.drawable.saleslead));
			}
		 }
		 // The customer-list permission appears in the grid under the display name 我的客户, which is
		 // the name onItemClick matches.
		 permission="客户列表";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(7,"客户管理", "我的客户", R.drawable.crm));
			}
		 }
		 
			permission="今日跟进客户";
			permissionId2=permission2permissionIdMap.get(permission);
			if(!StringUtils.isEmpty(permissionId2)){
				p=permissionId2permissionMap.get(permissionId2);
				if(p!=null){
					mList.add(new AppEntity(7,"客户管理", "今日跟进客户", R.drawable.today_follow_customer));
				}
			}
		 
			permission="客户遗失预警";
			permissionId2=permission2permissionIdMap.get(permission);
			if(!StringUtils.isEmpty(permissionId2)){
				p=permissionId2permissionMap.get(permissionId2);
				if(p!=null){
					mList.add(new AppEntity(7,"客户管理", "遗失客户", R.drawable.loss_customer));
				}
			}
		sectionMap.put("客户管理", 7);
		 permission="我的资产";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(8,"资产管理", "我的资产", R.drawable.myassert));
			}
		 }
		 permission="资产申请";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(8,"资产管理", "资产领用", R.drawable.assert_request));
			}
		 }
		 permission="资产列表";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(8,"资产管理", "资产列表", R.drawable.assertlist));
			}
		 }
			sectionMap.put("资产管理", 8);
		 permission="会议预定";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(9,"会议管理", "会议申请", R.drawable.meeting));
			}
		 }
		 
		 // isflag marks that an entry was already added, so the fallback permission does not add it twice
		 permission="我参加的会议";
		 int isflag=0;
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){ 
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(9,"会议管理", "我的会议", R.drawable.mymeeting));
				isflag=1;
			}
			 
		 }
		 permission="我参加的会议";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){ 
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(9,"会议管理", "我的会议", R.drawable.mymeeting));
			}
			 
		 }
		sectionMap.put("会议管理", 9);
		
		
		 
		 permission="项目管理";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(10,"项目管理", "我的项目", R.drawable.myproject));
			}
		 }
		 permission="所有项目";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(10,"项目管理", "所有项目", R.drawable.project));
			}
		 }
		sectionMap.put("项目管理", 10);
		
		 permission="滞销产品分析";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(11,"统计分析", "滞销产品", R.drawable.unsalable_goods));
			}
		 }
		 // Each Top-10 entry uses a pair of permissions. The primary one adds the entry and sets
		 // isflag; the second adds the same entry only if isflag is still 0. isflag is reset
		 // before each pair. Example: a user holding only sales-by-customer gets nothing from the
		 // first block, isflag stays 0, and the second block adds 客户TOP10.
		 permission="客户创利Top10分析";
		 isflag=0;
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(11,"统计分析", "客户TOP10", R.drawable.customer_top10));
				isflag=1;
			}
		 }
		 permission="销售查询(按客户)";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(11,"统计分析", "客户TOP10", R.drawable.customer_top10));
			}
		 }
		 // The goods Top-10 pair: profit ranking first, then sales-by-goods as the alternative.
		 permission="商品利润top10";
		 isflag=0;
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(11,"统计分析", "商品TOP10", R.drawable.goods_top10));
				isflag=1;
			}
		 }
		 permission="销售查询(按商品)";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(11,"统计分析", "商品TOP10", R.drawable.goods_top10));
			}
		 }
		 // The supplier Top-10 pair: supplier ranking first, then supplier profit as the
		 // alternative.
		 permission="供应商TOP10";
		 isflag=0;
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(11,"统计分析", "供应商TOP10", R.drawable.supplier_top10));
				isflag=1;
			}
		 }
		 permission="供应商获利TOP10";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(11,"统计分析", "供应商TOP10", R.drawable.supplier_top10));
			}
		 }
		 // The salesperson Top-10 pair: sales ranking first, then sales profit as the alternative.
		 permission="好销售Top10分析";
		 isflag=0;
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(11,"统计分析", "业务员TOP10", R.drawable.salesperson_top10));
				isflag=1;
			}
		 }
		 permission="好销售利润Top10";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(11,"统计分析", "业务员TOP10", R.drawable.salesperson_top10));
			}
		 }
		 
		 
		sectionMap.put("统计分析", 11);
		
		// Four product-warning permissions form a chain. The first one the user holds adds the
		// 产品预警 entry and sets isflag, which skips the rest, so at most one such entry is added.
		permission="产品过期预警";
		 isflag=0;
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(12,"预警模块", "产品预警", R.drawable.goods_warning));
				isflag=1;
			}
		 }
		 permission="产品到期预警";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(12,"预警模块", "产品预警", R.drawable.goods_warning));
				isflag=1;
			}
		 }
		 permission="产品库存预警";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(12,"预警模块", "产品预警", R.drawable.goods_warning));
				isflag=1;
			}
		 }
		 permission="产品注册证效期预警";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(12,"预警模块", "产品预警", R.drawable.goods_warning));
			}
		 }
		 // The qualification warning pair: customer qualification first, then supplier
		 // qualification as the alternative.
		 permission="客户资质效期预警";
		 isflag=0;
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(12,"预警模块", "资质预警", R.drawable.qualification_warning));
				isflag=1;
			}
		 }
		 permission="供应商资质效期预警";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null&&isflag==0){
				mList.add(new AppEntity(12,"预警模块", "资质预警", R.drawable.qualification_warning));
			}
		 }
		 // The lost-customer warning has no isflag guard, so it adds its entry independently of
		 // the entries above.
		 permission="客户遗失预警";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(12,"预警模块", "客户遗失预警", R.drawable.losscustomer_warning));
			}
		 }
		 permission="今天跟进客户";
		 permissionId2=permission2permissionIdMap.get(permission);
		 if(!StringUtils.isEmpty(permissionId2)){
			p=permissionId2permissionMap.get(permissionId2);
			if(p!=null){
				mList.add(new AppEntity(12,"预警模块", "今日跟进客户", R.drawable.today_follow_customer));
			}
		 }
		sectionMap.put("预警模块", 12);
		// Receives the gridView field rather than appGridView as its grid argument.
		oaAdapter = new OAAdapter(getActivity(), mList ,this.gridView);
		appGridView.setAdapter(oaAdapter);
		// This fragment's onItemClick dispatches taps on the application grid.
		appGridView.setOnItemClickListener(this);
		
		// The banner is set up last; it relies on getView() and on COMMON_DATA.listAvert.
		initViewPager();
		
	}
	
	/**
	 * Creates the banner pager in code at full screen width and one fifth of that as height; a
	 * 1080-pixel-wide screen gives a 216-pixel-tall banner. It then builds the pages, dots and
	 * listener, and starts the ticker thread.
	 */
	private void initViewPager(){
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		rl_adv=(RelativeLayout) getView().findViewById(R.id.rl_adv);
		pagerLayout = (LinearLayout) getView().findViewById(R.id.view_pager_content);
		adViewPager = new ViewPager(getActivity());
		adViewPager.setLayoutParams(new ViewGroup.LayoutParams(metrics.widthPixels, metrics.widthPixels / 5));
		pagerLayout.addView(adViewPager);
		// Order matters: initPageAdapter creates and fills pageViews, and initCirclePoint sizes
		// imageViews from it. Calling them in the reverse order would dereference a null
		// pageViews.
		initPageAdapter();
		initCirclePoint();
		adViewPager.setAdapter(adapter);
		adViewPager.setOnPageChangeListener(new AdPageChangeListener());
		// The ticker loop posts the current index, then atomicOption advances it and sleeps three
		// seconds. With three adverts it posts 0, 1, 2, 0 and so on. It checks isRunning only at
		// the top of the loop, so after onDestroy it exits once its current sleep ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isRunning) {
					if (isContinue) {
						// The message's what field carries the page index. viewHandler calls
						// setCurrentItem on its own looper thread, not on this thread.
						viewHandler.sendEmptyMessage(atomicInteger.get());
						atomicOption();
					}
				}
			}
		}).start();
	}
	
	
    /**
     * Keeps the indicator dots and the auto-scroll index in step with the page the user lands on.
     */
    private final class AdPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            // Storing the selected page redirects the ticker. If the user swipes to page 2 during
            // a sleep, the next post is 2 itself, then 3 three seconds later. A page change caused
            // by the ticker stores the same index it just posted.
            atomicInteger.getAndSet(pos);
            // Every pass focuses the selected dot and unfocuses the dot at i when it is a
            // different one, so after the loop only the selected dot is focused.
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[pos].setBackgroundResource(R.drawable.point_focused);
                if (pos != i) {
                	imageViews[i].setBackgroundResource(R.drawable.point_unfocused);
                }
            }
        }
    }
    
    /**
     * Created without an explicit Looper, so it handles messages on the looper of the thread that
     * constructs the fragment; pager changes are applied there.
     */
    private final Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Checking isRunning keeps any message delivered after onDestroy from moving the
        	// pager.
        	if (isRunning)
        		adViewPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };
    
    // Advances the banner index, wrapping to the first page after the last one
    private void atomicOption() {
        // With three dots the index goes 2 to 3, which is above 2, so it resets to 0. With no
        // adverts the length is 0: the index goes to 1, which is above -1, and resets to 0.
        atomicInteger.incrementAndGet();
        if (atomicInteger.get() > imageViews.length - 1) {
            atomicInteger.getAndSet(0);
        }
        // The sleep sets the rotation interval and runs on the ticker thread. An interrupt is
        // swallowed, and the loop simply continues.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
    }
		
	/**
	 * Builds one ImageView per advert in COMMON_DATA.listAvert, or none, hiding the banner, when
	 * that list is null or empty. In that case the adapter has zero pages and no dots are drawn.
	 */
	private void initPageAdapter() {
		pageViews = new ArrayList<View>();
		if(COMMON_DATA.listAvert==null||COMMON_DATA.listAvert.size()==0){
			rl_adv.setVisibility(View.GONE);
		}else{
			 rl_adv.setVisibility(View.VISIBLE);
			 for (int i = 0; i <(COMMON_DATA.listAvert.size()); i++) {
				final Advert advert=COMMON_DATA.listAvert.get(i);
				final ImageView img1 = new ImageView(getActivity());
				// FIT_XY stretches each advert image to fill the fixed banner size, whatever the
				// image's own aspect ratio.
				img1.setScaleType(ImageView.ScaleType.FIT_XY);
				// The view id is the advert's index in the list.
				img1.setId(i);
				// A tap opens WebViewActivity with the advert's content and title as extras; no
				// url extra is passed here.
				img1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("content", advert.getContent());
				 		intent.putExtra("title", advert.getTitle());
						startActivity(intent);
					}
				});
				String imgUrl=advert.getPicUrl();
				// ImageLoader fills the view asynchronously. On failure it shows the vs5 drawable
				// instead; the start and complete callbacks do nothing.
				ImageLoader.getInstance().displayImage(imgUrl, img1,new SimpleImageLoadingListener() {

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						img1.setImageResource(R.drawable.vs5);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {}

					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {}
				});	
				pageViews.add(img1);
			}
		}
		// The adapter is built in both branches, so initViewPager always has one to set.
		adapter = new AdPageAdapter(pageViews);
	}
	
	/**
	 * Pager adapter over a fixed list of prebuilt views. Pages are added and removed as the same
	 * view objects, with no recycling.
	 */
	private final class AdPageAdapter extends PagerAdapter {
		
		private List<View> views = null;

		public AdPageAdapter(List<View> views) {
			this.views = views;
		}

		/**
		 * Removes the page's own view from the pager when the pager discards that position. It
		 * uses the View-based PagerAdapter overloads.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(views.get(arg1));
		}

		@Override
		public int getCount() {
			// The page count equals the number of adverts, and is zero when none were loaded.
			return views.size();
		}
		
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(views.get(arg1), 0);
			// The view itself serves as the page key, which isViewFromObject relies on.
			return views.get(arg1);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Because each key is its view, an identity comparison is enough to match them.
			return arg0 == arg1;
		}
	}
	
	

	
	/**
	 * Adds one 10-by-10-pixel dot per page to the viewGroup container, with the first dot focused
	 * to match page 0. The array length set here is the bound atomicOption wraps on.
	 */
	private void initCirclePoint() {
		ViewGroup group = (ViewGroup) getView().findViewById(R.id.viewGroup);
		imageViews = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			imageViews[i] = imageView;
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.point_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.point_unfocused);
			}
			group.addView(imageViews[i]);
		}
	}
		
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// Without a network connection, a toast is shown and no entry opens. The counter and
		// statistics grids do not perform this check.
		if (!CommonUtils.isNetWorkConnected(getActivity())) {
			Toast.makeText(getActivity(), R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		AppEntity app ;
		// Dispatch goes by the entry's display name. Native screens are started with a title
		// extra, and web screens open through SystemUtils.toActivity with a title and a path under
		// ChatSDK.getHttpOABaseUrl().
		app=mList.get(position);
		if(app.name.equals("内勤打卡")){
			Intent intent = new Intent(getActivity(), SignInActivity.class);
			intent.putExtra("title", "内勤打卡");
			startActivity(intent);
		}else if(app.name.equals("外勤签到")){
			Intent intent = new Intent(getActivity(), SignOutActivity.class);
			intent.putExtra("title", "外勤签到");
			startActivity(intent);
		}else if(app.name.equals("工作审批")){
			ChatSDK.Instance().setWaitTodoCount((long) 0);
			Intent intent = new Intent(getActivity(), WorkFlowActivity.class);
			intent.putExtra("title", "工作审批");
			startActivity(intent);
		}else if(app.name.equals("工作汇报")){
			Intent intent = new Intent(getActivity(), ReportActivity.class);
			intent.putExtra("title", "工作汇报");
			startActivity(intent);
		}else if(app.name.equals("公告")){
			Intent intent = new Intent(getActivity(), SimpleNoticeActivity.class);
			intent.putExtra("title", "公告");
			startActivity(intent);
		}else if(app.name.equals("邮箱")){
			// Same mail account setup as the counter grid's unread-mail entry: the account, mail
			// table and protocols are stored first, then MailActivity receives the address and
			// password.
			String userId = ChatSDK.getCurrentUser()+"@mx.corp.example";
			String password = ChatSDK.getCurrentPassword();
	 		
			Protocol  receiver=new Protocol("imap", "mx.corp.example", "143", false);
			Protocol  sender=new Protocol("smtp", "mx.corp.example", "25", false);
			
			Addresser addresser=new Addresser(userId, password,userId,true,receiver,sender);
			
			DBAddresser.getInstance().addAddresser(addresser);
			DBMail.getInstance().createTable(addresser);
			DBProtocol.getInstance(ChatSDK.Instance().getContext()).addProtocol(receiver);
			DBProtocol.getInstance(ChatSDK.Instance().getContext()).addProtocol(sender);
			
	 		Intent intent = new Intent(getActivity(), MailActivity.class);
	 		intent.putExtra("title", "邮箱");
	 		intent.putExtra("userId", userId);
	 		intent.putExtra("password", password);
	 		
			startActivity(intent);
		}else if(app.name.equals("网盘")){
			Intent intent = new Intent(getActivity(), NetDiskActivity.class);
			intent.putExtra("title", "网盘");
			startActivity(intent);
		}else if(app.name.equals("订单监管")){
			Intent intent = new Intent(getActivity(), AllOrderManageActivity.class);
			intent.putExtra("title", "订单监管");
			startActivity(intent);
		}else if(app.name.equals("日程管理")){
			Intent intent = new Intent(getActivity(), CalendarManageActivity.class);
			intent.putExtra("title", "日程管理");
			startActivity(intent);
		}else if(app.name.equals("险情上报")){
			Intent intent = new Intent(getActivity(), DangerReportActivity.class);
			intent.putExtra("title", "险情上报");
			startActivity(intent);
		}else if(app.name.equals("故障上报")){
			Intent intent = new Intent(getActivity(), BadReportActivity.class);
			intent.putExtra("title", "故障上报");
			startActivity(intent);
		}else if(app.name.equals("任务管理")){
			Intent intent = new Intent(getActivity(), TaskListActivity.class);
			intent.putExtra("title", "任务管理");
			startActivity(intent);
		}else if(app.name.equals("职称评定")){
			Intent intent = new Intent(getActivity(), PositionReviewActivity.class);
			intent.putExtra("title", "职称评定");
			startActivity(intent);
		}else if(app.name.equals("知识管理")){
			Intent intent = new Intent(getActivity(), KnowledgeSharedActivity.class);
			intent.putExtra("title", "知识管理");
			startActivity(intent);
		}else if(app.name.equals("盘点订单")){
			// Inventory, customer, meeting, project and asset entries open fixed paths that carry
			// no user id.
			SystemUtils.toActivity(getActivity(), "盘点订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/inventoryVerifyList");
			
		}else if(app.name.equals("我的盘点")){
			SystemUtils.toActivity(getActivity(), "我的盘点", ChatSDK.getHttpOABaseUrl()+"h5/erp/inventoryVerifyMyList");
			
		}else if(app.name.equals("我的客户")){
			SystemUtils.toActivity(getActivity(), "我的客户", ChatSDK.getHttpOABaseUrl()+"h5/crm/customerMyList");
		}else if(app.name.equals("所有客户")){
			SystemUtils.toActivity(getActivity(), "所有客户", ChatSDK.getHttpOABaseUrl()+"h5/crm/customerAllList");
		}else if(app.name.equals("销售线索")){
			SystemUtils.toActivity(getActivity(), "销售线索", ChatSDK.getHttpOABaseUrl()+"h5/crm/saleClueList");
		}else if(app.name.equals("会议申请")){
			SystemUtils.toActivity(getActivity(), "会议申请", ChatSDK.getHttpOABaseUrl()+"h5/oa/meetingRoomList");
		}else if(app.name.equals("我的会议")){
			SystemUtils.toActivity(getActivity(), "我的会议", ChatSDK.getHttpOABaseUrl()+"h5/oa/meetingList");
		}else if(app.name.equals("所有项目")){
			SystemUtils.toActivity(getActivity(), "所有项目", ChatSDK.getHttpOABaseUrl()+"h5/project/projectAllList");
		}else if(app.name.equals("我的项目")){
			SystemUtils.toActivity(getActivity(), "我的项目", ChatSDK.getHttpOABaseUrl()+"h5/project/projectList");
		}else if(app.name.equals("资产列表")){
			SystemUtils.toActivity(getActivity(), "资产列表", ChatSDK.getHttpOABaseUrl()+"h5/oa/assetsList");
		}else if(app.name.equals("资产领用")){
			SystemUtils.toActivity(getActivity(), "资产领用", ChatSDK.getHttpOABaseUrl()+"h5/oa/assetsUseList");
		}else if(app.name.equals("我的资产")){
			SystemUtils.toActivity(getActivity(), "我的资产", ChatSDK.getHttpOABaseUrl()+"h5/oa/assetsOwner");
		}else if(app.name.equals("我的订单")){
			SystemUtils.toActivity(getActivity(), "我的订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/orderList");
		}else if(app.name.equals("销售申请")){
			// Each path ending in ByUserId/ has the current user id appended, so the list shows
			// that user's documents.
			SystemUtils.toActivity(getActivity(), "销售申请单", ChatSDK.getHttpOABaseUrl()+"h5/erp/saleRequestOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("销售出库")){
			SystemUtils.toActivity(getActivity(), "销售出库单", ChatSDK.getHttpOABaseUrl()+"h5/erp/saleOutOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("销售订单")){
			SystemUtils.toActivity(getActivity(), "销售订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/saleOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("采购计划")){
			SystemUtils.toActivity(getActivity(), "采购计划", ChatSDK.getHttpOABaseUrl()+"h5/erp/purchasePlanOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("采购申请")){
			SystemUtils.toActivity(getActivity(), "采购申请单", ChatSDK.getHttpOABaseUrl()+"h5/erp/purchaseApplyOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("采购入库")){
			SystemUtils.toActivity(getActivity(), "采购入库单", ChatSDK.getHttpOABaseUrl()+"h5/erp/purchaseIntoOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("采购订单")){
			SystemUtils.toActivity(getActivity(), "采购订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/purchaseOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("调拨订单")){
			SystemUtils.toActivity(getActivity(), "调拨订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/dispatchOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("销售退换")){
			SystemUtils.toActivity(getActivity(), "销售退换", ChatSDK.getHttpOABaseUrl()+"h5/erp/saleChangeOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("销售退货")){
			SystemUtils.toActivity(getActivity(), "销售退货", ChatSDK.getHttpOABaseUrl()+"h5/erp/ssaleReturnOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("采购退货")){
			SystemUtils.toActivity(getActivity(), "采购退货", ChatSDK.getHttpOABaseUrl()+"h5/erp/purchaseReturnOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("报损订单")){
			SystemUtils.toActivity(getActivity(), "报损订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/reportLossOrderListByUserId/" + ChatSDK.getCurrentUser() );
		}else if(app.name.equals("报溢订单")){
			SystemUtils.toActivity(getActivity(), "报溢订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/overFlowOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("期初订单")){
			SystemUtils.toActivity(getActivity(), "期初订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/initIntoOrderListByUserId/" + ChatSDK.getCurrentUser());
		}else if(app.name.equals("批号调整订单")){
			SystemUtils.toActivity(getActivity(), "批号调整订单", ChatSDK.getHttpOABaseUrl()+"h5/erp/batchChangeOrderListByUserId/"+ ChatSDK.getCurrentUser());
		}else if(app.name.equals("工资条")){
			SystemUtils.toActivity(getActivity(), "工资条", ChatSDK.getHttpOABaseUrl()+"h5/oa/salarySheetList");
		}else if(app.name.equals("我的工资条")){
			SystemUtils.toActivity(getActivity(), "我的工资条", ChatSDK.getHttpOABaseUrl()+"h5/oa/salarySheetDetail");
		}else if(app.name.equals("短视频")){
			ShortVedio3Activity.start(getActivity(), 0);
		}else if(app.name.equals("长视频")){
			Intent intent = new Intent(getActivity(), PlayRemoteCacheVedioActivity.class);
			intent.putExtra("title", "长视频");
			startActivity(intent);
		}else if(app.name.equals("直播")){
			Intent intent = new Intent(getActivity(), OnliveActivity.class);
			intent.putExtra("title", "直播");
			intent.putExtra("ONLIVE_ID", "123");
			startActivity(intent);
		}else if(app.name.equals("产品预警")){
			SystemUtils.toActivity(getActivity(), "产品预警", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/goodsWarning");
		}else if(app.name.equals("资质预警")){
			SystemUtils.toActivity(getActivity(), "资质效期预警", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/certWarning");
		}else if(app.name.equals("遗失客户")){
			SystemUtils.toActivity(getActivity(), "遗失客户", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/customerWarning");
		}else if(app.name.equals("客户遗失预警")){
			SystemUtils.toActivity(getActivity(), "客户遗失预警", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/customerWarning");
		}else if(app.name.equals("今日跟进客户")){
			SystemUtils.toActivity(getActivity(), "今日跟进客户", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/todayFollowCustomer");
		}else if(app.name.equals("滞销产品")){
			SystemUtils.toActivity(getActivity(), "滞销产品", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/goUnmarketableGoodsTop20");
		}else if(app.name.equals("客户TOP10")){
			SystemUtils.toActivity(getActivity(), "客户TOP10", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/customerTopN");
		}else if(app.name.equals("商品TOP10")){
			SystemUtils.toActivity(getActivity(), "商品TOP10", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/goodsTopN");
		}else if(app.name.equals("供应商TOP10")){
			SystemUtils.toActivity(getActivity(), "供应商TOP10", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/supplierTopN");
		}else if(app.name.equals("业务员TOP10")){
			SystemUtils.toActivity(getActivity(), "业务员TOP10", ChatSDK.getHttpOABaseUrl()+"h5/bigdata/salesmanTopN");
		}else if(app.name.equals("厂商")){
			SystemUtils.toActivity(getActivity(), "厂商", ChatSDK.getHttpOABaseUrl()+"h5/erp/factoryList");
		}else if(app.name.equals("产品列表")){
			SystemUtils.toActivity(getActivity(), "产品列表", ChatSDK.getHttpOABaseUrl()+"h5/erp/productList");
		}else if(app.name.equals("供应商")){
			SystemUtils.toActivity(getActivity(), "供应商", ChatSDK.getHttpOABaseUrl()+"h5/erp/supplierList");
		}else if(app.name.equals("仓库列表")){
			SystemUtils.toActivity(getActivity(), "仓库列表", ChatSDK.getHttpOABaseUrl()+"h5/erp/wareList");
		}else if(app.name.equals("生产计划列表")){
			SystemUtils.toActivity(getActivity(), "生产计划列表", ChatSDK.getHttpOABaseUrl()+"h5/erp/productPlanListByUserId/" + ChatSDK.getCurrentUser());
		}
		else{
			Toast.makeText(getActivity(), "暂时不支持该应用,请在电脑端查看", Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Only forwards to the superclass; hiding the tab does not pause the banner ticker.
		super.onHiddenChanged(hidden);
	}
	
	
	
	@Override
	public void onDestroy() {
		// Clearing the flag ends the ticker loop and makes handleMessage ignore late messages.
		// Removing the queued messages drops any page changes still pending.
		isRunning = false;
		viewHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Saving the conflict flag makes onActivityCreated skip all setup when the fragment is
	    // recreated. The cast requires the host activity to be a MainActivity.
	    if (((MainActivity)getActivity()).isConflict) {
	        outState.putBoolean("isConflict", true);
	    }
	    super.onSaveInstanceState(outState);
	}
	
	@Override  
    public void onResume() {  
        super.onResume();  
        // Both counts refresh on every resume, so totals that changed in COMMON_DATA while another
        // screen was showing appear when the tab returns.
        refreshStatCount();
        refreshTodoCount();
    } 
	
	/**
	 * Copies pending totals from COMMON_DATA into the counter entries by display name. It returns
	 * early when the map is null (setup was skipped) or empty (the user holds no counter
	 * permission). The work runs through runOnUiThread, so getActivity() must be non-null when
	 * this is called.
	 */
	public void refreshTodoCount(){
		// The field is copied to a final local so that the Runnable can capture it.
		final Map<String, AppEntity>  map=mapCountList;
		if(map!=null&&map.size()>0){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each lookup uses a name created in onActivityCreated; names the user has no
					// permission for return null and are skipped.
					AppEntity ae=map.get("待我审批");
					if(ae!=null){
						ae.count=COMMON_DATA.todoTotalCount;
					}
					ae=map.get("抄送我的");
					if(ae!=null){
						ae.count=COMMON_DATA.copytoTotalCount;
					}
					ae=map.get("未读邮件");
					if(ae!=null){
						ae.count=COMMON_DATA.mailTotalCount;
					}
					ae=map.get("未办任务");
					if(ae!=null){
						ae.count=COMMON_DATA.todoWorkTaskCount;
					}
					ae=map.get("未办日程");
					if(ae!=null){
						ae.count=COMMON_DATA.todoCalendarCount;
					}
					ae=map.get("工作报告");
					if(ae!=null){
						ae.count=COMMON_DATA.workReportCount;
					}
					// The adapter is notified once, after all six counts are set.
					countAdapter.notifyDataSetChanged();
				}
			});
		}
		
	}
	
	
	/**
	 * Copies today's figures from COMMON_DATA into the statistics entries found by name. Sales and
	 * purchase entries get three values each; customer entries get two.
	 */
	public void refreshStatCount(){
		final Map<String, AppEntity>  map=mapStatList;
		if(map!=null&&map.size()>0){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The company-wide and personal variants read separate COMMON_DATA totals.
					// Only one variant per category exists in the map, so the other lookup returns
					// null.
					AppEntity ae=map.get("今日销售情况");
					if(ae!=null){
						ae.count1 = COMMON_DATA.totalPrice2Sales;
						ae.count2 = COMMON_DATA.totalPayment2Sales;
						ae.count3 = COMMON_DATA.totalInvoice2Sales;
					}

					ae=map.get("今日销售情况(我)");
					if(ae!=null){
						ae.count1 = COMMON_DATA.myTotalPrice2Sales;
						ae.count2 = COMMON_DATA.myTotalPayment2Sales;
						ae.count3 = COMMON_DATA.myTotalInvoice2Sales;
					}

					ae=map.get("今日采购情况");
					if(ae!=null){
						ae.count1 = COMMON_DATA.totalPrice2Purchases;
						ae.count2 = COMMON_DATA.totalPayment2Purchases;
						ae.count3 = COMMON_DATA.totalInvoice2Purchases;
					}

					ae=map.get("今日采购情况(我)");
					if(ae!=null){
						ae.count1 = COMMON_DATA.myTotalPrice2Purchases;
						ae.count2 = COMMON_DATA.myTotalPayment2Purchases;
						ae.count3 = COMMON_DATA.myTotalInvoice2Purchases;
					}

					ae=map.get("今日客户情况");
					if(ae!=null){
						ae.count1 = COMMON_DATA.allCustomerCount;
						ae.count2 = COMMON_DATA.allNewCustomerCount;
					}

					ae=map.get("今日客户情况(我)");
					if(ae!=null){
						ae.count1 = COMMON_DATA.myCustomerCount;
						ae.count2 = COMMON_DATA.myNewCustomerCount;
					}

					statAdapter.notifyDataSetChanged();
				}
			});
		}
		
	}

	@Override
	public void onClick(View v) {
		// Only the settings button is wired to this listener; it opens the settings management
		// screen through the host activity.
		switch (v.getId()) {
		case R.id.btn_setting:
			Intent intent = new Intent(getActivity(), SettingManageActivity.class);
			getActivity().startActivity(intent);
			break;
		}
	}
}
