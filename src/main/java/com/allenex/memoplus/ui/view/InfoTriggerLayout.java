/*
 * Trigger panel that picks one TV entry of the trigger's channel. initLayout loads the channel's
 * entries from the database, lists their toString text in the spinner and preselects the saved
 * TVID. check stores the selected entry's id as tv_id and the current time as start_time, then
 * always returns true.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.TvEntity;
import com.allenex.memoplus.ui.custom.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

public class InfoTriggerLayout extends TriggerLayout
{
	private Spinner selectSpinner;
	/**
	 * Entries in the same order as the spinner items, so a spinner position indexes this list
	 * directly.
	 */
	private ArrayList<TvEntity> list;
	private Activity activity;

	public InfoTriggerLayout(Context context)
	{
		super(context);
		this.activity = (Activity) context;
	}

	public InfoTriggerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.activity = (Activity) context;
	}

	@Override
	public void initLayout()
	{
		selectSpinner = (Spinner) findViewById(R.id.infoSpinner);

		MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(activity);
		list = dbHelper.queryTvListByChannel(triggerEntity.channelId);
		ArrayList<String> l = new ArrayList<String>();
		for (int i = 0, j = list.size(); i < j; i++)
		{
			l.add(list.get(i).toString());
		}
		selectSpinner.setContents(l);

		Object o = triggerEntity.getParams("TVID");
		// The saved TVID selects the entry with that id. Anything other than a positive Integer
		// selects the first item.
		if ((null != o) && (o instanceof Integer) && (((Integer) o) > 0))
		{
			try
			{
				// There is no break, so if several entries share the id the last one is selected.
				// If none match, setSelection is not called.
				for (int i = 0; i < list.size(); i++)
				{
					if (list.get(i).id == (Integer) o)
					{
						selectSpinner.setSelection(i);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				selectSpinner.setSelection(0);
			}
		} else
		{
			selectSpinner.setSelection(0);
		}
	}

	@Override
	public boolean check()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The id comes from the list entry at the spinner's selected position.
		map.put("tv_id", list.get(selectSpinner.getSelectedItemPosition()).id);
		map.put("start_time", AppUtils.getTime(System.currentTimeMillis()));

		triggerEntity.prepare(map);
		return true;
	}
}
