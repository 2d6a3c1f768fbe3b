package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.service.MessageProcesser;

import java.util.Map;

/**
 * polling download
 *
 */

public class PollingDownloader extends Downloader {
	private long lastDoneTime;
	public PollingDownloader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}
	public void setLastDoneTime(long lastDoneTime){
		this.lastDoneTime = lastDoneTime;
	}
	@Override
	void prepareMsg(Map<String, String> param) {
		param.put("last_done_time", String.valueOf(lastDoneTime));
	}

	@Override
	public void processData(String data) {
		Message msg;
		// A null response sends no message at all. Otherwise what is TASK_RECEIVED, and on success
		// obj carries the raw response string.
		if(data!=null){
			msg = new Message();
			if(data == "TIME_OUT"){
				msg.arg1 = -1;
				msg.what = MessageProcesser.TASK_RECEIVED;
				handler.sendMessage(msg);
			}else{
				msg.arg1 = 0;
				msg.what = MessageProcesser.TASK_RECEIVED;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}
	}

}
