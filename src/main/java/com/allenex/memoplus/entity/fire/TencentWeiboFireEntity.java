/*
 * Describes a task action that posts a text to Tencent Weibo through the app's own server.
 * prepare, setContent or decodeFormattedContent supply the text, and restore clears it. init fixes
 * the identity: tag FQQ01, channel 11 and a server-side entity type. execute builds the JSON body,
 * uploads it to the FQQ01 path and leaves the uploader's callback to report success or failure on
 * the handler it was given.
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

public class TencentWeiboFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * The post text. Any <br> tags stay in the summary but are removed from the uploaded body.
	 */
	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Puts the text under "content" on top of the base fields. A null text makes org.json remove
	 * the key, so execute cannot find it and reports failure.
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

		return "发送腾讯微博: <br>" + content;

	}

	/**
	 * Runs asynchronously: the upload is started and the method returns, and processMsg reports
	 * the result later. A missing text fails immediately.
	 */
	@Override
	public void execute(final Context context, Bundle bundle,
			final Handler fireHandler) {

		// Final so the anonymous callback can use the task name in its notification.
		final String taskName = bundle.getString("TASKNAME");

		// The path ends in the FQQ01 tag set by init and is joined to the server base from the ip
		// string resource.
		WeiboUploader uploader = new WeiboUploader(
				null,
				context.getResources().getString(R.string.ip)
						+ "/memo_v3_moni_fr/FQQ01") {

			// Maps the reply text to a handler message. The reply is read as JSON with a data
			// object carrying an integer ret.
			@Override
			public void processMsg(String msg) {

				try {

					if (null != msg && !msg.equals("")) {

						JSONObject json = new JSONObject(msg);
						JSONObject json_data = json.getJSONObject("data");

						// Success means data.ret equals 1. A missing data or ret field throws and
						// is reported as failure.
						if (json_data.getInt("ret") == 1) {
							// 添加任务完成通知
							SharedPreferences sp = context
									.getSharedPreferences("memoplus",
											Context.MODE_PRIVATE);
							// Defaults to true, so notifications appear unless task_notify in the
							// memoplus preferences is false. The message names the task and the
							// finish time.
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

		// Building the JSON here picks up the current text together with the base fields.
		JSONObject json = buildFormattedContent();
		
		String oriContent = null;
		// getString throws when content was null and never stored, so failure is sent and nothing
		// is uploaded.
		try {
			oriContent = json.getString("content");
		} catch (JSONException e1) {
			e1.printStackTrace();
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		String destContent = AppUtils.toUnicode(oriContent);
		String sendContent = json.toString();
		// The raw text inside the serialized JSON is replaced by its toUnicode form, all <br> tags
		// are removed, and the result goes through toUnicode once more. The replace needs the text
		// to appear verbatim in json.toString().
		uploader.setContent(AppUtils.toUnicode(sendContent.replace(oriContent, destContent).replaceAll("<br>", "")));

		// Sends the request; processMsg above handles the reply.
		uploader.upload(context);

	}

	/**
	 * index must be valid for both the name array and the description array.
	 */
	@Override
	public void init(Context context, int index) {

		Resources r = context.getResources();
		String name = r.getStringArray(R.array.fire_tencent_weibo_name)[index];
		String description = r.getStringArray(R.array.fire_tencent_weibo_description)[index];

		id = index;
		tag = "FQQ01";
		this.name = name;
		entityType = Entity.SERVER;
		this.description = description;
		channelId = 11;
		layoutId = R.layout.weibo_fire;

		showTitle = "发微博";

	}

	/**
	 * A null or absent CONTENT leaves the current text in place; only a non-null value replaces
	 * it.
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
	 * Restores the text from stored JSON, mapping either marker string to null. If the key is
	 * missing, the field keeps its old value. Returns null on every path.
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
	 * Needs a non-null flag. CONTENT returns the text, and every other flag returns null.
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
