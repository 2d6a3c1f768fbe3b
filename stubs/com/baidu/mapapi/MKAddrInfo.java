/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MKAddrInfo), which has no Maven artifact. The
 * answer to a geocode or a reverse geocode.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents;
	public ArrayList<MKPoiInfo> poiList;
}
