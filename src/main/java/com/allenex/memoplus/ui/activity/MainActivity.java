/*
 * Home screen that routes a set of buttons to the other screens, keeps an unread-notification
 * badge in step with the database, and hosts a sliding drawer of extra actions. onCreate
 * configures the drawer first, because its handle and button widths set the drawer's shift
 * distances. It then calls initView, whose lookups the badge and userTv code below depend on. A
 * ContentObserver registered in onCreate and removed in onDestroy rebuilds the badge whenever the
 * watched URI changes. Back must be pressed twice within three seconds to close all activities.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.exchange.Public.ExchangeConstants;
import com.exchange.View.ExchangeViewManager;
import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.custom.TaskFullDialog;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class MainActivity extends SuperActivity implements View.OnClickListener {
	/**
	 * True during the three-second window after a first back press; a second press inside that
	 * window exits.
	 */
	private boolean exitFlag = false;
	// Resets the exit flag once the back-press window has passed
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			exitFlag = false;
			if (null != toast)
				toast.cancel();
		}

	};
	private Toast toast;
	boolean writeOpenFlag = false;
	private MemoPlusDBHelper dbHelper;

	private MySlidingDrawer slidingDrawer;
	private Button notifButton, createTaskButton, manageTaskButton,
			settingButton, shareButton, feedbackButton, appButton, slidingBtn,
			logoButton, helpButton;
	private TextView notifCountTv, userTv;

	private NotificationObserver notificationObserver;

	/**
	 * Rebuilds the badge from the database on every change. Its branches mirror the badge code at
	 * the end of onCreate, so the two must be changed together.
	 */
	class NotificationObserver extends ContentObserver {
		public NotificationObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			int notifCount = dbHelper.queryUnreadNotificationCount();
			if (0 == notifCount) {
				notifButton.setBackgroundResource(R.drawable.index_imgbtn_notification_null_anim);
				notifCountTv.setVisibility(View.GONE);
				notifCountTv.setVisibility(Button.INVISIBLE);
			} else {
				notifButton.setBackgroundResource(R.drawable.index_imgbtn_notification_anim);
				notifCountTv.setVisibility(Button.VISIBLE);
				// Counts above 99 collapse to "99+" so the badge text is at most three characters;
				// for example, 42 shows "42" and 150 shows "99+".
				if (notifCount <= 99) {
					notifCountTv.setText(String.valueOf(notifCount));
				} else {
					notifCountTv.setText("99+");
				}

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);

		TaskManager pm = TaskManager.getTaskManager(MainActivity.this);
		// The query result is used only for the size logged below.
		List<TaskEntity> list = pm.queryTask("tc_id = 5");
		AppUtils.log(Log.VERBOSE, "TEST", "list.size():" + list.size());

		slidingDrawer = (MySlidingDrawer) this.findViewById(R.id.drawer);
		AppUtils.log(Log.VERBOSE, "TEST", "Width:"
				+ slidingDrawer.getHandle().getLayoutParams().width);
		
		slidingBtn = (Button) findViewById(R.id.slidingBtn);
		slidingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isPop is true while the drawer's own one-pixel shift runs, so taps are ignored
				// until it finishes; opening also waits for SlidingDrawer's isMoving.
				if (slidingDrawer.isOpened() && !slidingDrawer.isPop()) {
					slidingDrawer.animateClose();
				}
				if (!slidingDrawer.isOpened() && !slidingDrawer.isMoving()
						&& !slidingDrawer.isPop()) {
					slidingDrawer.animateOpen();
				}
			}

		});

		// Left distance is a tenth of the handle width and right distance is half the slidingBtn
		// width; a 200 px handle and a 60 px button give 20 and 30. This must come before init,
		// which starts the first shift using the right distance.
		slidingDrawer.setPopLength(slidingDrawer.getHandle().getLayoutParams().width / 10, 
				slidingBtn.getLayoutParams().width / 2);
		slidingDrawer.init();

		// Must run before the userTv and notifButton calls below, which use the views it looks up.
		this.initView();

		SharedPreferences settings = getSharedPreferences("memoplus",
				MODE_PRIVATE);
		userTv.setText(settings.getString("user_name", "user@mail.example"));
		
		// Left padding clears the manage-task button plus half the drawer handle, and right
		// padding clears slidingBtn, so the name sits between them.
		userTv.setPadding(
				manageTaskButton.getLayoutParams().width + slidingDrawer.getHandle().getLayoutParams().width / 2
				, 0, slidingBtn.getLayoutParams().width
				, 0);

		notificationObserver = new NotificationObserver();
		getContentResolver().registerContentObserver(
				Constants.ContentResolverUri, true, notificationObserver);
		// dbHelper is assigned after registration, but onChange is posted to a Handler on this
		// thread, so it cannot run before onCreate returns.
		dbHelper = new MemoPlusDBHelper(this);
		int notifCount = dbHelper.queryUnreadNotificationCount();
		if (0 == notifCount) {
			notifButton.setBackgroundResource(R.drawable.index_imgbtn_notification_null_anim);
			notifCountTv.setVisibility(View.GONE);
		} else {
			notifCountTv.setVisibility(Button.VISIBLE);
			if (notifCount <= 99) {
				notifCountTv.setText(String.valueOf(notifCount));
			} else {
				notifCountTv.setText("99+");
			}
			notifButton.setBackgroundResource(R.drawable.index_imgbtn_notification_anim);
		}

	}

	private void initView() {
		notifButton = (Button) findViewById(R.id.main_notif);
		notifButton.setOnClickListener(this);
		createTaskButton = (Button) findViewById(R.id.main_create_task);
		createTaskButton.setOnClickListener(this);
		manageTaskButton = (Button) findViewById(R.id.main_manage_task);
		manageTaskButton.setOnClickListener(this);
		settingButton = (Button) findViewById(R.id.main_setting);
		settingButton.setOnClickListener(this);
		shareButton = (Button) findViewById(R.id.main_share);
		shareButton.setOnClickListener(this);
		feedbackButton = (Button) findViewById(R.id.main_feedback);
		feedbackButton.setOnClickListener(this);
		appButton = (Button) findViewById(R.id.main_app);
		appButton.setOnClickListener(this);
		notifCountTv = (TextView) findViewById(R.id.notifCountTv);
		userTv = (TextView) findViewById(R.id.userTv);
	}

	@Override
	public void onClick(View v) {
		// Each case first records an analytics event with its own key, then performs the button's
		// action.
		switch (v.getId()) {
		case R.id.main_notif:
			MobclickAgent.onEvent(this, "main", "MAIN_1");
			NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Clears the status-bar notification posted under id 1 before the notification center
			// opens.
			nManager.cancel(1);
			Intent intent = new Intent(this, NotificationCenterActivity.class);
			Bundle b = new Bundle();
			b.putString("TITLE", "Memo Plus 通知");
			b.putString("CONTENT", "Memo Plus 有新版本了 赶紧去下载吧......");
			intent.putExtras(b);
			startActivity(intent);
			break;
		case R.id.main_setting:
			MobclickAgent.onEvent(this, "main", "MAIN_4");
			Intent intent2 = new Intent(this, SettingActivity.class);
			startActivity(intent2);
			break;
		case R.id.main_create_task:
			MobclickAgent.onEvent(this, "main", "MAIN_2");

			// With no free slot, a dialog explains the limit. Otherwise TaskManager creates a new
			// task before TaskTriggerActivity starts.
			if (!taskLimitCheck()) {
				String msgTitle = "您的任务数已满";
				String msgContent = "您可以在\"管理任务\"界面购买更多的任务槽，或删除不需要的任务，并刷新任务列表";
				Dialog warningDialog = new TaskFullDialog(this, msgTitle,
						msgContent);
				warningDialog.show();
			} else {
				TaskManager pm = TaskManager.getTaskManager(this);
				pm.createNewTask();

				Intent intent1 = new Intent(this, TaskTriggerActivity.class);
				startActivity(intent1);
			}
			break;
		case R.id.main_manage_task:
			MobclickAgent.onEvent(this, "main", "MAIN_3");
			Intent taskManagerIntent = new Intent(this, TaskManagerActivity.class);
			startActivity(taskManagerIntent);
			break;
		case R.id.main_share:
			// The drawer actions close the drawer before leaving the screen.
			slidingDrawer.animateClose();
			MobclickAgent.onEvent(this, "main", "MAIN_5");
			SharedPreferences setting = getSharedPreferences("memoplus",
					MODE_PRIVATE);
			// limit_id is stored as a string, and Integer.valueOf throws NumberFormatException if
			// it is not numeric. A missing value gives 0, so the link then carries just
			// EXT_ID_TOKEN.
			int extId = Integer.valueOf(setting.getString("limit_id",
					"0"));
			extId += Constants.EXT_ID_TOKEN;
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享APP");
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"Hi，推荐一款Android软件MEMO+，一款简单高效的自动化智能贴身助手。"
									+ "\r\n智能天气预报，提醒父母带伞，自动通知美剧更新等。还有更多功能等你发现哦！"
									+ "  @memoplus"
									+ "\r\n\r\n手机APP版："
									+ Html.fromHtml("http://share.example/d?u=" + extId));
			startActivity(Intent.createChooser(sendIntent, getTitle()));
			break;
		case R.id.main_feedback:
			slidingDrawer.animateClose();
			MobclickAgent.onEvent(this, "main", "MAIN_6");
			Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.main_app:
			slidingDrawer.animateClose();
			AppUtils.log(Log.VERBOSE, "MemoPlus", "App button clicked!");
			ExchangeConstants.ONLY_CHINESE = false;
			new ExchangeViewManager().addView(MainActivity.this, null,
					7, new String[] {});
			break;

		default:
			break;
		}
	}

	/**
	 * Sums item 1's available and number fields as the slot total and returns false only when the
	 * task count equals it. For example, 3 + 7 = 10 slots with 10 tasks returns false, and with 9
	 * tasks returns true.
	 */
	private boolean taskLimitCheck() {
		// 获取当前任务数
		TaskManager tp = TaskManager.getTaskManager(MainActivity.this);
		int curTaskNum = tp.queryTaskNum(null);

		ItemEntity item = dbHelper.queryItem(1);
		int total = item.available + item.number;

		if ((total - curTaskNum) == 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		// The first press shows a hint, sets exitFlag and schedules the reset three seconds later.
		// A press before the reset closes every activity and cancels the toast, which the first
		// press always creates.
		if (!exitFlag) {
			toast = Toast.makeText(
					this,
					"再按一次返回键退出程序",
					Toast.LENGTH_LONG);
			toast.show();
			exitFlag = true;
			// The delayed Runnable sends a message so that handleMessage clears the flag and
			// cancels the hint toast.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			}, 1000 * 3);
		} else {
			closeAllActivity();
			toast.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the observer stops touching this activity's
		// views once it is destroyed.
		getContentResolver().unregisterContentObserver(notificationObserver);
		super.onDestroy();
	}
}
