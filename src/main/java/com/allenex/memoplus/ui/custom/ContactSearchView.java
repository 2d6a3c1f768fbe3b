/*
 * Provides an inline panel, inflated from XML, that has the same contact-number autocomplete as
 * the dialog variant but is opened and closed by changing its visibility. onFinishInflate calls
 * init, so the child views must exist in the inflated layout. show clears and focuses the field
 * and raises the keyboard. The confirm button, a picked suggestion (through the delayed handler),
 * or a tap outside the inner panel then sets it to GONE. Only the confirm and pick paths report
 * text to callBackListener; an outside tap clears and discards the input.
 */
package com.allenex.memoplus.ui.custom;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.ContactEntity;

public class ContactSearchView extends LinearLayout {
	private Button confirmButton;
	public AutoCompleteTextView autoCompleteTextView;
	private CallBackListener callBackListener;
	
	public ContactSearchView(Context context) {
		super(context);
	}

	public ContactSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		init();
	}

	public void init() {
		// Sets the background alpha to 100 out of 255; this needs a background set in the layout,
		// because getBackground would otherwise be null.
		getBackground().setAlpha(100);
		// Translates from the panel's own position up by its full height, so it slides out of view
		// upward; setAnimation only attaches the animation to the view.
		Animation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,-1);  
		setAnimation(mHiddenAction);  
	
		confirmButton = (Button) findViewById(R.id.contact_search_autocomplete_add);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the trimmed text, which may be empty, then hides the keyboard and
				// collapses the panel with GONE so it takes no layout space.
				String sender = autoCompleteTextView.getText().toString()
						.trim();
				if (callBackListener != null) {
					callBackListener.callBack(sender);
				}
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				setVisibility(View.GONE);
			}
		});

		autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.contact_search_autocomplete);
		autoCompleteTextView
				.setAdapter(new ContactSearchAdapter(getContext()));
		autoCompleteTextView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		autoCompleteTextView.setDropDownBackgroundResource(R.drawable.btn_grey_bg);
		autoCompleteTextView.setDropDownAnchor(R.id.sms_contactsearchview_layout);

		autoCompleteTextView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Posts code 100 after 200 ms, so the handler reads the field after the
						// picked row's "name(number)" text is in it.
						handler.sendEmptyMessageDelayed(100, 200);
					}
				});
		// A tap on the outer area clears the field without calling the listener, so outside taps
		// act as a cancel.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				autoCompleteTextView.setText("");
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				setVisibility(View.GONE);
			}
		});
		// An empty listener makes the inner panel clickable, so taps inside it are consumed and do
		// not reach the outer cancel listener.
		findViewById(R.id.sms_contactsearchview_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

	}
	
	/**
	 * Clears any earlier text before showing, so each opening starts empty and focused with the
	 * keyboard up.
	 */
	public void show() {
		autoCompleteTextView.setText("");
		autoCompleteTextView.requestFocus();
		setVisibility(View.VISIBLE);
		AppUtils.showInputWindow(getContext(), autoCompleteTextView);
	}

	/**
	 * Handles only code 100 and reports the field text untrimmed, for example "Ann(555)".
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				if (callBackListener != null) {
					callBackListener.callBack(autoCompleteTextView
							.getText().toString());
				}
				AppUtils.hideInputWindow(getContext(),
						autoCompleteTextView);
				setVisibility(View.GONE);
				break;
			}
		};
	};

	/**
	 * Same suggestion adapter as in the dialog; filtering calls runQueryOnBackgroundThread and
	 * swaps in the returned cursor.
	 */
	class ContactSearchAdapter extends ResourceCursorAdapter {
		private ContentResolver contentResolver;
		private final String[] PROJECTION_PHONE = new String[] { "_id",
				"display_name", "data1", };
		private int sdk;
		public ContactSearchAdapter(Context context) {
			super(context, R.layout.autocomplete_item, null);
			contentResolver = context.getContentResolver();
			try{
				// If the SDK string fails to parse, level 6 is assumed, which selects the data1
				// branch.
				sdk = Integer.parseInt(Build.VERSION.SDK);
			}catch(Exception ex){
				sdk = 6;
			}
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(cursor.getString(NAME_INDEX));
			TextView number = (TextView) view.findViewById(R.id.number);
			number.setText(cursor.getString(NUMBER_INDEX));
		}
		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			return super.newView(context, cursor, parent);
		}
		private String search;
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Cursor cursor;
			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			} else {
				String[] whereArgs = null;
				StringBuilder where = null;
				if(constraint != null){
					where = new StringBuilder();
					if(sdk>Build.VERSION_CODES.DONUT){
						try{
							// Digit text within the long range matches anywhere in data1, so "555"
							// gives "%555%". Longer digit strings or any other text throw and fall
							// through to the name search.
							long search = Long.parseLong(constraint.toString().trim());
							where.append("data1 LIKE ?");
							whereArgs = new String[] { "%" +  search+ "%" };
						}catch(NumberFormatException ex){
							where.append("UPPER(");
							where.append("display_name");
							where.append(") GLOB ?");
							// Uppercases the input for a case-insensitive GLOB, so "ann" gives
							// "*ANN*". A lone full-width asterisk becomes "*", giving "***", which
							// matches every name.
							search = constraint.toString().toUpperCase();
							if(search.equals("＊"))
								search = search.replace("＊", "*");
							whereArgs = new String[] { "*" +  search+ "*"};
						}
					}else{
						try{
							// API 4 and below use the older number column with the same digit
							// test.
							long search = Long.parseLong(constraint.toString().trim());
							where.append("number LIKE ?");
							whereArgs = new String[] { "%" +  search+ "%" };
						}catch(NumberFormatException ex){
							where.append("UPPER(");
							where.append("display_name");
							where.append(") GLOB ?");
							search = constraint.toString().toUpperCase();
							if(search.equals("＊"))
								search = search.replace("＊", "*");
							whereArgs = new String[] { "*" +  search+ "*"};
						}
					}
				}
				// With a null constraint both where and whereArgs stay null, so all phone rows
				// come back, sorted by display name.
				cursor = contentResolver.query(Uri.parse("content://com.android.contacts/data/phones"),
						PROJECTION_PHONE, where==null?null:where.toString(), whereArgs,
						"display_name COLLATE LOCALIZED ASC");
			}
			return cursor;
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			String name = cursor.getString(NAME_INDEX);
			String number = cursor.getString(NUMBER_INDEX);
			ContactEntity contactEntity = new ContactEntity();
			contactEntity.setName(name);
			contactEntity.setNumber(number);
			return new StringBuilder(String.valueOf(name)).append("(").append(number).append(
					")").toString();

		}
		public static final String NAME = "NAME";
		public static final String NUMBER = "NUMBER";
		public static final String EMAIL ="EMAIL";
		public static final int CONTACT_ID_INDEX = 3;
		/**
		 * These indexes must match the column order of PROJECTION_PHONE: display_name at 1 and
		 * data1 at 2.
		 */
		public static final int NAME_INDEX = 1;
		public static final int NUMBER_INDEX = 2;
		public static final int TYPE_INDEX = 4;
		public static final int LABEL_INDEX = 5;
	}

	/**
	 * With no listener set, confirm and pick still hide the panel but report nothing.
	 */
	public void setCallBackListener(CallBackListener callBackListener) {
		this.callBackListener = callBackListener;
	}
	public interface CallBackListener {
		public void callBack(String number);
	}
}
