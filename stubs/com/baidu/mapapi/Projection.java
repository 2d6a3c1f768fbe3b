/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.Projection), which has no Maven artifact. A flat
 * (equirectangular) map: the map centre is the view's centre, and the world is 256 << zoom pixels
 * round.
 */
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	private double pixelsPerDegree() {
		return (256 << map.zoom) / 360.0;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = map.getWidth() / 2 + (int) ((in.getLongitudeE6() - map.center.getLongitudeE6()) / 1e6 * pixelsPerDegree());
		out.y = map.getHeight() / 2 - (int) ((in.getLatitudeE6() - map.center.getLatitudeE6()) / 1e6 * pixelsPerDegree());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(map.center.getLatitudeE6() + (int) ((map.getHeight() / 2 - y) / pixelsPerDegree() * 1e6),
				map.center.getLongitudeE6() + (int) ((x - map.getWidth() / 2) / pixelsPerDegree() * 1e6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / 40075016.686 * (256 << map.zoom));
	}
}
