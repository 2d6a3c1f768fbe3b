/*
 * A placeholder fire entity: init sets id, tag, name, type, description and layout through
 * setters, and every other method returns null or does nothing, apart from execute, which only
 * delegates to the two-argument base execute.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;

import java.util.Map;

import org.json.JSONObject;

public class PhoneFileFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public JSONObject buildFormattedContent() {
		return null;
	}

	@Override
	public String buildSummary() {
		return null;
	}

	@Override
	public void execute(Context context, Bundle extras) {
		super.execute(context, extras);
	}

	/**
	 * Uses the same phone resource arrays indexed by id as the other phone entities, and the same
	 * "FPH05" tag as PhoneAppLaunchFireEntity.
	 */
	@Override
	public void init(Context context, int id) {
		Resources resources = context.getResources();
		String mName = resources.getStringArray(R.array.fire_phone_name)[id];
		String mDesc = resources.getStringArray(R.array.fire_phone_description)[id];
		setId(id);
		setTag("FPH05");
		setName(mName);
		setEntityType(Entity.CLIENT);
		setDescription(mDesc);
		layoutId = R.layout.phone_fire;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject formattedContent) {
		return null;
	}

	@Override
	public void prepare(Map<String, Object> params) {
	}

	@Override
	public void restore() {
	}

	@Override
	public Object getParams(String name) {
		return null;
	}

}
