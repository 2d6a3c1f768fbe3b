/*
 * Background thread that posts a log string with the limit id and the OS release, then passes the
 * reply to the subclass's processMsg. upload fills the parameters and starts the thread, and run
 * performs the POST off the calling thread.
 */
package com.allenex.memoplus.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.http.Uploader.Form;

import java.util.HashMap;
import java.util.Map;

public abstract class LogDataUploader extends Thread implements Runnable {

	public Handler handler;
	
	private Map<String, String> params;
	
	private Form[] files;
	
	private String log;
	
	// The url to upload
	public String url;
	
	public LogDataUploader(Handler handler, String url, String log) {
		this.handler = handler;
		params = new HashMap<String, String>();
		// A single null slot, so HttpService.post skips the file parts.
		files = new Form[1];
		this.url = url;
		this.log = log;
	}

	/**
	 * It can only be called once per instance, because Thread.start throws
	 * IllegalThreadStateException on a second call.
	 */
	public final void upload(Context context) {
		params.put("limit_id", AppUtils.getLimitId(context).get() + "");
		params.put("log", log);
		params.put("ver", Build.VERSION.RELEASE);
		start();
	}
	
	@Override
	public void run() {
		// It starts as TIMEOUT so that processMsg still gets a value if post throws; post itself
		// returns null for the failures it catches.
		String result = TIMEOUT;
		try {
			result = HttpService.post(url, params, files);
		} catch (Exception e) {
			
		}
		processMsg(result);
	}

	public abstract void processMsg(String result);
	
	public static final String TIMEOUT = "TIME_OUT";
}
