/*
 * Lets the user pick the condition that starts a new task. A pager of channel icons selects a
 * channel, and the list below shows that channel's quick templates followed by its individual
 * triggers. Selecting an icon stores its position in INDEX, updates the activation banner and
 * rebuilds the list in place through the shared triggerList. Tapping a row creates a fresh task
 * through TaskManager and opens trigger settings, the action screen or the end screen, depending
 * on the row. While the selected channel is marked inactive, taps open an activation dialog that
 * leads to OAuthActivity, and its result is stored in shared preferences.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.TemplateEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.service.ContentTemplateManager;
import com.allenex.memoplus.service.EntityFactory;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.custom.ChannelActivateNotifDialog;
import com.allenex.memoplus.ui.custom.PagingLayout;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskTriggerActivity extends TopBottomActivity {

	/**
	 * Position of the selected channel in channalList. It starts at 0, so the first list shown
	 * belongs to the first channel, and every lookup of the current channel reads it.
	 */
	private AtomicInteger INDEX = new AtomicInteger(0);
	private PagingLayout pagingLayout;
	private View activeLayout;
	private Button activateButton;
	/**
	 * Channels from Constants.channelList that have at least one trigger. Positions here match the
	 * icon positions passed to pagingLayout.
	 */
	private ArrayList<Object> channalList;
	/**
	 * For each channel, the pair {click icon id, select icon id}, in channalList order.
	 */
	private ArrayList<Integer[]> drawables;
	private ArrayList<String> names;
	/**
	 * Backing list of the adapter: a header string, the channel's templates, a second header, then
	 * its triggers. It is cleared and refilled but never replaced, so the adapter keeps seeing the
	 * same list.
	 */
	private ArrayList<Object> triggerList;
	/**
	 * Number of entries before the custom-condition header. getView uses it to turn trigger
	 * positions into negative ids.
	 */
	private int templateCount; 
	private ListAdapter listAdapter;
	private ListView listView;
	/**
	 * When false, row taps prompt for activation instead of acting. It is changed only in
	 * channelIconClicked and starts as true.
	 */
	private boolean isActivate = true;
	private TaskManager taskManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.task_trigger);
		
		taskManager = TaskManager.getTaskManager(this);

		// Step 1 makes the home button ask for confirmation before the task is discarded. Only the
		// first title is set.
		initFixedView(1, "条件选择", "", null, null, null);

		channalList = new ArrayList<Object>();
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Size:" + channalList.size());
		
		// Channels with an empty trigger list are left out, so the pager and list never show a
		// channel that has no trigger to choose.
		for (Object object : Constants.channelList) {
			ChannelEntity channelEntity = (ChannelEntity) object;
			if (channelEntity.triggerList.size() != 0) {
				channalList.add(channelEntity);
			}
		}
		
		// initView reads channalList, so it must run after the filter. It also assumes at least
		// one channel passed the filter, because the list is built from position 0.
		initView();
	}

	private void initView() {
		activeLayout = findViewById(R.id.task_trigger_active_layout);
		pagingLayout = (PagingLayout) findViewById(R.id.task_trigger_paginglayout);
		drawables = new ArrayList<Integer[]>();
		names = new ArrayList<String>();
		ArrayList<Integer> signList = new ArrayList<Integer>();
		
		int j = channalList.size();
		for (int i = 0; i < j; i++) {
			ChannelEntity channelEntity = (ChannelEntity)(channalList.get(i));
			Integer[] d = new Integer[]{channelEntity.getClickIconId(this), channelEntity.getSelectIconId(this)};
			drawables.add(d);
			names.add(channelEntity.name);
			// Badge code for the pager: 1 for new, 2 for hot, 0 otherwise. A channel that is both
			// new and hot shows as new.
			signList.add((channelEntity.isNew == 1)? 1 : ((channelEntity.hot == 1)? 2 : 0));
		}
		// The pager receives the screen width, and its listener reports the tapped index, which is
		// used directly as a position in channalList.
		pagingLayout.init(
				new PagingLayout.OnItemSelectedListener() {
					
					@Override
					public void onItemSelectedListener(int index) {
						channelIconClicked(index);
					}
				}, 
				drawables, 
				signList, 
				names, 
				getWindowManager().getDefaultDisplay().getWidth());
		
		activateButton = (Button)findViewById(R.id.task_trigger_activate_bt);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prompActivateDialog();
			}
		});
		
		listView = (ListView)findViewById(R.id.task_trigger_listview);
		// Builds the list for INDEX 0 before any icon has been tapped.
		initListView();
	}
	
	/**
	 * Returns today's date plus 21:00:00 for id 0, the current time text for ids 18 and 19, and an
	 * empty string for any other id.
	 */
	private String getStarTime(int id) {
		String startTime = "";
		switch (id) {
		case 0:
			startTime = AppUtils.getFormatDate(System.currentTimeMillis()) + " 21:00:00";
			break;
		case 18:
		case 19:
			startTime = AppUtils.getTime(System.currentTimeMillis());
			break;
		default:
			break;
		}
		return startTime;
	}

	/**
	 * Rebuilds triggerList for the channel at INDEX. With 2 templates and 3 triggers it becomes
	 * [header, T1, T2, header, E1, E2, E3] and templateCount is 3. With no template list it
	 * becomes [header, E1, E2, E3] and templateCount is 0.
	 */
	private void initListView() {
		if(triggerList != null){
			triggerList.clear();
		}else{
			triggerList = new ArrayList<Object>();
		}
		if (((ChannelEntity) channalList.get(INDEX.get())).templateList != null) {
			triggerList.add("快速模板");
			triggerList.addAll(((ChannelEntity) channalList.get(INDEX.get())).templateList);
		}
		
		templateCount = triggerList.size();
		triggerList.add("自选条件");
		triggerList.addAll(((ChannelEntity) channalList.get(INDEX.get())).triggerList);
		
		// The adapter keeps a reference to triggerList, so after the first build a change
		// notification is enough.
		if(listAdapter == null){
			listAdapter = new ListAdapter(triggerList, onClickListener);
			listView.setAdapter(listAdapter);
		}else{
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called by the pager. INDEX is updated first because initListView and later taps read it.
	 */
	private void channelIconClicked(int index) {
		
		INDEX.set(index);
		ChannelEntity channelEntity = (ChannelEntity) channalList.get(index);
		
		// Status 0 marks an inactive channel: the activation banner is shown and list taps are
		// redirected to the activation dialog. Any other status hides the banner and allows taps.
		if (channelEntity.status == 0) {
			//查看是否激活
			activeLayout.setVisibility(View.VISIBLE);
			isActivate = false;
		} else {
			activeLayout.setVisibility(View.GONE);
			isActivate = true;
		}
		
		initListView();
	}
	
	/**
	 * Shows the activation dialog for the channel at INDEX. Confirming launches OAuthActivity with
	 * the channel's index and this class's name, and the answer arrives in onActivityResult.
	 */
	private void prompActivateDialog(){
		
		new ChannelActivateNotifDialog(
				this, 
				new ChannelActivateNotifDialog.OnDialogClosedListener() {
					
					@Override
					public void onDialogClosedListener(boolean arg) {
						if(arg){
							//to authorize
							int channelId = ((ChannelEntity) channalList.get(INDEX.get())).index;
							Intent oAuthIntent = new Intent(TaskTriggerActivity.this, OAuthActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("CHANNEL", channelId);
							bundle.putString("RESULTACTIVITY", TaskTriggerActivity.class.getName());
							oAuthIntent.putExtras(bundle);
							// Request code 0. onActivityResult does not check request codes.
							startActivityForResult(oAuthIntent, 0);
						}
					}
				}, 
				((ChannelEntity) channalList.get(INDEX.get())).name, 
				((ChannelEntity) channalList.get(INDEX.get())).getClickIconId(this)).show();
	}

	/**
	 * A null intent is ignored even on success.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK with a non-null intent is handled; any other result leaves the channel
		// unchanged.
		if(intent != null){
			switch (resultCode) {
			case RESULT_OK:
				ChannelEntity channel = (ChannelEntity) channalList.get(INDEX.get());
				String account = intent.getExtras().getString("ACCOUNT");
				
				// Status is set to 1 before the icons are fetched again and channelIconClicked
				// runs, so the banner is hidden and taps are allowed.
				channel.setStatus(1);
				
				drawables.set(INDEX.get(), new Integer[]{channel.getClickIconId(this), channel.getSelectIconId(this)});
				channelIconClicked(INDEX.get());
				
				// Saves the account under active_<channel index> and status 2 under
				// channel_status_int_<channel index> in the private memoplus preferences. commit
				// writes synchronously, and the in-memory status is then raised to 2 to match.
				SharedPreferences settings = getSharedPreferences("memoplus", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putString("active_"+channel.index, account);
				editor.putInt("channel_status_int_"+channel.index, 2);
				editor.commit();
				
				
				((ChannelEntity) channalList.get(INDEX.get())).setStatus(2);
				break;
			default:
				break;
			}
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
	
	/**
	 * Adapter over triggerList that draws headers, templates and triggers differently. It encodes
	 * each clickable row in its button's id and tag.
	 */
	class ListAdapter extends BaseAdapter{

		private View.OnClickListener onClickListener;
		private ArrayList<Object>list;
		
		public ListAdapter(ArrayList<Object>list, View.OnClickListener onClickListener){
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
			// A new row is inflated on every call and convertView is not reused, so the id, tag
			// and visibility set below always belong to this position.
			View view = LayoutInflater.from(TaskTriggerActivity.this).inflate(R.layout.task_trigger_list_item, null);
			Button b = (Button)view.findViewById(R.id.task_trigger_list_bt);
			Object object = list.get(position);
			// This branch is tested first, so any Entity is drawn as a trigger row. Its id is
			// -(position - templateCount): the first trigger after the custom header gets -1, the
			// next -2. The tag is the entity tag that the click handler uses to look up the
			// trigger.
			if(object instanceof Entity){
				b.setText(((Entity) object).name);
				b.setId(-(position - templateCount));
				b.setTag(((Entity)object).tag);
				b.setBackgroundResource(R.drawable.create_task_btn_template_bg_button);
			}else if(object instanceof TemplateEntity){
				
				TemplateEntity templateEntity = (TemplateEntity)object;
				b.setText(templateEntity.name);
				// Template rows keep their position as id. Position 0 is the header, so the first
				// template gets id 1, and the click handler subtracts 1 to index templateList.
				b.setId(position);
				b.setTag(templateEntity.trid);
				b.setBackgroundResource(R.drawable.create_task_btn_diy_bg_button);
				
				int drawableResId = 0;
				// Hot takes precedence over new; with neither flag set, no badge is drawn.
				if(templateEntity.hot == 1){
					drawableResId = R.drawable.template_hot;
				}else{
					if(templateEntity.isNew == 1){
						drawableResId = R.drawable.template_new;
					}
				}
				
				if(drawableResId > 0){
					Drawable drawable= getResources().getDrawable(drawableResId);
					b.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				}
				
			}else if(object instanceof String){
				//分类
				b.setVisibility(View.GONE);
				// Header rows hide the button and show the header text in its place.
				TextView textView = (TextView)view.findViewById(R.id.task_trigger_list_text);
				textView.setText(object.toString());
				textView.setVisibility(View.VISIBLE);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//分类标题不响应点击
					}
				});
			}
			
			// Also set on hidden header buttons, but only visible buttons can receive the click.
			b.setOnClickListener(onClickListener);
			return view;
		} 
	};
	
	/**
	 * Shared handler for every row button. It reads the selected channel from INDEX and tells the
	 * row kind from the sign of the button's id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!isActivate){
				//需要提示激活
				prompActivateDialog();
			}else{
				// A negative id means a custom trigger, and the button's tag holds the entity tag
				// to look up in the channel.
				if(v.getId() < 0){
					//自选条件
					taskEntity = taskManager.createNewTask();
					
					ChannelEntity channelEntity = (ChannelEntity) channalList.get(INDEX.get());
					
					// The selected trigger is passed to TriggerSettingActivity as an extra, and
					// that screen casts it to TriggerEntity.
					Entity triggerEntity = channelEntity.getTriggerEntity(v.getTag().toString()); 
			        Intent intent = new Intent(TaskTriggerActivity.this, TriggerSettingActivity.class);
			        intent.putExtra("TRIGGER_ENTITY", triggerEntity);
			        startActivity(intent);
				}else{
					//快速模板
					TemplateEntity templateEntity = ((ChannelEntity) channalList.get(INDEX.get())).templateList.get(v.getId()-1);
					taskEntity = taskManager.createNewTask();
					// setTemplate fills the new task from the template. The switch below then
					// reads the task's first trigger and its fire list.
					taskEntity.setTemplate(TaskTriggerActivity.this, templateEntity);
					
					// The template type picks the next screen. Type 1 goes straight to the end
					// screen, 2 and 3 to the action screen with content, and 4 to the action
					// screen without content. The other listed types go to trigger settings, and
					// unlisted types do nothing.
					switch (templateEntity.type) {
					case 1:   //直接进入任务完成页
						//从模板中得到内容
						ContentTemplateManager templateManager = ContentTemplateManager.getContentTemplateManager(TaskTriggerActivity.this);
						// Content is looked up by the tag of the task's first trigger. With no
						// match, the fire entities are left unprepared and the end screen still
						// opens.
						ContentEntity entity=templateManager.getContentEntity(taskEntity.getTriggerEntity(0).tag);
						if(entity!=null){
							String content = entity.content;
							
							HashMap<String, Object > value = new HashMap<String, Object>();
							value.put("CONTENT", content);
							for (Entity fireEntity: taskEntity.fireList) {
								// Each fire entity receives the content under the key CONTENT.
								fireEntity.prepare(value);
							}
						}
						
						continueStep(TaskEndActivity.class.getName());
						break;
					case 2:   //带上内容进入动作页
					case 3:
						//从模板中得到内容
						ContentTemplateManager contentTemplateManager = ContentTemplateManager.getContentTemplateManager(TaskTriggerActivity.this);
						entity=contentTemplateManager.getContentEntity(taskEntity.getTriggerEntity(0).tag);
						
						Bundle bundle = new Bundle();
						// Without matching content, the action screen is started with an empty
						// bundle.
						if(entity!=null){
							String content = entity.content;
							bundle.putSerializable("CONTENT", content);
						}
			            Intent intent = new Intent(TaskTriggerActivity.this,TaskFireActivity.class);
			            intent.putExtras(bundle);
			            startActivity(intent);
						break;
					case 4:
						startActivity(new Intent(TaskTriggerActivity.this, TaskFireActivity.class).putExtras(new Bundle()));
						break;
					case 5:
					case 9:
						// Reuses the trigger the template placed on the task, and creates one from
						// the template's trid only when there is none.
						Entity triggerEntity = taskEntity.getTriggerEntity(0);
						if(triggerEntity == null){
							triggerEntity = EntityFactory.createTriggerEntity(TaskTriggerActivity.this, templateEntity.trid);
						}
						Intent intent1 = new Intent(TaskTriggerActivity.this, TriggerSettingActivity.class);
						intent1.putExtra("TRIGGER_ENTITY", triggerEntity);
						startActivity(intent1);
						break;
					case 6:
					case 7:
					case 10:
					case 11:
						Entity triggerEntity1 = taskEntity.getTriggerEntity(0);
						if(triggerEntity1 == null){
							triggerEntity1 = EntityFactory.createTriggerEntity(TaskTriggerActivity.this, templateEntity.trid);
						}
						Intent intent3 = new Intent(TaskTriggerActivity.this, TriggerSettingActivity.class);
						intent3.putExtra("TRIGGER_ENTITY", triggerEntity1);
						startActivity(intent3);
						break;
						
					case 8:
					case 12:
						// These types always start from a fresh trigger built from trid, ignoring
						// any trigger already on the task.
						Entity triggerEntity2 = EntityFactory.createTriggerEntity(TaskTriggerActivity.this, templateEntity.trid);
						Intent intent2 = new Intent(TaskTriggerActivity.this, TriggerSettingActivity.class);
						intent2.putExtra("TRIGGER_ENTITY", triggerEntity2);
						startActivity(intent2);
						break;

					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * Message 100 rebuilds the views and dismisses the progress dialog; other messages are
	 * ignored.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				initView();
				cancelProgressDialog();
				break;
			default:
				break;
			}
		}
	};

	@Override
	void back() {
		// Header back and the system back key both finish the screen but report different event
		// labels.
		MobclickAgent.onEvent(this, "CREATET", "TC_6");
		finish();
	}

	@Override
	void next() {
		
	}
	
	@Override
	public void onBackPressed() {
		MobclickAgent.onEvent(this, "CREATET", "TC_5");
		finish();
	}
}
