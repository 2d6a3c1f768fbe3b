/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MKGeneralListener), which has no Maven
 * artifact.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
