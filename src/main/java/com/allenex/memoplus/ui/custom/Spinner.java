package com.allenex.memoplus.ui.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

/**
 * A button that shows the chosen item, or a hint set with setText before any choice; a click
 * opens the list to choose from.
 */
public class Spinner extends Button implements View.OnClickListener {

	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}

	private ArrayList<String> contents = new ArrayList<String>();
	private int position = -1;
	private OnItemSelectedListener listener;

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setContents(ArrayList<String> contents) {
		this.contents = contents;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public int getSelectedItemPosition() {
		return position;
	}

	public void setSelection(int position) {
		if (position < 0 || position >= contents.size()) {
			return;
		}
		this.position = position;
		setText(contents.get(position));
		// As the platform's spinner does, the listener is told later, after this call returns.
		final int selected = position;
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onItemSelected(selected);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(getContext())
				.setItems(contents.toArray(new String[contents.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setSelection(which);
					}
				}).show();
	}
}
