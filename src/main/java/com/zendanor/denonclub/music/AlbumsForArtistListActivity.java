/*
 * Shows the albums that one artist has in the external media store, with an "All Songs" row first
 * and an internet-radio search row last, inside a tab group. onCreate reads the artist id and name
 * from the intent extras, queries that artist's albums into m_cursor, and attaches AlbumAdapter,
 * which reads m_cursor row by row as the list draws. onListItemClick maps the same row layout to
 * the next screen: a song list for one album, all songs of the artist, or a radio search handed to
 * Home. The now-playing bar views are static fields filled in onCreate and refreshed on every
 * onStart.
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
import android.provider.Settings;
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

import com.zendanor.denonclub.GoogleAnalytics;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.EscapeChars;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;
import com.zendanor.denonclub.tabs.TabGroupActivity;

public class AlbumsForArtistListActivity extends ListActivity {
	Context mcontext;
	int m_list_count; // count of how many things are in list
	Cursor m_cursor; // cursor to hold query results for Albums
	Cursor m_albums_cursor;
	Cursor m_music_cursor;
	MusicImageLoader musicimageloader;
	int m_duration_column;
	int m_title_column;
	String selectedartist;
	int selectedartistid;
	int m_artist_key;
	int m_artist_index;
	int m_album_index;
	int m_artist_id_column;
	String m_album_id;
	int m_album_columnr;
	int m_album_id_column;
	int m_numberofsongs_id_column;
	int m_album_id_index;
	protected static final String TAG = "AlbumsForArtistList";

	/**
	 * Static, so they hold the views of the instance whose onCreate ran last; updateNPbar writes
	 * to whichever views these point to.
	 */
	static ImageView image;
	static TextView track;
	static TextView artist;
	static Button nowplayingbutton;

	/**
	 * Static scroll position shared by every instance: saved in onPause, restored in onStart,
	 * reset to 0 on back.
	 */
	static int listlocation = 0;

	String oldstation_id = null;
	int oldsong_id = -1;

	/********* NOWPLAYINGBAR STUFF *********/
	Nowplayingbar npbar = new Nowplayingbar();
	/**
	 * Fills the now-playing bar from Nowplayingbar's artist, track and cover; the views must
	 * already be assigned in onCreate, or this throws.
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
		// Hands this activity to Nowplayingbar before the bar's text and cover are refreshed just
		// below.
		Nowplayingbar.SetNPbar(this);
		updateNPbar();


		/*** NPBAR ***/
		final RelativeLayout songs_coverbar = (RelativeLayout) findViewById(R.id.thesongscoverbar);
		songs_coverbar.setVisibility(View.GONE);

		TextView navigation = (TextView)findViewById(R.id.navigation);
		navigation.setText(selectedartist);
		// Restores the first visible row saved by onPause, so returning from a child screen keeps
		// the scroll place.
		getListView().setSelection(listlocation);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back resets the shared position, so the next artist's list opens at the top.
		listlocation = 0;
	}

	@Override
	public boolean onSearchRequested() {
	    // Search is handled by the tab group parent; returning true reports the request as
	    // handled.
	    getParent().onSearchRequested();
	    return true;
	}





	@Override
	protected void onPause() {
		super.onPause();
		// Saved here so that onStart can scroll back to this row after a child activity returns.
		listlocation = getListView().getFirstVisiblePosition();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listplaceholder);
		mcontext = this;

		// *********************** THEME STUFF *************************
		ImageView actionbar = (ImageView) findViewById(R.id.image);

		// Picks the action bar background by matching app_name against three build names; if none
		// match, the layout's own background stays.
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

		int artist_id;
		Bundle extras = getIntent().getExtras();
		// The extras must be present: getExtras() with no extras would give null and this line
		// would throw.
		artist_id = extras.getInt("artistid");

		selectedartist = extras.getString("artistname");
		selectedartistid = artist_id;

		//query for album list
		String[] album_projection = new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.NUMBER_OF_SONGS};

		// Content URI listing the albums of this artist id on external storage.
		Uri albums_for_artists_uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artist_id);
		m_cursor = managedQuery(albums_for_artists_uri,album_projection,null, null, null);

		// Album count; the adapter shows two more rows than this.
		m_list_count = m_cursor.getCount(); //how many albums

		// The adapter reads the column indexes set just below only when rows are drawn, which
		// happens after onCreate returns.
		setListAdapter(new AlbumAdapter(getApplicationContext()));
		getListView().setCacheColorHint(Color.TRANSPARENT);

		m_album_columnr  = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
		m_album_id_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
		m_numberofsongs_id_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS);


		Log.d(TAG, "here is some info");
		Log.d(TAG, Integer.toString(m_list_count));

	}


	/**************************END ON-CREATE **********************************/

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Row layout for n albums: 0 is "All Songs", 1..n are albums, n+1 is the radio search.
		// With 3 albums, row 2 opens cursor row 1 and row 4 starts the search.
		if (position > 0 && position < m_list_count+1) {
			// getItem takes a cursor position, so the "All Songs" offset is removed; it returns
			// the album _ID as a string, parsed here to an int.
			String item = (String) getListAdapter().getItem(position-1);
			int albumid = Integer.parseInt(item);

			// getItem already moved the cursor to this position; this keeps the album name read
			// tied to the same row.
			m_cursor.moveToPosition(position-1);
			String selectedalbum = m_cursor.getString(m_album_columnr);

			Intent display_songs_intent = new Intent(getParent(), SongsForAlbumListActivity.class);
			display_songs_intent.putExtra("albumid", albumid);
			display_songs_intent.putExtra("selectedartist", selectedartist);
			display_songs_intent.putExtra("selectedalbum", selectedalbum);
			((TabGroupActivity) getParent()).startChildActivity("SongsForAlbumListActivity", display_songs_intent);	
		}

		else if (position == m_list_count+1){
		// Logs the radio-search selection as an analytics event before the search starts.
		GoogleAnalytics.trackEventForAction(getParent(), GoogleAnalytics.musicMenuSelected(),GoogleAnalytics.radioSearchMusicReferral());
		// Device ANDROID_ID, sent as the serial parameter of the search request.
		String unique_id =
				Settings.Secure.getString(this.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		String query = selectedartist.toString();
		                // The artist name is escaped for use as a URL query value.
		                String fixed_query = EscapeChars.forURL(query);
        String searchURL = "http://opml.radiotime.com/Search.ashx?formats=mp3,aac&query=" + fixed_query + "&partnerId=YOUR_PARTNER_ID&serial=" + unique_id + "&render=json";
		// Home receives the finished request string under "radiosearchtext" and runs the search.
		Intent setTabIntent = new Intent(getParent(), Home.class);
		setTabIntent.putExtra("radiosearchtext",searchURL);
		startActivityForResult(setTabIntent, 0);
		}


		else {
			// Reached only for row 0, since the two branches above cover rows 1 to n+1; it opens
			// every song of the artist.
			Intent display_songs_intent = new Intent(getParent(), SongsForArtistListActivity.class);
			display_songs_intent.putExtra("selectedartist", selectedartist);
			display_songs_intent.putExtra("selectedartistid", selectedartistid);
			((TabGroupActivity) getParent()).startChildActivity("SongsForArtistListActivity", display_songs_intent);	
		}

	}


	/**************************** Class for holding the List of Albums  *********************************/
	public class AlbumAdapter extends BaseAdapter {

		private Context m_context;
		public AlbumAdapter(Context c) {  
			m_context = c;
		}  

		/**
		 * With 3 albums the list has 5 rows, matching the mapping in onListItemClick.
		 */
		public int getCount() {return m_list_count+2;}  // albums plus "All Songs" and the radio search row

		public Object getItem(int position) {  // album id at the given cursor position
			// Positions here are cursor rows, not list rows; callers subtract the "All Songs"
			// offset first.
			m_cursor.moveToPosition(position);
			return m_cursor.getString(m_album_id_column);
		}    

		public long getItemId(int position) {return position;} // get position

		class ViewHolder {
			TextView title;
			TextView subtitle;
			ImageView image;
			ImageView tuneinicon;
		}

		/**
		 * Builds one row, recycling convertView; each visibility and text is reset on every call,
		 * since a recycled view may keep a special row's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder;

			// A fresh row is inflated once and its child views are cached in a ViewHolder on the
			// tag.
			if (v==null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.musiclistitem, null);

				holder = new ViewHolder();
				holder.title = (TextView) v.findViewById(R.id.firstLine);
				holder.subtitle =(TextView) v.findViewById(R.id.secondLine);
				holder.image = (ImageView) v.findViewById(R.id.musicmainicon);
				holder.tuneinicon = (ImageView) v.findViewById(R.id.tuneinicon);

				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			v.setBackgroundResource(R.drawable.list_selector);
			String album           = "";      //create some empty placeholders
			int numberofsongs     = 0;             
			int album_id          = -1;
			boolean getcover       = true;           //whether or not to show cover

			// The TuneIn icon is hidden by default and shown again only for the radio search row.
			holder.tuneinicon.setVisibility(View.GONE);
			if (position==0) {//ALL SONGS
				album           = getString(R.string.all_songs);
				numberofsongs     = 0;
				holder.image.setVisibility(View.GONE);
				holder.subtitle.setVisibility(View.GONE);
				getcover    = false;
			}
			else if (position==m_list_count+1){ //SEARCH INTERNET RADIO 
				album           = getString(R.string.search_internet_radio);
				numberofsongs     = 0;
				holder.image.setVisibility(View.GONE);
				holder.tuneinicon.setVisibility(View.VISIBLE);
				holder.tuneinicon.setImageResource(R.drawable.tunein_icon_white40x43);
				holder.subtitle.setVisibility(View.GONE);
				getcover    = false;
			}
			else {

				// List row 1 is cursor row 0, and so on.
				int index = position - 1; //offset by one because of "All Songs" choice

				holder.image.setVisibility(View.VISIBLE); 
				holder.tuneinicon.setVisibility(View.GONE);
				holder.title.setVisibility(View.VISIBLE);
				holder.subtitle.setVisibility(View.VISIBLE);

				// If the cursor read fails, the title is blank; album_id keeps -1 if the failure
				// comes before it is read, and then no cover is loaded.
				try {
					m_cursor.moveToPosition(index);
					album = m_cursor.getString(m_album_columnr);
					album_id = m_cursor.getInt(m_album_id_column);
					numberofsongs = m_cursor.getInt(m_numberofsongs_id_column);

				} catch (Exception e) {
					album = "";
					Log.d(TAG, "No artist");
				}
			}

			if(holder.title!=null){
				holder.title.setText(album);
			}

			if(holder.subtitle!=null){

				// Subtitle by count: 0 gives empty text, 1 gives "1 song", 12 gives "12 songs".
				if (numberofsongs == 0)
					holder.subtitle.setText("");
				else if (numberofsongs == 1)
					holder.subtitle.setText(Integer.toString(numberofsongs)+ " " + getString(R.string.song));
				else if (numberofsongs > 1)
					holder.subtitle.setText(Integer.toString(numberofsongs)+ " " + getString(R.string.songs));
			}

			// Skipped for both special rows and for album rows whose id was never read.
			if (getcover && album_id != -1) {

				try {
					// Artwork is looked up by album id alone; -1L is passed as the song id.
					Bitmap bm = MusicImageLoader.getArtwork(m_context, -1L, album_id, false);

					holder.image.setVisibility(View.VISIBLE);
					holder.image.setTag(bm);
					holder.image.setImageBitmap(bm);

					// A null bitmap means no artwork was found, so the missing-cover drawable is
					// shown.
					if(bm == null){
						try{
							holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);}
						catch(Exception e){
							Log.i("AlbumsForArtistList", "Failed to retrieve Unknown Cover.");
							holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
						}
					}
				}catch(Exception e){
					Log.e("AlbumsForArtistList", "Problem getting music coverart.");
					holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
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
			// "radio" (any case) opens the radio player; any other value, or none, opens the music
			// player.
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
	class searchbutton_clicker implements View.OnClickListener {

		public void onClick(View v) {
			// Same forwarding to the tab group parent as onSearchRequested.
			getParent().onSearchRequested();
		}  
	}	  


} //END MAIN
