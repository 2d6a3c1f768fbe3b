/*
 * Holds a singleton in-memory map from emotion tag strings to EmotionEntity objects; nothing is
 * loaded from storage here. init must run before any lookup or add, because the map starts out
 * null, and running it again empties the map.
 */
package com.allenex.memoplus.service;

import android.content.Context;

import com.allenex.memoplus.entity.data.EmotionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmotionManager {

	private HashMap<String, EmotionEntity> emotionHashMap;
	private static EmotionManager EMOTION_MANAGER;

	public static EmotionManager getEmotionManager(Context context) {
		if (null == EMOTION_MANAGER) {
			synchronized (EmotionManager.class) {
				if (null == EMOTION_MANAGER) {
					EMOTION_MANAGER = new EmotionManager();
				}
			}
		}
		return EMOTION_MANAGER;
	}

	public void init() {
		if (null == emotionHashMap) {
			emotionHashMap = new HashMap<String, EmotionEntity>();
		} else {
			emotionHashMap.clear();
		}
	}

	public EmotionEntity getEmotionEntity(String key) {
		return emotionHashMap.get(key);
	}
	
	public Map<String, EmotionEntity> getEmotions(List<String> list) {
		Map<String, EmotionEntity> map = new HashMap<String, EmotionEntity>();
		// A key with no entity still appears in the result, mapped to null.
		for(String key : list) {
			map.put(key, getEmotionEntity(key));
		}
		return map;
	}

	public void addEmotionEntity(ArrayList<EmotionEntity> list) {
		for (EmotionEntity entity : list) {
			emotionHashMap.put(entity.tag, entity);
		}
	}
	
	// collects every known emotion tag of the form "(>...<)" found in the content
	public Map<String, Object> getAllEmotions(String content) {
		// Null or empty content returns null, not an empty map.
		if(null == content || 0 == content.length()) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		int startIndex = 0;
		int endIndex = 0;
		while(-1 != startIndex) {
			startIndex = content.indexOf("(>", startIndex);
			if(-1 == startIndex) {
				break;
			}
			endIndex = content.indexOf("<)", startIndex);
			if(-1 == endIndex) {
				break;
			}
			// The tag keeps its delimiters: "a(>smile<)b" yields "(>smile<)". An opening "(>" with
			// no later "<)" ends the scan, and tags with no entity are skipped.
			String tag = content.substring(startIndex, endIndex + 2);
			if(null != getEmotionEntity(tag)) {
				map.put(tag, getEmotionEntity(tag));
			}
			endIndex = endIndex + 2;
			// The search resumes after the closing "<)", so tags are never matched in overlapping
			// pieces.
			startIndex = endIndex;
		}
		return map;
	}
}
