/*
 * Lets the user pick NBA teams for a trigger, with the team names taken from a string-array
 * resource. Teams are chosen through a checkbox dialog and shown in a list where each row has a
 * delete button. statusList holds one checked flag per team index. selectedList and selectedIdList
 * are parallel lists of chosen names and indices, and the inner adapter holds the same list
 * objects. initLayout must run before check(), which passes the names and indices to
 * triggerEntity.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NBAResultTriggerLayout extends TriggerLayout {
	
	private Activity activity;
	private String[] teams;
	private ArrayList<String> teamList;
	private ArrayList<String> selectedList;
	/**
	 * One flag per team, at the same index as in teams; the same list object is handed to the
	 * dialog, so its checks reflect the current choice.
	 */
	private ArrayList<Boolean> statusList;
	/**
	 * Indices into teams, kept parallel to selectedList: the same position in both lists is the
	 * same team.
	 */
	private ArrayList<Integer> selectedIdList;
	private CheckBoxListDialog dialog;
	private CustomListView listView;
	private ListAdapter adapter;

	public NBAResultTriggerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;
	}
	
	public NBAResultTriggerLayout(Context context) {
		super(context);
		activity = (Activity) context;
	}

	@Override
	public void initLayout() {
		teamList = new ArrayList<String>();
		selectedList = new ArrayList<String>();
		statusList = new ArrayList<Boolean>();
		teams = activity.getResources().getStringArray(R.array.nba_team_cn);
		for (int i=0; i<teams.length; i++) {
			teamList.add(teams[i]);
			statusList.add(false);
		}
		// A saved TEAMS list of indices restores the earlier choice: for example, [0, 3] sets
		// statusList[0] and statusList[3] to true and adds teams[0] and teams[3] to selectedList.
		// An index outside the teams range throws.
		if (triggerEntity.getParams("TEAMS") != null) {
			selectedIdList = (ArrayList<Integer>) triggerEntity.getParams("TEAMS");
			for (int i=0; i<selectedIdList.size(); i++) {
				statusList.set(selectedIdList.get(i), true);
				selectedList.add(teams[selectedIdList.get(i)]);
			}
		} else {
			selectedIdList = new ArrayList<Integer>();
		}
		
		findViewById(R.id.teamAddBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new CheckBoxListDialog(activity, teamList, statusList, true);
				dialog.setOnConfirmListener(new CheckBoxListDialog.OnConfirmListener() {
					@Override
					public void onConfirm(ArrayList<Boolean> status) {
						// Both lists are cleared and refilled from the full status vector rather
						// than replaced, because the adapter holds these same list objects.
						selectedList.clear();
						selectedIdList.clear();
						for (int i=0; i<status.size(); i++) {
							if (status.get(i)) {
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
		// The adapter shares selectedList and selectedIdList by reference, so edits from the
		// dialog and from row deletes appear after a notify.
		adapter = new ListAdapter(selectedList, selectedIdList);
		listView.setAdapter(adapter);
		
	}

	@Override
	public boolean check() {
		// An empty selection shows a notification and returns false. Otherwise the names go in as
		// TEAMS_NAME and the indices as TEAMS.
		if (selectedList.size() == 0) {
			FrameUtil.ShowNotification(activity, "请选择您关注的球队!");
			return false;
		} else {
			Map<String, Object> values =new HashMap<String, Object>();
			values.put("TEAMS_NAME", selectedList);
			values.put("TEAMS", selectedIdList);
			triggerEntity.prepare(values);
			return true;
		}
	}
	
	class ListAdapter extends BaseAdapter {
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
			View view = activity.getLayoutInflater().inflate(R.layout.button_list_item, null);
			TextView titleTv = (TextView) view.findViewById(R.id.titleTv);
			titleTv.setText(list.get(position));
			Button deleteBtn = (Button) view.findViewById(R.id.button);
			// The row position is stored in the button's tag and read back when it is clicked.
			deleteBtn.setTag(position);
			deleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					adapter.notifyDataSetChanged();
					// The team is unchecked in statusList through idList before that entry is
					// removed, so the dialog shows it unchecked next time. Removing first would
					// shift idList and uncheck the wrong team.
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
