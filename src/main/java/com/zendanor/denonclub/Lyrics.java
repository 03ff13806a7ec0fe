package com.zendanor.denonclub;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the lyrics lookup service (R.string.lyrics_lookup_url) whether it has lyrics for a song,
 * and gives the address of the page that shows them.
 */
public class Lyrics {

	private static final String TAG = "Lyrics";

	/**
	 * The reply's lyrics text when the service has none.
	 */
	private static final String NOT_FOUND = "Not found";

	/**
	 * Returns the URL of the lyrics page for artist and song, or "error" when the service has no
	 * lyrics or cannot be asked. It makes a network request, so it must run off the UI thread. The
	 * song may be null or empty.
	 */
	public static String gotolyricsString(String artist, String song) {
		String result = "error";
		// A null artist is not replaced; encoding it throws, and the method then returns "error".
		if (song == null) {
			song = "";
		}
		try {
			// Both values are URL-encoded as UTF-8, so "AC/DC" becomes "AC%2FDC" and a space
			// becomes "+".
			String url = DenonMobile.getContext().getString(R.string.lyrics_lookup_url)
					+ "?func=getSong&artist=" + URLEncoder.encode(artist, "UTF-8")
					+ "&song=" + URLEncoder.encode(song, "UTF-8")
					+ "&fmt=xml";
			Log.i(TAG, "Lyrics lookup: " + url);

			HttpGet httpget = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			// Set the timeout in milliseconds for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// A reply without a body leaves the result at "error".
			if (entity != null) {
				InputStream instream = entity.getContent();
				String lyrics = null;
				String page = null;
				try {
					// <LyricsResult><artist/><song/><lyrics>text or Not found</lyrics><url>page</url></LyricsResult>
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(instream, "UTF-8");
					int event = parser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT) {
						if (event == XmlPullParser.START_TAG) {
							if (parser.getName().equals("lyrics")) {
								// If an element appears more than once, the last one read is kept.
								lyrics = parser.nextText();
							} else if (parser.getName().equals("url")) {
								page = parser.nextText();
							}
						}
						event = parser.next();
					}
				} finally {
					// The stream is closed even when parsing throws; the exception is then caught
					// below and the result stays "error".
					instream.close();
				}

				// Both values are trimmed, so " Not found " still means no lyrics, and an empty
				// page address means none as well.
				if (lyrics != null && !lyrics.trim().equals(NOT_FOUND) && page != null && page.trim().length() > 0) {
					result = page.trim();
				} else {
					Log.i(TAG, "No lyrics for " + artist + " - " + song);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Lyrics lookup failed: " + e);
		}
		return result;
	}
}
