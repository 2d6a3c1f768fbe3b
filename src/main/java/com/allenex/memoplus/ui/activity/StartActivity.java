/*
 * Runs the login and registration screen: two tab buttons swap a LoginView or a RegView into a
 * scroll container, and their click listeners send credentials to the server through LoginUploader
 * or RegUploader. Replies arrive as Message objects on regHandler and loginHandler, which read a
 * result code from arg1. A successful registration leads straight into a login with the same
 * credentials, which every path keeps in the shared userName and password fields. A successful
 * login stores the server's account, item, push, location and task data locally and then opens
 * MainActivity. A code of 104 wipes local data and retries the login as a forced login.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.application.MemoPlusApp;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.data.AccountEntity;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.entity.data.PoiEntity;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.LoginUploader;
import com.allenex.memoplus.http.RegUploader;
import com.allenex.memoplus.service.PushService1;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.view.LoginView;
import com.allenex.memoplus.ui.view.RegView;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends SuperActivity {
	private ScrollView containerArea;
	private LoginView loginView;
	private RegView regView;
	private RelativeLayout selectArea;
	
	private Button loginBtn;
	private Button regBtn;
	
	/**
	 * Credentials from the latest login or registration attempt. forceLoginProc and the login
	 * after registration reuse them, and loginSuccessProc saves them to preferences.
	 */
	private String userName;
	private String password;
		
	/**
	 * Handles the RegUploader reply. Codes -1, 800 and above, and 201 to 207 each close the dialog
	 * and show a notice. Any other code, such as 0 or 208, counts as success and falls through to
	 * a login.
	 */
	private Handler regHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply can arrive after the activity has begun finishing; the dialog work and the
			// follow-up login are skipped then.
			if(isInterrupt()) {
				AppUtils.log(8, "MemoPlus", "Activity already finished, regHandler process interrupt!");
				return;
			}
			
			int retCode = msg.arg1;
			if(-1 == retCode || retCode >= 800) {
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "注册失败, 请稍后重试!");
				return;
			} else if(202 == retCode) {
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "该邮箱已注册");
				return;
			} else if(203 == retCode) {
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "昵秒冲突(暂时可能用不到)");
				return;
			} else if(201 == retCode) {
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "内部错误");
				return;
			} else if(204 == retCode) {
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "没有邀请码");
				return;
			} else if(205 == retCode) {
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "邀请码不合法");
				return;
			} else if(206 == retCode) {
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "密码为空");
				return;
			} else if(207 == retCode) {
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "邮箱格式不正确");
				return;
			}
			setProgressText("正在登陆，请稍候...");
			
			// This login sends edit time "0" rather than the saved one and sets no refresh flag,
			// unlike the login button path.
			LoginUploader uploader = new LoginUploader(StartActivity.this, loginHandler, 
					getResources().getString(R.string.ip)+getResources().getString(R.string.login), 
					AppUtils.getVersion(StartActivity.this));
			uploader.setEditTime("0");
			uploader.setUserName(userName);
			uploader.setPassword(password);
			uploader.upload(StartActivity.this);
		}
	};
	
	/**
	 * Handles LoginUploader replies from all three login paths. Codes not listed here, for example
	 * 106, do nothing and leave the progress dialog showing.
	 */
	private Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(isInterrupt()) {
				AppUtils.log(8, "MemoPlus", "Activity already finished, loginHandler process interrupt!");
				return;
			}
			
			int retCode = msg.arg1;
			switch(retCode) {
			case -1:
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "网络错误，请检查网络设置!");
				break;
			case 0:
				// Data is stored before MainActivity starts, and finish() takes this screen off
				// the back stack.
				loginSuccessProc(msg);
				cancelProgressDialog();
				Intent it = new Intent(StartActivity.this, MainActivity.class);
				startActivity(it);
				finish();
				break;
			case 101:
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "该邮箱还未注册!");
				break;
			case 102:
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "密码错误，请重试!");
				break;
			case 103:
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "登录失败，请重试!");
				break;
			case 104:
				// Code 104 keeps the dialog open. forceLoginProc clears local state and sends
				// another login, whose reply comes back to this same handler.
				setProgressText("更换手机登陆，正在重新授权...");
				forceLoginProc();
				break;
			case 105:
				cancelProgressDialog();
				FrameUtil.ShowNotification(StartActivity.this, "登录失败，请重试!");
				break;
			}
		}
	};
	
	/**
	 * The login button path sends the saved task_edit_time (default "0") with refresh set to 1.
	 */
	private LoginView.OnLoginClickedListener onLoginClickedListener = new LoginView.OnLoginClickedListener(){
		@Override
		public void onClicked(String user_name, String pwd) {
			showProgressDialog("正在登陆，请稍候...");
			
			userName = user_name;
			password = pwd;
			SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
			LoginUploader uploader = new LoginUploader(StartActivity.this, loginHandler, 
					getResources().getString(R.string.ip)+getResources().getString(R.string.login), 
					AppUtils.getVersion(StartActivity.this));
			uploader.setEditTime(settings.getString("task_edit_time", "0"));
			uploader.setUserName(user_name);
			uploader.setPassword(pwd);
			uploader.setRefresh(1);
			uploader.upload(StartActivity.this);
		}
	};

	private LoginView.OnFindPwdClickedListener onFindPwdClickedListener = new LoginView.OnFindPwdClickedListener() {
		@Override
		public void onClicked() {
			Intent it = new Intent(StartActivity.this, FindPwdActivity.class);
			startActivity(it);
		}
	};
	
	private RegView.OnRegClickedListener onRegClickedListener = new RegView.OnRegClickedListener() {
		@Override
		public void onClicked(String userName, String pwd, String recommandUser) {
			// Stored before the request so that regHandler can log in with them once registration
			// succeeds.
			StartActivity.this.userName = userName;
			StartActivity.this.password = pwd;
			
			showProgressDialog("正在注册，请稍候...");
			RegUploader uploader = new RegUploader(regHandler, getResources().getString(R.string.ip)+getResources().getString(R.string.register));
			uploader.setUserName(userName);
			uploader.setPassword(pwd);
			uploader.setRecommander(recommandUser);
			uploader.upload(StartActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		
		selectArea = (RelativeLayout) findViewById(R.id.selectArea);
		loginView = new LoginView(this, null);
		// Prefills the login form with the user name saved by loginSuccessProc; the value is null
		// when none was saved.
		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
		String lastUserName = settings.getString("user_name", null);
		loginView.setUserName(lastUserName);
		loginView.setOnLoginClickedListener(onLoginClickedListener);
		loginView.setOnFindPwdClickedListener(onFindPwdClickedListener);
		regView = new RegView(this, null);
		regView.setOnRegClickedListener(onRegClickedListener);
		
		containerArea = (ScrollView) this.findViewById(R.id.containerArea);
		containerArea.addView(loginView);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		regBtn = (Button) findViewById(R.id.regBtn);
		
		// The starting tab state matches the login button's click handler: login is highlighted
		// and register is plain.
		regBtn.setBackgroundResource(R.drawable.login_btn_register);
		regBtn.setTextColor(getResources().getColor(R.color.text));
		
		loginBtn.setBackgroundResource(R.drawable.login_btn_login_click);
		loginBtn.setTextColor(Color.WHITE);
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first because a ScrollView can hold only one direct child.
				containerArea.removeAllViews();
				containerArea.addView(loginView);
				regBtn.setBackgroundResource(R.drawable.login_btn_register);
				regBtn.setTextColor(getResources().getColor(R.color.text));
				
				loginBtn.setBackgroundResource(R.drawable.login_btn_login_click);
				loginBtn.setTextColor(Color.WHITE);
			}
		});
		
		regBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				containerArea.removeAllViews();
				containerArea.addView(regView);
				regBtn.setBackgroundResource(R.drawable.login_btn_register_click);
				regBtn.setTextColor(Color.WHITE);
				
				loginBtn.setBackgroundResource(R.drawable.login_btn_login);
				loginBtn.setTextColor(getResources().getColor(R.color.text));
			}
		});
	}

	/**
	 * Resets preferences to a fresh-account state and deletes tasks, notifications and the balance
	 * log. It then resets item 1 to 3 available out of 7 and logs in again with force and refresh
	 * both set to 1.
	 */
	private void forceLoginProc() {
		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("user_name");
		editor.remove("pwd");
		editor.remove("limit_id");
		editor.remove("money");
		editor.putBoolean("guide_skip", false);
		editor.putInt("exe_count", 0);
		editor.putLong("last_done_time", 0);
		editor.putString("task_edit_time", "0");
		editor.putInt("total_slot", 5);
		editor.putInt("unlock_slot", 2);
		editor.putBoolean("firstlogin", false);
		editor.commit();
		
		TaskManager manager = TaskManager.getTaskManager(this);
		manager.deleteTask(null);
		MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(this);
		dbHelper.deleteAllNotification();
		dbHelper.deleteAllBalanceLog();
		ItemEntity itemEntity = new ItemEntity();
		itemEntity.setId(1);
		itemEntity.setAvailable(3);
		itemEntity.setNumber(7);
		dbHelper.updateItemCount(itemEntity);
		
		LoginUploader uploader = new LoginUploader(this, loginHandler, 
				getResources().getString(R.string.ip)+getResources().getString(R.string.login), 
				AppUtils.getVersion(StartActivity.this));
		// task_edit_time was just committed as "0", so this reads "0".
		uploader.setEditTime(settings.getString("task_edit_time", "0"));
		uploader.setUserName(userName);
		uploader.setPassword(password);
		uploader.setForce(1);
		uploader.setRefresh(1);
		uploader.upload(this);
	}
	
	/**
	 * Copies a successful login reply into local storage. Bundle fields go to preferences and the
	 * database, while the task list comes in msg.obj.
	 */
	private void loginSuccessProc(Message msg) {
		Bundle d = msg.getData();
		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
		//保存配置数据
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("refresh", 0);
		editor.putString("user_name", userName);
		editor.putString("pwd", password);
		editor.putString("limit_id", d.getString("limit_id"));
		editor.putBoolean("firstlogin", d.getBoolean("first"));
		editor.putInt("task_cap", d.getInt("task_cap"));
		editor.putInt("money", d.getInt("balance"));
		editor.putInt("exe_count", d.getInt("exe_count"));
		// A zero edit time from the server leaves the stored value unchanged.
		if(0 != d.getLong("task_edit_time")) {
			editor.putString("task_edit_time", String.valueOf(d.getLong("task_edit_time")));
		}
		editor.commit();
		
		//保存第三方认证
		ArrayList<AccountEntity> accountList = (ArrayList<AccountEntity>) d.getSerializable("account_list");
		// Each bound third-party account gets status 2 and its uid in preferences, and status 2 in
		// memory when its channel entity exists.
		for(AccountEntity account : accountList) {
			settings.edit().putInt("channel_status_int_"+account.channelId, 2).commit();
			settings.edit().putString("active_"+account.channelId, account.uid).commit();
			ChannelEntity c = AppUtils.getChannelEntity(account.channelId);
			if(null != c) {
				c.setStatus(2);
			}
		}
		
		int task_limit = d.getInt("task_limit");
		int task_cap = d.getInt("task_cap");
		//保存道具信息
		MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(this);
		ItemEntity itemEntity = new ItemEntity();
		itemEntity.setId(1);
		// Item 1 holds the remaining capacity: task_limit 10 and task_cap 7 give 3 available, with
		// 7 as the number.
		itemEntity.setAvailable(task_limit-task_cap);
		itemEntity.setNumber(task_cap);
		dbHelper.updateItemCount(itemEntity);
		
		//推送
		if(d.containsKey("rabbit_info")) {
			AppUtils.log(Log.VERBOSE, "Push", "Get rabbit_info!");
			PushAccountEntity push = (PushAccountEntity)d.getSerializable("rabbit_info");
			push.store(getApplicationContext());
			Bundle data = new Bundle();
			data.putSerializable("rabbit_info", push);
			// Stopping before starting restarts PushService1 with the new rabbit_info.
			PushService1.actionStop(getApplicationContext());
			PushService1.actionStart(getApplicationContext(), data);
		}
		
		//保存Poi数据
		ArrayList<PoiEntity> poiList = (ArrayList<PoiEntity>)d.getSerializable("poi_list");
		// A missing or empty location list leaves the stored locations untouched.
		if(null != poiList && poiList.size() != 0) {
			dbHelper.insertLocation(poiList);
		}
		
		//保存任务
		List<TaskEntity> list = (List<TaskEntity>)msg.obj;
		// Tasks are saved before the triggers below run on them.
		TaskManager manager = TaskManager.getTaskManager(this);
		manager.saveTask(list);
		dbHelper.close();
		dbHelper = null;
		
		
		MemoPlusApp app = (MemoPlusApp)getApplication();
		//为状态不为3的任务执行TDT01、TDT02触发器
		for(TaskEntity e : list) {
			if(3 != e.status) {
				Entity trigger = e.getTriggerEntity("TDT01");
				if(null != trigger) {
					Bundle data = new Bundle();
					data.putInt("TASKID", e.taskId);
					trigger.execute(this, data);
				}
				
				trigger = e.getTriggerEntity("TDT02");
				if(null != trigger) {
					Bundle data = new Bundle();
					data.putInt("TASKID", e.taskId);
					data.putInt("LOOPTYPE", e.loopType);
					data.putString("LOOPCONTENT", e.loopContent);		
					trigger.execute(this, data);
				}
			}
		}
	}
}
