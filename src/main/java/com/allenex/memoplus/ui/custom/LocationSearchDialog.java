/*
 * Offers a city picker backed by a list and reports the chosen city by its position in that list.
 * When the confirm button is pressed, the typed text is matched exactly against citys. Picking a
 * suggestion instead posts a delayed message that the handler turns into a position. Both paths
 * call CallBackListener, hide the keyboard and hide the dialog. A one-shot timer raises the soft
 * keyboard half a second after init.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationSearchDialog extends Dialog{

	private Context context;
	private List<String> citys;
	public AutoCompleteTextView autoCompleteTextView;
	private Button confirmButton;
	private ArrayAdapter<String> adapter;
	private CallBackListener callBackListener;

	@Override
	public void onAttachedToWindow() {
		// The window is stretched to full width and height and its y offset is set to minus half
		// the display height, e.g. -960 on a 1920 px tall display. The attributes are applied
		// before the superclass attach runs.
		WindowManager.LayoutParams layoutParams = this.getWindow()
				.getAttributes();
		layoutParams.x = 0;
		layoutParams.y = 0-this.getWindow()
				.getWindowManager().getDefaultDisplay().getHeight()/2;
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
		onWindowAttributesChanged(layoutParams);
		super.onAttachedToWindow();
	}

	public LocationSearchDialog(Context context,List<String> citys) {
		super(context,R.style.dialog);
		this.context = context;
		this.citys = citys;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_search_layout);
		init();
	}

	public void init(){
		
		confirmButton = (Button) findViewById(R.id.location_search_autocomplete_add);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The typed text is trimmed before matching, so surrounding spaces don't block a
				// match. An empty result stops here with a notification.
				String inputCity = autoCompleteTextView.getText().toString().trim();
				if(inputCity.length() == 0){
					FrameUtil.ShowNotification(context, "请选择或输入您的城市!");
					return;
				}
				boolean isCitySupport = false;
				int position = 0;
				// A linear search for an exact, case-sensitive match: with citys [A, B, C] and
				// input B, position is 1. A miss shows a notification and leaves the dialog open.
				for (int i = 0;i<citys.size();i++) {
					String supportCity = citys.get(i);
					if (supportCity.equals(inputCity)) {
						isCitySupport = true;
						position = i;
						break;
					}
				}
				if (!isCitySupport) {
					FrameUtil.ShowNotification(context, "当前还不支持该地区的天气预报，请您重新选择或输入!");
					return;
				}
				if (callBackListener != null) {
					callBackListener.callBack(position);
				}
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				// hide() only makes the window invisible, so the same dialog and its views can be
				// shown again.
				hide();
				
			}
		});
		autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.location_search_autocomplete);
		autoCompleteTextView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		autoCompleteTextView.setDropDownBackgroundResource(R.drawable.btn_grey_bg);
		autoCompleteTextView.setDropDownAnchor(R.id.location_searchview_layout);
		// The adapter is built once here, from the list the field holds at that moment.
		adapter = new ArrayAdapter<String>(context,android.R.layout.simple_dropdown_item_1line,citys);
		autoCompleteTextView.setAdapter(adapter);
		autoCompleteTextView.setText("");
		autoCompleteTextView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Message 100 is handled 200 ms later by the handler below, which reads
						// the field's text at that time.
						handler.sendEmptyMessageDelayed(100, 200);
					}
				});
		autoCompleteTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoCompleteTextView.showDropDown();
			}
		});
		autoCompleteTextView.addTextChangedListener(new TextWatcher() {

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
				// When the field is cleared, the suggestion drop-down is opened again.
				if (autoCompleteTextView.getText().length() == 0) {
					autoCompleteTextView.showDropDown();
				}
			}
		});
		// The task runs once, on the timer's own thread, after 500 ms. It forces the soft keyboard
		// up for the field and then cancels the timer so that thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(autoCompleteTextView, InputMethodManager.SHOW_FORCED);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
			}
		}, 500);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the dialog, so
	 * message 100 is processed on that thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				if (callBackListener != null) {
					String selectedCity = autoCompleteTextView.getText()
							.toString();
					// If the text matches no city, position stays 0 and the first city is
					// reported.
					int position = 0;
					for (int i = 0; i < citys.size(); i++) {
						String supportCity = citys.get(i);
						if (supportCity.equals(selectedCity)) {
							position = i;
							break;
						}
					}
					callBackListener.callBack(position);
				}
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				hide();
				break;
			default:
				break;
			}
		};
	};

	public void setCitys(String[] citys) {
		// Arrays.asList wraps the array in a fixed-size list. The confirm check and the handler
		// read this field at click time.
		this.citys = Arrays.asList(citys);
	}
	
	public void setCallBackListener(CallBackListener callBackListener) {
		this.callBackListener = callBackListener;
	}
	public interface CallBackListener {
		public void callBack(int index);
	}

}
