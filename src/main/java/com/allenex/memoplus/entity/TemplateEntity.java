/*
 * Mutable record of a task template that pairs a trigger Entity with a fire Entity, along with
 * their server ids, display text, time window, repeat settings and counters. Every setter is a
 * plain assignment without checks, and the public fields can also be written directly. Two pairs
 * of setters share a field, so either name in a pair has the same effect.
 */
package com.allenex.memoplus.entity;

import com.allenex.memoplus.entity.base.Entity;

public class TemplateEntity {

	/**
	 * Starts at -1, like fcId, while tcId and the other ints start at 0.
	 */
	public int id = -1;

	public int tcId;
	public int fcId = -1;
	/**
	 * Held as the abstract base type, so any Trigger or Fire subclass can be stored here.
	 */
	public Entity triggerEntity;
	public String trid;
	public String frid;
	public String title;
	public String dispTitle;
	public String dispContent;
	public Entity fireEntity;
	public String tag;
	/**
	 * Times are kept as strings; nothing here parses or checks their format.
	 */
	public String startTime;//开始时间
	public String endTime;//时间结束
	public String summary;
	/**
	 * This count and fireCount default to 1 instead of 0 when not set.
	 */
	public int triggerCount = 1;//可触发次数
	public int fireCount = 1;//执行次数
	public String triggerContent;
	public String fireContent;
	public int weekday;//触发周几
	public int isLoop;//是否循环
	public int inputType;//输入类型
	public int status;//任务状态
	public String lable;
	public int timeZone;
	public int hot;
	public int sequence;
	public int taskType;
	public int isNew;
	public String name;
	public int type;
	public String year;
	public String month;
	public String week;

	/**
	 * Writes the same isLoop field as setIsLoop below.
	 */
	public void setLoop(int isLoop) {
		this.isLoop = isLoop;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}
	
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	public void setTcId(int tcId) {
		this.tcId = tcId;
	}

	public void setFcId(int fcId) {
		this.fcId = fcId;
	}

	public void setTriggerEntity(Entity triggerEntity) {
		this.triggerEntity = triggerEntity;
	}

	public void setTrid(String trid) {
		this.trid = trid;
	}
	
	public void setFrid(String frid) {
		this.frid = frid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDispTitle(String dispTitle) {
		this.dispTitle = dispTitle;
	}

	public void setDispContent(String dispContent) {
		this.dispContent = dispContent;
	}

	public void setFireEntity(Entity fireEntity) {
		this.fireEntity = fireEntity;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setTriggerContent(String triggerContent) {
		this.triggerContent = triggerContent;
	}

	public void setFireContent(String fireContent) {
		this.fireContent = fireContent;
	}
	
	/**
	 * Same effect as setWeekday; both write weekday.
	 */
	public void setWeekDay(int weekday) {
		this.weekday = weekday;
	}
	
	public void setIsLoop(int isLoop) {
		this.isLoop = isLoop;
	}
	
	public void setWeekday(int weekday) {
		this.weekday = weekday;
	}
	
	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The parameter spelled starTime is stored in startTime.
	 */
	public void setStartTime(String starTime) {
		this.startTime = starTime;
	}
	
	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	public void setYear(String year) {
		this.year = year;
	}
	
	public void setMonth(String month) {
		this.month = month;
	}
	
	public void setWeek(String week) {
		this.week = week;
	}
	
	public void setHot(int hot) {
		this.hot = hot;
	}
	
	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}
}
