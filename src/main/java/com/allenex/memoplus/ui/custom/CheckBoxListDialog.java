/*
 * Shows a list of labelled check boxes in a dialog with no title, backed by the caller's title and
 * status lists. The lists are stored by reference, not copied. Item clicks flip entries of that
 * same status list in place. In single mode the dialog remembers the selected index, so checking a
 * new item unchecks the previous one. Confirm passes the live status list to the registered
 * listener and closes the dialog. Cancel only closes it, so toggles already made stay in the
 * caller's list.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.ui.adapter.CheckBoxListAdapter;

import java.util.ArrayList;

public class CheckBoxListDialog extends BaseDialog {

	private boolean isSingle = false ;
	/**
	 * Integer.MAX_VALUE means nothing is selected yet; the click handler tests for it before
	 * clearing an old entry.
	 */
	private int selectedId = Integer.MAX_VALUE ;
	
	private ListView listView;
	private Button confirmBtn;
	private Button cancelBtn;
	
	private ArrayList<String> title;
	private ArrayList<Boolean> status;
	private CheckBoxListAdapter adapter;
	private Context context ;
	
	private OnConfirmListener onConfirmListener ;

	public CheckBoxListDialog(Context context, ArrayList<String> title, ArrayList<Boolean> status , boolean isSingle) {
		super(context);
		this.title = title;
		this.status = status;
		this.context = context ;
		this.isSingle = isSingle ;
		// Only the first true entry becomes the initial selection; for example, status [false,
		// true, true] gives selectedId 1.
		if ( isSingle && status.contains(true) )
			selectedId = status.indexOf(true) ;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE ) ;
		setContentView( R.layout.checkbox_dialog_layout ) ;
		listView = (ListView) findViewById(R.id.listView);
		// The context must be an Activity for this cast. The adapter reads the same two lists, so
		// notifyDataSetChanged after a click is enough to redraw the boxes.
		adapter = new CheckBoxListAdapter((Activity)context, title,status);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener( new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean clickStatus = status.get(position);
				if (clickStatus){
					status.set(position, false);
				}else{
					status.set(position, true);
				}
				
				// in single mode, clear the previously selected item
				if ( isSingle && selectedId != position ) {
					
					if ( Integer.MAX_VALUE != selectedId )
						status.set(selectedId, false) ;
					
					// Clicking the already selected item skips this block, so that item toggles
					// off while selectedId still points at it; a later click on another item then
					// sets it false again.
					selectedId = position ;
				}
				adapter.notifyDataSetChanged();
				
			}});
		
		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A listener must be set before confirm is pressed; it receives the live list, not
				// a copy.
				onConfirmListener.onConfirm(status);
				dismiss();
			}
		});
		
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public void setOnConfirmListener( OnConfirmListener onConfirmListener ) {
		this.onConfirmListener = onConfirmListener ;
	}

	public interface OnConfirmListener {
		public void onConfirm( ArrayList<Boolean> status ) ;
	}
}
