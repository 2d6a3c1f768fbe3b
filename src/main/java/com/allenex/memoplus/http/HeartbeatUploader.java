/*
 * Sends a request with no parameters of its own and reads an interval and an event list from the
 * reply. On success it posts a Bundle with "interval" (int) and "event" (String) and leaves what
 * and arg1 at 0.
 */
package com.allenex.memoplus.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatUploader extends Uploader {

	public HeartbeatUploader(Handler handler, String url) {
		super(handler, url);
	}

	@Override
	void prepareData(Map<String, String> postParameters, Form[] files) {
	}

	@Override
	public void processMsg(String responseData) {
		int interval;
		String eventList;
		int stateNo = 1;
		Message msg = new Message();
		// Failure is signalled in two ways. When no reply arrived, what is 1. When the server
		// refuses or the JSON is malformed, arg1 is 1 while what stays 0. Handlers therefore need
		// to check both fields.
		if (null == responseData || "TIME_OUT".equals(responseData)) {
			msg.what = 1;
			handler.sendMessage(msg);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(responseData);
				stateNo = jsonObject.getInt("no");
				if (0 != stateNo) {
					msg.arg1 = 1;
					handler.sendMessage(msg);
					return;
				} else {
					jsonObject = jsonObject.getJSONObject("data");
					interval = jsonObject.getInt("interval");
					// event_list is kept as JSON text only when it is an object. Any other value,
					// such as an array or JSON null, gives an empty string, while a missing key
					// throws and takes the failure path.
					if (jsonObject.get("event_list") instanceof JSONObject) {
						jsonObject = jsonObject.getJSONObject("event_list");
						eventList = jsonObject.toString();
					} else {
						eventList = new String("");
					}
				}
			} catch (JSONException e) {
				jsonExeptoin(6);
				e.printStackTrace();
				msg.arg1 = 1;
				handler.sendMessage(msg);
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putInt("interval", interval);
			bundle.putString("event", eventList);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
