/*
 * Base for screens that receive the task being worked on as the serialized intent extra TASKENTITY
 * and pass it on the same way. initFixedView wires the title and back button to back().
 * continueStep opens the next screen by class name and then calls next().
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.task.TaskEntity;

public abstract class TopActivity extends SuperActivity {

	public TaskEntity taskEntity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taskEntity = (TaskEntity)getIntent().getSerializableExtra("TASKENTITY");
	}
	
	/**
	 * 设置固定栏目
	 */
	void initFixedView(String topTitle, Drawable drawable){
		// A drawable replaces the title text as the view's background; the text is set only when
		// no drawable is given.
		if(drawable != null){
			((TextView)findViewById(R.id.titleTv)).setBackgroundDrawable(drawable);
		}else{
			((TextView)findViewById(R.id.titleTv)).setText(topTitle);
		}
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {back();}
		});
	}
	
	/**
	 * 进行下一步操作
	 * @param activityName
	 */
	public void continueStep(TaskEntity taskEntity, String activityName){
		// If the name resolves to no class, the exception is printed and neither the activity nor
		// next() runs.
		try {
			Class<?> act = null;
			act = Class.forName(activityName); 
			Intent intent = new Intent(this, act);
			intent.putExtra("TASKENTITY", taskEntity);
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
