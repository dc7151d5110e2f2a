/*
 * Checked exception that keeps a cause in its own field and reports "Failed to Encrypt: " plus
 * that cause's message, or nothing after the colon when the cause is null.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions;

public class XteaEncryptionException extends Exception {
	Throwable mCause;

	public XteaEncryptionException (Throwable cause) {
		mCause = cause;
	}

	@Override
	public String getMessage() {

		return String.format("%s: %s", "Failed to Encrypt", mCause != null?mCause.getMessage():"");
	}


}
