/*
 * Holds the app's process-wide settings and shared state as public static fields: session strings,
 * timer intervals and counts, size limits, flags, a content Uri and shared collections. Most
 * fields are neither final nor private, so any class can read or overwrite them at any time;
 * INVALID is the only final field. Fields with no initializer stay null, false or 0 until some
 * other code assigns them.
 */
package com.allenex.memoplus.common;

import android.net.Uri;

import com.allenex.memoplus.entity.channel.ChannelEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Constants {

	/**
	 * Integer.MAX_VALUE, 2147483647, the largest int, so it cannot collide with any int below that
	 * maximum.
	 */
	public static final int INVALID = Integer.MAX_VALUE;

	public static int MAIN_MENU_FLAG = 0;
	
	public static String TOKEN = null;

	public static String USERNAME = null;

	public static String IMEI = null;

	// for time statics,unit is seconds,86400 is one day,3600 is one hour
	public static int INTERVAL_DAY_SEC = 24 * 60 * 60;

	public static int INTERVAL_HOUR_SEC = 60 * 60;

	// log clean statics,unit is milliseconds(ms),six hours
	public static int INTERVAL_TIMER_CLEAN = 6 * 60 * 60 * 1000;
	public static int COUNT_TIMER_CLEAN = 360;

	// polling request statics,unit is milliseconds,5 minutes
	public static int INTERVAL_TIMER_POLLING = 5 * 60 * 1000;
	public static int COUNT_TIMER_POLLING = 5;

	public static int INTERVAL_TIMER_NOTIFICATION = 30 * 60 * 1000;
	public static int COUNT_TIMER_NOTIFICATION = 30;

	// system info every 2 hours(120 minute)
	public static int INTERVAL_TIMER_SYSTEM = 2 * 60 * 60 * 1000;
	public static int COUNT_TIMER_SYSTEM = 120;

	// client notification statics,interval 23hour
	public static int INTERVAL_TIMER_VERSION = 23 * 60 * 60 * 1000;
	public static int COUNT_TIMER_VERSION = 480;

	public static int COUNT_FEEDBACK_NOTIFICATION = 60;
	public static int COUNT_TIMER_HEARTBEAT = 60;
	public static int COUNT_TIMER_LBS_CHECK = 5;

	// max remain count of balance logs
	public static int BALANCE_LOG_MAX_COUNT = 50;
	// max remain count of cached notifications
	public static int NOTIFICATION_MAX_COUNT = 200;

	public static int EXT_ID_TOKEN = 48648888;
	public static String EXT_APN_TOKEN = "(]&&[)";

	public static String oldPwd = null;
	public static String newPwd = null;
	public static String confirmPwd = null;
	public static int PWD_LEN = 4;

	public static boolean Exit = false;

	public static boolean FIRST_LOGIN = false;

	public static boolean AUTO_LOGIN = false;

	public static long LAST_DONE_TIME;

	/**
	 * Starts at 0; being atomic, increments from several threads each get a distinct value.
	 */
	public static AtomicInteger LIMITID = new AtomicInteger(0);

	public static Uri ContentResolverUri = Uri
			.parse("content://com.allenex.memoplus/memoplus/task");

	public static ArrayList<ChannelEntity> channelList = new ArrayList<ChannelEntity>();

	// main menu icons
	public static int[] MAIN_MENU_ICON = {};

	/**
	 * Declared without a value, so this map and the queue below stay null until assigned
	 * elsewhere.
	 */
	public static ConcurrentHashMap<Integer, String> PHONECONCURRENTHASHMAP;
	public static BlockingQueue<String> SENDERPHONE;

	public static String DIVIDER = "<br>(>o<)<br>";
	
	// Selected user map
	public static Map<String, Object> selectedUserMap = new HashMap<String, Object>();

}
