/*
 * Models a server-side trigger that fires when tomorrow's temperature rises or falls by more than
 * a set number of degrees for a city or postcode. prepare fills location, threshold and direction
 * from a map, and decodeFormattedContent fills them from JSON; both build showTitle the same way.
 * buildFormattedContent serialises these fields back. The display names descCity and descCountry
 * are set only by prepare and, when non-empty, replace the raw city and country in titles,
 * summaries and output text.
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

/**
 * 气温变化
 */
public class WeatherTempChangeTriggerEntity extends TriggerEntity {
	private static final long serialVersionUID = 1L;
	public String city;
	public String postCode;
	public String country;
	public String date;
	public String time;
	public String descCity;
	public String descCountry;
	/**
	 * Threshold in degrees; flag selects the direction, where 1 means a rise and any other value
	 * means a drop.
	 */
	public int tempChange = 0;
	public int flag;

	
	public void setCity(String val){
		city = val;
	}
	
	public void setCountry(String val){
		country = val;
	}
	
	public void setPostCode(String val){
		postCode = val;
	}
	
	public void setTemp(int val){
		tempChange = val;
	}
	
	public void setFlag(int v){
		flag = v;
	}
	
	@Override
	public JSONObject buildFormattedContent(){
		JSONObject obj = super.buildFormattedContent();
		try {
			// A null city is sent as an empty string and a null postcode as 0, so both keys are
			// always present.
			if(city!=null) {
				obj.put("city", city);
			}else {
				obj.put("city", "");
			}
			if(postCode!=null) {
				obj.put("ucode", postCode);
			}else {
				obj.put("ucode", "0");
			}
			obj.put("country", country);
			obj.put("temp_diff", tempChange);
			obj.put("dflag",flag);
			// temp_type is always 0 here, and start_time comes from the inherited startTime field.
			obj.put("temp_type", 0);
			obj.put("start_time", startTime);
			obj.put("time_zone", AppUtils.getTimezone());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	@Override
	public JSONObject decodeFormattedContent(JSONObject object){
		try {
			if(object.has("city")){
				city = object.getString("city");
			}
			if(object.has("country")) {
				country = object.getString("country");
			}
			if(object.has("ucode")) {
				postCode = object.getString("ucode");
			}
			
			if(object.has("temp_diff")){
				tempChange = object.getInt("temp_diff");
			}
			if(object.has("dflag")){
				flag = object.getInt("dflag");
			}
			StringBuilder sb = new StringBuilder();
			sb.append("当");
			// A null or empty city falls back to the postcode; otherwise a non-empty descCity wins
			// over city. For example, city Paris, no descCity, flag 1 and tempChange 5 give 当Paris
			// 升温超过5度.
			if(city==null || city.equals("")){
				sb.append(postCode+" ");
			}else {
				if(descCity==null || descCity.equals("")){
					sb.append(city+" ");
				}else {
					sb.append(descCity+" ");
				}
			}
			
			sb.append(flag==1?"升温":"降温");
			sb.append("超过");
			sb.append(tempChange);
			sb.append("度");
			showTitle = sb.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String buildSummary(){
		StringBuilder sb = new StringBuilder();
		sb.append("国家:");
		if(descCountry==null || descCountry.equals("")){
			sb.append(country);
		}else {
			sb.append(descCountry);
		}
		sb.append("<br>");
		
		// The location line shows the city, preferring a non-empty descCity, when a city is set,
		// and otherwise the postcode.
		if(city==null || city.equals("")){
			sb.append("邮编:"+postCode);
		}else {
			sb.append("城市:");
			if(descCity==null || descCity.equals("")){
				sb.append(city);
			}else {
				sb.append(descCity);
			}
		}
		sb.append("<br>");
		
		sb.append("当明天气温");
		sb.append(flag==1?"升高":"降低");
		sb.append(tempChange);
		sb.append("摄氏度时");
		return sb.toString();
	}
	
	@Override
	public void execute(Context context, Bundle bundle){
		super.execute(context, bundle);
	}
	
	@Override
	public void init(Context context, int trigger) {
		Resources rs = context.getResources();
		String[] names = rs.getStringArray(R.array.trigger_weather_name);
		String[] descs = rs.getStringArray(R.array.trigger_weather_description);
		String name = names[trigger];
		String desc = descs[trigger];
		
		this.id = trigger;
		this.tag = "TWT05";
		this.name = name;
		this.entityType = Entity.SERVER;
		this.description = desc;
		this.channelId = 0;
		this.layoutId = R.layout.trigger_weather_temp_change_layout;
		this.isLoop = 9;
	}

	public void prepare(Map<String, Object> info){
		if(info.containsKey("CITY")){
			setCity((String)info.get("CITY"));
		}

		if(info.containsKey("POSTCODE")){
			setPostCode((String)info.get("POSTCODE"));
		}
		if(info.containsKey("DESC_CITY")){
			descCity = (String)info.get("DESC_CITY");
		}
		if(info.containsKey("DESC_COUNTRY")){
			descCountry = (String)info.get("DESC_COUNTRY");
		}

		// COUNTRY, TEMP and FLAG are read without a presence check, so callers must supply all
		// three; TEMP and FLAG must be Integer values.
		setCountry((String)info.get("COUNTRY"));
		setTemp((Integer)info.get("TEMP"));
		setFlag((Integer)info.get("FLAG"));

		StringBuilder sb = new StringBuilder();
		sb.append("当");
		if(city==null || city.equals("")){
			sb.append(postCode+" ");
		}else {
			if(descCity==null || descCity.equals("")){
				sb.append(city+" ");
			}else {
				sb.append(descCity+" ");
			}
		}
		sb.append(flag==1?"升温":"降温");
		sb.append("超过");
		sb.append(tempChange);
		sb.append("度");
		showTitle = sb.toString();
	}
	
	/**
	 * Clears location and threshold; flag and the display names keep their values.
	 */
	@Override
	public void restore(){
		city = null;
		country = null;
		postCode = null;
		tempChange = 0;
	}
	
	/**
	 * Returns the field stored under the same key that prepare reads, with ints boxed, or null for
	 * any other key.
	 */
	@Override
	public Object getParams(String key){
		if(key.equals("CITY")){
			return city;
		}else if(key.equals("POSTCODE")){
			return postCode;
		}else if(key.equals("COUNTRY")){
			return country;
		}else if(key.equals("TEMP")){
			return tempChange;
		}else if(key.equals("FLAG")){
			return flag;
		}
		return null;
	}

	@Override
	public String getOutputTriggerContent(ContentEntity displayContent) {
		String content = "";
		if(displayContent!=null && displayContent.display!=null) {
			content = displayContent.display;
			// The start_time placeholder takes the current time, not the stored startTime.
			if(content.contains("(>start_time<)")) {
				content = content.replace("(>start_time<)", AppUtils.getFormatTime(System.currentTimeMillis()));
			}

			// The city placeholder becomes the country line, a break, then either the city line or
			// the postcode line, with display names preferred when non-empty; with no content or
			// no display text the method returns an empty string.
			if(content.contains("(>city<)")){
				StringBuilder sb = new StringBuilder();
				sb.append(descCountry!=null&&!descCountry.equals("")?descCountry:country);
				sb.append("<br>");
				sb.append(city!=null&&!city.equals("")?"城市:"+(descCity!=null&&!descCity.equals("")?descCity:city):"邮编:"+postCode);
				content = content.replace("(>city<)", sb.toString());
			}
		}
		return content;
	}
}
