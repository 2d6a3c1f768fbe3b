/*
 * Lets the user pick NBA teams and a daily push time, then packs them into the trigger entity's
 * parameters. Team selection works as in the match trigger layout. statusList holds one checked
 * flag per team index, and selectedList and selectedIdList are parallel lists of chosen names and
 * indices, shared by the checkbox dialog, the list adapter and check. The hour and minute start at
 * the saved values or the current time, and only a confirmed TimeChooseDialog changes them. check
 * requires at least one team, then passes TEAMS_NAME, TEAMS, HOUR and MINUTE to
 * triggerEntity.prepare.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.CheckBoxListDialog;
import com.allenex.memoplus.ui.custom.CustomListView;
import com.allenex.memoplus.ui.custom.TimeChooseDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * NBA新闻触发器参数选择Layout
 * <br>
 * 用户选择参数合法，参数类型：<br>
 * {<br>
 * 		"TEAMS_NAME":ArrayList,<br>
 *      "TEAMS":ArrayList<br>
 *      "HOUR":int,<br>
 *      "MINUTE":int<br>
 * }<br>
 * TEAMS_NAME取值teamList中的值<br>
 * TEAMS取值为teamList中的索引值，索引值与取值以下标从0开始为准<br>
 * HOUR和MINUTE为新闻推送时间<br>
 * 
 *
 */
public class NBANewsTriggerLayout extends TriggerLayout {
	private ArrayList<String> teamList;
	private ArrayList<String> selectedList;
	private ArrayList<Integer> selectedIdList;
	private ArrayList<Boolean> statusList;
	private String[] teams;
	private CheckBoxListDialog dialog;
	private Activity activity;
	private ListAdapter adapter;
	private CustomListView listView;
	private Button timePicker;
	/**
	 * The chosen push time in 24-hour form; the button label and check both read these two fields.
	 */
	private int hour;
	private int minute;
	
	public NBANewsTriggerLayout(Context context) {
		super(context);
		
		activity = (Activity) context;
	}
	
	public NBANewsTriggerLayout(Context context, AttributeSet attr) {
		super(context, attr);
		
		activity = (Activity) context;
	}

	@Override
	public void initLayout() {
		teamList = new ArrayList<String>();
		selectedList = new ArrayList<String>();
		statusList = new ArrayList<Boolean>();
		teams = activity.getResources().getStringArray(R.array.nba_team_cn);
		for(int i = 0; i < teams.length; i ++){
			teamList.add(teams[i]);
			statusList.add(false);
		}
		if(null != triggerEntity.getParams("TEAMS")){
			// Restores a saved selection by team index, marking each flag and adding each name;
			// the entity's list is kept and changed directly, and each index must lie within the
			// team array.
			selectedIdList = (ArrayList<Integer>) triggerEntity.getParams("TEAMS");
			for(int i = 0; i < selectedIdList.size(); i ++){
				statusList.set(selectedIdList.get(i), true);
				selectedList.add(teams[selectedIdList.get(i)]);
			}
		}
		else{
			selectedIdList = new ArrayList<Integer>();
		}
		
		findViewById(R.id.teamAddBtn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog = new CheckBoxListDialog(activity, teamList, statusList, true);
				dialog.setOnConfirmListener(new CheckBoxListDialog.OnConfirmListener() {
					
					@Override
					public void onConfirm(ArrayList<Boolean> status) {
						// Rebuilds both lists in team order from the confirmed flags; for example,
						// flags [true, false, true] give ids [0, 2].
						selectedList.clear();
						selectedIdList.clear();
						for(int i = 0; i < status.size(); i ++){
							if(status.get(i)){
								selectedList.add(teamList.get(i));
								selectedIdList.add(i);
							}
						}
						listView.notifyDataSetChanged();
					}
				});
				dialog.show();
			}
		});
		
		listView = (CustomListView) findViewById(R.id.teamList);
		
		// The adapter shares these list objects, so refilling them in onConfirm updates what the
		// list shows.
		adapter = new ListAdapter(selectedList, selectedIdList);
		listView.setAdapter(adapter);
		
		// With no saved time, the picker starts at the device's current hour and minute.
		Calendar curDateTime = Calendar.getInstance();
		hour = curDateTime.get(Calendar.HOUR_OF_DAY);
		minute = curDateTime.get(Calendar.MINUTE);
		// Saved values replace the defaults only when HOUR and MINUTE are both present and neither
		// is Integer.MAX_VALUE; otherwise both stay at the current time.
		if(null != triggerEntity.getParams("HOUR") &&
			Integer.MAX_VALUE != ((Integer)triggerEntity.getParams("HOUR")) && 
			null != triggerEntity.getParams("MINUTE") &&
			Integer.MAX_VALUE != ((Integer)triggerEntity.getParams("MINUTE"))){
			hour = (Integer) triggerEntity.getParams("HOUR");
			minute = (Integer) triggerEntity.getParams("MINUTE");
		}
		timePicker = (Button) findViewById(R.id.timePicker);
		// Both parts are zero-padded to two digits, so 9 and 5 show as 09时05分.
		timePicker.setText(String.format("%02d",hour) + "时" + String.format("%02d",minute) + "分");
		timePicker.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog opens at the currently chosen time rather than at the current clock.
				TimeChooseDialog dialog = new TimeChooseDialog(activity, hour, minute);
				dialog.setDialogCloseListener(new TimeChooseDialog.DialogCloseListener() {
					
					@Override
					public void onDialogClosed(boolean isCofirm, int... value) {
						// value[0] is taken as the hour and value[1] as the minute; closing
						// without confirming leaves both fields and the label unchanged.
						if(isCofirm){
							hour = value[0];
							minute = value[1];
							timePicker.setText(String.format("%02d", hour) + "时" + String.format("%02d",minute) + "分");
						}
					}
				});
				dialog.show();
			}
		});
	}

	@Override
	public boolean check() {
		// Only the team selection is checked here, because hour and minute already hold a value
		// set in initLayout or by the dialog.
		if(0 == selectedList.size()){
			FrameUtil.ShowNotification(activity, "请选择您关注的球队!");
			return false;
		}
		else{
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("TEAMS_NAME", selectedList);
			values.put("TEAMS", selectedIdList);
			values.put("HOUR", hour);
			values.put("MINUTE", minute);
			triggerEntity.prepare(values);
			return true;
		}
	}
	/**
	 * Shows each selected team name with a delete button; list and idList are the layout's own
	 * parallel selection lists.
	 */
	class ListAdapter extends BaseAdapter{
		private ArrayList<String> list;
		private ArrayList<Integer> idList;

		public ListAdapter(ArrayList<String> list, ArrayList<Integer> idList) {
			this.list = list;
			this.idList = idList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each button's tag holds the position its row
			// was built for.
			View view = activity.getLayoutInflater().inflate(R.layout.button_list_item, null);
			
			TextView titleTv = (TextView) view.findViewById(R.id.titleTv);
			titleTv.setText(list.get(position));
			
			Button deleteBtn = (Button) view.findViewById(R.id.button);
			deleteBtn.setTag(position);
			deleteBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					adapter.notifyDataSetChanged();
					// Unchecks the team by its team index before both parallel entries at this row
					// are removed, so the checkbox dialog stays in step with the list.
					statusList.set(idList.get(position), false);
					list.remove(position);
					idList.remove(position);
					listView.notifyDataSetChanged();
				}
			});
			
			return view;
		}
		
	}

}
