/*
 * Serializable record of one content item whose public fields can be set directly or through
 * setters that assign without any checks.
 */
package com.allenex.memoplus.entity;

import java.io.Serializable;

/** 
 * [Description] : 所有内容
 */
public class ContentEntity implements Serializable {

	/**
	 * Fixed version id, so serialized instances stay readable after compatible edits; changing it
	 * makes older streams fail to load.
	 */
	private static final long serialVersionUID = -4813202571760657058L;
	public int id;
	public String trid;
	public String edit_time;
	public String subject;
	public String display;
	public int lang;
	public String content;
	public int status;
	public int tcid;

	public void setId(int id) {
		this.id = id;
	}

	public void setTrid(String trid) {
		this.trid = trid;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setEdit_time(String edit_time) {
		this.edit_time = edit_time;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public void setLang(int lang) {
		this.lang = lang;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTcid(int tcid) {
		this.tcid = tcid;
	}
}
