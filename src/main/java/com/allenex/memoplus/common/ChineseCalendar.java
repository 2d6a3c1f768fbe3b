package com.allenex.memoplus.common;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * GregorianCalendar that also answers the Chinese calendar through get(int): 802 Chinese month
 * (1..12, also for a leap month), 803 Chinese day (1..30), and the Gregorian day of month of this
 * month's solar terms, 804 sectional (节) and 805 principal (中气). getChinese gives the text for 802..805. The lunar date comes from
 * android.icu.util.ChineseCalendar.
 */
public class ChineseCalendar extends GregorianCalendar {

	private static final long serialVersionUID = 1L;

	private static final String SECTIONAL_TERMS = "小寒立春惊蛰清明立夏芒种小暑立秋白露寒露立冬大雪";
	private static final String PRINCIPLE_TERMS = "大寒雨水春分谷雨小满夏至大暑处暑秋分霜降小雪冬至";

	/**
	 * Gregorian festivals: 0-based month, then day of month, to name.
	 */
	public static final Map<Integer, HashMap<Integer, String>> CHINESE_FESTIVALS = new HashMap<Integer, HashMap<Integer, String>>();

	static {
		String[] festivals = { "0-1-元旦", "1-14-情人节", "2-8-妇女节", "3-1-愚人节", "4-1-劳动节", "4-4-青年节",
				"5-1-儿童节", "6-1-建党节", "7-1-建军节", "8-10-教师节", "9-1-国庆节", "11-25-圣诞节" };
		for (String festival : festivals) {
			String[] s = festival.split("-");
			if (!CHINESE_FESTIVALS.containsKey(Integer.valueOf(s[0]))) {
				CHINESE_FESTIVALS.put(Integer.valueOf(s[0]), new HashMap<Integer, String>());
			}
			CHINESE_FESTIVALS.get(Integer.valueOf(s[0])).put(Integer.valueOf(s[1]), s[2]);
		}
	}

	public ChineseCalendar() {
		super();
	}

	public ChineseCalendar(int year, int month, int day) {
		super(year, month, day);
	}

	public static int daysInGregorianMonth(int year, int month) {
		return new GregorianCalendar(year, month, 1).getActualMaximum(DAY_OF_MONTH);
	}

	@Override
	public int get(int field) {
		if (field < 802 || field > 805) {
			return super.get(field);
		}
		if (field > 803) {
			// The terms of month m lie at the sun's longitudes 285 + 30m (sectional) and 300 + 30m.
			return termDay(super.get(YEAR), super.get(MONTH), (field == 804 ? 285 : 300) + 30 * super.get(MONTH));
		}
		android.icu.util.ChineseCalendar c = new android.icu.util.ChineseCalendar(getTime());
		return field == 802 ? c.get(android.icu.util.Calendar.MONTH) + 1 : c.get(android.icu.util.Calendar.DAY_OF_MONTH);
	}

	/**
	 * 802 gives the month name ("闰" in front for a leap month), 803 the day name, 804 and 805 the
	 * term name; other fields give null.
	 */
	public String getChinese(int field) {
		int month = super.get(MONTH);
		switch (field) {
		case 802:
			boolean leap = new android.icu.util.ChineseCalendar(getTime()).get(android.icu.util.Calendar.IS_LEAP_MONTH) == 1;
			return (leap ? "闰" : "") + "正二三四五六七八九十冬腊".charAt(get(802) - 1) + "月";
		case 803:
			return getDayName(get(803));
		case 804:
			return SECTIONAL_TERMS.substring(month * 2, month * 2 + 2);
		case 805:
			return PRINCIPLE_TERMS.substring(month * 2, month * 2 + 2);
		}
		return null;
	}

	/**
	 * 初一 .. 三十 for the 1-based lunar day.
	 */
	public static String getDayName(int day) {
		if (day % 10 == 0) {
			return (day == 10 ? "初" : "一二三".charAt(day / 10 - 1) + "") + "十";
		}
		return "初十廿".charAt(day / 10) + "" + "一二三四五六七八九".charAt(day % 10 - 1);
	}

	/**
	 * First day of the month (Beijing time) by whose end the sun's apparent longitude has passed
	 * the given degrees, by the low-precision solar formula of the Astronomical Almanac (about
	 * 0.01 degree, a quarter of an hour).
	 */
	private static int termDay(int year, int month, double longitude) {
		GregorianCalendar end = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
		end.clear();
		end.set(year, month, 2);
		for (int day = 1;; day++, end.add(DATE, 1)) {
			// Days since J2000.0 (2000-01-01 12:00 UT)
			double n = (end.getTimeInMillis() - 946728000000L) / 86400000.0;
			double g = Math.toRadians(357.528 + 0.9856003 * n);
			double l = 280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g);
			if (((l - longitude) % 360 + 360) % 360 < 180) {
				return day;
			}
		}
	}
}
