package com.allenex.memoplus.http;

import android.os.Handler;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * notify create
 *
 */

public class NotifyCreateUploader extends Uploader {
	public long time = 0;
	public String content;
	public String subject;
	public int id;
	/**
	 * Integer.MAX_VALUE marks "not set"; in that case received_type is left out of the JSON.
	 */
	public int receivedType = Integer.MAX_VALUE;
	public String creater;
	public String receiver;

	public NotifyCreateUploader(Handler handler, int id, String serverURL) {
		super(handler, serverURL);
		this.id = id;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public void processMsg(String msg){
		process(msg, id);
	}

	public void process(String msg, int id) {

	}

	public int getClientId() {
		return id;
	}

	@Override
	void prepareData(Map<String, String> param,
			com.allenex.memoplus.http.Uploader.Form[] forms) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("title", subject);
			// content must be set before upload. Newlines become <br> before the JSON is built.
			jsonObject.put("content", content
					.replaceAll("\n", "<br>"));							//replace \n with <br> in content
			jsonObject.put("type", String.valueOf(0));
			if(null != receiver){
				jsonObject.put("receiver", receiver);
			}
			if(null != creater){
				jsonObject.put("creater", creater);
			}
			AppUtils.log(Log.VERBOSE, "TEST", "Received type:"+receivedType);
			if(Integer.MAX_VALUE != receivedType){
				AppUtils.log(Log.VERBOSE, "TEST", "Put received_type:"+receivedType);
				jsonObject.put("received_type", receivedType);
				AppUtils.log(Log.VERBOSE, "TEST", "JSON:"+jsonObject.toString());
			}
			
		} catch (JSONException e) {
			jsonExeptoin(0);
			e.printStackTrace();
		}
		String oriSubject = null;
		String oriContent = null;
		try {
			oriSubject = jsonObject.getString("title");
			oriContent = jsonObject.getString("content");
		} catch (JSONException e) {
			jsonExeptoin(11);
			e.printStackTrace();
			// If title or content cannot be read back, no parameters at all are added.
			return;
		}
		AppUtils.log(Log.VERBOSE, "TEST", "JSON1:"+jsonObject.toString());
		AppUtils.log(Log.VERBOSE, "TEST", "oriContent:"+oriContent);
		content = jsonObject.toString();
		//begin index of content
		String strContent = null;
		int j = -1;
		// Relies on the serialized key order. Example: from content":"abc","type"...
		// indexOf("\"content\":") plus 10 lands on the opening quote of the value. j sits on the quote
		// before the next key, so strContent is "abc", with its trailing comma.
		int k = content.indexOf("\"content\":")+10;
		// org.json keeps the order the keys were put in, so type is the key that follows content.
		j = content.indexOf("\"type\"", k);
		strContent = content.substring(k, j);
		AppUtils.log(Log.VERBOSE, "TEST", "JSON3:"+strContent);
		// The replacement keeps the quotes and the trailing comma that substring cut out.
		content = content.replace(strContent, AppUtils.toUnicode(JSONObject.quote(oriContent))+",");
		// Replaces every occurrence of the quoted subject text, escaped as in the JSON.
		content = content.replace(JSONObject.quote(oriSubject), AppUtils.toUnicode(JSONObject.quote(oriSubject)));
		AppUtils.log(Log.VERBOSE, "TEST", "JSON2:"+content);
		param.put("data", content);
		param.put("client_id", String.valueOf(id));
		param.put("time", String.valueOf(time));
	}
}
