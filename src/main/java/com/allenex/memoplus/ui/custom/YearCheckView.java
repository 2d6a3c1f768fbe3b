/*
 * Shows a popup for picking one month and one day in it, with a month label, previous and next
 * buttons, and a grid of day buttons. month and day are zero-based shared state: the month buttons
 * wrap around the year, reset day to -1 and rebuild dayList, and a day tap moves the highlight and
 * sets day. The constructor forces an out-of-range month to 0, keeps day as given, and shows the
 * popup at once. When the popup is dismissed, the listener set by then receives {month, day}; day
 * is -1 if the month changed and no day was tapped afterwards.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class YearCheckView {
	/**
	 * Number of days in the current month, set by updateDaysView and used by the click handler's
	 * range check.
	 */
	private int count = 0;
	private Activity activity;
	private View positionView;

	private PopupWindow yearPopupWindow;
	private View view;
	private GridView monthGridView;
	private MonthGridAdapter gridAdapter;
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

	public YearCheckView(Activity activity, View positionView, int month, int day) {
		super();
		this.activity = activity;
		this.positionView = positionView;
		if (month < 0 || month > 11)
			month = 0;
		this.month = month;
		this.day = day;
		show();
	}

	public void initView() {
		view = activity.getLayoutInflater().inflate(R.layout.year_check_popup, null);
		monthGridView = (GridView) view.findViewById(R.id.year_check_grid);
		previousButton = (Button) view.findViewById(R.id.year_check_popup_month_previous);
		nextButton = (Button) view.findViewById(R.id.year_check_popup_month_next);
		monthTextView = (TextView) view.findViewById(R.id.year_check_popup_month_textview);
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
				// Wraps backwards: from 0 month becomes 12, and the decrement below gives 11.
				if (month < 1) {
					month = 12;
				}
				month--;
				// -1 matches no grid position, so the new month shows no highlighted day.
				day = -1;
				monthTextView.setText(monthList.get(month));
				updateDaysView();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps forwards: from 11 month becomes -1, and the increment below gives 0.
				if (month > 10) {
					month = -1;
				}
				month++;
				day = -1;
				monthTextView.setText(monthList.get(month));
				updateDaysView();
			}
		});
		gridAdapter = new MonthGridAdapter();
		monthGridView.setAdapter(gridAdapter);
		monthTextView.setText(monthList.get(month));
		updateDaysView();
	}

	private void updateDaysView() {
		// Day counts ignore the year, and February always gets 28 here.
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
			count = 28;
			break;
		}
		if (dayList != null) {
			dayList.clear();
		}
		// The adapter reads the dayList field on each call, so replacing the list and notifying is
		// enough for the grid to show the new days.
		dayList = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			dayList.add((i + 1) + "");
		}
		gridAdapter.notifyDataSetChanged();
	}

	public void destory() {
		if (yearPopupWindow != null)
			yearPopupWindow.dismiss();
		if (view != null) {
			view = null;
		}
		if (positionView != null) {
			positionView = null;
		}
	}

	private void show() {
		initView();
		if (yearPopupWindow != null) {
			yearPopupWindow.dismiss();
		}
		int[] i = new int[2];
		positionView.getLocationOnScreen(i);
		// The popup is 300 by 350 and focusable; the y offset below is the anchor's top minus 360,
		// so an anchor at y 900 puts the popup at 540–890.
		yearPopupWindow = new PopupWindow(view, 300, 350, true);
		yearPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		yearPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		yearPopupWindow.setOutsideTouchable(true);
		yearPopupWindow.setTouchable(true);
		yearPopupWindow.showAtLocation(positionView, Gravity.TOP | Gravity.RIGHT, 20, i[1] - 360);
		yearPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// An outside touch closes the popup and releases its views; returning true
				// consumes the event.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					yearPopupWindow.dismiss();
					destory();
					return true;
				}

				return false;
			}
		});
		yearPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (onClosedListener != null) {
					// month is 0–11, and day is a zero-based day index or -1.
					int[] days = new int[] { month, day };
					onClosedListener.onClickedListener(days);
				}
			}
		});
	}

	public void setOnClosedListener(OnClosedListener onClosedListener) {
		this.onClosedListener = onClosedListener;
	}

	class MonthGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dayList.size();
		}

		@Override
		public Object getItem(int position) {
			return dayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated on each call rather than reusing convertView, so each click
			// listener's captured position and button belong to the same cell.
			convertView = LayoutInflater.from(activity).inflate(R.layout.month_multi_check_grid_item, null);
			final Button bt = (Button) convertView.findViewById(R.id.month_multi_check_grid_item_bt);
			bt.setBackgroundResource(position == day ? R.drawable.btn_grey_bg_click : R.drawable.btn_grey_bg);
			bt.setText(String.valueOf(position + 1));
			bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the old highlight only while day indexes a day of this month; the
					// child index is day minus the first visible position, so day 20 with position
					// 14 first visible gives child 6.
					if (day >= 0 && day < count) {
						View previous = monthGridView.getChildAt(day - monthGridView.getFirstVisiblePosition());
						// getChildAt returns null when the old day is scrolled out of view; that
						// cell is drawn plain when getView next builds it, since day no longer
						// matches it.
						if (previous != null)
							previous.findViewById(R.id.month_multi_check_grid_item_bt)
									.setBackgroundResource(R.drawable.btn_grey_bg);
					}
					day = position;
					bt.setBackgroundResource(R.drawable.btn_grey_bg_click);
				}
			});
			return convertView;
		}

	}

	public static interface OnClosedListener {
		public void onClickedListener(int[] selected);
	}
}
