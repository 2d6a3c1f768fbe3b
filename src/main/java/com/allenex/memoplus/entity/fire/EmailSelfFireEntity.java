/*
 * Defines a fire action that emails the user's own address, shown in summaries as 自己(address).
 * prepare or decodeFormattedContent fill in address, subject and body. buildFormattedContent puts
 * them into JSON. execute posts the toUnicode-encoded JSON to the ip plus email_fire URL and
 * reports the reply to fireHandler. The address is sent as given, and no sender field is added. An
 * optional display text can replace the body, but only in the summary. restore clears address,
 * body, display and output, but leaves subject.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.http.EmailUploader;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailSelfFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;
	private String email;//邮箱
	/**
	 * This default is kept until a SUBJECT entry or a decoded "subject" replaces it. restore does
	 * not reset it.
	 */
	private String subject="subject";
	private String content;//邮件正文
	private String display;
	
	public void setEmails(String s){
		this.email=s;
	}
	public void setContent(String s){
		this.content=s;
	}
	@Override
	public JSONObject buildFormattedContent() {
		// Under org.json, putting a null value removes the key. So an unset email or content
		// leaves "to" or "content" out of the JSON.
		JSONObject jo=super.buildFormattedContent();
		try {
			jo.put("to", email);
			jo.put("subject", subject);
			jo.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public String buildSummary() {
		StringBuilder str=new StringBuilder();
		if(output==0){
			// The summary shows display, or content when display is unset. Only prepare's "DISPLAY" key sets display;
			// decodeFormattedContent never does.
			str.append("通过邮件给:"+"<br>"+"自己("+this.email+")"+"发送内容："+"<br>"+(display!=null?display:content));
		}else{
			// Any nonzero output drops the body and shows only the address and the send label.
			str.append("通过邮件给:"+"<br>"+"自己("+this.email+")"+"发送");
		}
		return str.toString();
	}
	public EmailSelfFireEntity(){
		
	}
	@Override
	public void execute(final Context context,Bundle bundle,final Handler fireHandler) {
		
		final String taskName = bundle.getString("TASKNAME");
		// Uses the same endpoint and the same encoding as the other-address email entity.
		EmailUploader eu = new EmailUploader(context.getResources().getString(R.string.ip)+context.getResources().getString(R.string.email_fire),AppUtils.toUnicode(buildFormattedContent().toString())){
			@Override
			public void processMsg(String data) {
				try {
					// The handler gets success only when data.ret equals 1. A null, empty, unparsable or
					// other reply sends failure.
					if(data!=null&&!data.equals("")){
						JSONObject jret = new JSONObject(data);
						// A missing "data" object or "ret" value throws JSONException, and the
						// catch below sends failure.
						int ret = jret.getJSONObject("data").getInt("ret");
						if(ret == 1){
							SharedPreferences preferences = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE); 
						     // The notification is skipped only when task_notify is stored as
						     // false. The success message follows either way.
						     boolean notify = preferences.getBoolean("task_notify", true);
						     if(notify){
						    	Calendar c = Calendar.getInstance();    
						    	AppUtils.sysNotification(context, null, true, false, "任务"+taskName+"已完成", "任务"+taskName+"，于"+AppUtils.getTime(c.getTime().getTime())+"完成", 0);
						     }
						     fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
						}else{
							//异常
							fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
						}
					}else{
						//异常
						fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
					}
				} catch (JSONException e) {
					//异常
					jsonExeptoin(3);
					// jsonExeptoin(3) has already run by this point, so the failure message comes
					// after it.
					e.printStackTrace();
					fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
				}
			}
		};
		eu.upload(context);
	}

	@Override
	public void prepare(Map<String,Object> map) {
		// Each key overwrites its field only when its value is non-null. A missing key keeps the
		// earlier value.
		if(map.get("EMAIL")!=null){
			String emls=(String)map.get("EMAIL");
			setEmails(emls);
		}
		if(map.get("CONTENT")!=null){
			String cnt = (String)map.get("CONTENT");
			setContent(cnt);
		}
		// The display text changes only buildSummary; it is never sent in the JSON.
		if(map.get("DISPLAY")!=null){
			display = (String)map.get("DISPLAY");
		}
		if(map.get("SUBJECT")!=null){
			subject = (String)map.get("SUBJECT");
		}
	}

	@Override
	public void init(Context context,int selected) {
		Resources res = context.getResources();
		String[] nameShow = res.getStringArray(R.array.fire_email_name);
		String[] statementShow = res.getStringArray(R.array.fire_email_description);
		String tempName = nameShow[selected];
		String tempStat = statementShow[selected];
		this.id = selected;
		// showTitle is fixed here and is not changed later by prepare or decodeFormattedContent.
		tag = "FEM01";
		this.name = tempName;
		entityType = Entity.SERVER;
		this.description = tempStat;
		channelId = 6;
		layoutId = R.layout.gmailfire;
		showTitle="发邮件给我";
	}

	@Override
	public void restore() {
		
		content=null;
		email=null;
		output=0;
		display=null;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject fc) {
		try {
			// Either of the two marker values is read as no content. buildFormattedContent then
			// leaves "content" out.
			if(fc.has("content")){
				content = fc.getString("content");
				if(content.equals("(>content<)") || content.equals("(]content[)")){
					content = null;
				}
			}
			if(fc.has("to")){
				email = fc.getString("to");
			}
			if(fc.has("subject")){
				subject = fc.getString("subject");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public Object getParams(String key) {
		// Only CONTENT and EMAIL map to fields. Every other key returns null.
		if(key.equals("CONTENT")){
			//邮件内容
			return this.content;
		}else if(key.equals("EMAIL")){
			//邮件地址
			return this.email;
		}
		return null;
	}

}
