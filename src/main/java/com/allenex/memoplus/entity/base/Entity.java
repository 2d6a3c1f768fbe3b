package com.allenex.memoplus.entity.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.MemoPlusEntity;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

/** 
 * [Description] : Trigger/Fire Entity Base
 */
public abstract class Entity implements MemoPlusEntity, Serializable {

	/**
	 * Changing this id makes earlier serialized trigger and fire entities fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	//Trigger-触发 Fire-触发动作
	
	public static final int SERVER = 0;// Trigger and the Output are on server
	public static final int CLIENT = 1;// Trigger and the Output are on client
	public static final int UNDEFINED = 2;// No Trigger No Output

	public String tag;// trid and frid on server
	public int id;// ID for Trigger or Fire on client
	public String name;// Trigger or Fire name
	public int channelId;// ChannelId for Trigger or Fire
	public int layoutId;
	public String description;// Trigger or Fire description
	public int output;
	/** 
	 * entityType Trigger或者Fire-本体或出口所在的位置
	 * 0：表示服务器，1：表示客户机
	 */
	public int entityType; // Trigger or Fire type on server or client
	
	/**
	 * False unless set.
	 */
	public boolean templateFlag = false;

	/**
	 * Serialized together with this entity, since ContentEntity is Serializable.
	 */
	public ContentEntity contentEntity;

	public String umengId;

	public String showTitle;

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setUmengId(String umengId) {
		this.umengId = umengId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEntityType(int type) {
		this.entityType = type;
	}

	/**
	 * Only output is stored; the type argument is not kept.
	 */
	public void setOutput(int type, int output) {
		this.output = output;
	}

	public abstract Object getParams(String params);

	public abstract void prepare(Map<String, Object> params);

	public abstract void execute(Context context, Bundle conditionBundle);

	public abstract void execute(Context context, Bundle conditionBundle,
			Handler handler);

	public abstract void restore();

	public abstract void init(Context context, int userHashCode);

	public abstract String buildSummary();

	public abstract JSONObject buildFormattedContent();

	public abstract JSONObject decodeFormattedContent(JSONObject data);

	public abstract String getOutputTriggerContent(ContentEntity contentEntity);

	/**
	 * Never returns null: gives "" when contentEntity or its subject is null.
	 */
	public String getOutputTriggerTitle()
	{
		String subject = "";
		if (contentEntity != null && contentEntity.subject != null)
			subject = contentEntity.subject;
		return subject;
	}
}
