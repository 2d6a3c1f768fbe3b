package com.allenex.memoplus.ui.custom;

import android.view.View;
import android.widget.TextView;

/**
 * Clears a field's hint while it has focus and puts back the hint kept in its tag when the focus
 * leaves.
 */
public class HideHintOnFocusChangeListener implements View.OnFocusChangeListener {

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		((TextView) v).setHint(hasFocus ? null : (CharSequence) v.getTag());
	}
}
