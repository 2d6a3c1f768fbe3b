package com.allenex.memoplus.entity.data;

/**
 * A postponed SMS (sms temp row). id is the task id, addrs the JSON {"addrs":[..]}, castId the
 * alarm request code.
 */
public class SmsEntity {
	private int id;
	private String addrs;
	private String body;
	private int castId;
	private long time;
	private String taskName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAddrs() {
		return addrs;
	}

	public void setAddrs(String addrs) {
		this.addrs = addrs;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getCastId() {
		return castId;
	}

	public void setCastId(int castId) {
		this.castId = castId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
}
