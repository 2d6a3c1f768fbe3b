/*
 * Shows a loading dialog with a frame-animated spinner image and a text message that can be
 * changed while the dialog is open.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.memoplus.R;

/**
 * 加载进度Dialog
 */
public class MemoPlusProgressDialog extends BaseDialog {

	private String content;
	private TextView contentTv;
	private ImageView loadingImg;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The frame animation starts here rather than in onCreate because an AnimationDrawable
		// needs its window attached. loadingImg's drawable must be an AnimationDrawable, or the
		// cast fails.
		AnimationDrawable frameAnimation = (AnimationDrawable) loadingImg
				.getDrawable();
		frameAnimation.start();
	}

	public MemoPlusProgressDialog(Context context, String content) {
		super(context, false);

		this.content = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_cycle_dialog);

		loadingImg = (ImageView) findViewById(R.id.loadingImg);

		contentTv = (TextView) findViewById(R.id.contentTv);
		contentTv.setText(content);
	}

	public void setMessage(String message) {
		this.content = message;

		// The text view is looked up again so the new message appears while the dialog is open.
		contentTv = (TextView) findViewById(R.id.contentTv);
		contentTv.setText(content);
	}

}
