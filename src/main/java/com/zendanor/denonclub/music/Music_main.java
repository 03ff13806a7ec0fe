/*
 * Shows the music menu as a list whose rows come from a string array, each row drawn with a
 * matching category icon, and opens the chosen category as a child activity inside the hosting
 * TabGroupActivity. The now-playing bar at the bottom reads its artist, track and cover from
 * Nowplayingbar's static state. onStart rebinds Nowplayingbar's static views to this screen's bar,
 * so broadcasts update it while the screen is visible. The bar's button opens the radio or the
 * music play screen, according to the last location Nowplayingbar recorded.
 */
package com.zendanor.denonclub.music;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class Music_main extends ListActivity {
	
	protected static final String TAG = "Music_Main";
	Context mcontext;
	
	/**
	 * These static view references are reassigned in each onCreate, so they point at the bar of
	 * the most recently created instance. updateNPbar needs onCreate to have run first, or they
	 * are null.
	 */
	static ImageView image;
	static TextView artist;
	static TextView track;
	static Button nowplayingbutton;
	
	String oldstation_id = null;
	int oldsong_id = -1;
	
	/**
	 * Kept only because getCover is an instance method; the artist and track getters are static.
	 */
	Nowplayingbar npbar = new Nowplayingbar();
	
	/**
	 * Pulls the stored artist and track from Nowplayingbar's static fields. The cover comes from
	 * the cached PNG, which getCover decodes at reduced size, or replaces with the missing-cover
	 * drawable when the file cannot be read.
	 */
	public void updateNPbar() {
		artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(mcontext));
		Log.i("Music_Main", "UpdatedBar");
	}

    @Override
    public void onStart() {
       super.onStart();
       Home.checkforexit();
       // Rebinding is needed each time the screen becomes visible because Nowplayingbar's views
       // are static, and another screen may have bound its own bar since. updateNPbar then shows
       // whatever state broadcasts stored while this screen was hidden.
       Nowplayingbar.SetNPbar(this);
       updateNPbar();
       TextView navigation = (TextView) findViewById(R.id.navigation);
       navigation.setText(getString(R.string.home));
       RelativeLayout coverbar = (RelativeLayout) findViewById(R.id.thesongscoverbar);
       coverbar.setVisibility(View.GONE);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }

	@Override
    public boolean onSearchRequested() {
        // Search is handled by the parent tab activity, and returning true reports the request as
        // handled.
        getParent().onSearchRequested();
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
			setContentView(R.layout.listplaceholder);
			mcontext = this;

			ImageView actionbar = (ImageView) findViewById(R.id.image);
			// The action bar color follows the app variant: app_name is compared with the audio,
			// travel and club names, and if none matches, the layout's own background stays.
			if(getString(R.string.app_name).equals(getString(R.string.audio))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
			} else if(getString(R.string.app_name).equals(getString(R.string.travel))) {
				actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
			} else if(getString(R.string.app_name).equals(getString(R.string.club))) {
				actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
			}
			
			image = (ImageView) findViewById(R.id.nowplayingbar_cover);
			artist = (TextView) findViewById(R.id.nowplaying_artist);
			track = (TextView) findViewById(R.id.nowplaying_track);
			// nowplayingbutton and gotoplayer below are found by the same id, so they are the same
			// Button.
			nowplayingbutton = (Button) findViewById(R.id.gotoplayer_button);
			
			Button gotoplayer = (Button) findViewById(R.id.gotoplayer_button);
			gotoplayer.setOnClickListener(new gotoplayer_clicker());
			
			ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
			search_button.setOnClickListener(new searchbutton_clicker());
			
			// The adapter is given listplaceholder as its row layout, but its getView inflates
			// musicmain rows itself, so that argument does not shape the rows.
			String[] values = getResources().getStringArray(R.array.musicmain_array);
			setListAdapter(new MyPerformanceArrayAdapter(this, values));
			
		}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    // The row text must equal one of the five category strings exactly, and any other entry in
	    // the array is ignored. For example, a row whose text equals R.string.albums starts
	    // AlbumList under the tag "AlbumsActivity" inside the parent TabGroupActivity.
	    super.onListItemClick(l, v, position, id);
	    // get selected items
	    Object o = this.getListAdapter().getItem(position);
	    
	    String menuitem = o.toString();
	    
	    if(menuitem.equals(getString(R.string.artists))) {
			    // The cast requires this activity to be hosted by a TabGroupActivity; under any
			    // other parent it throws ClassCastException.
			    Intent ArtistsIntent = new Intent(Music_main.this.getParent(), ArtistList.class);
				((TabGroupActivity) Music_main.this.getParent()).startChildActivity("ArtistActivity", ArtistsIntent);
		} else if(menuitem.equals(getString(R.string.albums))) {
		    Intent AlbumsIntent = new Intent(Music_main.this.getParent(), AlbumList.class);
			((TabGroupActivity) Music_main.this.getParent()).startChildActivity("AlbumsActivity", AlbumsIntent);
		} else if(menuitem.equals(getString(R.string.songs))) {
		    Intent SongsIntent = new Intent(Music_main.this.getParent(), SongsList.class);
			((TabGroupActivity) Music_main.this.getParent()).startChildActivity("SongsList", SongsIntent);
		} else if(menuitem.equals(getString(R.string.genres))) {
		    Intent GenresIntent = new Intent(Music_main.this.getParent(), GenreList.class);
			((TabGroupActivity) Music_main.this.getParent()).startChildActivity("GenresList", GenresIntent);
		} else if(menuitem.equals(getString(R.string.playlists))) {
		    Intent PlaylistsIntent = new Intent(Music_main.this.getParent(), PlaylistActivity.class);
			((TabGroupActivity) Music_main.this.getParent()).startChildActivity("PlaylistActivity", PlaylistsIntent);
		}
		
		
	}
	
	/**
	 * Only a recorded location of "radio", in any letter case, opens RadioPlayScreenActivity.
	 * "music", any other value, and null before the first broadcast all open PlayScreenActivity.
	 */
	class gotoplayer_clicker implements Button.OnClickListener {
		public void onClick(View v) {
			String nplocation = null;
			nplocation = Nowplayingbar.getNPLocation();
			if(nplocation != null) {
			if(nplocation.equalsIgnoreCase("radio")) {
	    	Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
			startActivityForResult(radio_play_screen_intent,0);
				
		} else {
			Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
		    startActivityForResult(music_play_screen_intent,0);
		}
		} else {
			Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
		    startActivityForResult(music_play_screen_intent,0);
		}
		}
	}
	
	class searchbutton_clicker implements Button.OnClickListener {
		public void onClick(View v) {
			// Same delegation as onSearchRequested, so the button and the device search key behave
			// alike.
			Music_main.this.getParent().onSearchRequested();
		}
	}
	
	 /**
	  * Renders each menu string with the musicmain row layout, the list selector background and an
	  * icon picked from the text.
	  */
	 public class MyPerformanceArrayAdapter extends ArrayAdapter<String> {
		    private final Activity context;
		    private final String[] names;

		    public MyPerformanceArrayAdapter(Activity context, String[] names) {
		        super(context, R.layout.listplaceholder, names);
		        this.context = context;
		        this.names = names;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        LayoutInflater inflater = context.getLayoutInflater();
		        View rowView = inflater.inflate(R.layout.musicmain, null, true);
		        
		        TextView textView = (TextView) rowView.findViewById(R.id.firstLine);
		        ImageView imageView = (ImageView) rowView.findViewById(R.id.musicmainicon);
		        String s = names[position];
		        textView.setText(s);
		        rowView.setBackgroundResource(R.drawable.list_selector);
		        
		        // Icons are chosen by prefix rather than by equality, so a row whose text starts
		        // with the artists string still gets the artists icon. Text matching no prefix
		        // leaves the icon as the layout defines it.
		        if(s.startsWith(getString(R.string.artists))) {
		        	imageView.setVisibility(View.VISIBLE);
		        	imageView.setImageResource(R.drawable.icon_music_artists);
		        } else if(s.startsWith(getString(R.string.albums))) {
		        	imageView.setVisibility(View.VISIBLE);
		        	imageView.setImageResource(R.drawable.icon_music_albums);
		        }  else if(s.startsWith(getString(R.string.songs))) {
		        	imageView.setVisibility(View.VISIBLE);
		        	imageView.setImageResource(R.drawable.icon_music_songs);
		        } else if(s.startsWith(getString(R.string.genres))) {
		        	imageView.setVisibility(View.VISIBLE);
		        	imageView.setImageResource(R.drawable.icon_music_genres);
		        } else if(s.startsWith(getString(R.string.playlists))) {
		        	imageView.setVisibility(View.VISIBLE);
		        	imageView.setImageResource(R.drawable.icon_music_playlists);
		        }
		 
		        return rowView;
		    }
		  }
}
