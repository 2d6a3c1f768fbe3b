/*
 * Starts an audio recording when fired, either directly or after prompting the user, depending on
 * ask. prepare and decodeFormattedContent set ask and second, and buildFormattedContent and
 * buildSummary read them. execute either broadcasts a start action to RecordBroadcastReceiver or
 * opens RecordWarnActivity, passing the duration in the extras either way.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.service.ActionService;
import com.allenex.memoplus.service.RecordBroadcastReceiver;
import com.allenex.memoplus.ui.activity.RecordWarnActivity;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音发射器实体
 */
public class PhoneRecordFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * 是否询问，0：不询问，1：询问
	 */
	private int ask;

	/**
	 * 录音时间
	 */
	private int second;

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			json.put("ask", ask);
			json.put("second", second);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		try {
			// has is true even for a JSON null, whose getInt then throws. The exception is
			// swallowed, and any key not yet read keeps its current value.
			if (json.has("ask"))
				ask = json.getInt("ask");
			if (json.has("second"))
				second = json.getInt("second");
		} catch (JSONException e) {
		}
		return null;
	}

	@Override
	public Object getParams(String name) {
		if (name.equals("ASK"))
			return ask;
		else if (name.equals("RING"))
			return 1;
		else if (name.equals("SECOND"))
			return second;
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("录音，");
		// Here only ask == 1 reads as asking, while execute sends every nonzero ask down the
		// prompting path.
		sb.append("录音前" + (ask == 1 ? "询问" : "不询问") + "<BR>");
		// second holds seconds, so 90 becomes 90000 ms before formatting.
		sb.append("总时长：" + AppUtils.toTime(second * 1000));
		return sb.toString();
	}

	@Override
	public void execute(Context context, Bundle data, Handler fireHandler) {
		// Without a prompt, recording is started by broadcast and the completion notification is
		// posted straight away, before the recording has ended.
		if (ask == 0) {
			Intent intent = new Intent(context, RecordBroadcastReceiver.class);
			intent.setAction("com.allenex.memoplus.service.Record_START_ACTION");
			data.putInt("second", second);
			intent.putExtras(data);
			context.sendBroadcast(intent);
			SharedPreferences sp = context.getSharedPreferences("memoplus",
					Context.MODE_PRIVATE);
			if (sp.getBoolean("task_notify", true)) {
				Calendar calendar = Calendar.getInstance();
				AppUtils.sysNotification(context, null, true, false, "任务 "
						+ data.getString("TASKNAME") + " 已完成", "任务"
						+ data.getString("TASKNAME") + "，于"
						+ AppUtils.getTime(calendar.getTime().getTime())
						+ "完成", 0);
			}
		} else {
			// Sound and vibration are skipped while keepSilenceTime reports true, but the activity
			// is still started.
			if (!AppUtils.keepSilenceTime(context)) {
				AppUtils.playSound(context);
				AppUtils.vibrator(context);
			}
			Intent intent = new Intent(context, RecordWarnActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity, and
			// Android rejects starting an activity from such a context without it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			data.putInt("second", second);
			data.putInt("ask", ask);
			intent.putExtras(data);
			context.startActivity(intent);
		}
		// Success is reported as soon as the broadcast or activity start has been issued, not when
		// the recording finishes.
		fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
	}

	@Override
	public void init(Context context, int id) {
		Resources res = context.getResources();

		String name = res.getStringArray(R.array.fire_phone_name)[id];
		String description = res.getStringArray(R.array.fire_phone_description)[id];

		this.id = id;
		this.tag = "FPH03";
		this.name = name;
		this.entityType = Entity.CLIENT;
		this.description = description;
		this.channelId = 7;

		this.layoutId = R.layout.phone_record_fire;
		this.showTitle = "录音";
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// prepare reads the lowercase keys ask and second, unlike the uppercase names that
		// getParams answers to.
		if (value.containsKey("ask"))
			ask = (Integer) value.get("ask");
		if (value.containsKey("second"))
			second = (Integer) value.get("second");
	}

	@Override
	public void restore() {
	}

}
