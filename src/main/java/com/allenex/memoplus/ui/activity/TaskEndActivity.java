/*
 * Final step of a task-creation flow. It shows a suggested task title, lets the user save or
 * save-and-run, and uploads the task to the server, either as a new task or as an edit of an
 * existing one. createTask checks the title and sets the status, then hands off to createTaskProc
 * or editTaskProc. Each of these sends taskEntity through a TaskCreateUploader whose processMsg
 * turns the server reply into one of three Handler messages. The handler then saves the task
 * through TaskManager and returns home, or reports failure, or offers task management when the
 * server reports the task limit. isLocked is shared by the upload methods and the handler so that
 * a second submission cannot start while one is running.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.TaskCreateUploader;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.custom.CustomAlertDialog;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskEndActivity extends TopBottomActivity {
	
	private EditText titleEditText;
	private CheckBox onceChk;
	/**
	 * Message codes that the uploader callbacks send and the handler switches on; the three values
	 * must stay distinct.
	 */
	private final int HANDLER_MESSAGE_CODE_CREATE_SUCCESS = 100;
	private final int HANDLER_MESSAGE_CODE_CREATE_FAILED = 101;
	private final int HANDLER_MESSAGE_CODE_CREATE_FULL = 102;
	private TaskManager taskManager;
	/**
	 * Set true when an upload starts; each handler branch clears it again.
	 */
	private boolean isLocked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_end);
		initFixedView(4, "任务创建完成", "", null, null, null);
		taskManager = TaskManager.getTaskManager(this);
		titleEditText = (EditText)findViewById(R.id.title);
		
		titleEditText.setTag(titleEditText.getHint());
		titleEditText.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		
		onceChk = (CheckBox)findViewById(R.id.onceChk);
		String title;
		// The one-time checkbox only matters for a looping first trigger that is being newly
		// created, so it is hidden for edits and for triggers whose isLoop is 0.
		if(taskEntity.isEdit || ((TriggerEntity)taskEntity.getTriggerEntity(0)).isLoop == 0){
			onceChk.setVisibility(View.INVISIBLE);
		}
		// Template 0 and edits always get a title built from the first trigger and the first fire,
		// for example "A > B". Other templates keep their own non-empty title and fall back to the
		// same form when it is null or empty.
		if(taskEntity.templateId == 0 || taskEntity.isEdit){
			Entity trigger = taskEntity.getTriggerEntity(0);
			Entity fire = taskEntity.getFireEntity(0);
			title = trigger.showTitle + " > " + fire.showTitle;
		}else{
			if(taskEntity.title != null && !taskEntity.title.equals("")){
				title = taskEntity.title;
			}else{
				Entity trigger = taskEntity.getTriggerEntity(0);
				Entity fire = taskEntity.getFireEntity(0);
				title = trigger.showTitle + " > " + fire.showTitle;
			}
		}
		titleEditText.setText(title);
		
		
		final Button saveAndRunButton = (Button)findViewById(R.id.s_e);
		// Passes false, so status becomes 1 and the task is executed after the server accepts it.
		saveAndRunButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createTask(false);
			}
		});
		
		final Button saveButton = (Button)findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes true, so status becomes 0 and the task is only stored.
				createTask(true);
			}
		});

		// 在此针对此activity当cancel取消掉时，增加一个确定提示信息。
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(TaskEndActivity.this, "CREATES", "CTS_3");
				new CustomAlertDialog(TaskEndActivity.this, "提醒", "确认要放弃当前任务么?",
						"是", "否").setOnClickedListener(
						new CustomAlertDialog.OnClickedListener() {
							@Override
							public void onConfirmClicked(Object t) {
								Intent intent = new Intent(TaskEndActivity.this,
										MainActivity.class);
								// CLEAR_TOP removes the activities above an existing MainActivity,
								// then back() finishes this screen.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								TaskEndActivity.this.back();
							}

							@Override
							public void onCancelClicked(Object t) {
								
							}
						}).show();

			}
		});
	}
	
	private void createTaskProc(){
		if(isLocked){
			FrameUtil.ShowNotification(this, "Memo+还在干活哦， 请稍候。。。");
			return;
		}
		isLocked = true;
		// When checked, both the first trigger and the task are made non-looping before upload, so
		// the server receives a one-shot task.
		if(onceChk.isChecked()){
			((TriggerEntity)taskEntity.getTriggerEntity(0)).isLoop = 0;
			taskEntity.isLoop = 0;
		}
		// Endpoint is the ip resource followed by the task_create path resource.
		String url = "" + getResources().getString(R.string.ip) + getResources().getString(R.string.task_create);
		TaskCreateUploader taskCreateUploader = new TaskCreateUploader(handler, taskEntity, url){
			
			@Override
			public void processMsg(String msgBody) {
				try {
					// A null reply, an empty reply or "TIME_OUT" counts as a failure before any
					// JSON parsing.
					if(msgBody == null || msgBody.equals("TIME_OUT") || msgBody.equals("")){
						handler.sendEmptyMessage(HANDLER_MESSAGE_CODE_CREATE_FAILED);
						return;
					}
					AppUtils.log(Log.VERBOSE, "Perf", "3:" + System.currentTimeMillis());
					JSONObject jsonObject = new JSONObject(msgBody);
					// Field "no" selects the outcome: 0 is success, 2 means the task limit is
					// reached, and any other value is a failure. A missing key throws
					// JSONException, which also ends as a failure.
					int status = jsonObject.getInt("no");
					if(status == 0){
						// 创建task成功
						JSONObject data = jsonObject.getJSONObject("data");
						final int taskId = data.getInt("task_id");
						Message msg = new Message();
						msg.what = HANDLER_MESSAGE_CODE_CREATE_SUCCESS;
						// The new server id travels in arg1; the handler copies it into
						// taskEntity.taskId before saving locally.
						msg.arg1 = taskId;
						handler.sendMessage(msg);
						AppUtils.log(Log.VERBOSE, "Perf", "4:" + System.currentTimeMillis());
					}else if(status == 2){
						handler.sendEmptyMessage(HANDLER_MESSAGE_CODE_CREATE_FULL);
					}else{
						handler.sendEmptyMessage(HANDLER_MESSAGE_CODE_CREATE_FAILED);
					}
				} catch (JSONException e) {
					jsonExeptoin(22);
					e.printStackTrace();
					handler.sendEmptyMessage(HANDLER_MESSAGE_CODE_CREATE_FAILED);
					return;
				}
			}
		};
		taskCreateUploader.upload(this);
	}
	
	/**
	 * Same flow as createTaskProc but uses the task_edit endpoint, sets the existing id on the
	 * uploader and skips the one-time option.
	 */
	private void editTaskProc(int task_id){
		if(isLocked){
			FrameUtil.ShowNotification(this, "Memo+还在干活哦， 请稍候。。。");
			return;
		}
		isLocked = true;
		String url = "" + getResources().getString(R.string.ip) + getResources().getString(R.string.task_edit);
		TaskCreateUploader taskCreateUploader = new TaskCreateUploader(handler, taskEntity, url){
			
			@Override
			public void processMsg(String msgBody) {
				try {
					if(msgBody == null || msgBody.equals("TIME_OUT") || msgBody.equals("")){
						handler.sendEmptyMessage(HANDLER_MESSAGE_CODE_CREATE_FAILED);
						return;
					}
					JSONObject jsonObject = new JSONObject(msgBody);
					int status = jsonObject.getInt("no");
					if(status == 0){
						// 修改task成功
						Message msg = new Message();
						msg.what = HANDLER_MESSAGE_CODE_CREATE_SUCCESS;
						// The id is already known for an edit, so arg1 is sent as 0 and the
						// handler does not use it.
						msg.arg1 = 0;
						handler.sendMessage(msg);
					}else if(status == 2){
						handler.sendEmptyMessage(HANDLER_MESSAGE_CODE_CREATE_FULL);
					}else{
						handler.sendEmptyMessage(HANDLER_MESSAGE_CODE_CREATE_FAILED);
					}
				} catch (JSONException e) {
					jsonExeptoin(23);
					e.printStackTrace();
					handler.sendEmptyMessage(HANDLER_MESSAGE_CODE_CREATE_FAILED);
					return;
				}
			}
		};
		taskCreateUploader.setTaskId(task_id);
		taskCreateUploader.upload(this);
	}
	
	/**
	 * An empty title shows a toast and returns before the progress dialog or the lock is touched.
	 */
	private void createTask(boolean save_only){
		String taskTitle = titleEditText.getText().toString();
		if(taskTitle.equals("")){
			Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		taskEntity.title = taskTitle;
		taskEntity.status = (save_only ? 0 : 1);
		showProgressDialog("提交数据中...");
		if(taskEntity.isEdit){
			editTaskProc(taskEntity.taskId);
		}else{
			createTaskProc();
		}
	}

	/**
	 * Uploader callbacks only post messages, so all UI and storage work happens here on the thread
	 * that owns this Handler.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case HANDLER_MESSAGE_CODE_CREATE_SUCCESS :
				isLocked = false;
				cancelProgressDialog();
				Toast.makeText(getApplicationContext(), "创建任务成功", Toast.LENGTH_SHORT).show();
				List<TaskEntity> es = new ArrayList<TaskEntity>();
				es.add(taskEntity);
				// Edits update the stored task; new tasks are saved with the server-assigned id.
				if(taskEntity.isEdit){
					taskManager.updateTask(es);
				}else{
					taskEntity.taskId = msg.arg1;
					taskManager.saveTask(es);
				}
				// Only save-and-run (status 1) runs the task immediately.
				if(taskEntity.status != 0){
					taskEntity.execute(TaskEndActivity.this);
				}
				// 删去中间页面，回到首页。
				Intent backIntent = new Intent(getApplicationContext(), MainActivity.class);
				backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				TaskEndActivity.this.startActivity(backIntent);
				// Closes the intermediate creation screens so the user lands back on MainActivity.
				closeAllActivity();
				AppUtils.log(Log.VERBOSE, "Perf", "11:" + System.currentTimeMillis());
				TaskEndActivity.this.back();
				break;
			case HANDLER_MESSAGE_CODE_CREATE_FAILED :
				isLocked = false;
				cancelProgressDialog();
				Toast.makeText(getApplicationContext(), "创建任务失败", Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_MESSAGE_CODE_CREATE_FULL :
				isLocked = false;
				// The lock is released first, then the dialog is skipped when isInterrupt() is
				// true, the case the log line describes as the activity having already finished.
				if(isInterrupt()){
					AppUtils.log(8, "MemoPlus", "Activity already finished, handler process interrupt!");
					return;
				}
				cancelProgressDialog();				
				new CustomAlertDialog(
						TaskEndActivity.this, 
						"提醒", 
						"由于您运行的任务数超过上限，请到任务管理页面删除掉不用的任务方可创建新任务！若您的任务管理显示没有超过上限，请刷新任务！", 
						"跳到任务管理", "放弃").setOnClickedListener(new CustomAlertDialog.OnClickedListener() {
							
							@Override
							public void onConfirmClicked(Object object) {
								// Confirm opens task management without finishing this screen, so
								// the user can come back and submit again.
								Intent intent = new Intent(getApplicationContext(), TaskManagerActivity.class);
								startActivity(intent);								
							}

							@Override
							public void onCancelClicked(Object object) {
								// Cancel returns home the same way as the success path, but
								// nothing is saved.
								Intent backIntent = new Intent(getApplicationContext(), MainActivity.class);
								backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								TaskEndActivity.this.startActivity(backIntent);
								closeAllActivity();
								TaskEndActivity.this.back();
							}
						}).show();
				break;
			}
		}
	};

	@Override
	void back() {
		finish();
	}

	@Override
	void next() {
		
	}
	
}
