/*
 * Shows the artists who have tracks in one media-store genre, after a leading row that opens every
 * album of that genre. onCreate reads the genre id and name from the launching intent, queries the
 * genre's member tracks grouped by artist id, and gives the row count to the inner adapter. Each
 * artist row then runs its own query to count that artist's albums in the genre and to pick a
 * cover. A click turns list position p into cursor row p minus one and starts the next screen as a
 * child of the enclosing tab group. A static scroll position is saved on pause, cleared on back
 * and reapplied in onStart, which also refreshes the shared now-playing bar through static views
 * that onCreate must have assigned first.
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
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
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

public class ArtistForGenreListActivity extends ListActivity {
	protected static final String TAG = "ArtistForGenreList";

	/**
	 * One row per artist of the genre, managed by the activity through managedQuery; set to null
	 * when the query or its column lookups fail, which makes m_list_count 0.
	 */
	Cursor m_artists_cursor;
	Cursor m_album_cursor;
	/**
	 * Per-row album query, reassigned on each artist-row bind in getView and closed at the end of
	 * that bind.
	 */
	Cursor m_cursor;
	
	/**
	 * Genre id kept as a decimal string so it can be appended to content URIs; it is parsed back
	 * to an int for the intents started on click.
	 */
	String m_parent_genre_id;
    String selectedgenre;
	
	/**
	 * Number of artist rows; the adapter adds one for the leading "all albums" row.
	 */
	int m_list_count;
	/**
	 * Column indexes resolved once in onCreate and reused by getItem and getView.
	 */
	int m_artist_column;
	int m_artist_id_column;
	int number_of_artists;
	
	Context mcontext;
	MusicImageLoader musicimageloader;
	
	/**
	 * Static, so every instance of this screen shares one saved scroll position, and it outlives
	 * the activity instance that wrote it.
	 */
	static int listlocation=0;
	
	/**
	 * Static views assigned in onCreate and read by updateNPbar; the most recently created
	 * instance's views are the ones held.
	 */
	static ImageView image;
    static TextView artist;
    static TextView track;
    static Button nowplayingbutton;
    
    String oldstation_id = null;
    int oldsong_id = -1;
    Nowplayingbar npbar = new Nowplayingbar();
    
    
    /**
     * Copies artist, track and cover from Nowplayingbar into the bar's views; it needs onCreate to
     * have filled the static view fields, or setText fails.
     */
    public void updateNPbar(){
    	artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));
    	Log.i(TAG,"UpdatedBar");
		
    }
    
    /**
     * Opens the radio play screen when the now-playing location equals "radio" ignoring case; any
     * other value, including no location at all, opens the music play screen.
     */
    class gotoplayer_clicker implements View.OnClickListener {
        public void onClick(View v) {
        	String nplocation = Nowplayingbar.getNPLocation();
        	if(nplocation != null){
	        	if (nplocation.equalsIgnoreCase("radio")){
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
        	getParent().onSearchRequested();
        	
        	
       }
    } 
    /**
     * The search key is forwarded to the parent tab group activity, and true reports it as handled
     * so no search starts from this child.
     */
    public boolean onSearchRequested() {
    	    	    	
    	getParent().onSearchRequested();
        return true;
    	
    	
    }
    
    /*
     * Refreshes the now playing bar, hides the songs cover bar and
     * restores the list position when the activity starts.
     */
    public void onStart() {
        super.onStart();
        Home.checkforexit();
		
		// Registers this screen with Nowplayingbar so later now-playing changes reach it, then
		// refreshes the bar once at once.
		Nowplayingbar.SetNPbar(this);
		updateNPbar();
		
	    RelativeLayout thesongsbar = (RelativeLayout) findViewById(R.id.thesongscoverbar);
	    thesongsbar.setVisibility(View.GONE);
		
		TextView navigation = (TextView) findViewById(R.id.navigation);
		navigation.setText(selectedgenre);
		
		// Reapplies the position saved by onPause; it is 0 on a first open or after back was
		// pressed.
		getListView().setSelection(listlocation);
	}
    
    
    
    @Override
    public void onBackPressed(){
    	super.onBackPressed();
    	// Cleared because the field is static: without this, the next fresh open of this screen
    	// would scroll to where this instance was left.
    	ArtistForGenreListActivity.listlocation = 0;

    }
    
    protected void onPause() {
    	super.onPause(); 
    	// Stored as a list position, so 0 is the "all albums" row and 1 is the first artist.
    	ArtistForGenreListActivity.listlocation = getListView().getFirstVisiblePosition();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listplaceholder); 
        mcontext = this;
        
        ImageView actionbar = (ImageView) findViewById(R.id.image);

		// The action bar colour is picked by comparing app_name with three string resources; if
		// none match, the layout's own background stays.
		if (getString(R.string.app_name).equals(getString(R.string.audio))){
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);	
		}
		else if (getString(R.string.app_name).equals(getString(R.string.travel))){
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
			
		}
		else if (getString(R.string.app_name).equals(getString(R.string.club))){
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

        // getExtras must be non-null, so this screen has to be launched with extras; a missing
        // "genreid" reads as 0.
        int m_parent_genre_id_int = getIntent().getExtras().getInt("genreid");
        m_parent_genre_id = Integer.toString(m_parent_genre_id_int);
        selectedgenre = getIntent().getExtras().getString("selectedgenre");
        Uri genre_content_uri = Uri.withAppendedPath(Uri.withAppendedPath(Genres.EXTERNAL_CONTENT_URI, m_parent_genre_id), Genres.Members.CONTENT_DIRECTORY);
        String genrecontent_uri_string = genre_content_uri.toString();

        String[] artistcolumn_projection = {
        		Genres.Members.ARTIST,
        		Genres.Members.ARTIST_ID,
        		Genres.Members.ALBUM,
        		Genres.Members.ALBUM_ID
        		};
                       
        try {
			// The selection closes the WHERE clause so the members are grouped by artist
			m_artists_cursor = managedQuery(genre_content_uri, artistcolumn_projection, "1) GROUP BY (artist_id", null, null);
			// Media.ARTIST and Genres.Members.ARTIST name the same "artist" column, so either
			// finds it here.
			m_artist_column = m_artists_cursor.getColumnIndexOrThrow(Media.ARTIST);
			m_artist_id_column = m_artists_cursor.getColumnIndexOrThrow(Genres.Members.ARTIST_ID);
		} catch (Exception e) {
			// A failed query or column lookup lists no artists.
			if (m_artists_cursor != null) {
				String[] names = m_artists_cursor.getColumnNames();
			}
			m_artists_cursor = null;
			Log.d(TAG, "bad query");
		}
		// With no cursor the count is 0 and the list shows only the "all albums" row.
		m_list_count = (m_artists_cursor == null) ? 0 : m_artists_cursor.getCount();
		
        setListAdapter(new ArtistAdapter(getApplicationContext()));
        getListView().setCacheColorHint(Color.TRANSPARENT);
    }

    
    /*
     * Opens the albums of the clicked artist within the genre, or all
     * albums of the genre for the first row, as a child of the tab group.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Position 0 is the "all albums" row; artist rows are shifted by one, so position 3 reads
        // cursor row 2.
        if(position > 0){
        	// getItem returns the artist id string from the cursor row; it is parsed to an int
        	// below.
        	String item = (String) getListAdapter().getItem(position-1);        	        	
        	int music_artistcolumn_index = m_artists_cursor.getColumnIndexOrThrow(Genres.Members.ARTIST);
        	m_artists_cursor.moveToPosition(position-1);
        	String selectedartist = m_artists_cursor.getString(music_artistcolumn_index);
        	int artistid = Integer.parseInt(item);    	
        	// The parent is used as the context because the new screen runs as a child of the tab
        	// group, not as a separate activity.
        	Intent display_album_intent = new Intent(this.getParent(), AlbumForArtistGenreListActivity.class);
            display_album_intent.putExtra("genreid", Integer.parseInt(m_parent_genre_id));
            display_album_intent.putExtra("artistid", artistid);
            display_album_intent.putExtra("selectedartist", selectedartist);
            ((TabGroupActivity) getParent()).startChildActivity("AlbumsForArtistGenreListActivity", display_album_intent); 
           	
        }
        else{
        	// The header row opens every album of the genre, passing the genre id and its display
        	// name.
        	Intent display_album_intent = new Intent(this.getParent(), AlbumsForGenreActivity.class);
            display_album_intent.putExtra("genreid", Integer.parseInt(m_parent_genre_id));
            display_album_intent.putExtra("selectedgenre", selectedgenre);
            ((TabGroupActivity) this.getParent()).startChildActivity("AlbumsForGenreActivity", display_album_intent);
        }
        
    }
    
    
    /*
     * Lists the artists of the genre after an "all albums" row, each
     * with the number of albums they have in the genre and a cover.
     */
    public class ArtistAdapter extends BaseAdapter {
        private Context m_context;
    	
        public ArtistAdapter(Context c) {
            m_context = c;
        
        }

        
        public int getCount() {
        	// One extra row for "all albums": 5 artists give 6 list rows.
        	return m_list_count + 1;
        }

        public Object getItem(int position) {         	
        	// Takes a cursor row, not a list row, so callers subtract one first, as
        	// onListItemClick does.
        	m_artists_cursor.moveToPosition(position);
        	return m_artists_cursor.getString(m_artist_id_column);
        }

        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	ViewHolder holder; // re-use views
        	View view = convertView;
        	if (view == null) 
        	{
	            LayoutInflater inflater;
	            inflater = (LayoutInflater)ArtistForGenreListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.musiclistitem, null);
	            // Creates a ViewHolder and stores references to the child views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.firstLine = (TextView)view.findViewById(R.id.firstLine);
	            holder.secondLine = (TextView)view.findViewById(R.id.secondLine);
	            holder.image = (ImageView)view.findViewById(R.id.musicmainicon);
	            
	            view.setTag(holder);
        	}
	        else 
	        {
	            // Get the ViewHolder back to get fast access to the TextView
	            // and the ImageView.
	            holder = (ViewHolder)view.getTag();
	        }
		     
            view.setBackgroundResource(R.drawable.list_selector);
        	
        	String artist = null;
			Uri genre_content_uri = null;
            // 0 for the header row, which has no cover; 1 for artist rows, which try to load one.
            int getcover = 1;			
			int album_id = -1;
            
            int m_albumlist_count = 0;
            int albumloop = 0;
            
            
            if (position == 0){
            	getcover = 0;
            	artist = getString(R.string.all_albums);
            	// The header hides the cover and second line, so artist rows below must set them
            	// visible again, since a recycled view may come from the header.
            	holder.image.setVisibility(View.GONE);
            	holder.secondLine.setVisibility(View.GONE);

            }
            else{
            	// Cursor row for this list row, shifted past the header.
            	int index = position-1;
            	holder.image.setVisibility(View.VISIBLE);
            	holder.firstLine.setVisibility(View.VISIBLE);
            	holder.secondLine.setVisibility(View.VISIBLE);
            	
            	String artist_id = null;
            	
	            try { 
            		
	            	m_artists_cursor.moveToPosition(index);
	            	artist = m_artists_cursor.getString(m_artist_column);
	            	
	            	m_artists_cursor.moveToPosition(index);
	            	artist_id = m_artists_cursor.getString(m_artist_id_column);
	            	
	        		genre_content_uri = Uri.withAppendedPath(Uri.withAppendedPath(Genres.EXTERNAL_CONTENT_URI, m_parent_genre_id), Genres.Members.CONTENT_DIRECTORY);
	        		String[] artistcolumns = {
	        				Genres.Members.ALBUM,
	        				Genres.Members.ALBUM_ID,
	        				Genres.Members.ARTIST_ID
	        				};
	        		// The same WHERE trick, which yields one row per album of this artist within
	        		// the genre; it runs a fresh query for each bind, closed once the row is drawn.
	        		m_cursor = getContentResolver().query(genre_content_uri, artistcolumns, Genres.Members.ARTIST_ID + " = " + artist_id + ") GROUP BY (album_id" , null, null);
	        		
	        		// Album count for the second line and bound for the cover loop.
	        		m_albumlist_count = m_cursor.getCount();
	        		
	        	} catch (Exception e) {
	        		// On failure the row shows the unknown-artist label; the album count stays 0,
	        		// so the second line is empty and no cover is tried.
	        		artist = getString(R.string.unknown_artist);
	        		Log.d(TAG, "No artist");
	        	}
        	} 
        	
        	
            
            if(holder.firstLine != null){
            	holder.firstLine.setText(artist);
            }
        	
        	if(holder.secondLine != null){
        		// 0 albums leave the line empty, 1 gives "1 album", and 3 give "3 albums".
        		if (m_albumlist_count == 0){
        			holder.secondLine.setText("");
        		}
        		else if (m_albumlist_count == 1){        			
        			
        			holder.secondLine.setText(Integer.toString(m_albumlist_count) + " " + getString(R.string.album));
        		}
        		else if (m_albumlist_count > 1){
        			
        			holder.secondLine.setText(Integer.toString(m_albumlist_count) + " " + getString(R.string.albums));
        		}
        	}
         
            if (getcover == 1 && album_id != -2){   
            	// A recycled row keeps no earlier artist's cover.
            	holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
            	
		        // Any lookup that returns, with or without a bitmap, sets albumloop to the count
		        // and ends the loop; only an exception moves to the next album, so with 3 albums
		        // an exception on album 0 tries album 1.
		        while (albumloop < m_albumlist_count){
		                    	
		        	try { 
		        		
			        	int m_albumid_column = m_cursor.getColumnIndexOrThrow(Genres.Members.ALBUM_ID);
			        	m_cursor.moveToPosition(albumloop);
			        	album_id = m_cursor.getInt(m_albumid_column);
			        	Bitmap artwork = musicimageloader.getArtwork(m_context, -1, album_id, false);
	
			        	// Only the first album's cover is tried
			        	holder.image.setVisibility(View.VISIBLE);
			        	// The bitmap is also kept as the view's tag.
			        	holder.image.setTag(artwork);
			        	holder.image.setImageBitmap(artwork);
			        	albumloop = m_albumlist_count;
			        	
				        // A missing bitmap falls back to the placeholder, and the extra increment
				        // keeps albumloop past the count.
				        if (artwork == null){
				        	holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
				        	albumloop++;
				        
				        }
				        
		        	} catch (Exception e) {
		        		holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
			        	albumloop++;
			        }
		        	
		        }
            }
            // Closes the album query once its data is on screen, so it is never read by a later
            // bind.
            if (m_cursor != null) m_cursor.close();
            
            return view;
        }

        
        /**
         * Holds the row's child views in the row's tag so a recycled row skips findViewById.
         */
        class ViewHolder {
        	TextView firstLine;
            TextView secondLine;
        	
            ImageView image;
        }

    }
    
}
