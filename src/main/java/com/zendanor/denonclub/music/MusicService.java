/*
 * Plays local media-store tracks and internet radio streams through one static MediaPlayer, which
 * other classes reach through static accessors. onStartCommand dispatches on the intent action.
 * PLAY resolves a track and prepares it synchronously in handlePlay. STREAM prepares a URL
 * asynchronously in prepareThenPlay, and onPrepared and onBufferingUpdate then start playback.
 * While playing, status runnables re-post themselves about every 950 ms and broadcast PLAY_STATUS
 * intents until playback ends. Static flags (RadioisPlaying, RadioWasPlaying) and the p_status
 * string carry state between calls and to other classes, and a status-bar notification mirrors it.
 * A second group of methods downloads playlists or media into the cache directory in chunks and
 * swaps in a new MediaPlayer over the growing buffered copies.
 */
package com.zendanor.denonclub.music;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.M3uParser;
import com.zendanor.denonclub.radio.PlaylistParser;
import com.zendanor.denonclub.radio.PlsParser;
import com.zendanor.denonclub.radio.RadioService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * The listener interfaces serve the STREAM path, where prepareThenPlay registers this object.
 * handlePlay registers this object only for completion and error, and installs its own anonymous
 * prepared and buffering listeners.
 */
public class MusicService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener 
{
    
    private boolean isPrepared = false;
    
    /**
     * Reset to 0 on each play or stream and incremented once per status tick, which comes every
     * 950 ms. It counts ticks rather than measuring time: after 10 ticks it reads 10 while about
     * 9.5 s have passed.
     */
    int m_seconds_elapsed;
    /**
     * Assigned in initializeMediaPlayer, so it stays null until a play, stream or stop path has
     * run once.
     */
    public static MusicService m_instance = null;
    
    /**
     * One player shared by every path. startMediaPlayer and transferBufferToMediaPlayer replace
     * it, and releasePlayer and ACTION_RELEASE set it to null, so callers must allow for null.
     */
    static MediaPlayer m_media_player = null;
    /**
     * In this code it only takes the values "Stopped", "Playing" and "Paused". MusicPlaying,
     * handlePlayPause and SendPlayStatus compare it with equals.
     */
    static String p_status = "Stopped";
    /**
     * Set by SendErrorStatus after a player error, then read and cleared in onCompletion. This
     * keeps the completion that follows an error from advancing to the next track.
     */
    public static boolean RadioWasPlaying = false;
    
    private static final String TAG = "::MusicService::";
    
    public final static String ACTION_STREAM = "com.zendanor.denonclub.radio.action.STREAM";
    
    public final static String ACTION_PLAY = "com.zendanor.denonclub.music.action.PLAY";
    public final static String ACTION_STOP = "com.zendanor.denonclub.music.action.STOP";
    public final static String ACTION_RELEASE = "com.zendanor.denonclub.music.action.RELEASE";
    public final static String ACTION_TOGGLE_EQUALIZER = "com.zendanor.denonclub.music.action.TOGGLE_EQUALIZER";
    public final static String ACTION_SEEK = "com.zendanor.denonclub.music.action.SEEK";
    public final static String ACTION_PLAYPAUSE = "com.zendanor.denonclub.music.action.PLAYPAUSE";
    public final static String ACTION_PAUSE = "com.zendanor.denonclub.music.action.PAUSE";
    public final static String ACTION_UNPAUSE = "com.zendanor.denonclub.music.action.UNPAUSE";
    public final static String ACTION_NEXT = "com.zendanor.denonclub.music.action.NEXT";
    
    /**
     * Shared by four broadcasts: the full track status, the radio status, the prepared-only status
     * and the error-only status. A receiver therefore sees different sets of extras under the same
     * action.
     */
    public final static String PLAY_STATUS = "com.zendanor.denonclub.music.spam.PLAY_STATUS";
    public final static String STREAM_STATUS = "com.zendanor.denonclub.radio.spam.STREAM_STATUS";
    
    public final static String SERVICE_UPDATE_NAME = "com.zendanor.denonclub.musicUPDATE";
    
    public final static String EXTRA_IS_PLAYING = "com.zendanor.denonclub.musicIS_PLAYING";
    public final static String EXTRA_TITLE = "com.zendanor.denonclub.musicTITLE";
    public final static String EXTRA_ID = "com.zendanor.denonclub.musicID";
    public final static String EXTRA_DOWNLOADED = "com.zendanor.denonclub.musicDOWNLOADED";
    public final static String EXTRA_DURATION = "com.zendanor.denonclub.musicDURATION";
    public final static String EXTRA_POSITION = "com.zendanor.denonclub.musicPOSITION";
    public final static String EXTRA_IS_PREPARED = "com.zendanor.denonclub.musicIS_PREPARED";
    public final static String EXTRA_SEEK_TO = "com.zendanor.denonclub.musicSEEK_TO";
    
    private static final String SERVICE_PREFIX = "com.zendanor.denonclub.music";
    
    /**
     * May return null after a release, or before any player has been created.
     */
    public static MediaPlayer getMediaPlayer(){
    	return m_media_player;
    }
    
    /**
     * Reflects the state the service has recorded, not the player. Unlike isPlaying(), it stays
     * true while a prepare is pending, as long as p_status is "Playing".
     */
    public static Boolean MusicPlaying()
    {
    	return p_status.equals("Playing")? true:false;
    }
    
    /**
     * Null until initializeMediaPlayer has run in some instance.
     */
    public static MusicService getExistingInstance()
    {
    	return m_instance;
    }
    
    /**
     * The same id is used by notify and cancel, so each new notification replaces the previous
     * one.
     */
    private static final int NOTIFICATION_EX = 1;
    /**
     * Static, and assigned only in notifyerOn. A notifyerOff call before any notifyerOn finds it
     * null, and that exception is swallowed.
     */
    private static NotificationManager notificationManager;
    private void notifyerOn() 
    {
		// get a reference to the system's notification manager
		notificationManager = (NotificationManager) DenonMobile.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
		// set the icon that will appear in the status bar
		int icon = R.drawable.denon_launch;
		// Picks the status-bar icon by comparing the app_name string with three string resources.
		// When none match, the default set just above stays.
		if(this.getString(R.string.app_name).equals(getString(R.string.audio))){
			icon = R.drawable.denon_launch;
		}else if(this.getString(R.string.app_name).equals(getString(R.string.travel))){
			icon = R.drawable.denon_launch_travel;
		}else if(this.getString(R.string.app_name).equals(getString(R.string.club))){
			icon =  R.drawable.denon_launch_club;
		}
		// The null ticker text means no scrolling text appears when the notification is posted.
		Notification notification = new Notification(icon, null, System.currentTimeMillis());
		
		// put together the expanded notification elements:
		// - the context
		Context context = getApplicationContext();
		
		// - the expanded message title
		CharSequence contentTitle = "";
		
		// - the expanded message text
		CharSequence contentText = "";
		
		
		// let's see if what I am playing is a radio station or a song...
		if (!RadioisPlaying)
		{
			// Values loaded by setartisttrack. On the selectTrack fallback path they keep whatever
			// the previous track left.
			contentTitle = artist;
			contentText = track;
		}
		
		
		// if it is a radio station  
		if (RadioisPlaying)
		{
			// Streams show a fixed title, with the station name taken from the STREAM intent's
			// "artist" extra.
			contentTitle = "Radio";
			contentText = m_stationname;
		}
		
		// create the PendingInent that will fire upon notification selection
		Intent notificationIntent = new Intent(DenonMobile.getContext(), PlayScreenActivity.class);
		
		// CLEAR_TOP with SINGLE_TOP brings an existing PlayScreenActivity to the front instead of
		// stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
		        Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		
		notificationIntent.putExtra("notify", true);
		// Request code 0 and no flags: every call builds an intent that matches the same
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(DenonMobile.getContext(), 0, notificationIntent, 0);
		
		// put it all together
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
		// OK, now we have completed the notification
		// and it's time to trigger the hardware!
		
		notificationManager.notify(NOTIFICATION_EX,notification);
    }
    
    /**
     * Static, so other classes can remove the notification. Any exception, including a null
     * manager, is ignored.
     */
    public static void notifyerOff() 
    {
    	try {
    		notificationManager.cancel(NOTIFICATION_EX);
    	}
    	catch(Exception e){}
    }
    
    /**
     * Asks the player itself, so it turns false as soon as playback ends, pauses or stops.
     */
    public static boolean isPlaying(){
    	// protection added from crash if music player is null
    	if (m_media_player != null)
    	{
    		return m_media_player.isPlaying();
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Integer division gives whole seconds, so 61999 ms gives 61. It requires a non-null player.
     */
    public static int getTime() 
    {
               return m_media_player.getCurrentPosition() / 1000;
    }
    
    public static String getPStatus() 
    {
               return p_status;
    }
    
    /**
     * The "RADIO" song id marks a radio status. The station name travels in "artist" and the
     * station info in "track", so receivers can reuse the song fields. A value of -1 means the
     * stream has stopped.
     */
    void SendRadioPlayStatus(int seconds_elapsed) {
    	Intent i;
		i = new Intent();
		i.setAction(PLAY_STATUS);
		i.putExtra("songid", "RADIO");
		i.putExtra("time",seconds_elapsed);
		i.putExtra("artist",m_stationname);
		i.putExtra("stationid",m_stationID);
		i.putExtra("stationimage",m_stationImage);
		i.putExtra("track",m_stationInfo);
		i.putExtra("error",m_error);
		i.putExtra("prepared",prepared);
		sendBroadcast(i);	
	}
    
    
    void SendPlayStatus(int seconds_elapsed) {
		
		Intent i;
		i = new Intent();
		i.setAction(PLAY_STATUS);
		// The position is read straight from the player, so m_media_player must be non-null here.
		// The seconds_elapsed argument is not put in the intent. A stopped player's status goes
		// out with time -1, which the now-playing bar takes as no update.
		int time = m_media_player.getCurrentPosition();
		i.putExtra("status",p_status);
		i.putExtra("time",p_status.equals("Stopped") ? -1 : time / 1000);
		i.putExtra("songid",m_song_id);
		i.putExtra("artist",artist);
		i.putExtra("album",album);
		i.putExtra("track",track);
		// The duration is the media-store value in milliseconds, while "time" above is in seconds.
		i.putExtra("duration", duration);	
		i.putExtra("prepared",prepared);
		i.putExtra("error",m_error);
		sendBroadcast(i);	
		
		// update the now playing bar and the widget only when song or status changed
        if (m_song_id != old_songid || p_status.equals(old_p_status) != true){
    		// A stop leaves the bar as it is (empty after Clear).
    		if (!p_status.equals("Stopped")) {
    		Nowplayingbar.SetTRACK(track);
    		Nowplayingbar.SetARTIST(artist);
    		}
            Intent wid = new Intent(getApplicationContext(), com.zendanor.denonclub.Denonwidget.class);
            wid.setAction("ACTION_WIDGET_RECEIVER");
            wid.putExtra("mode",1);
            wid.putExtra("albumid", album_id);
            wid.putExtra("status", p_status);
    		sendBroadcast(wid);
            // Storing these makes later ticks with the same song and status skip the bar and
            // widget update. For example, a run of "Playing" ticks updates the widget once, and a
            // pause updates it again.
            old_songid = m_song_id;
            old_p_status = p_status;
            
        }
			
	}

	
	/**
	 * Besides broadcasting the flag under its own key, it marks the radio as playing.
	 */
	void SendPreparedStatus() {
		
		Intent i;
		i = new Intent();
		i.setAction(PLAY_STATUS);
		i.putExtra("++prepared", prepared);
		sendBroadcast(i);	
		RadioisPlaying = true;
	}
	
	/**
	 * Called from onError with true. It sets RadioWasPlaying before the completion callback that
	 * follows an error, clears RadioisPlaying, and resets m_error after the broadcast so the next
	 * status carries false.
	 */
	void SendErrorStatus(boolean error) {
			
		RadioWasPlaying = true;
		RadioisPlaying = false;
		Intent i;
		i = new Intent();
		i.setAction(PLAY_STATUS);
		i.putExtra("error", error);
		sendBroadcast(i);	
		m_error = false;
	}
    
    /**
     * Fills artist, album, title, duration (ms) and album id for m_song_id from the external audio
     * table.
     */
    void setartisttrack()
    {
	   String[] mediastore_columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION };
  	     ContentResolver content_resolver = getContentResolver();
  	     // Looks up one row by _ID. A missing or unknown id finds no row, and the song details are
  	     // left as they are.
  	     Cursor music_cursor = content_resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediastore_columns, MediaStore.Audio.Media._ID + " = ?", new String[] { String.valueOf(m_song_id) }, null);
  	     
  		 // All five columns are in the projection above, so these lookups resolve instead of
  		 // throwing.
  		 int artist_id_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
  		 int album_id_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
  		 int track_id_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
  		 int duration_id_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
  		 int cover_album_id_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
  		 
  		 // An empty cursor makes this return false. The cursor is closed before the early return
  		 // so it is not left open.
  		 if (!music_cursor.moveToPosition(0)) {  // ... to first file
  			 music_cursor.close();
  			 return;
  		 }
  	     artist = music_cursor.getString(artist_id_column);
  	     album = music_cursor.getString(album_id_column);
  	     track = music_cursor.getString(track_id_column);
  	     duration = music_cursor.getInt(duration_id_column);
  	     album_id = music_cursor.getInt(cover_album_id_column);
  		 music_cursor.close();
    }
    
	/**
	 * Fallback when no file is given: it takes the first row of all external audio, with no filter
	 * or sort order, so "first" is whatever order the provider returns. Only the path and id are
	 * read. If the store is empty, m_filename stays null and m_song_id keeps its value.
	 */
	void selectTrack()
	{
		
		   String[] mediastore_columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE };
     	   ContentResolver content_resolver = getContentResolver();
     	   Cursor music_cursor = content_resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediastore_columns, null, null, null);
     	   
     		int music_list_count = music_cursor.getCount();
     		
     		 if(music_list_count>0)
             {
     		 
     	   int music_data_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
     	   
     	   // The count check above guarantees that row 0 exists, so the result is not tested.
     	   music_cursor.moveToPosition(0);  // ... to first file
     	    
     	   int song_id_column = music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
     	   
     	   m_filename = music_cursor.getString(music_data_column);  // file name and path of first music file in list
     		
     	   	m_song_id = music_cursor.getString(song_id_column);
     		 }
     	   
     	   	music_cursor.close();	
		
	}
	
	
	/**
	 * Resets the player, resolves the track, registers listeners, then prepares synchronously.
	 * Status ticks and the notification start only when preparation succeeded and a song id is
	 * known, so a file played without "songid" plays silently as far as status goes.
	 */
	void handlePlay() 
	{
	    m_error = false;
		m_seconds_elapsed = 0;
		initializeMediaPlayer();
		// Set after the reset, so the buffering listener cannot start playback until the prepared
		// listener has moved the state to PREPARED.
		m_mediaplayer_state = MediaplayerState.UNKNOWN;
		
		 boolean playing = false;
		 
		 //TODO: check if Service error
		 
		 // no file given: fall back to the first track of the media store
		 if (m_filename == null)
		 {
			 selectTrack();
		 }
		 else
		 {
			 setartisttrack();
		 }
		 	    
	        m_media_player.setOnCompletionListener(this);
            m_media_player.setOnErrorListener(this); // if error has occurred
			
            // This listener leaves the state at PREPARED after starting. That lets the buffering
            // listener below call start again if the player is found not playing later.
            m_media_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // when prepared, begin
                @Override
                public void onPrepared(MediaPlayer mp) {
                
                	m_mediaplayer_state = MediaplayerState.PREPARED;
                	m_media_player.start();
                	
                	}
                });

            // start playback once enough has been buffered
            m_media_player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                	// TODO: set Spinning circle instead of text to Toast.makeText
                	if( !(m_mediaplayer_state == MediaplayerState.COMPLETED) && !(m_mediaplayer_state == MediaplayerState.PAUSED)){ 
                		if(!m_media_player.isPlaying() && percent > 80 )
                		{
                			if (m_mediaplayer_state == MediaplayerState.PREPARED)
                			{	
                				m_media_player.start();
                				m_mediaplayer_state = MediaplayerState.PLAYING;
                				
                			}
                		}
                	}
                }
            	}
            );

            
	     try {
             m_media_player.setDataSource(m_filename); // will prepare .setOnPreparedListener
             m_media_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
             // prepare() blocks the calling thread until the source is ready. Any exception from
             // the three calls leaves playing false, so no status or notification follows.
             m_media_player.prepare();
             playing = true;
         	
         } catch (Exception e) {
               // On failure p_status stays "Stopped", as handleStop set it before this call.
               Toast.makeText(this, "media player exception - " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
         }
	     

         if (playing) {
               if (m_song_id != null) {
                     p_status = "Playing";
                     // Each runnable remembers the id it was started for. It compares with ==, so
                     // a later PLAY that stores another string object ends the older runnable's
                     // chain after one final status.
                     PlayStatusRunnable play_runnable = new PlayStatusRunnable();
                     play_runnable.m_status_song_id = m_song_id;
                     play_runnable.QueueNextStatusEvent();
                     notifyerOn();
               }
         }
	}

	/**
	 * Marks the state Stopped, stops the player and removes the notification, then resets the
	 * player or creates a new one. This leaves an idle player ready for the next setDataSource.
	 */
	public void handleStop() {
		p_status = "Stopped";
		if (m_media_player != null) {
				m_media_player.stop();
				notifyerOff();
		}
		
		// Also creates a player after a release left it null.
		initializeMediaPlayer();
	}
	
	/**
	 * The seek position is in milliseconds, and ACTION_SEEK defaults it to 0, the start.
	 * Exceptions, including one from a null player, are ignored.
	 */
	void handleSeek(int seek) {
		try {
			m_media_player.seekTo(seek);
		} catch (Exception e) {

		}

	}
	
	/**
	 * Any status other than Paused or Playing (in practice "Stopped") hands off to
	 * PlaylistManagement to start a track.
	 */
	public void handlePlayPause() {

		if (p_status.equals("Paused")) {
			handleunPause();
		}
		else if (p_status.equals("Playing")){
			handlePause();
		}
		else {
		    PlaylistManagement.playTrack(this.getApplication());
		}
	}	
	
	/**
	 * The status becomes Paused even when no player exists. The notification is removed while
	 * paused.
	 */
	public void handlePause() {
		p_status = "Paused";
		if (m_media_player != null) {
			m_media_player.pause();
			notifyerOff();
		}
	}		
	
	/**
	 * Unlike handlePause it does not check for null, so it needs an existing player.
	 * m_seconds_elapsed is not reset, so the tick count continues from where it stopped.
	 */
	public void handleunPause() {
		
		p_status = "Playing";
		m_media_player.start();
		PlayStatusRunnable play_runnable = new PlayStatusRunnable();
        play_runnable.m_status_song_id = m_song_id;
        play_runnable.QueueNextStatusEvent();
        notifyerOn();
	}	
	

	
	/**
	 * Stays null until initializeEqualizer runs. Until then, toggling does nothing and the band
	 * getters return their defaults.
	 */
	Equalizer m_equalizer = null;
	short m_current_equalizer_preset = 0;
	short m_number_of_equalizer_presets = 0;
	short m_number_of_bands = 0;

	/**
	 * Advances to the next preset and wraps to 0 at the preset count: with 5 presets, 4 goes to 0.
	 * It shows the preset name before applying it, and shows a toast if applying fails.
	 */
	void handleToggleEqualizer() {
		if (m_equalizer != null) {
			m_current_equalizer_preset++;
			if (m_current_equalizer_preset >= m_number_of_equalizer_presets) {
				m_current_equalizer_preset = 0;
			}
			String current_preset = m_equalizer.getPresetName(m_current_equalizer_preset);
			Toast toast = Toast.makeText(getApplicationContext(), current_preset, Toast.LENGTH_SHORT);
			toast.show();

			try {
				m_equalizer.setEnabled(true);
				m_equalizer.usePreset(m_current_equalizer_preset);
			} catch (Exception e) {
				Toast toast2 = Toast.makeText(getApplicationContext(), "Preset failed!", Toast.LENGTH_SHORT);
				toast2.show();
			}
		}
	}

	void initializeEqualizer() {
		// Priority 0 on the current player's audio session. A player created later has its own
		// session, which this equalizer is not bound to.
		m_equalizer = new Equalizer(0, m_media_player.getAudioSessionId());
		short number_of_bands = m_equalizer.getNumberOfBands();
		Toast test = Toast.makeText(getApplicationContext(), Integer.toString(number_of_bands), Toast.LENGTH_SHORT);
		m_number_of_equalizer_presets = m_equalizer.getNumberOfPresets();
		m_current_equalizer_preset = m_equalizer.getCurrentPreset();
		short[] levels = m_equalizer.getBandLevelRange();
		for (short i = 0; i < number_of_bands; i++) {
			int[] freq_range = m_equalizer.getBandFreqRange(i);
		}
	}
      
	 public static void releasePlayer()  {
		 	
 		// Throws when no player exists. After release the shared instance is dropped, so
 		// initializeMediaPlayer creates a new one.
 		m_media_player.release();
 		m_media_player = null;
 		
      }
	 
	 /**
	  * Clears the radio flag before stopping. It needs a non-null player.
	  */
	 public static void stopPlayer()  {
		 	
 		RadioisPlaying = false;
    	m_media_player.stop();	
    }

      /**
       * Reusing the existing player through reset keeps a single MediaPlayer object across plays.
       * It also records this service as the shared instance.
       */
      public void initializeMediaPlayer() {
            m_instance = this;
            if (m_media_player != null) {
                  m_media_player.reset();
            } 
            else{
                  m_media_player = new MediaPlayer();
            }
      }
      
      /**
       * Started from onPrepared. While playing, it sends an incremented count and re-posts itself.
       * Once playback stops, it sends a single -1 and ends the chain: three ticks send 1, 2, 3 and
       * then -1.
       */
      class RadioPlayStatusRunnable implements Runnable {
  		@Override
  		public void run() {
    	    if (isPlaying()) {
    	    	SendRadioPlayStatus(++m_seconds_elapsed);
    	    	QueueNextStatusEvent();
    	    }
    	    else {
    	    	int time_elapsed = -1;  // force update even if time elapsed is same
    	    	SendRadioPlayStatus(time_elapsed);
    	    }
    	}
  		
  		public void QueueNextStatusEvent() {
            // new Handler() binds to the calling thread's Looper. Each call here comes from the
            // main thread, either from onPrepared or from the runnable itself.
            Handler h = new Handler();
   	    	h.postDelayed(this, 950); 
        }
      }
      
   /**
    * Same tick loop as the radio version, but it also stops when m_song_id no longer refers to the
    * id captured at start.
    */
   class PlayStatusRunnable implements Runnable {
		String m_status_song_id;
		@Override
  		public void run() {
    	    // Compares by reference with the id stored when the chain started.
    	    if (isPlaying() && m_song_id == m_status_song_id) {
    	    	SendPlayStatus(++m_seconds_elapsed);
    	    	QueueNextStatusEvent();
    	    }
    	    else {
    	    	SendPlayStatus(-1);
    	    }
    	}
  		
  		public void QueueNextStatusEvent() {
            Handler h = new Handler();
   	    	h.postDelayed(this, 950); 
        }
      }
      
   
   /**
    * A media-store _ID as a string, from the "songid" extra or from selectTrack. Null means no
    * status is sent.
    */
   String m_song_id;
   /**
    * With old_p_status below, these hold the last song and status sent to the bar and widget.
    */
   String old_songid;
   /**
    * Either a local file path (PLAY) or a stream URL (STREAM).
    */
   String m_filename = null;
   /**
    * The station fields are static and are read by SendRadioPlayStatus. PLAY and STREAM both clear
    * them before reading new extras.
    */
   static String m_stationID;
   static String m_stationname;
   static String m_stationImage;
   static String m_stationInfo;
   String track;
   String artist;
   String album;
   int album_id;
   /**
    * Becomes true in onPrepared and false at the start of every STREAM prepare. Radio status
    * broadcasts send it.
    */
   boolean prepared;
   String old_p_status;
   private ProgressDialog m_progressDialog; 
   int duration;
   /**
    * True while a stream is playing. It decides the notification text and whether PLAY must stop
    * the stream first.
    */
   static public boolean RadioisPlaying = false;
   private boolean m_error = false;

 /**
  * RELEASE and PLAY are separate if statements. STREAM begins an if/else-if chain that covers the
  * remaining actions, so each of those runs at most one handler.
  */
 @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
            String action = intent.getAction();
            
            if (action.equals(ACTION_RELEASE)){
          	  
            	// After this, the next initializeMediaPlayer creates a new player.
            	m_media_player.release();
            	m_media_player = null;
           }
            
            if (action.equals(ACTION_PLAY)) {
                  // Before a track starts, the separate RadioService is stopped, and so is this
                  // service's own stream if one is running. Station fields are then cleared so no
                  // radio data goes out with track status.
                  if(RadioService.isPlaying())
                  {
                	  Log.i(TAG,"Stopping RadioService...");
                	  RadioService.handleStop();
                  }
                  
                  if (RadioisPlaying)
                  {
                	  handleStop();
                  }
                  
                  RadioisPlaying = false;
                  m_song_id = null;
                  m_filename = null;
                  m_stationID = null;
                  m_stationInfo = null;
                  m_stationImage= null;
                  
                   // Missing extras leave these fields null. A null filename makes handlePlay fall
                   // back to selectTrack.
                   if (intent.hasExtra("filename")) {
                      m_filename = intent.getStringExtra("filename");
                  }
                  
                  if (intent.hasExtra("songid")) {
                      m_song_id = intent.getStringExtra("songid");
                  }

                  if (intent.hasExtra("station")) {
                	  m_stationID = intent.getStringExtra("station");
                	  Log.i(TAG,"MusicService - station: "+m_stationID);
                  }
                  if (intent.hasExtra("stationinfo")) {
                	  m_stationInfo = intent.getStringExtra("stationinfo");
                	  Log.i(TAG,"MusicService - stationinfo: "+m_stationInfo);
                  }
                  
                  if (intent.hasExtra("stationimage")) {
                	  m_stationImage = intent.getStringExtra("stationimage");
                	  Log.i(TAG,"MusicService - stationimage: "+m_stationImage);
                  }

                  // handleStop marks the state Stopped and removes the notification. handlePlay
                  // then resets the player again and starts the new track.
                  handleStop();
                  handlePlay();
            
            }  
            
            if (action.equals(ACTION_STREAM)) 
            {
            	// Every STREAM starts from a clean state: counter, error and prepared flags, and
            	// all station fields, including the name that only this path sets.
            	m_seconds_elapsed = 0;
            	m_error = false;
            	RadioisPlaying = false;
            	prepared = false;
      
            	m_stationname = null;
                m_filename = null;
                m_stationID = null;
                m_stationInfo = null;
                m_stationImage= null;

            	
                // For streams, the "filename" extra carries the URL passed to setDataSource.
                if (intent.hasExtra("filename")) 
                {
                   m_filename = intent.getStringExtra("filename");
                 
                }
                
                if (intent.hasExtra("artist")) 
                {
                   m_stationname = intent.getStringExtra("artist");
    
                }

                if (intent.hasExtra("stationid")) 
                {
              	  m_stationID = intent.getStringExtra("stationid");
              	  Log.i(TAG,"MusicService - stationID: "+m_stationID);
                }
                if (intent.hasExtra("track")) 
                {
              	  m_stationInfo = intent.getStringExtra("track");
              	  Log.i(TAG,"MusicService - stationinfo: "+m_stationInfo);
                }
                
                if (intent.hasExtra("stationimage")) 
                {
              	  m_stationImage = intent.getStringExtra("stationimage");
              	  Log.i(TAG,"MusicService - stationimage: "+m_stationImage);
                }
                
            	// Ensures a player exists before prepareThenPlay dereferences it.
            	initializeMediaPlayer();
            	        	
                 // Failures are only printed, and no error status is broadcast for them.
                 try {
                	 prepareThenPlay(m_filename, true);
                	} catch (IllegalArgumentException e) {
                		e.printStackTrace();
                	} catch (IllegalStateException e) {
                		e.printStackTrace();
                	} catch (IOException e) {
                		e.printStackTrace();
                	}
               
              
      
            } else if (action.equals(ACTION_STOP)) {
                  handleStop();
                  // Cleared after the stop, so the next notification and the next PLAY treat the
                  // service as not streaming.
                  RadioisPlaying = false;
            } else if (action.equals(ACTION_SEEK)) {
                  int seek = intent.getIntExtra("seek", 0);
                  handleSeek(seek);
            } else if (action.equals(ACTION_PAUSE)) {
                  handlePause();
            } else if (action.equals(ACTION_UNPAUSE)) {
                  handleunPause();
            } else if (action.equals(ACTION_NEXT)) {
                  PlaylistManagement.handleNextTrack(this.getApplicationContext());
            } else if (action.equals(ACTION_PLAYPAUSE)) {
                  handlePlayPause();
            } else if (action.equals(ACTION_TOGGLE_EQUALIZER)){
            	handleToggleEqualizer();
            }
            
            // don't restart the service if the system kills it
            return Service.START_NOT_STICKY;
      }
      
      /**
       * Returns the band level in millibels for the given band index, or -1 when no equalizer
       * exists.
       */
      public int getEqualizerBandLevel(int index) {
			int return_value = -1;
			if (m_equalizer != null) {
				return_value = m_equalizer.getBandLevel((short) index);
			}

			return return_value;
		}

		/**
		 * Returns the minimum and maximum band level, or null when no equalizer exists.
		 */
		public short[] getEqualizerBandLevelRange() {
			short[] return_value = null;
			if (m_equalizer != null) {
				return_value = m_equalizer.getBandLevelRange();
			}

			return return_value;
		}
		
		/**
		 * Matches running services by fully qualified class name and returns at the first match.
		 */
		public static boolean isMusicServiceRunning(Context _context) {
	           ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
	           for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	               String service_name = service.service.getClassName();
	               if ("com.zendanor.denonclub.music.MusicService".equals(service_name)) {
	                   return true;
	               }
	           }
	           return false;
	       }

      /**
       * Returning null means this service can only be driven through startService intents.
       */
      @Override
      public IBinder onBind(Intent intent) {
            //client's are not able to bind to this service, we have nothing to bind to.
            return null;
      }

      @Override
      public void onCompletion(MediaPlayer mp) {

    	    Log.i(TAG,"completed");
    	    
    	    Log.i(TAG,"RadioWasPlaying = "+RadioWasPlaying);
    	    
      		// Advances the playlist unless an error just set RadioWasPlaying. The flag is cleared
      		// on every completion, so only the one completion right after an error is skipped.
      		if (!RadioWasPlaying){
      			PlaylistManagement.handleNextTrack(this.getApplicationContext());
      		}
      		RadioWasPlaying = false;
      		
      }

      @Override
  	    public boolean onError(MediaPlayer mp, int what, int extra) 
  	    {
    	      Log.i(TAG,"HERE????error -" +Integer.toString(what)+","+ Integer.toString(extra)+ "");
    	      m_error = true;
    	      SendErrorStatus(m_error);
    	      // Returning false makes MediaPlayer call the completion listener next. That is why
    	      // SendErrorStatus sets RadioWasPlaying first.
    	      return false; 
  	    }
      
      /**
 		 * Reschedules itself every second while the player is playing
 		 */
 		public void startPlayProgressUpdater() {

 			// Re-posts itself every 1000 ms while the player is playing. When mediaLengthInSeconds
 			// is 0 the float division gives infinity or NaN rather than throwing.
 			float mediaPosition = (((float) m_media_player
 					.getCurrentPosition() / 1000));
 			float mediaProgress = mediaPosition / mediaLengthInSeconds;

 			if (m_media_player.isPlaying()) {
 				Runnable notification = new Runnable() {
 					public void run() {
 						startPlayProgressUpdater();
 					}
 				};
 				handler.postDelayed(notification, 1000);
 			}
 		}

 		/**
 		 * Interrupt the download and msp
 		 */
 		public void interrupt() {
 			// isInterrupted is assigned only here, so once set it stays set for this service. The
 			// check below pauses the player right away.
 			isInterrupted = true;
 			validateNotInterrupted();
 		}

 		/**
 		 * Check if given url is a playlist
 		 * 
 		 * @url url to check for playlist
 		 * @return true if url is playlist
 		 */
 		private boolean isPlaylist(String url) {
 			return url.contains("m3u") || url.contains("pls");
 		}

 		/**
 		 * Download and parse playlist from given url
 		 * 
 		 * @url url to parse for playlist
 		 * @return false if download fails
 		 */
 		private boolean downloadPlaylist(String url) throws IOException {
 			// Saves the body to the fixed cache file "playlist_data", overwriting the previous
 			// one. It then parses it with the parser chosen by the same substring test and stores
 			// the entries in playlistUrls.
 			Log.d(TAG, "downloading " + url);
 			URL u = new URL(url);
 			URLConnection cn = u.openConnection();
 			cn.connect();
 			InputStream stream = cn.getInputStream();

 			if (stream != null) {
 				File downloadedFile = new File(getCacheDir(), "playlist_data");
 				FileOutputStream out = new FileOutputStream(downloadedFile);
 				byte[] buf = new byte[16384];
 				while (true) {
 					int numread = stream.read(buf);
 					// read returns -1 at end of stream; 0 is also treated as the end.
 					if (numread <= 0) {
 						break;
 					}
 					out.write(buf, 0, numread);
 				}

 				stream.close();
 				out.close();

 				PlaylistParser parser;
 				// A URL containing both substrings goes to the M3U parser, because that test comes
 				// first.
 				if (url.contains("m3u")) {
 					parser = new M3uParser(downloadedFile);
 				} else if (url.contains("pls")) {
 					parser = new PlsParser(downloadedFile);
 				} else {
 					return false;
 				}

 				playlistUrls = parser.getUrls();
 				return true;
 			} else {
 				Log.e(TAG, "Unable to create InputStream for url: " + url);
 				return false;
 			}
 		}

 		/**
 		 * Progressively download the media to a temporary location and update
 		 * the MediaPlayer as new content becomes available.
 		 */
 		public void startStreaming(final String mediaUrl, long mediaLengthInKb,
 				long mediaLengthInSeconds) throws IOException {
 			// The lengths are kept for the progress calculations. The download runs on a new
 			// background thread, and an IOException there is logged and ends that thread.
 			this.mediaLengthInKb = mediaLengthInKb;
 			this.mediaLengthInSeconds = mediaLengthInSeconds;

 			Runnable r = new Runnable() {
 				public void run() {
 					try {
 						downloadAudioIncrement(mediaUrl);
 					} catch (IOException e) {
 						Log.e(TAG, "Unable to initialize the MediaPlayer for fileUrl="
 								+ mediaUrl, e);
 						return;
 					}
 				}
 			};
 			new Thread(r).start();
 		}

 		/**
 		 * fire when MediaPlayer starts (MediaPlayer_Prepared)
 		 */
 		private void fireDataPreloadComplete() {
 			Runnable updater = new Runnable() {
 				public void run() {
 					m_media_player.start();
 				}
 			};
 			// Posted to the main-thread handler because the player is driven from that thread.
 			handler.post(updater);
 		}

 		/**
 		 * Fire when all data is loaded
 		 */
 		private void fireDataFullyLoaded() {
 			Runnable updater = new Runnable() {
 				public void run() {
 					transferBufferToMediaPlayer();
 					// Runs after the final transfer has copied the file, so the download file is
 					// no longer needed.
 					downloadingMediaFile.delete();
 				}
 			};
 			handler.post(updater);
 		}

 		/**
 		 * Computes the load progress on the UI thread; the value is not used yet.
 		 */
 		private void fireDataLoadUpdate() {
 			Runnable updater = new Runnable() {
 				public void run() {
 					// Both totals are in units of 1000 bytes. A length of 0 gives infinity or NaN.
 					float loadProgress = ((float) totalKbRead / (float) mediaLengthInKb);
 				}
 			};
 			handler.post(updater);
 		}

 		/**
 		 * Download audio from url and pass to mediaplayer
 		 * 
 		 * @url of audio
 		 */
 		public void downloadAudioIncrement(String mediaUrl) throws IOException {

			// Reads the stream in chunks of up to 16384 bytes into a new cache file and posts a
			// buffer check after each chunk. It stops at end of stream or once interrupted, and
			// does a final transfer only when not interrupted.
			Log.i(TAG, "In the downloadAudioIncrement section");

			URL url = new URL(mediaUrl);
			URLConnection cn = url.openConnection();
			cn.connect();
			InputStream stream = cn.getInputStream();
			if (stream == null) {
				Log.e(TAG,
						"Unable to create InputStream for mediaUrl:" + mediaUrl);
			}

			// Uses the same counter that numbers the playingMedia files, so the numbers keep
			// rising across both kinds of file.
			downloadingMediaFile = new File(getCacheDir(),
					"downloadingMedia_" + (counter++) + ".dat");

			FileOutputStream out = new FileOutputStream(downloadingMediaFile);
			byte buf[] = new byte[16384];
			int totalBytesRead = 0, incrementalBytesRead = 0;
			do {
				int numread = stream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
				totalBytesRead += numread;
				incrementalBytesRead += numread;
				// Integer division: three full chunks are 49152 bytes, which gives 49.
				totalKbRead = totalBytesRead / 1000;

				testMediaBuffer();

			} while (validateNotInterrupted());

			stream.close();
			if (validateNotInterrupted()) {
				fireDataFullyLoaded();
			}
		}

 		/**
 		 * Check if process is interrupted
 		 * 
 		 * @return true if not interrupted
 		 */
 		private boolean validateNotInterrupted() {
			// Has a side effect: when interrupted it also pauses any player before returning
			// false.
			if (isInterrupted) {
				if (m_media_player != null) {
					Log.i(TAG, "validateNotIn");
					m_media_player.pause();
				}
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Runs on the main thread. With no player yet, it waits until INTIAL_KB_BUFFER is reached
		 * and then starts one. With a player, it swaps in a fresh copy once 1000 ms or less remain
		 * in the copy being played.
		 */
		private void testMediaBuffer() {
			Runnable updater = new Runnable() {
				public void run() {
					if (m_media_player == null) {
						// Only create the MediaPlayer once we have the minimum
						// buffered data
						if (totalKbRead >= INTIAL_KB_BUFFER) {
							try {

								startMediaPlayer();

							} catch (Exception e) {
								Log.e(TAG, "Error copying buffered conent.", e);
							}
						}
					} else if (m_media_player.getDuration()
							- m_media_player.getCurrentPosition() <= 1000) {
						transferBufferToMediaPlayer();
					}
				}
			};
			handler.post(updater);
		}

		/**
		 * Plays a snapshot copy of the download, while the original file keeps growing.
		 */
		private void startMediaPlayer() {
			try {
				File bufferedFile = new File(getCacheDir(),
						"playingMedia" + (counter++) + ".dat");
				moveFile(downloadingMediaFile, bufferedFile);

				Log.e(TAG, bufferedFile.length() + "");

				Log.e(TAG, bufferedFile.getAbsolutePath());
				m_media_player = createMediaPlayer(bufferedFile);
				m_media_player.start();

			} catch (IOException e) {
				Log.e(TAG, "Error initializing the MediaPlaer.", e);
			}
		}

		private MediaPlayer createMediaPlayer(File mediaFile)
				throws IOException {
			// Prepared synchronously from the file descriptor. The error listener only logs, and
			// no completion listener is set on this player.
			MediaPlayer mPlayer = new MediaPlayer();
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(getClass().getName(), "Error in MediaPlayer: (" + what
							+ ") with extra (" + extra + ")");
					return false;
				}
			});

			FileInputStream fis = new FileInputStream(mediaFile);
			mPlayer.setDataSource(fis.getFD());
			mPlayer.prepare();

			return mPlayer;
		}

		/**
		 * Copies oldLocation to newLocation, overwriting newLocation.
		 */
		public void moveFile(File oldLocation, File newLocation)
				throws IOException {
			// The source is copied, not removed, so the download can keep appending to it.
			if (!oldLocation.exists()) {
				throw new IOException("Old location does not exist when transferring "
						+ oldLocation.getPath() + " to " + newLocation.getPath());
			}

			BufferedInputStream reader = new BufferedInputStream(
					new FileInputStream(oldLocation));
			BufferedOutputStream writer = new BufferedOutputStream(
					new FileOutputStream(newLocation, false));

			try {
				byte[] buff = new byte[8192];
				int numChars;
				while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
					writer.write(buff, 0, numChars);
				}
			} catch (IOException e) {
				throw new IOException("IOException when transferring "
						+ oldLocation.getPath() + " to " + newLocation.getPath());
			} finally {
				if (reader != null) {
					try {
						writer.close();
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, "Error closing files when transferring "
								+ oldLocation.getPath() + " to " + newLocation.getPath());
					}
				}
			}
		}

		private void transferBufferToMediaPlayer() {
			try {
				// First determine if we need to restart the player after
				// transferring data...e.g. perhaps the user pressed pause
				boolean wasPlaying = m_media_player.isPlaying();
				// Saved before the swap so the new player resumes at the same point: 42000 ms here
				// means the longer copy starts at 42 s.
				int curPosition = m_media_player.getCurrentPosition();

				// The file now playing took the number before this one.
				File oldBufferedFile = new File(getCacheDir(), "playingMedia"
						+ (counter - 1) + ".dat");

				File bufferedFile = new File(getCacheDir(), "playingMedia"
						+ (counter++) + ".dat");
				// The new copy is also marked for deletion on VM exit. The previous copy is
				// deleted explicitly below.
				bufferedFile.deleteOnExit();
				moveFile(downloadingMediaFile, bufferedFile);

				/**
				 * Pause the current player and create a new one with the newly
				 * downloaded media.
				 */
				m_media_player.pause();
				MediaPlayer oldPlayer = m_media_player;
				m_media_player = createMediaPlayer(bufferedFile);
				// The old player is released only after the new one is prepared and assigned, so
				// the field never points at a released player.
				oldPlayer.release();

				/**
				 * Restore the old position...
				 */
				m_media_player.seekTo(curPosition);

				/**
				 * Start the media player if it needs to be
				 */
				boolean atEndOfFile = m_media_player.getDuration()
						- m_media_player.getCurrentPosition() <= 1000;
				// Restarts if it was playing, or if even the new copy has 1000 ms or less left.
				// That keeps a player stalled at the end of its old copy moving.
				if (wasPlaying || atEndOfFile) {
					m_media_player.start();
				}

				// The previous snapshot goes once the new player has taken over.
				oldBufferedFile.delete();
			} catch (Exception e) {
				Log.e(TAG, "Error updating to newly loaded content.", e);
			}
		}

		/**
		 * Integer arithmetic gives 960 / 8 = 120. totalKbRead counts 1000-byte units, so playback
		 * waits for 120000 downloaded bytes.
		 */
		private static final int INTIAL_KB_BUFFER = 96 * 10 / 8;// assume 96kbps*10secs/8bits

		/**
		 * Replaced by each downloadAudioIncrement call, and read on the main thread by the
		 * transfer and start steps.
		 */
		private File downloadingMediaFile;
 		private boolean isInterrupted;

 		/**
 		 * Set by downloadPlaylist from the parsed playlist.
 		 */
 		private List<String> playlistUrls;

 		private long mediaLengthInKb, mediaLengthInSeconds;
 		/**
 		 * Written on the download thread and read on the main thread inside posted runnables.
 		 */
 		private int totalKbRead = 0;

 		/**
 		 * One counter numbers both file kinds. The download uses 0, startMediaPlayer writes
 		 * playingMedia1, and the first transfer reads counter - 1 = 1 as the old file and writes
 		 * playingMedia2.
 		 */
 		private int counter = 0;

 		// Create Handler to call View updates on the main UI thread.
 		private final Handler handler = new Handler();
 		
 		 enum MediaplayerState {
      	   UNKNOWN,
      	   PREPARED,
      	   COMPLETED,
      	   PAUSED,
      	   PLAYING
      	 }

 		 /**
 		  * Null until handlePlay sets UNKNOWN or a prepared callback sets PREPARED.
 		  */
 		 MediaplayerState m_mediaplayer_state;
   
 /**
  * Stops any current playback and RadioService, then under the lock resets the player, sets the
  * source and listeners, and calls prepareAsync. It returns at once, and onPrepared starts
  * playback later. The player must be non-null on entry.
  */
 private void prepareThenPlay(String url, boolean stream) throws IllegalArgumentException, IllegalStateException, IOException {
		  m_seconds_elapsed = 0;
		  prepared = false;
 		  RadioisPlaying = false;
 		  Log.d(TAG, "playNew");
 		  if (m_media_player != null) {
 			  m_media_player.stop();
 		  }
 		  
 		  if(RadioService.isPlaying())
          {
        	  Log.i(TAG,"Stopping RadioService...");
        	  RadioService.handleStop();
          }
 		  synchronized(this) {
 		      
  		      Log.d(TAG, "reset: " + url);
  		      // reset returns the stopped player to the idle state, the only state in which
  		      // setDataSource is accepted.
  		      m_media_player.reset();
 		      m_media_player.setOnBufferingUpdateListener(this);
 	          m_media_player.setDataSource(url);
 	          m_media_player.setOnErrorListener(this); // if chyba pri prehravani
 	          m_media_player.setOnPreparedListener(this);
 	          m_media_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
 	          Log.d(TAG, "Preparing: " + url);
 	          m_media_player.prepareAsync();  // prepare async to not block main thread
 	          Log.d(TAG, "Waiting for prepare");
 		  }
 	  }

      /** Called when media file opening and prepared for playing */
      @Override
      public void onPrepared(MediaPlayer mp) {
    	  // Reached on the STREAM path. handlePlay installs its own prepared listener, so track
    	  // playback does not come here.
    	  prepared = true;
    	  boolean r_playing = false;
 		  Log.d(TAG, "Prepared");
 		  
 		  m_mediaplayer_state = MediaplayerState.PREPARED;
 		  
 		  synchronized (this) {
 			  // dismiss the loading dialog if it is still shown
 			  if (m_progressDialog != null && m_progressDialog.isShowing()) {
 				  m_progressDialog.dismiss();
 			  }
 			  
 			  // Starts playback, marks the radio as playing and records PLAYING, so the buffering
 			  // callback will not start it again.
 			  if(mp != null) {
 				  // Once the MediaPlayer is prepared start the play back.
  				  isPrepared = true;
  				  prepared = true;
  				  mp.start();
  				  m_mediaplayer_state = MediaplayerState.PLAYING;
  				  RadioisPlaying = true;
  				  r_playing = true;
  			  }
 			  
 		       // Both flags are set together above, so a radio status chain starts whenever mp was
 		       // non-null.
 		       if (r_playing && prepared) {
 		            RadioPlayStatusRunnable r_play_runnable = new RadioPlayStatusRunnable();
 		            r_play_runnable.QueueNextStatusEvent();
 		        }
 		  }
      }

 	/** Called when the buffering progress changes; starts playback above 80% */
 	  @Override
 	  public void onBufferingUpdate(MediaPlayer mp, int percent) {
 		  
 		  // Applies the same more-than-80% rule as handlePlay's listener, without the COMPLETED
 		  // and PAUSED checks. It logs every update.
 		  Log.i(TAG,"Buffering: "+percent);
 		  //TODO: set Spinning circle instead of text to Toast.makeText
 		  if(!mp.isPlaying() && percent > 80 ){
 			  
 			  if (m_mediaplayer_state == MediaplayerState.PREPARED){
 				  mp.start();
 				  
 				 Log.i(TAG,"Started from onbuffering");
 				 m_mediaplayer_state = MediaplayerState.PLAYING;
 			  }
 		  }
 	  }

}
