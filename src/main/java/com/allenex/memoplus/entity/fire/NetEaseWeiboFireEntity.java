/*
 * Defines a fire action that posts a microblog text through the server. content is the only state.
 * prepare or decodeFormattedContent set it, and buildFormattedContent adds it to the base JSON.
 * execute encodes that JSON and hands it to a WeiboUploader aimed at the ip resource plus a fixed
 * path. processMsg gets the reply, tells fireHandler whether the fire succeeded or failed, and may
 * post a system notification on success.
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
import com.allenex.memoplus.http.WeiboUploader;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetEaseWeiboFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * A null content is dropped from the built JSON, because org.json removes a key that is put
	 * with null.
	 */
	private String content;
	
	public void setContent(String s){
		this.content=s;
	}

	@Override
	public JSONObject buildFormattedContent() {

		JSONObject jo=super.buildFormattedContent();
		try {
			jo.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public String buildSummary() {
		// output is ignored here: the summary always includes the content.
		return "发送网易微博: <br>" + content;
	}

	@Override
	public void init(Context con,int selected) {
		
		Resources res = con.getResources();
		String[] nameShow = res.getStringArray(R.array.fire_netease_weibo_name);
		String[] statementShow = res.getStringArray(R.array.fire_netease_weibo_description);
		String tempName = nameShow[selected];
		String tempStat = statementShow[selected];
		this.id = selected;
		tag = "FWY01";
		this.name = tempName;
		entityType = Entity.SERVER;
		this.description = tempStat;
		channelId = 23;//网易微博
		layoutId = R.layout.weibo_fire;
		showTitle = "发微博";
	}

	@Override
	public void execute(final Context context,Bundle bundle,final Handler fireHandler) {
		final String taskName = bundle.getString("TASKNAME");
		// The uploader starts with no content. execute supplies the encoded payload through
		// setContent just before upload.
		WeiboUploader eu = new WeiboUploader(null,context.getResources().getString(R.string.ip)+"/memo_v3_moni_fr/FWY01"){
			@Override
			public void processMsg(String data) {
				try {
					if(data!=null&&!data.equals("")){
						JSONObject jret = new JSONObject(data);
						// A missing "data" object or "ret" value throws JSONException and falls to
						// the catch.
						int ret = jret.getJSONObject("data").getInt("ret");
						if(ret == 1){
							//成功通知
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
					// Unlike the email entities, no jsonExeptoin call is made before the failure
					// message.
					e.printStackTrace();
					//异常
					fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
				}
			}
		};
		// First the content is escaped and substituted into the serialized JSON. Then "<br>" tags
		// are removed and the whole string is escaped again. replace swaps every occurrence of the
		// content text in the string, not only the "content" value. A missing content fails the fire.
		JSONObject jo = this.buildFormattedContent();
		String destcontent = null;
		String cont = null;
		try{
			cont = jo.getString("content");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// Trace for unset content: "content" is absent from jo, so getString throws, and the catch
		// leaves cont null. The fire then fails without any upload.
		if(cont == null){
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		destcontent = AppUtils.toUnicode(cont);
		String tocontent = jo.toString();
		tocontent = tocontent.replace(cont, destcontent);
		// The <br> removal runs on text that is already encoded, so it strips only tags that
		// appear literally there.
		tocontent = tocontent.replaceAll("<br>", "");
		tocontent = AppUtils.toUnicode(tocontent);
		eu.setContent(tocontent);
		eu.upload(context);
	}

	@Override
	public void prepare(Map<String,Object> map) {
		if(map.get("CONTENT")!=null){
			// A null or absent CONTENT keeps the earlier value.
			content=(String)map.get("CONTENT");
		}
	}

	@Override
	public void restore() {
		content=null;
		
	}
	@Override
	public JSONObject decodeFormattedContent(JSONObject fc) {
		try {
			
			// There is no has check here. If "content" is missing, getString throws, and the catch
			// leaves the earlier content in place.
			content=fc.getString("content");
			if(content.equals("(>content<)") || content.equals("(]content[)")){
				content = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Object getParams(String key) {
		// Any key other than CONTENT returns null.
		if(key.equals("CONTENT")){
			return this.content;
		}
		return null;
	}
}
