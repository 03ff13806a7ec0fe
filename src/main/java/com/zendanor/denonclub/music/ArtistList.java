/*
 * Lists every artist in the external media store after a leading row that opens the full album
 * list. onCreate queries the artists table and gives its row count to the inner adapter. For each
 * artist row, the adapter shows the album count stored in that table and loads a cover from the
 * first album returned by a per-artist albums query. A click turns list position p into cursor row
 * p minus one and starts the albums screen as a child of the enclosing tab group. A static scroll
 * position is saved on pause, cleared on back and restored in onStart, which also refreshes the
 * shared now-playing bar whose views onCreate stores in static fields.
 */
package com.zendanor.denonclub.music;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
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

import java.io.FileDescriptor;

public class ArtistList extends ListActivity {
	protected static final String TAG = "ArtistList";

	/**
	 * Artists table rows, managed by the activity through managedQuery; the adapter moves it to
	 * each row it reads.
	 */
	Cursor m_artists_cursor;
	/**
	 * Per-artist album query made in getView; it is closed as soon as the first album id has been
	 * read.
	 */
	Cursor m_album_cursor;

	/**
	 * Number of artist rows; the adapter adds one for the "all albums" row.
	 */
	int m_list_count;
	Context mcontext;
	MusicImageLoader musicimageloader;
	
	/**
	 * Static, so every instance shares one saved scroll position that outlives the instance that
	 * wrote it.
	 */
	static int listlocation=0;
	
	/**
	 * Static views assigned in onCreate and read by updateNPbar; they must be set before onStart
	 * calls it.
	 */
	static ImageView image;
    static TextView artist;
    static TextView track;
    
    String oldstation_id = null;
    int oldsong_id = -1;
    String lastBroadcastReceived = null;
    Nowplayingbar npbar = new Nowplayingbar();
    
    /**
     * Copies artist, track and cover from the now-playing bar state into the static views.
     */
    public void updateNPbar(){
    	artist.setText(npbar.getArtist());
		track.setText(npbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));
    	Log.i(TAG,"UpdatedBar");
		
    }
    
   /**
    * Search is forwarded to the parent tab group, and true marks it handled.
    */
   public boolean onSearchRequested() {
    	getParent().onSearchRequested();
        return true;
    	
    }
	
    /**
     * "radio" (any case) opens the radio play screen; any other location, or none, opens the music
     * play screen.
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

    /*
     * Refreshes the now playing bar, hides the songs cover bar and
     * restores the list position when the activity starts.
     */
    public void onStart() {
        super.onStart();
        Home.checkforexit();
		
		// Registers this screen so now-playing changes reach it, then refreshes the bar once.
		Nowplayingbar.SetNPbar(this);
		updateNPbar();
		
	    RelativeLayout thesongsbar = (RelativeLayout) findViewById(R.id.thesongscoverbar);
	    thesongsbar.setVisibility(View.GONE);
		
		TextView navigation = (TextView) findViewById(R.id.navigation);
		navigation.setText(getString(R.string.artists));
		
		// Restores the position saved by onPause, or the top after back or on first open.
		getListView().setSelection(listlocation);
	}	

    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onBackPressed(){
    	super.onBackPressed();
    	// Cleared because the field is static; otherwise a fresh open would restore this
    	// instance's scroll position.
    	ArtistList.listlocation = 0;
    }
    
    protected void onRestart() {
    	super.onRestart();
    }
    
    protected void onPause() {
    	super.onPause(); 
    	// Stored as a list position, so 0 means the "all albums" row is at the top.
    	ArtistList.listlocation = getListView().getFirstVisiblePosition();
    }

    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listplaceholder); 
        mcontext = this;
        
        ImageView actionbar = (ImageView) findViewById(R.id.image);

		// The action bar colour is chosen by matching app_name against three string resources; if
		// none match, the layout default stays.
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
	                
        
        Button gotoplayer = (Button) findViewById(R.id.gotoplayer_button);
        gotoplayer.setOnClickListener(new gotoplayer_clicker());   

        ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
        search_button.setOnClickListener(new searchbutton_clicker());
        
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID
            };

        // Artist name, the stored album count, the sort key and the row id that click handling
        // turns into the artist id.
        String[] artistcolumn_projection = {
        		MediaStore.Audio.Artists.ARTIST,
        		MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
        		MediaStore.Audio.Artists.ARTIST_KEY,
        		"_ID"
        		};
        		

        
		try {
			// No selection, arguments or sort order, so all artists come back in the provider's
			// default order.
			m_artists_cursor = managedQuery(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistcolumn_projection, null, null, null);
		} catch (Exception e) {
			// On failure the cursor stays null; getCount below then throws, the empty catch
			// swallows it, and no adapter is set.
			Log.d(TAG, "bad query");
		}
		try{
		m_list_count = m_artists_cursor.getCount();
		
        setListAdapter(new ArtistAdapter(getApplicationContext()));
        getListView().setCacheColorHint(Color.TRANSPARENT);
        }
        catch(Exception e){
        	
        }
    }
    
    /*
     * Opens the albums of the clicked artist, or the list of all albums
     * for the first row, as a child of the tab group.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);   
        
        // Position 0 is "all albums"; artist rows are shifted by one, so position 4 reads cursor
        // row 3.
        if(position > 0){
	    	// getItem returns the artist's _ID as a string, parsed here to the int artist id.
	    	String item = (String) getListAdapter().getItem(position-1);        	        	
	    	int artist__id = Integer.parseInt(item);
	    	int music_column_index = m_artists_cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
	    	m_artists_cursor.moveToPosition(position-1);
	    	String selectedartist = m_artists_cursor.getString(music_column_index);
	    	
	    	// Built with the parent's context because the albums screen is started as a child of
	    	// the tab group.
	    	Intent display_albums_intent = new Intent(this.getParent(), AlbumsForArtistListActivity.class);
	        display_albums_intent.putExtra("artistid", artist__id);
	        display_albums_intent.putExtra("artistname", selectedartist);
	        ((TabGroupActivity) getParent()).startChildActivity("AlbumsForArtistListActivity", display_albums_intent);
   
        }
        else{
        	// The header row opens the full album list with no extras.
        	Intent display_albums_intent = new Intent(this.getParent(), AlbumList.class);
            ((TabGroupActivity) getParent()).startChildActivity("AlbumsList", display_albums_intent);
        }
        
    }
    
    
    /*
     * Lists all artists in the media store after an "all albums" row,
     * each with the number of albums they have and a cover.
     */
    public class ArtistAdapter extends BaseAdapter {
        private Context m_context;
    	
        public ArtistAdapter(Context c) {
            m_context = c;
        
        }
        
        
        public int getCount() {
        	// One extra row for "all albums": 10 artists give 11 rows.
        	return m_list_count + 1;
        }

        public Object getItem(int position) {
        	// Takes a cursor row, so callers pass the list position minus one.
        	int music_column_index = m_artists_cursor.getColumnIndexOrThrow("_ID");
        	m_artists_cursor.moveToPosition(position);
        	return m_artists_cursor.getString(music_column_index);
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
	            inflater = (LayoutInflater)ArtistList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    		

            
        	String number_of_albums = null;
        	String artist = null;
			
			int album_id = -1;
            Bitmap album_artwork = null;
			
            // The header shows only centred text: the cover and second line are hidden, and the
            // empty count string selects the blank second-line branch below.
            if (position == 0){
            	artist = getString(R.string.all_albums);
            	number_of_albums = "";
                holder.image.setVisibility(View.GONE);
                holder.secondLine.setVisibility(View.GONE);
                holder.firstLine.setGravity(Gravity.CENTER_VERTICAL);
            }
            else{
            	int index = position-1;
            
            	// Re-shown because a recycled view may come from the header row, which hid them.
            	holder.image.setVisibility(View.VISIBLE);
            	holder.firstLine.setVisibility(View.VISIBLE);
            	holder.secondLine.setVisibility(View.VISIBLE);
            	
	            try { 
		        	int number_of_albums_index = m_artists_cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
		        	int music_column_index = m_artists_cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
	            	int m_artist_id_index = m_artists_cursor.getColumnIndexOrThrow("_ID");
		        	m_artists_cursor.moveToPosition(index);
		        	
		        	artist = m_artists_cursor.getString(music_column_index);
		        	// The album count is read as a string and parsed each time it is compared
		        	// below.
		        	number_of_albums = m_artists_cursor.getString(number_of_albums_index);
		        	int artist_id = m_artists_cursor.getInt(m_artist_id_index);
		        	
		            String[] ALBUM_PROJECTION = new String[] {
	        		    MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM
	        		};
		
		            
		            m_album_cursor = getContentResolver().query(MediaStore.Audio.Artists.Albums.getContentUri("external", artist_id), ALBUM_PROJECTION, null, null, null);
    				int m_album_id_column = m_album_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
    				// An artist with no album rows makes getInt fail, which lands in the catch
    				// below.
    				m_album_cursor.moveToPosition(0);
		            album_id = m_album_cursor.getInt(m_album_id_column);
		            m_album_cursor.close();
	            	
	            } catch (Exception e) {
	            	// album_id normally stays -1 on this path, so the placeholder branch draws the
	            	// cover.
	            	number_of_albums = "0";
	            	artist = "Exception - Unknown Artist";
	            	Log.d(TAG, "No artist");
	            }
            } 
            
            
            if(holder.firstLine != null){
            	holder.firstLine.setText(artist);
            }
        	
            // Singular for counts up to one and plural above: "0" gives "0 album", "1" gives "1
            // album" and "4" gives "4 albums".
            if(holder.secondLine != null && number_of_albums != null && !number_of_albums.equalsIgnoreCase("")){
                
                if (Integer.parseInt(number_of_albums) <= 1){
                	holder.secondLine.setText(number_of_albums + " " + getString(R.string.album));
                	}
                else if (Integer.parseInt(number_of_albums) > 1){
                	holder.secondLine.setText(number_of_albums + " " + getString(R.string.albums));
                }
        	}         
            // Blanks the second line for the header row, whose count is the empty string.
            if(holder.secondLine != null && number_of_albums.equalsIgnoreCase("")){
                holder.secondLine.setText("");
        	} 
            
     	    // -1 means no album id was found, so only the placeholder is shown.
     	    if (album_id != -1){
	            int albumlooper = 0;
	            // Each pass asks for the same album_id. A bitmap sets albumlooper to the count,
	            // and the increment then ends the loop. A null bitmap just advances the loop: with
	            // 3 albums, passes 0 and 1 draw nothing and pass 2 draws the placeholder.
	            while (albumlooper < Integer.parseInt(number_of_albums)){
		            try { 
		            	album_artwork = MusicImageLoader.getArtwork(m_context, -1, album_id, false);

		        		if (album_artwork != null){
		        			try {
		        				holder.image.setVisibility(View.VISIBLE);
		        				holder.image.setTag(album_artwork);
		        				holder.image.setImageBitmap(album_artwork);
		        				albumlooper = Integer.parseInt(number_of_albums);
		        				
	
		        			} catch (Exception e) {Log.i(TAG, "Failed to retrieve Unknown Cover.");}
		        		}
		        	    
		        	    // The placeholder is drawn only on the last pass, when albumlooper + 1
		        	    // equals the count.
		        	    if (album_artwork == null && albumlooper+1 == Integer.parseInt(number_of_albums)){	
		            		holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
		        	    }
		            } catch (Exception e) {Log.e(TAG, "Problem getting music coverart.");
			        	holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);}  
		                albumlooper++;
		            }
     	    } else {
     	    	// No album found: a recycled row keeps no earlier artist's cover.
     	    	holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
     	    }
     	    return view;
        }
        class ViewHolder {
        	TextView firstLine;
            TextView secondLine;
        	
            ImageView image;
           
        }
        
        public Bitmap getAlbumart(Long album_id)
        {
        	Bitmap bm = null;

            try {
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

                Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

                ParcelFileDescriptor pfd = m_context.getContentResolver().openFileDescriptor(uri, "r");

                if (pfd != null) {
                    final FileDescriptor fd = pfd.getFileDescriptor();
                    bm = BitmapFactory.decodeFileDescriptor(fd);
                }
            } catch (Exception e) {
                
            }
            return bm;
        }
    }
}
