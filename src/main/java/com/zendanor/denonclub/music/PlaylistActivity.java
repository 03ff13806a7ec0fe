/*
 * Shows the device's MediaStore audio playlists as a list sorted by name, ignoring case, with each
 * row giving the playlist name, its track count and the first album cover that loads among its
 * members. onCreate runs the playlist query and installs PlaylistAdapter, which reads
 * m_playlist_cursor by position using column indexes cached in fields. refresh_playlists repeats
 * that query and rebuilds the adapter after a long-press deletion. A tap passes the playlist id
 * and name to SongsForPlaylistActivity through the parent TabGroupActivity. The now-playing bar
 * views are static fields that onCreate assigns and onStart refills from Nowplayingbar.
 */
package com.zendanor.denonclub.music;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class PlaylistActivity extends ListActivity implements AdapterView.OnItemLongClickListener {
    /**
     * Written as a side effect of PlaylistAdapter.getItem, so it holds the name of whichever row
     * getItem last read.
     */
    String selectedPlaylist;
    /**
     * Kept in a field so the dialog's positive-button listener can read the id chosen in
     * onItemLongClick.
     */
    String playlist_to_delete;
    private View views;
    static Button nowplayingbutton;
    /**
     * Static, so the scroll position outlives this activity instance. onPause stores it,
     * onBackPressed resets it to 0 and onStart scrolls back to it.
     */
    static int listlocation=0;
    Cursor m_music_cursor,m_cursor,m_playlist_cursor;
    MusicImageLoader musicimageloader;
    private static final String TAG ="Playlist Activity";

    /**
     * Cached column indexes and the row count read by PlaylistAdapter. They are set each time the
     * playlist query runs, just before a new adapter is installed.
     */
    int m_playlist_index,m_playlist_id_index,m_list_count,m_artist_index;
    String oldstation_id=null;
    /**
     * Static and assigned in onCreate, so updateNPbar relies on onCreate having found these views
     * first. A newer instance replaces them.
     */
    static TextView artist,track;
    static ImageView image;
    int oldsong_id=-1;
    Context mcontext;
	/**
	 * onStart binds this bar to the activity with SetNPbar before updateNPbar reads artist, track
	 * and cover from it.
	 */
	Nowplayingbar npbar = new Nowplayingbar(); 

	 public void updateNPbar()
	  {
		  // Copies the current artist, track and cover from npbar into the static bar views.
		  // onStart calls it on every start so the bar reflects playback changed elsewhere.
		  artist.setText(npbar.getArtist());		  
		  track.setText(npbar.getTrack());
		  image.setImageBitmap(npbar.getCover(mcontext));
		  Log.i(TAG,"UpdatedBar");
	  }
	  @Override
	  public void onStart(){		  
		  super.onStart();
		  Home.checkforexit();
		  npbar.SetNPbar(this);
		  updateNPbar();
		  // The song cover bar in the shared layout is hidden on each start for this screen.
		  RelativeLayout covr  = (RelativeLayout) findViewById(R.id.thesongscoverbar);		        
		  covr.setVisibility(View.GONE);
		  
		  TextView navigation = (TextView) findViewById(R.id.navigation);		  		  
		  navigation.setText(this.getString(R.string.playlists));		  
		  // Restores the row saved in onPause. It is 0 after a back press or when the activity was
		  // finishing.
		  getListView().setSelection(listlocation);		
	  }
	  @Override
	  public void onBackPressed() {	
		  super.onBackPressed();
		  // Resetting here makes the next visit start at the top instead of the old scroll
		  // position.
		  listlocation =0;
		  Log.i(TAG,"went back");
		  super.overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
	}
	  @Override
	    public boolean onSearchRequested() {
	        // Search is handled by the parent activity, and returning true marks the request as
	        // handled.
	        this.getParent().onSearchRequested();
	        return true;
	    }
	  @Override
	  protected void onPause()
	  {	  	    
			    super.onPause();	
			    // Example: if row 12 is the top visible row when another screen covers this one,
			    // onStart later selects row 12. When the activity is finishing the value is 0.
			    listlocation = isFinishing() ? 0 : this.getListView().getFirstVisiblePosition();			    
	  }   

		  public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listplaceholder);
        mcontext = this;   
    	ImageView actionbar = (ImageView) findViewById(R.id.image);
		// Picks the action-bar background by comparing app_name with three other string resources.
		// If none match, the layout's own background stays.
		if (PlaylistActivity.this.getString(R.string.app_name).equals(PlaylistActivity.this.getString(R.string.audio))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
		}
		else if (PlaylistActivity.this.getString(R.string.app_name).equals(PlaylistActivity.this.getString(R.string.travel))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
		}
		else if (PlaylistActivity.this.getString(R.string.app_name).equals(PlaylistActivity.this.getString(R.string.club))) {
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
    	 final String[] columns = new String[] {
    			 MediaStore.Audio.Media._ID,
    			 MediaStore.Audio.Media.DATA,
    			 MediaStore.Audio.Media.DISPLAY_NAME,
    			 MediaStore.Audio.Media.SIZE,
    			 MediaStore.Audio.Media.ARTIST,
    			 MediaStore.Audio.Media.TITLE,
    			 MediaStore.Audio.Media.ALBUM_ID
    	};    
    	 /*
    	 * Cursor for Alphabetical List
    	 */

 		String[] playlistcolumn_projection = {
                 MediaStore.Audio.Playlists._ID,
                 MediaStore.Audio.Playlists.NAME,
                 "_ID"
 		                               };
         try {
			// The sort order NAME COLLATE NOCASE ASC puts "rock" before "Summer" regardless of
			// case. If the query throws, the error is only logged.
			m_playlist_cursor = managedQuery(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
     				playlistcolumn_projection,
                     null,
                     null,
                     MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE ASC");       
         // These indexes are looked up once and reused by the adapter for every row.
         m_playlist_index = m_playlist_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
         m_playlist_id_index = m_playlist_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);

         } catch (Exception e) {
        	 Log.d(this.getClass().getSimpleName(), "bad query");
         }
        try {
        	// m_list_count must be set before the adapter is installed, because getCount returns
        	// this stored value rather than asking the cursor.
        	m_list_count = m_playlist_cursor.getCount();
            setListAdapter(new PlaylistAdapter(getApplicationContext()));
            this.getListView().setCacheColorHint(Color.TRANSPARENT);               
            getListView().setOnItemLongClickListener(this);
           
		} catch (Exception e) {
			// the list stays empty when the playlist query failed
		}
    }
    /*
     * Clicking on a playlist opens the list of its songs
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);            
            
            // getItem returns the playlist _ID as a string and also sets selectedPlaylist to that
            // row's name. That is why selectedPlaylist is current when it is put into the intent
            // below.
            String item = (String) getListAdapter().getItem(position);
            int playlistid = Integer.parseInt(item);
            Intent display_songs_intent = new Intent(getParent(),SongsForPlaylistActivity.class);
            display_songs_intent.putExtra("selectedplaylist",selectedPlaylist);
            display_songs_intent.putExtra("playlistid",playlistid);
            ((TabGroupActivity) getParent()).startChildActivity("SongsForPlaylistActivity", display_songs_intent);       

    }
    /*
     * Custom Adapter used to extract the album cover
     */
    public class PlaylistAdapter extends BaseAdapter {
        public PlaylistAdapter(Context c) {
        	m_context = c;
        }
        public int getCount() {
        	 // Returns the count captured when the query ran, so rows follow that snapshot until
        	 // refresh_playlists installs a new adapter.
        	 return m_list_count;

        }
        public Object getItem(int arg0) {
        	// Moves the shared cursor, which getView also repositions, so every read must first
        	// move to its own position.
        	m_playlist_cursor.moveToPosition(arg0);
        	String return_value = m_playlist_cursor.getString(m_playlist_id_index);
             
             selectedPlaylist = m_playlist_cursor.getString(m_playlist_index);
             return return_value;
        }
        public long getItemId(int position) {
                return position;
        }
        public View getView(int position, 
        		View convertView ,
        		ViewGroup parent) {
                View v = convertView;
                ViewHolder holder;

                // A new row is inflated only when no recycled view is offered. Its child views are
                // cached in a ViewHolder tag so later reuse skips findViewById.
                if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.musiclistitem, null);
                        holder = new ViewHolder();
                        holder.firstLine = (TextView)v.findViewById(R.id.firstLine);
                        holder.secondLine = (TextView)v.findViewById(R.id.secondLine);
                        holder.image = (ImageView)v.findViewById(R.id.musicmainicon);
                        v.setTag(holder);
                        
                } else {
                	holder = (ViewHolder)v.getTag();
                } 
                 v.setBackgroundResource(R.drawable.list_selector);
                String[] mediastore_columns;
             Bitmap bm;
            // These defaults are what the row shows if reading the cursor fails: -1 skips the
            // cover step and 0 tracks shows "0".
            int playlist_id = -1;
            int number_of_tracks=0;
            String playlist;
            try {
				m_playlist_cursor.moveToPosition(position);
				 playlist = m_playlist_cursor.getString(m_playlist_index);
				 playlist_id = m_playlist_cursor.getInt(m_playlist_id_index);
		         mediastore_columns = new String[] { 
		        		 MediaStore.Audio.Playlists.Members.AUDIO_ID,
		        		 MediaStore.Audio.Playlists.Members._ID,       		                                   
		        		 MediaStore.Audio.Playlists.Members.DATA, 
		                 MediaStore.Audio.Playlists.Members.DISPLAY_NAME,         
		                 MediaStore.Audio.Playlists.Members.ALBUM_ID,
		                 MediaStore.Audio.Playlists.Members.ARTIST,
		                 MediaStore.Audio.Playlists.Members.TITLE
		                 };
		         // A new members query runs for each row drawn, and m_cursor is replaced each
		         // time, so it only holds data for the most recently drawn row; it is closed once
		         // the row is drawn.
		         m_cursor = getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id),
		        		 mediastore_columns,
		        		 null,
		        		 null,
		        		 null);
	                int album_id_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM_ID);  
	                // The track count is the number of member rows that the members query returns
	                // for this playlist id.
	                number_of_tracks = m_cursor.getCount();
            } catch (Exception e) {
                // Fallback label for a row whose playlist or members query threw.
                playlist ="Unknown Album";
                Log.d("medialist", "No artist");
            }
                if(holder.firstLine != null) {
                	holder.firstLine.setText(playlist);
                }
                if(holder.secondLine != null) {
                	holder.secondLine.setText(Integer.toString(number_of_tracks));
                } 
                // get the album art
                if(playlist_id != -1) {
                	// A recycled row keeps no earlier playlist's cover.
                	holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
                	// Scans members in order until one gives a bitmap, then sets trackloop to the
                	// track count to end the loop. Example: with 3 tracks where the first has no
                	// art and the second has, the second cover is shown and the third is never
                	// queried.
                	for(int trackloop=0;trackloop<number_of_tracks;trackloop++) {
                		try {
                        	 int album_id_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                        	 m_cursor.moveToPosition(trackloop);
                        	 int album_id = m_cursor.getInt(album_id_index);
                        	// Looks up artwork by album id, using the adapter's stored context.
                        	bm = MusicImageLoader.getArtwork(m_context,-1, album_id, false);
                        	if(bm != null) {
                        		if(holder.image != null) {
                        			holder.image.setVisibility(View.VISIBLE);
                        			// The bitmap is also kept as the view's tag alongside being
                        			// displayed.
                        			holder.image.setTag(bm);	                        		
                        			holder.image.setImageBitmap(bm);	
                        			trackloop=number_of_tracks;
                        		}
	                        } else {
    	                    	holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
	                        } 
                		} 
                		catch(Exception e) {
                    	    holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
                    	    trackloop++;
                		}
                	}
                } 
                // Closed only after the cover loop, because that loop reads album ids from this
                // cursor.
                if (m_cursor != null) m_cursor.close();
                    return v;
             }
        /**
         * The application context passed in from onCreate and refresh_playlists, used for artwork
         * lookup.
         */
        Context m_context;
          class ViewHolder {
        	  TextView firstLine;
        	  TextView secondLine;	
        	  ImageView image;
          }
    } 
    class gotoplayer_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {            	
        	// A location equal to "radio", ignoring case, opens the radio screen. Any other value,
        	// or null, opens the music play screen.
        	String nplocation =  Nowplayingbar.getNPLocation();
        	if(nplocation != null)
        	{        		
        		if(nplocation.equalsIgnoreCase("radio")) {
        			Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
					startActivityForResult(radio_play_screen_intent, 0);	
				}
				else {	            			
					Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);	            	
					startActivityForResult(music_play_screen_intent, 0);						           
    			}
        	}            
            else {
            	Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);	            	
				startActivityForResult(music_play_screen_intent, 0);
			} 
        }
    }
    class searchbutton_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {  
            // Same delegation to the parent activity as onSearchRequested.
            PlaylistActivity.this.getParent().onSearchRequested();
        }
    }
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// Besides returning the playlist id, this call overwrites selectedPlaylist with the
		// long-pressed row's name.
		playlist_to_delete = (String) getListAdapter().getItem(position);
		// The dialog is built on the parent activity, the window that hosts this tab child.
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this.getParent());
		// Not cancelable, so the back key does not dismiss it; only yes or no closes it.
		builder2.setMessage(getString(R.string.delete_playlist_confirmation))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // On yes, the playlist id goes to PlaylistManagement.queue_options with
		        	   // option 0. The list is then re-queried so the row disappears.
		        	   PlaylistManagement.queue_options(getApplicationContext(),0,playlist_to_delete);
		        	   refresh_playlists();
		           }})
		       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder2.create();
		// show() creates and displays the dialog itself.
		builder2.show();
		// Returning true consumes the long press, so onListItemClick does not also fire for it.
		return true;
	}
	/**
	 * Re-runs the onCreate playlist query and installs a fresh adapter, so the cached indexes and
	 * m_list_count match the new cursor. The long-click listener set in onCreate stays on the same
	 * ListView and is not set again.
	 */
	public void refresh_playlists()
	{
	 String[] playlistcolumn_projection = {
             MediaStore.Audio.Playlists._ID,
             MediaStore.Audio.Playlists.NAME,
             "_ID"
	 		                               };
     try {
		m_playlist_cursor = managedQuery(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
 				playlistcolumn_projection,
                 null,
                 null,
                 MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE ASC");       
     m_playlist_index = m_playlist_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
     m_playlist_id_index = m_playlist_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
     } catch (Exception e) {
    	 Log.d(this.getClass().getSimpleName(), "bad query");
     }
	m_list_count = m_playlist_cursor.getCount();   
    setListAdapter(new PlaylistAdapter(getApplicationContext()));
    this.getListView().setCacheColorHint(Color.TRANSPARENT);               

	}
}
