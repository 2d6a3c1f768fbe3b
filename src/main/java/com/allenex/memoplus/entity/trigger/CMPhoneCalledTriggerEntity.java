/*
 * Defines a client-side trigger for an incoming call from one caller, held in who as a number or
 * contact name. prepare takes the caller from the "who" parameter, and decodeFormattedContent
 * takes it from stored JSON; both set showTitle. buildFormattedContent writes the caller back
 * under "who", and getParams exposes it under "RECEVIER".
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收到电话触发器
 * 
 */
public class CMPhoneCalledTriggerEntity extends TriggerEntity {
	private static final long serialVersionUID = 1L;
	private String who;//来电者手机号(或者联系人名)

	public void setwhos(String whos) {
		this.who = whos;
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject object = super.buildFormattedContent();
		try {
			object.put("who", who);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public String buildSummary() {
		// Plain concatenation, so a null who prints as the text "null".
		return "当收到来自:" + who + " 的电话时";
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int index) {
		Resources res = context.getResources();
		String[] names = res.getStringArray(R.array.trigger_comm_name);
		String[] descriptions = res.getStringArray(R.array.trigger_comm_description);
		String name = names[index];
		String description = descriptions[index];
		// this -> trigger, default values
		id = index;
		tag = "TCM01";
		this.name = name;
		entityType = Entity.CLIENT;
		this.description = description;
		channelId = 22;
		layoutId = R.layout.trigger_comm_called_layout;
		isLoop = 9;
	}

	@Override
	public void prepare(Map<String, Object> contentParameters) {
		setwhos((String) contentParameters.get("who"));
		showTitle = "接到" + who + " 的电话";
	}

	@Override
	public void restore() {
		who = null;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject jsonObject) {
		// jsonObject must not be null, since has is called on it directly.
		if (jsonObject.has("who")) {
			try {
				who = jsonObject.getString("who");
				showTitle = "当"+who+"来电";
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		// Runs whether or not "who" was found, so this wording is the final title; when the key is
		// absent it uses the previous who, or "null".
		showTitle = "接到" + who + " 的电话";
		return null;
	}

	@Override
	public Object getParams(String key) {
		// key must be non-null because equals is called on it; any other key returns null.
		if (key.equals("RECEVIER"))
			return who;
		return null;
	}
}
