/*
 * Shows an image full screen from the "headUrl" extra. The "thumbUrl" bitmap is first shown from
 * the image loader's memory cache, then the full image is loaded over it while a spinner is
 * visible. A failed load falls back to the thumbnail or to a default picture. A tap closes the
 * screen. A long press offers one save item that writes the displayed bitmap as a JPEG, adds it to
 * the media store and requests a media scan.
 */
package com.cytenix.chatoa4government.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dramero.util.FileUtils;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.widget.photoview.PhotoView;
import com.cytenix.chatoa4government.widget.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class ShowMeImage extends BaseTogetherStatusBarActivity {
	/**
	 * Cached thumbnail, kept as the fallback when the full image fails to load.
	 */
	Bitmap bitmap;
	private PhotoView image;
	private ProgressBar progressBar;
	private String localFilePath;
	private Boolean isDownloaded = false;
	/**
	 * Shown when no URL is given, or when loading fails and no thumbnail was cached.
	 */
	private int default_res = R.drawable.default_avatar;
	private static final String TAG = "ShowMeImage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_show_me_image);
		super.onCreate(savedInstanceState);

		progressBar = (ProgressBar) findViewById(R.id.loading);
		image = (PhotoView) findViewById(R.id.image);

		String url = getIntent().getStringExtra("headUrl");
		String thumbUrl = getIntent().getStringExtra("thumbUrl");
		if (!TextUtils.isEmpty(thumbUrl)) {
			// Reads the memory cache only, with no disk or network access, so this is null unless
			// the thumbnail is already in memory.
			bitmap = ImageLoader.getInstance().getMemoryCache().get(thumbUrl);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
		}
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, image, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					progressBar.setVisibility(View.GONE);
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						image.setImageResource(default_res);
					}
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					progressBar.setVisibility(View.GONE);
				}
			});
		} else {
			image.setImageResource(default_res);
		}

		image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
		image.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new android.app.AlertDialog.Builder(ShowMeImage.this).setItems(new String[] { "保存" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Saves whatever is shown at that moment, thumbnail or full image. A
							// drawable that is not a BitmapDrawable throws, and that error is only
							// printed.
							Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
							Date date = new Date();
							// The millisecond timestamp gives each save a distinct file name.
							String filepath = FileUtils.getExistOrCreateImageDir() + String.valueOf(date.getTime()) + ".jpg";
							File f = new File(filepath);
							f.createNewFile();

							FileOutputStream fOut = new FileOutputStream(f);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

							fOut.flush();
							fOut.close();

							try {
								// Failure to add the image to the media store is ignored, so the
								// scan broadcast and toast still run.
								MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), f.getName(), null);
							} catch (Throwable e) {
								e.printStackTrace();
							}
							// The scan broadcast asks the media scanner to index the new file so
							// galleries can list it.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filepath)));
							Toast.makeText(ShowMeImage.this, "保存图片路径:" + filepath, 200).show();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}).show().setCanceledOnTouchOutside(true);
				// Returning true consumes the long press so no tap is handled after it.
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
