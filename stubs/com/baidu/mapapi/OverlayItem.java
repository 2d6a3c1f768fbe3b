/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.OverlayItem), which has no Maven artifact.
 */
package com.baidu.mapapi;

public class OverlayItem {
	private GeoPoint point;
	private String title;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
