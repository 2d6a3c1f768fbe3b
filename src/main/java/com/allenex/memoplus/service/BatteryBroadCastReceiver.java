/*
 * Reacts to a battery broadcast by checking two groups of active tasks with tc_id 7:
 * level-threshold tasks tagged TPH02 and charging-mode tasks tagged TPH03. For each task it reads
 * the trigger entity's parameters and decides whether to fire. It then writes the new switch state
 * back with entity.prepare and saves the rebuilt trigger_content through TaskManager.updateTask,
 * so the next broadcast sees that state. Fired tasks get their fire text filled in by
 * prepareFireContent and are gathered into one list, which is passed to ActionService in a single
 * startService call.
 */
package com.allenex.memoplus.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryBroadCastReceiver extends BroadcastReceiver {

	/**
	 * Reassigned at the start of every onReceive and only used within that call.
	 */
	private TaskManager taskManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		ArrayList<TaskEntity> triggeredTaskList = new ArrayList<TaskEntity>();
		Map<String, Object> params = new HashMap<String, Object>();
		taskManager = TaskManager.getTaskManager(context);
		// switchFlag is shared by both loops; each task loads its own value before using it.
		int triggerLevel = 0, triggerDir = 0, switchFlag = 0;
		String levelTag = "TPH02";
		List<TaskEntity> taskList = taskManager.queryTask("tc_id = 7 AND status = 1 AND trid = '" + levelTag
				+ "'");
		for (TaskEntity task : taskList) {
			Entity entity = task.getTriggerEntity(levelTag);
			// The trigger entity must hold Integer values under these keys; a missing key would
			// unbox null and throw.
			triggerLevel = (Integer) entity.getParams("BATTERY_LEVEL");
			triggerDir = (Integer) entity.getParams("BATTERY_DIR");
			switchFlag = (Integer) entity.getParams("SWITCH");
			int level_value = intent.getIntExtra("level", 0);
			int scale_value = intent.getIntExtra("scale", 100);
			AppUtils.log(Log.VERBOSE, "Battery", "Battery level:" + level_value + "/"
					+ "scale:" + scale_value + "/task level:"
					+ triggerLevel + "/dir:" + triggerDir
					+ "/switchFlag:" + switchFlag);
			// Whole-number percentage with truncation, e.g. level 37 of scale 50 gives 74, and 199
			// of 300 gives 66.
			int current = level_value * 100 / scale_value;
			// switchFlag acts as a one-shot latch. Example with trigger 20, falling, flag 1: at 25
			// nothing happens; at 20 the task fires and the flag drops to 0; at 19 nothing
			// happens; at 21 the flag is re-armed to 1, so the task fires at most once per
			// crossing.
			if (0 == triggerDir) {// falling level
				if (current <= triggerLevel && 1 == switchFlag) {
					// fire once, then wait until the level crosses back
					prepareFireContent(task, triggerLevel, triggerDir, 0);
					triggeredTaskList.add(task);
					switchFlag = 0;
					AppUtils.log(Log.VERBOSE, "Battery", "Task fire!");
				} else if (current > triggerLevel && 0 == switchFlag) {
					// re-arm the trigger
					switchFlag = 1;
					AppUtils.log(Log.VERBOSE, "Battery", "Change switch flag!");
				} else {
					AppUtils.log(Log.VERBOSE, "Battery", "Do noting! Switch flag:"
							+ switchFlag);
				}
			} else {// rising level
				if (current >= triggerLevel && 1 == switchFlag) {
					// fire once, then wait until the level crosses back
					prepareFireContent(task, triggerLevel, triggerDir, 0);
					triggeredTaskList.add(task);
					switchFlag = 0;
					AppUtils.log(Log.VERBOSE, "Battery", "Task fire!");
				} else if (current < triggerLevel && 0 == switchFlag) {
					// re-arm the trigger
					AppUtils.log(Log.VERBOSE, "Battery", "Change switch flag!");
					switchFlag = 1;
				} else {
					AppUtils.log(Log.VERBOSE, "Battery", "Do noting! Switch flag:"
							+ switchFlag);
				}
			}
			// The map is reused across tasks, but all three keys are overwritten each time, so no
			// value leaks from one task to the next.
			params.put("BATTERY_LEVEL", triggerLevel);
			params.put("BATTERY_DIR", triggerDir);
			params.put("SWITCH", switchFlag);
			entity.prepare(params);
			ContentValues cv = new ContentValues();
			// buildData serialises the whole trigger list, including the entity just updated;
			// saving it is what carries the latch across broadcasts.
			cv.put("trigger_content",
					task.buildData(task.triggerList).toString());
			AppUtils.log(Log.VERBOSE, "Battery", "Exit:"
					+ entity.buildFormattedContent().toString() + " id:"
					+ task.taskId);
			// Runs for every task, including those whose state did not change.
			taskManager.updateTask(task.taskId, cv);
		}
		// Cleared because the mode loop uses different keys; otherwise BATTERY_LEVEL and
		// BATTERY_DIR from the last level task would be passed to the mode entities' prepare.
		params.clear();
		taskList.clear();
		String modeTag = "TPH03";
		taskList = taskManager.queryTask("tc_id = 7 AND trid = '"
				+ modeTag + "' AND status = 1");
		for (TaskEntity task : taskList) {
			Entity e = task.getTriggerEntity(modeTag);
			// BATTERY_MODE is a bit mask of the modes the task watches: 1 for AC, 2 for USB, 4 for
			// not charging.
			int triggerModes = (Integer) e.getParams("BATTERY_MODE");
			switchFlag = (Integer) e.getParams("SWITCH");
			// 255 is used when the extra is absent, and the check below turns it into 4.
			int currentBatteryMode = intent.getIntExtra("plugged", 255);
			AppUtils.log(Log.VERBOSE, "Battery", "Current battery mode:" + currentBatteryMode);
			// AC and USB are kept; anything else counts as not charging (4)
			if(BatteryManager.BATTERY_PLUGGED_AC != currentBatteryMode &&
					BatteryManager.BATTERY_PLUGGED_USB != currentBatteryMode){
				// BatteryManager.BATTERY_PLUGGED_AC is 1 and BATTERY_PLUGGED_USB is 2, so every
				// mode becomes exactly one of the bits 1, 2 or 4.
				currentBatteryMode = 4;
			}
			// the last seen mode is stored in SWITCH with an offset of 100
			currentBatteryMode = currentBatteryMode + 100;
			// fire only when the mode is selected and has changed since last time
			if(((currentBatteryMode - 100) & triggerModes) != 0 && switchFlag != currentBatteryMode) {
				// Example: mask 3 (AC or USB), stored SWITCH 104 (last seen not charging), USB now
				// plugged gives 102; 2 & 3 is nonzero and 104 differs from 102, so the task fires
				// with mode 2. On the next USB broadcast SWITCH is 102 and it does not fire.
				prepareFireContent(task, 0, 0, currentBatteryMode - 100);
				triggeredTaskList.add(task);
			} 
			// Saved even when nothing fired, so a change into an unwatched mode still counts; AC,
			// then unplugged, then AC fires twice.
			switchFlag = currentBatteryMode;
			params.put("BATTERY_MODE", triggerModes);
			params.put("SWITCH", switchFlag);
			e.prepare(params);
			ContentValues cv = new ContentValues();
			cv.put("trigger_content",
					task.buildData(task.triggerList).toString());
			taskManager.updateTask(task.taskId, cv);
		}
		// One service start covers all fired tasks of both kinds; when none fired no service is
		// started.
		if (0 != triggeredTaskList.size()) {
			Intent intent1 = new Intent(context, ActionService.class);
			intent1.putExtra("TASK_LIST", triggeredTaskList);
			context.startService(intent1);
		}
	}

	/**
	 * Fills placeholders in each fire entity's CONTENT and stores the result back through prepare.
	 * Entities without CONTENT are skipped. Level tasks pass mode 0, and mode tasks pass level 0
	 * and dir 0.
	 */
	private void prepareFireContent(TaskEntity task, int level, int dir, int mode) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (Entity e : task.fireList) {
			String content = (String) e.getParams("CONTENT");
			if (null == content) {
				continue;
			}
			if (content.contains("(>level<)")) {
				// A level of 20 becomes the text "20%".
				content = content.replace("(>level<)", String.valueOf(level)
						+ "%");
			}
			if (content.contains("(>dir<)")) {
				// dir 1 (rising) picks the first fixed string; any other value picks the second.
				if (1 == dir) {
					content = content.replace("(>dir<)", "\u9ad8");
				} else {
					content = content.replace("(>dir<)", "\u4f4e");
				}
			}
			if(content.contains("(>mode<)")) {
				// Mode 1 maps to the AC label and 2 to "USB". Any other value, including 4 and 0,
				// maps to the third label.
				if(1 == mode) {
					content = content.replace("(>mode<)", "AC\u4ea4\u6d41\u7535");
				} else if(2 == mode) {
					content = content.replace("(>mode<)", "USB");
				} else {
					content = content.replace("(>mode<)", "\u975e\u5145\u7535");
				}
			}
			params.put("CONTENT", content);
			e.prepare(params);
		}
	}

}
