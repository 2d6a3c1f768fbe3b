/*
 * A dialog that picks a lunar month and day of the year. Previous and next page through the 12
 * months with wraparound, and each page rebuilds the 30-day grid through
 * ChineseMonthChooseDialog.fillDays. Changing the month clears the day. Confirm reports the
 * 0-based month and day, their display names and the leap flag. The cancel listener also fires
 * after a confirm, so a listener must be set before the dialog can close.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.ChineseCalendar;

/**
 * 农历每年的日期选择: a lunar month (paged with previous/next) and one of its 30 days, and whether
 * the leap month counts too. Like YearChooseDialog, cancel() after a confirm reports (null, null,
 * false, false) once more.
 */
public class ChineseYearChooseDialog extends BaseDialog {

	/**
	 * Holds one character per month, indexed by the 0-based month, and "月" is appended when the
	 * text is shown. Month 0 gives "正月" and month 11 gives "腊月".
	 */
	private static final String MONTHS = "正二三四五六七八九十冬腊";

	private LinearLayout gridView;
	private TextView monthTextView;
	private CheckBox leapCheckBox;
	/**
	 * 0-based month 0..11 and day 0..29; a day outside 0..29 means none is selected.
	 */
	private int month, day;
	private int width;
	private boolean leap;
	private OnClosedListener onClosedListener;

	public interface OnClosedListener {
		public void onClickedListener(int[] days, String[] display, boolean confirm, boolean leapMonth);
	}

	public ChineseYearChooseDialog(Context context, int month, int day, int width, boolean leap) {
		super(context);
		// Any month outside 0..11 falls back to 0. The day is not checked here, because an
		// out-of-range day simply means no selection.
		this.month = month < 0 || month > 11 ? 0 : month;
		this.day = day;
		this.width = width;
		this.leap = leap;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClosedListener.onClickedListener(null, null, false, false);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chinese_year_check_dialog);
		gridView = (LinearLayout) findViewById(R.id.year_check_grid);
		monthTextView = (TextView) findViewById(R.id.year_check_dialog_month_textview);
		leapCheckBox = (CheckBox) findViewById(R.id.chinese_leapmonth_checkbox);
		leapCheckBox.setChecked(leap);
		findViewById(R.id.year_check_dialog_month_previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding 11 before the modulo steps back one month without a negative result, so
				// month 0 goes to 11.
				month = (month + 11) % 12;
				// The day chosen belonged to the old month's page, so it is cleared. The user must
				// pick again before confirming.
				day = -1;
				updateDaysView();
			}
		});
		findViewById(R.id.year_check_dialog_month_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month = (month + 1) % 12;
				day = -1;
				updateDaysView();
			}
		});
		findViewById(R.id.year_check_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (day < 0 || day > 29) {
					Toast.makeText(getContext(), "请选择", Toast.LENGTH_SHORT).show();
					return;
				}
				// Unlike the month dialog, the numbers stay 0-based. For example, month 1 with day
				// 4 reports {1, 4} and the display strings {"二月", name of day 5}.
				onClosedListener.onClickedListener(new int[] { month, day },
						new String[] { MONTHS.charAt(month) + "月", ChineseCalendar.getDayName(day + 1) },
						true, leapCheckBox.isChecked());
				cancel();
			}
		});
		findViewById(R.id.year_check_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		// This builds the first page only after the text view and grid have been looked up,
		// because updateDaysView writes into both.
		updateDaysView();
	}

	private void updateDaysView() {
		monthTextView.setText(MONTHS.charAt(month) + "月");
		// fillDays clears the grid first, so each call replaces the previous month's buttons and
		// highlights the current day, if any.
		ChineseMonthChooseDialog.fillDays(gridView, 30, day, width,
				new ChineseMonthChooseDialog.OnDayClickedListener() {
					@Override
					public void onDayClicked(int position) {
						day = position;
					}
				});
	}

	public ChineseYearChooseDialog setOnClosedListener(OnClosedListener listener) {
		this.onClosedListener = listener;
		return this;
	}
}
