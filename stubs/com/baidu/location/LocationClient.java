/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), which has no Maven
 * artifact. The position comes from android.location.LocationManager (GPS and network providers;
 * WGS84, setCoorType is ignored). Method names are spelled as the app calls them.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private LocationManager manager;
	private ArrayList<LocationChangedListener> changedListeners = new ArrayList<LocationChangedListener>();
	private ArrayList<ReceiveListener> receiveListeners = new ArrayList<ReceiveListener>();
	private int timeSpan;
	private boolean gps = false;
	private Location current = null;

	private LocationListener updateListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			current = location;
			for (LocationChangedListener listener : changedListeners) {
				listener.onLocationChanged();
			}
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void addLocationChangedlistener(LocationChangedListener listener) {
		changedListeners.add(listener);
	}

	public void removeLocationChangedLiteners() {
		changedListeners.clear();
	}

	public void addRecerveListener(ReceiveListener listener) {
		receiveListeners.add(listener);
	}

	public void removeReceiveListeners() {
		receiveListeners.clear();
	}

	public void setServiceMode(LocServiceMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setTimeSpan(int timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void openGPS() {
		gps = true;
	}

	/**
	 * Asks for updates at most every timeSpan ms, from the network provider and, after openGPS,
	 * from GPS.
	 */
	public void start() {
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeSpan, 0, updateListener,
				Looper.getMainLooper());
		if (gps) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeSpan, 0, updateListener,
					Looper.getMainLooper());
		}
	}

	public void stop() {
		manager.removeUpdates(updateListener);
	}

	/**
	 * Hands the latest update, else the last known GPS or network position, to the receive
	 * listeners. Returns 0 when a position was handed on, 1 when there is none yet.
	 */
	public int getLocation() {
		Location location = current;
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			return 1;
		}
		String json = "{\"content\":{\"radius\":" + location.getAccuracy() + ",\"point\":{\"x\":"
				+ location.getLongitude() + ",\"y\":" + location.getLatitude() + "}}}";
		for (ReceiveListener listener : receiveListeners) {
			listener.onReceive(json);
		}
		return 0;
	}
}
