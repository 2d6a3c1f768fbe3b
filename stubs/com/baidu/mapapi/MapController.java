/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MapController), which has no Maven artifact.
 * Moves and zooms its MapView at once (no animation); animateTo's Runnable runs afterwards on the
 * main thread, as when the SDK's animation ends.
 */
package com.baidu.mapapi;

public class MapController {
	private MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public int setZoom(int zoomLevel) {
		map.zoom = zoomLevel;
		map.requestLayout();
		return zoomLevel;
	}

	public boolean zoomIn() {
		setZoom(map.zoom + 1);
		return true;
	}

	public boolean zoomOut() {
		setZoom(map.zoom - 1);
		return true;
	}

	public void setCenter(GeoPoint point) {
		map.center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		map.requestLayout();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void animateTo(GeoPoint point, Runnable done) {
		setCenter(point);
		map.post(done);
	}
}
