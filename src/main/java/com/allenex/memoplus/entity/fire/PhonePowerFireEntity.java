/*
 * Holds a set of phone power settings (Wi-Fi, Bluetooth, auto sync, haptic feedback, auto
 * brightness, brightness, screen timeout) plus a mode, and applies them to the device when fired.
 * prepare and decodeFormattedContent fill the fields from a key map or from JSON,
 * buildFormattedContent writes them back to JSON with the switches as 1/0, and buildSummary
 * renders them as text. execute reads mode to pick either a fixed preset or the per-field custom
 * settings, posts an optional completion notification, then reports success through the handler.
 */
package com.allenex.memoplus.entity.fire;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电源管理发射器实体
 */
public class PhonePowerFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The five switch fields only reach the device when execute takes the custom branch, that is,
	 * for any mode other than 0, 1 or 2.
	 */
	private boolean isWifiEnable;
	
	private boolean isBlueToothEnable;
	
	private boolean isAutoSyncEnable;
	
	private boolean isHapticFeedback;
	
	/**
	 * 0：关闭屏幕自动亮度调节
	 */
	private boolean isAutoBrightness;
	
	/**
	 * 屏幕亮度
	 */
	private int brightness;
	
	/**
	 * 屏幕超时时间
	 */
	private int timeout;
	
	/**
	 * 0：进入超长待机模式
	 * 1：进入普通模式
	 * 2：进入闹钟模式
	 * 3：自定义模式
	 */
	private int mode;
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}
	
	public void setAutoBrightness(boolean isAutoBrightness) {
		this.isAutoBrightness = isAutoBrightness;
	}
	
	public void setWifiSwitch(boolean isWifiEnable) {
		this.isWifiEnable = isWifiEnable;
	}
	
	public void setBlueToothSwitch(boolean isBlueToothEnable) {
		this.isBlueToothEnable = isBlueToothEnable;
	}
	
	public void setAutoSyncSwitch(boolean isAutoSyncEnable) {
		this.isAutoSyncEnable = isAutoSyncEnable;
	}
	
	public void setHapticFeedback(boolean isHapticFeedback) {
		this.isHapticFeedback = isHapticFeedback;
	}

	@Override
	public JSONObject buildFormattedContent() {
		// Starts from the base entity's JSON and adds this entity's keys. On a JSONException the
		// trace is printed and the partly filled object is still returned.
		JSONObject json = super.buildFormattedContent();
		try {
			// Each boolean is written as 1 or 0, because decodeFormattedContent treats only the
			// integer 1 as true.
			if (isWifiEnable) 
				json.put("wifi_switch", 1);
			else 
				json.put("wifi_switch", 0);
			
			if (isBlueToothEnable)
				json.put("blue_tooth_switch", 1);
			else 
				json.put("blue_tooth_switch", 0);
			
			if (isAutoSyncEnable)
				json.put("auto_sync_switch", 1);
			else 
				json.put("auto_sync_switch", 0);
			
			if (isHapticFeedback) 
				json.put("haptic_feedback_switch", 1);
			else
				json.put("haptic_feedback_switch", 0);
			
			if (isAutoBrightness) 
				json.put("auto_brightness_switch", 1);
			else
				json.put("auto_brightness_switch", 0);
			
			// A zero timeout is left out of the JSON. buildSummary and execute also treat zero as
			// "not set", so the device timeout is left untouched.
			if (timeout != 0)
				json.put("timeout", timeout);
			
			json.put("brightness", brightness);
			json.put("mode", mode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("调整手机状态, ");
		
		// Modes 0 to 2 give a fixed description, and only mode 3 lists the individual settings.
		// Any other value leaves just the leading text.
		switch (mode) {
		case 0:
			sb.append("进入超长待机模式。保留通话、短信功能，关闭网络连接");
			break;
		case 1:
			sb.append("进入普通模式。保留通话、短信功能及网络连接");
			break;
		case 2:
			sb.append("进入闹钟模式。保留闹钟，关闭通话、短信功能及网络连接");
			break;
			
		case 3:
			sb.append("进入自定义模式。");
			sb.append("WIFI开关： ");
			if (isWifiEnable) 
				sb.append("开启；");
			else
				sb.append("关闭；");
			
			if (isBlueToothEnable)
				sb.append("蓝牙开关：开启；");
			else 
				sb.append("蓝牙开关：关闭；");
			
			AppUtils.log(Log.VERBOSE, "MemoPlus", "Auto sync:" + isAutoSyncEnable);
			if (isAutoSyncEnable)
				sb.append("自动同步：开启；");
			else 
				sb.append("自动同步：关闭；");
			
			if (isHapticFeedback) 
				sb.append("触感反馈：开启；");
			else
				sb.append("触感反馈：关闭；");
			
			if (isAutoBrightness) 
				sb.append("自动屏幕亮度调节：开启；");
			else
				sb.append("自动屏幕亮度调节：关闭；");
			
			// Brightness is on a 0 to 255 scale and is shown as a whole percentage. For 128,
			// integer division gives 128*100/255 = 50.
			sb.append("屏幕亮度：" + brightness * 100 / 255 + "%；");
			
			// timeout is in milliseconds. 90000 gives 90000/1000/60 = 1 minute and 90000/1000%60 =
			// 30 seconds.
			if (timeout != 0) {
				sb.append("屏幕超时时间： " + (timeout  / 1000 / 60) + "分" + 
						timeout / 1000 % 60 +  "秒；");
			}
			break;
		}
		return sb.toString();
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		try {
			// isNull is true for both a missing key and a JSON null, and either one leaves the
			// field at its current value. Any integer other than 1 means off.
			if (!json.isNull("wifi_switch")) {
				if (1 == json.getInt("wifi_switch")) 
					isWifiEnable = true;
				else
					isWifiEnable = false;
			}
			
			if (!json.isNull("blue_tooth_switch")) {
				if (1 == json.getInt("blue_tooth_switch"))
					isBlueToothEnable = true;
				else
					isBlueToothEnable = false;
			}
			
			if (!json.isNull("haptic_feedback_switch")) {
				if (1 == json.getInt("haptic_feedback_switch"))
					isHapticFeedback = true;
				else
					isHapticFeedback = false;
			}
			
			if (!json.isNull("auto_sync_switch")) {
				if (1 == json.getInt("auto_sync_switch"))
					isAutoSyncEnable = true;
				else
					isAutoSyncEnable = false;
			}
			
			if (!json.isNull("auto_brightness_switch")) {
				if (1 == json.getInt("auto_brightness_switch")) 
					isAutoBrightness = true;
				else
					isAutoBrightness = false;
			}
			
			// Numbers are copied as they are, with no range check. A value that getInt can't read
			// throws, and the keys after it are not read.
			if (!json.isNull("brightness")) {
				brightness = json.getInt("brightness");
			}
			
			if (!json.isNull("timeout")) {
				timeout = json.getInt("timeout");
			}
			
			if (!json.isNull("mode")) {
				mode = json.getInt("mode");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Always returns null. The decoded result lives only in the fields.
		return null;
	}

	@Override
	public void execute(Context context, Bundle data, Handler fireHandler) {
		super.execute(context, data, fireHandler);
		// getDefaultAdapter returns null on devices without Bluetooth, which is why every adapter
		// call below is guarded.
		WifiManager wifiManger = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Mode 0 turns airplane mode off if it is on, disables Wi-Fi, Bluetooth and master sync,
		// stops auto brightness, sets a fixed brightness of 76 and sets a 15000 ms timeout.
		if (0 == mode) {	// 超长待机模式
			if (AppUtils.isAirplaneMode(context, context.getContentResolver())) {
				AppUtils.saveAirplaneMode(context, context.getContentResolver(), false);
			}
			wifiManger.setWifiEnabled(false);
			if (bluetoothAdapter != null)
				bluetoothAdapter.disable();
			ContentResolver.setMasterSyncAutomatically(false);
			AppUtils.stopAutoBrightness(context.getContentResolver());
			AppUtils.saveBrightness(context.getContentResolver(), 76);
			AppUtils.saveScreenTimeout(context.getContentResolver(), 15000);
		} else if (1 == mode) {	// 普通模式
			// Mode 1 leaves Wi-Fi as it is. It differs from mode 0 by switching auto brightness on
			// instead of setting a fixed level.
			if (AppUtils.isAirplaneMode(context, context.getContentResolver())) {
				AppUtils.saveAirplaneMode(context, context.getContentResolver(), false);
			}
			if (bluetoothAdapter != null)
				bluetoothAdapter.disable();
			ContentResolver.setMasterSyncAutomatically(false);
			AppUtils.startAutoBrightness(context.getContentResolver());
			AppUtils.saveScreenTimeout(context.getContentResolver(), 15000);
		} else if (2 == mode) {	// 闹钟模式
			// Mode 2 only switches airplane mode on and changes no other setting.
			AppUtils.saveAirplaneMode(context, context.getContentResolver(), true);
		} else {	// 自定义模式
			// Custom path: after making sure airplane mode is off, each stored field is applied in
			// turn.
			if (AppUtils.isAirplaneMode(context, context.getContentResolver())) {
				AppUtils.saveAirplaneMode(context, context.getContentResolver(), false);
			}
			wifiManger.setWifiEnabled(isWifiEnable);
			AppUtils.log(Log.VERBOSE, "Battery", "Blue tooth switch:" + isBlueToothEnable + "/"
					+ isAutoBrightness + "/" + brightness);
			// Bluetooth is enabled only when an adapter exists and the switch is on. Otherwise an
			// existing adapter is disabled.
			if (bluetoothAdapter != null && isBlueToothEnable)
				bluetoothAdapter.enable();
			else if (bluetoothAdapter != null)
				bluetoothAdapter.disable();
			
			ContentResolver.setMasterSyncAutomatically(isAutoSyncEnable);
			
			AppUtils.savebHapticFeedback(context.getContentResolver(), isHapticFeedback);
			
			// The stored brightness is written only on the manual path. With auto brightness on,
			// it is ignored.
			if (isAutoBrightness) 
				AppUtils.startAutoBrightness(context.getContentResolver());
			else {
				AppUtils.stopAutoBrightness(context.getContentResolver());
				AppUtils.saveBrightness(context.getContentResolver(), brightness);
			}
			
			if (timeout != 0)
				AppUtils.saveScreenTimeout(context.getContentResolver(), timeout);
		}
		
		// task_notify defaults to true, so a notification is posted unless the preference was
		// turned off. data must be non-null, and its TASKNAME is used only in the message text.
		SharedPreferences sp = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		String taskName = data.getString("TASKNAME");
		
		if (sp.getBoolean("task_notify", true)) {
			Calendar calendar = Calendar.getInstance();
			AppUtils.sysNotification(context, null, true, false, 
					"任务" + taskName + "已完成", 
					"任务" + taskName + "，于" + 
					AppUtils.getTime(calendar.getTime().getTime()) + "完成", 0);
		}
		
		// The success message reports completion to the caller. It is sent in every mode.
		fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
	}

	@Override
	public Object getParams(String name) {
		// MODE is the only parameter exposed. Any other name returns null.
		if (name.equals("MODE")) return mode;
		return null;
	}

	@Override
	public void init(Context context, int id) {
		Resources res = context.getResources();

		// id indexes the phone fire resource arrays, so it must lie within their length or an
		// ArrayIndexOutOfBoundsException is thrown.
		String name = res.getStringArray(R.array.fire_phone_name)[id];
		String description = res.getStringArray(R.array.fire_phone_description)[id];
		String tag = res.getStringArray(R.array.fire_phone_tag)[id];
		
		this.id = id;
		this.tag = "FPH02";
		this.name = name;
		this.entityType = Entity.CLIENT;
		this.description = description;		
		this.channelId = 7;
		this.layoutId = R.layout.phone_power_fire;
		this.showTitle = "电源管理";
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// Only keys present in the map are applied, and the other fields keep their values. A
		// present key with a null or wrongly typed value throws when it is cast or unboxed.
		if (value.containsKey("WIFI_SWITCH"))
			setWifiSwitch((Boolean) value.get("WIFI_SWITCH"));
		if (value.containsKey("BLUE_TOOTH_SWITCH"))
			setBlueToothSwitch((Boolean) value.get("BLUE_TOOTH_SWITCH"));
		if (value.containsKey("AUTO_SYNC_SWITCH"))
			setAutoSyncSwitch((Boolean) value.get("AUTO_SYNC_SWITCH"));
		if (value.containsKey("AUTO_BRIGHTNESS_SWITCH"))
			setAutoBrightness((Boolean) value.get("AUTO_BRIGHTNESS_SWITCH"));
		if (value.containsKey("HAPTIC_FEEDBACK_SWITCH"))
			setHapticFeedback((Boolean) value.get("HAPTIC_FEEDBACK_SWITCH"));
		if (value.containsKey("BRIGHTNESS"))
			setBrightness((Integer) value.get("BRIGHTNESS"));
		if (value.containsKey("TIMEOUT"))
			setTimeout((Integer) value.get("TIMEOUT"));
		if (value.containsKey("MODE"))
			mode = (Integer) value.get("MODE");
		
	}

	@Override
	public void restore() {
		// Resets to all switches off, zero brightness and timeout, and mode 0.
		isWifiEnable = false;
		isBlueToothEnable = false;
		isAutoBrightness = false;
		isAutoSyncEnable = false;
		isHapticFeedback = false;
		brightness = 0;
		timeout = 0;
		mode = 0;
	}

}
