/*
 * Deletes a list of files or folders given by path. prepare stores the "files" list, the JSON
 * stores it as an array of {"file": path}, and decodeFormattedContent appends the paths back.
 * execute tries each path and fails when nothing was deleted. Otherwise it optionally posts a
 * completion notification and then reports success. getParams answers to "FILES", while prepare
 * reads "files".
 */
package com.allenex.memoplus.entity.fire;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneFileDeleteFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;
	private ArrayList<String> files ;
	
	/**
	 * For example, paths [/a, /b] become files: [{"file":"/a"},{"file":"/b"}].
	 */
	@Override
	public JSONObject buildFormattedContent() {
		JSONObject formattedContent = super.buildFormattedContent();
		try {
			JSONArray files_json = new JSONArray();
			for (int i = 0; i < files.size(); i++) {
				JSONObject file = new JSONObject();
				file.put("file", files.get(i));
				files_json.put(file);
			}
			formattedContent.put("files", files_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return formattedContent;
	}

	@Override
	public String buildSummary() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("删除的文件或文件夹： ");
		int size = files.size();
		for (int i = 0; i < size; i++) {
			stringBuilder.append("<BR>" + files.get(i));
		}
		return stringBuilder.toString();
	}

	@Override
	public void execute(Context context, Bundle extras, Handler fireHandler) {
		// Unlike the sibling entities, this calls the three-argument execute of the base class.
		super.execute(context, extras, fireHandler);
		if (files == null || files.size() < 1) {
			// 执行失败
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		// The builder works as a flag: it is non-empty only when deleteFolder returned true for at
		// least one path.
		StringBuilder stringBuilder = new StringBuilder();
		int size = files.size();
		// A path is deleted only if it exists and is writable; other paths are skipped silently.
		// Success is sent after the loop only if at least one path was deleted.
		for (int i = 0; i < size; i++) {
			File file = new File(files.get(i));
			if (file.exists()) {
				if (file.canWrite()) {
					if (AppUtils.deleteFolder(file)) {
						stringBuilder.append(file.getAbsolutePath());
					}
				}
			}
		}
		if (stringBuilder.length() == 0) {
			// 执行失败
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		// Here the notification is posted before the success message, the reverse of the app
		// launch and close entities.
		SharedPreferences sharedPreferences = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		if (sharedPreferences.getBoolean("task_notify", true)) {
			Calendar calendar = Calendar.getInstance();
			AppUtils.sysNotification(context, null, true, false,  "任务"
					+ extras.getString("TASKNAME") + "已完成",  
					"任务"
							+ extras.getString("TASKNAME") + "，于"
							+ AppUtils.getTime(calendar.getTime().getTime())
							+ "完成", 0);
		}
		// 执行成功
		fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
	}

	@Override
	public void init(Context context, int id) {
		Resources resources = context.getResources();
		String strName = resources.getStringArray(R.array.fire_phone_name)[id];
		String strDesc = resources.getStringArray(R.array.fire_phone_description)[id];
		this.id = id;
		tag = "FPH04";
		this.name = strName;
		entityType = Entity.CLIENT;
		this.description = strDesc;
		channelId = 7;
		layoutId = R.layout.phone_file_delete;
		showTitle = "删除内容";
	}

	/**
	 * The list is kept by reference, so a later restore empties the caller's list too.
	 */
	@Override
	public void prepare(Map<String, Object> params) {
		if (params.containsKey("files")) {
			files = (ArrayList<String>) params.get("files");
		}
	}

	@Override
	public void restore() {
		if (files != null) {
			files.clear();
		}
		files = null;
	}

	/**
	 * The files array is skipped when the key is missing or null, and an empty array returns
	 * early. Paths are appended to any existing list, so decoding again without restore duplicates
	 * them. An element without "file" throws and stops the loop.
	 */
	@Override
	public JSONObject decodeFormattedContent(JSONObject formattedContent) {
		try {
			if (!formattedContent.isNull("files")) {
				JSONArray files_json = formattedContent.getJSONArray("files");
				if (files_json == null || files_json.length() <= 0) {
					return null;
				}
				if (files == null) {
					files = new ArrayList<String>();
				}
				int size = files_json.length();
				for (int i = 0; i < size; i++) {
					JSONObject json_temp = files_json.optJSONObject(i);
					files.add( json_temp.getString("file"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		return null;
	}

	@Override
	public Object getParams(String name) {
		// Only the upper-case name FILES returns the list, and prepare reads lower-case files.
		if (name.equals("FILES")) {
			return files;
		}
		return null;
	}

}
