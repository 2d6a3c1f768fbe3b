/*
 * An abstract horizontal scroll view that debounces scroll changes. Subclasses implement
 * onScrollFinished, which runs on the view's handler once no scroll change has happened for 100
 * ms.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that calls onScrollFinished once scrolling has stopped for 100 ms.
 */
public abstract class CustomScrollView extends HorizontalScrollView {

	private Runnable scrollFinished = new Runnable() {
		@Override
		public void run() {
			onScrollFinished();
		}
	};

	public CustomScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Removing the pending callback restarts the wait on every change. A fling that reports a
		// change every few milliseconds therefore triggers onScrollFinished only once, 100 ms
		// after its last change.
		removeCallbacks(scrollFinished);
		postDelayed(scrollFinished, 100);
	}

	public abstract void onScrollFinished();
}
