/*
 * Shows the songs of one MediaStore playlist, chosen by the "playlistid" and "selectedplaylist"
 * intent extras, and lets the user play or queue them. onCreate queries the playlist members into
 * a static cursor that the adapter, getItem and listofsongs all reposition in turn. onStart
 * decides whether the list is the play queue: other playlists get an extra "add all songs" header
 * row at position 0, so song positions shift by one. Each click opens a dialog whose chosen index
 * goes to PlaylistManagement.queue_control, and a "play" result opens the player screen.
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

import java.util.concurrent.TimeUnit;

public class SongsForPlaylistActivity extends ListActivity {
	protected static final String TAG = "SongsForPlaylist";
    Context mcontext;
    /**
     * Static, so each newly created instance replaces these now-playing bar views, and updateNPbar
     * writes to the latest ones.
     */
    static TextView artist;
	static TextView track;
	static ImageView image;
	MusicImageLoader musicimageloader;
	String oldstation_id = null;
	/**
	 * Dialog choices in a fixed order, filled in onCreate; the tapped index, 0 to 4, is passed
	 * unchanged to PlaylistManagement.queue_control, so the order must match what that method
	 * expects.
	 */
	final CharSequence[] items = new CharSequence[5];
	Intent play_screen_intent;
	int oldsong_id = -1;
	/**
	 * Shared by the adapter, getItem and the static listofsongs; each of them moves the cursor, so
	 * its position is never stable between calls.
	 */
	static Cursor m_cursor;
	int m_duration_column;
	int m_title_column;
	int m_album_id_column;
	/**
	 * Number of playlist rows, not list rows: the adapter adds one for the header when the
	 * playlist is not the queue.
	 */
	static int m_list_count;
	int playlist_id;
	int selectedalbumid;
	String m_song_id;
	String selected_song;
	String selectedplaylist;
	View rowView;
	static Button nowplayingbutton;
	/**
	 * Until onStart sets this to 1, getView builds nothing and hands back convertView as it
	 * received it.
	 */
	int stopprocessing = 0;
	long[] list;
	/**
	 * Static, so the first visible row, saved in onPause, is restored by the next onStart, even in
	 * a new instance; back navigation resets it to 0.
	 */
	static int listlocation = 0;
	boolean notthequeue = false; 
	Nowplayingbar npbar = new Nowplayingbar();
	
	/**
	 * Artist and track come from static Nowplayingbar getters, while the cover needs this
	 * instance's npbar and a context.
	 */
	public void updateNPbar(){
		artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));
		Log.i(TAG, "UpdatedBar");

	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Home.checkforexit();
		Nowplayingbar.SetNPbar(this);
		updateNPbar();
		
		TextView selectedplay = (TextView) findViewById(R.id.navigation);
		selectedplay.setText(selectedplaylist);
		
		// Adapter rows are already set in onCreate, but getCount reads notthequeue each time it is
		// called, so the header row appears once this flag is set here.
		if (playlist_id!=PlaylistManagement.getQueueId(getApplicationContext())) {
			ImageView albumcover = (ImageView) findViewById(R.id.selectedAlbum_cover);
			albumcover.setVisibility(View.GONE);
			notthequeue = true;
		}
		
		getListView().setSelection(listlocation);
		
		// Set last, after the selection is restored, so rows are only filled once the queue check
		// and list position are settled.
		stopprocessing = 1;
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		//Resetting stopprocessing;
		stopprocessing = 0;
		listlocation = 0;
		
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        
        listlocation = getListView().getFirstVisiblePosition();
        
    }
	
	@Override
	public boolean onSearchRequested() {
		// Search is delegated to the hosting parent activity; returning true reports the request
		// as handled.
		getParent().onSearchRequested();
		return true;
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
		ImageView actionbar; 
		actionbar = (ImageView) findViewById(R.id.image);
		 
		// The action bar colour depends on which app name the build carries: audio, travel or
		// club; any other name keeps the layout's default background.
		if (getString(R.string.app_name).equals(getString(R.string.audio))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm );
		}
		else if (getString(R.string.app_name).equals(getString(R.string.travel))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue );    			
		}
		else if (getString(R.string.app_name).equals(getString(R.string.club))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange );    			
		}
		
		image = (ImageView) this.findViewById(R.id.nowplayingbar_cover);
		artist=(TextView) findViewById(R.id.nowplaying_artist);
		track=(TextView) findViewById(R.id.nowplaying_track);
    	
		nowplayingbutton = (Button) findViewById(R.id.gotoplayer_button);
    	Button gotoplayer = (Button) findViewById(R.id.gotoplayer_button);
    	gotoplayer.setOnClickListener(new gotoplayer_clicker());
    	
    	ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
    	search_button.setOnClickListener(new searchbutton_clicker());
    	
    	Button songs_Enqueue = (Button) findViewById(R.id.enqueue_button);
    	songs_Enqueue.setOnClickListener(new songs_Enqueue_clicker());

		Bundle b = getIntent().getExtras();
		
		playlist_id = b.getInt("playlistid");
		selectedplaylist = b.getString("selectedplaylist");
		
		String mediastore_columns[] = {
			    MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Playlists.Members._ID,
				MediaStore.Audio.Playlists.Members.DATA,
				MediaStore.Audio.Playlists.Members.DISPLAY_NAME,
				MediaStore.Audio.Playlists.Members.ALBUM_ID,
				MediaStore.Audio.Playlists.Members.ARTIST,
				MediaStore.Audio.Playlists.Members.TITLE
			};
		
		// Members of one playlist on the external storage volume; managedQuery lets the activity
		// manage the cursor across its lifecycle.
		Uri content_uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
		
		m_cursor = managedQuery(content_uri, mediastore_columns, null, null,null );
		
		m_cursor.moveToFirst();
		
		m_list_count = m_cursor.getCount();
		
		setListAdapter(new PlaylistSongsAdapter(getApplicationContext()) );
		
		// A transparent cache colour hint keeps the list from painting a solid colour over the custom
		// background while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
	}
	
    public class PlaylistSongsAdapter extends BaseAdapter {
    	
        public PlaylistSongsAdapter(Context c) {
            m_context = c;
        }

        public int getCount() {
        	
        	// Playlists other than the queue get an extra "add all songs" header row
        	return (notthequeue) ? ( m_list_count + 1 ) : m_list_count;

          }

          /**
           * Besides returning the file path, this stores the row's audio id and title in m_song_id
           * and selected_song, which onListItemClick reads for the dialog title and for the song
           * it queues.
           */
          public Object getItem(int position) {
        	  
        	  int music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

        	  m_cursor.moveToPosition(position);
        	  
        	  String filename =  m_cursor.getString(music_column_index);
        	  
        	  int songid_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);

        	  m_song_id = m_cursor.getString(songid_column);

        	  int songname_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE);
        	  
        	  selected_song = m_cursor.getString(songname_column);

        	  return filename; 

          }

          /**
           * Row ids are plain list positions, not MediaStore ids.
           */
          public long getItemId(int position) {
              return position;
          }

          public View getView(int position, View convertView, ViewGroup parent) {
      	  
        	  if (stopprocessing==1) {
        	  
        		  rowView = convertView;
        		  int album_id = -1;
        		  ViewHolder holder = null;
        		  
	        		if ( rowView == null){
	    				// If it's not recycled, initialize some attributes
	        			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			
	        			rowView = vi.inflate(R.layout.musiclistitem, null);
	    				
	        			holder = new ViewHolder();
	        			holder.titleView = (TextView) rowView.findViewById(R.id.firstLine);
	        			holder.artistView = (TextView) rowView.findViewById(R.id.secondLine);
	        			holder.image = (ImageView) rowView.findViewById(R.id.musicmainicon);
	        			holder.addicon = (ImageView) rowView.findViewById(R.id.tuneinicon);
	        			rowView.setTag(holder);
	        			
	    			}
	        		else {
	    			
	    				holder = (ViewHolder) rowView.getTag();
	    			
	    			}
	        		
	        		rowView.setBackgroundResource(R.drawable.list_selector);
	        				
	    			String artist = "";
	    			String title = "";
	    			
	    			// Header row: album_id stays -1 so the artwork lookup below is skipped.
	    			if (position==0 && notthequeue){
	
	    				title=getString(R.string.add_all_songs);
	    				holder.artistView.setVisibility(View.GONE);
	    				holder.image.setVisibility(View.GONE);
	    				holder.addicon.setVisibility(View.VISIBLE);
	    	    		holder.addicon.setBackgroundResource(R.drawable.icon_enqueue);
	    	    		album_id = -1;
	    	    		rowView.setBackgroundResource(R.drawable.row_header);
	    				
	    			}
	    			else {
	    				
	    				if (notthequeue) {
	    					// Maps the list position onto the cursor row, e.g. list position 3
	    					// becomes cursor row 2 when the header is shown.
	    					position = position - 1;
	    				}
	    				
	    				rowView.setBackgroundResource(R.drawable.list_selector);
	    				// Rows are recycled, so a view last used as the header has its artist and
	    				// cover hidden; they must be shown again here.
	    				holder.artistView.setVisibility(View.VISIBLE);
	    				holder.image.setVisibility(View.VISIBLE);
	    				holder.addicon.setVisibility(View.GONE);
	    	    		
	    				// Any failure reading the columns leaves artist as an empty string, and
	    				// album_id keeps whatever value it held when the failure happened.
	    				try {
	
							int album_id_index= m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM_ID);
	    					
	    					int music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST);
	    	    			
	    	    			m_title_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE);
	    	    			int duration = 100;
	    	    			String durationdisplay =(String.format("%d:%02d",
	    	    				    TimeUnit.MILLISECONDS.toMinutes(duration),
	    	    				    TimeUnit.MILLISECONDS.toSeconds(duration) - 
	    	    				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
	    	    				));
	    	    			
	    	    			m_cursor.moveToPosition(position);
	    	    			album_id = m_cursor.getInt(album_id_index);  
	    		    		artist = m_cursor.getString(music_column_index) ;
	    		    		album_id = m_cursor.getInt(album_id_index);
	    		    		
	    	    			
	    				} catch (Exception e) {
	    					
	    					artist = "";
	    					Log.d(TAG,"No artist");
	    					
	    				}
		
	    				// Repositions the cursor again because each block can fail on its own; a
	    				// failure leaves the title empty.
	    				try {
							
	    					m_cursor.moveToPosition(position);
	    		    		title = m_cursor.getString(m_title_column);
	
	    	    			
	    				} catch (Exception e) {
	    					
	    					Log.d(TAG,"No title");
	    					
	    				}
	    			
	    			} // If
	    			
	    			if ( holder.titleView !=null ) { 
	    				holder.titleView.setText(title);
	    			}
	    			
	    			if ( holder.artistView !=null ) { 
	    				holder.artistView.setText(artist);
	    			}
	    		 	            
	    			if ( album_id != -1 ) {
	    				   
	        			try {
	        				
	        				// A null result from getArtwork and a thrown exception both end with
	        				// the missing-cover drawable.
	        				holder.image.setAdjustViewBounds(false);
	
	        				Bitmap artwork = MusicImageLoader.getArtwork(m_context, -1L, album_id, false);
	
	        				holder.image.setVisibility(View.VISIBLE);
	        				holder.image.setTag(artwork);
	        				holder.image.setImageBitmap(artwork);
	        				
	        				if (artwork == null) {
	        					
	        					holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
	        					
	        				}
	        			
	        			}
	        			catch (Exception e) {
	        				
	        				Log.e(TAG, "Problem getting music coverart.");
	        				holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
	
	        				
	        			}
	        			
	    			}
	    				
        	  } // If
        	  
        	  return rowView;


          }
          
          /**
           * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
           * lookups.
           */
          class ViewHolder {
          	TextView titleView;
          	TextView artistView;
          	ImageView image;
          	ImageView addicon;
          }
          
          private Context m_context;

	}
    
	class gotoplayer_clicker implements android.view.View.OnClickListener	{
		
		public void onClick(View v) {
			
			// A now-playing location of "radio", in any letter case, opens the radio player; any
			// other value, including null, opens the music player.
			String nplocation = Nowplayingbar.getNPLocation();
			
			if (nplocation!=null) {
				
			    if (nplocation.equalsIgnoreCase("radio"))	{
			    	Intent radio_play_screen_intent = new Intent(v.getContext(),RadioPlayScreenActivity.class);
			    	startActivityForResult(radio_play_screen_intent, 0);
			    }
			    else {
			    	Intent music_play_screen_intent = new Intent(v.getContext(),PlayScreenActivity.class);
					startActivityForResult(music_play_screen_intent, 0);	    	
			    }
			    
			} else {
				
				Intent music_play_screen_intent = new Intent(v.getContext(),PlayScreenActivity.class);
				startActivityForResult(music_play_screen_intent, 0);
				
			}
		}
	}
	
	class searchbutton_clicker implements android.view.View.OnClickListener	{

		public void onClick(View v) {
		    
			getParent().onSearchRequested();


		}
	}

    /**
     * Collects the audio id of every playlist row in cursor order, widening each int to long; an
     * empty playlist gives an empty array. It leaves the shared cursor on the last row.
     */
    public static long[] listofsongs() {
	
    	long[] list = new long[m_list_count];        	  
  	  
    	for (int x = 0; x < m_list_count; x += 1) {

    		m_cursor.moveToPosition(x);
  	  
    		int songid_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
  	  		
    		list[x] = m_cursor.getInt(songid_column);
    		
    	}
    	
    	return list;
    	
    }
	
	

	class songs_Enqueue_clicker implements android.view.View.OnClickListener	{
		
		long[] list;
		Intent play_screen_intent;
		
		public void onClick(View v) {

	    	// The song list is built when the button is tapped, before the dialog opens, so the
	    	// choice acts on the playlist as it stood at that moment.
	    	list = listofsongs();
	    	
	    	final long[] list2 = list;
	    	
	    	play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
				  
			// The dialog is built on the parent activity's context, not this one's.
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {

			    	String status = PlaylistManagement.queue_control(getApplicationContext(), item, list2);
			    	
				    if (status == "play") {
				    	
				    	startActivityForResult(play_screen_intent, 0);
				    }
					    	
			    }
			});
			builder.show();


		}
	}
    

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
        super.onListItemClick(l, v, position, id);
           
	    play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
        
        Log.d(TAG,"starting service");
              
        int queueid = PlaylistManagement.getQueueId(getApplicationContext());

        if (queueid != playlist_id) {

	        // In a non-queue playlist, position 0 is the header, so it queues the whole playlist;
	        // any later row maps to cursor row position - 1.
	        if (position > 0) {
	        	
		        // Called only for its side effects: it fills m_song_id and selected_song before
		        // the dialog is built.
		        String item1 = (String) getListAdapter().getItem(  position - 1);
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		        builder.setTitle(selected_song);
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {

		            	// m_song_id is read when the dialog choice is tapped, so it holds the id
		            	// from the most recent getItem call.
		            	int songid = Integer.parseInt(m_song_id);
				    	long[] list = {songid};

				    	
				    	String status = PlaylistManagement.queue_control(getApplicationContext(), item, list);
				    	
				    	if (status == "play") {
					    	
					    	startActivityForResult(play_screen_intent, 0);
					    }
		            	
		            }
		        
		        });
		        
		        AlertDialog alert = builder.create();
		        builder.show();
		       
		  } else {
			        
			        songs_Enqueue();
			        	
		  }
	        
	    } else {
	    
	    	// The queue has no header row, so the list position maps straight to the track; the
	    	// first row, position 0, is passed as 1.
	    	PlaylistManagement.playqueuetrack(getApplicationContext(), position +1);
			
	    	startActivityForResult(play_screen_intent, 0);
			
	    }

    }
    
    /**
     * Same flow as songs_Enqueue_clicker, but titled "add all songs"; it is reached from the
     * header row instead of the enqueue button.
     */
    public void songs_Enqueue() {

    	list = listofsongs();
    	
    	final long[] list2 = list;
    	
    	play_screen_intent = new Intent(getApplicationContext(), PlayScreenActivity.class);
		  
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle(getString(R.string.add_all_songs));

		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	String status = PlaylistManagement.queue_control(getApplicationContext(), item, list2);
		    	
			    if (status == "play") {
			    	
			    	startActivityForResult(play_screen_intent, 0);
			    }
		        
	        }
		});
		
		builder.show();



    }

}
