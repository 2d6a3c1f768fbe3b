/*
 * Lays out a month's day buttons in rows of seven square cells and tracks one selected day. show
 * must run first, because it sets num, day and the cell width that getView relies on. It pads the
 * last row with blank calendar cells, and each day button's click handler switches the highlight
 * between days or clears it.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allenex.memoplus.R;

public class CustomGridView extends LinearLayout {
	/**
	 * currentChoosed is -1 when no day is selected; day holds the highlighted index, or 31 after a
	 * deselect.
	 */
	private int currentChoosed = -1, day, num, width, count = 7;

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show(int num, int day) {
		removeAllViews();
		this.day = day;
		this.num = num;
		// Square cells, a seventh of the screen wide, as the choose dialogs size theirs.
		width = getResources().getDisplayMetrics().widthPixels / count;
		// An out-of-range day leaves nothing selected, though its value stays in day for
		// highlighting.
		currentChoosed = (day >= 0 && day < num) ? day : -1;
		int curr = 0;
		LinearLayout ll = null;
		for (int i = 0; i < num; i++) {
			if (curr == 0) {
				ll = new LinearLayout(getContext());
				ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, width));
				ll.setGravity(Gravity.CENTER);
				addView(ll);
			}
			ll.addView(getView(i, null));
			curr++;
			if (curr == count) {
				curr = 0;
			}
		}
		// A full final row (curr back at 0) needs no padding.
		if (curr <= 0 || curr >= count) {
			return;
		}
		// pad the last row with empty cells
		for (int i = 0; i < (count - curr); i++) {
			// For num 31 the loop ends with curr 3 (31 = 4*7 + 3), so positions 31 to 34 are added
			// as four blank cells.
			ll.addView(getView(num + i, null));
		}
	}

	public int getCurrentDate() {
		return currentChoosed;
	}

	/**
	 * Positions at or past num become blank, non-clickable calendar cells; the others are numbered
	 * 1-based day buttons.
	 */
	public View getView(final int position, View convertView) {
		convertView = LayoutInflater.from(getContext()).inflate(R.layout.month_multi_check_grid_item, null);
		if (position >= num) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.calendar_gridview_item, null);
			convertView.findViewById(R.id.calendar_item_date).setVisibility(View.GONE);
			convertView.findViewById(R.id.calendar_item_cdate).setVisibility(View.GONE);
			convertView.findViewById(R.id.calendar_gridiew_item_bg).setBackgroundDrawable(null);
			convertView.setClickable(false);
			convertView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
			return convertView;
		}
		convertView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		final Button bt = (Button) convertView.findViewById(R.id.month_multi_check_grid_item_bt);
		bt.setBackgroundResource(position==day?R.drawable.date_bg_selected_anim:R.drawable.date_bg_anim);
		bt.setTextColor(position==day?getContext().getResources().getColor(R.drawable.white):getContext().getResources().getColor(R.color.btn_text));
		bt.setText(String.valueOf(position + 1));
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the highlighted day clears it; setting day to 31 keeps the next click
				// from trying to un-highlight any cell.
				if (position == day) {
					bt.setBackgroundResource(R.drawable.date_bg_anim);
					bt.setTextColor(getContext().getResources().getColor(R.color.btn_text));
					day=31;
					currentChoosed = -1;
				} else {
					if(day>=0&&day<31){
						// cells are laid out in rows of count items
						LinearLayout row = (LinearLayout) CustomGridView.this.getChildAt(day / count);
						// For day 9, the row is 9 / 7 = 1 and the column is 9 % 7 = 2.
						Button btn=((Button)row.getChildAt(day % count).findViewById(R.id.month_multi_check_grid_item_bt));
						btn.setBackgroundResource(R.drawable.date_bg_anim);
						btn.setTextColor(getContext().getResources().getColor(R.color.btn_text));
					}
					day = position;
					currentChoosed = position;
					bt.setBackgroundResource(R.drawable.date_bg_selected_anim);
					bt.setTextColor(getContext().getResources().getColor(R.drawable.white));
					
				}
			}
		});
		return convertView;
	}
}
