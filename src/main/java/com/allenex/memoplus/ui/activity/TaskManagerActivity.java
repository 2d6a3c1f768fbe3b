/*
 * Shows the user's task slots as a list and lets them sync, start, stop, add or unlock tasks. Each
 * row is a stored task, a free "add" slot or a locked slot that opens a purchase dialog. The row
 * counts come from item row 1 through initTaskNum, which must run before the adapter redraws
 * because getCount and getView read those counters. The task list is reloaded from TaskManager in
 * onResume and from the database whenever the registered ContentObserver fires. Network callbacks
 * for sync, start and stop never touch views; they post a message to taskHandler, which closes the
 * progress dialog and shows the outcome.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.entity.data.SmsEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.TaskAllDownloader;
import com.allenex.memoplus.http.TaskCancelUploader;
import com.allenex.memoplus.http.TaskStartUploader;
import com.allenex.memoplus.service.NotificationService;
import com.allenex.memoplus.service.SmsSendBroadcastReceiver;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.custom.BuyDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskManagerActivity extends TopBottomActivity {
	private ListView taskManagerListView;
	private TextView taskManagerTitleTv;
	private TaskListAdapter adapter;
	private TaskManager taskManager;
	private MemoPlusDBHelper dbHelper;
	private TaskManagerObserver taskManagerObserver;
	private TextView countTv;
	/**
	 * Codes 100 and 101 answer the start and stop uploads, and 102 and 103 answer the full sync;
	 * taskHandler switches on them.
	 */
	private final int HANDLER_MASSAGE_SUCCESS_CODE = 100;
	private final int HANDLER_MASSAGE_FAILED_CODE = 101;
	private final int HANDLER_MASSAGE_D_SUCCESS_CODE = 102;
	private final int HANDLER_MASSAGE_D_FAILED_CODE = 103;
	/**
	 * These slot counters are only recomputed by initTaskNum, and the adapter reads them directly
	 * for row count and row kind.
	 */
	private int curTaskNum = 0;
	private int totalSlotNum = 0;
	private int unlockSlotNum = 0;
	private int unUseSlotNum = 0;
	/**
	 * The adapter holds this same list instance, so it is always cleared and refilled in place
	 * rather than replaced, which keeps the adapter pointing at current data.
	 */
	private List<TaskEntity> taskList = new ArrayList<TaskEntity>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_manager);
		taskManager = TaskManager.getTaskManager(this);
		taskManagerListView = (ListView) findViewById(R.id.task_manager_list);
		dbHelper = new MemoPlusDBHelper(this);
		adapter = new TaskListAdapter(this, taskList);
		taskManagerListView.setAdapter(adapter);
		initFixedView(0, null, null, null, null, null);

		SharedPreferences setting = getSharedPreferences("memoplus", MODE_PRIVATE);
		countTv = (TextView) findViewById(R.id.task_manager_count);
		// The count comes from the "exe_count" preference, which a successful sync overwrites; it
		// reads 0 until the first sync.
		countTv.setText("Memo+已经为您检查了" + setting.getInt("exe_count", 0) + "次任务");

		Button syncButn = (Button) findViewById(R.id.task_manager_sync);
		syncButn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every path through processData that completes sends either D_SUCCESS or
				// D_FAILED, and taskHandler closes this dialog on both.
				showProgressDialog("刷新中...");
				MobclickAgent.onEvent(TaskManagerActivity.this, "MT", "MT_4");
				SharedPreferences setting = getSharedPreferences("memoplus", MODE_PRIVATE);
				TaskAllDownloader downloader = new TaskAllDownloader(TaskManagerActivity.this, null, getResources()
						.getString(R.string.ip) + getResources().getString(R.string.task_all)) {

					@Override
					public void processData(String result) {

						// A null, empty or "TIME_OUT" reply is reported as a sync failure without
						// parsing.
						if (result == null || result.equals("") || result.equals("TIME_OUT")) {
							taskHandler.sendEmptyMessage(HANDLER_MASSAGE_D_FAILED_CODE);
							return;
						}
						try {
							JSONObject json = new JSONObject(result);
							// If "data" is absent, getJSONObject throws instead of returning null,
							// so that case ends in the catch below as a failure.
							if (json.getInt("no") == 0 && json.getJSONObject("data") != null) {
								JSONObject data = json.getJSONObject("data");

								int num = data.getInt("num");
								int task_cap = data.getInt("task_cap");
								int task_upper_limit = data.getInt("task_upper_limit");
								int exe_times = data.getInt("exe_times");
								SharedPreferences setting = getSharedPreferences("memoplus", MODE_PRIVATE);
								SharedPreferences.Editor editor = setting.edit();
								editor.putInt("exe_count", exe_times);
								editor.commit();
								// Tracks the largest edit_time among the returned tasks; it is
								// stored as "task_edit_time" only when tasks were returned, and is
								// sent with the next download.
								long editTime = 0;
								MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(getApplicationContext());
								ItemEntity item = new ItemEntity();
								item.setId(1);
								// Row 1 keeps slots still to buy as available and owned slots as
								// number; with task_cap 3 and task_upper_limit 5 it stores
								// available 2 and number 3, which initTaskNum adds back to 5 total
								// slots.
								item.setAvailable(task_upper_limit - task_cap);
								item.setNumber(task_cap);
								dbHelper.updateItemCount(item);
								if (num > 0) {

									JSONArray list = data.getJSONArray("list");
									List<TaskEntity> taskList = new ArrayList<TaskEntity>();
									TaskEntity taskEntity;
									int length = list.length();
									JSONObject taskjson;
									for (int i = 0; i < length; i++) {
										taskjson = list.getJSONObject(i);
										if (taskjson.has("edit_time") && editTime < taskjson.getLong("edit_time")) {
											editTime = taskjson.getLong("edit_time");
										}
										taskEntity = new TaskEntity();
										taskEntity.taskId = taskjson.getInt("id");
										taskEntity.title = taskjson.getString("name");
										taskEntity.status = taskjson.getInt("status");
										taskEntity.isLoop = taskjson.getInt("is_loop");
										taskEntity.summary[0] = taskjson.getString("desc");
										taskEntity.taskType = taskjson.getInt("type");
										// The loop rule is read as login reads it, since the trigger's decoding and
										// arming use it: month, else year, else week, else every day.
										taskEntity.loopType = 1;
										if (taskjson.has("month") && !taskjson.getString("month").equals("0")) {
											taskEntity.loopType = 3;
											taskEntity.loopContent = taskjson.getString("month");
										} else if (taskjson.has("year") && !taskjson.getString("year").equals("0")) {
											taskEntity.loopType = 4;
											taskEntity.loopContent = taskjson.getString("year");
										} else if (taskjson.has("week") && !taskjson.getString("week").equals("127")) {
											taskEntity.loopType = 2;
											taskEntity.loopContent = AppUtils.formatIntToString(taskjson.getInt("week"));
										}
										// Server status 5 is stored as 3, and 4 or 3 is stored as
										// 1; other values pass through unchanged. The list later
										// keys its button images on 1 and 3.
										if (5 == taskEntity.status) {
											taskEntity.status = 3;
										} else if (4 == taskEntity.status || 3 == taskEntity.status) {

											taskEntity.status = 1;
										}
										// A missing or zero count becomes 1, so each task is
										// decoded with at least one trigger entry and one fire
										// entry.
										if (taskjson.has("tr_count")) {
											taskEntity.triggerCount = taskjson.getInt("tr_count");
											if (taskEntity.triggerCount == 0) {
												taskEntity.triggerCount = 1;
											}
										} else {
											taskEntity.triggerCount = 1;
										}
										if (taskjson.has("fr_count")) {
											taskEntity.fireCount = taskjson.getInt("fr_count");
											if (taskEntity.fireCount == 0) {
												taskEntity.fireCount = 1;
											}
										} else {
											taskEntity.fireCount = 1;
										}

										taskEntity.triggerData = taskjson.getString("tdata");
										taskEntity.fireData = taskjson.getString("fdata");
										// Decoding runs only after the counts are set, because
										// both decode calls take the count as their first
										// argument.
										taskEntity.decodeTriggerData(TaskManagerActivity.this, taskEntity.triggerCount,
												(String) taskEntity.triggerData);
										taskEntity.decodeFireData(TaskManagerActivity.this, taskEntity.fireCount,
												(String) taskEntity.fireData);
										taskList.add(taskEntity);
									}
									TaskManager taskManager = TaskManager.getTaskManager(TaskManagerActivity.this);
									int syncCount = taskManager.saveTask(taskList);
									editor.putString("task_edit_time", String.valueOf(editTime));
									editor.commit();
									Message msg = new Message();
									msg.what = HANDLER_MASSAGE_D_SUCCESS_CODE;
									msg.arg1 = syncCount;
									// exe_times is boxed as an Integer here and cast back by
									// taskHandler when it updates the counter text.
									msg.obj = exe_times;
									taskHandler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = HANDLER_MASSAGE_D_SUCCESS_CODE;
									msg.arg1 = 0;
									msg.obj = exe_times;
									taskHandler.sendMessage(msg);
								}

								dbHelper.close();
							} else {
								taskHandler.sendEmptyMessage(HANDLER_MASSAGE_D_FAILED_CODE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							taskHandler.sendEmptyMessage(HANDLER_MASSAGE_D_FAILED_CODE);
						}
					}

				};
				// The stored edit time is sent with the request; before any sync it defaults to
				// "0".
				downloader.setEditTime(setting.getString("task_edit_time", "0"));
				downloader.download(TaskManagerActivity.this);
			}
		});
	}

	private void initTaskNum() {
		// With available 2, number 3 and 2 tasks, this gives 5 total slots, 2 locked slots and 5 -
		// 2 - 2 = 1 free slot. It reads row 1 from the database each time, so it picks up
		// purchases made in BuyDialog.
		curTaskNum = taskList.size();
		ItemEntity item = dbHelper.queryItem(1);
		totalSlotNum = item.available + item.number;
		unlockSlotNum = item.available;
		unUseSlotNum = totalSlotNum - unlockSlotNum - curTaskNum;
	}

	@Override
	public void onResume() {
		AppUtils.log(Log.VERBOSE, "TEST", "On resume!");

		taskList.clear();
		// Tasks come from TaskManager here, while the observer reloads them straight from
		// dbHelper.
		taskList.addAll(taskManager.requeryAllTask());
		initTaskNum();

		taskManagerTitleTv = (TextView) this.findViewById(R.id.taskManagerTitleTv);
		taskManagerTitleTv.setText("已有任务 " + curTaskNum + "/" + totalSlotNum);

		adapter.notifyDataSetChanged();

		// A new observer is registered on every resume, with descendant URIs included, and onPause
		// unregisters that same instance, so only one is active while the screen is in front.
		taskManagerObserver = new TaskManagerObserver();

		this.getContentResolver().registerContentObserver(Constants.ContentResolverUri, true, taskManagerObserver);
		super.onResume();
	}

	@Override
	public void onPause() {

		this.getContentResolver().unregisterContentObserver(taskManagerObserver);
		super.onPause();
	}

	/**
	 * The Handler is created on the thread that builds the observer, which is onResume on the main
	 * thread, so onChange can update views directly.
	 */
	class TaskManagerObserver extends ContentObserver {
		public TaskManagerObserver() {
			super(new Handler());
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			taskList.clear();
			taskList.addAll(dbHelper.queryTask(null));
			initTaskNum();
			taskManagerTitleTv.setText("已有任务 " + curTaskNum + "/" + totalSlotNum);
			adapter.notifyDataSetChanged();
			// After any change to the observed content, the shared
			// Constants.PHONECONCURRENTHASHMAP is reset to null.
			if (Constants.PHONECONCURRENTHASHMAP != null) {
				Constants.PHONECONCURRENTHASHMAP = null;
			}
		}
	}

	class TaskListAdapter extends BaseAdapter {

		private List<TaskEntity> list;
		private LayoutInflater inflater;

		public TaskListAdapter(Activity activity, List<TaskEntity> list) {
			this.list = list;
			this.inflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// The row count is the total number of slots, not the size of the task list, so add
			// and unlock rows are counted too.
			return totalSlotNum;
		}

		@Override
		public Object getItem(int position) {
			// Only positions below curTaskNum map to a task in the list; slot rows past that have
			// no entry.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused; each call inflates a fresh row, so every listener binds
			// to the entity for this position.
			View convertView2;
			// Rows below curTaskNum show tasks, the last unlockSlotNum rows offer to buy a slot and
			// the rest show an "add" row; with 2 tasks, 3 slots owned and 2 to buy, rows 0 and 1
			// are tasks, row 2 is an add button and rows 3 and 4 are unlock buttons.
			if (position + 1 > totalSlotNum - unlockSlotNum) {
				convertView2 = inflater.inflate(R.layout.task_manager_list_item_unlock, null);
				convertView2.findViewById(R.id.unlockBtn).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Once the dialog closes, a bought slot turns from locked to free.
						BuyDialog dialog = new BuyDialog(TaskManagerActivity.this, 1);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface d) {
								// Recomputing the counters before notifyDataSetChanged lets a
								// purchased slot appear as an add row.
								initTaskNum();
								notifyDataSetChanged();
							}
						});
						dialog.show();
					}
				});
			} else if (position + 1 > curTaskNum) {
				convertView2 = inflater.inflate(R.layout.task_manager_list_item_add, null);
				View addBtn = convertView2.findViewById(R.id.addBtn);
				addBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A new task is started in the manager before TaskTriggerActivity opens,
						// and this screen finishes so it is not left on the back stack.
						TaskManager taskManager = TaskManager.getTaskManager(TaskManagerActivity.this);
						taskManager.createNewTask();
						Intent intent = new Intent(TaskManagerActivity.this, TaskTriggerActivity.class);
						startActivity(intent);
						TaskManagerActivity.this.finish();
					}
				});
			} else {
				convertView2 = inflater.inflate(R.layout.task_manager_list_item, null);
				final TaskEntity entity = list.get(position);
				// Icons and labels come from the channel of the first trigger and the first fire.
				// An unknown trigger channel leaves the row undecorated, and tapping it only shows
				// a toast asking for an update.
				ChannelEntity channel = AppUtils.getChannelEntity(entity.getTriggerEntity(0).channelId);
				if (channel == null) {
					convertView2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							showToast("未知的任务，需更新到最新版本以正常显示");
						}
					});
				} else {
					ImageView imageView = (ImageView) convertView2.findViewById(R.id.task_trigger_title);
					imageView.setBackgroundResource(channel.getImgIconId(TaskManagerActivity.this));
					TextView textView = (TextView) convertView2.findViewById(R.id.task_trigger_content);
					textView.setText(channel.getTriggerEntity(entity.getTriggerEntity(0).tag).name);
					TextView taskTitleTv = (TextView) convertView2.findViewById(R.id.taskTitleTv);
					taskTitleTv.setText(entity.title);
					channel = AppUtils.getChannelEntity(entity.getFireEntity(0).channelId);
					// If the fire channel is unknown, the fire icon and text keep the layout
					// defaults while the rest of the row is filled in.
					if (channel != null) {
						imageView = (ImageView) convertView2.findViewById(R.id.task_fire_title);
						imageView.setBackgroundResource(channel.getImgIconId(TaskManagerActivity.this));
						textView = (TextView) convertView2.findViewById(R.id.task_fire_content);
						textView.setText(channel.getFireEntity(entity.getFireEntity(0).tag).name);
					}
					Button startButton = (Button) convertView2.findViewById(R.id.task_start);
					// Status 1 shows the running image, 3 shows the finished image, and any other
					// status shows the stop image.
					if (entity.status == 1) {
						startButton.setBackgroundResource(R.drawable.create_task_btn_save_run_anim);
					} else if (entity.status == 3) {
						startButton.setBackgroundResource(R.drawable.manage_task_img_finish);
					} else {
						startButton.setBackgroundResource(R.drawable.stop_button);
					}
					// Status 3 rows get only a toast saying the task is one-time; other statuses
					// go to the server to change state.
					if (entity.status != 3) {
						startButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 不要忘记了taskManagerActivity的progress关闭
								showProgressDialog("提交请求中...");
								MobclickAgent.onEvent(TaskManagerActivity.this, "MT", "MT_3");
								// A running task (status 1) is cancelled on the server; any other
								// status except 3 is started.
								if (entity.status == 1) {

									new TaskCancelUploader(entity.taskId, getResources().getString(R.string.ip)
											+ getResources().getString(R.string.task_cancel)) {

										@Override
										public void processMsg(String msg) {
											try {
												if (msg == null || msg.equals("") || msg.equals("TIME_OUT")) {
													taskHandler.sendEmptyMessage(HANDLER_MASSAGE_FAILED_CODE);
												} else {
													JSONObject json = new JSONObject(msg);
													if (json.getInt("no") == 0) {
														MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(
																getApplicationContext());
														ContentValues values = new ContentValues();
														// The local status is set to 0 only after the server
														// replies with no == 0.
														values.put("status", Integer.valueOf(0));
														taskManager.updateTask(entity.taskId, values);
														// For fcId 5, any pending SMS record for this task
														// is deleted. Its alarm is cancelled using the
														// record's cast id and an intent for the receiver
														// with the multi-send action.
														if (entity.fcId == 5) {

															SmsEntity smsEntity = dbHelper.querySmsTemp(entity.taskId);
															if (smsEntity != null) {
																dbHelper.deleteSmsTemp(entity.taskId);
																Intent smsIntent = new Intent(TaskManagerActivity.this,
																		SmsSendBroadcastReceiver.class);
																smsIntent
																		.setAction("com.allenex.memoplus.service.SMS_MULTI_SEND_ACTION");
																NotificationService.cancelAlarm(
																		TaskManagerActivity.this,
																		smsEntity.getCastId(), smsIntent);
															}
														}
														Message m = new Message();
														m.what = HANDLER_MASSAGE_SUCCESS_CODE;
														m.obj = "任务已暂停";
														taskHandler.sendMessage(m);

													} else {
														taskHandler.sendEmptyMessage(HANDLER_MASSAGE_FAILED_CODE);
													}
												}
											} catch (JSONException e) {
												jsonExeptoin(21);
												e.printStackTrace();
												taskHandler.sendEmptyMessage(HANDLER_MASSAGE_FAILED_CODE);
											}
										}
									}.upload(TaskManagerActivity.this);
								} else {

									new TaskStartUploader(entity.taskId, getResources().getString(R.string.ip)
											+ getResources().getString(R.string.task_start)) {

										@Override
										public void processMsg(String msg) {
											// Unlike the cancel path, "TIME_OUT" is not checked
											// here; it is not valid JSON, so the parse throws and
											// the catch reports a failure.
											if (msg != null && !msg.equals("")) {

												try {
													JSONObject json = new JSONObject(msg);
													if (json.getInt("no") == 0) {
														ContentValues values = new ContentValues();
														values.put("status", Integer.valueOf(1));
														taskManager.updateTask(entity.taskId, values);
														// For CC and CS task types, the freshly updated row
														// is re-read by id and executed at once; other types
														// only have their status changed.
														if (entity.taskType == TaskEntity.TASK_TYPE_CC
																|| entity.taskType == TaskEntity.TASK_TYPE_CS) {
															List<TaskEntity> list = taskManager
																	.queryTask("_id = " + entity.taskId);

															if (list != null && list.size() != 0) {
																TaskEntity executeTaskEntity = list.get(0);

																executeTaskEntity.execute(TaskManagerActivity.this);
															}
														}
														Message m = new Message();
														m.what = HANDLER_MASSAGE_SUCCESS_CODE;
														m.obj = "任务已开始";
														taskHandler.sendMessage(m);
													} else {
														taskHandler.sendEmptyMessage(HANDLER_MASSAGE_FAILED_CODE);
													}
												} catch (JSONException e) {
													jsonExeptoin(30);
													e.printStackTrace();
													taskHandler.sendEmptyMessage(HANDLER_MASSAGE_FAILED_CODE);
												}
											} else {
												taskHandler.sendEmptyMessage(HANDLER_MASSAGE_FAILED_CODE);
											}
										}
									}.upload(TaskManagerActivity.this);
								}
							}
						});
					} else {
						startButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Toast.makeText(TaskManagerActivity.this, "该任务为一次性任务", Toast.LENGTH_SHORT).show();
							}
						});
					}
					convertView2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(TaskManagerActivity.this, "MT", "MT_1");

							Intent intent = new Intent(TaskManagerActivity.this, TaskCheckActivity.class);
							intent.putExtra("TASKENTITY", entity);
							TaskManagerActivity.this.startActivity(intent);
						}
					});
				}
			}
			return convertView2;
		}
	}

	/**
	 * Every network callback reports through this handler. Each branch closes the progress dialog
	 * opened by the button that started the request.
	 */
	Handler taskHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Once the activity is interrupted, messages are dropped, so no toast or view update
			// reaches a finished screen.
			if (isInterrupt()) {
				AppUtils.log(8, "MemoPlus", "Activity already finished, taskHandler process interrupt!");
				return;
			}
			switch (msg.what) {
			// Stop, start and sync failures all show the same generic toast; start and stop
			// successes show the text passed in msg.obj.
			case HANDLER_MASSAGE_FAILED_CODE:
				cancelProgressDialog();
				Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_MASSAGE_SUCCESS_CODE:
				cancelProgressDialog();
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_MASSAGE_D_FAILED_CODE:
				cancelProgressDialog();
				Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_MASSAGE_D_SUCCESS_CODE:
				cancelProgressDialog();
				if (!isInterrupt() && msg.obj != null) {
					countTv.setText("Memo+已经为您检查了" + (Integer) msg.obj + "次任务");
				}
				// 不管是否有新的任务 都重新初始化界面
				initFixedView(0, null, null, null, null, null);
				break;
			default:
				break;
			}
		}
	};

	@Override
	void back() {
		// The activity's helper is closed before finishing. The observer is unregistered by
		// onPause, not here.
		dbHelper.close();
		finish();
	}

	@Override
	void next() {

	}

}
