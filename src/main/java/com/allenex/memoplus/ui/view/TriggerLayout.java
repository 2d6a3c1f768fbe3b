/*
 * Base for trigger configuration panels: init stores the entity and context, runs the subclass's
 * initLayout with triggerEntity already set, then sizes the layout to the full display width.
 * Subclasses implement check to validate input; onActivityResult does nothing unless overridden.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;

/**
 * 触发器配置布局
 */
public abstract class TriggerLayout extends LinearLayout {

	public Entity triggerEntity;
	private Context context;

	public TriggerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TriggerLayout(Context context) {
		super(context);
		this.context = context;
	}

	public void init(final TriggerEntity triggerEntity, Context context) {
		this.triggerEntity = triggerEntity;
		this.context = context;
		this.initLayout();
		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Casts the context to Activity, so init must be given an Activity.
		params.width = ((Activity) context).getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		setLayoutParams(params);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public abstract void initLayout();

	/**
	 * 检查设置是否合法
	 */
	public abstract boolean check();
}
