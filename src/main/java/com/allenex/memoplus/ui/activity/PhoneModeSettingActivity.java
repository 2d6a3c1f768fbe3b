/*
 * Shows a dialog-style screen for choosing the call and notification ringtones, their levels and a
 * vibrate flag, then returns the choices to the caller as result extras. onCreate reads the level
 * limits from the launching intent and the current default ringtones from RingtoneManager. The
 * picker buttons start the system ringtone picker, and onActivityResult writes the picked URI,
 * path and name into the shared fields. While a seek bar is dragged, the selected ringtone loops
 * on the music stream at a volume scaled from the bar. onDestroy puts back the music volume saved
 * in onCreate.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;

import java.io.IOException;

public class PhoneModeSettingActivity extends SuperActivity {
	private final int REQUESTCODE_CALLRINGTONE = 100; // 来电铃声request code
	private final int REQUESTCODE_NOTIFYRINGTONE = 101; // 提醒铃声request code
	private Button callRingtoneBtn, notifyRingtoneBtn;
	/**
	 * Preview player shared by both seek bars: it is created when a drag starts and released and
	 * set to null when the drag ends, so it is null between drags.
	 */
	private MediaPlayer player;
	private AudioManager am;
	/**
	 * Music stream volume read in onCreate before any preview changes it, and written back in
	 * onDestroy.
	 */
	private int SYSTEMTREAMMUSIC;
	private SeekBar callSeekBar, notifySeekBar;
	private TextView callLevelTv, notifyLevelTv;
	private CheckBox viberateChk;
	private Button confirmBtn, cancelBtn;
	private int maxRingLevel, curRingLevel;
	private String callRingtoneName;
	private Uri callUri;
	/**
	 * Holds a URI string, or the "NO_SOUND" marker when the ringtone is silent; it is sent back on
	 * confirm.
	 */
	private String callRingtonePath;
	private int maxNotifyLevel, curNotifyLevel;
	private String notifyRingtoneName;
	private Uri notifyUri;
	/**
	 * Largest music stream volume, used to turn a seek bar level into a stream volume.
	 */
	private int max;
	private String notifyRingtonePath;

	@Override
	public void onAttachedToWindow() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// 调整dialog背景大小
		attrs.x = 0;
		// Moves the window down by half the display height and stretches it to full width, so the
		// dialog sits in the lower part of the screen.
		attrs.y = this.getWindow().getWindowManager().getDefaultDisplay().getHeight() / 2;
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.onWindowAttributesChanged(attrs);
		super.onAttachedToWindow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_mode_setting);
		// 从intent中取到数据
		Bundle bundle = this.getIntent().getExtras();
		// getInt returns 0 for a missing key, so a missing max level gives a seek bar whose range
		// is 0.
		maxRingLevel = bundle.getInt("MAX_RING_LEVEL");
		curRingLevel = bundle.getInt("CUR_RING_LEVEL");
		maxNotifyLevel = bundle.getInt("MAX_NOTIFY_LEVEL");
		curNotifyLevel = bundle.getInt("CUR_NOTIFY_LEVEL");
		// 初始化来电铃声
		callUri = RingtoneManager.getActualDefaultRingtoneUri(PhoneModeSettingActivity.this, RingtoneManager.TYPE_RINGTONE);
		// A null default URI means the ringtone is silent, so the button shows the silent label
		// and the path becomes the "NO_SOUND" marker.
		if (callUri != null) {
			callRingtonePath = callUri.toString();
			callRingtoneName = AppUtils.getMediaNameFromURI(PhoneModeSettingActivity.this, callUri);
		} else {
			callRingtoneName = "静音";
			callRingtonePath = "NO_SOUND";
		}
		// 初始化提醒铃声
		notifyUri = RingtoneManager.getActualDefaultRingtoneUri(PhoneModeSettingActivity.this, RingtoneManager.TYPE_NOTIFICATION);
		if (notifyUri != null) {
			notifyRingtonePath = notifyUri.toString();
			notifyRingtoneName = AppUtils.getMediaNameFromURI(PhoneModeSettingActivity.this, notifyUri);
		} else {
			notifyRingtoneName = "静音";
			notifyRingtonePath = "NO_SOUND";
		}
		// 获取系统音频管理对象
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SYSTEMTREAMMUSIC = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// 初始化来电铃声Btn
		callRingtoneBtn = (Button) findViewById(R.id.callRingtoneBtn);
		callRingtoneBtn.setText(callRingtoneName);
		viberateChk = (CheckBox) findViewById(R.id.viberateChk);
		callRingtoneBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 调用系统铃声挑选器
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择来电铃声");
				// The current selection is passed as the existing URI so the picker can mark it.
				if (callRingtonePath != null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(callRingtonePath));
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
				}
				startActivityForResult(intent, REQUESTCODE_CALLRINGTONE);
			}
		});
		// 初始化提醒铃声Btn
		notifyRingtoneBtn = (Button) findViewById(R.id.notifyRingtoneBtn);
		notifyRingtoneBtn.setText(notifyRingtoneName);
		notifyRingtoneBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 注意：此处设置类型为系统通知
				// 调用系统铃声挑选器
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择提醒铃声");
				if (notifyRingtonePath != null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notifyRingtonePath));
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
				}
				startActivityForResult(intent, REQUESTCODE_NOTIFYRINGTONE);
			}
		});
		// 初始化来电铃声和提醒铃声滑动条
		callLevelTv = (TextView) findViewById(R.id.callLevelTv);
		notifyLevelTv = (TextView) findViewById(R.id.notifyLevelTv);
		callSeekBar = (SeekBar) findViewById(R.id.callSeekBar);
		callSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (player != null) {
					if (player.isPlaying()) {
						player.stop();
					}
					player.release();
					player = null;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// A silent selection has no URI, so dragging the bar plays nothing.
				if (callUri != null) {
					player = new MediaPlayer();
					try {
						if (player.isPlaying()) {
							player.stop();
						}
						player.setDataSource(PhoneModeSettingActivity.this, callUri);
						// Looping keeps the sound going for the whole drag until
						// onStopTrackingTouch stops and releases it.
						player.setLooping(true);
						player.prepare();
						player.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (player != null && player.isPlaying()) {
					// The level is scaled to the music stream range with integer division, for
					// example max 15, maxRingLevel 7 and progress 3 give 45 / 7 = 6. The volume
					// only changes while a preview is playing.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, max * progress / maxRingLevel, AudioManager.FLAG_ALLOW_RINGER_MODES);
				}
				callLevelTv.setText("来电铃声音量:" + progress + "/" + maxRingLevel);
			}
		});
		// The listener is attached before the range and progress are set, so when setProgress
		// changes the value, onProgressChanged fills in the label. The player is null at that
		// point, so the volume is left as it is.
		callSeekBar.setMax(maxRingLevel);
		callSeekBar.setProgress(curRingLevel);
		notifySeekBar = (SeekBar) findViewById(R.id.notifySeekBar);
		notifySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (player != null) {
					if (player.isPlaying()) {
						player.stop();
					}
					player.release();
					player = null;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (notifyUri != null) {
					player = new MediaPlayer();
					try {
						if (player.isPlaying()) {
							player.stop();
						}
						player.setDataSource(PhoneModeSettingActivity.this, notifyUri);
						player.setLooping(true);
						player.prepare();
						player.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Checking maxNotifyLevel > 0 keeps the scaling below from dividing by zero.
				if (player != null && player.isPlaying() && maxNotifyLevel > 0) {
					am.setStreamVolume(AudioManager.STREAM_MUSIC, max * progress / maxNotifyLevel, AudioManager.FLAG_ALLOW_RINGER_MODES);
				}
				notifyLevelTv.setText("提醒铃声音量:" + progress + "/" + maxNotifyLevel);
			}
		});
		notifySeekBar.setMax(maxNotifyLevel);
		notifySeekBar.setProgress(curNotifyLevel);
		// 初始化确定和取消btn
		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Paths and names are set in onCreate and onActivityResult, and each one is added
				// only when it is non-null.
				if (callRingtonePath != null) {
					bundle.putString("CALL_RING_PATH", callRingtonePath);
				}
				if (notifyRingtonePath != null) {
					bundle.putString("NOTIFY_RING_PATH", notifyRingtonePath);
				}
				if (callRingtoneName != null) {
					bundle.putString("CALL_RING_NAME", callRingtoneName);
				}
				if (notifyRingtoneName != null) {
					bundle.putString("NOTIFY_RING_NAME", notifyRingtoneName);
				}
				// The levels are read from the seek bars, so the returned values are whatever the
				// user left on them, within 0 to the max from the intent.
				bundle.putInt("CALL_RING_LEVEL", callSeekBar.getProgress());
				bundle.putInt("NOTIFY_RING_LEVEL", notifySeekBar.getProgress());
				bundle.putBoolean("VIBERATE", viberateChk.isChecked());
				intent.putExtras(bundle);
				// Cancel calls finish without setResult, so the caller then gets RESULT_CANCELED
				// and no extras.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String ringtonePath;
		String ringtoneName;
		// A null intent comes back when the picker is left without a choice, and the current
		// selection stays as it is.
		if (data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI means the user chose silence, so the same "NO_SOUND" marker and
			// silent label as in onCreate are used.
			if (uri != null) {
				ringtonePath = uri.toString();
				ringtoneName = AppUtils.getMediaNameFromURI(this, uri);
			} else {
				ringtonePath = "NO_SOUND";
				ringtoneName = "静音";
			}
			// Any request code other than the call one is treated as the notification picker.
			if (REQUESTCODE_CALLRINGTONE == requestCode) {
				// Updating the URI makes the next preview play the new choice. A null URI
				// (silence) turns previews off for this ringtone.
				callUri = uri;
				callRingtoneName = ringtoneName;
				callRingtoneBtn.setText(callRingtoneName);
				callRingtonePath = ringtonePath;
			} else {
				notifyUri = uri;
				notifyRingtoneName = ringtoneName;
				notifyRingtoneBtn.setText(notifyRingtoneName);
				notifyRingtonePath = ringtonePath;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Writes back the volume saved in onCreate, which undoes the volume changes made during
		// previews.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, SYSTEMTREAMMUSIC, AudioManager.FLAG_ALLOW_RINGER_MODES);
		super.onDestroy();
	}

}
