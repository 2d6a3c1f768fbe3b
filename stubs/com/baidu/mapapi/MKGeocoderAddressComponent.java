/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MKGeocoderAddressComponent), which has no Maven
 * artifact. The parts of an address.
 */
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
}
