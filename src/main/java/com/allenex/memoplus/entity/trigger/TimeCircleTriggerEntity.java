/*
 * Represents a repeating time trigger that either follows a loop rule passed in at run time or,
 * when flag is 1, a lunar-calendar rule of type 0 to 3. prepare (from a map) and
 * decodeFormattedContent (from JSON) both fill the rule fields, pull hour and minute out of a
 * "yyyy-MM-dd HH:mm:ss" start time and rebuild showTitle, and buildFormattedContent writes them
 * back. execute turns the rule into a content string and loop type, asks
 * AppUtils.computeExecuteCalendar for the fire time, and registers a one-shot DATETIME alarm with
 * NotificationService.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.ChineseCalendar;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.service.NotificationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeCircleTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * hour and minute start at Integer.MAX_VALUE as an unset marker until prepare or decode
	 * assigns them; weekDay is written only by execute and restore.
	 */
	private int hour,minute,weekDay;
	private String summary;
	/**
	 * flag 1 selects the lunar rule; type, leap_m, solar_term and cn_fest are read by execute and
	 * buildFormattedContent only in that case.
	 */
	private int flag,type,leap_m,solar_term,cn_fest;

	public TimeCircleTriggerEntity(){
		super();
		hour = Integer.MAX_VALUE;
		minute = Integer.MAX_VALUE;
		flag = 0;
		type = Integer.MAX_VALUE;
	}
	
	public void setHour(int hour) {
		this.hour = hour;
	}
	
	public void setMinute(int minute) {
		this.minute = minute;
	}
	
	/**
	 * Uses today's date with the stored hour and minute; seconds and milliseconds stay as they
	 * were at the call.
	 */
	public long getStartMillSeconds() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(year, month, day, hour, minute);
		return calendar.getTimeInMillis();
	}
	
	public String getFormatTime() {
		StringBuilder formatTime = new StringBuilder();
		// Pads to two digits, so hour 8 and minute 5 give 08:05:00.
		formatTime.append(String.format("%02d", hour)).append(":")
				  .append(String.format("%02d", minute)).append(":").append("00");
		return formatTime.toString();
	}
	
	public String getFormatDateTime() {
		StringBuilder formatTime = new StringBuilder();
		formatTime.append(AppUtils.getFormatDate(getStartMillSeconds())).append(" ")
				  .append(String.format("%02d", hour)).append(":")
				  .append(String.format("%02d", minute)).append(":").append("00");
		return formatTime.toString();
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			json.put("time_zone", AppUtils.getTimezone());
			json.put("flag", flag);
			// Lunar rules pass the stored start_time string and every rule field on; otherwise
			// start_time is rebuilt as today's date at hour:minute.
			if (flag == 1) {
				json.put("start_time", startTime);
				json.put("type", type);
				json.put("leap_m", leap_m);
				json.put("solar_term", solar_term);
				json.put("cn_fest", cn_fest);
				json.put("loopContent", loopContent);
				json.put("summary", summary);
			} else {
				json.put("start_time", getFormatDateTime());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		try {
			if (json.has("start_time")) {
				startTime = json.getString("start_time");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar c = Calendar.getInstance();
				// A parse failure jumps to the catch, leaving hour, minute, every later field and
				// showTitle as they were, while startTime already holds the new string.
				Date date = sdf.parse((String) startTime);
				c.setTime(date);
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			}
			if (json.has("summary")) {
				summary = json.getString("summary");
			}
			if (json.has("loopContent")) {
				loopContent = json.getString("loopContent");
			}
			if (json.has("flag")) {
				flag = json.getInt("flag");
			}
			if (json.has("type")) {
				type = json.getInt("type");
				// type is the lunar rule 0..3; the loop mode is that rule plus 5, as execute computes it.
				loopType = type + 5;
			}
			if (json.has("solar_term")) {
				solar_term = json.getInt("solar_term");
			}
			if (json.has("cn_fest")) {
				cn_fest = json.getInt("cn_fest");
			}
			if (json.has("leap_m")) {
				leap_m = json.getInt("leap_m");
			}
			// String.valueOf turns a null summary into "null", so with no summary and 8:30 the
			// title is "null08:30:00".
			showTitle = new StringBuilder(String.valueOf(summary)).append(getFormatTime()).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always returns null; the decoded values land in the fields.
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder summary = new StringBuilder();
		summary.append("到达指定时间时").append("<br>时间:").append(this.getFormatTime()).append("<br>循环模式:").append(this.summary);
		return summary.toString();
	}

	@Override
	public void execute(Context context, Bundle data) {
		super.execute(context, data);
		// Bundle.getInt returns 0 for a missing FIRE, so a bundle without it schedules; FIRE 6,
		// 10, 11 or 12 skips scheduling and only sets weekDay to 127.
		if (6 != data.getInt("FIRE") && 10 != data.getInt("FIRE") && 11 != data.getInt("FIRE") && 12 != data.getInt("FIRE")) {
			String content = "";
			int type;

			if (flag == 1) {
				// 农历
				type = this.type + 5;
				switch (this.type) {
				case 0:
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						ChineseCalendar c = new ChineseCalendar();
						Date d = sdf.parse((String) startTime);
						c.setTime(d);
						// leap_m 0 appends "-0" and any other value "-1" to the calendar field
						// read next.
						String leap = leap_m == 0 ? "-0" : "-1";
						// A ParseException here leaves content as the empty string it started
						// with.
						content = c.get(803) + leap;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						ChineseCalendar c = new ChineseCalendar();
						Date d = sdf.parse((String) startTime);
						c.setTime(d);
						String leap = leap_m == 0 ? "-0" : "-1";
						content = c.get(802) + "-" + c.get(803) + leap;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					// Festival and solar-term rules pass their stored numeric codes as text, so
					// cn_fest 4 gives "4".
					content = cn_fest + "";
					break;
				case 3:
					content = solar_term + "";
					break;
				}
			} else {
				// Non-lunar rules take loop type and content from the bundle, not from the
				// loopType and loopContent fields prepare set.
				type = data.getInt("LOOPTYPE");
				content = data.getString("LOOPCONTENT");
			}

			// This local startTime shadows the String field; a result of 0 means no alarm is set.
			long startTime = AppUtils.computeExecuteCalendar(content, hour, minute, type,
					data.getBoolean("First", false));
			if (startTime != 0) {
				// HOUR, MINUTE and WEEKDAY are added to the same bundle that is handed to the
				// alarm.
				data.putInt("HOUR", hour);
				data.putInt("MINUTE", minute);
				data.putInt("WEEKDAY", weekDay);
				NotificationService.startOnceAlarm(context, "DATETIME", data, startTime);
			}
		} else {
			weekDay = 127;
		}
	}

	@Override
	public void prepare(Map<String, Object> map) {
		if (map.containsKey("flag")) {
			flag = (Integer) map.get("flag");
		}
		if (map.containsKey("type")) {
			type = (Integer) map.get("type");
		}
		if (map.containsKey("leap_m")) {
			leap_m = (Integer) map.get("leap_m");
		}
		if (map.containsKey("solar_term")) {
			solar_term = (Integer) map.get("solar_term");
		}
		if (map.containsKey("cn_fest")) {
			cn_fest = (Integer) map.get("cn_fest");
		}
		// loop_type (1..8) is the loop rule; "type" stays the lunar rule 0..3 that execute adds 5 to.
		if (map.containsKey("loop_type")) {
			loopType = (Integer) map.get("loop_type");
		}
		if (map.containsKey("loop_content")) {
			loopContent = (String) map.get("loop_content");
		}
		if (map.containsKey("summary")) {
			summary = (String) map.get("summary");
		}
		// On a parse failure only the trace is printed: startTime takes the new string while hour
		// and minute keep their old values.
		if (map.containsKey("start_time")) {
			startTime = (String) map.get("start_time");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar c = Calendar.getInstance();
			try {
				Date date = sdf.parse((String) startTime);
				c.setTime(date);
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Built even without a summary key, in which case the title starts with "null".
		showTitle = new StringBuilder(String.valueOf(summary)).append(getFormatTime()).toString();
	}

	@Override
	public Object getParams(String targetName) {
		Object object = null;
		// START_TIME is today at hour:minute in epoch milliseconds as a Long; any unknown name
		// returns null.
		if (targetName.equals("START_TIME")) {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(year, month, day, hour, minute);
			object = calendar.getTimeInMillis();
		} else if (targetName.equals("HOUR")) {
			object = hour;
		} else if (targetName.equals("MINUTE")) {
			object = minute;
		} else if (targetName.equals("LOOP_TYPE")) {
			object = loopType;
		} else if (targetName.equals("LOOP_CONTENT")) {
			object = loopContent;
		} else if (targetName.equals("SUMMARY")) {
			object = summary;
		}
		return object;
	}

	@Override
	public void init(Context context, int templateId) {
		Resources res = context.getResources();
		String[] names = res.getStringArray(R.array.trigger_datetime_name);
		String[] descriptions = res.getStringArray(R.array.trigger_datetime_description);
		String name = names[templateId];
		String description = descriptions[templateId];
		this.id = templateId;
		this.tag = "TDT02";
		this.name = name;
		this.entityType = 2;
		this.description = description;
		channelId = 1;
		layoutId = R.layout.trigger_time_circle_layout;
		isLoop = 9;
	}

	@Override
	public void setOutput(int key, int value) {

	}

	@Override
	public void restore() {
		// Returns hour, minute and type to the constructor's MAX_VALUE marker; summary, loopType,
		// loopContent and the lunar fields keep their values.
		hour = Integer.MAX_VALUE;
		minute = Integer.MAX_VALUE;
		type = Integer.MAX_VALUE;
		weekDay = 0;
		flag = 0;
		startTime = null;
	}
}
