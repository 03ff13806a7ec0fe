/*
 * Shows the songs of one album from the device's media store and lets the user queue or play them.
 * onCreate reads the album id, artist and album name from the launching intent, queries every
 * audio row with that album id sorted by track number, and hands the shared cursor to
 * MusicAdapter; the adapter, listofsongs and getItem each move that one cursor themselves. Tapping
 * a row calls getItem first, which records the row's song id and title in fields that the
 * five-choice dialog then reads. The enqueue button offers the same choices for the whole album,
 * and both pass the chosen index to PlaylistManagement.queue_control.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class SongsForAlbumListActivity extends ListActivity {
	protected static final String	TAG	= "SongsForAlbumList";
	/**
	 * album_id comes from the intent extras and is used for both the track query and the cover
	 * lookup.
	 */
	int album_id, selectedAlbumID;
	Context mcontext;
	String oldstation_id = null;
	Intent play_screen_intent;
	/**
	 * Dialog choices, filled in onCreate. Their order matters, because the chosen index is passed
	 * straight to queue_control.
	 */
	final CharSequence[] items =  new CharSequence[5];
	/**
	 * Both are set as a side effect of MusicAdapter.getItem and read by the row dialog that
	 * follows it.
	 */
	String selected_song;
	String m_song_id;
	String selectedartist, selectedalbum;
	Cursor m_cursor;
	/**
	 * Static, so one saved scroll position is shared by every instance of this screen.
	 */
	static int listlocation = 0;
	int m_list_count;
	int  m_album_id_column, oldsong_id = -1;
	int	 m_duration_column, m_title_column;
	Nowplayingbar npbar = new Nowplayingbar();
    /**
     * Static views for the now-playing bar, rebound in each onCreate, so they point at the views
     * of the instance created most recently.
     */
    static ImageView image;
    static TextView artist;
    static TextView track;
    static Button nowplayingbutton;
    
    /**
     * Fills the now-playing bar from npbar. It relies on the static views that onCreate assigned.
     */
    public void updateNPbar() {
		artist.setText(npbar.getArtist());
		track.setText(npbar.getTrack());
    	image.setImageBitmap(npbar.getCover(mcontext));
    	Log.i(TAG,"UpdatedBar");
    }
    
	@Override public void onStart(){
		super.onStart();
		Home.checkforexit();
        // Hands this activity to Nowplayingbar before the bar is redrawn, so the bar reflects the
        // current playback on every return to the screen.
        Nowplayingbar.SetNPbar(this);
        updateNPbar();
        TextView navigation = (TextView) findViewById(R.id.navigation);
        navigation.setText(selectedalbum);
        RelativeLayout thesongscoverbar = (RelativeLayout)findViewById(R.id.thesongscoverbar);
        thesongscoverbar.setVisibility(View.VISIBLE);
        TextView npartist = (TextView) this.findViewById(R.id.selectedArtist);
        npartist.setText(selectedartist);
        TextView album = (TextView) this.findViewById(R.id.selectedAlbum);
        album.setText(selectedalbum);
        // Restores the row saved by onPause; onBackPressed sets it back to 0.
        getListView().setSelection(listlocation);
        
        //Get cover artwork
        Bitmap scaledartwork;
		try {
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			// Appends the album id to the media store album-art URI, so the cover is looked up by
			// album rather than by song.
			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			ContentResolver res = getContentResolver();
			InputStream in = res.openInputStream(uri);
			Bitmap artwork = BitmapFactory.decodeStream(in);
			// If decoding yields null, the image view keeps whatever the layout set.
			if (artwork != null) {
				// find the album art image view and scale it
				ImageView iv = (ImageView) findViewById(R.id.selectedAlbum_cover);
				if (iv != null) {
					// Forces the cover to 150 by 150 pixels whatever the source size is.
					scaledartwork = Bitmap.createScaledBitmap(artwork, 150, 150, true);
					iv.setImageBitmap(scaledartwork);
				}
			} 
		} catch (Exception e) {
				 ImageView iv = (ImageView) findViewById(R.id.selectedAlbum_cover);
	             iv.setImageResource(R.drawable.nowplaying_album_missing_cover);
		}
        
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The field is static, so the next album opened also starts at the top.
		listlocation = 0;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // Remembers the first visible row so returning to this screen scrolls back to it; a screen
        // left with back keeps the reset to the top.
        listlocation = isFinishing() ? 0 : getListView().getFirstVisiblePosition();
	}
	
    @Override public boolean onSearchRequested() {
        // Search is handled by the parent activity, and true tells the system it was taken care
        // of.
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
        ImageView actionbar = (ImageView)findViewById(R.id.image);
        // The action bar tint depends on which app name string this build carries; if none of the
        // three match, the layout's own background stays.
        if (getString(R.string.app_name).equals(getString(R.string.audio))) {
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
        }else if (getString(R.string.app_name).equals(getString(R.string.travel))) {
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
        }else if (getString(R.string.app_name).equals(getString(R.string.club))) {
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
        }
        image = (ImageView)findViewById(R.id.nowplayingbar_cover);
        artist = (TextView)findViewById(R.id.nowplaying_artist);
        track = (TextView)findViewById(R.id.nowplaying_track);
        nowplayingbutton = (Button) findViewById(R.id.gotoplayer_button);
        
        // Looks up the same view that was just stored in nowplayingbutton, and gives it the
        // listener that opens the player.
        Button gotoplayer = (Button)findViewById(R.id.gotoplayer_button);
        gotoplayer.setOnClickListener(new gotoplayer_clicker());
        
        ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
        search_button.setOnClickListener(new searchbutton_clicker());
        
        Button songs_Enqueue = (Button) findViewById(R.id.enqueue_button);
        songs_Enqueue.setOnClickListener(new songs_Enqueue_clicker());
        
        
        	album_id = getIntent().getExtras().getInt("albumid");
        	selectedartist = getIntent().getExtras().getString("selectedartist");
        	selectedalbum = getIntent().getExtras().getString("selectedalbum");
        	String[] mediastore_columns = {
    				MediaStore.Audio.Media._ID, 
    				MediaStore.Audio.Media.DATA,
    				MediaStore.Audio.Media.DISPLAY_NAME,
    				MediaStore.Audio.Media.SIZE,
    				MediaStore.Audio.Media.ARTIST, 
    				MediaStore.Audio.Media.TITLE, 
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.DURATION
    		};
    		// The album id is built into the selection text rather than passed as an argument.
    		// Rows come back in track order, compared without regard to case.
    		m_cursor = managedQuery
    				( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    						mediastore_columns,
							MediaStore.Audio.Media.ALBUM_ID + " = " + 
							Integer.toString(album_id),
							null, 
							MediaStore.Audio.Media.TRACK
							+" COLLATE NOCASE ASC"
							);

    		// The count is taken once, so the adapter's length is fixed at the size the query had
    		// when the screen was created.
    		m_list_count = m_cursor.getCount();
    		setListAdapter(new MusicAdapter(getApplicationContext()));
    		getListView().setCacheColorHint(Color.TRANSPARENT);
			
    		// Column indices are cached here for getView, which reads duration and title on every
    		// row.
    		m_duration_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
    		m_album_id_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
    		m_title_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

    }
    
    /**
     * Reads this screen's cursor. It walks every row with moveToPosition, which leaves the cursor
     * on the last row; readers must reposition before use.
     */
    public long[] listofsongs() {
		long[] list;
		list = new long[m_list_count];
		for (int x = 0; x < m_list_count; x++) {
			int icolumn;
			m_cursor.moveToPosition(x);
			icolumn = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			// _ID is read as an int and widened to long. For example, three tracks with ids 12, 40
			// and 7 in track order give {12, 40, 7}.
			list[x] = m_cursor.getInt(icolumn);
		}
		return list;
	}
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// getItem must run before the dialog is built: it moves the cursor to the tapped row and
		// sets m_song_id and selected_song, which give the dialog its title and song id.
		String item = (String) getListAdapter().getItem(position);
		play_screen_intent =  new Intent(v.getContext(), PlayScreenActivity.class);
		final Intent play_intent = new Intent(
		"com.zendanor.denonclub.music.action.PLAY");
		play_intent.putExtra("filename", item);
		play_intent.putExtra("songid", m_song_id);
		// The dialog is built on the parent activity rather than on this one.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle(selected_song);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			// Here item is the index of the chosen entry in items, not the row's file path.
			public void onClick(DialogInterface dialog, int item) {
				int songid = Integer.parseInt(m_song_id);
				// A one-element list, so the queue action applies to the tapped song only.
				long[] list = {songid};
				if (PlaylistManagement.queue_control(getApplicationContext(), item, list) == "play") {
					startActivityForResult(play_screen_intent, 0);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public class MusicAdapter extends BaseAdapter {
		private Context m_context;

		public MusicAdapter(Context c) {
			m_context = c;
		}

		@Override
		public int getCount() {
			// Matches the count taken in onCreate, not a fresh cursor count.
			return m_list_count;
		}

		@Override
		public Object getItem(int position) {
			int music_column_index = m_cursor
			.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			m_cursor.moveToPosition(position);
			String filename = m_cursor.getString(music_column_index);
			int songid_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			m_song_id = m_cursor.getString(songid_column);
			int songname_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			selected_song = m_cursor.getString(songname_column);
			return filename;
		}

		@Override
		public long getItemId(int position) {
			// The list position stands in as the id, not the media store _ID.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			 ViewHolder holder;
		        // A recycled row view already carries its ViewHolder, so views are inflated and
		        // looked up only when convertView is null.
		        if (v == null)
		        {
		            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.musiclistitem, null);
		            
		            holder = new ViewHolder();
		            holder.firstLine = (TextView) v.findViewById(R.id.firstLine);
		            holder.secondLine = (TextView) v.findViewById(R.id.secondLine);
		            holder.image = (ImageView) v.findViewById(R.id.musicmainicon);
		            
		            v.setTag(holder);
		            
		        }
		        else
		        {
		            holder = (ViewHolder)v.getTag();
		        }
			// The selector background is set again on every call, because recycled views can come
			// from any row.
			v.setBackgroundResource(R.drawable.list_selector);
			String title = "";
			String songartist = "";
			int album_id = -1;
			int songartist_index = -1;
				// A missing column or unreadable row lands in the catch, leaving the artist empty
				// while the row is still drawn.
				try {
					int album_id_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
					songartist_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
					m_cursor.moveToPosition(position);
				    int duration = m_cursor.getInt(m_duration_column);
					album_id = m_cursor.getInt(album_id_index);
					songartist = m_cursor.getString(songartist_index);
					String time = String.format("%d:%02d",
				        TimeUnit.MILLISECONDS.toMinutes(duration),
				        TimeUnit.MILLISECONDS.toSeconds(duration) - 
				        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                    );
				} catch (Exception e) {
					Log.d(TAG,"No artist");
				}
			
				// The title is read in its own try block, so a failure reading the artist does not
				// blank the title.
				try {
					m_cursor.moveToPosition(position);
					title = m_cursor.getString(m_title_column);    
				} catch (Exception e) {
					Log.d(TAG,"No title");
				}
				TextView mt = (TextView) v.findViewById(R.id.firstLine);
				TextView st = (TextView) v.findViewById(R.id.secondLine);
				
				// The text of a line is set only if the inflated row contains that view.
				if (mt != null) {
		            holder.firstLine.setText(title); 
		        }
		        if(st != null){
		            st.setText(songartist);
		        }
		        
		        //Get cover artwork
		        int nocoveronthisscreen = 0;
		        if (nocoveronthisscreen ==1) {
		        	try {
			        	holder.image.setAdjustViewBounds(false);
		        		Bitmap artwork = MusicImageLoader.getArtwork(m_context, -1, album_id, false);
		        		holder.image.setVisibility(View.VISIBLE);
		        		holder.image.setTag(artwork);
		        		holder.image.setImageBitmap(artwork);
		        		if(artwork == null){
		        			holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
		        		}
		        		
		        	} catch (Exception e) {
		        		Log.e(TAG,"Problem getting music coverart.");
		        	}
		        } else {
        			// Hides the per-row icon, so each row shows title and artist only.
        			ImageView mi = (ImageView) v.findViewById(R.id.musicmainicon);
	                mi.setVisibility(View.GONE);
		        }
			return v;
		}
		
		 /**
		  * Holds the row's views on its tag, so rebinding a recycled row skips findViewById.
		  */
		 class ViewHolder {
		        TextView firstLine;
		        TextView secondLine;
		        ImageView image;
		    }

	}
	class gotoplayer_clicker implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String nplocation = npbar.getNPLocation();
			// Any location other than "radio", in any letter case, and a null location both open
			// the music player screen.
			if (nplocation != null) {
				if (nplocation.equalsIgnoreCase("radio")) {
					Intent radio_play_screen_intent =  new Intent(v.getContext(), RadioPlayScreenActivity.class);
					startActivityForResult(radio_play_screen_intent, 0);
				} else {
			    	Intent music_play_screen_intent =  new Intent(v.getContext(), PlayScreenActivity.class);
			    	startActivityForResult(music_play_screen_intent, 0);
				}
			} else {
				Intent music_play_screen_intent =  new Intent(v.getContext(), PlayScreenActivity.class);
				startActivityForResult(music_play_screen_intent, 0);
			}
		}
	}
	class searchbutton_clicker implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Does the same as onSearchRequested: the parent activity runs the search.
			SongsForAlbumListActivity.this.getParent().onSearchRequested();
		}
	}
	class songs_Enqueue_clicker implements View.OnClickListener {
		/**
		 * The song id list is captured when the button is clicked, and the dialog callback uses
		 * that snapshot.
		 */
		long[] list;
		Intent play_screen_intent;
		@Override
		public void onClick(View v) {
			// Walks the whole cursor and leaves it on the last row, so the adapter has to move it
			// again before reading.
			this.list = listofsongs();
			play_screen_intent =  new Intent(v.getContext(), PlayScreenActivity.class);
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(getString(R.string.add_all_songs));
			builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) { 
				// The chosen index and every song id of the album go to queue_control; the player
				// opens only when it answers "play".
				if (PlaylistManagement.queue_control(getApplicationContext(), item, songs_Enqueue_clicker.this.list) == "play") {
					startActivityForResult(play_screen_intent, 0);
				}
			}});
			builder.show();
		}
	}
}
