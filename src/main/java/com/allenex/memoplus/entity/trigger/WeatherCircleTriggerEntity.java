/*
 * Describes a daily weather trigger tied to a location (a city or a postcode, plus a country) and
 * a send time of day. prepare copies user choices from a parameter map. buildFormattedContent
 * writes them to JSON, rebuilding startTime from today's date plus hour and minute, and
 * decodeFormattedContent reads them back, recovering hour and minute from start_time.
 * buildSummary, showTitle and getOutputTriggerContent prefer the desc* display names over the raw
 * city and country when those are non-empty, and fall back to the postcode when no city is set.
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
import com.allenex.memoplus.service.EmotionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: WeatherCircleTriggerEntity
 * @Description: 每日天气
 */
public class WeatherCircleTriggerEntity extends TriggerEntity {
    /*
     * 版本号，不能改
     */
    public static final long serialVersionUID = 1L;
    /**
     * Raw city value sent to the server; when it is null or empty, the postcode identifies the
     * location instead.
     */
    public String city;
    public String postCode;
    /**
     * Display name shown instead of city when non-empty; only prepare sets it, and it is not
     * serialised.
     */
    public String descCity;
    public String country;
    public String descCountry;
    /**
     * Integer.MAX_VALUE marks hour and minute as not yet chosen; restore puts both back to this
     * value.
     */
    public int hour = Integer.MAX_VALUE;
    public int minute = Integer.MAX_VALUE;

    @Override
    public Object getParams(String key) {
        // equals is called on key, so key must be non-null; unknown keys return null.
        if (key.equals("CITY")) {
            return city;
        } else if (key.equals("POSTCODE")) {
            return postCode;
        } else if (key.equals("COUNTRY")) {
            return country;
        } else if (key.equals("HOUR")) {
            return hour;
        } else if (key.equals("MINUTE")) {
            return minute;
        }
        return null;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Appends today's date from AppUtils.getFormatDate, a space, then hour:minute:00; e.g. hour 7
     * and minute 5 give the date followed by 07:05:00.
     */
    public String getFormatDateTime() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(AppUtils.getFormatDate(System.currentTimeMillis())).append(" ");

        // Single digits get a leading zero, so each time field has two digits; values of 10 and up
        // are appended as they are.
        if (hour < 10) {
            sBuilder.append("0" + hour);
        } else {
            sBuilder.append(hour);
        }
        sBuilder.append(":");

        if (minute < 10) {
            sBuilder.append("0" + minute);
        } else {
            sBuilder.append(minute);
        }
        sBuilder.append(":");
        sBuilder.append("00");
        return sBuilder.toString();
    }

    @Override
    public JSONObject buildFormattedContent() {
        JSONObject base = super.buildFormattedContent();
        try {
            if (city != null) {
                base.put("city", city);
            } else {
                // A null city is sent as an empty string and a null postcode as "0", so the JSON
                // always carries both keys.
                base.put("city", "");
            }

            if (postCode != null) {
                base.put("ucode", postCode);
            } else {
                base.put("ucode", "0");
            }
            // country is written again below with a cn default, and that later put replaces this
            // entry.
            base.put("country", country);
            base.put("temp_type", 0);
            base.put("time_zone", AppUtils.getTimezone());

            // startTime is recomputed on every build, so it always carries the date of
            // serialisation.
            startTime = getFormatDateTime();
            base.put("start_time", startTime);

            base.put("output", output);
            // Replaces the earlier country entry; a null country is sent as cn.
            base.put("country", country != null ? country : "cn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return base;
    }

    @Override
    public String buildSummary() {
        String hourStr, minuteStr;
        if (hour < 10) {
            hourStr = "0" + hour;
        } else {
            hourStr = String.valueOf(hour);
        }
        if (minute < 10) {
            minuteStr = "0" + minute;
        } else {
            minuteStr = String.valueOf(minute);
        }
        // The country line falls back from descCountry to country, and the location line shows the
        // postcode when city is empty, otherwise descCity or city; hours and minutes are padded,
        // e.g. 8 and 30 render as 08 and 30.
        return "国家:" + ((descCountry == null || descCountry.equals("")) ? country : descCountry) + "<br>"
                + (((city == null || city.equals("")) ? "邮编:" + postCode : "城市:" + ((descCity == null || descCity.equals("")) ? city : descCity))
                + "<br>发送时间：每天的 " + hourStr + "点" + minuteStr);
    }

    @Override
    public void execute(Context context, Bundle bunble) {
        super.execute(context, bunble);
    }

    @Override
    public void prepare(Map<String, Object> sysParams) {
        // Each key is applied only when present, so a partial map updates just those fields and
        // keeps the rest.
        if (sysParams.containsKey("HOUR")) {
            setHour((Integer) sysParams.get("HOUR"));
        }
        if (sysParams.containsKey("MINUTE")) {
            setMinute((Integer) sysParams.get("MINUTE"));
        }
        if (sysParams.containsKey("CITY")) {
            setCity((String) sysParams.get("CITY"));
        }
        if (sysParams.containsKey("COUNTRY")) {
            setCountry((String) sysParams.get("COUNTRY"));
        }
        if (sysParams.containsKey("POSTCODE")) {
            setPostCode((String) sysParams.get("POSTCODE"));
        }
        if (sysParams.containsKey("DESC_CITY")) {
            descCity = (String) sysParams.get("DESC_CITY");
        }
        if (sysParams.containsKey("DESC_COUNTRY")) {
            descCountry = (String) sysParams.get("DESC_COUNTRY");
        }
        // The title uses descCity, else city, else postcode; descCity is consulted only when city
        // is non-empty, so a postcode-only trigger shows the postcode.
        showTitle = (((city != null && !city.equals("")) ? ((descCity == null || descCity
                .equals("")) ? city + " " : descCity + " ") : (postCode + " ")) + "每日天气");
        // Here startTime comes from AppUtils.getFormatDateTime(hour, minute);
        // buildFormattedContent later replaces it with getFormatDateTime().
        startTime = AppUtils.getFormatDateTime(hour, minute);
    }

    @Override
    public void init(Context context, int id) {
        Resources res = context.getResources();
        // id must be a valid index into both weather string arrays.
        String name = res.getStringArray(R.array.trigger_weather_name)[id];
        String des = res.getStringArray(R.array.trigger_weather_description)[id];
        this.id = id;
        this.tag = "TWT02";
        this.name = name;
        this.entityType = Entity.SERVER;
        this.description = des;
        this.channelId = 0;
        this.layoutId = R.layout.trigger_weather_circle_layout;
        this.isLoop = 9;
    }

    @Override
    public void restore() {
        // Puts the schedule back to the unset marker and clears output and the raw location
        // fields.
        this.hour = Integer.MAX_VALUE;
        this.minute = Integer.MAX_VALUE;
        this.output = 0;
        this.city = null;
        this.country = null;
        this.postCode = null;
    }

    @Override
    public JSONObject decodeFormattedContent(JSONObject json) {
        try {
            // Keys that are absent leave the current field values in place.
            if (json.has("city")) {
                city = json.getString("city");
            }
            if (json.has("country")) {
                country = json.getString("country");
            }
            if (json.has("ucode")) {
                postCode = json.getString("ucode");
            }

            if (json.has("start_time")) {
                String time = json.getString("start_time");
                // start_time is parsed as yyyy-MM-dd HH:mm:ss; on a ParseException hour and minute
                // keep their previous values, and the title is still rebuilt.
                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // SimpleDateFormat parses in the default time zone and getHours and getMinutes
                    // read in that same zone, so the hour and minute come back as written.
                    hour = simple.parse(time).getHours();
                    minute = simple.parse(time).getMinutes();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            showTitle = (((city != null && !city.equals("")) ? ((descCity == null || descCity
                    .equals("")) ? city + " " : descCity + " ") : (postCode + " ")) + "每日天气");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getOutputTriggerContent(ContentEntity contentEntity) {
        String template = "";
        if (contentEntity != null && contentEntity.display != null) {
            template = contentEntity.display;

            if (template.contains("(>start_time<)")) {
                // Unlike buildSummary, hour and minute are not zero-padded here; e.g. 8 and 5
                // render as 8 and 5.
                template = template.replace("(>start_time<)", "每天的 " + hour + "点" + minute);
            }

            if (template.contains("(>city<)")) {
                StringBuilder sb = new StringBuilder();
                // Same fallback rules as buildSummary: descCountry over country, and the postcode
                // when there is no city.
                sb.append(((descCountry == null || descCountry.equals("")) ? country : descCountry)).append("<br>");
                sb.append(((city == null || city.equals("")) ? "邮编:" + postCode : "城市:" + ((descCity == null || descCity.equals("")) ? city : descCity)));
                template = template.replace("(>city<)", sb.toString());
            }
        }

        return template;
    }

    /**
     * Builds a map from placeholder text to emotion entities looked up through the EmotionManager
     * returned by getEmotionManager.
     */
    public Map<String, Object> getEmotions(Context context, String contnet) {
        Map<String, Object> emotionMap = new HashMap<>();
        EmotionManager emag = EmotionManager.getEmotionManager(context);
        emotionMap.put("(>tom_cond<)", emag.getEmotionEntity("(]tom_cond[)"));
        emotionMap.put("(>tom_cond<)", emag.getEmotionEntity("(]tom_cond[)"));
        emotionMap.put("(>tom_cond<)", emag.getEmotionEntity("(]tom_cond[)"));
        emotionMap.put("(>tom_cond<)", emag.getEmotionEntity("(]tom_cond[)"));
        emotionMap.put("(>tom_cond<)", emag.getEmotionEntity("(]tom_cond[)"));
        emotionMap.put("(>tom_cond<)", emag.getEmotionEntity("(]tom_cond[)"));
        emotionMap.put("(>tom_cond<)", emag.getEmotionEntity("(]tom_cond[)"));
        return emotionMap;
    }

}
