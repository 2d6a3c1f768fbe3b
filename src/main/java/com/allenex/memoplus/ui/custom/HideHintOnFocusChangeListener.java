package com.allenex.memoplus.ui.custom;

import android.view.View;
import android.widget.TextView;

/**
 * Clears a field's hint while it has focus and puts back the hint kept in its tag when the focus
 * leaves. Views that are not text fields are left alone.
 */
public class HideHintOnFocusChangeListener implements View.OnFocusChangeListener {

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!(v instanceof TextView)) {
			return;
		}
		if (hasFocus) {
			((TextView) v).setHint(null);
		} else {
			((TextView) v).setHint((CharSequence) v.getTag());
		}
	}
}
