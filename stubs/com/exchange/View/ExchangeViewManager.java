/*
 * Stand-in for the Umeng ad wall SDK (com.exchange.View.ExchangeViewManager), which has no Maven
 * artifact. Shows nothing.
 */
package com.exchange.View;

import android.content.Context;
import android.view.ViewGroup;

public class ExchangeViewManager {
	public void addView(Context context, ViewGroup parent, int type, String[] keywords) {
	}
}
