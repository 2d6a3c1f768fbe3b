/*
 * Dialog for picking one month and one day, with the day grid built by hand as rows of seven
 * square cells whose side is the width passed in. month and day are zero-based shared state: the
 * month buttons wrap around the year, reset day to -1 and rebuild every cell, and tapping a day
 * selects it or, if it is already selected, clears it by setting day to 31. Confirm reports
 * {month, day} with true only when both are in range; the cancel button, back key and a cancel
 * from outside report null with false. Each button path ends in cancel(), which also fires the
 * cancel listener, so after its first call the listener also hears (null, false).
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class YearChooseDialog extends BaseDialog {
	private int count = 0;

	private Context context;
	private int width;

	private LinearLayout monthGridView;
	private ArrayList<String> dayList;
	private ArrayList<String> monthList;
	private OnClosedListener onClosedListener;
	private Button previousButton;
	private Button nextButton;
	private TextView monthTextView;
	/**
	 * month,day差1
	 */
	private int month, day;

	public YearChooseDialog(Context context, int month, int day, int width) {
		super(context);
		// The constructor runs before onCreate, so no views exist yet; only window and field setup
		// happen here.
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		if (month < 0 || month > 11)
			month = 0;
		this.month = month;
		this.day = day;
		this.context = context;
		this.width = width;
		// Also runs for the cancel() calls made by the confirm, cancel and back paths;
		// onClosedListener must be set before the dialog can be cancelled.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClosedListener.onClickedListener(null, false);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.year_check_dialog);
		findViewById(R.id.year_check_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// day is -1 after a month change and 31 after a deselect, and both are rejected
				// here; a toast asks for a choice and the dialog stays open.
				if (month < 0 || month > 11 || day < 0 || day > 30) {
					Toast.makeText(getContext(), "请选择", Toast.LENGTH_SHORT).show();
					return;
				}
				if (onClosedListener != null) {
					int[] days = new int[] { month, day };
					onClosedListener.onClickedListener(days, true);
				}
				cancel();
			}
		});
		findViewById(R.id.year_check_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClosedListener.onClickedListener(null, false);
				cancel();
			}
		});
		monthGridView = (LinearLayout) findViewById(R.id.year_check_grid);
		previousButton = (Button) findViewById(R.id.year_check_dialog_month_previous);
		nextButton = (Button) findViewById(R.id.year_check_dialog_month_next);
		monthTextView = (TextView) findViewById(R.id.year_check_dialog_month_textview);
		dayList = new ArrayList<String>();
		monthList = new ArrayList<String>();
		monthList.add("一月");
		monthList.add("二月");
		monthList.add("三月");
		monthList.add("四月");
		monthList.add("五月");
		monthList.add("六月");
		monthList.add("七月");
		monthList.add("八月");
		monthList.add("九月");
		monthList.add("十月");
		monthList.add("十一月");
		monthList.add("十二月");
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (month < 1) {
					month = 12;
				}
				month--;
				day = -1;
				monthTextView.setText(monthList.get(month));
				updateDaysView();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (month > 10) {
					month = -1;
				}
				month++;
				day = -1;
				monthTextView.setText(monthList.get(month));
				updateDaysView();
			}
		});
		monthTextView.setText(monthList.get(month));
		// Builds the grid for the starting month, which needs the views found above.
		updateDaysView();
	}

	private void fillViews() {

		monthGridView.removeAllViews();

		// c counts cells in the current row and returns to 0 after seven, which starts a new row;
		// i is the day position passed to getView.
		int c = 0, i = 0, day_length = 7;
		LinearLayout line = null;
		View v = null;
		for (int p = 0, s = dayList.size(); p < s; p++) {
			if (c == 0) {
				line = new LinearLayout(getContext());
				// Row height equals width, the cell side, so the cells are square.
				line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width));
				line.setGravity(Gravity.CENTER);
				monthGridView.addView(line);
			}
			line.addView(getView(i, v));
			i++;
			c++;
			if (c == day_length) {
				c = 0;
			}
		}

		// pad the last row with empty cells
		if (c > 0 && c < day_length) {
			// For a 30-day month the last row holds 2 days (c is 2), so 5 blank cells with
			// positions 30–34 are added.
			for (int k = 0; k < day_length - c; k++) {
				line.addView(getView(dayList.size() + k, v));
			}
		}

	}

	public View getView(final int position, View convertView) {
		convertView = LayoutInflater.from(getContext()).inflate(R.layout.month_multi_check_grid_item, null);
		// The position doubles as the view id, so a click can find the previously selected cell
		// with monthGridView.findViewById(day).
		convertView.setId(position);
		// Positions at or past count are padding cells: same layout, but no background and not
		// clickable.
		if (position >= count) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.month_multi_check_grid_item, null);
			convertView.findViewById(R.id.month_multi_check_grid_item_bt).setBackgroundDrawable(null);
			convertView.setClickable(false);
			convertView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		} else {
			convertView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
			final Button bt = (Button) convertView.findViewById(R.id.month_multi_check_grid_item_bt);
			bt.setBackgroundResource(position == day ? R.drawable.date_bg_selected_anim : R.drawable.date_bg_anim);
			bt.setTextColor(position == day ? context.getResources().getColor(R.drawable.white)
					: context.getResources().getColor(R.color.btn_text));
			bt.setText(String.valueOf(position + 1));
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the selected day clears it; 31 lies outside both the 0–30 range that
					// confirm accepts and the range checked below, so no cell counts as selected.
					if (position == day) {
						bt.setBackgroundResource(R.drawable.date_bg_anim);
						bt.setTextColor(context.getResources().getColor(R.color.btn_text));
						day = 31;
					} else {
						// Only a real selection has a cell to restore; -1 and 31 skip this.
						if (day >= 0 && day < 31) {
							Button b = ((Button) monthGridView.findViewById(day).findViewById(
									R.id.month_multi_check_grid_item_bt));
							b.setBackgroundResource(R.drawable.date_bg_anim);
							b.setTextColor(context.getResources().getColor(R.color.btn_text));
						}
						day = position;
						bt.setBackgroundResource(R.drawable.date_bg_selected_anim);
						bt.setTextColor(context.getResources().getColor(R.drawable.white));
					}
				}
			});
		}
		return convertView;
	}

	private void updateDaysView() {
		switch (month + 1) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			count = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			count = 30;
			break;
		case 2:
			// February gets 29 here, so every month's days fit within positions 0–30.
			count = 29;
			break;
		}
		if (dayList != null) {
			dayList.clear();
		}
		dayList = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			dayList.add((i + 1) + "");
		}
		// Every month change rebuilds all rows and cells from scratch.
		fillViews();
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public YearChooseDialog setOnClosedListener(OnClosedListener onClosedListener) {
		this.onClosedListener = onClosedListener;
		return this;
	}

	@Override
	public void onBackPressed() {
		// Reports not confirmed; cancel() then fires the cancel listener, which reports it a
		// second time.
		onClosedListener.onClickedListener(null, false);
		cancel();
	}

	public static interface OnClosedListener {
		public void onClickedListener(int[] selected, boolean isConfirmed);
	}

}
