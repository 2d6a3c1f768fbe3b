/*
 * Single-line blue button carrying one keyword, used as a removable chip. Its own onClick detaches
 * it from its parent LinearLayout and reports the keyword to the listener, but that only happens
 * when the button is registered as its own click listener. btWidth is a width chosen by the owner,
 * not measured here.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allenex.memoplus.R;

import java.util.Comparator;

public class KeywordButton extends Button implements View.OnClickListener {

	public String keyword;
	public boolean inputed = false;
	private OnContactButtonClickListener listener;
	private int index;
	private int btWidth;

	public KeywordButton(Context context, String keyword,
			OnContactButtonClickListener listener) {
		super(context);
		this.keyword = keyword;
		this.listener = listener;
		init();
	}

	private void init() {
		setText(keyword);
		setSingleLine();
		setClickable(true);
		setFocusable(true);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.btn_blue_bg_button);
	}

	public int getBtWidth() {
		return btWidth;
	}

	/**
	 * KeywordInputEditor sets this to the text width plus 21 px and uses it both for the layout
	 * params and to decide row wrapping.
	 */
	public void setBtWidth(int btWidth) {
		this.btWidth = btWidth;
	}

	@Override
	public void onClick(View v) {
		((LinearLayout) getParent()).removeView(this);
		// The button is already detached when the listener hears of it.
		listener.onContactButtonClickListener(keyword);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public static class ContactButtonComparator implements
			Comparator<KeywordButton> {

		@Override
		public int compare(KeywordButton object1, KeywordButton object2) {
			return object1.index > object2.index ? 1 : 0;
		}
	}

	public interface OnContactButtonClickListener {
		void onContactButtonClickListener(String entity);
	}
}
