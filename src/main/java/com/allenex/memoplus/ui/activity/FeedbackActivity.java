/*
 * Shows the stored feedback conversation as a list and lets the user send a new message, with
 * gender and age, from a form placed in the list's footer. onCreate loads every saved entry from
 * MemoPlusDBHelper into feedbackDataList, which FeedbackAdapter holds by reference, and prefills
 * the form from the "MemoPlus" preferences. Pressing confirm builds a pending FeedbackEntity in
 * the entity field, writes age and gender to a preferences editor, and hands a JSON body to
 * FeedbackUploader with handler as its callback. The handler relies on a click having set entity:
 * on success it stamps the time, stores the entity, appends it to the shared list and refreshes
 * the adapter.
 */
package com.allenex.memoplus.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Preferences;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.FeedbackEntity;
import com.allenex.memoplus.http.FeedbackUploader;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends TopBottomActivity {
	/**
	 * Loaded once in onCreate and shared with adapter, so appending here and then calling
	 * notifyDataSetChanged is how a new row appears.
	 */
	private ArrayList<FeedbackEntity> feedbackDataList;
	private FeedbackAdapter adapter;
	private ListView feedbackList;
	private View footerView;
	private Spinner ageSpinner;
	private String[] ages;
	private EditText feedbackEdt;
	private TextView countTv;
	private RadioGroup sexRadioGroup;
	private Button confirmBtn;

	/**
	 * Pending outgoing message between the confirm click and handler's success case, which saves
	 * it and then sets it back to null.
	 */
	private FeedbackEntity entity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_conversation);
		
		initFixedView(0, "用户反馈", "", null, null, null);
		
		MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(this);
		feedbackDataList = dbHelper.queryAllFeedback();
		// The input form lives in this footer, so it scrolls after the last message instead of
		// staying fixed on screen.
		footerView = getLayoutInflater().inflate(R.layout.feedback_footer, null);
		
		feedbackList = (ListView) findViewById(R.id.feedbackList);
		feedbackList.addFooterView(footerView);
		adapter = new FeedbackAdapter(this, feedbackDataList);
		feedbackList.setAdapter(adapter);
		// Any touch on the list hides the soft keyboard; returning false leaves the event to the
		// list, so scrolling still works.
		feedbackList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				View focus = getCurrentFocus();
				if (focus != null) {
					imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		
		
		ageSpinner = (Spinner) footerView.findViewById(R.id.ageSpinner);
		ages = getResources().getStringArray(R.array.ages);
		ArrayList<String> ageList = new ArrayList<String>();
		for (int i = 0; i < ages.length; i++) {
			ageList.add(ages[i]);
		}
		ageSpinner.setContents(ageList);
		ageSpinner.setText("请选择年龄");
		SharedPreferences settings = getSharedPreferences("MemoPlus", MODE_PRIVATE);
		// The default value marks that no age was saved yet, so the spinner keeps its placeholder;
		// otherwise the saved string is looked up in the same array order to select it.
		String age = (String) Preferences.getSetting(settings, "未知", "age");
		if(!"未知".equals(age)) {
			ageSpinner.setSelection(ageList.indexOf(age));
		}
		
		countTv = (TextView) findViewById(R.id.countTv);
		feedbackEdt = (EditText) footerView.findViewById(R.id.feedbackEdt);
		feedbackEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		// Only afterTextChanged acts: it shows the current length against 140, e.g. 12 characters
		// give "12/140"; this watcher only displays the count.
		feedbackEdt.addTextChangedListener(new TextWatcher() {
			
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
				countTv.setText(feedbackEdt.getText().length()+"/140");
			}
		});
		
		sexRadioGroup = (RadioGroup) footerView.findViewById(R.id.sexRadioGroup);
		// A saved gender is 0 or 1 from an earlier submission; the default 2 leaves both radio
		// buttons unchecked.
		int gender = (Integer) Preferences.getSetting(settings, 2, "gender");
		if(0 == gender) {
			sexRadioGroup.check(R.id.maleRadioBtn);
		} else if(1 == gender){
			sexRadioGroup.check(R.id.femaleRadioBtn);
		}
		
		confirmBtn = (Button) footerView.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = feedbackEdt.getText().toString().trim();
				// Content is trimmed first, so input made only of whitespace counts as empty and
				// nothing is sent.
				if(content.equals("")) {
					Toast.makeText(FeedbackActivity.this, "反馈内容不能为空", Toast.LENGTH_LONG).show();
				} else {
					showProgressDialog("正在提交反馈... 请稍候");
					String gender;
					if(R.id.maleRadioBtn == sexRadioGroup.getCheckedRadioButtonId()) {
						gender = "0";
					} else {
						gender = "1";
					}
					
					// Rows render content with Html.fromHtml, which would collapse plain newlines;
					// this converted text is also what gets uploaded and stored.
					content = content.replaceAll("\n", "<br>");
					entity = new FeedbackEntity();
					// Direction 0 makes the adapter draw the entry on the right as the user's own
					// message, as it does for every value other than 4.
					entity.direction = 0;
					entity.content = content;
					
					String age = "未知";
					// A negative position means nothing was picked, so age stays at the default
					// marker.
					if(ageSpinner.getSelectedItemPosition() >= 0) {
						age = ages[ageSpinner.getSelectedItemPosition()];
					}
					
					SharedPreferences settings = getSharedPreferences("MemoPlus", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					Preferences.putSetting(editor, "age", age);
					Preferences.putSetting(editor, "gender", Integer.parseInt(gender));
					
					HashMap<String, Object> values = new HashMap<String, Object>();
					values.put("content", content);
					values.put("gender", gender);
					values.put("age", age);
					// The endpoint is the ip string resource followed by the subfeed path
					// resource.
					FeedbackUploader uploader = new FeedbackUploader(handler, getResources().getString(R.string.ip) + getResources().getString(R.string.subfeed));
					
					JSONObject json = AppUtils.formatJson(values);
					String oriData = json.toString();
					String oriContent = content;
					String oriAge = age;
					// quote gives the escaped form each value takes inside json's text; dropping
					// the outer quotes leaves the exact substring to swap, e.g. content a"b
					// appears as a\"b. If this fails, the raw values are searched for instead.
					try {
						String quotedContent = JSONObject.quote(json.getString("content"));
						oriContent = quotedContent.substring(1, quotedContent.length() - 1);
						String quotedAge = JSONObject.quote(json.getString("age"));
						oriAge = quotedAge.substring(1, quotedAge.length() - 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// send content and age as unicode escapes inside the JSON text
					String destData = oriData.replace(oriContent, AppUtils.toUnicode(oriContent)).replace(oriAge, AppUtils.toUnicode(oriAge));
					uploader.setData(destData);
					uploader.upload(FeedbackActivity.this);
				}
			}
		});
	}
	
	/**
	 * Receives the upload result: what 0 is success with an optional Long time in obj, what 1 is
	 * failure; in every case the progress dialog is closed first.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			cancelProgressDialog();
			switch(msg.what) {
			case 0:
				Toast.makeText(FeedbackActivity.this, "提交反馈成功", Toast.LENGTH_LONG).show();
				if(msg.obj != null) {
					// Without obj the entity keeps whatever time it had by default.
					entity.time = (Long)msg.obj;
				}
				MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(getApplicationContext());
				dbHelper.insertFeedback(entity);
				// Adding to the adapter's own list and notifying shows the new message without
				// reloading from the database.
				feedbackDataList.add(entity);
				adapter.notifyDataSetChanged();
				entity = null;
				// The input box is cleared only when isInterrupt() returns false; the message is
				// saved either way.
				if(!isInterrupt())
					feedbackEdt.setText("");
				break;
			case 1:
				Toast.makeText(FeedbackActivity.this, "提交反馈失败", Toast.LENGTH_LONG).show();
				break;
			}
		}
		
	};
	
	/**
	 * Draws each entry as a chat bubble: direction 4 on the left under the M+ label, every other
	 * direction on the right under the user's label, using one of two AppUtils time formats
	 * depending on whether the entry is from today.
	 */
	class FeedbackAdapter extends BaseAdapter {
		private ArrayList<FeedbackEntity> list;
		private Activity activity;
		
		public FeedbackAdapter(Activity activity, ArrayList<FeedbackEntity> list) {
			this.list = list;
			this.activity = activity;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is returned as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled, so both branches below set title, gravity, background,
			// padding and layout params anew; leaving one out would carry the previous row's look
			// over.
			if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.feedback_list_item, null);
            }
			TextView titleTv = (TextView) convertView.findViewById(R.id.titleTv);
			TextView contentTv = (TextView) convertView.findViewById(R.id.contentTv);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			
			FeedbackEntity entity = list.get(position);
			if(4 != entity.direction) {
				// time is in seconds; both sides reduce to whole days since the epoch, e.g. time
				// 259205 gives day 3, and equal days pick the today format; times are multiplied
				// by 1000 for the millisecond formatters.
				if(System.currentTimeMillis()/1000/60/60/24 == entity.time/60/60/24) {
					titleTv.setText(Html.fromHtml(
							"<font size=\"14\" color=\"#666666\">" + AppUtils.getFormatTime(entity.time * 1000) + "</font>"
							+ "<font size=\"18\" color=\"#0276B1\"> 我</font>"));
				} else {
					titleTv.setText(Html.fromHtml(
							"<font size=\"14\" color=\"#666666\">" + AppUtils.getTime(entity.time * 1000) + "</font>"
							+ "<font size=\"18\" color=\"#0276B1\"> 我</font>"));
				}
				titleTv.setGravity(Gravity.RIGHT);
				contentTv.setBackgroundResource(R.drawable.feedback_img_dialog_b);
				contentTv.setPadding(5, 5, 20, 5);
				params.rightMargin = 60;
				params.leftMargin = 30;
				params.bottomMargin = 30;
				params.gravity = Gravity.RIGHT;
				contentTv.setLayoutParams(params);
			} else {
				if(System.currentTimeMillis()/1000/60/60/24 == entity.time/60/60/24) {
					titleTv.setText(Html.fromHtml(
						"<font size=\"18\" color=\"#0276B1\">M+ </font>"
						+ "<font size=\"14\" color=\"#666666\">" + AppUtils.getFormatTime(entity.time * 1000) + "</font>"));
				} else {
					titleTv.setText(Html.fromHtml(
							"<font size=\"18\" color=\"#0276B1\">M+ </font>"
							+ "<font size=\"14\" color=\"#666666\">" + AppUtils.getTime(entity.time * 1000) + "</font>"));
				}
				titleTv.setGravity(Gravity.LEFT);
				contentTv.setBackgroundResource(R.drawable.feedback_img_dialog_a);
				contentTv.setPadding(20, 5, 5, 5);
				params.leftMargin = 60;
				params.rightMargin = 30;
				params.bottomMargin = 30;
				params.gravity = Gravity.LEFT;
				contentTv.setLayoutParams(params);
			}
			
			// Content is HTML, so the <br> added when sending shows as line breaks.
			contentTv.setText(Html.fromHtml(entity.content));
			 
			return convertView;
		}
	}

	@Override
	void back() {
		finish();
	}

	@Override
	void next() {}

}
