/*
 * Describes a server-side group-buy condition: keyword, city, address, price, discount, count and
 * a start hour and minute. Unset numbers hold Integer.MAX_VALUE. prepare copies only the keys
 * present in its map. buildFormattedContent turns hour and minute into a start_time string through
 * AppUtils, and decodeFormattedContent parses it back into a Calendar. Both prepare and decode set
 * showTitle to "团购: " plus the keyword.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;

	public String keyWord;
	public String city;
	public String address;
	/**
	 * Integer.MAX_VALUE marks a number as unset. restore puts it back, and buildSummary shows it
	 * as "不限".
	 */
	public int discount = Integer.MAX_VALUE;
	public int price = Integer.MAX_VALUE;
	public int num = Integer.MAX_VALUE;
	public int hour = Integer.MAX_VALUE;
	public int minute = Integer.MAX_VALUE;

	public ShoppingTriggerEntity() {

	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setKeyWord(String words) {
		this.keyWord = words;
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			if (city != null)
				json.put("city", city);
			else
				json.put("city", "");
			// AppUtils formats hour and minute into the string that decodeFormattedContent later
			// parses with AppUtils.getDate.
			json.put("start_time",
					AppUtils.getFormatDateTime(hour, minute));
			json.put("keys", keyWord);
			// output is inherited from the base class.
			json.put("output",
					output);
			json.put("address", address);
			// A zero discount or price is left out of the JSON, but a MAX_VALUE one is still
			// written. num is written whatever its value.
			if (discount != 0)
				json.put("discount", discount);
			json.put("num", num);
			if (price != 0)
				json.put("price", price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		if (json != null) {
			// One try covers every key, so a failure on start_time skips the remaining keys as
			// well.
			try {
				// Hour and minute come from the parsed millis in the default time zone.
				if (json.has("start_time")) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(AppUtils.getDate(json
							.getString("start_time")));
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
				}
				if (json.has("keys"))
					keyWord = json
							.getString("keys");
				if (json.has("city"))
					city = json.getString("city");
				if (json.has("address"))
					address = json.getString("address");
				if (json.has("discount"))
					discount = json.getInt("discount");
				if (json.has("num"))
					num = json.getInt("num");
				if (json.has("price"))
					price = json.getInt("price");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Built even when parsing failed, from whatever keyWord holds, so a null keyword shows
			// as "团购: null".
			showTitle = "团购: " + keyWord;
			AppUtils.log(Log.VERBOSE, "TEST", "Build showTitle:" + showTitle);
		}
		return null;
	}

	@Override
	public Object getParams(String label) {
		// These labels are the same keys prepare reads.
		if (label.equals("CITY"))
			return city;
		else if (label.equals("HOUR"))
			return hour;
		else if (label.equals("MINUTE"))
			return minute;
		else if (label.equals("KEY"))
			return keyWord;
		else if (label.equals("PRICE"))
			return price;
		else if (label.equals("ADDRESS"))
			return address;
		else if (label.equals("NUM"))
			return num;
		else if (label.equals("DISCOUNT"))
			return discount;
		else
			return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("当存在满足条件:");
		sb.append("\n关键字:" + keyWord);
		sb.append("\n价格:");
		// For example, price 50 gives "50元", and the unset MAX_VALUE gives "不限".
		if (Integer.MAX_VALUE != price)
			sb.append(price + "元");
		else
			sb.append("不限");
		sb.append("\n折扣:");
		// Zero or MAX_VALUE means no discount limit here; otherwise 10 minus the value is shown,
		// e.g. discount 3 gives "低于7折".
		if (discount == 0 || discount == Integer.MAX_VALUE)
			sb.append("不限");
		else
			sb.append("低于" + (10 - discount) + "折, " + "的团购时");
		// A null city is printed as "null".
		sb.append("\n城市:" + city);
		return sb.toString();
	}

	@Override
	public String getOutputTriggerContent(ContentEntity contentEntity) {
		String outputContent = "";
		if (contentEntity == null || contentEntity.display == null)
			return outputContent;
		outputContent = contentEntity.display;
		// The display text is returned unchanged; this trigger fills no placeholders.
		return outputContent;
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int id) {
		Resources r = context.getResources();
		String name = r
				.getStringArray(R.array.trigger_shopping_name)[id];
		String description = r
				.getStringArray(R.array.trigger_shopping_description)[id];

		this.id = id;
		this.tag = "TTG01";
		this.name = name;
		// A server entity on channel 21, unlike the client-side phone and SMS triggers.
		this.entityType = Entity.SERVER;
		this.description = description;
		channelId = 21;
		layoutId = R.layout.trigger_shopping_layout;
		isLoop = 9;
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// Every key is optional. An absent key leaves the current value, so calling restore
		// beforehand brings back the unset sentinels.
		if (value.containsKey("HOUR"))
			this.setHour((Integer) value.get("HOUR"));
		if (value.containsKey("MINUTE"))
			this.setMinute((Integer) value.get("MINUTE"));
		if (value.containsKey("CITY"))
			this.setCity((String) value.get("CITY"));
		if (value.containsKey("KEY"))
			this.setKeyWord((String) value.get("KEY"));
		if (value.containsKey("ADDRESS"))
			this.address = (String) value.get("ADDRESS");
		if (value.containsKey("PRICE"))
			this.price = (Integer) value.get("PRICE");
		if (value.containsKey("DISCOUNT"))
			this.discount = (Integer) value.get("DISCOUNT");
		if (value.containsKey("NUM"))
			this.num = (Integer) value.get("NUM");
		showTitle = "团购: " + keyWord;
		// startTime is built from the chosen hour and minute, not from the clock.
		startTime = AppUtils.getFormatDateTime(hour, minute);
	}

	@Override
	public void restore() {
		// city and keyWord go back to null, and the numbers go back to the MAX_VALUE sentinel.
		city = null;
		keyWord = null;
		hour = Integer.MAX_VALUE;
		minute = Integer.MAX_VALUE;
		price = Integer.MAX_VALUE;
		discount = Integer.MAX_VALUE;
		num = Integer.MAX_VALUE;
	}

}
