/*
 * Models a server-side reminder that fires a set time before NBA games of the chosen teams.
 * prepare fills the fields from a map of UI values and sets the title and start date.
 * buildFormattedContent flattens the fields into JSON, and decodeFormattedContent reads that JSON
 * back into the same fields so buildSummary can render readable text. Team ids are zero-based in
 * memory and one-based in JSON, so the two conversions must stay paired.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NBAMatchTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * Zero-based ids, matched by position with teamNameList; serialisation adds one and decoding
	 * subtracts it.
	 */
	private ArrayList<Integer> teamIdList; // 球队id
	/**
	 * Lead time in minutes, since buildSummary splits it by 60 into hours and minutes; restore
	 * sets it to Integer.MAX_VALUE.
	 */
	private int preTime; // 提示剩余时间
	private ArrayList<String> teamNameList; // 球队显示名称

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject obj = super.buildFormattedContent();

		try {
			// 格式化字符串空表
			StringBuilder sb = new StringBuilder();
			// Writes each id one higher, so [0, 4] becomes "1,5," before the trailing comma is
			// cut.
			Iterator<Integer> it = teamIdList.iterator();
			while (it.hasNext()) {
				Integer id = it.next();
				sb.append(String.valueOf(id + 1) + ","); // id+1=实际jason id
			}
			// Drops the trailing comma; this assumes at least one team, because an empty builder
			// has no last character to delete.
			sb.deleteCharAt(sb.length() - 1);
			obj.put("teams", sb.toString());

			sb = new StringBuilder();
			for (String name : teamNameList) {
				sb.append(new StringBuilder(String.valueOf(name)).append(",")
						.toString());
			}
			sb.deleteCharAt(sb.length() - 1);
			obj.put("teams_name", sb.toString());

			obj.put("pre_time", preTime);

			// multiple is 1 for two or more teams and 0 for exactly one.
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

	/**
	 * 逆格式化JSONObject 字符串→teams
	 * @param j
	 * @return null
	 */
	@Override
	public JSONObject decodeFormattedContent(JSONObject j) {
		if (j == null) {
			return null;
		}
		try {
			if (j.has("pre_time")) {
				preTime = j.getInt("pre_time");
			}
			if (j.has("teams")) {
				// Splits on commas and subtracts one, so "1,5" gives back [0, 4]; when the key is
				// absent, the earlier list stays in place.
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
		// Always returns null; the useful result is the updated fields.
		return null;
	}

	@Override
	public String buildSummary() {

		StringBuilder sb = new StringBuilder();

		for (String name : teamNameList) {
			sb.append(new StringBuilder(String.valueOf(name)).append(",")
					.toString());
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append("比赛前\n");
		sb.append("提前");

		// Example: 90 gives "1小时30分钟", 120 gives "2小时" with no minute part, and 45 gives "45分钟".
		if (preTime >= 60) {
			sb.append(new StringBuilder(String.valueOf(preTime / 60)).append(
					"小时").toString());
		}

		if (preTime % 60 != 0) {
			sb.append(new StringBuilder(String.valueOf(preTime % 60)).append(
					"分钟").toString());
		}
		return sb.toString();
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int id) {
		Resources res = context.getResources();
		// The same id indexes both resource arrays, so it must be in range for each.
		String name = res.getStringArray(R.array.trigger_nba_name)[id];
		String desc = res.getStringArray(R.array.trigger_nba_description)[id];

		this.id = id;
		this.tag = "TNBA01";
		this.name = name;
		this.entityType = Entity.SERVER;
		this.description = desc;
		this.layoutId = R.layout.trigger_nba_match_layout;
		channelId = 26;
		isLoop = 9;//比赛提醒
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// Each key is optional, and an absent key keeps the field's earlier value; teamNameList
		// must be non-null by the loop below, whether it comes from this map or an earlier call.
		if (value.containsKey("PRE_TIME")) {
			preTime = (Integer) value.get("PRE_TIME");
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
		sb.append("比赛");
		super.showTitle = sb.toString();
		// The start date is the current time formatted by AppUtils.getFormatDate.
		super.startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {
		// Resets only the ids and the lead time; teamNameList keeps its value.
		teamIdList = null;
		preTime = Integer.MAX_VALUE;
	}

	@Override
	public Object getParams(String key) {
		// Only PRE_TIME and TEAMS are exposed; any other key, TEAMS_NAME included, returns null.
		if ("PRE_TIME".equals(key)) {
			return preTime;
		} else if ("TEAMS".equals(key)) {
			return teamIdList;
		}
		return null;
	}

}
