package com.allenex.memoplus.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.TaskFinishUploader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Action service is used to execute the fires of tasks.
 * It is started by alarm broadcast receiver. It sends request to fire and the
 * returned information from fire repond the actual execution of each fire
 * 
 * 
 */
public class ActionService extends Service {
    /** Message for fire execution is started. */
    public static final int MESSAGE_FIRE_START = 0;
    /** Message for fire execution is succeeded. */
    public static final int MESSAGE_FIRE_SUCCESS = 1;
    /** Message for fire execution is failed. */
    public static final int MESSAGE_FIRE_FAILED = 2;
    /** Message for fire execution is finished. */
    public static final int MESSAGE_FIRE_FINISH = 3;

    /** Indicate whether the fire list is executing or not. */
    private boolean isFireStarted = false;

    /** Task list that execute together. */
    private ArrayList<TaskEntity> taskList;

    /** Fire list generate by the task list. */
    private ArrayList<Entity> fireList;

    /** Current executing task. */
    private TaskEntity curTaskEntity;

    /** The timer. */
    private Timer timer;

    /** Message handler. */
    private Handler handler = new Handler() {

        /**
         * Handle the fire execution returned message.
         * 
         * @param msg
         *            message
         */
        @Override
        public void handleMessage(Message msg) {
            // Messages reach this method one at a time on the handler's thread. Fires report back
            // by sending these codes to the handler.
            switch (msg.what) {
            case MESSAGE_FIRE_START:
                // Without this guard a second START would overwrite curTaskEntity and mix a second
                // task's fires into fireList.
                if (isFireStarted) {
                    // Fire list is already started
                    AppUtils.fileLog(ActionService.this, "Fire already started!");
                    return;
                }
                isFireStarted = true;
                // Copy list entity to current execution
                curTaskEntity = taskList.get(0);
                fireList.addAll(curTaskEntity.fireList);
                // The task leaves the queue before its fires run, so the next START takes the
                // following task.
                taskList.remove(curTaskEntity);
                // Each task needs at least one fire; executeNext reads fireList.get(0).
                executeNext();
                break;
            case MESSAGE_FIRE_SUCCESS:
                // Success and failure are handled the same way: one failed fire does not stop the
                // remaining fires of the task.
                if (hasNextFire()) {
                    // Start next execution
                    executeNext();
                } else {
                    // All execution finished
                    sendEmptyMessage(MESSAGE_FIRE_FINISH);
                }
                break;
            case MESSAGE_FIRE_FAILED:
                if (hasNextFire()) {
                    // Start next execution
                    executeNext();
                } else {
                    // All execution finished
                    sendEmptyMessage(MESSAGE_FIRE_FINISH);
                }
                break;
            case MESSAGE_FIRE_FINISH:
                // The flag is cleared before START may be sent again, or the guard above would
                // reject it.
                isFireStarted = false;
                finishTask();
                if (hasNextTask()) {
                    // The next task goes through the message queue, like the first one.
                    sendEmptyMessage(MESSAGE_FIRE_START);
                } else {
                    // All execution finished, stop service
                    curTaskEntity = null;
                    // Timer is cancelled after stopSelf so the five-minute callback does not run
                    // later and log tasks as failed.
                    stopSelf();
                    // Cancel timer
                    if (timer != null) {
                        timer.cancel();
                    }
                }
                break;
            default:
                // Do nothing
                break;
            }
        }
    };

    /**
     * Called by the system when the service is first created. Do not call this
     * method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Init list
        taskList = new ArrayList<TaskEntity>();
        fireList = new ArrayList<Entity>();
        // Create timer
        timer = new Timer();
        // Watchdog: 300000 ms (5 minutes) after creation, it logs the ids of tasks still queued
        // and stops the service. It runs on the Timer thread, not the handler's.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (taskList != null && taskList.size() != 0) {
                    StringBuilder taskString = new StringBuilder();
                    for (TaskEntity task : taskList) {
                        taskString.append(task.taskId + ",");
                    }
                    AppUtils.fileLog(ActionService.this, "Action service stop self! Task:"
                            + taskString.toString() + " execute failed!");
                }
                stopSelf();
            }
        }, 300000);
    }

    /**
     * Performs any final cleanup before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the flag that blocks a new START.
        isFireStarted = false;
    }

    /**
     * Called by the system every time a client explicitly starts the service by
     * calling startService(Intent), providing the arguments it supplied and a
     * unique integer token representing the start request. Do not call this
     * method directly.
     */

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        AppUtils.log(Log.VERBOSE, "Action", "Action serivce started!");
        // A restart creates a new instance whose onCreate made empty lists. startExecution then
        // finds no tasks and does nothing.
        if (intent == null) {
            // Android restart the service, start last execution queue
            AppUtils.log(Log.VERBOSE, "Action", "Service restarted!");
            startExecution();
        } else {
            // Get action task from extra bundle
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                AppUtils.log(Log.VERBOSE, "Action", "Insert action task!");
                // Insert new execution task to queue
                List<TaskEntity> executeList = (List<TaskEntity>) bundle.getSerializable("TASK_LIST");
                StringBuilder taskString = new StringBuilder();
                for (TaskEntity task : executeList) {
                    taskString.append(task.taskId + ",");
                }
                AppUtils.fileLog(this, "Insert action task!" + taskString.toString());
                // New tasks go to the end of the queue. If a task is running, they wait until
                // FINISH picks them up.
                taskList.addAll(executeList);
                startExecution();
            } else {
                // No task info, continue the existing queue
                AppUtils.log(Log.VERBOSE, "Action", "Do not have task info!");
                startExecution();
            }
        }
    }

    /**
     * Binding is not supported. Return null.
     * 
     * @param intent
     *            the intent
     * @return Always null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Judge whether the task list has next task to execute.
     * 
     * @return true if there is still task to finish
     */
    private boolean hasNextTask() {
        AppUtils.fileLog(this, "Has next task?" + taskList.size());
        return taskList.size() != 0;
    }

    /**
     * Judge whether the fire list has next fire to execute.
     * 
     * @return true if there is still fire to execute
     */
    private boolean hasNextFire() {
        AppUtils.fileLog(this, "Has next fire?" + fireList.size());
        return fireList.size() != 0;
    }

    /**
     * Execute the next fire of the fire list.
     */
    private void executeNext() {
        // Messages a fire sends to handler are handled only after this method returns. By then the
        // fire has been removed, so hasNextFire sees the new size.
        Entity fire = fireList.get(0);
        Bundle textBundle = new Bundle();
        // Each fire gets the current task's title under "TASKNAME" and its id under "TASKID".
        textBundle.putString("TASKNAME", curTaskEntity.title);
        textBundle.putInt("TASKID", curTaskEntity.taskId);
        fire.execute(this, textBundle, handler);
        fireList.remove(fire);
        AppUtils.fileLog(this, "Start next execution:" + curTaskEntity.title + "/" + fireList.size());
    }

    /**
     * Finish current task.
     */
    private void finishTask() {
        // Upload finish task
        TaskFinishUploader uploader = new TaskFinishUploader(curTaskEntity.taskId,
                getResources().getString(R.string.ip) + getResources().getString(R.string.task_finish));
        // Completion is uploaded for every task, looping or not.
        uploader.upload(this);
        // Only non-looping tasks are set to status 3. Looping tasks keep their status for later
        // alarms.
        if (curTaskEntity.isLoop == 0) {
            // Change status to finished
            ContentValues finishValue = new ContentValues();
            finishValue.put("status", 3);
            TaskManager manager = TaskManager.getTaskManager(this);
            manager.updateTask(curTaskEntity.taskId, finishValue);
        }
    }

    /**
     * Start the fire queue execution.
     */
    private void startExecution() {
        AppUtils.fileLog(this, "Start fire execution!" + isFireStarted + "/" + taskList.size());
        // Returning here keeps repeated start requests from queueing a second START.
        if (isFireStarted || taskList.size() == 0) {
            // Execution has started or there is no task to execute, do nothing
            return;
        }
        AppUtils.log(Log.VERBOSE, "Action", "Start fire execution!");
        // Send the start message
        handler.sendEmptyMessage(ActionService.MESSAGE_FIRE_START);
    }
}
