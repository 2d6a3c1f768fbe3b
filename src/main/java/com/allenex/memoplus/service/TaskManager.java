/*
 * Keeps one process-wide task manager that caches the full task list and passes task queries and
 * writes to MemoPlusDBHelper. Writes through deleteTask, saveTask or updateTask mark the cache
 * stale, so the next queryAllTask reloads it. Conditional queries and counts always go to the
 * database. The manager also holds the task currently being created or edited.
 */
package com.allenex.memoplus.service;

import android.content.ContentValues;
import android.content.Context;

import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {

	private boolean isNeedUpdate = true;

	private List<TaskEntity> taskList = new ArrayList<TaskEntity>();
	public static final int TOTAL_TASK = 5;
	public static final int MAX_RUNNING_TASK = 3;
	public static final int MAX_PAUSE_TASK = 4;

	public static final int TASK_STATUS_RUNNING = 0;
	public static final int TASK_STATUS_PAUSE = 1;
	public static final int TASK_STATUS_FINISH = 2;

	public static final String TAG_TASK_ID = "_id";
	public static final String TAG_TRIGGER_CHANNEL_ID = "tc_id";
	public static final String TAG_TRIGGER_ID = "trid";
	public static final String TAG_TASK_STATUS = "status";

	public static final String TAG_TASK_TYPE = "task_type";

	private Context context = null;
	private static TaskManager TASK_MANAGER = null;

	private int maxRunningTaskNum;
	private int maxPauseTaskNum;
	private int taskNum;
	private int pauseTaskNum;
	private int runningTaskNum;
	private int finishTaskNum;

	private TaskEntity curTaskEntity;

	private TaskManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * The context from the first call is kept for the life of the process, and contexts from later
	 * calls are ignored.
	 */
	public static TaskManager getTaskManager(Context context) {
		if (TASK_MANAGER == null) {
			synchronized (TaskManager.class) {
				if (TASK_MANAGER == null)
					TASK_MANAGER = new TaskManager(context);
			}
		}
		return TASK_MANAGER;
	}

	/**
	 * The cache starts stale with isNeedUpdate true, so the first call loads from the database.
	 * The flag is cleared after a load, so it reloads again only after a write or setUpdate(true).
	 * The same list instance is cleared and refilled, so callers holding it see it change.
	 */
	public List<TaskEntity> queryAllTask() {
		if (isNeedUpdate) {
			taskList.clear();
			taskList.addAll(getTaskFromDB(null));
			isNeedUpdate = false;
		}
		return taskList;
	}

	/**
	 * Always reloads but leaves the stale flag unchanged, so a pending update still causes one
	 * more reload in queryAllTask.
	 */
	public List<TaskEntity> requeryAllTask() {
		taskList.clear();
		taskList.addAll(getTaskFromDB(null));
		return taskList;
	}

	/**
	 * Replaces any current task with a blank one, which getCurrentTask then returns.
	 */
	public TaskEntity createNewTask() {
		curTaskEntity = new TaskEntity();
		return curTaskEntity;
	}

	public TaskEntity getCurrentTask() {
		// Creates a blank task on first access, so this never returns null.
		return curTaskEntity == null ? createNewTask() : curTaskEntity;
	}

	public void setCurrentTask(TaskEntity taskEntity) {
		this.curTaskEntity = taskEntity;
	}

	/**
	 * The condition goes straight to the helper. Passing null is how queryAllTask loads every
	 * task.
	 */
	public List<TaskEntity> queryTask(String condition) {
		return getTaskFromDB(condition);
	}

	public int queryTaskNum(String condition) {
		return queryTaskNumFromDB(condition);
	}

	public boolean deleteTask(String condition) {
		setUpdate(true);
		return deleteTaskFromDB(condition);
	}

	public int saveTask(List<TaskEntity> taskList) {
		setUpdate(true);
		return insertTaskToDB(taskList);
	}

	/**
	 * One ContentValues is reused, but every key is set again for each task, so no values carry
	 * over. cscount is reset to 0 each time. triggerData and fireData must be non-null because
	 * toString is called on them.
	 */
	public void updateTask(List<TaskEntity> taskList) {
		MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(
				context);
		ContentValues cv = new ContentValues();
		for (TaskEntity taskEntity : taskList) {
			cv.put("_id", taskEntity.taskId);
			cv.put(TAG_TRIGGER_CHANNEL_ID, taskEntity.tcId);
			cv.put(TAG_TRIGGER_ID, taskEntity.trId);
			cv.put("fc_id", taskEntity.fcId);
			cv.put("frid", taskEntity.frId);
			cv.put("trigger_content", taskEntity.triggerData.toString());
			cv.put("fire_content", taskEntity.fireData.toString());
			cv.put("status", taskEntity.status);
			cv.put("title", taskEntity.title);
			cv.put("summary", taskEntity.getSummary(0));
			cv.put("tr_count", taskEntity.triggerCount);
			cv.put("fr_count", taskEntity.fireCount);
			cv.put("cscount", 0);
			mDbHelper.updateTask(taskEntity.taskId, cv);
		}
		setUpdate(true);
	}

	/**
	 * Only the columns in contentValues are written. The cache is then marked stale.
	 */
	public void updateTask(int taskId, ContentValues contentValues) {
		MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(
				context);
		mDbHelper.updateTask(taskId, contentValues);
		setUpdate(true);
	}

	public void setUpdate(boolean update) {
		isNeedUpdate = update;
	}

	private List<TaskEntity> getTaskFromDB(String condition) {
		MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(
				context);
		return mDbHelper.queryTask(condition);
	}

	private int queryTaskNumFromDB(String condition) {
		MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(
				context);
		return mDbHelper.queryTaskNum(condition);
	}

	private boolean deleteTaskFromDB(String condition) {
		MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(
				context);
		return mDbHelper.deleteTask(condition);
	}

	private int insertTaskToDB(List<TaskEntity> taskList) {
		MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(
				context);
		return mDbHelper.insertTask(taskList);
	}
}
