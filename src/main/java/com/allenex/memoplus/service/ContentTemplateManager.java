/*
 * Keeps one process-wide cache of content templates keyed by trid. The cache is loaded from the
 * database once, when the singleton is built. Lookups read only the map, while addContentEntity
 * writes to the database first and then to the map, so the two stay in step.
 */
package com.allenex.memoplus.service;

import android.content.Context;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.ContentEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentTemplateManager {

	private HashMap<String, ContentEntity> contentHashMap;
	private Context context;
	private static ContentTemplateManager CONTENT_TEMPLATE_MANAGER;

	private ContentTemplateManager(Context context) {
		this.context = context;
		init();
	}

	public static ContentTemplateManager getContentTemplateManager(
			Context context) {
		// The Context from the first call is stored and used for all later database access;
		// contexts given in later calls are ignored.
		if (null == CONTENT_TEMPLATE_MANAGER) {
			synchronized (TaskManager.class) {
				if (null == CONTENT_TEMPLATE_MANAGER) {
					CONTENT_TEMPLATE_MANAGER = new ContentTemplateManager(context);
				}
			}
		}
		return CONTENT_TEMPLATE_MANAGER;
	}

	private void init() {
		MemoPlusDBHelper tablePopulator = new MemoPlusDBHelper(context);
		contentHashMap = tablePopulator.queryContentMap();
	}
	
	public ContentEntity getContentEntity(String key) {
		AppUtils.log(Log.VERBOSE, "TEST", "Get content entity:" + key + "/" + contentHashMap.containsKey(key));
		// Returns null for a key that was never loaded or added.
		return contentHashMap.get(key);
	}
	
	public void addContentEntity(ArrayList<ContentEntity> list) {
		MemoPlusDBHelper tablePopulator = new MemoPlusDBHelper(context);
		tablePopulator.insertOrUpdateContent(list);
		for(ContentEntity entity : list) {
			// An entity whose trid is already present replaces the cached one.
			contentHashMap.put(entity.trid, entity);
		}
	}
}
