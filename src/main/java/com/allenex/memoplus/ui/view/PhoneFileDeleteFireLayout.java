/*
 * Builds a file-delete fire action from a list of paths chosen by the user. The add button opens
 * FolderBrowserActivity, but only when the SD card is available. Returned "FILES" paths are
 * appended to list and shown through FileAdapter, and each row's button removes its entry. If the
 * task already has a first fire entity, its "FILES" param restores the list. check stores the list
 * under "files", adds the entity to the task and notifies the listener.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.activity.FolderBrowserActivity;
import com.allenex.memoplus.ui.custom.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 手机删除文件的Layout
 */
public class PhoneFileDeleteFireLayout extends FireLayout {

	private ArrayList<String> list;
	private FileAdapter adapter;
	private CustomListView listView;

	public PhoneFileDeleteFireLayout(Context context) {
		super(context);
	}

	public PhoneFileDeleteFireLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void initLayout() {
		findViewById(R.id.file_delete_add_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.isSDAvailable()) {
					FrameUtil.ShowNotification(fireActivity, "SD卡当前不可访问， 请检查SD卡状态");
				} else {
					fireActivity.startActivityForResult(new Intent(fireActivity, FolderBrowserActivity.class), 100);
				}
			}
		});
		listView = (CustomListView) findViewById(R.id.file_delete_list);

		// Existing state is reloaded only when the task already holds a fire entity at index 0.
		if(taskEntity.getFireEntity(0) != null) {
			initParams();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initParams() {
		fireEntity = taskEntity.getFireEntity(0);
		if(fireEntity.getParams("FILES") != null) {
			// list and the adapter share this same ArrayList instance, so edits through either one
			// are seen by the other.
			list = (ArrayList<String>) fireEntity.getParams("FILES");
			adapter = new FileAdapter(list);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void check() {
		// A null or empty list shows a toast and returns before the entity is prepared.
		if(list == null || list.size() < 1) {
			fireActivity.showToast("请选择文件或目录");
			return;
		}
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("files", list);
		fireEntity.prepare(value);

		taskEntity.addFire(fireEntity);
		
		onCheckFinishedListener.onCheckFinished(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100 && resultCode == 100) {
			ArrayList<String> l = data.getStringArrayListExtra("FILES");
			if(l != null && l.size() > 0) {
				// The list and adapter are created on the first non-empty result. Later results
				// are appended without removing duplicates.
				if(list == null) {
					list = new ArrayList<String>();
					adapter = new FileAdapter(list);
					listView.setAdapter(adapter);
				}
				list.addAll(l);
				listView.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class FileAdapter extends BaseAdapter {
		/**
		 * This is the same ArrayList as the outer list, so getCount reflects additions made in
		 * onActivityResult.
		 */
		private ArrayList<String> list;

		public FileAdapter(ArrayList<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = fireActivity.getLayoutInflater().inflate(R.layout.file_delete_row, null);
			}
			((TextView) convertView.findViewById(R.id.file_delete_name)).setText(this.list.get(position));
			// Recycled rows get a new listener on each bind, and the listener captures the
			// position at bind time.
			convertView.findViewById(R.id.file_delete_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.notifyDataSetChanged();
					this.onClick();
					listView.notifyDataSetChanged();
				}

				private void onClick() {
					// Removes the entry at the captured index from the list shared with the outer
					// layout, which then refreshes listView.
					FileAdapter.this.list.remove(position);
				}
			});
			return convertView;
		}
	}
}
