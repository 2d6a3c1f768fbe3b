/*
 * Inflates the login layout into this LinearLayout and turns user input into two callbacks. A tap
 * on the login button or the keyboard's done action both go through submit. submit runs
 * dataValidCheck and, only when it passes, hands the trimmed email and the untrimmed password to
 * the login listener. A failed check shows one notification for the first problem found. A tap on
 * the find-password text shows it in the alert colour, and 200 ms later a Handler sets it back to
 * white and calls the find-password listener.
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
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

public class LoginView extends LinearLayout {
	private Button loginBtn;
	private OnLoginClickedListener onLoginClickedListener;
	private TextView findPwdBtn;
	private EditText userNameEdt;
	private EditText pwdEdt;
	private Context context;
	private OnFindPwdClickedListener onFindPwdClickedListener;
	
	/**
	 * Runs on the looper thread that created this view, 200 ms after the find-password tap;
	 * onFindPwdClickedListener must be set before the user can tap.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			findPwdBtn.setTextColor(Color.WHITE);
			onFindPwdClickedListener.onClicked();
		}
	};

	public LoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		((Activity) getContext()).getLayoutInflater().inflate(R.layout.login, this);
		
		this.context = context;
		
		initView();
	}

	private void initView() {
		loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		findPwdBtn = (TextView) findViewById(R.id.findPwdBtn);
		findPwdBtn.getPaint().setUnderlineText(true);
		findPwdBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				findPwdBtn.setTextColor(getResources().getColor(R.color.alert_text));
				// The message carries no data and handleMessage ignores its contents; it only
				// schedules the colour reset and the callback, so the alert colour stays visible
				// for the delay.
				Message message = new Message();
				handler.sendMessageDelayed(message, 200);
			}
		});
		
		userNameEdt = (EditText) findViewById(R.id.userNameEdt);
		userNameEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Keeps the hint text in the view's tag before the focus listener is attached, so the hint
		// stays reachable from the view itself.
		userNameEdt.setTag(userNameEdt.getHint());
		userNameEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		
		pwdEdt = (EditText) findViewById(R.id.pwdEdt);
		pwdEdt.setTag(pwdEdt.getHint());
		pwdEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		pwdEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					submit();
				}
				
				// Returning false leaves the action unconsumed, so the editor's own handling of
				// the done action still runs after submit.
				return false;
			}
		});
	}

	/**
	 * Requires setOnLoginClickedListener to have been called; the email is trimmed, but the
	 * password is passed exactly as typed, so spaces count toward both its value and its length.
	 */
	private void submit() {
		if(dataValidCheck()){
			String userName = userNameEdt.getText().toString().trim();
			String password = pwdEdt.getText().toString();
			onLoginClickedListener.onClicked(userName, password);
		}
	}
	
	public String getUserName(){
		// Trims the same way submit does, so callers get the same username that the login listener
		// receives.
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
	
	/**
	 * 设置登录点击事件监听器
	 * @param onLoginClickedListener
	 */
	public void setOnLoginClickedListener(OnLoginClickedListener onLoginClickedListener) {
		this.onLoginClickedListener = onLoginClickedListener;
	}

	/**
	 * 设置找回密码点击事件监听器
	 * @param onFindPwdClickedListener
	 */
	public void setOnFindPwdClickedListener(OnFindPwdClickedListener onFindPwdClickedListener) {
		this.onFindPwdClickedListener = onFindPwdClickedListener;
	}


	/**
	 * 登录数据有效性检查
	 * @return
	 */
	private boolean dataValidCheck(){
		
		String userName = userNameEdt.getText().toString().trim();
		boolean isValid = false;
		
		if(0 != userName.length()){
			Pattern p;
			Matcher m;	
			boolean bIsValid;
			
			// This accepts local parts of letters, digits and listed symbols, with dot-separated
			// segments. The domain is a dotted hostname with a 2-6 letter ending, or four dotted
			// groups of 1-3 digits. Letters match in either case.
			p = Pattern.compile("^[-_a-z0-9+*$^&%=~!?{}]++(?:\\.[-_a-z0-9+*$^&%=~!?{}]+)*+@(?:(?![-.])[-a-z0-9.]+(?<![-.])\\.[a-z]{2,6}|\\d{1,3}(?:\\.\\d{1,3}){3})$", Pattern.CASE_INSENSITIVE);
			m = p.matcher(userName);
			bIsValid = m.matches();
			if(!bIsValid){
				FrameUtil.ShowNotification(context, "邮箱格式不正确!");
			}
			else{
				if(0 == pwdEdt.getText().length()){
					FrameUtil.ShowNotification(context, "请填写登陆密码!");
				}
				else if(Constants.PWD_LEN > pwdEdt.getText().length()){
					FrameUtil.ShowNotification(context, "密码长度不能小于4位!");
				}
				else {
					isValid = true;
				}
			}
		}
		else{
			FrameUtil.ShowNotification(context, "请填写邮箱!");
		}
		
		return isValid;
	}
	
	/**
	 * Called only after validation passes, with the trimmed email and the raw password.
	 */
	public interface OnLoginClickedListener{
		public void onClicked(String userName, String password);
	}
	
	public interface OnFindPwdClickedListener{
		public void onClicked();
	}
}
