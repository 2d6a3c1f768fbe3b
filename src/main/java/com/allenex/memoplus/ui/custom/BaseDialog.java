/*
 * Dialog base that applies the app's dialog style and window animation. When attached to a window,
 * it stretches to full width with a vertical offset of half the display height.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import com.allenex.memoplus.R;

public class BaseDialog extends Dialog {
	
	public BaseDialog(Context context) {
		super(context, R.style.dialog);
		this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		this.setCanceledOnTouchOutside(true);
	}

	/**
	 * Touch-outside cancel is turned on only when cancelable is true; otherwise it keeps Dialog's
	 * default.
	 */
	public BaseDialog(Context context, boolean cancelable) {
		super(context, R.style.dialog);
		this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		if (cancelable) {
			this.setCanceledOnTouchOutside(true);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
	    WindowManager.LayoutParams params = this.getWindow().getAttributes();
	    params.x = 0;
	    params.y = this.getWindow().getWindowManager().getDefaultDisplay().getHeight()/2;
	    params.width = WindowManager.LayoutParams.FILL_PARENT;
	    // The changed attributes are applied before the superclass attach runs.
	    this.onWindowAttributesChanged(params);
	    super.onAttachedToWindow();
	}
	
}
