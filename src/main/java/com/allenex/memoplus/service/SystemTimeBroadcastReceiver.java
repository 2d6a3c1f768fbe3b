/*
 * On a system time change, cancels and re-registers the repeating "Polling" broadcast to
 * AlarmBroadcastReceiver, so polling restarts against the new clock.
 */
package com.allenex.memoplus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;

public class SystemTimeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Time changed!");

		// Reschedule the polling alarm after a system time change
		Intent alarmIntent = new Intent(context.getApplicationContext(),
				AlarmBroadcastReceiver.class);
		alarmIntent.setAction("Polling");
		// Cancelling matches only a PendingIntent with the same request code, component and
		// action.
		PendingIntent sender = PendingIntent.getBroadcast(
				context.getApplicationContext(), Integer.MAX_VALUE, alarmIntent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Service stopped:"
				+ context.stopService(alarmIntent));
		// A trigger time of 0 is already past, so the first alarm fires at once and then repeats
		// every 60000 ms.
		am.setRepeating(AlarmManager.RTC_WAKEUP, 0, 60000L,
				sender);

	}

}
