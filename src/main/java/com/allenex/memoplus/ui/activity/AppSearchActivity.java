/*
 * Lets the user pick one installed non-system launcher app from a searchable list, split into a
 * running and a not-running section, and returns it as the activity result. onCreate builds the
 * views and starts initApps on a background thread. That thread fills infos and names side by
 * side, so the same index in each refers to the same row, with null at both section headers.
 * dataIds holds the indices currently shown; search narrows it and the adapter reads it. myHandler
 * applies each step on the UI thread, and the confirm button returns the checked ResolveInfo.
 */
package com.allenex.memoplus.ui.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AppSearchActivity extends SuperActivity {

	private PackageManager manager;
	private List<ResolveInfo> infos;
	private ListView listView;
	private EditText autoTextView;
	private Button confirmButton;
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Integer> dataIds = new ArrayList<Integer>();
	private AppsSearchAdapter adapter;
	private TextView mDialogText;
	/**
	 * Index into infos of the selected app, or -1 when none is selected; it is compared against
	 * dataIds values rather than list positions, so a selection stays put while the list is
	 * filtered.
	 */
	private int checkedIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_search);
		// The dialog is closed by message 101 once loading ends, or by message 200 after a search.
		showProgressDialog("载入程序信息中，请稍候...");
		autoTextView = (EditText) findViewById(R.id.auto_textview);
		autoTextView.addTextChangedListener(new SearchTextWatcher());
		// Stays unclickable until message 102 runs, after the list has been built.
		autoTextView.setClickable(false);
		listView = (ListView) findViewById(R.id.listview);
		// Touching the list hides the keyboard; returning false still lets the list scroll and
		// take item clicks.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideInputWindow(AppSearchActivity.this,
						autoTextView);
				return false;
			}
		});
		initApps();
		confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// With nothing checked, the bundle stays empty but a result with code 100 is still
				// sent.
				if (checkedIndex != -1)
					bundle.putParcelable("APP", infos.get(checkedIndex));
				intent.putExtras(bundle);
				AppSearchActivity.this.setResult(100, intent);
				back();
			}
		});
	}

	class SearchTextWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Lowercasing matches the lowercase labels stored in names, so search ignores case.
			AppSearchActivity.this.search(s.toString().toLowerCase());
		}
	}
	
	/*
	 * Search for the matching program name
	 */
	private void search(String s) {
		// Runs on the UI thread; it rebuilds dataIds in place and message 200 then refreshes the
		// adapter.
		if (dataIds != null) {
			dataIds.clear();
		} else {
			dataIds = new ArrayList<Integer>();
		}
		int size = names.size();
		for (int i = 0; i < size; i++) {
			// Header entries are null in names, so headers drop out of any search. Example: names
			// [null, "camera", null, "maps"] with query "a" gives dataIds [1, 3]; an empty query
			// matches every non-null name.
			if (names.get(i) != null && names.get(i).contains(s)) {
				dataIds.add(i);
			}
		}
		myHandler.sendEmptyMessage(200);
	}

	/*
	 * Init the application info, separating into two parts: running and not running
	 */
	private void initApps() {
		// Package and process lookups run off the UI thread, and message 101 hands the filled
		// lists back to it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get the installed apps
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				manager = getPackageManager();
				infos = manager.queryIntentActivities(mainIntent, 0);
				
				// remove system apps
				ArrayList<ResolveInfo> tmpInfos = new ArrayList<ResolveInfo>();
				for (ResolveInfo info : infos) {
					// Keeps only entries whose FLAG_SYSTEM bit is clear.
					if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
						tmpInfos.add(info);
					}
				}
				// infos is overwritten in place so that only the non-system entries remain.
				infos.clear();
				infos.addAll(tmpInfos);
				tmpInfos.clear();
				
				// get those running apps
				ActivityManager am = (ActivityManager) AppSearchActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> appInfoList = am.getRunningAppProcesses();
				ArrayList<String> runPkg = new ArrayList<String>();
				// An app counts as running when its launcher activity's process name equals the
				// name of one of these processes.
				for (RunningAppProcessInfo info : appInfoList) {
					runPkg.add(info.processName);
				}
				ArrayList<ResolveInfo> runInfos = new ArrayList<ResolveInfo>();
				ArrayList<ResolveInfo> unrunInfos = new ArrayList<ResolveInfo>();
				for (ResolveInfo info : infos) {
					if (runPkg.contains(info.activityInfo.processName)) {
						runInfos.add(info);
					} else {
						unrunInfos.add(info);
					}
				}
				
				// prepare to show running apps
				dataIds.clear();
				dataIds = new ArrayList<Integer>();
				// infos is rebuilt in display order: header, running apps, header, not-running
				// apps.
				infos.clear();
				
				// add title element
				dataIds.add(dataIds.size());
				infos.add(null);
				names.add(null);
				
				// add running apps
				infos.addAll(runInfos);
				for (ResolveInfo info : runInfos) {
					// Labels are stored lowercase at the same index as their ResolveInfo, which
					// search depends on.
					names.add(info.activityInfo.loadLabel(manager).toString().toLowerCase());
					dataIds.add(dataIds.size());
				}
				// add title element
				infos.add(null);
				names.add(null);
				dataIds.add(dataIds.size());
				
				// add not running apps
				infos.addAll(unrunInfos);
				for (ResolveInfo info : unrunInfos) {
					names.add(info.activityInfo.loadLabel(manager).toString().toLowerCase());
					dataIds.add(dataIds.size());
				}
				// The list is shown once every section is built; 101 also enables the search box.
				myHandler.sendEmptyMessage(101);
				
				runInfos.clear();
				unrunInfos.clear();
			}
		}).start();
	}

	/**
	 * A list position selects an entry of dataIds, whose value indexes both infos and names.
	 */
	class AppsSearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataIds.size();
		}

		@Override
		public Object getItem(int arg0) {
			return dataIds.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A null entry marks a section header rather than an app.
			ResolveInfo info = infos.get(dataIds.get(position));
			if (info == null) {
				convertView = LayoutInflater.from(AppSearchActivity.this).inflate(R.layout.phone_app_item_title, null);
				// Index 0 is the first header (running); any other null entry is the not-running
				// header.
				if (dataIds.get(position) == 0) {
					((TextView) convertView.findViewById(R.id.title)).setText("运行中");
				} else {
					((TextView) convertView.findViewById(R.id.title)).setText("未运行");
				}
				return convertView;
			}
			
			ViewHolder viewHolder;
			// A view with no ViewHolder tag, such as a recycled header view, gets the app item
			// layout inflated afresh.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(AppSearchActivity.this)
						.inflate(R.layout.phone_app_item, null);
				viewHolder = new ViewHolder();
				viewHolder.img = (ImageView) convertView.findViewById(R.id.item_img);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.item_name);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.img.setImageDrawable(info.loadIcon(manager));
			
			final ViewHolder holder = viewHolder;
			
			// Clicking the checked row clears the selection; clicking any other row selects it and
			// refreshes the list so the previously checked box is redrawn unchecked, which keeps a
			// single selection.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
						// click to check
						if (dataIds.get(position) == checkedIndex) {
							holder.checkBox.setChecked(false);
							checkedIndex = -1;
						} else {
							holder.checkBox.setChecked(true);
							checkedIndex = dataIds.get(position);
							adapter.notifyDataSetChanged();
						}
				}
			});
	
			// The checkbox is set from checkedIndex on every bind, because recycled views still
			// carry the state of their last row.
			if (dataIds.get(position) != checkedIndex) {
				viewHolder.checkBox.setChecked(false);
			} else {
				viewHolder.checkBox.setChecked(true);
			}
			
			viewHolder.textView.setText(info.loadLabel(manager));
			return convertView;
		}
	}
	
	static class ViewHolder {
		public ImageView img;
		public TextView textView;
		public CheckBox checkBox;
	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored once isInterrupt() returns true; the log text treats this as
			// the activity having finished.
			if (isInterrupt()) {
				AppUtils.log(8, "MemoPlus", "Activity already finished, handler process interrupt!");
				return ;
			}
			switch (msg.what) {
			case 100:
				adapter = new AppsSearchAdapter();
				listView.setAdapter(adapter);
				break;
			case 101:
				// With at least one entry, the list is shown and message 102 is scheduled 200 ms
				// later; otherwise a toast is shown and the activity finishes.
				if (dataIds != null && dataIds.size() >= 1) {
					adapter = new AppsSearchAdapter();
					listView.setAdapter(adapter);
					myHandler.sendEmptyMessageDelayed(102, 200);
					cancelProgressDialog();
				} else {
					showToast("未找到匹配的程序");
					cancelProgressDialog();
					finish();
				}
				break;
			case 200:
				cancelProgressDialog();
				adapter.notifyDataSetChanged();
				break;
			case 201:
				adapter = new AppsSearchAdapter();
				listView.setAdapter(adapter);
				break;
			case 102:
				autoTextView.setFocusable(true);
				autoTextView.setClickable(true);
				// The overlay window neither takes focus nor receives touches, so input still
				// reaches the activity; it is added invisible and kept in mDialogText so that back
				// and onDestroy can remove it.
				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						LayoutParams.FLAG_NOT_FOCUSABLE
								| LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);

				mDialogText = (TextView) AppSearchActivity.this.getLayoutInflater().inflate(
						R.layout.list_position, null);
				mDialogText.setVisibility(View.INVISIBLE);
				WindowManager mWindowManager = (WindowManager) AppSearchActivity.this
						.getSystemService(Context.WINDOW_SERVICE);
				mWindowManager.addView(mDialogText, lp);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// back() removes the overlay and finishes, and the key event still goes on to the
			// superclass.
			back();
			break;
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void back() {
		if (mDialogText != null) {
			((WindowManager) AppSearchActivity.this
					.getSystemService(Context.WINDOW_SERVICE))
					.removeView(mDialogText);
			// Clearing the field stops onDestroy from removing the same view a second time.
			mDialogText = null;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mDialogText != null) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mDialogText);
			mDialogText = null;
		}
		super.onDestroy();
	}
}
