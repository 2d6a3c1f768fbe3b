/*
 * Lets the user pick an hour and a minute on two wheels and returns the choice through a listener.
 * The constructors store the starting time, either read from the clock or passed in. onCreate()
 * gives the wheels 0–23 and 0–59 adapters and wires the buttons; 250 ms later a Handler message
 * scrolls both wheels to the stored time. Because each adapter starts at 0, a wheel index equals
 * the number it shows, so the indices go straight to the listener as hour and minute.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.allenex.memoplus.R;

import java.util.Date;

public class TimeChooseDialog extends BaseDialog {
	
	private int hour;
	private int minute;
	
	private WheelView hourWheelView;
	private WheelView minuteWheelView;
	
	private DialogCloseListener listener; 
	
	public TimeChooseDialog(Context context) {
		super(context);
		this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		Date nowDate = new Date(System.currentTimeMillis());
		// The deprecated Date getters read the time in the device's default time zone.
		this.hour = nowDate.getHours();
		this.minute = nowDate.getMinutes();
	}
	
	public TimeChooseDialog(Context context, int hour, int minute) {
		super(context);
		this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		// These are later used as wheel indices, so they should lie within 0–23 and 0–59.
		this.hour = hour;
		this.minute = minute;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_choose_dialog);
		
		hourWheelView = (WheelView)findViewById(R.id.time_choose_dialog_hour_wheelview);
		hourWheelView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		hourWheelView.setLabel("时");
		
		minuteWheelView = (WheelView)findViewById(R.id.time_choose_dialog_minute_wheelview);
		minuteWheelView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		minuteWheelView.setLabel("分");
		
		findViewById(R.id.time_choose_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called before cancel(), while the wheels still hold the chosen
				// items.
				if (listener != null)
					listener.onDialogClosed(true, hourWheelView.getCurrentItem(), minuteWheelView.getCurrentItem());
				TimeChooseDialog.this.cancel();
			}
		});
		
		findViewById(R.id.time_choose_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onDialogClosed(false);
				TimeChooseDialog.this.cancel();
			}
		});
		
		// The stored hour and minute reach the wheels only when myHandler handles this message.
		myHandler.sendEmptyMessageDelayed(100, 250);
	}
	
	class NumericWheelAdapter implements WheelView.WheelAdapter {

		public static final int DEFAULT_MAX_VALUE = 9;

		private static final int DEFAULT_MIN_VALUE = 0;

		private int minValue;
		private int maxValue;

		private String format;

		public NumericWheelAdapter() {
			this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
		}

		public NumericWheelAdapter(int minValue, int maxValue) {
			this(minValue, maxValue, null);
		}

		public NumericWheelAdapter(int minValue, int maxValue, String format) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.format = format;
		}

		@Override
		public String getItem(int index) {
			// Out-of-range indices yield null. Example: with range 0–59 and "%02d", index 7 gives
			// "07".
			if (index >= 0 && index < getItemsCount()) {
				int value = minValue + index;
				return format != null ? String.format(format, value) : Integer
						.toString(value);
			}
			return null;
		}

		@Override
		public int getItemsCount() {
			return maxValue - minValue + 1;
		}

		@Override
		public int getMaximumLength() {
			// Longest label in characters, plus one when negatives occur: for -5..12 the larger
			// magnitude 12 has 2 digits, and adding 1 for the sign gives 3.
			int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
			int maxLen = Integer.toString(max).length();
			if (minValue < 0) {
				maxLen++;
			}
			return maxLen;
		}
	}
	
	/**
	 * Bound to the thread that creates the dialog; message 100 is sent only from onCreate().
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				hourWheelView.setCurrentItem(hour, true);
				minuteWheelView.setCurrentItem(minute, true);
				break;
			}
		}
	};

	public interface DialogCloseListener {
		/**
		 * values is empty when ok is false, and holds hour then minute when it is true.
		 */
		public void onDialogClosed(boolean ok, int...values);
	}
	
	/**
	 * Returns this so the call can be chained onto the constructor before show().
	 */
	public TimeChooseDialog setDialogCloseListener(DialogCloseListener listener) {
		this.listener = listener;
		return this;
	}
}
