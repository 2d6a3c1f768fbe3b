/*
 * Drives the app's first launch and its home screen under Robolectric, each test building real
 * activities and following the intents they start. The first test takes a fresh launch through the
 * loading screen into the eight-page guide, then taps the last page to reach the log-in screen.
 * The second test registers an account at the backend, logs in, and checks the notification badge,
 * the slot check on the create button and the screen each home button opens. The settle helper
 * lets posted and delayed main-thread work run before a view's state is read.
 */
package com.allenex.memoplus.ui.activity;

import static com.allenex.memoplus.ui.ScreenTestSupport.call;
import static com.allenex.memoplus.ui.ScreenTestSupport.click;
import static com.allenex.memoplus.ui.ScreenTestSupport.follow;
import static com.allenex.memoplus.ui.ScreenTestSupport.nextStarted;
import static com.allenex.memoplus.ui.ScreenTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.ui.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


/** The first run's guide, and the home screen with its badge, slot check and buttons. */
@RunWith(RobolectricTestRunner.class)
public class GuideAndHomeScreensTest extends ScreenTestSupport {

	/**
	 * Runs every main-looper task due within the next second, so delayed posts (the gallery's
	 * selection, the badge refresh, the drawer animation) have landed before the assertions read
	 * the views.
	 */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Consumes the next intent the activity started and returns its target class name, so each
	 * call checks a different start in order.
	 */
	private static String started(Activity from) {
		return nextStarted(from).getComponent().getClassName();
	}

	@Test
	public void firstRunShowsTheGuideThenTheLogInScreen() {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		GuideV2Activity guide = follow(loading, GuideV2Activity.class);
		// After the guide opens, GUIDE_SHOW is already stored true, so a later launch can skip the
		// guide.
		assertTrue(prefs().getBoolean("GUIDE_SHOW", false));

		Gallery gallery = (Gallery) guide.findViewById(R.id.guide_gallery);
		assertEquals(8, gallery.getCount());
		// Index 7 is the last of the eight pages; only that page's image is expected to lead on to
		// StartActivity.
		gallery.setSelection(7);
		settle();
		click(gallery.getSelectedView().findViewById(R.id.guide_gallery_img));

		follow(guide, StartActivity.class);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void homeScreenShowsTheBadgeChecksSlotsAndOpensEachScreen() throws Exception {
		call("/memo_v3/register?email=home@example.com&pw=secret1");
		MainActivity main = AccountScreensTest.logIn("home@example.com", "secret1");
		TextView badge = (TextView) main.findViewById(R.id.notifCountTv);
		assertEquals(View.GONE, badge.getVisibility());
		// Two notifications are posted, so after settling the badge reads "2"; before them the
		// badge is gone from the layout, not just empty.
		AppUtils.silentNotification(main, "t1", "c1", 1);
		AppUtils.silentNotification(main, "t2", "c2", 1);
		settle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		click(main.findViewById(R.id.main_create_task));
		assertEquals(TaskTriggerActivity.class.getName(), started(main));
		// Storing the item count from a blank entity with id 1 changes what the create button
		// does: it now shows a dialog, whose confirm opens the task manager instead of the task
		// wizard.
		ItemEntity none = new ItemEntity();
		none.setId(1);
		new MemoPlusDBHelper(main).updateItemCount(none);
		click(main.findViewById(R.id.main_create_task));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
		assertEquals(TaskManagerActivity.class.getName(), started(main));

		click(main.findViewById(R.id.main_manage_task));
		assertEquals(TaskManagerActivity.class.getName(), started(main));
		click(main.findViewById(R.id.main_notif));
		assertEquals(NotificationCenterActivity.class.getName(), started(main));

		click(main.findViewById(R.id.slidingBtn));
		settle();
		assertTrue(((MySlidingDrawer) main.findViewById(R.id.drawer)).isOpened());
		click(main.findViewById(R.id.main_setting));
		assertEquals(SettingActivity.class.getName(), started(main));
		click(main.findViewById(R.id.main_feedback));
		assertEquals(FeedbackActivity.class.getName(), started(main));
		click(main.findViewById(R.id.main_share));
		Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text carries the user's external id, the stored limit_id plus
		// Constants.EXT_ID_TOKEN; a missing limit_id counts as 0, which gives the token alone.
		int extId = Integer.parseInt(prefs().getString("limit_id", "0")) + Constants.EXT_ID_TOKEN;
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("u=" + extId));
		// Every button only starts another screen; the home screen itself is never finished.
		assertFalse(main.isFinishing());
	}
}
