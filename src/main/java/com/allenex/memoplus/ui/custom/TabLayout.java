/*
 * Lays out a row of text tabs from a list of labels and tracks which one is selected. fillViews()
 * measures every label with a Button's paint to pick one shared width. When the tabs would fit, it
 * stretches them evenly across the row; otherwise it puts them in a horizontally scrolling strip
 * with left and right arrow buttons. Each tab button takes its list position as view id, which
 * onClick() and setSelection() pass to findViewById() to restyle the old and the new selected tab.
 * When scrolling stops, a Handler message updates which arrows are visible.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.allenex.memoplus.R;

import java.util.ArrayList;

public class TabLayout extends LinearLayout implements View.OnClickListener {
	private ArrayList<String> data;

	/**
	 * Shared pixel width of each tab in the scrolling strip: the widest measured label plus 50.
	 */
	private int itemWidth;

	private Button leftArrowBtn;

	private Button rightArrowBtn;

	private HorizontalScrollView scrollView;

	private LinearLayout linearLayout;

	private Paint paint;

	/**
	 * Position of the highlighted tab; starts at 0 even though fillViews() gives tab 0 the
	 * ordinary left background rather than the _click one.
	 */
	private int selectedId = 0;

	private OnItemSelectedListener listener;

	public TabLayout(Context context) {
		super(context);
	}

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rebuilds all children from data, which must hold at least one label because data.get(0) is
	 * read in both layouts. The view must already have layout params, since each new params object
	 * is copied from getLayoutParams().
	 */
	@SuppressWarnings("deprecation")
	public void fillViews(ArrayList<String> data) {
		this.removeAllViews();
		this.data = data;
		this.itemWidth = 0;
		this.paint = new Button(getContext()).getPaint();
		this.scrollView = null;

		for (String text : data) {
			int textWidth = (int) paint.measureText(text);
			if (itemWidth < textWidth) {
				itemWidth = textWidth;
			}
		}
		// Example: labels measuring 40, 60 and 55 px give itemWidth 60 + 50 = 110, and 3 × 110 =
		// 330 exceeds 320, so the scrolling branch is taken.
		itemWidth += 50;

		// In the fixed branch every tab gets weight 1, so the row is shared equally whatever
		// itemWidth is.
		if (this.itemWidth * data.size() <= 320) {
			LayoutParams layoutParams = new LayoutParams(getLayoutParams());
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			layoutParams.weight = 1;

			int position = 0;
			Button preTab = new Button(getContext());
			preTab.setText(data.get(position));
			preTab.setTextColor(getResources().getColor(R.color.btn_text));
			preTab.setBackgroundResource(R.drawable.trigger_tab_left_anim);
			position++;
			// Ids equal list positions; position was already advanced, so the first tab gets id 0.
			preTab.setId(position - 1);
			preTab.setOnClickListener(this);
			addView(preTab, layoutParams);

			for (; position < data.size() - 1; position++) {
				Button tab = new Button(getContext());
				tab.setText(data.get(position));
				tab.setTextColor(getResources().getColor(R.color.btn_text));
				tab.setBackgroundResource(R.drawable.trigger_tab_center_anim);
				tab.setId(position);
				tab.setOnClickListener(this);
				addView(tab, layoutParams);
			}

			// A single label yields only the left-styled tab; otherwise the loop has stopped at
			// the last index, which gets the right-styled background.
			if (data.size() != 1) {
				Button lastTab = new Button(getContext());
				lastTab.setText(data.get(position));
				lastTab.setTextColor(getResources().getColor(R.color.btn_text));
				lastTab.setBackgroundResource(R.drawable.trigger_tab_right_anim);
				lastTab.setId(position);
				lastTab.setOnClickListener(this);
				addView(lastTab, layoutParams);
			}
		} else {
			FrameLayout frameLayout = new FrameLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					getLayoutParams());
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			addView(frameLayout, layoutParams);

			// The anonymous CustomScrollView forwards its scroll-finished callback to myHandler as
			// message 100, which updates the arrows.
			scrollView = new CustomScrollView(getContext()) {
				@Override
				public void onScrollFinished() {
					myHandler.sendEmptyMessage(100);
				}
			};
			scrollView.setHorizontalFadingEdgeEnabled(false);
			scrollView.setHorizontalScrollBarEnabled(false);
			FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(
					getLayoutParams());
			frameLayoutParam.width = LayoutParams.MATCH_PARENT;
			frameLayoutParam.height = LayoutParams.WRAP_CONTENT;
			frameLayout.addView(scrollView, frameLayoutParam);

			FrameLayout.LayoutParams btnParam = new FrameLayout.LayoutParams(
					getLayoutParams());
			btnParam.width = LayoutParams.WRAP_CONTENT;
			btnParam.height = LayoutParams.WRAP_CONTENT;
			btnParam.gravity = Gravity.LEFT | Gravity.TOP;

			leftArrowBtn = new Button(getContext());
			leftArrowBtn.setBackgroundResource(R.drawable.trigger_img_triangle_left);
			leftArrowBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// arrowScroll() moves the strip leftward the way a left arrow key would.
					scrollView.arrowScroll(View.FOCUS_LEFT);
				}
			});
			frameLayout.addView(leftArrowBtn, btnParam);
			// The strip starts scrolled to 0, so only the right arrow is shown at first.
			leftArrowBtn.setVisibility(View.GONE);

			FrameLayout.LayoutParams btnParam1 = new FrameLayout.LayoutParams(
					getLayoutParams());
			btnParam1.width = LayoutParams.WRAP_CONTENT;
			btnParam1.height = LayoutParams.WRAP_CONTENT;
			btnParam1.gravity = Gravity.RIGHT | Gravity.TOP;

			rightArrowBtn = new Button(getContext());
			rightArrowBtn.setBackgroundResource(R.drawable.trigger_img_triangle_right);
			rightArrowBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					scrollView.arrowScroll(View.FOCUS_RIGHT);
				}
			});
			frameLayout.addView(rightArrowBtn, btnParam1);

			linearLayout = new LinearLayout(getContext());
			ViewGroup.LayoutParams linearLayoutParam = new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			scrollView.addView(linearLayout, linearLayoutParam);

			int position = 0;

			String preTab = data.get(position);
			addTab(preTab, true, R.drawable.trigger_tab_left_anim, position++);

			for (; position < data.size() - 1; position++) {
				String nextTab = data.get(position);
				addTab(nextTab, true, R.drawable.trigger_tab_center_anim,
						position);
			}

			// Guards the single-label case, where position already equals data.size() after the
			// first tab.
			if (position < data.size()) {
				String lastTab = data.get(position);
				addTab(lastTab, false, R.drawable.trigger_tab_right_anim,
						position);
			}
		}
	}

	/**
	 * Appends a tab of itemWidth to the scrolling strip with the given background and id. When
	 * hasDilive is true, a 2 px wide divider Button follows it, so the first and middle tabs each
	 * get one.
	 */
	private void addTab(String content, boolean hasDilive, int tabBg, int pos) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				getLayoutParams());
		layoutParams.width = itemWidth;
		layoutParams.height = LayoutParams.WRAP_CONTENT;

		Button btn = new Button(getContext());
		paint = btn.getPaint();


		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				getLayoutParams());
		layoutParams1.width = itemWidth;
		layoutParams1.height = LayoutParams.WRAP_CONTENT;

		btn.setGravity(Gravity.CENTER);
		btn.setBackgroundResource(tabBg);
		btn.setText(content);
		btn.setTextColor(getResources().getColor(R.color.btn_text));

		// The id lets onClick() and setSelection() find this tab by its position; divider buttons
		// get no id.
		btn.setId(pos);
		btn.setOnClickListener(this);
		linearLayout.addView(btn, layoutParams1);


		if (hasDilive) {
			Button dilive = new Button(getContext());
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					getLayoutParams());
			layoutParams2.width = 2;
			layoutParams2.height = LayoutParams.MATCH_PARENT;
			dilive.setBackgroundResource(R.drawable.trigger_img_tab_divider);
			linearLayout.addView(dilive, layoutParams2);
		}
	}

	/**
	 * Handles a tap on any tab: scrolls it toward the middle of the strip, restores the previous
	 * tab's normal background chosen by its position (first, last or middle), gives the tapped tab
	 * the _click background, then records and reports the new index. A listener must be set before
	 * the first tap, as it is called without a null check.
	 */
	@Override
	public void onClick(View v) {
		((Button) v).setTextColor(getResources().getColor(R.color.btn_text));
		if (scrollView != null) {
			// The shift is the tab centre minus the visible centre. Example: a tab spanning
			// 300–410 has centre 355; with scrollX 100 and a 320 px wide layout the visible centre
			// is 100 + 160 = 260, so the strip scrolls right by 95.
			if ((v.getLeft() + v.getRight()) / 2 > scrollView.getScrollX()) {

				scrollView
						.scrollBy(
								(v.getLeft() + v.getRight()) / 2
										- scrollView.getScrollX() - getWidth()
										/ 2, 0);
			} else {
				scrollView
						.scrollBy(
								(v.getLeft() + v.getRight()) / 2
										- scrollView.getScrollX() - getWidth()
										/ 2, 0);
			}
		}

		int index = v.getId();
		// Only an in-range old index is restored; after fillViews() with fewer labels, an old
		// selectedId past the end is skipped.
		if (selectedId >= 0 && selectedId < data.size()) {
			if (selectedId == 0) {
				findViewById(selectedId).setBackgroundResource(
						R.drawable.trigger_tab_left);
			} else if (selectedId == data.size() - 1) {
				findViewById(selectedId).setBackgroundResource(
						R.drawable.trigger_tab_right);
			} else {
				findViewById(selectedId).setBackgroundResource(
						R.drawable.trigger_tab_center);
			}
			((Button) findViewById(selectedId)).setTextColor(getResources()
					.getColor(R.color.btn_text));
		}

		// Position 0 is tested first, so with one label the tab gets the left variant.
		if (index == 0) {
			v.setBackgroundResource(R.drawable.trigger_tab_left_click);
		} else if (index == data.size() - 1) {
			v.setBackgroundResource(R.drawable.trigger_tab_right_click);
		} else {
			v.setBackgroundResource(R.drawable.trigger_tab_center_click);
		}
		((Button) v).setTextColor(getResources().getColor(R.drawable.white));
		selectedId = index;
		listener.onItemSelected(index);
	}

	/**
	 * Created without a Looper argument, so it handles messages on the thread that built this
	 * view.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 100:
				if (linearLayout != null) {
					// Distance from the visible right edge to the end of the tab row; zero means
					// the strip is scrolled fully right.
					if (linearLayout.getRight() - scrollView.getScrollX()
							- scrollView.getWidth() == 0) {
						rightArrowBtn.setVisibility(View.GONE);
						leftArrowBtn.setVisibility(View.VISIBLE);
					} else if (scrollView.getScrollX() == 0) {
						leftArrowBtn.setVisibility(View.GONE);
						rightArrowBtn.setVisibility(View.VISIBLE);
					} else {
						if (rightArrowBtn.getVisibility() == View.GONE) {
							rightArrowBtn.setVisibility(View.VISIBLE);
						}
						if (leftArrowBtn.getVisibility() == View.GONE) {
							leftArrowBtn.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Highlights the tab at index the way onClick() does, but without scrolling or calling the
	 * listener. Needs fillViews() to have run and index within 0..data.size()-1, so that
	 * findViewById() returns a tab.
	 */
	public void setSelection(int index) {
		if (selectedId >= 0 && selectedId < data.size()) {
			if (selectedId == 0) {
				findViewById(selectedId).setBackgroundResource(
						R.drawable.trigger_tab_left);
			} else if (selectedId == data.size() - 1) {
				findViewById(selectedId).setBackgroundResource(
						R.drawable.trigger_tab_right);
			} else {
				findViewById(selectedId).setBackgroundResource(
						R.drawable.trigger_tab_center);
			}
			((Button) findViewById(selectedId)).setTextColor(getResources()
					.getColor(R.color.btn_text));
		}

		if (index == 0) {
			findViewById(index).setBackgroundResource(
					R.drawable.trigger_tab_left_click);
		} else if (index == data.size() - 1) {
			findViewById(index).setBackgroundResource(
					R.drawable.trigger_tab_right_click);
		} else {
			findViewById(index).setBackgroundResource(
					R.drawable.trigger_tab_center_click);
		}
		((Button) findViewById(index)).setTextColor(getResources()
				.getColor(R.drawable.white));

		this.selectedId = index;
	}

	/**
	 * Returns 0 until a tab is clicked or setSelection() runs.
	 */
	public int getSelectedItemPosition() {
		return selectedId;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnItemSelectedListener {
		public void onItemSelected(int index);
	}
}
