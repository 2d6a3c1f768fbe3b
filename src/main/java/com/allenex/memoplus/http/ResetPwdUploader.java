/*
 * Changes the user's password. prepareData sends the old and new passwords, and processMsg reports
 * the result to the Handler through arg1 alone, leaving what at 0. arg1 is 0 on success or the
 * server's code when "no" is nonzero. A null response, "TIME_OUT" or unparsable data gives -1.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * user modify password
 * 
 */

public class ResetPwdUploader extends Uploader {
	private String oldPwd;
	private String newPwd;

	public ResetPwdUploader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	public void setOldPwd(String oldPwd) {
		this.oldPwd = oldPwd;
	}

	public void setNewPwd(String newPwd) {
		this.newPwd = newPwd;
	}

	@Override
	void prepareData(Map<String, String> param,
			com.allenex.memoplus.http.Uploader.Form[] forms) {
		param.put("pw", this.oldPwd);
		param.put("new", this.newPwd);
	}

	@Override
	public void processMsg(String msg) {
		Message message = new Message();
		if("TIME_OUT".equals(msg) || msg == null){
			message.arg1 = -1;
			handler.sendMessage(message);
			return;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(msg);
			int code = obj.getInt("no");
			// Only "no" is checked; anything else in the response body is ignored.
			if (code != 0) {
				message.arg1 = code;
				handler.sendMessage(message);
				return;
			}
		} catch (JSONException e) {
			jsonExeptoin(16);
			e.printStackTrace();
			message.arg1 = -1;
			handler.sendMessage(message);
			return;
		}
		message.arg1 = 0;
		handler.sendMessage(message);
	}
}
