/*
 * Renders a feed of posts as list rows: each row shows the poster's avatar and name, the post text
 * (collapsed behind an expand button when long), an image grid, a praise line and a comment list,
 * and wires the row's buttons to server actions. getView binds one UserInfo into a recycled
 * ViewHolder and installs listeners that run HTTP requests on new threads, then return to the UI
 * thread through the hosting WRActivity to update mList, the item's praises or comments and the
 * local database wrappers before calling refresh. Several child views store the row index in their
 * view id so later callbacks (showMore, grid clicks, comment clicks) can look the item up again
 * with getItem. The Context must be a WRActivity, because touch handlers cast it to forward events
 * to its list's gesture detector, and setData must run before the adapter is used because getCount
 * reads mList directly.
 */
package com.wr.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wr.ui.ImagePagerActivity;
import com.wr.ui.MPActivity;
import com.cytenix.chatoa4government.activity.MyListView;
import com.wr.ui.WRActivity;
import com.wr.widget.NoScrollGridView;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.bean.Msg;
import com.dramero.bean.MsgSet;
import com.dramero.bean.Praise;
import com.dramero.bean.UserImgs;
import com.dramero.bean.UserInfo;
import com.dramero.db.WorkRingCommentDBWapper;
import com.dramero.db.WorkRingNewStuationWapper;
import com.dramero.db.WorkRingPraiseDBWapper;
import com.dramero.db.WorkRingTalkDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * List adapter for the post feed; one instance owns one list reference and one lazily built
 * like/comment popup shared by all rows.
 */
public class FriendRingAdapter extends BaseAdapter {

	/**
	 * Used both as a plain Context and, throughout the listeners, cast to WRActivity for
	 * runOnUiThread, keyboard control, setFriendNO and the list's gesture detector.
	 */
	private Context mContext;

	/**
	 * The caller's list itself, not a copy; the delete handler removes posts from it on the UI
	 * thread, so callers see the same removals.
	 */
	private List<UserInfo> mList;

	public FriendRingAdapter(Context c) {
		mContext = c;
	}

	/**
	 * Only stores the reference and does not notify the list view; call refresh afterwards if the
	 * adapter is already attached.
	 */
	public void setData(List<UserInfo> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// Throws a NullPointerException if setData has not been called yet.
		return mList.size();
	}

	@Override
	public UserInfo getItem(int index) {
		return mList.get(index);
	}

	/**
	 * Thin wrapper over notifyDataSetChanged; background threads reach it only through
	 * runOnUiThread, since list views must be changed on the UI thread.
	 */
	public void refresh() {
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int index) {
		// The row position doubles as the item id, so ids shift when a post is removed from mList.
		return index;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final UserInfo mUserInfo = getItem(index);
		// First use of this row view: inflate the layout, cache every child view in a new holder
		// and keep the holder in the view's tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.friends_circle_item, parent, false);
			viewHolder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);
			viewHolder.headImg = (ImageView) convertView.findViewById(R.id.imgUrl);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.talkContain = (FrameLayout) convertView.findViewById(R.id.fl_content);

			viewHolder.talk = (TextView) convertView.findViewById(com.dramero.R.id.content);
			viewHolder.talk_all = (TextView) convertView.findViewById(R.id.content_all);
			viewHolder.moreBtn = (Button) convertView.findViewById(R.id.bt_more);
			viewHolder.time = (TextView) convertView.findViewById(com.dramero.R.id.time);
			viewHolder.delete = (TextView) convertView.findViewById(R.id.delete);
			viewHolder.btnComment = (ImageView) convertView.findViewById(R.id.comment_btn);
			viewHolder.comment_container = (MyListView) convertView.findViewById(R.id.ll_comment);
			viewHolder.goodListView = (TextView) convertView.findViewById(R.id.listgood);
			viewHolder.goodRL = (RelativeLayout) convertView.findViewById(R.id.rl_good);
			convertView.setTag(viewHolder);

			// Remember which post this holder shows, so a later recycle can tell whether its
			// collapse state still applies.
			viewHolder.position = index;
			viewHolder.talkId = mUserInfo.getTalkId();
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Recycled for a different post: clear isInit so the long-text measurement below runs
			// again, and start collapsed. For the same post the state is kept, so an expanded text
			// stays expanded when scrolled back. getTalkId must not return null here.
			if (!mUserInfo.getTalkId().equals(viewHolder.talkId)) {
				viewHolder.position = index;
				viewHolder.talkId = mUserInfo.getTalkId();
				viewHolder.isInit = false;
				viewHolder.isShowShortText = true;
			}
		}
		// With an image URL a fixed suffix is appended before loading through the image loader;
		// without one the avatar is resolved from the user id instead.
		String imgUrl = mUserInfo.getImgUrl();
		if (!TextUtils.isEmpty(imgUrl)) {
			ImageLoader.getInstance().displayImage(imgUrl + "x200.jpg", viewHolder.headImg);
		} else {
			UserUtils.setUserAvatar(mContext, mUserInfo.getId(), viewHolder.headImg);
		}
		// Tapping the avatar opens MPActivity, passing the poster's id under the key "mobile".
		viewHolder.headImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MPActivity.class);
				intent.putExtra("mobile", mUserInfo.getId());
				FriendRingAdapter.this.mContext.startActivity(intent);
			}
		});
		// Touches are only forwarded to the hosting list's gesture detector; returning false
		// leaves the avatar's own click handling in place. The same pattern is repeated for the
		// other row views below.
		viewHolder.headImg.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		viewHolder.name.setText(mUserInfo.getName());
		viewHolder.name.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// No text: clear both text views and hide the whole text area together with the expand
		// button, so the row shows no empty gap.
		if (StringUtils.isEmpty(mUserInfo.getTalk())) {
			viewHolder.talk.setText("");
			viewHolder.talk_all.setText("");

			viewHolder.talk.setVisibility(View.GONE);
			viewHolder.talk_all.setVisibility(View.GONE);
			viewHolder.moreBtn.setVisibility(View.GONE);
			viewHolder.talkContain.setVisibility(View.GONE);
		} else {
			viewHolder.talkContain.setVisibility(View.VISIBLE);
			viewHolder.talk.setText(mUserInfo.getTalk());
			viewHolder.talk_all.setText(mUserInfo.getTalk());

			// 复制、收藏的文字（非全文）
			viewHolder.talk.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View v, MotionEvent event) {
					((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
					((WRActivity) mContext).hideKeyboard();
					// Manual long-press detection on the collapsed text: DOWN records position and
					// time, each MOVE asks isLongPressed with a 500 ms threshold, and UP clears
					// the flag. Returning true on DOWN keeps the rest of the gesture coming to
					// this listener.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						viewHolder.lastX = event.getX();
						viewHolder.lastY = event.getY();
						viewHolder.lastTime = event.getEventTime();
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						float x = event.getX();
						float y = event.getY();
						long currentTime = event.getEventTime();
						if (!viewHolder.isLongPressed) {
							// Example: DOWN at (10, 10) at time 1000, MOVE at (10.5, 10) at time
							// 1600 gives offsets 0.5 and 0 and an interval of 600 ms, which is at
							// least 500, so the menu opens. isLongPressed stays true until UP, so
							// later MOVE events of the same press do not open a second dialog.
							viewHolder.isLongPressed = isLongPressed(viewHolder.lastX, viewHolder.lastY, x, y, viewHolder.lastTime, currentTime,
									500L);
							if (viewHolder.isLongPressed) {
								((TextView) v).setBackgroundColor(Color.GRAY);
								// Item 0 copies the text to the clipboard; any other item (index
								// 1, collect) sends it to the server. The grey background marks
								// the text while the dialog is open and is reset to white on a
								// choice and on dismiss.
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setItems(new String[] { "复制", "收藏" }, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										((TextView) v).setBackgroundColor(Color.WHITE);
										if (which == 0) {
											// 复制
											ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
											cmb.setText(((TextView) v).getText());
										} else {
											// 收藏
											new Thread(new Runnable() {

												@Override
												public void run() {
													// Collect request: the poster id and the displayed
													// text are posted on a worker thread, and the
													// outcome toast is posted back to the UI thread
													// because toasts must be shown from it.
													List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
													params.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
													params.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));
													HttpRequestionState mHttpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", params, false);
													if (mHttpRequestionState.getState()) {
														((WRActivity) mContext).runOnUiThread(new Runnable() {

															@Override
															public void run() {
																Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
															}
														});
													} else {
														// Copied into a final local so the UI-thread
														// runnable can read the server's error text.
														final String err = mHttpRequestionState.getErrInfo();
														((WRActivity) mContext).runOnUiThread(new Runnable() {

															@Override
															public void run() {
																Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
															}
														});
													}
												}
											}).start();
										}
									}
								}).setOnDismissListener(new OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										((TextView) v).setBackgroundColor(Color.WHITE);
									}
								}).show().setCanceledOnTouchOutside(true);
							}
						}
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Clearing the flag on UP lets the next press open the menu again.
						viewHolder.isLongPressed = false;
						return true;
					}
					// Any other action, such as CANCEL, is consumed too, and isLongPressed is left
					// as it was.
					return true;
				}
			});

			// The full-length text only forwards touches and returns false, so its long-click
			// listener and text selection still receive the gesture.
			viewHolder.talk_all.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});

			viewHolder.talk.setTextIsSelectable(true);
			viewHolder.talk_all.setTextIsSelectable(true);
			// Long press on the full-length text shows the same copy/collect menu as the collapsed
			// text's touch path, reading the text from the pressed view.
			viewHolder.talk_all.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {
					((TextView) v).setBackgroundColor(Color.GRAY);
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setItems(new String[] { "复制", "收藏" }, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((TextView) v).setBackgroundColor(Color.WHITE);
							if (which == 0) {
								// 复制
								ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
								cmb.setText(((TextView) v).getText());
							} else {
								// 收藏
								new Thread(new Runnable() {

									@Override
									public void run() {
										List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										params.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
										params.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));
										HttpRequestionState mHttpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", params, false);
										if (mHttpRequestionState.getState()) {
											((WRActivity) mContext).runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
												}
											});
										} else {
											final String err = mHttpRequestionState.getErrInfo();
											((WRActivity) mContext).runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								}).start();

							}
						}
					}).setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							((TextView) v).setBackgroundColor(Color.WHITE);
						}
					}).show().setCanceledOnTouchOutside(true);
					return true;
				}
			});
			// Same copy/collect menu attached to the collapsed text view as a long-click listener.
			viewHolder.talk.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {
					((TextView) v).setBackgroundColor(Color.GRAY);
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setItems(new String[] { "复制", "收藏" }, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((TextView) v).setBackgroundColor(Color.WHITE);
							if (which == 0) {
								// 复制
								ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
								cmb.setText(((TextView) v).getText());
							} else {
								// 收藏
								new Thread(new Runnable() {

									@Override
									public void run() {
										List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										params.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
										params.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));
										HttpRequestionState mHttpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", params, false);
										if (mHttpRequestionState.getState()) {
											((WRActivity) mContext).runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
												}
											});
										} else {
											final String err = mHttpRequestionState.getErrInfo();
											((WRActivity) mContext).runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								}).start();

							}
						}
					}).setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							((TextView) v).setBackgroundColor(Color.WHITE);
						}
					}).show().setCanceledOnTouchOutside(true);
					return true;
				}
			});

			// Runs its body at most once, and only while the holder is not initialised: the
			// single-line width of the full text is compared with four times the usable line width
			// (screen width minus 82 dp). Example: if that usable width is 834 px, text measuring
			// over 3336 px is shown collapsed with the expand button, and shorter text in full
			// without it.
			boolean flag = true;
			while (flag && !viewHolder.isInit) {
				flag = false;
				int maxWidth = textViewMaxWidth();
				TextPaint paint = viewHolder.talk_all.getPaint();
				int contentWidth = (int) Layout.getDesiredWidth(viewHolder.talk_all.getText().toString(), 0, viewHolder.talk_all.getText().length(), paint);
				// 如果字符长度大于最大长度的4倍 则截断显示，并显示全文按钮
				if (contentWidth > maxWidth * 4F) {
					viewHolder.talk.setVisibility(View.VISIBLE);
					viewHolder.talk_all.setVisibility(View.GONE);
					viewHolder.moreBtn.setVisibility(View.VISIBLE);
				} else {
					viewHolder.talk.setVisibility(View.GONE);
					viewHolder.talk_all.setVisibility(View.VISIBLE);
					viewHolder.moreBtn.setVisibility(View.GONE);
				}
				// Marking the holder initialised keeps a rebind of the same post from overriding a
				// visibility the user has since toggled.
				viewHolder.isInit = true;
			}

			// 点击全文、收起切换显示
			viewHolder.moreBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// isShowShortText true means the collapsed view is on screen, so a tap swaps
					// to the full text; the flag flips only after the swap and the label change.
					if (viewHolder.isShowShortText) {
						// 当显示为收起的时候，长文字的显示
						viewHolder.talk.setVisibility(View.GONE);
						viewHolder.talk_all.setVisibility(View.VISIBLE);
					} else {
						viewHolder.talk.setVisibility(View.VISIBLE);
						viewHolder.talk_all.setVisibility(View.GONE);
					}
					// 改变按钮的文字
					toogleMoreButton(viewHolder.moreBtn);
					viewHolder.isShowShortText = !viewHolder.isShowShortText;
				}
			});

		}
		// Post time is shown as the text the item holds, without formatting.
		viewHolder.time.setText(mUserInfo.getTime());
		viewHolder.time.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});

		// The delete label shows only on the signed-in user's own posts; INVISIBLE rather than
		// GONE keeps the row layout the same for everyone.
		if (mUserInfo.getId().equals(COMMON_DATA.myUserInfo.getUsername())) {
			viewHolder.delete.setVisibility(View.VISIBLE);
		} else {
			viewHolder.delete.setVisibility(View.INVISIBLE);
		}
		viewHolder.delete.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// Delete asks for confirmation, then sends the post id to the server on a worker thread;
		// on success the local post and its news entries are removed and the UI thread drops the
		// post from mList and redraws, on failure the server's error is toasted.
		viewHolder.delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("确认删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("talkId", mUserInfo.getTalkId()));
								HttpRequestionState mHttpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/deleteTalkV2.action", params, false);
								if (mHttpRequestionState.getState()) {
									// The item is removed from the shared list on the UI
									// thread, right before the adapter is told about it.
									try {
										// Local database failures are swallowed so the on-screen
										// removal still happens once the server has accepted the
										// delete.
										WorkRingTalkDBWapper.getInstance().deleteTalkByTalkId(mUserInfo.getTalkId());
										WorkRingNewStuationWapper.getInstance().deleteNewSituationByTalkId(mUserInfo.getTalkId());
									} catch (Throwable th) {

									}
									((WRActivity) mContext).runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// List.remove(Object) removes the first element equal
											// to this item, so the row disappears even if its
											// position has shifted since the bind.
											mList.remove(mUserInfo);
											refresh();
											Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
										}
									});
									return;
								} else {
									final String err = mHttpRequestionState.getErrInfo();
									((WRActivity) mContext).runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
										}
									});
								}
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

		// 用id记录position，点击时据此取回对应的条目
		viewHolder.btnComment.setId(index);
		// showMore reads btnComment's id back as the row index, for both the popup label and the
		// like and comment handlers.
		viewHolder.btnComment.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		viewHolder.btnComment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMore(v);
			}
		});
		// getItem(index) has already succeeded for this bind, so this condition holds here and the
		// grid branch is the one taken; the grid is shown even when the post has no images.
		if (mList != null && mList.size() > 0) {
			Display dispaly = ((WRActivity) mContext).getWindowManager().getDefaultDisplay();
			int wd = dispaly.getWidth();
			// Usable width is the screen width minus an 82 dp margin, and every column gets a
			// third of it. Example: 834 px usable gives 278 px columns with 1 px gaps.
			int dp = wd - DisplayUtil.dip2px(mContext, 82);
			// Exactly four images use two columns of the same one-third width, which lays them out
			// as a 2 by 2 block; any other count uses three columns.
			if (mUserInfo.getUi().size() == 4) {
				int ww = dp / 3;
				// 固定列宽,每列宽ww
				viewHolder.gridView.setNumColumns(2); // 设置列数量=2
				viewHolder.gridView.setColumnWidth(ww);
				viewHolder.gridView.setHorizontalSpacing(1); // 横向间隔
				viewHolder.gridView.setVerticalSpacing(1); // 纵向间隔
				viewHolder.gridView.setStretchMode(GridView.NO_STRETCH);
			} else {
				int ww = dp / 3;
				// 固定列宽,每列宽ww
				viewHolder.gridView.setNumColumns(3); // 设置列数量=3
				viewHolder.gridView.setColumnWidth(ww);
				viewHolder.gridView.setHorizontalSpacing(1); // 横向间隔
				viewHolder.gridView.setVerticalSpacing(1); // 纵向间隔
				viewHolder.gridView.setStretchMode(GridView.NO_STRETCH);
			}

			// The grid's id carries the row index so the item click listeners can find the post
			// again through parent.getId().
			viewHolder.gridView.setId(index);
			viewHolder.gridView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});

			viewHolder.gridView.setVisibility(View.VISIBLE);

			// A new image adapter is built on every bind; thumbnail URLs for the viewer are read
			// back from it with getItemUrl.
			final MyGridAdapter myGridAdapter = new MyGridAdapter(mUserInfo.getUi(), mContext);
			viewHolder.gridView.setAdapter(myGridAdapter);
			viewHolder.gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Builds parallel arrays of full-size and thumbnail URLs for every image of
					// the post, then opens the viewer at the tapped position.
					UserInfo _userInfo = getItem(parent.getId());
					String[] urls = new String[_userInfo.getUi().size()];
					String[] thumurls = new String[_userInfo.getUi().size()];

					for (int i = 0; i < _userInfo.getUi().size(); i++) {
						urls[i] = _userInfo.getUi().get(i).urls;
						thumurls[i] = myGridAdapter.getItemUrl(i);
					}
					imageBrower(position, _userInfo.getId(), urls, thumurls);
				}
			});
			// Long press on an image offers only collect; the image's URL is looked up when the
			// menu item is chosen and posted to the same collect endpoint as the text, under a
			// different key.
			viewHolder.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setItems(new String[] { "收藏" }, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String url = getItem(parent.getId()).getUi().get(position).getUrls();
							if (which == 0) {
								// 收藏
								new Thread(new Runnable() {

									@Override
									public void run() {
										List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										params.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
										params.add(new BasicNameValuePair("collection.pics", url));
										HttpRequestionState mHttpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", params, false);
										if (mHttpRequestionState.getState()) {
											((WRActivity) mContext).runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
												}
											});
										} else {
											final String err = mHttpRequestionState.getErrInfo();
											((WRActivity) mContext).runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								}).start();
							}
						}
					}).show().setCanceledOnTouchOutside(true);
					return true;
				}
			});

		} else {
			viewHolder.gridView.setVisibility(View.GONE);
		}

		// Praise line: shown only when the post has praises, since addClickPart needs at least
		// one; INVISIBLE keeps the space when there are none.
		if (mUserInfo.praises.size() > 0) {
			viewHolder.goodRL.setVisibility(View.VISIBLE);
			viewHolder.goodListView.setMovementMethod(LinkMovementMethod.getInstance());// 响应点击事件必须设置
			viewHolder.goodListView.setText(addClickPart(mUserInfo.praises), TextView.BufferType.SPANNABLE);
		} else {
			viewHolder.goodRL.setVisibility(View.INVISIBLE);
		}

		// A fresh comment adapter per bind, fed with the messages of every message set flattened
		// into one list in order; with no sets it gets an empty list.
		final CommentAdapter ca = new CommentAdapter(mContext);
		if (mUserInfo.getMsgSets().size() > 0) {
			List<Msg> msgList = new ArrayList<Msg>();
			for (int ii = 0; ii < mUserInfo.getMsgSets().size(); ii++) {
				List<Msg> msglist2 = mUserInfo.getMsgSets().get(ii).getMsgs();
				for (int jj = 0; jj < msglist2.size(); jj++) {
					msgList.add(msglist2.get(jj));
				}
			}
			ca.setData(msgList);
		} else {
			List<Msg> msgList = new ArrayList<Msg>();
			ca.setData(msgList);
		}
		viewHolder.comment_container.setAdapter(ca);
		viewHolder.comment_container.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				((WRActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// The comment list's id carries the row index, passed to setFriendNO as the post index on
		// click.
		viewHolder.comment_container.setId(index);
		viewHolder.comment_container.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parentView, View itemView, int itemPosition, long itemId) {
				// Reports the post index, the comment position and the comment's screen rectangle
				// to the activity, then hides the keyboard for the user's own comment and shows it
				// otherwise, including when no message is found. Any exception is swallowed so a
				// bad position cannot break the click.
				try {
					int id = parentView.getId();
					Rect r = new Rect();
					itemView.getGlobalVisibleRect(r);
					((WRActivity) mContext).setFriendNO(id, itemPosition, r);

					Msg msg = mUserInfo.getPos(itemPosition);
					if (msg != null) {
						if (msg.getFromId().equals(COMMON_DATA.myUserInfo.getUsername())) {
							((WRActivity) mContext).hideKeyboard();
						} else {
							((WRActivity) mContext).showKeyboard();
						}
					} else {

						((WRActivity) mContext).showKeyboard();
					}
				} catch (Throwable th) {

				}
			}
		});
		viewHolder.comment_container.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(android.widget.AdapterView<?> parentView, final View itemView, final int itemPosition, long itemId) {
				// Long press on a comment: the user's own comment offers copy and delete, anyone
				// else's only copy. Any exception returns false, leaving the long press
				// unconsumed.
				try {
					final Msg msg = mUserInfo.getPos(itemPosition);
					itemView.setBackgroundColor(Color.GRAY);

					if (msg.getFromId().equals(COMMON_DATA.myUserInfo.getUsername())) {
						// 删除评论
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setItems(new String[] { "复制", "删除" }, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								itemView.setBackgroundColor(Color.WHITE);
								if (which == 0) {

									ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
									cmb.setText(msg.getContext());

								} else {
									new Thread(new Runnable() {

										@Override
										public void run() {
											List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
											// The comment's message id is sent under the key
											// "talkId" to the comment delete endpoint.
											params.add(new BasicNameValuePair("talkId", msg.getId()));
											HttpRequestionState mHttpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/deleteCommentV2.action", params, false);
											if (mHttpRequestionState.getState()) {
												try {
													// The message is fetched again by position on the
													// worker thread and its local row deleted; database
													// errors are ignored.
													Msg _msg = mUserInfo.getPos(itemPosition);
													WorkRingCommentDBWapper.getInstance().deleteCommentByCommentId(_msg.getId());

												} catch (Throwable th) {

												}

												// The in-memory comment is removed on the worker
												// thread, and the redraw and toast are then posted
												// to the UI thread.
												mUserInfo.removePos(itemPosition);
												((WRActivity) mContext).runOnUiThread(new Runnable() {

													@Override
													public void run() {
														refresh();
														Toast.makeText(mContext, "删除评论成功", Toast.LENGTH_SHORT).show();
													}
												});
												return;
											} else {
												((WRActivity) mContext).runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, "删除评论失败,请检查网络连接", Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
									}).start();
								}
							}
						}).setOnDismissListener(new OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								itemView.setBackgroundColor(Color.WHITE);
							}
						}).show().setCanceledOnTouchOutside(true);
					} else {
						itemView.setBackgroundColor(Color.GRAY);
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setItems(new String[] { "复制" }, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								itemView.setBackgroundColor(Color.WHITE);
								if (which == 0) {

									ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
									cmb.setText(msg.getContext());

								}
							}
						}).setOnDismissListener(new OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								itemView.setBackgroundColor(Color.WHITE);
							}
						}).show().setCanceledOnTouchOutside(true);
					}
					return true;
				} catch (Throwable th) {
					return false;
				}
			}
		});
		ca.refresh();
		return convertView;
	}

	/**
	 * Opens ImagePagerActivity with the full and thumbnail URL arrays, the tapped index and the
	 * poster's id as intent extras.
	 */
	private void imageBrower(int position, String userUid, String[] urls, String[] thumurls) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_thumurls", thumurls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_user", userUid);
		mContext.startActivity(intent);
	}

	/**
	 * 测试textview行数，超过4行显示第一个textview，否则显示第二个textview
	 */
	private boolean mesureDescription(TextView textView, TextView textView2) {
		boolean flag = textView2.getLineCount() > 4;
		if (flag) {
			textView.setVisibility(View.VISIBLE);
			textView2.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.GONE);
			textView2.setVisibility(View.VISIBLE);
		}
		return flag;
	}

	/**
	 * Locked at the start of each like click and unlocked once that click's outcome is handled,
	 * either in the UI-thread callback or in a catch block.
	 */
	Lock praiselock = new ReentrantLock();

	/**
	 * Builds the praise line: a praise icon, the names joined by ", ", each name coloured through
	 * a ClickableSpan, and a count suffix. Names come from the SDK user's nick when the user is
	 * known, else from the praise record. The list must not be empty, since then lastIndexOf
	 * returns -1 and substring throws.
	 */
	private SpannableStringBuilder addClickPart(List<Praise> mPraises) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mPraises.size(); i++) {
			User u = ChatSDK.Instance().getUserByUserId(mPraises.get(i).userId);
			if (u != null) {
				sb.append(u.getNick() + ", ");
			} else {
				sb.append(mPraises.get(i).name + ", ");
			}
		}
		// Cuts off the trailing separator. Example: praisers A and B give "A, B, ", which becomes
		// "A, B".
		String str = sb.substring(0, sb.lastIndexOf(", "));
		ImageSpan span = new ImageSpan(mContext, R.drawable.friendring_praise, ImageSpan.ALIGN_BASELINE);
		// The one-character placeholder "0" is replaced on screen by the icon span, so every later
		// offset is shifted by its length, 1.
		SpannableString spanString = new SpannableString("0");
		spanString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableStringBuilder ssb = new SpannableStringBuilder(spanString);
		ssb.append(str);

		String[] praiseList = str.split(", ");
		if (praiseList.length > 0) {
			for (int i = 0; i < praiseList.length; i++) {
				final String name = praiseList[i];
				// Offsets come from the first occurrence of the name in str. Example: for "A, B",
				// A spans 1 to 2 and B spans 4+1 = 5 to 6. A repeated name, or one contained in an
				// earlier name, colours the earlier range again.
				int start = str.indexOf(name) + spanString.length();
				ssb.setSpan(new ClickableSpan() {

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(mContext.getResources().getColor(R.color.green));
						ds.setUnderlineText(false); // 去除下划线
					}

					@Override
					public void onClick(View widget) {
					}
				}, start, start + name.length(), 0);
			}
		}
		// The count is the number of pieces after splitting on ", ", so a name that itself
		// contains ", " counts twice.
		return ssb.append("等" + praiseList.length + "位好友觉得很赞");
	}

	/**
	 * One popup shared by every row, built on the first showMore call; its size is measured once
	 * and reused for positioning.
	 */
	private PopupWindow mMorePopupWindow;
	private int mShowMorePopupWindowWidth;
	private int mShowMorePopupWindowHeight;

	/**
	 * 显示赞、评论的PopupWindow
	 * @param anchor
	 */
	private void showMore(final View anchor) {
		if (mMorePopupWindow == null) {
			LayoutInflater menuInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = menuInflater.inflate(R.layout.layout_more, null, false);
			mMorePopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mMorePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mMorePopupWindow.setOutsideTouchable(true);
			mMorePopupWindow.setTouchable(true);
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);// 计算大小
			mShowMorePopupWindowWidth = view.getMeasuredWidth();
			mShowMorePopupWindowHeight = view.getMeasuredHeight();
		}

		if (!mMorePopupWindow.isShowing()) {
			int offsetX = -mShowMorePopupWindowWidth;// 左移动一个实际的宽度
			// Shifts the popup left by its own width and up so that its centre lines up with the
			// anchor's. Example: popup height 100 and anchor height 40 give -(140)/2 = -70, so the
			// popup's top is 30 px above the anchor's top and both centres match.
			int offsetY = -(mShowMorePopupWindowHeight + anchor.getHeight()) / 2;
			mMorePopupWindow.showAsDropDown(anchor, offsetX, offsetY);

			// The label reads "取消" (cancel) if the signed-in user already appears among the post's
			// praises, otherwise "赞" (like).
			boolean hasLiked = false;
			UserInfo mUserInfo = getItem(anchor.getId());
			for (int i = 0, len = mUserInfo.praises.size(); i < len; i++) {
				if (mUserInfo.praises.get(i).userId.equals(COMMON_DATA.myUserInfo.getUsername())) {
					hasLiked = true;
					break;
				}
			}
			if (hasLiked) {
				((TextView) mMorePopupWindow.getContentView().findViewById(R.id.like)).setText("取消");
			} else {
				((TextView) mMorePopupWindow.getContentView().findViewById(R.id.like)).setText("赞");
			}
		} else {
			mMorePopupWindow.dismiss();
		}

		// 赞
		View view = mMorePopupWindow.getContentView();
		// The like and comment listeners are reattached on every call, including the dismissing
		// one, so they always capture the latest anchor.
		TextView like = (TextView) view.findViewById(R.id.like);
		TextView comment = (TextView) view.findViewById(R.id.comment);
		like.setOnClickListener(new OnClickListener() {

			@Override
			public synchronized void onClick(View clickedView) {
				praiselock.lock();
				try {
					if (mMorePopupWindow.isShowing()) {
						mMorePopupWindow.dismiss();
					}

					// The anchor's id is the row index, and the post is looked up again from it;
					// setFriendNO gets -1 as the comment position.
					final int position = anchor.getId();
					final UserInfo mUserInfo = getItem(position);
					Rect r = new Rect();
					clickedView.getGlobalVisibleRect(r);
					((WRActivity) mContext).setFriendNO(position, -1, r);

					// Finds the signed-in user's praise, if any, to choose between cancelling it
					// and adding a new one.
					boolean hasPraise = false;
					int iPos = 0;
					for (int i = 0, len = mUserInfo.praises.size(); i < len; i++) {
						if (mUserInfo.praises.get(i).userId.equals(COMMON_DATA.myUserInfo.getUsername())) {
							hasPraise = true;
							iPos = i;
							break;
						}
					}

					if (hasPraise) {

						final int ii = iPos;
						new Thread(new Runnable() {

							@Override
							public void run() {
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								// The cancel request reads the post id from mList at the clicked
								// position.
								String talkId = mList.get(position).getTalkId();
								params.add(new BasicNameValuePair("talkId", talkId));
								HttpRequestionState mHttpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/deletePraiseV2.action", params, false);
								if (mHttpRequestionState.getState()) {
									// 删除数据库记录
									try {
										// The praise at the index found at click time is removed
										// from the database and from the in-memory list, and the
										// UI thread then redraws and unlocks.
										Praise praise = mUserInfo.praises.get(ii);
										try {
											WorkRingPraiseDBWapper.getInstance().deletePraiseByPraiseId(praise.id);
										} catch (Throwable e) {
										}
										mUserInfo.praises.remove(ii);
										((WRActivity) mContext).runOnUiThread(new Runnable() {

											@Override
											public void run() {
												refresh();
												Toast.makeText(mContext, "取消赞", Toast.LENGTH_SHORT).show();
												praiselock.unlock();
											}
										});
									} catch (Throwable tha) {
										tha.printStackTrace();
										praiselock.unlock();
									}
									return;
								} else {
									try {
										((WRActivity) mContext).runOnUiThread(new Runnable() {

											@Override
											public void run() {
												refresh();
												Toast.makeText(mContext, "取消赞失败，请检查网络设置", Toast.LENGTH_SHORT).show();
												praiselock.unlock();
											}
										});
									} catch (Throwable ty) {
										ty.printStackTrace();
										praiselock.unlock();
									}
								}
							}
						}).start();

					} else {
						// 点赞网络请求
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Defaults used when the response lacks data: id becomes empty if
								// "data" or "id" is missing, and the two times stay empty if
								// either is missing.
								String id = "";
								String pubtime = "";
								String updatetime = "";
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								String talkId = mUserInfo.getTalkId();
								params.add(new BasicNameValuePair("talkId", talkId));
								HttpRequestionState mHttpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/praiseTalk.action", params, false);
								if (mHttpRequestionState.getState()) {
									try {
										JSONObject mJsonObject4 = mHttpRequestionState.resultData().getJSONObject("data");
										id = mJsonObject4.getString("id");
										try {
											pubtime = mJsonObject4.getString("pubtime");
											updatetime = mJsonObject4.getString("updatetime");
										} catch (Throwable ttt) {

										}
									} catch (Throwable e) {
										id = "";
									}
									// 存入数据库
									Praise praise = new Praise();
									praise.id = id;
									praise.talkId = talkId;
									praise.time = pubtime;
									praise.updateTime = updatetime;
									praise.name = COMMON_DATA.myUserInfo.getNick();
									praise.userId = COMMON_DATA.myUserInfo.getUsername();
									// The new praise is added to the in-memory list and inserted
									// into the local database on the worker thread; the UI thread
									// then redraws and unlocks.
									mUserInfo.praises.add(praise);

									WorkRingPraiseDBWapper.getInstance().insertPraise(praise);
									((WRActivity) mContext).runOnUiThread(new Runnable() {

										@Override
										public void run() {
											refresh();
											Toast.makeText(mContext, "点赞", Toast.LENGTH_SHORT).show();
											praiselock.unlock();
										}
									});
								} else {
									((WRActivity) mContext).runOnUiThread(new Runnable() {

										@Override
										public void run() {
											refresh();
											Toast.makeText(mContext, "点赞失败,请检查网络连接", Toast.LENGTH_SHORT).show();
											praiselock.unlock();
										}
									});
								}
							}
						}).start();

					}
				} catch (Throwable th) {
					praiselock.unlock();
				}
			}
		});
		// Comment button: dismisses the popup, reports the post index, -1 as the comment position
		// and the anchor's screen rectangle to the activity, then shows the keyboard for typing.
		comment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMorePopupWindow.isShowing()) {
					mMorePopupWindow.dismiss();
				}

				int id = anchor.getId();
				Rect r = new Rect();
				anchor.getGlobalVisibleRect(r);
				((WRActivity) mContext).setFriendNO(id, -1, r);
				((WRActivity) mContext).showKeyboard();
			}
		});
	}

	/**
	 * Cached child views of one row plus the per-row state the text listeners read and write
	 * across binds.
	 */
	public class ViewHolder {
		NoScrollGridView gridView;
		TextView talk;
		TextView talk_all;
		Button moreBtn;

		TextView time;
		TextView delete;
		ImageView btnComment;
		ImageView headImg;
		TextView name;
		MyListView comment_container;
		RelativeLayout goodRL;
		TextView goodListView;
		FrameLayout talkContain;

		/**
		 * Position and time of the last DOWN on the collapsed text, read by the MOVE branch to
		 * test for a long press.
		 */
		float lastX;
		float lastY;
		long lastTime;

		/**
		 * Set once a long press has opened the menu and cleared on UP, so one press opens at most
		 * one dialog.
		 */
		boolean isLongPressed = false;

		// 是否已初始化过文字的显示状态
		boolean isInit = false;

		// 表示目前 textview显示的是收起状态的
		boolean isShowShortText = true;

		/**
		 * Row index recorded when the holder is created or switches to another post.
		 */
		int position = -1;

		/**
		 * Post id the holder was last set up for, compared on recycle to decide whether to reset
		 * the collapse state.
		 */
		String talkId;
	}

	/**
	 * 用于获得当前屏幕同行textview可容纳的最大字数
	 */
	int textViewMaxWordsByFontSize(int sp) {
		int dpi = DisplayUtil.sp2px(mContext, sp);
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return (display.getWidth() - DisplayUtil.dip2px(mContext, 82)) / dpi;
	}

	/**
	 * 用于获得当前屏幕同行textview的最大宽度
	 */
	int textViewMaxWidth() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return (display.getWidth() - DisplayUtil.dip2px(mContext, 82));
	}

	/**
	 * Any label other than "全文" (full text) becomes "全文", so the first tap from an unset label
	 * shows "全文". The cast requires the button's text to be a plain String.
	 */
	private void toogleMoreButton(Button moreBtn) {
		String str = (String) moreBtn.getText();
		if ("全文".equals(str)) {
			moreBtn.setText("收起");
		} else {
			moreBtn.setText("全文");
		}
	}

	/**
	 * Pure check: true only if the pointer has moved at most 1 px on each axis and at least
	 * longPressTime ms have passed since DOWN. Example: a move of exactly 1 px after exactly 500
	 * ms still counts as a long press.
	 */
	static boolean isLongPressed(float lastX, float lastY, float thisX, float thisY, long lastDownTime, long thisEventTime, long longPressTime) {
		float offsetX = Math.abs(thisX - lastX);
		float offsetY = Math.abs(thisY - lastY);
		// 按1个像素偏移来计算
		long intervalTime = thisEventTime - lastDownTime;

		if (offsetX <= 1 && offsetY <= 1 && intervalTime >= longPressTime) {
			return true;
		}
		return false;
	}
}
