/*
 * Tests the app's time triggers end to end under Robolectric. Each test signs in, builds a task
 * through TaskTestSupport and finds the alarm the app set by its DATETIME action, with the task id
 * as request code. It then moves the clock to the alarm's time, delivers the alarm and checks what
 * follows. The field now mirrors the last value given to Robolectric's clock, and next() works
 * from it to say where the app should have armed a run. The clock must be moved before delivery,
 * so that the app works out its next run from the alarm's own moment.
 */
package com.allenex.memoplus.service;

import static com.allenex.memoplus.service.TaskTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.icu.impl.CalendarAstronomer;
import android.os.SystemClock;
import android.provider.Settings;

import com.allenex.memoplus.ui.ScreenTestSupport;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.TaskCancelUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Time triggers: the alarm the app sets, the host delivering it, and what the app does then.
 * With com.allenex.memoplus.common instrumented, the "now" of AppUtils.computeExecuteCalendar is
 * Robolectric's clock, which is set to the moment an alarm goes off. (The day it scans from comes
 * from java.util.Calendar, which keeps the real time; the clock here is never behind it.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.allenex.memoplus.common")
public class TimeTriggerTest {
	/**
	 * Local dates and hour:minute values in the expectations are turned into epoch millis in the
	 * JVM's default zone.
	 */
	private static final ZoneId ZONE = ZoneId.systemDefault();

	private final TaskTestSupport support = new TaskTestSupport();
	/**
	 * The last time given to setClock. next() measures the expected runs from it, and in the loop
	 * test it moves forward to each delivered alarm's time.
	 */
	private long now;

	@Before
	public void setUp() throws Exception {
		// The clock starts at the real time, so Robolectric's clock and java.util.Calendar agree
		// before any task is made.
		setClock(System.currentTimeMillis());
		// Clears the TaskManager singleton and the started-service log, then starts the stub
		// backend on port 18080.
		support.start();
	}

	@After
	public void tearDown() {
		// Frees port 18080 for the next test's backend.
		support.stop();
	}

	/**
	 * Keeps now and Robolectric's clock in step; the tests move the clock only through here, so
	 * the two never differ.
	 */
	private void setClock(long millis) {
		now = millis;
		SystemClock.setCurrentTimeMillis(millis);
	}

	/**
	 * A notification fire with vibration, no repeat and no ring. The first test shows that it
	 * posts under the task's title, with the content as its text and the default notification
	 * sound.
	 */
	private Entity notifyMe(String content) {
		return support.fire("FNT01", "TITLE", "(>subject<)", "CONTENT", content, "VIBER", true, "REPEAT", false,
				"RING", null, "RING_NAME", null);
	}

	@Test
	public void fixedTimeRunsTheFiresOnceAndEndsTheTask() throws Exception {
		support.signIn("fixed@example.com");
		// Two days ahead, so 9:30 on that day is in the future whatever the real time is.
		LocalDate day = LocalDate.now(ZONE).plusDays(2);
		Entity trigger = support.trigger("TDT01", "YEAR", day.getYear(), "MONTH", day.getMonthValue(), "DAY",
				day.getDayOfMonth(), "HOUR", 9, "MINUTE", 30);
		TaskEntity task = support.createTask("开会", trigger, notifyMe("九点半开会"));

		ScheduledAlarm alarm = support.alarm("DATETIME", task.taskId);
		// Both sides are divided by 60000, so only the minute is compared and any seconds or
		// millis in the alarm time don't matter.
		assertEquals(day.atTime(9, 30).atZone(ZONE).toInstant().toEpochMilli() / 60000, alarm.triggerAtTime / 60000);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

		// Moving the clock first makes the app see the alarm's own moment as now when it handles
		// the delivery.
		setClock(alarm.triggerAtTime);
		support.deliver(alarm);
		// Runs the ActionService start that the delivery caused, until the service stops itself
		// and the backend logs the task as finished.
		support.runActionService();

		Notification n = support.notification("开会");
		assertEquals("九点半开会", text(n));
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
		// The backend and the local table each keep their own code for the ended task: 5 and 3.
		assertEquals(5, support.backendTask(task.taskId).getInt("status"));
		assertEquals(3, support.stored(task.taskId).status);
		assertNull("a once-only task is not armed again", support.alarm("DATETIME", task.taskId));
	}

	/**
	 * One loop setting: the values TimeCircleTriggerLayout.check() hands the trigger (made when
	 * the task is made, as the form does), and the rule its days follow.
	 */
	private static class Loop {
		final String name;
		/**
		 * Holds for each local date the setting should run on; next() walks the days with it.
		 */
		final Predicate<LocalDate> runsOn;
		/**
		 * A Supplier, so values such as the lunar start_time are worked out when that loop's turn
		 * comes, against the clock as the previous loop left it.
		 */
		final Supplier<Object[]> values;

		Loop(String name, Predicate<LocalDate> runsOn, Supplier<Object[]> values) {
			this.name = name;
			this.runsOn = runsOn;
			this.values = values;
		}
	}

	/**
	 * Reads the Chinese calendar at the run's own instant, hour:minute of that local day.
	 */
	private static android.icu.util.ChineseCalendar lunar(LocalDate day, int hour, int minute) {
		return new android.icu.util.ChineseCalendar(
				Date.from(day.atTime(hour, minute).atZone(ZONE).toInstant()));
	}

	private static boolean isLunar(LocalDate day, int hour, int minute, int month, int date) {
		android.icu.util.ChineseCalendar c = lunar(day, hour, minute);
		// Month 0 accepts any lunar month, and leap months never match. Example: month 9, date 9
		// holds only on the ninth day of a non-leap ninth month.
		return (month == 0 || c.get(android.icu.util.Calendar.MONTH) + 1 == month)
				&& c.get(android.icu.util.Calendar.DAY_OF_MONTH) == date
				&& c.get(android.icu.util.Calendar.IS_LEAP_MONTH) == 0;
	}

	/** The Beijing date of the winter solstice (冬至) of the year, by ICU's astronomer. */
	private static LocalDate winterSolstice(int year) {
		// The search starts at the first of December in UTC, some weeks before the solstice.
		long start = LocalDate.of(year, 12, 1).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();
		// Asks for the next moment after start at which the sun's longitude reaches 270 degrees,
		// which is the winter solstice.
		long moment = new CalendarAstronomer(start).getSunTime(Math.toRadians(270), true);
		// The moment becomes a date in Asia/Shanghai, which can differ from its UTC date.
		return Instant.ofEpochMilli(moment).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate();
	}

	/** The first hour:minute strictly after the given moment on a day the rule holds. */
	private static long next(long after, int hour, int minute, Predicate<LocalDate> runsOn) {
		// Starts on the local date of after and steps one day at a time until a day passes the
		// rule and its hour:minute is strictly later. Example: with after at 20:15 today and a
		// daily rule, today is skipped because the times are equal, and 20:15 tomorrow is
		// returned.
		for (LocalDate day = Instant.ofEpochMilli(after).atZone(ZONE).toLocalDate();; day = day.plusDays(1)) {
			long at = day.atTime(hour, minute).atZone(ZONE).toInstant().toEpochMilli();
			if (at > after && runsOn.test(day)) {
				return at;
			}
		}
	}

	@Test
	public void eachLoopRunArmsTheNextRun() throws Exception {
		final int h = 20, m = 15;
		// getDayOfWeek runs from 1 for Monday to 7 for Sunday, so the weekly rule (odd and below
		// 7) keeps Monday, Wednesday and Friday. The 除夕 rule holds on the day before lunar 1-1.
		// The lunar, festival and solar-term settings take their start_time from
		// AppUtils.computeExecuteCalendar.
		Loop[] loops = {
			new Loop("daily", d -> true, () -> new Object[] { "loop_type", 1, "loop_content", "", "summary", "每天",
					"start_time", AppUtils.getFormatDateTime(h, m) }),
			new Loop("weekly Mon Wed Fri", d -> d.getDayOfWeek().getValue() % 2 == 1 && d.getDayOfWeek().getValue() < 7,
					() -> new Object[] { "loop_type", 2, "loop_content", "1,3,5,", "summary", "每周1,3,5",
							"start_time", AppUtils.getFormatDateTime(h, m) }),
			new Loop("monthly on the 15th", d -> d.getDayOfMonth() == 15, () -> new Object[] { "loop_type", 3,
					"loop_content", "15", "summary", "每月的15号", "start_time", AppUtils.getFormatDateTime(h, m) }),
			new Loop("yearly on 3-1", d -> d.getMonthValue() == 3 && d.getDayOfMonth() == 1, () -> new Object[] {
					"loop_type", 4, "loop_content", "3-1", "summary", "每年的3月1日",
					"start_time", AppUtils.getFormatDateTime(h, m) }),
			new Loop("lunar monthly on the 15th", d -> isLunar(d, h, m, 0, 15), () -> new Object[] {
					"loop_type", 5, "loop_content", "15-0", "summary", "农历每月十五", "type", 0, "date", "15-0",
					"flag", 1, "leap_m", 0,
					"start_time", AppUtils.getTime(AppUtils.computeExecuteCalendar("15-0", h, m, 5, false)) }),
			new Loop("lunar yearly on 9-9", d -> isLunar(d, h, m, 9, 9), () -> new Object[] {
					"loop_type", 6, "loop_content", "9-9-0", "summary", "农历每年九月初九", "type", 1, "date", "9",
					"month", "9", "flag", 1, "leap_m", 0,
					"start_time", AppUtils.getTime(AppUtils.computeExecuteCalendar("9-9-0", h, m, 6, false)) }),
			new Loop("festival 除夕", d -> isLunar(d.plusDays(1), h, m, 1, 1), () -> new Object[] {
					"loop_type", 7, "loop_content", "8", "summary", "每年除夕", "type", 2, "cn_fest", 8, "flag", 1,
					"start_time", AppUtils.getTime(AppUtils.computeExecuteCalendar("8", h, m, 7, false)) }),
			new Loop("solar term 冬至", d -> d.equals(winterSolstice(d.getYear())), () -> new Object[] {
					"loop_type", 8, "loop_content", "11", "summary", "每年冬至", "type", 3, "solar_term", 11, "flag", 1,
					"start_time", AppUtils.getTime(AppUtils.computeExecuteCalendar("11", h, m, 8, false)) }) };
		for (int i = 0; i < loops.length; i++) {
			Loop loop = loops[i];
			// Each setting signs in with a new account of its own, so Constants.LIMITID and the
			// stored limit_id belong to a fresh user.
			support.signIn("loop" + i + "@example.com");
			Map<String, Object> values = TaskTestSupport.map(loop.values.get());
			// HOUR and MINUTE are added to the form's values before prepare, which is why the
			// trigger is made here and not with support.trigger.
			values.put("HOUR", h);
			values.put("MINUTE", m);
			Entity trigger = EntityFactory.createTriggerEntity(support.app, "TDT02");
			trigger.prepare(values);
			TaskEntity task = support.createTask(loop.name, trigger, notifyMe(loop.name));

			// For the first setting now is the real start time; after that it is the previous
			// setting's delivered run, so the expected first run moves on with the clock.
			long first = next(now, h, m, loop.runsOn);
			ScheduledAlarm alarm = support.alarm("DATETIME", task.taskId);
			assertNotNull(loop.name + ": armed", alarm);
			// Compared as Instants, so a failure prints both moments as dates.
			assertEquals(loop.name + ": first run", Instant.ofEpochMilli(first), Instant.ofEpochMilli(alarm.triggerAtTime));

			// The clock reaches the run; the host delivers the alarm.
			setClock(alarm.triggerAtTime);
			support.deliver(alarm);
			// The delivery must start ActionService carrying only this task. The service is not
			// run, because this test looks only at the re-arming.
			assertEquals(loop.name + ": run", Arrays.asList(task.taskId),
					TaskTestSupport.taskIds(support.nextStarted(ActionService.class)));
			alarm = support.alarm("DATETIME", task.taskId);
			assertNotNull(loop.name + ": armed again", alarm);
			// The re-armed alarm must fall on the rule's next day after the first run. Example:
			// for daily at 20:15, that is 20:15 on the day after the first run.
			assertEquals(loop.name + ": next run", Instant.ofEpochMilli(next(first, h, m, loop.runsOn)),
					Instant.ofEpochMilli(alarm.triggerAtTime));
		}
	}

	@Test
	public void pausedTaskIsNotRun() throws Exception {
		support.signIn("paused@example.com");
		// A daily 10:00 task, armed by createTask before it is paused.
		final TaskEntity task = support.createTask("每天喝水", support.trigger("TDT02", "loop_type", 1, "loop_content",
				"", "summary", "每天", "start_time", AppUtils.getFormatDateTime(10, 0), "HOUR", 10, "MINUTE", 0),
				notifyMe("喝水"));
		// Paused as the task screens do it: task_cancel, then status 0.
		final AtomicBoolean cancelled = new AtomicBoolean();
		// The override of processMsg only flags that the task_cancel reply has come.
		new TaskCancelUploader(task.taskId, support.url("task_cancel")) {
			@Override
			public void processMsg(String msg) {
				cancelled.set(true);
			}
		}.upload(support.app);
		// Waits for the reply before the local status is changed.
		ScreenTestSupport.waitUntil("task_cancel", cancelled::get);
		ContentValues values = new ContentValues();
		values.put("status", 0);
		// Only the local row changes; the alarm that createTask set is still read below.
		TaskManager.getTaskManager(support.app).updateTask(task.taskId, values);

		ScheduledAlarm alarm = support.alarm("DATETIME", task.taskId);
		setClock(alarm.triggerAtTime);
		support.deliver(alarm);

		// The delivery reaches a paused task, so no ActionService start may follow.
		assertTrue(support.notStarted(ActionService.class));
		ScheduledAlarm again = support.alarm("DATETIME", task.taskId);
		assertNotNull("the paused task keeps an alarm", again);
		// The alarm that remains is a repeating one (its interval is above zero).
		assertTrue(again.interval > 0);
		ScreenTestSupport.waitUntil("the alarm's task_cancel",
				() -> support.backendLog(task.taskId).split("stopped", -1).length == 3);
		assertEquals(0, support.backendTask(task.taskId).getInt("status"));
	}

	@Test
	public void afterRebootAndClockChangeTheAlarmsAreSetAgain() throws Exception {
		support.signIn("boot@example.com");
		// Three days ahead, so the fixed run is still to come.
		LocalDate day = LocalDate.now(ZONE).plusDays(3);
		TaskEntity fixed = support.createTask("生日", support.trigger("TDT01", "YEAR", day.getYear(), "MONTH",
				day.getMonthValue(), "DAY", day.getDayOfMonth(), "HOUR", 8, "MINUTE", 0), notifyMe("生日快乐"));
		TaskEntity weekly = support.createTask("周报", support.trigger("TDT02", "loop_type", 2, "loop_content", "5,",
				"summary", "每周5", "start_time", AppUtils.getFormatDateTime(17, 45), "HOUR", 17, "MINUTE", 45),
				notifyMe("写周报"));
		TaskEntity paused = support.createTask("暂停", support.trigger("TDT02", "loop_type", 1, "loop_content", "",
				"summary", "每天", "start_time", AppUtils.getFormatDateTime(6, 0), "HOUR", 6, "MINUTE", 0),
				notifyMe("不响"));
		ContentValues values = new ContentValues();
		values.put("status", 0);
		// Paused only in the local table; after the reboot this task must get no alarm.
		TaskManager.getTaskManager(support.app).updateTask(paused.taskId, values);
		// Read before the reboot, so they can be compared with the alarms set again.
		long fixedAt = support.alarm("DATETIME", fixed.taskId).triggerAtTime;
		long weeklyAt = support.alarm("DATETIME", weekly.taskId).triggerAtTime;

		// A reboot clears every alarm.
		AlarmManager alarmManager = support.alarmManager();
		// Each alarm, polling included, is cancelled through its own PendingIntent.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}
		support.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling lets the app handle the broadcast, which must set the alarms again.
		ScreenTestSupport.idle();

		// Compared to the minute, as in the fixed-time test.
		assertEquals(fixedAt / 60000, support.alarm("DATETIME", fixed.taskId).triggerAtTime / 60000);
		// First checks, to the millisecond, that the weekly run was armed for the next Friday (day
		// 5) at 17:45 after now.
		assertEquals(next(now, 17, 45, d -> d.getDayOfWeek().getValue() == 5), weeklyAt);
		assertEquals(weeklyAt, support.alarm("DATETIME", weekly.taskId).triggerAtTime);
		assertNull(support.alarm("DATETIME", paused.taskId));
		// Found by its Polling action and request code Integer.MAX_VALUE; it repeats every 60000
		// ms, one minute.
		ScheduledAlarm polling = support.alarm("Polling", Integer.MAX_VALUE);
		assertEquals(60000, polling.interval);

		// The clock is changed: the polling alarm is cancelled and set again.
		alarmManager.cancel(polling.operation);
		// Only the polling alarm is cancelled before ACTION_TIME_CHANGED, so the checks below show
		// that this broadcast sets it again.
		support.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		ScreenTestSupport.idle();
		polling = support.alarm("Polling", Integer.MAX_VALUE);
		assertNotNull(polling);
		// A trigger time of 0 is already past, so the alarm is due at once and then repeats every
		// minute.
		assertEquals(0, polling.triggerAtTime);
		assertEquals(60000, polling.interval);
	}
}
