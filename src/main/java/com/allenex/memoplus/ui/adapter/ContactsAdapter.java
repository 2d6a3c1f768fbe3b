/*
 * Lists contacts from a cursor with a checkbox on each row and keeps the selection in a
 * List<ContactEntity> that the caller passes in and shares by reference. bindView builds an entity
 * from the row's name and number and checks the box when the list contains it. Clicking a row
 * toggles that entity's membership. In single mode, a new selection first clears the list, so it
 * replaces earlier choices.
 */
package com.allenex.memoplus.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.ContactEntity;

import java.util.List;

public class ContactsAdapter extends CursorAdapter {

	private final LayoutInflater mFactory;
	private boolean single = false;
	/**
	 * The shared selection; because bindView builds a fresh entity each time, contains and remove
	 * depend on ContactEntity's equality.
	 */
	private List<ContactEntity> list;

	public interface OnViewClickListener {
		public void onViewClickListener(String contactName,
                                        String contactNumber, boolean isChecked);
	}

	public void setOnViewClickListener(OnViewClickListener listener) {

	}

	public ContactsAdapter(Context context, Cursor c,
                           List<ContactEntity> list, boolean singleSelected) {
		super(context, c);
		mFactory = LayoutInflater.from(context);
		single = singleSelected;
		this.list=list;
	}

	/**
	 * The cursor must hold the name at column 1 and the number at column 2.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// 绑定联系人名
		String name = cursor.getString(1);
		TextView cName = (TextView) view
				.findViewById(R.id.contacts_listview_item_name);
		cName.setText(name);
		// 绑定联系人号码
		String number = cursor.getString(2);
		TextView cNumber = (TextView) view
				.findViewById(R.id.contacts_listview_item_number);
		cNumber.setText(number);

		// 显示是否选中

		final CheckBox checkBox = (CheckBox) view
				.findViewById(R.id.contacts_listview_item_check);
		final ContactEntity entity=new ContactEntity();
		entity.setName(name);
		entity.setNumber(number);
		// The checked state is taken from the list on every bind, so a reused row never keeps
		// another contact's tick.
		checkBox.setChecked(list.contains(entity));


		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second click on a selected contact unchecks it and drops it from the list.
				if(list.contains(entity)){
					checkBox.setChecked(false);
					list.remove(entity);
				}else{
					if(single){
						list.clear();//清除原有条目
						// Rebinding the visible rows redraws the boxes cleared by list.clear() as
						// unchecked.
						ContactsAdapter.this.notifyDataSetChanged();
					}
					checkBox.setChecked(true);
					list.add(entity);
				}

			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mFactory.inflate(R.layout.contacts_listview_item, parent, false);
	}

}
