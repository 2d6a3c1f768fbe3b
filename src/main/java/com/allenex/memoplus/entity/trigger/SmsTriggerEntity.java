/*
 * Holds one sender number for an incoming-SMS condition. The same key, "from", is used both in
 * prepare's value map and in the JSON. prepare and decode set showTitle from the number, and
 * getOutputTriggerContent fills the (>sender<) placeholder with it.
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

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = -5653788577377560023L;

	/**
	 * Sender number as text, null until set and after restore.
	 */
	public String phoneNumber;

	public SmsTriggerEntity() {
	}


	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			// The JSON key matches the map key prepare reads.
			json.put("from", phoneNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String buildSummary() {
		// For example, phoneNumber 10086 gives "当收到 '10086' 发来的短信时".
		return "当收到 '" + phoneNumber + "' 发来的短信时";
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int id) {
		Resources r = context.getResources();
		String name = r
				.getStringArray(R.array.trigger_sms_name)[id];
		String description = r
				.getStringArray(R.array.trigger_sms_description)[id];

		this.id = id;
		this.tag = "TSM01";
		this.name = name;
		this.entityType = Entity.CLIENT;
		this.description = description;
		this.channelId = 5;
		this.layoutId = R.layout.trigger_sms_layout;
		this.isLoop = 9;
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// A missing "from" key leaves the number null, and the title then reads "收到null的短信".
		this.phoneNumber = (String) value.get("from");
		showTitle = "收到"+phoneNumber+"的短信";
		startTime = AppUtils.getFormatDate(System.currentTimeMillis());
	}

	@Override
	public void restore() {
		phoneNumber = null;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		if(json.has("from"))
			try {
				phoneNumber = json.getString("from");
				// The title changes only when "from" is present and reads as a string; otherwise
				// it keeps its earlier value.
				showTitle = "收到"+phoneNumber+"的短信";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return null;
	}

	@Override
	public Object getParams(String label) {
		// The label is "RECEVIER", not the "from" key.
		if(label.equals("RECEVIER"))
			return phoneNumber	;
		else return null;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity contentEntity) {
		String outputContent = "";
		if (contentEntity == null || contentEntity.display == null)
			return outputContent;
		outputContent = contentEntity.display;

		// Only (>sender<) is replaced; the rest of the display text is kept as is.
		if(outputContent.contains("(>sender<)"))
			outputContent = outputContent.replace("(>sender<)", phoneNumber);
		
		return outputContent;
	}

}
