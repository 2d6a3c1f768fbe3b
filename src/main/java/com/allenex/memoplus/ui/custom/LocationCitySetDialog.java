/*
 * Lets the user type a city and hands it to a search callback while a loading animation runs.
 * onCreate wires the views. A non-empty trimmed entry is passed to OnSearchListener, the input and
 * hint areas are hidden and the progress view is shown. searchFailed later brings the input back
 * with a message. Because it reads fields set in onCreate, searchFailed must only be called after
 * the dialog has been created.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;

public class LocationCitySetDialog extends BaseDialog {

	private Button searchButton;
	private EditText editText;
	private View longView;
	private View settingView;
	private TextView textView;
	private View progressView;
	private OnSearchListener listener;
	private AnimationDrawable mAnimationDrawable;

	public LocationCitySetDialog(Context context,OnSearchListener lisntener) {
		super(context);
		this.listener = lisntener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_city_dialog);
		editText = (EditText) findViewById(R.id.searchEdt);
		settingView = findViewById(R.id.city_setting);
		textView = (TextView) findViewById(R.id.text);
		progressView = findViewById(R.id.dialog);
		searchButton = (Button) findViewById(R.id.search);
		longView = findViewById(R.id.city_long_text);
		ImageView loadingImg = (ImageView) findViewById(R.id.loadingImg);
		// The loadingImg drawable must be an AnimationDrawable, or this cast fails.
		mAnimationDrawable = (AnimationDrawable) loadingImg.getDrawable();
		// longView is sized to half the display height, e.g. 960 px on a 1920 px tall screen.
		// Tapping it cancels the dialog.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, this.getWindow()
						.getWindowManager().getDefaultDisplay().getHeight() / 2);
		longView.setLayoutParams(param);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String city = editText.getText().toString().trim();
				// The entry is trimmed first, so input made only of spaces counts as empty and
				// just shows a toast.
				if(city.equals("")){
					Toast.makeText(getContext(), "请输入城市名！", Toast.LENGTH_SHORT).show();
				}else{
					// A null listener is skipped, but the views still switch to the loading state.
					if(listener != null){
						listener.onSearch(city);
					}
					longView.setVisibility(View.GONE);
					settingView.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
					mAnimationDrawable.start();
					AppUtils.hideInputWindow(getContext(), editText);
				}
			}
		});
		longView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public interface OnSearchListener{
		public void onSearch(String city);
	}

	public void searchFailed(String message) {
		settingView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		longView.setVisibility(View.VISIBLE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(message);
	}

}
