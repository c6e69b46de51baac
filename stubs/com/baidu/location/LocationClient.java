// Stand-in for the Baidu Location SDK's LocationClient: reads the device's position from the system property baidu.location ("latitude,longitude,address") and hands it to the listeners on the main thread at start and then every scan span; no property, no fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	/** The system property that holds the device's reading: "latitude,longitude,address" (the coordinates in the type asked for). */
	public static final String DEVICE = "baidu.location";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			BDLocation fix = read();
			if (fix != null) {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(fix);
				}
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored here, while the SDK's LocationClient uses it to reach its location
	 * service.
	 */
	public LocationClient(Context context) {
	}

	/** The device's reading now, or null when it has none (or an unreadable one). */
	static BDLocation read() {
		String s = System.getProperty(DEVICE);
		if (s == null) {
			return null;
		}
		String[] f = s.split(",", 3);
		try {
			return new BDLocation(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), f.length > 2 ? f[2] : "");
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}
}
