/*
 * Emoticon record whose getImg loads the drawable named by displayResName and wraps it in an
 * ImageSpan for inline text.
 */
package com.allenex.memoplus.entity.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.MemoPlusEntity;

public class EmotionEntity implements MemoPlusEntity {
	public int id;
	public ImageSpan span;
	public String name;
	public String tag;
	public String selectResName;
	public String displayResName;

	/**
	 * Builds a new span on every call and overwrites the span field; bounds are set to the
	 * drawable's own size because ImageSpan draws within those bounds, and ALIGN_BOTTOM aligns the
	 * image with the bottom of the line.
	 */
	public ImageSpan getImg(Context context) {
		Drawable d = AppUtils.getDrawableByName(context, displayResName);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());// 设置边界
		span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);// 生成ImageSpan对象

		return span;
	}
}
