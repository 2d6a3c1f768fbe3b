/*
 * Implements a two-thumb range slider over a fixed number of evenly spaced snap points, with a
 * foreground bar stretched between the thumbs. Styled attributes supply the point count and the
 * default indices. initView must run after layout so the child widths are known; it builds
 * pointsList and places the thumbs. Each thumb's touch listener drags it on ACTION_MOVE through
 * moveMinImageView or moveMaxImageView, which clamp the thumb, update the nearest point index and
 * resize the bar. On release the listener rounds the index again and snaps only on ACTION_UP, with
 * the shared params field and the currentMin/currentMax indices tying the pieces together.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class DoubleSlideView extends AbsoluteLayout {
	/**
	 * Raw screen X recorded at ACTION_DOWN. Because minPoint and maxPoint stay fixed until
	 * release, each ACTION_MOVE places the thumb at its start position plus the total offset from
	 * this point.
	 */
	private int minDownPoint, maxDownPoint;
	private int minPoint, maxPoint;
	private ImageView fgImageView, minImageView, maxImageView;
	/**
	 * Scratch reference, reassigned from the target child's layout params before each use.
	 */
	private AbsoluteLayout.LayoutParams params;
	/**
	 * Number of snap points; when the attribute is absent it falls back to the start value.
	 */
	private int range;
	/**
	 * 滑块的宽度的一半<br>
	 */
	private int center;
	/**
	 * Half of pointUnit; a thumb more than this past a point rounds to the neighbouring index.
	 */
	private int halfPoint;
	private int defaultMin, defaultMax;
	private int pointUnit;
	private int minX, maxX;
	/**
	 * 当前最大值和最小值的分量<br>
	 */
	private int currentMin, currentMax;
	/**
	 * 最大最小值滑块的最小间隔<br>
	 */
	private int minInterval;
	private int start;
	private boolean inited = false;
	// 存放滑块位置点的list,利用它实现吸附效果
	private ArrayList<Integer> pointsList = new ArrayList<Integer>();

	/**
	 * 滑块位置变化的回调<br>
	 */
	private OnDoubleSlideChangedListener listener;

	public DoubleSlideView(Context context) {
		this(context, null);
	}

	public DoubleSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttrs(context.obtainStyledAttributes(attrs,
				R.styleable.doubleslideview));
	}

	public DoubleSlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(context.obtainStyledAttributes(attrs,
				R.styleable.doubleslideview));
	}

	/**
	 * Reads the styled attributes and recycles the array; default_max defaults to the last index,
	 * range - 1, and min_interval defaults to one point.
	 */
	private void setAttrs(TypedArray ta) {
		start = ta.getInt(R.styleable.doubleslideview_start, 0);
		range = ta.getInt(R.styleable.doubleslideview_range, start);
		defaultMin = ta.getInt(R.styleable.doubleslideview_default_min, 0);
		defaultMax = ta.getInt(R.styleable.doubleslideview_default_max, range - 1);
		minInterval = ta.getInt(R.styleable.doubleslideview_min_interval, 1);
		ta.recycle();
	}

	@Override
	protected void onFinishInflate() {

	}

	/**
	 * Must run once the children are laid out, since the thumb and background widths feed every
	 * position. inited is set before the early return, so hasInited reports true even when the min
	 * thumb is absent.
	 */
	@SuppressWarnings("deprecation")
	public void initView() {
		inited = true;
		fgImageView = (ImageView) findViewById(R.id.double_slide_fg);
		minImageView = (ImageView) findViewById(R.id.double_slide_min);
		maxImageView = (ImageView) findViewById(R.id.double_slide_max);
		if (minImageView == null) {
			return;
		}
		minImageView.setOnTouchListener(minOnTouchListener);
		maxImageView.setOnTouchListener(maxOnTouchListener);
		center = minImageView.getWidth() / 2;
		ImageView bgImageView = (ImageView) findViewById(R.id.double_slide_bg);
		minX = 0;
		// The max thumb's x can go no further than the background width less half a thumb.
		maxX = minX + bgImageView.getWidth() - center;
		pointUnit = maxX / (range - 1);
		halfPoint = pointUnit / 2;
		// Pixels left over after the integer division are handed out one per gap from the left, so
		// the last point lands exactly on maxX: maxX 103 with range 5 gives pointUnit 25, spare 3
		// and points 0, 26, 52, 78, 103.
		int sparePoints = maxX - (range - 1) * pointUnit;
		int p = minX;
		pointsList.add(p);
		for (int i = 1; i < range; i++) {

			p += pointUnit + (sparePoints > 0 ? 1 : 0);
			pointsList.add(p);
			sparePoints--;
		}
		params = (AbsoluteLayout.LayoutParams) minImageView.getLayoutParams();
		minPoint = pointsList.get(defaultMin);
		params.x = minPoint;
		minImageView.setLayoutParams(params);
		params = (AbsoluteLayout.LayoutParams) maxImageView.getLayoutParams();
		maxPoint = pointsList.get(defaultMax);
		params.x = maxPoint;
		maxImageView.setLayoutParams(params);
		params = (AbsoluteLayout.LayoutParams) fgImageView.getLayoutParams();
		// The bar starts at the min thumb's middle and spans to the max thumb's middle.
		params.x = minPoint + center;
		params.width = maxPoint - minPoint;
		fgImageView.setLayoutParams(params);
		currentMin = defaultMin;
		currentMax = defaultMax;
	}

	public boolean hasInited() {
		return inited;
	}

	View.OnTouchListener minOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int tX = (int) (event.getRawX());
				if (tX != minDownPoint) {
					moveMinImageView(tX);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				minDownPoint = (int) event.getRawX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The thumb's current x becomes the committed position; currentMin was already
				// rounded during the drag, and this check rounds it again against that x.
				params = (AbsoluteLayout.LayoutParams) minImageView
						.getLayoutParams();
				minPoint = params.x;
				if (pointsList.get(currentMin) > minPoint
						&& pointsList.get(currentMin) - minPoint > halfPoint) {
					currentMin--;
				} else if (pointsList.get(currentMin) < minPoint
						&& minPoint - pointsList.get(currentMin) > halfPoint) {
					currentMin++;
				}
				// 只有抬起时才吸附到最近的位置点
				if (event.getAction() == MotionEvent.ACTION_UP) {
					minPoint = pointsList.get(currentMin);
				}
				// On ACTION_CANCEL the thumb stays where it was dragged, unsnapped, while the
				// index can still change.
				params.x = minPoint;
				minImageView.setLayoutParams(params);
				params = (AbsoluteLayout.LayoutParams) fgImageView
						.getLayoutParams();
				// 加上center使前景紧贴最左滑块
				params.x = minPoint + center;
				params.width = maxPoint - minPoint;
				fgImageView.setLayoutParams(params);
				if (listener != null) {
					listener.onMinSlideChangedListener(currentMin);
				}
				break;
			default:
				break;
			}
			return true;
		}
	};
	/**
	 * Mirrors minOnTouchListener, but only the bar width changes, because the bar's left edge is
	 * tied to the min thumb.
	 */
	View.OnTouchListener maxOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int tX = (int) (event.getRawX());
				if (tX != maxDownPoint) {
					moveMaxImageView(tX);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				maxDownPoint = (int) event.getRawX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				params = (AbsoluteLayout.LayoutParams) maxImageView
						.getLayoutParams();
				maxPoint = params.x;
				if (pointsList.get(currentMax) > maxPoint
						&& pointsList.get(currentMax) - maxPoint > halfPoint) {
					currentMax--;
				} else if (pointsList.get(currentMax) < maxPoint
						&& maxPoint - pointsList.get(currentMax) > halfPoint) {
					currentMax++;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					maxPoint = pointsList.get(currentMax);
				}
				params.x = maxPoint;
				maxImageView.setLayoutParams(params);
				params = (AbsoluteLayout.LayoutParams) fgImageView
						.getLayoutParams();
				params.width = maxPoint - minPoint;
				fgImageView.setLayoutParams(params);
				if (listener != null) {
					listener.onMaxSlideChangedListener(currentMax);
				}
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * 拖动最小值滑块,限制在最左端和最大值滑块减去最小间隔之间
	 * 
	 * @param x
	 */
	private void moveMinImageView(int x) {
		int move;
		// Dragging left further than the room to minX pins the thumb at minX. Dragging right past
		// the point minInterval below currentMax pins it there, keeping the thumbs at least
		// minInterval points apart.
		if (minDownPoint > x && minDownPoint - x > minPoint - minX) {
			move = minX - minPoint;
		} else if (minDownPoint < x
				&& (minPoint + x - minDownPoint) > pointsList
						.get(currentMax - minInterval)) {
			move = pointsList.get(currentMax - minInterval) - minPoint;
		} else {
			move = (x - minDownPoint);
		}
		params = (AbsoluteLayout.LayoutParams) minImageView.getLayoutParams();
		params.x = minPoint + move;
		// The index is tracked during the drag. getCurrentPoint gives
		// the gap's left point, and the check below rounds up past halfway.
		currentMin = getCurrentPoint(params.x);
		// Example with points 0, 26, 52 and halfPoint 12: x 40 gives index 1, and 40 - 26 = 14
		// exceeds 12, so currentMin becomes 2.
		if (pointsList.get(currentMin) > params.x
				&& pointsList.get(currentMin) - params.x > halfPoint) {
			currentMin--;
		} else if (pointsList.get(currentMin) < params.x
				&& params.x - pointsList.get(currentMin) > halfPoint) {
			currentMin++;
		}
		// The listener is told on every move, not just on release.
		if (listener != null) {
			listener.onMinSlideChangedListener(currentMin);
		}
		minImageView.setLayoutParams(params);
		params = (AbsoluteLayout.LayoutParams) fgImageView.getLayoutParams();
		// move is added here rather than to minPoint, because minPoint is committed only on
		// release.
		params.x = minPoint + move + center;
		params.width = maxPoint - minPoint - move;
		fgImageView.setLayoutParams(params);
	}

	private void moveMaxImageView(int x) {
		// Dragging left stops at the point minInterval above currentMin; dragging right stops at
		// maxX.
		int move;
		if (maxDownPoint > x
				&& maxDownPoint - x > maxPoint
						- pointsList.get(currentMin + minInterval)) {
			move = pointsList.get(currentMin + minInterval) - maxPoint;
		} else if (maxDownPoint < x && x - maxDownPoint > maxX - maxPoint) {
			move = maxX - maxPoint;
		} else {
			move = (x - maxDownPoint);
		}
		params = (AbsoluteLayout.LayoutParams) maxImageView.getLayoutParams();
		params.x = maxPoint + move;
		currentMax = getCurrentPoint(params.x);
		if (pointsList.get(currentMax) > params.x
				&& pointsList.get(currentMax) - params.x > halfPoint) {
			currentMax--;
		} else if (pointsList.get(currentMax) < params.x
				&& params.x - pointsList.get(currentMax) > halfPoint) {
			currentMax++;
		}
		if (listener != null) {
			listener.onMaxSlideChangedListener(currentMax);
		}
		maxImageView.setLayoutParams(params);
		params = (AbsoluteLayout.LayoutParams) fgImageView.getLayoutParams();
		// The bar keeps its x, so only its width follows the max thumb.
		params.width = maxPoint - minPoint + move;
		fgImageView.setLayoutParams(params);
	}

	/**
	 * Returns the index i with pointsList[i] <= x < pointsList[i + 1]. When no gap holds x, such
	 * as x at or beyond the last point, the loop ends at range - 1.
	 */
	private int getCurrentPoint(int x) {
		int i = 0;
		for (; i < range - 1; i++) {
			if (!(pointsList.get(i) > x || pointsList.get(i + 1) <= x)) {
				break;
			}
		}
		return i;
	}

	public void setOnDoubleSlideChangedListener(
			OnDoubleSlideChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Both callbacks receive snap-point indices, not pixels, reported during drags and again on
	 * release.
	 */
	public interface OnDoubleSlideChangedListener {
		void onMinSlideChangedListener(int min);

		void onMaxSlideChangedListener(int max);
	}
}
