/*
 * Reacts to phone-call broadcasts and, for an incoming call that is ringing or has ended, looks up
 * active tasks whose "TCM01" trigger names the calling number. For an outgoing-call broadcast it
 * only records the dialed number. For each matching task it fills the placeholders in the task's
 * fire contents and then hands every match to ActionService in one intent under "TASK_LIST". The
 * ringing branch uses tasks with task_type 2 and the idle branch uses tasks with task_type 3; both
 * match numbers the same way.
 */
package com.allenex.memoplus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "PhoneStatReceiver";

	/**
	 * Static, so the last seen number is shared by every receiver instance and kept between
	 * broadcasts while the process lives.
	 */
	private static String number = null;
	
	private static String trid = null;
	
	/**
	 * Reset to false before each task is checked, so one match does not carry over to the next
	 * task.
	 */
	private boolean isMonNumber = false;


	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any action other than the outgoing-call one is handled as a phone-state change.
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			// 如果是去电
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} else {
			// 如果是来电
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

			// Nothing happens when the broadcast carries no incoming number.
			if (number != null) {
				
				switch (tm.getCallState()) {

				case TelephonyManager.CALL_STATE_RINGING:
					Log.i(TAG, trid + "CALL_STATE_RINGING :" + number);
					
					String condition = "tc_id = 22 AND trid = 'TCM01' AND status = 1 AND task_type = 2";
					String monNumber = "";
					List<TaskEntity> pendingTasks = TaskManager.getTaskManager(context).queryTask(condition);
					ArrayList<TaskEntity> monTasks = new ArrayList<TaskEntity>();
					for (TaskEntity task : pendingTasks) {
						monNumber = "";
						isMonNumber = false;
						Entity monEntity = task.getTriggerEntity("TCM01");
						if (monEntity != null) {
							monNumber = (String)monEntity.getParams("RECEVIER");
							
							// A stored value such as "Home(13800001234)" is cut down to the text
							// between the first "(" and the first ")", giving "13800001234".
							if (monNumber.contains("(") && monNumber.contains(")")) {
								monNumber = monNumber.substring(monNumber.indexOf("(") + 1, monNumber.indexOf(")"));
							}
							
							// The caller matches when its number has at least four characters,
							// appears inside the stored number, and both end in the same four
							// characters; for example caller "13800001234" against
							// "+8613800001234" matches on "1234".
							if (number.length() >= 4 && monNumber.contains(number) && monNumber.substring(monNumber.length()-4, monNumber.length())
									.equals(number.substring(number.length()-4, number.length()))) {
								isMonNumber = true;
							}
						}
						
						if (isMonNumber) {
							prepareFireContent(task, monNumber);
							monTasks.add(task);
						}	
					}
					
					// No service is started when no task matched.
					if (monTasks.size() != 0) {
						Intent it = new Intent(context, ActionService.class);
						it.putExtra("TASK_LIST", monTasks);
						context.startService(it);
					}
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.i(TAG, trid + "CALL_STATE_OFFHOOK:" + number);
					break;

				// Same matching as the ringing branch, applied to the other task type once the
				// line goes idle.
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i(TAG, trid + "CALL_STATE_IDLE");
					
					String condition1 = "tc_id = 22 AND trid = 'TCM01' AND status = 1 AND task_type = 3";
					String monNumber1 = "";
					List<TaskEntity> pendingTasks1 = TaskManager.getTaskManager(context).queryTask(condition1);
					ArrayList<TaskEntity> monTasks1 = new ArrayList<TaskEntity>();
					for (TaskEntity task : pendingTasks1) {
						AppUtils.log(Log.VERBOSE, TAG, task.title);
						monNumber1 = "";
						isMonNumber = false;
						Entity monEntity = task.getTriggerEntity("TCM01");
						if (monEntity != null) {
							monNumber1 = (String)monEntity.getParams("RECEVIER");
							
							if (monNumber1.contains("(") && monNumber1.contains(")")) {
								monNumber1 = monNumber1.substring(monNumber1.indexOf("(") + 1, monNumber1.indexOf(")"));
							}
							
							if (number.length() >= 4 && monNumber1.contains(number) && monNumber1.substring(monNumber1.length()-4, monNumber1.length())
									.equals(number.substring(number.length()-4, number.length()))) {
								isMonNumber = true;
							}
						}
						
						if (isMonNumber) {
							prepareFireContent(task, monNumber1);
							monTasks1.add(task);
						}
					}
					
					if (monTasks1.size() != 0) {
						Intent it = new Intent(context, ActionService.class);
						it.putExtra("TASK_LIST", monTasks1);
						context.startService(it);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Builds the text to send for each fire entity that has a CONTENT value: "(>sender<)" becomes
	 * the monitored number and "(>time<)" becomes the current local time. The result is passed to
	 * prepare under the CONTENT key. The same map is reused and overwritten for each fire entity.
	 */
	private void prepareFireContent(TaskEntity task, String monNumber) {
		Map<String, Object> prepareParams = new HashMap<String, Object>();
		
		String content = null;
		for (Entity fire:task.fireList) {
			content = (String)fire.getParams("CONTENT");
			if (content != null) {
				if (content.contains("(>sender<)")) {
					content = content.replace("(>sender<)", monNumber);
				}
				
				if (content.contains("(>time<)")) {
					content = content.replace("(>time<)", Calendar.getInstance().getTime().toLocaleString());
				}
				
				prepareParams.put("CONTENT", content);
				fire.prepare(prepareParams);
			}
			
		}
	}
}
