package com.allenex.memoplus.entity.data;

import java.io.Serializable;

/**
 * A TV entry: type 1 anime, 2 TV series, 3 show; status 10 means delete.
 */
public class TvEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String desc;
	public int type;
	public int status;
	public int sequence;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * The name, used as the spinner label.
	 */
	@Override
	public String toString() {
		return name;
	}
}
