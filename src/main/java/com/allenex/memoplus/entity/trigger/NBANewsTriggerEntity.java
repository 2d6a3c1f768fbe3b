/*
 * Models a server-side reminder for news about chosen NBA teams, delivered at a daily clock time
 * held as an hour and a minute. prepare loads teams and time from a UI map and sets the title and
 * start time. buildFormattedContent writes the teams and a start_time stamp made of today's date
 * and that clock time. decodeFormattedContent parses that JSON back so buildSummary can show it.
 * As in the match and result triggers, team ids are zero-based in memory and one-based in JSON.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NBANewsTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;
	private ArrayList<Integer> teamIdList;
	/**
	 * Integer.MAX_VALUE marks the time as unset, both at construction and after restore.
	 */
	private int hour = Integer.MAX_VALUE;
	private int minute = Integer.MAX_VALUE;
	private ArrayList<String> teamNameList;

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject obj = super.buildFormattedContent();

		try {
			/* 构建球队ID */
			// 格式化字符串空表
			StringBuilder sb = new StringBuilder();
			// Ids are written one higher, so [2, 7] becomes "3,8" once the trailing comma is cut;
			// at least one team is assumed.
			Iterator<Integer> it = teamIdList.iterator();
			while (it.hasNext()) {
				Integer id = it.next();
				sb.append(String.valueOf(id + 1) + ","); // id+1=实际jason id
			}
			sb.deleteCharAt(sb.length() - 1);
			obj.put("teams", sb.toString());

			// 构建球队name
			sb = new StringBuilder();
			for (String name : teamNameList) {
				sb.append(new StringBuilder(String.valueOf(name)).append(",")
						.toString());
			}
			sb.deleteCharAt(sb.length() - 1);
			obj.put("teams_name", sb.toString());
			// The stamp comes from getFormatDateTime below: today's date with the chosen hour and
			// minute and zero seconds.
			obj.put("start_time", getFormatDateTime());
			if (teamIdList.size() > 1) {
				obj.put("multiple", 1);
			} else {
				obj.put("multiple", 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject j) {
		if (j == null) {
			return null;
		}
		try {
			if (j.has("start_time")) {
				String startTime = j.getString("start_time");
				// Only the clock part of the stamp is kept and the date is discarded; the string
				// is parsed once per field, and a parse failure is printed and leaves hour and
				// minute as they were.
				SimpleDateFormat formatDateTime = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					hour = formatDateTime.parse(startTime).getHours();
					minute = formatDateTime.parse(startTime).getMinutes();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (j.has("teams")) {
				// Reverses the one-based shift, so "3,8" gives [2, 7]; an absent key keeps the
				// earlier list.
				String[] teamsNum = j.getString("teams").split(",");
				teamIdList = new ArrayList<Integer>();
				for (int i = 0; i < teamsNum.length; i++) {
					teamIdList.add(Integer.valueOf(teamsNum[i]) - 1); // -1=实际jason
																		// id
				}
			}
			if (j.has("teams_name")) {
				String[] teamsName = j.getString("teams_name").split(",");
				teamNameList = new ArrayList<String>();
				for (int i = 0; i < teamsName.length; i++) {
					teamNameList.add(teamsName[i]);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String buildSummary() {
		// Pads single digits, so hour 9 and minute 5 show as "09:05"; values of 10 or more are
		// used as they are.
		String hourString = hour < 10 ? "0" + hour : String.valueOf(hour);
		String minuteString = minute < 10 ? "0" + minute : String
				.valueOf(minute);
		StringBuilder sb = new StringBuilder();
		for (String name : teamNameList) {
			sb.append(new StringBuilder(String.valueOf(name)).append(",")
					.toString());
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append("有新闻时\n");
		sb.append("提醒时间:" + hourString + ":" + minuteString);
		return sb.toString();
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int id) {
		Resources res = context.getResources();
		String name = res.getStringArray(R.array.trigger_nba_name)[id];
		String desc = res.getStringArray(R.array.trigger_nba_description)[id];

		this.id = id;
		this.tag = "TNBA03";
		this.name = name;
		this.entityType = Entity.SERVER;
		this.description = desc;
		this.layoutId = R.layout.trigger_nba_news_layout;
		channelId = 26;
		isLoop = 9;//有新闻时
	}

	/**
	 * 数据准备
	 */
	@Override
	public void prepare(Map<String, Object> value) {
		// Keys are optional and absent ones keep earlier values; teamNameList must be non-null for
		// the title loop below.
		if (value.containsKey("HOUR")) {
			hour = (Integer) value.get("HOUR");
		}
		if (value.containsKey("MINUTE")) {
			minute = (Integer) value.get("MINUTE");
		}
		if (value.containsKey("TEAMS")) {
			teamIdList = (ArrayList<Integer>) value.get("TEAMS");
		}
		if (value.containsKey("TEAMS_NAME")) {
			teamNameList = (ArrayList<String>) value.get("TEAMS_NAME");
		}
		StringBuilder sb = new StringBuilder();
		for (String name : teamNameList) {
			sb.append(new StringBuilder(String.valueOf(name)).append(",")
					.toString());
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append("有新闻");
		super.showTitle = sb.toString();

		// startTime is built by AppUtils.getFormatDateTime from the chosen hour and minute, not
		// from the current time as in the match trigger.
		super.startTime = AppUtils.getFormatDateTime(hour, minute);
	}

	@Override
	public void restore() {
		// teamNameList is not reset here.
		teamIdList = null;
		hour = Integer.MAX_VALUE;
		minute = Integer.MAX_VALUE;
	}

	@Override
	public Object getParams(String key) {
		// Exposes HOUR, MINUTE and TEAMS; any other key returns null.
		if ("HOUR".equals(key)) {
			return hour;
		} else if ("MINUTE".equals(key)) {
			return minute;
		} else if ("TEAMS".equals(key)) {
			return teamIdList;
		}
		return null;
	}

	/**
	 * Builds "<date> HH:mm:00", where the date part is today's from AppUtils.getFormatDate; hour 7
	 * and minute 30 give "<date> 07:30:00". decodeFormattedContent reads this value with the
	 * pattern yyyy-MM-dd HH:mm:ss, so the date part has to fit that pattern.
	 */
	private String getFormatDateTime() {
		String date = AppUtils.getFormatDate(System.currentTimeMillis());
		return new StringBuilder(String.valueOf(date))
				.append(" ")
				.append(hour < 10 ? "0" + hour : hour)
				.append(":")
				.append(minute < 10 ? "0" + minute : minute)
				.append(":")
				.append("00").toString();
	}
}
