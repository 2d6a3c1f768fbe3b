/*
 * Launches one app by its package name. prepare, getParams and the JSON all use the keys pkg and
 * nm. execute fails on a null or empty pkg, then asks PackageManager for the package's launch
 * intent and starts it. Any exception there is reported as a failure. On success it may post a
 * completion notification gated by the task_notify preference.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开启程序的响应实体
 */
public class PhoneAppLaunchFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;

	private String pkg;
	private String nm;

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject formattedContent = super.buildFormattedContent();
		try {
			formattedContent.put("pkg", pkg);
			formattedContent.put("nm", nm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return formattedContent;
	}

	@Override
	public String buildSummary() {
		return "开启的程序： <BR>" + nm;
	}

	@Override
	public void execute(Context context, Bundle extras, Handler fireHandler) {
		super.execute(context, extras);
		// Both null and the empty string count as no package and fail at once.
		if (pkg == null || pkg.equals("")) {
			// 执行失败
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		StringBuilder stringBuilder = new StringBuilder();
		// Any exception from looking up or starting the intent is caught and reported as a
		// failure, so success is sent only after startActivity returns.
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent it = packageManager.getLaunchIntentForPackage(pkg);
			context.startActivity(it);
			stringBuilder.append(pkg + "<BR>");
		} catch (Exception e) {
			e.printStackTrace();
			// 执行失败
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		// 执行成功
		fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
		SharedPreferences sharedPreferences = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		// As in the other phone entities, the notification is posted only after success and only
		// when task_notify is on, default true.
		if (sharedPreferences.getBoolean("task_notify", true)) {
			Calendar calendar = Calendar.getInstance();
			AppUtils.sysNotification(context, null, true, false, "任务"
					+ extras.getString("TASKNAME") + "已完成",
					"任务"
							+ extras.getString("TASKNAME") + "，于"
							+ AppUtils.getTime(calendar.getTime().getTime())
							+ "完成", 0);
		}

	}

	@Override
	public void init(Context context, int id) {
		// Name and description are read from the phone resource arrays at index id, so id must be
		// a valid index in each array.
		Resources resources = context.getResources();
		String strName = resources.getStringArray(R.array.fire_phone_name)[id];
		String strDesc = resources.getStringArray(R.array.fire_phone_description)[id];
		String strTag = resources.getStringArray(R.array.fire_phone_tag)[id];
		this.id = id;
		tag = "FPH05";
		this.name = strName;
		entityType = Entity.CLIENT;
		this.description = strDesc;
		channelId = 7;
		layoutId = R.layout.phone_app_launch;
		showTitle = "开启程序";
	}

	@Override
	public void prepare(Map<String, Object> params) {
		if (params.containsKey("pkg")) {
			pkg = (String) params.get("pkg");
		}
		if (params.containsKey("nm")) {
			nm = (String) params.get("nm");
		}
	}

	@Override
	public void restore() {
		pkg = null;
		nm = null;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject formattedContent) {
		try {
			// isNull is true both for a missing key and for a JSON null, and in either case the
			// current field value is kept.
			if (!formattedContent.isNull("pkg")) {
				pkg = formattedContent.getString("pkg");
			}
			if (!formattedContent.isNull("nm")) {
				nm = formattedContent.getString("nm");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Object getParams(String name) {
		if (name.equals("pkg")) {
			return pkg;
		} else if (name.equals("nm")) {
			return nm;
		}
		return null;
	}

}
