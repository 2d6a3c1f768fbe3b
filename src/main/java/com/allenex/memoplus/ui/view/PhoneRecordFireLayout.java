/*
 * Lets the user set a recording duration and two on/off choices for a task's fire action,
 * restoring them from a saved fire entity if one exists. The duration lives in minute and second,
 * which the DurationChooseDialog changes through closeListener. check saves the duration as total
 * seconds, together with 1/0 flags for the two radio groups.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.ui.custom.DurationChooseDialog;

import java.util.HashMap;

public class PhoneRecordFireLayout extends FireLayout {

	private RadioGroup askRadioGroup;
	private RadioGroup ringRadioGroup;
	private Button setTimeButton;

	/**
	 * The default duration is 10 minutes; check refuses only when both fields are zero.
	 */
	private int minute = 10;
	private int second = 0;
	
	public PhoneRecordFireLayout(Context context) {
		super(context);
	}
	
	public PhoneRecordFireLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	void initLayout() {
		askRadioGroup = (RadioGroup) findViewById(R.id.record_ask_group);
		ringRadioGroup = (RadioGroup) findViewById(R.id.record_ring_group);
		setTimeButton = (Button) findViewById(R.id.record_set_time);

		//设置录音时长
		setTimeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DurationChooseDialog dialog = new DurationChooseDialog(fireActivity, minute, second);
				dialog.setDialogCloseListener(closeListener).show();
			}
		});
		
		if (taskEntity.getFireEntity(0) != null) {
			initParams();
		}
	}

	/**
	 * 根据已有的参数恢复界面设置
	 */
	private void initParams(){
		Entity fireEntity = taskEntity.getFireEntity(0);
		// A nonzero flag checks the open button; zero or a missing value leaves whatever the
		// layout checks by default.
		if (fireEntity.getParams("ASK") != null)
			if (0 != (Integer) fireEntity.getParams("ASK")){
				askRadioGroup.check(R.id.ask_open);
			}

		if (fireEntity.getParams("RING") != null)
			if (0 != (Integer) fireEntity.getParams("RING")){
				ringRadioGroup.check(R.id.ring_open);
			}

		if (fireEntity.getParams("SECOND") != null){
			// Zero seconds keeps the default; for example, 125 splits into 2 minutes 5 seconds and
			// shows 02分钟05秒.
			if(0 != (Integer) fireEntity.getParams("SECOND")){
				int paramSecond = (Integer) fireEntity.getParams("SECOND");
				minute = paramSecond / 60;
				second = paramSecond % 60;
				setTimeButton.setText(String.format("%02d", minute) +"分钟" + String.format("%02d", second) + "秒");
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	//检查录音时长，有效时保存参数
	@Override
	public void check() {
		if(minute > 0 || second > 0){
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("ask", askRadioGroup.getCheckedRadioButtonId() == R.id.ask_open ? 1 : 0);
			values.put("ring", ringRadioGroup.getCheckedRadioButtonId() == R.id.ring_open ? 1 : 0);
			// The duration is stored as total seconds, e.g. 1 minute 30 seconds saves 90.
			values.put("second", minute * 60 + second);
			fireEntity.prepare(values);
			taskEntity.addFire(fireEntity);
			onCheckFinishedListener.onCheckFinished(null);
		}else{
			fireActivity.showToast("请设置录音时长");
		}
	}

	@Override
	public void updateLayout() {
	}

	//从对话框获取设置的时长
	DurationChooseDialog.DialogCloseListener closeListener = new DurationChooseDialog.DialogCloseListener() {
		@Override
		public void onDialogClosed(boolean yesOrNo, int... number) {
			// A cancelled dialog leaves the duration unchanged; on confirm, the first two numbers
			// are read as minutes and then seconds.
			if (yesOrNo) {
				minute = number[0];
				second = number[1];
				setTimeButton.setText(String.format("%02d", minute) +"分钟" + String.format("%02d", second) + "秒");
			}
		}
	};
}
