/*
 * Sets up the shared title bar of the mail screens from a style number, a title and optional left
 * and right text resources. The two shorter overloads pass 0 for the texts they lack, and 0 means
 * the call leaves that text alone. Each call needs the activity's content view already set, since
 * every widget is looked up by id.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;

/**
 * Fills the mail screens' title bar (layout mail_title_bar: back button, tv_title_left, tv_title,
 * tv_title_right). Styles: 0 the title alone, 2 left text (closes the screen) and right text instead
 * of the back button, 6 the back button and a right text.
 */
public class TitleManager {

	public static void showTitle(Activity activity, int style, String title) {
		showTitle(activity, style, title, 0, 0);
	}

	public static void showTitle(Activity activity, int style, String title, int rightTextRes) {
		showTitle(activity, style, title, 0, rightTextRes);
	}

	public static void showTitle(final Activity activity, int style, String title, int leftTextRes, int rightTextRes) {
		((TextView) activity.findViewById(R.id.tv_title)).setText(title);
		TextView left = (TextView) activity.findViewById(R.id.tv_title_left);
		TextView right = (TextView) activity.findViewById(R.id.tv_title_right);
		// Only style 2 hides the back button; every other style, known or not, shows it.
		activity.findViewById(R.id.iv_title_back).setVisibility(style == 2 ? View.GONE : View.VISIBLE);
		left.setVisibility(style == 2 ? View.VISIBLE : View.GONE);
		// Styles other than 0, 2 and 6 behave like style 0 for both text views.
		right.setVisibility(style == 2 || style == 6 ? View.VISIBLE : View.GONE);
		// A 0 resource leaves the left text and its click handling as the layout has them, so the
		// close-on-tap behaviour comes only with a real resource id.
		if (leftTextRes != 0) {
			left.setText(leftTextRes);
			left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
		if (rightTextRes != 0) {
			right.setText(rightTextRes);
		}
	}
}
