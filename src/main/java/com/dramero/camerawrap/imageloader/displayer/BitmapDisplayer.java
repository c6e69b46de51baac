package com.dramero.camerawrap.imageloader.displayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 位图显示器，可以定义显示图片的样式
 *
 */
public interface BitmapDisplayer {
	/**
	 * 通过指定的样式，将位图对象设置给图片对象显示
	 * @param bitmap
	 * @param imageView
	 */
	public void display(Bitmap bitmap, ImageView imageView);
	
	/**
	 * 通过指定的样式，将本地资源图片ID设置给图片对象显示
	 * @param resourceId
	 * @param imageView
	 */
	public void display(int resourceId, ImageView imageView);
}
