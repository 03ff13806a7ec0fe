/*
 * Shows the songs of one media-store genre as a list headed by an "add all songs" row, and offers
 * a dialog of queue actions for one song or for the whole genre. onCreate queries the genre's
 * members sorted by title and keeps the cursor and its count in static fields. The adapter,
 * listofsongs and the click handlers all read and move that one cursor. List row 0 is the header,
 * so list position p maps to cursor row p-1. Rows are filled only after onStart sets
 * stopprocessing to 1, and the scroll position survives pauses in the static listlocation.
 */
package com.zendanor.denonclub.music;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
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
import android.widget.TextView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;

import java.io.InputStream;

public class SongsForGenreListActivity extends ListActivity {
	/**
	 * Genre name from the launching intent, shown in the navigation bar by onStart.
	 */
	String selectedgenre;
	String selectedartist;
	int selectedartistid;
	/**
	 * Static, so the first visible row saved by onPause is shared by every instance; onStart
	 * scrolls back to it and onBackPressed resets it to 0.
	 */
	static int listlocation = 0;
	String genreid;
	long[] list;
	int m_title_column;
	String oldstation_id = null;
	/**
	 * Dialog choices filled in onCreate; the index of the tapped choice (0 play now through 4
	 * cancel) is what queue_control receives.
	 */
	final CharSequence[] items = new CharSequence[5];
	/**
	 * Title and id of the last row read through MusicAdapter.getItem, which sets both as side
	 * effects; onListItemClick reads them afterwards.
	 */
	String selected_song;
	String m_song_id;
	int album_id;
	int m_album_id_column;
	int oldsong_id =-1;
	/**
	 * Gate for MusicAdapter.getView: while 0 the rows are returned unfilled.
	 */
	int stopprocessing = 0;
	Intent play_screen_intent;
	/**
	 * Shared by the static listofsongs and the adapter; every read repositions it, so callers must
	 * move it before reading.
	 */
	static Cursor m_cursor;
	int m_duration_column;
	static int m_list_count;
	static ImageView image;
	static TextView artist;
	static Button nowplayingbutton;
	static TextView track;
	String selectedalbum;
	protected static final String TAG = "SongsForGenreList";
	Context mcontext;
	Nowplayingbar npbar = new Nowplayingbar();

	/**
	 * Copies the now-playing artist, track and cover into views that onCreate cached in static
	 * fields, so it must run after onCreate.
	 */
	public void updateNPbar(){
		artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));
		Log.i("SongsForGenreList", "UpdatedBar");	
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Home.checkforexit();
		Nowplayingbar.SetNPbar(this);
		updateNPbar();
		TextView navigation = (TextView) findViewById(R.id.navigation);
		// The genre name, not an artist, is shown as the navigation text.
		navigation.setText(selectedgenre);
		
		TextView npartist = (TextView) findViewById(R.id.selectedArtist);
		npartist.setText(getString(R.string.all_songs));
		stopprocessing = 1;
		// Restores the scroll position saved by onPause, or the top after onBackPressed reset it.
		getListView().setSelection(listlocation);
		
		try {
			
			// Album art is looked up as albumart/<album_id> and scaled to 150x150.
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
	
			ContentResolver res = getContentResolver();
			InputStream in = res.openInputStream(uri);
			Bitmap artwork = BitmapFactory.decodeStream(in);
			in.close();
	        	
	        if (artwork != null){        	
	        	ImageView iv;
	        	iv = (ImageView)this.findViewById(R.id.selectedAlbum_cover);
	        	if (iv != null) {
	        		Bitmap scaledartwork = Bitmap.createScaledBitmap(artwork, 150, 150, true);
	        		iv.setImageBitmap(scaledartwork);
	        	}
	        }	
		} catch (Exception e) {
			// Any failure opening or decoding the art falls back to the missing-cover drawable.
			ImageView iv = (ImageView) this.findViewById(R.id.selectedAlbum_cover);
			iv.setImageResource(R.drawable.nowplaying_album_missing_cover);
		}	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		listlocation = getListView().getFirstVisiblePosition();
	}
	
	@Override
	public boolean onSearchRequested(){
		// Search is handled by the parent activity; returning true marks the request as handled
		// here.
		getParent().onSearchRequested();
		
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Going back clears the gate and the saved scroll position, so the next visit starts at
		// the top.
		stopprocessing = 0;
		listlocation = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listplaceholder);
		mcontext = this;
        items[0] = getString(R.string.play_now);
        items[1] = getString(R.string.play_next);
        items[2] = getString(R.string.add_to_queue);
        items[3] = getString(R.string.replace_queue);
        items[4] = getString(R.string.cancel);
        ImageView actionbar = (ImageView) findViewById(R.id.image);
        
        // The action bar color follows which of three app name strings app_name matches; with no
        // match the layout's default stays.
        if(getString(R.string.app_name).equals(getString(R.string.audio)))
        {
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
        }
        else if(getString(R.string.app_name).equals(getString(R.string.travel)))
        {
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
        }
        else if(getString(R.string.app_name).equals(getString(R.string.club)))
        {
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
        }
        
		image = (ImageView) findViewById(R.id.nowplayingbar_cover);
        artist = (TextView) findViewById(R.id.nowplaying_artist);
        track = (TextView) findViewById(R.id.nowplaying_track);
        nowplayingbutton = (Button) findViewById(R.id.gotoplayer_button);
        Button gotoplayer = (Button) findViewById(R.id.gotoplayer_button);
        gotoplayer.setOnClickListener(new gotoplayer_clicker());
        
        
        ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
        search_button.setOnClickListener(new searchbutton_clicker());  
        
        Button songs_Enqueue = (Button) findViewById(R.id.enqueue_button);
        songs_Enqueue.setOnClickListener(new songs_Enqueue_clicker());
        
		// getExtras() must not be null, so the launching intent has to carry these extras.
		selectedgenre = getIntent().getExtras().getString("selectedgenre");
		selectedartist = getIntent().getExtras().getString("selectedartist");
		genreid = getIntent().getExtras().getString("genreid");
		

		
		// Builds the genres/<genreid>/members URI, which lists the audio rows belonging to that
		// genre.
		Uri genre_content_uri = Uri.withAppendedPath(Uri.withAppendedPath( android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreid),
				"members");
		String[] projection = { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media._ID };
		// Case-insensitive title order; both the list rows and listofsongs follow it.
		m_cursor = managedQuery(genre_content_uri, projection, null, null, MediaStore.Audio.Media.TITLE
				+ " COLLATE NOCASE ASC");
		m_list_count = m_cursor.getCount();
		
		setListAdapter(new MusicAdapter(getApplicationContext()));
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		// Cached once so getView can read titles without looking the column up per row.
		m_title_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);  
		
	}
	
	/**
	 * Returns the _ID of every song in cursor order; for an empty genre the array is empty. The
	 * shared cursor is left on the last row.
	 */
	public static long[] listofsongs()
	{
		long[] list = new long[m_list_count];	
		
		for(int x = 0; x < m_list_count; x++)
        {
			m_cursor.moveToPosition(x);
		   	int songid_column = m_cursor.
			getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		   	// The id is read as an int and widened into the long array.
		   	list[x] = m_cursor.getInt(songid_column);
        }
		
		return list;	
	}	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position 0 is the "add all songs" header, which opens the whole-genre dialog instead.
		if(position > 0){
			
			// The shift by one turns the list position into the cursor row; the call also sets
			// m_song_id and selected_song, which the dialog title and handler below rely on.
			String item = (String) getListAdapter().getItem(position - 1);
			
			
			play_screen_intent = new Intent(v.getContext(),
			PlayScreenActivity.class);
			
			
			Intent play_intent = new Intent(
			"com.zendanor.denonclub.music.action.PLAY");
			play_intent.putExtra("filename", item);
			play_intent.putExtra("songid", m_song_id);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
			getParent());
			builder.setTitle(selected_song);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// m_song_id is read when the choice is tapped, not when the dialog opened.
					int songid = Integer.parseInt(m_song_id);
					long[] list = { songid };
					// The play screen opens only when queue_control answers "play" for the chosen
					// action.
					if (PlaylistManagement.queue_control(
						getApplicationContext(), item, list) == "play") {
						startActivityForResult(play_screen_intent, 0);
					}
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		else{
			songs_Enqueue();
		}
	}
	
	public void songs_Enqueue()
	{
        // Takes the ids of all songs in the genre, in title order, for the dialog below.
        list = listofsongs();
        play_screen_intent = new Intent(
		getApplicationContext(), PlayScreenActivity.class);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle(getString(R.string.add_all_songs));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// This uses the field list, so it sees any later reassignment of the field made
				// before the click.
				if (PlaylistManagement.queue_control(
					getApplicationContext(), item, list) == "play") {
					startActivityForResult(play_screen_intent, 0);
			}
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Presents the cursor as one header row followed by one row per song.
	 */
	public class MusicAdapter extends BaseAdapter {
		
		public MusicAdapter(Context c) {
			m_context = c;
		}
		
		public int getCount() {
			// One extra row for the header: a genre of 12 songs gives 13 rows, positions 1 to 12
			// mapping to cursor rows 0 to 11.
			return m_list_count + 1;
		}
		
		/**
		 * Moves the shared cursor to arg0 and returns its file path, recording the song id and
		 * title in the activity fields on the way.
		 */
		public Object getItem(int arg0) {
			
			int music_column_index = m_cursor
			.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			m_cursor.moveToPosition(arg0);
			String filename = m_cursor
			.getString(music_column_index);
			
			int songid_column = m_cursor.
			getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			m_song_id = m_cursor.getString(songid_column);
			
			int songname_column = m_cursor.
			getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			selected_song = m_cursor.getString(songname_column);
			
			return filename;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			Boolean nocoveronthisscreen = false;
			// -1 means no album was read, which skips the cover step for the header and for rows
			// whose lookup failed.
			int album_id = -1;
			if(stopprocessing==1)
			{
				ViewHolder holder;
				// Cursor row for this list position, as the header occupies position 0.
				int i = position - 1;
				 if (v == null) {
				 LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 v = inflater.inflate(
					R.layout.musiclistitem, null);

				 holder = new ViewHolder();
				 holder.firstLine = (TextView) v.findViewById(R.id.firstLine);
				 holder.secondLine = (TextView) v.findViewById(R.id.secondLine);
				 holder.image = (ImageView) v.findViewById(R.id.musicmainicon);

				 holder.addicon = (ImageView) v.findViewById(R.id.tuneinicon);
				 v.setTag(holder);
				 } else {
				 // View already defined, reuse its holder
				 holder = (ViewHolder)v.getTag();
				 }
				 
				v.setBackgroundResource(R.drawable.list_selector);
				String artist = "";
				String title = "";
				// The header row hides the artist line and cover and shows the enqueue icon
				// instead.
				if (position == 0) {
					title = getString(R.string.add_all_songs);
					holder.secondLine.setVisibility(View.GONE);
					holder.image.setVisibility(View.GONE);
					holder.addicon.setVisibility(View.VISIBLE);
					holder.addicon.setBackgroundResource(R.drawable.icon_enqueue);
					
					v.setBackgroundResource(R.drawable.row_header);
					nocoveronthisscreen = true;	
				} else {
					v.setBackgroundResource(R.drawable.list_selector);
					holder.secondLine.setVisibility(View.VISIBLE);
					holder.image.setVisibility(View.VISIBLE);
					holder.addicon.setVisibility(View.GONE);
						
					try {
						int album_id_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
						int artist_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
						// If this block throws, artist becomes empty and album_id stays -1, so no
						// cover is loaded for the row.
						m_cursor.moveToPosition(i);
						album_id = m_cursor.getInt(album_id_index);
						artist = m_cursor.getString(artist_index);
					} catch (Exception e) {
						artist = "";
						Log.d(TAG, "No artist");
					}						

					// Read in its own try so a title can still show when the artist or album
					// lookup failed.
					try {
						m_cursor.moveToPosition(i);
						title = m_cursor.getString(m_title_column);
					} catch (Exception e) {
						Log.d(TAG, "No title");
					}						
				}
				
				TextView firstLine = (TextView) v.findViewById(R.id.firstLine);
				TextView secondLine = (TextView) v.findViewById(R.id.secondLine);
				holder.firstLine.setPadding(5, 15, 0, 0);
				 if (holder.firstLine != null) {
					 holder.firstLine.setText(title);
				 }	
				 if (holder.secondLine != null) {
					 secondLine.setText(artist);
				 }						 

					
				//Fill in the cover image
				 if(album_id!=-1){
						if(nocoveronthisscreen==false)
						{
							try{
								holder.image.setAdjustViewBounds(false);
								// Loads the album cover by album id with -1 as song id; a null
								// result falls back to the missing-cover drawable.
								Bitmap artwork = MusicImageLoader.getArtwork(m_context, -1L, album_id, false);	
								holder.image.setVisibility(View.VISIBLE);
								// The bitmap is also kept as the view's tag.
								holder.image.setTag(artwork);
								holder.image.setImageBitmap(artwork);
								if (artwork == null ) {
									holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
								}
							}
							catch(Exception e){
								Log.e(TAG, "Problem getting music coverart.");
							}
						}
						else{
							ImageView iv = (ImageView)v.findViewById(R.id.musicmainicon);
							iv.setVisibility(View.GONE);
						}
				 }
			}
			return v;
		}
		
		class ViewHolder {
			 TextView firstLine;
			 TextView secondLine;
			 ImageView image;
			 ImageView addicon;
			}		
		
		private Context m_context;
	}
	
	class gotoplayer_clicker implements View.OnClickListener {
		public void onClick(View v) {

				// A location of "radio", in any case, opens the radio play screen; any other
				// value, or null, opens the music play screen.
				String nplocation = Nowplayingbar.getNPLocation();
				if(nplocation!=null){
					
					if(nplocation.equalsIgnoreCase("radio")){
						Intent radio_play_screen_intent = new Intent(v.getContext(),RadioPlayScreenActivity.class);
						startActivityForResult(radio_play_screen_intent, 0);
					}
					else{
						Intent music_play_screen_intent = new Intent(v.getContext(),PlayScreenActivity.class);
						startActivityForResult(music_play_screen_intent, 0);
					}
				}
				else {
					Intent music_play_screen_intent = new Intent(v.getContext(),PlayScreenActivity.class);
					startActivityForResult(music_play_screen_intent, 0);
				}				
				
		}
	}
	
	class searchbutton_clicker implements View.OnClickListener {
		public void onClick(View v) {
			// Same delegation to the parent activity as onSearchRequested.
			getParent().onSearchRequested();
		}
	}	
	
	class songs_Enqueue_clicker implements View.OnClickListener {
		public void onClick(View v) {
			// Same whole-genre dialog as tapping the header row.
			songs_Enqueue();
		}
	}	
}
