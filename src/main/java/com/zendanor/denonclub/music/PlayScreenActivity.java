package com.zendanor.denonclub.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendanor.denonclub.AboutActivity;
import com.zendanor.denonclub.AccountsActivity;
import com.zendanor.denonclub.GoogleAnalytics;
import com.zendanor.denonclub.Lyrics;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.Rotate3dAnimation;
import com.zendanor.denonclub.eq.AudioEqualizerActivity;
import com.zendanor.denonclub.radio.RadioService;
import com.zendanor.denonclub.social.AndroidShare;
import com.zendanor.denonclub.social.denon_facebook;
import com.zendanor.denonclub.tabs.Home;

import java.util.concurrent.TimeUnit;

public class PlayScreenActivity extends AudioEqualizerActivity
{
	public static final String CMDNAME = "command";
	public static final String CMDNEXT = "next";
	public static final String CMDPAUSE = "pause";
	public static final String CMDPREVIOUS = "previous";
	public static final String CMDSTOP = "stop";
	public static final String CMDTOGGLEPAUSE = "togglepause";
	public static final String SERVICECMD = "com.android.music.musicservicecommand";

	private Context m_context;
	ImageButton play_button;
	ImageButton eq_button;
	ImageButton nexttrack_button;
	ImageButton previoustrack_button;
	ImageButton lyrics_button;
	ImageButton repeat_button;
	ImageButton random_button;
	ImageButton nowPlayingQueue_button;
	static Button nowplayingbutton;
	ProgressBar radio_progress_bar;
	TextView nowplayingheadertext;
	WebView webengine;
	LinearLayout playercontrols;
	LinearLayout nowplaybar;
	Context mcontext;
	Activity thisActivity;
	String social_text;
	boolean notifyer = false;
	int repeatmode = 0;
	int randommode = 0;
	int stopreceiver =0;
	View social_v;
	static ImageView image;
	static TextView artist;
	static TextView track;

	Nowplayingbar npbar = new Nowplayingbar();
	
	CharSequence[] social_list = new CharSequence[4];
	Boolean disp_eq = false;
	Boolean lyrics_are_showing = false;
	
	public int album_id;
	Bitmap CurrentArtwork;
	
	static String p_status = "Stopped";
	static int    duration = 0;
	static int    progress;
	static String CurrentArtist = "";
	static String CurrentSong = ""; 
	static String elapsed_time="0:00";
	static String duration_time="0:00";
	
	public static boolean isPlaying = false;
	
	protected static final String TAG = "::MusicPlayScreen::";

	boolean eq_result;
	
    TextView m_playingtitle_text;
    TextView m_artist_text;
    TextView m_album_text;
    TextView m_progress_time_text;
    TextView m_total_time_text;
    
    ProgressDialog lyrics_progressDialog;

	static String m_last_album_text;
	static String m_last_song_id;
	static String m_artist;
	static String m_album;
	static String m_title;

	SeekBar m_progress_bar;

	private ImageView mImageView;
	private RelativeLayout mEqView;
	private SeekBar seekBarProgress;
	private ViewGroup mContainer;
	
	/**
	 * Receiver that responds to now playing broadcasts, and updates the player bars
	 * accordingly.
	 */
    private BroadcastReceiver m_playstatus_receiver = new BroadcastReceiver()
    {
    	String m_duration;
    	
    	/**
    	 * For the song id that has been broadcast, we need to extract some information.
    	 * Note the the album art will be grabbed too.
    	 * @param song_id ID of the song that we need to find some data about
    	 */
    	void UpdateTrackInfo(String song_id)
    	{

    		String[] projection = {
    				MediaStore.Audio.Media._ID,
    				MediaStore.Audio.Media.DATA, 
    				MediaStore.Audio.Media.DISPLAY_NAME, 
    				MediaStore.Audio.Media.ALBUM_ID,
    				MediaStore.Audio.Media.ALBUM, 
    				MediaStore.Audio.Media.SIZE, 
    				MediaStore.Audio.Media.ARTIST, 
    				MediaStore.Audio.Media.TITLE,
    				MediaStore.Audio.Media.DURATION 
    		};
    		// check to make sure that this is a new song - no sense in re-issueing a button press
    		if(!song_id.equalsIgnoreCase(m_last_song_id))
    		{
    			// The id is recorded before the query, so a query that fails still marks this id
    			// as handled and it is not retried on later broadcasts.
    			m_last_song_id = song_id;
    			ContentResolver content_resolver = getContentResolver();

    			// get the song details from the media store
    			Cursor music_cursor = content_resolver.query(
    					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
    					projection, 
    					MediaStore.Audio.Media._ID + " = ?", 
    					new String[] { song_id }, 
    					null);

    			int album_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
    			int artist_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
    			int title_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
    			int duration_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
    			int album_id_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
    			// Only the first row is read; _ID is unique in the media store, so at most one row
    			// matches. An id with no row leaves the screen as it is.
    			if (!music_cursor.moveToFirst()) {
    				music_cursor.close();
    				return;
    			}
    			int count = music_cursor.getCount();
    			m_artist = music_cursor.getString(artist_column);
    			CurrentArtist = m_artist;
    			m_album = music_cursor.getString(album_column);
    			m_title = music_cursor.getString(title_column);
    			CurrentSong = m_title;
    			// album_id is an instance field read later by DownloadImageTask, so it must be set
    			// before grabCover starts the task.
    			album_id = music_cursor.getInt(album_id_column);

    			music_cursor.close();
    			// An album id of -1 skips the cover fetch and leaves the previous artwork on
    			// screen.
    			if(album_id != -1)
    			{
    				grabCover();
    			}
    		}		
    	}
    	
		@Override
		/**
		 * On receipt of a play broadcast, we need to do the following:
		 * 1) Grab the local extra data from the broadcast
		 * 2) Update the progress bar, and the play indicator
		 * 3) Grab the album art (if it hasn't been grabbed already, or if not already known)
		 */
		public void onReceive(Context context, Intent intent)
		{
    		String song_id;

    		// Check the incoming ID - as this will allow us to call the cursor machine
    		song_id = intent.getStringExtra("songid");
    		// Broadcasts without a "songid" extra are ignored entirely, including the unregister
    		// check below.
    		if(song_id != null)
    		{
	    		progress = intent.getIntExtra("time", 0);
	    		p_status = intent.getStringExtra("status");
	    		// A missing status is treated as "Stopped" so the string comparisons below never
	    		// run on null.
	    		if (p_status == null)
	    			p_status = "Stopped";
	    		duration = intent.getIntExtra("duration", 0);
		    				
	    		// don't show a now playing if this is a radio station
	    		if(!song_id.equalsIgnoreCase("RADIO"))
	    		{
	    			// Only a broadcast with progress other than -1 and status exactly "Playing"
	    			// refreshes track info and timers; any other status shows the play icon and
	    			// clears isPlaying.
	    			if((progress != -1)&&(p_status.equals("Playing")))
	    			{
	    				UpdateTrackInfo(song_id);
	    				play_button.setImageResource(R.drawable.playcontrols_pause);
	    				m_playingtitle_text.setText(m_title);
	    				m_album_text.setText(m_album);
	    				// encode the music into the text bars ready for display
	    				m_artist_text.setText(m_artist);
	    				
	    				// The seek bar max is whole seconds taken from a millisecond duration,
	    				// while progress from the broadcast is applied as is, so "time" must
	    				// already be in seconds. Example: duration 245000 gives a max of 245.
	    				m_progress_bar.setMax(duration / 1000);
	    				m_progress_bar.setProgress(progress);
	    				
	    				m_last_album_text = m_album;

	    		        // Progress is in seconds: 125 becomes 2 minutes plus 125 - 120 = 5
	    		        // seconds, shown as "2:05".
	    		        elapsed_time = String.format("%d:%02d", 
	    		        		TimeUnit.SECONDS.toMinutes(progress),
	    		          		TimeUnit.SECONDS.toSeconds(progress) - 
	    		          		TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(progress))
	    		        		);
	    		         m_progress_time_text.setText(elapsed_time);
	    		         
	    		         // Duration is in milliseconds: 245000 becomes 4 minutes plus 245 - 240 =
	    		         // 5 seconds, shown as "4:05".
	    		         duration_time = String.format("%d:%02d", 
	    		        		 TimeUnit.MILLISECONDS.toMinutes(duration),
	    		           		 TimeUnit.MILLISECONDS.toSeconds(duration) - 
	    		           		 TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
	    		        		);
	    		         m_total_time_text.setText(duration_time);
	    			     isPlaying = true;
	    			} else {
	    				play_button.setImageResource(R.drawable.playcontrols_play);
	    				// A paused track keeps its seek position; any status other than "Paused"
	    				// resets the bar to zero.
	    				if (!p_status.equals("Paused"))
	    					m_progress_bar.setProgress(0);
	    				play_button.setVisibility(View.VISIBLE);
	    				isPlaying = false;
	    			}
	    		}
	    		
	    		String action = intent.getAction();
	    		
	    		// stopreceiver is 1 only between onStart and onStop or back navigation; a
	    		// broadcast arriving while it is 0 unregisters this receiver so it stops getting
	    		// updates.
	    		if (stopreceiver == 0)
	    		{
	    			unreg();
	    		}
    		}
		}
    };

	public void grabCover()
	{
		Log.i(TAG, "grabCover - Album_id = " + album_id);
		new DownloadImageTask().execute(album_id);
	}
	
	public void grabCoverSongID()
	{
		new DownloadImageFromSongIDTask().execute();
	}
	
    /**
     * When exiting activity, remove the broadcast receivers
     */
    private void unreg()
    {
    	// Unregistering a receiver that is not registered throws; it is swallowed because unreg is
    	// called from several paths that may each run.
    	try {
    		unregisterReceiver(m_playstatus_receiver);
    	} catch (Exception e) {
    		// don't break if we fail on an unregister
    	}
    }
    
    private void reg()
    {
    	// Registering again after onStart is expected; failures are swallowed so the screen still
    	// opens.
    	try {
    		IntentFilter intent_filter = new IntentFilter();
    		intent_filter.addAction("com.zendanor.denonclub.music.spam.PLAY_STATUS");
    		registerReceiver(m_playstatus_receiver, intent_filter);
    	} catch (Exception e) {
    		// don't break if we fail on a register
    	}
    }

    @Override
    public void onBackPressed()
    {
    	// While lyrics are shown, Back restores the player layout instead of leaving the activity.
    	if(lyrics_are_showing)
    	{
			m_playingtitle_text.setVisibility(View.VISIBLE);
			nowplayingheadertext.setText(getString(R.string.now_playing));
    		lyrics_button.setVisibility(View.VISIBLE);
			webengine.setVisibility(View.GONE);
			nowplaybar.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);
			playercontrols.setVisibility(View.VISIBLE);
    		 
    		lyrics_are_showing = false;
    	} else {
			super.onBackPressed();
			stopreceiver = 0;
			unreg();
			// kick off the anim to the prior screen
			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);

			// When opened from a notification there may be no screen below, so Home is started
			// rather than just finishing.
			if(notifyer == false)
	    	{
				finish();
	        } else {
	        	Intent home_intent = new Intent(getApplicationContext(), Home.class);
				startActivityForResult(home_intent, 0);
	        }
    	}            	
    }
    
	/**
	 * Getter a required variable
	 */
	public static boolean isMusicPlaying() {
		return isPlaying;		
	}
	
	/**
	 * Get appropriate background based on flavor
	 * @return background
	 */
	public int getBackground() {
	
	int background = 0;
	
	String app_name = this.getString(R.string.app_name);
	
	// Flavor is chosen by the app_name string; a name matching none of the three leaves 0, which
	// sets no background resource.
	if (app_name.equalsIgnoreCase("Travel")) {
		background = R.drawable.actionbar_background_mm_blue;
	} else
		if (app_name.equalsIgnoreCase("Audio")) {
			background = R.drawable.actionbar_background_mm;
		} else
			if (app_name.equalsIgnoreCase("Club")) {
				background = R.drawable.actionbar_background_mm_orange;
			}
	return background;
	}
	
	/**
	 * Get appropriate progress bar drawable based on flavor
	 * @return
	 */
	public Drawable getPBDrawable() {
		
		Drawable pbDrawable = null;
		
		String app_name = this.getString(R.string.app_name);
		
		// Returns null for an unknown flavor.
		if (app_name.equalsIgnoreCase("Travel")) {
			pbDrawable = getResources().getDrawable(R.drawable.progress_gc);
		} else
			if (app_name.equalsIgnoreCase("Audio")) {
				pbDrawable = getResources().getDrawable(R.drawable.progress);
			} else
				if (app_name.equalsIgnoreCase("Club")) {
					pbDrawable = getResources().getDrawable(R.drawable.progress_ur);
				}
		return pbDrawable;
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.i(TAG, "create");
    	
    	// call the superclass and create a new layout based on the file defined in res/layout/playscreen.xml
        super.onCreate(savedInstanceState);
        m_context = this;
        // Class-specific
    	mcontext = this;
    	
        setContentView(R.layout.playscreen);
        // define the animation to use when the activity displays, and kick it off
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);

        LinearLayout actionbar = (LinearLayout) findViewById(R.id.linearLayoutTop);

        // get the progress bar
        m_progress_bar = (SeekBar) findViewById(R.id.progress_bar);
        // Uses the static duration from the last broadcast, so a recreated screen keeps the
        // previous track's scale until the next broadcast.
        m_progress_bar.setMax(duration / 1000);

		// get the action bar background based on flavor and set			
		actionbar.setBackgroundResource(getBackground());

		m_progress_bar.setProgressDrawable(getPBDrawable());

        // Build the share list
        if (getPackageManager().hasSystemFeature
            (PackageManager.FEATURE_TELEPHONY)) {
       		social_list = new CharSequence[5];
       		social_list[4] = getString(R.string.text_message);
        }
       		social_list[0] = getString(R.string.facebook);
       		social_list[1] = getString(R.string.twitter);
       		social_list[2] = getString(R.string.google_plus);
       		social_list[3] = getString(R.string.email);

        // radio progress bar unused on the music player
		radio_progress_bar = (ProgressBar) findViewById(R.id.radio_progress_bar);
		radio_progress_bar.setVisibility(View.GONE);
        
        // test if we being called from notification
        try
        {
        	// Reading the extra is wrapped so a malformed launch intent defaults to a normal,
        	// non-notification launch.
        	notifyer = getIntent().getBooleanExtra("notify", false);
        } catch(Exception e) {
        	notifyer = false;
        }

        // get screen fields
        m_playingtitle_text = (TextView) findViewById(R.id.titlefield);
        m_artist_text = (TextView) findViewById(R.id.artistfield);
        m_album_text = (TextView) findViewById(R.id.albumfield);
        m_progress_time_text = (TextView) findViewById(R.id.progresstime);
        m_progress_bar.setOnSeekBarChangeListener(this);
        m_total_time_text = (TextView) findViewById(R.id.totaltime);
        m_total_time_text.setVisibility(View.VISIBLE);
        
        ImageView coverart = (ImageView) findViewById(R.id.coverart);
        // Any touch-down on the cover opens the queue; returning true consumes the rest of the
        // gesture.
        coverart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	gotonowPlayingQueue();
		           break;
		        default:
		           break;
		        }
		        return true;
		    }
		});

        // get phone scren field
        mContainer = (ViewGroup) findViewById(R.id.linearLayoutBody);
        mEqView = (RelativeLayout) findViewById(R.id.audioeq_controls);
        mImageView = (ImageView) findViewById(R.id.coverart);
        
        play_button = (ImageButton) findViewById(R.id.play_button);
        play_button.setOnClickListener(new play_clicker());
        
        eq_button = (ImageButton) findViewById(R.id.eq_button);
        eq_button.setOnClickListener(new eq_clicker());

        nexttrack_button = (ImageButton) findViewById(R.id.trackforward_button);
        nexttrack_button.setOnClickListener(new nexttrack_clicker());

        previoustrack_button = (ImageButton) findViewById(R.id.trackback_button);
        previoustrack_button.setOnClickListener(new previoustrack_clicker());
        
        repeat_button = (ImageButton) findViewById(R.id.repeat_button);
        repeat_button.setOnClickListener(new repeat_clicker());
        
        random_button = (ImageButton) findViewById(R.id.random_button);
        random_button.setOnClickListener(new random_clicker());
        
        lyrics_button = (ImageButton) findViewById(R.id.lyrics_button);
        lyrics_button.setOnClickListener(new lyrics_clicker());

        // get the web container
        webengine = (WebView) findViewById(R.id.web_engine);
        // get the control container
        playercontrols = (LinearLayout) findViewById(R.id.playcontrolslayout);
        // get the now playing container
        nowplaybar = (LinearLayout) findViewById(R.id.thenowplayingbar);
        nowplaybar.setVisibility(View.GONE);
        // get the now playing bar
        image = (ImageView) findViewById(R.id.nowplayingbar_cover);
        artist = (TextView) findViewById(R.id.nowplaying_artist);
        track = (TextView) findViewById(R.id.nowplaying_track);
        nowplayingheadertext = (TextView) findViewById(R.id.nowplaying_headertext);
        nowplayingbutton = (Button) findViewById(R.id.gotoplayer_button);
        nowplayingbutton.setOnClickListener(new gotoplayer_clicker());
        ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
        search_button.setOnClickListener(new searchbutton_clicker());
        
        // No lyrics on travel or audio
        if((getString(R.string.app_name).equalsIgnoreCase(getString(R.string.travel))) |
            (getString(R.string.app_name).equalsIgnoreCase(getString(R.string.audio))))
        {
	        lyrics_button.setVisibility(View.GONE);
	        m_playingtitle_text.setPadding(0, 0, 50, 0);
        } else {
	        m_playingtitle_text.setPadding(0, 0, 115, 0);        	
        }
        nowPlayingQueue_button = (ImageButton) findViewById(R.id.nowPlayingQueue_button);
        nowPlayingQueue_button.setOnClickListener(new nowPlayingQueue_button_clicker());
        ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
        share_button.setOnClickListener(new share_button_clicker());
        
        //make this activity available to the EQ class
        thisActivity = this;
        
        //setup EQ
        eq_result = initialize(this);       
    }
    
    @Override
    protected void onStop ()
    {
    	super.onStop();
    	Log.i(TAG, "STOP");
		stopreceiver = 0;
		unreg();
    }
    
    public void updatePlayerScreen()
    {
		m_artist_text.setText(m_artist);
		m_playingtitle_text.setText(m_title);
		m_album_text.setText(m_album);
		npbar.getCover(mcontext);
		
		// With a known song id the cover is fetched by song id; with none yet, the placeholder art
		// is shown.
		if(m_last_song_id != null)
		{
			grabCoverSongID();
		} else {
			ImageView iv = (ImageView) findViewById(R.id.coverart);
			// no song known - show the missing album image
			Bitmap Artwork = BitmapFactory.decodeResource(getApplicationContext().getResources(),
					R.drawable.nowplaying_album_missing_background);
			iv.setImageBitmap(Artwork);
		}
		Log.i(TAG, "UpdatedBar");
    }

	@Override
    public void onStart()
    {
        super.onStart();

    	Log.i(TAG, "start");
    	
    	// Restored progress comes from the service only for an active or paused track; otherwise
    	// the bar starts at zero.
    	if ((p_status.equals("Paused"))||(p_status.equals("Playing")))
    	{
    		m_progress_bar.setProgress(MusicService.getTime());

    		m_progress_time_text.setText(elapsed_time);
	         m_total_time_text.setText(duration_time);
    	}
    	else
    	{
		m_progress_bar.setProgress(0);
    	}
    	// Close this activity if we are exiting
    	if(PlaylistManagement.exitingtest())
    	{
    		finish();
    	}

		// request an update of the album art
		updatePlayerScreen();    
		
		// need to put the toggle buttons on the correct state based on they user's choices when this activity
		// last run
		if(PlaylistManagement.getRepeatMode()==0)
		{
			repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat));
		} else {
			setrepeatmode_indicator();
		}
		
		if(PlaylistManagement.getRandomMode()==0)
		{
			random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle));
		} else {
			setrandommode_indicator();
		}

		// The flag is set before reg() so the first broadcast received does not immediately
		// unregister the receiver.
		stopreceiver = 1;
		reg();
		
		Nowplayingbar.SetNPbar(this);
		if (eq_result)
		{
        	refresh_audio();
		}
		GoogleAnalytics.trackScreenChange(getApplicationContext(),
				  GoogleAnalytics.playerMusicScreen());
	}
	
    /**
     * Rotates the container 0 to 90 degrees around its centre; DisplayNextView then swaps the
     * content and rotates it back. Position -1 reveals the EQ, any other value the cover.
     */
    private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }
    
    public void setrepeatmode_indicator()
    {
		if(getString(R.string.app_name).equals(getString(R.string.audio)))
            repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat_on_mm));
		else if(getString(R.string.app_name).equals(getString(R.string.travel)))
            repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat_on_gc));
		else if(getString(R.string.app_name).equals(getString(R.string.club)))
            repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat_on_ur));
    }
    
    public void setrandommode_indicator()
    {
		if(getString(R.string.app_name).equals(getString(R.string.audio)))
            random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle_on_mm));
		else if(getString(R.string.app_name).equals(getString(R.string.travel)))
            random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle_on_gc));
		else if(getString(R.string.app_name).equals(getString(R.string.club)))
            random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle_on_ur));
    }
    
    public void lyricsHelperDialog()
    {
    	// this builds a dialog to ask the user for input, capture the input and send it to the lyrics engine
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.submit_lyrics_layout, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.lyrics_search_title));
		alert.setView( textEntryView );
		alert.create();
		final EditText lyricArtist = (EditText) textEntryView.findViewById(R.id.lyrics_artist_value);
		final EditText lyricSong = (EditText) textEntryView.findViewById(R.id.lyrics_song_value);
		
		lyricArtist.setText(CurrentArtist);
		lyricSong.setText(CurrentSong);

                                        
		alert.setPositiveButton(getString(R.string.continue_search), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// These two calls discard their results; the trimmed values below are what is
				// sent.
				lyricArtist.getText().toString();					
				lyricSong.getText().toString();
				String artistValue = lyricArtist.getText().toString().trim();
				String songValue = lyricSong.getText().toString().trim();
				
				try
				{
					grabLyrics(artistValue, songValue);
				} catch(Exception e) {
					ShowToastErrorCustomMessage(m_context.getString(R.string.lyrics_fail));
				}
			}
		});

		alert.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// set the mode back to not showing lyrics
				lyrics_are_showing = false;
			}
		});
			
		alert.show();
    }
    
    public void grabLyrics(String artist, String song)
	{
		new DownloadLyricsTask().execute(artist, song);
	}

	private void showOurLyricError() {
		
		// lyrics_progressDialog is created in showLyricsProgress, which runs in onPreExecute, so
		// it exists before any error is shown.
		if (lyrics_progressDialog.isShowing())
    	{
    		lyrics_progressDialog.dismiss();
    	}
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.lyrics_not_found))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        lyricsHelperDialog();                    	
                   }
               })
               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();			
	}
    
    public void updateNPbar()
    {
    	artist.setText(Nowplayingbar.getArtist());
    	track.setText(Nowplayingbar.getTrack()); 
    	image.setImageBitmap(npbar.getCover(m_context));
    	Log.i(TAG, "UpdatedBar");
    }
    
    /**
     * a progress bar for the lyrics
     */
    @SuppressWarnings("deprecation")
	public void showLyricsProgress()
	{
		lyrics_progressDialog = new ProgressDialog(this);
		lyrics_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		lyrics_progressDialog.setMessage(m_context.getString(R.string.lyrics_search) + " " +
				CurrentArtist + " - " + CurrentSong);
		lyrics_progressDialog.setProgress(0);
		lyrics_progressDialog.setCancelable(true);
		try
		{
			lyrics_progressDialog.show();
			Log.e(TAG, "Lyrics progress should be showing.");
		} catch(Exception e) {
			Log.e(TAG, "Unable to show progress dialog");
		}
	}
    
    public void gotonowPlayingQueue()
    {
        Intent play_queue_intent = new Intent(getApplicationContext(), NowPlayingQueueActivity.class);
        startActivityForResult(play_queue_intent, 0);
    }
    
    public Bitmap getartwork()
    {
    	return CurrentArtwork;
    }

    public class DownloadLyricsTask  extends AsyncTask<String, Void, String> {
		@Override
    	protected void onPreExecute()
        {
        	showLyricsProgress();
        }
    	
    	@Override
    	protected String doInBackground(String... params) {
    		
    		final String lyricsURL = Lyrics.gotolyricsString(params[0], params[1]);
    		// The WebView is configured and loaded on the UI thread; the return value is only
    		// the URL, never the page content.
    		runOnUiThread(new Runnable() {
    			public void run() {
		    		webengine.setWebChromeClient(new WebChromeClient() {
						public void onProgressChanged(WebView view, int progress) {
							if(lyrics_progressDialog.isShowing())
							{
								// The bar is reset and then incremented by the page progress, so it shows
								// the current percentage; the dialog closes at 100.
								lyrics_progressDialog.setProgress(0);
								setProgress(progress * 1000);
								lyrics_progressDialog.incrementProgressBy(progress);
						
								if(progress == 100)
								{
									lyrics_progressDialog.dismiss();
								}
							}
						}
		    		});
    		
					WebSettings webSettings = webengine.getSettings();
		    		webSettings.setJavaScriptEnabled(true);
		    		webengine.loadUrl(lyricsURL);     		
    			}
    		});
    		return lyricsURL;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		Log.d(TAG, "Result = " + result);
    		
            // A null or "error" URL from the lyrics helper shows the not-found dialog and offers a
            // manual search.
            if (result == null)
            {
            	showOurLyricError();
            }
            else if(result.equals("error"))
            {
            	Log.e(TAG, "Lyrics Error detected!");
            	showOurLyricError();
            } else {
        		Log.i(TAG, "Got Lyrics");

        		// Now, we need to deactivate the now playing bar - and activate the WebView
    			m_playingtitle_text.setVisibility(View.INVISIBLE);
    			nowplayingheadertext.setText(getString(R.string.lyrics));
    			lyrics_button.setVisibility(View.GONE);
    			webengine.setVisibility(View.VISIBLE);
    			nowplaybar.setVisibility(View.VISIBLE);
    			mImageView.setVisibility(View.GONE);
    			playercontrols.setVisibility(View.GONE);
    			
    			// flag this mode, so the back button can be trapped and navigate to the desired level
    			lyrics_are_showing = true;
    			
    			// Lastly, update the info in the now playing bar.  This only needs to be done to mimic what the
    			// activated would have been doing anyway if we were still using the play bar
            	updateNPbar();
            }
    	}	    	
    }
    
    /**
     * the async task to grab the album art for the current album id
     */
    private class DownloadImageTask extends AsyncTask<Integer, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(Integer... params)
        {
        	Log.i(TAG, "grabCover - Album_id = " + album_id);
			// The params argument is ignored; the field album_id is read at run time, so it may
			// already reflect a newer song.
			return MusicImageLoader.getArtwork(getApplicationContext(), -1, album_id, false);
        }

        protected void onPostExecute(Bitmap result)
        {
        	// A null bitmap means no art was found, so the placeholder is shown instead.
        	if(result != null)
        	{
        		ImageView iv = (ImageView) findViewById(R.id.coverart);
        		iv.setImageBitmap(result);
        	} else {
				// cover art - show the missing album image
    			ImageView cover = (ImageView) findViewById(R.id.coverart);
    			cover.setImageResource(R.drawable.nowplaying_album_missing_background);
        	}
        }  
    }
    
    private class DownloadImageFromSongIDTask extends AsyncTask<Integer, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(Integer... params)
        {
        	Log.i(TAG, "grabCover - Album_id = " + m_last_song_id);
			// m_last_song_id must be numeric; parseInt throws on anything else, and only a
			// non-null id reaches here.
			return MusicImageLoader.getArtwork(getApplicationContext(),
					Integer.parseInt(m_last_song_id), -1, false);
        }

        @Override
        protected void onPreExecute()
        {
        	Log.i(TAG, "grabCover - SongID = " + m_last_song_id);
        }

        protected void onPostExecute(Bitmap result)
        {
        	if(result != null)
        	{
        		ImageView iv = (ImageView) findViewById(R.id.coverart);
        		iv.setImageBitmap(result);
        	} else {
				// cover art - show the missing album image
    			ImageView cover = (ImageView) findViewById(R.id.coverart);
    			cover.setImageResource(R.drawable.nowplaying_album_missing_background);
        	}
        }  
    }
    
    public void onDrawerClosed()
    {
    }
 
    public void onDrawerOpened()
    {
    }
    
    /**
	 * toasts with custom messages for network failure, and
	 * station failure
	 */
	public void ShowToastErrorCustomMessage(String message)
	{
	    LayoutInflater inflater = getLayoutInflater();
	    View layout = inflater.inflate(R.layout.bad_station,
	                                   (ViewGroup) findViewById(R.id.toast_layout_root));

	    ImageView image = (ImageView) layout.findViewById(R.id.image);
	    image.setImageResource(R.drawable.denon_launch);

	    TextView text = (TextView) layout.findViewById(R.id.text);
	    text.setText(message);
	    
	    Toast toast = new Toast(
		                          getApplicationContext());
	    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    toast.setDuration(Toast.LENGTH_LONG);
	    toast.setView(layout);
	    toast.show();
	}
	
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
		super.onCreateOptionsMenu(menu);
		menu.add(getString(R.string.settings)).setIcon(R.drawable.options_icon_settings);
			menu.add(getString(R.string.exit)).setIcon(R.drawable.options_icon_exit);
		return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {	    
	    // kick off the settings activity
	    if (item.getTitle().equals(getString(R.string.settings)))
	    {
	    	Intent play_screen_intent = new Intent(this, AboutActivity.class);
	    	startActivityForResult (play_screen_intent, 0);
	    }
	    else if (item.getTitle().equals(getString(R.string.account)))
	    {
	    	Intent accounts_screen_intent = new Intent(this, AccountsActivity.class);
	    	startActivityForResult (accounts_screen_intent, 0);
	    }
	    else if (item.getTitle().equals(getString(R.string.exit)))
	    {
	    	// switch off around  the notify service(s)
	    	MusicService.notifyerOff();
	    	RadioService.notifyerOff();
	    	// and exit
	    	PlaylistManagement.setexiting(true);
	    	finish();
	    }	    	
		return true;
	}
    
    /**
     * Defines behaviour for the play button
     */
	class play_clicker implements View.OnClickListener {
		@Override
        /**
         * On receipt of a button click, we need to test to see if the song has
         * been paused.  If it has, then we unpause it - otherwise we pause it.
         */
		public void onClick(View arg0) {
			
			// Play toggles using the service's status: paused resumes, playing pauses, stopped
			// starts the current playlist track. Any other status does nothing.
			if (MusicService.getPStatus().equals("Paused"))
			{
		        Intent play_intent = new Intent("com.zendanor.denonclub.music.action.UNPAUSE");
				 Log.d(TAG, "playbutton");
				 startService(play_intent);
				 play_button.setImageResource(R.drawable.playcontrols_pause);
				 isPlaying = true;
			} else if (MusicService.getPStatus().equals("Playing")) {
				Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PAUSE");
				 Log.d(TAG, "pause");
				 startService(play_intent);
				 play_button.setImageResource(R.drawable.playcontrols_play);
				 isPlaying = false; 
			} else if (MusicService.getPStatus().equals("Stopped"))
			{
				PlaylistManagement.playTrack(getApplication());
			}
		}
	}
	
	/**
	 * Defines behaviour for the next track button
	 */
	class nexttrack_clicker implements View.OnClickListener {
		@Override
		/**
		 * On receipt of a click request, we must handle advancing to the next track based on the users repeat mode
		 */
		public void onClick(View v) {
			Log.d(TAG, "next track button");
			PlaylistManagement.handleNextTrack(getApplicationContext());
		}
	}
	
	/**
	 * Defines the behaviour for the lyrics button click
	 */
	class lyrics_clicker implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			CurrentArtist = m_artist;
			CurrentSong = m_title;
				
			// Lyrics are looked up only when an artist is known; the song title may still be null
			// or empty.
			if ((CurrentArtist != null) && !CurrentArtist.isEmpty())
			{
				try
				{
					// hide the EQ if it is showing
					mEqView.setVisibility(View.GONE);
					grabLyrics(CurrentArtist, CurrentSong);
				} catch(Exception e) {
					ShowToastErrorCustomMessage(m_context.getString(R.string.lyrics_fail));
				}
				// The flag is set even when the lookup threw, so Back then restores the player
				// layout.
				lyrics_are_showing = true;
				GoogleAnalytics.trackScreenChange(getApplicationContext(),
						  GoogleAnalytics.lyricsScreen());
			} else {
				Log.e(TAG, "No artist to lookup!");
				ShowToastErrorCustomMessage(m_context.getString(R.string.lyrics_fail));
			}
		}
	}
	 
	/**
	 * Defines the behaviour for the EQ button click, including switching between the EQ
	 * display and the cover art display
	 */
	class eq_clicker implements View.OnClickListener 
	{
		@Override
		public void onClick(View v)
		{			
			//do EQ code on a results proof fasion
			if (eq_result)
			{
				// disp_eq records which face is shown; it flips as soon as the animation starts,
				// not when it ends.
				if (!disp_eq)
				{
					applyRotation(-1, 0, 90);
					
			        //get eq button and change to blue
			        if (getString(R.string.app_name).equalsIgnoreCase(getString(R.string.audio)))
			        {
			          eq_button.setImageResource(R.drawable.icon_eq_on_mm);
			        } else if (getString(R.string.app_name).equalsIgnoreCase(getString(R.string.travel)))
			        {
			          eq_button.setImageResource(R.drawable.icon_eq_on_gc);
			        } else if (getString(R.string.app_name).equalsIgnoreCase(getString(R.string.club)))
			        {
			          eq_button.setImageResource(R.drawable.icon_eq_on_ur);
			        }

					disp_eq = true;
					GoogleAnalytics.trackScreenChange(getApplicationContext(),
							  GoogleAnalytics.equalizerMusicScreen());
				}
				else
				{
					applyRotation(1, 0, 90);

					//get eq button and change to default
					eq_button.setImageResource(R.drawable.icon_eq);

					disp_eq = false;
				}
			}
			else
			{
				eq_result = initialize(thisActivity);
			}
		}
	}
	
	class nowPlayingQueue_button_clicker implements View.OnClickListener {
		 
		@Override
		public void onClick(View v) {
			Log.d(TAG, "now playing queue button");
	        Intent play_queue_intent = new Intent(v.getContext(), NowPlayingQueueActivity.class);
	        startActivityForResult (play_queue_intent, 0);
		}
	}

	class searchbutton_clicker implements View.OnClickListener {
 		@Override
 		public void onClick(View arg0)
 		{
 			onSearchRequested();
 		}
    }

	/**
	 * This calls the sharing control if anything at all is playing
	 */
	class share_button_clicker implements View.OnClickListener {
 		@Override
 		public void onClick(View v)
 		{
 			// Sharing needs isPlaying true, which only broadcasts and the play button set.
 			if (!isMusicPlaying())
 			{
 				ShowToastErrorCustomMessage(getString(R.string.music_not_playing));
 			} else {

 				social_v = v;
 		        social_text = getString(R.string.music_social_listening,
 		        		CurrentSong, CurrentArtist, getString(R.string.app_name));
 		       	AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
 		       	builder.setTitle(getString(R.string.social_options));

 		       	// click handler for the social dialog
 		       	DialogInterface.OnClickListener list_listener = new DialogInterface.OnClickListener() {
 		       		/**
 		       		 * Called when a selection has been made.  Shares the social text via the chosen option.
 		       		 * @param dialog Object for the dialog
 		       		 * @param item Index relating to which menu option was selected
 		       		 */
 		       		public void onClick(DialogInterface dialog, int item)
 		       		{
 		       			AndroidShare ashare = new AndroidShare();
 		       			
 		       			// Indexes match social_list order: 0 Facebook, 1 Twitter, 2 Google Plus, 3
 		       			// e-mail, 4 text message.
 		       			if(item == 0)
 		       			{
 							GoogleAnalytics.trackEventForAction(getApplicationContext(),
 							GoogleAnalytics.buttonSelected(),
 							GoogleAnalytics.sendFacebook());
 							// Facebook
 		       				denon_facebook facebook_share = new denon_facebook();
 		       				facebook_share.share(PlayScreenActivity.this, m_context, social_text);
 		       			} else if(item == 1){
 							GoogleAnalytics.trackEventForAction(getApplicationContext(),
 									GoogleAnalytics.buttonSelected(),
 									GoogleAnalytics.sendTwitter());
 		       				// Twitter
 		       				ashare.share(m_context, m_context.getString(R.string.twitter), social_text);
 		       			} else if(item == 2){
 							GoogleAnalytics.trackEventForAction(getApplicationContext(),
 									GoogleAnalytics.buttonSelected(),
 									GoogleAnalytics.sendGooglePlus());
 		       				// Google Plus
 		       				ashare.share(m_context, m_context.getString(R.string.google_plus), social_text);
 		       			} else if(item == 3){
 							GoogleAnalytics.trackEventForAction(getApplicationContext(),
 									GoogleAnalytics.buttonSelected(),
 									GoogleAnalytics.sendEmail());
 		       				// E-mail
 		       		        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
 		       				emailIntent.setType("text/html");
 		       				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_line_music));
 		       				emailIntent.putExtra(Intent.EXTRA_TEXT, social_text);
 		       				m_context.startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_share_email)));
 		       			} else if(item == 4){
 		       				// Telephony is checked again so SMS is only sent where the option
 		       				// could have been offered.
 		       				if (getApplicationContext().getPackageManager().hasSystemFeature
 		       				        (PackageManager.FEATURE_TELEPHONY))
 		       					{
		       					GoogleAnalytics.trackEventForAction(getApplicationContext(),
		       									GoogleAnalytics.buttonSelected(),
		       									GoogleAnalytics.sendMessage());
 		       					Uri uri = Uri.parse("smsto:");
 		       	 				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
 		       	 				smsIntent.putExtra("sms_body", social_text);
 		       	 				startActivity(smsIntent);
 		       					}
 		       			}
 		       		}
 		       	};
 		       	
 		       builder.setItems(social_list, list_listener);		       
 		       AlertDialog socialdialog = builder.create();
 		       socialdialog.show();
 			}
 		}
    }

	/**
	 * behaviour for repeat button
	 */
	class repeat_clicker implements View.OnClickListener {

		@Override
		public void onClick(View v) 
		{
			repeatmode = PlaylistManagement.handleRepeat();
			
			if(repeatmode==0)
			{
				repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_repeat));
			} else {
				setrepeatmode_indicator();
			}				
			
		}	
	}

	/**
	 * behaviour for the random button
	 */
	class random_clicker implements View.OnClickListener {
		
		@Override
		public void onClick(View v)
		{
			randommode = PlaylistManagement.handleRandom(getApplicationContext());
			
			if(randommode==0)
			{
				random_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_shuffle));
			} else {
				setrandommode_indicator();
			}				
			
		}	
	}
	
	/**
	 * Behaviour for the previous track button
	 */
	class previoustrack_clicker implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "previous track button");

		        PlaylistManagement.handlePreviousTrack(getApplicationContext());
		}
	}
	
	/**
	 * behaviour for the goto now playing button
	 */
	class gotoplayer_clicker implements View.OnClickListener {

		@Override
		public void onClick(View v) 
		{
			// This button is only visible with lyrics shown, so Back restores the player.
			onBackPressed();
		}
	}
	/**
	 * Calculate what to do to swap between the EQ and the animated displays
	 */
	 private final class DisplayNextView implements Animation.AnimationListener {
	        private final int mPosition;

	        private DisplayNextView (int position) {
	            mPosition = position;
	        }

	        public void onAnimationStart(Animation animation) {
	        }

	        /**
	         * The swap is posted rather than done inline so view visibility changes happen after
	         * the animation callback returns.
	         */
	        public void onAnimationEnd(Animation animation) {
	            mContainer.post(new SwapViews(mPosition));
	        }

	        public void onAnimationRepeat(Animation animation) {
	        }
	    }
	
	 /**
	  * Actual swapping of contents between the EQ and the animated displays
	  * This is where - should we want - to perform the flip animations
	  */
	 private final class SwapViews implements Runnable {
	        private final int mPosition;

	        public SwapViews(int position) {
	            mPosition = position;
	        }

	        public void run() {
	            final float centerX = mContainer.getWidth() / 2.0f;
	            final float centerY = mContainer.getHeight() / 2.0f;
	            Rotate3dAnimation rotation;
	            
	            // Any position other than -1 brings back the cover; -1 shows the EQ. Both rotate
	            // 90 to 0 for the second half of the flip.
	            if (mPosition > -1) {
	                mEqView.setVisibility(View.GONE);
	                mImageView.setVisibility(View.VISIBLE);
	                mImageView.requestFocus();

	                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
	            } else {
	                mImageView.setVisibility(View.GONE);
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

	 class ViewHolder {
	 ImageView image;
	}
}
