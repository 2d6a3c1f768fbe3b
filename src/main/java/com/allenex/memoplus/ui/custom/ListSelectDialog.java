/*
 * Asks the user to confirm activating a channel. The dialog shows an icon from drawableId and a
 * title built around the given name. Either button first cancels the dialog and then reports to
 * the listener passed in: true for confirm, false for cancel.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.memoplus.R;

public class ListSelectDialog extends BaseDialog {
	public interface OnDialogClosedListener {
		void onDialogClosedListener(boolean doOrNot);
	}

	private String title;
	private int drawableId;
	private OnDialogClosedListener closedListener;

	public ListSelectDialog(Context context,
			OnDialogClosedListener onDialogClosedListener, String title,
			int drawableId) {
		super(context);
		this.title = title;
		this.drawableId = drawableId;
		this.closedListener = onDialogClosedListener;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.channel_activate_notif_dialog);
		((ImageView) findViewById(R.id.channel_activate_icon))
				.setBackgroundResource(drawableId);
		((TextView) findViewById(R.id.channel_activate_title))
				.setText("激活" + title + "频道");
		findViewById(R.id.channel_activate_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel();
						// The listener is called without a null check, so the constructor must be
						// given one.
						closedListener.onDialogClosedListener(true);
					}
				});
		findViewById(R.id.channel_activate_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel();
						closedListener.onDialogClosedListener(false);
					}
				});
	}
}
