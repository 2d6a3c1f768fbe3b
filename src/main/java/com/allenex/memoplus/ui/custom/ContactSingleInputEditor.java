/*
 * Builds a contact entry field in which each finished recipient becomes a removable button, laid
 * out in rows above an auto-complete text box. Typing a trailing comma, space or semicolon makes
 * the watcher parse the text and call add, which creates a ContactButton, records it in buttonList
 * and moves the text box back to the end. Clicking a button, or calling removeAll, rebuilds every
 * row through update. In mode 2 no buttons are made, and the box holds a single "name<number>"
 * string. The getters read recipients back from buttonList plus any valid text still pending in
 * the box.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.ContactEntity;
import com.allenex.memoplus.ui.adapter.AutoCompleteAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactSingleInputEditor extends LinearLayout {

	/**
	 * Row that currently receives new buttons; add and update replace it with a fresh row when the
	 * estimated width runs out.
	 */
	private LinearLayout layout;

	private Context context;
	/**
	 * When true, add clears every existing button first, so at most one contact is kept.
	 */
	private boolean single;
	private int type = 0;// 0:短信输入，1：邮件输入，2：单条“名称<号码>”文本输入
	private String hint = null;
	private AutoCompleteTextView autoCompleteTextView;
	/**
	 * No-op listener passed to every ContactButton; button removal is handled by the click
	 * listener set in add instead.
	 */
	private ContactButton.OnContactButtonClickListener onContactButtonClickListener;
	/**
	 * Added contacts in insertion order; update re-lays the rows from this list and the getters
	 * read numbers and names from it.
	 */
	private List<ContactButton> buttonList;

	/**
	 * Without attributes the defaults stay in place: SMS mode 0, not single, no hint.
	 */
	public ContactSingleInputEditor(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Styled attributes are read before init because init passes type to the adapter and applies
	 * hint to the text box.
	 */
	public ContactSingleInputEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.contactinputeditor);
		type = a.getInt(R.styleable.contactinputeditor_type, 0);
		single = a.getBoolean(R.styleable.contactinputeditor_single, false);
		hint = a.getString(R.styleable.contactinputeditor_hint);
		a.recycle();
		init();

	}

	/**
	 * The text box is added before the first row, and the adapter is built for the current type,
	 * so type cannot usefully change after construction.
	 */
	public void init() {
		autoCompleteTextView = new AutoCompleteTextView(this.context);
		autoCompleteTextView.setBackgroundColor(Color.TRANSPARENT);
		autoCompleteTextView.setHint(hint);
		autoCompleteTextView.setDropDownVerticalOffset(10);
		autoCompleteTextView
				.addTextChangedListener(new AutoCompleteTextViewWatcher());
		addView(autoCompleteTextView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout = new LinearLayout(context);
		addView(layout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		buttonList = new ArrayList<ContactButton>();
		onContactButtonClickListener = new ContactButton.OnContactButtonClickListener() {

			@Override
			public void onContactButtonClickListener(ContactEntity entity) {

			}
		};
		
		autoCompleteTextView.setAdapter(new AutoCompleteAdapter(context, type));
	}

	/**
	 * In mode 2 this only writes "name<number>" into the box; otherwise it appends a button and
	 * clears the box for the next entry.
	 */
	public void add(String name, String number) {
		if (type != 2) {
			if (single) {
				removeAll();
			}
			// The widths of the buttons already in the current row are summed; with a 480 px
			// editor, 400 px used and name "Alice", 400 + 5*12 + 20 = 480 is not below the width,
			// so the button stays in this row.
			int width = 0;
			for (int i = layout.getChildCount() - 1; i > -1; i--) {
				width += layout.getChildAt(i).getWidth();
			}
			ContactEntity entity = new ContactEntity();
			entity.setName(name);
			entity.setNumber(number);
			final ContactButton bt = new ContactButton(context, entity,
					onContactButtonClickListener);
			bt.setText(name);
			// start a new row when the button would not fit in the current one
			if (getWidth() < width + name.length() * 12 + 20) {
				layout = new LinearLayout(context);
				addView(layout, new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			// Clicking a button deletes that contact, then update rebuilds all rows so the gaps
			// close.
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((LinearLayout) bt.getParent()).removeView(bt);
					buttonList.remove(bt);
					update();
				}
			});
			buttonList.add(bt);
			layout.addView(bt, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The text box is removed and re-added so that it always sits after the newest row.
			removeView(autoCompleteTextView);
			addView(autoCompleteTextView, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			autoCompleteTextView.setText("");
			autoCompleteTextView.requestFocus();
		} else {
			autoCompleteTextView.setText(name + "<" + number + ">");
		}

	}

	/**
	 * Detaches each button from its row before clearing the list, then update leaves one empty row
	 * followed by the text box.
	 */
	public void removeAll() {
		for (ContactButton bt : buttonList) {
			((LinearLayout) bt.getParent()).removeView(bt);
		}
		buttonList.clear();
		update();
	}

	/**
	 * Detaches all buttons, clears the view, and then re-adds the buttons in list order, starting
	 * a new row when the running width plus 100 px margin would exceed the view width; for
	 * example, in a 480 px view with 300 px used, a 100 px button gives 500, so it starts a new
	 * row.
	 */
	private void update() {
		for (ContactButton bt : buttonList) {
			if (bt != null && bt.getParent() != null)
				((LinearLayout) bt.getParent()).removeView(bt);
		}
		removeAllViews();
		layout=new LinearLayout(context);
		addView(layout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		int width=0;
		for(Button bt:buttonList){
			if(bt!=null){
				if(getWidth()<bt.getWidth()+width+100){
					layout=new LinearLayout(context);
					// The new row's running width starts from this button alone.
					width=bt.getWidth();
					addView(layout,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}else{
					width+=bt.getWidth();
				}
				layout.addView(bt);
			}
		}
		
		// removeAllViews also dropped the text box, so it is added back last.
		addView(autoCompleteTextView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		autoCompleteTextView.setText("");
		autoCompleteTextView.requestFocus();
	}

	/**
	 * Converts typed text into a button once a separator is typed; does nothing in mode 2.
	 */
	class AutoCompleteTextViewWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(final Editable s) {
			if (type == 2) {
				return;
			}
			if (s.toString().trim().equals("")) {
				return;
			}
			String text = s.toString();
			// a separator at the end completes the current entry
			if (text.endsWith(",") || text.endsWith(" ") || text.endsWith(";")) {
				// "Bob<123>," splits into name "Bob" and number "123" at the first angle brackets.
				if (text.contains("<") && text.indexOf(">") > text.indexOf("<")) {
					add(text.substring(0, text.indexOf("<")),
							text.substring(text.indexOf("<") + 1,
									text.indexOf(">")));
				} else {
					// Text without its trailing separator, which is validated as a phone number in
					// mode 0 or an email in mode 1.
					String currentStr=text.substring(0, text.length() - 1);
					if((type==0&&!AppUtils.checkPhoneFormat(currentStr))||(type==1&& !AppUtils.checkEmailFormat(currentStr))){
						Toast.makeText(context, "输入格式不对", Toast.LENGTH_SHORT).show();
						// Writing back the text without its separator fires this watcher again,
						// but it then returns without acting because no separator ends the text.
						autoCompleteTextView.setText(currentStr);
					}else{
						// A bare number or email is used as both name and number.
						add(text.substring(0, text.length() - 1),
								text.substring(0, text.length() - 1));
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	/**
	 * Adapter that shows each string as a wrap-content Button, built only when no view is offered
	 * for reuse.
	 */
	class GridViewAdapter extends BaseAdapter {
		private List<String> strList;

		public GridViewAdapter(List<String> buttonList) {
			this.strList = buttonList;
		}

		@Override
		public int getCount() {
			return strList.size();
		}

		@Override
		public Object getItem(int position) {
			return strList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				Button bt = new Button(context);
				ViewGroup.LayoutParams params = parent.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				bt.setLayoutParams(params);
				bt.setText(strList.get(position));
				convertView = bt;
			}
			return convertView;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Returns the numbers of all buttons and then the pending text if it passes the phone check;
	 * in mode 2 it returns the whole "name<number>" text when the number inside passes the phone
	 * check.
	 */
	public ArrayList<String> getSenders() {
		ArrayList<String> senders = new ArrayList<String>();
		if (type != 2) {
			for (ContactButton bt : buttonList) {
				senders.add(bt.getNumber());
			}
			if (autoCompleteTextView.getText() != null
					&& !autoCompleteTextView.getText().toString().trim()
							.equals("")
					&& AppUtils.checkPhoneFormat(autoCompleteTextView.getText()
							.toString().trim())) {
				String pending = autoCompleteTextView.getText().toString().trim();
				// Appending a space fires the watcher, so in mode 0 the pending number also
				// becomes a button.
				autoCompleteTextView.append(" ");
				senders.add(pending);
			}
		} else {
			String text = autoCompleteTextView.getText().toString();
			if (text != null
					&& !text.trim().equals("")
					&& (AppUtils.checkPhoneFormat(text.trim()) || (text
							.contains("<") && text.trim().endsWith(">")
							&& text.indexOf(">") > text.indexOf("<")
							&& AppUtils.checkPhoneFormat(text.substring(
									text.indexOf("<") + 1, text.indexOf(">")))))) {
				senders.add(text);
			}
		}
		return senders;
	}
	/**
	 * Names are listed in the same order as getSenders' numbers; where a name equals its number, a
	 * fixed placeholder string is added instead.
	 */
	public ArrayList<String> getSendersName() {
		ArrayList<String> senders = new ArrayList<String>();
		if (type == 2) {
			String text = autoCompleteTextView.getText().toString();
			if (text != null
					&& !text.trim().equals("")
					&& (AppUtils.checkPhoneFormat(text.trim()) || (text
							.contains("<") && text.trim().endsWith(">")
							&& text.indexOf(">") > text.indexOf("<")
							&& AppUtils.checkPhoneFormat(text.substring(
									text.indexOf("<") + 1, text.indexOf(">")))))) {
				String name, number;
				// A bare phone number yields the same name and number, which leads to the
				// placeholder below.
				if (AppUtils.checkPhoneFormat(text.trim())) {
					name = text.trim();
					number = text.trim();
				} else {
					name = text.substring(0, text.indexOf("<"));
					number = text.substring(text.indexOf("<") + 1,
							text.indexOf(">"));
				}
				if (name.equals(number)) {
					senders.add("未知");
				} else {
					senders.add(name);
				}
			}
		} else {
			for (ContactButton bt : buttonList) {
				if (bt.getName().equals(bt.getNumber())) {
					senders.add("未知");
				} else {
					senders.add(bt.getName());
				}
			}
		}
		return senders;
	}
	/**
	 * Same as getSenders outside mode 2, but in mode 2 only the number inside the brackets is
	 * returned, and a bare number is not accepted.
	 */
	public ArrayList<String> getSendersNum() {
		ArrayList<String> senders = new ArrayList<String>();
		if (type != 2) {
			for (ContactButton bt : buttonList) {
				senders.add(bt.getNumber());
			}
			if (autoCompleteTextView.getText() != null
					&& !autoCompleteTextView.getText().toString().trim()
							.equals("")
					&& AppUtils.checkPhoneFormat(autoCompleteTextView.getText()
							.toString().trim())) {
				String pending = autoCompleteTextView.getText().toString().trim();
				autoCompleteTextView.append(" ");
				senders.add(pending);
			}
		} else {
			String text = autoCompleteTextView.getText().toString();
			if (text != null
					&& !text.trim().equals("")
			        && text.contains("<") 
			        && text.trim().endsWith(">")
			        && text.indexOf(">") > text.indexOf("<")) {
					String number =text.substring(text.indexOf("<") + 1, text.indexOf(">"));
					if(AppUtils.checkPhoneFormat(number)){
						senders.add(number);
					}
			   }
		}
		return senders;
	}

	/**
	 * Collects button values as emails and adds the pending text only if it passes the email check
	 * and, in single mode, no button exists yet.
	 */
	public ArrayList<String> getEmails() {
		ArrayList<String> senders = new ArrayList<String>();
		for (ContactButton bt : buttonList) {
			senders.add(bt.getNumber());
		}
		if ((!single || senders.size() < 1)
				&& autoCompleteTextView.getText() != null
				&& !autoCompleteTextView.getText().toString().trim().equals("")
				&& AppUtils.checkEmailFormat(autoCompleteTextView.getText()
						.toString().trim())) {
			String pending = autoCompleteTextView.getText().toString().trim();
			autoCompleteTextView.append(" ");
			senders.add(pending);
		}
		return senders;
	}
}
