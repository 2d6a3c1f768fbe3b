/*
 * Defines a trigger keyed by a TV series id, which fires when that series updates. The series name
 * is looked up in a TV list that init loads through MemoPlusDBHelper with type 1. The id comes
 * either from a parameter map in prepare or from stored JSON in decodeFormattedContent. Both then
 * build showTitle from the looked-up name, and buildFormattedContent writes the id back under
 * "tv_id". init must run before any method that resolves the name, because only init fills the
 * list.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.data.TvEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimationTriggerEntity extends TriggerEntity {
	private static final long serialVersionUID = 1L;
	/**
	 * Filled only by init, and searched by id in getTvEntityName; it stays null until init runs.
	 */
	private ArrayList<TvEntity> list;
	private int tvId;//电视剧ID

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject object = super.buildFormattedContent();
		try {
			object.put("tv_id", tvId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject jsonObject) {
		if (jsonObject != null && jsonObject.has("tv_id")) {
			try {
				tvId = jsonObject.getInt("tv_id");
				// The name is resolved right away, so list must already be loaded; an id that is
				// not in the list gives an empty name and the title is just "更新了".
				showTitle = getTvEntityName()+"更新了";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Always returns null; the decoded values live in the fields instead.
		return null;
	}

	@Override
	public String buildSummary() {
		return "当《" + getTvEntityName() + "》更新时 ";
	}

	@Override
	public void execute(Context context, Bundle args) {
		super.execute(context, args);
	}

	@Override
	public void init(Context context, int index) {
		Resources res = context.getResources();
		String[] names = res.getStringArray(R.array.trigger_animation_name);
		String[] descriptions = res
				.getStringArray(R.array.trigger_animation_description);
		String name = names[index];
		String description = descriptions[index];

		id = index;
		tag = "TCO01";
		this.name = name;
		entityType = Entity.SERVER;
		this.description = description;
		layoutId = R.layout.trigger_info_layout;
		channelId = 19;
		isLoop = 7;
		
		MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context);
		list = dbHelper.queryTvListByType(1);
	}

	@Override
	public void prepare(Map<String, Object> contentParameters) {
		// "tv_id" must be present; a missing entry unboxes null and throws NullPointerException.
		tvId = (Integer) contentParameters.get("tv_id");
		showTitle = getTvEntityName()+"更新了";
		startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {

	}

	@Override
	public Object getParams(String key) {
		if ("TVID".equals(key))
			return tvId;
		return null;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity entity) {
		String formatContent = "";
		if (entity != null && entity.display != null) {
			formatContent = entity.display;
			if (formatContent.contains("(>start_time<)")) {
				// The time is read at output, not taken from startTime, and replace swaps every
				// occurrence of the placeholder.
				formatContent = formatContent.replace(
						"(>start_time<)",
						AppUtils.getTime(System.currentTimeMillis()));
			}
			if (formatContent.contains("(>name<)")) {
				formatContent = formatContent.replace("(>name<)",
						getTvEntityName());
			}

		}
		return formatContent;
	}

	/**
	 * Linear search that returns the first entry whose id equals tvId, or "" when none matches;
	 * e.g. tvId 5 with entries of ids 3 and 5 returns the second entry's name.
	 */
	private String getTvEntityName() {
		String name = "";
		for (int index = 0, len = list.size(); index < len; index++) {
			if (list.get(index).id == tvId) {
				name = list.get(index).name;
				break;
			}
		}
		return name;
	}

	@Override
	public Map<String, Object> prepareEmotions() {
		Map<String, Object> hMap = new HashMap<String, Object>();
		hMap.put("(>name<)", getTvEntityName());
		return hMap;
	}
}
