/*
 * Dialog-styled screen for changing the account password. The confirm button runs validCheck on
 * the three fields and on the password saved in preferences. It then shows a progress dialog and
 * hands the old and new passwords to ResetPwdUploader, which reports back through handler with a
 * result code in arg1. On success, the handler restarts the push service, wipes stored account
 * state and local data, and returns the user to StartActivity. The fields are prefilled from
 * static Constants values, which validCheck clears when they fail.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.allenex.memoplus.http.ResetPwdUploader;
import com.allenex.memoplus.service.PushService1;
import com.allenex.memoplus.service.TaskManager;

public class ModPwdActivity extends SuperActivity {
	private EditText oldPwdEdt, newPwdEdt, confirmPwdEdt;
	private Button confirmBtn, cancelBtn;

	/**
	 * arg1 of -1 means a timeout and 0 means success; any other value is reported as a wrong old
	 * password. The progress dialog is cancelled first in every case.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancelProgressDialog();
			int result = msg.arg1;

			if (-1 == result) {
				FrameUtil.ShowNotification(ModPwdActivity.this, "修改密码超时, 请稍后重试!");
			} else if (0 == result) {

				Bundle b = new Bundle();
				// The push service is stopped, then started again with a freshly constructed
				// PushAccountEntity under the key rabbit_info.
				PushAccountEntity pushAccount = new PushAccountEntity();
				b.putSerializable("rabbit_info", pushAccount);
				PushService1.actionStop(getApplicationContext());
				PushService1.actionStart(getApplicationContext(), b);

				SharedPreferences settings = getSharedPreferences(
						"memoplus", MODE_PRIVATE);
				SharedPreferences.Editor alterSetting = settings.edit();
				// Channels whose defaultStatus is not 1 lose their stored keys and get status 0;
				// default channels keep theirs.
				for (ChannelEntity channel : Constants.channelList) {
					if (1 != channel.defaultStatus) {
						// 置渠道状态为关闭
						alterSetting.remove("active_" + channel.id);
						alterSetting.remove("channel_status_int_"
								+ channel.id);
						channel.status = 0;
					}
				}
				alterSetting.remove("user_name");
				alterSetting.remove("pwd");
				alterSetting.remove("limit_id");
				alterSetting.remove("money");
				alterSetting.remove("ACCONPLISH");
				alterSetting.putBoolean("guide_skip", false);
				alterSetting.putInt("exe_count", 0);
				alterSetting.putLong("last_done_time", 0L);
				alterSetting.putString("task_edit_time", "0");
				alterSetting.putInt("total_slot", 6);
				alterSetting.putInt("unlock_slot", 3);
				alterSetting.putBoolean("firstlogin", true);
				alterSetting.putInt("", 0);
				alterSetting.putInt("refresh", 1);
				// pwd is also removed above, but SharedPreferences.Editor applies all removals
				// before puts on commit, so the new password is what gets stored.
				alterSetting
						.putString("pwd", confirmPwdEdt.getText().toString());

				// commit writes synchronously, so preferences are reset before the static session
				// values below are changed.
				alterSetting.commit();
				Constants.AUTO_LOGIN = false;
				Constants.FIRST_LOGIN = true;
				Constants.LIMITID.set(0);
				Constants.USERNAME = null;
				if (null != Constants.PHONECONCURRENTHASHMAP) {
					Constants.PHONECONCURRENTHASHMAP.clear();
				}
				Constants.PHONECONCURRENTHASHMAP = null;
				TaskManager pm = TaskManager
						.getTaskManager(ModPwdActivity.this);
				pm.deleteTask(null);
				MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(
						ModPwdActivity.this);
				dbHelper.deleteAllNotification();
				dbHelper.deleteAllBalanceLog();
				dbHelper.deleteAllFeedback();
				dbHelper.deleteAllLocation();
				// Item 1's available plus number is what MainActivity's taskLimitCheck treats as
				// the slot total. Here it goes back to 3 + 7 = 10.
				ItemEntity item = new ItemEntity();
				item.setId(1);
				item.setAvailable(3);
				item.setNumber(7);
				dbHelper.updateItemCount(item);
				
				FrameUtil.ShowNotification(ModPwdActivity.this, "修改密码成功, 请您重新登录!");

				// Other activities are closed before StartActivity is launched, so the user lands
				// on it to log in again.
				closeAllActivity();

				Intent i = new Intent(ModPwdActivity.this, StartActivity.class);
				startActivity(i);
			} else {
				FrameUtil.ShowNotification(ModPwdActivity.this, "原始密码不正确, 请重新输入!");
			}
		}

	};

	/**
	 * Places the dialog window at x 0 and y half the display height, at full width, before the
	 * superclass call.
	 */
	@Override
	public void onAttachedToWindow() {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// 设置dialog显示的位置
		lp.x = 0;
		lp.y = window.getWindowManager().getDefaultDisplay().getHeight() / 2;
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		onWindowAttributesChanged(lp);
		super.onAttachedToWindow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 不显示title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mod_pwd);

		// 动画效果
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);

		oldPwdEdt = (EditText) findViewById(R.id.oldPwdEdt);
		// Each field is refilled from its Constants value when one is present.
		if (null != Constants.oldPwd) {
			oldPwdEdt.setText(Constants.oldPwd);
		}
		newPwdEdt = (EditText) findViewById(R.id.newPwdEdt);
		if (null != Constants.newPwd) {
			newPwdEdt.setText(Constants.newPwd);
		}
		confirmPwdEdt = (EditText) findViewById(R.id.confirmPwdEdt);
		if (null != Constants.confirmPwd) {
			confirmPwdEdt.setText(Constants.confirmPwd);
		}
		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPwd = oldPwdEdt.getText().toString();
				String newPwd = newPwdEdt.getText().toString();
				String confirmPwd = confirmPwdEdt.getText().toString();

				// validCheck shows its own message, so a failure just stops here.
				if (!validCheck(oldPwd, newPwd, confirmPwd)) {
					return;
				}

				showProgressDialog("正在修改密码，请稍后...");

				// The endpoint is the ip string resource followed by the reset_pw string resource.
				ResetPwdUploader upload = new ResetPwdUploader(handler, getResources()
						.getString(R.string.ip)
						+ getResources().getString(R.string.reset_pw));
				upload.setOldPwd(oldPwd);
				upload.setNewPwd(newPwd);
				upload.upload(ModPwdActivity.this);
				
			}

		});
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a message: old empty, old
	 * shorter than PWD_LEN, new empty, new too short, confirm empty, new equal to old, new
	 * different from confirm, and old not matching the saved pwd. For example, old abcd and new
	 * abcd fail on the sixth check. Failures clear the Constants prefill values they concern.
	 */
	private boolean validCheck(String oldPwd, String newPwd, String confirmPwd) {
		SharedPreferences settings = getSharedPreferences("memoplus",
				MODE_PRIVATE);
		if (0 == oldPwd.length()) {
			FrameUtil.ShowNotification(this, "旧密码不能为空!");
			return false;
		} else if (Constants.PWD_LEN > oldPwd.length()) {
			FrameUtil.ShowNotification(this, "旧密码长度不能小于4位!");
			return false;
		} else if (0 == newPwd.length()) {
			FrameUtil.ShowNotification(this, "新密码不能为空!");
			return false;
		} else if (Constants.PWD_LEN > newPwd.length()) {
			FrameUtil.ShowNotification(this, "新密码长度不能小于4位!");
			return false;
		} else if (0 == confirmPwd.length()) {
			FrameUtil.ShowNotification(this, "确认密码不能为空!");
			return false;
		} else if (newPwd.equals(oldPwd)) {
			FrameUtil.ShowNotification(this, "新旧密码不允许相同!");
			Constants.newPwd = null;
			Constants.confirmPwd = null;
			return false;
		} else if (!newPwd.equals(confirmPwd)) {
			FrameUtil.ShowNotification(this, "两次输入的密码不一致!");
			Constants.newPwd = null;
			Constants.confirmPwd = null;
			return false;
		} else if (!settings.getString("pwd", "").equals(oldPwd)) {
			FrameUtil.ShowNotification(this, "旧密码不正确, 请重新输入!");
			Constants.oldPwd = null;
			return false;
		}

		return true;
	}
}
