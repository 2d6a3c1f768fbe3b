/*
 * Reports a mission as completed by sending its id as "id"; the id is 0 if setMissionId is never
 * called, and the server's reply is ignored.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import java.util.Map;

public class MissionCompleteUploader extends Uploader {

	private int missionId;
	
	public MissionCompleteUploader(Handler handler, String url) {
		super(handler, url);
	}

	/**
	 * @param missionId the missionId to set
	 */
	public void setMissionId(int missionId) {
		this.missionId = missionId;
	}
	
	@Override
	public void processMsg(String result) {
		
	}

	@Override
	void prepareData(Map<String, String> params, Form[] files) {
		params.put("id", String.valueOf(missionId));
	}

}
