/*
 * A dialog that shows a list of strings one per row. A tap closes the dialog and passes the tapped
 * row's index to the listener. Because the adapter shows the list in order, the index matches the
 * position in that list.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allenex.memoplus.R;

import java.util.ArrayList;

/**
 * Lists the given texts; a tap closes the dialog and tells the listener the index picked.
 */
public class SingleSelectDialog extends BaseDialog {

	private Activity activity;
	private ArrayList<String> list;
	private OnSelectedListener listener;

	public SingleSelectDialog(Activity activity, ArrayList<String> list) {
		super(activity);
		this.activity = activity;
		this.list = list;
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_list);
		ListView listView = (ListView) findViewById(R.id.listView);
		// The adapter uses the caller's list as its data, and items are rendered with
		// single_select_list_item.
		listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.single_select_list_item, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is closed before the callback. setOnSelectedListener must have been
				// called by the time a row is tapped.
				dismiss();
				listener.onSelected(position);
			}
		});
	}

	public interface OnSelectedListener {
		public void onSelected(int which);
	}
}
