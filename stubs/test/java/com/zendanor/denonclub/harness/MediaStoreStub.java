// Stand-in for Android's MediaProvider (the media store, authority "media"), which the host
// (Robolectric) lacks. A SQLite-backed content provider serving the URIs the app queries and
// writes: audio media, artists, albums, genres and their members, an artist's albums, playlists
// and their members, and album art. As on a device, the caller's selection goes into the SQL
// verbatim inside parentheses, WHERE (<uri condition>) AND (<selection>), so the app's
// "1) GROUP BY (artist_id" selections group as they do on a device.

package com.zendanor.denonclub.harness;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

/**
 * The media store's tables: audio (one row per song, with its artist and album ids), album_art
 * (album id to image file), genres with genres_map, playlists with playlists_map. Artists and
 * albums are views computed from audio; genre and playlist members are views joined with audio,
 * so member queries return the song's columns too. Genre members' _id is the song's _id (as on
 * the platform); playlist members' _id is the member row's own id, and audio_id the song's.
 * Artists and albums get their ids from their names: the first song of a new artist or album name
 * gets the next free id (1, 2, ...).
 */
public class MediaStoreStub extends ContentProvider {

	private static final int AUDIO_MEDIA = 1;
	private static final int AUDIO_MEDIA_ID = 2;
	private static final int AUDIO_MEDIA_ID_ALBUMART = 3;
	private static final int ARTISTS = 4;
	private static final int ARTISTS_ID = 5;
	private static final int ARTISTS_ID_ALBUMS = 6;
	private static final int ALBUMS = 7;
	private static final int ALBUMS_ID = 8;
	private static final int GENRES = 9;
	private static final int GENRES_ID = 10;
	private static final int GENRES_ID_MEMBERS = 11;
	private static final int PLAYLISTS = 12;
	private static final int PLAYLISTS_ID = 13;
	private static final int PLAYLISTS_ID_MEMBERS = 14;
	private static final int PLAYLISTS_ID_MEMBERS_ID = 15;
	private static final int ALBUMART = 16;
	private static final int ALBUMART_ID = 17;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/audio/media", AUDIO_MEDIA);
		MATCHER.addURI("media", "external/audio/media/#", AUDIO_MEDIA_ID);
		MATCHER.addURI("media", "external/audio/media/#/albumart", AUDIO_MEDIA_ID_ALBUMART);
		MATCHER.addURI("media", "external/audio/artists", ARTISTS);
		MATCHER.addURI("media", "external/audio/artists/#", ARTISTS_ID);
		MATCHER.addURI("media", "external/audio/artists/#/albums", ARTISTS_ID_ALBUMS);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
		MATCHER.addURI("media", "external/audio/albums/#", ALBUMS_ID);
		MATCHER.addURI("media", "external/audio/genres", GENRES);
		MATCHER.addURI("media", "external/audio/genres/#", GENRES_ID);
		MATCHER.addURI("media", "external/audio/genres/#/members", GENRES_ID_MEMBERS);
		MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "external/audio/playlists/#", PLAYLISTS_ID);
		MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLISTS_ID_MEMBERS);
		MATCHER.addURI("media", "external/audio/playlists/#/members/#", PLAYLISTS_ID_MEMBERS_ID);
		MATCHER.addURI("media", "external/audio/albumart", ALBUMART);
		MATCHER.addURI("media", "external/audio/albumart/#", ALBUMART_ID);
	}

	/** The song columns besides _id, which the member views carry over from audio. */
	private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, date_added, "
			+ "date_modified, title, title_key, duration, artist_id, artist, artist_key, album_id, "
			+ "album, album_key, track, year, is_music";

	private static final String[] SCHEMA = {
		"CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, "
			+ "_size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER, title TEXT, "
			+ "title_key TEXT, duration INTEGER, artist_id INTEGER, artist TEXT, artist_key TEXT, "
			+ "album_id INTEGER, album TEXT, album_key TEXT, track INTEGER, year INTEGER, "
			+ "is_music INTEGER DEFAULT 1)",
		"CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
		"CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)",
		"CREATE TABLE genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER NOT NULL, "
			+ "genre_id INTEGER NOT NULL)",
		"CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, name TEXT NOT NULL, "
			+ "date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER NOT NULL, "
			+ "playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)",
		"CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
			+ "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
			+ "FROM audio WHERE is_music = 1 GROUP BY artist_id",
		"CREATE VIEW albums AS SELECT audio.album_id AS _id, audio.album_id AS album_id, album, album_key, "
			+ "MIN(year) AS minyear, MAX(year) AS maxyear, artist, artist_id, artist_key, "
			+ "COUNT(*) AS numsongs, album_art._data AS album_art "
			+ "FROM audio LEFT OUTER JOIN album_art ON audio.album_id = album_art.album_id "
			+ "WHERE is_music = 1 GROUP BY audio.album_id",
		"CREATE VIEW genre_members AS SELECT audio._id AS _id, audio._id AS audio_id, genre_id, "
			+ AUDIO_COLUMNS + " FROM genres_map JOIN audio ON audio._id = genres_map.audio_id",
		"CREATE VIEW playlist_members AS SELECT playlists_map._id AS _id, audio_id, playlist_id, play_order, "
			+ AUDIO_COLUMNS + " FROM playlists_map JOIN audio ON audio._id = playlists_map.audio_id",
	};

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// No name: the store lives in memory, so each provider (each test) starts with an empty library.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Where a URI reads or writes: the table or view, its own condition with arguments, the default order. */
	private static class Target {
		final String table;
		final String where;
		final String[] args;
		final String defaultSort;

		Target(String table, String where, String[] args, String defaultSort) {
			this.table = table;
			this.where = where;
			this.args = args;
			this.defaultSort = defaultSort;
		}
	}

	/**
	 * Queries read the views; writes go to the tables beneath them. With no sort order given,
	 * artists come in artist_key order and albums in album id order (the order the platform's
	 * grouped views give), playlist members in play order.
	 */
	private static Target target(Uri uri, boolean write) {
		List<String> seg = uri.getPathSegments();
		switch (MATCHER.match(uri)) {
		case AUDIO_MEDIA:
			return new Target("audio", null, null, null);
		case AUDIO_MEDIA_ID:
			return new Target("audio", "_id = ?", new String[] { seg.get(3) }, null);
		case ALBUMART:
			if (write) return new Target("album_art", null, null, null);
			break;
		case ALBUMART_ID:
			return new Target("album_art", "album_id = ?", new String[] { seg.get(3) }, null);
		case GENRES:
			return new Target("genres", null, null, null);
		case GENRES_ID:
			return new Target("genres", "_id = ?", new String[] { seg.get(3) }, null);
		case GENRES_ID_MEMBERS:
			return new Target(write ? "genres_map" : "genre_members", "genre_id = ?", new String[] { seg.get(3) }, null);
		case PLAYLISTS:
			return new Target("playlists", null, null, null);
		case PLAYLISTS_ID:
			return new Target("playlists", "_id = ?", new String[] { seg.get(3) }, null);
		case PLAYLISTS_ID_MEMBERS:
			return new Target(write ? "playlists_map" : "playlist_members", "playlist_id = ?",
					new String[] { seg.get(3) }, "play_order, _id");
		case PLAYLISTS_ID_MEMBERS_ID:
			return new Target(write ? "playlists_map" : "playlist_members", "playlist_id = ? AND _id = ?",
					new String[] { seg.get(3), seg.get(5) }, null);
		case ARTISTS:
			if (!write) return new Target("artists", null, null, "artist_key");
			break;
		case ARTISTS_ID:
			if (!write) return new Target("artists", "_id = ?", new String[] { seg.get(3) }, null);
			break;
		case ARTISTS_ID_ALBUMS:
			if (!write) return new Target("albums", "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)",
					new String[] { seg.get(3) }, "_id");
			break;
		case ALBUMS:
			if (!write) return new Target("albums", null, null, "_id");
			break;
		case ALBUMS_ID:
			if (!write) return new Target("albums", "_id = ?", new String[] { seg.get(3) }, null);
			break;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** "(uri condition) AND (selection)", either part left out when absent; null when both are. */
	private static String where(String own, String selection) {
		boolean hasSelection = selection != null && selection.length() > 0;
		if (own == null) {
			return hasSelection ? "(" + selection + ")" : null;
		}
		return hasSelection ? "(" + own + ") AND (" + selection + ")" : "(" + own + ")";
	}

	/** The URI's arguments first, then the caller's, in the order their ? marks appear. */
	private static String[] args(String[] own, String[] selectionArgs) {
		List<String> all = new ArrayList<String>();
		if (own != null) {
			for (String a : own) all.add(a);
		}
		if (selectionArgs != null) {
			for (String a : selectionArgs) all.add(a);
		}
		return all.toArray(new String[all.size()]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri, false);
		StringBuilder sql = new StringBuilder("SELECT ");
		if (projection == null || projection.length == 0) {
			sql.append("*");
		} else {
			for (int i = 0; i < projection.length; i++) {
				if (i > 0) sql.append(", ");
				sql.append(projection[i]);
			}
		}
		sql.append(" FROM ").append(t.table);
		String where = where(t.where, selection);
		if (where != null) sql.append(" WHERE ").append(where);
		String sort = (sortOrder == null || sortOrder.length() == 0) ? t.defaultSort : sortOrder;
		if (sort != null) sql.append(" ORDER BY ").append(sort);
		Cursor c = helper.getReadableDatabase().rawQuery(sql.toString(), args(t.args, selectionArgs));
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return new CrossProcessCursor(c);
	}

	/**
	 * The cursor as an app gets it from the platform's media store, across processes: the
	 * platform's AbstractCursor finds a column by name ignoring case (an app asking for "_ID" gets
	 * "_id"), where a local SQLiteCursor's lookup is case-sensitive.
	 */
	private static class CrossProcessCursor extends CursorWrapper {
		CrossProcessCursor(Cursor c) {
			super(c);
		}

		@Override
		public int getColumnIndex(String columnName) {
			String[] names = getColumnNames();
			for (int i = 0; i < names.length; i++) {
				if (names[i].equalsIgnoreCase(columnName)) return i;
			}
			return -1;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName) {
			int i = getColumnIndex(columnName);
			if (i < 0) throw new IllegalArgumentException("column '" + columnName + "' does not exist");
			return i;
		}
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the platform's media store, which returns a MIME type
		// for the URIs it serves.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Uri result;
		// In a transaction, so that a new artist or album id is looked up and taken in one step.
		db.beginTransaction();
		try {
			result = insertRow(db, uri, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				if (insertRow(db, uri, v) != null) count++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Inserts one row. A song gets its file name, size, keys and its artist and album ids here;
	 * a member row gets its genre or playlist id from the URI.
	 */
	private Uri insertRow(SQLiteDatabase db, Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		Target t = target(uri, true);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		long now = System.currentTimeMillis() / 1000;
		if (match == AUDIO_MEDIA) {
			File file = new File(v.getAsString(MediaStore.MediaColumns.DATA));
			String name = file.getName();
			if (!v.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			if (!v.containsKey(MediaStore.MediaColumns.SIZE)) v.put(MediaStore.MediaColumns.SIZE, file.length());
			if (!v.containsKey(MediaStore.MediaColumns.MIME_TYPE)) v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			if (!v.containsKey(MediaStore.MediaColumns.TITLE)) {
				int dot = name.lastIndexOf('.');
				v.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
			}
			if (v.getAsString(MediaStore.Audio.Media.ARTIST) == null) v.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
			if (v.getAsString(MediaStore.Audio.Media.ALBUM) == null) {
				File dir = file.getParentFile();
				v.put(MediaStore.Audio.Media.ALBUM, dir != null ? dir.getName() : MediaStore.UNKNOWN_STRING);
			}
			v.put(MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.keyFor(v.getAsString(MediaStore.MediaColumns.TITLE)));
			String artistKey = MediaStore.Audio.keyFor(v.getAsString(MediaStore.Audio.Media.ARTIST));
			String albumKey = MediaStore.Audio.keyFor(v.getAsString(MediaStore.Audio.Media.ALBUM));
			v.put(MediaStore.Audio.Media.ARTIST_KEY, artistKey);
			v.put(MediaStore.Audio.Media.ALBUM_KEY, albumKey);
			v.put(MediaStore.Audio.Media.ARTIST_ID, idFor(db, "artist_id", "artist_key", artistKey));
			v.put(MediaStore.Audio.Media.ALBUM_ID, idFor(db, "album_id", "album_key", albumKey));
			if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) v.put(MediaStore.MediaColumns.DATE_ADDED, now);
			if (!v.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) v.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
		} else if (match == PLAYLISTS) {
			if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) v.put(MediaStore.MediaColumns.DATE_ADDED, now);
			if (!v.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) v.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
		} else if (match == GENRES_ID_MEMBERS) {
			v.put(MediaStore.Audio.Genres.Members.GENRE_ID, Long.parseLong(t.args[0]));
		} else if (match == PLAYLISTS_ID_MEMBERS) {
			v.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, Long.parseLong(t.args[0]));
		} else if (match != GENRES && match != ALBUMART) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		if (match == ALBUMART) {
			// One art file per album: a new one replaces the old. The URI names the album.
			if (db.insertWithOnConflict(t.table, null, v, SQLiteDatabase.CONFLICT_REPLACE) < 0) return null;
			return ContentUris.withAppendedId(uri, v.getAsLong("album_id"));
		}
		long rowId = db.insert(t.table, null, v);
		return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	/** The id already used for this artist or album key, or the next free one. */
	private static long idFor(SQLiteDatabase db, String idColumn, String keyColumn, String key) {
		Cursor c = db.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + keyColumn + " = ? LIMIT 1", new String[] { key });
		try {
			if (c.moveToFirst()) return c.getLong(0);
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Deletes by the URI and the selection. A deleted playlist takes its members with it, and a
	 * deleted song leaves the genres and playlists it was in.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri, true);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			count = db.delete(t.table, where(t.where, selection), args(t.args, selectionArgs));
			if (t.table.equals("playlists")) {
				db.execSQL("DELETE FROM playlists_map WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
			} else if (t.table.equals("audio")) {
				db.execSQL("DELETE FROM playlists_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
				db.execSQL("DELETE FROM genres_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri, true);
		// Values are written as given, so a changed artist or album keeps its old ids and keys
		// here; the platform's media store works them out again on update.
		int count = helper.getWritableDatabase().update(t.table, values, where(t.where, selection), args(t.args, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Album art: content://media/external/audio/albumart/<album id>, or a song's
	 * .../media/<song id>/albumart (here the art of the song's album). FileNotFoundException
	 * when the library has no art file for it.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String sql;
		int match = MATCHER.match(uri);
		if (match == ALBUMART_ID) {
			sql = "SELECT _data FROM album_art WHERE album_id = ?";
		} else if (match == AUDIO_MEDIA_ID_ALBUMART) {
			sql = "SELECT album_art._data FROM audio JOIN album_art ON audio.album_id = album_art.album_id WHERE audio._id = ?";
		} else {
			throw new FileNotFoundException("No file for " + uri);
		}
		String path = null;
		Cursor c = helper.getReadableDatabase().rawQuery(sql, new String[] { uri.getPathSegments().get(3) });
		try {
			if (c.moveToFirst()) path = c.getString(0);
		} finally {
			c.close();
		}
		// Art comes only from a file given through setAlbumArt; the platform's media store also
		// extracts art embedded in the song's file when none is stored.
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException("No album art for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Adds a song to the library as the media scanner would, and puts it in the genre (created
	 * when new; none when genre is null). Returns the song's _id.
	 */
	public static long addSong(Context ctx, String path, String title, String artist, String album,
			String genre, int track, long durationMs) {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, path);
		v.put(MediaStore.MediaColumns.TITLE, title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.TRACK, track);
		v.put(MediaStore.Audio.Media.DURATION, durationMs);
		v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		long id = ContentUris.parseId(cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
		if (genre != null) {
			long genreId;
			Cursor c = cr.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Genres._ID },
					MediaStore.Audio.Genres.NAME + " = ?", new String[] { genre }, null);
			try {
				if (c.moveToFirst()) {
					genreId = c.getLong(0);
				} else {
					ContentValues g = new ContentValues();
					g.put(MediaStore.Audio.Genres.NAME, genre);
					genreId = ContentUris.parseId(cr.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, g));
				}
			} finally {
				c.close();
			}
			ContentValues m = new ContentValues();
			m.put(MediaStore.Audio.Genres.Members.AUDIO_ID, id);
			cr.insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), m);
		}
		return id;
	}

	/** The album id the store gave the song's album. */
	public static long albumIdOf(Context ctx, long songId) {
		Cursor c = ctx.getContentResolver().query(
				ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId),
				new String[] { MediaStore.Audio.Media.ALBUM_ID }, null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/** Gives the album its art: an image file, served at content://media/external/audio/albumart/<albumId>. */
	public static void setAlbumArt(Context ctx, long albumId, File image) {
		ContentValues v = new ContentValues();
		v.put("album_id", albumId);
		v.put(MediaStore.MediaColumns.DATA, image.getAbsolutePath());
		ctx.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), v);
	}
}
