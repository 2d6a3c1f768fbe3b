/*
 * Lets the user pick a map location and a trigger radius, then returns them to the calling screen
 * as the activity result. Tapping the map places one marker whose address is filled in by reverse
 * geocoding. A keyword search shows its results on an overlay and opens a result list screen.
 * Other screens reply through a broadcast, whose ACTION extra becomes a Handler message that
 * selects a point, shows a popup or loads another result page. Selecting a point freezes the map
 * and draws a circle whose radius follows a seek bar. The shared flags pickSearchFlag and
 * citySettingFlag tell the one search listener which request a geocode reply belongs to.
 */
package com.allenex.memoplus.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.allenex.memoplus.R;
import com.allenex.memoplus.application.MemoPlusApp;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.PoiEntity;
import com.allenex.memoplus.service.LocationService;
import com.allenex.memoplus.ui.custom.LocationCitySetDialog;
import com.allenex.memoplus.ui.custom.MapCircleView;
import com.allenex.memoplus.ui.custom.MapOverlayItem;
import com.allenex.memoplus.ui.custom.MemoPlusPoiOverlay;
import com.allenex.memoplus.ui.custom.MemoPlusProgressDialog;
import com.allenex.memoplus.ui.custom.SingleSelectDialog;

import java.io.File;
import java.util.ArrayList;

public class LocationChooseActivity extends MapActivity {
	private MemoPlusApp app;

	/**
	 * Screen pixel of the selected point, set by initCircleView; it stays null until a point is
	 * selected, so seek bar moves before then change nothing.
	 */
	private Point centerPoint;
	/**
	 * Page count and page index of the last POI result, passed on to the result list screen.
	 */
	private int maxPageNum;
	private int curPageIndex;
	/**
	 * Used at start and again when the confirm view opens, so the pixel scale computed right after
	 * is for a known zoom.
	 */
	private static final int defalutZoomLevel = 15;

	private EditText searchEdt;
	private Button searchBtn;

	private Button searchListBtn;

	private Button confirmBtn, cancelBtn;

	private LinearLayout searchView;
	private FrameLayout confirmView;
	private MapCircleView circleView;
	private TextView radiusTv;
	private SeekBar radiusSeekBar;
	public MapView mapView;
	private MapController mapController;
	private CheckBox saveChk;
	private Button reduceButton;
	private Button magnifyButton;
	private MemoPlusPoiOverlay poioverlay;
	private TextView locationNameTv;
	private TextView locationAddressTv;
	public View popView;

	private MKSearch mSearch = null;
	private PoiEntity selectedPoi = null;
	private MemoPlusProgressDialog progressDialog;

	/**
	 * PoiEntity copies of the last result page, kept in an ArrayList so the whole list can be put
	 * into a Bundle as Serializable; it is reused and cleared on each result.
	 */
	private ArrayList<Object> searchResultList;
	private ArrayList<MKPoiInfo> displayPoiList;
	/**
	 * Added to the seek bar progress, so the radius runs from 100 m at progress 0 to 1500 m at the
	 * maximum of 1400.
	 */
	private static final int MIN_RADIUS = 100;
	private TextView defualtCity;
	private ImageView defaultImageView;
	private View defaultCityDivider;
	private View defaultCityHead;
	private boolean searchFlag = false;
	/**
	 * Set just before a geocode started from the city dialog, so the reply can close or update
	 * that dialog.
	 */
	private boolean citySettingFlag = false;
	/**
	 * True while a reverse geocode for the tap marker is pending; onGetAddrResult uses it to send
	 * the reply to pickOverlay instead of the default-city path.
	 */
	private boolean pickSearchFlag = false;
	private boolean isPopShown = false;
	private LocationCitySetDialog cityDialog;
	private BMapManager mBMapMan = null;
	/**
	 * Marker at the last tapped or preset point; onTap and showPoiInfo remove it before any other
	 * is shown, so at most one is on the map.
	 */
	private MapOverlayItem pickOverlay;
	/**
	 * SharedPreferences keys, in the "memoplus" file, for the default city name and its E6
	 * coordinates.
	 */
	private static final String DEFUALTCITYNAME = "DEFUALTNAME";
	private static final String DEFUALTLLATITUDE = "DEFUALTLLATITUDE";
	private static final String DEFUALTLONGITUDE = "DEFUALTLONGITUDE";

	/**
	 * Values of the ACTION broadcast extra; the handler acts on the first three, and any other
	 * value does nothing.
	 */
	public static final int MSG_POI_SELECTED = 0;
	public static final int MSG_POI_INFO = 1;
	public static final int MSG_POI_PAGE = 2;
	public static final int MSG_CITY_SELECTED = 3;

	/**
	 * Pixels for 1000 meters at the selected latitude (see initCircleView), so callers divide
	 * meters by 1000 before multiplying.
	 */
	private float pxInOneMeter;

	/**
	 * Handles map taps: each tap replaces the pick marker with a placeholder popup and asks for
	 * the address of the tapped point.
	 */
	class MapOverlay extends Overlay {
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			super.onTap(p, mapView);
			Drawable marker = getResources().getDrawable(
					R.drawable.trigger_img_label);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());
			MKPoiInfo poiInfo = new MKPoiInfo();
			poiInfo.name = "";
			// Placeholder text shown until onGetAddrResult passes the real address to modAddress.
			poiInfo.address = "正在获取地址...";
			poiInfo.pt = p;
			if (pickOverlay != null) {
				pickOverlay.hidePoiInfo();
				mapView.getOverlays().remove(pickOverlay);
			}
			pickOverlay = new MapOverlayItem(marker, LocationChooseActivity.this, mapView, poiInfo);
			pickOverlay.showPoiInfo(poiInfo, false);
			isPopShown = true;
			mapView.getOverlays().add(pickOverlay);
			// The flag must be set before reverseGeocode so that the reply is routed to this
			// marker.
			pickSearchFlag = true;
			mSearch.reverseGeocode(p);
			// isPopShown was just set, so a search result popup is hidden whenever the search
			// overlay exists.
			if(isPopShown && poioverlay != null){
				poioverlay.hidePoiInfo();
			}
			return true;
		}  
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The map manager is started before initMapActivity, and intializeSearch runs before
		// intializeMap, because intializeMap may simulate a tap that calls mSearch.reverseGeocode.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationchoose);

		app = (MemoPlusApp) this.getApplication();
		mBMapMan = new BMapManager(LocationChooseActivity.this);
		mBMapMan.init(app.mStrKey, new MemoPlusApp.MyGeneralListener());
		mBMapMan.start();
		this.registerReceiver(locationSelectedReceiver, new IntentFilter("com.allenex.memoplus.intent.action.LOCATION_SELECTED"));
		super.initMapActivity(mBMapMan);

		progressDialog = new MemoPlusProgressDialog(this, "正在搜索...");
		radiusTv = (TextView) findViewById(R.id.radiusTv);
		searchView = (LinearLayout) findViewById(R.id.searchView);
		confirmView = (FrameLayout) findViewById(R.id.confirmView);
		circleView = (MapCircleView) findViewById(R.id.circleView);
		saveChk = (CheckBox) findViewById(R.id.saveChk);

		radiusSeekBar = (SeekBar) findViewById(R.id.radiusSeekBar);
		radiusSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (centerPoint != null) {
							// Example: progress 700 gives 800 m, so the radius is 0.8 times
							// pxInOneMeter, drawn around centerPoint.
							circleView
									.setRadius(((progress + MIN_RADIUS) / 1000f)
											* pxInOneMeter);
							circleView.setXY(centerPoint.x, centerPoint.y);
							circleView.invalidate();
							radiusTv.setText("半径：" + (progress + MIN_RADIUS)
									+ "米");
						}
					}
				});

		searchEdt = (EditText) findViewById(R.id.searchEdt);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String keyWord = searchEdt.getText().toString();
				if (searchEdt.getText().length() == 0) {
					FrameUtil.ShowNotification(LocationChooseActivity.this, "请输入搜索地点关键字!");
				} else {
					AppUtils.log(Log.VERBOSE, "TEST", "Start poi search!");
					// Searches with an empty city; if the reply has no POIs but a list of cities,
					// onGetPoiResult lets the user pick one and repeats the search there.
					mSearch.poiSearchInCity("", keyWord);
					progressDialog.show();
				}
			}
		});

		searchListBtn = (Button) findViewById(R.id.searchListBtn);
		searchListBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list only exists after a successful search, so the button reopens the last
				// page of results.
				if (searchResultList == null || searchResultList.size() == 0) {
					FrameUtil.ShowNotification(LocationChooseActivity.this, "当前还没有搜索结果!");
				} else {
					AppUtils.log(Log.VERBOSE, "Map", "Start location search activity!");
					Intent intent = new Intent(LocationChooseActivity.this,LocationSearchResultActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("KEY", searchEdt.getText().toString());
					bundle.putSerializable("POI",   searchResultList);
					bundle.putInt("PAGE_MAX", maxPageNum);
					bundle.putInt("PAGE_CUR", curPageIndex);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}

		});
		confirmBtn = (Button) findViewById(R.id.nextBtn);
		// Returns the point chosen in showConfirmView, the radius in meters (progress plus 100)
		// and the save choice to the caller.
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocationChooseActivity.this, TaskTriggerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("POI", selectedPoi);
				bundle.putInt("RADIUS", radiusSeekBar.getProgress() + MIN_RADIUS);
				bundle.putBoolean("SAVE", saveChk.isChecked());
				intent.putExtras(bundle);
				LocationChooseActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		// Leaves the confirm view; showConfirmView cleared all overlays, so a new tap overlay is
		// added to make map taps work again.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setVisibility(View.VISIBLE);
				confirmView.setVisibility(View.GONE);
				circleView.setVisibility(View.GONE);
				mapView.setBuiltInZoomControls(true);
				mapView.setClickable(true);
				mapView.setEnabled(true);
				mapView.getOverlays().add(new MapOverlay());
			}
		});

		defualtCity = (TextView) findViewById(R.id.default_city);
		defaultImageView = (ImageView) findViewById(R.id.default_city_btn);
		defaultImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCitySettingDialog();
			}
		});
		defaultCityDivider = findViewById(R.id.default_city_divider);

		intializeSearch(mBMapMan);
		intializeMap();
	}

	@Override
	protected void onDestroy() {
		mapView.destroyDrawingCache();
		if (mBMapMan != null) {
			mBMapMan.stop();
			mBMapMan.destroy();
			mBMapMan = null;
		}        
		super.onDestroy();
		this.unregisterReceiver(this.locationSelectedReceiver);
		File file = new File(this.getFilesDir().getAbsolutePath() + "/Grid.ca");
		file.delete();
		file = new File(this.getFilesDir().getAbsolutePath() + "/loc.dat");
		file.delete();
	}

	/**
	 * One listener handles every reply from the search object: address lookups, POI searches and
	 * empty route callbacks.
	 */
	private void intializeSearch(BMapManager mBMapMan) {
		mSearch = new MKSearch();
		mSearch.init(mBMapMan, new MKSearchListener() {
			// Both the tap reverse geocode and the city geocode arrive here; pickSearchFlag picks
			// which path runs.
			public void onGetAddrResult(MKAddrInfo res, int error) {
				if (pickSearchFlag && res != null) {
					MKPoiInfo poiInfo;
					if (res.poiList != null) {
						// When the reply lists nearby POIs, the first one names the marker;
						// otherwise a POI is built from the plain address with the name "未知".
						poiInfo = res.poiList.get(0);
					} else {
						poiInfo = new MKPoiInfo();
						poiInfo.address = res.strAddr;
						poiInfo.name = "未知";
						poiInfo.pt = res.geoPt;
					}
					pickOverlay.modAddress(poiInfo);
					pickSearchFlag = false;
				} else if (pickSearchFlag) {
					// A failed tap lookup only clears the flag, so the marker keeps its
					// placeholder text.
					pickSearchFlag = false;
				} else {
					// City lookup: the city component is preferred over the full address, and the
					// name with its E6 coordinates is saved so intializeMap can reuse it on a
					// later start.
					if (res != null) {
						String strAddr;
						if (res.addressComponents == null) {
							strAddr = res.strAddr;
						} else {
							strAddr = res.addressComponents.city;
						}
						GeoPoint geoPoint = res.geoPt;
						defaultCityDivider.setVisibility(View.VISIBLE);
						defualtCity.setText(strAddr);
						SharedPreferences.Editor editor = getSharedPreferences(
								"memoplus", MODE_PRIVATE).edit();
						editor.putString(DEFUALTCITYNAME, strAddr);
						editor.putInt(DEFUALTLLATITUDE,
								geoPoint.getLatitudeE6());
						editor.putInt(DEFUALTLONGITUDE,
								geoPoint.getLongitudeE6());
						editor.commit();
					}
					// On success the city dialog is closed; on failure it stays open and shows an
					// error so the user can retry.
					if (citySettingFlag && cityDialog != null) {
						citySettingFlag = false;
						if (res != null) {
							cityDialog.cancel();
							cityDialog = null;
						} else {
							cityDialog.searchFailed("输入城市名错误，请重新输入！");
						}
					}

					if (res == null) {
						AppUtils.log(Log.VERBOSE, "TEST", "Can not find city!");
					} else {
						AppUtils.log(Log.VERBOSE, "TEST", res.geoPt.getLatitudeE6()+"/"+res.geoPt.getLongitudeE6());
						mapController.animateTo(res.geoPt);
					}
				}
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				// The progress dialog shown by the search button is closed first, whatever the
				// outcome.
				progressDialog.cancel();
				if (error == 0 && res != null) {
					AppUtils.log(Log.VERBOSE, "TEST", "Get poi search result!");
					if (res.getCurrentNumPois() > 0) {
						// The map animates to the first POI; the runnable then copies the page and
						// opens the result list, while the overlay below is updated at once.
						mapController.animateTo(new GeoPoint(res.getAllPoi()
								.get(0).pt.getLatitudeE6(), res.getAllPoi()
								.get(0).pt.getLongitudeE6()),
								new Runnable() {
									@Override
									public void run() {
										if (searchResultList == null) {
											searchResultList = new ArrayList<Object>();
										} else {
											searchResultList.clear();
										}
										if (displayPoiList == null) {
											displayPoiList = new ArrayList<MKPoiInfo>();
										} else {
											displayPoiList.clear();
										}
										displayPoiList.addAll(res.getAllPoi());
										// Each MKPoiInfo is copied into a PoiEntity with its E6
										// coordinates so the list can travel in a Bundle.
										for (MKPoiInfo poiInfo : displayPoiList) {
											PoiEntity poiEntity = new PoiEntity();
											poiEntity.name = poiInfo.name;
											poiEntity.address = poiInfo.address;
											poiEntity.latitudeE6 = poiInfo.pt
													.getLatitudeE6();
											poiEntity.longitudeE6 = poiInfo.pt
													.getLongitudeE6();
											searchResultList.add(poiEntity);
										}
										maxPageNum = res.getNumPages();
										curPageIndex = res.getPageIndex();
										AppUtils.log(Log.VERBOSE,
												"Map",
												"Start location search activity!");
										Intent intent = new Intent(
												LocationChooseActivity.this,
												LocationSearchResultActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("KEY", searchEdt
												.getText().toString());
										bundle.putSerializable("POI",
												searchResultList);
										bundle.putInt("PAGE_MAX", maxPageNum);
										bundle.putInt("PAGE_CUR", curPageIndex);
										intent.putExtras(bundle);
										startActivity(intent);
									}
								});
						
						// Removing before adding keeps the search overlay in the overlay list only
						// once.
						mapView.getOverlays().remove(poioverlay);
						poioverlay.setData(res.getAllPoi());
						mapView.getOverlays().add(poioverlay);
					
						searchFlag = true;
					} else if (res.getCityListNum() > 0) {
						ArrayList<String> list = new ArrayList<String>();
						for (int i = 0; i < res.getCityListNum(); i++) {
							list.add(res.getCityListInfo(i).city);
						}
						SingleSelectDialog dialog = new SingleSelectDialog(
								LocationChooseActivity.this, list);
						dialog.setOnSelectedListener(new SingleSelectDialog.OnSelectedListener() {
							@Override
							public void onSelected(int which) {
								mSearch.poiSearchInCity(list.get(which),
										searchEdt.getText().toString());
							}
						});
						dialog.show();
					}
				} else {
					Toast.makeText(LocationChooseActivity.this, "抱歉，未找到结果",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {

			}

		});
	}

	/**
	 * Uses custom zoom buttons instead of the built-in controls. The start point is the POI passed
	 * by the caller, else the current location, else the saved default city, else the city dialog;
	 * in the first two cases a simulated tap places the marker.
	 */
	private void intializeMap() {
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(false);
		mapController = mapView.getController();
		mapController.setZoom(defalutZoomLevel);

		reduceButton = (Button) this.findViewById(R.id.map_reduce);
		magnifyButton = (Button) this.findViewById(R.id.map_magnify);

		reduceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapController.zoomOut();
			}
		});
		magnifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapController.zoomIn();
			}
		});
		poioverlay = new MemoPlusPoiOverlay(this, mapView);
		MapOverlay k = new MapOverlay(); // 创建一个overlay
		mapView.getOverlays().add(k); // 添加overlay

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.getSerializable("POI") != null) {
			PoiEntity poiEntity = (PoiEntity) bundle.getSerializable("POI");
			GeoPoint point = new GeoPoint(poiEntity.latitudeE6, poiEntity.longitudeE6);
			mapController.animateTo(point);
			k.onTap(point, mapView);
		} else {
			GeoPoint point = LocationService.getCurrentGeoPoint();
			SharedPreferences settings = getSharedPreferences("memoplus",
					MODE_PRIVATE);
			String name = settings.getString(DEFUALTCITYNAME, null);
			if (point != null) {
				AppUtils.log(Log.VERBOSE, "Map","Init map:"+point.getLatitudeE6()+"/"+point.getLongitudeE6());
				mapController.animateTo(point);
				k.onTap(point, mapView);
			} else {
				int lantitude = settings.getInt(DEFUALTLLATITUDE, 0);
				int longitude = settings.getInt(DEFUALTLONGITUDE, 0);
				// Zero is the getInt default, so a missing or zero coordinate counts as not saved
				// and the city dialog opens instead.
				if (name != null && lantitude != 0 && longitude != 0) {
					defaultCityDivider.setVisibility(View.VISIBLE);
					defualtCity.setText(name);
					GeoPoint defaultPoint = new GeoPoint(lantitude, longitude);
					mapController.animateTo(defaultPoint);
				} else {
					showCitySettingDialog();
				}
			}
		}
	}

	private void showCitySettingDialog() {
		cityDialog = new LocationCitySetDialog(LocationChooseActivity.this,
				new LocationCitySetDialog.OnSearchListener() {
					@Override
					public void onSearch(String key) {
						citySettingFlag = true;
						// The entered text is used both as the address and as the city of the
						// geocode request; the reply goes to onGetAddrResult with citySettingFlag
						// set.
						mSearch.geocode(key, key);
					}
				});
		cityDialog.show();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * metersToEquatorPixels gives pixels at the equator; dividing by cos(latitude) scales that up,
	 * e.g. at 60 degrees cos is 0.5, so the pixel count doubles.
	 */
	private static float metersToRadius(float meters, MapView map,
			double latitude) {
		return (float) (map.getProjection().metersToEquatorPixels(meters) / (Math
				.cos(Math.toRadians(latitude))));
	}

	/**
	 * Hides both popups, removes every overlay and turns off map input, so the circle stays over a
	 * fixed point while the radius is chosen.
	 */
	private void showConfirmView(Message msg) {
		Bundle bundle = msg.getData();
		poioverlay.hidePoiInfo();
		if(pickOverlay != null){
			pickOverlay.hidePoiInfo();
		}
		mapView.getOverlays().clear();
		searchView.setVisibility(View.GONE);
		confirmView.setVisibility(View.VISIBLE);
		mapController.setZoom(defalutZoomLevel);
		
		mapView.setBuiltInZoomControls(false);
		mapView.setClickable(false);
		mapView.setEnabled(false);
		mapView.setFocusable(false);
		mapView.setFocusableInTouchMode(false);
		mapView.setSelected(false);
		mapView.setPressed(false);
		mapView.clearFocus();

		selectedPoi = (PoiEntity) bundle.getSerializable("POI");
		MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(this);
		// A point already stored in the database cannot be saved again, so the box is disabled and
		// unchecked; otherwise it is enabled and keeps its last state.
		boolean isExists = dbHelper.isLocationExists(selectedPoi.latitudeE6, selectedPoi.longitudeE6);
		if (isExists) {
			saveChk.setEnabled(false);
			saveChk.setClickable(false);
			saveChk.setChecked(false);
		} else {
			saveChk.setEnabled(true);
			saveChk.setClickable(true);
		}
		GeoPoint geoPoint = new GeoPoint(selectedPoi.latitudeE6,	selectedPoi.longitudeE6);
		// The map is centered before initCircleView turns the point into screen pixels.
		mapController.setCenter(geoPoint);
		initCircleView(geoPoint);
		AppUtils.log(Log.VERBOSE, "Map","Latitude:" + selectedPoi.latitudeE6+ " Longitude:" + selectedPoi.longitudeE6 + " center latitude:" + mapView.getMapCenter().getLatitudeE6() 
				+ " center longitude:" + mapView.getMapCenter().getLongitudeE6());
	}

	/**
	 * Shows the popup for a point chosen in the result list on the search overlay, after removing
	 * the tap marker.
	 */
	private void showPoiInfo(Message msg) {
		isPopShown = true;
		if(pickOverlay != null){
			pickOverlay.hidePoiInfo();
			mapView.getOverlays().remove(pickOverlay);
		}
		Bundle bundle = msg.getData();
		PoiEntity poiEntity = (PoiEntity) bundle.getSerializable("POI");
		MKPoiInfo poiInfo = new MKPoiInfo();
		poiInfo.name = poiEntity.name;
		poiInfo.address = poiEntity.address;
		poiInfo.pt = new GeoPoint(poiEntity.latitudeE6, poiEntity.longitudeE6);
		poioverlay.showPoiInfo(poiInfo);
	}

	/**
	 * Asks for another result page; the reply comes back to onGetPoiResult, which reopens the
	 * result list with the new page.
	 */
	private void goToPoiPage(Message msg) {
		Bundle bundle = msg.getData();
		mSearch.goToPoiPage(bundle.getInt("PAGE"));
	}

	private void initCircleView(GeoPoint geoPoint) {
		Point point = new Point();
		mapView.getProjection().toPixels(geoPoint, point);
		centerPoint = point;

		// E6 latitude divided by 1E6 gives degrees for the cosine scaling.
		pxInOneMeter = metersToRadius(1000, mapView, geoPoint.getLatitudeE6()
				/ 1E6);

		// Max 1400 with the 100 m minimum gives 100 to 1500 m; the start value 700 gives 800 m,
		// matching the label text.
		radiusSeekBar.setMax(1400);
		radiusSeekBar.setProgress(1400 / 2);
		radiusTv.setText("半径：" + (700 + MIN_RADIUS) + "米");
		circleView.setRadius((((1400 / 2) + MIN_RADIUS) / 1000f) * pxInOneMeter);
		circleView.setXY(point.x, point.y);
		circleView.invalidate();

		circleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Dispatches broadcast replies by message code; each message carries the broadcast extras,
	 * such as POI or PAGE.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_POI_SELECTED:
				showConfirmView(msg);
				break;
			case MSG_POI_INFO:
				showPoiInfo(msg);
				break;
			case MSG_POI_PAGE:
				goToPoiPage(msg);
				break;
			}
		}
	};
	
	private BroadcastReceiver locationSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The ACTION extra becomes the message code; when it is missing, 0xFF matches no case
			// and the message is ignored.
			Message msg = new Message();
			Bundle bundle = intent.getExtras();
			msg.setData(bundle);
			msg.what = intent.getIntExtra("ACTION", 0xFF);
			AppUtils.log(Log.VERBOSE, "Map", "Broadcast received! Message:" + msg.what);
			handler.sendMessage(msg);
		}
	};
}
