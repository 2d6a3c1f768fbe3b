/*
 * Contract for building one MemoPlusEntity subtype from an XmlPullParser, reporting failures
 * through two checked exception types.
 */
package com.allenex.memoplus.entity;

import com.allenex.memoplus.error.MemoPlusError;
import com.allenex.memoplus.error.MemoPlusXMLParseException;

import org.xmlpull.v1.XmlPullParser;

/** 
 * [Description] : 解析接口
 */
public interface Parser<T extends MemoPlusEntity> { //模型实体之一
	public T parse(XmlPullParser parser) throws MemoPlusError,
			MemoPlusXMLParseException;
}
