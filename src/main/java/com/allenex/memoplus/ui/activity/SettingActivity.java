/*
 * Builds the settings screen, where each row either flips a stored preference or opens another
 * screen. The task-completion reminder is kept as the boolean "task_notify" in the private
 * "memoplus" preferences. It is read once in onCreate to set the check box and label, and written
 * back on each tap. The do-not-disturb summary is read in onResume instead, from the same
 * preferences file under keys that SilenceActivity defines, so changes made on that screen show up
 * as soon as the user returns here.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.ui.custom.LogoutAlertDialog;
import com.mobclick.android.MobclickAgent;

public class SettingActivity extends TopBottomActivity {

	private LinearLayout logoutBtn;
	private LinearLayout modPwdBtn;
	private LinearLayout aboutBtn;
	private LinearLayout accountBtn;
	private LinearLayout balanceBtn;
	private LinearLayout pushBtn;
	private LinearLayout helpBtn;
	private CheckBox taskNotifyChk;
	private TextView taskNotifyTv;
	private LinearLayout taskNotifyBtn;
	private LinearLayout checkVersionBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.setting);
		
		this.initFixedView(0, "设置", "", null, null, null);
		
		taskNotifyChk = (CheckBox) findViewById(R.id.taskNotifyChk);
		taskNotifyTv = (TextView) findViewById(R.id.taskNotifyTv);
		SharedPreferences settings = this.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		// A missing key counts as on, so a fresh install shows the reminder as enabled.
		boolean notifyCheck = settings.getBoolean("task_notify", true);
		if (notifyCheck) {
			taskNotifyChk.setChecked(true);
			taskNotifyTv.setText("任务完成提醒已开启");
		} else {
			taskNotifyChk.setChecked(false);
			taskNotifyTv.setText("任务完成提醒已关闭");
		}
		taskNotifyBtn = (LinearLayout)this.findViewById(R.id.taskNotifyBtn);
		taskNotifyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Most rows report their own event code before acting; the account, push, help and
				// silence rows report none.
				MobclickAgent.onEvent(SettingActivity.this, "SETTING", "S_6");
				// The box is toggled first and then read, so the value saved and the label shown
				// are the new state: a tap on a checked box stores false.
				taskNotifyChk.toggle();
				SharedPreferences settings = SettingActivity.this.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
				Editor editor = settings.edit();
				if (taskNotifyChk.isChecked()) {
					editor.putBoolean("task_notify", true);
					taskNotifyTv.setText("任务完成提醒已开启");
				} else {
					editor.putBoolean("task_notify", false);
					taskNotifyTv.setText("任务完成提醒已关闭");
				}
				// commit writes synchronously, so the new value is persisted before the handler
				// returns.
				editor.commit();
			}
		});
		modPwdBtn = (LinearLayout)this.findViewById(R.id.modPwdBtn);
		modPwdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SettingActivity.this, "SETTING", "S_2");
				Intent intent = new Intent(SettingActivity.this, ModPwdActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		logoutBtn = (LinearLayout)this.findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SettingActivity.this, "SETTING", "S_3");
				String desc = "注销后将返回到登录界面\r\n您的任务继续在服务器端执行";
				String note = "确认要注销么?";
				// Confirmation and the logout itself are left to LogoutAlertDialog; this handler
				// only shows it.
				new LogoutAlertDialog(SettingActivity.this, desc, note).show();
			}
		});
		// 关于
		aboutBtn = (LinearLayout)this.findViewById(R.id.aboutBtn);
		aboutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SettingActivity.this, "SETTING", "S_4");
				Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		// 我的账户
		accountBtn = (LinearLayout) this.findViewById(R.id.accountBtn);
		accountBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, AccountActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		balanceBtn = (LinearLayout) this.findViewById(R.id.balanceBtn);
		balanceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SettingActivity.this, "SETTING", "S_1");
				Intent intent = new Intent(SettingActivity.this, BalanceActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		pushBtn = (LinearLayout) this.findViewById(R.id.pushBtn);
		pushBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, PushStatusActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		helpBtn = (LinearLayout) this.findViewById(R.id.helpBtn);
		helpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, GuideV2Activity.class);
				// GuideV2Activity receives these two flags, and from this screen both are always
				// true.
				intent.putExtra("HASLOGIN", true);
				intent.putExtra("JUSTFINISH", true);
				SettingActivity.this.startActivity(intent);
			}
		});
		findViewById(R.id.silenceBtn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, SilenceActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		// Runs on every return to this screen, so the summary reflects whatever SilenceActivity
		// last saved.
		SharedPreferences settings = getSharedPreferences("memoplus", Context.MODE_PRIVATE);
		boolean isKeepSilence = settings.getBoolean(SilenceActivity.KEEPSILENCE, false);
		if (isKeepSilence) {
			// These defaults match those in SilenceActivity, so a never-edited window reads
			// 22:00~08:00; each part is zero-padded, so 8 and 5 become "08:05".
			int fromHour = settings.getInt(SilenceActivity.FROMHOUR, 22);
			int fromMinute = settings.getInt(SilenceActivity.FROMMINUTE, 0);
			int toHour = settings.getInt(SilenceActivity.TOHOUR, 8);
			int toMinute = settings.getInt(SilenceActivity.TOMINUTE, 0);
			((TextView) findViewById(R.id.silence_swith)).setText("已开启   " + String.format("%02d", fromHour) + ":"
					+ String.format("%02d", fromMinute) + "~" + String.format("%02d", toHour) + ":"
					+ String.format("%02d", toMinute));
		} else {
			((TextView) findViewById(R.id.silence_swith)).setText("已关闭");
		}
		super.onResume();
	}

	/**
	 * The top bar's back action simply closes this screen.
	 */
	@Override
	void back() {
		this.finish();
	}

	/**
	 * This screen offers no next action, so this does nothing.
	 */
	@Override
	void next() {
	}
}
