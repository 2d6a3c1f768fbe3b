/*
 * Reads and writes SharedPreferences entries, choosing the typed getter or putter from the runtime
 * class of the default or value: String, Boolean, Integer, Long or Float. Any other type is
 * logged, and then yields null on read or is skipped on write. The map versions loop over the
 * entries and call the single-entry methods, so writing several entries commits once per supported
 * entry.
 */
package com.allenex.memoplus.common;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** 
 * [Description] : 参数设置类
 */
public class Preferences {

	private static String logTag = Preferences.class.getSimpleName();

	public static Object getSetting(SharedPreferences settings,
			Object default_value, String key) {
		Object return_value = null;
		if (default_value instanceof String) {
			// SharedPreferences returns the default when the key is absent and throws
			// ClassCastException if the key holds another type.
			return_value = settings.getString(key, (String) default_value);
		} else if (default_value instanceof Boolean) {
			return_value = settings.getBoolean(key, (Boolean) default_value);
		} else if (default_value instanceof Integer) {
			return_value = settings.getInt(key, (Integer) default_value);
		} else if (default_value instanceof Long) {
			return_value = settings.getLong(key, (Long) default_value);
		} else if (default_value instanceof Float) {
			return_value = settings.getFloat(key, (Float) default_value);
		} else
			AppUtils.log(16, logTag, "Unsupported preferences type:"
					+ default_value.getClass().getSimpleName());
		return return_value;
	}

	public static Map<String, Object> getSettings(SharedPreferences settings,
			Map<String, Object> defMap) {
		Map<String, Object> returnObject = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : defMap.entrySet()) {
			// For defaults {"sound"=true, "count"=5}, the result maps each key to its stored value
			// or to that default, boxed as Boolean and Integer.
			returnObject.put(entry.getKey(),
					getSetting(settings, entry.getValue(), entry.getKey()));
		}
		return returnObject;
	}

	public static void putSetting(SharedPreferences.Editor settingsEditor, String key,
			Object options) {
		if (options instanceof String) {
			settingsEditor.putString(key, (String) options);
		} else if (options instanceof Boolean) {
			settingsEditor.putBoolean(key, (Boolean) options);
		} else if (options instanceof Integer) {
			settingsEditor.putInt(key, (Integer) options);
		} else if (options instanceof Long) {
			settingsEditor.putLong(key, (Long) options);
		} else if (options instanceof Float) {
			settingsEditor.putFloat(key, (Float) options);
		} else {
			AppUtils.log(16, logTag, "Unsupported preferences type:"
					+ options.getClass().getSimpleName());
			// Returning here skips commit, so this call writes nothing.
			return;
		}
		settingsEditor.commit();
	}

	public static void putSettings(SharedPreferences.Editor settingsEditor,
			Map<String, Object> optionMap) {
		for (Map.Entry<String, Object> entry : optionMap.entrySet()) {
			putSetting(settingsEditor, entry.getKey(), entry.getValue());
		}
		
	}

}
