/*
 * Lets the user edit Wi-Fi, Bluetooth, auto-sync, auto-brightness, haptic-feedback, brightness and
 * screen-timeout settings in a full-width window, and returns the edits to the activity that
 * started it. onCreate reads the starting values from the Intent extras, paints each switch image
 * and wires the listeners. Switch clicks only flip a boolean field and its image. Brightness
 * changes are applied to the screen at once through AppUtils.setBrightness. Confirm checks the
 * timeout fields and sends every value back under the same keys it read, while cancel finishes
 * without setting a result.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;

/**
 * @Info: <p>
 *        通讯电量管理设置
 * 
 */
public class PhonePowerSettingActivity extends SuperActivity {

	// 信号设置
	private LinearLayout wifiBtn, blueToothBtn;
	/**
	 * Each switch image's background (switch_on or switch_off) always matches its boolean field
	 * below; every click handler changes both together.
	 */
	private ImageView wifiSwitchImg, blueToothSwitchImg;

	// 同步设置
	private LinearLayout autoSyncBtn;
	private ImageView autoSyncSwitchImg;

	// 屏幕设置
	private SeekBar brightnessBar;

	private LinearLayout autoBrightnessBtn;

	private ImageView autoBrightnessImg;

	private LinearLayout hapticFeedbackBtn;

	private ImageView hapticFeedbackImg;

	private Button confirmBtn, cancelBtn;

	/**
	 * These true defaults are replaced in onCreate; Bundle.getBoolean gives false when a key is
	 * absent.
	 */
	private boolean isWifiEnable = true;

	private boolean isBlueToothEnable = true;

	private boolean isAutoSyncEnable = true;

	private boolean isAutoBrightness = true;

	private boolean isHapticFeedback = true; // 触屏震动反馈

	/**
	 * Raw brightness on a 0-255 scale, which is why the seek bar's maximum is 255.
	 */
	private int brightness = 0;

	/**
	 * Screen timeout in milliseconds; for example 90000 is shown as 1 minute and 30 seconds.
	 */
	private int timeout = 0;

	private EditText minuteEdt, secondEdt;

	private TextView brightnessTv;

	@Override
	public void onAttachedToWindow() {
		// Widens the window to full width with wrap-content height and sets its y offset to half
		// the display height, then applies the changed attributes.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.x = 0;
		params.y = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight() / 2;
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		onWindowAttributesChanged(params);
		super.onAttachedToWindow();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		// requestWindowFeature must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_power_setting);
		// Callers must supply extras; getExtras returns null otherwise, and the reads below would
		// throw.
		Bundle bundle = getIntent().getExtras();

		brightness = bundle.getInt("BRIGHTNESS");
		AppUtils.log(Log.VERBOSE, "Battery", "Brightness: " + brightness
				+ "/ " + ((brightness * 100) / 255));
		brightnessTv = (TextView) findViewById(R.id.brightnessTv);
		// The label uses float division and then truncates, so 128 gives 128*100/255f = 50.19 and
		// shows 50%.
		brightnessTv.setText("屏幕亮度：  "
				+ (int) ((brightness * 100 / 255f)) + "%");
		brightnessBar = (SeekBar) findViewById(R.id.brightnessBar);
		brightnessBar.setMax(255);
		brightnessBar.setProgress(brightness);
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// A progress of 0 is stored and applied as 3, so the applied brightness never
				// reaches 0; the label then shows 3*100/255f = 1.17, truncated to 1%. The bar
				// itself still shows 0.
				if (progress == 0)
					progress = 3;
				brightnessTv.setText("屏幕亮度：  "
						+ (int) ((progress * 100 / 255f)) + "%");
				brightness = progress;
				// Brightness is applied on every change, before confirm; nothing here restores the
				// earlier value when the user cancels.
				AppUtils.setBrightness(PhonePowerSettingActivity.this,
						brightness);
			}
		});
		timeout = bundle.getInt("TIMEOUT");
		AppUtils.log(Log.VERBOSE, "Battery", timeout + "");
		
		minuteEdt = (EditText) findViewById(R.id.minuteEdt);
		secondEdt = (EditText) findViewById(R.id.secondEdt);
		// Splits milliseconds into whole minutes and the remaining seconds: 90000 / 1000 = 90 s,
		// which gives 90 / 60 = 1 minute and 90 % 60 = 30 seconds.
		minuteEdt.setText(timeout / 1000 / 60 + "");
		secondEdt.setText(timeout / 1000 % 60 + "");
		wifiSwitchImg = (ImageView) findViewById(R.id.wifiSwitchImg);
		blueToothSwitchImg = (ImageView) findViewById(R.id.blueToothSwitchImg);
		autoSyncSwitchImg = (ImageView) findViewById(R.id.autoSyncSwitchImg);
		autoBrightnessImg = (ImageView) findViewById(R.id.autoBrightnessImg);
		hapticFeedbackImg = (ImageView) findViewById(R.id.hapticFeedbackImg);

		isWifiEnable = bundle.getBoolean("WIFI_SWITCH");
		if (isWifiEnable) {
			wifiSwitchImg.setBackgroundResource(R.drawable.switch_on);
		} else {
			wifiSwitchImg.setBackgroundResource(R.drawable.switch_off);
		}
		isBlueToothEnable = bundle.getBoolean("BLUE_TOOTH_SWITCH");
		if (isBlueToothEnable) {
			blueToothSwitchImg.setBackgroundResource(R.drawable.switch_on);
		} else {
			blueToothSwitchImg.setBackgroundResource(R.drawable.switch_off);
		}
		isAutoSyncEnable = bundle.getBoolean("AUTO_SYNC_SWITCH");
		if (isAutoSyncEnable) {
			autoSyncSwitchImg.setBackgroundResource(R.drawable.switch_on);
		} else {
			autoSyncSwitchImg.setBackgroundResource(R.drawable.switch_off);
		}
		isAutoBrightness = bundle.getBoolean("AUTO_BRIGHTNESS_SWITCH");
		// The manual slider is usable only while auto brightness is off. The auto-brightness click
		// handler keeps this rule.
		brightnessBar.setEnabled(!isAutoBrightness);
		if (isAutoBrightness) {
			autoBrightnessImg.setBackgroundResource(R.drawable.switch_on);
		} else {
			autoBrightnessImg.setBackgroundResource(R.drawable.switch_off);
		}
		isHapticFeedback = bundle.getBoolean("HAPTIC_FEEDBACK_SWITCH");
		if (isHapticFeedback) {
			hapticFeedbackImg.setBackgroundResource(R.drawable.switch_on);
		} else {
			hapticFeedbackImg.setBackgroundResource(R.drawable.switch_off);
		}
		wifiBtn = (LinearLayout) findViewById(R.id.wifiBtn);
		wifiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isWifiEnable) {
					wifiSwitchImg.setBackgroundResource(R.drawable.switch_off);
					isWifiEnable = false;
				} else {
					wifiSwitchImg.setBackgroundResource(R.drawable.switch_on);
					isWifiEnable = true;
				}
			}
		});
		blueToothBtn = (LinearLayout) findViewById(R.id.blueToothBtn);
		blueToothBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBlueToothEnable) {
					blueToothSwitchImg
							.setBackgroundResource(R.drawable.switch_off);
					isBlueToothEnable = false;
				} else {
					blueToothSwitchImg
							.setBackgroundResource(R.drawable.switch_on);
					isBlueToothEnable = true;
				}
			}
		});
		autoSyncBtn = (LinearLayout) findViewById(R.id.autoSyncBtn);
		autoSyncBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAutoSyncEnable) {
					autoSyncSwitchImg
							.setBackgroundResource(R.drawable.switch_off);
					isAutoSyncEnable = false;
				} else {
					autoSyncSwitchImg
							.setBackgroundResource(R.drawable.switch_on);
					isAutoSyncEnable = true;
				}
			}
		});
		autoBrightnessBtn = (LinearLayout) findViewById(R.id.autoBrightnessBtn);
		autoBrightnessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAutoBrightness) {
					autoBrightnessImg
							.setBackgroundResource(R.drawable.switch_off);
					isAutoBrightness = false;
					brightnessBar.setEnabled(true);
				} else {
					autoBrightnessImg
							.setBackgroundResource(R.drawable.switch_on);
					isAutoBrightness = true;
					brightnessBar.setEnabled(false);
				}
			}
		});
		hapticFeedbackBtn = (LinearLayout) findViewById(R.id.hapticFeedbackBtn);
		hapticFeedbackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHapticFeedback) {
					hapticFeedbackImg
							.setBackgroundResource(R.drawable.switch_off);
					isHapticFeedback = false;
				} else {
					hapticFeedbackImg
							.setBackgroundResource(R.drawable.switch_on);
					isHapticFeedback = true;
				}
			}
		});
		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result timeout in milliseconds, chosen by which of the two fields are filled.
				int time = 0;
				// When both fields are empty, the timeout received at start is returned unchanged.
				if(minuteEdt.getText().length() == 0 && secondEdt.getText().length() == 0) {
					time = timeout;
				} else if (minuteEdt.getText().length() == 0) {
					// Non-empty text must parse as an int; Integer.valueOf throws
					// NumberFormatException otherwise.
					int second = Integer.valueOf(secondEdt.getText().toString());
					// Seconds must be 0-59; otherwise a notification is shown and the window stays
					// open with no result set.
					if(second > 59 || second < 0) {
						FrameUtil
						.ShowNotification(PhonePowerSettingActivity.this, "屏幕超时时间秒数不正确");
						return;
					}
					time = Integer.valueOf(secondEdt.getText().toString()) * 1000;
				} else if (secondEdt.getText().length() == 0) {
					int minute = Integer.valueOf(minuteEdt.getText().toString());
					// When only minutes are given, they must be 0-60; for example 5 gives 5 * 60 *
					// 1000 = 300000 ms.
					if (minute > 60 || minute < 0) {
						FrameUtil
								.ShowNotification(PhonePowerSettingActivity.this, "屏幕超时时间范围为0-60分钟");
						return;
					}
					time = minute * 60 * 1000;
				} else {
					int minute = Integer.valueOf(minuteEdt.getText().toString());
					
					int second = Integer.valueOf(secondEdt.getText().toString());
					// Seconds are checked before minutes, so if both are out of range only the
					// seconds message appears.
					if(second > 59 || second < 0) {
						FrameUtil
						.ShowNotification(PhonePowerSettingActivity.this, "屏幕超时时间秒数不正确");
						return;
					}
					
					if (minute > 60 || minute < 0) {
						FrameUtil
								.ShowNotification(PhonePowerSettingActivity.this, "屏幕超时时间范围为0-60分钟");
						return;
					}
					// For example, 2 minutes and 15 seconds gives (120 + 15) * 1000 = 135000 ms.
					time = (minute * 60 + second) * 1000;
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The result keys are the same ones read in onCreate, so the caller can read the
				// result like its own input.
				bundle.putBoolean("WIFI_SWITCH", isWifiEnable);
				bundle.putBoolean("BLUE_TOOTH_SWITCH", isBlueToothEnable);
				bundle.putBoolean("AUTO_SYNC_SWITCH", isAutoSyncEnable);
				bundle.putBoolean("HAPTIC_FEEDBACK_SWITCH", isHapticFeedback);
				bundle.putBoolean("AUTO_BRIGHTNESS_SWITCH", isAutoBrightness);
				bundle.putInt("BRIGHTNESS", brightness);
				bundle.putInt("TIMEOUT", time);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				PhonePowerSettingActivity.this.finish();
			}
		});
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult call is made here, so the caller receives the default
				// RESULT_CANCELED.
				PhonePowerSettingActivity.this.finish();
			}
		});
	}
}
