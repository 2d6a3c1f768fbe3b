/*
 * Base for a trigger screen that holds the trigger entity and its channel. setTrigger applies
 * collected values to the trigger through prepare.
 */
package com.allenex.memoplus.ui.activity;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.channel.ChannelEntity;

import java.util.Map;

public class TriggerActivity extends TopBottomActivity {

	public Entity triggerEntity;      

	public ChannelEntity channel;
	
	/**
	 * 初始化触发对象
	 */
	public void initTrigger(){
		// triggerEntity must be set before this call, because its name and description fill the
		// header. The channel is found from the task's tcId.
		channel = AppUtils.getChannelEntity(taskEntity.tcId);

		initFixedView(2, "条件内容", "", triggerEntity.name, triggerEntity.description, null);
	}
	
	/**
	 * 设置触发值
	 * @param value
	 */
	public void setTrigger(Map<String, Object> value, boolean templateFlag){
		this.triggerEntity.prepare(value);
	}
	
	public void continueStep(){
	}

	@Override
	void back() {
		finish();
	}

	@Override
	void next() {
		
	}
}
