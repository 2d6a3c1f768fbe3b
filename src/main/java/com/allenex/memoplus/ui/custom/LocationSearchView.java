/*
 * Provides the same city picker as an inline panel instead of a dialog. The constructors inflate
 * location_search_layout into this view and wire its listeners, and setCitys supplies the array.
 * show() loads that array into the autocomplete field, focuses it and makes the panel visible with
 * the keyboard. Confirming typed text or picking a suggestion reports the city's array position
 * through CallBackListener and hides the panel with GONE. Tapping the panel outside its controls
 * clears and hides it. setCitys must be called before show() or any confirm.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;

public class LocationSearchView extends LinearLayout {
	
	private View view;
	
	private Context context;
	private Button confirmButton;

	private String[] citys;
	
	public AutoCompleteTextView autoCompleteTextView;

	private CallBackListener callBackListener;

	public LocationSearchView(Context context) {
		super(context);
		this.context = context;
		// The context is cast to Activity to reach its inflater, so this view can only be built
		// from an Activity context.
		view = ((Activity) context).getLayoutInflater().inflate(R.layout.location_search_layout, this);
		init();
	}

	public LocationSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		view = ((Activity) context).getLayoutInflater().inflate(R.layout.location_search_layout, this);
		init();
	}

	@Override
	protected void onFinishInflate() {

	}
	
	public void setCitys(String[] citys) {
		this.citys = citys;
	}

	public void init(){
		// The translation moves the view from where it is up by its own full height on the Y axis.
		Animation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1);
		this.setAnimation(mHiddenAction);
		confirmButton = (Button) view.findViewById(R.id.location_search_autocomplete_add);
		confirmButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String inputCity = autoCompleteTextView.getText().toString().trim();
				if(inputCity.length() == 0){
					FrameUtil.ShowNotification(context, "请选择或输入您的城市!");
					return;
				}
				boolean isCitySupport = false;
				int position = 0;
				// An exact, case-sensitive match against the array: with citys {A, B, C} and input
				// C, the position is 2.
				for (int i = 0;i<citys.length;i++) {
					String supportCity = citys[i];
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
				setVisibility(View.GONE);
				
			}
		});
		// look the field up in the inflated layout
		autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.location_search_autocomplete);
		autoCompleteTextView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		autoCompleteTextView.setDropDownBackgroundResource(R.drawable.btn_grey_bg);
		autoCompleteTextView.setDropDownAnchor(R.id.location_searchview_layout);
		autoCompleteTextView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Message 100 runs in the handler 200 ms later and reads whatever text the
						// field holds then.
						handler.sendEmptyMessageDelayed(100, 200);
					}
				});
		autoCompleteTextView.setOnClickListener(new OnClickListener() {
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
				if (autoCompleteTextView.getText().length() == 0) {
					autoCompleteTextView.showDropDown();
				}
			}
		});
		// Clicks on the panel itself, not on its child controls, clear the field, drop the
		// keyboard and hide the panel without any callback.
		LocationSearchView.this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoCompleteTextView.setText("");
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				setVisibility(View.GONE);
			}
		});
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				if (callBackListener != null) {
					String selectedCity = autoCompleteTextView.getText()
							.toString();
					// Unmatched text leaves position at 0, so the first city is reported.
					int position = 0;
					for (int i = 0; i < citys.length; i++) {
						String supportCity = citys[i];
						if (supportCity.equals(selectedCity)) {
							position = i;
							break;
						}
					}
					callBackListener.callBack(position);
				}
				AppUtils.hideInputWindow(getContext(), autoCompleteTextView);
				setVisibility(View.GONE);
				break;

			default:
				break;
			}
		};
	};
	
	public void show(){
		
		
		// A fresh adapter is built from the current array on each show, so a setCitys call takes
		// effect the next time the panel opens.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_dropdown_item_1line,citys);
		autoCompleteTextView.setAdapter(adapter);
		autoCompleteTextView.setText("");
		autoCompleteTextView.requestFocus();
		autoCompleteTextView.showDropDown();
		this.setVisibility(View.VISIBLE);
		AppUtils.showInputWindow(getContext(), autoCompleteTextView);
	}
	public void setCallBackListener(CallBackListener callBackListener) {
		this.callBackListener = callBackListener;
	}

	public interface CallBackListener {
		public void callBack(int index);
	}

}
