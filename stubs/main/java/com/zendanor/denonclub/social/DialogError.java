package com.zendanor.denonclub.social;

/**
 * Stand-in for the Facebook Android SDK's DialogError: a dialog that could not be shown.
 */
public class DialogError extends Throwable {

	/**
	 * This stub takes only a message, while the SDK's DialogError also carries an error code and
	 * the failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
