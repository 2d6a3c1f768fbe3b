/*
 * Fetches a page of notifications from the server and passes the parsed list to a Handler. Callers
 * set the since id, count, type and direction through the setters before the request goes out.
 * prepareMsg copies those four values into the request parameters, and processData turns the
 * response into NotificationEntity objects. Each message it sends has arg2 set to 2 and what set
 * to the requested type. arg1 is 0 with the list in obj, or -1 on failure.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.NotificationEntity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * notification download
 *
 */

public class NotificationDownloader extends Downloader {
	/**
	 * Sent as since_id. Like the other int fields, it goes out as "0" if its setter is never
	 * called.
	 */
	private int notificationId;
	private int count;
	private int type;

	/**
	 * Sent unchanged as the dir parameter.
	 */
	private int dir;
	public static final int TASK = 0;
    public static final int DOWN = 1;
    public static final int SYS = 2;
    public static final int ALL = 5;

	public static final int UP = 0;

	public NotificationDownloader(Handler handler, String serverURL) {
		super(handler, serverURL);

	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}


	@Override
	void prepareMsg(Map<String, String> param) {
		param.put("since_id", String.valueOf(notificationId));
		param.put("count", String.valueOf(count));
		param.put("type", String.valueOf(type));
		param.put("dir", String.valueOf(dir));
	}

	@Override
	public void processData(String data) {
		Message msg = new Message();
		try {
			// Null data, empty data and the "TIME_OUT" marker are all treated as failures without
			// any parsing.
			if(data!=null&&data.equals("")==false&&data.equals("TIME_OUT")==false){
				JSONObject jsonObject = new JSONObject(data);
				// A missing "no" key throws JSONException, so it takes the catch path and reports
				// arg1 = -1.
				int retCode = jsonObject.getInt("no");
				if(retCode==0){
					JSONObject listJsonObject = jsonObject.getJSONObject("data");
					JSONArray listJsonArray = listJsonObject.getJSONArray("list");
					JSONObject notifyJsonObject = null;
					ArrayList<NotificationEntity> notifyArray = 
							new ArrayList<NotificationEntity>();
					for (int i = 0; i < listJsonArray.length(); i++) {
						notifyJsonObject = listJsonArray.optJSONObject(i);
						NotificationEntity notifyInfo = new NotificationEntity();
						// The keys id, content, title, type, received_type and status are
						// required. If any is missing, the whole batch fails, not just this entry.
						notifyInfo.setServerId(notifyJsonObject.getInt("id"));
						notifyInfo.setContent(notifyJsonObject.getString("content"));
						notifyInfo.setSubject(notifyJsonObject.getString("title"));
						notifyInfo.setType(notifyJsonObject.getInt("type"));
						notifyInfo.setReceivedType(notifyJsonObject.getInt("received_type"));
						notifyInfo.setStatus(notifyJsonObject.getInt("status"));
						if (notifyJsonObject.has("image")) {
							notifyInfo.setImg(notifyJsonObject
									.getString("image"));
						}
						if (notifyJsonObject.has("audio")) {
							notifyInfo.setAudio(notifyJsonObject
									.getString("audio"));
						}
						if (notifyJsonObject.has("audioname")) {
							notifyInfo.setAudioname(notifyJsonObject
									.getString("audioname"));
						}
						if (notifyJsonObject.has("ring")) {
							notifyInfo.setRing(notifyJsonObject
									.getString("ring"));
						}
						if (notifyJsonObject.has("ringname")) {
							notifyInfo.setRingname(notifyJsonObject
									.getString("ringname"));
						}
						if (notifyJsonObject.has("url")) {
							notifyInfo.setUrl(notifyJsonObject
									.getString("url"));
						}
						if (notifyJsonObject.has("user_time")) {
							notifyInfo.setTime(notifyJsonObject
									.getLong("user_time"));
						}
						// utime is read after user_time, so it wins when both are present.
						if(notifyJsonObject.has("utime")){
							notifyInfo.setTime(AppUtils.getDate(notifyJsonObject
									.getString("utime")));
						}
						notifyArray.add(notifyInfo);
					}
					// On success obj holds the list, which is empty when the list array is empty.
					msg.obj = notifyArray;
					msg.arg1 = 0;
					msg.arg2 = 2;
					msg.what = type;
				} else {
					msg.arg1 = -1;
					msg.arg2 = 2;
					msg.what = type;
				}
			}else{
				msg.arg1 = -1;
				msg.arg2 = 2;
				msg.what = type;
			}
		} catch (JSONException e) {
			jsonExeptoin(10);
			e.printStackTrace();
			msg.arg1 = -1;
			msg.arg2 = 2;
			msg.what = type;
		}
		handler.sendMessage(msg);
	}
}
