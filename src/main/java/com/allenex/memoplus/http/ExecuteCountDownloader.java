/*
 * Requests a count for one id. On success it posts the count as a Long in msg.obj with arg1 0, and
 * on failure it posts arg1 -1.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteCountDownloader extends Downloader {

	/**
	 * Sent as "id", and stays 0 if setId is not called before download.
	 */
	private int id;
	
	public ExecuteCountDownloader(Handler handler,String url){
		super(handler,url);
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	@Override
	public void processData(String responseData) {
		Message msg = new Message();
		if (responseData != null && !responseData.equals("")
				&& !responseData.equals("TIME_OUT")) {
			try {
				JSONObject jsonObject = new JSONObject(responseData);
				// A nonzero "no" still falls through to the single send after the try, carrying
				// arg1 -1.
				if (0 != jsonObject.getInt("no")) {
					msg.arg1 = -1;
				} else {
					msg.arg1 = 0;
					long result = jsonObject.getJSONObject("data").getLong(
							"num");
					msg.obj = result;
				}
			} catch (JSONException e) {
			    jsonExeptoin(4);
				e.printStackTrace();
				msg.arg1 = -1;
				handler.sendMessage(msg);
				return;
			}
			handler.sendMessage(msg);
		} else {
			msg.arg1 = -1;
			handler.sendMessage(msg);
		}
	}

	@Override
	void prepareMsg(Map<String, String> postParameters) {
		postParameters.put("id", String.valueOf(id));
	}

}
