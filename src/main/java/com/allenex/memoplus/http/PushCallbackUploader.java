/*
 * Reports the push type and last time back to the server. The caller sets both values before
 * prepareData runs, and the response is ignored.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import java.util.Map;

/**
 * push callback upload
 *
 */

public class PushCallbackUploader extends Uploader {
	private String type;
	/**
	 * If setLastTime is never called, last_time is sent as "0".
	 */
	private long lastTime;
	public PushCallbackUploader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	public void setLastTime(long lastTime){
		this.lastTime = lastTime;
	}

	public void setType(String type){
		this.type = type;
	}

	@Override
	void prepareData(Map<String, String> param,
			com.allenex.memoplus.http.Uploader.Form[] forms) {
		param.put("type", type);
		param.put("last_time", String.valueOf(lastTime));
	}

	@Override
	public void processMsg(String msg) {
	}
}
