package com.allenex.memoplus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.allenex.memoplus.ui.ScreenTestSupport.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allenex.memoplus.application.MemoPlusApp;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.data.BalanceLogEntity;
import com.allenex.memoplus.entity.data.FeedbackEntity;
import com.allenex.memoplus.entity.data.NotificationEntity;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.allenex.memoplus.entity.data.TvEntity;
import com.allenex.memoplus.entity.fire.EmailSelfFireEntity;
import com.allenex.memoplus.entity.fire.NotificationSelfFireEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.entity.trigger.TimeFixTriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherConditionTriggerEntity;
import com.allenex.memoplus.http.LoginUploader;
import com.allenex.memoplus.http.HttpService;
import com.allenex.memoplus.http.Uploader;
import com.allenex.memoplus.ui.activity.SuperActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.allenex.memoplus.ui.ScreenTestSupport;

import backend.BackendServer;

/**
 * Push and polling against the RabbitMQ broker on this machine (started by .ci/run) and the stub
 * backend: the user logs in with the app's LoginUploader, PushService1 connects with the login
 * reply's account, and events made on the server side reach the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String EMAIL = "push@memo.plus";
	private static final String PW = "secret";

	private BackendServer backend;
	private MemoPlusApp app;
	private MemoPlusDBHelper db;
	private Bundle login;
	private int ssTask, scTask;
	private ServiceController<PushService1> push;

	@Before
	public void setUp() throws Exception {
		backend = BackendServer.start(18080);
		app = (MemoPlusApp) RuntimeEnvironment.getApplication();
		db = new MemoPlusDBHelper(app);
		ScreenTestSupport.call("/memo_v3/register?email=" + EMAIL + "&pw=" + PW);
		login();
		// A one-off e-mail at a set time runs wholly on the server (SS); a weather trigger with a
		// notification fire has its fires run on the phone (SC).
		TimeFixTriggerEntity time = (TimeFixTriggerEntity) EntityFactory.createTriggerEntity(app, "TDT01");
		time.setYear(2030);
		time.setMonth(1);
		time.setDay(1);
		time.setHour(9);
		time.setMinute(0);
		EmailSelfFireEntity mail = (EmailSelfFireEntity) EntityFactory.createFireEntity(app, "FEM01");
		mail.setEmails(EMAIL);
		mail.setContent("happy new year");
		ssTask = createTask("mail me", time, mail);
		WeatherConditionTriggerEntity weather = (WeatherConditionTriggerEntity) EntityFactory.createTriggerEntity(app, "TWT06");
		weather.city = "Beijing";
		weather.country = "China";
		weather.condition = "rain";
		NotificationSelfFireEntity note = (NotificationSelfFireEntity) EntityFactory.createFireEntity(app, "FNT01");
		note.title = "Rain";
		scTask = createTask("tell me", weather, note);
		// Log in again, as the app does, so the tasks come down and are stored.
		login();
	}

	@After
	public void tearDown() {
		if (push != null) {
			push.destroy();
			waitUntil("push stopped", () -> PushService1.getStatus() != PushService1.STATUS_CONNECTED
					&& PushService1.getStatus() != PushService1.STATUS_DISCONNECTING);
			PushService1.serviceStatus = PushService1.STATUS_IDLE;
		}
		backend.stop();
		Constants.COUNT_TIMER_HEARTBEAT = 60;
		SuperActivity.ALIVEACTIVITY.set(0);
	}

	/** Login, then push: each kind of event makes the app fetch it, once. */
	@Test
	public void pushedEventsAreFetched() throws Exception {
		startPush();
		makeEvents();
		checkFetched();

		// A later heartbeat finds nothing pending: every event was called back, and nothing is
		// fetched twice.
		int notes = titles().size(), feedback = db.queryAllFeedback().size();
		heartbeat();
		Thread.sleep(500);
		idle();
		assertEquals(notes, titles().size());
		assertEquals(feedback, db.queryAllFeedback().size());
		assertNull(nextActionService());
	}

	/** Without push, the heartbeat of PollingService brings the same events with the same effects. */
	@Test
	public void heartbeatDeliversEvents() throws Exception {
		makeEvents();
		heartbeat();
		checkFetched();
		assertEquals(1, Constants.COUNT_TIMER_HEARTBEAT);
		// the task done and the task to do came in one reply: the done task still has its notice
		assertEquals(1, statusBar("任务完成通知"));
	}

	/** Every 360th run trims the oldest consume logs and task notifications, ten at a time. */
	@Test
	public void pollingTrimsOldLogsAndNotifications() {
		for (int i = 1; i <= Constants.BALANCE_LOG_MAX_COUNT + 5; i++) {
			BalanceLogEntity log = new BalanceLogEntity();
			log.id = i;
			log.action = BalanceLogEntity.CONSUME;
			log.time = i;
			db.insertBalanceLog(log);
		}
		for (int i = 1; i <= Constants.NOTIFICATION_MAX_COUNT + 5; i++) {
			NotificationEntity note = new NotificationEntity();
			note.title = "note " + i;
			note.time = i;
			db.insertNotification(note);
		}
		int notes = db.queryNotificationCount(NotificationEntity.TASK_NOTIFY);
		setServiceCount(Constants.COUNT_TIMER_CLEAN);
		Robolectric.buildService(PollingService.class).create();
		assertEquals(Constants.BALANCE_LOG_MAX_COUNT - 5, db.queryBalanceLogCount(BalanceLogEntity.CONSUME));
		assertEquals(notes - 10, db.queryNotificationCount(NotificationEntity.TASK_NOTIFY));
		assertTrue(titles().contains("note " + (Constants.NOTIFICATION_MAX_COUNT + 4)));
	}

	/** Status follows the live connection; a connection the broker drops is made again. */
	@Test
	public void pushStatusAndReconnect() throws Exception {
		startPush();
		assertEquals(PushService1.STATUS_CONNECTED, PushService1.getStatus());

		rabbitmqctl("close_all_connections", "-p", "/", "dropped by test");
		waitUntil("reconnect pending", () -> PushService1.getStatus() == PushService1.STATUS_PENDING);
		Intent reconnect = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			if ("RECONNECT".equals(i.getAction())) {
				reconnect = i;
			}
		}
		assertNotNull("a reconnect is scheduled", reconnect);
		push.withIntent(reconnect).startCommand(0, 0);
		waitUntil("reconnected", () -> PushService1.getStatus() == PushService1.STATUS_CONNECTED);

		// The new connection gets events, and it is the only one: the dropped one does not come
		// back on its own (the client library's recovery waits 5 s) to take a share of them.
		Thread.sleep(6000);
		assertEquals(1, consumers());
		backend.staffReply(EMAIL, "back again");
		waitUntil("reply over the new connection", () -> hasFeedback("back again"));

		// An explicit stop disconnects and stays disconnected.
		push.withIntent(new Intent(app, PushService1.class).setAction("STOP")).startCommand(0, 0);
		waitUntil("stopped", () -> PushService1.getStatus() != PushService1.STATUS_CONNECTED
				&& PushService1.getStatus() != PushService1.STATUS_DISCONNECTING);
		idle();
		assertEquals(PushService1.STATUS_IDLE, PushService1.getStatus());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			assertFalse("no reconnect after stop", "RECONNECT".equals(shadowOf(alarm.operation).getSavedIntent().getAction()));
		}
	}

	/** system_change brings new templates, channels and TV lists into the database, and the user is told. */
	@Test
	public void catalogueUpdate() throws Exception {
		SuperActivity.ALIVEACTIVITY.set(1);
		Map<String, Object> template = new HashMap<String, Object>();
		template.put("id", 9001);
		template.put("name", "Rain alert");
		template.put("sequence", 1);
		template.put("trid", "TWT02");
		template.put("tchannel", Constants.channelList.get(0).id);
		template.put("tdata", "{\"city\":\"Beijing\",\"cond_key\":\"rain\"}");
		template.put("type", 1);
		template.put("status", 1);
		template.put("is_loop", 0);
		template.put("hot", 1);
		template.put("new", 1);
		template.put("frid", "FNT01");
		template.put("fchannel", 4);
		template.put("fdata", "{\"title\":\"Rain\"}");
		backend.addCatalogue("template", template);
		Map<String, Object> channel = new HashMap<String, Object>();
		channel.put("channel_id", 901);
		channel.put("name", "Stocks");
		channel.put("hot", 0);
		channel.put("new", 1);
		channel.put("released", 1);
		channel.put("sequence", 99);
		backend.addCatalogue("channel", channel);
		backend.addCatalogue("tv_usa", tv(9101, "Lost", 2));

		// At start the loading screen runs the timer task.
		new SystemChangeTimerTask(app).run();
		waitUntil("update notice", () -> statusBar("更新通知") == 1);
		assertTrue(hasTemplate("Rain alert"));
		assertTrue(db.queryChannelIds().contains(901));
		assertTrue(tvNames(2).contains("Lost"));
		assertTrue(titles().contains("更新通知"));
		assertTrue(app.restartApplication.get());
		int tvs = db.queryTvListByType(2).size();

		// Later the polling service checks again and gets only what is new.
		backend.addCatalogue("anime", tv(9102, "Totoro", 1));
		setServiceCount(Constants.COUNT_TIMER_SYSTEM);
		Robolectric.buildService(PollingService.class).create();
		waitUntil("second notice", () -> statusBar("更新通知") == 2);
		assertTrue(tvNames(1).contains("Totoro"));
		assertEquals(tvs, db.queryTvListByType(2).size());
	}

	// ---- events ----

	/**
	 * A notification to the user (SN), a staff reply (FN), the SS task run on the server (TN,
	 * done) and the SC task's trigger met (TN, todo).
	 */
	private void makeEvents() throws Exception {
		// Another user sends one, as their app would.
		Map<String, String> params = new HashMap<String, String>();
		params.put("limit_id", new JSONObject(ScreenTestSupport.call("/memo_v3/register?email=friend@memo.plus&pw=x")).getJSONObject("data")
				.getString("limit_id"));
		params.put("data", "{\"title\":\"Hello\",\"content\":\"from a friend\",\"receiver\":\"" + EMAIL + "\"}");
		assertTrue(HttpService.post(url("notification_create"), params, new Uploader.Form[1]).contains("\"no\":0"));
		backend.staffReply(EMAIL, "Thanks for writing");
		assertTrue(backend.triggerMet(ssTask, null));
		assertTrue(backend.triggerMet(scTask, "{\"title\":\"Rain today\",\"content\":\"umbrella\"}"));
	}

	private void checkFetched() throws Exception {
		waitUntil("notification stored", () -> titles().contains("Hello"));
		waitUntil("status bar notice", () -> statusBar("收到新Memo+通知") == 1);
		waitUntil("staff reply stored", () -> hasFeedback("Thanks for writing"));
		assertEquals(1, statusBar("您有新的反馈回复"));
		waitUntil("server task finished", () -> TaskManager.getTaskManager(app).queryTask("_id = " + ssTask).get(0).status == 3);
		assertTrue(titles().contains("任务mail me已完成"));
		final Intent[] action = new Intent[1];
		waitUntil("fires started", () -> (action[0] = nextActionService()) != null);
		List<TaskEntity> tasks = (List<TaskEntity>) action[0].getSerializableExtra("TASK_LIST");
		assertEquals(1, tasks.size());
		assertEquals(scTask, tasks.get(0).taskId);
		// The fires run on the phone with the server's data.
		Robolectric.buildService(ActionService.class, action[0]).create().startCommand(0, 0);
		waitUntil("fire shown", () -> statusBar("Rain today") == 1);
		waitUntil("events called back", () -> !pending("SN") && !pending("FN")
				&& !pending("TN"));
	}

	// ---- app side ----

	private void login() {
		final Bundle[] reply = new Bundle[1];
		final List<TaskEntity> tasks = new ArrayList<TaskEntity>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(0, msg.arg1);
				tasks.addAll((List<TaskEntity>) msg.obj);
				reply[0] = msg.getData();
			}
		};
		LoginUploader uploader = new LoginUploader(app, handler, url("login"), "1.0");
		uploader.setEditTime("0");
		uploader.setUserName(EMAIL);
		uploader.setPassword(PW);
		uploader.upload(app);
		waitUntil("login", () -> reply[0] != null);
		login = reply[0];
		app.getSharedPreferences("memoplus", Context.MODE_PRIVATE).edit().putString("limit_id", login.getString("limit_id")).commit();
		TaskManager.getTaskManager(app).deleteTask(null);
		TaskManager.getTaskManager(app).saveTask(tasks);
	}

	/** Creates a running task on the server as the app does; returns its id. */
	private int createTask(String title, Entity trigger, Entity fire) {
		TaskEntity task = new TaskEntity();
		task.title = title;
		task.status = 1;
		task.addTrigger(trigger);
		task.addFire(fire);
		return ScreenTestSupport.createOnBackend(task);
	}

	private void startPush() {
		PushAccountEntity account = (PushAccountEntity) login.getSerializable("rabbit_info");
		assertEquals("memoplus_user" + limitId(), account.queue);
		account.store(app);
		Intent start = new Intent(app, PushService1.class).setAction("START").putExtra("rabbit_info", account);
		push = Robolectric.buildService(PushService1.class, start).create().startCommand(0, 0);
		waitUntil("push connected", () -> PushService1.getStatus() == PushService1.STATUS_CONNECTED);
	}

	private void heartbeat() {
		setServiceCount(Constants.COUNT_TIMER_HEARTBEAT);
		Robolectric.buildService(PollingService.class).create();
	}

	private void setServiceCount(long count) {
		app.getSharedPreferences("memoplus", Context.MODE_PRIVATE).edit().putLong("service_count", count).commit();
	}

	private int limitId() {
		return Integer.parseInt(login.getString("limit_id"));
	}

	/** R.string.ip + the named path string, as the app builds its URLs. */
	private String url(String path) {
		return string("ip") + string(path);
	}

	private String string(String name) {
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	private Intent nextActionService() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (ActionService.class.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** Subjects of the unread rows of the notification centre. */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		Cursor c = db.queryUnreadNotification();
		for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("subject")));
		}
		c.close();
		return titles;
	}

	/** The user's events not yet called back, as the heartbeat reports them. */
	private boolean pending(String kind) {
		try {
			Object events = new JSONObject(ScreenTestSupport.call("/memo_v3/heartbeat?limit_id=" + limitId())).getJSONObject("data").get("event_list");
			return events instanceof JSONObject && ((JSONObject) events).getJSONObject("body").has(kind);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private boolean hasFeedback(String content) {
		for (FeedbackEntity f : db.queryAllFeedback()) {
			if (f.direction == 4 && content.equals(f.content)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasTemplate(String name) {
		for (com.allenex.memoplus.entity.TemplateEntity t : db.queryAllTemplate()) {
			if (name.equals(t.name)) {
				return true;
			}
		}
		return false;
	}

	/** How many status-bar notifications have this title. */
	private int statusBar(String title) {
		int n = 0;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications()) {
			if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				n++;
			}
		}
		return n;
	}

	private List<String> tvNames(int type) {
		List<String> names = new ArrayList<String>();
		for (TvEntity tv : db.queryTvListByType(type)) {
			names.add(tv.name);
		}
		return names;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static Map<String, Object> tv(int id, String name, int type) {
		Map<String, Object> tv = new HashMap<String, Object>();
		tv.put("id", id);
		tv.put("name", name);
		tv.put("desc", name);
		tv.put("type", type);
		tv.put("status", 1);
		tv.put("seq", 1);
		return tv;
	}

	// ---- helpers ----

	/** Idles the main looper until done holds; fails after 15 s (a reconnect takes longer). */
	private static void waitUntil(String what, BooleanSupplier done) {
		ScreenTestSupport.waitUntil(what, 15000, done);
	}

	/** Consumers on the broker for the user's queues. */
	private int consumers() throws Exception {
		int n = 0;
		for (String line : rabbitmqctl("-q", "list_consumers", "-p", "/", "queue_name").split("\n")) {
			if (line.startsWith("memoplus_user" + limitId())) {
				n++;
			}
		}
		return n;
	}

	private static String rabbitmqctl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "rabbitmqctl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
