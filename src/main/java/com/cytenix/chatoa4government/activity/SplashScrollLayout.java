/*
 * A FrameLayout whose only addition is the two-argument constructor, which lets layout XML inflate
 * it.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 引导页的翻页容器。SplashActivity 只把它用作字段类型（引导页没有启用），故没有其它成员。
 */
public class SplashScrollLayout extends FrameLayout {

	public SplashScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
