/*
 * Abstract base that passes a null handler and adds no request parameters of its own.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class OAuthDeleteUploader extends Uploader {

	public OAuthDeleteUploader(String serverURL) {
		super(null, serverURL);
	}

	@Override
	void prepareData(Map<String, String> param,
			com.allenex.memoplus.http.Uploader.Form[] forms) {
	}
}
