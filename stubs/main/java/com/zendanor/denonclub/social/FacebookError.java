package com.zendanor.denonclub.social;

/**
 * Stand-in for the Facebook Android SDK's FacebookError: an error reported by the service.
 */
public class FacebookError extends RuntimeException {

	/**
	 * This stub takes only a message, while the SDK's FacebookError can also carry an error type
	 * and an error code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
