/*
 * Three public string fields, id, apn and type, tagged MemoPlusEntity.
 */
package com.allenex.memoplus.entity;

/** 
 * [Description] : APN实体类
 */
public class ApnEntity implements MemoPlusEntity {
	public String id;
	public String apn;
	public String type;
}
