package com.allenex.memoplus.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;

import com.allenex.memoplus.entity.data.RecordEntity;

import java.io.IOException;

/**
 * Records audio (3gp) to the path of the "recordentity" extra until stopped. The notifications and
 * the stop alarm are RecordBroadcastReceiver's.
 */
public class RecordService extends Service {
	private MediaRecorder recorder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RecordEntity record = (RecordEntity) intent.getSerializableExtra("recordentity");
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(record.path);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
		// A recording is not resumed after the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
		}
	}
}
