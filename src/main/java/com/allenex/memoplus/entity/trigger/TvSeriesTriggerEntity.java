/*
 * Configures a trigger that fires when a followed TV series updates, by tying a numeric series id
 * to the series list loaded from the local database. init must run before anything that needs the
 * series name, because it fills the list that getTvEntityName scans. prepare and
 * decodeFormattedContent then set tvId and derive showTitle from that name. The id is written to
 * and read from JSON under the key tv_id. buildSummary and getOutputTriggerContent render
 * user-facing text from the same name lookup.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.data.TvEntity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: TvSeriesTriggerEntity
 * @Description: 追剧车轮模板
 */
public class TvSeriesTriggerEntity extends TriggerEntity {
    /**
     * 版本号，不能改
     */
    private static final long serialVersionUID = 1L;
    /**
     * Id of the chosen series; it is matched against TvEntity.id to find the display name, and it
     * is written out as tv_id.
     */
    private int tvId;
    /**
     * Series rows loaded by init with type 2; it stays null until init runs, so every name lookup
     * needs init to have run first.
     */
    private ArrayList<TvEntity> list;

    public void setTvId(int tvId) {
        this.tvId = tvId;
    }

    @Override
    public JSONObject buildFormattedContent() {
        JSONObject base = super.buildFormattedContent();
        try {
            // Adds tv_id to the fields the base class writes; a JSONException is only printed, and
            // the base object is returned without that key.
            base.put("tv_id", tvId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return base;
    }

    @Override
    public JSONObject decodeFormattedContent(JSONObject jsonObject) {
        // Input without tv_id leaves tvId and showTitle unchanged; the method returns null in
        // every case.
        if (jsonObject != null && jsonObject.has("tv_id")) {
            try {
                tvId = jsonObject.getInt("tv_id");
                // The title depends on the list from init; an id with no match gives an empty
                // name, so the title is just the fixed suffix.
                showTitle = getTvEntityName() + "更新了";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String buildSummary() {
        return "当《" + getTvEntityName() + "》更新时 ";
    }

    @Override
    public void execute(Context context, Bundle bunble) {
        super.execute(context, bunble);
    }

    @Override
    public void init(Context context, int id) {
        Resources res = context.getResources();
        // id indexes both string arrays, so it must be within the bounds of each; an out-of-range
        // id throws ArrayIndexOutOfBoundsException.
        String name = res.getStringArray(R.array.trigger_tv_series_name)[id];
        String des = res.getStringArray(R.array.trigger_tv_series_description)[id];
        this.id = id;
        this.tag = "TAV01";
        this.name = name;
        this.entityType = Entity.SERVER;
        this.description = des;
        this.layoutId = R.layout.trigger_info_layout;
        this.channelId = 18;
        isLoop = 7;
        MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context);
        // Loaded once here, so later database changes are not seen until init runs again.
        list = dbHelper.queryTvListByType(2);
    }

    @Override
    public void prepare(Map<String, Object> params) {
        // Unboxing throws NullPointerException if tv_id is absent, so callers must supply it as an
        // Integer.
        tvId = (Integer) params.get("tv_id");
        showTitle = getTvEntityName() + "更新了";
        // startTime records today's formatted date at preparation time, not at firing time.
        startTime = AppUtils.getFormatDate(System.currentTimeMillis());
    }

    @Override
    public void restore() {

    }

    @Override
    public Object getParams(String key) {
        if ("TVID".equals(key)) {
            // Only the key TVID is recognised here, which differs from the JSON key tv_id.
            return tvId;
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
                // The placeholder gets the current time at render time, not the stored startTime.
                String nowTime = AppUtils.getTime(System.currentTimeMillis());
                template = template.replace("(>start_time<)", nowTime);
            }

            // 追剧名称
            if (template.contains("(>name<)")) {
                template = template.replace("(>name<)", getTvEntityName());
            }
        }

        return template;
    }

    /**
     * Linear scan that returns the name of the first series whose id equals tvId, or an empty
     * string when none matches; e.g. tvId 5 with list ids [3, 5] returns the second entry's name.
     */
    private String getTvEntityName() {
        String name = "";
        int size = list.size();
        for (int index = 0; index < size; index++) {
            if (list.get(index).id == tvId) {
                name = list.get(index).name;
                break;
            }
        }
        return name;
    }

}
