/*
 * Stand-in for the Umeng analytics SDK (com.mobclick.android.MobclickAgent), which has no Maven
 * artifact. Analytics calls do nothing; an update check always answers "no update" (1).
 */
package com.mobclick.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobclickAgent {
	public static boolean updateAutoPopup;
	public static boolean mUpdateOnlyWifi;
	private static UmengUpdateListener updateListener = null;

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	/**
	 * Answers later on the main thread, to the listener set by then (callers set it after this
	 * call).
	 */
	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(1);
				}
			}
		});
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void showUpdateDialog(Context context) {
	}
}
