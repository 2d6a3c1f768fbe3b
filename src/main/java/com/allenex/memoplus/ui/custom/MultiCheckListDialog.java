/*
 * Shows a dialog with a title and a list of strings that the user can tick one by one, then hands
 * back the ticks when confirmed. The constructor only stores the data. onCreate inflates the
 * layout, creates checkList with one false flag per string, and binds the rows through
 * ListViewAdapter, which reads checkList for each row. Row clicks flip the flag at that position.
 * The confirm button passes checkList, index-aligned with the input list, to its listener before
 * closing the dialog, while the cancel button just notifies and closes.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class MultiCheckListDialog extends BaseDialog {
	private OnDialogCancelClickedListener cancelClickedListener;
	private OnDialogConfirmClickedListener confirmClickedListener;
	
	private ArrayList<String> list;
	private ArrayList<Boolean> checkList;
	
	private String title;
	
	private Button confirmButton, cancelButton;
	private ListView listView;
	private TextView titleTextView;
	private LayoutInflater layoutInflater;
	
	public MultiCheckListDialog(Context context, ArrayList<String> list, String title) {
		super(context);		
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.list = list;
		this.title = title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.multi_check_list_dialog);
			
			titleTextView = (TextView) findViewById(R.id.multi_check_list_title);
			titleTextView.setText(title);
			
			confirmButton = (Button) findViewById(R.id.multi_check_list_confirm);
			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					// The listener receives the dialog's own checkList object, where entry i tells
					// whether list item i was ticked. It is called before cancel() closes the
					// dialog.
					if (confirmClickedListener != null) 
						confirmClickedListener.onDialogConfirmClickedListener(checkList);
					
					cancel();
				}
				
			});
			
			cancelButton = (Button) findViewById(R.id.multi_check_list_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					if (cancelClickedListener != null) 
						cancelClickedListener.onDialogCancelClickedListener();
					
					cancel();
				}
				
			});
			
			// checkList must exist before the adapter is set, because getView reads it for every
			// row. An empty input list gives an empty checkList and no rows.
			checkList = new ArrayList<Boolean>();
			for (int x = 0, j = list.size(); x < j; x++) {
				checkList.add(false);
			}
			
			listView = (ListView) findViewById(R.id.multi_check_list_listview);
			listView.setAdapter(new ListViewAdapter(list));
			listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The flag and the row's checkbox are both updated, so the tick shows at once,
					// and rows rebuilt on scroll read the same state back from checkList.
					checkList.set(position, !checkList.get(position));
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.multi_check_list_item_checkbox);
					checkBox.setChecked(checkList.get(position));
				}
				
			});
	}
	
	public void setOnDialogConfirmClickedListener(OnDialogConfirmClickedListener listener) {
		confirmClickedListener = listener;
	}
	
	public void setOnDialogCancelClickedListener(OnDialogCancelClickedListener listener) {
		cancelClickedListener = listener;
	}
	
	public interface OnDialogConfirmClickedListener {
		void onDialogConfirmClickedListener(ArrayList<Boolean> checkList);
	}
	
	public interface OnDialogCancelClickedListener {
		void onDialogCancelClickedListener();
	}
	
	class ListViewAdapter extends BaseAdapter {
		private ArrayList<String> list;

		public ListViewAdapter(ArrayList<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = layoutInflater.inflate(R.layout.multi_check_list_dialog_list_item, null);
			((TextView) itemView.findViewById(R.id.multi_check_list_item_content)).setText(list.get(position));
			((CheckBox) itemView.findViewById(R.id.multi_check_list_item_checkbox)).setClickable(false);
			((CheckBox) itemView.findViewById(R.id.multi_check_list_item_checkbox)).setFocusable(false);
			((CheckBox) itemView.findViewById(R.id.multi_check_list_item_checkbox)).setChecked(checkList.get(position));
			return itemView;
		}
	}
}
