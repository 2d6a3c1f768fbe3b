/*
 * Sends the content text as fdata for a Renren share. setContent must run before prepareData, and
 * the response is ignored.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import java.util.Map;

/**
 * Renren share
 *
 */

public class RenrenUploader extends Uploader {
	private String content;
	public void setContent(String content){
		this.content = content;
	}
	public RenrenUploader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	@Override
	void prepareData(Map<String, String> param,
			com.allenex.memoplus.http.Uploader.Form[] forms) {
		param.put("fdata", content);
	}

	@Override
	public void processMsg(String msg) {
		
	}

}
