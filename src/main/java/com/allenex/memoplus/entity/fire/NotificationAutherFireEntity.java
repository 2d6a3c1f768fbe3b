/*
 * Defines a fire action that sends an in-app notification to a named receiver, carrying title,
 * body, optional image and creator. prepare or decodeFormattedContent fill in the public fields.
 * Both finish by setting the entity type to SERVER and a fixed showTitle. buildFormattedContent
 * puts the fields into JSON together with a noti_type map. execute copies the fields onto a
 * NotifyCreateUploader aimed at the ip plus notification_create URL, and the top-level "no" in the
 * reply decides success.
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
import com.allenex.memoplus.http.NotifyCreateUploader;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送通知给他人Entity
 * 
 */
public class NotificationAutherFireEntity extends FireEntity {

	public static final long serialVersionUID = 1L;
	public String title;
	public String content;
	public String receiver;
	/**
	 * Starts at 1. prepare resets it to 1 and execute always sends 1, but buildFormattedContent
	 * writes whatever value decodeFormattedContent left.
	 */
	public int received_type=1;
	public String creater;
	public String image;
	
	@Override
	public JSONObject buildFormattedContent() {
		JSONObject jo=super.buildFormattedContent();
		try {
			// The map holds one entry, "0" mapped to 0, stored under "noti_type".
			HashMap<String,Object> n_type=new HashMap<String,Object>();
			//加一个用于区别数据类型的字段
			n_type.put("0",0);
			jo.put("noti_type", n_type);
			jo.put("title", title);
			jo.put("content", content);
			jo.put("received_type", received_type);
			jo.put("receiver", receiver);
			jo.put("creater", creater);
			// The "image" key is added only when an image is set. The other fields go through put,
			// so null values are dropped.
			if(image!=null)
			jo.put("image", image);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public void execute(final Context context,Bundle bundle,final Handler fireHandler) {
		super.execute(context, bundle);
		final String taskName = bundle.getString("TASKNAME");
		// Success here means a top-level "no" equal to 0, not data.ret equal to 1. Any other reply
		// sends failure to the handler.
		NotifyCreateUploader ncubuilder=	new NotifyCreateUploader(null,Integer.MAX_VALUE,context.getResources().getString(R.string.ip)+context.getResources().getString(R.string.notification_create)){
			@Override
			public void processMsg(String data) {
				try {
					if(data!=null&&!data.equals("")){
						JSONObject jret = new JSONObject(data);
						// A reply without an integer "no" throws JSONException and ends in the
						// catch.
						int ret = jret.getInt("no");
						if(ret == 0){
							//通知
							SharedPreferences preferences = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE); 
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
					jsonExeptoin(2);
					e.printStackTrace();
					//异常
					fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
				}
			}
		};
		// The uploader receives title, content, creater, receiver and a receivedType of 1. image
		// and the received_type field are not passed.
		ncubuilder.subject=this.title;
		ncubuilder.content=this.content;
		ncubuilder.creater=this.creater;
		ncubuilder.receivedType=1;
		ncubuilder.receiver=this.receiver;
		ncubuilder.upload(context);
	}

	@Override
	public String buildSummary() {
		StringBuilder str=new StringBuilder();
		// Output 0 adds the body after the receiver; any other value shows only the send label.
		if(output==0){
			str.append("通过Memo+通知给"+receiver+"发送内容："+"<br>"+content);
		}else{
			str.append("通过Memo+通知给"+receiver+"发送");
		}
		return str.toString();
	}

	@Override
	public void prepare(Map<String,Object> map) {
		// TITLE, CONTENT and IMAGE are copied only when non-null. RECEIVER, RECEIVED_TYPE, IMAGE
		// and CREATER use containsKey, so a key mapped to null clears the field. The IMAGE key
		// therefore goes through both checks.
		if(map.get("TITLE")!=null){
			title = (String)map.get("TITLE");
		}
		if(map.get("CONTENT")!=null){
			content = (String)map.get("CONTENT");
		}
		if(map.get("IMAGE")!=null){
			image = (String)map.get("IMAGE");
		}
		if(map.containsKey("RECEIVER")){
			receiver=(String)map.get("RECEIVER");
		}
		if(map.containsKey("RECEIVED_TYPE")){
			received_type=(Integer)map.get("RECEIVED_TYPE");
		}
		if(map.containsKey("IMAGE")){
			image=(String)map.get("IMAGE");
		}
		if(map.containsKey("CREATER")){
			creater=(String)map.get("CREATER");
		}
		// These final settings override anything set by init or by the map.
		setEntityType(Entity.SERVER);
		showTitle = "M+他人";
		received_type = 1;
		setTag("FNT02");
	}

	@Override
	public void init(Context con,int selected) {
		// selected must be a valid index into both notification arrays.
		Resources res = con.getResources();
		String[] nameShow = res.getStringArray(R.array.fire_notification_name);
		String[] statementShow = res.getStringArray(R.array.fire_notification_description);
		String tempName = nameShow[selected];
		String tempStat = statementShow[selected];
		this.id = selected;
		tag = "FNT02";
		this.name = tempName;
		// init sets entityType CLIENT, but prepare and decodeFormattedContent set it back to SERVER.
		// selected must index both notification arrays.
		entityType = Entity.CLIENT;
		this.description = tempStat;
		channelId = 4;
		layoutId = R.layout.notificationautherfire;
	}

	@Override
	public void restore() {
		
		// receiver, image, creater and received_type are kept across restore.
		title=null;
		content=null;
		output=0;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject fc) {
		// Clearing title and content first means a missing key leaves them null. The other fields
		// keep their earlier values.
		title=null;
		content=null;
		try {
			if(fc.has("title")){
				this.title=fc.getString("title");
			}
			if(fc.has("content")){
			this.content=fc.getString("content");
			if(content.equals("(>content<)") || content.equals("(]content[)")){
				content = null;
			}
			}
			if(fc.has("receiver")){
			this.receiver=fc.getString("receiver");
			}
			if(fc.has("received_type")){
				this.received_type=fc.getInt("received_type");
				}
			if(fc.has("image")){
				this.image=fc.getString("image");
				}
			// This reads the same key as the earlier check, so received_type ends with the same
			// value.
			if(fc.has("received_type")){
				received_type=fc.getInt("received_type");
				}
			if(fc.has("creater")){
				creater=fc.getString("creater");
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// These settings run even when a JSONException cut the parsing short.
		setEntityType(Entity.SERVER);
		showTitle = "M+他人";
		return null;
	}

	@Override
	public Object getParams(String key) {
		// Only CONTENT and RECEIVER map to fields. Title, image and every other key return null.
		if(key.equals("CONTENT")){
			return this.content;
		}else if(key.equals("RECEIVER")){
			return this.receiver;
		}
		return null;
	}

}
