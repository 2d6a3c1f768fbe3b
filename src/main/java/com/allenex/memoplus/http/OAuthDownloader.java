/*
 * Downloads the platform accounts bound to the current user and passes them to the Handler. No
 * request parameters are added. processData turns each element of data.list into an AccountEntity
 * and sends arg1 = 0 with the list in obj. A null response, "TIME_OUT", a nonzero "no" or a JSON
 * error sends arg1 = -1 instead. what stays at 0.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.entity.data.AccountEntity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取已登陆的OAuth2.0的平台信息
 * 
 *
 */
public class OAuthDownloader extends Downloader {

	public OAuthDownloader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	@Override
	void prepareMsg(Map<String, String> param) {
	}

	@Override
	public void processData(String data) {
		Message msg = new Message();
		try {
			if (data != null && !data.equals("TIME_OUT")) {
				JSONObject jsonObject = new JSONObject(data);
				int retCode = jsonObject.getInt("no");
				if (retCode == 0) {
					JSONObject listJsonObject = jsonObject.getJSONObject("data");
					JSONArray listJsonArray = listJsonObject.getJSONArray("list");
					JSONObject accountJsonObject = null;
					ArrayList<AccountEntity> accountArray = new ArrayList<AccountEntity>();
					for (int i = 0; i < listJsonArray.length(); i++) {
						accountJsonObject = listJsonArray.optJSONObject(i);
						AccountEntity accountInfo = new AccountEntity();
						// The id is the element's position in the response, not a server value:
						// the third entry gets id 2.
						accountInfo.setId(i);
						accountInfo.setChannelId(accountJsonObject.getInt("plat_type"));
						accountInfo.setUid(accountJsonObject.getString("uid"));
						accountArray.add(accountInfo);
					}
					msg.arg1 = 0;
					msg.obj = accountArray;
				} else {
					msg.arg1 = -1;
				}
			} else {
				msg.arg1 = -1;
			}
		} catch (JSONException e) {
			jsonExeptoin(14);
			e.printStackTrace();
			msg.arg1 = -1;
		}
		handler.sendMessage(msg);
	}

}
