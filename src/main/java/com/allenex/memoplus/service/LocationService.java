/*
 * Wraps one Baidu LocationClient to track the device position and fire location-based reminder
 * tasks. startLocationService registers the two inner listeners and starts periodic fixes. Each
 * JSON fix received updates the shared static curGeoPoint, and every task matching the query is
 * then checked for enter (TLB02) and exit (TLB01) triggers. Each check saves its SWITCH and ADJUST
 * state back into the task's trigger_content. Tasks that fire are sent to ActionService in one
 * intent. instance must run before start or stop, and setContext must supply the context used for
 * TaskManager and startService.
 */
package com.allenex.memoplus.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;
import com.baidu.mapapi.GeoPoint;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Baidu location service processer
 */
public class LocationService {
	private static final String logTag = "LOCATION";
	/**
	 * Eager singleton: instance always returns this object, while the client and context are
	 * static fields shared by every caller.
	 */
	private static final LocationService LOCATION_SERVICE = new LocationService();
	private static Context context = null;
	private boolean isStarted = false;

	/**
	 * Last accepted fix, changed in place by later fixes and read by the trigger checks; null
	 * until the first fix that has content.
	 */
	private static GeoPoint curGeoPoint = null;
	// 两次位置获取之间的最小时间间隔 milliseconds
	private static int updateMinInterval = 60000;
	
	private static LocationClient mLocationClient = null;

	/**
	 * Builds the client only on the first call, from the application context; later calls reuse it
	 * and ignore the argument.
	 */
	public static LocationService instance(Context context) {
		if (null == mLocationClient) {
			AppUtils.log(Log.VERBOSE, logTag, "Create location client!");
			mLocationClient = new LocationClient(context.getApplicationContext());
		} else {
			AppUtils.log(Log.VERBOSE, logTag, "Get location client:" + mLocationClient.getLocation());
		}
		return LOCATION_SERVICE;
	}
	
	/**
	 * Must be set before fixes arrive, because the receive listener uses this static context for
	 * TaskManager and startService.
	 */
	public void setContext(Context appContext) {
		LocationService.context = appContext;
	}

	public static GeoPoint getCurrentGeoPoint() {
		return curGeoPoint;
	}

	/**
	 * On each change reported by the client, asks the client for the current location.
	 */
	public class MyLocationChangedListener implements LocationChangedListener {

		@Override
		public void onLocationChanged() {
			AppUtils.log(Log.VERBOSE, logTag, "Location changed!");
			mLocationClient.getLocation();
		}

	}

	public class MyReceiveListenner implements ReceiveListener {

		@Override
		public void onReceive(String strData) {
			AppUtils.log(Log.VERBOSE, logTag, "updateWithNewLocation begin");
			AppUtils.log(Log.VERBOSE, logTag, "Receive location data:" + strData);
			
			if (strData != null) {
				JSONObject jo = null;
				int errRadius = 0;
				try {
					jo = new JSONObject(strData);
					if (jo.has("content")) {
						// A fix whose radius is over 800 is dropped, which keeps the old point and
						// skips every task check. Otherwise the radius widens each fence, so
						// radius 120 with a 500 fence gives a boundary of 620.
						int radius = jo.getJSONObject("content").getInt("radius");
						if (radius > 800) {
							AppUtils.log(Log.INFO, logTag, "Not a valid location:" + radius);
							return;
						} else {
							errRadius = radius;
						}
						
						JSONObject point = jo.getJSONObject("content").getJSONObject("point");
						// Stores integer micro-degrees, with y as latitude and x as longitude; y
						// 31.2304 becomes 31230400, and the cast truncates.
						int tempLatitudeE6 = (int) (point.getDouble("y") * 1e6);
						int tempLongitudeE6 = (int) (point.getDouble("x") * 1e6);
						AppUtils.log(Log.VERBOSE, logTag, "Get latitude:" + tempLatitudeE6 + "/" + "Get longitude:" + tempLongitudeE6);
						if (null == curGeoPoint) {
							curGeoPoint = new GeoPoint(tempLatitudeE6, tempLongitudeE6);
						} else {
							curGeoPoint.setLatitudeE6(tempLatitudeE6);
							curGeoPoint.setLongitudeE6(tempLongitudeE6);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				// Without "content", tasks are still checked against the previous point, if any,
				// with no error margin.
				if (null == curGeoPoint) {
					AppUtils.log(Log.VERBOSE, logTag, "No location yet!");
					return;
				}
				java.util.List<TaskEntity> taskList;
				ArrayList<TaskEntity> firedTaskList = new ArrayList<TaskEntity>();
				TaskManager taskManager = TaskManager.getTaskManager(LocationService.context);

				// Only tasks with tc_id 8 and status 1 are evaluated.
				taskList = taskManager.queryTask("tc_id = 8 AND status = 1");
				for (TaskEntity taskEntity : taskList) {
					// Each check also writes trigger state back to storage, so every queried task
					// is updated even when none fires.
					if (isLocationTaskTriggered(taskEntity, errRadius)) {
						AppUtils.log(Log.VERBOSE, logTag, "Location triggered!");
						firedTaskList.add(taskEntity);
					}
				}
				
				// All fired tasks go out together in one intent, and only when at least one fired.
				if (0 != firedTaskList.size()) {
					Intent intent = new Intent(context, ActionService.class);
					intent.putExtra("TASK_LIST", firedTaskList);
					context.startService(intent);
				}

				AppUtils.log(Log.VERBOSE, logTag, "updateWithNewLocation end");
			} else {
				AppUtils.log(Log.VERBOSE, logTag, "Get null result!");
			}
		}

	}

	/**
	 * Does nothing while already started. Old listeners are removed before new ones are added, so
	 * repeated start/stop cycles keep one of each. Requests bd09ll coordinates, a 60000 ms span,
	 * GPS and an immediate first fix. instance must have run first.
	 */
	public void startLocationService(Context context) {
		AppUtils.log(Log.VERBOSE, logTag, "Enter: Start loaction service");
		if (isStarted) {
			AppUtils.log(Log.VERBOSE, logTag, "Exit: Loaction service already started!");
			return;
		}

		mLocationClient.removeLocationChangedLiteners();
		mLocationClient.removeReceiveListeners();
		mLocationClient.addLocationChangedlistener(new MyLocationChangedListener());
		mLocationClient.addRecerveListener(new MyReceiveListenner());
		mLocationClient.setServiceMode(LocServiceMode.Immediat);
		mLocationClient.setCoorType("bd09ll");
		// 客户端时间间隔
		mLocationClient.setTimeSpan(updateMinInterval);
		mLocationClient.openGPS();
		mLocationClient.start();
		// 第一次锁定位置
		mLocationClient.getLocation();
		isStarted = true;
		AppUtils.log(Log.VERBOSE, logTag, "Normal Exit: Start loaction service end");
	}

	/**
	 * Stops the client and drops both listeners; a later start registers new ones.
	 */
	public void stopLocationService() {
		AppUtils.log(Log.VERBOSE, logTag, "Enter: Stop loaction service");
		if (!isStarted) {
			AppUtils.log(Log.VERBOSE, logTag, "Exit: Loaction service already stopped!");
			return;
		}

		mLocationClient.stop();
		mLocationClient.removeLocationChangedLiteners();
		mLocationClient.removeReceiveListeners();
		isStarted = false;
		AppUtils.log(Log.VERBOSE, logTag, "Normal Exit: Stop loaction service end");
	}

	/**
	 * True when the active network is connected, or when the phone network type is UMTS whatever
	 * the active network is.
	 */
	public static boolean isWifiEnabled(Context context) {
		boolean isNormal = false;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (connectivity.getActiveNetworkInfo() != null) {
			if (connectivity.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED)
				isNormal = true;
		}
		if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS)
			isNormal = true;
		return isNormal;
	}

	/**
	 * True only when an active network exists and reports itself available; no active network
	 * gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();

		if (network != null) {
			result = network.isAvailable();
		}

		return result;
	}

	/**
	 * Checks both trigger kinds on one task, and the result is true if either fires. Reads
	 * curGeoPoint, so it is only reached after a fix exists.
	 */
	private static boolean isLocationTaskTriggered(TaskEntity taskEntity, int errRadius) {
		TaskManager taskManager = TaskManager.getTaskManager(context);
		boolean isTrigger = false;
		AppUtils.log(Log.VERBOSE, logTag, "Is triggered? " + taskEntity.getTriggerEntity("TLB02") + "/" + taskEntity.getTriggerEntity("TLB01"));

		Entity entity = taskEntity.getTriggerEntity("TLB02");
		if (null != entity) {
			int latitudeE6 = (Integer) entity.getParams("LATITUDE");
			int longitudeE6 = (Integer) entity.getParams("LONGITUDE");
			int radius = (Integer) entity.getParams("RADIUS");
			String name = (String) entity.getParams("NAME");

			int switchFlag = (Integer) entity.getParams("SWITCH");
			int adjustCount = (Integer) entity.getParams("ADJUST");

			// 两点之间的距离
			int dlt = (int) AppUtils.GetDistance(curGeoPoint.getLatitudeE6() / 1e6, curGeoPoint.getLongitudeE6() / 1e6, latitudeE6 / 1e6, longitudeE6 / 1e6);
			// An armed trigger (SWITCH 1) inside the widened fence fires once and disarms. While
			// disarmed, each fix outside adds one to ADJUST and any other fix resets it. A
			// distance exactly on the boundary matches neither of the first two branches.
			if ((dlt < (radius + errRadius)) && (1 == switchFlag)) {
				// Enter
				isTrigger = true;
				switchFlag = 0;
				prepareFireContent(taskEntity, radius, name);
			} else if ((dlt > (radius + errRadius)) && (0 == switchFlag)) {
				// Outside
				adjustCount++;
				AppUtils.log(Log.VERBOSE, logTag, "Adjust count add! " + adjustCount);
			} else if (0 != adjustCount) {
				AppUtils.log(Log.VERBOSE, logTag, "Incorrect location, adjust count clear!");
				adjustCount = 0;
			}

			// Four fixes in a row outside re-arm the trigger. For example, outside, outside,
			// inside resets ADJUST to 0, while four outside fixes in a row set SWITCH to 1.
			if (adjustCount >= 4) {
				switchFlag = 1;
				adjustCount = 0;
			}

			// Trigger param adjust
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("LATITUDE", latitudeE6);
			params.put("LONGITUDE", longitudeE6);
			params.put("RADIUS", radius);
			params.put("NAME", name);
			// 标识是否在范围内,0为范围内
			params.put("SWITCH", switchFlag);
			params.put("ADJUST", adjustCount);
			entity.prepare(params);

			// Update task content
			ContentValues cv = new ContentValues();
			cv.put("trigger_content", taskEntity.buildData(taskEntity.triggerList).toString());
			taskManager.updateTask(taskEntity.taskId, cv);
		}

		// The exit trigger mirrors the enter trigger with the comparisons swapped: when armed, a
		// fix beyond the fence fires it, and four inside fixes in a row re-arm it.
		entity = taskEntity.getTriggerEntity("TLB01");
		if (null != entity) {
			int latitudeE6 = (Integer) entity.getParams("LATITUDE");
			int longitudeE6 = (Integer) entity.getParams("LONGITUDE");
			int radius = (Integer) entity.getParams("RADIUS");
			String name = (String) entity.getParams("NAME");

			int switchFlag = (Integer) entity.getParams("SWITCH");
			int adjustCount = (Integer) entity.getParams("ADJUST");

			int dlt = (int) AppUtils.GetDistance(curGeoPoint.getLatitudeE6() / 1e6, curGeoPoint.getLongitudeE6() / 1e6, latitudeE6 / 1e6, longitudeE6 / 1e6);
			if ((dlt > (radius + errRadius)) && (1 == switchFlag)) {
				// Exit
				isTrigger = true;
				switchFlag = 0;
				prepareFireContent(taskEntity, radius, name);
			} else if ((dlt < (radius + errRadius)) && (0 == switchFlag)) {
				// Inside
				adjustCount++;
			} else if (0 != adjustCount) {
				adjustCount = 0;
			}

			if (adjustCount >= 4) {
				switchFlag = 1;
				adjustCount = 0;
			}

			// Trigger param adjust
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("LATITUDE", latitudeE6);
			params.put("LONGITUDE", longitudeE6);
			params.put("RADIUS", radius);
			params.put("NAME", name);
			params.put("SWITCH", switchFlag);
			params.put("ADJUST", adjustCount);
			entity.prepare(params);

			// Update task content
			ContentValues cv = new ContentValues();
			cv.put("trigger_content", taskEntity.buildData(taskEntity.triggerList).toString());
			taskManager.updateTask(taskEntity.taskId, cv);
		}
		return isTrigger;
	}

	/**
	 * Fills the placeholders in each fire entity's CONTENT with the place name (empty if null) and
	 * the radius plus a metre suffix, so radius 300 gives "300米". Entities without CONTENT are
	 * left as they are, and one params map is reused, with CONTENT overwritten for each entity.
	 */
	private static void prepareFireContent(TaskEntity taskEntity, int radius, String name) {
		Map<String, Object> params = new HashMap<String, Object>();
		String message = null;

		for (Entity entity : taskEntity.fireList) {
			message = (String) entity.getParams("CONTENT");
			if (null != message) {
				if (message.contains("(>placename<)")) {
					message = message.replace("(>placename<)", name == null ? "" : name);
				}
				if (message.contains("(>range<)")) {
					message = message.replace("(>range<)", String.valueOf(radius) + "米");
				}
				params.put("CONTENT", message);
				entity.prepare(params);
			}
		}
	}
}
