/*
 * Static helpers shared across the app for logging, date text, next-run scheduling, string checks,
 * resource lookup, session values, notifications, system settings and files.
 * computeExecuteCalendar walks a ChineseCalendar forward one day at a time and asks isExecuteDay
 * whether that day fits the repeat rule, so Gregorian, lunar, festival and solar-term rules share
 * one loop. Every notification path builds through buildNotification and posts through
 * showNotification; sysNotification, silentNotification and notification also store an unread row
 * through saveNotification. keepSilenceTime reads the "memoplus" preferences and decides whether
 * sound is allowed. The pinyin transliterator is the only mutable static state, created on first
 * use and then reused.
 */
package com.allenex.memoplus.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.icu.text.Transliterator;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.allenex.memoplus.application.MemoPlusApp;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.data.LogEntity;
import com.allenex.memoplus.entity.data.NotificationEntity;
import com.allenex.memoplus.entity.fire.NotificationSelfFireEntity;
import com.allenex.memoplus.service.SmsSendBroadcastReceiver;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AppUtils {

	/**
	 * Lunar month * 100 + day of the festivals CFChooseDialog lists (春节 .. 小年); the last,
	 * 除夕, is tested on the following day.
	 */
	private static final int[] FESTIVALS = { 101, 115, 505, 707, 815, 909, 1208, 1223, 101 };

	/**
	 * Created by the first getChinesePinyinList call and reused by every later call.
	 */
	private static Transliterator pinyin;

	/*===========================================================
	 *                       Logging
	 ============================================================*/

	/**
	 * Levels above Log.ASSERT (8, 16) are logged as DEBUG.
	 */
	public static void log(int level, String tag, String msg) {
		Log.println(level > Log.ASSERT ? Log.DEBUG : level, tag, msg);
	}

	/**
	 * Writes to the file log only when the application holds a LogEntity; otherwise the message is
	 * dropped without error.
	 */
	public static void fileLog(Service service, String msg) {
		LogEntity logEntity = ((MemoPlusApp) service.getApplication()).logEntity;
		if (logEntity != null) {
			logEntity.println(msg);
		}
	}

	public static void showMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		// Values are in bytes, as Runtime reports them; free memory is counted within the
		// currently allocated total, not within max.
		log(Log.VERBOSE, "Memory", "total:" + runtime.totalMemory() + "/free:" + runtime.freeMemory() + "/max:"
				+ runtime.maxMemory());
	}

	/*===========================================================
	 *                       Time and date
	 ============================================================*/

	public static String getTime(long ms) {
		// A fresh SimpleDateFormat per call avoids sharing one across threads, as the class is not
		// thread-safe; the default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	public static String getFormatDate(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	public static String getFormatTime(long ms) {
		return new SimpleDateFormat("HH:mm").format(new Date(ms));
	}

	public static String getTimezoneTime(long ms) {
		return getTime(ms);
	}

	/**
	 * Today at hour:minute, e.g. "2012-05-01 07:05:00".
	 */
	public static String getFormatDateTime(int hour, int minute) {
		// The date part comes from the current clock, so a call just after midnight already gives
		// the new day.
		return getFormatDate(System.currentTimeMillis()) + String.format(" %02d:%02d:00", hour, minute);
	}

	/**
	 * month is 1-based.
	 */
	public static String getFormatDateTime(int year, int month, int day, int hour, int minute) {
		// Zero-pads each field, e.g. (2012, 5, 1, 7, 5) gives "2012-05-01 07:05:00", the form
		// getDate parses back.
		return String.format("%04d-%02d-%02d %02d:%02d:00", year, month, day, hour, minute);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; 0 when the text does not parse.
	 */
	public static long getDate(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// Text without the time part, such as "2012-05-01", fails the pattern and lands here
			// as 0.
			return 0;
		}
	}

	/**
	 * Offset of the local time zone from GMT in hours, e.g. 8.
	 */
	public static int getTimezone() {
		// getOffset includes daylight saving at the current instant; integer division truncates,
		// so a +5:30 zone gives 5.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	}

	/**
	 * Duration as "HH:mm:ss".
	 */
	public static String toTime(int ms) {
		int s = ms / 1000;
		// Example: 3725000 ms gives s = 3725, hours 1, minutes 62 % 60 = 2, seconds 5, so
		// "01:02:05"; hours are not wrapped at 24.
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt cuts the sleep short; the exception is only printed, and the thread's
			// interrupted status stays cleared.
			e.printStackTrace();
		}
	}

	/**
	 * Week bit mask to day list: bit 0 is Monday (1) .. bit 6 Sunday (7), so 21 gives "1,3,5,".
	 */
	public static String formatIntToString(int week) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			// Bit i stands for day i + 1; bits above 6 are ignored, so 128 gives "".
			if ((week & (1 << i)) != 0) {
				sb.append(i + 1).append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * The inverse of formatIntToString: "1,3,5," gives 21.
	 */
	public static int formatStringToInt(String week) {
		int mask = 0;
		// split drops trailing empty strings, so the trailing comma of "1,3,5," is harmless; an
		// empty string still yields one empty token and parseInt throws NumberFormatException. Day
		// 1 maps to bit 0, day 7 to bit 6 (64).
		for (String day : week.split(",")) {
			mask |= 1 << (Integer.parseInt(day.trim()) - 1);
		}
		return mask;
	}

	/**
	 * Next run at hour:minute after now, in epoch ms, or 0 when none comes within ten years. type:
	 * 1 daily; 2 weekly, content "1,3,5," (Monday 1 .. Sunday 7); 3 monthly, content the day(s) of
	 * month "15" or "1,15,"; 4 yearly, "month-day" ("2-14"); 5 lunar monthly, "day-leap"; 6 lunar
	 * yearly, "month-day-leap" (leap 1 also runs in a leap month); 7 festival index of
	 * CFChooseDialog (0 春节 .. 8 除夕); 8 solar term index (0..11 principal terms of January ..
	 * December, 12..23 sectional terms); any other type, such as 0 of a task that does not loop
	 * (content null), gives 0. With first set, a run earlier in the current minute still counts.
	 */
	public static long computeExecuteCalendar(String content, int hour, int minute, int type, boolean first) {
		// With first, the cut-off moves back one minute so a run set for the current minute, e.g.
		// 09:00 when the clock reads 09:00:30, still counts as ahead.
		long now = System.currentTimeMillis() - (first ? 60000 : 0);
		// Starts from today at hour:minute with seconds and milliseconds cleared, so the returned
		// time falls exactly on the minute.
		ChineseCalendar c = new ChineseCalendar();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// 3660 days covers ten years with their leap days; rules such as Feb 29 or a lunar
		// leap-month date may need years to come round.
		for (int i = 0; i < 3660; i++, c.add(Calendar.DATE, 1)) {
			// Today's slot counts only if still ahead of now: at 08:30 with hour 7, minute 0 and
			// type 1, today's 07:00 fails and tomorrow's 07:00 is returned.
			if (c.getTimeInMillis() > now && isExecuteDay(c, content, type)) {
				return c.getTimeInMillis();
			}
		}
		return 0;
	}

	private static boolean isExecuteDay(ChineseCalendar c, String content, int type) {
		if (type == 1) {
			// Daily needs no content, so it is answered before content is parsed.
			return true;
		}
		// String.valueOf turns a null content into "null", so split does not throw, and a type
		// outside 2..8 falls through the switch to false.
		String[] s = String.valueOf(content).split("-");
		int day = c.get(Calendar.DAY_OF_MONTH);
		switch (type) {
		case 2:
			// DAY_OF_WEEK is 1 for Sunday .. 7 for Saturday; (d + 5) % 7 + 1 maps Monday 2 to 1
			// and Sunday 1 to 7. Wrapping both sides in commas keeps "1" from matching inside
			// "11".
			return ("," + content + ",").contains("," + ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1) + ",");
		case 3:
			// Same comma wrapping: ",1,15,," contains ",15,", while content "15" does not match
			// day 5 because ",15," lacks ",5,".
			return ("," + content + ",").contains("," + day + ",");
		case 4:
			// s[0] is the 1-based month and s[1] the day, so "2-29" only matches in leap years.
			return Integer.parseInt(s[0]) == c.get(Calendar.MONTH) + 1 && Integer.parseInt(s[1]) == day;
		case 5:
			// 803 is the lunar day; unless the leap flag is "1", days in a leap month, whose name
			// starts with 闰, are skipped.
			return c.get(803) == Integer.parseInt(s[0]) && (s[1].equals("1") || !c.getChinese(802).startsWith("闰"));
		case 6:
			// Content is "month-day-leap", so s[0] is checked against the lunar month (802) and
			// s[1] against the lunar day (803).
			return c.get(803) == Integer.parseInt(s[1]) && c.get(802) == Integer.parseInt(s[0])
					&& (s[2].equals("1") || !c.getChinese(802).startsWith("闰"));
		case 7:
			int festival = Integer.parseInt(content);
			// A clone, so moving to the next day for 除夕 leaves the loop's calendar untouched.
			ChineseCalendar d = (ChineseCalendar) c.clone();
			if (festival == 8) {
				// 除夕 is the last day of the twelfth lunar month, which may have 29 or 30 days, so
				// it is found as the day before 正月初一.
				d.add(Calendar.DATE, 1);
			}
			// Month * 100 + day lines up with FESTIVALS, e.g. lunar 8-15 gives 815; a leap month
			// with the same number is excluded.
			return d.get(802) * 100 + d.get(803) == FESTIVALS[festival] && !d.getChinese(802).startsWith("闰");
		case 8:
			int term = Integer.parseInt(content);
			// term % 12 picks the 0-based Gregorian month; terms below 12 use the principal-term
			// day (805), the rest the sectional day (804), so term 14 checks March against its
			// sectional day.
			return c.get(Calendar.MONTH) == term % 12 && day == c.get(term < 12 ? 805 : 804);
		}
		return false;
	}

	/*===========================================================
	 *                       Strings, JSON, checks
	 ============================================================*/

	/**
	 * Escapes every non-ASCII char as \\uXXXX.
	 */
	public static String toUnicode(String str) {
		StringBuilder sb = new StringBuilder();
		for (char ch : str.toCharArray()) {
			// Each UTF-16 unit is escaped on its own, so a character outside the BMP gives two
			// escapes; "é" becomes a six-character escape ending in 00e9.
			sb.append(ch < 128 ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
		}
		return sb.toString();
	}

	public static JSONObject formatJson(Map<String, ?> map) {
		return new JSONObject(map);
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// & 0xff widens each byte to 0..255 so negative bytes print as two hex digits; the
				// 16-byte digest gives 32 lowercase characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Null only when the platform offers no MD5 digest.
			return null;
		}
	}

	public static boolean checkPhoneFormat(String phone) {
		// matches needs the whole string: optional "+", a leading digit, then 2 to 19 digits,
		// spaces or hyphens, so "+86 138-0000" passes and "12" is too short.
		return phone.matches("\\+?[0-9][0-9 \\-]{2,19}");
	}

	public static boolean checkEmailFormat(String email) {
		return email.matches("[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+");
	}

	/**
	 * Full pinyin and initials of a name: "李明" gives ["liming", "lm"].
	 */
	public static ArrayList<String> getChinesePinyinList(String name) {
		if (pinyin == null) {
			// ICU rule chain: Han characters to pinyin with name readings, then accents stripped
			// to ASCII, then lower case.
			pinyin = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Lower");
		}
		StringBuilder full = new StringBuilder(), initials = new StringBuilder();
		// trim first so outer spaces make no empty tokens; an empty name still yields one empty
		// token, which the length check skips, giving ["", ""].
		for (String s : pinyin.transliterate(name).trim().split("\\s+")) {
			full.append(s);
			initials.append(s.length() > 0 ? s.substring(0, 1) : "");
		}
		ArrayList<String> list = new ArrayList<String>();
		list.add(full.toString());
		list.add(initials.toString());
		return list;
	}

	/*===========================================================
	 *                       Resources looked up by name
	 ============================================================*/

	public static String[] getStringArrayByName(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "array", context.getPackageName());
		// getIdentifier returns 0 when no array of that name exists, mapped to null here.
		return id == 0 ? null : context.getResources().getStringArray(id);
	}

	public static int getDrawableIdByName(Context context, String name) {
		// 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static Drawable getDrawableByName(Context context, String name) {
		// An unknown name passes id 0, for which getDrawable throws Resources.NotFoundException.
		return context.getResources().getDrawable(getDrawableIdByName(context, name));
	}

	/*===========================================================
	 *                       Session and channels
	 ============================================================*/

	public static ChannelEntity getChannelEntity(int id) {
		// Linear scan of the loaded channel list; the first match wins and null means the id is
		// not loaded.
		for (ChannelEntity channel : Constants.channelList) {
			if (channel.id == id) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Device id, else ANDROID_ID, else a random id kept in prefs "memoplus" "imei"; never null.
	 */
	public static String getIMEI(Context context) {
		// Falls back in order: device id, then ANDROID_ID, then a stored random hex id.
		String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (imei == null) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (imei == null) {
			SharedPreferences settings = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
			// The random value is only the default, used while "imei" is not stored; writing it
			// back makes later calls return the same id.
			imei = settings.getString("imei", Long.toHexString(new Random().nextLong()));
			settings.edit().putString("imei", imei).commit();
		}
		return imei;
	}

	public static String getImei(Context context) {
		// Prefers the value cached in Constants and only queries the device and preferences when
		// it is null.
		return Constants.IMEI != null ? Constants.IMEI : getIMEI(context);
	}

	public static AtomicInteger getLimitId(Context context) {
		return Constants.LIMITID;
	}

	public static String getToken(Context context) {
		// Same order as getImei: the in-memory token first, then the stored one, and "" when
		// neither exists.
		return Constants.TOKEN != null ? Constants.TOKEN
				: context.getSharedPreferences("memoplus", Context.MODE_PRIVATE).getString("token", "");
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Empty string when the package cannot be found.
			return "";
		}
	}

	/*===========================================================
	 *                       Notifications
	 ============================================================*/

	/**
	 * Status-bar notification and a notify row of this type (0 task, 2 system). intent (null:
	 * the notification center) is opened on a tap.
	 */
	public static void sysNotification(Context context, Intent intent, boolean autoCancel, boolean ongoing,
			String title, String content, int type) {
		silentNotification(context, title, content, type);
		// The id is the current time truncated to int, so each call posts a new entry rather than
		// replacing an earlier one.
		showNotification(context, (int) System.currentTimeMillis(),
				buildNotification(context, intent, title, content, "NotificationCenterActivity")
						.setAutoCancel(autoCancel).setOngoing(ongoing).build());
	}

	/**
	 * Status-bar notice only: the notifications it counts are stored by the caller.
	 */
	public static void pollingNotification(Context context, Intent intent, boolean autoCancel, boolean ongoing,
			String title, String content, int type) {
		// A fixed id per type (100 + type), so a newer polling notice replaces the previous one of
		// the same type instead of stacking.
		showNotification(context, 100 + type,
				buildNotification(context, intent, title, content, "NotificationCenterActivity")
						.setAutoCancel(autoCancel).setOngoing(ongoing).build());
	}

	/**
	 * Status-bar notice only: the reply is already in the feedback table.
	 */
	public static void feedbackNotification(Context context, Intent intent, boolean autoCancel, boolean ongoing,
			String title, String content, int type) {
		// Ids 200 + type, so each type keeps a single status-bar entry that newer replies replace.
		showNotification(context, 200 + type, buildNotification(context, intent, title, content, "FeedbackActivity")
				.setAutoCancel(autoCancel).setOngoing(ongoing).build());
	}

	/**
	 * Only stores an unread notify row, shown in the notification center.
	 */
	public static void silentNotification(Context context, String title, String content, int type) {
		NotificationEntity entity = new NotificationEntity();
		entity.title = title;
		entity.content = content;
		entity.type = type;
		saveNotification(context, entity);
	}

	/**
	 * Notification to oneself: stored as a task notify row and shown with its ring ("NO_SOUND" for
	 * none, null for the default), vibration and repeat.
	 */
	public static void notification(Context context, NotificationSelfFireEntity entity) {
		saveNotification(context, new NotificationEntity(entity));
		// setDefaults here replaces the default buildNotification chose, leaving vibration as the
		// only default and only when isViberate is set; sound, if any, is set explicitly below.
		Notification.Builder builder = buildNotification(context, null, entity.title,
				entity.content == null ? "" : entity.content, "NotificationCenterActivity").setAutoCancel(true)
				.setDefaults(entity.isViberate ? Notification.DEFAULT_VIBRATE : 0);
		// In silence time no sound is set at all; otherwise an empty ring means the system default
		// sound and anything else is parsed as a ringtone uri.
		if (!keepSilenceTime(context) && !"NO_SOUND".equals(entity.ring)) {
			builder.setSound(TextUtils.isEmpty(entity.ring) ? Settings.System.DEFAULT_NOTIFICATION_URI
					: Uri.parse(entity.ring));
		}
		Notification notification = builder.build();
		if (entity.isRepeat) {
			// FLAG_INSISTENT makes the sound repeat until the user opens or cancels the
			// notification.
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		showNotification(context, (int) System.currentTimeMillis(), notification);
	}

	/**
	 * Id 1, which MainActivity cancels; a tap opens VersionActivity.
	 */
	public static void updateVersionNotification(Context context) {
		showNotification(context, 1, buildNotification(context, null, "Memo Plus 通知",
				"Memo Plus 有新版本了 赶紧去下载吧......", "VersionActivity").setAutoCancel(true).build());
	}

	/**
	 * Content may hold HTML such as "<BR>". Sound and vibration by default, only vibration in the
	 * silence time. Without an intent a tap opens the named activity of ui.activity.
	 */
	private static Notification.Builder buildNotification(Context context, Intent intent, String title,
			String content, String activity) {
		if (intent == null) {
			// Resolved by class name, so moving or renaming an activity outside ui.activity leaves
			// the tap with no target.
			intent = new Intent().setClassName(context, "com.allenex.memoplus.ui.activity." + activity);
		}
		// NEW_TASK is needed because context may be a Service or the application, which have no
		// task to start the activity in.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code is the current time, so each notification gets its own PendingIntent
		// and FLAG_UPDATE_CURRENT cannot overwrite the intent of one still showing.
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(context.getApplicationInfo().icon)
				.setTicker(title).setContentTitle(title).setContentText(Html.fromHtml(content))
				.setWhen(System.currentTimeMillis()).setContentIntent(PendingIntent.getActivity(context,
						(int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setDefaults(keepSilenceTime(context) ? Notification.DEFAULT_VIBRATE : Notification.DEFAULT_ALL);
		// From API 26 a notification needs a channel; creating "memoplus" again with the same
		// values does nothing, so it is created on every build.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(new NotificationChannel("memoplus", "Memo+",
							NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("memoplus");
		}
		return builder;
	}

	private static void showNotification(Context context, int id, Notification notification) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	private static void saveNotification(Context context, NotificationEntity entity) {
		// Stamps creation time and the create status here, so callers only fill title, content and
		// type.
		entity.time = System.currentTimeMillis();
		entity.status = NotificationEntity.STATUS_CREATE;
		new MemoPlusDBHelper(context).insertNotification(entity);
	}

	/**
	 * True when silence is on (SilenceActivity) and now lies between its from time (default
	 * 22:00) and to time (default 08:00); the range may span midnight.
	 */
	public static boolean keepSilenceTime(Context context) {
		SharedPreferences settings = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		if (!settings.getBoolean("KEEPSILENCE", false)) {
			return false;
		}
		Calendar c = Calendar.getInstance();
		// Compares minutes since midnight.
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int from = settings.getInt("FROMHOUR", 22) * 60 + settings.getInt("FROMMINUTE", 0);
		int to = settings.getInt("TOHOUR", 8) * 60 + settings.getInt("TOMINUTE", 0);
		// With defaults from 1320 > to 480 the range wraps midnight: 23:30 (1410) and 07:59 (479)
		// are silent, 08:00 is not. Equal from and to give an empty range, never silent.
		return from <= to ? now >= from && now < to : now >= from || now < to;
	}

	public static void playSound(Context context) {
		// getRingtone may give null when the uri cannot be resolved, hence the check.
		Ringtone ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_NOTIFICATION_URI);
		if (ringtone != null) {
			ringtone.play();
		}
	}

	public static void vibrator(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
	}

	/*===========================================================
	 *                       UI
	 ============================================================*/

	public static void hideInputWindow(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showInputWindow(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
				InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Scales to the given width, keeping the aspect ratio.
	 */
	public static Bitmap imageScale(Bitmap bitmap, int width) {
		// Multiplies before dividing to keep integer precision: 400x300 scaled to width 200 gives
		// 300 * 200 / 400 = 150.
		return Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
	}

	/*===========================================================
	 *                       System settings
	 ============================================================*/

	public static boolean isAirplaneMode(Context context, ContentResolver resolver) {
		return Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static void saveAirplaneMode(Context context, ContentResolver resolver, boolean enable) {
		Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, enable ? 1 : 0);
		// Broadcasts the change with "state" so receivers see the new mode.
		context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", enable));
	}

	public static int getScreenBrightness(Context context) {
		// 255 when the setting is absent.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	public static void saveBrightness(ContentResolver resolver, int brightness) {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	/**
	 * Applies 0..255 to this activity's window only.
	 */
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Maps 0..255 to the 0..1 window fraction, e.g. 128 gives about 0.50; the system
		// brightness setting is left unchanged.
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}

	public static void startAutoBrightness(ContentResolver resolver) {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public static void stopAutoBrightness(ContentResolver resolver) {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public static boolean isAutoBrightness(ContentResolver resolver) {
		// Manual is the default, so a missing setting reads as not automatic.
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	public static int getScreenTimeout(Context context) {
		// Milliseconds; 60000, one minute, when absent.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
	}

	public static void saveScreenTimeout(ContentResolver resolver, int timeout) {
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout);
	}

	public static boolean getHapticFeedback(Context context) {
		// An absent setting reads as enabled.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
	}

	public static void savebHapticFeedback(ContentResolver resolver, boolean enable) {
		Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, enable ? 1 : 0);
	}

	/*===========================================================
	 *                       Files and system
	 ============================================================*/

	public static boolean isSDAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDPath() {
		// Null when external storage is not mounted.
		return isSDAvailable() ? Environment.getExternalStorageDirectory().getPath() : null;
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFolder(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children first, so each folder is empty by the time it is deleted; listFiles
				// gives null for a plain file, which ends the recursion. Only the top file's
				// delete result is returned.
				deleteFolder(f);
			}
		}
		return file.delete();
	}

	/**
	 * Title of a ringtone or media uri, or null.
	 */
	public static String getMediaNameFromURI(Context context, Uri uri) {
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		// Null when no Ringtone can be made for the uri.
		return ringtone == null ? null : ringtone.getTitle(context);
	}

	public static boolean isServiceRunning(Context context, String className) {
		for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
			// Matches the full class name of each running service.
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends one SMS part; the result is broadcast to SmsSendBroadcastReceiver as SENT_SMS_ACTION.
	 * date is not used.
	 */
	public static void sendMessage(Context context, String number, String text, long date) {
		Intent sent = new Intent(context, SmsSendBroadcastReceiver.class)
				.setAction(SmsSendBroadcastReceiver.SENT_SMS_ACTION);
		// Request code 0 and flags 0 make every send share one PendingIntent; no delivery intent
		// is requested.
		SmsManager.getDefault().sendTextMessage(number, null, text, PendingIntent.getBroadcast(context, 0, sent, 0),
				null);
	}

	/**
	 * Great-circle distance in metres (haversine).
	 */
	public static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		// 6371000 is the mean Earth radius in metres; one degree of latitude gives about 111195 m.
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
