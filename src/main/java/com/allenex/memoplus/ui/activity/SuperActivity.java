/*
 * Base activity for the app. Each instance adds itself to a static count and list on create and
 * removes itself on destroy, so closeAllActivity can finish every open screen and the last
 * destroyed one can end the process when a restart was requested. It also owns one reusable
 * progress dialog, installs a crash handler, and reports resume and pause to MobclickAgent.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.application.MemoPlusApp;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.ui.custom.MemoPlusProgressDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SuperActivity extends Activity {
	public static AtomicInteger ALIVEACTIVITY = new AtomicInteger();
	public static List<Activity> activityList = new ArrayList<Activity>();
	private MemoPlusProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// Installed again on every create, and it replaces the default handler for all threads.
    	Thread.setDefaultUncaughtExceptionHandler(new MemoPlusCrashHandler(this));
    	
		ALIVEACTIVITY.set(ALIVEACTIVITY.get() + 1);
		activityList.add(this);
		AppUtils.log(Log.VERBOSE, "Activity", "Add activity:" + activityList.size());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ALIVEACTIVITY.set(ALIVEACTIVITY.get() - 1);
		activityList.remove(this);
		AppUtils.log(Log.VERBOSE, "Activity", "Delete activity:" + activityList.size());
		if(null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		// Strips drawables from the view with id rootView. A layout without that id gives null,
		// which unbindDrawables passes over.
		unbindDrawables(findViewById(R.id.rootView));
        System.gc();
		// Ends the process once no tracked activity is alive and the application's
		// restartApplication flag is set.
		if (ALIVEACTIVITY.get() < 1 && ((MemoPlusApp) getApplication()).restartApplication.get()) {
			System.exit(0);
		}
	}
	
	/**
	 * 描述：关闭所有的Activity.
	 */
	public static void closeAllActivity() {
		AppUtils.log(Log.VERBOSE, "Activity", "Close all activity:" + activityList.size());
		for(Activity activity : activityList) {
			AppUtils.log(Log.VERBOSE, "Activity", "Finish activity:" + activity.getLocalClassName());
			activity.finish();
		}
	}
	
	/**
	 * Walks the view tree depth first, clearing background callbacks and image drawables. It skips
	 * AdapterView children and empties each group after handling its children.
	 */
	private void unbindDrawables(View v) {
		if (v != null && v.getBackground() != null) {
			// 先取消Drawable的Callback
			v.getBackground().setCallback(null);
			v.setBackgroundDrawable(null);
		}
		if (v instanceof ImageView) {
			ImageView imageview = (ImageView) v;
			if (imageview.getDrawable() != null) {
				imageview.setImageDrawable(null);
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (!(((ViewGroup) v).getChildAt(i) instanceof AdapterView<?>)) {
					unbindDrawables(((ViewGroup) v).getChildAt(i));
				}
			}
			((ViewGroup) v).removeAllViews();
		}
	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Any screen that resumes after Constants.Exit is set finishes itself.
		if(Constants.Exit) {
			finish();
		}
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void showProgressDialog(String content) {
		if(null == progressDialog) {
			progressDialog = new MemoPlusProgressDialog(this, content);
		} else {
			progressDialog.setMessage(content);
		}
		progressDialog.show();
	}
	
	/**
	 * Must come after showProgressDialog, because progressDialog is null until then.
	 */
	public void setProgressText(String content) {
		progressDialog.setMessage(content);
	}
	
	public void cancelProgressDialog() {
		// Does nothing when the activity is finishing or no dialog was ever shown.
		if(!isInterrupt() && null != progressDialog) {
			progressDialog.cancel();
		}
	}
	
	public void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}
	
	//监测当前Activity是否已经finish
	public boolean isInterrupt() {
		return this == null ? true : isFinishing();
	}
}
