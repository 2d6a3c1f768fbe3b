/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.Overlay), which has no Maven artifact. MapView
 * hands it the taps; nothing is drawn.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
