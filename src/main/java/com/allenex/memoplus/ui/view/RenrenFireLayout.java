/*
 * Editor for a text post of at most 140 characters, with a live remaining-character count, emotion
 * codes shown as image spans and an optional receiver picked in another activity. initLayout()
 * loads the template text, or a saved CONTENT when the task already holds an FRR01 fire, turns
 * <br> into line breaks and spans every occurrence of each emotion code. check() turns line breaks
 * back into <br> and stores the text and receiver in fireEntity. It then adds the fire to
 * taskEntity and reports the outcome through onCheckFinishedListener.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.entity.data.UserDataEntity;
import com.allenex.memoplus.service.EmotionManager;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.InsertTagDialog;

import java.util.HashMap;
import java.util.Map;

public class RenrenFireLayout extends FireLayout {
	private InsertTagDialog dialog;
	private Button insertBtn;
	private EditText weiboEdt;
	private EditText userEdt;
	private TextView freeNumTv;
	private SpannableString fireContent;
	private int freeTextNum;
	private EmotionManager manager;
	private Map<String, Object> map;
	private boolean useTemplate;
	private UserDataEntity receiver;

	public RenrenFireLayout(Context context) {
		super(context);
	}

	public RenrenFireLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	void initLayout() {
		userEdt = (EditText) findViewById(R.id.userEdt);

		weiboEdt = (EditText) findViewById(R.id.weiboEdt);
		weiboEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				140) });
		weiboEdt.setTag(weiboEdt.getHint());
		weiboEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		weiboEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The count mirrors the 140-character filter, so 100 characters typed gives 40.
				// freeNumTv is looked up below, but before any setText on weiboEdt, so it is
				// assigned by the first time this runs.
				freeTextNum = 140 - weiboEdt.getText().length();
				freeNumTv.setText("还可输入:" + freeTextNum + "字");
			}
		});

		freeNumTv = (TextView) findViewById(R.id.freeNumTv);

		if (templateContent != null) {
			// check() undoes this conversion, so "a<br>b" is shown on two lines and saved again as
			// "a<br>b".
			fireContent = new SpannableString(
					templateContent.replaceAll("<br>", "\n"));
		} else {
			fireContent = new SpannableString("");
		}

		insertBtn = (Button) findViewById(R.id.insertBtn);
		manager = EmotionManager.getEmotionManager(fireActivity);
		map = manager.getAllEmotions(fireContent.toString());
		if (null != map && 0 != map.size()) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String emtionkey = entry.getKey();
				EmotionEntity em = (EmotionEntity) entry.getValue();
				// 查到字符串里已有的动画
				String sourceString = fireContent.toString();
				// Spans every non-overlapping occurrence of this code, because the search restarts
				// one code length past each match: with key "[x]", the text "[x][x]" gets spans at
				// 0-3 and 3-6. Exclusive span ends keep text typed at either edge out of the
				// image.
				for (int i = 0; -1 != i; i += emtionkey.length()) {
					i = sourceString.indexOf(emtionkey, i);
					if (-1 != i) {
						// 找到了
						fireContent.setSpan(em.getImg(fireActivity), i, i
								+ emtionkey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						break;
					}
				}
			}
			weiboEdt.setText(fireContent);
			// The insert dialog is created only when emotions were found; otherwise the insert
			// button is hidden below.
			dialog = new InsertTagDialog(fireActivity, map);
			dialog.setOnItemSelectedListener(new InsertTagDialog.OnItemSelectedListener() {

				@Override
				public void onSelected(String tag) {
					// 处理动画
					int index = weiboEdt.getSelectionStart();// 获取光标所在位置
					Editable edit = weiboEdt.getEditableText();// 获取EditText的文字

					// With no selection, or a selection at the end, the code is appended;
					// otherwise it is inserted at the cursor. Either way the cursor lands just
					// after it: "abc" with the cursor at 1 and tag "[x]" becomes "a[x]bc" with the
					// cursor at 4.
					int cursor = (index < 0 || index >= edit.length()) ? edit.length()
							+ tag.length() : index + tag.length();
					if (index < 0 || index >= edit.length()) {
						edit.append(tag);
					} else {
						edit.insert(index, tag);// 光标所在位置插入文字
					}

					// Rebuilds the text and spans every occurrence of the chosen code, not only
					// the one just inserted, before setting it back.
					fireContent = new SpannableString(weiboEdt.getText());
					int from1 = 0;
					// The loop ends through the break once no further match is found.
					while (true) {
						int i = fireContent.toString().indexOf(tag, from1);
						if (-1 != i) {
							// 找到了
							EmotionEntity em = manager.getEmotionEntity(tag);
							fireContent.setSpan(em.getImg(fireActivity), i, i
									+ tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							from1 = i + tag.length();
						} else {
							break;
						}
					}
					weiboEdt.setText(fireContent);
					// Clamped so the selection stays inside the text if the displayed text is
					// shorter than the computed cursor.
					weiboEdt.setSelection(Math.min(cursor, weiboEdt.length()));
				}
			});
		} else {
			insertBtn.setVisibility(View.GONE);
			weiboEdt.setText(fireContent);
		}

		insertBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
		// Saved parameters are loaded only when the task already holds an FRR01 fire.
		if (null != taskEntity.getFireEntity("FRR01")) {
			initParams();
		}
	}

	/**
	 * A non-empty saved "CONTENT" replaces the template text; a null or empty one leaves the
	 * template in place.
	 */
	private void initParams() {
		String fireString = (String) fireEntity.getParams("CONTENT");
		if (null != fireString && !fireString.equals("")) {
			fireContent = new SpannableString(
					fireString.replaceAll("<br>", "\n"));
			// Reuses the emotion map from initLayout(); when it is null or empty, the saved text
			// is still shown, just without spans.
			if (null != map && 0 != map.size()) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String emtionkey = entry.getKey();
					EmotionEntity em = (EmotionEntity) entry.getValue();
					// 查到字符串里已有的动画
					String sourceString = fireContent.toString();
					for (int i = 0; -1 != i; i += emtionkey.length()) {
						i = sourceString.indexOf(emtionkey, i);
						if (-1 != i) {
							// 找到了
							fireContent.setSpan(em.getImg(fireActivity), i, i
									+ emtionkey.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							break;
						}
					}
				}
			}
			weiboEdt.setText(fireContent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data or no USER extra is ignored, and any receiver picked earlier is
		// kept.
		if(data == null || data.getSerializableExtra("USER") == null) return;
		receiver = (UserDataEntity) data.getSerializableExtra("USER");
		userEdt.setText(receiver.name);
	}

	@Override
	public void check() {
		String weiboText = weiboEdt.getText().toString();
		if ((null != weiboText && !weiboText.equals("")) || useTemplate) {
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("DISPLAY", weiboText.replaceAll("\n", "<br>"));
			para.put("CONTENT", weiboText.replaceAll("\n", "<br>"));

			// RECEIVER is added only for a fire with a non-zero id; when no receiver was picked,
			// it is an empty string rather than absent.
			if (fireEntity.id != 0) {
				if (receiver != null) {
					para.put("RECEIVER", receiver.userId);
				} else {
					para.put("RECEIVER", "");
				}
			}

			fireEntity.prepare(para);
			taskEntity.addFire(fireEntity);

			// A null message tells the listener the check passed; the else branch passes the error
			// text instead.
			onCheckFinishedListener.onCheckFinished(null);
		} else {
			onCheckFinishedListener.onCheckFinished("内容不能为空");
		}
	}
}
