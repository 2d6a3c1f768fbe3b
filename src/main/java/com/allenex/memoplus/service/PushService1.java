/*
 * Keeps one RabbitMQ consumer connection alive as an Android started service, driven by intents,
 * alarms and a main-thread Handler state machine. Start intents supply the push account; the
 * handler moves serviceStatus through IDLE, CONNECTING, CONNECTED, DISCONNECTING and PENDING, and
 * connect() is reached only from a MESSAGE_CONNECT received while IDLE. ConnectThread builds the
 * connection, channel, queue, binding and consumer in that order, recording progress in step so a
 * retry skips finished stages, then starts ConsumerThread to pass each message body to
 * MessageProcesser. Failures post MESSAGE_RECONNECT, which sets an alarm with a doubling delay;
 * the alarm comes back as MESSAGE_RECONNECTED and returns to IDLE for another connect. The
 * connectivity receiver, the shutdown listener and consumer errors all lead into
 * MESSAGE_DISCONNECT.
 */
package com.allenex.memoplus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

public class PushService1 extends Service {

	public static final int INIT_START = 0;
	public static final int INIT_CONNECTION = 10000;
	public static final int INIT_CHANNEL = 20000;
	public static final int INIT_QUEUE = 40000;
	public static final int INIT_QUEUE_BIND = 50000;
	public static final int INIT_CONSUMER = 60000;
	public static final int INIT_END = Integer.MAX_VALUE;
	/**
	 * Static, so it outlives a service instance; each stage runs only while step is below its
	 * threshold. Example: a failed queue declare resets step to INIT_CONNECTION, so the next
	 * ConnectThread reuses the connection but creates a new channel.
	 */
	private static int step = INIT_START;// 连接建立进度

	/** 配置存储相关 **/
	public static final String PREF_STARTED = "push_service_started";
	public static final String PREF_DEVICE_ID = "device_id";
	public static final String PREF_RECONNECT = "reconnect_interval";

	/** 推送服务状态 **/
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_CONNECTED = 2;
	public static final int STATUS_DISCONNECTING = 3;
	public static final int STATUS_PENDING = 4;
	/**
	 * Assigned only inside the handler, so every transition is serialized on the handler's thread;
	 * other code only reads it.
	 */
	public static int serviceStatus = STATUS_IDLE;

	/** 服务器断开原因 **/
	public static final String CLOSE_REASON_SERVER_FORCE = "SERVER_FORCED_CLOSE";
	public static final String CLOSE_REASON_CLIENT_FORCE = "CLIENT_FORCED_CLOSE";
	public static final String CLOSE_REASON_EXCEPTION = "EXCEPTION";
	public static final String CLOSE_REASON_UNKNOWN = "UNKNOWN";

	/**************** Rabbit MQ参数 *****************/
	/** 心跳间隔 **/
	private static final int HEARTBEAT_INTERVAL = 180;
	/** 保活间隔 **/
	private static final int KEEP_ALIVE_INTERVAL = 60000;
	/** 重连间隔 **/
	private static final int RECONNECT_INTERVAL = 15000;
	/** 最大重连间隔 **/
	private static final int MAX_RECONNECT_INTERVAL = 3840000;
	/** 重连接超时 **/
	private static final int CONNCTION_TIME_OUT = 15000;

	private static final String LOG_TAG = "Push";

	/** 服务行为 **/
	private static final String ACTION_START = "START";
	private static final String ACTION_STOP = "STOP";
	private static final String ACTION_KEEPALIVE = "KEEP_ALIVE";
	private static final String ACTION_RECONNECT = "RECONNECT";

	/** 连接消息 **/
	private static final int MESSAGE_CONNECT = 0;
	private static final int MESSAGE_DISCONNECT = 1;
	/**
	 * RECONNECT asks for a delayed retry to be scheduled, while RECONNECTED (84) means the retry
	 * alarm has fired and a connect should start now.
	 */
	private static final int MESSAGE_RECONNECT = 2;
	private static final int MESSAGE_CONNECTED = 3;
	private static final int MESSAGE_DISCONNECTED = 4;
	private static final int MESSAGE_RECONNECTED = 5;

	private SharedPreferences prefs;// 配置数据
	private MessageProcesser processor; // 消息处理器

	/** Rabbit MQ **/
	private ConnectionFactory factory; // 连接工厂
	private Connection connection; // 连接
	private Channel channel; // 通道
	private QueueingConsumer consumer;// 消息消费者
	private PushAccountEntity pushAccountEntity;// 推送账户信息

	private boolean isBroadcastRegistered = false;// 广播注册是否完成
	/**
	 * ConnectThread holds this for its whole build and the close thread takes it too, so a close
	 * never runs against a half-built connection.
	 */
	private final Object connectionLock = new Object();// 连接建立与关闭互斥

	/**
	 * 网络状态变化广播
	 */
	private BroadcastReceiver connectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any connectivity broadcast, including one reporting that the network is back, drops
			// the current connection; the DISCONNECTED handling then schedules a reconnect.
			handler.sendEmptyMessage(MESSAGE_DISCONNECT); // 关闭连接
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The account travels in the extras under the key "rabbit_info" as a serializable
	 * PushAccountEntity.
	 */
	public static void actionStart(Context context, Bundle extra) {
		Intent intent = new Intent(context, PushService1.class);
		intent.setAction(ACTION_START);
		if (extra != null) {
			intent.putExtras(extra);
		}
		AppUtils.log(Log.VERBOSE, LOG_TAG, "Start service!");
		context.startService(intent);
	}

	public static void actionStop(Context context) {
		Intent intent = new Intent(context, PushService1.class);
		intent.setAction(ACTION_STOP);
		AppUtils.log(Log.VERBOSE, LOG_TAG, "Stop service!");
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Holds the device id and the current reconnect interval, which is shared across retries
		// and reset after a successful connect.
		prefs = getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		processor = new MessageProcesser(this);

		factory = new ConnectionFactory();
		factory.setHost(getString(com.allenex.memoplus.R.string.push_host));
		factory.setRequestedHeartbeat(HEARTBEAT_INTERVAL);
		factory.setConnectionTimeout(CONNCTION_TIME_OUT);
		factory.setAutomaticRecoveryEnabled(false);// reconnects are this service's own (amqp-client 4 recovers by default)

		// Restores the last stored account and clears alarms left by an earlier instance, then
		// re-arms the keep-alive alarm so it is registered exactly once here.
		handleCrashedService();
		startKeepAlives();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		AppUtils.log(Log.VERBOSE, LOG_TAG, "Received action message!");

		// Each action is tested by its own if, but an action string matches at most one of them.
		if (null == intent || null == intent.getAction()) {
			return;
		}

		if (intent.getAction().equals(ACTION_STOP)) {
			AppUtils.log(Log.VERBOSE, LOG_TAG, "Received action stop message!");
			stop();
		}

		if (intent.getAction().equals(ACTION_RECONNECT)) {
			AppUtils.log(Log.INFO, LOG_TAG, "Received reconnect message!");
			handler.sendEmptyMessage(MESSAGE_RECONNECTED);
		}

		if (intent.getAction().equals(ACTION_START)) {
			AppUtils.log(Log.VERBOSE, LOG_TAG, "Received action start message!");

			PushAccountEntity argument = null;
			Bundle extra = intent.getExtras();
			if (null != extra)
				argument = (PushAccountEntity) extra.getSerializable("rabbit_info");
			// Without an account in the extras, the one restored in onCreate or stored earlier
			// stays in use.
			if (null != argument) {
				AppUtils.log(Log.VERBOSE, LOG_TAG, "Set account:" + argument.rabbitId + "/"
						+ argument.vhost);
				pushAccountEntity = argument;
			}
			// 如果队列名为"anymous_sys_msg"，则添加设备号作为群发用户
			if ("anymous_sys_msg".equals(pushAccountEntity.queue)) {
				pushAccountEntity.queue += prefs.getString(PREF_DEVICE_ID, "");
			}
			start();
		}

		if (intent.getAction().equals(ACTION_KEEPALIVE)) {
			AppUtils.log(Log.VERBOSE, LOG_TAG, "Received action keep alive message!");
			// Keep-alive only restarts a fully idle service; a PENDING service waits for its retry
			// alarm and other states are left alone.
			if (serviceStatus == STATUS_IDLE) {
				handler.sendEmptyMessage(MESSAGE_CONNECT);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The account is stored before stop() so the next instance can restore it in
		// handleCrashedService().
		pushAccountEntity.store(this);
		stop();
		super.onDestroy();
	}

	private void handleCrashedService() {
		AppUtils.log(Log.INFO, LOG_TAG, "Handle crashed service!");

		// 恢复账户信息
		pushAccountEntity = new PushAccountEntity();
		pushAccountEntity.restore(this);
		AppUtils.log(Log.VERBOSE, LOG_TAG, "Restore account:" + pushAccountEntity.rabbitId
				+ "/" + pushAccountEntity.vhost);

		stopKeepAlives();
		stopReconnect();
	}

	/**
	 * Copies the account credentials into the shared factory before the thread reads them; a null
	 * account throws here and is turned into a scheduled retry, moving the status from CONNECTING
	 * to PENDING.
	 */
	private synchronized void connect() {
		AppUtils.log(Log.INFO, LOG_TAG, "Connection configuration started!");
		try {
			factory.setVirtualHost(pushAccountEntity.vhost);
			factory.setUsername(pushAccountEntity.rabbitId);
			factory.setPassword(pushAccountEntity.rabbitToken);
		} catch (NullPointerException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MESSAGE_RECONNECT);
			return;
		}
		ConnectThread connectThread = new ConnectThread();
		connectThread.start();
	}

	/**
	 * Closing can block on the network, so it runs on its own thread; MESSAGE_DISCONNECTED is
	 * posted even when close threw, so the state machine always leaves DISCONNECTING.
	 */
	private synchronized void disconnect() {
		// 使用新线程关闭连接，避免阻塞主线程
		new Thread() {
			@Override
			public void run() {
				synchronized (connectionLock) {
					try {
						if (null != connection && connection.isOpen()) {
							connection.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					connection = null;
				}
				// 当前状态为断开连接
				handler.sendEmptyMessage(MESSAGE_DISCONNECTED);
			}
		}.start();
		AppUtils.log(Log.INFO, LOG_TAG, "Restore connection!");
	}

	private synchronized void start() {
		// The flag prevents double registration and also marks the service as running, which the
		// DISCONNECTED handler checks before reconnecting.
		if (!isBroadcastRegistered) {
			registerReceiver(connectivityChanged, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
			isBroadcastRegistered = true;
		}
		startKeepAlives();
		handler.sendEmptyMessage(MESSAGE_CONNECT);
	}

	private synchronized void stop() {
		// The receiver is unregistered before the disconnect is posted, so the later DISCONNECTED
		// message finds the flag false and schedules no retry.
		if (isBroadcastRegistered) {
			unregisterReceiver(connectivityChanged);
			isBroadcastRegistered = false;
		}
		stopKeepAlives();
		stopReconnect();
		handler.sendEmptyMessage(MESSAGE_DISCONNECT);
	}

	/**
	 * 安排重连
	 */
	private void scheduleReconnect() {
		// The stored interval is doubled before use, so the first retry waits 30000 ms, then 60000
		// and so on; after eight doublings it reaches 3840000 (15000 × 256) and stays there until
		// a successful connect resets it.
		long interval = prefs.getLong(PREF_RECONNECT, RECONNECT_INTERVAL);
		long time = System.currentTimeMillis();
		AppUtils.log(Log.VERBOSE, LOG_TAG, "Rescheduling connection:/" + interval);

		// 当前重连接时间未超过最大重连接时间
		if (interval < MAX_RECONNECT_INTERVAL) {
			interval = Math.min(2 * interval, MAX_RECONNECT_INTERVAL);
			prefs.edit().putLong(PREF_RECONNECT, interval).commit();
		}
		AppUtils.log(Log.INFO, LOG_TAG, "Rescheduling connection in " + interval + "ms.");

		Intent i = new Intent();
		i.setClass(this, PushService1.class);
		i.setAction(ACTION_RECONNECT);
		// Same component, action and request code as in stopReconnect(), so both refer to one
		// PendingIntent and the cancel there matches this alarm; setting it again replaces the
		// earlier alarm.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC does not wake the device, so the retry may run later than the computed time if the
		// device sleeps.
		alarmMgr.set(AlarmManager.RTC, time + interval, pi);
	}

	private void stopReconnect() {
		Intent i = new Intent();
		i.setClass(this, PushService1.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * 启动保持连接
	 */
	private void startKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, PushService1.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// First fires one minute from now, then every minute; calling this again with the same
		// PendingIntent replaces the earlier schedule rather than adding one.
		alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
				+ KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
	}

	/**
	 * 停止保持连接
	 */
	private void stopKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, PushService1.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Every stage failure posts MESSAGE_RECONNECT and returns without MESSAGE_CONNECTED, leaving
	 * the status to move from CONNECTING to PENDING.
	 */
	private class ConnectThread extends Thread implements Runnable {
		@Override
		public void run() {
			synchronized (connectionLock) {
			AppUtils.log(Log.INFO, LOG_TAG, "Connecting to push server...");
			if (step < INIT_CONNECTION) {
				try {
					connection = factory.newConnection();
					// Lets the shutdown listener classify later closes of this connection and feed
					// them back into the handler.
					connection.addShutdownListener(shutdownListener);
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Create connection failed!");
					handler.sendEmptyMessage(MESSAGE_RECONNECT);
					return;
				}
				step = INIT_CONNECTION;
				AppUtils.log(Log.INFO, LOG_TAG, "Create connection succeed!");
			} else {
				AppUtils.log(Log.INFO, LOG_TAG, "Reconnect connection already created!");
			}

			if (step < INIT_CHANNEL) {
				try {
					channel = connection.createChannel();
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Create channel failed!");
					handler.sendEmptyMessage(MESSAGE_RECONNECT);
					return;
				}
				step = INIT_CHANNEL;
				AppUtils.log(Log.INFO, LOG_TAG, "Create channel succeed!");
			} else {
				AppUtils.log(Log.INFO, LOG_TAG, "Reconnect channel already created!");
			}

			if (step < INIT_QUEUE) {// 连接没有经历队列声明
				try {
					// 声明非持久、非排他、自动删除的队列
					channel.queueDeclare(pushAccountEntity.queue, false, false, true, null);
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Queue declare failed!");
					step = INIT_CONNECTION;// 通道已被关闭，需重建
					handler.sendEmptyMessage(MESSAGE_RECONNECT);
					return;
				}
				step = INIT_QUEUE;
				AppUtils.log(Log.INFO, LOG_TAG, "Queue declare succeed!");
			} else {
				AppUtils.log(Log.INFO, LOG_TAG, "Reconnect queue already declared!");
			}

			if (step < INIT_QUEUE_BIND) {
				try {
					channel.queueBind(pushAccountEntity.queue, pushAccountEntity.exchange,
							pushAccountEntity.routingKey);
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Queue bind failed!");
					step = INIT_CONNECTION;// 通道已被关闭，需重建
					handler.sendEmptyMessage(MESSAGE_RECONNECT);
					return;
				}
				step = INIT_QUEUE_BIND;
				AppUtils.log(Log.INFO, LOG_TAG, "Queue bind succeed!");
			} else {
				AppUtils.log(Log.INFO, LOG_TAG, "Reconnect queue already binded!");
			}

			if (step < INIT_CONSUMER) {
				// A fresh consumer is created each time; step jumps straight to INIT_END
				// afterwards, so this stage runs on every attempt that reaches it.
				consumer = new QueueingConsumer(channel);
				try {
					// Auto-acknowledge is on, so a message is acked when delivered and is not
					// redelivered if processing later fails.
					channel.basicConsume(pushAccountEntity.queue, true, consumer);
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Start consumer failed!");
					step = INIT_CONNECTION;// 通道已被关闭，需重建
					handler.sendEmptyMessage(MESSAGE_RECONNECT);
					return;
				}
				AppUtils.log(Log.INFO, LOG_TAG, "Start consumer succeed!");
			}

			// A retry alarm set earlier is cancelled now that the connection is up.
			stopReconnect();
			step = INIT_END;
			AppUtils.log(Log.INFO, LOG_TAG, "Connection established!");
			// Resets the backoff so the next failure starts again from a 30000 ms retry.
			prefs.edit().putLong(PREF_RECONNECT, RECONNECT_INTERVAL).commit();
			pushAccountEntity.store(getApplicationContext());// 保存最新状态

			// 启动消费者线程
			ConsumerThread consumerThread = new ConsumerThread();
			consumerThread.start();

			// 当前状态为成功连接
			handler.sendEmptyMessage(MESSAGE_CONNECTED);
			}
		}
	}

	/**
	 * 接收并处理消息
	 */
	private class ConsumerThread extends Thread implements Runnable {
		/**
		 * Cleared by terminate(); the loop also ends on the first delivery exception.
		 */
		private boolean isRunning = true; // 是否正在运行

		public void terminate() {
			isRunning = false;
		}

		@Override
		public void run() {
			while (isRunning) {
				AppUtils.log(Log.INFO, LOG_TAG, "Waiting for messages...");
				try {
					// Blocks until a message arrives; when the channel or connection shuts down it
					// throws, which ends this thread and posts a disconnect.
					QueueingConsumer.Delivery delivery = consumer.nextDelivery();
					// The body bytes are decoded with the platform default charset.
					String message = new String(delivery.getBody());
					AppUtils.log(Log.INFO, LOG_TAG, "Get push message: " + message);
					if (null != processor) {
						processor.process(message);// 派发并处理消息
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Consuming exception!");
					// 服务器推送异常状态，关闭连接
					handler.sendEmptyMessage(MESSAGE_DISCONNECT);
					break;
				}
			}
		}
	}

	/**
	 * Runs on the client library's thread and classifies the close by substrings of the signal
	 * message: "connection.close" with "error" is a server close, with "shutdown" a client close,
	 * otherwise unknown; anything else counts as an exception.
	 */
	private ShutdownListener shutdownListener = new ShutdownListener() {
		@Override
		public void shutdownCompleted(ShutdownSignalException cause) {
			AppUtils.log(Log.INFO, LOG_TAG, cause.getMessage() + "/" + cause.getCause()
					+ "/" + cause.getReason());
			String reason = cause.getMessage();
			StringBuilder sb = new StringBuilder();
			if (reason.contains("connection.close")) {
				if (reason.contains("error")) {
					sb.append(CLOSE_REASON_SERVER_FORCE);
				} else if (reason.contains("shutdown")) {
					sb.append(CLOSE_REASON_CLIENT_FORCE);
				} else {
					sb.append(CLOSE_REASON_UNKNOWN);
				}
			} else {
				sb.append(CLOSE_REASON_EXCEPTION);
			}
			AppUtils.log(Log.INFO, LOG_TAG, "Shutdown reasong:" + sb.toString() + "/"
					+ CLOSE_REASON_SERVER_FORCE.equals(sb.toString()));

			if (CLOSE_REASON_SERVER_FORCE.equals(sb.toString())) {
				// 服务器主动关闭连接，在队列名后追加设备号
				pushAccountEntity = new PushAccountEntity();
				pushAccountEntity.restore(getApplicationContext());

				String deviceId = prefs.getString(PREF_DEVICE_ID, "");
				if (null == pushAccountEntity.queue || !pushAccountEntity.queue.endsWith(deviceId)) {
					pushAccountEntity.queue += deviceId;
				}

				pushAccountEntity.store(getApplicationContext());

				handler.sendEmptyMessage(MESSAGE_DISCONNECT);
			} else if (CLOSE_REASON_EXCEPTION.equals(sb.toString())
					|| CLOSE_REASON_UNKNOWN.equals(sb.toString())) {
				// 因为某些原因，暂时关闭连接
				handler.sendEmptyMessage(MESSAGE_DISCONNECT);
			}
		}
	};

	/**
	 * Constructed on the service's main thread, so every message below is handled there one at a
	 * time.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_CONNECT:
				if (STATUS_IDLE == serviceStatus) {
					serviceStatus = STATUS_CONNECTING;
					connect();
				} else {
					AppUtils.log(Log.VERBOSE, LOG_TAG, "Ignored connect message, current state:"
							+ serviceStatus);
				}
				break;

			case MESSAGE_DISCONNECT:
				// From CONNECTING, CONNECTED or PENDING this starts a close; repeated disconnect
				// requests are dropped while one is in progress.
				if (STATUS_IDLE != serviceStatus && STATUS_DISCONNECTING != serviceStatus) {
					serviceStatus = STATUS_DISCONNECTING;
					disconnect();
				} else {
					AppUtils.log(Log.VERBOSE, LOG_TAG,
							"Ignored disconnect message, current state:" + serviceStatus);
				}
				break;

			case MESSAGE_RECONNECT:
				// Only the first failure schedules an alarm; further failures while PENDING are
				// dropped until the alarm fires.
				if (STATUS_PENDING != serviceStatus) {
					serviceStatus = STATUS_PENDING;
					scheduleReconnect();
				} else {
					AppUtils.log(Log.VERBOSE, LOG_TAG,
							"Ignored reconnect message, current state:" + serviceStatus);
				}
				break;

			case MESSAGE_CONNECTED:
				// A connect finishing after a disconnect has begun leaves the status at
				// DISCONNECTING so the close completes.
				if (STATUS_CONNECTED != serviceStatus && STATUS_DISCONNECTING != serviceStatus) {
					serviceStatus = STATUS_CONNECTED;
				} else {
					AppUtils.log(Log.VERBOSE, LOG_TAG,
							"Connect duplicated connection, current state:"
									+ serviceStatus);
				}
				break;

			case MESSAGE_DISCONNECTED:
				// A late DISCONNECTED arriving while already idle triggers a fresh connect
				// attempt.
				if (STATUS_IDLE == serviceStatus) {
					sendEmptyMessage(MESSAGE_CONNECT);
				} else if (STATUS_DISCONNECTING == serviceStatus) {
					serviceStatus = STATUS_IDLE;
					// Resetting step makes the next ConnectThread rebuild every stage from a new
					// connection.
					step = INIT_START;// 恢复接收状态
					if (isBroadcastRegistered)// stop() unregisters it: no reconnect after an explicit stop
						sendEmptyMessage(MESSAGE_RECONNECT);
				} else {
					AppUtils.log(Log.VERBOSE, LOG_TAG,
							"Disonnect duplicated connection, current state:"
									+ serviceStatus);
				}
				break;

			case MESSAGE_RECONNECTED:
				// Only a service waiting on its retry alarm goes back to IDLE and connects; the
				// alarm firing in any other state is ignored.
				if (STATUS_PENDING == serviceStatus) {
					serviceStatus = STATUS_IDLE;
					handler.sendEmptyMessage(MESSAGE_CONNECT);
				} else {
					AppUtils.log(Log.VERBOSE, LOG_TAG,
							"Ignored reconnected message, current state:" + serviceStatus);
				}
				break;
			}
		}
	};

	/**
	 * Returns one of the STATUS_ constants, read by other code without synchronization.
	 */
	public static int getStatus() {
		return serviceStatus;
	}
}
