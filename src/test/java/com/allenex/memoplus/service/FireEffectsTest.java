/*
 * Exercises each kind of fire along one path. TaskTestSupport stores a task with a TCM01 call
 * trigger for a caller, a phone state broadcast is sent, and runActionService runs the matching
 * fires. Assertions then read Robolectric shadows (notifications, SMS manager, audio, settings,
 * package and activity managers, media recorder) or the stub backend's outbox and notification
 * polling. Each test signs in its own account, and the support object is started before and
 * stopped after every test. The SMS tests act as the radio: they take each sent part in turn and
 * fire its sent PendingIntent with a chosen result code.
 */
package com.allenex.memoplus.service;

import static com.allenex.memoplus.service.TaskTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.allenex.memoplus.ui.ScreenTestSupport;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.android.internal.telephony.ISms;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.data.RecordEntity;
import com.allenex.memoplus.entity.data.SmsEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.ui.activity.RecordWarnActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Every kind of fire, run by ActionService when its task's trigger (here an incoming call) fires,
 * and what it leaves behind on the phone or on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class FireEffectsTest {
	/**
	 * The caller whose ring or hang-up fires the tasks; onCallFrom writes it into the trigger in
	 * name(number) form.
	 */
	private static final String CALLER = "13800001234";

	private final TaskTestSupport support = new TaskTestSupport();

	@Before
	public void setUp() throws Exception {
		support.start();
	}

	@After
	public void tearDown() {
		support.stop();
	}

	private TaskEntity onCallFrom(String caller, String title, Entity fire) throws Exception {
		// The TCM01 trigger's who value is a contact written as name(number), and the task gets
		// the single fire passed in.
		return support.createTask(title, support.trigger("TCM01", "who", "同事(" + caller + ")"), fire);
	}

	/**
	 * The phone state broadcast: ringing runs the call tasks whose fires act on the phone, the end
	 * of the call those whose fires go to the server.
	 */
	private void call(String caller, int state, String extraState) {
		// Sets the shadow call state before broadcasting, so code that queries TelephonyManager
		// sees the same state and number as the broadcast extras.
		shadowOf((TelephonyManager) support.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, caller);
		support.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, extraState).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, caller));
		// Runs the receivers queued by the broadcast before the test carries on.
		ScreenTestSupport.idle();
	}

	private void ring(String caller) {
		call(caller, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
	}

	private void hangUp(String caller) {
		call(caller, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
	}

	private Entity notifyMe(String content) {
		// With RING and RING_NAME null, the test below expects the default notification sound; the
		// title is the (>subject<) tag.
		return support.fire("FNT01", "TITLE", "(>subject<)", "CONTENT", content, "VIBER", true, "REPEAT", false,
				"RING", null, "RING_NAME", null);
	}

	private NotificationManager notifications() {
		return (NotificationManager) support.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void notifyMeRingsAndVibratesButOnlyVibratesInQuietHours() throws Exception {
		support.signIn("quiet@example.com");
		onCallFrom(CALLER, "接电话", notifyMe("同事来电"));

		ring(CALLER);
		support.runActionService();
		// The notification is found by the task title.
		Notification loud = support.notification("接电话");
		assertEquals("同事来电", text(loud));
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, loud.sound);
		assertTrue((loud.defaults & Notification.DEFAULT_VIBRATE) != 0);

		// Quiet hours (SilenceActivity) from an hour ago to an hour from now.
		Calendar now = Calendar.getInstance();
		// Minute of the day, e.g. at 00:30 it is 30.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// Adding 1440 before the modulo keeps the start non-negative across midnight: at 00:30,
		// from = (30 + 1440 - 60) % 1440 = 1410 (23:30) and to = 90 (01:30).
		int from = (minute + 1440 - 60) % 1440, to = (minute + 60) % 1440;
		// Each bound is stored as hour and minute: 1410 becomes 23 and 30.
		support.prefs().edit().putBoolean("KEEPSILENCE", true).putInt("FROMHOUR", from / 60)
				.putInt("FROMMINUTE", from % 60).putInt("TOHOUR", to / 60).putInt("TOMINUTE", to % 60).commit();
		// Clears the first ring's notification, so the next lookup by title can only find the one
		// from the second ring.
		notifications().cancelAll();
		ring(CALLER);
		support.runActionService();
		Notification quiet = support.notification("接电话");
		// In quiet hours the sound is dropped but vibration stays in the defaults.
		assertNull(quiet.sound);
		assertTrue((quiet.defaults & Notification.DEFAULT_VIBRATE) != 0);
	}

	@Test
	public void notifyAnotherUserReachesTheirNotifications() throws Exception {
		// The friend signs in first to get the returned id used as limit_id when polling; signing
		// in as the sender afterwards makes the task the sender's.
		int friend = support.signIn("friend@example.com");
		support.signIn("me@example.com");
		onCallFrom(CALLER, "带伞", support.fire("FNT02", "RECEIVER", "friend@example.com", "DISPLAY", "今天有雨",
				"CONTENT", "今天有雨", "TITLE", "(>subject<)", "CREATER", "me@example.com"));

		// Hang-up, not ring, because this fire goes to the server.
		hangUp(CALLER);
		support.runActionService();

		// The sender gets a completion notice titled with the task name.
		assertNotNull(support.notification("任务带伞已完成"));
		// Polls the friend's notifications with both since ids at 0, so the memo array starts from
		// the earliest entry and the first one is this task's.
		JSONObject sent = new JSONObject(ScreenTestSupport.call("/memo_v3/notification_get_all_polling?limit_id=" + friend
				+ "&memo_since_id=0&sys_since_id=0")).getJSONObject("data").getJSONArray("memo").getJSONObject(0);
		assertEquals("带伞", sent.getString("title"));
		assertEquals("今天有雨", sent.getString("content"));
		assertEquals("me@example.com", sent.getString("creater"));
	}

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** The next SMS part the radio takes, once it is sent. */
	private ShadowSmsManager.TextSmsParams nextSms(String what) {
		// A one-element array lets the lambda store the found parameters, since a captured local
		// must be effectively final.
		final ShadowSmsManager.TextSmsParams[] sent = new ShadowSmsManager.TextSmsParams[1];
		// Waits until the shadow records a sent part instead of assuming the send already
		// happened.
		ScreenTestSupport.waitUntil(what, () -> (sent[0] = sms().getLastSentTextMessageParams()) != null);
		// Clearing the record makes the next call wait for the next part rather than return this
		// one again.
		sms().clearLastSentTextMessageParams();
		return sent[0];
	}

	/** The radio takes the next SMS part, which must go to number with text, and reports result. */
	private void radio(String number, String text, int result) throws Exception {
		ShadowSmsManager.TextSmsParams sent = nextSms("an SMS to " + number);
		assertEquals(number, sent.getDestinationAddress());
		assertEquals(text, sent.getText());
		// Firing the sent intent with a result code is what the radio reports for that part; idle
		// lets the receiver count it before the next part.
		sent.getSentIntent().send(support.app, result, null);
		ScreenTestSupport.idle();
	}

	/**
	 * The phone's SMS service, which SmsManager.divideMessage asks for the SMS subscription:
	 * Robolectric's service manager has none.
	 */
	private static void smsService() {
		// Registers a stub under the isms name so divideMessage finds a service; asBinder supplies
		// a plain Binder object for the registration.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	/** Two SMS tasks run by one call: each counts only the results of its own sends. */
	@Test
	public void smsTasksFiredTogetherEachCountTheirOwnResults() throws Exception {
		support.signIn("two@example.com");
		smsService();
		// Both tasks share the same call trigger, so one ring fires them together.
		onCallFrom(CALLER, "通知甲", support.fire("FSM01", "SENDER", new ArrayList<String>(Arrays.asList("13800001111")),
				"DISPLAY", "甲", "CONTENT", "甲"));
		onCallFrom(CALLER, "通知乙", support.fire("FSM01", "SENDER", new ArrayList<String>(Arrays.asList("13800002222")),
				"DISPLAY", "乙", "CONTENT", "乙"));

		ring(CALLER);
		support.runActionService();
		// the radio takes the two SMS in whichever order they come: 甲's goes out, 乙's fails
		for (int i = 0; i < 2; i++) {
			ShadowSmsManager.TextSmsParams sent = nextSms("an SMS");
			// a second on, so the two notices get their own ids
			ScreenTestSupport.later(1000);
			// Decides the result by address rather than arrival order: the first contact's part
			// succeeds and the other's fails.
			boolean first = sent.getDestinationAddress().equals("13800001111");
			sent.getSentIntent().send(support.app, first ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
			ScreenTestSupport.idle();
		}
		String first = text(support.notification("任务通知甲已完成"));
		// Each report shows exactly its own single result, so neither task counted the other's
		// send.
		assertTrue(first, first.contains("发送成功数：1") && !first.contains("发送失败数"));
		String second = text(support.notification("任务通知乙已完成"));
		assertTrue(second, second.contains("发送失败数：1") && !second.contains("发送成功数"));
	}

	@Test
	public void smsGoesToEachContactInPartsAndPastTheLimitIsResentByItsAlarm() throws Exception {
		support.signIn("sms@example.com");
		StringBuilder text = new StringBuilder();
		// Repeats the sentence until there are at least 100 characters, then cuts to exactly 100,
		// so the second part holds 100 - 67 = 33 characters.
		while (text.length() < 100) {
			text.append("请于今晚七点前到会场签到。");
		}
		String body = text.substring(0, 100);
		// UCS-2 text goes in parts of 67 characters.
		String[] parts = { body.substring(0, 67), body.substring(67) };
		smsService();
		// Three receivers: one in name(number) form and two bare numbers; the kept addresses below
		// show the name dropped.
		TaskEntity task = onCallFrom(CALLER, "群发", support.fire("FSM01", "SENDER",
				new ArrayList<String>(Arrays.asList("张三(13800001111)", "13800002222", "13800003333")), "DISPLAY", body,
				"CONTENT", body));

		ring(CALLER);
		support.runActionService();
		radio("13800001111", parts[0], Activity.RESULT_OK);
		radio("13800001111", parts[1], Activity.RESULT_OK);
		// The limit error on the second contact's first part stops the run, so its second part and
		// the third contact are never tried.
		radio("13800002222", parts[0], SmsManager.RESULT_ERROR_LIMIT_EXCEEDED);
		String report = text(support.notification("任务群发已完成"));
		// One contact fully sent, and the two not reached (second and third) are counted as
		// delayed.
		assertTrue(report, report.contains("发送成功数：1") && report.contains("需延迟发送数：2条"));

		// The rest is kept for the task and its alarm set an hour on.
		SmsEntity kept = new MemoPlusDBHelper(support.app).querySmsTemp(task.taskId);
		assertNotNull("the unsent numbers are kept", kept);
		// Kept addresses are bare numbers, in send order: the contact that hit the limit first,
		// then the one never tried.
		assertEquals(Arrays.asList("13800002222", "13800003333"), addrs(kept.getAddrs()));
		assertEquals(body, kept.getBody());
		// The retry alarm is found by its action and the cast id stored with the kept SMS.
		ScheduledAlarm retry = support.alarm(SmsSendBroadcastReceiver.SMS_MULTI_SEND_ACTION, kept.getCastId());
		// The alarm is due one hour from now, within a minute of slack for the time the test has
		// taken.
		assertTrue(Math.abs(retry.triggerAtTime - System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR) < 60000);

		notifications().cancelAll();
		// Delivering the retry alarm sends the kept SMS again from its first address.
		support.deliver(retry);
		radio("13800002222", parts[0], Activity.RESULT_OK);
		radio("13800002222", parts[1], Activity.RESULT_OK);
		// The retry reports one success and one failure, and nothing is delayed this time.
		radio("13800003333", parts[0], SmsManager.RESULT_ERROR_NO_SERVICE);
		report = text(support.notification("任务群发已完成"));
		assertTrue(report, report.contains("发送成功数：1") && report.contains("发送失败数：1"));

		List<String> sentBox = new ArrayList<String>();
		// The sent box gets one insert per fully sent contact with the whole body, not one per
		// part; the number that failed with no service gets none.
		for (ShadowContentResolver.InsertStatement insert : shadowOf(support.app.getContentResolver()).getInsertStatements()) {
			if (insert.getUri().equals(Uri.parse("content://sms/sent"))) {
				sentBox.add(insert.getContentValues().getAsString("address"));
				assertEquals(body, insert.getContentValues().getAsString("body"));
			}
		}
		assertEquals(Arrays.asList("13800001111", "13800002222"), sentBox);
	}

	private static List<String> addrs(String json) throws Exception {
		List<String> list = new ArrayList<String>();
		// Parses the addrs array of the kept JSON into a list so its order can be compared.
		for (int i = 0; i < new JSONObject(json).getJSONArray("addrs").length(); i++) {
			list.add(new JSONObject(json).getJSONArray("addrs").getString(i));
		}
		return list;
	}

	@Test
	public void mailsAndPostsReachTheBackendOutbox() throws Exception {
		support.signIn("mail@example.com");
		// The first account's three fires, two mails and a status post, go to the backend when the
		// call ends.
		onCallFrom(CALLER, "周报", support.fire("FEM01", "EMAIL", "mail@example.com", "DISPLAY", "周报已生成",
				"CONTENT", "周报已生成", "SUBJECT", "(>subject<)"));
		// The receiver is in name(address) form; the outbox below shows only the address as to.
		onCallFrom(CALLER, "改时间", support.fire("FEM02", "EMAIL", "同事(colleague@example.com)", "DISPLAY",
				"会议改到三点", "CONTENT", "会议改到三点", "SUBJECT", "(>subject<)"));
		onCallFrom(CALLER, "人人", support.fire("FRR01", "DISPLAY", "下班了", "CONTENT", "下班了", "RECEIVER", ""));
		hangUp(CALLER);
		support.runActionService();

		// A second account makes three more posting fires on another caller.
		support.signIn("weibo@example.com");
		String friend = "13800005555";
		onCallFrom(friend, "新浪", support.fire("FSN01", "DISPLAY", "新浪微博", "CONTENT", "新浪微博", "RECEIVER", ""));
		onCallFrom(friend, "腾讯", support.fire("FQQ01", "DISPLAY", "腾讯微博", "CONTENT", "腾讯微博", "RECEIVER", ""));
		onCallFrom(friend, "网易", support.fire("FWY01", "DISPLAY", "网易微博", "CONTENT", "网易微博", "RECEIVER", ""));
		hangUp(friend);
		support.runActionService();

		List<String> sent = new ArrayList<String>();
		for (Map<String, Object> out : support.backend().outbox()) {
			Map<?, ?> fdata = (Map<?, ?>) out.get("fdata");
			// Each outbox entry becomes its kind, then its to field if there is one, then its
			// content.
			sent.add(out.get("kind") + (fdata.containsKey("to") ? " " + fdata.get("to") : "") + " " + fdata.get("content"));
		}
		// Order follows the order in which the tasks were created and run.
		assertEquals(Arrays.asList("email_fire mail@example.com 周报已生成", "email_fire colleague@example.com 会议改到三点",
				"rr_new_status 下班了", "FSN01 新浪微博", "FQQ01 腾讯微博", "FWY01 网易微博"), sent);
	}

	@Test
	public void phoneModeAndPowerSettingsAreApplied() throws Exception {
		support.signIn("settings@example.com");
		ContentResolver resolver = support.app.getContentResolver();
		WifiManager wifi = (WifiManager) support.app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi and airplane mode start on, so turning them off is visible afterwards.
		wifi.setWifiEnabled(true);
		Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
		Uri ringtone = Uri.parse("content://media/internal/audio/media/10");
		// A ring volume of 5 on a scale of 7 becomes a stream volume of 5; NOTIFY NO_SOUND leaves
		// the notification ringtone unset.
		onCallFrom(CALLER, "会议模式", support.fire("FPH01", "MODE", 3, "CALL", ringtone.toString(), "CALL_LEVEL", 5,
				"CALL_LEVEL_MAX", 7, "CALL_NAME", "铃声", "NOTIFY", "NO_SOUND", "NOTIFY_LEVEL", 2, "NOTIFY_LEVEL_MAX", 7,
				"NOTIFY_NAME", null, "VIBER", false));
		onCallFrom(CALLER, "省电", support.fire("FPH02", "MODE", 3, "WIFI_SWITCH", false, "BLUE_TOOTH_SWITCH", true,
				"AUTO_SYNC_SWITCH", true, "HAPTIC_FEEDBACK_SWITCH", false, "AUTO_BRIGHTNESS_SWITCH", false,
				"BRIGHTNESS", 100, "TIMEOUT", 30000));

		ring(CALLER);
		support.runActionService();

		AudioManager audio = (AudioManager) support.app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_RINGTONE));
		// No notification sound remains after the NO_SOUND setting.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_NOTIFICATION));

		// Airplane mode, switched on before the ring, is off after the fires run.
		assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON));
		assertFalse(wifi.isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertEquals(0, Settings.System.getInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
				Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		assertNotNull(support.notification("任务会议模式已完成"));
		assertNotNull(support.notification("任务省电已完成"));
	}

	@Test
	public void appsAreLaunchedAndClosedAndFilesDeleted() throws Exception {
		support.signIn("apps@example.com");
		ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Main");
		shadowOf(support.app.getPackageManager()).addActivityIfNotPresent(reader);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(support.app.getPackageManager()).addIntentFilterForActivity(reader, launcher);
		// A folder holding a nested file and a single file are listed for deletion; keep.txt is
		// not listed and must survive.
		File dir = new File(support.app.getFilesDir(), "old");
		File inDir = new File(dir, "a/b.txt");
		inDir.getParentFile().mkdirs();
		assertTrue(inDir.createNewFile());
		File single = new File(support.app.getFilesDir(), "c.txt");
		assertTrue(single.createNewFile());
		File kept = new File(support.app.getFilesDir(), "keep.txt");
		assertTrue(kept.createNewFile());

		onCallFrom(CALLER, "开阅读", support.fire("FPH05", "pkg", "com.example.reader", "nm", "阅读器"));
		onCallFrom(CALLER, "关游戏", support.fire("FPH06", "pkgs", new ArrayList<String>(Arrays.asList("com.example.game")),
				"names", new ArrayList<String>(Arrays.asList("游戏"))));
		onCallFrom(CALLER, "清理", support.fire("FPH04", "files",
				new ArrayList<String>(Arrays.asList(dir.getPath(), single.getPath()))));
		ring(CALLER);
		support.runActionService();

		Intent launched = shadowOf(support.app).getNextStartedActivity();
		assertNotNull("the app is launched", launched);
		assertEquals(reader, launched.getComponent());
		// The launch carries FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
		// started from outside an activity.
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The close fire shows up as the package last passed to killBackgroundProcesses.
		assertEquals("com.example.game",
				shadowOf((ActivityManager) support.app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
		assertFalse(dir.exists());
		assertFalse(single.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void recordingRunsForItsDurationAndAsksFirstWhenSet() throws Exception {
		// The recording path lies on external storage, which must report mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		support.signIn("record@example.com");
		// This task records at once for 30 seconds; the next one asks first and records for 60.
		onCallFrom(CALLER, "录会议", support.fire("FPH03", "ask", 0, "ring", 0, "second", 30));
		onCallFrom("13800009999", "问了再录", support.fire("FPH03", "ask", 1, "ring", 1, "second", 60));

		ring(CALLER);
		support.runActionService();
		// The start intent for RecordService carries the RecordEntity that describes the
		// recording.
		Intent start = support.nextStarted(RecordService.class);
		RecordEntity record = (RecordEntity) start.getSerializableExtra("recordentity");
		assertEquals("录会议", record.taskName);
		File file = new File(record.path);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "MemoPlus/record"), file.getParentFile());
		assertTrue(file.getName().endsWith(".3gp"));
		// Builds the service from that same intent so the recorder it opens can be checked.
		ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, start).create()
				.startCommand(0, 1);
		// The recorder is a private field, read by reflection.
		MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(record.path, shadowOf(recorder).getOutputPath());
		assertEquals("Memo+ 录音开始", String.valueOf(shadowOf(notifications()).getNotification(record.nofityId).tickerText));

		ScheduledAlarm stop = support.alarm(RecordBroadcastReceiver.Record_STOP_ACTION, record.castId);
		// The stop alarm is due about 30 seconds ahead, within 10 seconds of slack.
		assertTrue(Math.abs(stop.triggerAtTime - System.currentTimeMillis() - 30000) < 10000);
		support.deliver(stop);
		// Delivering the stop alarm stops RecordService; destroy then runs its teardown, which
		// releases the recorder.
		assertEquals(RecordService.class.getName(), shadowOf(support.app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		Notification done = shadowOf(notifications()).getNotification(record.nofityId);
		assertEquals("Meme+ 录音结束", String.valueOf(done.tickerText));
		// The end notification opens the recorded file as a file URI.
		assertEquals(Uri.parse("file://" + record.path), shadowOf(done.contentIntent).getSavedIntent().getData());

		// With asking set, the user confirms first.
		ring("13800009999");
		support.runActionService();
		// With ask set, the ring starts RecordWarnActivity instead of the service.
		Intent ask = shadowOf(support.app).getNextStartedActivity();
		assertEquals(RecordWarnActivity.class.getName(), ask.getComponent().getClassName());
		Robolectric.buildActivity(RecordWarnActivity.class, ask).setup();
		// The confirm button is found by resource name in the activity's dialog; performClick
		// returns true only if a click listener is set.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(support.app.getResources()
				.getIdentifier("confirmBtn", "id", support.app.getPackageName())).performClick());
		ScreenTestSupport.idle();
		// The recording started after the confirm belongs to the second task, with its 60 seconds.
		RecordEntity asked = (RecordEntity) support.nextStarted(RecordService.class).getSerializableExtra("recordentity");
		assertEquals("问了再录", asked.taskName);
		assertEquals(60, asked.second);
	}
}
