/*
 * Decodes a local image file to a bounded bitmap in the background and shows it in a PhotoView,
 * with a progress bar during decoding. onPreExecute shows the bar and hides the view only when the
 * file reports a nonzero rotation degree. onPostExecute always hides the bar and shows the view
 * again, caching a successful decode under the file path.
 */
package com.cytenix.chatoa4government.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.dramero.util.ImageUtils;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.ImageCache;
import com.cytenix.chatoa4government.widget.photoview.PhotoView;

public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {

	private int width;
	private int height;
	private Context context;
	private ProgressBar pb;
	private String path;
	private PhotoView photoView;

	public LoadLocalBigImgTask(Context context, String path,
			PhotoView imageView, ProgressBar pb, int width, int height) {
		this.context = context;
		this.path = path;
		this.photoView = imageView;
		this.pb = pb;
		this.width = width;
		this.height = height;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// This read runs on the UI thread before the background decode starts.
		int degree = ImageUtils.readPictureDegree(path);
		if (degree != 0) {
			pb.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.INVISIBLE);
		} else {
			pb.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(Void... arg0) {
		// The constructor's width and height are the decode bounds; the result may be null.
		return ImageUtils.decodeScaleImage(path, width, height);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		pb.setVisibility(View.INVISIBLE);
		photoView.setVisibility(View.VISIBLE);
		if (bitmap != null) {
			ImageCache.getInstance().put(path, bitmap);
		} else {
			// Only a successful decode is cached, so this fallback drawable never enters the cache
			// under the path.
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.default_img);
		}
		photoView.setImageBitmap(bitmap);

	}

}
