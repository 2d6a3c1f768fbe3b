package com.allenex.memoplus.ui.activity;

import android.app.Activity;

import java.util.Stack;

/**
 * this singleton class is responsible to store activity history information
 */

public class ActivityHistoryManager {

	private static Stack<Activity> previousActivityStack;
	private static Stack<Activity> behindActivityStack;

	private static ActivityHistoryManager instance;


	private ActivityHistoryManager() {

	}
	public static ActivityHistoryManager getScreenManager() {
		if (instance == null) {
			instance = new ActivityHistoryManager();
		}
		return instance;
	}
	/**
	 * get top activity from previous stack
	 * 
	 * @return
	 */
	public Activity popProviousActivity() {
		return previousActivityStack.lastElement();
	}
	/**
	 * get top activity from behind stack
	 * @return
	 */
	public Activity popBehindActivity() {
		return behindActivityStack.lastElement();
	}


	/**
	 * close activity and remove from previous stack
	 * 
	 * @param activity
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			previousActivityStack.remove(activity);
		}
	}

	/**
	 * get current activity from previous stack
	 * 
	 * @return
	 */
	public Activity currentActivity() {
		return previousActivityStack.lastElement();
	}

	/**
	 * add the activity in previous stack
	 * 
	 * @param activity
	 */
	public void pushProviousActivity(Activity activity) {
		if (previousActivityStack == null) {
			previousActivityStack = new Stack<Activity>();
		}
		previousActivityStack.add(activity);
	}
	/**
	 * add activity into behind stack
	 * @param activity
	 */
	public void pushBehindActivity(Activity activity) {
		if (behindActivityStack == null) {
			behindActivityStack = new Stack<Activity>();
		}
		behindActivityStack.add(activity);
	}

	/**
	 * close and remove all activities from previous stack
	 */
	public void popAllActivity() {
		while (true) {
			if (previousActivityStack == null || previousActivityStack.isEmpty()) {
				break;
			}
			Activity activity = currentActivity();
			if (activity == null) {
				break;
			}
			popActivity(activity);     
		}
	}

}
