/*
 * Checked MemoPlusException subtype that only passes its message string upward.
 */
package com.allenex.memoplus.error;

public class MemoPlusError extends MemoPlusException {

	private static final long serialVersionUID = 1L;

	public MemoPlusError(String errmsg) {
		super(errmsg);
	}
}
