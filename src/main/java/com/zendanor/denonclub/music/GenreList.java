/*
 * Lists the device's audio genres from MediaStore, sorted by name without regard to case. Each row
 * shows the genre name, a count of distinct artists from a per-row members query, and the first
 * album cover found among those artists. Tapping a row opens the artist list for that genre as a
 * child of the parent tab group, passing the genre id and name. onCreate must run the genre query
 * before the adapter is set, because the adapter reads the shared cursor and the cached column
 * indexes. The static listlocation keeps the scroll position across pause and start and is reset
 * on back.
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

public class GenreList extends ListActivity {
	protected static final String TAG = "GenreList";
	String  oldstation_id = null;
	int	oldsong_id = -1;
	Cursor m_genre_cursor;
	Cursor m_artists_cursor;
	/**
	 * Set once in onCreate and returned by the adapter's getCount; it stays 0 if the query failed.
	 */
	int m_list_count;
	int m_genre_name_index;
	int m_genre_id_index;
	MusicImageLoader musicimageloader;
	static Button nowplayingbutton; 
	/**
	 * Static, so it is shared by every GenreList instance: saved in onPause, restored in onStart,
	 * reset to 0 by onBackPressed.
	 */
	static int listlocation =0;
	Nowplayingbar npbar = new Nowplayingbar();
	static TextView artist;
	static TextView track;
	static ImageView image; 
	Context mcontext;
    /**
     * Relies on the static views having been assigned in onCreate; it reads artist and track from
     * Nowplayingbar's static getters and the cover through this instance.
     */
    public void updateNPbar() {
  	  artist.setText(Nowplayingbar.getArtist());
  	  track.setText(Nowplayingbar.getTrack());
  	  image.setImageBitmap(npbar.getCover(mcontext));
  	  Log.i(TAG, "UpdatedBar");
    }
	@Override
	public void onStart() {
		super.onStart();
		Home.checkforexit();
		// Hands this activity to Nowplayingbar, then fills the bar from its current values.
		Nowplayingbar.SetNPbar(this);
		updateNPbar();
		RelativeLayout npbar_layout = (RelativeLayout) findViewById(R.id.thesongscoverbar);
		// The song cover bar in the shared layout is hidden on this screen.
		npbar_layout.setVisibility(android.view.View.GONE);
		TextView navigation = (TextView) findViewById (R.id.navigation);
		navigation.setText(getString(R.string.genres));
		// Scrolls back to the first visible row saved by the last onPause.
		getListView().setSelection(listlocation);
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		listlocation =0;
	}
	@Override
	protected void onPause (){ 
		super.onPause();
		listlocation= getListView().getFirstVisiblePosition();
	}

	/**
	 * Search goes to the parent activity; returning true reports that it was handled.
	 */
	public boolean onSearchRequested(){
		getParent().onSearchRequested();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.listplaceholder);

		mcontext = this;

		ImageView actionbar = (ImageView)findViewById(R.id.image);
		// Picks the action bar background by matching app_name against three variant names; if
		// none matches, the layout's default is left.
		if(getString(R.string.app_name).equals (getString(R.string.audio)))
		{actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
		}else if(getString(R.string.app_name).equals (getString(R.string.travel)))
		{actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
		}else if(getString(R.string.app_name).equals (getString(R.string.club)))
		{actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
		}

		image = (ImageView)findViewById(R.id.nowplayingbar_cover);
		artist = (TextView)findViewById(R.id.nowplaying_artist);
		track = (TextView)findViewById(R.id.nowplaying_track);
		nowplayingbutton = (Button)findViewById(R.id.gotoplayer_button);
		Button gotoplayer = (Button)findViewById(R.id.gotoplayer_button);
		gotoplayer.setOnClickListener(new gotoplayer_clicker());
		ImageButton search_button = (ImageButton)findViewById(R.id.search_button);
		search_button.setOnClickListener(new searchbutton_clicker());

		String[] projection = {
				MediaStore.Audio.Genres.NAME,
				MediaStore.Audio.Genres._ID

		};
		try	{
			// managedQuery ties the cursor to this activity's lifecycle; the column indexes are
			// cached for the adapter.
			m_genre_cursor = managedQuery(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, null, null,MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ASC");
			m_genre_name_index = m_genre_cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
			m_genre_id_index = m_genre_cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
		}
		catch (Exception e)
		{
			Log.d(TAG, "bad query");
		}
		try {
			// If the query failed, the cursor is null, the exception is swallowed here and no
			// adapter is set.
			m_list_count = m_genre_cursor.getCount();
			setListAdapter(new GenreListAdapter(getApplicationContext()));
			getListView().setCacheColorHint(Color.TRANSPARENT);
		}catch (Exception e) {
		} 
	}




	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);		
		// getItem returns the genre's _ID column as a string, which is parsed to the int id below.
		String item = (String) getListAdapter().getItem(position);
		int music_genrename_index = m_genre_cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
		// Moves the cursor to the clicked row so the name read next matches the id from getItem.
		m_genre_cursor.moveToPosition(position);
		String selectedgenre = m_genre_cursor.getString(music_genrename_index);
		int genreid = Integer.parseInt(item);
		Intent display_artist_intent = new Intent(getParent(), ArtistForGenreListActivity.class);
		display_artist_intent.putExtra("genreid", genreid);
		display_artist_intent.putExtra("selectedgenre",selectedgenre);
		((TabGroupActivity) getParent()).startChildActivity("ArtistForGenreListActivity", display_artist_intent);
	}		
	public class GenreListAdapter extends BaseAdapter {

		private Context m_context;
		public GenreListAdapter (Context c) {	
			m_context = c;	
		}

		public int getCount() {	
			return m_list_count;	
		}

		/**
		 * Moves the shared cursor, so any later read depends on the last position set here or in
		 * getView.
		 */
		public Object getItem(int arg0) {	
			m_genre_cursor.moveToPosition(arg0);	
			return m_genre_cursor.getString(m_genre_id_index);	
		}

		/**
		 * The id is only the row position, not the genre's MediaStore id.
		 */
		public long getItemId(int position) {	
			return position;	
		}	


		/**
		 * Cached on the row view with setTag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView v;
			TextView v1;
			ImageView image;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			String genre;
			String genreid;
			int number_of_artists=0;
			int album_id=-1;
			// Inflates only when no recycled view is given.
			if (v == null) {	
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.musiclistitem, null);
				holder = new ViewHolder();
				holder.v = (TextView) v.findViewById(R.id.firstLine);
				holder.v1 = (TextView) v.findViewById(R.id.secondLine);
				holder.image = (ImageView) v.findViewById(R.id.musicmainicon);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			v.setBackgroundResource(R.drawable.list_selector);
			try	{
				m_genre_cursor.moveToPosition (position);
				genre = m_genre_cursor.getString(m_genre_name_index);
				genreid =  m_genre_cursor.getString(m_genre_id_index);
				// Builds genres/<id>/members for this genre's tracks.
				Uri genre_content_uri = Uri.withAppendedPath(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreid);	
				genre_content_uri = Uri.withAppendedPath(genre_content_uri, MediaStore.Audio.Genres.Members.CONTENT_DIRECTORY);	
				String[]  projectiontemp = {
						MediaStore.Audio.Genres	.Members.ARTIST,
						MediaStore.Audio.Genres	.Members.ALBUM_ID,
				};	
				// The selection closes the WHERE clause early so one row per artist is returned
				m_artists_cursor = getContentResolver().query (genre_content_uri, projectiontemp, "1) GROUP BY ("+ MediaStore.Audio.Genres	.Members.ARTIST_ID , null,null);
				// One row per artist, e.g. five tracks by two artists give 2.
				number_of_artists = m_artists_cursor.getCount();
			} catch (Exception e) {
				genre = "Exception - Unknown genre";
				getString(R.string.unknown_artist);

				Log.d(TAG,	"No artist");
			}

			if (holder.v != null ) {	
				holder.v.setText(genre);	
			}
			if (holder.v1 != null ) {		
				// Only counts above 1 use the plural, so 0 and 1 both use the singular string.
				if(number_of_artists>1)
					holder.v1.setText (Integer.toString(number_of_artists)+ " "+  getString(R.string.artists));
				else holder.v1.setText (Integer.toString(number_of_artists)+ " "+  getString(R.string.artist));
			}
			int albumloop = 0;
			if (album_id != -2){
				// A recycled row keeps no earlier genre's cover.
				holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
				// Show the first available album cover among the genre's artists
				while (albumloop<number_of_artists) {
					// Each pass tries one artist row; finding artwork sets albumloop to the count
					// to end the loop. E.g. with 3 artists, if the first has no cover and the
					// second has one, the loop stops after the second.
					try {
						int m_albumid_column = m_artists_cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ALBUM_ID);
						m_artists_cursor.moveToPosition(albumloop);
						album_id = m_artists_cursor.getInt(m_albumid_column);
						// Asks MusicImageLoader for the cover of that row's album.
						Bitmap artwork = MusicImageLoader.getArtwork(m_context, -1, album_id, false);
						albumloop=albumloop+1;
						if (artwork != null) {
							if (holder.image != null) {
								albumloop=number_of_artists;
								holder.image.setVisibility(View.VISIBLE);	
								// The bitmap is also kept as the ImageView's tag.
								holder.image.setTag(artwork);	
								holder.image.setImageBitmap(artwork);	
							}
						} else {
							if (artwork == null) {
								// Resets the placeholder after the last row was tried without
								// finding a cover.
								if (albumloop == number_of_artists)	{
									holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
								}
							}
						}
					}catch (Exception e) {
						// The counter still advances here so a failing row cannot loop forever.
						holder.image.setImageResource(R.drawable.nowplaying_album_missing_cover);
						albumloop=albumloop+1;
					}
				}

			}
			// This row's artist query is not kept.
			if (m_artists_cursor != null) m_artists_cursor.close();

			return v;
		} 
	}  
	/**
	 * Same path as onSearchRequested: the parent handles search.
	 */
	class searchbutton_clicker implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			getParent().onSearchRequested();
		}		
	}

	class gotoplayer_clicker implements View.OnClickListener {
		@Override	
		public void onClick(View v) {
			// A location of "radio" in any case opens the radio player; any other value, or null,
			// opens the music player, both with request code 0.
			String nplocation = Nowplayingbar.getNPLocation();
			if (nplocation != null) {							
				if (nplocation.equalsIgnoreCase("radio")) { 
					Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
					startActivityForResult(radio_play_screen_intent, 0);
				} else {
					Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
					startActivityForResult(music_play_screen_intent, 0);
				}
			} else {
				Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
				startActivityForResult(music_play_screen_intent, 0);
			}
		}
	}
}
