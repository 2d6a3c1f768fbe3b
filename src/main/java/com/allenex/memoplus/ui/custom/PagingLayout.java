package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenex.memoplus.R;

import java.util.ArrayList;

/**
 * Channel bar of the task wizard: an icon and a name per channel, a quarter of the screen wide
 * each, in a horizontal scroll. The selected channel shows its select icon, the others their
 * click icon. The icon list is kept by reference, so a pair replaced by the caller shows on the
 * next selection.
 */
public class PagingLayout extends HorizontalScrollView {

	private ArrayList<Integer[]> drawables;
	private LinearLayout linearLayout;
	private int itemWidth;

	public PagingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * drawables holds {clickIcon, selectIcon} per channel; sign is 0 for none, 1 for new and 2
	 * for hot. The first channel starts selected, without a callback.
	 */
	public void init(final OnItemSelectedListener listener, ArrayList<Integer[]> drawables,
			ArrayList<Integer> sign, ArrayList<String> names, int screenWidth) {
		this.drawables = drawables;
		itemWidth = screenWidth / 4;
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		linearLayout = (LinearLayout) inflater.inflate(R.layout.paging_layout, this, false);
		addView(linearLayout);
		for (int i = 0; i < names.size(); i++) {
			View item = inflater.inflate(R.layout.fling_item, linearLayout, false);
			item.getLayoutParams().width = itemWidth;
			TextView desc = (TextView) item.findViewById(R.id.mode_choose_fling_item_desc);
			desc.setText(names.get(i));
			if (sign.get(i) != 0) {
				desc.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						sign.get(i) == 1 ? R.drawable.img_channel_new : R.drawable.img_channel_hot, 0);
			}
			final int index = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
					listener.onItemSelectedListener(index);
				}
			});
			linearLayout.addView(item);
		}
		select(0);
	}

	private void select(int index) {
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			ImageView icon = (ImageView) linearLayout.getChildAt(i).findViewById(R.id.mode_choose_fling_item_icon);
			icon.setImageResource(drawables.get(i)[i == index ? 1 : 0]);
		}
	}

	/**
	 * Selects the channel at index and scrolls it into view. The listener is not called.
	 */
	public void scrollTo(int index) {
		select(index);
		scrollTo(index * itemWidth, 0);
	}

	public interface OnItemSelectedListener {
		void onItemSelectedListener(int index);
	}
}
