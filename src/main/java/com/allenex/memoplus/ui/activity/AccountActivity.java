/*
 * Shows, in a grid, the channels from Constants.channelList whose defaultStatus is 0, each cell
 * with the channel's name and select icon. Tapping a cell opens OAuthShowActivity with that
 * channel's id under the CHANNEL extra. The return button and back both finish the activity.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.channel.ChannelEntity;

import java.util.ArrayList;

public class AccountActivity extends TopBottomActivity {
	private ArrayList<ChannelEntity> accountChannelList;
	private GridView channelGridview;
	private Button returnBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		initFixedView(0, "账户授权管理", "", null, null, null);
		
		returnBtn = (Button) findViewById(R.id.returnBtn);
		returnBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Filtered once at creation; the adapter and the click listener share this list, so grid
		// positions map directly to its indices.
		accountChannelList = new ArrayList<ChannelEntity>();
		for(ChannelEntity channel:Constants.channelList){
			if(channel.defaultStatus==0){
				accountChannelList.add(channel);
			}
		}
		
		channelGridview = (GridView) findViewById(R.id.channelGridview);
		channelGridview.setAdapter(new accountListAdapter(this,accountChannelList));
		channelGridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent  intent = new Intent(AccountActivity.this, OAuthShowActivity.class);
				Bundle bundle=new Bundle(); 
				// position indexes accountChannelList, the same list given to the adapter, so the
				// id sent is the tapped cell's channel.
				bundle.putInt("CHANNEL", accountChannelList.get(position).id);
				intent.putExtras(bundle);
				startActivity(intent); 
				
			}
		});
	}

	@Override
	void back() {
		finish();
		
	}

	@Override
	void next() {
		
	}
	/**
	 * Adapter over the list passed in; item ids are simply the positions.
	 */
	class accountListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private ArrayList<ChannelEntity> accountChannel;

		public accountListAdapter(Context context,
				ArrayList<ChannelEntity> accountChannel){
			inflater = (LayoutInflater)context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			this.accountChannel=accountChannel;
		}
		@Override
		public int getCount() {
			return accountChannel.size();
		}
		@Override
		public Object getItem(int position) {
			return accountChannel.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the cell view the grid passes in and inflates channel_grid_item only when
			// convertView is null; both the title and the icon are set on every call, so a reused
			// cell shows the current channel.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.channel_grid_item, null);
			}
			
			ChannelEntity channel=accountChannel.get(position);
			
			((TextView) convertView.findViewById(R.id.channelTitleTv))
					.setText(channel.name);
			
			((ImageView) convertView
					.findViewById(R.id.channelImg))
					.setBackgroundResource(AppUtils.getChannelEntity(
							channel.id).getSelectIconId(AccountActivity.this));
			
			return convertView;
		}
		
	}

	
}
