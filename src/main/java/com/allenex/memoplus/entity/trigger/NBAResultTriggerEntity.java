/*
 * Models a server-side reminder sent when games of the chosen NBA teams end; the team list is its
 * only parameter. prepare takes ids and names from a UI map and sets the title and today's start
 * date. buildFormattedContent serialises them to JSON, and decodeFormattedContent restores them
 * for buildSummary. Ids shift by one between memory (zero-based) and JSON (one-based), matching
 * the other NBA triggers.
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

public class NBAResultTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * Zero-based ids, matched by position with teamNameList.
	 */
	private ArrayList<Integer> teamIdList;

	private ArrayList<String> teamNameList;

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject obj = super.buildFormattedContent();

		try {
			// 拼结构化字符串
			StringBuilder sb = new StringBuilder();
			// Each id is written one higher, so [0, 1, 2] becomes "1,2,3" after the trailing comma
			// is removed; a non-empty list is assumed.
			Iterator<Integer> it = teamIdList.iterator();
			while (it.hasNext()) {
				Integer id = it.next();
				sb.append(String.valueOf(id + 1) + ",");
			}
			sb.deleteCharAt(sb.length() - 1);
			obj.put("teams", sb.toString());

			sb = new StringBuilder();
			for (String name : teamNameList) {
				sb.append(new StringBuilder(String.valueOf(name)).append(",")
						.toString());
			}
			sb.deleteCharAt(sb.length() - 1);
			obj.put("teams_name", sb.toString());
			// multiple is 1 when more than one team is chosen, otherwise 0.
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
			if (j.has("teams")) {
				// Reverses the one-based shift; an absent key keeps the earlier list.
				String[] teamsNum = j.getString("teams").split(",");
				teamIdList = new ArrayList<Integer>();
				for (int i = 0; i < teamsNum.length; i++) {
					teamIdList.add(Integer.valueOf(teamsNum[i]) - 1);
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
		// Always returns null; the effect is on the fields.
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
		for (String name : teamNameList) {
			sb.append(new StringBuilder(String.valueOf(name)).append(",")
					.toString());
		}
		// Removes the last comma before the suffix, so names ["A", "B"] give "A,B比赛完场时".
		sb.deleteCharAt(sb.length() - 1);
		sb.append("比赛完场时");
		return sb.toString();
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int id) {
		Resources res = context.getResources();
		// The same id indexes both resource arrays.
		String name = res.getStringArray(R.array.trigger_nba_name)[id];
		String desc = res.getStringArray(R.array.trigger_nba_description)[id];

		this.id = id;
		this.tag = "TNBA02";
		this.name = name;
		this.entityType = Entity.SERVER;
		this.description = desc;
		this.layoutId = R.layout.trigger_nba_result_layout;
		channelId = 26;
		isLoop = 9;//比赛结果
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// Absent keys keep earlier values; teamNameList must be non-null for the title loop below.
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
		sb.append("比赛结果");
		super.showTitle = sb.toString();

		super.startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {
		// Clears only the ids; the names are kept.
		teamIdList = null;
	}

	@Override
	public Object getParams(String key) {
		// TEAMS is the only key answered; everything else returns null.
		if ("TEAMS".equals(key)) {
			return teamIdList;
		}
		return null;
	}
}
