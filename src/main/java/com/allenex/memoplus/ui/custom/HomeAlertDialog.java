package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.ui.activity.MainActivity;
import com.mobclick.android.MobclickAgent;

/**
 * Asks before leaving a task-creation step for the home screen; confirming drops the step's screen
 * and opens MainActivity, cancelling only closes the dialog.
 */
public class HomeAlertDialog extends BaseDialog {
	private TextView titleTv;
	private TextView contentTv;
	private Button confirmBtn;
	private Button cancelBtn;

	private String title;
	private String content;

	private Activity activity;

	public HomeAlertDialog(Activity activity, String title, String content) {
		super(activity);
		this.activity = activity;
		this.title = title;
		this.content = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);

		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText(title);
		contentTv = (TextView) findViewById(R.id.contentTv);
		contentTv.setText(content);

		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeAlertDialog.this.cancel();
				MobclickAgent.onEvent(activity, "Home");
				Intent intent = new Intent(activity, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		});

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeAlertDialog.this.cancel();
			}
		});
	}
}
