/*
 * Builds a grid of image buttons, one for each entry of two string-array resources, six to a row
 * in a table that is added to this layout. The constructors only keep the context, cast to an
 * Activity, so initView must be called before anything shows. A click stores the button's index as
 * the selection and passes it to the listener when one is set.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;

public class AstrolSelectView extends LinearLayout {
	private Activity activity;
	private String[] astrolName;
	private String[] astrolImgName;
	private int width;
	private OnAstrolSelectedListener listener;
	/**
	 * Stays Integer.MAX_VALUE until a button is clicked, so callers can tell that nothing was
	 * picked.
	 */
	private int seletedId = Integer.MAX_VALUE;
	
	private static final int COLUMN_NUMBER = 6;
	
	public AstrolSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A context that is not an Activity throws ClassCastException here.
		activity = (Activity) context;
	}
	
	public AstrolSelectView(Context context) {
		super(context);
		activity = (Activity) context;
	}
	
	public void initView() {
		astrolName = activity.getResources().getStringArray(R.array.astrol_name_cn);
		// Needs at least as many entries as the name array, since both are indexed by the same i.
		astrolImgName = activity.getResources().getStringArray(R.array.astrol_img);
		WindowManager windowManager = activity.getWindow().getWindowManager();  
        Display display = windowManager.getDefaultDisplay();
		width = display.getWidth();
		TableLayout table = new TableLayout(activity);
		table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		TableRow row = null;
		// Square side for each button; a 720 px wide display gives 720/6 = 120 px.
		int itemSize = width/COLUMN_NUMBER;
		for(int i = 0; i < astrolName.length; i++){
			// Starts a new row at indexes 0, 6, 12 and so on; 12 names give two full rows.
			if(i%COLUMN_NUMBER==0){
				row = new TableRow(activity);
				row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 123));
				row.setBackgroundColor(Color.BLACK);
				table.addView(row);
			}
			
			Button btn = new Button(activity);
			btn.setWidth(itemSize);
			btn.setHeight(itemSize);
			btn.setBackgroundResource(AppUtils.getDrawableIdByName(activity, astrolImgName[i]));
			// The index is kept in the tag so the click listener can tell which button was
			// pressed.
			btn.setTag(i);
			btn.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					int which = (Integer) v.getTag();
					seletedId = which;
					if (listener!=null) {
						listener.onAstrolSelected(which);
					}
				}
			});
			row.addView(btn);
		}
		this.addView(table);
	}
	
	public int getSelected() {
		return seletedId;
	}
	
	public void setOnAstrolSelectedListener(OnAstrolSelectedListener l) {
		listener = l;
	}
	
	private interface OnAstrolSelectedListener {
		
		public void onAstrolSelected(int which);
	
	}

}
