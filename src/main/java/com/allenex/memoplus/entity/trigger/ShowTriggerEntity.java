/*
 * Watches one TV entry, chosen by id, for updates. init loads the entries of type 3 from the
 * database helper into a list. The title, summary and name placeholder look the id up in that
 * list, so init must run before prepare, decode or any text building. Only tv_id is stored in the
 * JSON.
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Id matched against TvEntity.id in the cached list.
	 */
	private int tvId;
	/**
	 * Filled once per init; it is null before init runs.
	 */
	private ArrayList<TvEntity> list;

	public ShowTriggerEntity() {

	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			json.put("tv_id", tvId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		// The title needs the list, so decoding before init fails when it looks up the name.
		if(json!=null&&json.has("tv_id")){
			try {
				tvId = json.getInt("tv_id");
				this.showTitle = getTvEntityName()+"更新了";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public String buildSummary() {
		// An id with no matching entry gives "当《》更新时 ".
		return "当《"+getTvEntityName()+"》更新时 ";
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int id) {
		Resources r = context.getResources();
		String name = r
				.getStringArray(R.array.trigger_show_name)[id];
		String description = r
				.getStringArray(R.array.trigger_show_description)[id];

		this.id = id;
		this.tag = "TEN01";
		this.name = name;
		this.entityType = Entity.SERVER;
		this.description = description;
		layoutId = R.layout.trigger_info_layout;
		channelId = 20;
		isLoop = 7;
		MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context);
		// Type 3 selects which stored TV entries this trigger can match.
		list = dbHelper.queryTvListByType(3);
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// prepare reads "tv_id", while getParams answers to the label "TVID".
		tvId = (Integer) value.get("tv_id");
		showTitle = getTvEntityName()+"更新了";
		startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {
	}

	@Override
	public Object getParams(String label) {
		if("TVID".equals(label))
			return tvId;
		else
		return null;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity contentEntity) {
		String outputContent = "";
		if (contentEntity == null || contentEntity.display == null)
			return outputContent;
		outputContent = contentEntity.display;
		
		if(outputContent.contains("(>start_time<)"))
			outputContent = outputContent.replace("(>start_time<)", AppUtils.getTime(System.currentTimeMillis()));
		if(outputContent.contains("(>name<)"))
			outputContent = outputContent.replace("(>name<)", getTvEntityName());
		return outputContent;
	}
	
	private String getTvEntityName(){
		// Linear scan that returns the first entry whose id matches, or "" when none does.
		int j = list.size();
		for(int i = 0; i<j; i++)
			if(list.get(i).id == tvId)
				return list.get(i).name;
		return "";
	}

}
