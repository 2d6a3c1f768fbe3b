/*
 * Shows a small list popup anchored above a given view as soon as it is constructed. The
 * constructor runs show(), which first calls initView() to inflate the list layout and attach
 * DataListAdapter to a fresh, empty ArrayList. It then builds a focusable PopupWindow and places
 * it relative to the anchor's position on screen. An outside touch dismisses the popup and clears
 * the held views, and every dismissal, whatever its cause, reports to the OnClosedListener if one
 * is set.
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class SpinnerPopView {
	private Activity activity;
	private ArrayList<String> data;

	private View positionView;
	private PopupWindow popupWindow;
	private View view;
	private ListView listView;
	private DataListAdapter listAdapter;
	
	private OnClosedListener onClosedListener;
	
	/**
	 * positionView should already be attached and laid out, because show() reads its on-screen
	 * position at once.
	 */
	public SpinnerPopView(Activity activity, View positionView, int headSelectedItem[]) {
		this.activity = activity;
		this.positionView = positionView;
		show();
	}

	/**
	 * Rebuilds the content view and the adapter each time it runs, so the list starts from a new
	 * data list; item taps are received but ignored.
	 */
	public void initView() {
		LayoutInflater inflater = activity.getLayoutInflater();
		view = inflater.inflate(R.layout.weekday_list, null);
		listView = (ListView) view.findViewById(R.id.weekDaytListview); 
		
		this.data = new ArrayList<String>();
		listAdapter = new DataListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	}

	/**
	 * Dismisses the popup if it exists and drops the content and anchor references; the dismissal
	 * also fires the OnDismissListener set in show().
	 */
	public void destory() {
		if (popupWindow != null) {
			popupWindow.dismiss();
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
		
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		int[] location = new int[2];
		positionView.getLocationOnScreen(location);

		// The size is fixed in pixels, 350 wide and 410 tall; the final true makes the window
		// focusable so it takes key and touch focus.
		popupWindow = new PopupWindow(view, 350, 410, true);
		
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);


		// Puts the popup's top 420 px above the anchor's top: with the anchor at y=900 the popup
		// starts at 480 and, being 410 tall, ends at 890, leaving a 10 px gap.
		int YPos = location[1] - 420;

		// On older platform versions a PopupWindow only dismisses on outside touches and back
		// presses when it has a background, so an empty drawable is set.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		// With TOP|RIGHT gravity, the x offset of 20 is measured in from the right edge.
		popupWindow.showAtLocation(positionView, Gravity.TOP | Gravity.RIGHT, 20, YPos);
		
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_OUTSIDE arrives because the window is outside-touchable; the event is
				// consumed after dismissing and clearing references.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					destory();

					return true;
				}
				return false;
			}
		});
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			 
			@Override
			public void onDismiss() {
				// Runs on every dismissal, including the one from destory(); the listener field is
				// read at that moment, so setOnClosedListener() may be called after construction.
				StringBuilder resultBuilder = new StringBuilder();
				
				if (onClosedListener != null)
					onClosedListener.onClickedListener(resultBuilder.toString());
			}
		});
	}
	
	public void setOnClosedListener(OnClosedListener listener) {
		this.onClosedListener = listener;
	}
	
	class DataListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only a null convertView inflates a new row layout.
			if(convertView==null){
				LayoutInflater inflater = LayoutInflater.from(activity);
				convertView = inflater.inflate(R.layout.weekday_list_item, null);
			}
			TextView weekList = (TextView) convertView.findViewById(R.id.week_list_item_textview);
			weekList.setText(data.get(position));
			
			return convertView;
		}
	}
	
	
	public interface OnClosedListener {
		 public void onClickedListener(String dayNos);
	}
	
}
