/*
 * Builds the editor for a post of at most 140 characters, with a live count of the characters
 * left. The text starts from the template, or from a saved CONTENT parameter if there is one, with
 * <br> turned into newlines. Emotion tags in the text are drawn as image spans, and a dialog can
 * insert more tags at the cursor. A receiver chosen in another screen arrives through
 * onActivityResult. check() turns the text back into <br> form, stores it in the fire entity's
 * parameters and reports success with null or failure with a message.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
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

public class WeiboFireLayout extends FireLayout {
	private UserDataEntity receiver;
	private EditText userEdt, weiboEdt;
	private TextView freeNumTv;
	private Button insertBtn;
	private EmotionManager manager;
	private Map<String, Object> map;
	/**
	 * Spanned copy of the editor text; it is rebuilt from the editor each time a tag is inserted.
	 */
	private SpannableString fireContent;
	private int freeTextNum;
	private InsertTagDialog dialog;
	private boolean useTemplate;
	
	public WeiboFireLayout(Context context) {
		super(context);
	}
	
	public WeiboFireLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void initLayout() {
		userEdt = (EditText)this.findViewById(R.id.userEdt);
		weiboEdt = (EditText)this.findViewById(R.id.weiboEdt);
		// The 140 limit here must match the constant used by the counter in afterTextChanged.
		weiboEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
		// The original hint is stored in the view's tag before the focus listener is attached.
		weiboEdt.setTag(weiboEdt.getHint());
		weiboEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		weiboEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// For example, 100 characters typed gives 40 left. freeNumTv must be looked up
				// before any setText on weiboEdt, because setText fires this watcher.
				freeTextNum = 140 - weiboEdt.getText().length();
				freeNumTv.setText("还可输入:" + freeTextNum + "字");
			}
		});
		freeNumTv = (TextView)this.findViewById(R.id.freeNumTv);
		if(templateContent != null)
			fireContent = new SpannableString(templateContent.replaceAll("<br>", "\n"));
		else
			fireContent = new SpannableString("");
		insertBtn = (Button)this.findViewById(R.id.insertBtn);
		manager = EmotionManager.getEmotionManager(fireActivity);
		map = manager.getAllEmotions(fireContent.toString());
		// If the manager returns no emotions, the insert button is hidden and the text is shown
		// without spans.
		if(map == null || map.size() == 0){
			insertBtn.setVisibility(View.GONE);
			weiboEdt.setText(fireContent);
		}else{
			// Replace every emotion tag in the text with its image span
			for(Map.Entry<String, Object> entry:map.entrySet()){
				String key = entry.getKey();
				EmotionEntity emotion = (EmotionEntity)entry.getValue();
				// Each pass searches from i, sets a span over the match and then jumps past it.
				// For a 4-character tag found at 3, the span covers 3 to 7 and the next search
				// starts at 7. The loop ends when indexOf returns -1.
				for(int i = 0;
						-1 != i;
						i += key.length()){
					String str = fireContent.toString();
					i = str.indexOf(key, i);
					if(-1 ==i) break;
					fireContent.setSpan(emotion.getImg(fireActivity), i, i + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			weiboEdt.setText(fireContent);
			
			dialog = new InsertTagDialog(fireActivity, map);
			dialog.setOnItemSelectedListener(new InsertTagDialog.OnItemSelectedListener() {
				@Override
				public void onSelected(String tag) {
					int insertPosition = weiboEdt.getSelectionStart();
					Editable edit = weiboEdt.getEditableText();
					// If there is no cursor, or it sits at the end, the tag is appended; otherwise
					// it is inserted at the cursor.
					if(insertPosition < 0 || insertPosition >= edit.length()) 
						edit.append(tag);  
					else  
						edit.insert(insertPosition, tag);
					// The spans are then set on every occurrence of the inserted tag in the
					// rebuilt text.
					fireContent = new SpannableString(weiboEdt.getText());
					for(int i = 0;
							-1 != i;
							i += tag.length()){
						String str = fireContent.toString();
						i = str.indexOf(tag, i);
						if(-1 ==i) break;
						fireContent.setSpan(manager.getEmotionEntity(tag).getImg(fireActivity),
								i, i + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					// The cursor is read before setText, because setText resets the selection; if
					// there is none, the cursor goes to the end.
					int cursor = weiboEdt.getSelectionEnd();
					weiboEdt.setText(fireContent);
					weiboEdt.setSelection(cursor < 0 ? weiboEdt.length() : cursor);
				}
			});
		}
		// The dialog exists only when the button is visible, because both depend on the same
		// emotion check above.
		insertBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
		// Saved parameters are loaded only when the task already has a fire entity at index 0.
		if(taskEntity.getFireEntity(0) == null) return;
		initParams();
	}
	
	private void initParams(){
		String customContent = (String)fireEntity.getParams("CONTENT");
		// A missing or empty saved content leaves the template text in place.
		if(customContent == null || customContent.equals("")) return;
		fireContent = new SpannableString(customContent.replaceAll("<br>", "\n"));
		// Spans come only from the emotion map built from the template text.
		if(map != null && map.size() != 0){
			for(Map.Entry<String, Object> entry:map.entrySet()){
				String key = entry.getKey();
				EmotionEntity emotion = (EmotionEntity)entry.getValue();
				for(int i = 0;
						-1 != i;
						i += key.length()){
					String str = fireContent.toString();
					i = str.indexOf(key, i);
					if(-1 ==i) break;
					fireContent.setSpan(emotion.getImg(fireActivity), i, i + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		weiboEdt.setText(fireContent);
	}

	@Override
	public void updateLayout() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without a USER extra are ignored, whatever their request or result code.
		if(data == null || data.getSerializableExtra("USER") == null) return;
		receiver = (UserDataEntity)data.getSerializableExtra("USER");
		userEdt.setText(receiver.name);
	}

	@Override
	public void check() {
		String content = weiboEdt.getText().toString();
		// Empty text is rejected unless useTemplate is set.
		if((content != null && !content.equals("")) || useTemplate){
			Map<String, Object> params = new HashMap<String, Object>();
			// Newlines go back to <br>, the reverse of the conversion done when loading.
			params.put("DISPLAY", content.replaceAll("\n", "<br>"));
			params.put("CONTENT", content.replaceAll("\n", "<br>"));
			// RECEIVER is set only when the entity id is nonzero, and is an empty string if no
			// user was picked.
			if(fireEntity.id != 0){
				if(receiver != null)
					params.put("RECEIVER", receiver.userId);
				else
					params.put("RECEIVER", "");
			}
			fireEntity.prepare(params);
			taskEntity.addFire(fireEntity);
			onCheckFinishedListener.onCheckFinished(null);
		}else onCheckFinishedListener.onCheckFinished("内容不能为空");
	}
	
}
