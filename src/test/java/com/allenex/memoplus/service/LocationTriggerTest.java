package com.allenex.memoplus.service;

import static com.allenex.memoplus.ui.ScreenTestSupport.call;
import static com.allenex.memoplus.ui.ScreenTestSupport.idle;
import static com.allenex.memoplus.ui.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.fire.NotificationSelfFireEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.entity.trigger.LocationEnterTriggerEntity;
import com.allenex.memoplus.entity.trigger.LocationExitTriggerEntity;
import com.allenex.memoplus.ui.ScreenTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * The location trigger: a running task made as the wizard makes it, the device position moved
 * through Robolectric's LocationManager (which the Baidu location stand-in reads), LocationService
 * deciding from distance and radius, and the task's fires run by ActionService.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTriggerTest extends ScreenTestSupport {
	/** The place: 39.5 N 116.25 E. */
	private static final int LAT = 39500000, LON = 116250000;
	/** Metres of one degree of latitude, on AppUtils.GetDistance's earth. */
	private static final double DEGREE = 6371000 * Math.PI / 180;
	private static int accounts;
	private Application app;
	private long elapsed;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		forgetLocationService(app);
		logIn(app);
	}

	@Test
	public void enteringThePlaceRunsTheTaskWithPlaceAndRange() throws Exception {
		int id = createTask(app, init(new LocationEnterTriggerEntity(), 1), LAT, LON, 300, "公司").taskId;
		moveTo(1000, 0);
		assertNull(firedTasks());
		moveTo(100, 0);
		List<TaskEntity> fired = firedTasks();
		assertEquals(1, fired.size());
		assertEquals(id, fired.get(0).taskId);
		assertEquals("已到达 公司 范围300米", run(fired));
	}

	@Test
	public void leavingThePlaceRunsTheTaskWithPlaceAndRange() throws Exception {
		int id = createTask(app, init(new LocationExitTriggerEntity(), 0), LAT, LON, 300, "公司").taskId;
		moveTo(100, 0);
		assertNull(firedTasks());
		moveTo(1000, 0);
		List<TaskEntity> fired = firedTasks();
		assertEquals(id, fired.get(0).taskId);
		assertEquals("已离开 公司 范围300米", run(fired));
	}

	@Test
	public void movingWithoutCrossingRunsNothing() throws Exception {
		createTask(app, init(new LocationEnterTriggerEntity(), 1), LAT, LON, 300, "公司");
		moveTo(2000, 0);
		moveTo(1000, 0);
		moveTo(400, 0);
		assertNull(firedTasks());
	}

	@Test
	public void insideIsCloserThanTheRadiusPlusTheFixAccuracy() throws Exception {
		createTask(app, init(new LocationEnterTriggerEntity(), 1), LAT, LON, 300, "公司");
		moveTo(310, 0);
		assertNull(firedTasks());
		moveTo(310, 20);
		assertEquals(1, firedTasks().size());
	}

	// ---- helpers ----

	private static <T extends TriggerEntity> T init(T trigger, int index) {
		trigger.init(RuntimeEnvironment.getApplication(), index);
		return trigger;
	}

	/**
	 * LocationService keeps its client (bound to the application that made it) and position in
	 * statics: stop it and forget them, so this test's application and LocationManager are used.
	 */
	public static void forgetLocationService(Context app) throws Exception {
		LocationService.instance(app).stopLocationService();
		for (String name : new String[] { "mLocationClient", "curGeoPoint" }) {
			Field f = LocationService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** A new account, logged in as the log-in leaves the app: its limit_id in Constants. */
	public static String logIn(Context app) throws Exception {
		String email = "place" + (++accounts) + "-" + System.nanoTime() + "@example.com";
		JSONObject reply = new JSONObject(call("/memo_v3/register?email=" + email + "&pw=secret"));
		Constants.LIMITID.set(reply.getJSONObject("data").getInt("limit_id"));
		return email;
	}

	/**
	 * A running task "place → notify me", made as the wizard makes it: the location form's values
	 * into the trigger, the trigger's content template (plus the range tag) into the fire, then
	 * task_create on the backend, stored by TaskManager and armed.
	 */
	public static TaskEntity createTask(Context app, TriggerEntity trigger, int lat, int lon, int radius, String name) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("LONGITUDE", lon);
		form.put("LATITUDE", lat);
		form.put("RADIUS", radius);
		form.put("NAME", name);
		trigger.prepare(form);
		NotificationSelfFireEntity fire = new NotificationSelfFireEntity();
		fire.init(app, 0);
		Map<String, Object> fireForm = new HashMap<String, Object>();
		fireForm.put("CONTENT", ContentTemplateManager.getContentTemplateManager(app).getContentEntity(trigger.tag).content
				+ " 范围(>range<)");
		fireForm.put("TITLE", "(>subject<)");
		fireForm.put("VIBER", false);
		fireForm.put("REPEAT", false);
		fire.prepare(fireForm);
		final TaskEntity task = TaskManager.getTaskManager(app).createNewTask();
		task.addTrigger(trigger);
		task.addFire(fire);
		task.title = trigger.showTitle + " > " + fire.showTitle;
		task.status = 1;
		createOnBackend(task);
		List<TaskEntity> list = new ArrayList<TaskEntity>();
		list.add(task);
		TaskManager.getTaskManager(app).saveTask(list);
		task.execute(app);
		return task;
	}

	/** The device reports a GPS fix metres north of the place, with that accuracy. */
	private void moveTo(double metres, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT / 1e6 + metres / DEGREE);
		fix.setLongitude(LON / 1e6);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		// readings come at the stand-in's 60 s interval
		fix.setElapsedRealtimeNanos(elapsed += 60000000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	/** The tasks LocationService handed to ActionService since the last call, or null. */
	private List<TaskEntity> firedTasks() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (ActionService.class.getName().equals(i.getComponent().getClassName())) {
				return (List<TaskEntity>) i.getSerializableExtra("TASK_LIST");
			}
		}
		return null;
	}

	/** Runs the tasks' fires in ActionService; returns the text of the notification shown. */
	private String run(List<TaskEntity> tasks) {
		Intent intent = new Intent(app, ActionService.class).putExtra("TASK_LIST", new ArrayList<TaskEntity>(tasks));
		Robolectric.buildService(ActionService.class, intent).create().startCommand(0, 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		return String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
