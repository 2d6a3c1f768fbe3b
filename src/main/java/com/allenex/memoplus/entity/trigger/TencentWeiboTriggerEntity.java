/*
 * Holds a trigger that watches activity from a chosen set of users. prepare fills the user list,
 * event type, optional own ID and optional keyword from a map. buildFormattedContent sends the
 * users' IDs plus the own ID as a "uid" list and, when set, the keyword. buildSummary lists the
 * user names and adds a phrase chosen by type. users must be set before either builder runs, since
 * both call users.size() without a null check, and restore clears users, own ID and keyword but
 * leaves type.
 */
package com.allenex.memoplus.entity.trigger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.data.UserDataEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TencentWeiboTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * Elements are cast to UserDataEntity where they are read, so any other element type throws
	 * ClassCastException.
	 */
	private List<Object> users;
	private String selfId;
	private int type;
	private String keyWord;
	
	public TencentWeiboTriggerEntity() {
		super();
	}
	
	public void setUsers(List<Object> users) {
		this.users = users;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}
	
	@Override
	public JSONObject buildFormattedContent() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		List<String> uids = new ArrayList<String>();
		int length = users.size();
		for(int i=0; i<length; i++) {
			UserDataEntity entity = (UserDataEntity)users.get(i);
			// Changes the UserDataEntity objects themselves, not copies, so every holder of these
			// objects sees the icon cleared.
			entity.userIcon = null;
			uids.add(entity.userId);
		}
		// The own ID goes last; users "a" and "b" with selfId "c" give uid ["a","b","c"].
		if(selfId != null) {
			uids.add(selfId);
		}
		
		if(keyWord != null) {
			map.put("keyword", keyWord);
		}
		
		map.put("uid", uids);
		return AppUtils.formatJson(map);
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder summary = new StringBuilder();
		summary.append("当收到来自下列用户:");
		int length = users.size();
		for(int i=0; i<length; i++) {
			UserDataEntity entity = (UserDataEntity)users.get(i);
			// Names are appended with no separator between them.
			summary.append(entity.name);
		}
		if(selfId != null) {
			summary.append(selfId);
		}
		summary.append(" ");
		// type picks the event phrase; values outside 0 to 3 leave the summary ending in the bare
		// space.
		switch(type) {
		case 0:
			summary.append("的新微博时");
			break;
		case 1:
			summary.append("的@时");
			break;
		case 2:
			summary.append("的新评论时");
			break;
		case 3:
			summary.append("的新私信时");
			break;
		}
		return summary.toString();
	}

	@Override
	public void prepare(Map<String, Object> map) {
		setUsers((ArrayList<Object>)map.get("USERLIST"));
		// TYPE is unboxed, so it must be present as an Integer.
		setType((Integer)map.get("TYPE"));
		if(map.containsKey("SELF")) {
			selfId = (String)map.get("SELF");
		}
		if(map.containsKey("KEYWORD")) {
			setKeyWord((String)map.get("KEYWORD"));
		}
	}

	@Override
	public Object getParams(String targetName) {
		return null;
	}

	@Override
	public void init(Context context, int templateId) {
		Resources res = context.getResources();
		String [] names = res.getStringArray(R.array.trigger_tencent_weibo_name);
		String [] descriptions = res.getStringArray(R.array.trigger_tencent_weibo_description);
		String [] tags = res.getStringArray(R.array.trigger_tencent_weibo_tag);
		String name = names[templateId];
		String description = descriptions[templateId];
		String tag = tags[templateId];
		setId(templateId);
		setTag(tag);
		setName(name);
		setType(0);
		setDescription(description);
	}

	@Override
	public void execute(Context context, Bundle data) {
		super.execute(context, data);
	}
	
	/**
	 * Every output key and value is ignored.
	 */
	@Override
	public void setOutput(int key, int value) {
		
	}

	@Override
	public void restore() {
		users = null;
		selfId = null;
		keyWord = null;
	}
}
