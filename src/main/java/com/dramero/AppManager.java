package com.dramero;

import android.app.Activity;

import java.util.Stack;

/**
 * 界面栈：activities push themselves when created and are taken off when they are destroyed.
 */
public class AppManager {
	private static Stack<Activity> activityStack = new Stack<Activity>();

	private static AppManager instance = new AppManager();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 当前界面（栈顶）；null when no activity is open */
	public Activity currentActivity() {
		if (activityStack.isEmpty()) {
			return null;
		}
		return activityStack.lastElement();
	}

	/** 移出指定界面，不结束它 */
	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** 结束指定界面 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 结束所有界面 */
	public void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			finishActivity(activityStack.lastElement());
		}
	}
}
