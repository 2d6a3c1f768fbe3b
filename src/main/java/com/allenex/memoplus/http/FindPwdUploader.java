/*
 * Sends the user name as "email" and reports the outcome only in msg.arg1.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdUploader extends Uploader {

	private String userName;

	public FindPwdUploader(Handler handler, String url) {
		super(handler, url);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	void prepareData(Map<String, String> postParameters, Form[] files) {
		postParameters.put("email", userName);
	}

	@Override
	public void processMsg(String responseData) {
		// arg1 has three meanings: -1 for no usable reply or malformed JSON, the server's own
		// nonzero "no" passed through, and 0 for success.
		int stateNo = 1;
		Message msg = new Message();
		if (null == responseData || responseData.equals("")
				|| "TIME_OUT".equals(responseData)) {
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(responseData);
				stateNo = jsonObject.getInt("no");
				if (0 != stateNo) {
					// For example, {"no":3} yields arg1 3, so the handler can tell the server's
					// codes apart.
					msg.arg1 = stateNo;
					handler.sendMessage(msg);
					return;
				}
			} catch (JSONException e) {
                // Code 7 marks this uploader in the shared JSON error log.
                this.jsonExeptoin(7);
				e.printStackTrace();
				msg.arg1 = -1;
				handler.sendMessage(msg);
				return;
			}
			msg.arg1 = 0;
			handler.sendMessage(msg);
		}
	}
}
