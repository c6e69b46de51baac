/*
 * Construction sets FIT_CENTER and hands the view to a PhotoViewAttacher, which installs its own
 * touch listener; setOnViewTapListener only forwards to it.
 */
package com.cytenix.chatoa4government.widget.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 查看大图用的 ImageView：显示整张图（居中缩放），单击时把点击位置交给 OnViewTapListener。
 */
public class PhotoView extends ImageView {

	private final PhotoViewAttacher attacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		// Setting another OnTouchListener on this view later replaces the attacher's, and taps
		// would then report stale positions.
		attacher = new PhotoViewAttacher(this);
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		attacher.setOnViewTapListener(listener);
	}
}
