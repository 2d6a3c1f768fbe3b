/*
 * Draws a row of indicator images and moves a single highlight along it. The constructors inflate
 * the layer_hud layout into this view. init stores the count, starting index and two drawables and
 * builds the images, so it must run before setLayerHud, previous or next, which swap backgrounds
 * on the stored list. drawables[0] marks the current position and drawables[1] marks every other
 * one.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class LayerHudView extends LinearLayout{

	private Context context;
	/**
	 * inflate with attachToRoot true returns the root it was given, so this holds this view itself
	 * and the images are added straight into it.
	 */
	private LinearLayout layout;
	private int count;
	private int index;
	private int[] drawables;
	private ArrayList<ImageView> layerHuds;
	
	public LayerHudView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) inflater.inflate(R.layout.layer_hud, this,true);
	}

	public LayerHudView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) inflater.inflate(R.layout.layer_hud, this,true);
		
	}
	
	public void init(int count,int index,int[] drawables){
		this.count = count;
		this.index = index;
		this.drawables = drawables;
		initLayerHuds();
	}
	
	/**
	 * Example: count 3 and index 1 give the three images the backgrounds 1, 0, 1. A count of 0 or
	 * 1 still yields one image, so the view is hidden.
	 */
	private void initLayerHuds() {
		layerHuds = new ArrayList<ImageView>();
		ImageView tempView = new ImageView(context);
		if(index == 0){
			tempView.setBackgroundResource(drawables[0]);
		}else{
			tempView.setBackgroundResource(drawables[1]);
		}
		layout.addView(tempView);
		layerHuds.add(tempView);
		
		for(int i = 1; i<count;i++){
			ImageView imageView = new ImageView(context);
			if(i==index){
				imageView.setBackgroundResource(drawables[0]);
			}else{
				imageView.setBackgroundResource(drawables[1]);
			}
			// Each image after the first copies the container's layout params and gets a 10 px
			// left margin as spacing.
			LayoutParams layoutParams = new LayoutParams(layout.getLayoutParams());
			layoutParams.leftMargin = 10;
			imageView.setLayoutParams(layoutParams);
			layout.addView(imageView);
			layerHuds.add(imageView);
		}
		if(layerHuds.size() < 2){
			this.setVisibility(View.GONE);
		}
	}

	/**
	 * The new index must lie in 0..count-1, since neither list lookup checks it.
	 */
	public void setLayerHud(int index) {
		layerHuds.get(this.index).setBackgroundResource(drawables[1]);
		this.index = index;
		layerHuds.get(this.index).setBackgroundResource(drawables[0]);
	}

	public void previous() {
		if(index >= 1){
			layerHuds.get(this.index).setBackgroundResource(drawables[1]);
			index--;
			layerHuds.get(this.index).setBackgroundResource(drawables[0]);
		}
	}

	public void next() {
		// The check index <= count-2 stops at the last image: with count 3, an index of 2 stays
		// where it is.
		if(index <= count-2){
			layerHuds.get(this.index).setBackgroundResource(drawables[1]);
			index++;
			layerHuds.get(this.index).setBackgroundResource(drawables[0]);
		}
	}

	

}
