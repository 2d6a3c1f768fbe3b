/*
 * Dialog showing a title and a message in which emotion codes are drawn as images, plus a checkbox
 * and a confirm button. onCreate asks EmotionManager for the emotions found in content. It then
 * spans each occurrence of each key with that entity's image before setting the text. Confirm
 * dismisses the dialog, first telling the OnClosedListener when the checkbox is ticked.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.service.EmotionManager;

import java.util.Map;

public class InstructionDialog extends BaseDialog {

	private TextView titleTv;
	private TextView contentTv;
	private Button confirmBtn;
	private CheckBox notifyChk;
	private String title;
	private String content;
	private SpannableString spanContent;
	private Map<String, Object> map;
	private Context context;

	/**
	 * The context must be an Activity, because the image spans are built with it cast to one.
	 */
	public InstructionDialog(Context context, String title, String content) {
		super(context);
		this.title = title;
		this.content = content;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instruction);

		titleTv = (TextView) findViewById(R.id.titleTv);
		contentTv = (TextView) findViewById(R.id.contentTv);

		titleTv.setText(title);
		spanContent = new SpannableString(content);
		EmotionManager emotionManager = EmotionManager
				.getEmotionManager(context);
		map = emotionManager.getAllEmotions(content);
		// A null or empty result leaves the message as plain text.
		if (map == null || map.size() == 0) {
			// nothing need to do
		} else {
			for (Map.Entry<String, Object> itea : map.entrySet()) {
				String key = itea.getKey();
				EmotionEntity emotionEntity = (EmotionEntity) itea.getValue();
				int from = 0;
				// Searches a plain copy of the text so that offsets match the SpannableString.
				// E.g. key "[a]" in "x[a]y[a]" gives spans over 1–4 and 5–8, and from moves past
				// each match so it is not found twice.
				String content = spanContent.toString();
				int where = 0;
				// Replace every occurrence of the emotion key with its image
				while (-1 != where) {
					where = content.indexOf(key, from);
					if (-1 != where) {
						from = where + key.length();
						// getImg is called for every occurrence, so each range gets its own span
						// object; setting one span object again would move it instead of adding a
						// second range.
						spanContent.setSpan(
								emotionEntity.getImg((Activity) context), where,
								key.length() + where,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		contentTv.setText(spanContent);

		notifyChk = (CheckBox) findViewById(R.id.notifyChk);
		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (notifyChk.isChecked()) {
					AppUtils.log(Log.VERBOSE, "Map", "On checked!");
					// onClosedListener must be set before a ticked confirm, since it is called
					// without a null check.
					onClosedListener.onNotifyChecked();
				}
				dismiss();
			}
		});
	}

	public void setOnClosedListener(OnClosedListener onClosedListener) {
		this.onClosedListener = onClosedListener;
	}

	private OnClosedListener onClosedListener;

	public interface OnClosedListener {
		void onNotifyChecked();
	};

}
