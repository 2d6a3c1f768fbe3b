/*
 * A dialog that warns before a bulk send, with the count inserted into a string resource. Confirm
 * can save an opt-out flag in the "memoplus" preferences and then calls the listener with true.
 * Cancel closes the dialog without calling the listener.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allenex.memoplus.R;

/**
 * Asks before sending one SMS to each of count contacts. The listener is called only on confirm;
 * "不再提示" stores SMS_COUNT_LIMIT false.
 */
public class SmsCountLimitDialog extends BaseDialog {

	private OnDialogConfirmedListener listener;
	private int count;

	public interface OnDialogConfirmedListener {
		public void onConfirm(boolean isConfirm);
	}

	public SmsCountLimitDialog(Context context, OnDialogConfirmedListener listener, int count) {
		super(context);
		this.listener = listener;
		this.count = count;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sms_count_limit_dialog);
		((TextView) findViewById(R.id.sms_count_limit_1)).setText(getContext().getString(R.string.sms_count_limit_1, count));
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the box checked, SMS_COUNT_LIMIT is written as false. commit() writes to
				// storage before returning, so later checks of the flag see the change.
				if (((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
					getContext().getSharedPreferences("memoplus", Context.MODE_PRIVATE).edit()
							.putBoolean("SMS_COUNT_LIMIT", false).commit();
				}
				dismiss();
				// The argument is always true, because this is the only place the listener is
				// called.
				listener.onConfirm(true);
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel calls no listener, so a caller that waits for a callback gets none.
				dismiss();
			}
		});
	}
}
