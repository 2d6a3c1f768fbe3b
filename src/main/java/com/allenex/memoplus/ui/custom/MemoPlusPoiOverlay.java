/*
 * Extends the Baidu POI search overlay with a single info bubble and turns selections into
 * LOCATION_SELECTED broadcasts carrying a PoiEntity. Tapping a result marker sends ACTION 1;
 * tapping the bubble that showPoiInfo places at a POI sends ACTION 0. The bubble is added to the
 * MapView in the constructor and stays hidden until shown.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.PoiOverlay;
import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.PoiEntity;

public class MemoPlusPoiOverlay extends PoiOverlay {

	private Activity activity;
	private MapView mapView;
	private View popView;
	private TextView locationNameTv;
	private TextView locationAddressTv;
	private LinearLayout popBubbleArea;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 *            地图运行的activity
	 * @param mapView
	 *            地图控件
	 */
	public MemoPlusPoiOverlay(Activity activity, MapView mapView) {
		super(activity, mapView);
		this.activity = activity;
		this.mapView = mapView;

		if (popView == null) {
			popView = activity.getLayoutInflater().inflate(R.layout.popbubble,
					null);
			mapView.addView(popView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.BOTTOM_CENTER));
		}

		popView.setVisibility(View.GONE);
	}

	@Override
	protected boolean onTap(int index) {
		// getPoi(index) returns the search result behind the tapped marker; its name, address and
		// E6 coordinates are copied into the broadcast entity.
		AppUtils.log(Log.VERBOSE, "Map", "Tab index:" + index);

		Intent intent = new Intent(
				"com.allenex.memoplus.intent.action.LOCATION_SELECTED");
		PoiEntity poiEntity = new PoiEntity();
		poiEntity.name = getPoi(index).name;
		poiEntity.address = getPoi(index).address;
		poiEntity.latitudeE6 = getPoi(index).pt.getLatitudeE6();
		poiEntity.longitudeE6 = getPoi(index).pt.getLongitudeE6();

		intent.putExtra("POI", poiEntity);
		intent.putExtra("ACTION", 1);

		activity.sendBroadcast(intent);

		// Returning true reports the tap as handled.
		return true;
	}

	/**
	 * 显示POI信息
	 * 
	 * @param poiInfo
	 */
	public void showPoiInfo(final MKPoiInfo poiInfo) {

		// The bubble is re-anchored at the POI's point, bottom centre, with 50 px bottom padding.
		popView.setLayoutParams(new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, poiInfo.pt,
				MapView.LayoutParams.BOTTOM_CENTER));
		popView.setPadding(0, 0, 0, 50);
		popView.setVisibility(View.VISIBLE);

		locationNameTv = (TextView) popView.findViewById(R.id.locationNameTv);
		locationNameTv.setText(poiInfo.name);
		locationAddressTv = (TextView) popView
				.findViewById(R.id.locationAddressTv);
		locationAddressTv.setText(poiInfo.address);

		popBubbleArea = (LinearLayout) popView
				.findViewById(R.id.popBubbleArea);
		// The listener captures the final poiInfo parameter. Each call replaces the listener, so a
		// click reports the POI from the latest showPoiInfo call.
		popBubbleArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						"com.allenex.memoplus.intent.action.LOCATION_SELECTED");
				PoiEntity poiEntity = new PoiEntity();
				poiEntity.name = poiInfo.name;
				poiEntity.address = poiInfo.address;
				poiEntity.latitudeE6 = poiInfo.pt.getLatitudeE6();
				poiEntity.longitudeE6 = poiInfo.pt.getLongitudeE6();

				intent.putExtra("POI", poiEntity);
				intent.putExtra("ACTION", 0);

				activity.sendBroadcast(intent);

			}
		});
	}

	/**
	 * Only hides the bubble; the overlay's markers stay on the map.
	 */
	public void hidePoiInfo() {
		if (popView.getVisibility() == View.VISIBLE) {
			popView.setVisibility(View.GONE);
		}
	}

}
