/*
 * Schedules broadcasts through AlarmManager with RTC_WAKEUP, which uses wall-clock millis and
 * wakes the device, and cancels them. Each scheduling method reads the "broadcast" counter from
 * the "memoplus" preferences and writes it back incremented after scheduling. The once and repeat
 * alarms pass the counter in the bundle as CASTID and use TASKID as the request code. The SMS and
 * record alarms use the counter itself as the request code. cancelAlarm only matches an alarm when
 * given the same request code and an equivalent intent.
 */
package com.allenex.memoplus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.allenex.memoplus.db.MemoPlusDBHelper;

public class NotificationService {

	public NotificationService() {
	}

	/**
	 * 设置一个闹钟，只响一次
	 * 
	 * @param context
	 *            : not null
	 * @param action
	 *            : not null
	 * @param bundle
	 *            : extras, must contain TASKID
	 * @param triggerAtTime
	 *            : whenReach then raise
	 */

	public static void startOnceAlarm(Context context, String action,Bundle bundle, long triggerAtTime) {

		// The bundle must hold an int "TASKID", which becomes the request code. With flags 0, a
		// second call for the same task and action gets back the existing PendingIntent, so its
		// old extras are kept and set replaces the earlier alarm.
		SharedPreferences settings = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		// The current value goes to this alarm and the incremented value is stored for the next
		// caller; for example, a stored 7 gives CASTID 7 and leaves 8 stored.
		int castID = settings.getInt("broadcast", 0);
		
		bundle.putInt("CASTID", castID);
		final Intent intent = new Intent(context,AlarmBroadcastReceiver.class);
		intent.setAction(action);
		intent.putExtras(bundle);

		final PendingIntent pending = PendingIntent.getBroadcast(context, bundle.getInt("TASKID"), intent, 0);
		final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pending);
		
		SharedPreferences.Editor editor = settings.edit();
		castID++;
		editor.putInt("broadcast", castID);
		editor.commit();
	}

	/**
	 * Works the same as startOnceAlarm, but setRepeating fires again every interval milliseconds
	 * after triggerAtTime until it is cancelled.
	 */
	public static void startRepeatAlarm(Context context, String action,
			Bundle bundle, long triggerAtTime, long interval) {

		SharedPreferences settings = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		int castID = settings.getInt("broadcast", 0);
		
		bundle.putInt("CASTID", castID);
		final Intent intent = new Intent(context,AlarmBroadcastReceiver.class);
		intent.setAction(action);
		intent.putExtras(bundle);

		final PendingIntent pending = PendingIntent.getBroadcast(context,bundle.getInt("TASKID"), intent, 0);
		final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval,pending);
		SharedPreferences.Editor editor = settings.edit();
		castID++;
		editor.putInt("broadcast", castID);
		editor.commit();
	}
	
	/**
	 * 添加短信发送的定时
	 * @param context
	 * @param triggerAtTime
	 * @param taskId
	 */
	public static void startSmsSendAlarm(Context context,long triggerAtTime, int taskId){
		//在SharedPreference字段中记录全局唯一的招呼ID，以达到其他程序点能知道相同类型的广播已经存在并能取消。
		SharedPreferences prefs = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		// Because the counter changes on every call, each SMS alarm gets its own request code. The
		// code is also saved against the task through updateSmsTempCaseId, so it can be passed to
		// cancelAlarm later.
		int castID = prefs.getInt("broadcast", 0);

		final Intent intent = new Intent(context,SmsSendBroadcastReceiver.class);
		intent.setAction("com.allenex.memoplus.service.SMS_MULTI_SEND_ACTION");
		intent.putExtra("TASKID", taskId);

		final PendingIntent pending = PendingIntent.getBroadcast(context, castID, intent, 0);
		final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pending);
		
		MemoPlusDBHelper helper = new MemoPlusDBHelper(context);
		helper.updateSmsTempCaseId(taskId, castID);
		
		SharedPreferences.Editor editor = prefs.edit();
		castID++;
		editor.putInt("broadcast", castID);
		editor.commit();
	}
	
	public static void startRecordAlarm(Context context, long triggerAtTime){
		SharedPreferences settings =context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		int castID = settings.getInt("broadcast", 0);
		
		// The intent carries no extras, so the receiver sees only the stop action.
		final Intent intent = new Intent(context,RecordBroadcastReceiver.class);
		intent.setAction("com.allenex.memoplus.service.Record_STOP_ACTION");

		final PendingIntent pending = PendingIntent.getBroadcast(context, castID, intent, 0);
		final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pending);
		SharedPreferences.Editor editor = settings.edit();
		castID++;
		editor.putInt("broadcast", castID);
		editor.commit();
	}

	/**
	 * A match needs the same request code and an intent with the same action and component; extras
	 * are not compared, so the intent may be rebuilt without them.
	 */
	public static void cancelAlarm(Context context, int id, Intent intent) {
		final PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, 0);
		final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pending);
	}

}
