/*
 * Lets the user pick a channel and one of its fire actions for the task being built, then shows
 * and checks that action's settings form. onCreate reads the CONTENT and EMOTION_LIST extras,
 * keeps only channels that offer at least one action, and sets INDEX to the channel of the task's
 * current fire entity. initView wires the channel pager, the action tabs and the buttons, then a
 * delayed runnable shows the starting channel and form. INDEX is the shared state: every handler
 * looks up the current channel through it. Inactive channels show an activate panel that leads to
 * OAuth, and Next hands validation to the current FireLayout, which reports back through
 * onCheckFinished.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.ui.custom.ChannelActivateNotifDialog;
import com.allenex.memoplus.ui.custom.PagingLayout;
import com.allenex.memoplus.ui.custom.TabLayout;
import com.allenex.memoplus.ui.view.FireLayout;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the FireLayout check listener so the settings form can report its validation result
 * back here.
 */
public class TaskFireActivity extends TopBottomActivity implements FireLayout.OnCheckFinishedListener {
	private PagingLayout pagingLayout;
	private TabLayout fireTab;
	private ScrollView fireContentLayout;
	private View activateLayout;
	private LinearLayout settingLayout;
	private Button activateButton;
	private Button nextButton;
	
	private FireLayout fireLayout;
	
	private ArrayList<Integer[]> drawables;
	private ArrayList<String> names;
	/**
	 * Position within channelList, not a channel id; it starts at 0 when no saved fire entity
	 * matches a channel.
	 */
	private AtomicInteger INDEX = new AtomicInteger(0);
	private ArrayList<Object> channelList;
	
	private ArrayList<Entity> fireList;
	private ArrayList<String> list;
	
	private String content;
	private Map<String, Object> valueMap;
	
	private String fireTag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.task_fire);
		initFixedView(3, "\u52a8\u4f5c\u9009\u62e9", "", null, null, null);
		
		channelList = new ArrayList<Object>();
		
		// getExtras() returns null when the intent has no extras, so the launching screen has to
		// pass a bundle.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("CONTENT")) {
			content = (String) bundle.get("CONTENT");
		}

		if (bundle.containsKey("EMOTION_LIST")) {
			ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) bundle.get("EMOTION_LIST");
			// Only the first map of the list is kept and passed to each settings form, so the list
			// must not be empty.
			valueMap = list.get(0);
		}
		
		// Example: if the global list is A (no actions), B and C, and the task's fire entity
		// belongs to C, channelList becomes [B, C] and INDEX becomes 1.
		int j = Constants.channelList.size();
		for (int i = 0; i < j; i ++) {
			ChannelEntity channel = Constants.channelList.get(i);
			
			if (channel.fireList.size() == 0) {
				continue;
			} else {
				channelList.add(channel);
				
				if (taskEntity.getFireEntity(0) != null)
					if (taskEntity.getFireEntity(0).channelId >= 0 && taskEntity.getFireEntity(0).channelId == channel.id) {
						INDEX.set(channelList.size() - 1);						
					}
			}
		}
		
		AppUtils.log(Log.VERBOSE, "TEST", "Index:" + INDEX.get() + "/" + taskEntity.getFireEntity(0));
		
		initView();
	}
	
	private void initView() {
		pagingLayout = (PagingLayout) findViewById(R.id.task_fire_paginglayout);
		drawables = new ArrayList<Integer[]>();
		names = new ArrayList<String>();
		ArrayList<Integer> signList = new ArrayList<Integer> ();
		
		// Builds three parallel per-channel lists for the pager: an icon pair, a name and a badge
		// code (1 new, 2 hot only when not new, 0 otherwise).
		for (int i = 0, j = channelList.size(); i < j; i ++) {
			ChannelEntity temp = (ChannelEntity) channelList.get(i);
			
			Integer[] d = {temp.getClickIconId(this), temp.getSelectIconId(this)};
			drawables.add(d);
			
			names.add(temp.name);
			
			signList.add(temp.isNew == 1 ? 1 : (temp.hot == 1 ? 2 : 0));
		}
		pagingLayout.init(new PagingLayout.OnItemSelectedListener() {
			@Override
			public void onItemSelectedListener(int index) {
				channelIconClicked(index);
			}
		}, drawables, signList, names, getWindowManager().getDefaultDisplay().getWidth());
		
		fireTab = (TabLayout) findViewById(R.id.task_fire_tab);
		// The tabs first show channel 0's actions; updateSpinner refills them for the INDEX
		// channel once the delayed runnable runs.
		fireList = ((ChannelEntity) channelList.get(0)).fireList;
		list = new ArrayList<String>();
		
		for (int i = 0, j = fireList.size(); i < j; i ++) {
			list.add(fireList.get(i).name);
		}
		
		// With a single action there is nothing to choose, so the tab strip is hidden.
		if (1 == fireList.size()) {
			fireTab.setVisibility(View.GONE);
		} else {
			fireTab.setVisibility(View.VISIBLE);
		}
		
		fireTab.fillViews(list);
		fireTab.setOnItemSelectedListener(new TabLayout.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position) {
				AppUtils.log(Log.VERBOSE, "MemoPlus", "On item clicked!");
				// The tab position is resolved against whichever channel INDEX points at when the
				// tab is tapped.
				updateSettingView(((ChannelEntity) channelList.get(INDEX.get())).getFireEntity(position));
			}
		});
		
		fireContentLayout = (ScrollView) findViewById(R.id.task_fire_content_layout);
		activateLayout = findViewById(R.id.task_fire_active_layout);
		settingLayout = (LinearLayout) findViewById(R.id.task_fire_setting_layout);
		
		activateButton = (Button) findViewById(R.id.task_fire_activate_bt);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prompActivateDialog();
			}
		});
		
		nextButton = (Button) findViewById(R.id.task_fire_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// fireLayout is null until a form has been inflated, or after inflation failed, so
				// Next does nothing then.
				if (fireLayout != null) {
					fireLayout.check();
				}
			}
		});
		
		// Runs on the main thread 100 ms later; until then the pager is unscrolled, the tabs show
		// channel 0 and no form is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				pagingLayout.scrollTo(INDEX.get());
				
				ChannelEntity channel = (ChannelEntity) channelList.get(INDEX.get());
				
				if (channel.status == 0) {
					fireContentLayout.setVisibility(View.GONE);
					activateLayout.setVisibility(View.VISIBLE);
				} else {
					fireContentLayout.setVisibility(View.VISIBLE);
					activateLayout.setVisibility(View.GONE);
				}
				
				// The saved fire entity's id is passed on as the tab position to select; with no
				// saved entity, tab 0 is selected.
				int index = 0;
				if (taskEntity.getFireEntity(0) != null) {
					index = taskEntity.getFireEntity(0).id;
				}

				if (taskEntity.getFireEntity(0) != null) {
					updateSettingView(taskEntity.getFireEntity(0));
				} else {
					// With no saved entity, the channel's first action is reset with restore()
					// before display, as channelIconClicked also does.
					Entity obj = ((ChannelEntity) channelList.get(INDEX.get())).getFireEntity(0);
					obj.restore();
					
					updateSettingView(obj);
				}
				
				updateSpinner(index);
			}
		}, 100);
	}
	
	/**
	 * Refills the tabs from the INDEX channel's action names and selects frIndex; it reads INDEX,
	 * so INDEX must be set first.
	 */
	private void updateSpinner(int frIndex) {
		fireList = ((ChannelEntity) channelList.get(INDEX.get())).fireList;
		list.clear();
		
		for (int i = 0, j = fireList.size(); i < j; i ++) {
			list.add(fireList.get(i).name);
		}
		
		if (1 == fireList.size()) {
			fireTab.setVisibility(View.GONE);
		} else {
			fireTab.setVisibility(View.VISIBLE);
		}

		fireTab.fillViews(list);
		fireTab.setSelection(frIndex);
	}
	
	/**
	 * Makes the tapped channel current and selects its first tab. For an inactive channel only the
	 * activate panel is shown, and the previous form stays in place, hidden.
	 */
	private void channelIconClicked(int index) {
		INDEX.set(index);
		
		ChannelEntity channel = (ChannelEntity) channelList.get(index);
		updateSpinner(0);
		
		if (channel.status == 0) {
			fireContentLayout.setVisibility(View.GONE);
			activateLayout.setVisibility(View.VISIBLE);
		} else {
			fireContentLayout.setVisibility(View.VISIBLE);
			activateLayout.setVisibility(View.GONE);
			
			Entity fireEntity = ((ChannelEntity) channelList.get(INDEX.get())).getFireEntity(0);
			fireEntity.restore();
			
			updateSettingView(fireEntity);
		}
	}
	
	/**
	 * channelIndex is matched against channel.id, not a list position. The task's fire entity and
	 * tabIndex then replace the first action that channelIconClicked showed. With no match nothing
	 * changes.
	 */
	public void switchTo(int channelIndex, int tabIndex) {
		for (int i = 0, j = channelList.size(); i < j; i ++) {
			ChannelEntity channel = (ChannelEntity) channelList.get(i);
			
			if (channel.id == channelIndex) {
				INDEX.set(i);
				
				pagingLayout.scrollTo(INDEX.get());
				channelIconClicked(INDEX.get());
				updateSettingView(taskEntity.getFireEntity(0));
				updateSpinner(tabIndex);
				break;
			}
		}
	}
	
	/**
	 * The dialog is built for the current channel; confirming opens OAuthActivity with request
	 * code 0 and that channel's id.
	 */
	private void prompActivateDialog() {
		ChannelActivateNotifDialog activateNotifDialog = new ChannelActivateNotifDialog(this,
				new ChannelActivateNotifDialog.OnDialogClosedListener() {
					@Override
					public void onDialogClosedListener(boolean status) {
						if (status) {
							int c = ((ChannelEntity) channelList.get(INDEX.get())).id;

				            Intent intent = new Intent(TaskFireActivity.this, OAuthActivity.class);
							
							Bundle bundle = new Bundle();
							bundle.putInt("CHANNEL", c);
							bundle.putString("RESULTACTIVITY", TaskTriggerActivity.class.getName());
							intent.putExtras(bundle);

							startActivityForResult(intent, 0);
						}
					}
				}, ((ChannelEntity) channelList.get(INDEX.get())).name, ((ChannelEntity) channelList.get(INDEX.get()))
						.getSelectIconId(this));
		activateNotifDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// A result with no data is dropped entirely, including results meant for the form.
		if (data != null) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					// Request code 0 is the OAuth launch from prompActivateDialog; the returned
					// extras must contain ACCOUNT.
					if (requestCode == 0) {
						ChannelEntity channel = (ChannelEntity) channelList.get(INDEX.get());
						
						String account = data.getExtras().getString("ACCOUNT");
						
						// Status becomes nonzero before channelIconClicked, so the icons are
						// recomputed and the settings form is shown instead of the activate panel.
						channel.setStatus(1);
						
						drawables.set(INDEX.get(), new Integer[] { channel.getClickIconId(this),
								channel.getSelectIconId(this) });
						
						channelIconClicked(INDEX.get());
						
						SharedPreferences settings = getSharedPreferences("memoplus",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// Both keys carry the channel id, so each channel's account and status are
						// stored separately.
						editor.putString("active_" + channel.id, account);
						editor.putInt("channel_status_int_" + channel.id, 2);
						editor.commit();
						
						// Update channelEntity status
						channel.setStatus(2);
						break;
					} else if (fireLayout != null) {
						// Any other result code or request code goes to the current form, which
						// may have started its own activity.
						fireLayout.onActivityResult(requestCode, resultCode, data);
					}
					break;
				default:
					if (fireLayout != null) {
						fireLayout.onActivityResult(requestCode, resultCode, data);
					}
					break;
			}
		}
	}
	
	/**
	 * Swaps the settings form: the old FireLayout is emptied and dropped, then a new one is
	 * inflated from the entity's layoutId and given the content and value map.
	 */
	private void updateSettingView(Entity fireEntity) {
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Update setting view!");
		
		if (fireLayout != null) {
			fireLayout.removeAllViews();
			fireLayout = null;
		}
		
		settingLayout.removeAllViews();
		
		try {
			fireLayout = (FireLayout) this.getLayoutInflater().inflate(fireEntity.layoutId, null, false);
			fireLayout.init(fireEntity, this.content, this.valueMap);
			fireLayout.setOnCheckFinished(this);
			settingLayout.addView(fireLayout);
			fireContentLayout.scrollTo(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	void back() {
		MobclickAgent.onEvent(this, "CREATET", "FC_4");
		finish();		
	}

	@Override
	void next() {
	}

	@Override
	public void onCheckFinished(String error) {
		AppUtils.log(Log.VERBOSE, "TEST", "On check finished!");
		// A null error means the form passed its check, so creation moves on to the end step.
		if (null == error) {
			continueStep(TaskEndActivity.class.getName());
		} else {
			showToast(error);
		}
	}
	
	@Override
	public void onBackPressed() {
		MobclickAgent.onEvent(this, "CREATET", "FC_5");
		
		// Edited or template-based tasks keep their fire entity. For a new task, the entity picked
		// here is deleted so going back leaves none behind. back() finishes without deleting.
		if (taskEntity.isEdit || taskEntity.templateId != 0) {
			finish();
		} else {
			if (taskEntity.getFireEntity(0) != null) {
				taskEntity.deleteFire(taskEntity.getFireEntity(0));
				AppUtils.log(Log.VERBOSE, "TEST", "Delete task entity!");
			}
			finish();
		}
	}
	
	/**
	 * Builds a new Button for every row without reusing convertView. Each button's id is its row
	 * position, so one shared click listener can tell the rows apart.
	 */
	class ListAdapter extends BaseAdapter {
		private ArrayList<String> list;
		private View.OnClickListener onClickListener;
		
		public ListAdapter(ArrayList<String> list, View.OnClickListener onClickListener) {
			this.list = list;
			this.onClickListener = onClickListener;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Button button = new Button(TaskFireActivity.this);
			button.setText(list.get(position));
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(params);
			button.setId(position);
			button.setOnClickListener(onClickListener);
			return button;
		}
	}
}
