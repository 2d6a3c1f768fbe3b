/*
 * Lets the user choose the charging states that fire the trigger, stored as a bit mask under
 * BATTERY_MODE. initLayout decodes the saved mask into three checkboxes, and check encodes the
 * checked boxes back into a mask.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.FrameUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置电池充电模式TriggerLayout
 */
public class PhoneBatteryModeTriggerLayout extends TriggerLayout {

	private CheckBox batteryACChk;
	private CheckBox batteryUSBChk;
	private CheckBox batteryNoneChk;
	
	private Context context;
	
	public PhoneBatteryModeTriggerLayout(Context context) {
		super(context);
		this.context = context;
	}

	public PhoneBatteryModeTriggerLayout(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
	}

	@Override
	public void initLayout() {
		batteryACChk = (CheckBox) findViewById(R.id.batteryACChk);
		batteryUSBChk = (CheckBox) findViewById(R.id.batteryUSBChk);
		batteryNoneChk = (CheckBox) findViewById(R.id.batteryNoneChk);
		// A saved mask of 0 counts as unset, so the checkboxes keep their layout defaults.
		if (((Integer) triggerEntity.getParams("BATTERY_MODE")) != 0) {
			int mode = ((Integer) triggerEntity
					.getParams("BATTERY_MODE"));
			// 位标志: 1 交流电, 2 USB, 4 未充电
			if ((mode & 1) != 0) {
				batteryACChk.setChecked(true);
			}

			if ((mode & 2) != 0) {
				batteryUSBChk.setChecked(true);
			}

			if ((mode & 4) != 0) {
				batteryNoneChk.setChecked(true);
			}
		}
	}

	@Override
	public boolean check() {
		boolean isSuccess = false;
		int batteryMode = 0;
		// Each checked box ORs in its bit. For example, AC plus not charging gives 1 | 4 = 5.
		if (batteryACChk.isChecked()) {
			batteryMode = batteryMode | 1;
		}
		if (batteryUSBChk.isChecked()) {
			batteryMode = batteryMode | 2;
		}
		if (batteryNoneChk.isChecked()) {
			batteryMode = batteryMode | 4;
		}
		// An empty selection is rejected with a notification and leaves triggerEntity unchanged.
		if (batteryMode == 0) {
			FrameUtil.ShowNotification(context, "请选择电源模式!");
			isSuccess = false;
		} else {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("BATTERY_MODE", batteryMode);
			triggerEntity.prepare(values);
			isSuccess = true;
		}
		return isSuccess;
	}

}
