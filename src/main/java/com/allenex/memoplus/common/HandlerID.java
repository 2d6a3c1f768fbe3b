/*
 * Integer codes tagging handler messages: 0 for REG, 1 for LOGIN.
 */
package com.allenex.memoplus.common;

/**
 * 消息分类标定
 */
public  class HandlerID {

	public static final int REG = 0; 
    public static final int LOGIN = 1;

}
