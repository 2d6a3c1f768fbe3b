/*
 * Abstract uploader that sends a log text together with device model, SDK level, OS release and
 * app version. No handler is passed to the superclass, and subclasses supply processMsg.
 */
package com.allenex.memoplus.http;

import android.os.Build;

import java.util.Map;

public abstract class LogUploader extends Uploader {

	private String logContent;
	
	private String memoVersion;
	
	public LogUploader(String url, String logContent, String memoVersion) {
		super(null, url);
		this.logContent = logContent;
		this.memoVersion = memoVersion;
	}

	@Override
	void prepareData(Map<String, String> params, Form[] files) {
		params.put("phone_style", Build.MODEL);
		// Build.VERSION.SDK is the API level as a string.
		params.put("sdk_no", Build.VERSION.SDK);
		params.put("phone_version", Build.VERSION.RELEASE);
		params.put("log_content", logContent);
		params.put("memo_version", memoVersion);
	}
}
