/*
 * Turns a server push message into fetches and local updates for three channels: tasks, feedback
 * and notifications. process parses a JSON message with a string "header" and an object "body". A
 * '1' in the header's third, second or first character selects the task, feedback or notification
 * channel. That channel's body stamp (TN, FN or SN) is checked against the last stamp saved in the
 * "memoplus" preferences, and only a stamp that is not older posts the GET code to that channel's
 * Handler. In each Handler, the GET case starts a downloader that is handed the Handler itself.
 * The RECEIVED case reads a result code from arg1 and a payload from obj, stores the results,
 * shows notifications and uploads a callback carrying the saved stamp with type "tn", "fn" or
 * "sn".
 */
package com.allenex.memoplus.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.data.FeedbackEntity;
import com.allenex.memoplus.entity.data.LogDataEntity;
import com.allenex.memoplus.entity.data.NotificationEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.FeedbackDownloader;
import com.allenex.memoplus.http.NotifyDownloader;
import com.allenex.memoplus.http.PollingDownloader;
import com.allenex.memoplus.http.PushCallbackUploader;
import com.allenex.memoplus.http.TaskFinishUploader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageProcesser {
	/**
	 * Preference keys for the newest push stamp accepted on each channel; isOutOfDate writes them
	 * and the RECEIVED cases read them back for the callback upload.
	 */
	private static final String PREFS_TASK_EVENT_TIME = "task_event_time";
	private static final String PREFS_FEEDBACK_EVENT_TIME = "feedback_event_time";
	private static final String PREFS_NOTIFICATION_EVENT_TIME = "notification_event_time";

	/**
	 * Message codes in pairs: each GET value starts a download and the matching RECEIVED value
	 * carries its result to the same Handler.
	 */
	public static final int FEED_BACK_GET = 0;
	public static final int FEED_BACK_RECEIVED = 1;
	public static final int TASK_GET = 2;
	public static final int TASK_RECEIVED = 3;
	public static final int NOTIFICATION_GET = 4;
	public static final int NOTIFICATION_RECEIVED = 5;
	
	private Context context;
	private SharedPreferences prefs;
	private TaskManager taskManager;
	
	/**
	 * The preferences and the shared TaskManager fetched here are used by all three Handlers, so
	 * both must exist before process is called.
	 */
	public MessageProcesser(Context context){
		this.context = context;
		prefs = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		taskManager = TaskManager.getTaskManager(context);
	}
	
	/**
	 * A Handler built with no Looper argument is bound to the Looper of the thread that constructs
	 * MessageProcesser, so every case below runs on that thread.
	 */
	private Handler taskHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case TASK_GET:
				String url;
				// Counts the matching local tasks; when the count is zero the poll cycle stops
				// here and no request is made.
				int num = taskManager.queryTaskNum("task_type= 0 OR task_type= 1 AND status= 1");
				AppUtils.log(Log.INFO, "MemoPlus", "Server task num:"+ num);
				if(num == 0){
					AppUtils.log(Log.INFO, "MemoPlus", "Do not have server task, polling terminated");
				}else{
					SharedPreferences settings = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
					// This is the completion time saved from an earlier TASK_RECEIVED; it falls
					// back to 12345678 until one has been saved.
					long lastDoneTime = settings.getLong("last_done_time", 12345678L);
					url = new StringBuilder(context.getResources().getString(R.string.ip))
							.append(context.getResources().getString(R.string.memo_polling_ask)).toString();
					// The downloader is given taskHandler, which is how its result reaches the
					// TASK_RECEIVED case.
					PollingDownloader downloader = new PollingDownloader(taskHandler, url);
					downloader.setLastDoneTime(lastDoneTime);
					downloader.download(context);
				}
				break;
			case TASK_RECEIVED:
				MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context);
				int code = msg.arg1;
				// Only result code 0 is processed, and then obj is the raw response text; any
				// other code ends the case with no effect.
				if(code == 0){
					String result = (String)msg.obj;

					try {
						JSONObject jsonObject = new JSONObject(result);		//第一层JSON
						int no = jsonObject.getInt("no");
						if(no == 0){						//OK
							//push reply
							long event_time = prefs.getLong(PREFS_TASK_EVENT_TIME, 0);
							// The callback is uploaded before "data" is inspected, so it is sent
							// even when no tasks come back.
							PushCallbackUploader uploader = new PushCallbackUploader(null, 
									new StringBuilder(context.getResources().getString(R.string.ip))
							.append(context.getResources().getString(R.string.callback)).toString());
							uploader.setType("tn");
							uploader.setLastTime(event_time);
							uploader.upload(context);
							// An empty result arrives as a JSON array in "data" instead of an
							// object, and the handler returns here without notifying anyone.
							if(jsonObject.get("data") instanceof JSONArray){	//当执行任务列表为空时，JSONObject解析出验证消息
								AppUtils.log(Log.VERBOSE, "HTTP", "No polling result!");
								AppUtils.fileLog((Service)context, "No polling result!");
								return;
							}
							int notify = 0;
							JSONObject dataJsonObject = jsonObject.getJSONObject("data");
							JSONObject todoJsonObject;
							if(dataJsonObject.has("done")){
								JSONObject doneJsonObject = dataJsonObject.getJSONObject("done");
								JSONArray doneJsonArray = doneJsonObject.getJSONArray("list");
								// notify is set whenever a "done" section exists, even if its list
								// is empty, and it triggers the unread summary at the end.
								notify = 1;
								for(int i = 0; i < doneJsonArray.length(); i++){
									JSONObject taskJsonObject = (JSONObject)doneJsonArray.opt(i);
									int taskID = taskJsonObject.getInt("id");
									// is_loop 0 marks a one-off task; only such tasks are set to
									// status 3 below, and repeating tasks keep their status.
									int taskType = taskJsonObject.getInt("is_loop");

									//查询
									List<TaskEntity> taskList = taskManager.queryTask("_id = " + taskID);
									// Ids with no local task are skipped, so no finish upload or
									// notification is made for them.
									if((null == taskList) || taskList.size() == 0){
										continue;
									}

									TaskEntity taskEntity = taskList.get(0);
									if(null == taskEntity){	//该插入的都没有插进去。。。
										taskEntity = new TaskEntity();
										String taskName = taskJsonObject.getString("name");
										taskEntity.title = taskName;
									}
									
									/*
									 * 执行完毕
									 */
									//upload
									url = new StringBuilder(context.getResources().getString(R.string.ip))
											.append(context.getResources().getString(R.string.task_finish)).toString();
									TaskFinishUploader finishUploader = new TaskFinishUploader(taskID, url);
									finishUploader.upload(context);
									
									//store
									if(taskType == 0){
										ContentValues values = new ContentValues();
										values.put("status", 3);
										taskManager.updateTask(taskID, values);
									}
									
									//notify
									SharedPreferences settings = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
									if(settings.getBoolean("task_notify", true)){
										Calendar c = Calendar.getInstance();
										AppUtils.silentNotification(context, 
												"任务" + taskEntity.title + "已完成", 
												"任务" + taskEntity.title + "，于" + AppUtils.getTime(c.getTime().getTime()) + "完成", 
												0);
									}
								}
								// The saved value is sent with the next poll as lastDoneTime, so
								// the poll is tied to the newest completion already handled.
								if(doneJsonObject.has("last_done_time")){
									long last_done_time = doneJsonObject.getLong("last_done_time");
									SharedPreferences.Editor editor = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE).edit();
									editor.putLong("last_done_time", last_done_time);
									editor.commit();
								}
							}
							if(dataJsonObject.has("todo")){
								JSONObject ext_dataObject = null;
								todoJsonObject = dataJsonObject.getJSONObject("todo");
								JSONArray todoJsonArray = todoJsonObject.getJSONArray("list");
								ArrayList<TaskEntity> taskList = new ArrayList<TaskEntity>();
								// For each known task, ext_data is parsed and every entity in
								// fireList is restored and then decoded from it. A malformed
								// ext_data records code 41 and returns from handleMessage, which
								// also drops the tasks already collected and the final summary.
								for(int i = 0; i < todoJsonArray.length(); i++){
									JSONObject taskJsonObject = (JSONObject)todoJsonArray.opt(i);

									int taskID = taskJsonObject.getInt("id");
									
									//查询
									List<TaskEntity> taskE_list = taskManager.queryTask("_id = " + taskID); 
									if((null == taskE_list)|| taskE_list.size() == 0){
										continue;
									}
									
									TaskEntity taskEntity = taskE_list.get(0);
									if(null == taskEntity){		//取消该任务
										continue;
									}
									
									try {
										ext_dataObject = new JSONObject(taskJsonObject.getString("ext_data"));
									} catch (JSONException e1) {
										e1.printStackTrace();
										LogDataEntity.getInstance().setJsonException(41);
										return;
									}
									for(Entity entity : taskEntity.fireList){
										entity.restore();
										entity.decodeFormattedContent(ext_dataObject);
									}
									taskList.add(taskEntity);
								}
								//发起执行任务智能服务
								if(taskList.size() != 0){
									Intent intent = new Intent(context, ActionService.class);
									intent.putExtra("TASK_LIST", taskList);
									context.startService(intent);
								}
							}
							
							//notify
							if(notify != 0){
								// The summary reports the count of unread notifications in the
								// database, not the number of finished tasks, and it is shown only
								// while "task_notify" is on (default true).
								int unreadNum = dbHelper.queryUnreadNotificationCount();
								String notifyContent = new String("您有"+ unreadNum + "条"+"未读Memo+通知");
								SharedPreferences settings = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
                        		if(settings.getBoolean("task_notify", true)){
                        			AppUtils.pollingNotification(context, null, true, false, "任务完成通知", notifyContent, 0);
                        		}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Any parse failure after the callback, such as a missing "no", records
						// code 42.
						LogDataEntity.getInstance().setJsonException(42);
					}
				}

				break;
			}
		};
	};
	
	private Handler feedbackHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case FEED_BACK_GET:
				MemoPlusDBHelper helper = new MemoPlusDBHelper(context.getApplicationContext());
				FeedbackDownloader downloader = new FeedbackDownloader(feedbackHandler,
						new StringBuilder(context.getResources().getString(R.string.ip))
				.append(context.getResources().getString(R.string.getfeedreply)).toString());
				// The last-time filter is the latest stored feedback time for direction 4, so the
				// request is tied to the newest reply already held.
				downloader.setFlag(1);
				downloader.setLastTime(helper.queryLastFeedbackTime(4));
				downloader.download(context.getApplicationContext());
				break;
			case FEED_BACK_RECEIVED:
				int ret = msg.arg1;
				String replyMessage = null;
				// event_time starts at the accepted FN and only moves forward. For example, with a
				// stored value of 100 and replies at 90, 120 and 110, only the reply at 120 is
				// picked. Every entity is still inserted.
				long event_time = prefs.getLong(PREFS_FEEDBACK_EVENT_TIME, 0);
				if(ret == 0){
					List<FeedbackEntity> entitys = (List<FeedbackEntity>)msg.obj;
					if(entitys != null){
						for(FeedbackEntity entity : entitys){
							MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context.getApplicationContext());
							
							dbHelper.insertFeedback(entity);
							AppUtils.log(Log.VERBOSE, "TEST", new StringBuilder().append(event_time).append("/").append(replyMessage)
									.append("/").append(entity.time).append("/").append(entity.direction).toString());
							if((entity.direction == 4) && (entity.time >= event_time)){
								replyMessage = entity.content;
								event_time = entity.time;
								AppUtils.log(Log.VERBOSE, "TEST", new StringBuilder().append(event_time).append("/").append(replyMessage)
										.append("/").append(entity.time).toString());
							}
						}
					}
				}
				
				//push reply
				PushCallbackUploader uploader = new PushCallbackUploader(null, 
						new StringBuilder(context.getResources().getString(R.string.ip))
				.append(context.getResources().getString(R.string.callback)).toString());
				uploader.setType("fn");
				uploader.setLastTime(event_time);
				uploader.upload(context);
				
				//通知
				AppUtils.log(Log.VERBOSE, "TEST", new StringBuilder().append(event_time).append("/").append(replyMessage).toString());
				// A notification appears only when a direction-4 reply passed the time check.
				if(replyMessage != null){
					AppUtils.feedbackNotification(context, null, true, false, "您有新的反馈回复", replyMessage, 2);
				}
				break;
			}
		};
	};
	
	/*
	 * 得到通知信息，并更新反馈状态
	 */
	private Handler notificationHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case NOTIFICATION_GET:
				MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context);
				NotifyDownloader downloader = new NotifyDownloader(notificationHandler, 
						new StringBuilder(context.getResources().getString(R.string.ip))
				.append(context.getResources().getString(R.string.notification_get_all_polling)).toString());
				// Since-ids are the highest stored system and other notification ids, so the
				// request is tied to the notifications already held.
				downloader.setSysSinceId(dbHelper.queryMaxSysNotificationId());
				downloader.setMemoSinceId(dbHelper.queryMaxOtherNotificationId());
				downloader.download(context);
				break;
			case NOTIFICATION_RECEIVED:
				int ret = msg.arg1;
				if(ret == 0){
					MemoPlusDBHelper helper = new MemoPlusDBHelper(context);
					List<NotificationEntity> entitys = (List<NotificationEntity>)msg.obj;
					// Only inserts that return an id other than -1 are counted; for example, 5
					// received with 2 returning -1 gives a count of 3.
					int num = 0;//重复不会发出通知
				
					for(NotificationEntity entity : entitys){
						long eid = helper.insertNotification(entity);
						if(-1 != eid){
							num++;
						}
					}
					
					//notify
					if(num != 0){
						String notifyContent = new String("您有"+ num + "条"+"新Memo+通知");
						AppUtils.pollingNotification(context, null, true, false, "收到新Memo+通知", notifyContent, 2);
					}
					// Here the callback is uploaded only on result code 0, which differs from the
					// feedback channel.
					long event_time = prefs.getLong(PREFS_NOTIFICATION_EVENT_TIME, 0);
					//push reply
					PushCallbackUploader uploader = new PushCallbackUploader(null, 
							new StringBuilder(context.getResources().getString(R.string.ip))
					.append(context.getResources().getString(R.string.callback)).toString());
					uploader.setType("sn");
					uploader.setLastTime(event_time);
					uploader.upload(context);
				}
				
				break;
			}
		};
	};
	
	
	/**
	 * The header must hold at least three characters, because the task flag at charAt(2) is
	 * checked first. The channels are checked in the order tasks, feedback, notifications, and
	 * each one posts its own GET independently.
	 */
	public void process(String str){
		JSONObject replyJson;
		String header;
		JSONObject body;
		
		try {
			replyJson = new JSONObject(str);
			header = replyJson.getString("header");
			body = replyJson.getJSONObject("body");
			
			if((header == null) || (body == null)){
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		/*
		 * 处理PUSH消息，启动GET请求
		 */
		if('1' == header.charAt(2)){		//HA3为1表示需要处理任务列表
			// If TN is missing it stays 0, and that is treated as out of date once any positive
			// stamp has been saved.
			long TN = 0;
			try {
				TN = body.getLong("TN");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(this.isOutOfDate(PREFS_TASK_EVENT_TIME, TN)){
				AppUtils.log(Log.INFO, "Push", "Message out of date!");
			} else {
				AppUtils.log(Log.INFO, "Push", "Start task get proc!");
				taskHandler.sendEmptyMessage(TASK_GET);
			}
		}
		if('1' == header.charAt(1)){		//HA2为1表示需要处理反馈列表
			long FN = 0;
			try {
				FN = body.getLong("FN");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(this.isOutOfDate(PREFS_FEEDBACK_EVENT_TIME, FN)){
				AppUtils.log(Log.INFO, "Push", "Message out of date!");
			} else {
				AppUtils.log(Log.INFO, "Push", "Start feedback get proc!");
				feedbackHandler.sendEmptyMessage(FEED_BACK_GET);
			}
		}
		if('1' == header.charAt(0)){		//HA1为1表示需要处理通知列表
			long SN = 0;
			try {
				SN = body.getLong("SN");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(this.isOutOfDate(PREFS_NOTIFICATION_EVENT_TIME, SN)){
				AppUtils.log(Log.INFO, "Push", "Message out of date!");
			} else {
				AppUtils.log(Log.INFO, "Push", "Start notification get proc!");
				notificationHandler.sendEmptyMessage(NOTIFICATION_GET);
			}
		}
	}
	
	/**
	 * Returns true only when the saved stamp is strictly greater; otherwise it saves receivedTime.
	 * For a saved value of 500, a stamp of 400 returns true, 500 returns false, and 600 returns
	 * false and saves 600.
	 */
	private boolean isOutOfDate(String key, long receivedTime){
		long localTime = prefs.getLong(key, 0);
		
		if(localTime > receivedTime){	//receivedTime is out of date
			return true;
		}else{
			prefs.edit().putLong(key, receivedTime).commit();
			return false;
		}
	}
}
