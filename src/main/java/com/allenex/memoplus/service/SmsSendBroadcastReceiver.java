/*
 * Sends one task's SMS text to a list of numbers, one number at a time, and reports the result.
 * SMS_MULTI_SEND_ACTION takes the numbers and text from the intent. When "addrs" is absent, it
 * takes them from the row saved earlier for TASKID. It then queues the work on a single background
 * thread. For each message part, that thread sets a shared status to HOLD, sends the part with
 * AppUtils.sendMessage and waits until a SENT_SMS_ACTION broadcast overwrites the status with a
 * result code. Result 5 saves the remaining numbers for a retry one hour later. At the end, an
 * optional notification summarises the sent, failed and delayed numbers.
 */
package com.allenex.memoplus.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.gsm.SmsManager;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.LogDataEntity;
import com.allenex.memoplus.entity.data.SmsEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meme+ Sms SendBroadCastReceiver
 * <p>Handles two intents:<br>
 * <ul><li>{@value #SENT_SMS_ACTION} reports the result of a single sent SMS</li>
 * <li>{@value #SMS_MULTI_SEND_ACTION} sends the SMS of a task to all of its addresses</li></ul>
 */
public class SmsSendBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Differs from every code the sent-result branch stores, so the wait loop can tell "no result
	 * yet" from any real result.
	 */
	private static final int SMS_SEND_STATUS_HOLD = 100; 
	public static final String SENT_SMS_ACTION = "com.allenex.memoplus.service.SENT_SMS_ACTION";
	public static final String SMS_MULTI_SEND_ACTION = "com.allenex.memoplus.service.SMS_MULTI_SEND_ACTION";
	/**
	 * Static so that the receiver handling the sent result and the thread doing the sending share
	 * one value.
	 */
	private static AtomicInteger SMS_SEND_STATUS = new AtomicInteger(0);
	/** Runs one task's sending at a time, so a result is read only by the send it belongs to. */
	private static final ExecutorService SMS_SENDER = Executors.newSingleThreadExecutor();
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(SENT_SMS_ACTION)){
			// The result code set for this sent broadcast is reduced to the few values the send
			// loop checks. NO_SERVICE and unknown codes both become GENERIC_FAILURE.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				SMS_SEND_STATUS.set(Activity.RESULT_OK);
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				SMS_SEND_STATUS.set(SmsManager.RESULT_ERROR_RADIO_OFF);
			    break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				SMS_SEND_STATUS.set(SmsManager.RESULT_ERROR_NULL_PDU);
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:// fails the number like a generic failure
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				SMS_SEND_STATUS.set(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
				break;
			case 5:// sending limit exceeded
				SMS_SEND_STATUS.set(5);
				break;
			default:// any other code fails the number like a generic failure
				SMS_SEND_STATUS.set(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
				break;
			}
		}else if(intent.getAction().equals(SMS_MULTI_SEND_ACTION)){
			// Defaults to -1 when the intent has no TASKID.
			int taskId = intent.getIntExtra("TASKID", -1); 
			  SmsManager smsManager = SmsManager.getDefault();
			  final long date = System.currentTimeMillis();
			  String content;
			  String taskname;
			  ArrayList<String> nums ;
			  final ArrayList<String> msgList;
			  nums=intent.getStringArrayListExtra("addrs");
			  MemoPlusDBHelper helper = new MemoPlusDBHelper(context);
			  // With no "addrs" extra, this is a retry. The saved row's addrs holds JSON such as
			  // {"addrs":["Home(5551234)","5559876"]}. If there is no row nothing is sent, and a
			  // JSON error logs code 44 and returns.
			  if(nums==null){
				  SmsEntity entity = helper.querySmsTemp(taskId);
				  if(entity!=null){
					  try {
						JSONArray jsonArray = new JSONObject(entity.getAddrs()).getJSONArray("addrs");
						nums = new ArrayList<String>();
						int count = jsonArray.length();
						for(int i=0;i<count;i++)
						nums.add(jsonArray.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
						LogDataEntity.getInstance().setJsonException(44);
						return;
					}
					  content = entity.getBody();
					  taskname = entity.getTaskName();
				  }else{
					  return;
				  }
			  }else{
				  
				  	taskname = intent.getStringExtra("TASKNAME");
					content = intent.getStringExtra("content");
			  }
			  // Splits the text into parts that each fit one SMS. Every part is sent to every
			  // number.
			  msgList = smsManager.divideMessage(content);
			  final ArrayList<String> numbers = nums;
			  final String finalContent = content;
			  final String finalTaskName = taskname;
			  // numbers is consumed from the front. A number is removed after it succeeds or
			  // fails, and left in place when the sending limit stops the run.
			  SMS_SENDER.execute(new Runnable() {
				  ArrayList<String> successNumbers= new ArrayList<String>();
				  ArrayList<String> failNumbers = new ArrayList<String>();
				@Override
				public void run() {
					 SMS_SEND_STATUS.set(1);
					 outer: while(numbers.size()>0){//每发一条短信阻塞线程直到短信发送结束
						 // "Home(5551234)" is reduced to "5551234" before sending.
						 String number = numbers.get(0);
							if(number.contains("(")&&number.contains(")")){
								 number = number.substring(number.indexOf("(")+1, number.indexOf(")"));
							}
							// A number with an unmatched parenthesis is marked as failed and
							// skipped.
							if(number.contains("(")||number.contains(")")){
								failNumbers.add(numbers.get(0));
								numbers.remove(0);
								continue outer;
							}
						  for(String msg :msgList){
							  // HOLD means no result yet. Each part waits, polling every 10 ms,
							  // until a sent-result broadcast overwrites it. Any result code
							  // ends the wait.
							  SMS_SEND_STATUS.set(SMS_SEND_STATUS_HOLD);  
								AppUtils.sendMessage(context, number, msg, date);
								while(SMS_SEND_STATUS.get()==SMS_SEND_STATUS_HOLD){
									AppUtils.sleep(10);
								}
							  // sending limit reached: the remaining numbers are retried in an hour
							  if(SMS_SEND_STATUS.get()==5){
								  // The saved list still includes the current number, because it
								  // was not removed. The row is keyed by taskId with a time one
								  // hour ahead, and that time and taskId are passed to
								  // startSmsSendAlarm. Leaving the outer loop keeps these numbers
								  // in numbers, where the summary reports them as delayed.
								  HashMap<String, Object> m = new HashMap<String, Object>();
								  m.put("addrs", numbers);
								  SmsEntity entity = new SmsEntity();
								  entity.setId(taskId);
								  entity.setAddrs(AppUtils.formatJson(m).toString());
								  entity.setBody(finalContent);
								  entity.setTime(System.currentTimeMillis()+AlarmManager.INTERVAL_HOUR);
								  entity.setTaskName(finalTaskName);
								  MemoPlusDBHelper helper = new MemoPlusDBHelper(context);
								  helper.insertSmsTemp(entity);
								  helper.updateSmsTemp(entity);
								  NotificationService.startSmsSendAlarm(context, entity.getTime(), taskId);
								  break outer;
								
							  }
							  // A hard failure marks only the current number as failed and moves
							  // on to the next number.
							  if(SMS_SEND_STATUS.get()==SmsManager.RESULT_ERROR_GENERIC_FAILURE||SMS_SEND_STATUS.get()==SmsManager.RESULT_ERROR_RADIO_OFF||SMS_SEND_STATUS.get()==SmsManager.RESULT_ERROR_NULL_PDU){
								  failNumbers.add(numbers.get(0));
								  numbers.remove(0);
								  continue outer;
							  }
						 }
								// Reached only when no part of this number hit a failure code or
								// the limit. The full text, not its parts, is then recorded once
								// in the sent box.
								ContentValues values = new ContentValues();
								values.put("date", date);
								values.put("read", 0);
								values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT); 
								values.put("address", number);
								values.put("body", finalContent);
								context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
								successNumbers.add(numbers.get(0));
								numbers.remove(0);
					 }
					 // The summary is shown unless task_notify has been turned off. It is on when
					 // the preference is missing.
					 if(context.getSharedPreferences("memoplus", Context.MODE_PRIVATE).getBoolean("task_notify", true)){
						 //send notification
						 Calendar c = Calendar.getInstance();
						 StringBuilder detial = new StringBuilder();
						 if(successNumbers.size()>0){
							 detial.append("<BR>已成功发送短信至以下"+successNumbers.size()+"位联系人：<BR>");
							 for(String num : successNumbers){
								  detial.append(num+"<BR>");
							  }
							 
						 }
						 if(failNumbers.size()>0){
							 detial.append("<BR>发送失败：<BR>");
							 for(String num : failNumbers){
								 detial.append(num+"<BR>");
							 }
						 }
						 // This list is non-empty only after the sending limit ended the run.
						 if(numbers.size()>0){
							 detial.append("<BR>以下短信将延迟发送：<BR>");
							 for(String num : numbers){
								 detial.append(num+"<BR>");
							 }
						 }
					  // The title names the task. The body gives the finish time and the non-zero
					  // counts, then the detail lists, with lines separated by <BR>.
					  AppUtils.sysNotification(context, null, true, false, "任务"+finalTaskName+"已完成","任务"+finalTaskName+"，于"+AppUtils.getTime(c.getTime().getTime())+"完成<BR>"+
					  (successNumbers.size()>0?"<BR>发送成功数："+successNumbers.size(): "")+
					  (failNumbers.size()>0?"<BR>发送失败数："+failNumbers.size(): "")+
					  (numbers.size()>0?"<BR>需延迟发送数："+numbers.size()+"条<BR>": "")+
					  detial.toString(), 0);
					 }
				}
			  });
		}
	}
}
