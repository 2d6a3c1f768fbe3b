/*
 * Checks what starting the application leaves in place under Robolectric. It covers the channel
 * list with trigger and fire lists sized by their named string arrays, the bundled database rows
 * and templates, and the emotion entry for a tag. It also covers the battery receiver, alarm and
 * push service that start-up registers. A single test reads all of it from the application that
 * RuntimeEnvironment.getApplication creates.
 */
package com.allenex.memoplus.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.service.EmotionManager;
import com.allenex.memoplus.service.PushService1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startLoadsChannelsDatabaseAndEmotions() {
		MemoPlusApp app = (MemoPlusApp) RuntimeEnvironment.getApplication();

		assertTrue(Constants.channelList.size() > 10);
		for (ChannelEntity channel : Constants.channelList) {
			// Each trigger list must hold as many entries as the string array named by
			// triggerClassArrayName; the channel name is the assertion message, so a failure names
			// the channel.
			assertEquals(channel.name, length(app, channel.triggerClassArrayName), channel.triggerList.size());
			assertEquals(channel.name, length(app, channel.fireClassArrayName), channel.fireList.size());
		}
		assertNotNull(AppUtils.getChannelEntity(1).templateList);

		MemoPlusDBHelper db = new MemoPlusDBHelper(app);
		assertEquals(100, db.queryItem(1).price);
		assertFalse(db.queryAllTemplate().isEmpty());

		assertNotNull(EmotionManager.getEmotionManager(app).getEmotionEntity("(>sender<)"));

		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		// getNextScheduledAlarm gives the soonest pending alarm, so non-null only shows that
		// start-up set at least one.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		// getNextStartedService takes the first service start recorded, so PushService1 must be
		// the first service the start launched.
		assertEquals(PushService1.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private static int length(Context context, String arrayName) {
		// An empty array name means the channel has no triggers or fires, counted as 0 without
		// looking up any resource.
		return arrayName.length() == 0 ? 0 : AppUtils.getStringArrayByName(context, arrayName).length;
	}
}
