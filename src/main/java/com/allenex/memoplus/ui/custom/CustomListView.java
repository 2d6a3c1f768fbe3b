/*
 * Shows adapter items as direct children of a LinearLayout, with no scrolling or view reuse, by
 * rebuilding every child whenever the data changes.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class CustomListView extends LinearLayout {

	private Adapter adapter;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Inflates every item afresh with null convertView and null parent, so getView must not depend
	 * on either; an adapter must already be set.
	 */
	public void notifyDataSetChanged() {
		this.removeAllViews();
		int j = adapter.getCount();
		for (int i = 0; i < j; i++) {
			this.addView(adapter.getView(i, null, null), i);
		}
	}
}
