/*
 * Models a one-time trigger for a fixed date and minute. prepare takes year, month (1-based), day,
 * hour and minute from a map and sets showTitle and startTime to their formatted text.
 * decodeFormattedContent fills the same fields from a saved start_time string, and
 * buildFormattedContent writes that text with the time zone and output 0. execute converts the
 * fields to epoch milliseconds and registers one DATETIME alarm, and all fields start at
 * Integer.MAX_VALUE as an unset marker.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.service.NotificationService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固定时间触发器，指定一个时间到达后执行
 */
public class TimeFixTriggerEntity extends TriggerEntity{

	private static final long serialVersionUID = 1L;
	private int year,month,day,hour,minute;
	
	public TimeFixTriggerEntity() {
		super();
		year=Integer.MAX_VALUE;
		month=Integer.MAX_VALUE;
		day=Integer.MAX_VALUE;
		hour=Integer.MAX_VALUE;
		minute=Integer.MAX_VALUE;
	}
	
	public void setYear(int year) {
		this.year = year;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public long getStartMillSeconds() {
		Calendar calendar = Calendar.getInstance();
		// Month 3 becomes Calendar index 2. Seconds and milliseconds are cleared to zero.
		calendar.set(year, month-1, day, hour, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	public String getFormatDateTime() {
		return AppUtils.getFormatDateTime(year, month, day, hour, minute);
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			json.put("time_zone", AppUtils.getTimezone());
			json.put("start_time", getFormatDateTime());
			// output is always written as 0 here.
			json.put("output", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		try {
			if (json.has("start_time")) {
				String start_time = json.getString("start_time");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar c = Calendar.getInstance();
				Date date = sdf.parse(start_time);
				c.setTime(date);
				year = c.get(Calendar.YEAR);
				// Calendar months run 0 to 11, so adding 1 keeps month 1-based as prepare stores
				// it; March parses to 2 and is stored as 3.
				month = c.get(Calendar.MONTH) + 1;
				day = c.get(Calendar.DAY_OF_MONTH);
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
				showTitle = getFormatDateTime();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder summary=new StringBuilder();
		summary.append("到达指定时间时").append("<br>时间：").append(getFormatDateTime());
		return summary.toString();
	}

	@Override
	public void execute(Context context, Bundle data) {
		super.execute(context, data);
		// && binds tighter than ||, so a bundle without FIRE always schedules; when FIRE is
		// present, values 6, 10, 11 and 12 skip the alarm.
		if(!data.containsKey("FIRE") || 6 != data.getInt("FIRE") && 10 != data.getInt("FIRE")
				&& 11 != data.getInt("FIRE") && 12 != data.getInt("FIRE")) {
			long startTime = getStartMillSeconds();
			data.putLong("STARTTIME", startTime);
			// WEEKDAY 127 goes with every alarm this trigger sets.
			data.putInt("WEEKDAY", 127);
			NotificationService.startOnceAlarm(context, "DATETIME", data,startTime);
		}
	}
	
	@Override
	public void setOutput(int key, int value) {
		
	}
	
	@Override
	public void prepare(Map<String, Object> map) {
		// Each value is unboxed, so all five keys must be present as Integer; a missing or
		// mistyped one throws before showTitle and startTime are set, with earlier fields already
		// changed.
		setYear((Integer)map.get("YEAR"));
		setMonth((Integer)map.get("MONTH"));
		setDay((Integer)map.get("DAY"));
		setHour((Integer)map.get("HOUR"));
		setMinute((Integer)map.get("MINUTE"));
		showTitle = getFormatDateTime();
		startTime = getFormatDateTime();
	}
	
	@Override
	public Object getParams(String targetName) {
		Object object = null;
		if (targetName.equals("START_TIME")) {
			// Unlike getStartMillSeconds, seconds and milliseconds are not cleared, so this value
			// carries those of the moment of the call.
			Calendar calendar = Calendar.getInstance();
			// month is stored 1-based, Calendar expects 0-based
			calendar.set(year, month - 1, day, hour, minute);
			object = calendar.getTimeInMillis();
		} else if (targetName.equals("YEAR")) {
			object = year;
		} else if (targetName.equals("MONTH")) {
			object = month;
		} else if (targetName.equals("DAY")) {
			object = day;
		} else if (targetName.equals("HOUR")) {
			object = hour;
		} else if (targetName.equals("MINUTE")) {
			object = minute;
		}
		return object;
	}
	
	@Override
	public void init(Context context, int templateId) {
		Resources res = context.getResources();
		String [] names = res.getStringArray(R.array.trigger_datetime_name);
		String [] descriptions = res.getStringArray(R.array.trigger_datetime_description);
		String name = names[templateId];
		String description = descriptions[templateId];
		this.id = templateId;
		this.tag = "TDT01";
		this.name = name;
		this.entityType = 2;
		this.description = description;
		channelId = 1;
		layoutId = R.layout.trigger_time_fix_layout;
		isLoop = 0;
	}

	@Override
	public void restore() {
		// Returns the five fields to the constructor's unset markers; showTitle and startTime keep
		// their last text.
		year = Integer.MAX_VALUE;
		month = Integer.MAX_VALUE;
		day = Integer.MAX_VALUE;
		hour = Integer.MAX_VALUE;
		minute = Integer.MAX_VALUE;
	}

}
