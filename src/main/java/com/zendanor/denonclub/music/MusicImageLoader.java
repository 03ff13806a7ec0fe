package com.zendanor.denonclub.music;

import java.io.FileDescriptor;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zendanor.denonclub.R;

/**
 * Cover art from the media store: the album's art by album id, or the song's own art when no
 * album id is given (album id below 0). Static only; it is called from list adapters, tasks and
 * receivers alike.
 */
public class MusicImageLoader {

	/**
	 * Album art is found at this base with the album id appended, for example .../albumart/7.
	 */
	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	/**
	 * The same as the four-argument form with allowdefault true: the missing-cover image is
	 * returned when no art is found.
	 */
	public static Bitmap getArtwork(Context context, long song_id, long album_id) {
		return getArtwork(context, song_id, album_id, true);
	}

	/**
	 * Returns the album's art (album_id >= 0) or the song's art (album_id < 0). When none is found
	 * it returns null, or the missing-cover image if allowdefault is true.
	 */
	public static Bitmap getArtwork(Context context, long song_id, long album_id, boolean allowdefault) {
		Uri uri;
		// Album id 0 is a real album; only negative ids look up the song.
		if (album_id < 0) {
			uri = Uri.parse("content://media/external/audio/media/" + song_id + "/albumart");
		} else {
			uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		}

		Bitmap bm = getArtworkFromUri(context, uri);
		if (bm == null && allowdefault) {
			// The default image is decoded again on every call that needs it.
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.nowplaying_album_missing_cover);
		}
		return bm;
	}

	/**
	 * Opens the art entry through the content resolver and decodes it, as the list adapters'
	 * getAlbumart does; null if none is found or any exception occurs.
	 */
	private static Bitmap getArtworkFromUri(Context context, Uri uri) {
		Bitmap bm = null;
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");

			if (pfd != null) {
				FileDescriptor fd = pfd.getFileDescriptor();
				bm = BitmapFactory.decodeFileDescriptor(fd);
				pfd.close();
			}
		} catch (Exception e) {
		}
		// Any failure (no entry, no permission, an undecodable image) ends in null.
		return bm;
	}
}
