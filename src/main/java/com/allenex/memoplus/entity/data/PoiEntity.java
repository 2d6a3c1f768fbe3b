/*
 * Serializable place record with local and server ids, integer longitudeE6 and latitudeE6
 * coordinates, a name and an address.
 */
package com.allenex.memoplus.entity.data;

import java.io.Serializable;

/**
 * 这个类是地点（POI）的实体类，用来保存地点信息
 * 
 */
public class PoiEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public int serverId;
	public int longitudeE6;
	public int latitudeE6;
	public String name;
	public String address;
}
