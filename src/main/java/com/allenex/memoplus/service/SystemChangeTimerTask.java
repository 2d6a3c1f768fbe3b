/*
 * Polls the server for catalogue changes since the last stored sync time and applies them locally.
 * The last sync time comes from the "memoplus" preferences and the channel ids from the database;
 * both go to a downloader, and its processData callback parses the reply. The callback handles
 * content templates, condition templates, three TV lists and then channels, and each parser writes
 * its items to the database or to the content template manager. The new sync time is saved only if
 * the template and channel sections parse. If any template or TV names came back, a notification
 * lists them and the app is flagged to restart, or the process exits.
 */
package com.allenex.memoplus.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.application.MemoPlusApp;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.TemplateEntity;
import com.allenex.memoplus.entity.channel.ChannelDBEntity;
import com.allenex.memoplus.entity.data.LogDataEntity;
import com.allenex.memoplus.entity.data.TvEntity;
import com.allenex.memoplus.http.SystemChangeDownloader;
import com.allenex.memoplus.ui.activity.SuperActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each run makes one full poll; the work happens in the downloader's processData callback.
 */
public class SystemChangeTimerTask extends TimerTask {
	
	/**
	 * Used for preferences, resources, database helpers and the notification, so it must be set
	 * before run.
	 */
	private Context context = null;

	public SystemChangeTimerTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void run() {
		SharedPreferences sp = context.getSharedPreferences("memoplus",
				Context.MODE_PRIVATE);
		// With no stored time, "0" is sent as the last time.
		String lt = sp.getString("SYSTEM_CHANGE_LAST_TIME", "0");
		MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(context);
		ArrayList<Integer> channelList = mDbHelper.queryChannelIds();
		// Ids are joined with a trailing comma, e.g. ids 3 and 7 give "3,7,"; no channels give "".
		StringBuilder channelBuilder = new StringBuilder();
		for (int i : channelList) {
			channelBuilder.append(i + ",");
		}
		// The request URL is the ip resource followed by the system_change resource.
		SystemChangeDownloader downloader = new SystemChangeDownloader(context
				.getResources().getString(R.string.ip)
				+ context.getResources().getString(R.string.system_change), lt,
				channelBuilder.toString()) {

			@Override
			public void processData(String data) {
				// Null, empty or "TIME_OUT" replies are ignored, so the stored time stays the same
				// and the next run asks again from it.
				if (data != null && !data.equals("")
						&& !data.equals("TIME_OUT")) {
					try {
						JSONObject object = new JSONObject(data);
						// The reply is applied only when "no" is 0; any other value leaves
						// everything as it was.
						if (object.getInt("no") == 0) {
							object = object.getJSONObject("data");
							// The time is read first but stored only after the later sections
							// succeed, so a failure in any of them means the next poll resends the
							// old time.
							String sysTime = object.getString("last_time");
							// The returned subject string is not used here; JSON errors are caught
							// inside, so this section can't stop the run.
							parserContentEntities(object
									.getJSONObject("content_template"));

							JSONObject ctObject = object
									.getJSONObject("template");
							StringBuilder conditionTemplate = null;
							// A null result means the template JSON failed, and the run ends
							// before the time is saved. An empty map means no templates changed.
							HashMap<Integer, ArrayList<String>> map = parserConditionEntities(ctObject);
							if (map == null)
								return;
							if (map != null && map.size() > 0) {
								conditionTemplate = new StringBuilder();
								// Each known channel adds its name, then each template name on its
								// own tab-indented line, then a blank line. Channel 5 "Weather"
								// with templates A and B gives "Weather<br>\tA<br>\tB<br><br>".
								// Keys that AppUtils.getChannelEntity can't resolve are left out.
								for (int key : map.keySet()) {
									if (AppUtils.getChannelEntity(key) != null) {
										conditionTemplate
												.append(AppUtils
														.getChannelEntity(key).name
														+ "<br>");
										for (String s : map.get(key)) {
											conditionTemplate.append("\t" + s
													+ "<br>");
										}
										conditionTemplate.append("<br>");
									}
								}
							}

							// Each TV section returns the tab-indented names from
							// insertOrUpdateTv. A JSON error there gives "", so that section
							// counts as unchanged.
							String tvNames = parserTvEntities(object
									.getJSONObject("tv_usa"));
							AppUtils.log(Log.VERBOSE, "MemoPlus",
									"Get tv usa:" + tvNames);
							String animeNames = parserTvEntities(object
									.getJSONObject("anime"));
							String showNames = parserTvEntities(object
									.getJSONObject("tv_en"));

							// Only a null result (a parse failure) matters here. Sections parsed
							// earlier have already been written, even though the time is not
							// advanced.
							if (parserChannelDBEntities(object
									.getJSONObject("channel")) == null)
								return;

							SharedPreferences.Editor editor = context.getSharedPreferences(
									"memoplus", Context.MODE_PRIVATE).edit();
							editor.putString("SYSTEM_CHANGE_LAST_TIME",
									sysTime);
							// commit writes synchronously, so the new time is on disk before the
							// notification and any exit.
							editor.commit();
							// Stays null when the template map was empty, and is then treated like
							// "".
							String templateStr = conditionTemplate == null ? null : conditionTemplate.toString();
							// Only template or TV changes raise a notification. Channel or
							// content-template changes alone are stored without one.
							if ((templateStr != null && !templateStr.equals(""))
									|| (tvNames != null && !tvNames.equals(""))
									|| (animeNames != null && !animeNames.equals("")) || (showNames != null && !showNames.equals(""))) {
								// The body names each changed category in its first line, then
								// appends each category's list under its own heading, with <br> as
								// line breaks.
								AppUtils
										.sysNotification(
												context,
												null,
												true,
												false,
												"更新通知",
												"欢迎使用MEMO+，"
														+ (templateStr != null && !templateStr.equals("") ? " 任务模板"
																: "")
														+ ((tvNames != null && !tvNames
																.equals("")) ? " 美剧"
																: "")
														+ ((animeNames != null && !animeNames
																.equals("")) ? " 动漫"
																: "")
														+ ((showNames != null && !showNames.equals("")) ? " 综艺"
																: "")
														+ "有更新(重启后生效)，更新内容："
														+ "<br>"
														+ (templateStr != null && !templateStr.equals("") ? ("<br>新添加任务模板："
																+ "<br>" + templateStr)
																: "")
														+ ((tvNames != null && !tvNames
																.equals("")) ? ("<br>新添加美剧："
																+ "<br>" + tvNames)
																: "")
														+ ((animeNames != null && !animeNames
																.equals("")) ? ("<br>新添加动漫："
																+ "<br>" + animeNames)
																: "")
														+ ((showNames != null && !showNames.equals("")) ? "<br>新添加综艺:<br>" + showNames
																: ""),
												2);
								// Restart later if an activity is alive, otherwise exit now
								if (SuperActivity.ALIVEACTIVITY.get() > 0) {
									((MemoPlusApp) (context
											.getApplicationContext())).restartApplication
											.set(true);
								} else {
									// No activity is alive, so the process ends right after
									// posting the notification.
									System.exit(0);
								}
							}
						}
					} catch (JSONException e) {
						// A missing section or key anywhere above lands here with code 18, and the
						// steps after it don't run, including saving the time.
						jsonExeptoin(18);
						e.printStackTrace();
					}
				}
			}
		};
		// Starts the request with this task's context; the reply reaches processData above.
		downloader.download(context);
	}

	/**
	 * Stores the listed channels in one batch and returns their names with trailing commas, e.g.
	 * "News,Sport,". Exactly "num" items are read; a shorter list throws before anything is
	 * written. Returns null when parsing fails.
	 */
	private String parserChannelDBEntities(JSONObject object) {
		StringBuilder names = new StringBuilder("");
		try {
			int num = object.getInt("num");
			if (num == 0)
				return "";
			JSONArray array = object.getJSONArray("list");
			ArrayList<ChannelDBEntity> entities = new ArrayList<ChannelDBEntity>();
			for (int i = 0; i < num; i++) {
				JSONObject cdObject = array.getJSONObject(i);
				ChannelDBEntity dbEntity = new ChannelDBEntity();
				// Field errors are swallowed inside, so a malformed entry is still stored with
				// whatever fields were read before the failing key.
				parserChannelDBEntity(cdObject, dbEntity);
				entities.add(dbEntity);
				names.append(dbEntity.name + ",");
			}
			MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(context);
			// One helper call stores the whole batch after every entry is parsed.
			mDbHelper.insertOrUpdateChannel(entities);
		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(54);
			e.printStackTrace();
			return null;
		}
		return names.toString();
	}

	/**
	 * Reads the fields in the order shown, and the first missing key stops the rest. The error is
	 * recorded under code 55 and not passed back to the caller.
	 */
	private void parserChannelDBEntity(JSONObject object,
			ChannelDBEntity dbEntity) {
		try {
			dbEntity.hot = object.getInt("hot");
			dbEntity.id = object.getInt("channel_id");
			dbEntity.isNew = object.getInt("new");
			dbEntity.name = object.getString("name");
			dbEntity.released = object.getInt("released");
			dbEntity.sequence = object.getInt("sequence");

		} catch (JSONException e) {
			e.printStackTrace();
			LogDataEntity.getInstance().setJsonException(55);

		}
	}

	/**
	 * Returns template names grouped by trigger channel id, covering only the templates
	 * insertOrUpddateTemplate hands back. Returns an empty map when num is 0 and null when
	 * parsing fails.
	 */
	private HashMap<Integer, ArrayList<String>> parserConditionEntities(
			JSONObject object) {
		try {
			int num = object.getInt("num");
			AppUtils.log(Log.VERBOSE, "MemoPlus", "Condition template number:"
					+ num);
			if (num == 0) {
				return new HashMap<Integer, ArrayList<String>>();
			}
			JSONArray array = object.getJSONArray("list");
			HashMap<Integer, ArrayList<String>> tcTemplate = new HashMap<Integer, ArrayList<String>>();
			ArrayList<TemplateEntity> templateEntities = new ArrayList<TemplateEntity>();
			// The loop runs to num, not to the array length, so a list shorter than num throws and
			// nothing is written.
			for (int i = 0; i < num; i++) {
				JSONObject tObject = array.getJSONObject(i);
				TemplateEntity templateEntity = new TemplateEntity();
				// A malformed template is still added, with whatever fields were read before its
				// failing key.
				parserTemplateEntity(tObject, templateEntity);
				templateEntities.add(templateEntity);
			}
			MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(context);
			ArrayList<TemplateEntity> templates = mDbHelper
					.insertOrUpddateTemplate(templateEntities);
			// Group the changed template names by trigger channel
			for (TemplateEntity entity : templates) {
				ArrayList<String> templateNames = tcTemplate
						.get(entity.tcId);
				if (templateNames == null) {
					templateNames = new ArrayList<String>();
					tcTemplate.put(entity.tcId, templateNames);
				}
				templateNames.add(entity.name);
			}
			return tcTemplate;
		} catch (JSONException e) {
			e.printStackTrace();
			LogDataEntity.getInstance().setJsonException(56);
		}
		return null;
	}

	/**
	 * year, month, week and fdata are optional. Every other key is required, and the first missing
	 * one stops filling and records code 57.
	 */
	private void parserTemplateEntity(JSONObject object,
			TemplateEntity templateEntity) {
		try {
			templateEntity.id = object.getInt("id");
			templateEntity.name = object.getString("name");
			templateEntity.sequence = object.getInt("sequence");
			templateEntity.trid = object.getString("trid");
			templateEntity.tcId = object.getInt("tchannel");
			templateEntity.triggerContent = object.getString("tdata");
			templateEntity.type = object.getInt("type");
			templateEntity.status = object.getInt("status");
			templateEntity.isLoop = object.getInt("is_loop");
			templateEntity.hot = object.getInt("hot");
			templateEntity.isNew = object.getInt("new");
			if(object.has("year"))
			templateEntity.year = object.getString("year");
			if(object.has("month"))
			templateEntity.month = object.getString("month");
			if(object.has("week"))
			templateEntity.week = object.getString("week");
			if (object.has("fdata"))
				templateEntity.fireContent = object.getString("fdata");
			// Types 4, 8 and 12 skip the fire side. All other types need frid and fchannel.
			if (templateEntity.type != 4
					&& templateEntity.type != 8
					&& templateEntity.type != 12) {
				templateEntity.frid = object.getString("frid");
				// An empty frid ends parsing early, leaving fcId unset and skipping the log line.
				if (templateEntity.frid == null
						|| templateEntity.frid.equals(""))
					return;
				templateEntity.fcId = object.getInt("fchannel");
			}
			AppUtils.log(Log.VERBOSE, "MemoPlus", "Condition template:"
					+ templateEntity.name);
		} catch (JSONException e) {
			e.printStackTrace();
			LogDataEntity.getInstance().setJsonException(57);
		}
	}

	/**
	 * Returns the subjects with trailing commas, e.g. "A,B,". If a later entry fails to parse, the
	 * partial string is returned and nothing reaches the manager.
	 */
	private String parserContentEntities(JSONObject object) {
		StringBuilder builder = new StringBuilder("");
		try {
			int num = object.getInt("num");
			if (num == 0)
				return "";
			JSONArray array = object.getJSONArray("list");
			ArrayList<ContentEntity> entities = new ArrayList<ContentEntity>();
			for (int i = 0; i < num; i++) {
				JSONObject cObject = array.getJSONObject(i);
				ContentEntity contentEntity = new ContentEntity();
				parserContentEntity(cObject, contentEntity);
				entities.add(contentEntity);
				builder.append(contentEntity.subject + ",");
			}
			ContentTemplateManager manager = ContentTemplateManager
					.getContentTemplateManager(context);
			// All parsed entries are handed over together, and only after the whole list parsed.
			manager.addContentEntity(entities);
		} catch (JSONException e) {
			e.printStackTrace();
			LogDataEntity.getInstance().setJsonException(58);
		}
		return builder.toString();

	}

	/**
	 * display is optional. The other keys are required, and a missing one stops filling and
	 * records code 59.
	 */
	private void parserContentEntity(JSONObject object,
			ContentEntity contentEntity) {
		try {
			contentEntity.id = object.getInt("id");
			contentEntity.trid = object.getString("trid");
			contentEntity.edit_time = object.getString("edit_time");
			contentEntity.subject = object.getString("subject");
			contentEntity.status = object.getInt("status");
			if(object.has("display"))
			contentEntity.display = object.getString("display");
			contentEntity.content = object.getString("content");
			contentEntity.tcid = object.getInt("channel_id");
			AppUtils.log(Log.VERBOSE, "MemoPlus", "Get content template:"
					+ contentEntity.id + "/" + contentEntity.trid + "/"
					+ contentEntity.subject);
		} catch (JSONException e) {
			e.printStackTrace();
			LogDataEntity.getInstance().setJsonException(59);
		}
	}

	/**
	 * The builder fills only after the database write, so a JSON error in the list returns ""
	 * rather than partial names.
	 */
	private String parserTvEntities(JSONObject object) {
		StringBuilder tvBuilder = new StringBuilder("");
		try {
			int num = object.getInt("num");
			AppUtils.log(Log.VERBOSE, "MemoPlus", "Tv num:" + num);

			if (num == 0)
				return "";
			JSONArray array = object.getJSONArray("list");
			ArrayList<TvEntity> tvEntities = new ArrayList<TvEntity>();
			for (int i = 0; i < num; i++) {
				JSONObject tObject = array.getJSONObject(i);
				TvEntity tvEntity = new TvEntity();
				parserTvEntity(tObject, tvEntity);
				tvEntities.add(tvEntity);
				AppUtils.log(Log.VERBOSE, "MemoPlus", "Get entities:"
						+ tvEntities.size());
			}
			MemoPlusDBHelper mDbHelper = new MemoPlusDBHelper(context);
			ArrayList<String> tvs = mDbHelper
					.insertOrUpdateTv(tvEntities);
			// Returned names ["A", "B"] give "\tA<br>\tB<br>".
			if (tvs != null && tvs.size() > 0) {
				for (int i = 0, len = tvs.size(); i < len; i++) {
					tvBuilder.append("\t" + tvs.get(i) + "<br>");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogDataEntity.getInstance().setJsonException(60);
		}
		return tvBuilder.toString();
	}

	/**
	 * The JSON key "seq" fills sequence. A missing key stops the rest and records code 61.
	 */
	private void parserTvEntity(JSONObject tObject, TvEntity tvEntity) {
		try {
			tvEntity.id = tObject.getInt("id");
			tvEntity.name = tObject.getString("name");
			tvEntity.desc = tObject.getString("desc");
			tvEntity.type = tObject.getInt("type");
			tvEntity.status = tObject.getInt("status");
			tvEntity.sequence = tObject.getInt("seq");

		} catch (JSONException e) {
			e.printStackTrace();
			LogDataEntity.getInstance().setJsonException(61);
		}
	}
}
