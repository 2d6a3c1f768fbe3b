/*
 * Defines a fire action that emails a chosen address. prepare or decodeFormattedContent fill in
 * the recipient, subject and body. buildFormattedContent turns them into JSON and adds
 * Constants.USERNAME as the sender. execute posts that JSON, passed through AppUtils.toUnicode, to
 * the server's email endpoint. processMsg reads the reply, may raise a system notification, and
 * tells fireHandler whether the fire succeeded or failed. restore clears recipient, body and
 * output, but subject keeps its last value.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.http.EmailUploader;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailOtherFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;
	private String email;//邮箱
	private String content;//邮件正文
	/**
	 * This default is sent until a SUBJECT entry from prepare or a decoded "subject" replaces it.
	 */
	private String subject="subject";

	public void setEmails(String s){
		this.email=s;
	}
	public void setContent(String s){
		this.content=s;
	}

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject jo=super.buildFormattedContent();
		String eml = this.email;
		if(email.contains("(")&&email.contains(")")&&email.indexOf("(")<email.indexOf(")")){
			eml = email.substring(email.indexOf("(")+1,email.indexOf(")"));
		}
		// A JSONException is printed, and the partly filled object is still returned.
		try {
			jo.put("to", eml);
			jo.put("from", Constants.USERNAME);
			jo.put("subject",this.subject);
			jo.put("content", this.content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public String buildSummary() {
		
		StringBuilder str=new StringBuilder();
		str.append("通过邮件给:"+"<br>"+email);
		// When output is 0 the body is appended; any other value appends only the send label.
		if(output==0){
			str.append("发送内容："+"<br>"+content);
		}else{
			str.append("发送");
		}

		return str.toString();
	}
	public EmailOtherFireEntity(){
		
	}
	@Override
	public void execute(final Context context,Bundle bundle,final Handler fireHandler) {
		
		final String taskName = bundle.getString("TASKNAME");
		// The URL is the ip resource joined to the email_fire resource. The body is the whole
		// formatted JSON, encoded by toUnicode.
		EmailUploader eu = new EmailUploader(context.getResources().getString(R.string.ip)+context.getResources().getString(R.string.email_fire),AppUtils.toUnicode(buildFormattedContent().toString())){
			@Override
			public void processMsg(String data) {
				try {
					// The handler gets success only when the reply holds data.ret equal to 1. A null,
					// empty, unparsable or other reply sends failure.
					if(data!=null&&!data.equals("")){
						JSONObject jret = new JSONObject(data);
						// A reply without a "data" object, or without an integer "ret", throws
						// JSONException and ends in the catch below.
						int ret = jret.getJSONObject("data").getInt("ret");
						if(ret == 1){
							//通知
							SharedPreferences preferences = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE); 
						     // The notification depends on task_notify, which defaults to true
						     // when unset. The success message is sent either way.
						     boolean notify = preferences.getBoolean("task_notify", true);
						     if(notify){
						    	Calendar c = Calendar.getInstance();    
						    	AppUtils.sysNotification(context, null, true, false, "任务"+taskName+"已完成", "任务"+taskName+"，于"+AppUtils.getTime(c.getTime().getTime())+"完成", 0);
						     }
						     fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
						}else{
							fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
						}
					}else{
						//异常
						fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
					}
				} catch (JSONException e) {
					// jsonExeptoin(2) runs before fireHandler gets the failure message.
					jsonExeptoin(2);
					e.printStackTrace();
					//异常
					fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
				}
			}
		};
		eu.upload(context);
	}

	@Override
	public void prepare(Map<String,Object> map) {
		// Only non-null entries overwrite fields, so absent keys keep their earlier values.
		if(map.get("EMAIL")!=null){
			String emls=(String)map.get("EMAIL");
			setEmails(emls);
		}
		if(map.get("CONTENT")!=null){
			String cnt = (String)map.get("CONTENT");
			setContent(cnt);
		}
		if(map.get("SUBJECT")!=null){
			subject = (String)map.get("SUBJECT");
		}
		showTitle = "发邮件给"+email;
	}

	@Override
	public void init(Context con,int selected) {
		Resources res = con.getResources();
		String[] nameShow = res.getStringArray(R.array.fire_email_name);
		String[] statementShow = res.getStringArray(R.array.fire_email_description);
		String tempName = nameShow[selected];
		String tempStat = statementShow[selected];
		this.id = selected;
		// Differs from the self-email entity by tag (FEM02 vs FEM01) and by showTitle. selected
		// must index both fire_email arrays.
		tag = "FEM02";
		this.name = tempName;
		entityType = Entity.SERVER;
		this.description = tempStat;
		channelId = 6;
		layoutId = R.layout.gmailfire;
	}

	@Override
	public void restore() {
		
		content=null;
		email=null;
		output=0;
		
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject fc) {
		try {
			// Each key overwrites its field only when present. A decoded "to" also rebuilds
			// showTitle. Always returns null.
			if(fc.has("content")){
				content = fc.getString("content");
				if(content.equals("(>content<)") || content.equals("(]content[)")){
					content = null;
				}
			}
			if(fc.has("to")){
				email = fc.getString("to");
				showTitle = "发邮件给"+email;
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
		// The match is case-sensitive, and key must be non-null. SUBJECT and any other key return
		// null.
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
