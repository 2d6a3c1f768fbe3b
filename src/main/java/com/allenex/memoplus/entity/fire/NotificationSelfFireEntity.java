/*
 * Holds the settings for a notification the user sends to themself: title, content, audio, image,
 * vibration and repeat flags, ring and receive type. prepare fills the fields from an editor
 * parameter map. buildFormattedContent serialises them to JSON, and decodeFormattedContent reads
 * that JSON back. buildSummary renders an HTML summary with <br> breaks, and execute posts the
 * notification through AppUtils.notification and reports to the handler. The two flags travel in
 * JSON as 1 or 0, and any non-zero value reads back as true.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.service.ActionService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知栏内容，通知自己
 */
public class NotificationSelfFireEntity extends FireEntity {

	public static final long serialVersionUID = 1L;
	/** 内容 */
	public String content;
	/** 标题 */
	public String title;
	/** 录音 */
	public String audio;
	/** 录音名称 */
	public String audioname;
	/** 图片 */
	public String image;
	/** 是否振动 */
	public Boolean isViberate = new Boolean(false);
	/** 是否重复 */
	public Boolean isRepeat = new Boolean(false);
	/** 铃声文件 */
	public String ring;
	/** 铃声名称 */
	public String ringname;
	/** 接收类型 */
	public int received_type = 0;

	/**
	 * Starts from the base class JSON and adds this entity's keys. audio, audioname and image are
	 * written only when non-null, while ring and ringname are always put; with org.json a null
	 * value leaves that key absent.
	 */
	@Override
	public JSONObject buildFormattedContent() {
		JSONObject formattedContent = null;
		formattedContent = super.buildFormattedContent();
		try {
			HashMap<String, Object> noti_type = new HashMap<String, Object>();
			noti_type.put("0", 0);
			formattedContent.put("noti_type", noti_type);
			formattedContent.put("title", title);
			formattedContent.put("content", content);
			// Each flag is written as 1 or 0 rather than a boolean, so that
			// decodeFormattedContent's getInt check reads it back.
			if (isViberate) {
				formattedContent.put("viberate", 1);
			} else {
				formattedContent.put("viberate", 0);
			}
			if (isRepeat) {
				formattedContent.put("repeat", 1);
			} else {
				formattedContent.put("repeat", 0);
			}
			if (audio != null) {
				formattedContent.put("audio", audio);
			}
			if (audioname != null) {
				formattedContent.put("audioname", audioname);
			}
			formattedContent.put("ring", ring);
			formattedContent.put("ringname", ringname);
			if (image != null) {
				formattedContent.put("image", image);
			}
			formattedContent.put("received_type",received_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return formattedContent;
	}

	@Override
	public String buildSummary() {
		StringBuilder stringBuilder = new StringBuilder();
		if (output == 0) {
			stringBuilder.append("通过Memo+通知给自己发送内容：<br>" + content);
		} else {
			stringBuilder.append("通过Memo+通知给自己发送");
		}
		stringBuilder.append("。 <br>振动:");
		if (isViberate) {
			stringBuilder.append("开启");
		} else {
			stringBuilder.append("关闭");
		}
		if (audioname != null) {
			stringBuilder.append("<br>录音:" + audioname);
		}

		if (ringname != null) {
			stringBuilder.append("<br>提示音:" + ringname);
		} else {
			stringBuilder.append("<br>提示音:默认铃声");
		}
		return stringBuilder.toString();
	}

	@Override
	public void execute(Context context, Bundle extras, Handler fireHandler) {
		// Posts the notification, then always reports success to fireHandler; there is no
		// failure path here.
		super.execute(context, extras);
		// The whole entity is passed, so the notification uses the field values as prepared or
		// decoded.
		AppUtils.notification(context, this);
		// 执行成功
		fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);

	}

	/**
	 * name and description come from two parallel resource arrays indexed by id, so id must be a
	 * valid index in both. Tag, type, layout and channel are fixed values.
	 */
	@Override
	public void init(Context context, int id) {
		Resources resources = context.getResources();
		String mName = resources.getStringArray(R.array.fire_notification_name)[id];
		String mDesc = resources.getStringArray(R.array.fire_notification_description)[id];
		this.id = id;
		tag = "FNT01";
		this.name = mName;
		entityType = Entity.CLIENT;
		this.description = mDesc;
		layoutId = R.layout.notificationselffire;
		channelId = 4;

	}

	/**
	 * Resets title, content, audio and output and turns both flags on. image, audioname, ring,
	 * ringname and received_type are left unchanged.
	 */
	@Override
	public void restore() {
		title = null;
		content = null;
		audio = null;
		isViberate = true;
		isRepeat = true;
		output = 0;
	}

	/**
	 * Clears five fields first, so keys missing from the JSON do not keep earlier values.
	 * audioname, image, ring, ringname and received_type are not cleared and keep their previous
	 * values when their key is absent.
	 */
	@Override
	public JSONObject decodeFormattedContent(JSONObject formattedContent) {

		audio = null;
		isViberate = false;
		isRepeat = false;
		title = null;
		content = null;

		try {
			if (formattedContent.has("audio")) {
				audio = formattedContent.getString("audio");
			}

			// A missing key or 0 gives false, and any other integer gives true; for example, 2
			// gives true.
			if (!formattedContent.has("viberate")
					|| formattedContent.getInt("viberate") == 0) {
				isViberate = false;
			} else {
				isViberate = true;
			}

			if (!formattedContent.has("repeat")
					|| formattedContent.getInt("repeat") == 0) {
				isRepeat = false;
			} else {
				isRepeat = true;
			}
			if (formattedContent.has("title")) {
				title = formattedContent.getString("title");
			}
			// subject is read after title, so when both keys are present subject wins.
			if (formattedContent.has("subject")) {
				title = formattedContent.getString("subject");
			}
			if(formattedContent.has("audioname")){
				audioname = formattedContent.getString("audioname");
			}
			if (formattedContent.has("content")) {
				content = formattedContent.getString("content");
				// 占位内容视为空
				if (content.equals("(>content<)")
						|| content.equals("(]content[)")) {
					content = null;
				}
			}
			if(formattedContent.has("image")){
				image = formattedContent.getString("image");
			}
			if(formattedContent.has("ring")){
				ring = formattedContent.getString("ring");
			}
			if(formattedContent.has("ringname")){
				ringname = formattedContent.getString("ringname");
			}
			if(formattedContent.has("received_type")){
				received_type = formattedContent.getInt("received_type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Always marks the entity as CLIENT and returns null rather than a decoded object.
		setEntityType(Entity.CLIENT);
		showTitle = "M+我";
		return null;

	}

	/**
	 * The first group of keys overwrites a field only when the mapped value is non-null, so a null
	 * entry keeps the old value. RECEIVED_TYPE, RING and RING_NAME are tested with containsKey
	 * instead, so a present key mapped to null clears ring or ringname.
	 */
	@Override
	public void prepare(Map<String, Object> params) {
		if (params.get("TITLE") != null) {
			title = (String) params.get("TITLE");
		}
		if (params.get("CONTENT") != null) {
			content = (String) params.get("CONTENT");
		}
		if (params.get("IMAGE") != null) {
			image = (String) params.get("IMAGE");
		}
		if (params.get("AUDIO") != null) {
			audio = (String) params.get("AUDIO");
		}
		if (params.get("VIBER") != null) {
			isViberate = (Boolean) params.get("VIBER");
		}
		if (params.get("REPEAT") != null) {
			isRepeat = (Boolean) params.get("REPEAT");
		}
		if(params.get("AUDIO_NAME") != null){
			audioname = (String) params.get("AUDIO_NAME");
		}
		// Because this check uses containsKey, an IMAGE key mapped to null clears image even
		// though the earlier non-null check skipped it.
		if(params.containsKey("IMAGE")){
			image = (String) params.get("IMAGE");
		}
		setEntityType(Entity.CLIENT);
		showTitle = "M+我";
		if (params.containsKey("RECEIVED_TYPE")) {
			received_type = (Integer) params.get("RECEIVED_TYPE");
		}
		if (params.containsKey("RING")) {
			ring = (String) params.get("RING");
		}
		if (params.containsKey("RING_NAME")) {
			ringname = (String) params.get("RING_NAME");
		}
	}

	/**
	 * The accepted names differ from prepare's: SOUND returns ring, and title, image and audioname
	 * have no name here. Any other name returns null.
	 */
	@Override
	public Object getParams(String name) {
		if (name.equals("CONTENT")) {
			return content;
		} else if (name.equals("AUDIO")) {
			return audio;
		} else if (name.equals("VIBER")) {
			return isViberate;
		} else if (name.equals("REPEAT")) {
			return isRepeat;
		}else if(name.equals("SOUND")){
			return ring;
		}
		return null;
	}

}
