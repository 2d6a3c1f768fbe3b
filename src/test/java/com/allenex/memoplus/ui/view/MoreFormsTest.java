/*
 * Drives the app's trigger and fire wizard screens under Robolectric, one test per form, checking
 * three things in turn. First, the refusal toast that each missing or out-of-range field produces.
 * Second, the values the backend holds once the end step saves the task. Third, the same values
 * shown again when the locally stored task is reopened for editing. Each test fills a trigger
 * form, confirms into the fire step, picks a fire and saves, then reads the task back through the
 * backend call and re-creates the form from the stored entity. setUp registers a new account whose
 * limit id the save helper later uses to list tasks, and creates the current task that the wizard
 * fills.
 */
package com.allenex.memoplus.ui.view;

import static com.allenex.memoplus.ui.ScreenTestSupport.call;
import static com.allenex.memoplus.ui.ScreenTestSupport.click;
import static com.allenex.memoplus.ui.ScreenTestSupport.follow;
import static com.allenex.memoplus.ui.ScreenTestSupport.prefs;
import static com.allenex.memoplus.ui.activity.TaskWizardTest.pickChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.data.TvEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.entity.trigger.AnimationTriggerEntity;
import com.allenex.memoplus.entity.trigger.NBAMatchTriggerEntity;
import com.allenex.memoplus.entity.trigger.NBANewsTriggerEntity;
import com.allenex.memoplus.entity.trigger.NBAResultTriggerEntity;
import com.allenex.memoplus.entity.trigger.PhoneBatteryTriggerEntity;
import com.allenex.memoplus.entity.trigger.ShoppingTriggerEntity;
import com.allenex.memoplus.entity.trigger.ShowTriggerEntity;
import com.allenex.memoplus.entity.trigger.TvSeriesTriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherCircleTriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherConditionTriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherPM08TriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherPM09TriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherTempChangeTriggerEntity;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.ScreenTestSupport;
import com.allenex.memoplus.ui.activity.AppSearchActivity;
import com.allenex.memoplus.ui.activity.AppsSearchActivity;
import com.allenex.memoplus.ui.activity.FolderBrowserActivity;
import com.allenex.memoplus.ui.activity.MainActivity;
import com.allenex.memoplus.ui.activity.PhoneModeSettingActivity;
import com.allenex.memoplus.ui.activity.PhonePowerSettingActivity;
import com.allenex.memoplus.ui.activity.TaskEndActivity;
import com.allenex.memoplus.ui.activity.TaskFireActivity;
import com.allenex.memoplus.ui.activity.TriggerSettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The weather, NBA, group-buy and TV trigger forms and the weibo, renren and phone fire forms with
 * their pickers: each set in the wizard screen that hosts it, the task saved on the backend by the
 * last step, then the stored task opened for editing as the task screen does, showing its values.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreFormsTest extends ScreenTestSupport {
	/**
	 * Counts registrations across tests. JUnit builds a new instance for every test, so only a
	 * static field can give each setUp a fresh address and a fresh account.
	 */
	private static int accounts;

	/** A new account on the backend, logged in on this device, and a new task in the wizard. */
	@Before
	public void setUp() throws Exception {
		// Stored before any screen is built, so every screen created later in the test reads the
		// flag as false.
		prefs().edit().putBoolean("instruction_emotion", false).commit();
		// The register reply carries data.limit_id, which save later passes to task_all so that
		// only this account's tasks are listed.
		JSONObject reply = new JSONObject(call("/memo_v3/register?email=forms2_" + (++accounts) + "@mail.example&pw=secret&"));
		Constants.LIMITID.set(Integer.parseInt(reply.getJSONObject("data").getString("limit_id")));
		// Creates the current task that the wizard screens fill in. save later reads that task's
		// id to find it on the backend.
		TaskManager.getTaskManager(RuntimeEnvironment.getApplication()).createNewTask();
	}

	// ---------------- weather ----------------

	@Test
	public void dailyWeatherNeedsACountryAndACityAndShowsThemOnEdit() throws Exception {
		// Both the country and the city start unset, so the first confirm stops at the country
		// check and the second at the city check.
		TriggerSettingActivity a = trigger(init(new WeatherCircleTriggerEntity(), 0));
		refused(a, "请选择国家");
		choose(a, R.id.countrySp, "中国");
		refused(a, "请选择城市!");
		click(a.findViewById(R.id.cityBtn));
		// An empty search and an unknown place each raise their own toast. The third search
		// matches and sets the city button's label.
		searchCity("");
		assertEquals("请选择或输入您的城市!", ShadowToast.getTextOfLatestToast());
		searchCity("火星");
		assertEquals("当前还不支持该地区的天气预报，请您重新选择或输入!", ShadowToast.getTextOfLatestToast());
		searchCity("上海");
		assertEquals("上海", text(a, R.id.cityBtn));
		click(a.findViewById(R.id.timePicker));
		wheelTo(R.id.time_choose_dialog_hour_wheelview, 7);
		wheelTo(R.id.time_choose_dialog_minute_wheelview, 30);
		click(dialog().findViewById(R.id.time_choose_dialog_confirm));
		assertEquals("07时30分", text(a, R.id.timePicker));

		// Confirm must pass and open the fire step. A notification fire then reaches the end step,
		// and save returns the task as the backend lists it.
		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TWT02", onServer.getString("trid"));
		JSONObject tdata = data(onServer, "tdata");
		assertEquals("shanghai", tdata.getString("city"));
		// Only the time suffix is checked because the date part of start_time is not fixed by the
		// form.
		assertTrue(tdata.getString("start_time").endsWith(" 07:30:00"));

		// edit reloads the task from the local store, so these checks show that the stored trigger
		// rebuilds every field rather than reusing the form just closed.
		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals("中国", text(a, R.id.countrySp));
		assertEquals("上海", text(a, R.id.cityBtn));
		assertEquals("07时30分", text(a, R.id.timePicker));
	}

	/**
	 * Picking this country swaps the city search for a postcode field, so the refusals check for a
	 * postcode rather than a city.
	 */
	@Test
	public void weatherConditionTakesAPostcodeAndAConditionAndShowsThemOnEdit() throws Exception {
		TriggerSettingActivity a = trigger(init(new WeatherConditionTriggerEntity(), 2));
		choose(a, R.id.countrySp, "美国");
		assertEquals(View.VISIBLE, a.findViewById(R.id.postCodeEdt).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.cityBtn).getVisibility());
		refused(a, "请输入邮编!");
		type(a, R.id.postCodeEdt, "10001");
		refused(a, "请选择天气类型");
		tap(a.findViewById(R.id.weather_4));

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TWT06", onServer.getString("trid"));
		assertEquals("10001", data(onServer, "tdata").getString("ucode"));

		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals("美国", text(a, R.id.countrySp));
		assertEquals(View.VISIBLE, a.findViewById(R.id.postCodeEdt).getVisibility());
		assertEquals("10001", text(a, R.id.postCodeEdt));
		assertTrue(((CompoundButton) a.findViewById(R.id.weather_4)).isChecked());
	}

	@Test
	public void temperatureChangeChecksItsRangeAndShowsItOnEdit() throws Exception {
		TriggerSettingActivity a = trigger(init(new WeatherTempChangeTriggerEntity(), 1));
		choose(a, R.id.countrySp, "挪威");
		click(a.findViewById(R.id.cityBtn));
		searchCity("卑尔根");
		// The field is emptied first so that the empty check is reached before the range check.
		type(a, R.id.tempChangeEdt, "");
		refused(a, "请输入温度变化!");
		type(a, R.id.tempChangeEdt, "3");
		// 3 falls below the 5 to 20 range named in the message, and the retry with 8 passes.
		refused(a, "温度变化必须在5-20度之间!");
		type(a, R.id.tempChangeEdt, "8");
		tap(a.findViewById(R.id.radioTempChangeDown));

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TWT05", onServer.getString("trid"));
		assertEquals("bergen", data(onServer, "tdata").getString("city"));

		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals("挪威", text(a, R.id.countrySp));
		assertEquals("卑尔根", text(a, R.id.cityBtn));
		assertEquals("8", text(a, R.id.tempChangeEdt));
		assertTrue(((CompoundButton) a.findViewById(R.id.radioTempChangeDown)).isChecked());
	}

	@Test
	public void pmReportTakesItsFrequencyAndHoursAndShowsThemOnEdit() throws Exception {
		TriggerSettingActivity a = trigger(init(new WeatherPM08TriggerEntity(), 3));
		// For this form the city spinner only raises a toast, and the description below it stays
		// visible.
		click(a.findViewById(R.id.spinner_city));
		assertEquals("目前仅支持北京地区的PM2.5检测！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.weather_pm_mne_desc).getVisibility());
		click(withText(a.findViewById(R.id.spinner_type), "每3小时"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.weather_pm_range_layout).getVisibility());
		// getWidth returns 0 before layout, which would make step 0 and the drag a no-op. The wait
		// therefore comes before the widths are read.
		later(600);
		// the evening handle one hour to the left
		View max = a.findViewById(R.id.double_slide_max);
		// One step is the background width split into 24, so moving the handle by step shifts it
		// one hour, and the end label then reads 21:00.
		float step = a.findViewById(R.id.double_slide_bg).getWidth() / 24f;
		float x = max.getLeft() + max.getWidth() / 2f;
		max.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		max.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - step, 5, 0));
		max.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - step, 5, 0));
		assertEquals("21:00", switcherText(a, R.id.end_report));

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TWT08", onServer.getString("trid"));
		assertEquals("beijing", data(onServer, "tdata").getString("city"));
		// the stored task keeps only the city, so the form shows the trigger it has set
		Entity pm = TaskManager.getTaskManager(a).getCurrentTask().getTriggerEntity(0);
		// The list holds 3, the frequency from the tab picked above, then the 08:00 start that was
		// left alone, then 21, the dragged end.
		assertEquals(Arrays.asList(3, 8, 21), Arrays.asList(pm.getParams("FREQUENCY"), pm.getParams("MINRANGE"), pm.getParams("MAXRANGE")));

		a = trigger(pm);
		// Position 2 is the tab picked by its text earlier, so reopening the form restores the
		// frequency by index.
		assertEquals(2, ((com.allenex.memoplus.ui.custom.TabLayout) a.findViewById(R.id.spinner_type)).getSelectedItemPosition());
		assertNotNull(withText(a.findViewById(R.id.start_report), "08:00"));
		assertNotNull(withText(a.findViewById(R.id.end_report), "21:00"));
	}

	@Test
	public void pmLevelTakesALevelAndADirectionAndShowsThemOnEdit() throws Exception {
		TriggerSettingActivity a = trigger(init(new WeatherPM09TriggerEntity(), 4));
		// The level starts at the default entry. Choosing another entry rewrites the range text
		// below it, and the backend stores level 4.
		assertEquals("三级", text(a, R.id.weather_pm_09_level));
		choose(a, R.id.weather_pm_09_level, "四级");
		assertEquals("PM2.5浓度: 115-150 微克/立方米", text(a, R.id.weather_pm_09_range));
		tap(a.findViewById(R.id.weather_pm_09_high));

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TWT09", onServer.getString("trid"));
		assertEquals(4, data(onServer, "tdata").getInt("level"));

		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals("四级", text(a, R.id.weather_pm_09_level));
		assertEquals("PM2.5浓度: 115-150 微克/立方米", text(a, R.id.weather_pm_09_range));
		assertTrue(((CompoundButton) a.findViewById(R.id.weather_pm_09_high)).isChecked());
	}

	// ---------------- NBA ----------------

	@Test
	public void nbaMatchNeedsATeamAndALeadTimeAndShowsThemOnEdit() throws Exception {
		TriggerSettingActivity a = trigger(init(new NBAMatchTriggerEntity(), 0));
		refused(a, "请选择您关注的球队!");
		pickTeam(a, "热火");
		assertEquals(Arrays.asList("热火"), teams(a));
		// With the hour left empty and the minutes cleared, confirm is refused. Both fields are
		// then filled so the lead time is 1 hour 30 minutes.
		type(a, R.id.minuteEdt, "");
		refused(a, "请选择提前提醒时间!");
		type(a, R.id.hourEdt, "1");
		type(a, R.id.minuteEdt, "30");

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TNBA01", onServer.getString("trid"));

		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals(Arrays.asList("热火"), teams(a));
		assertEquals("1", text(a, R.id.hourEdt));
		assertEquals("30", text(a, R.id.minuteEdt));
	}

	@Test
	public void nbaResultKeepsThePickedTeamAndRefusesNone() throws Exception {
		TriggerSettingActivity a = trigger(init(new NBAResultTriggerEntity(), 1));
		pickTeam(a, "湖人");
		// Removes the only team through its row button, which leaves the list empty and the form
		// refused again. The team picked afterwards is the one saved and restored.
		click(((ViewGroup) a.findViewById(R.id.teamList)).getChildAt(0).findViewById(R.id.button));
		assertEquals(Arrays.asList(), teams(a));
		refused(a, "请选择您关注的球队!");
		pickTeam(a, "马刺");

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TNBA02", onServer.getString("trid"));

		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals(Arrays.asList("马刺"), teams(a));
	}

	@Test
	public void nbaNewsTakesATeamAndATimeAndShowsThemOnEdit() throws Exception {
		TriggerSettingActivity a = trigger(init(new NBANewsTriggerEntity(), 2));
		pickTeam(a, "雷霆");
		click(a.findViewById(R.id.timePicker));
		// The dialog's hour and minute wheels give 20 and 5. The picker label shows them
		// zero-padded, and the same text returns on edit.
		wheelTo(R.id.time_choose_dialog_hour_wheelview, 20);
		wheelTo(R.id.time_choose_dialog_minute_wheelview, 5);
		click(dialog().findViewById(R.id.time_choose_dialog_confirm));

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TNBA03", onServer.getString("trid"));

		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals(Arrays.asList("雷霆"), teams(a));
		assertEquals("20时05分", text(a, R.id.timePicker));
	}

	// ---------------- group buying ----------------

	@Test
	public void groupBuyingNeedsACityAndKeywordsAndShowsThemOnEdit() throws Exception {
		TriggerSettingActivity a = trigger(init(new ShoppingTriggerEntity(), 0));
		refused(a, "请选择城市!");
		click(a.findViewById(R.id.cityBtn));
		searchCity("杭州");
		refused(a, "请输入关键字!");
		// Tapping a suggestion button adds its label as a keyword. The label is read back so the
		// test works whatever word is suggested.
		click(a.findViewById(R.id.keyword1));
		String suggested = text(a, R.id.keyword1);
		EditText keyword = editorField(a, R.id.keyWordEdt);
		// The keyword editor's last child is its text field. A trailing comma ends the word, which
		// is then stored after the suggestion, space-separated, as the keys string shows.
		keyword.setText("烤鸭,");
		ScreenTestSupport.idle();
		choose(a, R.id.rebate, "7折以下");
		type(a, R.id.price, "50");
		// The field keeps only 3 of the typed 30, and 3 is the value the backend stores as num.
		type(a, R.id.num_limit, "30");
		assertEquals("3", text(a, R.id.num_limit));

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TTG01", onServer.getString("trid"));
		JSONObject tdata = data(onServer, "tdata");
		assertEquals(Arrays.asList("杭州", suggested + " 烤鸭 ", 2, 50, 3), Arrays.asList(tdata.get("city"),
				tdata.get("keys"), tdata.get("discount"), tdata.get("price"), tdata.get("num")));
		// the form as it shows the trigger it has set
		Entity set = TaskManager.getTaskManager(a).getCurrentTask().getTriggerEntity(0);
		a = trigger(set);
		assertEquals("7折以下", text(a, R.id.rebate));
		assertEquals("50", text(a, R.id.price));
		assertEquals("3", text(a, R.id.num_limit));

		// the stored task keeps them all
		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals("杭州", text(a, R.id.cityBtn));
		assertEquals(Arrays.asList(suggested, "烤鸭"), keywords(a));
		assertEquals(Arrays.asList("7折以下", "50", "3"),
				Arrays.asList(text(a, R.id.rebate), text(a, R.id.price), text(a, R.id.num_limit)));
	}

	// ---------------- TV series, anime, show ----------------

	@Test
	public void tvSeriesKeepsTheProgrammePickedEvenAfterTheListChanges() throws Exception {
		// the list as the server sends it: a new series first, ids no longer following the order
		TvEntity added = new TvEntity();
		// Sequence 0 puts the new series first in the list while its id 7 sits out of order. This
		// shows that the saved value is the picked programme's id, not its position.
		added.setId(7);
		added.setName("纸牌屋");
		added.setType(2);
		added.setStatus(1);
		added.setSequence(0);
		new MemoPlusDBHelper(RuntimeEnvironment.getApplication()).insertOrUpdateTv(new ArrayList<TvEntity>(Arrays.asList(added)));

		TriggerSettingActivity a = trigger(init(new TvSeriesTriggerEntity(), 0));
		// The inserted series is listed first, so it is the default selection.
		assertEquals("纸牌屋", text(a, R.id.infoSpinner));
		choose(a, R.id.infoSpinner, "权力的游戏");

		JSONObject onServer = save(notifyFire(confirm(a)));
		assertEquals("TAV01", onServer.getString("trid"));
		// Saving stores the picked programme's own id, and reopening the form maps that id back to
		// the same name.
		assertEquals(3, data(onServer, "tdata").getInt("tv_id"));

		a = trigger(edit(onServer).getTriggerEntity(0));
		assertEquals("权力的游戏", text(a, R.id.infoSpinner));

		// anime and shows list their own programmes
		assertEquals("海贼王", text(trigger(init(new AnimationTriggerEntity(), 0)), R.id.infoSpinner));
		assertEquals("快乐大本营", text(trigger(init(new ShowTriggerEntity(), 0)), R.id.infoSpinner));
	}

	// ---------------- weibo, renren ----------------

	@Test
	public void sinaWeiboPostsTheTextWithAnInsertedTagAndShowsItOnEdit() throws Exception {
		// Channel entities are changed before confirm builds the fire step, so the channel set
		// here can be picked from that step.
		AppUtils.getChannelEntity(10).setStatus(2);
		TaskFireActivity f = confirm(weatherTrigger());
		pickChannel(f, R.id.task_fire_paginglayout, "新浪微博");
		EditText weibo = (EditText) f.findViewById(R.id.weiboEdt);
		// The channel starts with a template whose tags appear in the (>name<) form.
		assertEquals("(>city<) 明天: (>tom_cond<)", weibo.getText().toString());
		type(f, R.id.weiboEdt, "");
		refusedFire(f, "内容不能为空");
		type(f, R.id.weiboEdt, "明天");
		// type put the cursor at the end of the text, so the tag picked in the dialog is inserted
		// right after the typed text.
		click(f.findViewById(R.id.insertBtn));
		pickTag("明天天气");
		assertEquals("明天(>tom_cond<)", weibo.getText().toString());
		// The counter shows 140 minus the current length, and the length includes the inserted tag
		// text.
		assertEquals("还可输入:" + (140 - weibo.length()) + "字", text(f, R.id.freeNumTv));

		JSONObject onServer = save(next(f));
		assertEquals("FSN01", onServer.getString("frid"));
		assertEquals("明天(>tom_cond<)", data(onServer, "fdata").getString("content"));

		// The fire is shown by confirming the trigger of the stored task, so the posted text comes
		// back from storage.
		f = confirm(trigger(edit(onServer).getTriggerEntity(0)));
		assertEquals("明天(>tom_cond<)", text(f, R.id.weiboEdt));
	}

	@Test
	public void renrenPostsTheTextAndShowsItOnEdit() throws Exception {
		AppUtils.getChannelEntity(13).setStatus(2);
		TaskFireActivity f = confirm(weatherTrigger());
		pickChannel(f, R.id.task_fire_paginglayout, "人人网");
		type(f, R.id.weiboEdt, "天气 ");
		click(f.findViewById(R.id.insertBtn));
		pickTag("城市");

		JSONObject onServer = save(next(f));
		assertEquals("FRR01", onServer.getString("frid"));

		f = confirm(trigger(edit(onServer).getTriggerEntity(0)));
		assertEquals("天气 (>city<)", text(f, R.id.weiboEdt));
	}

	// ---------------- phone ----------------

	@Test
	public void phoneModeTakesTheCustomLevelsFromItsSettingScreen() throws Exception {
		// The vibrate preset starts checked. Opening the custom screen and confirming it moves the
		// selection to the custom radio.
		TaskFireActivity f = phoneFire("情景模式");
		assertTrue(((CompoundButton) f.findViewById(R.id.viberateModeRadio)).isChecked());
		click(f.findViewById(R.id.diyModeBtn));
		PhoneModeSettingActivity mode = open(f, PhoneModeSettingActivity.class);
		SeekBar call = (SeekBar) mode.findViewById(R.id.callSeekBar);
		// One below the maximum, so the label has to show the exact level and not the maximum.
		call.setProgress(call.getMax() - 1);
		((SeekBar) mode.findViewById(R.id.notifySeekBar)).setProgress(2);
		assertEquals("来电铃声音量:" + (call.getMax() - 1) + "/" + call.getMax(), text(mode, R.id.callLevelTv));
		tap(mode.findViewById(R.id.viberateChk));
		click(mode.findViewById(R.id.confirmBtn));
		// Hands the setting screen's result to the fire step, which rewrites its summary and radio
		// state from that result.
		back(mode, f);
		assertTrue(((CompoundButton) f.findViewById(R.id.diyModeRadio)).isChecked());
		assertFalse(((CompoundButton) f.findViewById(R.id.viberateModeRadio)).isChecked());
		assertTrue(text(f, R.id.diySettingTv).endsWith("振动:  关闭"));

		JSONObject onServer = save(next(f));
		assertEquals("FPH01", onServer.getString("frid"));
		JSONObject fdata = data(onServer, "fdata");
		assertEquals(3, fdata.getInt("mode"));
		assertEquals(call.getMax() - 1, fdata.getInt("call_sound_level"));
		assertEquals(2, fdata.getInt("notify_sound_level"));
		// The vibrate box was tapped once on the setting screen, and the backend stores 0 for it.
		assertEquals(0, fdata.getInt("viberate"));

		f = confirm(trigger(edit(onServer).getTriggerEntity(0)));
		assertTrue(((CompoundButton) f.findViewById(R.id.diyModeRadio)).isChecked());
		assertTrue(text(f, R.id.diySettingTv).contains("来电音量:  " + (call.getMax() - 1) + "/"));
	}

	@Test
	public void phonePowerTakesTheCustomSettingsAndChecksTheTimeout() throws Exception {
		TaskFireActivity f = phoneFire("电源管理");
		click(f.findViewById(R.id.alarmModeBtn));
		click(f.findViewById(R.id.diyModeBtn));
		PhonePowerSettingActivity power = open(f, PhonePowerSettingActivity.class);
		// The starting wifi state is read from the summary before the toggle. The stored
		// wifi_switch must then be the opposite of that state, whichever it was.
		boolean wifi = text(f, R.id.diySettingTv).startsWith("WIFI开关状态:  开启");
		click(power.findViewById(R.id.wifiBtn));
		type(power, R.id.minuteEdt, "2");
		// 75 seconds is refused with a toast and the screen stays open. The retry with 15 is
		// accepted.
		type(power, R.id.secondEdt, "75");
		click(power.findViewById(R.id.confirmBtn));
		assertEquals("屏幕超时时间秒数不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(power.isFinishing());
		type(power, R.id.secondEdt, "15");
		click(power.findViewById(R.id.confirmBtn));
		back(power, f);
		assertTrue(((CompoundButton) f.findViewById(R.id.diyModeRadio)).isChecked());
		assertFalse(((CompoundButton) f.findViewById(R.id.alarmModeRadio)).isChecked());
		assertTrue(text(f, R.id.diySettingTv).contains("屏幕超时时间：  2分15秒"));

		JSONObject onServer = save(next(f));
		assertEquals("FPH02", onServer.getString("frid"));
		JSONObject fdata = data(onServer, "fdata");
		assertEquals(3, fdata.getInt("mode"));
		// 2 minutes 15 seconds is 2×60+15 = 135 seconds, which is stored in milliseconds as
		// 135000.
		assertEquals(135000, fdata.getInt("timeout"));
		assertEquals(wifi ? 0 : 1, fdata.getInt("wifi_switch"));

		f = confirm(trigger(edit(onServer).getTriggerEntity(0)));
		assertTrue(((CompoundButton) f.findViewById(R.id.diyModeRadio)).isChecked());
		assertFalse(((CompoundButton) f.findViewById(R.id.standByModeRadio)).isChecked());
	}

	@Test
	public void recordingNeedsADurationAndShowsItsChoicesOnEdit() throws Exception {
		TaskFireActivity f = phoneFire("录音");
		click(f.findViewById(R.id.record_set_time));
		// A zero duration leaves the recording time unset, so next is refused. The second pick of
		// 2 minutes 5 seconds is stored as 2×60+5 = 125 seconds.
		wheelTo(R.id.time_choose_dialog_minute_wheelview, 0);
		wheelTo(R.id.time_choose_dialog_second_wheelview, 0);
		click(dialog().findViewById(R.id.time_choose_dialog_confirm));
		refusedFire(f, "请设置录音时长");
		click(f.findViewById(R.id.record_set_time));
		wheelTo(R.id.time_choose_dialog_minute_wheelview, 2);
		wheelTo(R.id.time_choose_dialog_second_wheelview, 5);
		click(dialog().findViewById(R.id.time_choose_dialog_confirm));
		assertEquals("02分钟05秒", text(f, R.id.record_set_time));
		tap(f.findViewById(R.id.ask_open));

		JSONObject onServer = save(next(f));
		assertEquals("FPH03", onServer.getString("frid"));
		assertEquals(125, data(onServer, "fdata").getInt("second"));

		f = confirm(trigger(edit(onServer).getTriggerEntity(0)));
		assertTrue(((CompoundButton) f.findViewById(R.id.ask_open)).isChecked());
		assertEquals("02分钟05秒", text(f, R.id.record_set_time));
	}

	@Test
	public void launchAppTakesTheAppPickedFromTheInstalledOnes() throws Exception {
		// Both apps are installed with launcher activities before the fire step opens, so the
		// picker can list them.
		installApp("com.example.notes", "Notes");
		installApp("com.example.maps", "Maps");
		TaskFireActivity f = phoneFire("开启程序");
		refusedFire(f, "请选择要关闭的程序");
		click(f.findViewById(R.id.app_search));
		AppSearchActivity picker = open(f, AppSearchActivity.class);
		// The picker loads its list later. appRow gives null until the adapter is set and the row
		// exists.
		waitUntil("the apps", () -> appRow(picker, "Maps") != null);
		click(appRow(picker, "Maps"));
		click(picker.findViewById(R.id.confirm));
		back(picker, f);
		assertEquals("Maps", text(f, R.id.item_name));

		JSONObject onServer = save(next(f));
		assertEquals("FPH05", onServer.getString("frid"));
		assertEquals("com.example.maps", data(onServer, "fdata").getString("pkg"));
		// Only the package goes into the backend data, while the local copy of the task also keeps
		// the label under nm.
		assertEquals("Maps", edit(onServer).getFireEntity(0).getParams("nm"));
	}

	@Test
	public void closeAppsTakesTheAppsPickedAndDropsOnesRemoved() throws Exception {
		installApp("com.example.notes", "Notes");
		installApp("com.example.maps", "Maps");
		installApp("com.example.music", "Music");
		TaskFireActivity f = phoneFire("关闭程序");
		refusedFire(f, "请选择要关闭的程序");
		click(f.findViewById(R.id.app_search));
		AppsSearchActivity picker = open(f, AppsSearchActivity.class);
		waitUntil("the apps", () -> appRow(picker, "Music") != null);
		for (String name : Arrays.asList("Notes", "Maps", "Music")) {
			click(appRow(picker, name));
		}
		// The confirm button counts the picked apps.
		assertEquals("确定(3)", text(picker, R.id.confirm));
		click(picker.findViewById(R.id.confirm));
		back(picker, f);
		ViewGroup list = (ViewGroup) f.findViewById(R.id.app_close_list);
		assertEquals(3, list.getChildCount());
		// Removing the Maps row leaves two rows, and only those two packages reach the backend.
		click(rowButton(list, "Maps", R.id.close));
		assertEquals(2, list.getChildCount());

		JSONObject onServer = save(next(f));
		assertEquals("FPH06", onServer.getString("frid"));
		JSONArray apps = data(onServer, "fdata").getJSONArray("pkgs");
		List<String> pkgs = new ArrayList<String>();
		for (int i = 0; i < apps.length(); i++) {
			pkgs.add(apps.getJSONObject(i).getString("pkg"));
		}
		// Sorted so the check does not depend on the order the backend returns.
		pkgs.sort(null);
		assertEquals(Arrays.asList("com.example.music", "com.example.notes"), pkgs);
	}

	@Test
	public void deleteFilesTakesTheFoldersCheckedOnTheSdCardAndShowsThemOnEdit() throws Exception {
		// With the storage removed, the add button only raises a toast and nothing is added, so
		// next is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TaskFireActivity f = phoneFire("删除文件");
		click(f.findViewById(R.id.file_delete_add_button));
		assertEquals("SD卡当前不可访问， 请检查SD卡状态", ShadowToast.getTextOfLatestToast());
		refusedFire(f, "请选择文件或目录");

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		File photos = new File(sd, "Photos");
		// The folder may remain from an earlier run, so an existing directory also counts as
		// success.
		assertTrue(photos.mkdirs() || photos.isDirectory());
		new File(sd, "Music").mkdirs();
		click(f.findViewById(R.id.file_delete_add_button));
		FolderBrowserActivity browser = open(f, FolderBrowserActivity.class);
		ListView files = (ListView) browser.findViewById(R.id.file_browser_list);
		// The browser fills its rows later, and a row's check box only becomes visible once that
		// folder is found writable, so the test waits for both.
		waitUntil("the writable folders", () -> {
			View row = listRow(files, "Photos(0)");
			return row != null && row.findViewById(R.id.file_browser_checkbox).getVisibility() == View.VISIBLE;
		});
		tap(listRow(files, "Photos(0)").findViewById(R.id.file_browser_checkbox));
		click(browser.findViewById(R.id.conform_fire_browser));
		back(browser, f);
		ViewGroup list = (ViewGroup) f.findViewById(R.id.file_delete_list);
		assertEquals(photos.getPath(), text(list.getChildAt(0), R.id.file_delete_name));

		JSONObject onServer = save(next(f));
		assertEquals("FPH04", onServer.getString("frid"));

		f = confirm(trigger(edit(onServer).getTriggerEntity(0)));
		list = (ViewGroup) f.findViewById(R.id.file_delete_list);
		assertEquals(1, list.getChildCount());
		assertEquals(photos.getPath(), text(list.getChildAt(0), R.id.file_delete_name));
	}

	// ---------------- helpers: the wizard ----------------

	private static <T extends Entity> T init(T entity, int index) {
		// The index is passed unchanged to the entity's own init.
		entity.init(RuntimeEnvironment.getApplication(), index);
		return entity;
	}

	/** The trigger form as the wizard (or, for an edit, the task screen) opens it. */
	private static TriggerSettingActivity trigger(Entity entity) {
		// The entity travels as the TRIGGER_ENTITY extra, the same whether it is a new trigger or
		// one taken from a stored task.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TriggerSettingActivity.class);
		intent.putExtra("TRIGGER_ENTITY", entity);
		// setup drives the activity through create, start and resume, so its views are filled
		// before any lookup.
		TriggerSettingActivity a = Robolectric.buildActivity(TriggerSettingActivity.class, intent).setup().get();
		later(100);
		return a;
	}

	/** Confirms the trigger form; it must pass and the fire step opens. */
	private static TaskFireActivity confirm(TriggerSettingActivity a) {
		click(a.findViewById(R.id.confirmBtn));
		// follow asserts that the fire step was started and builds it, so a refused confirm fails
		// here.
		TaskFireActivity f = follow(a, TaskFireActivity.class);
		later(300);
		return f;
	}

	/** Confirm on the trigger form is refused with the message. */
	private static void refused(TriggerSettingActivity a, String message) {
		click(a.findViewById(R.id.confirmBtn));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// A refusal must start no screen, and that is checked on the form's next started activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Next on the fire step is refused with the message. */
	private static void refusedFire(TaskFireActivity f, String message) {
		click(f.findViewById(R.id.task_fire_next));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(f).getNextStartedActivity());
	}

	/** A daily weather trigger for Beijing, set in its form; returns the form. */
	private static TriggerSettingActivity weatherTrigger() {
		// Used by the fire-step tests that only need some passing trigger before they reach the
		// channel.
		TriggerSettingActivity a = trigger(init(new WeatherCircleTriggerEntity(), 0));
		choose(a, R.id.countrySp, "中国");
		click(a.findViewById(R.id.cityBtn));
		searchCity("北京");
		return a;
	}

	/** A battery trigger confirmed with its default level, then the phone fire of that name. */
	private static TaskFireActivity phoneFire(String name) {
		// The battery trigger passes with its defaults, so the test goes straight to the phone
		// channel and the tab named by name.
		TaskFireActivity f = confirm(trigger(init(new PhoneBatteryTriggerEntity(), 0)));
		pickChannel(f, R.id.task_fire_paginglayout, "手机");
		click(withText(f.findViewById(R.id.task_fire_tab), name));
		return f;
	}

	/** Sets a notification as the fire and goes on to the last step. */
	private static TaskEndActivity notifyFire(TaskFireActivity f) {
		pickChannel(f, R.id.task_fire_paginglayout, "通知");
		// The notification content is filled so that next passes the fire check.
		type(f, R.id.contentEdt, "看看");
		return next(f);
	}

	/** Next on the fire step: the form must pass and the last step opens. */
	private static TaskEndActivity next(TaskFireActivity f) {
		click(f.findViewById(R.id.task_fire_next));
		return follow(f, TaskEndActivity.class);
	}

	/** Saves the task on the last step; returns it as the backend holds it. */
	private static JSONObject save(TaskEndActivity end) throws Exception {
		click(end.findViewById(R.id.save));
		// A successful save opens the main screen. Only then is the task looked up on the backend.
		assertEquals(MainActivity.class.getName(), ScreenTestSupport.nextStarted(end).getComponent().getClassName());
		int id = TaskManager.getTaskManager(end).getCurrentTask().taskId;
		// edit_time=0 asks for the account's whole list, and the loop picks the task with the
		// current task's id.
		JSONArray list = new JSONObject(call("/memo_v3/task_all?edit_time=0&limit_id=" + Constants.LIMITID.get() + "&"))
				.getJSONObject("data").getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) {
				return list.getJSONObject(i);
			}
		}
		// Reached when the saved task is missing from the list, which fails the test.
		throw new AssertionError("task " + id + " not on the backend");
	}

	/** The first trigger's or fire's data as the backend holds it. */
	private static JSONObject data(JSONObject task, String key) throws Exception {
		Object data = task.get(key);
		// The backend field may hold an array or a single object. For an array, the first element
		// is taken.
		return data instanceof JSONArray ? ((JSONArray) data).getJSONObject(0) : (JSONObject) data;
	}

	/** The stored task, made current for editing as the task screen does. */
	private static TaskEntity edit(JSONObject onServer) throws Exception {
		TaskManager manager = TaskManager.getTaskManager(RuntimeEnvironment.getApplication());
		// Searches the locally stored tasks, not the backend. The match becomes current and is
		// marked as an edit, as the task screen does before opening the wizard.
		for (TaskEntity t : manager.queryTask(null)) {
			if (t.taskId == onServer.getInt("id")) {
				manager.setCurrentTask(t);
				t.isEdit = true;
				return t;
			}
		}
		throw new AssertionError("task not stored");
	}

	/** Creates the picker that the form has started for a result. */
	private static <T extends Activity> T open(Activity form, Class<T> picker) {
		// Reads the intent that the form started for a result, checks that it targets the expected
		// picker, and builds the picker from that intent.
		ShadowActivity.IntentForResult started = ScreenTestSupport.startedForResult(form);
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(picker, started.intent).setup().get();
	}

	/** The picker has finished: its result goes back to the screen that started it. */
	private static void back(Activity picker, Activity form) {
		assertTrue(picker.isFinishing());
		// The picker must already be finishing. Its result code and intent are delivered to the
		// form, and idle lets the form apply them.
		shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ScreenTestSupport.idle();
	}

	// ---------------- helpers: views ----------------

	private static Dialog dialog() {
		// The latest dialog shown, which is the one the last click opened.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A click on a view that may have no click listener of its own (a radio button, a check box). */
	private static void tap(View v) {
		v.performClick();
		ScreenTestSupport.idle();
	}

	private static void type(Activity a, int id, String text) {
		EditText edit = (EditText) a.findViewById(id);
		edit.setText(text);
		// The cursor is put at the end so that later insertions, such as a picked tag, land after
		// the typed text.
		edit.setSelection(edit.length());
		ScreenTestSupport.idle();
	}

	/** Opens the spinner's list and picks the entry. */
	private static void choose(Activity a, int spinnerId, String entry) {
		click(a.findViewById(spinnerId));
		// The spinner opens its entries as an alert dialog list. The entry is clicked by index,
		// and the spinner's label is then checked against it.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(list).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(entry)) {
				shadowOf(list).clickOnItem(i);
				ScreenTestSupport.idle();
				assertEquals(entry, text(a, spinnerId));
				return;
			}
		}
		// The entry was not among the dialog's items.
		throw new AssertionError("no entry " + entry);
	}

	/** Types into the city search dialog and confirms it. */
	private static void searchCity(String name) {
		// Works on whatever dialog is latest, so the city search dialog must have been opened just
		// before.
		Dialog d = dialog();
		((AutoCompleteTextView) d.findViewById(R.id.location_search_autocomplete)).setText(name);
		click(d.findViewById(R.id.location_search_autocomplete_add));
	}

	/** The view under root showing exactly text. */
	private static View withText(View root, String text) {
		// Depth-first search that returns the first view whose text matches exactly, or null.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view with id in the row of list that shows text. */
	private static View rowButton(ViewGroup list, String text, int id) {
		// Throws when no row shows the text, so the caller always gets the view from a matching
		// row.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (withText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i).findViewById(id);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Opens the team list, ticks the team and confirms. */
	private static void pickTeam(Activity a, String team) {
		click(a.findViewById(R.id.teamAddBtn));
		ListView list = (ListView) dialog().findViewById(R.id.listView);
		// A ListView under Robolectric has no child rows until it is populated. Item i is matched
		// to child i, which assumes every row fits.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(team)) {
				assertTrue(list.performItemClick(list.getChildAt(i), i, i));
				ScreenTestSupport.idle();
				// The row's check box must be ticked by the item click before the dialog is
				// confirmed.
				assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox)).isChecked());
				click(dialog().findViewById(R.id.confirmBtn));
				return;
			}
		}
		throw new AssertionError("no team " + team);
	}

	/** The teams listed on an NBA form. */
	private static List<String> teams(Activity a) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.teamList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each team row shows its name in titleTv, in the order listed on the form.
			names.add(text(list.getChildAt(i), R.id.titleTv));
		}
		return names;
	}

	private static EditText editorField(Activity a, int editorId) {
		ViewGroup editor = (ViewGroup) a.findViewById(editorId);
		// The keyword editor keeps its text field as the last child.
		return (EditText) editor.getChildAt(editor.getChildCount() - 1);
	}

	/** The keyword buttons of the group-buying form. */
	private static List<String> keywords(Activity a) {
		ViewGroup editor = (ViewGroup) a.findViewById(R.id.keyWordEdt);
		List<String> words = new ArrayList<String>();
		// Every child but the last text field is a row of keyword buttons, and the words are read
		// row by row.
		for (int i = 0; i < editor.getChildCount() - 1; i++) {
			ViewGroup row = (ViewGroup) editor.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				words.add(((TextView) row.getChildAt(j)).getText().toString());
			}
		}
		return words;
	}

	private static String switcherText(Activity a, int id) {
		// Reads the view the switcher currently shows, not the one that is next.
		return ((TextView) ((TextSwitcher) a.findViewById(id)).getCurrentView()).getText().toString();
	}

	/** Picks the tag of that name in the insert-tag dialog. */
	private static void pickTag(String name) {
		ListView tags = (ListView) dialog().findViewById(R.id.tagListview);
		// Rows are populated and then matched on their nameTv text before being clicked.
		shadowOf(tags).populateItems();
		for (int i = 0; i < tags.getChildCount(); i++) {
			if (text(tags.getChildAt(i), R.id.nameTv).equals(name)) {
				assertTrue(tags.performItemClick(tags.getChildAt(i), i, i));
				ScreenTestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no tag " + name);
	}

	/** The row of a list view showing text, or null. */
	private static View listRow(ListView list, String text) {
		// Populates first so the rows exist. Returns null rather than failing so waitUntil can
		// poll it.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (withText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The row of an app picker showing the app's label, or null. */
	private static View appRow(Activity picker, String label) {
		ListView list = (ListView) picker.findViewById(R.id.listview);
		// Null while the picker has no adapter yet, that is, before its list is loaded.
		return list.getAdapter() == null ? null : listRow(list, label);
	}

	/** Installs an app with a launcher activity, as the package manager lists them. */
	private static void installApp(String pkg, String label) {
		// Registers the package and a launcher activity for it, so queries for launchable apps
		// return it with the given label.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo activity = packages.addActivityIfNotPresent(main);
		activity.processName = pkg;
		activity.nonLocalizedLabel = label;
		// The MAIN action with the LAUNCHER category is what marks the activity as launchable.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
	}
}
