/*
 * Plain serializable holder for a user's id, display name and icon URL. Each setter only assigns
 * its public field, which callers can also read or write directly.
 */
package com.allenex.memoplus.entity.data;

import java.io.Serializable;

/**
 * A weibo/renren user picked as receiver or followed account.
 */
public class UserDataEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String userId;
	public String name;
	public String userIcon;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String name) {
		this.name = name;
	}

	public void setIconUrl(String userIcon) {
		this.userIcon = userIcon;
	}
}
