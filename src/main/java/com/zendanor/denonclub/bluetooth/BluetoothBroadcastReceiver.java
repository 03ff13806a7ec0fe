/*
 * Turns media-button broadcasts into play, pause, next and previous commands for the app's music
 * and radio playback. registerSelf subscribes the receiver at top priority to ACTION_MEDIA_BUTTON
 * plus every action listed in BluetoothIntent, and onReceive consumes the broadcast and posts the
 * work to a Handler. The key code picks an action name, and handleButtonPress routes it by the
 * source Nowplayingbar reports: playlist calls or service intents for "MUSIC", RadioService calls
 * for "RADIO". With no source it brings the app forward and sends a PLAYPAUSE intent.
 */
package com.zendanor.denonclub.bluetooth;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.music.Nowplayingbar;
import com.zendanor.denonclub.music.PlaylistManagement;
import com.zendanor.denonclub.radio.IP_Builder;
import com.zendanor.denonclub.radio.RadioService;

import java.util.Iterator;
import java.util.List;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
	
	protected static final String TAG = "BluetoothBroadcastReceiver";
	
	private boolean musicIsPausedByBluetooth = false;
	private boolean radioIsPausedByBluetooth = false;
	
/**
 * Created without a Looper argument, so it posts to the looper of the thread that constructs the
 * receiver.
 */
Handler handler = new Handler();
	
	IP_Builder ip_builder = new IP_Builder();
	
public void registerSelf(Context context) {

	IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
	// The highest priority, so this receiver gets ordered
	// broadcasts before other receivers.
	filter.setPriority(Integer.MAX_VALUE);
	String act = "";
	// Each BluetoothIntent action is added to the same filter, so one registration covers all of
	// them.
	for(BluetoothIntent i : BluetoothIntent.values() ) {
		act = i.getAction();
		filter.addAction(act);
		Log.e(TAG, "Bluetooth ACT = "+act);
	}
	
	context.registerReceiver(this, filter);
}

public void unregisterSelf(Context context) {
	// Pairs with registerSelf on the same context; unregistering a receiver that is not registered
	// throws IllegalArgumentException.
	context.unregisterReceiver(this);
}


  public void onReceive(Context context, Intent intent) {
    	// For an ordered broadcast this stops lower-priority receivers from getting it, and it is
    	// called before the posted work runs.
    	abortBroadcast();
    	// The handling runs later on the handler's thread, after onReceive has returned.
    	handler.post(new Runnable(){
    		public void run() {

    			Log.d("Event","Media button!");
    			KeyEvent k = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    			// Only the key release acts, so one press-and-release yields one command, not two.
    			if (k != null && k.getAction() == KeyEvent.ACTION_UP) {
    				int keyCode = k.getKeyCode();
    				String action = null;
    				if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
    					Log.d(TAG,"Next Pressed");
    					action = "ACTION_NEXT";
    				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
    					Log.d(TAG,"Previous pressed");
    					action = "ACTION_PREVIOUS";
    				} else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
    					Log.d(TAG,"Head Set Hook pressed");
    				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
    					Log.d(TAG,"Play pressed");
    					
    														
    					// Play/pause toggles by state: unpause when neither music nor radio is
    					// playing, otherwise pause.
    					if(!MusicService.isPlaying() && !RadioService.isPlaying())
    					{
    						action = "ACTION_UNPAUSE";
    						Log.i(TAG, "MUSIC UNPAUSING");
    					}
    					else
    					{
    						action = "ACTION_PAUSE";
    						Log.i(TAG, "MUSIC PAUSING");
    					}
    				}
    				if (action != null) {
    					handleButtonPress(action);
    				}
    			}
    			// Checked for every intent, media buttons included; a discovered device only has
    			// its name logged.
    			String action = intent.getAction();
    			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

    				String name = device.getName();
    				Log.e(TAG, "Name: "+name);
    			}
    		}
    	});	
    }
    
    private void handleButtonPress(String action) {
   	
      	String mService = Nowplayingbar.getNPLocation();
      	
    	// A null source takes the fallback branch, which ignores the action and only sends
    	// PLAYPAUSE.
    	if(mService == null)
    	{
    		boolean needToLaunchFresh = true;

    		// If one of our activities is on top of a running task, just toggle playback
    		ActivityManager manager = (ActivityManager) DenonMobile.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    		// The first of up to 10 tasks whose top activity belongs to this package sends one
    		// PLAYPAUSE.
    		List< ActivityManager.RunningTaskInfo > runningTaskInfoList =  manager.getRunningTasks(10);
    		
    		Iterator<ActivityManager.RunningTaskInfo> itr = runningTaskInfoList.iterator();
    		while (itr.hasNext()) {
    		   ActivityManager.RunningTaskInfo runningTaskInfo = itr.next();
    		 
    		   // The match is a substring test on the top activity's class name.
    		   if(runningTaskInfo.topActivity.getClassName().contains("com.zendanor.denonclub"))
    		   {
    			   Log.e(TAG, "(((((((((((((((((((((((((((((((  ))))))))))))))))))))))))))))))))))" );
    			   needToLaunchFresh = false;
    			   Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PLAYPAUSE");
    			   play_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			   DenonMobile.getContext().startService(play_intent);
    			   break;
    		   }
    		}

    		if(needToLaunchFresh)
    		{
				PackageManager pm = DenonMobile.getContext().getPackageManager();
				String packageName = "com.zendanor.denonclub"; 
				try {
				   
					// Any exception from resolving or starting the launch intent is swallowed, and
					// the PLAYPAUSE intent is still sent.
					Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
	    			DenonMobile.getContext().startActivity(launchIntent); 
				} catch (Exception e) {
					// Do Nothing
				}
		   		
			    Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PLAYPAUSE");
				play_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				DenonMobile.getContext().startService(play_intent);
    		}
    	
    		Log.d(TAG,"Nothing playing... ignoring Headset button press.");
    		return;
    	}
    	
    	Log.d(TAG,"Service: "+mService+" , Action: "+action);

    	    	
    	// For music, each action shows a short toast, then track changes go through
    	// PlaylistManagement while pause and unpause are sent as service intents.
    	if (mService.equalsIgnoreCase("MUSIC")) {
    		if(action != null){
    			if (action.equalsIgnoreCase("ACTION_NEXT")) {
    				Toast.makeText(DenonMobile.getContext(), "Bluetooth: NEXT Music", Toast.LENGTH_SHORT).show();
    				PlaylistManagement.handleNextTrack(DenonMobile.getContext());
    			} else if (action.equalsIgnoreCase("ACTION_PREVIOUS")) {
    				Toast.makeText(DenonMobile.getContext(), "Bluetooth: PREVIOUS Music", Toast.LENGTH_SHORT).show();
    				PlaylistManagement.handlePreviousTrack(DenonMobile.getContext());
    			} else if (action.equalsIgnoreCase("ACTION_PAUSE")) {
    				Toast.makeText(DenonMobile.getContext(), "Bluetooth: PAUSE Music", Toast.LENGTH_SHORT).show();
    				
    				Intent pause_intent = new Intent("com.zendanor.denonclub.music.action.PAUSE");
       				DenonMobile.getContext().startService(pause_intent);
    			} else if (action.equalsIgnoreCase("ACTION_UNPAUSE")) {
    				Toast.makeText(DenonMobile.getContext(), "Bluetooth: UNPAUSE Music", Toast.LENGTH_SHORT).show();
    				
            		Intent play_intent = new Intent("com.zendanor.denonclub.music.action.UNPAUSE");
        			DenonMobile.getContext().startService(play_intent);
    			} 
    		}
    		
    	}  else if (mService.equalsIgnoreCase("RADIO")) {
    		// Radio ignores next and previous; pause stops the stream through handleStop, and
    		// unpause resumes playback and starts the loading spinner.
    		if(action != null && !action.equalsIgnoreCase("ACTION_NEXT") && !action.equalsIgnoreCase("ACTION_PREVIOUS")){
    			if (action.equalsIgnoreCase("ACTION_PAUSE")) {
    				RadioService.handleStop();
    			} else if (action.equalsIgnoreCase("ACTION_UNPAUSE")) {
    				RadioService.resumePlayback();
    				RadioService.kick_off_loading_spinner();
    			} 
    		}
    	}
    }
 
    
}
