/*
 * Edits a notification action made of message text and a recipient email, drawing emotion tags in
 * the text as image spans. initLayout loads the template text, adds spans for each tag found and
 * wires the insert-tag dialog and the email search view. initParams then replaces the text and
 * receiver with saved values when the task already has this action. check() validates the input
 * and asks the server whether the email is registered. The handler then acts on the reply: it
 * stores the action, shows an error, or offers to invite an unregistered address by email.
 */
package com.allenex.memoplus.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.entity.fire.EmailOtherFireEntity;
import com.allenex.memoplus.http.CheckAccountDownloader;
import com.allenex.memoplus.http.EmailUploader;
import com.allenex.memoplus.service.EmotionManager;
import com.allenex.memoplus.service.EntityFactory;
import com.allenex.memoplus.ui.custom.EmailSearchView;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.InsertTagDialog;
import com.allenex.memoplus.ui.custom.UnregisterEmailDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifactionAutherFireLayout extends FireLayout {

	private EditText contentEdt;
	private SpannableString fireContent;
	private InsertTagDialog dialog;
	private Button insertBtn;
	private EmotionManager manager;
	/**
	 * Emotion tags found in the initial text; keys are the tag text and values are read as
	 * EmotionEntity.
	 */
	private Map<String, Object> map;
	private EditText emailEdt;
	private EmailSearchView emailSearchView;
	private boolean useTemplate;

	public NotifactionAutherFireLayout(Context activity, AttributeSet attrs) {
		super(activity, attrs);
	}
	
	public NotifactionAutherFireLayout(Context activity) {
		super(activity);
	}
	
	@Override
	void initLayout() {
		contentEdt = (EditText) findViewById(R.id.contentEdt);
		contentEdt.setTag(contentEdt.getHint());
		contentEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		contentEdt.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(5000)
		});
		if (templateContent != null) {
			// Saved text uses <br> for line breaks; they become \n for editing and are turned back
			// into <br> in handler case 100.
			fireContent = new SpannableString(templateContent.replaceAll("<br>", "\n"));
		} else {
			fireContent = new SpannableString("");
		}
		
		insertBtn = (Button) findViewById(R.id.insertBtn);
		manager = EmotionManager.getEmotionManager(fireActivity);
		map = manager.getAllEmotions(fireContent.toString());
		
		// When the text has no tags, the insert button is hidden and the tag dialog is never
		// built.
		if (map != null && map.size() != 0) {
			Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, EmotionEntity> entry =(Map.Entry<String, EmotionEntity>) (Map.Entry) iter.next();
				String key = entry.getKey();
				EmotionEntity emotionEntity = entry.getValue();
				
				int flag = 0;
				String tmp = fireContent.toString();
				// Spans every occurrence of the key. For a 4-character key at indices 2 and 10,
				// the spans cover [2,6) and [10,14). Moving flag past each match keeps spans from
				// overlapping and ends the loop.
				for (;;) {
					flag =  tmp.indexOf(key, flag);
		        	if (-1 == flag) break;
					fireContent.setSpan(emotionEntity.getImg(fireActivity), flag, flag + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					flag += key.length();
				}
			}
			
			contentEdt.setText(fireContent);
			
			dialog = new InsertTagDialog(fireActivity, map);
			dialog.setOnItemSelectedListener(new InsertTagDialog.OnItemSelectedListener() {
				@Override
				public void onSelected(String tag) {
					int index = contentEdt.getSelectionStart();
			        Editable edit = contentEdt.getEditableText();
			        // A caret that is negative or at or past the end appends the tag; otherwise
			        // the tag is inserted at the caret.
			        if (index < 0 || index >= edit.length() ) {
			        	edit.append(tag);
			        } else {
			        	edit.insert(index, tag);
			        }
			        int flag = 0;
			        // The text is rebuilt from the editor, and spans are added here only for
			        // occurrences of the tag just inserted.
			        fireContent = new SpannableString(contentEdt.getText());
			        while (true) {
			        	flag =  fireContent.toString().indexOf(tag, flag);
			        	if (-1 == flag) break;
			        	fireContent.setSpan(manager.getEmotionEntity(tag).getImg(fireActivity), flag, flag + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			        	flag += tag.length();
			        }
					// The caret is read before setText and put back afterwards, or moved to the
					// end if it was negative.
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

		emailEdt = (EditText) findViewById(R.id.email_edit);
		
		//初始化EmailSearchView
		initSearchView();
		
		//初始化参数
        if (taskEntity.getFireEntity("FNT02") != null) initParams();
	}
	
	private void initParams() {
		String customContent = (String) fireEntity.getParams("CONTENT");
		if (customContent != null && !customContent.equals("")) {
			fireContent = new SpannableString(customContent.replaceAll("<br>", "\n"));
			
			// The spans use map, built from the template text, so a tag in the saved content that
			// is not in the template stays plain text.
			if (map != null && map.size() != 0) {
				Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					@SuppressWarnings("unchecked")
					Map.Entry<String, EmotionEntity> entry =(Map.Entry<String, EmotionEntity>) (Map.Entry) iter.next();
					String key = entry.getKey();
					EmotionEntity emotionEntity = entry.getValue();
					
					int flag = 0;
					String tmp = fireContent.toString();
					for (;;) {
						flag =  tmp.indexOf(key, flag);
			        	if (-1 == flag) break;
						fireContent.setSpan(emotionEntity.getImg(fireActivity), flag, flag + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						flag += key.length();
					}
				}
			}
			contentEdt.setText(fireContent);
		}
		
		
		String receiver = (String) fireEntity.getParams("RECEIVER");
		// The receiver is filled in only when it is non-empty.
		if (receiver != null && !"".equals(receiver)) {
			emailEdt.setText(receiver);
		}
		
	}
	
	public void initSearchView(){
		// The search view is looked up in the activity's task_fire_layout, not in this layout.
		// Choosing an address writes it into emailEdt, and the view opens each time the email
		// field gains focus.
		emailSearchView = (EmailSearchView) fireActivity.findViewById(R.id.task_fire_layout).findViewById(R.id.email_searchview);
		emailSearchView.setCallBackListener(new EmailSearchView.CallBackListener() {
			@Override
			public void callBack(String email) {
				emailEdt.setText(email);
			}
		});
		emailEdt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					emailSearchView.show();
				}
			}
		});
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Runs the results of the server check on the main thread. check() posts code 100 for a
	 * registered email, 300 for an unregistered one and 200 for any failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				fireActivity.cancelProgressDialog();
				Map<String, Object> value = new HashMap<String, Object>();
				String content = contentEdt.getText().toString();
				// msg.obj holds the checked address; for the name(address) form, that is only the
				// part inside the parentheses.
				value.put("RECEIVER", (String)msg.obj);
				value.put("DISPLAY", content.replaceAll("\n", "<br>"));
				value.put("CONTENT", content.replaceAll("\n", "<br>"));
				value.put("TITLE", "(>subject<)");
				SharedPreferences pre = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
				// The creator name comes from the memoplus preferences and is empty when user_name
				// is missing.
				String creater = pre.getString("user_name", "");
				value.put("CREATER", creater);
				fireEntity.prepare(value);
				taskEntity.addFire(fireEntity);
				onCheckFinishedListener.onCheckFinished(null);
				break;
			case 200:
				fireActivity.cancelProgressDialog();
				fireActivity.showToast("验证过程中出错");
				break;
			case 300:
				fireActivity.cancelProgressDialog();
				// Case 300, unregistered address: the dialog lets the user send the recipient an
				// invitation email.
				final String finalEmail = emailEdt.getText().toString().trim();
				UnregisterEmailDialog dialog = new UnregisterEmailDialog(getContext(), new UnregisterEmailDialog.UserListener() {
					@Override
					public void confirm(Dialog dialog, boolean unregister) {
						dialog.cancel();
						
						Message betterMessage= new Message();
						betterMessage.what = 100;
						betterMessage.arg1 = 6;
						betterMessage.arg2 = 1;
						Entity fireEntity =  EntityFactory.createFireEntity(getContext(), "FEM02");
						Map<String, Object> value = new HashMap<String, Object>();
						value.put("EMAIL", emailEdt.getText().toString().trim());
						fireEntity.prepare(value);
						// The task's action list is replaced by a single FEM02 email action for
						// the typed address, and the activity switches to that action's channel.
						fireActivity.taskEntity.fireList = new ArrayList<Entity>();
						fireActivity.taskEntity.fireList.add(fireEntity);
						fireActivity.switchTo(fireEntity.channelId, 1);
						
						// The greeting uses the trimmed field text as typed, which may still
						// include a name(address) wrapper.
						String emailName = "("+NotifactionAutherFireLayout.this.emailEdt.getText().toString().trim()+"):";
						String triggerName = "当"+taskEntity.getTriggerEntity(0).showTitle+"时,";
						String suffix = Constants.USERNAME;
						
						HashMap<String, Object> p = new HashMap<String, Object>();
						p.put("EMAIL", finalEmail);
						p.put("CONTENT", 
								"亲爱的"+emailName+"<br><br>"+triggerName+"我想用 MEMO+ 提醒你，需要你也装一个，这样不花钱，"+
								" 还能播放我事先给你录的音。这软件可以提醒好多事呢，美剧，团购，比赛什么的。<br><br>"+
								"这个是安卓的下载地址:<br>http://download.example/d<br><br>"+
								"这个是Memo+的官方网站:<br>http://site.example/?page_id=129<br><br>"+
								"您也可以先去了解Memo+<br>"+
								"新浪微博:http://weibo.com/example-app<br>"+
								"开发博客:http://blog.example<br>"+
								"用户QQ群:123456789<br><br>"+
								suffix);
						p.put("SUBJECT", "Memo+推荐");
						
						EmailOtherFireEntity emailOtherFireEntity = new EmailOtherFireEntity();
						emailOtherFireEntity.prepare(p);
						
						// Posts the unicode-escaped formatted invitation to the ip plus email_fire
						// address; processMsg ignores the response.
						EmailUploader emailUploader = new EmailUploader(
								getContext().getResources().getString(R.string.ip) + 
								getContext().getResources().getString(R.string.email_fire),
								AppUtils.toUnicode(emailOtherFireEntity.buildFormattedContent().toString())) {
							@Override
							public void processMsg(String msg) {
							}
						};
						emailUploader.upload(getContext());
						
					}
					@Override
					public void cancel(Dialog dialog) {
						dialog.cancel();
					}
				}, finalEmail);
				dialog.show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void check() {
		final String content = contentEdt.getText().toString();
		// Empty content is rejected through the listener unless useTemplate is set.
		if ((content == null || content.equals("")) && !useTemplate) {
			onCheckFinishedListener.onCheckFinished("内容不能为空");
			return;
		}
		String email = emailEdt.getText().toString().trim();
		if (email.equals("")) {
			fireActivity.showToast("邮箱不能为空");
			return;
		} else {
			if (!AppUtils.checkEmailFormat(email)) {
				if(email.contains("(")&&email.trim().endsWith(")")&&email.indexOf("(")<email.indexOf(")")){
					email = email.substring(email.indexOf("(")+1,email.indexOf(")"));
					if (!AppUtils.checkEmailFormat(email)) {
						fireActivity.showToast("邮箱格式不对");
						return;
					}
				}else{
					fireActivity.showToast("邮箱格式不对");
					return;
				}
			}
			fireActivity.showProgressDialog("验证邮箱是否已注册...");
			// A final copy lets the anonymous downloader pass the extracted address to the
			// handler.
			final String s = email;
			CheckAccountDownloader cad = new CheckAccountDownloader(
					getContext().getString(R.string.ip) +
					getContext().getString(R.string.checkemail), email) {
				
				@Override
				public void processData(String result) {
					Handler handler = NotifactionAutherFireLayout.this.handler;
					if (result != null && !result.trim().equals("")) {
						try {
							JSONObject jo = new JSONObject(result);
							// A "no" of 0 posts code 100 with the address after 500 ms, and 101
							// posts 300. Any other value, an empty result or invalid JSON posts
							// 200.
							int no = jo.getInt("no");
							if (no == 0) {
								Message msg = new Message();
								msg.obj = s;
								msg.what = 100;
								handler.sendMessageDelayed(msg, 500);
							} else if (no == 101) {
								handler.sendEmptyMessage(300);
							} else {
								handler.sendEmptyMessage(200);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(200);
						}
					} else {
						handler.sendEmptyMessage(200);
					}
				}
			};
			cad.download(getContext());
		}
	}
	
}
