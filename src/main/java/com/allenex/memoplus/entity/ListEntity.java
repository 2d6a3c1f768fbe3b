package com.allenex.memoplus.entity;

import java.util.ArrayList;

/**
 * A parsed list of entities with the list tag's "type" attribute.
 */
public class ListEntity<T> extends ArrayList<T> implements MemoPlusEntity {
	private static final long serialVersionUID = 1L;
	private String type;

	public void setType(String type) {
		this.type = type;
	}
}
