/*
 * A dialog that picks one lunar day of the month. The day comes in 1-based, is held 0-based while
 * the dialog is open, and is reported 1-based together with its display name and the leap flag.
 * The static fillDays helper builds the seven-wide grid of day buttons and tracks the selection
 * through a callback. ChineseYearChooseDialog reuses that helper. A listener must be set before
 * the dialog can close, because the cancel path always calls it.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.ChineseCalendar;

/**
 * 农历每月的日期选择: one of the 30 lunar days, and whether leap months count too. Like
 * MonthChooseDialog, cancel() after a confirm reports (null, null, false, false) once more.
 */
public class ChineseMonthChooseDialog extends BaseDialog {

	private LinearLayout gridView;
	private CheckBox leapCheckBox;
	/**
	 * 0-based lunar day, 0..29; any other value means nothing is selected.
	 */
	private int day;
	private int width;
	private boolean leap;
	private OnClosedListener onClosedListener;

	public interface OnClosedListener {
		public void onClickedListener(String day, String display, boolean confirm, boolean leapMonth);
	}

	/**
	 * day is the 1-based lunar day, 0 for none. width is the side of a day cell in px.
	 */
	public ChineseMonthChooseDialog(Context context, int day, int width, boolean leap) {
		super(context);
		// Converts the 1-based day to the 0-based index. A day of 15 becomes 14, and the "none"
		// value 0 becomes -1, which highlights no button.
		this.day = day - 1;
		this.width = width;
		this.leap = leap;
		// This runs on every cancel, including the cancel() after a confirm, a back press, and the
		// cancel button. onClosedListener must therefore be set before the dialog can close.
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
		setContentView(R.layout.chinese_month_check_dialog);
		gridView = (LinearLayout) findViewById(R.id.month_multi_check_grid);
		// Each tap writes the new index, or -1 after a deselect, into day. The confirm button
		// reads day at the moment it is pressed.
		fillDays(gridView, 30, day, width, new OnDayClickedListener() {
			@Override
			public void onDayClicked(int position) {
				day = position;
			}
		});
		leapCheckBox = (CheckBox) findViewById(R.id.chinese_leapmonth_checkbox);
		leapCheckBox.setChecked(leap);
		findViewById(R.id.year_check_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This catches both "never chosen" and "tapped again to deselect" (-1). The dialog
				// stays open with a toast.
				if (day < 0 || day > 29) {
					Toast.makeText(getContext(), "请选择", Toast.LENGTH_SHORT).show();
					return;
				}
				// The day goes back to 1-based as a string. A selected index of 14 reports "15"
				// and the name of day 15.
				onClosedListener.onClickedListener((day + 1) + "", ChineseCalendar.getDayName(day + 1), true,
						leapCheckBox.isChecked());
				cancel();
			}
		});
		findViewById(R.id.year_check_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	interface OnDayClickedListener {
		void onDayClicked(int position);
	}

	/**
	 * Lays out count day buttons in rows of seven, each cell width px square, with selected
	 * (0-based) highlighted. Tapping a day selects it; tapping the selected day reports -1.
	 */
	static void fillDays(final LinearLayout grid, int count, final int selected, int width,
			final OnDayClickedListener listener) {
		grid.removeAllViews();
		final Context context = grid.getContext();
		// The selection lives in a one-element array so every button's click listener can read and
		// change the same value.
		final int[] current = { selected };
		LinearLayout row = null;
		for (int i = 0; i < count; i++) {
			// A new row starts at every seventh day. For 30 days that gives five rows holding 7,
			// 7, 7, 7 and 2 cells.
			if (i % 7 == 0) {
				row = new LinearLayout(context);
				row.setGravity(Gravity.CENTER);
				grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width));
			}
			View cell = LayoutInflater.from(context).inflate(R.layout.chinese_check_grid_item, null);
			// The cell's id equals its 0-based index. This lets a later click find the previously
			// selected cell with grid.findViewById(current[0]) and clear its highlight.
			cell.setId(i);
			final Button bt = (Button) cell.findViewById(R.id.month_multi_check_grid_item_bt);
			bt.setText(ChineseCalendar.getDayName(i + 1));
			setChecked(bt, i == selected);
			final int position = i;
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When nothing is selected there is no old cell to clear.
					if (current[0] >= 0) {
						setChecked((Button) grid.findViewById(current[0]).findViewById(R.id.month_multi_check_grid_item_bt), false);
					}
					// Tapping the selected day toggles it off (-1). For example, with day 3
					// selected, tapping 3 clears it, and tapping 5 selects 5. The highlight on the
					// next line follows the same result.
					current[0] = current[0] == position ? -1 : position;
					setChecked(bt, current[0] == position);
					listener.onDayClicked(current[0]);
				}
			});
			row.addView(cell, new LinearLayout.LayoutParams(width, width));
		}
	}

	private static void setChecked(Button bt, boolean checked) {
		bt.setBackgroundResource(checked ? R.drawable.date_bg_selected_anim : R.drawable.date_bg_anim);
		bt.setTextColor(bt.getResources().getColor(checked ? R.drawable.white : R.color.btn_text));
	}

	public ChineseMonthChooseDialog setOnClosedListener(OnClosedListener listener) {
		this.onClosedListener = listener;
		return this;
	}
}
