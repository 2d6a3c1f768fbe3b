/*
 * Edits one trigger passed in as the TRIGGER_ENTITY extra. The trigger's own layout, which must be
 * a TriggerLayout, is inflated into the settings area and initialized with the trigger. On
 * confirm, a passing check adds the trigger to the current task and opens the action screen,
 * carrying any content template that matches the trigger's tag. Results from activities started by
 * the layout are forwarded to it.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.service.ContentTemplateManager;
import com.allenex.memoplus.ui.view.TriggerLayout;

public class TriggerSettingActivity extends TopBottomActivity{

	private Button confirmBtn;
	private LinearLayout settingLayout;
	private TriggerLayout triggerLayout;
	private TriggerEntity triggerEntity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trigger_setting);		
		
		// The extra must be a TriggerEntity, or the cast throws.
		triggerEntity = (TriggerEntity) getIntent().getSerializableExtra("TRIGGER_ENTITY");

		initFixedView(2, "条件设置", "", triggerEntity.name, triggerEntity.description, null);

		triggerLayout = (TriggerLayout) getLayoutInflater().inflate(triggerEntity.layoutId, null);
		
		triggerLayout.init(triggerEntity, this);

		settingLayout = (LinearLayout) findViewById(R.id.settingLayout);
		settingLayout.addView(triggerLayout);

		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When check() fails, nothing is added to the task and no screen opens.
				if (triggerLayout.check()) {
					
					//更新Entity
					taskEntity.addTrigger(triggerEntity);
					
										
			        //从模板中得到内容
					ContentTemplateManager templateManager = ContentTemplateManager.getContentTemplateManager(TriggerSettingActivity.this);
					ContentEntity entity=templateManager.getContentEntity(triggerEntity.tag);
					
					
					Bundle bundle = new Bundle();
					// With no matching content, TaskFireActivity starts with an empty bundle.
					if(entity!=null){
						String content = entity.content;
						bundle.putSerializable("CONTENT", content);
					}

		            Intent intent = new Intent(TriggerSettingActivity.this,TaskFireActivity.class);
		            intent.putExtras(bundle);
		            startActivity(intent);
				}

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results without an intent are dropped and never reach the layout.
		if(intent != null){
			triggerLayout.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	void back() {
		// The header back button only logs here; it neither closes the screen nor removes the
		// trigger.
		AppUtils.log(Log.VERBOSE, "TEST", "Back pressed!");
	}

	@Override
	void next() {
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// When editing an existing task or one built from a template, its triggers are kept. For a
		// new task without a template, the first trigger is removed so the abandoned choice does
		// not stay on the task.
		if(taskEntity.isEdit || taskEntity.templateId != 0){
			finish();
		}else{
			Entity entity = taskEntity.getTriggerEntity(0);
			if(entity != null){
				taskEntity.deleteTrigger(entity);
			}
			finish();
		}
	}
}
