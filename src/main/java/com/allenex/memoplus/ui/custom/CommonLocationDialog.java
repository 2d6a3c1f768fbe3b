/*
 * A dialog that loads every saved common location from the database and shows each one's name and
 * address in a list. Tapping a row opens LocationChooseActivity with that location, expecting a
 * result back in the activity that showed the dialog, and then closes the dialog.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.allenex.memoplus.R;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.PoiEntity;
import com.allenex.memoplus.ui.activity.LocationChooseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the saved common locations. The one picked is handed to LocationChooseActivity as its
 * "POI", started for a result with request code 0 from the activity that showed this dialog.
 */
public class CommonLocationDialog extends BaseDialog {

	private Activity activity;
	private ArrayList<PoiEntity> locationList;

	public CommonLocationDialog(Context context) {
		super(context);
		// The context must be an Activity, because startActivityForResult is called on it later.
		// Any other context fails this cast.
		this.activity = (Activity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_location_dialog);
		// The list is kept in a field so that a tapped position indexes the same entry that
		// produced the row. Rows are built in list order.
		locationList = new MemoPlusDBHelper(activity).queryAlllocation();
		// Each row map's "name" and "address" keys are bound to nameTv and addressTv by the
		// adapter's from/to arrays.
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (PoiEntity poi : locationList) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", poi.name);
			row.put("address", poi.address);
			rows.add(row);
		}
		ListView listView = (ListView) findViewById(R.id.commonLocationList);
		listView.setAdapter(new SimpleAdapter(activity, rows, R.layout.common_location_list_item,
				new String[] { "name", "address" }, new int[] { R.id.nameTv, R.id.addressTv }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, LocationChooseActivity.class);
				intent.putExtra("POI", locationList.get(position));
				// The result comes back to the host activity's onActivityResult with request code
				// 0. The dialog is dismissed after the launch.
				activity.startActivityForResult(intent, 0);
				dismiss();
			}
		});
	}
}
