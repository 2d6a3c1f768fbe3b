/*
 * Asks for an account email, checks its shape with a regular expression, and passes it to
 * FindPwdUploader so a password can be mailed to it. The field is prefilled from the "memoplus"
 * preferences, and both the keyboard Done action and the confirm button go through submit. The
 * uploader reports back through handler, which closes the progress dialog and picks a message from
 * msg.arg1.
 */
package com.allenex.memoplus.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.http.FindPwdUploader;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindPwdActivity extends TopActivity {

	private LayoutInflater inflater;
	private View view;
	private EditText userNameEdt;
	private Button confirmBtn;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.findpwd, null);
		setContentView(view);
		initFixedView("找回密码", null);

		userNameEdt = (EditText) view.findViewById(R.id.userNameEdt);
		// Keeps the original hint in the view's tag alongside the focus listener that hides the
		// hint.
		userNameEdt.setTag(userNameEdt.getHint());
		userNameEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
		
		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
		String userName = settings.getString("user_name", null);
		if(userName != null) {
			userNameEdt.setText(userName);
		}
		// Done on the keyboard submits just like the button; returning false lets the default
		// editor action still run.
		userNameEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			public boolean onEditorAction(TextView v, int actionId,  
					KeyEvent event) {  
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
				}  
				return false;  
			}  
		});  

		confirmBtn = (Button) view.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					submit();
				}
			});
	}
	
	private void submit() {
		// An empty field stops here with a notification and no request.
		if (userNameEdt.getText().length() == 0)
		{
			FrameUtil.ShowNotification(this, "邮箱不能为空!");
			return;
		}
		Pattern p = Pattern
				.compile("^[-_a-z0-9+*$^&%=~!?{}]++(?:\\.[-_a-z0-9+*$^&%=~!?{}]+)*+@(?:(?![-.])[-a-z0-9.]+(?<![-.])\\.[a-z]{2,6}|\\d{1,3}(?:\\.\\d{1,3}){3})$", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(userNameEdt.getText().toString());
		boolean bIsValid = m.matches();

		if (!bIsValid)
		{
			FrameUtil.ShowNotification(this, "无效的邮箱地址!");
			return;
		}

		// This dialog is closed in handler when the uploader reports back.
		showProgressDialog("正在发送密码, 请稍后...");

		FindPwdUploader uploader = new FindPwdUploader(handler,
				getResources().getString(R.string.ip)
						+ getResources().getString(R.string.forget_pw));
		uploader.setUserName(userNameEdt.getText().toString());
		uploader.upload(FindPwdActivity.this);
	}
	
	@Override
	void back() {
		finish();
	}

	@Override
	void next() {}
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			cancelProgressDialog();
			// arg1 of -1 means a timeout, any other nonzero value an unregistered address, and 0
			// success.
			int retCode = msg.arg1;
			if (-1 == retCode)
			{
				FrameUtil.ShowNotification(FindPwdActivity.this,
						"找回密码超时，请稍后再试!");
			} else if (0 != retCode) {
				FrameUtil.ShowNotification(FindPwdActivity.this,"未注册的邮箱地址，请重新输入!");
			} else {
				// The address shown is read from the field when the reply arrives, so an edit made
				// during the request would show the new text.
				AppUtils.sysNotification(getApplicationContext(), null, true, false, "找回密码成功", "已发送密码到邮箱:"+userNameEdt.getText().toString()+". 请查收", 2);
			}
		}
	};
}
