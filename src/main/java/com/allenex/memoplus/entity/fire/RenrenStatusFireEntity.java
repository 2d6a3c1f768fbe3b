/*
 * Posts a status update to the Renren service when fired. The text comes from prepare's CONTENT
 * key or from the content key of stored JSON, and buildFormattedContent writes it back under
 * content. execute builds that JSON, converts its text with AppUtils.toUnicode and uploads it
 * through a RenrenUploader, whose processMsg callback sends success or failure to the handler.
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
import com.allenex.memoplus.http.RenrenUploader;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人人状态发射器
 *
 */
public class RenrenStatusFireEntity extends FireEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * null means no status. decodeFormattedContent also maps the two marker strings below to null.
	 */
	private String status;

	@Override
	public JSONObject buildFormattedContent() {
		JSONObject json = super.buildFormattedContent();
		try {
			json.put("content", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public JSONObject decodeFormattedContent(JSONObject json) {
		try {
			// A missing content key makes getString throw. The trace is printed and status keeps
			// its previous value.
			status = json.getString("content");
			// These two literal values are treated as no content at all.
			if (status.equals("(>content<)") || status.equals("(]content[)"))
				status = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String buildSummary() {
		// status is concatenated directly, so a null status appears as the text null.
		String summary = "发送人人新状态: <br>";
		summary += status;
		return summary;
	}

	@Override
	public void execute(final Context context, Bundle data, final Handler fireHandler) {
		final String taskName = data.getString("TASKNAME");
		// The upload URL is the ip string resource followed by the rr_new_status string.
		RenrenUploader ru = new RenrenUploader(null, 
				context.getResources().getString(R.string.ip)
				+ context.getResources().getString(R.string.rr_new_status)) {
			// The result arrives asynchronously. Success is sent only when data.ret is 1. An
			// empty reply, another ret, or a parse error all send failure, and the notification is
			// posted only on success.
			public void processMsg(String msg) {
				try {
					if (msg != null && !msg.equals("")) {
						JSONObject json = new JSONObject(msg);
						int value = json.getJSONObject("data").getInt("ret");
						if (value == 1) {
							SharedPreferences sp = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
							if (sp.getBoolean("task_notify", true)) {
								Calendar calendar = Calendar.getInstance();
								AppUtils.sysNotification(context, null, true, false, 
										"任务" + taskName + "已完成", 
										"任务" + taskName + "，于" + 
										AppUtils.getTime(calendar.getTime().getTime()) + "完成", 0);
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
		
		// status must be set before this point. With null, put drops the content key, oriContent
		// stays null, and the fire is reported as failed.
		JSONObject json = buildFormattedContent();
		String oriContent = null;
		try {
			oriContent = json.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (oriContent == null) {
			fireHandler.sendEmptyMessage(ActionService.MESSAGE_FIRE_FAILED);
			return;
		}
		// The content alone is converted first and then put back into the serialized JSON by plain
		// text replacement. After that, every <br> is removed and the whole string is converted
		// again before upload.
		String destContent = AppUtils.toUnicode(oriContent);
		String sendContent = json.toString();
		sendContent = sendContent.replace(oriContent, destContent).replaceAll("<br>", "");
		ru.setContent(AppUtils.toUnicode(sendContent));
		// execute itself sends no message on this path. The outcome reaches fireHandler only
		// through processMsg.
		ru.upload(context);
	}

	@Override
	public void init(Context context, int id) {
		Resources res = context.getResources();

		String name = res.getStringArray(R.array.fire_renren_name)[id];
		String description = res.getStringArray(R.array.fire_renren_description)[id];
		
		this.id = id;
		this.tag = "FRR01";
		this.name = name;
		// Unlike the phone entities, this one is typed as a SERVER entity and uses channel 13.
		this.entityType = Entity.SERVER;
		this.description = description;		
		this.channelId = 13;
		this.layoutId = R.layout.renren_fire;
		this.showTitle = "发状态";
	}

	@Override
	public void prepare(Map<String, Object> value) {
		// A null or absent CONTENT leaves the current status unchanged. A non-String value throws
		// when it is cast.
		if (null != value.get("CONTENT")) 
			status = (String) value.get("CONTENT");
	}

	@Override
	public void restore() {

	}

	@Override
	public Object getParams(String name) {
		// CONTENT is the only parameter exposed. Other names return null.
		if (name.equals("CONTENT"))
			return status;
		return null;
	}

}
