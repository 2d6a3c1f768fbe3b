/*
 * Form for a shopping trigger: a city from a searchable list, a time of day, keywords typed or
 * taken from four random suggestion buttons, a discount position, an optional price and an item
 * count kept between 1 and 20. initLayout() fills each control from triggerEntity's saved
 * parameters. It falls back to the default city in the "memoplus" preferences and to the current
 * time. check() validates city, time and keywords in that order, saves the city as the new
 * default, and passes all values to triggerEntity.prepare(). Integer.MAX_VALUE marks an unset
 * number, both in these fields and in the saved parameters.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.KeywordInputEditor;
import com.allenex.memoplus.ui.custom.LocationSearchDialog;
import com.allenex.memoplus.ui.custom.Spinner;
import com.allenex.memoplus.ui.custom.TimeChooseDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ShoppingTriggerLayout extends TriggerLayout {
	/**
	 * Integer.MAX_VALUE means nothing has been selected yet; check() rejects the form while the
	 * city index or the hour still holds it.
	 */
	private int selectedCityId = Integer.MAX_VALUE;
	private int selectedHour = Integer.MAX_VALUE;
	private int selectedMinute = Integer.MAX_VALUE;

	private Button cityBtn;
	private KeywordInputEditor keyWordEdt;
	private Button timeChooseBtn;
	private Button confirmBtn;
	private String[] city;

	private Spinner rebateSpinner;
	private ArrayAdapter<String> rebateAdapter;
	private ArrayList<String> rebateList;
	private EditText priceEditText;
	private EditText numEditText;
	private LocationSearchDialog locationSearchDialog;

	private Context context;

	public ShoppingTriggerLayout(Context context) {
		super(context);
		this.context = context;
	}

	public ShoppingTriggerLayout(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
	}

	@Override
	public void initLayout() {
		city = getResources().getStringArray(R.array.shopping_city_china_cn);
		cityBtn = (Button) findViewById(R.id.cityBtn);
		cityBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on each click over the same city array, so the reported
				// position indexes city directly.
				locationSearchDialog = new LocationSearchDialog(context,
						Arrays.asList(city));
				locationSearchDialog
						.setCallBackListener(new LocationSearchDialog.CallBackListener() {
							@Override
							public void callBack(int position) {
								cityBtn.setText(city[position]);
								cityBtn.setTextColor(getResources().getColor(
										R.drawable.white));
								cityBtn.setBackgroundResource(R.drawable.spinner_selected_bg_anim);
								selectedCityId = position;
							}
						});
				locationSearchDialog.show();
			}
		});

		// A saved CITY takes precedence over the stored default. The name is matched back to its
		// index; if it is not in the array, the button still shows it but selectedCityId stays
		// unset, so check() asks for a city.
		String defaultCity = (String) triggerEntity.getParams("CITY");
		if (null == defaultCity) {
			SharedPreferences prefs = context.getSharedPreferences("memoplus",
					Context.MODE_PRIVATE);
			defaultCity = prefs.getString("DEFAULTSHOPPINGCITY", null);
		}
		if (null != defaultCity) {
			cityBtn.setText(defaultCity);
			cityBtn.setBackgroundResource(R.drawable.spinner_selected_bg_anim);
			cityBtn.setTextColor(getResources().getColor(R.drawable.white));
			for (int i = 0; i < city.length; i++) {
				if (city[i].equals(defaultCity)) {
					selectedCityId = i;
					break;
				}
			}
		}

		keyWordEdt = (KeywordInputEditor) findViewById(R.id.keyWordEdt);
		keyWordEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		if (null != triggerEntity.getParams("KEY")) {
			// check() saves keywords joined with a trailing space, as in "shoes bag "; split(" ")
			// drops the trailing empty string, so this restores "shoes" and "bag".
			String[] keys = ((String) triggerEntity.getParams("KEY")).split(" ");
			for (int i = 0; i < keys.length; i++) {
				keyWordEdt.add(keys[i].trim());
			}
		}

		timeChooseBtn = (Button) findViewById(R.id.timeChooseBtn);
		timeChooseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int hourOfDay = Calendar.getInstance().get(
						Calendar.HOUR_OF_DAY);// 获取当前时间
				int minute = Calendar.getInstance().get(Calendar.MINUTE);
				TimeChooseDialog timeChooseDialog = new TimeChooseDialog(
						context, hourOfDay, minute);
				timeChooseDialog
						.setDialogCloseListener(new TimeChooseDialog.DialogCloseListener() {
							@Override
							public void onDialogClosed(boolean isConfirm,
									int... params) {
								// Only a confirmed dialog changes the time: the first value
								// becomes the hour and the second the minute.
								if (isConfirm) {
									timeChooseBtn.setText(params[0] + " 时 "
											+ params[1] + " 分");
									selectedHour = params[0];
									selectedMinute = params[1];
								}
							}

						});
				timeChooseDialog.show();
			}
		});

		// 首次设置时间为当前时间
		if (Integer.MAX_VALUE != (Integer) triggerEntity.getParams("HOUR")
				&& Integer.MAX_VALUE != (Integer) triggerEntity
						.getParams("MINUTE")) {
			// Reached only when both the saved HOUR and MINUTE differ from Integer.MAX_VALUE;
			// otherwise the current time is preselected, so after this selectedHour always holds a
			// real hour.
			selectedHour = (Integer) triggerEntity.getParams("HOUR");
			selectedMinute = (Integer) triggerEntity.getParams("MINUTE");
			timeChooseBtn.setText(selectedHour + "时" + selectedMinute + "分");
		} else {
			Calendar calendar = Calendar.getInstance();
			selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
			selectedMinute = calendar.get(Calendar.MINUTE);
			timeChooseBtn.setText(selectedHour + "时" + selectedMinute + "分");
		}

		Button kBtn1 = (Button) findViewById(R.id.keyword1);
		Button kBtn2 = (Button) findViewById(R.id.keyword2);
		Button kBtn3 = (Button) findViewById(R.id.keyword3);
		Button kBtn4 = (Button) findViewById(R.id.keyword4);

		// Each button shows a different suggestion, and the shared listener adds the clicked
		// button's text as a keyword.
		String[] keywords = this.getRandomKeywords(4);
		kBtn1.setText(keywords[0]);
		kBtn2.setText(keywords[1]);
		kBtn3.setText(keywords[2]);
		kBtn4.setText(keywords[3]);

		KeywordButtonClickedListener listener = new KeywordButtonClickedListener();
		kBtn1.setOnClickListener(listener);
		kBtn2.setOnClickListener(listener);
		kBtn3.setOnClickListener(listener);
		kBtn4.setOnClickListener(listener);

		String[] title = getResources().getStringArray(R.array.rebate_list);
		rebateList = new ArrayList<String>();
		for (int i = 0, j = title.length; i < j; i++) {
			rebateList.add(title[i]);
		}

		rebateSpinner = (Spinner) findViewById(R.id.rebate);
		rebateAdapter = new ArrayAdapter<String>(context,
				R.layout.spinner_city, rebateList);
		rebateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rebateSpinner.setContents(rebateList);

		// A missing or unset DISCOUNT selects the first entry; otherwise the saved value is used
		// as the list position, which is what check() stores.
		if (null == triggerEntity.getParams("DISCOUNT")
				|| Integer.MAX_VALUE == (Integer) triggerEntity
						.getParams("DISCOUNT")) {
			rebateSpinner.setSelection(0);
		} else {
			rebateSpinner.setSelection((Integer) triggerEntity
					.getParams("DISCOUNT"));
		}

		priceEditText = (EditText) findViewById(R.id.price);
		if (null != triggerEntity.getParams("PRICE")
				&& Integer.MAX_VALUE != (Integer) triggerEntity
						.getParams("PRICE")) {
			priceEditText.setText(String.valueOf((Integer) triggerEntity
					.getParams("PRICE")));
		}

		numEditText = (EditText) findViewById(R.id.num_limit);
		// The watcher is attached before the saved NUM is set, so a restored value is held to the
		// same 1 to 20 range.
		numEditText.addTextChangedListener(new NumberLimitWatcher());
		if (null != triggerEntity.getParams("NUM")
				&& Integer.MAX_VALUE != (Integer) triggerEntity
						.getParams("NUM")) {
			numEditText.setText(String.valueOf((Integer) triggerEntity
					.getParams("NUM")));
		}

	}

	@Override
	public boolean check() {
		// Validation stops at the first missing piece with a notification and leaves triggerEntity
		// untouched.
		if (Integer.MAX_VALUE == selectedCityId) {
			FrameUtil.ShowNotification(context, "请选择城市!");
			return false;
		}

		if (Integer.MAX_VALUE == selectedHour) {
			FrameUtil.ShowNotification(context, "请选择接收信息时间!");
			return false;
		}

		ArrayList<String> results = keyWordEdt.getResults();
		if (0 == results.size()) {
			FrameUtil.ShowNotification(context, "请输入关键字!");
			return false;
		}
		StringBuilder keywords = new StringBuilder();
		for (String keyword : results) {
			keywords.append(keyword + " ");
		}

		Map<String, Object> value = new HashMap<String, Object>();
		// The chosen city becomes the fallback initLayout() uses when a trigger has no CITY;
		// commit() writes it synchronously.
		SharedPreferences prefs = context.getSharedPreferences("memoplus",
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("DEFAULTSHOPPINGCITY", city[selectedCityId]);
		editor.commit();
		value.put("HOUR", selectedHour);
		value.put("MINUTE", selectedMinute);
		value.put("KEY", keywords.toString());
		value.put("CITY", city[selectedCityId]);
		value.put("DISCOUNT", rebateSpinner.getSelectedItemPosition());
		String price = priceEditText.getText().toString();
		// An empty or non-numeric price leaves PRICE out of the map instead of failing the check,
		// so "12a" is simply dropped.
		if (!price.equals("")) {
			try {
				value.put("PRICE", Integer.parseInt(price));
			} catch (Exception e) {

			}
		}

		String num = numEditText.getText().toString();
		// An empty count defaults to 10, while a non-numeric one leaves NUM out.
		if (!num.equals("")) {
			try {
				value.put("NUM", Integer.parseInt(num));
			} catch (Exception e) {

			}
		} else {
			value.put("NUM", 10);
		}
		triggerEntity.prepare(value);
		return true;
	}

	/**
	 * 从所有候选关键字中随机生成给定数目的关键字
	 */
	private String[] getRandomKeywords(int numOfKeyword) {
		// stop_keywords needs at least numOfKeyword entries, because each draw repeats until it
		// finds an index not taken yet.
		String[] kss = this.getContext().getResources()
				.getStringArray(R.array.stop_keywords);

		String[] keywords = new String[numOfKeyword];

		int len = kss.length;
		int[] randoms = new int[numOfKeyword];
		// Slots start at -1 rather than the default 0, so index 0 is not mistaken for one already
		// drawn.
		for (int i = 0; i < numOfKeyword; i++) {
			randoms[i] = -1;
		}

		for (int i = 0; i < numOfKeyword; i++) {
			int a;
			do {
				// Math.random() is below 1, so a always falls between 0 and len - 1.
				a = (int) (Math.random() * len);
				if (!this.hasExistInt(randoms, a)) {
					break;
				}
			} while (true);
			randoms[i] = a;
		}

		for (int i = 0; i < numOfKeyword; i++) {
			keywords[i] = kss[randoms[i]];
		}
		return keywords;
	}

	private boolean hasExistInt(int[] ints, int a) {
		for (int temp : ints) {
			if (temp == a) {
				return true;
			}
		}
		return false;
	}

	class KeywordButtonClickedListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			keyWordEdt.add(((Button) v).getText().toString());
		}
	}

	class NumberLimitWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String num = s.toString();
			if (!num.equals("")) {
				try {
					int num1 = Integer.parseInt(num);
					// Out-of-range input loses its last character and the cursor moves to the end,
					// so "25" becomes "2" and "0" becomes "". setText runs this watcher again on
					// the shortened text, which stops once the text is empty or in range.
					if (num1 < 1 || num1 > 20) {
						numEditText.setText(num.subSequence(0, num.length() - 1));
						numEditText.setSelection(numEditText.getText()
								.toString().length());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
}
