/*
 * Configures an incoming-call trigger for one contact. The contact editor is limited to a single
 * entry. The add button opens ContactsSearchActivity, passing along the current contacts. The
 * picked ContactEntity list returns through onActivityResult and is posted to myHandler as message
 * 200 with a 100 ms delay, and the handler replaces the editor's contents. check takes the first
 * entry, removes dashes, validates it with checkSenderFormat and stores it under "who".
 */
package com.allenex.memoplus.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.entity.data.ContactEntity;
import com.allenex.memoplus.ui.activity.ContactsSearchActivity;
import com.allenex.memoplus.ui.activity.SuperActivity;
import com.allenex.memoplus.ui.custom.ContactInputEditor;
import com.allenex.memoplus.ui.custom.SmsMiuiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置来电触发器view
 */
public class PhoneCalledTriggerLayout extends TriggerLayout {

	private ContactInputEditor contactEdt;				
	private Button addContactBtn;
	private Activity activity;

	public PhoneCalledTriggerLayout(Context context) {
		super(context);
		// The cast requires an Activity context. Any other Context throws ClassCastException.
		this.activity = (Activity) context;
	}

	public PhoneCalledTriggerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (Activity) context;
	}

	@Override
	public void initLayout() {
		contactEdt = (ContactInputEditor)findViewById(R.id.contactEdt);
		contactEdt.setSingle(true);
		// Restores a saved number from the "RECEVIER" param. check stores its value under "who".
		if(triggerEntity.getParams("RECEVIER") != null){
			String receiver = (String) triggerEntity.getParams("RECEVIER");
			contactEdt.add(receiver);
		}
		addContactBtn = (Button)findViewById(R.id.addContactBtn);
		addContactBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ContactsSearchActivity.class);
				intent.putParcelableArrayListExtra("ENTITY", contactEdt.getContacts());
				intent.putExtra("IS_SINGLE", true);
				activity.startActivityForResult(intent, 100);
			}
		});
	}

	@Override
	public boolean check() {
		boolean isSuccess = false;
		ArrayList<String> callers = contactEdt.getResults();
		// A null or empty result list shows a toast and fails the check without touching
		// triggerEntity.
		if(callers == null || callers.size() < 1) {
			Toast.makeText(getContext(), "请选择联系人", Toast.LENGTH_LONG).show();
			return false;
		}
		String caller = callers.get(0);
		// Dashes are removed before validation, so "138-0000-0000" is checked as "13800000000".
		if(caller.contains("-")) {
			caller = caller.replaceAll("-", "");
		}
		
		// 检测来电人格式是否正确
		String errorCaller = checkSenderFormat(caller);
		if(errorCaller != null) {
			FrameUtil.ShowNotification(activity, errorCaller);
		} else {
			// 将值存入triggerEntity
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("who", caller);
			triggerEntity.prepare(values);
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
     * 检测来电人格式是否正确
     *
     * @param content 来电人
     * @return 错误信息，格式正确时为null
     */
    private String checkSenderFormat(String content) {
    	// Accepts either a value that passes checkPhoneFormat or text ending in ")" whose part
    	// between the first "(" and the first ")" passes it, such as a name followed by a
    	// bracketed number.
    	if (content.equals("")) {
    		return "来电人不能为空";
    	}
        if (!AppUtils.checkPhoneFormat(content)) {
            // The empty branch means this bracketed form is accepted and falls through to return
            // null.
            if (content.contains("(") && content.trim().endsWith(")") && content.indexOf("(") < content.indexOf(")") && AppUtils.checkPhoneFormat(content.substring(content.indexOf("(") + 1, content.indexOf(")")))) {
            } else {
                return "来电人格式不正确";
            }
        }
        return null;
    }
	
    /**
     * The Handler is created without a Looper, so it runs on the thread that built this view.
     * Message 200 rebuilds the editor from the "ENTITY" list, and message 100 shows an
     * SmsMiuiDialog.
     */
    Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				Bundle extras = msg.getData();
				ArrayList<ContactEntity> entities = extras.getParcelableArrayList("ENTITY");
				contactEdt.removeAll();
				contactEdt.add((SuperActivity) activity, entities);
				break;
			case 100:
				SmsMiuiDialog dialog = new SmsMiuiDialog(getContext());
				dialog.show();
				
				break;
			default:
				break;
			}
		}
	};
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are handled only when both codes are 100. A missing bundle or contact list is
		// ignored.
		if (requestCode == 100 && resultCode == 100) {
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				return;
			}
			ArrayList<ContactEntity> entities = bundle.getParcelableArrayList("ENTITY");
			if (entities == null) {
				return;
			}
			
			Message msg = new Message();
			msg.what = 200;
			msg.setData(bundle);
			// The editor is updated on the handler 100 ms later rather than directly inside this
			// callback.
			myHandler.sendMessageDelayed(msg, 100);
		}
	}
}
