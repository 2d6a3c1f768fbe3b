/*
 * Uploader subclass that adds no parameters of its own and does nothing with the response.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import java.util.Map;

public class FireLogUploader extends Uploader {

	public FireLogUploader(Handler handler, String url) {
		super(handler, url);
	}

	@Override
	public void processMsg(String responseData) {

	}

	@Override
	void prepareData(Map<String, String> postParameters, Form[] files) {

	}
}
