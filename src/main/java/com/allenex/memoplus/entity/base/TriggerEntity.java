/*
 * Concrete trigger Entity with mostly empty hooks and null-returning getters. It adds loop fields
 * that nothing here reads. buildFormattedContent builds the same JSON shape as FireEntity under
 * the keys trid, tr_desc and tchannel. The two-argument execute bumps the trigger count in the
 * LogDataEntity singleton, while the handler form calls addFCount.
 */
package com.allenex.memoplus.entity.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.data.LogDataEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 
 * [Description] : 触发实体
 */
public class TriggerEntity extends Entity {

	private static final long serialVersionUID = 1L;

	public int isLoop;//是否循环
	
	public int loopType;//循环类型
	
	/**
	 * Typed Object, so any time representation can be stored; callers must cast on read.
	 */
	public Object startTime;
	
	public String loopContent;

	@Override
	public void init(Context context, int userHashCode) {

	}

	@Override
	public void prepare(Map<String, Object> params) {

	}

	@Override
	public void execute(Context context, Bundle conditionBundle) {
		LogDataEntity.getInstance().addTCount();
	}

	@Override
	public Object getParams(String params) {
		return null;
	}

	@Override
	public String buildSummary() {
		return null;
	}

	/**
	 * 构成格式
	 */
	@Override
	public JSONObject buildFormattedContent() {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		// tr_desc holds null unless a subclass overrides buildSummary.
		valueMap.put("trid", this.tag);
		valueMap.put("tr_desc", this.buildSummary());
		valueMap.put("tchannel", this.channelId);
		return AppUtils.formatJson(valueMap);
	}

	public JSONObject decodeFormattedContent(JSONObject trData) {

		return null;
	}

	public void execute(Context context, Bundle conditionBundle,
			Handler mHandler) {
		LogDataEntity.getInstance().addFCount();
	}

	@Override
	public void restore() {

	}

	@Override
	public String getOutputTriggerContent(ContentEntity contentEntity) {
		return null;
	}
	
	public Map<String, Object> prepareEmotions() {
		return null;
	}
}
