/*
 * Keyword entry field that turns typed words into KeywordButton chips laid out in wrapping rows
 * above an EditText. add() runs when a comma, space or semicolon follows a word, or when
 * getResults finds text still in the field. It makes a chip, appends it to the current row
 * LinearLayout, starts a new row when the chip would overflow the view width, and moves the
 * EditText back to the end. Tapping a chip removes it from inputedList, and update() then rebuilds
 * every row from scratch. The combined size of buttonList and inputedList is capped at five, and
 * each change is reported to the ContactCountUpdatedListener.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeywordInputEditor extends LinearLayout {

	private Paint paint;
	private EditText editText;
	private List<KeywordButton> buttonList;
	/**
	 * Chips created by add() go here; update() lays out buttonList after them and getResults lists
	 * them after these.
	 */
	private List<KeywordButton> inputedList = new ArrayList<KeywordButton>();
	private Context context;
	/**
	 * The current, last row; add() appends chips to it and replaces it whenever a new row starts.
	 */
	private LinearLayout layout;
	private KeywordButton.OnContactButtonClickListener onKeywordButtonClickListener;
	private KeywordInputEditor.ContactCountUpdatedListener updatedListener;

	public interface ContactCountUpdatedListener {
		void contactCountUpdated(int count);
	}

	public KeywordInputEditor(Context context) {
		this(context, null);
	}

	public KeywordInputEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void init() {
		// Adding the first row before the EditText puts the field below the chips from the start.
		editText = (EditText) inflate(context, R.layout.contact_edittext, null);
		editText.setHint("请输入商品关键字");
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.addTextChangedListener(new ContactInputWatcher());
		layout = new LinearLayout(context);
		addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		buttonList = new ArrayList<KeywordButton>();
		// No-op listener passed to each KeywordButton's constructor; the removal behaviour comes
		// from the click listener set on each chip in add().
		onKeywordButtonClickListener = new KeywordButton.OnContactButtonClickListener() {
			@Override
			public void onContactButtonClickListener(String entity) {

			}
		};

	}

	public void add(final String entity) {
		// Five chips at most across both lists; e.g. with four chips one more is accepted, and any
		// later attempt shows a toast instead.
		if ((buttonList.size() + inputedList.size()) < 5) {
			int btwidth = 0;
			// Sums btWidth over the chips in the current row; every child of layout is taken to be
			// a KeywordButton.
			for (int i = layout.getChildCount() - 1; i > -1; i--) {
				KeywordButton cb = (KeywordButton) layout.getChildAt(i);
				btwidth += cb.getBtWidth();
			}
			final KeywordButton bt = new KeywordButton(context, entity,
					onKeywordButtonClickListener);
			if (paint == null) {
				// The first chip's Paint is cached and used to measure all later keywords.
				paint = bt.getPaint();
			}
			int width = (int) paint.measureText(entity);
			// Width is the measured text plus 21 px; e.g. text measuring 60 px gives an 81 px
			// chip.
			bt.setBtWidth(width + 21);
			bt.setLayoutParams(new LayoutParams(bt.getBtWidth(), LayoutParams.WRAP_CONTENT));
			
			bt.setText(entity);
			bt.setTextColor(Color.WHITE);
			// Start a new row when the button no longer fits
			if (getWidth() < btwidth + bt.getBtWidth()) {
				// Compares against the view's current width, e.g. width 300 with a row holding 150
				// + 90 px: an 81 px chip needs 321, so a new row starts. Before the first layout
				// pass getWidth() is 0, so each chip opens its own row.
				layout = new LinearLayout(context);
				addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
			}
			// Replaces any click handling inside KeywordButton, so removal, the rebuild and the
			// count report all happen here.
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((LinearLayout) bt.getParent()).removeView(bt);
					inputedList.remove(bt);
					update();
					AppUtils.hideInputWindow(getContext(), editText);
					if (updatedListener != null) {
						updatedListener.contactCountUpdated(buttonList.size()
								+ inputedList.size());
					}
				}
			});
			inputedList.add(bt);
			layout.addView(bt, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			// Removing and re-adding the EditText keeps it as the last child, below any row just
			// created.
			removeView(editText);
			addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			editText.requestFocus();
			if (updatedListener != null) {
				updatedListener.contactCountUpdated(buttonList.size()
						+ inputedList.size());
			}
		} else {
			Toast.makeText(getContext(), "当前仅支持小于等于5个关键字!",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void removeAll() {
		Iterator<KeywordButton> it = buttonList.iterator();
		while (it.hasNext()) {
			KeywordButton button = it.next();
			((LinearLayout) button.getParent()).removeView(button);
			buttonList.remove(button);
		}
		update();
	}

	private void update() {
		Iterator<KeywordButton> it = inputedList.iterator();
		while (it.hasNext()) {
			KeywordButton kb = it.next();
			if (null != kb && null != kb.getParent()) {
				((LinearLayout) kb.getParent()).removeView(kb);
			}
		}

		it = buttonList.iterator();
		while (it.hasNext()) {
			KeywordButton kb = it.next();
			if (null != kb && null != kb.getParent()) {
				((LinearLayout) kb.getParent()).removeView(kb);
			}
		}
		
		// Every chip was detached above, so each has no parent when it is added back into a
		// rebuilt row.
		removeAllViews();
		layout = new LinearLayout(context);
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		int sum = 0;
		it = inputedList.iterator();
		while (it.hasNext()) {
			KeywordButton kb = it.next();
			if (null != kb) {

				// Wrapping here uses each chip's measured getWidth() plus 1 px instead of btWidth;
				// e.g. with width 300 and sum 250, a 60 px chip needs 310, so it starts a new row
				// and sum becomes 61.
				if (getWidth() < kb.getWidth() + sum) {
					layout = new LinearLayout(context);
					sum = kb.getWidth() + 1;
					addView(layout, new LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				} else {
					sum += kb.getWidth() + 1;
				}

				layout.addView(kb);
			}
		}
		it = buttonList.iterator();
		while (it.hasNext()) {
			KeywordButton kb = it.next();
			if (null != kb) {
				if (getWidth() < kb.getWidth() + sum) {
					layout = new LinearLayout(context);
					sum = kb.getWidth() + 1;
					addView(layout, new LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				} else {
					sum += kb.getWidth() + 1;
				}
				layout.addView(kb);
			}
		}

		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		// A rebuild also clears any partly typed text.
		editText.setText("");
		editText.requestFocus();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public ArrayList<String> getResults() {
		String inputStr = editText.getText().toString().trim();
		// Pending text in the field becomes a chip first so it appears in the results; add() still
		// enforces the cap of five.
		if (buttonList.size() < 5 && !inputStr.equals("")) {
			add(inputStr);
			editText.setText("");
		}

		ArrayList<String> results = new ArrayList<String>();
		// Keywords from inputedList come first, then those from buttonList, each in insertion
		// order.
		for (int i = 0, j = inputedList.size(); i < j; i++) {
			results.add(inputedList.get(i).keyword);
		}
		for (int i = 0, j = buttonList.size(); i < j; i++) {
			results.add(buttonList.get(i).keyword);
		}
		return results;
	}

	/**
	 * Only buttonList keywords are returned, not the chips made by add().
	 */
	public ArrayList<String> getKeywords() {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0, j = buttonList.size(); i < j; i++) {
			KeywordButton cb = buttonList.get(i);
			list.add(cb.keyword);
		}
		return list;
	}

	public void setContactCountUpdatedListener(
			ContactCountUpdatedListener updatedListener) {
		this.updatedListener = updatedListener;
	}

	class ContactInputWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Blank or whitespace-only text is ignored.
			if (s.toString().trim().equals("")) {
				return;
			}
			// A trailing separator turns the typed text into a keyword
			String inputContent = s.toString();
			if (inputContent.endsWith(",") || inputContent.endsWith(" ")
					|| inputContent.endsWith(";")) {
				// Drops just the trailing separator, e.g. "milk," becomes "milk". Clearing the
				// field fires this watcher again with empty text, which returns at the blank check
				// above.
				String entity = inputContent.substring(0,
						inputContent.length() - 1);
				if (!entity.trim().equals("")) {
					editText.setText("");
					add(entity);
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

	}

}
