/*
 * A dialog for a notification's voice note. One button toggles recording into a new 3gp file in
 * the app's files directory, and another plays back the current file. Delete removes the file and
 * reports null. Confirm reports the current file and the ring checkbox. Every exit path first
 * calls stopRecording, which promotes a finished recording to the current file. The listener is
 * required from construction.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allenex.memoplus.R;

import java.io.File;

/**
 * Records a voice note for a notification, plays it back or deletes it. Confirm hands the
 * recording (or null) to the listener with whether it also serves as the ring; delete hands null.
 */
public class NotificationRecordDialog extends BaseDialog {

	/**
	 * The recording currently chosen, which is shown, played and reported. It starts as the file
	 * passed in and may be null.
	 */
	private File file;
	/**
	 * The file being written by the active recorder. It replaces file only after a successful
	 * stop.
	 */
	private File recording;
	private MediaRecorder recorder;
	private OnSetRingListener listener;
	private TextView fileNameTv;

	public interface OnSetRingListener {
		public void onSetRingListener(File file, boolean isUsedRing);
	}

	public NotificationRecordDialog(Context context, File file, OnSetRingListener listener) {
		super(context);
		this.file = file;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_record_dialog);
		fileNameTv = (TextView) findViewById(R.id.file_name);
		fileNameTv.setText(file == null ? "未录音" : file.getName());
		final Button recordBtn = (Button) findViewById(R.id.notification_record);
		recordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					// The file name is made unique by the current time in milliseconds.
					recording = new File(getContext().getFilesDir(), "record_" + System.currentTimeMillis() + ".3gp");
					try {
						recorder = new MediaRecorder();
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						recorder.setOutputFile(recording.getAbsolutePath());
						recorder.prepare();
						recorder.start();
						recordBtn.setText("停止");
					} catch (Exception e) {
						e.printStackTrace();
						recorder = null;
					}
				} else {
					stopRecording();
					recordBtn.setText("录音");
				}
			}
		});
		findViewById(R.id.notification_listener).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (file != null) {
					// create returns null if the file cannot be played, so nothing happens in that
					// case. A started player releases itself when playback completes.
					MediaPlayer player = MediaPlayer.create(getContext(), android.net.Uri.fromFile(file));
					if (player != null) {
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						player.start();
					}
				}
			}
		});
		findViewById(R.id.notification_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping first turns any recording in progress into file, so that file is also
				// deleted below.
				stopRecording();
				if (file != null) {
					file.delete();
				}
				dismiss();
				listener.onSetRingListener(null, false);
			}
		});
		findViewById(R.id.notification_set_ring).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An active recording is finished before reporting, so the listener receives the
				// newest file.
				stopRecording();
				dismiss();
				listener.onSetRingListener(file, ((CheckBox) findViewById(R.id.check)).isChecked());
			}
		});
	}

	@Override
	protected void onStop() {
		// Closing the dialog any other way still stops and keeps an active recording.
		stopRecording();
		super.onStop();
	}

	private void stopRecording() {
		if (recorder != null) {
			try {
				// stop() throws a RuntimeException when nothing usable was captured, for example
				// when stopped right after starting. In that case the partial file is deleted and
				// file keeps its previous value.
				recorder.stop();
				file = recording;
				fileNameTv.setText(file.getName());
			} catch (RuntimeException e) {
				e.printStackTrace();
				recording.delete();
			}
			// The recorder is released and cleared on both paths, so the next record tap starts
			// over.
			recorder.release();
			recorder = null;
		}
	}
}
