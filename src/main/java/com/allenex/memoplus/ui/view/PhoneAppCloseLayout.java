/*
 * Keeps a list of apps that the reminder will close. The search button sends the current list to
 * AppsSearchActivity, and a result with request and result code 100 replaces it. Each row's close
 * button removes that app, and check() saves the package names and labels as parallel lists on the
 * fire entity.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.ui.activity.AppsSearchActivity;
import com.allenex.memoplus.ui.custom.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class PhoneAppCloseLayout extends FireLayout {
	private CustomListView listView;
	private Button searchButton;
	private PackageManager manager;
	/**
	 * Shared by the adapter, the search intent and check(); onActivityResult replaces the list
	 * object, and the adapter reads this field on every call.
	 */
	private ArrayList<ResolveInfo> infos = new ArrayList<ResolveInfo>();
	private BaseAdapter adapter;

	public PhoneAppCloseLayout(Context context) {
		super(context);
	}

	public PhoneAppCloseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void initLayout() {
		listView = (CustomListView) findViewById(R.id.app_close_list);
		searchButton = (Button) findViewById(R.id.app_search);
		manager = getContext().getPackageManager();
		adapter = new AppAdapter();
		listView.setAdapter(adapter);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						AppsSearchActivity.class);
				Bundle bundle = new Bundle();
				// Sends the current selection so the search screen can start from it.
				bundle.putParcelableArrayList("APPS", infos);
				intent.putExtras(bundle);
				fireActivity.startActivityForResult(intent, 100);
			}
		});
	}

	class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Views are looked up once per inflated row and reused through the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.phone_app_item1, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.item_img);
				holder.textView = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.btn = (Button) convertView.findViewById(R.id.close);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imageView.setImageDrawable(infos.get(position).activityInfo
					.loadIcon(manager));
			holder.textView.setText(infos.get(position).activityInfo
					.loadLabel(manager));
			// The listener is reattached on each bind so it removes the row's current position.
			holder.btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					infos.remove(position);
					// Removal shifts later items down one index, so rows are redrawn to match
					// their new positions.
					listView.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	static class ViewHolder {
		TextView textView;
		Button btn;
		ImageView imageView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the request code and the result code must be 100 before the list is replaced.
		if (requestCode == 100 && resultCode == 100) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				ArrayList<ResolveInfo> apps = bundle
						.getParcelableArrayList("APPS");
				if (apps != null) {
					infos.clear();
					infos = bundle.getParcelableArrayList("APPS");
					listView.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void check() {
		// An empty selection only shows a toast, and the listener is not called.
		if (infos.size() < 1) {
			fireActivity.showToast("请选择要关闭的程序");
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			ArrayList<String> pkgs = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			// pkgs and names stay in the same order, index for index.
			for (ResolveInfo app : infos) {
				// "pkgs" holds each activity's package name.
				pkgs.add(app.activityInfo.packageName);
				names.add(app.activityInfo.loadLabel(manager).toString());
			}
			map.put("pkgs", pkgs);
			map.put("names", names);
			fireEntity.prepare(map);
			taskEntity.addFire(fireEntity);
			onCheckFinishedListener.onCheckFinished(null);
			// Runs after the listener is notified; a JSONException is only printed.
			try {
				fireEntity.buildFormattedContent().toString(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
