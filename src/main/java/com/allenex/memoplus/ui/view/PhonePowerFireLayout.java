/*
 * Captures a snapshot of the phone's power-related settings and shows it as a text summary. The
 * settings are Wi-Fi, Bluetooth, mobile network availability, master auto-sync, haptic feedback,
 * auto brightness, brightness and screen timeout. The user then picks one of four power modes for
 * a task's fire action. initLayout reads the system state, looks up the views and restores any
 * saved mode; it must run before check or onActivityResult, which use the views and fields it
 * sets. Choosing the custom mode starts PhonePowerSettingActivity with the snapshot, and
 * onActivityResult copies the edited values back and redraws the summary. check packs the values
 * and the mode index into the fire entity and adds it to the task.
 */
package com.allenex.memoplus.ui.view;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.ui.activity.PhonePowerSettingActivity;

import java.util.HashMap;
import java.util.Map;

public class PhonePowerFireLayout extends FireLayout {

	private LinearLayout diyModeBtn;
	private LinearLayout standByModeBtn;
	private LinearLayout normalModeBtn;
	private LinearLayout alarmModeBtn;
	private RadioButton diyModeRadio;
	private RadioButton standByModeRadio;
	private RadioButton normalModeRadio;
	private RadioButton alarmModeRadio;

	private WifiManager wifiManger;
	private ConnectivityManager connectivityManager;
	private BluetoothAdapter bluetoothAdapter;

	private TextView diySettingTv;

	/**
	 * Snapshot fields: filled from the system in initLayout, replaced by any values returned in
	 * onActivityResult, and read both when the custom mode is launched and by check.
	 */
	private boolean isWifiEnable;
	private boolean isBlueToothEnable;
	private boolean isNetworkEnable;
	private boolean isAutoSyncEnable;
	private boolean isHapticFeedback;
	private boolean isAutoBrightness;

	private int brightness;
	private int timeout;

	public PhonePowerFireLayout(Context activity) {
		super(activity);
	}
	
	public PhonePowerFireLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	void initLayout() {
		// The enabling state counts as on, so a Wi-Fi radio that is still switching on is recorded
		// as enabled.
		wifiManger = (WifiManager) fireActivity.getSystemService(Context.WIFI_SERVICE);

		// wifi开关状态
		if (WifiManager.WIFI_STATE_ENABLED == wifiManger.getWifiState()
				|| WifiManager.WIFI_STATE_ENABLING == wifiManger.getWifiState()) {
			isWifiEnable = true;
		} else {
			isWifiEnable = false;
		}

		// getDefaultAdapter returns null on hardware without Bluetooth; the null check below makes
		// that case count as off, while TURNING_ON counts as on.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// 蓝牙启动状态
		if (bluetoothAdapter != null && (BluetoothAdapter.STATE_ON == bluetoothAdapter.getState()
				|| BluetoothAdapter.STATE_TURNING_ON == bluetoothAdapter.getState())) {
			isBlueToothEnable = true;
		} else {
			isBlueToothEnable = false;
		}

		// 屏幕亮度
		brightness = AppUtils.getScreenBrightness(fireActivity);
		// 屏幕超时时间
		timeout = AppUtils.getScreenTimeout(fireActivity);
		// 触感反馈状态
		isHapticFeedback = AppUtils.getHapticFeedback(fireActivity);
		// 自动调节亮度
		isAutoBrightness = AppUtils.isAutoBrightness(fireActivity.getContentResolver());
		// 移动网络是否可用
		connectivityManager = (ConnectivityManager) fireActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo yields null when the device has no mobile network, which the next line
		// turns into false.
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		isNetworkEnable = info != null && info.isAvailable();
		// 自动同步
		isAutoSyncEnable = ContentResolver.getMasterSyncAutomatically();

		AppUtils.log(Log.VERBOSE, "Battery", "Background data:" + connectivityManager.getBackgroundDataSetting() + "/"
				+ brightness + "/" + timeout + "/" + isHapticFeedback + "/" + isAutoSyncEnable);

		diySettingTv = (TextView) this.findViewById(R.id.diySettingTv);
		// Must follow the lookup above, because initDiySetting writes into diySettingTv.
		initDiySetting();

		standByModeRadio = (RadioButton) this.findViewById(R.id.standByModeRadio);
		// Standby is the default selection; initParams below may replace it with a saved mode.
		standByModeRadio.setChecked(true);
		normalModeRadio = (RadioButton) this.findViewById(R.id.normalModeRadio);
		alarmModeRadio = (RadioButton) this.findViewById(R.id.alarmModeRadio);
		diyModeRadio = (RadioButton) this.findViewById(R.id.diyModeRadio);

		standByModeBtn = (LinearLayout) this.findViewById(R.id.standByModeBtn);
		// Each of the four click handlers sets all four radios explicitly, so exactly one stays
		// checked and check can read the mode from them.
		standByModeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				standByModeRadio.setChecked(true);
				normalModeRadio.setChecked(false);
				alarmModeRadio.setChecked(false);
				diyModeRadio.setChecked(false);
			}
		});
		normalModeBtn = (LinearLayout) this.findViewById(R.id.normalModeBtn);
		normalModeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				standByModeRadio.setChecked(false);
				normalModeRadio.setChecked(true);
				alarmModeRadio.setChecked(false);
				diyModeRadio.setChecked(false);
			}
		});
		alarmModeBtn = (LinearLayout) this.findViewById(R.id.alarmModeBtn);
		alarmModeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				standByModeRadio.setChecked(false);
				normalModeRadio.setChecked(false);
				alarmModeRadio.setChecked(true);
				diyModeRadio.setChecked(false);
			}
		});
		diyModeBtn = (LinearLayout) this.findViewById(R.id.diyModeBtn);
		diyModeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				standByModeRadio.setChecked(false);
				normalModeRadio.setChecked(false);
				alarmModeRadio.setChecked(false);
				diyModeRadio.setChecked(true);

				// 启动自定义模式设置界面，并传入当前设置
				Intent intent = new Intent(fireActivity, PhonePowerSettingActivity.class);
				Bundle extras = new Bundle();
				extras.putBoolean("WIFI_SWITCH", isWifiEnable);
				extras.putBoolean("BLUE_TOOTH_SWITCH", isBlueToothEnable);
				extras.putBoolean("NETWORK_SWITCH", isNetworkEnable);
				extras.putBoolean("AUTO_SYNC_SWITCH", isAutoSyncEnable);
				extras.putBoolean("HAPTIC_FEEDBACK_SWITCH", isHapticFeedback);
				extras.putBoolean("AUTO_BRIGHTNESS_SWITCH", isAutoBrightness);

				AppUtils.log(Log.VERBOSE, "Battery", "Brightness:" + brightness);

				extras.putInt("BRIGHTNESS", brightness);
				extras.putInt("TIMEOUT", timeout);
				intent.putExtras(extras);
				fireActivity.startActivityForResult(intent, 1);
			}
		});

		// A saved mode is restored only when the task already has a fire entity at index 0.
		if (taskEntity.getFireEntity(0) != null) {
			initParams();
		}
	}

	/**
	 * 根据已有的触发实体恢复模式选择
	 */
	private void initParams(){
		Entity fireEntity = taskEntity.getFireEntity(0);
		// A missing MODE, or a value other than 0 to 3, leaves the standby default from initLayout
		// in place; the value must be stored as an Integer for the cast.
		if(fireEntity.getParams("MODE") != null){
			int mode = (Integer)fireEntity.getParams("MODE");
			if(mode == 0){
				standByModeRadio.setChecked(true);
				normalModeRadio.setChecked(false);
				alarmModeRadio.setChecked(false);
				diyModeRadio.setChecked(false);
			}else if(1 == mode){
				standByModeRadio.setChecked(false);
				normalModeRadio.setChecked(true);
				alarmModeRadio.setChecked(false);
				diyModeRadio.setChecked(false);
			}else if(2 == mode){
				standByModeRadio.setChecked(false);
				normalModeRadio.setChecked(false);
				alarmModeRadio.setChecked(true);
				diyModeRadio.setChecked(false);
			}else if(3 == mode){
				standByModeRadio.setChecked(false);
				normalModeRadio.setChecked(false);
				alarmModeRadio.setChecked(false);
				diyModeRadio.setChecked(true);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each key is applied only if present, so keys the settings screen leaves out keep their
		// current values; any non-null result selects the custom mode and refreshes the summary.
		if (data != null) {
			Bundle bundle = data.getExtras();

			if (bundle.containsKey("WIFI_SWITCH")) {
				isWifiEnable = bundle.getBoolean("WIFI_SWITCH");
			}
			if (bundle.containsKey("BLUE_TOOTH_SWITCH")) {
				isBlueToothEnable = bundle.getBoolean("BLUE_TOOTH_SWITCH");
			}
			if (bundle.containsKey("AUTO_SYNC_SWITCH")) {
				isAutoSyncEnable = bundle.getBoolean("AUTO_SYNC_SWITCH");
			}
			if (bundle.containsKey("NETWORK_SWITCH")) {
				isNetworkEnable = bundle.getBoolean("NETWORK_SWITCH");
			}
			if (bundle.containsKey("HAPTIC_FEEDBACK_SWITCH")) {
				isHapticFeedback = bundle.getBoolean("HAPTIC_FEEDBACK_SWITCH");
			}
			if (bundle.containsKey("AUTO_BRIGHTNESS_SWITCH")) {
				isAutoBrightness = bundle.getBoolean("AUTO_BRIGHTNESS_SWITCH");
			}
			if (bundle.containsKey("BRIGHTNESS")) {
				brightness = bundle.getInt("BRIGHTNESS");
			}
			if (bundle.containsKey("TIMEOUT")) {
				timeout = bundle.getInt("TIMEOUT");
			}

			diyModeRadio.setChecked(true);
			initDiySetting();
		}
	}

	/**
	 * 将自定义的信息显示到界面上
	 */
	private void initDiySetting() {
		StringBuffer sb = new StringBuffer();
		if (isWifiEnable) {
			sb.append("WIFI开关状态:" + "  开启" + "\n");
		} else {
			sb.append("WIFI开关状态:" + "  关闭" + "\n");
		}
		if (isBlueToothEnable) {
			sb.append("蓝牙开关状态:" + "  开启" + "\n");
		} else {
			sb.append("蓝牙开关状态:" + "  关闭" + "\n");
		}
		if (isAutoSyncEnable) {
			sb.append("自动同步:" + "  开启" + "\n");
		} else {
			sb.append("自动同步:" + "  关闭" + "\n");
		}
		if (isAutoBrightness) {
			sb.append("自动调节亮度:" + "  开启" + "\n");
		} else {
			sb.append("自动调节亮度:" + "  关闭" + "\n");
		}
		// Brightness is shown as a whole percentage of 255 using integer division, e.g. 128 gives
		// 12800 / 255 = 50%.
		sb.append("屏幕亮度：" + "  " + (brightness * 100) / 255 + "%" + "\n");
		sb.append("屏幕超时时间：" + "  ");
		// Timeout is treated as milliseconds: 90000 gives 90 s, which is at least 60, so it prints
		// 1分30秒; 45000 prints 45秒.
		if (timeout / 1000 >= 60) {
			sb.append(timeout / 1000 / 60 + "分");
			sb.append(timeout / 1000 % 60 + "秒" + "\n");
		} else {
			sb.append(timeout / 1000 + "秒" + "\n");
		}
		if (isHapticFeedback) {
			sb.append("触感反馈:" + "  开启" + "\n");
		} else {
			sb.append("触感反馈:" + "  关闭" + "\n");
		}
		diySettingTv.setText(sb.toString());
	}

	@Override
	public void check() {
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("WIFI_SWITCH", isWifiEnable);
		value.put("BLUE_TOOTH_SWITCH", isBlueToothEnable);
		value.put("AUTO_SYNC_SWITCH", isAutoSyncEnable);
		value.put("HAPTIC_FEEDBACK_SWITCH", isHapticFeedback);
		value.put("AUTO_BRIGHTNESS_SWITCH", isAutoBrightness);
		value.put("BRIGHTNESS", brightness);
		value.put("TIMEOUT", timeout);
		// Mode indices match initParams: standby 0, normal 1, alarm 2, and anything else,
		// including the custom radio, maps to 3.
		if(standByModeRadio.isChecked()){
			value.put("MODE", 0);
		}else if(normalModeRadio.isChecked()){
			value.put("MODE", 1);
		}else if(alarmModeRadio.isChecked()){
			value.put("MODE", 2);
		}else{
			value.put("MODE", 3);
		}
		
		// The prepared entity is added to the task before the listener is told the check finished,
		// and the listener receives null.
		fireEntity.prepare(value);
		taskEntity.addFire(fireEntity);
		
		onCheckFinishedListener.onCheckFinished(null);
	}

}
