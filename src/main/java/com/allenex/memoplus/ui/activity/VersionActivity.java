/*
 * Shows an empty screen while MobclickAgent presents its update dialog; any touch on the empty
 * view finishes the activity.
 */
package com.allenex.memoplus.ui.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.allenex.memoplus.R;
import com.mobclick.android.MobclickAgent;

public class VersionActivity extends SuperActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);

		MobclickAgent.showUpdateDialog(this);
		
		findViewById(R.id.empty).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false, so the touch is not consumed.
				finish();
				return false;
			}
		});
	}
}
