/*
 * MemoPlusException subtype that only passes its message upward, so callers can catch it apart
 * from other MemoPlusExceptions.
 */
package com.allenex.memoplus.error;

public class MemoPlusXMLParseException extends MemoPlusException {

	private static final long serialVersionUID = 1L;

	public MemoPlusXMLParseException(String errmsg) {
		super(errmsg);
	}

}
