/*
 * Shows a confirmation dialog naming an email address, with a checkbox that starts checked. The
 * dialog passes the user's button choice and the checkbox state to a UserListener supplied by the
 * caller.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allenex.memoplus.R;

public class UnregisterEmailDialog extends BaseDialog{

	private TextView contentTextView;
	private CheckBox checkBox;
	private Button confirmButton;
	private Button cancelButton;
	private UserListener listener;
	private String email;
	
	public UnregisterEmailDialog(Context context, UserListener listener, String email) {
		super(context);
		this.email = email;
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unregisteremail_dialog);
		
		contentTextView = (TextView)findViewById(R.id.content);
		checkBox = (CheckBox)findViewById(R.id.checkbox);
		checkBox.setChecked(true);
		confirmButton = (Button)findViewById(R.id.confirm);
		cancelButton = (Button)findViewById(R.id.cancel);
		
		// The address is wrapped in a font tag and passed as the string resource's format
		// argument, and Html.fromHtml turns that markup into styled text so the address shows in
		// black.
		contentTextView.setText( Html.fromHtml(getContext().getString(R.string.unregisteremail,"<font color=#000000>"+email+"</font>")) );
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog does not close itself; the listener receives the dialog and the
				// checkbox state at click time and decides whether to dismiss it.
				listener.confirm(UnregisterEmailDialog.this, checkBox.isChecked());
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.cancel(UnregisterEmailDialog.this);
			}
		});
	}
	/**
	 * Callbacks for the two buttons; the unregister argument of confirm is whether the checkbox
	 * was ticked.
	 */
	public interface UserListener{
		void confirm(Dialog d, boolean unregister);
		void cancel(Dialog d);
	}
}
