/*
 * A one-button notice dialog. Confirm closes it and, if the checkbox is checked, saves the opt-out
 * flag in the "memoplus" preferences.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.allenex.memoplus.R;

/**
 * Tells MIUI users to let the app send SMS. "不再提示" stores MIUI_PROMPT_SHOW false.
 */
public class SmsMiuiDialog extends BaseDialog {

	public SmsMiuiDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sms_miui_dialog);
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is written only when the box is checked. Leaving it unchecked keeps
				// whatever value was stored before.
				if (((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
					getContext().getSharedPreferences("memoplus", Context.MODE_PRIVATE).edit()
							.putBoolean("MIUI_PROMPT_SHOW", false).commit();
				}
				// There is no listener, so a caller learns nothing from the confirm beyond the
				// saved flag.
				dismiss();
			}
		});
	}
}
