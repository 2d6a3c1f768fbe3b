/*
 * Lets the user choose a fixed date and time for a trigger through a month grid, a year-month
 * dialog, previous and next month buttons and an hour-minute dialog. initLayout seeds the shared
 * dateValues map from the trigger's saved YEAR, MONTH, DAY, HOUR and MINUTE, using the current
 * date or time wherever Integer.MAX_VALUE is stored; every listener then reads and updates that
 * map. check takes the day from the grid, validates ranges, rejects a moment already past and
 * hands the map to triggerEntity.prepare. MONTH is kept 1-based while Calendar months are 0-based,
 * hence the plus or minus one at each conversion.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.ChineseCalendar;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.CalendarGridView;
import com.allenex.memoplus.ui.custom.DateChooseDialog;
import com.allenex.memoplus.ui.custom.TimeChooseDialog;

import java.util.Calendar;
import java.util.HashMap;

public class TimeFixTriggerLayout extends TriggerLayout {

	private CalendarGridView calendarGridView;
	private Button ymChooseBtn;
	private Button hmChooseBtn;
	/**
	 * Keyed by the constants below; DATE maps to the parameter name "DAY".
	 */
	private HashMap<String, Integer> dateValues;
	private static final String YEAR = "YEAR";
	private static final String MONTH = "MONTH";
	private static final String HOUR = "HOUR";
	private static final String MINUTE = "MINUTE";
	private static final String DATE = "DAY";
	/**
	 * Both constructors cast the context, so this layout has to be created inside an Activity;
	 * dialogs and display width come from it.
	 */
	private Activity activity;

	public TimeFixTriggerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
	}

	public TimeFixTriggerLayout(Context context) {
		super(context);
		activity = (Activity) context;
	}

	@Override
	public void initLayout() {
		dateValues = new HashMap<String, Integer>();
		// 处理年月日
		if (Integer.MAX_VALUE == (Integer) triggerEntity.getParams(YEAR)
				|| Integer.MAX_VALUE == (Integer) triggerEntity
						.getParams(MONTH)) {
			dateValues.put(YEAR, Calendar.getInstance().get(Calendar.YEAR));
			dateValues.put(MONTH, Calendar.getInstance().get(Calendar.MONTH) + 1);
		} else {
			dateValues.put(YEAR, (Integer) triggerEntity.getParams(YEAR));
			dateValues.put(MONTH, (Integer) triggerEntity.getParams(MONTH));
		}
		if (Integer.MAX_VALUE != (Integer) triggerEntity.getParams(DATE)) {
			dateValues.put(DATE, (Integer) triggerEntity.getParams(DATE));
		} else {
			dateValues.put(DATE, Calendar.getInstance().get(Calendar.DATE));
		}

		// 处理时分
		if (Integer.MAX_VALUE != (Integer) triggerEntity.getParams(HOUR)) {
			dateValues.put(HOUR, (Integer) triggerEntity.getParams(HOUR));
			dateValues.put(MINUTE, (Integer) triggerEntity.getParams(MINUTE));
		} else {
			dateValues.put(HOUR, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			dateValues.put(MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
		}

		ymChooseBtn = (Button) findViewById(R.id.datetime_year_month_choose);
		hmChooseBtn = (Button) findViewById(R.id.datetime_hour_minute_choose);
		ChineseCalendar calendar = new ChineseCalendar();
		calendar.add(Calendar.MINUTE, 1);
		calendar.set(Calendar.YEAR, dateValues.get(YEAR));
		// Converts to Calendar's 0-based month; e.g. stored 3 becomes 2.
		calendar.set(Calendar.MONTH, dateValues.get(MONTH) - 1);
		calendar.set(Calendar.DATE, dateValues.get(DATE));

		// 初始化日期显示
		hmChooseBtn.setText(String.format("%02d", dateValues.get(HOUR)) + "时"
				+ String.format("%02d", dateValues.get(MINUTE)) + "分");
		ymChooseBtn.setText(dateValues.get(YEAR) + "年"
				+ String.format("%02d", dateValues.get(MONTH)) + "月");
		calendarGridView = (CalendarGridView) findViewById(R.id.calender_grid);
		// Each grid cell is one seventh of the display width, one column per weekday; the restored
		// day is passed here, while the month-changing paths below pass -1.
		calendarGridView.setCalendar(calendar, dateValues.get(DATE), activity
				.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 7);

		// 年月点击监听器
		ymChooseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int year = dateValues.get(YEAR);
				int month = dateValues.get(MONTH);
				// A year or month of -1 falls back to today's values before the dialog opens.
				if (year == -1 || month == -1) {
					year = Calendar.getInstance().get(Calendar.YEAR);
					month = Calendar.getInstance().get(Calendar.MONTH) + 1;
				}
				DateChooseDialog dialog = new DateChooseDialog(activity, year,
						month);
				dialog.setDialogCloseListener(new DateChooseDialog.DialogCloseListener() {
					@Override
					public void onDialogClosed(boolean isConfirm, int... values) {
						// A confirmed choice updates the map and redraws the grid from day 1 of
						// that month, passing -1 as the day.
						if (isConfirm) {
							ymChooseBtn.setText(values[0] + "年"
									+ String.format("%02d", values[1]) + "月");
							dateValues.put(YEAR, values[0]);
							dateValues.put(MONTH, values[1]);
							calendarGridView
									.setCalendar(
											new ChineseCalendar(values[0],
													values[1] - 1, 1),
											-1,
											activity.getWindow()
													.getWindowManager()
													.getDefaultDisplay()
													.getWidth() / 7);
						}
					}
				}).show();
			}
		});

		// 点击时间
		hmChooseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = dateValues.get(HOUR);
				int minute = dateValues.get(MINUTE);
				if (hour == -1 || minute == -1) {
					hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					minute = Calendar.getInstance().get(Calendar.MINUTE);
				}
				TimeChooseDialog dialog = new TimeChooseDialog(activity, hour,
						minute);
				dialog.setDialogCloseListener(new TimeChooseDialog.DialogCloseListener() {

					@Override
					public void onDialogClosed(boolean isConfirm, int... values) {
						if (isConfirm) {
							hmChooseBtn.setText(String.format("%02d", values[0])
									+ "时"
									+ String.format("%02d", values[1])
									+ "分");
							dateValues.put(HOUR, values[0]);
							dateValues.put(MINUTE, values[1]);
						}
					}
				}).show();
			}
		});

		// 上一个月
		findViewById(R.id.year_check_dialog_month_previous).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Month stepping goes through Calendar on the first of the month so year
						// rollover works; January minus one month gives December of the previous
						// year, stored as MONTH 12.
						ChineseCalendar c = new ChineseCalendar(
								dateValues.get(YEAR), dateValues.get(MONTH) - 1,
								1);
						c.add(Calendar.MONTH, -1);
						dateValues.put(YEAR, c.get(Calendar.YEAR));
						dateValues.put(MONTH, c.get(Calendar.MONTH) + 1);
						ymChooseBtn.setText(dateValues.get(YEAR) + "年"
								+ String.format("%02d", dateValues.get(MONTH))
								+ "月");
						calendarGridView.setCalendar(c, -1, activity
								.getWindow().getWindowManager()
								.getDefaultDisplay().getWidth() / 7);
					}
				});

		// 下一个月
		findViewById(R.id.year_check_dialog_month_next).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						ChineseCalendar c = new ChineseCalendar(
								dateValues.get(YEAR), dateValues.get(MONTH) - 1,
								1);
						// Same as the previous-month handler with +1, so December rolls into
						// January of the next year.
						c.add(Calendar.MONTH, 1);
						dateValues.put(YEAR, c.get(Calendar.YEAR));
						dateValues.put(MONTH, c.get(Calendar.MONTH) + 1);
						ymChooseBtn.setText(dateValues.get(YEAR) + "年"
								+ String.format("%02d", dateValues.get(MONTH))
								+ "月");
						calendarGridView.setCalendar(c, -1, activity
								.getWindow().getWindowManager()
								.getDefaultDisplay().getWidth() / 7);
					}
				});
	}

	@Override
	public boolean check() {
		// Year outside 1900 to 2100 and month outside 1 to 12 both show the same message asking
		// for year and month.
		if (dateValues.get(YEAR) < 1900 || dateValues.get(YEAR) > 2100) {
			FrameUtil.ShowNotification(activity, "请设置年月");
			return false;
		}
		if (dateValues.get(MONTH) < 1 || dateValues.get(MONTH) > 12) {
			FrameUtil.ShowNotification(activity, "请设置年月");
			return false;
		}
		if (dateValues.get(HOUR) < 0 || dateValues.get(HOUR) > 23
				|| dateValues.get(MINUTE) < 0 || dateValues.get(MINUTE) > 59) {
			FrameUtil.ShowNotification(activity, "请设置时分");
			return false;
		}
		// The grid value is shifted by one to form the day of month, overwriting the DAY restored
		// in initLayout.
		int currentDate = calendarGridView.getCurrentDate() + 1;
		dateValues.put(DATE, currentDate);
		if (dateValues.get(DATE) < 1 || dateValues.get(DATE) > 31) {
			FrameUtil.ShowNotification(activity, "请设置天");
			return false;
		}
		// 判断是否设置的时间是否合法（时间是否已经过去）
		Calendar c = Calendar.getInstance();
		// The five-argument set leaves seconds and milliseconds from getInstance, so only year
		// through minute come from the choice.
		c.set(dateValues.get(YEAR), dateValues.get(MONTH) - 1, dateValues.get(DATE),
				dateValues.get(HOUR), dateValues.get(MINUTE));
		if (c.getTimeInMillis() < System.currentTimeMillis()) {
			FrameUtil.ShowNotification(activity, "不能选择过去的时间");
			return false;
		}
		// All dateValues entries go to prepare; start_time, e.g. "2025:3:7" with unpadded month
		// and day, is added only when contentEntity is set.
		HashMap<String, Object> value = new HashMap<String, Object>();
		value.putAll(this.dateValues);
		if (this.triggerEntity.contentEntity != null) {
			value.put("start_time", dateValues.get(YEAR) + ":"
					+ dateValues.get(MONTH) + ":" + dateValues.get(DATE));
		}
		triggerEntity.prepare(value);
		return true;
	}
}
