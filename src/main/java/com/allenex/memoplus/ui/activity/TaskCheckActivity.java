/*
 * Shows one task passed in the intent extra TASKENTITY: its trigger and fire channel icons and
 * names, and summaries with emoticon codes drawn as spans. A second tab shows the task's log,
 * fetched from the server page by page. The start, pause and delete buttons each send a request
 * through an uploader subclass. That subclass's processMsg parses the JSON reply, updates the
 * local task store through TaskManager and posts a result code to taskHandler, which shows toasts,
 * flips the button state and closes the progress dialog. Log replies are parsed on the UI thread
 * into parallel time and content lists that TaskLogAdapter reads by position, and lastLid carries
 * the page cursor between requests.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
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
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.entity.data.SmsEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.TaskCancelUploader;
import com.allenex.memoplus.http.TaskDeleteUploader;
import com.allenex.memoplus.http.TaskLogUploader;
import com.allenex.memoplus.http.TaskStartUploader;
import com.allenex.memoplus.service.EmotionManager;
import com.allenex.memoplus.service.NotificationService;
import com.allenex.memoplus.service.SmsSendBroadcastReceiver;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.custom.CustomAlertDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务详情界面Activity.
 */
public class TaskCheckActivity extends TopBottomActivity {
	/**
	 * Result codes posted to taskHandler by the uploader callbacks: 100 and 101 for start or
	 * pause, 102 and 103 for delete. Log results use the literal codes 201 (parsed) and 200
	 * (failed) instead.
	 */
	private final int HANDLER_MASSAGE_STATUS_SUCCESS_CODE = 100;
	private final int HANDLER_MASSAGE_STATUS_FAILED_CODE = 101;
	private final int HANDLER_MASSAGE_DEL_SUCCESS_CODE = 102;
	private final int HANDLER_MASSAGE_DEL_FAILED_CODE = 103;
	
	/**
	 * Holds the detail tab's content. The two tab buttons show either this view or listView, never
	 * both.
	 */
	private View contextView;
	private Button editBtn;
	private Button logBtn;
	private Button detailBtn;
	private Button startBtn;
	private Button deleteBtn;
	private TextView triggerNameTv;
	private TextView fireNameTv;
	private TextView triggerContentTv;
	private TextView fireContentTv;
	private ListView listView; //日志列表控件
	
	/**
	 * Deserialized from the intent extra. Its status field is kept in step with startBtn by
	 * taskHandler after each successful start or pause.
	 */
	private TaskEntity taskEntity;
	private TaskManager taskManager;
	
	/**日志时间列表*/
	private ArrayList<Long> timeList;
	/** 日志内容列表 */
	private ArrayList<String> contentList;
	/**日志数据列表适配器*/
	private TaskLogAdapter adapter;
	/** 当前正在加载更多日志标志 */
	private boolean taskLogLoading = false;
	/** lastLid值的最大值 */
	private final int MAXVALUE = 2147483640;
	/** 最后一条日志lid值 用于下次提交 */
	private int lastLid = MAXVALUE;
	
	/**
	 * The TASKENTITY extra must be present. initView expects it to hold a trigger entity and a
	 * fire entity at index 0 and a summary at index 0. The task is registered as TaskManager's
	 * current task before any view is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail);
		//初始化顶部以外Layout
		initFixedView(0,"","",null,null,null);
		//获取提取的待传入任务实体对象
		taskEntity = (TaskEntity)getIntent().getSerializableExtra("TASKENTITY");
		
		taskManager = TaskManager.getTaskManager(this);
		
		//设置当前任务到管理器
		taskManager.setCurrentTask(taskEntity);
		//初始化相关UI界面
		initView();
	}
	
	/**
	 * 初始化相关UI界面. 
	 */
	private void initView() {
		//获取当前任务触发通道条件实体
		Entity triggerEntity = taskEntity.getTriggerEntity(0);
		//获取当前任务触发通道实体
		ChannelEntity triggerChannelEntity = AppUtils.getChannelEntity(triggerEntity.channelId);
		
		TextView titleTv = (TextView) findViewById(R.id.taskTitleTv);
		//设置任务标题
		titleTv.setText(taskEntity.title);
		
		//设置当前任务触发通道logo
		ImageView triggerToTitle = (ImageView) findViewById(R.id.task_trigger_title);
		triggerToTitle.setBackgroundResource(triggerChannelEntity.getImgIconId(this));
		
		//设置当前任务触发通道名
		TextView triggerToContent = (TextView) findViewById(R.id.task_trigger_content);
		triggerToContent.setText(triggerEntity.name);
		
		//获取当前任务执行通道条件实体
		Entity fireEntity = taskEntity.getFireEntity(0);
		//获取当前任务执行通道实体
		ChannelEntity fireChannelEntity = AppUtils.getChannelEntity(fireEntity.channelId);
		
		//设置当前任务执行通道logo
		ImageView fireToTitle = (ImageView) findViewById(R.id.task_fire_title);
		// When no channel entity matches fireEntity.channelId, the fire icon keeps the layout's
		// own background.
		if (fireChannelEntity != null) {
			fireToTitle.setBackgroundResource(fireChannelEntity.getImgIconId(this));
		}
		//设置当前任务执行通道名
		TextView fireToContent = (TextView) findViewById(R.id.task_fire_content);
		fireToContent.setText(fireEntity.name);
		
		//设置当前任务触发条件名称
		triggerNameTv = (TextView) findViewById(R.id.triggerNameTv);
		triggerNameTv.setText(triggerEntity.name);
		
		//设置当前任务执行条件名称
		fireNameTv = (TextView) findViewById(R.id.fireNameTv);
		fireNameTv.setText(fireEntity.name);
		
		// summary[0] holds both parts joined by "&&", trigger text before and fire text after, so
		// index 1 must exist. For example "A<br>B&&C" gives trigger "A<br>B" and fire "C".
		String[] summaryArray = taskEntity.summary[0].split("&&");
		//设置当前任务触发条件摘要信息
		triggerContentTv = (TextView) findViewById(R.id.triggerContentTv);
		triggerContentTv.setText(Html.fromHtml(summaryArray[0]));
		/** 任务条件内表情代码转换处理 */
		SpannableString triggerContent = new SpannableString(summaryArray[0].replaceAll("<br>", "\n").replaceAll("<BR>", "\n"));
		// 获取表情转换辅助工具类实例
		EmotionManager emotionManager = EmotionManager.getEmotionManager(this);
		// 获取已匹配的表情文本为Key 表情实体对象为value的HashMap 
		Map<String, Object> triggerEmotionMap = emotionManager.getAllEmotions(triggerContent.toString());
		// getAllEmotions maps each emoticon code found in the text to its entity. With none found,
		// the text is shown as plain text with <br> turned into newlines. The SpannableString was
		// built from that same text, so indexes found in content match span positions.
		if( null != triggerEmotionMap && 0 != triggerEmotionMap.size() ) {
			// The map is declared with Object values. The raw cast treats each value as an
			// EmotionEntity, so every value the manager returns is expected to be one.
			Iterator<Entry<String, EmotionEntity>> iterator = (Iterator)triggerEmotionMap.entrySet().iterator();
			while (iterator.hasNext()) {
				@SuppressWarnings("unchecked")
				Entry<String, EmotionEntity> entry = iterator.next();
				//取出表情文本内容
				String key = entry.getKey();
				//取出表情实体对象
				EmotionEntity value = entry.getValue();
				//获取当前内容字符串
				String content = triggerContent.toString();
				//按匹配到的表情文本出现次数顺序进行表情图标替换
				for(int startPos = 0; -1 != startPos;){
					// Each code is spanned at every place it occurs, left to right. For key "[ok]"
					// (length 4) in "a[ok]b[ok]": it is found at 1 and spanned 1..5, the search
					// resumes at 5 and finds it at 6, spanned 6..10, and then indexOf returns -1.
					startPos = content.indexOf(key,startPos);
					//如果当前寻址位置在匹配到的表情文本范围之外 退出循环
					if(-1 == startPos) {
						break;
					}
					//进行替换
					triggerContent.setSpan(value.getImg(this), startPos, (startPos+key.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Moving past the match is what advances the search. Without it, indexOf would
					// keep returning the same position.
					startPos += key.length();
				}
			}//while
			triggerContentTv.setText(triggerContent);
		}else {
			triggerContentTv.setText(triggerContent.toString());
		}
		//设置当前任务执行条件摘要信息
		fireContentTv = (TextView) findViewById(R.id.fireContentTv);
		// The fire summary gets the same emoticon treatment as the trigger summary, reusing the
		// map variable for its own matches.
		fireContentTv.setText(Html.fromHtml(summaryArray[1]));
		/** 任务条件内表情代码转换处理 */
		SpannableString fireContent = new SpannableString(summaryArray[1].replaceAll("<br>", "\n").replaceAll("<BR>", "\n"));
		// 获取已匹配的表情文本为Key 表情实体对象为value的HashMap 
		triggerEmotionMap = emotionManager.getAllEmotions(fireContent.toString());
		if( null != triggerEmotionMap && 0 != triggerEmotionMap.size() ) {
			Iterator<Entry<String, EmotionEntity>> iterator = (Iterator)triggerEmotionMap.entrySet().iterator();
			while (iterator.hasNext()) {
				@SuppressWarnings("unchecked")
				Entry<String, EmotionEntity> entry = iterator.next();
				//取出表情文本内容
				String key = entry.getKey();
				//取出表情实体对象
				EmotionEntity value = entry.getValue();
				//获取当前内容字符串
				String content = fireContent.toString();
				//按匹配到的表情文本出现次数顺序进行表情图标替换
				for(int startPos = 0; -1 != startPos;){
					startPos = content.indexOf(key,startPos);
					//如果当前寻址位置在匹配到的表情文本范围之外 退出循环
					if(-1 == startPos) {
						break;
					}
					//进行替换
					fireContent.setSpan(value.getImg(this), startPos, (startPos+key.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					startPos += key.length();
				}
			}//while
			fireContentTv.setText(fireContent);
		}else {
			fireContentTv.setText(fireContent.toString());
		}
		//获取主任务全体View
		contextView = findViewById(R.id.task_check_layout);
		//获取任务日志数据列表View
		listView = (ListView)findViewById(R.id.task_check_listview);
		//设置隐藏
		listView.setVisibility(View.GONE);
		
		//获取任务状态切换按钮View
		startBtn =(Button) findViewById(R.id.task_start);
		//获取编辑按钮View
		editBtn = (Button) findViewById(R.id.editBtn);
		// Marks the in-memory task as being edited and opens TriggerSettingActivity with the first
		// trigger entity. next() is empty in this class, so this screen is not finished here.
		editBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(TaskCheckActivity.this, "TD", "TD_4");
				try {
					Intent intent = new Intent(TaskCheckActivity.this,TriggerSettingActivity.class);
					Entity triggerEntity = taskEntity.getTriggerEntity(0);
					//设置当前任务为编辑
					taskEntity.isEdit = true;
					intent.putExtra("TRIGGER_ENTITY", triggerEntity);
					startActivity(intent);
					next();	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//获取任务详细内容查看切换按钮View
		detailBtn = (Button) findViewById(R.id.detailBtn);
		detailBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(TaskCheckActivity.this, "TD","TD_3");
				//隐藏日志列表View
				listView.setVisibility(View.GONE);
				//显示详细任务内容全体View
				contextView.setVisibility(View.VISIBLE);
				//设置按钮背景
				detailBtn.setBackgroundResource(R.drawable.trigger_tab_left_click);
				detailBtn.setTextColor(Color.WHITE);
				logBtn.setTextColor(getResources().getColor(R.color.tab_text_disable));
				logBtn.setBackgroundResource(R.drawable.trigger_tab_right);
			}
		});
		
		//获取任务日志内容查看切换按钮View
		logBtn = (Button)findViewById(R.id.logBtn);
		// The log is fetched only while both lists are null, that is, on first open or after
		// taskHandler dropped them. Later switches just show what is loaded. The request starts at
		// lastLid, which is MAXVALUE until a page has been parsed. 27 is the code reported when
		// the reply cannot be parsed.
		logBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//隐藏详细任务内容全体View
				contextView.setVisibility(View.GONE);
				//显示日志列表View
				listView.setVisibility(View.VISIBLE);
				MobclickAgent.onEvent(TaskCheckActivity.this, "TD","TD_2");
				//设置按钮背景
				detailBtn.setBackgroundResource(R.drawable.trigger_tab_left);
				detailBtn.setTextColor(getResources().getColor(R.color.tab_text_disable));
				logBtn.setTextColor(Color.WHITE);
				logBtn.setBackgroundResource(R.drawable.trigger_tab_right_click);
				/**检测日志数据为空的话才进行任务日志内容读取*/
				if( null == timeList && null == contentList ) {
					//显示小齿轮
					showProgressDialog("提交请求中...");
					//设置日志获取任务内容上传组件
					TaskLogUploader taskLogUploader = new TaskLogUploader(taskEntity.taskId,
							                                              lastLid, getResources().getString(R.string.ip) + getResources().getString(R.string.task_log)) {
						@Override
						public void processMsg(String message) {
							//获取指定任务日志列表数据刷新
							parseLogOnUiThread(this, message, 27);
						}
					};
					//进行获取任务日志内容上传操作
					taskLogUploader.upload(TaskCheckActivity.this);
				}
			}
		});
		
		//设置当前页面为显示主任务内容Tab
		detailBtn.setBackgroundResource(R.drawable.trigger_tab_left_click);
		detailBtn.setTextColor(Color.WHITE);
		logBtn.setTextColor(getResources().getColor(R.color.tab_text_disable));
		logBtn.setBackgroundResource(R.drawable.trigger_tab_right);
		
		//根据任务实体状态 设置相应任务状态切换按钮
		if(taskEntity.status == 1) {
			// Status 1 shows the running animation, 3 the manage_task_img_finish image, and
			// anything else the stop button. taskHandler later swaps between the first and last as
			// status flips between 1 and 0.
			startBtn.setBackgroundResource(R.drawable.create_task_btn_save_run_anim);
		}else if(taskEntity.status == 3) {
			startBtn.setBackgroundResource(R.drawable.manage_task_img_finish);
		}else{
			startBtn.setBackgroundResource(R.drawable.stop_button);
		}
		//设置各种不同任务状态切换类型的任务状态切换按钮按下的不同相应处理
		if( taskEntity.status != 3) {
			// Only tasks whose status is not 3 get a start/pause handler; status 3 just shows a
			// toast. A status of 1 sends a cancel request, and any other status sends a start
			// request.
			startBtn.setOnClickListener(new OnClickListener(){

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					//显示小齿轮
					showProgressDialog("提交请求中...");
					MobclickAgent.onEvent(TaskCheckActivity.this, "TD", "TD_1");
					if(taskEntity.status == 1) {
						//实例化任务取消上传组件
						TaskCancelUploader taskCancel = new TaskCancelUploader(taskEntity.taskId,getResources().getString(R.string.ip) + getResources().getString(R.string.task_cancel)){

							@Override
							public void processMsg(String message) {
								// A null or empty reply, or the literal TIME_OUT, is treated as a
								// failure before any parsing.
								if(  null == message ||
								    "".equals(message) ||
								    "TIME_OUT".equals(message)) {
									taskHandler.sendEmptyMessage(HANDLER_MASSAGE_STATUS_FAILED_CODE);
									return;
								}
								try {
									JSONObject jsonData = new JSONObject(message);
									// A "no" of 0 means success. The stored row's status becomes 0
									// here, while the in-memory status and the button are switched
									// later by taskHandler.
									if(jsonData.getInt("no") == 0) {
										/** 局部更新任务状态*/
										//创建用于更新作的ContentValues
										ContentValues values = new ContentValues();
										values.put("status",Integer.valueOf(0));
										//更新
										taskManager.updateTask(taskEntity.taskId, values);
										//取消成功 用户画面提示
										Message uiMsg = new Message();
										uiMsg.what = HANDLER_MASSAGE_STATUS_SUCCESS_CODE;
										uiMsg.obj = "任务已暂停";
										taskHandler.sendMessage(uiMsg);
									}else{
										taskHandler.sendEmptyMessage(HANDLER_MASSAGE_STATUS_FAILED_CODE);
									}
								} catch (JSONException e) {
									// A parse failure reports code 20 through the uploader and
									// still posts the failure code, so the progress dialog is
									// dismissed.
									jsonExeptoin(20);
									e.printStackTrace();
									taskHandler.sendEmptyMessage(HANDLER_MASSAGE_STATUS_FAILED_CODE);
								}
							}
						};
						//切实实行取消上传处理
						taskCancel.upload(TaskCheckActivity.this);
					}else {
						//实例化任务开始上传组件
						TaskStartUploader taskStart = new TaskStartUploader(taskEntity.taskId,getResources().getString(R.string.ip) + getResources().getString(R.string.task_start)) {
							@Override
							public void processMsg(String message) {
								// A failed request gives null, which is no JSON to parse.
								if (null == message) {
									taskHandler.sendEmptyMessage(HANDLER_MASSAGE_STATUS_FAILED_CODE);
									return;
								}
								// Only null is checked before parsing. An empty or TIME_OUT reply
								// fails in the JSONObject constructor and ends in the catch below,
								// which reports 29 and posts the failure code.
								try {
									JSONObject jsonData = new JSONObject(message);
									if(jsonData.getInt("no") == 0) {
										/** 局部更新任务状态*/
										//创建用于更新作的ContentValues
										ContentValues values = new ContentValues();
										// The stored status becomes 1 before the timer-type check,
										// so the row read back below already holds the new status.
										values.put("status",Integer.valueOf(1));
										//更新
										taskManager.updateTask(taskEntity.taskId, values);
										//定时类任务开始成功的场合，重新执行该任务
										if(TaskEntity.TASK_TYPE_CC ==taskEntity.taskType
												||TaskEntity.TASK_TYPE_CS ==taskEntity.taskType) {
											//获取当前任务最新数据库数据
											List<TaskEntity> taskList = taskManager.queryTask("_id = "+ taskEntity.taskId);
											// The reread entity shadows the field and is the one
											// executed, so execution works from the stored row
											// rather than the intent's copy. If no row is found,
											// nothing runs but success is still reported.
											if(null != taskList && 0 != taskList.size() ) {
												TaskEntity taskEntity = taskList.get(0);
												taskEntity.execute(TaskCheckActivity.this);
											}
										}
										//开始成功 用户画面提示
										Message uiMsg = new Message();
										uiMsg.what = HANDLER_MASSAGE_STATUS_SUCCESS_CODE;
										uiMsg.obj = "任务已开始";
										taskHandler.sendMessage(uiMsg);
									}else{
										taskHandler.sendEmptyMessage(HANDLER_MASSAGE_STATUS_FAILED_CODE);
									}
								} catch (JSONException e) {
									jsonExeptoin(29);
									e.printStackTrace();
									taskHandler.sendEmptyMessage(HANDLER_MASSAGE_STATUS_FAILED_CODE);
								}
							}
						};
						//切实实行开始上传处理
						taskStart.upload(TaskCheckActivity.this);
					}
				}
			});
		}else {
			startBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Toast.makeText(TaskCheckActivity.this, "该任务为一次性任务", Toast.LENGTH_SHORT).show();
				}	
			});
		}
		
		deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new OnClickListener(){

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(TaskCheckActivity.this, "TD", "TD_5");
				String title = "删除任务";
				String content = "确定要删除该任务吗?";
				
				// Nothing is sent until the user confirms; cancelling the dialog does nothing.
				CustomAlertDialog alertdlg = new CustomAlertDialog(TaskCheckActivity.this,title,content);
				alertdlg.setOnClickedListener(new CustomAlertDialog.OnClickedListener() {
					@Override
					public void onConfirmClicked(Object obj) {
						//显示小齿轮
						showProgressDialog("提交请求中...");
						
						//实例化任务删除上传组件
						TaskDeleteUploader tdu = new TaskDeleteUploader(taskEntity.taskId,getResources().getString(R.string.ip) + getResources().getString(R.string.task_delete)){

							@Override
							public void processMsg(String message) {
								try {
									// Null, empty and TIME_OUT replies count as failures. Server
									// codes 0 and 1 are both taken as deleted, and the local task
									// and its conditions are removed in either case.
									if (null != message && !message.equals("")
											&& !message.equals("TIME_OUT")) {
										JSONObject jsonData = new JSONObject(message);
 
										if (jsonData.getInt("no") == 0
												|| jsonData.getInt("no") == 1) {
											MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(
													TaskCheckActivity.this);
											/** 删除当前任务及其所有条件 */
											taskManager.deleteTask("_id"
															+ "=" + taskEntity.taskId);
											/** 针对短信任务进行暂存数据库短信数据删除和相关闹钟的取消 */
											if (taskEntity.fcId == 5) {
												// The stored SMS row is read before it is deleted,
												// because its cast id is needed afterwards to cancel
												// the alarm.
												SmsEntity smsEntity = dbHelper
														.querySmsTemp(taskEntity.taskId);
												if (smsEntity != null) {
												    /** 删除短信暂存数据库该任务的相关记录 */
													dbHelper.deleteSmsTemp(taskEntity.taskId);
													    
													    /**取消短信群发的定时器 */
													    Intent intent = new Intent(TaskCheckActivity.this, SmsSendBroadcastReceiver.class);
														// cancelAlarm is given an intent for
														// SmsSendBroadcastReceiver with the
														// SMS_MULTI_SEND_ACTION action, together with the
														// row's cast id.
														intent.setAction("com.allenex.memoplus.service.SMS_MULTI_SEND_ACTION");
														NotificationService.cancelAlarm(TaskCheckActivity.this, smsEntity.getCastId(), intent);
												}
											}
											/** 删除成功提示 */
											taskHandler.sendEmptyMessage(HANDLER_MASSAGE_DEL_SUCCESS_CODE);
										} else {
											taskHandler.sendEmptyMessage(HANDLER_MASSAGE_DEL_FAILED_CODE);
										}
									}else{
										taskHandler.sendEmptyMessage(HANDLER_MASSAGE_DEL_FAILED_CODE);
									}
								} catch (JSONException e) {
									// Code 25 marks a delete reply that could not be parsed. The
									// failure code still closes the dialog.
									jsonExeptoin(25);
									e.printStackTrace();
									taskHandler.sendEmptyMessage(HANDLER_MASSAGE_DEL_FAILED_CODE);
								}
							}
						};
						//切实实行删除上传处理
						tdu.upload(TaskCheckActivity.this);
					}
					
					@Override
					public void onCancelClicked(Object obj) {
						
					}
				});
				alertdlg.show();
			}
		});
		
	}
	
	/** 统一处理Handler */
		Handler taskHandler = new Handler() {
			// Runs on the thread that constructed the activity. When isInterrupt returns true, the
			// message is logged and dropped without touching any view.
			public void handleMessage(Message message) {
				if(isInterrupt()){
					AppUtils.log(8, "MemoPlus", "Activity already finished, taskHandler process interrupt!");
					return;
				}
				switch (message.what) {
				case HANDLER_MASSAGE_STATUS_SUCCESS_CODE:
					//显示服务区返回消息
					Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_SHORT).show();
					// The in-memory status flips here, after processMsg already updated the stored
					// row. 0 becomes 1 with the running button, and 1 becomes 0 with the stop
					// button.
					if(taskEntity.status == 0) {
						startBtn.setBackgroundResource(R.drawable.create_task_btn_save_run_anim);
						taskEntity.status = 1;
					}else if(taskEntity.status == 1) {
						startBtn.setBackgroundResource(R.drawable.stop_button);
						taskEntity.status = 0;
					}
					//取消小齿轮显示
					cancelProgressDialog();
					//开始或暂停时 从新刷新任务日志列表
					//如果日志相关数据不为空 且 日志相关列表及其适配器都不为空 且日志列表显示的话，进行日志内容刷新操作
					if(null != timeList
					   && null != contentList
					   && null != adapter) {
						// A loaded log that is not on screen is discarded and the cursor reset, so
						// the next switch to the log tab fetches it again. A visible log is
						// cleared and refetched at once, with error code 26.
						if( listView.getVisibility() == View.GONE ) {
							timeList = null;
							contentList = null;
							lastLid = MAXVALUE;
							break;
						}else {
							//设置提交日志时的最后lid为最大值
							lastLid = MAXVALUE;
							//清空日志时间列表
							timeList.clear();
							//清空日志内容列表
							contentList.clear();
							//刷新
							adapter.notifyDataSetChanged();
							
							//显示小齿轮
							showProgressDialog("提交请求中...");
							//设置日志获取任务内容上传组件
							TaskLogUploader taskLogUploader = new TaskLogUploader(taskEntity.taskId,
									                                              lastLid, getResources().getString(R.string.ip) + getResources().getString(R.string.task_log)) {
								@Override
								public void processMsg(String message) {
									//获取指定任务日志列表数据刷新
									parseLogOnUiThread(this, message, 26);
								}
							};
							//进行获取任务日志内容上传操作
							taskLogUploader.upload(TaskCheckActivity.this);
						}
					}
					break;
				case HANDLER_MASSAGE_STATUS_FAILED_CODE:
					//提示操作失败
					Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
					//取消小齿轮显示
					cancelProgressDialog();
					break;
				case HANDLER_MASSAGE_DEL_SUCCESS_CODE:
					//提示操作成功
					Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT).show();
					//取消小齿轮显示
					cancelProgressDialog();
					
					// back() finishes the activity, since the task it shows has been deleted.
					back();
					break;
				case HANDLER_MASSAGE_DEL_FAILED_CODE:
					//提示操作失败
					Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
					//取消小齿轮显示
					cancelProgressDialog();
					break;
				// 200 is posted for log replies that are empty, carry a nonzero "no", or fail to
				// parse.
				case 200:
					//取消小齿轮显示
					cancelProgressDialog();
					//提示操作失败
					Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
					break;
				// 201 follows a successful parse, with arg1 holding the page's num, which can be
				// 0. A new adapter is bound over timeList each time. When timeList is still null,
				// nothing is bound.
				case 201:
					//取消小齿轮显示
					cancelProgressDialog();
					Toast.makeText(getApplicationContext(), "操作成功 ，有 "+ message.arg1 +" 条记录", Toast.LENGTH_SHORT).show();
					//使用任务日志列表数据和日志列表适配器，重新创建日志列表对象
					if( null != timeList ) {
					    adapter = new TaskLogAdapter(TaskCheckActivity.this, timeList);
					    listView.setAdapter(adapter);
					}
					break;
				default:
					break;
				}
			}
		};
	
		/**
		 * Appends one page of entries to timeList and contentList, which grow together so the
		 * adapter can read both at one position. The first page creates the lists. A later page
		 * first removes the trailing marker (time 0, content "") left by the previous page. A page
		 * of 100 or more gets a new marker. Example: a first page of 100 gives 101 rows ending in
		 * the marker; a second page of 30 removes it and leaves 130 rows without one.
		 */
		private void parserLogResult(String message ) throws JSONException {
			if(  null != message && !message.equals("")) {
				JSONObject jsonData = new JSONObject(message);
				if( jsonData.getInt("no") == 0 ) {
					// num, not the list length, decides whether anything is read. lastLid takes
					// last_lid so the next request passes it as its cursor.
					int loadCount = jsonData.getJSONObject("data").getInt("num");
					if( loadCount > 0 ) {
						//提取最后一条日志的lid值
						lastLid = jsonData.getJSONObject("data").getInt("last_lid");
					    //提取日志内容列表
						JSONArray tasks = jsonData.getJSONObject("data").getJSONArray("list");
						if( null == timeList
							&& null == contentList ) {
							//实例化日志时间列表对象
							timeList = new ArrayList<Long>();
							//实例化日志内容列表对象
							contentList = new ArrayList<String>();
						}else if( timeList.size() > 0
								  && timeList.get( timeList.size() -1 ) == 0 ) {
							//移除最后的一个日志时间列表数据值
							timeList.remove(timeList.size()-1);
							//移除最后的一个日志内容列表数据值
							contentList.remove(contentList.size()-1);
						}
						int count = tasks.length();
						String title = "";
						//循环提取日志详细信息
						for (int i = 0; i < count; i++) {
							//读取列表中的每一项
							JSONObject task = tasks.getJSONObject(i);
							//提取日志时间数字  并存入日志时间列表
							timeList.add(task.getLong("time"));
							//提取日志内容字符串  并存入日志内容列表
							title = task.getString("content");
							contentList.add(title);
						}
						if (tasks.length() >= 100) {
							//向日志列表里添加一个表示还有更多的日志标志
							timeList.add((long)0);
							//同步向日志内容列表里添加一个相同的内容
							contentList.add("");
						}
					}
					//刷新日志列表内容
					Message uiMsg = new Message();
					// Success is posted even when num is 0, so the dialog closes and the toast
					// reports 0 records.
					uiMsg.what = 201;
					uiMsg.arg1 = loadCount;
					taskHandler.sendMessage(uiMsg);
				}else{
					taskHandler.sendEmptyMessage(200);
				}
			}else {
				taskHandler.sendEmptyMessage(200);
			}
		}
	
	/**
	 * Parses a task log reply on the UI thread, so the lists behind the adapter only change there.
	 */
	private void parseLogOnUiThread(final TaskLogUploader uploader, final String message, final int errorCode) {
		// The runnable parses the reply and, on failure, reports errorCode through the uploader
		// and posts 200. The notify covers an existing adapter whose lists just changed. Messages
		// posted by this parse are handled after it returns.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					parserLogResult(message );
				} catch (JSONException e) {
					uploader.jsonExeptoin(errorCode);
					e.printStackTrace();
					taskHandler.sendEmptyMessage(200);
				}
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 按键按下事件.
	 * 
	 * @param keyCode 键盘码
	 * @param event 键盘事件
	 * @return  true：按键返回可用
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and finishes the activity through back(); other keys go to
		// the superclass.
		boolean re = false;
		//判断是否按下返回
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//回到前一个Tab
			back();
			//按键返回可用
			re = true;
		}else {
			re = super.onKeyDown(keyCode,event);
		}
		
		return re;
	}
	
	/**
	 * 底部“下一步”按钮的点击事件
	 */
	@Override
	void next() {
		
	}
	
	/**
	 * 底部“返回”按钮的点击事件
	 */
	@Override
	void back(){
		// Both the back key and a successful delete end here.
		finish();
	}
	
	/**
	 *任务日志的列表数据适配器
	 */
	class TaskLogAdapter extends BaseAdapter {
		/**
		 * Holds the list passed in, which is the activity's timeList at that time. getView reads
		 * contentList at the same position, so the two lists must stay the same length.
		 */
		private ArrayList<Long> list;
		private Activity activity;

		/**
		 * 构造适配器实例
		 * 
		 * @param activity 调用Activity实例对象
		 * @param list 列表数据实例对象
		 */
		public TaskLogAdapter(Activity activity, ArrayList<Long> list) {
			super();
			this.list = list;
			this.activity = activity;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return list.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			// A time of 0 is the load-more marker added by parserLogResult; every other row is a
			// log entry. A new view is inflated on each call, and convertView is not reused.
			if (list.get(position) == 0) {
				view = activity.getLayoutInflater().inflate(R.layout.list_loading_header,null);
				final Button loadingBtn = (Button) view.findViewById(R.id.loadingBtn);
				final ImageView imgView = (ImageView) view.findViewById(R.id.loadingImg);
				// (size - 1) % 100 tells whether the rows before the marker are whole 100-entry
				// pages. For 101 rows (100 entries plus the marker) it is 0 and the load button is
				// offered. For 121 rows, from a 120-entry page, it is 20 and the row reads no more
				// content.
				if( (list.size() - 1) % 100 != 0 ) {
					loadingBtn.setText("没有更多内容");
				}else {
					// taskLogLoading outlives redraws, so a row rebuilt during a fetch shows the
					// spinning image instead of the button.
					if (taskLogLoading) {
						imgView.setVisibility(View.VISIBLE);
						loadingBtn.setVisibility(View.GONE);
						AnimationDrawable anim = (AnimationDrawable) imgView
						.getDrawable();
						anim.start();
					} else {
						imgView.setVisibility(View.GONE);
						loadingBtn.setVisibility(View.VISIBLE);
						AnimationDrawable anim = (AnimationDrawable) imgView
						.getDrawable();
						anim.stop();
					}
					loadingBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The flag is set before the request so redraws during the fetch keep
							// the spinner. processMsg clears it and stops the animation. 28 is the
							// code reported when that reply cannot be parsed.
							taskLogLoading = true;
							v.setVisibility(View.GONE);
							imgView.setVisibility(View.VISIBLE);
							AnimationDrawable anim = (AnimationDrawable) imgView
									.getDrawable();
							anim.start();
							
							//设置获取任务日志随后更多内容上传组件
							TaskLogUploader taskLogUploader = new TaskLogUploader(taskEntity.taskId,
									                                              lastLid, getResources().getString(R.string.ip) + getResources().getString(R.string.task_log)) {
								@Override
								public void processMsg(String message) {
									taskLogLoading = false;
									AnimationDrawable anim = (AnimationDrawable) imgView
											.getDrawable();
									anim.stop();
									//获取指定任务日志列表数据刷新
									parseLogOnUiThread(this, message, 28);
									//进行滚动条滚动处理
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// position is the marker row that was tapped. After
											// the new page is added, that index holds the first
											// new entry. The parse queues the new adapter (201), so
											// the selection is queued after it.
											taskHandler.post(new Runnable() {
												@Override
												public void run() {
													listView.setSelection(position);
												}
											});
										}
										
									});
								}
							};
							//进行获取任务日志内容上传操作
							taskLogUploader.upload(TaskCheckActivity.this);
						}
					});
				}
			} else {
				// Entry rows show the content at the same index, with the time formatted
				// separately as a date and a time of day.
				view = activity.getLayoutInflater().inflate(R.layout.task_check_list_item,null);
				TextView titleTv = (TextView) view.findViewById(R.id.task_check_item_title);
				titleTv.setText(contentList.get(position)); 
				
				TextView dateTv = (TextView) view.findViewById(R.id.dateTv);
				String fDate = AppUtils.getFormatDate(list.get(position));
				dateTv.setText(fDate);
				
				TextView timeTv = (TextView) view.findViewById(R.id.timeTv);
				String fTime = AppUtils.getFormatTime(list.get(position));
				timeTv.setText(fTime);
			}
			return view;
		}
	}
}
