/*
 * Abstract base for the panels that configure a task's action (fire) entity. Nothing is wired in
 * the constructors. init must be called first: it takes the current task from TaskManager, stores
 * the entity, template text and value map, and casts the context to TaskFireActivity, so the view
 * must be hosted in that activity. It then may show the tag instruction dialog and calls
 * initLayout followed by updateLayout. Subclasses implement check and report through the listener
 * set with setOnCheckFinished.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.activity.TaskFireActivity;
import com.allenex.memoplus.ui.custom.InstructionDialog;

import java.util.Map;

public abstract class FireLayout extends LinearLayout
{
	TaskFireActivity fireActivity;
	TaskEntity taskEntity;
	public Entity fireEntity;
	OnCheckFinishedListener onCheckFinishedListener;
	OnSearchButtonCLickedListener onSearchButtonCLickedListener;

	Context context;


	public ChannelEntity channel;
	public LinearLayout fireLayout;
	public Map<String, Object> valueMap;
	/**
	 * Template text that subclasses render as the initial content.
	 */
	public String templateContent;

	private TaskManager taskManager;

	public FireLayout(Context context)
	{
		super(context);
		this.context = context;
		initFire();
	}

	public FireLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initFire();
	}

	public void init(Entity fireEntity, String templateTask, Map<String, Object> valueMap)
	{
		taskManager = TaskManager.getTaskManager(context);
		this.fireEntity = fireEntity;
		this.taskEntity = taskManager.getCurrentTask();
		templateContent = templateTask;
		this.valueMap = valueMap;
		fireActivity = (TaskFireActivity) context;

		final SharedPreferences setting = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		// The instruction dialog shows on every init until the user confirms it, and
		// onNotifyChecked stores false under "instruction_emotion". The default of true makes it
		// appear on first use.
		if(setting.getBoolean("instruction_emotion", true))
		{
			StringBuilder builder = new StringBuilder();
			builder.append("(>city<)  (>now_cond<)  (>now_temp<)\r\n\r\n");
			builder.append("您可以在提醒内容中插入这样的\"标签\",\r\n");
			builder.append("在收到提醒时，\"标签\"会被智能替换哦!\r\n\r\n");
			builder.append("比如\"明天(>city<)的天气。\"中, 若您选择了北京的天气, 在您收到提醒时, (>city<)会被替换为北京。");

			InstructionDialog instructionDialog = new InstructionDialog(fireActivity, "标签替换", builder.toString());
			instructionDialog.setOnClosedListener(new InstructionDialog.OnClosedListener()
			{
				@Override
				public void onNotifyChecked()
				{
					SharedPreferences.Editor editor = setting.edit();
					editor.putBoolean("instruction_emotion", false);
					editor.commit();
				}
			});
			instructionDialog.show();
		}

		// initLayout runs before updateLayout, so updateLayout can rely on the views and values
		// that initLayout sets up.
		initLayout();
		updateLayout();
	}

	abstract void initLayout();

	private void initFire()
	{

	}

	/**
	 * Does nothing by default. Subclasses that launch activities handle results here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void updateLayout()
	{
	}

	public abstract void check();

	public void setOnCheckFinished(OnCheckFinishedListener onCheckFinishedListener)
	{
		this.onCheckFinishedListener = onCheckFinishedListener;
	}

	public interface OnCheckFinishedListener
	{
		/**
		 * warningInfo is null on success, or a message to show when the input is rejected.
		 */
		public void onCheckFinished(String warningInfo);
	}

	public void setOnSearchButtonCLickedListener(OnSearchButtonCLickedListener onSearchButtonCLickedListener)
	{
		this.onSearchButtonCLickedListener = onSearchButtonCLickedListener;
	}

	public interface OnSearchButtonCLickedListener
	{
		void onClickedListener();
	}
}
