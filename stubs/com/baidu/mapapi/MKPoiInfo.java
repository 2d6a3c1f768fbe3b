/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MKPoiInfo), which has no Maven artifact. A place.
 */
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public String address;
	public GeoPoint pt;
}
