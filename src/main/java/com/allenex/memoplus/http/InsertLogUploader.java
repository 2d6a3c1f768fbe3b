/*
 * Sends a log record tied to a task. Callers fill the public fields before the upload, and
 * prepareData copies them into request parameters. The server's reply is ignored.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import com.allenex.memoplus.common.AppUtils;

import java.util.Map;

public class InsertLogUploader extends Uploader {
	public int taskId;
	public int action;
	public String trid;
	public String frid;
	public String content;
	
	public InsertLogUploader(Handler handler, String url) {
		super(handler, url);
	}

	@Override
	public void processMsg(String result) {

	}

	@Override
	void prepareData(Map<String, String> params, Form[] files) {
		// The task id and action are always sent, and default to 0 if not set.
		params.put("task_id", String.valueOf(taskId));
		params.put("action", String.valueOf(action));
		if (trid != null) {
			params.put("trid", trid);
		}
		if (frid != null) {
			params.put("frid", frid);
		}
		// The content is sent through AppUtils.toUnicode rather than as raw text.
		params.put("content", AppUtils.toUnicode(content));
	}
}
