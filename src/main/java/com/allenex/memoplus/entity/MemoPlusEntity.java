package com.allenex.memoplus.entity;

/** 
 * [Description] : 模型实体，标志接口
 */
public interface MemoPlusEntity {

}
