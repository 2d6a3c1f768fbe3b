/*
 * Robolectric tests that drive the task manager list, the task detail screen and the edit wizard
 * against the local backend reached through call(). Each test logs in with a new account. The
 * helpers build tasks from quick templates, upload them, and sometimes store them locally through
 * TaskManager. Results are checked in three places: the local task table (local), the backend's
 * task_all list (onBackend) and the shadow AlarmManager (alarmOf). The limit_id saved in
 * preferences by the log-in is sent with every backend call, so log-in must come before any of
 * these helpers.
 */
package com.allenex.memoplus.ui.activity;

import static com.allenex.memoplus.ui.ScreenTestSupport.call;
import static com.allenex.memoplus.ui.ScreenTestSupport.click;
import static com.allenex.memoplus.ui.ScreenTestSupport.follow;
import static com.allenex.memoplus.ui.ScreenTestSupport.idle;
import static com.allenex.memoplus.ui.ScreenTestSupport.prefs;
import static com.allenex.memoplus.ui.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.TemplateEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.data.SmsEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.service.ActionService;
import com.allenex.memoplus.service.EntityFactory;
import com.allenex.memoplus.service.NotificationService;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.ScreenTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Managing tasks: the list in its slots, start and pause, sync, detail and log, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagementTest extends ScreenTestSupport {
	/**
	 * Template names, matched exactly against the names of the quick templates in
	 * Constants.channelList.
	 */
	private static final String DAILY = "每天早上8点提醒我";
	private static final String BATTERY = "电量低于20时提醒我";
	/**
	 * Action of the SMS retry alarm; alarmOf uses it to tell retry alarms apart from a task's
	 * DATETIME alarm.
	 */
	private static final String SMS_RETRY = "com.allenex.memoplus.service.SMS_MULTI_SEND_ACTION";
	/**
	 * Counts registrations across the whole run, so each test gets an account nobody has used;
	 * email keeps the latest address for later credit and log-in calls in the same test.
	 */
	private static int accounts;
	private static String email;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static MainActivity logIn() throws Exception {
		email = "tasks" + (++accounts) + "@example.com";
		call("/memo_v3/register?email=" + email + "&pw=secret");
		return AccountScreensTest.logIn(email, "secret");
	}

	/** A task from a quick template as the trigger step builds it; a fire given replaces its own. */
	private static TaskEntity task(String templateName, int status, Entity fire) {
		TaskEntity task = new TaskEntity();
		for (ChannelEntity c : Constants.channelList) {
			if (c.templateList != null) {
				for (TemplateEntity t : c.templateList) {
					if (templateName.equals(t.name)) {
						task.setTemplate(app(), t);
					}
				}
			}
		}
		if (fire != null) {
			task.addFire(fire);
		}
		task.status = status;
		return task;
	}

	/** A fire as its form fills it in. */
	private static Entity fire(String tag, Object... params) {
		Entity fire = EntityFactory.createFireEntity(app(), tag);
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		fire.prepare(map);
		return fire;
	}

	/** Sends the task to the backend as the last wizard step does; returns it with its id. */
	private static TaskEntity upload(TaskEntity task) throws Exception {
		createOnBackend(task);
		return task;
	}

	/** Uploads the task and stores it as the last wizard step does. */
	private static TaskEntity create(TaskEntity task) throws Exception {
		upload(task);
		TaskManager.getTaskManager(app()).saveTask(new ArrayList<TaskEntity>(Arrays.asList(task)));
		return task;
	}

	/**
	 * The id goes straight into the where clause on _id; null means no row, as the delete tests
	 * expect.
	 */
	private static TaskEntity local(int id) {
		List<TaskEntity> list = TaskManager.getTaskManager(app()).queryTask("_id = " + id);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The task as task_all gives it, or null. */
	private static JSONObject onBackend(int id) throws Exception {
		JSONArray list = new JSONObject(call("/memo_v3/task_all?edit_time=0&limit_id=" + prefs().getString("limit_id", "0")))
				.getJSONObject("data").getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** Another device (or the server) acts on the task. */
	private static void elsewhere(String action, int id) throws Exception {
		assertTrue(call("/memo_v3/" + action + "?task_id=" + id + "&limit_id=" + prefs().getString("limit_id", "0"))
				.contains("\"no\":0"));
	}

	private static TaskManagerActivity openManager(MainActivity main) {
		click(main.findViewById(R.id.main_manage_task));
		return follow(main, TaskManagerActivity.class);
	}

	/**
	 * The adapter builds a new view for the position instead of reading the ListView's children.
	 * Rows that are not laid out can still be reached, and each call shows the current data, which
	 * is why tests call row again after every action.
	 */
	private static View row(TaskManagerActivity manager, int position) {
		ListView list = (ListView) manager.findViewById(R.id.task_manager_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static TaskCheckActivity openDetail(TaskManagerActivity manager, int position) {
		click(row(manager, position));
		return follow(manager, TaskCheckActivity.class);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static int background(Activity a, int id) {
		return background(a.getWindow().getDecorView(), id);
	}

	/**
	 * Gives the drawable resource the background was inflated from, so it can be compared with
	 * R.drawable ids.
	 */
	private static int background(View parent, int id) {
		return shadowOf(parent.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static void waitForToast(String text) {
		// Polls until the latest toast equals the text exactly, since start, pause and delete
		// report back asynchronously.
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
	}

	/** The alarm set for the task, or null. */
	private static ShadowAlarmManager.ScheduledAlarm alarmOf(int taskId, String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (action.equals(i.getAction()) && i.getIntExtra("TASKID", -1) == taskId) {
				return a;
			}
		}
		return null;
	}

	/**
	 * The list always has SLOT_LIMIT rows. Here it has two task rows, the first running and the
	 * second paused, each shown by its start button's background. Row 2 is the first empty slot,
	 * and its add button starts the trigger wizard and finishes the manager.
	 */
	@Test
	public void listShowsTheTasksInTheirSlotsAndAnEmptySlotOpensTheWizard() throws Exception {
		MainActivity main = logIn();
		TaskEntity daily = create(task(DAILY, 1, null));
		create(task(BATTERY, 0, null));

		TaskManagerActivity manager = openManager(main);
		assertEquals("已有任务 2/" + BackendServer.SLOT_LIMIT, text(manager, R.id.taskManagerTitleTv));
		assertEquals(BackendServer.SLOT_LIMIT,
				((ListView) manager.findViewById(R.id.task_manager_list)).getAdapter().getCount());
		View first = row(manager, 0);
		assertEquals(DAILY, text(first, R.id.taskTitleTv));
		assertEquals(daily.getTriggerEntity(0).name, text(first, R.id.task_trigger_content));
		assertEquals(daily.getFireEntity(0).name, text(first, R.id.task_fire_content));
		assertEquals(R.drawable.create_task_btn_save_run_anim, background(first, R.id.task_start));
		assertEquals("启停", text(first, R.id.task_start));
		View second = row(manager, 1);
		assertEquals(BATTERY, text(second, R.id.taskTitleTv));
		assertEquals(R.drawable.stop_button, background(second, R.id.task_start));

		click(row(manager, 2).findViewById(R.id.addBtn));
		follow(manager, TaskTriggerActivity.class);
		assertTrue(manager.isFinishing());
	}

	/**
	 * The task is only uploaded, so both the local row and the alarm must come from the startup
	 * path of LoadingActivity. GUIDE_SHOW is set first so the launch ends in MainActivity.
	 */
	@Test
	public void startWithTheStoredAccountArmsItsRunningTimeTask() throws Exception {
		logIn();
		int id = upload(task(DAILY, 1, null)).taskId;
		prefs().edit().putBoolean("GUIDE_SHOW", true).commit();
		Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.allenex.memoplus");
		follow(Robolectric.buildActivity(LoadingActivity.class, launch).setup().get(), MainActivity.class);
		assertEquals(1, local(id).status);
		assertNotNull(alarmOf(id, "DATETIME"));
	}

	/**
	 * The task is uploaded paused and only reaches the list through the sync button. No DATETIME
	 * alarm exists until it is started, and the DAILY template's time shows up as an 8:00 alarm.
	 */
	@Test
	public void startAndPauseFromTheListArmAndDisarmATimeTask() throws Exception {
		MainActivity main = logIn();
		int id = upload(task(DAILY, 0, null)).taskId;
		TaskManagerActivity manager = openManager(main);
		click(manager.findViewById(R.id.task_manager_sync));
		waitUntil("the synced task in the list",
				() -> local(id) != null && row(manager, 0).findViewById(R.id.task_start) != null);
		assertNull(alarmOf(id, "DATETIME"));

		click(row(manager, 0).findViewById(R.id.task_start));
		waitForToast("任务已开始");
		assertEquals(1, local(id).status);
		assertEquals(1, onBackend(id).getInt("status"));
		assertEquals(R.drawable.create_task_btn_save_run_anim, background(row(manager, 0), R.id.task_start));
		ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(id, "DATETIME");
		assertNotNull(alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));

		// The alarm is kept before pausing, so firing it afterwards shows whether the pause also
		// stops it from running.
		click(row(manager, 0).findViewById(R.id.task_start));
		waitForToast("任务已暂停");
		assertEquals(0, local(id).status);
		assertEquals(0, onBackend(id).getInt("status"));
		// when the alarm comes, the paused task is not run
		alarms().fireAlarm(alarm);
		// Lets the fired broadcast be handled before the started services are inspected.
		idle();
		Intent started;
		// Drains every service start recorded since the alarm; none of them may be ActionService.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			assertFalse(ActionService.class.getName().equals(started.getComponent().getClassName()));
		}
		assertEquals(0, local(id).status);
	}

	@Test
	public void pauseFromTheListCancelsAnSmsRetry() throws Exception {
		MainActivity main = logIn();
		int id = create(task(BATTERY, 1, sms())).taskId;
		smsRetryPending(id);

		TaskManagerActivity manager = openManager(main);
		click(row(manager, 0).findViewById(R.id.task_start));
		waitForToast("任务已暂停");
		assertEquals(0, local(id).status);
		assertNull(new MemoPlusDBHelper(app()).querySmsTemp(id));
		assertNull(alarmOf(id, SMS_RETRY));
	}

	private static Entity sms() {
		return fire("FSM01", "SENDER", new ArrayList<String>(Arrays.asList("10086")), "CONTENT", "该充电了");
	}

	/** What the SMS sender leaves when the carrier's limit is hit: the rest, retried in an hour. */
	private static void smsRetryPending(int id) {
		SmsEntity retry = new SmsEntity();
		retry.setId(id);
		retry.setAddrs("{\"addrs\":[\"10086\"]}");
		retry.setBody("该充电了");
		new MemoPlusDBHelper(app()).insertSmsTemp(retry);
		NotificationService.startSmsSendAlarm(app(), System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, id);
		assertNotNull(alarmOf(id, SMS_RETRY));
	}

	@Test
	public void startAndPauseFromTheDetail() throws Exception {
		MainActivity main = logIn();
		int id = create(task(BATTERY, 1, null)).taskId;
		TaskCheckActivity detail = openDetail(openManager(main), 0);
		assertEquals("启停", text(detail, R.id.task_start));

		click(detail.findViewById(R.id.task_start));
		waitForToast("任务已暂停");
		assertEquals(0, local(id).status);
		assertEquals(0, onBackend(id).getInt("status"));
		assertEquals(R.drawable.stop_button, background(detail, R.id.task_start));

		click(detail.findViewById(R.id.task_start));
		waitForToast("任务已开始");
		assertEquals(1, local(id).status);
		assertEquals(1, onBackend(id).getInt("status"));
		assertEquals(R.drawable.create_task_btn_save_run_anim, background(detail, R.id.task_start));
	}

	@Test
	public void failedStartFromTheListShowsItsMessageAndKeepsTheTask() throws Exception {
		MainActivity main = logIn();
		int id = create(task(BATTERY, 0, null)).taskId;
		elsewhere("task_delete", id);
		TaskManagerActivity manager = openManager(main);

		click(row(manager, 0).findViewById(R.id.task_start));
		waitForToast("操作失败");
		assertEquals(0, local(id).status);
		assertEquals(R.drawable.stop_button, background(row(manager, 0), R.id.task_start));
	}

	@Test
	public void failedStartFromTheDetailShowsItsMessageAndKeepsTheTask() throws Exception {
		MainActivity main = logIn();
		int id = create(task(BATTERY, 0, null)).taskId;
		TaskCheckActivity detail = openDetail(openManager(main), 0);

		backend.stop();
		try {
			click(detail.findViewById(R.id.task_start));
			waitForToast("操作失败");
		} finally {
			// Restarting in finally puts a fresh server into the shared field even when the wait
			// for the toast fails, so later tests still have a backend.
			backend = ScreenTestSupport.startBackend();
		}
		assertEquals(0, local(id).status);
		assertEquals(R.drawable.stop_button, background(detail, R.id.task_start));
	}

	@Test
	public void syncBringsNewChangedAndFinishedTasksAndTheSlots() throws Exception {
		MainActivity main = logIn();
		TaskManagerActivity manager = openManager(main);
		TaskEntity once = task(BATTERY, 1, null);
		// "只执行一次" ticked on the last step
		((TriggerEntity) once.getTriggerEntity(0)).isLoop = 0;
		once.isLoop = 0;
		int running = upload(once).taskId;
		int paused = upload(task(DAILY, 0, null)).taskId;
		click(manager.findViewById(R.id.task_manager_sync));
		waitUntil("the first sync", () -> local(running) != null && local(paused) != null);
		assertEquals(1, local(running).status);
		assertEquals(0, local(paused).status);
		assertEquals("已有任务 2/" + BackendServer.SLOT_LIMIT, text(manager, R.id.taskManagerTitleTv));

		// elsewhere: a slot bought, one task started, one run to its end, one more created
		call("/admin/credit?email=" + email + "&coins=" + BackendServer.SLOT_PRICE);
		assertTrue(call("/memo_v3/buy_good?good_id=1&num=1&limit_id=" + prefs().getString("limit_id", "0"))
				.contains("\"no\":0"));
		elsewhere("task_start", paused);
		elsewhere("task_finish", running);
		int added = upload(task(BATTERY, 0, null)).taskId;
		click(manager.findViewById(R.id.task_manager_sync));
		waitUntil("the second sync", () -> local(added) != null);
		assertEquals(1, local(paused).status);
		// Status 3 marks the finished one-off task, which is shown with the finish image in row 0.
		assertEquals(3, local(running).status);
		// Buying good 1 once raises the stored slot count from START_CAP to START_CAP + 1.
		assertEquals(BackendServer.START_CAP + 1, new MemoPlusDBHelper(app()).queryItem(1).number);
		assertEquals("已有任务 3/" + BackendServer.SLOT_LIMIT, text(manager, R.id.taskManagerTitleTv));
		assertEquals(R.drawable.manage_task_img_finish, background(row(manager, 0), R.id.task_start));
		click(row(manager, 0).findViewById(R.id.task_start));
		// No wait is needed here, because the one-off refusal toast is shown at once, without a
		// server round trip.
		assertEquals("该任务为一次性任务", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLockedSlotIsBoughtWithCoins() throws Exception {
		MainActivity main = logIn();
		TaskManagerActivity manager = openManager(main);
		int owned = BackendServer.START_CAP, last = BackendServer.SLOT_LIMIT - 1;
		assertNotNull(row(manager, owned - 1).findViewById(R.id.addBtn));
		assertNotNull(row(manager, owned).findViewById(R.id.unlockBtn));

		// with no coins the dialog refuses
		click(row(manager, last).findViewById(R.id.unlockBtn));
		Dialog buy = ShadowDialog.getLatestDialog();
		click(buy.findViewById(R.id.buyBtn));
		assertEquals("余额不足！", ShadowToast.getTextOfLatestToast());
		buy.dismiss();
		idle();

		// coins credited on the server reach the phone at the next log-in; a slot is bought
		call("/admin/credit?email=" + email + "&coins=" + BackendServer.SLOT_PRICE);
		// Coins credited on the server only reach the phone at log-in, so the manager is reopened
		// from a fresh log-in.
		manager = openManager(AccountScreensTest.logIn(email, "secret"));
		click(row(manager, last).findViewById(R.id.unlockBtn));
		Dialog buy2 = ShadowDialog.getLatestDialog();
		click(buy2.findViewById(R.id.buyBtn));
		waitUntil("the purchase", () -> !buy2.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("成功!"));
		// The credit was exactly SLOT_PRICE, so the balance kept in preferences ends at 0. Row
		// owned becomes addable and the next row stays locked.
		assertEquals(0, prefs().getInt("money", -1));
		assertNotNull(row(manager, owned).findViewById(R.id.addBtn));
		assertNotNull(row(manager, owned + 1).findViewById(R.id.unlockBtn));
	}

	@Test
	public void detailShowsTheSummaryWithTagIconsAndThePagedLog() throws Exception {
		MainActivity main = logIn();
		TaskEntity task = create(task(BATTERY, 1, fire("FNT01", "CONTENT", "电量只剩(>level<)了")));
		// 100 more log lines than a page: started and stopped 50 times on the backend
		for (int i = 0; i < 50; i++) {
			elsewhere("task_cancel", task.taskId);
			elsewhere("task_start", task.taskId);
		}
		TaskCheckActivity detail = openDetail(openManager(main), 0);

		assertEquals(task.title, text(detail, R.id.taskTitleTv));
		assertEquals(task.getTriggerEntity(0).name, text(detail, R.id.triggerNameTv));
		assertEquals(task.getFireEntity(0).name, text(detail, R.id.fireNameTv));
		CharSequence fire = ((TextView) detail.findViewById(R.id.fireContentTv)).getText();
		assertTrue(fire.toString(), fire.toString().contains("电量只剩(>level<)了"));
		ImageSpan[] icons = ((Spanned) fire).getSpans(0, fire.length(), ImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(fire.toString().indexOf("(>level<)"), ((Spanned) fire).getSpanStart(icons[0]));

		click(detail.findViewById(R.id.logBtn));
		waitForToast("操作成功 ，有 100 条记录");
		ListView log = (ListView) detail.findViewById(R.id.task_check_listview);
		assertEquals(View.VISIBLE, log.getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.task_check_layout).getVisibility());
		// The first page holds 100 entries, newest first, plus a load-more row at position 100.
		assertEquals(101, log.getAdapter().getCount());
		assertEquals("started", text(log.getAdapter().getView(0, null, log), R.id.task_check_item_title));
		View more = log.getAdapter().getView(100, null, log).findViewById(R.id.loadingBtn);
		assertEquals(View.VISIBLE, more.getVisibility());
		click(more);
		// The second page brings only the creation entry. The count stays 101 because that entry
		// now fills position 100 in place of the load-more row.
		waitForToast("操作成功 ，有 1 条记录");
		assertEquals(101, log.getAdapter().getCount());
		assertEquals("created", text(log.getAdapter().getView(100, null, log), R.id.task_check_item_title));
	}

	@Test
	public void editGoesThroughTheWizardFilledInAndSendsTaskEdit() throws Exception {
		MainActivity main = logIn();
		int id = create(task(BATTERY, 0, fire("FNT01", "CONTENT", "该充电了"))).taskId;
		TaskCheckActivity detail = openDetail(openManager(main), 0);

		click(detail.findViewById(R.id.editBtn));
		TriggerSettingActivity setting = follow(detail, TriggerSettingActivity.class);
		assertEquals("20", text(setting, R.id.batteryTv));
		((SeekBar) setting.findViewById(R.id.batterySeekBar)).setProgress(25);
		click(setting.findViewById(R.id.confirmBtn));
		TaskFireActivity fire = follow(setting, TaskFireActivity.class);
		// Gives the fire screen 300 ms of main-looper time to fill in its fields before they are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("该充电了", text(fire, R.id.contentEdt));
		click(fire.findViewById(R.id.task_fire_next));
		TaskEndActivity end = follow(fire, TaskEndActivity.class);
		click(end.findViewById(R.id.save));
		follow(end, MainActivity.class);

		assertEquals(30, new JSONObject(onBackend(id).getString("tdata")).getInt("battery_level"));
		assertEquals(30, local(id).getTriggerEntity(0).getParams("BATTERY_LEVEL"));
		// One local task after saving shows the edit replaced the task rather than adding one.
		assertEquals(1, TaskManager.getTaskManager(app()).queryTaskNum(null));
	}

	@Test
	public void deleteAfterConfirmRemovesTheTaskAndItsSmsRetry() throws Exception {
		MainActivity main = logIn();
		int id = create(task(BATTERY, 1, sms())).taskId;
		smsRetryPending(id);
		TaskCheckActivity detail = openDetail(openManager(main), 0);

		click(detail.findViewById(R.id.deleteBtn));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
		waitForToast("操作成功");
		assertTrue(detail.isFinishing());
		assertNull(local(id));
		assertNull(onBackend(id));
		assertNull(new MemoPlusDBHelper(app()).querySmsTemp(id));
		assertNull(alarmOf(id, SMS_RETRY));
	}

	@Test
	public void failedDeleteShowsItsMessageAndKeepsTheTask() throws Exception {
		MainActivity main = logIn();
		int id = create(task(BATTERY, 1, null)).taskId;
		TaskCheckActivity detail = openDetail(openManager(main), 0);
		// gone from the backend already, so the backend refuses the delete
		elsewhere("task_delete", id);

		click(detail.findViewById(R.id.deleteBtn));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
		waitForToast("操作失败");
		assertFalse(detail.isFinishing());
		assertNotNull(local(id));
	}
}
