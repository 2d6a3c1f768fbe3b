/*
 * Drives the create-task wizard end to end under Robolectric, against a backend reached through
 * ScreenTestSupport. Each test registers and logs in a fresh account, opens the wizard from the
 * main screen, then steps through trigger, fire and end screens by clicking real views. Results
 * are checked three ways: in the current task held by TaskManager, in the task list the backend
 * returns, and in the local task store. The helpers pick channels and list rows by their visible
 * text, so they depend on the labels the screens show.
 */
package com.allenex.memoplus.ui.activity;

import static com.allenex.memoplus.ui.ScreenTestSupport.BACKEND;
import static com.allenex.memoplus.ui.ScreenTestSupport.call;
import static com.allenex.memoplus.ui.ScreenTestSupport.click;
import static com.allenex.memoplus.ui.ScreenTestSupport.follow;
import static com.allenex.memoplus.ui.ScreenTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.HttpService;
import com.allenex.memoplus.http.Uploader;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.ScreenTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** The create-task wizard: from a template, a custom task end to end, a full account, activation. */
@RunWith(RobolectricTestRunner.class)
public class TaskWizardTest extends ScreenTestSupport {
	/**
	 * Numbers the accounts openWizard registers, so each call uses a different email address.
	 */
	private static int accounts;

	/** Runs what is due on the main looper in the next 300 ms (TaskFireActivity waits 100 ms). */
	private static void settle() {
		// Advances the main looper's clock by 300 ms and runs everything posted in that time,
		// which covers the fire screen's 100 ms delayed setup with room to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** A new account logged in on this device; returns the wizard's first screen. */
	private static TaskTriggerActivity openWizard() throws Exception {
		String email = "wizard" + (++accounts) + "@example.com";
		call("/memo_v3/register?email=" + email + "&pw=secret");
		MainActivity main = AccountScreensTest.logIn(email, "secret");
		// The create-task button on the main screen starts the wizard's trigger screen, which
		// follow returns.
		click(main.findViewById(R.id.main_create_task));
		return follow(main, TaskTriggerActivity.class);
	}

	/** Clicks the channel of that name on the paging bar. */
	public static void pickChannel(Activity a, int pagingId, String name) {
		// The paging layout's first child holds one item view per channel; each is matched by the
		// text of its description view.
		ViewGroup items = (ViewGroup) ((ViewGroup) a.findViewById(pagingId)).getChildAt(0);
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView desc = (TextView) items.getChildAt(i).findViewById(R.id.mode_choose_fling_item_desc);
			if (name.equals(desc.getText().toString())) {
				click(items.getChildAt(i));
				return;
			}
		}
		// Reached only when no channel item carries that text, so a renamed channel fails the test
		// here.
		throw new AssertionError("no channel " + name);
	}

	/** Clicks the template or trigger row of that name, as the list shows it. */
	private static void pickRow(TaskTriggerActivity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.task_trigger_listview);
		// Walks the adapter rather than the ListView's children, so rows that are not laid out are
		// still found.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// the row's button gets a new id from the list (its row code), so it is found by place
			Button b = (Button) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(0);
			// Hidden buttons are skipped, so a row only counts if its button is visible and its
			// text matches exactly.
			if (b.getVisibility() == View.VISIBLE && name.equals(b.getText().toString())) {
				click(b);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Custom trigger "battery below 20%" set in its form; returns the fire step. */
	private static TaskFireActivity batteryTrigger(TaskTriggerActivity trigger) {
		// Picks the phone channel, then the battery row, which opens the trigger's setting form
		// instead of a template.
		pickChannel(trigger, R.id.task_trigger_paginglayout, "手机");
		pickRow(trigger, "电量");
		TriggerSettingActivity setting = follow(trigger, TriggerSettingActivity.class);
		((SeekBar) setting.findViewById(R.id.batterySeekBar)).setProgress(15);
		// Confirming the form saves the trigger into the current task and starts the fire step.
		click(setting.findViewById(R.id.confirmBtn));
		TaskFireActivity fire = follow(setting, TaskFireActivity.class);
		// Lets the fire screen finish its delayed setup before the caller touches its views.
		settle();
		return fire;
	}

	/**
	 * Finds a task by id in the backend's task list for the logged-in account, or returns null if
	 * the list lacks it.
	 */
	private static JSONObject serverTask(int id) throws Exception {
		// edit_time=0 asks for the list from the start; limit_id is the value the login stored in
		// preferences, "0" if none.
		JSONArray list = new JSONObject(call("/memo_v3/task_all?edit_time=0&limit_id="
				+ prefs().getString("limit_id", "0"))).getJSONObject("data").getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Finds a task by id among those TaskManager's queryTask(null) returns from the local store,
	 * or null.
	 */
	private static TaskEntity localTask(int id) {
		for (TaskEntity t : TaskManager.getTaskManager(RuntimeEnvironment.getApplication()).queryTask(null)) {
			if (t.taskId == id) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void templateFillsTheTaskAndGoesOnToItsNextStep() throws Exception {
		TaskTriggerActivity trigger = openWizard();
		pickChannel(trigger, R.id.task_trigger_paginglayout, "手机");
		pickRow(trigger, "电量低于20时提醒我");

		// A template of the default type skips the fire step and goes straight to the end screen
		// with the task filled in.
		TaskEndActivity end = follow(trigger, TaskEndActivity.class);
		TaskEntity task = TaskManager.getTaskManager(end).getCurrentTask();
		assertEquals(3, task.templateId);
		assertEquals("TPH02", task.getTriggerEntity(0).tag);
		assertEquals(20, task.getTriggerEntity(0).getParams("BATTERY_LEVEL"));
		assertEquals("FNT01", task.getFireEntity(0).tag);
		assertEquals("电量低于20时提醒我", ((EditText) end.findViewById(R.id.title)).getText().toString());

		// a template of type 4 goes on to the fire step, with the template's fire channel shown
		ChannelEntity phone = Constants.channelList.get(3);
		// Changes the first template of this shared channel entry in place, so picking the same
		// row again now routes to the fire step.
		phone.templateList.get(0).type = 4;
		pickRow(trigger, "电量低于20时提醒我");
		TaskFireActivity fire = follow(trigger, TaskFireActivity.class);
		settle();
		// The fire setting layout holds one child, the form of the template's fire channel.
		assertEquals(1, ((ViewGroup) fire.findViewById(R.id.task_fire_setting_layout)).getChildCount());
	}

	@Test
	public void customTaskIsCreatedOnTheBackendStoredAndArmed() throws Exception {
		// Trigger set to battery with the bar at 15, which the title below shows as 20%.
		TaskFireActivity fire = batteryTrigger(openWizard());
		pickChannel(fire, R.id.task_fire_paginglayout, "通知");
		((EditText) fire.findViewById(R.id.contentEdt)).setText("该充电了");
		// With a notification content filled in, next moves to the end screen.
		click(fire.findViewById(R.id.task_fire_next));

		TaskEndActivity end = follow(fire, TaskEndActivity.class);
		EditText title = (EditText) end.findViewById(R.id.title);
		// The suggested title begins with the trigger summary and " > " (ten characters in all);
		// what follows it is not checked.
		assertEquals("电量低于20% > ", title.getText().toString().substring(0, 10));
		title.setText("充电提醒");
		// Checking the once box makes the task non-repeating, which shows as isLoop 0 in the
		// stored task.
		end.findViewById(R.id.onceChk).performClick();
		// Saving sends the task to the backend, stores it locally and returns to the main screen.
		click(end.findViewById(R.id.s_e));

		follow(end, MainActivity.class);
		assertTrue(end.isFinishing());
		// The task id is the one the backend assigned, read back from the task still current in
		// TaskManager.
		int id = TaskManager.getTaskManager(end).getCurrentTask().taskId;
		JSONObject onServer = serverTask(id);
		assertNotNull(onServer);
		assertEquals("充电提醒", onServer.getString("name"));
		// Status 1 on the server marks the task as running, as the save created it.
		assertEquals(1, onServer.getInt("status"));
		assertEquals("TPH02", onServer.getString("trid"));
		assertEquals("FNT01", onServer.getString("frid"));
		TaskEntity stored = localTask(id);
		assertNotNull(stored);
		assertEquals("充电提醒", stored.title);
		// what BatteryBroadCastReceiver looks for: a phone-channel TPH02 task with status 1
		assertEquals(7, stored.tcId);
		assertEquals("TPH02", stored.trId);
		assertEquals(1, stored.status);
		assertEquals(0, stored.isLoop);
	}

	@Test
	public void fullAccountShowsItsMessage() throws Exception {
		TaskTriggerActivity trigger = openWizard();
		// Builds a bare task_create request for this account: its limit_id, status 1 and empty
		// task data.
		Map<String, String> params = new HashMap<String, String>();
		params.put("limit_id", prefs().getString("limit_id", "0"));
		params.put("status", "1");
		params.put("task_data", "{}");
		// Creates START_CAP tasks straight on the backend, so the account is at its cap before the
		// wizard saves.
		for (int i = 0; i < BackendServer.START_CAP; i++) {
			HttpService.post(BACKEND + "/memo_v3/task_create", params, new Uploader.Form[1]);
		}
		pickChannel(trigger, R.id.task_trigger_paginglayout, "手机");
		pickRow(trigger, "电量低于20时提醒我");
		TaskEndActivity end = follow(trigger, TaskEndActivity.class);
		// Saving now fails on the backend, and the screen answers with a message dialog instead of
		// leaving.
		click(end.findViewById(R.id.save));

		// The dialog comes after the request returns, so the test polls until its content text
		// starts with the over-the-limit message.
		ScreenTestSupport.waitUntil("the full-account message", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.contentTv) != null
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.contentTv)).getText().toString()
						.startsWith("由于您运行的任务数超过上限"));
		// The refused task must not reach the local store.
		assertEquals(0, TaskManager.getTaskManager(end).queryTaskNum(null));
		// Dismissing the message still leaves the wizard for the main screen.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn));
		follow(end, MainActivity.class);
	}

	@Test
	public void activationBarSendsTheUserToBindingAndBack() throws Exception {
		TaskFireActivity fire = batteryTrigger(openWizard());
		pickChannel(fire, R.id.task_fire_paginglayout, "新浪微博");
		// A channel not yet bound shows the activation bar in place of the content form.
		assertEquals(View.VISIBLE, fire.findViewById(R.id.task_fire_active_layout).getVisibility());
		assertEquals(View.GONE, fire.findViewById(R.id.task_fire_content_layout).getVisibility());
		click(fire.findViewById(R.id.task_fire_activate_bt));
		// The activate button opens a confirmation dialog; confirming it starts the binding screen
		// for a result.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.channel_activate_confirm));

		ShadowActivity.IntentForResult oauth = ScreenTestSupport.startedForResult(fire);
		assertEquals(OAuthActivity.class.getName(), oauth.intent.getComponent().getClassName());
		// The fire screen starts OAuthActivity with request code 0 and the channel number 10 in
		// the CHANNEL extra.
		assertEquals(0, oauth.requestCode);
		assertEquals(10, oauth.intent.getIntExtra("CHANNEL", -1));
		// Hands back an OK result carrying the bound account name, as the binding screen would.
		shadowOf(fire).receiveResult(oauth.intent, Activity.RESULT_OK, new Intent().putExtra("ACCOUNT", "weibo_user"));

		// The result is saved in preferences under keys ending in the channel number, and the
		// channel status becomes 2.
		assertEquals("weibo_user", prefs().getString("active_10", null));
		assertEquals(2, prefs().getInt("channel_status_int_10", 0));
		// Once bound, the bar hides and the content form shows.
		assertEquals(View.GONE, fire.findViewById(R.id.task_fire_active_layout).getVisibility());
		assertEquals(View.VISIBLE, fire.findViewById(R.id.task_fire_content_layout).getVisibility());
	}

	@Test
	public void homeFromAStepAsksFirstThenDropsTheStep() throws Exception {
		TaskTriggerActivity trigger = openWizard();
		click(trigger.findViewById(R.id.top_home));
		// Cancelling the home dialog keeps the user on the step and starts nothing.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn));
		assertNull(shadowOf(trigger).getNextStartedActivity());
		click(trigger.findViewById(R.id.top_home));
		// Confirming it starts the main screen and finishes the step.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
		assertEquals(MainActivity.class.getName(), ScreenTestSupport.nextStarted(trigger).getComponent().getClassName());
		assertTrue(trigger.isFinishing());
	}
}
