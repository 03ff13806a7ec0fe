/*
 * Shows the music play queue as a list read from a MediaStore playlist whose id comes from
 * PlaylistManagement, along with play, skip, repeat, shuffle and seek controls, cover art, sharing
 * and an equalizer panel. A broadcast receiver registered in onStart and removed in onStop takes
 * play status from the music and radio status broadcasts and updates the labels, progress bar,
 * cover art and the active-track marker. The static cursor m_cursor and count m_list_count are
 * shared by the adapter, the static listofsongs, and the drag, drop and delete handlers; deletes
 * and drops rerun the members query and redraw the list. The static edit_mode flag switches rows
 * between playback mode, where a tap plays that queue entry, and edit mode with drag handles and
 * delete buttons. The equalizer replaces the list through a two-stage 3D rotation built from
 * applyRotation, DisplayNextView and SwapViews.
 */
package com.zendanor.denonclub.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zendanor.denonclub.AboutActivity;
import com.zendanor.denonclub.AccountsActivity;
import com.zendanor.denonclub.GoogleAnalytics;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.Rotate3dAnimation;
import com.zendanor.denonclub.eq.AudioEqualizerActivity;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.radio.RadioService;
import com.zendanor.denonclub.social.AndroidShare;
import com.zendanor.denonclub.social.denon_facebook;
import com.zendanor.denonclub.tabs.Home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Displays the Now Playing Queue.
 */
public class NowPlayingQueueActivity extends ListActivity implements OnSeekBarChangeListener
{
	/** Debug. */
	private static final String TAG = "NowPlayingQueue";
	
    int stopreceiver =0;
    /**
     * Static so getEditMode can read it without an instance; onStart clears it each time the
     * screen starts, so the queue opens in playback mode.
     */
    static boolean edit_mode;
    /**
     * Cursor over the queue playlist's members, shared by the adapter, listofsongs and the edit
     * handlers; onCreate, both delete dialogs and the drop listener each replace it with a fresh
     * query, and onStop closes it.
     */
    static Cursor m_cursor;	
	/**
	 * Row count the adapter reports, set from m_cursor.getCount() after the queries in onCreate
	 * and the delete dialogs; listofsongs and getCount both trust it, so it has to match the
	 * current cursor.
	 */
	static int m_list_count;


    /**
     * Audio id of the row last read by getItem, which onListItemClick puts into its play intent
     * right after calling getItem.
     */
    String m_song_id;
    private Context m_context;

    // layout
    private ViewGroup mContainer;
    /**
     * Equalizer panel; SwapViews shows it and hides mListView, or the reverse, in the middle of
     * the flip animation.
     */
    private RelativeLayout mEqView;
    /**
     * Same list view as mylistview and getListView(), held here for SwapViews.
     */
    private ListView mListView;
    
    /**
     * Kept so eq_clicker can retry the equalizer setup from inside the click listener.
     */
    Activity thisActivity;
    /**
     * Artist and title from the most recent status broadcast; share_button_clicker builds the
     * share text from them.
     */
    String CurrentArtist="";
    String CurrentSong="";
    
    // buttons
    Button nowPlayingQueue_button;
    Button deletetrack;
    ImageView movetrack;
    SeekBar m_progress_bar;
    private SeekBar seekBarProgress;
    TextView m_progress_time_text;
    TextView m_total_time_text, m_artist_text, m_album_text, m_playingtitle_text;
    ImageButton m_np_coverart;
    ImageView m_np_activetrack;
   
    ImageButton repeat_button;
    ImageButton random_button;
    ImageButton play_button;
    ImageButton eq_button;
    ImageButton nexttrack_button;
    ImageButton previoustrack_button;
    ImageButton clear_queue;
    ImageButton save_queue_playlist;
    ImageButton edit_playlist;
    ImageButton share_button;

    /**
     * Equalizer helper whose eqinit result is kept in eq_result; eq_clicker only flips to the
     * equalizer panel while that result is true and otherwise retries the setup.
     */
    Theq EQ;
    Boolean eq_result;
    
    
    Intent play_screen_intent;

    // database stuff
    public int album_id;
    /**
     * The title column index is only assigned inside getView; onListItemClick and
     * delete_row_clicker read it, so at least one row must have been drawn before either runs.
     */
    int m_album_id_column;
    int m_title_column;
    int m_duration_column;
    

    
    /**
     * Id of the queue playlist from PlaylistManagement.getQueueId, used by every members query in
     * this class.
     */
    int playlist_id;
    Context mcontext;
    
    /**
     * Track length in milliseconds from the last broadcast; static, so a new instance's onCreate
     * can size the seek bar before any broadcast arrives.
     */
    static int duration=0;
    /**
     * Preformatted "m:ss" strings kept static so onStart can restore the time labels of a paused
     * or playing track.
     */
    static String elapsed_time = "0:00", duration_time = "0:00";
    /**
     * Last play status; null is replaced by "Stopped" so the string comparisons in onStart and the
     * receiver never meet null.
     */
    static String p_status = "Stopped";
    static int trackcounter = 1;
    boolean playlistinput;

	static TextView track;
	static TextView artist;
	static TextView album;
    
    Nowplayingbar npbar;
    Bitmap CurrentArtwork;
    
    /**
     * Repeat and shuffle modes as returned by PlaylistManagement; 0 means off and picks the plain
     * icon.
     */
    int repeatmode = 0;
    int randommode = 0;
    /**
     * Row tapped in edit mode, kept in a field because the delete confirmation callback runs
     * later.
     */
    int selected;

    ListView mylistview;
    String trackname;
    View theview;
    /**
     * True while the equalizer panel is shown instead of the list.
     */
    Boolean disp_eq = false;
    
    /**
     * Track time in seconds from the last broadcast; the receiver treats -1 like a non-playing
     * status.
     */
    int progress = -1; 
    
    /**
     * Four share targets by default; onCreate replaces it with a five-entry array when the device
     * has telephony.
     */
    CharSequence social_list[] = new CharSequence[4]; // social list
    View social_v; // view the share button was clicked on
    String social_text; // variable to hold social media text and display

	// Now Playing receiver
	public static final String PLAY_STATUS = "com.zendanor.denonclub.music.spam.PLAY_STATUS";
    
    /**
     * positioninqueue is the 1-based queue position from PlaylistManagement, so list selections
     * use positioninqueue-1.
     */
    public boolean isPlaying = false;
    int positioninqueue;
  
    /*
     * gotoplayer_clicker 
     * 	- goes back to the most recent window the player was left on
     */
    class gotoplayer_clicker implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
    		// The now-playing bar records where playback was last shown; "radio" in any letter
    		// case opens the radio play screen, and any other value or null opens the music play
    		// screen.
    		String nplocation = Nowplayingbar.getNPLocation();

    		if(nplocation != null){
    		
	    		if(nplocation.equalsIgnoreCase("radio")){
	    			
	                Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
	                startActivityForResult(radio_play_screen_intent, 0);
	    		}
	    		else{
    				
	            	Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
		            startActivityForResult(music_play_screen_intent, 0);
	    		}
    		}else{
    			
    			Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
	            startActivityForResult(music_play_screen_intent, 0);
    		}

        }
    }

	// Override screen animation
    @Override
    public void onBackPressed()
    {
        	// The transition is overridden after super so the fade animations replace the default
        	// exit animation.
        	super.onBackPressed();
        	Log.i(TAG, "went back");
        	overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
    }
    
    @Override
    protected void onStop(){
    	
    	super.onStop();
    	
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the empty catch lets onStop continue to the cursor close.
        try{
        	unregisterReceiver(nowPlayingListener);
        }catch(Exception e){
        }  
        
        // The catch also covers a cursor that was never created because the query in onCreate
        // failed.
        try{
        	m_cursor.close();
        }catch(Exception e){
        }
    }

	/**
	 * Picks the "repeat on" icon for the app flavour by comparing app_name with the audio, travel
	 * and club strings; if none matches, the button keeps its current image.
	 */
	public void setrepeatmode_indicator(){
		
		if(getString(R.string.app_name).equals( getString(R.string.audio)))
			repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat_on_mm));
		else if(getString(R.string.app_name).equals( getString(R.string.travel)))
			repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat_on_gc));
		else if(getString(R.string.app_name).equals( getString(R.string.club)))
			repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat_on_ur));
	}

	/**
	 * Same flavour choice as setrepeatmode_indicator, for the shuffle icon.
	 */
	public void setrandommode_indicator(){
		
		if(getString(R.string.app_name).equals( getString(R.string.audio)))
			random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle_on_mm));
		else if(getString(R.string.app_name).equals( getString(R.string.travel)))
			random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle_on_gc));
		else if(getString(R.string.app_name).equals( getString(R.string.club)))
			random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle_on_ur));
	}    

    /*
     * applyRotation() 
     * 	- rotates view from start & end degree float values passed in
     */
    private void applyRotation(int position, float start, float end){
    	
        // Find the center of the container
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        // First half of the flip: turns the container from start to end degrees (0 to 90 from
        // eq_clicker) around its centre over 500 ms, and fill-after holds it at the end angle
        // until SwapViews changes the content and turns it back.
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // The listener carries the position through to SwapViews, where -1 selects the equalizer
        // panel and any other value the list.
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }

    /**
     * Bridges the two animation halves: when the first rotation ends, it queues SwapViews with the
     * stored position.
     */
    private final class DisplayNextView implements Animation.AnimationListener{
    	
        private final int mPosition;
        
        private DisplayNextView(int position){
            mPosition = position;
        }
        
        public void onAnimationStart(Animation animation){} // unused method
        public void onAnimationEnd(Animation animation){
            // Posting runs the swap on a later pass of the UI thread rather than inside the
            // animation's own end callback.
            mContainer.post(new SwapViews(mPosition));
        }
        public void onAnimationRepeat(Animation animation){} // unused method
    }

    // Now Playing receiver - retrieves all current info on what is actually playing w/ UI
	private BroadcastReceiver nowPlayingListener = new BroadcastReceiver(){
        String m_duration;
        // Reads the songid, artist, track, status, duration (milliseconds) and time (seconds)
        // extras. A status other than Playing, or a time of -1, shows the play icon; only a song
        // id that differs from oldsong_id reloads album, cover, total time and the list; every
        // Playing broadcast moves the bar and the elapsed time.
        public void onReceive(Context context, Intent intent){

            String song_id = intent.getStringExtra("songid");
            String currentartist = intent.getStringExtra("artist");
            String currenttrack = intent.getStringExtra("track");
            CurrentArtist = currentartist;
            CurrentSong = currenttrack;
            int songid = 0;
            
       	    // The extras are read in order, so a missing or non-numeric songid throws from
       	    // parseInt before time is read, leaving songid 0 and progress at its previous value.
       	    try{
       	    	p_status = intent.getStringExtra("status");
       	    	if (p_status == null)
       	    		p_status = "Stopped";
       	    	duration = intent.getIntExtra("duration", 0);
       	    	songid = Integer.parseInt(song_id);
       	        progress = intent.getIntExtra("time", 0);
       	    }
       	    catch(Exception e){}
         
            // p_status cannot be null here because of the replacement above.
            if((progress == -1)||(!p_status.equals("Playing"))){
                play_button.setImageResource(R.drawable.playcontrols_play);
                play_button.setVisibility(View.VISIBLE);
        		isPlaying = false;
        		
                // A paused track keeps its bar position; any other non-playing status resets the
                // bar to zero.
                if(!p_status.equals("Paused"))
                	m_progress_bar.setProgress(0);
            }else{
                // oldsong_id starts at -1, so the first Playing broadcast loads the full track
                // details.
                if(songid != oldsong_id){
                    play_button.setImageResource(R.drawable.playcontrols_pause);
            		isPlaying = true;
                    // Refreshes the queue position so the adapter's active-track marker and later
                    // list selections follow the new song.
                    positioninqueue = PlaylistManagement.getQueuePosition();

                    
                    // The bar works in whole seconds: a duration of 245000 ms gives a maximum of
                    // 245, matching the time extra in seconds and the seek value that
                    // onProgressChanged multiplies back by 1000.
                    m_progress_bar.setMax(duration/1000);
                    artist.setText(currentartist);

                    ContentResolver content_resolver = getContentResolver();
                    String [] projection = {MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DATA,//path to data
                            MediaStore.Audio.Media.DISPLAY_NAME,//file name
                            MediaStore.Audio.Media.ALBUM_ID,//albumid
                            MediaStore.Audio.Media.ALBUM,//albumname
                            MediaStore.Audio.Media.SIZE,//FILE size in bytes
                            MediaStore.Audio.Media.ARTIST,//artist
                            MediaStore.Audio.Media.TITLE,//track title
                            MediaStore.Audio.Media.DURATION
                    };

                    // Looks up the single external media row with this audio id to get its album
                    // name.
                    Cursor music_cursor =
                            content_resolver.query(
                            		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                            		projection, 
                            		MediaStore.Audio.Media._ID + " = ?",
                            		new String[] { String.valueOf(songid) }, 
                            		null);                
    				// The first row's ALBUM column gives the album name shown under the artist; an
    				// id with no row in the external media store shows no album name.
    				int music_column_index = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);//album name
    				String album = music_cursor.moveToFirst() ? music_cursor.getString(music_column_index) : null;
    				music_cursor.close();
	                m_album_text.setText(album);
                    
                    
                    track.setText(currenttrack);
                    // Falls back to the bundled missing-cover image when the loader returns no
                    // bitmap for this song.
                    Bitmap Artwork = MusicImageLoader.getArtwork(getApplicationContext(), songid, -1, false);
                    if( Artwork == null )
                            Artwork = BitmapFactory.decodeResource(
                            		getApplicationContext().getResources(),
                                    R.drawable.nowplaying_album_missing_cover );
                            m_np_coverart.setImageBitmap(Artwork);

                    // Stored so later broadcasts for the same song only update the progress.
                    oldsong_id = songid;
                    
                    // progress is in seconds: 125 gives 2 minutes and 125 - 120 = 5 seconds,
                    // formatted as "2:05".
                    elapsed_time = String.format(
                    		"%d:%02d", 
                    		TimeUnit.SECONDS.toMinutes(progress),
                    		TimeUnit.SECONDS.toSeconds(progress) -
                    		TimeUnit.MINUTES.toSeconds(
                    		TimeUnit.SECONDS.toMinutes(progress))); 

                    m_progress_time_text.setText(elapsed_time);
                    // duration is in milliseconds: 245000 gives 4 minutes and 245 - 240 = 5
                    // seconds, formatted as "4:05".
                    duration_time = String.format(
                    		"%d:%02d", 
                    		TimeUnit.MILLISECONDS.toMinutes(duration),
                    		TimeUnit.MILLISECONDS.toSeconds(duration) -
                    		TimeUnit.MINUTES.toSeconds(
                    		TimeUnit.MILLISECONDS.toMinutes(duration))); 
                    
                    m_total_time_text.setText(duration_time);

                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();

                }    	
                // Runs for every Playing broadcast, new song or not; the value is in seconds, the
                // same unit as the maximum set above.
                m_progress_bar.setProgress(progress);
                
                // Kept in the static elapsed_time, so onStart shows the latest time.
                elapsed_time = String.format(
                		"%d:%02d", 
                		TimeUnit.SECONDS.toMinutes(progress),
                		TimeUnit.SECONDS.toSeconds(progress) -
                		TimeUnit.MINUTES.toSeconds(
                		TimeUnit.SECONDS.toMinutes(progress))); 
                
                m_progress_time_text.setText(elapsed_time);
            }

       	 
        }
    };

	/**
	 * -1 matches no real audio id, so the receiver treats the first song it sees as new.
	 */
	int oldsong_id = -1;
	
    
	// list item onclick
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
    	
        // getItem moves m_cursor to this row and sets m_song_id as side effects, so it must run
        // before m_song_id and the title are read below.
        final String item = (String) getListAdapter().getItem(position);
        
        selected = position;
        

        theview = v;
		// Reads the title from the row getItem just moved the cursor to.
		trackname = m_cursor.getString(m_title_column);

 		if (!edit_mode){

        	play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);

			Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PLAY");
        	play_intent.putExtra("filename", item);
        	play_intent.putExtra("songid", m_song_id);
        	// Playback is started through PlaylistManagement with the 1-based queue index, so
        	// tapping the third row (position 2) plays queue entry 3.
        	PlaylistManagement.playqueuetrack(   					
        			getApplicationContext(), 
        			position + 1); // position parameter is 0 index based, but the queue ID's are 1 based
       	}
       	else
       	{
       		// In edit mode a tap asks for confirmation before removing the track from the queue.
       		AlertDialog.Builder builder = new AlertDialog.Builder( v.getContext() );

       		builder.setMessage(getString(R.string.delete_track_confirmation) + "\n" + trackname)
       		       .setCancelable(false)
       		       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
       		       {
       		           public void onClick(DialogInterface dialog, int id)
       		           {
       		        		// Removes the entry at the 0-based position saved in selected when the
       		        		// row was tapped.
       		        		PlaylistManagement.removeTrackFromQueue(getApplicationContext(), selected);
       		        		String[] mediastore_columns = {
       		        				MediaStore.Audio.Playlists.Members.AUDIO_ID,
       		        				MediaStore.Audio.Media._ID,
       		        				MediaStore.Audio.Media.DATA, // constant for data path
       		        				MediaStore.Audio.Media.DISPLAY_NAME, // constant for the name to display
       		        				MediaStore.Audio.Media.ALBUM_ID,
       		        				MediaStore.Audio.Media.ARTIST,
       		        				MediaStore.Audio.Media.TITLE,
       		        				MediaStore.Audio.Media.DURATION
       		        				};
       		        		
       		        		// Requeries the members so the cursor reflects the shorter queue
       		        		// before the count is refreshed and the rows are redrawn.
       		        		m_cursor = managedQuery(
       		        				MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id), 
       		        				mediastore_columns, 
       		        				null, 
       		        				null, 
       		        				null);
       		        		
       		        		// The count is refreshed from the new cursor because getCount and
       		        		// listofsongs rely on m_list_count.
       		        		m_list_count = m_cursor.getCount();
       		        		getListView().invalidateViews();
       		           }
       		       })
       		       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
       		       {
       		           public void onClick(DialogInterface dialog, int id)
       		           {
       		                dialog.cancel();
       		           }
       		       });
       		builder.show();
       	}
   }
    
    /*
     * onCreate () 
     * 	- Sets up the views, buttons and the queue list
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
    	
        super.onCreate(savedInstanceState);

        // The enter transition is set right after super so the fade replaces the default
        // animation.
        overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
        setContentView(R.layout.nowplayingqueue);

        m_context = this;
        mcontext=this;
          
        // get social list
        
    	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
    	{
    		// then show message button in social list
    		social_list = new CharSequence[5];
    		// With telephony the array grows to five, and its last item is the text-message option
    		// that share_button_clicker handles as item 4; without telephony the four-item array
    		// from the field is kept.
    		social_list[4] = getString(R.string.text_message);
    	}
    	
    	social_list[0] = getString(R.string.facebook);
    	social_list[1] = getString(R.string.twitter);
    	social_list[2] = getString(R.string.google_plus);
    	social_list[3] = getString(R.string.email);
        
        // The action bar background and the progress drawable are picked by app flavour in the
        // comparisons below.
        LinearLayout actionbar = ((LinearLayout) findViewById(R.id.linearLayout2));
        	m_progress_bar = (SeekBar) findViewById(R.id.progress_bar);
        	
        	m_progress_bar.setOnSeekBarChangeListener(this);
        	// Sized from the static duration of the last broadcast, in seconds; it stays at 0
        	// until a broadcast with a duration has been seen.
        	m_progress_bar.setMax(duration/1000);
        

    		// The flavour is found by comparing app_name with the audio, travel and club strings;
    		// if none matches, the default drawables stay.
    		if(getString(R.string.app_name).equals( getString(R.string.audio))){
    			
    			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
    			m_progress_bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
    		}else if(getString(R.string.app_name).equals( getString(R.string.travel))){
    			
    			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
    			m_progress_bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gc));
    		}else if(getString(R.string.app_name).equals( getString(R.string.club))){
    			
    			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
    			m_progress_bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_ur));
    		}

	    mylistview = (ListView) findViewById(android.R.id.list);
	    mylistview.setVisibility(View.VISIBLE);
	    m_np_coverart = (ImageButton) findViewById(R.id.nowPlayingQueue_button);
	    m_np_coverart.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
	    // Shows the cover the now-playing bar holds, or the missing-cover image when it has none.
	    Nowplayingbar npbar = new Nowplayingbar();
	    Bitmap Artwork = npbar.getCover(mcontext);
	     
	    if(Artwork != null )
	    	m_np_coverart.setImageBitmap(Artwork);
        else
        	m_np_coverart.setImageResource( R.drawable.nowplaying_album_missing_cover );

	    	// Tapping the cover art closes this screen.
	    	m_np_coverart.setOnClickListener( new Playerscreen_button_clicker() );
        
	    m_np_activetrack = (ImageView) findViewById(R.id.np_queue_activetrack);
        m_playingtitle_text = (TextView) findViewById(R.id.titlefield);
        m_artist_text = (TextView) findViewById(R.id.artistfield);
        m_album_text = (TextView) findViewById(R.id.albumfield);
        m_progress_time_text = (TextView) findViewById(R.id.progresstime);
        m_total_time_text = (TextView) findViewById(R.id.totaltime);
        m_total_time_text.setVisibility(View.VISIBLE);

        // The header shows the now-playing bar's stored artist, album and title until the first
        // status broadcast updates it.
        m_artist_text.setText(Nowplayingbar.getArtist());
        m_album_text.setText(Nowplayingbar.getAlbum());
        m_playingtitle_text.setText(Nowplayingbar.getTrack());

       play_button = (ImageButton) findViewById(R.id.play_button);
       play_button.setOnClickListener( new play_clicker() );

       eq_button = (ImageButton) findViewById(R.id.eq_button);
       eq_button.setOnClickListener( new eq_clicker() );
       
       nexttrack_button = (ImageButton) findViewById(R.id.trackforward_button);
       nexttrack_button.setOnClickListener( new nexttrack_clicker() );

       previoustrack_button = (ImageButton) findViewById(R.id.trackback_button);
       previoustrack_button.setOnClickListener( new previoustrack_clicker() );


       repeat_button = (ImageButton) findViewById(R.id.repeat_button);
       repeat_button.setOnClickListener(new repeat_clicker());

       random_button = (ImageButton) findViewById(R.id.random_button);
       random_button.setOnClickListener(new random_clicker());
      
       share_button = (ImageButton) findViewById(R.id.share_button);
       share_button.setOnClickListener( new share_button_clicker() );
       
        thisActivity = this;

        // Sets up the equalizer now; a false result makes the first equalizer tap retry instead of
        // flipping.
        EQ = new Theq();
		eq_result = EQ.eqinit(this);

        // The container holds both the list and the equalizer panel, and the flip animation
        // rotates it as a whole.
        mContainer = (ViewGroup) findViewById(R.id.linearLayoutBody);
        mEqView = (RelativeLayout) findViewById(R.id.audioeq_controls);
        mListView = (ListView) findViewById(android.R.id.list);
        
        clear_queue = (ImageButton) findViewById(R.id.np_queue_clear);
        clear_queue.setOnClickListener( new clear_queue_clicker());
        save_queue_playlist = (ImageButton) findViewById(R.id.np_queue_saveplaylist);
        save_queue_playlist.setOnClickListener( new save_queue_playlist_clicker());
        edit_playlist = (ImageButton) findViewById(R.id.np_queue_edit_save);
        edit_playlist.setOnClickListener( new edit_queue_playlist_clicker());
        
        // The static artist, album and track fields point at the same views as the header fields
        // above, and the receiver writes through them.
        artist = (TextView) findViewById(R.id.artistfield);
        album = (TextView) findViewById(R.id.albumfield);
        track = (TextView) findViewById(R.id.titlefield);
        
        // The queue is stored as a media playlist; its members URI on the external volume is
        // queried below.
        playlist_id= PlaylistManagement.getQueueId(getApplicationContext());
        String[] mediastore_columns = {
				MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Playlists.Members._ID,
				MediaStore.Audio.Media.DATA, // constant for data path
				MediaStore.Audio.Media.DISPLAY_NAME, // constant for the name to display
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DURATION,
				};
		
		// managedQuery hands the cursor to the activity so it is managed along with the activity's
		// lifecycle.
		m_cursor = managedQuery(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id), 
				mediastore_columns, 
				null, 
				null, 
				null);

		// If the query or any setup step throws, the list is left without an adapter and the drag
		// listeners are not attached.
		try{  
 		m_cursor.moveToFirst();
            m_list_count = m_cursor.getCount();
			// The one-argument constructor only sets m_context; getView inflates rows itself
			// through the layout inflater service.
			PlaylistSongsAdapter my_adapter = new PlaylistSongsAdapter(this);
			setListAdapter(my_adapter);
	        getListView().setCacheColorHint(Color.TRANSPARENT);
	        
	        ListView listView = this.getListView();
	        // Drag, drop, remove and position listeners are attached only when the layout's list
	        // is a DragNDropListView.
	        if (listView instanceof DragNDropListView) {
	        	((DragNDropListView) listView).setDropListener(mDropListener);
	        	((DragNDropListView) listView).setRemoveListener(mRemoveListener);
	        	((DragNDropListView) listView).setDragListener(mDragListener);
	        	((DragNDropListView) listView).setPositionListener(mPositionListener);
	        }
		}catch(Exception e){       
		}

    }

	@Override
    public void onStart(){
		
        super.onStart();
        
        // Each start returns the screen to playback mode, whatever state the previous start left.
        edit_mode = false;

        // For a stopped track the bar is reset; for a paused or playing one the bar and labels are
        // restored from the service time and the static strings.
        if(!p_status.equals("Paused") && !p_status.equals("Playing")){    

        	m_progress_bar.setProgress(0);
        }
    	else{

    		// The service time is in the same units as the bar; the labels come from the statics
    		// the receiver last formatted.
    		m_progress_bar.setProgress(MusicService.getTime());    		
    		m_progress_time_text.setText(elapsed_time);
    		m_total_time_text.setText(duration_time);
        }

    	// set repeat button image 
    	if(PlaylistManagement.getRepeatMode() == 0)
    		repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat));
    	else
    		setrepeatmode_indicator();

    	// set random button image 
       	if(PlaylistManagement.getRandomMode() == 0)
    		random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle));
       	else
    		setrandommode_indicator();
    	
       	// make sure now playing queue is zoomed upon last selected track
        positioninqueue= PlaylistManagement.getQueuePosition();
        
        // edit_mode was just cleared above, so the edit icon is the one shown here.
        if (!edit_mode)
	        edit_playlist.setImageResource(R.drawable.icon_edit);
        else 
	        edit_playlist.setImageResource(R.drawable.icon_done);
        
        // The receiver listens for music status broadcasts on this action.
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction(PLAY_STATUS);
        this.registerReceiver(nowPlayingListener, intent_filter);
        
        // The same receiver also takes the radio service's status broadcasts, so the header and
        // controls follow radio playback as well.
        IntentFilter intent_filter2 = new IntentFilter();
        intent_filter2.addAction("com.zendanor.denonclub.radio.spam.PLAY_STATUS");
        this.registerReceiver(nowPlayingListener, intent_filter2);
        
    	// Scrolls to the current track; the queue position is 1-based and list positions are
    	// 0-based.
    	getListView().setSelection(positioninqueue-1);
            
    }

    @Override
    public void onPause(){
        super.onPause();
        // The activity finishes on every pause, so leaving this screen destroys it, and onStop
        // then unregisters the receiver and closes the cursor.
        finish();
    }
    
	/*
	 * PlaylistSongsAdapter Class
	 * - Allows the user to scroll through the selected playlist(s) contents
	 * - Inflates and adds to the layout
	 */
    public class PlaylistSongsAdapter extends BaseAdapter implements RemoveListener, DropListener {

		/**
		 * Row child views cached on each inflated row with setTag, so recycled rows skip the
		 * findViewById lookups.
		 */
		class ViewHolder {
		    TextView trackNum;
		    ImageView trackIcon;
		    TextView mainText;
		    TextView subText;
		    TextView trackTime;
		    ImageView image;
		    ImageView draghandle;
		    ImageView nparrow;
		    Button rowdelete;
		    RelativeLayout listlayout;
		}
        /**
         * These fields are only set by init; the one-argument constructor that onCreate uses
         * leaves them null.
         */
        private ArrayList<String> mContent;
        private int[] mIds;
        private int[] mLayouts;
        private Context m_context;
        private LayoutInflater mInflater;

        
public void onRemove(int which) {
	
}


/**
 * Rebuilds the queue order from listofsongs, moves one id and hands the new array to
 * PlaylistManagement. Example: ids [11, 22, 33] with from 0 and to 2 becomes [22, 33] after the
 * removal and [22, 33, 11] after the insert.
 */
public void onDrop(int from, int to) {

	long[] thelistofsongs = listofsongs(); // array containing list of all songs in old order
 	int numberofitems = thelistofsongs.length;
	long[] thenewlist = new long[numberofitems]; // array for new order
	String data; // string for converted long->string->long for added items    	    	
 	ArrayList<String> newcontent;  // arraylist for song order translation   	


    	newcontent = new ArrayList<String>(thelistofsongs.length);
 
   	// Copies the ids from m_cursor into a list so one entry can be moved with remove and add.
   	for (int i=0; i < thelistofsongs.length; i++) // load up the arraylist with song order (song ids)
   	{
  		// converting the long values to string to add to string arraylist
   		newcontent.add(String.valueOf(thelistofsongs[i]));
   	}
   	
    String temp = newcontent.get(from);    	

    // The removal shifts later entries down one place, so to is taken as the index in the final
    // order.
    newcontent.remove(from); //I remove the item I want to change
    // Inserting at to puts the moved song at its dropped position; to may equal the list size
    // after the removal, which appends it.
    newcontent.add(to, temp);  // I add in the new item.
	
	  for (int x = 0; x < thelistofsongs.length; x ++) // load up the (long) new array with the translated arraylist data
	  {
		  data = newcontent.get(x);
	      thenewlist[x] = (Long.valueOf(data)); // translate back to long array list	
	  }  	   	
	  // PlaylistManagement receives the complete reordered id array rather than a single move.
	  PlaylistManagement.changequeue(getApplicationContext(), thenewlist);  // tell playlistmanagement to update the queue

   }

   /**
    * Constructor used by onCreate; it stores only the context.
    */
   public PlaylistSongsAdapter(
 			Context c) {
        m_context = c;
    }

        public PlaylistSongsAdapter(Context context, ArrayList<String> content) {
            
            init(context, new int[] {android.R.layout.simple_list_item_1}, new int[] {android.R.id.text1}, content);
        }

        public PlaylistSongsAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> content) {
            
            init(context, itemLayouts, itemIDs, content);
        }

        /**
         * Stores the inflater, row layouts, view ids and content given by the two longer
         * constructors.
         */
        private void init(Context context, int[] layouts, int[] ids, ArrayList<String> content) {
            
            mInflater = LayoutInflater.from(context);
            mIds = ids;
            mLayouts = layouts;
            mContent = content;
        }

        /**
         * Returns the shared static count rather than the cursor's count, so every requery has to
         * update m_list_count.
         */
        public int getCount() {
            
            return m_list_count;
        }

        /**
         * Moves the shared cursor to the row, returns the track's DATA path and stores its audio
         * id in m_song_id for onListItemClick.
         */
        public Object getItem(int arg0) {
            
			int music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);//path to data
			m_cursor.moveToPosition(arg0);
			String filename = m_cursor.getString(music_column_index);        			
			int songid_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);//audio id

	    	m_song_id = m_cursor.getString(songid_column);//audio id
	    return filename;
        }

        /**
         * The list position doubles as the row id.
         */
        public long getItemId(int position) {
            
            return position;
        }

        // ListView Item
        public View getView(int position, View convertView, ViewGroup parent) {
    	
            // Draws one queue row from m_cursor: number, title, artist, duration, alternating
            // background, and either the active-track marker or the edit controls.
            View v = convertView;
            ViewHolder holder;
            int album_id = -1;

            // A new row view is inflated only when no recycled view is passed in, and its delete
            // button listener is bound once at that time.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.npqueue_listitem, null);
                holder = new ViewHolder();
                holder.trackNum = (TextView) v.findViewById(R.id.np_queue_tracknumber);
                holder.trackIcon = (ImageView) v.findViewById(R.id.np_queue_activetrack);
                holder.mainText = (TextView) v.findViewById(R.id.npqmain_text);
                holder.subText = (TextView) v.findViewById(R.id.npqsub_text);
                holder.trackTime = (TextView) v.findViewById(R.id.np_queue_tracktime);
                holder.image = (ImageView) v.findViewById(R.id.nowPlayingQueue_button);
                holder.draghandle = (ImageView) v.findViewById(R.id.np_queue_draghandle);
                 holder.rowdelete = (Button) v.findViewById(R.id.np_queue_row_delete);
                 holder.rowdelete.setOnClickListener(new delete_row_clicker() );
                holder.listlayout = (RelativeLayout) v.findViewById(R.id.npqueuelistlayout);
                v.setTag(holder);
            }else{
                holder = (ViewHolder) v.getTag();
            }
            // Default time text, kept when a column lookup below throws.
            String CorrectedDuration =  getString(R.string.default_time);
            // Even and odd rows get two alternating fixed background colours.
            if(position % 2 == 0){

            	holder.listlayout.setBackgroundColor(0xFF312F2F);	
        	}else{

            	holder.listlayout.setBackgroundColor(0xFF292727);
        	}
            String artist;
            // Any missing column throws and lands in the catch, which labels the row "No Artist"
            // and keeps the default time.
            try{ // album id, artist, title and duration of the row's track
  	    	    int album_id_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
	            int music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
	            // Sets the shared title column index that onListItemClick and delete_row_clicker
	            // also read.
	            m_title_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	        	int m_duration_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

	        	m_cursor.moveToPosition(position);
	            album_id = m_cursor.getInt(album_id_index);
    		    artist = m_cursor.getString(music_column_index);
    		    int duration = m_cursor.getInt(m_duration_index);

  	    	    album_id_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
  	    	    album_id = m_cursor.getInt(album_id_index);
               	// The duration column is in milliseconds: 183000 gives 3 minutes and 183 - 180 = 3
               	// seconds, shown as "3:03".
               	CorrectedDuration = String.format(
               			"%d:%02d", 
               			TimeUnit.MILLISECONDS.toMinutes(duration),
               			TimeUnit.MILLISECONDS.toSeconds(duration) -
               			TimeUnit.MINUTES.toSeconds(
               			TimeUnit.MILLISECONDS.toMinutes(duration))); 

            }catch(Exception e){
            	// Reached before the duration is formatted, so such a row also keeps the default
            	// time text.
            	artist = "No Artist";
        	    Log.d("medialist", "No artist");
            }

    	    String title;
            try{
		    	m_cursor.moveToPosition(position);
			    title = m_cursor.getString(m_title_column);
            }catch(Exception e){   
        	    Log.d("medialist", "No title");
        	    title = "No Title";
            }

            // Edit mode shows the drag handle and delete button and hides the time, number and
            // active-track marker; playback mode does the opposite.
            if ( edit_mode){
        	
        		holder.draghandle.setVisibility(View.VISIBLE);
        		holder.rowdelete.setVisibility(View.VISIBLE);	
           		holder.trackTime.setVisibility(View.GONE);
          		holder.trackNum.setVisibility(View.GONE);
            	holder.trackIcon.setVisibility(View.GONE);
            }else{

                holder.draghandle.setVisibility(View.GONE);      	
                holder.rowdelete.setVisibility(View.GONE);    
                holder.trackTime.setVisibility(View.VISIBLE);      	
                holder.trackNum.setVisibility(View.VISIBLE);      	
    	        int positioninqueue = NowPlayingQueueActivity.this.positioninqueue;
            	// The queue position is 1-based, so the marker shows on the row whose position + 1
            	// equals it, e.g. queue position 4 marks list row 3.
            	int pos = PlaylistManagement.getQueuePosition();
            	
            	if (pos == position + 1){            	
            		holder.trackIcon.setVisibility(View.VISIBLE);
            	}else{          
            		holder.trackIcon.setVisibility(View.INVISIBLE);

            	}
            }

            // The "N." text is parsed back by delete_row_clicker, which strips the final
            // character, so the two formats must stay in step.
            holder.trackNum.setText(Integer.toString(position+1)+"."); 
            holder.trackTime.setText(CorrectedDuration.toString()); 
            
            
            if (holder.mainText != null)
                holder.mainText.setText(title);

            if (holder.subText != null)
                holder.subText.setText(artist);
                                    
            if(!edit_mode){
            	if(album_id != -1){
            	}
        	}
            return v;
        }
    }

    public void setNPDefaults()
    {
    	// Runs SetDefaultsTask on a background thread so the image encoding and file write stay
    	// off the UI thread.
    	new SetDefaultsTask().execute();
    }

    /**
     * Writes the bundled launch image as a PNG into RadioImageCache on external storage under the
     * now-playing bar's cover name, then resets the bar's ids; any exception skips the rest
     * silently, including the id reset.
     */
    class SetDefaultsTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected void onPreExecute() {}
        @Override
        protected Void doInBackground(Void... params){
    		// get the source path 
        	Bitmap cover = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.denon_launch);

    		// get external storage directory on sdcard
    		String extStorageDirectory = Environment.getExternalStorageDirectory().toString() 
    				+ "/RadioImageCache/";
    		
    		// The file name comes from the now-playing bar, so the default image replaces the
    		// cover file it reads.
    		File file = new File(extStorageDirectory,  Nowplayingbar.getNPCoverArt());

    		try{
    			OutputStream outStream = null;    			
    			outStream = new FileOutputStream(file);
    			// PNG is lossless, so the quality value of 100 has no effect on the output.
    			cover.compress(Bitmap.CompressFormat.PNG, 100, outStream);
    			outStream.flush();
    			outStream.close();
  				// Runs only after the file was written and closed without an exception.
  				Nowplayingbar.SetDefaultIDs();
    			Log.i("NowPlayingQueue", "Defaults set for the NowPlayingBar");
    		}catch(Exception e){
    			
    		}

            return null;
        }
        protected void onPostExecute() {}
    }    
    
   void SetNPbarDefault()
    {
    	// Asks listeners of the music status action to show defaults; when this screen's receiver
    	// gets it, the missing status extra makes it treat the broadcast as Stopped.
    	Intent i = new Intent();
    	
    	i.setAction("com.zendanor.denonclub.music.spam.PLAY_STATUS");
    	i.putExtra("defaults", "true");
    	sendBroadcast(i);
    }
    
    // get music list     
    public static long[] listofsongs(  ){
    	   // Walks rows 0 to m_list_count - 1 of the shared cursor and collects each AUDIO_ID; an
    	   // empty queue gives an empty array, and the cursor is left on the last row visited.
    	   long[] list;
    	   
    	    list = new long[m_list_count];    	   
    	    for(int x=0; x<m_list_count; x++){
    	        m_cursor.moveToPosition(x);
	            int songid_column = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);//audio id
		        list[x] = m_cursor.getInt(songid_column);
    	    }  
    	   return list;
    	}    	
    
    /*
     * getEditMode()
     * - returns true if the NowPlayingQueue is in edit mode
     */
    public static boolean getEditMode(){
    	// Lets other classes ask whether rows are currently showing edit controls.
    	return edit_mode;
    }

    public void onRemove(int which) {}

    public void onDrop(int from, int to) {}
    
    /**
	 * Listener that refreshes the list and selects the given position while dragging.
	 */
    private PositionListener mPositionListener = new PositionListener()
    {
        public void tryToScrollInAndroid_1point5(int position)
        {
            // Refreshes the rows and selects the given position while a drag scrolls the list.
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof PlaylistSongsAdapter)
            {
	           	((PlaylistSongsAdapter) adapter).notifyDataSetChanged();
	            getListView().setSelection(position);
            }
        }
    };

	private DropListener mDropListener =  new DropListener(){
	    	       
	        // Passes the move to the adapter, which updates the queue through PlaylistManagement,
	        // then requeries so the cursor shows the new order; the count is not refreshed because
	        // a move keeps the same number of rows.
	        public void onDrop(int from, int to) {
	    	        ListAdapter adapter = getListAdapter();
	    	        if (adapter instanceof PlaylistSongsAdapter)
	                {
	    	            ((PlaylistSongsAdapter) adapter).onDrop(from, to);
	    				String[] mediastore_columns = {
	    	    				MediaStore.Audio.Playlists.Members.AUDIO_ID,
	    						MediaStore.Audio.Playlists.Members._ID,
	    	    				MediaStore.Audio.Media.DATA, // constant for data path
	    	    				MediaStore.Audio.Media.DISPLAY_NAME, // constant for the name to display
	    	    				MediaStore.Audio.Media.ALBUM_ID,
	    	    				MediaStore.Audio.Media.ARTIST,
	    	    				MediaStore.Audio.Media.TITLE,
			    				MediaStore.Audio.Media.DURATION
			    				};
	    				
	    				// The requery has to follow the adapter's onDrop, since the cursor is only
	    				// read again after the queue has been changed.
	    				m_cursor = managedQuery(
	    						MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id), 
	    						mediastore_columns, 
	    						null, 
	    						null, 
	    						null);	    	            ((PlaylistSongsAdapter) adapter).notifyDataSetChanged();
	    				
	    	            // invalidateViews redraws the visible rows from the new cursor.
	    	            getListView().invalidateViews();
	    				
	    	      	}
	        }
	    };

	    private RemoveListener mRemoveListener =
	        new RemoveListener() {
	        public void onRemove(int which) {
	        // Hands the removal to the adapter, then refreshes and redraws the rows; no requery
	        // runs on this path.
	        ListAdapter adapter = getListAdapter();
	        	if (adapter instanceof PlaylistSongsAdapter){
		            ((PlaylistSongsAdapter) adapter).onRemove(which);
	              	((PlaylistSongsAdapter) adapter).notifyDataSetChanged();
	              	getListView().invalidateViews();
	        	}
	        }
	    };
	    
	    private DragListener mDragListener =
	        new DragListener() {

	            // Colour applied to the lifted row; the row's previous background is saved when
	            // the drag starts and put back when it stops, so onStopDrag depends on onStartDrag
	            // having run first.
	            int backgroundColor = 0xe0103010;
	            int defaultBackgroundColor;
	            
	            public void onStartDrag(View itemView) {

	            	
                    if(itemView != null){
	    	        itemView.setVisibility(View.INVISIBLE);
	                // Saves the row's drawing-cache background colour before overwriting it, for
	                // onStopDrag to restore.
	                defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
	                itemView.setBackgroundColor(backgroundColor);
                    }
                }

	            public void onDrag(int x, int y, ListView listView) {
	            }

	            public void onStopDrag(View itemView) {
	            	
                    if(itemView != null){
    	            itemView.setVisibility(View.VISIBLE);
	                // Restores the colour saved in onStartDrag.
	                itemView.setBackgroundColor(defaultBackgroundColor);
                    }
	            }

	        };    
    
    /*
     * SwapViews 
     * 	- swaps between the queue list and the equalizer view and rotates it back in
     */
    private final class SwapViews implements Runnable{
    	
        /**
         * -1 shows the equalizer panel; any other value shows the list.
         */
        private final int mPosition;

        public SwapViews(int position){
            mPosition = position;
        }
        public void run(){
        	
        	// rotation variables
        	final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;
        	
            // eq_clicker passes -1 when opening the equalizer and 1 when returning to the list.
            if (mPosition > -1){
            	mEqView.setVisibility(View.GONE);
            	mListView.setVisibility(View.VISIBLE);
                mListView.requestFocus();
                // Second half of the flip: the new content turns from 90 degrees back to 0 with a
                // decelerating curve, after the first half left the container edge-on.
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }else{
            	mListView.setVisibility(View.GONE);
            	mEqView.setVisibility(View.VISIBLE);
                mEqView.requestFocus();
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            mContainer.startAnimation(rotation);
        }
    }

    /**
     * Exposes the equalizer activity's initialize method on an instance created here, so the
     * equalizer can be set up against this screen.
     */
    public class Theq extends AudioEqualizerActivity {
        public boolean eqinit(Activity a) {
            return initialize(a);
        }
    }
	
    /* 
     * View Button Clicklisteners for NowPlayingQueue()
     */
	
    // Play button clicklistener
    class play_clicker implements OnClickListener{
    	
        @Override
        public void onClick(View v){
        	
        	// Keeps p_status from being null, although the branch below is chosen from
        	// MusicService.getPStatus.
        	if(p_status == null)
        		p_status = "Stopped";

        	// Paused sends UNPAUSE to the service, Playing sends PAUSE, Stopped starts the queue
        	// through PlaylistManagement, and any other status does nothing; the icon set here is
        	// reset by the next status broadcast.
        	if(MusicService.getPStatus().equals("Paused")){
	        	Intent play_intent = new Intent("com.zendanor.denonclub.music.action.UNPAUSE");
	        	Log.d("player", "playbutton");
	        	startService(play_intent);
            	// The pause icon is shown at once rather than waiting for the service's broadcast.
            	play_button.setImageResource(R.drawable.playcontrols_pause);
        	}else if(MusicService.getPStatus().equals("Playing")){
            	Intent pause_intent = new Intent("com.zendanor.denonclub.music.action.PAUSE");
            	Log.d("player", "pause");
                startService(pause_intent);
            	play_button.setImageResource(R.drawable.playcontrols_play);
        	}else if(MusicService.getPStatus().equals("Stopped")){
            	PlaylistManagement.playTrack(getApplication());
        	}
        }
    }

	// EQ clicklistener
    class eq_clicker implements OnClickListener{
    	
        @Override        
        public void onClick(View v){
        	
            // While the equalizer is ready each tap flips between list and equalizer; otherwise
            // the tap only retries the setup and nothing is shown.
            if (eq_result){

	        	if(!disp_eq)
			        {
			        	// Opening the equalizer hides the queue tools and shows share, and the
			        	// equalizer icon switches to the flavour's "on" variant.
			        	applyRotation(-1, 0, 90);
				        clear_queue.setVisibility(View.GONE);
				        save_queue_playlist.setVisibility(View.GONE);
				        edit_playlist.setVisibility(View.GONE);
        		        share_button.setVisibility(View.VISIBLE);

	        		    if(getString(R.string.app_name).equalsIgnoreCase(getString(R.string.audio)))
	        			    eq_button.setImageResource(R.drawable.icon_eq_on_mm);
	        		    else if(getString(R.string.app_name).equalsIgnoreCase(getString(R.string.travel)))
	        		    	eq_button.setImageResource(R.drawable.icon_eq_on_gc);
	        		    else if(getString(R.string.app_name).equalsIgnoreCase(getString(R.string.club)))
	        			    eq_button.setImageResource(R.drawable.icon_eq_on_ur);
	        		    // Records the panel state so the next tap takes the closing branch.
	        		    disp_eq = true;
			        }
			        else{
					// A position of 1 makes SwapViews show the list again; the queue tools come
					// back and share is hidden.
					applyRotation(1, 0, 90);
			    	clear_queue.setVisibility(View.VISIBLE);
			        save_queue_playlist.setVisibility(View.VISIBLE);
			        edit_playlist.setVisibility(View.VISIBLE);
			        share_button.setVisibility(View.GONE);
				    eq_button.setImageResource(R.drawable.icon_eq);
				    disp_eq = false;
				    }
        	}
        	else{
	   			// equalizer not ready yet, try to initialize it again
                eq_result = EQ.eqinit(thisActivity);
	        }
        }
    }

	// NextTrack button clicklistener
    class nexttrack_clicker implements OnClickListener{
    	
        @Override
        public void onClick(View v){
        
                Log.d("player", "next track button");
                // PlaylistManagement chooses and starts the next track.
                PlaylistManagement.handleNextTrack(getApplicationContext());
                
        		// Scrolls to positioninqueue as last stored by onStart or the receiver; the
        		// receiver updates it when the new song's broadcast arrives.
        		getListView().setSelection(positioninqueue-1);

        }
    }
    
	// Previous track button clicklistener
    class previoustrack_clicker implements OnClickListener{
    	
        @Override
        public void onClick(View v){

                Log.d("player", "previous track button");
                PlaylistManagement.handlePreviousTrack(getApplicationContext());
    
        		getListView().setSelection(positioninqueue-1);
        }
    }
    
	// repeat button clicklistener
    class repeat_clicker implements OnClickListener{
    	
        @Override
        public void onClick(View v){

            // handleRepeat changes the mode and returns the new value; 0 shows the plain icon,
            // anything else the flavour's "on" icon.
            repeatmode = PlaylistManagement.handleRepeat();
            
        	if(repeatmode == 0){
        		repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat));
        	}else{
            	setrepeatmode_indicator();       		
        	}
        }
    }
    
	// random button clicklistener
    class random_clicker implements OnClickListener{
        @Override
        public void onClick(View v){

            // handleRandom changes shuffle mode and returns the new value, read the same way as
            // repeat.
            randommode = PlaylistManagement.handleRandom(getApplicationContext());

            if(randommode == 0){
            	
        		random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle));
        	}else{
            	setrandommode_indicator();      		
            }
        }
    }
    // save queue as playlist clicklistener
    class save_queue_playlist_clicker implements OnClickListener{
    	
        @Override
        public void onClick(View v){

       		// The keyboard is forced open for the name field and hidden again in both dialog
       		// buttons.
       		InputMethodManager imm = (InputMethodManager)getSystemService(
               Context.INPUT_METHOD_SERVICE);       		
        	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        	AlertDialog.Builder builder = new AlertDialog.Builder( v.getContext() );

        	final EditText input = new EditText(v.getContext());

        	builder.setMessage(getString(R.string.save_playlist_confirmation))
        	        .setView(input)
        	       .setCancelable(false)
        	       .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   
                   		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        	        	   
        	        	   String value = input.getText().toString();
                   		Log.d("input", value);       	
                   		
                   		// An empty name shows an error toast; any other name saves the queue under
                   		// that name and logs the event.
                   		if(!value.equals("")){
			                PlaylistManagement.queue_options(getApplicationContext(), 1, value); // new playlist
	                   		GoogleAnalytics.trackEventForAction(
	                   				getApplicationContext(),
	                   				GoogleAnalytics.buttonSelected(),
	                   				GoogleAnalytics.saveQueue());
                   		}else{
                   			// The error toast is the only feedback for an empty name; the dialog
                   			// closes either way.
                   			Toast toast = Toast.makeText(
                   					getApplicationContext(), 
                   					
                   					getApplicationContext().getString(R.string.an_error_occurred), 
                   					Toast.LENGTH_SHORT);
                   			toast.show();
                   		}
        	           }
        	       })                  
        	       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {

       	        	   imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        	                dialog.cancel();
        	           }
        	       });
        	builder.show();

        }
    }

	// NowPlayingQueue - cover art button clicklistener class    
    class Playerscreen_button_clicker implements OnClickListener{
        @Override
        public void onClick(View v){
        
        	finish();
        	overridePendingTransition( R.anim.mainfadein, R.anim.splashfadeout );
        }
    }
    
	// clear queue clicklistener
    class clear_queue_clicker implements OnClickListener{
    	
        @Override
        public void onClick(View v){

        	AlertDialog.Builder builder = new AlertDialog.Builder( v.getContext() );
       		final EditText input = new EditText(v.getContext());

        	builder.setMessage(getString(R.string.clear_queue_confirmation))
        	       .setCancelable(false)
        	       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   
        	        	   // Clearing resets the cover to the launch image and deletes the stored
        	        	   // cover before the queue itself is cleared.
        	        	   m_np_coverart.setImageResource(R.drawable.denon_launch);
        	               Nowplayingbar.deleteCover();
        	               
              				// Option 2 clears the queue, whereas save_queue_playlist_clicker uses
              				// option 1 to save it.
              				PlaylistManagement.queue_options(getApplicationContext(), 2, null); // clear queue
              		        // Home is opened with defaultnpbar set to "true" so it can reset the
              		        // now-playing bar.
              		        Intent main_intent = new Intent(getApplicationContext(), Home.class);  // go back to main window
              		        main_intent.putExtra("defaultnpbar", "true");
      					    startActivityForResult(main_intent, 0);
     					    GoogleAnalytics.trackEventForAction(
     					    		getApplicationContext(),
     					    		GoogleAnalytics.buttonSelected(),
     					    		GoogleAnalytics.deleteQueue());
        	           }
        	       })                  
        	       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {

        	                dialog.cancel();
        	           }
        	       });
        	builder.show();        
        }
    }

	// edit queue clicklistener
    class edit_queue_playlist_clicker implements OnClickListener{
    	
        @Override
        public void onClick(View v){

        	// Entering edit mode swaps in the done icon and redraws the rows with drag handles and
        	// delete buttons.
        	if (!edit_mode){
		        edit_mode = true;
		        edit_playlist.setImageResource(R.drawable.icon_done);
		        try
		        {
		        	((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		        }
		        catch(Exception e){}
        	}else{
    	        // Leaving edit mode logs the edit event, redraws rows in playback layout and
    	        // scrolls back to the current track.
    	        edit_mode = false;
    	        edit_playlist.setImageResource(R.drawable.icon_edit);
    	    	GoogleAnalytics.trackEventForAction(
    	    			 getApplicationContext(),
         		    		GoogleAnalytics.buttonSelected(),
         		    		GoogleAnalytics.editQueue());
			   		
    	        // The catch covers the case where no adapter was set because setup in onCreate
    	        // failed.
    	        try
    	        {
    	        	((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	        		getListView().setSelection(positioninqueue-1);
    	        }
    	        catch(Exception e){}
    	    	
        	}
        }
    }

	// remove track clicklistener
    class delete_row_clicker implements OnClickListener{
		/**
		 * Fields keep the title and number for the confirmation callback, which runs after onClick
		 * returns.
		 */
		String trackname;
        int tracknumbertoremove;
        
        @Override
        public void onClick(View v){
    
    		// Expects the delete button's parent to be a LinearLayout whose first child is the
    		// number TextView that getView fills with "N.".
    		LinearLayout vwParentRow = (LinearLayout)v.getParent();
    		TextView child = (TextView)vwParentRow.getChildAt(0);
    		
    		CharSequence bt = child.getText();
    			int l = bt.length();
    			// Drops the trailing dot: the text "7." becomes "7", parsed as track 7.
    			CharSequence number = bt.subSequence( 0, l-1); 	               		
    			String almostthere = number.toString();  	
    			tracknumbertoremove = Integer.parseInt(almostthere);
    	   			    	
    	   			// Numbers are 1-based, so track 7 is cursor row 6.
    	   			m_cursor.moveToPosition(tracknumbertoremove-1);
    	   			trackname = m_cursor.getString(m_title_column);
        	AlertDialog.Builder builder = new AlertDialog.Builder( v.getContext() );

        	builder.setMessage(getString(R.string.delete_track_confirmation) + "\n" + trackname)
        	       .setCancelable(false)
        	       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {

				   			// The queue is changed by 0-based index, so track 7 removes index 6.
				   			PlaylistManagement.removeTrackFromQueue(getApplicationContext(), tracknumbertoremove -1);
							String[] mediastore_columns = {
				   	    				MediaStore.Audio.Playlists.Members.AUDIO_ID,
				   						MediaStore.Audio.Playlists.Members._ID,
				       	    			MediaStore.Audio.Media.DATA, // constant for data path
				       					MediaStore.Audio.Media.DISPLAY_NAME, // constant for the name to display
				    		    		MediaStore.Audio.Media.ALBUM_ID,
				    		    		MediaStore.Audio.Media.ARTIST,
				    		    		MediaStore.Audio.Media.TITLE,
				       					MediaStore.Audio.Media.DURATION
				       					};
				   	        	
				       		        	// Requeries the members so the cursor and count reflect
				       		        	// the removal before the rows are redrawn.
				       		        	m_cursor = managedQuery(
				       		        			MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id), 
				       		        			mediastore_columns, 
				       		        			null, 
				       		        			null, 
				       		        			null);
				   	
				       		            m_list_count = m_cursor.getCount();
				   				getListView().invalidateViews();
        	           }
        	       })                  
        	       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	builder.show();                   
        }
    }

	// seekbar change event - seeks the track when the user drags the bar
    @Override
    public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
	    // Only user drags seek; the receiver's setProgress calls report fromUser as false, so they
	    // do not send seeks back to the service.
	    if(fromUser == true)
	    {
	        
	    	if (seekBar == m_progress_bar) {
		  		Intent seek_intent = new Intent("com.zendanor.denonclub.music.action.SEEK");
		       	// The bar counts seconds and the service is sent milliseconds: dragging to 90
		       	// seeks to 90000.
		       	seek_intent.putExtra("seek", p*1000);
		       	startService(seek_intent);
	    		}
		}
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar){};

    @Override
    public void onStartTrackingTouch(SeekBar seekBar){};
	
	// share button inner class - creates dialog options upon button click
    class share_button_clicker implements OnClickListener{
    	
        @Override
        public void onClick(View v){
        	
        	// The share text uses the song and artist of the last status broadcast, with the app
        	// name.
        	social_v = v;
           	social_text = 
           			getString(R.string.music_social_listening, 
        					CurrentSong, 
                			CurrentArtist, getString(R.string.app_name));

			AlertDialog.Builder builder = new AlertDialog.Builder( v.getContext() );
				builder.setTitle(getString(R.string.social_options)); 
			// Item indexes follow social_list as filled in onCreate: 0 Facebook, 1 Twitter, 2
			// Google+, 3 email, and 4 text message only when the device has telephony.
			builder.setItems(social_list, new DialogInterface.OnClickListener() { 

		    	    @Override 
		    	    public void onClick(DialogInterface dialog, int item) { 
		    	    	
    		    	    	AndroidShare ashare = new AndroidShare();
    		    	    	
   		    	    	int pos = item;
   			
   			    			// Every branch logs an analytics event for its target before sharing.
   			    			if (pos == 0){   			
   			    				GoogleAnalytics.trackEventForAction(
   			    						getApplicationContext(),
   			    						GoogleAnalytics.buttonSelected(),
   			    						GoogleAnalytics.sendFacebook());
   		    				    	denon_facebook facebook_share = new denon_facebook();
   		    				    	facebook_share.share( NowPlayingQueueActivity.this, m_context, social_text );
   			    				
   			    				
   			    			}else if (pos == 1){
   			    				GoogleAnalytics.trackEventForAction(
   			    						getApplicationContext(),
   			    						GoogleAnalytics.buttonSelected(), 
   			    						GoogleAnalytics.sendTwitter());
   			    				ashare.share(
   			    						m_context, 
   			    						m_context.getString(R.string.twitter), 
   			    						social_text);
   			    				
   			    			}else if (pos == 2){
   			    				GoogleAnalytics.trackEventForAction(
   			    						getApplicationContext(),
   			    						GoogleAnalytics.buttonSelected(),
   			    						GoogleAnalytics.sendGooglePlus());
   			    				ashare.share(
   			    						m_context,
   			    						m_context.getString(R.string.google_plus), 
   			    						social_text);
   			    				
   			    			}else if (pos == 3){
   			    				GoogleAnalytics.trackEventForAction(
   			    						getApplicationContext(),
   			    						GoogleAnalytics.buttonSelected(),
   			    						GoogleAnalytics.sendEmail());
   	        			    			// Email goes through the system chooser with a fixed
   	        			    			// subject line and the share text as the body.
   	        			    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
   	        			    			emailIntent.setType("text/html"); 
   	        			    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject_line_music));
   	        			    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, social_text);
   	        			    			m_context.startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_share_email)));
									 			    			
   			    			}else if (pos == 4){

   			    				GoogleAnalytics.trackEventForAction(
   			    						getApplicationContext(),
   			    						GoogleAnalytics.buttonSelected(),
   			    						GoogleAnalytics.sendMessage());
   			                       // An "smsto:" URI with no recipient opens the messaging app,
   			                       // with the share text passed as the body.
   			                       Uri uri = Uri.parse("smsto:");  
   			                        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);  
   			                        smsIntent.putExtra("sms_body", social_text);  
   			                        startActivity(smsIntent);
   			    			}
		    	    	} 
                       

		    	}); 
	    
		builder.show();
        }
    }
		
        /* options menu code */
        @Override
         public boolean onCreateOptionsMenu(Menu menu)
         {	
              // Adds two items, settings and exit, which onOptionsItemSelected tells apart by
              // their titles.
              super.onCreateOptionsMenu(menu);
              menu.add(getString(R.string.settings)).setIcon(R.drawable.options_icon_settings);
              menu.add(getString(R.string.exit)).setIcon(R.drawable.options_icon_exit);
             
              return true;
         }

         @Override
         public boolean onOptionsItemSelected(final MenuItem item)
         {
         	
        	 // settings button
         	if (item.getTitle().equals(getString(R.string.settings))){
                  Intent play_screen_intent = new Intent(this, AboutActivity.class);
                  startActivityForResult(play_screen_intent, 0);
         	}
         	else if (item.getTitle().equals(getString(R.string.account))){
        	 
                  Intent accounts_screen_intent = new Intent(this, AccountsActivity.class);
                  startActivityForResult(accounts_screen_intent, 0);
         	}
         	else if (item.getTitle().equals(getString(R.string.exit))){
         	
            	 // turn off notifications
         		MusicService.notifyerOff();
         		// Exit turns off both the music and radio notifications and marks the app as
         		// exiting before closing this screen.
         		RadioService.notifyerOff();
         		PlaylistManagement.setexiting(true);
         		finish();
         	}
        	 
        	 
                 return true;
         }     
}
