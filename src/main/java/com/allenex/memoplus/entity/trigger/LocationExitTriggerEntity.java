/*
 * Defines a client-side trigger for leaving a circular area. The area is a centre in degrees times
 * 10^6, a radius in metres, an on/off switch, a correction count and a place name. prepare fills
 * the fields from a parameter map with upper-case keys, and decodeFormattedContent restores them
 * from JSON with lower-case keys. buildFormattedContent writes exactly those JSON keys, so the
 * writer and reader must keep the same names. getParams answers to prepare's upper-case keys, and
 * execute starts the shared LocationService after the base execute.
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
import com.allenex.memoplus.service.LocationService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 离开地点事件
 */
public class LocationExitTriggerEntity extends TriggerEntity {
	private static final long serialVersionUID = 1L;
	// 触发参数
	private int latitudeE6; // 纬度(* 1E6)
	private int longitudeE6; // 经度(* 1E6)
	private int radius; // 触发半径(单位：米)
	private int switchFlag; // 地点开关(1:地点监控生效 0：地点监控不生效)
	private int adjustCount = 0; // 校正次数
	// 显示与导出
	private String locationName; // 地点名称

	public void setPosition(int lat, int lng) {
		this.latitudeE6 = lat;
		this.longitudeE6 = lng;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setSwitch(int flag) {
		this.switchFlag = flag;
	}

	public void setLocationName(String name) {
		this.locationName = name;
	}

	public void setAdjustCount(int adjustCount) {
		this.adjustCount = adjustCount;
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject object = super.buildFormattedContent();
		try {
			object.put("latitude", latitudeE6);
			object.put("longitude", longitudeE6);
			object.put("radius", radius);
			object.put("place", locationName);
			object.put("switch", switchFlag);
			object.put("adjust_count", adjustCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("当离开地区:");
		if (locationName != null) {
			sb.append(locationName);
		}
		// The int is cast to float and then divided by 1E06; e.g. longitudeE6 116397000 prints as
		// 116.397.
		sb.append("[" + (float) latitudeE6 / 1E06 + "," + (float) longitudeE6 / 1E06 + "]");
		sb.append("半径: " + radius + "米时");
		return sb.toString();
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
		// Called after super.execute, with the application context given to each of the three
		// service calls.
		LocationService service = LocationService
				.instance(context.getApplicationContext());
		service.setContext(context.getApplicationContext());
		service.startLocationService(context.getApplicationContext());
	}

	@Override
	public void init(Context context, int index) {
		Resources res = context.getResources();
		String[] names = res.getStringArray(R.array.trigger_location_name);
		String[] descriptions = res
				.getStringArray(R.array.trigger_location_description);
		String name = names[index];
		String description = descriptions[index];
		// this -> trigger, default values
		id = index;
		tag = "TLB01";
		this.name = name;
		entityType = Entity.CLIENT;
		this.description = description;
		channelId = 8;
		layoutId = R.layout.trigger_location_layout;
		isLoop = 9;
	}

	@Override
	public void prepare(Map<String, Object> contentParameters) {
		// LATITUDE, LONGITUDE and RADIUS are required; if any is missing, unboxing null throws
		// NullPointerException and the remaining fields stay unchanged.
		setPosition((Integer) contentParameters.get("LATITUDE"),
				(Integer) contentParameters.get("LONGITUDE"));
		setRadius((Integer) contentParameters.get("RADIUS"));
		// Without SWITCH the flag is 1, meaning monitoring is on; without ADJUST the count
		// restarts at 0.
		if (contentParameters.containsKey("SWITCH")) {
			switchFlag = (Integer) contentParameters.get("SWITCH");
		} else {
			switchFlag = 1;
		}
		if (contentParameters.containsKey("ADJUST")) {
			adjustCount = (Integer) contentParameters.get("ADJUST");
		} else {
			adjustCount = 0;
		}
		locationName = (String) contentParameters.get("NAME");
		// When NAME is absent the title reads "离开null".
		showTitle = "离开" + locationName;
		startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {
		// switchFlag is not reset here, unlike the coordinates, radius and count.
		latitudeE6 = longitudeE6 = radius = adjustCount = 0;
		locationName = null;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject jsonObject) {
		// Fields are overwritten only for keys found in the JSON. If a value fails to read as the
		// expected type, the catch ends decoding there, so later fields and showTitle keep their
		// previous values.
		try {
			if (jsonObject.has("place")) {
				locationName = jsonObject.getString("place");
			}
			if (jsonObject.has("radius")) {
				radius = jsonObject.getInt("radius");
			}
			if (jsonObject.has("latitude")) {
				latitudeE6 = jsonObject.getInt("latitude");
			}
			if (jsonObject.has("longitude")) {
				longitudeE6 = jsonObject.getInt("longitude");
			}
			if (jsonObject.has("switch")) {
				switchFlag = jsonObject.getInt("switch");
			}
			if (jsonObject.has("adjust_count")) {
				adjustCount = jsonObject.getInt("adjust_count");
			}
			showTitle = "离开" + locationName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Object getParams(String key) {
		// key must not be null; any key other than these six gives null.
		if (key.equals("LATITUDE")) {
			return latitudeE6;
		} else if (key.equals("LONGITUDE")) {
			return longitudeE6;
		} else if (key.equals("RADIUS")) {
			return radius;
		} else if (key.equals("SWITCH")) {
			return switchFlag;
		} else if (key.equals("ADJUST")) {
			return adjustCount;
		} else if (key.equals("NAME")) {
			return locationName;
		}
		return null;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity entity) {
		String formatContent = "";
		if (entity != null && entity.display != null) {
			formatContent = entity.display;
			// Replacement happens only for placeholders found in display. A null locationName
			// is replaced with an empty string.
			if (formatContent.contains("(>placename<)")) {
				formatContent = formatContent.replace(
						"(>placename<)", locationName != null ? locationName : "");
			}
			if (formatContent.contains("(>range<)")) {
				// e.g. radius 200 turns "离开(>range<)米" into "离开200米"; all occurrences are
				// replaced.
				formatContent = formatContent.replace("(>range<)",
						String.valueOf(radius));
			}
		}
		return formatContent;
	}
}
