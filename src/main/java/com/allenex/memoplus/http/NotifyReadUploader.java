/*
 * Builds the request parameters for marking notifications as read on the server. For READ, the
 * caller supplies two parallel lists of ids and types, which are paired index by index into a JSON
 * array of id/type objects. For any other operation, list is sent as an empty string. The
 * operation and range values are sent as numbers, and the response is ignored.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * notify read
 *
 */

public class NotifyReadUploader extends Uploader {
	private List<Integer> readList;
	private List<Integer> readTypeList;
	private int operation;
	private int range;
	public static final int READ_ALL = 0;
	public static final int READ = 1;

	public NotifyReadUploader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	public void setReadId(List<Integer> readList, List<Integer> readTypeList) {
		this.readList = readList;
		this.readTypeList = readTypeList;
	}

	public void setType(int operation) {
		this.operation = operation;
	}

	public void setRange(int range) {
		this.range = range;
	}

	@Override
	void prepareData(Map<String, String> param,
			com.allenex.memoplus.http.Uploader.Form[] forms) {
		param.put("operation", String.valueOf(operation));
		JSONObject jsonObject;
		if (READ == operation) {
			JSONArray jsonArray = new JSONArray();
			// The loop stops at the shorter list. For example, ids [5, 6, 7] with types [1, 2]
			// produce two entries, and id 7 is dropped.
			for (int i = 0; i < readList.size() && i < readTypeList.size(); i++) {
				jsonObject = new JSONObject();
				try {
					jsonObject.put("id", readList.get(i));
					jsonObject.put("type", readTypeList.get(i));
				} catch (JSONException e) {
					jsonExeptoin(0);
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
			}
			param.put("list", jsonArray.toString());
		} else {
			param.put("list", "");
		}
		param.put("range", String.valueOf(range));
	}

	@Override
	public void processMsg(String msg) {
		
	}

}
