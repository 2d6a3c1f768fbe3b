/*
 * Models a server-side trigger that fires on Beijing's PM2.5 air-quality level, holding a
 * comparison direction, a level threshold and the latest report fields. prepare loads values from
 * a map and decodeFormattedContent loads dir and level from JSON; both then rebuild showTitle from
 * those two fields. buildFormattedContent writes dir and level back out. getOutputTriggerContent
 * substitutes the report fields into a display template, so prepare should have supplied them
 * first. restore returns dir and level to their defaults of 0 and 3.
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
 * 空气质量报告(基于PM2.5)
 */
public class WeatherPM09TriggerEntity extends TriggerEntity{


	private static final long serialVersionUID = 1L;

	/**
	 *  "PM2.5浓度"
	 */
	private String pmCon;
	
	/**
	 * "污染指数"
	 */
	private String pmPi; 
	
	/**
	 * "污染级别"
	 */
	private String pmLvCn; 
	
	/**
	 * "建议"
	 */
	private String pmSugCn;
	
	/**
	 * 趋势, 0代表优于，其他代表劣于
	 */
	private int dir = 0;
	/**
	 * Threshold level used in titles and summaries; values 1 to 6 print as their own numeral, and
	 * any other value, such as 0 or 8, prints as seven.
	 */
	private int level = 3;
	public JSONObject buildFormattedContent() {
		JSONObject obj = super.buildFormattedContent();
		try {
			obj.put("dir", dir);
			obj.put("level", level);
			// The city is always written as the same fixed value, matching the Beijing-only
			// wording of titles and summaries.
			obj.put("city", "beijing");
			obj.put("time_zone", AppUtils.getTimezone());
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return obj;
	}

	public JSONObject decodeFormattedContent(JSONObject object){
		// dir and level are parsed in separate try blocks so a malformed dir does not stop level
		// from being read; a missing key keeps the current value.
		try {
			if(object.has("dir")){
				dir = object.getInt("dir");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(object.has("level")){
				level = object.getInt("level");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("当北京空气质量");
		sb.append(dir==0?"优于":"劣于");
		sb.append(level==1?"一":level==2?"二":level==3?"三":level==4?"四":level==5?"五":level==6?"六":"七");
		sb.append("级");
		// For example, dir 1 and level 4 give a title saying Beijing air quality is worse than
		// level four; the method always returns null.
		showTitle = sb.toString();
		return null;
	}


	@Override
	public String buildSummary(){
		StringBuilder sb = new StringBuilder();
		sb.append("空气质量报告(基于PM2.5)");
		sb.append("<br>");
		sb.append("城市：北京");
		sb.append("<br>");
		sb.append("当空气质量");
		sb.append(dir==0?"优于":"劣于");
		sb.append(level==1?"一":level==2?"二":level==3?"三":level==4?"四":level==5?"五":level==6?"六":"七");
		sb.append("级时生效");
		return sb.toString();
	}
	
	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}

	@Override
	public void init(Context context, int trigger) {
		Resources rs = context.getResources();
		String[] names = rs.getStringArray(R.array.trigger_weather_name);
		String[] descs = rs.getStringArray(R.array.trigger_weather_description);
		// The trigger number indexes both resource arrays and also becomes the id, so it must lie
		// within the arrays' bounds.
		String name = names[trigger];
		String desc = descs[trigger];
		
		this.id = trigger;
		this.tag = "TWT09";
		this.name = name;
		this.entityType = Entity.SERVER;
		this.description = desc;
		this.channelId = 0;
		this.layoutId = R.layout.weather_trigger_content_09;
		this.isLoop = 9;
	}

	public void prepare(Map<String, Object> info){		
		
		if(info.containsKey("PM_CON")) {
			pmCon = (String)info.get("PM_CON");
		}

		if(info.containsKey("PM_PI")) {
			pmPi = (String)info.get("PM_PI");
		}

		if(info.containsKey("PM_LV_CN")) {
			pmLvCn = (String)info.get("PM_LV_CN");
		}

		if(info.containsKey("SUG_CN")) {
			pmSugCn = (String)info.get("SUG_CN");
		}
		
		if(info.containsKey("DIR")) {
			// DIR and LEVEL must be Integer values in the map; the casts unbox them into the int
			// fields, and an absent key keeps the previous value.
			dir = (Integer)info.get("DIR");
		}

		if(info.containsKey("LEVEL")) {
			level = (Integer)info.get("LEVEL");
		}

		if(info.containsKey("START_TIME")) {
			startTime = info.get("START_TIME");
		}

		StringBuilder sb = new StringBuilder();
		sb.append("当北京空气质量");
		sb.append(dir==0?"优于":"劣于");
		sb.append(level==1?"一":level==2?"二":level==3?"三":level==4?"四":level==5?"五":level==6?"六":"七");
		sb.append("级");
		showTitle = sb.toString();
	}
	@Override
	public void restore(){
		dir = 0;
		level = 3;
	}
	
	@Override
	public Object getParams(String key){
		if(key.equals("LEVEL")){
			return level;
		}else if(key.equals("DIR")){
			return dir;
		}
		return null;
	}
	
	/**
	 * Replaces each placeholder found in the template with the matching report field, and the
	 * update-time placeholder with the current time; with no content or no display text it returns
	 * the literal string NULL.
	 */
	public String getOutputTriggerContent(ContentEntity displayContent) {
		String content = "NULL";
		if(displayContent!=null && displayContent.display!=null) {
			content = displayContent.display;
			if(content.contains("(>PM_CON<)")) {
				content = content.replace("(>PM_CON<)", pmCon);
			}
			
			if(content.contains("(>PM_PI<)")) {
				content = content.replace("(>PM_PI<)", pmPi);
			}

			if(content.contains("(>PM_LV_CN<)")) {
				content = content.replace("(>PM_LV_CN<)", pmLvCn);
			}

			if(content.contains("(>SUG_CN<)")) {
				content = content.replace("(>SUG_CN<)", pmSugCn);
			}
			if(content.contains("(>UP_DATE<)")) {
				content = content.replace("(>UP_DATE<)", AppUtils.getTime(System.currentTimeMillis()));
			}
		}

		return content;
	}
}
