/*
 * Shows a popup grid of the days 1 to 31 above an anchor view, lets the user toggle any number of
 * them, and reports the chosen days as text when the popup closes. The constructor fills the
 * parallel days and checkedList lists, marks the preselected entries and then calls show() at
 * once. show() inflates the grid through initView() and opens the PopupWindow. Each grid button
 * flips its entry in checkedList, and the dismiss listener turns that shared list into a comma
 * string for the OnClosedListener, so the listener only has to be set before the popup is
 * dismissed.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class MonthMultiCheckView {
	private PopupWindow monthPopupWindow;
	private View view;
	private View positionView;
	private OnClosedListener onClosedListener;
	private Activity activity;
	private GridView monthGridView;
	private MonthGridAdapter gridAdapter;
	/**
	 * The label and checked flag for day n sit at index n - 1 in both lists, which always hold 31
	 * entries.
	 */
	private ArrayList<String> days;
	private ArrayList<Boolean> checkedList;
	
	public MonthMultiCheckView(Activity activity, View positionView, int[] selectDate) {
		this.activity = activity;
		this.positionView = positionView;
		this.checkedList = new ArrayList<Boolean>();
		this.days = new ArrayList<String>();
		
		for (int x = 0; x < 31; x++) {
			days.add(x + 1 + "");
			checkedList.add(false);
		}
		
		// Each selectDate value is used as a 0-based index, so it must lie in 0..30. For example,
		// {0, 14} preselects days 1 and 15, and a value of 31 throws IndexOutOfBoundsException.
		for (int x : selectDate) {
			checkedList.set(x, true);
		}
		
		show();
	}
	
	public void initView() {
		view = activity.getLayoutInflater()
				.inflate(R.layout.month_multi_check_dialog, null);
		monthGridView = (GridView) view.findViewById(R.id.month_multi_check_grid);
		gridAdapter = new MonthGridAdapter();
		monthGridView.setAdapter(gridAdapter);
	}
	
	/**
	 * Dismissing here still fires the dismiss listener if the popup is showing, so the selection
	 * is reported before the view references are dropped.
	 */
	public void destory() {
		if (monthPopupWindow != null) {
			monthPopupWindow.dismiss();
		}
		if (view != null) {
			view = null;
		}
		if (positionView != null) {
			positionView = null;
		}
	}
	
	private void show() {
		initView();
		if (monthPopupWindow != null) {
			monthPopupWindow.dismiss();
		}
		
		int[] xy = new int[2];
		positionView.getLocationOnScreen(xy);
		
		// The popup is a fixed 300 by 295 pixels and takes focus. It is placed 20 pixels from the
		// left and 310 pixels above the anchor's top on screen, so an anchor at y = 800 puts the
		// popup top at y = 490.
		monthPopupWindow = new PopupWindow(view, 300, 295, true);
		monthPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		monthPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		monthPopupWindow.setOutsideTouchable(true);
		monthPopupWindow.setTouchable(true);
		// Shown above the anchor view
		monthPopupWindow.showAtLocation(positionView, Gravity.TOP | Gravity.LEFT, 20, xy[1] - 310);
		// A touch outside the popup closes it and releases the references, while any other touch
		// returns false and reaches the grid as usual.
		monthPopupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					monthPopupWindow.dismiss();
					destory();
					return true;
				}
				return false;
			}
		});
		monthPopupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Builds the checked day numbers, each followed by a comma. For example, days 1
				// and 15 give "1,15,", and no selection gives an empty string.
				StringBuilder sb = new StringBuilder();
				for (int x = 0, j = checkedList.size(); x < j; x++) {
					if (checkedList.get(x)) {
						sb.append((x + 1) + ",");
					}
				}
				if (onClosedListener != null) {
					onClosedListener.onClickedListener(sb.toString());
				}
			}
			
		});
	}
	
	public void setOnClosedListener(OnClosedListener closedListener) {
		onClosedListener = closedListener;
	}
	
	public interface OnClosedListener {
		void onClickedListener(String monthIndex);
	}
	
	class MonthGridAdapter extends BaseAdapter {
		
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(activity).inflate(
					R.layout.month_multi_check_grid_item, null);
			
			final Button bt = (Button) view.findViewById(R.id.month_multi_check_grid_item_bt);
			// A fresh item view is inflated on every call, so the background is always taken from
			// checkedList rather than from a recycled view.
			bt.setBackgroundResource(checkedList.get(position) ? R.drawable.btn_grey_bg_click : R.drawable.btn_grey_bg);
			bt.setText(position + 1 + "");
			bt.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Both the shared flag read by the dismiss listener and the button itself are
					// updated, because the adapter is never told to redraw.
					checkedList.set(position, !checkedList.get(position));
					bt.setBackgroundResource(checkedList.get(position) ? R.drawable.btn_grey_bg_click : R.drawable.btn_grey_bg);
				}
				
			});
			return view;
		}

	}
}
