package com.zendanor.denonclub.radio;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import android.util.Log;

/**
 * Sorts station URLs: playlist files versus streams, and whether a URL serves a stream type the
 * player can take.
 */
public final class PlaylistCleaner {

	private static final String TAG = "PlaylistCleaner";
	private static final int TIMEOUT = 15000;

	// markers of a playable stream (mp3, aac, ogg) or of a playlist (pls, m3u)
	private static final String[] STREAM_MARKERS = { "mpeg", "mp3", "aac", "ogg" };
	private static final String[] PLAYLIST_MARKERS = { "pls", "mpegurl", "m3u" };

	private PlaylistCleaner() {
	}

	/**
	 * True when the URL names a .pls, .m3u or .m3u8 file. Looks at the URL text only, so it is
	 * safe on the UI thread.
	 */
	public static boolean isThisAPlaylist(String url) {
		return Utils.isPlaylist(url);
	}

	/**
	 * Requests the URL and checks its Content-Type for an mp3, aac or ogg stream or a pls/m3u
	 * playlist. Without a Content-Type the URL itself is checked for those markers. A failed
	 * request gives false.
	 */
	public static boolean checkMimeType(String url) {
		String contentType;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// This sends the request. Only the Content-Type decides the result; the status code is
			// not looked at.
			conn.getResponseCode();
			contentType = conn.getContentType();
			// Disconnecting here means a stream body, which may never end, is not read.
			conn.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "Mime type check failed: " + e);
			return false;
		}
		Log.i(TAG, "Content-Type: " + contentType);
		if (contentType == null) {
			return hasMarker(url.toLowerCase(Locale.US), STREAM_MARKERS) || isThisAPlaylist(url);
		}
		contentType = contentType.toLowerCase(Locale.US);
		return hasMarker(contentType, STREAM_MARKERS) || hasMarker(contentType, PLAYLIST_MARKERS);
	}

	private static boolean hasMarker(String text, String[] markers) {
		for (String marker : markers) {
			if (text.contains(marker)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The part of the URL that starts at "http", or the whole URL when it holds no "http". Used to
	 * show an unsupported starting URL in error messages.
	 */
	public static String startHttpString(String url) {
		if (url == null) {
			return "null";
		}
		int start = url.indexOf("http");
		if (start >= 0) {
			return url.substring(start);
		}
		return url;
	}
}
