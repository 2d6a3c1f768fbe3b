/*
 * Configures a server-side trigger that pairs one stock code with a whole-number price threshold,
 * using the same JSON keys as the higher-price trigger but tag TST04 and its own summary wording.
 * prepare reads STOCK and PRICE from a map, and buildFormattedContent sends stockid, price and
 * output through AppUtils.formatJson. init fills identity fields from string resources by template
 * index, and restore resets price, output and stock code.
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

public class StockPriceLowTriggerEntity extends TriggerEntity {
	private static final long serialVersionUID = 1L;
	private String stockNum;
	/**
	 * Whole units; buildSummary prints it followed by " RMB".
	 */
	private int price;
	
	public StockPriceLowTriggerEntity() {
		super();
	}
	
	public void setPrice(int price) {
		this.price = price;
	}
	
	public void setStockNum(String stockNum) {
		this.stockNum = stockNum;
	}

	@Override
	public JSONObject buildFormattedContent() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("stockid", stockNum);
		map.put("price", price);
		map.put("output", output);
		return AppUtils.formatJson(map);
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder summary = new StringBuilder();
		summary.append("当股票").append(stockNum).append("股价低于").append(price).append(" RMB，获取该股票当前行情");
		return summary.toString();
	}

	@Override
	public void prepare(Map<String, Object> map) {
		setStockNum((String)map.get("STOCK"));
		// PRICE is unboxed, so it must be present as an Integer or NullPointerException or
		// ClassCastException is thrown.
		setPrice((Integer)map.get("PRICE"));
	}

	@Override
	public Object getParams(String targetName) {
		return null;
	}

	@Override
	public void execute(Context context, Bundle data) {
		super.execute(context, data);
	}
	
	@Override
	public void init(Context context, int templateId) {
		Resources res = context.getResources();
		String [] names = res.getStringArray(R.array.trigger_stock_name);
		String [] descriptions = res.getStringArray(R.array.trigger_stock_description);
		// templateId must index both resource arrays, or an ArrayIndexOutOfBoundsException is
		// thrown.
		String name = names[templateId];
		String description = descriptions[templateId];
		setId(templateId);
		setTag("TST04");
		setName(name);
		setEntityType(Entity.SERVER);
		setDescription(description);
	}

	@Override
	public void restore() {
		output = 0;
		price = 0;
		stockNum = null;
	}
}
