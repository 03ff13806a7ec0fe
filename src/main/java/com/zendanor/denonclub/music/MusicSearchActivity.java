/*
 * Shows a MediaStore search as one list with three sections: artists whose name matches, albums
 * whose title matches, and songs whose title matches. Each section starts with a header row.
 * onCreate stores the query text in the shared search_string and calls runSearch. runSearch opens
 * the three cursors, stores their counts and installs ArtistAdapter. The adapter maps list
 * positions to cursor rows, and onListItemClick uses the same mapping to open an artist's albums,
 * open an album's songs, or show a queue menu for a song. Now-playing bar views are kept in static
 * fields and refreshed through Nowplayingbar.
 */
package com.zendanor.denonclub.music;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendanor.denonclub.GoogleAnalytics;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.TabGroupActivity;

import java.io.FileDescriptor;

/**
 * A list screen that lives inside a TabGroupActivity parent. Dialogs, child screens and search
 * requests go through getParent().
 */
public class MusicSearchActivity extends ListActivity {
	/**
	 * The order matters: the index of the chosen entry is passed straight to
	 * PlaylistManagement.queue_control, so entry 0 is "Play Now" and entry 4 is "Cancel".
	 */
	final CharSequence[] items = { "Play Now", "Play Next", "Add to Queue", "Replace Queue", "Cancel" };
	/**
	 * Title of the song row last resolved by ArtistAdapter.getItem, used as the queue dialog
	 * title.
	 */
	String selected_song;
	/**
	 * MediaStore _ID of the song last resolved by getItem, kept as a string and parsed when a
	 * queue action runs.
	 */
	String m_song_id;
	/**
	 * Row counts of the three result cursors, without header rows. m_list_count is their sum, and
	 * the adapter adds three header rows to it.
	 */
	int m_artists_list_count;
	int m_albums_list_count;
	int m_songs_list_count;
	int m_list_count;

	/**
	 * Managed cursors from runSearch. Adapter positions index into them after the header offsets
	 * are taken off.
	 */
	Cursor m_artists_cursor;
	Cursor m_albums_cursor;
	Cursor m_songs_cursor;

	/**
	 * Temporary cursor opened for each artist row to find one album id for its artwork. It is
	 * closed after reading.
	 */
	Cursor m_album_cursor;
	/**
	 * Column indexes cached by getView's album branch. onListItemClick reads m_album_index and
	 * m_artist_index from them, so an album row must have been drawn before it is clicked.
	 */
	int m_artist_index;
	int m_album_index;
	int m_album_id_index;
	// currently playing info
	static TextView track;
	/**
	 * Static views of the now-playing bar, assigned in onCreate. They hold the views of the most
	 * recently created instance.
	 */
	static TextView artist;
	static ImageView image;
	/**
	 * Play screen opened when the queue dialog reports a "play" action.
	 */
	Intent play_screen_intent;

	protected static final String TAG = "ArtistList";
	/**
	 * First visible list position, saved on pause and reset to 0 on back.
	 */
	static int listlocation = 0;

	/**
	 * One-element array passed as the selectionArgs of all three queries. Because it is static,
	 * the last query text is shared across instances.
	 */
	static String[] search_string = { "" };
	/**
	 * Set on every list click.
	 */
	static boolean skipback;

	Context mcontext;
	MusicImageLoader musicimageloader;

	String oldstation_id = null;
	int oldsong_id = -1;
	String lastBroadcastReceived = null;

	Nowplayingbar npbar = new Nowplayingbar();

	/**
	 * Fills the static bar views from Nowplayingbar. It needs onCreate to have assigned them and
	 * mcontext to be set.
	 */
	public void updateNPbar() {
		artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));
		Log.i(TAG, "UpdatedBar");
	}

	/**
	 * Registers this screen with Nowplayingbar so the bar can be refreshed, then hides the cover
	 * bar, which has no use on a search list.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Nowplayingbar.SetNPbar(this);
		updateNPbar();
		RelativeLayout coverbar = (RelativeLayout) findViewById(R.id.thesongscoverbar);
		coverbar.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.navigation);
		tv.setText(" Music Search");
		
		GoogleAnalytics.trackScreenChange(getApplicationContext(), GoogleAnalytics.musicSearchScreen());
		
		int NumListEntries = getListView().getCount();

	}

	/**
	 * A restart means the user is returning after the screen was stopped, for example from a
	 * player or child screen. The search screen closes itself instead of showing stale results.
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		finish();

	}

	/**
	 * Leaving the screen clears the saved scroll position so the next list starts at the top.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		listlocation = 0;
	}

	/**
	 * Saves the first visible row so the scroll position is kept in listlocation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		listlocation = getListView().getFirstVisiblePosition();

	}

	
	/**
	 * Forwards the search key to the tab parent, which owns the search UI. Returning true marks
	 * the request as handled.
	 */
	@Override
    public boolean onSearchRequested() {
        getParent().onSearchRequested();
        return true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listplaceholder);
		mcontext = this;

		// actionbar background
		ImageView ab = (ImageView) findViewById(R.id.image);
		// Chooses the action bar background by comparing the app_name string resource. Any other
		// name keeps the layout default.
		if (this.getString(R.string.app_name).equals("Audio")) {
			ab.setBackgroundResource(R.drawable.actionbar_background_mm);
		} else if (this.getString(R.string.app_name).equals("Travel")) {
			ab.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
		} else if (this.getString(R.string.app_name).equals("Club")) {
			ab.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
		}
		// Binds the static now-playing views that updateNPbar writes to.
		image = (ImageView) findViewById(R.id.nowplayingbar_cover);
		artist = (TextView) findViewById(R.id.nowplaying_artist);
		track = (TextView) findViewById(R.id.nowplaying_track);
		Button gotoplayer = (Button) findViewById(R.id.gotoplayer_button);
		gotoplayer.setOnClickListener(new gotoplayer_clicker());
		ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
		search_button.setOnClickListener(new searchbutton_clicker());

		

	    Intent callingIntent = getIntent();
	    Bundle extras = callingIntent.getExtras();
	    // The text is used as given. Without % wildcards, the LIKE clauses match only whole names
	    // or titles equal to it.
	    search_string[0]  = extras.getString("searchtext");
		

		// Runs the queries right away, so the list is filled by the time onStart runs.
		runSearch();

		
	}

	/**
	 * Builds the dialog with the parent's context because this activity is embedded in a tab
	 * group.
	 */
	public void displaySearchBox()

	{
		AlertDialog.Builder builder2 = new AlertDialog.Builder(getParent());
		final EditText input = new EditText(getParent());
		builder2.setMessage("Enter Search Text").setView(input).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String value = input.getText().toString();
						// Wraps the entered text in % so each LIKE query matches it anywhere in
						// the name. For example, "love" becomes "%love%".
						search_string[0] = "%" + value + "%";

						runSearch();

					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						return;
					}
				});
		builder2.show();
	}

	/**
	 * Exceptions are swallowed in two steps. If a query throws, its cursor keeps its old value. If
	 * any cursor is null, getCount throws in the second block and the previous adapter stays in
	 * place.
	 */
	public void runSearch()

	{		
		final String[] artistcolumn_projection = new String[] { // the columns we need
				Audio.Artists.ARTIST, Audio.Artists.NUMBER_OF_ALBUMS, Audio.Artists.ARTIST_KEY, "_ID" };

		final String[] albumcolumn_projection = new String[] { // the columns we
																// need
				Audio.Albums.ALBUM, Audio.Artists.ARTIST, BaseColumns._ID };

		final String[] songcolumn_projection = new String[] { // the columns we
																// need
				BaseColumns._ID, Media.DATA, OpenableColumns.DISPLAY_NAME, Audio.Media.ARTIST, Audio.Media.TITLE,
				Media.ALBUM_ID };
		try {
			// Artists are left in provider order, while albums and songs are sorted
			// case-insensitively by title. All three use the same search_string argument.
			m_artists_cursor = managedQuery(Audio.Artists.EXTERNAL_CONTENT_URI, artistcolumn_projection, // Which
																									// columns
																									// to
																									// return
					Audio.Artists.ARTIST + " like ?", // WHERE clause
					search_string, // WHERE clause value substitution
					null // Order by
			);
			m_albums_cursor = managedQuery(Audio.Albums.EXTERNAL_CONTENT_URI, albumcolumn_projection, // Which
																										// columns
																										// to
																										// return
					Audio.Albums.ALBUM + " like ?", // WHERE clause
					search_string, // WHERE clause value substitution
					Audio.Albums.ALBUM + " COLLATE NOCASE ASC" // Order by
			);
			m_songs_cursor = managedQuery(Audio.Media.EXTERNAL_CONTENT_URI, songcolumn_projection, // Which
																									// columns
																									// to
																									// return
					Audio.Media.TITLE + " like ?", // WHERE clause
					search_string, // WHERE clause value substitution
					Audio.Media.TITLE + " COLLATE NOCASE ASC" // Order by
			);
		}

		catch (Exception e) {

		}

		try {

			m_artists_list_count = m_artists_cursor.getCount();
			m_albums_list_count = m_albums_cursor.getCount();
			m_songs_list_count = m_songs_cursor.getCount();

			// For example, 2 artists, 3 albums and 4 songs give m_list_count = 9 and an adapter
			// count of 12. Position 0 is a header, 1-2 are artists, 3 is a header, 4-6 are albums,
			// 7 is a header and 8-11 are songs.
			m_list_count = m_artists_list_count + m_albums_list_count + m_songs_list_count;

			// A new adapter is built on each search, so it reads the freshly stored counts and
			// cursors.
			setListAdapter(new ArtistAdapter(getApplicationContext()));

			// A transparent cache color hint lets the list background show through while scrolling.
			getListView().setCacheColorHint(Color.TRANSPARENT);

		} catch (Exception e) {

		}
	}

	/**
	 * Uses the section layout described in runSearch. Header positions (0, A+1 and A+B+2, with A
	 * and B the artist and album counts) match none of the branches, so clicking a header only
	 * records the analytics event.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		skipback = true;
		
		GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.musicMenuSearchResultSelected(), GoogleAnalytics.musicPlayItemSelected());
		
		// Artist rows are positions 1..A. getItem expects the artist index with the header already
		// removed, so position - 1 is passed.
		if ((position > 0) && (position < m_artists_list_count + 1) ) {
			String selectedartist;
			String item = (String) getListAdapter().getItem(position - 1);
			// getItem returns the artist _ID column as a string, and it is parsed here.
			int artist__id = Integer.parseInt(item);
			int music_column_index = m_artists_cursor.getColumnIndexOrThrow(Audio.Artists.ARTIST);
			// Moves to the same row to read the display name sent along to the albums screen.
			m_artists_cursor.moveToPosition(position - 1);
			selectedartist = m_artists_cursor.getString(music_column_index);

			// The child screen is started through the tab group so it stays inside the current
			// tab.
			Intent display_albums_intent = new Intent(getParent(), AlbumsForArtistListActivity.class);
			display_albums_intent.putExtra("artistid", artist__id);
			display_albums_intent.putExtra("artistname", selectedartist);
			((TabGroupActivity) getParent()).startChildActivity("AlbumsForArtistListActivity", display_albums_intent);
		}

		else if ((position > m_artists_list_count + 1) && (position < m_artists_list_count + m_albums_list_count + 2)) {
			// Album rows are positions A+2..A+B+1. The album cursor index is position - A - 2, so
			// with 2 artists, position 4 is album 0.
			String selectedalbum;
			String selectedartist;
			// For album positions getItem takes the raw list position and returns the album _ID.
			String item = (String) getListAdapter().getItem(position);
			m_albums_cursor.moveToPosition(position - m_artists_list_count - 2);
			// These column indexes come from fields cached in getView, not from a lookup here.
			selectedalbum = m_albums_cursor.getString(m_album_index);
			selectedartist = m_albums_cursor.getString(m_artist_index);

			int albumid = Integer.parseInt(item);
			Intent display_songs_intent = new Intent(getParent(), SongsForAlbumListActivity.class);
			display_songs_intent.putExtra("albumid", albumid);
			display_songs_intent.putExtra("selectedartist", selectedartist);
			display_songs_intent.putExtra("selectedalbum", selectedalbum);
			((TabGroupActivity) getParent()).startChildActivity("SongsForAlbumListActivity", display_songs_intent);

		}

		else if ((position > m_artists_list_count + m_albums_list_count + 2) ) {
			// For songs, getItem returns the file path and also sets m_song_id and selected_song,
			// which the dialog below relies on. This call must therefore come before the dialog is
			// built.
			String item = (String) getListAdapter().getItem(position);
			play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);

			Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PLAY");
			play_intent.putExtra("filename", item);
			play_intent.putExtra("songid", m_song_id);

			// The queue menu is shown in the parent's context, titled with the song title getItem
			// just stored.
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(selected_song);

			// The listener's item parameter shadows the outer path: it is the index of the chosen
			// menu entry.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					String queue_action_string;
					int songid = Integer.parseInt(m_song_id);
					long[] list = new long[] { songid };

					// queue_control receives the menu index and the single song id, and returns a
					// string naming the action taken.
					queue_action_string = PlaylistManagement.queue_control(getParent(), item, list);

					// Only the "play" result opens the play screen. The other actions leave this
					// screen in place.
					if (queue_action_string == "play") {
						startActivityForResult(play_screen_intent, 0);
					}

				}
			});

			builder.show();

		}
	}

	/**
	 * Opens the radio player when the now-playing location equals "radio" ignoring case. Otherwise
	 * it opens the music player, including when no location is set.
	 */
	class gotoplayer_clicker implements View.OnClickListener {
		public void onClick(View v) {
			String nplocation = Nowplayingbar.getNPLocation();
			if (nplocation != null) {
				if (nplocation.equalsIgnoreCase("radio")) {
					Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
					startActivityForResult(radio_play_screen_intent, 0);
				}

				else { // else go to music
					Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
					startActivityForResult(music_play_screen_intent, 0);
				}
			} else {
				Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
				startActivityForResult(music_play_screen_intent, 0);
			}
		}
	}

	/**
	 * The search icon asks the tab parent to start a new search, just as the search key does.
	 */
	class searchbutton_clicker implements View.OnClickListener {
		public void onClick(View v) {

			getParent().onSearchRequested();
			
		}
	}

	/**
	 * Serves all three result sections from the shared cursors. Every getItem or getView call
	 * moves the cursor position, so these cursors are not read elsewhere without repositioning.
	 */
	public class ArtistAdapter extends BaseAdapter {
		public ArtistAdapter(Context c) {
			m_context = c;
		}

		public int getCount() {

			// With no matches in any section, the list still shows the three headers, each
			// reporting 0 found.
			return m_list_count + 3;  // one extra row for each section header
		}

		/**
		 * The artist branch uses an index without the header offset (0..A-1). The album and song
		 * branches take raw list positions. Header positions fall through and return null.
		 */
		public Object getItem(int position) {

			String item_name = null;
			

			// Returns the artist _ID column as a string. onListItemClick parses it as an int.
			if (position < m_artists_list_count) {
				int music_column_index = m_artists_cursor.getColumnIndexOrThrow("_ID");
				m_artists_cursor.moveToPosition(position);
				item_name = m_artists_cursor.getString(music_column_index);

			} else if ((position > m_artists_list_count + 1) && (position < m_artists_list_count + m_albums_list_count + 2)) {
				// Album rows use cursor index position - A - 2, and the _ID column is returned.
				int music_column_index = m_albums_cursor.getColumnIndexOrThrow("_ID");
				m_albums_cursor.moveToPosition(position - m_artists_list_count - 2);
				item_name = m_albums_cursor.getString(music_column_index);
			}

			else if (position > m_artists_list_count + m_albums_list_count + 2) {
				// Song rows use cursor index position - A - B - 3. The file path is returned, and
				// as a side effect the song's id and title are stored in the activity fields.
				int music_column_index = m_songs_cursor.getColumnIndexOrThrow(Media.DATA);
				m_songs_cursor.moveToPosition(position - m_artists_list_count - m_albums_list_count - 3);
				item_name = m_songs_cursor.getString(music_column_index);
				int songid_column = m_songs_cursor.getColumnIndexOrThrow(BaseColumns._ID);
				m_song_id = m_songs_cursor.getString(songid_column);

				int songname_column = m_songs_cursor.getColumnIndexOrThrow(Media.TITLE);
				selected_song = m_songs_cursor.getString(songname_column);
			}
			
			
			return item_name;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Header rows are styled small with no icon or subtitle. Any other row first drops its
		 * position by one, then uses the same section tests as getItem but with thresholds one
		 * lower.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the view
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.musiclistitem, null);

				// Creates a ViewHolder and store references
				holder = new ViewHolder();
				holder.titleView = (TextView) v.findViewById(R.id.firstLine);
				holder.subtitleView = (TextView) v.findViewById(R.id.secondLine);
				holder.image = (ImageView) v.findViewById(R.id.musicmainicon);
				holder.rowview = (LinearLayout) v.findViewById(R.id.musiclistlayout);
				v.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the row's views.
				holder = (ViewHolder) v.getTag();
			}

		
			// Every row resets its background because recycled views may have been headers.
			v.setBackgroundResource(R.drawable.list_selector);

			String artist = "";
			
			String artistname = "";

			int album_id = -1;
			String number_of_albums = "";

		
			// The three header positions are 0, A+1 and A+B+2. Each header shows its section's
			// count.
			if (position == 0) {
					
				v.setBackgroundResource(R.drawable.row_header);
				artist = getString(R.string.artists)+" ("+Integer.toString(m_artists_list_count)+" Found)";
				number_of_albums = "";
				holder.image.setVisibility(View.GONE);
				holder.subtitleView.setVisibility(View.GONE);
				holder.titleView.setTextSize(12);
				holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
				holder.rowview.setMinimumHeight(12);
				
			} else if (position == m_artists_list_count+1) {
				
				
				v.setBackgroundResource(R.drawable.row_header);
				artist = getString(R.string.albums)+" ("+Integer.toString(m_albums_list_count)+" Found)";
				number_of_albums = "";
				holder.image.setVisibility(View.GONE);
				holder.subtitleView.setVisibility(View.GONE);
				holder.titleView.setTextSize(12);
				holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
				holder.rowview.setMinimumHeight(12);
				
			} else if (position == m_artists_list_count + m_albums_list_count + 2) {
				
			
				v.setBackgroundResource(R.drawable.row_header);
				artist = getString(R.string.songs)+" ("+Integer.toString(m_songs_list_count)+" Found)";
				number_of_albums = "";
				holder.image.setVisibility(View.GONE);
				holder.subtitleView.setVisibility(View.GONE);
				holder.titleView.setTextSize(12);
				holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
				holder.rowview.setMinimumHeight(12);
				
			} else {
				
				// After this shift, artist rows become 0..A-1, album rows become A+1..A+B, and
				// song rows become A+B+1 onward. Each branch subtracts the rest of its offset.
				position = position-1;
					
				v.setBackgroundResource(R.drawable.list_selector);
				
				holder.image.setVisibility(View.VISIBLE);
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setTextSize(20);
				holder.subtitleView.setVisibility(View.VISIBLE);

				// Artist row. Besides the name and album count, it looks up the artist's albums
				// only to get one album id for the artwork.
				if (position < m_artists_list_count) {

					try {
						int number_of_albums_index = m_artists_cursor
								.getColumnIndexOrThrow(Audio.Artists.NUMBER_OF_ALBUMS);
						int music_column_index = m_artists_cursor.getColumnIndexOrThrow(Audio.Artists.ARTIST);
						int m_artist_id_index = m_artists_cursor.getColumnIndexOrThrow("_ID");
						m_artists_cursor.moveToPosition(position);
						artist = m_artists_cursor.getString(music_column_index);
						number_of_albums = m_artists_cursor.getString(number_of_albums_index);
						int artist_id = m_artists_cursor.getInt(m_artist_id_index);

						String[] projection = new String[] { BaseColumns._ID, Audio.Media.ALBUM, };

						// Uses the per-artist albums URI of the external volume. The first row's
						// _ID is the album whose art is shown.
						m_album_cursor = getContentResolver().query(MediaStore.Audio.Artists.Albums.getContentUri("external", artist_id),
								projection, null, null, null);

						int m_album_id_column = m_album_cursor.getColumnIndexOrThrow(BaseColumns._ID);
						// For an artist with no albums there is no row 0, so getInt throws and the
						// row shows the fallback text instead.
						m_album_cursor.moveToPosition(0);
						album_id = m_album_cursor.getInt(m_album_id_column);
						m_album_cursor.close();

					} catch (Exception e) {
						artist = "Exception - Unknown Artist";
						number_of_albums = "0";
					}
				}

				else if ((position > m_artists_list_count) && (position < m_artists_list_count + m_albums_list_count + 1)) {

					try {
						// Caches the album column indexes in activity fields. onListItemClick
						// reads them later.
						m_artist_index = m_albums_cursor.getColumnIndexOrThrow(Audio.Albums.ARTIST);
						m_album_index = m_albums_cursor.getColumnIndexOrThrow(Audio.Albums.ALBUM);
						m_album_id_index = m_albums_cursor.getColumnIndexOrThrow(Audio.Albums._ID);

						// Shifted position minus A + 1 gives the album cursor index. For example,
						// with 2 artists, list position 4 becomes 3, then album 0.
						m_albums_cursor.moveToPosition(position - (m_artists_list_count + 1));
						artist = m_albums_cursor.getString(m_album_index);
						artistname = m_albums_cursor.getString(m_artist_index);

						number_of_albums = "1";
						album_id = m_albums_cursor.getInt(m_album_id_index);

					} catch (Exception e) {
						artist = "Excpt. - Unknown Album";
						number_of_albums = "1";
					}
				}

				else if ((position > m_artists_list_count + m_albums_list_count)) {
					number_of_albums = "1";

					try {
						int album_id_index = m_songs_cursor.getColumnIndexOrThrow(Media.ALBUM_ID);
						int artist_column_index = m_songs_cursor.getColumnIndexOrThrow(Audio.Media.ARTIST);
						int title_column_index = m_songs_cursor.getColumnIndexOrThrow(Audio.Media.TITLE);
						// Shifted position minus A + B + 2 gives the song cursor index, which is
						// list position - A - B - 3.
						m_songs_cursor.moveToPosition(position - (m_artists_list_count + m_albums_list_count + 2));
						album_id = m_songs_cursor.getInt(album_id_index);
						artist = m_songs_cursor.getString(title_column_index);
						artistname = m_songs_cursor.getString(artist_column_index);

						number_of_albums = "1";
					} catch (Exception e) {
						artist = "Excpt. - Unknown song";
						artistname = "error unknown artist";
					}

				}
			}
			if (holder.titleView != null) {
				holder.titleView.setText(artist);
			}

			// Only artist rows, whose position is below A after the shift, show an album count. A
			// count of 0 or 1 uses the singular string. Album and song rows show the artist name
			// instead.
			if ((holder.subtitleView != null) && (number_of_albums != null)
					&& (!number_of_albums.equalsIgnoreCase("")) && (position < m_artists_list_count)) {
				if (Integer.parseInt(number_of_albums) <= 1) {
					holder.subtitleView.setText(number_of_albums + " " + getString(R.string.album));
				} else if (Integer.parseInt(number_of_albums) > 1) {
					holder.subtitleView.setText(number_of_albums + " " + getString(R.string.albums));
				}
			} else if ((holder.subtitleView != null) && (position > m_artists_list_count)) {
				// Album and song rows, and the album header, fall here because their position is
				// above A. All of them show artistname, which is empty for headers.
				holder.subtitleView.setText(artistname);
			} else if ((holder.subtitleView != null)
					&& (position > m_artists_list_count + m_albums_list_count)) {
				holder.subtitleView.setText(artistname);
			} else if ((holder.subtitleView != null) && (number_of_albums.equalsIgnoreCase(""))) {
				holder.subtitleView.setText("");
			}
			// Header rows keep album_id at -1, so no artwork is loaded for them.
			if (album_id != -1) {

				// Requests the same album's art number_of_albums times. A non-null result sets the
				// image each time, and a count of 0 skips the loop entirely.
				for (int albumlooper = 0; albumlooper < Integer.parseInt(number_of_albums); albumlooper++) {
					try {
						Bitmap artwork = MusicImageLoader.getArtwork(m_context, -1L, album_id, false);

						if (artwork != null) {
							try {
								holder.image.setVisibility(View.VISIBLE);
								holder.image.setTag(artwork);
								holder.image.setImageBitmap(artwork);

							} catch (Exception e) {
							}
						}
						// The default cover is set only when the last attempt returns null. A
						// throwing attempt sets it at once and moves on.
						if ((artwork == null) && (albumlooper + 1 == Integer.parseInt(number_of_albums))) {
							holder.image.setImageResource(R.drawable.album_cover_all_albums);
						}

					} catch (Exception e) {
						holder.image.setImageResource(R.drawable.album_cover_all_albums);
						continue;
					}
				}
			}
			return v;
		}

		/**
		 * Decodes album art directly from the MediaStore albumart URI for the given id. Any
		 * failure, including a missing file, returns null.
		 */
		public Bitmap getAlbumart(Long album_id) {
			Bitmap bm = null;
			try {
				final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

				Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

				ParcelFileDescriptor pfd = m_context.getContentResolver().openFileDescriptor(uri, "r");

				// A null descriptor leaves bm null, so the caller gets null rather than an
				// exception.
				if (pfd != null) {
					FileDescriptor fd = pfd.getFileDescriptor();
					bm = BitmapFactory.decodeFileDescriptor(fd);
				}
			} catch (Exception e) {
			}
			return bm;
		}

		/**
		 * Cached child views of one row, stored in the view's tag so recycled rows skip
		 * findViewById.
		 */
		class ViewHolder {
			TextView titleView;
			TextView subtitleView;
			LinearLayout rowview;

			ImageView image;
		}

		private Context m_context;

	}
}
