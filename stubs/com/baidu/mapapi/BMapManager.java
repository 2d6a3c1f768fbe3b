/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.BMapManager), which has no Maven artifact. No
 * engine to start: it only carries the map of the MapActivity it was given to.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	MapView mapView;

	public BMapManager(Context context) {
	}

	public boolean init(String strKey, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
