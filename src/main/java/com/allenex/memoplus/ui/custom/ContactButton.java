/*
 * A single-line, blue-backed button that shows a ContactEntity's name and exposes the entity's
 * name, number and email. When it is registered as a click listener, onClick removes the button
 * from its LinearLayout parent and then reports the entity to the listener given at construction.
 * ContactInputEditor instead sets its own click listeners on these buttons.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.ContactEntity;

import java.util.Comparator;

public class ContactButton extends Button implements android.view.View.OnClickListener {

	/**
	 * Width chosen by the owner from the measured text, used for row wrapping; it is separate from
	 * the View's laid-out width.
	 */
	private int btWidth;
	public boolean inputed = false; 
	private int index ;
	
	private ContactEntity entity ;
	private OnContactButtonClickListener listener ;
	
	public ContactButton(Context context , ContactEntity entity , OnContactButtonClickListener listener ) {
		super(context);
		
		this.entity = entity ;
		this.listener = listener ;
		init() ;
	}

	private void init() {
		setText( entity.name ) ;
		setSingleLine() ;
		setClickable(true) ;
		setFocusable(true) ;
		setGravity( Gravity.CENTER_VERTICAL) ;
		setBackgroundResource(R.drawable.btn_blue_bg_button);
	}

	public String getName() {
		return entity.name;
	}

	public String getNumber() {
		return entity.number;
	}
	
	public String getEmail() {
		return entity.email;
	}

	public int getBtWidth() {
		return btWidth;
	}

	public void setBtWidth(int btWidth) {
		this.btWidth = btWidth;
	}

	public void onClick( View v ) {
		((LinearLayout)getParent()).removeView(this);
		listener.onContactButtonClickListener(entity) ;
	};

	public void onDraw( Canvas canvas ) {
		super.onDraw( canvas ) ;
	}

	public static class ContactButtonComparator implements Comparator<ContactButton>{
		@Override
		public int compare(ContactButton button1, ContactButton button2) {
			// Orders buttons by their index field.
			return button1.index > button2.index ? 1 : 0;
		}
	}
	
	public interface OnContactButtonClickListener {
		public void onContactButtonClickListener( ContactEntity entity ) ;
	}
}
