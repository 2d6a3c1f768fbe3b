/*
 * Describes a trigger that fires when a chosen location reports a given weather condition. prepare
 * fills the location, display names and condition from a parameter map. buildFormattedContent
 * sends them, with the condition under cond_key, and decodeFormattedContent reads them back and
 * rebuilds showTitle. Only prepare sets the desc* display names, and they are not serialised, so
 * after a decode alone the text uses the raw city and country. buildSummary and
 * getOutputTriggerContent render the same location line, with the postcode used when no city is
 * set.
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
 * @ClassName: WeatherConditionTriggerEntity
 * @Description: 天气状况
 */
public class WeatherConditionTriggerEntity extends TriggerEntity {
    /**
     * 版本号，不能改
     */
    private static final long serialVersionUID = 1L;
    public String city;
    public String postCode;
    public String descCity;
    public String country;
    public String descCountry;
    public String time;
    public String date;
    /**
     * Condition key, sent as cond_key and substituted for (>now_cond<); it is null until prepare
     * or decode sets it.
     */
    public String condition;

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setCondition(String condition) {
        this.condition = condition;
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

            // An absent city and postcode are sent as an empty string and "0", so both keys are
            // always present.
            if (postCode != null) {
                base.put("ucode", postCode);
            } else {
                base.put("ucode", "0");
            }
            base.put("country", country);
            base.put("cond_key", condition);
            base.put("temp_type", 0);
            // Unlike the daily weather trigger, startTime is not recomputed here, so it is sent
            // with whatever value it already holds.
            base.put("start_time", startTime);
            base.put("time_zone", AppUtils.getTimezone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return base;
    }

    @Override
    public JSONObject decodeFormattedContent(JSONObject jsonObject) {
        try {
            // Only keys that are present overwrite fields; the method returns null in every case.
            if (jsonObject.has("city")) {
                city = jsonObject.getString("city");
            }
            if (jsonObject.has("country")) {
                country = jsonObject.getString("country");
            }
            if (jsonObject.has("ucode")) {
                postCode = jsonObject.getString("ucode");
            }
            if (jsonObject.has("cond_key")) {
                condition = jsonObject.getString("cond_key");
            }
            // The title is descCity, else city, else postcode, then fixed text and the condition;
            // e.g. a city with an empty descCity gives the city, a space, the fixed text and the
            // condition.
            showTitle = (((city != null && !city.equals("")) ? ((descCity == null || descCity
                    .equals("")) ? city + " " : descCity + " ") : (postCode + " ")) + "天气状况为"
                    + condition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String buildSummary() {
        StringBuilder builder = new StringBuilder();
        // The country line prefers descCountry when non-empty, otherwise country.
        builder.append("国家:" + ((descCountry == null || descCountry.equals("")) ? country : descCountry) + "<br>");
        // With no city the postcode line is shown; otherwise descCity when non-empty, else city.
        builder.append(((city == null || city.equals("")) ? "邮编:" + postCode : "城市:"
                + ((descCity == null || descCity.equals("")) ? city : descCity))
                + "<br>");
        builder.append(" 天气状况为");
        builder.append(condition);
        builder.append("时");
        return builder.toString();
    }

    @Override
    public void execute(Context context, Bundle bunble) {
        super.execute(context, bunble);
    }

    @Override
    public void init(Context context, int id) {
        Resources res = context.getResources();
        String name = res.getStringArray(R.array.trigger_weather_name)[id];
        String des = res.getStringArray(R.array.trigger_weather_description)[id];
        this.id = id;
        this.tag = "TWT06";
        this.name = name;
        this.entityType = Entity.SERVER;
        this.description = des;
        this.channelId = 0;
        this.layoutId = R.layout.trigger_weather_condition_layout;
        this.isLoop = 9;
    }

    @Override
    public void prepare(Map<String, Object> params) {
        // Keys are applied one by one, only when present; the title is then rebuilt from whatever
        // values result.
        if (params.containsKey("CITY")) {
            setCity((String) params.get("CITY"));
        }

        if (params.containsKey("POSTCODE")) {
            setPostCode((String) params.get("POSTCODE"));
        }

        if (params.containsKey("DESC_CITY")) {
            descCity = (String) params.get("DESC_CITY");
        }
        if (params.containsKey("DESC_COUNTRY")) {
            descCountry = (String) params.get("DESC_COUNTRY");
        }

        if (params.containsKey("COUNTRY")) {
            setCountry((String) params.get("COUNTRY"));
        }

        if (params.containsKey("CONDITION")) {
            setCondition((String) params.get("CONDITION"));
        }

        showTitle = (((city != null && !city.equals("")) ? ((descCity == null || descCity
                .equals("")) ? city + " " : descCity + " ") : (postCode + " ")) + "天气状况为" + condition);
    }

    @Override
    public void restore() {
        // Clears exactly the four values that getParams reports.
        city = null;
        country = null;
        postCode = null;
        condition = null;
    }

    @Override
    public Object getParams(String key) {
        // equals is called on key, so key must be non-null; unknown keys yield null.
        if (key.equals("CITY")) {
            return city;
        } else if (key.equals("POSTCODE")) {
            return postCode;
        } else if (key.equals("COUNTRY")) {
            return country;
        } else if (key.equals("CONDITION")) {
            return condition;
        }
        return null;
    }

    @Override
    public String getOutputTriggerContent(ContentEntity contentEntity) {
        String template = "";
        if (contentEntity != null && contentEntity.display != null) {
            template = contentEntity.display;

            // 当前时间
            if (template.contains("(>start_time<)")) {
                // Uses AppUtils.getFormatTime on the current moment, so the placeholder shows the
                // render time rather than startTime.
                String nowTime = AppUtils.getFormatTime(System.currentTimeMillis());
                template = template.replace("(>start_time<)", nowTime);
            }

            // now_cond
            if (template.contains("(>now_cond<)")) {
                // String.replace throws NullPointerException on a null replacement, so this path
                // expects condition to have been set.
                template = template.replace("(>now_cond<)", condition);
            }

            // city
            if (template.contains("(>city<)")) {
                StringBuilder sb = new StringBuilder();
                // Same location text as buildSummary, without the country label.
                sb.append(((descCountry == null || descCountry.equals("")) ? country : descCountry)).append("<br>");
                sb.append(((city == null || city.equals("")) ? "邮编:" + postCode : "城市:" + ((descCity == null || descCity.equals("")) ? city : descCity)));
                template = template.replace("(>city<)", sb.toString());
            }
        }

        return template;
    }
}
