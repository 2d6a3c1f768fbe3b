/*
 * Builds the request parameters for deleting notifications on the server. The caller sets
 * operation and range, plus the entity list when the operation is DELETE, before prepareData runs.
 * For DELETE the list becomes a JSON array of id/type objects; for any other operation list is
 * sent as an empty string. The response is ignored.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import com.allenex.memoplus.entity.data.NotificationEntity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * notify delete
 *
 */

public class NotifyDeleteUploader extends Uploader {
	private List<NotificationEntity> deleteList;
	private int operation;
	private int range;
	public static final int DELETE_ALL = 0;
	public static final int DELETE = 1;

	public NotifyDeleteUploader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	public void setDeleteId(List<NotificationEntity> deleteList) {
		this.deleteList = deleteList;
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
		if (DELETE == operation) {
			JSONArray jsonArray = new JSONArray();
			// deleteList must be set when the operation is DELETE, or size() throws.
			for (int i = 0; i < deleteList.size(); i++) {
				jsonObject = new JSONObject();
				try {
					// An entity with serverId 0 still adds an empty object, so the array length
					// always equals deleteList.size().
					if (deleteList.get(i).serverId != 0) {
						jsonObject.put("id", deleteList.get(i).serverId);
						jsonObject.put("type", deleteList.get(i).type);
					}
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
