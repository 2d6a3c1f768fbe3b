/*
 * Shows a list of titles, each beside a checkbox whose state comes from the boolean at the same
 * index in a second list.
 */
package com.allenex.memoplus.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class CheckBoxListAdapter extends BaseAdapter {

	/**
	 * The two lists are parallel: getCount uses only titleList's size, so statusList needs at
	 * least as many entries or getView fails in get.
	 */
	private ArrayList<String> titleList;
	private ArrayList<Boolean> statusList;
	private Activity activity;
	public CheckBoxListAdapter(Activity activity,ArrayList<String> titleList,ArrayList<Boolean> statusList){
		this.titleList = titleList;
		this.statusList = statusList;
		this.activity = activity;
	}
	@Override
	public int getCount() {
		return titleList.size();
	}

	@Override
	public Object getItem(int position) {
		return titleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored; no listener is attached,
		// so tapping a box does not change statusList.
		View view = activity.getLayoutInflater().inflate(R.layout.check_box_list_item, null);
		TextView titleTv = (TextView)view.findViewById(R.id.titleTv);
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
		titleTv.setText(titleList.get(position));
		checkBox.setChecked(statusList.get(position));
		return view;
	}

}
