/*
 * Draws a rotatable dial bitmap with an unrotated center image, anchored near the bottom-right of
 * the view, and turns finger drags inside the dial into rotation. initParams has to run first,
 * because it sets the width, the dial center, the touch and click listeners, and the Handler that
 * receives results. Each drag step changes curAngle through setParams and redraws. On release, a
 * tap in the dial's upper-left quarter sends the sector number curAngle / 60 to the handler. A
 * release that leaves curAngle off a multiple of 60 sends message 255 and blocks taps until
 * setClickable() is called. The owner can then step the angle with angleAdjust.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allenex.memoplus.R;

public class CircleView extends View {
	private int width = 0;
	/**
	 * Size of the last drag step in degrees, as computed by setParams.
	 */
	private int angle = 0;
	/**
	 * Dial rotation in degrees; setParams wraps it back into 0..360 after each step.
	 */
	private int curAngle = 0;
	private final int RIGHT = 0;
	private final int LEFT = 1;

	private boolean bIsMoved = false;
	/**
	 * Cleared when a release leaves the dial off a 60-degree boundary; only setClickable() sets it
	 * again.
	 */
	private boolean bIsClickable = true;
	/**
	 * Zero means no move sample has been recorded yet in the current gesture.
	 */
	private int lastX = 0;
	private int centerX = 0;
	private int centerY = 0;
	private int downX = 0;
	/**
	 * Set in drawBitmap, so before the first draw the hit tests reject every point except the
	 * exact center.
	 */
	private int radius = 0;
	private int centerRadius = 0;
	
	private Bitmap circle;
	private Bitmap centerCircle;
	private Handler handler ;

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circle = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.map_circle)).getBitmap();
		centerCircle = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.trigger_img_circle_center)).getBitmap();
	}

	public void initParams(int w, int h, Handler handler) {
		width = w;
		angle = 0;
		curAngle = 0;
		// For example, w = 500 and h = 800 put the dial center at (400, 700).
		centerX = w * 4 / 5;
		centerY = h - w / 5;
		setOnTouchListener(onTouchListener);
		setOnClickListener(onClickListener);
		this.handler = handler ;
	}

	/**
	 * Steps toward the nearest multiple of 60: a remainder above 30 moves up, otherwise down. With
	 * da = 5, curAngle 100 (remainder 40) becomes 105 and curAngle 70 (remainder 10) becomes 65.
	 * No wrapping into 0..360 is done here.
	 */
	public void angleAdjust(int da) {
		if (curAngle % 60 > 30)
			curAngle += da;
		else
			curAngle -= da;
	}

	public int getAngle() {
		return curAngle;
	}

	/**
	 * Takes no argument, unlike View.setClickable(boolean); it only re-enables taps after a
	 * blocked release.
	 */
	public void setClickable() {
		bIsClickable = true;
	}

	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	private OnTouchListener onTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x;
			int y;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Touch handling uses raw screen coordinates for every action.
				downX = (int) event.getRawX();
				bIsMoved = false;
				break;
			case MotionEvent.ACTION_UP:
				x = (int) event.getRawX();
				y = (int) event.getRawY();
				// A release within 20 px horizontally of the press counts as a tap even if move
				// samples were recorded.
				if (Math.abs(downX - x) < 20) {
					bIsMoved = false;
				}
				lastX = 0;
				downX = 0;
				if (!bIsMoved && bIsClickable) {
					// An invalid tap position breaks out here, before the boundary check below, so
					// no 255 message is sent either.
					if (!isValidClickXY(x, y))
						break;
					// The message code is the sector number; for example, curAngle 130 sends 2,
					// and curAngle 360 sends 6.
					handler.sendEmptyMessage( curAngle / 60 ) ;
				}
				if (curAngle % 60 != 0) {
					bIsClickable = false;
					handler.sendEmptyMessage( 255 ) ;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				x = (int) event.getRawX();
				y = (int) event.getRawY();

				if (isValideTouchXY(x, y)) {
					// The first sample inside the dial only records the position; rotation starts
					// with the second sample.
					if (lastX == 0) {
						lastX = x;
						break;
					}
					bIsMoved = true;
					double distance = Math.hypot(x - width / 2, y);
					double da;
					// Dragging right adds to the angle above the center and subtracts below it;
					// dragging left does the opposite. A purely vertical move gives da = 0, so the
					// angle does not change.
					if (lastX < x) {
						da = Math.abs(lastX - x);
						if (y >= centerY) {
							setParams(da / distance, LEFT);
						} else {
							setParams(da / distance, RIGHT);
						}
					} else if (lastX > x) {
						da = Math.abs(lastX - x);
						if (y <= centerY) {
							setParams(da / distance, LEFT);
						} else {
							setParams(da / distance, RIGHT);
						}
					} else {
						da = Math.abs(lastX - x);
						setParams(da / distance, RIGHT);
					}
					lastX = x;
					postInvalidate();
				}
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * da is a ratio of horizontal pixels to distance. asin of it is scaled by 360 rather than
	 * 180/π; for example, 0.05 gives about 18 degrees. A ratio above 1 makes asin NaN, which casts
	 * to 0.
	 */
	private void setParams(double da, int direction) {
		angle = (int) (360 * Math.asin(da));
		if (direction == RIGHT)
			curAngle += angle;
		else
			curAngle -= angle;
		// Wraps, for example, 370 to 10 and -20 to 340. Exactly 360 is left as 360.
		if (curAngle > 360)
			curAngle -= 360;
		if (curAngle < 0)
			curAngle += 360;
	}

	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		drawBitmap(canvas);
	}

	private void drawBitmap(Canvas canvas) {
		Matrix matrix = new Matrix();
		matrix.reset();
		// The dial is rotated about its own center before scaling and moving, so the rotation does
		// not shift it.
		matrix.postRotate(curAngle, circle.getWidth() / 2,
				circle.getHeight() / 2);
		// Scales the dial to 1.4 times the view width, so radius becomes 0.7 × width; width 500
		// gives radius 350.
		float scale = (float) (width) / circle.getWidth() * 2*7/10;
		matrix.postScale(scale, scale);
		radius = (int) (circle.getWidth() * scale / 2);
		// Moves the scaled bitmap so that its center lands on (centerX, centerY).
		matrix.postTranslate(centerX - radius, centerY - radius);
		canvas.drawBitmap(circle, matrix, null);

		matrix = new Matrix();
		matrix.reset();
		// The center image is drawn at its natural size, centered on the same point.
		centerRadius = centerCircle.getWidth() / 2;
		matrix.postTranslate(centerX - centerRadius, centerY - centerRadius);
		canvas.drawBitmap(centerCircle, matrix, null);
	}

	// 判断当前移动位置是否为有效位置的方法
	private boolean isValideTouchXY(int x, int y) {
		// 比较当前位置到圆心的距离和圆半径
		return Math.hypot(centerX - x, centerY - y) > radius ? false : true;
	}

	/**
	 * Accepts only points that are both left of and above the center and within the radius, i.e.
	 * the dial's upper-left quarter.
	 */
	private boolean isValidClickXY(int x, int y) {
		if (x > centerX || y > centerY)
			return false;
		return Math.hypot(centerX - x, centerY - y) > radius ? false : true;
	}
}
