// Stand-in for the Baidu Map SDK's MapView (map engine, not rebuilt): a plain view that draws no map and holds the BaiduMap that keeps what is put on it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, new BaiduMapOptions());
	}

	public MapView(Context context, BaiduMapOptions options) {
		this(context, null, options);
	}

	private MapView(Context context, AttributeSet attrs, BaiduMapOptions options) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xD8));
		map = new BaiduMap(this, options.mapStatus);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * These three are empty here, while the SDK's MapView pauses, resumes and frees its map in
	 * them.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
