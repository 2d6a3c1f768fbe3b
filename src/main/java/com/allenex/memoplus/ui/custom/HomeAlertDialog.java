package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Intent;

import com.allenex.memoplus.ui.activity.MainActivity;
import com.mobclick.android.MobclickAgent;

/**
 * Asks before leaving a task-creation step for the home screen; confirming drops the step's screen
 * and opens MainActivity, cancelling only closes the dialog.
 */
public class HomeAlertDialog extends CustomAlertDialog {

	public HomeAlertDialog(final Activity activity, String title, String content) {
		super(activity, title, content);
		setOnClickedListener(new OnClickedListener() {
			@Override
			public void onConfirmClicked(Object o) {
				MobclickAgent.onEvent(activity, "Home");
				Intent intent = new Intent(activity, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}

			@Override
			public void onCancelClicked(Object o) {
			}
		});
	}
}
