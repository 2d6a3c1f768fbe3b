/*
 * Draws a reminder-position marker: a ring bitmap scaled so its radius matches a given pixel
 * radius, with an unscaled centre bitmap drawn on top, both centred on a point set by the caller.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.allenex.memoplus.R;

/**
 * 提醒位置圆圈
 */
public class MapCircleView extends View {

	private Bitmap mapCircle = ((BitmapDrawable) getResources().getDrawable(
			R.drawable.map_circle)).getBitmap();
	private Bitmap mapCenter = ((BitmapDrawable) getResources().getDrawable(
			R.drawable.trigger_img_circle_center)).getBitmap();
	private float radius;
	private float x;
	private float y;

	public MapCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The setters only store values; nothing is redrawn until the view is invalidated.
	 */
	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 消除锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));

		drawCircle(canvas, x, y, radius);
	}

	private void drawCircle(Canvas canvas, float x, float y, float radius) {
		// 矩阵转换
		Matrix matrix = new Matrix();
		matrix.reset();
		// The scale maps the bitmap's half-width to the radius. For example, a 200 px wide ring
		// with radius 50 gives scale 0.5, producing a 100 px image whose top-left moves to (x−50,
		// y−50), so it sits centred on (x, y).
		float scale = radius / (mapCircle.getWidth() / 2.0f);
		matrix.postScale(scale, scale);

		matrix.postTranslate(x - radius, y - radius);

		Matrix matrix1 = new Matrix();
		matrix1.reset();
		matrix1.postTranslate(x - mapCenter.getWidth() / 2, y
				- mapCenter.getWidth() / 2);
		canvas.drawBitmap(mapCircle, matrix, null);
		canvas.drawBitmap(mapCenter, matrix1, null);
	}

}
