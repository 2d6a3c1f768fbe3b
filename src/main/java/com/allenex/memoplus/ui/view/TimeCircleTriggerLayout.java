/*
 * Lets the user pick an hour and minute plus one repeat mode (daily, weekly, a day of the month, a
 * yearly date, lunar monthly, lunar yearly, lunar festival or solar term) and hands them to the
 * trigger entity. initLayout binds the buttons, reads the saved hour and minute, and posts a
 * delayed message whose handler sizes the mode buttons and restores the saved mode. Each mode
 * button except daily opens a choose dialog seeded from that mode's string field. The dialog's
 * close listener resets the previously active mode button, writes the new string and updates
 * loopType. check() validates this shared state and passes it to triggerEntity.prepare.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.CFChooseDialog;
import com.allenex.memoplus.ui.custom.CalendarGridView;
import com.allenex.memoplus.ui.custom.ChineseMonthChooseDialog;
import com.allenex.memoplus.ui.custom.ChineseYearChooseDialog;
import com.allenex.memoplus.ui.custom.MonthChooseDialog;
import com.allenex.memoplus.ui.custom.TimeChooseDialog;
import com.allenex.memoplus.ui.custom.WeekChooseDialog;
import com.allenex.memoplus.ui.custom.YearChooseDialog;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 定时触发器视图
 * 
 */
public class TimeCircleTriggerLayout extends TriggerLayout {

	/**
	 * HOUR and MINUTE are the keys for reading triggerEntity params and for dateValues; check()
	 * copies dateValues into the prepared map, so they appear there under these same keys.
	 */
	private static final String HOUR = "HOUR";				//小时
	private static final String MINUTE = "MINUTE";			//分钟
	private static final String DATE = "DAY";				//日期
	private static final String YEAR = "YEAR";				//年
	private static final String MONTH = "MONTH";			//月
	/**
	 * Parsed by showWeekView as comma-separated integers, with an optional trailing comma; each
	 * value minus 1 becomes a dialog index, e.g. "2,4," gives {1,3}.
	 */
	private String week;						//周循环时，循环的周数
	/**
	 * Single day number as text, e.g. "15"; the month listener keeps only values from 0 to 31.
	 */
	private String month;						//月循环时，每月的日期
	/**
	 * Stored as "<day>-<leap flag>", e.g. "15-1" when the leap month is included.
	 */
	private String chineseMonth;
	/**
	 * Stored as "<month>-<day>-<leap flag>" with 1-based month and day, e.g. "8-15-0".
	 */
	private String chineseYear;
	/**
	 * Stored as "<month>-<day>" with 1-based month and day, e.g. "2-14".
	 */
	private String year;
	/**
	 * 1 when the lunar monthly or lunar yearly choice includes the leap month; both modes share
	 * it, and check() writes it as "leap_m".
	 */
	private int leap;
	
	/**
	 * Holds the chosen hour and minute; -1 marks an unset value, and check() rejects anything
	 * outside 0-23 and 0-59.
	 */
	private HashMap<String, Integer> dateValues;	//内部定时值
	private Activity activity;
	private Button hmChooseBtn, ymChooseBtn, dayButton, weekDayBtn, 
				  chineseMonthBtn, chineseYearBtn, monthButton, yearButton, cfBtn;
	private CalendarGridView calendarGridView;
	
	/**
	 * Index picked in CFChooseDialog, -1 until a choice is made; cfType is 0 or 1 and selects loop
	 * type 7 or 8 through loopType = cfType + 7.
	 */
	private int cf = -1;
	private int cfType;
	/**
	 * 0 means no mode chosen (check() refuses it); 1 daily, 2 weekly, 3 monthly, 4 yearly, 5 lunar
	 * monthly, 6 lunar yearly, 7 lunar festival, 8 solar term.
	 */
	private int loopType = 0;
	
	/**
	 * Receives only message 100, which initLayout posts with an 800 ms delay; a view's width is 0
	 * until it has been laid out, so the delay lets dayButton be measured first.
	 */
	Handler myHandler = new Handler() {
		
		 @Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 100:
					//循环类型按钮等长
					int wid = dayButton.getWidth();
					dayButton.setWidth(wid);
					weekDayBtn.setWidth(wid);
					monthButton.setWidth(wid);
					yearButton.setWidth(wid);
					chineseMonthBtn.setWidth(wid);
					chineseYearBtn.setWidth(wid);
					// Restores the saved mode and its button text. For types 2 to 8 the matching
					// show method is called, and that also opens the mode's choose dialog.
					int type = (Integer)triggerEntity.getParams("LOOP_TYPE");
					String content = (String)triggerEntity.getParams("LOOP_CONTENT");
					String summary = (String)triggerEntity.getParams("SUMMARY");
					if(type == 1) {
						dayButton.setBackgroundResource(R.drawable.btn_blue_bg_click);
						dayButton.setTextColor(Color.WHITE);
					} else if(type == 2){
						week = content;
						weekDayBtn.setText(summary);
						showWeekView();
					} else if(type == 3){
						month = content;
						monthButton.setText(summary);
						showMonthView();
					}else if(type == 4){
						year = content;
						yearButton.setText(summary);
						showYearView();
					} else if(type == 5){
						chineseMonth = content;
						// A saved lunar monthly value such as "15-1" restores leap as 1; "15-0"
						// gives 0.
						leap = (content != null && content.endsWith("-1")) ? 1 : 0;
						chineseMonthBtn.setText(summary);
						showChineseMonthView();
					} else if(type == 6) {
						chineseYear = content;
						// Same leap rule for the three-part lunar yearly value, e.g. "8-15-1"
						// gives 1.
						leap = (content != null && content.endsWith("-1")) ? 1 : 0;
						chineseYearBtn.setText(summary);
						showChineseYearView();
					} else if(type == 7 || type == 8) {
						// content is the index that check() stored as cf + ""; type 7 maps back to
						// cfType 0 and type 8 to cfType 1.
						cf = Integer.parseInt(content);
						cfType = type - 7;
						AppUtils.log(Log.VERBOSE, "TEST", "cfType:" + cfType + "/type:" + type);
						cfBtn.setText(summary);
						showCFView();
					}
					// The show methods above only open dialogs, so loopType already holds the
					// restored mode when the user later closes a dialog and its listener reads it.
					loopType = type;
			} 
		 }
	};
	
	/**
	 * Cancel only restores the week button's background, depending on whether weekly is the active
	 * mode. Confirm with non-null days first resets whichever other mode was active.
	 */
	WeekChooseDialog.OnClosedListener weekClosedListener = new WeekChooseDialog.OnClosedListener() {
		@Override
		public void onClickedListener(String days, boolean ifConfirm) {
			if(!ifConfirm){
				if(loopType == 2){
					weekDayBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
				} else {
					weekDayBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
				}
			} else if(days != null){
				Button etc = null;
				// There is no case 2, so the week button is not reset here. The daily button is
				// handled inline because its inactive look uses the grey drawable, not
				// spinner_bg_anim.
				switch(loopType){
				case 4:
					etc = yearButton;
					yearButton.setText("每年循环");
					break;
				case 3:
					etc = monthButton;
					monthButton.setText("每月循环");
					break;
				case 1:
					dayButton.setText("每天");
					dayButton.setBackgroundResource(R.drawable.btn_grey_bg);
					dayButton.setTextColor(getResources().getColor(R.color.btn_text));
					break;
				case 5:
					etc = chineseMonthBtn;
					chineseMonthBtn.setText("农历每月");
					break;
				case 6:
					etc = chineseYearBtn;
					chineseYearBtn.setText("农历每年");
					break;
				case 7: 
				case 8:
					etc = cfBtn;
					cfBtn.setText("农历节日与节气");
					break;
				}
				if(etc != null){
					etc.setBackgroundResource(R.drawable.spinner_bg_anim);
					etc.setTextColor(getResources().getColor(R.color.btn_text));
				}
				// An empty selection clears the weekly mode to loopType 0, so check() will refuse
				// until another mode is chosen.
				if(days.equals("")){
					weekDayBtn.setText("每周循环");
					weekDayBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
					weekDayBtn.setTextColor(getResources().getColor(R.color.btn_text));
					week = "";
					loopType = 0;
				} else {
					// The label drops the final character of days, while week keeps the full
					// string; showWeekView accepts a trailing comma when it parses week back.
					weekDayBtn.setText("每周" + days.substring(0, days.length() - 1));
					weekDayBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
					weekDayBtn.setTextColor(getResources().getColor(R.drawable.white));
					week = days;
					loopType = 2;
				}
			}
		}
	};
	
	/**
	 * Same flow as the weekly listener, but it also handles a null-free confirm without checking
	 * days for null.
	 */
	MonthChooseDialog.OnClosedListener monthClosedListener = new MonthChooseDialog.OnClosedListener() {
		
		@Override
		public void onClickedListener(String days, boolean ifConfirm) {
			if(!ifConfirm){
				if(loopType == 3)
					monthButton.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
				else 
					monthButton.setBackgroundResource(R.drawable.spinner_bg_anim);
			} else {
				Button etc = null;
				switch(loopType){
				case 4:
					etc = yearButton;
					yearButton.setText("每年循环");
					break;
				case 2:
					etc = weekDayBtn;
					weekDayBtn.setText("每周循环");
					break;
				case 1:
					dayButton.setText("每天");
					dayButton.setBackgroundResource(R.drawable.btn_grey_bg);
					dayButton.setTextColor(getResources().getColor(R.color.btn_text));
					break;
				case 5:
					etc = chineseMonthBtn;
					chineseMonthBtn.setText("农历每月");
					break;
				case 6:
					etc = chineseYearBtn;
					chineseYearBtn.setText("农历每年");
					break;
				case 7: 
				case 8:
					etc = cfBtn;
					cfBtn.setText("农历节日与节气");
					break;
				}
				if(etc != null){
					etc.setBackgroundResource(R.drawable.spinner_bg_anim);
					etc.setTextColor(getResources().getColor(R.color.btn_text));
				}
				// m stays -1 when days is not an integer, so non-numeric text falls into the
				// clearing branch below; only 0 to 31 is accepted.
				int m = -1;
				try{
					m = Integer.parseInt(days);
				} catch(Exception e){}
				if(days.equals("") || m > 31 || m < 0){
					monthButton.setBackgroundResource(R.drawable.spinner_bg_anim);
					monthButton.setTextColor(getResources().getColor(R.color.btn_text));
					monthButton.setText("每月循环");
					month = "";
					loopType = 0;
				} else {
					// The day, week and year buttons are reset here as well as in the switch
					// above, whichever mode was active before.
					dayButton.setBackgroundResource(R.drawable.btn_grey_bg);
					dayButton.setTextColor(getResources().getColor(R.color.btn_text));
					weekDayBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
					weekDayBtn.setTextColor(getResources().getColor(R.color.btn_text));
					yearButton.setBackgroundResource(R.drawable.spinner_bg_anim);
					yearButton.setTextColor(getResources().getColor(R.color.btn_text));
					// For example days "15" gives the label 每月的15号 and stores month as "15".
					monthButton.setText("每月的" + days + "号");
					monthButton.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
					monthButton.setTextColor(getResources().getColor(R.drawable.white));
					month = days;
					loopType = 3;
				}
			}
		}
	};
	
	/**
	 * Cancel restores only the year button's background; confirm resets the previously active
	 * mode, then applies or clears the yearly date.
	 */
	YearChooseDialog.OnClosedListener yearClosedListener = new YearChooseDialog.OnClosedListener() {
		
		@Override
		public void onClickedListener(int[] days, boolean ifConfirm) {
			if(!ifConfirm){
				if(loopType == 4)
					yearButton.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
				else 
					yearButton.setBackgroundResource(R.drawable.spinner_bg_anim);
			} else {
				Button etc = null;
				// There is no case 4, so the year button is left for the branch below to style.
				switch(loopType){
				case 2:
					etc = weekDayBtn;
					weekDayBtn.setText("每周循环");
					break;
				case 3:
					etc = monthButton;
					monthButton.setText("每月循环");
					break;
				case 1:
					dayButton.setText("每天");
					dayButton.setBackgroundResource(R.drawable.btn_grey_bg);
					dayButton.setTextColor(getResources().getColor(R.color.btn_text));
					break;
				case 5:
					etc = chineseMonthBtn;
					chineseMonthBtn.setText("农历每月");
					break;
				case 6:
					etc = chineseYearBtn;
					chineseYearBtn.setText("农历每年");
					break;
				case 7: 
				case 8:
					etc = cfBtn;
					cfBtn.setText("农历节日与节气");
					break;
				}
				if(etc != null){
					etc.setBackgroundResource(R.drawable.spinner_bg_anim);
					etc.setTextColor(getResources().getColor(R.color.btn_text));
				}
				// The indexes are a 0-based month and day, and a day index above 30 clears the
				// mode. Valid input {1, 13} is stored as "2-14" and shown as 每年的2月14日.
				if(days[1] > 30){
					// In the clearing branch year is still written, with the day part 32, e.g. {1,
					// 31} stores "2-32" while loopType becomes 0.
					year = (days[0] + 1) + "-" + (32);
					loopType = 0;
					yearButton.setText("年循环");
					yearButton.setBackgroundResource(R.drawable.spinner_bg_anim);
					yearButton.setTextColor(getResources().getColor(R.color.btn_text));
				} else {
					yearButton.setText("每年的" + (days[0] + 1) + "月" + (days[1] + 1) + "日");
					yearButton.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
					yearButton.setTextColor(getResources().getColor(R.drawable.white));
					year = (days[0] + 1) + "-" + (days[1] + 1);
					loopType = 4;
				}
			}
		}
	};
	
	/**
	 * Cancel restores the lunar month button's background; confirm resets the previous mode and
	 * then validates the chosen day.
	 */
	ChineseMonthChooseDialog.OnClosedListener monthChineseClosedListener = new ChineseMonthChooseDialog.OnClosedListener() {
		
		@Override
		public void onClickedListener(String days, String display, boolean ifConfirm, boolean leapMonth) {
			if(!ifConfirm){
				if(loopType == 5){
					chineseMonthBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
				} else {
					chineseMonthBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
				}
			} else if(ifConfirm) {
				Button etc = null;
				switch(loopType){
				case 2:
					etc = weekDayBtn;
					weekDayBtn.setText("每周循环");
					break;
				case 3:
					etc = monthButton;
					monthButton.setText("每月循环");
					break;
				case 4:
					etc = yearButton;
					yearButton.setText("每年循环");
					break;
				case 1:
					dayButton.setText("每天");
					dayButton.setBackgroundResource(R.drawable.btn_grey_bg);
					dayButton.setTextColor(getResources().getColor(R.color.btn_text));
					break;
				case 6:
					etc = chineseYearBtn;
					chineseYearBtn.setText("农历每年");
					break;
				case 7: 
				case 8:
					etc = cfBtn;
					cfBtn.setText("农历节日与节气");
					break;
				}
				if(etc != null){
					etc.setBackgroundResource(R.drawable.spinner_bg_anim);
					etc.setTextColor(getResources().getColor(R.color.btn_text));
				}
				// m stays -1 for non-numeric days; only values from 1 to 30 are kept, everything
				// else clears the mode to 0.
				int m = -1;
				try{
					m = Integer.parseInt(days);
				} catch(Exception e){}
				if(days.equals("") || m > 30 || m < 1){
					chineseMonthBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
					chineseMonthBtn.setTextColor(getResources().getColor(R.color.btn_text));
					chineseMonthBtn.setText("农历每月");
					chineseMonth = "";
					loopType = 0;
				} else {
					chineseMonthBtn.setText("农历每月" + display + (leapMonth ? "(含闰月)" : ""));
					chineseMonthBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
					chineseMonthBtn.setTextColor(getResources().getColor(R.drawable.white));
					// For example days "15" with leapMonth true stores "15-1", which
					// showChineseMonthView splits back into day 15 and leap true.
					chineseMonth = days + "-" + (leapMonth ? 1 : 0);
					loopType = 5;
					leap = leapMonth ? 1 : 0;
				}
			}
		}
	};
		
	/**
	 * The background is set before ifConfirm is checked, so it runs on cancel too; on confirm the
	 * branch below then replaces it.
	 */
	ChineseYearChooseDialog.OnClosedListener yearChineseClosedListener = new ChineseYearChooseDialog.OnClosedListener() {
		
		@Override
		public void onClickedListener(int[] days, String[] display, boolean ifConfirm, boolean leapMonth) {
			if(loopType == 6){
				chineseYearBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
			} else {
				chineseYearBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
			}
			if(ifConfirm){
				Button etc = null;
				switch(loopType){
				case 2:
					etc = weekDayBtn;
					weekDayBtn.setText("每周循环");
					break;
				case 3:
					etc = monthButton;
					monthButton.setText("每月循环");
					break;
				case 4:
					etc = yearButton;
					yearButton.setText("每年循环");
					break;
				case 1:
					dayButton.setText("每天");
					dayButton.setBackgroundResource(R.drawable.btn_grey_bg);
					dayButton.setTextColor(getResources().getColor(R.color.btn_text));
					break;
				case 5:
					etc = chineseMonthBtn;
					chineseMonthBtn.setText("农历每月");
					break;
				case 7: 
				case 8:
					etc = cfBtn;
					cfBtn.setText("农历节日与节气");
					break;
				}
				if(etc != null){
					etc.setBackgroundResource(R.drawable.spinner_bg_anim);
					etc.setTextColor(getResources().getColor(R.color.btn_text));
				}
				// The daily button is reset on every confirm, on top of any reset done in the
				// switch.
				dayButton.setBackgroundResource(R.drawable.btn_grey_bg);
				dayButton.setTextColor(getResources().getColor(R.color.btn_text));
				// A day index above 29 clears the mode; otherwise {7, 14} with leapMonth false
				// stores "8-15-0" and loopType 6.
				if(days[1] > 29){
					chineseYear = (days[0] + 1) + "-" + (32);
					loopType = 0;
					chineseYearBtn.setText("年循环");
					chineseYearBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
					chineseYearBtn.setTextColor(getResources().getColor(R.color.btn_text));
				} else {
					chineseYearBtn.setText("农历每年" + display[0] + display[1] + (leapMonth ? "(含闰月)" : ""));
					chineseYearBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
					chineseYearBtn.setTextColor(getResources().getColor(R.drawable.white));
					chineseYear = (days[0] + 1) + "-" + (days[1] + 1) + "-" + (leapMonth ? 1 : 0);
					loopType = 6;
					leap = leapMonth ? 1 : 0;
				}
			}
		}
	};
	
	/**
	 * Only confirm does anything here, so cancelling leaves the festival button and loopType
	 * unchanged.
	 */
	CFChooseDialog.OnClosedListener onClosedListener = new CFChooseDialog.OnClosedListener() {
		
		@Override
		public void onClickedListener(int checkedIndex, int type, String display, boolean ifConfirm) {
			if(ifConfirm){
				Button etc = null;
				switch(loopType){
				case 2:
					etc = weekDayBtn;
					weekDayBtn.setText("每周循环");
					break;
				case 3:
					etc = monthButton;
					monthButton.setText("每月循环");
					break;
				case 4:
					etc = yearButton;
					yearButton.setText("每年循环");
					break;
				case 1:
					dayButton.setText("每天");
					dayButton.setBackgroundResource(R.drawable.btn_grey_bg);
					dayButton.setTextColor(getResources().getColor(R.color.btn_text));
					break;
				case 5:
					etc = chineseMonthBtn;
					chineseMonthBtn.setText("农历每月");
					break;
				case 6:
					etc = chineseYearBtn;
					chineseYearBtn.setText("农历每年");
					break;
				}
				if(etc != null){
					etc.setBackgroundResource(R.drawable.spinner_bg_anim);
					etc.setTextColor(getResources().getColor(R.color.btn_text));
				}
				cfBtn.setText("每年" + display);
				cfBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_selected);
				cfBtn.setTextColor(getResources().getColor(R.drawable.white));
				cfType = type;
				cf = checkedIndex;
				// type 0 gives loopType 7 (festival) and type 1 gives 8 (solar term), matching the
				// cases in check().
				loopType = cfType + 7;
			}			
		}
	};
	
	/**
	 * The context is cast to Activity, so the view must be created with an Activity context or the
	 * cast throws ClassCastException; the activity builds every dialog and supplies the display
	 * width.
	 */
	public TimeCircleTriggerLayout(Context context) {
		super(context);
		this.activity = (Activity)context;
	}

	/**
	 * Same Activity cast as the one-argument constructor; this is the path used when the view is
	 * inflated from XML.
	 */
	public TimeCircleTriggerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (Activity)context;
	}
	
	/**
	 * Must run before the delayed message is handled, since the handler uses the buttons found
	 * here and the listeners rely on dateValues.
	 */
	@Override
	public void initLayout() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);		//获取系统时间时值
		int minute = Calendar.getInstance().get(Calendar.MINUTE);			//获取系统时间分值
		// Saved values replace the current time only when neither hour nor minute is
		// Integer.MAX_VALUE.
		if(Integer.MAX_VALUE != (Integer)triggerEntity.getParams(HOUR) && 
				Integer.MAX_VALUE != (Integer)triggerEntity.getParams(MINUTE)){
			hour = (Integer)triggerEntity.getParams(HOUR);
			minute = (Integer)triggerEntity.getParams(MINUTE);
		}
		// 时分选择按钮
		hmChooseBtn = (Button)findViewById(R.id.datetime_hour_minute_choose_2);
		
		// A saved -1 leaves the button's existing label, marking the time as not chosen.
		if (minute != -1 && hour != -1) {
			hmChooseBtn.setText(String.format("%02d", hour) + "时 "
					+ String.format("%02d", minute) + "分");
		}
		dateValues = new HashMap<String, Integer>();
		dateValues.put(HOUR, hour);
		dateValues.put(MINUTE, minute);
		hmChooseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unset -1 value opens the dialog at the current time instead; only a confirmed
				// close writes the new values back.
				int hour = dateValues.get(HOUR);
				int minute = dateValues.get(MINUTE);
				if(hour == -1 || minute == -1) {
					hour = Calendar.getInstance().get(
							Calendar.HOUR_OF_DAY); // 获取系统时间时值
					minute = Calendar.getInstance().get(
							Calendar.MINUTE); // 获取系统时间分值
				}
				new TimeChooseDialog(activity, hour, minute).setDialogCloseListener(
						new TimeChooseDialog.DialogCloseListener() {
							
							@Override
							public void onDialogClosed(boolean isConfirmed, int... timeValues) {
								if(isConfirmed){
									hmChooseBtn.setText(String.format("%02d", timeValues[0]) + "时 "
											+ String.format("%02d", timeValues[1]) + "分");
									dateValues.put(HOUR, timeValues[0]);
									dateValues.put(MINUTE, timeValues[1]);
								}
							}
						}).show();
			}
		});
		
		dayButton = (Button) findViewById(R.id.date_time_trigger_day_bt);
		// Daily needs no dialog: clicking selects it at once, resetting any other active mode
		// button first.
		dayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Button etc = null;
				switch(loopType){
				case 2:
					etc = weekDayBtn;
					weekDayBtn.setText("每周循环");
					break;
				case 3:
					etc = monthButton;
					monthButton.setText("每月循环");
					break;
				case 4:
					etc = yearButton;
					yearButton.setText("每年循环");
					break;
				case 5:
					etc = chineseMonthBtn;
					chineseMonthBtn.setText("农历每月");
					break;
				case 6:
					etc = chineseYearBtn;
					chineseYearBtn.setText("农历每年");
					break;
				case 7: 
				case 8:
					etc = cfBtn;
					cfBtn.setText("农历节日与节气");
					break;
				}
				if(etc != null){
					etc.setBackgroundResource(R.drawable.spinner_bg_anim);
					etc.setTextColor(getResources().getColor(R.color.btn_text));
				}
				dayButton.setBackgroundResource(R.drawable.btn_blue_bg_click);
				dayButton.setTextColor(Color.WHITE);
				loopType = 1;
			}
		});
		
		weekDayBtn = (Button) findViewById(R.id.date_time_trigger_week_bt);
		weekDayBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showWeekView();
			}
		});
		monthButton = (Button) findViewById(R.id.date_time_trigger_month_bt);
		monthButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMonthView();
			}
		});
		yearButton = (Button) findViewById(R.id.date_time_trigger_year_bt);
		yearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showYearView();
			}
		});
		chineseMonthBtn = (Button) findViewById(R.id.date_time_trigger_month_bt_chinese);
		chineseYearBtn = (Button) findViewById(R.id.date_time_trigger_year_bt_chinese);
		cfBtn = (Button) findViewById(R.id.datetime_chinese_festival);
		chineseMonthBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChineseMonthView();
			}
		});
		chineseYearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChineseYearView();
			}
		});
		cfBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCFView();
			}
		});
		// Message 100 is handled by myHandler after 800 ms to size buttons and restore the saved
		// mode.
		myHandler.sendEmptyMessageDelayed(100, 800);
	}
	
	private void showWeekView(){
		int[] w;
		// A null week opens the dialog with nothing selected.
		if(week != null){
			try{
				String[] wk = null;
				if(week.endsWith(",")){
					wk = week.substring(0, week.length() - 1).split(",");
				} else {
					wk = week.split(",");
				}
				// More than seven entries are cut to the first seven.
				if(wk.length > 7){
					AppUtils.log(16, "MemoPlus", "Week loop, array index out of bounds!");
					w = new int[7];
				} else {
					w = new int[wk.length];
				}
				for(int i = 0, j = w.length; i < j; i++){
					w[i] = Integer.parseInt(wk[i]) - 1;
				}
			} catch(Exception e){
				e.printStackTrace();
				w = new int[]{};
			}
		} else w = new int[]{};
		// The pressed background stays while the dialog is open; the close listener sets the final
		// one.
		weekDayBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_click);
		WeekChooseDialog v = new WeekChooseDialog(activity, w);
		v.setOnClosedListener(weekClosedListener).show();
	}
	
	private void showMonthView(){
		int m;
		if(month != null){
			try{
				// The trailing comma is removed from the month field itself, not from a copy, so
				// the stored value changes.
				if(month.endsWith(",")){
					month = month.substring(0, month.length() - 1);
				}
				m = Integer.parseInt(month);
			} catch(Exception e){
				e.printStackTrace();
				// A null or unparseable month opens the dialog with 0.
				m = 0;
			}
		} else m = 0;
		monthButton.setBackgroundResource(R.drawable.btn_select_arrow_bg_click);
		MonthChooseDialog v = new MonthChooseDialog(activity, m, activity.getWindowManager().getDefaultDisplay().getWidth() / 7);
		v.setOnClosedListener(monthClosedListener).show();
	}
	
	private void showYearView(){
		int m = 0, d = 0;
		try{
			if(year != null){
				// "2-14" gives m 1 and d 13. If parsing fails part way, values already parsed are
				// kept, e.g. "2" leaves m 1 and d 0.
				String[] s = year.split("-");
				m = Integer.parseInt(s[0]) - 1;
				d = Integer.parseInt(s[1]) - 1;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		yearButton.setBackgroundResource(R.drawable.btn_select_arrow_bg_click);
		YearChooseDialog v = new YearChooseDialog(activity, m, d, activity.getWindowManager().getDefaultDisplay().getWidth() / 7);
		v.setOnClosedListener(yearClosedListener).show();
	}
	
	private void showChineseMonthView(){
		int m;
		boolean leapMonth = false;
		if(chineseMonth != null){
			try{
				String[] s = chineseMonth.split("-");
				// Unlike the yearly views, the day is passed without subtracting 1, e.g. "15-1"
				// gives m 15 and leapMonth true.
				m = Integer.parseInt(s[0]);
				if(Integer.parseInt(s[1]) == 1){
					leapMonth = true;
				} else {
					leapMonth = false;
				}
			} catch(Exception e){
				e.printStackTrace();
				// On failure m resets to 0, but leapMonth keeps any value set before the error.
				m = 0;
			}
		} else m = 0;
		chineseMonthBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_click);
		ChineseMonthChooseDialog v = new ChineseMonthChooseDialog(activity, m, activity.getWindowManager().getDefaultDisplay().getWidth() / 7, leapMonth);
		v.setOnClosedListener(monthChineseClosedListener).show();
	}
	
	private void showChineseYearView(){
		int m = 0, d = 0;
		boolean leapMonth = false;
		try{
			if(chineseYear != null){
				// "8-15-1" gives m 7, d 14 and leapMonth true; a failure keeps whatever was parsed
				// before it.
				String[] s = chineseYear.split("-");
				m = Integer.parseInt(s[0]) - 1;
				d = Integer.parseInt(s[1]) - 1;
				if(Integer.parseInt(s[2]) == 1){
					leapMonth = true;
				} else {
					leapMonth = false;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		chineseYearBtn.setBackgroundResource(R.drawable.btn_select_arrow_bg_click);
		ChineseYearChooseDialog v = new ChineseYearChooseDialog(activity, m, d, activity.getWindowManager().getDefaultDisplay().getWidth() / 7, leapMonth);
		v.setOnClosedListener(yearChineseClosedListener).show();
	}
	
	private void showCFView(){
		// Before any choice cf is -1 and cfType 0.
		CFChooseDialog cd = new CFChooseDialog(activity, cf, cfType);
		cd.setOnClosedListener(onClosedListener).show();
	}

	@Override
	public boolean check() {
		// A time still at -1 fails here, so an unset time blocks saving.
		if (dateValues.get(HOUR) < 0 || dateValues.get(HOUR) > 23 || dateValues.get(MINUTE) < 0
				|| dateValues.get(MINUTE) > 59) {
			FrameUtil.ShowNotification(activity, "请设置时分");
			return false;
		}
		HashMap<String, Object> values = new HashMap<String, Object>();
		String loopContent = null;
		AppUtils.log(Log.VERBOSE, "TEST", "loopType:" + loopType);
		// Modes 1 to 4 format start_time directly from hour and minute; modes 5 to 8 pass the
		// stored string and the mode number to AppUtils.computeExecuteCalendar, then
		// AppUtils.getTime.
		switch(loopType) {
			case 0:
				FrameUtil.ShowNotification(activity, "请选择循环的方式");
				return false;
			case 1:
				values.put("loop_content", "");
				values.put("summary", "每天");
				values.put("start_time", AppUtils.getFormatDateTime(dateValues.get(HOUR), dateValues.get(MINUTE)));
				break;
			case 2:
				loopContent = week;
				values.put("loop_content", loopContent);
				values.put("summary", weekDayBtn.getText()
						.toString());
				values.put("start_time", AppUtils.getFormatDateTime(dateValues.get(HOUR), dateValues.get(MINUTE)));
				break;
			case 3:
				loopContent = month;
				values.put("loop_content", loopContent);
				values.put("summary",
						monthButton.getText().toString());
				values.put("start_time", AppUtils.getFormatDateTime(dateValues.get(HOUR), dateValues.get(MINUTE)));
				break;
			case 4:
				loopContent = year;
				values.put("loop_content", loopContent);
				values.put("summary", yearButton.getText()
						.toString());
				values.put("start_time", AppUtils.getFormatDateTime(dateValues.get(HOUR), dateValues.get(MINUTE)));
				break;
			case 5:
				loopContent = chineseMonth;
				values.put("loop_content", loopContent);
				values.put("summary", chineseMonthBtn.getText().toString());
				values.put("type", 0);
				values.put("date", chineseMonth);
				values.put("flag", 1);
				values.put("leap_m", leap);
				values.put("start_time", AppUtils.getTime(
						AppUtils.computeExecuteCalendar(chineseMonth, dateValues.get(HOUR), dateValues.get(MINUTE),
								5, false)));
				break;
			case 6:
				loopContent = chineseYear;
				values.put("loop_content", loopContent);
				values.put("summary", chineseYearBtn.getText().toString());
				values.put("type", 1);
				// "8-15-0" yields date "15" and month "8".
				String[] s = chineseYear.split("-");
				values.put("date", s[1]);
				values.put("month", s[0]);
				values.put("flag", 1);
				values.put("leap_m", leap);
				values.put("start_time", AppUtils.getTime(
						AppUtils.computeExecuteCalendar(chineseYear, dateValues.get(HOUR), dateValues.get(MINUTE),
								6, false)));
				break;
			case 7:
				loopContent = cf + "";
				values.put("loop_content", loopContent);
				values.put("summary", cfBtn.getText().toString());
				values.put("type", 2);
				values.put("cn_fest", cf);
				values.put("flag", 1);
				values.put("start_time", AppUtils.getTime(AppUtils.computeExecuteCalendar((cf + ""), dateValues.get(HOUR),
						dateValues.get(MINUTE), 7, false)));
				break;
			case 8:
				loopContent = cf + "";
				values.put("loop_content", loopContent);
				values.put("summary", cfBtn.getText().toString());
				values.put("type", 3);
				values.put("solar_term", cf);
				values.put("flag", 1);
				values.put("start_time", AppUtils.getTime(AppUtils.computeExecuteCalendar((cf + ""), dateValues.get(HOUR),
						dateValues.get(MINUTE), 8, false)));
				break;
			
		}
		// loop_type and the hour and minute entries are added after the switch; prepare is reached
		// only when validation has passed.
		values.put("loop_type", loopType);
		values.putAll(dateValues);
		triggerEntity.prepare(values);
		return true;
	}

}
