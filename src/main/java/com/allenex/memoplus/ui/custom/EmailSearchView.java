/*
 * A translucent search strip that lets the user pick or type an email address and hands it to a
 * registered callback. The inner ContactSearchAdapter queries the contacts provider's email rows
 * on each keystroke with a case-insensitive GLOB. It shows name and address in the drop-down, and
 * fills the field with "name(email)" when a row is picked. The confirm button and a drop-down pick
 * end the same way: callBack gets the field text, the soft keyboard is hidden and the view goes
 * GONE. show() clears and focuses the field before revealing the strip.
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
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

public class EmailSearchView extends LinearLayout {

	public AutoCompleteTextView autoCompleteTextView;
	private Button confirmButton;
	private CallBackListener callBackListener;

	public EmailSearchView(Context context) {
		super(context);
	}

	public EmailSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Child views exist only once inflation finishes, so init() and its findViewById lookups
		// run here rather than in the constructors.
		init();
	}

	public void init() {

		// 透明背景
		getBackground().setAlpha(50);

		// 设置动画
		Animation mHiddenAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		// Attaches an animation that translates the view upward by its own full height (toY of
		// -1.0 relative to itself), sliding it out of sight.
		setAnimation(mHiddenAction);

		confirmButton = (Button) findViewById(R.id.email_search_autocomplete_add);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm path trims the typed text; the drop-down path in handler passes the
				// field text untrimmed.
				String email = autoCompleteTextView.getText().toString().trim();
				if (callBackListener != null) {
					callBackListener.callBack(email);
				}
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				setVisibility(View.GONE);
			}
		});

		autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.email_search_autocomplete);
		autoCompleteTextView.setAdapter(new ContactSearchAdapter(getContext()));
		autoCompleteTextView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		autoCompleteTextView.setDropDownBackgroundResource(R.drawable.btn_grey_bg);
		// Anchoring the drop-down to the inner layout lines the suggestion list up under the whole
		// strip rather than under the text field alone.
		autoCompleteTextView.setDropDownAnchor(R.id.email_searchview_layout);
		autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				handler.sendEmptyMessageDelayed(100, 200);
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the translucent area outside the inner layout dismisses the view and
				// discards the typed text without calling back.
				setVisibility(View.GONE);
				autoCompleteTextView.setText("");
			}
		});

		// Swallow clicks on the inner layout so they don't close the view
		findViewById(R.id.email_searchview_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});

	}

	/**
	 * Bound to the thread that creates the view. Message 100 is the only one it acts on, and it
	 * finishes a drop-down pick the same way the confirm button does.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				if (callBackListener != null) {
					callBackListener.callBack(autoCompleteTextView.getText()
							.toString());
				}
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				setVisibility(View.GONE);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Clearing first keeps an earlier entry from showing; the keyboard is requested only after the
	 * field is focused and the view is visible.
	 */
	public void show() {
		autoCompleteTextView.setText("");
		autoCompleteTextView.requestFocus();
		setVisibility(View.VISIBLE);
		AppUtils.showInputWindow(getContext(), autoCompleteTextView);
	}

	public void setCallBackListener(CallBackListener listener) {
		callBackListener = listener;
	}

	public interface CallBackListener {
		void callBack(String email);
	}

	/**
	 * Inflates autocomplete_item for each row and fills it in bindView. The cursor starts as null
	 * and is supplied by the filter queries as the user types.
	 */
	class ContactSearchAdapter extends ResourceCursorAdapter {

		private ContentResolver contentResolver;

		private int sdk;

		private String search;

		/**
		 * Email data rows of the contacts provider, read with PROJECTION_EMAIL so NAME_INDEX and
		 * EMAIL_INDEX line up with the returned columns.
		 */
		private Uri emailUri = Uri
				.parse("content://com.android.contacts/data/emails");

		private final String[] PROJECTION_EMAIL = new String[] {
				ContactsContract.Contacts._ID, // 0
				ContactsContract.Contacts.DISPLAY_NAME, // 1
				ContactsContract.CommonDataKinds.Email.DATA // 2
		};

		public static final int CONTACT_ID_INDEX = 3;

		public static final String NAME = "NAME";
		public static final String NUMBER = "NUMBER";
		public static final String EMAIL = "EMAIL";
		/**
		 * NAME_INDEX and EMAIL_INDEX index PROJECTION_EMAIL: 1 is the display name, 2 the email
		 * address.
		 */
		public static final int NAME_INDEX = 1;
		public static final int EMAIL_INDEX = 2;
		public static final int TYPE_INDEX = 4;
		public static final int LABEL_INDEX = 5;

		public ContactSearchAdapter(Context context) {
			super(context, R.layout.autocomplete_item, null);
			contentResolver = context.getContentResolver();
			try {
				// Build.VERSION.SDK holds the API level as a string; if parsing fails, level 6 is
				// assumed, which is above DONUT (4) and so takes the first branch below. The two
				// branches differ only in the column name they filter on.
				sdk = Integer.parseInt(android.os.Build.VERSION.SDK);
			} catch (Exception e) {
				sdk = 6;
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView textView = (TextView) view.findViewById(R.id.name);
			textView.setText(cursor.getString(NAME_INDEX));
			TextView numberTv = (TextView) view.findViewById(R.id.number);
			numberTv.setText(cursor.getString(EMAIL_INDEX));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return super.newView(context, cursor, parent);
		}

		/**
		 * Runs on the filter's worker thread for each new constraint; a FilterQueryProvider, when
		 * one is set, replaces the contacts query entirely.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			Cursor cursor = null;

			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			}

			else {
				String[] selectionArgs = null;

				StringBuilder buffer = null;

				// A null constraint passes no selection, so every email row is returned.
				if (constraint != null) {
					buffer = new StringBuilder();

					if (sdk > Build.VERSION_CODES.DONUT) {
						buffer.append("UPPER(");
						buffer.append(Email.DATA);
						buffer.append(") GLOB ?");
						search = constraint.toString().toUpperCase();
						// A lone full-width asterisk becomes the ASCII wildcard, giving the
						// pattern *** that matches every address.
						if (search.equals("＊")) {
							search = search.replace("＊", "*");
						}
						selectionArgs = new String[] { "*" + search + "*" };
					} else {
						buffer.append("UPPER(");
						buffer.append("data");
						buffer.append(") GLOB ?");
						search = constraint.toString().toUpperCase();
						if (search.equals("＊")) {
							search = search.replace("＊", "*");
						}
						selectionArgs = new String[] { "*" + search + "*" };
					}
				}

				// Rows are ordered by display name using localized collation.
				cursor = contentResolver.query(emailUri, PROJECTION_EMAIL,
						buffer == null ? null : buffer.toString(),
						selectionArgs, "display_name COLLATE LOCALIZED ASC");
			}
			return cursor;
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			// The returned "name(email)" string is what the field shows after a pick, and so what
			// handler passes to the callback.
			String name = cursor.getString(NAME_INDEX);
			String email = cursor.getString(EMAIL_INDEX);
			ContactEntity entity = new ContactEntity();
			entity.setName(name);
			entity.setNumber(email);
			return name + "(" + email + ")";
		}
	}
}
