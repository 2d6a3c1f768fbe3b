/*
 * A startup screen that plays a frame animation while it fetches a server token and then logs in
 * with the saved credentials, before routing the user onward. onCreate loads preferences into
 * static Constants fields and starts a TokenDownloader, whose result arrives in tokenHandler. If
 * no user name or password is stored, tokenHandler opens the guide or start screen; otherwise it
 * starts a LoginUploader that reports to loginHandler. loginHandler persists the server data and
 * schedules task alarms through loginSuccessProc, or on code 104 resets local state in
 * forceLoginProc and retries. The "memoplus" preferences and the "GUIDE_SHOW" flag, which is set
 * the first time any route is taken, are shared by every path.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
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
import com.allenex.memoplus.http.TokenDownloader;
import com.allenex.memoplus.service.PushService1;
import com.allenex.memoplus.service.SystemChangeTimerTask;
import com.allenex.memoplus.service.TaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class LoadingActivity extends TopActivity{
	/**
	 * Image whose drawable is the frame animation started once the window has focus.
	 */
	private ImageView loadingBar;
	/**
	 * Token received by tokenHandler; also copied to Constants.TOKEN.
	 */
	private String token = null;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs on each focus change, so the animation is restarted whenever the window regains
		// focus. The cast assumes the layout gives loadingBar an AnimationDrawable.
		AnimationDrawable  rocketAnimation = (AnimationDrawable) loadingBar.getDrawable();
		rocketAnimation.start();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		loadingBar = (ImageView)findViewById(R.id.loadingBar);

		Constants.IMEI = AppUtils.getIMEI(LoadingActivity.this);
		Constants.Exit = false;

		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);

		// limit_id is stored as a string, so it is parsed here; an absent key yields "0" and so 0.
		String limitID = settings.getString("limit_id", "0");
		Constants.LIMITID.set(Integer.parseInt(limitID));
		Constants.USERNAME = settings.getString("user_name", "");

		AppUtils.log(Log.VERBOSE, "Perf", "Login start:" + System.currentTimeMillis());

		// 获取Token
		TokenDownloader downloader = new TokenDownloader(tokenHandler, getResources().getString(R.string.ip)
				+ getResources().getString(R.string.gettoken));
		// The request is asynchronous: the result comes back as a Message to tokenHandler, with
		// arg1 0 meaning success and msg.obj holding the token.
		downloader.download(LoadingActivity.this);
	}

	/**
	 * Receives the token result; any arg1 other than 0 shows a failure notice and closes the
	 * activity without routing anywhere.
	 */
	private Handler tokenHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// When isInterrupt() reports true, the result is dropped so that a finished activity
			// does not start new screens.
			if (isInterrupt()) {
				AppUtils.log(8, "MemoPlus", "LoadingActivity already finished,tokenHandler process interrupt!");
				return;
			}

			switch (msg.arg1) {

				case 0:
					token = (String) msg.obj;
					SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
					String oldToken = settings.getString("token", "");
					Editor editor = settings.edit();
					editor.putString("token", token);
					editor.putString("imei", Constants.IMEI);
					editor.commit();
					Constants.TOKEN = token;
					Constants.LIMITID.set(Integer.parseInt(settings.getString("limit_id", "0")));
					// The SystemChangeTimerTask is scheduled one second later, and only when no
					// token was stored before and the new one is non-empty, i.e. on the first
					// successful token fetch.
					if (oldToken.equals("") && token != null && !token.equals("")) {
						new Timer().schedule(new SystemChangeTimerTask(LoadingActivity.this), 1000);
					}

					// An absent user name means no login has ever succeeded. In that case the
					// first visit sets GUIDE_SHOW and opens GuideV2Activity with HASLOGIN false,
					// and later visits open StartActivity.
					if (settings.getString("user_name", null) == null) { // never login success
						Intent intent = null;
						if (settings.getBoolean("GUIDE_SHOW", false)) {
							intent = new Intent(LoadingActivity.this, StartActivity.class);
						} else {
							settings.edit().putBoolean("GUIDE_SHOW", true).commit();
							intent = new Intent(LoadingActivity.this, GuideV2Activity.class);
							intent.putExtra("HASLOGIN", false);
						}
						startActivity(intent);
						finish();
						return;
					}

					String userName = settings.getString("user_name", null);
					String password = settings.getString("pwd", null);
					// The user name is already known to be present here, so this branch catches a
					// missing password and routes the same way as above.
					if (userName == null || password == null) {
						Intent intent = null;
						if (settings.getBoolean("GUIDE_SHOW", false)) {
							intent = new Intent(LoadingActivity.this, StartActivity.class);
						} else {
							settings.edit().putBoolean("GUIDE_SHOW", true).commit();
							intent = new Intent(LoadingActivity.this, GuideV2Activity.class);
							intent.putExtra("HASLOGIN", false);
						}
						startActivity(intent);
						finish();
						return;
					}

					LoginUploader loginUploader = new LoginUploader(LoadingActivity.this, loginHandler, getResources()
							.getString(R.string.ip)
							+ getResources().getString(R.string.login), AppUtils.getVersion(LoadingActivity.this));
					// Defaults are "0" for the edit time and 0 for refresh when login has never
					// stored them.
					loginUploader.setEditTime(settings.getString("task_edit_time", "0"));
					loginUploader.setUserName(userName);
					loginUploader.setPassword(password);
					loginUploader.setRefresh(settings.getInt("refresh", 0));
					loginUploader.upload(LoadingActivity.this);

					break;

				default:
					FrameUtil.ShowNotification(LoadingActivity.this, "启动失败, 请检查网络重试!");
					finish();
					break;
			}
		}
	};

	/**
	 * Receives login results keyed by arg1. 0 is success, 104 triggers a forced re-login, and 101,
	 * 102, 103, 105 and -1 show notices. Every non-success code, including unknown ones, ends at
	 * the routing block below.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (isInterrupt()) {
				AppUtils.log(8, "MemoPlus", "LoadingActivity already finished,loginHandler process interrupt!");
				return;
			}

			switch (msg.arg1) {
				case 0:
					// Server data must be stored before routing. "refresh" is then removed so that
					// the next startup sends the default 0.
					loginSuccessProc(msg);
					SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
					Editor editor = settings.edit();
					editor.remove("refresh");
					Intent intent = null;
					// A user who has already seen the guide goes straight to MainActivity;
					// otherwise the guide is shown once with HASLOGIN true.
					if (settings.getBoolean("GUIDE_SHOW", false)) {
						editor.commit();
						intent = new Intent(LoadingActivity.this, MainActivity.class);
					} else {
						editor.putBoolean("GUIDE_SHOW", true).commit();
						intent = new Intent(LoadingActivity.this, GuideV2Activity.class);
						intent.putExtra("HASLOGIN", true);
					}
					startActivity(intent);
					finish();
					return;

				case 101:
					FrameUtil.ShowNotification(LoadingActivity.this, "该邮箱还未注册!");
					break;

				case 102:
					FrameUtil.ShowNotification(LoadingActivity.this, "密码错误，请重试!");
					break;

				case 104:
					// Returns without routing: forceLoginProc sends a new login whose result comes
					// back to this same handler.
					forceLoginProc();
					return;

				case -1:
					FrameUtil.ShowNotification(LoadingActivity.this, "网络错误，请检查网络设置!");
					break;

				case 103:
				case 105:
					FrameUtil.ShowNotification(LoadingActivity.this, "登录失败，请重试!");
					break;

				default:
					break;
			}

			// Reached by every failure code. It routes like tokenHandler's no-credentials path,
			// with HASLOGIN false.
			Intent intent = null;
			if (getSharedPreferences("memoplus", MODE_PRIVATE).getBoolean("GUIDE_SHOW", false)) {
				intent = new Intent(LoadingActivity.this, StartActivity.class);
			} else {
				getSharedPreferences("memoplus", MODE_PRIVATE).edit().putBoolean("GUIDE_SHOW", true).commit();
				intent = new Intent(LoadingActivity.this, GuideV2Activity.class);
				intent.putExtra("HASLOGIN", false);
			}
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Clears local account state and then logs in again with force and refresh set to 1. It resets
	 * the counters, sets slots to 5 total with 2 unlocked, deletes notifications and balance logs,
	 * and sets item 1 to available 3 and number 7. Because task_edit_time is committed as "0"
	 * first, the uploader sends "0".
	 */
	private void forceLoginProc() {
		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
		Editor editor = settings.edit();

		String userName = settings.getString("user_name", null);
		String password = settings.getString("pwd", null);

		editor.remove("limit_id");
		editor.remove("money");
		editor.putBoolean("guide_skip", false);
		editor.putInt("exe_count", 0);
		editor.putLong("last_done_time", 0);
		editor.putString("task_edit_time", "0");
		editor.putInt("total_slot", 5);
		editor.putInt("unlock_slot", 2);
		editor.putBoolean("firstlogin", true);
		editor.commit();

		MemoPlusDBHelper helper = new MemoPlusDBHelper(this);
		helper.deleteAllNotification();
		helper.deleteAllBalanceLog();

		ItemEntity entity = new ItemEntity();
		entity.setId(1);
		entity.setAvailable(3);
		entity.setNumber(7);
		helper.updateItemCount(entity);

		LoginUploader loginUploader = new LoginUploader(LoadingActivity.this, loginHandler, getResources().getString(R.string.ip)
				+ getResources().getString(R.string.login), AppUtils.getVersion(LoadingActivity.this));
		loginUploader.setEditTime(settings.getString("task_edit_time", "0"));
		loginUploader.setUserName(userName);
		loginUploader.setPassword(password);
		loginUploader.setForce(1);
		loginUploader.setRefresh(1);
		loginUploader.upload(LoadingActivity.this);
	}

	/**
	 * Stores the login response, with msg.getData() holding the scalar fields and lists and
	 * msg.obj holding the task list. Integer.MAX_VALUE in an int field, or 0 in task_edit_time,
	 * means "not provided", and the matching preference keeps its old value.
	 */
	private void loginSuccessProc(Message msg) {
		Bundle data = msg.getData();

		SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("limit_id", data.getString("limit_id"));
		editor.putBoolean("firstlogin", data.getBoolean("first"));
		if (Integer.MAX_VALUE != data.getInt("task_cap")) {
			editor.putInt("task_cap", data.getInt("task_cap"));
		}
		if (Integer.MAX_VALUE != data.getInt("balance")) {
			editor.putInt("money", data.getInt("balance"));
		}
		if (Integer.MAX_VALUE != data.getInt("exe_count")) {
			editor.putInt("exe_count", data.getInt("exe_count"));
		}
		if (0L != data.getLong("task_edit_time")) {
			editor.putString("task_edit_time", String.valueOf(data.getLong("task_edit_time")));
		}
		editor.commit();

		@SuppressWarnings("unchecked")
		ArrayList<AccountEntity> list = (ArrayList<AccountEntity>) data.getSerializable("account_list");
		// Each account returned marks its channel as status 2 and records its uid under
		// "active_<channelId>" in preferences. The in-memory ChannelEntity is updated too when
		// AppUtils can find one.
		for (AccountEntity entity : list) {
			settings.edit().putInt("channel_status_int_" + entity.channelId, 2).commit();
			settings.edit().putString("active_" + entity.channelId, entity.uid).commit();

			ChannelEntity channelEntity = AppUtils.getChannelEntity(entity.channelId);
			if (channelEntity != null) {
				channelEntity.setStatus(2);
			}
		}

		MemoPlusDBHelper helper = new MemoPlusDBHelper(LoadingActivity.this);
		// Item 1 gets available = limit minus cap and number = cap; for example task_limit 10 and
		// task_cap 4 give available 6 and number 4. It is skipped unless both values are provided.
		if (Integer.MAX_VALUE != data.getInt("task_limit") && Integer.MAX_VALUE != data.getInt("task_cap")) {
			int TASK_TOTAL_LIMIT = data.getInt("task_limit");
			int TASK_TOTAL_CAP = data.getInt("task_cap");

			ItemEntity entity = new ItemEntity();
			entity.setId(1);
			entity.setAvailable(TASK_TOTAL_LIMIT - TASK_TOTAL_CAP);
			entity.setNumber(TASK_TOTAL_CAP);

			helper.updateItemCount(entity);
		}

		// New push account data is stored, and the push service is stopped before being started
		// with it, so it runs with the new settings.
		if (data.containsKey("rabbit_info")) {
			AppUtils.log(Log.VERBOSE, "Push", "Get rabbit_info!");
			PushAccountEntity entity = (PushAccountEntity) data.getSerializable("rabbit_info");

			entity.store(getApplicationContext());
			Bundle b = new Bundle();
			b.putSerializable("rabbit_info", entity);
			PushService1.actionStop(getApplicationContext());
			PushService1.actionStart(getApplicationContext(), b);
		}

		@SuppressWarnings("unchecked")
		ArrayList<PoiEntity> poiList = (ArrayList<PoiEntity>) data.getSerializable("poi_list");
		// Locations are inserted only when the list is non-empty.
		if (poiList.size() != 0) {
			helper.insertLocation(poiList);
		}

		@SuppressWarnings("unchecked")
		List<TaskEntity> taskList = (List<TaskEntity>) msg.obj;
		TaskManager manager = TaskManager.getTaskManager(LoadingActivity.this);
		manager.saveTask(taskList);

		// The helper is closed after the database work, before the triggers run; the triggers get
		// only the activity context.
		helper.close();
		// run the TDT01 and TDT02 triggers of every task not in status 3
		Bundle dateBundle = null;
		Entity alarmEntity = null;
		for (TaskEntity entity : taskList) {
			// Tasks with status 3 are skipped, so their triggers are not executed.
			if (3 == entity.status) {
				continue;
			}

			alarmEntity = entity.getTriggerEntity("TDT01");
			if (alarmEntity != null) {
				dateBundle = new Bundle();
				dateBundle.putInt("TASKID", entity.taskId);
				alarmEntity.execute(LoadingActivity.this, dateBundle);
			}

			// TDT02 also needs the task's loop type and loop content; TDT01 gets only the task id.
			alarmEntity = entity.getTriggerEntity("TDT02");
			if (alarmEntity != null) {
				dateBundle = new Bundle();
				dateBundle.putInt("TASKID", entity.taskId);
				dateBundle.putInt("LOOPTYPE", entity.loopType);
				dateBundle.putString("LOOPCONTENT", entity.loopContent);
				alarmEntity.execute(LoadingActivity.this, dateBundle);
			}

		}
	}

	@Override
	void back() {
		finish();
	}

	@Override
	void next() {

	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
