/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MapActivity), which has no Maven artifact. A
 * plain Activity; initMapActivity hands the activity's MapView to the manager, for MKSearch.
 */
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	MapView mapView;

	protected boolean initMapActivity(BMapManager manager) {
		manager.mapView = mapView;
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}
