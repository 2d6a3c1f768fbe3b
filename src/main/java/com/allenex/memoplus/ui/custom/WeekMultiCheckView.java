/*
 * Shows a popup list of the seven weekdays where each row toggles a flag, and reports the chosen
 * days when the popup closes. The constructor marks the given zero-based indexes, then builds and
 * shows the popup at once, so the listener can only be set afterwards; it is read when the popup
 * is dismissed. Row clicks and the adapter share the checked array: a click flips a flag and swaps
 * that row's drawable, and the adapter redraws rows from it. On dismiss the set flags become
 * one-based numbers, each followed by a comma.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class WeekMultiCheckView {
	/**
	 * Index 0 matches the first entry of days; all flags start false.
	 */
	private boolean[] checked = new boolean[7];

	private Activity activity;
	private View positionView;

	private PopupWindow weekPopupWindow;
	private View view;
	private ListView listView;
	private WeekListAdapter listAdapter;
	private ArrayList<String> days;
	private OnClosedListener onClosedListener;

	public WeekMultiCheckView(Activity activity, View positionView, int[] checked) {
		super();
		this.activity = activity;
		this.positionView = positionView;
		// Each value must lie in 0–6 or the array access throws; a repeated value just sets the
		// same flag again.
		for (int i : checked) {
			this.checked[i] = true;
		}
		show();
	}

	public void initView() {
		view = activity.getLayoutInflater().inflate(R.layout.weekday_list, null);
		listView = (ListView) view.findViewById(R.id.weekDaytListview);
		days = new ArrayList<String>();
		days.add("星期一");
		days.add("星期二");
		days.add("星期三");
		days.add("星期四");
		days.add("星期五");
		days.add("星期六");
		days.add("星期日");
		listAdapter = new WeekListAdapter();

		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the row position, which equals the index in days and in checked because
				// the adapter maps them one to one.
				checked[arg2] = !checked[arg2];
				((Button) arg1.findViewById(R.id.week_list_item_checkbox))
						.setBackgroundResource(checked[arg2] ? R.drawable.chk_checkbox_select
								: R.drawable.chk_checkbox_null);
			}
		});
	}

	class WeekListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public Object getItem(int position) {
			return days.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its old text and drawable, so both are set below on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.weekday_list_item, null);
			}
			((TextView) convertView.findViewById(R.id.week_list_item_textview)).setText(days.get(position));
			((Button) convertView.findViewById(R.id.week_list_item_checkbox))
					.setBackgroundResource(checked[position] ? R.drawable.chk_checkbox_select
							: R.drawable.chk_checkbox_null);
			return convertView;
		}

	}

	/**
	 * Dismissing fires the dismiss listener, which reports the current selection before the view
	 * references are dropped.
	 */
	public void destory() {
		if (weekPopupWindow != null)
			weekPopupWindow.dismiss();
		if (view != null) {
			view = null;
		}
		if (positionView != null) {
			positionView = null;
		}
	}

	private void show() {
		// initView must run first because the popup wraps the view it inflates.
		initView();
		if (weekPopupWindow != null) {
			weekPopupWindow.dismiss();
		}
		int[] i = new int[2];
		positionView.getLocationOnScreen(i);
		weekPopupWindow = new PopupWindow(view, 350, 410, true);
		weekPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		weekPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		weekPopupWindow.setOutsideTouchable(true);
		weekPopupWindow.setTouchable(true);
		// The y offset is the anchor's screen top minus 420; with the 410-high popup, an anchor at
		// y 900 puts the popup at 480–890, just above it.
		weekPopupWindow.showAtLocation(positionView, Gravity.TOP | Gravity.RIGHT, 20, i[1] - 420);
		weekPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A touch outside closes the popup and releases its views; returning true consumes
				// that event, while other touches pass on.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					weekPopupWindow.dismiss();
					destory();
					return true;
				}

				return false;
			}
		});
		weekPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				StringBuilder sb = new StringBuilder();
				// Example: flags set at indexes 0 and 2 give the string 1,3, with a trailing
				// comma.
				for (int i = 0, j = checked.length; i < j; i++) {
					if (checked[i]) {
						sb.append((i + 1) + ",");
					}
				}
				if (onClosedListener != null)
					onClosedListener.onClickedListener(sb.toString());
			}
		});
	}

	public void setOnClosedListener(OnClosedListener onClosedListener) {
		this.onClosedListener = onClosedListener;
	}

	public static interface OnClosedListener {
		public void onClickedListener(String selected);
	}
}
