/*
 * Dispatches broadcasts by action string: "Polling" starts PollingService, "Memory" logs memory
 * usage, and "DATETIME" handles a task alarm. For a task alarm, the task is looked up by the
 * TASKID extra through TaskManager. A task in status 0 or 3 has its alarm cancelled; a one-off
 * task past its STARTTIME is then marked finished, and otherwise the alarm is set again and a
 * cancel is uploaded. Any other status starts ActionService with the task and schedules the next
 * run from the task's loop settings. The incoming extras bundle is reused as the new alarm's
 * extras, with STARTTIME rewritten.
 */
package com.allenex.memoplus.service;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.TaskCancelUploader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Handle broadcast message include: Polling broadcast message
 * Alarm broadcast message
 * 
 * 
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /** Task manager. */
    private TaskManager taskManager;

    /**
     * Receive polling and alarm intent.
     * 
     * @param context
     *            service
     * @param intent
     *            polling or alarm intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A constant is compared to the action, so a null action falls through to the last branch
        // and is only logged.
        if ("Polling".equals(intent.getAction())) {
            // Polling message
            AppUtils.log(Log.VERBOSE, "Polling", "Receive service start message!");

            Intent pollingIntent = new Intent(context, PollingService.class);
            context.startService(pollingIntent);
        } else if ("Memory".equals(intent.getAction())) {
            AppUtils.showMemoryUsage();
        } else if ("DATETIME".equals(intent.getAction())) {
            // Alarm message
            AppUtils.log(Log.VERBOSE, "Alarm", intent.getAction());
            Bundle extras = intent.getExtras();

            // The field is reassigned on every alarm and read only within this call.
            taskManager = TaskManager.getTaskManager(context);
            // A missing "TASKID" extra reads as 0. A missing extras bundle makes extras null and the
            // first getInt throws.
            List<TaskEntity> triggerTasklist = taskManager.queryTask("_id = " + extras.getInt("TASKID"));
            // No matching row: only a log, and no alarm is changed.
            if (triggerTasklist.size() == 0) {
                AppUtils.log(Log.VERBOSE, "Alarm", "Cannot find task!" + extras.getInt("TASKID"));
            } else {
                TaskEntity triggerTask = triggerTasklist.get(0);
                // The log also reads CASTID, which reads as 0 when absent.
                if (triggerTask == null) {
                    // Alarm has already cancelled
                    AppUtils.log(Log.VERBOSE, "Alarm", "Alarm cancelled!Cast id:" + extras.getInt("CASTID") + "Task id:"
                            + extras.getInt("TASKID"));
                    NotificationService.cancelAlarm(context, extras.getInt("TASKID"), intent);
                } else {
                    Calendar curCalendar = Calendar.getInstance();
                    // Status 0 or 3 stops execution here; every other status falls through to
                    // start ActionService.
                    if (triggerTask.status == 0 || 3 == triggerTask.status) {
                        // Task status is 0 or task has finished,
                        // cancel notification
                        AppUtils.log(Log.VERBOSE, "MemoPlus", "Task cancelled!");
                        NotificationService.cancelAlarm(context, extras.getInt("TASKID"), intent);
                        if (triggerTask.isLoop == 0) {
                            // A missing STARTTIME reads as 0, so the current time is always later
                            // and the task is marked finished.
                            if (curCalendar.getTime().getTime() > extras.getLong("STARTTIME")) {
                                // Task has already finished, change status to finished
                                ContentValues finishValue = new ContentValues();
                                finishValue.put("status", 3);
                                taskManager.updateTask(extras.getInt("TASKID"), finishValue);
                                // This return skips the cancel upload below.
                                return;
                            } else {
                                // Task has not finished, reset notification
                                long beginTime = extras.getLong("STARTTIME");
                                // In this branch now is at or before STARTTIME, so the formula
                                // below runs only when they are equal, giving beginTime + interval
                                // + 1000.
                                long interval = extras.getLong("INTERVAL");
                                long curDate = curCalendar.getTime().getTime();
                                long newTime;
                                if (curDate < beginTime) {
                                    newTime = beginTime;
                                } else {
                                    newTime = beginTime + ((int) ((curDate - beginTime) / interval) + 1) * interval + 1000;
                                }
                                // The same bundle carries the new STARTTIME into the next alarm,
                                // so later broadcasts compute from it.
                                extras.putLong("STARTTIME", newTime);
                                NotificationService.startOnceAlarm(context, "DATETIME", extras, newTime);
                                AppUtils.log(Log.VERBOSE, "MemoPlus", "restart notification:" + extras.getLong("STARTTIME"));
                            }
                        } else {
                            long beginTime = extras.getLong("STARTTIME");
                            // No time trigger puts INTERVAL; a paused loop task is then seen daily.
                            long interval = extras.getLong("INTERVAL", AlarmManager.INTERVAL_DAY);
                            long curDate = curCalendar.getTime().getTime();
                            long newTime = beginTime;
                            if (curDate < newTime) {
                                newTime = beginTime;
                            } else {
                                // Next slot strictly after now, plus one second. For begin
                                // 10:00:00, interval 60000, now 10:02:30: 150000/60000 = 2, plus 1
                                // is 3, so newTime is begin + 181000 = 10:03:01.
                                newTime = beginTime + ((int) ((curDate - beginTime) / interval) + 1) * interval + 1000;
                            }
                            extras.putLong("STARTTIME", newTime);
                            // The repeating alarm starts at newTime and recurs every interval.
                            NotificationService.startRepeatAlarm(context, "DATETIME", extras, newTime, interval);
                        }
                        // Send task cancel to server
                        TaskCancelUploader uploader = new TaskCancelUploader(triggerTask.taskId,
                                context.getResources().getString(R.string.ip)
                                        + context.getResources().getString(R.string.task_cancel)) {

                            // The server's reply is ignored.
                            @Override
                            public void processMsg(String msg) {

                            }

                        };
                        uploader.upload(context);
                        // Returning here keeps a cancelled task from reaching ActionService.
                        return;
                    }
                    // Start 'ActionService' to execute the task
                    AppUtils.log(Log.VERBOSE, "Alarm", "Start action service!");
                    Intent actionIntent = new Intent(context, ActionService.class);
                    // Add trigger task to list
                    ArrayList<TaskEntity> taskList = new ArrayList<TaskEntity>();
                    taskList.add(triggerTask);
                    // ArrayList is Serializable, matching ActionService, which reads "TASK_LIST"
                    // with getSerializable.
                    actionIntent.putExtra("TASK_LIST", taskList);
                    context.startService(actionIntent);

                    long newCalendarTime = AppUtils.computeExecuteCalendar(triggerTask.loopContent, extras.getInt("HOUR"),
                            extras.getInt("MINUTE"), triggerTask.loopType, false);
                    // A result of 0 sets no further alarm, so the task is not scheduled again from
                    // here.
                    if (newCalendarTime != 0) {
                        // Reusing extras keeps HOUR, MINUTE and TASKID for the next broadcast.
                        NotificationService.startOnceAlarm(context, "DATETIME", extras, newCalendarTime);
                    }
                }
            }
        } else {
            // Other messages
            AppUtils.log(Log.VERBOSE, "Alarm", "Undefined action:" + intent.getAction());
        }
    }

}
