package com.allenex.memoplus.ui.view;

import static com.allenex.memoplus.ui.ScreenTestSupport.click;
import static com.allenex.memoplus.ui.ScreenTestSupport.prefs;
import static com.allenex.memoplus.ui.ScreenTestSupport.later;
import static com.allenex.memoplus.ui.ScreenTestSupport.waitUntil;
import static com.allenex.memoplus.ui.ScreenTestSupport.wheelTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.ChineseCalendar;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.data.ContactEntity;
import com.allenex.memoplus.entity.fire.EmailOtherFireEntity;
import com.allenex.memoplus.entity.fire.EmailSelfFireEntity;
import com.allenex.memoplus.entity.fire.NotificationAutherFireEntity;
import com.allenex.memoplus.entity.fire.NotificationSelfFireEntity;
import com.allenex.memoplus.entity.fire.SmsFireEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.entity.trigger.CMPhoneCalledTriggerEntity;
import com.allenex.memoplus.entity.trigger.CMSmsTriggerEntity;
import com.allenex.memoplus.entity.trigger.PhoneBatteryModeTriggerEntity;
import com.allenex.memoplus.entity.trigger.PhoneBatteryTriggerEntity;
import com.allenex.memoplus.entity.trigger.TimeCircleTriggerEntity;
import com.allenex.memoplus.entity.trigger.TimeFixTriggerEntity;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.ScreenTestSupport;
import com.allenex.memoplus.ui.activity.ContactsSearchActivity;
import com.allenex.memoplus.ui.activity.TaskEndActivity;
import com.allenex.memoplus.ui.activity.TaskFireActivity;
import com.allenex.memoplus.ui.activity.TriggerSettingActivity;
import com.allenex.memoplus.ui.custom.CalendarGridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * The trigger and fire setting forms, each inflated by the wizard screen that hosts it
 * (TriggerSettingActivity, TaskFireActivity), driven through its views, saved through the
 * screen's confirm or next button, and read back into a new screen when the task is edited.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	/**
	 * The task TaskManager creates as current for each test; fire forms read and change it.
	 */
	private TaskEntity task;
	/**
	 * The contacts provider registered for this test; tearDown closes its database.
	 */
	private ContactsProvider contacts;

	@Before
	public void setUp() {
		// user_name is the account address the email forms show and save as sender or recipient.
		prefs().edit().putBoolean("instruction_emotion", false).putString("user_name", "me@mail.example").commit();
		task = TaskManager.getTaskManager(RuntimeEnvironment.getApplication()).createNewTask();
		// Registers ContactsProvider under the contacts authority, so Phone.CONTENT_URI inserts
		// and queries reach it.
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		contacts.db.close();
	}

	// ---------------- fixed time ----------------

	@Test
	public void fixedTimeSavesTheCalendarDayAndTheWheelTime() throws Exception {
		// Index 0 is the position the entity takes in the task.
		TimeFixTriggerEntity entity = init(new TimeFixTriggerEntity(), 0);
		TriggerSettingActivity a = trigger(entity);
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

		// Opens the year and month dialog over the form's calendar.
		click(a.findViewById(id("datetime_year_month_choose")));
		// The year wheel counts from 1900, so next year is index year - 1900; the month wheel is
		// 0-based, so 2 is March.
		wheelTo(id("date_choose_dialog_year_wheelview"), year - 1900);
		wheelTo(id("date_choose_dialog_month_wheelview"), 2);
		click(dialog().findViewById(id("date_choose_dialog_confirm")));
		assertEquals(year + "年03月", text(a, id("datetime_year_month_choose")));
		// Steps the calendar on to April, which is why the saved month below is 4, not 3.
		click(a.findViewById(id("year_check_dialog_month_next")));
		// Day 15 in April, found by the text of its calendar cell.
		click(dayCell(a, 15));
		click(a.findViewById(id("datetime_hour_minute_choose")));
		// Hour and minute wheels index from 0, so 8 and 30 give 08:30.
		wheelTo(id("time_choose_dialog_hour_wheelview"), 8);
		wheelTo(id("time_choose_dialog_minute_wheelview"), 30);
		click(dialog().findViewById(id("time_choose_dialog_confirm")));
		assertEquals("08时30分", text(a, id("datetime_hour_minute_choose")));
		// Confirm saves the form into the entity and must start the fire screen.
		confirm(a);

		// The task holds the very entity the form set, not a copy.
		assertSame(entity, task.getTriggerEntity(0));
		// Months are saved 1-based: year, 4, 15, 8, 30 for next year's 15 April at 08:30.
		assertEquals(Arrays.asList(year, 4, 15, 8, 30), params(entity, "YEAR", "MONTH", "DAY", "HOUR", "MINUTE"));
		assertEquals(year + "-04-15 08:30:00", entity.buildFormattedContent().getString("start_time"));
	}

	@Test
	public void fixedTimeEditShowsItsValuesAndRefusesThePast() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		TimeFixTriggerEntity entity = init(new TimeFixTriggerEntity(), 0);
		entity.prepare(map("YEAR", year + 1, "MONTH", 6, "DAY", 9, "HOUR", 21, "MINUTE", 5));
		TriggerSettingActivity a = trigger(entity);
		assertEquals((year + 1) + "年06月", text(a, id("datetime_year_month_choose")));
		assertEquals("21时05分", text(a, id("datetime_hour_minute_choose")));
		// The calendar reports its selected day 0-based: saved DAY 9 shows as 8.
		assertEquals(8, ((CalendarGridView) a.findViewById(id("calender_grid"))).getCurrentDate());

		// The same form with last year's date is refused on confirm with a toast, and no next
		// screen starts.
		entity.prepare(map("YEAR", year - 1, "MONTH", 6, "DAY", 9, "HOUR", 21, "MINUTE", 5));
		a = trigger(entity);
		click(a.findViewById(id("confirmBtn")));
		assertEquals("不能选择过去的时间", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// ---------------- loop time ----------------

	@Test
	public void loopTimeSavesDailyWeeklyMonthlyAndYearly() throws Exception {
		TimeCircleTriggerEntity entity = init(new TimeCircleTriggerEntity(), 1);
		TriggerSettingActivity a = trigger(entity);
		// With no loop mode picked, confirm shows a toast and saves nothing.
		click(a.findViewById(id("confirmBtn")));
		assertEquals("请选择循环的方式", ShadowToast.getTextOfLatestToast());

		// The loop form has its own time field; 7 and 45 on the wheels give 07:45.
		click(a.findViewById(id("datetime_hour_minute_choose_2")));
		wheelTo(id("time_choose_dialog_hour_wheelview"), 7);
		wheelTo(id("time_choose_dialog_minute_wheelview"), 45);
		click(dialog().findViewById(id("time_choose_dialog_confirm")));

		// The daily button needs no dialog; daily is loop type 1 with empty loop content.
		click(a.findViewById(id("date_time_trigger_day_bt")));
		confirm(a);
		assertLoop(entity, 1, "", "每天");
		assertEquals(Arrays.asList(7, 45), params(entity, "HOUR", "MINUTE"));
		// start_time carries the chosen time; only its time part is checked since the date depends
		// on today.
		assertTrue(entity.buildFormattedContent().getString("start_time").endsWith(" 07:45:00"));

		click(a.findViewById(id("date_time_trigger_week_bt")));
		// Weekday rows 0 and 2 are saved as "1,3," with a trailing comma, loop type 2.
		clickRow((ListView) dialog().findViewById(id("weekDaytListview")), 0);
		clickRow((ListView) dialog().findViewById(id("weekDaytListview")), 2);
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		confirm(a);
		assertLoop(entity, 2, "1,3,", "每周1,3");

		click(a.findViewById(id("date_time_trigger_month_bt")));
		// The month grid has rows of seven day buttons, so position 14 is row 2, column 0: day 15,
		// loop type 3.
		click(gridButton(dialog(), id("month_multi_check_grid"), 14));
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		confirm(a);
		assertLoop(entity, 3, "15", "每月的15号");

		click(a.findViewById(id("date_time_trigger_year_bt")));
		// The year dialog opens on January; stepping to the next month and taking position 13 (row
		// 1, column 6) gives 14 February, saved as "2-14", loop type 4.
		click(dialog().findViewById(id("year_check_dialog_month_next")));
		click(gridButton(dialog(), id("year_check_grid"), 13));
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		confirm(a);
		// The year button's text turns into the saved summary.
		assertEquals("每年的2月14日", text(a, id("date_time_trigger_year_bt")));
		assertLoop(entity, 4, "2-14", "每年的2月14日");
	}

	@Test
	public void loopTimeSavesLunarFestivalAndSolarTerm() throws Exception {
		TimeCircleTriggerEntity entity = init(new TimeCircleTriggerEntity(), 1);
		TriggerSettingActivity a = trigger(entity);

		click(a.findViewById(id("date_time_trigger_month_bt_chinese")));
		// Position 4 in the lunar month grid is day 5; with the leap-month box checked the content
		// becomes "5-1" and loop type 5.
		click(gridButton(dialog(), id("month_multi_check_grid"), 4));
		tap(dialog().findViewById(id("chinese_leapmonth_checkbox")));
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		confirm(a);
		assertLoop(entity, 5, "5-1", "农历每月初五(含闰月)");
		JSONObject json = entity.buildFormattedContent();
		// The box also shows in the JSON as flag 1 and leap_m 1.
		assertEquals(1, json.getInt("flag"));
		assertEquals(1, json.getInt("leap_m"));
		ChineseCalendar next = new ChineseCalendar();
		next.setTimeInMillis(AppUtils.getDate(json.getString("start_time")));
		// Parsed into a ChineseCalendar, start_time must give 5 for field 803, the day chosen in
		// the grid.
		assertEquals(5, next.get(803));
		// read back as the database hands it to an edit, it reopens in lunar monthly
		TimeCircleTriggerEntity back = init(new TimeCircleTriggerEntity(), 1);
		back.decodeFormattedContent(json);
		TriggerSettingActivity edit = trigger(back);
		// Reopening restores the saved mode by opening its dialog; confirming it must give back
		// the same type, content and summary.
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		confirm(edit);
		assertLoop(back, 5, "5-1", "农历每月初五(含闰月)");

		// The first form is still live and is reused for the remaining lunar modes on the same
		// entity.
		click(a.findViewById(id("date_time_trigger_year_bt_chinese")));
		click(dialog().findViewById(id("year_check_dialog_month_next")));
		// Position 14 in February's grid is the 15th, saved as "2-15-0", loop type 6.
		click(gridButton(dialog(), id("year_check_grid"), 14));
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		confirm(a);
		assertLoop(entity, 6, "2-15-0", "农历每年二月十五");

		click(a.findViewById(id("datetime_chinese_festival")));
		// Festival row 4 saves as loop type 7 with content "4" and cn_fest 4.
		clickRow((ListView) dialog().findViewById(id("cf_listview_f")), 4);
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		confirm(a);
		assertLoop(entity, 7, "4", "每年中秋");
		assertEquals(4, entity.buildFormattedContent().getInt("cn_fest"));

		click(a.findViewById(id("datetime_chinese_festival")));
		// The second tab switches the dialog to solar terms; row 4 there saves as loop type 8 and
		// solar_term 4.
		click(dialog().findViewById(id("cf_s")));
		clickRow((ListView) dialog().findViewById(id("cf_listview_s")), 4);
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		confirm(a);
		assertLoop(entity, 8, "4", "每年小满");
		assertEquals(4, entity.buildFormattedContent().getInt("solar_term"));
	}

	@Test
	public void loopTimeEditShowsItsTimeAndMode() throws Exception {
		TimeCircleTriggerEntity entity = init(new TimeCircleTriggerEntity(), 1);
		// Loop type 3 on the 15th, as a saved monthly trigger would be prepared for an edit.
		entity.prepare(map("loop_type", 3, "loop_content", "15", "summary", "每月的15号", "start_time",
				"2030-01-01 07:45:00"));
		TriggerSettingActivity a = trigger(entity);
		// The loop form writes the time with a space between hour and minute, unlike the
		// fixed-time form.
		assertEquals("07时 45分", text(a, id("datetime_hour_minute_choose_2")));
		// the saved mode reopens its dialog on the saved day; confirming keeps it
		click(dialog().findViewById(id("year_check_dialog_confirm")));
		assertEquals("每月的15号", text(a, id("date_time_trigger_month_bt")));
		confirm(a);
		assertLoop(entity, 3, "15", "每月的15号");
		// cancelling the reopened dialog keeps the saved mode and its text too
		a = trigger(entity);
		// Cancelling the reopened dialog keeps the saved mode; both paths must save type 3 on the
		// 15th.
		click(dialog().findViewById(id("year_check_dialog_cancel")));
		assertEquals("每月的15号", text(a, id("date_time_trigger_month_bt")));
		confirm(a);
		assertLoop(entity, 3, "15", "每月的15号");
	}

	// ---------------- battery ----------------

	@Test
	public void batteryLevelSavesTheBarAndDirectionAndShowsThemOnEdit() {
		PhoneBatteryTriggerEntity entity = init(new PhoneBatteryTriggerEntity(), 0);
		TriggerSettingActivity a = trigger(entity);
		// The bar starts at 50 on a new trigger.
		assertEquals("50", text(a, id("batteryTv")));
		((SeekBar) a.findViewById(id("batterySeekBar"))).setProgress(25);
		// The text shows the bar's progress plus 5: progress 25 reads 30, and the saved level is
		// that shown value.
		assertEquals("30", text(a, id("batteryTv")));
		// The high radio saves BATTERY_DIR 1; the low one is 0, as the edit below shows.
		tap(a.findViewById(id("batteryHighRadio")));
		confirm(a);
		assertEquals(Arrays.asList(30, 1), params(entity, "BATTERY_LEVEL", "BATTERY_DIR"));

		entity.prepare(map("BATTERY_LEVEL", 70, "BATTERY_DIR", 0));
		a = trigger(entity);
		assertEquals("70", text(a, id("batteryTv")));
		assertTrue(((RadioButton) a.findViewById(id("batteryLowRadio"))).isChecked());
	}

	@Test
	public void chargingModeNeedsAModeSavesItsBitsAndShowsThemOnEdit() {
		PhoneBatteryModeTriggerEntity entity = init(new PhoneBatteryModeTriggerEntity(), 1);
		TriggerSettingActivity a = trigger(entity);
		// With no power source checked, confirm shows a toast and saves nothing.
		click(a.findViewById(id("confirmBtn")));
		assertEquals("请选择电源模式!", ShadowToast.getTextOfLatestToast());
		tap(a.findViewById(id("batteryACChk")));
		tap(a.findViewById(id("batteryUSBChk")));
		confirm(a);
		// Each box is one bit: AC 1, USB 2, none 4, so AC and USB save as 3.
		assertEquals(3, entity.getParams("BATTERY_MODE"));

		// 5 is AC plus none, so on edit those two boxes show checked and USB does not.
		entity.prepare(map("BATTERY_MODE", 5));
		a = trigger(entity);
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(checked(a, id("batteryACChk")),
				checked(a, id("batteryUSBChk")), checked(a, id("batteryNoneChk"))));
	}

	// ---------------- incoming call, SMS received ----------------

	@Test
	public void incomingCallSavesTheTypedNumberAndShowsItOnEdit() throws Exception {
		CMPhoneCalledTriggerEntity entity = init(new CMPhoneCalledTriggerEntity(), 0);
		TriggerSettingActivity a = trigger(entity);
		// Confirm with no contact shows a toast.
		click(a.findViewById(id("confirmBtn")));
		assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
		// A comma after a typed number turns it into a contact button in the editor.
		type(editorField(a, id("contactEdt")), "13800138000,");
		assertEquals(Arrays.asList("13800138000"), buttons(a, id("contactEdt")));
		confirm(a);
		// A typed number is saved as it stands in the who field.
		assertEquals("13800138000", entity.buildFormattedContent().getString("who"));

		a = trigger(entity);
		assertEquals(Arrays.asList("13800138000"), buttons(a, id("contactEdt")));
	}

	@Test
	public void smsReceivedSavesAPickedSenderAndKeywordAndShowsThemOnEdit() throws Exception {
		addPhone("张三", "13900000001");
		addPhone("李四", "13900000002");
		CMSmsTriggerEntity entity = init(new CMSmsTriggerEntity(), 1);
		TriggerSettingActivity a = trigger(entity);
		ContactsSearchActivity picker = openPicker(a, id("addContactBtn"));
		// The trigger form opens the picker in single-choice mode.
		assertTrue(picker.getIntent().getBooleanExtra("IS_SINGLE", false));
		// Typing a name part narrows the list to the one matching contact.
		type((EditText) picker.findViewById(id("auto_textview")), "李");
		assertEquals(Arrays.asList("李四"), rows(picker));
		clickContact(picker, "李四");
		returnContacts(picker, a);
		assertEquals(Arrays.asList("李四"), buttons(a, id("contactEdt")));
		type((EditText) a.findViewById(id("comm_trigger_keyword")), "开会");
		confirm(a);
		JSONObject json = entity.buildFormattedContent();
		// A picked contact is saved as name followed by number in brackets; the keyword is saved
		// as typed.
		assertEquals("李四(13900000002)", json.getString("who"));
		assertEquals("开会", json.getString("keyword"));

		a = trigger(entity);
		assertEquals(Arrays.asList("李四(13900000002)"), buttons(a, id("contactEdt")));
		assertEquals("开会", text(a, id("comm_trigger_keyword")));
	}

	// ---------------- pick contacts ----------------

	@Test
	public void pickContactsSearchesByNameOrNumberSingleOrMulti() {
		// Three contacts; the picker below starts without IS_SINGLE, so it allows several picks.
		addPhone("张三", "13900000001");
		addPhone("李四", "13900000002");
		addPhone("王五", "13700000003");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsSearchActivity.class);
		ContactsSearchActivity picker = loadPicker(intent);
		assertEquals(Arrays.asList("张三", "李四", "王五"), rows(picker));
		// A number prefix matches two contacts by their numbers.
		type((EditText) picker.findViewById(id("auto_textview")), "1390");
		assertEquals(Arrays.asList("张三", "李四"), rows(picker));
		clickContact(picker, "张三");
		clickContact(picker, "李四");
		// The confirm button counts the picks, and they survive a later change of filter.
		assertEquals("确定(2)", text(picker, id("contacts_comfirm")));
		// A latin-letter query also finds the third contact, so the search matches more than the
		// raw name text.
		type((EditText) picker.findViewById(id("auto_textview")), "wang");
		assertEquals(Arrays.asList("王五"), rows(picker));
		click(picker.findViewById(id("contacts_comfirm")));
		// The picker returns result code 100 with the picked contacts under ENTITY.
		assertEquals(100, shadowOf(picker).getResultCode());
		assertEquals(2, picked(picker).size());

		// In single mode a second pick replaces the first, so only the last contact is returned.
		intent.putExtra("IS_SINGLE", true);
		picker = loadPicker(intent);
		clickContact(picker, "张三");
		clickContact(picker, "王五");
		click(picker.findViewById(id("contacts_comfirm")));
		assertEquals(1, picked(picker).size());
		assertEquals("王五", picked(picker).get(0).name);
	}

	// ---------------- notify me ----------------

	@Test
	public void notifyMeSavesContentWithTagsRingAndVibrateAndShowsThemOnEdit() throws Exception {
		NotificationSelfFireEntity entity = init(new NotificationSelfFireEntity(), 0);
		// The content template passed in is put into the editor as it stands, tags included.
		TaskFireActivity a = fire(entity, "收到(>sender<)的短信");
		EditText content = (EditText) a.findViewById(id("contentEdt"));
		assertEquals("收到(>sender<)的短信", content.getText().toString());
		content.setText("");
		// An empty content is refused on next with a toast.
		click(a.findViewById(id("task_fire_next")));
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		type(content, "记得回复");
		// Inserting tag row 0 appends its tag at the caret, which type left at the end of the
		// text.
		click(a.findViewById(id("insertBtn")));
		clickRow((ListView) dialog().findViewById(id("tagListview")), 0);
		assertEquals("记得回复(>sender<)", content.getText().toString());
		tap(a.findViewById(id("viberateChk")));
		// The ring button starts the system ringtone picker for a result; the picked URI is what
		// the entity saves.
		click(a.findViewById(id("ringtoneBtn")));
		Intent picker = ScreenTestSupport.startedForResult(a).intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri ring = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
		next(a);

		JSONObject json = entity.buildFormattedContent();
		// The title is always the subject tag; content keeps its tags for later filling.
		assertEquals("(>subject<)", json.getString("title"));
		assertEquals("记得回复(>sender<)", json.getString("content"));
		// The vibrate box saves as viberate 1.
		assertEquals(1, json.getInt("viberate"));
		assertEquals(ring.toString(), json.getString("ring"));

		// With the task in edit mode the form reads its values from the entity instead of a
		// content template.
		task.isEdit = true;
		a = fire(entity, null);
		assertEquals("记得回复(>sender<)", text(a, id("contentEdt")));
		assertTrue(checked(a, id("viberateChk")));
	}

	@Test
	public void notifyMeRecordsAClipAndPlaysItBack() {
		TaskFireActivity a = fire(init(new NotificationSelfFireEntity(), 0), null);
		click(a.findViewById(id("recordBtn")));
		Dialog recorder = dialog();
		// Two clicks on record, then listen; the recorder dialog must still be showing at the end.
		click(recorder.findViewById(id("notification_record")));
		click(recorder.findViewById(id("notification_record")));
		click(recorder.findViewById(id("notification_listener")));
		assertTrue(recorder.isShowing());
	}

	// ---------------- notify another user ----------------

	@Test
	public void notifyAnotherUserChecksTheEmailWithTheBackend() throws Exception {
		// This form checks the recipient with the backend, so a server is started and stopped in
		// finally.
		BackendServer backend = ScreenTestSupport.startBackend();
		try {
			// Registers the friend's address, so the backend knows it.
			ScreenTestSupport.call("/memo_v3/register?email=friend@mail.example&pw=1&");
			// The task gets a trigger before its fire screen opens.
			PhoneBatteryModeTriggerEntity trigger = init(new PhoneBatteryModeTriggerEntity(), 1);
			trigger.prepare(map("BATTERY_MODE", 1));
			task.addTrigger(trigger);
			NotificationAutherFireEntity entity = init(new NotificationAutherFireEntity(), 1);
			TaskFireActivity a = fire(entity, null);
			type((EditText) a.findViewById(id("contentEdt")), "晚上一起吃饭");
			// An address without a dot after the @ is refused on next with a toast.
			type((EditText) a.findViewById(id("email_edit")), "friend@mail");
			click(a.findViewById(id("task_fire_next")));
			assertEquals("邮箱格式不对", ShadowToast.getTextOfLatestToast());

			type((EditText) a.findViewById(id("email_edit")), "friend@mail.example");
			next(a);
			JSONObject json = entity.buildFormattedContent();
			assertEquals("friend@mail.example", json.getString("receiver"));
			assertEquals("晚上一起吃饭", json.getString("content"));
			// creater is the account address from the user_name preference set in setUp.
			assertEquals("me@mail.example", json.getString("creater"));

			task.isEdit = true;
			a = fire(entity, null);
			assertEquals("friend@mail.example", text(a, id("email_edit")));
			assertEquals("晚上一起吃饭", text(a, id("contentEdt")));

			// an address the backend does not know is offered an invitation mail instead
			type((EditText) a.findViewById(id("email_edit")), "stranger@mail.example");
			click(a.findViewById(id("task_fire_next")));
			waitUntil("the unregistered-email dialog", () -> dialog() != null && dialog().findViewById(id("checkbox")) != null);
			assertTrue(((TextView) dialog().findViewById(id("content"))).getText().toString().contains("stranger@mail.example"));
			click(dialog().findViewById(id("confirm")));
			// Confirming it replaces the task's fire with an email fire, tag FEM02, addressed to
			// that address.
			assertEquals("FEM02", task.getFireEntity(0).tag);
			assertEquals("stranger@mail.example", task.getFireEntity(0).getParams("EMAIL"));
		} finally {
			backend.stop();
		}
	}

	// ---------------- send SMS ----------------

	@Test
	public void sendSmsNeedsContactsAndTextAndSavesPickedContacts() throws Exception {
		addPhone("李四", "13900000002");
		addPhone("王五", "13700000003");
		SmsFireEntity entity = init(new SmsFireEntity(), 0);
		TaskFireActivity a = fire(entity, null);
		// The SMS form asks for contacts first, then content.
		click(a.findViewById(id("task_fire_next")));
		assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());

		ContactsSearchActivity picker = openPicker(a, id("add_contant"));
		clickContact(picker, "李四");
		clickContact(picker, "王五");
		returnContacts(picker, a);
		// Two picked contacts show as a count.
		assertEquals("2人", text(a, id("contacts_count")));
		click(a.findViewById(id("task_fire_next")));
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		type((EditText) a.findViewById(id("sms_content")), "今晚开会");
		click(a.findViewById(id("task_fire_next")));
		// two contacts: the count dialog asks first
		click(dialog().findViewById(id("confirm")));
		assertEquals(TaskEndActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		JSONObject json = entity.buildFormattedContent();
		// Recipients are saved as a JSON array of name-and-number strings in pick order.
		assertEquals("[\"李四(13900000002)\",\"王五(13700000003)\"]", json.getJSONArray("addrs").toString());
		assertEquals("今晚开会", json.getString("content"));

		task.isEdit = true;
		a = fire(entity, null);
		// On edit the recipients come back as buttons in the contact editor.
		assertEquals(Arrays.asList("李四(13900000002)", "王五(13700000003)"), buttons(a, id("contact_input_editor")));
		assertEquals("今晚开会", text(a, id("sms_content")));
	}

	@Test
	public void aTemplateWithoutTagsShowsInTheEditor() {
		TaskFireActivity a = fire(init(new SmsFireEntity(), 0), "今晚开会");
		// A content template is shown in the SMS editor as it stands.
		assertEquals("今晚开会", text(a, id("sms_content")));
	}

	// ---------------- email ----------------

	@Test
	public void emailToSelfUsesTheAccountAddress() throws Exception {
		EmailSelfFireEntity entity = init(new EmailSelfFireEntity(), 0);
		TaskFireActivity a = fire(entity, null);
		// The to-self form shows the account address and hides the field for another address.
		assertEquals("me@mail.example", text(a, id("gmail_email_edit")));
		assertEquals(View.GONE, a.findViewById(id("email_fire_edit")).getVisibility());
		type((EditText) a.findViewById(id("gmail_edit")), "周报");
		next(a);
		JSONObject json = entity.buildFormattedContent();
		assertEquals("me@mail.example", json.getString("to"));
		assertEquals("周报", json.getString("content"));
		// The subject is always the subject tag; the body is what was typed.
		assertEquals("(>subject<)", json.getString("subject"));

		task.isEdit = true;
		a = fire(entity, null);
		assertEquals("周报", text(a, id("gmail_edit")));
	}

	@Test
	public void emailToOthersTakesTheAddressFromTheSearchViewAndChecksIt() throws Exception {
		EmailOtherFireEntity entity = init(new EmailOtherFireEntity(), 1);
		TaskFireActivity a = fire(entity, null);
		type((EditText) a.findViewById(id("gmail_edit")), "周报");
		// A bare name is not an email address, so next is refused with a toast.
		type((EditText) a.findViewById(id("email_fire_edit")), "bob");
		click(a.findViewById(id("task_fire_next")));
		assertEquals("邮件地址格式不正确", ShadowToast.getTextOfLatestToast());

		// Focus on the address field brings up the search view in its place.
		a.findViewById(id("email_fire_edit")).requestFocus();
		View search = a.findViewById(id("email_searchview"));
		assertEquals(View.VISIBLE, search.getVisibility());
		type((AutoCompleteTextView) search.findViewById(id("email_search_autocomplete")), "bob@mail.example");
		// The add button hides the search view and copies its address into the form's field.
		click(search.findViewById(id("email_search_autocomplete_add")));
		assertEquals(View.GONE, search.getVisibility());
		assertEquals("bob@mail.example", text(a, id("email_fire_edit")));
		next(a);
		assertEquals("bob@mail.example", entity.buildFormattedContent().getString("to"));

		task.isEdit = true;
		a = fire(entity, null);
		assertEquals("bob@mail.example", text(a, id("email_fire_edit")));
	}

	// ---------------- helpers ----------------

	private static <T extends Entity> T init(T entity, int index) {
		entity.init(RuntimeEnvironment.getApplication(), index);
		return entity;
	}

	/** TriggerSettingActivity as the wizard starts it, with the trigger to set. */
	private TriggerSettingActivity trigger(TriggerEntity entity) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TriggerSettingActivity.class);
		intent.putExtra("TRIGGER_ENTITY", entity);
		// setup() runs the screen's create, start and resume as the system would.
		TriggerSettingActivity a = Robolectric.buildActivity(TriggerSettingActivity.class, intent).setup().get();
		// a user takes longer than the 800 ms after which the loop form restores its saved mode
		later(1000);
		return a;
	}

	/** Confirms the trigger form: it must pass, the trigger joins the task and the fire step opens. */
	private void confirm(TriggerSettingActivity a) {
		click(a.findViewById(id("confirmBtn")));
		// Fails here if the form refused to save, since no screen is then started.
		assertEquals(TaskFireActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * TaskFireActivity as the wizard shows it when the task's fire is this entity (a fire being
	 * set again, or edited); content is the trigger's content template, or null.
	 */
	private TaskFireActivity fire(Entity entity, String content) {
		// The entity becomes the task's fire before the screen opens, since the screen reads its
		// fire from the current task.
		task.addFire(entity);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskFireActivity.class);
		// CONTENT is null for a form with no template, or for an edit.
		intent.putExtra("CONTENT", content);
		TaskFireActivity a = Robolectric.buildActivity(TaskFireActivity.class, intent).setup().get();
		// Lets the screen's delayed setup run before the test uses its views.
		later(200);
		return a;
	}

	/** Next on the fire screen: the form must pass, and the wizard goes on to its last step. */
	private void next(TaskFireActivity a) {
		click(a.findViewById(id("task_fire_next")));
		assertEquals(TaskEndActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	/** Waits, letting the clock run, for the screen to start another and returns its intent. */
	private static Intent nextStarted(Activity a) {
		final Intent[] next = new Intent[1];
		// Each check advances the clock by 100 ms, so work the screen delays or posts gets to run.
		waitUntil("the next screen", () -> {
			later(100);
			return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
		});
		return next[0];
	}

	/** The id of a view by its name (the R the tests compile against has no ids). */
	private static int id(String name) {
		// Looks the id up by name in the app's resources; 0 means no such id, which fails with the
		// name as message.
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.allenex.memoplus");
		assertTrue(name, id != 0);
		return id;
	}

	/**
	 * The dialog most recently shown, which is the one the form has just opened.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The calendar cell showing day of month. */
	private static View dayCell(Activity a, int day) {
		ViewGroup grid = (ViewGroup) a.findViewById(id("calender_grid"));
		for (int r = 0; r < grid.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				TextView date = (TextView) row.getChildAt(c).findViewById(id("calendar_item_date"));
				// Cells of other months' days are hidden; only a visible cell with that number
				// counts.
				if (date.getVisibility() == View.VISIBLE && date.getText().toString().equals(String.valueOf(day))) {
					return row.getChildAt(c);
				}
			}
		}
		throw new AssertionError("no day " + day);
	}

	/** The day button at 0-based position in a grid of rows of seven. */
	private static Button gridButton(Dialog d, int gridId, int position) {
		ViewGroup grid = (ViewGroup) d.findViewById(gridId);
		// Position 14 is row 14 / 7 = 2, column 14 % 7 = 0.
		return (Button) ((ViewGroup) grid.getChildAt(position / 7)).getChildAt(position % 7)
				.findViewById(id("month_multi_check_grid_item_bt"));
	}

	private static void clickRow(ListView list, int position) {
		// Lays out the list's rows, which are otherwise not created without a real layout pass.
		shadowOf(list).populateItems();
		// Child views are numbered from the first visible row, so the position is shifted by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Some rows handle clicks themselves; the others go through the list's item click, which
		// must report a handler.
		if (row.hasOnClickListeners()) {
			click(row);
		} else {
			assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
			ScreenTestSupport.idle();
		}
	}

	/** A click on a view that may have no click listener of its own (a check box). */
	private static void tap(View v) {
		// performClick calls the view's own handling, so a check box toggles even without a
		// listener.
		v.performClick();
		ScreenTestSupport.idle();
	}

	private static void type(EditText edit, String text) {
		edit.setText(text);
		// Leaves the caret at the end, where tag insertion then appends, and idles so text
		// watchers' posted work runs.
		edit.setSelection(edit.length());
		ScreenTestSupport.idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static EditText editorField(Activity a, int editorId) {
		ViewGroup editor = (ViewGroup) a.findViewById(editorId);
		// The editor keeps its text field as its last child, after the rows of contact buttons.
		return (EditText) editor.getChildAt(editor.getChildCount() - 1);
	}

	/** The texts of the contact buttons in a ContactInputEditor. */
	private static List<String> buttons(Activity a, int editorId) {
		ViewGroup editor = (ViewGroup) a.findViewById(editorId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < editor.getChildCount(); i++) {
			// Only LinearLayout children are rows of buttons; the text field and other children
			// are skipped.
			if (editor.getChildAt(i) instanceof LinearLayout) {
				ViewGroup row = (ViewGroup) editor.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++) {
					texts.add(((Button) row.getChildAt(j)).getText().toString());
				}
			}
		}
		return texts;
	}

	/**
	 * Reads the entity's parameters in the order of the keys given, for one list comparison.
	 */
	private static List<Object> params(Entity entity, String... keys) {
		List<Object> values = new ArrayList<Object>();
		for (String key : keys) {
			values.add(entity.getParams(key));
		}
		return values;
	}

	/**
	 * Builds a map from alternating key and value arguments.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static void assertLoop(TimeCircleTriggerEntity e, int type, String content, String summary) throws Exception {
		assertEquals(type, e.getParams("LOOP_TYPE"));
		assertEquals(content, e.getParams("LOOP_CONTENT"));
		// Only the end of the summary is compared, since it may carry text before the loop
		// description.
		assertTrue(e.buildSummary().endsWith(summary));
	}

	private static void assertSame(Object expected, Object actual) {
		org.junit.Assert.assertSame(expected, actual);
	}

	// ---- contacts ----

	private static final List<String> NAMES = Arrays.asList("张三", "李四", "王五");

	/**
	 * The insert reaches ContactsProvider, which tags the row with the URI's last path segment.
	 */
	private static void addPhone(String name, String number) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		assertNotNull(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v));
	}

	/** Clicks the form's add-contact button and opens the picker it starts. */
	private static ContactsSearchActivity openPicker(Activity form, int buttonId) {
		click(form.findViewById(buttonId));
		// The form must have started the picker for a result; its intent starts the picker here.
		Intent intent = ScreenTestSupport.startedForResult(form).intent;
		assertEquals(ContactsSearchActivity.class.getName(), intent.getComponent().getClassName());
		return loadPicker(intent);
	}

	private static ContactsSearchActivity loadPicker(Intent intent) {
		ContactsSearchActivity picker = Robolectric.buildActivity(ContactsSearchActivity.class, intent).setup().get();
		// The picker fills its list asynchronously, so this waits until the list has an adapter.
		waitUntil("the contacts", () -> ((ListView) picker.findViewById(id("contacts_sms_listview"))).getAdapter() != null);
		return picker;
	}

	/** Confirms the picker and hands its result to the form's screen. */
	private static void returnContacts(ContactsSearchActivity picker, Activity form) {
		click(picker.findViewById(id("contacts_comfirm")));
		assertTrue(picker.isFinishing());
		// Passes on the picker's result as the form's screen would get it, with the picker's code
		// 100.
		shadowOf(form).receiveResult(picker.getIntent(), 100, shadowOf(picker).getResultIntent());
		// Gives the form time to turn the result into contact buttons.
		later(200);
	}

	private static ArrayList<ContactEntity> picked(ContactsSearchActivity picker) {
		// The picked contacts, as the picker puts them in its result.
		return shadowOf(picker).getResultIntent().getParcelableArrayListExtra("ENTITY");
	}

	/** The names listed, in the order of the data they were inserted in (the collation may differ). */
	private static List<String> rows(ContactsSearchActivity picker) {
		ListView list = (ListView) picker.findViewById(id("contacts_sms_listview"));
		shadowOf(list).populateItems();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(id("contacts_listview_item_name"))).getText().toString());
		}
		// Names missing from NAMES sort first, since indexOf gives them -1.
		names.sort((x, y) -> Integer.compare(NAMES.indexOf(x), NAMES.indexOf(y)));
		return names;
	}

	private static void clickContact(ContactsSearchActivity picker, String name) {
		ListView list = (ListView) picker.findViewById(id("contacts_sms_listview"));
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = (TextView) list.getChildAt(i).findViewById(id("contacts_listview_item_name"));
			if (row.getText().toString().equals(name)) {
				// The whole row is clicked, not the name view, so the row's own selection handling
				// runs.
				click(list.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Stands in for the system contacts provider: phone and email data rows, as
	 * ContactsContract's data/phones and data/emails views show them.
	 */
	public static class ContactsProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// An in-memory database, so every test's setUp starts with an empty contacts table.
			db = SQLiteDatabase.create(null);
			// One table holds all kinds of data rows; kind takes the URI's last path segment.
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, kind TEXT, display_name TEXT, data1 TEXT,"
					+ " contact_id INTEGER, photo_id INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Keeps rows of the URI's kind and adds the caller's selection, with its arguments
			// bound by the query.
			String where = "kind = '" + uri.getLastPathSegment() + "'" + (selection == null ? "" : " AND (" + selection + ")");
			return db.query("data", projection, where, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values.put("kind", uri.getLastPathSegment());
			// Returns the URI with the new row id appended, as a content provider insert does.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
