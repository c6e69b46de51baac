/*
 * Has one static start method, which opens this screen with the given type as the int extra
 * "type".
 */
package com.cytenix.chatoa4government.shortvedio.activity;

import android.app.Activity;
import android.content.Intent;

import com.cytenix.chatoa4government.activity.BaseActivity;

/**
 * 短视频。只有 OAFragment 的"短视频"分支启动它，而没有哪个应用磁贴叫这个名字，所以它只有启动方法。
 */
public class ShortVedio3Activity extends BaseActivity {

	public static void start(Activity activity, int type) {
		activity.startActivity(new Intent(activity, ShortVedio3Activity.class).putExtra("type", type));
	}
}
