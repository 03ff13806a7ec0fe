/*
 * Pauses music and stops radio when a call rings or is answered, and resumes music when the phone
 * returns to idle. The two flags record only what this listener itself halted, so going idle
 * resumes music it paused and never music the user had paused. For example, ringing while music
 * plays pauses it and sets the flag; going off-hook then finds nothing playing and leaves the flag
 * set; going idle unpauses the music and clears the flag.
 */
package com.zendanor.denonclub;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.radio.RadioService;

public class OurPhoneStateListener extends PhoneStateListener 
{
	/**
	 * The service instance is looked up again on each call state, since one listener serves the
	 * whole process. While it is null, music is not paused by this listener.
	 */
	MusicService musicser = MusicService.getExistingInstance();
    private static final String TAG = "OurPhoneStateListener";
    /**
     * Set only when a call state paused music that was playing; cleared on idle.
     */
    private boolean musicIsPausedInCall = false;
    
    private boolean radioIsPausedInCall = false;
    
    RadioPlayScreenActivity radioPlayer = new RadioPlayScreenActivity();

    public void onCallStateChanged(int state, String incomingNumber) 
    {
        musicser = MusicService.getExistingInstance();
        switch (state) 
        {
        
		    case TelephonyManager.CALL_STATE_IDLE:
		        Log.d(TAG, "IDLE");
		
		        if(musicIsPausedInCall)
		        {
		        	musicIsPausedInCall = false;
		        	musicser.handleunPause();
		        	Log.i(TAG, "MUSIC UN PAUSING");
		        }
		        
		        if(radioIsPausedInCall)
		        {
		        	radioIsPausedInCall = false;
		        	Log.i(TAG, "RADIO UN PAUSING");
		        }
		        break;
		        
		    case TelephonyManager.CALL_STATE_OFFHOOK:
		        Log.d(TAG, "OFFHOOK");
		        
		        // Without a service instance there is no music to pause, so only the radio is
		        // checked.
		        if(musicser != null)
		        {
			        if(MusicService.isPlaying())
					{
						musicser.handlePause();
						Log.i(TAG, "MUSIC PAUSING");
						musicIsPausedInCall = true;
					}
		        }
		        
		        // Radio is checked through RadioService's static state, independent of whether a
		        // music service exists.
		        if(RadioService.isPlaying())
				{
					RadioService.handleStop();
					Log.i(TAG, "RADIO STOP");
					radioIsPausedInCall = true;
				}
		        break;
        
		    case TelephonyManager.CALL_STATE_RINGING:
		        Log.d(TAG, "RINGING");
		        
		        if(musicser != null)
		        {
			        if(MusicService.isPlaying())
					{
						musicser.handlePause();
						Log.i(TAG, "MUSIC PAUSING");
						musicIsPausedInCall = true;
					}
		        }
		        
		        if(RadioService.isPlaying())
				{
					RadioService.handleStop();
					Log.i(TAG, "RADIO STOP");
					radioIsPausedInCall = true;
				}
		        break;
        }
    }
}
