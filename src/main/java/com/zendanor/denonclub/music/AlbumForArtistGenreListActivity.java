/*
 * Shows the albums that one artist has within one genre, headed by an "all songs" row, as a child
 * screen of a tab group. onCreate reads the genre id, artist id and artist name from the intent
 * extras. It queries the genre's member tracks grouped by album and binds that cursor to
 * AlbumAdapter. The adapter maps list position p to cursor row p-1 and runs a second query per row
 * for the album's song count. A tap opens the album's songs, or the artist's songs for row 0,
 * through the parent TabGroupActivity. The scroll position and the now-playing bar views are held
 * in static fields, so every instance shares them.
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

public class AlbumForArtistGenreListActivity extends ListActivity{

	protected static final String TAG = "AlbumForArtistGenreList";
	/**
	 * Managed cursor with one row per album of the artist in the genre; the adapter and the click
	 * handler both move it, so its position is not stable between calls.
	 */
	Cursor	m_cursor;
	Context mcontext;
	MusicImageLoader musicimageloader;
	String oldstation_id = null;
	int oldsong_id = -1;
	/**
	 * Source of the artist, track, cover and location shown in the now-playing bar.
	 */
	Nowplayingbar npbar = new Nowplayingbar();
	/**
	 * Static, so updateNPbar writes to the views bound by whichever instance of this activity ran
	 * onCreate most recently.
	 */
	static TextView artist;	// NPbar artist
	static TextView track;// NPbar track
	static ImageView image;
	static Button nowplayingbutton;
	/**
	 * Column indexes resolved once in onCreate; they stay 0 if the query throws.
	 */
	int m_album_columnr;
	int m_album_id_column;
	/**
	 * Number of album rows, not counting the "all songs" row at position 0.
	 */
	int m_list_count;
	int m_artist_columnr;
	String selectedartist;
	String selectedartistid;
	/**
	 * Shared by every instance: saved as the first visible row in onPause, re-applied in onStart,
	 * and reset to 0 on back so a fresh entry starts at the top.
	 */
	static int listlocation = 0;
	
	/**
	 * Needs the static bar views bound in onCreate first, or the setText calls fail.
	 */
	public void updateNPbar(){
		artist.setText(npbar.getArtist());
		track.setText(npbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));

		Log.i(TAG,"UpdatedBar");
	}	
	
	/**
	 * Runs on every return to this screen, so the bar refresh and the saved scroll position are
	 * applied here rather than in onCreate.
	 */
	public void onStart() {
		super.onStart();
		Home.checkforexit();
		npbar.SetNPbar(this);
		updateNPbar();
		
		// Selected artist
		TextView navigation = (TextView)findViewById(R.id.navigation);
		navigation.setText(selectedartist);
		
		RelativeLayout coverbar = (RelativeLayout) findViewById(R.id.thesongscoverbar);
		// The cover bar in the shared listplaceholder layout is not used on this screen.
		coverbar.setVisibility(View.GONE);
		
		this.getListView().setSelection(listlocation);
	}


	
	public void onBackPressed() {
		super.onBackPressed();
		listlocation = 0;
	}
	
	protected void onPause() {
		super.onPause();
		listlocation = this.getListView().getFirstVisiblePosition();
	}
	
	
	@Override
	public boolean onSearchRequested() {
		// The parent tab host handles search; returning true marks the request as taken.
		this.getParent().onSearchRequested();
		return true;
	}


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		
		this.setContentView(R.layout.listplaceholder);
		mcontext = this;
		ImageView actionbar = (ImageView)findViewById(R.id.image);
		// Action bar background depends on the app variant
		if(getString(R.string.app_name).equals(getString(R.string.audio))){
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
		}else if(getString(R.string.app_name).equals(getString(R.string.travel))){
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);		// Blue
		}else if(getString(R.string.app_name).equals(getString(R.string.club))){
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);		// Orange
		}
		
		
		image = (ImageView)findViewById(R.id.nowplayingbar_cover);
		artist = (TextView)findViewById(R.id.nowplaying_artist);
		track = (TextView)findViewById(R.id.nowplaying_track);
		nowplayingbutton = (Button) this.findViewById(R.id.gotoplayer_button);

		Button gotoplayer = (Button) findViewById(R.id.gotoplayer_button);
		gotoplayer.setOnClickListener(new gotoplayer_clicker());
		
		ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
		search_button.setOnClickListener(new searchbutton_clicker());
		
		// getInt returns 0 for a missing extra, so a missing genre or artist id becomes "0" in the
		// URI and the selection below.
		int genreid_int = getIntent().getExtras().getInt("genreid");
		int artistid_int = getIntent().getExtras().getInt("artistid");
		selectedartist = getIntent().getExtras().getString("selectedartist");

		// Convert INT to string for MANAGEDQUERY
		String genreid = Integer.toString(genreid_int); 	
		String artistid = Integer.toString(artistid_int);
		
		selectedartistid = artistid;
		
		
		
		// CONTENT_URI
		Uri genre_content_uri = 
			Uri.withAppendedPath(
					Uri.withAppendedPath(MediaStore
							.Audio.Genres.EXTERNAL_CONTENT_URI,
							genreid), "members");

		

		// LIST OF ALBUMS FROM A GENRE
		String[] projection = {
				"album" ,
				"album_id" ,
				"artist_id" ,
		};

		
		// Example: genre 5 and artist 12 query the genres/5/members table with the selection
		// "artist_id = 12) GROUP BY (album_id", so each album of artist 12 in genre 5 gives one
		// row holding album, album_id and artist_id.
		try{
			// The selection closes the provider's WHERE parenthesis to append a GROUP BY
			m_cursor = managedQuery(
					genre_content_uri,
					projection,
					"artist_id = "+artistid+") GROUP BY (album_id",
					null,
					null);

			// getColumnIndexOrThrow throws if a column is absent; the catch only logs, leaving the
			// index at 0.
			m_album_columnr = 
				m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
			m_album_id_column = 
				m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
		}catch (Exception e){
			Log.d(TAG,"bad query");
		}

		// The count excludes the "all songs" row. The adapter adds it back. A failed query lists
		// that row alone.
		m_list_count = (m_cursor == null) ? 0 : m_cursor.getCount();
		// The application context goes only to artwork loading; inflation and strings use this
		// activity through the inner adapter.
		this.setListAdapter(new  AlbumAdapter(this.getApplicationContext()));
		// A transparent cache colour hint lets the list background show through while scrolling.
		this.getListView().setCacheColorHint(Color.TRANSPARENT);

	}

	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		// Example: with albums A, B and C, a tap on position 2 reads cursor row 1, album B.
		if (position > 0){
			// getItem returns the album_id column as a string, which is parsed into the int extra
			// below.
			String item = (String) getListAdapter().getItem(position-1);
			
			m_cursor.moveToPosition(position-1);
			String selectedalbum = m_cursor.getString(m_album_columnr);
			
			int albumid = Integer.parseInt(item);
			Intent display_album_intent = new Intent(this.getParent(),SongsForAlbumListActivity.class);
			display_album_intent.putExtra("albumid", albumid);
			display_album_intent.putExtra("selectedartist", selectedartist);
			display_album_intent.putExtra("selectedalbum", selectedalbum);
			((TabGroupActivity)this.getParent()).startChildActivity("SongsForAlbumListActivity", display_album_intent);
			
		}else{

			// selectedartistid was built from an int in onCreate, so parsing it back gives the
			// same id.
			Intent display_songs_intent = new Intent(this.getParent(),SongsForArtistListActivity.class);
			display_songs_intent.putExtra("selectedartist", selectedartist);
			display_songs_intent.putExtra("selectedartistid", Integer.parseInt(selectedartistid));
			((TabGroupActivity)this.getParent()).startChildActivity("SongsForArtistListActivity", display_songs_intent);
		}

	}
	
	
	  public class AlbumAdapter extends BaseAdapter {
 

			public AlbumAdapter(Context c) {
	  			m_context = c;
	  		}
	         
	  		/**
	  		 * One extra row for "all songs": three albums give 4, and an empty or failed query
	  		 * still gives 1.
	  		 */
	  		public int getCount() {
	  			return m_list_count + 1;
	  		}
	  		
	  		/**
	  		 * Takes a cursor row index, not a list position; the click handler subtracts 1 for the
	  		 * header row first.
	  		 */
	  		public Object getItem(int arg0) {
	  			m_cursor.moveToPosition(arg0);
				return m_cursor.getString(m_album_id_column);
	  		}


	  		
	  		public long getItemId(int position) {
				return position;
			}
		
			
			/**
			 * Caches the text lines and icon of an inflated row so recycled rows skip
			 * findViewById.
			 */
			class ViewHolder{
				TextView v;
				TextView v1;
				ImageView image;
			}
	  		
	  		/**
	  		 * Row 0 shows only the "all songs" label; any other position p reads cursor row p-1,
	  		 * queries that album's song count and loads its cover.
	  		 */
	  		public View getView(int position, View convertView, ViewGroup parent) {
	  			ViewHolder holder;
	  			String album;
	  			int m_tracklist_count = 0;
	  			int album_id = -1;
	  			

				int trackcountindex,temp;

				
	  			
	  			View v = convertView;  
	            if (v == null) {  
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	                v = vi.inflate(R.layout.musiclistitem, null);
	                
                    
                    holder = new ViewHolder();
                    
                    holder.v = (TextView)v.findViewById(R.id.firstLine);
	                holder.v1 = (TextView)v.findViewById(R.id.secondLine);
	                holder.image = (ImageView)v.findViewById(R.id.musicmainicon);
	  

                    v.setTag(holder);
	                
	            }else {
                    holder = (ViewHolder) v.getTag();
                }

	            v.setBackgroundResource(R.drawable.list_selector);
	            
				if (position == 0){
					album = getString(R.string.all_songs);
					holder.image.setVisibility(View.GONE);
					holder.v1.setVisibility(View.GONE);
				}else{
					position = position - 1;
					// A recycled row may come from position 0 with its icon and second line
					// hidden, so every album row sets them visible again.
					holder.image.setVisibility(View.VISIBLE);
					holder.v.setVisibility(View.VISIBLE);
					holder.v1.setVisibility(View.VISIBLE);
					
					try{
						m_cursor.moveToPosition(position);
						album = m_cursor.getString(m_album_columnr);
						album_id = m_cursor.getInt(m_album_id_column);

						String[] projection = {	MediaStore.Audio.Artists.Albums._ID,																	
								MediaStore.Audio.Artists.Albums.ALBUM,															
								MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS,
						};
							
						// Queries the artist's album table for this album's row to obtain the numsongs column.
						Cursor m_tracks_cursor = 
							getContentResolver().query(
									MediaStore.Audio.Artists.Albums.getContentUri("external",Integer.parseInt(selectedartistid)), 
									projection, 
									MediaStore.Audio.Artists.Albums._ID + " = ?",
									new String[] { Integer.toString(album_id) },
									null);
						
								// If the artist's album table has no row for this album,
								// moveToFirst fails and getInt throws; the catch then shows
								// unknown_album, while album_id keeps the value already read, so
								// the cover is still loaded.
								trackcountindex = m_tracks_cursor.getColumnIndexOrThrow("numsongs");
									m_tracks_cursor.moveToFirst();
						temp = m_tracks_cursor.getInt(trackcountindex);
						m_tracks_cursor.close();
						m_tracklist_count = temp;

						}catch (Exception e){
							album = getString(R.string.unknown_album);
							getString(R.string.unknown_artist);
							Log.d(TAG,"No artist");
						}
							

				}


	            if (holder.v != null) {
	            	holder.v.setText(album);
	            }
	            if (holder.v1 != null) {
	            	// A count of 0, as after a failed lookup, leaves the second line blank; 1
	            	// gives "1 song"; 3 gives "3 songs".
	            	if(m_tracklist_count == 0){
	            		holder.v1.setText("");
	            	}
	            	if(m_tracklist_count == 1){
	            		holder.v1.setText(Integer.toString(m_tracklist_count) + " " + getString(R.string.song));
	            	}
	            	if(m_tracklist_count > 1){
	            		holder.v1.setText(Integer.toString(m_tracklist_count) + " " + getString(R.string.songs));
	            	}
	                
	            }

	            // album_id stays -1 for row 0 and when the cursor read failed, so no cover is
	            // loaded then.
	            if (album_id != -1) {
	            	try {
	            		Bitmap artwork = MusicImageLoader.getArtwork(m_context, -1L, album_id, false);
	            		holder.image.setVisibility(View.VISIBLE);
	            		holder.image.setTag(artwork);
	            		holder.image.setImageBitmap(artwork);
	            		// A null bitmap, like any exception below, falls back to the missing-cover
	            		// drawable.
	            		if(artwork == null){
	            			try{
	            				holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
	            			}catch(Exception e){
	            				Log.i(TAG, "Failed to retrieve Unknown Cover.");
	            				holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
	            			}
	            			
	            		}
	            	} catch (Exception e) {
	            		Log.e(TAG, "Problem getting music coverart.");
	            		holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
	            	}
	            }

	            return v;
	        }



	        /** Context object used to access resources and layout objects */
	        private Context m_context;
	}
	  
	  
	  
	  /**
	   * Opens the radio play screen when the now-playing location is "radio" in any letter case,
	   * and the music play screen otherwise, also when no location is set.
	   */
	  class gotoplayer_clicker implements View.OnClickListener{
		  public void onClick(View v){
			  
			  String nplocation = npbar.getNPLocation();
			  if(nplocation != null){
				  if(nplocation.equalsIgnoreCase("radio")){
					  Intent radio_play_screen_intent = new Intent(v.getContext(),RadioPlayScreenActivity.class);
					  startActivityForResult(radio_play_screen_intent, 0);	
				  }else{
					  Intent music_play_screen_intent = new Intent(v.getContext(),PlayScreenActivity.class);
					  startActivityForResult(music_play_screen_intent, 0);
					  
				  }
			  }else{
				  Intent music_play_screen_intent = new Intent(v.getContext(),PlayScreenActivity.class);
				  startActivityForResult(music_play_screen_intent, 0);
			  }
		  }
	  }

	  /**
	   * Sends the search button to the parent tab host, as onSearchRequested does.
	   */
	  class searchbutton_clicker implements View.OnClickListener{
			public void onClick(View v){
				AlbumForArtistGenreListActivity.this.getParent().onSearchRequested();
			}
		}

	  

}
