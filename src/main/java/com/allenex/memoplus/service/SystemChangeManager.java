/*
 * Fetches server-side changes made since the last stored sync time and applies them locally:
 * content templates, task templates, three TV-style lists and channels. check reads that time and
 * the local channel ids, then starts a SystemChangeDownloader whose processData override parses
 * the JSON reply. Each parser* method reads "num", takes the first num entries of "list", fills
 * entities through its single-entity helper and hands the whole batch to MemoPlusDBHelper or
 * ContentTemplateManager. When the templates or any TV-style section added something, a system
 * notification is posted and the app is either flagged for restart or the process exits.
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemChangeManager {
	/**
	 * Used for preferences, string resources and every database helper and manager created here.
	 */
	private Context context;

	public SystemChangeManager(Context context) {
		this.context = context;
	}

	public void check() {
		SharedPreferences config = context.getSharedPreferences("memoplus",
				Context.MODE_PRIVATE);
		// "0" is sent when no sync time has been stored yet.
		String lastTime = config.getString("SYSTEM_CHANGE_LAST_TIME", "0");
		MemoPlusDBHelper dBHelper = new MemoPlusDBHelper(context);
		ArrayList<Integer> channles = dBHelper.queryChannelIds();
		StringBuilder channles_query = new StringBuilder();
		// Each id is followed by a comma, so ids 3 and 7 give "3,7,", and an empty table gives "".
		for (Integer integer : channles) {
			channles_query.append(integer + ",");
		}
		// The request URL is the ip resource followed directly by the system_change resource.
		SystemChangeDownloader downloader = new SystemChangeDownloader(
				(new StringBuilder(context.getResources().getString(R.string.ip))
						.append(context.getResources().getString(
								R.string.system_change))).toString(), lastTime,
				channles_query.toString()) {
			public void processData(String result) {

				// A null, empty or literal "TIME_OUT" result is ignored, leaving the stored time
				// unchanged.
				if (result != null && !result.equals("")
						&& !result.equals("TIME_OUT")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A non-zero "no" stops processing before any section is parsed or
						// written.
						if (jsonObject.getInt("no") != 0) {
							return;
						}
						jsonObject = jsonObject.getJSONObject("data");
						String curTime = jsonObject.getString("last_time");
						StringBuilder temNotificationBuilder = null;
						// The returned subject list is discarded, so new content templates alone
						// never trigger the notification.
						parserContentEntities(jsonObject
								.getJSONObject("content_template"));
						HashMap<Integer, ArrayList<String>> map = parserConditionEntities(jsonObject
								.getJSONObject("template"));
						// Null means the template section failed to parse, which skips the
						// TV-style and channel sections even though content templates were already
						// added.
						if (map == null)
							return;

						if (map != null && map.size() > 0) {
							temNotificationBuilder = new StringBuilder();
							Set<Integer> ids = map.keySet();
							String temName;
							// Keys are template channel ids; a key whose channel
							// AppUtils.getChannelEntity cannot find is left out of the text.
							// Example: {5: ["A", "B"]} with channel 5 named "Work" appends
							// "Work<br>\tA<br>\tB<br><br>".
							for (int key : ids) {
								if (AppUtils.getChannelEntity(key) == null)
									continue;
								temName = AppUtils.getChannelEntity(key).name;
								temNotificationBuilder.append(temName + "<br>");
								ArrayList<String> temNames = map.get(key);
								for (String string : temNames) {
									temNotificationBuilder
											.append("\t" + string + "<br>");
								}
								temNotificationBuilder.append("<br>");
							}
						}
						// The three sections tv_usa, anime and tv_en share one parser and differ
						// only in their key.
						String tvStrings = parserTvEntities(jsonObject
								.getJSONObject("tv_usa"));
						AppUtils.log(Log.VERBOSE, "MemoPlus", "Get tv usa:"
								+ tvStrings);
						String animeStrings = parserTvEntities(jsonObject
								.getJSONObject("anime"));
						String showStrings = parserTvEntities(jsonObject
								.getJSONObject("tv_en"));
						// Only a null result (a JSON error) matters here; the returned channel
						// names are not used.
						if (parserChannelDBEntities(jsonObject
								.getJSONObject("channel")) == null)
							return;
						// The new time is stored only after every section has been parsed. If a
						// section key is missing, the outer catch runs and the time is not stored;
						// nor is it when the template or channel section fails to parse.
						// Sections already written to the database before that point stay written.
						SharedPreferences config = context
								.getSharedPreferences("memoplus",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = config.edit();
						editor.putString("SYSTEM_CHANGE_LAST_TIME", curTime);
						editor.commit();

						// The builder stays null when no template was inserted, so temNotification
						// is null in that case.
						String temNotification = temNotificationBuilder == null ? null
								: temNotificationBuilder.toString();
						// At least one of the four summaries must be non-empty; channel or content
						// changes alone neither notify nor restart.
						if ((temNotification != null && !temNotification
								.equals(""))
								|| tvStrings != null && !tvStrings.equals("")
								|| animeStrings != null
								&& !animeStrings.equals("")
								|| showStrings != null && !showStrings.equals("")) {
							// The body opens with a line naming each section that changed, then
							// gives each non-empty section under its own heading, using HTML <br>
							// line breaks.
							AppUtils.sysNotification(
									context,
									null,
									true,
									false,
									"更新通知",
									"欢迎使用MEMO+，"
											+ ((temNotification != null && !temNotification
													.equals("")) ? " 任务模板"
													: "")
											+ ((tvStrings != null && !tvStrings
													.equals("")) ? " 美剧" : "")
											+ ((animeStrings != null && !animeStrings
													.equals("")) ? " 动漫" : "")
											+ ((showStrings != null && !showStrings
													.equals("")) ? " 综艺" : "")
											+ "有更新(重启后生效)，更新内容："
											+ "<br>"
											+ ((temNotification != null && !temNotification
													.equals("")) ? ("<br>新添加任务模板：<br>" + temNotification)
													: "")
											+ ((tvStrings != null && !tvStrings
													.equals("")) ? "<br>新添加美剧：<br>"
													+ tvStrings : "")
											+ ((animeStrings != null && !animeStrings
													.equals("")) ? "<br>新添加动漫：<br>"
													+ animeStrings : "")
											+ ((showStrings != null && !showStrings
													.equals("")) ? "<br>新添加综艺:<br>"
													+ showStrings : ""), 2);
							// Updates take effect after a restart
							if (SuperActivity.ALIVEACTIVITY.get() > 0)
								((MemoPlusApp) context.getApplicationContext()).restartApplication
										.set(true);
							else
								System.exit(0);
						}
					} catch (JSONException e) {
						// Any missing section key in this callback lands here, after the sections
						// before it have already been written.
						jsonExeptoin(17);
						e.printStackTrace();
					}
				}
			}
		};
		// The processData override above handles whatever result this request produces.
		downloader.download(context);
	}

	/**
	 * Returns the channel names, each followed by a comma. Returns "" when "num" is 0 and null
	 * on a JSON error.
	 */
	private String parserChannelDBEntities(JSONObject jsonObject) {
		StringBuilder sb = new StringBuilder("");
		try {
			int count = jsonObject.getInt("num");
			if (count == 0)
				return "";
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			ArrayList<ChannelDBEntity> temps = new ArrayList<>();
			JSONObject jo;
			ChannelDBEntity temEntity;
			// The loop trusts "num" rather than the array length: entries past num are ignored,
			// and a num larger than the list throws, so the method returns null before any
			// database write.
			for (int i = 0; i < count; i++) {
				jo = jsonArray.getJSONObject(i);
				temEntity = new ChannelDBEntity();
				// The helper catches its own errors, so an entry with a missing key is still
				// stored with the fields read before that key.
				parserChannelDBEntity(jo, temEntity);
				temps.add(temEntity);
				sb.append(temEntity.name + ",");
			}
			MemoPlusDBHelper memoPlusDBHelper = new MemoPlusDBHelper(context);
			// The batch is written in one call only after every entry has been parsed.
			memoPlusDBHelper.insertOrUpdateChannel(temps);
			return sb.toString();

		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(45);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keys are read in this order; the first missing key leaves every later field at its default.
	 */
	private void parserChannelDBEntity(JSONObject jo, ChannelDBEntity temEntity) {
		try {
			temEntity.hot = jo.getInt("hot");
			temEntity.id = jo.getInt("channel_id");
			temEntity.isNew = jo.getInt("new");
			temEntity.name = jo.getString("name");
			temEntity.released = jo.getInt("released");
			temEntity.sequence = jo.getInt("sequence");

		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(46);
			e.printStackTrace();
		}
	}

	/**
	 * Groups the template names returned by insertOrUpddateTemplate by their tcId. Returns an
	 * empty map when "num" is 0 and null on a JSON error.
	 */
	private HashMap<Integer, ArrayList<String>> parserConditionEntities(
			JSONObject jsonObject) {
		// Null here only survives to the return through the catch, which returns null itself.
		HashMap<Integer, ArrayList<String>> map = null;
		try {
			int count = jsonObject.getInt("num");
			if (count == 0)
				return new HashMap<Integer, ArrayList<String>>();
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			map = new HashMap<>();
			JSONObject jo;
			TemplateEntity temEntity;
			ArrayList<TemplateEntity> temps = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				jo = jsonArray.getJSONObject(i);
				temEntity = new TemplateEntity();
				parserTemplateEntity(jo, temEntity);
				temps.add(temEntity);
			}
			MemoPlusDBHelper memoPlusDBHelper = new MemoPlusDBHelper(context);
			// Only the templates this call returns are grouped, so the notification lists what it
			// reports as inserted rather than everything received.
			ArrayList<TemplateEntity> insertedTemplates = memoPlusDBHelper
					.insertOrUpddateTemplate(temps);
			ArrayList<String> temStrings;
			for (TemplateEntity templateEntity : insertedTemplates) {
				// The list for a tcId is created the first time that id appears and reused
				// afterwards.
				if ((temStrings = map.get(templateEntity.tcId)) == null) {
					temStrings = new ArrayList<>();
					map.put(templateEntity.tcId, temStrings);
				}
				temStrings.add(templateEntity.name);
			}
		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(47);
			e.printStackTrace();
			return null;
		}
		return map;
	}

	/**
	 * Required keys are read first, so a missing one skips every optional field below it.
	 */
	private void parserTemplateEntity(JSONObject jo, TemplateEntity temEntity) {
		try {
			temEntity.id = jo.getInt("id");
			temEntity.name = jo.getString("name");
			temEntity.sequence = jo.getInt("sequence");
			temEntity.trid = jo.getString("trid");
			temEntity.tcId = jo.getInt("tchannel");
			temEntity.triggerContent = jo.getString("tdata");
			temEntity.type = jo.getInt("type");
			temEntity.status = jo.getInt("status");
			temEntity.isLoop = jo.getInt("is_loop");
			temEntity.hot = jo.getInt("hot");
			temEntity.isNew = jo.getInt("new");
			// Each optional key is read only when the object has that key.
			if (jo.has("year"))
				temEntity.year = jo.getString("year");
			if (jo.has("month"))
				temEntity.month = jo.getString("month");
			if (jo.has("week"))
				temEntity.week = jo.getString("week");
			if (jo.has("fdata"))
				temEntity.fireContent = jo.getString("fdata");
			// Types 4, 8 and 12 skip frid and fchannel; for any other type frid is required and
			// fchannel is read only when frid is non-empty, so type 1 with frid "" leaves fcId
			// unset.
			if (temEntity.type != 4 && temEntity.type != 8
					&& temEntity.type != 12) {
				temEntity.frid = jo.getString("frid");
				if (temEntity.frid != null && !temEntity.frid.equals(""))
					temEntity.fcId = jo.getInt("fchannel");
			}

		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(48);
			e.printStackTrace();
		}
	}

	/**
	 * Returns subjects each followed by a comma, "" when num is 0, and whatever was appended so
	 * far on a JSON error.
	 */
	private String parserContentEntities(JSONObject jsonObject) {
		StringBuilder sb = new StringBuilder("");
		try {
			int count = jsonObject.getInt("num");
			if (count == 0)
				return "";
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			ArrayList<ContentEntity> temps = new ArrayList<>();
			JSONObject jo;
			ContentEntity temEntity;
			for (int i = 0; i < count; i++) {
				jo = jsonArray.getJSONObject(i);
				temEntity = new ContentEntity();
				parserContentEntity(jo, temEntity);
				temps.add(temEntity);
				sb.append(temEntity.subject + ",");
			}
			// Content templates go through ContentTemplateManager instead of a database helper.
			ContentTemplateManager contentTemplateManager = ContentTemplateManager
					.getContentTemplateManager(context);
			contentTemplateManager.addContentEntity(temps);
			return sb.toString();
		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(49);
			e.printStackTrace();
		}
		return sb.toString();
	}

	private void parserContentEntity(JSONObject jo, ContentEntity temEntity) {
		try {
			temEntity.id = jo.getInt("id");
			temEntity.trid = jo.getString("trid");
			temEntity.edit_time = jo.getString("edit_time");
			temEntity.subject = jo.getString("subject");
			temEntity.status = jo.getInt("status");
			// Only "display" is optional; "content" and "channel_id" after it are still required.
			if (jo.has("display"))
				temEntity.display = jo.getString("display");
			temEntity.content = jo.getString("content");
			temEntity.tcid = jo.getInt("channel_id");
			AppUtils.log(
					Log.VERBOSE,
					"MemoPlus",
					"Get content template:" + temEntity.id + "/"
							+ temEntity.trid + "/" + temEntity.subject);
		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(50);
			e.printStackTrace();
		}
	}

	/**
	 * 美剧，动漫，综艺的解析
	 * 
	 * @param jsonObject
	 */
	private String parserTvEntities(JSONObject jsonObject) {
		// Names are appended only after the database call, and every JSON error occurs before it,
		// so the error path returns "".
		StringBuilder sb = new StringBuilder("");
		try {
			int count = jsonObject.getInt("num");
			AppUtils.log(Log.VERBOSE, "MemoPlus", "Tv num:" + count);
			if (count == 0)
				return "";
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			ArrayList<TvEntity> temps = new ArrayList<>();
			JSONObject jo;
			TvEntity temEntity;
			for (int i = 0; i < count; i++) {
				jo = jsonArray.getJSONObject(i);
				temEntity = new TvEntity();
				parserTvEntity(jo, temEntity);
				temps.add(temEntity);
				AppUtils.log(Log.VERBOSE, "MemoPlus",
						"Get entities:" + temps.size());
			}
			MemoPlusDBHelper memoPlusDBHelper = new MemoPlusDBHelper(context);
			// Each returned string becomes one tab-indented line ending in <br>; an empty or null
			// result yields "", which leaves the section out of the notification.
			ArrayList<String> result = memoPlusDBHelper
					.insertOrUpdateTv(temps);
			if (result != null && result.size() > 0) {
				for (int i = 0, max = result.size(); i < max; i++) {
					sb.append("\t" + result.get(i) + "<br>");
				}
			}
			return sb.toString();
		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(51);
			e.printStackTrace();
		}
		return sb.toString();
	}

	private void parserTvEntity(JSONObject jo, TvEntity temEntity) {
		try {
			temEntity.id = jo.getInt("id");
			temEntity.name = jo.getString("name");
			temEntity.desc = jo.getString("desc");
			temEntity.type = jo.getInt("type");
			temEntity.status = jo.getInt("status");
			// The server key "seq" fills the sequence field.
			temEntity.sequence = jo.getInt("seq");

		} catch (JSONException e) {
			LogDataEntity.getInstance().setJsonException(52);
			e.printStackTrace();
		}
	}
}
