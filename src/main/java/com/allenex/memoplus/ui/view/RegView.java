/*
 * Registration form that validates an email-style user name, a password and an optional referrer
 * email, then passes them to an OnRegClickedListener. The confirm button and the keyboard's done
 * action on the referrer field both call submit(). submit() runs dataValidCheck() and calls the
 * listener only when every rule passes, so the listener must be set before the user can submit.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegView extends LinearLayout {
	private OnRegClickedListener onRegClickedListener;
	private EditText recommandEdt;
	private Button confirmBtn;
	private EditText userNameEdt;
	private EditText pwdEdt;
	private Context context;

	/**
	 * Inflates the reg layout with the hosting Activity's inflater, so this view needs an Activity
	 * context. The children are attached to this layout before initView() looks them up.
	 */
	public RegView(Context context, AttributeSet attrs) {
		super(context, attrs);

		((Activity) getContext()).getLayoutInflater().inflate(R.layout.reg,
				this);
		this.context = context;
		initView();
	}

	private void initView() {
		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		userNameEdt = (EditText) findViewById(R.id.userNameEdt);
		userNameEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		userNameEdt.setTag(userNameEdt.getHint());
		userNameEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());

		pwdEdt = (EditText) findViewById(R.id.pwdEdt);
		pwdEdt.setTag(pwdEdt.getHint());
		pwdEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());

		recommandEdt = (EditText) findViewById(R.id.recommandEdt);
		recommandEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		recommandEdt.setTag(recommandEdt.getHint());
		recommandEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		recommandEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the last field submits just like the button; returning false leaves the
				// event to the default editor handling.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					submit();
				}
				return false;
			}
		});
	}

	private void submit() {
		if (dataValidCheck()) {
			String userName = userNameEdt.getText().toString().trim();
			// The password is not trimmed, so spaces are kept as typed and count toward its
			// length.
			String password = pwdEdt.getText().toString();
			String recommandUser = recommandEdt.getText().toString().trim();
			onRegClickedListener.onClicked(userName, password, recommandUser);
		}
	}

	public String getUserName(){
		return userNameEdt.getText().toString().trim();
	}
	
	public String getPassword(){
		return pwdEdt.getText().toString();
	}
	
	public void setUserName(String userName){
		userNameEdt.setText(userName);
	}
	
	public void setPassword(String password){
		pwdEdt.setText(password);
	}
	
	public void setOnRegClickedListener(
			OnRegClickedListener onRegClickedListener) {
		this.onRegClickedListener = onRegClickedListener;
	}

	public interface OnRegClickedListener {
		void onClicked(String userName, String password, String recommandUser);
	}

	/**
	 * Rules run in a fixed order and only the first failure is shown as a notification: user name
	 * present, user name matches the pattern, password present, password at least
	 * Constants.PWD_LEN characters, then, only when a referrer is typed, referrer matches the
	 * pattern and is not equal to the user name.
	 */
	private boolean dataValidCheck() {
		boolean isValid;

		String userName = userNameEdt.getText().toString().trim();
		if (userName.length() == 0) {
			FrameUtil.ShowNotification(context, "邮箱不能为空!");
			isValid = false;
		} else {
			Pattern p = Pattern
					.compile("^[-_a-z0-9+*$^&%=~!?{}]++(?:\\.[-_a-z0-9+*$^&%=~!?{}]+)*+@(?:(?![-.])[-a-z0-9.]+(?<![-.])\\.[a-z]{2,6}|\\d{1,3}(?:\\.\\d{1,3}){3})$", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(userName);
			boolean bIsValid = m.matches();
			if (bIsValid) {
				if (pwdEdt.getText().length() == 0) {
					FrameUtil.ShowNotification(context, "密码不能为空!");
					isValid = false;
				} else {
					if (Constants.PWD_LEN <= pwdEdt.getText().length()) {
						String recommandName = recommandEdt.getText()
								.toString().trim();
						if (recommandName.length() != 0) {
							Pattern p2 = Pattern
									.compile("^[-_a-z0-9+*$^&%=~!?{}]++(?:\\.[-_a-z0-9+*$^&%=~!?{}]+)*+@(?:(?![-.])[-a-z0-9.]+(?<![-.])\\.[a-z]{2,6}|\\d{1,3}(?:\\.\\d{1,3}){3})$", Pattern.CASE_INSENSITIVE);
							Matcher m2 = p2.matcher(recommandName);
							boolean bRecommandValid = m2.matches();
							if (bRecommandValid) {
								// This is an exact, case-sensitive comparison of the two trimmed
								// strings.
								if(recommandName.equals(userName)){
									FrameUtil.ShowNotification(context, "推荐人不能是您自己!");
									isValid = false;
								}else{
									isValid = true;
								}
							} else {
								FrameUtil.ShowNotification(context, "无效的推荐人邮箱地址!");
								isValid = false;
							}
						} else {
							isValid = true;
						}
					} else {
						FrameUtil.ShowNotification(context, "密码长度不能小于4位!");
						isValid = false;
					}
				}
			} else {
				FrameUtil.ShowNotification(context, "无效的邮箱地址!");
				isValid = false;
			}
		}

		return isValid;
	}

}
