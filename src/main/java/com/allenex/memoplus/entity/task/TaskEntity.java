/*
 * Holds one task as a trigger chain and a fire chain of Entity objects, along with the loop,
 * channel, count and summary fields that go with them. setTemplate copies ids and loop rules from
 * a TemplateEntity and then decodes its JSON strings into entities through EntityFactory.
 * buildFormattedContent walks both chains to rebuild the summary, data objects and task type, then
 * flattens everything into one JSON object through AppUtils.formatJson. execute,
 * buildFormattedContent, buildStartTime, buildIsLoop and buildLoopContent all read
 * triggerList.get(0), so they need at least one trigger, and some of them cast it to
 * TriggerEntity.
 */
package com.allenex.memoplus.entity.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.TemplateEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.service.EntityFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务信息对象实体类
 */
public class TaskEntity implements Serializable {

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 任务的标题，描述信息
	 */
	public String title;
	
	/**
	 * 触发器链
	 */
	public List<Entity> triggerList;
	
	/**
	 * 执行器链
	 */
	public List<Entity> fireList;
	
	/**
	 * 触发器内容对象
	 */
	public Object triggerData;
	
	/**
	 * 执行器内容对象
	 */
	public Object fireData;
	
	/**
	 * 任务ID
	 */
	public int taskId;
	
	/**
	 * 触发通道ID
	 */
	public int tcId;
	
	/**
	 * 执行通道ID
	 */
	public int fcId;
	
	/**
	 * 触发器个数
	 */
	public int triggerCount;
	
	/**
	 * 执行器个数
	 */
	public int fireCount;
	
	/**
	 * 任务类型，取值为TASK_TYPE_*之一
	 */
	public int taskType;
	
	/**
	 * 执行器参数对象
	 */
	public Bundle fireParams;
	
	/**
	 * 触发器ID
	 */
	public String trId;
	
	/**
	 * 执行器ID
	 */
	public String frId;
	
	/**
	 * 任务状态
	 */
	public int status;
	
	/**
	 * 模板ID
	 */
	public int templateId;
	
	/**
	 * 任务开始时间
	 */
	public long startTime;
	
	/**
	 * 时区
	 */
	public int timeZone;
	
	/**
	 * 循环类型标志位
	 * 
	 * 1<每天>
   	 * 2<每周>
   	 * 3<每月>
   	 * 4<每年>
	 */
	public int loopType;
	
	/**
	 * 循环规则内容值
	 * 
	 * 与循环类型配合使用
	 */
	public String loopContent;
	
	/**
	 * 循环标志位
	 * 
	 * 0 不循环
	 */
	public int isLoop;
	
	/**
	 * 重试标志位
	 */
	public int retry;
	
	/**
	 * 任务是否处于编辑状态
	 */
	public boolean isEdit;
	
	/**
	 * 任务内容的描述信息，
	 * 标记位0表示该任务的<触发至执行>的描述总内容，
	 * 标记位1表示该任务的<触发>的任务描述，
	 * 标记位2表示该任务的<执行>的任务描述。
	 */
	public String[] summary = new String[3];
	
	/**
	 * 任务类型，同{@link #taskType}
	 */
	public static final int TASK_TYPE_SS = 0;
	
	/**
	 * 任务类型，同{@link #taskType}
	 */
	public static final int TASK_TYPE_SC = 1;
	
	/**
	 * 任务类型，同{@link #taskType}
	 */
	public static final int TASK_TYPE_CC = 2;
	
	/**
	 * 任务类型，同{@link #taskType}
	 */
	public static final int TASK_TYPE_CS = 3;
	
	/**
	 * 建造一个新的实体对象
	 */
	public TaskEntity() {
		// No field initializer assigns either list, so both checks pass on every construction.
		// This gives the add, get, decode and build methods non-null lists to work with.
		if (triggerList == null) {
			triggerList = new ArrayList<Entity>();
		}
		if (fireList == null) {
			fireList = new ArrayList<Entity>();
		}
	}

	/**
	 * 使用模板重新构建实体对象
	 * 
	 * @param context   上下文
	 * @param template  模板对象
	 * 
	 */
	public void setTemplate(Context context, TemplateEntity template) {
		// 准备
		templateId = template.id;
		
		// These ids must be set before decoding, because decodeTriggerData and decodeFireData fall
		// back to trId and frId when a JSON item has no "trid" or "frid" key.
		trId = template.trid;
		tcId = template.tcId;
		fcId = template.fcId;
		frId = template.frid;
		// 确认任务循环规则
		if (template.year != null && !template.year.equals("0")) {
			// 每年
			loopType = 4;
			// Year is checked before month, and month before week, with "0" meaning unset. For
			// example, year "0" and month "5" give loopType 3 with content "5". loopType and
			// loopContent are set before decodeTriggerData, which copies them into a single
			// TriggerEntity.
			loopContent = template.year;
		} else if (template.month != null && !template.month.equals("0")) {
			// 每月
			loopType = 3;
			loopContent = template.month;
		} else if (template.week != null && !template.week.equals("127")) {
			// 每周
			loopType = 2;
			// A week value of "127", like a null one, falls through to the daily branch.
			loopContent = template.week;
		} else {
			// 每天
			loopType = 1;
			// The daily case carries no rule value, so the content is an empty string rather than
			// null.
			loopContent = new String();
		}
		// The counts are copied as stored, but decoding appends to triggerList and fireList and
		// keeps any entries already there, so the counts may not match the list sizes afterwards.
		triggerCount = template.triggerCount;
		fireCount = template.fireCount;
		
		// 处理数据
		decodeTriggerData(context, template.triggerCount, template.triggerContent);
		decodeFireData(context, template.fireCount, template.fireContent);
		// 获取任务的状态
		status = template.status;
		
		// The title is later used by buildSingleData to replace the "(>subject<)" placeholder in
		// each entity's JSON.
		title = template.name;
	}

	/**
	 * 向这个任务添加一个触发器
	 * 
	 * 如果目前已经存在有触发器，则会先删除之前的触发器，再添加新的触发器
	 * 
	 * @param trigger  触发器类，多态
	 * 
	 */
	public void addTrigger(Entity trigger) {
		// getTriggerEntity(0) returns null only for an empty list, so any existing first trigger
		// is removed. A one-element list therefore stays at exactly one trigger, while with two or
		// more entries only index 0 goes and the new one is appended at the end.
		if (getTriggerEntity(0) != null) {
			deleteTrigger(0);
			AppUtils.log(Log.VERBOSE, "TaskEntity", "Duplicated trigger, delete!");
		}
		triggerList.add(trigger);
		// triggerCount is kept equal to the list size after every add and delete.
		triggerCount = triggerList.size();
		AppUtils.log(Log.VERBOSE, "TaskEntity", "Add trigger, trigger count:" + triggerCount);
	}

	/**
	 * 从触发器链中删除这个触发器
	 * 
	 * @param trigger  触发器类，多态
	 */
	public void deleteTrigger(Entity trigger) {
		// List.remove(Object) removes the first element that is equal to the argument. If none
		// matches, the list is unchanged and the count stays the same.
		triggerList.remove(trigger);
		triggerCount = triggerList.size();
		AppUtils.log(Log.VERBOSE, "TaskEntity", "Delete trigger, trigger count:" + triggerCount);
	}
	
	/**
	 * 从触发器链中删除指定下标的触发器
	 * 
	 * @param key  触发器下标
	 * 
	 */
	public void deleteTrigger(int key) {
		// List.remove(int) throws IndexOutOfBoundsException when key is outside 0 to size-1.
		triggerList.remove(key);
		triggerCount = triggerList.size();
		AppUtils.log(Log.VERBOSE, "TaskEntity", "Delete trigger, trigger count:" + triggerCount);
	}

	/**
	 * 向这个任务添加一个执行器
	 * 
	 * 如果目前已经存在有执行器，则会先删除之前的执行器，再添加新的执行器
	 * 
	 * @param fire  执行器类，多态
	 * 
	 */
	public void addFire(Entity fire) {
		// Same replace-first rule as addTrigger: an existing fire at index 0 is dropped before the
		// new one is appended.
		if (getFireEntity(0) != null) {
			deleteFire(0);
			AppUtils.log(Log.VERBOSE, "TaskEntity", "Duplicated fire, delete!");
		}
		fireList.add(fire);
		fireCount = fireList.size();
		AppUtils.log(Log.VERBOSE, "TaskEntity", "Add fire, fire count:" + fireCount);
	}

	/**
	 * 从执行器链中删除这个执行器
	 * 
	 * @param fire  执行器类，多态
	 */
	public void deleteFire(Entity fire) {
		fireList.remove(fire);
		fireCount = fireList.size();
		AppUtils.log(Log.VERBOSE, "TaskEntity", "Delete fire, fire count:" + fireCount);
	}
	
	/**
	 * 从执行器链中删除指定下标的执行器
	 * 
	 * @param key  执行器下标
	 * 
	 */
	public void deleteFire(int key) {
		fireList.remove(key);
		fireCount = fireList.size();
		AppUtils.log(Log.VERBOSE, "TaskEntity", "Delete fire, fire count:" + fireCount);
	}

	/**
	 * 获取这个任务中的特定标志的触发器
	 * 
	 * @param tag  标志key
	 * @return	保存标志key的触发器内容，没有则为null
	 */
	public Entity getTriggerEntity(String tag) {
		// The first entity whose tag equals the argument wins. Calling tag.equals means a null tag
		// argument throws NullPointerException.
		for (Entity entity : triggerList) {
			if (tag.equals(entity.tag)) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * 获取这个任务中的特定标志的执行器
	 * 
	 * @param tag  标志key
	 * @return	保存标志key的执行器内容，没有则为null
	 */
	public Entity getFireEntity(String tag) {
		for (Entity entity : fireList) {
			if (tag.equals(entity.tag)) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * 获取这个任务指定下标的触发器内容
	 * 
	 * @return {@link #triggerList}中下标为key的触发器实体类对象，列表为空时为null
	 */
	public Entity getTriggerEntity(int key) {
		// Only an empty list yields null. On a non-empty list, a key past the end still throws
		// IndexOutOfBoundsException.
		return (triggerList.size() == 0) ? null : triggerList.get(key);
	}
	
	/**
	 * 获取这个任务指定下标的执行器内容
	 * 
	 * @return {@link #fireList}中下标为key的执行器实体类对象，列表为空时为null
	 */
	public Entity getFireEntity(int key) {
		return (fireList.size() == 0) ? null : fireList.get(key);
	}
	
	/**
	 * 获取这个任务的触发器内容的数据对象
	 * 
	 * @return 触发器实体类对象{@link #triggerData}
	 */
	public Object getTriggerData() {
		// The value is cached, and add or delete calls do not clear it. Only restore sets it back
		// to null, and buildFormattedContent always rebuilds it.
		if (triggerData == null) {
			triggerData = buildData(triggerList);
		}
		return triggerData;
	}

	/**
	 * 获取这个任务的执行器内容的数据对象
	 * 
	 * @return 执行器实体类对象{@link #fireData}
	 */
	public Object getFireData() {
		if (fireData == null) {
			fireData = buildData(fireList);
		}	
		return fireData;
	}
	
	/**
	 * 获取这个任务的特定的内容描述
	 * 
	 * @param index 下标，范围为0~2
	 * @return 描述{@link #summary}在对应下标的{@link String}值
	 */
	public String getSummary(int index) {
		// If the requested slot is null, the whole array is rebuilt. After restore the slots hold
		// "" rather than null, so no rebuild happens until buildFormattedContent runs. An index
		// outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		if (summary == null || summary[index] == null) {
			summary = buildSummary();
		}
		return summary[index];
	}

	/**
	 * 生成本类的JSON格式
	 * 
	 * @return	本类的JSONObject
	 */
	public JSONObject buildFormattedContent() {
		// Step order matters here. buildSummary calls buildIsLoop, which sets isLoop.
		// buildTaskType is run after the data objects, as the inline comment requires.
		Map<String, Object> values = new HashMap<String, Object>();

		// 生成摘要，用于列表显示
		summary = buildSummary();
		// 生成触发器内容对象
		triggerData = buildData(triggerList);
		// 生成执行器内容对象
		fireData = buildData(fireList);
		// 生成数据对象之后再生成任务类型
		taskType = buildTaskType();

		values.put("name", title);
		values.put("tchannel", buildChannelId(triggerList));
		values.put("fchannel", buildChannelId(fireList));
		values.put("status", status);
		values.put("frid", buildTag(fireList));
		values.put("trid", buildTag(triggerList));
		// The tag is a fixed string for every task, unlike frid and trid, which are joined from
		// the entity tags.
		values.put("tag", "memoplus");
		values.put("is_loop", buildIsLoop());
		values.put("retry", retry);
		values.put("type", taskType);
		// The time zone comes from AppUtils at build time, not from the timeZone field.
		values.put("time_zone", AppUtils.getTimezone());
		values.put("start_time", buildStartTime());
		values.put("tr_count", triggerCount);
		values.put("fr_count", fireCount);
		values.put("tdata", triggerData);
		values.put("fdata", fireData);
		values.put("tpl_id", templateId);
		// 附加任务描述信息
		values.put("tr_desc", summary[1]);
		values.put("fr_desc", summary[2]);
		values.put("desc", summary[0]);

		// This runs last because it may add a week, month or year key and overwrites loopType and
		// loopContent from the first trigger's params.
		buildLoopContent(values);
		return AppUtils.formatJson(values);
	}

	/**
	 * 处理由数据库中的触发器内容字符串
	 * 生成对应的触发器每组数据的实体类，保存在{@link #triggerList}中
	 * 
	 * @param context	上下文
	 * @param count		本次触发器的个数
	 * @param content	本次触发器内容字符串
	 * 
	 * 分情况，如果字符串保存时为独立的触发器，则生成一个实体类，保存在列表中；</br>
	 * 如果是存在触发器链则依次生成每个触发器，再一起保存在一个列表中
	 */
	public void decodeTriggerData(Context context, int count, String content) {
		// 处理触发器
		if (1 == count) {
			// A count of exactly 1 means the content is parsed as one JSON object. Any other
			// count, including 0, takes the array path below. A JSONException is printed and
			// swallowed, leaving the list without this entry.
			try {
				JSONObject trigger = new JSONObject(content);
				String trid = trId;
				if (trigger.has("trid")) {
					trid = trigger.getString("trid");
				}
				// The cast to TriggerEntity lets the task's loopType and loopContent be copied in
				// before decodeFormattedContent runs, so the decoded content can still replace
				// them.
				TriggerEntity trEntity = (TriggerEntity) EntityFactory.createTriggerEntity(context, trid);
				trEntity.loopType = loopType;
				if (loopContent != null) {
					trEntity.loopContent = loopContent;
				}
				trEntity.decodeFormattedContent(trigger);
				triggerList.add(trEntity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Array items do not receive the loop fields. If getString throws partway through,
				// the loop stops, and the entities already added stay in triggerList.
				JSONArray triggers = new JSONArray(content);
				for (int i = 0; i < triggers.length(); i++) {
					JSONObject trigger = triggers.optJSONObject(i);
					String trid = trId;
					if (trigger.has("trid")) {
						trid = trigger.getString("trid");
					}
					Entity trEntity = EntityFactory.createTriggerEntity(context, trid);
					trEntity.decodeFormattedContent(trigger);
					triggerList.add(trEntity);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
	}

	/**
	 * 处理由数据库中的执行器内容字符串
	 * 生成对应的执行器每组数据的实体类，保存在{@link #fireList}中
	 * 
	 * @param context	上下文
	 * @param count		本次执行器的个数
	 * @param content	本次执行器内容字符串
	 * 
	 * 分情况，如果字符串保存时为独立的执行器，则生成一个实体类，保存在列表中；</br>
	 * 如果是存在执行器链则依次生成每个执行器，再一起保存在一个列表中
	 */
	public void decodeFireData(Context context, int count, String content) {
		// 处理执行器
		if (1 == count) {
			// Mirrors the single-trigger path, but the factory result is used as a plain Entity
			// and no loop fields are copied.
			try {
				JSONObject fire = new JSONObject(content);
				String frid = frId;
				if (fire.has("frid")) {
					frid = fire.getString("frid");
				}
				Entity frEntity = EntityFactory.createFireEntity(context, frid);
				frEntity.decodeFormattedContent(fire);
				fireList.add(frEntity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Same as the trigger array path: an exception ends the loop and keeps the earlier
			// fires.
			try {
				JSONArray fires = new JSONArray(content);
				for (int i = 0; i < fires.length(); i++) {
					JSONObject fire = fires.optJSONObject(i);
					String frid = frId;
					if (fire.has("frid")) {
						frid = fire.getString("frid");
					}
					Entity frEntity = EntityFactory.createFireEntity(context, frid);
					frEntity.decodeFormattedContent(fire);
					fireList.add(frEntity);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}

	/**
	 * 任务的执行函数
	 * 
	 * @param context  上下文
	 */
	public void execute(Context context) {
		// One Bundle is shared by every trigger. It carries TASKID and the first trigger's
		// LOOP_TYPE and LOOP_CONTENT params, renamed to LOOPTYPE and LOOPCONTENT. An empty
		// triggerList makes get(0) throw, and the fire chain is not run here.
		Bundle params = new Bundle();
		params.putInt("TASKID", taskId);
		if (triggerList.get(0).getParams("LOOP_TYPE") != null) {
			params.putInt("LOOPTYPE", (Integer) triggerList.get(0).getParams("LOOP_TYPE"));
		}
		if (triggerList.get(0).getParams("LOOP_CONTENT") != null) {
			params.putString("LOOPCONTENT", (String) triggerList.get(0).getParams("LOOP_CONTENT"));
		}
		for (Entity entity : triggerList) {
			entity.execute(context, params);
		}
	}
	
	/**
	 * 重置这个任务对象
	 */
	public void restore() {
		// loopType, loopContent and fireParams are left as they are. The summary slots become ""
		// instead of null, so getSummary returns "" until the summary is rebuilt.
		if (triggerList != null) {
			triggerList.clear();
		}
		if (fireList != null) {
			fireList.clear();
		}
		if (summary != null) {
			summary[0] = "";
			summary[1] = "";
			summary[2] = "";
		}
		title = "";
		trId = "";
		frId = "";
		triggerData = null;
		fireData = null;
		taskId = 0;
		tcId = 0;
		fcId = 0;
		triggerCount = 0;
		fireCount = 0;
		status = 0;
		templateId = 0;
		timeZone = 0;
		taskType = TASK_TYPE_SS;
		isLoop = 0;
		retry = 0;
		startTime = 0;
		isEdit = false;
	}
	
	/**
	 * 获取触发器或执行器的中实体类对应的数据对象
	 * 
	 * @param entities  触发器或执行器链
	 * @return 只有一个实体时为{@link JSONObject}，否则为{@link JSONArray}
	 */
	public Object buildData(List<Entity> entities) {
		// Size 1 gives a bare JSONObject. Size 0 gives an empty JSONArray, and size 2 gives a
		// JSONArray of two objects.
		if (1 != entities.size()) {
			JSONArray entityArray = new JSONArray();
			for (Entity entity : entities) {
				entityArray.put(buildSingleData(entity));
			}
			return entityArray;
			
		} else {
			return buildSingleData(entities.get(0));
		}
	}
	
	/**
	 * 获取实体类的通道ID
	 * 
	 * @param entities  触发器或执行器链
	 * @return 以逗号分隔的所有实体类的通道ID
	 */
	private String buildChannelId(List<Entity> entities) {
		// For example, channel ids 3 and 5 produce "3,5". With an empty list the builder is empty,
		// and deleteCharAt(-1) throws StringIndexOutOfBoundsException.
		StringBuilder sb = new StringBuilder();
		for (Entity entity : entities) {
			sb.append(entity.channelId);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * 获取实体类的标签
	 * 
	 * @param entities  触发器或执行器链
	 * @return 以逗号分隔的所有实体类的标签
	 */
	private String buildTag(List<Entity> entities) {
		// Same joining as buildChannelId, applied to tags. For example, tags a and b give "a,b".
		StringBuilder sb = new StringBuilder();
		for (Entity entity : entities) {
			sb.append(entity.tag);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * 生成单个实体对象的JSON格式，并将其中的主题占位符替换为任务标题
	 * 
	 * @param entity  实体对象
	 * @return 本实体类的JSONObject
	 */
	private JSONObject buildSingleData(Entity entity) {
		// JSONObject.quote escapes the title, and stripping its outer quotes leaves a body that
		// can sit inside the serialized JSON text. For example, a title He said "hi" is inserted
		// as He said \"hi\", so reparsing still succeeds. If reparsing fails, the original object,
		// placeholder included, is returned.
		JSONObject dataObject = entity.buildFormattedContent();
		if (dataObject.toString().contains("(>subject<)")) {
			String quotedTitle = JSONObject.quote(title);
			String dataString = dataObject.toString().replace("(>subject<)", quotedTitle.substring(1, quotedTitle.length() - 1));
			try {
				dataObject = new JSONObject(dataString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dataObject;
	}
	
	/**
	 * 生成本任务的描述
	 * 
	 * 0：该任务的<触发至执行>的描述总内容</br>
	 * 1：该任务的<触发>的任务描述</br>
	 * 2：该任务的<执行>的任务描述
	 * 
	 * @return	上述的标志对应的任务的详细描述合集
	 */
	private String[] buildSummary() {
		// The trigger and fire text are joined with "&&", and the run-once note is appended when
		// the first trigger's isLoop is 0. For example, "A" and "B" with isLoop 0 give "A&&B"
		// followed by the note, and slots 1 and 2 hold "A" and "B".
		String[] summary = new String[3];
		String trSummary = buildSummary(triggerList);
		String frSummary = buildSummary(fireList);
		StringBuilder sb = new StringBuilder();
		sb.append(trSummary);
		sb.append("&&");
		sb.append(frSummary);
		if (buildIsLoop() == 0) {
			sb.append("\n\n该任务仅执行一次");
		}		
		
		summary[0] = sb.toString();
		summary[1] = trSummary;
		summary[2] = frSummary;
		return summary;
	}

	/**
	 * 生成实体类的描述
	 * 
	 * @param entities	触发器或执行器链
	 * @return 实体类列表中所有实体类的描述合并
	 */
	private String buildSummary(List<Entity> entities) {
		StringBuilder sb = new StringBuilder();
		for (Entity entity : entities) {
			sb.append(entity.buildSummary());
		}
		return sb.toString();
	}
	
	/**
	 * 生成任务的开始时间
	 * 
	 * @return <p>如果存在则使用触发链中的第一个触发器的开始时间</p>
	 * <p>如果没有则使用当前时间</p>
	 */
	private Object buildStartTime() {
		// The first trigger must be a TriggerEntity. Its own startTime is used as is when set, and
		// otherwise the current millis are formatted through AppUtils.getTime.
		Object obj;
		if (((TriggerEntity) triggerList.get(0)).startTime != null) {
			AppUtils.log(Log.VERBOSE, "TEST", "Start time:" + ((TriggerEntity) triggerList.get(0)).startTime);
			obj = ((TriggerEntity) triggerList.get(0)).startTime;
		} else {
			long current = System.currentTimeMillis();
			obj = AppUtils.getTime(current);
		}
		return obj;
	}
	
	/**
	 * 生成任务的类型
	 * 
	 * @return TASK_TYPE_*之一
	 */
	private int buildTaskType() {
		// 触发器类型：任一实体类型为0则为0，否则出现类型2时取执行器类型，默认为1
		int trType = 1;
		// A SERVER trigger ends the scan with 0, even after an earlier type 2. For example,
		// triggers [2, SERVER] give trType 0.
		for (Entity trEntity : triggerList) {
			if (Entity.SERVER == trEntity.entityType) {
				trType = 0;
				break;
			}
			if (2 == trEntity.entityType) {
				trType = 2;
			}
		}
		
		// frType becomes 1 as soon as any fire is CLIENT. An empty fire list leaves it at 0.
		int frType = 0;
		for (Entity frEntity : fireList) {
			if (Entity.CLIENT == frEntity.entityType) {
				frType = 1;
				break;
			}
		}
		
		// A type-2 trigger chain takes the fire side's type. For example, triggers [2] and fires
		// [CLIENT] give trType 1 and frType 1, which is TASK_TYPE_CC, while triggers [2] and no
		// CLIENT fire give 0 and 0, which is TASK_TYPE_SS.
		if (2 == trType) {
			trType = frType;
		}
		
		// The remaining case, trType 1 with frType 0, falls through to TASK_TYPE_CS.
		if (trType == 0 && frType == 0) {
			return TASK_TYPE_SS;
		} else if (trType == 0 && 1 == frType) {
			return TASK_TYPE_SC;
		} else if (1 == frType) {
			return TASK_TYPE_CC;
		} else {
			return TASK_TYPE_CS;
		}
	}
	
	/**
	 * 生成任务的循环规则
	 * 
	 * @param values JSONObject中数据
	 */
	private void buildLoopContent(Map<String, Object> values) {

		// Both params must be present, or nothing is added and the fields keep their values. A
		// weekly rule is stored as an int, using AppUtils.formatStringToInt when parseInt fails.
		// Month and year are stored as strings, and daily adds no key.
		if (triggerList.get(0).getParams("LOOP_TYPE") != null && triggerList.get(0).getParams("LOOP_CONTENT") != null) {
			loopType = (Integer) triggerList.get(0).getParams("LOOP_TYPE");
			loopContent = (String) triggerList.get(0).getParams("LOOP_CONTENT");

			if (2 == loopType) {
				try {
					values.put("week", Integer.parseInt(loopContent));					
				} catch (Exception e) {
					values.put("week", AppUtils.formatStringToInt(loopContent));
				}				
			} else if (3 == loopType) {
				values.put("month", loopContent);
			} else if (4 == loopType) {
				values.put("year", loopContent);
			} else if (1 == loopType) {
				// 每天
				loopContent = new String();
			}
		}
	}
	
	/**
	 * 生成任务是否循环标志
	 * 
	 * @return 第一个触发器的循环标志
	 */
	private int buildIsLoop() {
		// This has a side effect on the isLoop field. A first trigger that is not a TriggerEntity
		// throws ClassCastException.
		isLoop = ((TriggerEntity) triggerList.get(0)).isLoop;
		return isLoop;
	}
	
}
