/*
 * Plays an internet radio stream by decoding it through native methods and writing the PCM frames
 * into an Android AudioTrack, reporting progress through broadcasts, a home-screen widget and a
 * notification. A start command carrying ACTION_STREAMFFMPEG resets the station fields from its
 * extras and runs OpenStreamTask. That task stops other playback, opens the stream and its audio
 * natively, and builds the AudioTrack. On success it starts StartStreamingTask, whose decode loop
 * runs until mRun is cleared. It also schedules periodic metadata lookups and posts the
 * notification. Station data, run flags and the AudioTrack live in static fields shared by the
 * static helpers, the tasks and other screens.
 */
package com.zendanor.denonclub.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.Denonwidget;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.music.Nowplayingbar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state is static, so static helpers such as handleStop(), resumePlayback() and the setters,
 * and a RadioService built directly with new, all read and change the same values as the running
 * service.
 */
public class RadioService extends Service {

	/**
	 * onStartCommand acts only on ACTION_STREAMFFMPEG. Any other action only clears
	 * isBroadcastReady and returns START_NOT_STICKY.
	 */
	public static final String ACTION_STOP = "com.zendanor.denonclub.radio.action.STOP";
	public static final String ACTION_STREAMFFMPEG = "com.zendanor.denonclub.radio.action.STREAMFFMPEG";
	public static final String ACTION_URL = "com.zendanor.denonclub.radio.action.URL";

	/**
	 * Controls the decode loop. It is cleared by handleStop(), endAudio(), SendErrorStatus(), the
	 * loop's error counters, and OpenStreamTask when an AudioTrack already exists.
	 */
	public static boolean mRun = false;
	static String m_stationToPlay;
	/**
	 * Volatile because the streaming thread writes it while the main-looper status runnable reads
	 * it.
	 */
	private static volatile boolean playing = false;

	static StartStreamingTask streamTask = null;
	static MetadataTask metaTask = null;
	static MyTimerTask timerTask = null;
	static RadioPlayScreenActivity.StationDescriptionTask descripTask = null;
	static RadioPlayScreenActivity.StationParserTask parserTask = null;
	static RadioPlayScreenActivity.GetAGoodURLTask getUrlTask = null;
	static RadioPlayScreenActivity.DoubleCheckGoodURLTask doubleTask = null;
	static RadioPlayScreenActivity.JSONOptionsTask optionsTask = null;
	static RadioTabActivity.JSONParsingTask parsingTask = null;

	boolean metarunning = false;
	private Handler handler = new Handler();
	Handler mHandler;
	Timer timer;
	MetadataTask task;
	String ourFinalURL;
	Context m_context;
	private static NotificationManager notificationManager;
	Nowplayingbar npbar = new Nowplayingbar();
	Bitmap old_cover;
	/**
	 * Counts status ticks, not measured time. It is reset by each start command and incremented
	 * once per roughly 950 ms tick.
	 */
	int m_seconds_elapsed;
	
	/**
	 * Created by OpenStreamTask, played and written by StartStreamingTask, then released and set
	 * to null by endAudio().
	 */
	private static AudioTrack audioTrack = null;
	private static boolean show_progress = false;
	
    static String m_stationNAME = null;
	static String m_stationINFO = null;
	public static String m_stationURL = null;	
	static String m_stationIMAGE = null;
	static String m_stationID = null;
	/**
	 * Station id last sent to the widget. SendRadioPlayStatus compares against it so the widget is
	 * refreshed only when the station changes.
	 */
	static String old_stationid = null;
	static Boolean m_stationISPRESET = false;
	static String m_stationSongArtist = null;
	/**
	 * Previous artist. SetStationSongArtist() flags a metadata change only when the new value
	 * differs from this.
	 */
	static String OLDstationSongArtist = null;	
	static String m_stationSongTitle = null;
	static String OLDstationSongTitle = null;	
	/**
	 * Either "PLAY" or "PAUSE", sent as the play_button extra of each status broadcast.
	 */
	static String set_play_button = null;
	static String m_song_id = null;
	static boolean m_error = false;
	static boolean old_isPlaying = false;	
	
	static boolean prepared = false;

	static RadioService m_media_player = null;
	/**
	 * Cleared by every onStartCommand() and set by StartStreamingTask just before broadcast().
	 */
	static boolean isBroadcastReady = false;
	/**
	 * Each task stores itself here when its background work begins, so stopAllTasks() can reach
	 * it. A task that is still queued is not yet stored.
	 */
	private static AsyncTask<String, Void, Void> currentOpenTask = null;
	private static AsyncTask<URL, Void, Void> currentMetadataTask = null;
	private static AsyncTask<Void, Void, Void> currentStreamingTask = null;
	/**
	 * Set by setUpdateRadioINFO() and cleared once the widget broadcast in SendRadioPlayStatus has
	 * gone out.
	 */
	static Boolean m_metadataChanged = false;

	protected IcyStreamMeta2 streamMeta;
	
    /**
     * Sends a PLAY_STATUS broadcast that carries only songid RADIO and show_progress true, with no
     * station or time fields.
     */
    public static void kick_off_loading_spinner() {
		Intent i = new Intent();
    	Log.e(TAG, "+++++++++++++++++ Sending broadcast");          
        i.setAction(PLAY_STATUS); 
        i.putExtra("songid", "RADIO");
        i.putExtra("show_progress", true);
        DenonMobile.getContext().sendBroadcast(i);
	    }
	
    private boolean     mAudioOpened;
    /**
     * nativeOpenAudio() is given this buffer and the one-element length array. The decode loop
     * then writes mAudioFrameBuffer to the AudioTrack, using element 0 of the length array as the
     * byte count.
     */
    private byte[]      mAudioFrameBuffer   = new byte[AVCODEC_MAX_AUDIO_FRAME_SIZE];
    private int[]       mAudioFrameBufferDataLength = new int[1];
    /**
     * Used as the AudioTrack rate when nativeAudioGetSampleRate() returns 0. A detected rate
     * overwrites it and stays for later streams on the same instance.
     */
    private int			DETECTSAMPLERATE = 44100;
    
	private static final String TAG = "FFMpeg::RadioService";

	/**
	 * These setters store into the static station fields that SendRadioPlayStatus() and the
	 * notification read.
	 */
	public static void SetSTATIONNAME(String newstationname ) {
		if (newstationname != null || newstationname != "") {
		m_stationNAME = newstationname;
			}
	}	
	
	public static void SetSTATIONINFO(String newstationinfo ) {
		if (newstationinfo != null || newstationinfo != "") {
		m_stationINFO = newstationinfo;
			}
	}
	
	public static void SetSTATIONIMAGE(String newstationimage ) {
		if (newstationimage != null || newstationimage != "") {
		m_stationIMAGE = newstationimage;
			}
	}	

    public static void SetSTATIONURL(String newstationurl ) {
		if (newstationurl != null || newstationurl != "") {
		m_stationURL = newstationurl;
			}
	}
    
    /**
     * Replays the last stored station URL. When none is stored nothing happens, not even the
     * spinner broadcast.
     */
    public static void resumePlayback() {
		if(m_stationURL != null) {
			kick_off_loading_spinner();
			// This builds a new RadioService directly rather than going through startService().
			// The instance has no system-attached context, and only its openStream() is used; it
			// stops the music player through the application context.
			RadioService rservice = new RadioService();
			rservice.openStream(m_stationURL);
		}
    }

    public static void SetSTATIONISPRESET(Boolean newstationispreset ) {
		if (newstationispreset != null) {
		m_stationISPRESET = newstationispreset;
			}
	}	
	
	public static void SetSTATIONID(String newstationid ) {
		if (newstationid != null || newstationid != "") {
		m_stationID = newstationid;
			}
	}
	
	/**
	 * The argument must not be null, because equals is called on it. Repeating the same artist, as
	 * each 10 s metadata poll can do, leaves the change flag alone.
	 */
	public static void SetStationSongArtist(String stationSongArtist ) {
		m_stationSongArtist = stationSongArtist;
		if (!m_stationSongArtist.equals(OLDstationSongArtist)) {
			setUpdateRadioINFO();
			Log.i(TAG, "Set from SetStationSongArtist");
			OLDstationSongArtist = m_stationSongArtist;
			}
	}

	/**
	 * Same change detection as the artist setter. Title "B" followed by "B" flags once, while "B"
	 * followed by "C" flags again.
	 */
	public static void SetStationSongTitle(String stationSongTitle ) {
		m_stationSongTitle = stationSongTitle;
		if (!m_stationSongTitle.equals(OLDstationSongTitle)) {
			setUpdateRadioINFO();
			Log.i(TAG, "Set from SetStationSongTitle");
			OLDstationSongTitle = m_stationSongTitle;
			}
	}
	
	public static void setUpdateRadioINFO() {
		m_metadataChanged = true;
	}

	static void changeButtonToPAUSE() {
			set_play_button = "PAUSE";
	}

	static void changeButtonToPLAY() {
			set_play_button = "PLAY";
	}

	static void showprogress() {
		show_progress = true;
	}
	
	static void hideprogress() {
		show_progress = false;
	}
	
	/**
	 * Builds the full PLAY_STATUS broadcast. The track extra is artist + " - " + title when both
	 * are set; for example "A" and "B" give "A - B". Otherwise it falls back to the station info,
	 * and with neither it is left out. The artist extra carries the station name.
	 */
	void SendRadioPlayStatus(int seconds_elapsed)
	{
		Intent i = new Intent();
        i.setAction(PLAY_STATUS); 
        i.putExtra("songid", "RADIO");
        i.putExtra("time", seconds_elapsed);
        i.putExtra("stationname", m_stationNAME);               
        i.putExtra("stationinfo", m_stationINFO);
        i.putExtra("stationurl", m_stationURL);              
        i.putExtra("stationimage", m_stationIMAGE);
        i.putExtra("stationid", m_stationID);
        i.putExtra("artist", m_stationNAME); 
        
		if (m_stationSongArtist != null && m_stationSongTitle != null ) {
			i.putExtra("track", m_stationSongArtist + " - " + m_stationSongTitle);
		} else {
			if(m_stationINFO != null) {			
				i.putExtra("track", m_stationINFO);
			}
		}

       	i.putExtra("prepared", prepared); 
       	i.putExtra("error", m_error); 
       	i.putExtra("play_button", set_play_button);
       	i.putExtra("show_progress", show_progress);
       	DenonMobile.getContext().sendBroadcast(i);
       	       	 
     	// Code to update Nowplayingbar Widget
		if(!TextUtils.equals(m_stationID, old_stationid) || isPlaying() != old_isPlaying || m_metadataChanged){
			Intent wid = new Intent(DenonMobile.getContext(), Denonwidget.class);					
			String p_status = "Stopped";
			if(isPlaying())
				p_status = "Playing";
			
			wid.setAction("ACTION_WIDGET_RECEIVER");
			wid.putExtra("mode", 2);
			wid.putExtra("status", p_status);
			DenonMobile.getContext().sendBroadcast(wid);

			old_stationid = m_stationID;
			old_isPlaying = isPlaying();
			old_cover = npbar.getCover(DenonMobile.getContext());
			m_metadataChanged = false;
		}
	}
	
	static public final String PLAY_STATUS = "com.zendanor.denonclub.radio.spam.PLAY_STATUS";
	
	/**
	 * Cancels, with interruption, the last recorded open, metadata and streaming tasks.
	 * OpenStreamTask looks at isCancelled() after its open attempts, while the decode loop runs on
	 * mRun.
	 */
	public static void stopAllTasks() {
		if(currentOpenTask != null)
			currentOpenTask.cancel(true);
		if(currentMetadataTask != null)
			currentMetadataTask.cancel(true);
		if(currentStreamingTask != null)
			currentStreamingTask.cancel(true);		
	}
	
	private static final int NOTIFICATION_EX = 1;

    /**
     * Chooses the icon by comparing app_name with the audio, travel and club strings, falling back
     * to denon_launch. The fixed id NOTIFICATION_EX means each call replaces the previous
     * notification.
     */
    private void notifyerOn() {
	    // Kept in a static field so the static notifyerOff() can cancel the same notification.
	    notificationManager = (NotificationManager) DenonMobile.getContext().getSystemService
	    	(Context.NOTIFICATION_SERVICE);

	    int icon = R.drawable.denon_launch;
	    if (DenonMobile.getContext().getString(R.string.app_name).equals(DenonMobile.getContext().getString(R.string.audio))) { 
    	    icon = R.drawable.denon_launch;
    	} else if (DenonMobile.getContext().getString(R.string.app_name).equals(DenonMobile.getContext().getString(R.string.travel))) { 
    		icon = R.drawable.denon_launch_travel;
    	} else if (DenonMobile.getContext().getString(R.string.app_name).equals(DenonMobile.getContext().getString(R.string.club))) { 
    		icon = R.drawable.denon_launch_club;
    	}
	    
	    
    	Notification notification = new Notification(
		icon, null,
		System.currentTimeMillis());


    	// the context needed by the Notification
    	Context context = DenonMobile.getContext();
        Log.d(TAG, "Notifyer - RadioisPlaying == true");
    	
    	// the text of the dropdown notification
    	CharSequence contentTitle = "Radio";
    	CharSequence contentText = m_stationNAME;

    	// the intent to be launched if the notification is selected
    	Intent notificationIntent = new Intent(DenonMobile.getContext(), RadioPlayScreenActivity.class);
    	// SINGLE_TOP with CLEAR_TOP brings an existing RadioPlayScreenActivity forward instead of
    	// stacking a new one. The notify extra marks the launch as coming from the notification.
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
		    	    	          Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	notificationIntent.putExtra("notify", true);		
    	
    	PendingIntent contentIntent = 
    	    PendingIntent.getActivity(DenonMobile.getContext(), 0, notificationIntent, 0);

    	// Finally, pass all that to the notification
    	notification.setLatestEventInfo(context,
    	    contentTitle, contentText, contentIntent);

    	// and now put it into action!
    	notificationManager.notify(NOTIFICATION_EX, notification);
    }

    /**
     * The manager is null until notifyerOn() has run. The exception from that case is caught and
     * ignored, so this can be called at any time.
     */
    public static void notifyerOff() {
    	try {
	    	notificationManager.cancel(NOTIFICATION_EX);
	    	}
    	catch(Exception e)
    	{ }
	    }
    
	/**
	 * Broadcasts only the error flag, then clears m_error so the next start begins clean. It also
	 * clears mRun and closes the native source.
	 */
	void SendErrorStatus(boolean error) {
			Intent i = new Intent();
	        i.setAction(PLAY_STATUS); 
	       	i.putExtra("error", error); 
	       	DenonMobile.getContext().sendBroadcast(i);
		m_error = false;
		mRun = false;
       	nativeClose();		
		} 
	
	/**
	 * Station fields are reset before the extras are read, so a missing extra leaves that field
	 * null. m_stationNAME is not reset and keeps the previous name when no stationname extra is
	 * given.
	 */
	@Override
	public int onStartCommand	(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		isBroadcastReady = false;
		
		if (action.equals(ACTION_STREAMFFMPEG)) {	
	
			m_seconds_elapsed = 0;	
			setPlaying(false);
			
			m_song_id = null;
			m_stationURL = null;
			m_stationID = null;
			m_stationINFO = null;			
			m_stationIMAGE = null;			
			
            if (intent.hasExtra("stationurl"))
            	{  
            	m_stationURL = intent.getStringExtra("stationurl");	
            	Nowplayingbar.SetSTATIONURL(m_stationURL);
            	} 
            if (intent.hasExtra("stationname"))
        	{  
            	m_stationNAME = intent.getStringExtra("stationname");	
            	Nowplayingbar.SetSTATIONNAME(m_stationNAME);    
            	Log.i(TAG, "station-NAME: " + m_stationNAME);	            	
        	} 
            if (intent.hasExtra("stationinfo"))
            	{  
            	m_stationINFO = intent.getStringExtra("stationinfo");
            	Nowplayingbar.SetSTATIONINFO(m_stationINFO);
            	Log.i(TAG, "station-INFO: " + m_stationINFO);	            	
        		} 
            if (intent.hasExtra("stationimage"))
            	{  
            	m_stationIMAGE = intent.getStringExtra("stationimage");
            	Nowplayingbar.SetSTATIONIMAGE(m_stationIMAGE);    
            	Log.i(TAG, "station-IMAGE: <url hidden>");	            	            	
            	} 
            if (intent.hasExtra("stationid"))
            	{  
            	m_stationID = intent.getStringExtra("stationid");
            	Nowplayingbar.SetSTATIONID(m_stationID);   
            	Log.i(TAG, "station-ID: " + m_stationID);	            	
            	} 
            if (intent.hasExtra("artist"))
            	{  
            	m_stationSongArtist = intent.getStringExtra("artist");	
            	SetStationSongArtist(m_stationSongArtist); 
            	Log.i(TAG, "station-artist: " + m_stationSongArtist);	            	            	
            	} 
            if (intent.hasExtra("track"))
            	{  
            	m_stationSongTitle = intent.getStringExtra("track");		
            	SetStationSongTitle(m_stationSongTitle); 
            	Log.i(TAG, "station-track: " + m_stationSongTitle);	            	            	
            	} 
            
			// Without a stationurl extra the URL stays null from the reset above, and an error
			// status is sent instead of opening.
			if (m_stationURL != null) {
				openStream(m_stationURL);
			}else {
				m_error = true;
				SendErrorStatus(m_error);
			}				
		}
		
	
		return START_NOT_STICKY;
	}

	public void readHeaders() {
		
	}
	
	public void openStream(String url) {
	    new OpenStreamTask().execute(url);
	}
    
	/**
	 * Uses the application context, so it also works from the directly built instance in
	 * resumePlayback(). It does nothing unless the music service reports playing.
	 */
	private void stopMusicService() {
		if(MusicService.isPlaying()) {
	        try {
	            Intent i = new Intent("com.zendanor.denonclub.music.action.STOP");	            	            
				Log.d(TAG, "STOP - Make sure musicplayer is stopped");				
	            DenonMobile.getContext().startService(i);
	        }catch(Exception e)
	        {
	        	Log.e(TAG, "Error trying to STOP musicplayer");
	        }
		}
	}
	
	/**
	 * Runs only while playing. handleStop() clears mRun, so an earlier decode loop exits after its
	 * current frame.
	 */
	private void stopRadioService() {
		if(isPlaying()) {
	        try {
	        	Log.i(TAG, "Stopping RadioService...");
	        	handleStop();
	        	RadioService.notifyerOff();
	        }catch(Exception e)
	        {
	        	Log.e(TAG, "Error trying to STOP RadioServicePlayer");
	        }
		}
	}
	
	
	@SuppressWarnings("unused")
	public void broadcast() {
		// This is called from StartStreamingTask once it has set both flags, so the waits below
		// end at once and no thread is held. If mAudioOpened is false, no status events are
		// queued at all.
		Log.i(TAG, "We are in broadcast");		
    	if (mAudioOpened)
    	{
    		Log.i(TAG, "mAudioOpened = " + mAudioOpened);
    		while (!mRun) {
        		Log.i(TAG, "SLEEPING -- mRun = " + mRun);    
        		SystemClock.sleep(1000);            	
        	}
    		while (!prepared) {
        		Log.i(TAG, "SLEEPING -- prepared = " + prepared);    
        		SystemClock.sleep(1000);            	
        	}
        		
        	if (mRun  && prepared){
	    		    		
		    	set_play_button = "PAUSE";	    	    
	    	    Log.i(TAG, "mRun & prepared: " + mRun + " - " + prepared);
	    	    Log.i(TAG, "X");
	    	    	        	        	        	       
	    	    // Each tick reposts the same runnable. One call here starts a chain that lasts
	    	    // until isPlaying() turns false.
	    	    RadioPlayStatusRunnable r_play_runnable = new RadioPlayStatusRunnable();	    	                     
	    	    r_play_runnable.QueueNextStatusEvent();
	    	    }
	    	       	       
    	}
       	
	}
	
    /**
     * Performs one lookup per execution. running is checked only once on entry, so stop() affects
     * a task only if it is called before doInBackground starts.
     */
    protected class MetadataTask extends AsyncTask<URL, Void, Void> 
	{
		private boolean running = true;

		@Override
		protected Void doInBackground(URL... urls)
		{			
	        currentMetadataTask = this;

	        if(running)
	        {
				// A new IcyStreamMeta2 is built for every lookup, so no metadata state carries
				// over between polls.
				streamMeta = new IcyStreamMeta2(urls[0]);		
				String ARTIST = null;
				String TITLE = null;
				try {
					streamMeta.refreshMeta();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					ARTIST=streamMeta.getArtist();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					TITLE=streamMeta.getTitle();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed or empty lookup leaves the previous artist and title unchanged. They
				// are handed on to the now-playing state, which the screens show.
				if (ARTIST != null) {
					SetStationSongArtist(ARTIST);
					Nowplayingbar.SetARTIST(ARTIST);
				}
				if (TITLE != null) {
					SetStationSongTitle(TITLE);
					Nowplayingbar.SetTRACK(TITLE);
				}				
	        }
	        return null;		
		}
		
		public void stop()
		{
			running = false;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.i(TAG, "Metadata lookup Sleeping");
		}
		
	}

	/**
	 * Each call starts a new MetadataTask and keeps it in task, so the streaming task's teardown
	 * can stop the most recent one.
	 */
	public void grabMetadata(String stationurl) {
		metarunning = true;
		URL myURL = null;
		try {
			myURL = new URL (stationurl);
		} catch (MalformedURLException e) { e.printStackTrace(); }
		task = new MetadataTask();
		task.execute(myURL);
	}   
	
    /**
     * Timer callbacks run on the Timer's own thread. Posting to handler, which was created with
     * the service, moves grabMetadata() and its AsyncTask start onto that handler's looper.
     */
    public class MyTimerTask extends TimerTask {
    	
        public void run() {        	
        	handler.post(runnable); 
            }    	

        private Runnable runnable = new Runnable() {
            public void run() {   
            	grabMetadata(m_stationURL);			
            }
    };
     
    };
    
	public void startStreaming() {
		new StartStreamingTask().execute();
	}
	
	
	/**
	 * Created when the instance is constructed, through the application context. Each stream
	 * acquires the lock once at the start of the decode task and releases it once after the loop.
	 */
	WifiManager wifimanager = (WifiManager) DenonMobile.getContext()
			.getSystemService(Service.WIFI_SERVICE);
	WifiManager.WifiLock lock = wifimanager.createWifiLock("radio_lock");
	
	public class StartStreamingTask extends AsyncTask<Void, Void, Void>
	{
	
		@Override
		protected void onPreExecute()
		{
		}
				
		@Override
		protected Void doInBackground(Void... params)			
		{		
	        currentStreamingTask = this; 			        
		 	// Raises this thread's priority so decoding keeps pace with AudioTrack playback.
		 	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);			
			Log.i(TAG, "Entering RUN STATE for Radio Streaming...");
			try {
				Log.i(TAG, "Acquiring WIFI lock...");				
				lock.acquire();
				Log.i(TAG, "Acquiring WIFI lock = DONE.");								
				}
			catch (Exception e) {} 
			
			Nowplayingbar.SetDefaultIDs();
			
	        // Clearing both makes status broadcasts fall back to the station info until a metadata
	        // lookup sets artist and title again.
	        m_stationSongArtist = null;
	        m_stationSongTitle = null;			
			
			// Both flags are set here, before broadcast() below, so its waiting loops end at once.
			// isBroadcastReady is reset to false by every onStartCommand().
			mRun = true;
	    	prepared = true;
	    	  	            	    	   
	    	isBroadcastReady = true;
	    	broadcast();
    	           	
        	int errorCount = 0;
        	int readerror = 0;
       	
            // audioTrack is null when OpenStreamTask could not open audio. The error path clears
            // mRun, so the loop below is skipped and teardown runs.
            if(audioTrack!=null) {
            	audioTrack.play();
            } else {
              	mRun = false;            	  
              	m_error = true;		
              	SendErrorStatus(m_error);
            }

        	// Each pass decodes one frame. A result of 1 is written out, -1 counts as a read
        	// error, and other values simply loop again. Neither counter is reset during a stream,
        	// so 35 short writes in total, not in a row, end playback. Read errors end it after
        	// 5000, following a 5 s sleep.
        	while (mRun)
            {
            	setPlaying(true);
                int     dataSize    = 0;
                        dataSize    = nativeDecodeFrameFromFile();

                if      (dataSize == 1)
                {
                    assert mAudioFrameBufferDataLength[0] > 0;
                	assert mAudioFrameBufferDataLength[0] < AVCODEC_MAX_AUDIO_FRAME_SIZE;

                    if      (audioTrack.write(mAudioFrameBuffer, 0, mAudioFrameBufferDataLength[0]) !=  mAudioFrameBufferDataLength[0])
                    {
                    	Log.e(TAG, "audioTrack.write(): some data not written");

                        if (++errorCount >= 35) {
                        	Log.e(TAG, "Too many write errors, exiting...");
                        	mRun = false;
                        	m_error = true;	
                            SendErrorStatus(m_error);
                        }
                    }
                }
                else if (dataSize == -1)
                {
            		Log.e(TAG, "============= ROBIN TEST ERROR DETECTED! =============");
                    if (++readerror >= 5000) {
                    	SystemClock.sleep(5000);                    	
                    	Log.e(TAG, "Too many read errors, exiting...");
                    	mRun = false;
                        m_error = true;	
                        SendErrorStatus(m_error);
                    }
                }
            }

            // Teardown order: stop metadata polling, release the Wi-Fi lock and notification, mark
            // playback stopped so the status chain sends -1, close the native decoder and audio,
            // then release the AudioTrack.
            if (timer!=null) {
            	timer.cancel();
            	Log.i(TAG, "METADATA lookup stopped.");
            }

            if (task!=null) {
            	task.stop();
            	task = null;
            }

            if (lock!=null) {
            	Log.i(TAG, "Releasing WIFI lock...");	            		            	
            	lock.release();
            	Log.i(TAG, "Releasing WIFI lock = DONE.");            	
            }
            
            notifyerOff();            
            
            setPlaying(false);
            nativeClose();
            nativeCloseAudio();			        	
            endAudio();
        	
	    	Log.i(TAG, "leaving run()");	
	    	metarunning = false;

	    	Nowplayingbar.SetSECONDLINETOLOGAN();
	    		    		    		
			return null;
		}
		
		/**
		 * Timer.cancel() has no further effect once the timer is cancelled. This repeat runs on
		 * the main thread after the background work has finished.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			Log.i(TAG, "In postexecute - Radio Streaming has stopped.");
            if (timer!=null) {
            	timer.cancel();
            	Log.i(TAG, "METADATA lookup stopped.");
            }
	    }
	}
	
	/**
	 * Static so it can be called without a service instance. Clearing mRun and prepared ends the
	 * decode loop after its current frame. The 250 ms sleep blocks whichever thread calls it; from
	 * stopRadioService() that is the main thread.
	 */
	static public void handleStop() {
		mRun = false;
		prepared = false;
		notifyerOff();
		Log.i(TAG, "handleStop called");
		Nowplayingbar.SetTRACK("");
		
		SystemClock.sleep(250);
		set_play_button = "PLAY";	
		hideprogress();
	}	
	
	/**
	 * Runs on the main looper. While playing, each tick sends the incremented counter, so after 10
	 * ticks the time extra is 10 although about 9.5 s have passed. Once playing is false it sends
	 * -1 once and stops reposting.
	 */
	class RadioPlayStatusRunnable implements Runnable {

        @Override
        public void run()
        {
	        if(isPlaying())
	        {
	        	SendRadioPlayStatus(++m_seconds_elapsed);
	            QueueNextStatusEvent();
	        } else {
	        	SendRadioPlayStatus(-1);	        	
	        	}
        	}
        
        public void QueueNextStatusEvent()
	    {         	
	    	// Binding to the main looper lets a chain started from the streaming thread run its
	    	// ticks on the main thread.
	    	Handler mHandler = new Handler(Looper.getMainLooper());
		    mHandler.postDelayed(this, 950);
		    }
	    }
        
    /**
     * Returning null means clients cannot bind. The service is used only through start commands.
     */
    @Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "Entering BIND...");

		return null;
	}


    /**
     * onPreExecute runs on the main thread and stops the music player and any current radio
     * playback before the stream is opened in the background.
     */
    public class OpenStreamTask extends AsyncTask<String, Void, Void> {

    	@Override
    	protected void onPreExecute() {
    		stopMusicService();
    		stopRadioService();	
    		Log.i(TAG, "All musicservices stopped for RadioService.");	
    		}

    	@Override
    	protected Void doInBackground(String... urls) {
		        currentOpenTask = this; 	
		        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    		
		        // An existing AudioTrack means an earlier stream may still be looping, so mRun is
		        // cleared to let that loop end.
		        if (audioTrack!=null) {
		    		mRun = false; // Kick start with a clean slate
		        }
		        
                try
                {
                	Log.i(TAG,"1");
                	int returnval = 99;
                	// up to three attempts; give up with an error after the last one
                   	for(int retry = 0; retry < 3 && returnval !=0; ++retry)
                	{
                       	returnval = nativeOpenFromFile(urls[0]);                    	
                   		// Non-zero results count as failures. Only a failure at retry 2, the third
                   		// try, closes the source and sets the error. Exceptions skip to the catch
                   		// below.
                   		if(returnval !=0 && retry >= 2)
                   		{
                            nativeClose();
                    		Log.i(TAG,"nativeOpen() failed, throwing RuntimeException");	
                    		Log.i(TAG,"NEED TO GO TO AN ERROR SCREEN.");	                   			
                   			m_error = true;
                   	        return null;
                   		}
                   	}
                }
                catch (Exception e)
                {
                	Log.e(TAG,"ERROR opening connection in FFMPEG, sending error status 'true'");
                    m_error = true;
                }		 	
		        
		     // A cancelled open closes the native source and audio without building an AudioTrack,
		     // and m_error stays unchanged.
		     if      (isCancelled()) {
		            nativeClose();
		            nativeCloseAudio();
		        } else if (!m_error) {
		        	Log.i(TAG,"2");            
		        	// The audio side counts as open only when nativeOpenAudio() returns 0.
		        	mAudioOpened 	= nativeOpenAudio(mAudioFrameBuffer, mAudioFrameBufferDataLength) == 0;
	                Log.i(TAG, "mAudioOpened = " + mAudioOpened);		        	
		            if      (!mAudioOpened) {
		                nativeCloseAudio();
		            } else {
		            	int AUDRET = nativeAudioGetSampleRate();
		            	if (AUDRET != 0) {
		            		DETECTSAMPLERATE = AUDRET;
		            		Log.i(TAG, "detected sample rate = " + 	DETECTSAMPLERATE); 		            		
		            	} 
		            	// Rates above 48000 are refused, so 96000 sets the error here. The native
		            	// source is then closed by SendErrorStatus() in onPostExecute.
		            	if (DETECTSAMPLERATE > 48000) {
		            		Log.e(TAG,"SAMPLERATE IS INVALID - Over 48000...");
		            		Log.e(TAG,"NEED TO GO TO AN ERROR SCREEN.");	                   			
		                   	m_error = true;
		                   	return null;			            		
		                   	}		            	
		            	
		            	
		                 int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		                 int channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
		                 // A channel count of 1 selects mono. Any other count, including 0 or 6,
		                 // selects stereo.
		                 int NBC = nativeAudioGetChannels();
		                 if (NBC == 1) {
		                 	channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;					                 	
		                 } else {
		                 	channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;	
		             		}
	
		                // The buffer size is 200000 bytes. At 44100 Hz stereo 16-bit, 44100 × 2 ×
		                // 2 = 176400 bytes per second, so it holds about 1.13 s of audio.
		                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
												DETECTSAMPLERATE,
		                                        channelConfiguration, audioFormat,
		                                        AVCODEC_MAX_AUDIO_FRAME_SIZE,
		                                        AudioTrack.MODE_STREAM);	
	                }
		        }
		    
				return null;
    		}

    	@Override
    	protected void onPostExecute(Void result) {
    		
    		Log.i(TAG, "In postexecute");     		
			// SendErrorStatus() also clears m_error, so the error does not carry into the next
			// start.
			if (m_error) {
				SendErrorStatus(m_error);
			}
			else {
				// The streaming task calls broadcast() once it has set mRun and prepared.
				startStreaming();
				
			    // When the setting is "3" no timer is started. Otherwise the first lookup runs
			    // after 3 s and then every 10 s until the timer is cancelled.
			    if(!RadioPrefsActivity.getRadioInfoSetting().equalsIgnoreCase("3"))
			    {
			    	Log.i(TAG, "Started metadata lookup. Value is: " + RadioPrefsActivity.getRadioInfoSetting());
		            timer = new Timer();                      
		            timer.schedule(new MyTimerTask(), 3000, 10 * 1000);  
			    }
		    	notifyerOn();
			}
		}
    	}

	/**
	 * No handle is passed, so these act on decoder state held natively between calls. The order
	 * used here is open the source, open audio, decode repeatedly, then close.
	 */
	private native int nativeOpenFromFile(String url);
	private native int nativeDecodeFrameFromFile();
	private native void nativeClose();
	private native void nativeCloseAudio();
	private native void nativeCloseVideo();
	private native int nativeOpenAudio(byte[] audioFrameBuffer, int[] mAudioFrameBufferDataLength);
	private native int nativeAudioGetSampleRate();
	private native int nativeAudioGetChannels();
	private native int nativeOpenVideo(Object surface);
	private native int nativeUpdateBitmap();
	
	/**
	 * An instance method, but it writes the static flag that the static isPlaying() reads.
	 */
	public void setPlaying(boolean pplaying) {playing = pplaying;}
	static public boolean isPlaying() { return playing;}
	/**
	 * flush() drops buffered audio before stop() and release(). Setting the field to null makes
	 * the next open build a new track. If any call throws, the error is logged and the field stays
	 * set, but mRun is cleared either way.
	 */
	public static void endAudio()
	{
		if (audioTrack != null){			
			try	{
				audioTrack.pause();
				audioTrack.flush();
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;			
				} 
			catch (Exception e) {
				Log.e(TAG, "problem trying to stop audiotrack for radio");
			}
		}
		mRun = false;
	}
	
	
    private static final int AVCODEC_MAX_AUDIO_FRAME_SIZE = 200000;
    private static final int AUDIO_DATA_ID = 1;
    private static final int VIDEO_DATA_ID = 2;

}
