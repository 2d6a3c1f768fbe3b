/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MKPoiResult), which has no Maven artifact. One
 * page of places, or the cities that have places.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
	ArrayList<MKCityListInfo> cities = new ArrayList<MKCityListInfo>();
	int numPages;
	int pageIndex;

	public int getCurrentNumPois() {
		return pois.size();
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}

	public int getNumPages() {
		return numPages;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getCityListNum() {
		return cities.size();
	}

	public MKCityListInfo getCityListInfo(int index) {
		return cities.get(index);
	}
}
