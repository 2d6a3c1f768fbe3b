/*
 * Holds one caller number for an incoming-call condition. prepare sets it from the CALLER map key
 * and decode sets it from the "who" JSON key, and both rebuild showTitle from it.
 * getOutputTriggerContent fills the sender and time placeholders.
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

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCalledTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Number text taken as given, with no parsing or checks.
	 */
	private String caller;

	public PhoneCalledTriggerEntity() {

	}

	public void setCallers(String numbers) {
		this.caller = numbers;
	}
	
	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			// "who" is the key decodeFormattedContent reads back.
			json.put("who", caller);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String buildSummary() {
		return "当收到来自:"+caller+" 的电话时";
	}

	
	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int id) {
		Resources r = context.getResources();
		String name = r
				.getStringArray(R.array.trigger_phone_name)[id];
		String description = r
				.getStringArray(R.array.trigger_phone_description)[id];

		this.id = id;
		this.tag = "TPH01";
		this.name = name;
		this.entityType = Entity.CLIENT;
		this.description = description;
		channelId = 7;
		layoutId = R.layout.trigger_phone_num_layout;
		isLoop = 9;
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// A missing CALLER key leaves caller null, and string concatenation then puts "null" in
		// the title.
		setCallers((String) value.get("CALLER"));
		this.showTitle = "当"+caller+"来电";
		startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {
		caller = null;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		if(json.has("who"))
			try {
				caller = json.getString("who");
				this.showTitle = "当"+caller+"来电";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		// The title is rebuilt after the try so it is set even when "who" is absent, using
		// whatever caller already holds.
		this.showTitle = "当"+caller+"来电";
		
		return null;
	}

	@Override
	public Object getParams(String label) {
		// The label is "RECEVIER", not the CALLER key used by prepare.
		if(label.equals("RECEVIER"))
			return caller	;
		else return null;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity contentEntity) {
		String outputContent = "";
		if (contentEntity == null || contentEntity.display == null)
			return outputContent;
		outputContent = contentEntity.display;

		if(outputContent.contains("(>sender<)"))
			outputContent = outputContent.replace("(>sender<)", String.valueOf(caller));
		if(outputContent.contains("(>time<)"))
			outputContent = outputContent.replace("(>time<)", Calendar.getInstance().getTime().toLocaleString());
		
		return outputContent;
	}

}
