/*
 * Plain holder filled through its setters; the getters read back only url and desc. Each field
 * stays null until its setter runs, and nothing else is computed here.
 */
package com.allenex.memoplus.entity;

/**
 * A released version: download url, version number and name, description.
 */
public class VersionEntity {
	private String url;
	private String version_no;
	private String version;
	private String desc;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion_no(String version_no) {
		this.version_no = version_no;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
