/*
 * Robolectric tests that drive phone-event triggers by sending the broadcasts the system would
 * send: a phone-state change, an SMS_RECEIVED carrying a hand-built PDU, and sticky battery
 * changes. Each test signs in and creates tasks that pair a trigger code with a fire. It then
 * broadcasts and idles the main looper so receivers run. Finally it checks which task ids the
 * started ActionService intent carries, and runs that intent to read the notification text with
 * its tags filled in.
 */
package com.allenex.memoplus.service;

import static com.allenex.memoplus.service.TaskTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.allenex.memoplus.ui.ScreenTestSupport;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The phone's own events as triggers: an incoming call, a received SMS, the battery level and
 * the power source. Each runs its task's fires with the event's tags filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTriggerTest {
	private final TaskTestSupport support = new TaskTestSupport();

	@Before
	public void setUp() throws Exception {
		support.start();
		// Cleared before each test so a value left in this static field by an earlier test cannot
		// carry over.
		Constants.PHONECONCURRENTHASHMAP = null;
	}

	@After
	public void tearDown() {
		support.stop();
	}

	/**
	 * Builds an FNT01 notification fire from key/value pairs: the subject tag as title, the given
	 * content, and no vibration, repeat or ring.
	 */
	private Entity notifyMe(String content) {
		return support.fire("FNT01", "TITLE", "(>subject<)", "CONTENT", content, "VIBER", false, "REPEAT", false,
				"RING", null, "RING_NAME", null);
	}

	private void ring(String number, int state, String extraState) {
		TelephonyManager telephony = (TelephonyManager) support.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow's call state is set to match the broadcast, so code that asks
		// TelephonyManager sees the same ringing number.
		shadowOf(telephony).setCallState(state, number);
		support.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, extraState)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Lets the broadcast's receivers run before the caller asserts anything.
		ScreenTestSupport.idle();
	}

	@Test
	public void callFromTheListedNumberRunsTheTask() throws Exception {
		support.signIn("call@example.com");
		TaskEntity task = support.createTask("妈妈来电", support.trigger("TCM01", "who", "妈妈(13800001234)"),
				notifyMe("(>sender<)打来电话"));

		ring("13900005678", TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue("another number does not fire", support.notStarted(ActionService.class));
		// An empty incoming number stands for a withheld caller.
		ring("", TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue("a withheld number does not fire", support.notStarted(ActionService.class));

		ring("13800001234", TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		Intent run = support.nextStarted(ActionService.class);
		// The started intent must carry exactly the one matching task.
		assertEquals(Arrays.asList(task.taskId), TaskTestSupport.taskIds(run));
		support.runActionService(run);
		// The sender tag in the content is replaced by the calling number.
		assertEquals("13800001234打来电话", text(support.notification("妈妈来电")));
	}

	/**
	 * An SMS-DELIVER PDU (3GPP TS 23.040) as the radio hands it over: no SMSC, an international
	 * sender, a UCS-2 body and the service centre time stamp sent (in UTC+8).
	 */
	private static byte[] pdu(String sender, String body, ZonedDateTime sent) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// SMSC length of zero, so no service-centre address follows.
		out.write(0x00);
		out.write(0x04);
		String digits = sender.substring(1);
		// The address length counts digits, not octets.
		out.write(digits.length());
		// Type of address: an international number.
		out.write(0x91);
		// Digits are packed two per octet with each pair swapped; an odd count pads the last high
		// nibble with F, so "...78" becomes 0x87 and a lone final "8" becomes 0xF8.
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
			out.write(high << 4 | digits.charAt(i) - '0');
		}
		out.write(0x00);
		// Data coding scheme 0x08 means a UCS-2 body.
		out.write(0x08);
		// The zone is given in quarter hours: UTC+8 is 28800 / 900 = 32.
		int[] stamp = { sent.getYear() % 100, sent.getMonthValue(), sent.getDayOfMonth(), sent.getHour(),
				sent.getMinute(), sent.getSecond(), sent.getOffset().getTotalSeconds() / 900 };
		for (int value : stamp) {
			// Each field is written as swapped decimal digits, so 32 becomes 0x23 and year 26
			// becomes 0x62.
			out.write(value % 10 << 4 | value / 10);
		}
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// The user data length counts octets: the ten-character test body gives 20.
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	private void receiveSms(String sender, String body, ZonedDateTime sent) {
		// The PDU array and the "3gpp" format are the extras a platform SMS_RECEIVED intent
		// carries.
		support.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(sender, body, sent) }).putExtra("format", "3gpp"));
		ScreenTestSupport.idle();
	}

	@Test
	public void smsFromTheListedSenderWithAllKeywordsRunsTheTask() throws Exception {
		support.signIn("sms@example.com");
		// Both space-separated keywords must appear in the body.
		TaskEntity task = support.createTask("老板短信", support.trigger("TCM03", "who", "老板(13800005678)", "keyword", "开会 地点"),
				notifyMe("(>sender<)于(>time<)说：(>content<)"));
		ZonedDateTime sent = ZonedDateTime.of(2026, 12, 16, 9, 30, 5, 0, ZoneOffset.ofHours(8));

		receiveSms("+8613900001111", "明天开会，地点在三楼", sent);
		// Right sender, but the body lacks the second keyword.
		receiveSms("+8613800005678", "明天开会", sent);
		receiveSms("+8613800005678", "明天开会，地点在三楼", sent);
		support.runActionService();

		// The expected time is formatted in the JVM's default zone from the instant, so the check
		// does not depend on where the test runs.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date.from(sent.toInstant()));
		assertEquals("13800005678于" + time + "说：明天开会，地点在三楼", text(support.notification("老板短信")));
		// Only the third SMS may have started ActionService.
		assertTrue("another sender, or a missing keyword, does not fire", support.notStarted(ActionService.class));

		// once the task is paused, the same SMS no longer runs it
		ContentValues paused = new ContentValues();
		// Status 0 pauses the task.
		paused.put("status", 0);
		TaskManager.getTaskManager(support.app).updateTask(task.taskId, paused);
		receiveSms("+8613800005678", "明天开会，地点在三楼", sent);
		// Leaves time for any late start to show before the check.
		Thread.sleep(500);
		assertTrue(support.notStarted(ActionService.class));
	}

	/** An SMS fire whose whole text is the received SMS's tag keeps no text once stored: the run still ends. */
	@Test
	public void smsFireHoldingOnlyTheContentTagEndsItsTask() throws Exception {
		support.signIn("forward@example.com");
		support.createTask("转发", support.trigger("TCM03", "who", "老板(13800005678)", "keyword", "开会"),
				support.fire("FSM01", "SENDER", new ArrayList<String>(Arrays.asList("13800002222")), "DISPLAY",
						"(>content<)", "CONTENT", "(>content<)"));
		receiveSms("+8613800005678", "明天开会", ZonedDateTime.now());
		// The test has no assertion; it passes if the run ends without throwing.
		support.runActionService();
	}

	private void battery(int level, int plugged) {
		// A scale of 100 makes the level a percentage.
		support.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		ScreenTestSupport.idle();
	}

	@Test
	public void batteryLevelCrossingAndPowerSourceChangeRunTheirTasks() throws Exception {
		support.signIn("battery@example.com");
		// BATTERY_DIR 0 fires when the level falls below the threshold, and 1 when it rises above
		// it.
		TaskEntity low = support.createTask("电量低", support.trigger("TPH02", "BATTERY_LEVEL", 20, "BATTERY_DIR", 0),
				notifyMe("电量(>dir<)于(>level<)"));
		TaskEntity full = support.createTask("电量满", support.trigger("TPH02", "BATTERY_LEVEL", 90, "BATTERY_DIR", 1),
				notifyMe("电量(>dir<)于(>level<)了"));
		// The mode mask 1 | 2 covers BatteryManager's AC and USB plugged values.
		TaskEntity charging = support.createTask("充电", support.trigger("TPH03", "BATTERY_MODE", 1 | 2),
				notifyMe("正在用(>mode<)充电"));

		// 50% on battery is between both thresholds with no power source, so nothing fires.
		battery(50, 0);
		assertTrue(support.notStarted(ActionService.class));

		battery(15, 0);
		Intent run = support.nextStarted(ActionService.class);
		assertEquals(Arrays.asList(low.taskId), TaskTestSupport.taskIds(run));
		support.runActionService(run);
		assertEquals("电量低于20%", text(support.notification("电量低")));

		battery(10, 0);
		assertTrue("fires once per crossing", support.notStarted(ActionService.class));

		// 95% on USB crosses 90 and changes the source, so both tasks run from one intent, in
		// creation order.
		battery(95, BatteryManager.BATTERY_PLUGGED_USB);
		run = support.nextStarted(ActionService.class);
		assertEquals(Arrays.asList(full.taskId, charging.taskId), TaskTestSupport.taskIds(run));
		support.runActionService(run);
		assertEquals("电量高于90%了", text(support.notification("电量满")));
		assertEquals("正在用USB充电", text(support.notification("充电")));

		battery(96, BatteryManager.BATTERY_PLUGGED_USB);
		assertTrue("same side of the level, same source", support.notStarted(ActionService.class));
	}
}
