/*
 * Tests the location trigger form's place picker against the map screen and the stub backend.
 * Before each test the device gets a fixed GPS fix and the location service is started. One test
 * searches a keyword in a chosen city, pages the results, picks a place from its bubble, sets its
 * radius and saves it, then picks it again from the saved list. The other taps the map and expects
 * the tapped point back with the default radius. The helpers start the form for a trigger entity,
 * catch the map screen it starts for request 0, and hand the map's result back to the form, which
 * puts the place into the entity's params.
 */
package com.allenex.memoplus.ui.activity;

import static com.allenex.memoplus.ui.ScreenTestSupport.click;
import static com.allenex.memoplus.ui.ScreenTestSupport.follow;
import static com.allenex.memoplus.ui.ScreenTestSupport.idle;
import static com.allenex.memoplus.ui.ScreenTestSupport.prefs;
import static com.allenex.memoplus.ui.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.data.PoiEntity;
import com.allenex.memoplus.entity.trigger.LocationEnterTriggerEntity;
import com.allenex.memoplus.entity.trigger.LocationExitTriggerEntity;
import com.allenex.memoplus.http.LoginUploader;
import com.allenex.memoplus.service.LocationService;
import com.allenex.memoplus.service.LocationTriggerTest;
import com.allenex.memoplus.ui.ScreenTestSupport;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The location form's place: picked on the map (a keyword searched in the chosen city, paged,
 * one place shown and picked; or a tap on the map), with its radius and optionally saved, or
 * picked from the saved places.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationChooseTest extends ScreenTestSupport {
	/** Where the device is: 39.5 N 116.25 E. */
	private static final int LAT = 39500000, LON = 116250000;
	/**
	 * The Robolectric application, set fresh in setUp for each test.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs().edit().putBoolean("instruction_8", false).commit();
		// the device's position is known, and the location service started as the app starts it
		LocationTriggerTest.forgetLocationService(app);
		// The fix is in degrees, so the E6 constants are divided by a million: 39500000 / 1e6 =
		// 39.5.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT / 1e6);
		fix.setLongitude(LON / 1e6);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The service is handed its context before it is started, the same order as at app start.
		LocationService.instance(app).setContext(app);
		LocationService.instance(app).startLocationService(app);
	}

	@Test
	public void aSearchedPlaceIsPickedWithItsRadiusAndSaved() throws Exception {
		// The email of the logged-in user; it is needed later to log in again and read back the
		// saved places.
		String email = LocationTriggerTest.logIn(app);
		LocationEnterTriggerEntity entity = init(new LocationEnterTriggerEntity(), 1);
		TriggerSettingActivity form = form(entity);
		ShadowActivity.IntentForResult choose = openMap(form);
		LocationChooseActivity map = Robolectric.buildActivity(LocationChooseActivity.class, choose.intent).setup().get();

		click(map.findViewById(R.id.default_city_btn));
		Dialog city = ShadowDialog.getLatestDialog();
		((EditText) city.findViewById(R.id.searchEdt)).setText("北京");
		click(city.findViewById(R.id.search));
		// Searching in the city dialog both closes it and shows the city on the map screen.
		assertFalse(city.isShowing());
		assertEquals("北京", text(map, R.id.default_city));

		((EditText) map.findViewById(R.id.searchEdt)).setText("咖啡");
		click(map.findViewById(R.id.searchBtn));
		// Each search or page opens a new results screen, which follow picks up from the map
		// screen's started intents.
		LocationSearchResultActivity results = follow(map, LocationSearchResultActivity.class);
		ListView list = (ListView) results.findViewById(R.id.searchListView);
		assertEquals("咖啡 1", row(list, 0, R.id.locationNameTv));
		// A page holds ten results at positions 0 to 9, so position 10 is the footer row with the
		// next-page button; pressing it closes this results screen and starts a new one at result
		// 11.
		click(list.getAdapter().getView(10, null, list).findViewById(R.id.pageNextBtn));
		assertTrue(results.isFinishing());
		results = follow(map, LocationSearchResultActivity.class);
		list = (ListView) results.findViewById(R.id.searchListView);
		assertEquals("咖啡 11", row(list, 0, R.id.locationNameTv));
		// Position 1 on the second page is the twelfth result; idling afterwards lets the map show
		// its bubble.
		list.performItemClick(null, 1, 1);
		idle();

		View bubble = shownBubble(map);
		assertEquals("咖啡 12", ((TextView) bubble.findViewById(R.id.locationNameTv)).getText().toString());
		click(bubble.findViewById(R.id.popBubbleArea));
		assertEquals(View.VISIBLE, map.findViewById(R.id.confirmView).getVisibility());
		// A new place starts at an 800 m radius; the test expects seek bar progress 400 to show
		// 500 m.
		assertEquals("半径：800米", text(map, R.id.radiusTv));
		((SeekBar) map.findViewById(R.id.radiusSeekBar)).setProgress(400);
		assertEquals("半径：500米", text(map, R.id.radiusTv));
		// The save box is ticked directly, so the confirmed place is also stored on the phone and
		// uploaded.
		map.findViewById(R.id.saveChk).performClick();
		returnPlace(map, form, choose);

		assertEquals("咖啡 12", text(form, R.id.locationBtn));
		assertEquals("您选择的定位半径为500米", text(form, R.id.tipsTv));
		click(form.findViewById(R.id.confirmBtn));
		// The twelfth result sits 12000 micro-degrees north and east of the device, and the radius
		// chosen on the map (500) reaches the entity.
		assertEquals(Arrays.asList(LAT + 12000, LON + 12000, 500, "咖啡 12"), params(entity));
		// saved on the phone and on the backend, whose log-in hands it back
		assertEquals("咖啡 12", new MemoPlusDBHelper(app).queryAlllocation().get(0).name);
		// The upload runs in the background, so the test polls a fresh log-in until its place list
		// holds the saved place.
		waitUntil("the place in log-in's addr_info", () -> placesAtLogIn(email).contains("咖啡 12"));

		// picked again from the saved places, the map shows it under its name
		entity = init(new LocationEnterTriggerEntity(), 1);
		form = form(entity);
		click(form.findViewById(R.id.commonUseBtn));
		Dialog places = ShadowDialog.getLatestDialog();
		ListView saved = (ListView) places.findViewById(R.id.commonLocationList);
		assertEquals(1, saved.getAdapter().getCount());
		assertEquals("咖啡 12", row(saved, 0, R.id.nameTv));
		// Picking a saved place starts the map screen straight away, with no tap on the map
		// button, so startedMap is used instead of openMap.
		saved.performItemClick(null, 0, 0);
		assertFalse(places.isShowing());
		choose = startedMap(form);
		map = Robolectric.buildActivity(LocationChooseActivity.class, choose.intent).setup().get();
		idle();
		bubble = shownBubble(map);
		assertEquals("咖啡 12", ((TextView) bubble.findViewById(R.id.locationNameTv)).getText().toString());
		click(bubble.findViewById(R.id.popBubbleArea));
		returnPlace(map, form, choose);
		click(form.findViewById(R.id.confirmBtn));
		// The radius is back to the 800 m default here, not the 500 m chosen when the place was
		// saved.
		assertEquals(Arrays.asList(LAT + 12000, LON + 12000, 800, "咖啡 12"), params(entity));
	}

	@Test
	public void aTapOnTheMapPicksThatPoint() {
		LocationExitTriggerEntity entity = init(new LocationExitTriggerEntity(), 0);
		TriggerSettingActivity form = form(entity);
		ShadowActivity.IntentForResult choose = openMap(form);
		LocationChooseActivity map = Robolectric.buildActivity(LocationChooseActivity.class, choose.intent).setup().get();

		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// A laid-out map is needed; with no size, the centre-based pixels below would not map to a
		// real point.
		assertTrue(mapView.getWidth() > 0);
		// The tap lands 100 px right of and 50 px above the map's centre.
		int x = mapView.getWidth() / 2 + 100, y = mapView.getHeight() / 2 - 50;
		// The expected point comes from the map's own projection before the touch, so the test
		// does not depend on the map's zoom.
		GeoPoint tapped = mapView.getProjection().fromPixels(x, y);
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		View bubble = shownBubble(map);
		// With no name known for the point, the bubble's address shows its latitude and longitude
		// in degrees, joined by a comma.
		assertEquals(tapped.getLatitudeE6() / 1e6 + "," + tapped.getLongitudeE6() / 1e6,
				((TextView) bubble.findViewById(R.id.locationAddressTv)).getText().toString());
		click(bubble.findViewById(R.id.popBubbleArea));
		returnPlace(map, form, choose);

		click(form.findViewById(R.id.confirmBtn));
		// A tapped point is named 未知 and keeps the 800 m default; the save box was never ticked,
		// so nothing is stored.
		assertEquals(Arrays.asList(tapped.getLatitudeE6(), tapped.getLongitudeE6(), 800, "未知"), params(entity));
		assertEquals(0, new MemoPlusDBHelper(app).queryLocationCount());
	}

	// ---- helpers ----

	private static <T extends TriggerEntity> T init(T trigger, int index) {
		// Prepares the trigger with the application context and the index it is given, and returns
		// the same object so it can be built in one expression.
		trigger.init(RuntimeEnvironment.getApplication(), index);
		return trigger;
	}

	/** The location form, hosted by the wizard's trigger screen. */
	private TriggerSettingActivity form(TriggerEntity entity) {
		// The form reads its trigger from the TRIGGER_ENTITY extra; since the entity passes
		// through the intent, the test checks the params of the object it keeps.
		Intent intent = new Intent(app, TriggerSettingActivity.class).putExtra("TRIGGER_ENTITY", entity);
		return Robolectric.buildActivity(TriggerSettingActivity.class, intent).setup().get();
	}

	/** The form's map button: LocationChooseActivity, started for request 0. */
	private static ShadowActivity.IntentForResult openMap(TriggerSettingActivity form) {
		click(form.findViewById(R.id.locationBtn));
		return startedMap(form);
	}

	/** LocationChooseActivity, which the form has started for request 0. */
	private static ShadowActivity.IntentForResult startedMap(TriggerSettingActivity form) {
		// Takes the next activity the form started for a result and checks that it is the map
		// screen, asked for with request code 0.
		ShadowActivity.IntentForResult choose = ScreenTestSupport.startedForResult(form);
		assertEquals(LocationChooseActivity.class.getName(), choose.intent.getComponent().getClassName());
		assertEquals(0, choose.requestCode);
		return choose;
	}

	/** Confirms the place on the map screen and hands its result to the form's screen. */
	private static void returnPlace(LocationChooseActivity map, Activity form, ShadowActivity.IntentForResult choose) {
		click(map.findViewById(R.id.nextBtn));
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// The map's result intent goes to the form's onActivityResult under the original request,
		// just as the framework would deliver it.
		shadowOf(form).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		idle();
	}

	/** The one place bubble shown on the map. */
	private static View shownBubble(LocationChooseActivity map) {
		// The place bubble is a child view of the map; exactly one child may be visible, and that
		// one is returned.
		ViewGroup mapView = (ViewGroup) map.findViewById(R.id.mapView);
		List<View> shown = new ArrayList<View>();
		for (int i = 0; i < mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i).getVisibility() == View.VISIBLE) {
				shown.add(mapView.getChildAt(i));
			}
		}
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	private static String row(ListView list, int position, int textId) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<Object> params(Entity entity) {
		// The four params in a fixed order (latitude, longitude, radius, name), so one list
		// equality checks them all.
		return Arrays.asList(entity.getParams("LATITUDE"), entity.getParams("LONGITUDE"), entity.getParams("RADIUS"),
				entity.getParams("NAME"));
	}

	/** Logs in with the app's LoginUploader; the names of the places in its addr_info. */
	private List<String> placesAtLogIn(String email) {
		// A one-slot array so the anonymous handler can store the reply that the test thread then
		// reads.
		final Bundle[] reply = new Bundle[1];
		LoginUploader login = new LoginUploader(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		}, app.getString(R.string.ip) + app.getString(R.string.login), "1.0");
		login.setEditTime("0");
		login.setUserName(email);
		login.setPassword("secret");
		login.upload(app);
		// The uploader replies through the main-looper handler, so waitUntil has to run that
		// looper until the bundle arrives.
		waitUntil("log-in", () -> reply[0] != null);
		List<String> names = new ArrayList<String>();
		// The poi_list entry is a serialized ArrayList of PoiEntity; only the names are kept for
		// the contains check.
		for (PoiEntity poi : (ArrayList<PoiEntity>) reply[0].getSerializable("poi_list")) {
			names.add(poi.name);
		}
		return names;
	}
}
