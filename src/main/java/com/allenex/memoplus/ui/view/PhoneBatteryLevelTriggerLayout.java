/*
 * Configures a trigger that fires when the battery level crosses a percentage, either rising above
 * it or falling below it. initLayout binds the seek bar and radio buttons and restores them from
 * the BATTERY_LEVEL and BATTERY_DIR params of triggerEntity. check writes the same two keys back.
 * The seek bar is offset by 5, so its range of 0 to 75 maps to levels 5 to 80.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allenex.memoplus.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 电量达到一定比例的触发器view
 */
public class PhoneBatteryLevelTriggerLayout extends TriggerLayout {
	
	private TextView batteryTv;
	private SeekBar batterySeekBar;
	private RadioButton batteryHighRadio;
	private RadioButton batteryLowRadio;

	private Context context;
	
	public PhoneBatteryLevelTriggerLayout(Context context) {
		super(context);
		this.context = context;
	}

	public PhoneBatteryLevelTriggerLayout(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
	}

	@Override
	public void initLayout() {
		batteryTv = (TextView)findViewById(R.id.batteryTv);
		batterySeekBar = (SeekBar)findViewById(R.id.batterySeekBar);
		batterySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The shown level is progress plus 5, so a progress of 45 displays 50.
				batteryTv.setText(String.valueOf(progress + 5));
			}
		});
		// The maximum of 75 plus the offset of 5 caps the level at 80, and the default progress of
		// 45 starts the bar at 50.
		batterySeekBar.setMax(75);
		batterySeekBar.setProgress(45);
		// A stored level of 0 counts as unset and keeps the default. A stored level of 30 becomes
		// progress 25. The cast assumes the param is a non-null Integer.
		if(((Integer)triggerEntity.getParams("BATTERY_LEVEL")) != 0) {
			batterySeekBar.setProgress(((Integer)triggerEntity.getParams("BATTERY_LEVEL")) - 5);
		}
		
		batteryHighRadio = (RadioButton)findViewById(R.id.batteryHighRadio);
		batteryLowRadio = (RadioButton)findViewById(R.id.batteryLowRadio);
		batteryLowRadio.setChecked(true);
		// Only a direction of 1 selects the high radio. Any other value selects low.
		if (1 == ((Integer)triggerEntity.getParams("BATTERY_DIR"))) {
			batteryHighRadio.setChecked(true);
			batteryLowRadio.setChecked(false);
		}else {
			batteryHighRadio.setChecked(false);
			batteryLowRadio.setChecked(true);
		}
	}

	@Override
	public boolean check() {
		Map<String, Object> values = new HashMap<String, Object>();
		// Undoes the display offset, so progress 25 is saved as 30. check always succeeds because
		// the bar always holds a value.
		values.put("BATTERY_LEVEL", batterySeekBar.getProgress() + 5);
		if (batteryHighRadio.isChecked()) {
			values.put("BATTERY_DIR", 1);
		} else {
			values.put("BATTERY_DIR", 0);
		}
		triggerEntity.prepare(values);
		return true;
	}

}
