/*
 * Defines a client-side trigger for an incoming SMS, matched by sender and an optional keyword.
 * prepare reads both from a parameter map and decodeFormattedContent reads them from stored JSON,
 * and each rebuilds showTitle the same way. buildFormattedContent writes them under "who" and
 * "keyword", and getParams exposes them under "RECEVIER" and "KEY_WORD". getOutputTriggerContent
 * inserts the sender into the display text.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 来信触发器
 * 
 */
public class CMSmsTriggerEntity extends TriggerEntity {
	private static final long serialVersionUID = -5653788577377560023L;
	public String who;//发信者号码
	public String keyword;//关键字

	public void setwho(String who) {
		this.who = who;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject object = super.buildFormattedContent();
		try {
			object.put("who", who);
			object.put("keyword", keyword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public String buildSummary() {
		return "当收到 '" + who + "' 发来的短信时";
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int index) {
		Resources res = context.getResources();
		String[] names = res.getStringArray(R.array.trigger_comm_name);
		String[] descriptions = res
				.getStringArray(R.array.trigger_comm_description);
		String name = names[index];
		String description = descriptions[index];
		// this -> trigger, default values
		id = index;
		tag = "TCM03";
		this.name = name;
		entityType = Entity.CLIENT;
		this.description = description;
		channelId = 22;
		layoutId = R.layout.trigger_sms_layout;
		isLoop = 9;
	}

	@Override
	public void prepare(Map<String, Object> contentParameters) {
		who = (String) contentParameters.get("who");
		keyword = (String) contentParameters.get("keyword");
		// The keyword clause is added only when keyword is non-null and non-empty; e.g. who "A"
		// with keyword "" gives "收到 A 的短信", and with keyword "k" it appends "且包含关键字：k".
		showTitle = "收到 " + who + " 的短信" + ((keyword != null && !keyword.equals("")) ? "且包含关键字：" + keyword : "");
	}

	@Override
	public void restore() {
		// Clears only who; keyword keeps its last value.
		who = null;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject jsonObject) {
		if (jsonObject.has("who")) {
			try {
				who = jsonObject.getString("who");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// older content stores the sender under "from"
		if (jsonObject.has("from")) {
			// This check runs after the "who" check, so when both keys exist the "from" value
			// wins.
			try {
				who = jsonObject.getString("from");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A field is only overwritten when its key is present, so an absent "keyword" leaves any
		// earlier value in place.
		if (jsonObject.has("keyword")) {
			try {
				keyword = jsonObject.getString("keyword");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		showTitle = "收到 " + who + " 的短信" + ((keyword != null && !keyword.equals("")) ? "且包含关键字：" + keyword : "");
		return null;
	}

	@Override
	public Object getParams(String key) {
		// key must be non-null; any key other than these two returns null.
		if (key.equals("RECEVIER"))
			return who;
		if (key.equals("KEY_WORD"))
			return keyword;
		return null;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity entity) {
		String formatContent = "";
		if (entity != null && entity.display != null) {
			formatContent = entity.display;
			// e.g. display "来自(>sender<)" with who "A" becomes "来自A"; every occurrence is
			// replaced.
			if (formatContent.contains("(>sender<)")) {
				// A null who is replaced with an empty string.
				formatContent = formatContent.replace("(>sender<)",
						who != null ? who : "");
			}
		}
		return formatContent;
	}
}
