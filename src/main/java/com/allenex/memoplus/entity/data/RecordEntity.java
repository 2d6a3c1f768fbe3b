/*
 * Serializable record with packet and task names, a path, a second count, two ids and a field s
 * that starts at 1.
 */
package com.allenex.memoplus.entity.data;

import java.io.Serializable;

public class RecordEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	public int s=1;
	public String packetName;
	public String taskName;
	public String path;
	public int second;
	public int castId;
	public int nofityId;
}
