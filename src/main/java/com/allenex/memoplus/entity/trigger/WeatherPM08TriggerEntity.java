/*
 * Describes a trigger that reports PM2.5 readings on a schedule: either three fixed times a day or
 * every few hours within an hour range. prepare takes the city, frequency, range and start time
 * from a parameter map and sets showTitle from the frequency, and getParams hands the same values
 * back by key. Only the city is written to and read from JSON, next to the time zone and whatever
 * the base class adds. Frequency and range live only in the object. The summary and title name a
 * fixed city rather than the city field.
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

public class WeatherPM08TriggerEntity extends TriggerEntity {
    /**
     * 版本号，不能改
     */
    private static final long serialVersionUID = 1L;
    public String city;
    /**
     * frequency 5 selects the three-times-a-day schedule, and any other value is an hour interval;
     * Integer.MAX_VALUE marks the three schedule fields as unset.
     */
    public int frequency = Integer.MAX_VALUE;
    public int minRange = Integer.MAX_VALUE;
    public int maxRange = Integer.MAX_VALUE;

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public JSONObject buildFormattedContent() {
        JSONObject base = super.buildFormattedContent();
        try {
            if (city != null) {
                base.put("city", city);
            } else {
                base.put("city", "");
            }
            base.put("time_zone", AppUtils.getTimezone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return base;
    }

    @Override
    public JSONObject decodeFormattedContent(JSONObject json) {
        try {
            if (json.has("city")) {
                city = json.getString("city");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String buildSummary() {
        StringBuilder s = new StringBuilder();
        s.append("按时播报当前PM2.5测量值。<br>");
        s.append("城市：北京<br>");
        s.append("发送时间：");

        // e.g. frequency 3, minRange 8 and maxRange 20 render 08:00 to 20:00, every 3 hours;
        // frequency 5 ignores the range.
        if (frequency == 5) {
            s.append("每天早8:00,中午12:00,晚18:00,各播报一次.");
        } else {
            // %02d pads single-digit hours; an unset range prints Integer.MAX_VALUE unchanged.
            s.append(String.format("%02d", minRange));
            s.append(":00");
            s.append(" 到  ");
            s.append(String.format("%02d", maxRange));
            s.append(":00");
            s.append("，");
            s.append("每");
            s.append(frequency);
            s.append("小时一次。");
        }
        return s.toString();
    }

    @Override
    public void execute(Context context, Bundle bunble) {
        super.execute(context, bunble);
    }

    @Override
    public void init(Context context, int id) {
        Resources res = context.getResources();
        // id must be a valid index into both weather string arrays.
        String name = res.getStringArray(R.array.trigger_weather_name)[id];
        String des = res.getStringArray(R.array.trigger_weather_description)[id];
        this.id = id;
        this.tag = "TWT08";
        this.name = name;
        this.entityType = Entity.SERVER;
        this.description = des;
        this.channelId = 0;
        this.layoutId = R.layout.weather_trigger_content_08;
        this.isLoop = 9;

    }

    @Override
    public void prepare(Map<String, Object> params) {
        if (params.containsKey("CITY")) {
            setCity((String) params.get("CITY"));
        }
        if (params.containsKey("FREQUENCY")) {
            // Unboxing needs an Integer; a null value under this key throws NullPointerException.
            frequency = (Integer) params.get("FREQUENCY");
            // showTitle changes only when FREQUENCY is supplied, so a map without it keeps the
            // previous title; e.g. 2 gives an every-2-hours title.
            showTitle = (frequency == 5 ? "早中晚" : ("每" + frequency + "小时")) + "播报北京PM2.5";
        }

        if (params.containsKey("MINRANGE")) {
            minRange = (Integer) params.get("MINRANGE");
        }
        if (params.containsKey("MAXRANGE")) {
            maxRange = (Integer) params.get("MAXRANGE");
        }
        if (params.containsKey("START_TIME")) {
            // The map value is stored as it is, unlike the weather triggers, which build startTime
            // with AppUtils date helpers.
            startTime = params.get("START_TIME");
        }
    }

    @Override
    public void restore() {
        // Clears the city and resets the schedule to the unset marker.
        city = null;
        frequency = Integer.MAX_VALUE;
        minRange = Integer.MAX_VALUE;
        maxRange = Integer.MAX_VALUE;
    }

    @Override
    public Object getParams(String key) {
        if (key.equals("CITY")) {
            return city;
        } else if (key.equals("FREQUENCY")) {
            return frequency;
        } else if (key.equals("MINRANGE")) {
            return minRange;
        } else if (key.equals("MAXRANGE")) {
            return maxRange;
        }
        return null;
    }

    @Override
    public String getOutputTriggerContent(ContentEntity contentEntity) {
        // Returns the display text with no placeholder substitution, or the literal NULL when
        // there is no content or display text.
        String template = "NULL";
        if (contentEntity != null && contentEntity.display != null) {
            template = contentEntity.display;
        }
        return template;
    }

}
