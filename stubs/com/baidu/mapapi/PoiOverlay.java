/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.PoiOverlay), which has no Maven artifact. One
 * item a place of the data set; a tap on one goes to onTap(index).
 */
package com.baidu.mapapi;

import android.app.Activity;

import java.util.ArrayList;

public class PoiOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		super(null);
	}

	public void setData(ArrayList<MKPoiInfo> data) {
		pois = data;
		populate();
	}

	public MKPoiInfo getPoi(int index) {
		return pois.get(index);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return new OverlayItem(pois.get(i).pt, pois.get(i).name, pois.get(i).address);
	}

	@Override
	public int size() {
		return pois.size();
	}
}
