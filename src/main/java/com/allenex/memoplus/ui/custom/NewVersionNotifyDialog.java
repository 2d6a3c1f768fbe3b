/*
 * A dialog that shows the given version description and two buttons. Either button closes the
 * dialog through cancel() and then notifies an optional listener of which button was pressed. Both
 * callbacks pass null.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.allenex.memoplus.R;

/**
 * Offers a new version with its description; confirm or cancel closes it and tells the listener.
 */
public class NewVersionNotifyDialog extends BaseDialog {
	private String desc;
	private OnClickedListener onClickedListener;

	public NewVersionNotifyDialog(Context context, String desc) {
		super(context);
		this.desc = desc;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.version_dialog);

		((TextView) findViewById(R.id.version_dialog_text)).setText(desc);
		findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() also runs any cancel listener registered on the dialog, in addition to
				// closing it.
				cancel();
				// The listener is optional. Without one, the button only closes the dialog.
				if (onClickedListener != null) {
					onClickedListener.onConfirmClicked(null);
				}
			}
		});
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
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
	 * This can be set before or after the dialog is shown, because the buttons read the field only
	 * when clicked.
	 */
	public void setOnClickedListener(OnClickedListener onClickedListener) {
		this.onClickedListener = onClickedListener;
	}

	public static interface OnClickedListener {
		public void onConfirmClicked(Object o);

		public void onCancelClicked(Object o);
	}
}
