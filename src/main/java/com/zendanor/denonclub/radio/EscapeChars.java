package com.zendanor.denonclub.radio;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Escapes text for use as one value in a URL query string.
 */
public final class EscapeChars {

	private EscapeChars() {
	}

	/**
	 * Form-encodes a query value as UTF-8: spaces become '+', and everything outside
	 * [A-Za-z0-9.*_-] is percent-encoded.
	 */
	public static String forURL(String aURLFragment) {
		try {
			return URLEncoder.encode(aURLFragment, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException("UTF-8 not supported", e);
		}
	}
}
