/*
 * Lists the albums that contain songs of one genre, with an "All Songs" row first, inside a tab
 * group. onCreate reads the genre id and name from the intent, queries the genre's member songs
 * grouped to one row per album into m_artists_cursor, and attaches ArtistAdapter, which draws each
 * album with its artist and cover. onListItemClick opens either the chosen album's songs or every
 * song of the genre. The now-playing bar views are static fields set in onCreate and refreshed in
 * onStart, and the list scroll place is kept in a static field across visits.
 */
package com.zendanor.denonclub.music;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;
import com.zendanor.denonclub.tabs.TabGroupActivity;

public class AlbumsForGenreActivity extends ListActivity {
	Context mcontext;
	int m_list_count; // count of how many things are in list
	Cursor m_cursor;
	Cursor m_artists_cursor;
	Cursor m_album_cursor;
	MusicImageLoader musicimageloader;
	/**
	 * Genre id kept as a string, since it is used both as a URI path segment and as an extra for
	 * the genre song list.
	 */
	String m_parent_genre_id;
	String selectedgenre;
	int m_album_column;
	int m_album_id_column;
	int m_artist_column;
	int m_artist_id_column;
	int number_of_artists;
	protected static final String TAG = "AlbumsForGenre";

	static ImageView image;
	static TextView track;
	static TextView artist;
	static Button nowplayingbutton;

	/**
	 * Static scroll position: saved in onPause, restored in onStart, reset to 0 on back; shared by
	 * every instance.
	 */
	static int listlocation = 0;

	String oldstation_id = null;
	int oldsong_id = -1;

	/********* NOWPLAYINGBAR STUFF *********/
	Nowplayingbar npbar = new Nowplayingbar();
	/**
	 * Refreshes the static bar views from Nowplayingbar; they must have been assigned in onCreate
	 * first.
	 */
	public void updateNPbar() {
		artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));
		Log.i(TAG, "UpdatedBar");
	}


	@Override
	public void onStart() {
		super.onStart();
		Home.checkforexit();
		// Hands this activity to Nowplayingbar before the bar is refreshed.
		Nowplayingbar.SetNPbar(this);
		updateNPbar();


		/*** NPBAR ***/
		final RelativeLayout songs_coverbar = (RelativeLayout) findViewById(R.id.thesongscoverbar);
		songs_coverbar.setVisibility(View.GONE);

		TextView navigation = (TextView)findViewById(R.id.navigation);
		navigation.setText(selectedgenre);
		// Returns the list to the row saved by onPause.
		getListView().setSelection(listlocation);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back clears the saved position, so the next genre opens at the top.
		listlocation = 0;
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Stored so onStart can scroll back here when a child screen returns.
		listlocation = getListView().getFirstVisiblePosition();
	}

	@Override
	public boolean onSearchRequested() {
	    // Forwards search to the tab group parent and reports it handled.
	    getParent().onSearchRequested();
	    return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listplaceholder);
		mcontext = this;

		// *********************** THEME STUFF *************************
		ImageView actionbar = (ImageView) findViewById(R.id.image);

		// Chooses the action bar background from the app's build name; no match leaves the layout
		// default.
		if(getString(R.string.app_name).equals(getString(R.string.audio))){
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);}
		else if(getString(R.string.app_name).equals(getString(R.string.travel))){
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);}
		else if(getString(R.string.app_name).equals(getString(R.string.club))){
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);}

		//******************** NOW PLAYING BAR STUFF ******************
		image = (ImageView) findViewById(R.id.nowplayingbar_cover);
		artist = (TextView) findViewById(R.id.nowplaying_artist);
		track = (TextView) findViewById(R.id.nowplaying_track);
		nowplayingbutton = (Button) findViewById(R.id.gotoplayer_button);

		Button gotoplayer = (Button) findViewById(R.id.gotoplayer_button);
		gotoplayer.setOnClickListener(new gotoplayer_clicker());

		// Attach the click listener
		ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
		search_button.setOnClickListener(new searchbutton_clicker());


		int m_parent_genre_id_int;
		Bundle extras = getIntent().getExtras();
		// Extras must be present, or this line throws.
		m_parent_genre_id_int = extras.getInt("genreid");
		m_parent_genre_id = Integer.toString(m_parent_genre_id_int);
		selectedgenre = extras.getString("selectedgenre");

		//query for album list
		//build correct content uri and project     
		Uri genre_content_uri = Uri.withAppendedPath(Uri.withAppendedPath(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,m_parent_genre_id),"members");
		genre_content_uri.toString();
		//make the query
		String[] artist_projection = new String[] {MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID};

		try{
			// The provider wraps the selection in parentheses, so this text becomes WHERE (1)
			// GROUP BY (album_id), giving one row per album, sorted by album name
			// case-insensitively.
			m_artists_cursor = managedQuery(genre_content_uri, artist_projection, "1) GROUP BY ("+MediaStore.Audio.Media.ALBUM_ID,null,MediaStore.Audio.Media.ALBUM+" COLLATE NOCASE ASC");
			//get our indices  
			m_album_column  = m_artists_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
			m_album_id_column = m_artists_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
			m_artist_column = m_artists_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		}
		catch(Exception e){if (m_artists_cursor != null) m_artists_cursor.getColumnNames(); m_artists_cursor = null; Log.d(TAG, "bad query");}

		// With 4 albums the adapter shows 5 rows; a failed query gives a list with only "All
		// Songs".
		m_list_count = (m_artists_cursor == null) ? 0 : m_artists_cursor.getCount(); //how many albums, none after a bad query

		setListAdapter(new ArtistAdapter(getApplicationContext()));
		getListView().setCacheColorHint(Color.TRANSPARENT);

	}


	/**************************END ON-CREATE **********************************/

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Row 0 is "All Songs"; any higher row is cursor row position-1.
		if (position > 0) {
			// getItem returns the album id string at that cursor row, parsed to an int below.
			String item = (String) getListAdapter().getItem(position-1);

			m_artists_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);

			// The album name and artist are read from the same cursor row as the id, and sent with
			// it to the album song list.
			m_artists_cursor.moveToPosition(position-1);
			String selectedalbum = m_artists_cursor.getString(m_album_column);
			String selectedartist = m_artists_cursor.getString(m_artist_column);

			int albumid = Integer.parseInt(item);
			Intent display_album_intent = new Intent(getParent(), SongsForAlbumListActivity.class);
			display_album_intent.putExtra("albumid", albumid);
			display_album_intent.putExtra("selectedartist", selectedartist);
			display_album_intent.putExtra("selectedalbum", selectedalbum);
			((TabGroupActivity) getParent()).startChildActivity("SongsForAlbumListActivity", display_album_intent);	
		}

		else {
			// Passes the genre id as a string and the genre name, so the song list can build the
			// same members query.
			Intent display_songs_intent = new Intent(getParent(), SongsForGenreListActivity.class);
			display_songs_intent.putExtra("genreid", m_parent_genre_id);
			display_songs_intent.putExtra("selectedgenre", selectedgenre);
			((TabGroupActivity) getParent()).startChildActivity("SongsForGenreListActivity", display_songs_intent);	
		}

	}



	/**************************** Class for holding the List of Albums in the Genre  *********************************/
	public class ArtistAdapter extends BaseAdapter {


		private Context m_context;
		public ArtistAdapter(Context c) {  
			m_context = c;
		}  

		/**
		 * One row per album plus the leading "All Songs" row.
		 */
		public int getCount() {return m_list_count+1;}  // albums plus "All Songs"

		public Object getItem(int position) {  // album id at the given cursor position
			// Position is a cursor row; onListItemClick passes position-1.
			m_artists_cursor.moveToPosition(position);
			return m_artists_cursor.getString(m_album_id_column);
		}    

		public long getItemId(int position) {return position;} // get position

		class ViewHolder {
			TextView title;
			TextView subtitle;
			ImageView image;
		}

		/**
		 * Builds one row from a recycled or new view; visibility is reset on each call because a
		 * recycled view may come from the "All Songs" row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder;

			if (v==null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.musiclistitem, null);

				holder = new ViewHolder();
				holder.title = (TextView) v.findViewById(R.id.firstLine);
				holder.subtitle =(TextView) v.findViewById(R.id.secondLine);
				holder.image = (ImageView) v.findViewById(R.id.musicmainicon);

				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			// The selector background is set on every call, for new and recycled rows alike.
			v.setBackgroundResource(R.drawable.list_selector);

			String artist          = "";      //create some empty placeholders
			String album           = "";             
			int album_id          = -1;
			boolean getcover       = true;           //whether or not to show cover


			// The "All Songs" row hides the cover and subtitle and loads no artwork.
			if (position==0) {//ALL SONGS
				getcover    = false;
				album           = getString(R.string.all_songs);
				holder.image.setVisibility(View.GONE);
				holder.subtitle.setVisibility(View.GONE);
			}


			else {

				// List row 1 maps to cursor row 0.
				int index = position - 1; //offset by one because of "All Songs" choice

				holder.image.setVisibility(View.VISIBLE); 
				holder.title.setVisibility(View.VISIBLE);
				holder.subtitle.setVisibility(View.VISIBLE);

				// On a failed read the subtitle shows the unknown-artist string; values read
				// before the failure are kept.
				try {
					m_artists_cursor.moveToPosition(index);
					album = m_artists_cursor.getString(m_album_column);
					artist = m_artists_cursor.getString(m_artist_column); 
					album_id = m_artists_cursor.getInt(m_album_id_column);
				} catch (Exception e) {
					artist = getString(R.string.unknown_artist);
					Log.d(TAG, "No artist");
				}
			}

			if(holder.title!=null){
				holder.title.setText(album);
			}

			if(holder.subtitle!=null){
				holder.subtitle.setText(artist);
			}

			if (getcover && album_id != -2) {

				try {
					// Artwork is looked up by album id, with -1L as the song id.
					Bitmap bm = MusicImageLoader.getArtwork(m_context, -1L, album_id, false);

					holder.image.setVisibility(View.VISIBLE);
					holder.image.setTag(bm);
					holder.image.setImageBitmap(bm);

					// A null bitmap means no artwork was found, so the missing-cover drawable is
					// used.
					if(bm == null){
						holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
					}
				}catch(Exception e){
					// On a failure the cover view is found again from the row and set to the
					// missing-cover drawable.
					ImageView imageview = (ImageView)v.findViewById(R.id.musicmainicon);
					imageview.setImageResource(R.drawable.nowplaying_album_missing_cover);
				}
			}

			return v;  

		} //end getView method


	}








	/******************************************************************************************************
	 *********************OnClickListener for the NowPlayingButton Subclass **********************
	 ******************************************************************************************************/
	class gotoplayer_clicker implements View.OnClickListener {

		public void onClick(View v) {
			// "radio" (any case) goes to the radio player; any other value, or none, goes to the
			// music player.
			String nplocation = Nowplayingbar.getNPLocation();
			if(nplocation!=null){												
				if(nplocation.equalsIgnoreCase("radio")) {
					Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
					startActivityForResult(radio_play_screen_intent, 0);
				}
				else{
					Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
					startActivityForResult(music_play_screen_intent, 0);
				}
			}
			else{
				Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
				startActivityForResult(music_play_screen_intent, 0);
			}

		}  
	}	



	/******************************************************************************************************
	 *********************OnClickListener for the SearchButton Subclass **********************
	 ******************************************************************************************************/
	class searchbutton_clicker implements View.OnClickListener {

		public void onClick(View v) {
			// Same forwarding to the parent as onSearchRequested.
			getParent().onSearchRequested();
		}  
	}	  


} //END MAIN
