/*
 * Runs a timed background audio recording, started and stopped by two broadcast actions. A start
 * broadcast first ends any recording still running. It then creates a .3gp file under the app's
 * record folder on external storage and hands a RecordEntity to RecordService. It posts an ongoing
 * notification and sets an AlarmManager alarm that broadcasts the stop action after the requested
 * number of seconds. The stop broadcast, from that alarm or from tapping the notification, posts a
 * finished notification and stops RecordService. Both paths share the "memoplus" preferences:
 * "recorder" and "broadcast" hand out notification ids and alarm request codes, and start() saves
 * PATH, TASKNAME, CASTID and NOFITYID for stop() to read back.
 */
package com.allenex.memoplus.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.RecordEntity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * 后台录音广播接收器
 * <p>Starts a recording on {@link #Record_START_ACTION} and stops it on {@link #Record_STOP_ACTION}.</p>
 */
public class RecordBroadcastReceiver extends BroadcastReceiver {
	public static final String Record_START_ACTION = "com.allenex.memoplus.service.Record_START_ACTION";
	public static final String Record_STOP_ACTION = "com.allenex.memoplus.service.Record_STOP_ACTION";
	private Notification notification;
	private NotificationManager manager;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Record_START_ACTION)){
			// A recording still running is ended exactly as the stop action ends it. The loop
			// below then polls every 100 ms until RecordService has gone, so the new service is
			// not started while the old one is still alive.
			if(AppUtils.isServiceRunning(context, RecordService.class.getName())){
				SharedPreferences settings = context.getSharedPreferences("memoplus", context.MODE_PRIVATE);
				Intent i = new Intent(context, RecordBroadcastReceiver.class);
				i.setAction(Record_STOP_ACTION);
				// This intent has the same component and action as the alarm intent built below,
				// and CASTID holds the request code that alarm was set with, so together they name
				// the pending stop alarm.
				NotificationService.cancelAlarm(context, settings.getInt("CASTID", 0), i);
				stop(context);
				Intent I = new Intent(context,RecordService.class);
				context.stopService(I);
				do{
					AppUtils.sleep(100);
				}while(AppUtils.isServiceRunning(context, RecordService.class.getName()));
			}
			final Bundle bundle = intent.getExtras();
			RecordEntity record = new RecordEntity();
			SharedPreferences settings = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
			// Notification ids start at 200. The counter is raised by one only after a file has
			// been created, so each recording posts under its own id.
			record.nofityId = settings.getInt("recorder", 200);
			final String sdRoot = AppUtils.getSDPath();
			// Without an SD path nothing is recorded, and neither counter changes.
			if (sdRoot != null) {
				File destDir = new File(sdRoot+context.getString(R.string.memo_record_path));
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				File recordFile;
				try {
					// The prefix is made of date and time fields joined with no separator.
					// createTempFile appends its own random part, so two starts with the same
					// prefix still get different files.
					recordFile = File.createTempFile(""+Calendar.getInstance().get(Calendar.YEAR)+(Calendar.getInstance().get(Calendar.MONTH)+1)+Calendar.getInstance().get(Calendar.DATE)+Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+Calendar.getInstance().get(Calendar.MINUTE)+Calendar.getInstance().get(Calendar.SECOND)/1000, ".3gp", destDir);
				} catch (IOException e1) {
					e1.printStackTrace();
					// If the file cannot be created, the start ends before any service,
					// notification or alarm exists.
					return;
				}
				// The "broadcast" counter gives each stop alarm its own PendingIntent request
				// code. It is stored in the entity as castId and raised at the end, after the
				// alarm is set.
				int castID = settings.getInt("broadcast", 0);
				 record.path = recordFile.getAbsolutePath();
				 record.packetName = context.getPackageName();
				 // Duration in seconds. A missing extra reads as 0, which makes the stop alarm due
				 // at once.
				 record.second = bundle.getInt("second");
				 record.taskName = bundle.getString("TASKNAME");
				 record.castId = castID;
				 settings.edit().putInt("recorder", record.nofityId+1).commit();
				 Bundle bundle1 = new Bundle();
				 bundle1.putSerializable("recordentity", record);
				 Intent i = new Intent(context,RecordService.class);
				 i.putExtras(bundle1);
				 context.startService(i);
				 start(context, record);
				 Intent I1 = new Intent(context, RecordBroadcastReceiver.class);
				 I1.setAction(Record_STOP_ACTION);
				 PendingIntent pIntent = PendingIntent.getBroadcast(context, castID, I1, 0);
				 AlarmManager alarmManager =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				 // Wall-clock wake-up alarm. For example, second = 90 fires the stop broadcast 90
				 // 000 ms from now, even if the device is asleep.
				 alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(record.second*1000), pIntent); 
				 SharedPreferences.Editor editor = settings.edit();
				 editor.putInt("broadcast", castID+1);
				 editor.commit();
			}
		}else if(intent.getAction().equals(Record_STOP_ACTION)){
			SharedPreferences settings = context.getSharedPreferences("memoplus", context.MODE_PRIVATE);
			Intent i = new Intent(context, RecordBroadcastReceiver.class);
			i.setAction(Record_STOP_ACTION);
			NotificationService.cancelAlarm(context, settings.getInt("CASTID", 0), i);
			stop(context);
			Intent I = new Intent(context,RecordService.class);
			context.stopService(I);
		}
	}
    /**
     * Posts the "recording" notification with a running timer, then persists what a later stop
     * needs. A receiver's fields do not carry over from one broadcast to the next.
     */
    private void start(final Context context,RecordEntity record ) { 
        if(manager == null)
        	manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
    	notification = new Notification(R.drawable.record_notify, "Memo+ 录音开始", System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // NO_CLEAR keeps the user from swiping it away. Tapping it broadcasts the stop action,
        // which is the manual way to end the recording.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent stopIntent = new Intent(context,RecordBroadcastReceiver.class);
        stopIntent.setAction(Record_STOP_ACTION);
         
        PendingIntent rcrPendingIntent = PendingIntent.getBroadcast(context,
                0,stopIntent, 0);
        notification.contentIntent = rcrPendingIntent;
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.record_run_notify);
        // The chronometer base is the current elapsedRealtime, so it counts up from the moment the
        // notification is posted.
        notification.contentView.setChronometer(R.id.record_run_time, SystemClock.elapsedRealtime(), "录音计时:%s", true);
        notification.contentView.setTextViewText(R.id.record_run_taskName, record.taskName);
        // Posting under nofityId lets stop() replace this same notification, because it reads the
        // id back as NOFITYID.
        manager
                .notify(record.nofityId,
                        notification);
        SharedPreferences.Editor editor = context.getSharedPreferences("memoplus", context.MODE_PRIVATE).edit();
        editor.putString("PATH", record.path);
        editor.putString("TASKNAME", record.taskName);
        editor.putInt("CASTID", record.castId);
        editor.putInt("NOFITYID", record.nofityId).commit();
 }

 /**
  * 通知用户 录音结束
  * @param context
  */
 private void stop(Context context) {
	 if(manager == null)
     	manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
	 // Reads the values start() saved. Before any start, PATH and TASKNAME are empty and the id
	 // defaults to 200.
	 SharedPreferences settings = context.getSharedPreferences("memoplus", context.MODE_PRIVATE);
	 notification = new Notification(R.drawable.record_notify, "Meme+ 录音结束", System.currentTimeMillis());
	 notification.defaults |= Notification.DEFAULT_VIBRATE;
	 // When keepSilenceTime is true, the finish notice only vibrates. Otherwise it also plays the
	 // default sound.
	 if(AppUtils.keepSilenceTime(context))
		 notification.sound=null;
	 else
	     notification.defaults |= Notification.DEFAULT_SOUND;
	 notification.flags |= Notification.FLAG_AUTO_CANCEL;
	 String path = settings.getString("PATH", "");
	 if(!path.equals("")){
		 Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		 Uri uri = Uri.parse("file://"+path);
	     i.setDataAndType(uri,"audio/*");
		 PendingIntent pIntent = PendingIntent.getActivity(context, 0, i,0);
		 notification.contentIntent = pIntent;
	 }
	 notification.contentView = new RemoteViews(context.getPackageName(), R.layout.record_finish_notify);
 	 notification.contentView.setTextViewText(R.id.record_finish_path, path);
 	 notification.contentView.setTextViewText(R.id.record_run_taskName, settings.getString("TASKNAME", ""));
     // Same id as the running notification, so it replaces that one rather than adding a second.
     manager.notify(settings.getInt("NOFITYID", 200), notification);
	 
}
}
