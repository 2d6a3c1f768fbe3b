/*
 * Fetches new notifications from two streams, memo and sys, each with its own since id, and merges
 * them into one list for the Handler. prepareMsg sends both ids. processData checks the "no" code
 * and calls praseNotify once for each stream whose count is positive, memo first and then sys.
 * Both calls append into the same list. A null response, a nonzero code or a JSON error produces
 * arg1 = -1 with no list attached.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.NotificationEntity;
import com.allenex.memoplus.service.MessageProcesser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * notification download
 *
 */

public class NotifyDownloader extends Downloader {
	/**
	 * Both since ids go out as "0" if their setters are never called.
	 */
	private int memo_since_id;
	private int sys_since_id;

	public NotifyDownloader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	public void setMemoSinceId(int memoSinceId) {
		this.memo_since_id = memoSinceId;
	}

	public void setSysSinceId(int sysSinceId) {
		this.sys_since_id = sysSinceId;
	}

	@Override
	void prepareMsg(Map<String, String> param) {
		param.put("memo_since_id", String.valueOf(memo_since_id));
		param.put("sys_since_id", String.valueOf(sys_since_id));
	}

	/**
	 * Sends exactly one message, and what is always NOTIFICATION_RECEIVED. arg1 is 0 with the
	 * merged list in obj, or -1 on failure.
	 */
	@Override
	public void processData(String data) {
		Message msg = new Message();
		try {
			if(data != null){
				JSONObject jsonObject = new JSONObject(data);
				int retCode = jsonObject.getInt("no");
				// The list is created before the code check, so a success with both counts at zero
				// still delivers an empty list rather than null.
				ArrayList<NotificationEntity> notifyArray = new ArrayList<NotificationEntity>();
				if(retCode == 0){
					JSONObject listJsonObject = jsonObject.getJSONObject("data");
					int memo_num = listJsonObject.getInt("memo_num");
					int sys_num = listJsonObject.getInt("sys_num");
					// The counts decide which arrays are read. With memo_num 0 the memo key may be
					// absent. With memo_num 3 and no memo array, getJSONArray throws and the whole
					// result fails.
					if(memo_num > 0){
						JSONArray memoListJsonArray = listJsonObject.getJSONArray("memo");
						praseNotify(notifyArray, memoListJsonArray);
					}
					if(sys_num > 0){
						JSONArray sysListJsonArray = listJsonObject.getJSONArray("sys");
						praseNotify(notifyArray, sysListJsonArray);
					}
					msg.arg1 = 0;
					msg.obj = notifyArray;
					msg.what = MessageProcesser.NOTIFICATION_RECEIVED;
				} else {
					msg.arg1 = -1;
					msg.what = MessageProcesser.NOTIFICATION_RECEIVED;
				}
			}else{
				msg.arg1 = -1;
				msg.what = MessageProcesser.NOTIFICATION_RECEIVED;
			}
		} catch (JSONException e) {
			jsonExeptoin(12);
			e.printStackTrace();
			msg.arg1 = -1;
			msg.what = MessageProcesser.NOTIFICATION_RECEIVED;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Appends one entity to notifyArray for each element, in array order. A missing required key
	 * throws out to processData, which then sends the failure without the partly filled list.
	 */
	public void praseNotify(List<NotificationEntity> notifyArray, JSONArray listJsonArray) throws JSONException {
		JSONObject notifyJsonObject = null;
		for (int i = 0; i < listJsonArray.length(); i++) {
			NotificationEntity notifyInfo = new NotificationEntity();
			notifyJsonObject = (JSONObject) listJsonArray.opt(i);
			notifyInfo = new NotificationEntity();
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
			// creater and receiver are optional and are assigned directly to the entity's fields.
			if (notifyJsonObject.has("creater")) {
				notifyInfo.creater = notifyJsonObject.getString("creater");
			}
			if (notifyJsonObject.has("receiver")) {
				notifyInfo.receiver = notifyJsonObject.getString("receiver");
			}
			// utime is read last, so it overrides user_time when both keys exist.
			if(notifyJsonObject.has("utime")){
				notifyInfo.setTime(AppUtils.getDate(notifyJsonObject
						.getString("utime")));
			}
			
			// Type 1 notifications that carry a creater get a fixed note naming that creator
			// appended after a blank line. For example, "Buy milk" becomes "Buy milk\n\n" followed
			// by the note.
			if(1 == notifyInfo.type && notifyInfo.creater != null){
				String strContent = notifyInfo.content;
				String strDesc = "（这是"+notifyInfo.creater+"给您建立的提醒任务，您也可以通过M+他人来提醒好友哦。）";
				notifyInfo.content = strContent+"\n\n"+strDesc;
			}
			notifyArray.add(notifyInfo);
		}
	}
}
