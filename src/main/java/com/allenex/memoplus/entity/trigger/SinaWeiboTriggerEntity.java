/*
 * Watches posts, mentions or comments from a chosen set of Weibo users, optionally with a keyword.
 * prepare takes the user list, type, own id and keyword from a map. buildFormattedContent turns
 * the list into the uid array of the documented format. buildSummary joins the user names and adds
 * a phrase picked by type. Decoding and getParams return null and restore no state.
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

public class SinaWeiboTriggerEntity extends TriggerEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The elements are cast to UserDataEntity in both buildFormattedContent and buildSummary, so
	 * any other type throws ClassCastException.
	 */
	private List<Object> users;
	private int type;
	private String selfId;
	private String keyWord;

	public SinaWeiboTriggerEntity() {
		
	}
	
	public void setUsers(List<Object> users) {
		this.users = users;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setKeyWord(String words) {
		this.keyWord = words;
	}

	/**
	 Trigger Format:
		{"uid":["111","222"],"keyword":"n"}
	 */
	@Override
	public JSONObject buildFormattedContent() {
		// Builds the JSON with AppUtils.formatJson instead of super.buildFormattedContent, so only
		// uid and keyword appear.
		HashMap<String , Object> values = new HashMap<String, Object>();
		List<String> vs = new ArrayList<String>();
		int j = users.size();
		for(int i = 0; i<j; i++){
			UserDataEntity entity = (UserDataEntity) users.get(i);
			// Clears userIcon on the entities in the list itself, not on copies.
			entity.userIcon = null;
			vs.add(entity.userId);
		}
		// The own id goes last. For example, users 111 and 222 with self 333 give
		// ["111","222","333"].
		if(selfId!=null)
			vs.add(selfId);

		// The keyword key is left out when no keyword was set.
		if (keyWord != null)
			values.put("keyword", keyWord);
		values.put("uid", vs);
		return AppUtils.formatJson(values);
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject args) {
		return null;
	}

	@Override
	public String buildSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("当收到来自下列用户:");
		// Names are separated by ", " with none before the first.
		for(int i = 0; i<users.size(); i++){
			if (i > 0)
				sb.append(", ");
			sb.append(((UserDataEntity)users.get(i)).name);
		}
		sb.append(" ");
		// 0 means new posts, 1 mentions and 2 comments; any other type adds no phrase.
		switch (type) {
		case 0:
			sb.append("的新微博时");
			break;
		case 1:
			sb.append("的@时");
			break;
		case 2:
			sb.append("的新评论时");
			break;
		default:
			break;
		}
		return sb.toString();
	}

	@Override
	public Object getParams(String label) {
		return null;
	}

	@Override
	public void execute(Context context, Bundle bundle) {
		super.execute(context, bundle);
	}
	@Override
	public void init(Context context, int id) {
		Resources r = context.getResources();
		String name = r
				.getStringArray(R.array.trigger_sina_weibo_name)[id];
		String description = r
				.getStringArray(R.array.trigger_sina_weibo_description)[id];
		// The tag comes from a resource array indexed by id, not from a constant as in the other
		// triggers.
		String tag = r.getStringArray(R.array.trigger_sina_weibo_tag)[id];
		
		this.setId(id);
		this.setTag(tag);
		this.setName(name);
		// Type starts at 0 until prepare reads TYPE.
		this.setType(0);
		this.setDescription(description);
	}

	@Override
	public void prepare(Map<String, Object> value) {
		
		// USERLIST must hold an ArrayList and TYPE an Integer; SELF and KEYWORD are optional.
		setUsers((ArrayList<Object>) (value.get("USERLIST")));
		setType((Integer)value.get("TYPE"));
		if (value.containsKey("SELF"))
			this.selfId = (String) value.get("SELF");
		if (value.containsKey("KEYWORD"))
			this.setKeyWord((String)value.get("KEYWORD"));
	}

	@Override
	public void restore() {
		users = null;
		selfId = null;
		keyWord=null;
	}
}
