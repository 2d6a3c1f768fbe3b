/*
 * Holds a battery-level condition as a percentage threshold, a direction and a switch value, on
 * top of the base trigger fields. init must run first, because it sets the tag, channel, layout
 * and a default title. After that, prepare fills the fields from a form's value map,
 * buildFormattedContent writes them to JSON, and decodeFormattedContent reads them back. prepare
 * and decode also rebuild showTitle from the level and direction. getOutputTriggerContent fills
 * the (>dir<) and (>level<) placeholders in display text.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBatteryTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Threshold percentage, 0 until prepare or decode sets it.
	 */
	private int batteryLevel = 0;
	/**
	 * Defaults to 1; restore resets it to 1, and so does prepare when the map has no SWITCH key.
	 */
	private int switchFlag = 1;
	/** 1: higher than, 0: lower than. */
	private int batteryDir = 0;

	public PhoneBatteryTriggerEntity() {

	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setBatteryDir(int batteryDir) {
		this.batteryDir = batteryDir;
	}

	public void setSwitch(int switchFlag) {
		this.switchFlag = switchFlag;
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			json.put("battery_level", batteryLevel);
			// The direction is stored as a string. decodeFormattedContent reads it with getInt,
			// and org.json converts a numeric string to an int.
			json.put("battery_dir", String.valueOf(batteryDir));
			json.put("switch", switchFlag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
		// Only 1 selects "higher" here. For example, dir 1 and level 80 give "当电池电量高于:80% 时".
		if (1 == batteryDir)
			sb.append("当电池电量高于:");
		else
			sb.append("当电池电量低于:");
		sb.append(batteryLevel);
		sb.append("% 时");
		return sb.toString();
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		// Each key has its own try, so a bad value leaves only that field unchanged and the other
		// keys still decode.
		if (json.has("battery_level"))
			try {
				batteryLevel = json.getInt("battery_level");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		if (json.has("battery_dir"))
			try {
				batteryDir = json.getInt("battery_dir");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		if (json.has("switch"))
			try {
				switchFlag = json.getInt("switch");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		StringBuffer sb = new StringBuffer();
		// Here 0 selects "lower" and any other value "higher". For example, dir 0 and level 20
		// give "电量低于20%".
		if (batteryDir == 0)
			sb.append("电量低于");
		else
			sb.append("电量高于");
		sb.append(String.valueOf(batteryLevel) + "%");

		showTitle = sb.toString();
		return null;
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public Object getParams(String label) {
		// These labels match the keys prepare reads; any other label returns null.
		if(label.equals("BATTERY_LEVEL"))
			return batteryLevel;
		else if(label.equals("BATTERY_DIR"))
			return batteryDir;
		else if(label.equals("SWITCH"))
			return switchFlag;
		else
		return null;
	}

	@Override
	public void init(Context context, int id) {
		Resources r = context.getResources();
		// id indexes the phone trigger arrays, which PhoneCalledTriggerEntity also uses. An id
		// outside the arrays throws ArrayIndexOutOfBoundsException.
		String name = r
				.getStringArray(R.array.trigger_phone_name)[id];
		String description = r
				.getStringArray(R.array.trigger_phone_description)[id];

		this.id = id;
		this.tag = "TPH02";
		this.name = name;
		this.entityType = Entity.CLIENT;
		this.description = description;
		channelId = 7;
		layoutId = R.layout.trigger_phone_battery_level_layout;
		// Placeholder title, kept until prepare or decode builds one from the real values.
		showTitle = "低电量";
		isLoop = 9;
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// BATTERY_LEVEL and BATTERY_DIR must be present as Integer. A missing key unboxes null and
		// throws NullPointerException.
		setBatteryLevel((Integer) value.get("BATTERY_LEVEL"));
		setBatteryDir((Integer) value.get("BATTERY_DIR"));
		if (value.containsKey("SWITCH"))
			switchFlag = (Integer) value.get("SWITCH");
		else
			switchFlag = 1;
		StringBuffer sb = new StringBuffer();
		if (this.batteryDir == 0)
			sb.append("电量低于");
		else
			sb.append("电量高于");
		sb.append(String.valueOf(batteryLevel) + "%");

		showTitle = sb.toString();
		// Records the moment prepare ran, not a time taken from the map.
		startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {
		// Puts back the same defaults as the field initializers.
		batteryLevel = 0;
		batteryDir = 0;
		switchFlag = 1;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity contentEntity) {
		String outputContent = "";
		if (contentEntity == null || contentEntity.display == null)
			return outputContent;
		outputContent = contentEntity.display;

		// For example, display "电量(>dir<)于(>level<)" with dir 0 and level 15 becomes "电量低于15%".
		if (outputContent.contains("(>dir<)"))
			if (1 == batteryDir)
				outputContent = outputContent.replace(
						"(>dir<)", "高");
			else
				outputContent = outputContent.replace(
						"(>dir<)", "低");

		if (outputContent.contains("(>level<)"))
			outputContent = outputContent.replace(
					"(>level<)", batteryLevel + "%");

		return outputContent;
	}
}
