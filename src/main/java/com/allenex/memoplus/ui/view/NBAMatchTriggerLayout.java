/*
 * Lets the user pick NBA teams and a lead time in hours and minutes, then packs them into the
 * trigger entity's parameters. initLayout reads triggerEntity and loads the team names from
 * resources. It keeps statusList as one checked flag per team index, and selectedList and
 * selectedIdList as parallel lists of chosen names and their indices. The checkbox dialog, the
 * delete buttons in the list and check all read or rewrite these shared lists. When check
 * succeeds, it passes TEAMS_NAME, TEAMS and PRE_TIME to triggerEntity.prepare.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.CheckBoxListDialog;
import com.allenex.memoplus.ui.custom.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * NBA赛事触发器参数选择Layout
 * <br>
 * 用户选择参数合法，参数类型：<br>
 * {<br>
 * 		"TEAMS_NAME":ArrayList,<br>
 *      "TEAMS":ArrayList，<br>
 * 		"PRE_TIME":int<br>
 * }<br>
 * TEAMS_NAME取值teamList中的值<br>
 * TEAMS取值为teamList中的索引值，索引值与取值以下标从0开始为准<br>
 * PRE_TIME为提前时间，单位为分钟<br>
 *
 */
public class NBAMatchTriggerLayout extends TriggerLayout {
	/**
	 * Team names in resource order; a position in this list is the team id stored under TEAMS.
	 */
	private ArrayList<String> teamList;
	private ArrayList<String> selectedList;
	private ArrayList<Integer> selectedIdList;
	private ArrayList<Boolean> statusList;
	private String[] teams;
	private CheckBoxListDialog dialog;
	private Activity activity;
	private ListAdapter adapter;
	private CustomListView listView;
	private EditText hourEdt;
	private EditText minuteEdt;
	
	public NBAMatchTriggerLayout(Context context) {
		super(context);
		
		activity = (Activity) context;
	}
	
	public NBAMatchTriggerLayout(Context context, AttributeSet attr) {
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
			// Restores a saved selection: ids [2, 5] set flags 2 and 5 and add those two names.
			// The list returned by the entity is kept and changed directly, and each stored index
			// must lie within the team array.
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
				// The dialog gets statusList as its starting checked state.
				dialog = new CheckBoxListDialog(activity, teamList, statusList, true);
				dialog.setOnConfirmListener(new CheckBoxListDialog.OnConfirmListener() {
					
					@Override
					public void onConfirm(ArrayList<Boolean> status) {
						// Rebuilds both selection lists in team order from the returned flags; for
						// example, flags [false, true, false, true] give ids [1, 3] and the names
						// at those positions.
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
		
		// The adapter holds these same list objects, so clearing and refilling them in onConfirm
		// is enough for the list to show the new selection.
		adapter = new ListAdapter(selectedList, selectedIdList);
		listView.setAdapter(adapter);
		
		hourEdt = (EditText) findViewById(R.id.hourEdt);
		minuteEdt = (EditText) findViewById(R.id.minuteEdt);
		// Minutes default to 15 when nothing is saved or the saved value is Integer.MAX_VALUE.
		minuteEdt.setText(String.valueOf(15));
		if( null != triggerEntity.getParams("PRE_TIME") &&
			Integer.MAX_VALUE != (Integer)triggerEntity.getParams("PRE_TIME")){
			// Splits saved minutes back into fields: 135 gives hour 2 and minute 15, while 45
			// leaves the hour empty and shows 45. A saved 0 passes neither test, so the minute
			// field keeps 15.
			int preTime = (Integer) triggerEntity.getParams("PRE_TIME");
			if(preTime / 60 > 0){
				hourEdt.setText(String.valueOf(preTime / 60));
			}
			if(preTime > 0){
				minuteEdt.setText(String.valueOf(preTime % 60));
			}
		}
	}

	@Override
	public boolean check() {
		// An empty field counts as zero, but at least one of the two must be filled; teams are
		// checked only after the time.
		if(0 == hourEdt.getText().length() && 
			0 == minuteEdt.getText().length()){
			FrameUtil.ShowNotification(activity, "请选择提前提醒时间!");
			return false;
		}
		else if(0 == selectedList.size()){
			FrameUtil.ShowNotification(activity, "请选择您关注的球队!");
			return false;
		}
		else{
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("TEAMS_NAME", selectedList);
			values.put("TEAMS", selectedIdList);
			int hour = 0;
			int minute = 0;
			if(0 != hourEdt.getText().length()){
				hour = Integer.valueOf(hourEdt.getText().toString());
			}
			if(0 != minuteEdt.getText().length()){
				minute = Integer.valueOf(minuteEdt.getText().toString());
			}
			// Stored as total minutes; for example, hour 1 and minute 30 give PRE_TIME 90.
			values.put("PRE_TIME", hour * 60 + minute);
			triggerEntity.prepare(values);
			return true;
		}
	}
	
	/**
	 * Shows each selected team name with its own delete button; list and idList are the layout's
	 * own parallel selection lists, not copies.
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
			// A new row is inflated on every call and convertView is not reused, so each button's
			// tag holds the position its row was built for.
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
					// Clears the team's flag by its team index before both parallel entries at
					// this row are removed, so the next dialog opens with that team unchecked.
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
