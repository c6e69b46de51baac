/*
 * Shows a bitmap or a drawable resource in an ImageView, setting the scale type before the image
 * so it applies to that image.
 */
package com.dramero.camerawrap.imageloader.displayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class MatrixBitmapDisplayer implements BitmapDisplayer {

	@Override
	public void display(Bitmap bitmap, ImageView imageView) {
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void display(int resourceId, ImageView imageView) {
		// Resources are drawn centred at their own size, while bitmaps are scaled to fit the view.
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageResource(resourceId);
	}

}
