/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MKSearch), which has no Maven artifact. There is
 * no place data here, so it answers from each call's own input, later on the main thread as the
 * SDK does:
 * - a POI search (whatever the city) gives PAGES pages of PAGE_SIZE places named by the keyword
 *   and numbered from 1, the n-th n * 0.001 degrees north and east of the map centre at the time
 *   of the search;
 * - a reverse geocode gives the point's coordinates ("lat,lon") as its address, and as its places
 *   those that searches in this process handed out at that point (none: no place list);
 * - a geocode gives the map centre, with the given address as its address (no gazetteer).
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MKSearch {
	private static final int PAGES = 3;
	private static final int PAGE_SIZE = 10;
	/** The places searches handed out, by their address. */
	private static final Map<String, ArrayList<MKPoiInfo>> HANDED_OUT = new HashMap<String, ArrayList<MKPoiInfo>>();
	private BMapManager manager;
	private MKSearchListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());
	private String key;
	private GeoPoint center;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.manager = manager;
		this.listener = listener;
		return true;
	}

	public int poiSearchInCity(String city, String key) {
		this.key = key;
		center = manager.mapView.getMapCenter();
		return goToPoiPage(0);
	}

	public int goToPoiPage(int page) {
		final MKPoiResult res = new MKPoiResult();
		res.numPages = PAGES;
		res.pageIndex = page;
		for (int n = page * PAGE_SIZE + 1; n <= (page + 1) * PAGE_SIZE; n++) {
			MKPoiInfo poi = new MKPoiInfo();
			poi.name = key + " " + n;
			poi.pt = new GeoPoint(center.getLatitudeE6() + n * 1000, center.getLongitudeE6() + n * 1000);
			poi.address = address(poi.pt);
			res.pois.add(poi);
			synchronized (HANDED_OUT) {
				HANDED_OUT.computeIfAbsent(poi.address, a -> new ArrayList<MKPoiInfo>()).add(poi);
			}
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onGetPoiResult(res, 0, 0);
			}
		});
		return 0;
	}

	public int reverseGeocode(GeoPoint point) {
		MKAddrInfo res = new MKAddrInfo();
		res.geoPt = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		res.strAddr = address(point);
		synchronized (HANDED_OUT) {
			res.poiList = HANDED_OUT.get(res.strAddr);
		}
		return answer(res);
	}

	public int geocode(String strAddr, String city) {
		MKAddrInfo res = new MKAddrInfo();
		res.geoPt = manager.mapView.getMapCenter();
		res.strAddr = strAddr;
		return answer(res);
	}

	private int answer(final MKAddrInfo res) {
		handler.post(new Runnable() {
			public void run() {
				listener.onGetAddrResult(res, 0);
			}
		});
		return 0;
	}

	private static String address(GeoPoint p) {
		return p.getLatitudeE6() / 1e6 + "," + p.getLongitudeE6() / 1e6;
	}
}
