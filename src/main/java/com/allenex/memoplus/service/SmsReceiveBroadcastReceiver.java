/*
 * Fires tasks when an incoming SMS matches their TCM03 trigger. onReceive loads the candidate
 * tasks and packs each one's RECEVIER and KEY_WORD parameters into a single string keyed by task
 * id. It publishes that map as Constants.PHONECONCURRENTHASHMAP and queues the decoded messages
 * for a SmsSenderThread. That thread checks each message against the map. For every task whose
 * address and keywords match, it starts a FireRequestThread, which fills the message into the
 * task's fire CONTENT templates and passes the task to ActionService.
 */
package com.allenex.memoplus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receive SMS
 * <p>Fires the tasks whose TCM03 trigger matches the sender and the key words of a received SMS.</p>
 */
public class SmsReceiveBroadcastReceiver extends BroadcastReceiver {

	private static final String RECEIVE_SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private SmsSenderThread senderThread;
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(RECEIVE_SMS_ACTION)){
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			SmsMessage[] sms = new SmsMessage[pdus.length];
			// Only tasks with status 1, tc_id 22 and trigger id TCM03 are candidates.
			List<TaskEntity> tasks = TaskManager.getTaskManager(context).queryTask("status = 1 AND tc_id = 22 AND status = 1 AND trid = 'TCM03' ");
			ConcurrentHashMap<Integer, String> receiver = new ConcurrentHashMap<Integer, String>();
			for(TaskEntity task : tasks){
				Entity entity = task.getTriggerEntity("TCM03");
				// Tasks without RECEVIER are skipped. For example, "Home(5551234)" and "pay due"
				// become "Home(5551234)48648888pay due", which run() later splits on the same
				// separator. A null KEY_WORD becomes the text "null", which run() treats as no
				// keywords.
				if((String) entity.getParams("RECEVIER")!=null)
				   receiver.put(task.taskId, (String) entity.getParams("RECEVIER")+"48648888"+(String) entity.getParams("KEY_WORD"));
			}
			// The shared map is replaced on every broadcast, so it holds only the tasks found now.
			if(receiver!=null){
				Constants.PHONECONCURRENTHASHMAP = new ConcurrentHashMap<Integer, String>();
				Constants.PHONECONCURRENTHASHMAP.putAll(receiver);
			}
		     // When no task qualifies, the PDUs are neither decoded nor queued.
		     if(Constants.PHONECONCURRENTHASHMAP==null||Constants.PHONECONCURRENTHASHMAP.size()<1)
				 return;
			// Kept for the handler and for FireRequestThread, which use it after onReceive
			// returns.
			this.context= context;
			if(null==senderThread){
				senderThread = new SmsSenderThread();
			}
			ArrayList<SmsMessage> senders = new ArrayList<SmsMessage>();;
			// Each PDU becomes its own SmsMessage. A long SMS that arrives in several PDUs is
			// therefore matched part by part.
			for (int i =0; i<pdus.length; i++) {
				sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				senders.add(sms[i]);
			}
			senderThread.addSenders(senders);
		}
	}
    /**
     * Shows a long toast for message code 100 (SMS-to-Email success) or 101 (failure). Other codes
     * are ignored.
     */
    Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 100:
				 Toast.makeText(context, "短信 -> Email 任务执行成功", Toast.LENGTH_LONG).show();
				break;
			case 101:
				 Toast.makeText(context, "短信 -> Email 任务执行失败", Toast.LENGTH_LONG).show();
			    break;
			}
		}
    	
    };
	

	/**
	 * prepare FireEntity data and
	 * start Fire service
	 */
	class FireRequestThread extends Thread implements Runnable {

		private int taskId;
		private String content;
		private String sender;
		private String time;
	    /**
	     * Carries one message's data for one matched task.
	     */
	    public FireRequestThread(String content, int taskId,String sender ,String time) { 
	    	this.content = content;
	    	this.taskId = taskId;
	    	this.sender = sender;
	    	this.time = time;
	     } 
	    @Override
		public void run() {
			// Reloads the task by id. If it no longer exists, nothing is fired.
			TaskManager tm = TaskManager.getTaskManager(context);
			List<TaskEntity> found = tm.queryTask("_id = "+taskId);
			TaskEntity task = (found != null && !found.isEmpty()) ? found.get(0) : null;
			if (task!= null) {
				prepareFireContent(task,content,sender,time);
				ArrayList<TaskEntity> tasks = new ArrayList<TaskEntity>();
				tasks.add(task);
				// ActionService receives a one-element list under the TASK_LIST extra.
				Intent intent = new Intent(context, ActionService.class);
				intent.putExtra("TASK_LIST", tasks);
				context.startService(intent);
			}
		}
	}
	
	/**
	 * prepare FireEntity data
	 * @param task
	 * @param content
	 * @param sender
	 * @param time
	 */
	private void prepareFireContent(TaskEntity task ,String content,String sender,String time) {
		// Every fire that has a CONTENT template gets its own copy with all occurrences of the
		// three placeholders replaced. For example, "From (>sender<): (>content<)" with sender
		// 5551234 and body "hi" becomes "From 5551234: hi". Fires without CONTENT are not
		// prepared.
		Map<String, Object> params = new HashMap<String, Object>();
		for (Entity fire : task.fireList) {
			AppUtils.log(Log.VERBOSE,"TEST", "Content:"+(String) fire.getParams("CONTENT"));
			String pContent = (String) fire.getParams("CONTENT");
			if (pContent != null) {
				if (pContent.contains("(>content<)")) {
					pContent = pContent.replace("(>content<)", content);
				}
				if (pContent.contains("(>sender<)")) {
					pContent = pContent.replace("(>sender<)", sender);
				}
				if (pContent.contains("(>time<)")) {
					pContent = pContent.replace("(>time<)", time);
				}
				params.put("CONTENT", pContent);
				fire.prepare(params);
			}
		}
	}
	/**
	 * A single consumer thread that drains queued messages in arrival order.
	 */
	class SmsSenderThread extends Thread implements Runnable{
		private BlockingQueue<SmsMessage> queue;
		private  AtomicBoolean RUN = new  AtomicBoolean(true);
		private ConcurrentHashMap<Integer, String> phoneConcurrentHashMap;
	    public SmsSenderThread() { 
	    	// Copies the map reference once. A map that onReceive assigns later is not seen by
	    	// this thread.
	    	phoneConcurrentHashMap =  Constants.PHONECONCURRENTHASHMAP;
	     } 
	    
		/**
		 * The first call creates the queue and starts the thread. Later calls only append.
		 */
		public void addSenders(ArrayList<SmsMessage> senders){
			if(queue == null){
				queue = new LinkedBlockingQueue<SmsMessage>();
				queue.addAll(senders);
				this.start();
			}else{
				queue.addAll(senders);
			}
		}
		@Override
		public void run() {
			while(RUN.get()){
				try {
					// Blocks until a message is queued.
					SmsMessage message = queue.take();
					String sender = message.getOriginatingAddress();
					String body = message.getDisplayMessageBody();
					long timestampmillis = message.getTimestampMillis();
					if(phoneConcurrentHashMap==null||phoneConcurrentHashMap.size()<1)
						continue;
					for(Integer id :phoneConcurrentHashMap.keySet()){
						String rv = phoneConcurrentHashMap.get(id);
						String[] values = rv.split("48648888");
						String address = values[0];
						// With no separator or no text after it, the task has no keyword
						// condition.
						String str=values.length>1?values[1]:null;
						String[] key =null;
						if(str==null||"".equals(str)||"null".equals(str)){
							key = null;
						}else{
						     // Keywords are separated by spaces, and every one of them must appear
						     // in the body.
						     key = str.split(" ");
						}
						// "Home(5551234)" is reduced to "5551234", the text between the first "("
						// and the first ")".
						if(address.contains("(")&&address.contains(")")){
							address = address.substring(address.indexOf("(")+1, address.indexOf(")"));
						}
						// The sender must contain the configured address and share its last four
						// characters. A string shorter than four characters is compared whole.
						if(!(sender.contains(address)&&sender.substring(Math.max(0, sender.length()-4)).equals(address.substring(Math.max(0, address.length()-4))))){
							continue;
						}
						//判断是否包含关键字
						boolean send = true;
						if(key!=null){
						    for(int i=0;i<key.length;i++){
						         // A case-sensitive substring test. One missing keyword is enough
						         // to cancel this task for this message.
						         if(!body.contains(key[i])){ 
						        	 send=false;
						         }
						    }
						}
						if(send){
							//提交线程 解析fire，执行
							new FireRequestThread(body, id, address, AppUtils.getTime(timestampmillis)).start();
						}
						}
					}catch (InterruptedException e) {
					e.printStackTrace();
					queue = null;
				}
			}
		}
	}
}
