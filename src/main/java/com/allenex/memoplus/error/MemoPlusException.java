/*
 * Checked exception base for the app, whose message goes straight to Exception.
 */
package com.allenex.memoplus.error;

public class MemoPlusException extends Exception {

	private static final long serialVersionUID = 1L;

	public MemoPlusException(String errmsg) {
		super(errmsg);
	}
}
