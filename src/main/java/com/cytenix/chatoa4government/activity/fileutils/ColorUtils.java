/*
 * Looks up a color value by resource id through the given context's resources.
 */
package com.cytenix.chatoa4government.activity.fileutils;

import android.content.Context;

public class ColorUtils {
	public static int getColorFromResources(Context context, int res) {
		return context.getResources().getColor(res);
	}
}
