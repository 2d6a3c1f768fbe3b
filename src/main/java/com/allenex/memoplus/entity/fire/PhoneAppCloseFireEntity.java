/*
 * Kills the background processes of a list of packages. prepare stores two parallel lists, pkgs
 * and names, where names[i] labels pkgs[i]. buildFormattedContent writes them as an array of
 * {name, pkg} objects, and decodeFormattedContent appends them back. execute fails on an empty
 * list, otherwise reports success first, then calls killBackgroundProcesses for each package.
 * Afterwards it posts a completion notification when the "task_notify" preference is on, which it
 * is by default. restore empties and drops both lists.
 */
package com.allenex.memoplus.entity.fire;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.service.ActionService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关闭程序的响应实体
 */
public class PhoneAppCloseFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Parallel to names: buildFormattedContent and buildSummary index one list by the other's
	 * positions, so both should hold the same number of entries.
	 */
	private ArrayList<String> pkgs;
	private ArrayList<String> names;

	/**
	 * The loop runs over pkgs.size() and reads names at the same index. For example, pkgs [a, b]
	 * with names [A, B] gives pkgs: [{"name":"A","pkg":"a"},{"name":"B","pkg":"b"}].
	 */
	@Override
	public JSONObject buildFormattedContent() {
		JSONObject formattedContent = super.buildFormattedContent();
		try {
			JSONArray pkgs_json = new JSONArray();
			for (int i = 0; i < pkgs.size(); i++) {
				JSONObject pkg_json = new JSONObject();
				pkg_json.put("name", names.get(i));
				pkg_json.put("pkg", pkgs.get(i));
				pkgs_json.put(pkg_json);
			}
			formattedContent.put("pkgs", pkgs_json);
			return formattedContent;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return formattedContent;
	}

	@Override
	public String buildSummary() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("关闭的程序列表： ");
		int size = names.size();
		for (int i = 0; i < size; i++) {
			stringBuilder.append("<BR>" + names.get(i));
		}
		return stringBuilder.toString();
	}

	@Override
	public void execute(Context context, Bundle extras, Handler fireHandler) {
		super.execute(context, extras);
		// A null or empty list is reported as a failure before any process is touched.
		if (pkgs == null || pkgs.size() < 1) {
			// 执行失败
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		// 执行成功
		fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
		StringBuilder stringBuilder = new StringBuilder();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		int size = pkgs.size();
		// Success was already sent, so the result does not depend on these calls. Each package's
		// exception is caught, so one failure does not stop the rest.
		for (int i = 0; i < size; i++) {
			try {
				activityManager.killBackgroundProcesses(pkgs.get(i));
				stringBuilder.append(pkgs.get(i) + "<BR>");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"memoplus", Context.MODE_PRIVATE);
		// The notification is gated by the task_notify key in the "memoplus" preferences, default
		// true. Its title and body use the TASKNAME extra and the current time formatted by
		// AppUtils.getTime.
		if (sharedPreferences.getBoolean("task_notify", true)) {
			Calendar calendar = Calendar.getInstance();
			AppUtils.sysNotification(context, null, true, false, "任务"
					+ extras.getString("TASKNAME")
					+ "已完成",
					"任务"
							+ extras.getString("TASKNAME")
							+ "，于"
							+ AppUtils.getTime(calendar.getTime().getTime())
							+ "完成", 0);
		}
	}

	@Override
	public void init(Context context, int id) {
		Resources resources = context.getResources();
		String mName = resources.getStringArray(R.array.fire_phone_name)[id];
		String mDesc = resources
				.getStringArray(R.array.fire_phone_description)[id];
		this.id = id;
		tag = "FPH06";
		this.name = mName;
		entityType = Entity.CLIENT;
		this.description = mDesc;
		channelId = 7;
		layoutId = R.layout.phone_app_close;
		showTitle = "关闭程序";
	}

	@Override
	public void prepare(Map<String, Object> params) {
		// The lists are stored by reference, so a later restore, which clears them, also empties
		// the caller's lists.
		if (params.containsKey("pkgs")) {
			pkgs = (ArrayList<String>) params.get("pkgs");
		}
		if (params.containsKey("names")) {
			names = (ArrayList<String>) params.get("names");
		}
	}

	@Override
	public void restore() {
		if (pkgs != null) {
			pkgs.clear();
		}
		pkgs = null;
		if (names != null) {
			names.clear();
		}
		names = null;
	}

	/**
	 * An empty pkgs array returns early. Otherwise entries are appended to the existing lists
	 * rather than replacing them, so decoding twice without restore gives duplicates. An element
	 * lacking pkg or name throws and leaves the lists partly filled. The method always returns
	 * null.
	 */
	@Override
	public JSONObject decodeFormattedContent(JSONObject formattedContent) {
		try {
			if (formattedContent.has("pkgs")) {
				JSONArray pkgs_json = formattedContent.getJSONArray("pkgs");
				if (pkgs_json == null || pkgs_json.length() <= 0) {
					return null;
				}
				if (pkgs == null) {
					pkgs = new ArrayList<String>();
				}
				if (names == null) {
					names = new ArrayList<String>();
				}
				int size = pkgs_json.length();
				for (int i = 0; i < size; i++) {
					JSONObject json_temp = pkgs_json.optJSONObject(i);
					pkgs.add(json_temp.getString("pkg"));
					names.add(json_temp.getString("name"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}

	@Override
	public Object getParams(String name) {
		// The names match the lower-case keys used by prepare.
		if (name.equals("pkgs")) {
			return pkgs;
		} else if (name.equals("names")) {
			return names;
		}
		return null;
	}

}
