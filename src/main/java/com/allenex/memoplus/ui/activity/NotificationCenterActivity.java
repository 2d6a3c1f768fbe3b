/*
 * Shows the notifications stored in the local database as two tabbed lists, task and system, each
 * backed by a cursor adapter, and keeps them in step with a server. On create it asks the server
 * for rows for both lists. A footer button under each list pages in older rows, and every download
 * reply arrives on one shared handler that stores the rows, moves that list's paging marker and
 * shows or hides its footer. A content observer requeries both cursors whenever the notification
 * URI changes, and the tab labels then show the new counts. Delete mode, delete all and read all
 * act on the tab chosen by showType: each changes the database first and then sends the same
 * change to the server.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.NotificationEntity;
import com.allenex.memoplus.http.NotificationDownloader;
import com.allenex.memoplus.http.NotifyDeleteUploader;
import com.allenex.memoplus.http.NotifyReadUploader;
import com.allenex.memoplus.ui.custom.CustomAlertDialog;
import com.allenex.memoplus.ui.custom.NotificationDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NotificationCenterActivity extends TopActivity {

	private MemoPlusDBHelper dbHelper;

	private NotificationObserver notificationObserver;

	private NotificationListAdapter taskNotifyAdapter,sysNotifyAdapter;
	private Cursor taskNotifyCursor,sysNotifyCursor;
	private Button taskNotifyBtn,systemNotifyBtn;
	private ListView taskNotifyListView,sysNotifyListView;
	private View taskNotifyFooterView,sysNotifyFooterView;
	private Button taskNotifyLoadingBtn,sysNotifyLoadingBtn;
	private View taskNotifyLoadingArea,sysNotifyLoadingArea;
	private AnimationDrawable taskFooterLoadingAnim,sysFooterLoadingAnim;
	/**
	 * Paging marker per list, indexed by the downloader's TASK and SYS constants. It holds the
	 * server id of the last row of the latest page received and is the start point for the next
	 * DOWN request. It is loaded in onCreate and saved in onStop.
	 */
	private int[] lastNotificationId;

	private Button confirmBtn, cancelBtn, readAllBtn, deleteAllBtn, deleteBtn;

	/**
	 * Also picks which adapter, cursor and delete flag the shared control buttons act on. It
	 * starts at 0 to match the task tab, which is shown first.
	 */
	private int showType;// 0-task 1-sys
	/**
	 * One more than the rows kept per page: the handler treats an eleventh row as proof that more
	 * remain and drops it, so each page stores at most 10 rows.
	 */
	private int NOTIFY_COUNT = 11;
	/**
	 * Each adapter gets its value at construction and keeps its own reference, so every change
	 * here must be pushed with setDelete before a redraw shows it. While either flag is true the
	 * tab buttons do nothing.
	 */
	private Boolean sysDelete=new Boolean(false),taskDelete=new Boolean(false);
	/**
	 * Rows ticked in delete mode, handed to the database and the uploader on confirm. Both lists
	 * are shared by the two tabs and are cleared on confirm, cancel and exit.
	 */
	private List<NotificationEntity> deleteIdList;
	private List<Integer> deleteLocalIdList;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Starts both footer spinners on every focus change; the handler stops each one when its
		// download reply arrives.
		taskFooterLoadingAnim.start();
		sysFooterLoadingAnim.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_center);

		deleteIdList = new ArrayList<NotificationEntity>();
		deleteLocalIdList = new ArrayList<Integer>();
		lastNotificationId = new int[3];

		//observer
		notificationObserver = new NotificationObserver();
		// Registered with notifyForDescendants set, so a change to any URI under
		// Constants.ContentResolverUri triggers a requery. It is unregistered in back,
		// onBackPressed and onDestroy.
		this.getContentResolver().registerContentObserver(  
				Constants.ContentResolverUri, true, notificationObserver);

		// onStop writes the same keys, so paging resumes from where it stopped on the next visit.
		SharedPreferences setting = this.getSharedPreferences("memoplus", MODE_PRIVATE);
		lastNotificationId[NotificationDownloader.TASK] = setting.getInt("last_task_notification_id", 0);
		lastNotificationId[NotificationDownloader.SYS] = setting.getInt("last_sys_notification_id", 0);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Get last notification id:"+lastNotificationId[NotificationDownloader.SYS]);

		//init database
		dbHelper=new MemoPlusDBHelper(this);

		// Both cursors stay open while the activity lives and are replaced by the observer. The
		// tab labels and the delete and read-all checks read their counts.
		taskNotifyCursor = dbHelper.queryTaskNotification();
		sysNotifyCursor = dbHelper.querySysNotification();
		taskNotifyAdapter = new NotificationListAdapter(this,taskNotifyCursor,taskDelete);
		sysNotifyAdapter = new NotificationListAdapter(this,sysNotifyCursor,sysDelete);

		sysNotifyListView = (ListView)findViewById(R.id.sysNotifyListView);
		taskNotifyListView = (ListView)findViewById(R.id.taskNotifyListView);

		//loading footer
		taskNotifyFooterView = getLayoutInflater().inflate(
				R.layout.list_loading_header, null);
		sysNotifyFooterView = getLayoutInflater().inflate(
				R.layout.list_loading_header, null);
		taskFooterLoadingAnim = (AnimationDrawable) ((ImageView) taskNotifyFooterView
				.findViewById(R.id.loadingImg)).getDrawable();
		sysFooterLoadingAnim = (AnimationDrawable) ((ImageView) sysNotifyFooterView
				.findViewById(R.id.loadingImg)).getDrawable();

		taskNotifyLoadingBtn = (Button) taskNotifyFooterView.findViewById(R.id.loadingBtn);
		// The listener reads taskNotifyLoadingArea only when clicked, so the field can be assigned
		// a few lines below.
		taskNotifyLoadingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taskFooterLoadingAnim.start();
				taskNotifyLoadingBtn.setVisibility(View.GONE);
				taskNotifyLoadingArea.setVisibility(View.VISIBLE);
				// DOWN pages older rows starting from the saved marker rather than from the
				// database.
				downloadNotify(new int[]{NotificationDownloader.TASK}, NotificationDownloader.DOWN);
			}
		});

		sysNotifyLoadingBtn = (Button) sysNotifyFooterView.findViewById(R.id.loadingBtn);
		sysNotifyLoadingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sysFooterLoadingAnim.start();
				sysNotifyLoadingBtn.setVisibility(View.GONE);
				sysNotifyLoadingArea.setVisibility(View.VISIBLE);
				// Only the first element, SYS, picks the marker and the download type; the whole
				// array reaches the database only on the UP path.
				downloadNotify(new int[]{NotificationDownloader.SYS,3,4}, NotificationDownloader.DOWN);
			}
		});

		// The loading area is the spinner image itself. The task spinner starts visible and the
		// system one invisible; the handler hides each footer when its reply arrives.
		taskNotifyLoadingArea = taskNotifyFooterView.findViewById(R.id.loadingImg);
		taskNotifyLoadingArea.setVisibility(View.VISIBLE);

		sysNotifyLoadingArea = sysNotifyFooterView.findViewById(R.id.loadingImg);
		sysNotifyLoadingArea.setVisibility(View.INVISIBLE);

		// Footers are added before setAdapter, which older ListView versions require.
		taskNotifyListView.addFooterView(taskNotifyFooterView);
		sysNotifyListView.addFooterView(sysNotifyFooterView);

		sysNotifyListView.setAdapter(sysNotifyAdapter);
		taskNotifyListView.setAdapter(taskNotifyAdapter);
		taskNotifyListView.setVisibility(View.VISIBLE);

		// Runs only after the footers exist, because the handler touches the footer views on each
		// reply. UP starts from the largest id already stored for the given types.
		downloadNotify(new int[] { NotificationDownloader.SYS,3,4 }, NotificationDownloader.UP);
		downloadNotify(new int[]{NotificationDownloader.TASK}, NotificationDownloader.UP);

		taskNotifyBtn = (Button)findViewById(R.id.taskNotifyBtn);
		// The first labels use the counts of the cursors just queried; the observer rewrites them
		// after each change.
		taskNotifyBtn.setText("任务通知("+taskNotifyCursor.getCount()+")");
		taskNotifyBtn.setBackgroundResource(R.drawable.trigger_tab_left_click);
		taskNotifyBtn.setTextColor(Color.WHITE);
		taskNotifyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching tabs is blocked while either list is in delete mode, so ticked rows
				// and the delete control bar never belong to a hidden tab.
				if(taskDelete || sysDelete){
					return;
				}

				((ListView)findViewById(R.id.taskNotifyListView)).setVisibility(View.VISIBLE);
				((ListView)findViewById(R.id.sysNotifyListView)).setVisibility(View.GONE);

				taskNotifyBtn.setBackgroundResource(R.drawable.trigger_tab_left_click);
				taskNotifyBtn.setTextColor(Color.WHITE);
				systemNotifyBtn.setBackgroundResource(R.drawable.trigger_tab_right);
				systemNotifyBtn.setTextColor(getResources().getColor(R.color.tab_text_disable));
				showType=0;
			}
		});
		systemNotifyBtn = (Button)findViewById(R.id.systemNotifyBtn);
		systemNotifyBtn.setText("系统通知("+sysNotifyAdapter.getCount()+")");
		systemNotifyBtn.setBackgroundResource(R.drawable.trigger_tab_right);
		systemNotifyBtn.setTextColor(getResources().getColor(R.color.tab_text_disable));
		systemNotifyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(taskDelete || sysDelete){
					return;
				}

				((ListView)findViewById(R.id.taskNotifyListView)).setVisibility(View.GONE);
				((ListView)findViewById(R.id.sysNotifyListView)).setVisibility(View.VISIBLE);

				taskNotifyBtn.setBackgroundResource(R.drawable.trigger_tab_left);
				taskNotifyBtn.setTextColor(getResources().getColor(R.color.tab_text_disable));
				systemNotifyBtn.setBackgroundResource(R.drawable.trigger_tab_right_click);
				systemNotifyBtn.setTextColor(Color.WHITE);
				showType=1;
			}
		});

		confirmBtn=(Button)findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing ticked the button does nothing and the list stays in delete mode.
				if(deleteIdList.size()==0){
					return;
				}
				// Acts only when the visible tab is the one in delete mode. It leaves delete mode,
				// restores the normal control bar, deletes locally and then sends the same rows to
				// the server with showType as the range.
				if((showType==0 && taskDelete) || (showType==1 && sysDelete)){
					if(showType==0){
						taskDelete = false;
						taskNotifyAdapter.setDelete(taskDelete);
					}else{
						sysDelete = false;
						sysNotifyAdapter.setDelete(sysDelete);
					}
					((LinearLayout)findViewById(R.id.controlAreaL1)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.controlAreaL2)).setVisibility(View.GONE);
					dbHelper.deleteNotification(deleteIdList);

					if(deleteIdList.size()!=0){
						NotifyDeleteUploader uploader = new NotifyDeleteUploader(handler,getResources().getString(R.string.ip)+getResources().getString(R.string.notification_delete));
						uploader.setDeleteId(deleteIdList);
						uploader.setRange(showType);
						// DELETE goes with an explicit id list. The delete-all path uses DELETE_ALL
						// with no ids.
						uploader.setType(NotifyDeleteUploader.DELETE);
						uploader.upload(NotificationCenterActivity.this);
						deleteIdList.clear();
						deleteLocalIdList.clear();
					}
				}
			}
		});

		cancelBtn=(Button)findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the ticks first so the next delete mode starts empty, then leaves delete
				// mode for the visible tab and redraws so the checkboxes hide.
				deleteIdList.clear();
				deleteLocalIdList.clear();
				if((showType==0 && taskDelete) || (showType==1 && sysDelete)){
					if(showType==0){
						taskDelete = false;
					}else{
						sysDelete = false;
					}
					((LinearLayout)findViewById(R.id.controlAreaL1)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.controlAreaL2)).setVisibility(View.GONE);
				}

				if(showType==0){
					taskNotifyAdapter.setDelete(taskDelete);
					taskNotifyAdapter.notifyDataSetChanged();
				}else{
					sysNotifyAdapter.setDelete(sysDelete);
					sysNotifyAdapter.notifyDataSetChanged();
				}
			}
		});

		deleteBtn = (Button)findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(NotificationCenterActivity.this, "NT", "NT_1");
				// Entering delete mode needs at least one row in the visible tab; pressing again
				// while already in delete mode just redraws.
				int count;
				if(showType==0){
					count = taskNotifyCursor.getCount();
				}else {
					count = sysNotifyCursor.getCount();
				}

				if(count==0){
					FrameUtil.ShowNotification(NotificationCenterActivity.this, "当前没有可以删除的任务!");
					return;
				}

				if((showType==0 && !taskDelete) || (showType==1 && !sysDelete)){
					if(showType==0){
						taskDelete = true;
					}else{
						sysDelete = true;
					}
					((LinearLayout)findViewById(R.id.controlAreaL1)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.controlAreaL2)).setVisibility(View.VISIBLE);
				}

				if(showType==0){
					taskNotifyAdapter.setDelete(taskDelete);
					taskNotifyAdapter.notifyDataSetChanged();
				}else{
					sysNotifyAdapter.setDelete(sysDelete);
					sysNotifyAdapter.notifyDataSetChanged();
				}
			}
		});

		deleteAllBtn = (Button)findViewById(R.id.deleteAllBtn);
		deleteAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(NotificationCenterActivity.this, "NT", "NT_2");
				// Counts both lists, so the dialog opens when either one has rows, while the
				// deletion itself covers only the list chosen by showType.
				int count = taskNotifyCursor.getCount()+sysNotifyCursor.getCount();
				if(count==0){
					FrameUtil.ShowNotification(NotificationCenterActivity.this, "当前没有可以删除的任务!");
					return;
				}

				new CustomAlertDialog(NotificationCenterActivity.this,
						"提醒","删除所有"+(showType==0?"Memo+":"系统")+"通知？")
				.setOnClickedListener(new CustomAlertDialog.OnClickedListener() {
					@Override
					public void onConfirmClicked(Object data) {
						// The local delete comes first. DELETE_ALL carries no ids, only the range.
						dbHelper.deleteAllNotification(showType);

						NotifyDeleteUploader uploader = new NotifyDeleteUploader(handler,getResources().getString(R.string.ip)+getResources().getString(R.string.notification_delete));
						uploader.setType(NotifyDeleteUploader.DELETE_ALL);
						uploader.setRange(showType);
						uploader.upload(NotificationCenterActivity.this);
					}
					@Override
					public void onCancelClicked(Object data) {}
				}).show();
			}
		});

		readAllBtn = (Button)findViewById(R.id.readAllBtn);
		readAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(NotificationCenterActivity.this, "NT", "NT_3");
				int count;
				// The check uses only the visible tab's cursor, unlike delete all, which counts
				// both.
				if(showType==0){
					count = taskNotifyCursor.getCount();
				}else {
					count = sysNotifyCursor.getCount();
				}

				if(count==0){
					FrameUtil.ShowNotification(NotificationCenterActivity.this, "当前没有可以标记的任务!");
					return;
				}

				new CustomAlertDialog(NotificationCenterActivity.this,
						"提醒","标记所有"+(showType==0?"Memo+":"系统")+"通知为已读？")
				.setOnClickedListener(new CustomAlertDialog.OnClickedListener() {
					@Override
					public void onConfirmClicked(Object data) {
						// Marks every row of the visible list read locally, then sends READ_ALL
						// for the same range.
						dbHelper.updateAllNotificationStatus(NotificationEntity.STATUS_READ,showType);

						NotifyReadUploader uploader = new NotifyReadUploader(handler,getResources().getString(R.string.ip)+getResources().getString(R.string.notification_read));
						uploader.setType(NotifyReadUploader.READ_ALL);
						uploader.setRange(showType);
						uploader.upload(NotificationCenterActivity.this);
					}
					@Override
					public void onCancelClicked(Object data) {}
				}).show();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();

		// update local notification id
		SharedPreferences setting = this.getSharedPreferences("memoplus", MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// Only the TASK and SYS slots are persisted.
		editor.putInt("last_task_notification_id", lastNotificationId[NotificationDownloader.TASK]);
		editor.putInt("last_sys_notification_id", lastNotificationId[NotificationDownloader.SYS]);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Write last notification id:"+lastNotificationId[NotificationDownloader.SYS]);
		editor.commit();
	}

	/**
	 * Builds one request per call. For UP the start id is the largest local id across all types in
	 * the array; for DOWN it is the saved marker of the first type. Either way the request asks
	 * for NOTIFY_COUNT rows of type[0], and the reply comes back on handler.
	 */
	private void downloadNotify(int[] type,int dir) {
		int logId;
		if(dir==NotificationDownloader.UP){
			logId = dbHelper.queryMaxNotificationId(type);
		}else{
			logId = lastNotificationId[type[0]];
		}

		NotificationDownloader downloader = new NotificationDownloader(handler,
				new StringBuilder(String.valueOf(getResources().getString(R.string.ip)))
				.append(getResources().getString(R.string.notification_get_all))
				.toString());
		downloader.setNotificationId(logId);
		downloader.setCount(NOTIFY_COUNT);
		downloader.setType(type[0]);
		downloader.setDir(dir);
		downloader.download(this);
	}

	/**
	 * Receives download replies keyed by msg.what; TASK and SYS choose which footer to update. A
	 * nonzero arg1 hides that footer and stops there. Otherwise msg.obj must be the list of
	 * received entities.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Button loadingBtn = null;
			View   loadingArea = null;
			int   type=0;
			switch (msg.what) {
			case NotificationDownloader.TASK:
				// The spinner stops for every reply, whether or not arg1 is set.
				if (taskFooterLoadingAnim.isRunning()) {
					taskFooterLoadingAnim.stop();
				}
				if (msg.arg1 != 0) {
					taskNotifyLoadingBtn.setVisibility(View.GONE);
					taskNotifyLoadingArea.setVisibility(View.GONE);
					return;
				}else{
					loadingBtn = taskNotifyLoadingBtn;
					loadingArea = taskNotifyLoadingArea;
					type = NotificationDownloader.TASK;
				}
				break;
			case NotificationDownloader.SYS:
				if (sysFooterLoadingAnim.isRunning()) {
					sysFooterLoadingAnim.stop();
				}
				if (msg.arg1 != 0) {
					sysNotifyLoadingBtn.setVisibility(View.GONE);
					sysNotifyLoadingArea.setVisibility(View.GONE);
					return;
				}else{
					loadingBtn = sysNotifyLoadingBtn;
					loadingArea = sysNotifyLoadingArea;
					type = NotificationDownloader.SYS;
				}
				break;
			default:
				break;
			}

			@SuppressWarnings("unchecked")
			List<NotificationEntity> notificationList  = (List<NotificationEntity>) msg.obj;

			// Worked example: 11 rows back means hasMore, so the 11th is dropped and 10 are
			// stored. The marker then becomes the tenth row's server id and the load-more button
			// shows. With 7 rows back, all 7 are stored and the footer hides.
			boolean hasMore = notificationList.size() >= NOTIFY_COUNT;
			if (hasMore) {
				notificationList.remove(notificationList.size()-1);
			}

			// An empty page leaves the marker unchanged, so the next DOWN request repeats the same
			// start id.
			if(notificationList.size()!=0){
				lastNotificationId[type] = notificationList.get(notificationList.size()-1).serverId;
				AppUtils.log(Log.VERBOSE, "MemoPlus", "Get notification last id:"+notificationList.get(notificationList.size()-1).serverId);
			}
			
			int count=notificationList.size();
			// Rows reach the screen only through the database; the handler never touches the
			// adapters.
			dbHelper.insertNotification(notificationList);

			// True only when the probe row came back, so older rows remain on the server.
			if (hasMore) {
				loadingBtn.setVisibility(View.VISIBLE);
				loadingArea.setVisibility(View.GONE);
			} else {
				loadingBtn.setVisibility(View.GONE);
				loadingArea.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Unregisters the observer and closes the cursors the fields hold at this point, which are
		// the ones the observer last set.
		this.getContentResolver().unregisterContentObserver(notificationObserver);
		if(taskNotifyCursor!=null){
			taskNotifyCursor.close();
		}
		if(sysNotifyCursor!=null){
			sysNotifyCursor.close();
		}
		dbHelper.close();
		super.onDestroy();
	}

	@Override
	void back(){
		// Same cleanup as onBackPressed, and both end by finishing the activity. onDestroy runs
		// its own cleanup afterwards.
		MobclickAgent.onEvent(this, "NT", "NT_4");
		this.getContentResolver().unregisterContentObserver(notificationObserver); 
		if(taskNotifyAdapter!=null && taskNotifyCursor!=null){
			taskNotifyCursor.close();
		}
		if(sysNotifyAdapter!=null && sysNotifyCursor!=null){
			sysNotifyCursor.close();
		}
		deleteIdList.clear();
		deleteLocalIdList.clear();
		dbHelper.close();
		finish();	
	}
	
	@Override
	void next() {

	}
	
	@Override
	public void onBackPressed() {
		MobclickAgent.onEvent(this, "NT", "NT_5");
		this.getContentResolver().unregisterContentObserver(notificationObserver); 
		if(taskNotifyAdapter!=null && taskNotifyCursor!=null){
			taskNotifyCursor.close();
		}
		if(sysNotifyAdapter!=null && sysNotifyCursor!=null){
			sysNotifyCursor.close();
		}
		deleteIdList.clear();
		deleteLocalIdList.clear();
		dbHelper.close();
		finish();
	}
	

	/**
	 * Created on the main thread in onCreate, so its Handler binds to that thread's looper and
	 * onChange runs where the views may be touched.
	 */
	class NotificationObserver extends ContentObserver {
		
		public NotificationObserver() {  
	        super(new Handler());  
	    }

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			// New cursors replace the fields, and changeCursor closes the adapters' old ones, so
			// onDestroy closes the latest pair.
			taskNotifyCursor = dbHelper.queryTaskNotification();
			sysNotifyCursor = dbHelper.querySysNotification();
			taskNotifyBtn.setText("任务通知("+taskNotifyCursor.getCount()+")");
			systemNotifyBtn.setText("系统通知("+sysNotifyCursor.getCount()+")");
			
			taskNotifyAdapter.changeCursor(taskNotifyCursor);
			sysNotifyAdapter.changeCursor(sysNotifyCursor);
		}
		
	}

	/**
	 * Binds one notification row per cursor position: bindView builds an entity and passes it to
	 * getView along with the row's position.
	 */
	class NotificationListAdapter extends ResourceCursorAdapter {

		private Boolean delete;
		/**
		 * Day number since the epoch, computed once at construction. For example, 90,000,000 ms
		 * gives 90,000 s, then 1,500 min, then 25 h, so day 1. Integer division counts days in
		 * UTC.
		 */
		private long currentdata=0;

		public NotificationListAdapter(Context context,Cursor c,Boolean delete) {
			super(context, R.layout.notification_list_item,c);
			currentdata = System.currentTimeMillis()/1000/60/60/24;
			this.delete = delete;
		}

		public void setDelete(boolean delete) {
			this.delete = delete;
		}

		/**
		 * Fills a recycled row view from the entity and sets a new click listener each time, so
		 * the listener matches the row's current entity and mode.
		 */
		public void getView(View convertView, int position,final NotificationEntity entity) {
			//bg
			if (position%2 == 0) {
				convertView.setBackgroundResource(R.drawable.transparent);
			}else {
				convertView.setBackgroundResource(R.drawable.img_list_divide_bg_anim);
			}

			//title
			TextView titleTv = (TextView) convertView.findViewById(R.id.titleTv);
			titleTv.setText(entity.title);

			//content
			TextView contentTv = (TextView) convertView.findViewById(R.id.contentTv);
			// Strips the divider and both spellings of the line-break tag. The tag text has no
			// regex characters, so replaceAll matches it literally.
			String content = entity.content.replace(Constants.DIVIDER, "").replaceAll("<br>", "").replaceAll("<BR>", "");
			contentTv.setText(content);

			//date
			TextView dateTv = (TextView) convertView.findViewById(R.id.dateTv);
			// The date shows only for rows whose epoch day differs from the adapter's creation
			// day; rows from that same day show only the time.
			if(currentdata!=entity.time/1000/60/60/24){
				dateTv.setText(AppUtils.getFormatDate(entity.time));
			}else{
				dateTv.setText("");
			}

			//time
			TextView timeTv = (TextView) convertView.findViewById(R.id.timeTv);
			timeTv.setText(AppUtils.getFormatTime(entity.time));

			//read status
			ImageView readIcon = (ImageView) convertView.findViewById(R.id.readIcon);
			// STATUS_CREATE is unread and STATUS_READ is read. Clicking a row sets it to STATUS_READ.
			if(entity.status==NotificationEntity.STATUS_CREATE){
				readIcon.setVisibility(View.VISIBLE);
				readIcon.setBackgroundResource(R.drawable.notification_img_unread);
			}else{
				readIcon.setBackgroundResource(R.drawable.transparent);
				readIcon.setVisibility(View.INVISIBLE);
			}

			AppUtils.log(Log.VERBOSE, "List", "Position:"+position+"/"+entity.title+"/"+deleteIdList.contains(entity));

			//delete checkbox
			final CheckBox deleteChk = (CheckBox) convertView.findViewById(R.id.deleteChk);
			// Ticked state is looked up by local id because bindView builds a fresh entity for
			// every row. deleteLocalIdList and deleteIdList are kept in step, one id per ticked
			// entity.
			if(deleteLocalIdList.contains(entity.id)){
				deleteChk.setChecked(true);
			}else{
				deleteChk.setChecked(false);
			}

			// In delete mode the checkbox replaces the unread icon and a row click toggles it.
			if (delete) {
				deleteChk.setVisibility(View.VISIBLE);
				readIcon.setVisibility(View.GONE);
				//event
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// toggle runs before the check so isChecked reports the new state.
						deleteChk.toggle();
						if(deleteChk.isChecked()){
							deleteIdList.add(entity);
							AppUtils.log(Log.VERBOSE, "List","Add:"+entity.title+"/"+entity.id);
							deleteLocalIdList.add(entity.id);
						}else{
							if(deleteLocalIdList.contains(entity.id)){
								// Removes by the position found with indexOf, so the entry equal
								// to the id is removed rather than the element at index id.
								deleteLocalIdList.remove(deleteLocalIdList.indexOf(entity.id));
								deleteIdList.remove(entity);
							}
						}
					}
				});
			} else {
				deleteChk.setVisibility(View.GONE);
				readIcon.setVisibility(View.VISIBLE);
				//event
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// mark as read
						if(NotificationEntity.STATUS_READ!=entity.status){
							entity.setStatus(NotificationEntity.STATUS_READ);
							dbHelper.updateNotificationStatus(entity);
							
							//Upload
							NotifyReadUploader uploader = new NotifyReadUploader(handler,getResources().getString(R.string.ip)+getResources().getString(R.string.notification_read));
							List<Integer> readList = new ArrayList<Integer>();
							List<Integer> readTypeList = new ArrayList<Integer>();
							// A zero server id skips the upload, and the local status change
							// stays.
							if(entity.serverId!=0){
								readList.add(entity.serverId);
								readTypeList.add(entity.type);
								uploader.setReadId(readList,readTypeList);
								uploader.setType(NotifyReadUploader.READ);
								uploader.upload(NotificationCenterActivity.this);
							}
						}

						// Show dialog
						new NotificationDialog(
								NotificationCenterActivity.this, entity).show();
					}
				});
			}
		}

		class ViewHolder {
			public CheckBox deleteChk;
			public TextView titleTv;
			public int position;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Reads columns by position 0 to 14, so the cursor's column order must follow these
			// indexes.
			NotificationEntity entity=new NotificationEntity();

			entity.setId(cursor.getInt(0));
			entity.setServerId(cursor.getInt(1));
			entity.setSubject(cursor.getString(2));
			entity.setContent(cursor.getString(3));
			entity.setTime(cursor.getLong(4));
			entity.setType(cursor.getInt(5));
			entity.setStatus(cursor.getInt(6));
			entity.setImg(cursor.getString(7));
			entity.setAudio(cursor.getString(8));
			entity.setAudioname(cursor.getString(9));
			entity.setRing(cursor.getString(10));
			entity.setRingname(cursor.getString(11));
			entity.setUrl(cursor.getString(12));
			entity.setReceivedType(cursor.getInt(13));
			entity.setcreater(cursor.getString(14));

			// cursor.getPosition gives the row index that drives the alternating background.
			getView(view, cursor.getPosition(),entity);
		}
	}
}
