/*
 * Models a client-side trigger on the phone's power source, held as a bit mask: 0x01 for AC, 0x02
 * for USB and 0x04 for not charging, per the labels the code appends. prepare and
 * decodeFormattedContent both fill the mask and a switch flag, then rebuild the title from the
 * mask. buildFormattedContent writes the two ints to JSON. getOutputTriggerContent fills a
 * (>mode<) placeholder in display text with the source name.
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

public class PhoneBatteryModeTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * Bit mask of the selected modes; several bits may be set at once, and 0 selects none.
	 */
	private int batteryMode = 0;
	/**
	 * Written and read unchanged under "switch" and "SWITCH"; it is 1 at declaration, after
	 * restore, and in prepare when the key is absent.
	 */
	private int switchFlag = 1;

	public void setBatteryMode(int value) {
		batteryMode = value;
	}

	public void setSwitch(int value) {
		switchFlag = value;
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject obj = super.buildFormattedContent();

		try {
			obj.put("battery_mode", batteryMode);
			obj.put("switch", switchFlag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("当手机处于: ");
		// Each set bit adds its label, and later labels start with a space; mask 3 gives "当手机处于:
		// AC电源充电模式 USB充电模式 时", and mask 2 alone leaves a double space before the USB label.
		if ((batteryMode & 0x01) != 0) {
			sb.append("AC电源充电模式");
		}
		if ((batteryMode & 0x02) != 0) {
			sb.append(" " + "USB充电模式");
		}
		if ((batteryMode & 0x04) != 0) {
			sb.append(" " + "非充电充电模式");
		}
		sb.append(" 时");
		return sb.toString();
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject j) {
		// Each key is read only when present; a bad value is printed and the field keeps its
		// earlier value.
		if (j.has("battery_mode")) {
			try {
				batteryMode = j.getInt("battery_mode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (j.has("switch")) {
			try {
				switchFlag = j.getInt("switch");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The title lists the same labels that prepare builds; mask 0 leaves it empty.
		StringBuilder sb = new StringBuilder();
		if ((batteryMode & 0x01) != 0) {
			sb.append("AC电源充电模式");
		}
		if ((batteryMode & 0x02) != 0) {
			sb.append(" " + "USB充电模式");
		}
		if ((batteryMode & 0x04) != 0) {
			sb.append(" " + "非充电模式");
		}
		super.showTitle = sb.toString();
		return null;
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public Object getParams(String key) {
		// Any other key returns null; the key must be non-null because equals is called on it.
		if (key.equals("BATTERY_MODE")) {
			return Integer.valueOf(batteryMode);
		} else if (key.equals("SWITCH")) {
			return Integer.valueOf(switchFlag);
		}
		return null;
	}

	@Override
	public void init(Context context, int id) {
		Resources res = context.getResources();
		String name = res.getStringArray(R.array.trigger_phone_name)[id];
		String desc = res.getStringArray(R.array.trigger_phone_description)[id];

		this.id = id;
		this.tag = "TPH03";
		this.name = name;
		this.entityType = Entity.CLIENT;
		this.description = desc;
		this.channelId = 7;
		this.layoutId = R.layout.trigger_phone_battery_mode_layout;
		// Placeholder title until prepare or decodeFormattedContent replaces it.
		super.showTitle = "电源模式";
		isLoop = 9;//电源模式
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// BATTERY_MODE must be present, because its value is unboxed straight to an int; SWITCH
		// falls back to 1.
		setBatteryMode((Integer) value.get("BATTERY_MODE"));
		if (value.containsKey("SWITCH")) {
			switchFlag = (Integer) value.get("SWITCH");
		}else{
			switchFlag = 1;
		}

		StringBuilder sb = new StringBuilder();
		if ((batteryMode & 0x01) != 0) {
			sb.append("AC电源充电模式");
		}
		if ((batteryMode & 0x02) != 0) {
			sb.append(" " + "USB充电模式");
		}
		if ((batteryMode & 0x04) != 0) {
			sb.append(" " + "非充电模式");
		}
		super.showTitle = sb.toString();

		super.startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {
		batteryMode = 0;
		switchFlag = 1;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity contentEntity) {
		String outputContent = "";
		// Returns "" when there is no entity or no display text; text without the placeholder
		// comes back unchanged.
		if (contentEntity != null && contentEntity.display != null) {
			outputContent = contentEntity.display;
			// The AC and USB bits name their sources, both together when both are set. A mask with
			// neither bit is shown as 非充电.
			if (outputContent.contains("(>mode<)")) {
				// Example: mask 3 gives "AC交流电/USB", mask 5 gives "AC交流电", mask 6 gives "USB", and
				// mask 4 gives "非充电".
				if ((batteryMode & 0x03) == 0x03) {
					outputContent = outputContent.replace("(>mode<)", "AC交流电/USB");
				} else if ((batteryMode & 0x01) != 0) {
					outputContent = outputContent.replace("(>mode<)", "AC交流电");
				} else if ((batteryMode & 0x02) != 0) {
					outputContent = outputContent.replace("(>mode<)", "USB");
				} else {
					outputContent = outputContent.replace("(>mode<)", "非充电");
				}
			}
		}
		return outputContent;
	}
}
