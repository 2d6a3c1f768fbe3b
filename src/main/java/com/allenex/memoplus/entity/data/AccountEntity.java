package com.allenex.memoplus.entity.data;

import java.io.Serializable;

/**
 * A bound OAuth account: channelId is the platform type, uid the account name.
 */
public class AccountEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public int channelId;
	public String uid;

	public void setId(int id) {
		this.id = id;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
