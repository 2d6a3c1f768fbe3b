package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allenex.memoplus.R;

/**
 * A wheel of values: five rows, the middle one is the current item. Dragging up moves to later
 * items, one item per row height dragged; the label is drawn after the current value.
 */
public class WheelView extends View {

	public interface WheelAdapter {
		public String getItem(int index);

		public int getItemsCount();

		public int getMaximumLength();
	}

	private WheelAdapter adapter;
	private String label = "";
	private int currentItem;
	private float lastY;
	private float offset;
	private Paint paint;
	private int itemHeight;
	private Drawable valueDrawable;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(getResources().getColor(R.color.text));
		itemHeight = (int) (paint.getTextSize() * 2);
		setBackgroundResource(R.drawable.wheel_bg);
		valueDrawable = getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * The index is kept within the adapter's range. No animation is run.
	 */
	public void setCurrentItem(int index, boolean animated) {
		currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), itemHeight * 5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		valueDrawable.setBounds(0, itemHeight * 2, getWidth(), itemHeight * 3);
		valueDrawable.draw(canvas);
		for (int i = -2; i <= 2; i++) {
			String item = adapter == null ? null : adapter.getItem(currentItem + i);
			if (item != null) {
				canvas.drawText(i == 0 ? item + label : item, getWidth() / 2,
						itemHeight * (i + 3) - itemHeight / 3 + offset, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// Each full row dragged moves one item; dragging up (negative) goes to later items.
			int rows = (int) (offset / itemHeight);
			if (rows != 0) {
				offset -= rows * itemHeight;
				setCurrentItem(currentItem - rows, false);
			}
			invalidate();
			break;
		default:
			offset = 0;
			invalidate();
		}
		return true;
	}
}
