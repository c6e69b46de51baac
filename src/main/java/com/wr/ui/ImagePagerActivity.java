/*
 * A full-screen image pager built from intent extras. Each page is a fresh ImageView that first
 * shows a thumbnail already held in the image loader's memory cache, then the full image from the
 * loader. The indicator shows page n of the total. A long press offers to save the picture through
 * a server call on a background thread, and the result is shown as a toast back on the UI thread.
 */
package com.wr.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 看大图：image_urls 的图片左右翻页，从 image_index 开始；大图没下来时先显示已经下载的缩略图（image_thumurls）。
 * 长按收藏这张图片（收藏的是 image_user 的图片）；从收藏里打开（image_style 为 "isCollection"）时不再收藏。
 */
public class ImagePagerActivity extends BaseActivity {
	private String[] urls;
	private String[] thumUrls;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wr_image_pager);
		urls = getIntent().getStringArrayExtra("image_urls");
		thumUrls = getIntent().getStringArrayExtra("image_thumurls");
		// No URLs means zero pages rather than a failure in getCount.
		if (urls == null) {
			urls = new String[0];
		}
		// Any image_style other than this exact value turns collecting on, including a missing
		// extra.
		final boolean canCollect = !"isCollection".equals(getIntent().getStringExtra("image_style"));
		final String user = getIntent().getStringExtra("image_user");
		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are keyed by the view itself, because instantiateItem returns it.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				ImageView image = new ImageView(ImagePagerActivity.this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Thumbnail lists may be missing, shorter than urls or hold empty entries; such
				// pages just wait for the full image.
				if (thumUrls != null && position < thumUrls.length && !TextUtils.isEmpty(thumUrls[position])) {
					List<Bitmap> thumbs = MemoryCacheUtil.findCachedBitmapsForImageUri(thumUrls[position],
							ImageLoader.getInstance().getMemoryCache());
					if (!thumbs.isEmpty()) {
						// The first cached size found serves as a placeholder until displayImage
						// replaces it.
						image.setImageBitmap(thumbs.get(0));
					}
				}
				ImageLoader.getInstance().displayImage(urls[position], image);
				if (canCollect) {
					image.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Uses this page's own URL, captured through the final position.
							collect(user, urls[position]);
							return true;
						}
					});
				}
				container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages are dropped when the pager destroys them and rebuilt from scratch on
				// return.
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		int index = getIntent().getIntExtra("image_index", 0);
		pager.setCurrentItem(index);
		// Sets the indicator for the starting page directly instead of relying on the page-change
		// callback.
		showIndex(index);
	}

	private void showIndex(int position) {
		// One-based: position 0 of 5 shows "1/5".
		indicator.setText((position + 1) + "/" + urls.length);
	}

	private void collect(final String user, final String url) {
		// A one-item list dialog; touching outside closes it without saving.
		new AlertDialog.Builder(this).setItems(new String[] { "收藏" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request runs off the UI thread, and only the toast goes back to it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("collection.fromId", user));
						params.add(new BasicNameValuePair("collection.pics", url));
						final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", params, false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Success shows a fixed message; otherwise the toast shows the
								// text from getErrInfo.
								Toast.makeText(ImagePagerActivity.this, state.getState() ? "收藏成功" : state.getErrInfo(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
			}
		}).show().setCanceledOnTouchOutside(true);
	}
}
