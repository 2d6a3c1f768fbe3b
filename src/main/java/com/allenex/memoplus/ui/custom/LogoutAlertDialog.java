/*
 * Shows a two-button confirmation dialog whose confirm button logs the user out. Confirming
 * restarts the push service with an empty account, then wipes or resets login-related preferences
 * and static Constants fields and deletes the user's local tasks and database records. Finally it
 * launches StartActivity and closes every activity through SuperActivity. The cancel button only
 * dismisses the dialog. Title and content are kept from the constructor and applied in onCreate,
 * once the layout exists.
 */
package com.allenex.memoplus.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.allenex.memoplus.service.PushService1;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.activity.StartActivity;
import com.allenex.memoplus.ui.activity.SuperActivity;

/**
 * 提示Dialog
 */
public class LogoutAlertDialog extends Dialog {

	private TextView titleTv;
	private TextView contentTv;
	private Button confirmBtn;
	private Button cancelBtn;

	private String title;
	private String content;
	private Context context;

	@Override
	public void onAttachedToWindow() {
		// Stretches the dialog window to the full screen width and centres it; the attributes are
		// applied before the base class handles the attach.
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.width = LayoutParams.FILL_PARENT;
		lay.gravity = Gravity.CENTER;
		onWindowAttributesChanged(lay);
		super.onAttachedToWindow();
	}

	public LogoutAlertDialog(Context context, String title, String content) {
		// R.style.dialog supplies the window theme; the title bar is removed separately in
		// onCreate.
		super(context, R.style.dialog);

		this.context = context;
		this.title = title;
		this.content = content;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog_with_icon);

		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText(title);
		contentTv = (TextView) findViewById(R.id.contentTv);
		contentTv.setText(content);

		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putSerializable("rabbit_info",
						new PushAccountEntity());
				// Stopping and then starting the push service restarts it with an empty
				// PushAccountEntity under "rabbit_info" in place of the previous account data.
				PushService1.actionStop(context.getApplicationContext());
				PushService1.actionStart(context.getApplicationContext(), b);
				SharedPreferences settings = context
						.getSharedPreferences("memoplus",
								Context.MODE_PRIVATE);
				Editor editor = settings.edit();
				// 重置非默认渠道的激活状态
				for (ChannelEntity channelEntity : Constants.channelList) {
					// Channels whose defaultStatus is 1 keep their stored state. Every other
					// channel loses its active_ and channel_status_int_ keys and has its in-memory
					// status set to 0, so the preferences and Constants.channelList stay in step.
					if(1!=channelEntity.defaultStatus){
					editor.remove("active_"
							+ channelEntity.id);
					editor.remove("channel_status_int_"
							+ channelEntity.id);
		                  channelEntity.status =  0;
					}
				}
				editor.remove("user_name");
				editor.remove("pwd");
				editor.remove("limit_id");
				editor.remove("money");
				editor.remove("ACCONPLISH");
				// Counters and slot numbers are written back to fixed starting values (6 total
				// slots, 3 unlocked) rather than removed.
				editor.putBoolean("guide_skip", false);
				editor.putInt("exe_count", 0);
				editor.putLong("last_done_time", 0);
				editor.putString("task_edit_time", "0");
				editor.putInt("total_slot", 6);
				editor.putInt("unlock_slot", 3);

				editor.putBoolean("firstlogin", true);
				editor.putInt("", 0);
				editor.putInt("refresh", 1);
				// commit() writes synchronously, so the reset preferences are stored before the
				// new activity is started below.
				editor.commit();
				Constants.AUTO_LOGIN = false;
				Constants.FIRST_LOGIN = true;
				Constants.LIMITID.set(0);
				Constants.USERNAME = null;
		
				if(Constants.PHONECONCURRENTHASHMAP!=null )
				{
					 Constants.PHONECONCURRENTHASHMAP.clear();
				}
				 // The map is emptied first and the static reference is then set to null, so any
				 // later reader sees null rather than a map.
				 Constants.PHONECONCURRENTHASHMAP =null;
				
				 TaskManager.getTaskManager(context).deleteTask(null);

				// 删除当前登录用户的所有数据
				MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(context);
				// These four tables are emptied; the item row with id 1 is then reset to available
				// 3 and number 7 rather than deleted.
				dbHelper.deleteAllNotification();
				dbHelper.deleteAllBalanceLog();
				dbHelper.deleteAllFeedback();
				dbHelper.deleteAllLocation();
				

				ItemEntity entity = new ItemEntity();
				entity.setId(1);
				entity.setAvailable(3);
				entity.setNumber(7);
				dbHelper.updateItemCount(entity);

				

				Intent it = new Intent(context,
						StartActivity.class);
				// StartActivity is launched before the dialog is cancelled and before
				// SuperActivity.closeAllActivity runs.
				context.startActivity(it);
				cancel();
				SuperActivity.closeAllActivity();
			}
		});

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

}
