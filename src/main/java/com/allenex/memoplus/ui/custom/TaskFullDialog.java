/*
 * Shows a titled alert that offers either to open the task manager screen or just to close. The
 * constructor stores the title and content, and onCreate() puts them into the alert_dialog layout.
 * The confirm button cancels the dialog and starts TaskManagerActivity from the stored context,
 * while the cancel button only cancels it.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.ui.activity.TaskManagerActivity;

public class TaskFullDialog extends BaseDialog{
	private TextView titleTv;
	private TextView contentTv;
	private Button confirmBtn;
	private Button cancelBtn;
	
	private String title;
	private String content;
	
	private Context context;
	
	public TaskFullDialog(Context context, String title, String content) {
		super(context);
		this.context = context;
		this.title = title;
		this.content = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView(), since window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
		
		titleTv = (TextView)findViewById(R.id.titleTv);
		titleTv.setText(title);
		contentTv = (TextView)findViewById(R.id.contentTv);
		contentTv.setText(content);
		
		confirmBtn = (Button)findViewById(R.id.confirmBtn);
		confirmBtn.setText("管理任务");
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskFullDialog.this.cancel();
				// No new-task flag is added, so the context passed in should be an Activity for
				// this start to work.
				Intent intent = new Intent(TaskFullDialog.this.context, TaskManagerActivity.class);
				TaskFullDialog.this.context.startActivity(intent);
			}
		});
		
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		cancelBtn.setText("放弃任务");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskFullDialog.this.cancel();
			}
		});
	}
}
