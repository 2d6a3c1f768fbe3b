/*
 * Describes a task action that sends one SMS text to a list of numbers by broadcasting an intent
 * that carries the recipients, the text and the task id and name. Recipients and text come from
 * prepare, the setters or decodeFormattedContent, and these also set showTitle from the first
 * recipient and the recipient count. restore clears both and resets output. buildFormattedContent
 * writes them as addrs, an empty subject and content. decodeFormattedContent reads them back and
 * falls back to a single to field.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.service.ActionService;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	收件人
 *	内容
 */
public class SmsFireEntity extends FireEntity {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Recipient numbers in order; the first one names the action in showTitle.
	 */
	private ArrayList<String> sender;
	private String content;
	
	public void setSender(ArrayList<String> sender) {
		this.sender = sender;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public ArrayList<String> getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Copies each recipient into a JSON array under addrs, leaves subject empty and adds content.
	 * sender must be non-null here.
	 */
	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			JSONArray array = new JSONArray();
			for(String string : sender){
				array.put(string);
			}
			json.put("addrs", array);
			json.put("subject", "");
			json.put("content", content);
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Does not wait for the message to go out: success is reported as soon as the broadcast is
	 * issued.
	 */
	@Override
	public void execute(final Context context, Bundle bundle, final Handler fireHandler) {
		
		String taskName = bundle.getString("TASKNAME");
		
		Intent smsIntent = new Intent("com.allenex.memoplus.service.SMS_MULTI_SEND_ACTION");
		// The recipient list is attached before the null check, but the intent is never broadcast
		// if content is null.
		smsIntent.putStringArrayListExtra("addrs", sender);
		// A null content is reported as failed. The divider and <br> tags are removed before sending.
		if (content == null) {
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		smsIntent.putExtra("content", content.replace(Constants.DIVIDER, "").replaceAll("<br>", ""));
		
		// TASKID is 0 when the bundle holds no such int.
		smsIntent.putExtra("TASKID", bundle.getInt("TASKID"));
		smsIntent.putExtra("TASKNAME", taskName);
		
		context.sendBroadcast(smsIntent);
		
		fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
		
	}

	@Override
	public String buildSummary() {
		
		StringBuilder sb = new StringBuilder();
		
		// When output is 0, the summary includes the message text; any other value lists the
		// recipients and ends with just 发送. Example: sender [a, b], content hi and output 0 give
		// 通过短信给：<BR>a<BR>b<BR>发送内容：hi.
		if(0==output){
			
			sb.append("通过短信给："+"<BR>");
			int j = sender.size();
			for(int i=0; i<j; i++){
				sb.append(sender.get(i)+"<BR>");
			}
			sb.append("发送内容："+content);
			
		}else{
			
			sb.append("通过短信给："+"<BR>");
			int j = sender.size();
			for(int i=0; i<j; i++){
				sb.append(sender.get(i)+"<BR>");
			}
			sb.append("发送");
			
		}
		
		return sb.toString();
	}

	@Override
	public void prepare(Map<String, Object> sourceDatas) {
		// containsKey means a key present with a null value still sets the field to null.
		if(sourceDatas.containsKey("SENDER")){
			sender = (ArrayList<String>) sourceDatas.get("SENDER");
		}
		if(sourceDatas.containsKey("CONTENT")){
			String content = (String) sourceDatas.get("CONTENT");
			setContent(content);
		}
		
		// Needs at least one recipient at this point. Example: three numbers starting with a give
		// 发短信给a等3人, and a single number gives 发短信给a.
		showTitle = "发短信给" + sender.get(0) + (sender.size()>1 ? ("等" + sender.size() + "人") : "");
		
	}

	@Override
	public void init(Context context, int index) {
		
		// index must be within both the SMS name and description arrays. showTitle is not set
		// here; prepare or decodeFormattedContent sets it.
		Resources r = context.getResources();
		String name = r.getStringArray(R.array.fire_sms_name)[index];
		String description = r.getStringArray(R.array.fire_sms_description)[index];

		id = index;
		tag = "FSM01";
		this.name = name;
		entityType = Entity.CLIENT;
		this.description = description;
		channelId = 5;
		layoutId = R.layout.sms_fire;
		
	}

	@Override
	public void restore() {
		sender = null;
		content = null;
		// output returns to 0 so the next summary shows the text again.
		output = 0;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		// addrs字段格式为JSONArray
		try{
			// Decoded numbers are appended to any list already held, and a new list is made only
			// when sender is null. An empty addrs array leaves sender and showTitle unchanged.
			if(json.has("addrs")){
				JSONArray sends = json.getJSONArray("addrs");
				if(null != sends && sends.length()>0){
					if(null == sender){
						sender = new ArrayList<String>();
					}
					for(int i=0; i<sends.length(); i++){
						sender.add(sends.getString(i));
					}
					showTitle = "发短信给" + sender.get(0) + (sender.size()>1 ? ("等" + sender.size() + "人") : "");
				}
			}
		}catch (JSONException e1) {
			e1.printStackTrace();
			// 读取addrs失败时，改读to字段
			try{
				// Reached only when reading addrs throws; an absent addrs key never gets here.
				String sendto = json.getString("to");
				if(null != sendto && !sendto.equals("")){
					if(null == sender){
						sender = new ArrayList<String>();
					}
					sender.add(sendto);
					showTitle = "发短信给" + sender.get(0);
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
		
		try{
			// A missing content key keeps the old text, and either marker string counts as no
			// text. Returns null on every path.
			content = json.getString("content");
			if(content.equals("(>content<)") || content.equals("(]content[)")){
				content = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public Object getParams(String flag) {
		// flag must be non-null. CONTENT and SENDER are answered; any other flag gives null.
		if(flag.equals("CONTENT")){
			return content;
		}else if(flag.equals("SENDER")){
			return sender;
		} else {
			return null;
		}
	}

}
