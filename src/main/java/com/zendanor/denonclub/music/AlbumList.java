/*
 * Lists every album in external media storage, sorted by name without regard to case, headed by an
 * "all songs" row, as a child screen of a tab group. onCreate queries the albums table for name,
 * artist and id and binds the managed cursor to AlbumAdapter. The adapter maps list position p to
 * cursor row p-1 and shows album name, artist and cover. A tap on an album opens its songs with
 * its id, name and artist; the header row opens the full song list, both through the parent
 * TabGroupActivity. The scroll position and the now-playing bar views live in static fields shared
 * across instances.
 */
package com.zendanor.denonclub.music;

import android.app.ListActivity;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;
import com.zendanor.denonclub.tabs.TabGroupActivity;

public class AlbumList extends ListActivity {
	protected static final String TAG = "AlbumList";
	
	Cursor m_music_cursor;
	/**
	 * Managed cursor of album name, artist and id; the adapter and the click handler both
	 * reposition it.
	 */
	Cursor m_albums_cursor;
	/**
	 * Indexes into m_albums_cursor resolved in onCreate; they stay 0 if the query throws.
	 */
	int m_artist_index;
	int m_album_index;
	int m_album_id_index;
	/**
	 * Number of albums, not counting the "all songs" row at position 0.
	 */
	int m_list_count;
	/**
	 * Saved as the first visible row in onPause, re-applied in onStart, reset to 0 on back;
	 * static, so every instance shares it.
	 */
	static int listlocation = 0;	

	Context mcontext;
	MusicImageLoader musicimageloader;
	String oldstation_id = null;
	int oldsong_id = -1;
	Nowplayingbar npbar = new Nowplayingbar();
	/**
	 * Static, so updateNPbar writes to the views bound by the instance that ran onCreate most
	 * recently.
	 */
	static TextView artist;	// NPbar artist
	static TextView track;	// NPbar track
	static ImageView image;	// NPbar image
	static Button nowplayingbutton;

	
	/**
	 * Needs the static bar views bound in onCreate first.
	 */
	public void updateNPbar(){
		artist.setText(npbar.getArtist());
		track.setText(npbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));
		
		Log.i(TAG,"UpdatedBar");
	}	

	@Override
	public void onStart() {
		super.onStart();

		Home.checkforexit();
		npbar.SetNPbar(this);
		updateNPbar();
		
		RelativeLayout coverbar = (RelativeLayout) findViewById(R.id.thesongscoverbar);
		coverbar.setVisibility(View.GONE);
		
		// The NAVIGATION TEXT
		TextView navigation = (TextView)findViewById(R.id.navigation);
		navigation.setText(getString(R.string.albums));
		this.getListView().setSelection(listlocation);
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		listlocation = 0;
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		listlocation = this.getListView().getFirstVisiblePosition();
	}
	
	
	@Override
	public boolean onSearchRequested() {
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

		
		String[] albums_projection = new String [] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM_ID,
		};

		String[] albumcolumn_projection = new String[] {	MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Albums._ID,
				};


		try{
			// NOCASE collation sorts "abba" next to "Abba" instead of putting every upper-case
			// name first.
			m_albums_cursor = managedQuery(
					MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					albumcolumn_projection,
					null,
					null,
					MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC");

			// MediaStore.Audio.Media.ARTIST names the same "artist" column that Albums.ARTIST put
			// in the projection.
			m_artist_index = 
				m_albums_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
			m_album_index =
				m_albums_cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
			m_album_id_index = 
				m_albums_cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);

		}catch (Exception e){
			Log.d(TAG,"bad query");
		}
		
		// If the query failed and the cursor is null, getCount throws, the empty catch takes it
		// and no adapter is set, so the list stays empty.
		try{
			m_list_count = m_albums_cursor.getCount();	
	
			this.setListAdapter(new  AlbumAdapter(this.getApplicationContext()));

			this.getListView().setCacheColorHint(Color.TRANSPARENT);
		}catch (Exception e){
			
		}
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Example: a tap on position 1 reads cursor row 0, the first album by name; its artist
		// comes from that row, not from an intent extra.
		if (position > 0){
			String item = (String) getListAdapter().getItem(position-1);
			m_albums_cursor.moveToPosition(position - 1);
			String selectedalbum = m_albums_cursor.getString(m_album_index);
			String selectedartist = m_albums_cursor.getString(m_artist_index);
			
			int albumid = Integer.parseInt(item);
			Intent display_songs_intent = new Intent(this.getParent(),SongsForAlbumListActivity.class);
			display_songs_intent.putExtra("albumid", albumid);
			display_songs_intent.putExtra("selectedartist", selectedartist);
			display_songs_intent.putExtra("selectedalbum", selectedalbum);
			((TabGroupActivity)this.getParent()).startChildActivity("SongsForAlbumListActivity", display_songs_intent);

		}else{

			// The header row opens the full song list with no extras.
			Intent display_songs_intent = new Intent(this.getParent(),SongsList.class);
			((TabGroupActivity)this.getParent()).startChildActivity("SongsList", display_songs_intent);
		}
		
	}
	



public class AlbumAdapter extends BaseAdapter {

	public AlbumAdapter(Context c) {
		m_context = c;
	}
	
	/**
	 * One extra row for "all songs": five albums give a count of 6.
	 */
	public int getCount() {
		return m_list_count + 1;
	}
	
	/**
	 * Takes a cursor row index, not a list position; the click handler subtracts 1 first.
	 */
	public Object getItem(int arg0) {
		m_albums_cursor.moveToPosition(arg0);
		return m_albums_cursor.getString(m_album_id_index);
	}

	
	public long getItemId(int position) {
		return position;
	}
	
	
	/**
	 * Caches a row's text lines and icon so recycled rows skip findViewById.
	 */
	class ViewHolder{
		TextView v;
		TextView v1;
		ImageView image;
	}
	
	/**
	 * Row 0 shows only the "all songs" label; any other position p shows album and artist from
	 * cursor row p-1 and loads that album's cover.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		String album;
		String artist;
		int album_id = -1;
		

		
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
        
		// A recycled row may carry hidden icon and second line from position 0, so album rows set
		// them visible again in the else branch.
		if (position == 0){
			album = getString(R.string.all_songs);
			artist = "";
			holder.image.setVisibility(View.GONE);
			holder.v1.setVisibility(View.GONE);
		}else{
			position = position - 1;
			holder.image.setVisibility(View.VISIBLE);
			holder.v.setVisibility(View.VISIBLE);
			holder.v1.setVisibility(View.VISIBLE);
			
			
			try{
				m_albums_cursor.moveToPosition(position);
				album = m_albums_cursor.getString(m_album_index);
				artist = m_albums_cursor.getString(m_artist_index);
				album_id = m_albums_cursor.getInt(m_album_id_index);

			}catch (Exception e){
				album = getString(R.string.unknown_album);
				artist = getString(R.string.unknown_artist);
				Log.d(TAG,"No artist");
			}

		}

        if (holder.v != null) {
        	holder.v.setText(album);
        }
        if (holder.v1 != null) {
        	holder.v1.setText(artist);
        }

        // Row 0 keeps album_id at -1, so only album rows load a cover.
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
   * Opens the radio play screen when the now-playing location is "radio" in any letter case, and
   * the music play screen otherwise, also when no location is set.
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
				AlbumList.this.getParent().onSearchRequested();
			}
		}


}
