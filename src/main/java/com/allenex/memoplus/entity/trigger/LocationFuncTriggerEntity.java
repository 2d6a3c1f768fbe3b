/*
 * Defines a client-side trigger on the state of GPS and of Wi-Fi or cell positioning, each held as
 * a bit mask: 8 means switch on, 4 switch off, 2 located and 1 unable to locate. prepare takes the
 * masks from the "GPS" and "WIFI" parameters and sets both switch flags to 1. buildSummary turns
 * the masks into text, and buildFormattedContent serializes the four ints through
 * AppUtils.formatJson. decodeFormattedContent and getParams read nothing back and return null.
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

/**
 * 定位触发器
 */
public class LocationFuncTriggerEntity extends TriggerEntity{
	/**
	 * 定位触发器系列化版本
	 */
	private static final long serialVersionUID = 1L;
	 /**
     * GPS参数
     * 第一位:GPS定位无效
     * 第二位:GPS定位有效
     * 第三位:GPS开关关闭
     * 第四位:GPS开关打开
     * PS:后二位数值为8(GPS开关打开),4(GPS开关关闭),2(已定位),1(无法定位)
     */
	private int gpsFunc;
	private int gpsSwitchFlag;
	/**
     * 网络参数
     * 第一位:网络定位无效
     * 第二位:网络定位有效
     * 第三位:网络开关关闭
     * 第四位:网络开关打开
     * PS:后二位数值为8(网络开关打开),4(网络开关关闭),2(已定位),1(无法定位)
     */
	private int wifiFunc;
	private int wifiSwitchFlag;

	public void setGpsFunc(int func){
		this.gpsFunc=func;
	}
	public void setWifiFunc(int func){
		this.wifiFunc=func;
	}
	public void setGpsSwitch(int flag) {
		this.gpsSwitchFlag=flag;
	}
	public void setWifiSwitch(int flag) {
		this.wifiSwitchFlag=flag;
	}
	@Override
	public JSONObject buildFormattedContent() {
		// Starts from a new map rather than from super.buildFormattedContent, so only these four
		// keys are passed to formatJson.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("gps_func", gpsFunc);
		map.put("wifi_func", wifiFunc);
		map.put("gps_switch", gpsSwitchFlag);
		map.put("wifi_switch", wifiSwitchFlag);
		return AppUtils.formatJson(map);
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject jsonObject) {
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
        sb.append("当");
        // A section is skipped when its mask is 0; e.g. gpsFunc 10 (8|2) with wifiFunc 0 gives
        // "当GPS定位状态为: 开关打开、已定位时", and both masks 0 give just "当时".
        if (gpsFunc != 0) {
            sb.append("GPS定位状态为: ");
           
            if((gpsFunc&8) != 0){
            	sb.append("开关打开");
            }
            if((gpsFunc&4) != 0){
            	sb.append("、开关关闭");
            }
            if((gpsFunc&2) != 0){
            	sb.append("、已定位");
            }
            if((gpsFunc&1) != 0){
            	sb.append("、无法定位; ");
            }
        }
        if (wifiFunc != 0) {
            sb.append("WIFI或基站定位状态为: ");
            if((wifiFunc&8) != 0){
            	sb.append("开关打开");
            }
            if((wifiFunc&4) != 0){
            	sb.append("、开关关闭");
            }
            if((wifiFunc&2) != 0){
            	sb.append("、已定位");
            }
            if((wifiFunc&1) != 0){
            	sb.append("、无法定位");
            }
        }
        sb.append("时");
        return sb.toString();
	}

	@Override
	public void execute(Context context, Bundle args) {
		super.execute(context, args);
	}

	@Override
	public void init(Context context, int index) {
		Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.trigger_location_name);
        String[] descriptions = res.getStringArray(R.array.trigger_location_description);
        String name = names[index];
        String description = descriptions[index];
        // Sets only id, tag, name, entity type and description, through setters; channelId,
        // layoutId and isLoop are not assigned here.
        setId(index);
        setTag("TLC03");
        setName(name);
        setEntityType(Entity.CLIENT);
        setDescription(description);
	}

	@Override
	public void prepare(Map<String, Object> contentParameters) {
		// "GPS" and "WIFI" must both be present; a missing one unboxes null and throws
		// NullPointerException.
		setGpsFunc((Integer) contentParameters.get("GPS"));
		setWifiFunc((Integer) contentParameters.get("WIFI"));
		// 触发参数
		setGpsSwitch(1);
		setWifiSwitch(1);
	}

	@Override
	public Object getParams(String key) {
		return null;
	}

	@Override
	public void restore() {
		// Only the masks are cleared; the switch flags keep their values.
		gpsFunc=0;
		wifiFunc=0;
	}
	
}
