/*
 * Lists every audio track in the device's external media store, sorted by title without regard to
 * case, under a leading "add all songs" row, with a now-playing bar and buttons for the player,
 * search and enqueue. onCreate runs the query into a static cursor and count that the adapter and
 * listofsongs share, and onStart switches on row filling through stopprocessing and restores the
 * scroll position saved by onPause. Tapping a song calls getItem, which also stores that song's
 * title and id in fields the choice dialog then reads. The chosen index from items goes to
 * PlaylistManagement.queue_control, and a "play" result opens the music play screen. Dialogs are
 * built on getParent(), so this activity expects to run inside a parent activity.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;

public class SongsList extends ListActivity {

	protected static final String TAG = "SongsList";
	
	/**
	 * Holds the row view last returned by getView; it is shared by every getView call rather than
	 * kept per row.
	 */
	View rowView;
	View vvv;
	static ImageView image;
	static TextView artist;
	static TextView track;
	static Button nowplayingbutton;
	int selection;
	/**
	 * Ids of all songs, filled by songs_Enqueue and read later by its dialog callback.
	 */
	long[] list;

    String oldstation_id = null;
    /**
     * Labels for the choice dialogs, filled in onCreate; the chosen index is passed to
     * queue_control, so the order play now, play next, add to queue, replace queue, cancel must
     * stay in step with it.
     */
    final CharSequence[] items  = new CharSequence[5];

	/**
	 * First visible list position, saved in onPause and restored in onStart; being static, it is
	 * reset to 0 in onCreate and onBackPressed so a new screen starts at the top.
	 */
	static int listlocation = 0;

    /**
     * The cursor and its row count are static so the static listofsongs can read them; the count
     * excludes the header row.
     */
    static Cursor m_music_cursor;
    static int m_music_list_count;

    /**
     * Written as a side effect of MusicAdapter.getItem and read by the song dialog for its title
     * and queue id.
     */
    String selected_song;
    Context mcontext;
    String m_song_id;

    // MusicImageLoader to display thumbnail of media
    MusicImageLoader musicimageloader;
	Intent play_intent;
	Intent play_screen_intent;
	Nowplayingbar npbar = new Nowplayingbar();
	int oldsong_id=-1;
	
	/**
	 * Gate for MusicAdapter.getView: rows are only filled while this is 1.
	 */
	int stopprocessing = 0;


    /**
     * Copies artist and track text from Nowplayingbar and its cover into the bar views; those
     * static views are looked up in onCreate, so this must run after it.
     */
    public void updateNPbar(){
	
	    artist.setText(Nowplayingbar.getArtist());			
	    track.setText(Nowplayingbar.getTrack());
	    image.setImageBitmap(npbar.getCover(mcontext));
	    
	    Log.i(TAG,"UpdatedBar");		
	}      
    
	@Override
	public void onStart() {
		super.onStart();
		
		Home.checkforexit();
		
			
		// Hands the shared cursor to the activity's lifecycle management.
		startManagingCursor(m_music_cursor);
		Nowplayingbar.SetNPbar(this);
		updateNPbar();
		
    	TextView navigation = (TextView)findViewById(R.id.navigation);
    	navigation.setText(getString(R.string.songs));

        TextView selectedArtist = (TextView)findViewById(R.id.selectedArtist);
        selectedArtist.setText(R.string.all_songs);

        ImageView selectedAlbumCover = (ImageView)findViewById(R.id.selectedAlbum_cover);
        selectedAlbumCover.setImageResource(R.drawable.nowplaying_album_missing_cover);

	// Rows must be enabled before the selection is restored; e.g. after leaving with row 12 at the
	// top, onPause stored 12 and setSelection(12) scrolls back to it.
	stopprocessing = 1;
	getListView().setSelection(listlocation);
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
        // The background follows whichever of three strings the app name matches; if none matches,
        // the layout's own background is kept.
        if (getString(R.string.app_name).equals(getString(R.string.audio))){
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
        }else if (getString(R.string.app_name).equals(getString(R.string.travel))){
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
        }else if (getString(R.string.app_name).equals(getString(R.string.club))){
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
        } 
        
        listlocation = 0;
        image  = (android.widget.ImageView) findViewById(R.id.nowplayingbar_cover);
		artist = (android.widget.TextView)findViewById(R.id.nowplaying_artist);
        track = (android.widget.TextView)findViewById(R.id.nowplaying_track);
        nowplayingbutton = (android.widget.Button)findViewById(R.id.gotoplayer_button);

        Button gotoplayer = (Button)findViewById(R.id.gotoplayer_button);
        gotoplayer.setOnClickListener(new gotoplayer_clicker());
        
        ImageButton search_button = (ImageButton)findViewById(R.id.search_button);
        search_button.setOnClickListener(new searchbutton_clicker());
        
        Button songs_Enqueue = (Button)findViewById(R.id.enqueue_button);
        songs_Enqueue.setOnClickListener(new songs_Enqueue_clicker());


        // Perform a managed query. The Activity will handle closing and re-querying the cursor
        // when needed.
        String[] mediastore_columns = {android.provider.MediaStore.Audio.Media._ID,
			     android.provider.MediaStore.Audio.Media.DATA,
			     android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
			     android.provider.MediaStore.Audio.Media.ARTIST,
			     android.provider.MediaStore.Audio.Media.TITLE,
			     android.provider.MediaStore.Audio.Media.ALBUM_ID
             	};

        // Sorts by title without regard to case so the list reads alphabetically; selection
        // arguments are null, so every external audio row is returned.
        m_music_cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediastore_columns, null, null, "title COLLATE NOCASE ASC");
        
        try
        {
            // Any failure while counting or creating the adapter leaves the list without an
            // adapter and with a count of 0.
            m_music_list_count = m_music_cursor.getCount();
            setListAdapter(new MusicAdapter(getApplicationContext()));
            getListView().setCacheColorHint(Color.TRANSPARENT);	

            
        } catch (Exception e)
        {
            m_music_list_count = 0;
        }

    }

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the top row so onStart can scroll back to it when the screen returns.
		listlocation = getListView().getFirstVisiblePosition();

	}
	
	
	
	@Override
	public void onBackPressed()
	{
		
		super.onBackPressed();

		// Disables row filling and forgets the saved position, so the next start shows the list
		// from the top.
		stopprocessing = 0;
		listlocation = 0;
	}
	
	@Override
	public boolean onSearchRequested(){
		 // Delegates search to the parent activity and reports the request as handled.
		 this.getParent().onSearchRequested();
		 return true;
	}
    

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Row 0 is the "add all songs" header, so song rows are offset by one
        if(position>0){
	        // getItem takes a cursor position, so the header offset is removed here: tapping list
	        // row 5 reads cursor row 4. The same call fills selected_song and m_song_id, which the
	        // dialog title and the extras below rely on, so it must come first.
	        String item = (String) getListAdapter().getItem(position-1);
	        play_screen_intent = new Intent(v.getContext(), com.zendanor.denonclub.music.PlayScreenActivity.class);
	        Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PLAY");
	        play_intent.putExtra("filename", item);
	        play_intent.putExtra("songid", m_song_id);
	        
	        final AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
	        builder.setTitle(selected_song);
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	// The song id is parsed when a choice is made and queued as a one-element
	            	// list.
	            	int songid = Integer.parseInt(m_song_id);	
	            	long[] list = {songid};
	 		    	if(PlaylistManagement.queue_control(getParent(), item, list) == "play"){
	 		    			startActivityForResult(play_screen_intent, 0);
	 		    	}
	
	            }
	        });
	        builder.show();
        }else{
        	
        	// The header row offers the same choices for the whole library.
        	songs_Enqueue();
        
        }
    }

    /**
     * Walks the cursor from row 0 to m_music_list_count - 1 collecting each _ID; a count of 0
     * yields an empty array. It moves the shared cursor, leaving it on the last row.
     */
    public static long[] listofsongs(){
    long[] list = new long[m_music_list_count];
        for(int x=0;x<m_music_list_count;x++){
        	m_music_cursor.moveToPosition(x);
            int songid_column = m_music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            list[x] = m_music_cursor.getInt(songid_column);
        }
        return list;
  	}
    	
    /**
     * Builds the all-songs dialog; unlike the single-song dialog, queue_control here gets the
     * application context instead of the parent activity.
     */
    public void songs_Enqueue(){
    	    
    		list = listofsongs();
	 		play_screen_intent = new Intent(getApplicationContext(), com.zendanor.denonclub.music.PlayScreenActivity.class);
    		
    		final AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
	        builder.setTitle(getString(R.string.add_all_songs));
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	if(PlaylistManagement.queue_control(getApplicationContext(), item, list) == "play"){
	 		    			startActivityForResult(play_screen_intent, 0);
	 		    	}
	
	            }

	        });
	        builder.show();
    }
    
    
 // Need to use an Adapter with Cover Art
    public class MusicAdapter extends BaseAdapter {
        /** The parent context */
        private Context m_context;
         
        // Create the MusicAdapter
        public MusicAdapter(Context c)
        {
            m_context = c;
        }
        
        @Override
        public int getCount() {
            // One extra row for the "add all songs" header
            return m_music_list_count+1;
        }
         
        @Override
        public Object getItem(int arg0) {
            // Positions the shared cursor at arg0 and returns that track's file path, also storing
            // its title in selected_song and its id in m_song_id.
            int music_column_index = m_music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            m_music_cursor.moveToPosition(arg0);
            String filename = m_music_cursor.getString(music_column_index);

            int coverart_column_index = m_music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            m_music_cursor.getString(coverart_column_index);
            
            int songid_column = m_music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int songname_column = m_music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            selected_song = m_music_cursor.getString(songname_column);
            m_song_id = m_music_cursor.getString(songid_column);

          return filename;
        }
 
        	    
        @Override
        public long getItemId(int position) {
           // Ids are list positions, header included, not media store ids.
           return position;
        }
        
        /**
         * Caches the row's child views in the row tag so recycled rows skip findViewById.
         */
        class ViewHolder {
        	TextView v;
        	TextView v1;
        	ImageView image;
        	ImageView addicon;
        }
         
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// Rows are only filled once onStart has set stopprocessing to 1; before that, or after
        	// onBackPressed resets it to 0, rowView is returned unchanged, which is the recycled view
        	// or null.
        	if(stopprocessing==1){
		        rowView = convertView;
		
		        ViewHolder holder;
		
		        if (rowView == null){  // if it's not recycled, initialize some attributes
		    	    	    LayoutInflater vi =
		    	    	      (LayoutInflater)SongsList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	    	    rowView = vi.inflate(R.layout.musiclistitem, null);
		                 holder = new ViewHolder();
		                 holder.v = (TextView) rowView.findViewById(R.id.firstLine);
		                 holder.v1 = (TextView) rowView.findViewById(R.id.secondLine);
		                 holder.image = (ImageView) rowView.findViewById(R.id.musicmainicon);
		                 holder.addicon = (ImageView) rowView.findViewById(R.id.tuneinicon);
		                 rowView.setTag(holder);
		    	    	    
		        } else {
		                 holder = (ViewHolder) rowView.getTag();
		        }
		        
		        // Reset to the normal selector first because a recycled view may have been the
		        // header; the header branch overrides it.
		        rowView.setBackgroundResource(R.drawable.list_selector);

		        String music_artist="";
		        String music_title = "";
		        // -1 marks that no album id was read, in which case the artwork step below is
		        // skipped and the image keeps whatever the recycled view showed.
		        int album_id = -1;
			
		        if(position == 0){
		        	music_title = getString(R.string.add_all_songs);
		        	holder.v1.setVisibility(View.GONE);
		        	holder.image.setVisibility(View.GONE);
		        	holder.addicon.setVisibility(View.VISIBLE);
		        	holder.addicon.setBackgroundResource(R.drawable.icon_enqueue);
		        	rowView.setBackgroundResource(R.drawable.row_header);
		        }else{
		        
		        	// Cursor row for this list row, e.g. list position 3 shows cursor row 2.
		        	int c = position-1;
                	rowView.setBackgroundResource(R.drawable.list_selector);
		        
       	    	        holder.v1.setVisibility(View.VISIBLE);
       	    		holder.image.setVisibility(View.VISIBLE);
       	    	        holder.addicon.setVisibility(View.GONE);
		        
		        
			         // The album id is read before the artist, so if only the artist lookup
			         // throws, the row still gets its cover and shows "Unknown Artist".
			         try
		        	{
		        	    int coverart_column_index = m_music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
		        	    int music_column_index = m_music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		        	    m_music_cursor.moveToPosition(c);
                		album_id = m_music_cursor.getInt(coverart_column_index);
		        	    music_artist = m_music_cursor.getString(music_column_index);
		        	}catch(Exception e){
		        		music_artist = "Unknown Artist";
		        		Log.d(TAG,"No artist");
		        	}
		                 
		        	// A failed title lookup leaves the first line empty.
		        	try
		        	{
		        	    int music_column_index = m_music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		        	    m_music_cursor.moveToPosition(c);
		        	    music_title = m_music_cursor.getString(music_column_index);
		        	}catch(Exception e){
		        		Log.d(TAG,"No title");
		        	}
		        }
		        
		        // Set the text for the TextViews
		        
		        if(holder.v != null)holder.v.setText(music_title);
		        if(holder.v1 != null)holder.v1.setText(music_artist);
		        if(album_id != -1)
		        {
		            try
		            {
		                holder.image.setAdjustViewBounds(false);
		                // When the loader returns null, the missing-cover drawable replaces the
		                // empty bitmap below; an exception falls back to the same drawable.
		                Bitmap cover_art = MusicImageLoader.getArtwork(m_context, -1L, album_id, false);
		                holder.image.setVisibility(View.VISIBLE);
		                holder.image.setTag(cover_art);	
		                holder.image.setImageBitmap(cover_art);
		                if (cover_art==null){
		                	holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
		                }
		                
		            }
		            catch(Exception e)
		            {
		                // Problem to get the relative image
		                Log.e(TAG, "Problem getting music coverart.");
		                holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
		            }
		        }
		      }
		        return rowView;
        }
    }

    /**
     * Opens the radio play screen when the now-playing location is "radio" in any case, and the
     * music play screen otherwise, including when no location is set.
     */
    class gotoplayer_clicker implements View.OnClickListener {
    	public void onClick(View v){
    		 String nplocation = Nowplayingbar.getNPLocation();
    		 if(nplocation != null){
    
    			if(nplocation.equalsIgnoreCase("radio")){
    		        Intent radio_play_screen_intent =
    		                new Intent(v.getContext(), RadioPlayScreenActivity.class);
    		                startActivityForResult(radio_play_screen_intent, 0);
    		                    
    			}else{
    				 Intent music_play_screen_intent =
 			                new Intent(v.getContext(), PlayScreenActivity.class);
 			                startActivityForResult(music_play_screen_intent, 0);
    			}
    			 
			}else{
	    		 Intent music_play_screen_intent =
		                new Intent(v.getContext(), PlayScreenActivity.class);
		                startActivityForResult(music_play_screen_intent, 0);
			 }
	    }
    }
    
    class searchbutton_clicker implements View.OnClickListener {
    	public void onClick(View v){
	    	 // Search is handled by the parent activity, as in onSearchRequested.
	    	 SongsList.this.getParent().onSearchRequested();
    	}
	}
    /**
     * Repeats songs_Enqueue but keeps its own list and intent, so its dialog callback reads
     * songs_Enqueue_clicker.this.list rather than the activity's field.
     */
    class songs_Enqueue_clicker implements View.OnClickListener {
        long[] list;
    	Intent play_screen_intent;
    	public void onClick(View v){
              list = listofsongs();
	 		      play_screen_intent = new Intent(v.getContext(), com.zendanor.denonclub.music.PlayScreenActivity.class);
    		final AlertDialog.Builder builder = new AlertDialog.Builder(SongsList.this.getParent());
	        builder.setTitle(SongsList.this.getString(R.string.add_all_songs));
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	if(PlaylistManagement.queue_control(getApplicationContext(), item, songs_Enqueue_clicker.this.list) == "play"){
	 		    			startActivityForResult(play_screen_intent, 0);
	 		    	}
	
	            }

	        });
	        builder.show();
    	}
	}
}
