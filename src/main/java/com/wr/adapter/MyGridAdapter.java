/*
 * Supplies one image cell per entry of a post's image list for the grid in each collection row.
 * getView loads each image through ImageLoader, with a default drawable on failure. It then
 * records the URI the loader holds for that cell in realUrlList, and getItemUrl reads it back for
 * the image viewer.
 */
package com.wr.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dramero.bean.UserImgs;
import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.List;

public class MyGridAdapter extends BaseAdapter{
	private List<UserImgs> mUI;
	private LayoutInflater mLayoutInflater;
	/**
	 * One entry per image, pre-filled with empty strings so set(position) in getView never goes
	 * out of range; an entry stays empty until its cell has been drawn.
	 */
	private List<String> realUrlList;
	//返回处理后的url
	public String getItemUrl(int position)
	{
		// Out-of-range positions return an empty string instead of throwing.
		if(position<0||position>=realUrlList.size())return "";
		else return realUrlList.get(position);
	}
	/**
	 * Iterates UI at once, so the list must be non-null here.
	 */
	public MyGridAdapter(List<UserImgs> UI, Context context) {
		this.mLayoutInflater=LayoutInflater.from(context);
		mUI=UI;
		realUrlList=new ArrayList<String>();
		for (int i=0;i<UI.size();i++)realUrlList.add("");
	}
	@Override
	public int getCount() {
		return mUI==null?0:mUI.size();
	}

	@Override
	public String getItem(int position) {
		return mUI.get(position).urls;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyGridViewHolder viewHolder;
		if(convertView==null)
		{
			viewHolder=new MyGridViewHolder();
			convertView=mLayoutInflater.inflate(R.layout.friend_img_item, parent, false);
			viewHolder.imageView=(ImageView)convertView.findViewById(R.id.iv_user_img);
			convertView.setTag(viewHolder);
		}
		else 
		{
			viewHolder=(MyGridViewHolder)convertView.getTag();
		}
		String urlString=getItem(position);
		// Requests the stored URL plus the "x200.jpg" suffix; on failure the cell shows
		// default_img.
		ImageLoader.getInstance().displayImage(urlString+"x200.jpg", viewHolder.imageView,new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				viewHolder.imageView.setImageResource(R.drawable.default_img);
				super.onLoadingFailed(imageUri, view, failReason);
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
			}
		});
		// Stores the URI that ImageLoader currently holds for this view at this position,
		// overwriting the previous value whenever the cell is redrawn.
		String urlString2 = ImageLoader.getInstance().getLoadingUriForView(viewHolder.imageView);  
		realUrlList.set( position, urlString2);
		return convertView;
	}

	private static class MyGridViewHolder {
		ImageView imageView;
	}
}
