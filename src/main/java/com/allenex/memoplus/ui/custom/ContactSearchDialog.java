/*
 * Shows a full-screen dialog where the user types a contact name or phone number, offers
 * phone-contact suggestions from the contacts provider, and passes the chosen text to a listener.
 * onCreate inflates the layout and calls init, which wires the confirm button, the suggestion
 * adapter and the item-click handler. Both the button and a picked suggestion send the field text
 * through callBackListener, then hide the keyboard and the dialog. The nested adapter builds a
 * filtered query on a background thread for each typed constraint and turns a picked row into
 * "name(number)" text.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.math.BigInteger;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.ContactEntity;

public class ContactSearchDialog extends Dialog {
	private Button confirmButton;
	public AutoCompleteTextView autoCompleteTextView;
	private Context context;
	private CallBackListener callBackListener;

	@Override
	public void onAttachedToWindow() {
		// Moves the window up by half the display height and stretches it to fill the parent; for
		// example, an 800-pixel-high display gives y = -400. The attributes are applied before the
		// superclass attach runs.
		WindowManager.LayoutParams mWindowAttribtures = getWindow()
				.getAttributes();
		mWindowAttribtures.x = 0;
		mWindowAttribtures.y = -getWindow().getWindowManager()
				.getDefaultDisplay().getHeight() / 2;
		mWindowAttribtures.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
		mWindowAttribtures.height = android.view.ViewGroup.LayoutParams.FILL_PARENT;
		onWindowAttributesChanged(mWindowAttribtures);
		super.onAttachedToWindow();
	}

	public ContactSearchDialog(Context context) {
		super(context, R.style.dialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_search_layout);
		init();
	}

	public void init() {
		confirmButton = (Button) findViewById(R.id.contact_search_autocomplete_add);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the trimmed field text, which may be empty, then hides the keyboard and
				// the dialog; hide keeps the dialog object so it can be shown again.
				String sender = autoCompleteTextView.getText().toString()
						.trim();
				if (callBackListener != null) {
					callBackListener.callBack(sender);
				}
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				hide();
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
						// Posts code 100 after 200 ms, so the handler on the main thread reads the
						// field once the picked row's convertToString text has replaced what was
						// typed.
						handler.sendEmptyMessageDelayed(100, 200);
						
					}
				});
		// An empty listener makes the inner panel clickable, so taps on it are consumed there.
		findViewById(R.id.sms_contactsearchview_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

	}

	/**
	 * Handles only code 100; unlike the confirm button, it passes the text untrimmed, for example
	 * "Ann(555)".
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
				hide();
				break;
			}
		};
	};

	/**
	 * Cursor adapter over phone-number rows; it starts with no cursor and gets a new one each time
	 * filtering calls runQueryOnBackgroundThread.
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
				// Build.VERSION.SDK is a string; if it fails to parse, API level 6 is assumed,
				// which selects the data1 branch below.
				sdk = Integer.parseInt(Build.VERSION.SDK);
			}catch(Exception ex){
				sdk = 6;
			}
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView name = (TextView) view.findViewById(R.id.name);
			// Index 1 is display_name and index 2 is data1 in PROJECTION_PHONE.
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
			// A filter provider set from outside replaces the built-in query entirely.
			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			} else {
				String[] whereArgs = null;
				StringBuilder where = null;
				if(constraint != null){
					where = new StringBuilder();
					// Above API 4 the number column is data1; otherwise the older number column is
					// used.
					if(sdk>Build.VERSION_CODES.DONUT){
						try{
							String search = constraint.toString().trim();
							// Text that parses as a whole number of any length is matched anywhere
							// in the number, so "555" gives "%555%"; any other text throws and
							// falls through to the name search.
							new BigInteger(search);
							where.append("data1 LIKE ?");
							whereArgs = new String[] { "%" +  search+ "%" };
						}catch(NumberFormatException ex){// not a number: match by display name
							where.append("UPPER(");
							where.append("display_name");
							where.append(") GLOB ?");
							// Name search ignores case by uppercasing both sides, and wraps the
							// text in GLOB wildcards, so "ann" gives "*ANN*". A lone full-width
							// asterisk becomes "*", so the pattern "***" matches every name.
							search = constraint.toString().toUpperCase();
							if(search.equals("＊"))
								search = search.replace("＊", "*");
							whereArgs = new String[] { "*" +  search+ "*"};
						}
					}else{
						try{
							// This branch parses into an int, so digit strings beyond the int
							// range go to the name search.
							int search = Integer.parseInt(constraint.toString().trim());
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
				// A null constraint leaves where and whereArgs null, so every phone row is
				// returned, sorted by display name in locale order.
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
		 * NAME_INDEX and NUMBER_INDEX must match the column positions in PROJECTION_PHONE.
		 */
		public static final int NAME_INDEX = 1;
		public static final int NUMBER_INDEX = 2;
		public static final int TYPE_INDEX = 4;
		public static final int LABEL_INDEX = 5;
	}

	/**
	 * Replaces any earlier listener; with null, both pick paths only close the dialog.
	 */
	public void setCallBackListener(CallBackListener callBackListener) {
		this.callBackListener = callBackListener;
	}

	public interface CallBackListener {
		public void callBack(String number);
	}

}
