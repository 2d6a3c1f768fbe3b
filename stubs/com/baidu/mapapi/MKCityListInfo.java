/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MKCityListInfo), which has no Maven artifact. A
 * city that has places for a keyword.
 */
package com.baidu.mapapi;

public class MKCityListInfo {
	public String city;
}
