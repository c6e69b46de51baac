/*
 * Binds a list of NewSituation entries to rows of the newsituation_item layout for a ListView.
 * Each row shows the author's avatar and nickname, which are looked up through ChatSDK by the
 * entry's id. It also shows an optional comment with smileys, a label chosen from the entry's type
 * and reply target, the time, and the talk's text and first image. Tapping the avatar opens
 * FriendChatActivity with profile extras, and tapping the talk area, text or image opens
 * TDActivity for that talk. Row views forward their touch events to the gesture detector of the
 * list in NSActivity, so the hosting Context has to be an NSActivity. setData must be called
 * before the list asks for getCount.
 */
package com.wr.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.wr.ui.NSActivity;
import com.wr.ui.TDActivity;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.bean.NewSituation;
import com.dramero.bean.UserImgs;
import com.dramero.db.AreaInfoWapper;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.FriendChatActivity;
import com.cytenix.chatoa4government.utils.SmileUtils;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewSituastionAdapter extends BaseAdapter {
	private Context mContext;
	private List<NewSituation> mList;
	
	/**
	 * Stores the caller's list by reference and does not notify the view; call refresh afterwards
	 * so the list redraws.
	 */
	public void setData(List<NewSituation> list){
		mList=list;
	}
	public NewSituastionAdapter(Context context){
		mContext=context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public NewSituation getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id names a different entry once the list is
		// reordered or replaced.
		return position;
	}

	/**
	 * 刷新
	 */
	public void refresh() {
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are recycled. A new row inflates the layout and caches its child views in a
		// ViewHolder kept as the view's tag, and a recycled row reuses that holder. Because of
		// this, each value bound below is set in both branches of its condition, so a recycled row
		// does not keep the previous entry's text or visibility.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(
					R.layout.newsituation_item, parent, false);
			holder.headImg = (ImageView) convertView.findViewById(R.id.imgUrl);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			// The content and time views are looked up with ids from the com.dramero R class, not
			// the app's own R.
			holder.talk = (TextView) convertView.findViewById(com.dramero.R.id.content);
			holder.time = (TextView) convertView.findViewById(com.dramero.R.id.time);
			holder.good = (TextView) convertView.findViewById(R.id.good);
			holder.reply_to = (TextView) convertView.findViewById(R.id.reply_to);
			
			holder.talkAllContent=(LinearLayout) convertView.findViewById(R.id.talk);
			holder.talkImg=(ImageView) convertView.findViewById(R.id.talkImage);
			holder.talkContent=(TextView) convertView.findViewById(R.id.talkContent);
	
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		try {
			// Declared final so the anonymous listeners below can capture the entry.
			final NewSituation mUserInfo=getItem(position);
			
			// This lookup feeds only the avatar and nickname; the avatar click handler looks the
			// user up again at click time.
			User mFriend = ChatSDK.Instance().getUserByUserId(mUserInfo.getId());
			
			// With a non-empty avatar URL, the suffix x200.jpg is appended before loading;
			// otherwise UserUtils fills the image from the entry's id.
			if (mFriend != null && !TextUtils.isEmpty(mFriend.getAvatar())) {
				ImageLoader.getInstance().displayImage(
						mFriend.getAvatar() + "x200.jpg",
						holder.headImg);
				
			} else {
				UserUtils.setUserAvatar(mContext,
						mUserInfo.getId(), holder.headImg);
			}
			
			holder.headImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String user_id;
					String nickname;
					String user_head;
					String user_sex;
					String user_sign;
					String user_address;
					
					// 先判断点击人是不是自己
					if (mUserInfo.getId().equals(
							COMMON_DATA.myUserInfo.getUsername())) {
						user_id = COMMON_DATA.myUserInfo.getUsername();
						nickname = COMMON_DATA.myUserInfo.getNick();
						user_head = COMMON_DATA.myUserInfo.getAvatar();
						user_sex = COMMON_DATA.myUserInfo.getSex();
						user_sign = COMMON_DATA.myUserInfo.getSign();
						// The area text is built from the country, province and city ids through
						// AreaInfoWapper.
						user_address = AreaInfoWapper.getInstance()
								.getAddress(
										COMMON_DATA.myUserInfo.getCountryId(),
										COMMON_DATA.myUserInfo.getProvinceId(),
										COMMON_DATA.myUserInfo.getCityId());
					} else {
						User mFriend = ChatSDK.Instance().getUserByUserId(mUserInfo.getId());
						if(mFriend == null){
							return;
						}
						user_id = mFriend.getUsername();
						nickname = mFriend.getNick();
						user_head = mFriend.getAvatar();
						user_sex = mFriend.sex;
						user_sign = mFriend.sign;
						user_address = AreaInfoWapper.getInstance()
								.getAddress(
										mFriend.countryId,
										mFriend.provinceId,
										mFriend.cityId);
					}
						
					mContext.startActivity(new Intent(mContext,
							FriendChatActivity.class).putExtra(
							"userId", user_id).putExtra(
									"userName", nickname).putExtra(
									"headUrl", user_head).putExtra(
											"sex", user_sex).putExtra(
											"area", user_address).putExtra(
													"signature", user_sign));
				}
			});
			holder.headImg.setOnTouchListener( new View.OnTouchListener() {            
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((NSActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
			
			// The nickname is shown only when one exists; otherwise the name is cleared.
			if(mFriend != null && !StringUtils.isEmpty(mFriend.getNick())){
				holder.name.setText(mFriend.getNick());
			}else{
				holder.name.setText("");
			}
			holder.name.setOnTouchListener( new View.OnTouchListener() {            
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((NSActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
			
			// The isEmpty check comes before equals so a null type does not throw. For example,
			// type "1" with comments "hi" shows hi with smiley spans, while type "1" with empty
			// comments clears the text.
			if(!TextUtils.isEmpty(mUserInfo.getType())  &&  (mUserInfo.getType().equals("1")) && (!TextUtils.isEmpty(mUserInfo.getComments()) ) ){
				holder.talk.setVisibility(View.VISIBLE);
				holder.talk.setOnTouchListener( new View.OnTouchListener() {            
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						((NSActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
						// Returns true, so the event is consumed here after forwarding and the
						// TextView's own touch handling does not run.
						return true;
					}
				});
				SpannableString spannableString = new SpannableString(mUserInfo.getComments());
				Spannable span = SmileUtils.getSmiledText(mContext, spannableString);
				holder.talk.setText(span);
				holder.talk.setTextIsSelectable(true);
			}else{
				holder.talk.setText("");
			}
			
			// This block runs after the comment block, so its visibility settings win. Type "0"
			// shows the label 点赞 and hides the comment and reply name. Any other type shows all
			// three, with the label 评论 when there is no reply target and 回复 when there is. For
			// example, type "2" with replyTo "abc" shows 回复 next to getReplyName.
			if(!TextUtils.isEmpty(mUserInfo.getType()) && mUserInfo.getType().equals("0")){
				holder.good.setVisibility(View.VISIBLE);
				holder.talk.setVisibility(View.GONE);
				holder.reply_to.setVisibility(View.GONE);
				holder.good.setText("点赞");
			}else{
				holder.good.setVisibility(View.VISIBLE);
				holder.talk.setVisibility(View.VISIBLE);
				holder.reply_to.setVisibility(View.VISIBLE);
				if(StringUtils.isEmpty(mUserInfo.getReplyTo())){
					holder.good.setText("评论");
				}else{
					holder.good.setText("回复");
				}
				holder.reply_to.setText(mUserInfo.getReplyName());
			}
			
			
			holder.time.setText(mUserInfo.getTime());
			holder.time.setOnTouchListener( new View.OnTouchListener() {            
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((NSActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
			
			holder.talkAllContent.setOnTouchListener( new View.OnTouchListener() {            
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((NSActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
			
			// The talk area, talk text and image each open TDActivity with the same extras: mobile
			// set to the entry's id, talkId, and isNetGet set to "1".
			holder.talkAllContent.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						mContext.startActivity(new Intent(mContext,
								TDActivity.class)
								.putExtra("mobile",mUserInfo.getId())
								.putExtra("talkId",mUserInfo.getTalkId())
								.putExtra("isNetGet","1"));
					}
			});
			
			// The talk text gets the same smiley conversion as the comment text.
			SpannableString spannableString = new SpannableString(mUserInfo.getTalk());
			Spannable span = SmileUtils.getSmiledText(mContext, spannableString);
			holder.talkContent.setText(span);
			holder.talkContent.setOnTouchListener( new View.OnTouchListener() {            
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((NSActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
			holder.talkContent.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						mContext.startActivity(new Intent(mContext,
								TDActivity.class)
								.putExtra("mobile",mUserInfo.getId())
								.putExtra("talkId",mUserInfo.getTalkId())
								.putExtra("isNetGet","1"));
					}
			});
			// Only the first entry of getUi is shown, with the same x200.jpg suffix. imageHolder
			// is a final copy of holder so the anonymous listener can reach talkImg, and a failed
			// load shows default_img instead.
			if(mUserInfo.getUi().size()>0){
				holder.talkImg.setVisibility(View.VISIBLE);
				final ViewHolder imageHolder = holder;
				
				ImageLoader.getInstance().displayImage(
						mUserInfo.getUi().get(0).urls
								+ "x200.jpg",
								holder.talkImg, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingFailed(String imageUri,
											View view, FailReason failReason) {
										imageHolder.talkImg
												.setImageResource(R.drawable.default_img);
									}
									
									@Override
									public void onLoadingStarted(String imageUri, View view) {
									}
									@Override
									public void onLoadingComplete(String imageUri,
											View view, Bitmap loadedImage) {
									}
								});
			}else{
				// Hidden explicitly so a recycled row that showed an image does not keep it.
				holder.talkImg.setVisibility(View.GONE);
			}
			holder.talkImg.setOnTouchListener( new View.OnTouchListener() {            
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((NSActivity)mContext).mListView.mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
			holder.talkImg.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						mContext.startActivity(new Intent(mContext,
								TDActivity.class)
								.putExtra("mobile",mUserInfo.getId())
								.putExtra("talkId",mUserInfo.getTalkId())
								.putExtra("isNetGet","1"));
					}
			});
		
		}catch (Exception e) {
		}
		
		return convertView;
	}
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	public class ViewHolder {
		ImageView headImg;
		TextView name;
		TextView talk;
		TextView time;
		TextView good;
		TextView reply_to;
		
		LinearLayout talkAllContent;
		ImageView talkImg;
		TextView talkContent;
	}

}
