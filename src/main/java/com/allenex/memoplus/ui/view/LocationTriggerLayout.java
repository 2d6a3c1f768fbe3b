/*
 * Trigger panel for choosing a place. initLayout shows the per-channel instruction dialog until it
 * is confirmed, opens LocationChooseActivity with request code 0 from the map button, and from the
 * common-use button shows saved locations or a notice when there are none. The host activity must
 * pass its results to onActivityResult, which stores the chosen POI's coordinates, radius and
 * name, optionally uploads and saves the POI, and updates the button and tip text. check rejects
 * the input until a place is set and otherwise hands LONGITUDE, LATITUDE, RADIUS and NAME to
 * triggerEntity.prepare.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.PoiEntity;
import com.allenex.memoplus.http.AddressUploader;
import com.allenex.memoplus.ui.activity.LocationChooseActivity;
import com.allenex.memoplus.ui.custom.CommonLocationDialog;
import com.allenex.memoplus.ui.custom.InstructionDialog;

import java.util.HashMap;
import java.util.Map;

public class LocationTriggerLayout extends TriggerLayout
{
	private int radius; // 有效范围
	private String locationName;
	/**
	 * Both coordinates start at 0, and check treats 0/0 as no place chosen.
	 */
	private int latitudeE6;
	private int longitudeE6;
	private Button locationBtn;
	private Button commonUseBtn;
	private TextView tipsTv;

	private Activity context;

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			int retCode = msg.what;
		}
	};

	public LocationTriggerLayout(Context context)
	{
		super(context);
		this.context = (Activity) context;
	}

	public LocationTriggerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = (Activity) context;
	}

	@Override
	public void initLayout()
	{
		final SharedPreferences setting = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		// The flag key includes the channel id, so each channel's instructions are confirmed
		// separately.
		if(setting.getBoolean("instruction_" + triggerEntity.channelId, true))
		{
			String content = triggerEntity.description + "\r\n\r\n";
			content += "您还可以通过修改有效范围， 来指定该地区边界大小\r\n\r\n";
			content += "注:当使用WIFI或无线网络定位时，精度会有所偏差，建议选择稍大的有效范围";
			InstructionDialog instructionDialog = new InstructionDialog(context, triggerEntity.name, content);
			instructionDialog.setOnClosedListener(new InstructionDialog.OnClosedListener()
			{
				@Override
				public void onNotifyChecked()
				{
					SharedPreferences.Editor editor = setting.edit();
					editor.putBoolean("instruction_" + triggerEntity.channelId, false);
					editor.commit();
				}
			});
			instructionDialog.show();
		}

		tipsTv = (TextView) findViewById(R.id.tipsTv);
		locationBtn = (Button) findViewById(R.id.locationBtn);
		locationBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, LocationChooseActivity.class);
				// The request code is 0. onActivityResult does not check it and acts on resultCode
				// alone.
				context.startActivityForResult(intent, 0);
			}
		});

		commonUseBtn = (Button) findViewById(R.id.commonUseBtn);
		commonUseBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 查询数据库
				MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context);
				// A count of 0 shows a notice instead of an empty list dialog.
				if (0 == dbHelper.queryLocationCount())
				{
					FrameUtil.ShowNotification(context, "您还没有常用地址，点击地图开始添加!");
				} else
				{
					CommonLocationDialog locationListDialog = new CommonLocationDialog(context);
					locationListDialog.show();
				}
			}
		});
	}

	@Override
	public boolean check()
	{
		if ((0 == longitudeE6) && (0 == latitudeE6))
		{
			FrameUtil.ShowNotification(context, "请选择地点!");
			return false;
		} else
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("LONGITUDE", longitudeE6);
			map.put("LATITUDE", latitudeE6);
			map.put("RADIUS", radius);
			map.put("NAME", locationName);

			triggerEntity.prepare(map);
			return true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A null Intent, or any result other than RESULT_OK, leaves the stored place unchanged.
		if (null != data)
		{
			switch (resultCode)
			{
			case Activity.RESULT_OK:
				Bundle bundle = data.getExtras();
				PoiEntity entity = (PoiEntity) bundle.getSerializable("POI");
				latitudeE6 = entity.latitudeE6;
				longitudeE6 = entity.longitudeE6;
				radius = bundle.getInt("RADIUS");

				// Only when SAVE is set is the POI sent to the server URL (built from two string
				// resources) and stored in the local database.
				if (bundle.getBoolean("SAVE"))
				{
					String urlString = context.getResources().getString(R.string.ip) + context.getResources().getString(R.string.add_address);
					AddressUploader addressUploader = new AddressUploader(handler, urlString);
					addressUploader.setPoi(entity);
					addressUploader.upload(context);

					MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context.getApplicationContext());
					dbHelper.insertLocation(entity);
				}

				locationName = entity.name;
				locationBtn.setText(locationName);
				locationBtn.setTextColor(getResources().getColor(R.drawable.white));
				locationBtn.setBackgroundResource(R.drawable.trigger_btn_map_selected);

				// The tip depends on the radius. For example, 80 is reported as 100 m with a
				// request to enable GPS, 250 asks for WIFI or GPS, and 500 only states the radius.
				if (radius <= 100)
				{
					tipsTv.setText("您选择的定位半径为100米\r\n为保证定位精度，请开启GPS");
				} else if ((100 < radius) && (300 >= radius))
				{
					tipsTv.setText("您选择的定位半径为" + radius + "米\r\n为保证定位精度，请连接WIFI或打开GPS");
				} else
				{
					tipsTv.setText("您选择的定位半径为" + radius + "米");
				}
				break;
			default:
				break;
			}
		}
	}
}
