/*
 * Lets the user pick a time of day, starting from the current clock time, with plus and minus
 * buttons for hour and minute and a label for the half of the day. A short tap posts one step, and
 * holding a button starts a MyThread that posts steps repeatedly. The handler applies each step
 * through changeCurrent, which wraps the value and recomputes ampm, and then updateView refreshes
 * both fields and the label. The listeners and the worker thread share starttime and the canRun
 * flag. Callers can preset values with setHour, setMinute and setAmPm and read them back with
 * getHour and getMinute.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**********
 * 时间选择器
 */
public class TimeView extends RelativeLayout {
	private Button hourMinusBtn, hourAddBtn, minuteMinusBtn, minuteAddBtn,
			amPmBtn;
	private EditText hourEdt, minuteEdt;
	/**
	 * hourCurrent holds a 24-hour value and ampm holds Calendar.AM or Calendar.PM.
	 */
	private int hourCurrent, minuteCurrent, ampm;
	private long starttime;
	private int minuteMin = 0;
	private int minuteMax = 59;
	private int hourMin = 0;
	private int hourMax = 23;
	/**
	 * Stop flag of the newest repeat thread; every press replaces the instance.
	 */
	private AtomicBoolean canRun = new AtomicBoolean(false);

	private OnTouchListener minusOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			long currentTime = 0;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				starttime = System.currentTimeMillis();
				// Ends the previous press's thread before a new flag replaces this one, since each
				// MyThread copies the field when it is built.
				canRun.set(false);
				canRun = new AtomicBoolean(true);
				// Tag 0 marks the hour buttons and tag 1 the minute buttons, so the thread repeats
				// code 100 or 101.
				new MyThread((Integer) (v.getTag()) == 0 ? 100 : 101).start();
				v.setBackgroundResource(R.drawable.trigger_btn_minus_click);
				break;
			case MotionEvent.ACTION_CANCEL:
				canRun.set(false);
				v.setBackgroundResource(R.drawable.trigger_btn_minus);
				break;
			case MotionEvent.ACTION_UP:
				currentTime = System.currentTimeMillis();
				canRun.set(false);
				v.setBackgroundResource(R.drawable.trigger_btn_minus);
				// 短按只改变一次
				if ((currentTime - starttime) < 200) {
					// A release within 200 ms posts a single step, because the thread has not yet
					// begun repeating.
					handler.sendEmptyMessage((Integer) (v.getTag()) == 0 ? 100
							: 101);
					return false;
				}
				break;
			}
			return true;
		}
	};

	private OnTouchListener addOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			long currentTime = 0;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				canRun.set(false);
				canRun = new AtomicBoolean(true);
				starttime = System.currentTimeMillis();
				// The add codes are 200 for hours and 201 for minutes.
				new MyThread((Integer) (v.getTag()) == 0 ? 200 : 201).start();
				v.setBackgroundResource(R.drawable.trigger_btn_add_click);
				break;
			case MotionEvent.ACTION_CANCEL:
				canRun.set(false);
				v.setBackgroundResource(R.drawable.trigger_btn_add);
				break;
			case MotionEvent.ACTION_UP:
				currentTime = System.currentTimeMillis();
				canRun.set(false);
				v.setBackgroundResource(R.drawable.trigger_btn_add);
				// 短按只改变一次
				if ((currentTime - starttime) < 200) {
					handler.sendEmptyMessage((Integer) (v.getTag()) == 0 ? 200
							: 201);
					return false;
				}
				break;
			}
			return true;
		}
	};

	/**
	 * Bound to the Looper of the thread that constructs the view, so steps posted by MyThread
	 * update the views on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				changeCurrent(0, hourCurrent - 1);
				updateView();
				break;
			case 101:
				changeCurrent(1, minuteCurrent - 1);
				updateView();
				break;
			case 200:
				changeCurrent(0, hourCurrent + 1);
				updateView();
				break;
			case 201:
				changeCurrent(1, minuteCurrent + 1);
				updateView();
				break;
			}
		}
	};

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.timeview, this, true);
		hourEdt = (EditText) findViewById(R.id.hourEdt);
		minuteEdt = (EditText) findViewById(R.id.minuteEdt);
		hourAddBtn = (Button) findViewById(R.id.hourAddBtn);
		hourAddBtn.setTag(0);
		hourAddBtn.setOnTouchListener(addOnTouchListener);
		hourMinusBtn = (Button) findViewById(R.id.hourMinusBtn);
		hourMinusBtn.setTag(0);
		hourMinusBtn.setOnTouchListener(minusOnTouchListener);
		minuteAddBtn = (Button) findViewById(R.id.minuteAddBtn);
		minuteAddBtn.setTag(1);
		minuteAddBtn.setOnTouchListener(addOnTouchListener);
		minuteMinusBtn = (Button) findViewById(R.id.minuteMinusBtn);
		minuteMinusBtn.setTag(1);
		minuteMinusBtn.setOnTouchListener(minusOnTouchListener);
		amPmBtn = (Button) findViewById(R.id.amPmBtn);
		// Runs after every child view is found, because updateView writes into the edit texts and
		// the label button.
		initTime();
	}

	/**********
	 * 
	 * 传入上下午区分值
	 */
	public void setAmPm(int AmPm) {
		// Only changeCurrent derives ampm from the hour; setHour and setMinute leave it unchanged.
		this.ampm = AmPm;
		// Only Calendar.PM shows 下午; every other value shows 上午.
		if (Calendar.PM == AmPm) {
			amPmBtn.setText("下午");
		} else {
			amPmBtn.setText("上午");
		}
	}

	/**********
	 * 
	 * 传入小时值
	 */
	public void setHour(int hour) {
		// Stored as given with no wrapping, so the next step does the wrapping: setHour(30)
		// followed by plus gives 31, which is above 23 and becomes 0.
		hourCurrent = hour;
		hourEdt.setText(String.valueOf(hour));
	}

	/**********
	 * 
	 * 传入分钟值
	 */
	public void setMinute(int minute) {
		minuteCurrent = minute;
		minuteEdt.setText(String.valueOf(minute));
	}

	/**********
	 * 
	 * 得到小时
	 */
	public int getHour() {
		return hourCurrent;
	}

	/**********
	 * 
	 * 得到分钟
	 */
	public int getMinute() {
		return minuteCurrent;
	}

	/**********
	 * 
	 * 初始化为当前时间
	 */
	private void initTime() {
		Calendar c = Calendar.getInstance();
		// HOUR_OF_DAY runs 0 to 23, matching hourMin and hourMax, so the starting value is already
		// in range.
		hourCurrent = c.get(Calendar.HOUR_OF_DAY);
		minuteCurrent = c.get(Calendar.MINUTE);
		ampm = c.get(Calendar.AM_PM);
		updateView();
	}

	/**********
	 * 
	 * 更新EditText和上下午按钮显示内容
	 */
	private void updateView() {
		hourEdt.setText(String.valueOf(hourCurrent));
		minuteEdt.setText(String.valueOf(minuteCurrent));
		// Redraws the label from ampm on every refresh, so an hour step that crosses between 11
		// and 12 flips it.
		setAmPm(ampm);
	}

	/**********
	 * 
	 * 按钮逻辑处理函数
	 */
	private void changeCurrent(int id, int newValue) {
		if (id == 0) {
			if (newValue > hourMax) {
				hourCurrent = hourMin;
			} else if (newValue < hourMin) {
				hourCurrent = hourMax;
			} else {
				hourCurrent = newValue;
			}
			// Derives the half of the day after wrapping. 11 plus one gives 12 and PM, 0 minus one
			// wraps to 23 and gives PM, and 12 minus one gives 11 and AM.
			if (hourCurrent < 12) {
				ampm = Calendar.AM;
			} else {
				ampm = Calendar.PM;
			}
		} else if (1 == id) {
			// Minutes here run 0 to 59, so 59 plus one wraps to 0.
			if (newValue > minuteMax) {
				minuteCurrent = minuteMin;
			} else if (newValue < minuteMin) {
				minuteCurrent = minuteMax;
			} else {
				minuteCurrent = newValue;
			}
		}
	}

	class MyThread extends Thread implements Runnable {
		/**
		 * Copied at construction, right after the listener created a new canRun, so each thread
		 * stops only on its own flag.
		 */
		private final AtomicBoolean running = canRun;
		private int type;

		public MyThread(int type) {
			this.type = type;
		}

		public void run() {
			// 按住超过200毫秒后开始连续改变
			long currentTime = System.currentTimeMillis();
			// Polls every 50 ms until 200 ms have passed since starttime and returns early if the
			// button was released.
			while ((currentTime - starttime) < 200) {
				if (!running.get()) {
					return;
				}
				currentTime = System.currentTimeMillis();
				AppUtils.sleep(50);
			}
			// Posts one step about every 50 ms until release or cancel clears the flag.
			while (running.get()) {
				handler.sendEmptyMessage(type);
				AppUtils.sleep(50);
			}
		}
	}

}
