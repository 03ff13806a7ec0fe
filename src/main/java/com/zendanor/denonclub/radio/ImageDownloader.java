package com.zendanor.denonclub.radio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Fetches one image over HTTP and decodes it. Blocks, so it is called from worker threads.
 */
public class ImageDownloader {

	private static final String TAG = "ImageDownloader";
	private static final int TIMEOUT = 15000;

	/**
	 * GETs the URL and decodes the body as a bitmap. Any failure (bad URL, non-200 reply,
	 * network error, undecodable data, out of memory) gives null.
	 */
	public static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Anything but 200 gives null, including a redirect that HttpURLConnection did not
			// follow.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Error " + conn.getResponseCode() + " while retrieving bitmap from " + url);
				return null;
			}
			// The whole body is read first, so a slow connection cannot cut the decode short.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					bytes.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			// decodeByteArray gives null for data it cannot decode, and that null is returned as
			// is.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.w(TAG, "Error while retrieving bitmap from " + url + ": " + e);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "Out of memory while decoding bitmap from " + url);
		} finally {
			// This runs on every path, including the early return on a non-200 reply.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
