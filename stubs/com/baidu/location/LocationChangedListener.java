/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationChangedListener), which has no
 * Maven artifact. Told that the position changed; LocationClient.getLocation hands it on.
 */
package com.baidu.location;

public interface LocationChangedListener {
	void onLocationChanged();
}
