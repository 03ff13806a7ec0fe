package com.zendanor.denonclub.radio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.util.Log;

/**
 * Network helpers for radio stream URLs: redirect tracing, playlist (.pls/.m3u) download and
 * parsing, and a reachability ping. All of them block, so they run on worker threads.
 */
public class Utils {

	private static final String TAG = "RadioUtils";
	private static final int TIMEOUT = 15000;
	private static final int MAX_REDIRECTS = 10;

	/**
	 * The stream URLs of the last playlist downloaded, in file order. Each downloadPlaylist call
	 * empties it first, so a failed download leaves it empty.
	 */
	public static List<String> playlistUrls = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Follows HTTP redirects (Location headers, across http and https) from the given URL and
	 * returns the URL that finally answers without a redirect, or null when the trace fails.
	 */
	public static String followRedirects(String url) {
		String current = url;
		try {
			// i runs 0..10, so at most 11 requests and 10 followed redirects.
			for (int i = 0; i <= MAX_REDIRECTS; i++) {
				HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
				// Redirects are followed by hand because HttpURLConnection does not follow one
				// that switches between http and https.
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				// Only the status and headers are read; the body (often the stream itself) is not.
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				// A 3xx without Location is taken as the final answer.
				if (code >= 300 && code < 400 && location != null) {
					current = new URL(new URL(current), location).toString();
					Log.i(TAG, "Redirected to " + current);
				} else {
					return current;
				}
			}
			Log.e(TAG, "Too many redirects for " + url);
		} catch (Exception e) {
			Log.e(TAG, "Redirect trace failed: " + e);
		}
		return null;
	}

	/**
	 * True when the URL names a playlist file (.pls, .m3u or .m3u8), judged by its path alone.
	 */
	public static boolean isPlaylist(String url) {
		if (url == null) {
			return false;
		}
		String path = url.toLowerCase(Locale.US);
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		return path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8");
	}

	/**
	 * Downloads the playlist at url into the cache directory, parses it as PLS or M3U and puts
	 * the stream URLs it lists into playlistUrls.
	 */
	public void downloadPlaylist(String url, Context context) throws IOException {
		// One download at a time, because every call shares playlistUrls and the same cache file.
		synchronized (Utils.class) {
			playlistUrls.clear();
			Log.d(TAG, "downloading playlist " + url);

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// The file has a fixed name and is overwritten by each download.
			File downloadedFile = new File(context.getCacheDir(), "playlist_data");
			try {
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(downloadedFile);
				try {
					byte[] buf = new byte[16384];
					int numread;
					while ((numread = in.read(buf)) != -1) {
						out.write(buf, 0, numread);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}

			PlaylistParser parser;
			if (isPlsFile(url, downloadedFile)) {
				parser = new PlsParser(downloadedFile);
			} else {
				parser = new M3uParser(downloadedFile);
			}
			playlistUrls.addAll(parser.getUrls());
			Log.i(TAG, "Playlist entries: " + playlistUrls.size());
		}
	}

	/**
	 * PLS by extension; for other names, by a "[playlist]" header line in the content. Anything
	 * else is read as M3U.
	 */
	private static boolean isPlsFile(String url, File file) throws IOException {
		String path = url.toLowerCase(Locale.US);
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		if (path.endsWith(".pls")) {
			return true;
		}
		if (path.endsWith(".m3u") || path.endsWith(".m3u8")) {
			return false;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replace("\uFEFF", "").trim();
				// Only the first non-blank line decides. "[playlist]" means PLS, and an empty file
				// is read as M3U with no entries.
				if (line.length() > 0) {
					return line.equalsIgnoreCase("[playlist]");
				}
			}
		} finally {
			reader.close();
		}
		return false;
	}

	/**
	 * Sends one request to the URL and logs whether it answered.
	 */
	public static void pingUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status code counts as an answer; only an exception counts as failure.
			int code = conn.getResponseCode();
			conn.disconnect();
			Log.i(TAG, "Ping " + url + " answered " + code);
		} catch (Exception e) {
			Log.e(TAG, "Ping " + url + " failed: " + e);
		}
	}
}
