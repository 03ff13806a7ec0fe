/*
 * Shows the radio player screen. It turns a station URL into a playable stream, starts the radio
 * service with the station's details, and keeps the screen in step with PLAY_STATUS broadcasts.
 * Callers set the static station fields through the Set* methods before starting the activity.
 * onCreate then sends an opml.radiotime.com URL through StationParserTask and any other URL
 * through GetAGoodURLTask, which hands over to DoubleCheckGoodURLTask and finally to
 * goToAACPlayer. The same screen can flip over to a station options list loaded by
 * JSONOptionsTask, show lyrics in a web view, and add or remove presets over HTTP. Much of the
 * state is static, so it outlives each instance and is shared with other screens.
 */
package com.zendanor.denonclub.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendanor.denonclub.AboutActivity;
import com.zendanor.denonclub.AccountsActivity;
import com.zendanor.denonclub.GoogleAnalytics;
import com.zendanor.denonclub.Lyrics;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.Rotate3dAnimation;
import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.music.Nowplayingbar;
import com.zendanor.denonclub.music.PlaylistManagement;
import com.zendanor.denonclub.social.AndroidShare;
import com.zendanor.denonclub.social.denon_facebook;
import com.zendanor.denonclub.tabs.RadioGroup2Activity;
import com.zendanor.denonclub.tabs.TabGroupActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity class to handle radio player screen
 */
public class RadioPlayScreenActivity extends ListActivity {

	private static final String TAG = "::RadioPlayScreen::";
	
	public static String m_stationURL;
	public static String m_stationNAME;
	/**
	 * Station id set through SetStationID. goToAACPlayer uses it for the describe request and the
	 * service intent. The options button builds its options URL from it, and preset changes send
	 * it unless a show id takes its place.
	 */
	static String m_stationID = null;
	/**
	 * Show id, set by StationDescriptionTask from the describe reply. When present it takes
	 * priority over the station id in add_or_del_fav.
	 */
	static String m_showID = null;
	/**
	 * Show title from the describe reply. When it is set, addPreset and removePreset show it as
	 * the preset name in place of the station name.
	 */
	static String m_showTITLE = null;
	/**
	 * The now-playing bar views are static and rebound by each onCreate. updateNPbar writes the
	 * current artist, track and cover into them.
	 */
	static TextView track;  
    static TextView artist;
    static ImageView image;
    
    /**
     * Container that holds both the cover art and the options list. applyRotation spins it, and
     * SwapViews changes which child is visible halfway through the turn.
     */
    private ViewGroup mContainer;
    private ImageView mImageView;
    private ListView mListView;
    
    /**
     * Created anew by every myListAdapter constructor, so each call to getListBack replaces the
     * loader used for row images.
     */
    ImageLoader imageLoader;
    
	//List for JSON options results
	private ArrayList<HashMap<String, String>> myOptions;
	
	//List for station info
	private ArrayList<HashMap<String, String>> stationInfoList;
	
	// lookup for station urls keyed by id
	private ArrayList<HashMap<String, String>> stationUrlList;

	// Keys used in Hashmap
	private static final String ID = "id";
	/**
	 * Map keys shared by JSONOptionsTask, which fills the rows, and by onListItemClick and
	 * myListAdapter, which read them back.
	 */
	private static final String TYPE = "type";
	private static final String IMAGE = "image";
	/**
	 * The row title lives under the JSON key "text", so STATIONNAME and the literal "text" used in
	 * JSONOptionsTask name the same map entry.
	 */
	private static final String STATIONNAME = "text";
	private static final String SUBTEXT = "subtext";
	/**
	 * Matches the upper-case "URL" key of the options reply. The stream list in StationParserTask
	 * reads a lower-case "url" key instead.
	 */
	private static final String URL = "URL";
	
	//station info stuff for bottom of player
	static String stationINFO;
	/**
	 * Details of the last options row clicked, set in onListItemClick and passed to the next
	 * player screen through the static setters.
	 */
	static String stationIMAGE;
	/**
	 * Written by StationParserTask.doInBackground from the first stream entry. A failed parse does
	 * not reset them, so they keep the previous station's values while finalURL is set back to
	 * null.
	 */
	public static String stationType;
	public static String direct;
	public static String bitrate;
	public static String finalURL;
	/**
	 * Local stream proxy, created and started once by checkForProxy and reused by this instance
	 * for later streams.
	 */
	private StreamProxy proxy;
	//URL for Options
	private static String optionsURL;

	public static final String SERVICECMD = "com.android.music.musicservicecommand";
	public static final String CMDNAME = "command";
	public static final String CMDTOGGLEPAUSE = "togglepause";
	public static final String CMDPAUSE = "pause";
	public static final String ACTION_PLAY = "com.zendanor.denonclub.radio.action.PLAY";
	public static final String ACTION_STOP = "com.zendanor.denonclub.radio.action.STOP";

	//True if activity is visible, false otherwise
	private static boolean activityVisible;
	/**
	 * The flag sits in a static field, so it reflects whichever caller last invoked
	 * activityResumed or activityPaused, across all instances.
	 */
	public static boolean isActivityVisible() {return activityVisible;}
	public static void activityResumed() {activityVisible = true;}
	public static void activityPaused() {activityVisible = false;}
	
	/**
	 * Tag rule used throughout: 1 means the button shows play and a click starts playback, and 0
	 * means it shows pause and a click stops. play_button must already be bound by onCreate, or
	 * this throws.
	 */
	public static void setPlayButton(int settab){
		play_button.setTag(settab);
	}

	/**
	 * Static so the static setPlayButton can reach it. Each onCreate rebinds it to the newest
	 * screen.
	 */
	static ImageButton play_button;

	//Station URL to parse for information
	public static String m_stationToParse = null;
	/**
	 * Set from the "error" extra of each PLAY_STATUS broadcast. errorListener acts on it and then
	 * clears it.
	 */
	public static boolean m_error = false;
	
	//Station URL to parse for information one more time
	private String FINALURL;

	/**
	 * Builds the service URLs used here: describe, options, preset add and remove, cover-art key
	 * and the main URL.
	 */
	IP_Builder ip_builder = new IP_Builder();

	/**
	 * True while the options list is flipped into view in place of the cover. onBackPressed and
	 * the queue button read it to decide which way to flip.
	 */
	Boolean disp_options = false;
	/**
	 * Holds four share targets by default. onCreate swaps in a five-element array when the device
	 * has telephony, so index 4 exists only then.
	 */
	CharSequence[] social_list = new CharSequence[4];

	/**
	 * Set false when a URL trace or an options load starts, and true when an options load
	 * completes.
	 */
	boolean completed = false;
	
	private String radioBackURL;

	/**
	 * True while the lyrics web view covers the player. The back, lyrics and player buttons check
	 * it to restore the player views.
	 */
	Boolean lyrics_are_showing = false; 

	ProgressBar m_progress_bar; 
	
	TextView m_progress_time_text;

	TextView m_stationtitle_text;

	TextView m_info_topline;

	TextView m_info_bottomline;

	TextView totaltime;

	ImageView infintiyImage;

	Boolean eq_result;

	ProgressBar mLoadingProgress;

	/**
	 * Evaluated when the instance is constructed, before onCreate, from whatever Nowplayingbar
	 * holds at that moment.
	 */
	String ourcurrentslogan = Nowplayingbar.GetStationInfo("info");
	
	Boolean disp_eq = false;
	
	ProgressDialog lyrics_progressDialog;
	
	private static String radio_page = null;
	
	//Instantiate the presets object
    RadioPresets radioPresets = new RadioPresets();
    
    static String stationID;
    
	RadioTabActivity radiotab = new RadioTabActivity();
	
	static String currentStationID;
	/**
	 * Static play flag. goToAACPlayer and the play button set it directly, and isPlaying()
	 * recomputes it from both services.
	 */
	public static boolean radioIsPlaying;
	
	//Instantiate the Big Cover art class
	RadioCoverArtActivity rca = new RadioCoverArtActivity();

	//share
	View social_v;

	/**
	 * Loading dialog shown while a stream is resolved. showProgress replaces it with a new dialog
	 * on each call. The tasks' onPreExecute and goToAACPlayer call isShowing on it, so
	 * showProgress must have run at least once before them.
	 */
	private ProgressDialog m_progressDialog;

	public static MusicService m_instance = null;

	/**
	 * Share text built when the share button is clicked and read later by whichever share action
	 * is chosen.
	 */
	String social_text;

	String CurrentArtist = "";

	static String m_stationCURRENTTRACK;
	
	/**
	 * Last cover bitmap downloaded by DownloadRadioImageTask. The preset toasts and the options
	 * button use it, and it stays null until a download succeeds.
	 */
	Bitmap CurrentArtwork;
	
	LinearLayout nowplaybar;

	ImageButton nowPlayingQueue_button;
	static Button nowplayingbutton;
	/**
	 * Whether the current station is a preset. It picks the favourites icon in onCreate and
	 * decides whether the favourites button removes or adds.
	 */
	static Boolean m_isPreset = false;
	/**
	 * Values last written to the screen. updateStationInfo compares against them to skip repeated
	 * updates, and onStart sets the text ones to null so the next update redraws.
	 */
	public static String last_station_name;
	public static String last_artist_text;
	public static String last_song_text;
	public static String last_bitrate;
	public static String last_stationType;

	ImageButton favorites_button;

	static String m_areweupdated;

	static String m_stationINFO = null;

	static String last_stationINFO = null;

	static String m_stationIMAGE = null;

	static String last_stationIMAGE = null;

	Context m_context;

	/**
	 * Set true by detectStationType for "mp3" streams and false otherwise. StationParserTask also
	 * sets it false before choosing a path.
	 */
	public static boolean MP3Mode;

	/**
	 * Last URL handed to playback, and the one resumePlayBack restarts from. StationParserTask
	 * stores the opml URL here, and DoubleCheckGoodURLTask later replaces it with the resolved
	 * stream URL.
	 */
	public static String last_station_played;

	static String last_stationID = null;
	
	/**
	 * Set by setUpdateRadioCover and cleared by updateStationInfo once a cover download has been
	 * started.
	 */
	static Boolean m_timetoupdatecover = false;

	public String m_last_stationNAME;

	ImageButton nexttrack_button;
	ImageButton previoustrack_button;
	ImageButton random_button;
	ImageButton repeat_button;

	RadioService radioPlayer;

	ProgressBar music_progress_bar;

	LinearLayout playercontrols;

	WebView webengine;

	ImageButton lyrics_button;

	ImageButton share_button;

	private MediaPlayer m_media_player = null;

	Nowplayingbar npbar = new Nowplayingbar();

	ImageView m_tuneinlogo;
	
	ImageView m_current_image;

	TextView m_album_text;

	JSONObject finalStationURLS = null;

	private final Handler handler = new Handler();

	/**
	 * Receiver to listen for broadcasted play events
	 */
	private BroadcastReceiver m_playstatus_receiver = new BroadcastReceiver() {
		/**
		 * Handle a broadcasted PLAY_STATUS event
		 * 
		 * Reports playback errors; for radio playback it updates the loading
		 * spinner, the play button, the progress bar and the station info.
		 */

		@Override
		public void onReceive(Context ctx, Intent intent) {

			// One receiver listens to both the music and the radio PLAY_STATUS actions. An error
			// extra takes priority and skips every screen update below.
			m_error = intent.getBooleanExtra("error", false);
			
			if(m_error){
				errorListener();
			}else{
				
			// Only handle radio playback events
			String song_id = intent.getStringExtra("songid");
			// Other song ids are ignored, so only broadcasts tagged "RADIO" reach the radio screen
			// updates.
			if (song_id != null && song_id.equalsIgnoreCase("RADIO")){
				// show_progress defaults to false, so a broadcast without it hides the loading
				// spinner and shows the play button again.
				Boolean showLoadingProgress = intent.getBooleanExtra("show_progress", false);
				if (showLoadingProgress==true){
					showSpinnerProgress();
				}else if(showLoadingProgress==false){
					hideSpinnerProgress();
				}
				
				// "PLAY" means playback stopped, so the button offers play with tag 1. "PAUSE"
				// means it is playing, so tag 0. Other values and a missing extra leave the button
				// unchanged.
				String set_play_button = intent.getStringExtra("play_button");
				if (set_play_button!=null){
					if (set_play_button.equalsIgnoreCase("PLAY")){
						play_button.setImageResource(R.drawable.playcontrols_play);
						play_button.setTag(1);	
					}else if(set_play_button.equalsIgnoreCase("PAUSE")){
						play_button.setImageResource(R.drawable.playcontrols_pause);
						play_button.setTag(0);	
					}
				}
				
				// A missing time extra reads as 0 and still counts as an update; only -1 skips the
				// station info and progress refresh. Every radio broadcast also closes the loading
				// dialog opened while the stream was being resolved.
				int progress = intent.getIntExtra("time", 0);

				// Hide progress
				dismissProgressDialog();

				// duration starts at 303 and only grows, so the percent division below never
				// divides by zero.
				m_progress_bar.setMax(duration);
				if (progress!=-1){
					updateStationInfo();
					m_progress_bar.setProgress(progress);						
					// Shows seconds as minutes plus zero-padded seconds. For progress 125 this
					// gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05".
					String hms = String.format("%d:%02d", 
						    TimeUnit.SECONDS.toMinutes(progress),
						    (TimeUnit.SECONDS.toSeconds(progress) - 
						        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(progress)) 
						    ));
					m_progress_time_text.setText(hms);
					
					// Stretch the progress bar once it is nearly full
					int percent = (progress * 100) / duration; 
					// A stream has no end, so the bar is lengthened by addmoreduration once it
					// passes 90 percent. With duration 303, progress 275 gives 27500 / 303 = 90
					// and no change. Progress 276 gives 91, so duration becomes 606; that takes
					// effect on the next broadcast, since setMax for this one has already run.
					int limit = 90;
					if (percent > limit){
						duration = duration + addmoreduration;
					}
				}
				
				// stopreceiver is 0 until onStart sets it to 1, and onStop and back set it to 0
				// again. A radio broadcast received while it is 0 unregisters the receiver.
				if(stopreceiver == 0){
					unreg();
				}
			}
		}
		}
	};

	int stopreceiver = 0;
	
	/**
	 * Starting bar length, and the step by which the receiver extends it.
	 */
	int duration = 303;
	int addmoreduration = 303;
	
	/**
	 * Downloads a station or album cover off the UI thread and shows it in the large cover view. A
	 * null URL or a failed download leaves the current cover and CurrentArtwork unchanged.
	 */
	public class DownloadRadioImageTask extends AsyncTask<String, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... urls) {	
			Bitmap coverart = null;
				if (urls[0] != null){
					coverart = ImageDownloader.downloadBitmap(urls[0]);
				}
				return coverart;
	    }

		@Override
		protected void onPostExecute(Bitmap result) {
			// Looked up at post time so the cover view of the current layout is used. The null
			// check skips the update when the view is missing.
			ImageView iv = (ImageView) findViewById(R.id.coverart);
			if (result!=null){
				if(iv !=null){
					iv.setImageBitmap(result);
		    		CurrentArtwork = result;
				}
			}
	    }
	}
	
	// Grab cover and set it on the bar
	public void grabRadioCover(String imageurl) {
		// Each call starts a new task. When several run at once, the last one to finish with a
		// bitmap sets the cover.
		DownloadRadioImageTask rt = new DownloadRadioImageTask();
		rt.execute(imageurl);
	}	
	
	/**
	 * Ignores the URL it is given and loads the cover Nowplayingbar holds for this context.
	 */
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {


		@Override
		protected Bitmap doInBackground(String... urls) {	
			Nowplayingbar npbar = new Nowplayingbar();
			return npbar.getCover(m_context);

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ImageView iv = (ImageView) findViewById(R.id.coverart);
			iv.setImageBitmap(result);
		}
	}

	// Grab cover and set it on the bar
	public void grabCover(String imageurl) {
		DownloadImageTask cover = new DownloadImageTask();
		cover.execute(imageurl);
	}

	/**
	 * Flags an update only when the radio info preference is "1". updateStationInfo then fetches
	 * the cover on the next progress broadcast.
	 */
	public static void setUpdateRadioCover() {
		if (RadioPrefsActivity.getRadioInfoSetting().equalsIgnoreCase("1")) {
			Log.d(TAG, "Time To Update Coverart");
			m_timetoupdatecover = true;
		}
	}

	/**
	 * Unregister receiver
	 */
	private void unreg() {

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// The catch absorbs the repeated calls from onStop, back and the receiver itself.
		try {

			// unregister nowPlayingListener for PLAYSTAT events
			this.unregisterReceiver(m_playstatus_receiver);

		} catch (Exception e) {

			Log.i(TAG, "nowPlayingListener is already unregistered");

		}
	}

	/**
	 * Register receiver
	 */
	private void reg() {

		try {

			// Register nowPlayingListener for PLAYSTAT events
			IntentFilter r_intent_filter = new IntentFilter();
			// The same receiver object is registered for both actions, so the single
			// unregisterReceiver call in unreg removes both filters.
			r_intent_filter.addAction("com.zendanor.denonclub.music." + "spam.PLAY_STATUS");
			this.registerReceiver(m_playstatus_receiver, r_intent_filter);
			
			IntentFilter r2_intent_filter = new IntentFilter();
			r2_intent_filter.addAction("com.zendanor.denonclub.radio." + "spam.PLAY_STATUS");
			this.registerReceiver(m_playstatus_receiver, r2_intent_filter);
			

		} catch (Exception e) {

			Log.i(TAG, "nowPlayingListener is possibly already registered");

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Save the context of this activity for use in helper classes
		m_context = this;

		//Load this activities layout
		setContentView(R.layout.radioplayscreen);
		
		//Initiate fade in animation
		overridePendingTransition( R.anim.mainfadein, R.anim.splashfadeout );
		
		HashMap<String, String> map = new HashMap<String, String>();

		// if the device does not have a telephony capability, we will not have
		// the option for text messaging.
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY)) {
			// Telephony adds a fifth share entry for text messages. The four entries below are
			// filled in both cases.
			social_list = new CharSequence[5];
			social_list[4] = getString(R.string.text_message);
		}

		// List of social options with ids.
		social_list[0] = getString(R.string.facebook);
		social_list[1] = getString(R.string.twitter);
		social_list[2] = getString(R.string.google_plus);
		social_list[3] = getString(R.string.email);

		m_tuneinlogo = (ImageView) findViewById(R.id.tuneinlogo);
		
		//Station Title
		m_stationtitle_text = (TextView) findViewById(R.id.titlefield);	
		// Marquee scrolling runs only on a selected TextView, hence setSelected(true).
		m_stationtitle_text.setEllipsize( TruncateAt.MARQUEE );
		m_stationtitle_text.setSelected(true);

		// Artist
		m_info_topline = (TextView) findViewById(R.id.artistfield);
		//Track
		m_info_bottomline = (TextView) findViewById(R.id.albumfield);
		m_progress_time_text = (TextView) findViewById(R.id.progresstime);
		
		// The radio screen shows the plain progress bar, which the receiver drives, and hides the
		// music seek bar.
		m_progress_bar = (ProgressBar) findViewById(R.id.radio_progress_bar);
		m_progress_bar.setVisibility(View.VISIBLE);
		music_progress_bar = (SeekBar) findViewById(R.id.progress_bar);
		music_progress_bar.setVisibility(View.GONE);

		mLoadingProgress = (ProgressBar) findViewById(R.id.loadingProgressBar1);
		mLoadingProgress.setVisibility(View.GONE);
		
		play_button = (ImageButton) findViewById(R.id.play_button);

		favorites_button = (ImageButton) findViewById(R.id.eq_button);
		favorites_button.setOnClickListener( new favorites_button_clicker() );

		Log.i(TAG,"=====================" + " ISPRESET? " + m_isPreset  );
		// Picks the favourites icon from the static preset flag. That flag may still belong to the
		// previous station until StationDescriptionTask refreshes it.
		if (m_isPreset == true){
			favorites_button.setImageResource(R.drawable.icon_remove_favorite);
		}else if (m_isPreset == false){
			favorites_button.setImageResource(R.drawable.icon_add_favorite);
		}

		share_button = (ImageButton) findViewById(R.id.share_button);
		share_button.setOnClickListener( new share_button_clicker() );
		share_button.setImageResource(R.drawable.icon_share);

		lyrics_button = (ImageButton) findViewById(R.id.lyrics_button);
		lyrics_button.setOnClickListener( new lyrics_clicker() );

		webengine = (WebView) findViewById(R.id.web_engine);

		playercontrols = (LinearLayout) findViewById(R.id.playcontrolslayout);
		
		nowplaybar = (LinearLayout) findViewById(R.id.thenowplayingbar);
		nowplaybar.setVisibility(View.GONE);
		image = (ImageView) findViewById(R.id.nowplayingbar_cover);
		artist = (TextView)findViewById(R.id.nowplaying_artist);
		track = (TextView)findViewById(R.id.nowplaying_track);

		nowplayingbutton = (Button) findViewById(R.id.gotoplayer_button);
		nowplayingbutton.setOnClickListener(new gotoplayer_clicker() );

		ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
		search_button.setOnClickListener( new searchbutton_clicker() );

		nexttrack_button = (ImageButton) findViewById(R.id.trackforward_button);
		previoustrack_button = (ImageButton) findViewById(R.id.trackback_button);
		repeat_button = (ImageButton) findViewById(R.id.repeat_button);
		random_button = (ImageButton) findViewById(R.id.random_button);
		
		totaltime = (TextView) findViewById(R.id.totaltime);
		// A stream has no total time, so the total-time label is hidden and the infinity image is
		// shown instead.
		totaltime.setVisibility(View.INVISIBLE);
		infintiyImage = (ImageView) findViewById(R.id.infinityImage);
		infintiyImage.setVisibility(View.VISIBLE);

		nowPlayingQueue_button = (ImageButton) findViewById(R.id.nowPlayingQueue_button);
		nowPlayingQueue_button.setOnClickListener(new nowPlayingQueue_button_clicker());
		
		//Setup search visuals
		LinearLayout actionbar = (LinearLayout) findViewById(R.id.linearLayoutTop);
		
		ProgressBar prog_bar = (ProgressBar) findViewById(R.id.radio_progress_bar);
		
		// Styles the screen by comparing app_name against three build names. When none matches, no
		// branch runs and the layout defaults stay.
		if (getString(com.zendanor.denonclub.R.string.app_name).equals(getString(com.zendanor.denonclub.R.string.audio))) {
			
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
			prog_bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
			lyrics_button.setVisibility(View.GONE);

		} else if (getString(com.zendanor.denonclub.R.string.app_name).equals(getString(com.zendanor.denonclub.R.string.travel))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
			prog_bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gc));
			lyrics_button.setVisibility(View.GONE);
		} else if (getString(com.zendanor.denonclub.R.string.app_name).equals(getString(com.zendanor.denonclub.R.string.club))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
			prog_bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_ur));

		}
		
		mContainer = (ViewGroup) findViewById(R.id.linearLayoutBody);

		mListView = (ListView) findViewById(android.R.id.list);
		mImageView = (ImageView) findViewById(R.id.coverart);
		
		// init playback controls
		initControls();

		// Register for play events
		reg();

		// If not isPlaying
		if( !RadioService.isPlaying() ) {

				// Resolution runs only when nothing is playing and a URL was handed over.
				// showProgress comes first because the tasks call isShowing on m_progressDialog.
				// An opml.radiotime.com URL is a JSON list of streams; any other URL goes straight
				// to the redirect and playlist trace.
				if(m_stationToParse != null){
					if (m_stationToParse.contains("opml.radiotime.com")){
						showProgress();
						//	Parse url and 
						startJSONParserTask();
					}else{
						showProgress();
						getOurURL(m_stationToParse);
					}
				}	

			} else {

				Log.i(TAG,"We got to player screen with absolutely no info.");

			}
	}


	//this dialog shows up for users to write their own lyric request
	public void lyricsHelperDialog(){
		// Alert dialog for requesting lyrics, pops up window for user input
		LayoutInflater factory = LayoutInflater.from(this);
		// Lets the user correct artist and song before a lyrics search. The fields start with the
		// current values in lower case, so GetStationInfo must return non-null for toLowerCase to
		// succeed.
		final View textEntryView = factory.inflate(R.layout.submit_lyrics_layout, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.lyrics_search_title));
		alert.setView(textEntryView);
		alert.create();
		
		String ourcurrentartist = Nowplayingbar.GetStationInfo("artist").toLowerCase();
		String ourcurrentsong = Nowplayingbar.GetStationInfo("track").toLowerCase();
		
		//textfield to enter new user lyric search results
		final EditText lyricArtist = (EditText) textEntryView.findViewById(R.id.lyrics_artist_value);
	
		final EditText lyricSong = (EditText) textEntryView.findViewById(R.id.lyrics_song_value);
	
		lyricArtist.setText(ourcurrentartist);
		lyricSong.setText(ourcurrentsong);
		
		//ok button from pop up window
		alert.setPositiveButton(getString(R.string.continue_search),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						//get the values from the text fields
						String artistValue = lyricArtist.getText().toString();
						String songValue =  lyricSong.getText().toString();
						
						// Reread and trimmed so spaces the user typed at either end do not reach
						// the lyrics lookup.
						artistValue = lyricArtist.getText().toString().trim();
						songValue =  lyricSong.getText().toString().trim();
						
						try {
							grabLyrics(artistValue, songValue);
						}catch (Exception e){
							ShowToastErrorCustomMessage(m_context.getString(R.string.lyrics_fail));
						}
					}
				});
		//cancel button from pop up window
		alert.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						lyrics_are_showing = false;
					}
				});
			alert.show();	

	}

	
	//grab lyrics from our class and show in web view
	public void grabLyrics(String artist, String song) {
		// The lookup and page load happen in DownloadLyricsTask; this method only starts it.
		DownloadLyricsTask lyricstask = new DownloadLyricsTask();
		lyricstask.execute(artist, song);
	}
	
	//asynchronous class to grab lyrics from our url
	//and show the progress bar until we get a response
	//then display it in our webview
	public class DownloadLyricsTask extends AsyncTask<String, Void, String> {
		/**
		 * Creates lyrics_progressDialog, which onProgressChanged and showOurLyricError both depend
		 * on.
		 */
		@Override
		protected void onPreExecute() {
			 showLyricsProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			
			// Builds the lyrics page URL in the background. onPostExecute treats a null or "error"
			// result as a failed lookup.
			final String lyricsURL = Lyrics.gotolyricsString(params[0], params[1]);
			
			// The web view is driven on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// WebView calls must run on the UI thread, so the client setup and page load
					// are posted there from the background task.
					webengine.setWebChromeClient(new WebChromeClient(){
		                public void onProgressChanged(WebView view, int progress) {
		                    // The dialog is reset to 0 and then raised by the page's percent, so
		                    // it shows the current load percent. At 100 it closes.
		                    if (lyrics_progressDialog.isShowing()){
		                		lyrics_progressDialog.setProgress(0);
		                		setProgress(progress * 1000);
		                    	lyrics_progressDialog.incrementProgressBy(progress);

		                        if (progress == 100) {
		                            lyrics_progressDialog.dismiss();  
		                        }
		                    }

		                }
		            });

		
					webengine.getSettings().setJavaScriptEnabled(true);

					webengine.loadUrl(lyricsURL);
				}
			});
			
			// The URL itself is the task result. The page load has already been posted by the time
			// onPostExecute checks it.
			return lyricsURL;


		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG,"Result = " + result);

			if(result == null){
				showOurLyricError();
			}else if(result.equals("error")){
				Log.e(TAG, "Lyrics Error detected!");
				showOurLyricError();
			}else{
				Log.i(TAG, "Got Lyrics");
				
				// Swaps the player for the lyrics view: the web view and now-playing bar are
				// shown, and the cover, logo, controls and list are hidden.
				webengine.setVisibility(View.VISIBLE);
			    nowplaybar.setVisibility(View.VISIBLE);
				mImageView.setVisibility(View.GONE);
				m_tuneinlogo.setVisibility(View.GONE);
				playercontrols.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				lyrics_are_showing = true;
				
				updateNPbar();
			}
		}
	}
	
	/**
	 * Requires lyrics_progressDialog to have been created by showLyricsProgress. Choosing yes
	 * opens the manual search dialog.
	 */
	private void showOurLyricError(){

		if(lyrics_progressDialog.isShowing()){
			lyrics_progressDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.lyrics_not_found))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				lyricsHelperDialog();
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}	
	//take an existing url and try to resume playback
	public void resumePlayBack(){
		
		// Restarts the last station when nothing is playing. After DoubleCheckGoodURLTask the
		// stored URL is the resolved stream, so playback starts without tracing. An opml URL,
		// which stays stored when the stream was direct, is parsed again.
		if( !RadioService.isPlaying() ) {
			
			Log.i(TAG,"We are not playing right now...");
			
			// If a station was played before
			if( last_station_played != null ) {
				
				//	Parse url and 
				m_stationToParse = last_station_played;
				
				if (m_stationToParse.contains("opml.radiotime.com")){
					
					showProgress();					
					Log.i(TAG,"Resuming - going to JSONparser");					
					startJSONParserTask();
					
				}else{
					
					showProgress();
					Log.i(TAG,"Resuming - going to goToAACPlayer");
					goToAACPlayer(last_station_played);
					
				}
				
				// Else we failed to find any station info to parse. 
			} else {

				Log.e(TAG,"Problem resuming playback of station. No station URL to parse.");

			}
			
		}else{
			Log.e(TAG,"Problem resuming playback of station. Thinks station is already playing.");
			
		}
	}
	
	 public void showLyricsProgress(){

		 // Horizontal dialog driven by the web view's load progress.
		 lyrics_progressDialog = new ProgressDialog(this);
		 lyrics_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 lyrics_progressDialog.setMessage(m_context.getString(R.string.loading));
		 lyrics_progressDialog.setProgress(0);
		 lyrics_progressDialog.setCancelable(true);

		 try{
			 lyrics_progressDialog.show();
			 Log.d(TAG,"Lyrics progress show be showing!");
		 }catch(Exception e){
			 Log.e(TAG,"Unable to show progress dialog");
		 }
	 }

	/**
	 * Replaces the play button with the loading spinner. Any exception from these calls is
	 * ignored.
	 */
	public void showSpinnerProgress(){
		 try {
			 Log.e(TAG,"+++++++Showing progress");
			 mLoadingProgress.setVisibility(View.VISIBLE);
			 play_button.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
		 
	}


	public void hideSpinnerProgress(){
		 try {
			 mLoadingProgress.setVisibility(View.GONE);
			 play_button.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		
		
	}
	
	 public void showProgress(){

	 // Each call builds a new dialog and drops the reference to the previous one. Cancelling stops
	 // all RadioService tasks and leaves the screen through onBackPressed.
	 m_progressDialog = new ProgressDialog(this);
	 m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	 m_progressDialog.setMessage(getString(R.string.loading));
	 m_progressDialog.setIndeterminate(true);
	 m_progressDialog.setCancelable(true);
	 DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface arg) {
        	 Log.d(TAG, "GOT THE CANCEL");
             RadioService.stopAllTasks();
             onBackPressed();
         }
     };
     m_progressDialog.setOnCancelListener(ocl);

	 try{
		 m_progressDialog.show();
	 }catch(Exception e){
		 Log.e(TAG,"Unable to show progress dialog");
	 }
	 }

	public void restartRadio(){
		
		// Unlike resumePlayBack, this always uses the JSON parser, and only while m_stationToParse
		// is still set.
		if( !RadioService.isPlaying() ) {
			
			Log.i(TAG,"We are not playing right now...");
			
			// If station URL was passed to this activity
			if( m_stationToParse != null ) {
				
				//	Parse url and 
				startJSONParserTask();
				
			}
			
		} else {

			Log.i(TAG,"We got to player screen with absolutely no info.");

		}
		
	}
	
	private void stopMusicService(){
		
		// Music playback is stopped by sending a STOP intent to the service, and only when
		// MusicService reports it is playing.
		if( MusicService.isPlaying() ) {
			try {
				final Intent stop_intent = new Intent( "com.zendanor.denonclub.music.action.STOP" );		
				Log.d(TAG,"STOP - Make sure musicplayer is stopped");
				startService(stop_intent);
			} catch( Exception e ) {
				Log.e(TAG,"Error trying to STOP musicplayer");
			}
		}
		
	}
	public void stopRadioService(){
		
		if( RadioService.isPlaying() ) {
			try {
				Log.i(TAG,"Stopping RadioService...");
				// Radio playback is stopped by a direct static call, then the button goes back to
				// play with tag 1.
				RadioService.handleStop();
				play_button.setImageResource(R.drawable.playcontrols_play);
				play_button.setTag(1);	
			} catch( Exception e ) {
				Log.e(TAG,"Error trying to STOP RadioServicePlayer");
			}
		}
	}
	

	public void startJSONParserTask(){

		// doInBackground reads m_stationToParse itself, so the field must stay set until the
		// task's work has begun.
		StationParserTask station_parser = new StationParserTask();
		station_parser.execute(m_stationToParse);

	}	

	/**
	 * Both branches start the same player and differ only in MP3Mode. stationType must be
	 * non-null, or equals throws before either branch.
	 */
	private void detectStationType(String url) {
		Log.i(TAG, "stationType: " + stationType + ".");
		if (stationType.equals("mp3")) {
			MP3Mode = true;
			Log.i(TAG, "stationType: " + stationType + ".");
			try {
				goToAACPlayer(url);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			MP3Mode = false;
			try {
				goToAACPlayer(url);
			} catch (Exception e) {
				Log.e(TAG, "error trying to start FFMPEG.");
			}
		}
	}

	/**
	 * Reuses the existing player after reset, or creates one on the first call.
	 */
	public void initializeMediaPlayer() {
		if (m_media_player != null) {
			m_media_player.reset();
		} else {
			m_media_player = new MediaPlayer();
		}
	}

	// Route the stream through the local proxy
	private void checkForProxy(String url, boolean stream) {
		Log.d(TAG, "listening to " + url + " stream=" + stream);
		if (stream) {
			// The proxy is created and started once; later calls only reuse its port.
			if (proxy == null) {
				proxy = new StreamProxy();
				proxy.init();
				proxy.start();
			}
			FINALURL = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), url);
		}
	}


	/**
	 * Turns an opml.radiotime.com station URL into a stream URL. It fetches the JSON list, keeps
	 * the first entry, then routes on that entry's is_direct value.
	 */
	public class StationParserTask extends AsyncTask<String, Void, Void> {


		/**
		 * Called on the UI thread before performing a task.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(TAG, "DIALOG HELP 1");
			// Needs m_progressDialog to exist, and shows it again only if it is not already
			// showing.
			if (m_progressDialog.isShowing() == false){
				showProgress();
				Log.e(TAG,"--------- PROGRESS WASN'T UP... I JUST PUT IT UP ----------");
			}
		}      

		/**
		 * Called when dismiss() is called on the ProgressDialog
		 */
		public void onDismiss(DialogInterface dialog) {
			cancel(true);
			Log.d(TAG, "OnDismiss");
		}
		
		/**
		 * Called on the UI thread when task is cancelled
		 */
		@Override
		protected void onCancelled() {
			Log.d(TAG, "OnCancelled");
			cancel(true);
		}
		/**
		 * Reads the station's stream list and keeps the first entry
		 */
		@Override
		protected Void doInBackground(String ... arg0) {

			// A new list on every run, so entries from an earlier station never reach the
			// first-entry lookup.
			stationUrlList = new ArrayList<HashMap<String,String>>();

			// Here's the url we're trying to access
			String url = m_stationToParse;

			// grab URL JSON data from URL
			JSONObject json = RadioURLParser.getJSONfromURL(url);
			// A failed lookup leaves no URL, so onPostExecute does not play the previous station.
			finalURL = null;

			try {

				// Body array used for separate lines to be listed
				JSONArray elements;
				// optJSONArray returns null when "body" is absent, so a reply without a body fails
				// at the loop below, and is caught there like a parse error.
				elements = json.optJSONArray("body");

				// A null reply from getJSONfromURL makes optJSONArray throw too. That exception is
				// caught below in the same way, leaving finalURL null.
				for(int i = 0; i < elements.length(); i++) {

					HashMap<String, String> map = new HashMap<String, String>();

					JSONObject e = elements.getJSONObject(i);
					// ID is the entry's position in the body array, stored as text.
					map.put( ID,String.valueOf(i) );

					// parse each element
					if( e.has( "element" ) ) {

						map.put( "element", e.getString( "element" ) );
					}

					if( e.has( "bitrate" ) ) {
						map.put( "bitrate", e.getString( "bitrate" ) );
					}

					if( e.has( "media_type" ) ) {
						map.put( "media_type", e.getString( "media_type" ) );
					}

					if( e.has( "is_direct" ) ) {
						map.put( "is_direct", e.getString( "is_direct" ) );
					}

					if( e.has( "url" ) ) {

						map.put( "url", e.getString( "url" ) );

					}
					// Add the hashmap to the list for the u url
					stationUrlList.add(map);  

				}

				// Only the first stream entry is used. An empty body makes get(0) throw before any
				// of these four fields changes, so finalURL stays null.
				direct = stationUrlList.get(0).get("is_direct");
				stationType = stationUrlList.get(0).get("media_type");
				finalURL = stationUrlList.get(0).get("url");
				bitrate = stationUrlList.get(0).get("bitrate");

			} catch (Exception e) {

				e.printStackTrace();
				Log.e(TAG,"Error parsing station URL data " + e.toString());

			}

			return null;
		}


		/**
		 * Called on UI thread after task complete. Can safely operate on UI components
		 */
		@Override
		protected void onPostExecute(Void result) {

			// The opml URL is kept for resume. m_stationToParse is cleared so a later restart does
			// not parse it again.
			last_station_played = m_stationToParse;
			// We no longer need to keep an instance of this thread...
			m_stationToParse = null;

			Log.i(TAG,"direct? " + direct);
			Log.i(TAG,"stationType: " + stationType);
			Log.i(TAG,"bitrate: " + bitrate);

			// Copies the static result into this instance's FINALURL, which the routing below and
			// later tasks read.
			FINALURL = finalURL;

			MP3Mode = false;
			
			// There are three outcomes. No URL closes the screen. A direct URL that is not a
			// playlist plays at once, for example is_direct "true" with a plain stream. Everything
			// else, including a direct playlist URL, goes through GetAGoodURLTask.
			if( FINALURL == null ) {
				Log.e(TAG,"ERROR: No URL for us to play!");
				dismissProgressDialog();
				Log.d(TAG, "Post execute, no URL, dismisses dialog");
				finish();
			} else if(direct != null && direct.contains("true")){
				if (PlaylistCleaner.isThisAPlaylist(FINALURL)){
					getOurURL(FINALURL);
				}else{
					Log.i(TAG,"Going straight to player.");
					Log.i(TAG,"**************** URL info ****************");
					goToAACPlayer(FINALURL);
				}
				
			} else {

				
				Log.i(TAG,"We found a station but we need to parse it some more...");
				Log.i(TAG,"**************** URL info ****************");
				getOurURL(FINALURL);
			}
		}


	}

	
	//try to get the resolved url from our last redirect
	//and check to see if is a good stream by looking for mp3, aac or ogg markers
	public void getOurURL(String startString){
		// Starts the trace chain. GetAGoodURLTask follows redirects and checks the type, then
		// hands a good URL to DoubleCheckGoodURLTask.
		GetAGoodURLTask doRedirect = new GetAGoodURLTask();
		doRedirect.execute(startString);
	}
	
	public void doubleCheckOurURL(String startstring){
		DoubleCheckGoodURLTask doubleChecker = new DoubleCheckGoodURLTask();
		doubleChecker.execute(startstring);
	}
	
	//this should trace the urls until we find a proper final stream url
	public class GetAGoodURLTask extends AsyncTask<String, Void, String> {

		Handler progresshandler3 = new Handler();

		/**
		 * Error text and result for this run. onPostExecute goes on only when error is null and
		 * the result is set, and otherwise shows error as a toast.
		 */
		String error = null;

		String parsedURL = null;

		@Override
		protected void onPreExecute() {
			completed = false;
			Log.i(TAG,"DIALOG HELP 3");
			if (m_progressDialog.isShowing() == false){
				showProgress();
				Log.e(TAG,"--------- PROGRESS WASN'T UP... I JUST PUT IT UP ----------");
			}

		}

				
		@Override
		protected String doInBackground(String... urls) {

			// Only URLs whose first four characters are "http" are traced. A URL shorter than four
			// characters makes substring throw.
			Utils m_utils = new Utils();	
			
			// pls/m3u files - we need to download the files and find
			// out if there are any URLs inside
			if( urls[0].substring(0, 4).equals("http") ) {

			//Start trace
			String redirectedURL =  Utils.followRedirects(urls[0]);
			
			// A null from followRedirects is reported as a station that is down or a connectivity
			// problem.
			if(redirectedURL!=null){
				//check mime type
				
				if (PlaylistCleaner.checkMimeType(redirectedURL)){
					
					// A playlist is downloaded, and its first entry is taken from the shared
					// Utils.playlistUrls list; remove(0) consumes that entry.
					if (PlaylistCleaner.isThisAPlaylist(redirectedURL)){
						Log.i(TAG, "PLAYLIST FILE");
						try {
							m_utils.downloadPlaylist(redirectedURL, m_context);
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(TAG,"GO TO ERROR HERE == Error Downloading PLS or M3U file!");
							error = "Error Downloading PLS or M3U file!";
						}
						
						if( Utils.playlistUrls.size() > 0 ) {
							parsedURL = Utils.playlistUrls.remove(0);
							// A null first entry sets error and falls back to the redirected URL.
							// Because error is set, onPostExecute still treats the run as failed.
							if (parsedURL==null){
								Log.e(TAG,"GO TO ERROR HERE == Parsed URL is null!");
								error = "Parsed URL is null! - Station is down or connectivity issue.";
								parsedURL = redirectedURL;
							}
						}
						// An empty list, for example after a failed download, leaves parsedURL
						// null and gives the unsupported-format error.
						if (parsedURL==null){
							Log.e(TAG,"GO TO ERROR HERE == URL is null");
							error = "Station down or unsupported format.";
						}
					}else{
						// A stream that is not a playlist is used as the redirected URL itself.
						parsedURL = redirectedURL;
					}
				}else{
					Log.e(TAG,"GO TO ERROR HERE == INCOMPATIBLE STREAM TYPE!");
					error = "INCOMPATIBLE STREAM TYPE!";
				}
			}else{
				Log.e(TAG,"GO TO ERROR HERE == URL is null");
				error = "URL is null! - Station is down or connectivity issue.";
			}

		
			} else {

				Log.e(TAG,"GO TO ERROR HERE == Error: Starting URL format not supported: " + PlaylistCleaner.startHttpString(urls[0]));
				error = "Starting URL format not supported: " + PlaylistCleaner.startHttpString(urls[0]);
				parsedURL = null;
			}
			return parsedURL;


			}


		@Override
		protected void onPostExecute(String result) {
			
			Log.i(TAG,"ERROR = " + error);
			
			// On success the URL goes to the second check. On failure the dialog closes, the error
			// is shown as a toast and the screen is left through onBackPressed.
			if( (error == null) && (result != null) ) {
			
				Log.i(TAG, " ");
				Log.i(TAG, "MOVING ON TO DOUBLECHECKER...");
				Log.i(TAG, " ");
				doubleCheckOurURL(result);
			} else {
				Log.d(TAG, "GETAGOODURL, postexecute dismisses dialog");
				dismissProgressDialog();
				Toast.makeText(m_context, error, Toast.LENGTH_LONG).show();
				onBackPressed();
			}
		}
	}
	
	//checks the traced url once more and unpacks a playlist if it is one
	public class DoubleCheckGoodURLTask extends AsyncTask<String, Void, String> {

		/**
		 * Checks a traced URL once more without following redirects or checking its type. It
		 * unpacks one playlist level, then one more if that entry is itself a playlist.
		 */
		Handler progresshandler4 = new Handler();

		String error = null;

		String parsedURL = null;

		@Override
		protected void onPreExecute() {
		}
				
		@Override
		protected String doInBackground(String... urls) {

			Utils m_utils = new Utils();	
			
			// pls/m3u files - we need to download the files and find
			// out if there are any URLs inside
			if( urls[0].substring(0, 4).equals("http") ) {

			String redirectedURL =  urls[0];
			if(redirectedURL!=null){
				if (PlaylistCleaner.isThisAPlaylist(redirectedURL)){
					Log.i(TAG, "PLAYLIST FILE");
					try {
						m_utils.downloadPlaylist(redirectedURL, m_context);
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG,"GO TO ERROR HERE == Error Downloading PLS or M3U file!");
						error = "Error Downloading PLS or M3U file!";
					}
					
					if( Utils.playlistUrls.size() > 0 ) {
						parsedURL = Utils.playlistUrls.remove(0);
						if (parsedURL==null){
							Log.e(TAG,"GO TO ERROR HERE == Parsed URL is null!");
							error = "Parsed URL is null! - Station is down or connectivity issue.";
							parsedURL = redirectedURL;
						}
					}
					if (parsedURL==null){
						Log.e(TAG,"GO TO ERROR HERE == URL is null");
						error = "Station down or unsupported format.";
					}
				}else{
					parsedURL = redirectedURL;
				}
			}else{
				Log.e(TAG,"GO TO ERROR HERE == URL is null");
				error = "URL is null - Station is down or connectivity issue.";
			}

		
			} else {

				Log.e(TAG,"GO TO ERROR HERE == Error: Starting URL format not supported: " + PlaylistCleaner.startHttpString(urls[0]));
				error = "Starting URL format not supported: " + PlaylistCleaner.startHttpString(urls[0]);
			}
			
			// the playlist may point to another playlist
			boolean tempPlaylist = Utils.isPlaylist(parsedURL);
			// Second level: for a.pls whose first entry is b.m3u, whose first entry is c,
			// parsedURL ends as c. A null second entry keeps b.
			if (tempPlaylist){
				try {
					m_utils.downloadPlaylist(parsedURL, RadioPlayScreenActivity.this);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "Error parsing playlist!");
				}
				if( Utils.playlistUrls.size() > 0 ) {
					String secondparcecheck = Utils.playlistUrls.remove(0);
					if (secondparcecheck==null){
						Log.i(TAG, "2nd parce check returns null");
					}else{
						parsedURL = secondparcecheck;
					}
				}
			}
			
			return parsedURL;

		}


		@Override
		protected void onPostExecute(String result) {

			if( (error == null) && (result != null) ) {
				Log.i(TAG,"Done parsing playlist.");
				//we should be ready to play after we get this.
				FINALURL = result;
				// The resolved stream is recorded in ready and FINALURL, and also in
				// last_station_played and m_stationToParse, so resumePlayBack can start it without
				// tracing again.
				ready = true;
				
				if (result!=null){
					last_station_played = result;
					m_stationToParse = result;
					goToAACPlayer(result);
				}
			} else {
				Log.d(TAG, "Doublechecker, postexecute, dismisses dialog");
				dismissProgressDialog();
				Toast.makeText(m_context, error, Toast.LENGTH_LONG).show();
				onBackPressed();
			}
		}
	}
	/**
	 * Set true when DoubleCheckGoodURLTask resolves a stream, and false again in onStart.
	 */
	boolean ready = false;
	
	/**
	 * Starts playback of a URL that is already resolved. The describe request runs alongside, and
	 * the loading dialog stays up until the next radio PLAY_STATUS broadcast dismisses it.
	 */
	public void goToAACPlayer(String stationURL) {	

		Log.i(TAG, "DIALOG HELP 2");
		// showProgress must have run before, since this calls isShowing on m_progressDialog.
		if (m_progressDialog.isShowing() == false){
			showProgress();
			Log.e(TAG,"--------- PROGRESS WASN'T UP... I JUST PUT IT UP ----------");
		}
		
		final Intent radioPlayIntent = new Intent("com.zendanor.denonclub.radio.action.STREAMFFMPEG");
		
		getStationDescription(ip_builder.tuneinDESCRIBE(m_stationID));
		
		
		Nowplayingbar.SetSECONDLINETOLOGAN();
		// The receiver only handles broadcasts whose songid is "RADIO"; this extra tags the
		// request with that same id.
		radioPlayIntent.putExtra("songid", "RADIO");
		radioPlayIntent.putExtra("stationname", m_stationNAME);
		Log.d(TAG, "Sending NAME: " + m_stationNAME);
		radioPlayIntent.putExtra("stationinfo", m_stationINFO);
		Log.d(TAG, "Sending INFO: " + m_stationINFO);
		radioPlayIntent.putExtra("stationurl", stationURL);
		radioPlayIntent.putExtra("stationimage", m_stationIMAGE);
		Log.d(TAG, "Sending IMAGE: <url hidden>");
		radioPlayIntent.putExtra("stationid", m_stationID);
		Log.d(TAG, "Sending ID: " + m_stationID);
			Log.d(TAG,"starting service");
			// The button turns to pause with tag 0 right after the request, before any stream has
			// started. A later PLAY_STATUS broadcast can set it back.
			startService(radioPlayIntent);
			radioIsPlaying = true;
			play_button.setImageResource(R.drawable.playcontrols_pause);
			play_button.setTag(0);
			Log.i(TAG, "Radio isPlaying = " + RadioService.isPlaying());
		
	}

	// Refresh station name, artist, song and cover art on the player screen
	public void updateStationInfo() {

		// Called on each radio progress broadcast. It reads the current values from Nowplayingbar
		// and writes only those that differ from the last_* copies.
		String ourcurrentname = Nowplayingbar.GetStationInfo("name");
		String ourcurrentinfo = Nowplayingbar.GetStationInfo("info");
		String ourcurrentimage = Nowplayingbar.GetStationInfo("image");
		String ourcurrentartist = Nowplayingbar.GetStationInfo("artist");
		String ourcurrentsong = Nowplayingbar.GetStationInfo("track");

		// With m_stationNAME "Jazz FM" and last_station_name null after onStart, the title becomes
		// " Jazz FM" with a leading space. The same name again leaves the title alone, and a null
		// name shows "TuneIn Radio".
		if (m_stationNAME != null) {
			if (!m_stationNAME.equalsIgnoreCase(last_station_name)) {
				m_stationtitle_text.setText(" " + m_stationNAME);
				Log.i(TAG, "player set station name at top");
			}
		} else {
			m_stationtitle_text.setText("TuneIn Radio");
		}
		last_station_name = m_stationNAME;

		if (ourcurrentartist != null && !ourcurrentartist.equalsIgnoreCase(last_artist_text)) {
			m_info_topline.setText(ourcurrentartist);
			Log.i(TAG, "ARTIST1");
			last_artist_text = ourcurrentartist;
			Log.i(TAG, "Updated New Artist: " + ourcurrentartist);
		}

		// A new song starts a cover-art key lookup through rca. Failures there are ignored, so the
		// text update stands.
		if (ourcurrentsong != null && !ourcurrentsong.equalsIgnoreCase(last_song_text)) {
			m_info_bottomline.setText(ourcurrentsong);
			last_song_text = ourcurrentsong;
			Log.i(TAG, "Updated New Song: " + ourcurrentsong);
			try {
				String coverKeyURL = ip_builder.getCoverartKeyURL(ourcurrentartist, ourcurrentsong);
				rca.startJSONParsingTask2(coverKeyURL);
			} catch (Exception e) {
			}
		}

		if (m_timetoupdatecover) {
			String ourArtURL = IP_Builder.returnAlbumArtURL();
			// An art URL containing the text "null" falls back to the station image. The flag is
			// cleared once a download has been started.
			if (ourArtURL.contains("null")) {
				// no album art, fall back to the station image
				grabRadioCover(m_stationIMAGE);
				m_timetoupdatecover = false;
			} else {
				try {
					Log.i(TAG, "We should get a cover here");
					if (ourArtURL != null) {
						grabRadioCover(ourArtURL);
						m_timetoupdatecover = false;
					}
				} catch (Exception e) {
				}
			}
		}
	}
	

	//asynchronous class to fetch the station's slogan, description,
	//show and preset state
	public class StationDescriptionTask extends AsyncTask<String, Void, String> {

		/**
		 * Filled from the first describe entry in doInBackground.
		 */
		String slogan = null;

		String description = null;
		
		String showid = null;

		String showtitle = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... urls) {

			// Fetches the describe reply for the station. The first body entry supplies the
			// slogan, description, show id, show title and preset state.
			stationInfoList = new ArrayList<HashMap<String,String>>();

			String isapreset = null;
			Boolean b_preset = false;

			String stringInfo = null;

			Boolean success = false;

			// Here's the url we're trying to access
			String url = urls[0];

			// grab URL JSON data from URL
			JSONObject json = RadioURLParser.getJSONfromURL(url);

			try {

				// array used for separate lines to be listed
				JSONArray urlArray;
				urlArray = json.optJSONArray("body");

				for(int m = 0; m < urlArray.length(); m++) {

					HashMap<String, String> map = new HashMap<String, String>();

					JSONObject u = urlArray.getJSONObject(m);

					map.put(ID,String.valueOf(m));

					//slogan
					if( u.has( "slogan" ) ) {
						map.put( "slogan", u.getString( "slogan" ) );
					}

					//description
					if( u.has( "description" ) ) {
						map.put( "description", u.getString( "description" ) );
					}

					//show id
					if( u.has( "show_id" ) ) {
						map.put( "show_id", u.getString( "show_id" ) );
					}

					//show title
					if( u.has( "show_title" ) ) {
						map.put( "show_title", u.getString( "show_title" ) );
					}

					//is_preset
					if( u.has( "is_preset" ) ) {
						map.put( "is_preset", u.getString( "is_preset" ) );
					}

					//Add the hashmap to the list for the url
					stationInfoList.add(map);  

				}


				//Set slogan as a string
				slogan = stationInfoList.get(0).get("slogan");
				Log.d(TAG, "Slogan: " + slogan);
				Nowplayingbar.SetSTATIONSLOGAN(slogan);

				//Set description as a string
				description = stationInfoList.get(0).get("description");
				Log.d(TAG, "Description: " + description);
				
				//Set the show's ID
				showid = stationInfoList.get(0).get("show_id");
				Log.d(TAG, "Show_ID: " + showid);
				RadioPlayScreenActivity.SetShowID(showid);
				
				//Set the show's title
				showtitle = stationInfoList.get(0).get("show_title");
				Log.d(TAG, "Show_Title: " + showtitle);
				RadioPlayScreenActivity.SetShowTitle(showtitle);
				
				

				isapreset = stationInfoList.get(0).get("is_preset");
				// Only the exact text "true" marks a preset; a missing or different value clears
				// the flag. If parsing fails before this point, the flag keeps its old value.
				if("true".equals(isapreset)){
					b_preset = true;
					SetIsPRESET(true);
				}else{
					b_preset = false;
					SetIsPRESET(false);
				}	

				if (m_isPreset == true){
					favorites_button.setImageResource(R.drawable.icon_remove_favorite);
				}else if (m_isPreset == false){
					favorites_button.setImageResource(R.drawable.icon_add_favorite);
				}
				
				Log.d(TAG, "Is Preset: " + b_preset);
				
			} catch (Exception e) {

			}

			// description wins over slogan when both exist. With slogan "Hits" and description
			// "Top 40 station", the result is "Top 40 station"; with both missing it is null.
			if(slogan != null)		
				stringInfo = slogan;

			if(description != null)		
				stringInfo = description;

			return stringInfo; 

		}

		@Override
		protected void onPostExecute(String result) {

			// Overwrites the slogan set in the background with the result, so the description, or
			// null, ends up stored.
			Nowplayingbar.SetSTATIONSLOGAN(result);

		}
	}


	/**
	 * Starts the describe request. goToAACPlayer calls it with the describe URL for m_stationID.
	 */
	public void getStationDescription(String describeURL){
		StationDescriptionTask descriptionTask = new StationDescriptionTask();
		descriptionTask.execute(describeURL);
	}

	@Override
	public void onBackPressed() {

		// The web view and now-playing bar are hidden first on every path.
		webengine.setVisibility(View.GONE);
		nowplaybar.setVisibility(View.GONE);
		
		// There are three states. With the options shown, it flips back to the cover without
		// animation and reloads the options. With lyrics shown, it restores the player. Otherwise
		// the normal back action runs and the receiver is unregistered.
		if ( disp_options  ) {
			ImageView cover = (ImageView) findViewById(R.id.coverart);
					
			cover.setVisibility(View.VISIBLE);
			nowPlayingQueue_button.setImageResource(R.drawable.icon_list);

			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setVisibility(View.GONE);
			m_tuneinlogo.setVisibility(View.VISIBLE);
			startJSONOptionsTask();

			disp_options = false;

		}else if(lyrics_are_showing) {
			Log.d(TAG, "I'm in the LYRICS SHOWING block");
			disp_options = false;
			webengine.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);
			m_tuneinlogo.setVisibility(View.VISIBLE);
		    playercontrols.setVisibility(View.VISIBLE);
			nowplaybar.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			lyrics_are_showing = false;
			
		} else { 	
			Log.d(TAG, "I'm in the LAST block");
			// Playback keeps running; only the screen and its receiver go.
			super.onBackPressed();

			Log.i(TAG, "...onBack..." );	

			stopreceiver = 0;
			unreg();

			//we do not want to stop the music when we leave the player screen

		}
	}
	
	public void updateNPbar(){
		
		// Fills the static now-playing views from Nowplayingbar. It is called after lyrics load.
		artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(m_context));
		Log.i(TAG,"UpdatedBar");
		
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i(TAG, "...onStop..." );

		// Unregistering here stops broadcasts while the screen is hidden; onStart registers again.
		stopreceiver = 0;
		unreg();

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "...onStart..." );
		reg();

		//Track Google Analytics Data
		GoogleAnalytics.trackScreenChange(getApplicationContext(), GoogleAnalytics.playerRadioScreen());

		//Set player screen's title
		m_stationtitle_text = (TextView) findViewById(R.id.titlefield);
		m_stationtitle_text.setEllipsize( TruncateAt.MARQUEE );
		m_stationtitle_text.setSelected(true);
		if (m_stationNAME!=null){
			m_stationtitle_text.setText(m_stationNAME);
		}

		// Hands this instance to Nowplayingbar.
		Nowplayingbar.SetNPbar(this);
		
		//leave these here
		last_station_name = null;
		// Cleared so the first updateStationInfo after a return redraws the name, artist and song.
		last_artist_text = null;
		last_song_text = null;

		//Load our background image
		if (m_stationIMAGE!=null){						
			// m_stationIMAGE is remembered as last_stationIMAGE, so a later start without an image
			// still shows the last one.
			grabRadioCover(m_stationIMAGE);
			last_stationIMAGE = m_stationIMAGE;
		}else if (last_stationIMAGE!=null){
			grabRadioCover(last_stationIMAGE);
		}else{
			Log.i(TAG, "No URL to download station image. Moving on...");
		}
		
		ready = false;
		// Setting 1 keeps the receiver registered while the screen is visible.
		stopreceiver = 1;
	}

	//big cover art mechanics
	public void initControls() {

		// Track skip, shuffle and repeat have no meaning for a live stream
		// but keep their space in the layout.
		nexttrack_button.setVisibility(View.INVISIBLE);
		previoustrack_button.setVisibility(View.INVISIBLE);
		random_button.setVisibility(View.INVISIBLE);
		repeat_button.setVisibility(View.INVISIBLE);
		
		// Tag 1 by default. It becomes 0, with the pause icon, when either RadioService or the
		// music service's radio flag shows playback.
		play_button.setTag(1);	
		if( RadioService.isPlaying() ){
			play_button.setImageResource(R.drawable.playcontrols_pause);
			play_button.setTag(0);	
			Log.i(TAG, "RadioService isPlaying = " + RadioService.isPlaying());
		}
		
		try{
			if(MusicService.RadioisPlaying ){
				Log.i(TAG, "MusicService.RadioisPlaying = " + MusicService.RadioisPlaying );
				play_button.setImageResource(R.drawable.playcontrols_pause);
				play_button.setTag(0);	
			}
		}catch(Exception e1){
			Log.i(TAG, "Error trying to see if Musicservice Was Running.");
		}
		
		//play icon click event
		play_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag must hold an Integer. setPlayButton and the code here store only 0 or 1.
				int status = (Integer) v.getTag();

				// A play click shows pause at once and resumes the last station. A stop click
				// stops both services and shows the station name and slogan in place of the track.
				// It also clears m_stationToParse, so the next play uses last_station_played.
				if(status == 1) {
						Log.d(TAG, "playbutton - set play button to PAUSE");
						play_button.setImageResource(R.drawable.playcontrols_pause);	
						radioIsPlaying = true;
						v.setTag(0);
						Log.i(TAG, "Play button pressed. Last Station Played = " + last_station_played);
						resumePlayBack();
				}

				else {	
					stopMusicService();

					stopRadioService();
					Nowplayingbar.SetARTIST(m_stationNAME);
					Nowplayingbar.SetTRACK(Nowplayingbar.GetStationInfo("slogan"));
					Log.d(TAG, "stop - set play button to PLAY");
					play_button.setImageResource(R.drawable.playcontrols_play);
					radioIsPlaying = false;
					
					m_stationToParse = null;
					m_info_topline.setText(Nowplayingbar.GetStationInfo("slogan"));
					m_info_bottomline.setText("");
					// Puts the station image back in place of any album cover.
					grabRadioCover(m_stationIMAGE);

					v.setTag(1);	
					

				}

			}
		});

	}

	private void applyRotation(int position, float start, float end) {
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		// The centre of the container is the pivot of the turn.
		final float centerY = mContainer.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation =
				new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);

		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// Runs the first half of the flip; DisplayNextView starts the second half when it ends.
		rotation.setAnimationListener(new DisplayNextView(position));

		mContainer.startAnimation(rotation);
	}

	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {

		}

		public void onAnimationEnd(Animation animation) {
			// Posted rather than run inline, so the swap happens after the animation callback has
			// returned.
			mContainer.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	class favorites_button_clicker implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Log.d(TAG,"=====================" + " ISPRESET? " + m_isPreset  );
			// Removes when the station is a preset and adds otherwise, logging the matching
			// analytics event.
			if (m_isPreset){
				removePreset();
				GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.buttonSelected(), GoogleAnalytics.removeTuneInPreset());
			}else{
				addPreset();			
				GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.buttonSelected(), GoogleAnalytics.addTuneInPreset());
			}
		}
	}

	public void addPreset(){

		// Alert dialog for adding the station to the presets
		String station_or_show;
		
		//If this is a show use the show title otherwise use the current station name
		if (m_showTITLE!=null){
			// A show title, when known, names the preset instead of the station.
			station_or_show = m_showTITLE;
		}else{
			station_or_show = m_stationNAME;
		}
		final String presetName = station_or_show;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);					
		builder.setMessage(getString(R.string.add) + " \"" + station_or_show + "\" " + getString(R.string.to_your_radio_presets) )
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {									
				ShowToastCustomMessageWithCover("Added \"" + presetName +  "\" to \"My Presets\".");
				
				// The icon and flag change as soon as the request starts, without waiting for the
				// server reply.
				add_or_del_preset("add");
				
				favorites_button.setImageResource(R.drawable.icon_remove_favorite);
				
				m_isPreset = true;

			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert1 = builder.create();
		alert1.show();

	}

	public void removePreset(){
		
		// Alert dialog for removing the station from the presets
		String station_or_show;
		
		//If this is a show use the show title otherwise use the current station name
		if (m_showTITLE!=null){
			station_or_show = m_showTITLE;
		}else{
			station_or_show = m_stationNAME;
		}
		final String presetName = station_or_show;
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Delete \"" + station_or_show + "\" from your Radio Presets?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				ShowToastCustomMessageWithCover("Removed \"" + presetName +  "\" from \"My Presets\".");
				// As with adding, the icon and flag change before the server has answered.
				add_or_del_preset("del");
				favorites_button.setImageResource(R.drawable.icon_add_favorite);
				m_isPreset = false;
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert2 = builder.create();
		alert2.show();
	}




	public void delfav(){

	}

	public void add_or_del_preset(String add_or_del){
		
		// Runs add_or_del_fav on a background thread, since it makes a blocking HTTP request.
		AddDeletePresetTask add_delete_preset = new AddDeletePresetTask();		
		add_delete_preset.execute(add_or_del);
		
	}
	public void add_or_del_fav(String add_or_del){

		// For "del" the station id is used, and a show id replaces it when set. Any other value
		// adds, preferring the show id. With both ids null, a removal sends nothing.
		String yourServer = null;

		//Is it a show or station ID??

		if (add_or_del.equals("del")){
			//del
			if(m_stationID != null){
				yourServer = ip_builder.tuneinREMOVEPRESET(m_stationID);
			}
			if (m_showID != null){
				yourServer = ip_builder.tuneinREMOVEPRESET(m_showID);
			}
		}else{ //add
			if (m_showID != null){
				yourServer = ip_builder.tuneinADDPRESET(m_showID);
			}else{
				yourServer = ip_builder.tuneinADDPRESET(m_stationID);
			}
		}
		if( null != yourServer ){

			HttpGet httpGet = new HttpGet(yourServer);
			String serverResponse = null;
			// Making HTTP Request
			try {
				// Request errors are only printed. The UI has already changed by the time this
				// runs.
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				serverResponse = EntityUtils.toString(httpEntity);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		        
			JSONObject json2 = null;
			try {
				// A null reply makes the JSONObject constructor throw, which is caught here.
				json2 = new JSONObject(serverResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private void checkPlaylist() {
		Utils m_utils = new Utils();
		// Unpacks one playlist level into FINALURL. An empty list leaves FINALURL unchanged.
		if (Utils.isPlaylist(FINALURL)) {
			try {
				m_utils.downloadPlaylist(FINALURL, this);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (Utils.playlistUrls.size() > 0) {
				FINALURL = Utils.playlistUrls.remove(0);
			}
		}
	}

	public void ShowToastError() {
		Log.d(TAG, "showtoast dismisses dialog");
		// All three toast helpers close the loading dialog first, then show the bad_station layout
		// centred vertically.
		dismissProgressDialog();
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.bad_station, (ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView toastImage = (ImageView) layout.findViewById(R.id.image);
		toastImage.setImageResource(R.drawable.denon_launch);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getString(R.string.radio_play_error));
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public void ShowToastErrorCustomMessage(String message) {
		Log.d(TAG, "custom toast dismisses dialog");
		dismissProgressDialog();
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.bad_station, (ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView toastImage = (ImageView) layout.findViewById(R.id.image);
		toastImage.setImageResource(R.drawable.denon_launch);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public void ShowToastCustomMessageWithCover(String message) {
		Log.d(TAG, "custom toast, custom cover dismisses dialog");
		dismissProgressDialog();
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.bad_station, (ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView toastImage = (ImageView) layout.findViewById(R.id.image);
		// CurrentArtwork may still be null, which leaves the toast image empty.
		toastImage.setImageBitmap(CurrentArtwork);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	// Reset the player after a playback error was reported
	public void errorListener() {
		// Acts only when the receiver reported an error. It resets the button, stops both
		// services, shows the error toast and clears m_error.
		if (m_error) {
			play_button.setImageResource(R.drawable.playcontrols_play);
			play_button.setTag(1);
			Log.d(TAG, "error listener dismisses dialog");
			dismissProgressDialog();
			stopMusicService();
			stopRadioService();
			Log.e(TAG, "--- ERROR LISTENER CAUGHT ---");
			ShowToastError();
			m_error = false;
		}
	}

	public static void fplayerror() {
		RadioTabActivity rt = new RadioTabActivity();
		rt.displayError();
	}

	public void displayFFMpegError() {
		Toast.makeText(m_context, getString(R.string.radio_error_toast), Toast.LENGTH_LONG).show();
	}

	public void displayError() {
		Toast.makeText(m_context, getString(R.string.radio_error_toast), Toast.LENGTH_LONG).show();
	}

	public void checkUrlForPing() {
		Utils.pingUrl(FINALURL);
	}

	/**
	 * Does nothing when no dialog exists or it is hidden. Exceptions from dismiss are ignored.
	 */
	public void dismissProgressDialog() {
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Initiate the JSON parsing task.
	 */
	public void startJSONOptionsTask() {
		// Loads the list from optionsURL, which must be set first.
		JSONOptionsTask options_task = new JSONOptionsTask();
		options_task.execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		ListView lv = getListView();
		super.onListItemClick(l, v, position, id);
		// Every row map comes from JSONOptionsTask, which always sets TYPE, SUBTEXT and IMAGE.
		HashMap<String, String> o = (HashMap<String, String>) lv.getItemAtPosition(position);
		String type = o.get(TYPE);
		stationINFO = o.get(SUBTEXT);
		stationIMAGE = o.get(IMAGE);
		String stationNAME = o.get(STATIONNAME);
		stationID = o.get("guide_id");

		// The row URL gets "&render=json" appended, so "...Tune.ashx?id=s1" becomes
		// "...Tune.ashx?id=s1&render=json"; the URL is expected to have a query part already. A
		// row without a URL yields "null&render=json".
		String strURL = o.get(URL) + "&render=json";

		String current_track = o.get("current_track");
		String start = o.get("start");

		// start is split at "T", and the first five characters of the time part give hours and
		// minutes. A start without "T" makes temp[1] throw.
		if(start !=null){
			String delimiter = "T";
			String[] temp = start.split(delimiter);
			Log.i(TAG,"----"+temp);
			String datePart = temp[0], timePart = temp[1];
			Log.d(TAG,"1 "+datePart);
			Log.d(TAG,"2 "+timePart);
			Log.d(TAG,timePart.substring(0,5));
		}

		// Link
		if( type.equals("link") ) {

			radio_page = null;

			Log.i(TAG,"link intent");

			// A link row reloads this screen's options list from the new URL instead of leaving
			// the screen.
			optionsURL = strURL;

			m_stationToParse = strURL;

			startJSONOptionsTask();

		}

		//option so that we can go back to top
		if( type.equals("reload") ) {

			// The reload row, built from an ERROR reply, restarts the radio tab at the main URL
			// inside the tab group. This screen is not inside the group, so the group is the radio
			// tab's own.
			Intent reload_intent = new Intent(RadioGroup2Activity.self, RadioTabActivity.class);
			RadioTabActivity.SetURL(ip_builder.getMainURL(m_context));
			TabGroupActivity parentActivity = RadioGroup2Activity.self;
			parentActivity.startChildActivity("RadioTabActivity", reload_intent);

		}

		// A presets row opens the presets page in the radio tab group, clearing activities above
		// it.
		if( type.equals("presets") ) {

			// Load up the presets page
			Intent link_intent = new Intent(RadioGroup2Activity.self, RadioTabActivity.class);
			link_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			RadioTabActivity.SetURL(strURL);
			RadioTabActivity.SetPresets(true);
			TabGroupActivity parentActivity = RadioGroup2Activity.self;
			parentActivity.startChildActivity("RadioTabActivity", link_intent);

		} else if( type.equals("audio") ) {

			// An audio row switches stations. Both services stop, the stored station info is
			// reset, and a new player screen starts with the static fields set.
			stopMusicService();

			stopRadioService();
			Nowplayingbar.ResetStationInfo();

			//check to see if this is the station info line
			//or a stream url
			if (stationINFO=="null"){

				// stationINFO is compared by reference with the literal "null" that
				// JSONOptionsTask stores when a row has no subtext. That branch keeps the current
				// station's name, info and ids and changes only the stream URL. The other branch
				// takes all the details from the row.
				Log.i(TAG,"Loading new URL stream for current station.");

				Intent goToPlayer_intent = new Intent(m_context, RadioPlayScreenActivity.class);

				SetStationToParse(strURL);
				SetStationINFO(m_stationINFO);
				SetStationNAME(m_stationNAME);
				SetStationID(m_stationID);
				SetShowID(m_showID);
				startActivity(goToPlayer_intent);

			}else{

				radio_page = null;
				Intent goToPlayer_intent = new Intent(m_context, RadioPlayScreenActivity.class);

				SetStationToParse(strURL);
				SetStationIMAGE(stationIMAGE);
				SetStationINFO(stationINFO);
				SetStationNAME(stationNAME);
				SetStationID(stationID);
				SetStationCURRENTTRACK(current_track);
				startActivity(goToPlayer_intent);

			}

		}
	}

	public class AddDeletePresetTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... add_or_del) {
			add_or_del_fav(add_or_del[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.i(TAG, "do with preset = ");
		}
	}

	public class JSONOptionsTask extends AsyncTask<Void, Void, Void> {

		Handler progresshandler =  new Handler();

		/**
		 * Called on the UI thread after the options were loaded
		 */
		@Override
		protected void onPostExecute(Void result) {

			// Runs after success or failure alike, so the list shows whatever rows were parsed.
			completed = true;
			super.onPostExecute(result);
			Log.d(TAG, "JSON, postexecute, dismisses dialog");
			dismissProgressDialog();
			getListBack();

		}

		/**
		 * Called on the UI thread to perform setup before processing
		 */
		@Override
		protected void onPreExecute() {

			completed = false;

			// A new list for each load; getListBack passes this reference to the adapter.
			myOptions = new ArrayList<HashMap<String,String>>();

		}

		/**
		 * Called on the UI thread with an update, as data from this
		 * AsyncTask is processed
		 */
		@Override
		protected void onProgressUpdate(Void... values) {


		}
		
		/**
		 * Obtain the JSON data for the station options list.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {

			// Each body element becomes one row, followed by its children. A missing subtext or
			// image is stored as the text "null" and a missing type as "separator", which
			// myListAdapter and onListItemClick test for.
			try {

				// From the supplied URL, grab the JSON
				JSONObject json2 = RadioURLParser.getJSONfromURL(optionsURL);

				// Body array used for separate lines to be listed
				JSONArray bodyArray = json2.optJSONArray("body");

				// Loop through body array. For each, enumerated node, there
				// are single-level URL nodes
				for(int i = 0; i < bodyArray.length(); i++) {

					HashMap<String, String> map = new HashMap<String, String>();

					JSONObject b = bodyArray.getJSONObject(i);

					map.put( ID,String.valueOf(i) );

					//Text
					if( b.has( "text" ) ) {

						map.put( "text", b.getString( "text" ) );

					}

					//Guide ID
					if( b.has( "guide_id" ) ) {

						map.put( "guide_id", b.getString( "guide_id" ) );

					}

					//Current Track
					if( b.has( "current_track" ) ) {

						map.put( "current_track", b.getString( "current_track" ) );

					}

					//Now Playing ID
					if( b.has( "now_playing_id" ) ) {

						map.put( "now_playing_id", b.getString( "now_playing_id" ) );

					}

					// URL
					if( b.has( "URL" ) ) {

						map.put( URL, b.getString( "URL" ) );

					}

					if( b.has( "subtext" ) ) {

						map.put( SUBTEXT, b.getString( "subtext" ) );

					} else map.put( SUBTEXT, "null" );


					//Image
					if( b.has( "image" ) ) {

						map.put( IMAGE, b.getString( "image" ) );

					} else map.put( IMAGE, "null" );

					//Start Date/Time
					if( b.has( "start" ) ) {

						map.put( "start", b.getString( "start" ) );

					}

					//Duration Date/Time
					if( b.has( "duration" ) ) {

						map.put( "duration", b.getString( "duration" ) );

					}


					//type of the current in our array
					if( b.has( "type" ) ) {

						map.put( TYPE, b.getString( "type" ) );

					} else map.put( TYPE, "separator" );

					if( b.has( "key" ) ) {

						// Known keys map to an options label; an unknown key stores only the key
						// itself.
						map.put( "key", b.getString( "key" ) );

						// "options" names the kind of option the line stands for
						// this makes it easier to handle specific options
						if (b.getString("key").equalsIgnoreCase("nowplaying")){
							map.put( "options", "nowplaying" );
						}
						if (b.getString("key").equalsIgnoreCase("related")){
							map.put( "options", "youmaylike" );
						}
						if (b.getString("key").equalsIgnoreCase("wizard")){
							map.put( "options", "reportaproblem" );
						}
						if (b.getString("key").equalsIgnoreCase("schedule")){
							map.put( "options", "schedule" );
						}
						if (b.getString("key").equalsIgnoreCase("streams")){
							map.put( "options", "streams" );
						}

					}

					//Check for error and build error line
					if (map.containsValue("ERROR")){

						//Rebuild error map
						map.put( "text","Connection Error");
						// A row with any value equal to "ERROR" becomes a "Connection Error"
						// reload row. Clicking it restarts the radio tab at the main URL.
						map.put( "subtext","Press to Retry");	 
						map.put( "type","reload");
						map.put( "image","error");	
						Log.i(TAG,"Built Error Line");
					}

					// Category rows are matched by exact value, so any field equal to, for
					// example, "Music" gives the row the "music" image.
					if (map.containsValue("Local Radio")){
						map.put( "image","local");
					}

					if (map.containsValue("Music")){
						map.put( "image","music");
					}

					if (map.containsValue("Talk")){
						map.put( "image","talk");
					}

					if (map.containsValue("Sports")){
						map.put( "image","sports");
					}

					if (map.containsValue("By Location")){
						map.put( "image","location");
					}

					if (map.containsValue("By Language")){
						map.put( "image","language");
					}

					if (map.containsValue("Podcasts")){
						map.put( "image","podcasts");
					}

					
					// My Presets also changes TYPE to "presets", which onListItemClick opens in
					// the radio tab.
					if (map.containsValue("My Presets")){
						map.put( "image","mypresets");
						map.put( TYPE,"presets");
					}
					
					// A Settings row is left out of the list, but its children, if any, are still
					// added.
					if (map.containsValue("Settings")){
						Log.i(TAG,"\"Settings\" is removed from the HashMap.");
					}else{
						myOptions.add(map);
					}

					if( b.has( "children" ) ) {

						JSONArray childArray = b.optJSONArray("children");

						for(int j = 0; j < childArray.length(); j++) {

							HashMap<String, String> map1 = new HashMap<String, String>();

							// Child ids are i + j, so they can repeat. With parent i = 1, the
							// children get ids 1 and 2, the first equal to the parent's own id.
							int k = i + j;

							JSONObject c = childArray.getJSONObject(j);

							map1.put( ID,String.valueOf(k) );

							//Text
							if( c.has( "text" ) ) {

								map1.put( "text", c.getString( "text" ) );

							}

							//GUIDE_ID
							if( c.has( "guide_id" ) ) {

								map1.put( "guide_id", c.getString( "guide_id" ) );

							}

							//current_track
							if( c.has( "current_track" ) ) {

								map1.put( "current_track", c.getString( "current_track" ) );

							}

							//now_playing_id
							if( c.has( "now_playing_id" ) ) {

								map1.put( "now_playing_id", c.getString( "now_playing_id" ) );

							}

							// URL
							if( c.has( "URL" ) ) {

								map1.put( URL, c.getString( "URL" ) );

							}


							if( c.has( "subtext" ) ) {

								map1.put( SUBTEXT, c.getString( "subtext" ) );

							} else map1.put( SUBTEXT, "null" );


							//Image
							if( c.has( "image" ) ) {

								map1.put( IMAGE, c.getString( "image" ) );

							} else map1.put( IMAGE, "null" );

							//type of the current in our array
							if( c.has( "type" ) ) {

								map1.put( TYPE, c.getString( "type" ) );

							} else map1.put( TYPE, "separator" );

							if( c.has( "key" ) ) {

								map1.put( "key", c.getString( "key" ) );
								
								if (c.getString("key").equalsIgnoreCase("nowplaying")){
									map1.put( "options", "nowplaying" );
								}
								

							}
							// Add the hashmap to the list for the options url

							myOptions.add(map1); 
						} 
					}
				}
			} catch (Exception e) {
				// On failure, the rows parsed so far stay in myOptions.
				e.printStackTrace();
				Log.e(TAG,"Error parsing data "+ e.toString());
				// This runs on the background thread, so the toast and dialog work is posted to
				// the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						ShowToastError();
					}
				});
			}

			return null;
		}



	}

	public void getListBack(){

		// A new adapter over myOptions is set each time the options load.
		ListView listView = getListView();
		listView.setAdapter(new myListAdapter(myOptions, getApplicationContext()));

	}

	/**
	 * 
	 *	Converting from seconds(int) to HH:MM
	 * 
	 */
	static String formatIntoHHMMSS(int secsIn){

		// This returns only HH:MM, and the seconds are dropped. For example, 3725 gives "01:02".
		// Hours wrap at a day, so 90000 gives "01:00".
		int hours = secsIn / 3600 % 24;
		int remainder = secsIn % 3600;
		int minutes = remainder / 60;
		int seconds = remainder % 60;

		return ( (hours < 10 ? "0" : "") + hours 
				+ ":" + (minutes < 10 ? "0" : "") + minutes
				);

	}

	/**
	 * 
	 *	Converting from milli(int) to HH:MM:SS
	 * 
	 */
	public static void convertMillis(int Millis) {

		// For 3723000 ms this prints 1 hour, 2 minutes and 3 seconds to standard output.
		String convert = String.format("You have %d hour(s), %d minute(s), and %d second(s)",
				Millis / (1000 * 60 * 60),
				(Millis % (1000 * 60 * 60)) / (1000 * 60),
				((Millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
		System.out.println(convert);
	}

	/**
	 * onCreateOptionsMenu
	 * 
	 *	Draws the menu
	 * 
	 *	@return true if it worked
	 *	@param menu the one passed to me
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		super.onCreateOptionsMenu( menu );

		// Two entries, matched later by their titles.
		menu.add( getString( R.string.settings ) ).setIcon(R.drawable.options_icon_settings);
		menu.add( getString( R.string.exit ) ).setIcon(R.drawable.options_icon_exit); 	

		return true;

	}

	/**
	 * 
	 * Handles the process when the menu is used
	 * 
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent play_screen_intent;
		Intent accounts_screen_intent;

		// Items are recognised by their localized title, so menu titles must differ from one
		// another.
		if(item.getTitle().equals(getString(R.string.settings))){
			play_screen_intent = new Intent(this, AboutActivity.class);
			startActivityForResult(play_screen_intent, 0);
		}else if(item.getTitle().equals(getString(R.string.account))){
			accounts_screen_intent = new Intent( this, AccountsActivity.class );
			startActivityForResult(accounts_screen_intent, 0);
		}else if(item.getTitle().equals(getString(R.string.exit))){
			// Exit turns off both service notifications and marks the playlist manager as exiting
			// before closing this screen.
			MusicService.notifyerOff();
			RadioService.notifyerOff();
			PlaylistManagement.setexiting(true);
			finish();
		}
		return true;

	}

	/**
	 * Check if radio is in the playing state
	 */
	public static boolean isPlaying() {
		
		// Recomputes the static flag on each call: true when either RadioService or the music
		// service's radio flag says so. An exception from either check is logged and counts as not
		// playing for that source.
		radioIsPlaying = false;
		
		try{
			if (RadioService.isPlaying()==true){
				radioIsPlaying = true;
			}	
		}catch(Exception e){
			Log.e(TAG,"error when checking RadioService for isPlaying");
		}
		
		try{
			if (MusicService.RadioisPlaying==true){
				radioIsPlaying = true;
			}	
		}catch(Exception e){
			Log.e(TAG,"error when checking MusicService for RadioisPlaying");
		}
		
		return radioIsPlaying;
	}

	// Used for handling within playscreen
	public static void SetStationToParse(String stattParse) {
		// Callers, including onListItemClick, use these setters to hand station details over
		// before starting a player screen. They write static fields read in onCreate, onStart and
		// goToAACPlayer.
		m_stationToParse = stattParse;
	}

	public static void SetStationNAME(String statNAME) {
		m_stationNAME = statNAME;
	}

	public static void SetStationID(String statID) {
		m_stationID = statID;
	}
	
	public static void SetShowID(String showID) {
		m_showID = showID;
	}
	
	public static void SetShowTitle(String showTITLE) {
		m_showTITLE = showTITLE;
	}
	
	public static void SetStationCURRENTTRACK(String currentTRACK) {
		m_stationCURRENTTRACK = currentTRACK;
	}

	public static void SetStationINFO(String statINFO) {
		m_stationINFO = statINFO;
	}

	public static void SetStationIMAGE(String statIMAGE) {
		m_stationIMAGE = statIMAGE;
	}

	public static void SetIsPRESET(Boolean preset) {
		// Changes only the flag; the icon follows on the next onCreate or describe reply.
		m_isPreset = preset;
		Log.d(TAG, "'m_isPreset' just set to: " + m_isPreset);
	}

	public static void NeedToUpdate(String sendupdate) {
		m_areweupdated = sendupdate;
	}

	public static void SetOptionsURL(String url) {
		optionsURL = url;
	}

	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			// Second half of the flip, run once the first quarter turn has ended.
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			// Position -1 shows the list, and any other value shows the cover. Both then turn from
			// 90 back to 0.
			if (mPosition > -1) {
				mListView.setVisibility(View.GONE);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.requestFocus();

				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			} else {
				mImageView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.requestFocus();

				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * Inside myListAdapter its own nested ViewHolder hides this one, so getView uses the nested
	 * class.
	 */
	public class ViewHolder {
		ImageView image;
	}


	class nowPlayingQueue_button_clicker implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {


			 // Works only while radio plays. The options URL is rebuilt for m_stationID on each
			 // click.
			 if(!isPlaying()){
				 ShowToastErrorCustomMessage(getString(R.string.radio_not_playing));
			 }else{

			optionsURL = ip_builder.getOptions(m_stationID);

					// The first click records the URL in the radio tab history, loads the options,
					// flips to the list and puts the current cover on the button. The next click
					// flips back and reloads.
					if (!disp_options) {

						// remember the options page in the history
						RadioGroup2Activity.radiohistory.add(optionsURL);
						Log.i(TAG,"Added to History...DISPFALSE");

						startJSONOptionsTask();

						applyRotation(-1, 0, 90);
						disp_options = true;
						nowPlayingQueue_button.setImageBitmap(CurrentArtwork);
						nowPlayingQueue_button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

						 
					} else {

							applyRotation(1, 0, 90);
	
							startJSONOptionsTask();
						disp_options = false;
						nowPlayingQueue_button.setImageResource(R.drawable.icon_list);

					}
			}
		}
	}

	class lyrics_clicker implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {

			 // Checks RadioService only, not the music service's radio flag, before toggling
			 // lyrics.
			 if(!RadioService.isPlaying()){
				 ShowToastErrorCustomMessage(getString(R.string.music_not_playing));
			 }else{
				 
				ListView lv = (ListView) findViewById(android.R.id.list);
				lv.setVisibility(View.GONE);
				disp_options = false;
				
			    String ourcurrentartist = Nowplayingbar.GetStationInfo("artist").toLowerCase();
				String ourcurrentsong = Nowplayingbar.GetStationInfo("track").toLowerCase();
		
				// Starts a search when lyrics are hidden; otherwise it brings the player view
				// back.
				if (!lyrics_are_showing){

					try {
						grabLyrics(ourcurrentartist, ourcurrentsong);
					}catch(Exception e){
						ShowToastErrorCustomMessage(m_context.getString(R.string.lyrics_fail));
					}

				}else{

					webengine.setVisibility(View.GONE);
					mImageView.setVisibility(View.VISIBLE);
					m_tuneinlogo.setVisibility(View.VISIBLE);
				    playercontrols.setVisibility(View.VISIBLE);
					nowplaybar.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
					lyrics_are_showing = false;				

				}
			 }
		}

	}		
		
	class gotoplayer_clicker implements View.OnClickListener{

		@Override
		public void onClick(View v) {

			
					// Returns from lyrics to the player view without changing playback.
					webengine.setVisibility(View.GONE);
					mImageView.setVisibility(View.VISIBLE);
					m_tuneinlogo.setVisibility(View.VISIBLE);
				    playercontrols.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);	
					nowplaybar.setVisibility(View.GONE);
					lyrics_are_showing = false;				

			
		}
	}		
		
		
		
	class share_button_clicker implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				 // Sharing needs playback. The text names track and artist when a track is known,
				 // and otherwise only the station.
				 if(!isPlaying()){
					 ShowToastErrorCustomMessage(getString(R.string.radio_not_playing));
					 
				 }else{
				String currentlyplaying = null;
				String currentartist = null;
		
				social_v = v;
		
				currentlyplaying = Nowplayingbar.getTrack();
				currentartist = Nowplayingbar.getArtist();
		
				if (currentlyplaying != null)
					social_text = getString(R.string.radio_social_listening,
							currentlyplaying, currentartist, m_stationNAME,
							getString(R.string.app_name));
				else
					social_text = getString(R.string.radio_social_listening_no_track,
							m_stationNAME,
							getString(R.string.app_name));
		
				AlertDialog.Builder builder = new AlertDialog.Builder(v
						.getContext());
				builder.setTitle(getString(R.string.social_options));
		
				// Item indexes follow social_list: 0 Facebook, 1 Twitter, 2 Google+, 3 email and 4
				// text message, which is present only with telephony.
				builder.setItems(social_list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
		
						AndroidShare ashare = new AndroidShare();
		
						if (item == 0) {
		
							//log to Google_Analytics
							GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.buttonSelected(), GoogleAnalytics.sendFacebook());
							
							/**
							 * FACEBOOK SHARE
							 */				
							denon_facebook facebook_share = new denon_facebook();
							facebook_share.share( RadioPlayScreenActivity.this, m_context,
									social_text );
		
		
		
						} else if (item == 1) {
		
							//log to Google_Analytics
							GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.buttonSelected(), GoogleAnalytics.sendTwitter());
							
							/**
							 * TWITTER SHARE
							 */
		
							ashare.share( m_context, m_context
									.getString(R.string.twitter),
									social_text	);
						} else if (item == 2) {
		
							//log to Google_Analytics
							GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.buttonSelected(), GoogleAnalytics.sendGooglePlus());
							
							/**
							 * GOOGLE+ SHARE
							 */
		
							ashare.share( m_context, m_context
									.getString(R.string.google_plus),
									social_text	);
						} else if (item == 3) {
		
							//log to Google_Analytics
							GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.buttonSelected(), GoogleAnalytics.sendEmail());
							
							/**
							 * EMAIL SHARE
							 */
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
							// Email goes through a chooser, with the subject and the share text
							// filled in.
							emailIntent.setType("text/html");
		
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.email_subject_line_radio));
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,social_text );
		
							m_context.startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_share_email)));
		
						} else if(item == 4){
		
							//log to Google_Analytics
							GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.buttonSelected(), GoogleAnalytics.sendMessage());
							
							/**
							 * MSG SHARE
							 */
		
							Intent smsIntent;
		
							// The smsto: scheme with an empty recipient and the sms_body extra
							// pre-fills a message.
							Uri uri = Uri.parse("smsto:");
		
							smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
		
							smsIntent.putExtra("sms_body", social_text);
		
							startActivity(smsIntent);
		
		
						}
		
		
					}
				});
		
				builder.show();
				 }
			}

	}

	private class myListAdapter extends BaseAdapter {

		private Activity activity;
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, String>> Options;

		/**
		 * The context argument is not used; the inflater and loader are built from m_context.
		 */
		public myListAdapter(
				ArrayList<HashMap<String, String>> options, Context context) {
			
			imageLoader = new ImageLoader(m_context);
			Options = options;
			mInflater = LayoutInflater.from(m_context);
		}

		@Override
		public int getCount() {
			return Options.size();
		}

		@Override
		public Object getItem(int position) {
			return Options.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			//define interacting elements
			ViewHolder vh;
			
			// inflate list item XML file and grab reference to its elements
			if (convertView == null) {
				// Each row is inflated once and then reused. The holder keeps the looked-up views
				// in the row's tag.
				convertView = mInflater.inflate(R.layout.stationlistitem, null);
				vh = new ViewHolder();
				vh.title = (TextView) convertView.findViewById(R.id.firstLine);
				vh.title.setEllipsize( TruncateAt.MARQUEE );
				vh.title.setSelected(true);
				vh.subtitle = (TextView) convertView.findViewById(R.id.secondLine);
				vh.subtitle.setEllipsize( TruncateAt.MARQUEE );
				vh.subtitle.setSelected(true);
				vh.image = (ImageView) convertView.findViewById(R.id.stationimage);
				vh.icon = (ImageView) convertView.findViewById(R.id.radioicon);
				// navigation is looked up in the activity layout, not in the row.
				vh.navigation = (TextView) findViewById(R.id.navigation);
				vh.rowview = (LinearLayout) convertView.findViewById(R.id.stationlistlayout);
				convertView.setTag(vh);
			} else {
				//set last "tag" of convertView
				vh = (ViewHolder) convertView.getTag();
			}		
			
			String text = null;
			String subtext = null;
			String image = null;
			String type = null;
			String options = null;
			String key = null;
			
			//Time for programs
			String start;  //time program starts
			String duration; //length of program
			String programstart = null;
			String h1;
			String totalprogramtime = null;
			int stpmnts = 0;
			int endtme;
			String hours= null;
			String minutes= null;
			String seconds= null;

				text = Options.get(position).get(STATIONNAME);
				subtext = Options.get(position).get(SUBTEXT);
				image = Options.get(position).get(IMAGE);
				type = Options.get(position).get(TYPE);
				options = Options.get(position).get("options");
				key = Options.get(position).get("key");

				start = Options.get(position).get("start");
				duration = Options.get(position).get("duration");
			
				// For a start whose time part begins "14:30", programstart is "14:30". Appending
				// ":00" gives three fields, and stpmnts = 0 + 30*60 + 14*3600 = 52200 seconds.
				if(start !=null){
					String delimiter = "T";
					String[] temp;
					temp = start.split(delimiter);
					Log.i(TAG,"----"+temp);
						String datePart = temp[0], timePart=temp[1];
						Log.d(TAG,"1 "+datePart);
						Log.d(TAG,"2 "+timePart);
						Log.d(TAG,timePart.substring(0,5));
						programstart = timePart.substring(0,5);

						h1= programstart + ":00";  //add the seconds to properly format for splitting in the next line

						final String[] h=h1.split(":");
						hours = h[0];    //hours
						minutes = h[1]; //minutes
						seconds = h[2]; //seconds

						final int secon1 = Integer.parseInt(seconds);
						final int mnts1 = Integer.parseInt(minutes);
						final int hrs1 = Integer.parseInt(hours);

						stpmnts = secon1 + (mnts1 * 60) + (hrs1 * 3600);
						//stpmnts = programstart in seconds

						System.out.println(("secondsss")+stpmnts);
				}

				String s;
				if(duration !=null){

					// duration is added as seconds. A duration of 3600 gives 55800, formatted as
					// "15:30", so the subtitle reads "14:30 - 15:30". Without a start, stpmnts is
					// 0 and programstart is null.
					endtme = Integer.parseInt(duration) + stpmnts;
					//	endtme = endtime in seconds 
					
					Log.i(TAG,"====END TIME? " + formatIntoHHMMSS(endtme));

					Log.i(TAG,"StartTime =" + programstart);
					Log.i(TAG,"Endtime = " + formatIntoHHMMSS(endtme));
					totalprogramtime =  programstart + " - " + formatIntoHHMMSS(endtme);

					Log.i(TAG,"duration: " + duration);
					// This second reading treats duration as milliseconds, split into hours,
					// minutes and seconds padded to two digits.
					long duratio = Long.valueOf(duration);

					long hrs = duratio/(60*60*1000);
					long mns= (duratio % (60*60*1000))/(60*1000);
					long scnds= ((duratio % (60*60*1000))%(60*1000))/1000;

					long secs = duratio / 1000;
					s = Integer.toString((int)(secs % 60));
					String s1 = Integer.toString((int)((secs % 3600)/60));
					String s2 = Integer.toString((int)(secs / 3600));
					for(int i = 0; i < 2; i++) {
						if(s.length() < 2) {
							s = "0" + s;
						}
						if(s1.length() < 2) {
							s1 = "0" + s1;
						}
						if(s2.length() < 2) {
							s2 = "0" + s2;
						}
					}
				}

				// These == tests compare references, so they match the "null" and "separator"
				// literals that JSONOptionsTask stores for absent fields. The subtitle then shows
				// the program time when it is known, and is hidden otherwise.
				if(subtext =="null"){
					if(totalprogramtime !=null){
						vh.subtitle.setText(totalprogramtime);
						vh.subtitle.setVisibility(View.VISIBLE);
						vh.subtitle.setTypeface(null, Typeface.ITALIC);
					}else{
						Log.i(TAG,"1");
						vh.subtitle.setVisibility(View.GONE);
					}
				}else{
					vh.subtitle.setText( Options.get(position).get(SUBTEXT) );
					vh.subtitle.setVisibility(View.VISIBLE);
					vh.subtitle.setTypeface(null, Typeface.ITALIC);
				}

				if(image =="null"){
					Log.i(TAG,"2");	
					vh.image.setVisibility(View.GONE);
					vh.icon.setVisibility(View.GONE);
				}else{
					Log.i(TAG,"3");
					// Image rows load their picture through the loader, and the image URL is kept
					// in the view's tag.
					convertView.setBackgroundResource(R.drawable.list_selector);
					vh.image.setTag( Options.get(position).get(IMAGE) );
					vh.image.setVisibility(View.VISIBLE);
					vh.icon.setVisibility(View.GONE);
					imageLoader.DisplayImage(image, vh.image);

				}
				// Separators get the header style, text rows without an image get a plain black
				// style, and all other rows get the normal selectable style.
				if(type == "separator"){
					Log.i(TAG,"4");
					convertView.setBackgroundResource(R.drawable.row_header);
					vh.title.setTextSize(12);
					vh.title.setTextColor(Color.LTGRAY);
					vh.title.setTypeface(null, Typeface.BOLD_ITALIC);
					vh.icon.setVisibility(View.GONE);
					vh.rowview.setMinimumHeight(12);
				}else if (type.equals("text")){
					if(image.equalsIgnoreCase("null")){
					Log.i(TAG,"6");
					convertView.setBackgroundColor(Color.BLACK);
					vh.title.setTextSize(17);
					vh.title.setTextColor(Color.LTGRAY);
					vh.image.setVisibility(View.GONE);
					vh.icon.setVisibility(View.GONE);
					vh.rowview.setMinimumHeight(14);
					}
				}else{
					Log.i(TAG,"7");
					vh.title.setTextSize(20);
					convertView.setBackgroundResource(R.drawable.list_selector);
					vh.title.setBackgroundColor(Color.TRANSPARENT);
					vh.title.setTextColor(Color.WHITE);
					vh.title.setTypeface(null, Typeface.NORMAL);
				}

			Log.i(TAG,"8");
			vh.title.setText( Options.get(position).get(STATIONNAME) );

			return convertView;
		}

		/**
		 * Holds the row views; getView stores one per inflated row.
		 */
		class ViewHolder {
			TextView title;
			TextView subtitle;
			ImageView image;
			ImageView icon;
			TextView navigation;
			LinearLayout rowview;
		}
	}
	
	
	//Implement the Search_button onClick
	class searchbutton_clicker implements View.OnClickListener{

		@Override
		public void onClick(View v) {

				// Opens the activity's search through the standard search request.
				onSearchRequested();
				
		}
	}	

}
