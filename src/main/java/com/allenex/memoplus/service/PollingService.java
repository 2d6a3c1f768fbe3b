/*
 * Runs a short burst of periodic work each time the polling service is created, then stops itself.
 * A persisted "service_count" decides which jobs run: a job runs when the count is a multiple of
 * its Constants interval. The jobs are location check, system-setting check, heartbeat, cleanup,
 * version check and log submission. The version check and log upload retry hourly. onCreate posts
 * 200 or 400 to myHandler, which starts a Timer whose task posts 100 or 300 while the
 * "UPDATE_VERSION_TIMES" or "SUBMIT_LOG_TIMES" budget in preferences is above zero. A success sets
 * the budget to zero and stores the date. Heartbeat replies reach heartBeatHandler, which can
 * change the heartbeat interval.
 */
package com.allenex.memoplus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.BalanceLogEntity;
import com.allenex.memoplus.entity.data.LogDataEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.HeartbeatUploader;
import com.allenex.memoplus.http.LogUploader;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PollingService extends Service {

	/**
	 * Task manager interface
	 */
	private TaskManager taskManager;

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		taskManager = TaskManager.getTaskManager(this);

		/**
		 * Get service start count
		 */
		SharedPreferences setting = getSharedPreferences("memoplus",
				MODE_PRIVATE);
		// The counter starts at 1. If an interval were 5, that job would run when the count is 5,
		// 10, 15 and so on.
		long serviceCount = setting.getLong("service_count", 1L);

		AppUtils.log(Log.VERBOSE, "MemoPlus", "Polling service started! " + serviceCount);

		/**
		 * Location check
		 */
		if (0 == serviceCount % Constants.COUNT_TIMER_LBS_CHECK) {
			lbsCheckProc();
		}

		/**
		 * System setting check for system level trigger
		 */
		if (0 == serviceCount % Constants.COUNT_TIMER_SYSTEM) {
			SystemChangeManager manager = new SystemChangeManager(
					getApplicationContext());
			manager.check();
		}

		/**
		 * Get notifications from server
		 */
		if (0 == serviceCount % Constants.COUNT_TIMER_HEARTBEAT) {
			// The heartbeat URL is the ip string resource followed by the heartbeat path, and
			// replies are delivered to heartBeatHandler.
			HeartbeatUploader uploader = new HeartbeatUploader(heartBeatHandler,
					getResources().getString(R.string.ip)
							+ getResources().getString(R.string.heartbeat));

			uploader.upload(this);
		}


		/**
		 * Buffer clean
		 */
		if (0 == serviceCount % Constants.COUNT_TIMER_CLEAN) {
			systemCleanProc();
		}


		/**
		 * Version check
		 */
		if (0 == serviceCount % Constants.COUNT_TIMER_VERSION) {
			// The hour bounds are inclusive, so 20:45 passes (hour 20) while 21:05 does not.
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if (10 <= hour && 20 >= hour) {
				versionUpdateProc();
			}
		}
		

		// Log submission shares the version interval and the same hour window.
		if (0 == serviceCount % Constants.COUNT_TIMER_VERSION) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if (10 <= hour && 20 >= hour) {
				logSubmitProc();
			}
		}
		

		/**
		 * Update count
		 */
		serviceCount++;
		// The counter is saved before the service stops, so the next start continues the count.
		SharedPreferences.Editor editor = setting.edit();
		editor.putLong("service_count", serviceCount);
		editor.commit();

		/**
		 * Stop self
		 */
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Start polling service
	 */
	public static void startPollingService(Context context) {
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.setAction("Polling");
		// The fixed action and the request code Integer.MAX_VALUE let stopPollingService rebuild
		// an equal PendingIntent. A trigger time of 0 is already past, so the first broadcast
		// fires at once and then repeats every 60000 ms.
		PendingIntent sender = PendingIntent.getBroadcast(context,
				Integer.MAX_VALUE, intent, 0); // 我们每次都用同一个action,
												// 所以不需要添加新的Category

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// 如果是RTC_WAKEUP，则定时到时候发广播的时候系统同时会唤醒设备，不够省电
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0,
				60000L,
				sender);

		AppUtils.log(Log.INFO, "MemoPlus", "Polling service started!!");

	}

	/**
	 * 停止轮询服务
	 */
	public static void stopPollingService(Context context) {
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.setAction("Polling");
		// The intent must match the one built in startPollingService (component, action, request
		// code), or cancel finds nothing to remove.
		PendingIntent sender = PendingIntent.getBroadcast(context,
				Integer.MAX_VALUE, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(sender);
		AppUtils.log(Log.INFO, "MemoPlus", "Polling service stopped!!");
	}

	/**
	 * LBS check
	 */
	private void lbsCheckProc() {
		// Check if there is LBS trigger in valid task
		String condition = "tc_id = 8 AND status = 1";
		List<TaskEntity> tasks = taskManager.queryTask(condition);
		AppUtils.log(Log.INFO, "MemoPlus", "LBS task num:" + tasks.size());

		LocationService locationService;

		// The location service is started or stopped on every LBS check, depending on whether any
		// active tc_id 8 task exists.
		if (tasks.size() == 0) {
			AppUtils.log(Log.INFO, "MemoPlus", "Do not have LBS task, location stopped!");
			locationService = LocationService.instance(getApplicationContext());
			locationService.stopLocationService();
		} else {// 如果有位置触发的任务
			locationService = LocationService.instance(getApplicationContext());
			locationService.startLocationService(this);
		}
	}

	/**
	 * Version check
	 */
	private void versionUpdateProc() {
		// The saved date is compared with today by calendar day; a missing value reads as 0, which
		// is always earlier.
		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
		long lastDate = settings.getLong("UPDATE_VERSION_DATE", 0);
		
		Date preDate = new Date(lastDate);
		Date now = new Date();
		// True when the saved year is earlier than now, or the same year with an earlier month, or
		// the same month with an earlier day;
		// for example, saved 3 Mar and now 5 Mar. Setting 6 allows up to six hourly attempts, and
		// setting 0 makes a running timer stop at its next tick.
		if (preDate.getYear() < now.getYear() || (preDate.getYear() == now.getYear() && preDate.getMonth() <= now.getMonth() && ((preDate.getMonth() != now.getMonth()) || preDate.getDate() < now.getDate()))) {
			settings.edit().putInt("UPDATE_VERSION_TIMES", 
					6).commit();
			myHandler.sendEmptyMessage(200);
		}
		else {
			// Already checked today, so any running retry timer stops at its next tick.
			settings.edit().putInt("UPDATE_VERSION_TIMES", 0).commit();
		}
	}

	/**
	 * Submit log submit check
	 */
	private void logSubmitProc() {
		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
		long lastDate = settings.getLong("SUBMIT_LOG_DATE", 0);
		
		Date preDate = new Date(lastDate);
		Date now = new Date();
		// Same day comparison as the version check, using the log submission keys.
		if (preDate.getYear() < now.getYear() || (preDate.getYear() == now.getYear() && preDate.getMonth() <= now.getMonth() && ((preDate.getMonth() != now.getMonth()) || preDate.getDate() < now.getDate()))) {
			settings.edit().putInt("SUBMIT_LOG_TIMES", 
					6).commit();
			// Starts the hourly log-upload timer.
			myHandler.sendEmptyMessage(400);
		}
		else {
			// Zero budget stops a running log timer at its next tick.
			settings.edit().putInt("SUBMIT_LOG_TIMES", 0).commit();
		}
	}
	
	/**
	 * Clean old balance logs and notifications
	 */
	private void systemCleanProc(){
		// Each check deletes 10 entries through the helper when a stored count goes above its
		// maximum. The consume and charge balance logs are checked separately, and so are the two
		// notification groups.
		MemoPlusDBHelper helper = new MemoPlusDBHelper(
				this);

		/**
		 * Clean consume log
		 */
		if (Constants.BALANCE_LOG_MAX_COUNT < helper
				.queryBalanceLogCount(BalanceLogEntity.CONSUME)) {
			helper.deleteLastBalanceLog(10, BalanceLogEntity.CONSUME);
		}

		/**
		 * Clean charge log
		 */
		if (Constants.BALANCE_LOG_MAX_COUNT < helper
				.queryBalanceLogCount(BalanceLogEntity.CHARGE)) {
			helper.deleteLastBalanceLog(10, BalanceLogEntity.CHARGE);
		}

		/**
		 * Clean notifications
		 */
		if (Constants.NOTIFICATION_MAX_COUNT < helper
				.queryNotificationCount(2)) {
			helper.deleteLastNotification(
					10,
					new int[] { 2,
							4 });
		}
		
		if (Constants.NOTIFICATION_MAX_COUNT < helper
				.queryNotificationCount(0)) {
			helper.deleteLastNotification(
					10,
					new int[] { 0,
							1 });
		}
		
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Clean buffer!");
	}

	/**
	 * Service handler
	 */
	Handler myHandler = new Handler() {

		// Created without a looper on the service's thread, so timer threads post messages here
		// and the work runs on that thread. Messages 200 and 400 start retry timers; 100 and 300
		// make one attempt each.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			/**
			 * Version update check
			 */
			case 100: {
				final SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
				

				// The budget is lowered before each attempt, so a budget of 6 allows at most six
				// hourly tries.
				settings.edit().putInt("UPDATE_VERSION_TIMES", 
						settings.getInt("UPDATE_VERSION_TIMES", 0)-1).commit();
				
				MobclickAgent.update(PollingService.this);
				MobclickAgent.updateAutoPopup = false; 
				MobclickAgent.mUpdateOnlyWifi = false;
				
				MobclickAgent.setUpdateListener(new UmengUpdateListener() {
					
					@Override
					public void onUpdateReturned(int returnCode) {
						// Return code 0 also shows an update notification. For codes 0 and 1 the
						// budget is set to zero and the date stored, so no more tries happen until
						// the next day.
						switch (returnCode) {
						case 0:
							AppUtils.updateVersionNotification(PollingService.this);
							settings.edit().putInt("UPDATE_VERSION_TIMES", 0).commit();
							settings.edit().putLong("UPDATE_VERSION_DATE", System.currentTimeMillis()).commit();
							
							try{
								// cancel stops further runs of the task, and purge drops cancelled
								// tasks from the timer's queue.
								if (versionTask != null) {
									versionTask.cancel();
								}
								if (versionTimer != null) {
									versionTimer.purge();
								}
							}catch(Exception ex){
								
							}
							break;
						case 1:
							settings.edit().putInt("UPDATE_VERSION_TIMES", 0).commit();
							settings.edit().putLong("UPDATE_VERSION_DATE", System.currentTimeMillis()).commit();
							
							try{
								if (versionTask != null) {
									versionTask.cancel();
								}
								if (versionTimer != null) {
									 versionTimer.purge();
								}
							}catch(Exception ex){
								
							}
							break;
						default:
							break;
						}
					}
				});
			}
				break;
			case 200:{
				AppUtils.log(Log.VERBOSE, "MemoPlus", "Start version check task!");
				
				try{
					// Cancelling the previous task first keeps a repeated 200 from leaving two
					// hourly loops running.
					if (versionTask != null) {
						versionTask.cancel();
					}
					if (versionTimer != null) {
						versionTimer.purge();
					}
				}catch(Exception ex){
					
				}
				
				versionTask = new TimerTask() {
					@Override
					public void run() {
						SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
						// The budget is read on every tick. At zero the task and its timer are
						// cancelled, which ends the timer thread.
						int retryTimes = settings.getInt("UPDATE_VERSION_TIMES", 0); 
						if (retryTimes > 0) {
							myHandler.sendEmptyMessage(100);
						} else {
							versionTask.cancel();
							versionTimer.cancel();
						}
					}
				};

				versionTimer = new Timer();
				// The first attempt runs at once, then every 3600000 ms, which is one hour.
				versionTimer.schedule(versionTask, 0, 3600000L);
			}
				break;

			case 300: {
				final SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
				

				// The budget is lowered before the upload, as in the version check.
				settings.edit().putInt("SUBMIT_LOG_TIMES", 
						settings.getInt("SUBMIT_LOG_TIMES", 0)-1).commit();
				
				
				JSONObject content = LogDataEntity.getInstance().toJson();
				// With no log data to send, the budget is set to zero and the timer stopped, and
				// no upload is made.
				if (LogDataEntity.isNull() || content == null) {
					settings.edit().putInt("SUBMIT_LOG_TIMES", 0).commit();
						
					try{
						if (logTask != null) {
							logTask.cancel();
						}
						if (logTimer != null) {
							logTimer.purge();
						}
					}catch(Exception ex){
						
					}
					break;
				}

				// The version name sent with the log is an empty string if the package lookup
				// fails.
				PackageInfo info = null;
				try {
					info = getPackageManager().getPackageInfo(
							getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				LogUploader logUploader = new LogUploader(
						getResources().getString(R.string.ip)
								+ getResources().getString(R.string.putlog),
								content.toString(), info==null?"":info.versionName) {

					// When the uploader reports a result, the budget is set to zero, the date
					// stored and the collected log data cleared, so the next submission starts
					// from empty.
					@Override
					public void processMsg(String result) {
						settings.edit().putInt("SUBMIT_LOG_TIMES", 0).commit();
						settings.edit().putLong("SUBMIT_LOG_DATE", System.currentTimeMillis()).commit();
						
						LogDataEntity.getInstance().clear(PollingService.this);
						
						try{
							if (logTask != null) {
								logTask.cancel();
							}
							if (logTimer != null) {
								logTimer.purge();
							}
						}catch(Exception ex){
							
						}
					}
				};
				logUploader.upload(PollingService.this);
			}
				break;
			
			case 400:{
				try{
					if (logTask != null) {
						logTask.cancel();
					}
					if (logTimer != null) {
						logTimer.purge();
					}
				}catch(Exception ex){
					
				}
				
				// Same hourly loop as the version task, driven by SUBMIT_LOG_TIMES and message
				// 300.
				logTask = new TimerTask() {
					@Override
					public void run() {
						SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
						int retryTimes = settings.getInt("SUBMIT_LOG_TIMES", 0); 
						if (retryTimes > 0) {
							myHandler.sendEmptyMessage(300);
						} else {
							logTask.cancel();
							logTimer.cancel();
						}
					}
				};

				logTimer = new Timer();
				logTimer.schedule(logTask, 0, 3600000L);
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * These fields are assigned in myHandler and read from timer threads. They are replaced each
	 * time a loop restarts.
	 */
	private TimerTask versionTask;
	private Timer versionTimer;
	private TimerTask logTask;
	private Timer logTimer;
	/**
	 * 心跳结果处理
	 */
	private Handler heartBeatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An arg1 of 0 is treated as a usable reply. A non-empty "event" string is handed to
			// MessageProcesser.
			if (msg.arg1 == 0) {
				String process = msg.getData().getString("event");
				if (process != null && !"".equals(process)) {
					MessageProcesser mProcesser = new MessageProcesser(
							PollingService.this);
					mProcesser.process(msg.getData().getString("event"));
				}

				// A non-zero interval overwrites the static heartbeat modulus used by later
				// onCreate runs; for example, 10 means every tenth run. The value lasts only while
				// the process does, since it is not saved.
				if (msg.getData().getInt("interval") != 0) {
					Constants.COUNT_TIMER_HEARTBEAT = msg.getData()
							.getInt("interval");

					AppUtils.log(Log.VERBOSE, "Hearbeat", "Heartbeat changed to:"
							+ Constants.COUNT_TIMER_HEARTBEAT);
				}
			}
		}
	};
	
}
