/*
 * Drives the settings and messaging screens end to end under Robolectric against the stub backend:
 * the notification centre's two tabs, feedback with staff replies, the coin balance, quiet hours,
 * task notifications, about, push status, account binding and the crash report. Each test starts
 * from newUser, which registers an account and launches the app logged in. State is arranged at
 * the backend with call, post and the backend object's helpers, then the screens are clicked.
 * Results are checked on the views, in shared preferences, in the local database and back at the
 * backend. Work that runs in the background is awaited with waitUntil, never asserted at once.
 */
package com.allenex.memoplus.ui.activity;

import static com.allenex.memoplus.ui.ScreenTestSupport.call;
import static com.allenex.memoplus.ui.ScreenTestSupport.click;
import static com.allenex.memoplus.ui.ScreenTestSupport.follow;
import static com.allenex.memoplus.ui.ScreenTestSupport.idle;
import static com.allenex.memoplus.ui.ScreenTestSupport.nextStarted;
import static com.allenex.memoplus.ui.ScreenTestSupport.prefs;
import static com.allenex.memoplus.ui.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.fire.NotificationSelfFireEntity;
import com.allenex.memoplus.service.PollingService;
import com.allenex.memoplus.service.PushService1;
import com.allenex.memoplus.ui.ScreenTestSupport;
import com.allenex.memoplus.ui.custom.Spinner;
import com.allenex.memoplus.ui.custom.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * Notification centre, feedback, balance, quiet hours, task notifications, about, push status,
 * account binding and the crash report: as the screens join them, against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageAndSettingScreensTest extends ScreenTestSupport {
	private static int accounts;

	@After
	public void reset() {
		// The crash report's cancel sets Constants.Exit; it is reset after every test so the next
		// one starts with it false.
		Constants.Exit = false;
	}

	/** A new account registered at the backend, which the app then starts logged in to. */
	private static MainActivity newUser(String email) throws Exception {
		// The backend answers "no":0 on success, and a failed registration stops the test here.
		assertTrue(call("/memo_v3/register?email=" + email + "&pw=secret").contains("\"no\":0"));
		// Stored credentials, plus GUIDE_SHOW already set as after a first run, let the launch log
		// in automatically and go past the guide.
		prefs().edit().putString("user_name", email).putString("pwd", "secret").putBoolean("GUIDE_SHOW", true).commit();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.allenex.memoplus");
		// The launch intent is the package's own, so LoadingActivity sees the same intent as a
		// start from the launcher; follow asserts that MainActivity comes next.
		return follow(Robolectric.buildActivity(LoadingActivity.class, launch).setup().get(), MainActivity.class);
	}

	private static String limitId() {
		return prefs().getString("limit_id", "0");
	}

	/** A request posted straight to the backend the way the app posts (multipart), as another client would. */
	private static String post(String path, String... keysAndValues) throws IOException {
		// Posts straight to the backend, not through the app, to set up data the way another
		// client would.
		HttpURLConnection c = (HttpURLConnection) new URL(ScreenTestSupport.BACKEND + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		StringBuilder body = new StringBuilder();
		// Keys and values alternate, so the varargs must have an even length or the last key
		// throws; ("a","1") gives one part: --B, a Content-Disposition line naming a, a blank
		// line, then 1.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append("--B\r\nContent-Disposition: form-data; name=\"").append(keysAndValues[i])
					.append("\"\r\n\r\n").append(keysAndValues[i + 1]).append("\r\n");
		}
		// The closing delimiter, the boundary followed by "--", ends the multipart body.
		body.append("--B--\r\n");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the request and returns the whole reply as UTF-8.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The row view the list's adapter binds for a position (header and footer rows count). */
	private static View row(ListView list, int position) {
		// Passing null as the convert view makes the adapter build a fresh view for that position,
		// even if it is not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The list's last footer view. */
	private static View footer(ListView list) {
		// Footers come after all data rows, so the adapter's last position is the last footer.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** A tap on a view that has no click listener of its own (a check box or radio button). */
	private static void tap(View v) {
		// performClick runs the view's own toggle and any listener; idling then runs whatever
		// those listeners posted.
		v.performClick();
		idle();
	}

	private static int rows(ListView list) {
		Adapter adapter = list.getAdapter();
		// Data rows only: the adapter's count includes the wrapped header and footer views, which
		// are subtracted here.
		return adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The texts of one view in every data row of a list. */
	private static java.util.List<String> column(ListView list, int id) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		// Starts after the headers, so index i is a data row in adapter positions.
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + rows(list); i++) {
			texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static int count(String json, String part) {
		// The part is quoted, so braces and quotes in JSON fragments match as literal text;
		// matches do not overlap.
		Matcher m = Pattern.compile(Pattern.quote(part)).matcher(json);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	private static SettingActivity setting(MainActivity main) {
		// Opens settings from the home screen's button, and follow asserts SettingActivity is what
		// started.
		click(main.findViewById(R.id.main_setting));
		return follow(main, SettingActivity.class);
	}

	// ---- notification centre ----

	/** The user's own notifications at the backend (the task tab's list). */
	private static String serverNotifications() {
		return serverNotifications(0);
	}

	/** The user's notifications at the backend of one tab: type 0 the task tab, 2 the system tab. */
	private static String serverNotifications(int type) {
		try {
			// Lists up to 100 of the user's notifications of one type, from the start; the
			// IOException is rethrown unchecked so the method can be called inside waitUntil
			// lambdas.
			return call("/memo_v3/notification_get_all?limit_id=" + limitId() + "&type=" + type + "&since_id=0&dir=0&count=100");
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	@Test
	public void notificationCentrePagesOpensMarksReadAndDeletes() throws Exception {
		String email = "notify@example.com";
		MainActivity main = newUser(email);
		// Twelve notifications, two more than one page, so the second page must be fetched with
		// the more button.
		for (int i = 1; i <= 12; i++) {
			assertTrue(post("/memo_v3/notification_create", "limit_id", limitId(), "data",
					"{\"title\":\"note" + i + "\",\"content\":\"text" + i + "\",\"receiver\":\"" + email + "\"}")
					.contains("\"no\":0"));
		}
		click(main.findViewById(R.id.main_notif));
		NotificationCenterActivity center = follow(main, NotificationCenterActivity.class);
		ListView list = (ListView) center.findViewById(R.id.taskNotifyListView);
		// The more button lives in the list's footer, which stays at the last position whichever
		// page is loaded.
		Button more = (Button) footer(list).findViewById(R.id.loadingBtn);
		MemoPlusDBHelper db = new MemoPlusDBHelper(center);

		// first page: ten, newest first, and a "more" button for the rest
		waitUntil("the first page", () -> text(center, R.id.taskNotifyBtn).equals("任务通知(10)"));
		assertEquals("系统通知(0)", text(center, R.id.systemNotifyBtn));
		assertEquals("note12", ((TextView) row(list, 0).findViewById(R.id.titleTv)).getText().toString());
		assertEquals(View.VISIBLE, more.getVisibility());
		click(more);
		// The older page adds the last two: 10 + 2 = 12, and the more button hides since nothing
		// older is left.
		waitUntil("the older page", () -> text(center, R.id.taskNotifyBtn).equals("任务通知(12)"));
		assertEquals(View.GONE, more.getVisibility());
		// Newest first, so the first-created notification is the last row, at index 11.
		assertEquals("note1", ((TextView) row(list, 11).findViewById(R.id.titleTv)).getText().toString());

		// open one: it shows in the dialog and is marked read here and at the backend
		assertEquals(12, db.queryUnreadNotificationCount());
		click(row(list, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("note12", ((TextView) dialog.findViewById(R.id.contentTitleTv)).getText().toString());
		assertEquals("text12", ((TextView) dialog.findViewById(R.id.contentTv)).getText().toString());
		click(dialog.findViewById(R.id.closeBtn));
		assertFalse(dialog.isShowing());
		// Closing the dialog uploads the read mark in the background; exactly one notification at
		// the backend then has status 1, and the local unread count drops from 12 to 11.
		waitUntil("the read upload", () -> count(serverNotifications(), "\"status\":1") == 1);
		assertEquals(11, db.queryUnreadNotificationCount());

		// mark all read
		click(center.findViewById(R.id.readAllBtn));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
		// Read-all needs a confirm; afterwards no notification at the backend keeps status 0.
		waitUntil("read all at the backend", () -> count(serverNotifications(), "\"status\":0") == 0);
		assertEquals(0, db.queryUnreadNotificationCount());

		// delete two: tick them in delete mode, confirm
		click(center.findViewById(R.id.deleteBtn));
		assertEquals(View.VISIBLE, center.findViewById(R.id.controlAreaL2).getVisibility());
		// In delete mode a row click ticks the row instead of opening it, and confirm then deletes
		// the ticked rows (here note12 and note11).
		click(row(list, 0));
		click(row(list, 1));
		click(center.findViewById(R.id.confirmBtn));
		// 12 - 2 = 10 rows left, both here and at the backend.
		waitUntil("the delete", () -> text(center, R.id.taskNotifyBtn).equals("任务通知(10)"));
		waitUntil("the delete at the backend", () -> count(serverNotifications(), "\"title\"") == 10);
		assertEquals(View.VISIBLE, center.findViewById(R.id.controlAreaL1).getVisibility());
		// out of delete mode: a row opens its notification again
		View next = row(list, 0);
		assertEquals(View.GONE, next.findViewById(R.id.deleteChk).getVisibility());
		click(next);
		assertEquals("note10", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.contentTitleTv)).getText()
				.toString());
		ShadowDialog.getLatestDialog().dismiss();

		// the system tab has none; delete all empties the task tab here and at the backend
		click(center.findViewById(R.id.systemNotifyBtn));
		assertEquals(View.VISIBLE, center.findViewById(R.id.sysNotifyListView).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// The system tab is empty, so read-all only shows a toast.
		click(center.findViewById(R.id.readAllBtn));
		assertEquals("当前没有可以标记的任务!", ShadowToast.getTextOfLatestToast());
		click(center.findViewById(R.id.taskNotifyBtn));
		// The task tab is shown again before delete-all, so that tab is the one emptied.
		click(center.findViewById(R.id.deleteAllBtn));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
		waitUntil("delete all", () -> text(center, R.id.taskNotifyBtn).equals("任务通知(0)"));
		waitUntil("delete all at the backend", () -> count(serverNotifications(), "\"title\"") == 0);
		// With nothing left, delete mode refuses to open and shows a toast.
		click(center.findViewById(R.id.deleteBtn));
		assertEquals("当前没有可以删除的任务!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void systemNotificationsPageOpenAsAPageAndAreReadAndDeletedOnTheirTab() throws Exception {
		String email = "sysnotify@example.com";
		MainActivity main = newUser(email);
		// one task notification, which the system tab's actions leave alone
		assertTrue(post("/memo_v3/notification_create", "limit_id", limitId(), "data",
				"{\"title\":\"mine\",\"content\":\"text\",\"receiver\":\"" + email + "\"}").contains("\"no\":0"));
		// The page address goes only to the twelfth notice, the one the test opens later.
		String page = "http://site.example/news.html";
		for (int i = 1; i <= 12; i++) {
			// The types cycle 3, 4, 2 (i = 1 gives 3, i = 2 gives 4, i = 3 gives 2); all of them
			// are expected on the system tab. A positive return means the notice was created.
			assertTrue(backend.systemNotice(email, 2 + i % 3, "sys" + i, "news" + i, i == 12 ? page : null) > 0);
		}
		click(main.findViewById(R.id.main_notif));
		NotificationCenterActivity center = follow(main, NotificationCenterActivity.class);
		ListView list = (ListView) center.findViewById(R.id.sysNotifyListView);
		Button more = (Button) footer(list).findViewById(R.id.loadingBtn);

		// the system tab: ten, newest first, and the rest on "more"
		waitUntil("the first pages", () -> text(center, R.id.systemNotifyBtn).equals("系统通知(10)")
				&& text(center, R.id.taskNotifyBtn).equals("任务通知(1)"));
		click(center.findViewById(R.id.systemNotifyBtn));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("sys12", ((TextView) row(list, 0).findViewById(R.id.titleTv)).getText().toString());
		assertEquals(View.VISIBLE, more.getVisibility());
		click(more);
		waitUntil("the older page", () -> text(center, R.id.systemNotifyBtn).equals("系统通知(12)"));
		assertEquals(View.GONE, more.getVisibility());
		assertEquals("sys1", ((TextView) row(list, 11).findViewById(R.id.titleTv)).getText().toString());

		// the one with a url opens as that page; opening marks it read at the backend
		click(row(list, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("sys12", ((TextView) dialog.findViewById(R.id.contentTitleTv)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.notify_layout).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.webview_layout).getVisibility());
		assertEquals(page, shadowOf((WebView) dialog.findViewById(R.id.notify_webview)).getLastLoadedUrl());
		click(dialog.findViewById(R.id.closeBtn));
		// Read marks for this tab are checked with type 2, the system list at the backend.
		waitUntil("the read upload", () -> count(serverNotifications(2), "\"status\":1") == 1);

		// mark all read on this tab: the system ones at the backend, not the task one
		click(center.findViewById(R.id.readAllBtn));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
		waitUntil("read all at the backend", () -> count(serverNotifications(2), "\"status\":0") == 0);
		// Read-all on the system tab leaves the task notification unread.
		assertEquals(1, count(serverNotifications(0), "\"status\":0"));

		// delete one, then all, on this tab
		click(center.findViewById(R.id.deleteBtn));
		click(row(list, 0));
		click(center.findViewById(R.id.confirmBtn));
		// 12 - 1 = 11 after deleting the first row.
		waitUntil("the delete", () -> text(center, R.id.systemNotifyBtn).equals("系统通知(11)"));
		waitUntil("the delete at the backend", () -> count(serverNotifications(2), "\"title\"") == 11);
		click(center.findViewById(R.id.deleteAllBtn));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
		waitUntil("delete all", () -> text(center, R.id.systemNotifyBtn).equals("系统通知(0)"));
		waitUntil("delete all at the backend", () -> count(serverNotifications(2), "\"title\"") == 0);
		// Delete-all on the system tab leaves the task tab's one notification at the backend and
		// in its tab label.
		assertEquals(1, count(serverNotifications(0), "\"title\""));
		assertEquals("任务通知(1)", text(center, R.id.taskNotifyBtn));
	}

	@Test
	public void aNotificationWithImageAndAudioShowsAndPlaysThem() throws Exception {
		MainActivity main = newUser("media@example.com");
		Context app = RuntimeEnvironment.getApplication();
		File image = new File(app.getFilesDir(), "photo.png");
		// A real 4x4 PNG is written so the dialog has an image to show.
		try (OutputStream out = new FileOutputStream(image)) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri audio = Uri.fromFile(new File(app.getFilesDir(), "voice.amr"));
		// The audio file is never written; registering its source with a 1000 ms duration lets
		// ShadowMediaPlayer prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// a notification-to-self fire with a picture and a recording
		NotificationSelfFireEntity fire = new NotificationSelfFireEntity();
		fire.title = "Mine";
		fire.content = "look";
		fire.image = Uri.fromFile(image).toString();
		fire.audio = audio.toString();
		fire.audioname = "voice.amr";
		// Posting the fire stores it as a local notification, which the centre then lists.
		AppUtils.notification(app, fire);

		click(main.findViewById(R.id.main_notif));
		NotificationCenterActivity center = follow(main, NotificationCenterActivity.class);
		ListView list = (ListView) center.findViewById(R.id.taskNotifyListView);
		// The list fills in the background, so the test waits for its single data row.
		waitUntil("the list", () -> rows(list) == 1);
		click(row(list, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Mine", ((TextView) dialog.findViewById(R.id.contentTitleTv)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.notify_img).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.audio_layout).getVisibility());
		assertEquals("voice.amr", ((TextView) dialog.findViewById(R.id.audio_name)).getText().toString());
		Button play = (Button) dialog.findViewById(R.id.play_audio);
		// Play toggles: the first press plays and relabels the button as stop, the second stops
		// and relabels it as play.
		click(play);
		assertEquals("停止", play.getText().toString());
		click(play);
		assertEquals("播放", play.getText().toString());
		// "start app" opens the launch screen
		click(dialog.findViewById(R.id.startAppBtn));
		assertEquals(LoadingActivity.class.getName(), nextStarted(center).getComponent().getClassName());
	}

	// ---- feedback ----

	@Test
	public void feedbackSendsWithAgeAndGenderAndListsTheReplies() throws Exception {
		String email = "feedback@example.com";
		MainActivity main = newUser(email);
		click(main.findViewById(R.id.main_feedback));
		FeedbackActivity feedback = follow(main, FeedbackActivity.class);
		ListView list = (ListView) feedback.findViewById(R.id.feedbackList);
		EditText edit = (EditText) list.findViewById(R.id.feedbackEdt);

		// an empty message is refused
		edit.setText("   ");
		click(list.findViewById(R.id.confirmBtn));
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list));

		edit.setText("Please add a widget");
		// The counter shows characters typed out of 140; "Please add a widget" is 19 characters.
		assertEquals("19/140", text(feedback, R.id.countTv));
		click(list.findViewById(R.id.ageSpinner));
		// The age spinner opens an alert dialog; item 2 is the third age in R.array.ages.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		tap(list.findViewById(R.id.femaleRadioBtn));
		click(list.findViewById(R.id.confirmBtn));
		waitUntil("the upload", () -> "提交反馈成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful upload the sent message is the one row, and the input is cleared.
		assertEquals(1, rows(list));
		assertEquals("", edit.getText().toString());
		String age = feedback.getResources().getStringArray(R.array.ages)[2];
		assertEquals(age, feedback.getSharedPreferences("MemoPlus", Context.MODE_PRIVATE).getString("age", null));
		// The age is stored as its text and the gender as an int, 1 for the female button.
		assertEquals(1, feedback.getSharedPreferences("MemoPlus", Context.MODE_PRIVATE).getInt("gender", -1));

		// each staff reply comes with the next heartbeat, and only the new one is fetched with it
		String[] replies = { "Thanks, noted", "Widget added" };
		for (int i = 0; i < replies.length; i++) {
			Thread.sleep(1000); // the backend keeps whole seconds
			backend.staffReply(email, replies[i]);
			// stored counts the user's message plus the replies so far: after reply i there are i
			// + 2 rows.
			int heartbeat = Constants.COUNT_TIMER_HEARTBEAT, stored = i + 2;
			// A heartbeat count of 1 makes the polling service fetch at once; the finally restores
			// it so later tests keep the normal count.
			Constants.COUNT_TIMER_HEARTBEAT = 1;
			try {
				// Creating the polling service starts its polling; each reply reaches the local
				// database through it.
				Robolectric.buildService(PollingService.class).create();
				waitUntil("the reply", () -> new MemoPlusDBHelper(feedback).queryAllFeedback().size() >= stored);
			} finally {
				Constants.COUNT_TIMER_HEARTBEAT = heartbeat;
			}
			// Exactly stored rows, so each poll brought in only the new reply and no duplicate of
			// an earlier one.
			assertEquals(stored, new MemoPlusDBHelper(feedback).queryAllFeedback().size());
		}
		click(feedback.findViewById(R.id.top_back));
		assertTrue(feedback.isFinishing());
		// the screen lists all three, the replies on the left, each with today's time
		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		ListView list2 = (ListView) again.findViewById(R.id.feedbackList);
		java.util.List<String> messages = column(list2, R.id.contentTv);
		assertEquals(3, messages.size());
		// Formatted times for now and one minute earlier, so a message sent just before a minute
		// boundary still matches.
		java.util.List<String> times = java.util.Arrays.asList(AppUtils.getFormatTime(System.currentTimeMillis() - 60000),
				AppUtils.getFormatTime(System.currentTimeMillis()));
		for (int i = 0; i < 3; i++) {
			String title = ((TextView) row(list2, i).findViewById(R.id.titleTv)).getText().toString();
			boolean mine = messages.get(i).equals("Please add a widget");
			// The user's own messages are titled with the time then " 我", and replies with "M+ "
			// then the time; so the time is the first five characters of the one and follows the
			// three-character prefix in the other.
			assertTrue(title, mine ? title.endsWith(" 我") : title.startsWith("M+ "));
			assertTrue(title, times.contains(mine ? title.substring(0, 5) : title.substring(3)));
		}
		// the saved age and gender come back
		assertEquals(2, ((Spinner) list2.findViewById(R.id.ageSpinner)).getSelectedItemPosition());
		assertEquals(R.id.femaleRadioBtn,
				((android.widget.RadioGroup) list2.findViewById(R.id.sexRadioGroup)).getCheckedRadioButtonId());
	}

	// ---- balance ----

	@Test
	public void balanceShowsPagedLogsRefreshesAndSharesTheInvite() throws Exception {
		String email = "coins@example.com";
		MainActivity main = newUser(email);
		for (int i = 1; i <= 12; i++) {
			// Credits of 10, 20 … 120 coins: 10 × (1 + 2 + … + 12) = 10 × 78 = 780 coins in all.
			backend.creditCoins(email, 10 * i);
		}
		// a task slot bought with those coins gives a consume log
		assertTrue(post("/memo_v3/buy_good", "limit_id", limitId(), "good_id", "1", "num", "1").contains("\"no\":0"));
		SettingActivity setting = setting(main);
		click(setting.findViewById(R.id.balanceBtn));
		Intent intent = nextStarted(setting);
		ActivityController<BalanceActivity> controller = Robolectric.buildActivity(BalanceActivity.class, intent)
				.setup();
		BalanceActivity balance = controller.get();
		ListView charges = (ListView) balance.findViewById(R.id.chargeLogListView);
		ListView consumes = (ListView) balance.findViewById(R.id.consumeLogListView);

		// The expected balance: 780 credited minus the slot's price.
		int coins = 10 * 78 - BackendServer.SLOT_PRICE;
		// The first page holds ten charges, newest first, so 120 is shown and 10 (the oldest) is
		// not yet.
		waitUntil("the logs", () -> rows(charges) == 10 && rows(consumes) == 1);
		assertEquals("余额：" + coins + " 金币", text(balance, R.id.balanceTv));
		assertEquals(email, text(balance, R.id.accountTv));
		assertTrue(column(charges, R.id.moneyTv).contains("120 金币"));
		assertFalse(column(charges, R.id.moneyTv).contains("10 金币"));
		click(footer(charges).findViewById(R.id.loadingBtn));
		// The footer's load button brings the last two charges: 10 + 2 = 12.
		waitUntil("the older logs", () -> rows(charges) == 12);
		assertTrue(column(charges, R.id.moneyTv).contains("10 金币"));
		click(balance.findViewById(R.id.consumeLogBtn));
		assertEquals(View.VISIBLE, consumes.getVisibility());
		// Position 1 is the first data row here, since row counts header views and the consume
		// list has one data row.
		assertEquals("task slot x1", ((TextView) row(consumes, 1).findViewById(R.id.detailTv)).getText().toString());

		// share the invite: the chooser leaves the screen and comes back
		click(balance.findViewById(R.id.chargeBtn));
		Intent chooser = nextStarted(balance);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		int extId = Integer.parseInt(limitId()) + Constants.EXT_ID_TOKEN;
		// The invite text ends with u= and the external id, the limit_id plus
		// Constants.EXT_ID_TOKEN.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("u=" + extId));
		// Steps the screen through leaving for the chooser and coming back, so its return path
		// runs before the refresh.
		controller.pause().stop().restart().start().resume();

		// refresh after a new charge
		backend.creditCoins(email, 500);
		click(balance.findViewById(R.id.chargeLogBtn));
		click(balance.findViewById(R.id.refreshBtn));
		// 12 + 1 = 13 charge rows, and the new balance is stored in the money preference too.
		waitUntil("the refresh", () -> rows(charges) == 13);
		assertEquals("余额：" + (coins + 500) + " 金币", text(balance, R.id.balanceTv));
		assertTrue(column(charges, R.id.moneyTv).contains("500 金币"));
		assertEquals(coins + 500, prefs().getInt("money", 0));
	}

	// ---- quiet hours and task notifications ----

	private static void pickTime(Activity screen, int buttonId, int hour, int minute) {
		// After the dialog opens, 300 ms of main-looper time let its wheels get ready; the items
		// are then set without animation, and confirm writes the time.
		click(screen.findViewById(buttonId));
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		((WheelView) dialog.findViewById(R.id.time_choose_dialog_hour_wheelview)).setCurrentItem(hour, false);
		((WheelView) dialog.findViewById(R.id.time_choose_dialog_minute_wheelview)).setCurrentItem(minute, false);
		click(dialog.findViewById(R.id.time_choose_dialog_confirm));
	}

	/** The defaults of a task notification posted now (the shadow keeps no posting order). */
	private static int notifiedDefaults(Context app) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all notifications first so the one posted next is the only one, and index 0 is
		// that one.
		manager.cancelAll();
		// Posts one task notification; its defaults show whether the quiet-hours rule picked sound
		// or vibration.
		AppUtils.sysNotification(app, null, true, false, "Done", "task done", 0);
		return shadowOf(manager).getAllNotifications().get(0).defaults;
	}

	@Test
	public void quietHoursAreSetAndKeepNotificationsSilent() throws Exception {
		MainActivity main = newUser("quiet@example.com");
		ActivityController<SettingActivity> settingController = Robolectric
				.buildActivity(SettingActivity.class, nextStartedSetting(main)).setup();
		SettingActivity setting = settingController.get();
		// Quiet hours start off, with the 22:00 to 08:00 window shown on the quiet-hours screen.
		assertEquals("已关闭", text(setting, R.id.silence_swith));
		click(setting.findViewById(R.id.silenceBtn));
		SilenceActivity silence = follow(setting, SilenceActivity.class);
		assertEquals("22:00", text(silence, R.id.silence_from));
		assertEquals("08:00", text(silence, R.id.silence_to));
		// off: the times can't be picked
		assertFalse(silence.findViewById(R.id.silence_from).isClickable());

		// The window is built around the current hour, so now always falls inside it, whatever the
		// clock reads.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		tap(silence.findViewById(R.id.silence_checkbox));
		assertTrue(prefs().getBoolean(SilenceActivity.KEEPSILENCE, false));
		// At hour 14 this gives 13:00 to 15:30; at hour 23 it gives 22:00 to 00:30, a window
		// across midnight.
		pickTime(silence, R.id.silence_from, (hour + 23) % 24, 0);
		pickTime(silence, R.id.silence_to, (hour + 1) % 24, 30);
		assertEquals(String.format("%02d:30", (hour + 1) % 24), text(silence, R.id.silence_to));
		click(silence.findViewById(R.id.top_back));
		assertTrue(silence.isFinishing());
		// Pausing and resuming lets the setting screen show the new window in its label.
		settingController.pause().resume();
		assertEquals(String.format("已开启   %02d:00~%02d:30", (hour + 23) % 24, (hour + 1) % 24),
				text(setting, R.id.silence_swith));

		// now is inside the quiet hours: a notification only vibrates
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(AppUtils.keepSilenceTime(app));
		// Inside the window a notification uses DEFAULT_VIBRATE only, with no sound.
		assertEquals(Notification.DEFAULT_VIBRATE, notifiedDefaults(app));

		// quiet hours later today: sound again; and off altogether
		SilenceActivity again = Robolectric.buildActivity(SilenceActivity.class).setup().get();
		// A window starting two hours from now (16:00 to 17:00 at hour 14) leaves now outside it,
		// so notifications sound again with DEFAULT_ALL.
		pickTime(again, R.id.silence_from, (hour + 2) % 24, 0);
		pickTime(again, R.id.silence_to, (hour + 3) % 24, 0);
		assertEquals(Notification.DEFAULT_ALL, notifiedDefaults(app));
		// The window is moved back over now before quiet hours are switched off, so DEFAULT_ALL
		// can only come from the switch.
		pickTime(again, R.id.silence_from, (hour + 23) % 24, 0);
		tap(again.findViewById(R.id.silence_checkbox));
		assertFalse(prefs().getBoolean(SilenceActivity.KEEPSILENCE, true));
		assertEquals(Notification.DEFAULT_ALL, notifiedDefaults(app));
	}

	private static Intent nextStartedSetting(MainActivity main) {
		// Consumes the setting screen's start intent so the test can build it with its own
		// controller.
		click(main.findViewById(R.id.main_setting));
		return nextStarted(main);
	}

	@Test
	public void taskNotificationsTurnOffAndOn() throws Exception {
		SettingActivity setting = setting(newUser("tasknotify@example.com"));
		// Task-completion notifications start on.
		assertTrue(((android.widget.CheckBox) setting.findViewById(R.id.taskNotifyChk)).isChecked());
		assertEquals("任务完成提醒已开启", text(setting, R.id.taskNotifyTv));
		click(setting.findViewById(R.id.taskNotifyBtn));
		assertEquals("任务完成提醒已关闭", text(setting, R.id.taskNotifyTv));
		assertFalse(prefs().getBoolean("task_notify", true));
		// A reopened screen reads the stored task_notify preference, so its box starts unchecked.
		SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((android.widget.CheckBox) reopened.findViewById(R.id.taskNotifyChk)).isChecked());
		click(reopened.findViewById(R.id.taskNotifyBtn));
		assertTrue(prefs().getBoolean("task_notify", false));
		assertEquals("任务完成提醒已开启", text(reopened, R.id.taskNotifyTv));
	}

	// ---- about ----

	@Test
	public void aboutShowsTheVersionAndFindsNoUpdate() throws Exception {
		SettingActivity setting = setting(newUser("about@example.com"));
		click(setting.findViewById(R.id.aboutBtn));
		AboutActivity about = follow(setting, AboutActivity.class);
		// The label shows AppUtils.getVersion's value after a fixed prefix.
		assertEquals("当前版本 " + AppUtils.getVersion(about), text(about, R.id.versionTv));
		click(about.findViewById(R.id.checkBtn));
		waitUntil("the update check", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// After the check finds no newer version, the stored update-prompt count is 0.
		assertEquals(0, prefs().getInt("UPDATE_VERSION_TIMES", -1));

		// the update notice's screen closes on a touch
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		// A down touch on the empty area is enough to finish the update notice.
		version.findViewById(R.id.empty).dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(version.isFinishing());
	}

	// ---- push status ----

	private static final String[] PUSH_STATES = { "已断开连接", "正在连接", "已连接", "正在断开连接", "等待重新连接" };

	@Test
	public void pushStatusShowsRefreshesAndRestarts() throws Exception {
		SettingActivity setting = setting(newUser("push@example.com"));
		click(setting.findViewById(R.id.pushBtn));
		PushStatusActivity push = follow(setting, PushStatusActivity.class);
		assertEquals(PUSH_STATES[PushService1.getStatus()], text(push, R.id.statusTv));
		click(push.findViewById(R.id.refreshBtn));
		assertEquals(PUSH_STATES[PushService1.getStatus()], text(push, R.id.statusTv));
		// Ten more seconds of main-looper time let any timed refresh run; the label must still
		// match the service's status.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertEquals(PUSH_STATES[PushService1.getStatus()], text(push, R.id.statusTv));

		// restart: the service is stopped, then started with the stored push account
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		click(push.findViewById(R.id.resetBtn));
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushService1.class.getName(), stop.getComponent().getClassName());
		assertEquals(PushService1.class.getName(), start.getComponent().getClassName());
		assertTrue(stop.getAction().toLowerCase().contains("stop"));
		assertTrue(start.getAction().toLowerCase().contains("start"));
		// The restart carries the stored push account in the rabbit_info extra.
		assertTrue(start.hasExtra("rabbit_info"));
	}

	// ---- accounts ----

	/** What the user's login reports as bound accounts (auth_info). */
	private static String boundAtBackend(String email) throws IOException {
		// A login reply lists the user's bound accounts, so it shows whether a bind or unbind
		// reached the backend.
		return call("/memo_v3/login?email=" + email + "&pw=secret&imei=" + AppUtils.getImei(RuntimeEnvironment.getApplication()));
	}

	/** The page's HTML as the WebView's document holds it (character references decoded). */
	private static String documentHtml(String page) {
		// Turns decimal character references into their characters (&#65; becomes A), as a
		// WebView's document would hold them.
		Matcher m = Pattern.compile("&#(\\d+);").matcher(page);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, new String(Character.toChars(Integer.parseInt(m.group(1)))));
		}
		m.appendTail(out);
		// (?s) lets the match run across lines; only the content between the html tags is kept.
		return out.toString().replaceAll("(?s)^.*<html>(.*)</html>.*$", "$1");
	}

	@Test
	public void accountIsBoundThroughTheOAuthPageAndUnbound() throws Exception {
		String email = "bind@example.com";
		SettingActivity setting = setting(newUser(email));
		click(setting.findViewById(R.id.accountBtn));
		AccountActivity accounts = follow(setting, AccountActivity.class);
		GridView grid = (GridView) accounts.findViewById(R.id.channelGridview);
		assertTrue(grid.getAdapter().getCount() > 0);
		ChannelEntity channel = (ChannelEntity) grid.getAdapter().getItem(0);
		// Channel 0 starts unbound.
		assertEquals(0, channel.defaultStatus);
		// each cell the grid lays out shows its own channel
		assertTrue(grid.getChildCount() > 0);
		// Each laid-out cell is checked against the item at its own position, counting from the
		// first visible one.
		for (int i = 0; i < grid.getChildCount(); i++) {
			ChannelEntity shown = (ChannelEntity) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
			assertEquals(shown.name, ((TextView) grid.getChildAt(i).findViewById(R.id.channelTitleTv)).getText().toString());
		}
		// a cell the grid hands back for reuse shows the channel of its new position
		View reused = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		assertEquals(((ChannelEntity) grid.getAdapter().getItem(1)).name,
				((TextView) reused.findViewById(R.id.channelTitleTv)).getText().toString());
		View cell = grid.getChildAt(0);
		// Clicking a channel's cell opens that channel's status screen, unbound at first.
		grid.performItemClick(cell, 0, 0);
		OAuthShowActivity show = follow(accounts, OAuthShowActivity.class);
		assertEquals(View.VISIBLE, show.findViewById(R.id.oauth_deactive_layout).getVisibility());
		assertEquals(View.GONE, show.findViewById(R.id.oauth_active_layout).getVisibility());

		// bind: the OAuth page comes from the backend; its client and JS interface are driven as the page would
		click(show.findViewById(R.id.oauth_active));
		Intent oauthIntent = nextStarted(show);
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup().get();
		WebView web = (WebView) oauth.findViewById(R.id.oauth_web);
		String url = shadowOf(web).getLastLoadedUrl();
		String ip = oauth.getString(R.string.ip);
		// The OAuth page comes from the backend's common OAuth path for this channel's plat_type.
		assertTrue(url.startsWith(ip + "/memo_v3_common_oauth?plat_type=" + channel.id + "&"));
		// The same page is fetched by the test, with the address's host part removed, so it can be
		// handed to the JS interface.
		String page = call(url.substring(ip.length()));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The WebView runs no page here, so the test calls the client's callbacks itself in the
		// order a load would.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		// When a page finishes, the client loads a javascript: call to getHTML; the test then
		// calls the Methods interface itself with the page's decoded HTML, which binds the account
		// and finishes the screen.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.Methods.getHTML("));
		((OAuthActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Methods"))
				.getHTML("<head>" + documentHtml(page) + "</head>");
		assertTrue(oauth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		// The bound account id expected here is the user's limit_id.
		String uid = limitId();
		assertEquals(uid, shadowOf(oauth).getResultIntent().getStringExtra("ACCOUNT"));
		shadowOf(show).receiveResult(oauthIntent, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
		assertEquals(View.VISIBLE, show.findViewById(R.id.oauth_active_layout).getVisibility());
		assertEquals(uid, text(show, R.id.oauth_account));
		assertEquals(uid, prefs().getString("active_" + channel.id, ""));
		// Status 2 marks a bound channel in preferences and in AppUtils' channel list.
		assertEquals(2, prefs().getInt("channel_status_int_" + channel.id, 0));
		assertEquals(2, AppUtils.getChannelEntity(channel.id).status);
		assertTrue(boundAtBackend(email).contains("\"plat_type\":" + channel.id));

		// unbind (delauth)
		click(show.findViewById(R.id.oauth_delete_account));
		// Unbinding is uploaded in the background; the success toast marks its end.
		waitUntil("the unbind", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, show.findViewById(R.id.oauth_deactive_layout).getVisibility());
		// After the unbind the stored account is empty and the status is 0 again, here and at the
		// backend.
		assertEquals("", prefs().getString("active_" + channel.id, null));
		assertEquals(0, prefs().getInt("channel_status_int_" + channel.id, -1));
		assertEquals(0, AppUtils.getChannelEntity(channel.id).status);
		assertFalse(boundAtBackend(email).contains("\"plat_type\":" + channel.id));

		// a page that ends on the backend's error page closes with a message
		click(show.findViewById(R.id.oauth_active));
		OAuthActivity failing = Robolectric.buildActivity(OAuthActivity.class, nextStarted(show)).setup().get();
		WebView failingWeb = (WebView) failing.findViewById(R.id.oauth_web);
		// Finishing on the backend's error path closes the OAuth screen with a toast and sets no
		// result.
		shadowOf(failingWeb).getWebViewClient().onPageFinished(failingWeb, ip + "/memo_v3_common/error");
		assertTrue(failing.isFinishing());
		assertEquals("加载授权页面出错，请稍候重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(failing).getResultIntent());
	}

	// ---- crash report ----

	private static java.util.List<Map<String, Object>> logsOf(String limitId) {
		// Keeps the backend's uploaded logs for one user; limit_id is compared as text, so an int
		// and a string id both match.
		java.util.List<Map<String, Object>> mine = new java.util.ArrayList<Map<String, Object>>();
		for (Map<String, Object> log : backend.putlogs()) {
			if (String.valueOf(log.get("limit_id")).equals(limitId)) {
				mine.add(log);
			}
		}
		return mine;
	}

	@Test
	public void anUncaughtExceptionOpensTheReportWhichUploadsOrCloses() throws Exception {
		SettingActivity setting = setting(newUser("crash@example.com"));
		// A thread that throws is uncaught, so the app's uncaught-exception handling runs.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("boom in a screen");
			}
		});
		worker.start();
		// Joining waits for the handler, so its started report screen and the process kill are
		// both there to check.
		worker.join();
		Intent report = nextStarted(setting);
		assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());
		assertTrue(report.getStringExtra(BugReportActivity.STACKTRACE).contains("boom in a screen"));
		// After starting the report screen the handler kills the process, which ShadowProcess
		// records.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// send uploads the trace
		BugReportActivity bug = Robolectric.buildActivity(BugReportActivity.class, report).setup().get();
		// Send finishes the screen at once and uploads the trace in the background, with the
		// user's limit_id and the app version.
		click(bug.findViewById(R.id.send_report));
		assertTrue(bug.isFinishing());
		waitUntil("the upload", () -> logsOf(limitId()).size() == 1);
		Map<String, Object> log = logsOf(limitId()).get(0);
		assertTrue(((String) log.get("log_content")).contains("IllegalStateException: boom in a screen"));
		assertEquals(Integer.parseInt(limitId()), log.get("limit_id"));
		assertEquals(AppUtils.getVersion(bug), log.get("memo_version"));

		// cancel closes without one
		BugReportActivity other = Robolectric.buildActivity(BugReportActivity.class, report).setup().get();
		// Cancel finishes the screen and sets Constants.Exit, which the After method resets.
		click(other.findViewById(R.id.cancel_report));
		assertTrue(other.isFinishing());
		assertTrue(Constants.Exit);
		// Idling runs anything cancel posted; the log count stays at the one from the earlier
		// send.
		idle();
		assertEquals(1, logsOf(limitId()).size());
	}
}
