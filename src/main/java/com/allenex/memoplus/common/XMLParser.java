package com.allenex.memoplus.common;

import org.xml.sax.helpers.DefaultHandler;

/** 
 * [Description] : xml文件解析
 */

public class XMLParser extends DefaultHandler {

}
