/*
 * Lets the user pick one day of the month from a grid of buttons numbered 1 to 31, laid out in
 * rows of seven with blank filler cells. The selection is held as a zero-based index in day and
 * updated as buttons are toggled. The OnClosedListener receives the chosen day as a 1-based string
 * with true on confirm, or null with false on cancel or back. Each button's view id equals its
 * index, so the previously selected button can be found again.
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
import android.widget.Toast;

import com.allenex.memoplus.R;

import java.util.ArrayList;

/**
 * 月份自定义对话框
 */
public class MonthChooseDialog extends BaseDialog {
	private Context context;
	private LinearLayout monthGridView;
	/**
	 * Zero-based selected day. 31 means nothing is selected after a deselect, and any value
	 * outside 0–30 blocks confirm.
	 */
	private int day;
	private OnClosedListener onClosedListener;
	private int width;
	private ArrayList<String> months;

	public interface OnClosedListener {
		public void onClickedListener(String month, boolean confirm);

	}

	public MonthChooseDialog(Context context, int day, int width) {
		super(context);
		this.context = context;
		months = new ArrayList<String>();
		for (int i = 0; i < 31; i++) {
			months.add(i + 1 + "");
		}
		// Callers pass a 1-based day; for example, 15 is stored as 14. Passing 0 yields -1, so no
		// button starts selected.
		this.day = day - 1;
		this.width = width;
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClosedListener.onClickedListener(null, false);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.month_multi_check_dialog);
		monthGridView = (LinearLayout) findViewById(R.id.month_multi_check_grid);

		monthGridView.removeAllViews();
		int c = 0;
		int count = 7;
		LinearLayout l = null;
		View convertView = null;
		// The loop fills positions 0–29. With rows of seven, that makes four full rows and leaves
		// c at 2, so the padding loop adds positions 30–34. Position 30 is still a real button
		// labelled 31; positions 31–34 become blank filler cells.
		for (int i = 0; i < 30; i++) {
			if (c == 0) {
				l = new LinearLayout(getContext());
				l.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, width));
				l.setGravity(Gravity.CENTER);
				monthGridView.addView(l);
			}
			l.addView(getView(i, convertView));
			if (++c == count) {
				c = 0;
			}
		}
		if (c > 0 && c < count) {
			for (int i = 0; i < (count - c); i++) {
				l.addView(getView(i + 30, convertView));
			}
		}

		findViewById(R.id.year_check_dialog_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no valid selection, a toast is shown and the dialog stays open.
						if (day < 0 || day > 30) {
							Toast.makeText(getContext(), "请选择", Toast.LENGTH_SHORT)
									.show();
						} else {
							if (onClosedListener != null) {
								onClosedListener.onClickedListener(
										(day + 1) + "", true);
							}
							cancel();
						}
					}
				});

		findViewById(R.id.year_check_dialog_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (onClosedListener != null) {
							onClosedListener.onClickedListener(null, false);
						}
						cancel();
					}
				});
	}

	public View getView(final int position, View convertView) {
		convertView = LayoutInflater.from(monthGridView.getContext()).inflate(
				R.layout.month_multi_check_grid_item, null);
		// The id equals the position, which lets the click handler reach an earlier selection with
		// monthGridView.findViewById(day).
		convertView.setId(position);
		// Only positions above 30 are fillers; each gets a blank calendar cell of the same width
		// and no listener.
		if (position > 30) {
			// 以下为填充的视图
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.calendar_gridview_item, null);
			convertView.findViewById(R.id.calendar_item_date).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.calendar_item_cdate).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.calendar_gridiew_item_bg)
					.setBackgroundDrawable(null);
			convertView.setClickable(false);
			convertView.setLayoutParams(new LinearLayout.LayoutParams(width,
					width));

		} else {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width,
					width);
			convertView.setLayoutParams(p);
			final Button bt = (Button) convertView
					.findViewById(R.id.month_multi_check_grid_item_bt);
			bt.setBackgroundResource(position == day ? R.drawable.date_bg_selected_anim
					: R.drawable.date_bg_anim);
			bt.setTextColor(position == day ? context.getResources().getColor(
					R.drawable.white) : context.getResources().getColor(
					R.color.btn_text));
			bt.setText(String.valueOf(position + 1));
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the selected button clears it and sets day to 31. Clicking another
					// button first clears the old button's highlight, if any, then selects this
					// one, so at most one button is highlighted.
					if (position == day) {
						bt.setBackgroundResource(R.drawable.date_bg_anim);
						bt.setTextColor(context.getResources().getColor(
								R.color.btn_text));
						day = 31;
					} else {
						if (day >= 0 && day < 31) {
							Button x = (Button) monthGridView.findViewById(day)
									.findViewById(
											R.id.month_multi_check_grid_item_bt);
							x.setBackgroundResource(R.drawable.date_bg_anim);
							x.setTextColor(context.getResources().getColor(
									R.color.btn_text));
						}
						day = position;
						bt.setBackgroundResource(R.drawable.date_bg_selected_anim);
						bt.setTextColor(context.getResources().getColor(
								R.drawable.white));
					}
				}
			});
		}
		return convertView;
	}

	public MonthChooseDialog setOnClosedListener(OnClosedListener lisenter) {
		this.onClosedListener = lisenter;
		return this;
	}

	@Override
	public void onBackPressed() {
		onClosedListener.onClickedListener(null, false);
		cancel();
	}
}
