/*
 * Lists the songs of one artist, chosen by name and id in the intent extras, from the device media
 * store in case-insensitive title order, with an extra first row that queues all of them. onCreate
 * runs the query and stores the cursor and its row count in fields that the adapter, listofsongs
 * and the click handlers all read, moving that one cursor as they go. Tapping a song or the header
 * opens a five-choice dialog whose chosen index goes to PlaylistManagement.queue_control, and a
 * "play" result opens the player screen. onStart switches on row drawing, refreshes the
 * now-playing bar and restores the scroll position that onPause saved in a static field.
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

public class SongsForArtistListActivity extends ListActivity {
	 protected static final String TAG = "SongsForArtistList";
	 Cursor m_cursor;
	 int m_duration_column;
	 int m_album_id_column;
	 int m_title_column;
	 /**
	  * Row count of m_cursor; the adapter reports one more than this to make room for the header
	  * row.
	  */
	 int m_list_count = 0;
	 /**
	  * m_song_id and selected_song are written by getItem as a side effect and read later by the
	  * song dialog for its title and the id it queues.
	  */
	 String m_song_id;
	 String selectedartist;
	 int selectedartistid;
	 String oldstation_id = null;
	 static TextView artist, track;
	 String selected_song;
	 static ImageView image;
	 static Button nowplayingbutton;
	 Context mcontext;
	 /**
	  * Dialog labels filled in onCreate; the index of the chosen label is passed straight to
	  * queue_control, so reordering them changes what each label sends.
	  */
	 final CharSequence[] items = new CharSequence[5];
	 int oldsong_id = -1;
	 Intent play_screen_intent;
	 /**
	  * Set to 1 in onStart and back to 0 in onBackPressed; getView binds rows only while it is 1.
	  */
	 int stopprocessing = 0;
	 int album_id;
	 long[] list;
	 Nowplayingbar npbar = new Nowplayingbar();
	 /**
	  * Static so the first visible row survives across instances of this screen; onPause stores it
	  * and onStart scrolls back to it.
	  */
	 static int listlocation = 0;
	 
	 String selectedalbum;
	 int selectedAlbumID;
	 
	 /**
	  * Copies the artist and track held statically by Nowplayingbar into this screen's bar and
	  * asks the npbar instance for the cover, using the views found in onCreate.
	  */
	 public void updateNPbar()
	 {
	  artist.setText(Nowplayingbar.getArtist());
	  track.setText(Nowplayingbar.getTrack());
	  image.setImageBitmap(npbar.getCover(mcontext));
	  Log.i("SongsForArtistList", "UpdatedBar");
	 }
	 
	 @Override
	    public void onStart() {
	        super.onStart();
	        Home.checkforexit();
	        Nowplayingbar.SetNPbar(this);
	        updateNPbar();
	        TextView navigation = (TextView) findViewById(R.id.navigation);
	        navigation.setText(selectedartist);
	        
	        TextView npartist = (TextView) findViewById(R.id.selectedArtist);
	        npartist.setText(selectedartist);
	        
	        // Row drawing is switched on here, after onCreate has set the adapter, so the list
	        // fills only once the screen has started.
	        stopprocessing = 1;
	        getListView().setSelection(listlocation);
	        
	        try
	        {
	         // Album art is read as a stream from the media store albumart URI with album_id
	         // appended, so id 12 gives .../albumart/12, and is scaled to 150 by 150 pixels.
	         Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	  		 Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

	  		 ContentResolver res = getContentResolver();
	  		 InputStream in = res.openInputStream(uri);
	  		 Bitmap artwork = BitmapFactory.decodeStream(in);
	  		 in.close();
	  		 // A stream that decodes to null leaves the cover view as it was; only an exception,
	  		 // such as a missing art file, swaps in the placeholder.
	  		 if (artwork != null)
	  		 {
	  		  ImageView iv = (ImageView) findViewById(R.id.selectedAlbum_cover);
	  		  if(iv!=null)
	  		  {
	  			  Bitmap scaledartwork=Bitmap.createScaledBitmap(artwork,150,150,true);
	  			  iv.setImageBitmap(scaledartwork);
	  		  }
	  		 }
	     }
	         catch (Exception e)
	         {
	          ImageView iv = (ImageView) findViewById(R.id.selectedAlbum_cover);
	          iv.setImageResource(R.drawable.nowplaying_album_missing_cover);
	         }
	        
	  		 
	    }
	 
	 @Override 
	 	protected void onPause() 
	 	{
	 	  super.onPause();
	 	  // Saved on every pause, so returning from the player screen puts the list back at the
	 	  // same first visible row.
	 	  listlocation = getListView().getFirstVisiblePosition();
	 	}
	 
	@Override
    public boolean onSearchRequested() {
        // Search is handled by the parent activity hosting this screen, which is also the context
        // the dialogs here are built on.
        getParent().onSearchRequested();
        return true;
    }
	
	public void onBackPressed() {
        super.onBackPressed();
    // Leaving by back resets both the drawing flag and the saved position, so the next opening of
    // this screen starts at the top.
    stopprocessing = 0;
    listlocation = 0;
    }


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listplaceholder);
	
		// Kept for updateNPbar, which passes a Context to the cover lookup.
		mcontext = this;
		items[0] = getString(R.string.play_now);
		items[1] = getString(R.string.play_next);
        items[2] = getString(R.string.add_to_queue);
        items[3] = getString(R.string.replace_queue);
        items[4] = getString(R.string.cancel);
        
        ImageView actionbar = (ImageView) findViewById(R.id.image);
        // The action bar background is picked by comparing the app name with three flavour names;
        // if none match, the layout's own background stays.
        if (getString(R.string.app_name) .equals(getString(R.string.audio)))
        {
         actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
        }
		else if(getString(R.string.app_name) .equals(getString(R.string.travel)))
		{
		 actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);  
		}
		else if(getString(R.string.app_name) .equals(getString(R.string.club)))
		{
		 actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);  
		}
        // These views go into static fields shared by every instance of this screen, and
        // updateNPbar writes into them.
        image  = (ImageView) findViewById(R.id.nowplayingbar_cover);
        artist = (TextView) findViewById(R.id.nowplaying_artist);
        track  = (TextView) findViewById(R.id.nowplaying_track);
		nowplayingbutton = (Button) findViewById(R.id.gotoplayer_button);
		
		Button gotoplayer = (Button) findViewById(R.id.gotoplayer_button);
		gotoplayer.setOnClickListener(new gotoplayer_clicker());
	
		ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
		search_button.setOnClickListener( new searchbutton_clicker() );
		
		Button songs_Enqueue = (Button) findViewById(R.id.enqueue_button);
		songs_Enqueue.setOnClickListener( new songs_Enqueue_clicker() );
		
		
		// getExtras must be non-null here; the caller has to supply both the artist name and its
		// numeric id.
		selectedartist = this.getIntent().getExtras().getString("selectedartist");
		selectedartistid = this.getIntent().getExtras().getInt("selectedartistid");
			
		// Query all songs by the selected artist, sorted by title
		String []mediastore_columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION };
		// This is a managed query, so the activity handles the cursor's life cycle. Each instance
		// of this screen keeps its own cursor.
		m_cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediastore_columns, "artist_id = "+Integer.toString(selectedartistid), null, "title COLLATE NOCASE ASC");
		// m_list_count is set only here, so the adapter and listofsongs use this count for the
		// life of the screen.
		m_list_count = m_cursor.getCount();
	
		setListAdapter(new MusicAdapter(getApplicationContext())); // Access the m_cursor in the adapter
		getListView().setCacheColorHint(Color.TRANSPARENT);

		// Column indexes are looked up after setListAdapter but before any row is bound, which is
		// safe because binding waits for onStart.
		m_duration_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
		m_album_id_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
		m_title_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);  
	}
	
	/**
	 * This reads every song id from this screen's cursor, in title order, and moves the cursor
	 * while doing so. If the count is 0 it returns an empty array. m_list_count must still match
	 * m_cursor, because both are set together in onCreate.
	 */
	public long[] listofsongs()
	{
	 long[] list = new long[m_list_count];
	 int x;
	 for(x=0;x < m_list_count;x++)
	 {
	  m_cursor.moveToPosition(x);
	  int songid_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
	  // Ids are read with getInt and widened to long, so each entry holds the id as an int value.
	  list[x] = m_cursor.getInt(songid_column);
     }
	 return list;
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

    
 // Get name of selected music file; row 0 is the "add all songs" header
        if(position>0)
        {
         // getItem moves the cursor and fills m_song_id and selected_song, which the dialog title
         // and its click handler rely on, so it has to run before the builder.
         String item = (String) getListAdapter().getItem(position-1);
         play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
         Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PLAY");
         play_intent.putExtra("filename",item);
         play_intent.putExtra("songid", m_song_id);
     
         AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
         builder.setTitle(selected_song);
         builder.setItems(items, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int item) {
              // The id is parsed when a choice is made and wrapped in a one-element array, so
              // queue_control receives the same array form as on the add-all path.
              int songid = Integer.parseInt(m_song_id);
              long list[] = {songid};
              if(PlaylistManagement.queue_control(getApplicationContext(), item, list) == "play")
              {
               // The player screen opens only when queue_control reports "play"; the other choices
               // just change the queue.
               startActivityForResult(play_screen_intent,0); 
              }
             }
         });
         AlertDialog alert = builder.create();
         alert.show();
        }
        else
        {
         songs_Enqueue();
        }
    }
	public void songs_Enqueue()
	{
	  // The whole list is read into the list field before the dialog opens and the handler uses
	  // that field, so each choice acts on all of the artist's songs in title order.
	  list = listofsongs();
      play_screen_intent = new Intent(getApplicationContext(), PlayScreenActivity.class);
      AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
      
      builder.setTitle(getString(R.string.add_all_songs));
      builder.setItems(items, new DialogInterface.OnClickListener() {
  
          public void onClick(DialogInterface dialog, int item) {
           if(PlaylistManagement.queue_control(getApplicationContext(), item, list) == "play")
           {
            startActivityForResult(play_screen_intent,0);
           }
          }
      });
      builder.show();
	}
    
    /**
     * Adapter over the activity's m_cursor; it holds no rows of its own and reads the outer fields
     * for the count, the column indexes and the drawing flag.
     */
    public class MusicAdapter extends BaseAdapter { 

    	 public MusicAdapter(Context c) {
         	m_context = c;
         }
    	 
    	 public int getCount() {
    		 // One extra row for the "add all songs" header
    		 return m_list_count + 1;
         }

         /**
          * Returns the file path at cursor row arg0, which callers must already have shifted past
          * the header, and records that row's id and title in fields for the dialog.
          */
         public Object getItem(int arg0) {
        // Get filestring
        	int music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        	m_cursor.moveToPosition(arg0);
        	String filename = m_cursor.getString(music_column_index);
        	
        // Get song_id
        	int songid_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        	m_song_id = m_cursor.getString(songid_column);
        	
        // Get song title
        	int songname_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        	selected_song = m_cursor.getString(songname_column);
        	return filename; 
         }

         /**
          * Row ids are plain list positions, header included.
          */
         public long getItemId(int position) {
            return position;
         }
         
     	/**
     	 * Caches the two text views and two icons of one inflated row so recycled rows skip
     	 * findViewById.
     	 */
     	class ViewHolder{
    		TextView v;
            TextView v1;
            ImageView image;
            ImageView addicon;
    	}
         
         public View getView(int position, View convertView, ViewGroup parent) {
        	 View v = convertView;
        	 // Until onStart sets the flag, convertView is returned as given and nothing is bound.
        	 if(stopprocessing==1)
        	 {
        		 ViewHolder holder;
                 int album_id = -1;
                 boolean nocoveronthisscreen = false;
                 if (v == null) {
                     LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                     v = vi.inflate(R.layout.musiclistitem, null);
                     holder = new ViewHolder();
                     holder.v = (TextView) v.findViewById(R.id.firstLine);
                     holder.v1 = (TextView) v.findViewById(R.id.secondLine);
                     holder.image = (ImageView) v.findViewById(R.id.musicmainicon);
                     holder.addicon= (ImageView) v.findViewById(R.id.tuneinicon);
                     v.setTag(holder);
                 } else {
                	holder = (ViewHolder)v.getTag();
                 }
                 						
                 v.setBackgroundResource(R.drawable.list_selector);
                 String artist = "";
                 String title = "";
                 // Each branch resets the visibility of the second line, cover and enqueue icon,
                 // because a recycled view may last have been the other kind of row.
                 if(position==0)
                 {
                  title = getString(R.string.add_all_songs);
                  holder.v1.setVisibility(View.GONE);
           		  holder.image.setVisibility(View.GONE);
           		  holder.addicon.setVisibility(View.VISIBLE);
           		  holder.addicon.setBackgroundResource(R.drawable.icon_enqueue);
           		  v.setBackgroundResource(R.drawable.row_header);
           		  
                 }
                 else
                 {
                	 // Shift to the cursor row: list position 1 is cursor row 0.
                	 position=position-1;
                	 v.setBackgroundResource(R.drawable.list_selector);
           		  holder.v1.setVisibility(View.VISIBLE);
           		  holder.image.setVisibility(View.VISIBLE);
           		  holder.addicon.setVisibility(View.GONE);
           		  
           		// Album id and artist are read in one try; on failure the artist is blank and
           		// album_id stays -1, which skips the cover below.
           		try
                 {
                 int album_id_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID); 
                 int artist_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST); 
                 m_cursor.moveToPosition(position);
                 m_cursor.getInt(m_duration_column);
                 album_id = m_cursor.getInt(album_id_index);
                 artist = m_cursor.getString(artist_index);
                 }catch (Exception Ex){artist = ""; Log.d(TAG, "No artist");	}
                 
                 // The title is read separately so a failure here blanks only the title and keeps
                 // the artist.
                 try
             	{
             		m_cursor.moveToPosition(position);
             		title = m_cursor.getString(m_title_column); 
             	}catch (Exception Ex){Log.d(TAG, "No title");	}
                 }
           		 
                 if(holder.v != null) {
                     holder.v.setText(title);
                   }
                   
                   if (holder.v1 != null) {
                     holder.v1.setText(artist);
                   }
               
                 // The header row leaves album_id at -1, so no cover is loaded for it.
                 if(album_id!=-1)
                 {
                  if(nocoveronthisscreen!=true)
                  {
                  	try{
                  	holder.image.setAdjustViewBounds(false); 
                  	// The cover is loaded by album id; a null result falls back to the
                  	// missing-cover drawable, and the bitmap is also stored as the view's tag.
                  	Bitmap artwork = MusicImageLoader.getArtwork(m_context, -1L, album_id , false);
                  	holder.image.setVisibility(View.VISIBLE);  
                  	holder.image.setTag(artwork);
                  	holder.image.setImageBitmap(artwork);
                  	if(artwork==null)
                     {
                  	holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
                     }
                  	}catch(Exception ProblemGettingAlbumArt){ Log.e(TAG, "Problem getting music coverart."); }
                  }
                  else{ ImageView iv = (ImageView) v.findViewById(R.id.musicmainicon); iv.setVisibility(View.GONE); }
                 }
           	 }
 			return v; 
         }
         
         private Context m_context;
    	
    }

class gotoplayer_clicker implements View.OnClickListener
{
 public void onClick(View v)
 {  
	 // Picks the player from the now-playing location: "radio" in any letter case opens the radio
	 // screen, while null or any other value opens the music player.
	 String nplocation = Nowplayingbar.getNPLocation();
	 if(nplocation!=null)
	 {
	 if(nplocation.equalsIgnoreCase("radio"))
  {
	 Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
     startActivityForResult(radio_play_screen_intent,0);
  }
	 else
	 {
		 Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
         startActivityForResult(music_play_screen_intent,0);
	 }
  }
	 else if(nplocation==null)
	 {
	 Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
     startActivityForResult(music_play_screen_intent,0);
	 }
}
}

class searchbutton_clicker implements View.OnClickListener {

 public void onClick(View v)
    {
     // Same as the search key: the request is forwarded to the parent activity.
     getParent().onSearchRequested();
     }
}

class songs_Enqueue_clicker implements View.OnClickListener
{
  public void onClick(View v)
  {
   // The enqueue button opens the same add-all dialog as tapping the header row.
   songs_Enqueue();
  }
}
}
