/*
 * Binds a list of collected posts to rows showing avatar, name, text, time, a delete action and an
 * image grid, with text over four lines folded behind a toggle button. getView reuses each row's
 * ViewHolder; the holder also carries per-row fold and touch state across rebinds. Touches on most
 * child views are also passed to the hosting MCActivity's list view gesture detector, so mContext
 * must be an MCActivity. Deleting calls the server on a worker thread, then updates the local
 * store and the list on the UI thread.
 */
package com.wr.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wr.ui.ImagePagerActivity;
import com.wr.ui.MCActivity;
import com.wr.widget.NoScrollGridView;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.bean.UserImgs;
import com.dramero.bean.UserInfo;
import com.dramero.db.AreaInfoWapper;
import com.dramero.db.WorkRingCollectionWapper;
import com.dramero.util.HTTPUtil;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.FriendChatActivity;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.SmileUtils;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MyCollectionAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Stays null until setData is called; getCount dereferences it, so data must be set before the
	 * adapter is attached.
	 */
	private List<UserInfo> mList;

	public MyCollectionAdapter(Context context) {
		super();
		this.mContext = context;
	}

	public void setData(List<UserInfo> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public UserInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only notifies observers; callers change mList first, as the delete flow does.
	 */
	public void refresh() {
		notifyDataSetChanged();

	}

	/**
	 * Per-row state kept on the row view's tag, so it survives recycling.
	 */
	public class ViewHolder {
		ImageView headImg;
		TextView name, time, talk, talk_all, delete;

		Button moreBtn;
		NoScrollGridView gridView;
		/**
		 * Set once a long press has opened the copy dialog, so later ACTION_MOVE events in the
		 * same gesture do not open it again; cleared on ACTION_UP.
		 */
		boolean isLongPressed = false; //是否长按了
		float lastX, lastY; //最后的x，y
		long lastTime; //最后的时间

		/**
		 * True once the fold decision for the current text has been made; reset when the holder is
		 * rebound to another position so the decision is redone.
		 */
		boolean isInit = false;
		/**
		 * True while the folded view is showing; the more button flips it.
		 */
		boolean isShowShortText = true;

		FrameLayout talkContain;
		/**
		 * Position this holder was last bound to, compared in getView to detect a recycled row.
		 */
		int position = -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Three cases: no view, so inflate and build a holder; a recycled view from another
		// position, so keep its holder but reset position, isInit and isShowShortText; the same
		// position, so reuse everything, including its fold and expand state. The getTag cast only
		// runs when convertView is non-null because || short-circuits.
		if (convertView == null || position != ((ViewHolder) convertView.getTag()).position) {
			if(convertView!=null&&position!=((ViewHolder) convertView.getTag()).position){
				holder=(ViewHolder) convertView.getTag();
				holder.position=position;
				holder.isInit=false;
				holder.isShowShortText=true;
			}else{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext)
						.inflate(R.layout.collection_item, parent, false);
				holder.gridView = (NoScrollGridView) convertView
						.findViewById(R.id.gridView);
				holder.headImg = (ImageView) convertView
						.findViewById(R.id.imgUrl);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.talkContain = (FrameLayout) convertView
						.findViewById(R.id.fl_content);
				holder.talk = (TextView) convertView
						.findViewById(com.dramero.R.id.content);
				holder.talk_all = (TextView) convertView
						.findViewById(R.id.content_all);
				holder.moreBtn = (Button) convertView.findViewById(R.id.bt_more);

				holder.time = (TextView) convertView.findViewById(com.dramero.R.id.time);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
				holder.position = position;
			}
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UserInfo mUserInfo = getItem(position);
		// With an image URL, loads that URL plus the "x200.jpg" suffix; otherwise UserUtils picks
		// the avatar by user id.
		if (!TextUtils.isEmpty(mUserInfo.getImgUrl())) {
			ImageLoader.getInstance().displayImage(mUserInfo.getImgUrl() +"x200.jpg",
					holder.headImg);
		} else {
			UserUtils.setUserAvatar(mContext, mUserInfo.getId(), holder.headImg);
		}
		holder.headImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userId,userName,headUrl,sex,signature,area;
				// For the current user, profile fields come from COMMON_DATA.myUserInfo; for
				// anyone else they come from ChatSDK, and the click does nothing if that user is
				// unknown.
				if (mUserInfo.getId().equals(COMMON_DATA.myUserInfo.getUsername())) {
					userId = COMMON_DATA.myUserInfo.getUsername();
					userName = COMMON_DATA.myUserInfo.getNick();
					headUrl = COMMON_DATA.myUserInfo.getAvatar();
					sex = COMMON_DATA.myUserInfo.getSex();
					signature = COMMON_DATA.myUserInfo.getSign();
					area = AreaInfoWapper.getInstance().getAddress(COMMON_DATA.myUserInfo.getCountryId(), COMMON_DATA.myUserInfo.getProvinceId(), COMMON_DATA.myUserInfo.getCityId());
				}else{
					User user = ChatSDK.Instance().getUserByUserId(mUserInfo.getId());
					if (user == null) {
						return;
					}
					userId = user.getUsername();
					userName = user.getNick();
					headUrl = user.getAvatar();
					sex = user.sex;
					signature = user.sign;
					area = AreaInfoWapper.getInstance().getAddress( user.countryId, user.provinceId,user.cityId);
				}
				mContext.startActivity( new Intent( mContext, FriendChatActivity.class )
				.putExtra( "userId", userId )
				.putExtra( "userName", userName )
				.putExtra( "headUrl", headUrl )
				.putExtra( "sex", sex )
				.putExtra( "area", area )
				.putExtra( "signature", signature ) );
				
			}
		});
		// Forwards the touch to the list's gesture detector and returns false so the click
		// listener still receives the event.
		holder.headImg.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((MCActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		holder.name.setText(mUserInfo.getName());
		holder.name.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((MCActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// Final copy so the anonymous touch listener below can update this row's press state.
		final ViewHolder holder2 = holder;
		if (!TextUtils.isEmpty(mUserInfo.getTalk())) {
			holder.talkContain.setVisibility(View.VISIBLE);
			Spannable span = SmileUtils.getSmiledText(mContext,
					mUserInfo.getTalk());
			holder.talk.setText(span);
			holder.talk_all.setText(span);

			holder.talk.setTextIsSelectable(true);
			holder.talk_all.setTextIsSelectable(true);
			boolean result = true;
			// Runs at most once: the body sets result to false, and the whole check is skipped
			// when isInit is already set for this holder.
			while (result&&!holder.isInit) {
				int i = textViewMaxWidth();
				// 文字总宽度超过四行宽度时折叠显示
				if((int) Layout.getDesiredWidth(holder.talk_all.getText().toString(), 0, holder.talk_all.getText().length(), holder.talk_all.getPaint()) > i * 4.0F)
				{
					holder.talk.setVisibility( View.VISIBLE );
					holder.talk_all.setVisibility( View.GONE );
					holder.moreBtn.setVisibility(View.VISIBLE);
				}
				else{

					holder.talk.setVisibility( View.GONE );
					holder.talk_all.setVisibility( View.VISIBLE );
					holder.moreBtn.setVisibility(View.GONE);
				}
				holder.isInit = true;
				result = false;
			}
			holder.talk.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, MotionEvent event) {
					((MCActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					// Records where and when the press started; returning true keeps later events
					// of this gesture coming to this listener.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {// 第一个点 位置是固定的
						holder2.lastX = event.getX();
						holder2.lastY = event.getY();
						holder2.lastTime = event.getEventTime(); //当手指按下的时候

						return true;
					}
					// The long press is detected only here, on ACTION_MOVE events. The finger must
					// stay within 1 px of the press point for at least 500 ms.
					if (event.getAction() == MotionEvent.ACTION_MOVE) {// 第二个点 根据第二个点来判断移动距离
						float x = event.getX();
						float y = event.getY();
						long time = event.getEventTime();
						//如果长按了
						if (!holder2.isLongPressed && isLongPressed(holder2.lastX, holder2.lastY, x, y,
								holder2.lastTime, time, 500)) {
							holder2.isLongPressed = true; //长按
							((TextView)v).setBackgroundColor(-7829368);
							// A dialog with one item; index 0 copies the raw post text, not the
							// span with smileys. Both the click and the dismiss restore the white
							// background.
							new AlertDialog.Builder(mContext).setItems( new String[]{"复制"}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((TextView)v).setBackgroundColor(Color.WHITE);
									if( which==0){
										ClipboardManager cmb = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
										cmb.setText(mUserInfo.getTalk());
									}
								}
							} ).setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									((TextView)v).setBackgroundColor(Color.WHITE);
								}
							}) .show().setCanceledOnTouchOutside(true);
						} 
						return true;
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						holder2.isLongPressed = false;
					}
					return true;
				}

			});
			// Returns false, so the long-click listener on talk_all still fires.
			holder.talk_all.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((MCActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
			holder.talk_all.setOnLongClickListener( new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					((TextView)view).setBackgroundColor(-7829368);
					new AlertDialog.Builder(mContext).setItems( new String[]{"复制"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((TextView)view).setBackgroundColor(Color.WHITE);
							if( which==0 ){
								ClipboardManager cmb = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
								cmb.setText(mUserInfo.getTalk());
							}
						}
					} ).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							((TextView)view).setBackgroundColor(Color.WHITE);
						}
					}) .show().setCanceledOnTouchOutside(true);
					return true;
				}
			});
			holder.talk.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					((TextView)view).setBackgroundColor(-7829368);
					new AlertDialog.Builder(mContext).setItems( new String[]{"复制"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((TextView)view).setBackgroundColor(Color.WHITE);
							if( which==0 ){
								ClipboardManager cmb = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
								cmb.setText(mUserInfo.getTalk());
							}
						}
					} ).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							((TextView)view).setBackgroundColor(Color.WHITE);
						}
					}) .show().setCanceledOnTouchOutside(true);
					return true;
				}
			});
			final ViewHolder currentHolder = holder;
			// Switches between the folded and full views, flips the button label and records the
			// new state on the holder.
			holder.moreBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (currentHolder.isShowShortText) {
						currentHolder.talk.setVisibility( View.GONE );
						currentHolder.talk_all.setVisibility( View.VISIBLE);
					} else {
						currentHolder.talk.setVisibility( View.VISIBLE );
						currentHolder.talk_all.setVisibility( View.GONE);
					}
					toogleMoreButton(currentHolder.moreBtn);
					currentHolder.isShowShortText = !currentHolder.isShowShortText;
					
				}
			});

		} else {
			// With no text, both text views are cleared and the whole text area is hidden.
			holder.talk.setText("");
			holder.talk_all.setText("");

			holder.talk.setVisibility( View.GONE );
			holder.talk_all.setVisibility( View.GONE );
			holder.moreBtn.setVisibility(View.GONE);

			holder.talkContain.setVisibility(View.GONE);
		}

		holder.time.setText(mUserInfo.getTime());
		holder.time.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((MCActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// Asks for confirmation, then removes the post on a background thread, so the network call
		// stays off the UI thread.
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mContext).setTitle("确认删除吗？").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										params.add(new BasicNameValuePair("talkId",
												mUserInfo.getTalkId()));
										// A request is sent with the post's talkId. If its state
										// is true, the local record is deleted and this row is
										// removed. Otherwise a failure toast is shown. Toast
										// duration 0 is LENGTH_SHORT.
										if (HTTPUtil
												.HTTPRequstionWrapper(
														"app/deleteCollectionV2.action",
														params,false).getState()) {
											// The list is changed on the UI thread right before
											// refresh, so the ListView never sees it shrink early.
											WorkRingCollectionWapper.getInstance()
													.deleteCollectionByCollectionId(
															mUserInfo.getTalkId());
											((MCActivity) mContext)
													.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															mList.remove(mUserInfo);
															refresh();
															Toast.makeText(mContext,
																	"删除成功", 0)
																	.show();
														}
													});
											// Returning here keeps the failure toast below from
											// also showing.
											return;
										}
										((MCActivity) mContext)
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(
																mContext,
																"删除收藏失败，请检查网络设置",
																0).show();
													}
												});
									}
								}).start();

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show().setCanceledOnTouchOutside(true);

			}
		});

		if (mList != null && mList.size() > 0) {
			// The grid's id records its row position; onItemClick reads it back through
			// parent.getId() to find the row's UserInfo.
			holder.gridView.setId(position);// Id用来记录是哪一个listview
			holder.gridView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((MCActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
			holder.gridView.setVisibility(View.VISIBLE);
			
			// A new grid adapter is built on each bind and holds a reference to this post's image
			// list.
			final MyGridAdapter mGridAdapter = new MyGridAdapter(
					mUserInfo.getUi(), mContext);
			holder.gridView.setAdapter(mGridAdapter);
			holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					UserInfo mUserInfo = getItem(parent.getId());
					// Two parallel arrays: the raw image URLs, and the URIs the grid adapter
					// recorded for each cell. A cell not yet drawn gives an empty string.
					String[] imageUrls = new String[mUserInfo.getUi().size()];
					String[] imageUrls2 = new String[mUserInfo.getUi().size()];
					for (int i = 0; i < mUserInfo.getUi().size(); i++) {
						imageUrls[i] = mUserInfo.getUi().get(i).urls;
						imageUrls2[i]=mGridAdapter.getItemUrl(i);
					}
					imageBrower(position, mUserInfo.getId(), imageUrls,imageUrls2);
				}
			});
		} else {
			holder.gridView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * 打开图片查看器
	 */
	private void imageBrower(int position, String mUserId, String[] urls, String[] urls2) {
		// The viewer is given both URL arrays, the tapped index, the owner's id and a style marker
		// saying it was opened from collections.
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_thumurls", urls2);
		intent.putExtra("image_index", position);
		intent.putExtra("image_user", mUserId);
		intent.putExtra("image_style", "isCollection");
		mContext.startActivity(intent);
	}
	/**
	 * Flips the label between the two strings; any other label becomes "全文".
	 */
	private void toogleMoreButton(Button moreBtn) {
		if( "全文".equals(moreBtn.getText()+"") ){
			moreBtn.setText( "收起" );
		}else{
			moreBtn.setText( "全文" );
		}
	}
	/**
	 * Shows moreView and hides desc when desc has more than four laid-out lines, returning true;
	 * otherwise does the opposite and returns false.
	 */
	private boolean mesureDescription(TextView moreView,TextView desc){
		if(desc.getLineCount()>4){
			// 超过4行
			moreView.setVisibility(View.VISIBLE);
			desc.setVisibility(View.GONE);
			return true;
		}
		moreView.setVisibility(View.GONE);
		desc.setVisibility(View.VISIBLE);
		return false;
	}
	/**
	 * Available text width: display width in pixels minus 25 + 35 + 10 = 70 dp, converted by
	 * DisplayUtil.dip2px.
	 */
	int textViewMaxWidth(){
		final WindowManager manager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay() ;
		return display.getWidth() - DisplayUtil.dip2px(mContext,25f + 35f + 10f);
	}
	
	/**
	 * Example: press at (10, 10) at time 1000, move event at (10.5, 10) at time 1600 with a
	 * threshold of 500 gives offsets 0.5 and 0 and an interval of 600, so it returns true. A 2 px
	 * drift returns false at any interval.
	 */
	static boolean isLongPressed(float lastX, float lastY, float thisX,
			float thisY, long lastDownTime, long thisEventTime,
			long longPressTime) {
		float offsetX = Math.abs(thisX - lastX);
		float offsetY = Math.abs(thisY - lastY);
		long intervalTime = thisEventTime - lastDownTime;
		if (offsetX <= 1 && offsetY <= 1 && intervalTime >= longPressTime) {
			return true;
		}
		return false;
	}
}
