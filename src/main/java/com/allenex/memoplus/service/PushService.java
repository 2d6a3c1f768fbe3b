package com.allenex.memoplus.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.allenex.memoplus.ui.activity.MainActivity;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import org.json.JSONObject;

public class PushService extends Service {

	// this is the log tag
	private static final String LOG_TAG = "Push";

	// the address of the push broker
	private static final String MQTT_HOST = "203.0.113.10";

	// 180 seconds, heartbeat interval requested from the broker
	private static final int HEARTBEAT_INTERVAL = 180;

	// limit time for connection
	private static final int CONNCTION_TIME_OUT = 15000;

	// Default retry 30s, > 0
	private static final int RECONNECT_INTERVAL = 30000;

	// 4 minutes，if client fails to connect all the timems, after that we will
	// always retry use delay as this
	private static final int MAX_RECONNECT_INTERVAL = 240000;

	// this is the action code, for having the phone server connection
	// running even our app is closed
	private static final String ACTION_START = "START";
	private static final String ACTION_STOP = "STOP";
	private static final String ACTION_KEEPALIVE = "KEEP_ALIVE";
	private static final String ACTION_RECONNECT = "RECONNECT";

	public static final String PREF_STARTED = "push_service_started";
	public static final String PREF_DEVICE_ID = "device_id";
	// indicate when will the retry happen
	public static final String PREF_RECONNECT = "reconnect_interval";

	private static final int KEEP_ALIVE_INTERVAL = 1000 * 60;

	// connection initialization steps
	public static final int INIT_START = 0;
	public static final int INIT_CONNECTION = 10000;
	public static final int INIT_CHANNEL = 20000;
	public static final int INIT_QUEUE = 40000;
	public static final int INIT_QUEUE_BIND = 50000;
	public static final int INIT_CONSUMER = 60000;
	public static final int INIT_END = Integer.MAX_VALUE;

	// default is false, after service created, user subscribe service
	private boolean isStarted;

	private PushAccountEntity pushAccountEntity;

	private ConnectionFactory factory;
	private Connection connection;
	private Channel channel;
	private QueueingConsumer consumer;

	// when start the service, record the current time
	private long startTime;

	// connect to the push server
	private ConnectThread connectThread;
	// receive message from the push server
	private ConsumerThread consumerThread;

	private static int step = INIT_START;

	public static final String CLOSE_REASON_UNKNOWN = "UNKNOWN";
	public static final String CLOSE_REASON_SERVER_FORCE = "SERVER_FORCED_CLOSE";
	public static final String CLOSE_REASON_CLIENT_FORCE = "CLIENT_FORCED_CLOSE";
	public static final String CLOSE_REASON_EXCEPTION = "EXCEPTION";

	public static final int STATUS_CONNECTING = 0;
	public static final int STATUS_DISCONNECTED = 1;
	public static final int STATUS_CONNECTED = 2;

	private static boolean isConnecting = false;

	/** Connection Manager */
	private ConnectivityManager connMan;

	/** Notification Manager */
	private NotificationManager notifMan;

	/** Shared Preferences */
	private SharedPreferences prefs;

	private MessageProcesser messageProcesser;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.startTime = System.currentTimeMillis();

		this.connMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		this.notifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.prefs = getSharedPreferences("memoplus", MODE_PRIVATE);

		messageProcesser = new MessageProcesser(this);

		factory = new ConnectionFactory();
		factory.setHost(MQTT_HOST);
		factory.setRequestedHeartbeat(HEARTBEAT_INTERVAL);
		factory.setConnectionTimeout(CONNCTION_TIME_OUT);

		handleCrashedService();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent == null || intent.getAction() == null) {
			return;
		}

		if (intent.getAction().equals(ACTION_STOP) == true) {
			// Stop push service
			stop();

		} else if (intent.getAction().equals(ACTION_START) == true) {
			// Start push service

			PushAccountEntity param = null;

			if (intent.getExtras() != null)
				param = (PushAccountEntity) intent.getExtras().getSerializable("rabbit_info");

			// Passed-in params may be null
			if (param != null) {
				AppUtils.log(Log.VERBOSE, LOG_TAG, "Set account:" + param.rabbitId + "/" + param.vhost);

				pushAccountEntity = param;
			}

			if ("anymous_sys_msg".equals(pushAccountEntity.queue)) {
				pushAccountEntity.queue = pushAccountEntity.queue + prefs.getString(PREF_DEVICE_ID, "");
			}

			start();

		} else if (intent.getAction().equals(ACTION_KEEPALIVE) == true) {
			// Keep the service alive, ensure there is a connection

			if (connection == null || connection.isOpen() == false) {
				disconnect();
				step = INIT_START;
				if (isStarted == true)
					connect();
				else
					start();
			}

		} else if (intent.getAction().equals(ACTION_RECONNECT) == true) {
			// Reconnect

			AppUtils.log(Log.INFO, LOG_TAG, "Received reconnect message!");

			if (isNetworkAvailable() == true)
				reconnectIfNecessary();
			else
				// Don't have network yet, retry later
				scheduleReconnect(startTime);
		}
	}

	@Override
	public void onDestroy() {
		AppUtils.log(Log.VERBOSE, LOG_TAG, "Service destroyed! Started:" + startTime);

		if (isStarted == true)
			stop();

		// Backup account info
		pushAccountEntity.store(this);

		// Deregister any stored status
		setStarted(false);

		super.onDestroy();
	}

	public static void actionStart(Context ctx, Bundle params) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_START);
		if (params != null)
			i.putExtras(params);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	private BroadcastReceiver connectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			boolean hasConnectivity = (info != null && info.isConnected()) ? true : false;

			AppUtils.log(Log.INFO, LOG_TAG, "Connectivity changed!");

			if (hasConnectivity == true) {
				AppUtils.log(Log.INFO, LOG_TAG, "Network available!");
				// Reconnect if necessary
				if (connection == null || connection.isOpen() == false) {
					AppUtils.log(Log.INFO, LOG_TAG, "Need reconnect!");
					disconnect();
					scheduleReconnect(startTime);
				}
			} else if (connection != null) {
				// No connectivity: drop the connection and retry later

				AppUtils.log(Log.INFO, LOG_TAG, "Network unreachable!");

				cancelReconnect();
				disconnect();
				scheduleReconnect(startTime);
			}
		}
	};

	/**
	 * Remember push service status.
	 * 
	 * As activity may be killed by the system, remember the state of the
	 * service and read it next time activity started.
	 * 
	 * @param started
	 *            Push service running or stopped
	 */
	private void setStarted(boolean started) {
		this.prefs.edit().putBoolean(PREF_STARTED, started).commit();

		this.isStarted = started;

		AppUtils.log(Log.VERBOSE, LOG_TAG, "Save started!" + this.prefs.getBoolean(PREF_STARTED, false));
	}

	private void startKeepAlives() {
		Intent i = new Intent();

		i.setClass(this, PushService.class);

		i.setAction(ACTION_KEEPALIVE);

		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);

		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL,
				KEEP_ALIVE_INTERVAL, pi);
	}

	private void stopKeepAlives() {
		Intent i = new Intent();

		i.setClass(this, PushService.class);

		i.setAction(ACTION_KEEPALIVE);

		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);

		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Handle the case push service killed by the system
	 * 
	 * Before close or kill the app, we set the started flag to false. A killed
	 * service doesn't alter the stored flag. So we can use this flag to find
	 * out the service was killed or not. If killed, reconnect the service.
	 */
	private void handleCrashedService() {
		AppUtils.log(Log.INFO, LOG_TAG, "Handle crashed service!");

		pushAccountEntity = new PushAccountEntity();

		// Restore account info
		pushAccountEntity.restore(this);

		AppUtils.log(Log.VERBOSE, LOG_TAG, "Restore account:" + pushAccountEntity.rabbitId + "/"
				+ pushAccountEntity.vhost);

		if (wasStarted() == true) {
			if (isStarted == false) {
				AppUtils.log(Log.INFO, LOG_TAG, "Do a clean start!");

				// Service will be reconnected, as previous push service wasn't
				// stopped normally.

				// Release old resources at first
				cancelReconnect();
				start();
			}
		}
	}

	/**
	 * Get push service status.
	 * 
	 * @return Push service status.
	 */
	private boolean wasStarted() {
		AppUtils.log(Log.VERBOSE, LOG_TAG, "Get started!" + this.prefs.getBoolean(PREF_STARTED, false));

		return this.prefs.getBoolean(PREF_STARTED, false);
	}

	/**
	 * Start the push service
	 * 
	 * Connect to the push server and register a BroadcastReceiver to listen
	 * to network state changes.
	 */
	private synchronized void start() {
		AppUtils.log(Log.INFO, LOG_TAG, "Start a new connection!");

		if (isStarted == true) {
			AppUtils.log(Log.INFO, LOG_TAG, "Connection already started!");
			return;
		}

		// Establish a connection with the push server
		connect();

		// Register a connectivity receice for connection monitor
		registerReceiver(connectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Stop the push service
	 */
	private synchronized void stop() {
		// Do nothing, if the service is not running.
		if (isStarted == true) {

			// Mark as stopped
			isStarted = false;

			// Remove the connectivity receiver
			unregisterReceiver(connectivityChanged);

			// Any existing reconnect timers should be removed, since we
			// explicitly stopping the service.
			cancelReconnect();

			// Stop the regular connection check
			stopKeepAlives();

			// Destroy the connection if there is one
			disconnect();
		}
	}

	private synchronized void connect() {
		AppUtils.log(Log.INFO, LOG_TAG, "Connection configuration started!");

		try {
			factory.setVirtualHost(pushAccountEntity.vhost);
			factory.setUsername(pushAccountEntity.rabbitId);
			factory.setPassword(pushAccountEntity.rabbitToken);
		} catch (NullPointerException e) {
			e.printStackTrace();

			// account info not available yet
			return;
		}

		connectThread = new ConnectThread();
		connectThread.start();
	}

	private synchronized void disconnect() {

		// release connection
		new Thread() {
			@Override
			public void run() {
				try {
					if (connection != null && connection.isOpen() == true)
						connection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				connection = null;
			}
		}.start();

		AppUtils.log(Log.INFO, LOG_TAG, "Restore connection!");
	}

	/**
	 * Send reconnect message to push service after delay when connection lost
	 * 
	 * @param startTime
	 *            When first time start service, record this time to calculate
	 *            delay time
	 */
	private void scheduleReconnect(long startTime) {
		long interval = prefs.getLong(PREF_RECONNECT, RECONNECT_INTERVAL);

		long now = System.currentTimeMillis();
		long elapsed = now - startTime;

		AppUtils.log(Log.VERBOSE, LOG_TAG, "Rescheduling connection:" + elapsed + "/" + interval + "/" + now + "/"
				+ startTime);

		if (elapsed < MAX_RECONNECT_INTERVAL)
			interval = Math.min(interval * 2, MAX_RECONNECT_INTERVAL);
		else
			interval = RECONNECT_INTERVAL;

		AppUtils.log(Log.INFO, LOG_TAG, "Rescheduling connection in " + interval + "ms.");

		prefs.edit().putLong(PREF_RECONNECT, interval).commit();

		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
	}

	private void cancelReconnect() {
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	private synchronized void reconnectIfNecessary() {
		AppUtils.log(Log.INFO, LOG_TAG, "Is reconnect necessary?" + isStarted + "/" + (connection == null));

		// Only need to reconnect, if push service was started and connection
		// has been disconnected.
		if (isStarted == true && connection == null) {
			AppUtils.log(Log.INFO, LOG_TAG, "Need reconnect!");
			connect();
		}
	}

	private boolean isNetworkAvailable() {
		NetworkInfo info = connMan.getActiveNetworkInfo();

		if (info == null)
			return false;

		return info.isConnected();
	}

	public static int getStatus() {
		if (isConnecting == true)
			return STATUS_CONNECTING;

		if (step == INIT_END)
			return STATUS_CONNECTED;

		return STATUS_DISCONNECTED;
	}

	private void showNotification(String text) {
		Notification n = new Notification();

		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		n.defaults = Notification.DEFAULT_ALL;

		n.icon = R.drawable.icon;
		n.when = System.currentTimeMillis();

		// Simply open the app (will create new instance if needed)
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

		n.setLatestEventInfo(this, "通知", text, pi);

		notifMan.notify(0, n);
	}

	/**
	 * Push server connection thread
	 */
	private class ConnectThread extends Thread implements Runnable {
		/**
		 * Connect to the push server
		 */
		public void run() {
			if (isConnecting == true) {
				AppUtils.log(Log.INFO, LOG_TAG, "Another connect thread exists!");

				return;
			} else
				isConnecting = true;

			setStarted(true);

			AppUtils.log(Log.INFO, LOG_TAG, "Connecting to push server...");

			if (step < INIT_CONNECTION) {
				try {
					connection = factory.newConnection();
					connection.addShutdownListener(shutdownListener);
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Create connection failed!");

					// Failed to create connection
					if (isNetworkAvailable() == true)
						scheduleReconnect(startTime);

					// Make sure all resources are released
					disconnect();

					isConnecting = false;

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

					// Failed to create channel
					if (isNetworkAvailable() == true)
						scheduleReconnect(startTime);

					// Make sure all resources are released
					disconnect();

					isConnecting = false;

					return;
				}

				step = INIT_CHANNEL;

				AppUtils.log(Log.INFO, LOG_TAG, "Create channel succeed!");
			} else {
				AppUtils.log(Log.INFO, LOG_TAG, "Reconnect channel already created!");
			}

			if (step < INIT_QUEUE) {
				try {
					channel.queueDeclare(pushAccountEntity.queue, false, false, true, null);
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Queue declare failed!");

					// Failed to declare queue
					if (isNetworkAvailable() == true)
						scheduleReconnect(startTime);

					// Make sure all resources are released
					disconnect();

					isConnecting = false;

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

					// Failed to bind queue
					if (isNetworkAvailable() == true)
						scheduleReconnect(startTime);

					// Make sure all resources are released
					disconnect();

					isConnecting = false;

					return;
				}

				step = INIT_QUEUE_BIND;

				AppUtils.log(Log.INFO, LOG_TAG, "Queue bind succeed!");
			} else {
				AppUtils.log(Log.INFO, LOG_TAG, "Reconnect queue already binded!");
			}

			if (step < INIT_CONSUMER) {

				consumer = new QueueingConsumer(channel);

				try {
					channel.basicConsume(pushAccountEntity.queue, true, consumer);
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Start consumer failed!");

					// Failed to start consumer
					if (isNetworkAvailable() == true)
						scheduleReconnect(startTime);

					// Make sure all resources are released
					disconnect();

					isConnecting = false;

					return;
				}

				AppUtils.log(Log.INFO, LOG_TAG, "Start consumer succeed!");
			}

			step = INIT_END;

			AppUtils.log(Log.INFO, LOG_TAG, "Connection established!");

			// Reset the reconnect timer
			cancelReconnect();

			// Check the connection regularly
			startKeepAlives();

			// Reset reconnect interval
			prefs.edit().putLong(PREF_RECONNECT, RECONNECT_INTERVAL).commit();

			// Reset startTime to current time
			startTime = System.currentTimeMillis();

			// Backup connection info
			pushAccountEntity.store(getApplicationContext());

			isConnecting = false;

			// Use consumer thread to receive messages
			consumerThread = new ConsumerThread();
			consumerThread.start();

		}
	}

	private class ConsumerThread extends Thread implements Runnable {

		// True while the thread should keep consuming
		private boolean isRunning = true;

		public void terminate() {
			isRunning = false;
		}

		/**
		 * Receive messages from server. If connection is shutdown, this thread
		 * ends.
		 * 
		 */
		public void run() {

			while (isRunning == true) {
				AppUtils.log(Log.INFO, LOG_TAG, "Waiting for messages...");

				try {

					QueueingConsumer.Delivery delivery = consumer.nextDelivery();

					String message = new String(delivery.getBody());

					JSONObject obj = new JSONObject(message);

					AppUtils.log(Log.INFO, LOG_TAG, "Get push message: " + message);

					if (messageProcesser != null)
						messageProcesser.process(message);

				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.log(Log.INFO, LOG_TAG, "Consuming exception!");

					disconnect();

					step = INIT_START;

					terminate();

					// No requirement to check network, just reconnect directly
					scheduleReconnect(startTime);

					break;
				}
			}
		}
	}

	private ShutdownListener shutdownListener = new ShutdownListener() {
		@Override
		public void shutdownCompleted(ShutdownSignalException cause) {
			AppUtils.log(Log.INFO, LOG_TAG, cause.getMessage() + "/" + cause.getCause() + "/" + cause.getReason());

			StringBuilder reason = new StringBuilder();

			/**
			 * Check reason first
			 */
			String message = cause.getMessage();

			if (message.contains("connection.close") == true) {
				if (message.contains("error") == true)
					reason.append(CLOSE_REASON_SERVER_FORCE);
				else if (message.contains("shutdown") == true)
					reason.append(CLOSE_REASON_CLIENT_FORCE);
				else
					reason.append(CLOSE_REASON_UNKNOWN);
			} else {
				reason.append(CLOSE_REASON_EXCEPTION);
			}

			// Release connection at first
			disconnect();

			step = INIT_START;

			if (consumerThread != null)
				consumerThread.terminate();

			AppUtils.log(Log.INFO, LOG_TAG,
					"Shutdown reasong:" + reason + "/" + CLOSE_REASON_SERVER_FORCE.equals(reason.toString()));

			if (CLOSE_REASON_SERVER_FORCE.equals(reason.toString()) == true) {
				// Change queue name
				pushAccountEntity = new PushAccountEntity();

				pushAccountEntity.restore(getApplicationContext());

				String deviceId = prefs.getString(PREF_DEVICE_ID, "");

				if (pushAccountEntity.queue == null || pushAccountEntity.queue.endsWith(deviceId) == false)
					pushAccountEntity.queue = pushAccountEntity.queue + deviceId;

				pushAccountEntity.store(getApplicationContext());

				// Go on reconnecting
				scheduleReconnect(startTime);
			} else if (CLOSE_REASON_EXCEPTION.equals(reason.toString()) == true
					|| CLOSE_REASON_UNKNOWN.equals(reason.toString()) == true) {
				scheduleReconnect(startTime);
			}

			// Do nothing for client drop manually
		}
	};

}
