/*
 * Builds the SMS setup form: a contact editor for recipients plus a message body in which emotion
 * tags are drawn as image spans. initLayout wires the views, loads the template text, restores any
 * saved content and recipients, and may post a MIUI prompt. Contacts picked on the search screen
 * return through onActivityResult and are added by the handler 100 ms later. check validates
 * recipients and body, asks for confirmation when there are several recipients, then posts message
 * 300, on which the handler writes SENDER, DISPLAY and CONTENT into fireEntity, adds it to
 * taskEntity and reports success.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.ContactEntity;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.service.EmotionManager;
import com.allenex.memoplus.ui.activity.ContactsSearchActivity;
import com.allenex.memoplus.ui.custom.ContactInputEditor;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.InsertTagDialog;
import com.allenex.memoplus.ui.custom.SmsCountLimitDialog;
import com.allenex.memoplus.ui.custom.SmsMiuiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmsFireLayout extends FireLayout {
	private TextView countTextView;
	private ContactInputEditor editor;
	private SpannableString fireContent;
	private InsertTagDialog dialog;
	private EmotionManager manager;
	private EditText contentEditText;
	private Button insertBtn;
	private TextView inputCountTextView;
	/**
	 * Length fed to computeCount: the body length, plus tempCount when useTemplate is set.
	 */
	private int count;
	private int tempCount;
	/**
	 * Emotion tags found in the template text, keyed by tag string with EmotionEntity values;
	 * initParams and the insert-tag dialog reuse it.
	 */
	private Map<String, Object> map;
	private boolean useTemplate;

	public SmsFireLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmsFireLayout(Context context) {
		super(context);
	}

	@Override
	void initLayout() {
		editor = (ContactInputEditor) findViewById(R.id.contact_input_editor);
		// The listener reads countTextView, which is looked up a few lines below, so it relies on
		// no count being reported before that assignment.
		editor.setContactCountUpdatedListener(new ContactInputEditor.ContactCountUpdatedListener() {

			@Override
			public void contactCountUpdated(int count) {
				// Shows for example "3人", and hides the badge entirely when the count drops to
				// zero.
				countTextView.setText(count + "人");
				if (count == 0) {
					countTextView.setVisibility(View.GONE);
				} else {
					if (countTextView.getVisibility() != View.VISIBLE) {
						countTextView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		countTextView = (TextView) findViewById(R.id.contacts_count);
		inputCountTextView = (TextView) findViewById(R.id.sms_input_count);

		findViewById(R.id.add_contant).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(fireActivity,
								ContactsSearchActivity.class);
						intent.putParcelableArrayListExtra(
								"ENTITY", editor.getContacts());
						// Request code 100 is matched in onActivityResult, which also requires
						// result code 100; the current contacts are passed along to the search
						// screen.
						fireActivity.startActivityForResult(intent, 100);
					}
				});
		contentEditText = (EditText) findViewById(R.id.sms_content);
		contentEditText.addTextChangedListener(new InputTextWatcher());
		contentEditText.setTag(contentEditText.getHint());
		contentEditText.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		// Stored text uses <br> for line breaks; they become newlines for editing and are turned
		// back into <br> in the handler's case 300.
		if (templateContent != null) {
			fireContent = new SpannableString(templateContent.replaceAll(
					"<br>", "\n"));
		} else {
			fireContent = new SpannableString("");
		}
		insertBtn = (Button) findViewById(R.id.insertBtn);
		manager = EmotionManager.getEmotionManager(fireActivity);
		map = manager.getAllEmotions(fireContent.toString());
		if (map != null && map.size() != 0) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();
				EmotionEntity entity = (EmotionEntity) entry.getValue();
				String str = fireContent.toString();
				int start = 0;
				// Spans every occurrence of the tag with its image; e.g. a 7-character tag at
				// offsets 0 and 10 gets spans [0,7) and [10,17). Advancing start by the key length
				// stops the same occurrence from being found again.
				while (-1 != start) {
					start = str.indexOf(key, start);
					if (-1 == start)
						break;
					fireContent.setSpan(entity.getImg(fireActivity), start,
							start + key.length(),
							SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
					start += key.length();
				}
			}
			contentEditText.setText(fireContent);

			// The dialog exists only when tags were found; otherwise the insert button is hidden,
			// so its click handler is not reachable with a null dialog.
			dialog = new InsertTagDialog(fireActivity, map);
			dialog.setOnItemSelectedListener(new InsertTagDialog.OnItemSelectedListener() {

				@Override
				public void onSelected(String tag) {
					int startSelection = contentEditText
							.getSelectionStart();
					Editable editable = contentEditText
							.getEditableText();
					// With no cursor (-1) or the cursor at the end, the tag is appended; otherwise
					// it goes in at the cursor.
					if (startSelection < 0 || startSelection >= editable.length()) {
						editable.append(tag);
					} else {
						editable.insert(startSelection, tag);
					}
					// Rebuilds spans for the inserted tag over the whole text because setText
					// replaces the content; the cursor is read first and restored after, falling
					// back to the end when there is none.
					fireContent = new SpannableString(
							contentEditText.getText());
					int start = 0;
					while (-1 != start) {
						start = fireContent.toString().indexOf(tag, start);
						if (-1 == start)
							break;
						fireContent.setSpan(manager.getEmotionEntity(tag)
								.getImg(fireActivity), start,
								start + tag.length(),
								SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						start += tag.length();
					}
					int cursor = contentEditText.getSelectionEnd();
					contentEditText.setText(fireContent);
					contentEditText.setSelection(cursor < 0 ? contentEditText.length() : cursor);
				}
			});
		} else {
			contentEditText.setText(fireContent);
			// 如果没有Emoji标签，则不显示“插入标签”按钮
			insertBtn.setVisibility(View.GONE);
		}
		insertBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
		// Saved parameters exist only when the task already holds this fire entity; this runs
		// after map is built because initParams reuses it.
		if (taskEntity.getFireEntity("FSM01") != null)
			initParams();

		// On MIUI builds, unless the MIUI_PROMPT_SHOW preference is off, the prompt dialog is
		// posted through the handler 100 ms later.
		if (Build.DISPLAY.toUpperCase().contains("MIUI")
				&& getContext()
						.getSharedPreferences("memoplus", Context.MODE_PRIVATE)
						.getBoolean("MIUI_PROMPT_SHOW", true)) {
			myHandler.sendEmptyMessageDelayed(100, 100);
		}
	}

	/**
	 * Deferred actions: 100 shows the MIUI prompt, 200 adds contacts returned from the search
	 * screen, 300 prepares and stores the fire entity and reports success with a null message.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100: {
				new SmsMiuiDialog(getContext()).show();
			}
				break;
			case 200:
				Bundle bundle = msg.getData();
				ArrayList<ContactEntity> entities = bundle
						.getParcelableArrayList("ENTITY");
				editor.add(fireActivity, entities);
				break;
			case 300: {
				Bundle bundle2 = msg.getData();
				ArrayList<String> senders = bundle2.getStringArrayList("sender");
				String contentString = bundle2.getString("content");
				Map<String, Object> value = new HashMap<String, Object>();
				value.put("SENDER", senders);
				// DISPLAY and CONTENT hold the same text with newlines turned back into <br>.
				value.put("DISPLAY", contentString.replaceAll("\n", "<br>"));
				value.put("CONTENT", contentString.replaceAll("\n", "<br>"));
				fireEntity.prepare(value);
				taskEntity.addFire(fireEntity);
				onCheckFinishedListener.onCheckFinished(null);
			}
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 返回联系人列表
		if (requestCode == 100 && resultCode == 100) {
			// Only a non-null ENTITY list is handled: the progress dialog shows now and the
			// contacts are added in case 200 after 100 ms.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				ArrayList<ContactEntity> entities = bundle
						.getParcelableArrayList("ENTITY");
				if (entities != null) {
					fireActivity.showProgressDialog("载入联系人中,请稍后...");
					Message msg = new Message();
					msg.what = 200;
					msg.setData(bundle);
					myHandler.sendMessageDelayed(msg, 100);
				}
			}
		}
	}

	/**
	 * Restores saved CONTENT with the same image-span pass as initLayout, using map from there,
	 * and adds each saved SENDER name; a missing or empty CONTENT keeps the template text.
	 */
	private void initParams() {
		String customContent = (String) fireEntity.getParams("CONTENT");
		if (customContent != null && !customContent.equals("")) {
			fireContent = new SpannableString(customContent.replaceAll("<br>",
					"\n"));
			if (map != null && map.size() != 0) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String key = entry.getKey();
					EmotionEntity emotionEntity = (EmotionEntity) entry
							.getValue();
					String str = fireContent.toString();
					int start = 0;
					while (-1 != start) {
						start = str.indexOf(key, start);
						if (-1 == start)
							break;
						fireContent.setSpan(emotionEntity.getImg(fireActivity),
								start, start + key.length(),
								SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						start += key.length();
					}
				}
			}
			contentEditText.setText(fireContent);
		}

		if (fireEntity.getParams("SENDER") != null) {
			@SuppressWarnings("unchecked")
			final ArrayList<String> sender = (ArrayList<String>) fireEntity
					.getParams("SENDER");
			for (String name : sender) {
				editor.add(name);
			}
		}
	}

	@Override
	public void check() {
		// With no recipients only a toast appears and onCheckFinished is not called; an empty body
		// is reported through onCheckFinished unless useTemplate is set.
		ArrayList<String> senders = this.editor.getResults();
		if (senders == null || senders.size() < 1) {
			Toast.makeText(getContext(), "请选择联系人", Toast.LENGTH_LONG).show();
			return;
		}
		final String contentString = contentEditText.getText().toString();
		if (contentString == null || contentString.equals("")) {
			if (!useTemplate) {
				onCheckFinishedListener.onCheckFinished("内容不能为空");
				return;
			}
		}
		// One recipient, or SMS_COUNT_LIMIT turned off, posts message 300 at once; otherwise the
		// count-limit dialog gets the recipient count and its callback posts message 300
		// regardless of isConfirm.
		if (senders.size() <= 1
				|| !getContext()
						.getSharedPreferences("memoplus", Context.MODE_PRIVATE)
						.getBoolean("SMS_COUNT_LIMIT", true)) {
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("sender", senders);
			bundle.putString("content", contentString);
			Message msg = new Message();
			msg.what = 300;
			msg.setData(bundle);
			myHandler.sendMessage(msg);
		} else {
			new SmsCountLimitDialog(context,
					new SmsCountLimitDialog.OnDialogConfirmedListener() {
						@Override
						public void onConfirm(boolean isConfirm) {
							Bundle bundle = new Bundle();
							bundle.putStringArrayList("sender", senders);
							bundle.putString("content", contentString);
							Message msg = new Message();
							msg.what = 300;
							msg.setData(bundle);
							myHandler.sendMessage(msg);
						}
					}, senders.size()).show();
		}
	}

	/**
	 * Segment size is 160, or 70 when format is true, the only value passed here. c counts full
	 * segments and r is what is left in the current one; e.g. count 75 at 70 gives c=1, r=65,
	 * shown as 65 left on message 2, and count 70 gives r=70 on message 2.
	 */
	private void computeCount(boolean format) {
		int single = 160;
		if (format)
			single = 70;
		int c = count / single;
		int r = single - count % single;
		if (c < 1) {
			inputCountTextView.setText("还可输入:" + r + "字");
		} else {
			inputCountTextView.setText("还可输入:" + r + "字/第" + (c + 1) + "条");
		}
	}

	class InputTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable edit) {
			// Recomputed after every edit of the body.
			count = edit.length() + (useTemplate ? tempCount : 0);
			computeCount(true);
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
