/*
 * Describes a task action that posts a text to Sina Weibo through the app's own server. The text
 * is filled by prepare, setContent or decodeFormattedContent, and restore clears it. init sets the
 * fixed identity: tag FSN01, channel 10 and a server-side entity type. execute serializes the text
 * with buildFormattedContent and uploads it to the FSN01 path. The uploader's reply then becomes a
 * success or failure message on the handler passed in.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.http.WeiboUploader;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * The Weibo text. It may hold <br> tags, which are stripped only from the uploaded body and
	 * not from the summary.
	 */
	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Adds the text under "content" to the base JSON. With a null text, org.json drops the key
	 * instead of storing null, and execute later reports that as failure.
	 */
	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();

		try {

			json.put("content", content);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public String buildSummary() {

		return "发送新浪微博: <br>" + content;

	}

	/**
	 * The method returns once the upload has started, and the outcome reaches fireHandler later
	 * through processMsg. A missing text is reported as failure at once.
	 */
	@Override
	public void execute(final Context context, Bundle bundle,
			final Handler fireHandler) {

		// Kept final so the reply callback can name the task in its notification.
		final String taskName = bundle.getString("TASKNAME");

		// The server base comes from the ip string resource, and the path ends in the same FSN01
		// tag that init assigns.
		WeiboUploader uploader = new WeiboUploader(
				null,
				context.getResources().getString(R.string.ip)
						+ "/memo_v3_moni_fr/FSN01") {

			// Turns the server reply into a handler message. The reply is parsed as a JSON object
			// holding a data object with an integer ret.
			@Override
			public void processMsg(String msg) {

				try {

					if (null != msg && !msg.equals("")) {

						JSONObject json = new JSONObject(msg);
						JSONObject json_data = json.getJSONObject("data");

						// Only ret == 1 counts as success. An empty reply, any other ret, or
						// unparsable JSON all send failure.
						if (json_data.getInt("ret") == 1) {
							// 设置任务完成通知
							SharedPreferences sp = context
									.getSharedPreferences("memoplus",
											Context.MODE_PRIVATE);
							// Notifications are on unless task_notify in the memoplus preferences
							// was stored as false. The text gives the task name and the current
							// time.
							boolean notify = sp.getBoolean(
									"task_notify", true);
							if (notify) {
								Calendar c = Calendar.getInstance();
								AppUtils.sysNotification(context, null, true,
										false, "任务" + taskName + "已完成", "任务"
												+ taskName + "，于"
												+ AppUtils.getTime(c.getTime().getTime()) +"完成", 0);
							}

							fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
						} else {
							fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
						}

					} else {
						fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
				}
			}

		};

		// Serializing again here means the upload carries whatever content holds at this moment,
		// plus the base fields.
		JSONObject json = buildFormattedContent();
		
		String oriContent = null;
		// A null content leaves no content key, so getString throws and the action fails before
		// any upload starts.
		try {
			oriContent = json.getString("content");
		} catch (JSONException e1) {
			e1.printStackTrace();
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		String destContent = AppUtils.toUnicode(oriContent);

		String sendContent = json.toString();

		// Swaps the raw text inside the serialized JSON for its toUnicode form and drops every
		// <br>. The whole string then goes through toUnicode again. The replace only matches the
		// text exactly as it appears in json.toString().
		uploader.setContent(AppUtils.toUnicode(sendContent.replace(oriContent, destContent).replaceAll("<br>", "")));

		// Starts the request; results arrive later through processMsg above.
		uploader.upload(context);

	}

	/**
	 * index selects an entry from both the name array and the description array, so it must be
	 * within both.
	 */
	@Override
	public void init(Context context, int index) {

		Resources r = context.getResources();
		String name = r.getStringArray(R.array.fire_sina_weibo_name)[index];
		String description = r.getStringArray(R.array.fire_sina_weibo_description)[index];

		id = index;
		tag = "FSN01";
		this.name = name;
		entityType = Entity.SERVER;
		this.description = description;
		channelId = 10;
		layoutId = R.layout.weibo_fire;

		showTitle = "发微博";

	}

	/**
	 * Only a non-null CONTENT overwrites the field. A missing or null entry keeps the text already
	 * held.
	 */
	@Override
	public void prepare(Map<String, Object> sourceDatas) {
		if (null != sourceDatas.get("CONTENT")) {
			content = (String) sourceDatas.get("CONTENT");
		}
	}

	@Override
	public void restore() {
		content = null;
	}

	/**
	 * Reads content back from stored JSON, and either of the two marker strings is treated as no
	 * text. A missing key leaves the old value. Returns null on every path.
	 */
	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {

		try {
			content = json.getString("content");
			if(content.equals("(>content<)") || content.equals("(]content[)")){
				content = null;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * flag must be non-null. Only CONTENT is answered; any other flag gives null.
	 */
	@Override
	public Object getParams(String flag) {
		if (flag.equals("CONTENT")) {
			return content;
		} else {
			return null;
		}
	}

}
