/*
 * Shows one mail account's folders and messages. onCreate logs in on a background thread behind a
 * cancelable progress dialog, and only on success builds the drawer, fills the shared
 * DrameRoApplication.inbox from the database and asks a fresh ReceiveUtils to fetch a page from
 * the server. Fetch results come back as messages to the handler, which updates footers, the
 * loading flag and the unread count. Before each new fetch, isLeave is set on the previous
 * ReceiveUtils and that object is replaced, while isLoadingMail keeps a pull or a load-more from
 * starting while another fetch runs. Drawer clicks, swipe menus, long-press selection and deletion
 * work on DrameRoApplication.inbox and write mail type changes through DBMail.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.adapter.mail.MailAdapter;
import com.cytenix.chatoa4government.adapter.mail.swipemenulistview.SwipeMenu;
import com.cytenix.chatoa4government.adapter.mail.swipemenulistview.SwipeMenuCreator;
import com.cytenix.chatoa4government.adapter.mail.swipemenulistview.SwipeMenuListView;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.utils.StringManager;
import com.cytenix.chatoa4government.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is its own click listener for the title-bar buttons registered in onCreate; drawer
 * items, list rows and swipe menus get their own anonymous listeners once login succeeds.
 */
public class MailActivity extends BaseActivity implements View.OnClickListener{

	TextView mTvCenterTitle;
	TextView mTvCenterTitleUnread;
	TextView mTvCenterTitleSelected;
	TextView mTvRightTitleSelectedAll;
	ImageView mImgvRightTitlePlus;
	ImageView mImgvCenterTitleDown;
	ImageView mImgvLeftTitleBack;
	DrawerLayout mDrawaerLayout;
	RelativeLayout mRlTitleInbox;
	RelativeLayout mRlTitleFolder;
	RelativeLayout mRlTitleSelecting;
	RelativeLayout mRlDrawerInboxItem;
	RelativeLayout mRlDrawerDraftItem;
	RelativeLayout mRlCenterTitleInbox;
	RelativeLayout mRlLoading;

	RelativeLayout mRlDrawerMailoutItem;
	RelativeLayout mRlDrawerSendItem;
	RelativeLayout mRlDrawerMaildeleteItem;
	LinearLayout llFolder;
	TextView mTvInboxCount;
	TextView mTvDraftCount;
	TextView mTvSendCount;
	TextView mTvOutCount;
	TextView mTvDeleteCount;
	View line0;
	View line1;
	View line2;
	View line3;
	View line4;
	public SwipeMenuListView lvMails;
	public ListView lvDrawer;
	ImageView ivDrawerSpam;
	/**
	 * Set while a server fetch is running and cleared by the handler; the refresh and load-more
	 * listeners only start a fetch when it is false.
	 */
	boolean isLoadingMail = false;
	public MailAdapter mailAdapter;
	/**
	 * Static, so it is shared by every instance; onCreate resets it to false after login, and the
	 * row click listener branches on it.
	 */
	public static boolean isSelecting = false;
	/**
	 * Number of mails ticked in selection mode; it is compared with the list size to decide
	 * between the select-all and cancel-select-all labels.
	 */
	public int count=0;
	View[] lines;
	TextView lv_empty;
	public String lastLoginAccount;
	/**
	 * Becomes true only after login succeeds and the list is set up; until then the inbox title
	 * shows a toast instead of its popup.
	 */
	public boolean isSuc = false;
	/**
	 * Cleared when the progress dialog is cancelled, so a login result that arrives later neither
	 * dismisses the dialog nor touches the finished activity.
	 */
	private boolean  progressShow ;
	//邮箱文件夹类型
	public static int mailFolderType = 0;
	TextView tvDrawerSpam;
	/**
	 * itemimgs, itemimgsselected and items are parallel arrays, so index i of each belongs to the
	 * same drawer entry.
	 */
	int [] itemimgs ;
	int [] itemimgsselected ;
	RelativeLayout [] items ;
	
	RelativeLayout mRlDrawerSpamItem;
	TextView tvDrawerSpamCount;
	public static final int INBOX_TYPE_ALL = 0;
	public static final int INBOX_TYPE_UNREAD = 1;
	public static final int INBOX_TYPE_ATTCH = 2;

	/**
	 * Filter of the inbox view; unread counts and refresh/load are only restored when the inbox
	 * shows INBOX_TYPE_ALL.
	 */
	public static int inboxType=INBOX_TYPE_ALL;

	LinearLayout llDrawerSpam;
	public static final int RESULTCODE_MAILDETAILS = 1;
	public static final int RESULTCODE_WRITEMAIL = 2;

	/**
	 * Message codes for handler: GETMAIL_DB follows a database load, GETMAIL_BOTTOM and
	 * GETMAIL_TOP follow the older-page and newer-mail server fetches.
	 */
	public static final int GETMAIL_DB =0;
	public static final int GETMAIL_BOTTOM =1;
	public static final int GETMAIL_TOP =2;

	/**
	 * The fetch in progress; it is replaced for every fetch, after isLeave has been set on the old
	 * one.
	 */
	public ReceiveUtils receiveUtils;
	/**
	 * Created in a field initializer, so it is bound to the main thread's looper and its cases may
	 * touch views directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case  GETMAIL_DB:
					// After the database rows are shown, the server fetch is started from here.
					mailAdapter.notifyDataSetChanged();
					getInboxMailService();
					break;
				case  GETMAIL_BOTTOM:
					// The page of mails just fetched; a page shorter than the requested 20 means
					// there are no older mails, so 12 mails shows footer 2 and 20 mails shows
					// footer 3.
					ArrayList<Mail> lastinbox = (ArrayList<Mail>) msg.obj;
					// The footer is left alone once isLeave is set on the current fetch, as
					// onPause does.
					if(receiveUtils != null && !receiveUtils.isLeave){
						//已经获取全部邮件
						if (lastinbox.size() < 20) {
							lvMails.showFooter(2);
						} else {
							lvMails.showFooter(3);
						}
					}
					mRlLoading.setVisibility(View.GONE);
					isLoadingMail = false;
					mailAdapter.notifyDataSetChanged();
					lvMails.onLoadComplete();
					setInboxUnreadCount();
					break;

				case  GETMAIL_TOP:
					// A fetch for newer mail says nothing about the end of the list, so the footer
					// always goes back to state 3 here.
					lvMails.showFooter(3);
					lvMails.onRefreshComplete();
					isLoadingMail = false;
					mRlLoading.setVisibility(View.GONE);
					mailAdapter.notifyDataSetChanged();
					setInboxUnreadCount();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_activity_mail);
		mTvCenterTitle = (TextView) findViewById(R.id.tv_center_title);
		mTvCenterTitleUnread = (TextView) findViewById(R.id.tv_center_title_unread);
		mImgvRightTitlePlus = (ImageView) findViewById(R.id.img_right_title_plus);
		mImgvCenterTitleDown = (ImageView) findViewById(R.id.imgv_center_title_down);
		mImgvLeftTitleBack = (ImageView) findViewById(R.id.img_left_title_back);
		mTvCenterTitleSelected = (TextView) findViewById(R.id.tv_center_title_selected);
		mTvRightTitleSelectedAll = (TextView) findViewById(R.id.tv_right_title_selectedall);
		mRlTitleInbox = (RelativeLayout) findViewById(R.id.rl_title_inbox);
		mRlTitleFolder = (RelativeLayout) findViewById(R.id.rl_title_folder);
		mRlTitleSelecting = (RelativeLayout) findViewById(R.id.rl_title_selecting);
		
		mDrawaerLayout = (DrawerLayout) findViewById(R.id.drawaerLayout);
		mRlDrawerInboxItem = (RelativeLayout) findViewById(R.id.rl_drawer_inbox_item);
		mRlDrawerDraftItem = (RelativeLayout) findViewById(R.id.rl_drawer_draft_item);
		mRlCenterTitleInbox = (RelativeLayout) findViewById(R.id.rl_center_title_inbox);
		mRlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		
		mRlDrawerMailoutItem = (RelativeLayout) findViewById(R.id.rl_drawer_mailout_item);
		mRlDrawerSendItem = (RelativeLayout) findViewById(R.id.rl_drawer_send_item);
		mRlDrawerMaildeleteItem = (RelativeLayout) findViewById(R.id.rl_drawer_maildelete_item);
		llFolder = (LinearLayout) findViewById(R.id.ll_folder_fragment_mail);
		mTvInboxCount = (TextView) findViewById(R.id.tv_drawer_inbox_count);
		mTvDraftCount = (TextView) findViewById(R.id.tv_drawer_draft_count);
		mTvSendCount = (TextView) findViewById(R.id.tv_drawer_send_count);
		mTvOutCount = (TextView) findViewById(R.id.tv_drawer_mailout_count);
		mTvDeleteCount = (TextView) findViewById(R.id.tv_drawer_maildelete_count);

		tvDrawerSpamCount = (TextView) findViewById(R.id.tv_drawer_spam_count);
		lvDrawer = (ListView) findViewById(R.id.lv_drawer_inbox_item);
		lvMails = (SwipeMenuListView) findViewById(R.id.lv_mails);
		ivDrawerSpam = (ImageView) findViewById(R.id.iv_drawer_spam);
		tvDrawerSpam = (TextView) findViewById(R.id.tv_add_mail_account);
		llDrawerSpam = (LinearLayout) findViewById(R.id.ll_drawer_spam);
		mRlDrawerSpamItem = (RelativeLayout) findViewById(R.id.rl_drawer_spam_item);
		
		line0 = findViewById(R.id.line0_fragment_mail);
		line1 = findViewById(R.id.line1_fragment_mail);
		line2 = findViewById(R.id.line2_fragment_mail);
		line3 = findViewById(R.id.line3_fragment_mail);
		line4 = findViewById(R.id.line4_fragment_mail);
		
		lv_empty = (TextView) findViewById(R.id.lv_empty);
		
		findViewById(R.id.img_left_title_inbox).setOnClickListener(this);
		findViewById(R.id.rl_center_title_inbox).setOnClickListener(this);
		findViewById(R.id.img_right_title_plus).setOnClickListener(this);
		findViewById(R.id.img_left_title_back).setOnClickListener(this);
		findViewById(R.id.tv_right_title_selectedall).setOnClickListener(this);
		findViewById(R.id.img_left_title_drawer).setOnClickListener(this);
		// The credentials come from the launching intent's extras "userId" and "password".
		final String userId = getIntent().getStringExtra("userId");
		final String password = getIntent().getStringExtra("password");
		// The account is kept on the application object. The database and fetch helpers read
		// DrameRoApplication.addresser.account from there.
		DrameRoApplication.addresser = new Addresser(userId, password);
		// Must be true before the dialog can be cancelled, because the cancel listener clears it
		// and the login callbacks check it.
		progressShow = true;
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				progressShow = false;
				finish();

			}
		});
		pd.setMessage("正在加载中...");
		pd.show();
		// Login runs off the main thread, and each outcome is handed back with runOnUiThread
		// because it dismisses the dialog and touches views.
		new Thread(){
			public void run() {
				super.run();
				final Boolean logined  = LoginUtils.loginPOP3orIMAP(MailActivity.this, userId,password,DrameRoApplication.addresser);
				if (!logined) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A cancelled dialog has already finished the activity, so the late
							// result is dropped.
							if (!progressShow) {
								return;
							}
							if (pd != null) {
								pd.dismiss();
							}

							// A failed login closes the screen rather than showing an empty
							// mailbox.
							finish();
						}
					});
				} else{
					//连接成功
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!progressShow) {
								return;
							}
							if (pd != null) {
								pd.dismiss();
							}
							// initData must run before the list is set up, because setDrawerItemBg
							// and the drawer listeners need the arrays it builds; isSuc is set
							// last so the title popup waits for the whole setup.
							initData();
							isSelecting = false;
							//初始化lvMails和加载下方邮件
							setlvMailsAndLoaddownMails();
							isSuc = true;
						}
					});
				}
			};
		}.start();
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// Makes the folder layout visible again whenever the screen returns to the foreground.
		llFolder.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//断开receive的与主线程耦合
		if(receiveUtils!= null){
			// Marks the running fetch as left, and the handler then skips its footer update for
			// that fetch.
			receiveUtils.isLeave = true;
		}
		
		lvMails.showFooter(3);
	}
	public void initData() {
		// getDrawerItemBgResouce must come first: setDrawerItemBg(0) and
		// setDrawerItemClickListener both read the items array it fills.
		getDrawerItemBgResouce();
		setDrawerItemBg(0);
		setFolderMailCount();
		setDrawerItemClickListener();	

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left_title_inbox:
			mDrawaerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.rl_center_title_inbox:
			// The inbox title popup depends on login and the drawer counts, so it is refused with
			// a toast until isSuc is true.
			if(isSuc){
			PopupUtils.showPopupWindowTitle(MailActivity.this,mImgvCenterTitleDown,mTvInboxCount,mTvCenterTitleUnread);
			}else {
				ToastUtil.longShow("正在登录中,请稍后再试");
			}
			break;
		case R.id.img_right_title_plus:
			PopupUtils.showPopupWindowPlus(MailActivity.this, mImgvRightTitlePlus);
			break;
		case R.id.img_left_title_back:
			cancelSelectMail();
			break;
		case R.id.tv_right_title_selectedall:
			// The current label decides the direction: select-all ticks every mail and sets count
			// to the list size, the other label clears them and sets count to 0, then the label
			// and title are redrawn from count.
			if (StringManager.getStringByTv(mTvRightTitleSelectedAll).equals(StringManager.getString(R.string.select_all))) {
				for (int i = 0; i < DrameRoApplication.inbox.size(); i++) {
					if (!DrameRoApplication.inbox.get(i).isSelected) {
						DrameRoApplication.inbox.get(i).isSelected = true;
					}
				}
				count = DrameRoApplication.inbox.size();
			} else {
				for (int i = 0; i < DrameRoApplication.inbox.size(); i++) {
					if (DrameRoApplication.inbox.get(i).isSelected) {
						DrameRoApplication.inbox.get(i).isSelected = false;
					}
				}
				count = 0;
			}
			setmTvCenterTitleSelectedText();			
			mailAdapter.notifyDataSetChanged();
			break;

		case R.id.img_left_title_drawer:
			mDrawaerLayout.closeDrawer(Gravity.LEFT);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置drawerItem的Listener
	 */
	private void setDrawerItemClickListener() {
		
		final List<RelativeLayout> itemsList = Arrays.asList(items);
		for (int i = 0; i < itemsList.size(); i++) {
			itemsList.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// indexOf finds which drawer item was tapped, since one listener pattern
					// serves all six items.
					int position = itemsList.indexOf(v);
					setDrawerItemBg(position);	
					DrameRoApplication.inbox.clear();
					lvMails.showFooter(3);
					lvMails.goneHeader();
					// The inbox reloads from the database and then the server, while any other
					// folder is read from the database only, with pull-to-refresh and load-more
					// turned off.
					if(position==0){
						getInboxMail();
						inboxType = INBOX_TYPE_ALL;
					} else {
						//其它文件夹只从数据库读取，关闭刷新和加载更多
						lvMails.updataEnable = false;
						lvMails.loadEnable = false;
						DrameRoApplication.inbox.addAll(DBMail.getInstance().getFolderMail(DrameRoApplication.addresser.account,position));
					} 				
					mailAdapter.notifyDataSetChanged();					
				}
			});			
		}
	}

	/**
	 * Draft, sent and spam counts come from DBMail.getCount with folder numbers 1, 2 and 5,
	 * matching those items' indexes; nothing is updated when no account is set.
	 */
	public void setFolderMailCount() {
		if(DrameRoApplication.addresser != null){
			setInboxUnreadCount();
			mTvDraftCount.setText(StringManager.getCountStr(DBMail.getInstance().getCount(DrameRoApplication.addresser.account,1)));
			mTvSendCount.setText(StringManager.getCountStr(DBMail.getInstance().getCount(DrameRoApplication.addresser.account, 2)));
			tvDrawerSpamCount.setText(StringManager.getCountStr(DBMail.getInstance().getCount(DrameRoApplication.addresser.account,5)));
		}
	}

	/**
	 * 加载drawerLayout item的背景和ImageView资源
	 */
	private void getDrawerItemBgResouce() {
		lines = new View[] { line0, line1, line2, line3, line4};
		items  = new RelativeLayout[]{mRlDrawerInboxItem,mRlDrawerDraftItem,mRlDrawerSendItem,mRlDrawerMailoutItem,mRlDrawerMaildeleteItem,mRlDrawerSpamItem};
		
		itemimgs  = new int[]{R.drawable.mail_inbox,R.drawable.mail_draft,R.drawable.mail_send,R.drawable.mail_out,R.drawable.mail_deleted,R.drawable.mail_spam};
		itemimgsselected = new int[]{R.drawable.mail_inbox_selected,R.drawable.mail_draft_selected,R.drawable.mail_send_select,R.drawable.mail_out_selected,R.drawable.mail_deleted_selected,		R.drawable.mail_spam_selected};
	}
	
	/**
	 * 设置Drawer中Item的图标变色，名字变色。和下面不同样式的线要糊掉
	 * @param position
	 */
	private void setDrawerItemBg(int position) {
		mailFolderType = position;
		for (int i = 0; i < items.length; i++) {
			LinearLayout fl = (LinearLayout) items[i].getChildAt(1);
			RelativeLayout rl = (RelativeLayout) fl.getChildAt(0);
			ImageView imageView = (ImageView) items[i].getChildAt(0);
			if(i==position ) {
				//对应的内容区域背景颜色
				imageView.setImageResource(itemimgsselected[i]);
				imageView.setBackgroundColor(getResources().getColor(R.color.backgroundselecteditem));
				fl.setBackgroundColor(getResources().getColor(R.color.backgroundselecteditem));
				((TextView)rl.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_tv_blue));
				((TextView)rl.getChildAt(1)).setTextColor(getResources().getColor(R.color.text_tv_blue));
				// The selected folder's name becomes the screen title.
				mTvCenterTitle.setText(((TextView)rl.getChildAt(0)).getText()); 
			} else {
				imageView.setImageResource(itemimgs[i]);
				//其它内容区域背景颜色
				imageView.setBackgroundColor(getResources().getColor(R.color.background));
				fl.setBackgroundColor(getResources().getColor(R.color.background));
				//非选中项目
				((TextView)rl.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_tv_normal));
				((TextView) rl.getChildAt(1)).setTextColor(getResources().getColor(R.color.text_tv_grey));
			}

			// This depends only on position, so each pass gives the same result: the inbox title
			// shows the unread count and opens the popup, while other folders get an empty,
			// non-clickable title.
			if(position == 0 ){
				mTvCenterTitleUnread.setText(StringManager.getStringByTv(mTvInboxCount));
				mRlCenterTitleInbox.setClickable(true);
				mImgvCenterTitleDown.setVisibility(View.VISIBLE);
			} else {
				mTvCenterTitleUnread.setText("");
				mRlCenterTitleInbox.setClickable(false);
				mImgvCenterTitleDown.setVisibility(View.INVISIBLE);
			}
		} 

		//恢复所有显示
		for(int i=0; i< lines.length; i++){
			lines[i].setVisibility(View.VISIBLE);
		}
		//当前文件夹及其上方文件夹的segment糊掉。
		if (position == 0) {
			lines[position].setVisibility(View.INVISIBLE);
		} else 	if (position == 5) {
			lines[position - 1].setVisibility(View.INVISIBLE);
		} else {
			lines[position].setVisibility(View.INVISIBLE);
			lines[position - 1].setVisibility(View.INVISIBLE);
		} 

		mDrawaerLayout.closeDrawers();
	}

	/**
	 * Turns refresh and load-more back on, which other folders and selection mode switch off.
	 */
	public void getInboxMail() {
		//先从数据库中选取数据
		lvMails.updataEnable = true;
		lvMails.loadEnable = true;
		new Thread(){
			public void run() {
				super.run();
				// This reads the database off the main thread and fills the shared list on the main
				// thread, telling the adapter at once so no layout sees the list changed unannounced;
				// then GETMAIL_DB asks the handler to start the server fetch.
				final List<Mail> mails = DBMail.getInstance().selectInbox(DrameRoApplication.addresser);
				// handler.post runs the list update on the main thread, where the adapter may be
				// told about it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						DrameRoApplication.inbox.clear();
						DrameRoApplication.inbox.addAll(mails);
						mailAdapter.notifyDataSetChanged();
						handler.sendEmptyMessage(GETMAIL_DB);
					}
				});
			}
		}.start();
	}

	/**
	 * 通过server服务获取收件箱最新邮件
	 */
	public void getInboxMailService(){
		isLoadingMail = false;
		isLoadingMail = true;
		// The previous fetch is marked as left before it is replaced by a new ReceiveUtils.
		if(receiveUtils != null){
			receiveUtils.isLeave = true;
		}
		receiveUtils = new ReceiveUtils();
		if(DrameRoApplication.inbox.size() ==0){
			mRlLoading.setVisibility(View.VISIBLE);
			receiveUtils.getPageMailBottom(DrameRoApplication.addresser,20, null, handler);	
		}else {
			receiveUtils.getPageMailTop(DrameRoApplication.addresser,handler);
		}
	}

	/**
	 * 初始化lvMails,并加载邮件
	 */
	private void setlvMailsAndLoaddownMails() {
		// lv_empty is shown by the ListView whenever the adapter has no rows.
		lvMails.setEmptyView(lv_empty);
		isLoadingMail = false;
		// Cached mail is shown first. The adapter is built on this exact list object, so other
		// code must clear and refill DrameRoApplication.inbox rather than replace it.
		DrameRoApplication.inbox = DBMail.getInstance().selectInbox(DrameRoApplication.addresser);
		mailAdapter = new MailAdapter(MailActivity.this,DrameRoApplication.inbox,lvMails);
		lvMails.setAdapter(mailAdapter);
		lvMails.updataEnable = true;
		lvMails.loadEnable = true;
		// isLoadingMail was set false just above, so the first fetch always starts here, choosing
		// the same empty-or-not branch as getInboxMailService.
		if(!isLoadingMail){				
			isLoadingMail = true;
			if( receiveUtils!= null){
				//断开之前线程的耦合
				receiveUtils.isLeave = true;
			}			
			receiveUtils = new ReceiveUtils();
			if(DrameRoApplication.inbox.size() == 0 ){
				mRlLoading.setVisibility(View.VISIBLE);
				lvMails.showFooter(3);
				receiveUtils.getPageMailBottom(DrameRoApplication.addresser,20, null, handler);
			}else {
				receiveUtils.getPageMailTop(DrameRoApplication.addresser, handler);
			}
		}		
		// Pull-to-refresh asks for newer mail; while another fetch runs it just ends the pull
		// gesture.
		lvMails.setOnRefreshListener(new SwipeMenuListView.OnRefreshListener() {
			@Override					
			public void onRefresh() {
				if (!isLoadingMail) {
					isLoadingMail = true;
					if( receiveUtils!= null){
						//断开之前线程的耦合
						receiveUtils.isLeave = true;
					}		
					receiveUtils = new ReceiveUtils();
					receiveUtils.getPageMailTop(DrameRoApplication.addresser,handler);
				}else {
					lvMails.onRefreshComplete();
				}
			}
		});
		
		// Load-more shows footer 1 at once, then fetches 20 mails anchored on the last mail in the
		// list; while busy it only ends the load state.
		lvMails.setOnLoadListener(new SwipeMenuListView.OnLoadListener() {
			@Override
			public void onLoad() {	

				lvMails.showFooter(1);
				if (!isLoadingMail) {
					isLoadingMail = true;
					if(receiveUtils != null){
						receiveUtils.isLeave = true;
					}
					receiveUtils = new ReceiveUtils();
						receiveUtils.getPageMailBottom(DrameRoApplication.addresser,20,DrameRoApplication.inbox.get(DrameRoApplication.inbox.size()-1), handler);
				} else {
					lvMails.onLoadComplete();
				}
			}				
		});
		lvMails.setOnTitleClickListener(new SwipeMenuListView.OnTitleClickListener() {
			@Override
			public void onTitleClick(View v) {
				switch (v.getId()) {
				case R.id.lv_left:
					// Marks every unseen mail in the list as seen and writes each one to the
					// database, but only when the adapter reports it is clickable; the counts are
					// refreshed either way.
					if(mailAdapter.isClickable()){
						for (int i = 0 ; i < DrameRoApplication.inbox.size(); i++) {
							Mail mail = DrameRoApplication.inbox.get(i);
							if (!mail.isSeen) {
								mail.isSeen = true;
								DBMail.getInstance().updateMailRead(DrameRoApplication.addresser,mail);
							} 
						}
					}
					mailAdapter.notifyDataSetChanged();
					setFolderMailCount();
					break;
				case R.id.lv_right:
					intoSelectMail();
					break;
				default:
					break;
				}				
			}
		});
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator(MailActivity.this);		
		// set creator
		lvMails.setMenuCreator(creator);
		// listener item click event
		lvMails.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			// Swipe button 0 opens the more popup for the row, button 1 deletes it.
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					PopupUtils.showPopupWindowMailMore(MailActivity.this,position,mailAdapter);
					break;
				case 1:					
					// The mail leaves the shared list before deleteMail changes its database row,
					// so the adapter and counts are refreshed only afterwards.
					Mail mail = DrameRoApplication.inbox.remove(position);
					deleteMail(mail);//未读已读都删除					
					mailAdapter.notifyDataSetChanged();
					setFolderMailCount();
					break;
				default:
					break;
				}
			}
		});
		// 长按进入选择模式
		lvMails.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// A long press only enters selection mode; returning false leaves the event
			// unconsumed.
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				intoSelectMail();
				return false;
			}
		});

		// Row positions include the list's header row, so inbox index is position minus 1: tapping
		// position 3 uses mail 2.
		lvMails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(isSelecting){
					CheckBox cb = (CheckBox) view.findViewById(R.id.cb_item_mail);
					Mail mail = DrameRoApplication.inbox.get(position -1);					
					// In selection mode a tap flips the row's checkbox, copies it to the mail and
					// moves count by one, then the title and select-all label are redrawn.
					cb.setChecked(!cb.isChecked());
					mail.isSelected = cb.isChecked();
					if(mail.isSelected){
						count ++;
					}else {
						count --;
					}
					setmTvCenterTitleSelectedText();
				}else{
					//判断草稿箱和已发送改到写信页面进行
					if(mailFolderType == 1
						|| mailFolderType == 2){
						Intent intent = new Intent(MailActivity.this,WriteMailActivity.class);
						//去掉头部的SwipeMenuListView头部一行
						intent.putExtra("position", position-1);
						startActivityForResult(intent, RESULTCODE_WRITEMAIL);
					}else{
						//其他箱子进入详细邮件
						Intent intent = new Intent(MailActivity.this,MailDetailsActivity.class);
						//去掉头部的SwipeMenuListView头部一行
						intent.putExtra("position", position-1);
						intent.putExtra("isFromMain",true);
						startActivityForResult(intent, RESULTCODE_MAILDETAILS);
					}
				}			
			}				
		});
	}
	
	/**
	 * Handles a mail deleted from the deleted (4) or spam (5) folder, keeping type 7 as the latest
	 * and type 6 as the earliest boundary mail by sendDate parsed as a long. Example with latest
	 * 500 and earliest 100: a mail sent at 600 goes to updataExtremeDeleteMail with 7, one at 300
	 * is deleted outright, and one at 50 goes there with 6. A mail exactly at 500 is not newer, so
	 * it is deleted too.
	 */
	private void setExtremeDeleteMail(Mail mail) {
		Mail mailLatest = null;
		Mail mailEarliest = null;
		mailLatest = DBMail.getInstance().getExtremeDeleteMail(DrameRoApplication.addresser,7);
		mailEarliest = DBMail.getInstance().getExtremeDeleteMail(DrameRoApplication.addresser,6);
		// With no boundary mail yet, this mail itself becomes type 7.
		if (null == mailLatest && null == mailEarliest) {
			//两个边界邮件都没有，则新邮件直接成为类型7的边界邮件
			mail.type = 7;
			DBMail.getInstance().updateMailType(DrameRoApplication.addresser,mail);
			return;
		} else if (null == mailLatest) {		
			// 只有类型6的边界邮件，与之比较发送时间
			if (Long.parseLong(mail.sendDate) > Long.parseLong(mailEarliest.sendDate)) {
				mail.type = 7;
				DBMail.getInstance().updateMailType(DrameRoApplication.addresser,mail);
			} else {
				DBMail.getInstance().updataExtremeDeleteMail(DrameRoApplication.addresser,mail, 6);
			}
		} else if (null == mailEarliest) {
			// 只有类型7的边界邮件，与之比较发送时间
			if (Long.parseLong(mail.sendDate) < Long.parseLong(mailLatest.sendDate)) {
				mail.type = 6;
				DBMail.getInstance().updateMailType(DrameRoApplication.addresser,mail);
			} else {
				DBMail.getInstance().updataExtremeDeleteMail(DrameRoApplication.addresser,mail, 7);
			}
		} else {
			// 比两个边界都新则更新类型7，介于两者之间则直接删除，否则更新类型6
			if (Long.parseLong(mail.sendDate) > Long.parseLong(mailLatest.sendDate)) {
				DBMail.getInstance().updataExtremeDeleteMail(DrameRoApplication.addresser,mail, 7);
			} else if (Long.parseLong(mail.sendDate) > Long.parseLong(mailEarliest.sendDate)) {
				DBMail.getInstance().deleteMail(DrameRoApplication.addresser,mail);
			} else {
				DBMail.getInstance().updataExtremeDeleteMail(DrameRoApplication.addresser,mail, 6);
			}
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//更新未读数
		if(resultCode == RESULTCODE_MAILDETAILS ){
			setInboxUnreadCount();
		}
		setFolderMailCount();
		mailAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		if (isSelecting) {
			cancelSelectMail();
		} else if (mDrawaerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawaerLayout.closeDrawer(Gravity.LEFT);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 更新收件箱未读数目
	 */
	private void setInboxUnreadCount() {
		//mTvInboxCount是左侧边栏的。mTvCenterTitleUnread是二级标题栏的收件箱数字
		mTvInboxCount.setText(StringManager.getCountStr(DBMail.getInstance().getInboxCountUnread(DrameRoApplication.addresser.account)));
		if(mailFolderType == 0 && inboxType == INBOX_TYPE_ALL){
			mTvCenterTitleUnread.setText(StringManager.getStringByTv(mTvInboxCount));
		}
	}

	/**
	 * 删除邮件
	 * @param mail
	 */
	private void deleteMail(Mail mail) {	
		//更新已删除数据库
		if(mail.type == 0){
			mail.type = 4;
			DBMail.getInstance().updateMailType(DrameRoApplication.addresser,mail);
		}else if(mail.type == 4 || mail.type == 5){
			setExtremeDeleteMail(mail);
		} else {
			DBMail.getInstance().deleteMail(DrameRoApplication.addresser,mail);
		}
	}

	/**
	 * 将邮件在收件箱和垃圾箱之间转换
	 * @param mail
	 */
	public void moveMail(Mail mail) {
		if(mail.type == 0){
			mail.type = 5;
		}else if(mail.type == 5){
			mail.type = 0;
		}else if(mail.type == 4){
			mail.type = 0;
		}
		DBMail.getInstance().updateMailType(DrameRoApplication.addresser,mail);
	}

	/**
	 * 进入选择模式
	 */
	private void intoSelectMail() {
		if(!isSelecting){
			isSelecting = true;		
			lvMails.goneHeader();
			lvMails.updataEnable = false;
			lvMails.loadEnable = false;
			lvMails.showFooter(3);
			mDrawaerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mailAdapter.notifyDataSetChanged();
			mRlTitleSelecting.setVisibility(View.VISIBLE);
			mTvRightTitleSelectedAll.setText(StringManager.getString(R.string.select_all));
		}
	}


	/**
	 * 退出选择模式
	 */
	private void cancelSelectMail() {
		mDrawaerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mRlTitleSelecting.setVisibility(View.INVISIBLE);	
		isSelecting = false;							
		if(mailFolderType==0 && inboxType ==INBOX_TYPE_ALL){
			lvMails.loadEnable = true;
			lvMails.updataEnable = true;
		}
		for (int i = 0; i < DrameRoApplication.inbox.size(); i++) {
			if (DrameRoApplication.inbox.get(i).isSelected) {
				DrameRoApplication.inbox.get(i).isSelected = false;
			}
		} 
		count = 0;
	
		mTvCenterTitleSelected.setText("已经选择" + count + "封");
		mailAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置选择模式下的二级标题栏的右侧点击和标准区选中项数目
	 */
	private void setmTvCenterTitleSelectedText() {

		if (count == DrameRoApplication.inbox.size()) {
			mTvRightTitleSelectedAll.setText(StringManager.getString(R.string.cancle_select_all));
		}else {
			mTvRightTitleSelectedAll.setText(StringManager.getString(R.string.select_all));
		}
		mTvCenterTitleSelected.setText("已经选择" +count + "封");
	}
	
	
	/**
	 * The drawer's account items (android:onClick in mail_activity_mail) open the account's screens.
	 */
	public void openSetting(View v) {
		Intent intent = new Intent(this, AddMailAccountActivity.class);
		switch (v.getId()) {
		case R.id.tv_mail_addresser_name:
			intent.setClass(this, AddresserNameActivity.class);
			break;
		case R.id.tv_mail_server_settings:
			intent.setClass(this, ServerSettingsActivity.class);
			break;
		case R.id.tv_mail_deleted_settings:
			intent.setClass(this, DeletedEmailSettingsActivity.class);
			break;
		case R.id.tv_mail_public:
			intent.setClass(this, EditMailActivity.class);
			break;
		default:
			break;
		}
		intent.putExtra("addresser", DrameRoApplication.addresser);
		startActivity(intent);
	}

	/**
	 * 设置全部标记为 已读/未读
	 */
	private String setMarkReadMainText() {
		String text = StringManager.getString(R.string.mark_unread);
		//若有未读邮件
		for(int i= 0 ;i < DrameRoApplication.inbox.size(); i++){
			Mail mail = DrameRoApplication.inbox.get(i);
			if(mail.isSelected && !mail.isSeen){		
				text = StringManager.getString(R.string.mark_read);
				break;
			}
		}		
		return text;
	}

}
