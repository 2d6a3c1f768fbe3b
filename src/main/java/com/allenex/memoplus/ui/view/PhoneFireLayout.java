/*
 * Builds the settings panel for a phone sound-mode action. initLayout reads the stream volumes and
 * default ringtones, sets vibrate mode as the default and wires four mode buttons. It then
 * overlays any values saved on the task's first fire entity through initParams and writes a text
 * summary. The custom mode opens PhoneModeSettingActivity with the current values, and
 * onActivityResult copies back whatever keys that screen returns. check packs the paths, levels,
 * names, mode and vibration flag into a map, prepares the fire entity and adds it to the task.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.ui.activity.PhoneModeSettingActivity;
import com.allenex.memoplus.ui.custom.CustomAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class PhoneFireLayout extends FireLayout {

	/**
	 * These are the levels the action will apply, not the device's current volumes: initLayout
	 * reads the live values, then resets both to 0 for the default vibrate mode.
	 */
	private int callRingLevel;
	private int notifyRingLevel;
	/**
	 * The AudioManager stream maxima. They are shown as the denominator in the summary and used as
	 * the levels for the outdoor mode.
	 */
	private int maxRingLevel;
	private int maxNotifyLevel;
	/**
	 * Each path holds a ringtone URI string or the marker "NO_SOUND". The matching name is display
	 * text, and "静音" goes with the marker.
	 */
	private String callRingPath;
	private String notifyRingPath;
	private String callRingName;
	private String notifyRingName;
	/**
	 * Vibrate and outdoor modes set this true and mute sets it false. For the custom mode, the
	 * result bundle or the saved params decide it.
	 */
	private boolean isViberate;

	// radio buttons
	private RadioButton viberateModeRadio;
	private RadioButton muteModeRadio;
	private RadioButton outSideModeRadio;
	private RadioButton diyModeRadio;

	// buttons
	private LinearLayout viberateModeBtn;
	private LinearLayout muteModeBtn;
	private LinearLayout outSideModeBtn;
	private LinearLayout diyModeBtn;

	// textview
	private TextView diySettingTv;

	public PhoneFireLayout(Context context) {
		super(context);
	}

	public PhoneFireLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before check or onActivityResult, because it assigns every view and field they
	 * read. The order matters: defaults first, then saved params override them, then the summary
	 * shows the final values.
	 */
	@Override
	void initLayout() {
		// 获取音量最大值以及当前值
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Init layout");
		AudioManager mAudioManager = (AudioManager) fireActivity.getSystemService(Context.AUDIO_SERVICE);
		maxRingLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		callRingLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		AppUtils.log(Log.VERBOSE, "Battery", "Call ring level:" + callRingLevel);
		maxNotifyLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		notifyRingLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		viberateModeRadio = (RadioButton) this.findViewById(R.id.viberateModeRadio);
		viberateModeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The warning shows only when the radio becomes checked, the build display string
				// contains MIUI, and the first trigger's tag is "TCM01". It informs the user but
				// does not undo the selection.
				if(isChecked){
					if(Build.DISPLAY.toUpperCase().contains("MIUI")){
						if(taskEntity.getTriggerEntity(0).tag.equals("TCM01")){
							CustomAlertDialog dialog = new CustomAlertDialog(fireActivity, "提醒","MIUI暂不支持收到指定号码来电进入振动模式");
							dialog.show();
						}
					}
				}
			}
		});
		// Checking the radio here can fire the listener above, so the MIUI warning may appear as
		// the layout opens.
		viberateModeRadio.setChecked(true);
		isViberate = true;
		// The live volumes read above are discarded. They only reach the log, so the two levels
		// stay 0 unless saved params replace them.
		callRingLevel = 0;
		notifyRingLevel = 0;

		muteModeRadio = (RadioButton) this.findViewById(R.id.muteModeRadio);
		muteModeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(Build.DISPLAY.toUpperCase().contains("MIUI")){
						if(taskEntity.getTriggerEntity(0).tag.equals("TCM01")){
							CustomAlertDialog dialog = new CustomAlertDialog(fireActivity, "提醒","MIUI暂不支持收到指定号码来电进入静音模式");
							dialog.show();
						}
					}
				}
			}
		});
		outSideModeRadio = (RadioButton) this.findViewById(R.id.outSideModeRadio);
		diyModeRadio = (RadioButton) this.findViewById(R.id.diyModeRadio);

		// 默认来电铃声以及提醒铃声，包括铃声路径以及铃声名字
		Uri callUri = RingtoneManager.getActualDefaultRingtoneUri(fireActivity, RingtoneManager.TYPE_RINGTONE);
		// With no system default (a null URI), the "NO_SOUND" marker is stored instead, so later
		// code never parses a null path.
		if (callUri != null) {
			callRingPath = callUri.toString();
			callRingName = AppUtils.getMediaNameFromURI(fireActivity, callUri);
		} else {
			callRingName = "静音";
			callRingPath = "NO_SOUND";
		}
		Uri notifyUri = RingtoneManager.getActualDefaultRingtoneUri(fireActivity, RingtoneManager.TYPE_NOTIFICATION);
		if (notifyUri != null) {
			notifyRingPath = notifyUri.toString();
			notifyRingName = AppUtils.getMediaNameFromURI(fireActivity, notifyUri);
		} else {
			notifyRingName = "静音";
			notifyRingPath = "NO_SOUND";
		}

		viberateModeBtn = (LinearLayout) this.findViewById(R.id.viberateModeBtn);
		viberateModeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every mode button sets all four radios explicitly, keeping exactly one checked.
				// Vibrate gives levels 0 and 0 with vibration on.
				viberateModeRadio.setChecked(true);
				muteModeRadio.setChecked(false);
				outSideModeRadio.setChecked(false);
				diyModeRadio.setChecked(false);
				isViberate = true;
				callRingLevel = 0;
				notifyRingLevel = 0;
			}
		});

		muteModeBtn = (LinearLayout) this.findViewById(R.id.muteModeBtn);
		muteModeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viberateModeRadio.setChecked(false);
				muteModeRadio.setChecked(true);
				outSideModeRadio.setChecked(false);
				diyModeRadio.setChecked(false);
				// Mute matches vibrate except for the flag: both levels are 0 and vibration is
				// off.
				isViberate = false;
				callRingLevel = 0;
				notifyRingLevel = 0;
			}
		});

		outSideModeBtn = (LinearLayout) this.findViewById(R.id.outSideModeBtn);
		outSideModeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viberateModeRadio.setChecked(false);
				muteModeRadio.setChecked(false);
				outSideModeRadio.setChecked(true);
				diyModeRadio.setChecked(false);
				isViberate = true;
				// With ring max 7 and notification max 15, for example, outdoor mode stores levels
				// 7 and 15 with vibration on.
				callRingLevel = maxRingLevel;
				notifyRingLevel = maxNotifyLevel;
			}
		});

		diyModeBtn = (LinearLayout) this.findViewById(R.id.diyModeBtn);
		diyModeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viberateModeRadio.setChecked(false);
				muteModeRadio.setChecked(false);
				outSideModeRadio.setChecked(false);
				diyModeRadio.setChecked(true);
				// The custom mode leaves the fields untouched here. It sends the current values
				// out, and the fields change only in onActivityResult.
				Intent intent = new Intent(fireActivity, PhoneModeSettingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("MAX_RING_LEVEL", maxRingLevel);
				bundle.putInt("CUR_RING_LEVEL", callRingLevel);
				bundle.putInt("MAX_NOTIFY_LEVEL", maxNotifyLevel);
				bundle.putInt("CUR_NOTIFY_LEVEL", notifyRingLevel);
				bundle.putString("CALL_RING_NAME", callRingName);
				bundle.putString("NOTIFY_RING_NAME", notifyRingName);
				bundle.putString("CALL_RING_PATH", callRingPath);
				bundle.putString("NOTIFY_RING_PATH", notifyRingPath);
				intent.putExtras(bundle);
				fireActivity.startActivityForResult(intent, 1);

			}
		});

		// Saved params are applied only when the task already has a first fire entity. Otherwise
		// the defaults set above stand.
		if (taskEntity.getFireEntity(0) != null) {
			this.initParams();
		}
		AppUtils.log(Log.VERBOSE, "Battery", "Call ring level 1:" + callRingLevel);

		// init diy setting textview
		diySettingTv = (TextView) this.findViewById(R.id.diySettingTv);
		// The levels are shown as current/max. The vibrate default with ring max 7 reads "来电音量:
		// 0/7".
		StringBuffer sb = new StringBuffer();
		sb.append("来电铃声:  " + callRingName + "\n");
		sb.append("来电音量:  " + callRingLevel + "/" + maxRingLevel + "\n");
		sb.append("提醒铃声:  " + notifyRingName + "\n");
		sb.append("提醒音量:  " + notifyRingLevel + "/" + maxNotifyLevel + "\n");
		if (isViberate) {
			sb.append("振动:  开启");
		} else {
			sb.append("振动:  关闭");
		}
		diySettingTv.setText(sb.toString());

	}

	/**
	 * MODE sets only the radios. The levels and the vibration flag come from separate keys, so a
	 * saved mode and the fields can differ. A MODE outside 0–3 leaves the radios as they were.
	 */
	private void initParams() {
		fireEntity = taskEntity.getFireEntity(0);
		// init type
		if (fireEntity.getParams("MODE") != null) {
			int mode = (Integer) fireEntity.getParams("MODE");
			if (mode == 0) {
				// Checking vibrate or mute here can also trigger the MIUI warning listeners.
				viberateModeRadio.setChecked(true);
				muteModeRadio.setChecked(false);
				outSideModeRadio.setChecked(false);
				diyModeRadio.setChecked(false);
			} else if (1 == mode) {
				viberateModeRadio.setChecked(false);
				muteModeRadio.setChecked(true);
				outSideModeRadio.setChecked(false);
				diyModeRadio.setChecked(false);
			} else if (2 == mode) {
				viberateModeRadio.setChecked(false);
				muteModeRadio.setChecked(false);
				outSideModeRadio.setChecked(true);
				diyModeRadio.setChecked(false);
			} else if (3 == mode) {
				viberateModeRadio.setChecked(false);
				muteModeRadio.setChecked(false);
				outSideModeRadio.setChecked(false);
				diyModeRadio.setChecked(true);
			}
		}

		// call sound
		if (fireEntity.getParams("CALL_SOUND") != null) {
			// A saved path overrides the system default, and a missing key means silent. The
			// display name is looked up again from the URI rather than stored.
			callRingPath = (String) fireEntity.getParams("CALL_SOUND");
		} else {
			callRingPath = "NO_SOUND";
		}
		callRingName = "NO_SOUND".equals(callRingPath) ? "静音" : AppUtils.getMediaNameFromURI(fireActivity, Uri.parse(callRingPath));

		// notify sound
		if (fireEntity.getParams("NOTIFY_SOUND") != null) {
			notifyRingPath = (String) fireEntity.getParams("NOTIFY_SOUND");
		} else {
			notifyRingPath = "NO_SOUND";
		}
		notifyRingName = "NO_SOUND".equals(notifyRingPath) ? "静音" : AppUtils.getMediaNameFromURI(fireActivity, Uri.parse(notifyRingPath));

		// A saved level, including 0, replaces the value set above.
		if (fireEntity.getParams("CALL_SOUND_LEVEL") != null) {
			callRingLevel = (Integer) fireEntity.getParams("CALL_SOUND_LEVEL");
		}

		if (fireEntity.getParams("NOTIFY_SOUND_LEVEL") != null) {
			notifyRingLevel = (Integer) fireEntity.getParams("NOTIFY_SOUND_LEVEL");
		}

		// A saved value replaces isViberate, whether true or false.
		if (fireEntity.getParams("VIBERATE") != null) {
			isViberate = (Boolean) fireEntity.getParams("VIBERATE");
		}

	}

	@Override
	public void check() {
		// The map keys ("CALL", "VIBER" and so on) differ from the keys initParams reads back from
		// the fire entity.
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("CALL", callRingPath);
		value.put("CALL_LEVEL", callRingLevel);
		value.put("CALL_LEVEL_MAX", maxRingLevel);
		value.put("CALL_NAME", callRingName);
		value.put("NOTIFY", notifyRingPath);
		value.put("NOTIFY_LEVEL", notifyRingLevel);
		value.put("NOTIFY_LEVEL_MAX", maxNotifyLevel);
		value.put("NOTIFY_NAME", notifyRingName);

		// The mode is taken from the first checked radio in this order. Code 3 covers the custom
		// radio and also the case where none is checked.
		if (viberateModeRadio.isChecked()) {
			value.put("MODE", 0);
		} else if (muteModeRadio.isChecked()) {
			value.put("MODE", 1);
		} else if (outSideModeRadio.isChecked()) {
			value.put("MODE", 2);
		} else {
			value.put("MODE", 3);
		}
		value.put("VIBER", isViberate);

		// The entity is prepared before it is added to the task, and the listener is told only
		// after both steps.
		fireEntity.prepare(value);
		taskEntity.addFire(fireEntity);
		onCheckFinishedListener.onCheckFinished(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			Bundle b = data.getExtras();
			if (b.containsKey("CALL_RING_PATH")) {
				callRingPath = b.getString("CALL_RING_PATH");
			}
			if (b.containsKey("NOTIFY_RING_PATH")) {
				notifyRingPath = b.getString("NOTIFY_RING_PATH");
			}
			if (b.containsKey("CALL_RING_LEVEL")) {
				callRingLevel = b.getInt("CALL_RING_LEVEL");
			}
			if (b.containsKey("NOTIFY_RING_LEVEL")) {
				notifyRingLevel = b.getInt("NOTIFY_RING_LEVEL");
			}
			if (b.containsKey("CALL_RING_NAME")) {
				callRingName = b.getString("CALL_RING_NAME");
			}
			if (b.containsKey("NOTIFY_RING_NAME")) {
				notifyRingName = b.getString("NOTIFY_RING_NAME");
			}
			if (b.containsKey("VIBERATE")) {
				isViberate = b.getBoolean("VIBERATE");
			}
			// Rebuilds the same summary format initLayout writes, so the text shows the values
			// just returned.
			StringBuffer sb = new StringBuffer();
			sb.append("来电铃声:  " + callRingName + "\n");
			sb.append("来电音量:  " + callRingLevel + "/" + maxRingLevel + "\n");
			sb.append("提醒铃声:  " + notifyRingName + "\n");
			sb.append("提醒音量:  " + notifyRingLevel + "/" + maxNotifyLevel + "\n");
			if(isViberate){
				sb.append("振动:  开启");
			}else{
				sb.append("振动:  关闭");
			}
			diySettingTv.setText(sb.toString());
			// Marks the custom mode as selected once the returned values are in place.
			diyModeRadio.setChecked(true);
		}
	}
}
