package com.allenex.memoplus.service;

import static com.allenex.memoplus.ui.ScreenTestSupport.call;
import static com.allenex.memoplus.ui.ScreenTestSupport.idle;
import static com.allenex.memoplus.ui.ScreenTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.allenex.memoplus.ui.ScreenTestSupport;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.TaskCreateUploader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * Shared by the task engine tests. Tasks are made as the app makes them: trigger and fire from
 * EntityFactory, prepared with the values their wizard forms pass, created on the backend with
 * TaskCreateUploader (as TaskEndActivity does), stored with TaskManager and armed with
 * TaskEntity.execute. The host's part is played here: running a service the app started and
 * delivering an alarm the app set.
 */
public class TaskTestSupport {

	public final Application app = RuntimeEnvironment.getApplication();
	private BackendServer backend;

	/** Starts the stub backend. TaskManager keeps the context of the test that first used it, so it is dropped. */
	public void start() throws IOException {
		ReflectionHelpers.setStaticField(TaskManager.class, "TASK_MANAGER", null);
		shadowOf(app).clearStartedServices();
		backend = BackendServer.start(18080);
	}

	/** R.string.ip plus the named path string, as the app builds its request URLs (tests see no R). */
	public String url(String pathName) {
		return string("ip") + string(pathName);
	}

	public String string(String name) {
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	public void stop() {
		backend.stop();
	}

	public BackendServer backend() {
		return backend;
	}

	/** Registers an account and signs in with it as the log-in screen leaves it: limit_id and user_name. */
	public int signIn(String email) throws Exception {
		int limitId = Integer.parseInt(new JSONObject(call("/memo_v3/register?email=" + email + "&pw=pw"))
				.getJSONObject("data").getString("limit_id"));
		Constants.LIMITID.set(limitId);
		prefs().edit().putString("limit_id", String.valueOf(limitId)).putString("user_name", email).commit();
		return limitId;
	}

	public Entity trigger(String tag, Object... keysAndValues) {
		Entity trigger = EntityFactory.createTriggerEntity(app, tag);
		trigger.prepare(map(keysAndValues));
		return trigger;
	}

	public Entity fire(String tag, Object... keysAndValues) {
		Entity fire = EntityFactory.createFireEntity(app, tag);
		fire.prepare(map(keysAndValues));
		return fire;
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** The wizard's last step, save and run: create on the backend, store, arm. */
	public TaskEntity createTask(String title, Entity trigger, Entity fire) throws Exception {
		TaskEntity task = TaskManager.getTaskManager(app).createNewTask();
		task.addTrigger(trigger);
		task.addFire(fire);
		task.title = title;
		task.status = 1;
		ScreenTestSupport.createOnBackend(task);
		List<TaskEntity> tasks = new ArrayList<TaskEntity>();
		tasks.add(task);
		TaskManager.getTaskManager(app).saveTask(tasks);
		task.execute(app);
		return task;
	}

	public TaskEntity stored(int taskId) {
		return TaskManager.getTaskManager(app).queryTask("_id = " + taskId).get(0);
	}

	/** The task as the backend holds it (task_all), or null. */
	public JSONObject backendTask(int taskId) throws Exception {
		JSONArray list = new JSONObject(call("/memo_v3/task_all?limit_id=" + Constants.LIMITID.get() + "&edit_time=0"))
				.getJSONObject("data").getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == taskId) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** What the backend logged for the task (task_log), newest first. */
	public String backendLog(int taskId) {
		try {
			return new JSONObject(call("/memo_v3/task_log?limit_id=" + Constants.LIMITID.get() + "&task_id=" + taskId
					+ "&last_lid=" + Integer.MAX_VALUE)).getJSONObject("data").getJSONArray("list").toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- the host ----

	/** Waits for the app to start the service and returns the intent it started it with. */
	public Intent nextStarted(final Class<?> service) {
		final Intent[] found = new Intent[1];
		waitUntil("a start of " + service.getSimpleName(), () -> {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getComponent().getClassName().equals(service.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The ids of the tasks an ActionService start carries. */
	public static List<Integer> taskIds(Intent actionService) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object task : (List<?>) actionService.getSerializableExtra("TASK_LIST")) {
			ids.add(((TaskEntity) task).taskId);
		}
		return ids;
	}

	/** True when the app asked for no start of this service since the last one taken. */
	public boolean notStarted(Class<?> service) {
		idle();
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return false;
			}
		}
		return true;
	}

	/** Runs the next ActionService start the app asked for. */
	public void runActionService() {
		runActionService(nextStarted(ActionService.class));
	}

	/** Runs ActionService from the intent the app started it with, as the system would, until it stops itself. */
	public void runActionService(Intent intent) {
		final ServiceController<ActionService> controller = Robolectric.buildService(ActionService.class, intent)
				.create().startCommand(0, 1);
		waitUntil("ActionService to finish its tasks", () -> shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		for (final int taskId : taskIds(intent)) {
			waitUntil("the backend to hear task_finish of task " + taskId, () -> backendLog(taskId).contains("finished"));
		}
	}

	public AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarm the app set with a PendingIntent of this action and request code, or null. */
	public ScheduledAlarm alarm(String action, int requestCode) {
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			ShadowPendingIntent operation = shadowOf(alarm.operation);
			if (operation.getRequestCode() == requestCode && action.equals(operation.getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** The alarm goes off: the system takes it and sends the app's PendingIntent. */
	public void deliver(ScheduledAlarm alarm) {
		shadowOf(alarmManager()).fireAlarm(alarm);
		idle();
	}

	/** The status-bar notification with this title; fails after 10 s. */
	public Notification notification(final String title) {
		final Notification[] found = new Notification[1];
		waitUntil("a notification titled " + title, () -> {
			for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications()) {
				if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
					found[0] = n;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	public static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	public SharedPreferences prefs() {
		return app.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
	}

}
