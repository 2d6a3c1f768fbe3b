/*
 * Keeps a list of map markers for selected points of interest and one info bubble view added to
 * the MapView. showPoiInfo adds a marker for a POI unless one already sits at the same
 * coordinates, then calls populate so the base overlay re-reads items through size and createItem.
 * It then shows the bubble anchored at that point. Tapping the bubble broadcasts LOCATION_SELECTED
 * with the stored POI and ACTION 0; modAddress swaps that POI and its texts, and hidePoiInfo hides
 * the bubble.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.PoiEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图上的弹出气泡
 */
public class MapOverlayItem extends ItemizedOverlay<OverlayItem> {
	/**
	 * Backing store for the overlay items, which the base class reads through size() and
	 * createItem().
	 */
	private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	private Drawable marker;
	private Activity activity;
	private MapView mapView;
	private View popView;
	private TextView locationNameTv;
	private TextView locationAddressTv;
	private LinearLayout popBubbleArea;
	private MKPoiInfo poiInfo;

	public MapOverlayItem(Drawable marker, Activity activity, MapView mapView,
			MKPoiInfo poiInfo) {
		// boundCenterBottom sets the marker bounds so the drawable's bottom centre rests on each
		// item's point.
		super(boundCenterBottom(marker));
		this.marker = marker;
		this.activity = activity;
		this.mapView = mapView;
		this.poiInfo = poiInfo;

		if (popView == null) {
			popView = activity.getLayoutInflater().inflate(R.layout.popbubble,
					null);
			// The bubble is added with no geo point and stays hidden until showPoiInfo gives it a
			// position.
			mapView.addView(popView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.BOTTOM_CENTER));
		}

		popView.setVisibility(View.GONE);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		// Titles are drawn first, in blue at 15 px, starting 30 px left of each projected point;
		// super.draw then paints the markers over them.
		for (int index = size() - 1; index >= 0; index--) {
			OverlayItem overLayItem = getItem(index);
			String title = overLayItem.getTitle();

			Point point = projection.toPixels(overLayItem.getPoint(), null);

			Paint paintText = new Paint();
			paintText.setColor(Color.BLUE);
			paintText.setTextSize(15);
			canvas.drawText(title, point.x - 30, point.y, paintText);
		}

		super.draw(canvas, mapView, shadow);
		boundCenterBottom(marker);
	}

	@Override
	protected OverlayItem createItem(int index) {
		return mGeoList.get(index);
	}

	@Override
	public int size() {
		return mGeoList.size();
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
		// A tap shows the info again without moving the map. An item already at the same point
		// is not added to mGeoList again.
		showPoiInfo(poiInfo, false);
		return super.onTap(pt, mapView);
	}

	/**
	 * 显示POI信息
	 * 
	 * @param poiInfo
	 */
	public void showPoiInfo(MKPoiInfo poiInfo, boolean isMoveToCenter) {
		if (isMoveToCenter) {
			mapView.getController().animateTo(poiInfo.pt);
		}
		boolean exists = false;
		for (OverlayItem item : mGeoList) {
			GeoPoint p = item.getPoint();
			if (p.getLatitudeE6() == poiInfo.pt.getLatitudeE6()
					&& p.getLongitudeE6() == poiInfo.pt.getLongitudeE6()) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			// The name serves as both title and snippet; the title is what draw() writes beside
			// the marker.
			mGeoList.add(new OverlayItem((poiInfo.pt), poiInfo.name, poiInfo.name));
		}
		populate();

		popView.setLayoutParams(new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, poiInfo.pt,
				MapView.LayoutParams.BOTTOM_CENTER));
		// The 50 px bottom padding raises the bubble content above its anchor point.
		popView.setPadding(0, 0, 0, 50);
		popView.setVisibility(View.VISIBLE);

		locationNameTv = (TextView) popView.findViewById(R.id.locationNameTv);
		locationNameTv.setText(poiInfo.name);
		locationAddressTv = (TextView) popView
				.findViewById(R.id.locationAddressTv);
		locationAddressTv.setText(poiInfo.address);

		popBubbleArea = (LinearLayout) popView
				.findViewById(R.id.popBubbleArea);
		popBubbleArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						"com.allenex.memoplus.intent.action.LOCATION_SELECTED");
				PoiEntity poiEntity = new PoiEntity();
				// This reads the field, not the parameter. showPoiInfo never assigns this.poiInfo,
				// so the broadcast carries the POI from the constructor or from the last
				// modAddress call.
				poiEntity.name = MapOverlayItem.this.poiInfo.name;
				poiEntity.address = MapOverlayItem.this.poiInfo.address;
				poiEntity.latitudeE6 = MapOverlayItem.this.poiInfo.pt.getLatitudeE6();
				poiEntity.longitudeE6 = MapOverlayItem.this.poiInfo.pt.getLongitudeE6();

				intent.putExtra("POI", poiEntity);
				intent.putExtra("ACTION", 0);

				activity.sendBroadcast(intent);
			}
		});
	}

	public void modAddress(MKPoiInfo poiInfo) {
		// Must follow a showPoiInfo call, since the text views are looked up there.
		this.poiInfo = poiInfo;
		locationNameTv.setText(poiInfo.name);
		locationAddressTv.setText(poiInfo.address);
	}

	public void hidePoiInfo() {
		if (popView.getVisibility() == View.VISIBLE) {
			popView.setVisibility(View.GONE);
		}
	}

}
