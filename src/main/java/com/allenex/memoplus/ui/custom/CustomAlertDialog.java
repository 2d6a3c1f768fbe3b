/*
 * Shows a dialog with no title bar, built from the alert_dialog layout, that fills in a title, a
 * message and optional button labels passed at construction. Views are bound in onCreate, so the
 * fields set in the constructors only take effect when the dialog is first shown. Each button
 * closes the dialog before it calls the optional OnClickedListener.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.allenex.memoplus.R;

public class CustomAlertDialog extends BaseDialog {
	private String title, content, confirm, cancel;
	private TextView titleTv, contentTv;
	private Button confirmBtn, cancelBtn;
	private OnClickedListener onClickedListener;
	public CustomAlertDialog(Context context, String title, String content) {
		super(context);
		this.title = title;
		this.content = content;
	}

	/**
	 * Null or empty labels leave the button text from the layout unchanged.
	 */
	public CustomAlertDialog(Context context, String title, String content,
			String confirm, String cancel) {
		this(context, title, content);
		this.confirm = confirm;
		this.cancel = cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);

		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText(title);

		contentTv = (TextView) findViewById(R.id.contentTv);
		contentTv.setText(content);

		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		if (confirm != null && !confirm.equals("")) {
			confirmBtn.setText(confirm);
		}
		// cancel() runs first, so the dialog is already closing when the listener is called; the
		// listener always receives null.
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
				if (onClickedListener != null) {
					onClickedListener.onConfirmClicked(null);
				}
			}
		});

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		if (cancel != null && !cancel.equals("")) {
			cancelBtn.setText(cancel);
		}
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
				if (onClickedListener != null) {
					onClickedListener.onCancelClicked(null);
				}
			}
		});
	}

	/**
	 * The listener is read at click time, so it may be set before or after show; returns this for
	 * chaining.
	 */
	public CustomAlertDialog setOnClickedListener(OnClickedListener onClickedListener) {
	    this.onClickedListener = onClickedListener;
	    return this;
    }

	public static interface OnClickedListener {
		public void onConfirmClicked(Object o);

		public void onCancelClicked(Object o);
	}
}
