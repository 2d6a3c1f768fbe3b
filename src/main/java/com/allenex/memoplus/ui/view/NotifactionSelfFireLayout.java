/*
 * Builds the editor for a self-notification reminder. initLayout loads template or saved text,
 * draws each emotion key as an image span, and wires emotion insertion, a ringtone picker and a
 * recording dialog; initParams then restores saved values when the task already has an FNT01 fire.
 * The picker result, the recording callback and initParams all change the shared fields
 * ringTonePath, ringToneName, file, recordPath and recordName, which check() reads to build the
 * parameter map it attaches to the task. initParams relies on the map and views that initLayout
 * sets up, so it must run after them.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.service.EmotionManager;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.InsertTagDialog;
import com.allenex.memoplus.ui.custom.NotificationRecordDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class NotifactionSelfFireLayout extends FireLayout {

	private EditText titleEdt, contentEdt;

	private RadioGroup contentRadioGroup;
	private CheckBox viberateChk, repeatChk;
	private Button ringtoneBtn, recordBtn, insertBtn;
	private View ringLayout;
	/**
	 * Content text with an image span over each emotion key found in it; it is rebuilt after every
	 * insertion from the dialog.
	 */
	private SpannableString fireContent;
	private String recordPath;
	private String recordName;
	private File file;
	/**
	 * Emotion keys found in the starting content, mapped to their EmotionEntity; reused by
	 * initParams and handed to InsertTagDialog.
	 */
	private Map<String, Object> map;
	private EmotionManager manager;
	private InsertTagDialog dialog;
	private String email;
	private String ringTonePath, ringToneName;
	private boolean useTemplate;
	/**
	 * Sent with the picker intent; onActivityResult here does not compare it.
	 */
	final private int REQUESTCODE_RINGTONE = 200;

	public NotifactionSelfFireLayout(Context context) {
		super(context);
	}

	public NotifactionSelfFireLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	void initLayout() {

		titleEdt = (EditText) findViewById(R.id.titleEdt);
		titleEdt.setTag(titleEdt.getHint());
		titleEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());

		contentEdt = (EditText) findViewById(R.id.contentEdt);
		contentEdt.setTag(contentEdt.getHint());
		contentEdt
				.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		// Caps the content at 5000 characters.
		contentEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5000) });

		// Stored text marks line breaks as <br>, so they become newlines for editing and check()
		// turns them back.
		if (templateContent != null) {
			fireContent = new SpannableString(templateContent.replaceAll(
					"<br>", "\n"));
		} else {

			fireContent = new SpannableString("");
		}

		insertBtn = (Button) findViewById(R.id.insertBtn);

		manager = EmotionManager.getEmotionManager(fireActivity);

		// Only emotions present in the starting text are looked up, and whether any are found
		// decides if the insert button is shown.
		map = manager.getAllEmotions(fireContent.toString());

		if (map != null && map.size() != 0) {
			Set<Entry<String, Object>> entrySet = map.entrySet();
			for (Entry<String, Object> entry : entrySet) {
				String key = entry.getKey();
				EmotionEntity value = (EmotionEntity) entry.getValue();
				String text = fireContent.toString();
				int start = 0;
				// Finds every occurrence of the key and resumes after each match, so overlaps are
				// skipped; key "[a]" in "[a]x[a]" gets spans 0–3 and 4–7.
				while (-1 != start) {
					start = text.indexOf(key, start);
					if (-1 == start)
						break;
					int end = start + key.length();
					fireContent.setSpan(value.getImg(fireActivity), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = end;
				}
			}
			contentEdt.setText(fireContent);
			dialog = new InsertTagDialog(fireActivity, map);
			dialog.setOnItemSelectedListener(new InsertTagDialog.OnItemSelectedListener() {

				@Override
				public void onSelected(String text) {
					// Inserts at the cursor when it lies inside the text; a cursor at the end
					// (equal to length) or none (-1) appends instead.
					int selectIndex = contentEdt.getSelectionStart();
					Editable content = contentEdt.getEditableText();

					if (selectIndex >= 0 && selectIndex < content.length()) {
						content.insert(selectIndex, text);
					} else {
						content.append(text);
					}

					// Copying the editor text keeps existing image spans; every occurrence of the
					// inserted key, old ones included, then gets a span.
					fireContent = new SpannableString(contentEdt.getText());
					int start = 0;
					while (-1 != start) {
						start = fireContent.toString().indexOf(text, start);
						if (-1 == start)
							break;
						fireContent
								.setSpan(
										manager.getEmotionEntity(text).getImg(
												fireActivity), start,
										start + text.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = start + text.length();
					}

					// The cursor is read before setText, which resets the selection, and restored
					// afterwards, falling back to the end of the text.
					int cursor = contentEdt.getSelectionEnd();
					contentEdt.setText(fireContent);
					contentEdt.setSelection(cursor < 0 ? contentEdt.length() : cursor);

				}
			});
		} else {
			insertBtn.setVisibility(View.GONE);
			contentEdt.setText(fireContent);
		}

		insertBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});

		// 获取默认通道
		channel = AppUtils.getChannelEntity(taskEntity.fcId);

		// 获取默认铃声
		ringTonePath = RingtoneManager.getDefaultUri(
				RingtoneManager.TYPE_NOTIFICATION).toString();

		contentRadioGroup = (RadioGroup) findViewById(R.id.contentRadioGroup);
		viberateChk = (CheckBox) findViewById(R.id.viberateChk);
		repeatChk = (CheckBox) findViewById(R.id.repeatChk);
		ringtoneBtn = (Button) findViewById(R.id.ringtoneBtn);
		ringtoneBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_ALL);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择铃声");
				// Passes the current choice so the picker opens on it, or null when none is set.
				if (ringTonePath != null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							Uri.parse(ringTonePath));
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							(Uri) null);
				}

				// The picked sound comes back through fireActivity to onActivityResult.
				fireActivity.startActivityForResult(intent, REQUESTCODE_RINGTONE);

			}
		});

		recordBtn = (Button) findViewById(R.id.recordBtn);

		recordBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				NotificationRecordDialog dialog = new NotificationRecordDialog(
						getContext(), file, new NotificationRecordDialog.OnSetRingListener() {

							@Override
							public void onSetRingListener(File mFile,
									boolean isUsedRing) {
								// A null mFile means no new recording. If the kept file no longer
								// exists, all recording state and any ring bound to it are
								// cleared; otherwise the ring is unbound only when isUsedRing is
								// false.
								if (mFile == null) {
									if (file == null || !file.exists()) {
										recordBtn.setText("");
										file = null;
										recordPath = null;
										recordName = null;
										ringtoneBtn
												.setBackgroundResource(R.drawable.ring_btn_anim);
										recordBtn
												.setBackgroundResource(R.drawable.record_btn_anim);

										if (ringToneName != null
												&& ringToneName
														.equals("使用录音")) {
											ringTonePath = null;
											ringToneName = null;
											ringtoneBtn.setText("");
											ringtoneBtn
													.setBackgroundResource(R.drawable.ring_btn_anim);
											ringtoneBtn.setClickable(true);
										}
									} else {
										if (!isUsedRing && ringToneName != null
												&& ringToneName.equals("使用录音")) {
											ringTonePath = null;
											ringToneName = null;
											ringtoneBtn.setText("");
											ringtoneBtn
													.setBackgroundResource(R.drawable.ring_btn_anim);
											ringtoneBtn.setClickable(true);
										}
									}
								} else {
									file = mFile;
									recordBtn.setText(file.getName());
									recordBtn
											.setBackgroundResource(R.drawable.btn_blue_bg_button);
									ringtoneBtn.setText("");

									recordPath = "file://"
											+ file.getAbsolutePath();
									recordName = file.getName();

									// Using the recording as the ring disables the ringtone button
									// so the picker cannot replace it; unticking it releases a
									// ring that was bound to the recording.
									if (isUsedRing) {
										ringTonePath = "file://"
												+ file.getAbsolutePath();
										ringToneName = "使用录音";
										ringtoneBtn.setText(ringToneName);
										ringtoneBtn
												.setBackgroundResource(R.drawable.btn_blue_bg_click);
										ringtoneBtn.setClickable(false);
									} else {
										if (ringToneName != null
												&& ringToneName.equals("使用录音")) {
											ringTonePath = null;
											ringToneName = null;
											ringtoneBtn.setText("");
											ringtoneBtn
													.setBackgroundResource(R.drawable.ring_btn_anim);
											ringtoneBtn.setClickable(true);
										}
									}
								}
							}
						});
				dialog.show();
			}
		});

		// When the task already has an FNT01 fire, its saved parameters are loaded into the form.
		if (taskEntity.getFireEntity("FNT01") != null) {
			initParams();
		} else {
			ringtoneBtn.setBackgroundResource(R.drawable.ring_btn_anim);
		}

		// Read once here and compared against typed text by EmailInputEditWatcher.
		email = getContext().getSharedPreferences("memoplus", Context.MODE_PRIVATE).getString(
				"user_name", "someone@mail.example");

		ringLayout = findViewById(R.id.ring_layout);

	}

	/**
	 * Restores CONTENT, SOUND, VIBER and REPEAT from fireEntity into the views and sound fields.
	 */
	private void initParams() {
		String content = (String) fireEntity.getParams("CONTENT");
		if (content != null && !content.equals("")) {
			fireContent = new SpannableString(content.replaceAll("<br>", "\n"));

			// Only emotions from map get spans, and map was built from the starting text in
			// initLayout.
			if (map != null && map.size() != 0) {
				Set<Entry<String, Object>> entrySet = map.entrySet();
				for (Entry<String, Object> entry : entrySet) {
					String key = entry.getKey();
					EmotionEntity value = (EmotionEntity) entry.getValue();
					String text = fireContent.toString();
					int start = 0;
					while (-1 != start) {
						start = text.indexOf(key, start);
						if (-1 == start)
							break;
						int end = start + key.length();
						fireContent.setSpan(value.getImg(fireActivity), start,
								end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = end;
					}
				}

			}

			contentEdt.setText(fireContent);
		}
		String uriString = (String) fireEntity.getParams("SOUND");
		AppUtils.log(Log.VERBOSE, "TEST", "Sound uri:" + uriString);
		// A null or empty SOUND keeps the default notification URI set in initLayout; "NO_SOUND"
		// is stored as it is.
		if (uriString == null || "".equals(uriString)
				|| "NO_SOUND".equals(uriString)) {
			if ("NO_SOUND".equals(uriString)) {
				ringTonePath = "NO_SOUND";
				ringtoneBtn.setText(ringToneName);
			}
		} else {
			if (uriString.startsWith("file://")) {
				String filePath = uriString.replace("file://", "");
				file = new File(filePath);
				if (new File(filePath).exists()) {
					// ringToneName keeps the absolute path, while the record button ends up
					// showing only the file name.
					ringToneName = file.getAbsolutePath();
					ringTonePath = uriString;
					recordBtn.setText(ringToneName);
					recordBtn.setText(file.getName());
					recordBtn.setBackgroundResource(R.drawable.btn_blue_bg_button);
					ringtoneBtn.setBackgroundResource(R.drawable.ring_btn_anim);
					ringtoneBtn.setText("");
				} else {
					ringTonePath = "NO_SOUND";
					ringtoneBtn.setText(ringToneName);
				}
			} else {
				// Any other URI is a media URI: the path is kept even when no display name is
				// found for it.
				Uri uri = Uri.parse(uriString);
				String ringTone = AppUtils.getMediaNameFromURI(fireActivity,
						uri);
				ringTonePath = uriString;
				if (ringTone != null) {
					ringToneName = ringTone;
					ringtoneBtn.setText(ringToneName);

				}
			}
		}

		// check() stores VIBER and REPEAT as Boolean values, which are cast back here.
		viberateChk.setChecked((Boolean) fireEntity.getParams("VIBER"));
		repeatChk.setChecked((Boolean) fireEntity.getParams("REPEAT"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns no data, so the current choice is kept.
		if (data == null)
			return;
		Uri pickedUri = data
				.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		// A null picked URI means the picker returned silence, stored as "NO_SOUND".
		if (pickedUri != null) {
			ringTonePath = pickedUri.toString();
			AppUtils.log(Log.VERBOSE, "TEST", ringTonePath);
			String ringTone = AppUtils.getMediaNameFromURI(fireActivity,
					pickedUri);
			if (ringTone != null) {
				ringToneName = ringTone;
				ringtoneBtn.setText(ringToneName);
			} else {
				ringToneName = "默认铃声";
				ringtoneBtn.setText("默认铃声");
			}

		} else {
			ringTonePath = "NO_SOUND";
			ringToneName = null;
			ringtoneBtn.setText(ringToneName);
		}

		// The highlighted background marks a sound chosen from the picker.
		ringtoneBtn.setBackgroundResource(R.drawable.btn_blue_bg_button);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void updateView() {

	}

	/**
	 * With a recording, empty text becomes the "[录音]" placeholder and no text is required. Without
	 * one, empty text is rejected unless useTemplate is set. On success fireEntity is prepared,
	 * added to the task, and the listener gets null.
	 */
	@Override
	public void check() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("RING", ringTonePath);
		map.put("RING_NAME", ringToneName);
		if (recordPath != null && recordName != null) {
			map.put("AUDIO", recordPath);
			map.put("AUDIO_NAME", recordName);
			if (contentEdt.getText().length() != 0)
				map.put("CONTENT", contentEdt.getText().toString().replaceAll("\n", "<br>"));
			else
				map.put("CONTENT", "[录音]");

		} else {
			String content = contentEdt.getText().toString();
			if ((content == null || content.equals(""))
					&& !useTemplate) {
				// A non-null message reports the failure and returns before fireEntity or the task
				// are touched.
				onCheckFinishedListener.onCheckFinished("内容不能为空");
				return;
			}

			// DISPLAY is set only when no recording is attached.
			map.put("DISPLAY", content.replaceAll("\n", "<br>"));
			map.put("CONTENT", content.replaceAll("\n", "<br>"));

		}

		map.put("TITLE", "(>subject<)");
		map.put("VIBER", viberateChk.isChecked());
		map.put("REPEAT", repeatChk.isChecked());
		fireEntity.prepare(map);
		taskEntity.addFire(fireEntity);
		onCheckFinishedListener.onCheckFinished(null);

	}

	/**
	 * The ring and record controls are shown only when isSelf is true.
	 */
	private void switchReceiver(boolean isSelf) {
		if (isSelf) {
			ringLayout.setVisibility(View.VISIBLE);
			recordBtn.setVisibility(View.VISIBLE);
		} else {
			ringLayout.setVisibility(View.GONE);
			recordBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares the trimmed text with the stored email and switches only when visibility disagrees,
	 * so repeated edits do not toggle it again.
	 */
	class EmailInputEditWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (email.equals(s.toString().trim())
					&& ringLayout.getVisibility() == View.GONE) {
				switchReceiver(true);
			} else if (!email.equals(s.toString().trim())
					&& ringLayout.getVisibility() != View.GONE) {
				switchReceiver(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

}
