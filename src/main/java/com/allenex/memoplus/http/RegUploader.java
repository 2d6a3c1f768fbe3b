/*
 * Registers a new account. prepareData sends the user name as both email and nick, along with the
 * password, the recommender and a fixed channel. processMsg reports the outcome to the Handler
 * with what = 0. arg1 is 0 on success, with limit_id in obj, or the server's code when "no" is
 * nonzero. A null response, "TIME_OUT" or unparsable data gives -1.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * user reg
 *
 */

public class RegUploader extends Uploader {
	private String userName;
	private String password;
	private String recommander;

	public RegUploader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setInvitation(String invitation) {
	}

	public void setRecommander(String recommander) {
		this.recommander = recommander;
	}

	@Override
	void prepareData(Map<String, String> param,
			com.allenex.memoplus.http.Uploader.Form[] forms) {
		param.put("recommender", recommander);
		param.put("email", userName);
		param.put("pw", password);
		param.put("nick", userName);
		param.put("channel", "AppChina");
	}

	@Override
	public void processMsg(String msg) {
		Message message = new Message();
		if(null == msg || "TIME_OUT".equals(msg)){
			message.arg1 = -1;
			message.what = 0;
			handler.sendMessage(message);
			return;
		}
		try {
			JSONObject obj = new JSONObject(msg);
			int code = obj.getInt("no");
			// A nonzero server code is passed through unchanged in arg1, and obj is left empty.
			if (code != 0) {
				message.arg1 = code;
				message.what = 0;
				handler.sendMessage(message);
				return;
			}
			// Success also requires data.limit_id. If it is missing, a JSONException is thrown and
			// arg1 becomes -1.
			String limitID = obj.getJSONObject("data").getString("limit_id");
			message.arg1 = 0;
			message.obj = limitID;
			message.what = 0;
		} catch (JSONException e) {
			jsonExeptoin(15);
			e.printStackTrace();
			message.arg1 = -1;
			message.what = 0;
			handler.sendMessage(message);
			return;
		}
		handler.sendMessage(message);
	}

}
