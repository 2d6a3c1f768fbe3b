/*
 * Lets the user tick days of the week in a list and returns them as a comma-separated string of
 * day numbers. The boolean array checked is indexed 0 for the first entry of days through 6 for
 * the last. The constructor, the row click handler, the adapter and the confirm button all read or
 * write that array. Confirm reports the selection with confirmed true, while cancel, the back key
 * and the dialog's cancel path report null with confirmed false.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;

import java.util.ArrayList;

/**********
 * 提醒周期选择
 */
public class WeekChooseDialog extends BaseDialog {
	private ListView listView;
	private WeekListAdapter listAdapter;
	private ArrayList<String> days;
	/**
	 * Index i is the day at position i in days; entries left false are unselected.
	 */
	private boolean[] checked = new boolean[7];
	private OnClosedListener onClosedListener;

	public WeekChooseDialog(Context context, int[] checkedDays) {
		super(context);
		// Each entry of checkedDays is a 0-based index into checked, so values must be 0 to 6 or
		// the array access throws.
		for (int j : checkedDays) {
			checked[j] = true;
		}
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClosedListener.onClickedListener(null, false);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weekday_list);
		findViewById(R.id.year_check_dialog_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StringBuilder sb = new StringBuilder("");
						// Day numbers are 1-based and each is followed by a comma, so ticking
						// indexes 0 and 2 yields "1,3,".
						for (int i = 0, j = 7; i < j; i++) {
							if (checked[i])
								sb.append((i + 1) + ",");
						}
						// With nothing ticked the builder is still empty, so a toast is shown and
						// the dialog stays open.
						if (sb.toString().equals("")) {
							Toast.makeText(WeekChooseDialog.this.getContext(),
									"请选择", Toast.LENGTH_SHORT).show();
						} else {
							if (onClosedListener != null)
								onClosedListener.onClickedListener(
										sb.toString(), true);
							WeekChooseDialog.this.dismiss();
						}
					}
				});
		findViewById(R.id.year_check_dialog_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClosedListener.onClickedListener(null, false);
						WeekChooseDialog.this.dismiss();
					}
				});
		listView = (ListView) findViewById(R.id.weekDaytListview);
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
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position, which equals the index into checked because rows
				// follow days one to one. The clicked row's button is redrawn directly instead of
				// through the adapter.
				checked[arg2] = !checked[arg2];
				Button b = (Button) arg1
						.findViewById(R.id.week_list_item_checkbox);
				b.setBackgroundResource(checked[arg2] ? R.drawable.chk_checkbox_select
						: R.drawable.chk_checkbox_null);
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Reports a close without selection and then dismisses; dismiss does not run the
		// OnCancelListener, so the listener is called once here.
		onClosedListener.onClickedListener(null, false);
		this.dismiss();
	}

	class WeekListAdapter extends BaseAdapter {

		public int getCount() {
			return days.size();
		}

		public Object getItem(int position) {
			return days.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through convertView, so the checkbox background is set from checked
			// on every call rather than left over from another position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.weekday_list_item, null);
			}
			TextView t = (TextView) convertView
					.findViewById(R.id.week_list_item_textview);
			t.setText(days.get(position));
			Button b = (Button) convertView
					.findViewById(R.id.week_list_item_checkbox);
			b.setBackgroundResource(checked[position] ? R.drawable.chk_checkbox_select
					: R.drawable.chk_checkbox_null);
			return convertView;
		}
	}

	public interface OnClosedListener {
		public void onClickedListener(String selection, boolean confirmed);
	}

	/**
	 * Returns the dialog itself so the call can be chained after the constructor.
	 */
	public WeekChooseDialog setOnClosedListener(OnClosedListener l) {
		this.onClosedListener = l;
		return this;
	}

}
