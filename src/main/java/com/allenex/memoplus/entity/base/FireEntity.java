/*
 * Concrete fire Entity with mostly empty hooks: the lifecycle methods do nothing and the getters
 * return null. buildFormattedContent packs tag, summary and channel into JSON through
 * AppUtils.formatJson, and the handler form of execute bumps the fire count in the LogDataEntity
 * singleton.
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
 * [Description] : 触发动作Entity
 */
public class FireEntity extends Entity {

	private static final long serialVersionUID = 1L;
	private int priority; //触发动作优先级变量

	@Override
	public void init(Context context, int userHashCode) {

	}

	@Override
	public void prepare(Map<String, Object> params) {

	}

	@Override
	public void execute(Context context, Bundle conditionBundle) {

	}

	@Override
	public Object getParams(String params) {
		return null;
	}

	@Override
	public String buildSummary() {
		return null;
	}

	@Override
	public JSONObject buildFormattedContent() {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		// With tag "F1" and channelId 3, the map is {frid=F1, fr_desc=null, fchannel=3}, since
		// buildSummary returns null here.
		valueMap.put("frid", this.tag);
		valueMap.put("fr_desc", this.buildSummary());
		valueMap.put("fchannel", this.channelId);
		return AppUtils.formatJson(valueMap);
	}

	public JSONObject decodeFormattedContent(JSONObject frData) {
		return null;
	}

	public void execute(Context context, Bundle conditionBundle,
			Handler mHandler) {
		// The handler is not used, and the two-argument execute above does not count anything.
		LogDataEntity.getInstance().addFCount();
	}

	@Override
	public void restore() {

	}

	@Override
	public String getOutputTriggerContent(ContentEntity contentEntity) {
		return null;
	}
}
