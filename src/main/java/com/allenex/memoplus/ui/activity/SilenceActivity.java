/*
 * Edits the do-not-disturb window: an on/off switch plus start and end times, each persisted to
 * the "memoplus" preferences as soon as it changes. The times are loaded in onCreate with defaults
 * of 22:00 and 08:00 and kept in fields. They are replaced when a TimeChooseDialog closes with
 * save. The public key constants are what SettingActivity.onResume reads for its summary.
 * updateStatus ties the time buttons' clickability and look to the switch, so times can be picked
 * only while the window is enabled.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.allenex.memoplus.R;
import com.allenex.memoplus.ui.custom.TimeChooseDialog;
import com.allenex.memoplus.ui.custom.TimeChooseDialog.DialogCloseListener;
import com.mobclick.android.MobclickAgent;

public class SilenceActivity extends TopBottomActivity {
	/**
	 * These preference keys are shared with SettingActivity; renaming one here changes what that
	 * screen reads.
	 */
	public static final String KEEPSILENCE = "KEEPSILENCE";
	public static final String FROMHOUR = "FROMHOUR";
	public static final String FROMMINUTE = "FROMMINUTE";
	public static final String TOHOUR = "TOHOUR";
	public static final String TOMINUTE = "TOMINUTE";
	private CheckBox checkBox;
	private Button fromButton;
	private Button toButton;
	/**
	 * These hold the current window bounds and seed each dialog, so it opens on the last saved
	 * time.
	 */
	private int fromHour;
	private int fromMinute;
	private int toHour;
	private int toMinute;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.setting_silence);
		this.initFixedView(0, "免打扰设置", "", null, null, null);
		checkBox = (CheckBox) findViewById(R.id.silence_checkbox);
		fromButton = (Button) findViewById(R.id.silence_from);
		toButton = (Button) findViewById(R.id.silence_to);
		settings = getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		fromHour = settings.getInt(FROMHOUR, 22);
		fromMinute = settings.getInt(FROMMINUTE, 0);
		toHour = settings.getInt(TOHOUR, 8);
		toMinute = settings.getInt(TOMINUTE, 0);
		fromButton.setText(String.format("%02d", fromHour) + ":" + String.format("%02d", fromMinute));
		toButton.setText(String.format("%02d", toHour) + ":" + String.format("%02d", toMinute));
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value is stored on every change, so there is no separate save step;
				// updateStatus then enables or disables the time buttons to match.
				settings.edit().putBoolean(KEEPSILENCE, checkBox.isChecked()).commit();
				updateStatus(isChecked);
			}
		});
		fromButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new TimeChooseDialog(SilenceActivity.this, fromHour, fromMinute)
						.setDialogCloseListener(new DialogCloseListener() {

							@Override
							public void onDialogClosed(boolean isSave, int... data) {
								// data holds the hour, then the minute; a cancelled dialog leaves
								// both the fields and the stored values unchanged.
								if (isSave) {
									fromHour = data[0];
									fromMinute = data[1];
									fromButton.setText(String.format("%02d", fromHour) + ":"
											+ String.format("%02d", fromMinute));
									settings.edit().putInt(FROMHOUR, fromHour).commit();
									settings.edit().putInt(FROMMINUTE, fromMinute).commit();
								}
							}
						}).show();
			}
		});
		toButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new TimeChooseDialog(SilenceActivity.this, toHour, toMinute)
						.setDialogCloseListener(new DialogCloseListener() {

							@Override
							public void onDialogClosed(boolean isSave, int... data) {
								if (isSave) {
									toHour = data[0];
									toMinute = data[1];
									toButton.setText(String.format("%02d", toHour) + ":"
											+ String.format("%02d", toMinute));
									settings.edit().putInt(TOHOUR, toHour).commit();
									settings.edit().putInt(TOMINUTE, toMinute).commit();
								}
							}
						}).show();
			}
		});
		// The listener is already attached, so this fires it, and rewrites the stored flag, only
		// when the saved state differs from the box's initial one.
		checkBox.setChecked(settings.getBoolean(KEEPSILENCE, false));
		// This is called explicitly because setChecked does not notify when the state is
		// unchanged, and because setOnClickListener above made both buttons clickable; this call
		// restores the disabled state when silence is off.
		updateStatus(checkBox.isChecked());

		this.findViewById(R.id.top_home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SilenceActivity.this, "Home");
				// 回到首界面
				Intent intent = new Intent(SilenceActivity.this, MainActivity.class);
				// CLEAR_TOP returns to an existing MainActivity by closing the screens above it,
				// and back() then finishes this one as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SilenceActivity.this.startActivity(intent);
				back();
			}
		});
	}

	/**
	 * When the switch is off, the buttons stop responding to taps and take the unselected
	 * background and text color; when it is on, they take the selected style.
	 */
	private void updateStatus(boolean isKeepSilence) {

		fromButton.setClickable(isKeepSilence);
		toButton.setClickable(isKeepSilence);
		fromButton.setBackgroundResource(isKeepSilence ? R.drawable.spinner_selected_bg_anim
				: R.drawable.btn_select_arrow_bg);
		toButton.setBackgroundResource(isKeepSilence ? R.drawable.spinner_selected_bg_anim : R.drawable.btn_select_arrow_bg);
		fromButton.setTextColor(isKeepSilence ? getResources().getColor(R.drawable.white) : getResources().getColor(R.color.btn_text));
		toButton.setTextColor(isKeepSilence ? getResources().getColor(R.drawable.white) : getResources().getColor(R.color.btn_text));
	}

	@Override
	void back() {
		this.finish();
	}

	@Override
	void next() {
	}
}
