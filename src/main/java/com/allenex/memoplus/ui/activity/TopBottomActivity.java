/*
 * Base for the task-creation steps that show a top bar with back and home buttons. Instead of
 * receiving the task through the intent, onCreate takes the current task from TaskManager, so the
 * steps work on the task held there. Subclasses call initFixedView after setContentView and supply
 * the back() and next() hooks.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.custom.HomeAlertDialog;
import com.mobclick.android.MobclickAgent;

public abstract class TopBottomActivity extends SuperActivity {

	public TaskEntity taskEntity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TaskManager taskManager = TaskManager.getTaskManager(this);
		taskEntity = taskManager.getCurrentTask();
	}
	
	/**
	 * 设置固定栏目
	 */
	void initFixedView(final int step, String title1, String title2, String title3, String title4, Drawable drawable){

		// Each part of the header is changed only when its argument is non-null, so null keeps the
		// layout's default.
		if(drawable != null){
			((ImageView)findViewById(R.id.top_title)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.top_title)).setBackgroundDrawable(drawable);
		}
		if(title1 != null){
			((TextView)findViewById(R.id.top_title1)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.top_title1)).setText(title1);
		}
		if(title3 != null){
			((TextView)findViewById(R.id.titleTv)).setText(title3);
		}
		if(title4 != null){
			((TextView)findViewById(R.id.descriptionTv)).setText(title4);
		}
		
		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {back();}
		});
		
		// Step 0 goes home at once, clearing the activities above MainActivity and then calling
		// back(). Any other step first shows a dialog warning that the current task will be
		// discarded.
		findViewById(R.id.top_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回首页
				if(step != 0){
					String title = "返回首页，当前任务会被丢弃";
					String contentTxt = "确认要返回首页么？";
					new HomeAlertDialog(TopBottomActivity.this, title, contentTxt).show();
				}else{
					MobclickAgent.onEvent(TopBottomActivity.this, "Home");
					Intent intent = new Intent(TopBottomActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				   	startActivity(intent);
					back();
				}
			}
		});
	}
	
	
	
	/**
	 * 进行下一步操作
	 * @param activityName
	 */
	public void continueStep(String activityName){
		try {
			Class<?> act = null;
			
			// No task extra is added, because steps built on this class read the task from
			// TaskManager. On ClassNotFoundException nothing is started and next() is skipped.
			act = Class.forName(activityName); 
			Intent intent = new Intent(this, act);
			startActivity(intent);
			next();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 点击了返回额外要做的相关操作
	 */
	abstract void back();
	
	/**
	 * 点击了下一步额外要做的相关操作
	 */
	abstract void next();
	
}
