/*
 * Configures a server-side trigger tied to one stock code that repeats daily. prepare reads the
 * stock code from a map. init fills id, tag, name, description and the SERVER entity type from
 * string resources indexed by template. buildFormattedContent packs output, stock code, time zone
 * and a start time into JSON through AppUtils.formatJson, and restore clears the fields for reuse.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StockCircleTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;
	private String stockNum;
	/**
	 * hour and minute are read only by buildSummary; the JSON start time does not use them.
	 */
	private int hour,minute;

	public StockCircleTriggerEntity(){
		super();
	}
	
	public void setStockNum(String stockNum) {
		this.stockNum = stockNum;
	}
	
	public void setTime(int hour,int minute){
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override
	public JSONObject buildFormattedContent() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("output", output);
		map.put("stockid", stockNum);
		map.put("time_zone", AppUtils.getTimezone());
		// start_time is today's formatted date, a space, then the fixed 15:15:00, so a call on any
		// day yields that day at 15:15:00.
		StringBuilder start_time = new StringBuilder(String.valueOf(AppUtils.getFormatDate(System.currentTimeMillis()))).append(" ");
		start_time.append("15:15:00");
		map.put("start_time", start_time.toString());
		return AppUtils.formatJson(map);
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder summary = new StringBuilder();
		// Values are appended unpadded, so hour 9 and minute 5 read 9:5:00.
		summary.append("每天").append(hour).append(":").append(minute).append(":").append("00");
		summary.append("，获取股票").append(stockNum).append("的24小时行情");
		return summary.toString();
	}
	
	@Override
	public void execute(Context context, Bundle data) {
		super.execute(context, data);
	}
	
	@Override
	public void prepare(Map<String, Object> map) {
		// A missing STOCK key leaves stockNum null, and it goes into the JSON and summary as it
		// is.
		setStockNum((String)map.get("STOCK"));
	}

	@Override
	public Object getParams(String targetName) {
		return null;
	}

	@Override
	public void init(Context context, int templateId) {
		Resources res = context.getResources();
		String [] names = res.getStringArray(R.array.trigger_stock_name);
		String [] descriptions = res.getStringArray(R.array.trigger_stock_description);
		// templateId must be a valid index into both arrays, or an ArrayIndexOutOfBoundsException
		// is thrown.
		String name = names[templateId];
		String description = descriptions[templateId];
		setId(templateId);
		setTag("TST02");
		setName(name);
		setEntityType(Entity.SERVER);
		setDescription(description);
	}

	@Override
	public void restore() {
		hour = 0;
		minute = 0;
		output = 0;
		stockNum = null;
	}
}
