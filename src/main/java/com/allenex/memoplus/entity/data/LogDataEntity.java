package com.allenex.memoplus.entity.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage counters uploaded as the client log: trigger and fire executions ("tcount", "fcount") and
 * JSON errors by code ("json_exception_<code>"). Kept in pref "memoplus" under "log_data".
 */
public class LogDataEntity {
	private static LogDataEntity instance = null;

	private JSONObject data = new JSONObject();

	public static synchronized LogDataEntity getInstance() {
		if (instance == null) {
			instance = new LogDataEntity();
		}
		return instance;
	}

	/**
	 * True while getInstance has not been called yet.
	 */
	public static boolean isNull() {
		return instance == null;
	}

	public synchronized void reload(Context context) {
		try {
			data = new JSONObject(context.getSharedPreferences("memoplus", Context.MODE_PRIVATE)
					.getString("log_data", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized void save(Context context) {
		context.getSharedPreferences("memoplus", Context.MODE_PRIVATE).edit()
				.putString("log_data", data.toString()).commit();
	}

	public synchronized void clear(Context context) {
		data = new JSONObject();
		context.getSharedPreferences("memoplus", Context.MODE_PRIVATE).edit()
				.remove("log_data").commit();
	}

	/**
	 * Null when nothing was counted.
	 */
	public synchronized JSONObject toJson() {
		return data.length() == 0 ? null : data;
	}

	public void setJsonException(int code) {
		add("json_exception_" + code);
	}

	public void addTCount() {
		add("tcount");
	}

	public void addFCount() {
		add("fcount");
	}

	private synchronized void add(String name) {
		try {
			data.put(name, data.optInt(name) + 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
