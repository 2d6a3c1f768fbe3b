/*
 * A wrapping recipient field in which each contact is a button placed in horizontal LinearLayout
 * rows, followed by one EditText for typing. A typed number ended by a separator becomes a button
 * in inputedList. A batch of picked contacts replaces the previous batch in buttonList. Clicking
 * any button removes it, and update() rebuilds every row from the two lists, typed entries first.
 * Each change reports the combined count to the optional ContactCountUpdatedListener, and
 * getResults and getContacts read the lists back out.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.ContactEntity;
import com.allenex.memoplus.ui.activity.SuperActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactInputEditor extends LinearLayout {
	private EditText editText;
	private Context context;
	private Paint paint;
	/**
	 * The current last row; new buttons are appended here until one does not fit.
	 */
	private LinearLayout layout;
	private List<ContactButton> buttonList;
	private List<ContactButton> inputedList = new ArrayList<ContactButton>() ;
	/**
	 * When true, each add first clears every existing button.
	 */
	private boolean isSingle;

	/**
	 * This no-op listener is handed to every button; real click handling comes from the per-button
	 * listeners set in add.
	 */
	private ContactButton.OnContactButtonClickListener onContactButtonClickListener ;
	private ContactCountUpdatedListener updatedListener ;

	public ContactInputEditor(Context context) {
		this(context, null);
	}

	public ContactInputEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void init() {
		// The edit text is inflated without a parent and added after the first row, so it always
		// ends up last.
		editText = (EditText) inflate(context, R.layout.contact_edittext, null);
		editText.addTextChangedListener(new ContactInputWatcher());

		layout = new LinearLayout(context);
		addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		addView(editText, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		buttonList = new ArrayList<ContactButton>();
		
		onContactButtonClickListener = new ContactButton.OnContactButtonClickListener() {
			public void onContactButtonClickListener(ContactEntity entity) {}
		};
	}
	

	public void setSingle(boolean isSingle) {
		this.isSingle = isSingle;
	}

	public void add(final String phone) {
		if (isSingle)
			removeAll();
		ContactButton bt;
		int width = 0;
		// total width of the buttons already in the current row
		for (int i = layout.getChildCount() - 1; i > -1; i--) {
			ContactButton button = (ContactButton) layout.getChildAt(i);
			width += button.getBtWidth();
		}

		ContactEntity entity = new ContactEntity();
		entity.setName(phone);
		entity.setNumber(phone);
		bt = new ContactButton(context, entity, onContactButtonClickListener);

		// The paint of the first typed button is cached and reused to measure every later typed
		// number.
		if (paint == null)
			paint = bt.getPaint();

		// Text width plus 21 px padding; for example, text measuring 79 px gives a 100 px button.
		bt.setBtWidth((int) paint.measureText(phone) + 21);
		bt.setLayoutParams(new LayoutParams(bt.getBtWidth(),
				LayoutParams.WRAP_CONTENT));

		bt.setText(phone);
		bt.setTextColor(Color.WHITE);

		// Opens a new row when the button does not fit. Before layout getWidth() is 0, so every
		// add then opens a new row.
		if (getWidth() < bt.getBtWidth() + width) {
			layout = new LinearLayout(context);
			addView(layout, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				((LinearLayout) bt.getParent()).removeView(bt);
				// The button leaves both the view tree and inputedList before update() rebuilds
				// the rows.
				inputedList.remove(bt);
				update() ;
				AppUtils.hideInputWindow( (ContactInputEditor.this.getContext()) , editText );
				if ( updatedListener != null )
					updatedListener.contactCountUpdated( buttonList.size() + inputedList.size() ) ;
			}
		});
		inputedList.add(bt);
		layout.addView(bt, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// Moving the edit text to the end keeps it below any row just added.
		removeView(editText);
		addView(editText, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		

		editText.setText("");
		editText.requestFocus();
		
		if ( updatedListener != null )
			updatedListener.contactCountUpdated( buttonList.size() + inputedList.size() ) ;
	}

	/**
	 * Replaces the previous batch of picked contacts while keeping typed entries, unless single
	 * mode clears everything.
	 */
	public void add(final SuperActivity activity,
			final ArrayList<ContactEntity> contactEntities) {
		if (isSingle)
			removeAll();
		for (int i = 0; i < buttonList.size(); i++) {
			Button button = buttonList.get(i);
			((LinearLayout) button.getParent()).removeView(button);
		}
		buttonList.clear();
		update();
		int width = 0;
		for (int i = 0; i < contactEntities.size(); i++) {
			// The row width is recomputed for each contact because a new row may have been opened
			// on the previous pass.
			width = 0;
			for (int j = layout.getChildCount() - 1; j > -1; j--) {
				ContactButton button = (ContactButton) layout.getChildAt(j);
				width += button.getBtWidth();
			}

			ContactEntity contactEntity = contactEntities.get(i);
			final ContactButton bt = new ContactButton(context, contactEntity,
					onContactButtonClickListener);

			// Each contact is measured with its own button's paint.
			TextPaint paint = bt.getPaint();

			bt.setBtWidth((int) paint.measureText(contactEntity.name) + 21);
			bt.setLayoutParams(new LayoutParams(bt.getBtWidth(),
					LayoutParams.WRAP_CONTENT));

			bt.setText(contactEntity.name);
			bt.setTextColor(Color.WHITE);

			if (getWidth() < bt.getBtWidth() + width) {
				layout = new LinearLayout(context);
				addView(layout, new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
			}

			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					((LinearLayout) bt.getParent()).removeView(bt);
					buttonList.remove(bt);
					update();
					AppUtils.hideInputWindow( (ContactInputEditor.this.getContext()) , editText );
					if ( updatedListener != null )
						updatedListener.contactCountUpdated( buttonList.size() + inputedList.size() ) ;
				}
			});
			buttonList.add(bt);
			layout.addView(bt, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

			removeView(editText);
			addView(editText, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		editText.setText("");
		editText.requestFocus();
		
		if ( updatedListener != null )
			updatedListener.contactCountUpdated( buttonList.size() + inputedList.size() ) ;
		// Called only after all buttons are placed and the count is reported.
		activity.cancelProgressDialog();
	}
	
	public void removeAll() {
		
		Iterator<ContactButton> iter = buttonList.iterator();
		while( iter.hasNext() ) {
			Button button = iter.next();
			((LinearLayout) button.getParent()).removeView(button);
			// Removing through the iterator lets the list be emptied while it is being walked.
			iter.remove();
		}
		
		iter = inputedList.iterator();
		while( iter.hasNext() ) {
			Button button = iter.next();
			((LinearLayout) button.getParent()).removeView(button);
			iter.remove();
		}
		update();
	}

	/**
	 * Rebuilds the whole layout by detaching every button, dropping all rows and the edit text,
	 * and re-adding the buttons row by row followed by the edit text.
	 */
	private void update() {
		
		Iterator<ContactButton> iter = inputedList.iterator();
		while( iter.hasNext() ) {
			ContactButton button = iter.next();
			// Buttons already detached, such as one just removed by a click, are skipped.
			if ( button == null || button.getParent() == null )
				continue;
			((LinearLayout) button.getParent()).removeView(button);
		}
		
		iter = buttonList.iterator();
		while( iter.hasNext() ) {
			ContactButton button = iter.next();
			if ( button == null || button.getParent() == null )
				continue;
			((LinearLayout) button.getParent()).removeView(button);
		}
		
		removeAllViews();
		layout = new LinearLayout(context);
		addView(layout, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		int width = 0;
		iter = inputedList.iterator();
		while( iter.hasNext() ) {
			ContactButton bt = iter.next();
			if ( bt == null )
				continue;
			// Uses the laid-out width plus 1 px of spacing. In a 300 px container with 100 px
			// buttons, the running width goes 101, then 202; the third button needs 302 > 300, so
			// it opens a new row and the width restarts at 101.
			if (getWidth() < bt.getWidth() + width) {
				layout = new LinearLayout(context);
				width = bt.getWidth() + 1;//每次添加完一个按钮多加一个像素的间距
				addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
			} else
				width += bt.getWidth() + 1;
			layout.addView(bt);
		}
		
		// Picked contacts continue on the same row after the typed ones, since width is not reset.
		iter = buttonList.iterator();
		while( iter.hasNext() ) {
			ContactButton bt = iter.next();
			
			if ( bt == null )
				continue;
			if (getWidth() < bt.getWidth() + width) {
				layout = new LinearLayout(context);
				width = bt.getWidth() + 1;
				addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
			} else
				width += bt.getWidth() + 1;
			layout.addView(bt);
		}

		addView(editText, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		editText.setText("");
		editText.requestFocus();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public ArrayList<String> getResults() {
		// Pending text that passes the phone check is turned into a button before the results are
		// read.
		String content = editText.getText().toString().trim();
		if (!content.equals("") && AppUtils.checkPhoneFormat(content)) {
			add(content);
			editText.setText("");
		}

		ArrayList<String> recipients = new ArrayList<String>() ;
		for ( int i = 0 , length = inputedList.size() ; i < length ; i++ ) {
			recipients.add( inputedList.get(i).getNumber() ) ;
		}

		// Typed entries yield the number alone; picked contacts yield "name(number)".
		for ( int i = 0 , length = buttonList.size() ; i < length ; i++ ) {
			recipients.add( buttonList.get(i).getName() + "(" + buttonList.get(i).getNumber() + ")" ) ;
		}
		return recipients;
	}
	
	/**
	 * Returns fresh entities copying name and number of the picked contacts only; typed numbers
	 * are not included.
	 */
	public ArrayList<ContactEntity> getContacts(){
		ArrayList<ContactEntity> list = new ArrayList<ContactEntity>();
		for (int i = 0, length = buttonList.size(); i < length; i++) {
			ContactEntity entity = new ContactEntity();
			entity.setName(buttonList.get(i).getName());
			entity.setNumber(buttonList.get(i).getNumber());
			list.add(entity);
		}
		return list;
	}

	class ContactInputWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Whitespace-only text, including a lone separator space, is ignored.
			if (s.toString().trim().equals("")) {
				return;
			}
			String content = s.toString();
			// a trailing separator ends the current entry
			if (content.endsWith(",") || content.endsWith(" ") || content.endsWith(";")) {
				// Strips one trailing separator; for example, "123," is checked as "123".
				content = content.substring(0, content.length() - 1);
				if (AppUtils.checkPhoneFormat(content)) {
					add(content);
					// Clearing the text re-enters this watcher, which returns at the empty check.
					editText.setText("");
				} else {
					// The text is restored without the separator and the cursor moved to its end.
					Toast.makeText(context, "输入格式不对", Toast.LENGTH_SHORT).show();
					// Setting the text re-enters this watcher with the stripped text, which does
					// nothing unless that text also ends in a separator.
					editText.setText(content);
					Selection.setSelection(editText.getText(),
							content.length());
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Optional; while it is null no count updates are sent.
	 */
	public void setContactCountUpdatedListener( ContactCountUpdatedListener updatedListener ) {
		this.updatedListener = updatedListener ;
	}
	
	public interface ContactCountUpdatedListener {
		public void contactCountUpdated( int count ) ;
	}
}
